package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.CustomerLoad;

/**
 * Home interface for CustomerLoad.
 *
 * @see CustomerLoad
 */
public interface CustomerLoadHome extends CustomerLoad {

} // CustomerLoadHome
