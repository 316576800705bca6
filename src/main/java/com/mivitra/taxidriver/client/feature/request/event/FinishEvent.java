/*
 * An event naming the screen classes to close; a receiver finishes only when its own class is
 * listed, as RequestActivity does.
 */
package com.mivitra.taxidriver.client.feature.request.event;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import java.util.List;

/**
 * Asks the listed screens to close.
 */
public class FinishEvent {
    private final List<Class<? extends DriverActivity>> classes;

    public FinishEvent(List<Class<? extends DriverActivity>> classes) {
        this.classes = classes;
    }

    public List<Class<? extends DriverActivity>> getClasses() {
        return classes;
    }
}
