/*
 * Runs one HTTP GET off the UI thread and turns the response body into a Bitmap. AsyncTask calls
 * doInBackground on a worker thread and then passes its return value to onPostExecute on the UI
 * thread. Every failure path returns null instead of throwing, so a failed fetch still reaches the
 * listener, along with the id and url fields the task was built with.
 */
package com.lanveno.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image over HTTP in the background and hands the decoded Bitmap, or null on any
 * failure, to the listener on the UI thread, together with the id and URL it was created with.
 */
public class ApiConnectTaskBitmap extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "ApiConnectTaskBitmap";

    /**
     * Used only in onPostExecute; the fetch itself reads the URL passed to execute().
     */
    private final IAsyncTaskCompleteListener<Bitmap> listener;
    private final int id;
    private final String url;

    /**
     * Every caller passes null and false for the last two arguments, which this task does not use.
     */
    public ApiConnectTaskBitmap(IAsyncTaskCompleteListener<Bitmap> listener, int id, String url,
                                Activity activity, Object requestData, boolean showProgress) {
        this.listener = listener;
        this.id = id;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // The address comes from the execute() arguments, not from the url field. A malformed
            // address fails the URL constructor, and one whose connection is not HTTP(S) fails
            // this cast; both end in the catch below.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                // getResponseCode() sends the request and waits for the status. Any status but
                // 200, for example 404, yields null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "HTTP " + connection.getResponseCode() + " for " + urls[0]);
                    return null;
                }
                InputStream body = connection.getInputStream();
                // null when the body is no image
                return BitmapFactory.decodeStream(body);
            } finally {
                // Runs after decodeStream has read the body and also on the early return, so the
                // connection is released on every path out of the inner try.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot fetch " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        listener.onTaskComplete(id, bitmap, url);
    }
}
