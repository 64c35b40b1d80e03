/*
 * Checks each vulnerable element name against a WALA class hierarchy and either rewrites it or
 * flags it as unresolved. resolveElements walks every element of every SHA-1 group and splits its
 * name into a class and an optional member. It then tries a method lookup, a nested-class spelling
 * of the name, the class itself and finally the enclosing name. Rewritten names are swapped into
 * the element group through replaceElements. Elements that match nothing set a status in the map
 * passed in and are kept in unresolvedElements, which keeps growing across calls.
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
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class VulnerableElementResolver {
    final String libraryName, libraryVersion;
    /**
     * Set by the constructor; resolveElements writes statuses to its own parameter of the same
     * name, not to this field.
     */
    Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusByLibrary;

    private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    /**
     * Collects, per element group, the elements that could not be resolved, in the order they
     * failed; entries are never cleared here.
     */
    Map<AnalysisLibVulnerableElement, List<VulnerableElement>> unresolvedElements = new HashMap<>();

    public VulnerableElementResolver(String libraryName, String libraryVersion,
                                     Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusByLibrary) {
        this.libraryName = libraryName;
        this.libraryVersion = libraryVersion;
        this.statusByLibrary = statusByLibrary;
    }

    final void resolveElements(IClassHierarchy callGraph,
                                      AnalysisVulnerabilityElements vulnerableElements,
                                      Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusByLibrary) {

        for (Collection<AnalysisLibVulnerableElement> vulnerableElementCollection : vulnerableElements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement vulnerableElement : vulnerableElementCollection) {
                // Shared by all elements of one group, so a pair added for an earlier element is
                // still applied when later elements are processed.
                Set<Pair<String, String>> elementToBeReplaced = new HashSet<>();
                for (VulnerableElement element : vulnerableElement.getElements()) {
                    String elementName = element.getElement();
                    String member = null;
                    // Decides, after all lookups, whether the element is reported as unresolved.
                    boolean found = false;
                    // A single trailing colon is removed, so "a.B:" is treated as the class "a.B".
                    if (elementName.endsWith(":")) {
                        elementName = elementName.substring(0, elementName.lastIndexOf(":"));
                    }
                    // Kept as the name to remove when the element is rewritten, after any trailing
                    // colon is stripped.
                    String originalName = elementName;

                    String className = elementName;

                    if (elementName.contains(":")) {
                        // Only the first two colon-separated parts are used; anything after a
                        // second colon is ignored.
                        String[] res = elementName.split(":");
                        // For "a.B:run" this gives the class "a.B" and the member "run".
                        className = res[0];
                        member = res[1];
                    }

                    // When there is no member no method is looked up.
                    IMethod method = NodeLookup.findMethod(callGraph, className, member);

                    if (method == null) {
                        // The dot is escaped because split takes a regular expression.
                        List<String> classNames = Arrays.stream(className.split("\\.")).collect(Collectors.toList());
                        String alternativeClass = null;
                        // When the second-to-last segment starts with uppercase, the last segment
                        // is taken as a nested class, e.g. "a.Outer.Inner" becomes
                        // "a.Outer$Inner".
                        if (classNames.size() > 2) {
                            String lastButOne = classNames.get(classNames.size() - 2);
                            // The emptiness check guards charAt against an empty segment such as
                            // the one in "a..B".
                            if (!StringUtils.isEmpty(lastButOne) && Character.isUpperCase(lastButOne.charAt(0))) {
                                String last = classNames.get(classNames.size() - 1);
                                classNames.remove(classNames.size() - 1);
                                alternativeClass = String.join(".", classNames) + "$" + last;
                            }
                        }
                        if (alternativeClass != null) {
                            method = NodeLookup.findMethod(callGraph, alternativeClass, member);
                            // If the nested spelling names a class but no matching method, that
                            // spelling replaces className, so the class lookups below use it.
                            if (method == null && NodeLookup.findNode(callGraph, alternativeClass) != null) {
                                className = alternativeClass;
                            }
                        }
                    }

                    IClass mtd = null;
                    if (method == null) {
                        // Reached only when no method matched; mtd then holds the class node if
                        // one exists.
                        mtd = NodeLookup.findNode(callGraph, className);
                        if (mtd == null) {
                            if (className.contains(".")) {
                                // As a last fallback, the enclosing package or class is matched
                                // and the element is rewritten to it.
                                String parent = className.substring(0, className.lastIndexOf("."));
                                mtd = NodeLookup.findNode(callGraph, parent);
                                if (mtd != null) {
                                    found = true;
                                    // For "a.B.c" with no class "a.B.c", a node named "a.B"
                                    // rewrites the element to "a.B".
                                    elementToBeReplaced.add(new Pair<>(originalName, parent));
                                }
                            }
                        }
                    } else {
                        found = true;
                        String classParent = GraphVulnerabilityMapper.className(method);
                        // Elements that resolve are rewritten to the method's owner class and
                        // method name in dotted form.
                        elementToBeReplaced.add(new Pair<>(originalName, classParent + "." + method.getName().toString()));
                    }

                    // Entered only when the class itself was found directly, since the
                    // enclosing-name fallback already sets found.
                    if (!found && mtd != null) {
                        // A class with no member needs no rewrite and counts as resolved.
                        if (member == null) {
                            found = true;
                        } else {
                            String key = mtd.getClassLoader().getName().toString();
                            // The loader name is checked as a substring of the application loader
                            // reference; for any other loader with a member given, found stays
                            // false and the element ends up unresolved.
                            if (ClassLoaderReference.Application.toString().contains(key)) {
                                for (IMethod memberEntry : mtd.getDeclaredMethods()) {
                                    String memberStr = memberEntry.getName().toString();
                                    // A substring match in either direction counts as found.
                                    if (memberStr.contains(member) || member.contains(memberStr)) {
                                        found = true;
                                        // member found, ignore this element
                                    }
                                }
                                if (!found) {
                                    // A member with no match in the class still resolves, and the
                                    // element is narrowed to the class name alone.
                                    elementToBeReplaced.add(new Pair<>(originalName, className));
                                    found = true;
                                }
                            }
                        }
                    }
                    // Called once per element with the set built so far, so earlier pairs are
                    // removed and added again on each pass.
                    replaceElements(vulnerableElement, elementToBeReplaced);
                    if (!found) {
                        String vulnerability = vulnerableElement.getVulnerability();
                        String vulnerabilitySHA1 = vulnerableElement.getSha1();
                        // Creates the inner map for this SHA-1 on first use, so the put below
                        // never meets a missing entry.
                        statusByLibrary.putIfAbsent(vulnerabilitySHA1, new HashMap<>());
                        // An unresolved element marks the whole vulnerability as
                        // NO_ELEMENTS_IN_DATABASE for that SHA-1.
                        statusByLibrary.get(vulnerabilitySHA1).put(vulnerability, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
                        logger.
                                error(MessageCode.EUA280, "", String.format("Failed to resolve element %s of %s", originalName, vulnerableElement.getVulnerability()));
                        unresolvedElements.putIfAbsent(vulnerableElement, new LinkedList<>());
                        unresolvedElements.get(vulnerableElement).add(element);
                    }
                }
            }
        }
    }

    /**
     * Applies each original-to-resolved pair to the group by removing every element named as the
     * original and adding one new element with the resolved name; pairs come from a set, so
     * duplicate pairs are applied only once.
     */
    public static void replaceElements(AnalysisLibVulnerableElement vulnerableElement, Set<Pair<String, String>> elementToBeReplaced) {
        for (Pair<String, String> pair : elementToBeReplaced) {
            String originalName = pair.first;
            String resolvedName = pair.second;
            vulnerableElement.removeElementWithName(originalName);
            // Replacement elements take -1 for both numeric fields.
            vulnerableElement.addElement(new VulnerableElement(-1, -1, resolvedName));
        }
    }
}
