package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * External system customer interface.
 */
public interface ExternalSystemCustomer extends EntityReadable, EntityFlushable {
} // ExternalSystemCustomer
