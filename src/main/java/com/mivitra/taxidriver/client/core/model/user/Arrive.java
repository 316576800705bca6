package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;

/**
 * The fleet's arrive setting: how far from the pickup (value) the driver may report arrival, and
 * whether that limit applies.
 */
public class Arrive implements Serializable {
    private int value;
    private boolean isLimited;
}
