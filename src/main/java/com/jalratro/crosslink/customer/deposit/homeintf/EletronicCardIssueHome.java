package com.jalratro.crosslink.customer.deposit.homeintf;

import com.jalratro.crosslink.customer.deposit.intf.EletronicCardIssue;
import com.jalratro.econnect.plant.TxMode;

import java.util.HashMap;

/**
 * 
 * E卡发卡
 *
 */
public interface EletronicCardIssueHome extends EletronicCardIssue {
	/**
	 * 记录发卡日志
	 * @param parameters
	 * @throws Exception
	 */
	@TxMode(TxMode.THROW)
	public void log(HashMap<String, Object> parameters) throws Exception;
	/**
	 * 发送发卡申请
	 * @param parameters
	 * @throws Exception
	 */
	@TxMode(TxMode.THROW)
	public void send(HashMap<String, Object> parameters) throws Exception;
}
