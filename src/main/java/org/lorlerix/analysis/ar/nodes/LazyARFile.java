/*
 * Stands in for an analysis file that is parsed only on demand, keyed by its resolved path. All
 * placeholders for one path share static per-path state: one id, one cached parsed file, one
 * follow-up consumer and a set of connectors. createArFile parses through the supplied transformer
 * on a cache miss, caches a non-null result, then runs the connectors and the follow-up consumer.
 * Most ARFile methods forward to the cached file, so ready() must be true before calling them.
 * cleanLazyARFileMapping resets all shared state.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.AnalysisTransformer;
import unnamed.UnsupportedFileException;
import unnamed.PathRequest;
import unnamed.CommandResolver;

public class LazyARFile extends ARFile {

    /**
     * Id of the first placeholder created for each path; later placeholders for that path adopt
     * it, so they all report one id.
     */
    private static Map<Path, Integer> pathToId = new HashMap<>();

    /**
     * Parsed file per resolved path, filled only by createArFile and only with non-null results; a
     * placeholder is ready exactly when its path has an entry here.
     */
    private static Map<Path, ARFile> pathToFile = new HashMap<>();

    /*
     * These consumers should be invoked when file creation completes
     * */
    private static Map<Path, Consumer<ARType>> pathToFutureWorkOnTargets = new HashMap<>();

    /*
     * Interprocedural connectors to be invoked once the lazy file is created.
     * */
    private static SetMultimap<Path, Consumer<ARType>> pathToInterproceduralConnectors = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);

    private final Import importNode;

    /**
     * Transformer that parses the file on a cache miss in createArFile.
     */
    private final AnalysisTransformer compiler;
    /**
     * Resolved form of the constructor's path; it keys every static map and alone drives equals
     * and hashCode.
     */
    private Path lazyFilePath;

    private String importedClassName;

    /**
     * Follow-up work is stored with put, so the consumer from the most recently built placeholder
     * for a path replaces earlier ones, while connectors accumulate in a per-path set.
     */
    public LazyARFile(Path lazyFilePath, AnalysisTransformer compiler, Consumer<ARType> futureWorkOnTargets, Consumer<ARType> connector, Import importNode) {
        super();
        this.compiler = compiler;
        this.lazyFilePath = Paths.get(CommandResolver.resolveCanonicalPath(lazyFilePath.toFile()));
        this.importNode = importNode;
        this.importedClassName = importNode.getName();
        pathToFutureWorkOnTargets.put(this.lazyFilePath, futureWorkOnTargets);
        this.updateConnector(connector);
        // The first placeholder for a path records the id it received from super(); any later one
        // overwrites its own id with that recorded value.
        if (!pathToId.containsKey(this.lazyFilePath)) {
            pathToId.putIfAbsent(this.lazyFilePath, this.getId());
        } else {
            this.id = pathToId.get(this.lazyFilePath);
        }
    }

    /**
     * Drops every cached file and registered consumer; existing placeholders then report not ready
     * until createArFile parses again.
     */
    public static void cleanLazyARFileMapping() {
        pathToId.clear();
        pathToFile.clear();
        pathToFutureWorkOnTargets.clear();
        pathToInterproceduralConnectors.clear();
    }

    public String getImportedClassName(){
        return importedClassName;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the resolved paths match; failing that, a ready placeholder defers to its
        // parsed file's equals against o.
        if (this == o) return true;
        if (!(o instanceof LazyARFile)) return false;
        LazyARFile lazyARFile = (LazyARFile) o;
        boolean lazyEqual = Objects.equals(lazyFilePath, lazyARFile.lazyFilePath);
        if (!lazyEqual && this.ready()) {
            lazyEqual = this.getARFile().equals(o);
        }
        return lazyEqual;
    }

    @Override
    public int hashCode() {
        return lazyFilePath.hashCode();
    }

    /**
     * Adding the same connector object twice keeps one copy. Connectors run only on a later cache
     * miss in createArFile, not when the file is already loaded.
     */
    public void updateConnector(Consumer<ARType> connector) {
        pathToInterproceduralConnectors.put(lazyFilePath, connector);
    }

    /**
     * Invoke work on the connected successors, following lazy file creation.
     */
    private void invokeConsumers() {
        // Connectors run before the follow-up consumer. All of them receive the cached file, which
        // is null when parsing threw or returned null. The follow-up lookup relies on the entry
        // the constructor put for this path.
        pathToInterproceduralConnectors.get(lazyFilePath).forEach(c -> c.accept(getCachedARFile()));
        pathToFutureWorkOnTargets.get(lazyFilePath).accept(getCachedARFile());
    }

    /**
     * True once any placeholder for this path has had its file parsed and cached.
     */
    public Boolean ready() {
        return getCachedARFile() != null;
    }

    private ARFile getCachedARFile() {
        if (pathToFile.containsKey(this.lazyFilePath)) {
            return pathToFile.get(this.lazyFilePath);
        }
        return null;
    }

    /**
     * Returns the cached file when present, without running consumers again.
     */
    public synchronized ARFile createArFile() {
        return createArFile(lazyFilePath, compiler);
    }

    private ARFile createArFile(Path path, AnalysisTransformer compiler) {
        // Only a cache miss parses and triggers consumers; a second call for the same path, from
        // any placeholder, returns the cached file directly.
        ARFile res = pathToFile.getOrDefault(path, null);
        if (res == null) {
            try {
                // The transformer receives the path as the java.io.File canonical path string.
                res = compiler.parseFile(new PathRequest(path.toFile().getCanonicalPath()));
                if (res != null) {
                    pathToFile.putIfAbsent(path, res);
                }
            } catch (UnsupportedFileException | IOException e) {
                // Parse failures are printed and swallowed, leaving res null; the consumers below
                // still run.
                e.printStackTrace();
            }
            invokeConsumers();
        }
        return res;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R arg) {
        // Like most overrides below, this forwards to the cached file and so needs ready() to be
        // true first.
        return getCachedARFile().accept(visitor, arg);
    }

    @Override
    public void expandAccessibleTypes(ARFile newTarget) {
        getCachedARFile().expandAccessibleTypes(newTarget);
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        return getCachedARFile().getDirectSubtypes();
    }

    @Override
    public ARTypeEntry getEntry() {
        return getCachedARFile().getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return getCachedARFile().getExit();
    }

    @Override
    public void addCallSite(ARInvocation invocation, ARType target) {
        getCachedARFile().addCallSite(invocation, target);
    }

    @Override
    public void initCfg() {
        getCachedARFile().initCfg();
    }

    @Override
    public List<Location> getLocations() {
        return getCachedARFile().getLocations();
    }

    @Override
    public List<ARType> getDeclarations() {
        return getCachedARFile().getDeclarations();
    }

    @Override
    public Set<String> getNamesUsedInType() {
        return getCachedARFile().getNamesUsedInType();
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        return getCachedARFile().getCfg();
    }

    @Override
    public void addLocation(Location location) {
        getCachedARFile().addLocation(location);
    }

    @Override
    public String getName() {
        return getCachedARFile().getName();
    }

    @Override
    public ARType getAccessibleType(String name) {
        return getCachedARFile().getAccessibleType(name);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        return getCachedARFile().getAccessibleTypes(name);
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return getCachedARFile().getAnalysisRoot();
    }

    @Override
    public Set<String> getScope() {
        // Unlike most forwards, this tolerates an unloaded file by returning a fresh empty set.
        if (getCachedARFile() == null) {
            return new HashSet<>();
        } else {
            return getCachedARFile().getScope();
        }
    }

    @Override
    public void addNameToScope(String name) {
        getCachedARFile().addNameToScope(name);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" + lazyFilePath + '}';
    }

    @Override
    public Set<ARInvocation> getCallsites(ARType target) {
        return getCachedARFile().getCallsites(target);
    }

    @Override
    public Set<ARType> getTargets() {
        return getCachedARFile().getTargets();
    }

    @Override
    public ArrayList<InDataPort> getInDataPorts() {
        return getCachedARFile().getInDataPorts();
    }

    @Override
    public ArrayList<OutDataPort> getOutDataPorts() {
        return getCachedARFile().getOutDataPorts();
    }

    @Override
    public List<VariableName> getInData() {
        return getCachedARFile().getInData();
    }

    @Override
    public void setInData(List<VariableName> inData) {
        getCachedARFile().setInData(inData);
    }

    @Override
    public List<VariableName> getOutData() {
        return getCachedARFile().getOutData();
    }

    @Override
    public void setOutData(List<VariableName> outData) {
        getCachedARFile().setOutData(outData);
    }

    @Override
    public ARTypeEntry getEnclosingFunctionEntry() {
        return getCachedARFile().getEnclosingFunctionEntry();
    }

    @Override
    public ARType getParent() {
        return getCachedARFile().getParent();
    }

    @Override
    public void setParent(ARType parent) {
        getCachedARFile().setParent(parent);
    }

    @Override
    public Position getPosition() {
        return getCachedARFile().getPosition();
    }

    /**
     * Returns null rather than parsing when nothing is cached; createArFile is what loads.
     */
    @Override
    public ARFile getARFile() {
        return getCachedARFile();
    }

    /**
     * Derived from the placeholder's own path, so it works before loading; removeExcessLazyFiles
     * in TypeAnalysisState matches placeholders to parsed files with it.
     */
    @Override
    public String getFilepath() {
        return CommandResolver.resolveCanonicalPath(lazyFilePath.toFile());
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return getCachedARFile().getChildren();
    }

    @Override
    public Collection<AbstractRepresentationNode> getDescendants() {
        return getCachedARFile().getDescendants();
    }

    @Override
    public String toCode() {
        return getCachedARFile().toCode();
    }

    @Override
    public void setOutDataPortsValues(Set<ARType> outDataPortsValues) {
        getCachedARFile().setOutDataPortsValues(outDataPortsValues);
    }

    public Import getImportNode() {
        return this.importNode;
    }

}
