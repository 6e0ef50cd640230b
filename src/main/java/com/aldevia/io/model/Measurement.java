package com.aldevia.io.model;

/**
 * A value of a measure in a body stats entry (Measurements row). Field names are the JSON keys.
 */
public class Measurement {
	public String id;
	public String bodyStatsId;
	public String measureId;
	public String unitId;
	public String value;
	public String deleted;
	public long lastUpdateTime;
}
