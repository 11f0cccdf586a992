// Stand-in for Firebase's FirebaseMessaging (stubs/, see README).
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    // The stand-in's token (FirebaseInstanceId) is made on first use: nothing to start here.
    public void setAutoInitEnabled(boolean enabled) {}
}
