/*
 * Row of page-indicator dots. setSelecterNum rebuilds the row with that many images, clamping
 * negatives to zero, and selects the first. setSelect repaints every dot as normal and then marks
 * one as checked. Until setSelecterNum runs, no dots exist even though the count reads 1.
 */
package com.bravidor.mini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravidor.mini.R;

import java.util.ArrayList;

public class PageSelector extends LinearLayout {
	private int selecterNum = 1;
	private ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	private Context context;

	public PageSelector(Context context) {
		super(context);
		this.context = context;
	}

	public PageSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public int getSelecterNum() {
		return this.selecterNum;
	}
	
	public void setSelecterNum(int num) {
		if ( num < 0 ) {
			num = 0;
		}
		this.selecterNum = num;
		
		removeAllViews();
		imageList.clear();
		for (int i = 0; i < selecterNum; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.guide_step_indicator_normal);
			LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Left margin of 6 dp; at density 1.5 this is 9 px.
			lp.leftMargin = (int)(6 * context.getResources().getDisplayMetrics().density);
			addView(imageView, lp);
			imageList.add(imageView);
		}
		setSelect(0);
	}
	
	/**
	 * 
	 * @param index 从0开始
	 */
	public void setSelect(int index) {
		// With no dots, before setSelecterNum or with a count of 0, this does nothing; otherwise
		// index must be within 0 to count-1.
		if (!imageList.isEmpty()) {
			for (int i = 0; i < selecterNum; i++) {
				ImageView v = imageList.get(i);
				v.setBackgroundResource(R.drawable.guide_step_indicator_normal);
			}
			ImageView imageView = imageList.get(index);
			imageView.setBackgroundResource(R.drawable.guide_step_indicator_checked);
		}
	}

}
