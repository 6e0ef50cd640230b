package com.aldevia.io.model;

/**
 * One localized text of a program template's contents: identifier and its text. Field names are
 * the JSON keys.
 */
public class Phrase {
	public String identifier;
	public String text;
}
