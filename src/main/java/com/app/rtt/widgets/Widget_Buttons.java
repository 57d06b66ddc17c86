package com.app.rtt.widgets;

import android.appwidget.AppWidgetProvider;

/** Home-screen widget Buttons: its provider info (res/xml/widget_buttons_info.xml) shows layout set_widget_buttons. */
public class Widget_Buttons extends AppWidgetProvider {
}
