package com.qualevik.p2psearcher.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1) { // [-Infinity,-1)
								// This page is way off-screen to the left.
			view.setAlpha(0);
			updateAnimInfo(view, "setAlpha:0");
		} else if (position <= 0) { // [-1,0]
									// Use the default slide transition when
									// moving to the left page
			view.setAlpha(1);
			// These reset values undo the fade, shift and scale the same view may keep from the
			// (0,1] branch.
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
			updateAnimInfo(view, "setAlpha:1\nsetTranslationX:0\nsetScaleX:1\nsetScaleY:1");
		} else if (position <= 1) { // (0,1]
									// Fade the page out.
			view.setAlpha(1 - position);

			// Counteract the default slide transition
			view.setTranslationX(pageWidth * -position);

			// Scale the page down (between MIN_SCALE and 1)
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
			// Example: position 0.5 gives scale 0.75 + 0.25 * 0.5 = 0.875 and alpha 0.5. The page
			// is pinned in place while it shrinks.
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
			updateAnimInfo(view, "setScaleX:"+scaleFactor + "\nsetScaleY:"+scaleFactor);
		} else { // (1,+Infinity]
					// This page is way off-screen to the right.
			view.setAlpha(0);
			updateAnimInfo(view, "setAlpha:0");
		}
	}
	
	private void updateAnimInfo(View view,String text){
	}
}
