/*
 * Records a popup window being closed; its only state is the timestamp and window name kept by
 * AbstractWindowAction, and it adds just its name.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class ClosePopupWindowAction extends AbstractWindowAction
{
	// fields

	private static final long serialVersionUID = -3944460186819207725L;

	// constructor(s)

	public ClosePopupWindowAction(long timestamp, WindowName windowName)
	{
		super(timestamp, windowName);
	}

	// methods

	public String getName()
	{
		return "Close Window";
	}
}
