/*
 * Turns a launch that carries a parcelled push into an open report, then either presents rich
 * content in this activity or rebroadcasts a plain push. The activity finishes itself only when
 * extras were supplied; without them it logs an error and stays open.
 */
package com.zenmelin.newton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NewtonReceiverActivity extends Activity {

    private static final String TAG = "NewtonReceiverActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            NewtonPush newtonPush = getIntent().getParcelableExtra("pushObj");
            // The open is reported before presenting or rebroadcasting, so it is sent even if
            // either of those later steps throws.
            Newton.openPush(this, newtonPush.getPushId());
            try {
                if (newtonPush.isRich()) {
                    newtonPush.presentPushInContext(this);
                } else {
                    Bundle bundlePush = new Bundle();
                    bundlePush.putParcelable("pushObj", newtonPush);
                    Intent broadcastIntent = new Intent();
                    // The broadcast is marked with isGCMIntent false and carries a Bundle that
                    // holds the push under the same pushObj key.
                    broadcastIntent.putExtra("isGCMIntent", false);
                    broadcastIntent.putExtra("pushObj", bundlePush);
                    broadcastIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    sendBroadcast(broadcastIntent);	
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            Log.e(TAG, "intent extra is null!! you should start this activity with extra data");
        }

    }

}
