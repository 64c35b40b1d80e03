/*
 * Builds the list of resolvers once, from a config map, and then, for each resolver in turn and
 * each scan folder, walks the folder for that resolver's bom files and passes every non-empty set
 * to the resolver. The Nuget resolver is always constructed but kept only if enabled. Cabal and
 * Bazel are constructed only when enabled. A Go manager is appended last, and only when
 * go.resolveDependencies is true. Each result is remembered with its resolver's effective-usage
 * language, so euaLanguage can answer for it after resolveDependencies has run.
 */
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
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.agent.dependency.resolver.bazel.BazelDependencyResolver;
import org.lorlerix.agent.dependency.resolver.haskell.CabalDependencyResolver;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerAbstract;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerModules;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerVGO;
import org.lorlerix.agent.dependency.resolver.go.GoDependencyManagerVNDR;
import org.lorlerix.agent.dependency.resolver.nuget.NugetDependencyResolver;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.enums.ViaLanguage;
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

    /**
     * Registration order is the run order: resolveDependencies gives all folders' results for the
     * first resolver before any of the next.
     */
    private final List<AbstractDependencyResolver> resolvers = new ArrayList<>();
    private final boolean followSymbolicLinks;
    /**
     * Keyed by object identity, so two results that compare equal still keep their own languages,
     * and a lookup needs the very instance that resolveDependencies returned.
     */
    private final Map<ResolutionResult, ViaLanguage> languages = new IdentityHashMap<>();

    public DependencyResolutionService(Map<String, Object> config) {
        // Only a Boolean true counts; an absent key or the string "true" leaves links unfollowed.
        followSymbolicLinks = Boolean.TRUE.equals(config.get("followSymbolicLinks"));
        register(new NugetDependencyResolver(), config);
        register(CabalDependencyResolver.class, CabalDependencyResolver::new, config);
        register(BazelDependencyResolver.class, BazelDependencyResolver::new, config);
        // The Go managers carry no enable-flag check; this switch alone decides whether one runs.
        if (Boolean.TRUE.equals(config.get("go.resolveDependencies"))) {
            GoDependencyManagerAbstract goManager = goDependencyManager(config);
            if (goManager != null) {
                resolvers.add(goManager);
            }
        }
    }

    /**
     * The Go manager named by go.dependencyManager; when that is not set, the managers'
     * recommendation handlers name it from the files of the scan folders (cmd.d.scan.target).
     */
    private GoDependencyManagerAbstract goDependencyManager(Map<String, Object> config) {
        boolean ignoreSourceFiles = Boolean.TRUE.equals(config.get("go.ignoreSourceFiles"));
        boolean collectAtRuntime = Boolean.TRUE.equals(config.get("go.collectDependenciesAtRuntime"));
        boolean hierarchyTree = Boolean.TRUE.equals(config.get("go.detailedHierarchyTree"));
        GoDependencyManagerAbstract vndr = new GoDependencyManagerVNDR(ignoreSourceFiles, collectAtRuntime, hierarchyTree);
        GoDependencyManagerAbstract vgo = new GoDependencyManagerVGO(ignoreSourceFiles, collectAtRuntime, hierarchyTree);
        // Insertion order fixes the order of names listed in the unknown-manager warning: VNDR,
        // VGO, MODULES.
        Map<String, GoDependencyManagerAbstract> managers = new LinkedHashMap<>();
        managers.put(GoDependencyManagerType.VNDR.getType(), vndr);
        managers.put(GoDependencyManagerType.VGO.getType(), vgo);
        managers.put(GoDependencyManagerType.MODULES.getType(), new GoDependencyManagerModules(ignoreSourceFiles, collectAtRuntime, hierarchyTree));
        Map<String, Object> params = new HashMap<>();
        Object name = config.get("go.dependencyManager");
        // A blank or whitespace-only setting counts as unset.
        if (name == null || name.toString().trim().isEmpty()) {
            boolean goFiles = false;
            // The value must be a Collection, or the cast fails; each element is used through
            // toString as a folder.
            Collection<?> folders = (Collection<?>) config.getOrDefault("cmd.d.scan.target", Collections.emptyList());
            // Only VNDR and VGO are asked to recommend. Both write into the same params map, which
            // is read only after both have run.
            for (GoDependencyManagerAbstract manager : Arrays.asList(vndr, vgo)) {
                // Sorted and merged across folders, so a file reached from two scan folders is
                // passed once.
                Set<String> files = new TreeSet<>();
                folders.forEach(folder -> files.addAll(findBomFiles(folder.toString(), manager)));
                manager.recommendationHandler(files, params);
                goFiles |= !files.isEmpty();
            }
            name = params.get("go.dependencyManager");
            // Warns only when bom files were found, so a project with no Go files stays quiet.
            if (name == null && goFiles) {
                logger.warn("Go manifest files found but no Go dependency manager recommended (is Go 1.11 or later on the PATH?): set go.dependencyManager");
            }
        }
        // The name is trimmed before lookup; an unknown name gives null, and no Go resolver is
        // added.
        GoDependencyManagerAbstract manager = name == null ? null : managers.get(name.toString().trim());
        if (name != null && manager == null) {
            logger.warn("Unknown go.dependencyManager {}: use one of {}", name, managers.keySet());
        }
        return manager;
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
        // The factory is not called for a disabled resolver, so its constructor never reads the
        // config.
        if (isEnabled(type, config)) {
            resolvers.add(factory.apply(config));
        }
    }

    private static boolean isEnabled(Class<?> type, Map<String, Object> config) {
        EnableDependencyResolver enable = type.getAnnotation(EnableDependencyResolver.class);
        // No annotation means always enabled. An annotation with flags {"a","b"} needs config a or
        // b to be Boolean true. An empty flag list can never match, so it disables the resolver.
        return enable == null || Arrays.stream(enable.enableFlags()).anyMatch(flag -> Boolean.TRUE.equals(config.get(flag)));
    }

    /**
     * A folder with no bom files adds no result, so the list can be shorter than resolvers times
     * folders.
     */
    public List<ResolutionResult> resolveDependencies(Collection<String> scanFolders) {
        List<ResolutionResult> results = new ArrayList<>();
        for (AbstractDependencyResolver resolver : resolvers) {
            for (String folder : scanFolders) {
                Set<String> bomFiles = findBomFiles(folder, resolver);
                if (!bomFiles.isEmpty()) {
                    logger.info("{} resolver: {} bom files in {}", resolver.getDependencyTypeName(), bomFiles.size(), folder);
                    // The scan folder is passed as both the project folder and the top-level
                    // folder.
                    ResolutionResult result = resolver.resolveDependencies(folder, folder, bomFiles);
                    languages.put(result, resolver.euaLanguage());
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * The effective-usage language of the resolver that gave the result.
     */
    public ViaLanguage euaLanguage(ResolutionResult result) {
        // Null for a result that did not come from this instance's resolveDependencies.
        return languages.get(result);
    }

    Set<String> findBomFiles(String folder, AbstractDependencyResolver resolver) {
        List<PathMatcher> matchers = Arrays.stream(resolver.getBomPattern())
                .map(pattern -> FileSystems.getDefault().getPathMatcher(
                        pattern.startsWith("regex:") || pattern.startsWith("glob:") ? pattern : "glob:" + pattern))
                .collect(Collectors.toList());
        FileVisitOption[] options = followSymbolicLinks ? new FileVisitOption[] {FileVisitOption.FOLLOW_LINKS} : new FileVisitOption[0];
        // Made absolute and normalized so that the walked paths share this prefix and relativize
        // works.
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        // A missing folder yields an empty set, which resolveDependencies then skips.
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
            // An error opening the walk stops the whole resolveDependencies run rather than just
            // this folder.
            throw new UncheckedIOException(e);
        }
    }
}
