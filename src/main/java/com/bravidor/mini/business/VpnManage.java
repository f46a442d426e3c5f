/*
 * Ties activation to the local VPN service lifecycle. activate calls Activate with the VPN
 * connection type and saves token, host and port under "qb_user", which hasActivated later reads.
 * open, close and reFresh only send intents to LocalVpnService, reFresh picking start or pause
 * from the current network type. Connection state comes from scanning "ip addr" output, with a
 * file-backed flag as fallback once the VPN is approved.
 */
package com.bravidor.mini.business;

import android.content.Context;

import com.bravidor.mini.bean.User;
import com.bravidor.mini.observer.NetworkChangeListener;
import com.bravidor.mini.utils.FileBackedPreference;
import com.bravidor.mini.utils.NetworkUtil;
import com.bravidor.mini.utils.Protocol;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.StringUtil;
import com.bravidor.mini.vpn.vpn.LocalVpnService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VpnManage {

    private Context context;
    
    private Activate activate;
    
    public VpnManage(Context context){
        activate = new Activate(context);
        this.context = context;
    }
    
    /**
     * Always VPN, so every activation request sent from here carries that connection type.
     */
    private Protocol.ActivateRequest.ConnectionType getConnectionType() {
        return Protocol.ActivateRequest.ConnectionType.VPN;
    }
    
    /**
     * check whether the phone has been activated
     * @return
     */
    public boolean hasActivated() {
        return activate.hasActivated();
    }
    
    /**
     * 激活vpn,主要是从服务器端获取ip和端口，通用
     * @return
     */
    public boolean activate() {
        User user = null;
        try {
          user = activate.activite(getConnectionType());
          // A non-null user overwrites all three stored values even when its host is empty, and
          // the result then depends only on the new host.
          if(user != null){
              SharedPreferenceUtil.saveStringParam(context, "qb_user", "token", user.getToken());
              SharedPreferenceUtil.saveStringParam(context, "qb_user", "host", user.getHost());
              SharedPreferenceUtil.saveStringParam(context, "qb_user", "port", user.getPort());
              return !StringUtil.isNull(user.getHost());
          }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        
        // no response: fall back to a previously stored host
        String host = SharedPreferenceUtil.getStringParam(context, "qb_user", "host");
        return !StringUtil.isNull(host);
    }
    
    /**
     * 检查vpn是否支持
     * @return
     */
    public boolean isVPNAvailable(){
    	boolean isAvailable = false;
    	try{
    		// The presence of the /dev/tun device node is the only support test.
    		isAvailable =  (new File("/dev/tun")).exists();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return isAvailable;
    }
    
    /**
     * 判断是否Vpn已经被允许打开
     * @return
     */
    public boolean isApproved(){
        return LocalVpnService.isVpnApproved(context);
    }
    
    /**
     * 打开vpn进程
     * @return
     */
    public boolean open(){
        // The start intent is skipped when the interface already shows up; the result is always
        // true.
        if(!isVPNConnected()){
            LocalVpnService.sendVpnStartIntent(context);
        }
        return true;
    }
    
    /**
     * 彻底关闭VPN
     * @return
     */
    public boolean close(){
        LocalVpnService.sendVpnStopIntent(context);
        return true;
    }
    
    public void reFresh(){
    	// Nothing happens until approved. Type 1 sends start, 0 or 2 sends pause, and any other
    	// value sends nothing.
    	if(isApproved()){
	    	int type = NetworkUtil.getNetworkType(context);
	        if(type == NetworkChangeListener.NET_TYPE_GPRS){
	        	LocalVpnService.sendVpnStartIntent(context);
	        } 
	        if(type == NetworkChangeListener.NET_TYPE_NULL || type == NetworkChangeListener.NET_TYPE_WIFI){
	            LocalVpnService.sendVpnPauseIntent(context);
	        }
    	}
    }
    
    public boolean isOpened(){
    	if(isVPNConnected()){
    		return true;
    	}else {
    	    // Without approval the file flag is not consulted, so a stale true in it cannot report
    	    // the VPN as open.
    	    if(!isApproved()) return false;
    	    FileBackedPreference file = FileBackedPreference.isVpnConnected(context);
    	    return file.getBoolean();
    	}
    }
    
    public static boolean isVPNConnected() {
        boolean result = false;
        try {
            // The whole output is read before destroy; an IOException leaves the result false.
            Process p = Runtime.getRuntime().exec("ip addr");
            String res = loadStream(p.getInputStream());
            p.destroy();
            // A plain substring match on a fixed address with a /32 prefix, not a per-interface
            // parse.
            if (res.contains("198.51.100.10/32")) result = true;
        } catch (IOException e) {
           
        }
        
        return result;
    }
    
    private static String loadStream(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        int c;
        StringBuffer sb = new StringBuffer();
        // Each byte becomes one char, which reads single-byte ASCII output correctly.
        while ((c = bis.read()) != -1)
            sb.append((char)c);
        return sb.toString();
    }
}
