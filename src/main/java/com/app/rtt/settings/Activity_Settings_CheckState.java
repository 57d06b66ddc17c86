package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** Check-state settings screen. */
public class Activity_Settings_CheckState extends AppCompatActivity {}
