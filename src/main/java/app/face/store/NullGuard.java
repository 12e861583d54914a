/*
 * requireNull returns only for null and throws ClassCastException for any other object.
 */
package app.face.store;

public abstract class NullGuard {
    public static void requireNull(Object obj) {
        if (obj != null)
            throw new ClassCastException();
    }
}
