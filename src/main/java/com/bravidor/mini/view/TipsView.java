/*
 * Inflates custom_toast_layout, puts the text into its msg_content view and shows it for the short
 * toast duration.
 */
package com.bravidor.mini.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.mini.R;

/**
 * Short tips shown as a toast in the app's own small layout.
 */
public class TipsView {

	/**
	 * Shows the tip and returns its toast, so that the caller can cancel or show it again.
	 */
	public static Toast showTips(Context context, String tips) {
		// Inflated without a parent, since the view is handed to the toast through setView.
		View view = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
		((TextView) view.findViewById(R.id.msg_content)).setText(tips);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}
}
