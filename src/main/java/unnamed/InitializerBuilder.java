/*
 * Collects view-model initializers, each pairing a class with a function that creates it, and
 * turns them into a ViewModelProvider.Factory. Call addInitializer for each type before build,
 * because build copies the list at the moment it is called.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public final class InitializerBuilder {

    public final List<ViewModelInitializer> initializers = new ArrayList<>();

    public final void addInitializer(KClass<?> clazz, Function0<?> initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");

        // The KClass is stored as its Java Class.
        initializers.add(new ViewModelInitializer(
                JvmClassMappingKt.getJavaClass(clazz),
                initializer
        ));
    }

    public final androidx.lifecycle.ViewModelProvider.Factory build() {
        final List<ViewModelInitializer> initializers =
                this.initializers;

        // A factory that is already built is not affected by later additions, because it receives
        // an array copy of the list.
        ViewModelInitializer[] array = initializers.toArray(new ViewModelInitializer[0]);
        return new ViewModelFactory(Arrays.copyOf(array, array.length));
    }
}
