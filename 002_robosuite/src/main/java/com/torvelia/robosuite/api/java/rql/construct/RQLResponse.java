/*
 * Base for responses that record a timestamp, which is compared and hashed on top of the
 * superclass result.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

public abstract class RQLResponse extends RQLConstruct {

    private final long _date;

    protected RQLResponse(final Date date) {
        // The time is kept as milliseconds, so it cannot be changed through a shared Date; a null
        // date makes this throw NullPointerException.
        _date = date.getTime();
    }

    public Date getDate() {
        // Each call returns a new Date, so callers may modify it freely.
        return new Date(_date);
    }

    public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RQLResponse)) {
            return false;
        }
        
        final RQLResponse other = (RQLResponse) obj;
        return EqualsUtil.equal(getDate(), other.getDate());
    }

    public int hashCode() {
        return super.hashCode() ^ HashCodeUtil.hashCode(getDate());
    }

    public String toString() {
        return ObjectUtil.getShortClassName(this) + '(' + getDate() + ')';
    }
}
