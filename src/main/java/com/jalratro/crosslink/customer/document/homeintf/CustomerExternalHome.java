package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * Home interface for external customer reading.
 *
 * @see EntityMonoReadable
 */
public interface CustomerExternalHome extends EntityMonoReadable {

} // CustomerExternalHome
