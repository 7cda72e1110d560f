package com.jalratro.crosslink.purchase.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * 委托结算接口
 */
public interface CommissionedSettle {

    /**
     * 普通结算
     *
     * @param amount    结算金额
     * @param beginDate 开始日期
     * @param endDate   结束日期
     * @param msgHdl    执行消息
     * @return 结算成功时为真，否则为假
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    boolean regularSettle(BigDecimal amount, String beginDate, Object endDate,
                          VariantHolder<String> msgHdl) throws RemoteException;

    /**
     * 列出可结算列表
     *
     * @param bidSettleYear  本期年份
     * @param bidSettleMonth 本期月份
     * @param asgnCode       结算模板编号
     * @param result         可结算列表
     * @param msgHdl         执行消息
     * @return 列出可结算列表成功时为真，否则为假
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    boolean listSettlable(BigDecimal bidSettleYear, String bidSettleMonth, Object asgnCode, Object condition,
                          VariantHolder<Object> result, VariantHolder<String> msgHdl) throws RemoteException;

    /**
     * 自由结算
     * @param amount	结算金额
     * @param condition	List
     * 				查询条件<BR>
     * 				类型：单据表部分
     * 				<TABLE BORDER="1">
     * 					<TR>
     * 						<TH>字段</TH>
     * 						<TH>Java 数据类型</TH>
     * 						<TH>是否必需</TH>
     * 					</TR>
     * 					<TR>
     * 						<TD>doc_no</TD>
     * 						<TD>String</TD>
     * 						<TD>是</TD>
     * 					</TR>
     * 					<TR>
     * 						<TD>doc_date</TD>
     * 						<TD>Date</TD>
     * 						<TD>是</TD>
     * 					</TR>
     * 				</TABLE>
     * 				单据表明细：单<BR>
     * 				<TABLE BORDER="1">
     * 					<TR>
     * 						<TH>字段</TH>
     * 						<TH>Java 数据类型</TH>
     * 						<TH>是否必需</TH>
     * 					</TR>
     * 					<TR>
     * 						<TD>list_no</TD>
     * 						<TD>String</TD>
     * 						<TD>是</TD>
     * 					</TR>
     * 					<TR>
     * 						<TD>settled_amt</TD>
     * 						<TD>String</TD>
     * 						<TD>是</TD>
     * 					</TR>
     * 				</TABLE>
     * @param msgHdl	执行消息
     * @return boolean	自由结算成功时返回true，否则为false
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    boolean freeSettle(BigDecimal amount, Object condition, Object detail, VariantHolder<String> msgHdl) throws RemoteException;
}
