package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * <p>
 * Title: MonitoredAccountBook
 * </p>
 */
public interface MonitoredAccountBook extends EntityMonoReadable,
	EntityListable, EntityFlushable {

}
