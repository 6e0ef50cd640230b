package com.aldevia.io.model;

/**
 * Top-level gson container of every file synced with Drive. Field names are the JSON keys.
 * A program export holds program; the shared data files hold one of the arrays or appInfo.
 * dataVersion is the format version of the writer (9).
 */
public class Container {
	public int dataVersion;
	public Program program;
	public Exercise[] exercises;
	public ProgramExercise[] programExercises;
	public RecordedStats[] stats;
	public Tonnage[] tonnages;
	public Unit[] units;
	public Measure[] measures;
	public BodyStatsItem[] bodyStats;
	public ExecutionTechnic[] executionTechnics;
	public AppInfo appInfo;
}
