/*
 * Serializable error result exposing a message and a date.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.Date;

public interface ErrorResponse extends Serializable {
    String getErrorMessage();

    Date getDate();
}
