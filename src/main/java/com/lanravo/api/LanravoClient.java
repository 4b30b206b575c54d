package com.lanravo.api;

import android.content.Context;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.storage.LanravoPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit.RestAdapter;

/**
 * Static helpers that point RestAdapter builders at the game or payment endpoints and install the
 * shared OkHttp client.
 */
public class LanravoClient {

	/**
	 * Throwing here stops reflection from making an instance as well.
	 */
	private LanravoClient(){
		throw new RuntimeException("LanravoClient should only be used statically");
	}

	/**
	 * Sets up the Rest Adaptor with the lanravo Url to allow requests
	 *
	 *
	 * @param builder       The rest adapter builder to setup the url
	 * @param preferences   The LanravoPreferences to get the URL
	 * @param context       The context of the application
	 */
    public static void setup(RestAdapter.Builder builder, LanravoPreferences preferences, final Context context) {
        builder.setEndpoint(preferences.getLanravoGameUrl());
    }

	/**
	 * Sets up the Rest Adaptor with the transactions Url to allow requests
	 *
	 *
	 * @param builder       The rest adapter builder to setup the url
	 * @param preferences   The LanravoPreferences to get the URL
	 * @param context       The context of the application
	 */
    public static void setupTransactions(RestAdapter.Builder builder, LanravoPreferences preferences, final Context context) {
        builder.setEndpoint(preferences.getLanravoPaymentUrl());
    }

	/**
	 * Gets an instance of the LanravoApi
	 *
	 * @param restAdapter       The rest adapter to get the API instance from
	 */
    public static LanravoApi getApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(LanravoApi.class);
    }

	/**
	 * Gets an instance of the PaymentApi
	 *
	 * @param restAdapter       The rest adapter to get the API instance from
	 */
    public static PaymentApi getPaymentApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(PaymentApi.class);
    }

    /**
	 * Gets an instance of the UserApi
	 *
	 * @param restAdapter       The rest adapter to get the API instance from
	 */
    public static UserApi getUserApiInstance(RestAdapter restAdapter) {
        return restAdapter.create(UserApi.class);
    }

	/**
	 * Sets the Retrofit client with the Lanravo interceptor, certificate pinning and timeouts
	 *
	 *
	 * @param builder       The rest adapter builder add a client to
	 * @param apiCommon     The apiCommon (unused)
	 * @param preferences   The LanravoPreferences
	 */
	public static void setClientRetry(RestAdapter.Builder builder, ApiCommon apiCommon, LanravoPreferences preferences) {
        OkHttpClient.Builder builderOkHttp = new OkHttpClient.Builder();
        OkHttpClient client;

        // The result is ignored, so the same pins apply in every environment.
        preferences.isProductionEnvironment();
        // Several hashes per host pattern mean a connection passes if any one certificate in the
        // chain matches. A server certificate outside the set fails the TLS handshake.
        final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.gameserver.example", "sha256/kWHniJIDfk68gxsXLlFxt8VTFQVs/NU6GWXIuk6JOIc=")
                .add("*.gameserver.example", "sha256/HnuS3KH4cv7KyV+Vba5v9uIeLr59JBKpcBbBTSRJLgY=")
                .add("*.gameserver.example", "sha256/HcIbtDCc9dQKfgK1C2tbdkBA/J/3SndvLiO4liLcueI=")
                .add("*.gameserver.example", "sha256/xGp852vt/Vr/dmXXEqpfAa/V2Alyv/IXLxAyoOuILeU=")
                .add("*.ts.gameserver.example", "sha256/kWHniJIDfk68gxsXLlFxt8VTFQVs/NU6GWXIuk6JOIc=")
                .add("*.ts.gameserver.example", "sha256/HnuS3KH4cv7KyV+Vba5v9uIeLr59JBKpcBbBTSRJLgY=")
                .build();

        builderOkHttp.certificatePinner(certificatePinner);

        // The shared LanravoInterceptor singleton adds the headers and does the retrying.
        builderOkHttp.interceptors().add(new LanravoInterceptor.Creator().create());
        // Retries are handled by LanravoInterceptor instead of OkHttp
        builderOkHttp.retryOnConnectionFailure(false);
        //Add timeout
        builderOkHttp.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // 30 second connect, read and write timeouts apply to each attempt, so one retried call
        // can take several times as long.
        client = builderOkHttp.build();

        // React Native networking is given the same client, so its requests also pass through the
        // interceptor and the pinning.
        OkHttpClientProvider.replaceOkHttpClient(client);

        builder.setClient(new Ok3Client(client));
    }
}
