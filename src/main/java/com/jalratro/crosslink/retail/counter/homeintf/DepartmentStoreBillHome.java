/*
 * Exposes DepartmentStoreBill under the home package, adding no members.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.DepartmentStoreBill;

public interface DepartmentStoreBillHome extends DepartmentStoreBill {}
