/*
 * Combines EntityMonoReadable and EntityListable into one type without adding members.
 */
package com.jalratro.crosslink.finance.generalledger.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface SubLedger extends EntityMonoReadable, EntityListable {
}
