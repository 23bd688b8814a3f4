package com.lanveno.network;

/**
 * Told on the UI thread when a background task ends.
 */
public interface IAsyncTaskCompleteListener<T> {
    /**
     * id is the one the task was created with, result is null when the task failed, and str is
     * the task's key (for ApiConnectTaskBitmap, its URL).
     */
    void onTaskComplete(int id, T result, String str);
}
