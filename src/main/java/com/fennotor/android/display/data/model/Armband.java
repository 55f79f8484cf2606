package com.fennotor.android.display.data.model;

/**
 * The user's armband as the server knows it. Board series "17" is the Bluetooth armband.
 */
public class Armband {
	private String firmware;
	private String serial;
	/**
	 * Kept as text, so a check for series "17" must compare strings, not numbers.
	 */
	private String boardSeries;

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getBoardSeries() {
		return boardSeries;
	}

	public void setBoardSeries(String boardSeries) {
		this.boardSeries = boardSeries;
	}
}
