/*
 * Robolectric tests for the voice capture screen. Mic is installed as the ShadowAudioRecord source
 * and plays PCM built by speech(). record() presses tv_audio, waits for the samples to run out
 * and, when expected, for keywordHeard, then releases the button and returns the "result" bundle.
 * The tests check a pass with the on-screen digits and a well-formed WAV, failures for silence and
 * for clipped audio, and a consistent WAV when the max duration stops a held button. They also
 * check that Back and both title back controls give RESULT_CANCELED.
 */
package com.dravelin.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dravelin.feacapan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CapVoiceActivityTest {

    /** The microphone: gives the samples, then blocks like a real one until recording stops. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final short[] pcm;
        /**
         * These two are written and read on different threads, so they are volatile.
         */
        volatile AudioRecord record;
        volatile boolean drained;
        int pos;

        Mic(short[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
            // Each sample takes two bytes, so a 640-byte request with 1000 samples left copies
            // 320; n is 0 once pos reaches the end.
            int n = Math.min(size / 2, pcm.length - pos);
            for (int i = 0; i < n; i++, pos++) {
                // Little-endian 16-bit: low byte first, then the high byte.
                buf[off + 2 * i] = (byte) pcm[pos];
                buf[off + 2 * i + 1] = (byte) (pcm[pos] >> 8);
            }
            if (n > 0) {
                return n * 2;
            }
            // With no samples left it marks itself drained and waits, up to 2000 × 5 ms = 10 s,
            // for recording to stop before returning 0, rather than answering empty reads at once.
            drained = true;
            for (int i = 0; i < 2000 && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING; i++) {
                sleep();
            }
            return 0;
        }
    }

    /** Voiced syllables (a 5-harmonic tone, 250 ms each, 150 ms apart) over a quiet hiss, ending 50 ms after the last. */
    static short[] speech(int syllables, double gain) {
        Random rnd = new Random(7);
        // Sampled at 16 kHz: for 12 syllables the length is 16000 × 5.0 = 80000 samples; for 0 it
        // is 3200 samples of hiss only.
        short[] pcm = new short[(int) (16000 * (0.2 + 0.4 * syllables))];
        for (int i = 0; i < pcm.length; i++) {
            double t = i / 16000.0, v = rnd.nextGaussian() * 30;
            // Syllable k runs from 0.3 + 0.4k s for 0.25 s; e.g. t = 0.425 gives k = 0 and u =
            // 0.125, the peak of the sin(πu/0.25) envelope. Its pitch is 120 + 5k Hz, with
            // harmonics weighted 1/h.
            int k = (int) Math.floor((t - 0.3) / 0.4);
            double u = t - 0.3 - k * 0.4;
            if (k >= 0 && k < syllables && u < 0.25) {
                for (int h = 1; h <= 5; h++) {
                    v += gain * Math.sin(Math.PI * u / 0.25) * Math.sin(2 * Math.PI * (120 + 5 * k) * h * t) / h;
                }
            }
            // Sums past the 16-bit range are clamped, so gain 60000 gives flat-topped, clipped
            // peaks.
            pcm[i] = (short) Math.max(-32768, Math.min(32767, v));
        }
        return pcm;
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static CapVoiceActivity start() {
        // The permission is granted before setup so it is already held when the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapVoiceActivity.class);
        return Robolectric.buildActivity(CapVoiceActivity.class, intent).setup().get();
    }

    static void idleUntil(java.util.function.BooleanSupplier done) {
        // Gives up after 2000 rounds of about 5 ms, then idles once more so work posted after the
        // condition turned true still runs.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds tv_audio while the microphone gives pcm, lets go and returns the "result" bundle. */
    static Bundle record(CapVoiceActivity activity, short[] pcm, boolean heard) {
        Mic mic = new Mic(pcm);
        // Installed before the press so the AudioRecord the screen creates reads from this Mic.
        ShadowAudioRecord.setSourceProvider(r -> {
            mic.record = r;
            return mic;
        });
        activity.findViewById(R.id.tv_audio).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // When no keyword is expected, waiting for the drain alone is enough.
        idleUntil(() -> mic.drained && (!heard || activity.keywordHeard.get()));
        assertEquals(heard, activity.keywordHeard.get());
        activity.findViewById(R.id.tv_audio).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    @Test
    public void spokenDigitsPassWithTheWav() throws Exception {
        CapVoiceActivity activity = start();
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Collects the digits shown in number_1 to number_12, which the result's voice string
            // must equal.
            int id = activity.getResources().getIdentifier("number_" + i, "id", activity.getPackageName());
            shown.append(((TextView) activity.findViewById(id)).getText());
        }
        short[] pcm = speech(12, 8000);
        Bundle result = record(activity, pcm, true);

        assertTrue(result.getBoolean("isPass"));
        assertEquals(shown.toString(), result.getString("voice"));
        assertEquals(12, result.getString("voice").length());
        assertNull(result.getString("failReason"));
        File wav = new File(result.getString("voicePath"));
        assertTrue(wav.getPath(), wav.getPath().endsWith("_voice.wav"));
        // RandomAccessFile reads big-endian, so the little-endian WAV fields are byte-reversed.
        // Offset 4 holds the RIFF size (file length minus 8), 24 the sample rate and 40 the data
        // size (160000 for 80000 samples). Sample 8000 sits at byte 44 + 16000.
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            assertEquals(44 + pcm.length * 2, f.length());
            f.seek(4);
            assertEquals(f.length() - 8, Integer.reverseBytes(f.readInt()));
            f.seek(24);
            assertEquals(16000, Integer.reverseBytes(f.readInt()));
            f.seek(40);
            assertEquals(pcm.length * 2, Integer.reverseBytes(f.readInt()));
            f.seek(44 + 2 * 8000);
            assertEquals(pcm[8000], Short.reverseBytes(f.readShort()));
        }
    }

    @Test
    public void silenceIsNotRecognised() {
        CapVoiceActivity activity = start();
        // speech(0, 0) is 0.2 s of hiss; the WAV is still written.
        Bundle result = record(activity, speech(0, 0), false);
        assertFalse(result.getBoolean("isPass"));
        assertEquals(activity.getString(R.string.voice_recog_failed), result.getString("failReason"));
        assertTrue(new File(result.getString("voicePath")).exists());
    }

    @Test
    public void clippedVoiceFailsTheVoiceCheck() {
        CapVoiceActivity activity = start();
        // The same syllables at gain 60000 are clipped: the keyword is still heard, but the voice
        // check fails.
        Bundle result = record(activity, speech(12, 60000), true);
        assertFalse(result.getBoolean("isPass"));
        assertEquals(activity.getString(R.string.voice_check_result_3), result.getString("failReason"));
    }

    /** The button stays held: the max duration ends each recording while the microphone still gives audio. */
    @Test
    public void releaseAtMaxDurationFinishesTheWav() throws Exception {
        // Ten runs give the recording and microphone threads several chances to interleave
        // differently; each must leave a data size that matches the file.
        for (int run = 0; run < 10; run++) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapVoiceActivity.class).putExtra("audioMaxTime", 1);
            CapVoiceActivity activity = Robolectric.buildActivity(CapVoiceActivity.class, intent).setup().get();
            // 120 syllables last 48.2 s, so the microphone is never drained before the limit ends
            // the recording.
            Mic mic = new Mic(speech(120, 8000));
            ShadowAudioRecord.setSourceProvider(r -> {
                mic.record = r;
                return mic;
            });
            activity.findViewById(R.id.tv_audio).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            idleUntil(activity::isFinishing);
            assertTrue("run " + run, activity.isFinishing());
            try (RandomAccessFile f = new RandomAccessFile(activity.voicePath, "r")) {
                f.seek(40);
                assertEquals(f.length() - 44, Integer.reverseBytes(f.readInt()));
            }
        }
    }

    @Test
    public void backAndCancelReturnCanceled() {
        CapVoiceActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A fresh screen is built for each title control, since the previous one is already
        // finishing.
        for (int id : new int[] { R.id.title_iv_back, R.id.title_tv_back }) {
            activity = start();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
