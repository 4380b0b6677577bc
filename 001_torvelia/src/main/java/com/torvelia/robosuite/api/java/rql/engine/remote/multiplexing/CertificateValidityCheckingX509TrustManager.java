package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that also verifies that certificates are still within their
 * validity period.
 */
public class CertificateValidityCheckingX509TrustManager implements X509TrustManager
{
	private final X509TrustManager _trustManager;
	
	public CertificateValidityCheckingX509TrustManager(X509TrustManager trustManager)
	{
		_trustManager = trustManager;
	}
	
	@Override
	public void checkClientTrusted(
			X509Certificate[] chain, 
			String authType) 
			throws CertificateException 
	{
		// Forward to underlying trust manager
		_trustManager.checkClientTrusted(chain, authType);
		// Verify that the certificates are still valid at the time of connection
		for (X509Certificate certificate : chain)
		{
			certificate.checkValidity();
		}
	}

	@Override
	public void checkServerTrusted(
			X509Certificate[] chain, 
			String authType)
			throws CertificateException 
	{
		// Forward to underlying trust manager
		_trustManager.checkServerTrusted(chain, authType);
		// Verify that the certificates are still valid at the time of connection
		for (X509Certificate certificate : chain)
		{
			certificate.checkValidity();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() 
	{
		return _trustManager.getAcceptedIssuers();
	}	
}
