/*
 * Server side of the data exchange plug-in: for a domain, a user within an owner, or a unit, each
 * method returns the subsystems that the changes concern.
 */
package com.jalratro.workbench.exchange.homeintf;

import com.jalratro.workbench.exchange.intf.SysDataExchangePlugIn;

import java.math.BigDecimal;

public interface SysDataExchangePlugInHome extends SysDataExchangePlugIn {
    /** The subsystems serving the domain. */
    String[] getDomainMap(BigDecimal domainId) throws Exception;

    /** The subsystems where the user of ownerId works. */
    String[] getUserMap(BigDecimal userId, BigDecimal ownerId) throws Exception;

    /** The subsystems serving the unit. */
    String[] getUnitMap(BigDecimal unitId) throws Exception;
}
