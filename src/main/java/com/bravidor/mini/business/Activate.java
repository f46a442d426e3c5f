/*
 * Asks the server to activate this client over HTTP and turns the reply into a User holding a
 * token, proxy host and port. The deprecated activite builds a command header and a protobuf
 * ActivateRequest body, sends both over a connection from ProtocolUtil, then decrypts and parses
 * the reply. hasActivated only reads the host that VpnManage.activate stores under "qb_user" after
 * a successful call, so it turns true only after that call has saved a non-empty host.
 */
package com.bravidor.mini.business;

import android.content.Context;

import com.bravidor.mini.Constants;
import com.bravidor.mini.bean.User;
import com.bravidor.mini.utils.APNUtil;
import com.bravidor.mini.utils.Protocol;
import com.bravidor.mini.utils.ProtocolUtil;
import com.bravidor.mini.utils.RPCUtil;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class Activate {
    private Context context;
    
    public Activate(Context context){
        this.context = context;
    }
    
    public User activite(Context context) {
        return null;
    }
    
    @Deprecated
    public User activite(Protocol.ActivateRequest.ConnectionType type) throws IOException, MalformedURLException {
        //build the request header
        byte[] header = ProtocolUtil.prepareHeader(Constants.COMMAND_ACTIVE);
        //build the request body
        byte[] buffer = prepareRequestBody(APNUtil.getServerAddr(context), type);
        
        HttpURLConnection conn = null;
        try {
            conn = ProtocolUtil.prepareConnectionLoop(context);
            ProtocolUtil.WriteRequest2Remote(header, buffer, conn);
            
            // Any status other than 200 yields null without reading the body; the finally block
            // still disconnects.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream inStream = conn.getInputStream();
            // The body is decrypted by RPCUtil before parsing, so it must be read as an encrypted
            // stream, not as raw protobuf.
            Protocol.ActivateResponse response = Protocol.ActivateResponse.parseFrom(RPCUtil.decrypt(inStream));
            if (response == null) {
                return null;
            }
            
            String token = response.getToken();
            
            Protocol.APN apn = response.getApn();
            User user = new User();
            // With no APN the returned User has token, host and port all unset, which
            // VpnManage.activate then stores and treats as a failed activation.
            if (apn != null) {
                user.setToken(token);
                user.setHost(apn.getProxyHost());
                // A missing proxy port falls back to Constants.PORT, so the stored port is never
                // taken from an empty field.
                user.setPort(StringUtil.isNull(apn.getProxyPort())? Constants.PORT:apn.getProxyPort());
            }
            
            return user;
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // null returns and thrown IOExceptions.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Serializes the request sent by activite; the client type is the "appkey" string stored in
     * "qb_user" preferences, read at call time.
     */
    private byte[] prepareRequestBody(String addr, Protocol.ActivateRequest.ConnectionType type) {
        Protocol.ClientInfo clientInfo = ProtocolUtil.prepareClientinfo(context);
        Protocol.MobileInfo mobileInfo = ProtocolUtil.prepareMobileinfo(context);
        Protocol.ActivateRequest request = Protocol.ActivateRequest.newBuilder()
                                    .setCi(clientInfo)
                                    .setMi(mobileInfo)
                                    .setConnectionType(type)
                                    .setClosestServerAddr(addr)
                                    .setClientType(SharedPreferenceUtil.getStringParam(context, "qb_user", "appkey"))
                                    .build();
        return request.toByteArray();
    }
    
    /**
     * check whether the client has activated
     */
    public boolean hasActivated() {
        // Any non-empty stored host counts as activated, whether or not a token was saved with it.
        String host = SharedPreferenceUtil.getStringParam(context, "qb_user", "host");
        return !StringUtil.isNull(host);
    }
}
