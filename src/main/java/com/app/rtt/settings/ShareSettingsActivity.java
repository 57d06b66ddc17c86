package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** Share-with-friends screen. */
public class ShareSettingsActivity extends AppCompatActivity {}
