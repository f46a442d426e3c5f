/*
 * Shows a saved byte count as a row of digit images plus a unit image. updateValue picks the unit
 * in decimal steps of 1000, formats the number and trims it to a few characters. It fades the
 * whole view out, and 500 ms later FadeInRunnable builds one NumberView per character, sets the
 * unit and fades back in. The optional listener fires another 500 ms after that, once the fade-in
 * has finished. Each NumberView holds the push animations that its ViewAnimator plays when it
 * shows a child.
 */
package com.bravidor.mini.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.bravidor.mini.R;

import java.util.Locale;

/**
 * @ClassName: SavedNumberView
 * @Description: 显示为节约流量的数字
 */
public class SavedNumberView extends LinearLayout {
	/**
	 * Units are decimal (1000) rather than binary (1024).
	 */
	private final static long KB = 1000;
	private final static long MB = 1000*KB;
	private final static long GB = 1000*MB;
	private final static long TB = 1000*GB;
	
	/** 数字改变动画持续时间 */
	private static final int FADE_ANI_DURATION = 500;
	/** 数字滚动动画持续时间 */
	private static final int PUSH_ANI_DURATION = 1500;

	/**
	 * -1 marks that no value has been shown yet.
	 */
	private long lastValue = -1;
	private int lastUnitResId = -1;

	private ImageView unitView;
	private LinearLayout numberLayout;

	private Animation fadeInAni;
	private Animation fadeOutAni;
	private Animation pushInAni;
	private Animation pushOutAni;

	private OnNumberChangedListener listener;

	public interface OnNumberChangedListener {
		/**
		 * 当数字改变后回调
		 */
		void onChanged();
	}

	/**
	 * 设置数字改变后回调函数
	 * 
	 * @param listener
	 */
	public void setOnNumberChangedListener(OnNumberChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public SavedNumberView(Context context) {
		super(context);
		initView();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param attrs
	 */
	public SavedNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SavedNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * 刷新数字显示
	 * @param value
	 * @param anitionAble
	 */
	public void updateValue(long value, boolean anitionAble) {
		String numbers;
		int unitResId;
		// Comparisons are strict, so exactly 1,000,000 stays in KB as "1000.00", which the
		// four-digit rule below cuts to "1000".
		if (value > TB) {
			// 大于TB显示TB
			numbers = String.format(Locale.US, "%.3f", value / (double) TB);
			unitResId = R.drawable.saved_unit_tb;
		} else if (value > GB) {
			// 大于GB，小于TB显示GB
			numbers = String.format(Locale.US, "%.3f", value / (double) GB);
			unitResId = R.drawable.saved_unit_gb;
		} else if (value > MB) {
			// 大于MB，小于GB显示MB
			
			numbers = String.format(Locale.US, "%.2f", value / (double) MB);
			unitResId = R.drawable.saved_unit_mb;
		}  else if (value > 0 ) {
			// 0-MB显示KB
			
			numbers = String.format(Locale.US, "%.2f", value / (double) KB);
			unitResId = R.drawable.saved_unit_kb;
		}   else {
			// 0显示kb
			numbers = "0";
			unitResId = R.drawable.saved_unit_kb;
		}
		// For "0" there is only one element, but its integer part has length 1, so none of the
		// branches below read element 1.
		String tempString[] = numbers.split("\\.");
		
		// For example, 12,345,678,901 is formatted in GB as "12.346" and cut to "12.34".
		if ( tempString[0].length() == 2 
				&& value > GB ) {
			numbers = tempString[0] + "." + tempString[1].substring(0, 2);
		}
		
		// For example, 123,456 is formatted in KB as "123.46" and cut to "123.4".
		if ( tempString[0].length() == 3 ) {
			numbers = tempString[0] + "." + tempString[1].substring(0, 1);
		}
		
		// For example, 4,567,000 is formatted in KB as "4567.00" and becomes "4567", dropping the
		// fraction.
		if ( tempString[0].length() >= 4 ) {
			numbers = tempString[0];
		}

		// Fades out first and swaps the contents after the same duration, so the change happens
		// while the view is invisible. new Handler() binds to the calling thread's Looper, so this
		// must be called on a thread that has one.
		startAnimation(fadeOutAni);
		new Handler().postDelayed(new FadeInRunnable(numbers, unitResId),
				FADE_ANI_DURATION);
		lastValue = value;
		lastUnitResId = unitResId;
	}

	private void initView() {
		// fillAfter keeps the final alpha, so the view stays invisible between the fade-out and
		// the fade-in.
		fadeInAni = new AlphaAnimation(0.0f, 1.0f);
		fadeInAni.setDuration(FADE_ANI_DURATION);
		fadeInAni.setFillAfter(true);
		fadeOutAni = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAni.setDuration(FADE_ANI_DURATION);
		fadeOutAni.setFillAfter(true);

		// a downward slide in animation for enter
		TranslateAnimation translateInAni = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		TranslateAnimation translateOutAni = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		// The true argument makes the children share this set's interpolator, and the duration set
		// on the set applies to both of them.
		pushInAni = new AnimationSet(true);
		pushInAni.setDuration(PUSH_ANI_DURATION);
		((AnimationSet) pushInAni).addAnimation(new AlphaAnimation(0.0f, 1.0f));
		((AnimationSet) pushInAni).addAnimation(translateInAni);

		pushOutAni = new AnimationSet(true);
		pushOutAni.setDuration(PUSH_ANI_DURATION);
		((AnimationSet) pushOutAni).addAnimation(new AlphaAnimation(1.0f, 0.0f));
		((AnimationSet) pushOutAni).addAnimation(translateOutAni);

		numberLayout = new LinearLayout(getContext());
		numberLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(numberLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		unitView = new ImageView(getContext());
		addView(unitView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.VERTICAL);
	}

	private class FadeInRunnable implements Runnable {

		private String numbers;
		private int unitResId;

		public FadeInRunnable(String numbers, int unitResId) {
			this.numbers = numbers;
			this.unitResId = unitResId;
		}

		@Override
		public void run() {
			unitView.setImageResource(unitResId);
			numberLayout.removeAllViews();
			// Each digit maps to its own image index and '.' maps to index 10 (the dot image); any
			// other character adds nothing.
			for (int i = 0; i < numbers.length(); i++) {
				switch (numbers.charAt(i)) {
				case '0':
					numberLayout.addView(new NumberView(getContext(), 0));
					break;
				case '1':
					numberLayout.addView(new NumberView(getContext(), 1));
					break;
				case '2':
					numberLayout.addView(new NumberView(getContext(), 2));
					break;
				case '3':
					numberLayout.addView(new NumberView(getContext(), 3));
					break;
				case '4':
					numberLayout.addView(new NumberView(getContext(), 4));
					break;
				case '5':
					numberLayout.addView(new NumberView(getContext(), 5));
					break;
				case '6':
					numberLayout.addView(new NumberView(getContext(), 6));
					break;
				case '7':
					numberLayout.addView(new NumberView(getContext(), 7));
					break;
				case '8':
					numberLayout.addView(new NumberView(getContext(), 8));
					break;
				case '9':
					numberLayout.addView(new NumberView(getContext(), 9));
					break;
				case '.':
					numberLayout.addView(new NumberView(getContext(), 10));
					break;

				default:
					break;
				}
			}
			// Ensures at least one digit is shown if the string produced no views.
			if (numberLayout.getChildCount() == 0) {
				numberLayout.addView(new NumberView(getContext(), 0), 0);
			}
			startAnimation(fadeInAni);
			if (listener != null) {
				// Delayed by the fade length so the callback comes after the fade-in. The listener
				// is checked again because it may be cleared during the delay.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onChanged();
						}
					}
				}, FADE_ANI_DURATION);
			}
		}
	}

	private class NumberView extends ViewAnimator {

		/**
		 * Indexes 0 to 9 are the digit images and index 10 is the dot.
		 */
		private final int[] images = { R.drawable.saved_number_0,
				R.drawable.saved_number_1, R.drawable.saved_number_2,
				R.drawable.saved_number_3, R.drawable.saved_number_4,
				R.drawable.saved_number_5, R.drawable.saved_number_6,
				R.drawable.saved_number_7, R.drawable.saved_number_8,
				R.drawable.saved_number_9, R.drawable.saved_dot };
		public int lastNumber = -1;

		public NumberView(Context context, int number) {
			super(context);
			// Makes even the first child play pushInAni when it is shown.
			setAnimateFirstView(true);
			setInAnimation(pushInAni);
			setOutAnimation(pushOutAni);
			setNumber(number);
		}

		public void setNumber(int number) {
			lastNumber = number;
			ImageView newImage = new ImageView(getContext());
			// The modulo keeps the index within the 11 entries.
			newImage.setImageResource(images[number%11]);
			removeAllViews();
			addView(newImage);
		}

		/**
		 * The new image is appended and showNext slides the old child out and the new one in;
		 * earlier children are kept.
		 */
		public void switchToNumber(int number) {
			if (lastNumber != number) {
				lastNumber = number;
				ImageView newImage = new ImageView(getContext());
				newImage.setImageResource(images[number%10]);
				addView(newImage);
				showNext();
			}
		}
	}
}
