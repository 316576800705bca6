package com.mivitra.taxidriver.client.feature.hardwaremeter.event;

/**
 * The meter link's state, posted by QUPService: 11 connecting, 12 connected, 13 connect failed
 * (the codes of MessageHandlerImpl), or a BluetoothDeviceConnector state (0: closed). name is
 * the meter's name, when known.
 */
public class HardwareStateEvent {
    private final int state;
    private final String name;

    public HardwareStateEvent(int state) {
        this(state, null);
    }

    public HardwareStateEvent(int state, String name) {
        this.state = state;
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }
}
