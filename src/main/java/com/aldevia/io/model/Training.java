package com.aldevia.io.model;

/**
 * A training of a cycle (Trainings row, or a training template) with its sets. Field names are
 * the JSON keys.
 */
public class Training {
	public String id;
	public String name;
	public String cycleId;
	public String workTime;
	public String functionFlag;
	public String functionText;
	public String orderWeight;
	public String hasChanges;
	public String deleted;
	public String compleated;
	public String startedTime;
	public String compleatedTime;
	public long lastUpdateTime;
	public TrainingSet[] sets;
}
