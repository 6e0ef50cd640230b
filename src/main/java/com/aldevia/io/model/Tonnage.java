package com.aldevia.io.model;

/**
 * The tonnage of a finished training (Tonnages row). Field names are the JSON keys.
 */
public class Tonnage {
	public String id;
	public String programId;
	public String cycleId;
	public String trainingId;
	public String plannedValue;
	public String actualValue;
	public String createdTime;
	public String caloriesSpent;
	public String deleted;
	public long lastUpdateTime;
}
