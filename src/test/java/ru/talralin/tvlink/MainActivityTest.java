/*
 * Checks which screen MainActivity starts on. Without stored device credentials it shows the
 * connect form. With a device id and key in the private preferences it shows the library home.
 */
package ru.talralin.tvlink;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheConnectScreenWhenUnpairedAndTheLibraryWhenPaired() {
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            View screen = started.get().findViewById(android.R.id.content);
            // The first input holds the server address, prefilled with the default; the second is
            // the code field, known by its hint.
            List<EditText> inputs = Screen.all(screen, EditText.class);
            assertEquals(Protocol.DEFAULT_SERVER, inputs.get(0).getText().toString());
            assertEquals("Шесть цифр", inputs.get(1).getHint().toString());
            assertTrue(Screen.find(screen, Button.class, "Подключить телевизор").isShown());
        }
        // Stored before the second start so the same activity class takes the paired path; apply()
        // updates the in-memory preferences at once, which the next activity reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_link_private", Context.MODE_PRIVATE).edit()
                .putString("device_id", "tv-1").putString("device_key", "key").apply();
        try (ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup()) {
            View screen = started.get().findViewById(android.R.id.content);
            // Exactly one library home is expected, and the connect button must be gone.
            assertEquals(1, Screen.all(screen, TvHomeView.class).size());
            assertFalse(Screen.texts(screen).contains("Подключить телевизор"));
        }
    }
}
