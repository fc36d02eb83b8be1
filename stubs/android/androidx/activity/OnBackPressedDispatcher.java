// Stand-in: the back-press dispatcher of an Android library (an AAR that can't be had here), the
// type that unnamed/BackPressedOwner hands out. Nothing here calls a member of it.
package androidx.activity;

/**
 * Empty here, unlike the AndroidX class, which has addCallback and onBackPressed.
 */
public class OnBackPressedDispatcher {
}
