/*
 * Packs a title and message into a Runnable that shows them later as a single long Toast.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a title and a message to the user. The context is not an Activity, so a Toast shows them.
 */
public class AlertRunnable implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public AlertRunnable(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Toast needs a thread with a Looper, such as the main thread, to run on.
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
