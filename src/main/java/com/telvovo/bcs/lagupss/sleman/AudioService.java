package com.telvovo.bcs.lagupss.sleman;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist. (Skeleton: the playback issue fills it in.) */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
