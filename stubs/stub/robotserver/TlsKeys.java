package stub.robotserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keys and TLS server sockets for the robot-server stand-in. A plain stand-in for the host program,
 * not a rebuild: the key is a self-signed one made at start with the JDK's keytool, run as a
 * process.
 */
public final class TlsKeys {
    private TlsKeys() {
    }

    /**
     * Makes (with keytool) a PKCS12 key store holding one self-signed EC key for the given
     * common name, valid for localhost and 127.0.0.1, unless the file already exists; then loads
     * it.
     */
    public static KeyStore keyStore(File file, String alias, String commonName, char[] password)
            throws IOException, GeneralSecurityException {
        if (!file.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            String pass = new String(password);
            // an EC key and a quick-starting JVM keep this under a second
            Process process = new ProcessBuilder(keytool, "-J-XX:TieredStopAtLevel=1", "-J-XX:+UseSerialGC",
                    "-genkeypair", "-alias", alias, "-keyalg", "EC", "-validity", "3650", "-dname", "CN=" + commonName,
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /** Writes the certificate of the key store's first entry in PEM form. */
    public static void writeCertificate(KeyStore keyStore, File file) throws IOException, GeneralSecurityException {
        Certificate certificate = keyStore.getCertificate(keyStore.aliases().nextElement());
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.US_ASCII)) {
            out.write("-----BEGIN CERTIFICATE-----\n");
            out.write(Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(certificate.getEncoded()));
            out.write("\n-----END CERTIFICATE-----\n");
        }
    }

    /**
     * A TLS server socket with the given key. With trusted client certificates (a PEM or DER file,
     * may hold several) it demands a client certificate signed by or equal to one of them.
     */
    public static ServerSocket serverSocket(KeyStore keyStore, char[] password, File trustedClients,
                                            int port, InetAddress bindAddress)
            throws IOException, GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        TrustManagerFactory trustManagers = null;
        if (trustedClients != null) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            int i = 0;
            try (InputStream in = new FileInputStream(trustedClients)) {
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    trusted.setCertificateEntry("client" + i++, certificate);
                }
            }
            trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers == null ? null : trustManagers.getTrustManagers(),
                new SecureRandom());
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, bindAddress);
        socket.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
        socket.setNeedClientAuth(trustedClients != null);
        return socket;
    }
}
