/*
 * Holds a PKCS#12 client certificate loaded into a KeyStore, together with its password for later
 * SSL setup. Two instances are equal when their raw certificate bytes match, and the hash code is
 * computed once from those bytes.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

public class ClientCertificate 
{
	private final int _hashCode;
	private final byte[] _bytes;
	private final KeyStore _keystore;
	private final char[] _password;

	public ClientCertificate(byte[] bytes, char[] password) 
			throws GeneralSecurityException, IOException
	{
		// Null checks come before loading; a wrong password or malformed data instead surfaces
		// from KeyStore.load as an IOException or GeneralSecurityException.
		if(bytes == null || password == null)
		{
			throw new IllegalArgumentException("Parameters can't be null");
		}
		_bytes = bytes;
		_hashCode = ObjectUtil.hashCode(_bytes);
        _keystore = KeyStore.getInstance("pkcs12");
		_keystore.load(new ByteArrayInputStream(bytes), password);
		_password = password; //  Store password for later use in SSL configuration
	}
	
	public ClientCertificate(File certificateFile, char[] password) 
			throws IOException, GeneralSecurityException
	{
		this(Files.readAllBytes(certificateFile.toPath()), password);
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		ClientCertificate that = (ClientCertificate) obj;
		// Equality ignores the password and the KeyStore, comparing only the certificate bytes.
		return Arrays.equals(_bytes, that._bytes);
	}

	@Override
	public int hashCode() 
	{
		return _hashCode;
	}
	
	public KeyStore getKeystore()
	{
		return _keystore;
	}

	public char[] getPassword()
	{
		return _password;
	}
}
