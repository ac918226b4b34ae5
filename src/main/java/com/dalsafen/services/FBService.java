/*
 * Builds a feedback XML document from the bundled feedback.xml asset and uploads it as a SOAP
 * request, returning a Scanner.ERROR_CODE. onPreExecute shows a progress dialog on the UI thread.
 * doInBackground takes the content and email from its parameters and calls xml(), which fills the
 * template and passes the resulting string with a generated file name to execute() for the upload.
 * onPostExecute gives the result to the listener and closes the dialog, so it relies on
 * onPreExecute having set the dialog field. writeToFile and zip are private helpers that save the
 * XML to app storage and pack files into an archive.
 */
package com.dalsafen.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;

import com.dalsafen.androidantimalware.R;
import com.dalsafen.androidantimalware.Scanner;
import com.dalsafen.data.model.AsyncTaskCompleteListener;
import com.dalsafen.data.model.Constants;
import com.dalsafen.data.model.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FBService extends AsyncTask<String, Void, Scanner.ERROR_CODE> {

    /**
     * Endpoint of the .asmx service, built from the server base URL that Constants returns.
     */
    private final String FEEDBACK_URL = Constants.getServerUrl() + "/miscserviceDPR/MiscService.asmx";
    private final String WSDL_TARGET_NAMESPACE = "http://vendor.example/";
    private final String OPERATION_NAME = "UploadFeedback";
    /**
     * The SOAPAction header value is the namespace followed directly by the operation name, as the
     * execute call sends it.
     */
    private final String SOAP_ACTION = WSDL_TARGET_NAMESPACE + OPERATION_NAME;
    private static final String FilenameFeedback = "AAMAndroid-Feedback";

    @Deprecated
    private ProgressDialog dialog;
    Context cntx;
    AsyncTaskCompleteListener listener;
    private File xmlFilePath;
    /**
     * Chunk size in bytes used by zip for both buffered reads and copying.
     */
    private static final int BUFFER = 2048;
    boolean includeLogs;
    public FBService(Context context, boolean includeLogs, AsyncTaskCompleteListener listener) {
        this.cntx = context;
        this.includeLogs = includeLogs;
        this.listener = listener;
    }

    @Override
    @Deprecated
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = ProgressDialog.show(cntx, "", cntx.getString(R.string.loading), false);
    }

    @Override
    protected Scanner.ERROR_CODE doInBackground(String... sParams) {
        if (sParams == null)
            return Scanner.ERROR_CODE.FALIURE;

        if (sParams.length == 0)
            return Scanner.ERROR_CODE.FALIURE;
        // Index 0 is the feedback content and index 2 the email, and index 1 is not read. The
        // caller must therefore pass at least three strings, because only null and empty arrays
        // are rejected above.
        String email = sParams[2];
        String content = sParams[0];
        return xml(email, content);
    }

    @Override
    protected void onPostExecute(Scanner.ERROR_CODE result) {
        super.onPostExecute(result);
        // notify the caller before closing the progress dialog
        listener.onTaskComplete(result);
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Walks the template with a pull parser and mirrors each start and end tag into a serializer.
     * Every element gets a text value: the matched value below, or an empty string for tags with
     * no value. The template's own text and attributes are not copied, because only START_TAG and
     * END_TAG events are written out.
     */
    private Scanner.ERROR_CODE xml(String email, String content) {
        String xmlContent = null;
        InputStream is = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            AssetManager am = cntx.getAssets();
            is = am.open("feedback.xml");

            parser.setInput(is, null);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            String value;

            // copy the feedback template, filling in the known tag values
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                value = "";
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        serializer.startTag("", parser.getName());
                        if (parser.getName().equals("appname")) {
                            // The app name comes from a string resource in the
                            // com.codekidlabs.storagechooser R class rather than this app's R.
                            value = cntx.getString(com.codekidlabs.storagechooser.R.string.app_name);
                        } else if (parser.getName().equals("email")) {
                            value = email;
                        } else if (parser.getName().equals("feedback_type")) {
                        } else if (parser.getName().equals("content")) {
                            value = content;
                        } else if (parser.getName().equals("feedback_title") || parser.getName().equals("logs_Data")) {
                        } else if (parser.getName().equals("device_name")) {

                            value = Build.MODEL;
                        } else if (parser.getName().equals("os_version")) {

                            value = Build.VERSION.RELEASE;
                        } else if (parser.getName().equals("proc_name")) {

                        } else if (parser.getName().equals("ram_info")) {

                        } else if (parser.getName().equals("keyvalue")) {

                        } else if (parser.getName().equals("machineid")) {

                        } else if (parser.getName().equals("registered_email_id")) {

                        } else if (parser.getName().equals("app_ver")) {
                            try {
                                // The version name of this package; if the lookup fails, value
                                // stays empty and the tag is written with empty text.
                                value = cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                        }
                        serializer.text(value);
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        serializer.endTag("", parser.getName());
                        break;
                    }
                }
                eventType = parser.next();
            }
            serializer.endDocument();
            xmlContent = writer.toString();
            // The upload name is the fixed prefix, the current time in the "yyyyMMdd HHmm"
            // pattern, a space, and a random number from 0 to 99999, followed by ".xml". For
            // example, n = 4217 ends the name with " 4217.xml", so two uploads in the same minute
            // usually get different names.
            Random rand = new Random();
            int n = rand.nextInt(100000);
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd HHmm");
            return execute(xmlContent, FilenameFeedback+sdFormat.format(new Date())+" "+ n + ".xml");
        } catch (XmlPullParserException e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including the successful return, so the asset stream is always
            // released.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Only template parsing or asset I/O failures end here with ERROR; upload problems come
        // back from execute as FAILED.
        return Scanner.ERROR_CODE.ERROR;
    }

    private Scanner.ERROR_CODE execute(String paramsString, String filename){
        try {
            // The request carries two string properties, "input" holding the XML text and
            // "filename" holding the generated name.
            SoapObject soapObject = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            PropertyInfo input = new PropertyInfo();
            input.setName("input");
            input.setValue(paramsString);
            input.setType(String.class);
            soapObject.addProperty(input);

            PropertyInfo mid = new PropertyInfo();
            mid.setName("filename");
            mid.setValue(filename);
            mid.setType(String.class);
            soapObject.addProperty(mid);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialize the envelope in the form expected by a .NET ASMX
            // service.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapObject);

            // The timeout is in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
            HttpTransportSE httpTransportSE = new HttpTransportSE(FEEDBACK_URL, 10 * 60 * 1000);
            httpTransportSE.call(SOAP_ACTION, soapEnvelope);
            Object result = soapEnvelope.getResponse();
            // Any response whose string form contains "OK" anywhere counts as success; every other
            // response gives FAILED.
            if(result.toString().contains("OK")) {
                return Scanner.ERROR_CODE.SUCCESS;
            } else {
                return Scanner.ERROR_CODE.FAILED;
            }

        } catch (SoapFault e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        } catch (XmlPullParserException ex) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + ex.getMessage());
            ex.printStackTrace();
        }
        return Scanner.ERROR_CODE.FAILED;
    }

    /**
     * Writes the bytes of data, in the platform default charset, to a file named FilenameFeedback
     * in the app's external files directory, replacing any earlier file. The path is kept in
     * xmlFilePath.
     */
    private void writeToFile(String data) {
        try {
            OutputStream fo = null;
            xmlFilePath = new File(cntx.getExternalFilesDir(null), FilenameFeedback);
            fo = new FileOutputStream(xmlFilePath);
            try {
                fo.write(data.getBytes());
            } finally {
                fo.close();
            }
        } catch (FileNotFoundException e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /*
    Packs the given files into a zip archive at the output path.
     */
    private void zip(String outputFilePath, String... files) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(outputFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                // Each entry is named by the text after the last '/', so two inputs with the same
                // base name collide. ZipOutputStream then throws, and the exception is logged by
                // the catch below.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
            e.printStackTrace();
        }
    }
}
