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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesFairWaiter implements SalesFairHome {
	private static final String pgpQuery = "SELECT A.TFR_NUM, A.PGP_NUM, A.PGP_NAME, A.PGP_TYPE"
			+ " FROM (TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

	private static final String waveQuery = "SELECT A.TFR_NUM, A.WAVE_NUM,"
			+ " A.WAVE_PGP_NUM, A.SW_NUM, A.FROM_DATE, A.TO_DATE"
			+ " FROM (TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

	private static final ResourceBundle messageBundle = ResourceBundle.getBundle(SalesFairWaiter.class
			.getPackage().getName()
			+ ".Res");

	public boolean closeParticipant(Object key, String ptpType, BigDecimal ptpId, String ordType,
			VariantHolder<String> errorHolder) {
		try {
			String tfrNum = (String) key;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sp = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID");

			//提权
			SysUserPaHome syPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// The passkey state at entry is kept so that each finally revokes only a passkey this
			// method granted itself. It is never revoked if the caller already held one.
			boolean hasKey = syPaHome.hasPasskey();
			String paId = "SALES_FAIR_CLOSE_PARTICIPANT";
			// The caller must hold the close-participant right before any elevation happens.
			// Otherwise the call fails with its message.
			if(!syPaHome.validate(null, paId, Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			ResultSet rs;
			
			// Only an unfinished participant row can be closed. Without one, the call fails with
			// "cannot be closed".
			stmt.prepare("SELECT RCV_WAREH_ID FROM TFR_PTP"
					+ " WHERE TFR_NUM = :TFR_NUM AND PTP_TYPE = :PTP_TYPE"
					+ " AND PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE AND FINISHED = :FINISHED");
			stmt.setString("TFR_NUM", tfrNum);
			stmt.setString("PTP_TYPE", ptpType);
			stmt.setBigDecimal("PTP_ID", ptpId);
			stmt.setString("ORD_TYPE", ordType);
			stmt.setString("FINISHED", "F");
			rs = stmt.executeQuery();
			if(rs.next()) {
				BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
				rs.close();

				stmt.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR"
						+ " WHERE TFR_NUM = :TFR_NUM");
				stmt.setString("TFR_NUM", tfrNum);
				rs = stmt.executeQuery();
				BigDecimal venderId = null;
				String unitHierId = null;
				if (rs.next()) {
					venderId = rs.getBigDecimal("VENDER_ID");
					unitHierId = rs.getString("UNIT_HIER_ID");
				}
				rs.close();
				// With a unit hierarchy on the fair, the vendor is replaced by the participant's
				// owner in that hierarchy. If no detail row matches, the fair's VENDER_ID is kept.
				// A null venderId still flows into the filters below.
				if (unitHierId != null) {
					stmt.prepare("SELECT OWNER_ID AS VENDER_ID"
							+ " FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND"
							+ " UNIT_ID = :UNIT_ID");
					stmt.setString("UNIT_HIER_ID", unitHierId);
					stmt.setBigDecimal("UNIT_ID", ptpId);
					rs = stmt.executeQuery();
					if (rs.next()) {
						venderId = rs.getBigDecimal("VENDER_ID");
					}
					rs.close();
				}

				if (ptpType.equals("VE")) {
					if (!BoolStr.getBoolean(((SysParameterHome) WaiterFactory
							.getWaiter(SysParameterHome.class))
							.getValue("TRADE_FAIR_SHOP_SEPARATE_CONTROL"))) {
						stmt.prepare("SELECT A.PTP_ID, A.ORD_TYPE"
								+ " FROM TFR_PTP A INNER JOIN SYS_UNIT_OWNER B ON (A.PTP_ID = B.UNIT_ID)"
								+ " WHERE A.TFR_NUM = :TFR_NUM AND A.PTP_TYPE = :PTP_TYPE AND"
								+ " A.FINISHED = :FINISHED AND B.OWNER_ID = :OWNER_ID");
						stmt.setString("TFR_NUM", tfrNum);
						stmt.setString("PTP_TYPE", "SH");
						stmt.setString("FINISHED", "F");
						stmt.setBigDecimal("OWNER_ID", ptpId);
						RecordSet rs1 = new RecordSet();
						RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
						// Unless shops are controlled separately, closing a vendor first closes
						// each of its unfinished shops by a recursive call through the waiter. Any
						// failure aborts the vendor close.
						for (int i = 0; i < rs1.recordCount(); i++) {
							SalesFairHome sfh = (SalesFairHome) WaiterFactory
									.getWaiter(SalesFairHome.class);
							if (!sfh.closeParticipant(key, "SH", rs1.getRecord(i).getField(
									"PTP_ID").getNumber(), rs1.getRecord(i).getField("ORD_TYPE")
									.getString(), errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					}
					// 看看下级是否都完结了
					stmt
							.prepare("SELECT A.PTP_ID, B.UNIT_NUM AS PTP_NUM FROM ((TFR_PTP A INNER JOIN SYS_UNIT_OWNER B ON (A.PTP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_CLSF C ON (B.UNIT_ID = C.UNIT_ID AND C.OWNER_ID = B.OWNER_ID))"
									+ " WHERE A.TFR_NUM = :TFR_NUM AND B.OWNER_ID = :OWNER_ID AND B.UNIT_ID <> :UNIT_ID AND"
									+ " A.FINISHED = :FINISHED AND C.UNIT_TYPE IN ('SH', 'VE') AND C.OWNER_ID IS NOT NULL ");
					stmt.setString("TFR_NUM", tfrNum);
					stmt.setBigDecimal("OWNER_ID", ptpId);
					stmt.setBigDecimal("UNIT_ID", ptpId);
					stmt.setString("FINISHED", "F");
					rs = stmt.executeQuery();
					// A separator is appended before the length test, so a line break comes before
					// each code once the text passes 100 characters. It does not wrap every 100
					// characters.
					StringBuffer sb = new StringBuffer();
					while (rs.next()) {
						if (sb.length() > 0)
							sb.append(", ");
						if (sb.length() > 100)
							sb.append(System.getProperty("line.separator"));
						sb.append(rs.getString("PTP_NUM"));
					}
					rs.close();
					if (sb.length() > 0)
						throw new IllogicException(messageBundle
								.getString("MSG_SUB_PARTICIPANTS_MUST_BE_FINISHED")
								+ System.getProperty("line.separator") + sb.toString());

					// 展会中关于供应商的单据进行操作
					ConditionTree filter = null;
					HashMap filterMap = null;

					// 采购意向
					filter = new ConditionTree();
					// Filter: vendor, fair, order type, not cancelled, PROGRESS = PG. Only these
					// are confirmed.
					filter.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode cln = new ConditionLeafNode("VENDER_ID",
							1, "=");
					cln.setNumber(venderId);
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					// "*" means all order types, so the ORD_TYPE condition is left out. The same
					// rule applies to every filter below.
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					cln = new ConditionLeafNode("CANCELLED",
							22, "=");
					cln.setString("F");
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("PG");
					filter.addChildLast(filter.getRoot(), cln);
					filterMap = new HashMap();
					filterMap.put("filter", filter);
					PurchaseIntentHome pih = (PurchaseIntentHome) WaiterFactory
							.getWaiter(PurchaseIntentHome.class);
					try {
						// Purchase intents are listed and confirmed as the participant (ptpId),
						// while sales intents below run as venderId. Swapping these topics makes
						// the list calls see another owner's documents.
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ptpId);
						syPaHome.grantPasskey();
						VariantHolder list_pi = new VariantHolder();
						list_pi.value = new TransientRecordSet();
						if (!pih.list(filterMap, list_pi, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) list_pi.value;
						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							if (!pih.confirm(new Object[] {
									rs1.getRecord(i).getField("UNIT_ID").getNumber(),
									rs1.getRecord(i).getField("PUI_NUM").getString() }, null,
									errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}

					// 销售意向
					filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));
					cln = new ConditionLeafNode("VENDEE_ID", 1,
							"=");
					cln.setNumber(ptpId);
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					cln = new ConditionLeafNode("CANCELLED",
							22, "=");
					cln.setString("F");
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("PG");
					filter.addChildLast(filter.getRoot(), cln);
					filterMap = new HashMap();
					filterMap.put("filter", filter);
					SalesIntentHome sih = (SalesIntentHome) WaiterFactory
							.getWaiter(SalesIntentHome.class);
					try {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								venderId);
						syPaHome.grantPasskey();
						VariantHolder list_si = new VariantHolder();
						list_si.value = new TransientRecordSet();
						if (!sih.list(filterMap, list_si, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) list_si.value;

						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							if (!sih.confirm(new Object[] {
									rs1.getRecord(i).getField("UNIT_ID").getNumber(),
									rs1.getRecord(i).getField("SLI_NUM").getString() }, null,
									errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}

					// 采购意向候补
					filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));
					cln = new ConditionLeafNode("VENDER_ID",
							1, "=");
					cln.setNumber(venderId);
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					// The candidate filters carry no CANCELLED or PROGRESS conditions, so every
					// candidate of this vendor and fair is confirmed.
					filterMap = new HashMap();
					filterMap.put("filter", filter);
					try {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ptpId);
						syPaHome.grantPasskey();
						VariantHolder list_pic = new VariantHolder();
						list_pic.value = new TransientRecordSet();
						if (!pih.listCandidate(filterMap, list_pic, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) list_pic.value;

						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							VariantHolder confirmCandidate_pi = new VariantHolder();
							if (!pih.confirmCandidate(rs1.getRecord(i).getField("PSI_NUM")
									.getString(), confirmCandidate_pi, errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}

					// 销售意向候补
					filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));
					cln = new ConditionLeafNode("VENDEE_ID", 1,
							"=");
					cln.setNumber(ptpId);
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					filterMap = new HashMap();
					filterMap.put("filter", filter);
					try {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								venderId);
						syPaHome.grantPasskey();
						VariantHolder list_sic = new VariantHolder();
						list_sic.value = new TransientRecordSet();

						if (!sih.listCandidate(filterMap, list_sic, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) list_sic.value;

						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							VariantHolder confirmCandidate_si = new VariantHolder();
							if (!sih.confirmCandidate(rs1.getRecord(i).getField("PSI_NUM")
									.getString(), confirmCandidate_si, errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}

					// 复核进度为 CN 或 RK 的采购意向
					filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));
					cln = new ConditionLeafNode("VENDER_ID",
							1, "=");
					cln.setNumber(venderId);
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					cln = new ConditionLeafNode("CANCELLED",
							22, "=");
					cln.setString("F");
					filter.addChildLast(filter.getRoot(), cln);
					// The OR node is added as a child of the AND root, giving ... AND (PROGRESS =
					// CN OR PROGRESS = RK).
					ConditionJointNode cjn = new ConditionJointNode("OR");
					filter.addChildLast(filter.getRoot(), cjn);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("CN");
					filter.addChildLast(cjn, cln);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("RK");
					filter.addChildLast(cjn, cln);
					filterMap = new HashMap();
					filterMap.put("filter", filter);
					try {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ptpId);
						syPaHome.grantPasskey();
						VariantHolder list_pi = new VariantHolder();
						list_pi.value = new TransientRecordSet();
						if (!pih.list(filterMap, list_pi, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) list_pi.value;

						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							if (!pih.check(new Object[] {
									rs1.getRecord(i).getField("UNIT_ID").getNumber(),
									rs1.getRecord(i).getField("PUI_NUM").getString() }, null,
									errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}

					// 复核进度为 CN 或 EK 的销售意向
					filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));
					cln = new ConditionLeafNode("VENDEE_ID", 1,
							"=");
					cln.setNumber(ptpId);
					filter.addChildLast(filter.getRoot(), cln);
					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					cln = new ConditionLeafNode("CANCELLED",
							22, "=");
					cln.setString("F");
					filter.addChildLast(filter.getRoot(), cln);
					cjn = new ConditionJointNode("OR");
					filter.addChildLast(filter.getRoot(), cjn);

					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("CN");
					filter.addChildLast(cjn, cln);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("EK");
					filter.addChildLast(cjn, cln);
					filterMap = new HashMap();
					filterMap.put("filter", filter);

					try {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								venderId);
						syPaHome.grantPasskey();
						VariantHolder list_si = new VariantHolder();
						list_si.value = new TransientRecordSet();
						if (!sih.list(filterMap, list_si, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) list_si.value;
						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							if (!sih.check(new Object[] {
									rs1.getRecord(i).getField("UNIT_ID").getNumber(),
									rs1.getRecord(i).getField("SLI_NUM").getString() }, null,
									errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}

					// A missing or non-numeric DEFAULT_TAX_RATE falls back to zero rather than
					// failing the close.
					BigDecimal taxRate;
					try {
						taxRate = new BigDecimal(sp.getValue("DEFAULT_TAX_RATE"));
					} catch (Exception e) {
						taxRate = BigDecimal.ZERO;
					}

					int count = 0;
					boolean priceAbsentable = BoolStr.getBoolean(sp
							.getValue("PURCHASE_PRICE_ABSENTABLE"));
					// The generate steps run under the passkey but keep the caller's OWNER_ID.
					// They must follow the confirm and check steps, which move intents out of PG,
					// CN, RK and EK first.
					try {
						syPaHome.grantPasskey();
						if (!generatePurchaseIntents(venderId, ptpId, rcvWarehId, taxRate,
								priceAbsentable, tfrNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						if (!generateBoxPurchaseIntents(venderId, ptpId, rcvWarehId, taxRate,
								priceAbsentable, tfrNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						if (!generateFromIbi(venderId, ptpId, rcvWarehId, taxRate,
								priceAbsentable, tfrNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						if (!generateFromBxi(venderId, ptpId, rcvWarehId, taxRate,
								priceAbsentable, tfrNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
					}
				} else if (ptpType.equals("SH")) {
					// 展会中关于门店的单据进行操作
					ConditionTree filter = null;
					HashMap filterMap = null;
					ConditionLeafNode cln = null;
					ConditionJointNode cjn;

					// 进货确认
					filter = new ConditionTree();
					filter.setRoot(new ConditionJointNode("AND"));

					cln = new ConditionLeafNode("RCV_WAREH_ID",
							1, "=");
					cln.setNumber(ptpId);
					filter.addChildLast(filter.getRoot(), cln);

					cln = new ConditionLeafNode("TFR_NUM",
							22, "=");
					cln.setString(tfrNum);
					filter.addChildLast(filter.getRoot(), cln);
					if (!ordType.equals("*")) {
						cln = new ConditionLeafNode("ORD_TYPE",
								22, "=");
						cln.setString(ordType);
						filter.addChildLast(filter.getRoot(), cln);
					}
					cln = new ConditionLeafNode("CANCELLED",
							22, "=");
					cln.setString("F");
					filter.addChildLast(filter.getRoot(), cln);
					cjn = new ConditionJointNode("OR");
					filter.addChildLast(filter.getRoot(), cjn);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("PG");
					filter.addChildLast(cjn, cln);
					cln = new ConditionLeafNode("PROGRESS",
							22, "=");
					cln.setString("CN");
					filter.addChildLast(cjn, cln);
					filterMap = new HashMap();
					filterMap.put("filter", filter);
					try {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								venderId);
						syPaHome.grantPasskey();
						VariantHolder il_confirm = new VariantHolder();
						il_confirm.value = new TransientRecordSet();
						InternalIntentHome ii_confirm = (InternalIntentHome) WaiterFactory
								.getWaiter(InternalIntentHome.class);
						if (!ii_confirm.list(filterMap, il_confirm, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						RecordSet rs1 = (RecordSet) il_confirm.value;
						for (int i = 0, count = rs1.recordCount(); i < count; i++) {
							Object[] irdHownerId = new Object[] {
									rs1.getRecord(i).getField("UNIT_ID").getNumber(),
									rs1.getRecord(i).getField("IBI_NUM").getString() };
							// PG intents are confirmed first and then checked. Intents already at
							// CN are only checked.
							if (rs1.getRecord(i).getField("PROGRESS").getString().equals("PG")) {
								if (!ii_confirm.confirm(irdHownerId, null, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
							}
							if (!ii_confirm.check(irdHownerId, null, errorHolder)) {
								throw new Exception(errorHolder.value);
							}
						}
					} finally {
						if(!hasKey) {
							syPaHome.revokePasskey();
						}
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								ownerId);
					}
				}

				// Finishes the row only if the fair is checked and not closed and the row is still
				// unfinished. Zero rows updated means one of these failed, and the whole close is
				// rolled back with a "cannot be closed" message.
				stmt
						.prepare("UPDATE TFR_PTP SET FINISHED = :NEW_FINISHED "
								+ "WHERE TFR_NUM = "
								+ " (SELECT TFR_NUM FROM TFR WHERE TFR_NUM = :TFR_NUM AND CHECKED = :CHECKED AND CLOSED = :CLOSED) AND "
								+ "PTP_TYPE = :PTP_TYPE AND PTP_ID = :PTP_ID AND ORD_TYPE = :ORD_TYPE AND FINISHED = :FINISHED");
				stmt.setString("NEW_FINISHED", "T");
				stmt.setString("TFR_NUM", tfrNum);
				stmt.setString("CHECKED", "T");
				stmt.setString("CLOSED", "F");
				stmt.setString("PTP_TYPE", ptpType);
				stmt.setBigDecimal("PTP_ID", ptpId);
				stmt.setString("ORD_TYPE", ordType);
				stmt.setString("FINISHED", "F");

				if (stmt.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel.getDefault()
							.getCaption("TFR_PTP"),
							((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class))
									.getCode(ptpId)));
			} else {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel.getDefault()
						.getCaption("TFR_PTP"),
						((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class))
								.getCode(ptpId)));
			}
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
