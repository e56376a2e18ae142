package caldevex.sdk

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import caldevex.sdk.services.AppService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Network Module shared by the SDK
 *
 * Set Header value
 * Set up Scheduler and Thread
 * Resolve ApiService and HttpClient and create it
 */
class NetworkModule {
    companion object {
        /**
         * This builder is shared. Interceptors added to it stay for every client built from it
         * later.
         */
        private val okHttpBuilder = OkHttpClient.Builder()

        /**
         * A single thread runs work on this scheduler one task at a time, in order.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        /**
         * Built on first access. A later change to baseUrl or to the builder does not reach this
         * instance.
         */
        val provider: ApiService by lazy {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
                .create(ApiService::class.java)
        }

        fun getClientBuilder() = okHttpBuilder
        fun getScheduler() = scheduler

        /**
         * Called once, from the lazy provider. Each call adds another interceptor to the shared
         * builder.
         */
        private fun createHttpClient(): OkHttpClient {
            // Adds the auth token and disables caching on every request
            getClientBuilder().addInterceptor(Interceptor { chain ->
                val request = chain.request()?.newBuilder()
                    ?.addHeader("Authorization", "Token token=${AppService.getAuthToken()}")!!
                    .addHeader("Cache-Control", "no-cache")
                    ?.build()
                // The token is read each time a request is built, so a new token applies from the
                // next request on.
                chain.proceed(request)
            })
            return getClientBuilder().build()
        }
    }
}
