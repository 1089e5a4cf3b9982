package com.lorrerex.audio.sdk;

import android.content.Context;
import android.os.Build;

import java.io.FileOutputStream;

/**
 * Records in a private file that this phone model needs the swapped Manchester polarity that
 * SComboReaderReInit switched on (the model CardReaderAudioBase.readMODEL stands for).
 */
public class FileService {
	private static final String FILE_NAME = "readmodel.txt";
	private Context context;

	public FileService(Context context) {
		this.context = context;
	}

	public void save() throws Exception {
		FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		try {
			out.write(Build.MODEL.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
