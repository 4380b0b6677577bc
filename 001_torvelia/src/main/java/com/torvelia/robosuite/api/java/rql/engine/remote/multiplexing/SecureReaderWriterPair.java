/*
 * Opens a TLS connection to a remote endpoint and exposes an object-stream RQL reader and writer
 * over it. The constructor builds trust managers from the endpoint's SSL configuration and adds
 * key managers when a client certificate is set. It then connects within the inherited
 * connectTimeout, limits protocols to TLS 1.2 and 1.3, handshakes, and checks the host name unless
 * trust-all is set. The reader and writer are created only after these steps, and close() closes
 * the socket beneath both.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class SecureReaderWriterPair extends ReaderWriterPair
{
	/**
	 * Protocol names are matched against what the socket supports, ignoring case, and every other
	 * protocol is disabled.
	 */
	public static final String[] ENABLED_PROTOCOLS = new String[]{"TLSv1.2" , "TLSv1.3"};

	private final SSLSocket socket;
	private final RQLReader reader;
	private final RQLWriter writer;

	public SecureReaderWriterPair(RemoteEndpoint endpoint) throws IOException
	{
		try
		{
			TrustManager[] trustManagers = getTrustManagers(endpoint);

			KeyManager[] keyManagers = null;
			// Key managers are built only when a client certificate is configured; otherwise
			// keyManagers stays null when the context is initialised.
			if(endpoint.getSslConfiguration().getClientCertificate()!=null)
			{
				KeyStore keyStore = endpoint.getSslConfiguration().getClientCertificate().getKeystore();

				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, endpoint.getSslConfiguration().getClientCertificate().getPassword());

				keyManagers = keyManagerFactory.getKeyManagers();
			}

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(
					keyManagers,
					trustManagers,
					new SecureRandom());
			SSLSocketFactory socketFactory = context.getSocketFactory();

			this.socket = (SSLSocket) socketFactory.createSocket();
			this.socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), connectTimeout);
			// Keeps the supported protocols that appear in ENABLED_PROTOCOLS, in the socket's own
			// order, so supported {TLSv1, TLSv1.1, TLSv1.2, TLSv1.3} gives {TLSv1.2, TLSv1.3}.
			String[] enabledAndSupportedProtocols = Arrays.stream(this.socket.getSupportedProtocols())
					.distinct()
					.filter(p -> Arrays.stream(ENABLED_PROTOCOLS).anyMatch(enabledProtocol -> p.equalsIgnoreCase(enabledProtocol)))
					.toArray(String[]::new);
			this.socket.setEnabledProtocols(enabledAndSupportedProtocols);
			// The handshake must finish before getSession so that the session holds the peer
			// certificate chain used by the host name check.
			this.socket.startHandshake();
			SSLSession session = this.socket.getSession();

			if(!endpoint.getSslConfiguration().isTrustAll())
			{
				DefaultHostnameVerifier defaultHostnameVerifier = new DefaultHostnameVerifier();
				// Checks the certificate's CN or subject alternative names against the peer host
				// recorded in the session.
				if(!defaultHostnameVerifier.verify(session.getPeerHost(), session))
				{
					throw new IOException("host not verified, neither the certificate CN or alternatives matched the hostname of the server.");
				}
			}
		}
		catch(GeneralSecurityException e)
		{
			// Security setup failures reach callers only as an IOException.
			throw new IOException("Error creating socket "+e.getMessage());
		}

		try
		{
			this.reader = new ObjectRQLReader(this.socket.getInputStream());
			this.writer = new ObjectRQLWriter(this.socket.getOutputStream());
		}
		catch(IOException e)
		{
			// Closes the already connected socket so that a failure while creating the streams
			// does not leave it open, then rethrows the original exception.
			try { this.socket.close(); } catch(IOException ignored) { }
			throw e;
		}
	}

	/**
	 * Returns one of two things: a single trust manager whose checks accept any chain, or PKIX
	 * trust managers that check revocation over the supplied certificates or the default trust
	 * store, each wrapped for validity checking.
	 */
	private TrustManager[] getTrustManagers(RemoteEndpoint endpoint) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, InvalidAlgorithmParameterException
	{
		TrustManager[] trustManagers;
		if(endpoint.getSslConfiguration().isTrustAll())
		{
			TrustManager trustManager = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType){}
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType){}
				@Override
				public X509Certificate[] getAcceptedIssuers(){return null;}
			};
			trustManagers = new TrustManager[]{ trustManager };
		}
		else
		{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initialises an empty in-memory store, which KeyStore requires
			// before any entry can be added.
			keyStore.load(null, null);

			if(endpoint.getSslConfiguration().getServerTrustMaterial()!=null)
			{
				X509Certificate[] certificates = endpoint.getSslConfiguration().getServerTrustMaterial().getCertificates();
				for(int i=0;i<certificates.length;i++)
				{
					// Aliases run cert0, cert1 and so on, one for each supplied certificate.
					keyStore.setCertificateEntry("cert"+i, certificates[i]);
				}
			}
			else
			{
				DefaultTrustStoreUtil.loadDefaultTrustStore(keyStore);
			}

			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
			PKIXRevocationChecker rc = (PKIXRevocationChecker) cpb.getRevocationChecker();

			// This constructor throws InvalidAlgorithmParameterException when the store holds no
			// trusted certificate entry, for example when the supplied certificate array is empty.
			PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(keyStore, new X509CertSelector());
			pkixParams.addCertPathChecker(rc);
			factory.init(new CertPathTrustManagerParameters(pkixParams));

			trustManagers = factory.getTrustManagers();
			for(int i=0;i<trustManagers.length;i++)
			{
				// The cast assumes the default factory yields X509TrustManager instances.
				trustManagers[i] = new CertificateValidityCheckingX509TrustManager((X509TrustManager) trustManagers[i]);
			}
		}
		return trustManagers;
	}

	@Override
	public RQLReader getReader()
	{
		return this.reader;
	}

	@Override
	public RQLWriter getWriter()
	{
		return this.writer;
	}

	@Override
	public void close() throws IOException
	{
		this.socket.close();
	}
}
