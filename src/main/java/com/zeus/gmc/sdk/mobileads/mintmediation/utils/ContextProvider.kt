package com.zeus.gmc.sdk.mobileads.mintmediation.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The app's context for the SDK: the application, and the activity that is in front now.
 */
object ContextProvider {
    @Volatile
    var application: Application? = null
        private set

    @Volatile
    private var currentActivity: WeakReference<Activity>? = null

    /** The activity in front, or null when none is. */
    val activity: Activity?
        get() = currentActivity?.get()

    /** The application's context, or null before registerAppCallback. */
    val context: Context?
        get() = application

    /**
     * Keeps the application of the context and follows its activities from now on. An activity
     * given here is the one in front until another resumes.
     */
    fun registerAppCallback(context: Context) {
        if (context is Activity) {
            currentActivity = WeakReference(context)
        }
        if (application != null) {
            return
        }
        val app = context.applicationContext as Application
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = WeakReference(activity)
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                if (currentActivity?.get() === activity) {
                    currentActivity = null
                }
            }
        })
    }
}
