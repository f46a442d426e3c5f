/*
 * Full-screen guide pager. showGuide builds a ViewPager over the layouts in guideViewsId, plus an
 * indicator row with one view per page, and only builds the parts still missing. It then resets to
 * page 0 and shows itself. Page changes check the matching indicator. The start button in the
 * second layout calls hideGuide, which hides the view, clears and removes both children, and
 * notifies the listener. Because the fields are cleared, a later showGuide builds everything
 * again.
 */
package com.bravidor.mini.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravidor.mini.R;

/**
 * 指导页面
 */
public class GuideView extends RelativeLayout {
	/**
	 * 指导页结束时回调接口
	 */
	public interface OnGuideEndListener {
		public void onGuideEnd();
	}
	
	/**
	 * Replaced on each showGuide call. A null listener is allowed and simply gets no end callback.
	 */
	private OnGuideEndListener onGuideEndListener;
	private ViewPager pagerView;
	private LinearLayout stepsLayout;
	
	/**
	 * Sizes in dp are scaled by display density. At density 2.0 the indicators get a height of 8
	 * px, side margins of 10 px and a bottom margin of 64 px.
	 */
	private final static int STEP_IND_HEIGHT = 4;
	private final static int STEP_IND_MARGIN = 5;
	private final static int STEP_IND_MARGIN_BOTTOM = 32;
		
	/**
	 * The page count and the number of indicators both come from this array's length.
	 */
	private int[] guideViewsId = {
			/*组成指导页面的每个子页面布局文件，可自由添加多页*/
			R.layout.activity_main_guide1,
			R.layout.activity_main_guide2
	};
	
	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 显示指导页面
	 * @param listener 指导页面结束事件回调
	 */
	public void showGuide(OnGuideEndListener listener){
		
		onGuideEndListener = listener;
		setBackgroundResource(R.drawable.act_main_bg);
		
		float density = getContext().getResources().getDisplayMetrics().density;
		//setup page container
		if(pagerView == null){
			pagerView = new ViewPager(getContext());
			pagerView.setAdapter(new GuidePagerAdapter());
			pagerView.setOnPageChangeListener(new PageChangeListener());
			addView(pagerView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
		}
		
		// The null checks let repeated showGuide calls reuse the existing views instead of adding
		// duplicate children.
		if(stepsLayout == null){
			//setup step indicators
			stepsLayout = new LinearLayout(getContext());
			for(int i=0;i<guideViewsId.length;i++){
				CheckedTextView ctv = new CheckedTextView(getContext());
				ctv.setBackgroundResource(R.drawable.guide_step_indicator);
				
				int h = (int) (STEP_IND_HEIGHT * density);
				int m = (int) (STEP_IND_MARGIN * density);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,h);
				lp.setMargins(m, 0, m, 0);
				stepsLayout.addView(ctv,lp);
			}
			
			// The bare LayoutParams resolves to RelativeLayout.LayoutParams, inherited because
			// this class extends RelativeLayout.
			LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			lp.bottomMargin = (int) (STEP_IND_MARGIN_BOTTOM * density);
			
			addView(stepsLayout, lp);
			
		}
		
		pagerView.setCurrentItem(0);
		// Set directly because setCurrentItem to the page already shown may not fire
		// onPageSelected, which would leave the indicators stale.
		setPageChecked(0);
		
		setVisibility(View.VISIBLE);
	}
	
	private void hideGuide(){
		setVisibility(View.GONE);
		// Nulling both fields makes the next showGuide rebuild the pager and indicators after
		// removeAllViews detaches them.
		pagerView = null;
		stepsLayout = null;
		removeAllViews();
		if(onGuideEndListener != null){
			onGuideEndListener.onGuideEnd();
		}
	}
	
	private class GuidePagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return guideViewsId.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its inflated view, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					  Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the full-size layout params are supplied when the page is
			// added below.
			View v = inflater.inflate(guideViewsId[position], null);
			// The start button is found by layout id rather than position, so it stays wired if
			// pages are reordered.
			if(guideViewsId[position] == R.layout.activity_main_guide2){
				View btn = v.findViewById(R.id.startButton);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideGuide();
					}
				});
			}
			
			container.addView(v,new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			return v;
		}
	
	
	}
	
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener{
		@Override
		public void onPageSelected(int position) {
			setPageChecked(position);
		}
		
	}
	
	/**
	 * Checks only the indicator whose index equals pageSeq. An out-of-range value leaves all of
	 * them unchecked, and calls made before the row exists do nothing.
	 */
	private void setPageChecked(int pageSeq){
		if(stepsLayout != null){
			for(int i=0;i<stepsLayout.getChildCount();i++){
				CheckedTextView ctv = (CheckedTextView) stepsLayout.getChildAt(i);
				ctv.setChecked(i == pageSeq);
			}
		}
	}
}
