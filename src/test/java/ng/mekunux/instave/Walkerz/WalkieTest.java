/*
 * Exercises the Walkie intro: its four slides, the permission request on leaving the second slide,
 * and the Done dialog that copies the bundled demo video to external storage and opens it. Inline
 * AsyncTask execution plus idling the main looper after each click lets a test read the outcome
 * right after the click. doneOpensVideoDialog and watchVideo chain, so each test reaches the same
 * dialog the same way.
 */
package ng.mekunux.instave.Walkerz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ng.mekunux.instave.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WalkieTest {
    private Walkie walkie;

    @Before
    public void openIntro() {
        // Set before the activity is built, so any AsyncTask it starts runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        walkie = Robolectric.buildActivity(Walkie.class).setup().get();
    }

    /**
     * Idles the main looper so work the click posted, such as page changes and dialog updates, has
     * run before the caller asserts.
     */
    private void click(int id) {
        walkie.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void introShowsFourSlidesAndAsksForPermissionsOnLeavingTheSecond() {
        // The arrays line up index by index with the slides, so the fourth slide uses the _5
        // strings.
        int[] titles = {R.string.title_1, R.string.title_2, R.string.title_3, R.string.title_5};
        int[] descriptions = {R.string.desc_1, R.string.desc_2, R.string.desc_3, R.string.desc_5};
        int[] images = {R.mipmap.ro0, R.mipmap.ro1, R.mipmap.ro2, R.mipmap.ro3};
        assertEquals(4, walkie.getSlides().size());
        for (int i = 0; i < 4; i++) {
            // Moves to the slide and idles so its view is in place before it is read.
            walkie.getPager().setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            View slide = walkie.getSlides().get(i).getView();
            assertEquals(walkie.getString(titles[i]), ((TextView) slide.findViewById(R.id.title)).getText().toString());
            assertEquals(walkie.getString(descriptions[i]), ((TextView) slide.findViewById(R.id.description)).getText().toString());
            assertEquals(images[i], shadowOf(((ImageView) slide.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
            // Every slide has the same opaque background, 0xFF263238 as ARGB.
            assertEquals(0xFF263238, ((ColorDrawable) slide.findViewById(R.id.main).getBackground()).getColor());
        }

        // From the first slide, one Next reaches the second with no request. The second Next
        // leaves it and must ask for both permissions in one request.
        walkie.getPager().setCurrentItem(0);
        click(R.id.next);
        assertNull(shadowOf(walkie).getLastRequestedPermission());
        click(R.id.next);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED},
                shadowOf(walkie).getLastRequestedPermission().requestedPermissions);
    }

    private AlertDialog doneOpensVideoDialog() {
        click(R.id.done);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("App Video", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /**
     * Clicks the positive button, idles, and expects the progress dialog shown during the copy to
     * be closed. Returns the next started activity, or null if none started.
     */
    private Intent watchVideo() {
        doneOpensVideoDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        return shadowOf(walkie).getNextStartedActivity();
    }

    @Test
    public void watchVideoCopiesTheDemoOnceAndOpensIt() throws Exception {
        // The copy must match the raw resource byte for byte, read here from the source tree
        // relative to the working directory.
        File video = new File(Environment.getExternalStorageDirectory(), "instasafe/videos.mp4");
        Intent viewer = watchVideo();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/videos.mp4")), Files.readAllBytes(video.toPath()));
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(video), viewer.getData());
        assertEquals("video/mp4", viewer.getType());

        // a video already there is reused, not copied again
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // The second run gives the same path and leaves the three bytes unchanged.
        assertEquals(video.getAbsolutePath(), watchVideo().getData().getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(video.toPath()));
    }

    @Test
    public void watchVideoOpensNothingWhenTheDemoCannotBeCopied() throws Exception {
        // a file where the instasafe folder should be leaves nowhere to copy the video to
        new File(Environment.getExternalStorageDirectory(), "instasafe").createNewFile();
        // With no copy, no viewer starts, yet the progress dialog still closes.
        assertNull(watchVideo());
    }

    @Test
    public void noOnlyClosesTheDialog() {
        AlertDialog dialog = doneOpensVideoDialog();
        // The negative button must close the dialog without finishing the activity or starting
        // anything.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(walkie.isFinishing());
        assertNull(shadowOf(walkie).getNextStartedActivity());
    }
}
