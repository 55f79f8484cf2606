package com.fennotor.android.display.data.model;

/**
 * The signed-in user: registration date (a canonical date) and armband.
 */
public class User extends Data {
	/**
	 * Text in the canonical date form the class comment names. Nothing here checks that form.
	 */
	private String registrationDate;
	private Armband armband;

	public String getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(String registrationDate) {
		this.registrationDate = registrationDate;
	}

	public Armband getArmband() {
		return armband;
	}

	public void setArmband(Armband armband) {
		this.armband = armband;
	}
}
