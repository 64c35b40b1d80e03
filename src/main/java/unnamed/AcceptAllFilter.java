package unnamed;

import java.util.function.Predicate;

/**
 * A class filter that accepts every class name; subclasses narrow it.
 */
public class AcceptAllFilter implements Predicate<Object> {
    public boolean accept(String className) {
        return true;
    }

    @Override
    public boolean test(Object o) {
        return accept(String.valueOf(o));
    }
}
