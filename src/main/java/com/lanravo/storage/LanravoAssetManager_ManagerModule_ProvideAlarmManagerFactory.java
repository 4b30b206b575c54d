/*
 * Supplies the AlarmManager binding by calling ManagerModule.provideAlarmManager with a context
 * taken from its provider. get() calls the module method anew each time and may return null.
 * proxyProvideAlarmManager makes the same call without needing a factory instance.
 */
package com.lanravo.storage;

import android.app.AlarmManager;
import android.content.Context;
import android.support.annotation.Nullable;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory implements Factory<AlarmManager> {
  private final LanravoAssetManager.ManagerModule module;

  private final Provider<Context> contextProvider;

  public LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory(
      LanravoAssetManager.ManagerModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  @Nullable
  public AlarmManager get() {
    return module.provideAlarmManager(contextProvider.get());
  }

  public static LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory create(
      LanravoAssetManager.ManagerModule module, Provider<Context> contextProvider) {
    return new LanravoAssetManager_ManagerModule_ProvideAlarmManagerFactory(module, contextProvider);
  }

  @Nullable
  public static AlarmManager proxyProvideAlarmManager(LanravoAssetManager.ManagerModule instance,
      Context context) {
    return instance.provideAlarmManager(context);
  }
}
