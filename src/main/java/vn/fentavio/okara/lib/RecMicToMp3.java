package vn.fentavio.okara.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone (mono, 16-bit PCM) at the given sample rate and encodes it to an MP3 file
 * with the LAME encoder of jump3r, on a thread of its own between start() and stop().
 */
public class RecMicToMp3 {
	private static final String TAG = "RecMicToMp3";
	private static final int BIT_RATE = 64;

	private final String path;
	private final int sampleRate;
	private volatile boolean recording;
	private Thread thread;

	public RecMicToMp3(String path, int sampleRate) {
		this.path = path;
		this.sampleRate = sampleRate;
	}

	public String getPath() {
		return path;
	}

	public synchronized void start() {
		if (recording) {
			return;
		}
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, TAG);
		thread.start();
	}

	/**
	 * Ends the recording and waits until the MP3 file is complete. Calling it again does nothing.
	 */
	public synchronized void stop() {
		recording = false;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	private void record() {
		LameEncoder encoder = new LameEncoder(
				new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minBuffer, pcm.length));
			audioRecord.startRecording();
			while (recording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				if (read < 0) {
					XLog.e(TAG, "microphone read error " + read);
					break;
				}
				// Whole 16-bit samples only.
				read -= read % 2;
				if (read > 0) {
					out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
				}
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (Exception e) {
			XLog.e(TAG, "recording failed: " + e.getMessage());
		} finally {
			recording = false;
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException ignored) {
				}
				audioRecord.release();
			}
			encoder.close();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
