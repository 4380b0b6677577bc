/*
 * Reports whether a connection request succeeded, with an optional error message and a timestamp.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

public class MultiplexingConnectionResponse extends RQLConstruct {

    private static final long serialVersionUID = 2947743006012914482L;
    
    private boolean _success;
    private String _errorMessage;
    private Date _date;

    public MultiplexingConnectionResponse(boolean success) {
        // Uses a null error message and the current time as the timestamp.
        this(success, null, new Date());
    }

    public MultiplexingConnectionResponse(boolean success, String errorMessage) {
        this(success, errorMessage, new Date());
    }

    /**
     * The date is stored as given, so a null date stays null.
     */
    public MultiplexingConnectionResponse(boolean success, String errorMessage, Date date) {
        _success = success;
        _errorMessage = errorMessage;
        _date = date;
    }

    public boolean isSuccess() {
        return _success;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public Date getDate() {
        return _date;
    }

}
