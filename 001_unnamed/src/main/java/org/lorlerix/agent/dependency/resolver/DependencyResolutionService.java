package org.lorlerix.agent.dependency.resolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.agent.dependency.resolver.haskell.CabalDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.NugetDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Runs the enabled resolvers: for each scan folder it finds every resolver's bom files, leaving
 * out build output folders, and hands them to the resolver.
 */
public class DependencyResolutionService {

    private static final Logger logger = LoggerFactory.getLogger(DependencyResolutionService.class);

    private final List<AbstractDependencyResolver> resolvers = new ArrayList<>();
    private final boolean followSymbolicLinks;

    public DependencyResolutionService(Map<String, Object> config) {
        followSymbolicLinks = Boolean.TRUE.equals(config.get("followSymbolicLinks"));
        register(new NugetDependencyResolver(), config);
        register(CabalDependencyResolver.class, CabalDependencyResolver::new, config);
    }

    /**
     * A resolver runs when it has no enable flags or one of them is true.
     */
    private void register(AbstractDependencyResolver resolver, Map<String, Object> config) {
        if (isEnabled(resolver.getClass(), config)) {
            resolvers.add(resolver);
        }
    }

    /**
     * For a resolver whose constructor reads its settings: it is made only when it runs.
     */
    private void register(Class<? extends AbstractDependencyResolver> type,
                          Function<Map<String, Object>, AbstractDependencyResolver> factory, Map<String, Object> config) {
        if (isEnabled(type, config)) {
            resolvers.add(factory.apply(config));
        }
    }

    private static boolean isEnabled(Class<?> type, Map<String, Object> config) {
        EnableDependencyResolver enable = type.getAnnotation(EnableDependencyResolver.class);
        return enable == null || Arrays.stream(enable.enableFlags()).anyMatch(flag -> Boolean.TRUE.equals(config.get(flag)));
    }

    public List<ResolutionResult> resolveDependencies(Collection<String> scanFolders) {
        List<ResolutionResult> results = new ArrayList<>();
        for (AbstractDependencyResolver resolver : resolvers) {
            for (String folder : scanFolders) {
                Set<String> bomFiles = findBomFiles(folder, resolver);
                if (!bomFiles.isEmpty()) {
                    logger.info("{} resolver: {} bom files in {}", resolver.getDependencyTypeName(), bomFiles.size(), folder);
                    results.add(resolver.resolveDependencies(folder, folder, bomFiles));
                }
            }
        }
        return results;
    }

    Set<String> findBomFiles(String folder, AbstractDependencyResolver resolver) {
        List<PathMatcher> matchers = Arrays.stream(resolver.getBomPattern())
                .map(pattern -> FileSystems.getDefault().getPathMatcher(
                        pattern.startsWith("regex:") || pattern.startsWith("glob:") ? pattern : "glob:" + pattern))
                .collect(Collectors.toList());
        FileVisitOption[] options = followSymbolicLinks ? new FileVisitOption[] {FileVisitOption.FOLLOW_LINKS} : new FileVisitOption[0];
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            logger.warn("Scan folder {} does not exist", folder);
            return new TreeSet<>();
        }
        try (Stream<Path> files = Files.walk(root, options)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> !resolver.isExcludedTargetFolder(root.relativize(file).toString()))
                    .filter(file -> matchers.stream().anyMatch(matcher -> matcher.matches(file)))
                    .map(Path::toString)
                    .collect(Collectors.toCollection(TreeSet::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
