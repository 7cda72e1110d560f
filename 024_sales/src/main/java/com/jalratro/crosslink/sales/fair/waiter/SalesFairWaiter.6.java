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
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesFairWaiter implements SalesFairHome {

	private final static ResourceBundle messageBundle =
		ResourceBundle.getBundle(SalesFairWaiter.class.getPackage().getName()
	                           + ".Res");

	public boolean flushParticipant(Object key, Object data, VariantHolder<Object> newContent, VariantHolder<String> error) {
		try {
			String tfrNum = (String) key;
			DeltaRecordSet drs = (DeltaRecordSet) data;
			boolean checkForAdd = false;
			boolean checkForModify = false;
			boolean checkForDelete = false;
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Each permission is validated at most once per flush, on the first record in that
			// state (1 added, 2 modified, 3 deleted); the loop stops early once all three have
			// passed.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 1
						&& checkForAdd == false) {
					if (!sysUserPaHome.validate(null,
							"SALES_FAIR_PARTICIPANT_ADD",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);

					} else {

						checkForAdd = true;
					}
				}

				if (drs.getState(i) == 2
						&& checkForModify == false) {
					if (!sysUserPaHome.validate(null,
							"SALES_FAIR_PARTICIPANT_MODIFY",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					} else {
						checkForModify = true;
					}
				}

				if (drs.getState(i) == 3
						&& checkForDelete == false) {
					if (!sysUserPaHome.validate(null,
							"SALES_FAIR_PARTICIPANT_DELETE",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					} else {
						checkForDelete = true;
					}
				}

				if (checkForAdd && checkForModify && checkForDelete) {
					break;
				}
			}

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			String parameterValue = sysParameterHome
					.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

			// The parameter is a semicolon-separated list of table names, e.g. "TFR_PTP;TFR_DTL";
			// a null value from getValue would throw here and roll the flush back.
			String[] checkedTradeFairUpdatableData = parameterValue.split(";");

			ArrayList<String> as = new ArrayList<String>();

			for (String checkedTradeFairUpdatableData2 : checkedTradeFairUpdatableData) {
				as.add(checkedTradeFairUpdatableData2);
			}

			boolean tfrPtpUpdatable = as.contains("TFR_PTP");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The no-op UPDATE both checks that the fair exists, belongs to the session owner, is
			// not deleted or closed, and is unchecked (or checked but listed as updatable), and
			// row-locks the TFR row so concurrent flushes on the same fair serialize until commit.
			ns.prepare("UPDATE TFR SET CHECKED = CHECKED "
					+ "WHERE TFR_NUM = :TFR_NUM "
					+ "AND VENDER_ID = :VENDER_ID " + "AND DELETED = :DELETED "
					+ "AND CHECKED IN (:CHECKED_1, :CHECKED_2) "
					+ "AND CLOSED = :CLOSED");
			ns.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));

			ns.setString("TFR_NUM", tfrNum);

			ns.setString("DELETED", "F");

			ns.setString("CHECKED_1", "T");

			// When TFR_PTP is not in the parameter list both placeholders are "T" and "F", so any
			// CHECKED value passes; when it is listed, CHECKED_2 is "T" too and a checked fair
			// still matches only "T". Changing either binding changes which fairs can be edited.
			ns.setString("CHECKED_2", tfrPtpUpdatable ? "T" : "F");

			ns.setString("CLOSED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
								DataModel.getDefault().getCaption("TFR"), tfrNum));
			}

			ns.prepare("SELECT VENDER_ID, UNIT_HIER_ID FROM TFR "
					+ "WHERE TFR_NUM = :TFR_NUM");
			ns.setString("TFR_NUM", tfrNum);
			ResultSet rs = ns.executeQuery();

			BigDecimal venderId = null;

			String unitHierId = null;

			if (rs.next()) {
				venderId = rs.getBigDecimal("VENDER_ID");

				unitHierId = rs.getString("UNIT_HIER_ID");
			}

			rs.close();

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			boolean passkey = sysUserPaHome.hasPasskey();
			DeltaRecordSet drs_i = (DeltaRecordSet) data;

			for (int i = 0, recordCount = drs_i.recordCount(); i < recordCount; i++) {

				// Only deleted participants or changed participant keys need the engagement check
				if (drs_i.getState(i) == 2
						&& (!drs_i
								.getNewRecord(i)
								.getField("PTP_TYPE")
								.getString()
								.equals(drs_i.getOldRecord(i)
										.getField("PTP_TYPE")
										.getString())
								|| drs_i.getNewRecord(i)
										.getField("PTP_ID")
										.getNumber()
										.compareTo(
												drs_i.getOldRecord(i)
														.getField(
																"PTP_ID")
														.getNumber()) != 0 || !drs_i
								.getNewRecord(i).getField("ORD_TYPE")
								.getString()
								.equals(drs_i.getOldRecord(i)
										.getField("ORD_TYPE")
										.getString()))

						|| drs_i.getState(i) == 3) {

					// For a modified row the old key is checked, because that is the participant
					// being removed from the fair; a deleted row is read through getNewRecord as
					// stored in the delta.
					Record rec = null;

					if (drs_i.getState(i) == 2) {

						rec = drs_i.getOldRecord(i);

					} else {

						rec = drs_i.getNewRecord(i);

					}

					String ptpType = rec.getField("PTP_TYPE")
							.getString();

					BigDecimal ptpId = rec.getField("PTP_ID")
							.getNumber();

					String ordType = rec.getField("ORD_TYPE")
							.getString();

					// With a unit hierarchy the vender is replaced by the owner of the first
					// participant unit found in the hierarchy, so later intent lookups and the
					// final chain check use that owner instead of the fair's VENDER_ID.
					if (unitHierId != null) {
						ns.prepare("SELECT B.OWNER_ID AS VENDER_ID "
								+ "FROM TFR_PTP A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.PTP_ID = B.UNIT_ID) "
								+ "WHERE A.TFR_NUM = :TFR_NUM AND B.UNIT_HIER_ID = :UNIT_HIER_ID");
						ns.setString("TFR_NUM", tfrNum);
						ns.setString("UNIT_HIER_ID", unitHierId);
						ResultSet rs2 = ns.executeQuery();

						if (rs2.next()) {
							venderId = rs2.getBigDecimal("VENDER_ID");
						}

						ns.close();
					}

					boolean engaged = false;

					// A VE participant is engaged if either a purchase intent from it to the
					// vender or a sales intent from the vender to it exists for this fair,
					// uncancelled, and of the same order type unless ORD_TYPE is "*".
					if (ptpType.equals("VE")) {
						try {
							// The session owner is switched to the queried party and a passkey
							// granted so the intent lists are scoped to that owner; the finally
							// block must restore OWNER_ID and revoke only a passkey this method
							// granted, otherwise later statements in the same session run as the
							// wrong owner.
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID",
											ptpId);
							sysUserPaHome.grantPasskey();

							ConditionTree ct = new ConditionTree();
							ct.setRoot(new ConditionJointNode("AND"));

							ConditionLeafNode cln = new ConditionLeafNode(
									"VENDER_ID", 1, "=");
							cln.setNumber(venderId);

							ct.addChildLast(ct.getRoot(), cln);

							cln = new ConditionLeafNode(
									"TFR_NUM", 22, "=");

							cln.setString(tfrNum);

							ct.addChildLast(ct.getRoot(), cln);

							if (!ordType.equals("*")) {
								cln = new ConditionLeafNode(
										"ORD_TYPE", 22, "=");

								cln.setString(ordType);
								ct.addChildLast(ct.getRoot(), cln);
							}

							cln = new ConditionLeafNode(
									"CANCELLED", 22, "=");

							cln.setString("F");

							ct.addChildLast(ct.getRoot(), cln);

							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("filter", ct);

							VariantHolder vh = new VariantHolder();
							vh.value = new TransientRecordSet();

							if (!((PurchaseIntentHome) WaiterFactory
									.getWaiter(PurchaseIntentHome.class))
									.list(map, vh, error)) {
								throw new Exception(error.value);
							}

							engaged = ((RecordSet) vh.value).recordCount() > 0;
						} finally {
							if (!passkey) {
								sysUserPaHome.revokePasskey();
							}

							WaiterFactory
									.getSession()
									.getContext()
									.registerTopic("OWNER_ID",
											ownerId);
						}

						// The sales-intent query runs only when no purchase intent was found,
						// since either one alone blocks the change.
						if (!engaged) {
							try {
								WaiterFactory.getSession().getContext()
										.registerTopic("OWNER_ID",
												venderId);
								sysUserPaHome.grantPasskey();

								ConditionTree ct = new ConditionTree();
								ct.setRoot(new ConditionJointNode("AND"));

								ConditionLeafNode cln = new ConditionLeafNode(
										"VENDEE_ID", 1, "=");

								cln.setNumber(ptpId);

								ct.addChildLast(ct.getRoot(), cln);

								cln = new ConditionLeafNode(
										"TFR_NUM", 22, "=");

								cln.setString(tfrNum);

								ct.addChildLast(ct.getRoot(), cln);

								if (!ordType.equals("*")) {
									cln = new ConditionLeafNode(
											"ORD_TYPE", 22, "=");

									cln.setString(ordType);

									ct.addChildLast(ct.getRoot(), cln);
								}

								cln = new ConditionLeafNode(
										"CANCELLED", 22, "=");

								cln.setString("F");

								ct.addChildLast(ct.getRoot(), cln);

								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("filter", ct);

								VariantHolder vh = new VariantHolder();
								vh.value = new TransientRecordSet();

								if (!((SalesIntentHome) WaiterFactory
										.getWaiter(SalesIntentHome.class)).list(
										map, vh, error)) {
									throw new Exception(error.value);
								}

								engaged = ((RecordSet) vh.value).recordCount() > 0;

							} finally {
								if (!passkey) {
									sysUserPaHome.revokePasskey();
								}

								WaiterFactory
										.getSession()
										.getContext()
										.registerTopic("OWNER_ID",
												ownerId);
							}
						}
					} else if (ptpType.equals("SH")) {
						// An SH participant is a receiving warehouse; it is engaged if an
						// uncancelled internal intent under the vender targets it for this fair.
						try {
							WaiterFactory.getSession().getContext()
									.registerTopic("OWNER_ID",
											venderId);
							sysUserPaHome.grantPasskey();

							ConditionTree ct = new ConditionTree();
							ct.setRoot(new ConditionJointNode("AND"));

							ConditionLeafNode cln = new ConditionLeafNode(
									"RCV_WAREH_ID", 1, "=");

							cln.setNumber(ptpId);

							ct.addChildLast(ct.getRoot(), cln);

							cln = new ConditionLeafNode(
									"TFR_NUM", 22, "=");

							cln.setString(tfrNum);

							ct.addChildLast(ct.getRoot(), cln);

							if (!ordType.equals("*")) {
								cln = new ConditionLeafNode(
										"ORD_TYPE", 22, "=");

								cln.setString(ordType);

								ct.addChildLast(ct.getRoot(), cln);
							}

							cln = new ConditionLeafNode(
									"CANCELLED", 22, "=");

							cln.setString("F");

							ct.addChildLast(ct.getRoot(), cln);

							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("filter", ct);

							VariantHolder vh = new VariantHolder();
							vh.value = new TransientRecordSet();

							if (!((InternalIntentHome) WaiterFactory
									.getWaiter(InternalIntentHome.class)).list(
									map, vh, error)) {
								throw new RemoteException(error.value);
							}

							engaged = ((RecordSet) vh.value).recordCount() > 0;

						} finally {
							if (!passkey) {
								sysUserPaHome.revokePasskey();
							}

							WaiterFactory
									.getSession()
									.getContext()
									.registerTopic("OWNER_ID",
											ownerId);
						}
					}

					// Any engagement aborts the whole flush; the participant's unit code is shown
					// in the message.
					if (engaged) {
						throw new IllogicException(
								MessageFormat
										.format(messageBundle
												.getString("MSG_PARTICIPANT_ENGAGED_CAN_NOT_BE_DELETED"),
												((SysUnitHome) WaiterFactory
														.getWaiter(SysUnitHome.class)).getCode(ptpId)));
					}
				}
			}

			// Option 1 and the foreign key value tie every saved row to this fair number, whatever
			// TFR_NUM the delta rows carry.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "TFR_PTP";
			rh.option = 1;

			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("TFR_NUM", tfrNum);

			rh.foreignKeyValues = fkv;

			rh.save(drs);

			// Every participant must still be reachable from the vender (directly or through the unit hierarchy)
			if (unitHierId == null) {
				// Run after saving so the count sees the final participant set; any participant
				// not owned by the vender (or, in a hierarchy, by the vender or by a VE
				// participant of this fair) breaks the chain and rolls everything back.
				ns.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP A "
						+ "WHERE A.TFR_NUM = :TFR_NUM "
						+ "AND NOT EXISTS ("
						+ "SELECT 1 FROM SYS_UNIT_OWNER B "
						+ "WHERE B.OWNER_ID = :OWNER_ID AND A.PTP_ID = B.UNIT_ID)");
			} else {
				ns.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP A "
						+ "WHERE A.TFR_NUM = :TFR_NUM "
						+ "AND NOT EXISTS ("
						+ "SELECT 1 FROM SYS_UNIT_HIER_DTL B "
						+ "WHERE B.UNIT_HIER_ID = :UNIT_HIER_ID "
						+ "AND A.PTP_ID = B.UNIT_ID "
						+ "AND (B.OWNER_ID = :OWNER_ID OR EXISTS ("
						+ "SELECT 1 FROM TFR_PTP C "
						+ "WHERE A.TFR_NUM = C.TFR_NUM "
						+ "AND C.PTP_TYPE = :PTP_TYPE "
						+ "AND B.OWNER_ID = C.PTP_ID)))");

				ns.setString("UNIT_HIER_ID", unitHierId);
				ns.setString("PTP_TYPE", "VE");
			}

			ns.setString("TFR_NUM", tfrNum);
			
			// venderId may be the hierarchy owner chosen above, not the session owner.
			ns.setBigDecimal("OWNER_ID", venderId);
			rs=ns.executeQuery();

			if (rs.next() && rs.getInt("CNT") > 0) {
				throw new IllogicException(
						messageBundle
								.getString("MSG_PARTICIPANT_CHAIN_IS_BROKEN"));
			}

			rs.close();
			ns.close();

			// The applied delta is handed back so the caller can merge the saved state.
			DeltaRecordSet changes = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, changes);
			newContent.value = changes;

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Lists fair details only when the fair belongs to the session owner; products missing for a
	 * class/colour/edition/spec combination still appear, with null product columns, because of
	 * the outer join.
	 */
	public boolean listDetail(Object key, Object options, VariantHolder<Object> content, VariantHolder<String> error) {
		try {
			String tfrNum = (String) key;
			RecordSet rs = (RecordSet) content.value;

			NamedStatement select = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(
					select,
					
					"SELECT A.TFR_NUM, "
							+ "C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, "
							+ "B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, "
							+ "A.MK_UNIT_PRICE, A.DELIV_DATE, A.WAVE_NUM, A.SCP_CTRL, "
							+ "A.IDX_REL, A.PREELECTED, A.ELECTED, A.CANCELLED, A.SMPD_CODE, "
							+ "A.SAM_QTY, A.SEQ_NUM, A.REMARKS "
							+ "FROM (((TFR_DTL A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON("
							+ "A.PROD_CLS_ID = B.PROD_CLS_ID))"
							+ " "
							+ "LEFT OUTER JOIN PRODUCT C ON ("
							+ "A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND "
							+ "A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID"
							+ ")) ", "A.TFR_NUM = :TFR_NUM AND D.VENDER_ID = :VENDER_ID", "", "",
					"C.PROD_CODE, B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID",
					options, null);

			select.setString("TFR_NUM", tfrNum);

			select.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
					.getSession().getContext()
					.getTopic("OWNER_ID"));
			RecordSetHelper
					.loadFromResultSet(select.executeQuery(), rs);

			select.close();

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, error);
			return false;
		}
	}

	/**
	 * Same permission, state and lock rules as participant flushing, keyed on TFR_DTL in the
	 * parameter list.
	 */
	public boolean flushDetail(Object key, Object data, VariantHolder<Object> newContent, VariantHolder<String> error) {
		try {
			String tfrNum = (String) key;
			DeltaRecordSet drs = (DeltaRecordSet) data;

			boolean checkForAdd = false;
			boolean checkForModify = false;
			boolean checkForDelete = false;

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 1
						&& checkForAdd == false) {
					if (!sysUserPaHome.validate(null,
							"SALES_FAIR_DETAIL_ADD", Global.UNKNOWN_ID,
							error)) {
						throw new Exception(error.value);

					} else {
						checkForAdd = true;
					}
				}

				if (drs.getState(i) == 2
						&& checkForModify == false) {

					if (!sysUserPaHome.validate(null,
							"SALES_FAIR_DETAIL_MODIFY", Global.UNKNOWN_ID,
							error)) {
						throw new Exception(error.value);

					} else {
						checkForModify = true;
					}
				}

				if (drs.getState(i) == 3
						&& checkForDelete == false) {
					if (!sysUserPaHome.validate(null,
							"SALES_FAIR_DETAIL_DELETE", Global.UNKNOWN_ID,
							error)) {
						throw new Exception(error.value);

					} else {
						checkForDelete = true;
					}
				}

				if (checkForAdd && checkForModify && checkForDelete) {
					break;
				}

			}

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String parameterValue = sysParameterHome
					.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

			String[] checkedTradeFairUpdatableData = parameterValue.split(";");

			ArrayList<String> as = new ArrayList<String>();

			for (String checkedTradeFairUpdatableData2 : checkedTradeFairUpdatableData) {
				as.add(checkedTradeFairUpdatableData2);
			}

			boolean tfrDtlUpdatable = as.contains("TFR_DTL");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE TFR SET CHECKED = CHECKED "
					+ "WHERE TFR_NUM = :TFR_NUM "
					+ "AND VENDER_ID = :VENDER_ID " + "AND DELETED = :DELETED "
					+ "AND CHECKED IN (:CHECKED_1, :CHECKED_2) "
					+ "AND CLOSED = :CLOSED");
			ns.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			ns.setString("TFR_NUM", tfrNum);
			ns.setString("DELETED", "F");
			ns.setString("CHECKED_1", "T");
			ns.setString("CHECKED_2", tfrDtlUpdatable ? "T" : "F");
			ns.setString("CLOSED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
								DataModel.getDefault().getCaption("TFR"), tfrNum));
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "TFR_DTL";

			rh.option = 1;

			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("TFR_NUM", tfrNum);

			rh.foreignKeyValues = map;
			rh.save(drs);
			// Recomputes the fair's TTL_CAND_QTY from its detail rows after the save, so it
			// reflects added and deleted lines.
			rh.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
					1, "TFR_NUM", "TTL_CAND_QTY") }, "TFR");

			// COUNT always yields one row, so the unchecked next() is safe to read; a fair with no
			// preelected lines gets TTL_PRLD_QTY 0.
			ns.prepare("SELECT COUNT(*) AS PREELECTED_NUM FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM AND PREELECTED = :PREELECTED");
			ns.setString("TFR_NUM", tfrNum);
			ns.setString("PREELECTED", "T");

			ResultSet rs = ns.executeQuery();

			rs.next();

			BigDecimal preelectedNum = rs.getBigDecimal("PREELECTED_NUM");

			rs.close();

			ns.prepare("UPDATE TFR SET TTL_PRLD_QTY = :TTL_PRLD_QTY "
					+ "WHERE TFR_NUM = :TFR_NUM ");

			ns.setBigDecimal("TTL_PRLD_QTY", preelectedNum);
			ns.setString("TFR_NUM", tfrNum);

			ns.executeUpdate();

			ns.close();

			DeltaRecordSet changes = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, changes);
			newContent.value = changes;

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
