package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for Cordova's CordovaActivity (the hybrid-app host activity). The served Cordova (10+)
 * extends androidx AppCompatActivity, whose resources clash with this SDK's support library, so
 * this plain Activity keeps the part the SDK's LanravoBaseCordovaActivity builds on: the public
 * onCreate/onDestroy it overrides, and the usual page start of a Cordova game (loadUrl → init →
 * createViews → setContentView(web view)), with a plain WebView as the app view and no plugins.
 * A test observes the page through {@link #appView} (e.g. the URL it loaded).
 */
public class CordovaActivity extends Activity {
    protected WebView appView;

    /** Public, as in Cordova; the page shows without a title bar (Cordova's ShowTitle default). */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No config.xml preferences are read here; Cordova's onCreate loads them before the page
        // starts.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    /** Makes the web view and shows it. */
    protected void init() {
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        createViews();
    }

    /** Shows the web view as the content view, full size. */
    protected void createViews() {
        appView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(appView);
        appView.requestFocusFromTouch();
    }

    /** Loads the page, making the web view first if there is none. */
    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.destroy();
        }
    }
}
