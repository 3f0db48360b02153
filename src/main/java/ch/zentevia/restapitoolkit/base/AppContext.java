/*
 * Keeps the process-wide Context and Application in static fields that the application sets at
 * startup and any toolkit code can read. Each getter throws IllegalStateException until its setter
 * has run, so both setters must be called before first use.
 */
package ch.zentevia.restapitoolkit.base;

import android.app.Application;
import android.content.Context;

public class AppContext {

    private static Context sContext;
    private static Application sApplication;

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("AppContext.setContext was not called in Application.onCreate() method. Please inherit your application from the ch.zentevia.restapitoolkit.base.BaseApplication class.");
        }
        return sContext;
    }

    // Use this only from the application
    public static void setContext(Context context) {
        // Overwrites any earlier value; setting null makes getContext throw again.
        AppContext.sContext = context;
    }

    public static Application getApplication() {
        if (sApplication == null) {
            throw new IllegalStateException("AppContext.setApplication was not called in Application.onCreate() method. Please inherit your application from the ch.zentevia.restapitoolkit.base.BaseApplication class.");
        }

        return sApplication;
    }

    // Use this only from the application
    public static void setApplication(Application application) {
        AppContext.sApplication = application;
    }
}
