package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/**
 * A lifecycle owner that also exposes its back-press dispatcher.
 */
public interface BackPressedOwner extends LifecycleOwner {

    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
