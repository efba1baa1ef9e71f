package com.telronor.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the push server behind FirebaseMessaging, which these machines can't reach:
 * register() and unregister() complete as the server answers them and tell the app's messaging
 * service, with the app's real FirebaseInstallations id; send() delivers a data message to that
 * service as the SDK does.
 */
@Implements(FirebaseMessaging.class)
public class ShadowPushServer {
    @Implementation
    protected Task<Void> register() {
        return answer("com.google.firebase.messaging.FCM_REGISTERED");
    }

    @Implementation
    protected Task<Void> unregister() {
        return answer("com.google.firebase.messaging.FCM_UNREGISTERED");
    }

    private static Task<Void> answer(String action) {
        // The continuation runs on the main thread, where services are started.
        return FirebaseInstallations.getInstance().getId().onSuccessTask(id -> {
            deliver(new Intent(action).putExtra("token", id));
            return Tasks.forResult(null);
        });
    }

    /** A data message from the server, as the SDK hands it to the app; call on the main thread. */
    public static void send(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:" + UUID.randomUUID())
                .putExtra("from", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        data.forEach(intent::putExtra);
        deliver(intent);
    }

    private static void deliver(Intent intent) {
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
