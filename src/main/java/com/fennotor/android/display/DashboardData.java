/*
 * Holds one dashboard metric: its type, the actual and target values, a cumulative value, and
 * whether it came over Bluetooth or HTTP. It is serializable so data sets can be stored. The type
 * is fixed at construction; the other fields can be changed through setters.
 */
package com.fennotor.android.display;

import java.io.Serializable;

public class DashboardData implements Serializable {
  
    private static final long serialVersionUID = 1L;
    private DashboardDataType type;
    private double actual;
    private double target;
    private double cumulative;
    /**
     * UNKNOWN unless the four-argument constructor or setSource sets a source.
     */
    private Source source = Source.UNKNOWN;
    
    public enum Source {
    	BLUETOOTH, HTTP, UNKNOWN
    }
    
    /**
     * The actual, target and cumulative values start at 0.0.
     */
    DashboardData(DashboardDataType type) {
        this.type = type;
    }
    
    /**
     * The source stays UNKNOWN with this constructor.
     */
    DashboardData(DashboardDataType type, double actual, double target) {
        this.type = type;
        this.actual = actual;
        this.target = target;
    }
    
    DashboardData(DashboardDataType type, double actual, double target, Source source) {
        this.type = type;
        this.actual = actual;
        this.target = target;
        this.source = source;
    }

    /*
     * Getters/Setters
     */
    
    public DashboardDataType getType() {
        return this.type;
    }
    
    public double getActual() {
        return this.actual;
    }
    
    public void setActual(double actual) {
        this.actual = actual;
    }
    
    public double getTarget() {
        return this.target;
    }
    
    public void setTarget(double target) {
        this.target = target;
    }
    
    public Source getSource() {
    	return this.source;
    }
    
    public void setSource(Source source) {
    	this.source = source;
    }
    
    public double getCumulative() {
        return cumulative;
    }

    public void setCumulative(double cumulativeValue) {
        this.cumulative = cumulativeValue;
    }
}
