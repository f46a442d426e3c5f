/*
 * Base for the app's screens: it reports resume and pause to MobclickAgent and builds a shared
 * custom action bar from fixed view ids. It also offers a progress dialog that background threads
 * can drive through a Handler. Subclasses call initActionBar after setContentView and override the
 * click hooks.
 */
package com.bravidor.mini.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravidor.mini.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {
	private TextView actionBarTitle;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override    
	protected void onStop() {
		super.onStop();       
	}
	private ImageView actionBarBack;
	private ImageButton actionBarSetting;
	/**
	 * Does nothing when the layout has no action_back_btn view. The setting button and the title
	 * are only looked up inside that branch, so a layout needs the back view for any of them to be
	 * set up. A null title leaves the layout's own text unchanged.
	 */
	protected void initActionBar(boolean isShowBack,boolean isShowSetting,String title,int iconImageResource){
		actionBarBack = (ImageView) findViewById(R.id.action_back_btn);
		if(actionBarBack != null) {
			if(isShowBack) {
				actionBarBack.setVisibility(View.VISIBLE);
				actionBarBack.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						OnActionBarBackClick();
					}
				});	
				// The icon is applied only when the back button is shown.
				actionBarBack.setImageResource(iconImageResource);
			}else {
				actionBarBack.setVisibility(View.GONE);
			}
			actionBarSetting = (ImageButton) findViewById(R.id.action_setting);
			if(isShowSetting) {
				actionBarSetting.setVisibility(View.VISIBLE);
				actionBarSetting.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						OnActionBarSettingClick();	
					}
				});
			}else {
				actionBarSetting.setVisibility(View.GONE);
			}

			actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
			if(title != null) {
				((TextView) findViewById(R.id.action_bar_title)).setText(title);
			}
		
		}
	
	}
	/**
	 * Does nothing until initActionBar has found the title view, so call it after initActionBar.
	 */
	protected void setActionBarTitleColor(int color) {
		if(actionBarTitle!= null) actionBarTitle.setTextColor(color);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Each call creates a new dialog and overwrites the field, so dismissProgressDialog closes
	 * only the most recent one.
	 */
	protected void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.show();
	}

	protected void dismissProgressDialog() {
		if(dialog !=null && dialog.isShowing()) {
			dialog.dismiss();
		}  
	}
	
	protected  final static int SHOW_PROGRESS = 1;
	protected  final static int DISMISS_PROGRESS = 2;
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from worker
	 * threads are handled there. Send SHOW_PROGRESS (1) or DISMISS_PROGRESS (2); any other what
	 * value is ignored.
	 */
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SHOW_PROGRESS:
				showProgressDialog();
				break;
			case DISMISS_PROGRESS:
				dismissProgressDialog();
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		 // The transition is overridden right after finish, which is where it must be called to
		 // take effect.
		 this.finish();
		 this.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	
	protected void OnActionBarBackClick() {
		this.onBackPressed();
	}
	protected void OnActionBarSettingClick() {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Hooks for subclasses that need to report pause or resume to MobclickAgent outside the normal
	 * onPause and onResume.
	 */
	protected void UmengOnPause() {
		MobclickAgent.onPause(this);  
	}
	protected void UmengOnResume(){
		MobclickAgent.onResume(this);  
	}
	
	

}
