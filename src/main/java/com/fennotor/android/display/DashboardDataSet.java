/*
 * Holds one day's dashboard values as one DashboardData entry per DashboardDataType, plus the
 * day's canonical date string and its last sync time. Each per-type setter creates the entry on
 * first use. Each getter answers 0, or UNKNOWN for the source, when a type was never set, so
 * callers can read any type without checks. Serializable so a set can travel as an Intent extra.
 */
package com.fennotor.android.display;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class DashboardDataSet implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance, both to format and to parse sync times in yyyyMMddHHmmss form.
     */
    private static final SimpleDateFormat updateDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private Date syncDate;
    private String canonicalDate;

	private HashMap<DashboardDataType, DashboardData> dataValues = new HashMap<DashboardDataType, DashboardData>();

	public Date getSyncDate()
	{
    	return syncDate;
    }
	
	public String getSyncDateAsString()
	{
		// Returns null when no sync date is set; otherwise, for example, a sync at 14:05:09 gives
		// a string ending in 140509.
		return syncDate != null ? updateDateTimeFormat.format(syncDate) : null;
	}
	
	public void setSyncDate(Date syncDate)
	{
	    this.syncDate = syncDate;
	}

	/**
     * Set the sync date with a string (yyyyMMddHHmmss). An unparsable string sets the current time.
     * 
     * @param date the date string
     */
    public void setSyncDate(String date)
    {
        try
        {
            syncDate = updateDateTimeFormat.parse(date);
        }
        catch (ParseException e)
        {
            syncDate = new Date();
        }
    }
	
	public String getCanonicalDate()
    {
    	return canonicalDate;
    }
	
	public void setCanonicalDate(String canonicalDate)
	{
	    this.canonicalDate = canonicalDate;
	}
	
	/**
	 * Creates the entry on first use; later calls change only the actual value, leaving target,
	 * cumulative and source as they were.
	 */
	public void setActualValue(DashboardDataType type, double actual)
	{
		DashboardData data = dataValues.get(type);
		
		if(data == null)
		{
			data = new DashboardData(type);
			dataValues.put(type, data);
		}
	
		data.setActual(actual);
	}

	public void setTargetValue(DashboardDataType type, double target)
	{
		DashboardData data = dataValues.get(type);
		
		if(data == null)
		{
			data = new DashboardData(type);
			dataValues.put(type, data);
		}
	
		data.setTarget(target);
	}
	
	public void setCumulativeValue(DashboardDataType type, double cumulative)
	{
		DashboardData data = dataValues.get(type);
		
		if(data == null)
		{
			data = new DashboardData(type);
			dataValues.put(type, data);
		}
	
		data.setCumulative(cumulative);
	}

	public double getActualValue(DashboardDataType type)
	{
		DashboardData data = dataValues.get(type);
		
		return data == null ? 0 : data.getActual();
	}

	public double getTargetValue(DashboardDataType type)
	{
		DashboardData data = dataValues.get(type);
		
		return data == null ? 0 : data.getTarget();
	}
	
	public double getCumulativeValue(DashboardDataType type)
	{
		DashboardData data = dataValues.get(type);
		
		return data == null ? 0 : data.getCumulative();
	}
	
	/**
	 * Marks only entries that already exist; types added afterwards are not marked.
	 */
	public void setSource(DashboardData.Source source)
	{
		for(DashboardData data : dataValues.values())
		{
			data.setSource(source);
		}
	}
	
	public void setSource(DashboardDataType type, DashboardData.Source source)
	{
		DashboardData data = dataValues.get(type);
		
		if(data == null)
		{
			data = new DashboardData(type);
			dataValues.put(type, data);
		}
	
		data.setSource(source);
	}
	
	public DashboardData.Source getSource(DashboardDataType type)
	{
		DashboardData data = dataValues.get(type);
		
		return data == null ? DashboardData.Source.UNKNOWN : data.getSource();
	}


	public Collection<DashboardData> getDataValues()
    {
    	// A live view of the map, so it reflects later changes to this set.
    	return dataValues.values();
    }
}
