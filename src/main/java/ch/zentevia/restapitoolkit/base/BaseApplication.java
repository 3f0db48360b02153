package ch.zentevia.restapitoolkit.base;

import android.app.Application;

/**
 * Fills AppContext, so the toolkit's managers can reach the application context. Apps inherit
 * their Application from this class.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.setContext(getApplicationContext());
        AppContext.setApplication(this);
    }
}
