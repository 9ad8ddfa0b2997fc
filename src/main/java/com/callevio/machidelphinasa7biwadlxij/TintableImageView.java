/*
 * An ImageView that tints its image through a colour filter, using the colour a ColorStateList
 * gives for the view's current drawable state. The tint comes from the XML tint attribute: a
 * resource id is resolved through AppCompatResources, and otherwise the inline colour is used.
 * setTint replaces the list and mode at runtime. drawableStateChanged re-applies the tint for
 * stateful lists, so pressed or focused states change the colour.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList = null;
	/**
	 * With SRC_IN, the tint colour is painted only where the drawable has alpha.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			// Falls back to 0, which is transparent, when no state in the list matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		try
		{
			if (context != null)
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                        defStyle, 0);
				// A resource id is tried first so AppCompatResources can resolve colour-state-list
				// resources. Otherwise the attribute is read as an inline colour.
				int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (id != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, id);
				}
				else
				{
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();

				applyTint();
			}
		}
		catch (Resources.NotFoundException e) { }
	}

	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode)
	{
		this.tintList = tint;
		this.tintMode = tintMode;

		// Both fields are stored even when tint is null. A null list clears the filter, and later
		// state changes then apply nothing.
		if (tint != null)
		{
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// A non-stateful list returns the same colour in every state, so only stateful lists are
		// re-applied.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
