/*
 * A one-shot AsyncTask that deletes a single path; only paths[0] is used.
 */
package com.evrodex.moreandmore.vgz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then reports on the main thread
 * whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onResult(boolean result);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// File.delete returns false when nothing was deleted, including when the file is already
		// gone.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// With a null callback, the task deletes and reports nothing.
		if(callback!=null) {
			callback.onResult(result);
		}
	}
}
