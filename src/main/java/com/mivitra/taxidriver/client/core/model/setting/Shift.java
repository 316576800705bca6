package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

/**
 * The driver's current shift.
 */
public class Shift implements Serializable {
}
