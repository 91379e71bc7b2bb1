package com.valterel.kahunas

import android.app.Application
import com.valterel.kahunas.base.commonDeps
import com.valterel.kahunas.data.moduleDeps.checkInModules
import com.valterel.kahunas.data.moduleDeps.dashboardModules
import com.valterel.kahunas.data.moduleDeps.healthDataModules
import com.valterel.kahunas.data.moduleDeps.profileModules
import com.valterel.kahunas.data.moduleDeps.userModules
import com.valterel.kahunas.data.moduleDeps.workoutModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.supportingFiles.DataManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * The app's Application, run before any screen: starts Koin with the app's modules and sets up
 * DataManager.
 */
class KahunasApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin is started once per process here; a second startKoin call throws, so no other code
        // may start it.
        startKoin {
            // Registers the Application so that androidContext() and androidApplication() resolve
            // inside definitions such as commonDepsSharedPrefsUtil.
            androidContext(this@KahunasApplication)
            modules(kahunasModules)
        }
        DataManager.shared.initialize(this)
    }
}

/** The app's Koin modules, all in this one list. */
val kahunasModules = listOf(
    commonDeps,
    networkModule,
    userModules,
    healthDataModules,
    dashboardModules,
    checkInModules,
    workoutModules,
    profileModules,
)
