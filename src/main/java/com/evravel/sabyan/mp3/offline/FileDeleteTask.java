package com.evravel.sabyan.mp3.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			if (path == null || path.length() <= 0) {
				continue;
			}
			File file = new File(path);
			// A file that is already gone counts as deleted.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return Boolean.valueOf(success);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (this.callback != null) {
			this.callback.onDeleteResult(result != null && result.booleanValue());
		}
	}
}
