/*
 * Declares the API client contract: setup and auth refresh steps, login and account creation, and
 * accessors for the user, OAuth, main and transaction APIs. The nested Dagger subcomponent is
 * built with the client and an empty module, both bound as instances, and injects ApiClientImpl
 * under the scope defined here.
 */
package com.lanravo.api;

import android.support.v4.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

public interface ApiClient extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ApiClient>{

    @Subcomponent(modules = ApiClient.ClientModule.class)
    @ApiClientScope
    interface Component {

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder apiClient(ApiClient client);

            @BindsInstance
            Builder clientModule(ApiClient.ClientModule module);

            Component build();
        }

        void inject(ApiClientImpl apiClient);
    }

    /**
     * A runtime-retained scope marker; bindings under it exist once per Component instance.
     */
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface ApiClientScope {
    }

    void init();
    void refreshAuth();
    void refreshServerUrl();
    void login(String username, String password, LanravoCallback callback);
    void createUserAndLogIn(final LanravoCallback callback, final FragmentActivity activity);

    UserApi user();
    OAuthApi oauth();
    LanravoApi api();
    ApiTransactions transactions();

    @dagger.Module
    class ClientModule { }
}
