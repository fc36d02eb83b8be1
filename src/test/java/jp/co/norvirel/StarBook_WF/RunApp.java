/*
 * Drives the app's screens under Robolectric as a user would and prints what each one shows. run()
 * points the app at local servers, builds the first intent, and then repeats three calls for every
 * step: play() acts on the top screen, follow() opens screens that were started and delivers
 * results from screens that finished, and show() prints the window tree and writes a screenshot. A
 * stack of Screen records, newest on top, is the only state these calls share, together with the
 * last toast text. Views are located by find(), which searches the top screen's pop-ups and
 * dialogs before the screen itself.
 */
package jp.co.norvirel.StarBook_WF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app as a user would: the manifest's launcher activity (or -Dactivity=class), with the
 * mount link pointed at 127.0.0.1 (-Dport, default 60023). It follows every activity the app
 * starts, hands results back when one finishes, plays the steps of -Dsteps (separated by ';') and
 * after each prints the visible screen and writes target/screenshots/RunApp-N.png.
 * Steps: click:REF, longclick:REF, type:REF=text (a NumberPicker's wheel: its value), swipe:x1,y1,x2,y2, tap:x,y, back, away:MS, wait:MS;
 * the phone's sensors and GPS: sense:accelerometer=x,y,z, sense:magnetic=x,y,z, fix:lat,lon,
 * permission:allow or permission:deny (answers the last request).
 * REF is a view's id name, its text or its class's simple name, with [n] for the n-th match.
 * Not matched by surefire's default includes, so plain `mvn test` skips it:
 *   mvn -q test -Dtest=RunApp -Dactivity=jp.co.norvirel.StarBook_WF.WirelessTest -Dsteps=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Screens are pushed onto the front, so peek() and pop() always work on the top screen. Every
     * call that uses top() needs at least one screen on the stack.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /**
     * The text of the toast already reported, so the same toast is printed only once.
     */
    private String lastToast;

    /**
     * One open activity, together with the intent that started it. That intent is kept so the
     * result can be handed back to the caller under the same request.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * This is null for the first screen. follow() sets it right after open() pushes a screen
         * that another screen started.
         */
        Intent request;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    @Test
    public void run() throws Exception {
        // This runs before any activity is created, so the first screen already sees the link.
        Live.linkTo(Integer.getInteger("port", 60023));
        // The guide's two downloads go to a server on this machine, never to the addresses the code names.
        unnamed.AppSettings.cometUrl = System.getProperty("cometUrl", "http://127.0.0.1:8000/SBcomet.txt");
        unnamed.AppSettings.mpcUrl = System.getProperty("mpcUrl", "http://127.0.0.1:8000/CometEls.txt");
        // The qualifiers are set before the application and its activities are built, so resources
        // are resolved with them from the first screen on.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        Context ctx = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // With no -Dactivity this is the manifest's launch intent; otherwise it is an explicit
        // intent to the named class in this package.
        Intent intent = name.isEmpty()
                ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent().setComponent(new ComponentName(ctx, name));
        // Each non-empty entry must contain '='. The value picks the extra's type: "a=true"
        // becomes a boolean, "n=-5" becomes an int, and "s=x1" becomes a String.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.isEmpty()) continue;
            String[] kv = extra.split("=", 2);
            if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        // The phone's sensors and GPS, fed by the sense: and fix: steps.
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered so that getDefaultSensor returns them when the sense step
        // looks them up.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));
        // GPS is enabled so that fixes sent by the fix step reach the app's location listeners.
        shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        if (!name.isEmpty()) {
            // Opened past the start screen: load the catalogues the start would have loaded.
            Live.loadCatalogues();
        }
        open(intent);
        // The first screen is given the -Dsettle time (1000 by default) before follow() looks at
        // what it started.
        Live.run(Long.getLong("settle", 1000));
        follow();
        show("start");
        // Only non-empty steps are counted, so the printed step number matches the screenshot's
        // name, RunApp-N.png.
        int n = 0;
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("=== step " + (++n) + ": " + step + " -> " + play(step));
            Live.run(300);
            follow();
            show(String.valueOf(n));
        }
        // Screens are torn down from the top down, each paused before it is stopped.
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    /**
     * The activity class is loaded from the intent's component name, so the intent must be
     * explicit. The screen below is paused first, as it would be when another screen covers it.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().controller.pause();
        // setup() takes the activity through create, start and resume and makes it visible. The
        // focus call then gives it window focus.
        stack.push(new Screen(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true)));
        System.out.println("=== opened " + type.getSimpleName());
        hostChart(top().getWindow().getDecorView());
    }

    /** Robolectric runs no GL thread: the chart's renderer is driven from here. */
    private static void hostChart(View view) {
        // The tree is searched depth first. Every chart found is set up at its current size, and
        // Live.frame is set to draw that chart's next frame, so when there are several charts the
        // last one found wins. The null arguments stand in for the GL object.
        if (view instanceof StarChartGLSurfaceView) {
            StarChartGLSurfaceView chart = (StarChartGLSurfaceView) view;
            chart.renderer.onSurfaceCreated(null, null);
            chart.renderer.onSurfaceChanged(null, chart.getWidth(), chart.getHeight());
            Live.frame = () -> chart.renderer.onDrawFrame(null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) hostChart(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Opens what the screen started and returns results from screens that finished. */
    private void follow() throws ClassNotFoundException {
        // The loop repeats until a full pass changes nothing, because a newly opened screen may
        // start another screen or finish at once.
        for (boolean moved = true; moved; ) {
            moved = false;
            ShadowActivity shadow = shadowOf(top());
            Intent started = shadow.getNextStartedActivity();
            // Only this app's own activities are opened. An intent to another package is printed
            // and otherwise ignored.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(top().getPackageName())) {
                Screen from = stack.peek();
                open(started);
                stack.peek().request = started;
                Live.run(500);
                moved = true;
                // A screen that called finish() right after starting another is removed. It was
                // already paused by open(), so it only needs stop and destroy.
                if (from.controller.get().isFinishing()) {
                    stack.remove(from);
                    from.controller.stop().destroy();
                }
            } else if (started != null) {
                System.out.println("=== (outside the app) " + started);
            }
            // The finished screen's result code and data are read through its shadow. The screen
            // below is then resumed and receives them with the intent that opened the finished
            // screen.
            if (top().isFinishing() && stack.size() > 1) {
                Screen done = stack.pop();
                ShadowActivity ds = shadowOf(done.controller.get());
                done.controller.pause().stop().destroy();
                System.out.println("=== finished " + done.controller.get().getClass().getSimpleName()
                        + " result " + ds.getResultCode());
                Screen back = stack.peek();
                back.controller.resume().windowFocusChanged(true);
                shadowOf(back.controller.get()).receiveResult(done.request, ds.getResultCode(), ds.getResultIntent());
                Live.run(500);
                moved = true;
            } else if (top().isFinishing()) {
                System.out.println("=== the app finished");
                return;
            }
        }
    }

    private String play(String step) {
        Activity a = top();
        // The step is split at the first ':'. For "type:amount=12", verb is "type" and arg is
        // "amount=12"; for "back", arg is empty.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "click": {
                // A row's text is clicked through the row that holds its listener.
                View v = find(a, arg);
                while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
                // A row inside an AdapterView usually has no click listener of its own. The list's
                // item click is fired instead, at the row's position.
                if (!v.hasOnClickListeners() && v.getParent() instanceof android.widget.AdapterView) {
                    // a row of a list that takes item clicks
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int row = list.getPositionForView(v);
                    return String.valueOf(list.performItemClick(v, row, list.getItemIdAtPosition(row)));
                }
                return String.valueOf(v.performClick());
            }
            case "longclick": return String.valueOf(find(a, arg).performLongClick());
            case "type": {
                // Only the first '=' splits the name from the value, so the value itself may
                // contain '='. A view that is not a NumberPicker must be a TextView.
                int eq = arg.indexOf('=');
                View v = find(a, arg.substring(0, eq));
                if (v instanceof android.widget.NumberPicker) {
                    // a wheel turned to the value
                    ((android.widget.NumberPicker) v).setValue(Integer.parseInt(arg.substring(eq + 1)));
                    return "turned";
                }
                ((TextView) v).setText(arg.substring(eq + 1));
                return "typed";
            }
            case "swipe": {
                String[] p = arg.split(",");
                float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]);
                float x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
                long t = SystemClock.uptimeMillis();
                View root = a.getWindow().getDecorView(); // hands what no view takes to the screen's onTouchEvent
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
                // Ten moves at 30 ms intervals reach the end point in equal steps. For
                // swipe:0,0,100,200 the fifth move is at (50,100), and the up event comes 330 ms
                // after the down.
                for (int i = 1; i <= 10; i++) {
                    root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE,
                            x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
                    Live.run(30);
                }
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x2, y2, 0));
                return "swiped";
            }
            case "tap": {
                // released at once, as a quick tap
                String[] p = arg.split(",");
                long t = SystemClock.uptimeMillis();
                View root = a.getWindow().getDecorView();
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, Float.parseFloat(p[0]), Float.parseFloat(p[1]), 0));
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, Float.parseFloat(p[0]), Float.parseFloat(p[1]), 0));
                return "tapped";
            }
            case "sense": {
                // accelerometer=x,y,z or magnetic=x,y,z, reported 20 times as a phone keeps reporting
                android.hardware.SensorManager sensors = (android.hardware.SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
                String[] kv = arg.split("=");
                String[] p = kv[1].split(",");
                float[] values = {Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])};
                int type = kv[0].equals("accelerometer") ? android.hardware.Sensor.TYPE_ACCELEROMETER : android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
                // All 20 events carry the same values and the current time.
                for (int i = 0; i < 20; i++) {
                    shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                            .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
                }
                return "sensed";
            }
            case "permission": {
                // allow or deny the permissions the screen asked for last
                ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
                if (asked == null) return "nothing asked";
                int[] results = new int[asked.requestedPermissions.length];
                // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, one
                // entry for each permission asked for.
                java.util.Arrays.fill(results, arg.equals("allow") ? 0 : -1);
                // On allow, the application also holds the permissions, so later permission checks
                // agree with the answer given here.
                if (arg.equals("allow")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                return arg + " " + String.join(",", asked.requestedPermissions);
            }
            case "fix": {
                String[] p = arg.split(",");
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(p[0]));
                fix.setLongitude(Double.parseDouble(p[1]));
                shadowOf((android.location.LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                return "fix";
            }
            case "away": {
                // the user leaves the app (the Home key, another app) and comes back to the same screen
                ActivityController<? extends Activity> c = stack.peek().controller;
                // The same controller is stopped and then restarted, so the activity is not
                // recreated and keeps its state.
                c.pause().stop();
                Live.run(Long.parseLong(arg));
                c.restart().resume().windowFocusChanged(true);
                return "back from away";
            }
            case "back": a.onBackPressed(); return "back";
            case "wait": Live.run(Long.parseLong(arg)); return "waited";
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static View find(Activity a, String ref) {
        int n = 0;
        // A trailing "[n]" selects the n-th match, counting from 0. For example, "OK[1]" gives n =
        // 1 and ref "OK"; without the suffix the first match is used.
        if (ref.matches(".*\\[\\d+\\]")) {
            n = Integer.parseInt(ref.substring(ref.lastIndexOf('[') + 1, ref.length() - 1));
            ref = ref.substring(0, ref.lastIndexOf('['));
        }
        List<View> hits = new ArrayList<>();
        // Windows are searched newest first, so a dialog's matches come before the screen's. More
        // than n matches are needed, otherwise this throws.
        for (View window : windows(a)) collect(window, ref, hits);
        if (hits.size() <= n) throw new IllegalArgumentException("no view " + ref + "[" + n + "]");
        return hits.get(n);
    }

    /** The windows of the screen on top, the newest first: its pop-ups and dialogs, then the screen itself. */
    @SuppressWarnings("unchecked")
    private static List<View> windows(Activity a) {
        List<View> out = new ArrayList<>();
        try {
            // The framework's private list of attached window roots is read by reflection, because
            // no public call lists the windows.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View v : (List<View>) views.get(global)) {
                // Inserting each window at index 0 reverses the list, so later windows come first.
                // Only shown windows whose context leads back to this activity are kept, and its
                // decor view is left out here.
                if (v != a.getWindow().getDecorView() && v.isShown() && owner(v.getContext()) == a) out.add(0, v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The screen itself always comes last.
        out.add(a.getWindow().getDecorView());
        return out;
    }

    private static Activity owner(Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private static void collect(View v, String ref, List<View> hits) {
        // A view that is not VISIBLE hides its whole subtree, so its children are never matched
        // either.
        if (v.getVisibility() != View.VISIBLE) return;
        // A view matches by its resource id name, its class's simple name, or its exact text.
        // Parents are tested before their children.
        if (ref.equals(idName(v)) || ref.equals(v.getClass().getSimpleName())
                || (v instanceof TextView && ref.equals(((TextView) v).getText().toString()))) {
            hits.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), ref, hits);
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            // Ids that do not come from resources make this lookup throw. Such views are then
            // treated as having no id name.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void show(String label) throws Exception {
        // Posted work on the main looper runs first, so the dump reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        Activity a = top();
        System.out.println("=== screen " + a.getClass().getSimpleName() + " after " + label);
        StringBuilder sb = new StringBuilder();
        List<View> windows = windows(a);
        // Windows are printed from the last in the list to the first: the screen first, then each
        // dialog or pop-up above it, each marked by whether its class name starts with "Popup".
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (i < windows.size() - 1) sb.append(windows.get(i).getClass().getSimpleName().startsWith("Popup") ? "--- pop-up on top\n" : "--- dialog on top\n");
            dump(windows.get(i), 0, sb);
        }
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(lastToast)) sb.append("--- toast \"").append(toast).append("\"\n");
        lastToast = toast == null ? null : toast.toString();
        System.out.print(sb);
        View decor = a.getWindow().getDecorView();
        // Each side is at least 1, because a bitmap cannot have a zero size, for example before
        // layout. Drawing starts on white, so transparent areas come out white in the PNG.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File f = new File(dir, "RunApp-" + label + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== wrote " + f.getPath());
    }

    /**
     * Each visible view prints one line, indented two spaces per level, such as "Button #ok [10,20
     * 100x48] "OK"". The numbers are the view's position in its window and its size.
     */
    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) sb.append(" #").append(id);
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        sb.append(" [").append(loc[0]).append(',').append(loc[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof StarChartGLSurfaceView) {
            // the GL chart does not draw into the screenshot: where it looks, and from where
            StarChartGLSurfaceView chart = (StarChartGLSurfaceView) v;
            // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is.
            sb.append(String.format(java.util.Locale.ROOT, " looking az %.1f alt %.1f from lat %.2f lon %.2f (UTC%+.1f)",
                    chart.azimuth, chart.altitude, chart.latitude, chart.longitude, chart.timeZone));
            // what Settings and Advanced have it draw
            sb.append(String.format("; star names %b, Messier names %b, constellation names %b, constellation lines %b,"
                    + " dark ground %b, grid %d, night %b", chart.showConstellations, chart.showObjectLabels, chart.showBrightStars,
                    chart.showGrid, chart.showDirectionLabels, unnamed.AppSettings.raDecLine, unnamed.AppSettings.nightMode));
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
