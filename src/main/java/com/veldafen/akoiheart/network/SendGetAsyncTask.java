/*
 * Sends an HTTP GET on a background thread and hands the parsed JSON reply to a callback on the UI
 * thread. doInBackground adds the ssid and pswd entries of the params object to the URL as a query
 * string. It opens a TLS connection built by trustHosts for https URLs, or a plain connection
 * otherwise. When the status is 200 it reads the body and parses it as a JSON object.
 * onPostExecute then passes the success flag and that object to the callback, and shows a toast
 * when the object's "return" field is non-zero. The static serverUrl is written before trustHosts
 * runs, so the trust manager sees the URL being requested.
 */
package com.veldafen.akoiheart.network;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veldafen.akoiheart.utils.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGetAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Log tag taken from the class's simple name, so every MyLog line from this task is labelled
     * SendGetAsyncTask.
     */
    private String TAG = SendGetAsyncTask.class.getSimpleName();

    private String urlString;
    private URL url;

    /**
     * Timeouts are kept in seconds; doInBackground multiplies each by 1000 for the connection,
     * giving 10000 ms to connect and 15000 ms to read.
     */
    private int CONN_TIMEOUT = 10;
    private int READ_TIMEOUT = 15;

    Context mContext;
    JSONObject mParams;
    /**
     * Stays false unless a 200 response body parses as a JSON object; it and mResultData are
     * written on the worker thread and read later in onPostExecute.
     */
    boolean mIsSuccess = false;
    CustomCallback mCustomCallback;
    JSONObject mResultData;

    public SendGetAsyncTask(Context context, String url, JSONObject params, CustomCallback customCallback) {
        mContext = context;
        mParams = params;
        mCustomCallback = customCallback;
        urlString = url;
    }

    /**
     * Static, so it is shared by every instance and holds the URL of whichever task last built
     * one; trustHosts reads it when VERIFY_CHAIN is on.
     */
    private static String serverUrl;

    /** Set to 'true' to enable trust manager. */
    public static boolean VERIFY_CHAIN = false;

    /** To allow all host name for all connection (Do not verify). */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    /** To check host name for default connection by system. (Verify) */
    static final HostnameVerifier VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to the platform's default hostname check; doInBackground sets this
            // verifier on every HTTPS connection it opens.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        MyLog.log(TAG, "urlString: " + urlString);
        try {
            // Values are inserted as they are, so ssid "home" and pswd "abc" turn a base URL into
            // base?ssid=home&pswd=abc.
            urlString += "?ssid="+mParams.get("ssid")+"&pswd="+mParams.get("pswd");
            url = new URL(urlString);
            serverUrl=urlString;
        } catch (Exception e) {
        }
        HttpURLConnection conn = null;
        try {
            // Scheme comparison ignores case, so "HTTPS" also takes the TLS branch with the socket
            // factory from trustHosts.
            if (url.getProtocol().equalsIgnoreCase("https")) {
                SSLContext sc = trustHosts(mContext);
                HttpsURLConnection secureConn = (HttpsURLConnection) url.openConnection();
                secureConn.setHostnameVerifier(VERIFY);
                secureConn.setSSLSocketFactory(sc.getSocketFactory());
                conn = secureConn;
            }else{
                conn = (HttpURLConnection) url.openConnection();
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        conn.setConnectTimeout(CONN_TIMEOUT * 1000);
        conn.setReadTimeout(READ_TIMEOUT * 1000);
        try {
            conn.setRequestMethod("GET");
        }catch (ProtocolException e){
            e.printStackTrace();
        }

        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");

        conn.setDoInput(true);

        // No body is sent: asking for an output stream would turn the GET into a POST.
        boolean isConnected = false;
        try {
            conn.connect();
            isConnected = true;
        }catch (IOException e){
            MyLog.log(TAG, "106 exeption: " + e.toString());
            e.printStackTrace();
        }
        InputStream is;
        ByteArrayOutputStream baos;
        if(isConnected){
            // Keeps 0 if getResponseCode throws; 0 never equals HTTP_OK (200), so the body is
            // skipped and the callback gets false.
            int responseCode = 0;
            try {
                responseCode= conn.getResponseCode();
            }catch (IOException e){
                MyLog.log(TAG, "118 exeption: " + e.toString());
                e.printStackTrace();
            }
            try {
                // Wrapped on its own because getResponseMessage can throw, and a logging failure
                // must not stop the response handling below.
                MyLog.log(TAG, "responseCode = " + responseCode + "\nurl: " + url
                        + " \n getResponseMessage(): " + conn.getResponseMessage());
            }catch (Exception e){}

            if (responseCode == HttpURLConnection.HTTP_OK) {
                MyLog.log(TAG, "responseCode == HttpURLConnection.HTTP_OK ");
                try {
                    is = conn.getInputStream();
                }catch (IOException e){
                    e.printStackTrace();
                    is = null;
                }
                baos = new ByteArrayOutputStream();
                // Reads in 1024-byte chunks until read returns -1; a 2500-byte body arrives as
                // 1024, 1024 and 452 bytes.
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;
                try {
                    while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        baos.write(byteBuffer, 0, nLength);
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
                byteData = baos.toByteArray();
                // Decodes with the platform's default charset, because no charset is named here.
                String response = new String(byteData);
                try {
                    // A body that is plain text or a JSON array throws here, leaving mIsSuccess
                    // false and mResultData null.
                    mResultData = new JSONObject(response);
                    mIsSuccess = true;
                }catch (JSONException e){
                    e.printStackTrace();
                }
                MyLog.log(TAG, "url: " + url + " \nDATA response = " + response);
            }
        }
        conn.disconnect();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The callback runs first, even on failure, with mResultData possibly null.
        mCustomCallback.completionHandler(mIsSuccess, mResultData);

        try {
            // A null mResultData or a missing "return" key throws and is caught, so no toast
            // appears; any non-zero value shows the ErrorMsg text for that code.
            int returnVal = mResultData.getInt("return");

            if (returnVal != 0) {
                String errMsg = ErrorMsg.getErrorMsg(mContext, returnVal);
                Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds a TLS context: with VERIFY_CHAIN it installs a MyTrustManager pointed at serverUrl,
     * otherwise the default trust managers.
     */
    private static SSLContext trustHosts(Context context) {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            if (VERIFY_CHAIN) {
                MyTrustManager trustManager = new MyTrustManager(context);
                trustManager.setServerURL(serverUrl);
                TrustManager[] myTrustManager = {trustManager};
                sc.init(null, myTrustManager, new SecureRandom());
            } else {
                // null selects the system's default trust managers
                sc.init(null, null, new SecureRandom());
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (KeyManagementException e) {
        } catch (KeyStoreException e) {
            // KeyStoreException, CertificateException and IOException are checked exceptions that
            // SSLContext does not declare, so the language requires them to come from the
            // MyTrustManager constructor or setServerURL.
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sc;
    }
}
