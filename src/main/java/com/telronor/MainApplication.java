package com.telronor;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.mlkit.common.sdkinternal.MlKitContext;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // What the libraries' start-up providers do; both calls do nothing once it is done, and
        // where no provider runs (as under Robolectric) they do it here.
        MlKitContext.initializeIfNeeded( this );
        FirebaseApp.initializeApp( this );
    }
}
