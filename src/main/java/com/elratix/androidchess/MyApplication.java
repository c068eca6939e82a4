package com.elratix.androidchess;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.elratix.androidchess.utils.AdvUtil;
import com.elratix.androidchess.utils.BackgroundMusic;
import com.elratix.androidchess.utils.PreferenceUtil;

/**
 * Holds a static app context and pauses or resumes background music and ads when the whole app
 * leaves or enters the foreground.
 */
public class MyApplication extends Application {

    private static MyApplication mcontext = null;

    // Number of started activities; music pauses when it drops to zero
    int count = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext and getAppResources depend on this, so they return null or fail before
        // onCreate runs.
        mcontext = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


            }

            @Override
            public void onActivityStarted(Activity activity) {

                // A zero count before the increment means the first activity is starting. Android
                // starts the next activity before stopping the previous one, so moving between
                // screens never reaches zero. Music resumes only if created and not disabled by
                // "KDisableBackgroundMusic"; ads resume either way, as they were paused.
                if(count == 0 && BackgroundMusic.IsInstanceCreated()) {

                    int disable = PreferenceUtil.getInt(mcontext, "KDisableBackgroundMusic", 0);
                    if (disable == 0) {
                        BackgroundMusic.getInstance(MyApplication.getAppContext()).rewindBackgroundMusic();
                    }
                    if(AdvUtil.getInstance() != null)
                        AdvUtil.getInstance().onResume();
                }

                count++;

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

                // Zero after the decrement means no activity is visible any more.
                count--;
                if(count == 0 && BackgroundMusic.IsInstanceCreated()) {
                    BackgroundMusic.getInstance(MyApplication.getAppContext()).stopBackgroundMusic();
                    if(AdvUtil.getInstance() != null)
                        AdvUtil.getInstance().onPause();
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static Context getAppContext() {
        return mcontext;
    }

    public static Resources getAppResources() {
        return mcontext.getResources();
    }
}
