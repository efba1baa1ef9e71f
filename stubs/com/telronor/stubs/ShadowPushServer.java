package com.telronor.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the push server behind FirebaseMessaging, which these machines can't reach: the
 * SDK's registration client asks it, and it registers the app under its real FirebaseInstallations
 * id and answers with it as the token; send() delivers a data message to the app's messaging
 * service as the SDK does. The SDK's own register() and unregister() run around it.
 */
@Implements(className = "com.google.firebase.messaging.GmsRegistrationClient", isInAndroidSdk = false)
public class ShadowPushServer {
    @Implementation
    protected Task<String> register() {
        return FirebaseInstallations.getInstance().getId();
    }

    @Implementation
    protected Task<?> unregister() {
        return Tasks.forResult(null);
    }

    /** A data message from the server, as the SDK hands it to the app; call on the main thread. */
    public static void send(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:" + UUID.randomUUID())
                .putExtra("from", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        data.forEach(intent::putExtra);
        deliver(intent);
    }

    /** Hands an intent to the app's messaging service, which Robolectric does not start itself. */
    static void deliver(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo found = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        try {
            Class<? extends FirebaseMessagingService> service =
                    Class.forName(found.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
            Robolectric.buildService(service, intent).create().get().handleIntent(intent);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }
}
