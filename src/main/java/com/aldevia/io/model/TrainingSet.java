package com.aldevia.io.model;

/**
 * One set (repetition) of a training (TrainingSets row, or a set template). Field names are the
 * JSON keys; values are kept as the strings the database columns hold.
 */
public class TrainingSet {
	public String id;
	public String exerciseId;
	public String projectileWeight;
	public String repetitionsNumber;
	public String forcedNumber;
	public String negativeNumber;
	public String maxPositiveReps;
	public String maxForcedReps;
	public String maxNegativeReps;
	public String restBefore;
	public String executionTime;
	public String workingSet;
	public String tempo;
	public String onTime;
	public String trainingId;
	public String functionFlag;
	public String functionText;
	public String orderWeight;
	public String deleted;
	public String compleated;
	public String restStartedTime;
	public String startedTime;
	public String compleatedTime;
	public String plannedProjectileWeight;
	public String plannedRepetitionsNumber;
	public String plannedForcedRepetitionsNumber;
	public String plannedNegativeRepetitionsNumber;
	public String plannedRestBefore;
	public String plannedExecutionTime;
	public String oldProjectileWeight;
	public String oldRepetitionsNumber;
	public String oldForcedNumber;
	public String oldNegativeNumber;
	public String oldMaxPositiveReps;
	public String oldMaxForcedReps;
	public String oldMaxNegativeReps;
	public String oldRestBefore;
	public String oldExecutionTime;
	public String oldWorkingSet;
	public String oldTempo;
	public String oldOnTime;
	public String hasChanges;
	public String groupId;
	public String unplanned;
	public String executionTechnic;
	public long lastUpdateTime;
}
