package com.valterel.kahunas

import android.app.Application
import com.valterel.kahunas.base.commonDepsContext
import com.valterel.kahunas.base.commonDepsGson
import com.valterel.kahunas.base.commonDepsSharedPrefsUtil
import com.valterel.kahunas.data.moduleDeps.userModules
import com.valterel.kahunas.network.networkModule
import com.valterel.kahunas.supportingFiles.DataManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * The app's Application, run before any screen: starts Koin with the app's modules and sets up
 * DataManager.
 */
class KahunasApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@KahunasApplication)
            modules(kahunasModules)
        }
        DataManager.shared.initialize(this)
    }
}

/**
 * The app's Koin modules, all in this one list. The modules of parts still left out of the build
 * (commonDeps, healthDataModules, DashboardViewModelDefinition's view model, ...) join it when
 * their files come in; until base/CommonDeps.kt does, its three singles stand here in its place.
 */
val kahunasModules = listOf(
    networkModule,
    userModules,
    module {
        single { commonDepsGson() }
        single { commonDepsSharedPrefsUtil() }
        single { commonDepsContext() }
    },
)
