package com.mivitra.taxidriver.client.core.app.event;

/**
 * Toolbar navigation: 0 asks the host to show the back arrow, 1 tells that it was tapped.
 */
public class ToolBarNavigationEvent {
    private final int action;

    public ToolBarNavigationEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
