// Stand-in for Firebase Cloud Messaging's service: the app's subclass receives the token and the
// data messages that the real library would deliver from Google's servers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
