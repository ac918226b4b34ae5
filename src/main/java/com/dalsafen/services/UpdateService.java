/*
 * Downloads malware-database updates on the IntentService worker thread and attaches them to the
 * app database, one package per round, until nothing newer is listed. onHandleIntent fetches a
 * JSON release manifest through Volley. checkAndDownloadUpdate picks a complete, merge or daily
 * package newer than the installed version, DownloadDBFileInMobile saves the zip, ZipExtracter
 * unzips it on its own thread, and attachDB applies it before doReq starts the next round. The
 * worker thread blocks on a latch that only sendToken(false) releases, so every ending path must
 * call it. sendToken also reports the running and up-to-date state to the application's
 * ResultReceiver.
 */
package com.dalsafen.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalsafen.Utils.DB_UPDATE_TYPE;
import com.dalsafen.Utils.DateUtils;
import com.dalsafen.Utils.Decompress;
import com.dalsafen.Utils.Timer;
import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.androidantimalware.callback;
import com.dalsafen.data.model.Constants;
import com.dalsafen.data.model.Global;
import com.dalsafen.data.model.JsonParentTags;
import com.dalsafen.dataSaving.PrefernceUtil;
import com.dalsafen.dataSaving.Serialized;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class UpdateService extends IntentService implements callback
{
	/**
	 * Socket timeout in milliseconds (50 s), used for both the manifest and the file requests.
	 */
	private final int MY_SOCKET_TIMEOUT_MS = 50000;
	private Gson gson;

	private callback reqCallBack;
	private JsonParentTags tags=null;
	/**
	 * Static, so code outside this instance can read it; it mirrors the last token sent and is
	 * cleared in onDestroy.
	 */
	public static boolean isRunning = false;
	/**
	 * Set true only when a round finds nothing newer; every status bundle sends its current value.
	 */
	private boolean uptodate = false;
	private RequestQueue mRequestQueue;
	private ResultReceiver rec;
	/**
	 * Counts the manifest re-fetches made after failed downloads; it starts at 0 for each service
	 * instance and allows three.
	 */
	private int CHECK_UPDATE_ATTEMPT;
	/**
	 * Versions from the latest check. A value of -1 means no such release, so that kind never wins
	 * against an installed version of -1 or more.
	 */
	int installedDBVersion = -1;
	int completeDBVersion = -1;
	int mergerDBVersion = -1;
	int currentDailyUpdateCount = 0;
	int totalDailyUpdateCount = 0;
	/**
	 * Static, so it is shared by all instances in the process, and getNextJsonString's first file
	 * is read once per process.
	 */
	private static int jsonCallCount = 0;
	/**
	 * Created for each intent and released by sendToken(false).
	 */
	private CountDownLatch updateFinished;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public UpdateService()
	{
		super("com.dalsafen.services.UpdateService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Global.log("In on handle method");

		// The latch must exist before the first sendToken call, because a false token counts it
		// down.
		updateFinished = new CountDownLatch(1);
		this.isRunning=true;
		rec = UILApplication.getInstance().getResultReceiverObj();
		DateUtils.dateDifferenceInDays(UpdateService.this);
		sendToken(true);
		if(!Global.isNetworkAvailable(this))
		{
			// With no network, the run is reported as stopped, and the latch that this path never
			// awaits is released.
			sendToken(false);
			this.stopSelf();
			return;
		}
		checkForUpdate();
		try
		{
			// The update runs on Volley's and the extractor's threads: keep the service until it reports its end.
			updateFinished.await();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void sendToken(boolean token)
	{
		// The receiver is read again on each call. When it is null, the bundle is not sent, but
		// the running flag and the latch are still updated.
		rec = UILApplication.getInstance().getResultReceiverObj();
		Bundle bundle = new Bundle();
		bundle.putBoolean(Constants.IntentValues.ISUPDATERUNNING.name(), token);
		bundle.putBoolean(Constants.IntentValues.ISUPTODATE.name(),uptodate);

		if (rec != null)
		{
			rec.send(0, bundle);
		}

		this.isRunning=token;
		// Only a false token ends the run: the awaiting worker thread then returns, and
		// IntentService stops.
		if (!token)
			updateFinished.countDown();
	}

	private void checkForUpdate()
	{
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				Constants.getMalwareDBUrl(),
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try
				{
					// Parse the JSON data here
					tags = gson.fromJson(response.toString(), JsonParentTags.class);
					// The manifest is saved, timestamped and read back, so the later steps work on
					// the deserialized copy; a failure at any step ends the run.
					tags.sortDailyUpdate();
					Serialized.SavingSerializedObject(UpdateService.this, Constants.updateInfo, tags);
					PrefernceUtil.setDateTime(DateUtils.returnCurrentFormattedDateTime());
					tags = (JsonParentTags) Serialized.GetSerializedObjectfromSdcard(Constants.updateInfo, UpdateService.this);
					checkAndDownloadUpdate();
				}
				 catch(Throwable e)
				{
					Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
					e.printStackTrace();
					sendToken(false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage() + " " + error.getStackTrace());
				sendToken(false);
			}
		});

		// Adding request to request queues
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
				MY_SOCKET_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Caching is off and the queue cache is cleared, so each check gets the manifest from the
		// server rather than a stored copy.
		jsonObjReq.setShouldCache(false);
		mRequestQueue.getCache().clear();
		mRequestQueue.add(jsonObjReq);
	}


	/**
	 * Precedence is a newer complete release, then a newer merge release, then daily updates. For
	 * example, installed 10 with complete 12 downloads the complete build, while installed 12 with
	 * complete 12 and merge 13 downloads the merge. This runs again after each successful attach,
	 * so versions climb until no branch applies.
	 */
	private void checkAndDownloadUpdate()
	{
		sendToken(true);
		// Re-read each round, so a version attached in the previous round counts.
		installedDBVersion = UILApplication.getInstance().operations.getInstalledDBVersion(UpdateService.this, "update.db");

		if(tags.sCompleteRelease != null)
		{
			completeDBVersion = tags.sCompleteRelease.getsReleaseVersion();
		}
		if(tags.sMergeRelease != null)
			{
		 	mergerDBVersion = tags.sMergeRelease.getsReleaseVersion();
			}

		if(installedDBVersion < completeDBVersion)
			{
				// The saved SAVEMALWARES file is deleted before any download starts.
				Global.deleteSerializeFile(this, Constants.SerializeFileName.SAVEMALWARES.name());
				DownloadDBFileInMobile(DB_UPDATE_TYPE.COMPLETE_UPDATE,
					tags.sCompleteRelease.getsDownloadUrl(),
					tags.sCompleteRelease.getsDBName(),
					tags.sCompleteRelease.getsReleaseVersion());
			}
		else if(installedDBVersion < mergerDBVersion)
			{
				Global.deleteSerializeFile(this, Constants.SerializeFileName.SAVEMALWARES.name());
				DownloadDBFileInMobile(DB_UPDATE_TYPE.MERGE_UPDATE,
			  	tags.sMergeRelease.getsDownloadUrl(),
				tags.sMergeRelease.getsDBName(),
				tags.sMergeRelease.getsReleaseVersion());
			}
		else if(tags.sDailyUpdate.size() == 0)
		{
			uptodate = true;
			sendToken(false);
		}
		else
		{
			// Resets the daily download counter that DownloadDBFileInMobile checks against the
			// list size.
			currentDailyUpdateCount = 0;
			totalDailyUpdateCount = tags.sDailyUpdate.size();
			checkIsDailyUpdateAvailable();
		}
	}

	/*
	 * check all available daily update with present installed database.
	 */
	private void checkIsDailyUpdateAvailable()
	{
		// Takes the first entry in list order whose version exceeds the installed one and
		// downloads only that. For example, installed 20 with versions 19, 21, 22 fetches 21, and
		// 22 waits for the next round.
		boolean isDailyUpdate = false;
		for(int i = 0; i < totalDailyUpdateCount; i++)
		{
			if(tags.sDailyUpdate.get(i).getsReleaseVersion() > installedDBVersion)
			{
				isDailyUpdate = true;
				Global.deleteSerializeFile(this, Constants.SerializeFileName.SAVEMALWARES.name());
				DownloadDBFileInMobile(DB_UPDATE_TYPE.DAILY_UPDATE,
					  	tags.sDailyUpdate.get(i).getsDownloadUrl(),
					  	tags.sDailyUpdate.get(i).getsDBName(),
					  	tags.sDailyUpdate.get(i).getsReleaseVersion());
				break;
			}
		}
		if(!isDailyUpdate)
		{
			uptodate = true;
			sendToken(false);
		}

	}
	/*
	 * File downloading is implemented by Volley Lib
	 */
	public void DownloadDBFileInMobile(DB_UPDATE_TYPE db_update_type,String sUrl, final String sDBFileName, final int version)
	{
		Global.log("File download url======"+ sUrl);
		// Daily downloads since the last reset are capped at the number of listed entries;
		// reaching the cap ends the run as up to date.
		if(db_update_type == DB_UPDATE_TYPE.DAILY_UPDATE)
		{
			if(currentDailyUpdateCount >= totalDailyUpdateCount)
			{
				uptodate = true;
				sendToken(false);
				return;
			}
			currentDailyUpdateCount++;
		}
		Global.DbLog("Downloading url is" + sUrl +  " \n ");
		InputStreamVolleyRequest request = new InputStreamVolleyRequest(
				Request.Method.GET,
				sUrl,
				new Response.Listener<byte[]>()
				{
					@Override
					public void onResponse(byte[] response)
					{
						// response is the data in the download file
						if (response != null)
						{
						 	File file = null;
						 	BufferedOutputStream bos = null;
							try
							{
								// The target must resolve inside the storage root: a name such as
								// ../x, whose canonical path leaves the root, ends the run without
								// writing.
								File baseDir = new File(Global.returnStorageRootPath(UILApplication.getInstance().context), ".").getCanonicalFile();
								file = new File(Global.returnStorageRootPath(UILApplication.getInstance().context), sDBFileName);
								if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator))
								{
									sendToken(false);
									return;
								}
								try
								{
									bos = new BufferedOutputStream(new FileOutputStream(file));
									bos.write(response);
								} finally
								{
									bos.flush();
									bos.close();
								}
								// If the file is missing after the write, the run ends; otherwise
								// extraction continues on its own thread.
								if (file.exists())
								{
									ExtractDBZipFile(version,db_update_type, file);
								}
								else
								{
									sendToken(false);
								}
							} catch (Exception e)
							{
								Log.i("KEY_ERROR","UNABLE TO DOWNLOAD FILE");
								Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
								e.printStackTrace();
								// reAttempt returns false after starting another manifest fetch,
								// so the run stays open; once three retries are used it returns
								// true, and the run ends.
								if(reAttempt())
								{
									sendToken(false);
								}
							}
						}
					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				error.printStackTrace();
				 if(reAttempt())
				 {
					 sendToken(false);
				 }

			}
		}, null);

		request.setRetryPolicy(
				new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mRequestQueue.add(request);
	}



	/**
	 * Each retry re-runs the whole manifest check rather than the failed download; the fourth
	 * failure returns true.
	 */
	boolean reAttempt()
	{
		if(CHECK_UPDATE_ATTEMPT<3)
		 {
			 	CHECK_UPDATE_ATTEMPT++;
			 	checkForUpdate();
				return false;
		 }
		return true;
	}

	/**
	 * Attaches the first entry listFiles returns from the static database directory and stores the
	 * version only when the attach succeeds. An empty or unreadable directory throws IOException.
	 */
	private boolean attachDB(int version,DB_UPDATE_TYPE db_update_type)throws IOException {

		File[] dbFiles = UILApplication.getInstance().staticDBPath.listFiles();

		if (dbFiles == null || dbFiles.length == 0)
			throw new IOException("No file found to attach");

		boolean attachDB = UILApplication.getInstance().db.attachDB(dbFiles[0],db_update_type);
		Log.e("version", "version " + version);
		if(attachDB)
			PrefernceUtil.setInstalledDBVersion(version);

		return attachDB;
	}

	/**
	 * Callback that the extractor thread calls with the unzip result.
	 */
	private interface ResultListerner
	{
		void getResult(boolean result);
	}

	/**
	 * Unzips the saved file on a new ZipExtracter thread. On success the zip is deleted, the
	 * database attached and doReq starts the next round; any failure ends the run. The callback
	 * runs on the extractor thread, not on the worker thread.
	 */
	public void ExtractDBZipFile(final int version, final DB_UPDATE_TYPE db_update_type, final File zipFilePath)
	{
		Log.e("TAG","Rowan inside ExtractDBZipFile zipFilePath : " + zipFilePath);
		Log.e("TAG","Rowan inside ExtractDBZipFile db_update_type : " + db_update_type);
		new ZipExtracter(zipFilePath,new ResultListerner()
		{
			@Override
			public void getResult(boolean result)
			{
				try
				{
					if(result)
					{
						zipFilePath.delete();
						if(attachDB(version,db_update_type))
							doReq();	//download
						else
							sendToken(false);
							
					}
					else
						sendToken(false);
				} catch (IOException e)
				{
					Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
					e.printStackTrace();
					sendToken(false);
				}
			}
		}).start();
	}



	/**
	 * Unzips on its own thread. Any exception, including an unchecked one thrown by the listener
	 * after a true result, leads to getResult(false).
	 */
	private class ZipExtracter extends Thread
	{
		File zipFilePath ;
		ResultListerner resultListerner = null;

		ZipExtracter(File zipFilePath,ResultListerner resultListerner)
		{
			this.zipFilePath = zipFilePath;
			this.resultListerner = resultListerner;
		}

		@Override
		public void run ()
		{
			super.run ();
			Global.log("Enter zip extract method");
			// Start and end times are stored in application-wide fields and logged as the
			// extraction time.
			UILApplication.getInstance().printStartTime = System.nanoTime();
			 boolean result = false;
			 try
			 {
				 result = new Decompress(UpdateService.this, zipFilePath.getAbsolutePath(),"").unzip();
				 resultListerner.getResult(result);
			 }
			 catch (Exception e)
			 {
				 Global.log(this.getClass().getSimpleName() + "  Exception " + e.getMessage());
				 e.printStackTrace();
				 resultListerner.getResult(false);
			 }
			 finally
			 {
				 UILApplication.getInstance().printEndTime = System.nanoTime();
				 Global.log("Time to extract zip file", Timer.printTimeDifference(UILApplication.getInstance().printStartTime, UILApplication.getInstance().printEndTime));
			 }
		}

	}
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		Global.log("In service onCreate method");
		reqCallBack = UpdateService.this;
		// Gson and the request queue are built here because onCreate runs before onHandleIntent,
		// which needs both.
		gson = new GsonBuilder().create();
		mRequestQueue = Volley.newRequestQueue(this);
	}

	@Override
	public void doReq ()
	{
		Global.log("In update callback method");
		checkAndDownloadUpdate();
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
		// Stopping the queue halts the dispatch of any requests still queued.
		mRequestQueue.stop();
		this.isRunning=false;
	}

	/**
	 * Reads a whole asset into a buffer sized from available() and decodes it as UTF-8; returns
	 * null on IOException.
	 */
	public static String loadJSONFromAsset(Context context, String fileName) {
		String jsonString = null;
		try {
			InputStream inputStream = context.getAssets().open(fileName);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			jsonString = new String(buffer, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return jsonString;
	}


	// Function to cycle through the JSON files
	public String getNextJsonString() {
		String jsonFileName;
		// The first call in the process reads temp_response.json, and every later call reads
		// temp_response_one.json.
		if (jsonCallCount == 0) {
			jsonFileName = "temp_response.json";
		} else {
			jsonFileName = "temp_response_one.json";
		}
		jsonCallCount++;
		return loadJSONFromAsset(this, jsonFileName);
	}

	private String getJsonBasedOnCount(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// The count persists in the MyPrefs preferences across runs; for example, a stored 2
		// selects the second file and stores 3.
		int callCount = sharedPreferences.getInt("json_call_count", 0);

		// The first two calls use the update file, later calls the second response
		String jsonFileName = (callCount == 0 || callCount == 1) ? "malware_update_1300.json" : "temp_response_two.json";

		// Update the count in SharedPreferences
		sharedPreferences.edit().putInt("json_call_count", callCount + 1).apply();

		return loadJSONFromAsset(context, jsonFileName);
	}


}
