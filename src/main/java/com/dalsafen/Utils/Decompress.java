/*
 * Unpacks a zip file entry by entry into a folder under UILApplication.staticDBPath, copying each
 * entry's bytes straight from the zip stream into a file. unzip returns true once every entry is
 * written, and on any exception it logs and returns false, leaving the entries already written on
 * disk.
 */
package com.dalsafen.Utils;

import android.content.Context;

import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.data.model.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a downloaded zip into UILApplication.staticDBPath, or into the given sub-folder of it.
 */
public class Decompress {

    private String zipFile;
    private String location;

    public Decompress(Context context, String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public boolean unzip() {
        // location is resolved against staticDBPath, and the folder and its parents are created
        // first; mkdirs returning false for an existing folder does no harm.
        File folder = new File(UILApplication.getInstance().staticDBPath, location);
        folder.mkdirs();
        byte[] buffer = new byte[8192];
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    // Entry names are joined to the folder as they stand, so a file inside a
                    // sub-folder needs that folder to exist, which happens only when the zip lists
                    // it as a directory entry before its files.
                    File file = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies one entry and getNextEntry moves on to the
                        // next.
                        while ((count = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // Closed in finally so a failed write still releases the file before the
                        // exception reaches the outer catch.
                        out.close();
                    }
                }
            } finally {
                zin.close();
            }
            return true;
        } catch (Exception e) {
            Global.log("Decompress  Exception " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
