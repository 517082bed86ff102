package com.syvavel.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Ends an inactive user's stream: started with DUE_DATE (epoch ms) and STREAM_ID, it sends the
 * local broadcast KILL_STREAM with that STREAM_ID at the due date, unless cancel() or stopService
 * comes first. A new start replaces the pending one.
 */
public class UserInactiveService extends Service {
    private static final String TAG = "UserInactiveService";

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        public UserInactiveService getService() {
            return UserInactiveService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cancel();
        if (intent != null) {
            final String streamId = intent.getStringExtra("STREAM_ID");
            long delay = intent.getLongExtra("DUE_DATE", 0) - System.currentTimeMillis();
            Log.i(TAG, "Kill stream " + streamId + " in " + delay + " ms");
            mHandler.postDelayed(() -> {
                Intent kill = new Intent("KILL_STREAM");
                kill.putExtra("STREAM_ID", streamId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(kill);
            }, delay);
        }
        return START_NOT_STICKY;
    }

    // Drops the pending kill.
    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }
}
