/*
 * Drives four dialog activities under Robolectric with the extras their callers send. Each test
 * fills fields with setText and clicks the views that act as buttons. It then checks toasts,
 * result codes, result extras and the static state each screen writes: AppSettings, StarCatalog
 * and the shared preferences. Where one screen opens another for a result, the test builds the
 * second activity from the captured intent and hands its result back itself.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.norvirel.StarBook_WF.Live;
import jp.co.norvirel.StarBook_WF.ObjectInfo;
import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.StarCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.CatalogSet;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

/** The place, user-object, comet and object-info screens, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceObjectCometScreensTest {

    /**
     * Reads a view's text as a String; EditText fields qualify because they extend TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text in one step, without simulated typing.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void aGoodPlaceIsSavedAndABadOneRefused() {
        Intent intent = new Intent().putExtra("NightViewColor", false).putExtra("ixEnglish", 1).putExtra("Tablet", false);
        SetPlaceDialog screen = Robolectric.buildActivity(SetPlaceDialog.class, intent).setup().get();
        screen.findViewById(R.id.segmentLr).performClick(); // south
        // Ninety-five degrees lies outside the latitude range, so the save click shows
        // text_loc_error and the result stays RESULT_CANCELED.
        type(screen, R.id.editViewLatiH, "95");
        type(screen, R.id.editViewLatiM, "0");
        screen.findViewById(R.id.imageView1).performClick();
        assertEquals(screen.getString(R.string.text_loc_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen = Robolectric.buildActivity(SetPlaceDialog.class, intent).setup().get();
        // South again: 33° 52.5′ gives 33 + 52.5 / 60 = 33.875, which is negated to -33.875.
        screen.findViewById(R.id.segmentLr).performClick();
        type(screen, R.id.editViewLatiH, "33");
        type(screen, R.id.editViewLatiM, "52.5");
        type(screen, R.id.editViewLongH, "151");
        type(screen, R.id.editViewLongM, "12");
        type(screen, R.id.editViewTmz, "10");
        screen.findViewById(R.id.imageView1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(-33.875f, AppSettings.locLatitude, 1e-4);
        // 151° 12′ is 151 + 12 / 60 = 151.2.
        assertEquals(151.2f, AppSettings.locLongitude, 1e-4);
        assertTrue(AppSettings.locActive && AppSettings.locSetInit);
        // The screen also persists the place in this preferences file, under the keys exactly as
        // spelled here.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("StarBookGLStartUp", Context.MODE_PRIVATE);
        assertEquals(-33.875f, prefs.getFloat("LocLatitude", 0f), 1e-4);
        assertEquals(10f, prefs.getFloat("LocTimezoon", 0f), 1e-4);

        // Read back: the fields show the stored place, with a decimal point whatever the locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            screen = Robolectric.buildActivity(SetPlaceDialog.class, intent).setup().get();
            assertEquals("52.50", text(screen, R.id.editViewLatiM).trim());
            // Saving the read-back values unchanged must succeed, so whatever the fields show must
            // parse again.
            screen.findViewById(R.id.imageView1).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US);
        }
    }

    @Test
    public void aUserObjectIsStoredAndBadInputRefused() {
        // Slot 4 of the user objects: the screen echoes it back in UserObjectOK and writes
        // StarCatalog.stars[4].
        Intent intent = new Intent().putExtra("IxUserObject", 4);
        SetUserObject screen = Robolectric.buildActivity(SetUserObject.class, intent).setup().get();
        // An empty name is refused with the usrobj_error1 toast.
        type(screen, R.id.editView1n, "");
        screen.findViewById(R.id.textView10).performClick();
        assertEquals(screen.getString(R.string.usrobj_error1), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.editView1n, "My nebula");
        // A non-numeric hour brings the usrobj_error2 toast.
        type(screen, R.id.editViewRaH, "five");
        screen.findViewById(R.id.textView10).performClick(); // refused, and the app goes on
        assertEquals(screen.getString(R.string.usrobj_error2), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        type(screen, R.id.editViewRaH, "5");
        type(screen, R.id.editViewRaM, "30");
        type(screen, R.id.editViewRaS, "0.0");
        type(screen, R.id.editViewDecH, "-5");
        type(screen, R.id.editViewDecM, "23");
        type(screen, R.id.editViewDecS, "0");
        screen.findViewById(R.id.textView10).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(4, shadowOf(screen).getResultIntent().getIntExtra("UserObjectOK", -1));
        StarCatalog.Star star = StarCatalog.getInstance().stars[4];
        assertEquals("My nebula", star.name);
        // 5 h 30 m 0 s is 5.5 h, and times 15 that gives 82.5°.
        assertEquals(82.5, star.ra, 1e-9);
        // The minus sign covers the whole angle: -(5 + 23 / 60) = -5.383333, not -5 + 0.383.
        assertEquals(-5.383333, star.dec, 1e-6);
        assertEquals(3, star.code);

        // seconds that round up to 60 are shown as 59.9, so the unchanged values can be stored
        star.ra = 15 * (5 + 30 / 60.0 + 59.97 / 3600);
        SetUserObject again = Robolectric.buildActivity(SetUserObject.class, intent).setup().get();
        assertEquals("59.9", ((android.widget.TextView) again.findViewById(R.id.editViewRaS)).getText().toString());
        again.findViewById(R.id.textView10).performClick();
        assertTrue(again.isFinishing());
    }

    /**
     * Builds a fixed-width line of 168 characters. Each field is right-aligned so that it ends
     * just before its zero-based end column, so the year "2024" fills columns 14–17. The name
     * starts at column 102.
     */
    static String mpcLine(String year, String month, String day, String q, String e, String peri, String node, String incl, String name) {
        StringBuilder sb = new StringBuilder(" ".repeat(168));
        String[][] fields = {{"13", "18", year}, {"19", "21", month}, {"22", "29", day}, {"30", "39", q}, {"40", "49", e},
                {"50", "59", peri}, {"60", "69", node}, {"70", "79", incl}};
        for (String[] f : fields) {
            int start = Integer.parseInt(f[0]), end = Integer.parseInt(f[1]);
            sb.replace(end - f[2].length(), end, f[2]);
        }
        sb.replace(102, 102 + name.length(), name);
        return sb.toString();
    }

    @Test
    public void cometElementsComeFromTheMpcListAndAreEditedAndReturned() {
        // Two comets saved as the downloaded list, under the preference keys the picker is
        // expected to read.
        String list = mpcLine("2024", "04", "21.1", "0.781", "0.9546", "198.99", "255.86", "74.19", "12P/Pons-Brooks") + "\n"
                + mpcLine("2020", "07", "3.6796", "0.294654", "0.999176", "37.2785", "61.0107", "128.9375", "C/2020 F3 (NEOWISE)").stripTrailing() + "\n"; // a line that ends with its name
        RuntimeEnvironment.getApplication().getSharedPreferences("StarBookGLStartUp", Context.MODE_PRIVATE).edit()
                .putString("MpcCometElString", list).putString("strTmDownLoadJ", "2026/12/01 10:00").commit();
        // The current elements start as a blank set with q = 1 and e = 1, so the editor opens on
        // known values.
        CometCatalog.CometElements blank = new CometCatalog.CometElements();
        blank.perihelionDistance = 1.0;
        blank.eccentricity = 1.0;
        AppSettings.cometElements = blank;

        SetCometElDialog editor = Robolectric.buildActivity(SetCometElDialog.class, new Intent().putExtra("TmpPortrait", true)).setup().get();
        editor.findViewById(R.id.textView10).performClick(); // empty sign: refused
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // "close without saving?"
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertFalse(editor.isFinishing());

        // button1 starts MakeCometElDialog for a result; Robolectric does not launch it, so the
        // test builds the picker from the captured intent.
        editor.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        MakeCometElDialog picker = Robolectric.buildActivity(MakeCometElDialog.class, request.intent).setup().get();
        // Filtering on "NEO" leaves only the NEOWISE line.
        type(picker, R.id.edtSearch, "NEO");
        ListView rows = picker.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        Live.run(100);
        Live.tapOnScreen(rows.getChildAt(0)); // the row where it shows
        picker.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passes the picker's result intent into the editor as its activity result.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The picked name splits into the designation and the part in parentheses, so "C/2020 F3
        // (NEOWISE)" becomes "C/2020 F3" and "NEOWISE".
        assertEquals("C/2020 F3", text(editor, R.id.editView1n));
        assertEquals("NEOWISE", text(editor, R.id.editView2n));
        assertEquals(37.2785, Double.parseDouble(text(editor, R.id.editView4n)), 1e-6); // argument of perihelion ω
        assertEquals(61.0107, Double.parseDouble(text(editor, R.id.editView5n)), 1e-6); // node Ω

        // 5.0 in this field is refused with comet_el_error8, and 0.999176 is then accepted.
        type(editor, R.id.editView8n, "5.0");
        editor.findViewById(R.id.textView10).performClick();
        assertEquals(editor.getString(R.string.comet_el_error8), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.editView8n, "0.999176");
        type(editor, R.id.editView7n, "0.2947");
        // With valid fields the editor finishes and writes AppSettings.cometElements, with its
        // angles in radians.
        editor.findViewById(R.id.textView10).performClick();
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        // The extra names are checked exactly as spelled.
        assertTrue(result.getBooleanExtra("ElemantOK", false));
        assertTrue(result.getBooleanExtra("CometElemantModify", false));
        assertEquals(0.2947, AppSettings.cometElements.perihelionDistance, 1e-9);
        assertEquals(Math.toRadians(37.2785), AppSettings.cometElements.ascendingNode, 1e-9);
    }

    @Test
    public void objectInfoShowsTheObjectItsExtrasName() {
        // Language index 1 selects names[1] of the object.
        AppSettings.language = 1;
        // ObjectKind 0 with ObjectNo 10 selects CatalogSet's famousObjects[10].
        Intent intent = new Intent().putExtra("NightVision", true).putExtra("ObjectKind", 0).putExtra("ObjectNo", 10);
        ObjectInfo screen = Robolectric.buildActivity(ObjectInfo.class, intent).setup().get();
        CatalogSet.SeizaEntry pleiades = CatalogSet.getInstance().famousObjects[10];
        assertEquals(pleiades.names[1], text(screen, R.id.textView1));
        assertEquals(pleiades.description, text(screen, R.id.textView2));
        screen.findViewById(R.id.button1).performClick();
        // Closing the screen returns the current language in IxEnglish.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("IxEnglish", -1));

        AppSettings.language = 4; // a language with no name of its own shows one that exists
        screen = Robolectric.buildActivity(ObjectInfo.class, intent).setup().get();
        assertTrue(text(screen, R.id.textView1).length() > 0);
    }
}
