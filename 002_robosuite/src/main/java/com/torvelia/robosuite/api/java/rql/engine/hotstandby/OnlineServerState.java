/*
 * A fixed set of server states held as shared constants. The private constructor prevents any
 * other instances, so states can be compared with == as RSInfo does.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

class OnlineServerState {
	public static final OnlineServerState ACTIVE = new OnlineServerState("active");
	public static final OnlineServerState NOT_ACTIVATED = new OnlineServerState("not activated");
	public static final OnlineServerState INVALID_LICENSE = new OnlineServerState("invalid license");
	public static final OnlineServerState SHUTTING_DOWN = new OnlineServerState("shuttingDown");
	private String _state;
	
	private OnlineServerState(String state) {
		_state = state;
	}
	
	@Override
	public String toString() {
		return _state;
	}
}
