/*
 * Adds a direct lookup of a personnel's number under one owner to the owner-personnel get and list
 * calls.
 */
package com.jalratro.workbench.document.homeintf;

import com.jalratro.workbench.document.intf.SysOwnerPersonnel;

import java.math.BigDecimal;

public interface SysOwnerPersonnelHome extends SysOwnerPersonnel {
    /** The personnel's number under ownerId; fails when the owner does not know the personnel. */
    String getNumber(BigDecimal personnelId, BigDecimal ownerId) throws Exception;
}
