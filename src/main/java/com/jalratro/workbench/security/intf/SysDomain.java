package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * Domains: the units that run their own business in the system (SYS_DOMAIN: UNIT_ID, DOMAIN_STATUS
 * 'A' active, SA_ID the domain's administrator). get takes the UNIT_ID or, as a String, the unit's
 * code; rows carry DOMAIN_CODE and DOMAIN_NAME (the unit's code and name). A null holder asks only
 * whether the unit is a domain.
 */
public interface SysDomain extends EntityMonoReadable {
}
