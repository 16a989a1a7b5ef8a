/*
 * Drives the app's download paths against a PostServer whose folder holds one file per post: the
 * Clipboard service, the DownloadService that saves media and ends with a Download Complete
 * notification, and the Buki share activity that queues requests with the DownloadManager. Before
 * each test, setup writes seeded random bytes as a video post and a photo post, and the server is
 * stopped after the test. AsyncTask work runs inline, and results that may arrive later are polled
 * with await.
 */
package ng.mekunux.instave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import instagram.PostServer;
import ng.mekunux.instave.BootCamp.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Each file here is one post, named by the part before its extension, so sunset_at_sea.mp4
     * answers at /p/sunset_at_sea/.
     */
    @Rule
    public TemporaryFolder posts = new TemporaryFolder();
    private PostServer instagram;
    /**
     * Filled in setup and compared byte for byte against what the app saves.
     */
    private final byte[] video = new byte[10000];
    private final byte[] photo = new byte[5000];
    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void startInstagram() throws Exception {
        // Fixed seeds give the same bytes on every run but different bytes for video and photo, so
        // saving the wrong file fails the comparison.
        new Random(1).nextBytes(video);
        new Random(2).nextBytes(photo);
        Files.write(posts.newFile("sunset_at_sea.mp4").toPath(), video);
        Files.write(posts.newFile("city_lights.jpg").toPath(), photo);
        // The server lists the folder on every request, so files or folders a test adds later
        // still become posts.
        instagram = new PostServer(posts.getRoot());
        // Makes paused AsyncTask background work run on the calling thread, so work the share
        // activity starts has finished before its checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopInstagram() {
        instagram.stop();
    }

    @Test
    public void copiedInstagramLinkStartsDownloadAndOtherClipsDoNot() {
        // started again on each launch of the app, it still starts one download for each copied link
        Robolectric.buildService(Clipboard.class).create().startCommand(0, 1).startCommand(0, 2);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Setting the primary clip is what triggers the watching service, with no direct call into
        // it.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", instagram.link("sunset_at_sea")));
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(instagram.link("sunset_at_sea"), download.getStringExtra(Intent.EXTRA_TEXT));

        // getNextStartedService removes each intent it returns, so the null below covers both the
        // plain sentence and the cleared clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "see you at sea"));
        clipboard.clearPrimaryClip();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Calls onStartCommand directly with the link in EXTRA_TEXT and expects the service in the
     * foreground with a Preparing Download title. It returns that notification's id, which is how
     * completion is looked up later.
     */
    private int start(DownloadService service, String link, int startId) {
        service.onStartCommand(new Intent(context, DownloadService.class).putExtra(Intent.EXTRA_TEXT, link), 0, startId);
        assertEquals("Preparing Download", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(service).getLastForegroundNotificationId();
    }

    /**
     * Yields the notification under id only once its text reads Download Complete, so a Preparing
     * or failed notification under the same id counts as not done. String.valueOf turns a missing
     * text into "null" instead of throwing.
     */
    private Notification notification(int id) {
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return shown != null && "Download Complete".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT))) ? shown : null;
    }

    /**
     * Polls every 20 ms and fails with the message once 10 seconds have passed since the call. A
     * condition already true returns at once.
     */
    private void await(String failure, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(failure, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * After completion, the file under instasafe on external storage must hold exactly the
     * expected bytes. Both the tap intent and the first action must open it with ACTION_VIEW and
     * the given type. Expected names drop underscores: sunset_at_sea becomes sunsetatsea.mp4.
     */
    private void saved(int id, String file, byte[] bytes, String type) throws Exception {
        await("no Download Complete notification", () -> notification(id) != null);
        Notification done = notification(id);
        File saved = new File(Environment.getExternalStorageDirectory(), "instasafe/" + file);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        for (Intent open : new Intent[]{shadowOf(done.contentIntent).getSavedIntent(), shadowOf(done.actions[0].actionIntent).getSavedIntent()}) {
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(saved.getAbsolutePath(), open.getData().getPath());
            assertEquals(type, open.getType());
        }
    }

    @Test
    public void downloadServiceSavesVideoAndPhotoPostsCopiedOneAfterTheOther() throws Exception {
        // One instance takes both jobs, the second started before the first is awaited, so each
        // must finish under its own notification id.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        int videoId = start(service, instagram.link("sunset_at_sea"), 1);
        int photoId = start(service, instagram.link("city_lights"), 2);
        saved(videoId, "sunsetatsea.mp4", video, "video/*");
        saved(photoId, "citylights.jpg", photo, "image/*");
    }

    @Test
    public void downloadServiceStopsWithoutCompletingWhenPageOrMediaFails() throws Exception {
        // A folder named like a post makes the page advertise a /media/ URL that answers 404,
        // because the server serves only regular files.
        posts.newFolder("lost_reel.mp4");
        // Covers a post with no file (a 404 page), text with no post link, and a page whose media
        // fetch fails.
        for (String link : new String[]{instagram.link("no_such_post"), "see instagram.com", instagram.link("lost_reel")}) {
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            int id = start(service, link, 1);
            await("service not stopped for " + link, shadowOf(service)::isStoppedBySelf);
            Thread.sleep(200); // a Download Complete after the stop would show by now
            assertNull(notification(id));
        }
    }

    /**
     * Opens the share activity with an ACTION_SEND text intent and expects a spinner, the wait
     * toast and an immediate finish.
     */
    private void share(String link) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        Buki buki = Robolectric.buildActivity(Buki.class, send).setup().get();
        assertEquals(View.VISIBLE, buki.findViewById(R.id.spinner).getVisibility());
        assertEquals(buki.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        assertTrue(buki.isFinishing());
    }

    /**
     * The request must fetch the server's /media/ file, be titled with the post name and target
     * Downloads with that name plus the media extension, e.g. Downloads/city_lights.jpg, keeping
     * its underscores.
     */
    private void assertRequest(long id, String media, String name) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertTrue(request.getUri().toString().endsWith("/media/" + media));
        assertEquals(name, request.getTitle());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                name + media.substring(media.lastIndexOf('.'))).getAbsolutePath(), request.getDestination().getPath());
    }

    @Test
    public void sharedLinkHandsVideoOrPhotoToDownloadManager() {
        share(instagram.link("sunset_at_sea"));
        share(instagram.link("city_lights"));
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertRequest(0, "sunset_at_sea.mp4", "sunset_at_sea");
        assertRequest(1, "city_lights.jpg", "city_lights");
    }

    @Test
    public void sharedLinkWithNothingToSaveFinishesWithoutDownload() throws Exception {
        // A .txt file yields a page with a title but no og:video or og:image, so there is nothing
        // to hand on.
        posts.newFile("private_post.txt");
        share(instagram.link("no_such_post"));
        share(instagram.link("private_post"));
        share("see instagram.com");
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}
