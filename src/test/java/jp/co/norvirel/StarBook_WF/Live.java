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
        AppSettings.tcpHost = "127.0.0.1";
        AppSettings.udpHost = "127.0.0.1";
        AppSettings.devicePort = port;
        AppSettings.httpUrl = "http://127.0.0.1:" + port + "/";
        WiFiCom.wi = null;
    }

    /** The GL thread's part while a screen shows the chart: one frame a step. */
    public static Runnable frame;

    /** Loads the catalogues as the start (SplashActivity) does, for screens opened past it. */
    public static void loadCatalogues() {
        android.content.res.AssetManager assets = org.robolectric.RuntimeEnvironment.getApplication().getAssets();
        unnamed.SkyCatalog.instance = null;
        while (unnamed.SkyCatalog.getInstance().loadNext(assets)) { }
        unnamed.Catalog.getInstance().loadAssets(assets);
        unnamed.ObservationTable.load();
    }

    public static void run(long ms) {
        until(() -> false, ms);
    }

    /** Runs until the condition holds or the time is up; returns the condition. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (frame != null) frame.run();
        }
        return true;
    }
}
