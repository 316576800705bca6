package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

/**
 * The car of the driver's operation.
 */
public class Vehicle implements Serializable {
}
