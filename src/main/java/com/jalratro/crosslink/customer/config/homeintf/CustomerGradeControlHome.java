/*
 * CustomerGradeControlHome extends CustomerGradeControl without adding members;
 * CustomerGradeControlWaiter implements it.
 */
package com.jalratro.crosslink.customer.config.homeintf;

import com.jalratro.crosslink.customer.config.intf.CustomerGradeControl;

public interface CustomerGradeControlHome extends CustomerGradeControl {

}
