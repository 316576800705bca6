package com.mivitra.taxidriver.client.feature.hardwaremeter.event;

/**
 * A message on the Pulsar meter link, posted by QUPService: received is what the meter sent
 * (e.g. "|AK"), or "|WR" when the app has just written; command is the first three characters
 * of the app's last command.
 */
public class HardwareActionEvent {
    private final String received;
    private final String command;

    public HardwareActionEvent(String received, String command) {
        this.received = received;
        this.command = command;
    }

    public String getReceived() {
        return received;
    }

    public String getCommand() {
        return command;
    }
}
