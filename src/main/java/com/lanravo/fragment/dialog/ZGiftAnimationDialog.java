/*
 * Plays a full-screen coin shower from a gift box toward the home footer's Z counter while that
 * counter counts up by the gift amount. The static show() records window positions of the gift box
 * and footer into arguments. onActivityCreated rebuilds them as a Rect and Points, and onResume
 * posts a runnable that shifts them into frame-local coordinates and starts one AnimatorSet. When
 * the set ends, the target listener is notified and the dialog dismisses itself. onDestroy cancels
 * the pending runnable and any running set, notifying the listener in that case too.
 */
package com.lanravo.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.List;

public class ZGiftAnimationDialog extends OverlayDialogFragment {
	private static final String TAG = ZGiftAnimationDialog.class.getCanonicalName();

	// ARG KEYS
	private static final String ARG_AMOUNT_Z = ".freeAmountZ";
	private static final String ARG_GIFT_BOX = ".posGiftBox";
	private static final String ARG_ANIM_START = ".animStart";
	private static final String ARG_ANIM_STOP = ".animStop";

	public interface ZGiftAnimationListener {
		void onZGiftAnimationComplete();
	}

	private FrameLayout mFrame;
	private ZGiftAnimationListener mListener;
	private Rect mGiftBox;
	private Point mStartPos;
	private Point mStopPos;
	private TextView mFooterZ;
	private int mAmountFreeZ;
	/**
	 * Non-null while the set is running; animate() uses it to refuse a second start.
	 */
	private AnimatorSet mAnimations;

	/**
	 * Precondition: giftBox must be laid out, and the source's activity must contain the footer
	 * view. giftBoxPos holds x, y, width and height in window coordinates. The start is a third of
	 * the width in from the left and a third of the height above the top. Example: a 90x90 box at
	 * (300,600) starts coins at (330,570). The stop is the footer location plus padding on both
	 * axes, e.g. (40,1800) with 12px padding gives (52,1812).
	 */
	public static ZGiftAnimationDialog show(Fragment source, ImageView giftBox, int freeAmountZ) {
		ZGiftAnimationDialog dialog = new ZGiftAnimationDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);

		args.putInt(ARG_AMOUNT_Z, freeAmountZ);

		int[] giftBoxPos = new int[4];
		giftBox.getLocationInWindow(giftBoxPos);
		giftBoxPos[2] = giftBox.getWidth();
		giftBoxPos[3] = giftBox.getHeight();
		args.putIntArray(ARG_GIFT_BOX, giftBoxPos);

		int[] startPos = new int[2];
		startPos[0] = giftBoxPos[0] + (int) (giftBox.getWidth() / 3f);
		startPos[1] = giftBoxPos[1] - (int) (giftBox.getHeight() / 3f);
		args.putIntArray(ARG_ANIM_START, startPos);

		int[] stopPos = new int[2];
		source.getActivity().findViewById(R.id.skz_home_footer_z).getLocationInWindow(stopPos);
		int padding = source.getResources().getDimensionPixelSize(R.dimen.skz_home_footer_text_padding);
		stopPos[0] += padding;
		stopPos[1] += padding;
		args.putIntArray(ARG_ANIM_STOP, stopPos);

		// Show Dialog
		dialog.setTargetFragment(source, 0);
		dialog.show(source.getFragmentManager(), TAG);

		return dialog;
	}

	/**
	 * Dismisses an instance found by TAG; nothing happens if none is attached.
	 */
	public static void dismiss(FragmentActivity fa) {
		Fragment f = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (f != null && f instanceof DialogFragment)
			((DialogFragment)f).dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setFullscreen(true);

		if (getDialog() != null) {
			getDialog().getWindow().setDimAmount(0f);
			// A zero dim and no window animation keep the underlying screen visible and unchanged
			// while coins fly over it.
			getDialog().getWindow().getAttributes().windowAnimations = R.anim.none;
		}

		// The footer belongs to the activity, so the count-up is drawn on the screen beneath the
		// dialog.
		mFooterZ = (TextView) getActivity().findViewById(R.id.skz_home_footer_z);
		mFrame = new FrameLayout(getActivity());
		return mFrame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Requires the arguments bundle that show() fills; the arrays are read by fixed index.
		mAmountFreeZ = getArguments().getInt(ARG_AMOUNT_Z);

		int[] posGiftBox = getArguments().getIntArray(ARG_GIFT_BOX);
		// Converts the stored x, y, width and height into a window-coordinate Rect.
		mGiftBox = new Rect(posGiftBox[0], posGiftBox[1], posGiftBox[0] + posGiftBox[2], posGiftBox[1] + posGiftBox[3]);

		int[] startPos = getArguments().getIntArray(ARG_ANIM_START);
		mStartPos = new Point(startPos[0], startPos[1]);

		int[] stopPos = getArguments().getIntArray(ARG_ANIM_STOP);
		mStopPos = new Point(stopPos[0], stopPos[1]);

		if (this.getTargetFragment() instanceof ZGiftAnimationListener)
			mListener = (ZGiftAnimationListener) this.getTargetFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted so the frame has a window location when the offsets are taken.
		mFrame.post(mAnimate);
	}

	private Runnable mAnimate = new Runnable() {
		@Override
		public void run() {
			// We need to know the origin location of the frame for proper calculation of other views
			int[] locationFrame = new int[2];
			mFrame.getLocationInWindow(locationFrame);
			// Coins are placed by frame margins, so window coordinates are shifted by the frame's
			// origin. Example: a frame at (0,63) turns start (330,570) into (330,507).
			mGiftBox.offset(-locationFrame[0], -locationFrame[1]);
			mStartPos.offset(-locationFrame[0], -locationFrame[1]);
			mStopPos.offset(-locationFrame[0], -locationFrame[1]);

			ContraUtils.log(getClass().getSimpleName(), "d", String.format("Gift Box: [%dx%d] (%d, %d)", mGiftBox.width(), mGiftBox.height(), mGiftBox.left, mGiftBox.top));
			animate();
		}
	};

	private void animate() {
		synchronized (this) {
			// A second run while a set is active returns without adding more coins.
			if (mAnimations != null)
				return;
			
			// Single listener for everything, signals when animation is done
			AnimatorListenerAdapter listenerAnim = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Cleared first so the running guard reflects that nothing is playing before
					// the listener and dismissal run.
					mAnimations = null;
					if (mListener != null)
						mListener.onZGiftAnimationComplete();
					dismissAllowingStateLoss();
				}
			};
	
			// Set up common interpolators
			List<Animator> animations = new ArrayList<Animator>();
			AccelerateInterpolator accelInt = new AccelerateInterpolator();
			AnticipateInterpolator anticipateInt = new AnticipateInterpolator(3f);
	
			// ---------------
			// Set up coins
			// ---------------
			for (int i = 0; i < 25; ++i) {
				final ImageView coin = new ImageView(getActivity());
				coin.setImageResource(R.drawable.ic_z_footer);
				final float scale = (float)(Math.random() + 0.5d);
				coin.setScaleX(scale);
				coin.setScaleY(scale);
				coin.setVisibility(View.INVISIBLE);
				
				FrameLayout.LayoutParams tmpLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						FrameLayout.LayoutParams.WRAP_CONTENT
						);
				// Every coin sits at the start point, invisible, until its vertical animation
				// begins.
				tmpLayoutParams.setMargins(mStartPos.x, mStartPos.y, 0, 0);
				mFrame.addView(coin, tmpLayoutParams);
	
				ObjectAnimator anim;
				int offsetTime = (int) (i * Math.random() * 45 + 15);
	
				// The scale shrinks or grows to 1 over 800 ms while the coin travels the
				// start-to-stop distance over 1000 ms.
				anim = ObjectAnimator.ofFloat(coin, "scaleX", scale, 1f);
				anim.setInterpolator(accelInt);
				anim.setDuration(800);
				anim.setStartDelay(offsetTime);
				animations.add(anim);
	
				anim = ObjectAnimator.ofFloat(coin, "scaleY", scale, 1f);
				anim.setInterpolator(accelInt);
				anim.setDuration(800);
				anim.setStartDelay(offsetTime);
				animations.add(anim);
				
				anim = ObjectAnimator.ofFloat(coin, "translationX", 0f, mStopPos.x - mStartPos.x);
				anim.setDuration(1000);
				anim.setStartDelay(offsetTime);
				animations.add(anim);
	
				anim = ObjectAnimator.ofFloat(coin, "translationY", 0f, mStopPos.y - mStartPos.y);
				// The anticipate interpolator with tension 3 first backs the coin away from the
				// target before it moves to the stop point.
				anim.setInterpolator(anticipateInt);
				anim.setDuration(1000);
				anim.setStartDelay(offsetTime);
				animations.add(anim);
				
				anim.addListener(new AnimatorListenerAdapter() {
					public void onAnimationStart(Animator animation) {
						// The pivot is set at the bottom-right corner when the animation starts,
						// because the coin has a measured size by then.
						coin.setPivotY(coin.getHeight());
						coin.setPivotX(coin.getWidth());
						coin.setVisibility(View.VISIBLE);
					}
					public void onAnimationEnd(Animator animation) {
						// Hides each coin once its vertical travel ends.
						coin.setVisibility(View.GONE);
					}
				});
			}
	
			// -------------------------
			// Animate the Z counter
			// -------------------------
			
			final int balanceBefore = LanravoUserPreferences.instance(getActivity()).getUser().getZBalance();
			
			ValueAnimator anim = ValueAnimator.ofInt(balanceBefore, balanceBefore + mAmountFreeZ);
			anim.setDuration(1000);
			anim.setStartDelay(1000);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mFooterZ.setText(animation.getAnimatedValue() + "");
				}
			});
			animations.add(anim);
	
			// Play all the animations
			mAnimations = new AnimatorSet();
			mAnimations.playTogether(animations);
			mAnimations.addListener(listenerAnim);
			mAnimations.start();
	
			ContraUtils.log(getClass().getSimpleName(), "d", String.format("Animating: (%d, %d) -> (%d, %d)", mStartPos.x, mStartPos.y, mStopPos.x, mStopPos.y));
	
			// Gift opening view, prepared but not attached to the frame
			ImageView giftBox = new ImageView(this.getActivity());
			giftBox.setImageResource(R.drawable.img_gift_open_front_zdialog_store);
			
			FrameLayout.LayoutParams tmpLayoutParams = new FrameLayout.LayoutParams(mGiftBox.width(), mGiftBox.height());
			tmpLayoutParams.setMargins(mGiftBox.left, mGiftBox.top, 0, 0);
		}
	}

	private void cancelAnimations() {
		// Drops the start runnable if the dialog goes away before it runs.
		mFrame.removeCallbacks(mAnimate);
		if (mAnimations != null) {
			ContraUtils.log(getClass().getSimpleName(), "d", "Cancelling Animations..");
			if (mListener != null)
				mListener.onZGiftAnimationComplete();
			dismissAllowingStateLoss();
			// The listener is cleared before cancel(), because cancelling fires onAnimationEnd,
			// which would otherwise notify it a second time.
			mListener = null;
			mAnimations.cancel();
		}
	}

	@Override
	public void onDestroy() {
		// Runs before super so the animations stop while the views still exist.
		cancelAnimations();
		super.onDestroy();
	}
}
