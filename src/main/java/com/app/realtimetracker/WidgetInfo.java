package com.app.realtimetracker;

/** One home-screen widget in the widgets list: name, provider class name and whether it is enabled. */
public class WidgetInfo
{
	private String widgetName = "";
	private String widgetClass = "";
	private boolean checked = true;

	public String getWidgetName() { return widgetName; }

	public void setWidgetName(String widgetName) { this.widgetName = widgetName; }

	public String getWidgetClass() { return widgetClass; }

	public void setWidgetClass(String widgetClass) { this.widgetClass = widgetClass; }

	public boolean getChecked() { return checked; }

	public void setChecked(boolean checked) { this.checked = checked; }
}
