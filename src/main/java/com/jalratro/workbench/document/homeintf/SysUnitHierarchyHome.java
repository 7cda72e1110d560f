/*
 * Counterpart of SysUnitHierarchy that adds no methods of its own.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitHierarchy;

public interface SysUnitHierarchyHome extends SysUnitHierarchy {
}
