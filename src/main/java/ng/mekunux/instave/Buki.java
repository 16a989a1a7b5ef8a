/*
 * Handles text shared into the app: when it contains an Instagram link, a background task reads
 * the page's meta tags to find the title and the video or photo URL, then hands the file to the
 * system DownloadManager, which saves it under the public Downloads folder and shows its own
 * notification. A spinner and a toast show during the fetch, and an interstitial ad loads
 * alongside it and is shown if ready when the fetch ends. The activity finishes once the link is
 * rejected or the fetch ends.
 */
package ng.mekunux.instave;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Buki extends AppCompatActivity {
    Document doc;
    /**
     * Written by FetchInstant on its background thread and read in onPostExecute on the main
     * thread after doInBackground returns.
     */
    String link,title,type,videoUrl,photoUrl,value;
    RelativeLayout  spinner;
    int file_size;
    InterstitialAd interstitial;
    AdRequest interstitialRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.buki);
        spinner = (RelativeLayout) findViewById(R.id.spinner);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        Intent intent = getIntent();
        link = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Matches the domain anywhere in the shared text, not only at the start of a URL.
        if(link.contains("instagram.com")){
            FetchInstant fetchInstant = new FetchInstant();
            fetchInstant.execute();
            interstitialRequest =new AdRequest.Builder().build();
            interstitial.loadAd(interstitialRequest);

	    
        }else{
            // text without an Instagram link has nothing to download
            finish();
        }

    }

    /**
     * Returns the media type on success, and null when the page can't be fetched or a photo page
     * has no image URL; onPostExecute treats null as nothing to download.
     */
    private class FetchInstant extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
           spinner.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.wait),Toast.LENGTH_LONG).show();

        }

        @Override
        protected String doInBackground(Void... params) {
            String userAgent = System.getProperty("http.agent");

            try {
                doc = Jsoup.connect(link).timeout(10*1000).userAgent(userAgent).get();
                Elements mediumMeta = doc.select("meta[name=medium]");
                Elements titleMeta = doc.select("meta[property=og:title]");
                title = titleMeta.attr("content");
                type = mediumMeta.attr("content");

                if(type.contains("video")){
                    Elements videoMeta= doc.select("meta[property=og:video]");
                    videoUrl = videoMeta.attr("content");
                    Elements imageMeta= doc.select("meta[property=og:image]");
                    photoUrl = imageMeta.attr("content");
                    // An empty or malformed og:video value makes new URL throw
                    // MalformedURLException, which the catch below turns into a null result.
                    URL url = new URL (videoUrl);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();

                    file_size = urlConnection.getContentLength();

                }else{
                    Elements imageMeta= doc.select("meta[property=og:image]");
                    photoUrl = imageMeta.attr("content");
                    // a page without the image, such as a private post's, has nothing to download
                    if (photoUrl.isEmpty()) return null;


                }

            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
            // An empty type still counts as success and leads to a photo download when an image
            // URL was found.
            return type;
        }

        @Override
        protected void onPostExecute(String s) {


            super.onPostExecute(s);
	    
            // The ad is shown only if it finished loading during the fetch; nothing waits for it.
            if (interstitial.isLoaded()) {
                interstitial.show();
            }

            // fetching the page failed or it shows no media, nothing to download
            if (s == null) {
                finish();
                return;
            }

            if(type.contains("video")){
                finish();
                // Spaces in the title become underscores in both the download title and the file
                // name, so "My clip" gives "My_clip" and "My_clip.mp4".
                downloadFromUrl(videoUrl,title.replace(" ","_"),title.replace(" ","_")+".mp4");

            }else{
                downloadFromUrl(photoUrl,title.replace(" ","_"),title.replace(" ","_")+".jpg");
                finish();
            }

        }


    }



    /**
     * Enqueues the request and returns at once; the system service performs the transfer, shows
     * progress and a completion notice, and lets the media scanner index the file.
     */
    private void downloadFromUrl(String url, String downloadTitle, String fileName) {
        Uri uri = Uri.parse(url); //Here is download link
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(downloadTitle); //Appears in downloads Box
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Slashes in the name become underscores so the file lands directly in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName.replace("/", "_").replace("\\", "_"));//Name of file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
