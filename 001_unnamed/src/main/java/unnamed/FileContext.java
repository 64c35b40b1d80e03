package unnamed;

/**
 * Base for request objects that carry one public string value; copy must return an independent
 * instance of the same subclass.
 */
public abstract class FileContext {
    public String value;

    public FileContext(final String value) {
        this.value = value;
    }

    public abstract FileContext copy();
}
