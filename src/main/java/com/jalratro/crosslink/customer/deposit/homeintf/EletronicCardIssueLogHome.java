package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.crosslink.customer.deposit.intf.EletronicCardIssueLog;

/**
 * 
 * E卡日志记录
 *
 */
public interface EletronicCardIssueLogHome extends EletronicCardIssueLog {

}
