/*
 * Supplies the device location as a "latitude,longitude,timestamp" string, cached in the static
 * sLastLocation that both the outer class and LocationUpdateManager read and write.
 * getLastLocation returns the cache while its timestamp parses and lies in the past. Otherwise,
 * when fine location is granted, it blocks on LocationUpdateManager.getLocation. That takes the
 * newest last-known fix among all providers or falls back to the location saved in preferences.
 * getForceUpdatedLocation asks for the permission, then subscribes to one shared observable that
 * requests a single fresh fix on a background HandlerThread, caches it and gives up after five
 * seconds.
 */
package com.lanravo.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.Rx.RxJavaHelper;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocationUtils {
    private final static String TAG = "LOCATION_UTILS";
    /**
     * Used from several threads through the shared singleton, so each use holds its lock. Its
     * fixed GMT zone makes the trailing 'Z' correct.
     */
    private final static SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    /**
     * Field-injected, so it is set only after the constructor returns and is not used there.
     */
    @Inject
    @NonNull PermissionUtils mPermissions;

    private final LocationUpdateManager mUpdateManager;

    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Static, so every instance and the nested LocationUpdateManager share one cached string.
     */
    private static String sLastLocation;

    @Inject
    LocationUtils(Context context, PreferencesManager.LanravoManager lanravoPreferences) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mUpdateManager = new LocationUpdateManager(locationManager, lanravoPreferences);
    }

    @Nullable
    public String getLastLocation () {
        if (sLastLocation != null && isValidTimestamp()) { //if the timestamp is not valid, discard the cached location
            return sLastLocation;
        }

        // getLocation returns any non-null cache as is, so clearing it here is what forces a new
        // lookup.
        sLastLocation = null; //Resets the cached location because its timestamp is not valid

        //Only look up the location when the fine location permission is granted
        if (mPermissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Blocks the calling thread until a provider fix or the stored preference value is
            // available.
            return mUpdateManager.getLocation();
        }

        return null;
    }

    private Boolean isValidTimestamp () {
        if (sLastLocation != null) {
            ContraUtils.log(TAG, "d", "Location: " + sLastLocation);
            // locationToString formats with no locale, so coordinates keep '.' decimals and a
            // value it wrote splits into exactly three parts; any other shape is treated as
            // invalid.
            String[] locationParts = sLastLocation.split(",");

            if (locationParts.length == 3) {
                ContraUtils.log(TAG, "d", "Location timestamp: " + locationParts[locationParts.length - 1]);

                try {
                    Date myDate;
                    synchronized (ISO_DATE_FORMAT) {
                        myDate = ISO_DATE_FORMAT.parse(locationParts[locationParts.length - 1]);
                    }
                    Date now = new Date();
                    ContraUtils.log(TAG, "d", "Location timestamp is past: " + myDate.before(now));
                    // Values written by locationToString carry their write time, so a cached value
                    // from earlier passes. A parse failure falls through to false, and the caller
                    // drops the cache.
                    return myDate.before(now);
                } catch (ParseException e) {
                }
            }
        }
        return false;
    }

    public void getForceUpdatedLocation (@NonNull Consumer<String> consumer) {
        mPermissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, (permission, hasPermission) -> {
            if (!hasPermission) {
                try {
                    consumer.accept(null); // Emit something so that any regular request still goes through
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The observable is shared, so callers subscribing while a request is in flight get
            // the same fix instead of starting another. Errors, including the timeout, are
            // replaced by RxJavaHelper's fallback before reaching the consumer.
            mUpdateManager.getLocationUpdateObservable().subscribe(consumer);
        });
    }

    @SuppressLint("MissingPermission")
    static class LocationUpdateManager {
        /**
         * Milliseconds allowed for a fresh fix before the update observable errors.
         */
        private static final int LOCATION_UPDATE_TIMEOUT = 5000;
        private static final String LOCATION_HANDLER_THREAD = "location.handlerThread";

        private final PreferencesManager.LanravoManager mLanravoPreferences;
        private final LocationManager mLocationManager;
        private final Observable<String> mUpdateObservable;
        private HandlerThread mHandlerThread = null;

        LocationUpdateManager(LocationManager locationManager, PreferencesManager.LanravoManager lanravoPreferences) {
            mLanravoPreferences = lanravoPreferences;
            mLocationManager = locationManager;

            // Operator order matters. The timeout bounds the wait for the fix. The cache write and
            // handler thread shutdown run on each request, whether it completes, errors or is
            // disposed. share() merges concurrent subscribers into one request and starts a fresh
            // one after all have finished. onErrorResumeNext sits after share, so each subscriber
            // gets the fallback separately.
            mUpdateObservable = Observable.create(getLocationObservableOnSubscribe())
                    .map(locationToString())
                    .timeout(LOCATION_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .doOnNext(lastLocation -> sLastLocation = lastLocation)
                    .doFinally(this::quitHandlerThreadSafely)
                    .doFinally(logLocation("getLocationUpdateObservable"))
                    .share()
                    .onErrorResumeNext(RxJavaHelper.getNullObservable());
        }

        @NonNull
        private ObservableOnSubscribe<Location> getLocationObservableOnSubscribe() {
            return observableEmitter -> {
                LanravoLocationListener locationListener = new LanravoLocationListener() {
                    @Override
                    public void onLocationChanged (Location location) {
                        // Completing right after the first fix makes each request produce one
                        // location.
                        observableEmitter.onNext(location);
                        observableEmitter.onComplete();
                    }

                    @Override
                    public void onProviderDisabled (String provider) { }
                };

                ContraUtils.log(TAG, "i", "Request Single Location Update");
                // Disposal, such as from the timeout, unregisters the listener so a late fix is
                // not delivered.
                observableEmitter.setCancellable(() -> mLocationManager.removeUpdates(locationListener));

                // Callbacks arrive on the background looper, not on the caller's thread.
                mLocationManager.requestSingleUpdate(getCriteria(), locationListener, getLooperSafely());
            };
        }

        @NonNull
        private Criteria getCriteria() {
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_LOW);
            return criteria;
        }

        //Must handle single update on background thread.
        //Ensure the background thread is alive then return its looper
        private Looper getLooperSafely() {
            // The thread is quit and dropped after each request, so a missing one is recreated.
            // requestSingleUpdate needs a looper to deliver on.
            if (mHandlerThread == null || !mHandlerThread.isAlive()) {
                mHandlerThread = new HandlerThread(LOCATION_HANDLER_THREAD);
                mHandlerThread.start();
            }
            return mHandlerThread.getLooper();
        }

        @NonNull
        static Function<Location, String> locationToString() {
            // Six decimals each, for example "37.000000". The time is now, not the fix time.
            return location -> {
                synchronized (ISO_DATE_FORMAT) {
                    // Example: latitude 37.5 and longitude -122.25 give "37.500000,-122.250000,"
                    // followed by the current GMT time.
                    return String.format((Locale) null, "%.6f,%.6f,%s",
                            location.getLatitude(),
                            location.getLongitude(),
                            ISO_DATE_FORMAT.format(new Date()));
                }
            };
        }

        @NonNull
        private void quitHandlerThreadSafely() {
            if(mHandlerThread != null) {
                // quitSafely lets already queued messages finish; dropping the reference makes
                // getLooperSafely create a new thread next time.
                mHandlerThread.quitSafely();
                mHandlerThread = null;
            }
        }

        @NonNull
        private Action logLocation(String caller) {
            return () -> ContraUtils.log(TAG, "i", String.format(Locale.getDefault(), "%s: %s", caller, sLastLocation));
        }

        String getLocation() {
            if(sLastLocation != null) return sLastLocation;

            // A provider with no last-known fix (null) is skipped.
            return Observable.fromIterable(mLocationManager.getAllProviders())
                    .concatMapMaybe(provider -> Maybe.fromCallable(() -> mLocationManager.getLastKnownLocation(provider)))
                            .reduce(compareLocations())
                            .map(locationToString())
                            .switchIfEmpty(getMaybeStoredLocation())
                            .doOnSuccess(lastLocation -> sLastLocation = lastLocation)
                            .doFinally(logLocation("getLocation"))
                            .blockingGet();
        }

        @NonNull
        private BiFunction<Location, Location, Location> compareLocations() {
            return (location1, location2) -> {
                if (location1 != null && location2 != null) {
                    // The later getTime wins, and on equal times location2 is kept: for 2000 and
                    // 2000 the second argument is returned.
                    return location1.getTime() <= location2.getTime() ? location2 : location1;
                }

                // A null on one side yields the other, and two nulls give null.
                if (location1 == null && location2 == null) {
                    return null;
                } else if (location1 == null) {
                    return location2;
                }

                return location1;
            };
        }

        @NonNull
        private MaybeSource<String> getMaybeStoredLocation() {
            // Emits the preference value at once, so this fallback resolves synchronously inside
            // blockingGet.
            return maybeObserver -> maybeObserver.onSuccess(mLanravoPreferences.getLastLocation());
        }

        Observable<String> getLocationUpdateObservable() {
            return mUpdateObservable;
        }

        /**
         * Empty bodies for the two callbacks this code ignores, so subclasses implement only
         * onLocationChanged and onProviderDisabled.
         */
        static abstract class LanravoLocationListener implements LocationListener {
            @Override
            public void onProviderEnabled(String provider) { }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }
        }
    }
}
