package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** Android 6.0 (API 23) battery settings screen. */
public class Activity_Settings_API23 extends AppCompatActivity {}
