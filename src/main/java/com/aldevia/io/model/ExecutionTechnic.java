package com.aldevia.io.model;

/**
 * An execution technic of an exercise (ExecutionTechnics row). Field names are the JSON keys.
 */
public class ExecutionTechnic {
	public String id;
	public String exerciseId;
	public String name;
	public String usedCount;
	public String deleted;
	public long lastUpdateTime;
}
