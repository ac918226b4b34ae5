/*
 * Robolectric tests of Deletion, a task that runs over a list of AppInfo files and reports through
 * DeletionTaskCompleteListener. Each test creates real empty files in the app's files folder, runs
 * a deletion and idles the main looper until the completion callback sets the status. The tests
 * pin down how the static flags on Deletion, ScanResults and WhiteList choose and reset the
 * deletion mode, and how a chosen position narrows the deletion to one file and its white-list
 * row.
 */
package com.dalsafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.dalsafen.androidantimalware.ScanResults;
import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.androidantimalware.WhiteList;
import com.dalsafen.data.model.AppInfo;
import com.dalsafen.data.model.DeletionTaskCompleteListener;
import com.dalsafen.data.model.Global;
import com.dalsafen.dataSaving.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeletionTest {

    private final List<Integer> updates = new ArrayList<>();
    private Global.DELETION_STATUS status;

    /**
     * Creates an empty file, failing the test if it already exists, and wraps it as the item
     * Deletion takes; sourceDir is the path checked afterwards.
     */
    private AppInfo file(String name, boolean isApk) throws Exception {
        File file = new File(UILApplication.getInstance().getFilesDir(), name);
        assertTrue(file.createNewFile());
        AppInfo info = new AppInfo();
        info.appName = name;
        info.sourceDir = file.getAbsolutePath();
        info.isApk = isApk;
        return info;
    }

    private static boolean exists(AppInfo info) {
        return new File(info.sourceDir).exists();
    }

    /**
     * execute takes a varargs array of lists, which causes the unchecked generic array warning.
     */
    @SuppressWarnings("unchecked")
    private void delete(int delPos, List<AppInfo> list) throws Exception {
        // The recorders are reset so each call sees only its own callbacks.
        updates.clear();
        status = null;
        new Deletion(UILApplication.getInstance(), delPos, new DeletionTaskCompleteListener() {
            @Override
            public void updateView(int position) {
                updates.add(position);
            }

            @Override
            public void onTaskComplete(Global.DELETION_STATUS deletionStatus) {
                status = deletionStatus;
            }
        }).execute(list);
        // Deletion reports on the main looper, so the test idles it until onTaskComplete has
        // fired.
        TestSupport.idleMainLooperUntil(() -> status != null);
        // Each deletion in these tests is expected to succeed; the PERMISSION status is not
        // tested.
        assertEquals(Global.DELETION_STATUS.SUCCESS, status);
    }

    @Test
    public void oneTapCleanDeletesEveryListedFile() throws Exception {
        List<AppInfo> list = Arrays.asList(file("trojan.apk", true), file("eicar.com", false), file("eicar.txt", false));
        // The one-tap-clean flag makes Deletion remove every listed file; the update-UI flag
        // starts false so the test can show that Deletion sets it.
        Deletion.allEicarFileIsUpdateUi = false;
        ScanResults.isFromOneTapClean = true;

        delete(-1, list);

        for (AppInfo info : list)
            assertFalse(info.appName, exists(info));
        // One updateView per file, so three files give three calls.
        assertEquals(3, updates.size());
        assertTrue(Deletion.allEicarFileIsUpdateUi);
        // Deletion clears the one-tap flag when it finishes, so a later run without the flag takes
        // the normal path.
        assertFalse(ScanResults.isFromOneTapClean);
    }

    @Test
    public void whiteListDeletesOnlyTheChosenFileAndNoFlagOnlyApks() throws Exception {
        UILApplication app = UILApplication.getInstance();
        // Two apks and one non-apk, all white-listed, so the file and its row can both be checked
        // for each item.
        List<AppInfo> list = Arrays.asList(file("a.apk", true), file("b.apk", true), file("c.txt", false));
        for (AppInfo info : list) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.COLUMN_APP_NAME, info.appName);
            app.db.getWritableDatabase().insert(DatabaseHelper.TABLE_WHITE_LIST, null, values);
        }
        // With this flag, position 1 selects only b.apk, both its file and its white-list row.
        WhiteList.isFromWhiteListEicarFile = true;

        delete(1, list);

        // Only index 1, b.apk, is gone.
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(exists(list.get(0)), exists(list.get(1)), exists(list.get(2))));
        // Exactly one updateView, for the chosen position.
        assertEquals(Arrays.asList(1), updates);
        // b.apk's row is removed and the other two rows remain.
        assertEquals(0, DatabaseUtils.queryNumEntries(app.db.getReadableDatabase(), DatabaseHelper.TABLE_WHITE_LIST,
                DatabaseHelper.COLUMN_APP_NAME + " = ?", new String[]{"b.apk"}));
        assertEquals(2, DatabaseUtils.queryNumEntries(app.db.getReadableDatabase(), DatabaseHelper.TABLE_WHITE_LIST));
        // Deletion also resets the white-list flag.
        assertFalse(WhiteList.isFromWhiteListEicarFile);

        // With no flag set and no position, only the apks are deleted: a.apk goes and c.txt stays.
        delete(-1, list);

        assertFalse(exists(list.get(0)));
        assertTrue(exists(list.get(2)));

        // updateInfoArr is expected to remove the given item from the application's infoList.
        app.infoList.addAll(list);
        new Deletion(app, -1, null).updateInfoArr(list.get(1));
        // The remaining items keep their order, a.apk then c.txt.
        assertEquals(Arrays.asList(list.get(0), list.get(2)), app.infoList);
    }
}
