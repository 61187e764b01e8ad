package com.dranovan.android.gamecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import com.dranovan.android.gamecenter.service.AudioStreamingService;

/**
 * BroadcastReceiver triggered by incoming remote control key events or intents;
 * a released media button asks the AudioStreamingService to pause, other events are only logged
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    public static final String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        Log.i(TAG, "onReceive()");

        //check if received intent was a media button
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Acting only on ACTION_UP keeps one press, which arrives as a down then an up event,
            // from sending two requests.
            if (event.getAction() == KeyEvent.ACTION_UP) {

                // send intent to AudioStreamingService to pause player
                Log.i(TAG, "received media button key event: " + event.getKeyCode());
                Intent pauseAudio = new Intent();
                pauseAudio.setAction(AudioStreamingService.ACTION_PAUSE_AUDIO);
                // This goes through LocalBroadcastManager to the service's own receiver, which
                // answers this action with play(), so a press toggles between playing and paused.
                manager.sendBroadcast(pauseAudio);

            }

        } else {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                Log.i(TAG, "received other key event: " + event.getKeyCode());
            }
        }

    }
}
