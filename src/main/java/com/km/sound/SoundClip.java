package com.km.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.skeleton.ui.Player;

/**
 * Wraps a MediaPlayer for a single sound resource and tracks
 * whether it is playing and whether it should loop.
 */
public class SoundClip {
    
    private MediaPlayer player;
    private boolean playing = false;
    private boolean looping = false;


    public SoundClip(Context context, int resId) {
    	
	player = MediaPlayer.create(context, resId);
	
	// play sound at maximum volume.
	player.setVolume(1000, 1000);
	
	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	
	    @Override
	    public void onCompletion(MediaPlayer mp) {
		endDanceWait();
	        // Cleared when a pass ends without looping, so a later play() can start the clip again;
	        // a looped clip plays on, so pause() and stop() still halt it.
	        playing = looping;
	        if (looping) {
	            // loop this sound back around.
	            mp.start();
	        }
	    }
	});
    }
    
    /**
     * Starts playing the sound if it is not already playing.
     */
    public synchronized void play() {
        // A no-op while already playing, or when MediaPlayer.create returned null.
        if (!playing && player!=null) {
            playing = true;
            player.start();
        }
    }
    
    /**
     * Suspend sound at current position.
     */
    public synchronized void pause() {
        // allows caller to safely issue pause at any time
        if (playing && player!=null) {
            playing = false;
            player.pause();
        }
    }
    
    /**
     * Stops looping and pauses the sound.
     */
    public synchronized void stop() {
	// Pauses instead of calling MediaPlayer.stop(), so the player stays startable without
	// preparing it again.
	try {
        looping = false;
        if (playing) {
            playing = false;
            player.pause();
        }
	} catch(Exception e)
	{
	    Log.v("KM", "Audio Stop failed", e);
	}
	// A halted clip never completes, so the wait that the end of a dance starts ends here too.
	endDanceWait();
    }
    
    /**
     * A dance clip ends with danceEnded set, and this stamps lastEventTime, so Player's
     * recording loop waits at least a second more before it listens again.
     */
    private static void endDanceWait() {
	if (Player.danceEnded)
	{
	    Player.danceEnded = false;
	    Player.lastEventTime = System.currentTimeMillis();
	}
    }
    
    /**
     * Plays the sound and restarts it each time it completes.
     */
    public synchronized void playLooped() {
        looping = true;
        playing = true;
        player.start();
    }
}
