/*
 * Holds one scale reading: the model, a metric code and the weight as strings, stamped with the
 * time it was built.
 */
package com.fennotor.android.display.scale;

import java.io.Serializable;
import java.util.Date;

public class ScaleWeight implements Serializable
{
	private static final long serialVersionUID = 1L;
	// metrics for weight
	public static final String WEIGHT_METRIC_KILOGRAMS = "Wk";
	public static final String WEIGHT_METRIC_POUNDS = "Wp";
	public static final String WEIGHT_METRIC_STONE_POUNDS = "Ws";
	
	private String               model  = null;
	private String               metric = null;
	private String               weight = null;
	private Date                 date   = null;

	public ScaleWeight(String model, String metric, String weight)
	{
		this.model  = model;
		this.metric = metric;
		this.weight = weight;
		// The timestamp is the moment of construction, not the moment the scale took the reading.
		this.date   = new Date();
	}

	public String getModel()  { return model; }
	public String getMetric() { return metric; }
	public String getWeight() { return weight; }
	public Date   getDate()   { return date; }
}
