package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.DocMemoAccountable;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverableEx;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 销售合同
 *
 */

public interface SalesContractHome extends SalesContract,
		DocDeliverableEx, DocMemoAccountable, SysTodoHome {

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
	boolean attach(Object handle,Object vendeeList, VariantHolder<String> retmsg);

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
     * 采购方回签合同
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeAdmeasured(Object handle, VariantHolder<String> retmsg);

    /**
     * 采购方取消回签合同
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeReverseAdmeasured(Object handle, VariantHolder<String> retmsg);

    /**
     * 采购方确认检核重签
     *
     * @param handle 句柄
     * @param recObject 双向收回对象,包括合同数量、额外协议、正回
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeReceived(Object handle, Object recObject, VariantHolder<String> retmsg);

    /**
     * 采购方取消确认检核重签
     *
     * @param handle 句柄
     * @param recObject 双向收回对象,包括合同数量、额外协议、正回
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeReverseReceived(Object handle, Object recObject, VariantHolder<String> retmsg);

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
     * 采购方确认更新重签
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeRenewed(Object handle, VariantHolder<String> retmsg);

    /**
     * 采购方取消更新重签
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeReverseRenewed(Object handle, VariantHolder<String> retmsg);

	/**
	 * 采购方确认转寄重签
	 *
	 * @param handle 句柄
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean vendeeForwarded(Object handle, VariantHolder<String> retmsg);

	/**
	 * 采购方取消转寄重签
	 *
	 * @param handle 句柄
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean vendeeReverseForwarded(Object handle, VariantHolder<String> retmsg);

    /**
     * 采购方废止合同
     *
     * @param handle 句柄
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean vendeeAbolished(Object handle, VariantHolder<String> retmsg);
    
    /**
     * 退货确认检核重签
     *
     * @param handle 句柄
     * @param recObject 双向收回对象,包括合同数量、额外协议、正回
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean returnReceive(Object handle, Object recObject, VariantHolder<String> retmsg);

    /**
     * 退货取消确认检核重签
     *
     * @param handle 句柄
     * @param recObject 双向收回对象,包括合同数量、额外协议、正回
     * @param retmsg 返回错误信息
     * @return 成功标志
     */
    @TxMode(TxMode.COMMIT)
    boolean reverseReturnReceive(Object handle, Object recObject, VariantHolder<String> retmsg);

	/**
	 * 开始检核重签(含附加材)
	 *
	 * @param handle 句柄
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean startAdmeasure(Object handle, VariantHolder<String> retmsg);
	
	/**
	 * 结束检核重签(含附加材)
	 *
	 * @param handle 句柄
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean stopAdmeasure(Object handle, VariantHolder<String> retmsg);

	/**
	 * 自动检核重签(含附加材)
	 *
	 * @param handle 句柄
	 * @param admObject 检核重签对象,包括合同数量、额外协议
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean admeasure(Object handle, Object admObject, VariantHolder<String> retmsg);
	
	/**
	 * 冲销检核重签(含附加材)
	 *
	 * @param handle 句柄
	 * @param reverseAdmObject 冲销检核重签对象,包括合同数量、额外协议
	 * @param retmsg 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean reverseAdmeasure(Object handle, Object reverseAdmObject, VariantHolder<String> retmsg);

	  /**
	   * 记录检核重签(含附加材)
	   *
	   * @param handle 句柄
	   * @param remark 备注
	   * @param check 可否检核重签
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean postAdmeasure(Object handle, Object remark, boolean check, VariantHolder<String> retmsg);
	  
	  /**
	   *  更新重签合同 附加材
	   *
	   * @param handle 句柄
	   * @param extraPcs 附加材,注:必须包括：
		  ExtraPcsType
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean renew(Object handle, Object extraPcs, VariantHolder<String> retmsg);
	  
	  /**
	   * 冲销更新重签合同
	   *
	   * @param handle 句柄
	   * @param extraPcs 附加材,注:必须包括：
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean reverseRenew(Object handle, Object extraPcs, VariantHolder<String> retmsg);
	
	  /**
	   * 转寄
	   *
	   * @param handle 句柄
	   * @param extraPcs 附加材,注:必须包括：
		  Sender:发件人
		  SenderTel:发件人电话
		  SendIn:发件时间
		  ExpressAcct:快递帐户
		  ExpressCorpId:快递公司代码
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean forward(Object handle, Object extraPcs, VariantHolder<String> retmsg);
	  
	  /**
	   * 冲销转寄
	   *
	   * @param handle 句柄
	   * @param extraPcs 附加材,注:必须包括：
	   * @param retmsg 返回错误信息
	   * @return 成功标志
	   */
	  @TxMode(TxMode.COMMIT)
	  boolean reverseForward(Object handle, Object extraPcs, VariantHolder<String> retmsg);
}
