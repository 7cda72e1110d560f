package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.crosslink.customer.deposit.intf.EgcPurge;

/**
 * 
 * 电子券清理
 *
 */
public interface EgcPurgeHome extends EgcPurge {

}
