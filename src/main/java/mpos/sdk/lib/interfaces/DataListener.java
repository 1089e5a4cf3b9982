package mpos.sdk.lib.interfaces;

/**
 * Told when a reply from the reader is ready to be read with getCommand.
 */
public interface DataListener {

	void onDataReceived();
}
