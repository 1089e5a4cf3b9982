// Stand-in for the outside audio-jack magstripe decoder SDK (com.square.MagRead).
package com.square;

import java.util.ArrayList;
import java.util.List;

/**
 * No microphone decoding here: a swipe handed in by swipe() reaches the listeners of every started,
 * unreleased reader.
 */
public class MagRead {
	private static final List<MagRead> listening = new ArrayList<MagRead>();
	private final List<MagReadListener> listeners = new ArrayList<MagReadListener>();

	public void addListener(MagReadListener listener) {
		listeners.add(listener);
	}

	public void start() {
		synchronized (listening) {
			if (!listening.contains(this)) {
				listening.add(this);
			}
		}
	}

	public void stop() {
		synchronized (listening) {
			listening.remove(this);
		}
	}

	public void release() {
		stop();
	}

	/** The decoded text of a card swiped through the jack reader, as the decoder reports it. */
	public static void swipe(String decoded) {
		List<MagRead> readers;
		synchronized (listening) {
			readers = new ArrayList<MagRead>(listening);
		}
		for (MagRead reader : readers) {
			for (MagReadListener listener : reader.listeners) {
				listener.updateBytes(decoded);
			}
		}
	}
}
