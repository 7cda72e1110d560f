package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

public class InternalOrderWaiter implements InternalOrderHome {
	/**
	 * Registers the delivery task for internal order iboKey at the owner of the delivery
	 * warehouse. iboKey must be an Object[] holding {UNIT_ID as BigDecimal, IBO_NUM as String}, or
	 * the casts fail. If no IBO row matches, this is a no-op.
	 */
	private void registerDeliveryTask(Object iboKey, Boolean autoExec)
			throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare("SELECT A.DOC_DATE," + " A.DELIV_WAREH_ID," + " B.OWNER_ID AS DELIV_UNIT_ID," + " A.RCV_WAREH_ID,"
				+ " A.TTL_QTY," + " A.TTL_VAL," + " A.REMARKS" + " FROM IBO A LEFT OUTER JOIN WAREH B"
				+ " ON (A.DELIV_WAREH_ID = B.WAREH_ID)" + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);
		ResultSet rs = ns.executeQuery();
		if (rs.next()) {
			HashMap<String, Object> deliveryInfo = new HashMap<String, Object>();
			deliveryInfo.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID")); // 发货仓库标识
			deliveryInfo.put("TASK_DOC_DATE", rs.getDate("DOC_DATE")); // 任务单据日期
			deliveryInfo.put("DELIV_MODE", "ITOD"); // 发货方式
			deliveryInfo.put("RCV_UNIT_ID", unitID); // 收货单位标识
			deliveryInfo.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID")); // 收货仓库标识
			deliveryInfo.put("MULTI_IMPL", "F"); // 是否多轮执行
			deliveryInfo.put("TTL_QTY", rs.getBigDecimal("TTL_QTY")); // 总数量
			deliveryInfo.put("TTL_VAL", rs.getBigDecimal("TTL_VAL")); // 总金额
			// When autoExec is null, AUTO_EXEC is left out of the map, so the task service's own
			// default applies rather than "F".
			if (autoExec != null) {
				deliveryInfo.put("AUTO_EXEC", BoolStr.getString(autoExec)); // 自动执行单据
			}
			deliveryInfo.put("REMARKS", rs.getString("REMARKS")); // 备注

			BigDecimal delivUnitID = rs.getBigDecimal("DELIV_UNIT_ID");

			// The LEFT OUTER JOIN yields a null owner when the delivery warehouse is missing from
			// WAREH, and in that case the ordering unit receives the task.
			if (delivUnitID == null) {
				delivUnitID = unitID;
			}

			// The result set is closed before the other waiter is called, so that an open cursor
			// is not held on the shared transaction connection during that call.
			rs.close();

			// 登记内部订单发货任务
			GoodsDeliveryTaskHome waiter = (GoodsDeliveryTaskHome) WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);

			VariantHolder messageHolder = new VariantHolder();

			// A false return is turned into an exception that carries the waiter's message. This
			// stops the caller's flow, so the IBO change is not completed without its task.
			if (!waiter.register(delivUnitID, "IBO", unitID, iboNum, deliveryInfo, messageHolder)) {
				// If the waiter left no message, the exception message is null.
				throw new Exception((String) messageHolder.value);
			}
		}

		// Reached only when no exception was thrown. On a failed registration the statement is not
		// closed here.
		ns.close();
	}

	/**
	 * Deregisters the delivery task made by registerDeliveryTask. The owning unit is resolved the
	 * same way, so the deregister call uses the same key that the register call used.
	 */
	private void checkDocument(Object iboKey) throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare("SELECT B.OWNER_ID AS DELIV_UNIT_ID" + " FROM IBO A LEFT OUTER JOIN WAREH B"
				+ " ON (A.DELIV_WAREH_ID = B.WAREH_ID)" + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);

		ResultSet rs = ns.executeQuery();

		if (rs.next()) {
			BigDecimal delivUnitID = rs.getBigDecimal("DELIV_UNIT_ID");

			if (delivUnitID == null) {
				delivUnitID = unitID;
			}

			rs.close();

			// 注销内部订单发货任务
			GoodsDeliveryTaskHome waiter = (GoodsDeliveryTaskHome) WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);

			VariantHolder messageHolder = new VariantHolder();

			if (!waiter.deregister(delivUnitID, "IBO", unitID, iboNum, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * Registers the receiving task for the order at the owner of the receiving warehouse. It reads
	 * the same IBO row as registerDeliveryTask but joins WAREH on RCV_WAREH_ID instead of
	 * DELIV_WAREH_ID. If no IBO row matches the key, nothing is registered and no error is raised.
	 */
	private void checkDocumentWithFlag(Object iboKey, Boolean autoExec)
			throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		// Quantity and value still open for receiving are delivered minus received, with a null
		// total counted as 0 on either side. For example, delivered 100 and received 30 gives 70,
		// and delivered 50 with a null received total gives 50. If this is changed, the receiving
		// task would be registered for the full order or a wrong remainder.
		ns.prepare("SELECT A.DOC_DATE," + " A.RCV_WAREH_ID," + " B.OWNER_ID AS RCV_UNIT_ID,"
				+ " A.DELIV_WAREH_ID," + " $IIF$(A.TTL_DELIV_QTY IS NULL, 0, A.TTL_DELIV_QTY) - $IIF$(A.TTL_RCV_QTY IS NULL, 0, A.TTL_RCV_QTY) AS TTL_QTY,"
				+ " $IIF$(A.TTL_DELIV_VAL IS NULL, 0, A.TTL_DELIV_VAL) - $IIF$(A.TTL_RCV_VAL IS NULL, 0, A.TTL_RCV_VAL) AS TTL_VAL,"
				+ " A.REMARKS" + " FROM IBO A LEFT OUTER JOIN WAREH B" + " ON (A.RCV_WAREH_ID = B.WAREH_ID)"
				+ " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);
		ResultSet rs = ns.executeQuery();
		if (rs.next()) {
			HashMap<String, Object> deliveryInfo = new HashMap<String, Object>();
			deliveryInfo.put("WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID")); // 收货仓库标识
			deliveryInfo.put("TASK_DOC_DATE", rs.getDate("DOC_DATE")); // 任务单据日期
			deliveryInfo.put("RCV_MODE", "ITOD"); // 收货方式
			deliveryInfo.put("DELIV_UNIT_ID", unitID); // 发货单位标识
			deliveryInfo.put("DELIV_WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID")); // 发货仓库标识
			deliveryInfo.put("MULTI_IMPL", "F"); // 是否多轮执行
			deliveryInfo.put("TTL_QTY", rs.getBigDecimal("TTL_QTY")); // 未收总数量
			deliveryInfo.put("TTL_VAL", rs.getBigDecimal("TTL_VAL")); // 未收总金额
			if (autoExec != null) {
				deliveryInfo.put("AUTO_EXEC", BoolStr.getString(autoExec)); // 自动执行单据
			}
			deliveryInfo.put("REMARKS", rs.getString("REMARKS")); // 备注
			BigDecimal rcvUnitID = rs.getBigDecimal("RCV_UNIT_ID");
			// When the receiving warehouse has no WAREH row, or its owner is null, the task goes
			// to the ordering unit itself.
			if (rcvUnitID == null) {
				rcvUnitID = unitID;
			}
			rs.close();

			// 登记内部订单收货任务
			GoodsReceivingTaskHome waiter = (GoodsReceivingTaskHome) WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);
			VariantHolder messageHolder = new VariantHolder();
			if (!waiter.register(rcvUnitID, "IBO", unitID, iboNum, deliveryInfo, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}
		ns.close();
	}

	/**
	 * Deregisters the receiving task. The receiving unit is resolved exactly as in
	 * checkDocumentWithFlag, so the call matches the one that registered it.
	 */
	private void deregisterReceivingTask(Object iboKey) throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID" + " FROM IBO A LEFT OUTER JOIN WAREH B"
				+ " ON (A.RCV_WAREH_ID = B.WAREH_ID)" + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);

		ResultSet rs = ns.executeQuery();

		if (rs.next()) {
			BigDecimal rcvUnitID = rs.getBigDecimal("RCV_UNIT_ID");

			if (rcvUnitID == null) {
				rcvUnitID = unitID;
			}

			rs.close();

			// 注销内部订单收货任务
			GoodsReceivingTaskHome waiter = (GoodsReceivingTaskHome) WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);

			VariantHolder messageHolder = new VariantHolder();

			if (!waiter.deregister(rcvUnitID, "IBO", unitID, iboNum, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * The resource bundle is named after this class's package with ".Res" appended, so it must be
	 * deployed alongside the class.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Twelve nested joins with outer parentheses, so the statement also parses on databases that
	 * require parenthesised multi-join FROM clauses. Every join except SYS_UNIT is outer, so
	 * orders with missing warehouses, contracts or personnel still appear. No WHERE clause is
	 * included; callers append it.
	 */
	private static final String orderHeaderQuery = "SELECT A.UNIT_ID,"
			+ " B.UNIT_CODE, B.UNIT_NAME,"
			+ " A.IBO_NUM, A.DOC_DATE, A.IBC_NUM,"
			+ " A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, E1.OWNER_ID AS DELIV_WAREH_OWNER_ID,"
			+ " A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME,"
			+ " A.IBO_KIND, C.DR_DIFF_JGD, C.MULTI_IMPL, C.IMPL_BY_INS, C.IS_SPOT, C.SPL_ENABLED, A.DELIV_MTHD,"
			+ " A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, A.RCVR_NAME, A.RCVR_TEL_NUM,"
			+ " C.PLAN_CTRL, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV,"
			+ " A.TTL_WGT,"
			+ " A.TTL_DELIV_QTY, A.TTL_DELIV_BOX, A.TTL_DELIV_VAL,"
			+ " A.TTL_DELIV_TAX, A.TTL_DELIV_MKV, A.TTL_DELIV_WGT,"
			+ " A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL,"
			+ " A.TTL_RCV_TAX, A.TTL_RCV_MKV, A.TTL_RCV_WGT,"
			+ " A.OPR_ID, J.PRSNL_NUM AS OPR_NUM, K.FULL_NAME AS OPR_NAME, A.OP_TIME,"
			+ " A.CHKR_ID, L.PRSNL_NUM AS CHKR_NUM, M.FULL_NAME AS CHKR_NAME, A.CHK_TIME,"
			+ " A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS"
			+ " FROM ((((((((((((IBO A" + " INNER JOIN SYS_UNIT B"
			+ " ON (A.UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN IBC C " + "ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM))"
			+ " LEFT OUTER JOIN WAREH E1 ON (A.DELIV_WAREH_ID = E1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER D"
			+ " ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT E"
			+ " ON (A.DELIV_WAREH_ID = E.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER F"
			+ " ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT G"
			+ " ON (A.RCV_WAREH_ID = G.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER J"
			+ " ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL K" + " ON (A.OPR_ID = K.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER L"
			+ " ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL M ON (A.CHKR_ID = M.PRSNL_ID))";

	private static final String orderDetailQuery = "SELECT A.PROD_ID,"
			+ " B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME,"
			+ " C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
			+ " A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE,"
			+ " A.FNL_PRICE, A.TAX_RATE,"
			+ " A.MK_UNIT_PRICE, A.QTY, A.VAL,"
			+ " A.TAX, A.MKV,"
			+ " A.DELIV_QTY, A.DELIV_VAL,"
			+ " A.DELIV_TAX, A.DELIV_MKV,"
			+ " A.RCV_QTY, A.RCV_VAL,"
			+ " A.RCV_TAX, A.RCV_MKV,"
			+ " A.REMARKS"
			+ " FROM (IBO_DTL A"
			+ " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
			+ " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";

	/**
	 * The box-item price columns come from IBO_DTL grouped per product class. Prices use MAX and
	 * tax and market value use SUM, so one box row gets one price and the combined amounts of all
	 * products in its class.
	 */
	private static final String bxiDetailQuery = "SELECT B.PROD_CLS_ID,"
			+ " C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT,"
			+ " B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM,"
			+ " B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME,"
			+ " B.BOX, B.DELIV_BOX, B.RCV_BOX,"
			+ " B.REMARKS, D.UNIT_PRICE, D.DISC_RATE,"
			+ " D.FNL_PRICE, D.TAX_RATE,"
			+ " D.MK_UNIT_PRICE, D.TAX, D.MKV"
			+ " FROM (((((IBO A INNER JOIN IBO_BXI B "
			+ " ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
			+ " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN (SELECT "
			+ " A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID,"
			+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"
			+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
			+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A.TAX) AS TAX,"
			+ " SUM(A.MKV) AS MKV"
			+ " FROM IBO_DTL A INNER JOIN PRODUCT B"
			+ " ON (A.PROD_ID = B.PROD_ID) "
			+ "GROUP BY A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID) D"
			+ " ON (B.UNIT_ID = D.UNIT_ID AND B.IBO_NUM = D.IBO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = "
			+ "$IIF$(" + "$POS$(B.EGN_STR, '@') >= 1, "
			+ "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), " + "NULL" + "))) ";

	private static final String docAttrQuery = "SELECT ATTR_TYPE, ATTR_VAL"
			+ " FROM DOC_ATTR";

}
