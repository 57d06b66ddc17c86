package com.app.lgtregistration;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * STAND-IN for the login form of the sign-in service (not rebuilt here). It only shows the caption of the
 * "login_caption" extra that Commons.get_login_form_params callers pass.
 */
public class Activity_Login extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView caption = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		caption.setPadding(pad, pad, pad, pad);
		caption.setText(getIntent().getStringExtra("login_caption"));
		setContentView(caption);
	}
}
