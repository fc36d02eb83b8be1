package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class InitializerBuilder {

    public final List<ViewModelInitializer> initializers = new ArrayList<>();

    public final void addInitializer(KClassKey clazz, InitializerFunction initializer) {
        Checks.checkParameter(clazz, "clazz");
        Checks.checkParameter(initializer, "initializer");

        initializers.add(new ViewModelInitializer(
                ClassKeys.keyOf(clazz),
                initializer
        ));
    }

    /**
     * Each call builds a new factory from the initializers added so far.
     */
    public final androidx.lifecycle.ViewModelProvider.Factory build() {
        final List<ViewModelInitializer> initializers =
                this.initializers;

        // Snapshot the list so initializers added after build do not reach the returned factory.
        ViewModelInitializer[] array = initializers.toArray(new ViewModelInitializer[0]);
        return new ViewModelFactory(Arrays.copyOf(array, array.length));
    }
}
