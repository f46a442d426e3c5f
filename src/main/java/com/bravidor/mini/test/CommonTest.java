/*
 * Standalone check of an HTTPS endpoint. getChinaSaved opens a POST connection through
 * prepareConnectionLoop and prepareConnection, sends a fixed body with WriteRequest2Remote, then
 * prints the response text on status 200 or the status code otherwise. Exceptions are printed
 * rather than rethrown, and an opened connection is disconnected in finally.
 */
package com.bravidor.mini.test;

import com.bravidor.mini.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class CommonTest {

    public static void main(String[] args) {
        getChinaSaved();
    }

    public static void getChinaSaved() {
        HttpsURLConnection conn = null;
        try {
            conn = prepareConnectionLoop("https://api.service.example/mini/bst/");
            // getBytes uses the platform default charset. The body has to be written before
            // getResponseCode, which ends the request.
            byte[] params = "helloqb".getBytes();
            WriteRequest2Remote(params, conn);
            if (conn.getResponseCode() == 200) {
                InputStream inStream = conn.getInputStream();
                String jsonString = StringUtil.inputStream2String(inStream);
                System.out.printf("jsonString =%s", jsonString);
            }else{
                System.out.printf("conn.getResponseCode() =" +conn.getResponseCode());
            }

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }


    }


    /**
     * Installs a new default SSL socket factory that every later HttpsURLConnection in the process
     * will use, then opens, configures and connects a POST connection. If the SSL setup fails, the
     * previous default stays in place.
     */
    public static HttpsURLConnection prepareConnection(String serverUrl) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, CertificateException {

        HttpsURLConnection urlConnection = null;

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Default trust managers: server certificates are verified
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        URL url = new URL(serverUrl);
        urlConnection = (HttpsURLConnection) url.openConnection();

        urlConnection.setRequestMethod("POST");
        // Only the connect timeout is set (20000 ms, or 20 s), so reads keep the connection's
        // default read timeout.
        urlConnection.setConnectTimeout(20000);
        urlConnection.setDoInput(true);
        // Output has to be enabled before connect so that WriteRequest2Remote can obtain a stream.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("HTTP_X_REQUESTED_WITH", "xmlhttprequest");
        urlConnection.connect();


        return urlConnection;
    }

    /**
     * Retries only while the result is null. After the first call it makes up to 3 more, so at
     * most 4 attempts, and an exception from any attempt propagates at once without a retry.
     */
    public static HttpsURLConnection prepareConnectionLoop(String serverUrl) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        HttpsURLConnection conn = null;
        int retry = 3;
        conn = prepareConnection(serverUrl);
        while (conn == null && retry > 0) {
            retry--;
            conn = prepareConnection(serverUrl);
            if (conn != null)
                break;
        }
        return conn;
    }

    /**
     * Closing the stream completes the request body, so this runs once, before the response is
     * read.
     */
    public static void WriteRequest2Remote(byte[] params, HttpsURLConnection conn) throws IOException {
        OutputStream out = conn.getOutputStream();
        out.write(params);
        out.flush();
        out.close();
    }


}
