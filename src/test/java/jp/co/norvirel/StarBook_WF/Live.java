/*
 * Lets tests run real time and the paused main looper together. until sleeps 10 ms, advances the
 * looper by 10 ms, and draws one chart frame if frame is set. It repeats until a condition holds
 * or the time is up. linkTo points the AppSettings hosts and port at loopback and clears
 * WiFiCom.wi, so no earlier link object is kept there. onScreen and tapOnScreen work from a view's
 * place in its window, so a tap lands only where a finger could reach.
 */
package jp.co.norvirel.StarBook_WF;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.AppSettings;

/** Lets real time and the main looper run together, so timers, sockets and delayed posts work. */
public final class Live {
    private Live() {}

    /** Points the mount link at this machine and starts a fresh link. */
    public static void linkTo(int port) {
        // TCP and UDP hosts, the device port and the HTTP URL all go to the same local port.
        AppSettings.tcpHost = "127.0.0.1";
        AppSettings.udpHost = "127.0.0.1";
        AppSettings.devicePort = port;
        AppSettings.httpUrl = "http://127.0.0.1:" + port + "/";
        // The static link instance is cleared so no earlier link object remains in that field.
        WiFiCom.wi = null;
    }

    /** The GL thread's part while a screen shows the chart: one frame a step. */
    public static Runnable frame;

    /** Loads the catalogues as the start (SplashActivity) does, for screens opened past it. */
    public static void loadCatalogues() {
        android.content.res.AssetManager assets = org.robolectric.RuntimeEnvironment.getApplication().getAssets();
        unnamed.SkyCatalog.instance = null;
        // loadNext returns true while chunks remain, so the empty loop loads every chunk before
        // the other catalogues.
        while (unnamed.SkyCatalog.getInstance().loadNext(assets)) { }
        unnamed.Catalog.getInstance().loadAssets(assets);
        unnamed.ObservationTable.load();
    }

    public static void run(long ms) {
        // The condition never holds, so this always runs the full time.
        until(() -> false, ms);
    }

    /** Runs until the condition holds or the time is up; returns the condition. */
    public static boolean until(BooleanSupplier done, long ms) {
        // The deadline is set by the wall clock. A condition that already holds returns true
        // without any sleep or looper step.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The time check comes before each step, so a slow frame can overrun the deadline by
            // one step.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers can still see it, and the wait
                // reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
            // The looper's clock advances by the same 10 ms that was slept. Delayed posts
            // therefore fall due about when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The frame runs after the looper, so it draws with what the posts just changed.
            if (frame != null) frame.run();
        }
        return true;
    }

    /** The view shows whole inside its window. */
    public static boolean onScreen(android.view.View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        android.view.View root = v.getRootView();
        // The view must be shown, and its whole rectangle must lie inside the root view's bounds.
        return v.isShown() && at[0] >= 0 && at[0] + v.getWidth() <= root.getWidth() && at[1] >= 0 && at[1] + v.getHeight() <= root.getHeight();
    }

    /** A finger's tap at the middle of the view, sent to its window. */
    public static void tapOnScreen(android.view.View v) {
        // Fails the test, rather than tapping, when a finger could not reach the view.
        if (!onScreen(v)) throw new AssertionError(v + " is not on the screen");
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The middle of the view, in window coordinates.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // The events go to the root view, so the window's own dispatch decides which view takes
        // the tap.
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The looper runs whatever the click posted before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
