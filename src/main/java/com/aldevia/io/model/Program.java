package com.aldevia.io.model;

/**
 * A user's training program (TrainingPrograms row) with its cycles and the exercises its sets use.
 * Field names are the JSON keys; the spellings (chengeable, temlateId, compleated) are the format's.
 */
public class Program {
	public String id;
	public String name;
	public String authorId;
	public String chengeable;
	public String info;
	public String category;
	public String orderWeight;
	public String temlateId;
	public String weightUnit;
	public String deleted;
	public String compleated;
	public String created_time;
	public String started_time;
	public String compleated_time;
	public String driveFileId;
	public String promoPic;
	public String promoPicLocalized;
	public long lastUpdateTime;
	public Cycle[] cycles;
	public Exercise[] exercises;
}
