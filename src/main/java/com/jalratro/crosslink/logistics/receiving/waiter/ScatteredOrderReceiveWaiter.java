/*
 * Lists scattered orders (CRO) that are waiting to be received, turns a chosen set of them into
 * one goods receipt, and later splits that receipt by delivery target or undoes the split. The
 * methods share the transaction connection from TxUnit, each through its own NamedStatement, and
 * report failure by filling errorMsg and returning false; generate, split and shrink also mark the
 * transaction for rollback. generate writes one STB_DOC row per CRO under the new receipt number,
 * and listByGrn, split and shrink all find a receipt's CROs through those rows. split marks the
 * original receipt with source GRN and "*" and points each new receipt back at it through
 * LDG_STB_NUM, and shrink reverses exactly those two marks.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ReceivingModeHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderReceiveHome;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no fields, so nothing carries over between calls. Every collaborator (permissions,
 * receipts, parameters, prices, receiving modes) is fetched from WaiterFactory inside the method
 * that needs it.
 */
public class ScatteredOrderReceiveWaiter implements ScatteredOrderReceiveHome{
	/** 
	 * 散货站订单收货列表
	 * @param  type 单据类型
	 * @param  criteria  查询条件
	 * @param  records 单据记录集
	 * @param  errorMsg 异常信息
	 * @return 成功返回  TRUE, 失败返回 FALSE
	 */
	public boolean list(
			String type,
			Object criteria,
			VariantHolder<Object> records /* RecordSet */,
			VariantHolder<String> errorMsg) {
		
		// Any exception from here on, including a disabled feature check, a failed permission
		// check or a bad cast, is caught at the end and turned into errorMsg plus a false result.
		try{
			AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
			// The caller must already have placed a RecordSet in records.value. Rows are loaded
			// into that same object, so the caller keeps ownership and reads the result from its
			// own reference.
			RecordSet rs = (RecordSet)records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The session's OWNER_ID is later bound to :UNIT_ID, so only CROs whose receiving unit
			// is the caller's own unit can ever be returned.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
			.getContext().getTopic("OWNER_ID");
			//判断权限
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Raw holders that examine fills: warehouseAll with a Boolean and warehouseIds with a
			// BigDecimal array, which are cast that way further down.
			VariantHolder warehouseAll = new VariantHolder();
			VariantHolder warehouseIds = new VariantHolder();
	
			// A false result is rethrown with the message that examine put into errorMsg, so the
			// catch below passes that same text back to the caller.
			if (!sysUserPa.examine(null, "SCATTERED_ORDER_RECEIVE",
					warehouseAll, warehouseIds, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
	
			// Built in order: the unit clause, then the optional warehouse restriction, the
			// optional starting date and finally the status filter at 155. Each later part starts
			// with AND and relies on the unit clause always being first.
			StringBuffer msqlWhere =  new StringBuffer();
			msqlWhere.append("A.RCV_UNIT_ID = :UNIT_ID ");
			// When the user may not see all warehouses, the ids are spliced into an IN list. For
			// example, ids 11 and 12 give "($IIF$(...) IN (11,12))".
			if (!((Boolean) warehouseAll.value).booleanValue()) {
				BigDecimal unitIds[] = (BigDecimal[]) warehouseIds.value; 
				// The unit clause is already in the buffer at this point, so this check always
				// passes and AND is always appended.
				if (msqlWhere.length() > 0) {
					msqlWhere.append(" AND ");
				}
				StringBuffer tmpBuf = new StringBuffer();
				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0){
						tmpBuf.append(",");
					}
					tmpBuf.append(unitIds[i]);
				}
				msqlWhere.append("(");
				// Tests the physical warehouse when the receiving warehouse has a row in
				// WAREH_CLU_DTL (joined as W on LGC_WAREH_ID), and the receiving warehouse itself
				// otherwise. A permission on a physical warehouse therefore covers the logical
				// warehouses grouped under it.
				msqlWhere.append("$IIF$(W.PHY_WAREH_ID IS NULL, A.RCV_WAREH_ID, W.PHY_WAREH_ID) IN (");
				msqlWhere.append(tmpBuf+")");
				
				msqlWhere.append(")");
			}
			//取用户可提前处理的时间
			VariantHolder dateCreated = new VariantHolder();
	
			// The user's starting date, when set, hides older documents. It is written as a
			// yyyyMMdd literal that $STRTODATE$ turns back into a date in SQL, so the time of day
			// is dropped and the whole day is included.
			if (!sysUserPa.getStartingDate(null, dateCreated, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			if (dateCreated.value != null) {
				msqlWhere.append(" AND (A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd").format((Date)dateCreated.value) + "'))");
			}
			// Maps the field names the caller's criteria may use to the qualified columns of this
			// query. A criteria field that is missing from this map has no column to resolve to.
			HashMap fb = new HashMap();
			// Only type "CRO" builds and runs a query. Any other type leaves rs untouched and
			// still returns true.
			if (type.equals("CRO")) {
				fb.put("DOC_NUM", "A.CRO_NUM"); // 单据号码
				fb.put("DOC_TYPE", "A.DOC_TYPE"); // 单据类型
				fb.put("DOC_DATE", "A.DOC_DATE"); // 单据日期
				fb.put("DOC_UNIT_ID", "A.RCV_UNIT_ID"); // 单据企业
				fb.put("DOC_UNIT_CODE", " B.UNIT_CODE");
				fb.put("DOC_UNIT_NAME", "B.UNIT_NAME");
				fb.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
				fb.put("RCV_WAREH_NUM", "D.UNIT_NUM");
				fb.put("RCV_WAREH_NAME", "E.UNIT_NAME");
				fb.put("RCV_FSCL_UNIT_ID", "A.RCV_FSCL_UNIT_ID");
				fb.put("RCV_FSCL_UNIT_CODE", "F.UNIT_CODE");
				fb.put("RCV_FSCL_UNIT_NAME", "F.UNIT_NAME");
				fb.put("SHOP_ID", "C1.SHOP_ID");
				fb.put("SHOP_NUM", "S1.UNIT_NUM");
				fb.put("SHOP_NAME", "S2.UNIT_NAME");
				fb.put("RCC_ID", "C1.RCC_ID");
				fb.put("RCC_NAME", "RC.RCC_NAME");
				fb.put("EX_SYS_ID", "C1.EX_SYS_ID");
				fb.put("FWDR_ID", "A.FWDR_ID");
				fb.put("FWDR_NUM", "G.UNIT_NUM");
				fb.put("FWDR_NAME", "G1.UNIT_NAME");
				fb.put("RTN_WAY", "A.RTN_WAY");
				fb.put("TTL_QTY", "A.TTL_QTY");
				fb.put("TTL_VAL", "A.TTL_VAL");
				fb.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
				fb.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
				fb.put("REMARKS", "A.REMARKS"); // 备注
				fb.put("OPR_ID", "A.OPR_ID"); // 操作员
				fb.put("OPR_NUM", "H.PRSNL_NUM");
				fb.put("OPR_NAME", "I.FULL_NAME");
				fb.put("OP_TIME", "A.OP_TIME"); // 操作时间
				fb.put("EXTR_ID", "A.EXTR_ID"); // 提交人
				fb.put("EXTR_NUM", "M.PRSNL_NUM");
				fb.put("EXTR_NAME", "N.FULL_NAME");
				fb.put("EXEC_TIME", "A.EXEC_TIME"); // 提交时间
				fb.put("PHY_WAREH_ID","W.PHY_WAREH_ID");
				
				// Each join adds one nesting level, so the run of opening parentheses must match
				// the 17 joins. Adding or removing a join means changing that count too. W is the
				// join that supplies PHY_WAREH_ID to the warehouse test at 83.
				String fromStr = "(((((((((((((((((CRO A INNER JOIN SYS_UNIT B ON (A.RCV_UNIT_ID = B.UNIT_ID))"
						+ " INNER JOIN CUO C1 ON (A.CUO_NUM = C1.CUO_NUM))"
						+ " LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_FSCL_UNIT_ID = F.UNIT_ID))"
						+ " LEFT OUTER JOIN SHOP S ON (C1.SHOP_ID = S.SHOP_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT_OWNER S1 ON (S.SHOP_ID = S1.UNIT_ID AND S.OWNER_ID = S1.OWNER_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT S2 ON (C1.SHOP_ID = S2.UNIT_ID))"
						+ " LEFT OUTER JOIN RCC RC ON (C1.RCC_ID = RC.RCC_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.RCV_UNIT_ID = G.OWNER_ID))" 
						+ " LEFT OUTER JOIN SYS_UNIT G1 ON (A.FWDR_ID = G1.UNIT_ID))"
						+ " LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.RCV_UNIT_ID = H.OWNER_ID))" 
						+ " LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID))"
						+ " LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.RCV_UNIT_ID = M.OWNER_ID))" 
						+ " LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID))"
						+ " LEFT OUTER JOIN WAREH_CLU_DTL W ON (A.RCV_WAREH_ID = W.LGC_WAREH_ID)) ";

				// Only CROs with progress "AC" that are neither suspended nor cancelled are
				// listed. This is narrower than listByGrn and generate, which also accept the "SB"
				// case.
				msqlWhere.append(" AND A.PROGRESS = :PROGRESS AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED");
				// Combines the select list and joins with the where text built above, the caller's
				// criteria resolved through fb, and the ordering A.RCV_UNIT_ID, A.CRO_NUM.
				ProvideHelper.composeSql(stmt, "SELECT 'CRO' AS DOC_TYPE, A.RCV_UNIT_ID AS DOC_UNIT_ID, "
				 + "B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, A.CRO_NUM AS DOC_NUM, A.DOC_DATE, A.CUO_NUM, "
				 + "A.REQD_DATE, A.RTN_WAY, A.EXEC_TIME, A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
				 + "A.RCV_FSCL_UNIT_ID, F.UNIT_CODE AS RCV_FSCL_UNIT_CODE, F.UNIT_NAME AS RCV_FSCL_UNIT_NAME, C1.SHOP_ID, S1.UNIT_NUM AS SHOP_NUM, S2.UNIT_NAME AS SHOP_NAME, C1.RCC_ID, RC.RCC_NAME, "
				 + "C1.EX_SYS_ID, A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, G1.UNIT_NAME AS FWDR_NAME, A.TTL_QTY, A.TTL_VAL, A.TTL_RCV_QTY, A.TTL_RCV_VAL, A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, "
				 + "I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.REMARKS, W.PHY_WAREH_ID FROM "
				 + fromStr, msqlWhere.toString(), "", "", "A.RCV_UNIT_ID, A.CRO_NUM", criteria, fb);
				// The named parameters are bound only after composeSql has built the statement
				// they refer to.
				stmt.setBigDecimal("UNIT_ID",unitId);
				stmt.setString("PROGRESS", "AC");
				stmt.setString("SUSPENDED", "F");
				stmt.setString("CANCELLED", "F");
				
				// Fills the caller's record set straight from the result set and then closes the
				// statement.
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
				stmt.close();
			}
			// Reached on every path that did not throw, including the one for a type other than
			// CRO.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}
	/**
	 * Returns the CROs already linked to the receipt numbered stbNum, with the receipt number
	 * added as GRN_NUM. The receiving unit comes from the session rather than from the unitId
	 * argument.
	 */
	public boolean listByGrn(
			BigDecimal unitId,
			String stbNum,
	        Object criteria,
			VariantHolder<Object> records /* RecordSet */,
			VariantHolder<String> errorMsg) {
		
		// Same error contract as list: every failure becomes errorMsg and a false result, and
		// nothing is rolled back because this method only reads.
		try{
			AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");
			// As in list, the caller supplies the RecordSet and the rows are loaded into it.
			RecordSet rs = (RecordSet)records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			BigDecimal rcvUnitId = (BigDecimal) WaiterFactory.getSession()
			.getContext().getTopic("OWNER_ID");
			//判断权限
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
	
			// Unlike list, this checks one right on the session unit itself instead of asking for
			// the warehouse list.
			if (!sysUserPa.validate(null,"SCATTERED_ORDER_RECEIVE", rcvUnitId,  errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			// Unlike list, the where text here starts with the WHERE keyword, because it is glued
			// straight onto SRC_SQL inside a derived table rather than handed to composeSql.
			HashMap fb = new HashMap();
			StringBuffer where = new StringBuffer();
			where.append("WHERE A.UNIT_ID = :UNIT_ID");
			// Starts empty and receives the outer select built at 274.
			String sqlFrom = "";
		
			// Every target is qualified with A, the derived table built at 274, so criteria filter
			// the outer query. The only exception is GRN_NUM, which points at the joined GRN table
			// C.
			fb.put("DOC_NUM", "A.DOC_NUM"); // 单据号码
			fb.put("DOC_TYPE", "A.DOC_TYPE"); // 单据类型
			fb.put("DOC_DATE", "A.DOC_DATE"); // 单据日期
			fb.put("GRN_NUM", "C.GRN_NUM"); // 收货单号
			fb.put("DOC_UNIT_ID", "A.DOC_UNIT_ID"); // 单据所属企业
			fb.put("DOC_UNIT_CODE", "A.DOC_UNIT_CODE");
			fb.put("DOC_UNIT_NAME", "A.DOC_UNIT_NAME");
			fb.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fb.put("RCV_WAREH_NUM", "A.RCV_WAREH_NUM");
			fb.put("RCV_WAREH_NAME", "A.RCV_WAREH_NAME");
			fb.put("RCV_FSCL_UNIT_ID", "A.RCV_FSCL_UNIT_ID");
			fb.put("RCV_FSCL_UNIT_CODE", "A.RCV_FSCL_UNIT_CODE");
			fb.put("RCV_FSCL_UNIT_NAME", "A.RCV_FSCL_UNIT_NAME");
			fb.put("SHOP_ID", "A.SHOP_ID");
			fb.put("SHOP_NUM", "A.SHOP_NUM");
			fb.put("SHOP_NAME", "A.SHOP_NAME");
			fb.put("RCC_ID", "A.RCC_ID");
			fb.put("RCC_NAME", "A.RCC_NAME");
			fb.put("EX_SYS_ID", "A.EX_SYS_ID");
			fb.put("FWDR_ID","A.FWDR_ID");
			fb.put("FWDR_NUM", "A.FWDR_NUM"); // 物流
			fb.put("FWDR_NAME","A.FWDR_NAME");
			fb.put("RTN_WAY", "A.RTN_WAY"); // 退货方式
			fb.put("TTL_QTY", "A.TTL_QTY"); // 总数量
			fb.put("TTL_VAL", "A.TTL_VAL"); // 总金额
			fb.put("TTL_RCV_QTY", "A.TTL_RCV_QTY"); // 总收货数量
			fb.put("TTL_RCV_VAL", "A.TTL_RCV_VAL"); // 总收货金额
			fb.put("REMARKS", "A.REMARKS"); // 备注
			fb.put("OPR_ID", "A.OPR_ID"); // 操作员
			fb.put("OPR_NUM", "A.OPR_NUM");
			fb.put("OPR_NAME", "A.OPR_NAME");
			fb.put("OP_TIME", "A.OP_TIME"); // 操作时间
			fb.put("EXTR_ID", "A.EXTR_ID"); // 提交人
			fb.put("EXTR_NUM", "A.EXTR_NUM");
			fb.put("EXTR_NAME", "A.EXTR_NAME");
			fb.put("EXEC_TIME", "A.EXEC_TIME"); // 提交时间
	
			// Same starting-date rule as in list, applied to the inner CRO query.
			VariantHolder dateCreated = new VariantHolder();
	
			if (!sysUserPa.getStartingDate(null, dateCreated, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
	
			if (dateCreated.value != null) {
				where
						.append(" AND (A.DOC_DATE >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) dateCreated.value) + "'))");
			}
	
	
			// The same CRO columns and joins as list, minus the cluster join and PHY_WAREH_ID. The
			// 16 opening parentheses match its 16 joins.
			final String SRC_SQL = "SELECT 'CRO' AS DOC_TYPE, A.RCV_UNIT_ID AS DOC_UNIT_ID,"
					+ " B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, A.CRO_NUM AS DOC_NUM, A.DOC_DATE, A.CUO_NUM, A.REQD_DATE, "
					+ "A.RTN_WAY, A.EXEC_TIME, A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM,"
					+ " E.UNIT_NAME AS RCV_WAREH_NAME, A.RCV_FSCL_UNIT_ID, "
					+ "F.UNIT_CODE AS RCV_FSCL_UNIT_CODE, F.UNIT_NAME AS RCV_FSCL_UNIT_NAME,"
					+ " C1.SHOP_ID, S1.UNIT_NUM AS SHOP_NUM, S2.UNIT_NAME AS SHOP_NAME, C1.RCC_ID, RC.RCC_NAME, C1.EX_SYS_ID," 
					+ " A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, G1.UNIT_NAME AS FWDR_NAME,"
					+ " A.TTL_QTY, A.TTL_VAL, A.TTL_RCV_QTY, A.TTL_RCV_VAL,"
					+ " A.OPR_ID, H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME, A.OP_TIME,"
					+ " A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.REMARKS FROM " 
					+ "((((((((((((((((CRO A INNER JOIN SYS_UNIT B ON (A.RCV_UNIT_ID = B.UNIT_ID)) INNER JOIN CUO C1 ON (A.CUO_NUM = C1.CUO_NUM)) "
					+ "LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_FSCL_UNIT_ID = F.UNIT_ID)) "
					+ "LEFT OUTER JOIN SHOP S ON (C1.SHOP_ID = S.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER S1 ON (S.SHOP_ID = S1.UNIT_ID AND S.OWNER_ID = S1.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT S2 ON (C1.SHOP_ID = S2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID "
					+ "AND A.RCV_UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT G1 ON (A.FWDR_ID = G1.UNIT_ID)) "
					+ "LEFT OUTER JOIN RCC RC ON (C1.RCC_ID = RC.RCC_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.RCV_UNIT_ID = H.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.RCV_UNIT_ID = M.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID))";
	
			where.append(" AND (A.PROGRESS = :PROGRESS OR (A.RCV_WAREH_ID = A.REG_WAREH_ID AND A.RTN_WAY = :RTN_WAY AND A.PROGRESS = :PROGRESS2)) AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED");

				// The inner CRO query becomes derived table A, which is linked to STB_DOC by
				// source type, unit and number and then to GRN by unit and number. Its status
				// filter matches generate's check at 392: progress "AC", or progress "SB" when
				// RTN_WAY is "S" and the receiving warehouse equals REG_WAREH_ID.
				sqlFrom = sqlFrom +"SELECT A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_UNIT_CODE, A.DOC_UNIT_NAME, A.DOC_NUM, "
						+ "A.DOC_DATE, A.CUO_NUM, A.REQD_DATE, A.RTN_WAY, A.RCV_WAREH_ID, A.RCV_WAREH_NUM, A.RCV_WAREH_NAME, A.EXEC_TIME,"
						+ " A.RCV_FSCL_UNIT_ID, A.RCV_FSCL_UNIT_CODE, A.RCV_FSCL_UNIT_NAME, A.SHOP_ID, A.SHOP_NUM, A.SHOP_NAME, "
						+ "A.RCC_ID, A.RCC_NAME, A.EX_SYS_ID, A.FWDR_ID, A.FWDR_NUM, A.FWDR_NAME, A.TTL_QTY, A.TTL_VAL, A.TTL_RCV_QTY, A.TTL_RCV_VAL, A.OPR_ID, A.OPR_NUM, "
						+ "A.OPR_NAME, A.OP_TIME, A.REMARKS, B.STB_NUM AS GRN_NUM FROM (((" +  SRC_SQL + where.toString()+ ") A INNER JOIN STB_DOC B ON (A.DOC_TYPE = B.SRC_DOC_TYPE AND A.DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.DOC_NUM = B.SRC_DOC_NUM)) "
						+ "INNER JOIN GRN C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.GRN_NUM)) ";
	
			// The outer filter narrows the rows to a single receipt. UNIT_ID1 is a separate
			// placeholder from the inner UNIT_ID, although both get the same session unit below.
			ProvideHelper.composeSql(stmt, sqlFrom, "C.UNIT_ID = :UNIT_ID1 AND C.GRN_NUM = :GRN_NUM", "", "",
					"A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM", criteria, fb);
	
			// Both unit placeholders get the session OWNER_ID, so the CRO's unit and the receipt's
			// unit are the same.
			stmt.setBigDecimal("UNIT_ID", rcvUnitId);
			stmt.setBigDecimal("UNIT_ID1", rcvUnitId);
			stmt.setString("PROGRESS", "AC");
			stmt.setString("RTN_WAY", "S");
			stmt.setString("PROGRESS2", "SB");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			// STB and GRN numbers are one value, as the join B.STB_NUM = C.GRN_NUM shows, so the
			// receipt number is bound as GRN_NUM.
			stmt.setString("GRN_NUM", stbNum);
	
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}
	
	/**
	 * 生成收货
	 * 
	 * @param type
	 *            单据类型
	 * @param taskNums
	 *            单据号码
	 * @param param
	 *            收货的参数
	 * @param records
	 *            生成的收货单主键
	 * @param errorMsg
	 *            异常信息
	 * @return 成功时返回其值为 True ,否则返回 False
	 */
	public boolean generate(
			String type /* doc type */, 
			Object[] taskNums, 
			Object param,            //收货的参数
			VariantHolder<Object> records /* Object[] */,
			VariantHolder<String> errorMsg) {
		// Lock and check the CROs, build and add one receipt header, insert the links, lines and
		// UIDs directly, then confirm the receipt and optionally receive it. Every step runs in
		// the caller's transaction, and the catch rolls all of it back.
		try{
			BigDecimal  owner_Id = (BigDecimal)WaiterFactory.getSession()
			.getContext().getTopic("OWNER_ID");
			// taskNums must really be a String[] at runtime; any other array type fails this cast
			// and ends in the catch.
			String[]  taskNum = (String[])taskNums;
			// param must be a HashMap holding PROGRESS and WAREH_ID, with LGC_WAREH_ID optional.
			// PROGRESS must not be null, because it is compared at 546 after the receipt has
			// already been confirmed.
			HashMap   ma = (HashMap)param; 
			String  progress = (String)ma.get("PROGRESS");
			BigDecimal whIds = (BigDecimal)ma.get("WAREH_ID");
			BigDecimal lgc_whIds = null;
			if(ma.get("LGC_WAREH_ID")!= null){
				lgc_whIds = (BigDecimal)ma.get("LGC_WAREH_ID");
			}
			//判断权限
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
	
			// Permission is checked against the warehouse as the caller passed it, before 373 may
			// swap it for its physical warehouse.
			if (!sysUserPa.validate(null, "SCATTERED_ORDER_RECEIVE",whIds, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			GoodsReceiptNoteHome grn = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			
			VariantHolder vh = new VariantHolder();
			VariantHolder argsV = new VariantHolder();
			
			// Slots 0, 1 and 4 get empty record sets for getStructure to shape, while slots 2 and
			// 3 stay null. Only slot 0, the header set, is used below.
			RecordSet[] argsRsArray = new RecordSet[5];
			argsRsArray[0] = new RecordSet();
			argsRsArray[1] = new RecordSet();
			argsRsArray[4] = new RecordSet();
			argsV.value = argsRsArray;
			
			if(!grn.getStructure(argsV, errorMsg)){
				throw new Exception(errorMsg.value);
			}
			RecordSet  rs = ((RecordSet[])argsV.value)[0];
			SysParameterHome wfp= WaiterFactory.getWaiter(SysParameterHome.class);		
			
			 // 获取系统缺省税率
			BigDecimal dflt_Tax_Rate = BigDecimal.ZERO;
	        try {
	        	dflt_Tax_Rate =
		                new BigDecimal(wfp.getValue("DEFAULT_TAX_RATE"));
	        } catch (Exception ex2) {
	        	dflt_Tax_Rate = BigDecimal.ZERO;
	        }
	        NamedStatement	stmt = new NamedStatement(TxUnit.getConnection());
	        // Without an explicit logical warehouse, the given warehouse is looked up as a cluster
	        // member. If WAREH_ID 21 has a cluster row pointing to physical 20, then lgc_whIds
	        // becomes 21 and whIds becomes 20. Only the first matching row is used.
	        if(lgc_whIds == null){
	        	stmt.prepare("SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
				stmt.setBigDecimal("LGC_WAREH_ID", whIds);
				ResultSet rst_ = stmt.executeQuery();
				if(rst_.next()){
					lgc_whIds = whIds;
					whIds = rst_.getBigDecimal("PHY_WAREH_ID");
				}
				rst_.close();
	        }
			// Only type "CRO" creates a receipt. Other types skip to closing the statement and
			// return true with records unchanged.
			if(type.equals("CRO")){
				String con_ = "";
				// Builds numbered placeholders so each number can be bound separately. Three
				// numbers give "(CRO_NUM = :CRO_NUM0 OR CRO_NUM = :CRO_NUM1 OR CRO_NUM =
				// :CRO_NUM2)", and one number gives the bare "CRO_NUM = :CRO_NUM0".
				if (taskNum.length != 1) {
					con_ = con_ + "(";
					for (int i = 0; i < taskNum.length; i++) {
						con_ = con_+ "CRO_NUM = :CRO_NUM" + i;
						if (i != taskNum.length - 1) {
							con_ = con_ + " OR ";
						}
					}
					con_ = con_ + ")";
				}else{
					
					con_ = con_+"CRO_NUM = :CRO_NUM0";
				}
				// The update changes nothing, but its count tells how many of the listed CROs are
				// still receivable under the same rule listByGrn uses. The rows it touches stay
				// locked by this transaction until it ends, so they cannot change before the
				// receipt exists.
				stmt.prepare("UPDATE CRO SET PROGRESS = PROGRESS WHERE "+ con_ + " AND " 
						+"("
						+"PROGRESS = :PROG1"
        				+" OR"
	                    + " (RTN_WAY = :RTN_WAY AND"
	                    + " PROGRESS = :PROG2 AND"
	                    + " RCV_WAREH_ID = REG_WAREH_ID)"
	                    +") AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED " );
				for (int i = 0; i < taskNum.length; i++) {
					stmt.setString("CRO_NUM" + i, taskNum[i]);
				}
				stmt.setString("PROG1", "AC");
	            stmt.setString("RTN_WAY", "S");
	            stmt.setString("PROG2", "SB");
	            stmt.setString("SUSPENDED", "F");
	            stmt.setString("CANCELLED", "F");
	           
	            // Any CRO that is missing, suspended, cancelled or in another state makes the
	            // counts differ. A repeated number also fails, because ["X","X"] updates one row
	            // against a length of 2. The message names only the first number.
	            if(stmt.executeUpdate()!=taskNum.length){
	            	throw new IllogicException(MessageFormat.format(
		                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
		                    DataModel.getDefault().getCaption("CRO"),taskNum[0]));
	            }
	            // Reads the warehouse after any swap at 373, so for a cluster member these are the
	            // physical warehouse's owner, fiscal unit and location settings.
	            stmt.prepare("SELECT OWNER_ID, FSCL_UNIT_ID, UID_ADOPTED, LOC_ADOPTED,"
	            		+" RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
				stmt.setBigDecimal("WAREH_ID", whIds);
				ResultSet rst = stmt.executeQuery();
				
				// A missing warehouse row stops the run before anything is written to the receipt
				// tables.
				if(!rst.next()){
					throw new IllegalArgumentException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("WAREH"), whIds));
				}
				// Recorded as SRC_DOC_UNIT_ID on every STB_DOC row. listByGrn and split match that
				// column against the CRO's RCV_UNIT_ID, so the two must agree for those links to
				// be found later.
				BigDecimal wareh_owner_id = rst.getBigDecimal("OWNER_ID");
				BigDecimal fscl_unit_id = rst.getBigDecimal("FSCL_UNIT_ID");
				String uid_adopted = rst.getString("UID_ADOPTED");
				String loc_adopted = rst.getString("LOC_ADOPTED");
				BigDecimal rcv_loc_id = rst.getBigDecimal("RCV_LOC_ID");
				rst.close();
				ReceivingModeHome rmh = WaiterFactory.getWaiter(ReceivingModeHome.class);
				vh = new VariantHolder();
				// Fetches the warehouse's "RTRT" receiving mode. Its first record supplies the
				// box, acceptance and PA flags copied into the header, so that record must exist.
				if(!rmh.get(whIds,"RTRT",vh,errorMsg)){
					throw new Exception(errorMsg.value);
				}
				RecordSet rscSet = (RecordSet)vh.value;
				Record recordR = rscSet.getRecord(0);
				// UIDs are used only when the DOC_UID_ENABLED pattern table says true for this
				// document type and the warehouse also adopts UIDs. This flag also decides whether
				// CRO_UID rows are copied at 523.
				boolean uid_enabled = BoolStr.getBoolean(
						new PatternedCodeTable(wfp.getValue("DOC_UID_ENABLED")).get(new String[]{type},null))
						&& BoolStr.getBoolean(uid_adopted);
				// Exactly one header is built for all the CROs. Its source is set to "CRO", the
				// global unit and "*" because it stands for several documents; the individual CROs
				// are recorded in STB_DOC instead.
				Record  re =  rs.append();
				re.getField("UNIT_ID").setNumber(owner_Id);
				re.getField("FSCL_UNIT_ID").setNumber(fscl_unit_id);
				re.getField("WAREH_ID").setNumber(whIds);
				if(lgc_whIds != null){
					re.getField("LGC_WAREH_ID").setNumber(lgc_whIds);
				}
				re.getField("LOC_ADOPTED").setString(loc_adopted);
				// A receiving location is set only when the warehouse uses locations, and is null
				// otherwise.
				BigDecimal loc_id = BoolStr.getBoolean(loc_adopted)?rcv_loc_id:null;
				re.getField("LOC_ID").setNumber(loc_id);
				re.getField("UID_ADOPTED").setString(BoolStr.getString(uid_enabled));
				re.getField("BXI_ENABLED").setString("F");
				re.getField("BOX_REQD").setString(recordR.getField("BOX_REQD").getString());
				re.getField("BOX_SCHD").setString(recordR.getField("BOX_SCHD").getString());
				re.getField("ACPT_REQD").setString(recordR.getField("ACPT_REQD").getString());
				re.getField("PA_REQD").setString(recordR.getField("PA_REQD").getString());
				re.getField("RCV_MODE").setString("RTRT");
				re.getField("SRC_DOC_TYPE").setString("CRO");
				re.getField("SRC_DOC_UNIT_ID").setNumber(Global.GLOBAL_ID);
				re.getField("SRC_DOC_NUM").setString("*");
				re.getField("FSCL_DATE_APTD").setString("T");
				re.post();
				
				// Only slot 0 holds data. The detail and UID slots stay empty, because those rows
				// are inserted with SQL once the receipt number is known.
				DeltaRecordSet[] drss = new DeltaRecordSet[5];
                drss[0] = new DeltaRecordSet();
                drss[1] = new DeltaRecordSet();
                drss[2] = new DeltaRecordSet();
                drss[3] = new DeltaRecordSet();
                drss[4] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rs, drss[0]);
                 
                // Remembers whether the caller already held the passkey, so the finally block
                // revokes it only when this method granted it.
                boolean isGranted = sysUserPa.hasPasskey();
				try {
                   sysUserPa.grantPasskey();
                
                /**生成收货单 add
                 *          confirm
                 * 自动入账 receive
                 */
                   VariantHolder addvh = new VariantHolder();
                   // add returns the new receipt's key array. Element 1 is the receipt number, the
                   // same {unit, number} pair that split and shrink receive as args.
                   if(!grn.add(null,drss,addvh,null,errorMsg)){
                	   throw new Exception(errorMsg.value);
                   }
                   // The caller's holder is optional, and when present it gets the whole key
                   // array.
                   if(records!=null){
                	   records.value = (Object[])addvh.value;
                   }
                   String stbNum = (String)((Object[])addvh.value)[1];
                   
                   stmt.prepare("INSERT INTO STB_DOC "
                    		+" (UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM) VALUES "
                    		+"(:UNIT_ID, :STB_NUM, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM)");
                   // Writes one STB_DOC link per CRO under the new receipt number. These rows are
                   // what listByGrn, split and shrink later read.
                   for(int i =0; i < taskNums.length; i++){
                	   
                	   stmt.setBigDecimal("UNIT_ID", owner_Id);
                	   stmt.setString("STB_NUM", stbNum);
                	   stmt.setBigDecimal("SRC_DOC_UNIT_ID", wareh_owner_id);
                	   stmt.setString("SRC_DOC_TYPE", "CRO");
                	   stmt.setString("SRC_DOC_NUM", taskNum[i]);
                	   stmt.executeUpdate();
                   }
                  for(int i =0; i < taskNums.length; i++){ 
                	  // Copies each CRO's lines into the receipt's STB_DOC_DTL. The CRO quantity
                	  // becomes EXPD_QTY, received quantity and value become QTY and VAL with
                	  // nulls as 0, and TAX, CLT_QTY and RCK_QTY start at 0. Columns are matched
                	  // by position, so the RCV_QTY and RCV_VAL aliases still land in QTY and VAL.
                	  stmt.prepare("INSERT INTO STB_DOC_DTL (UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM,"
		                       +" PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, EXPD_QTY, "
		                       +"QTY, VAL, TAX, CLT_QTY, RCK_QTY) "
		                       +"SELECT "
		                       +owner_Id+" AS UNIT_ID"
		                       + ", '" + stbNum+"' AS STB_NUM"
		                       +", 'CRO' AS SRC_DOC_TYPE"
		                       + ", "+ wareh_owner_id + " AS SRC_DOC_UNIT_ID"
		                       + ", CRO_NUM AS SRC_DOC_NUM, "
		                       + "PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, " + dflt_Tax_Rate 
		                       +" AS TAX_RATE, QTY AS EXPD_QTY, "
		                       + "$IIF$(RCV_QTY IS NULL, 0, RCV_QTY) AS RCV_QTY, "
		                       + "$IIF$(RCV_VAL IS NULL, 0, RCV_VAL) AS RCV_VAL"
		                       + ", 0 AS TAX, 0 AS CLT_QTY, 0 AS RCK_QTY FROM "
		                       +"CRO_DTL" 
		                       + " WHERE " 
		                    		  +"CRO_NUM =  :CRO_NUM");
                	  stmt.setString("CRO_NUM", taskNum[i]);
                	  stmt.executeUpdate();
                		  
                  }
                   
                  // Copies the CROs' UID rows only when UIDs are enabled for this receipt, using
                  // the same literal unit, number and source unit as the line copy.
                  if(uid_enabled){
                	  for(int i =0; i < taskNums.length; i++){
	                	 
	                	  stmt.prepare("INSERT INTO STB_DOC_UID "
	           	                       +" (UNIT_ID, STB_NUM, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM,"
	           	                       +" PROD_UID, PROD_ID, QTY) "
	           	                       +"SELECT "
	           	                       + owner_Id +" AS UNIT_ID"
	           	                       + ", '" + stbNum +"' AS STB_NUM"
	           	                       + ", 'CRO' AS SRC_DOC_TYPE"
	           	                       + ", " + wareh_owner_id +" AS SRC_DOC_UNIT_ID"
	           	                       +", CRO_NUM AS SRC_DOC_NUM, "
	           	                       + "PROD_UID, PROD_ID, QTY FROM "
	           	                       +"CRO_UID"
	           	                       + " WHERE CRO_NUM =  :CRO_NUM");   
	                	 stmt.setString("CRO_NUM", taskNum[i]);
	                	  stmt.executeUpdate();
	                		  
	                  }
                  }
                  // Confirmation always follows the inserts, so the receipt is confirmed with its
                  // lines already in place.
                  if(!grn.confirm(addvh.value,null,errorMsg)){
                	  throw new Exception(errorMsg.value); 
                  }
                  // Receiving is an extra step, taken only when the requested progress is "RD".
                  if(progress.equals("RD")){
                	  if(!grn.receive(addvh.value,null,errorMsg)){
	                	  throw new Exception(errorMsg.value); 
	                  } 
                  }
				} finally {
                    // Runs on success and on failure, so a passkey granted here never outlives the
                    // call.
                    if (!isGranted) {
                    	sysUserPa.revokePasskey();
                    }
				}
			}
			// Also reached for a non-CRO type, which has only run the cluster lookup at 367.
			stmt.close();
			return true;
		}catch(Exception ex){
			ExceptionFormat.format(ex, errorMsg);
			TxUnit.setRollback();
			return false;
		}
		
	}
	/**
	 * Divides one receipt, given as {unit, receipt number}, by where each linked CRO was meant to
	 * be delivered. Depending on the mix, it relabels the receipt in place or marks it and creates
	 * one or two new receipts that point back to it.
	 */
	public boolean split(
	        Object args/*new Object[]{unitId, stbNum}*/,
	        VariantHolder<String> errorMsg){
		try{
			// args must be an Object[] holding the unit and the receipt number. The same array is
			// passed to get and to WedgeManager.
			BigDecimal owner_id = (BigDecimal)((Object[])args)[0];
			String stb_num = (String)((Object[])args)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			SysParameterHome wfp= WaiterFactory.getWaiter(SysParameterHome.class);
			GoodsReceiptNoteHome  grnh = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			
			VariantHolder grn_vh = new VariantHolder();
			RecordSet[] argsRsArray = new RecordSet[5];
			argsRsArray[0] = new RecordSet();
			argsRsArray[1] = new RecordSet();
			argsRsArray[4] = new RecordSet();
			grn_vh.value = argsRsArray;
			
			// Loads the existing receipt. Its first header record supplies the warehouse and is
			// later copied into every new header.
			if(!grnh.get(args,grn_vh,errorMsg)){
				throw new Exception(errorMsg.value);
			}
			RecordSet  record = ((RecordSet[])grn_vh.value)[0]; 
			Record record_temp = record.getRecord(0);
			BigDecimal wareh_id = record_temp.getField("WAREH_ID").getNumber();
			// Reshapes the same holder's slots, so that slots 1 and 4 can serve as the detail and
			// UID containers for the new receipts.
			if(!grnh.getStructure(grn_vh,errorMsg)){
				throw new Exception(errorMsg.value);
			}
			RecordSet detailS = ((RecordSet[])grn_vh.value)[1];
			RecordSet stbUid = ((RecordSet[])grn_vh.value)[4];
			
			//零售价格，用于取 MK_UNIT_PRICE
			RetailPrice rtp = WaiterFactory.getWaiter(RetailPrice.class);
			
			//收货模式
			ReceivingModeHome rmh = WaiterFactory.getWaiter(ReceivingModeHome.class);
			VariantHolder vh = new VariantHolder();
			// The call is made only for its result: a failed RTRT mode lookup aborts the split.
			if(!rmh.get(wareh_id,"RTRT",vh,errorMsg)){
				throw new Exception(errorMsg.value);
			}
			
			PatternedCodeTable pct_ = new PatternedCodeTable(wfp.getValue("DOC_UID_ENABLED"));
			stmt.prepare("SELECT UID_ADOPTED FROM WAREH" 
					+ " WHERE WAREH_ID = :WAREH_ID");
		
			stmt.setBigDecimal("WAREH_ID", wareh_id);
			ResultSet rst_ = stmt.executeQuery();
			rst_.next();
			String uid_adopted_ = rst_.getString("UID_ADOPTED");
			rst_.close();
			
			// Same rule as generate's UID flag, fixed to document type "CRO".
			boolean uid_enabled =BoolStr.getBoolean(pct_.
			get(new String[] { "CRO" },null)) && BoolStr.getBoolean(uid_adopted_);			
			
			// The three queries compare each CRO's target, which is the shop for RT_SITE "SH", the
			// main store for "MS" and the CDO delivery warehouse otherwise, with its receiving
			// warehouse. delivRs gets CROs whose target equals that warehouse, retailRs gets those
			// that differ while the CDO warehouse matches, and otherS gets the rest. For example,
			// RT_SITE "SH" with shop 30 received at 30 lands in delivRs.
			RecordSet delivRs = new RecordSet();//收货仓库即零售站点
			RecordSet  retailRs= new RecordSet(); //收货仓库为配送仓库
			RecordSet otherS = new RecordSet();//其他
			// 查询收货仓库即零售站点的订单
			stmt.prepare("SELECT "
		             + "D." + "SRC_DOC_UNIT_ID, "
		             + "D." + "SRC_DOC_NUM "
		             + "FROM "
		             +"(" +"(" +"("
		             +"("
		             + "STB_DOC D INNER JOIN CRO A" 
		             + " ON (D.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.RCV_UNIT_ID = D.SRC_DOC_UNIT_ID AND A.CRO_NUM" +
		             " = D.SRC_DOC_NUM)"
		             + ")"
		             +" INNER JOIN CDO E"
		             + " ON(A.CDO_NUM = E.CDO_NUM)"
		             + ")" 
		             + " INNER JOIN CUO" + " B" + " ON(A.CUO_NUM = B.CUO_NUM)"
		             + ")"
		             + " INNER JOIN RCC C"
		             + " ON(B.RCC_ID = C.RCC_ID)"
		             + ")"
		             + " " + "WHERE " + "D.UNIT_ID = :UNIT_ID AND " + "D."
		             +"STB_NUM = :STB_NUM AND $IIF$("+"C.RT_SITE = :RT_SITE, B.SHOP_ID"
		             + ", $IIF$(C.RT_SITE = :RT_SITE1,"
		             + " C.MAIN_STORE_ID, E.DELIV_WAREH_ID)) = A.RCV_WAREH_ID");
		   
		    // Parameters are rebound after every prepare, because each prepare starts a new
		    // statement.
		    stmt.setString("SRC_DOC_TYPE", "CRO");
		    stmt.setBigDecimal("UNIT_ID",owner_id);
		    stmt.setString("STB_NUM",stb_num);
		    stmt.setString("RT_SITE", "SH");  //SH 专卖店
		    stmt.setString("RT_SITE1", "MS");  //MS 总店
		    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),delivRs);
		    
		    
		    // A CRO lands here only when RT_SITE is "SH" or "MS". For any other site the target is
		    // the CDO warehouse itself, so the condition at 618 would already have placed it in
		    // delivRs.
		    stmt.prepare("SELECT "
                    + "D." + "SRC_DOC_UNIT_ID, "
                    + "D." +"SRC_DOC_NUM "
                    + "FROM "
                    +"(" +"(" +"("
                    +"("
                    + "STB_DOC D INNER JOIN CRO A" 
                    + " ON (D.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.RCV_UNIT_ID = D.SRC_DOC_UNIT_ID AND A.CRO_NUM" +
                    " = D.SRC_DOC_NUM)"
                    + ")"
                    +" INNER JOIN CDO E"
                    + " ON(A.CDO_NUM = E.CDO_NUM)"
                    + ")" 
                    + " INNER JOIN CUO" + " B" + " ON(A.CUO_NUM = B.CUO_NUM)"
                    + ")"
                    + " INNER JOIN RCC C"
                    + " ON(B.RCC_ID = C.RCC_ID)"
                    + ")"
                    + " " + "WHERE " + "D.UNIT_ID = :UNIT_ID AND " + "D."
                    + "STB_NUM = :STB_NUM AND $IIF$(" + "C.RT_SITE = :RT_SITE, B.SHOP_ID"
                    + ", $IIF$(C.RT_SITE = :RT_SITE1, C.MAIN_STORE_ID"
                    + ", E.DELIV_WAREH_ID)) <> A.RCV_WAREH_ID AND "
                    + "E.DELIV_WAREH_ID = A.RCV_WAREH_ID ");
      
            stmt.setString("SRC_DOC_TYPE", "CRO");
            stmt.setBigDecimal("UNIT_ID",owner_id);
            stmt.setString("STB_NUM",stb_num);
            stmt.setString("RT_SITE", "SH");  //SH 专卖店
            stmt.setString("RT_SITE1", "MS");  //MS 总店
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(),retailRs);
            
            //其他
            stmt.prepare("SELECT " + "D." + "SRC_DOC_UNIT_ID, " + "D."
		            + "SRC_DOC_NUM " + "FROM "+"(" +"(" +"("
		             +"("
		             + "STB_DOC D INNER JOIN CRO A" 
		             + " ON (D.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.RCV_UNIT_ID = D.SRC_DOC_UNIT_ID AND A.CRO_NUM" +
		             " = D.SRC_DOC_NUM)"
		             + ")"
		             +" INNER JOIN CDO E"
		             + " ON(A.CDO_NUM = E.CDO_NUM)"
		             + ")" 
		             + " INNER JOIN CUO" + " B" + " ON(A.CUO_NUM = B.CUO_NUM)"
		             + ")"
		             + " INNER JOIN RCC C"
		             + " ON(B.RCC_ID = C.RCC_ID)"
		             + ")"
		             + " " + "WHERE " + "D.UNIT_ID = :UNIT_ID AND " + "D."
		             + "STB_NUM = :STB_NUM AND $IIF$(" + "C.RT_SITE = :RT_SITE, B.SHOP_ID"
		             + ", $IIF$(C.RT_SITE = :RT_SITE1, C.MAIN_STORE_ID"
		             + ", E.DELIV_WAREH_ID)) <> A.RCV_WAREH_ID AND "
		             + "E.DELIV_WAREH_ID <> A.RCV_WAREH_ID ");
		            
		    stmt.setString("SRC_DOC_TYPE", "CRO");
		    stmt.setBigDecimal("UNIT_ID",owner_id);
		    stmt.setString("STB_NUM",stb_num);
            stmt.setString("RT_SITE", "SH");  //SH 专卖店
            stmt.setString("RT_SITE1", "MS");  //MS 总店
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(),otherS);
		   
           // When every classified CRO reached its target directly, the receipt is relabelled RTRT
           // in place, its delivery unit and warehouse are cleared, and no new receipt is made.
           if(delivRs.recordCount() > 0 && retailRs.recordCount() == 0 &&
            		otherS.recordCount() == 0){
        	   stmt.prepare("UPDATE GRN SET "
        			  +"RCV_MODE = :RCV_MODE,"
        			  +" FSCL_RCV_MODE = :FSCL_RCV_MODE,"
        			  +" DELIV_UNIT_ID = NULL,"
        			  +" DELIV_WAREH_ID = NULL"
        			  + " WHERE "
        			  + "UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM" );
        	   stmt.setBigDecimal("UNIT_ID", owner_id);
        	   stmt.setString("GRN_NUM", stb_num);
        	   stmt.setString("RCV_MODE", "RTRT");
        	   stmt.setString("FSCL_RCV_MODE", "RTRT");
        	   stmt.executeUpdate();
           }else if (delivRs.recordCount() != 0
        		   || (retailRs.recordCount() <= 0 || otherS.recordCount() != 0)
        		   && (retailRs.recordCount() != 0 || otherS.recordCount() <= 0)){
        	   // 将收货单来源改为 GRN，并拆分生成新的收货单
        	   stmt.prepare("UPDATE STB SET "
        			  +"SRC_DOC_TYPE = :SRC_DOC_TYPE,"
        			  +" SRC_DOC_NUM = :SRC_DOC_NUM"
        			  + " WHERE "
        			  + "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM" );
        	  // The original receipt's source becomes "GRN" with "*". shrink uses that pair at
        	  // 1108 to tell that this receipt was split.
        	  stmt.setBigDecimal("UNIT_ID", owner_id);
        	  stmt.setString("STB_NUM", stb_num);
        	  stmt.setString("SRC_DOC_TYPE", "GRN");
        	  stmt.setString("SRC_DOC_NUM", "*");
        	  stmt.executeUpdate();
        	  
        	  Record record2 = null;
        	  String cr_date = "";
        	  PriceValue pcv = null;
        	  VariantHolder vm = new VariantHolder();
        	  // Sums this receipt's CRO lines per product and class. A filter on specific CROs is
        	  // appended before the GROUP BY, so each new receipt gets only its own CROs' totals.
        	  String dtlSql =
                      "SELECT"
                      + " B.PROD_ID, D.PROD_CLS_ID,"
                      + " SUM(B.EXPD_QTY) AS EXPD_QTY,"
                      + " SUM(B.QTY) AS QTY,"
                      + " SUM(B.VAL) AS VAL,"
                      + " SUM(B.TAX) AS TAX"
                      + " FROM (((STB_DOC A INNER JOIN STB_DOC_DTL B"
                      + " ON (A.UNIT_ID = B.UNIT_ID AND"
                      + " A.STB_NUM = B.STB_NUM AND"
                      + " A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND"
                      + " A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND"
                      + " A.SRC_DOC_NUM = B.SRC_DOC_NUM))"
                      + " INNER JOIN PRODUCT C"
                      + " ON(B.PROD_ID = C.PROD_ID))"
                      + " INNER JOIN PROD_CLS D"
                      + " ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
                      + " WHERE"
                      + " A.UNIT_ID = :UNIT_ID AND"
                      + " A.STB_NUM = :STB_NUM AND"
                      + " A.SRC_DOC_TYPE = :SRC_DOC_TYPE ";
        	  
        	  // Selects the UID rows of this receipt's CRO links. As with dtlSql, the CRO filter
        	  // is appended later.
        	  String tmpStr = "SELECT " 
                  + "B.PROD_UID, B.PROD_ID, B.QTY "
                  + "FROM (STB_DOC A INNER JOIN STB_DOC_UID B"
                  + " ON (A.UNIT_ID = B.UNIT_ID AND" 
                  + " A.STB_NUM = B.STB_NUM AND"
                  + " A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND"
                  + " A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND"
                  + " A.SRC_DOC_NUM = B.SRC_DOC_NUM))"
                  + " WHERE"
                  + " A.UNIT_ID = :UNIT_ID"
                  + " AND A.STB_NUM = :STB_NUM"
                  + " AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE ";
              
        	        	  
        	  RecordSet rsD = new RecordSet();
              // Shares the original header's format, so copyFrom at 798 and 993 can copy the
              // header field by field.
              RecordSet rsReceive = new RecordSet(record.getFormat());
        	  
        	  DeltaRecordSet[] vm1 = new DeltaRecordSet[5];
              vm1[0] = new DeltaRecordSet();
              vm1[1] = new DeltaRecordSet();
              vm1[2] = new DeltaRecordSet();
              vm1[3] = new DeltaRecordSet();
              vm1[4] = new DeltaRecordSet();
              
              VariantHolder vh3 = new VariantHolder();
        	  Record recScreat = null;
        	  
        	  recScreat = rsReceive.append();
        	  
        	  // The first new receipt covers the delivRs CROs only. It is received as RTRT, points
        	  // back through LDG_STB_NUM, and has UIDs, acceptance and PA switched off.
        	  if(delivRs.recordCount() > 0){
                   recScreat.copyFrom(record_temp,null);
                   
                   recScreat.getField("RCV_MODE").setString("RTRT");
                   recScreat.getField("FSCL_RCV_MODE").setString("RTRT");
                   recScreat.getField("LDG_STB_NUM").setString(stb_num);
           		   recScreat.getField("DELIV_UNIT_ID").setNumber(null);
           		   recScreat.getField("DELIV_WAREH_ID").setNumber(null);
           		   recScreat.getField("SRC_DOC_TYPE").setString("CRO");
           		   recScreat.getField("SRC_DOC_UNIT_ID").setNumber(Global.GLOBAL_ID);
           		   recScreat.getField("SRC_DOC_NUM").setString("*");
           		   recScreat.getField("UID_ADOPTED").setString("F");
                  
           		   recScreat.getField("ACPT_REQD").setString("F");
           		   recScreat.getField("PA_REQD").setString("F");
           		   recScreat.post();
           		   
                   int recordCount_ = delivRs.recordCount();
                   
                   // Builds one OR term per CRO, such as "(A.SRC_DOC_UNIT_ID = 5 AND A.SRC_DOC_NUM
                   // = 'X1') OR (...)". With more than one term it is wrapped in parentheses, so
                   // the ORs stay inside the AND chain of dtlSql.
                   for(int i =0; i < delivRs.recordCount(); i++){
                	   if(i > 0){
                		   cr_date = cr_date+" OR ";
                	   }
                	   cr_date = cr_date + "(A.SRC_DOC_UNIT_ID = "
                       +delivRs.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber()
                       +" AND A.SRC_DOC_NUM = '"
                       +delivRs.getRecord(i).getField("SRC_DOC_NUM").getString()+ "')";
                   }
                   stmt.prepare(dtlSql
                           + (recordCount_ > 0 ? " AND " : "")
                           + (recordCount_ > 1 ? "(" : "")
                           + cr_date
                           + (recordCount_ > 1 ? ")" : "")
                           + " GROUP BY B.PROD_ID, D.PROD_CLS_ID"
                       );
                   stmt.setBigDecimal("UNIT_ID", owner_id);
                   stmt.setString("STB_NUM", stb_num);
                   stmt.setString("SRC_DOC_TYPE", "CRO");
                   RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsD);
                   for(int i =0; i < rsD.recordCount(); i++){
                	   record2 = rsD.getRecord(i);
                	   BigDecimal prod_cls_id = record2.getField("PROD_CLS_ID").getNumber();
                	   BigDecimal val = record2.getField("VAL").getNumber();
                	   BigDecimal qty = record2.getField("QTY").getNumber();
                   
                	   // Average price = VAL / QTY, rounded half up to 2 places, or 0 when QTY is
                	   // 0. For example, VAL 100 and QTY 3 give 33.33.
                	   BigDecimal unit_price = (qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/qty.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_UP);
                	   // Tax rate = TAX / (VAL - TAX), unrounded, or 0 when VAL equals TAX. For
                	   // example, VAL 117 and TAX 17 give 0.17.
                	   BigDecimal tax_rate = (val.subtract(record2.getField("TAX").getNumber())).compareTo(BigDecimal.ZERO) ==0 ?        		  
                		   BigDecimal.ZERO : new BigDecimal(record2.getField("TAX").getNumber().doubleValue()/
                	    (val.subtract(record2.getField("TAX").getNumber())).doubleValue()); 
                	   // The copied row keeps the summed EXPD_QTY, while QTY, VAL, TAX and MKV
                	   // restart at 0. Line and row numbers count from 0 within this receipt.
                	   recScreat = detailS.append();
                   	   recScreat.copyFrom(record2, null);
                   	   recScreat.getField("QTY").setNumber(BigDecimal.ZERO);
                   	   recScreat.getField("VAL").setNumber(BigDecimal.ZERO);
                   	   recScreat.getField("TAX").setNumber(BigDecimal.ZERO);
                   	   recScreat.getField("MKV").setNumber(BigDecimal.ZERO);
                   	   recScreat.getField("TAX_RATE").setNumber(tax_rate);
                   	   recScreat.getField("FNL_PRICE").setNumber(unit_price);
                   	   recScreat.getField("UNIT_PRICE").setNumber(unit_price);
                   	   recScreat.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                   	   recScreat.getField("LINE_NUM").setNumber(new BigDecimal(i));
                   	   recScreat.getField("ROW_NUM").setNumber(new BigDecimal(i));
                   	 
                   	   vm.value = new PriceValue();
                   	   // 同一产品类别沿用上次取到的价格
                   	   if(pcv == null || prod_cls_id.compareTo(pcv.prodClsId) != 0){
                   		   // A failed lookup leaves pcv null and the market price at 0. It does
                   		   // not abort the split, although errorMsg may then hold the lookup's
                   		   // message.
                   		   if(rtp.get(owner_id, wareh_id, "PB", prod_cls_id, vm, errorMsg)){
                   			   pcv = (PriceValue)vm.value;
                   		   } else{
                   			   pcv = null;
                   		   }
                   	   }
                   	   if(pcv != null){
                   		   recScreat.getField("MK_UNIT_PRICE").setNumber(pcv.finalPrice); 
                   	   }else{
                   		   recScreat.getField("MK_UNIT_PRICE").setNumber(BigDecimal.ZERO);
                   	   }
                   	   recScreat.post();                	   
                   }
                   if(uid_enabled){
                	   stmt.prepare(tmpStr+(recordCount_ > 0 ? " AND " : "")
                               + (recordCount_ > 1 ? "(" : "")
                               + cr_date
                               + (recordCount_ > 1 ? ")" : ""));
           		       stmt.setBigDecimal("UNIT_ID", owner_id);
           		       stmt.setString("STB_NUM", stb_num);
           		       stmt.setString("SRC_DOC_TYPE", "CRO");
           		   	   rsD.clear();
           		   	   RecordSetHelper.loadFromResultSet(stmt.executeQuery(),rsD);
           		   	   for(int i = 0; i < rsD.recordCount(); i++){
           		   		   recScreat = stbUid.append();
           		   		   recScreat.copyFrom(rsD.getRecord(i),null);
           		   		   recScreat.post();
           		   	   }
                   }
                   // Slots 0, 1 and 4 carry header, details and UIDs, and slots 2 and 3 stay empty
                   // for add.
                   RecordSetHelper.saveToDeltaRecordSet(rsReceive, vm1[0]);
                   RecordSetHelper.saveToDeltaRecordSet(detailS, vm1[1]);
                   RecordSetHelper.saveToDeltaRecordSet(stbUid, vm1[4]);
                   if(!grnh.add(null,vm1,vh3,null,errorMsg)){
                	   throw new Exception(errorMsg.value);
                   }
        	  }
        	  // Cleared on every path, so the second new receipt never inherits the first one's
        	  // header, lines or UIDs. cr_date is reset for the same reason.
        	  rsReceive.clear();
        	  detailS.clear();
        	  stbUid.clear();
        	  cr_date = "";
        	  // retailRs and otherS share one receipt, so their terms form a single OR list. One
        	  // retail CRO and two other CROs give "(r1) OR (o1) OR (o2)", which is wrapped
        	  // because the count is 3.
        	  for(int i =0; i < retailRs.recordCount(); i++){
            	   if(i > 0){
            		   cr_date = cr_date+" OR ";
            	   }
            	   cr_date = cr_date + 
               		"(A.SRC_DOC_UNIT_ID = "+retailRs.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber()+
               		" AND A.SRC_DOC_NUM = '"+retailRs.getRecord(i).getField("SRC_DOC_NUM").getString()+"')";
               }
        	   if(otherS.recordCount() > 0){
        		   if(retailRs.recordCount() > 0){
        			   cr_date = cr_date + " OR ";
        		   } 
        		   for(int i =0; i < otherS.recordCount(); i++){
                	   if(i > 0){
                		   cr_date = cr_date+" OR ";
                	   }
                	   cr_date = cr_date + 
                   		"(A.SRC_DOC_UNIT_ID = "+otherS.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber()+
                   		" AND A.SRC_DOC_NUM = '"+otherS.getRecord(i).getField("SRC_DOC_NUM").getString()+"')";
                }
        	   }
        	   // This count decides the AND and the parentheses for both the line query and the
        	   // UID query of the second receipt.
        	   int recordCount_r = retailRs.recordCount() + otherS.recordCount();
               stmt.prepare(dtlSql
                       + (recordCount_r > 0 ? " AND " : "")
                       + (recordCount_r > 1 ? "(" : "")
                       + cr_date
                       + (recordCount_r > 1 ? ")" : "")
                       + " GROUP BY B.PROD_ID, D.PROD_CLS_ID"
                   );
               stmt.setBigDecimal("UNIT_ID", owner_id);
               stmt.setString("STB_NUM", stb_num);
               stmt.setString("SRC_DOC_TYPE", "CRO");
               
               rsD.clear();
               RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsD);
        	   // The same price, tax rate and market price rules as the first receipt's loop at
        	   // 836.
        	   for(int j = 0; j < rsD.recordCount(); j ++){
        		   Record f_recor = rsD.getRecord(j);
        		   BigDecimal prodClsId = f_recor.getField("PROD_CLS_ID").getNumber();
        		   BigDecimal vOl = f_recor.getField("VAL").getNumber();
        		   BigDecimal qTy = f_recor.getField("QTY").getNumber();
        		   BigDecimal prices = (qTy.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : new BigDecimal(vOl.doubleValue()/qTy.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_UP);
        		   
        		   BigDecimal taxRate = (vOl.subtract(f_recor.getField("TAX").getNumber())).compareTo(BigDecimal.ZERO) == 0 ?
        					   BigDecimal.ZERO : new BigDecimal(f_recor.getField("TAX").getNumber().doubleValue()/
        					   (vOl.subtract(f_recor.getField("TAX").getNumber())).doubleValue());
        		   recScreat = detailS.append();
        		   recScreat.copyFrom(f_recor, null);
        		   recScreat.getField("QTY").setNumber(BigDecimal.ZERO);
        		   recScreat.getField("VAL").setNumber(BigDecimal.ZERO);
        		   recScreat.getField("TAX").setNumber(BigDecimal.ZERO);
				   recScreat.getField("MKV").setNumber(BigDecimal.ZERO);
				   recScreat.getField("TAX_RATE").setNumber(taxRate);
				   recScreat.getField("FNL_PRICE").setNumber(prices);
				   recScreat.getField("UNIT_PRICE").setNumber(prices);
				   recScreat.getField("DISC_RATE").setNumber(BigDecimal.ONE);
				   recScreat.getField("LINE_NUM").setNumber(new BigDecimal(j));
				   recScreat.getField("ROW_NUM").setNumber(new BigDecimal(j));
				   vm.value = new PriceValue();
				   if(pcv == null || prodClsId.compareTo(pcv.prodClsId) != 0){
					   if(rtp.get(owner_id, wareh_id, "PB", prodClsId, vm, errorMsg)){
						   pcv = (PriceValue)vm.value;
					   }else {
						   pcv = null;
					   }
				   }
				   if(pcv != null){
					   recScreat.getField("MK_UNIT_PRICE").setNumber(pcv.finalPrice);
				   } else{
					   recScreat.getField("MK_UNIT_PRICE").setNumber(BigDecimal.ZERO);
				   }
				   recScreat.post();        		   
        	   }
        	   if(uid_enabled){
        		   stmt.prepare(tmpStr
                           + (recordCount_r > 0 ? " AND " : "")
                           + (recordCount_r > 1 ? "(" : "")
                           + cr_date
                           + (recordCount_r > 1 ? ")" : ""));
            	   stmt.setBigDecimal("UNIT_ID", owner_id);
           		   stmt.setString("STB_NUM", stb_num);
                   
           		   stmt.setString("SRC_DOC_TYPE", "CRO");
           		   rsD.clear();
           		   RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsD);
           		   for(int i= 0; i < rsD.recordCount(); i++){
           			   recScreat = stbUid.append();
           			   recScreat.copyFrom(rsD.getRecord(i),null);
           			   recScreat.post();
           		   }
        	   }
        	   // The second new receipt is received as TRAN under contract "RT_STL" and points
        	   // back to the original through LDG_STB_NUM.
        	   recScreat = rsReceive.append();
    		   recScreat.copyFrom(record_temp,null);
    		   recScreat.getField("RCV_MODE").setString("TRAN");
    		   recScreat.getField("FSCL_RCV_MODE").setString("TRAN");
    		   recScreat.getField("LDG_STB_NUM").setString(stb_num);
    		   recScreat.getField("DELIV_UNIT_ID").setNumber(null);
    		   recScreat.getField("DELIV_WAREH_ID").setNumber(null);
    		   recScreat.getField("SRC_DOC_TYPE").setString("CRO");
    		   recScreat.getField("CNTR_NUM").setString("RT_STL");
    		   recScreat.getField("SRC_DOC_UNIT_ID").setNumber(Global.GLOBAL_ID);
    		   recScreat.getField("SRC_DOC_NUM").setString("*");
    		   recScreat.getField("UID_ADOPTED").setString("F");
    		   recScreat.getField("ACPT_REQD").setString("F");
    		   recScreat.getField("PA_REQD").setString("F");
    		   recScreat.post();
    		   
    		   DeltaRecordSet[] vm2 = new DeltaRecordSet[5];
    		   vm2[0] = new DeltaRecordSet();
    		   vm2[1] = new DeltaRecordSet();
    		   vm2[2] = new DeltaRecordSet();
    		   vm2[3] = new DeltaRecordSet();
    		   vm2[4] = new DeltaRecordSet();
    		   
    		   RecordSetHelper.saveToDeltaRecordSet(rsReceive, vm2[0]);
    		   RecordSetHelper.saveToDeltaRecordSet(detailS, vm2[1]);
    		   RecordSetHelper.saveToDeltaRecordSet(stbUid, vm2[4]);
    		   if(!grnh.add(null,vm2,vh3,null,errorMsg)){
    			   throw new Exception(errorMsg.value);
    		   }
           }else{
        	   // This branch runs when delivRs is empty and exactly one of retailRs and otherS has
        	   // rows. The whole receipt is relabelled TRAN in place and gets contract "RT_STL",
        	   // while its source stays CRO.
        	   stmt.prepare("UPDATE GRN SET "
        			  +"RCV_MODE = :RCV_MODE,"
        			  +" FSCL_RCV_MODE = :FSCL_RCV_MODE,"
        			  +" DELIV_UNIT_ID = NULL,"
        			  +" DELIV_WAREH_ID = NULL"
        			  + " WHERE "
        			  + "UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM" );
        	   stmt.setBigDecimal("UNIT_ID", owner_id);
        	   stmt.setString("GRN_NUM", stb_num);
        	   stmt.setString("RCV_MODE", "TRAN");
        	   stmt.setString("FSCL_RCV_MODE", "TRAN");
        	   stmt.executeUpdate();
        	   stmt.prepare("UPDATE STB SET CNTR_NUM = :CNTR_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        	   stmt.setBigDecimal("UNIT_ID", owner_id);
        	   stmt.setString("STB_NUM", stb_num);
        	   stmt.setString("CNTR_NUM", "RT_STL");
        	   stmt.executeUpdate();
           }
           
		  // Hands the same args to WedgeManager under this class's split key after all the writes
		  // above. Any exception it throws lands in the catch and rolls the split back.
		  WedgeManager.run(ScatteredOrderReceiveWaiter.class.getName()+".split",args);
		  stmt.close();
		  return true;
		}catch(Exception e){
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
		
	}
	
	/**
	 * Undoes split for one receipt, given as {unit, receipt number}, using the marks split left
	 * behind. A receipt with no CRO links is left as it is.
	 */
	public boolean shrink(
	        Object args,
	        VariantHolder<String> errorMsg){
		
		try{
			BigDecimal unitId = (BigDecimal)((Object[])args)[0];
			String grnNum = (String)((Object[])args)[1];
			NamedStatement  stmt = new NamedStatement(TxUnit.getConnection());
			// Receipt and STB numbers are the same value, so both names hold one string.
			String stbNum = grnNum;
			
			// Without any STB_DOC link, the receipt did not come from generate, and shrink returns
			// true without writing anything.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM STB_DOC WHERE UNIT_ID = :UNIT_ID"
					+" AND STB_NUM = :STB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			
			ResultSet rSet = stmt.executeQuery();
			boolean stb_shrink_ok = false;
			if(rSet.next() && rSet.getInt("CNT") > 0){
				stb_shrink_ok = true;
			}
			rSet.close();
			if (!stb_shrink_ok) {
	            stmt.close();
	            return true;
	        }
			stmt.prepare("SELECT A.SRC_DOC_TYPE, A.SRC_DOC_NUM, B.RCV_MODE FROM"
					+" (STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID "
					 +" AND A.STB_NUM = B.GRN_NUM))"
					 +" WHERE"
					+" A.UNIT_ID = :UNIT_ID"
					+" AND A.STB_NUM = :STB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			ResultSet rst = stmt.executeQuery();
			rst.next(); 
			String rcvMode = rst.getString("RCV_MODE");
			String srcDocType = rst.getString("SRC_DOC_TYPE");
			String srcDocNum = rst.getString("SRC_DOC_NUM");
			rst.close();
			
			// Reverses the in-place TRAN relabel from 1022: the mode goes back to RTRT and the
			// contract number is cleared.
			if (rcvMode.equals("TRAN")) {
				stmt.prepare("UPDATE GRN SET RCV_MODE = :RCV_MODE, "
	                     + "FSCL_RCV_MODE = :FSCL_RCV_MODE "
	                     + "WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				stmt.setString("RCV_MODE", "RTRT");
				stmt.setString("FSCL_RCV_MODE", "RTRT");
				stmt.executeUpdate();
				stmt.prepare("UPDATE STB SET CNTR_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND "
						 +"STB_NUM = :STB_NUM");
				stmt.setBigDecimal("UNIT_ID",unitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.executeUpdate();
			}	
			
			// Only a receipt marked "GRN" with "*" at 736 has children to remove.
			if(srcDocType != null && srcDocType.equals("GRN")
					&& srcDocNum != null && srcDocNum.equals("*")){
				stmt.prepare("SELECT A.STB_NUM FROM STB A WHERE A.UNIT_ID = :UNIT_ID AND"
		            	 		+ " A.LDG_STB_NUM = :LDG_STB_NUM");
				stmt.setBigDecimal("UNIT_ID",unitId);
				stmt.setString("LDG_STB_NUM", grnNum);
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),rs);
				if(rs.recordCount() > 0){
					GoodsReceiptNoteHome grn = WaiterFactory.
								getWaiter(GoodsReceiptNoteHome.class);
					// Prepared once, with UNIT_ID bound once, and STB_NUM rebound for each child.
					// Each child's back link is cleared before that child is abolished.
					stmt.prepare("UPDATE STB SET LDG_STB_NUM = NULL WHERE "
		                    + "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					for(int i = 0; i <rs.recordCount(); i++){
						stmt.setString("STB_NUM", rs.getRecord(i).getField("STB_NUM").getString());
						stmt.executeUpdate();
						if(!grn.abolish(
	                            new Object[]{unitId, rs.getRecord(i).getField("STB_NUM").getString()},
	                            null,
	                            errorMsg))
	                            throw new Exception(errorMsg.value);
					}
				}
				// Only the type is restored. SRC_DOC_NUM is already "*", the same value generate
				// gave the header at 459.
				stmt.prepare("UPDATE STB SET SRC_DOC_TYPE = :SRC_DOC_TYPE WHERE"
			            + " UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				stmt.setBigDecimal("UNIT_ID",unitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.setString("SRC_DOC_TYPE", "CRO");
				stmt.executeUpdate();
			}
			// Passes the same args to WedgeManager under the shrink key after all the writes
			// above, so any exception it throws rolls back the whole shrink.
			WedgeManager.run(ScatteredOrderReceiveWaiter.class.getName()+".shrink",args);
			stmt.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
		
	}
}
