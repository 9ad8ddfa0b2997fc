package com.callevio.machidelphinasa7biwadlxij;

/**
 * The attribute arrays of the custom views, as aapt generates them from res/values/attrs.xml.
 */
final class StyleableIds
{
	static final class Styleable
	{
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
