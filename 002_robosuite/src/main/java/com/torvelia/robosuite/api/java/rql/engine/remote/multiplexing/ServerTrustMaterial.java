/*
 * Wraps a commons-ssl TrustMaterial together with the bytes it came from, so that trust sources
 * compare by content. Callers load it from bytes or from a file, with or without a password, or
 * use one of four predefined instances. Every path ends in the private constructor, which caches a
 * hash of the bytes.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.commons.ssl.TrustMaterial;
import org.apache.commons.ssl.Util;

public class ServerTrustMaterial {
    /**
     * Each predefined instance gets a distinct one-byte array, so they compare unequal to one
     * another even though they hold no certificate data.
     */
    public static final ServerTrustMaterial TRUST_ALL = new ServerTrustMaterial(TrustMaterial.TRUST_ALL, new byte[] { 1 });
    public static final ServerTrustMaterial CACERTS   = new ServerTrustMaterial(TrustMaterial.CACERTS,   new byte[] { 2 });
    public static final ServerTrustMaterial JSSE_CACERTS = new ServerTrustMaterial(TrustMaterial.JSSE_CACERTS, new byte[] { 3 });
    public static final ServerTrustMaterial DEFAULT = new ServerTrustMaterial(TrustMaterial.DEFAULT, new byte[] { 4 });

    private final TrustMaterial _trustMaterial;
    // Raw bytes identifying this material; used for equality and hashing
    private final byte[] _bytes;
    private final int _hashCode;

    /**
     * Rejects null bytes or a null password up front; the constructors without a password pass an
     * empty char array instead of null.
     */
    private static TrustMaterial createTrustMaterial(byte[] bytes, char[] password) throws GeneralSecurityException, IOException {
        if (bytes == null || password == null) { throw new IllegalArgumentException("Parameters can't be null."); }

        return new TrustMaterial(bytes, password);
    }

    public ServerTrustMaterial(byte[] bytes, char[] password) throws GeneralSecurityException, IOException {
        this(createTrustMaterial(bytes, password), bytes);
    }

    public ServerTrustMaterial(byte[] bytes) throws GeneralSecurityException, IOException {
        this(bytes, new char[0]);
    }

    public ServerTrustMaterial(File file, char[] password) throws IOException, GeneralSecurityException {
        // Reads the whole file into memory and then proceeds as the byte constructor does, so
        // equality compares file contents, not paths.
        this(Util.streamToBytes(new FileInputStream(file)), password);
    }

    public ServerTrustMaterial(File file) throws IOException, GeneralSecurityException {
        this(file, new char[0]);
    }

    private ServerTrustMaterial(TrustMaterial trust, byte[] bytes) {
        _trustMaterial = trust;
        _bytes = bytes;
        // The hash is computed once, since the bytes field is final.
        _hashCode = ObjectUtil.hashCode(_bytes);
    }

    /**
     * Package-private and typed as Object; SecureReaderWriterPair casts the result back to
     * TrustMaterial.
     */
    Object toTrustMaterial() throws IOException, GeneralSecurityException {
        return _trustMaterial;
    }

    /**
     * Compares only the byte content and ignores the wrapped TrustMaterial.
     */
    public boolean equals(Object obj) {
        return obj instanceof ServerTrustMaterial && Arrays.equals(_bytes, ((ServerTrustMaterial) obj)._bytes);
    }

    public int hashCode() {
        return _hashCode;
    }
}
