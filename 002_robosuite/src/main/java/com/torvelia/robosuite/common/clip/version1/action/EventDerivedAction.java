/*
 * Actions that report the type of the event they come from, such as "focus".
 */
package com.torvelia.robosuite.common.clip.version1.action;

public interface EventDerivedAction extends Action {

    // methods

    String getEventType();
}
