/*
 * Counterpart of SysUnitOfType that adds no methods of its own.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysUnitOfType;

public interface SysUnitOfTypeHome extends SysUnitOfType {
}
