/*
 * Window actions that also expose the ActionContext captured with them.
 */
package com.torvelia.robosuite.common.clip.version1.action;

public interface ContextProvidingAction extends WindowAction {

    // methods

    ActionContext getActionContext();
}
