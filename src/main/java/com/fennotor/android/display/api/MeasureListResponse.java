/*
 * Response holding a list of measures that is created on first access, so getMeasures never
 * returns null, even after setMeasures(null); addMeasure appends through it.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

public class MeasureListResponse extends BaseResponse {


	public static final String TAG_NAME = "measure-list-resp";

	private List<Measure> measures;
	
	public List<Measure> getMeasures() {
		if (measures == null) {
			measures = new ArrayList<Measure>();
		}
		return measures;
	}
	
	public void setMeasures(List<Measure> measures) {
		this.measures = measures;
	}

	public void addMeasure(Measure measure) {
		getMeasures().add(measure);
	}

}
