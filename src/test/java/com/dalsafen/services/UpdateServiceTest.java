/*
 * Runs UpdateService end to end against a local VendorServer process that serves an update-info
 * JSON and zipped SQLite link databases. It waits for the service's last ResultReceiver report,
 * then checks the installed database version, the saved update info, the update time and the
 * merged malicious links. It also checks that the download folder is left empty and that a second
 * run finds itself up to date without the zips. A further test covers an unreachable server, and
 * one calls DatabaseHelper.attachDB directly to show that a complete update replaces the links
 * while a daily update adds to them.
 */
package com.dalsafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalsafen.Utils.DB_UPDATE_TYPE;
import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.data.model.Constants;
import com.dalsafen.dataSaving.DatabaseHelper;
import com.dalsafen.dataSaving.PrefernceUtil;
import com.dalsafen.dataSaving.Serialized;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The server is a separate process, so it is destroyed after each test whether the test passed
     * or failed.
     */
    private Process server;
    /**
     * With a null Handler, ResultReceiver calls onReceiveResult on the sending thread, which may
     * not be the test thread that polls this list, so a thread-safe list is used.
     */
    private final List<Bundle> reports = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        if (server != null)
            server.destroy();
    }

    /**
     * Makes a SQLite file holding only the links table and its URL column, one row for each given
     * URL.
     */
    private File linksDb(String name, String... urls) {
        File file = new File(temp.getRoot(), name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE " + DatabaseHelper.TABLE_MALICIOUS_LINKS + " (" + DatabaseHelper.COLUMN_URL + " TEXT)");
        for (String url : urls) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.COLUMN_URL, url);
            db.insert(DatabaseHelper.TABLE_MALICIOUS_LINKS, null, values);
        }
        db.close();
        return file;
    }

    /**
     * The zip has a single entry named after the database file, so "complete_1.db" is stored as
     * "complete_1.zip".
     */
    private void zip(File served, File entry) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(served));
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(Files.readAllBytes(entry.toPath()));
        out.close();
    }

    /**
     * Gives one JSON release object, for example version 2 with a download URL of the server.url
     * property plus "/daily_2.zip". It reads the same property as Constants.getServerUrl, so call
     * it only once the server is started.
     */
    private String release(int version, String zipName) {
        return "{\"sReleaseVersion\":" + version + ",\"sDownloadUrl\":\"" + System.getProperty("server.url") + "/"
                + zipName + "\",\"sDBName\":\"" + zipName + "\"}";
    }

    /** Starts the service as the host does and waits for its last report, noting in each whether the service had stopped. */
    private Bundle runUpdate() throws Exception {
        reports.clear();
        UILApplication app = UILApplication.getInstance();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class));
        app.setResultReceiverObj(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Notes in each report whether the service had already stopped itself, so a test
                // can tell an early stop from a normal end.
                resultData.putBoolean("stopped", shadowOf(service.get()).isStoppedBySelf());
                reports.add(resultData);
            }
        });
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        // A run has ended once the newest report no longer says ISUPDATERUNNING.
        TestSupport.idleMainLooperUntil(() -> !reports.isEmpty()
                && !reports.get(reports.size() - 1).getBoolean(Constants.IntentValues.ISUPDATERUNNING.name()));
        return reports.get(reports.size() - 1);
    }

    @Test
    public void downloadsAndAttachesTheCompleteReleaseAndTheDailyUpdate() throws Exception {
        File served = temp.newFolder("served");
        server = TestSupport.startVendorServer(served);
        // The complete release at version 1 carries two links and the daily update at version 2
        // carries a third, so a full run should leave version 2 and all three links.
        zip(new File(served, "complete_1.zip"), linksDb("complete_1.db", "http://bad.example/one", "http://bad.example/two"));
        zip(new File(served, "daily_2.zip"), linksDb("daily_2.db", "http://bad.example/three"));
        new File(served, "malwaredb").mkdirs();
        Files.write(new File(served, "malwaredb/updateinfo.json").toPath(), ("{\"sCompleteRelease\":"
                + release(1, "complete_1.zip") + ",\"sDailyUpdate\":[" + release(2, "daily_2.zip") + "]}")
                .getBytes(StandardCharsets.UTF_8));

        Bundle last = runUpdate();

        UILApplication app = UILApplication.getInstance();
        // The first report must announce that the update is running, before the final one.
        assertTrue(reports.get(0).getBoolean(Constants.IntentValues.ISUPDATERUNNING.name()));
        assertTrue(last.getBoolean(Constants.IntentValues.ISUPTODATE.name()));
        assertFalse("service stopped before the update ended", last.getBoolean("stopped"));
        assertEquals(2, app.operations.getInstalledDBVersion(app, "update.db"));
        assertNotNull(Serialized.GetSerializedObjectfromSdcard(Constants.updateInfo, app));
        assertFalse(PrefernceUtil.getDateTime().isEmpty());
        assertTrue(app.db.getMaliciousLinkFound("http://bad.example/one"));
        assertTrue(app.db.getMaliciousLinkFound("http://bad.example/two"));
        assertTrue(app.db.getMaliciousLinkFound("http://bad.example/three"));
        assertFalse(app.db.getMaliciousLinkFound("http://good.example/"));
        // Every downloaded zip and extracted database must be removed after attaching.
        assertEquals(0, app.staticDBPath.listFiles().length);

        // Without the zips a second download would fail: the second run must find itself up to date.
        new File(served, "complete_1.zip").delete();
        new File(served, "daily_2.zip").delete();
        assertTrue(runUpdate().getBoolean(Constants.IntentValues.ISUPTODATE.name()));
    }

    @Test
    public void reportsNotUpToDateWhenTheServerIsDown() throws Exception {
        // With the server unreachable, the run must end with ISUPTODATE false instead of hanging
        // or claiming success.
        TestSupport.pointAtClosedPort();
        assertFalse(runUpdate().getBoolean(Constants.IntentValues.ISUPTODATE.name()));
    }

    @Test
    public void completeUpdateReplacesTheLinksWhereDailyUpdateAddsToThem() {
        DatabaseHelper db = UILApplication.getInstance().db;
        // Attaching a complete update followed by a daily one leaves the links of both.
        assertTrue(db.attachDB(linksDb("a.db", "http://bad.example/a"), DB_UPDATE_TYPE.COMPLETE_UPDATE));
        assertTrue(db.attachDB(linksDb("b.db", "http://bad.example/b"), DB_UPDATE_TYPE.DAILY_UPDATE));
        assertTrue(db.getMaliciousLinkFound("http://bad.example/a"));
        assertTrue(db.getMaliciousLinkFound("http://bad.example/b"));

        // A second complete update drops both earlier links and keeps only its own.
        assertTrue(db.attachDB(linksDb("c.db", "http://bad.example/c"), DB_UPDATE_TYPE.COMPLETE_UPDATE));
        assertFalse(db.getMaliciousLinkFound("http://bad.example/a"));
        assertFalse(db.getMaliciousLinkFound("http://bad.example/b"));
        assertTrue(db.getMaliciousLinkFound("http://bad.example/c"));
    }
}
