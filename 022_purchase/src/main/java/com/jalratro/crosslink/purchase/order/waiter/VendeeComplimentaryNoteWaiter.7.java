package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Receiving side of a complimentary note (CPE rows linked to a CPN). Every method takes key as
 * Object[]{unit id, CPE number}, reports failure through message and marks the transaction for
 * rollback instead of throwing.
 */
public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome {
	public boolean startReceive(
			Object key,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cpeNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The no-op SET locks the CPE row and doubles as a guard: zero rows means the document
			// is missing or suspended, so receiving cannot start.
			stmt.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPE_NUM", cpeNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
						DataModel.getDefault().getCaption("CPE"),
						cpeNum
				));
			}

			stmt.prepare("SELECT A.CPN_NUM, B.VDR_INVD FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPE_NUM", cpeNum);

			ResultSet rs;
			rs = stmt.executeQuery();

			// The row is read without checking next(); the guard above only proves the CPE exists,
			// so a CPE whose CPN is missing would fail here and roll back.
			rs.next();
			String cpnNum = rs.getString("CPN_NUM");
			boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
			rs.close();
			// Moves the note into RG (receiving) only from the state it must be in: DD when the
			// vender invoiced the delivery, CK otherwise, and never when cancelled. Zero rows
			// means another caller changed the state first.
			stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("NEW_PROGRESS", "RG");
			if (vdrInvd) {
				stmt.setString("PROGRESS", "DD");
			} else {
				stmt.setString("PROGRESS", "CK");
			}
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
						DataModel.getDefault().getCaption("CPE"),
						cpeNum
				));
			}

			// Runs only after both guarded updates succeeded, so the task list changes only when
			// the note really entered RG.
			deregisterReceivingTask(key);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Reverses startReceive: same guards, but the state moves back from RG to DD or CK.
	 */
	public boolean stopReceive(
			Object key,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cpeNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Same row lock and suspension guard as in startReceive, with the stop message.
			stmt.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPE_NUM", cpeNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
						DataModel.getDefault().getCaption("CPE"),
						cpeNum
				));
			}
			stmt.prepare("SELECT A.CPN_NUM, B.VDR_INVD FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPE_NUM", cpeNum);

			ResultSet rs;
			rs = stmt.executeQuery();

			rs.next();
			String cpnNum = rs.getString("CPN_NUM");
			boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
			rs.close();

			// Mirrors startReceive with PROGRESS and NEW_PROGRESS swapped, so a note can only be
			// stopped while it is still RG.
			stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("PROGRESS", "RG");
			if (vdrInvd) {
				stmt.setString("NEW_PROGRESS", "DD");
			} else {
				stmt.setString("NEW_PROGRESS", "CK");
			}
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
						DataModel.getDefault().getCaption("CPE"),
						cpeNum
				));
			}
			// The receiving task is put back so the note can be started again later.
			registerReceivingTask(key, Boolean.FALSE);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Records received quantities, updates stock and supply balances, settles delivery amounts,
	 * and may raise a TDF event. docContent must be RecordSet[]{detail lines, box lines}.
	 */
	public boolean receive(
			Object key,
			Object docContent,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cpeNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPE_NUM", cpeNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("CPE"),
						cpeNum
				));
			}

			stmt.prepare("SELECT A.CPN_NUM, B.VENDEE_ID, B.VENDER_ID, B.CPR_GEN, B.VDR_INVD, B.PROGRESS, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPE_NUM", cpeNum);

			ResultSet rs;
			rs = stmt.executeQuery();

			rs.next();
			String cpnNum = rs.getString("CPN_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
			boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
			boolean boxGen = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			// With no receiving warehouse on the note, the vendee id is used as the warehouse for
			// stock postings.
			if (rcvWarehId == null) {
				rcvWarehId = vendeeId;
			}

			rs.close();


			// RG to RD: receiving is only allowed after startReceive, and this update also stops a
			// second concurrent receive.
			stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("PROGRESS", "RG");
			stmt.setString("NEW_PROGRESS", "RD");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("CPE"),
						cpeNum
				));
			}
			//Fill in CPN_DTL
			RecordSet cpnDtl = ((RecordSet[]) docContent)[0];
			RecordSet cpnBxi = ((RecordSet[]) docContent)[1];

			ResolveHelper rh = new ResolveHelper();
			HashMap map = new HashMap();
			rh.db = TxUnit.getConnection();
			rh.table = "CPN_DTL";
			HashMap fKey = new HashMap();
			fKey.put("CPN_NUM", cpnNum);
			rh.foreignKeyValues = fKey;
			rh.map = map;
			// Maps incoming QTY and VAL onto the RCV_ columns; the map is cleared afterward so the
			// box fill-in below does not inherit it.
			map.put("RCV_QTY", "QTY");
			map.put("RCV_VAL", "VAL");
			rh.fillIn(cpnDtl, new String[]{"QTY", "VAL"}, null);
			map.clear();
			// Rolls line receipts up into the CPN totals; run after fillIn so the totals reflect
			// the new rows.
			rh.aggregate(
					new ResolveHelper.Aggregate[]{
							new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY"),
							new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL")
					},
					"CPN"
			);

			if (boxGen) {
				rh.table = "CPN_BXI";
				map.put("RCV_BOX", "QTY");
				rh.fillIn(cpnBxi, new String[]{"QTY"}, null);
				map.clear();
				rh.aggregate(
						new ResolveHelper.Aggregate[]{
								new ResolveHelper.Aggregate(0, "RCV_BOX", "TTL_RCV_BOX")
						},
						"CPN"
				);
			}
			// stockTaking starts as the system switch and is narrowed below to "switch on and at
			// least one line short".
			boolean stockTaking = BoolStr.getBoolean(((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("VENDEE_COMPLIMENTARY_NOTE_SDMR_ENABLED"));
			if (stockTaking) {
				//Check whether any line was received short.
				stmt.prepare("SELECT COUNT(*) AS CNT FROM " +
						"CPN_DTL WHERE CPN_NUM = :CPN_NUM AND " +
						(vdrInvd ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)" : "QTY") +
						" > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");

				stmt.setString("CPN_NUM", cpnNum);
				ResultSet bitTemp = stmt.executeQuery();
				if (bitTemp.next() && bitTemp.getInt("CNT") > 0) {
					stockTaking = true;
				} else {
					stockTaking = false;
				}

				bitTemp.close();
			}

			String docType;
			if (vdrInvd) {
				docType = "IT";
			} else {
				docType = "EP";
			}

			// A short receipt leaves stock pending for a count; otherwise any earlier pending
			// registration is removed. Box and item notes use separate stock services with the
			// matching record set.
			if (boxGen) {
				AssortedStockHome stock = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
				if (stockTaking) {
					if (!stock.registerPending(rcvWarehId, docType, "CPE", unitId, cpeNum, cpnBxi, true, message)) {
						throw new Exception(message.value);
					}
				} else {
					if (!stock.deregisterPending(rcvWarehId, docType, "CPE", unitId, cpeNum, message)) {
						throw new Exception(message.value);
					}
				}
			} else {
				StockHome stock = (StockHome) WaiterFactory.getWaiter(StockHome.class);
				if (stockTaking) {
					if (!stock.registerPending(rcvWarehId, docType, "CPE", unitId, cpeNum, cpnDtl, true, message)) {
						throw new Exception(message.value);
					}
				} else {
					if (!stock.deregisterPending(rcvWarehId, docType, "CPE", unitId, cpeNum, message)) {
						throw new Exception(message.value);
					}
				}
			}

			//Register Supply Balances
			RecordSet rq = new RecordSet();

			if (boxGen) {
				// Registers only the non-zero difference received minus ordered. Example: BOX 5,
				// RCV_BOX 3 gives -2; lines where they match are skipped.
				stmt.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
				stmt.setString("CPN_NUM", cpnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rq);
				SupplyBxiHome supply = (SupplyBxiHome) WaiterFactory.getWaiter(SupplyBxiHome.class);
				if (!supply.register(unitId, "CPE", cpeNum, rq, message)) {
					throw new Exception(message.value);
				}
			} else {
				stmt.prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM CPN_DTL A WHERE A.CPN_NUM = :CPN_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
				stmt.setString("CPN_NUM", cpnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rq);
				SupplyHome supply = (SupplyHome) WaiterFactory.getWaiter(SupplyHome.class);
				if (!supply.register(unitId, "CPE", cpeNum, rq, message)) {
					throw new Exception(message.value);
				}
			}
			//Settle Delivery Amounts
			if (cprGen) {
				SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
				boolean hasPasskey = userPa.hasPasskey();
				try {
					userPa.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
					if (!((VenderComplimentaryNoteHome) WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class))
							.vendeeReceived(cpnNum, docContent, message)) {
						throw new Exception(message.value);
					}
				} finally {
					if (!hasPasskey) {
						userPa.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			} else {
				// Without a vender-side document the delivered figures are taken to be exactly
				// what was received.
				stmt.prepare("UPDATE CPN_DTL SET DELIV_QTY = RCV_QTY," +
						"DELIV_VAL = RCV_VAL WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
				stmt.prepare("UPDATE CPN_BXI SET " +
						"DELIV_BOX = RCV_BOX WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
				stmt.prepare("UPDATE CPN SET " +
						"TTL_DELIV_QTY = TTL_RCV_QTY," +
						"TTL_DELIV_VAL = TTL_RCV_VAL," +
						"TTL_DELIV_BOX = TTL_RCV_BOX " +
						"WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
			}
			// A TDF is raised only when no count is pending and some line's delivered and received
			// quantities differ.
			if (!stockTaking && cprGen) {
				//Create TDF
				stmt.prepare("SELECT B.DR_DIFF_JGD, B.DELIV_WAREH_ID, B.RCV_WAREH_ID  FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN CPN_DTL C ON (B.CPN_NUM = C.CPN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND " +
						"A.CPE_NUM = :CPE_NUM AND B.CPR_GEN = :CPR_GEN AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
						"<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("CPE_NUM", cpeNum);
				stmt.setString("CPR_GEN", "T");
				rs = stmt.executeQuery();
				if (rs.next()) {
					TdfEventHome event = (TdfEventHome) WaiterFactory.getWaiter(TdfEventHome.class);
					Object[] sourceRef = new Object[6];
					sourceRef[0] = (BigDecimal) ((Object[]) getPeerKey(key))[0];
					sourceRef[1] = getPeerType();
					sourceRef[2] = (String) ((Object[]) getPeerKey(key))[1];
					sourceRef[3] = unitId;
					sourceRef[4] = "CPE";
					sourceRef[5] = cpeNum;
					HashMap<String, Object> initValue = new HashMap<String, Object>();
					BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
					BigDecimal rcvWarehId1 = rs.getBigDecimal("RCV_WAREH_ID");
					String drDiffJgd = rs.getString("DR_DIFF_JGD");
					// rs is closed here because the same statement is reused for the warehouse
					// lookups below.
					rs.close();
					initValue.put("DR_DIFF_JGD", drDiffJgd);

					// A missing delivery warehouse is taken from the effective D-type STB record
					// of the peer document; a missing receiving warehouse, from the R-type record
					// of this CPE. Either may stay null.
					if (delivWarehId == null) {
						stmt.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
						stmt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) sourceRef[0]);
						stmt.setString("SRC_DOC_TYPE", (String) sourceRef[1]);
						stmt.setString("SRC_DOC_NUM", (String) sourceRef[2]);
						stmt.setString("DR_TYPE", "D");
						stmt.setString("EFFECTIVE", "T");
						rs = stmt.executeQuery();
						if (rs.next()) {
							delivWarehId = rs.getBigDecimal("WAREH_ID");
						}
						rs.close();
					}
					if (rcvWarehId1 == null) {
						stmt.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
						stmt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) sourceRef[3]);
						stmt.setString("SRC_DOC_TYPE", (String) sourceRef[4]);
						stmt.setString("SRC_DOC_NUM", (String) sourceRef[5]);
						stmt.setString("DR_TYPE", "R");
						stmt.setString("EFFECTIVE", "T");
						rs = stmt.executeQuery();
						if (rs.next()) {
							rcvWarehId1 = rs.getBigDecimal("WAREH_ID");
						}
						rs.close();
					}
					initValue.put("DELIV_WAREH_ID", delivWarehId);
					initValue.put("RCV_WAREH_ID", rcvWarehId1);

					if (!event.register(sourceRef, initValue, message)) {
						throw new Exception(message.value);
					}
				}
			}

			// A pending count sends the note back to DD or CK instead of leaving it RD, and the
			// receiving task is put back so receipt can be done again after the count.
			if (stockTaking) {
				stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				if (vdrInvd) {
					stmt.setString("NEW_PROGRESS", "DD");
				} else {
					stmt.setString("NEW_PROGRESS", "CK");
				}
				stmt.executeUpdate();
			}

			if (stockTaking) {
				registerReceivingTask(key, Boolean.FALSE);
			}
			// The broadcast goes out only after every step above succeeded; any failure skips it
			// and rolls back.
			stmt.close();
			((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).broadcast(
					"VENDEE_COMPLIMENTARY_NOTE_RECEIVED",
					unitId,
					venderId,
					new Object[]{cpeNum},
					"UNIT_ID=" + unitId + ";CPE_NUM=" + cpeNum
			);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

}
