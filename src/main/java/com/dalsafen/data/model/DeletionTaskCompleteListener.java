/*
 * Callbacks of Deletion: updateView for each deleted list position and onTaskComplete with the
 * final status, as DeletionTest records them.
 */
package com.dalsafen.data.model;

public interface DeletionTaskCompleteListener {

    void updateView(int position);

    void onTaskComplete(Global.DELETION_STATUS status);
}
