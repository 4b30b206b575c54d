/*
 * Sets the three injected fields of an ApiCommon from their providers. It also exposes one static
 * setter per field, which subclass injectors such as the one for ApiClientImpl reuse.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApiCommon_MembersInjector implements MembersInjector<ApiCommon> {
  private final Provider<Context> mContextProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  public ApiCommon_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider) {
    this.mContextProvider = mContextProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
  }

  public static MembersInjector<ApiCommon> create(
      Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider) {
    return new ApiCommon_MembersInjector(
        mContextProvider, mDeviceUtilsProvider, mLocationUtilsProvider);
  }

  @Override
  public void injectMembers(ApiCommon instance) {
    injectMContext(instance, mContextProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
  }

  public static void injectMContext(ApiCommon instance, Context mContext) {
    instance.mContext = mContext;
  }

  public static void injectMDeviceUtils(ApiCommon instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMLocationUtils(ApiCommon instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }
}
