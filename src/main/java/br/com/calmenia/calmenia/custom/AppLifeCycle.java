package br.com.calmenia.calmenia.custom;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities, so the push receiver can tell whether the app is in the
 * background (no screen shown).
 */
public class AppLifeCycle implements Application.ActivityLifecycleCallbacks {

    private static int iniciadas = 0;

    public static boolean isBackGround() {
        return iniciadas == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        iniciadas++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        iniciadas--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
