/*
 * Response holding a list of preferences that is created on first access, so getPreferenceList
 * never returns null, even after setPreferenceList(null); addPreference appends through it.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

public class PreferenceListResponse extends BaseResponse {
	
	public static final String TAG_NAME = "pref-list-resp";

	private List<Preference> preferenceList;

	public List<Preference> getPreferenceList() {
		if (preferenceList == null) {
			preferenceList = new ArrayList<Preference>();
		}
		return preferenceList;
	}

	public void addPreference(Preference preference) {
		getPreferenceList().add(preference);
	}

	public void setPreferenceList(List<Preference> preferenceList) {
		this.preferenceList = preferenceList;
	}	
	
}
