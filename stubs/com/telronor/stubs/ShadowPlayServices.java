package com.telronor.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for Google Play services, which these machines lack: present and up to date. */
@Implements(GoogleApiAvailabilityLight.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
        return ConnectionResult.SUCCESS;
    }
}
