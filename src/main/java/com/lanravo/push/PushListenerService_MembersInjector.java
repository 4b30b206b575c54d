/*
 * Dagger members injector for PushListenerService: injectMembers takes a Context from the provider
 * and writes it straight into the service's package-private mContext field.
 */
package com.lanravo.push;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PushListenerService_MembersInjector implements MembersInjector<PushListenerService> {
  private final Provider<Context> mContextProvider;

  public PushListenerService_MembersInjector(Provider<Context> mContextProvider) {
    this.mContextProvider = mContextProvider;
  }

  public static MembersInjector<PushListenerService> create(
      Provider<Context> mContextProvider) {
    return new PushListenerService_MembersInjector(mContextProvider);
  }

  @Override
  public void injectMembers(PushListenerService instance) {
    // The provider is asked on each injection, so it decides whether the same Context is reused.
    injectMContext(instance, mContextProvider.get());
  }

  public static void injectMContext(PushListenerService instance, Context mContext) {
    instance.mContext = mContext;
  }
}
