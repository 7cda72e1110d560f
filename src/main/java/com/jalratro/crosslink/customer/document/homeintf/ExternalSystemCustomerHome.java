package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.ExternalSystemCustomer;

/**
 * Home interface for ExternalSystemCustomer.
 *
 * @see ExternalSystemCustomer
 */
public interface ExternalSystemCustomerHome extends ExternalSystemCustomer {

} // ExternalSystemCustomerHome
