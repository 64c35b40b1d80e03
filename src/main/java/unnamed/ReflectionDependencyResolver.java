/*
 * Maps each given class to the concrete application subclasses found beneath it in a WALA class
 * hierarchy, as ClassRefs naming the jar each one comes from. findDependencies looks the class up,
 * retrying it as a nested class, collects its whole subclass tree through collectTransitive and
 * keeps the leaves that are application classes and not synthetic. Equal ClassRefs are shared
 * through visited, which lasts as long as the resolver, so repeated calls return the same
 * instances.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.ShrikeClass;
import com.ibm.wala.ipa.cha.IClassHierarchy;

public final class ReflectionDependencyResolver {
    private final IClassHierarchy source;
    /**
     * Every ClassRef handed out so far; an equal new one is replaced by the stored instance, so a
     * later change to its jarPath by ApplicationLoader shows in every set that holds it.
     */
    private final Set<ClassRef> visited = new HashSet<>();

    public ReflectionDependencyResolver(IClassHierarchy callGraph) {
        this.source = callGraph;
    }



    /**
     * Maps each input ClassRef to its leaf subclasses. A class that is not found or has no leaves
     * gets no entry, while one whose leaves are all in excluded jars gets an empty set.
     */
    public final Map<ClassRef, Set<ClassRef>> findDependencies(Collection<ClassRef> newNodes, Set<String> excludeTarget) {
        Map<ClassRef, Set<ClassRef>> out = new HashMap<>();
        new NodeLookup();
        for (var node: newNodes) {
            var className = node.getClassName();
            var root = NodeLookup.findNode(this.source, className);
            if (root == null) {
                // Retry as a nested class: Outer.Inner becomes Outer$Inner
                var parts = Arrays.stream(className.split("\\.")).collect(Collectors.toList());
                String nextRoot = null;
                // Needs at least three segments and an uppercase second-to-last segment, so a.b.C
                // is left unchanged.
                if (parts.size() > 2 && !StringUtils.isEmpty(parts.get(parts.size() - 2)) && Character.isUpperCase(parts.get(parts.size() - 2).charAt(0))) {
                    var last = parts.get(parts.size() - 1);
                    parts.remove(parts.size() - 1);
                    nextRoot = String.join(".", parts) + "$" + last;
                }

                if (nextRoot != null) {
                    root = NodeLookup.findNode(this.source, nextRoot + "." + null);
                    if (root == null) {
                        root = NodeLookup.findNode(this.source, nextRoot);
                    }
                }
            }

            if (root == null) {
                root = NodeLookup.findNode(this.source, className);
            }

            if (root != null) {
                // The immediate subclasses are also in the transitive set; the union leaves out
                // the root itself.
                Set<IClass> viaReflection = new HashSet<>(this.source.getImmediateSubclasses(root));
                viaReflection.addAll(collectTransitive(root));
                // A leaf has no immediate subclasses, and among leaves only non-synthetic
                // application classes are kept.
                var leafs = viaReflection.stream().filter(x -> {
                    var refHolders = this.source.getImmediateSubclasses(x);
                    if (!refHolders.isEmpty()) {
                        return false;
                    } else {
                        return JavaCallGraphBuilder.isApplication(x) && !x.isSynthetic();
                    }
                }).collect(Collectors.toList());
                leafs.forEach(x -> {
                    out.putIfAbsent(node, new HashSet<>());
                    // The cast requires each leaf to be a ShrikeClass. The jar name is the text
                    // after 'Module:' in its container's string form, and a type name such as
                    // Lcom/x/Foo becomes com.x.Foo.
                    var jarName = String.valueOf(((ShrikeClass)x).getModuleEntry().getContainer()).split("Module:")[1];
                    String path = x.getName().toString().replace("/", ".");
                    if (path.startsWith("L")) {
                        path = path.substring(1);
                    }

                    var ref = new ClassRef(jarName, path);
                    ClassRef recorded;
                    if (this.visited.contains(ref)) {
                        recorded = this.visited.stream().filter((k) -> k.equals(ref)).findFirst().orElse(null);
                    } else {
                        this.visited.add(ref);
                        recorded = ref;
                    }

                    // The exclusion compares getJarFileName, so an absolute container path is
                    // matched by its file name only.
                    if (!excludeTarget.contains(recorded.getJarFileName())) {
                        out.get(node).add(recorded);
                    }

                });
            }
        }

        return out;
    }

    /**
     * Breadth-first walk returning every descendant of type but not type itself; no visited set is
     * kept, so a class reachable by two paths is queued twice but stored once.
     */
    private Set<IClass> collectTransitive(IClass type) {
        var queue = new LinkedList<>(this.source.getImmediateSubclasses(type));
        var out = new HashSet<IClass>();

        while(!queue.isEmpty()) {
            var subclass = queue.poll();
            out.add(subclass);
            queue.addAll(this.source.getImmediateSubclasses(subclass));
        }

        return out;
    }
}
