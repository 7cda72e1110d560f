package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.Customer;

/**
 * Home interface for Customer.
 *
 * @see Customer
 */
public interface CustomerHome extends Customer {

} // CustomerHome
