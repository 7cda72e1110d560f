package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {

	private static final ResourceBundle messageBundle =
			ResourceBundle.getBundle(AdmeasureUnitWaiter.class.getPackage()
					.getName() + ".Res");

	public boolean startJob(Object[][] docs, Object params,
			VariantHolder<Object[][]> orderKeys,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		SysUserPaHome sysUserPaHome = null;
		boolean hasPasskey = false;
		try {
			HashMap paramMap = (HashMap) params;
			BigDecimal deliverWarehourseId = (BigDecimal) paramMap
					.get("WAREH_ID");

			// startJob-beginning
			// Validate the user's rights
			// 验证用户权限
			sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The caller must hold at least one of the two rights on the delivering warehouse.
			// Both checks write to exceptionMessage, so a failure reports the message from the
			// second check.
			if (!sysUserPaHome.validate(null, "DOCUMENT_ADMEASURE",
					deliverWarehourseId, exceptionMessage)
					&& !sysUserPaHome.validate(null, "PRODUCT_ADMEASURE",
							deliverWarehourseId, exceptionMessage)) {
				throw new Exception(exceptionMessage.value);
			}

			// Set variables
			// 设置变量
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Remember whether a passkey was already held before granting one. The finally block
			// revokes it only when this method granted it, so a caller's own passkey survives the
			// call.
			hasPasskey = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();

			// Iterate document keys
			// 遍历所有单据密钥
			for (int i = 0; i < docs.length; i++) {
				String docKind = (String) docs[i][0];
				String docId = (String) docs[i][1];
				String docRemarks = (String) docs[i][2];
				// OWNER_ID is read from the session context; both lookups and the SLC/IBC queries
				// are scoped by it.
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");

				// Order to be generated (sales order or internal order)
				// 将要生成的订单(销售订单或内部订单)
				VariantHolder keys = new VariantHolder();
				VariantHolder fields = new VariantHolder();
				VariantHolder delta = new VariantHolder();
				// The three sets stand for the order header, its items and its extensions.
				// getStructure fills them with their column layout, and only the header gets a
				// record. The items and extensions are passed on empty.
				delta.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet() };
				RecordSet orderSet = ((RecordSet[]) delta.value)[0];
				RecordSet itemSet = ((RecordSet[]) delta.value)[1];
				RecordSet extSet = ((RecordSet[]) delta.value)[2];
				// case SLC
				// 当基础单据为SLC时
				if (docKind.equals("SLC")) {
					// Get the sales order home
					// 获取销售订单
					SalesOrderHome solHome = (SalesOrderHome) WaiterFactory
							.getWaiter(SalesOrderHome.class); 

					// Get a blank record
					// 获取空记录
					if (!solHome.getStructure(delta, exceptionMessage)) { 
						throw new Exception(exceptionMessage.value);
					}

					// Get field sources
					// 获取字段源值
					ns
							.prepare("SELECT A.PSC_NUM, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.BXI_ENABLED, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, B.REMARKS FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SLC_NUM", docId);
					ResultSet rs = ns.executeQuery();
					// The return value of next() is not checked. The source document must exist
					// for this unit, or the reads below fail.
					rs.next();
					BigDecimal receiveWarehouseId = rs
							.getBigDecimal("RCV_WAREH_ID");
					String pscNumber = rs.getString("PSC_NUM");
					String btrEnabled = rs.getString("BXI_ENABLED");
					String deliveryMethod = rs.getString("DELIV_MTHD");
					String deliveryProvinceState = rs.getString("DELIV_PSTD");
					String deliveryPostalZone = rs.getString("DELIV_PVN");
					String deliveryCity = rs.getString("DELIV_CTY");
					String deliveryDistrict = rs.getString("DELIV_DIST");
					String deliveryAddress = rs.getString("DELIV_ADDR");
					String receiverName = rs.getString("RCVR_NAME");
					String receiverTelNumber = rs.getString("RCVR_TEL_NUM");
					String psoRemarks = rs.getString("REMARKS");
					// Remarks passed in with the document take precedence. When they are null or
					// empty, the remarks stored on the source document are used.
					if (docRemarks == null || docRemarks.length() == 0) {
						docRemarks = psoRemarks;
					}
					rs.close();

					// Set field values
					// 配置字段
					Record rec = orderSet.append();
					rec.getField("PSC_NUM").setString(pscNumber); // ID
					rec.getField("DELIV_WAREH_ID").setNumber(deliverWarehourseId);
					rec.getField("RCV_WAREH_ID").setNumber(receiveWarehouseId);
					rec.getField("PSO_KIND").setString("T");
					rec.getField("BXI_ENABLED").setString(btrEnabled);
					rec.getField("DELIV_MTHD").setString(deliveryMethod);
					rec.getField("DELIV_PSTD").setString(
							deliveryProvinceState);
					rec.getField("DELIV_PVN").setString(deliveryPostalZone);
					rec.getField("DELIV_CTY").setString(deliveryCity);
					rec.getField("DELIV_DIST").setString(deliveryDistrict);
					rec.getField("DELIV_ADDR").setString(deliveryAddress);
					rec.getField("RCVR_NAME").setString(receiverName);
					rec.getField("RCVR_TEL_NUM").setString(receiverTelNumber);
					rec.getField("REMARKS").setString(docRemarks);
					rec.post();

					// Add order
					// 添加订单
					DeltaRecordSet[] args = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(orderSet, args[0]);
					RecordSetHelper.saveToDeltaRecordSet(itemSet, args[1]);
					RecordSetHelper.saveToDeltaRecordSet(extSet, args[2]);
					if (!solHome.add(null, args, fields, keys, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					} else {
						// orderKeys.value must already hold an array with at least docs.length
						// rows of two slots each. Entry i records the kind and number of the order
						// made from docs[i], the same pair that stopJob and validateCa consume.
						orderKeys.value[i][0] = "SLO";
						// The new order number is taken from index 1 of the fields array that add
						// returns.
						orderKeys.value[i][1] = (String) ((Object[]) fields.value)[1];
					}
				} else if (docKind.equals("IBC")) { // case IBC
													// 当基础单据为IBC时(内部订单)
					// Get the internal order home
					// 获取内部订单
					InternalOrderHome iolHome = (InternalOrderHome) WaiterFactory 
							.getWaiter(InternalOrderHome.class); 
					// Get a blank record
					// 获取空记录
					if (!iolHome.getStructure(delta, exceptionMessage)) { 
						throw new Exception(exceptionMessage.value);
					}

					// Get field sources
					// 获取字段源
					ns
							.prepare("SELECT RCV_WAREH_ID, BXI_ENABLED, DELIV_MTHD, DELIV_PSTD, DELIV_PVN, DELIV_CTY, DELIV_DIST, DELIV_ADDR, RCVR_NAME, RCVR_TEL_NUM, REMARKS FROM IBC WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("IBC_NUM", docId);
					ResultSet rs = ns.executeQuery();
					rs.next();
					BigDecimal receiveWarehouseId = rs
							.getBigDecimal("RCV_WAREH_ID");
					String btrEnabled = rs.getString("BXI_ENABLED");
					String deliveryMethod = rs.getString("DELIV_MTHD");
					String deliveryProvinceState = rs.getString("DELIV_PSTD");
					String deliveryPostalZone = rs.getString("DELIV_PVN");
					String deliveryCity = rs.getString("DELIV_CTY");
					String deliveryDistrict = rs.getString("DELIV_DIST");
					String deliveryAddress = rs.getString("DELIV_ADDR");
					String receiverName = rs.getString("RCVR_NAME");
					String receiverTelNumber = rs.getString("RCVR_TEL_NUM");
					String ioiRemarks = rs.getString("REMARKS");
					if (docRemarks == null || docRemarks.length() == 0) {
						docRemarks = ioiRemarks;
					}
					rs.close();

					// Raise an exception when receive warehouse is unknown
					// 抛出异常，当收货仓库为未知
					if (receiveWarehouseId == null) {
						throw new Exception(MessageFormat.format(messageBundle
								.getString("MSG_IBC_CAN_NOT_BE_ADMEASURED_WHEN_RCV_WAREH_UNKNOWN"),
								docId));
					}

					// Set field values
					// 配置字段值
					Record rec = orderSet.append();
					rec.getField("IBC_NUM").setString(docId);
					rec.getField("DELIV_WAREH_ID").setNumber(deliverWarehourseId);
					rec.getField("RCV_WAREH_ID").setNumber(receiveWarehouseId);
					rec.getField("IBO_KIND").setString("T");
					rec.getField("BXI_ENABLED").setString(btrEnabled);
					rec.getField("DELIV_MTHD").setString(deliveryMethod);
					rec.getField("DELIV_PSTD").setString(
							deliveryProvinceState);
					rec.getField("DELIV_PVN").setString(deliveryPostalZone);
					rec.getField("DELIV_CTY").setString(deliveryCity);
					rec.getField("DELIV_DIST").setString(deliveryDistrict);
					rec.getField("DELIV_ADDR").setString(deliveryAddress);
					rec.getField("RCVR_NAME").setString(receiverName);
					rec.getField("RCVR_TEL_NUM").setString(receiverTelNumber);
					rec.getField("REMARKS").setString(docRemarks);
					rec.post();

					// Add order
					// 添加订单
					DeltaRecordSet[] args = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(orderSet, args[0]);
					RecordSetHelper.saveToDeltaRecordSet(itemSet, args[1]);
					RecordSetHelper.saveToDeltaRecordSet(extSet, args[2]);
					if (!iolHome.add(null, args, fields, keys, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					} else {
						orderKeys.value[i][0] = "IBO";
						orderKeys.value[i][1] = (String) ((Object[]) fields.value)[1];
					}
				}
			}
			// startJob-end

			return true;
		} catch (Exception ex) {
			// Format exception message
			// 异常消息格式化
			ExceptionFormat.format(ex, exceptionMessage);
			// Any failure marks the whole transaction for rollback, so orders already added for
			// earlier documents in this call are undone too.
			TxUnit.setRollback();
			return false;
		} finally {
			// If the cast or lookup before validation throws, sysUserPaHome is still null at this
			// point, and the revoke call throws a NullPointerException, which replaces the
			// formatted failure.
			if (!hasPasskey) {
				sysUserPaHome.revokePasskey();
			}
		}
	}

	public boolean stopJob(Object[][] orderKeys,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		SysUserPaHome sysUserPaHome = null;
		boolean hasPasskey = false;
		try {
			// stopJob-beginning
			// Validate the user's rights
			// 验证用户权限
			sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// There is no single warehouse to check here, so both rights are checked against
			// Global.UNKNOWN_ID.
			if (!sysUserPaHome.validate(null, "DOCUMENT_ADMEASURE",
					Global.UNKNOWN_ID, exceptionMessage)
					&& !sysUserPaHome.validate(null, "PRODUCT_ADMEASURE",
							Global.UNKNOWN_ID, exceptionMessage)) {
				throw new Exception(exceptionMessage.value);
			}

			// Set variables
			// 设置变量
			hasPasskey = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();

			// Iterate the order keys
			// 迭代订单密钥
			for (int i = 0; i < orderKeys.length; i++) {
				String orderKind = (String) orderKeys[i][0];
				String orderId = (String) orderKeys[i][1];
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");
				// Orders are removed by the key (owner unit, order number).
				Object[] key = new Object[] { unitId, orderId };

				// Kinds other than "SLO" and "IBO" are skipped without an error.
				if (orderKind.equals("SLO")) {
					SalesOrderHome solHome = (SalesOrderHome) WaiterFactory
							.getWaiter(SalesOrderHome.class);
					if (!solHome.remove(key, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					}
				} else if (orderKind.equals("IBO")) {
					InternalOrderHome iolHome = (InternalOrderHome) WaiterFactory
							.getWaiter(InternalOrderHome.class);
					if (!iolHome.remove(key, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					}
				}
			}
			// stopJob-end

			return true;
		} catch (Exception ex) {
			// Format exception message
			// 异常消息格式化
			ExceptionFormat.format(ex, exceptionMessage);
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey) {
				sysUserPaHome.revokePasskey();
			}
		}
	}

	public boolean validateCa(Object[][] orderKeys, VariantHolder<Object> result,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Named parameters for the SLO numbers in the IN list
			String keys = "";
			// Build the IN list from only the entries whose kind is "SLO", naming each placeholder
			// after its array index, so for kinds {SLO, IBO, SLO} the list becomes
			// "(:SLO_NUM_0,:SLO_NUM_2) ". bindSloNumbers must skip the same entries with the same
			// index, or a placeholder is left unbound.
			for (int i = 0; i < orderKeys.length; i++) {
				if(((String)orderKeys[i][0]).equals("SLO")) {
					keys = keys + (keys.length() > 0 ? "," : "")
							+ ":SLO_NUM_" + i;
				}
			}
			// The trailing space keeps the IN list apart from the following ORDER BY or GROUP BY.
			// When no SLO key was given, the queries use "1 = 2" instead and return no rows, so
			// the method returns true without checking any account.
			if (keys.length() > 0) {
				keys = "(" + keys + ") ";
			}

			String dump = "";
			RecordSet caPsoSet = new RecordSet();
			RecordSet caDemanderSet = new RecordSet();
			String caType = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PS_CA_TYPE");
			CurrentAccountHome caHome = (CurrentAccountHome) WaiterFactory.getWaiter(CurrentAccountHome.class);
			VariantHolder vrFields = new VariantHolder();
			CurrentAccountBookerHome caBookerHome = (CurrentAccountBookerHome) WaiterFactory
					.getWaiter(CurrentAccountBookerHome.class);

			// SLOs between different fiscal units
			ns.prepare(
					"SELECT B.VENDEE_ID, B.VDE_FSCL_UNIT_ID, B.VDR_FSCL_UNIT_ID, " +
					"B.MFZ_ENABLED, B.PS_MFZ_SITE, " +
					"B.UNIT_ID, B.SLC_NUM, A.SLO_NUM " +
					"FROM $@ACCESS@($SLO A INNER JOIN (" +
					"SELECT X.*, Z.UNIT_ID, Z.SLC_NUM, " +
					"Y.VENDEE_ID, Y.VDE_FSCL_UNIT_ID, Y.VENDER_ID, Y.VDR_FSCL_UNIT_ID, " +
					"Y.MFZ_ENABLED, Y.PS_MFZ_SITE " +
					"FROM (" +
					"(PSO X INNER JOIN PSC Y ON (X.PSC_NUM = Y.PSC_NUM)) " +
					"INNER JOIN SLC Z ON (Y.PSC_NUM = Z.PSC_NUM)" +
					")) B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " +
					"WHERE A.UNIT_ID = :UNIT_ID AND " +
					"B.MFZ_ENABLED = :MFZ_ENABLED AND B.PS_MFZ_SITE = :PS_MFZ_SITE AND " +
					"($IIF$(B.VDE_FSCL_UNIT_ID IS NULL, -1, B.VDE_FSCL_UNIT_ID) <> $IIF$(B.VDR_FSCL_UNIT_ID IS NULL, -1, B.VDR_FSCL_UNIT_ID)) AND " +
					(keys.length() > 0 ? "A.SLO_NUM IN " + keys : "1 = 2") +
					"ORDER BY A.SLO_NUM, B.VENDEE_ID " +
					""
					);
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("MFZ_ENABLED", "T");
			ns.setString("PS_MFZ_SITE", "AD");
			bindSloNumbers(ns, orderKeys);
			ResultSet rs = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, caPsoSet);
			// Total value per vendee
			ns.prepare(
					"SELECT B.VENDEE_ID, SUM(B.TTL_VAL) AS TTL_VAL " +
					"FROM $@ACCESS@($SLO A INNER JOIN (" +
					"SELECT X.*, Z.UNIT_ID, Z.SLC_NUM, " +
					"Y.VENDEE_ID, Y.VDE_FSCL_UNIT_ID, Y.VDR_FSCL_UNIT_ID, Y.VENDER_ID, " +
					"Y.MFZ_ENABLED, Y.PS_MFZ_SITE " +
					"FROM (" +
					"(PSO X INNER JOIN PSC Y ON (X.PSC_NUM = Y.PSC_NUM)) " +
					"INNER JOIN SLC Z ON (Y.PSC_NUM = Z.PSC_NUM)" +
					")) B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " +
					"WHERE A.UNIT_ID = :UNIT_ID AND " +
					"B.MFZ_ENABLED = :MFZ_ENABLED AND B.PS_MFZ_SITE = :PS_MFZ_SITE AND " +
					"($IIF$(B.VDE_FSCL_UNIT_ID IS NULL, -1, B.VDE_FSCL_UNIT_ID) <> $IIF$(B.VDR_FSCL_UNIT_ID IS NULL, -1, B.VDR_FSCL_UNIT_ID)) AND " +
					(keys.length() > 0 ? "A.SLO_NUM IN " + keys : "1 = 2") +
					"GROUP BY B.VENDEE_ID " +
					"ORDER BY B.VENDEE_ID " +
					""
					);
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("MFZ_ENABLED", "T");
			ns.setString("PS_MFZ_SITE", "AD");
			bindSloNumbers(ns, orderKeys);
			rs = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, caDemanderSet);

			// For Each Vendee
			for (int i = 0; i < caDemanderSet.recordCount(); i++) {
				Record rec = caDemanderSet.getRecord(i);
				vrFields.value = new RecordSet();
				// Get Current Account
				if (!caHome.getByUnit(unitId, rec.getField("VENDEE_ID").getNumber(), caType, vrFields, exceptionMessage)) {
					throw new Exception((String)exceptionMessage.value);
				}
				// Only the first current account that getByUnit returns is used.
				BigDecimal caId = ((RecordSet)vrFields.value).getRecord(0).getField("CA_ID").getNumber();
				// Bind Order
				for (int j = 0; j < caPsoSet.recordCount(); j++) {
					if (caPsoSet.getRecord(j).getField("VENDEE_ID").getNumber().
							compareTo(rec.getField("VENDEE_ID").getNumber()) == 0) {
						// Binds the contract documents before the balance check. The finally block
						// below unbinds the same documents whether the check passes, fails or
						// throws, so no binding outlasts this call.
						caBookerHome.bindDoc(unitId, caId, "SLC", caPsoSet.getRecord(j).getField("UNIT_ID").getNumber(), caPsoSet.getRecord(j).getField("SLC_NUM").getString());
					}
				}
				try {
					// Check Balance
					if (!caBookerHome.checkBalance(unitId, caId, "BL", rec.getField("TTL_VAL").getNumber(), BigDecimal.ZERO, true, exceptionMessage)) {
						String overPsoDump = "";
						for (int j = 0; j < caPsoSet.recordCount(); j++) {
							if (caPsoSet.getRecord(j).getField("VENDEE_ID").getNumber().
									compareTo(rec.getField("VENDEE_ID").getNumber()) == 0) {
								if (overPsoDump.length() > 0) {
									overPsoDump += ';';
									overPsoDump += caPsoSet.getRecord(j).getField("SLO_NUM").getString();
								} else {
									overPsoDump += caPsoSet.getRecord(j).getField("SLO_NUM").getString();
								}
							}
						}
						exceptionMessage.value = MessageFormat.format(
								messageBundle.getString("MSG_SALES_ORDER_EXCEEDS_LIMIT"), overPsoDump);
						throw new Exception((String) exceptionMessage.value);
					}
				} finally {
					// Unbind Order
					for (int j = 0; j < caPsoSet.recordCount(); j++) {
						if (caPsoSet.getRecord(j).getField("VENDEE_ID")
								.getNumber().compareTo(
										rec.getField("VENDEE_ID")
												.getNumber()) == 0) {
							caBookerHome.unbindDoc(unitId, caId, "SLC",
									caPsoSet.getRecord(j).getField(
											"UNIT_ID").getNumber(),
									caPsoSet.getRecord(j).getField(
											"SLC_NUM").getString());
						}
					}
				}
			}

			return true;
		} catch (Exception ex) {
			// Format exception message
			// 异常消息格式化
			ExceptionFormat.format(ex, exceptionMessage);
			// Unlike startJob and stopJob, a failure here does not mark the transaction for
			// rollback.
			return false;
		}
	}

	/**
	 * Sets one value per "SLO" entry, under the name "SLO_NUM_" plus the entry's index. It has to
	 * pick exactly the entries that validateCa put into the IN list, and it must be called after
	 * each prepare, because each query binds again.
	 */
	private static void bindSloNumbers(NamedStatement ns, Object[][] orderKeys)
			throws Exception {
		for (int i = 0; i < orderKeys.length; i++) {
			if (((String) orderKeys[i][0]).equals("SLO")) {
				ns.setString("SLO_NUM_" + i,
						String.valueOf((String) orderKeys[i][1]));
			}
		}
	}

}
