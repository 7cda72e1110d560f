package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * <p>
 * Title: AccountItem
 * </p>
 */
public interface AccountItem extends EntityReadable, EntityFlushable {

}
