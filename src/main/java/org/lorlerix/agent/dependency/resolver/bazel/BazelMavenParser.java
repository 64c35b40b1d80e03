/*
 * Turns the Maven-related rules of a Bazel workspace (maven_jar, maven_repository and
 * pinned_coursier_fetch blocks) into DependencyInfo objects. parseBlock dispatches on the block
 * name. The coursier path reads the direct artifacts from the block, runs a bazel query for the
 * jvm_import targets under @maven, and builds a tree by recursing from each direct dependency
 * through the query's deps. The maven_repository path shares the dependenciesFound map across
 * calls to drop repeated artifact-version pairs. Later, fetchSha1FromBinary matches dependencies
 * to binary files on disk, and getIncludes builds glob patterns for those still lacking a sha1.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The three rule names added to rules in the constructor are exactly the cases parseBlock handles.
 */
public class BazelMavenParser extends AbstractBazelLanguage {
    private static final Logger logger = LoggerFactory.getLogger(BazelMavenParser.class);
    private static final String MAVEN_JAR = "maven_jar";
    private static final String MAVEN_REPOSITORY = "maven_repository";
    private static final String MAVEN_COORDINATES = "maven_coordinates";
    private static final String MAVEN_DEPS_SEPARATOR = ", ";
    /**
     * Separator between quoted entries of the artifacts parameter: a quote, a comma, a space and a
     * quote.
     */
    private static final String ARTIFACTS_ENTRY_SEPARATOR = "\", \"";
    /**
     * Prefix stripped from each deps label so the rest matches the name of another jvm_import
     * target from the same query.
     */
    private static final String MAVEN_TARGET = "@maven//:";
    private static final String MAVEN_COURSIER = "pinned_coursier_fetch";
    private static final String ARTIFACTS = "artifacts";
    /**
     * Keyed by "artifactId-version" and kept for the life of this instance, so it spans every
     * maven_repository block parsed by it.
     */
    private HashMap<String, DependencyInfo> dependenciesFound = new HashMap<>();

    public BazelMavenParser() {
        rules = new LinkedList<>();
        rules.add(MAVEN_JAR);
        rules.add(MAVEN_REPOSITORY);
        rules.add(MAVEN_COURSIER);
    }
    
    @Override
    public List<DependencyInfo> parseBlock(RuleBlock javaBlock, String workspaceFile) {
        // Stays null for any block name outside the three cases, so callers get null rather than
        // an empty list.
        List<DependencyInfo> dependencies = null;

        switch (javaBlock.getBlockName()) {
            case MAVEN_JAR:
                dependencies = parseMavenJar(javaBlock, workspaceFile);
                break;
            case MAVEN_REPOSITORY:
                dependencies = parseMavenRepository(javaBlock, workspaceFile);
                break;
            case MAVEN_COURSIER:
                dependencies = parseMavenInstall(javaBlock, workspaceFile);
                break;
            default :
                break;
        }

        return dependencies;
    }

    /**
     * Returns an empty list when either the block lists no direct artifacts or the bazel query
     * yields no jvm_import targets. The query still runs even when there are no direct artifacts.
     */
    public List<DependencyInfo> parseMavenInstall(RuleBlock javaBlock, String workspaceFile) {
        logger.debug("BazelMavenParser - parseMavenInstall  Start");
        List<DependencyInfo> depInfos = new LinkedList<>();
        List<MavenJvmObject> directDependencies = findDirectDependencies(javaBlock);
        List<MavenJvmObject> mavenDependencies = getMavenObjectFromMavenTarget(workspaceFile);
        if(!mavenDependencies.isEmpty() && !directDependencies.isEmpty()) {
            depInfos = getMavenDependencyTree(mavenDependencies, workspaceFile, directDependencies);
        }
        logger.debug("BazelMavenParser - parseMavenInstall End");
        return depInfos;
    }
    
    public List<MavenJvmObject> findDirectDependencies(RuleBlock javaBlock) {
        List<MavenJvmObject> mavenObjects = new LinkedList<>();
        logger.debug("BazelMavenParser - findDirectDependencies START");
        Map<String,String> paramValueMap = blockInfoToMap(javaBlock, new String[]{ARTIFACTS});
        if(paramValueMap.containsKey(ARTIFACTS)) {
            String allMavenCoordinates = paramValueMap.get(ARTIFACTS);
            logger.debug("Parsing direct maven coordinates: {}", allMavenCoordinates);
            String[] mavenCoordinatesPerDependency;
            // With a single entry there is no separator, so the whole parameter value is parsed as
            // one dependency.
            if(allMavenCoordinates.contains(ARTIFACTS_ENTRY_SEPARATOR)) {
                mavenCoordinatesPerDependency = allMavenCoordinates.split(ARTIFACTS_ENTRY_SEPARATOR);
            }else {
                mavenCoordinatesPerDependency = new String[]{allMavenCoordinates};
            }
            for(String unParsedDependency : mavenCoordinatesPerDependency) {
                try {
                    // strip brackets, quotes, braces and whitespace, leaving "key:value" pairs separated by commas
                    String allArtifactsWithoutAdditions  = unParsedDependency.replaceAll("[\\[\\\\\\\"{}\\]\\s+]", "");
                    if(allArtifactsWithoutAdditions.contains(",")) {
                        String[] mavenCoordinates = allArtifactsWithoutAdditions.split(",");
                        // Needs at least three comma-separated fields and assumes they come in the
                        // order group, artifact, version, taking the text after the first colon of
                        // each. For example, group:com.foo,artifact:bar,version:1.0 gives group
                        // com.foo, artifact bar and version 1.0.
                        if(mavenCoordinates.length > 2) {
                            MavenJvmObject mvnObj =  new MavenJvmObject();

                            mvnObj.setGroup(mavenCoordinates[0].split(":")[1]);
                            mvnObj.setArtifact(mavenCoordinates[1].split(":")[1]);
                            mvnObj.setVersion(mavenCoordinates[2].split(":")[1]);
                            mvnObj.setDirect(true);
                            mavenObjects.add(mvnObj);
                        }
                    }
                }catch(Exception e) {
                    logger.warn("Issue when trying to parse line: {}", unParsedDependency, e);
                }
            }
        }
        logger.debug("BazelMavenParser - findDirectDependencies END, with result {}", mavenObjects.size());
        return mavenObjects;
    }

    @Override
    public void dependencyResolutionPostParsing(String workspaceFile, List<DependencyInfo> depInfos, String externalDependenciesPath) {
        logger.debug("BazelMavenParser - dependencyResolutionPostParsing - Start");
        // Only fills entries whose dependency file is blank. Entries that already name a file keep
        // it.
        depInfos.forEach(dep-> {
            if (StringUtils.isBlank(dep.getDependencyFile())) {
                dep.setDependencyFile(workspaceFile);
            }
        });
        logger.debug("BazelMavenParser - dependencyResolutionPostParsing - End");
    }

    private List<DependencyInfo> getMavenDependencyTree(List<MavenJvmObject> mavenDependencies, String workspaceFile, List<MavenJvmObject> directDependencies) {
        logger.debug("BazelMavenParser - getMavenDependencyTree Start");
        List<DependencyInfo> dependencies = new LinkedList<>();
        // Swaps the coordinates read from the block for the matching query objects, which also
        // carry the target name, jar and children the tree walk needs.
        directDependencies = getDirectDependenciesFromMavenTarget(mavenDependencies, directDependencies);
        // Collectors.toMap throws IllegalStateException if two query targets share a name.
        Map<String, MavenJvmObject> mavenNameToDependencyMap = mavenDependencies.stream().collect(Collectors.toMap(
                MavenJvmObject::getName, mvnDep -> mvnDep));
        for(MavenJvmObject mavenDirectDependency: directDependencies) {
            // A fresh visited list for each direct dependency, so a transitive dependency reached
            // from two direct ones appears under both trees.
            List<String> stopCircularDependencies = new LinkedList<>();
            DependencyInfo dependency = createDependencyHierarchy(mavenNameToDependencyMap, mavenDirectDependency.getName(), stopCircularDependencies, workspaceFile);
            if(dependency != null) {
                dependencies.add(dependency);
            }
        }
        logger.debug("BazelMavenParser - getMavenDependencyTree Ended with direct dependencies count: {} and total count {}", dependencies.size(),
                DependencyInfoUtils.countTreeSize(dependencies));
        return dependencies;
    }

    public List<MavenJvmObject> getDirectDependenciesFromMavenTarget(List<MavenJvmObject> mavenDependencies, List<MavenJvmObject> directDependencies) {
         // Keeps query objects whose group, artifact and version all equal those of some direct
         // entry, marked direct. The result follows the order of mavenDependencies, not of
         // directDependencies.
         return mavenDependencies.stream().filter(mvnDep->{
            for(MavenJvmObject mavenObj: directDependencies) {
                if(mvnDep.getGroup().equals(mavenObj.getGroup()) && mvnDep.getArtifact().equals(mavenObj.getArtifact())
                        && mvnDep.getVersion().equals(mavenObj.getVersion())) {
                    mvnDep.setDirect(true);
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    public DependencyInfo createDependencyHierarchy(Map<String, MavenJvmObject> mavenNameToDependencyMap,
                                                    String mavenDependencyName, List<String> stopCircularDependencies, String workspaceFile) {
        MavenJvmObject mvnDependency = mavenNameToDependencyMap.get(mavenDependencyName);
        // skip deps that are no jvm_import target of the query (e.g. a pom-only artifact), and
        // dependencies already visited in this tree to avoid endless recursion on cycles
        if(mvnDependency == null || stopCircularDependencies.contains(mavenDependencyName) && ! mvnDependency.isDirect()){
            return null;
        }
        // Names are never removed from the list after their subtree is done, so it records every
        // node of the current tree and not just the current path. If A depends on B and C, and C
        // also depends on B, then B appears under A but is skipped under C unless it is direct.
        stopCircularDependencies.add(mavenDependencyName);
        DependencyInfo currDependency = new DependencyInfo(mvnDependency.getGroup(), mvnDependency.getArtifact(), mvnDependency.getVersion());
        currDependency.setDependencyType(DependencyType.MAVEN);
        // The jar file name set here lets fetchDependencySha1AndSystemPath and fillIncludes match
        // the exact file instead of an artifact-version prefix.
        currDependency.setFilename(mvnDependency.getJar());
        currDependency.setDependencyFile(workspaceFile);
        // The additional sha1 is derived from the lowercased artifactId and version plus the
        // dependency type.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(currDependency.getArtifactId().toLowerCase(), currDependency.getVersion().toLowerCase(),
                currDependency.getDependencyType());
        currDependency.setAdditionalSha1(additionalSha1);
        currDependency.getChecksums().put(ChecksumType.ADDITIONAL_SHA1, additionalSha1);

        if(!mvnDependency.getChildren().isEmpty()) {
            for(String childName: mvnDependency.getChildren()) {
                DependencyInfo childDep = createDependencyHierarchy(mavenNameToDependencyMap, childName, stopCircularDependencies, workspaceFile);
                if(childDep != null) {
                    currDependency.getChildren().add(childDep);
                }
            }
        }
        return currDependency;
    }

    private void parseDeps(List<String> dependencyNames, String deps) {
        // Does nothing unless at least one @maven label is present. Each entry then loses its
        // first and last character (its quotes) and the prefix. For example,
        // "@maven//:junit_junit" becomes junit_junit.
        if(deps.contains(MAVEN_TARGET)) {
            String[] allDependencies = deps.split(MAVEN_DEPS_SEPARATOR);
            for (String dependency : allDependencies) {
                String withoutQuotes = dependency.trim().substring(1, dependency.trim().length() - 1);
                dependencyNames.add(withoutQuotes.replace(MAVEN_TARGET, ""));
            }
        }
    }

    private List<MavenJvmObject> getMavenObjectFromMavenTarget(String workspaceFile) {
        Cli cli = new Cli();
        // The command runs from the folder that holds the workspace file, so bazel resolves that
        // workspace's @maven repository.
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        // Output in BUILD format is split into rule blocks and read with the same key lookup used
        // for workspace blocks.
        List<String> lines = cli.copyCommandToScriptAndExecute("bazel query 'kind(jvm_import,@maven//:all)' --noimplicit_deps --output build", workspaceFolder);
        List<RuleBlock> ruleBlocks = BazelUtils.bazelRuleBlocksParser(lines);
        List<MavenJvmObject> mavenJvmObjects = parseJavaImports(ruleBlocks);
        logger.debug("maven target dependencies found: {}", mavenJvmObjects.size());
        return mavenJvmObjects;
    }

    public List<MavenJvmObject> parseJavaImports(List<RuleBlock> allJavaImports) {
        List<MavenJvmObject> mavenObjects = new LinkedList<>();

        for(RuleBlock javaImport : allJavaImports) {
            MavenJvmObject mavenObj = new MavenJvmObject();
            Map<String,String> valuesMap = blockInfoToMap(javaImport,new String[]{"name", "tags", "jars", "deps"});
            // Drops one leading and two trailing characters from the value. For example, "x",
            // yields x.
            mavenObj.setName(valuesMap.get("name").substring(1, valuesMap.get("name").length()-2));
            // Drops two leading and three trailing characters. For example,
            // ["maven_coordinates=g:a:v"], yields maven_coordinates=g:a:v. This then splits on =
            // and : into group g, artifact a and version v. With fewer than three parts the
            // coordinates stay unset.
            String tags = valuesMap.get("tags").substring(2, valuesMap.get("tags").length() -3);
            if(tags.startsWith(MAVEN_COORDINATES)) {
                if(tags.contains("=")) {
                    String[] mavenTags = tags.split("=");
                    String[] mavenCoordinates = mavenTags[1].split(":");
                    if (mavenCoordinates.length > 2) {
                        mavenObj.setGroup(mavenCoordinates[0]);
                        mavenObj.setArtifact(mavenCoordinates[1]);
                        mavenObj.setVersion(mavenCoordinates[2]);
                    }
                }
            }
            // Same trimming as tags. Only a value ending in .jar sets the jar, keeping the part
            // after the last slash.
            String jars = valuesMap.get("jars").substring(2, valuesMap.get("jars").length()-3);
            if(jars.endsWith(".jar")) {
                int indexOfSlash = jars.lastIndexOf('/');
                mavenObj.setJar(jars.substring(indexOfSlash + 1));
            }
            // Trimmed like name. parseDeps then turns the @maven labels into child target names.
            String deps = valuesMap.get("deps").substring(1, valuesMap.get("deps").length()-2);
            List<String> children = new LinkedList<>();
            parseDeps(children, deps);
            mavenObj.setChildren(children);
            mavenObjects.add(mavenObj);
        }
        return mavenObjects;
    }

    /**
     * Parses the lines between the one containing [ and the one containing ]. The flag is updated
     * after each line is handled, so the [ line itself is not parsed, while the ] line is parsed
     * first and only then closes the list.
     */
    private List<DependencyInfo> parseMavenRepository(RuleBlock javaBlock, String workspaceFile) {
        List<String> blockLines = javaBlock.getBlockInfo();
        List<DependencyInfo> dependencyInfos = new LinkedList<>();
        blockLines.removeIf(line -> line.equals("(") || line.equals(")"));
        // lines between "[" and "]" hold the artifact coordinates
        boolean insideBlock = false;
        for (String line : blockLines) {
            if (insideBlock) {
                DependencyInfo depInfo = new DependencyInfo();

                // Quotes and commas are removed, so "com.foo:bar:1.0", becomes com.foo:bar:1.0,
                // giving three parts: group, artifact and version.
                String depLine = line.replaceAll("[\",]", "").trim();

                String[] splitLine = depLine.split(":");

                // Four parts means a leading sha1 before the group. Any other count skips the
                // line, including the closing ] line.
                if (splitLine.length == 4) {
                    depInfo.setSha1(splitLine[0]);
                    depInfo.setGroupId(splitLine[1]);
                    depInfo.setArtifactId(splitLine[2]);
                    depInfo.setVersion(splitLine[3]);

                } else if (splitLine.length == 3) {
                    depInfo.setGroupId(splitLine[0]);
                    depInfo.setArtifactId(splitLine[1]);
                    depInfo.setVersion(splitLine[2]);
                } else {
                    continue;
                }
                depInfo.setDependencyType(DependencyType.MAVEN);
                String artifactVersion = depInfo.getArtifactId() + "-" + depInfo.getVersion();
                // A repeat that brings a sha1 its earlier entry lacks replaces it in the map and is
                // added again to this call's result. Any other repeat is left out of the result
                // entirely.
                if (dependenciesFound.containsKey(artifactVersion)) {
                    if (StringUtils.isBlank(dependenciesFound.get(artifactVersion).getSha1()) && StringUtils.isNotBlank(depInfo.getSha1())) {
                        dependenciesFound.put(artifactVersion, depInfo);
                        depInfo.setDependencyFile(workspaceFile);
                        dependencyInfos.add(depInfo);
                    }
                } else {
                    dependenciesFound.put(depInfo.getArtifactId() + "-" + depInfo.getVersion(), depInfo);
                    depInfo.setDependencyFile(workspaceFile);
                    dependencyInfos.add(depInfo);
                }
                // Computed even for repeats that were not added to the result.
                String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depInfo.getArtifactId().toLowerCase(), depInfo.getVersion().toLowerCase(),
                        depInfo.getDependencyType());
                depInfo.setAdditionalSha1(additionalSha1);
                depInfo.getChecksums().put(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            }
            if (line.contains("[")) {
                insideBlock = true;
            } else if (line.contains("]")) {
                insideBlock = false;
            }
        }
        return dependencyInfos;
    }

    private List<DependencyInfo> parseMavenJar(RuleBlock javaBlock, String workspaceFile) {
        List<String> blockLines = javaBlock.getBlockInfo();
        DependencyInfo depInfo = new DependencyInfo();
        Map<String, String> mapValues = new HashMap<>();
        blockLines.removeIf(line -> line.equals("(") || line.equals(")"));

        // Each line is read as key=value, with the key trimmed and quotes and commas stripped from
        // the value.
        for (String line : blockLines) {
            String[] splitLine = line.split("=");
            mapValues.put(splitLine[0].trim(), splitLine[1].replaceAll("[\",]", "").trim());
        }

        // A combined group:artifact:version value sets all three fields. The separate artifact_id,
        // group_id and version keys below are applied afterwards, so they override it.
        String artifact = mapValues.get("artifact");
        if (artifact != null) {
            String[] mavenCoordinates = artifact.split(":");
            depInfo.setGroupId(mavenCoordinates[0]);
            depInfo.setArtifactId(mavenCoordinates[1]);
            depInfo.setVersion(mavenCoordinates[2]);
        }
        String sha1 = mapValues.get("sha1");
        if (sha1 != null) {
            depInfo.setSha1(sha1);
        }
        String artifactId = mapValues.get("artifact_id");
        if (artifactId != null) {
            depInfo.setArtifactId(artifactId);
        }
        String groupId = mapValues.get("group_id");
        if (groupId != null) {
            depInfo.setGroupId(groupId);
        }
        String version = mapValues.get("version");
        if (version != null) {
            depInfo.setVersion(version);
        }
        depInfo.setDependencyType(DependencyType.MAVEN);

        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depInfo.getArtifactId().toLowerCase(), depInfo.getVersion().toLowerCase(), depInfo.getDependencyType());
        depInfo.setAdditionalSha1(additionalSha1);
        depInfo.getChecksums().put(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        depInfo.setDependencyFile(workspaceFile);
        // A maven_jar block always describes exactly one dependency.
        return Collections.singletonList(depInfo);
    }

    @Override
    public List<String> getExcludes() {
        List<String> excludes = new LinkedList<>();
        excludes.add("**/*.sha1");
        excludes.add("**/*sources*");
        excludes.add("**/jar/**/*");
        return excludes;
    }

    @Override
    public String getResolverName() {
        return "maven";
    }

    @Override
    public void fetchSha1FromBinary(String[] binaryFiles, List<DependencyInfo> dependencies) {
        logger.debug("BazelMavenParser - fetchSha1FromBinary - Start");
        // A file that cannot be hashed is logged and skipped, so the other dependencies still get
        // their sha1 and path.
        try {
            fetchDependencySha1AndSystemPath(dependencies, binaryFiles);
        } catch (IOException e) {
            logger.debug("IOException: {}", e.getMessage());
        }
        logger.debug("BazelMavenParser - fetchSha1FromBinary - End");
    }

    private void fetchDependencySha1AndSystemPath(Collection<DependencyInfo> dependencies, String[] binaryFiles) throws IOException {
        for (DependencyInfo dependency : dependencies) {
            for (String filePath : binaryFiles) {
                File file = Paths.get(filePath).toFile();
                // Since && binds tighter than ||, a known jar name must match the file name
                // exactly. Without one, the name must start with artifactId-version and a dot; for
                // example, guava-28.0.jar matches artifact guava, version 28.0.
                if (dependency.getFilename() != null && file.getName().equals(dependency.getFilename()) ||
                        dependency.getFilename() == null && file.getName().startsWith(dependency.getArtifactId() + "-" + dependency.getVersion() + ".")) {
                    // An existing sha1, such as one read from a maven_repository or maven_jar
                    // block, is kept. The system path is still set from the first matching file.
                    if (dependency.getSha1() == null) {
                        try {
                            dependency.setSha1(new HashCalculator().calculateSHA1(file));
                        } catch (IOException e) {
                            logger.debug("IOException: {}", e.getMessage());
                            continue;
                        }
                    }
                    dependency.setSystemPath(filePath);
                    // Only the first matching file in binaryFiles is used for each dependency.
                    break;
                }
            }
            // Recurses so that transitive dependencies from the coursier tree are matched too.
            Collection<DependencyInfo> children = dependency.getChildren();
            if (children != null && !children.isEmpty()) {
                fetchDependencySha1AndSystemPath(children, binaryFiles);
            }
        }
    }

    @Override
    public List<String> getIncludes(List<DependencyInfo> dependencyInfosWithoutSha1) {
        List<String> includes = new LinkedList<>();
        // An empty input yields an empty list without walking anything.
        if (!dependencyInfosWithoutSha1.isEmpty()) {
            fillIncludes(dependencyInfosWithoutSha1, includes);
        }
        return includes;
    }

    private void fillIncludes(Collection<DependencyInfo> dependencyInfosWithoutSha1, List<String> includes) {
        for (DependencyInfo depInfo : dependencyInfosWithoutSha1) {
            if (StringUtils.isNotBlank(depInfo.getFilename())) {
                includes.add("**/*" + depInfo.getFilename());
            } else if (StringUtils.isNotBlank(depInfo.getArtifactId()) && StringUtils.isNotBlank(depInfo.getVersion())) {
                includes.add("**/*" + depInfo.getArtifactId() + "-" + depInfo.getVersion() + "." + "*");
            }
            Collection<DependencyInfo> children = depInfo.getChildren();
            // Children are added regardless of whether they already have a sha1.
            if (children != null && !children.isEmpty()) {
                fillIncludes(children, includes);
            }
        }
    }
}
