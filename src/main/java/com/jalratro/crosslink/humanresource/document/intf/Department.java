package com.jalratro.crosslink.humanresource.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

/**
 * Human resource management system, department table (DEPARTMENT) remote interface.
 */
public interface Department extends EntityWaiter {

}
