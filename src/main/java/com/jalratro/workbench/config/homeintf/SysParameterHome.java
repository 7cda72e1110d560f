/*
 * Server-side form of SysParameter; it adds no methods.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysParameter;

public interface SysParameterHome extends SysParameter {
}
