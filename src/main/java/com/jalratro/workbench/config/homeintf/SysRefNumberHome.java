/*
 * Server-side form of SysRefNumber; it adds no methods.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysRefNumber;

public interface SysRefNumberHome extends SysRefNumber {
}
