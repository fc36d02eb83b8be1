// Stand-in: the view-model provider of an Android library (an AAR that can't be had here), which
// unnamed/InitializerBuilder uses. Only its factory type is needed.
package androidx.lifecycle;

/**
 * No get or constructors here, and Factory lacks the AndroidX CreationExtras overload.
 */
public class ViewModelProvider {

    /** A factory of view models. */
    public interface Factory {
        <T> T create(Class<T> modelClass);
    }
}
