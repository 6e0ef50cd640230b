/*
 * Watches content for the workout demon service. On every change it reloads the app's default
 * shared preferences and asks the service to reinitialize its demon from them. The handler passed
 * in decides which thread onChange runs on.
 */
package com.aldevia.ui;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;

/**
 * Content observer of the demon that reinitializes it on changes
 */
class DemonContentObserver extends ContentObserver {
    final TrainingPlayerFragment.WorkoutDemonService service;

    DemonContentObserver(TrainingPlayerFragment.WorkoutDemonService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(service.getApplicationContext());
        System.out.println("-----------Reinit demon from db---------------");
        service.initDemon(settings);
    }

}
