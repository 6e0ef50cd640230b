package com.aldevia.io.model;

/**
 * An exercise (Exercises row) as exported with a program or in the exercises data file. Field
 * names are the JSON keys.
 */
public class Exercise {
	public String id;
	public String name;
	public String trainerId;
	public String video;
	public String description;
	public String stepScaleMetric;
	public String stepScaleImperial;
	public String images;
	public String images2;
	public String imagesSmall;
	public String imagesSmall2;
	public String mainMuscleType;
	public String equipmentType;
	public String mechanicsType;
	public String forceType;
	public String difficulty;
	public String repetitionsSupported;
	public String translated;
	public String rating;
	public String nameLocalized;
	public String videoLocalized;
	public String descriptionLocalized;
	public String imagesLocalized;
	public String images2localized;
	public String stepScaleEdited;
	public String userWeight;
	public String userReps;
	public String userRest;
	public String twoHanded;
	public String ratingChanged;
	public String userName;
	public String userNotes;
	public String deleted;
	public String createdTime;
	public long lastUpdateTime;
}
