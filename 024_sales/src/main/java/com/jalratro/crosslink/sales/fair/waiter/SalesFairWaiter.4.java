package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesFairWaiter implements SalesFairHome {
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(SalesFairWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Reopens one finished participant of the fair named by obj (a TFR_NUM string) and rolls back
	 * the documents that depended on it finishing.
	 */
	public boolean reopenParticipant(Object obj, String ptpType,
			BigDecimal ptpId, String ordType, VariantHolder<String> errorMsg) {
		try {
			String tfrNum = (String) obj;
			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			BigDecimal currentVenderId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			boolean hasPasskey = sysUserPaHome.hasPasskey();

			if (!sysUserPaHome.validate(null, "SALES_FAIR_REOPEN_PARTICIPANT",
					Global.UNKNOWN_ID, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			// The update only flips a finished participant back to unfinished when its fair is
			// checked and not closed; any other state matches zero rows and is reported as not
			// reopenable.
			s.prepare("UPDATE TFR_PTP SET FINISHED = :NEW_FINISHED "
					+ "WHERE TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE "
					+ "AND PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE "
					+ "AND FINISHED = :FINISHED "
					+ " AND EXISTS (SELECT 1 FROM TFR WHERE TFR.TFR_NUM = TFR_PTP.TFR_NUM AND TFR.CHECKED = :CHECKED AND TFR.CLOSED = :CLOSED) ");
			s.setString("NEW_FINISHED", "F");
			s.setString("TFR_NUM", tfrNum);
			s.setString("PTP_TYPE", ptpType);
			s.setBigDecimal("PTP_ID", ptpId);
			s.setString("ORD_TYPE", ordType);
			s.setString("FINISHED", "T");
			s.setString("CHECKED", "T");
			s.setString("CLOSED", "F");

			// Zero rows also covers a wrong TFR_NUM, PTP_TYPE, PTP_ID or ORD_TYPE, so every such
			// case yields the same message.
			if (s.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						messageBundle.getString("MSG_DOC_CAN_NOT_BE_REOPEN"),
						DataModel.getDefault().getCaption("TFR_PTP"), ptpId));
			}
			s.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
			s.setString("TFR_NUM", tfrNum);

			ResultSet resultSet = s.executeQuery();
			BigDecimal venderId = null;
			String unitHierId = null;
			if (resultSet.next()) {
				venderId = resultSet.getBigDecimal("VENDER_ID");
				unitHierId = resultSet.getString("UNIT_HIER_ID");
			}
			resultSet.close();
			// When the fair has a unit hierarchy, the participant's owner in that hierarchy
			// replaces TFR.VENDER_ID as the vender used below; if no hierarchy row matches, the
			// fair's vender is kept.
			if (unitHierId != null) {
				s.prepare("SELECT OWNER_ID AS VENDER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				s.setString("UNIT_HIER_ID", unitHierId);
				s.setBigDecimal("UNIT_ID", ptpId);
				resultSet = s.executeQuery();
				if (resultSet.next()) {
					venderId = resultSet.getBigDecimal("VENDER_ID");
				}
				resultSet.close();
			}

			if (ptpType.equals("VE")) {
				SysParameterHome sph = (SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class);
				boolean tradeFairShopSeparateControl = BoolStr.getBoolean(sph
						.getValue("TRADE_FAIR_SHOP_SEPARATE_CONTROL"));
				// Unless shops are controlled separately, reopening a vender first reopens every
				// finished shop it owns, each through a separate reopenParticipant call on the
				// looked-up waiter, so the shops' documents are handled as well.
				if (!tradeFairShopSeparateControl) {
					s.prepare("SELECT A.PTP_ID, A.ORD_TYPE FROM TFR_PTP A INNER JOIN SYS_UNIT_OWNER B ON (A.PTP_ID = B.UNIT_ID)"
							+ " WHERE A.TFR_NUM = :TFR_NUM AND A.PTP_TYPE = :PTP_TYPE AND A.FINISHED = :FINISHED AND B.OWNER_ID = :OWNER_ID");
					s.setString("TFR_NUM", tfrNum);
					s.setString("PTP_TYPE", "SH");
					s.setString("FINISHED", "T");
					s.setBigDecimal("OWNER_ID", ptpId);
					RecordSet shopPartiRS = new RecordSet();
					RecordSetHelper.loadFromResultSet(s.executeQuery(),
							shopPartiRS);
					for (int i = 0; i < shopPartiRS.recordCount(); i++) {
						// The same obj is passed on, so the shops are reopened for the same fair;
						// a shop that can no longer be reopened fails the whole call.
						if (!((SalesFairHome) WaiterFactory
								.getWaiter(SalesFairHome.class)).reopenParticipant(
								obj, "SH", shopPartiRS.getRecord(i)
										.getField("PTP_ID").getNumber(),
								shopPartiRS.getRecord(i).getField("ORD_TYPE")
										.getString(), errorMsg)) {
							throw new Exception(errorMsg.value);
						}
					}
				}
				// This runs after the shop loop and after this participant's own row was set to
				// "F", so a nonzero count means another finished VE row remains for this
				// participant, for example under another ORD_TYPE.
				s.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE AND PTP_ID = :PTP_ID AND FINISHED = :FINISHED");
				s.setString("TFR_NUM", tfrNum);
				s.setString("PTP_TYPE", "VE");
				s.setBigDecimal("PTP_ID", ptpId);
				s.setString("FINISHED", "T");
				resultSet = s.executeQuery();
				int cnt = 0;
				if (resultSet.next()) {
					cnt = resultSet.getInt("CNT");
				}
				resultSet.close();
				// Throwing here rolls back everything done so far, including the shop reopenings.
				if (cnt > 0) {
					throw new IllogicException(
							messageBundle
									.getString("MSG_HIGHER_PARTICIPANT_HAS_BEEN_FINISHED"));
				}
				// 反审核RK、CK状态的销售交货单
				ConditionTree slifilter = new ConditionTree();
				slifilter.setRoot(new ConditionJointNode("AND"));
				// AND VENDEE_ID = ?vendeeId
				ConditionLeafNode leafVendeeId = new ConditionLeafNode(
						"VENDEE_ID", 1, "=");
				leafVendeeId.setNumber(ptpId);
				slifilter.addChildLast(slifilter.getRoot(), leafVendeeId);
				// AND TFR_NUM = ?tfrNum
				ConditionLeafNode leafTfrNum = new ConditionLeafNode(
						"TFR_NUM", 22, "=");
				leafTfrNum.setString(tfrNum);
				slifilter.addChildLast(slifilter.getRoot(), leafTfrNum);
				// An ORD_TYPE of "*" means every order type, so no ORD_TYPE condition is added;
				// the filters below follow the same rule.
				if (!ordType.equals("*")) {
					// AND ORD_TYPE = ?ordType
					ConditionLeafNode leafOrdType = new ConditionLeafNode(
							"ORD_TYPE", 22, "=");
					leafOrdType.setString(ordType);
					slifilter.addChildLast(slifilter.getRoot(), leafOrdType);
				}
				// AND CANCELLED = ?false
				ConditionLeafNode sliLeafCancelled = new ConditionLeafNode(
						"CANCELLED", 22, "=");
				sliLeafCancelled.setString("F");
				slifilter.addChildLast(slifilter.getRoot(), sliLeafCancelled);
				// AND (PROGRESS = ?rk OR PROGRESS = ?ck)
				ConditionJointNode conditionNode1 = new ConditionJointNode("OR");
				slifilter.addChildLast(slifilter.getRoot(), conditionNode1);
				// OR PROGRESS = ?rk
				ConditionLeafNode sliLeafRk = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				sliLeafRk.setString("RK");
				slifilter.addChildLast(conditionNode1, sliLeafRk);
				// OR PROGRESS = ?ck
				ConditionLeafNode sliLeafCk = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				sliLeafCk.setString("CK");
				slifilter.addChildLast(conditionNode1, sliLeafCk);

				HashMap slipara = new HashMap<>();
				slipara.put("filter", slifilter);

				SalesIntentHome salesIntentHome = (SalesIntentHome) WaiterFactory
						.getWaiter(SalesIntentHome.class);
				try {
					// Sales documents are listed under the vender's identity (the hierarchy owner
					// if one was found), and the passkey is granted so the user's own permission
					// checks do not block the uncheck.
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", venderId);
					sysUserPaHome.grantPasskey();
					VariantHolder slilistRSH = new VariantHolder();
					slilistRSH.value = new TransientRecordSet();

					if (!salesIntentHome.list(slipara, slilistRSH, errorMsg)) {
						throw new Exception(errorMsg.value);
					}
					RecordSet sliRS = (RecordSet) slilistRSH.value;
					int sliCount = sliRS.recordCount();
					for (int i = 0; i < sliCount; i++) {
						if (!salesIntentHome.uncheck(
								new Object[] {
										sliRS.getRecord(i).getField("UNIT_ID")
												.getNumber(),
										sliRS.getRecord(i).getField("SLI_NUM")
												.getString() }, null, errorMsg)) {
							throw new Exception(errorMsg.value);
						}
					}
				} finally {
					// The passkey is revoked only if the caller did not already hold it, so a
					// passkey granted higher up the call chain survives this method.
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					// OWNER_ID and the passkey are restored in finally so a failed list or uncheck
					// does not leave the session acting as the fair's vender; every block below
					// repeats this pattern.
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVenderId);
				}

				// 反审核EK、CK状态的采购交货单
				ConditionTree puifilter = new ConditionTree();
				puifilter.setRoot(new ConditionJointNode("AND"));
				// AND VENDER_ID = ?venderId
				ConditionLeafNode leafVenderId = new ConditionLeafNode(
						"VENDER_ID", 1, "=");
				leafVenderId.setNumber(venderId);
				puifilter.addChildLast(puifilter.getRoot(), leafVenderId);
				// AND TFR_NUM = ?tfrNum
				leafTfrNum = new ConditionLeafNode(
						"TFR_NUM", 22, "=");
				leafTfrNum.setString(tfrNum);
				puifilter.addChildLast(puifilter.getRoot(), leafTfrNum);
				if (!ordType.equals("*")) {
					// AND ORD_TYPE = ?ordType
					ConditionLeafNode leafOrderType = new ConditionLeafNode(
							"ORD_TYPE", 22, "=");
					leafOrderType.setString(ordType);
					puifilter
							.addChildLast(puifilter.getRoot(), leafOrderType);
				}
				// AND CANCELLED = ?false
				sliLeafCancelled = new ConditionLeafNode(
						"CANCELLED", 22, "=");
				sliLeafCancelled.setString("F");
				puifilter.addChildLast(puifilter.getRoot(), sliLeafCancelled);
				// AND (PROGRESS = ?ek OR PROGRESS = ?ck)
				conditionNode1 = new ConditionJointNode("OR");
				puifilter
						.addChildLast(puifilter.getRoot(), conditionNode1);
				// OR PROGRESS = ?ek
				ConditionLeafNode puiLeafEk = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				puiLeafEk
						.setString("EK");
				puifilter.addChildLast(conditionNode1, puiLeafEk);
				// OR PROGRESS = ?ck
				ConditionLeafNode puiLeafCk = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				puiLeafCk
						.setString("CK");
				puifilter.addChildLast(conditionNode1, puiLeafCk);

				HashMap puipara = new HashMap<>();
				puipara.put("filter", puifilter);

				PurchaseIntentHome purchaseIntentHome = (PurchaseIntentHome) WaiterFactory
						.getWaiter(PurchaseIntentHome.class);
				try {
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", ptpId);
					sysUserPaHome.grantPasskey();
					VariantHolder puilistRSH = new VariantHolder();
					puilistRSH.value = new TransientRecordSet();

					if (!purchaseIntentHome.list(puipara, puilistRSH,
							errorMsg)) {
						throw new Exception(errorMsg.value);
					}
					RecordSet puiRS = (RecordSet) puilistRSH.value;
					int puiCount = puiRS.recordCount();
					for (int i = 0; i < puiCount; i++) {
						if (!purchaseIntentHome.uncheck(
								new Object[] {
										puiRS.getRecord(i).getField("UNIT_ID")
												.getNumber(),
										puiRS.getRecord(i).getField("PUI_NUM")
												.getString() }, null, errorMsg)) {
							throw new Exception(errorMsg.value);
						}
					}
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVenderId);
				}

				// 处理CN状态的采购交货单
				ConditionTree puikfilter = new ConditionTree();
				puikfilter.setRoot(new ConditionJointNode("AND"));

				// AND VENDER_ID = ?venderId
				leafVenderId = new ConditionLeafNode(
						"VENDER_ID", 1, "=");
				leafVenderId.setNumber(venderId);
				puikfilter.addChildLast(puikfilter.getRoot(), leafVenderId);
				// AND TFR_NUM = ?tfrNum
				leafTfrNum = new ConditionLeafNode(
						"TFR_NUM", 22, "=");
				leafTfrNum.setString(tfrNum);
				puikfilter
						.addChildLast(puikfilter.getRoot(), leafTfrNum);
				if (!ordType.equals("*")) {
					// AND ORD_TYPE = ?ordType
					ConditionLeafNode leafOrderType = new ConditionLeafNode(
							"ORD_TYPE", 22, "=");
					leafOrderType.setString(ordType);
					puikfilter.addChildLast(puikfilter.getRoot(),
							leafOrderType);
				}
				// AND CANCELLED = ?false
				ConditionLeafNode pilcLeafCancelled = new ConditionLeafNode(
						"CANCELLED", 22, "=");
				pilcLeafCancelled.setString("F");
				puikfilter.addChildLast(puikfilter.getRoot(),
						pilcLeafCancelled);
				// AND PROGRESS = 'CN'
				ConditionLeafNode sliLeafProgress = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				sliLeafProgress.setString("CN");
				puikfilter.addChildLast(puikfilter.getRoot(),
						sliLeafProgress);

				HashMap puiklpara = new HashMap<>();
				puiklpara
						.put("filter",
								puikfilter);
				try {
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", ptpId);
					sysUserPaHome.grantPasskey();
					VariantHolder puilistRSH = new VariantHolder();
					puilistRSH.value = new TransientRecordSet();

					if (!purchaseIntentHome.list(puiklpara, puilistRSH,
							errorMsg)) {
						throw new Exception(errorMsg.value);
					}
					RecordSet puiListRS = (RecordSet) puilistRSH.value;
					int puiCount = puiListRS.recordCount();
					// Purchase documents generated from an SLI or IBI of this participant with
					// SRC_DOC_NUM "*" are removed outright; all other CN purchase documents are
					// redone.
					for (int i = 0; i < puiCount; i++) {
						Object[] oa = new Object[] {
								puiListRS.getRecord(i).getField("UNIT_ID")
										.getNumber(),
								puiListRS.getRecord(i).getField("PUI_NUM")
										.getString() };
						// The chained getString/getNumber calls assume SRC_DOC_TYPE,
						// SRC_DOC_UNIT_ID and SRC_DOC_NUM are filled on every listed record.
						if ((puiListRS.getRecord(i).getField("SRC_DOC_TYPE")
								.getString().equals("SLI") || 
								puiListRS.getRecord(i).getField("SRC_DOC_TYPE")
								.getString().equals("IBI"))
								&& 
							 puiListRS.getRecord(i).getField("SRC_DOC_UNIT_ID")
									.getNumber().compareTo(ptpId) == 0
								&& puiListRS.getRecord(i).getField("SRC_DOC_NUM")
										.getString().equals("*")) {
							// 由销售或内部单据转成的采购单据
							if (!purchaseIntentHome.remove(oa, errorMsg)) {
								throw new Exception(errorMsg.value);
							}
						} else {
							if (!purchaseIntentHome.redo(oa, null, errorMsg)) {
								throw new Exception(errorMsg.value);
							}
						}
					}
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVenderId);
				}
				// 重做CN状态的下级销售交货单
				ConditionTree slicfilter = new ConditionTree();
				slicfilter.setRoot(new ConditionJointNode("AND"));
				// AND VENDEE_ID = ?vendeeId
				ConditionLeafNode leafVendeeID = new ConditionLeafNode(
						"VENDEE_ID", 1, "=");
				leafVendeeID.setNumber(ptpId);
				slicfilter.addChildLast(slicfilter.getRoot(), leafVendeeID);
				// AND TFR_NUM = ?tfrNum
				leafTfrNum = new ConditionLeafNode("TFR_NUM", 22, "=");
				leafTfrNum.setString(tfrNum);
				slicfilter.addChildLast(slicfilter.getRoot(), leafTfrNum);
				if (!ordType.equals("*")) {
					// AND ORD_TYPE = ?ordType
					ConditionLeafNode leafOrdType = new ConditionLeafNode(
							"ORD_TYPE", 22, "=");
					leafOrdType.setString(ordType);
					slicfilter.addChildLast(slicfilter.getRoot(), leafOrdType);
				}
				// AND CANCELLED = ?false
				ConditionLeafNode sicLeafCancelled = new ConditionLeafNode(
						"CANCELLED", 22, "=");
				sicLeafCancelled.setString("F");
				slicfilter.addChildLast(slicfilter.getRoot(), sicLeafCancelled);
				// AND PROGRESS = 'CN'
				ConditionLeafNode sicLeafProgress = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				sicLeafProgress.setString("CN");
				slicfilter.addChildLast(slicfilter.getRoot(), sicLeafProgress);

				HashMap slicpara = new HashMap<>();
				slicpara.put("filter", slicfilter);
				try {
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", venderId);
					sysUserPaHome.grantPasskey();
					VariantHolder slicRSH = new VariantHolder();
					slicRSH.value = new TransientRecordSet();

					if (!salesIntentHome.list(slicpara, slicRSH, errorMsg)) {
						throw new Exception(errorMsg.value);
					}
					RecordSet slicRS = (RecordSet) slicRSH.value;
					int slicCount = slicRS.recordCount();
					for (int i = 0; i < slicCount; i++) {
						if (!salesIntentHome.redo(
								new Object[] {
										slicRS.getRecord(i).getField("UNIT_ID")
												.getNumber(),
										slicRS.getRecord(i).getField("SLI_NUM")
												.getString() }, null, errorMsg)) {
							throw new Exception(errorMsg.value);
						}
					}
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVenderId);
				}
			} else if (ptpType.equals("SH")) {
				ConditionTree filter = new ConditionTree();
				filter.setRoot(new ConditionJointNode("AND"));
				// AND RCV_WAREH_ID = ?ptpID
				ConditionLeafNode leafWarehId = new ConditionLeafNode(
						"RCV_WAREH_ID", 1, "=");
				leafWarehId.setNumber(ptpId);
				filter.addChildLast(filter.getRoot(), leafWarehId);
				// AND TFR_NUM = ?tfrNum
				ConditionLeafNode leafTfrNum = new ConditionLeafNode(
						"TFR_NUM", 22, "=");
				leafTfrNum.setString(tfrNum);
				filter.addChildLast(filter.getRoot(), leafTfrNum);
				if (!ordType.equals("*")) {
					// AND ORD_TYPE = ?ordType
					ConditionLeafNode leafOrderType = new ConditionLeafNode(
							"ORD_TYPE", 22, "=");
					leafOrderType.setString(ordType);
					filter.addChildLast(filter.getRoot(), leafOrderType);
				}
				// AND CANCELLED = ?false
				ConditionLeafNode leafCancelled = new ConditionLeafNode(
						"CANCELLED", 22, "=");
				leafCancelled.setString("F");
				filter.addChildLast(filter.getRoot(), leafCancelled);
				// AND (PROGRESS = 'CN' OR PROGRESS = 'CK')
				ConditionJointNode conditionNode1 = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), conditionNode1);
				// OR PROGRESS = ?cn
				ConditionLeafNode leafCn = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				leafCn.setString("CN");
				filter.addChildLast(conditionNode1, leafCn);
				// OR PROGRESS = ?ck
				ConditionLeafNode leafCk = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				leafCk.setString("CK");
				filter.addChildLast(conditionNode1, leafCk);

				HashMap para = new HashMap();
				para.put("filter", filter);

				try {
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", venderId);
					sysUserPaHome.grantPasskey();
					InternalIntentHome internalIntentHome = (InternalIntentHome) WaiterFactory
							.getWaiter(InternalIntentHome.class);
					VariantHolder listRSH = new VariantHolder();
					listRSH.value = new TransientRecordSet();

					if (!internalIntentHome.list(para, listRSH, errorMsg)) {
						throw new Exception(errorMsg.value);
					}
					RecordSet listRS = (RecordSet) listRSH.value;
					int listCount = listRS.recordCount();
					for (int i = 0; i < listCount; i++) {
						Object[] keys = new Object[] {
								listRS.getRecord(i).getField("UNIT_ID")
										.getNumber(),
								listRS.getRecord(i).getField("IBI_NUM")
										.getString() };
						// A CK document has to be unchecked before it can be redone, so for CK the
						// order is uncheck, then redo; a CN document is only redone.
						if (listRS
								.getRecord(i)
								.getField("PROGRESS")
								.getString().equals("CK")) {
							if (!internalIntentHome
									.uncheck(keys, null, errorMsg)) {
								throw new Exception(errorMsg.value);
							}
						}
						if (!internalIntentHome.redo(keys, null, errorMsg)) {
							throw new Exception(errorMsg.value);
						}
					}
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", currentVenderId);
				}
			}
			s.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);

			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Closes a fair owned by the session's OWNER_ID once all its participants are finished.
	 */
	public boolean close(Object obj, VariantHolder<Object> filter,
			VariantHolder<String> errorMsg) {
		try {
			String tfrNum = (String) obj;
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "SALES_FAIR_CLOSE",
					Global.UNKNOWN_ID, errorMsg)) {
				throw new Exception(errorMsg.value);
			}

			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			s.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND FINISHED = :FINISHED");
			s.setString("TFR_NUM", tfrNum);
			s.setString("FINISHED", "F");
			ResultSet resultSet = s.executeQuery();
			// A single unfinished participant blocks closing; if the count query returns no row,
			// the check passes.
			if (resultSet.next() && resultSet.getInt("CNT") > 0) {
				throw new IllogicException(
						messageBundle
								.getString("MSG_ALL_PARTICIPANTS_MUST_BE_FINISHED"));
			}
			resultSet.close();
			// The update matches only an undeleted, still-open fair of the current owner, so a
			// fair that is closed, deleted or owned by someone else updates zero rows and raises
			// the can-not-close message.
			s.prepare("UPDATE TFR SET CLOSED = :NWE_CLOSED"
					+ " WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM"
					+ " AND DELETED = :DELETED AND CLOSED = :CLOSED");
			s
					.setBigDecimal(
							"VENDER_ID",
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("OWNER_ID"));
			s.setString("TFR_NUM", tfrNum);
			s.setString("NWE_CLOSED", "T");
			s.setString("DELETED", "F");
			s.setString("CLOSED", "F");

			if (s.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_CLOSED"),
										DataModel.getDefault().getCaption(
												"TFR"), tfrNum));
			}
			s.close();

			// get is called through the waiter rather than on this object, so it goes through
			// whatever the factory wraps around the waiter.
			return filter == null ? true : ((SalesFairHome) WaiterFactory
					.getWaiter(SalesFairHome.class)).get(obj, filter, errorMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

}
