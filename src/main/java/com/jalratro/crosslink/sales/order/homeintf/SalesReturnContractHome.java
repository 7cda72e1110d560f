package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 销售退货合同
 *
 */


public interface SalesReturnContractHome extends SalesReturnContract,
		DocReceivable, SysTodoHome {

	//==================== 对客户 =====================
	
	/**
	 * 分享
	 *
	 * @param handle 句柄
	 * @param vendeeList 账套的LIST,Map{ code 账套代码,descr 账套名称}
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean attach(Object handle, Object vendeeList, VariantHolder<String> retmsg);

	/**
	 * 全部分享
	 *
	 * @param handle 句柄
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean detach(Object handle, VariantHolder<String> retmsg);
	

	  /**
	   * 采购方核对合同
	   *
	   * @param handle 句柄
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
	  boolean vendeeChecked(Object handle, VariantHolder<String> retmsg);

	  /**
	   * 采购方反核对合同
	   *
	   * @param handle 句柄
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
	  boolean vendeeUnchecked(Object handle, VariantHolder<String> retmsg);

	  /**
	   * 采购方确认检核重签
	   *
	   * @param handle 句柄
	   * @param recObject 双向收回对象,包括合同数量、额外协议
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
	  boolean vendeeDelivered(Object handle, Object recObject, VariantHolder<String> retmsg);

	  /**
	   * 采购方取消确认检核重签
	   *
	   * @param handle 句柄
	   * @param recObject 双向收回对象,包括合同数量、额外协议
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
	  boolean vendeeReverseDelivered(Object handle, Object recObject, VariantHolder<String> retmsg);

	  /**
	   * 采购方结闭合同
	   *
	   * @param handle 句柄
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
	  boolean vendeeClosed(Object handle, VariantHolder<String> retmsg);

	  /**
	   * 采购方重开合同
	   *
	   * @param handle 句柄
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
	  boolean vendeeReused(Object handle, VariantHolder<String> retmsg);

	  /**
	   * 采购方废止合同
	   *
	   * @param handle 句柄
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	@TxMode(TxMode.COMMIT)
    boolean vendeeAbolished(Object handle, VariantHolder<String> retmsg);
}
