package com.aldevia.personal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.aldevia.util.ContentUpdateDownloadService;
import com.aldevia.util.MyVolley;
import com.aldevia.util.ReferenceDataImporter;

/**
 * The application: keeps its context for the code that has none at hand, sets up Volley and
 * imports the reference data (the bundled copy on first start, a downloaded newer one after),
 * then starts the check for newer data on the content host.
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
        // checks the content host for newer data, imports it when there is
        startService(new Intent(this, ContentUpdateDownloadService.class));
    }

    public static Context getApplicationContextStatic() {
        return sContext;
    }
}
