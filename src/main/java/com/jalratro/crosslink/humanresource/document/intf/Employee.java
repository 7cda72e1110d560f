package com.jalratro.crosslink.humanresource.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

/**
 * Human resource management system, employee information (EMPLOYEE) remote interface.
 */
public interface Employee extends EntityWaiter {

}
