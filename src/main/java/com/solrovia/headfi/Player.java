/*
 * Connects a native playback engine to an Android AudioTrack and keeps the playback latency
 * settings in SharedPreferences. startPlayerLoop starts a max-priority thread that gives the
 * direct buffer mData to native code, sends the target latency, then calls the native play().
 * writePCMtoAudioTrack and writeSilence feed the track made by createAudioTrack, reading from that
 * same buffer or from a zeroed array. Each change to the target latency is saved, sent to native
 * code through setUserSetDelay and published to UiState. reportBufferLevel can raise the target
 * latency on its own when auto detection is enabled.
 */
package com.solrovia.headfi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Player {

    /**
     * 8192 bytes hold 4096 16-bit samples, which is 2048 stereo frames; this sizes the direct
     * buffer and both short arrays.
     */
    private static final int MAX_PCM_FRAME_SIZE_BYTES = 8192;
    Context mContext;
    Thread mPlayerThread;
    UiState mRepository;
    int mTargetLatency = DEFAULT_LATENCY;
    /**
     * Field initializers run in order, so this starts at the default of 120; it changes only
     * through setLatencyCandidate and is never saved.
     */
    int mLatencyCandidate = mTargetLatency;
    /**
     * Loaded from preferences in setContext and saved again by every setAdditionalDSPDelay call.
     */
    int mAdditionalDelay = 0;

    static final int MIN_LATENCY = 0;
    static final int DEFAULT_LATENCY = 120;
    static final int MAX_LATENCY = 400;

    /**
     * Each automatic raise already made adds this many ms to the next latency computed in
     * reportBufferLevel.
     */
    static final int LATENCY_DETECTION_STEP = 10;
    static final int LATENCY_DETECTION_ADDITIONAL_DELAY_MS = 60;

    /**
     * Minimum gap of 15 s between automatic raises; the first detection uses the 1 s interval
     * below.
     */
    static final long NORMAL_LATENCY_DETECTION_INTERVAL_NS =
            15000000000L;
    static final long INITIAL_LATENCY_DETECTION_INTERVAL_NS =
            1000000000L;
    /**
     * System.nanoTime of the last accepted automatic raise.
     */
    private long lastDetectionTime = 0;

    /**
     * Counts automatic raises since the last clearAdjustCount.
     */
    private int adjustCount = 0;
    private static final String TAG = "Player";

    /**
     * Guards startPlayerLoop against a second start until stop clears it.
     */
    boolean mPlayerRunning = false;
    /**
     * Output latency read by reflection in startPlayerLoop; it stays 0 if that lookup throws.
     */
    int mAudioLatency = 0;

    AudioTrack mAudioTrack;
    /**
     * Direct allocation lets native code address this memory, which is handed over in
     * createPlayerWithBuffer.
     */
    ByteBuffer mData = ByteBuffer.allocateDirect(MAX_PCM_FRAME_SIZE_BYTES);
    short[] writeBuffer = new short[MAX_PCM_FRAME_SIZE_BYTES / 2];
    short[] silenceBuffer = new short[MAX_PCM_FRAME_SIZE_BYTES / 2];

    public Player(Context ctx, UiState uiState) {
        for (int i = 0; i < silenceBuffer.length; i++) silenceBuffer[i] = 0;

        // Must be set before setContext, which calls mRepository.setLatency.
        mRepository = uiState;

        setContext(ctx);
    }

    private void setContext(Context context) {
        mContext = context;
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        // setTargetLatency does nothing when the stored value equals the initial 120, so the next
        // two lines push the value to native code and UiState in every case.
        setTargetLatency(settings.getInt("com.solrovia.headfi.TARGETLATENCY", Player.DEFAULT_LATENCY));
        setUserSetDelay(mTargetLatency);
        mRepository.setLatency(mTargetLatency);
        setAdditionalDSPDelay(settings.getInt("com.solrovia.headfi.ADDITIONAL_LATENCY", 0));
    }

    static {
        // Native methods of this class throw UnsatisfiedLinkError unless this library has loaded.
        System.loadLibrary("HeadFiAndroidPlayer");
    }


    public void cleanupAudioTrack() {
    }

    public boolean createAudioTrack(int sampleRate, int bufferSize) {
        // An existing track is reused, so a later call with other arguments does not rebuild it.
        if(mAudioTrack != null)
            return true;

        try {
            AudioTrack.Builder builder = new AudioTrack.Builder();
            // bufferSize is taken in KiB: a value of 16 asks for a 16384-byte buffer.
            builder.setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(
                            AudioAttributes.USAGE_MEDIA).setContentType(
                            AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(
                    new AudioFormat.Builder().setEncoding(
                            AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(
                            AudioFormat.CHANNEL_OUT_STEREO).build()).setBufferSizeInBytes(
                    bufferSize * 1024).setTransferMode(AudioTrack.MODE_STREAM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setPerformanceMode(
                    AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            mAudioTrack = builder.build();

            Logger.debug(TAG, "sampleRate = " + mAudioTrack.getSampleRate());
            Logger.debug(TAG, "bufferSizeInFrames = " + mAudioTrack.getBufferSizeInFrames());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Logger.debug(TAG, "performance mode = " + mAudioTrack.getPerformanceMode());
            // The track starts playing at once, so streaming writes are heard as soon as they
            // arrive.
            mAudioTrack.play();
        } catch (UnsupportedOperationException e){
            Logger.error(TAG, "failed to create AudioTrack");
            return false;
        }
        return true;
    }

    public native void play();
    public native void stopPlayer();
    public native void deletePlayer();

    public int writePCMtoAudioTrack(int bufsize) {
        int count, retVal;

        // Reads all 4096 shorts from the buffer's position, which requires at least 8192 bytes
        // remaining, even when fewer are then written.
        mData.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(writeBuffer);
        // Converts bytes to 16-bit samples: 4096 bytes become 2048 shorts.
        count = bufsize / 2; // size is in byte, stereo, 16bits
        retVal = mAudioTrack.write(writeBuffer, 0, count);
        // Shorts become stereo frames, so 2048 written shorts are reported as 1024; negative error
        // codes pass through unchanged.
        if (retVal > 0) // return size is also in short
            retVal = retVal / 2;

        return retVal;
    }

    public int writeSilence(int bufsize) {
        int silentWritten = 0;
        int silentSize = 0;
        // Example: 10000 bytes gives 5000 shorts, written as 4096 and then 904, and the method
        // returns 2500 frames.
        int silentLeft = bufsize / 2; // size is in byte, stereo, 16bits
        int retVal = 0;

        while (silentLeft > 0) {
            // A chunk never exceeds the silence array length, so the write never reads past it.
            silentSize = (silentLeft > silenceBuffer.length) ? silenceBuffer.length : silentLeft;
            retVal = mAudioTrack.write(silenceBuffer, 0, silentSize);

            if (retVal > 0) {
                silentWritten += retVal;
                silentLeft -= retVal;
            } else {
                // A write of zero or an error code ends the loop; that value becomes the result.
                break;
            }
        }

        // A byte count below 2 skips the loop and returns 0.
        if (retVal > 0) // retVal is in short
            retVal = silentWritten / 2;

        return retVal;
    }

    public long getAudioTrackTimestamp() {
        // Returns 0 both when no track exists and when the track has no timestamp yet.
        if (mAudioTrack == null) return 0;
        AudioTimestamp audioTimestamp = new AudioTimestamp();
        if (!mAudioTrack.getTimestamp(audioTimestamp))
            return 0;

        return audioTimestamp.nanoTime;
    }

    public int getUnderrunCount() {
        // Reports 0 before the track exists.
        return mAudioTrack == null ? 0 : mAudioTrack.getUnderrunCount();
    }

    public void clearAdjustCount() {
        // Resets the growing ms term so the next automatic latency ignores earlier raises.
        adjustCount = 0;
    }

    public void reportBufferLevel(int bufferLevel, boolean firstDetection) {
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        // Auto detection is off unless the preference is set.
        if (!settings.getBoolean("com.solrovia.headfi.AUTO_DETECTION", false))
            return;

        long autoLatencyDetectionInterval = firstDetection ?
                INITIAL_LATENCY_DETECTION_INTERVAL_NS : NORMAL_LATENCY_DETECTION_INTERVAL_NS;

        // Example: bufferLevel -73 with one earlier raise gives 60 + 73 + 10 = 143.
        int newLatency = LATENCY_DETECTION_ADDITIONAL_DELAY_MS + (-1) * bufferLevel +
                adjustCount * LATENCY_DETECTION_STEP;
        // Integer division truncates, so 143 becomes 140.
        newLatency = newLatency / 5 * 5;  // round to multiple of 5

        long currentTime = System.nanoTime();
        // A raise needs the interval to have passed, a value above the current target and a value
        // below 400; the latency is never lowered here.
        if (currentTime - autoLatencyDetectionInterval > lastDetectionTime
                && newLatency > getTargetLatency() && newLatency < Player.MAX_LATENCY) {
            Log.d(TAG, "update audio latency: no.adjusted: " + adjustCount + ", current: " +
                    getTargetLatency() + ", next: " + newLatency);

            Intent intent = new Intent("com.solrovia.headfi.ACTION_LATENCY_AUTO_DETECTION");
            intent.putExtra("com.solrovia.headfi.EXTRA_PREVIOUS_LATENCY", getTargetLatency());
            intent.putExtra("com.solrovia.headfi.EXTRA_NEW_LATENCY", newLatency);
            // Announces the old and new latency before the change is applied.
            mContext.sendBroadcast(intent);

            setTargetLatency(newLatency);
            adjustCount ++;
            lastDetectionTime = currentTime;
        }
    }

    public int getTargetLatency() {
        return mTargetLatency;
    }

    public int getLatencyCandidate() {
        return mLatencyCandidate;
    }

    public void setLatencyCandidate(int latencyCandidate) {
        mLatencyCandidate = latencyCandidate;
    }

    public int getAdditionalDelay() {
        return mAdditionalDelay;
    }

    public void setTargetLatency(int targetLatency) {
        // Writes to preferences, native code and UiState only when the value actually changes.
        if (mTargetLatency != targetLatency) {
            mTargetLatency = targetLatency;

            SharedPreferences settings = mContext.getSharedPreferences(
                    "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("com.solrovia.headfi.TARGETLATENCY", mTargetLatency);
            // commit writes synchronously on the calling thread.
            editor.commit();

            setUserSetDelay(mTargetLatency);
            mRepository.setLatency(mTargetLatency);
        }
    }

    public void setAdditionalDSPDelay(int delay) {
        mAdditionalDelay = delay;

        SharedPreferences settings = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("com.solrovia.headfi.ADDITIONAL_LATENCY", mAdditionalDelay);
        editor.commit();
    }

    public int getMinLatency() {
        return MIN_LATENCY;
    }

    public int getMaxLatency() {
        return MAX_LATENCY;
    }

    public native void setMute(boolean mute);
    public native boolean isMute();
    public native boolean createPlayerWithBuffer(ByteBuffer buff);

    public native void setUserSetDelay(int delay);

    public void startPlayerLoop() {
        // A repeated call is ignored while the flag is set.
        if (mPlayerRunning)
            return;
        mPlayerRunning = true;

        AudioManager am = (AudioManager)mContext.getSystemService(
                Context.AUDIO_SERVICE);
        try {
            Class<?> amclass = am.getClass();
            // getOutputLatency is looked up by name through reflection; any failure is logged and
            // leaves mAudioLatency unchanged.
            mAudioLatency = ((Integer) amclass.getMethod("getOutputLatency",
                    int.class).invoke(am, AudioManager.STREAM_MUSIC)).intValue();
            Logger.debug(TAG, "target latency = " + mAudioLatency);
        } catch (Exception e) {
            Logger.error(TAG, "getLatency exception!", e);
        }

        // A new thread is made only if none exists or the previous one has finished.
        if (mPlayerThread == null || !mPlayerThread.isAlive()) {
            mPlayerThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The native side receives the buffer and the delay before play() is
                            // called.
                            createPlayerWithBuffer(mData);
                            setUserSetDelay(mTargetLatency);
                            play();
                        }
                    }
            );
            mPlayerThread.setPriority(Thread.MAX_PRIORITY);
            Logger.error(TAG, "mPlayerThread state: " + mPlayerThread.getState());

            mPlayerThread.start();
        }
    }

    public void stop() {
        // Only clears the flag so a later startPlayerLoop can run; it does not touch the thread or
        // the track.
        mPlayerRunning = false;
    }

}
