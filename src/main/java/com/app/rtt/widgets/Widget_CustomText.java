package com.app.rtt.widgets;

import android.appwidget.AppWidgetProvider;

/** Home-screen widget CustomText: its provider info (res/xml/widget_customtext_info.xml) shows layout set_widget_customtext. */
public class Widget_CustomText extends AppWidgetProvider {
}
