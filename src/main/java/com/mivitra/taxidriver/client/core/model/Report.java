package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * One booking of the report's booking list.
 */
public class Report implements Serializable {
}
