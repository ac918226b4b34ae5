/*
 * Writes and reads one object per private file with Java serialization. Both methods catch every
 * exception, log it and carry on, so a failed save gives the caller no sign and a failed read
 * returns null.
 */
package com.dalsafen.dataSaving;

import android.content.Context;

import com.dalsafen.data.model.Global;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves objects with Java serialization to a file of the given name in the app's files.
 */
public class Serialized {

    public static void SavingSerializedObject(Context context, String fileName, Object object) {
        try {
            // MODE_PRIVATE replaces any earlier file with the same name.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Global.log("Serialized  Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static Object GetSerializedObjectfromSdcard(String fileName, Context context) {
        try {
            // A missing file fails here and also ends in the null return.
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
            try {
                // The caller casts the result; a class that changed since it was saved can fail to
                // deserialize, which also yields null.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Global.log("Serialized  Exception " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
