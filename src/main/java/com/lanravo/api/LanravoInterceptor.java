package com.lanravo.api;

import android.os.Build;
import android.support.annotation.NonNull;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RequestInterceptor;

/**
 * Adds the Lanravo headers through both Retrofit and OkHttp. The retry loop runs only for hosts
 * ending in .gameserver.example, or when a request to another host throws. All state apart from
 * the auth header is static and shared by every instance.
 */
public class LanravoInterceptor implements RequestInterceptor, okhttp3.Interceptor {

	public static final String TAG = "LANRAVO_INTERCEPTOR";
	/**
	 * Default wait in milliseconds between server attempts; a X-Lanravo-Retry-After header replaces
	 * it.
	 */
	private static final int RETRY_DEFAULT = 1500;
	/**
	 * Exceptions allow 3 attempts in total; 401 token refreshes allow 2.
	 */
	private static final int MAX_SERVER_ATTEMPTS = 3;
	private static final int MAX_API_ATTEMPTS = 2;
	private static final String[] NO_RETRY_ERRORS = {
		"JOIN_NEEDS_FULL_REG", "INVALID_JOINTOURNAMENT_REQUEST", 
		"JOIN_ALREADY_PLAYING_SYNC", "JOIN_INSUFFICIENT_FUND",
		"DEPOSIT_ERROR", "DEPOSIT_DUPLICATE_PAYMENT_INFO", "OFFER_EXPIRED",
		"DEPOSIT_BAD_OFFER", "DEPOSIT_PROMO_INVALID", "DEPOSIT_PENDING_WITHDRAWAL",
		"CREDIT_CARD_DEPOSIT_DISABLED", "INVALID_USER_ID", "PARAMETER_VALIDATION_ERROR"
	};
	private String mAuth;
	
	private static String location;

    private static String gameId;
    private static String deviceId;
	private static String fingerPrint;
	private static String altFingerPrint;
    private static String MACAddress;
    private static String serverURL;
    private static String acceptLanguage;
    private static String packageId;
    private static ApiCommon apiCommon;

	/**
	 * One permit, so only one forced location refresh can run at a time.
	 */
	private static Semaphore sLocationSemaphore = new Semaphore(1);

	public static class Creator implements NetworkInterceptorCreator {
		private static LanravoInterceptor sLanravoInterceptor;

		@Override
		public Interceptor create() {
			// Creation is not synchronized; two threads racing here can each build their own
			// interceptor.
			if (sLanravoInterceptor == null) {
				sLanravoInterceptor = new LanravoInterceptor();
			}
			return sLanravoInterceptor;
		}
	}

	/**
	 * Adds the Lanravo headers to Retrofit requests.
	 *
	 * @param request
	 */
	@Override
	public void intercept(RequestInterceptor.RequestFacade request) {
		request.addHeader("Authorization", getAuthHeader());
		String updatedLocation = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
		if (updatedLocation != null) {
			request.addHeader("X-Lanravo-Location", updatedLocation);
		}
		LanravoPreferences preferences = LanravoPreferences.instance();
		request.addHeader("X-Lanravo-Fingerprint", fingerPrint);
		String alternateFingerPrint = altFingerPrint;
		if (alternateFingerPrint != null) {
			request.addHeader("X-Lanravo-Alternate-Fingerprint", alternateFingerPrint);
		}
		request.addHeader("X-Lanravo-Ota-Version", preferences.getOTAVersion());
		request.addHeader("X-Lanravo-Sdk-Version", "22.0.18.1077");
		request.addHeader("X-Lanravo-Device-Id", deviceId);
		request.addHeader("X-Lanravo-Platform", "Android");
		request.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
		request.addHeader("X-Lanravo-Device", Build.MODEL);
		request.addHeader("X-Lanravo-Game", gameId);
		request.addHeader("X-Lanravo-Android-Package-Id", packageId);
		request.addHeader("Accept-Language", acceptLanguage);
	}

	/**
	 * Adds the Lanravo headers to OkHttp requests to Lanravo hosts and retries failed requests
	 *
	 * @param chain
	 * @return Response
	 * @throws IOException
	 */
	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		Request original = chain.request();
		String host = original.url().host();
		// A host of "", "null" or "undefined" gets a synthetic response with code 0 and is never
		// sent. host() is read before the null check on url().
		if(original.url() == null || host.equals("") || host.equals("null") || host.equals("undefined")) {
			ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Invalid request, please try again");
			return new Response.Builder().code(0).protocol(Protocol.HTTP_1_1).message("LanravoInterceptor Failure").body(body).request(original).build();
		} else if (!host.endsWith(".gameserver.example")) {
			try {
				Response response = chain.proceed(original);
				ContraUtils.log(getClass().getSimpleName(), "d", String.format("REQUEST %s", original.url().toString()));
				ContraUtils.log(getClass().getSimpleName(), "d", String.format("RESPONSE %d", response.code()));
				// A response from another host is returned as it is, without the Lanravo headers.
				// Only an IOException falls through to the retry loop below.
				if (response != null) {
					return response;
				}
				ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
				return new Response.Builder().code(0).protocol(Protocol.HTTP_1_1).message("LanravoInterceptor Failure").body(body).request(original).build();

			} catch(IOException e){
				//Let this fall through and be handled by code below
			}
		}

		Response response = null;
        int apiAttemptCount = 1;
		int serverAttemptCount = 1;
		int retryDelayInMili = RETRY_DEFAULT;
		while (serverAttemptCount <= MAX_SERVER_ATTEMPTS && apiAttemptCount <= MAX_API_ATTEMPTS) {
			try {
                // Headers are rebuilt on every attempt so a refreshed token or location is picked
                // up.
                Request request = addLanravoHeaders(original);
                // The token used for this attempt is recorded so a later 401 can be matched
                // against it.
                String authHeader = getAuthHeader();
				// The answer of an earlier attempt is closed, or its connection would leak.
				if (response != null) {
					response.close();
				}
				response = chain.proceed(request);

				if (response.headers() != null) {
					String retryHeaderValue = null;

					if (response.header("X-Lanravo-Retry-After") != null) {
						retryHeaderValue = response.header("X-Lanravo-Retry-After");
						// Integer.valueOf throws on a value that is not a number; the catch below
						// then counts it as a server failure.
						retryDelayInMili = Integer.valueOf(retryHeaderValue);
					}
					// Success or an error that retrying will not fix, do not retry
					if ((response.code() >= 200 && response.code() < 300) || isDeclinedDepositResponse(response) || isNonRetryErrorResponse(response)) {
						break;
					}
					if (response.code() == 401) {
						// Only the thread whose token is still current refreshes it. Others retry
						// with the new token and use up no API attempt, so repeated 401s after
						// another thread's refresh keep looping until the tokens match.
						if (authHeader.equals(getAuthHeader())) {
							// status code was 401 and we own the most recent auth header so lets refresh our token
							apiCommon.refreshToken();
							apiAttemptCount += 1;
						}
						continue;
					}
					if (response.code() != 403 && isStaleLocationResponse(response)) {
						// Refresh the location and retry once
						ContraUtils.log(getClass().getSimpleName(), "i", "Received Stale Location Error");
						// The thread that gets the permit starts the refresh, and the callback
						// releases the permit. Other threads block on the acquire below until that
						// happens, and then release the permit straight away.
						if (sLocationSemaphore.tryAcquire()) {
							LanravoApplicationDelegate.getLocationUtils().getForceUpdatedLocation(locationState -> sLocationSemaphore.release());
						}
						// Only one thread will grab the location at a time, but we need other threads to wait for it to be updated.
						sLocationSemaphore.acquireUninterruptibly();
						location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
						sLocationSemaphore.release();
						ContraUtils.log(getClass().getSimpleName(), "i", String.format("Retry Location Header: %s", original.header("X-Lanravo-Location")));
						request = addLanravoHeaders(original);
						// This resent response breaks out of the loop at the final break whatever
						// its status.
						response.close();
						response = chain.proceed(request);
					}
				}

			} catch (Exception e) {
				ContraUtils.log(getClass().getSimpleName(), "e", e, "Request failed; request"+": "+original.toString());

				// For example, with 3 allowed attempts, failures on attempts 1 and 2 sleep and
				// retry, and a failure on attempt 3 throws.
				if(++serverAttemptCount <= MAX_SERVER_ATTEMPTS) {
					try {
						Thread.sleep(retryDelayInMili);
						continue;
					} catch (InterruptedException e1) {
						ContraUtils.log(getClass().getSimpleName(), "e", e1, "Interrupted Exception");
					}
				}
				throw new IOException(e.getMessage(), e);
			}
			break;
		}
		// A 401 after both API attempts ends the loop with that 401 response; the body below is
		// used only when no response was ever obtained.
		if (response != null) {
			return response;
		}
		ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
		return new Response.Builder().code(0).protocol(Protocol.HTTP_1_1).body(body).message("LanravoInterceptor Failure").request(original).build();
	}

	/**
     * addLanravoHeaders attaches Lanravo Headers to retrofit requests. A request to another host
     * (retried after an IOException) is sent as it is, without them.
     *
     * @param request
     *
     * @return request built using inputted request and attached headers.
     **/
    private Request addLanravoHeaders(Request request) {
		if (!request.url().host().endsWith(".gameserver.example")) {
			return request;
		}
		LanravoPreferences preferences = LanravoPreferences.instance();
		Request.Builder headerBuilder = request.newBuilder();
		String updatedLocation = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
		if (updatedLocation != null) {
			// header() replaces any existing value, so a retry never sends a header twice.
			headerBuilder = headerBuilder.header("X-Lanravo-Location", updatedLocation);
		}
		if (altFingerPrint != null) {
			headerBuilder = headerBuilder.header("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
		}
		Request finalRequest = headerBuilder
				.header("Authorization", getAuthHeader())
				.header("X-Lanravo-Fingerprint", fingerPrint)
				.header("X-Lanravo-Sdk-Version", "22.0.18.1077")
				.header("X-Lanravo-Ota-Version", preferences.getOTAVersion())
				.header("X-Lanravo-Device-Id", deviceId)
				.header("X-Lanravo-Platform", "Android")
				.header("X-Lanravo-OS-Version", Build.VERSION.RELEASE)
				.header("X-Lanravo-Device", Build.MODEL)
				.header("Content-Type", "application/json")
				.header("X-Lanravo-Game", gameId)
				.header("X-Lanravo-Android-Package-Id", packageId)
				.header("Accept-Language", acceptLanguage)
				.build();

		ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "addLanravoHeaders complete -> [Game: %s, %s]", gameId, finalRequest.url()));
		return finalRequest;
	}

	/**
	 * This method checks to see if the response contains the error for stale location.
	 *
	 * @param response
	 * @return
	 */
	private boolean isStaleLocationResponse(Response response) {
		if (response.code() != 409) {
			return false;
		}
		com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
		if (error == null) {
			return false;
		}
		return "JOIN_STALE_LOCATION".equals(error.name) || "JOIN_NO_LOCATION".equals(error.name) || "JOIN_NO_CASH_LOCATION".equals(error.name);
	}
	
	/**
	 * Checks whether or not the failure is a declined deposit.
	 * 
	 * @param response
	 * @return
	 */
	private boolean isDeclinedDepositResponse(Response response){
		if (response.code() != 422) {
			return false;
		}
		com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
		if (error == null) {
			return false;
		}
		return "DEPOSIT_ERROR".equals(error.name);
	}

	/**
	 * Checks whether the response carries one of the errors that are not worth retrying.
	 * @param response
	 * @return
	 */
	private boolean isNonRetryErrorResponse(Response response){
		// Any error name in NO_RETRY_ERRORS stops retrying, whatever the status code.
		com.lanravo.model.Error error = com.lanravo.model.Error.fromResponse(response);
		if (error == null) {
			return false;
		}
		String errorName = error.name;
		for (String name : NO_RETRY_ERRORS) {
			// A parsed error with a null name throws here; inside intercept that is counted as a
			// server failure.
			if (errorName.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param authHeader
	 *            the authHeader to set
	 */
	public synchronized void setAuthHeader(String authHeader) {
		mAuth = authHeader;
	}

	/**
	 * @return the authHeader
	 */
	public synchronized String getAuthHeader() {
		return mAuth;
	}
	
	/**
	 * @param packageId unique identifer for the application being used.
	 */
	public void setPackageId(String packageId) {
		// Assigns the static field, so the value is shared by every instance.
		this.packageId = packageId;
	}
	
	/**
	 * @param gameId the gameId to set
	 */
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @param deviceId the device Id to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	
	/**
	 * @param fingerPrint the fingerPrint to set
	 */
	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	/**
	 * @param altFingerPrint the new alternate fingerprint
	 */
	public void setAltFingerPrint(String altFingerPrint) {
		LanravoInterceptor.altFingerPrint = altFingerPrint;
	}

	/**
	 * Set the MAC address of the device
	 * 
	 * @param macAddress
	 */
    public void setMACAddress(String macAddress) {
    	this.MACAddress = macAddress;
    }
    
	/**
	 * @param acceptLanguage the acceptLanguage to set
	 */
	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

    /**
     * Change the server url
     * @param serverURL the serverURL to set
     */
    public void setServerURL(String serverURL) {
    	this.serverURL = serverURL;
    }

	/**
	 *
	 * @param apiCommon
	 */
	public void setApiCommon(ApiCommon apiCommon)
	{
		this.apiCommon = apiCommon;
	}

	/**
	 * ETagInterceptor sends stored eTags as if-none-match headers and stores the eTags
	 * returned by the server.
	 */
	@Singleton
	public static class ETagInterceptor implements Interceptor {
		private static final String IF_NONE_MATCH = "if-none-match";
		private static final String E_TAG = "ETag";

		@Inject
		@NonNull
		LanravoAssetManager mAssetManager;

		@Inject
		@NonNull
		PreferencesManager.LanravoManager mLanravoManager;

		@Inject
		ETagInterceptor() {}

		@Override
		public Response intercept(@NonNull Chain chain) throws IOException {
			Request request = chain.request();
			String url = request.url().toString();

			Request.Builder builder = request.newBuilder();

			// The URL is the cache key, so query parameters are part of it.
			if (mLanravoManager.hasETag(url)) {
				String eTag = mLanravoManager.getETag(url);

				builder.addHeader(IF_NONE_MATCH, eTag);
			}

			// Actually proceed with resolving the chain
			request = builder.build();
			Response response = chain.proceed(request);

			String etag = response.header(E_TAG);
			// Empty ETags are not stored, so a later request never sends an empty if-none-match
			// header.
			if (etag != null && !etag.equals("")) {
				mLanravoManager.updateETag(url, etag);
			}

			return response;
		}
	}
}
