/*
 * Works out the implicit points-to set of one local pointer key from the instruction visited. A
 * global read asks the analysis for the set at a get of the instruction's declared field. Lexical
 * reads and writes, global writes, asserts, element gets, element has-next and echo leave the
 * inherited pointsToSet as it was. The analysis and pointer key are handed to the inherited
 * visitor by the constructor, and the result stays in that inherited field.
 */
package unnamed;

import com.ibm.wala.cast.ir.ssa.AstAssertInstruction;
import com.ibm.wala.cast.ir.ssa.AstEchoInstruction;
import com.ibm.wala.cast.ir.ssa.AstGlobalRead;
import com.ibm.wala.cast.ir.ssa.AstGlobalWrite;
import com.ibm.wala.cast.ir.ssa.AstInstructionVisitor;
import com.ibm.wala.cast.ir.ssa.AstLexicalRead;
import com.ibm.wala.cast.ir.ssa.AstLexicalWrite;
import com.ibm.wala.cast.ir.ssa.EachElementGetInstruction;
import com.ibm.wala.cast.ir.ssa.EachElementHasNextInstruction;
import com.ibm.wala.ipa.callgraph.propagation.LocalPointerKey;
import com.ibm.wala.ipa.callgraph.propagation.PointerAnalysisImpl.ImplicitPointsToSetVisitor;

/**
 * Visitor that resolves the targets of call instructions and ignores the
 * other instruction kinds.
 */
public class OperatorVisitor extends ImplicitPointsToSetVisitor implements
    AstInstructionVisitor {

  public OperatorVisitor(final AstPointerAnalysis analysis,
      final LocalPointerKey pointerKey) {
    super(analysis, pointerKey);
  }

  // ----------- AstInstructionVisitor -----------

  @Override
  public final void visitAstLexicalRead(final AstLexicalRead s) {
  }

  @Override
  public final void visitAstLexicalWrite(final AstLexicalWrite s) {
  }

  /**
   * Unlike the other visits, this one is not final, so a subclass can change how global reads are
   * resolved.
   */
  @Override
  public void visitAstGlobalRead(final AstGlobalRead stmt) {
    // Only calls produce a result; the -1 and true arguments are passed through unchanged to
    // computeImplicitPointsToSetAtGet.
    pointsToSet = analysis.computeImplicitPointsToSetAtGet(node, stmt.getDeclaredField(),
        -1, true);
  }

  @Override
  public final void visitAstGlobalWrite(final AstGlobalWrite s) {
  }

  @Override
  public final void visitAssert(final AstAssertInstruction s) {
  }

  /**
   * Element gets add nothing here, so the set stays as it was before the visit.
   */
  @Override
  public final void visitEachElementGet(final EachElementGetInstruction s) {
  }

  @Override
  public final void visitEachElementHasNext(final EachElementHasNextInstruction s) {
  }

  @Override
  public final void visitEcho(final AstEchoInstruction s) {
  }
}
