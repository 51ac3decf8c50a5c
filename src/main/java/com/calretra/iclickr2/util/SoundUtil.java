/*
 * Plays one of four raw click sounds through one shared MediaPlayer, which is released and
 * recreated whenever the caller passes a different context than last time.
 */
package com.calretra.iclickr2.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.calretra.iclickr2.R;

import java.io.IOException;

public class SoundUtil {
    public static final int Count = 4;

	private static MediaPlayer player = null;
	private static Context myContext = null;

    public static void play(Context context, int index) {
        if (player == null || context != myContext) {
            if (player != null) player.release();
            player = new MediaPlayer();
            myContext = context;
        }
        // Index is 1-based: 1 plays click0 through 4 plays click3, and any other value plays
        // nothing.
        switch (index) {
            case 1:
                playSample(R.raw.click0);
                break;
            case 2:
                playSample(R.raw.click1);
                break;
            case 3:
                playSample(R.raw.click2);
                break;
            case 4:
                playSample(R.raw.click3);
        }
    }

    private static void playSample(int resid) {
        AssetFileDescriptor afd = myContext.getResources().openRawResourceFd(resid);
        try {
            // Resetting first lets the shared player take a new data source after a previous
            // sound.
            player.reset();
            // Offset and declared length limit playback to this resource's bytes within the
            // descriptor.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getDeclaredLength());
            player.prepare();
            player.start();

            // Close the current afd
            afd.close();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // playback failures are ignored
        }
    }

}
