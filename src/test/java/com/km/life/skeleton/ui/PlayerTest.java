/*
 * Drives the Player activity with a scripted microphone, a speaker that keeps every AudioTrack it
 * plays, sound clips that last 1000 ms and a fake accelerometer, then checks the rest, hurt, dance
 * and talk-back behaviour. Work done off the main thread runs in real time, while waitFor moves
 * the main looper's clock in 10 ms steps, so every check on a change made elsewhere polls until
 * the change appears. The shared state is Player's static flags, the Speaker's static counters and
 * the Mic's queue. setUp resets all of it before start() builds the activity, and tearDown waits
 * for every animation to end before destroying the activity.
 */
package com.km.life.skeleton.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import com.dexati.adclient.a_2;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.Speaker.class)
public class PlayerTest {

    /** The speaker: keeps each AudioTrack written to and counts its samples; a write lasts as they play. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * These lists and counters are static and shared by every test, so setUp clears them; the
         * concurrent types are used because tests read them while other threads write to them.
         */
        static final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        static final AtomicLong playedShorts = new AtomicLong();
        @RealObject AudioTrack track;

        /**
         * Blocks for as long as the samples would take to play; for example, 2205 shorts at 22050
         * Hz pause for 2205 * 1000 / 22050 = 100 ms. The 1000L keeps the product in long
         * arithmetic. Each track is recorded only once, so tracks.size() counts distinct
         * AudioTrack objects, not writes.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
            playedShorts.addAndGet(size);
            pause(size * 1000L / track.getSampleRate());
            return size;
        }
    }

    private static final short QUIET = 100, LOUD = 3000;

    /** The microphone: plays its script of buffer levels, then a quiet floor; a read takes 5 ms. */
    private static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final ConcurrentLinkedQueue<Short> script = new ConcurrentLinkedQueue<>();
        final AtomicInteger reads = new AtomicInteger();
        volatile int bufferShorts;

        /**
         * Fills the whole requested range with one level, so every buffer has a constant
         * amplitude. An empty script gives null, which falls back to QUIET, so after the script
         * the microphone sounds silent indefinitely.
         */
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            Short level = script.poll();
            Arrays.fill(data, offset, offset + size, level == null ? QUIET : level);
            // Records the size of the most recent read; talksBackEachPhraseAtDoubleRate uses it to
            // work out the expected length of the recording.
            bufferShorts = size;
            reads.incrementAndGet();
            pause(5);
            return size;
        }

        /**
         * Queues loudBuffers reads at LOUD; they follow any levels already in the script and are
         * then followed by the QUIET floor.
         */
        void say(int loudBuffers) {
            for (int i = 0; i < loudBuffers; i++) {
                script.add(LOUD);
            }
        }
    }

    private final Mic mic = new Mic();
    private final List<MediaPlayer> sounds = new CopyOnWriteArrayList<>();
    private SensorManager sensors;
    private ActivityController<Player> controller;

    @Before
    public void setUp() {
        // Player's flags are static and keep their values between tests, so they are reset here;
        // otherwise one test's state would carry into the next.
        Player.skin = 1;
        Player.talking = Player.hurting = Player.dancing = Player.bored = false;
        Player.danceEnded = Player.resetPending = false;
        Player.lastEventTime = 0;
        a_2.setReady(false);
        // Every MediaPlayer reports a 1000 ms clip that prepares with no delay, so a clip
        // completes 1000 ms of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are recorded in the order they are created; the tests rely on index 0 being the
        // clip that plays during a dance and index 1 being the clip that plays on touch.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so that getDefaultSensor has one to return, both for Player
        // and for shake().
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowAudioRecord.setSource(mic);
        Speaker.tracks.clear();
        Speaker.playedShorts.set(0);
    }

    @After
    public void tearDown() {
        // Waits before destroying the activity so that an animation still running cannot change
        // the static flags after the next test's setUp has reset them.
        waitFor("animations to end", () -> !Player.hurting && !Player.dancing && !Player.talking);
        controller.pause().stop().destroy();
    }

    /** Starts the Player and waits until its frames are loaded and the rest frame shows. */
    private Player start() {
        controller = Robolectric.buildActivity(Player.class).setup();
        Player player = controller.get();
        // The rest frame is compared by identity, so this holds only once the ImageView shows the
        // very Bitmap that Player keeps as normalFrame.
        waitFor("rest frame", () -> !player.loading && shown(player) == player.normalFrame);
        return player;
    }

    /** Idles the main looper, its clock roughly following real time, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is measured in wall-clock time. Each pass moves the looper clock forward 10
        // ms and then really sleeps 10 ms, so threads that run in real time keep pace with the
        // looper's timers.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pause(10);
        }
    }

    /** Sleeps in real time: Robolectric's SystemClock.sleep only moves its own clock. */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Bitmap shown(Player player) {
        BitmapDrawable drawable = (BitmapDrawable) player.avatarView.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * java.util.Timer names its threads "Timer-" followed by a number, so this set contains every
     * live Timer thread in the JVM.
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private static void touch(Player player) {
        // The touch is dispatched through the view itself, so it reaches whatever touch handling
        // Player has attached to avatarView; downTime and eventTime are both 0.
        player.avatarView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
    }

    /** Two accelerometer readings more than 100 ms apart, with a jump between them. */
    private void shake() {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 0}).build());
        // The gap uses real time, so the two events are at least 150 ms apart; each axis jumps
        // from 0 to 100 between the readings.
        pause(150);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {100, 100, 100}).build());
    }

    @Test
    public void opensOnRestFrameOfChosenSkinThenListens() {
        Player.skin = 2;
        Player player = start();

        // For skin 2, the rest frame must be the same object as the fourth talking frame.
        assertSame(player.talkingFrames[3], player.normalFrame);
        assertEquals(8, player.hurtFrames.length);
        // minAmplitude becoming non-zero marks the end of calibration. A read counted after this
        // snapshot shows that the microphone is still being read once calibration is over.
        waitFor("calibration", () -> player.minAmplitude != 0);
        int reads = mic.reads.get();
        waitFor("listening", () -> mic.reads.get() > reads);
    }

    @Test
    public void touchPlaysHurtFramesAndOuchThenRests() {
        Player player = start();

        // Takes a snapshot of the Timer threads before the touch, so the final wait can tell
        // whether the hurt animation left one of its own running.
        Set<Thread> timers = timerThreads();
        touch(player);
        assertTrue(Player.hurting);
        assertTrue(sounds.get(1).isPlaying());
        // The second touch arrives while the first hurt animation is still running; the rest of
        // the test checks that the animation still reaches rest and leaves no extra timer alive.
        touch(player);
        waitFor("a hurt frame", () -> Arrays.asList(player.hurtFrames).contains(shown(player)));
        waitFor("rest", () -> !Player.hurting && shown(player) == player.normalFrame);
        // A cancelled task's Timer thread ends once the Timer is collected; a live task keeps it running.
        waitFor("the hurt timer to end", () -> {
            System.gc();
            return timers.containsAll(timerThreads());
        });
    }

    @Test
    public void shakeDancesToLoopedSoundThenRestsAndListensAgain() {
        Player.skin = 2;
        Player player = start();
        MediaPlayer danceSound = sounds.get(0);

        shake();
        assertTrue(Player.dancing);
        assertTrue(danceSound.isPlaying());
        waitFor("a dance frame", () -> Arrays.asList(player.danceFrames).contains(shown(player)));
        // When the dance ends, Player.dancing clears first; the looped sound and danceEnded are
        // then waited for on their own.
        waitFor("nine dance cycles", () -> !Player.dancing);
        waitFor("dance sound to end", () -> !Player.danceEnded && !danceSound.isPlaying());
        waitFor("rest", () -> shown(player) == player.normalFrame);
        int reads = mic.reads.get();
        waitFor("listening", () -> mic.reads.get() > reads);
    }

    @Test
    public void talksBackEachPhraseAtDoubleRate() {
        Player player = start();
        waitFor("calibration", () -> player.minAmplitude != 0);

        // Two LOUD buffers followed by the QUIET floor form one phrase.
        mic.say(2);
        waitFor("talking", () -> Player.talking);
        waitFor("playback", () -> !Player.talking);
        // Two buffers of bufferShorts samples at 2 bytes per short; for example, 1024-sample
        // buffers give a 2 * 1024 * 2 = 4096-byte recording.
        assertEquals(2 * mic.bufferShorts * 2, player.recordFile.length());
        assertEquals(1, Speaker.tracks.size());
        assertEquals(22050, Speaker.tracks.get(0).getSampleRate());
        // The speaker must have played at least as many bytes as were recorded, counting 2 bytes
        // per played short.
        assertTrue(2 * Speaker.playedShorts.get() >= player.recordFile.length());
        waitFor("rest", () -> shown(player) == player.normalFrame);

        mic.say(3);
        // The second phrase must be played through a new AudioTrack, since Speaker counts tracks
        // and not writes.
        waitFor("second playback", () -> Speaker.tracks.size() == 2 && !Player.talking);
    }

    @Test
    public void captureEndingAfterOneBufferIsDropped() {
        Player player = start();
        waitFor("calibration", () -> player.minAmplitude != 0);

        // One loud buffer, three quiet ones, then two loud ones: only the two-buffer phrase may be
        // played, so exactly one track is expected.
        mic.say(1);
        mic.script.addAll(Arrays.asList(QUIET, QUIET, QUIET));
        mic.say(2);
        // Waits until the whole script has been read, so that both phrases have been heard before
        // the playback is checked.
        waitFor("script read", mic.script::isEmpty);
        waitFor("talking", () -> Player.talking);
        waitFor("playback", () -> !Player.talking);
        assertEquals(1, Speaker.tracks.size());
    }

    @Test
    public void busySkeletonIgnoresTouchAndShake() {
        Player player = start();

        // These flags are set directly, without going through an animation, to check that touch
        // and shake are refused while talking and that touch is refused while frames load.
        Player.talking = true;
        touch(player);
        shake();
        assertFalse(Player.hurting);
        assertFalse(Player.dancing);
        Player.talking = false;
        player.loading = true;
        touch(player);
        assertFalse(Player.hurting);
        player.loading = false;
        touch(player);
        assertTrue(Player.hurting);
        // This shake comes while the touch's hurt animation is running, so it must not start a
        // dance.
        shake();
        assertFalse(Player.dancing);
    }

    @Test
    public void leavingStopsAndFreesThenComingBackListensAndBackShowsInterstitial() {
        Player player = start();
        MediaPlayer danceSound = sounds.get(0);
        shake();
        // The clip lasts 1000 ms; its position first passing 500 and then dropping below 500
        // proves the looped sound has wrapped to a new pass.
        waitFor("a looped pass", () -> danceSound.getCurrentPosition() > 500);
        waitFor("the next pass", () -> danceSound.getCurrentPosition() < 500);

        // After the activity is paused and stopped, the sound must be stopped, the sensor listener
        // removed, recording disabled and the frames released.
        controller.pause().stop();
        assertFalse(danceSound.isPlaying());
        assertFalse(shadowOf(sensors).hasListener(player));
        assertFalse(player.recordingEnabled);
        assertNull(player.normalFrame);
        assertNull(player.talkingFrames[0]);

        controller.restart().resume();
        waitFor("frames again", () -> !player.loading && shown(player) == player.normalFrame);
        int reads = mic.reads.get();
        waitFor("listening again", () -> mic.reads.get() > reads);

        // The a_2 used here is the stub's: setReady and shownCount exist only for tests, and back
        // must show exactly one interstitial and still finish.
        a_2.setReady(true);
        int shown = a_2.shownCount();
        player.onBackPressed();
        assertEquals(shown + 1, a_2.shownCount());
        assertTrue(player.isFinishing());
    }
}
