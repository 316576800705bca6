package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * One row of the settlement history.
 */
public class Settlement implements Serializable {
}
