package com.jalratro.crosslink.logistics.admeasure.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Entry point for running automatic scattered-order admeasure as one job. It takes a single
 * untyped parameter map rather than typed arguments, so callers must build the keys listed on
 * execute themselves. Omitted keys fall back to the defaults described there: an automatically
 * chosen sub task, the default RCC, all warehouses under the RCC, and no row limit. Because
 * nothing is checked at compile time, a misspelled key is simply absent and silently gets its
 * default.
 */
public interface ScatteredOrderAdmeasureJob {

	/**
	 * 执行零散订单自动配量作业。
	 * <p>
	 * <b>提示</b><br>
	 * 调用时请使用 {@link com.jalratro.econnect.rmi.RMIProxy}。<br>
	 * 本方法参数格式如下：
	 * <table border="1" cellspacing="0" cellpadding="0">
	 * <colgroup>
	 * <col width="60" />
	 * <col width="120" />
	 * <col width="80" />
	 * <col width="201" />
	 * </colgroup> <tbody>
	 * <tr>
	 * <td>类型</td>
	 * <td>参数名</td>
	 * <td>VALUE_TYPE</td>
	 * <td>说明</td>
	 * </tr>
	 * <tr>
	 * <td>Map</td>
	 * <td>&nbsp;</td>
	 * <td>&nbsp;</td>
	 * <td></td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>SUB_TASK_ID</td>
	 * <td>VariantMap.VALUE_TYPE_BIGDECIMAL</td>
	 * <td>子任务ID。不指定时自动使用一个零散订单安排任务的子任务ID。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>RCC_ID</td>
	 * <td>VariantMap.VALUE_TYPE_STRING</td>
	 * <td>库存控制中心ID。不指定时使用默认流水RCC。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>USER</td>
	 * <td>VariantMap.VALUE_TYPE_STRING</td>
	 * <td>登录用户ID。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>WAREH_SCP</td>
	 * <td>VariantMap.VALUE_TYPE_BIGDECIMAL/<br>
	 * VariantMap.VALUE_TYPE_OBJECT_ARRAY</td>
	 * <td>仓库范围（仓库ID）。不指定时使用RCC下所有仓库。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>MEET_BY_SGL_WAREH</td>
	 * <td>VariantMap.VALUE_TYPE_STRING</td>
	 * <td>是否优先单仓库满足。典型值“0”。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>MEET_ALL</td>
	 * <td>VariantMap.VALUE_TYPE_STRING</td>
	 * <td>是否优先全满足。典型值“0”。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>FST_FTR</td>
	 * <td>VariantMap.VALUE_TYPE_INTEGER</td>
	 * <td>第一要素。典型值：3。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>FILTER</td>
	 * <td>VariantMap.VALUE_TYPE_MAP</td>
	 * <td>零散订单安排任务列表和零散订单商品列表筛选键。下同此项。</td>
	 * </tr>
	 * <tr>
	 * <td>&nbsp;</td>
	 * <td>MAX_ROWS</td>
	 * <td>VariantMap.VALUE_TYPE_INTEGER</td>
	 * <td>最大行数。不指定表示无限制。</td>
	 * </tr>
	 * </tbody>
	 * </table>
	 * 
	 * @param parameters
	 *            参数表，格式见上表。
	 * @param message
	 *            消息持有者。
	 * @return 是否成功执行。
	 * @throws RemoteException
	 *             通信异常，调用失败。保证事务一致。
	 */
	@TxMode(TxMode.READ)
	public boolean execute(Object parameters, VariantHolder<String> message)
			throws RemoteException;
}
