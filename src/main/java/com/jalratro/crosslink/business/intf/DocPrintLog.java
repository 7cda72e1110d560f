/*
 * Entity contract for print log records, inheriting its listing operation from EntityListable.
 */
package com.jalratro.crosslink.business.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface DocPrintLog extends EntityListable {
}
