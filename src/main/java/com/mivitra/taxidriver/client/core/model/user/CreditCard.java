package com.mivitra.taxidriver.client.core.model.user;

import java.io.Serializable;

/**
 * A stored card of the card-list reply.
 */
public class CreditCard implements Serializable {
}
