/*
 * Lets the signed-in user replace their avatar and username, then either starts a first-time match
 * or ends the flow. onAttach loads the stored user and API clients, and onCreateView builds the
 * layout named in the arguments and fills it from that user. A picked image has its EXIF
 * orientation read, is loaded and rotated into mBitmap, and on Next is uploaded as a JPEG. The
 * upload callback chains the username patch when the name changed. Each successful path ends in
 * either beginFTUEMatch, which finds the cheapest "Z"-type tournament and opens HomeActivity with
 * it, or completeFlow, which notifies the target fragment's listener.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.RequiresApi;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontEditText;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Dialog fragment driven by the arguments packed in newInstance; a target fragment that implements
 * PickAvatarListener receives the final user.
 */
public class PickAvatarFragment extends OverlayDialogFragment {
    /**
     * Request code sent with the picker intent and matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    private static final String TAG = "PICK_AVATAR_FRAGMENT";
    /**
     * Argument keys written by newInstance and read in onCreateView, setupBackgroundView and
     * onActivityCreated.
     */
    private static final String ARG_LAYOUT_ID = ".layoutID";
    private static final String ARG_BG_ID = ".backgroundID";
    private static final String ARG_FULLSCREEN = ".fullscreen";

    private ImageView mAvatar;
    private FontEditText mUsername;
    private View mFooter;
    private UserApi mUserApi;
    /**
     * Null until a picked image has loaded; a non-null value makes Next upload an avatar before
     * anything else.
     */
    private Bitmap mBitmap;
    /**
     * EXIF orientation of the last picked image, read before the bitmap loads so rotate can use
     * it; stays 0 until determineOrientation succeeds, which matches no rotation case.
     */
    private int mOrientation;
    private PickAvatarListener mListener;
    private LanravoApi lanravoApi;
    /**
     * Cheapest tournament found by the category callback; non-null means joinMatch can run.
     */
    private Tournament minCostTournament;
    private AccountAuthController mAuthController;
    private LanravoPreferences lanravoPrefs;

    private String requestTransactionId = UUID.randomUUID().toString();


    // Current authenticated user
    private User mUser;
    /**
     * Source of mUser in onAttach and the store the refreshed user is written back to after each
     * successful call.
     */
    private LanravoUserPreferences mPrefs;
    
    /**
     * Read while the view is built and again after saving, so it must be set before the fragment's
     * view is created.
     */
    private boolean mStartGameOnFinish = false;

    public void setStartGameOnFinish(boolean startGameOnFinish) {
        this.mStartGameOnFinish = startGameOnFinish;
    }

    /**
     * Getters later read these arguments without a null check, so a fragment built any other way
     * must carry the same three keys.
     */
    public static PickAvatarFragment newInstance(@LayoutRes int layoutId, @DrawableRes int backgroundId,
                                                 boolean fullscreen) {
        PickAvatarFragment f = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putInt(ARG_BG_ID, backgroundId);
        args.putBoolean(ARG_FULLSCREEN, fullscreen);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode lets the keyboard shrink the window so the username field stays visible;
        // onDestroy switches the window to ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAuthController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onAttach runs before onCreate and onCreateView, so mUser and the API clients are ready
        // when the view is filled in.
        assignLanravoUserFields(context);
    }

    private void assignLanravoUserFields(Context context) {

        lanravoPrefs = LanravoPreferences.instance(context);
        mPrefs = LanravoUserPreferences.instance(context);
        mUser = mPrefs.getUser();
        mUserApi = LanravoApplicationDelegate.getApiClient().user();
        lanravoApi = LanravoApplicationDelegate.getApiClient().api();

        // Grab the PickAvatarListener (if there is one)
        if (getTargetFragment() instanceof PickAvatarListener) {
            mListener = (PickAvatarListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Layout id comes from the arguments; it is compared below to decide whether theming
        // applies.
        int layoutID = getArguments().getInt(ARG_LAYOUT_ID);
        View v = inflater.inflate(layoutID, container, false);
        setupBackgroundView(v);
        setupViewContent(v);
        // Must follow setupViewContent, which assigns mUsername; the listeners are attached to
        // that field.
        setUsernameKeyboardListeners();
        setOnClickListeners(v);

        if (layoutID == R.layout.fragment_pick_avatar) {
            setupPickAvatarTheme(v);
        }
        return v;
    }

    // THEME BEGIN

    private void setupBackgroundView(View v) {
        ImageView backgroundImageView = byId(v, R.id.skz_pick_avatar_bg);

        // Outside the start-game case the background drawable from the arguments is loaded and
        // fitted to the view. Otherwise the scroll view loses its background and scrolling, and
        // the background image is hidden but still takes up space.
        if( ! mStartGameOnFinish) {
            int resID = getArguments().getInt(ARG_BG_ID);
            Picasso.get().load(resID).fit().into(backgroundImageView);
        }
        else
        {
            ScrollView scrollview = byId(v, R.id.contents_container);
            scrollview.setBackground(null);
            scrollview.setVerticalScrollBarEnabled(false);
            // Returning true consumes every touch, so the scroll view can no longer be scrolled by
            // the user.
            scrollview.setOnTouchListener((view, event) -> true);

            backgroundImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupViewContent(View v) {
        mAvatar = byId(v, R.id.skz_avatar);
        mUsername = byId(v, R.id.username_field);

        // Loads asynchronously; the text field is filled at once from the same stored user.
        Picasso.get().load(mUser.getAvatarUrl()).into(mAvatar);

        mUsername.setText(mUser.getUsername());
    }

    private void setUsernameKeyboardListeners() {
        // When the username field is clicked, hide the footer
        mUsername.setOnClickListener(view -> {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_CHANGE_USERNAME");

            // Looked up from the root view rather than this fragment's view, and null-checked
            // because the window may not contain that footer.
            mFooter = view.getRootView().findViewById(R.id.skz_fragment_ftue_intro_footer);
            if (mFooter != null)
                mFooter.setVisibility(View.GONE);
        });

        // Hide the footer while the username field has focus and
        // reveal it again when the field loses focus
        mUsername.setOnFocusChangeListener((view, hasFocus) -> {
            mFooter = view.getRootView().findViewById(R.id.skz_fragment_ftue_intro_footer);
            if (hasFocus) {
                if (mFooter != null)
                    mFooter.setVisibility(View.GONE);
            } else {
                if (mFooter != null)
                    mFooter.setVisibility(View.VISIBLE);
            }
        });

        // when the keyboard is hidden, set the footer visible again if it is not already.
        mUsername.setKeyImeChangeListener((keyCode, keyEvent) -> {
            // Back key while the keyboard is up; the footer reappears only if an earlier click or
            // focus found it.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mFooter != null)
                    mFooter.setVisibility(View.VISIBLE);
            }
        });
        // when the return key is hit on the keyboard, set the footer visible again if it is not already.
        mUsername.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mFooter != null)
                    mFooter.setVisibility(View.VISIBLE);
            }
            // Returning false leaves the action unconsumed, so the default handling of the done
            // action still runs.
            return false;
        });

        // If the user can no longer update their username, lock the field
        if (!mUser.getCanUpdateUsername()) {
            // All-zero resource ids clear every compound drawable on the field.
            mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUsername.setEnabled(false);
        }
    }

    private void setOnClickListeners(View v) {
        byIdWithClick(v, R.id.skz_avatar_choose, view -> {

            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_SELECT_FROM_LIBRARY");

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser wraps a GET_CONTENT request for any image type; the result comes back
            // through onActivityResult with SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        });

        byIdWithClick(v, R.id.skz_btn_next, view -> {

            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_EDIT_INFO_SUBMIT");

            // A new picture takes priority, and the username change is then handled by the avatar
            // callback. Without a picture the typed name must be 2 to 26 characters: "a" (1) shows
            // the too-short alert and a 27-character name shows the limit alert.
            if (mBitmap != null) {
                uploadAvatar();
            } else if (hasUpdatedUsername()) {
                if (mUsername.getText().toString().length() > 26) {
                    GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false, true).
                            show(getFragmentManager());
                } else if (mUsername.getText().toString().length() < 2) {
                    GeneralAlertDialog.newInstance(R.string.skz_username_length_too_short, false, true).
                            show(getFragmentManager());
                } else {
                    updateUsername();
                }
            } else {
                // User hit next without providing an image or modifying the username
                // If SKIP_FTUE == YES then we want to send the user back to the homescreen,
                // otherwise either start the FTUE match or complete the flow.
                if("YES".equalsIgnoreCase(lanravoPrefs.getSkipFTUE())){
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    getActivity().finish();
                    getActivity().startActivity(intent);
                }
                else if (mStartGameOnFinish){
                    beginFTUEMatch();
                }
                else{
                    completeFlow();
                }
            }
        });
    }

    /**
     * Applied only for the default pick-avatar layout, which has these view ids.
     */
    private void setupPickAvatarTheme(View v) {
        FontTextView changeAnytimeTextView = byId(v, R.id.you_can_always_change);
        FontTextView nameAndAvatar = byId(v, R.id.skz_pick_name_and_avatar);
        Button btnNext = byId(v, R.id.skz_btn_next);

        LinearLayout ftueModalBg = byId(v, R.id.skz_ftue_modal_bg);
        FrameLayout container = byId(v, R.id.container);
        container.setBackgroundColor(Color.TRANSPARENT);

        ImageView ftueArrow = (ImageView) v.findViewById(R.id.arrow_ftue);
        // The bounce animation is attached to the arrow in the last step below.
        Animation bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);

        ftueModalBg
                .setBackgroundColor(ThemeStyleManager.getViewSecondaryColor());
        nameAndAvatar.setTextColor(ThemeStyleManager.getTextColorSecondary());
        mUsername.setTextColor(ThemeStyleManager.getTextColorSecondary());
        btnNext.setTextColor(ThemeStyleManager.getTextColorPrimary());
        mUsername.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        btnNext.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        changeAnytimeTextView.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));
        nameAndAvatar.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));
        ftueArrow
                .setAnimation(bounceAnimation);
    }

    private boolean hasUpdatedUsername() {
        // Exact comparison, so trailing spaces count: a stored "Bob" against a typed "Bob " counts
        // as changed.
        return !mUser.getUsername().equals(mUsername.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fullscreen mode hides the title; otherwise the activity title is set and logged.
        if (getArguments().getBoolean(ARG_FULLSCREEN)) setFullscreen(true);
        else {
            getActivity().setTitle(R.string.skz_profile_edit_title);
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Title: %s", getActivity().getTitle()));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // A null result leaves the avatar and mBitmap unchanged.
                if (data == null) return;

                Uri selectedImageUri = data.getData();
                // Orientation is read synchronously before the load starts, so it is set whether
                // the target is called at once from cache or later.
                determineOrientation(selectedImageUri);

                Picasso.get().load(selectedImageUri).into(mAvatarTarget);
            }
        }
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a local target
     * could be collected before the load finishes.
     */
    private Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The progress dialog shown in onPrepareLoad is dismissed on both success and failure.
            ProgressModalDialog.dismiss(getFragmentManager());
            // mBitmap holds the rotated copy, which is both displayed and uploaded later.
            mBitmap = rotate(bitmap);
            mAvatar.setImageBitmap(mBitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            ProgressModalDialog.dismiss(getFragmentManager());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ProgressModalDialog.show(getFragmentManager());
        }
    };

    private void uploadAvatar() {
        try {
            // The bitmap is written to disk first; if writing throws, the catch block reports the
            // error and dismisses the progress dialog.
            TypedFile avatar = new TypedFile("image/jpeg", writeBitmapToFile(mBitmap));
            ProgressModalDialog.show(getFragmentManager());
            // Further steps, including the username update and the end of the flow, run in the
            // returned callback.
            mUserApi.setAvatar(mUser.getId(), avatar, getAvatarCallback());
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to upload avatar!");

            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).
                    show(getFragmentManager());
            ProgressModalDialog.dismiss(getFragmentManager());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void determineOrientation(Uri imageUri) {
        try {
            // The stream is closed right after EXIF parsing. If it is null or reading fails,
            // mOrientation keeps its previous value.
            InputStream in = getContext().getContentResolver().openInputStream(imageUri);
            if (in != null) {
                ExifInterface exif = new ExifInterface(in);
                in.close();
                mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to get photo orientation!");
            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).
                    show(getFragmentManager());
        }
    }

    // Note: rotateImage does the rotation and creates a NEW bitmap. (May have a negative
    // impact on memory).
    private Bitmap rotate(Bitmap bitmap) {
        // Only the three pure rotations are handled; normal, flipped and transposed orientations
        // fall through and return the bitmap unchanged.
        switch (mOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                ContraUtils.log(TAG, "d", "EXIF: rotating 90");
                bitmap = rotateImage(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ContraUtils.log(TAG, "d", "EXIF: rotating 180");
                bitmap = rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ContraUtils.log(TAG, "d", "EXIF: rotating 270");
                bitmap = rotateImage(bitmap, 270);
                break;
        }

        return bitmap;
    }

    private Bitmap rotateImage(Bitmap source, float angle) {
        // Rotates about the origin and lets createBitmap translate and filter the result, so a
        // 400x300 source turned 90 degrees yields a 300x400 bitmap.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    private File writeBitmapToFile(Bitmap b) throws IOException {
        // Fixed name in the app's external pictures directory, so each upload overwrites the
        // previous file.
        File writableFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar.jpg");
        // mkdirs creates the whole path, including the leaf, as directories; delete then removes
        // the leaf (an empty directory or an old file) so the stream can create the file inside
        // existing parents.
        writableFile.mkdirs();
        writableFile.delete();
        FileOutputStream stream = new FileOutputStream(writableFile);
        // JPEG at quality 75, matching the image/jpeg type given to the upload.
        b.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        stream.flush();
        stream.close();
        return writableFile;
    }

    private Callback<User> getAvatarCallback() {
        return new LanravoCallback<User>(getActivity()) {
            @Override
            public void success(User user) {
                // A changed name is patched next, and that callback decides between match and
                // completion. Otherwise the flow either starts the match or refreshes the user and
                // completes.
                if (hasUpdatedUsername()) {
                    updateUsername();
                } else {
                    if (mStartGameOnFinish){
                        beginFTUEMatch();
                    }
                    else{
                        // completeFlow does not wait for getUser, so the listener receives mUser
                        // as it was before the refresh; the upload's progress dialog is dismissed
                        // by getUserCallback.
                        mUserApi.getUser(mUser.getId(), getUserCallback());
                        completeFlow();
                        LanravoModule.updateUser();
                    }
                }
            }

            @Override
            public void failure(SkillzError error) {
                ProgressModalDialog.dismiss(getFragmentManager());
                GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).
                        show(PickAvatarFragment.this.getFragmentManager());
            }
        };
    }

    private Callback<User> getUserCallback() {
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Replaces the in-memory user and persists it so later reads see the new avatar.
                mUser = user;
                mPrefs.updateUser(mUser);
                ProgressModalDialog.dismiss(getFragmentManager());
            }

            @Override
            public void failure(RetrofitError error) {
                GeneralAlertDialog.newInstance(R.string.skz_error_updating_user_information, false, true).
                        show(getFragmentManager());
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to update user information after changing avatar");
                ProgressModalDialog.dismiss(getFragmentManager());
            }
        };
    }

    private void updateUsername() {
        // Checked again here because this path is also reached from the avatar callback, which
        // skips the earlier check. The patch carries only the username.
        if (mUser.getCanUpdateUsername()) {
            UserApi.UserPatch userPatch = new UserApi.UserPatch();
            userPatch.username = mUsername.getText().toString();
            mUserApi.updateUser(mUser.getId(), userPatch, getUpdateUserCallback());
            ProgressModalDialog.show(getFragmentManager());
        } else { // Username can no longer be changed
            GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once, false, true)
                    .show(getFragmentManager());
        }
    }

    private Callback<User> getUpdateUserCallback() {
        // Activity, manager and old name are captured now; the old name must be taken before
        // success replaces mUser so the account controller gets the old and new names.
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();
        String oldUserName = mUser.getUsername();

        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Renames the stored account entry from the old username to the one the server
                // returned.
                mAuthController.updateUserName(oldUserName, user.getUsername());
                mUser = user;
                mPrefs.updateUser(mUser);
                // On the match path the progress dialog stays up, because beginFTUEMatch shows it
                // again until joinMatch or a failure dismisses it.
                if (mStartGameOnFinish){
                    beginFTUEMatch();
                }
                else {
                    LanravoModule.disconnectChat();
                    ProgressModalDialog.dismiss(fragmentManager);
                    LanravoModule.updateUser();
                    completeFlow();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The same username-taken message is shown for any failure of this request.
                GeneralAlertDialog alert = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
                // These static setters configure the dialog class before show, so they must run
                // after newInstance and before show.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                alert.show(activity.getSupportFragmentManager());
                ProgressModalDialog.dismiss(fragmentManager);
            }
        };
    }

    private void beginFTUEMatch() {
        // The dialog stays up until the category callback dismisses it, either in joinMatch or on
        // failure.
        ProgressModalDialog.show(getFragmentManager());
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    private Callback<TournamentCategory[]> getTournamentCategoryCallback(){
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();
        return new Callback<TournamentCategory[]>() {
            @Override
            public void success(TournamentCategory[] tournamentCategories, Response response) {
                // Scans every "Z"-type category, compared case-insensitively. For fees 10 and 5 in
                // one Z category and 0 in another type, lowestCost ends at 5 and that tournament
                // is chosen; the strict less-than keeps the first of equal fees.
                int lowestCost = Integer.MAX_VALUE;
                for (TournamentCategory category : tournamentCategories) {
                    if (category.getType().equalsIgnoreCase("Z")) {
                        for (Tournament tournament : category.getTournaments()) {
                            if (tournament.getZFee() < lowestCost) {
                                lowestCost = tournament.getZFee();
                                minCostTournament = tournament;
                            }
                        }
                    }
                }

                // Still null when no Z-type tournament exists; the flow then completes without a
                // match.
                if (minCostTournament != null) {
                    joinMatch();
                } else {
                    ProgressModalDialog.dismiss(fragmentManager);
                    ContraUtils.log(getClass().getSimpleName(), "e", "Can't get Practice tournament!!!");
                    completeFlow();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        // Retry requests the categories again with a new callback; choosing the
                        // negative button completes the flow instead.
                        LanravoApplicationDelegate.getApiClient().api().getTournamentCategories(getTournamentCategoryCallback());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        completeFlow();
                    }
                };
                ContraUtils.log(getClass().getSimpleName(), "e", error.getMessage() + " " + error.getMessage());
                // Shows the request error's own message, with the retry listener set on the dialog
                // class.
                GeneralAlertDialog alert = GeneralAlertDialog.newInstance(error.getMessage());
                GeneralAlertDialog.setListener(listener);
                alert.show(activity.getSupportFragmentManager());
            }
        };
    }

    private void joinMatch() {
        // The fragment may have been detached by the time the request returns; then nothing
        // happens.
        if (getActivity() == null) return;
        ProgressModalDialog.dismiss(getFragmentManager());
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.putExtra("BEGIN_FTUE_MATCH", true);
        // The chosen tournament goes to HomeActivity as JSON through the shared Gson instance,
        // along with a flag to begin the match.
        intent.putExtra("FTUE_TOURNAMENT", Lanravo.GSON.toJson(minCostTournament));
        startActivity(intent);
        // The host is finished only when it is WelcomeActivity; the slide transition is applied in
        // either case.
        if (getActivity() instanceof WelcomeActivity)
            getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void completeFlow() {
        // Dismisses only in fullscreen mode; the listener, if any, then gets the current mUser,
        // and the player profile is pushed.
        if (isFullscreen()) {
            dismiss();
        }
        if (mListener != null) {
            mListener.onPickComplete(mUser);
        }
        LanravoModule.pushPlayerProfileOTA();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets ADJUST_NOTHING, not whatever mode the window had before onCreate.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Listener for when a player has completed the "pick avatar" flow.
     */
    interface PickAvatarListener {
        /**
         * Called from completeFlow with the user held by this fragment at that moment.
         */
        void onPickComplete(User user);
    }
}
