/*
 * Builds small AR node trees by hand, setting every parent link explicitly, and checks single
 * rules of the type analysis. These cover clone independence and scope-keyed mappings in
 * TypeAnalysisState, how a method's dataflow ports connect, and how a name in a class body or
 * nested scope resolves. They also cover how a 'member#Class' element reference matches and how
 * GraphPathFinder applies its goal test and path filter. The two tests that could loop run under
 * assertTimeoutPreemptively, so a loop fails after five seconds instead of hanging.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Rules of the AR type analysis: the state lattice's copies and name resolution through scopes.
 */
class ArRulesTest {

    /**
     * Links both ways: each member joins the class's declarations and gets the class as parent;
     * parent may be null for a class outside any file.
     */
    private static ARClass classOf(String name, ARType parent, ARType... members) {
        ARClass cls = new ARClass();
        cls.setName(name);
        cls.setParent(parent);
        for (ARType member : members) {
            cls.getDeclarations().add(member);
            member.setParent(cls);
        }
        return cls;
    }

    @Test
    void aCopyOfACopyKeepsTheStateItWasMadeFrom() {
        ARMethod scope = ARMethod.create("f", Collections.emptyList(), new LinkedList<>());
        TypeAnalysisState base = TypeAnalysisState.empty();
        base.addMapping(scope, "a", Collections.singleton(scope));
        // Two clones in a row; adding 'b' to base afterwards must leave the copy holding only 'a'.
        TypeAnalysisState copy = base.clone().clone();

        base.addMapping(scope, "b", Collections.singleton(scope));

        assertTrue(copy.getMapping(scope, "b").isEmpty());
        assertEquals(Collections.singleton(scope), copy.getMapping(scope, "a"));
    }

    @Test
    void aMappingAddedUnderABoundMethodIsFoundUnderIt() {
        ARMethod init = ARMethod.create("__init__", Collections.singletonList("self"), new LinkedList<>());
        ARClass cls = classOf("A", null, init);
        // The mapping is added and looked up under the same BoundedMethod, which pairs __init__
        // with class A.
        BoundedMethod bound = new BoundedMethod(init, cls);
        TypeAnalysisState state = TypeAnalysisState.empty();
        state.addMapping(bound, "self", Collections.singleton(cls));

        assertEquals(Collections.singleton(cls), state.getMapping(bound, "self"));
    }

    @Test
    void aNameThatNoNodeOfTheTypeProducesLeavesItsInputUnconnected() {
        ARFile file = ARFile.create("m.py", new LinkedList<>());
        Identifier read = new Identifier("x");
        ARMethod f = ARMethod.create("f", Collections.emptyList(), new LinkedList<>(Collections.singletonList(read)));
        f.setParent(file);
        read.setParent(f);
        f.initCfg();
        // x is declared nowhere in the file, yet read's input is tied to the file's first output.
        // After the analysis root is built, read's first input port is expected to have no
        // connection.
        read.getInData().add(file.getOutData().get(0));

        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> f.getAnalysisRoot());
        assertNull(read.getInDataPorts().get(0).getConnection());
    }

    @Test
    void aNameInAClassBodyResolvesToItsSuperclassMember() {
        ARFile file = ARFile.create("m.py", new LinkedList<>());
        ARMethod inherited = ARMethod.create("m", Collections.emptyList(), new LinkedList<>());
        ARClass base = classOf("A", file, inherited);
        ARClass derived = classOf("B", file);
        // B declares nothing itself; its superclass set is A, whose method m is the expected
        // result for the name m inside B's body.
        derived.expandSuperclasses(Collections.singleton(base));
        Identifier name = new Identifier("m");
        name.setParent(derived);

        ClassExcludingTypeResolver resolver = new ClassExcludingTypeResolver(Collections.emptySet(), new ImportResolver(), "super");

        assertEquals(Collections.singleton(inherited), resolver.findIdentifierTypes(name));
    }

    @Test
    void theNearestScopeDeclaringANameOwnsIt() {
        ARFile file = ARFile.create("m.py", new LinkedList<>());
        ARMethod outer = ARMethod.create("outer", Collections.emptyList(), new LinkedList<>());
        ARMethod inner = ARMethod.create("inner", Collections.emptyList(), new LinkedList<>());
        outer.setParent(file);
        inner.setParent(outer);
        file.addNameToScope("x");
        outer.addNameToScope("x");

        // Both the file and outer declare x. From inner the nearest declaring scope, outer, wins,
        // while a lookup starting at inner's grandparent, the file, finds the file.
        assertSame(outer, ScopeLookup.find(inner, "x"));
        assertSame(file, CommandResolver.lookupTypeOwner(inner.getParent().getParent(), "x"));
    }

    @Test
    void aNestedElementMatchesOnlyTheMemberOfItsClass() {
        ARFile file = ARFile.create("/lib/core.py", new LinkedList<>());
        ARMethod load = ARMethod.create("load", Collections.emptyList(), new LinkedList<>());
        ARClass store = classOf("Store", file, load);
        ARMethod topLevel = ARMethod.create("load", Collections.emptyList(), new LinkedList<>());
        topLevel.setParent(file);
        // The reference names /lib/core.py and 'load#Store'. It matches Store's load but not the
        // top-level load of the same file, nor the class Store itself.
        ElementReference element = new ElementReference("/lib/core.py", "", "load#Store", new VersionMatcher());

        assertTrue(element.matches(load));
        assertFalse(element.matches(topLevel));
        assertFalse(element.matches(store));
    }

    @Test
    void aPathFilterIsCheckedOnThePathToTheMatchedNode() {
        Map<String, Set<String>> edges = new HashMap<>();
        edges.put("a", Collections.singleton("b"));
        edges.put("b", Collections.singleton("c1"));
        // Successors come from the map; c1 has no entry, so edges::get returns null for it.
        GraphPathFinder<String> finder = new GraphPathFinder<>(edges::get);
        // The goal test is a prefix check, so target 'c' is met by node c1.
        finder.goalTest = (node, target) -> node.startsWith(target);
        // The filter sees three consecutive path nodes; the only triple here is a, b, c1, which
        // passes because it starts at a.
        finder.pathFilter = (first, second, third) -> first.equals("a");

        assertEquals(java.util.Arrays.asList("a", "b", "c1"),
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> finder.findPath("a", "c")));
    }
}
