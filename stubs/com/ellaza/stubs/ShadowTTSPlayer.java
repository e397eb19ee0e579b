/*
 * Stand-in for the native navigation engine's text-to-speech, not the engine: the synthesizer
 * hands silence to TTSPlayer.
 */
package com.ellaza.stubs;

import com.ellaza.mapdal.TTSPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TTSPlayer.class)
public class ShadowTTSPlayer {

	@Implementation
	protected static void nativePlayTTSText(String text) {
		ShadowNaviCoreUtil.speak(text);
	}
}
