package com.jalratro.crosslink.humanresource.document.homeintf;

import com.jalratro.crosslink.humanresource.document.intf.Employee;

/**
 * Human resource management system document, employee information table (EMPLOYEE) remote interface.
 */
public interface EmployeeHome extends Employee {

}
