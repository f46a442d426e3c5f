/*
 * Builds and sends this client's RPC requests. prepareRequestBody chooses a protobuf message by
 * command byte and fills it with ClientInfo and MobileInfo gathered from preferences, package
 * metadata, telephony and system settings, while prepareHeader makes a fixed header carrying the
 * same command byte. prepareConnection opens and connects a POST connection, going through the
 * system default HTTP proxy on GPRS. WriteRequest2Remote then writes the header and the encrypted
 * body on that connection. The nested DeviceInfoImpl and AppInfoImpl supply device and package
 * values, and the network helpers turn connectivity state and the IMSI into the apn text.
 */
package com.bravidor.mini.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bravidor.mini.Constants;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class ProtocolUtil {
	
	/**
	 * Returns a new 14-byte array on each call, so a caller may change it without affecting later
	 * headers. Only index 12, the command byte, varies; a null cmd throws NullPointerException on
	 * unboxing.
	 */
	public static byte[] prepareHeader(Byte cmd){
		byte[] header = { 100, 100, 98, 112, 1, 0, 0, 0, 0, 0, 1, 0, cmd, 0 };
		return header;
	}
	
	/**
	 * Returns a connection that is already connected, so the caller can go straight to
	 * getOutputStream. The proxy route is taken only when NetworkUtil reports "gprs" (any case)
	 * and a default proxy host is set; wifi and every other type connect directly. Failures
	 * propagate as IOException.
	 */
	public static HttpURLConnection prepareConnection(Context context) throws IOException,
	MalformedURLException, ProtocolException {
		HttpURLConnection conn;
		
		// These values are logged before the network type is checked, so the log line appears even
		// when the direct route is used.
		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		Log.i("ProtocolUtil", "proxyHost: " + proxyHost + 
				"proxyPort: " + proxyPort);
		
		// on GPRS, go through the carrier's default proxy when one is set
		if("gprs".equalsIgnoreCase(NetworkUtil.getNetType(context))
				&& !StringUtil.isNull(proxyHost)){
			SocketAddress sa = new InetSocketAddress(proxyHost, proxyPort);
			
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, sa);
			URL url = new URL("http://rpc.server.example/rpc-android/");
			conn = (HttpURLConnection) url.openConnection(proxy);
			
		}else{
			URL url = new URL("http://rpc.server.example/rpc-android/");
			conn = (HttpURLConnection) url.openConnection();
		}
		
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(Constants.TIMEOUT_4_CONN);
		conn.setReadTimeout(Constants.TIMEOUT_4_READ);
		conn.setDoInput(true);
		conn.setDoOutput(true);

		// The request method and doOutput are set before connect() because they cannot be changed
		// once the connection is open.
		conn.connect();
		return conn;
	}
	
	/**
	 * Calls prepareConnection once and, while the result is null, retries up to three more times,
	 * returning the first non-null connection or null. An exception from any attempt propagates at
	 * once and ends the retries.
	 */
	public static HttpURLConnection prepareConnectionLoop(Context context) throws IOException,
    MalformedURLException, ProtocolException{
		HttpURLConnection conn = prepareConnection(context);
		int times = 3;
		while (conn == null && times > 0) {
			--times;
			conn = prepareConnection(context);
			if(conn != null) break;	
		}
		return conn;
	}
	
	/**
	 * Writes the unencrypted header first and then the body passed through RPCUtil.encrypt, on the
	 * same stream. The stream is closed in finally, so call this once per connection; the caller
	 * reads the response.
	 */
	public static void WriteRequest2Remote(byte[] header,
			byte[] buffer, HttpURLConnection conn) throws IOException {
		OutputStream out = conn.getOutputStream();
		try {
			out.write(header);
			out.write(RPCUtil.encrypt(buffer));
		} finally {
			out.close();
		}
	}
	
	/**
	 * Command 1 builds an activate request, 2 check update, 3 get report using mounth, 4 unread
	 * messages, and 5 feedback using msg, phoneNum and email. ClientInfo and MobileInfo are
	 * gathered before the switch, even for unknown commands. Any other cmd returns null, and
	 * arguments a command does not use are ignored.
	 */
	public static byte[] prepareRequestBody(Context context, Byte cmd, String mounth, String reportType, 
			String msg, String phoneNum, String email) {
		Protocol.ClientInfo ci = prepareClientinfo(context);
		Protocol.MobileInfo mi = prepareMobileinfo(context);
		
		byte[] buffer = null;
		// Switching on the boxed Byte unboxes it, so a null cmd throws NullPointerException here.
		switch (cmd) {
		case 1:
			Protocol.ActivateRequest activateRequest = Protocol.ActivateRequest.newBuilder().setCi(ci).setMi(
					mi).build();
			buffer = activateRequest.toByteArray();
			break;
			
		case 2:
			Protocol.CheckUpdateRequest req = 
				Protocol.CheckUpdateRequest.newBuilder().setCi(ci).setMi(mi).build();			
			buffer = req.toByteArray();
			break;
			
		case 3:
			Protocol.GetReportRequest grr = Protocol.GetReportRequest.newBuilder().setCi(ci).setMi(mi)
			.setMonth(mounth).build();
			buffer = grr.toByteArray();
			break;
			
		case 4:
			Protocol.GetUnreadMsgsRequest urmr = Protocol.GetUnreadMsgsRequest.newBuilder().
				setCi(ci).setMi(mi).build();
			buffer = urmr.toByteArray();
			break;
			
		case 5:
			Protocol.FeedbackRequest fr = Protocol.FeedbackRequest.newBuilder().
				setCi(ci).setMi(mi).setEmailAddr(email).
				setMsg(msg).setPhoneNumber(phoneNum).build();
			buffer = fr.toByteArray();
			break;
		default:
			break;
		}
		
		
		return buffer;
	}
	
	/**
	 * Language comes from the JVM property and the token from the "qb_user" preferences. The
	 * version code and channel come from AppInfoImpl, and appId is fixed at 1.
	 */
	public static Protocol.ClientInfo prepareClientinfo(Context context){
		String language = System.getProperties().getProperty("user.language");
		System.getProperties().getProperty("user.country");	
		String userToken = SharedPreferenceUtil.getStringParam(
				context, "qb_user", "token");
		// getStringParam yields "" for a missing token; when StringUtil.isNull holds for the
		// token, "-1" is sent in its place.
		if(StringUtil.isNull(userToken)){
			userToken = "-1";
		}
		
		AppInfo appInfo = new AppInfoImpl();
		Protocol.ClientInfo ci = Protocol.ClientInfo.newBuilder().setUserToken(userToken).
		setLanguage(language).setVersionCode(appInfo.getVersionCode(context)).
		setCoopId(appInfo.getChannelName(context)).setAppId(1).
		build();
		
		return ci;
		
	}
	
	/**
	 * @return 0 for wifi, 4 for mobile, 2 for no network
	 */
	public static int getNetworkStatus(Context context) {
		// Wifi is checked first, so a device connected to both networks reports wifi. Any
		// exception, for example from a missing NetworkInfo, ends at the NETWORK_STATUS_NULL
		// return.
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// States are compared by their names, so only CONNECTED counts; CONNECTING or
			// SUSPENDED fall through to the later checks.
			boolean isWifi = "CONNECTED".equals(wifi.toString());
			if (isWifi) {
				return Constants.NETWORK_STATUS_WIFI;
			} else {
				NetworkInfo.State mobile = conMan
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState();
				boolean isMobile = mobile != null && "CONNECTED".equals(mobile.toString());
				if (isMobile) {
					// A connected mobile network always reports MOBILE_SYS, one of the three
					// mobile codes getNetworkStatusName maps by IMSI.
					return Constants.NETWORK_STATUS_MOBILE_SYS;
				}else if("DISCONNECTED".equals(wifi.toString())
						&& "DISCONNECTED".equals(mobile.toString())){
					return Constants.NETWORK_STATUS_NULL;
				}
			}
		} catch (Exception e) {
			
		}
		
		// Reached when neither network is connected but one is in another state, or after an
		// exception.
		return Constants.NETWORK_STATUS_NULL;
	}
	
	/**
	 * Each identifier is tried from DeviceInfoImpl, then from TelephonyManager, and finally
	 * replaced by "unknown". Country falls back to "cn" when the JVM property is absent.
	 */
	public static Protocol.MobileInfo prepareMobileinfo(Context context) {
		DeviceInfo deviceInfo = new DeviceInfoImpl();
		String language = System.getProperties().getProperty("user.language");
		String country = System.getProperties().getProperty("user.country");
		country = country == null ? "cn" : country;
		String imei = deviceInfo.getIMEI(context);
		String imsi = deviceInfo.getIMSI(context);
		TelephonyManager t = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = StringUtil.isNull(imsi) ? t.getSubscriberId() : imsi;
		imsi = StringUtil.isNull(imsi) ? "unknown" : imsi;
		imei = StringUtil.isNull(imei) ? t.getDeviceId() : imei;
		imei = StringUtil.isNull(imei) ? "unknown" : imei;

		String smsCenter = "unknown";
		// For example, this gives "wifi" on wifi, an IMSI-based name such as "cmnet" on mobile,
		// and "null" with no network.
		String apn = getNetworkStatusName(context, getNetworkStatus(context));
		// getCell and getLac already return strings; they give "0" when the cell location is
		// neither GSM nor CDMA. osName is Build.DEVICE, not getOsname.
		String cellid = deviceInfo.getCell(context) + "";
		String lac = deviceInfo.getLac(context) + "";
		String model = deviceInfo.getModel();
		String osName = Build.DEVICE;
		String osVersion = deviceInfo.getOsversion();
		
		boolean isAllowUnknownSource = false;
        try {
        	// A value of 1 means installs from outside the market are allowed. A missing setting
        	// is treated as allowed by the catch.
        	if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
        		isAllowUnknownSource = true;
        	} else {
        		isAllowUnknownSource = false;
        	}
        } catch (Settings.SettingNotFoundException e) {
            isAllowUnknownSource = true;
        }
		// Because && short-circuits, a stored false for isRoot skips the su probe entirely. An
		// unset key defaults to true, so the probe runs.
		boolean isRoot = SharedPreferenceUtil.getBooleanParam(context,
				"qb_user", "isRoot", true)
				&& deviceInfo.isCracked();
		
		// getLine1Number may return null; it is sent as an empty string.
		String number = t.getLine1Number();
		Protocol.MobileInfo mi = Protocol.MobileInfo.newBuilder().setLanguage(language)
				.setCountry(country).setImei(imei).setImsi(imsi).setSmsCenter(
						smsCenter).setApn(apn).setCellId(cellid).setLac(lac)
				.setModel(model).setOsName(osName).setOsVersion(osVersion)
				.setCracked(isRoot).setAllowUnknownSource(isAllowUnknownSource)
				.setPhoneNumber(number == null ? "" : number).build();
		return mi;
	}
	
	/**
	 * Blocks on a DNS lookup and returns the address as text, or null when the name cannot be
	 * resolved.
	 */
	public static String getServerIP(Context context, String domain) {
		InetAddress myServer = null;
		String ip = null;
		try {
			myServer = InetAddress.getByName(domain);
			ip = myServer.getHostAddress();
		} catch (UnknownHostException e) {
			
		}
		return ip;
	}
	
	/**
	 * Maps "wifi" for the wifi code, an IMSI-based carrier name for any of the three mobile codes,
	 * "null" for no network, and null for any other code.
	 */
	public static String getNetworkStatusName(Context context, int networkState) {
		String networkStatusName = null;
        switch (networkState) {
        case Constants.NETWORK_STATUS_WIFI:
        	networkStatusName = "wifi";
        	break;
        case Constants.NETWORK_STATUS_MOBILE:
        case Constants.NETWORK_STATUS_MOBILE_PROXY:
        case Constants.NETWORK_STATUS_MOBILE_SYS:
        	DeviceInfoImpl deviceInfo = new DeviceInfoImpl();
        	String imsi = deviceInfo.getIMSI(context);
        	// DeviceInfoImpl always returns "", so the IMSI comes from TelephonyManager, as in
        	// prepareMobileinfo.
        	imsi = StringUtil.isNull(imsi) ? ((TelephonyManager) context
        			.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId() : imsi;
        	// An IMSI whose fifth digit is 1 gives "3gnet". An IMSI that StringUtil.isNull accepts
        	// keeps the default code and gives "cmnet".
        	networkStatusName = getNetworkTypeENNameByIMSI(imsi);
        	break;
        case Constants.NETWORK_STATUS_NULL:
        	networkStatusName = "null";
        	break;
        default:
        	break;
        }
		return networkStatusName;
	}
	
	/**
	 * 根据imsi来获取网络类型
	 * 
	 * @param imsi
	 * @return
	 */
	public static String getNetworkTypeENNameByIMSI(String imsi) {
		// Codes other than the three listed, such as NETWORK_TYPE_OTHER, give "".
		String networkTypeName = "";
		int networkType = getNetworkTypeCodeByIMSI(imsi);
		switch (networkType) {
		case Constants.NETWORK_TYPE_CHINA_MOBILE:
			networkTypeName = "cmnet";
			break;
		case Constants.NETWORK_TYPE_CHINA_UNICOM:
			networkTypeName = "3gnet";
			break;
		case Constants.NETWORK_TYPE_CHINA_TELECOM:
			networkTypeName = "ctnet";
			break;
		default:
			break;
		}
		return networkTypeName;
	}
	
	/**
	 * @return 0 for China Mobile, 1 for China Unicom, 2 for China Telecom, 3 for other operators
	 */
	public static int getNetworkTypeCodeByIMSI(String imsi) {		
		// The starting value is what a null or empty IMSI returns.
		int networkType = Constants.NETWORK_TYPE_CHINA_MOBILE;
		if(!StringUtil.isNull(imsi)) {
			// Only the fifth character is read. A string shorter than five characters is replaced
			// by a fixed value whose fifth digit is 0. For example, a fifth digit of 3 gives
			// NETWORK_TYPE_CHINA_TELECOM and 5 gives NETWORK_TYPE_OTHER. A non-digit throws
			// NumberFormatException out of this method.
			imsi = imsi.length() < 5 ? "46000" : imsi;
			imsi = imsi.substring(4, 5);
			int networkTypeCode = Integer.parseInt(imsi);
			switch (networkTypeCode) {
			case 0:
			case 2:
			case 7:
				networkType = Constants.NETWORK_TYPE_CHINA_MOBILE;
				break;
			case 1:
				networkType = Constants.NETWORK_TYPE_CHINA_UNICOM;
				break;
			case 3:
				networkType = Constants.NETWORK_TYPE_CHINA_TELECOM;
				break;
			default:
				networkType = Constants.NETWORK_TYPE_OTHER;
			}
		}		
		return networkType;
	}

	/**
	 * Android implementation of DeviceInfo. Getters that read Build, Locale or the network
	 * interfaces also store the value in the inherited field before returning it.
	 */
	public static class DeviceInfoImpl extends DeviceInfo{

		@Override
		public String getLanguage(){
			language = Locale.getDefault().getLanguage();
			return language;
		}
		
		@Override
		public String getCountry(){
			country = Locale.getDefault().getCountry();
			return country;
		}
		
		@Override
		public String getIMEI(Context context){
			return "";
		}
		
		@Override
		public String getIMSI(Context context){
			return "";
		}
		
		/**
		 * Returns the GSM cell id, or the CDMA base station id, as a string. The result is "0"
		 * when the location is missing or of another type.
		 */
		@Override
		public String getCell(Context context) {
			String cellid = "0";
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCellLocation() instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
				if (gsmCellLocation != null) {
					cellid = gsmCellLocation.getCid() + "";
				}
			} else if (tm.getCellLocation() instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm.getCellLocation();
				if (cdmaCellLocation != null) {
					cellid = cdmaCellLocation.getBaseStationId() + "";
				}
			}
			return cellid;
		}

		/**
		 * Follows the getCell pattern: the GSM location area code, or the CDMA network id, else
		 * "0".
		 */
		@Override
		public String getLac(Context context){
			String lac = "0";
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCellLocation() instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) tm
						.getCellLocation();
				if (gsmCellLocation != null) {
					lac = gsmCellLocation.getLac() + "";
				}
			} else if (tm.getCellLocation() instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm
						.getCellLocation();
				if (cdmaCellLocation != null) {
					lac = cdmaCellLocation.getNetworkId() + "";
				}
			}
			return lac;
		}
		
		@Override
		public String getModel() {
			model = Build.MODEL;
			return model;
		}

		@Override
		public String getBrand(){
			brand = Build.BRAND;
			return brand;
		}

		/**
		 * Returns "android" while the inherited osname field is null.
		 */
		@Override
		public String getOsname(){
			return osname == null ? "android" : osname;
		}
		
		@Override
		public String getOsversion(){
			osVersion = Build.VERSION.RELEASE;
			return osVersion;
		}
		
		/**
		 * Each non-loopback address of each interface is appended with a leading ";", so two
		 * addresses A and B give ";A;B". A result of "" means none were found or enumeration
		 * failed.
		 */
		@Override
		public String getIpAddress(){
			String ipaddress = "";
				try {
					Enumeration<NetworkInterface> en= NetworkInterface.getNetworkInterfaces();
					while(en.hasMoreElements()){
						NetworkInterface intf = en.nextElement();
						Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
						while(enumIpAddr.hasMoreElements()){
							InetAddress inetAddress = enumIpAddr.nextElement();
							if (!inetAddress.isLoopbackAddress()) {
								ipaddress += ";" + inetAddress.getHostAddress().toString();
							}
						}
					}
				} catch (SocketException ex) {
					
				}
				ipAddress = ipaddress;
			return ipaddress;
		}
		
		/**
		 * The ls checks run only when su exists in one of the two paths. A listing counts as
		 * rooted if it has a setuid owner bit ("rwsr"), names root twice, or shows a symlink mode;
		 * the first hit stops the loop. Any exception leaves the result false.
		 */
		@Override
		public boolean isCracked(){
			boolean cracked = false;
			try {
				if (new File("/system/xbin/su").exists()
						|| new File("/system/bin/su").exists()) {
					String[] commands = { "ls -l /system/bin/su",
							"ls -l /system/xbin/su" };
					for (String com : commands) {
						try {
							InputStream inputStream = runShell(com);
							String str = getStreamLines(inputStream);
							if (str != null) {
								if (str.contains("rwsr")
										|| str.replaceFirst("root", "")
												.contains("root")) {
									cracked = true;
									break;
								} else if (str.contains("lrwxrwxrwx")) {
									cracked = true;
									break;
								}
							}
						} catch (Exception e) {

						}
					}
				}
			} catch (Exception ex) {
			}
			return cracked;
		}
		
		/**
		 * Reads the whole stream in 1024-char chunks. Returns null for a null stream or a read
		 * failure, and "" for an empty stream.
		 */
		private String getStreamLines(InputStream inputStream) {
			String lines = null;
			if (inputStream == null)
				return lines;
			try {
				InputStreamReader reader = new InputStreamReader(inputStream);
				StringBuffer stringBuffer = new StringBuffer();
				int len;
				char[] buf = new char[1024];
				while ((len = reader.read(buf)) != -1) {
					stringBuffer.append(buf, 0, len);
				}
				reader.close();
				lines = stringBuffer.toString();
			} catch (Exception e) {
			}
			return lines;
		}
		
		/**
		 * Starts sh and sends "exec cmd" so the command replaces the shell. Waits for the process
		 * and returns its standard output, or null if any step throws.
		 */
		private InputStream runShell(String cmd) {
			InputStream in = null;
			try {
				Process process = Runtime.getRuntime().exec("sh");
				DataOutputStream os = new DataOutputStream(process
						.getOutputStream());
				os.writeBytes("exec " + cmd + "\n");
				process.waitFor();
				os.flush();
				os.close();
				in = process.getInputStream();
			} catch (Exception e) {
			}
			return in;
		}

		/**
		 * prepareMobileinfo reads the system setting itself and does not use this value.
		 */
		@Override
		public boolean isAllowUnknownSource() {
			return true;
		}
		
		/**
		 * Each of the three display getters fills a new DisplayMetrics from the activity's default
		 * display; width and height are in pixels.
		 */
		@Override
		public int getExactScreenWidth(Activity activity){
			DisplayMetrics dm = new DisplayMetrics();  
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.widthPixels;
		}
		
		@Override
		public int getExactScreenHeight(Activity activity){
			DisplayMetrics dm = new DisplayMetrics();  
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.heightPixels;
		}

		@Override
		public float getDensity(Activity activity){
			DisplayMetrics dm = new DisplayMetrics();  
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.density;
		}

		/**
		 * True from SDK 14 on, since HONEYCOMB_MR2 is 13. Build.VERSION.SDK is a string, and a
		 * non-numeric value gives false.
		 */
		@Override
		public boolean isAboveIceCream() {
			try {
				if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB_MR2) {
					return true;
				}
			} catch (Exception ex) {

			}
			return false;
		}
		
	}
	
	/**
	 * Reads this package's own version and channel through PackageManager. A failed lookup leaves
	 * the default: "" for names and 0 for the version code.
	 */
	public static class AppInfoImpl extends AppInfo{

		@Override
		public String getVersionName(Context context) {
			PackageManager packageManager = context.getPackageManager();
			String versionName = "";
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				versionName = packageInfo.versionName;
				
			} catch (PackageManager.NameNotFoundException e) {
				
			}
			return versionName;
		}
		
		@Override
		public int getVersionCode(Context context) {
			PackageManager packageManager = context.getPackageManager();
			int versionCode = 0;
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				versionCode = packageInfo.versionCode;
			} catch (Exception e) {
				
			}
			return versionCode;
		}
		
		@Override
		public String getChannelName(Context context) {
			// String.valueOf turns a missing meta-data key into the text "null". A package with no
			// metaData bundle throws NullPointerException, which this catch does not cover.
			String result = "";
			try {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				result = String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
				result = StringUtil.isNull(result) ? "" : result;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}
		
	}
	
}
