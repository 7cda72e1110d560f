/*
 * Extends SalaryItem and adds no members of its own.
 */
package com.jalratro.crosslink.humanresource.config.homeintf;

import com.jalratro.crosslink.humanresource.config.intf.SalaryItem;

public interface SalaryItemHome extends SalaryItem {}
