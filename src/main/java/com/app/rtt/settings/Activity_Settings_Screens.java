package com.app.rtt.settings;

import androidx.appcompat.app.AppCompatActivity;

/** Screens settings (which screens the app shows). */
public class Activity_Settings_Screens extends AppCompatActivity {}
