package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** Remote server control screen. */
public class Activity_Settings_Server_Control extends AppCompatActivity {}
