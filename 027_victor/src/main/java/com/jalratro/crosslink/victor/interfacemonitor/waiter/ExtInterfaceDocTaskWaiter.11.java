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
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

/**
 * Registers pending SW documents from the EXT_GRN and EXT_BPB staging tables as tasks on the
 * interface platform, then writes the outcome back to each staging row.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	/**
	 * 登记SW入库单据到接口平台
	 */
	public boolean regGrn(Object filter, VariantHolder<String> errMsg)
			throws RemoteException {

		try {

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			RecordSet ds = new RecordSet();

			StringBuffer where = new StringBuffer();

			/**
			 * 查询SW待登记的单据记录
			 */
			String sqlSelect = " SELECT"
					+ "  B.UNIT_ID AS WAREH_ID, A.WAREH_CODE, A.GRN_NUM, C.UNIT_ID, A.UNIT_CODE, A.DOC_DATE, A.EXT_SYS_ID, A.SRC_DOC_TYPE,"
					+ "  D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_UNIT_CODE, A.SRC_DOC_NUM,"
					+ "  E.UNIT_ID AS DELIV_UNIT_ID, A.DELIV_UNIT_CODE, F.UNIT_ID AS DELIV_WAREH_ID, A.DELIV_WAREH_CODE, A.TTL_QTY,"
					+ "A.TTL_VAL,A.REMARKS "
					+ " FROM (((((EXT_GRN A "
					+ " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_CODE=B.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_CODE=C.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE=D.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_UNIT_CODE=E.UNIT_CODE)) "
					+ " LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_CODE=F.UNIT_CODE))";

			where
					.append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
			// DESC applies only to GRN_NUM. SYN_TIME and WAREH_CODE sort ascending.
			String orderBy = " A.SYN_TIME, A.WAREH_CODE, A.GRN_NUM  DESC ";

			// The caller's filter is merged with the fixed WHERE clause, so it can only narrow the
			// set of pending rows.
			ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "",
					orderBy, filter, null);

			// Only unsynchronised rows are selected, and rows already handled as SUCC or IGNO are
			// excluded. Rows with a null HAND_STATUS are kept explicitly, because NOT IN does not
			// match NULL.
			st.setString("SYN_FLAG", "F");
			st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
			st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			if (ds != null && ds.recordCount() > 0) {

				for (int i = 0; i < ds.recordCount(); i++) {

					Record rc = ds.getRecord(i);

					String docNum = rc.getField("GRN_NUM").getString(); // 单据编号

					/*
					 * 接口字典
					 */
					String intfDict = ExtInterfaceDict.CP_DRP;
					String processId = "10007";
					String rcvWarehCode = rc.getField("WAREH_CODE").getString(); // 收货仓编号
					BigDecimal rcvWarehId = rc.getField("WAREH_ID").getNumber(); // 收货仓ID
					String delivWarehCode = rc.getField("DELIV_WAREH_CODE")
							.getString(); // 交货仓编号
					BigDecimal delivWarehId = rc.getField("DELIV_WAREH_ID")
							.getNumber(); // 交货仓ID
					BigDecimal delivUnitId = rc.getField("DELIV_UNIT_ID")
							.getNumber(); // 交货组织ID
					BigDecimal rcvUnitId = rc.getField("UNIT_ID").getNumber(); // 收货组织ID
					String srcDocType = rc.getField("SRC_DOC_TYPE").getString(); // 源单据类型
					String srcDocNum = rc.getField("SRC_DOC_NUM").getString(); // 源单据编号
					BigDecimal srcDocUnitId = rc.getField("SRC_DOC_UNIT_ID")
							.getNumber(); // 源单据组织ID

					// A failure in one document is caught here and recorded on its own row. Only
					// errors outside this block reach the outer catch.
					try {

						// The LEFT OUTER JOIN yields a null WAREH_ID when WAREH_CODE matches no
						// SYS_UNIT row. Throwing here sends the row to the inner catch, so it is
						// marked FAIL and the rest of the batch still runs.
						if (rcvWarehId == null || rcvWarehId.compareTo(BigDecimal.ZERO) <= 0) {
							throw new Exception("无法生成入库单，仓库编号【"+rcvWarehCode+"】不存在，未找到对应的仓库ID");
						}

						/*
						 * 取收货仓对应的系统内组织
						 */
						BigDecimal unitId = DataHelper.getOwnerIdByWareh(rcvWarehCode);
						// The UNIT_ID read by the query is replaced with the owner of the
						// receiving warehouse. The task key and RCV_UNIT_ID therefore always
						// follow the warehouse, not A.UNIT_CODE.
						rcvUnitId = unitId;

						// The delivering organisation is looked up only when the delivering
						// warehouse code resolved to an ID. Otherwise both delivery fields are
						// registered as null.
						delivUnitId = (delivWarehId != null) ? DataHelper
								.getOwnerIdByWareh(delivWarehCode) : null;

						// Falls back to the receiving organisation only when a source document
						// number is present. For example, SRC_DOC_NUM "PO001" with SRC_DOC_UNIT_ID
						// null or 0 takes rcvUnitId. A blank SRC_DOC_NUM keeps the queried value,
						// even if that value is null.
						srcDocUnitId = (srcDocNum != null
								&& srcDocNum.trim().length() > 0 && (srcDocUnitId == null || srcDocUnitId
								.compareTo(BigDecimal.ZERO) <= 0)) ? rcvUnitId
								: srcDocUnitId; // 有源单据编号但无源单据组织时，使用收货组织

						Date docDate = rc.getField("DOC_DATE").getDate(); // 单据日期
						BigDecimal ttlQty = rc.getField("TTL_QTY").getNumber(); // 总数量
						BigDecimal ttlVal = rc.getField("TTL_VAL").getNumber(); // 总金额
						String remarks = rc.getField("REMARKS").getString(); // 单据备注

						/*
						 * 登记SW数据到接口平台
						 */
						HashMap<String, Object> options = new HashMap<String, Object>();
						options.put("INTF_DICT", intfDict);
						options.put("PROCESS_ID", processId);
						options.put("TASK_DOC_TYPE", "GRN");
						options.put("TASK_DOC_UNIT_ID", unitId);
						options.put("TASK_DOC_NUM", docNum);
						options.put("TASK_DOC_DATE", new java.sql.Date(docDate
								.getTime()));
						options.put("DELIV_UNIT_ID", delivUnitId); // 可空
						options.put("DELIV_WAREH_ID", delivWarehId); // 可空
						options.put("RCV_UNIT_ID", rcvUnitId);
						options.put("RCV_WAREH_ID", rcvWarehId);
						options.put("TASK_SRC_DOC_TYPE", srcDocType);
						options.put("TASK_SRC_DOC_UNIT_ID", srcDocUnitId);
						options.put("TASK_SRC_DOC_NUM", srcDocNum);
						options.put("TTL_QTY", ttlQty);
						options.put("TTL_VAL", ttlVal);
						options.put("HANDLED_STATUS", ExtInterfaceResult.PEND); // 待处理
						options.put("HANDLED_TIME", null); // 处理时间
						options.put("HANDLED_LOG", null); // 处理信息
						options.put("REL_DOC_TYPE", null); // 可空
						options.put("REL_DOC_UNIT_ID", null); // 可空
						options.put("REL_DOC_NUM", null); // 可空
						options.put("REL_SRC_DOC_TYPE", null); // 可空
						options.put("REL_SRC_DOC_UNIT_ID", null); // 可空
						options.put("REL_SRC_DOC_NUM", null); // 可空
						options.put("REMARKS", remarks);

						ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory
								.getWaiter(ExtInterfaceDocTaskHome.class);

						VariantHolder<Object> list = new VariantHolder<Object>();
						list.value = new TransientRecordSet();

						// The key elements (dictionary, process, document type, unit ID, document
						// number) match INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID and
						// TASK_DOC_NUM in the options map. Changing one without the other makes
						// the key and the task fields disagree.
						Object[] taskKey = { intfDict, processId,
								"GRN", unitId, docNum };

						// 注册到接口平台
						if (!scalerInterfaceDocTaskHome
								.register(taskKey, options, errMsg))
							throw new Exception(errMsg.value);

						String handMsg = "已登记SW入库单【" + docNum + "】到接口平台，等待处理"; // 登记信息

						// 更新EXT_GRN表处理信息
						st
								.prepare("UPDATE EXT_GRN SET SYN_FLAG=:SYN_FLAG, "
										+ " HAND_STATUS=:HAND_STATUS, "
										+ " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
										+ " WHERE WAREH_CODE=:WAREH_CODE AND GRN_NUM=:DOC_NUM ");
						// The row is located by the original WAREH_CODE and GRN_NUM read from the
						// query, not by any resolved ID.
						st.setString("WAREH_CODE", rcvWarehCode);
						st.setString("DOC_NUM", docNum);
						// SYN_FLAG becomes T on both success and failure. The query selects only
						// F, so a row is never picked up again unless SYN_FLAG is reset to F.
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.PEND);
						st.setString("HAND_MSG", handMsg);
						// HAND_TIME stays null while the task is pending. Only the failure path
						// stamps a time.
						st.setTimestamp("HAND_TIME", null); // 处理时间
						st.executeUpdate();

						st.close();

					} catch (Exception e) {

						// When the exception has no message, the exception itself is concatenated,
						// which gives its class name, so HAND_MSG is never left with just "null".
						String remarks = "登记SW入库单失败【" + docNum
								+ "】失败："
								+ (e.getMessage() == null ? e : e.getMessage()); // 单据备注

						SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
								.getWaiter(SysInformationHome.class);
						// The failure time comes from the system information service rather than
						// the local clock, so HAND_TIME follows the server's time.
						Date now = sysInformation.now();

						// 更新EXT_GRN表处理信息
						st
								.prepare("UPDATE EXT_GRN SET SYN_FLAG=:SYN_FLAG, "
										+ " HAND_STATUS=:HAND_STATUS, "
										+ " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
										+ " WHERE WAREH_CODE=:WAREH_CODE AND GRN_NUM=:DOC_NUM ");
						st.setString("WAREH_CODE", rcvWarehCode);
						st.setString("DOC_NUM", docNum);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
						st.setString("HAND_MSG", remarks);
						st.setTimestamp("HAND_TIME", new Timestamp(now
								.getTime()));
						st.executeUpdate();
						st.close();

					}
				}
			}

			st.close();
		} catch (Exception ex) {
			// An error outside the per-row handling marks the whole transaction for rollback. That
			// also discards the status updates already written for earlier rows in this call.
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();

			return false;
		}

		return true;
	}

	/**
	 * 登记SW积分调整单到接口平台
	 */
	public boolean regBpb(Object filter, VariantHolder<String> errMsg)
			throws RemoteException {

		try {

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			RecordSet ds = new RecordSet();

			StringBuffer where = new StringBuffer();

			/**
			 * 查询SW待登记的单据记录
			 */
			String sqlSelect = "SELECT"
					+ " B.UNIT_ID , A.UNIT_CODE, A.BPB_NUM, A.DOC_DATE, "
					+ " A.REMARKS "
					+ " FROM EXT_BPB A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_CODE=B.UNIT_CODE) ";

			where
					.append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
			// DESC applies only to BPB_NUM. The other sort keys are ascending.
			String orderBy = " A.SYN_TIME, A.UNIT_CODE, A.BPB_NUM  DESC ";

			ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "",
					orderBy, filter, null);

			st.setString("SYN_FLAG", "F");
			st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
			st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			if (ds != null && ds.recordCount() > 0) {

				for (int i = 0; i < ds.recordCount(); i++) {

					Record rc = ds.getRecord(i);

					String docNum = rc.getField("BPB_NUM").getString(); // 单据编号

					/*
					 * 接口字典
					 */
					String intfDict = ExtInterfaceDict.CP_DRP;
					String processId = "10005";
					String unitCode = rc.getField("UNIT_CODE").getString(); // 组织编号
					BigDecimal unitId = rc.getField("UNIT_ID").getNumber(); // 组织ID

					try {

						// As with the warehouse check for GRN, an unmatched UNIT_CODE gives a null
						// UNIT_ID through the LEFT JOIN and is recorded as a failure on that row.
						if (unitId == null
								|| unitId.compareTo(BigDecimal.ZERO) <= 0) {
							throw new Exception("无法生成积分调整单，组织编号【"
									+ unitCode + "】不存在，未找到对应的组织ID");
						}

						Date docDate = rc.getField("DOC_DATE").getDate(); // 单据日期
						String remarks = rc.getField("REMARKS").getString(); // 单据备注

						/*
						 * 登记SW数据到接口平台
						 */
						HashMap<String, Object> options = new HashMap<String, Object>();
						options.put("INTF_DICT", intfDict);
						options.put("PROCESS_ID", processId);
						options.put("TASK_DOC_TYPE", "BPB");
						options.put("TASK_DOC_UNIT_ID", unitId);
						options.put("TASK_DOC_NUM", docNum);
						options.put("TASK_DOC_DATE", new java.sql.Date(docDate
								.getTime()));
						// An adjustment document has no receiving side. Its own organisation is
						// registered as the delivering unit, and all receiving, source and total
						// fields are null.
						options.put("DELIV_UNIT_ID", unitId); // 可空
						options.put("DELIV_WAREH_ID", null); // 可空
						options.put("RCV_UNIT_ID", null);
						options.put("RCV_WAREH_ID", null);
						options.put("TASK_SRC_DOC_TYPE", null);
						options.put("TASK_SRC_DOC_UNIT_ID", null);
						options.put("TASK_SRC_DOC_NUM", null);
						options.put("TTL_QTY", null);
						options.put("TTL_VAL", null);
						options.put("HANDLED_STATUS", ExtInterfaceResult.PEND); // 待处理
						options.put("HANDLED_TIME", null); // 处理时间
						options.put("HANDLED_LOG", null); // 处理信息
						options.put("REL_DOC_TYPE", null); // 可空
						options.put("REL_DOC_UNIT_ID", null); // 可空
						options.put("REL_DOC_NUM", null); // 可空
						options.put("REL_SRC_DOC_TYPE", null); // 可空
						options.put("REL_SRC_DOC_UNIT_ID", null); // 可空
						options.put("REL_SRC_DOC_NUM", null); // 可空
						options.put("REMARKS", remarks + " ");

						ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory
								.getWaiter(ExtInterfaceDocTaskHome.class);

						VariantHolder<Object> list = new VariantHolder<Object>();
						list.value = new TransientRecordSet();

						Object[] taskKey = { intfDict, processId,
								"BPB", unitId, docNum };

						// 注册到接口平台
						if (!scalerInterfaceDocTaskHome
								.register(taskKey, options, errMsg))
							throw new Exception(errMsg.value);

						String handMsg = "已登记SW积分调整单【" + docNum + "】到接口平台，等待处理"; // 登记信息

						// 更新EXT_BPB表处理信息
						st
								.prepare("UPDATE EXT_BPB SET SYN_FLAG=:SYN_FLAG, "
										+ " HAND_STATUS=:HAND_STATUS, "
										+ " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
										+ " WHERE UNIT_CODE=:UNIT_CODE AND BPB_NUM=:DOC_NUM ");
						// The row is located by the original UNIT_CODE and BPB_NUM read from the
						// query, which are the staging table's own key columns.
						st.setString("UNIT_CODE", unitCode);
						st.setString("DOC_NUM", docNum);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.PEND);
						st.setString("HAND_MSG", handMsg);
						st.setTimestamp("HAND_TIME", null); // 处理时间
						st.executeUpdate();

						st.close();

					} catch (Exception e) {

						String remarks = "登记SW积分调整单失败【" + docNum
								+ "】失败："
								+ (e.getMessage() == null ? e : e.getMessage()); // 单据备注

						SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
								.getWaiter(SysInformationHome.class);
						Date now = sysInformation.now();

						// 更新EXT_BPB表处理信息
						st
								.prepare("UPDATE EXT_BPB SET SYN_FLAG=:SYN_FLAG, "
										+ " HAND_STATUS=:HAND_STATUS, "
										+ " HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG "
										+ " WHERE UNIT_CODE=:UNIT_CODE AND BPB_NUM=:DOC_NUM ");
						st.setString("UNIT_CODE", unitCode);
						st.setString("DOC_NUM", docNum);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
						st.setString("HAND_MSG", remarks);
						st.setTimestamp("HAND_TIME", new Timestamp(now
								.getTime()));
						st.executeUpdate();
						st.close();

					}
				}
			}

			st.close();
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();

			return false;
		}

		return true;
	}

}
