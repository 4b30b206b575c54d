/*
 * Shows a tutorial overlay that points at the first trophy in the hosting activity's trophy list.
 * Attaching marks trophies as seen in user preferences. onCreateView inflates the layout and wires
 * the click handlers. onActivityCreated then posts a runnable that measures the first visible item
 * of the activity's RecyclerView and places the tutorial button, a masking overlay and padding
 * around it. onPause removes that runnable if it has not run yet. The tutorial button notifies a
 * target fragment implementing TrophyTutorialListener, if there is one, and then dismisses.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.MaskingFrameLayout;

public class TrophyTutorialDialog extends MaskingOverlayDialog {

	/**
	 * Used as the fragment tag, so show() can find an instance it added earlier.
	 */
	private static final String TAG = TrophyTutorialDialog.class.getCanonicalName();

	private ViewGroup rootView, mainView;
	private TrophyTutorialListener listener;

	public TrophyTutorialDialog() { }

	public static TrophyTutorialDialog newInstance() {
		TrophyTutorialDialog dialog = new TrophyTutorialDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * A null manager does nothing. Any dialog already under TAG is dismissed with state loss
	 * allowed before a new one is added, so repeated calls through here leave one instance.
	 */
	public static void show(FragmentManager fm) {
		if (fm != null) {
			if (fm.findFragmentByTag(TAG) != null) {
				Fragment f = fm.findFragmentByTag(TAG);
				if (f instanceof TrophyTutorialDialog)
					((TrophyTutorialDialog)f).dismissAllowingStateLoss();
			}

			new TrophyTutorialDialog().show(fm, TAG);
		}
	}

	public void onAttach(Activity a) {
		super.onAttach(a);
		// listener stays null unless a target fragment implementing TrophyTutorialListener was
		// set; the button then only dismisses.
		if (getTargetFragment() instanceof TrophyTutorialListener)
			listener = (TrophyTutorialListener) getTargetFragment();

		// Written on attach, so the tutorial counts as seen even if the user closes it at once.
		LanravoUserPreferences.instance(getActivity()).setSeenTrophies(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// A transparent background with no dim leaves the masking overlay as the only
			// darkening.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().setDimAmount(0f);
		}

		rootView = (ViewGroup) inflater.inflate(R.layout.skz_trophies_tutorial, container, false);

		// Tapping the main view dismisses without notifying the listener; only the button reports
		// a click.
		byIdWithClick(rootView, R.id.skz_trophy_tutorial_main_view, new View.OnClickListener() {
			@Override public void onClick(View v) { dismiss(); }
		});

		byIdWithClick(rootView, R.id.skz_trophy_tutorial_button, new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null)
					listener.onTrophyTutorialClicked();

				dismiss();
			}
		});

		ImageView arrow = (ImageView) rootView.findViewById(R.id.skz_trophies_tutorial_arrow);
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
		arrow.setAnimation(animation);
		return rootView;
	}

	@Override protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posting defers measurement to the view's message queue, so the global rects read in the
		// runnable reflect laid-out views.
		rootView.post(mTutorialRunner);
	}

	/**
	 * Returns the factor applied to the top padding dimension. It is 0.54 when
	 * HomeActivity.mIsGalaxyS8 is set and mIsLandscape is not, and 1 otherwise. The first case
	 * also sets low-profile system UI on the dialog window as a side effect. Example: a 40px
	 * dimension gives an extra of 21.6px instead of 40px.
	 */
	public float getPaddingAdjustmentForS8(){
		if (HomeActivity.mIsGalaxyS8 && !HomeActivity.mIsLandscape) {
			Window window = getDialog().getWindow();
			if (window != null)
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			return .54f;
		}
		return 1;
	}

	private Runnable mTutorialRunner = new Runnable() {
		@Override public void run() {
			// The runnable may fire after the fragment detaches; without an activity there is
			// nothing to measure.
			if (getActivity() == null) return;

			mainView = (ViewGroup) rootView.findViewById(R.id.skz_trophy_tutorial_main_view);
			RecyclerView list = (RecyclerView) getActivity().findViewById(R.id.skz_trophy_recyclerview);
			// Precondition: the activity's list must already have at least one child laid out.
			// Child 0 is the first attached view, not necessarily adapter position 0.
			View firstItem = list.getChildAt(0);

			Rect firstRect = new Rect(), trophyListRect = new Rect();
			// trophyListRect receives the first item's whole visible rect in screen coordinates.
			// firstRect is filled below, depending on orientation.
			firstItem.getGlobalVisibleRect(trophyListRect);

			int color = getResources().getColor(R.color.skz_trophy_tutorial_overlay);

			View tutorialButton = OverlayDialogFragment.byId(rootView, R.id.skz_trophy_tutorial_button);
			RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) tutorialButton.getLayoutParams();

			int[] mainViewLoc = new int[2];
			mainView.getLocationOnScreen(mainViewLoc);

			Rect buttonRect = new Rect();
			buttonRect.offset(-mainViewLoc[0], -mainViewLoc[1]);

			// The extra is the padding dimension times the factor, e.g. 40px times 1 gives 40.
			final float extra = getResources().getDimension(R.dimen.skz_trophy_tut_top_padding) * getPaddingAdjustmentForS8();
			MaskingFrameLayout overlay;

			if (ViewUtils.isPortrait(rootView)) {
				ImageView image = (ImageView) firstItem.findViewById(R.id.skz_trophy_gift_image);
				image.getGlobalVisibleRect(firstRect);

				// In portrait the button margins come from the gift image rect. Example: image
				// (20,300,120,400) with extra 40 gives margins left 20, top 260, right 160, bottom
				// 400.
				btnParams.setMargins(
						firstRect.left,
						Math.round(firstRect.top - extra),
						Math.round(firstRect.right + extra),
						firstRect.bottom
				);

				tutorialButton.setLayoutParams(btnParams);

				// In portrait the overlay's mask is cut around the gift image; in landscape it is
				// cut around the item's root view.
				overlay = new MaskingFrameLayout(getActivity(), color, firstRect);
				overlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				// Starts the main view's content just above the first item's bottom edge, e.g.
				// bottom 420 and extra 40 give top padding 380.
				mainView.setPadding(0, Math.round(trophyListRect.bottom - extra), 0, 0);
			} else {
				View left = firstItem.findViewById(R.id.skz_trophy_item_left);
				View right = firstItem.findViewById(R.id.skz_trophy_item_root);
				Rect rightRect = new Rect();
				right.getGlobalVisibleRect(rightRect);

				ImageView iv = (ImageView) left.findViewById(R.id.skz_trophy_gift_image);
				iv.getGlobalVisibleRect(firstRect);

				btnParams.setMargins(
						rightRect.left,
						Math.round(rightRect.top - extra),
						rightRect.right,
						Math.round(rightRect.bottom + extra)
				);

				tutorialButton.setLayoutParams(btnParams);

				overlay = new MaskingFrameLayout(getActivity(), color, rightRect);
				overlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				// Landscape uses half the extra above the item's top, and puts the congratulations
				// text at half that top. Example: top 200 and extra 40 give padding 180 and
				// topMargin 100.
				mainView.setPadding(0, Math.round(trophyListRect.top - (extra / 2)), 0, 0);

				FontTextView tv = (FontTextView) rootView.findViewById(R.id.skz_trophy_tutorial_congr);
				LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
				tvParams.topMargin = trophyListRect.top / 2;
				tv.setLayoutParams(tvParams);
			}

			// Index 0 puts the overlay behind the main view's other children, so the button and
			// text draw over the mask.
			mainView.addView(overlay, 0);
		}
	};

	@Override public void onPause() {
		super.onPause();
		// Stops a still-pending measurement from running while the dialog is paused.
		rootView.removeCallbacks(mTutorialRunner);
	}
}
