package com.aldevia.io.model;

/**
 * A best result of an exercise on a date (Stats row). Field names are the JSON keys.
 */
public class RecordedStats {
	public String exerciseId;
	public String date;
	public float bestResults;
	public String deleted;
	public long lastUpdateTime;
}
