/*
 * Talks to a remote HTTPS service through POST requests and turns the JSON replies into byte-saved
 * counts and a key-app list. Each request method follows the same order. prepareConnectionLoop
 * opens and connects the connection, then WriteRequest2Remote sends the body and closes the output
 * stream. The response code is read next, and on HTTP 200 the body is parsed. The connection is
 * always disconnected in a finally block. The two byte counters also broadcast their value, while
 * getAppList stores new apps in the local database and records the server revision in shared
 * preferences.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bravidor.mini.bean.AppRevision;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.business.PackageScanner;
import com.bravidor.mini.storage.file.SystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewProtocolUtil {
	
	private static final String TAG = "NewProtocolUtil";
	 
	/**
	 * Intent action and extra keys for the broadcasts sent by GetUserSaved and GetChinaSaved; each
	 * broadcast carries the parsed long under one of the two extra keys.
	 */
	public static final String SAVED_BYTES_BROADCAST_ACTION = "com.bravidor.mini.saved_value";
	public static final String SAVED_BYTES_FOR_USER = "saved_for_user";
	public static final String SAVED_BYTES_FOR_CHINA = "saved_for_china";


	
	/**
	 * Calls prepareConnection once and, while the result is null, up to three more times, so there
	 * are at most four attempts; an exception from any attempt leaves this method at once without
	 * further retries.
	 */
	public static HttpsURLConnection prepareConnectionLoop(Context context, String urlString) throws IOException, MalformedURLException, ProtocolException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		
		HttpsURLConnection urlConnection = prepareConnection(context, urlString);
		int times = 3;
		while(null == urlConnection && times > 0) {
			times--;
			urlConnection = prepareConnection(context, urlString);
			if(null != urlConnection) {
				break;
			}
		}
		return urlConnection;
	}
	
	public static HttpsURLConnection prepareConnection(Context context, String urlString) throws IOException, MalformedURLException, ProtocolException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, CertificateException {
			// Server certificates are checked by the platform's default trust store.
			URL url = new URL(urlString);
			// urlString must use the https scheme, otherwise this cast fails with
			// ClassCastException.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(20 * 1000);	// set timeout = 20 seconds
	
			// Set the URL-Connection for both reading and writing:
			urlConnection.setDoInput(true);
			// Output must be enabled before connect so that WriteRequest2Remote can send the
			// request body.
			urlConnection.setDoOutput(true);
			
			urlConnection.setRequestProperty("HTTP_X_REQUESTED_WITH", "xmlhttprequest");
				
			// The connection is opened here, before any body is written; callers still have to
			// write the body before reading the response code.
			urlConnection.connect();
			return urlConnection;
	}
	
	
	/**
	 * Writes the whole buffer as the request body and closes the stream; it must run after
	 * prepareConnection and before the caller reads the response code.
	 */
	public static void WriteRequest2Remote(byte[] buf, HttpsURLConnection urlConnection) throws IOException {

		OutputStream out = urlConnection.getOutputStream();
		
		out.write(buf);
		out.flush();
		out.close();
	}
	
	
	/***
	 * get save bytes from server for user
	 * @param context
	 * @return bytes save for the user
	 */
	public static long GetUserSaved(Context context) throws Exception {
		HttpsURLConnection urlConnection = null;
		long save = 0;
		try {
			urlConnection = prepareConnectionLoop(context, "https://api.vendor.example/miniqb/bsr/");
			// query param
			JSONObject jo = new JSONObject();
			// The stored token is the only request field; the reply is expected to hold a
			// bytes_saved number.
			jo.put("token", SharedPreferenceUtil.getStringParam(context, "qb_user", "token"));
			
			WriteRequest2Remote(jo.toString().getBytes(), urlConnection);
			
			int response = urlConnection.getResponseCode();
			// Any status other than 200 skips parsing and the broadcast, so the method returns 0;
			// network or JSON errors propagate to the caller after the connection is disconnected.
			if(response == HttpURLConnection.HTTP_OK) {
				InputStream in = urlConnection.getInputStream();
				String res = StringUtil.inputStream2String(in);
				JSONObject user_sav = new JSONObject(res);
				save = user_sav.getLong("bytes_saved");
				context.sendBroadcast(new Intent(SAVED_BYTES_BROADCAST_ACTION).putExtra(SAVED_BYTES_FOR_USER, save));
			}
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return save;
	}
	
	/**
	 * get key-app list info
	 * @param context
	 * @return
	 */
	public static AppRevision getAppList(Context context) {
		
		AppRevision newList = new AppRevision();
		HttpsURLConnection urlConnection = null;
		
		try {
			urlConnection = prepareConnectionLoop(context, "https://api.vendor.example/miniqb/uka/");
			
			JSONObject jo = new JSONObject();
			// The locally stored revision, or 1 when none is saved yet, tells the server which
			// list version the app already has.
			jo.put("cur_revision", SharedPreferenceUtil.getIntParam(context, SystemConfig.FILE_NAME, "cur_revation", 1));
			
			WriteRequest2Remote(jo.toString().getBytes(), urlConnection);
			
			int response = urlConnection.getResponseCode();
			if(response == HttpURLConnection.HTTP_OK) {
				// parser result from server
				InputStream in = urlConnection.getInputStream();
				// This reply is gzip-compressed JSON, unlike the plain replies read by the two
				// byte-count requests.
				GZIPInputStream gzin = new GZIPInputStream(in);
				String res = StringUtil.inputStream2String(gzin);
				JSONObject al = new JSONObject(res);
				newList.setRevision(al.getInt("new_revision"));
				newList.setUpdate(al.getInt("is_updated") != 0);
				// parser the package name list
				JSONArray jsonArray = al.getJSONArray("key_apps");
				Log.i(TAG, "jsonString=" + res);
				
				// parser apps info
				float listSize = jsonArray.length();
				CommonAppDao dao = DaoUtil.getDao(context).getCommonAppDao();
				// Each package name is handled on its own. Example: with key_apps ["a","b"], where
				// a is already in the database and b is installed, a is skipped, and b is inserted
				// with its icon and label and added to the returned list.
				for(int i = 0; i < listSize; i++) {
					String pkgName = jsonArray.getString(i);
					
					// only add packages that are not in the local db yet
					List<CommonApp> apps = dao.queryBuilder().where(CommonAppDao.Properties.Packagename.eq(pkgName)).list();
					// Only packages missing from the database are processed, so a package inserted
					// once is not rewritten here even if its install state changes later.
					if(apps.size() < 1) {
						CommonApp app = new CommonApp();
						// input packagename
						app.setPackagename(pkgName);
						app.setInstalled(false);
						// input installed 
						ArrayList<String> localApps = new PackageScanner(context).getPackageNameList();
						// Packages that are not installed are still inserted, with installed false
						// and no icon or name, but they are not added to the returned revision.
						if(localApps.contains(pkgName)) {
							app.setInstalled(true);
							PackageManager pm = context.getPackageManager();
							// Throws NameNotFoundException if the package is gone by the time of
							// this call; the outer catch then ends the whole loop.
							PackageInfo packInfo = pm.getPackageInfo(pkgName, 0);
							// input icon
							byte[] icon = IOUtils.drawable2Bytes(packInfo.applicationInfo.loadIcon(pm));
							app.setIcon(icon);
							// input name
							app.setName(packInfo.applicationInfo.loadLabel(pm).toString());
							newList.addApp(app);
						}
						dao.insert(app);
					}
					
				}
				// The revision is saved only after every package is handled; an exception skips
				// this, so the next call sends the old revision while earlier inserts stay in the
				// database.
				SharedPreferenceUtil.saveIntParam(context, SystemConfig.FILE_NAME, "cur_revation", newList.getRevision());
			}
		} catch (Exception e) {
			// Errors are swallowed, and the caller gets whatever newList held when the error
			// occurred, possibly a default revision and no apps.
			e.printStackTrace();
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return newList;
	}
	
	/***
	 * get save bytes from server for currently used network
	 * @param context
	 * @return bytes from the network
	 */
	public static long GetChinaSaved(Context context) throws Exception {
		HttpsURLConnection urlConnection = null;
		long save = 0;
		try {
			urlConnection = prepareConnectionLoop(context, "https://api.vendor.example/miniqb/bst/");
			// query param
			String body = "helloqb";

			// A fixed body string is sent; no stored user data is part of this request.
			WriteRequest2Remote(body.getBytes(), urlConnection);
			
			int response = urlConnection.getResponseCode();
			// Handled like GetUserSaved: a non-200 status returns 0, and the value is broadcast
			// under the other extra key.
			if(response == HttpURLConnection.HTTP_OK) {
				InputStream in = urlConnection.getInputStream();
				String res = StringUtil.inputStream2String(in);
				JSONObject chinaSaved = new JSONObject(res);
				save = chinaSaved.getLong("bytes_saved");
				context.sendBroadcast(new Intent(SAVED_BYTES_BROADCAST_ACTION).putExtra(SAVED_BYTES_FOR_CHINA, save));
			}
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return save;
	}	

}
