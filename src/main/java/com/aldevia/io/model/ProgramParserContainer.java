package com.aldevia.io.model;

/**
 * Contents file of a downloadable program template: its cycle/training/set templates and the
 * English and Russian texts of their names (identifier = the name or function text used in the
 * templates). Field names are the JSON keys.
 */
public class ProgramParserContainer {
	public Cycle[] cycles;
	public Phrase[] translationEn;
	public Phrase[] translationRu;
}
