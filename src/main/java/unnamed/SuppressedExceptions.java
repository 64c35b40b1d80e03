/*
 * Attaches a suppressed exception through Throwable.addSuppressed, which is looked up reflectively
 * once at class load. If the lookup failed, addSuppressed does nothing; if the call fails, it
 * throws IllegalStateException.
 */
package unnamed;

import java.lang.reflect.Method;

final class SuppressedExceptions {

    private static final Method addSuppressedMethod;

    static {
        addSuppressedMethod = lookupAddSuppressed();
    }

    private static Method lookupAddSuppressed() {
        try {
            return Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (addSuppressedMethod != null) {
            try {
                addSuppressedMethod.invoke(target, suppressed);
            } catch (Exception e) {
                throw new IllegalStateException("Could not add suppressed exception:", e);
            }
        }
    }

}
