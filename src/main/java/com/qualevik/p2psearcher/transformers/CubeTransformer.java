/*
 * Turns ViewPager pages like the faces of a cube. Pages at position ≤ 0 pivot on their right edge
 * and pages in (0, 1] pivot on their left edge. Each is rotated 90 × position degrees about the Y
 * axis, so -0.5 gives -45.
 */
package com.qualevik.p2psearcher.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CubeTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View view, float position) {
		if (position <= 0.0f) {
            view.setPivotX(view.getMeasuredWidth());  
            view.setPivotY(view.getMeasuredHeight() * .5f);  
            view.setRotationY(90.0f * position);  
        } else if (position <= 1.0f) {  
            view.setPivotX(0);  
            view.setPivotY(view.getMeasuredHeight() * .5f);  
            view.setRotationY(90.0f * position);  
        } 
	}

}
