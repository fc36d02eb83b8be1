package unnamed;

/** Turns a KClassKey into the Java class that the factory is asked for. */
public final class ClassKeys {
    public static Class<?> keyOf(KClassKey key) {
        return key.javaClass;
    }
}
