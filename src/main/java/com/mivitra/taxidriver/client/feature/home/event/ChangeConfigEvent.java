package com.mivitra.taxidriver.client.feature.home.event;

/**
 * The driver's configuration or fleet settings changed; the store holds the new values.
 */
public class ChangeConfigEvent {
}
