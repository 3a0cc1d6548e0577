/*
 * Checks the command queue through TSConfig's enabled flag. A queued disabling entry switches
 * tracking off. Unknown or malformed entries are logged as errors, while the entries after them
 * still run.
 */
package com.dorbefen.locationmanager.command;

import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TSConfig config = TSConfig.getInstance(context);

    /**
     * Counts only ERROR entries under TSLog.TAG whose message contains the text.
     */
    private static boolean errorLogged(String text) {
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains(text));
    }

    @Test
    public void stopCommandDisablesTracking() throws Exception {
        // Starting enabled makes the switch to false evidence that the command ran.
        config.setEnabled(true);

        Command.enqueue(context, new JSONArray("[\"\"]"));

        assertTrue(await(() -> !config.getEnabled()));
    }

    @Test
    public void unknownAndMalformedCommandsAreLoggedAndTheQueueGoesOn() throws Exception {
        config.setEnabled(true);

        // The empty inner array fails in the constructor, hence the Command.<init> text checked
        // below.
        Command.enqueue(context, new JSONArray("[[\"noSuchAction\"], [], [\"\"]]"));

        // The last entry takes effect only if the two bad ones did not halt the queue.
        assertTrue(await(() -> !config.getEnabled()));
        assertTrue(errorLogged("noSuchAction"));
        assertTrue(errorLogged("Command.<init>"));

        // The queue was released: a later enqueue runs too
        config.setEnabled(true);
        Command.enqueue(context, new JSONArray("[\"\"]"));
        assertTrue(await(() -> !config.getEnabled()));
    }
}
