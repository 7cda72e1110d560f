package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.CustomerValidator;

/**
 * Home interface for CustomerValidator.
 *
 * @see CustomerValidator
 */
public interface CustomerValidatorHome extends CustomerValidator {

} // CustomerValidatorHome
