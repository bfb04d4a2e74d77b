/*
 * Stores every new push token and turns each data message into a high-importance notification that
 * opens MainActivity with the kind, request id and account reference as extras. The notification
 * carries only a fixed title, chosen by kind, and a fixed line of text.
 */
package com.raldetia.authenticator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Keeps the push token and turns an approval data message into a notification. The request's
 * details are shown only inside the app, after unlock.
 */
public class PushService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { PushClient.keep(this, token); }
    @Override public void onMessageReceived(RemoteMessage message) {
        // request_id defaults to an empty string, while kind and account_ref can be null; a null
        // kind gets the sign-in title.
        Map<String, String> data = message.getData(); String kind = data.get("kind"), id = data.getOrDefault("request_id", "");
        NotificationManager manager = getSystemService(NotificationManager.class); if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel("approvals", "Sign-in approvals", NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("pending_signins", true).putExtra("kind", kind).putExtra("request_id", id).putExtra("account_ref", data.get("account_ref"));
        // The id's hash serves as both the PendingIntent request code and the notification id, so
        // a repeat message for the same request replaces its notification and updates the extras
        // instead of adding another one.
        PendingIntent tap = PendingIntent.getActivity(this, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(id.hashCode(), new Notification.Builder(this, "approvals").setSmallIcon(R.drawable.phoenix_mark).setContentTitle("action".equals(kind) ? "Account request" : "Sign-in request")
            .setContentText("Unlock to review and enter the two digits.").setContentIntent(tap).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
    }
}
