/*
 * Runs a four-slide intro and then offers a demo video. Pressing done opens a dialog, and its
 * positive button starts CopyVideo. CopyVideo shows a blocking progress dialog, copies a raw video
 * resource to external storage on a background thread if it is not already there, and then opens
 * the file in a video viewer. The video field carries the file path from doInBackground to
 * onPostExecute. The progressDialog field is shown in onPreExecute and dismissed in onPostExecute.
 */
package ng.mekunux.instave.Walkerz;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ng.mekunux.instave.R;

public class Walkie extends AppIntro2 {
    AlertDialog alertDialog;
    ProgressDialog progressDialog;
    /**
     * Absolute path of the copied video. It is set in doInBackground, which runs before
     * onPostExecute reads it.
     */
    String video;
    @Override
    public void init(Bundle savedInstanceState) {
        // Write access to external storage is needed before CopyVideo writes the video there.
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED}, 2);
        String title_1=getApplicationContext().getResources().getString(R.string.title_1);
        String desc_1=getApplicationContext().getResources().getString(R.string.desc_1);
        String title_2=getApplicationContext().getResources().getString(R.string.title_2);
        String desc_2=getApplicationContext().getResources().getString(R.string.desc_2);
        String title_3=getApplicationContext().getResources().getString(R.string.title_3);
        String desc_3=getApplicationContext().getResources().getString(R.string.desc_3);
        String title_5=getApplicationContext().getResources().getString(R.string.title_5);
        String desc_5=getApplicationContext().getResources().getString(R.string.desc_5);
        // Slides appear in the order of these addSlide calls, and all four use the same background
        // colour.
        addSlide(AppIntroFragment.newInstance(title_1,desc_1,R.mipmap.ro0, Color.parseColor("#263238")));
        addSlide(AppIntroFragment.newInstance(title_2,desc_2,R.mipmap.ro1, Color.parseColor("#263238")));
        addSlide(AppIntroFragment.newInstance(title_3,desc_3,R.mipmap.ro2, Color.parseColor("#263238")));
        addSlide(AppIntroFragment.newInstance(title_5,desc_5,R.mipmap.ro3, Color.parseColor("#263238")));
    }

    @Override
    public void onNextPressed() {

    }


    private void loadMainActivity() {

    }


    @Override
    public void onDonePressed() {
        // Done only shows the video dialog; nothing here closes the intro.
        showVideoDialog();

    }

    @Override
    public void onSlideChanged() {

    }

    public void getStarted(View v){
        loadMainActivity();
    }


    public void showVideoDialog(){
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("App Video");
        alertDialog.setMessage("Would you like to watch a short demo videos on how to use the app? " );
        // The dialog closes itself on a button click, so the copy task runs with only the progress
        // dialog on screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Watch Video", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                CopyVideo copyVideo=new CopyVideo();
                copyVideo.execute();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }
    /**
     * Streams the raw resource into the target path in 1024-byte chunks; FileOutputStream replaces
     * any existing file there.
     */
    private void copy(int resid, String outputFileLocation) throws IOException {


        FileOutputStream out = new FileOutputStream(outputFileLocation);
        InputStream in = getResources().openRawResource(resid);


        byte[] buff = new byte[1024];
        int read = 0;

        try {
            // The loop ends when read returns -1 at the end of the stream.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            // The finally block closes both streams even when a write throws, and the IOException
            // then passes to the caller.
            in.close();
            out.close();
        }

    }
    /**
     * The String parameters are ignored, and the String result is passed to onPostExecute but not
     * used there.
     */
    private class CopyVideo extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Walkie.this);
            progressDialog.setTitle("Please Wait");
            progressDialog.setMessage("working");
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        // Copies the bundled demo video to external storage if it is not there yet.
        @Override
        protected String doInBackground(String... sUrl) {
            video= Environment.getExternalStorageDirectory().getAbsolutePath() + "/instasafe/videos.mp4";
            File videoFile= new File(video);
            // The copy runs only while the file is missing, so later runs open the existing file
            // directly.
            if(!videoFile.exists()){

                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/instasafe");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The array holds one resource, so the loop runs once, and every entry would be
                // written to the same videos.mp4 name.
                int[] videos = new int[]{R.raw.videos};
                for (int i = 0; i < videos.length; i++) {
                    try {
                        String path = Environment.getExternalStorageDirectory() + "/instasafe";
                        File dir = new File(path);
                        // mkdirs returns false when the folder already exists, so isDirectory
                        // covers that case. If neither is true, no copy is attempted.
                        if (dir.mkdirs() || dir.isDirectory())
                        {
                            String fileName = "videos.mp4";
                            copy(videos[i], path + File.separator + fileName);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // a partial copy is removed, so that it is neither opened nor reused
                        videoFile.delete();
                    }
                }
            }

            // The returned text is a fixed value and carries no status; onPostExecute checks the
            // file itself instead.
            return "hello";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before the existence check, so it also closes when
            // the copy failed.
            progressDialog.dismiss();
            // there is no video to open when it could not be copied
            File videoFile = new File(video);
            if (!videoFile.exists()) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(videoFile));
            // The constructor sets no MIME type, so the same file is set again with "video/mp4"
            // for the viewer chosen by the intent.
            intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
            startActivity(intent);

        }
    }
}
