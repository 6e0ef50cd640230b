package com.aldevia.io.model;

/**
 * A measurement unit (Units row). Field names are the JSON keys.
 */
public class Unit {
	public String id;
	public String name;
	public String nameLocalized;
	public String systemUnit;
	public String deleted;
	public long lastUpdateTime;
}
