// Stand-in for Firebase Cloud Messaging's message: the data pairs of a push, from a Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    /**
     * Keeps every string pair, unlike Firebase, whose getData leaves out reserved keys such as
     * from.
     */
    public RemoteMessage(Bundle bundle) { for (String key : bundle.keySet()) if (bundle.getString(key) != null) data.put(key, bundle.getString(key)); }
    public Map<String, String> getData() { return data; }
}
