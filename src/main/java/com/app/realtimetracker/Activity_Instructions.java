package com.app.realtimetracker;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the instruction page given by the extra "page" (an asset URL) in a WebView. */
public class Activity_Instructions extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);

		String page = getIntent().getStringExtra("page");
		if (page != null)
			webView.loadUrl(page);
	}
}
