/*
 * Fills the injected fields of an ApiClientImpl from four providers. The context, device utils and
 * location utils fields are set through ApiCommon's injector, because they are declared on
 * ApiCommon, which ApiClientImpl must therefore extend. Only the transactions field is written
 * here.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApiClientImpl_MembersInjector implements MembersInjector<ApiClientImpl> {
  private final Provider<Context> mContextProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<ApiTransactions> mApiTransactionsProvider;

  public ApiClientImpl_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<ApiTransactions> mApiTransactionsProvider) {
    this.mContextProvider = mContextProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mApiTransactionsProvider = mApiTransactionsProvider;
  }

  /**
   * A static factory that is equivalent to the constructor and returns the injector behind its
   * interface.
   */
  public static MembersInjector<ApiClientImpl> create(
      Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<ApiTransactions> mApiTransactionsProvider) {
    return new ApiClientImpl_MembersInjector(
        mContextProvider,
        mDeviceUtilsProvider,
        mLocationUtilsProvider,
        mApiTransactionsProvider);
  }

  @Override
  public void injectMembers(ApiClientImpl instance) {
    ApiCommon_MembersInjector.injectMContext(instance, mContextProvider.get());
    ApiCommon_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    ApiCommon_MembersInjector.injectMLocationUtils(instance, mLocationUtilsProvider.get());
    injectMApiTransactions(instance, mApiTransactionsProvider.get());
  }

  /**
   * Writes the package-visible field directly, so this field can also be set on its own.
   */
  public static void injectMApiTransactions(ApiClientImpl instance, ApiTransactions mApiTransactions) {
    instance.mApiTransactions = mApiTransactions;
  }
}
