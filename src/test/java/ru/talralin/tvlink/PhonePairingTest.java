/*
 * Runs phone pairing from a paired TV end to end. The QR image shown in the dialog is read back
 * with ZXing, and the link it holds is claimed on the site under a phone name. The TV then
 * approves the phone, and the test checks that the site records it. The phone then appears in the
 * settings list, where removing it must clear it from the site. Each step waits on either the
 * dialog text or the site's state, because the app learns of site changes only through its timed
 * polls.
 */
package ru.talralin.tvlink;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.Site;

/** Phone pairing (PhonePairingDialog) with the site stand-in: QR, claim, approval, list, removal. */
@RunWith(RobolectricTestRunner.class)
public class PhonePairingTest {
    /**
     * Returns the bitmap of the first ImageView in the dialog that holds a BitmapDrawable, or null
     * while none has been drawn. This lets the same call serve as both a wait condition and a
     * getter.
     */
    private static Bitmap qr(View dialog) {
        for (ImageView image : Screen.all(dialog, ImageView.class))
            if (image.getDrawable() instanceof BitmapDrawable) return ((BitmapDrawable) image.getDrawable()).getBitmap();
        return null;
    }

    @Test public void aPhoneScansTheQrIsApprovedListedAndRemoved() throws Exception {
        Site site = Site.start();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            Screen.find(screen, Button.class, "Телефон · QR").performClick();
            // The QR is built after a request to the site, so it appears only after looper time
            // has passed.
            Paired.until(() -> qr(Screen.dialog()) != null);
            Bitmap image = qr(Screen.dialog());
            // Copies the image into one ARGB int per pixel, row by row, with a stride equal to the
            // width, which is the layout RGBLuminanceSource expects.
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            // HybridBinarizer turns the luminance into black and white for QRCodeReader. If the
            // image holds no readable code, decode throws and the test fails there.
            String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
            // The token after "#token=" must be exactly 48 lowercase hex characters.
            assertTrue(link, link.matches("https://pairing\\.example/mobile-pair\\.html#token=[0-9a-f]{48}"));
            assertTrue(site.claim(link, "Pixel 8"));
            // The TV learns of the claim through polling, and then shows the claimed name before
            // asking for approval.
            Paired.until(() -> Screen.texts(Screen.dialog()).contains("Подключается телефон: Pixel 8"));
            Screen.find(Screen.dialog(), Button.class, "Подключить этот телефон").performClick();
            Paired.until(() -> Screen.texts(Screen.dialog()).contains("Телефон подключён."));
            assertEquals("Pixel 8", site.phones().get(0).getString("name"));
            ShadowDialog.getLatestDialog().dismiss();
            // An always-true check runs one round of Screen.until, so the dismissal is processed
            // before settings are opened.
            Screen.until(() -> true);
            Screen.find(screen, Button.class, "Настройки").performClick();
            Screen.find(Screen.dialog(), Button.class, "Подключённые телефоны").performClick();
            // Waits until the latest dialog is an AlertDialog with a list, which means the phone
            // list has loaded from the site.
            Paired.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
            assertEquals("Pixel 8", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
            // Clicks the first row through the ListView's shadow, which opens the removal
            // confirmation.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            Screen.until(() -> Screen.dialog() != null && Screen.texts(Screen.dialog()).contains("Отключить телефон?"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The removal goes to the site, so the test waits until the site's phone list is
            // empty.
            Paired.until(() -> site.phones().isEmpty());
        }
    }
}
