/*
 * Holds one set of weather readings as string values under string keys, plus an optional weather
 * image. Values are written and read with put and get, keyed by the constants below, and getKeys
 * lets callers enumerate whatever was stored.
 */
package com.fennotor.android.display.weather;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Set;

/**
 * Glance Weather data -- a collection of weather-related data values.
 */
public class WeatherData {

	public static final String ZIP = "zip";
	public static final String DISPLAY_LOCATION_FULL = "full";
	public static final String TEMP_F = "temp_f";
	public static final String TEMP_C = "temp_c";
	public static final String ICON = "icon";
    public static final String WEATHER = "weather";
    public static final String TEMP_STRING = "temperature_string";
    public static final String ICON_URL_NAME = "icon_url_name";

	/**
	 * Package-private prefix that every allergy key below starts with, e.g. allergy_dust.
	 */
	static final String ALLERGY_PREFIX = "allergy_";
	public static final String ALLERGY_ARTHRITIS = "allergy_arthritis";
	public static final String ALLERGY_ASTHMA = "allergy_asthma";
	public static final String ALLERGY_COLD = "allergy_cold";
	public static final String ALLERGY_DUST = "allergy_dust";
	public static final String ALLERGY_FLU = "allergy_flu";
	public static final String ALLERGY_GRASS = "allergy_grass";
	public static final String ALLERGY_HEART = "allergy_heart";
	public static final String ALLERGY_MIGRAIN = "allergy_migrain";
	public static final String ALLERGY_MOLD = "allergy_mold";
	public static final String ALLERGY_RAGWEED = "allergy_ragweed";
	public static final String ALLERGY_SINUS = "allergy_sinus";
	public static final String ALLERGY_TREE = "allergy_tree";

    /**
     * One value per key; a second put with the same key replaces the first.
     */
    private HashMap<String, String> values;
	private Bitmap weatherImage;
	
	public WeatherData ()
        {
        this.values = new HashMap<String, String> ();
		this.weatherImage = null;
        }
	
	public void put (String key, String value)
        {
        this.values.put (key, value);
        }

    /**
     * Returns null for a key that was never put.
     */
    public String get (String key)
        {
        return this.values.get (key);
        }

    /**
     * Returns the map's live key view, so it reflects later puts, and removing a key through it
     * removes that value from this object.
     */
    public Set<String> getKeys ()
        {
        return this.values.keySet ();
        }

	public void setWeatherImage (Bitmap image)
        {
        this.weatherImage = image;
        }
	
	/**
	 * Null until setWeatherImage is called.
	 */
	public Bitmap getWeatherImage ()
        {
        return this.weatherImage;
        }
}
