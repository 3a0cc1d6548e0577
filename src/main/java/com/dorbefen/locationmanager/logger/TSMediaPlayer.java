/*
 * Plays a named raw sound resource through a one-shot MediaPlayer, only while TSConfig's debug
 * flag is set.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the SDK's debug sounds.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /** Plays the raw sound named tone while debug is on; a name with no sound plays nothing. */
    public void debug(Context context, String tone) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        int id = context.getResources().getIdentifier(tone, "raw", context.getPackageName());
        // getIdentifier returns 0 when the package has no raw resource of that name.
        if (id == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // Each call creates its own player, so each is released when its sound ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
