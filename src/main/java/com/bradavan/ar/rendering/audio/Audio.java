package com.bradavan.ar.rendering.audio;

import android.app.Activity;

import com.bradavan.ar.rendering.video.TexturePlayback;

/**
 * This class handles an audio track by using an ExoPlayback helper.
 */
public class Audio {


    /** audio creation parameters **/
    public boolean mWasPlaying;//the state of the audio before a pause occurs
    public boolean mPlayOnStart;//a flag to indicate if the audio should play when it is loaded
    public Activity mActivity;//activity passed to the playback helper
    public String mMediaUrl;
    public String mMediaId;
    public String mMediaSource;
    private ExoPlayback mAudioPlayerHelper;//the exo audio helper

    public String mAudioID;//the audio id
    public String mSceneID;//the scene id which is hold by the audio
    private long mSeekPosition;//the audio playback position

    public boolean mActive;//if the audio is active
    public boolean isPlaying;//a flag to check if the ExoPlayer is playing an audio
    public boolean mLoadRequested;//a flag to check if the ExoPlayer has to load an audio

    private boolean mLooping;
    private boolean mRestartOnDetection;

    /**
     * Starts with no helper, so every helper-dependent method is a no-op until init() runs; a seek
     * position of -1 marks "no saved position".
     */
    public Audio()
    {
        mAudioPlayerHelper = null;
        mMediaId = "";
        mMediaUrl = "";
        mMediaSource = "";
        mActive = false;
        isPlaying = false;
        mActivity = null;
        mLoadRequested = false;
        mAudioID = "";
        mSceneID = "";
        mSeekPosition = -1;
        mLooping = false;
        mRestartOnDetection = false;
    }

    /**
     * Compares with mMediaSource, not mMediaUrl or mMediaId; mMediaSource is only ever set to ""
     * in this class, so a non-empty path never matches unless a caller assigns the field.
     */
    public boolean isPlayingAudio(String path)
    {
        return mMediaSource.compareTo(path) == 0;
    }


    /**
     * mWasPlaying is set from mPlayOnStart too, because the next load passes mWasPlaying as the
     * autoplay flag.
     */
    public void setData(int seekPosition, boolean playOnStart)
    {
        mSeekPosition = seekPosition;
        mWasPlaying = playOnStart;
        mPlayOnStart = playOnStart;
    }

    /**
     * Reset the audio playback and waits for a new audio creation
     * @param mediaId the media id
     * @param mediaUrl the media url
     */
    public void reset(String mediaId, String mediaUrl)
    {
        // The old helper is deinitialised and dropped before a new one is built, so only one
        // helper is alive at a time; reuses the current mActivity, which must already be set.
        close();
        init(mediaId, mediaUrl, mActivity);
        // Restarts from position 0 but keeps the previous play-on-start choice.
        setData(0, mPlayOnStart);
    }

    /**
     * Inits the Audio with the data details
     * @param mediaId the media id
     * @param mediaUrl the media url
     * @param activity the parent activity
     */
    public void init(String mediaId, String mediaUrl, Activity activity)
    {
        mAudioPlayerHelper = new ExoPlayback();
        mAudioPlayerHelper.init(activity);
        mActivity = activity;
        mMediaId = mediaId;
        mMediaUrl = mediaUrl;
        mActive = true;

        //create the audio
        mLoadRequested = true;
    }

    /**
     * Pauses the audio when the activity is paused
     */
    public void pause_activity()
    {
        if(isPlaying) {
            // Position and playing state are read before unload(), which discards the player they
            // come from.
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);//remember if it was playing
            if (mAudioPlayerHelper != null) {
                mAudioPlayerHelper.unload();
                // Marks the audio for reload, so the next checkReload() restores it at the saved
                // position and with the saved play state.
                mLoadRequested = true;
            }
            isPlaying = false;
        }
    }


    /**
     * Loads the audio if a load was requested
     */
    public void createAudioSurface()
    {
        if (mAudioPlayerHelper != null && (mLoadRequested))
        {
            // Passes mWasPlaying as the autoplay flag and mSeekPosition as the start, so a paused
            // audio resumes where it stopped.
            mAudioPlayerHelper.load(mMediaId, mMediaUrl, mWasPlaying, mSeekPosition);
            mLoadRequested = false;
        }
    }



    /**
     * Checks if the ExoPlayer has to reload the content
     */
    public void checkReload()
    {
        if (mAudioPlayerHelper != null && (mLoadRequested))
        {
            mAudioPlayerHelper.load(mMediaId, mMediaUrl, mWasPlaying, mSeekPosition);
            mLoadRequested = false;
        }
    }

    /**
     * Pauses the audio if it is playing or buffering
     */
    public void pause_audio()
    {
        // BUFFERING is included so a pause during buffering still sticks and the position is kept.
        if(mAudioPlayerHelper != null && (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.BUFFERING))
        {
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mAudioPlayerHelper.pause();
        }
    }


    /**
     * Checks if the audio is playing
     * @return true if the audio is playing otherwise false
     */
    public boolean isAudioPlaying()
    {
        // Only PLAYING counts; BUFFERING, and the NOT_READY reported while playback has not yet
        // advanced, return false.
        return (mAudioPlayerHelper != null && mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
    }

    /**
     * Checks if the audio is playing or it is not prepared
     * @return true if the audio is playing or it is not prepared otherwise false
     */
    public boolean isAudioPlayingorNotReady()
    {
        return (mAudioPlayerHelper != null && (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY));
    }

    /**
     * Toggles the playback: starts it when ready, paused, stopped or ended, pauses it when playing,
     * reloads it after an error
     */
    public void play() {
        if (mAudioPlayerHelper != null) {
            if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY
                    || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END) {

                // Playback restarts from 0 after it ends, or on every call when
                // restart-on-detection is set; otherwise it resumes from the saved position.
                if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END || mRestartOnDetection) {
                    mSeekPosition = 0;
                }
                mAudioPlayerHelper.play(mSeekPosition);

            } else if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {
                mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
                mAudioPlayerHelper.pause();
            } else if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR) {
                // After an error the media is reloaded instead of played, because the player
                // behind it is gone.
                mLoadRequested = true;
                checkReload();
            }
        }
    }

    /**
     * Updates the playback state
     */
    public boolean update() {

        if (mAudioPlayerHelper != null) {
            if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
            {
                // Reapplies the wanted looping only while playing, so a helper that has changed
                // its looping state is brought back to mLooping.
                if((mLooping && !mAudioPlayerHelper.isLooping()) || (!mLooping && mAudioPlayerHelper.isLooping())){
                    mAudioPlayerHelper.SetLooping(mLooping);
                }
            }
          // Returns true whenever a helper exists, whether or not anything changed.
          return true;
        }
        return false;
    }


    /**
     * returns the audio object
     * @return the @ExoPlayback object
     */
    public ExoPlayback getAudio()
    {
        return mAudioPlayerHelper;
    }

    /**
     * Deinit and close the audio
     */
    public void close()
    {
        if(mAudioPlayerHelper != null) mAudioPlayerHelper.deinit();
        mAudioPlayerHelper = null;
        // -1 again means "no saved position", as in the constructor.
        mSeekPosition = -1;
        mWasPlaying = false;
    }


    /**
     * Sets the data from the saved state
     * @param seekPosition the playback position
     * @param wasPlaying if the audio was playing
     */
    public void resume(int seekPosition, boolean wasPlaying)
    {
        mSeekPosition = seekPosition;
        mWasPlaying = wasPlaying;
    }

    /**
     * Pauses the current audio
     */
    public void pause()
    {
        if(mAudioPlayerHelper != null) {

            // pause() runs first, so the status read below is normally PAUSED and mWasPlaying ends
            // up false unless the pause failed.
            mAudioPlayerHelper.pause();
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);//remember if it was playing
            mAudioPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
        }
    }

    /**
     * Stops the current audio
     */
    public void stop()
    {
        if(mAudioPlayerHelper != null) {

            // As with pause(), stopping first means mWasPlaying records the post-stop state.
            mAudioPlayerHelper.stop();
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);//remember if it was playing
            isPlaying = false;
        }
    }


    /**
     * Returns if the audio has reached the end
     * @return true if the audio has reached the end
     */
    public boolean ReachedEnd() {
        // Throws if called before init() or after close().
        return mAudioPlayerHelper.ReachedEnd();
    }

    /**
     * Sets the looping for the audio
     * @param looping the looping status
     */
    public void SetLooping(boolean looping){
        mLooping = looping;
        // The flag is kept even without a helper so update() can apply it later.
        if(mAudioPlayerHelper != null)  mAudioPlayerHelper.SetLooping(looping);
    }


    /**
     * Sets the state to restart playback when new detection is found
     * @param restartOnDetection true to restart playback on a new detection
     */
    public void SetRestartOnDetection(boolean restartOnDetection){
        mRestartOnDetection = restartOnDetection;
    }

    /**
     * Get if the playback has to restart when a new detection is found
     * @return true if the playback restarts on a new detection
     */
    public boolean RestartOnDetection(){
        return mRestartOnDetection;
    }

    /**
     * Sets the audio to play once
     * @param play true to play the audio only once
     */
    public void SetPlayOnlyOnce(boolean play)
    {
        // Has no effect before init(); the setting is not kept for a helper created later.
        if(mAudioPlayerHelper != null)mAudioPlayerHelper.SetShouldPlayOnce(play);
    }

    /**
     * Seeks to a position
     * @param seek the position to seek to
     */
    public void SeekTo(long seek)
    {
        // Throws if called before init() or after close().
        mAudioPlayerHelper.seekTo(seek);
    }
}
