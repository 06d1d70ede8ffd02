// Stand-in for Firebase's messaging client, which can't be had here: a plain Service with only the
// members this app overrides. Robolectric or a test calls them as Firebase would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
