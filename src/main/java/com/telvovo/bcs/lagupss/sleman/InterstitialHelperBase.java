/*
 * Runs a caller-supplied action around an interstitial ad, with the subclass's timing deciding
 * whether the action runs before showing, after showing, on close or on failure. Subclasses supply
 * loading and showing and call onAdClosed or onAdFailed. Each of these paths, and show itself,
 * ends by calling AdHelper.onFlowComplete. Static state is shared by all subclasses: one broadcast
 * receiver, plus flags that let a Paused broadcast capture the current audio item.
 * registerReceiver must run before broadcasts can be seen, and unregisterReceiver clears the
 * receiver so it can be registered again.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean isEnabled = true;
    static Context appContext;

    static boolean pausedByAd = false;
    static boolean awaitingItem = false;
    static AudioItem currentItem = null;

    private static AudioServiceReceiver audioReceiver;

    static void registerReceiver(Context context) {
        // The null guard makes repeated calls register only one receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch(IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver call registers a
            // new receiver.
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch(playbackState) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set stores its
                        // item. Later ones are ignored until the flag is set again, and all other
                        // states are ignored.
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.telvovo.bcs.lagupss.sleman.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    protected abstract boolean isAdLoaded(Activity activity);
    protected abstract boolean isAdLoading();
    protected abstract boolean showAd(Activity activity);
    protected abstract AdDisplayTiming getTiming();

    private Runnable pendingAction;

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // With RUN_BEFORE_SHOWING the action runs first. If showAd then returns false, it isn't
        // rerun because pendingAction was cleared, though onFlowComplete is called a second time.
        if (getTiming() == AdDisplayTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.onFlowComplete();
        }
        boolean shown = showAd(activity);
        // A failed show runs the action at once for every timing. For the ON_CLOSED timings a
        // successful show leaves the action pending for onAdClosed or onAdFailed.
        if (!shown || getTiming() == AdDisplayTiming.RUN_AFTER_SHOWING) {
           runPendingAction();
            AdHelper.onFlowComplete();
        }
        return shown;
    }

    /**
     * Clearing after running means the action runs at most once, however many callbacks fire.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onAdStarted(Activity activity) { }

    protected final void onAdClosed() {
        // For any other timing the action has already run or stays pending, and only flow
        // completion is signalled.
        if (getTiming() == AdDisplayTiming.RUN_ON_CLOSED || getTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();
        AdHelper.onFlowComplete();
    }

    protected final void onAdFailed() {
        // Only RUN_ON_CLOSED_OR_FAILED runs the action on failure. With RUN_ON_CLOSED, a failure
        // after a successful show leaves it pending.
        if (getTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED)
            runPendingAction();
        AdHelper.onFlowComplete();
    }

}
