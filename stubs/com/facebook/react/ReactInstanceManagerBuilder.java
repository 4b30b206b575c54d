package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactInstanceManagerBuilder, used because the real bridge needs
 * Android-only native libraries. Collects the application, the JS bundle file and the packages
 * for a {@link ReactInstanceManager}.
 */
public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> mPackages = new ArrayList<>();
    private Application mApplication;
    private String mJSBundleFile;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    /** A file path, or "assets://name" for a bundle in the app's assets. */
    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        mJSBundleFile = jsBundleFile;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        mPackages.add(reactPackage);
        return this;
    }

    public ReactInstanceManager build() {
        if (mApplication == null) {
            throw new IllegalStateException("Application property has not been set with this builder");
        }
        // Always required here; React Native skips this check when developer support is on.
        if (mJSBundleFile == null) {
            throw new IllegalStateException("JS Bundle File has to be provided");
        }
        return new ReactInstanceManager(mApplication, mJSBundleFile, mPackages);
    }
}
