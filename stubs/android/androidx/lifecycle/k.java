// Stand-in: the view-model provider of an Android library (an AAR that can't be had here), under
// the short name that unnamed/InitializerBuilder uses. Only its factory type is needed.
package androidx.lifecycle;

public class k {

    /** A factory of view models. */
    public interface b {
        <T> T create(Class<T> modelClass);
    }
}
