package com.app.rtt.permissions;

import androidx.appcompat.app.AppCompatActivity;

/** List of the permissions of the app. */
public class Activity_Permissions_List extends AppCompatActivity {}
