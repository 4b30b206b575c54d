package com.lanravo;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.MatchInfo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.LanravoBaseActivity;

/**
 * This activity wraps the game's content view with the Lanravo interface.
 */
public class LanravoActivity extends LanravoBaseActivity {
  // Intent Action Keys
  public static final String MATCH_DATA_INTENT_EXTRA = "com.lanravo.sdk.MATCH_DATA";

  /**
   * Intent extra keys read by Lanravo match flows; the values must stay fixed for senders and
   * receivers to match.
   */
  public static final String RECORD_REPLAY_INTENT_EXTRA = "com.lanravo.sdk.RECORD_REPLAY";
  public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
  public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";
  public static final String LANDSCAPE_GAME_ORIENTATION_INTENT_EXTRA =
      "com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION";
  /**
   * The view that was set as the content view of this activity.
   */
  private View mContentView;

  @Override protected void onCreate(final Bundle savedInstanceState) {
    // Initialize LanravoPreferences and LanravoUserPreferences before creating activity
    LanravoPreferences.instance(getApplicationContext());
    LanravoUserPreferences.instance(getApplicationContext());

    super.onCreate(savedInstanceState);
  }

  /**
   * Moves the content view from its current parent into the delegate layout.
   */
  private void postSetContentView() {
    // In pass-through mode the game's view stays as the plain content view and is never moved.
    if (!mPassThrough) {
      ((ViewGroup) mContentView.getParent()).removeView(mContentView);
      setContentViewDelegate(mContentView);
    }
  }

  /**
   * Notifies Yojimbo when the activity of a synchronous match is paused.
   */
  protected void onPause() {
    super.onPause();

    if (LanravoContext.getCurrentMatch() != null) {
      MatchInfo matchInfo = Lanravo.getMatchInfo(this);
      // Only synchronous matches notify Yojimbo on pause, so real-time play can react to the
      // player leaving.
      if (matchInfo != null && matchInfo.isSynchronous()) {
        YojimboSyncBridge.onActivityPaused();
      }
    }
  }

  /**
   * Notifies Yojimbo when the activity of a synchronous match is resumed.
   */
  protected void onResume() {
    super.onResume();

    if (LanravoContext.getCurrentMatch() != null) {
      MatchInfo matchInfo = Lanravo.getMatchInfo(this);
      if (matchInfo != null && matchInfo.isSynchronous()) {
        YojimboSyncBridge.onActivityResumed();
      }
    }
  }

  @Override public View findViewById(int id) {
    View view = super.findViewById(id);
    if (!mPassThrough && view == null && mContentView != null) {
      // Falls back to the game view once it has been moved out of the activity's own hierarchy.
      view = mContentView.findViewById(id);
    }
    return view;
  }

  @Override public void setContentView(final View view) {
    if (mPassThrough) {
      super.setContentView(view);
    } else {
      mContentView = view;
      // Shown directly first so the game has a view before the move into the delegate layout.
      setContentViewInternal(view);
      mContentView.invalidate();

      // Move the view into the delegate layout on the next message loop pass.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          postSetContentView();
        }
      }, 0);
    }
  }

  @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
    if (mPassThrough) {
      super.setContentView(view, params);
    } else {
      // Layout params are dropped, since the view ends up inside the delegate layout.
      setContentView(view);
    }
  }

  @Override public void setContentView(int layoutResID) {
    if (mPassThrough) {
      super.setContentView(layoutResID);
    } else {
      // Inflated with no parent, so root layout params from the XML are not applied.
      setContentView(getLayoutInflater().inflate(layoutResID, null));
    }
  }

  /**
   * Lanravo Internal set content view suppress override
   */
  @SuppressWarnings("SameParameterValue") @Override public void setContentViewInternal(View view) {
    // Bypasses the wrapping so Lanravo can set its own layout without it being moved.
    super.setContentViewInternal(view);
  }

  /**
   * Lanravo Internal findViewById suppress override
   */
  @Override public View findViewByIdInternal(int id) {
    return super.findViewById(id);
  }
}
