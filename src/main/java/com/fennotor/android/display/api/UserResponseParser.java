/*
 * Builds a User from JSON: the registration date comes from the root, and firmware, serial number
 * and board series come from the nested armband object. An Armband is always created and attached,
 * even when the payload has no armband section.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.display.data.model.Armband;
import com.fennotor.android.display.data.model.User;
import com.fennotor.android.util.JSONReader;

public class UserResponseParser extends JsonResponseParser<User>{
	
	private static final String FIRMWARE = "armband.firmware";
	private static final String SERIAL_NUMBER = "armband.serialNumber";
	private static final String REGISTRATION_DATE = "registrationDate";
	private static final String BOARD_SERIES = "armband.boardSeries";
	
	@Override
	protected User getResponse() {
		
		User user = new User();
		JSONReader userJSONData = new JSONReader(getJsonData());
		user.setRegistrationDate(userJSONData.optString(REGISTRATION_DATE));
		
		Armband armband = new Armband();
		armband.setFirmware(userJSONData.optString(FIRMWARE));
		armband.setSerial(userJSONData.optString(SERIAL_NUMBER));
		armband.setBoardSeries(userJSONData.optString(BOARD_SERIES));
		user.setArmband(armband);
		
		return user;
	}

}
