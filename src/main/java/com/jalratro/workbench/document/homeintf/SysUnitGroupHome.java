/*
 * Counterpart of SysUnitGroup that adds no methods of its own.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitGroup;

public interface SysUnitGroupHome extends SysUnitGroup {
}
