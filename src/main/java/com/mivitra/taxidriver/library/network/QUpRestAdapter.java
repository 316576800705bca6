/*
 * Builds Retrofit service proxies on OkHttp, with RxJava2 call adapters and Gson conversion. The
 * three-argument createApi targets either the server location stored in DeviceDB or a Google Maps
 * host, where LocationDB picks the China or global host. That variant also registers adapters for
 * map responses and adds a language header and a request-id header. The other two variants target
 * DeviceDB's server or a URL the caller supplies, and they register only the fleet adapter. All
 * three use getHttpClient, and each call builds a new client and Retrofit instance.
 */
package com.mivitra.taxidriver.library.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.braintreepayments.api.internal.TLSSocketFactory;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.mivitra.mapprovider.database.LocationDB;
import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.DistanceMatrixResponse;
import com.mivitra.mapprovider.model.PlaceDetailAutocomplete;
import com.mivitra.mapprovider.model.PlaceDetailResponse;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.network.response.FleetResponse;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class QUpRestAdapter {

    private static String server(Context context, boolean isChina, boolean server){
        String url;
        if (server) {
            url = DeviceDB.getInstance(context).getServerLocation();
        } else {
            url = isChina ? "https://maps.google.cn" : "https://maps.googleapis.com";
        }
        return url;
    }

    public static <S> S createApi(final Context context, Class<S> service, boolean server) {
        LocationDB locationDB = LocationDB.getInstance(context);
        boolean isChina = locationDB.isInChina();
        String url = server(context, isChina, server);

        GsonBuilder builder = new GsonBuilder();
        // Under this policy a field named travelTime maps to the JSON key travel_time, unless a
        // type adapter registered below handles that type.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        builder.registerTypeAdapter(PlaceDetailResponse.class, new PlaceDetailResponse.PlaceDetailResponseTypeAdapter());
        builder.registerTypeAdapter(DirectionResponse.class, new DirectionResponse.DirectionResponseTypeAdapter());
        builder.registerTypeAdapter(DistanceMatrixResponse.class, new DistanceMatrixResponse.DistanceMatrixResponseTypeAdapter());
        builder.registerTypeAdapter(PlaceDetailAutocomplete.class,new PlaceDetailAutocomplete.PlaceDetailAutocompleteTypeAdapter());

        // isChina is captured once, when createApi is called, so a proxy keeps its header
        // behaviour even if the location stored in LocationDB changes later.
        Interceptor interceptor = chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            if (!isChina) {
                // For example, under an English default locale this sends "en".
                requestBuilder.addHeader("language", Locale.getDefault().getLanguage());
            }
            // A new UUID is made for each request, so every call gets its own id.
            requestBuilder.addHeader("x-request-id", UUID.randomUUID().toString());
            return chain.proceed(requestBuilder.build());
        };

        // getHttpClient returns a new builder on each call, so adding this interceptor does not
        // affect clients made elsewhere.
        OkHttpClient.Builder httpClient = getHttpClient();
        httpClient.addInterceptor(interceptor);

        // Retrofit's baseUrl throws on a null or malformed URL, and also when a URL with a path
        // does not end in '/'. In any of these cases build fails here.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(builder.create()))
                .build();

        return retrofit.create(service);
    }

    /**
     * No naming policy is set, so JSON keys must match Java field names, except for FleetResponse,
     * which has its own adapter.
     */
    public static <S> S createApi(Context context, Class<S> service) {
        Interceptor interceptor = chain -> {
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("x-request-id", UUID.randomUUID().toString());
            return chain.proceed(builder.build());
        };
        OkHttpClient.Builder httpClient = getHttpClient().addInterceptor(interceptor);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(FleetResponse.class, new FleetResponse.FleetResponseTypeAdapter());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(DeviceDB.getInstance(context).getServer())
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build();

        return retrofit.create(service);
    }

    /**
     * Takes its base URL from newServer instead of DeviceDB, so no Context is needed.
     */
    public static <S> S createApi(Class<S> service, String newServer) {
        Interceptor interceptor = chain -> {
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("x-request-id", UUID.randomUUID().toString());
            return chain.proceed(builder.build());
        };
        OkHttpClient.Builder httpClient = getHttpClient().addInterceptor(interceptor);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(FleetResponse.class, new FleetResponse.FleetResponseTypeAdapter());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(newServer)
                .client(httpClient.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build();

        return retrofit.create(service);
    }

    @NonNull
    public static OkHttpClient.Builder getHttpClient() {
        // Connect, write and read timeouts are each 20 seconds. The logging interceptor is set to
        // NONE, so it logs nothing.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(
                        HttpLoggingInterceptor.Level.NONE))
                .readTimeout(20, TimeUnit.SECONDS);

        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore loads the platform's default trusted certificate
            // authorities.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp's sslSocketFactory takes exactly one X509TrustManager. If there is any other
            // shape, this throws, the catch below runs, and the builder keeps OkHttp's default TLS
            // setup.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException(
                        "Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            // Pairing the socket factory with the trust manager lets OkHttp verify server
            // certificate chains.
            httpClient.sslSocketFactory(new TLSSocketFactory(), trustManager);


        } catch (Throwable e) {
            // do nothing
        }
        // The builder is returned unbuilt so callers can add interceptors before calling build.
        return httpClient;
    }
}
