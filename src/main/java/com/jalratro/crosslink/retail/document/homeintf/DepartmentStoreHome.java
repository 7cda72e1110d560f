/*
 * Home interface that inherits every DepartmentStore operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.DepartmentStore;

public interface DepartmentStoreHome extends DepartmentStore {
    // Home interface
}
