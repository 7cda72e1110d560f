/*
 * Server side of the download control: besides listing, the server registers SYS_DCT rows that
 * tell subsystems which key range of an object type to fetch again.
 */
package com.jalratro.workbench.exchange.homeintf;

import com.jalratro.workbench.exchange.intf.SysDownloadControl;

import java.math.BigDecimal;

public interface SysDownloadControlHome extends SysDownloadControl {
    /**
     * Registers the change of objects of objType in [fromKey, toKey] for the subsystems: a String[] of
     * ids, one id, or null for every subsystem.
     */
    void register(Object subsystems, BigDecimal unitId, String objType, String fromKey, String toKey,
            String updType) throws Exception;
}
