/*
 * Server-side SysCode, adding a lookup of a shared code's description.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysCode;

public interface SysCodeHome extends SysCode {
    /** The description of a shared code, or the code itself when it is unknown. */
    String getCodeDescription(String codeType, String code) throws Exception;
}
