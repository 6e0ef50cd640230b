package com.aldevia.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Plays Android's sync manager for authority com.aldevia (finds the app's sync adapter service
 * and its sync-adapter XML in the manifest, binds it and starts a sync as the system) and reads
 * the replacement Drive server as a Drive client would.
 */
final class SyncFramework {
    private SyncFramework() {
    }

    /**
     * The app's service for android.content.SyncAdapter whose sync-adapter XML (its meta-data
     * android.content.SyncAdapter) names this authority and account type, as the sync manager
     * finds it.
     */
    static ServiceInfo syncAdapterService(String authority, String accountType) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The query is limited to this package and asks for meta-data, because the XML resource id
        // is stored there under android.content.SyncAdapter.
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(ctx.getPackageName()),
                PackageManager.GET_META_DATA);
        for (ResolveInfo resolved : found) {
            XmlResourceParser xml = ctx.getResources().getXml(
                    resolved.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            // Advances past the prolog to the root element.
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            assertEquals("sync-adapter", xml.getName());
            String ns = "http://schemas.android.com/apk/res/android";
            // Both the authority and the account type must match. The first matching service is
            // returned; any other moves on to the next candidate.
            if (authority.equals(xml.getAttributeValue(ns, "contentAuthority"))
                    && accountType.equals(xml.getAttributeValue(ns, "accountType"))) {
                return resolved.serviceInfo;
            }
        }
        throw new AssertionError("no sync adapter for " + authority + " / " + accountType);
    }

    /** Binds the sync adapter service of com.aldevia and runs one sync to its end. */
    static SyncResult sync(Account account, Bundle extras) throws Exception {
        // The class is loaded by the name of the resolved service, so the test follows whatever
        // class the manifest declares.
        Class<? extends Service> cls = Class.forName(syncAdapterService("com.aldevia", account.type).name)
                .asSubclass(Service.class);
        Service service = Robolectric.buildService(cls).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array lets the anonymous callback hand its result back to this method.
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch finished = new CountDownLatch(1);
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        };
        // startSync is issued with the system uid as caller, as the sync manager does. The app's
        // own uid is restored even if the call throws.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(syncContext, "com.aldevia", account, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        // Waits up to 60 s, so a sync that never reports fails the test instead of hanging it.
        assertTrue("sync did not end", finished.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    /** The files on the Drive server: title -> resource. */
    static List<JsonObject> driveFiles(int port) throws Exception {
        // Lists every file with GET /drive/v2/files and returns the objects of its items array.
        JsonObject list = JsonParser.parseString(get("http://127.0.0.1:" + port + "/drive/v2/files"))
                .getAsJsonObject();
        List<JsonObject> files = new ArrayList<JsonObject>();
        for (JsonElement item : list.getAsJsonArray("items")) {
            files.add(item.getAsJsonObject());
        }
        return files;
    }

    static List<String> driveTitles(int port) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (JsonObject file : driveFiles(port)) {
            titles.add(file.get("title").getAsString());
        }
        // Sorted so that assertions do not depend on server order; duplicate titles are kept.
        java.util.Collections.sort(titles);
        return titles;
    }

    /** The content of the Drive file with this title. */
    static String driveContent(int port, String title) throws Exception {
        for (JsonObject file : driveFiles(port)) {
            if (title.equals(file.get("title").getAsString())) {
                // Reads only the first file with this title, through its downloadUrl.
                return get(file.get("downloadUrl").getAsString());
            }
        }
        throw new AssertionError("no Drive file " + title);
    }

    /** Writes new content into the Drive file with this title, as another install's sync does. */
    static void putDriveContent(int port, String title, String content) throws Exception {
        for (JsonObject file : driveFiles(port)) {
            if (title.equals(file.get("title").getAsString())) {
                // A media upload by PUT replaces the content of the first file with this title,
                // addressed by its id. Any status other than 200 fails the test.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                        + "/upload/drive/v2/files/" + file.get("id").getAsString() + "?uploadType=media")
                        .openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
                assertEquals(200, connection.getResponseCode());
                connection.disconnect();
                return;
            }
        }
        throw new AssertionError("no Drive file " + title);
    }

    /** Adds empty Drive files with this title (as installs that raced each other leave them). */
    static void insertDriveFiles(int port, String title, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/drive/v2/files").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Each POST creates a separate file with only a title and no content, so count calls
            // leave count files with the same title.
            connection.getOutputStream().write(("{\"title\":\"" + title + "\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        }
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws for error statuses, so a failed request surfaces as an exception
        // instead of an error body.
        InputStream in = connection.getInputStream();
        try {
            // The whole body is read and decoded as UTF-8. The stream and the connection are
            // closed either way.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
