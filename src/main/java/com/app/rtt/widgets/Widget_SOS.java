package com.app.rtt.widgets;

import android.appwidget.AppWidgetProvider;

/** Home-screen widget SOS: its provider info (res/xml/widget_sos_info.xml) shows layout set_widget_sos. */
public class Widget_SOS extends AppWidgetProvider {
}
