package br.com.calmenia.calmenia.application;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.custom.AppLifeCycle;

/**
 * The app's Application: keeps the application Context for the static helpers, starts Parse
 * with the settings in strings.xml and tracks whether any screen is shown.
 */
public class JustRestaurant extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        registerActivityLifecycleCallbacks(new AppLifeCycle());
    }

    public static Context getAppContext() {
        return context;
    }
}
