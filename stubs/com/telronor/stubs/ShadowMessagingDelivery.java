package com.telronor.stubs;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android starting the app's messaging service, which Robolectric does not do: what
 * the SDK hands its broadcast processor (a registration or unregistration) reaches the service on
 * the main thread.
 */
@Implements(className = "com.google.firebase.messaging.FcmBroadcastProcessor", isInAndroidSdk = false)
public class ShadowMessagingDelivery {
    @Implementation
    protected Task<Integer> process(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> ShadowPushServer.deliver(intent));
        return Tasks.forResult(-1);
    }
}
