/*
 * Preloads the valid and invalid sounds into a SoundPool and plays them by their raw resource id.
 * The player is shared until release(), after which it cannot be used.
 */
package com.syvidex.nuentry;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPoolPlayer {

    private SoundPool mShortPlayer= null;
    /**
     * Maps each raw resource id to the sound id that SoundPool.load returned. Only the two sounds
     * loaded in the constructor are present.
     */
    private HashMap mSounds = new HashMap();

    public SoundPoolPlayer(Context pContext)
    {
        // setup Soundpool
        this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        mSounds.put(R.raw.valid_sound, this.mShortPlayer.load(pContext, R.raw.valid_sound, 1));
        mSounds.put(R.raw.invalid_sound, this.mShortPlayer.load(pContext, R.raw.invalid_sound, 1));
    }

    public void playShortResource(int piResource) {

        // The resource must be one of the two preloaded ids. Any other id finds no entry, and
        // unboxing that null throws a NullPointerException.
        int iSoundId = (Integer) mSounds.get(piResource);

        // Plays once at 0.99 volume on both channels, at priority 0, with no loop and normal rate.
        this.mShortPlayer.play(iSoundId, 0.99f, 0.99f, 0, 0, 1);
    }

    /**
     * After this call the player is null, so playShortResource must not be called again.
     */
    public void release() {
        mShortPlayer.release();
        mShortPlayer = null;
    }
}
