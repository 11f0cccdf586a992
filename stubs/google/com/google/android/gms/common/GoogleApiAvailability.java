// Stand-in for Google Play services' GoogleApiAvailability (stubs/, see README): the stand-in
// services are always there, so making them available completes at once.
package com.google.android.gms.common;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability {
    public GoogleApiAvailability() {}

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return new Task<Void>(null, true);
    }
}
