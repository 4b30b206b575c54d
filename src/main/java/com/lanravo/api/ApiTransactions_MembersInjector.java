/*
 * Fills in the dependencies of an ApiTransactions instance that already exists. injectMembers()
 * fetches a Context, DeviceUtils and LocationUtils from the providers given at creation and passes
 * each to the matching ApiCommon_MembersInjector method. These are the same three steps
 * ApiTransactions_Factory.get() runs after building the object, so a dependency added to one of
 * them belongs in the other as well.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApiTransactions_MembersInjector implements MembersInjector<ApiTransactions> {
    private final Provider<Context> mContextProvider;
    private final Provider<DeviceUtils> mDeviceUtilsProvider;
    private final Provider<LocationUtils> mLocationUtilsProvider;

    public ApiTransactions_MembersInjector(Provider<Context> mContextProvider, Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider) {
        this.mContextProvider = mContextProvider;
        this.mDeviceUtilsProvider = mDeviceUtilsProvider;
        this.mLocationUtilsProvider = mLocationUtilsProvider;
    }

    public static MembersInjector<ApiTransactions> create(Provider<Context> mContextProvider, Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider) {
        return new ApiTransactions_MembersInjector(mContextProvider, mDeviceUtilsProvider, mLocationUtilsProvider);
    }

    @Override
    public void injectMembers(ApiTransactions instance) {
        // The providers are queried on every call, so injecting the same instance twice may give
        // it new values.
        ApiCommon_MembersInjector.injectMContext(instance, mContextProvider.get());
        ApiCommon_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
        ApiCommon_MembersInjector.injectMLocationUtils(instance, mLocationUtilsProvider.get());
    }
}
