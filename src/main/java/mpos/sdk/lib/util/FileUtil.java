package mpos.sdk.lib.util;

import java.io.FileWriter;
import java.io.IOException;

import mpos.sdk.lib.AudioLib;

public class FileUtil {

	/**
	 * Appends one line to the trace file AudioLib.fpath; nothing is written while that is unset.
	 */
	public static void appendLog(String text) {
		if (AudioLib.fpath == null)
			return;
		try (FileWriter writer = new FileWriter(AudioLib.fpath, true)) {
			writer.write(text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
