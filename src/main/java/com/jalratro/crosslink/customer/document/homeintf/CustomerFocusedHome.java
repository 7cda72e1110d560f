package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.CustomerFocused;

/**
 * Home interface for CustomerFocused.
 *
 * @see CustomerFocused
 */
public interface CustomerFocusedHome extends CustomerFocused {

} // CustomerFocusedHome
