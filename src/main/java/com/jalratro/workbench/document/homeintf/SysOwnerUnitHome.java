/*
 * Counterpart of SysOwnerUnit that adds no methods of its own.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysOwnerUnit;

public interface SysOwnerUnitHome extends SysOwnerUnit {
}
