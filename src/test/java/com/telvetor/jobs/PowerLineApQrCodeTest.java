/*
 * Opens the powerline AP's Wi-Fi QR code from the AP information screen and checks the code for
 * each band by reading the drawn image back with ZXing, so the assertions compare the text the
 * pixels actually encode rather than what the app meant to draw. Each test first edits the gateway
 * JSON GatewayStandIn holds for PLA5236, switching radio entries "1" and "2" on or off, and only
 * then opens AP information through PowerLineApJobsTest.apInformation. The phone tests find the
 * code's views on the activity, while the tablet test finds them in the dialog's own window.
 * decode waits for the ImageView to hold a bitmap before reading it, and bitmap returns null until
 * it does.
 */
package com.telvetor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvetor.host.App;
import com.telvetor.oneconnect.R;
import com.telvetor.standin.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AppState;
import unnamed.PowerLineApInfoFragment;
import unnamed.PowerLineApWifiQrCodeFragment;

/**
 * The powerline AP's Wi-Fi QR code, per band, from the AP information's QR row: a
 * screen on the phone, a dialog on the tablet. The codes are decoded from the pixels shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerLineApQrCodeTest {

    /**
     * Wi-Fi QR payloads: T is the security type, S the network name and P the key, ended by ";;";
     * the two bands share the key and differ only in the ".speed" suffix on the name.
     */
    private static final String CODE_24G = "WIFI:T:WPA;S:Lindenweg Garden;P:garden-shed-7;;";
    private static final String CODE_5G = "WIFI:T:WPA;S:Lindenweg Garden.speed;P:garden-shed-7;;";

    @Test
    public void phoneQrCodeShowsTheWifiOfEachBand() throws Exception {
        // Turns on radio entry "2", which the second test shows is the 5 GHz one, so both band
        // tabs are offered; the change has to come before AP information opens.
        GatewayStandIn.gateway("PLA5236").getJSONObject("wifi").getJSONObject("2").put("enabled", true);
        // false opens AP information as the phone and true as the tablet, matching the test names.
        Activity main = PowerLineApJobsTest.apInformation(false);

        App.tap(main.findViewById(R.id.pla_ap_information_wifi_qrcode_linearlayout));
        App.waitFor("the QR code screen", 20000, () -> App.screen(main) instanceof PowerLineApWifiQrCodeFragment);
        ImageView code = main.findViewById(R.id.gateway_wifi_qrcode_image);
        assertEquals(CODE_24G, decode(code));

        // The tab swaps the image inside the same ImageView, so the view looked up before the tap
        // is decoded again.
        App.tap(main.findViewById(R.id.gateway_wifi_qrcode_5g_tab));
        assertEquals(CODE_5G, decode(code));

        App.tap(main.findViewById(R.id.gateway_wifi_qrcode_24g_tab));
        assertEquals(CODE_24G, decode(code));
    }

    @Test
    public void phoneQrCodeWithOnlyThe5GhzRadioOnShowsThe5GhzWifi() throws Exception {
        GatewayStandIn.gateway("PLA5236").getJSONObject("wifi").getJSONObject("1").put("enabled", false);
        GatewayStandIn.gateway("PLA5236").getJSONObject("wifi").getJSONObject("2").put("enabled", true);
        Activity main = PowerLineApJobsTest.apInformation(false);

        App.tap(main.findViewById(R.id.pla_ap_information_wifi_qrcode_linearlayout));
        App.waitFor("the QR code screen", 20000, () -> App.screen(main) instanceof PowerLineApWifiQrCodeFragment);
        ImageView code = main.findViewById(R.id.gateway_wifi_qrcode_image);
        assertEquals(CODE_5G, decode(code));
        // With radio "1" off, the 2.4 GHz tab is hidden and the 5 GHz code is shown first without
        // a tap.
        assertFalse(main.findViewById(R.id.gateway_wifi_qrcode_24g_tab).isShown());
        assertTrue(main.findViewById(R.id.gateway_wifi_qrcode_5g_tab).isShown());
    }

    @Test
    public void tabletQrDialogShowsTheWifiOfEachBand() throws Exception {
        GatewayStandIn.gateway("PLA5236").getJSONObject("wifi").getJSONObject("2").put("enabled", true);
        Activity main = PowerLineApJobsTest.apInformation(true);

        App.tap(main.findViewById(R.id.pla_ap_information_wifi_qrcode_linearlayout));
        App.idle(500);
        // The tablet shows the code as a dialog fragment found by this tag; if the tag does not
        // match, the lookup returns null and the next line fails.
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("PowerLineAPWifiQRCodeDialogFragment");
        // A dialog's views live in its own window, so they are looked up from that decor view and
        // not from the activity.
        View root = dialog.getDialog().getWindow().getDecorView();
        ImageView code = root.findViewById(R.id.gateway_wifi_qrcode_image);
        assertEquals(CODE_24G, decode(code));

        App.tap(root.findViewById(R.id.gateway_wifi_qrcode_5g_tab));
        assertEquals(CODE_5G, decode(code));

        App.tap(root.findViewById(R.id.gateway_wifi_qrcode_left_icon));
        // The left icon dismisses the dialog, which leaves the fragment manager and returns to AP
        // information.
        assertFalse(dialog.isAdded());
        assertEquals(true, App.screen(main) instanceof PowerLineApInfoFragment);
    }

    /** Waits for the code the screen draws and reads it back from its pixels. */
    private static String decode(ImageView view) throws Exception {
        // Ready only once a BitmapDrawable is set and AppState.isFirstRun is false; the 20000
        // timeout ends the wait with a failure.
        App.waitFor("the QR code", 20000, () -> bitmap(view) != null && !AppState.isFirstRun);
        Bitmap bitmap = bitmap(view);
        // One ARGB int per pixel, so a 300×300 image gives 90000 entries, copied row by row with
        // the width as the stride.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The luminance source turns the colours into grey levels and HybridBinarizer into black
        // and white; QRCodeReader throws if it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A null drawable also fails the instanceof check, so this returns null until an image is
        // set.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
