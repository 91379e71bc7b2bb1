package com.valterel.kahunas.data.moduleDeps

import com.valterel.kahunas.data.business.GetCurrentUserUseCase
import com.valterel.kahunas.data.business.GetVisitedUserUseCase
import com.valterel.kahunas.data.business.RemoveCurrentUserUseCase
import com.valterel.kahunas.data.business.RemoveVisitedClientUseCase
import com.valterel.kahunas.data.business.SaveCurrentUserUseCase
import com.valterel.kahunas.data.business.SetVisitedClientUseCase
import com.valterel.kahunas.supportingFiles.DataManager
import org.koin.dsl.module

/**
 * The session store and the user use cases DataManager injects. The use cases read SharedPrefsUtil
 * and Gson from commonDeps.
 */
val userModules = module {

    // Hands out the existing object, so injection and DataManager.shared give the same instance.
    single { DataManager.shared }

    // Factories: each injection gets a new use case, which reads preferences only when invoked.
    factory { SaveCurrentUserUseCase(get(), get()) }
    factory { GetCurrentUserUseCase(get(), get()) }
    factory { RemoveCurrentUserUseCase(get()) }
    factory { SetVisitedClientUseCase(get(), get()) }
    factory { GetVisitedUserUseCase(get(), get()) }
    factory { RemoveVisitedClientUseCase(get()) }
}
