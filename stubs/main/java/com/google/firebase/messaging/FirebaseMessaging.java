// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers.
// Only the members the app calls; the token is made at random once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token;
    private FirebaseMessaging() { byte[] bytes = new byte[24]; new SecureRandom().nextBytes(bytes); StringBuilder text = new StringBuilder(); for (byte b : bytes) text.append(String.format("%02x", b)); token = text.toString(); }
    public static FirebaseMessaging getInstance() { return INSTANCE; }
    /**
     * Always returns an already complete Task; Firebase's may complete later, after a network
     * fetch.
     */
    public Task<String> getToken() { return new Task<>(token); }
}
