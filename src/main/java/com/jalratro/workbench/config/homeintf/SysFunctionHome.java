/*
 * Server-side form of SysFunction; it adds no methods.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysFunction;

public interface SysFunctionHome extends SysFunction {
}
