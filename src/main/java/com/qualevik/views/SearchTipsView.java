/*
 * Arranges its TextView children as bubbles: the first is centred, and each other one is placed on
 * a circle around it, starting at a random angle and stepping 51 degrees per child. The placement
 * runs only once until refresh clears the flag, and each bubble picks a text size and background
 * drawable from its width in dp.
 */
package com.qualevik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.qualevik.p2psearcher.R;

import java.util.Random;

public class SearchTipsView extends ViewGroup {
	private static final int snPadding=5;
	private static final int snMax=110;
	/**
	 * Set on the first layout pass so later passes keep the existing positions; only refresh
	 * clears it.
	 */
	private boolean isLayouted=false;
	private Context mContext;
	private Random mRandom;
	private float mDensity;
	public SearchTipsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public SearchTipsView(Context context, AttributeSet attrs) {
	    	super(context, attrs);
	    	init(context);
	}
	public SearchTipsView(Context context) {
		super(context);
		init(context);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!this.isLayouted) {
			this.isLayouted = true;
			int cc=this.getChildCount();
			int cx=(r-l)/2;
			int cy=(b-t)/2;
			int angle=0;
			int max_degree=90;
			int start_angle=mRandom.nextInt(max_degree);
			for (int k=0;k<cc;k++) {

				// Every child must be a TextView; each is laid out as a square whose side is its
				// layout-params width.
				TextView tv=(TextView)this.getChildAt(k);
				LayoutParams lp=tv.getLayoutParams();
				if (k==0) {
					tv.layout(cx - lp.width / 2, cy - lp.width / 2, cx+lp.width/2, cy+lp.width/2);
					pickBackGroundAndTextSize(tv, lp.width);
				}else
				{
					if (k==1) {
						angle=start_angle;
					}else
					{
						// With a start angle of 20, the second child sits at 20 degrees, the third
						// at 71, the fourth at 122; seven outer bubbles span 357 degrees.
						angle = angle + 51;
					}
					// Outer bubbles sit on a circle around the centre bubble
					int relate_right = (int)((Math.cos(angle*Math.PI/180)*(snMax-snPadding))*mDensity);
					int relate_top= (int)((Math.sin(angle*Math.PI/180)*(snMax-snPadding))*mDensity);
					int real_x = cx - relate_right;
					int real_y = cy - relate_top;
					tv.layout(real_x - lp.width / 2, real_y - lp.width / 2, real_x +lp.width/ 2, real_y +lp.width/2);
					pickBackGroundAndTextSize(tv, lp.width);
				}
			}
		}

	}
	
	
	private void pickBackGroundAndTextSize(TextView tv,int size)
	{
		// 60–73 dp gets the small bubble at 10sp, 74–81 dp one of two middle drawables at 12sp,
		// and every other size, below 60 included, one of two big drawables at 14sp.
		int size_in_dip = (int)(size / mDensity);
		if (size_in_dip>= 60 && size_in_dip <74)
		{
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
			tv.setBackgroundResource(R.drawable.search_bubble_small);
		}
		else if (size_in_dip>=74 && size_in_dip < 82)
		{
			// nextInt(2)+1 gives 1 or 2, appended to the drawable name before looking it up by
			// identifier.
			int rndindex = mRandom.nextInt(2) + 1;
		        int resId=getResources().getIdentifier("search_bubble_middle"+rndindex, "drawable",mContext.getPackageName());
		        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		        tv.setBackgroundResource(resId);
		}else
		{
			int rndindex = mRandom.nextInt(2) + 1;
			int resId=getResources().getIdentifier("search_bubble_big"+rndindex, "drawable",mContext.getPackageName());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			tv.setBackgroundResource(resId);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Takes the spec sizes as they are, whatever the spec mode, after measuring the children.
	    int iWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int iHeight = MeasureSpec.getSize(heightMeasureSpec);

	    measureChildren(widthMeasureSpec, heightMeasureSpec);

	    setMeasuredDimension(iWidth, iHeight);
	}
	private void init(Context context) {
		mRandom=new Random();
		DisplayMetrics dm=new DisplayMetrics();
		WindowManager WM=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		mContext=context;
	                
	}
	/**
	 * Only clears the flag; the bubbles move on the next onLayout call, which this method does not
	 * request.
	 */
	public void refresh() {
		this.isLayouted=false;
	}

}
