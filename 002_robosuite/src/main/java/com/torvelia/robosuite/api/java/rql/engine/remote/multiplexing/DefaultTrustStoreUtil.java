package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gives access to the certificates of the JDK's default trust store (the one named by
 * javax.net.ssl.trustStore, else jssecacerts or cacerts of the running JRE).
 */
public final class DefaultTrustStoreUtil {

    private DefaultTrustStoreUtil() {
    }

    /**
     * Adds every certificate the JDK trusts by default to the given key store as a trusted
     * certificate entry. The key store must already be loaded.
     *
     * @param keyStore the key store to fill
     * @throws NoSuchAlgorithmException if the default trust manager algorithm is not available
     * @throws KeyStoreException if the default trust store cannot be read or the key store is not loaded
     */
    public static void loadDefaultTrustStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        // A trust manager factory initialised with null reads the JDK's default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        int count = 0;
        for (int i = 0; i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                X509Certificate[] issuers = ((X509TrustManager) trustManagers[i]).getAcceptedIssuers();
                for (int j = 0; j < issuers.length; j++) {
                    keyStore.setCertificateEntry("default" + count++, issuers[j]);
                }
            }
        }
    }
}
