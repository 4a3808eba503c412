package ru.talralin.tvlink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.Site;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test public void timing() throws Exception {
        Site site = Site.start();
        long t0 = System.nanoTime();
        try (ActivityController<MainActivity> tv = Paired.start(site)) {
            String id = site.devices().get(0);
            System.out.println("T started " + (System.nanoTime() - t0) / 1000000 + " polls " + site.polls(id) + " clock " + android.os.SystemClock.uptimeMillis() + " ctm " + System.currentTimeMillis());
            for (int i = 0; i < 5; i++) {
                int p = site.polls(id); long t = System.nanoTime();
                Paired.until(() -> site.polls(id) > p);
                System.out.println("T poll " + (System.nanoTime() - t) / 1000000 + " clock " + android.os.SystemClock.uptimeMillis());
            }
        }
    }
}
