package com.aldevia.io.model;

/**
 * A body measure (Measures row) with its metric and imperial unit ids. Field names are the JSON
 * keys.
 */
public class Measure {
	public String id;
	public String name;
	public String nameLocalized;
	public String unitMetricId;
	public String unitImperialId;
	public String systemMeasure;
	public String orderWeight;
	public String deleted;
	public long lastUpdateTime;
}
