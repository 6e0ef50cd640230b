package com.aldevia.io.model;

/**
 * App state kept on Drive in FitTrainerAppInfo: the default-preference values of the same names
 * (counters, trial start/end times, flags). Field names are the JSON keys.
 */
public class AppInfo {
	public int trpc;
	public int mc;
	public boolean pa;
	public long tlct;
	public long pttat;
	public long ptetat;
	public boolean ptb;
	public long peltat;
	public long peletat;
	public boolean pelb;
	public long pmtat;
	public long pmetat;
	public boolean pmb;
	public long pectat;
	public long pecetat;
	public boolean pecb;
	public boolean pp1b;
}
