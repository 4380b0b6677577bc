/*
 * Type-safe enumeration of six shutdown modes, each a shared constant wrapping an integer code
 * from 0 to 5 as listed in the class comment. The constructor is private, so no further values can
 * be created through it. fromInt turns a wire integer back into one of the constants by scanning
 * the _ALL table.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;

/**
 * RoboServer's shutdown method.
 * 
 * <pre>
 * 
 * The options are:
 * - WAIT_FOR_EXECUTIONS_TO_COMPLETE = 0;
 * - STOP_EXECUTIONS_FIRST = 1;
 * - IMMEDIATE = 2;
 * - WAIT_FOR_EXECUTIONS_TO_COMPLETE_THEN_RESTART = 3;
 * - STOP_EXECUTIONS_FIRST_THEN_RESTART = 4;
 * - IMMEDIATE_RESTART = 5;
 * </pre>
 */
public class ShutdownMethod implements Serializable {

    private static final long serialVersionUID = -587928442628678183L;

    public static final ShutdownMethod WAIT_FOR_EXECUTIONS_TO_COMPLETE = new ShutdownMethod(0);
    public static final ShutdownMethod STOP_EXECUTIONS_FIRST = new ShutdownMethod(1);
    public static final ShutdownMethod IMMEDIATE = new ShutdownMethod(2);
    public static final ShutdownMethod WAIT_FOR_EXECUTIONS_TO_COMPLETE_THEN_RESTART = new ShutdownMethod(3);
    public static final ShutdownMethod STOP_EXECUTIONS_FIRST_THEN_RESTART = new ShutdownMethod(4);
    public static final ShutdownMethod IMMEDIATE_RESTART = new ShutdownMethod(5);

    /**
     * fromInt searches this table, so a new constant must be added here to become reachable by its
     * code.
     */
    private static final ShutdownMethod[] _ALL = {WAIT_FOR_EXECUTIONS_TO_COMPLETE, STOP_EXECUTIONS_FIRST, IMMEDIATE, WAIT_FOR_EXECUTIONS_TO_COMPLETE_THEN_RESTART, STOP_EXECUTIONS_FIRST_THEN_RESTART, IMMEDIATE_RESTART};

    /**
     * Return the enumeration value given an integer.
     */
    public static ShutdownMethod fromInt(int argument) {
        // The search is linear over six entries. For example, fromInt(3) returns
        // WAIT_FOR_EXECUTIONS_TO_COMPLETE_THEN_RESTART and fromInt(6) finds nothing.
        for (int i = 0; i < _ALL.length; i++) {
            if (_ALL[i].getValue() == argument) {
                return _ALL[i];
            }
        }
        // Not found
        return null;
    }

    private int _value;

    private ShutdownMethod(int value) {
        super();
        _value = value;
    }

    public int getValue() {
        return _value;
    }

}
