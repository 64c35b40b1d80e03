package unnamed;

public final class NullContextProvider implements ContextProvider {
    @Override
    public final Context getContext(ContextKind slot) {
        return null;
    }

}
