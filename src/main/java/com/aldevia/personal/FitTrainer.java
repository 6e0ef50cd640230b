package com.aldevia.personal;

import android.app.Application;
import android.content.Context;

import com.aldevia.util.MyVolley;
import com.aldevia.util.ReferenceDataImporter;

/**
 * The application: keeps its context for the code that has none at hand, sets up Volley and
 * imports the reference data (the bundled copy on first start, a downloaded newer one after).
 */
public class FitTrainer extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        MyVolley.init(this);
        ReferenceDataImporter.importIfNeeded(this);
        ReferenceDataImporter.importDownloaded(this);
    }

    public static Context getApplicationContextStatic() {
        return sContext;
    }
}
