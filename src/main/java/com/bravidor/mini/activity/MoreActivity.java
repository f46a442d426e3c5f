/*
 * Builds the settings screen: initView finds each row and switch, sends all their clicks to
 * onClick, and paints each switch from its stored setting. A switch Button's tag, "switch_on" or
 * "switch_off", is the only state the click handlers read. Each handler flips the tag, saves the
 * new value, and for the floating window also starts or stops FloatWindowService. The update row
 * checks the network first, then gives UpdateAgent an UpdateListener, whose callbacks drive a
 * progress toast and a no-update dialog. A rightward fling closes the screen, and a boolean flag
 * is read from preferences in onResume and written back in onPause.
 */
package com.bravidor.mini.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravidor.mini.R;
import com.bravidor.mini.bean.User;
import com.bravidor.mini.business.RamClean;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.AppInfo;
import com.bravidor.mini.utils.NetworkUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.UpdateAgent;
import com.bravidor.mini.view.floatwindow.FloatController;
import com.bravidor.mini.view.floatwindow.FloatWindowService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class MoreActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private View feedbackItem;
	private View recommendItem;
	private View updateItem;
	private View aboutItem;
	private View momeryCleanItem;
	private Button momeryCleanButton;
	private TextView versionCodeTextView;
	private View floatWindowItem;
	private Button floatWindowButton;

	private GestureDetector gestureDetector;

	/**
	 * Float-view flag loaded from the SystemConfig preferences in onResume, written back in
	 * onPause, and compared with the stored value on action-bar back; nothing else here assigns
	 * it.
	 */
	private boolean floatViewStatus = false;

	/**
	 * Handed to the GestureDetector in onCreate, so it sees only the events that onTouchEvent
	 * forwards.
	 */
	GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Closes the screen only when the fling ends to the right of where it began and its
			// horizontal velocity is above 20.
			if (e1.getX() - e2.getX() < 0 && velocityX > 20) {
				finish();
				overridePendingTransition(R.anim.activity_left_in,
						R.anim.activity_right_out);
			}
			// Returns the base class result, which is false, whether or not the screen was closed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);
		gestureDetector = new GestureDetector(this, onGestureListener);
		initView();
	}

	private void initView() {
		initActionBar(true, false, getString(R.string.more_title),
				R.drawable.actionbar_back_btn);
		momeryCleanItem = findViewById(R.id.more_ramclean_switch);
		momeryCleanButton = (Button) findViewById(R.id.momery_clean_switch);
		feedbackItem = findViewById(R.id.more_feedback);
		recommendItem = findViewById(R.id.more_recommend);
		updateItem = findViewById(R.id.more_update);
		aboutItem = findViewById(R.id.more_about);
		floatWindowButton = (Button) findViewById(R.id.float_window_switch);
		floatWindowItem = findViewById(R.id.more_float_window_switch);
		versionCodeTextView = (TextView) findViewById(R.id.more_version_code);

		// The whole row and its switch button share this listener, and onClick handles each pair
		// the same way.
		floatWindowButton.setOnClickListener(this);
		floatWindowItem.setOnClickListener(this);
		momeryCleanButton.setOnClickListener(this);
		momeryCleanItem.setOnClickListener(this);
		feedbackItem.setOnClickListener(this);
		recommendItem.setOnClickListener(this);
		updateItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		versionCodeTextView.setText(AppInfo.getAppVersionName(this));

		// Initial states come from RamClean and FloatController, so the tags match the saved
		// settings before any click.
		changeButtonStatus(momeryCleanButton, new RamClean(this).status());
		changeButtonStatus(floatWindowButton,
				FloatController.status(MoreActivity.this));
	}

	/**
	 * The tag set here is the switch state that later clicks read, and the background only shows
	 * it; for example, status true gives the switch_on image and the tag "switch_on".
	 */
	private void changeButtonStatus(Button bt, boolean status) {
		if (status) {
			bt.setBackgroundResource(R.drawable.switch_on);
			bt.setTag("switch_on");
		} else {
			bt.setBackgroundResource(R.drawable.switch_off);
			bt.setTag("switch_off");
		}
	}

	@Override
	public void onClick(View v) {
		// Paired cases fall through, so a tap on a row or on its button runs the same toggle;
		// unknown ids do nothing.
		switch (v.getId()) {
		case R.id.more_ramclean_switch:
		case R.id.momery_clean_switch:
			onClickSwitch();
			break;
		case R.id.more_float_window_switch:
		case R.id.float_window_switch:
			onClickFloatWindowSwitch();
			break;
		case R.id.more_feedback:
			FeedbackAgent agent = new FeedbackAgent(MoreActivity.this);
			agent.startFeedbackActivity();
			break;
		case R.id.more_recommend:
			// Builds a plain-text share intent and offers it through a system chooser, with the
			// recommendation message as the text extra.
			Intent recommendRntent = new Intent(Intent.ACTION_SEND);  
			recommendRntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			recommendRntent.putExtra(Intent.EXTRA_TEXT,  
					"我用省流量钥匙上网，它是一款专注于节省手机流量的软件，你也来试试吧！ http://share.example/app ");  
			recommendRntent.setType("text/plain");  
			startActivity(Intent.createChooser(recommendRntent, "分享")); 
			break;
		case R.id.more_update:
			checkNewVer();
			break;
		case R.id.more_about:
			Intent intent = new Intent(MoreActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void checkNewVer() {
		// With no network, only a toast is shown: no analytics event is sent and no check is
		// started.
		if (!NetworkUtil.isNetworkAvailable(MoreActivity.this)) {
			Toast.makeText(MoreActivity.this, R.string.update_network_invalid,
					Toast.LENGTH_LONG).show();
		} else {
			MobclickAgent.onEvent(MoreActivity.this, "110_update_check");
			UpdateAgent agent = new UpdateAgent(MoreActivity.this,
					new UpdateListener());
			// Results come back through the UpdateListener callbacks defined below.
			agent.checkNewVersion(true);
		}
	}

	private void onClickFloatWindowSwitch() {
		// Chooses the direction from the tag, not from FloatController, so the tag must be kept in
		// step by changeButtonStatus; a tag with neither value changes nothing.
		if (floatWindowButton.getTag().equals("switch_off")) {
			FloatController.changeSwitchStatus(MoreActivity.this, true);
			changeButtonStatus(floatWindowButton, true);
			Toast.makeText(MoreActivity.this, "开启成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(MoreActivity.this,
					FloatWindowService.class);
			// The service is started only after the setting has been saved as on.
			startService(intent);
		} else if (floatWindowButton.getTag().equals("switch_on")) {
			FloatController.changeSwitchStatus(MoreActivity.this, false);
			changeButtonStatus(floatWindowButton, false);
			Toast.makeText(MoreActivity.this, "关闭成功", Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(MoreActivity.this,
					FloatWindowService.class);
			stopService(intent);
			// Only the turn-off path logs an analytics event.
			MobclickAgent.onEvent(MoreActivity.this, "102_close_floatwindow");
		}
	}

	private void onClickSwitch() {
		// A new RamClean is made for each click; the button tag picks the direction and RamClean
		// saves the new value.
		RamClean rc = new RamClean(MoreActivity.this);
		if (momeryCleanButton.getTag().equals("switch_off")) {
			rc.changeSwitchStatus(true);
			changeButtonStatus(momeryCleanButton, true);
			Toast.makeText(MoreActivity.this, "开启成功", Toast.LENGTH_SHORT).show();
		} else if (momeryCleanButton.getTag().equals("switch_on")) {
			rc.changeSwitchStatus(false);
			changeButtonStatus(momeryCleanButton, false);
			Toast.makeText(MoreActivity.this, "关闭成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static and needs only a Context, so callers need no MoreActivity instance; it fills host,
	 * port and token from the "qb_user" preferences with whatever getStringParam returns for each
	 * key.
	 */
	public static User getUser(Context context) {
		User user = new User();
		user.setHost(SharedPreferenceUtil.getStringParam(context, "qb_user",
				"host"));
		user.setPort(SharedPreferenceUtil.getStringParam(context, "qb_user",
				"port"));
		user.setToken(SharedPreferenceUtil.getStringParam(context, "qb_user",
				"token"));
		return user;
	}

	@Override
	protected void onPause() {
		// Writes the flag loaded in onResume back to the same key before the base class pause
		// runs.
		SharedPreferenceUtil.saveBooleanParam(MoreActivity.this,
				SystemConfig.FILE_NAME, SystemConfig.FLOAT_VIEW,
				floatViewStatus);
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the detector, and its return value is what the
		// activity reports.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		// Passes false as the default, so a missing key loads as false.
		floatViewStatus = SharedPreferenceUtil.getBooleanParam(
				MoreActivity.this, SystemConfig.FILE_NAME,
				SystemConfig.FLOAT_VIEW, false);
		super.onResume();
	}

	/**
	 * Shared by both buttons of the no-update dialog; only the negative button acts, opening the
	 * feedback screen, while the positive one just closes the dialog.
	 */
	private DialogInterface.OnClickListener noUpdateListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				FeedbackAgent agent = new FeedbackAgent(MoreActivity.this);
				agent.startFeedbackActivity();
				break;

			default:
				break;
			}
		}
	};

	private void showNoUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.update_no_update_title);
		builder.setMessage(R.string.update_no_update_message);
		// The negative slot carries the confirm label, so confirming is what opens feedback
		// through noUpdateListener.
		builder.setNegativeButton(
				getString(R.string.update_no_update_confirm), noUpdateListener);
		builder.setPositiveButton(getString(R.string.update_no_update_cancel),
				noUpdateListener);
		builder.show();
	}

	/**
	 * Keeps the toast from onStartCheck so any later callback can cancel it; checkNewVer makes a
	 * new listener for each check, so separate checks never share this field.
	 */
	private class UpdateListener implements
			com.bravidor.mini.utils.UpdateAgent.UpdateListener {
		private Toast toast;

		@Override
		public void onFoundUpdate(String newVer, String changeLog, String url) {
			// Only dismisses the checking toast; the version, change log and URL are not used
			// here.
			clearToast();
		}

		@Override
		public void onNoUpdate() {
			clearToast();
			Log.v("TEST", "No update");
			showNoUpdateDialog();
		}

		@Override
		public void onDownloadError(String message) {
			clearToast();
			Log.v("TEST", "download error:" + message);
		}

		@Override
		public void onDownloadFinish(String filename) {
			clearToast();
			Log.v("TEST", "download finish:" + filename);
		}

		@Override
		public void onStartCheck() {
			toast = Toast.makeText(MoreActivity.this,
					R.string.update_checking_new_ver, Toast.LENGTH_LONG);
			toast.show();
		}

		/**
		 * The null check makes repeat calls harmless and covers callbacks that arrive without an
		 * earlier onStartCheck.
		 */
		private void clearToast() {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
		}

	}

	@Override
	protected void OnActionBarBackClick() {
		// Compares the flag loaded at resume with the value stored now and logs one of two
		// analytics events, then runs the base back handling.
		if (floatViewStatus != SharedPreferenceUtil.getBooleanParam(
				MoreActivity.this, SystemConfig.FILE_NAME,
				SystemConfig.FLOAT_VIEW, false)) {
			MobclickAgent.onEvent(MoreActivity.this, "float_view_open");
		} else {
			MobclickAgent.onEvent(MoreActivity.this, "float_view_close");
		}
		super.OnActionBarBackClick();
	}

}
