/*
 * Window actions aimed at one element, giving its ID and a source element ID.
 */
package com.torvelia.robosuite.common.clip.version1.action;

public interface ElementAction extends WindowAction {

    // methods

    String getElementID();

    String getSrcElementID();
}
