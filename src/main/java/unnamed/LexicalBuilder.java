package unnamed;

import com.ibm.wala.cast.ipa.callgraph.AstCallGraph.AstCGNode;
import com.ibm.wala.cast.ipa.callgraph.AstSSAPropagationCallGraphBuilder;
import com.ibm.wala.cast.loader.AstMethod;
import com.ibm.wala.cast.loader.AstMethod.LexicalInformation;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PropagationSystem;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.SymbolTable;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.Pair;
import java.util.HashSet;
import java.util.Set;

/**
 * The constraints of one call-graph node that the lexical operators and the field handlers add:
 * the builder's propagation system, and the node's symbol table and def-use.
 */
class LexicalBuilder {
  final AstSSAPropagationCallGraphBuilder builder;
  final CGNode node;
  final PropagationSystem system;
  final SymbolTable symbolTable;
  final DefUse defUse;

  LexicalBuilder(final AstSSAPropagationCallGraphBuilder builder, final CGNode node) {
    this.builder = builder;
    this.node = node;
    this.system = builder.getPropagationSystem();
    this.symbolTable = node.getIR().getSymbolTable();
    this.defUse = node.getDU();
  }

  PointerKey localKey(final int valueNumber) {
    return builder.getPointerKeyForLocal(node, valueNumber);
  }

  /**
   * Whether the value is a constant, whose instance keys never change.
   */
  boolean isInvariant(final SymbolTable table, final DefUse uses, final int valueNumber) {
    return table.isConstant(valueNumber);
  }

  InstanceKey[] invariantContents(final int valueNumber) {
    final Object value = symbolTable.getConstantValue(valueNumber);
    final TypeReference type = node.getMethod().getDeclaringClass().getClassLoader().getLanguage().getConstantType(value);
    return new InstanceKey[] {builder.getInstanceKeyForConstant(type, value)};
  }

  /**
   * The call-graph nodes of the function that {@code name.snd} names, the definer of the variable
   * {@code name.fst}.
   */
  static Set<CGNode> definersOf(final LexicalBuilder builder, final AstCGNode scope,
      final Pair<String, String> name) {
    final Set<CGNode> result = new HashSet<>();
    for (final CGNode node : builder.builder.getCallGraph()) {
      if (node.getMethod().getReference().getDeclaringClass().getName().toString().equals(name.snd)) {
        result.add(node);
      }
    }
    return result;
  }

  /**
   * The key of the value that {@code definer}'s node exposes as {@code name} when it exits, or
   * null if it exposes none.
   */
  static PointerKey lexicalKeyFor(final LexicalBuilder builder, final String name,
      final String definer, final CGNode node) {
    final LexicalInformation info = ((AstMethod) node.getMethod()).lexicalInfo();
    final Pair<String, String>[] exposed = info.getExposedNames();
    for (int i = 0; exposed != null && i < exposed.length; i++) {
      if (exposed[i].equals(Pair.make(name, definer))) {
        return builder.builder.getPointerKeyForLocal(node, info.getExitExposedUses()[i]);
      }
    }
    return null;
  }
}
