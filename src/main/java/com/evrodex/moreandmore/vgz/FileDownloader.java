/*
 * Performs one HTTP download per intent and reports on it only through local broadcasts. Each
 * broadcast is a copy of the request's extras plus an action, so receivers match results to
 * requests by those extras. The steps are: announce DOWNLOADING, refuse an existing file unless
 * overwriting, connect, check the status and content type, then stream to disk. PROGRESS is
 * throttled while streaming, and one exact PROGRESS follows before DOWNLOADED. Every failure path
 * sends one ERROR and ends the download.
 */
package com.evrodex.moreandmore.vgz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into the file TO_PATH on its worker thread, one download at a time. It sends
 * DOWNLOADING when it starts, PROGRESS as it reads, and DOWNLOADED when done; ERROR with
 * ERROR_MESSAGE when the server answers an error status, the response's content type is one of
 * UNACCEPTABLE_MIME_TYPES, the file exists and OVERWRITE is false, or the transfer fails. No
 * partial or refused file is kept. Each broadcast carries the extras the download came with.
 */
public class FileDownloader extends IntentService {
	/**
	 * Optional. When present, it is sent as the Accept request header.
	 */
	public final static String EXTRA_ACCEPT_HEADER = "com.evrodex.moreandmore.vgz.extra.ACCEPT_HEADER";
	/**
	 * Compared with the response's media type after it is lowercased and stripped of parameters,
	 * so list entries must be lowercase to match.
	 */
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evrodex.moreandmore.vgz.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_PROGRESS_BYTES = "com.evrodex.moreandmore.vgz.extra.PROGRESS_BYTES";
	/**
	 * Holds -1 when the server sends no length. The final PROGRESS is the exception: it then
	 * reports the byte count as the total.
	 */
	public final static String EXTRA_TOTAL_BYTES = "com.evrodex.moreandmore.vgz.extra.TOTAL_BYTES";

	public final static String BROADCAST_DOWNLOADING = "com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_PROGRESS = "com.evrodex.moreandmore.vgz.FileDownloader.broadcast.PROGRESS";
	public final static String BROADCAST_DOWNLOADED = "com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_ERROR = "com.evrodex.moreandmore.vgz.FileDownloader.broadcast.ERROR";

	/**
	 * PROGRESS goes out at most this often, and once more when the last byte is read.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast(intent, BROADCAST_DOWNLOADING);
		// DOWNLOADING has already gone out, so a refused download shows DOWNLOADING and then
		// ERROR, and the existing file stays in place.
		if(file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			broadcastError(intent, "File exists: "+file.getPath());
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if(accept!=null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; a connection failure throws IOException here.
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives "",
			// which matches only an empty entry in the list.
			String mimeType = type!=null ? type.split(";")[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Error statuses and refused types are rejected before the body is read, so no file is
			// created for them.
			if(code>=400) {
				broadcastError(intent, "HTTP "+code+" "+connection.getResponseMessage()+": "+from);
			} else if(unacceptable!=null && unacceptable.contains(mimeType)) {
				broadcastError(intent, "Unacceptable content type "+mimeType+": "+from);
			} else {
				// getContentLength returns -1 when the length is unknown. lastProgressTime starts
				// at 0, so the first chunk always reports.
				long total = connection.getContentLength(), progress = 0, lastProgressTime = 0;
				byte[] buffer = new byte[8192];
				// FileOutputStream creates or truncates the target, which is why the existing-file
				// check has to come first.
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					for(int read; (read = in.read(buffer))>=0; ) {
						out.write(buffer, 0, read);
						progress += read;
						long now = System.currentTimeMillis();
						// Example: chunks arriving 0, 100 and 300 ms after the first report send
						// PROGRESS at 0 and 300 only.
						if(now-lastProgressTime>=PROGRESS_INTERVAL_MILLIS) {
							lastProgressTime = now;
							broadcastProgress(intent, progress, total);
						}
					}
				}
				// Sent even if the loop has just reported, so receivers always get a final value.
				// When the length was unknown, progress equals total here.
				broadcastProgress(intent, progress, total<0 ? progress : total);
				broadcast(intent, BROADCAST_DOWNLOADED);
			}
		} catch(IOException e) {
			// Removes a partly written file before the error is reported.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if(connection!=null) {
				// Runs on every path, including the early error branches that never read the body.
				connection.disconnect();
			}
		}
	}

	private Intent create(Intent download, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so FROM_URI, TO_PATH, OVERWRITE and the
		// rest travel back with each broadcast.
		intent.putExtras(download);
		return intent;
	}

	private void broadcast(Intent download, String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(create(download, action));
	}

	private void broadcastProgress(Intent download, long progress, long total) {
		Intent intent = create(download, BROADCAST_PROGRESS);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent download, String message) {
		Intent intent = create(download, BROADCAST_ERROR);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
