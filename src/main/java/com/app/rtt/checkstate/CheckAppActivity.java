package com.app.rtt.checkstate;

import androidx.appcompat.app.AppCompatActivity;

/** Check-the-app screen. */
public class CheckAppActivity extends AppCompatActivity {}
