/*
 * Stand-in for the Processing Sound library's SoundFile, which no registry here serves: a small
 * working replacement with just the members the sketch calls. It decodes its file with
 * javax.sound.sampled (MP3 through mp3spi) and plays it on the default audio output. Without an
 * audio device, play() starts a silent run as long as the decoded sound instead, so isPlaying()
 * and stop() answer as they would with one.
 */
package processing.sound;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class SoundFile {

	private AudioFormat format;
	private byte[] data;
	private Clip clip;
	private long silent_end;

	public SoundFile(PApplet parent, String path) {

		try (AudioInputStream encoded = AudioSystem.getAudioInputStream(new BufferedInputStream(parent.createInput(path)))) {
			AudioFormat source = encoded.getFormat();
			format = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
			data = AudioSystem.getAudioInputStream(format, encoded).readAllBytes();
		} catch (Exception e) {
			throw new RuntimeException("Could not decode " + path, e);
		}
	}

	public void play() {

		try {
			if (clip == null) {
				clip = AudioSystem.getClip();
				clip.open(format, data, 0, data.length);
			}
			clip.setFramePosition(0);
			clip.start();
		} catch (Exception no_device) {
			clip = null;
			long frames = data.length / format.getFrameSize();
			silent_end = System.currentTimeMillis() + (long) (frames * 1000 / format.getFrameRate());
		}
	}

	public boolean isPlaying() {

		return clip != null ? clip.isRunning() : System.currentTimeMillis() < silent_end;
	}

	public void stop() {

		if (clip != null) {
			clip.stop();
		}
		silent_end = 0;
	}
}
