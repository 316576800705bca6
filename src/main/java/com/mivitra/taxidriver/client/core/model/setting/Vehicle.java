package com.mivitra.taxidriver.client.core.model.setting;

import java.io.Serializable;

/**
 * The car of the driver's operation; the store reads its fields from the stored operation.
 */
public class Vehicle implements Serializable {
    private String plateNumber;
    private String vehicleType;
}
