/*
 * Answers the lifecycle library's create call by scanning its initializer array for an entry
 * registered under exactly the requested class, then invoking that entry's function.
 */
package unnamed;

/** Builds the view model whose initializer's class is the one asked for. */
public final class ViewModelFactory implements androidx.lifecycle.ViewModelProvider.Factory {
    public final ViewModelInitializer[] initializers;

    public ViewModelFactory(ViewModelInitializer[] initializers) {
        this.initializers = initializers;
    }

    @Override
    public <T> T create(Class<T> modelClass) {
        for (ViewModelInitializer entry : initializers) {
            // This is exact class equality, so a subclass or superclass never matches, and with
            // duplicates the first entry wins.
            if (entry.clazz.equals(modelClass)) {
                return modelClass.cast(entry.initializer.invoke());
            }
        }
        // A class with no entry is an error, not a null result.
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
