/*
 * Holds a client certificate's raw bytes together with the KeyMaterial parsed from them with a
 * password, so the key can be handed on through toKeyMaterial. Equality compares the byte content
 * only, so two instances built from the same bytes are equal whatever password was used. The hash
 * is computed once, in the constructor.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.Util;

/**
 * ClientCertificate
 */
public class ClientCertificate {
    private final byte[] _bytes;
    private final int _hashCode;
    private KeyMaterial _keyMaterial;

    public ClientCertificate(byte[] bytes, char[] password) throws GeneralSecurityException, IOException {
        if(bytes==null||password==null) {
            throw new IllegalArgumentException("Parameters can't be null");
        } else {
            this._bytes = bytes;
            this._hashCode = ObjectUtil.hashCode(this._bytes);
            // Parsing happens in the constructor, so any failure from KeyMaterial surfaces when
            // the certificate is created rather than when a connection is made.
            this._keyMaterial = new KeyMaterial(this._bytes,password);
        }
    }

    public ClientCertificate(File certificateFile, char[] password) throws IOException, GeneralSecurityException{
        // Reads the whole file into memory and delegates to the byte-array constructor, which does
        // the null checks.
        this(Util.streamToBytes(new FileInputStream(certificateFile)),password);
    }

    Object toKeyMaterial() throws IOException, GeneralSecurityException {
        return this._keyMaterial;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;

        ClientCertificate that = (ClientCertificate) o;

        return Arrays.equals(this._bytes, that._bytes);

    }

    public int hashCode() {
        return this._hashCode;
    }
}
