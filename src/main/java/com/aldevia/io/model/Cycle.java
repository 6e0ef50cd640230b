package com.aldevia.io.model;

/**
 * A cycle of a program (TrainingCycles row, or a cycle template in a downloaded program's
 * contents) with its trainings. Field names are the JSON keys.
 */
public class Cycle {
	public String id;
	public String name;
	public String programId;
	public String functionFlag;
	public String functionText;
	public String orderWeight;
	public String deleted;
	public String compleated;
	public String startedTime;
	public String compleatedTime;
	public long lastUpdateTime;
	public Training[] trainings;
}
