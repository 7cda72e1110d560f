/*
 * CustomerGradeHome extends CustomerGrade without adding members, so it carries only the inherited
 * contract.
 */
package com.jalratro.crosslink.customer.config.homeintf;

import com.jalratro.crosslink.customer.config.intf.CustomerGrade;

public interface CustomerGradeHome extends CustomerGrade {

}
