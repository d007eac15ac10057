/*
 * Implements X509TrustManager by passing every client and server certificate check to the
 * platform's default X509 trust manager. That manager comes from TrustManagerFactory with its
 * default algorithm and the system key store. The lookup happens in a field initializer, so each
 * construction repeats it, and the constructor reads the accepted issuers from it once.
 */
package com.veldafen.akoiheart.network;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyTrustManager implements X509TrustManager {

    /**
     * Runs before either constructor body. A KeyStoreException or NoSuchAlgorithmException thrown
     * here propagates out of the constructor, and a null result becomes an IOException there.
     */
    private X509TrustManager defaultTrustManager = getDefaultManager();
    private KeyStore keyStore;
    private X509Certificate[] acceptedIssuers;
    private String serverURL;

    public MyTrustManager(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (defaultTrustManager == null) {
            throw new IOException("Couldn't load X509TrustManager");
        }
        acceptedIssuers = defaultTrustManager.getAcceptedIssuers();

    }

    public MyTrustManager() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        if (defaultTrustManager == null) {
            throw new IOException("Couldn't load X509TrustManager");
        }
        acceptedIssuers = defaultTrustManager.getAcceptedIssuers();

    }

    private void addToAccepted(final ArrayList<X509Certificate> acceptedIssuers, final X509TrustManager trustManager) {
        final X509Certificate[] issuers = trustManager.getAcceptedIssuers();
        for (X509Certificate issuer : issuers) {
            acceptedIssuers.add(issuer);
        }
    }


    /**
     * Returns the first X509TrustManager the factory offers, or null when it has none.
     */
    private X509TrustManager getX509TrustManager(final TrustManagerFactory factory) {
        final TrustManager[] trustManagers = factory.getTrustManagers();
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }


    private X509TrustManager getDefaultManager() throws KeyStoreException, NoSuchAlgorithmException {

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        tmf.init((KeyStore) null);
        return getX509TrustManager(tmf);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException when the default manager rejects the chain, which is how a
        // rejection reaches the caller.
        defaultTrustManager.checkServerTrusted(chain, authType);

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    /**
     * Keeps only the host part of the URL, without scheme, port or path. A malformed string prints
     * the stack trace and leaves the previous host in place.
     */
    public void setServerURL(String strURL){
        try {
            URL url = new URL(strURL);
            serverURL = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    public KeyStore getKeyStore(){
        return keyStore;
    }
}
