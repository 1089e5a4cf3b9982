// Stand-in for the outside audio-jack magstripe decoder SDK (com.square.MagReadListener).
package com.square;

public interface MagReadListener {
	void updateBits(String bits);

	void updateBytes(String bytes);
}
