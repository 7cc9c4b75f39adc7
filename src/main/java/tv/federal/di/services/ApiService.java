/*
 * Gathers the app's Retrofit interfaces. Three are handed in ready-made, while StatsApi is built
 * on demand against a server name given at run time. createStatsApiClient must run before
 * getStatsApi returns anything but null, and each call replaces the previous StatsApi. All
 * StatsApi instances share the one OkHttpClient made in the constructor. Static helpers supply the
 * fixed base addresses, each passed through local so a system property can redirect it.
 */
package tv.federal.di.services;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import tv.federal.data.responses.Channels;
import tv.federal.data.responses.Program;
import tv.federal.data.responses.ProgramItemResponse;
import tv.federal.online.BuildConfig;

public class ApiService {
    private final Api mApi;
    private final MediascopeApi mediascopeApi;
    private FilesApi filesApi;
    private StatsApi statsApi;

    /**
     * Shared by every StatsApi built in createStatsApiClient, so its timeouts and interceptors
     * apply to all stats servers.
     */
    private final OkHttpClient statsApiClient;

    public ApiService(Api api, MediascopeApi mediascopeApi, FilesApi filesApi) {
        mApi = api;
        this.mediascopeApi = mediascopeApi;
        this.filesApi = filesApi;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // The URL rewrite is an application interceptor and the logger a network interceptor, so
        // OkHttp runs the rewrite first and the log shows the rewritten URL. Bodies are logged
        // only in debug builds. Connecting is cut off after 10 seconds, while reads may take up to
        // 120.
        statsApiClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .addNetworkInterceptor(interceptor)
                .addInterceptor(new StatsRequestInterceptor())
                .build();
    }

    public Api getApi() {
        return mApi;
    }

    public MediascopeApi getMediascopeApi() {
        return mediascopeApi;
    }

    public FilesApi getFilesApi() {
        return filesApi;
    }

    public StatsApi getStatsApi() {
        return statsApi;
    }

    public interface Api {
        @GET("api/android/programs/day")
        Observable<List<ProgramItemResponse>> getDayProgram(@Query("date") String date, @Query("timezoneOffset") long timezoneOffset);

        @GET("api/android/program")
        Observable<Program> getProgram(@Query("id") long channelID);

        @GET
        Observable<ResponseBody> sendAdfoxTick(@Url String url);

        @GET
        Observable<Channels> getChannels(@Url String url, @Query("properties") String properties);
    }

    public interface MediascopeApi {
        /**
         * params is inserted without further encoding, so the caller must pass it already escaped.
         * The leading slash makes the path start at the root of the base address.
         */
        @GET("/V13a**{params}")
        Observable<ResponseBody> tickCounter(@Path(value = "params", encoded = true) String params);

        enum Params {
            catid, vcid, vcver,
            fts, vts, evtp, dvtp,
            adid, advid, mac, app,
            tmsec
        }
    }

    public interface StatsApi {
        /**
         * playlist and chunk have no leading slash and resolve against the base URL chosen in
         * createStatsApiClient. wmsAuthSign is left as given, and StatsRequestInterceptor later
         * turns any %3D in the final URL into =.
         */
        @GET("{playlist}")
        Observable<ResponseBody> getChunk(@Path(value = "playlist", encoded = true) String playlist, @Query(value = "wmsAuthSign", encoded = true) String authSign);

        @GET("{chunk}")
        Observable<ResponseBody> getDates(@Path(value = "chunk", encoded = true) String chunk, @Query("nimblesessionid") long nimbleSessionId, @Query(value = "wmsAuthSign", encoded = true) String authSign);
    }

    public interface FilesApi {
        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String url);
    }

    // Rebuilds the request with "%3D" decoded back to "=" in the URL
    static class StatsRequestInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            HttpUrl urlOriginal = chain.request().url();
            String url = urlOriginal.toString();
            // Example: a query value ending in %3D%3D leaves here ending in ==.
            url = url.replace("%3D", "=");
            Request.Builder newRequestBuilder = new Request.Builder().url(url);
            return chain.proceed(newRequestBuilder.build());
        }
    }

    public static String getApiUrl() {
        return local("https://media-portal.example");
    }

    public static String getMediascopeUrl() {
        return local("https://www.tns-counter.ru");
    }

    /**
     * The setting "federal.server" (a system property such as http://127.0.0.1:8080) points the
     * app's fixed server addresses at that server; unset, an address stays as given.
     */
    public static String local(String url) {
        String server = System.getProperty("federal.server");
        // The pattern matches only the scheme and host, up to the first slash, so any path after
        // them is kept and appended to the property value.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public void createStatsApiClient(String server) {
        String url = local("https://" + server);
        Retrofit statsApiRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(statsApiClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // Each call builds a fresh Retrofit instance; StatsApi objects already held by callers
        // keep their old base URL.
        statsApi = statsApiRetrofit.create(StatsApi.class);
    }

    public static class DownloadFileInterceptor implements Interceptor {
        /**
         * The constructor keeps the caller's set itself, not a copy, so later additions to it
         * reach bodies wrapped afterwards.
         */
        private final HashSet downloadProgressCallbacks;

        public DownloadFileInterceptor(HashSet downloadProgressCallbacks) {
            this.downloadProgressCallbacks = downloadProgressCallbacks;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response originalResponse = chain.proceed(request);
            ResponseBody responseBody = originalResponse.body();

            Response.Builder newResponseBuilder = originalResponse.newBuilder();
            // A response without a body passes on unchanged; otherwise the body is wrapped
            // together with the callback set.
            if (responseBody != null)
                newResponseBuilder.body(new ResponseBodyWithDownloadProgress(responseBody, downloadProgressCallbacks));

            return newResponseBuilder.build();
        }
    }
}
