/*
 * Shows its layout, starts the Clipboard watcher service, then opens Walkie on top of itself.
 */
package ng.mekunux.instave;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ng.mekunux.instave.Walkerz.Walkie;

public class Walker extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.walker);
            // Starting a running service again only repeats onStartCommand, which Clipboard
            // ignores after the first time.
            startService(new Intent(this, Clipboard.class));
            Intent intent = new Intent(Walker.this,Walkie.class);
            startActivity(intent);
        }

}
