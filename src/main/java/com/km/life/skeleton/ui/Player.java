/*
 * Drives a talking-skeleton avatar: frames decoded from drawable resources are swapped into one
 * ImageView to show talking, listening, hurt and dancing states. The microphone is watched for
 * loud speech, which is written to a temporary PCM file and played back at twice the capture rate
 * while the talking frames cycle. A touch starts the hurt animation and a strong shake starts a
 * looped dance. Timer tasks and background tasks change shared flags and the single frameIndex,
 * then post empty messages to uiHandler, which picks the frame on the UI thread. onStart starts
 * the timers and LoadTask, LoadTask starts RecordTask when done, and onStop ends every loop.
 */
package com.km.life.skeleton.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dexati.adclient.a_2;
import com.km.life.skeleton.R;
import com.km.sound.SoundClip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the accelerometer listener in onStart, so readings reach onSensorChanged while the
 * activity is started.
 */
public class Player extends Activity implements SensorEventListener{
    
    /**
     * 1-->Default
     * 2-->Dressed Skeleton
     */
    public static int skin = 1;
    /**
     * Indicates skeletton is talking
     */
    public static boolean talking = false;
    /**
     * Indicates reset is pending
     */
    public static boolean resetPending = false; 
    /**
     * Indicates skeletton is hurt
     */
    public static boolean hurting = false;
    /**
     * Indicates skeletton is dancing
     */
    public static boolean dancing = false;
    /**
     * Indicates skeletton is bored
     */
    public static boolean bored = false;
    /**
     * Indicates last event time
     */
    public static long lastEventTime = System.currentTimeMillis();
    /**
     * Indicates Dance has ended
     */
    public static boolean danceEnded = false;
    
    // Used to store temporary recordings of speech/voice.
    File recordFile;
    /**
     * normalFrame is the rest frame shown by resets; the arrays are indexed by the shared
     * frameIndex, so only one animation may run at a time.
     */
    Bitmap normalFrame, talkingFrames[], hurtFrames[], danceFrames[], listenFrame;
    ImageView avatarView;
    /**
     * frameTimer runs the idle and dance tasks every 250 ms and is cancelled in onStop.
     */
    Timer frameTimer, secondTimer;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float prevAccelX, prevAccelY, prevAccelZ;
    /**
     * shakeLevel is recomputed from these on each handled sensor reading.
     */
    private float accelX, accelY, accelZ, shakeLevel;
    
    int frameCount = 0;
    // Indicates that activity is running. Stops the playback loop when false.
    boolean running = true;
    // component interaction semaphoes
    boolean redrawPending=false;
    // talking frame ids, in sequence order
    int talkingIds[] = null;    
    /**
     * Chosen by skin in LoadTask; their lengths decide where the hurt and dance animations wrap or
     * end.
     */
    int hurtIds[] = null;    
    int danceIds[] = null;    
    // current noise level for idle condition
    int minAmplitude = 0;
    // animation states
    boolean loading = true;
    // semaphore for current index in frame list
    int frameIndex = 0;
        
    // Number of completed dance cycles
    int danceCycles = 0;
    
    /**
     * True while a capture is open; the handler then shows listenFrame, and touches and shakes are
     * ignored.
     */
    boolean recording = false;
    /**
     * One-shot request for the handler to show normalFrame; the handler clears it once drawn.
     */
    boolean needsReset = false;
    
    /**
     * Stamped on each animation step and when loading completes.
     */
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Set when playback ends; RecordTask sleeps while less than a second has passed since it.
     */
    private long lastActivityTime =  System.currentTimeMillis();
    
    // modulates rendering
    Handler uiHandler = null;

    /**
     * Starting at -1 makes the first reading's delta about the whole clock value, so that reading
     * only seeds the previous axes.
     */
    private long prevSensorTime = -1, sensorTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must supply the view with id bottomRightView, which holds every frame.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        
        avatarView = findViewById(R.id.bottomRightView);
        
	// createTempFile gives a unique name in the app cache; every capture later overwrites this
	// same file.
	try {
	    recordFile = File.createTempFile("recording", ".pcm", getCacheDir());
	} catch (IOException e1) {
	    throw new RuntimeException("Couldn't create file on SD card", e1);
	}
	// Built on the main thread in onCreate, so handleMessage runs on the UI thread while timers
	// and tasks only post empty messages to it.
	uiHandler = new Handler() {
	    
	    @Override
	    public void handleMessage(Message m)
	    {
		// Set in onStart; the first message after loading sets normalFrame shows it, even while
		// loading is still true.
		if (redrawPending)
                {
    		    if(avatarView.getVisibility()!=View.VISIBLE)
    		        avatarView.setVisibility(View.VISIBLE);
    		    avatarView.setImageBitmap(normalFrame);
    		    avatarView.invalidate();
    		    
                    redrawPending = false;
                }
	    	
        	// Priority is talking, then recording, then hurting, then dancing, then a pending
        	// reset; only the first true flag picks the frame.
        	if (!loading) {
        		Log.i("KM", "currentBottom =" + frameIndex + ", talkingActive="+talking+", hurtActive="+ hurting+ ", danceActive= " +dancing+" ,boredActive="+bored+", reset="+needsReset);
                try {
                        if (talking) {
                            // frameIndex is shared, so an index left by another animation can
                            // exceed this array; the catch below logs that and keeps the handler
                            // alive.
                            avatarView.setImageBitmap(talkingFrames[frameIndex]);
                            avatarView.invalidate();
                        } else
                        if (recording) {
                            avatarView.setImageBitmap(listenFrame);
                            avatarView.invalidate();
                        } else
                        if (hurting) {
                            avatarView.setImageBitmap(hurtFrames[frameIndex]);
                            avatarView.invalidate();
                        } else
                        if (dancing) {
                            avatarView.setImageBitmap(danceFrames[frameIndex]);
                            avatarView.invalidate();
                        }else if(needsReset)
                    	  {
                            avatarView.setImageBitmap(normalFrame);
                            avatarView.invalidate();
                            needsReset = false;
        		  }
	       	} catch (Exception e) {
	    	e.printStackTrace();
		}
        	}
	    }
	};
	
        avatarView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // A touch is ignored while any animation, a capture or loading is under
                        // way, since all of them share frameIndex.
                        boolean active = 
                                           talking || 
                                           hurting ||
                                           dancing ||
                                           recording ||
                                           loading;
                        if(active == false)
                        {
                            bored = false;
                            hurting = true;
                            frameIndex = 0;
                            Log.i("KM", "Height =" + avatarView.getHeight() +" Y="+ event.getY());
                            // A new timer per touch, first run at once and then every 350 ms;
                            // HurtTimerTask cancels it when the frames run out.
                            new Timer().schedule(new HurtTimerTask(), new Date(), 350);
                            
                            try
                            {
                                // SoundClip.play does nothing while the clip is still playing, and
                                // a missing clip's failure is swallowed here.
                                ouchSound.play();
                            } catch (Exception e)
                            {
                                
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
              
        try
        {
            // A failure leaves danceSound null; later calls to it sit in try blocks or throw.
            danceSound = createSound(R.raw.dance);
        } catch (Throwable t)
        {
            Log.i("KM", "Error Creating Sounds", t);   
        }
        
        try
        {
            ouchSound = createSound(R.raw.ouch);
        } catch (Throwable t)
        {
            Log.i("KM", "Error Creating Sounds", t);   
        }
        
        // check for accelerometer and remember it if found.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Only the first accelerometer is kept; with none the listener is never registered.
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList.size() > 0) {
            accelerometer = sensorList.get(0);
        }
        
        if(a_2.b(this.getApplication())) 
        {
            a_2.a();
        }
    }

    @Override
    public void onBackPressed()
    { 
        if(a_2.b(this.getApplication())) 
        {
            a_2.a();                  
        }
        super.onBackPressed();
    }
    
    /**
     * Instantiate a clip for the given raw resource.
     *
     * @param rid raw resource id
     * @return clip instance
     */
    protected SoundClip createSound(int rid) {
        // Each clip wraps its own MediaPlayer for one raw resource.
        return new SoundClip(this, rid);
    }

    
    /**
     * danceSound is looped by a shake and halted by DanceTimerTask or onStop; ouchSound plays once
     * per accepted touch.
     */
    SoundClip danceSound, ouchSound;

    /**
     * Clock routine to display periodic idle and talking animation
     */
    private class IdleTimerTask extends TimerTask {

	@Override
	public void run()
	{
		    // A pending reset takes precedence over every other branch on this tick.
		    if (resetPending)
		    {
			resetPending = false;
		        needsReset = true;	
	    	        uiHandler.sendMessage(uiHandler.obtainMessage());
		    } else if (!talking && !hurting && !dancing && !recording && !bored && (frameIndex!=0))
		    { 
		    	Log.e("KM", "reset in talking=");
		    	frameIndex = 0;
    	        	uiHandler.sendMessage(uiHandler.obtainMessage());
		    }
		    else if(!talking){
			if (!hurting && !dancing && !recording && !bored && (frameIndex!=0))
	    		      {
	    			Log.e("KM", "reset in talking=");
	    			frameIndex =0;
	    	            uiHandler.sendMessage(uiHandler.obtainMessage());
	    		      }
		    
			// Posts each tick while capturing so the handler keeps showing listenFrame.
			if(recording)
	    		    {
	    			
	    			uiHandler.sendMessage(uiHandler.obtainMessage());
	    		    }
		    }else
		        {
		            lastFrameTime = System.currentTimeMillis();
	    		// Cycles the talking frames: with 5 ids the index runs 0 to 4 and wraps to 0 every
	    		// 1.25 s at 250 ms per tick.
	    		frameIndex++;
	    		if(frameIndex==talkingIds.length)
	    		    frameIndex = 0;            	
	           		uiHandler.sendMessage(uiHandler.obtainMessage());
        	    	    		}
	    }
    };
    
    /**
     * Clock routine to display periodic hurt animation
     */
    private class HurtTimerTask extends TimerTask {

	@Override
	public void run()
	{
	    // hurtFrames is null until LoadTask finishes, so early ticks do nothing.
	    if (hurting && hurtFrames !=null)
	    {
		   	frameIndex ++;
			lastFrameTime = System.currentTimeMillis();
		    Log.v("KM", "Hurt:"+ hurtFrames);
    	   	 if(hurting)
    	    	{	        	
		    	// With skin 1's 5 frames the fifth run reaches 5, so the task cancels its own
		    	// timer about 1.4 s after the touch and asks for a reset.
		    	if(frameIndex>=hurtFrames.length)
    		        {
		            cancel();
		            hurting = false;
		            needsReset = true;
		 	    
    		        }
    	    	} 
           	uiHandler.sendMessage(uiHandler.obtainMessage());
           	
        } 
	}
    };
    
    /**
     * Clock routine to display dance animation
     */
    private class DanceTimerTask extends TimerTask {

	@Override
	public void run()
	{
	    if (dancing)
            {
	    	lastFrameTime = System.currentTimeMillis();
	    	frameIndex ++;
		    // Each wrap to frame 0 counts one full cycle.
		    if(frameIndex == danceIds.length)
		    {
			frameIndex =0;
			danceCycles ++;	
		    }
		    // Nine cycles end the dance: skin 1 has 6 frames, so 54 ticks of 250 ms make 13.5 s;
		    // skin 2's 5 frames make 11.25 s.
		    if(danceCycles >= 9)    
		    {
		    dancing = false;
	            danceCycles = 0;
	            // Keeps the recording loop idle until SoundClip clears this flag, when the clip
	            // completes or is stopped.
	            danceEnded = true;
		    try
		    {
			danceSound.pause();
		    }catch(Throwable e)
		    {
		    }
		    try
		    {
		        danceSound.stop();
		    }catch(Throwable e)
		    {
		    }
		    needsReset = true;
		    }
		    uiHandler.sendMessage(uiHandler.obtainMessage());
            } 
	}
    };
    
    /**
     * Load image resources in background thread to ensure UI remains responsive,
     * then start recording once loading is done.
     */
    private class LoadTask extends AsyncTask {
	@Override
	    protected Object doInBackground(Object... params) {
	        return loadResources((String[])params);
	    }

	@Override
	    protected void onPostExecute(Object result) {
	        onLoadDone((String)result);
	    }

	    /**
	     * Runs on the AsyncTask worker, so decoding many bitmaps does not block the UI thread.
	     */
	    protected String loadResources(String...items) {

		// load frame list in sequence
		int talkingIdsSkin1[] = {R.drawable.talking1, R.drawable.talking2, R.drawable.talking3, R.drawable.talking4, R.drawable.talking5};
		int talkingIdsSkin2[] = {R.drawable.dressedskeltontalking1, R.drawable.dressedskeltontalking2, R.drawable.dressedskeltontalking3, R.drawable.dressedskeltontalking4, R.drawable.dressedskeltontalking5};
		if(skin==1)		  
		      talkingIds = talkingIdsSkin1;
		else if(skin==2)    
		      talkingIds = talkingIdsSkin2;
		
		int hurtIdsSkin1[] = {R.drawable.hurt1, R.drawable.hurt2, R.drawable.hurt3, R.drawable.hurt4, R.drawable.hurt5};
		int hurtIdsSkin2[] = {R.drawable.dressedskeltonhurt1, R.drawable.dressedskeltonhurt2, R.drawable.dressedskeltonhurt3, R.drawable.dressedskeltonhurt4, R.drawable.dressedskeltonhurt5,R.drawable.dressedskeltonhurt6,R.drawable.dressedskeltonhurt7,R.drawable.dressedskeltonhurt8};
		    	if(skin==1)
		    	     hurtIds = hurtIdsSkin1;
		    	else if(skin==2)
		    	     hurtIds = hurtIdsSkin2;
		    
		    	int danceIdsSkin1[] = {R.drawable.dance1, R.drawable.dance2, R.drawable.dance3, R.drawable.dance4, R.drawable.dance5, R.drawable.dance6};
		    	int danceIdsSkin2[] = { R.drawable.dressedskeltondancing1, R.drawable.dressedskeltondancing2, R.drawable.dressedskeltondancing3, R.drawable.dressedskeltondancing4,R.drawable.dressedskeltondancing5};
		    	if(skin==1)	
		    	      danceIds = danceIdsSkin1;
		    	else if(skin==2)	
		    	      danceIds = danceIdsSkin2;
		
		    	 // Talking frames are decoded first because normalFrame comes from them and is
		    	 // shown before the rest load.
		    	 talkingFrames = new Bitmap[talkingIds.length];
		    	 for (int i = 0; i < talkingIds.length; i++) 
		    	        talkingFrames[i] = BitmapFactory.decodeResource(getResources(), talkingIds[i]);

		    	 // select rest mouth
		    	 normalFrame = talkingFrames[3];
		    	 Log.i("KM", "Loaded Normal");
			// signal UI to redraw
			uiHandler.sendMessage(uiHandler.obtainMessage());
		
			Log.i("KM", "Loaded Talking");
			
			// Used for dance animation
			danceFrames = new Bitmap[danceIds.length];
			for (int i = 0; i < danceIds.length; i++) {
			    
			    danceFrames[i] = BitmapFactory.decodeResource(getResources(), danceIds[i]);
			}
			Log.i("KM", "Loaded dance");
			// Used for hurt animation
			hurtFrames= new Bitmap[hurtIds.length];
			for (int i = 0; i < hurtIds.length; i++) {
			    hurtFrames[i] = BitmapFactory.decodeResource(getResources(), hurtIds[i]);
			}
			Log.i("KM", "Loaded Hurt");
			
				if(skin==1){
				     listenFrame = BitmapFactory.decodeResource(getResources(), R.drawable.listen);
				}
				else if(skin==2){
				     listenFrame = BitmapFactory.decodeResource(getResources(), R.drawable.dressedskeltonlisten);
				}
			
			// give control to user
			recordingEnabled = true;
			// Cleared here so a restart after onStop does not carry a half-finished capture state
			// into the new RecordTask.
			pendingTalkEnd = false;
			recordingStarted = false;

			lastFrameTime = System.currentTimeMillis();
			// Set last: the handler and the touch listener treat the avatar as ready only once
			// every frame array is filled.
			loading = false;
        	return null;
        }

        protected void onLoadDone(String result) {
            // next step: Capture data.
            new RecordTask().execute(new Void[0]);            
        }
    }
    
    
    /**
     * Capture rate in Hz; playback at 22050 plays each recording twice as fast, so 2 s of speech
     * plays in 1 s.
     */
    int sampleRate = 11025;
    int playbackRate = sampleRate*2;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * recordingEnabled keeps RecordTask looping until onStop clears it; pendingTalkEnd marks one
     * quiet buffer seen during a capture; recordingStarted stays true until the second loud
     * buffer, and a quiet buffer before then discards the capture.
     */
    boolean recordingEnabled = false;
    boolean pendingTalkEnd = false;
    boolean recordingStarted = false;
    private final int modeIdle = 0, modeListen = 1, modeSpeak = 2;
    
    /**
     * Captures microphone input, detects speech by its loudness
     * and records it to the temporary file for playback.
     */
    private class RecordTask extends AsyncTask {
	@Override
	    protected Object doInBackground(Object... params) {
	        return doRecord((Void[])params);
	    }

	@Override
	    protected void onPostExecute(Object result) {
	        onRecordDone((Void)result);
	    }
	
      protected Void doRecord(Void...voids) {

	try {
	   
	    // getMinBufferSize returns bytes, but the same count is used as shorts below, so each read
	    // asks for twice the minimum in bytes.
	    int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate,
	            channelConfig, audioFormat);

	    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
	        sampleRate,
	        channelConfig, 
	        audioFormat, 
	        bufferSizeInBytes);
	    
	    int bufferElements2Rec = bufferSizeInBytes;

	    short[] sData = new short[bufferElements2Rec];
	    
	    // Stays null until the first loud buffer opens the file.
	    DataOutputStream out = null;
	    recorder.startRecording();
	    while (recordingEnabled) {
		// Sleeps in one-second steps while an animation or the post-dance wait runs, so the
		// microphone is not analysed then.
		if(talking || hurting|| dancing|| danceEnded)
		{
		    try {
			Thread.sleep(1000);
		    } catch (Throwable e) {
			// no-op
		    }
		}else if(((System.currentTimeMillis()-lastActivityTime) <1000) || ((System.currentTimeMillis()-lastEventTime) <1000))
                {
                    try {
                                Thread.sleep(1000);
                     } catch (Throwable e) {
                                        // no-op
                     }
                }
		else
		{
		 // analyze the audio sample
		    
	        int bytesRead = recorder.read(sData, 0, bufferElements2Rec);
	        int amplVal = computeAmplitude(sData, bytesRead);
	        // A zero minAmplitude means no baseline yet. For example, averaged levels of -42, -40,
	        // -38, -40 and -40 sum to -200, giving -40, which is below 0 and above -100, so -40
	        // becomes the baseline; an average at or below -100 leaves 0 and the next analysed
	        // buffer calibrates again.
	        if(minAmplitude==0){
			    // calibrate: average the amplitude of five samples taken after skipping a few buffers
			    for(int i=0; i<5; i++) 
			    {
				bytesRead = recorder.read(sData, 0, bufferElements2Rec);
			    }
			    amplVal = computeAmplitude(sData, bytesRead);
			    bytesRead = recorder.read(sData, 0, bufferElements2Rec);
			    amplVal += computeAmplitude(sData, bytesRead);
			    bytesRead = recorder.read(sData, 0, bufferElements2Rec);
			    amplVal += computeAmplitude(sData, bytesRead);
			    bytesRead = recorder.read(sData, 0, bufferElements2Rec);
			    amplVal += computeAmplitude(sData, bytesRead);
			    bytesRead = recorder.read(sData, 0, bufferElements2Rec);
			    amplVal += computeAmplitude(sData, bytesRead);
			    amplVal=amplVal/5;
			    Log.v("KM", "amplVal="+amplVal);
			    if(minAmplitude>amplVal && amplVal>-100)
				minAmplitude = amplVal;
		    }
            	// Distance from the quiet baseline in dB: with a baseline of -40, a buffer at -24
            	// gives 16, which exceeds 14 and opens a capture.
            	int diff = Math.abs(amplVal-minAmplitude);
               	Log.v("KM", "Minimum="+minAmplitude+", Diff="+diff);
        	    if (!dancing)
            {
                boolean recordingStart = false;
                if ((!recording) && (diff > 14))
                {
                    recording = true;
                    pendingTalkEnd = false;
                    recordingStart = true;
                    recordingStarted = true;
                    try
                    {
                        // FileOutputStream truncates recordFile, so each capture replaces the
                        // previous one.
                        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordFile)));
                    } catch (Exception e)
                    {
                        // no-op
                    }
                }
                else if (recordingStarted && (diff < 10))
                {
                    // Quiet while recordingStarted is still set means no second loud buffer came,
                    // so the capture is closed, never played, and the avatar reset.
                    recording = false;
                    recordingStarted = false;
                    try
                    {
                        out.close();
                    } catch (Exception e)
                    {
                        // no-op
                    }
                    needsReset = true;
                    uiHandler.sendMessage(uiHandler.obtainMessage());
                    continue;
                }

                if(recording)
                {
                    // Buffers between 10 and 12 dB above the baseline are neither written nor
                    // counted as quiet.
                    if(diff > 12)
                    {
                        // The opening buffer keeps recordingStarted; the next loud buffer clears
                        // it, after which quiet buffers lead to playback instead of a discard.
                        if(!recordingStart)
                            {
                            recordingStarted = false;
                            }
                        // The read count is in shorts; writeShort stores each as two big-endian
                        // bytes, matching readShort in PlaybackTask.
                        for (int i = 0; i < bytesRead; i++) { 
                     	    try
                            {
                     	        out.writeShort(sData[i]);
                            } catch (Exception e)
                            {
                        	
                            }
                          }
                    }
                }
                // The second quiet buffer after pendingTalkEnd is set ends the capture, since loud
                // buffers do not clear the flag in between.
                if (pendingTalkEnd && recording && (diff < 10))
                {
                    recording = false;
                    try
                    {
                        out.close();
                    } catch (Exception e)
                    {
                        // no-op
                    }
                    // Set before playback starts, so the idle task begins cycling talking frames
                    // and this loop sleeps until PlaybackTask clears it.
                    talking = true;

                    // playback capture immediately, on the pool: this loop holds the serial executor
                    new PlaybackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                else if (recording && (diff < 10))
                {
                    pendingTalkEnd = true;
                }

                sensorTime = System.currentTimeMillis();
            }
		}
		}
	    
		// Closes a capture that onStop cut short.
		try
		{
		    // When no capture was ever opened out is null, and the resulting exception is
		    // swallowed.
		    out.close();
		} catch (Exception e)
		{
		    // no-op
		}
		// Reached once onStop clears recordingEnabled, so the microphone is held for as long as
		// the loop runs.
		recorder.stop();
	        recorder.release();
	    
	} catch (Throwable t) {
	    Log.e("KM", "Recording Failed:", t);
	}
        return null;
    }

    
	protected void onRecordDone(Void result) {
	}
    }
    
    
    
    /**
     * Amplitude estimation for 16 bit samples
     * Very crude, does not discriminate voice from other sounds
     * and can't tell voices apart.
     * 
     * @param buffer
     * @param readSize
     * @return volume
     */
    int computeAmplitude(short[] buffer, int readSize) {
	double sum = 0; // accumulates energy
	double max = 0; // holds peak signal
	for (int i = 0; i < readSize; i++) {
	    
            double val = Math.abs(buffer[i]) ;
	    if (val > max) {
                max = val;
            }
            sum+=val;
	}
	// The mean absolute sample as a fraction of full scale, in dB: a mean of 3276.7 gives 0.1,
	// log10 gives -1, times 20 gives -20; a readSize of 0 yields NaN, which the int cast turns
	// into 0.
	return  (int)(20*Math.log10(sum/readSize/Short.MAX_VALUE));
    }
    
    /**
     * Plays the recorded file back at double rate in a background thread,
     * so it does not block the UI.
     */
    private class PlaybackTask extends AsyncTask {
	@Override
	    protected Object doInBackground(Object... params) {
	        return doPlayback((Void[])params);
	    }

      protected Void doPlayback(Void...voids) {
    	  
    	  // AudioTrack's minimum buffer at 22050 Hz, in bytes, sizes the stream track below.
    	  int bufferSizeInBytes = AudioTrack.getMinBufferSize(playbackRate,
                  channelConfig, audioFormat);
          // Each write sends up to a quarter of the minimum buffer size in shorts, half its
          // length in bytes.
          short[] sData = new short[bufferSizeInBytes / 4];

          AudioTrack audioTrack;
          try {
        	  DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(recordFile)));
        	  audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                      playbackRate, channelConfig, audioFormat,
                      bufferSizeInBytes, AudioTrack.MODE_STREAM);
        	  
        	  
        	  audioTrack.play();
            // Stops at the end of the file or when onStop clears running.
            while (dis.available() > 0 && running) {
            	 int i = 0;
                 // The last chunk can be shorter than sData, so only i shorts are written.
                 while(dis.available() > 0 && i < sData.length)
                   {
                            sData[i] = dis.readShort();
                            i++;
                  }
            	
            	audioTrack.write(sData, 0, i);
            	sensorTime = System.currentTimeMillis();
            }
            	try
            	{
            	    dis.close();
            	}catch(Exception e)
            	{
            	}
            		// Starts RecordTask's one-second wait after playback.
            		lastActivityTime = System.currentTimeMillis();
            		
            	try
            	{	
            	    
            	    // Holds the talking state 200 ms past the last write before the avatar resets.
            	    Thread.sleep(200);
            	}catch(Exception e)
            	{
            	}
		
		// Lets RecordTask resume listening and asks the handler to show normalFrame.
		talking = false;
		needsReset = true;
		uiHandler.sendMessage(uiHandler.obtainMessage());
        } catch (Throwable t) {
        	Log.e("KM", "Playback Failed");
        	return null;
        }
        try {
            audioTrack.stop();
            audioTrack.release();
        } catch (Throwable t) {
            // no-op
        }
        return null;
      }
    }

    @Override
    public void onStart()
    {
	super.onStart();
	// Ensures the first message after loading draws normalFrame and makes the view visible again
	// after onStop hid it.
	redrawPending = true;
	loading = true;
	running = true;
	frameTimer = new Timer(); 
	// Both tasks share frameTimer at 250 ms; each acts only on its own flags.
	frameTimer.schedule(new IdleTimerTask(), new Date(), 250);
	frameTimer.schedule(new DanceTimerTask(), new Date(), 250);
	
	// Register for accelerometer updates, if available.
        if (this.accelerometer != null) {
            sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
	
	// load frames, then start recording
	frameIndex = 0;
	// Runs on AsyncTask's serial executor; RecordTask is queued on it after loading, so its
	// endless loop occupies that executor.
	new LoadTask().execute(new String[0]);
	
    }

    
    /**
     * Stops the playback and recording threads and releases the frames.
     */
    @Override
    public void onStop()
    {
	super.onStop();
	// Ends PlaybackTask's loop; clearing recordingEnabled ends RecordTask's loop, which then
	// closes the file and releases the recorder.
	running = false;
	recordingEnabled = false;
	try
	{
	    frameTimer.cancel();
	}catch(Throwable e)
	{}
	
	try
	{
	    secondTimer.cancel();
	}catch(Throwable e)
	{}
	
	
	// Unregister sensorManager.
	try
	{
	    sensorManager.unregisterListener(this);
	}catch(Throwable e)
	{}

	try
	{
	    danceSound.pause();
	}catch(Throwable e)
	{}
	try
	{
	    danceSound.stop();
	}catch(Throwable e)
	{}
	try
	{
	    // Hidden so no recycled bitmap is drawn; onStart makes it visible again.
	    avatarView.setVisibility(View.GONE);
	}catch(Throwable e)
	{}
	normalFrame = null;
	 
	try
	{
	    // Each frame array is recycled in its own try, so a failure on one array still lets the
	    // others be freed.
	    for (int i = 0; i < talkingFrames.length; i++) {
		talkingFrames[i].recycle();
		talkingFrames[i] = null;
	    }
	}catch(Throwable e)
	{}
	
	 try
	{
	    for (int i = 0; i < hurtFrames.length; i++) {
		hurtFrames[i].recycle();
		hurtFrames[i] = null;
	    }
	}catch(Throwable e)
	{}
	 
	 try
	 {
	     for (int i = 0; i < danceFrames.length; i++) {
	 	danceFrames[i].recycle();
	 	danceFrames[i] = null;
	 	}
	 }catch(Throwable e)
	 {}
	 
	 try
	 {
	     listenFrame.recycle();
	     listenFrame = null;
	 } catch (Exception e) {
	}
    }

  
    /**
     * Called when the accelerometer sensor is updated.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
	// Readings are ignored while any animation or capture runs, so a shake cannot restart a dance
	// in progress.
	if ((event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) || (event.values.length<3) || (talking || hurting || recording || dancing)) {
            return;
        }
    	sensorTime = System.currentTimeMillis();
    	// Readings closer than 100 ms to the last handled one are skipped entirely, leaving the
    	// stored axes unchanged.
    	if (sensorTime - prevSensorTime > 100)
    	{
    		// measure time diff since the last handled reading
    		
    		long deltaTime = sensorTime - prevSensorTime;
    		prevSensorTime = sensorTime;
    		
    		// retrieve reading from current time
		accelX = event.values[0];
		accelY = event.values[1];
		accelZ = event.values[2];
		// Change in the summed axes per millisecond, scaled: a change of 12 over 125 ms gives 12 /
		// 125 * 10000 = 960, above 900, so a dance starts.
		shakeLevel = Math.abs(accelX + accelY + accelZ - prevAccelX - prevAccelY - prevAccelZ) / deltaTime * 10000.0f;
		if (shakeLevel > 900.0f)
		{
		    bored = false;
		    frameIndex = 0;
		    dancing = true;
		    // playLooped restarts the clip each time it completes until DanceTimerTask or onStop
		    // stops it.
		    danceSound.playLooped();
		}
	    
	    // save for next 
		prevAccelX = accelX;
		prevAccelY = accelY;
		prevAccelZ = accelZ;
	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	// do nothing
    }

}
