package com.dalsafen.Utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class GetMountPoints {

    /**
     * The roots of the storage volumes the app can reach, the primary one first.
     */
    public ArrayList<File> returnAllMountPoints(Context context) {
        ArrayList<File> mountPoints = new ArrayList<>();
        for (File appFolder : context.getExternalFilesDirs(null)) {
            if (appFolder == null)
                continue;
            String path = appFolder.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            mountPoints.add(index > 0 ? new File(path.substring(0, index)) : appFolder);
        }
        return mountPoints;
    }
}
