package unnamed;

/**
 * Base for request objects that carry one public path string; copy must return an independent
 * instance of the same subclass.
 */
public abstract class FileContext {
    public String path;

    public FileContext(final String path) {
        this.path = path;
    }

    public abstract FileContext copy();
}
