/*
 * Retrofit declarations in which GET results are decoded from JSON by Gson, while String results
 * are read raw by the scalars converter. getPublicIp uses an absolute URL, so it ignores whichever
 * base URL the proxy was built with.
 */
package pl.welnezo.teyrox

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ScheduleApi {
    @GET("panel/dane/ramowka.json")
    suspend fun getSchedule(): ScheduleResponse

    @GET("panel/dane/ramowkaedm.json")
    suspend fun getScheduleEdm(): ScheduleResponse

    @GET("panel/dane/radio.json")
    suspend fun getRadioInfo(): RadioResponse

    @GET("panel/dane/ekipa.json")
    suspend fun getTeam(): TeamResponse

    @GET("https://api.ipify.org")
    suspend fun getPublicIp(): String

    /**
     * The defaults for f and kanal mean callers pass only content, signature and ip.
     */
    @FormUrlEncoded
    @POST("redpanel.php")
    suspend fun sendGreetingMain(
        @Field("f") function: String = "pozdro_send",
        @Field("tresc") content: String,
        @Field("podpis") signature: String,
        @Field("ip") ip: String,
        @Field("kanal") channel: String = "2"
    ): String

    @FormUrlEncoded
    @POST("panel/skrypty/pozdro-ajax.php")
    suspend fun sendGreetingEdm(
        @Field("od") signature: String,
        @Field("tresc") content: String,
        @Field("countdown") countdown: Int
    ): String
}
