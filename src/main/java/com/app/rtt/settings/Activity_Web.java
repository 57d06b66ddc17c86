/*
 * Opens the intent's data URI in a WebView and turns each download the page starts into a
 * DownloadManager request. When the "map_folder" extra is non-empty the file goes into that
 * folder; otherwise the destination is left to DownloadManager.
 */
package com.app.rtt.settings;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.lib.logger.Logger;

import java.io.File;

/**
 * Web page of the intent data (the mapsforge download site). Downloads started on the page are handed to
 * DownloadManager and saved into the folder of the "map_folder" extra.
 */
public class Activity_Web extends AppCompatActivity {

	private final String Tag = "Activity_Web";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		web.setWebViewClient(new WebViewClient());
		final String folder = getIntent().getStringExtra("map_folder");
		web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
			// The file name is derived from the URL, the Content-Disposition header and the MIME
			// type, and is also used as the notification title.
			String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setMimeType(mimetype);
			request.addRequestHeader("User-Agent", userAgent);
			request.setTitle(name);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			if (folder != null && !folder.isEmpty()) {
				request.setDestinationUri(Uri.fromFile(new File(folder, name)));
			}
			DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			manager.enqueue(request);
			Logger.i(Tag, "Download " + url + " to " + folder, true);
		});
		Uri data = getIntent().getData();
		if (data != null) {
			web.loadUrl(data.toString());
		}
	}
}
