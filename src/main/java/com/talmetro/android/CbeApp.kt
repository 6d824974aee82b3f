/*
 * Creates one ModuleProvider when the application starts, then calls its setupBeep.
 */
package com.talmetro.android

import android.app.Application
import com.talmetro.android.engine.ModuleProvider

class CbeApp : Application() {
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var moduleProvider: ModuleProvider
        private set

    override fun onCreate() {
        super.onCreate()
        moduleProvider = ModuleProvider(this)
        moduleProvider.setupBeep()
    }
}
