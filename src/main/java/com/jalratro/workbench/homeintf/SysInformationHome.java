/*
 * Server-side home of SysInformation; it adds no methods to it.
 */
package com.jalratro.workbench.homeintf;

import com.jalratro.workbench.intf.SysInformation;

public interface SysInformationHome extends SysInformation {
}
