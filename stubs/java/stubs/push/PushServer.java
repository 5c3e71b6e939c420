/*
 * Stands in for Google's push server (Firebase Cloud Messaging), which can't be had here: it hands a
 * data message or a new registration token to the app's own FirebaseMessagingService, created by
 * Robolectric's service controller as the system would start it, the way firebase-messaging
 * delivers them on a device. The message is the library's real RemoteMessage.
 */
package stubs.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class PushServer {
    private PushServer() {}

    /** Delivers a data message (e.g. type, ticket_id, message_id) to the service. */
    public static void send(Class<? extends FirebaseMessagingService> service, Map<String, String> data) {
        ServiceController<? extends FirebaseMessagingService> controller = Robolectric.buildService(service).create();
        controller.get().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        controller.destroy();
    }

    /** Delivers a fresh registration token to the service. */
    public static void newToken(Class<? extends FirebaseMessagingService> service, String token) {
        ServiceController<? extends FirebaseMessagingService> controller = Robolectric.buildService(service).create();
        controller.get().onNewToken(token);
        controller.destroy();
    }
}
