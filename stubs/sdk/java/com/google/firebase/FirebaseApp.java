// Stand-in for Firebase's FirebaseApp: initialised with the application's context, which the
// other Firebase stand-ins use.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp
{
    private static FirebaseApp instance;

    public final Context applicationContext;

    private FirebaseApp(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context)
    {
        // Each call replaces the app, whereas Firebase hands back the existing default app.
        instance = new FirebaseApp(context.getApplicationContext());
        Log.i("Firebase", "initializeApp: " + context.getPackageName());
        return instance;
    }

    /** The app initializeApp made; throws when none was made. */
    public static FirebaseApp getInstance()
    {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }
}
