package com.aldevia.io.model;

/**
 * A body stats entry (BodyStats row) with its measurements. Field names are the JSON keys.
 */
public class BodyStatsItem {
	public String id;
	public String date;
	public String images;
	public String weightMetric;
	public String weightImperial;
	public String fatPercentage;
	public String text;
	public String cycleId;
	public String rating;
	public String deleted;
	public long lastUpdateTime;
	public Measurement[] measurements;
}
