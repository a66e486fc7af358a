/*
 * Robolectric unit tests that drive Player directly. They cover its native loop writing a tone and
 * then silence, track creation, PCM and silence writes, the stored target latency, and the
 * buffer-report rules that raise the latency. Speaker replaces the player's track so a test can
 * record each write and force short or failing writes. JUnit builds a new PlayerTest for each
 * test, so each test gets a fresh Player and UiState over the same preferences file. The @After
 * method unmutes and stops the player and joins its thread, so a running loop never keeps writing
 * during a later test.
 */
package com.solrovia.headfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file Player writes to, so tests can seed flags and read back stored values.
     */
    private final SharedPreferences preferences =
            context.getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
    private final UiState uiState = new UiState();
    /**
     * With nothing stored for it, this player's target latency starts at 120, as the latency test
     * checks.
     */
    private final Player player = new Player(context, uiState);

    /**
     * The device's audio output: keeps what is written and accepts at most accept shorts a write
     * (a negative accept is an error code).
     */
    private static class Speaker extends AudioTrack {
        /**
         * Copies of each written slice in call order; guarded by the object's monitor because the
         * player thread adds while the test reads through writes().
         */
        final List<short[]> writes = new ArrayList<>();
        /**
         * Integer.MAX_VALUE accepts every request, a smaller positive value gives a partial write,
         * and a negative value is returned as the error code.
         */
        int accept = Integer.MAX_VALUE;

        Speaker() {
            // A real 48000 Hz 16-bit stereo streaming track with a 16384-byte buffer, so calls the
            // class does not override act on a valid track.
            super(new AudioAttributes.Builder().build(), new AudioFormat.Builder().setSampleRate(48000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(), 16384, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }

        @Override
        public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
            // Example: accept 3000 with a 4096-short request returns 3000; accept -6 returns -6.
            int written = Math.min(accept, sizeInShorts);
            // Math.max keeps the copy range non-negative when accept is an error code, so a failed
            // write records an empty array instead of making copyOfRange throw.
            writes.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + Math.max(written, 0)));
            return written;
        }

        @Override
        public boolean getTimestamp(AudioTimestamp timestamp) {
            // Fixed value lets the test check that getAudioTrackTimestamp reads nanoTime from the
            // track.
            timestamp.nanoTime = 777;
            return true;
        }

        @Override
        public int getUnderrunCount() {
            // Fixed count lets the test check that getUnderrunCount asks the track.
            return 3;
        }

        synchronized List<short[]> writes() {
            // Returns a snapshot so the test can iterate while the player thread keeps adding.
            return new ArrayList<>(writes);
        }
    }

    @After
    public void stopPlayer() throws InterruptedException {
        player.setMute(false);
        player.stop();
        if (player.mPlayerThread != null) {
            // Waits at most two seconds for the loop thread to end after stop.
            player.mPlayerThread.join(2000);
        }
    }

    @Test
    public void nativePlayerWritesItsToneFromTheSharedBufferAndSilenceWhileMuted() throws Exception {
        // With no track set yet, both getters return 0.
        assertEquals(0, player.getAudioTrackTimestamp());
        assertEquals(0, player.getUnderrunCount());
        Speaker speaker = new Speaker();
        // Set before startPlayerLoop so the loop writes into the recording track.
        player.mAudioTrack = speaker;
        player.startPlayerLoop();
        Thread.sleep(300);
        List<short[]> tone = speaker.writes();
        assertFalse(tone.isEmpty());
        // 1920 shorts is 960 stereo frames, which is 20 ms at 48000 Hz.
        assertEquals(1920, tone.get(0).length);
        // Two sample positions are checked so a tone that is zero at index 0 still passes.
        assertTrue(tone.get(0)[0] != 0 || tone.get(0)[60] != 0);

        player.setMute(true);
        // The first 100 ms after muting is skipped, because a chunk written before the mute took
        // effect may still contain tone.
        Thread.sleep(100);
        int muted = speaker.writes().size();
        Thread.sleep(200);
        List<short[]> silence = speaker.writes().subList(muted, speaker.writes().size());
        assertFalse(silence.isEmpty());
        for (short[] chunk : silence) {
            // Silence must equal an all-zero array of the same length.
            assertTrue(Arrays.equals(new short[chunk.length], chunk));
        }
        assertEquals(777, player.getAudioTrackTimestamp());
        assertEquals(3, player.getUnderrunCount());
    }

    @Test
    public void createAudioTrackMakesOneStreamingTrack() {
        assertTrue(player.createAudioTrack(48000, 16));
        AudioTrack track = player.mAudioTrack;
        assertEquals(48000, track.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, track.getChannelConfiguration());
        // A second call with other arguments still returns true but keeps the first track.
        assertTrue(player.createAudioTrack(44100, 8));
        assertEquals(track, player.mAudioTrack);
    }

    @Test
    public void writePcmWritesHalfTheBytesAsShortsAndReturnsFramesOrTheError() {
        Speaker speaker = new Speaker();
        player.mAudioTrack = speaker;
        // Four little-endian shorts (8 bytes) go into the shared buffer mData that
        // writePCMtoAudioTrack reads.
        player.mData.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(new short[] {1, -2, 3, -4});
        // 8 bytes become 4 shorts, which is 2 stereo frames.
        assertEquals(2, player.writePCMtoAudioTrack(8));
        assertTrue(Arrays.equals(new short[] {1, -2, 3, -4}, speaker.writes().get(0)));

        speaker.accept = -6;
        // A negative write result is passed back unchanged.
        assertEquals(-6, player.writePCMtoAudioTrack(8));
    }

    @Test
    public void writeSilenceWritesInChunksAndStopsAtTheFirstFailedWrite() {
        Speaker speaker = new Speaker();
        player.mAudioTrack = speaker;
        // 20000 bytes are 10000 shorts, written in chunks of 4096, 4096 and 1808, and returned as
        // 5000 frames.
        assertEquals(5000, player.writeSilence(20000));
        List<Integer> sizes = new ArrayList<>();
        speaker.writes().forEach(chunk -> sizes.add(chunk.length));
        assertEquals(List.of(4096, 4096, 1808), sizes);

        speaker.accept = 3000;
        // The return still counts 5000 frames when the track accepts at most 3000 shorts a call.
        assertEquals(5000, player.writeSilence(20000));
        // One byte is less than a short, so nothing counts as written.
        assertEquals(0, player.writeSilence(1));

        speaker.accept = -3;
        // A negative result from the track is returned as is.
        assertEquals(-3, player.writeSilence(20000));
    }

    @Test
    public void targetLatencyIsStoredAndPublishedOnlyWhenItChanges() {
        assertEquals(120, player.getTargetLatency());
        // Idling the main looper delivers the latency UiState publishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, (int) uiState.getLatency().getValue());

        player.setTargetLatency(185);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(185, preferences.getInt("com.solrovia.headfi.TARGETLATENCY", 0));
        assertEquals(185, (int) uiState.getLatency().getValue());
        // A new Player loads the stored value.
        assertEquals(185, new Player(context, new UiState()).getTargetLatency());

        preferences.edit().remove("com.solrovia.headfi.TARGETLATENCY").commit();
        player.setTargetLatency(185);
        // The key stays absent because the value equals the player's current one, so the
        // comparison is with the player's own value and not with preferences.
        assertFalse(preferences.contains("com.solrovia.headfi.TARGETLATENCY"));
    }

    /**
     * The first report after a change waits 1 s; 1100 ms passes that.
     */
    private static void sleepPastFirstDetectionInterval() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Returns null when nothing was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void bufferReportsRaiseTheLatencyOnlyUnderTheAutoDetectionRules() {
        // not enabled
        player.reportBufferLevel(-100, true);
        assertEquals(120, player.getTargetLatency());

        // commit writes synchronously, so the next report sees the flag.
        preferences.edit().putBoolean("com.solrovia.headfi.AUTO_DETECTION", true).commit();
        // not higher than 120, then not below 400
        player.reportBufferLevel(-63, true);
        // -63 gives 60 + 63 = 123, which rounds down to 120 and is not higher; -340 gives 400,
        // which is rejected.
        player.reportBufferLevel(-340, true);
        assertEquals(120, player.getTargetLatency());
        assertNull(lastBroadcast());

        // 60 + 73 = 133, rounded down to 130
        player.reportBufferLevel(-73, true);
        assertEquals(130, player.getTargetLatency());
        Intent change = lastBroadcast();
        assertNotNull(change);
        assertEquals("com.solrovia.headfi.ACTION_LATENCY_AUTO_DETECTION", change.getAction());
        // The broadcast carries the old and new values.
        assertEquals(120, change.getIntExtra("com.solrovia.headfi.EXTRA_PREVIOUS_LATENCY", 0));
        assertEquals(130, change.getIntExtra("com.solrovia.headfi.EXTRA_NEW_LATENCY", 0));

        // a report that is not the first waits 15 s after the last change (a first one 1 s)
        player.reportBufferLevel(-100, false);
        assertEquals(130, player.getTargetLatency());

        // each accepted step adds 10 ms until the count is cleared
        player.setTargetLatency(120);
        sleepPastFirstDetectionInterval();
        player.reportBufferLevel(-73, true);
        // The step from the earlier change still counts, so 130 plus 10 gives 140.
        assertEquals(140, player.getTargetLatency());
        player.clearAdjustCount();
        player.setTargetLatency(120);
        sleepPastFirstDetectionInterval();
        player.reportBufferLevel(-73, true);
        // After clearAdjustCount the same report gives 130 again.
        assertEquals(130, player.getTargetLatency());
    }
}
