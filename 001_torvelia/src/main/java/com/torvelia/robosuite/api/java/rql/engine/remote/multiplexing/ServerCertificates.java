/*
 * Holds X.509 server certificates parsed from encoded bytes, or from a file's bytes, together with
 * those raw bytes. Equality and the hash come from the raw bytes, not the parsed certificates, so
 * two instances built from identical input compare equal.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

public class ServerCertificates
{
	private final X509Certificate[] _certificates;
	private final byte[] _bytes;
	private final int _hashCode;

	private static X509Certificate[] createX509Certificates(byte[] bytes) throws CertificateException
	{
		// Parses every certificate in the bytes in stream order and casts each one to
		// X509Certificate.
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
		Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(new ByteArrayInputStream(bytes));
		return certificates.stream().map(c -> (X509Certificate) c).toArray(X509Certificate[]::new);
	}

	public ServerCertificates(byte[] bytes) throws GeneralSecurityException
	{
		this(createX509Certificates(bytes), bytes);
	}

	public ServerCertificates(File file) throws IOException, GeneralSecurityException
	{
		this(Files.readAllBytes(file.toPath()));
	}

	private ServerCertificates(X509Certificate[] certificates, byte[] bytes)
	{
		this._certificates = certificates;
		this._bytes = bytes;
		// The hash is computed once here, so the byte array must not change afterwards or the hash
		// would disagree with equals.
		this._hashCode = ObjectUtil.hashCode(this._bytes);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ServerCertificates && Arrays.equals(this._bytes, ((ServerCertificates)other)._bytes);
	}

	@Override
	public int hashCode()
	{
		return this._hashCode;
	}

	public X509Certificate[] getCertificates()
	{
		return this._certificates;
	}

}
