/*
 * Reads and edits the device APN table through the telephony carriers content provider and
 * classifies the operator from the IMSI. The operator code comes from the fifth IMSI digit and
 * picks an APN name or a server host. Rows belong to the current SIM when their numeric column
 * equals the first five IMSI digits from getNumeric. The app's own APN is recognised by
 * isKuaiNiaoApn; resetNetApn deletes it and, if it or a wap APN was active, makes a net APN from
 * getSystemNetApnId preferred through the preferapn URI.
 */
package com.bravidor.mini.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravidor.mini.Constants;
import com.bravidor.mini.bean.Apn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APNUtil {
	/**
	 * Marker texts for the app's own APN; isKuaiNiaoApn checks row names and proxies against the
	 * same texts.
	 */
	public static final String APN_NAME = "上网快鸟云服务接入点";
	public static final String APN_NAME_Abb = "快鸟";
	public static final String APN_PROXY_Abb = "doodoobird";

	/**
	 * Returns null for NETWORK_TYPE_OTHER, while getNetworkTypeENNameByIMSI returns an empty
	 * string in that case.
	 */
	public static String getApnName(Context context){
		String apnName = null;
		int type = getNetworkTypeCodeByIMSI(context);
		switch (type) {
		case Constants.NETWORK_TYPE_CHINA_MOBILE:
			apnName = "cmnet";//中国移动
			break;
		case Constants.NETWORK_TYPE_CHINA_UNICOM:
			apnName = "3gnet";//中国联通
			break;
		case Constants.NETWORK_TYPE_CHINA_TELECOM:
			apnName = "ctnet";//中国电信
			break;
		case Constants.NETWORK_TYPE_OTHER:
			break;
		default:
			break;
		}
		return apnName;
	}
	
	/**
	 * Resolves the operator's server host to an IP and returns null when no IMSI is found or every
	 * lookup fails.
	 */
	public static String getServerAddr(Context context){
		String address = null;
		String imsi = DeviceInfo.imsi;
		// The cached DeviceInfo.imsi is used first; TelephonyManager is queried only when it is
		// empty.
		if(StringUtil.isNull(imsi)){
			TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = mTelephonyMgr.getSubscriberId();
		}
		if(!StringUtil.isNull(imsi)){
			int type = getNetworkTypeCodeByIMSI(imsi);
			int times = 3;
			// times is decremented before the null check, so at most three lookups run: if lookup
			// 2 succeeds, the third pass sees a non-null address and breaks.
			while(times > 0){//重试3次，如果得到ip的话，则不重试
				times--;
				if(address != null)
					break;
				switch (type) {
				case Constants.NETWORK_TYPE_CHINA_MOBILE:
				case Constants.NETWORK_TYPE_OTHER:
					address = getServerIP(context,"cm.a.apn-server.example");
					break;
				case Constants.NETWORK_TYPE_CHINA_UNICOM:
					address = getServerIP(context,"cu.a.apn-server.example");
					break;
				case Constants.NETWORK_TYPE_CHINA_TELECOM:
					address = getServerIP(context,"ct.a.apn-server.example");
					break;
				default:
					break;
				}
			}
		}
		return address;
	}
	
	/**
	 * Blocking DNS lookup, so it belongs off the UI thread; only UnknownHostException is turned
	 * into null.
	 */
	public static String getServerIP(Context context,String domain) {
		String serverAddress = null;
		try {
			InetAddress myServer = InetAddress.getByName(domain);
			serverAddress = myServer.getHostAddress();

		} catch (UnknownHostException e) {
		}
		return serverAddress;
	}
	
	/**
	 * 根据IMSI判断网络类型
	 * @param imsi IMSI
	 * @return 0:移动,1:联通,2:电信,3:其他
	 */
	public static int getNetworkTypeCodeByIMSI(String imsi){
		int type = Constants.NETWORK_TYPE_CHINA_MOBILE;//默认移动网络
		// Null or short input becomes 46000, whose fifth digit 0 gives the mobile code; a
		// non-digit fifth character makes Integer.parseInt throw NumberFormatException.
		if(StringUtil.isNull(imsi)){//default is 46000
			imsi = "46000";
		}
		if(imsi.length() < 5){
			imsi = "46000";
		}
		// Only index 4 is read: 46001 gives 1 (unicom), 46003 gives 3 (telecom), digits 0, 2 and 7
		// give mobile, any other digit gives NETWORK_TYPE_OTHER.
		imsi = imsi.substring(4,5);
		int code = Integer.parseInt(imsi);
		switch (code) {
		case 1:
			type = Constants.NETWORK_TYPE_CHINA_UNICOM;//中国联通
			break;
		case 3:
			type = Constants.NETWORK_TYPE_CHINA_TELECOM;//中国电信
			break;
		case 0:
		case 2:
		case 7:
			type = Constants.NETWORK_TYPE_CHINA_MOBILE;//中国移动
			break;
		default:
			type = Constants.NETWORK_TYPE_OTHER;
			break;
		}
		return type;
	}
	/**
	 * Wi-Fi is checked first, so a device connected to both networks reports NETWORK_STATUS_WIFI;
	 * any exception, such as a network type the device lacks, gives NETWORK_STATUS_NULL.
	 */
	public static int getNetworkStatus(Context context){
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 检查wifi网络状态
			NetworkInfo.State wifi = conMan.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();
			if ("CONNECTED".equals(wifi.toString())) {
				return Constants.NETWORK_STATUS_WIFI;// 已连接无线网络
			}
			// 检查GPRS网络状态
			NetworkInfo.State mobile = conMan.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();
			if (mobile != null
					&& "CONNECTED".equals(mobile.toString())) {
				return Constants.NETWORK_STATUS_MOBILE_SYS;// 已连接 移动网络
			}
			// 检查是否真心都无连接
			if ("DISCONNECTED".equals(wifi.toString())
					&& "DISCONNECTED".equals(mobile.toString())) {
				return Constants.NETWORK_STATUS_NULL;// 无连接
			}
		}catch (Exception e) {
			return Constants.NETWORK_STATUS_NULL;
		}
		return Constants.NETWORK_STATUS_NULL;
	}

	/**
	 * A missing IMSI falls back to the String overload's default, so it counts as mobile.
	 */
	public static int getNetworkTypeCodeByIMSI(Context context) {
		String imsi = getImsi(context);
		return getNetworkTypeCodeByIMSI(imsi);
	}
	/**
	 * IMSI前5位(MCC+MNC)
	 */
	public static String getNumeric(Context context){
		// Returns an empty string rather than null when there is no IMSI, so callers can call
		// equalsIgnoreCase on the result directly.
		String num = "";
		String imsi = getImsi(context);
		if(!StringUtil.isNull(imsi)){
			num = imsi.substring(0,5);
		}
		return num;
	}
	
	/**
	 * Because the code lookup defaults to mobile, a null IMSI gives cmnet here, not an empty
	 * string.
	 */
	public static String getNetworkTypeENNameByIMSI(String imsi){
		String apnName = "";
		int type = getNetworkTypeCodeByIMSI(imsi);
		switch (type) {
		case Constants.NETWORK_TYPE_CHINA_MOBILE:
			apnName = "cmnet";//中国移动
			break;
		case Constants.NETWORK_TYPE_CHINA_UNICOM:
			apnName = "3gnet";//中国联通
			break;
		case Constants.NETWORK_TYPE_CHINA_TELECOM:
			apnName = "ctnet";//中国电信
			break;
		default:
			break;
		}
		return apnName;
	}
	
	public static String getImsi(Context context){
		return new ProtocolUtil.DeviceInfoImpl().getIMSI(context);
	}
	
	/**
	 * 当前APN是否为wap
	 * @return
	 */
	public static boolean isWapApn(Context context) {
		// Three checks in order: a default proxy host containing one of two fixed addresses, then
		// a non-Wi-Fi, non-WiMAX active network whose extra info contains wap in any case, then
		// the preferred APN's name.
		String proxy = Proxy.getDefaultHost();
		if(!TextUtils.isEmpty(proxy) 
				&& (proxy.contains("10.0.0.172")||proxy.contains("10.0.0.120"))){
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null){
			int type = ni.getType();
			if(type!=ConnectivityManager.TYPE_WIFI&&type!=ConnectivityManager.TYPE_WIMAX){
				String apn = ni.getExtraInfo();
				Pattern pn = Pattern.compile("wap",Pattern.CASE_INSENSITIVE);//忽略大小写
				if(!TextUtils.isEmpty(apn)){
					Matcher mc = pn.matcher(apn);
					boolean ismc = mc.find();
					if(ismc){
						return true;
					}
				}
			}
		}
		try {
			Apn apn = getCurrentApn(context);
			String apnName = apn.getApn();
			if(!StringUtil.isNull(apnName)){//为了防止部分手机的Apn获取不到时,判断不准确
				if(apnName.contains("net")||apnName.contains("NET")){
					return false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while reading the preferred APN counts as not wap.
			return false;
		}
		// Reached when the APN name is unreadable or lacks net, so an unknown APN counts as wap.
		return true;
	}
	/**
	 * 重新设置系统apn
	 * @param context
	 * @return boolean 表示是否成功设置,true为成功
	 */
	public static boolean resetNetApn(Context context){
		// The preferred APN is read before deleteApn removes the app's row, so ifquickbird still
		// shows whether that row was the active one.
		Apn apn = getCurrentApn(context);
		boolean ifquickbird = isKuaiNiaoApn(apn.getName(), apn.getHost());
		boolean isExist = exist(context);
		if(isExist){
			deleteApn(context);
		}
		// The preference is switched only if the removed row was active or the current APN is wap;
		// otherwise it is left alone and true is returned.
		if(ifquickbird||isWapApn(context)){
			return changeToSysApn(context);
		}else{
			return true;
		}
	}
	/**
	 * 切换为系统
	 * @param context
	 * @return
	 */
	public static boolean changeToSysApn(Context context) {
		// A null id makes changeApn return false, so failure to find a system APN is reported as
		// false.
		String apnId = getSystemNetApnId(context);
		if(StringUtil.isNull(apnId)){
		}
		return changeApn(context.getContentResolver(), apnId);
	}
	
	/**
	 * Sets apn_id on the preferapn URI; returns true only if at least one row was updated, and
	 * false for an empty id or any exception, such as a SecurityException.
	 */
	public static boolean changeApn(ContentResolver contentResolver,String apnId) {
		boolean result = false;
		try {
			if (!StringUtil.isNull(apnId)) {
				ContentValues values = new ContentValues();
				values.put("apn_id", apnId);
				int id = contentResolver.update(Uri.parse("content://telephony/carriers/preferapn"),values, null, null);
				if (id > 0) {
					result = true;
				}
			}
		} catch (Exception e) {

		}
		return result;
	}
	
	/**
	 * 插入
	 * @return
	 */
	public static String insert(HashMap<String,String> APNMap,Context context){
		String apnId = null;
		if(!APNMap.isEmpty()){
			Cursor c = null;
			try{
				ContentValues values = new ContentValues();
				for(String key : APNMap.keySet()){
					if(key != null && !"_id".equals(key)){
						values.put(key, APNMap.get(key));
					}
				}
				ContentResolver cr = context.getContentResolver();
				Uri newRow = cr.insert(Uri.parse("content://telephony/carriers"), values);
				if(newRow != null){
					// The new row is queried back to read its provider-assigned _id, since _id was
					// left out of the values; any exception yields null.
					c = cr.query(newRow, null, null, null, null);
					if(c.moveToFirst()){
						apnId = c.getString(c.getColumnIndex("_id"));
					}
				}
			} catch (Exception e) {
			} finally{
				if(c != null)
					c.close();
				c = null;
			}
		}
		return apnId;
	}
	
	/**
	 * Either marker is enough: a row whose name lacks the marker still matches through its proxy
	 * host, and a null name or host only disables that half of the test.
	 */
	public static boolean isKuaiNiaoApn(String apnName,String apnHost){
		return (!StringUtil.isNull(apnName) && apnName.contains("快鸟"))||(apnHost!=null&&apnHost.contains("doodoobird"));
	}
	
	/**
	 * 当前Apn
	 * @return 
	 */
	public static Apn getCurrentApn(Context context){
		// Leaves the Apn with unset fields when there is no preferred row, its numeric differs
		// from the SIM's, or any read fails, including a missing _id in parseInt.
		Apn a = new Apn();
		Cursor c = null;
		try{
			//preferapn表定义了用户正在使用的APN
			c = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
			if(c!=null&&c.moveToFirst()){
				String curr = getNumeric(context);
				String numeric = getColumnValue(c, "numeric");

				if(curr.equalsIgnoreCase(numeric)){//由于无论是wifi还是数据连接都会去遍历APN表，所以要判断网络是否接入，只有系统选中的APN才是当前APN
					String id = getColumnValue(c, "_id");
					String name = getColumnValue(c, "name");
					String apn = getColumnValue(c, "apn");
					String proxy = getColumnValue(c, "proxy");
					a.setApnId(Integer.parseInt(id));
					a.setName(name);
					a.setApn(apn);
					a.setHost(proxy);
				}
			}
		} catch(Exception e){
		} finally{
			if(c!=null)
				c.close();
		}
		return a;
	}
	/**
	 * 获取适合当前网络模式的系统APN
	 * 规则：优先取系统APN（名称不包含快鸟或者代理服务器不是doodoobird）
	 * @return
	 */
	public static String getSystemNetApnId(Context context){
		// Fallback: the last net-type row that has a proxy, returned only when no proxy-free net
		// row is found.
		String apnId = null;//备选
		Cursor c = null;
		try {
			String curr = getNumeric(context);
			c = context.getContentResolver().query(Uri.parse("content://telephony/carriers"), null, " numeric = ? ", new String[]{curr} , null);
			// E.g. rows cmnet with proxy, then cmnet without proxy: the first is remembered, the
			// second is returned at once; a null cursor throws here and gives null.
			while(c.moveToNext()){
				String name = getColumnValue(c, "name");//apn名称
				String host = getColumnValue(c, "proxy");//代理服务器
				String apn_name = getColumnValue(c, "apn");
				if(isKuaiNiaoApn(name, host) || apn_name == null){//此apn为快鸟接入点，跳过此循环
					continue;
				}
				if(StringUtil.isNull(host) && (apn_name.contains("net")||apn_name.contains("NET")) ){//只要不是快鸟apn的，无代理的net类型apn总是被优先选择
					return getColumnValue(c, "_id");
				}
				if(apn_name.contains("net")||apn_name.contains("NET")){//net类型的很可能就是cmnet或者uninet或者3gnet等，但如果代理服务器存在，上面的过程就会跳过，而到此处被选中
					apnId = getColumnValue(c, "_id");
				}
			}
		} catch (Exception e) {
		} finally{
			if(c!=null)
				c.close();
		}
		return apnId;
	}
	
	/**
	 * 获得快鸟apn
	 * @param context
	 * @return
	 */
	public static Apn getBraviDorApn(Context context){
		// Returns the first row for the current SIM that matches isKuaiNiaoApn, read fully by
		// getApn, or null when none matches or the query fails.
		Cursor c = null;
		try{
			String uri="content://telephony/carriers";
			c = context.getContentResolver().query(Uri.parse(uri), null, null , null, null);
			String curr = getNumeric(context);
			while(c.moveToNext()){
				String numeric = getColumnValue(c, "numeric");
				if(curr.equalsIgnoreCase(numeric)){
					String apn_name = getColumnValue(c, "name");
					String host = getColumnValue(c, "proxy");
					if(isKuaiNiaoApn(apn_name, host)){
						return getApn(c);
					}
				}
			}
		} catch(Exception e){
		} finally{
			if(c != null)
				c.close();
		}
		return null;
	}
	
	/**
	 * 是否存在快鸟apn
	 * @param context
	 * @return
	 */
	public static boolean exist(Context context){
		// Same scan as getBraviDorApn, reporting only whether a match exists; finally still closes
		// the cursor after the early return.
		Cursor c = null;
		boolean result=false;
		try{
			String uri="content://telephony/carriers";
			c = context.getContentResolver().query(Uri.parse(uri), null, null , null, null);
			String curr = getNumeric(context);
			while(c.moveToNext()){
				String numeric = getColumnValue(c, "numeric");
				if(curr.equalsIgnoreCase(numeric)){
					String apn_name = getColumnValue(c, "name");
					String host = getColumnValue(c, "proxy");
					if(isKuaiNiaoApn(apn_name, host)) {
						result = true;
						return result;
					}
				}
			}
		} catch(Exception e){
		} finally{
			if(c != null) {
				c.close();
			}

		}
		return result;
	}
	
	/**
	 * 删除快鸟apn
	 */
	public static void deleteApn(Context context){
		try {
			// Only the first matching row is deleted, so duplicate rows need repeated calls.
			Apn apn = getBraviDorApn(context);
			if(apn!=null){
				String id = apn.getApnId() + "";
				if(!StringUtil.isNull(id)){
					context.getContentResolver().delete(Uri.parse("content://telephony/carriers"), " _id = ? ", new String[]{id});
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * context.getContentResolver().query()接口不一定可用，
	 * 所以用try{}catch(xx){}判断
	 *
	 */
	public static boolean isReadable(Context context){
		// True whenever query does not throw, even if it returns null; no rows are read.
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.parse("content://telephony/carriers") , null , null , null , null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(c!=null){
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * Copies the chosen system APN row into a map without proxy and port, then fills in missing
	 * values: current becomes 1, and authtype becomes 1 for mobile and unicom, 3 for telecom, and
	 * stays unset for other operators.
	 */
	public static void storeSysApn(Context context){
		Cursor c = null;
		HashMap<String,String> apnMap = null;
		try {
			String apnId = getSystemNetApnId(context);
			if(!StringUtil.isNull(apnId)){
				c = context.getContentResolver().query(Uri.parse("content://telephony/carriers"), null, "_id = ? ", new String[]{apnId}, null);
				if(c!=null && c.moveToFirst()){
					apnMap = getApnMap(c);
				}
			}
			if(apnMap != null && apnMap.isEmpty()){
			}
			if(apnMap != null && !apnMap.isEmpty()){
				if(StringUtil.isNull(apnMap.get("current"))){
					apnMap.put("current", "1");
				}
				if(StringUtil.isNull(apnMap.get("authtype"))){
					int type = getNetworkTypeCodeByIMSI(getImsi(context));
					switch (type) {
					case Constants.NETWORK_TYPE_CHINA_MOBILE:
						apnMap.put("authtype", "1");
						break;
					case Constants.NETWORK_TYPE_CHINA_UNICOM:
						apnMap.put("authtype", "1");
						break;
					case Constants.NETWORK_TYPE_CHINA_TELECOM:
						apnMap.put("authtype", "3");
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			return;
		} finally{
			if(c != null)
				c.close();
		}
		
	}
	
	/**
	 * 根据cursor数据返回HashMap
	 * @param c
	 * @return
	 */
	private static HashMap<String,String> getApnMap(Cursor c){
		// Keys are only the columns with non-null values, excluding proxy and port.
		HashMap<String,String> m = new HashMap<String, String>();
		String[] cols = c.getColumnNames();
		for(String col : cols){
			if(col != null && !col.equals("proxy") && !col.equals("port")){
				String colV = getColumnValue(c, col);
				if(colV != null){
					m.put(col, colV);
				}
			}
		}
		return m;
		
	}
	
	/**
	 * Returns null both for a missing column, where getColumnIndex gives -1, and when getString
	 * throws.
	 */
	public static String getColumnValue(Cursor c,String colName){
		try {
			int index = c.getColumnIndex(colName);
			if(index > -1)
				return c.getString(index);
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * 取Apn对象
	 * @param cur
	 * @return
	 */
	public static Apn getApn(Cursor cur){
		// One catch covers every setter, so a missing or non-numeric _id stops the copy before any
		// field is set and an unfilled Apn is returned.
		Apn a = new Apn();
		try {
			a.setApnId(Integer.parseInt(getColumnValue(cur,"_id")));
			a.setName(getColumnValue(cur,"name"));
			a.setApn(getColumnValue(cur,"apn"));
			a.setHost(getColumnValue(cur,"proxy"));
			a.setPort(getColumnValue(cur,"port"));
			a.setUsername(getColumnValue(cur,"user"));
			a.setPassword(getColumnValue(cur,"password"));
			a.setAuthtype(getColumnValue(cur,"authtype"));
			a.setType(getColumnValue(cur,"type"));
			a.setMmsproxy(getColumnValue(cur,"mmsproxy"));
			a.setMmsport(getColumnValue(cur,"mmsport"));
			a.setServer(getColumnValue(cur,"server"));
			a.setCurrent(getColumnValue(cur,"current"));
			a.setNumeric(getColumnValue(cur,"numeric"));
			a.setMcc(getColumnValue(cur,"mcc"));
			a.setMnc(getColumnValue(cur,"mnc"));
		} catch (Exception e) {}
		return a;
	}
	//MMS Multimedia Messaging Service多媒体信息，彩信   
	public static void createMmsApn(Context context){
	}
	/**
	 * 取一条系统的wap apn模板数据
	 * @param context
	 * @return 数据
	 */
	public static Apn getSysWapApn(Context context){
		// Takes the first row for the current SIM whose apn contains wap or WAP (mixed case such
		// as Wap is not matched) and copies only apn, name and proxy; no id is set.
		Apn a = new Apn();
		Cursor c = null;
		try {
			String curr = getNumeric(context);
			c = context.getContentResolver().query(Uri.parse("content://telephony/carriers"), null , " numeric = ? ", new String[]{curr}, null);
			while(c.moveToNext()){
				String apn_name = getColumnValue(c, "name");
				String host = getColumnValue(c, "proxy");
				String apn = getColumnValue(c, "apn");
				if(apn != null && (apn.contains("wap") || apn.contains("WAP"))){
					a.setApn(apn);
					a.setName(apn_name);
					a.setHost(host);
					break;
				}
			}
		} catch (Exception e) {
		} finally{
			if(c!=null)
				c.close();
		}
		return a;
	}
	
	/**
	 * 检查 MMS apn是否存在
	 * false:不存在;true:存在
	 */
	public static boolean mmsApnExist(Context context){
		Cursor c = null;
		String uri = "content://telephony/carriers";
		try {
			c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
			if(c == null)
				return false;
			String curr = getNumeric(context);
			while(c.moveToNext()){
				String numeric = getColumnValue(c, "numeric");
				if(curr.equalsIgnoreCase(numeric)){
					
					String name=c.getString(c.getColumnIndex("name"));

					String type=c.getString(c.getColumnIndex("type"));
					
					// A row counts as MMS when its name contains the fixed name text or its type
					// equals mms ignoring case; a missing column throws and the catch returns
					// false.
					if((name!=null&&name.contains("彩信"))||(type!=null&&type.equalsIgnoreCase("mms"))){
						return true;
					}
					
				}
			}
		} catch (Exception e) {
		} finally{
			if(c!=null)
				c.close();
		}
		return false;
	}
}
