/*
 * Pairs a class with a no-argument function; ViewModelFactory matches on clazz and calls
 * initializer to build the instance.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/** One view model class with the function that makes it. */
public final class ViewModelInitializer {
    public final Class<?> clazz;
    public final Function0<?> initializer;

    public ViewModelInitializer(Class<?> clazz, Function0<?> initializer) {
        this.clazz = clazz;
        this.initializer = initializer;
    }
}
