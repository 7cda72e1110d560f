package com.jalratro.crosslink.retail.achievement.intf;

import com.jalratro.econnect.plant.EntityListable;

/**
 * <p>Title:收银员销售报表接口 </p>
 */
public interface CashierReport extends EntityListable {
}
