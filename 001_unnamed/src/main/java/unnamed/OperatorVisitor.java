package unnamed;

/**
 * Visitor that resolves the targets of call instructions and ignores the
 * other instruction kinds.
 */
public class OperatorVisitor extends ConstraintVisitor implements
    StatementVisitor {

  public OperatorVisitor(final AnalysisFactory m,
      final OperatorContext context) {
    super(m, context);
  }

  // ----------- StatementVisitor -----------

  @Override
  public final void visitLexicalRead(final LexicalReadInstruction s) {
  }

  @Override
  public final void visitLexicalWrite(final LexicalWriteInstruction s) {
  }

  @Override
  public void visitCall(final CallInstruction stmt) {
    // Only calls produce a result; the -1 and true arguments are passed through unchanged to
    // resolveCall.
    result = factory.resolveCall(context, ((CallSiteInstruction) stmt).site,
        -1, true);
  }

  @Override
  public final void visitGlobalRead(final GlobalReadInstruction s) {
  }

  @Override
  public final void visitGlobalWrite(final GlobalWriteInstruction ret) {
  }

  @Override
  public final void visitElementGet(final ElementGetInstruction s) {
  }

  @Override
  public final void visitElementHasNext(final ElementHasNextInstruction s) {
  }

  @Override
  public final void visitEcho(final EchoInstruction s) {
  }
}
