/*
 * Checks SoundClip against a shadow MediaPlayer whose clip lasts 1000 ms and that fails on any
 * call made in an invalid state. This lets calls in any order prove that SoundClip guards its
 * state, and it also checks looping and what a completion does to Player's static fields.
 */
package com.km.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.km.life.skeleton.R;
import com.km.life.skeleton.ui.Player;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundClipTest {

    private MediaPlayer player;
    private SoundClip clip;

    @Before
    public void setUp() {
        Player.danceEnded = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener must be set before the constructor, because it captures the MediaPlayer
        // that SoundClip creates.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        clip = new SoundClip(RuntimeEnvironment.getApplication(), R.raw.dance);
        // With ASSERT, a MediaPlayer call made in a state that does not allow it throws an
        // AssertionError and fails the test.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    }

    private static void elapse(long millis) {
        // Only the looper's clock moves, so completions fire after the time given here and not
        // after real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pauseAndStopAreSafeAtAnyTimeAndPlayRestartsAfterCompletion() {
        clip.pause();
        clip.stop();
        clip.play();
        assertTrue(player.isPlaying());
        clip.pause();
        assertFalse(player.isPlaying());
        clip.play();
        assertTrue(player.isPlaying());
        // 1100 ms goes past the 1000 ms clip, so it completes; the play that follows must start it
        // again.
        elapse(1100);
        assertFalse(player.isPlaying());
        clip.play();
        assertTrue(player.isPlaying());
        clip.stop();
        assertFalse(player.isPlaying());
        clip.stop();
        clip.pause();
    }

    @Test
    public void loopRestartsAtEachCompletionUntilPausedOrStopped() {
        clip.playLooped();
        // 2500 ms covers two completions, each of which must restart the clip.
        elapse(2500);
        assertTrue(player.isPlaying());
        clip.pause();
        assertFalse(player.isPlaying());
        clip.playLooped();
        elapse(1000);
        assertTrue(player.isPlaying());
        clip.stop();
        assertFalse(player.isPlaying());
    }

    @Test
    public void completionAfterDanceClearsDanceEndedAndStampsTime() {
        long before = System.currentTimeMillis();
        clip.play();
        Player.danceEnded = true;
        elapse(1100);
        assertFalse(Player.danceEnded);
        // lastEventTime is compared with the wall clock, so the completion stamps it from
        // System.currentTimeMillis or a clock at least as late.
        assertTrue(Player.lastEventTime >= before);
    }
}
