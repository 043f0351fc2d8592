package com.telvovo.bcs.lagupss.sleman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the part of Android's work that Robolectric leaves to its caller: runs the services a
 * screen starts (an IntentService on a new instance, any other service on one instance per class
 * through onStartCommand) and hands AudioService's own binder to the screens that bind it.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    AppHost() {
        Intent bind = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService().onBind(bind));
    }

    /** Starts a screen as the launcher does, and settles what it started. */
    <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class).get();
    }

    /** Runs the main looper's due work and every started service, until neither is left. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the work of other threads (lookups, downloads) has made done true; 10 s at most. */
    void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            settle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class) cls, intent).create().handleIntent().destroy();
        } else {
            service(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<?> service(Class<?> cls) {
        ServiceController<?> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls).create();
            services.put(cls, controller);
        }
        return controller;
    }
}
