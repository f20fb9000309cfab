/*
 * Keeps the running Application in a static field so that code without a context can reach it.
 */
package com.example.sprintmeasurmentapp

import android.app.Application

/** The application; [instance] gives the app context to code that lives outside any screen. */
class SprintApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The field is assigned here, so any read of instance before Application.onCreate throws.
        instance = this
    }

    companion object {
        lateinit var instance: SprintApp
            private set
    }
}
