/*
 * Drives the settings sub-screens as real Robolectric activities: each test taps a button, sets
 * the NumberPicker wheels in the popup that tap opened, and presses OK. It then checks the static
 * AppSettings fields and pending flags the screen wrote. open builds a screen with the intent
 * extras it reads. pick always works on the latest popup, so it must come right after the tap that
 * opened it. Network cases point the link at MountStandIn, or at a closed port, through
 * Live.linkTo, and wait with Live.until. AppSettings is shared static state, so each test first
 * clears the flags it asserts on.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.co.norvirel.StarBook_WF.Live;
import jp.co.norvirel.StarBook_WF.R;
import mount.MountStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.FirmwareImage;

/** The settings sub-screens, opened as SettingsDialog opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * Both the "ixEnglish" and "IxEnglish" extras are set to 1. setup() runs the screen through
     * create, start and resume, so its views are ready for clicks when this returns.
     */
    static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("NightViewColor", false).putExtra("ixEnglish", 1).putExtra("Tablet", false)
                .putExtra("IxEnglish", 1).putExtra("TmpPortrait", true);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks values on the wheels of the popup that the last tap opened and presses its OK. */
    static void pick(int... wheels) {
        // getLatestPopupWindow gives the most recent popup shown in the application. Two pick
        // calls without a tap between them would therefore work on the same popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        int[] ids = {R.id.numPicker1, R.id.numPicker2, R.id.numPicker3, R.id.numPicker4};
        // Value i goes to the i-th wheel id. Wheels not given keep their values. More than four
        // values would index past ids and throw.
        for (int i = 0; i < wheels.length; i++) ((NumberPicker) content.findViewById(ids[i])).setValue(wheels[i]);
        // The wheel values take effect only through the popup's close button, which is why it is
        // clicked after they are set.
        content.findViewById(R.id.close_button).performClick();
    }

    @Test
    public void aMountSettingSetsItsValueAndTheFlagItsSenderReads() {
        // Both flags are cleared first, so the assertions below see only what this screen raises.
        AppSettings.atPending = false;
        AppSettings.gtSpeedPending = false;
        SetMount screen = open(SetMount.class);
        screen.findViewById(R.id.imageButtonAtgRa).performClick();
        // The three wheel values 0, 2 and 5 must come out as 2.5, both in atRa and in the button's
        // "RA 2.5" label.
        pick(0, 2, 5);
        assertEquals(2.5f, AppSettings.atRa, 1e-6);
        assertTrue(AppSettings.atPending);
        assertEquals("RA 2.5", ((Button) screen.findViewById(R.id.imageButtonAtgRa)).getText().toString());

        screen.findViewById(R.id.imageButtonGts).performClick();
        pick(1); // the second speed of the model's row
        // The speed is looked up by the current mountModel's row and the picked index 1. gtSpeed
        // and gtSpeedIx are expected to agree with each other.
        assertEquals(AppSettings.gtSpeedTable[AppSettings.mountModel][1], AppSettings.gtSpeed);
        assertEquals(1, AppSettings.gtSpeedIx);
        assertTrue(AppSettings.gtSpeedPending);
    }

    @Test
    public void meridianAnglesAreClampedWithAToast() {
        AppSettings.meridianSettingsChanged = false;
        // With moGoto 10 and meridianOverAngle 5, the stop angle's lower bound is max(5, 10) = 10.
        AppSettings.moGoto = 10;
        AppSettings.meridianOverAngle = 5;
        SetMeridianOver screen = open(SetMeridianOver.class);
        screen.findViewById(R.id.imageButton4).performClick(); // the stop angle: from max(over, goto) to 90
        // Wheel values 0 and 3 ask for an angle under 10. It is clamped to 10, and the toast must
        // name that bound.
        pick(0, 3);
        assertEquals(10, AppSettings.moOver2);
        assertTrue(AppSettings.meridianSettingsChanged);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10"));

        // The flag is cleared again, so the next assertion checks only what the over-angle pick
        // does.
        AppSettings.meridianSettingsChanged = false;
        screen.findViewById(R.id.imageButton1).performClick(); // over: 0 to the stop angle
        // Wheel values 4 and 0 ask for more than the stop angle of 10, so the over angle is
        // clamped down to 10.
        pick(4, 0);
        assertEquals(10, AppSettings.meridianOverAngle);
        assertFalse(AppSettings.meridianSettingsChanged); // over is the app's own, not sent
    }

    @Test
    public void ssidAndPasswordAreValidatedAndTheChannelPicked() {
        AppSettings.wfPending = false;
        AppSettings.wfChannelPending = false;
        SsidPasswordDialog screen = open(SsidPasswordDialog.class);
        // editView2n holds the SSID and editView3n the password.
        EditText ssid = screen.findViewById(R.id.editView2n), password = screen.findViewById(R.id.editView3n);
        ssid.setText("abc");
        password.setText("12345678");
        // The three-letter SSID is refused while the eight-character password is kept. Live.run
        // lets the click's posted work show its toast before the check.
        screen.findViewById(R.id.button4).performClick();
        Live.run(100);
        assertEquals(screen.getString(R.string.ssid_error), ShadowToast.getTextOfLatestToast());
        // A refused entry must leave wfPending unraised.
        assertFalse(AppSettings.wfPending);

        ssid.setText("MyMount");
        screen.findViewById(R.id.button4).performClick();
        // The flag is raised away from the click, so it is polled for up to two seconds rather
        // than read at once.
        assertTrue(Live.until(() -> AppSettings.wfPending, 2000));
        assertEquals("MyMount", AppSettings.wifiSsid);
        assertEquals("12345678", AppSettings.wifiPassword);
        AppSettings.wfPending = false; // the sender got the mount's reply
        Live.run(200);
        assertFalse(AppSettings.wfPending); // raised once, not again

        screen.findViewById(R.id.button5).performClick();
        // Popup wheel index 8 is the ninth channel entry, so wifiChannel becomes 9 and the button
        // reads "9 CH".
        pick(8); // the ninth entry, channel 9
        assertEquals(9, AppSettings.wifiChannel);
        assertEquals("9 CH", ((TextView) screen.findViewById(R.id.button5)).getText().toString());
        // The channel has its own pending flag, which is polled like wfPending.
        assertTrue(Live.until(() -> AppSettings.wfChannelPending, 2000));
    }

    @Test
    public void aFirmwareUpdateRunsToItsEndAgainstTheMount() throws Exception {
        // Port 0 lets the system choose a free port. The try block closes the mount when the test
        // ends, even on failure.
        try (MountStandIn mount = new MountStandIn(0)) {
            Live.linkTo(mount.port());
            UpdateFirmeware screen = updateUntilTheLogShows(R.string.text_name_endupdate);
            // 64 data-flash blocks were checked, the two with data sent; both program blocks;
            // then the end marker.
            long packets = mount.received().stream().filter(c -> c.startsWith("$SYUPD=") && c.length() > 200).count();
            assertEquals(4, packets);
            assertTrue(mount.received().contains("$SYUPD=00000000"));
            // The expected packet is the block number, the block's 256 hex digits and the
            // two-digit sum, built by the same helpers below.
            assertTrue(mount.received().contains("$SYUPD=803F," + hexOfDataBlock(screen.firmwareImage, 0x803F) + "," + sum(0x803F, screen.firmwareImage)));
        }
    }

    @Test
    public void aFirmwareUpdateThatGetsNoVersionEndsInTheErrorAfterItsRetries() throws Exception {
        int port;
        // The socket binds to a free port and closes at once. Connections to that port are then
        // refused, so the version query gets no answer.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort(); // nothing listens there once it is closed
        }
        Live.linkTo(port);
        // transportMode is set after linkTo, on the instance WiFiCom.getInstance returns.
        jp.co.norvirel.StarBook_WF.WiFiCom.getInstance().transportMode = 2; // the link had settled on TCP
        updateUntilTheLogShows(R.string.text_name_errupdate);
    }

    /** Starts the update of a unit at version 1.00 as the user does, and waits for the log's word. */
    private UpdateFirmeware updateUntilTheLogShows(int message) {
        // The unit is given version 1.00 before the screen opens.
        AppSettings.firmwareVersion = 1.0f;
        UpdateFirmeware screen = open(UpdateFirmeware.class);
        screen.findViewById(R.id.imageButton1).performClick();
        TextView log = screen.findViewById(R.id.textView20);
        String text = screen.getString(message);
        // The log text is the assertion message, so a timeout shows how far the update got. The
        // wait is up to 30 seconds.
        assertTrue(log.getText().toString(), Live.until(() -> log.getText().toString().contains(text), 30000));
        return screen;
    }

    static String hexOfDataBlock(FirmwareImage image, int block) {
        StringBuilder sb = new StringBuilder();
        // Each of the block's 128 bytes becomes two uppercase hex digits. It reads with the same
        // false first argument as sum, so both read the same bytes.
        for (int i = 0; i < 128; i++) sb.append(String.format("%02X", image.getBlockByte(false, block, i)));
        return sb.toString();
    }

    static String sum(int block, FirmwareImage image) {
        // The sum starts with the block number's high and low bytes. For 0x803F that is 0x80 +
        // 0x3F = 0xBF (191), before the 128 data bytes are added.
        int s = (block >> 8) + (block & 0xFF);
        for (int i = 0; i < 128; i++) s += image.getBlockByte(false, block, i);
        // Only the low 8 bits are kept, written as two hex digits.
        return String.format("%02X", s & 0xFF);
    }

    @Test
    public void aDamagedFirmwareFileIsRefused() throws Exception {
        String text;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("wifimodule_firme.mot")) {
            // The bundled firmware asset is read whole as US-ASCII text.
            text = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        FirmwareImage image = new FirmwareImage();
        // parse returns 0 when the text is accepted. It fills version and the per-address data
        // that hasData reports.
        assertEquals(0, image.parse(text));
        assertEquals(1.10, image.version, 1e-9);
        // Addresses 0 and 0xFFF80 must hold data and 0x80 must not.
        assertTrue(image.hasData(0) && image.hasData(0xFFF80) && !image.hasData(0x80));
        // One character of a known record line is changed. replaceFirst takes a regex, but this
        // literal has no special characters, so it matches as typed.
        String damaged = text.replaceFirst("S325FFE00000000102", "S325FFE00000000103");
        assertNotEquals(0, image.parse(damaged));
        // Text with no records at all is refused as well.
        assertNotEquals(0, image.parse("hello\n"));
    }
}
