/*
 * Runs the first-run intro. A user who has already seen it goes straight to the home screen.
 * Otherwise a slide-show fragment is added and an interstitial video for the "ftue_video" unit
 * starts loading, with a three-second deadline after which the slides start instead. The ad's load
 * callback and the timeout task both take a lock on the fragment and both clear mLoadAdTimerTask,
 * so only one of them acts. While the video plays, the fragment gets application-wide activity
 * callbacks and lays its own header, footer and progress bar over the player, with a timer that
 * returns to the welcome screen. mState records the current phase and gates what the timers,
 * resume and player-stop handling do.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.BaseVideoPlayerActivity;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment for the first time intro: an intro video ad or a slide show, with sign in.
 */
public class FTUEFragment extends Fragment
       implements PickAvatarFragment.PickAvatarListener,
                  Application.ActivityLifecycleCallbacks,
                  SignInFragment.OnViewDestroyListener {

   private static String customThemeURL = "";
   private static String otaBasePackageURL = "";

   private Context mContext;

   /**
    * Phases of the intro: launchSlideFragment sets SHOWING_SLIDES, a ready loaded ad sets
    * SHOWING_VIDEO, launchAvatarScreen sets EDITING_AVATAR and launchSignIn sets SIGN_IN_EXISTING,
    * handing the previous value to SignInFragment.
    */
   enum FTUEState {
      INITIALIZED,
      SHOWING_SLIDES,
      SHOWING_VIDEO,
      EDITING_AVATAR,
      SIGN_IN_EXISTING
   }

   Button mSignIn;
   Button mBack;
   private FTUESlideFragment mSlideFragment;
   private ProgressBar mProgressBar;
   /**
    * Countdown that fills a progress bar over the intro video length; doPause cancels it and
    * clears the field.
    */
   private CountDownTimer mProgressBarTimer;
   /**
    * Non-null only while an ad load is pending inside the timeout; whichever of the load callback,
    * failure callback, timeout task or doPause clears it first decides what happens next.
    */
   private TimerTask mLoadAdTimerTask;
   /**
    * Elapsed-realtime at the start of the ad load, used only to log how long the load took.
    */
   private long mStartLoadTime;
   private LanravoUserPreferences mPrefs;
   private LayoutInflater mLayoutInflater;
   /**
    * Set by doPause; onResume checks it to restart the slides after an interruption.
    */
   private boolean didPause;
   private FTUEState mState = FTUEState.INITIALIZED;
   private LanravoPreferences globalPref;
   /**
    * True when the launching intent carries the "lanravo.sign_in_existing" extra; then no ad is
    * requested and sign-in opens on top at once.
    */
   private boolean mSignInExisting;
   private boolean slideFragmentLoaded;

   // Alloted Time to load the Ad
   private final long LOAD_AD_TIMEOUT = 3000L;
   private final String PHONE_LANDSCAPE_AD_UNIT_KEY = "AndroidPhone_landscape";
   private final String PHONE_PORTRAIT_AD_UNIT_KEY = "AndroidPhone_portrait";
   private final String TABLET_LANDSCAPE_AD_UNIT_KEY = "AndroidTablet_landscape";
   private final String androidTabletPortrait = "AndroidTablet_portrait";
   /**
    * Set when the user taps sign in; it blocks the delayed slide-show start and stops the
    * countdown from sending the user home. onViewDestroyListener clears it.
    */
   private boolean didSignIn = false;
   /**
    * Pending task that ends the video overlay after the configured length; cleared when it fires,
    * when sign-in is tapped over the video, or when the player is destroyed.
    */
   private TimerTask mVideoTimer;
   private boolean hasSetupBackground;

   /**
    * SignInFragment calls this when its view goes away. Unless the host activity is gone or the
    * welcome activity is already being destroyed, it clears the sign-in flag and rebuilds and
    * restarts the slide show, so the intro carries on after the user backs out of sign-in.
    */
   @Override
   public void onViewDestroyListener() {
       FragmentActivity fragmentActivity = getActivity();

       if (fragmentActivity == null || fragmentActivity.isDestroyed()) {
           return;
       }

       //skip this if welcome activity closed
       if (fragmentActivity instanceof WelcomeActivity && ((WelcomeActivity) fragmentActivity).isOnDestroyCalled()) {
           return;
       }

       didSignIn = false;
       setupSlideFragment();
       launchSlideFragment();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Caches the context and both preference stores that later steps read.
      mContext = getContext();

      mPrefs = LanravoUserPreferences.instance(getActivity());
      globalPref = LanravoPreferences.instance(getActivity());
      // ADJUST_NOTHING keeps the keyboard from resizing or panning the intro layout; onDestroy
      // sets ADJUST_PAN.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      mLayoutInflater = inflater;

      // inflate the FTUE intro template
      ViewGroup introView = (ViewGroup) inflater.inflate(R.layout.skz_fragment_ftue_intro, container, false);
      // Read here so that onViewCreated can skip the ad and open sign-in straight away.
      mSignInExisting = getActivity().getIntent().hasExtra("lanravo.sign_in_existing");

      // The footer goes first because it assigns mSignIn and mBack, and setBackButtonVisibility
      // uses mBack two lines below.
      setupFTUEIntroFooterBar(introView);
      setupFTUEIntroHeaderBar(introView);
      setupFTUEIntroMopub(introView);
      setBackButtonVisibility(mBack, globalPref);
      setupFTUETheme(introView, getContext());
      return introView;
   }

   /**
    * Decides the first screen. A user who has seen the intro has the database cleared and is sent
    * home. Otherwise the slides are added but not yet started, and the ad load begins; it will
    * either show the video or start the slides. If the intent asked for sign-in, that fragment is
    * added on top.
    */
   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      Activity activity = getActivity();
      FragmentManager fm = getFragmentManager();

      // Tears down any ad left over from an earlier load before anything new is shown or
      // requested.
      AdProviderMoPub.onDestroy();
      if (mPrefs.hasSeenFTUEIntro()) {
         LanravoDBHelper.getInstance(activity).clearDBOnExists();
         launchHomeActivity();
      } else {
         setupSlideFragment();
         setupInterstitialDelegate();
      }

      if (mSignInExisting) {
         launchSignIn();
      }
      setupBackground();
   }

   /**
    * Opens sign-in over the intro. The SignInFragment is added by tag alone, with no container id,
    * and placed on the back stack so that back removes it.
    */
   protected void launchSignIn() {
      if (!isAdded()) {
         return;
      }
      // The state before the switch is passed to SignInFragment so it knows what was on screen.
      FTUEState lastState = mState;
      mState = FTUEState.SIGN_IN_EXISTING;

      LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTRO_EXISTING_USER");

      SignInFragment signInFragment = SignInFragment.newInstance(lastState);
      signInFragment.setListener(this);

      getFragmentManager().beginTransaction()
             .add(signInFragment, "SKZ_SIGN_IN_FRAGMENT")
             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
             .addToBackStack(null)
             .commit();
      // Pausing stops the ad timeout, the progress countdown and the slides, so the countdown
      // cannot send the user home during sign-in.
      doPause();
   }

   protected void launchHomeActivity() {
      launchHomeActivity(getActivity());
   }

   /**
    * Opens HomeActivity with the BEGIN_FTUE_MATCH extra. Given an activity, it starts from that
    * activity, finishes it only if it is the welcome activity, and slides the new screen in from
    * the right. With no activity it falls back to the fragment's own startActivity.
    */
   protected void launchHomeActivity(@Nullable Activity activity) {
      // Returns only when the fragment is detached and no activity was given. An attached fragment
      // with a null activity takes the else branch below.
      if (!isAdded() && activity == null) {
         return;
      }

      Intent intent;
      if(activity != null){
         intent = new Intent(activity, HomeActivity.class);
         intent.putExtra("BEGIN_FTUE_MATCH", true);
         activity.startActivity(intent);
         if (activity instanceof WelcomeActivity) {
            activity.finish();
         }
         // The transition override comes right after startActivity and finish so that it applies
         // to this change of screen.
         activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      } else {
         intent = new Intent(LanravoApplicationDelegate.getContext(), HomeActivity.class);
         intent.putExtra("BEGIN_FTUE_MATCH", true);
         startActivity(intent);
      }
   }

   /**
    * The style manager returns either a Drawable, which is set directly, or a Uri, which Picasso
    * loads into the image view asynchronously. Any other value, or a missing view, leaves the
    * layout's own background in place.
    */
   private void setupBackground() {
      ImageView bgContainer = ViewUtils.byId(getView(), R.id.background_container_ftue);
      Object backgroundUrl = LanravoStyleManager.getBackground(getContext());

      if (backgroundUrl instanceof Drawable) {
         if (bgContainer != null) {
            bgContainer.setBackground((Drawable) backgroundUrl);
         }
      } else if (backgroundUrl instanceof Uri) {
         if (bgContainer != null) {
            Picasso.get().load((Uri) backgroundUrl).into(bgContainer);
         }
      }
   }

   /**
    * Applies the style manager's colors and fonts to the FTUE intro views.
    * @param container
    * @param context
    */
   private static void setupFTUETheme(ViewGroup container, Context context) {
      // viewPrimaryColor fills the header and footer; textColorPrimary colours the button borders,
      // the logo border and all text.
      int primaryColor = ReactStyleManagerModule.getColorForConstant("viewPrimaryColor");
      int textColorPrimary = ReactStyleManagerModule.getColorForConstant("textColorPrimary");
      String fontSecondary = ReactStyleManagerModule.getFontForConstant("fontSecondary");
      String fontRegular = ReactStyleManagerModule.getFontForConstant("fontRegular");

      Button signIn = ViewUtils.byId(container, R.id.skz_ftue_sign_in_btn);
      Button back = ViewUtils.byId(container, R.id.skz_ftue_back_btn);
      // The cast requires the layout to give the button a GradientDrawable background; setStroke
      // draws a 1-pixel border in the text colour.
      GradientDrawable signInShape = (GradientDrawable) signIn.getBackground();
      signInShape.setStroke(1, textColorPrimary);
      signIn.setTextColor(textColorPrimary);

      GradientDrawable backShape = (GradientDrawable) back.getBackground();
      backShape.setStroke(1, textColorPrimary);
      back.setTextColor(textColorPrimary);

      ImageView logo = ViewUtils.byId(container, R.id.ftue_game_logo);
      // Below Android O the logo keeps its GradientDrawable background with a border. From O on
      // the background is removed, which matches setupFTUEIntroHeaderBar rounding the icon itself
      // only below O.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         GradientDrawable logobackground = (GradientDrawable) logo.getBackground();
         logobackground.setStroke(1, textColorPrimary);
      } else {
         logo.setBackground(null);
      }

      ViewGroup footer_container = ViewUtils.byId(container, R.id.skz_fragment_ftue_intro_footer);
      footer_container.setBackgroundColor(primaryColor);

      ViewGroup header_container = ViewUtils.byId(container, R.id.skz_fragment_ftue_intro_header);
      header_container.setBackgroundColor(primaryColor);

      TextView gameName = ViewUtils.byId(container, R.id.ftue_game_name);
      gameName.setTextColor(textColorPrimary);
      TextView lanravo = ViewUtils.byId(container, R.id.ftue_lanravo_text);
      lanravo.setTextColor(textColorPrimary);
      TextView powered = ViewUtils.byId(container, R.id.ftue_powered_text);
      powered.setTextColor(textColorPrimary);

      // Font constants map to asset paths: a constant value of X loads "fonts/X.otf". The method
      // is static so it can also theme the overlay inflated inside the video player.
      Typeface secondaryFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontSecondary + ".otf");
      gameName.setTypeface(secondaryFont);

      Typeface regularFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontRegular + ".otf");
      signIn.setTypeface(regularFont);
      back.setTypeface(regularFont);

   }

   /**
    * Shows the back button when the global preferences allow exiting and hides it with GONE
    * otherwise; used for both the fragment layout and the player overlay.
    */
   private static void setBackButtonVisibility(Button backButton, LanravoPreferences globalPref){
      if (globalPref.isExitAllowed()) {
         backButton.setVisibility(View.VISIBLE);
      } else {
         backButton.setVisibility(View.GONE);
      }
   }

   private void setupFTUEIntroFooterBar(ViewGroup modal) {
      FragmentManager fm = getFragmentManager();

      mSignIn = ViewUtils.byId(modal, R.id.skz_ftue_sign_in_btn);
      mBack = ViewUtils.byId(modal, R.id.skz_ftue_back_btn);

      // didSignIn is set before launchSignIn so that a pending slide-show start or countdown
      // finish stays inactive.
      mSignIn.setOnClickListener(view -> {
         didSignIn = true;
         launchSignIn();
      });

      mBack.setOnClickListener(view -> {
         // Back goes to the host activity's normal back handling.
         getActivity().onBackPressed();
      });

   }

   private void setupFTUEIntroHeaderBar(ViewGroup modal) {
      TextView lanravo = ViewUtils.byId(modal, R.id.ftue_lanravo_text);
      // Both header labels use the bundled SuiGeneris font; the game's icon and name come from the
      // package manager.
      Typeface suiGeneris = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf");
      lanravo.setTypeface(suiGeneris);
      TextView powered = ViewUtils.byId(modal, R.id.ftue_powered_text);
      powered.setTypeface(suiGeneris);
      Drawable drawableIcon = getActivity().getPackageManager().getApplicationIcon(getActivity().getApplicationInfo());
      RoundedBitmapDrawable roundedDrawable = null;
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
         // Below O the app icon is taken to be a BitmapDrawable and is rounded with a radius of
         // 20; from O on the icon drawable is used unchanged.
         Bitmap iconBitmap = ((BitmapDrawable) drawableIcon).getBitmap();
         roundedDrawable = AppUtils.createRoundCornerBitmap(getActivity(), iconBitmap, 20);
      }
      String gameName = getActivity().getPackageManager().getApplicationLabel(getActivity().getApplicationInfo()).toString();

      ImageView icon = ViewUtils.byId(modal, R.id.ftue_game_logo);
      TextView name = ViewUtils.byId(modal, R.id.ftue_game_name);

      icon.setImageDrawable(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? roundedDrawable : drawableIcon);
      // The title is limited to 45% of the screen width.
      name.setWidth(getTitleTextWidth());
      name.setText(gameName);
      // Names of 15 or more characters drop to text size 20: a 15-character label shrinks, a
      // 14-character one keeps the layout's size.
      if(gameName.length() >= 15){
         name.setTextSize(20);
      }
   }

   /**
    * Returns 45% of the display width in pixels, truncated: a 1080-pixel-wide display gives 486.
    */
   private int getTitleTextWidth() {
      Point point = new Point();
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      display.getSize(point);

      return (int) (point.x * 0.45);
   }

   private boolean isFTUEIntroViewed() {
      String introViewed = globalPref.getSetting("ftue.intro.viewed");
      return !"".equals(introViewed) || !"false".equals(introViewed);
   }

   private void setupFTUEIntroMopub(ViewGroup modal) {
      FragmentActivity fragmentActivity = getActivity();
      FragmentManager fm = getFragmentManager();

      mProgressBar = modal.findViewById(R.id.skz_ftue_progress_bar);
      // A maximum of 1000 means progress is counted in thousandths of the video length, which
      // matches the scaling in startProgressBarTimer.
      mProgressBar.setMax(1000);

   }

   /**
    * Loads the ad and sets a timer for
    * the allotted time. If the time is up,
    * the slide fragment is launched.
    *
    * @return true if the ad is loading
    */
   private boolean setupInterstitialDelegate() {
      // The sign-in flow requests no ad and launches no slides here; onViewDestroyListener starts
      // the slides after sign-in closes.
      if (mSignInExisting) {
         return false;
      }

      final FTUEInterstitialDelegate interstitialDelegate = new FTUEInterstitialDelegate() {
         @Override
         public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // This takes the same lock as the timeout task, so a load and a timeout cannot both
            // act.
            synchronized (FTUEFragment.this) {
               // Converts milliseconds to seconds for the log: a load of 1250 ms is logged as
               // 1.25.
               float loadTime = (SystemClock.elapsedRealtime() - mStartLoadTime) / 1000.0f;
               ContraUtils.log(getClass().getSimpleName(), "d", String.format("FTUE ad loaded in: %.02f", loadTime));
               if (mLoadAdTimerTask == null) {
                  // The load already timed out, failed or was paused; ignore this ad.
                  return;
               }
               mLoadAdTimerTask.cancel();
               mLoadAdTimerTask = null;
               loadedInterstitial = interstitial;
               super.onInterstitialLoaded(interstitial);
               ((Application) FTUEFragment.this.getActivity().getApplicationContext()).registerActivityLifecycleCallbacks(FTUEFragment.this);
               // Only a ready ad changes the state to SHOWING_VIDEO and is shown.
               if (interstitial.isReady()) {
                  mState = FTUEState.SHOWING_VIDEO;
                  interstitial.show();
               }
            }
         }

         @Override
         public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode error) {
            // Cancels any pending timeout. The slides are launched only if the state is still
            // INITIALIZED, so a failure after the timeout has already started the slides (state
            // SHOWING_SLIDES) does not launch them a second time.
            if(mLoadAdTimerTask != null){
               mLoadAdTimerTask.cancel();
            }

            mLoadAdTimerTask = null;
            if (mState == FTUEState.INITIALIZED) {
               launchSlideFragment();
            }
         }

         @Override
         public void onInterstitialShown(MoPubInterstitial interstitial) {
            // The length is a string of seconds in the global settings. If it is missing or empty,
            // nothing is scheduled here.
            String videoLengthStr = (String)(LanravoPreferences.instance().getSettings().get("intro.video.length"));
            // Go home 2 seconds after the video length has passed.
            if (videoLengthStr != null && videoLengthStr.length() > 0) {
               // The home jump is posted on the main looper after length × 1000 + 2000 ms: "30"
               // gives 32000 ms.
               new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     AdProviderMoPub.onDestroy();
                     // Home is launched from the ad's own activity. If that is null,
                     // launchHomeActivity falls back to the fragment's path.
                     Activity activity = interstitial.getActivity();
                     launchHomeActivity(activity);
                  }
               }, (Integer.parseInt(videoLengthStr) * 1000 + 2000));
            }
         }
      };

      // The load start time is taken before the request so that the load time logged by
      // onInterstitialLoaded covers the whole wait.
      mStartLoadTime = SystemClock.elapsedRealtime();
      MoPubAdUnits[] adUnits = globalPref.getMopubAdUnits();
      if(adUnits != null) {
         // Picks this device's key for "ftue_video" from the configured units; an empty string
         // means there is no unit and the code falls through to the slides.
         String adUnit = AdProviderMoPub.getUnitKey("ftue_video", adUnits, getActivity());
         if (adUnit.length() > 0) {
            AdProviderMoPub.displayAdForUnit(getActivity(), adUnit, interstitialDelegate);

            mLoadAdTimerTask = new TimerTask() {
               @Override
               public void run() {
                  // Clearing the task before posting lets a late onInterstitialLoaded see null and
                  // drop the ad instead of playing it over the slides; under the same lock, so an
                  // ad loaded first (which cleared it) keeps the slides from launching.
                  synchronized (FTUEFragment.this) {
                     // This run stops if the load callback, the failure callback or doPause has
                     // already cleared the field, or a newer task has replaced it.
                     if (mLoadAdTimerTask != this) {
                        return;
                     }
                     mLoadAdTimerTask = null;
                  }
                  // The task runs on the Timer's own thread, so launching the slides is posted to
                  // the UI thread.
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (!slideFragmentLoaded) {
                           launchSlideFragment();
                        }
                     }
                  });
               }
            };
            // A new Timer is created for each load, and the task fires after LOAD_AD_TIMEOUT, 3000
            // ms.
            new Timer().schedule(mLoadAdTimerTask, LOAD_AD_TIMEOUT);
            return true;
         }
      }

      // Reached when there are no ad units or no key for this device: the slides start without
      // waiting.
      if (!slideFragmentLoaded) {
         launchSlideFragment();
      }
      //No ad unit, should immediately fail and launch slide show
      mLoadAdTimerTask = null;
      return false;
   }

   /**
    * Called once an avatar has been picked: inside HomeActivity it navigates home; from any other
    * host it starts HomeActivity and finishes the current activity.
    */
   @Override
   public void onPickComplete(User user) {
      if (getActivity() instanceof HomeActivity) {
         ((HomeActivity) getActivity()).navigateHome();
      } else {
         startActivity(new Intent(getActivity(), HomeActivity.class));
         getActivity().finish();
      }
   }

   protected void launchAvatarScreen() {
      if (!isAdded()) {
         return;
      }
      // Marks the intro as seen and clears the database before the activity checks, so both happen
      // even if the transaction below is skipped.
      mState = FTUEState.EDITING_AVATAR;

      LanravoDBHelper.getInstance(getActivity()).clearDBOnExists();

      mProgressBar.setVisibility(View.GONE);
      mPrefs.setHasSeenFTUEIntro(true);
      PickAvatarFragment pickAvatarFragment = PickAvatarFragment.newInstance(R.layout.fragment_pick_avatar, R.drawable.bg_unlocked, true);
      // The picker starts the game when it finishes, and with this fragment as its target it
      // reports back through onPickComplete.
      pickAvatarFragment.setStartGameOnFinish(true);
      pickAvatarFragment.setTargetFragment(this, 0);

      if (getActivity() == null || getActivity().isDestroyed() || getFragmentManager() == null){
         return;
      }

      //skip this if welcome activity closed
      if (getActivity() instanceof WelcomeActivity && ((WelcomeActivity) getActivity()).isOnDestroyCalled()) {
         return;
      }

      getFragmentManager().beginTransaction()
             .replace(R.id.skz_fragment_content_container, pickAvatarFragment, "SKZ_PICK_AVATAR_FRAGMENT")
             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
             .addToBackStack(null)
             .commit();
   }

   /**
    * Shows the progress bar and puts a new slide fragment into the content container, on a
    * back-stack entry named after its class. The slides are not started here; launchSlideFragment
    * starts them after a delay.
    */
   private void setupSlideFragment() {
      if (!isAdded()) {
         return;
      }
      mProgressBar.setVisibility(View.VISIBLE);
      mSlideFragment = new FTUESlideFragment();
      mSlideFragment.setTargetFragment(this, 0);

      // mSlideFragment is already assigned even when the transaction is skipped, so a later
      // startSlideShow call still has an object to act on.
      if (getActivity() == null || getActivity().isDestroyed() || getFragmentManager() == null){
         return;
      }
      //skip this if welcome activity closed
      if (getActivity() instanceof WelcomeActivity && ((WelcomeActivity) getActivity()).isOnDestroyCalled()) {
         return;
      }

      getFragmentManager().beginTransaction()
             .replace(R.id.skz_fragment_content_container, mSlideFragment, "SKZ_FTUE_SLIDE_FRAGMENT")
             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
             .addToBackStack(mSlideFragment.getClass().getName())
             .commit();
   }

   /**
    * Fills a progress bar over the video length, ticking every 10 ms. Progress is passed × 1000 /
    * length: with 30 s, 7500 ms passed gives 250 of 1000. When the countdown ends it goes home
    * only while the slides are showing and sign-in has not been tapped. With no length set, no
    * timer is created.
    */
   private void startProgressBarTimer(final ProgressBar progressBar, LanravoPreferences globalPref){
      String videoLengthStr = (String)(globalPref.getSettings().get("intro.video.length"));

      if (videoLengthStr != null && videoLengthStr.length() > 0) {

         // Seconds × 1000 is computed in int arithmetic and then widened to long.
         final long lengthMillis = Integer.valueOf(videoLengthStr) * 1000;
         mProgressBarTimer = new CountDownTimer(lengthMillis, 10) {

            @Override
            public void onTick(long millisUntilFinished) {
               long passed = lengthMillis - millisUntilFinished;
               progressBar.setProgress((int)((float)passed * (1000./(float)lengthMillis)));
            }

            @Override
            public void onFinish() {
               // Over the video player the state is SHOWING_VIDEO, so a countdown ending there
               // does not launch home.
               if (mState == FTUEState.SHOWING_SLIDES && !didSignIn) {
                  launchHomeActivity();
               }
            }
         };
         mProgressBarTimer.start();
      }
   }

   /**
    * Sets SHOWING_SLIDES at once and records a tracking event. The countdown and slide show start
    * 3000 ms later, and only if sign-in was not tapped during that delay. Because the state
    * changes before the delay, onInterstitialFailed and onResume already see SHOWING_SLIDES.
    */
   private void launchSlideFragment(){

      if (getActivity() == null || getActivity().isDestroyed() || getFragmentManager() == null){
         return;
      }

      if (getActivity() instanceof WelcomeActivity && ((WelcomeActivity) getActivity()).isOnDestroyCalled()) {
         return;
      }

      mState = FTUEState.SHOWING_SLIDES;
      LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_INTRO_VIDEO_LOAD_FAIL");
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
         @Override
         public void run() {
                 if (!didSignIn) {
                    startProgressBarTimer(mProgressBar, globalPref);
                    // Needs setupSlideFragment to have run first, since mSlideFragment is assigned
                    // there.
                    mSlideFragment.startSlideShow();
                 }
              }
      }, 3000);
   }


   public ProgressBar getProgressBar() {
      return mProgressBar;
   }

   /**
    * After a pause during the slides, this relaunches them: the countdown starts again from zero
    * after another 3-second delay. On the first resume didPause is false, so nothing happens.
    */
   @Override
   public void onResume() {
      super.onResume();
      if (didPause && mState == FTUEState.SHOWING_SLIDES) {
         launchSlideFragment();
      }
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   @Override
   public void onActivityStarted(final Activity activity) {
      // Set up once per player: started again (back from the screens it opens for result), it
      // already has the overlay, countdown and video timer.
      if (activity instanceof BaseVideoPlayerActivity && activity.findViewById(R.id.skz_fragment_ftue_background) == null) {
         // The overlay is appended to the player's content root so that it draws on top of the
         // video.
         final ViewGroup modalContainer = ((ViewGroup)activity.findViewById(android.R.id.content));
         // Inflated with no parent, this is a separate copy of the intro layout from the
         // fragment's own view.
         final ViewGroup introView = (ViewGroup) mLayoutInflater.inflate(R.layout.skz_fragment_ftue_intro, null, false);
         // Assumes "intro.video.length" is set to a number; without a value the overlay is not
         // added.
         String videoLength = (String)(LanravoPreferences.instance(activity).getSettings().get("intro.video.length"));
         if (TextUtils.isEmpty(videoLength)) {
            return;
         }
         // The number is in seconds: "30" makes the video timer fire after 30000 ms.
         int videoTimeOutSec = Integer.parseInt(videoLength);
         Button backButton = (Button)introView.findViewById(R.id.skz_ftue_back_btn);
         Button signInButton = (Button)introView.findViewById(R.id.skz_ftue_sign_in_btn);
         ProgressBar progressbar = (ProgressBar)introView.findViewById(R.id.skz_ftue_progress_bar);
         progressbar.setMax(1000);
         setBackButtonVisibility(backButton, globalPref);
         setupFTUETheme(introView, getContext());
         // This countdown only fills the overlay's bar; the state is SHOWING_VIDEO, so its end
         // does not go home.
         startProgressBarTimer(progressbar, globalPref);

         Timer timer = new Timer();
         // Runs on the Timer thread: it marks the intro as seen and starts the welcome screen for
         // result from the player, with IS_BACK_FROM_FTUE.
         mVideoTimer = new TimerTask() {
            @Override
            public void run() {
               mVideoTimer = null;
               mPrefs.setHasSeenFTUEIntro(true);
               Intent launch = new Intent(activity, WelcomeActivity.class);
               launch.putExtra("IS_BACK_FROM_FTUE", true);
               activity.startActivityForResult(launch, Lanravo.START_LANRAVO_CODE);
            }
         };
         timer.schedule(mVideoTimer, videoTimeOutSec * 1000);

         // View changes are posted to the UI thread through the fragment's activity.
         getActivity().runOnUiThread(() -> {
            // Cancels the pending video timer so the welcome screen opens only once. That screen
            // is opened with the sign-in extra, which makes its new intro fragment open sign-in.
            View.OnClickListener signInAction = view -> {
               didSignIn = true;
               if (mVideoTimer != null) {
                  mVideoTimer.cancel();
                  mVideoTimer = null;
               }
               Intent launch = new Intent(activity, WelcomeActivity.class);
               launch.putExtra("lanravo.sign_in_existing", true);
               activity.startActivityForResult(launch, Lanravo.START_LANRAVO_CODE);
            };
            signInButton.setOnClickListener(signInAction);
            setupFTUEIntroHeaderBar(introView);
            // Made transparent so the video shows through the overlay.
            ViewGroup backgroundContainer = introView.findViewById(R.id.skz_fragment_ftue_background);
            if (backgroundContainer != null) {
               backgroundContainer.setBackgroundColor(Color.TRANSPARENT);
            }
            modalContainer.addView(introView, modalContainer.getChildCount());
         });
      }
   }

   /**
    * Called from onPause and launchSignIn. It stops the ad timeout, the progress countdown and the
    * slides, and sets didPause; mVideoTimer is not touched here.
    */
   public void doPause() {
      // Clearing the field also makes a late onInterstitialLoaded drop its ad and a queued timeout
      // task return early.
      if (mLoadAdTimerTask != null) {
         mLoadAdTimerTask.cancel();
         mLoadAdTimerTask = null;
      }

      if (mProgressBarTimer != null) {
         mProgressBarTimer.cancel();
         mProgressBarTimer = null;
      }

      if (mSlideFragment != null) {
         mSlideFragment.onPause();
      }
      didPause = true;
   }

   @Override
   public void onPause() {
      super.onPause();
      doPause();
   }

   @Override
   public void onActivityStopped(Activity activity) {
      // The ad is destroyed when the player stops, but only while the video phase is current.
      if (activity instanceof BaseVideoPlayerActivity && mState == FTUEState.SHOWING_VIDEO) {
         AdProviderMoPub.onDestroy();
      }
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      if (activity instanceof BaseVideoPlayerActivity) {
         // On the player's destruction the ad is destroyed, whatever the state.
         AdProviderMoPub.onDestroy();
         // A player closed before the video length elapsed neither marks the intro seen nor
         // launches the welcome screen from itself.
         if (mVideoTimer != null) {
            mVideoTimer.cancel();
            mVideoTimer = null;
         }
      }
   }

   @Override
   public void onActivityResumed(Activity activity) {
   }

   @Override
   public void onActivityPaused(Activity activity) {

   }


   @Override
   public void onDestroy() {
      super.onDestroy();
      // Sets the pan mode back in place of the ADJUST_NOTHING applied in onCreate.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      AdProviderMoPub.onDestroy();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      ContraUtils.log(getClass().getSimpleName(), "d", "onDestroyView");
      // The ad is destroyed again with the view, as onViewCreated and onDestroy also do.
      AdProviderMoPub.onDestroy();
      // Any exception thrown while unregistering the activity callbacks is swallowed so that view
      // teardown can finish.
      try {
         ((android.app.Application)getActivity().getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
      } catch (Exception e) {
         // do nothing
      }
   }
}
