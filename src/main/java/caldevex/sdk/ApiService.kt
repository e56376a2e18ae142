/*
 * Retrofit endpoints: each POSTs its body to a versioned path and returns a cold RxJava
 * Observable.
 */
package caldevex.sdk

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Api Service
 *
 */

interface ApiService {
    @JvmSuppressWildcards
    @POST("v3/licenses/authenticate")
    fun authenticateLicense(@Body body: JsonObject): Observable<JsonElement>

    @JvmSuppressWildcards
    @POST("v4/events")
    fun postEvents(@Body body: JsonObject): Observable<Unit>

    /**
     * Takes a String body, the form DefaultEventSink.sendWaypoints returns.
     */
    @JvmSuppressWildcards
    @POST("v5/waypoints")
    fun postWaypoints(@Body body: String): Observable<Unit>
}
