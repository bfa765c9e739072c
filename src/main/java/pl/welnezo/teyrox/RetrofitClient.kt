/*
 * Builds one shared OkHttp client and two lazily created Retrofit proxies of ScheduleApi that
 * differ only in their base URL. Every call passes through the debug interceptor first, then the
 * HttpLoggingInterceptor, then the network, and the response comes back the same way. Both proxies
 * register the scalars converter before Gson, so String results come back as raw body text while
 * other result types are parsed from JSON.
 */
package pl.welnezo.teyrox

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://radio-data.example/"
    private const val PANEL_BASE_URL = "https://station-admin.example/"

    /**
     * At BODY level the full bodies and headers of both requests and responses go to the log.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }
    
    // DEBUG INTERCEPTOR - loguje surowe dane przed wysłaniem
    private val debugInterceptor = Interceptor { chain ->
        val request = chain.request()
        
        Log.d("Pozdro-HTTP", "=== REQUEST ===")
        Log.d("Pozdro-HTTP", "URL: ${request.url}")
        Log.d("Pozdro-HTTP", "Method: ${request.method}")
        Log.d("Pozdro-HTTP", "Headers: ${request.headers}")
        
        // Loguj surowe body
        val requestBody = request.body
        // GET requests have no body, so only POST forms reach this branch.
        if (requestBody != null) {
            val buffer = Buffer()
            // The body is written into a separate Buffer so its text can be logged here, while the
            // request itself is still passed on below.
            requestBody.writeTo(buffer)
            val rawBody = buffer.readUtf8()
            Log.d("Pozdro-HTTP", "Body RAW: $rawBody")
            Log.d("Pozdro-HTTP", "Content-Type: ${requestBody.contentType()}")
        }
        
        // proceed hands the request to the next interceptor in order, and the response is returned
        // without changes.
        val response = chain.proceed(request)
        
        Log.d("Pozdro-HTTP", "=== RESPONSE ===")
        Log.d("Pozdro-HTTP", "Code: ${response.code}")
        
        response
    }

    /**
     * Application interceptors run in the order they are added, so the raw-body log always comes
     * before the HttpLoggingInterceptor output.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(debugInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The proxy is built on first access, and Kotlin's default lazy mode makes that first build
     * synchronized across threads.
     */
    val instance: ScheduleApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ScheduleApi::class.java)
    }
    
    /**
     * It uses the same client, so panel calls get the same timeouts and logging.
     */
    val panelInstance: ScheduleApi by lazy {
        Retrofit.Builder()
            .baseUrl(PANEL_BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ScheduleApi::class.java)
    }
}
