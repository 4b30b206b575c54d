/*
 * Fills LanravoAssetManagerImpl's four @Inject fields from Providers. The fields are
 * package-private, so this class must sit in the same package to assign them. The static injectM
 * methods each set one field directly, and injectMembers combines all four. A null from the
 * alarm-manager provider is stored as is, matching the field's nullable marking.
 */
package com.lanravo.storage;

import android.app.AlarmManager;
import android.content.Context;

import com.lanravo.util.XmlParseHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LanravoAssetManagerImpl_MembersInjector implements MembersInjector<LanravoAssetManagerImpl> {
  private final Provider<Context> mContextProvider;

  private final Provider<LanravoAssetManager.IJobScheduler> mJobSchedulerProvider;

  private final Provider<AlarmManager> mAlarmManagerProvider;

  private final Provider<XmlParseHelper> mXmlParseHelperProvider;

  public LanravoAssetManagerImpl_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<LanravoAssetManager.IJobScheduler> mJobSchedulerProvider,
      Provider<AlarmManager> mAlarmManagerProvider,
      Provider<XmlParseHelper> mXmlParseHelperProvider) {
    this.mContextProvider = mContextProvider;
    this.mJobSchedulerProvider = mJobSchedulerProvider;
    this.mAlarmManagerProvider = mAlarmManagerProvider;
    this.mXmlParseHelperProvider = mXmlParseHelperProvider;
  }

  public static MembersInjector<LanravoAssetManagerImpl> create(
      Provider<Context> mContextProvider,
      Provider<LanravoAssetManager.IJobScheduler> mJobSchedulerProvider,
      Provider<AlarmManager> mAlarmManagerProvider,
      Provider<XmlParseHelper> mXmlParseHelperProvider) {
    return new LanravoAssetManagerImpl_MembersInjector(
        mContextProvider, mJobSchedulerProvider, mAlarmManagerProvider, mXmlParseHelperProvider);
  }

  @Override
  public void injectMembers(LanravoAssetManagerImpl instance) {
    // Each provider is asked for a value on every call. Fields are written in the order context,
    // job scheduler, alarm manager and XML helper, before any method of the instance can use them.
    injectMContext(instance, mContextProvider.get());
    injectMJobScheduler(instance, mJobSchedulerProvider.get());
    injectMAlarmManager(instance, mAlarmManagerProvider.get());
    injectMXmlParseHelper(instance, mXmlParseHelperProvider.get());
  }

  public static void injectMContext(LanravoAssetManagerImpl instance, Context mContext) {
    instance.mContext = mContext;
  }

  public static void injectMJobScheduler(
      LanravoAssetManagerImpl instance, LanravoAssetManager.IJobScheduler mJobScheduler) {
    instance.mJobScheduler = mJobScheduler;
  }

  public static void injectMAlarmManager(
      LanravoAssetManagerImpl instance, AlarmManager mAlarmManager) {
    instance.mAlarmManager = mAlarmManager;
  }

  public static void injectMXmlParseHelper(
      LanravoAssetManagerImpl instance, XmlParseHelper mXmlParseHelper) {
    instance.mXmlParseHelper = mXmlParseHelper;
  }
}
