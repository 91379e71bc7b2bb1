/*
 * Koin module that wires the app's HTTP stack as four named Retrofit instances. Each points at its
 * own BuildConfig base URL and uses a lenient Gson converter and the RxJava3 call adapter. Each
 * Retrofit gets a fresh OkHttpClient.Builder from the factory, so interceptors and timeouts set
 * for one never reach another. Only BUNNY and HEALTH_DATA add interceptors and three-minute
 * timeouts, while API and WORKOUT build the client unchanged. HEALTH_DATA is the only client here
 * that installs RequestInterceptor, which is built from the RequestHeaders single.
 */
package com.valterel.kahunas.network

import com.valterel.kahunas.BuildConfig
import com.valterel.kahunas.dtos.RequestHeaders
import com.valterel.kahunas.supportingFiles.BunnyLibrary
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.KIOBunnyUploadManager
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val networkModule =
    module {
        // A factory rather than a single, so each get() returns a new builder, and changing it in
        // one Retrofit definition cannot affect the others.
        factory {
            OkHttpClient.Builder()
        }

        factory { (builder: CertificatePinner.Builder) ->
            builder.add(BuildConfig.BASE_URL.replace("https://", ""), BuildConfig.AMAZON_CERTIFICATE_PIN)
        }

        single {
            RequestInterceptor(get())
        }

        // As a single, it reads the three UUIDs from DataManager once, when RequestHeaders is
        // first resolved; later changes in DataManager do not reach this instance.
        single {
            RequestHeaders(get<DataManager>().clientUUID, get<DataManager>().trainerUUID, get<DataManager>().clientTempUUID)
        }

        single<Retrofit>(named("API")) {
            Retrofit
                .Builder()
                .baseUrl(BuildConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(get<OkHttpClient.Builder>().build())
                .build()
        }

        single<Retrofit>(named("WORKOUT")) {
            Retrofit
                .Builder()
                .baseUrl(BuildConfig.WORKOUT_URL)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(get<OkHttpClient.Builder>().build())
                .build()
        }

        single<Retrofit>(named("BUNNY")) {
            val retrofitBuilder =
                Retrofit
                    .Builder()
                    .baseUrl(BuildConfig.BUNNY_URL)
                    .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            val client: OkHttpClient.Builder = get()
            // The access key is looked up inside the interceptor, so it is read again on every
            // request rather than once when the client is built. addHeader appends to any existing
            // header of the same name instead of replacing it.
            client.addInterceptor { chain ->
                val request: Request.Builder = chain.request().newBuilder()
                request
                    .addHeader("AccessKey", KIOBunnyUploadManager.shared.getApiKey(BunnyLibrary.CheckIn))
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/*+json")
                chain.proceed(request.build())
            }
            // The three-minute read and connect timeouts apply to this client only, because its
            // builder came fresh from the factory.
            client.readTimeout(3, TimeUnit.MINUTES)
            client.connectTimeout(3, TimeUnit.MINUTES)
            retrofitBuilder.client(client.build())
            retrofitBuilder.build()
        }

        single<Retrofit>(named("HEALTH_DATA")) {
            val retrofitBuilder =
                Retrofit
                    .Builder()
                    .baseUrl(BuildConfig.HEALTH_DATA_URL)
                    .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            val client: OkHttpClient.Builder = get()
            // OkHttp runs application interceptors in the order they are added, so this
            // Content-Type header is set before RequestInterceptor rebuilds the request with its
            // query parameters and auth header.
            client.addInterceptor { chain ->
                val request: Request.Builder = chain.request().newBuilder()
                request
                    .addHeader("Content-Type", "application/json")
                chain.proceed(request.build())
            }
            client.addInterceptor(get<RequestInterceptor>())
            client.readTimeout(3, TimeUnit.MINUTES)
            client.connectTimeout(3, TimeUnit.MINUTES)
            retrofitBuilder.client(client.build())
            retrofitBuilder.build()
        }
    }
