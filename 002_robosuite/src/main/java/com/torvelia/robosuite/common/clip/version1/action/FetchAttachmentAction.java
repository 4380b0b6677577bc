/*
 * Records an attachment fetch in a window; its only state is the timestamp and window name kept by
 * AbstractWindowAction.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class FetchAttachmentAction extends AbstractWindowAction
{
	// constructor(s)

	public FetchAttachmentAction(long timestamp, WindowName windowName)
	{
		super(timestamp, windowName);
	}

	// methods

	public String getName()
	{
		return "Fetch Attachment";
	}
}
