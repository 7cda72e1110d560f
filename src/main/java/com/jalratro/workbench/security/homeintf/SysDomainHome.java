/*
 * Server-side contract for domains. It adds to SysDomain's reads a committing step that turns a
 * unit into an active domain and then calls the domain plug-in.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysDomain;

import java.math.BigDecimal;

public interface SysDomainHome extends SysDomain {
    /** Makes the unit a domain (active) and lets the domain plug-in add the rows a new domain needs. */
    @TxMode(TxMode.COMMIT)
    boolean confirmCandidate(BigDecimal unitId, VariantHolder<String> message);
}
