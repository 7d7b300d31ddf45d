/*
 * Plays one audio source through an Android MediaPlayer, taking a file under the app data "media"
 * folder when it exists and otherwise a URL that matches a pattern. load builds the player and
 * prepares it asynchronously; onPrepared marks it READY three seconds later and may start playback
 * at the stored seek position. onBufferingUpdate, onCompletion and onError move mCurrentState,
 * which play, pause, stop, seekTo and the getters check before touching the player. A
 * ReentrantLock created in init guards most player access, so init must run before load or unload.
 * unload releases the player and sets the state back to NOT_READY.
 */
package com.bradavan.ar.rendering.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class plays an audio from the local media folder or from a url through a MediaPlayer.
 * It tracks the playback and buffering state.
 */

public class AudioPlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sentinel for play: a seek position of -1 means no seek, except that a looping track at
     * REACHED_END is rewound to 0.
     */
    public static final int CURRENT_POSITION = -1;
    private MediaPlayer mMediaPlayer = null;
    private int mCurrentBufferingPercentage = 0;
    private String mAudioName = "";
    private Activity mParentActivity = null;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    private boolean mShouldPlayImmediately = false;
    private boolean mShouldLoop = false;
    private boolean mShouldPlayOnce = false;
    private boolean mHasPlayedOnce = false;
    /**
     * Stored by load, used once by the delayed onPrepared task, then set to 0.
     */
    private int mSeekPosition = CURRENT_POSITION;//seek

    /**
     * Created only in init; every method that locks needs init to have run first.
     */
    private ReentrantLock mMediaPlayerLock = null;

    /**
     * The state to restore when buffering reaches 100 percent; it is captured only on entering
     * BUFFERING.
     */
    private MEDIA_STATE mStateBeforeBuffering = MEDIA_STATE.READY;


    public void SetShouldPlayImmediately(boolean autoPlay)
    {
        mShouldPlayImmediately = autoPlay;
    }

    public void SetShouldPlayOnce(boolean playOnce)
    {
        mShouldPlayOnce = playOnce;
    }

    /**
     * Touches mMediaPlayer directly, so it needs a loaded player (after load, before unload).
     * mShouldLoop is also read by play to rewind a finished track.
     */
    public void SetLooping(boolean looping){
        mMediaPlayer.setLooping(looping);
        mShouldLoop = looping;
    }



    /**
     * Same precondition as SetLooping; onCompletion relies on it to tell a looping track from a
     * finished one.
     */
    public boolean isLooping(){
        return mMediaPlayer.isLooping();
    }


    public boolean ReachedEnd() {
        return mCurrentState == MEDIA_STATE.REACHED_END;
    }

    public boolean init(Activity activity)
    {
        mParentActivity = activity;
        mMediaPlayerLock = new ReentrantLock();
        return true;
    }

    public boolean deinit()
    {
        unload();
        return true;
    }

    @SuppressLint("NewApi")
    public boolean load(String audioPath, String audioUrl, boolean playImmediately, int seekPosition)
    {
        mMediaPlayerLock.lock();
        // A new player is built only when none exists and the state is not READY; otherwise this
        // logs and returns false. unload nulls the player, which allows a later load.
        if (mCurrentState != MEDIA_STATE.READY && mMediaPlayer == null)
        {
            try{
                Log.e("Bradavan AR Video", "Loading video:"+audioPath);
                mMediaPlayer = new MediaPlayer();
                // The local copy wins over the URL: audioPath is resolved against the media folder
                // first.
                final File mediaFolder = new File(RecognitionManager.getAppDataPath(mParentActivity),"media");
                final File localFile = new File(mediaFolder, audioPath);
                if(localFile.exists())
                {
                    mAudioName = localFile.getAbsolutePath();
                    mMediaPlayer.setDataSource(mAudioName);
                } else {
                    Pattern urlPat = Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)[a-z0-9-]+(\\.[a-z0-9-]+)+((:[0-9]+)|)+([/?].*)?$");
                    Matcher m = urlPat.matcher(audioUrl);
                    if(m.find()) {
                        mAudioName = audioUrl;
                        mMediaPlayer.setDataSource(mAudioName);
                    }
                }
                mMediaPlayer.prepareAsync();

                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Read later by onPrepared to decide whether playback starts by itself.
                mShouldPlayImmediately = playImmediately;

            }catch (Exception e){
                Log.e("Bradavan AR Video", "Error while creating the MediaPlayer: " + e.toString());
                // The failed player is released, so a later load can build a new one.
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = null;
                mCurrentState = MEDIA_STATE.ERROR;
                mMediaPlayerLock.unlock();
                e.printStackTrace();
                return false;
            }

            // Kept for onPrepared, which passes it to play when auto-play is on.
            mSeekPosition = seekPosition;

            mMediaPlayerLock.unlock();
            return true;
        }
        else
        {
            Log.e("Bradavan AR Video", "Already loaded");
            mMediaPlayerLock.unlock();
            return false;
        }
    }

    /**
     * stop is wrapped because it throws in some player states; release must still run. The state
     * is set to NOT_READY after the lock is released.
     */
    public boolean unload()
    {
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                Log.e("Bradavan AR Video", "Could not start playback");
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayerLock.unlock();
        mCurrentState = MEDIA_STATE.NOT_READY;
        return true;
    }

    /**
     * While PLAYING, a position of 1 ms or less is reported as NOT_READY, so callers such as
     * Audio.isAudioPlayingorNotReady see playback that has not really begun. Any exception from
     * the player is ignored, and the stored state is returned.
     */
    public MEDIA_STATE getStatus()
    {
        try{
            if (mMediaPlayer != null && mCurrentState == MEDIA_STATE.PLAYING && mMediaPlayer.getCurrentPosition() <=1 )
                return MEDIA_STATE.NOT_READY;
        }catch (Exception e){

        }

        return mCurrentState;
    }


    //return length in seconds
    public float getLength()
    {
        // The duration in ms is divided as an int, so 125400 ms gives 125. The result is -1 before
        // preparation, after an error, or with no player.
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return -1;

        mMediaPlayerLock.lock();
        int length = -1;
        if (mMediaPlayer != null) {
            length = mMediaPlayer.getDuration() / 1000;
        }
        mMediaPlayerLock.unlock();
        return length;
    }

    public boolean play(int seekPosition)
    {
        // Guards against calling the player before prepare completes or after an error, when
        // MediaPlayer calls would be invalid.
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
        {
            Log.e("Bradavan AR Video", "Cannot play this video if it is not ready");
            return false;
        }

        mMediaPlayerLock.lock();
        // An explicit position always seeks. With CURRENT_POSITION, only a finished track with
        // looping on is rewound to 0; otherwise it resumes where it stopped.
        if (seekPosition != CURRENT_POSITION) {
            try{
                mMediaPlayer.seekTo(seekPosition);
            }catch (Exception e){
                Log.e("Bradavan AR Video", "Could not seek to position");
            }
        } else if(mCurrentState == MEDIA_STATE.REACHED_END && mShouldLoop) {
            try{
                mMediaPlayer.seekTo(0);
            }catch (Exception e){
                Log.e("Bradavan AR Video", "Could not seek to position");
            }
        }

        // With play-once on, start is skipped once the audio has played to its end.
        if (!mHasPlayedOnce || !mShouldPlayOnce) {
            // When play-once is set and the track has already ended, start is skipped and the
            // method still returns true with the state unchanged.
            try{
                mMediaPlayer.start();
            } catch (Exception e){
                mMediaPlayerLock.unlock();
                Log.e("Bradavan AR Video", "Could not start playback");
                return false;
            }
            mCurrentState = MEDIA_STATE.PLAYING;
        }


        mMediaPlayerLock.unlock();

        return true;
    }

    /**
     * Returns false unless the player reports that it is actually playing, so pausing a READY or
     * BUFFERING player changes nothing.
     */
    public boolean pause()
    {
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return false;

        mMediaPlayerLock.lock();
        boolean result = false;
        if ((mMediaPlayer != null) && mMediaPlayer.isPlaying())
        {
            try{
                mMediaPlayer.pause();
            } catch (Exception e){
                mMediaPlayerLock.unlock();
                Log.e("Bradavan AR Video", "Could not pause playback");
                return false;
            }
            mCurrentState = MEDIA_STATE.PAUSED;
            result = true;
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    public boolean stop()
    {
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return false;

        mMediaPlayerLock.lock();
        boolean result = false;
        if (mMediaPlayer != null)
        {
            // STOPPED is set before the call, so the state changes even if stop throws and only
            // gets logged.
            mCurrentState = MEDIA_STATE.STOPPED;
            try{
                mMediaPlayer.stop();
            } catch (Exception e){
                Log.e("Bradavan AR Video", "Could not stop playback");
            }
            result = true;
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    public boolean seekTo(int millis)
    {
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return false;

        mMediaPlayerLock.lock();
        boolean result = false;
        if (mMediaPlayer != null)
        {
            try{
                mMediaPlayer.seekTo(millis);
            } catch (Exception e){
                Log.e("Bradavan AR Video", "Could not seek to position");
            }
            result = true;
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    /**
     * Returns -1 in NOT_READY or ERROR, so callers such as Audio keep -1 as their saved position
     * in that case.
     */
    public int getCurrentPosition()
    {
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return -1;

        mMediaPlayerLock.lock();
        int currentPos = -1;
        if (mMediaPlayer != null)
        {
            currentPos = mMediaPlayer.getCurrentPosition();
        }
        mMediaPlayerLock.unlock();

        return currentPos;
    }

    public boolean setVolume(float leftVolume)
    {
        if (mCurrentState == MEDIA_STATE.NOT_READY
                || mCurrentState == MEDIA_STATE.ERROR)
            return false;

        mMediaPlayerLock.lock();
        boolean result = false;
        if (mMediaPlayer != null)
        {
            // The single value sets both the left and right channels.
            mMediaPlayer.setVolume(leftVolume, leftVolume);
            result = true;
        }
        mMediaPlayerLock.unlock();

        return result;
    }

    public int getCurrentBufferingPercentage()
    {
        return mCurrentBufferingPercentage;
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        Log.d("BradavanARSDK","onBufferingUpdate " + percent);

        mMediaPlayerLock.lock();
        // Callbacks from a player that has since been replaced or released are ignored.
        if (mMediaPlayer != null && mp == mMediaPlayer)
        {
            mCurrentBufferingPercentage = percent;

            // Example: from PLAYING, an update of 30 saves PLAYING and switches to BUFFERING, 70
            // keeps BUFFERING without overwriting the saved state, and 100 restores PLAYING.
            if (mCurrentBufferingPercentage < 100)
            {
                if (mCurrentState != MEDIA_STATE.BUFFERING)
                {
                    mStateBeforeBuffering = mCurrentState;
                }

                mCurrentState = MEDIA_STATE.BUFFERING;
            }
            else
            {
                mCurrentState = mStateBeforeBuffering;
            }
        }
        mMediaPlayerLock.unlock();

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // A looping player keeps its state. Otherwise the track is marked ended, and
        // mHasPlayedOnce is set; nothing here clears it, not even unload.
        if(!isLooping()) {
            mCurrentState = MEDIA_STATE.REACHED_END;
            mHasPlayedOnce = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Only errors from the current player are handled; returning false leaves others to
        // MediaPlayer's default handling.
        if(mp == mMediaPlayer)
        {
            String error = "";
            switch (what)
            {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    error = "The video is streamed and its container is not valid for progressive playback";
                    break;

                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    error = "Media server died";
                    break;

                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    error = "Unspecified media player error";
                    break;

                default:
                    error = "Unknown error " + what;

            }

            Log.e("Bradavan AR Video", "Error while opening the file. Unloading the media player (" +
                    error + ", " + extra + ")");
            // unload sets NOT_READY, so ERROR must be assigned after it to survive.
            unload();

            mCurrentState = MEDIA_STATE.ERROR;

            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {

        // the player is marked ready after a fixed delay
        Handler h = new Handler();
        // The Handler is tied to the looper of the thread that delivers this callback, so the task
        // runs there after 3000 ms. The state stays as it was until then, so play and the getters
        // still refuse while it is NOT_READY.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A player unloaded or failed in the meantime is no longer this audio's.
                if (mp != mMediaPlayer) return;
                mCurrentState = MEDIA_STATE.READY;
                if (mShouldPlayImmediately)
                {
                    // Starts at the position stored by load; a value of -1 resumes without
                    // seeking.
                    play(mSeekPosition);
                }

                mSeekPosition = 0;
            }
        }, 3000);
    }

}
