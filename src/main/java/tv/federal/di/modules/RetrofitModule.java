/*
 * Builds the three Retrofit interfaces the app uses. The main API and the Mediascope API share one
 * OkHttpClient created in the constructor, with fixed timeouts and the logging interceptor; the
 * files API gets its own client carrying a download interceptor fed with the listener set. The
 * main API parses JSON with Gson, using a custom deserializer that picks an IChannelSource
 * subclass from each object's type field.
 */
package tv.federal.di.modules;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.federal.data.responses.IChannelSource;
import tv.federal.data.responses.NativeSource;
import tv.federal.data.responses.ValvoroSource;
import tv.federal.data.responses.WebviewSource;
import tv.federal.di.services.ApiService;
import tv.federal.online.BuildConfig;

public class RetrofitModule {

    /**
     * Created once per module in the constructor and reused by provideApi and
     * provideMediascopeApi.
     */
    private final OkHttpClient httpClient;
    /**
     * BODY level logs full request and response bodies for every call on this client; only debug
     * builds log.
     */
    private final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

    public RetrofitModule() {
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // Connect timeout 60 s and read timeout 30 s; the interceptor's level is set first, before
        // the client is built.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
    }

    public ApiService.Api provideApi() {
        GsonBuilder builder = new GsonBuilder();

        // Lets Gson fill values declared as the IChannelSource interface, which it cannot
        // instantiate on its own.
        builder.registerTypeAdapter(IChannelSource.class, new JsonDeserializer<IChannelSource>() {
            @Override
            public IChannelSource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                JsonObject jobject = json.getAsJsonObject();
                // The type field is required: if it is absent, get returns null and getAsString
                // throws, failing the parse of that response.
                String type = jobject.get("type").getAsString();

                switch (type) {
                    case "native":
                        JsonElement streamHQ = jobject.get("streamHQ");
                        // streamHQ is optional: absent or JSON null both give a null URL, and any
                        // other value is read as a string.
                        String streamHQUrl = streamHQ == null || streamHQ.isJsonNull() ? null : streamHQ.getAsString();
                        JsonElement defaultStream = jobject.get("defaultStream");
                        // A missing or unknown default stream type leaves it null
                        NativeSource.StreamType streamType = null;
                        try {
                            streamType = NativeSource.StreamType.valueOf(defaultStream.getAsString());
                        } catch (Exception e) {
                        }
                        // streamSQ, startAsValvoro and sendStats are required; a missing one
                        // throws.
                        return new NativeSource(jobject.get("streamSQ").getAsString(),
                                streamHQUrl,
                                streamType,
                                jobject.get("startAsValvoro").getAsBoolean(),
                                jobject.get("sendStats").getAsBoolean());
                    case "valvoro":
                        // Example: an object with type valvoro and config c yields a ValvoroSource
                        // built from c; a missing config throws.
                        return new ValvoroSource(jobject.get("config").getAsString());
                    case "webview":
                        return new WebviewSource(jobject.get("url").getAsString());
                    default:
                        // Any other type string yields null instead of an exception, so a parsed
                        // list of sources may contain null entries.
                        return null;
                }
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiService.getApiUrl())
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(builder.create()))
                .build();

        return retrofit.create(ApiService.Api.class);
    }

    /**
     * No converter factory is added, so this interface's methods can only use body types Retrofit
     * handles by default, such as ResponseBody or Void.
     */
    public ApiService.MediascopeApi provideMediascopeApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiService.getMediascopeUrl())
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(ApiService.MediascopeApi.class);
    }

    @SuppressWarnings("unchecked")
    public ApiService.FilesApi provideFilesApi(HashSet mListeners) {
        // A separate client, so the download interceptor applies only to file requests; it has the
        // same timeouts but no logging interceptor.
        OkHttpClient retrofitClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new ApiService.DownloadFileInterceptor(mListeners))
                .build();

        // No call adapter or converter is added, so only Retrofit's built-in Call and body types
        // apply; Retrofit requires a base URL, so a fixed one is set.
        Retrofit mRetrofit = new Retrofit.Builder()
                .client(retrofitClient)
                .baseUrl("http://localhost/")
                .build();

        return mRetrofit.create(ApiService.FilesApi.class);
    }
}
