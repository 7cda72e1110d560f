package com.jalratro.crosslink.humanresource.document.homeintf;

import com.jalratro.crosslink.humanresource.document.intf.Department;

/**
 * Human resource management system document, department table (DEPARTMENT2) remote interface.
 */
public interface DepartmentHome extends Department {

}
