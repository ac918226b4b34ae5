package com.dalsafen.Utils;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.dalsafen.data.model.Global;

import java.io.File;
import java.util.ArrayList;

public class FileUtil {

    public static boolean isAndroid5() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True when the folder can be written with plain file calls, or through a storage access
     * framework tree the user granted for its volume.
     */
    public static boolean isWritableNormalOrSaf(File folder, Context context) {
        return folder.canWrite() || getDocumentUri(folder, context) != null;
    }

    /**
     * Deletes the file, through the storage access framework where a plain delete fails.
     */
    public static boolean deleteFile(File file, Context context) {
        if (file.delete())
            return true;
        Uri document = getDocumentUri(file, context);
        try {
            return document != null && DocumentsContract.deleteDocument(context.getContentResolver(), document);
        } catch (Exception e) {
            Global.log("FileUtil  Exception " + e.getMessage());
            return false;
        }
    }

    /**
     * The document of the file in a granted tree of its volume, whose tree id is "VOLUME:path";
     * null when no such tree was granted.
     */
    private static Uri getDocumentUri(File file, Context context) {
        ArrayList<File> mountPoints = new GetMountPoints().returnAllMountPoints(context);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission())
                continue;
            String treeId = DocumentsContract.getTreeDocumentId(permission.getUri());
            String volume = treeId.substring(0, treeId.indexOf(':'));
            for (File root : mountPoints) {
                String rootPath = root.getAbsolutePath() + File.separator;
                if (root.getName().equals(volume) && file.getAbsolutePath().startsWith(rootPath)) {
                    String relative = file.getAbsolutePath().substring(rootPath.length());
                    return DocumentsContract.buildDocumentUriUsingTree(permission.getUri(), volume + ":" + relative);
                }
            }
        }
        return null;
    }
}
