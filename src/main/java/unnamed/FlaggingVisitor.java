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
import com.ibm.wala.cast.ipa.callgraph.AstSSAPropagationCallGraphBuilder.AstInterestingVisitor;

/**
 * Visitor that sets the {@code bingo} flag for the instruction kinds it
 * handles, and leaves it alone for element-has-next and echo instructions.
 */
public class FlaggingVisitor extends AstInterestingVisitor implements AstInstructionVisitor {
  public FlaggingVisitor(final int version) {
    super(version);
  }

  // ----------- AstInstructionVisitor -----------

  @Override
  public final void visitAstLexicalRead(final AstLexicalRead s) {
    // Every instruction kind except element-has-next and echo marks the state bingo.
    bingo = true;
  }

  @Override
  public final void visitAstLexicalWrite(final AstLexicalWrite s) {
    bingo = true;
  }

  @Override
  public final void visitAstGlobalRead(final AstGlobalRead s) {
    bingo = true;
  }

  @Override
  public final void visitAstGlobalWrite(final AstGlobalWrite s) {
    bingo = true;
  }

  @Override
  public final void visitAssert(final AstAssertInstruction s) {
    bingo = true;
  }

  @Override
  public final void visitEachElementGet(final EachElementGetInstruction s) {
    bingo = true;
  }

  /**
   * Left empty on purpose, so these instructions keep the flag as it was.
   */
  @Override
  public final void visitEachElementHasNext(final EachElementHasNextInstruction s) {
  }

  @Override
  public final void visitEcho(final AstEchoInstruction s) {
  }
}
