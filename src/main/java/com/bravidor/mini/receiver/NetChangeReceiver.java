/*
 * Turns connectivity-change broadcasts into VPN on/off decisions. onReceive reads the current
 * network type, compares it with the type and time saved in the "systemconfig" preferences, and
 * passes the old and new types to a NetChangeManager only when at least
 * NetChangeListener.timeintavel has passed since the last accepted change or none was ever saved.
 * NetChangeManager looks up the VPN's approval and open state and calls openVpn or closeVpn, each
 * of which shows a tip and drives VpnManage.
 */
package com.bravidor.mini.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.bravidor.mini.R;
import com.bravidor.mini.business.VpnManage;
import com.bravidor.mini.observer.NetworkChangeListener;
import com.bravidor.mini.utils.DateUtil;
import com.bravidor.mini.utils.NetworkUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.view.TipsView;
import com.bravidor.mini.vpn.vpn.LocalVpnService;

import java.util.Date;

public class NetChangeReceiver extends BroadcastReceiver
{
	/** 连接改变 */
	private final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	private static final String TAG = "NetChangeReceiver";
	private final String SHAREDPREFERENCE_FILENAME = "systemconfig";
	/**
	 * The last accepted network type and the moment it was accepted are kept under these two keys
	 * and read back on every broadcast.
	 */
	private final String SHAREDPREFERENCE_KEY_NETWORK_TYPE = "NETWORK_TYPE";
	private final String SHAREDPREFERENCE_KEY_NETCHANGE_TIME = "NETCHANGE_TIME";
	private NetChangeListener netChangeListener;
	
	/**
	 * Mobile data (GPRS) opens the VPN if it is approved and not already open; no network or Wi-Fi
	 * closes it if it is open. Leaving no network closes on open alone, while leaving GPRS or
	 * Wi-Fi also needs approval to close. Type values outside the three constants change nothing.
	 */
	private class NetChangeManager implements NetChangeListener
	{
		@Override
		public void onNetChanged(Context context, int lastNetType, int newNetType )
		{
			// 根据前后网络类型开启或关闭vpn
			VpnManage vpnManage = new VpnManage(context);
			// 是否打开
			boolean isOpen = vpnManage.isOpened();
			// 是否已允许vpn访问
			boolean isApproved = vpnManage.isApproved();
			String tipsOpenVpn = context.getString(R.string.tips_open_vpn);
			String tipsCloseVpn = context.getString(R.string.tips_close_vpn);

			// 网络类型取值为 NetworkUtil.getNetworkType 的返回值
			switch (lastNetType)
			{
				case NetworkChangeListener.NET_TYPE_NULL:
					switch (newNetType)
					{

						case NetworkChangeListener.NET_TYPE_NULL:
						case NetworkChangeListener.NET_TYPE_WIFI:
							// 关闭vpn
							if (isOpen)
							{
								closeVpn(context, vpnManage, tipsCloseVpn);
							}
							break;
						case NetworkChangeListener.NET_TYPE_GPRS:
							// 开启vpn
							if (isApproved && !isOpen)
							{
								openVpn(context, vpnManage, tipsOpenVpn);
							}
							break;
						default:
							break;
					}
					break;
				case NetworkChangeListener.NET_TYPE_GPRS:
					switch (newNetType)
					{
						case NetworkChangeListener.NET_TYPE_NULL:
						case NetworkChangeListener.NET_TYPE_WIFI:
							// 关闭vpn
							if (isApproved && isOpen)
							{
								closeVpn(context, vpnManage, tipsCloseVpn);
							}
							break;
						case NetworkChangeListener.NET_TYPE_GPRS:
							// 开启vpn
							if (isApproved && !isOpen)
							{
								openVpn(context, vpnManage, tipsOpenVpn);
							}
							break;
						default:
							break;
					}
					break;
				case NetworkChangeListener.NET_TYPE_WIFI:
					switch (newNetType)
					{
						case NetworkChangeListener.NET_TYPE_NULL:
						case NetworkChangeListener.NET_TYPE_WIFI:
							// 关闭vpn
							if (isApproved && isOpen)
							{
								closeVpn(context, vpnManage, tipsCloseVpn);
							}
							break;
						case NetworkChangeListener.NET_TYPE_GPRS:
							// 开启vpn
							if (isApproved && !isOpen)
							{
								openVpn(context, vpnManage, tipsOpenVpn);
							}
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{

		// A fresh listener is made per broadcast, so the field holds nothing between broadcasts.
		netChangeListener = new NetChangeManager();
		if (intent.getAction().equalsIgnoreCase(CONNECTIVITY_CHANGE))
		{
			int newNetType = NetworkUtil.getNetworkType(context);
			// With no saved type, the current type is the default, so the first broadcast reports
			// the same type as both old and new.
			int lastNetType = SharedPreferenceUtil.getIntParam(context, SHAREDPREFERENCE_FILENAME, SHAREDPREFERENCE_KEY_NETWORK_TYPE, newNetType);
			// A missing time reads as 0, which the check below treats as "never handled" and
			// always accepts.
			long lastdate = SharedPreferenceUtil.getLongParam(context, SHAREDPREFERENCE_FILENAME, SHAREDPREFERENCE_KEY_NETCHANGE_TIME, Long.valueOf(0));
			Date lastChange = new Date(lastdate);
			long timeintavel = DateUtil.getTimeIntavel(lastChange, new Date());
			Log.i(TAG, "\tlastNetType:" + lastNetType + "\tnettype:" + newNetType + "\ttimeintavel:" + DateUtil.getTimeIntavel(lastChange, new Date()));
			// timeintavel=s
			if ((timeintavel >= NetChangeListener.timeintavel) || (lastdate == 0))
			{
				// Time and type are saved only when the change is accepted. With a threshold of 3:
				// accepted at 0 s, a change at 2 s is dropped and saves nothing, so a change at 4
				// s is compared with the type saved at 0 s.
				SharedPreferenceUtil.saveLongParam(context, SHAREDPREFERENCE_FILENAME, SHAREDPREFERENCE_KEY_NETCHANGE_TIME, new Date().getTime());
				SharedPreferenceUtil.saveIntParam(context, SHAREDPREFERENCE_FILENAME, SHAREDPREFERENCE_KEY_NETWORK_TYPE, newNetType);
				Log.i(TAG, "\tlastNetType:" + lastNetType + "\tnettype:" + newNetType + "\ttimeintavel:" + DateUtil.getTimeIntavel(lastChange, new Date()) + "\tlastdate:" + lastdate + "\tnow:" + new Date().getTime());
				netChangeListener.onNetChanged(context, lastNetType, newNetType);
			}

		}
	}

	/** 弹出vpn授权界面 */
	public void openVpnWithDialog(Context context)
	{
		// The activity starts only when a non-null intent comes back; with null nothing is shown.
		Intent intent = LocalVpnService.getPrepareVpnIntent(context);
		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private void openVpn(Context context, VpnManage vpnManage, String tipsOpenVpn)
	{
		TipsView.showTips(context, tipsOpenVpn);
		vpnManage.open();
	}

	/**
	 * 在新线程中关闭vpn
	 * 
	 * @param context
	 * @param vpnManage
	 * @param tipsCloseVpn
	 */
	private void closeVpn(final Context context, final VpnManage vpnManage, String tipsCloseVpn)
	{
		// close() runs on its own thread, so the tip below is shown without waiting for it to
		// finish.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				vpnManage.close();
			}
		}).start();
		TipsView.showTips(context, tipsCloseVpn);
	}

	/**
	 * 延时1秒关闭vpn
	 * 
	 * @param context
	 * @param vpnManage
	 * @param tipsCloseVpn
	 */
	@Deprecated
	private void closeVpnDelayed(final Context context, final VpnManage vpnManage, String tipsCloseVpn)
	{
		TipsView.showTips(context, tipsCloseVpn);
		// The Handler is tied to the calling thread's looper, and close() runs there after 1000
		// ms, after the tip is shown.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				vpnManage.close();
			}
		}, 1000);
	}
}
