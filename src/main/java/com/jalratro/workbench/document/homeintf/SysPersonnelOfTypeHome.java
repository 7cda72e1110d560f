/*
 * Counterpart of SysPersonnelOfType that adds no methods of its own.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysPersonnelOfType;

public interface SysPersonnelOfTypeHome extends SysPersonnelOfType {
}
