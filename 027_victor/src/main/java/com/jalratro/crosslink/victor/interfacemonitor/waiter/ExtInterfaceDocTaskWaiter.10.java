package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

/**
 * Registers inventory documents as tasks on the interface platform, in both directions between DRP
 * and CP. Per-document failures are logged or written back and the loop goes on, while any other
 * exception rolls back the whole transaction.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	/**
	 * 提供与CP的库存单据接口 查找未处理的库存事务单据，登记到接口平台，等待处理
	 */
	@Override
	public boolean regWarehStkTx(Object filter, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			RecordSet ds = new RecordSet();
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			// 导出出入库事务的时长 ， 超过此时长的将忽略不再处理, 单位为天数
			String extStkTxSynDays = sysParameter
					.getValue("EXT_STK_TX_SYN_DAYS");

			// 导出出入库事务时排除的单据类型，以分号分隔
			String extStkTxSynExceptDocTypes = sysParameter
					.getValue("EXT_STK_TX_SYN_EXCEPT_DOC_TYPES");

			// Turns the semicolon list into a quoted SQL list, e.g. "GDN;GRN" becomes 'GDN','GRN'.
			// An empty element between two semicolons still adds ''.
			String docTypes = "";
			if (extStkTxSynExceptDocTypes != null
					&& extStkTxSynExceptDocTypes.trim().length() > 0) {
				String[] elements = extStkTxSynExceptDocTypes.split(";");
				if (elements != null && elements.length > 0) {
					for (String docType : elements) {
						docTypes += (docTypes.trim().length() > 0 ? "," : "")
								+ "'" + docType + "'";
					}
				}
			}

			// Defaults to 1 day when the parameter is unset. A non-numeric value throws, and the
			// outer catch then returns false.
			int days = (extStkTxSynDays == null || extStkTxSynDays.trim()
					.length() == 0) ? 1 : new Integer(extStkTxSynDays);

			// The NOT EXISTS skips a document already registered for DRP_CP under any of 20001,
			// 20002 or 20012, not just the process chosen below. GROUP BY folds the many
			// transaction rows of one document into a single row.
			String sqlSelect = " SELECT A.WAREH_ID,A.DOC_TYPE,A.DOC_UNIT_ID,A.DOC_NUM,"
					+ " C.DOC_DATE,  C.SRC_DOC_TYPE,  C.SRC_DOC_UNIT_ID,"
					+ " C.SRC_DOC_NUM, C.DR_TYPE, C.OPR_ID"
					+ "   FROM WAREH_STK_TX A  LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID=B.UNIT_ID) "
					+ " LEFT OUTER JOIN STB C ON (A.DOC_UNIT_ID=C.UNIT_ID AND A.DOC_NUM=C.STB_NUM) "
					+ " WHERE A.TX_TIME>=$NOW$-"
					+ days
					+ (docTypes.length() > 0 ? " AND  A.DOC_TYPE NOT IN ("
							+ docTypes + ")" : "")
					+ " AND NOT EXISTS (SELECT 1 FROM SCALER_INTF_DOC_TASK B WHERE(A.DOC_TYPE=B.TASK_DOC_TYPE AND A.DOC_UNIT_ID=B.TASK_DOC_UNIT_ID AND A.DOC_NUM=B.TASK_DOC_NUM "
					+ " AND B.PROCESS_ID IN ('"
					+ "20001"
					+ "' , '"
					+ "20002"
					+ "', '"
					+ "20012"
					+ "')"
					+ "AND B.INTF_DICT='"
					+ ExtInterfaceDict.DRP_CP
					+ "')) "
					+ " GROUP BY A.DOC_TYPE,A.DOC_UNIT_ID,A.DOC_NUM,A.WAREH_ID, C.DOC_DATE, C.SRC_DOC_TYPE,  C.SRC_DOC_UNIT_ID, C.SRC_DOC_NUM, C.DR_TYPE, C.OPR_ID   "
					+ "";

			ProvideHelper.composeSql(st, sqlSelect, "", "", "", "", filter,
					null);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			if (ds != null && ds.recordCount() > 0) {
				SysPersonnelHome sysPersonnelHome = (SysPersonnelHome) WaiterFactory
						.getWaiter(SysPersonnelHome.class);
				for (int i = 0; i < ds.recordCount(); i++) {
					Record rc = ds.getRecord(i);
					String intfDict = ExtInterfaceDict.DRP_CP;// 接口Dict
					String processId = "20012";// 接口Process

					String taskDocType = rc.getField("DOC_TYPE").getString();

					String taskDocNum = rc.getField("DOC_NUM").getString();

					BigDecimal taskDocUnitId = rc.getField("DOC_UNIT_ID")
							.getNumber();
					BigDecimal warehId = rc.getField("WAREH_ID").getNumber();
					Date docDate = rc.getField("DOC_DATE").getDate();

					BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID")
							.getNumber();
					String srcDocType = rc.getField("SRC_DOC_TYPE").getString();
					String srcDocNum = rc.getField("SRC_DOC_NUM").getString();

					BigDecimal oprId = rc.getField("OPR_ID").getNumber(); // 操作员id（如果是接口生成的操作员，则不予生成接口需求）

					BigDecimal delivWarehId = null; // 出货仓库ID
					BigDecimal rcvWarehId = null; // 收货仓库ID
					BigDecimal delivUnitId = null; // 发货仓库所属主体ID
					BigDecimal rcvUnitId = null; // 收货仓库所属主体ID

					// Only GDN and GRN fill a delivery or receiving side. Any other type registers
					// with all four sides null.
					if ("GDN".equals(taskDocType)) {
						delivWarehId = warehId;
						delivUnitId = taskDocUnitId;
					} else if ("GRN".equals(taskDocType)) {
						rcvWarehId = warehId;
						rcvUnitId = taskDocUnitId;
					}

					// These skips come after the side mapping and before any registration. Skipped
					// documents stay eligible on the next run until they fall out of the day
					// window.
					if (!DataHelper.isCpWareh(warehId)) {
						continue;
					}

					// 来源单据类型为RLB的单据不再产生接口需求到CP
					if (srcDocType != null && srcDocType.equals("RLB")) {
						continue;
					}

					// SRC_DOC_NUM以'CP_'开头的单据 则不再产生接口需求到CP
					if (srcDocNum != null && srcDocNum.startsWith("CP_")) {
						continue;
					}

					// 接口用户（编码以INTF开头）产生的单据不再做处理
					if (oprId != null
							&& oprId.compareTo(BigDecimal.ZERO) > 0
							&& sysPersonnelHome.getCode(oprId).startsWith(
									"INTF")) {
						continue;
					}

					// GRN always maps to 20002. Any other document type maps to 20012 when its
					// source is SAN or STT, otherwise to 20001.
					try {
						if ("GRN".equals(taskDocType)) {
							processId = "20002";
						} else {
							if (srcDocType.equals("SAN")
									|| srcDocType.equals("STT")) {
								processId = "20012";
							} else {
								processId = "20001";
							}
						}

						HashMap<String, Object> options = new HashMap();
						options.put("INTF_DICT", intfDict);
						options.put("PROCESS_ID", processId);
						options.put("TASK_DOC_TYPE", taskDocType);
						options.put("TASK_DOC_UNIT_ID", taskDocUnitId);
						options.put("TASK_DOC_NUM", taskDocNum);
						options.put("TASK_DOC_DATE", new java.sql.Date(docDate
								.getTime()));
						options.put("DELIV_UNIT_ID", delivUnitId);
						options.put("DELIV_WAREH_ID", delivWarehId);
						options.put("RCV_UNIT_ID", rcvUnitId);
						options.put("RCV_WAREH_ID", rcvWarehId);
						options.put("TASK_SRC_DOC_TYPE", srcDocType);
						options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
						options.put("TASK_SRC_DOC_NUM", srcDocNum);
						options.put("TTL_QTY", null);
						options.put("TTL_VAL", null);
						options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
						options.put("HANDLED_TIME", null);
						options.put("HANDLED_LOG", null);
						options.put("REL_DOC_TYPE", null);
						options.put("REL_DOC_UNIT_ID", null);
						options.put("REL_DOC_NUM", null);
						options.put("REL_SRC_DOC_TYPE", null);
						options.put("REL_SRC_DOC_UNIT_ID", null);
						options.put("REL_SRC_DOC_NUM", null);
						options.put("REMARKS", null);
						// 查询接口平台是否已存在此任务
						ExtInterfaceDocTaskHome extInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory
								.getWaiter(ExtInterfaceDocTaskHome.class);
						VariantHolder<Object> list = new VariantHolder();
						list.value = new TransientRecordSet();

						// The five-part key must match the columns the NOT EXISTS above checks.
						// The task is registered only when get finds nothing under this key.
						Object[] taskKey = new Object[] { intfDict, processId,
								taskDocType, taskDocUnitId, taskDocNum };

						// 如果不存在，继续登记
						if (!extInterfaceDocTaskHome.get(taskKey, list, errMsg)) {
							if (!extInterfaceDocTaskHome.register(taskKey,
									options, errMsg)) {
								throw new Exception(errMsg.value);
							}
						}
					} catch (Exception e) {
						// Failures here are only logged under CP_TK_TX with no rollback. One bad
						// document does not stop the others, and the method still returns true.
						String taskDocUnitCode = DataHelper
								.getOwnerCodeByWareh(warehId);
						String message = "登记CP库存事务单据【" + taskDocType + "-"
								+ taskDocUnitCode + "-" + taskDocNum
								+ "】到接口平台失败："
								+ (e.getMessage() == null ? "" + e : e
										.getMessage());

						HashMap<String, Object> map = new HashMap<>();
						map.put("INTF_CODE", "CP_TK_TX");
						map.put("LOG", message);
						DataHelper.logErr(map);
					}
				}
			}

			st.close();

			// True means the scan finished, even if some documents failed to register.
			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, errMsg);
			// Undoes everything registered earlier in this run, not only the current document.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * 查找未处理的SW出库单(EXT_GDN)，登记到接口平台，并更新其同步标记和处理状态
	 */
	public boolean regGdn(Object filter, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			RecordSet ds = new RecordSet();
			StringBuffer where = new StringBuffer();
			String sqlSelect = "SELECT "
					+ " B.UNIT_ID AS WAREH_ID, A.WAREH_CODE, A.GDN_NUM, C.UNIT_ID, A.UNIT_CODE, A.DOC_DATE,"
					+ " A.EXT_SYS_ID, A.SRC_DOC_TYPE,  D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_UNIT_CODE, A.SRC_DOC_NUM, "
					+ "  E.UNIT_ID AS RCV_UNIT_ID, A.RCV_UNIT_CODE, F.UNIT_ID AS RCV_WAREH_ID, A.RCV_WAREH_CODE, A.TTL_QTY,A.TTL_VAL,A.REMARKS "
					+ " FROM (((((EXT_GDN A "
					+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_CODE=B.UNIT_CODE) )"
					+ " LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_CODE=C.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE=D.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_CODE=E.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_CODE=F.UNIT_CODE))";

			where.append(" A.SYN_FLAG=:SYN_FLAG AND "
					+ "(A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");

			// DESC applies only to GDN_NUM. SYN_TIME and WAREH_CODE sort ascending.
			String orderBy = " A.SYN_TIME, A.WAREH_CODE, A.GDN_NUM  DESC ";

			ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "",
					orderBy, filter, null);

			st.setString("SYN_FLAG", "F");
			st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
			st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			if (ds != null && ds.recordCount() > 0) {
				for (int i = 0; i < ds.recordCount(); i++) {
					Record rc = ds.getRecord(i);

					String docNum = rc.getField("GDN_NUM").getString();
					String intfDict = ExtInterfaceDict.CP_DRP;
					String processId = "10006";
					String delivWarehCode = rc.getField("WAREH_CODE")
							.getString();
					BigDecimal delivWarehId = rc.getField("WAREH_ID")
							.getNumber();
					String rcvWarehCode = rc.getField("RCV_WAREH_CODE")
							.getString();
					BigDecimal rcvWarehId = rc.getField("RCV_WAREH_ID")
							.getNumber();
					BigDecimal delivUnitId = rc.getField("UNIT_ID").getNumber();
					BigDecimal rcvUnitId = rc.getField("RCV_UNIT_ID")
							.getNumber();

					String srcDocType = rc.getField("SRC_DOC_TYPE").getString();
					String srcDocNum = rc.getField("SRC_DOC_NUM").getString();
					BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID")
							.getNumber();

					try {
						// An unknown warehouse code throws into the catch below. That marks the
						// row FAIL with SYN_FLAG=T, so this query never picks it up again.
						if (delivWarehId == null
								|| delivWarehId.compareTo(BigDecimal.ZERO) <= 0) {
							throw new Exception(
									"无法生成出库单，仓库编号【"
											+ delivWarehCode
											+ "】不存在，未找到对应的仓库ID");
						}

						// The task's unit is the warehouse owner looked up by code. It replaces
						// the UNIT_ID joined from UNIT_CODE in the query.
						BigDecimal unitId = DataHelper
								.getOwnerIdByWareh(delivWarehCode);
						delivUnitId = unitId;

						// The receiving unit is looked up only when the receiving warehouse code
						// resolved to an id. Otherwise it stays null.
						rcvUnitId = rcvWarehId == null ? null : DataHelper
								.getOwnerIdByWareh(rcvWarehCode);

						// 如果有来源单据但未找到来源单据主体，则来源单据主体=出货仓库所属主体
						srcDocUnitId = srcDocNum != null
								&& srcDocNum.trim().length() > 0
								&& (srcDocUnitId == null || srcDocUnitId
										.compareTo(BigDecimal.ZERO) <= 0) ? delivUnitId
								: srcDocUnitId;

						Date docDate = rc.getField("DOC_DATE").getDate();

						BigDecimal ttlQty = rc.getField("TTL_QTY").getNumber();
						BigDecimal ttlVal = rc.getField("TTL_VAL").getNumber();
						String remarks = rc.getField("REMARKS").getString();

						HashMap<String, Object> options = new HashMap();
						options.put("INTF_DICT", intfDict);
						options.put("PROCESS_ID", processId);
						options.put("TASK_DOC_TYPE", "GDN");
						options.put("TASK_DOC_UNIT_ID", unitId);
						options.put("TASK_DOC_NUM", docNum);
						options.put("TASK_DOC_DATE", new java.sql.Date(docDate
								.getTime()));
						options.put("DELIV_UNIT_ID", unitId);
						options.put("DELIV_WAREH_ID", delivWarehId);
						options.put("RCV_UNIT_ID", rcvUnitId);
						options.put("RCV_WAREH_ID", rcvWarehId);
						options.put("TASK_SRC_DOC_TYPE", srcDocType);
						options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
						options.put("TASK_SRC_DOC_NUM", srcDocNum);
						options.put("TTL_QTY", ttlQty);
						options.put("TTL_VAL", ttlVal);
						options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
						options.put("HANDLED_TIME", null);
						options.put("HANDLED_LOG", null);
						options.put("REL_DOC_TYPE", null);
						options.put("REL_DOC_UNIT_ID", null);
						options.put("REL_DOC_NUM", null);
						options.put("REL_SRC_DOC_TYPE", null);
						options.put("REL_SRC_DOC_UNIT_ID", null);
						options.put("REL_SRC_DOC_NUM", null);
						options.put("REMARKS", remarks);

						ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory
								.getWaiter(ExtInterfaceDocTaskHome.class);

						VariantHolder<Object> list = new VariantHolder();
						list.value = new TransientRecordSet();

						Object[] taskKey = new Object[] { intfDict, processId,
								"GDN", unitId, docNum };

						// There is no get before register here. Repeat registration is kept off
						// only by SYN_FLAG turning to T below, on success and on failure alike.
						if (!scalerInterfaceDocTaskHome.register(taskKey,
								options, errMsg)) {
							throw new Exception(errMsg.value);
						}

						String handMsg = "已登记SW出库单【" + docNum + "】到接口平台，等待处理";

						// Re-preparing the shared statement is possible because the select result
						// was already copied into ds.
						st.prepare("UPDATE EXT_GDN SET SYN_FLAG=:SYN_FLAG,  "
								+ "HAND_STATUS=:HAND_STATUS,  HAND_TIME=:HAND_TIME, "
								+ "HAND_MSG=:HAND_MSG  WHERE WAREH_CODE=:WAREH_CODE AND GDN_NUM=:DOC_NUM ");

						st.setString("WAREH_CODE", delivWarehCode);
						st.setString("DOC_NUM", docNum);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.PEND);
						st.setString("HAND_MSG", handMsg);
						// HAND_TIME stays null while the task is pending. Only the failure path
						// stamps it with the server time.
						st.setTimestamp("HAND_TIME", null);

						st.executeUpdate();
					} catch (Exception e) {
						String remarks = "登记SW出库单【" + docNum + "】到接口平台失败："
								+ (e.getMessage() == null ? "" + e : e
										.getMessage());

						SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
								.getWaiter(SysInformationHome.class);// 获取时间

						Date now = sysInformation.now();

						// Writes the failure onto the source row, so the error stays with the
						// document and the rest of the batch goes on. An exception thrown here
						// escapes to the outer catch and rolls back the run.
						st.prepare("UPDATE EXT_GDN SET SYN_FLAG=:SYN_FLAG,  "
								+ "HAND_STATUS=:HAND_STATUS,  HAND_TIME=:HAND_TIME, "
								+ "HAND_MSG=:HAND_MSG  WHERE WAREH_CODE=:WAREH_CODE AND GDN_NUM=:DOC_NUM ");

						st.setString("WAREH_CODE", delivWarehCode);
						st.setString("DOC_NUM", docNum);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
						st.setString("HAND_MSG", remarks);
						st.setTimestamp("HAND_TIME",
								new Timestamp(now.getTime()));

						st.executeUpdate();

						System.out.println(remarks);
					}
				}
			}

			st.close();

			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

}
