package com.aldevia.io.model;

/**
 * A program exercise entry (TrainingProgramsExercises row): the user's values for an exercise,
 * per program or global when programId is empty. Field names are the JSON keys.
 */
public class ProgramExercise {
	public String programId;
	public String exerciseId;
	public String programExerciseType;
	public String programExerciseRepsNumber;
	public String programExerciseExecutionTime;
	public String orderWeight;
	public String usersTrainingProjectileWeight;
	public String usersRepetitionsNumber;
	public String usersExecutionTime;
	public long lastUpdateTime;
}
