package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.ellaza.stubs.ShadowNaviCoreUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives the speech and sound paths of TTSPlayer and NaviCoreUtil under Robolectric's audio
 * shadows. Text reaches the engine stub, the synthesized audio is counted per AudioTrack write,
 * audio focus gates playback, and sound files either run to completion or stop on request. Each
 * test calls TestEnv.init itself, because some checks first look at behaviour before init.
 * tearDown detaches the write listener and shuts the library down.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {

	/**
	 * Byte count of every buffer written to any AudioTrack, in write order; the speech checks
	 * compare against it.
	 */
	private final List<Integer> written = new ArrayList<Integer>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			written.add(data.length);
		}
	};

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(listener);
		// Every media source is reported as 100 ms long with no preparation delay, so a played
		// sound finishes once the main looper has run past that time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		TestEnv.cleanup();
	}

	private static ShadowAudioManager audio() {
		return shadowOf((AudioManager) TestEnv.app().getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void theEngineSpeaksThroughTheAudioTrack() {
		// Speaking before init must not reach the engine stub.
		ShadowNaviCoreUtil.spokenText = null;
		NaviCoreUtil.speak("before init");
		assertNull(ShadowNaviCoreUtil.spokenText);

		TestEnv.init();
		NaviCoreUtil.speak("abc");
		assertEquals("abc", ShadowNaviCoreUtil.spokenText);
		TTSPlayer.playTTSText("de");
		assertEquals("de", ShadowNaviCoreUtil.spokenText);
		// The two utterances produced one write each, of 9600 and 6400 bytes.
		assertEquals("[9600, 6400]", written.toString());
		// Speech asks for transient audio focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio().getLastAudioFocusRequest().durationHint);

		// No focus, no sound.
		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		NaviCoreUtil.speak("x");
		// The refused focus request leaves the write count at two.
		assertEquals(2, written.size());
		// Without focus requests the focus is not asked for.
		TTSPlayer.enableRequestAudioFocus(false);
		NaviCoreUtil.speak("x");
		assertEquals(3, written.size());
		// Focus requests are switched back on because this setting is static and outlives the
		// test.
		TTSPlayer.enableRequestAudioFocus(true);
		NaviCoreUtil.stopSpeak();
	}

	@Test
	public void volumeMovesOneStepTowardsTheTarget() {
		TestEnv.init();
		audio().setStreamVolume(5);
		// setVolume moves one step per call towards its argument: from 5 towards 10 it reaches 6,
		// then two calls towards 2 take it to 5 and then 4.
		TTSPlayer.setVolume(10);
		assertEquals(6, TTSPlayer.getVolume());
		TTSPlayer.setVolume(2);
		TTSPlayer.setVolume(2);
		assertEquals(4, TTSPlayer.getVolume());
	}

	@Test
	public void soundsPlayUntilDoneOrStopped() throws Exception {
		// Before init, playing any sound returns 3.
		assertEquals(3, TTSPlayer.playSoundInBackground("/any.ogg"));
		File root = TestEnv.init();
		File sound = new File(root, "prompt.ogg");
		sound.createNewFile();
		// A missing file and an unknown asset name both return 1 and take no focus.
		assertEquals(1, TTSPlayer.playSoundInBackground(new File(root, "missing.ogg").getPath()));
		assertEquals(1, TTSPlayer.playSoundInBackground("no-such-asset"));
		// Focus is held only by a sound that plays.
		assertEquals(0, focusHolds());
		assertEquals(0, TTSPlayer.playSoundInBackground(sound.getPath()));
		// While the first sound is still active, a second is refused with 2, and focus is counted
		// only once.
		assertEquals(2, TTSPlayer.playSoundInBackground(sound.getPath()));
		assertEquals(1, focusHolds());

		Thread player = new Thread(() -> TTSPlayer.playSound(sound.getPath()));
		player.start();
		// Waits until playSound has started on the other thread, which shows as
		// isTTSPlayingCompeleted turning false.
		for (int i = 0; i < 100 && TTSPlayer.isTTSPlayingCompeleted(); i++) {
			Thread.sleep(10);
		}
		assertFalse(TTSPlayer.isTTSPlayingCompeleted());
		// Advancing the main looper past the 100 ms length lets the sound complete, so playSound
		// returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		player.join(5000);
		assertFalse(player.isAlive());
		assertTrue(TTSPlayer.isTTSPlayingCompeleted());

		player = new Thread(() -> TTSPlayer.playSound(sound.getPath()));
		player.start();
		for (int i = 0; i < 100 && TTSPlayer.isTTSPlayingCompeleted(); i++) {
			Thread.sleep(10);
		}
		// notifyAudioThread(false) ends a blocked playSound early; while it stays false, a further
		// playSound returns without taking focus until it is set true again.
		TTSPlayer.notifyAudioThread(false);
		player.join(5000);
		assertFalse(player.isAlive());
		TTSPlayer.playSound(sound.getPath());
		assertEquals(0, focusHolds());
		TTSPlayer.notifyAudioThread(true);
		TTSPlayer.forceStop();

		// A sound still preparing at cleanup leaves the player free after the next init.
		assertEquals(0, TTSPlayer.playSoundInBackground(sound.getPath()));
		TestEnv.cleanup();
		TestEnv.init();
		assertEquals(0, TTSPlayer.playSoundInBackground(sound.getPath()));
	}

	private static int focusHolds() {
		// Reads TTSPlayer's private focus counter, which the tests compare against the sounds that
		// actually play.
		return ReflectionHelpers.getStaticField(TTSPlayer.class, "mAudioFocusCounter");
	}

	@Test
	public void theWaveFileHeaderDescribes16kHzMonoPcm() throws Exception {
		File root = TestEnv.init();
		// writeFile wraps raw PCM in welcome.wav under the data root; 320 bytes of 16-bit mono at
		// 16 kHz is 160 samples, or 10 ms.
		ReflectionHelpers.callStaticMethod(TTSPlayer.class, "writeFile",
				ClassParameter.from(byte[].class, new byte[320]));
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(root, "welcome.wav").toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		// 364 bytes is a 44-byte header plus the 320 data bytes; the RIFF size at offset 4 leaves
		// out the first 8 bytes, giving 356.
		assertEquals(364, wav.capacity());
		assertEquals(356, wav.getInt(4));
		assertEquals(1, wav.getShort(22));
		assertEquals(16000, wav.getInt(24));
		// A byte rate of 32000 is 16000 samples per second times a 2-byte frame for one 16-bit
		// channel.
		assertEquals(32000, wav.getInt(28));
		assertEquals(2, wav.getShort(32));
		assertEquals(16, wav.getShort(34));
		assertEquals(320, wav.getInt(40));
	}
}
