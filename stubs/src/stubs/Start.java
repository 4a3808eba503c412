package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.talralin.tvlink.MainActivity;
import ru.talralin.tvlink.Paired;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here: MainActivity under Robolectric, its host on this machine, on a 1080p TV
 * screen, against the stand-ins in stubs/. It prints the texts that the screen (and a dialog over
 * it) shows and writes the screen's picture to target/screen.png. Run by the README's start
 * command, not by the tests. -Dsite="command; command…" runs Site commands (Site.run) in order
 * first; "pair" among them starts the app paired, and the commands after it reach the running TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Site site = Site.start();
        // The other stand-ins, each with an empty store under target/stubs/ for files put there.
        TorrServer.start(new File("target/stubs/torrserver"));
        GitHub.serve(new File("target/stubs/github"));
        UpdateSite.serve(new File("target/stubs/updates"), "");
        new Vk();
        MainActivity activity = null;
        for (String command : System.getProperty("site", "").split(";")) {
            if (command.isBlank()) continue;
            if (command.trim().equals("pair") && activity == null) { activity = Paired.start(site).get(); System.out.println("site> pair"); continue; }
            int polls = activity == null ? 0 : site.polls(site.devices().get(0));
            System.out.println("site> " + command.trim() + ": " + site.run(command));
            if (activity != null) Paired.until(() -> site.polls(site.devices().get(0)) >= polls + 2);
        }
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen ==\n" + texts(screen));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            System.out.println("== Dialog ==\n" + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== Picture: " + file.getAbsolutePath());
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
