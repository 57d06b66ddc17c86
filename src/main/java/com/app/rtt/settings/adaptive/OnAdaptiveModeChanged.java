package com.app.rtt.settings.adaptive;

/**
 * Told by AdaptiveHandler when it switches to another adaptive mode.
 */
public interface OnAdaptiveModeChanged {
    void onModeChanged(AdaptiveMode mode);
}
