/*
 * Runs one background download per start request: it fetches the shared page, reads its meta tags
 * to choose between a video and a photo, streams that media into an instasafe folder on external
 * storage while updating a progress notification, and then posts a notice that opens the saved
 * file. onStartCommand puts the service in the foreground and hands the page fetch to a new
 * thread, which calls saveMedia. saveMedia stops the service for its start id and calls
 * notifyComplete only when a file was written. The notification manager field is shared by all
 * downloads, while each download keeps its own builder and random notification id.
 */
package ng.mekunux.instave.BootCamp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.Vector;

import ng.mekunux.instave.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DownloadService extends Service {
    int progress =0;
    int id = 1;
    String cmd, link,title,type,videoUrl,photoUrl,save,destination,cannaan;
    File dir, file, root,dex;
    Document doc;
    String temp_mp4,temp_audio;
    int file_size;
    InputStream inputStream;
    SequenceInputStream sequenceInputStream;
    Vector<InputStream> streams;
    Notification notification;
    int notificationId;
    /**
     * Shared by every download this service runs; it is set again on each start request and used
     * by saveMedia for progress updates.
     */
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    Random generator;
    String name;
    int min = 2;
    int max = 50000;

    public DownloadService()
    {
    }

    @Override
    public void onCreate() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent,flags,startId);
        // The link arrives as the intent's text extra, which the clipboard watcher fills with the
        // whole copied text.
        final String link = intent.getStringExtra(Intent.EXTRA_TEXT);
        generator = new Random();
        // random id for the notifications of this download
        final int notificationId = generator.nextInt(500000000);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each download builds its own notification, so downloads running side by side keep
        // separate titles and progress bars.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Preparing Download")
                .setContentText("please wait");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(Color.parseColor("#2196F3"));
            mBuilder.setSmallIcon(R.mipmap.logo);
        }
        // setProgress(0, 0, true) shows an indeterminate bar until saveMedia learns the content
        // length.
        mBuilder.setProgress(0, 0, true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(getApplicationContext().getString(R.string.wait));
        notification = mBuilder.build();
        // Starting in the foreground under notificationId means later notify calls with the same
        // id update this notification in place.
        startForeground(notificationId, notification);
        // The page fetch and the transfer run on a new thread because onStartCommand is called on
        // the main thread, where Android forbids network calls.
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
        String userAgent = System.getProperty("http.agent");

        try {
            // Jsoup fetches and parses the page with a ten-second timeout, sending the device's
            // default HTTP agent string as the user agent.
            Document doc = Jsoup.connect(link).timeout(10 * 1000).userAgent(userAgent).get();
            Elements mediumMeta = doc.select("meta[name=medium]");
            Elements titleMeta = doc.select("meta[property=og:title]");
            // attr on an empty selection returns an empty string, so a page without these tags
            // gives an empty title and type and takes the photo branch.
            String title = titleMeta.attr("content");
            String type = mediumMeta.attr("content");

            if (type.contains("video")) {
                Elements videoMeta = doc.select("meta[property=og:video]");
                String videoUrl = videoMeta.attr("content");
                Elements imageMeta = doc.select("meta[property=og:image]");
                String photoUrl = imageMeta.attr("content");
                // An empty or malformed og:video value makes new URL throw MalformedURLException,
                // an IOException, so the catch below ends this start request.
                URL url = new URL(videoUrl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

               saveMedia(videoUrl,title,type,notificationId,mBuilder,startId);


            } else {
                Elements imageMeta = doc.select("meta[property=og:image]");
                String photoUrl = imageMeta.attr("content");
                // If og:image is missing, photoUrl is empty and the URL parse inside saveMedia
                // fails in its own catch, so no file or completion notice results.
                saveMedia(photoUrl,title,type,notificationId,mBuilder,startId);
            }

        } catch (IOException | IllegalArgumentException e) {
            // Jsoup throws IllegalArgumentException when the link isn't a valid http or https
            // address; stopSelf with this start id stops the service only if no newer start
            // request has arrived.
            e.printStackTrace();
            stopSelf(startId);
        }



            }
        });
        downloadThread.start();
        // If the process is killed, the system does not restart the service, so an interrupted
        // download is dropped rather than redelivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Success shows only through the completion notice, since nothing is returned; every exit
     * path, including the early return, goes through the finally block.
     */
    public void saveMedia(String mediaUrl, String title, String type, int notificationId, NotificationCompat.Builder mBuilder, int startId) {


        File file = null;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mediaUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // A redirect or error status leaves file null, so the finally block stops the service
            // without posting a completion notice.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // If the folder can't be created, opening the output file below throws and the catch
            // handles it like any other failure.
            String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/instasafe";
            dir = new File(file_path);
            if (!dir.exists()) dir.mkdirs();
            if (type.contains("video")) {
                // Spaces are dropped and slashes replaced, so the title "My trip/2" gives
                // "Mytrip_2.mp4"; posts with equal titles map to the same file, and
                // FileOutputStream overwrites it.
                file = new File(dir, fileNamePart(title.replace(" ", "")) + ".mp4");
            } else {
                file = new File(dir, fileNamePart(title.replace(" ", "")) + ".jpg");

            }
            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            int total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    mBuilder.setProgress(fileLength,total,false);
                // notify runs once per chunk read, so the notification is rebuilt every 4096 bytes
                // or fewer.
                mNotifyManager.notify(notificationId, mBuilder.build());
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // a partial file is not kept, and the download is not shown as complete
            if (output != null) file.delete();
            file = null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
            // Runs on success and on failure alike, including the early return for a non-OK
            // status.
            stopSelf(startId);
            // no file to show when the download failed
            if (file != null)
                notifyComplete(file.getAbsolutePath(),title,type,notificationId);
        }
    }
    /**
     * Replaces forward and back slashes with underscores so the title stays a single path segment;
     * all other characters pass through unchanged.
     */
    private static String fileNamePart(String name) {
        return name.replace("/", "_").replace("\\", "_");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Posts the finished notice under the download's own id, replacing its progress notification;
     * tapping the notice or its action opens the saved file in a viewer picked by MIME type.
     */
    public void notifyComplete(String filePath, String title, String type, int notificationId) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(false);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(title);
        mBuilder.setContentText("Download Complete");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(Color.parseColor("#2196F3"));
            mBuilder.setSmallIcon(R.mipmap.logo);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        String mimeType,actionTitle;
        if (type.contains("video")) {
            mimeType="video/*";
            actionTitle = "Watch Video";
        } else {
            mimeType="image/*";
            actionTitle = "View Photo";
        }
        mBuilder.setTicker(title);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(filePath);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // PendingIntents sharing request code 0 still differ by data and type, so each saved file
        // gets its own; the content and action intents here are equal and resolve to the same one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Intent actionIntent = new Intent();
        actionIntent.setAction(Intent.ACTION_VIEW);
        actionIntent.setDataAndType(Uri.fromFile(file), mimeType);
        PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(android.R.drawable.ic_menu_gallery, actionTitle, actionPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}
