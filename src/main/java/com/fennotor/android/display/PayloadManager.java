/*
 * Holds the most recent Packet in one shared instance; set and get synchronize so readers see the
 * latest write.
 */
package com.fennotor.android.display;

import com.fennotor.bluetooth.protocol.Packet;

public class PayloadManager {

  private static PayloadManager singleton = new PayloadManager();
  private Packet lastPayload;

  public static PayloadManager getSingleton() {
    return singleton;
  }

	public synchronized void setPayload(Packet payload) {
		lastPayload = payload;
	}
	
	public synchronized Packet getPayload() {
		return lastPayload;
	}
	
}
