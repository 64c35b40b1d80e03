package unnamed;

/**
 * Visitor that sets the {@code changed} flag for the instruction kinds it
 * handles, and leaves it alone for element-has-next and echo instructions.
 */
public class FlaggingVisitor extends FlagVisitorBase implements StatementVisitor {
  public FlaggingVisitor(final int version) {
    super(version);
  }

  // ----------- StatementVisitor -----------

  @Override
  public final void visitLexicalRead(final LexicalReadInstruction s) {
    // Every instruction kind except element-has-next and echo marks the state changed.
    changed = true;
  }

  @Override
  public final void visitLexicalWrite(final LexicalWriteInstruction s) {
    changed = true;
  }

  @Override
  public final void visitCall(final CallInstruction s) {
    changed = true;
  }

  @Override
  public final void visitGlobalRead(final GlobalReadInstruction s) {
    changed = true;
  }

  @Override
  public final void visitGlobalWrite(final GlobalWriteInstruction s) {
    changed = true;
  }

  @Override
  public final void visitElementGet(final ElementGetInstruction s) {
    changed = true;
  }

  /**
   * Left empty on purpose, so these instructions keep the flag as it was.
   */
  @Override
  public final void visitElementHasNext(final ElementHasNextInstruction s) {
  }

  @Override
  public final void visitEcho(final EchoInstruction s) {
  }
}
