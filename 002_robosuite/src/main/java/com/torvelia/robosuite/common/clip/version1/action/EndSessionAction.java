/*
 * Marks the end of a recorded session; it holds only the timestamp passed to AbstractAction and a
 * fixed name.
 */
package com.torvelia.robosuite.common.clip.version1.action;

public final class EndSessionAction extends AbstractAction
{
	// fields

	private static final long serialVersionUID = -8962109229631362372L;

	// constructor(s)

	public EndSessionAction(long timestamp)
	{
		super(timestamp);
	}

	// methods

	public String getName()
	{
		return "End Session";
	}
}
