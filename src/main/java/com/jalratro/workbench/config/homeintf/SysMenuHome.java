/*
 * Server-side form of SysMenu; it adds no methods.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysMenu;

public interface SysMenuHome extends SysMenu {
}
