/*
 * Tags an inner RQL construct with an id so that several logical conversations can share one
 * connection. Identity is taken entirely from the inner construct, so the id plays no part in
 * equals or hashCode.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public class MultiplexingRQLConstruct extends RQLConstruct {

    private static final long serialVersionUID = -8086577236846818950L;
    
    private String _muxId;
    private RQLConstruct _construct;

    public MultiplexingRQLConstruct(String muxId, RQLConstruct construct) {
        _muxId = muxId;
        _construct = construct;
    }

    public String getMuxId() {
        return _muxId;
    }

    public RQLConstruct getConstruct() {
        return _construct;
    }

    public boolean equals(Object obj) {
        // Another wrapper is unwrapped before comparing. A wrapper therefore also equals its bare
        // inner construct, and two wrappers with different ids but equal constructs are equal.
        if (obj instanceof MultiplexingRQLConstruct) {
            obj = ((MultiplexingRQLConstruct) obj)._construct;
        }
        return _construct.equals(obj);
    }

    public int hashCode() {
        return _construct.hashCode();
    }

    public String toString() {
        // The id is printed under the label _uid.
        return "MultiplexingConstruct{" +
            "_uid='" + _muxId + '\'' +
            ", _construct=" + _construct +
            '}';
    }
}
