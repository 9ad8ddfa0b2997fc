/*
 * A LinearLayout that can fade itself out and then disappear, and that keeps its visibility across
 * a save and restore of view state. The constructor reads the fade length from XML, loads the fade
 * animation once and attaches a listener that sets the panel to GONE when the animation ends.
 * fade() starts that animation. onSaveInstanceState writes the current visibility into a
 * SavedState parcel, and onRestoreInstanceState reads it back, so a panel that has faded out stays
 * hidden when it is recreated.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Fade length in milliseconds. The constructor replaces it with the XML value.
	 */
	private int duration = 300;
	private boolean expanded = false;
	private Animation fadeAnimation = null;
	/**
	 * One listener instance, attached to the fade animation in the constructor.
	 */
	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener();

	// Hides the panel once its animation has finished
	private class SlidingPanelAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}
	}

	/**
	 * Carries visibility after the superclass state. The fields must be written and read in the
	 * same order.
	 */
	static class SavedState extends BaseSavedState
	{
		int visibility;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel in)
		{
			super(in);

			// Reads back the int that writeToParcel wrote after the super state.
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(this.visibility);
		}

		/**
		 * The framework uses this creator to rebuild the state from a Parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The TypedArray must be recycled once the attribute is read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Keeps 300 when the attribute is not set in XML.
		duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

		// Loaded once per panel and reused by every call to fade().
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	// Fades the panel out; the listener hides it when the fade ends
	public void fade()
	{
		// Calling fade() again restarts this same animation object.
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		SavedState state = new SavedState(super.onSaveInstanceState());
		// A panel already faded to GONE is saved as GONE, so it is not shown again after a
		// configuration change.
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// state must be the SavedState built above. The super state is unwrapped first so
		// LinearLayout restores its own part.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}
}
