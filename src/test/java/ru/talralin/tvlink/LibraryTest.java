/*
 * Drives the library home of a paired TV through Robolectric. The test server gets three items:
 * one favorite and one inside a folder. The test clicks the filter, folder and sort buttons,
 * checks the grid titles after each, then plays an item and checks that its reported progress puts
 * it under the continue filter.
 */
package ru.talralin.tvlink;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.Site;

/** The library home (TvHomeView) on the site stand-in's library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Returns the item titles of every grid on screen in adapter order; the asserts compare lists,
     * so order matters.
     */
    private static List<String> titles(View screen) {
        // No titles while the grid is not shown (the player is still leaving).
        List<String> out = new ArrayList<>();
        for (GridView grid : Screen.all(screen, GridView.class))
            for (int i = 0; i < grid.getCount(); i++) out.add(((TvLibrary.Item) grid.getItemAtPosition(i)).title);
        return out;
    }

    /**
     * Clicks the list entry at index in the latest dialog, then flushes pending main-thread work
     * so the grid shows the choice.
     */
    private static void choose(int index) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        Screen.until(() -> true);
    }

    @Test public void libraryLoadsFiltersOpensAFolderSavesASortAndPlaysAnItem() throws Exception {
        Site site = Site.start();
        String series = site.folder("Сериалы"), film = Site.ADDRESS + "media/3600.mp4";
        String alpha = site.add(new JSONObject().put("url", film).put("title", "Альфа").put("favorite", true));
        site.add(new JSONObject().put("url", Site.ADDRESS + "media/90.mp4").put("title", "Бета").put("folderId", series));
        site.add(new JSONObject().put("url", Site.ADDRESS + "media/60.mp4").put("title", "Гамма"));
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            View screen = tv.get().findViewById(android.R.id.content);
            // The expected order is the reverse of the order in which the items were added.
            assertEquals(Arrays.asList("Гамма", "Бета", "Альфа"), titles(screen));
            // Waits until at least one thumbnail has been decoded into a bitmap.
            Paired.until(() -> Screen.all(screen, ImageView.class).stream().anyMatch(image -> image.getDrawable() instanceof BitmapDrawable));
            Screen.find(screen, Button.class, "Избранное").performClick();
            assertEquals(Arrays.asList("Альфа"), titles(screen));
            Screen.find(screen, Button.class, "Просмотрено").performClick();
            assertTrue(Screen.texts(screen).contains("Просмотренных видео пока нет."));
            Screen.find(screen, Button.class, "Все папки").performClick();
            // Entry 2 of the folder list has to be the folder created above, since only Бета is in
            // it.
            choose(2);
            assertEquals(Arrays.asList("Бета"), titles(screen));
            Screen.find(screen, Button.class, "Сериалы").performClick();
            // Entry 0 brings back every folder, which the three-title assert after sorting relies
            // on.
            choose(0);
            Screen.find(screen, Button.class, "Сортировка").performClick();
            // Entry 2 of the sort list orders by title, and the choice is expected to reach the
            // server as the sort "title".
            choose(2);
            assertEquals(Arrays.asList("Альфа", "Бета", "Гамма"), titles(screen));
            Paired.until(() -> site.sort("all").equals("title"));
            GridView grid = Screen.all(screen, GridView.class).get(0);
            // After the title sort, position 0 holds Альфа, whose URL is film.
            grid.performItemClick(null, 0, 0);
            Paired.until(() -> !Screen.all(screen, PlayerView.class).isEmpty());
            assertEquals(film, Screen.all(screen, PlayerView.class).get(0).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
            // The TV's report becomes the item's progress: it shows under "Продолжить" once back.
            Paired.until(() -> site.item(alpha).optDouble("duration") == 3600 && site.item(alpha).optDouble("position") >= 10);
            // Leaves the player; the grid returns only once it is gone, so titles() reads empty
            // until then.
            tv.get().onBackPressed();
            Screen.find(screen, Button.class, "Продолжить").performClick();
            // Waited for, not asserted directly, because the grid comes back only after the player
            // leaves.
            Paired.until(() -> titles(screen).equals(Arrays.asList("Альфа")));
        }
    }
}
