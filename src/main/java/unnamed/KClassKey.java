package unnamed;

/** A view model's class, as InitializerBuilder takes it. */
public final class KClassKey {
    public final Class<?> javaClass;

    public KClassKey(Class<?> javaClass) {
        this.javaClass = javaClass;
    }
}
