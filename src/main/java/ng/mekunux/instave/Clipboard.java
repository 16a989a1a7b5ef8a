/*
 * Watches the system clipboard and, whenever copied text contains an Instagram link, shows a toast
 * and starts DownloadService with that text. The listener is registered on the first start request
 * only and stays registered while the service lives.
 */
package ng.mekunux.instave;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import ng.mekunux.instave.BootCamp.DownloadService;

public class Clipboard extends Service {
    int mStartMode;      // indicates how to behave if the service is killed
    IBinder mBinder;
    private ClipboardManager mCM;

    public Clipboard()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the listener is added once, however often the app starts the service
        if (mCM != null) return mStartMode;
        mCM = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mCM.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener()
        {

            public void onPrimaryClipChanged()
            {

                CharSequence clipText = mCM.getText();
                // clip holds no text
                if (clipText == null) {
                    return;
                }
                String newClip = clipText.toString();


	if(newClip.contains("instagram.com")){
          Toast.makeText(getApplicationContext(),"Download Started",Toast.LENGTH_LONG).show();
          // The whole copied text, not an extracted URL, goes to DownloadService as its link.
          Intent i = new Intent(getBaseContext(), DownloadService.class);
          i.putExtra(Intent.EXTRA_TEXT,newClip);
          getApplication().startService(i);
	}
                

            }
        });
        return mStartMode;
    }


}
