/*
 * Builds ApiTransactions objects for dependency injection: get() creates one with the no-argument
 * constructor, then passes a Context, DeviceUtils and LocationUtils to the matching
 * ApiCommon_MembersInjector methods. Each of the three values is fetched from its own provider.
 * The providers are stored at construction and read again on every get(), so each call yields a
 * new, separately filled instance.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiTransactions_Factory implements Factory<ApiTransactions> {
    private final Provider<Context> mContextProvider;
    private final Provider<DeviceUtils> mDeviceUtilsProvider;
    private final Provider<LocationUtils> mLocationUtilsProvider;

    public ApiTransactions_Factory(Provider<Context> mContextProvider, Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider) {
        this.mContextProvider = mContextProvider;
        this.mDeviceUtilsProvider = mDeviceUtilsProvider;
        this.mLocationUtilsProvider = mLocationUtilsProvider;
    }

    @Override
    public ApiTransactions get() {
        // The object is created first because the three injector calls need an existing instance;
        // the constructor receives none of the dependencies.
        ApiTransactions instance = newApiTransactions();
        ApiCommon_MembersInjector.injectMContext(instance, mContextProvider.get());
        ApiCommon_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
        ApiCommon_MembersInjector.injectMLocationUtils(instance, mLocationUtilsProvider.get());
        return instance;
    }

    /**
     * Static equivalent of the constructor; it only stores the providers and does not call them.
     */
    public static ApiTransactions_Factory create(
            Provider<Context> mContextProvider,
            Provider<DeviceUtils> mDeviceUtilsProvider,
            Provider<LocationUtils> mLocationUtilsProvider) {
        return new ApiTransactions_Factory(mContextProvider, mDeviceUtilsProvider, mLocationUtilsProvider);
    }

    public static ApiTransactions newApiTransactions() {
        return new ApiTransactions();
    }
}
