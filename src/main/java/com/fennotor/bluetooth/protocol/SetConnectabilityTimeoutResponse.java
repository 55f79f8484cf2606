package com.fennotor.bluetooth.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * A response that carries no values.
 */
public class SetConnectabilityTimeoutResponse extends Response {

	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_SET_CONNECTABILITY_TIMEOUT_RESPONSE;
	}
	
	/**
	 * Gets the values of the set connectability timeout response,
	 * which is always an empty map.
	 */
	@Override
	public Map<String, Object> getValueMap() {
		return new HashMap<String, Object>();
	}
}
