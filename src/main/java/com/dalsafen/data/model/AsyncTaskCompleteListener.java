/*
 * Callback that receives a Scanner.ERROR_CODE when a background task finishes; FBServiceTest
 * records it to end its wait.
 */
package com.dalsafen.data.model;

import com.dalsafen.androidantimalware.Scanner;

public interface AsyncTaskCompleteListener {

    void onTaskComplete(Scanner.ERROR_CODE result);
}
