package com.valterel.kahunas.testing

import android.app.Application
import com.valterel.kahunas.base.commonDepsGson
import com.valterel.kahunas.base.commonDepsSharedPrefsUtil
import com.valterel.kahunas.data.moduleDeps.userModules
import com.valterel.kahunas.stubs.server.StandInApiServer
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

/**
 * A Robolectric test's session: the stand-in server on loopback, Koin with the session modules and
 * DataManager on this test's application, all taken down and reset afterwards.
 */
class ApiSession : ExternalResource() {

    /** What a call answered: code is null for onResponse. */
    class Outcome(val code: Int?, val message: String?, val response: ApiResponse?)

    /**
     * Set in before(), so it is only usable inside a test.
     */
    lateinit var server: StandInApiServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        // The server is up before Koin and DataManager start, so nothing built during setup can
        // call out before it exists.
        server = StandInApiServer().start()
        startKoin {
            androidContext(app)
            modules(userModules, module { single { commonDepsSharedPrefsUtil() }; single { commonDepsGson() } })
        }
        DataManager.shared.initialize(app)
        // DataManager.shared lives for the whole JVM: its use cases are bound anew to this Koin.
        DataManager::class.java.declaredFields.filter { it.name.endsWith("UseCase\$delegate") }.forEach { field ->
            val getter = "get" + field.name.removeSuffix("\$delegate").replaceFirstChar { it.uppercase() }
            // For example, "saveCurrentUserUseCase$delegate" gives the getter
            // "getSaveCurrentUserUseCase". The getter's return type is the Koin key to inject.
            field.isAccessible = true
            // The delegate is replaced by a fresh lazy inject, so it resolves against the Koin
            // started above, not an earlier test's.
            field.set(DataManager.shared, KoinJavaComponent.inject<Any>(DataManager::class.java.getMethod(getter).returnType))
        }
    }

    override fun after() {
        // Calls the test left running are cancelled and waited for, so that none of them answers
        // on the next test's screens.
        apiClientDispatchers().forEach { it.cancelAll() }
        // The wait is bounded at 5 s, polled every 5 ms; past the deadline, teardown goes on with
        // calls still in flight.
        val deadline = System.currentTimeMillis() + 5_000
        while (apiClientDispatchers().any { it.runningCallsCount() + it.queuedCallsCount() > 0 } && System.currentTimeMillis() < deadline) Thread.sleep(5)
        // The server stops only after the drain, so draining calls get answers rather than
        // connection errors.
        server.stop()
        stopKoin()
        // ApiClient and DataManager outlive the test, so their settings are put back to the same
        // fixed values after every test.
        ApiClient.serverKey = ""
        DataManager.apply {
            applicationContext = null; authKey = ""; isDebuggable = false; useOldApi = false
            useNewChat = true; enableGroupChat = false; enableCheckInReply = false; useOldAPINutrition = false
        }
    }

    /** The dispatchers of the OkHttp clients behind ApiClient's APIs that have been made. */
    private fun apiClientDispatchers() = listOf("mainApi", "workoutApi").mapNotNull { name ->
        val api = (ApiClient::class.java.getDeclaredField(name + "\$delegate").apply { isAccessible = true }.get(ApiClient) as Lazy<*>)
            .takeIf { it.isInitialized() }?.value ?: return@mapNotNull null
        // Each API is a Retrofit proxy. Its handler keeps the Retrofit in a field of that type,
        // and the call factory is cast to OkHttpClient to reach its dispatcher.
        val handler = Proxy.getInvocationHandler(api)
        val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }.apply { isAccessible = true }.get(handler)
        ((retrofit as Retrofit).callFactory() as OkHttpClient).dispatcher
    }

    /** Puts the account on the server and stores it as the signed-in user, as sign-in does. */
    fun signIn(json: String): KIOUser {
        // The account is on the server before it becomes the current user, so calls made as that
        // user find it.
        server.put("users", json)
        val user = Gson().fromJson(json, KIOUser::class.java)
        DataManager.shared.saveCurrentUserUseCase(user)
        return user
    }

    /** Runs one call, then the main looper until it answers (after inner, when given). */
    fun call(inner: ApiHelper.ApiRequestCallback? = null, send: (ApiHelper.ApiRequestCallback) -> Unit): Outcome =
        await { done ->
            send(object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    // inner runs before done, so its effects are in place when call returns.
                    inner?.onResponse(response)
                    done(Outcome(null, null, response))
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    // Same order as onResponse: inner first, then the outcome is recorded.
                    inner?.onFailure(code, message, response)
                    done(Outcome(code, message, response))
                }
            })
        }

    /**
     * Only the first answer is returned; later ones are collected and ignored. Throws through
     * until when nothing answers within 30 s.
     */
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val result = ArrayList<T>()
        start { result.add(it) }
        // Answers arrive on other threads, so the main looper is run until one is recorded.
        until { result.isNotEmpty() }
        return result.first()
    }
}
