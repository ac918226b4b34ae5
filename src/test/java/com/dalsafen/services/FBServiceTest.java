/*
 * Robolectric tests of FBService, a task that uploads a feedback message and reports a
 * Scanner.ERROR_CODE through AsyncTaskCompleteListener. Each test points the server url at a local
 * VendorServer process started by TestSupport, or at a closed port. It then checks that a progress
 * dialog is showing while the upload runs and is gone once the result arrives. The success test
 * reads back the stored XML file and compares every child element in document order.
 */
package com.dalsafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;

import com.dalsafen.androidantimalware.Scanner;
import com.dalsafen.data.model.AsyncTaskCompleteListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class FBServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Server process of the current test, destroyed after the test so it does not outlive the run.
     */
    private Process server;
    private Scanner.ERROR_CODE result;

    @After
    public void stopServer() {
        if (server != null)
            server.destroy();
    }

    /**
     * Runs one upload from a freshly set-up activity and returns the code that was reported.
     */
    private Scanner.ERROR_CODE upload() throws Exception {
        result = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FBService(activity, false, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(Scanner.ERROR_CODE code) {
                result = code;
            }
        }).execute("The scan froze", "Subject", "user@example.com");
        // Checked right after execute and before the looper is idled, so the dialog has to appear
        // as soon as the task starts.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TestSupport.idleMainLooperUntil(() -> result != null);
        assertFalse(dialog.isShowing());
        return result;
    }

    @Test
    public void uploadsTheFilledFeedbackXml() throws Exception {
        File served = temp.newFolder("served");
        server = TestSupport.startVendorServer(served);
        assertEquals(Scanner.ERROR_CODE.SUCCESS, upload());

        // The server stores each upload as one file under feedback, and exactly one is expected.
        File[] stored = new File(served, "feedback").listFiles();
        assertEquals(1, stored.length);
        // The name must be the prefix, 8 digits, a space, 4 digits, a space, 1 to 5 digits and
        // then .xml.
        assertTrue(stored[0].getName(), stored[0].getName().matches("AAMAndroid-Feedback\\d{8} \\d{4} \\d{1,5}\\.xml"));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stored[0]).getDocumentElement();
        // Each child becomes name=text;, so the order of the elements and the empty ones are
        // checked too.
        StringBuilder tags = new StringBuilder();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            tags.append(node.getNodeName()).append('=').append(node.getTextContent()).append(';');
        }
        // The device and OS values are read from Build, so the expected text matches whatever
        // device Robolectric simulates.
        assertEquals("appname=Security;email=user@example.com;feedback_type=;content=The scan froze;"
                + "feedback_title=;logs_Data=;device_name=" + Build.MODEL + ";os_version=" + Build.VERSION.RELEASE
                + ";proc_name=;ram_info=;keyvalue=;machineid=;registered_email_id=;app_ver=1.0;", tags.toString());
    }

    @Test
    public void failsWhenTheServerIsDownOrAnswersAFault() throws Exception {
        // Nothing listens on that port, so the connection fails.
        TestSupport.pointAtClosedPort();
        assertEquals(Scanner.ERROR_CODE.FAILED, upload());

        // A file where the feedback folder belongs makes the server answer a SOAP Fault.
        File served = temp.newFolder("served");
        new File(served, "feedback").createNewFile();
        server = TestSupport.startVendorServer(served);
        // The server is running here, yet its fault answer must still map to FAILED and not to
        // SUCCESS.
        assertEquals(Scanner.ERROR_CODE.FAILED, upload());
    }
}
