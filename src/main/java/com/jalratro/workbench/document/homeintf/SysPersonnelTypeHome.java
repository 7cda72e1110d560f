/*
 * Adds calls that give a personnel one kind under an owner or take it away, throwing on failure.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysPersonnelType;

import java.math.BigDecimal;

public interface SysPersonnelTypeHome extends SysPersonnelType {
    void add(BigDecimal personnelId, BigDecimal ownerId, String personnelType) throws Exception;

    void remove(BigDecimal personnelId, BigDecimal ownerId, String personnelType) throws Exception;
}
