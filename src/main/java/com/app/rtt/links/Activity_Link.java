package com.app.rtt.links;

import androidx.appcompat.app.AppCompatActivity;

/** Monitoring-link screen. */
public class Activity_Link extends AppCompatActivity {}
