/*
 * Deletes the files named by AppInfo.sourceDir on a background thread, then reports progress and a
 * final Global.DELETION_STATUS to a DeletionTaskCompleteListener. doInBackground picks one of four
 * paths: the first three are chosen by static flags on WhiteList and ScanResults, in that order,
 * and each path clears its own flag; the fourth deletes the isApk entries of the first list. Each
 * path that deletes reads the mount points first and returns PERMISSION when there is more than
 * one, FileUtil.isAndroid5() is true and isWriteSAF() is false. Every publishProgress call reaches
 * onProgressUpdate, and onPostExecute hands the status to the listener. The static
 * singleEicarFileIsUpdateUi and allEicarFileIsUpdateUi flags are set true for other code to read.
 */
package com.dalsafen.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalsafen.Utils.FileUtil;
import com.dalsafen.Utils.GetMountPoints;
import com.dalsafen.androidantimalware.ScanResults;
import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.androidantimalware.WhiteList;
import com.dalsafen.data.model.AppInfo;
import com.dalsafen.data.model.DeletionTaskCompleteListener;
import com.dalsafen.data.model.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Deletion extends AsyncTask<List<AppInfo>, Integer, Global.DELETION_STATUS> {

    private Context context;
    private ArrayList<File> mountPoints;
    private DeletionTaskCompleteListener completeListener;
    private GetMountPoints getMountPoints = null;
    /**
     * Index of the single entry to act on; -1 means none was chosen, and onProgressUpdate then
     * reports the published value instead.
     */
    int delPos = -1;
    public static boolean singleEicarFileIsUpdateUi;
    public static boolean allEicarFileIsUpdateUi;
    /**
     * Incremented on the main thread by the posted runnables and read at the start of the one-tap
     * branch to choose which list to process.
     */
    int i = 0;
    public Deletion(Context context, int delPos, DeletionTaskCompleteListener completeListener) {
        this.completeListener = completeListener;
        getMountPoints = new GetMountPoints();
        this.context = context;
        this.delPos = delPos;
    }

    /**
     * Returns true at the first entry with isApk set, so an empty list gives false.
     */
    private boolean isApkExistInArr(List<AppInfo> info) {
        for (int i = 0; i < info.size(); i++) {
            if (info.get(i).isApk) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // A non-negative delPos always wins, so in the single-file branches the view at delPos is
        // refreshed whatever value was published.
        if (delPos >= 0)
            completeListener.updateView(delPos);
        else {
            completeListener.updateView(values[0]);
        }
    }

    /**
     * Reads mountPoints, so it must run after returnAllMountPoints has filled that field, as every
     * caller in doInBackground does. Any mount point whose length() is 0 makes the result true at
     * once. With one mount point the result is also true; otherwise only the second mount point
     * (index 1) is checked through FileUtil.isWritableNormalOrSaf. Example: two mount points, both
     * with non-zero length, give whatever that check returns for mountPoints.get(1).
     */
    private boolean isWriteSAF() {
        boolean writeSAF = false;
        for (int i = 0; i < mountPoints.size(); i++) {
            File file = mountPoints.get(i);
            if (file.length() == 0) {
                return true;
            }
        }
        if(mountPoints.size()==1){
            writeSAF = true;
        }
        else {
            writeSAF = FileUtil.isWritableNormalOrSaf(mountPoints.get(1), context);
        }
        return writeSAF;
    }

    @Override
    protected Global.DELETION_STATUS doInBackground(List<AppInfo>... lists) {
          if(WhiteList.isFromWhiteListEicarFile) {
            // The flag is cleared before any work, so a later run of this task takes a different
            // branch even if the delete below fails.
            WhiteList.isFromWhiteListEicarFile = false;
            mountPoints = getMountPoints.returnAllMountPoints(context);
            boolean writeSAF = isWriteSAF();
            if (mountPoints.size() > 1 && FileUtil.isAndroid5() && !writeSAF)
                return Global.DELETION_STATUS.PERMISSION;
            int failCount = 0;
            List<AppInfo> arrList = new ArrayList<>(lists[0]);
            // delPos must be a valid index into the list; a negative value throws here.
            File file = new File(String.valueOf(arrList.get(delPos).sourceDir));
            if (file.exists()) {
                if (file.delete()) {
                    arrList.remove(arrList.get(delPos).sourceDir);
                    // Marks the entry at delPos in the application's database white list by its
                    // appName.
                    UILApplication.getInstance().db.updateWhiteList(arrList.get(delPos).appName);
                    publishProgress(failCount);
                    // Posts the increment of i to the main looper, so the field changes on the UI
                    // thread rather than on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            i++;
                        }
                    });
                }
            }
        }else if(ScanResults.isFromMalwareListEicarFile){
              ScanResults.isFromMalwareListEicarFile = false;
              mountPoints = getMountPoints.returnAllMountPoints(context);
              boolean writeSAF = isWriteSAF();
              if (mountPoints.size() > 1 && FileUtil.isAndroid5() && !writeSAF)
                  return Global.DELETION_STATUS.PERMISSION;
              int failCount = 0;
              List<AppInfo> arrList = new ArrayList<>(lists[0]);
              Log.e("TAG", "Jordan doInBackground malwareInfo.size() : "+arrList.size());
              File file = new File(String.valueOf(arrList.get(delPos).sourceDir));
              if (file.exists()) {
                  if (file.delete()) {
                      arrList.remove(arrList.get(delPos).sourceDir);
                      singleEicarFileIsUpdateUi = true;
                      publishProgress(failCount);
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {
                              i++;
                          }
                      });
                  }
              }
        }else if(ScanResults.isFromOneTapClean){
            int failCount = 0;
            ScanResults.isFromOneTapClean  = false;
            mountPoints = getMountPoints.returnAllMountPoints(context);
            boolean writeSAF = isWriteSAF();
            if (mountPoints.size() > 1 && FileUtil.isAndroid5() && !writeSAF)
                return Global.DELETION_STATUS.PERMISSION;
            int pos = 0;
            // The field i picks the list, so the number of main-thread increments posted so far
            // decides which argument list is cleaned.
            List<AppInfo> arrList = new ArrayList<>(lists[i]);
            // pos advances once per entry, so arrList.get(pos) is the same element as ai.
            for (AppInfo ai : arrList) {
                if (ai.isApk) {
                    File file = new File(arrList.get(pos).sourceDir);
                    // A file that is already gone still counts as progress, not as a failure.
                    if (!file.exists()) {
                        publishProgress(failCount);
                    } else {
                        if (deletion(file)) {
                            publishProgress(failCount);
                        } else {
                            // Falls back to FileUtil.deleteFile only when storage access was
                            // judged writable. Otherwise, on Android 5 the loop stops at once with
                            // PERMISSION and leaves earlier deletions in place.
                            if (writeSAF) {
                                if (FileUtil.deleteFile(file, context)) {
                                   publishProgress(failCount);
                                } else {
                                    failCount++;
                                }
                            } else if (FileUtil.isAndroid5()) {
                                //retrun if permission not been granted
                                return Global.DELETION_STATUS.PERMISSION;
                            } else {
                                failCount++;
                            }
                        }
                    }
                } else {
                    // Entries without isApk are counted as failures and are not touched in this
                    // first pass.
                    failCount++;
                }
                pos++;
            }

            // A second pass tries a plain File.delete on every remaining entry, APK or not; any
            // exception stops the pass and is only printed.
            try{
                for (int i = 0; i < arrList.size(); i++) {
                    File file = new File(String.valueOf(arrList.get(i).sourceDir));
                    if (file.exists()) {
                        if (file.delete()) {
                            arrList.remove(arrList.get(i).sourceDir);
                            publishProgress(failCount);
                            allEicarFileIsUpdateUi = true;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            // When the first list holds no isApk entry the task returns SUCCESS without reading
            // mount points or deleting anything.
            if (isApkExistInArr(lists[0])) {
                if (lists == null)
                    return Global.DELETION_STATUS.SUCCESS;

                if (lists.length == 0)
                    return Global.DELETION_STATUS.SUCCESS;

                mountPoints = getMountPoints.returnAllMountPoints(context);
                boolean writeSAF = isWriteSAF();
                if (mountPoints.size() > 1 && FileUtil.isAndroid5() && !writeSAF)
                    return Global.DELETION_STATUS.PERMISSION;
                int failCount = 0;
                int pos = 0;

                List<AppInfo> arrList = new ArrayList<>(lists[0]);
                for (AppInfo ai : arrList) {

                    if (ai.isApk) {
                        File file = new File(arrList.get(pos).sourceDir);

                        if (!file.exists()) {
                            publishProgress(failCount);
                        } else {
                            if (deletion(file)) {
                                publishProgress(failCount);
                                // pos is advanced here because continue skips the increment at the
                                // bottom of the loop, which keeps pos equal to the index of ai.
                                pos++;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                continue;
                            } else {
                                if (writeSAF) {
                                    if (FileUtil.deleteFile(file, context)) {
                                        publishProgress(failCount);
                                    } else {
                                        failCount++;
                                    }
                                } else if (FileUtil.isAndroid5()) {
                                    //retrun if permission not been granted
                                    return Global.DELETION_STATUS.PERMISSION;
                                } else {
                                    failCount++;
                                }
                            }
                        }
                    } else {
                        failCount++;
                    }
                    pos++;
                }
            }
        }
        // Reached by every path that did not return PERMISSION; failCount reaches the listener
        // only through publishProgress.
        return Global.DELETION_STATUS.SUCCESS;
    }

    @Override
    protected void onPostExecute(Global.DELETION_STATUS deletionStatus) {
        super.onPostExecute(deletionStatus);
        completeListener.onTaskComplete(deletionStatus);
    }

    /**
     * If the first File.delete throws, the exception is printed and delete is called once more; an
     * exception from that second call propagates to the caller.
     */
    public boolean deletion(File file) {
        try{
            return file.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
        return file.delete();
    }

    /**
     * Removes only the first entry in the application's infoList whose sourceDir equals
     * ai.sourceDir. The break is required because removing from a list during a for-each and then
     * continuing would throw ConcurrentModificationException. ai.sourceDir must be non-null.
     */
    public void updateInfoArr(AppInfo ai) {
        int pos = 0;
        for (AppInfo appInfo : UILApplication.getInstance().infoList) {
            if (ai.sourceDir.equals(appInfo.sourceDir)) {
                UILApplication.getInstance().infoList.remove(pos);
                break;
            }
            pos++;
        }
    }
}
