/*
 * Checks that launching Walker starts the Clipboard service and opens the Walkie intro, reading
 * each from the shadow's queues of started services and activities.
 */
package ng.mekunux.instave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ng.mekunux.instave.Walkerz.Walkie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkerTest {

    @Test
    public void launchStartsClipboardWatchAndOpensIntro() {
        Walker walker = Robolectric.buildActivity(Walker.class).setup().get();

        Intent service = shadowOf(walker).getNextStartedService();
        assertEquals(Clipboard.class.getName(), service.getComponent().getClassName());
        Intent intro = shadowOf(walker).getNextStartedActivity();
        assertEquals(Walkie.class.getName(), intro.getComponent().getClassName());
        // Only reports the short names of both started components; it asserts nothing.
        System.out.println("Walker is on screen; started " + service.getComponent().getShortClassName()
                + " and opened " + intro.getComponent().getShortClassName());
    }
}
