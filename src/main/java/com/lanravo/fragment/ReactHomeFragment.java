package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.LanravoReactNativeControllerImpl;

/**
 * The root of the home screen: hosts the React root view of the SDK's JS application on the
 * shared React instance. Its arguments are the application's initial properties (the home
 * activity's launch options). Native screens are pushed over it; its view, and with it the
 * mounted React application, lives while the fragment's view does.
 */
public class ReactHomeFragment extends Fragment {
    /** The tabs of the React home screen, in the order of the JS tab bar, with the destination each stands for. */
    public enum Tab {
        /**
         * The order is the tab numbering: ordinal is sent as the tab number, so reordering changes
         * what "switchToTab" means.
         */
        PLAY("Play"), LEAGUES("Leagues"), STORE("Store"), FRIENDS("Friends"), TROPHIES("Trophies");

        private final String mDestination;

        Tab(String destination) {
            mDestination = destination;
        }

        /** The tab's position as the "switchToTab" event sends it. */
        public String getTabNumber() {
            // For example, STORE gives "2".
            return String.valueOf(ordinal());
        }

        /** The tab a destination name ("Leagues", …) stands for, or null when it is not a tab. */
        @Nullable
        public static Tab forDestination(String destination) {
            for (Tab tab : values()) {
                // Exact, case-sensitive match; a null destination gives null.
                if (tab.mDestination.equals(destination)) {
                    return tab;
                }
            }
            return null;
        }
    }

    private ReactRootView mReactRootView;

    public static ReactHomeFragment newInstance(Bundle launchOptions) {
        ReactHomeFragment fragment = new ReactHomeFragment();
        fragment.setArguments(launchOptions);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view mounts the React application again.
        mReactRootView = new ReactRootView(getActivity());
        mReactRootView.startReactApplication(
                LanravoApplicationDelegate.getReactController().getReactInstanceManager(),
                LanravoReactNativeControllerImpl.REACT_APP_NAME, getArguments());
        return mReactRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unmounted before the reference is dropped, so the shared React instance no longer
        // renders into this view.
        mReactRootView.unmountReactApplication();
        mReactRootView = null;
    }
}
