/*
 * ViewFlipper that cycles image views on a timer and keeps a row of dot indicators in step.
 * start() rebuilds the pages and dots, then posts scrollRunnable, which advances one page and
 * reposts itself. The overridden setDisplayedChild repaints the dots on each page change, and
 * detaching cancels the loop.
 */
package com.belrinix.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its images one at a time, moving on every scrollTime ms in a loop, with one dot per
 * image below it marking the current one.
 */
public class MyImgScroll extends ViewFlipper {
	private List<View> dotViews = new ArrayList<View>();
	private int focusedDrawable;
	private int normalDrawable;
	private int scrollTime;

	private Runnable scrollRunnable = new Runnable() {
		public void run() {
			// Wraps past the last page: with 3 images, child 2 goes to (2+1)%3 = 0.
			setDisplayedChild((getDisplayedChild() + 1) % getChildCount());
			postDelayed(this, scrollTime);
		}
	};

	public MyImgScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start(Activity activity, List<View> images, int scrollTime, LinearLayout dots,
			int dotLayout, int dotViewId, int focusedDrawable, int normalDrawable) {
		this.scrollTime = scrollTime;
		this.focusedDrawable = focusedDrawable;
		this.normalDrawable = normalDrawable;
		// Cancelling and clearing first lets start be called again without a second timer loop or
		// duplicate dots.
		removeCallbacks(scrollRunnable);
		removeAllViews();
		dots.removeAllViews();
		dotViews.clear();
		for (View image : images) {
			addView(image);
			View item = LayoutInflater.from(activity).inflate(dotLayout, dots, false);
			dots.addView(item);
			dotViews.add(item.findViewById(dotViewId));
		}
		setDisplayedChild(0);
		postDelayed(scrollRunnable, scrollTime);
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		super.setDisplayedChild(whichChild);
		for (int i = 0; i < dotViews.size(); i++) {
			dotViews.get(i).setBackgroundResource(i == getDisplayedChild() ? focusedDrawable : normalDrawable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-reposting runnable so it does not keep running after the view leaves the
		// window.
		removeCallbacks(scrollRunnable);
		super.onDetachedFromWindow();
	}
}
