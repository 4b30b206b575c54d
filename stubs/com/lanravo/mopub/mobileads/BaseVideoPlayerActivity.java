package com.lanravo.mopub.mobileads;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's BaseVideoPlayerActivity, the activity that plays a video ad. The SDK
 * only tells it apart from its own activities (instanceof); the stand-in network never fills an
 * ad, so nothing starts it, and it is a plain Activity.
 */
public class BaseVideoPlayerActivity extends Activity {
}
