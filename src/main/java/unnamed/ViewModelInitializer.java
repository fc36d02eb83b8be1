package unnamed;

/** One view model class with the function that makes it. */
public final class ViewModelInitializer {
    public final Class<?> clazz;
    public final InitializerFunction initializer;

    public ViewModelInitializer(Class<?> clazz, InitializerFunction initializer) {
        this.clazz = clazz;
        this.initializer = initializer;
    }
}
