/*
 * Android VpnService that builds a tun interface capturing all IPv4 traffic and hands its
 * descriptor to a VpnWatchdogThread. A START intent connects when shouldConnectVPN allows it, and
 * also schedules AppMonitor on a one-second Timer. A STOP broadcast or a revoke tears both down
 * through onStopVpn. AppMonitor compares the foreground package with a stored package. It requests
 * a start while that app is in front, posts a traffic toast when the app leaves, and sends a stop
 * after 1800 ticks away. setVpnConnected persists the state flag and broadcasts every change.
 */
package com.bravidor.mini.vpn.vpn;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.bravidor.mini.Application;
import com.bravidor.mini.R;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.storage.file.SystemConfig;
import com.bravidor.mini.utils.FileBackedPreference;
import com.bravidor.mini.utils.NetworkUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.StringUtil;
import com.bravidor.mini.view.TipsView;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 这个类用于进行VPN管理
 */
public class LocalVpnService extends VpnService {
    private static final String TUN_DEVICE_ADDRESS = "198.51.100.10";
    /**
     * Milliseconds disConnect waits for the watchdog to finish before closing the descriptor.
     */
    private static final int WATCHDOG_THREAD_JOIN_TIMEOUT = 60000;

    /**
     * Set in onCreate through configure. Until then getInstance throws, and so does protectSocket.
     */
    private static LocalVpnService instance;

    private VpnService.Builder vpnBuilder;

    /**
     * The tun descriptor from establish is handed to the watchdog thread and closed by disConnect.
     */
    private ParcelFileDescriptor vpnFD;
    private VpnWatchdogThread watchdogThread;

    private static final String START_VPN_ACTION = "VPN_START_ACTION";
    private static final String STOP_VPN_ACTION = "VPN_STOP_ACTION";
    private static final String PAUSE_VPN_ACTION = "PAUSE_VPN_ACTION";
    private static final String VPN_STATUS_CHANGE = "com.bravidor.vpn_statu_change";

    public boolean isConnect = false;

    // 定时器,开始用于轮询前台应用是否是需要监控的
    private static Timer timer;
    // 用来获取前台应用程序的Activty
    private ActivityManager mActivityManager;

    /**
     * Set by the first AppMonitor tick and cleared by onStopVpn. onStartVpn schedules a new
     * monitor only while this is false.
     */
    private boolean timerIsrun = false;

    // 定时器计数
    private int timerCount = 0;

    // 定时器警告时间(半个小时)
    private static final int TIMER_WARING_TIME = 1000 * 60 * 30;

    private VpnSwitchReciver receiver;

    /**
     * True while the monitored app was in front on the last tick. It lets the toast fire only
     * once, on leaving the app.
     */
    private boolean isTrafficCount = false; // 是否是流量计算

    /**
     * A Handler built with no Looper binds to the thread creating the service, so toasts queued
     * from the Timer thread run there. arg1 carries the traffic count.
     */
    Handler h = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    TipsView.showTips(getApplicationContext(), String.format(
		    getString(R.string.toast_traffic_count_string),
		    StringUtil.formatFlowbak(msg.arg1)));
	}
    };

    @Override
    public void onRevoke() {
	setVpnConnected(false);
	onStopVpn();
	
    }

    /**
     * Created lazily because onStopVpn cancels and drops the Timer, and a cancelled Timer cannot
     * schedule again.
     */
    public Timer getTimer() {
	if (timer == null) {
	    timer = new Timer();
	}
	return timer;
    }

    public String getCurrenApp() {
	if (mActivityManager == null) {
	    mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	}
	// Asks for at most one task, the most recent, which is taken as the foreground app.
	List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
	// An empty task list names no app in front.
	if (tasks.isEmpty()) {
	    return "";
	}
	return tasks.get(0).topActivity
		.getPackageName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// A null intent leaves the action empty, so neither branch runs.
	String action = "";

	if (intent != null) {
	    action = intent.getAction();
	}

	if (action.equals(START_VPN_ACTION)) {
	    setVpnConnected(true);
	    onStartVpn();
	}

	if (action.equals(PAUSE_VPN_ACTION)) {
	    setVpnConnected(true);
	    onStopVpn();
	}

	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Publishes the instance before anything can call protectSocket.
	configure(this);
	this.setVpnConnected(false);
	receiver = new VpnSwitchReciver();
	// Stop arrives as a broadcast rather than a service start, so only a live service with this
	// receiver reacts to it.
	IntentFilter filter = new IntentFilter();
	filter.addAction(STOP_VPN_ACTION);
	this.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
	if(receiver != null)
	this.unregisterReceiver(receiver);
	onStopVpn();
	// Clears the stored package, so AppMonitor has no app to match against.
	SharedPreferenceUtil.saveStringParam(this, CurrentApp.FILE_NAME,
		CurrentApp.PACKAGE_NAME, "");
    }

    private static void configure(LocalVpnService vpnService) {
	instance = vpnService;
    }

    public static LocalVpnService getInstance() throws Exception {
	if (instance == null) {
	    throw new Exception("尝试使用一个没有配置的实例");
	}
	return instance;
    }

    private void connect() {
	try {
	    vpnBuilder = new VpnService.Builder();
	    vpnBuilder.addAddress(TUN_DEVICE_ADDRESS, 32);
	    vpnBuilder.addRoute("0.0.0.0", 0);
	    vpnBuilder.setSession("省流量钥匙");

	    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	    // 此处获取当前音量与震动
	    int currentVolume = mAudioManager
		    .getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	    int currentVibrateMode = mAudioManager
		    .getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

	    try {
		// 此处闭项去除VPN自带的通知音
		mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
			AudioManager.VIBRATE_SETTING_OFF);
		vpnFD = vpnBuilder.establish();
		mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
			currentVolume, 0);
		mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
			currentVibrateMode);
	    } finally {
		mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
			currentVolume, 0);
		mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
			currentVibrateMode);

	    }
	    // The watchdog starts only after establish returns, since it receives vpnFD.
	    startWatchdog();
	} catch (Exception e) {
	    setVpnConnected(false);
	    Toast.makeText(getApplicationContext(),
		    "开启过程中出现异常可能是您的手机不支持VPN，请重试。", Toast.LENGTH_LONG)
		    .show();
	}
    }

    /**
     * 关闭VPN
     */
    private void disConnect() {
	// The watchdog is terminated and joined before vpnFD is closed. If any step throws, the
	// descriptor is still closed and close errors are ignored.
	try {
	    if (watchdogThread != null && watchdogThread.isAlive()) {
		watchdogThread.terminate();
		watchdogThread.join(WATCHDOG_THREAD_JOIN_TIMEOUT);
		watchdogThread = null;
		if (vpnFD != null) {
		    vpnFD.close();
		}
	    }
	} catch (Exception e) {
	    if (vpnFD != null) {
		try {
		    vpnFD.close();
		} catch (IOException e1) {
		}
	    }
	}
    }

    public static Intent getPrepareVpnIntent(Context context) {
	// prepare returns null once the user has approved this app, which isVpnApproved relies on.
	Intent intent = VpnService.prepare(context);
	if (intent != null) {
	    intent.setAction(START_VPN_ACTION);
	}
	return intent;
    }

    public static boolean protectSocket(int socket) throws Exception {
	// protect keeps the socket's traffic outside the tunnel, so native sockets to remote hosts do
	// not loop back into it.
	return LocalVpnService.getInstance().protect(socket);
    }

    /**
     * 发送开启VPN服务的意图
     * 
     * @param context
     */
    public static void sendVpnStartIntent(Context context) {
	Intent startService = new Intent(context, LocalVpnService.class)
		.setAction(START_VPN_ACTION);
	context.startService(startService);
    }

    /**
     * 发送用于关闭VPN的意图
     * 
     * @param context
     */
    public static void sendVpnStopIntent(Context context) {
	Intent intent = new Intent(STOP_VPN_ACTION);
	context.sendBroadcast(intent);
    }

    /**
     * 发送用于暂停VPN服务的意图
     * 
     * @param context
     */
    public static void sendVpnPauseIntent(Context context) {
	Intent startService = new Intent(context, LocalVpnService.class)
		.setAction(PAUSE_VPN_ACTION);
	context.startService(startService);
    }

    /**
     * Example: on Wi-Fi with experience mode never saved, the mode defaults to true, so a stopped,
     * approved VPN connects. On gprs it connects regardless of the mode.
     */
    public boolean shouldConnectVPN() {
	boolean isVPNRunning = isVpnConnected(this);
	boolean vpnApproved = isVpnApproved(this);
	String netType = NetworkUtil.getNetType(getBaseContext());
	boolean isGPRS = netType.equalsIgnoreCase("gprs");

	boolean isExperenceMode = SharedPreferenceUtil.getBooleanParam(this,
		SystemConfig.FILE_NAME, SystemConfig.EXPERENCE_MODE, true);

	boolean startVPN = (!isVPNRunning) && vpnApproved
		&& (isGPRS || isExperenceMode);

	return startVPN;
    }

    /**
     * The timer is reset together with its flag and tick count, so the next onStartVpn schedules a
     * fresh monitor.
     */
    public void onStopVpn() {
	// The timer is cancelled whether or not the monitor has ticked yet.
	if (timer != null) {
	    getTimer().cancel();
	    timer = null;
	    timerIsrun = false;
	    timerCount = 0;
	}

	disConnect();
    }

    /**
     * The flag is written to the preference, to isConnect and to a VPN_STATUS_CHANGE broadcast
     * with extra vpn_status, so every listener sees the same value.
     */
    private void setVpnConnected(boolean connected) {
	FileBackedPreference vpnConnectedPreference = FileBackedPreference
		.isVpnConnected(getApplicationContext());
	vpnConnectedPreference.setBoolean(connected);
	isConnect = connected;
	Intent intent = new Intent(VPN_STATUS_CHANGE);
	intent.putExtra("vpn_status", connected);
	sendBroadcast(intent);
    }

    public boolean isVpnConnected(Context context) {
	return VpnManage.isVPNConnected();
    }

    public void onStartVpn() {
	if (shouldConnectVPN()) {
	    connect();
	}

	if (!timerIsrun) {
	    // First tick after 1 s, then one every second, on the Timer's own thread.
	    getTimer().schedule(new AppMonitor(), 1000, 1000);
	}
    }

    /**
     * 判断是否用户已经同意创建VPN服务
     * 
     * @param context
     */
    public static boolean isVpnApproved(Context context) {
	Intent intent = getPrepareVpnIntent(context);
	return intent == null;
    }

    /**
     * The old thread is told to terminate but not joined before the new one starts with the
     * current vpnFD.
     */
    private boolean startWatchdog() {
	if (watchdogThread != null) {
	    watchdogThread.terminate();
	    watchdogThread = null;
	}

	watchdogThread = new VpnWatchdogThread(LocalVpnService.this, vpnFD);
	watchdogThread.start();
	return true;
    }
    
    class VpnSwitchReciver extends BroadcastReceiver {
	public VpnSwitchReciver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals(STOP_VPN_ACTION)) {
		LocalVpnService.this.setVpnConnected(false);
		LocalVpnService.this.onStopVpn();
	    }
	}

    }

    /**
     * Runs on the Timer thread. Its toasts go through h, and start and stop go through intents to
     * the service.
     */
    class AppMonitor extends TimerTask {

	@Override
	public void run() {
	    timerIsrun = true;
	    checkAppIsForeground();
	}

    private void checkAppIsForeground() {
        // 判断监控应用是否在最前或最后
        if (getCurrenApp()
                .equals(SharedPreferenceUtil.getStringParam(LocalVpnService.this,
                        CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME))) {
            // Being in front resets the away count, so the 1800-tick limit counts only continuous
            // absence.
            timerCount = 0;
            isTrafficCount = true;
            // 用于启动VPN
            if (!VpnManage.isVPNConnected()) {
                LocalVpnService
                        .sendVpnStartIntent(getApplicationContext());
            }

        } else {
            // Leaving the app after counted traffic posts one toast 2 s later. The count is then
            // reset for the next visit.
            if (Application.CURRENT_TRAFFIC_COUNT != 0 && isTrafficCount) {
                Message msg = new Message();
                msg.arg1 = Application.CURRENT_TRAFFIC_COUNT;
                h.sendMessageDelayed(msg, 2000);
            }
            isTrafficCount = false;
            Application.CURRENT_TRAFFIC_COUNT = 0;
            // timerCount counts one-second ticks
            if (timerCount >= TIMER_WARING_TIME / 1000) {
                // 1000 * 60 * 30 / 1000 = 1800 ticks, about 30 minutes away from the monitored
                // app. The count keeps rising, so a stop is sent on every tick until onStopVpn
                // drops the timer and the count.
                LocalVpnService.sendVpnStopIntent(getApplicationContext());
            }
            timerCount++;
        }
    }
    }

}
