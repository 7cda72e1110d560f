/*
 * Adds the two SYS_PRSNL lookups, code from id and id from code, to the personnel interface.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysPersonnel;

import java.math.BigDecimal;

public interface SysPersonnelHome extends SysPersonnel {
    String getCode(BigDecimal personnelId) throws Exception;

    BigDecimal getId(String code) throws Exception;
}
