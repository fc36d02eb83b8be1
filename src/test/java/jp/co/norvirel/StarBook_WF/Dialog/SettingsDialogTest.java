/*
 * Opens SettingsDialog with the extras the connection screens pass. It checks that the controls
 * write AppSettings at once and that SetMount and the help pages open with the expected intents.
 * It also checks that the PEC menu sends commands through WiFiCom to a MountStandIn, which records
 * what it receives. The help test then follows the intent into SbglWebView to check the error page
 * and the location prompt.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import jp.co.norvirel.StarBook_WF.Live;
import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.SbglWebView;
import jp.co.norvirel.StarBook_WF.WiFiCom;
import mount.MountStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppSettings;

/** The Settings screen opened as the connection screens open it, and the help pages it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsDialogTest {

    static SettingsDialog open() {
        // An explicit component, so Robolectric resolves the activity directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsDialog.class)
                .putExtra("NightVision", false).putExtra("RaDecLine", 1).putExtra("InvertMove", false)
                .putExtra("TenCom", 2).putExtra("LaunchDialog", true).putExtra("TmpPortrait", true);
        return Robolectric.buildActivity(SettingsDialog.class, intent).setup().get();
    }

    @Test
    public void displaySettingsLandWhereTheChartReadsThem() {
        AppSettings.nightMode = false;
        AppSettings.raDecLine = 1;
        AppSettings.invertMove = false;
        SettingsDialog screen = open();
        screen.findViewById(R.id.segment1r).performClick();
        screen.findViewById(R.id.segment3r).performClick();
        screen.findViewById(R.id.segmentMr).performClick();
        // Asserted straight after the clicks, with no save step, so the screen writes each field
        // as its click lands.
        assertTrue(AppSettings.nightMode);
        assertEquals(2, AppSettings.raDecLine);
        assertTrue(AppSettings.invertMove);
    }

    @Test
    public void mountRowOpensSetMountWithItsRequestCode() {
        SettingsDialog screen = open();
        screen.findViewById(R.id.imageButtonMount).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SetMount.class.getName(), next.intent.getComponent().getClassName());
        // Pins request code 1006 and checks that SetMount receives the NightViewColor extra.
        assertEquals(1006, next.requestCode);
        assertTrue(next.intent.hasExtra("NightViewColor"));
    }

    @Test
    public void pecPlayReachesTheMountAndRecordCountsDownToPecStart() throws Exception {
        // try-with-resources closes the mount even when an assertion fails.
        try (MountStandIn mount = new MountStandIn(0)) {
            Live.linkTo(mount.port());
            AppSettings.trackingMode = 3;
            AppSettings.pecValue = 0;
            AppSettings.pecStatus = 1; // recorded, not playing
            SettingsDialog screen = open();
            screen.findViewById(R.id.textViewPec2).performClick();
            // Item 1 of the PEC menu must lead to "$MTPEC=1" reaching the mount.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            WiFiCom com = WiFiCom.getInstance();
            // Polls for up to 10 s, calling com.onTimer() each round until the mount has received
            // the command.
            assertTrue(Live.until(() -> {
                com.onTimer();
                return mount.received().contains("$MTPEC=1");
            }, 10000));

            screen.findViewById(R.id.textViewPec2).performClick();
            // Item 0 must close the screen within 8 s with PecStart true in its result.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertTrue(Live.until(screen::isFinishing, 8000));
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("PecStart", false));
        }
    }

    @Test
    public void helpOpensThePageOfTheLanguageAndAFailedPageShowsTheErrorPage() {
        // Language 2 maps to the _fr help page.
        AppSettings.language = 2;
        SettingsDialog screen = open();
        screen.findViewById(R.id.imageButton5).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals("file:///android_asset/help_fr.html", help.getStringExtra("URL"));

        SbglWebView page = Robolectric.buildActivity(SbglWebView.class, help).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help_fr.html", shadowOf(web).getLastLoadedUrl());
        // Error code -2 must switch the view to the English connection error page even though the
        // help page is French.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://example.invalid/");
        assertEquals("file:///android_asset/internet_connection_error_en.html", shadowOf(web).getLastLoadedUrl());

        // a page that asks for the location gets it only when the user says yes
        boolean[] granted = new boolean[2];
        // The callback marks granted[1] when allowed and granted[0] when denied.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.invalid", (o, allow, retain) -> granted[allow ? 1 : 0] = true);
        assertEquals("[false, false]", java.util.Arrays.toString(granted));
        // The negative button is the refusal, so only granted[0] flips.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Live.run(100);
        assertEquals("[true, false]", java.util.Arrays.toString(granted));
    }
}
