package com.jalratro.crosslink.humanresource.document.homeintf;

import com.jalratro.crosslink.humanresource.document.intf.EmployeeLoad;

/**
 * Human resource management system document, employee information (EMPLOYEE) remote interface.
 */
public interface EmployeeLoadHome extends EmployeeLoad {

}
