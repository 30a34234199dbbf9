/*
 * Builds and caches one Retrofit service for the translation endpoint, keyed by the current host.
 * Each call to getService builds a base URL from ServerHost and compares it with the one the
 * cached service was built for. When the host has changed, it rebuilds both the OkHttp client and
 * the service. Credentials are added per request by an interceptor and are not fixed in the
 * client.
 */
package unnamed;

import com.selviro.ai.constant.Key;
import com.selviro.ai.data.request.Text;
import com.selviro.ai.data.response.AzureTranslationResponse;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit client of the Microsoft Translator REST API (POST {base}/translate?api-version=3.0
 * &from=..&to=.., body [{"Text": ..}]). Requests carry the Azure key and region from Key. The
 * base URL is https://HOST/ on ServerHost, as the module's other clients.
 */
public class TranslatorApiClient {

    public interface TranslatorService {
        /**
         * The path is appended to the base URL, which ends in a slash as Retrofit requires.
         */
        @POST("translate")
        Call<List<AzureTranslationResponse>> translate(@Query("api-version") String apiVersion,
                                                       @Query("from") String from,
                                                       @Query("to") String to,
                                                       @Body List<Text> texts);
    }

    /**
     * Both fields are shared by all callers and only touched inside the synchronized getService.
     */
    private static TranslatorService service;
    private static String serviceBaseUrl;

    public static synchronized TranslatorService getService() {
        String baseUrl = "https://" + ServerHost.getHost() + "/";
        // The service is rebuilt only on first use or after a host change; otherwise every caller
        // gets the same instance.
        if (service == null || !baseUrl.equals(serviceBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder()
                                .header("Content-Type", "application/json");
                        // Key and region are read on each request, so changed values take effect
                        // without a rebuild. A null key or region just leaves that header out.
                        String key = Key.getAzureRegionApiKey();
                        if (key != null) {
                            builder.header("Ocp-Apim-Subscription-Key", key);
                        }
                        String region = Key.getAzureRegion();
                        if (region != null) {
                            builder.header("Ocp-Apim-Subscription-Region", region);
                        }
                        return chain.proceed(builder.build());
                    })
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(TranslatorService.class);
            serviceBaseUrl = baseUrl;
        }
        return service;
    }
}
