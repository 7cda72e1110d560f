package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

	//************************************************************************************
	//* Consign
	//************************************************************************************

	public boolean vehicle(Object __$param, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$param)[0];
			java.lang.String GDN_NUM = (java.lang.String) ((Object[]) __$param)[1];
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			// The EXISTS clause ties the note to its STB row by the same unit and number, so a
			// suspended or cancelled document is never advanced even when its progress matches.
			__$stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND " +
					"EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
			__$stmt.setString("NEW_PROGRESS", "VD");
			__$stmt.setString("PROGRESS", "VI");
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			// Exactly one row must change; zero means the note is missing, not in progress "VI",
			// or suspended or cancelled, and the error reports that the action cannot be applied.
			if (__$stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
						DataModel.getDefault().getCaption("GDN"), GDN_NUM, DataModel.getDefault().getCaption("CONSIGN")));
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			ExceptionFormat.format(__$e, __$errmsgHolder);
			// Marking the transaction for rollback and returning false is how every method here
			// reports failure; the message goes to the error holder instead of being thrown.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes vehicle(): moves progress from "VD" back to "VI" under the same guard on the STB row.
	 */
	public boolean reverseVehicle(Object __$param, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$param)[0];
			java.lang.String GDN_NUM = (java.lang.String) ((Object[]) __$param)[1];
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			__$stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND " +
					"EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
			__$stmt.setString("NEW_PROGRESS", "VI");
			__$stmt.setString("PROGRESS", "VD");
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			if (__$stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
						DataModel.getDefault().getCaption("GDN"), GDN_NUM, DataModel.getDefault().getCaption("CONSIGN")));
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			ExceptionFormat.format(__$e, __$errmsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets progress to "CI" and records the given CSB_NUM on the note, so stopConsign clears that
	 * number again.
	 */
	public boolean startConsign(Object __$param, java.lang.String CSB_NUM, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$param)[0];
			java.lang.String GDN_NUM = (java.lang.String) ((Object[]) __$param)[1];
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			// Consigning may start from "DD" only when no vehicle is required, or from "VD" only
			// when one is, and only if CNSN_REQD is "T"; any other row state leaves zero rows
			// updated.
			__$stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, CSB_NUM = :CSB_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM" +
					" AND CNSN_REQD = :CNSN_REQD AND ((VEH_REQD = :VEH_REQD1 AND PROGRESS = :PROGRESS1) OR (VEH_REQD = :VEH_REQD2 AND PROGRESS = :PROGRESS2))" +
					"AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
			__$stmt.setString("NEW_PROGRESS", "CI");
			__$stmt.setString("CSB_NUM", CSB_NUM);
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			__$stmt.setString("CNSN_REQD", "T");
			__$stmt.setString("VEH_REQD1", "F");
			__$stmt.setString("PROGRESS1", "DD");
			__$stmt.setString("VEH_REQD2", "T");
			__$stmt.setString("PROGRESS2", "VD");
			// A count other than one means the flags and progress did not match either allowed
			// pair, or the document is suspended or cancelled.
			if (__$stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_ACTION"),
						DataModel.getDefault().getCaption("GDN"), GDN_NUM, DataModel.getDefault().getCaption("CONSIGN")));
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			ExceptionFormat.format(__$e, __$errmsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean stopConsign(Object __$param, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$param)[0];
			java.lang.String GDN_NUM = (java.lang.String) ((Object[]) __$param)[1];
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			// VEH_REQD is read before the update because the target progress of the rollback
			// depends on it.
			__$stmt.prepare("SELECT VEH_REQD FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			java.sql.ResultSet __$rs = __$stmt.executeQuery();
			__$rs.next();
			boolean VEH_REQD = BoolStr.getBoolean(__$rs.getString("VEH_REQD"));
			__$rs.close();
			// The progress this returns to depends on VEH_REQD, so stopping consignment mirrors
			// startConsign: "VD" when a vehicle is required, "DD" otherwise.
			__$stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, CSB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS " +
					"AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
			if (VEH_REQD)
				__$stmt.setString("NEW_PROGRESS", "VD");
			else
				__$stmt.setString("NEW_PROGRESS", "DD");
			__$stmt.setString("PROGRESS", "CI");
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			if (__$stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_ACTION"),
						DataModel.getDefault().getCaption("GDN"), GDN_NUM, DataModel.getDefault().getCaption("CONSIGN")));
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			ExceptionFormat.format(__$e, __$errmsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Finishes consignment from "CI" to "CD", stamping the current user as CNGNR_ID and the system
	 * time as CNSN_TIME.
	 */
	public boolean consign(Object __$param, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$param)[0];
			java.lang.String GDN_NUM = (java.lang.String) ((Object[]) __$param)[1];
			// The time comes from the system information service rather than the local clock, so
			// it matches the time used elsewhere in the system.
			java.util.Date __$now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			__$stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, CNGNR_ID = :CNGNR_ID, CNSN_TIME = :CNSN_TIME " +
					"WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS " +
					"AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
			__$stmt.setString("NEW_PROGRESS", "CD");
			__$stmt.setBigDecimal("CNGNR_ID", (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			__$stmt.setTimestamp("CNSN_TIME", new java.sql.Timestamp(__$now.getTime()));
			__$stmt.setString("PROGRESS", "CI");
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			if (__$stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
						DataModel.getDefault().getCaption("GDN"), GDN_NUM, DataModel.getDefault().getCaption("CONSIGN")));
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			ExceptionFormat.format(__$e, __$errmsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes consign(): returns to "CI" and clears CNGNR_ID and CNSN_TIME, so a later consign()
	 * stamps them fresh.
	 */
	public boolean reverseConsign(Object __$param, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$param)[0];
			java.lang.String GDN_NUM = (java.lang.String) ((Object[]) __$param)[1];
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			__$stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS , CNGNR_ID = NULL, CNSN_TIME = NULL" +
					" WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM " +
					"AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
			__$stmt.setString("NEW_PROGRESS", "CI");
			__$stmt.setString("PROGRESS", "CD");
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			__$stmt.setString("GDN_NUM", GDN_NUM);
			if (__$stmt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
						DataModel.getDefault().getCaption("GDN"), GDN_NUM, DataModel.getDefault().getCaption("CONSIGN")));
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			ExceptionFormat.format(__$e, __$errmsgHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	//************************************************************************************
	//* Todo
	//************************************************************************************

	public boolean enquireTodo(Object __$todoContext, java.lang.String todoType, java.math.BigDecimal[] warehIdArray,
							   VariantHolder<java.lang.Integer> __$countHolder, VariantHolder<String> __$filterHolder, VariantHolder<String> __$errmsgHolder) {
		try {
			java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ((Object[]) __$todoContext)[1];
			NamedStatement __$stmt = new NamedStatement(TxUnit.getConnection());
			ConditionTree filter = new ConditionTree();
			filter.setRoot(new ConditionJointNode("AND"));
			if (todoType.endsWith("TO_CONFIRM")) {
				ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", 22, "=");
				progCond.setString("PG");
				filter.addChildLast(filter.getRoot(), progCond);
			} else
			if (todoType.endsWith("TO_START_FETCH")) { // 开始拣货/拆零
				ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", 22, "=");
				progCond.setString("CN");
				filter.addChildLast(filter.getRoot(), progCond);
				// A "CN" note is ready to start fetching when picking or rack handling is
				// required, or boxing is required but not yet scheduled.
				ConditionJointNode orNode = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), orNode);
				ConditionLeafNode picknode = new ConditionLeafNode("PICK_REQD", 22, "=");
				picknode.setString("T");
				filter.addChildLast(orNode, picknode);
				ConditionLeafNode rcknode = new ConditionLeafNode("RCK_REQD", 22, "=");
				rcknode.setString("T");
				filter.addChildLast(orNode, rcknode);
				ConditionJointNode andNode = new ConditionJointNode("AND");
				filter.addChildLast(orNode, andNode);
				ConditionLeafNode boxnode = new ConditionLeafNode("BOX_REQD", 22, "=");
				boxnode.setString("T");
				filter.addChildLast(andNode, boxnode);
				ConditionLeafNode boxschdnode = new ConditionLeafNode("BOX_SCHD", 22, "=");
				boxschdnode.setString("F");
				filter.addChildLast(andNode, boxschdnode);
			} else
			if (todoType.endsWith("TO_FETCH")) { // 拣货/拆零
				ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", 22, "=");
				progCond.setString("FI");
				filter.addChildLast(filter.getRoot(), progCond);
			} else
			if (todoType.endsWith("TO_DELIVER")) { // 送货
				// A note is ready to deliver when it is "FD", or it is "CN" and needs no picking,
				// no rack handling, and either no boxing or boxing already scheduled; this is the
				// complement of the start-fetch case for "CN" notes.
				ConditionJointNode orNode = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), orNode);
				ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", 22, "=");
				progCond.setString("FD");
				filter.addChildLast(orNode, progCond);
				ConditionJointNode andNode = new ConditionJointNode("AND");
				filter.addChildLast(orNode, andNode);
				ConditionLeafNode progCond1 = new ConditionLeafNode("PROGRESS", 22, "=");
				progCond1.setString("CN");
				filter.addChildLast(andNode, progCond1);
				ConditionLeafNode picknode = new ConditionLeafNode("PICK_REQD", 22, "=");
				picknode.setString("F");
				filter.addChildLast(andNode, picknode);
				ConditionLeafNode rcknode = new ConditionLeafNode("RCK_REQD", 22, "=");
				rcknode.setString("F");
				filter.addChildLast(andNode, rcknode);
				ConditionJointNode orNode1 = new ConditionJointNode("OR");
				filter.addChildLast(andNode, orNode1);
				ConditionLeafNode boxnode = new ConditionLeafNode("BOX_REQD", 22, "=");
				boxnode.setString("F");
				filter.addChildLast(orNode1, boxnode);
				ConditionLeafNode boxschdnode = new ConditionLeafNode("BOX_SCHD", 22, "=");
				boxschdnode.setString("T");
				filter.addChildLast(orNode1, boxschdnode);
			} else {
				ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", 22, "ISN");
				filter.addChildLast(filter.getRoot(), progCond);
			}
			ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED", 22, "=");
			cancelledNode.setString("F");
			filter.addChildLast(filter.getRoot(), cancelledNode);

			ConditionLeafNode suspendednode = new ConditionLeafNode("SUSPENDED", 22, "=");
			suspendednode.setString("F");
			filter.addChildLast(filter.getRoot(), suspendednode);

			// With a null or empty warehouse array no warehouse condition is added, so all
			// warehouses are counted.
			if (warehIdArray != null && warehIdArray.length > 0) {
				ConditionJointNode warehnode = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), warehnode);
				for (int i = 0; i < warehIdArray.length; i++) {
					ConditionLeafNode cond = new ConditionLeafNode("WAREH_ID", 1, "=");
					cond.setNumber(warehIdArray[i]);
					filter.addChildLast(warehnode, cond);
				}
			}
			SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			Integer todoTraceDays = new Integer(3);
			try {
				todoTraceDays = new Integer(new PatternedCodeTable(sph.getValue("TODO_TRACE_DAYS")).get(new String[] { "GDN" }, null));
			} catch (Exception e) {
				// ignore;
			}
			Date __$now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
			java.util.Calendar now = Calendar.getInstance();
			now.setTime(__$now);
			// The window counts back from the system time; with 3 trace days and a current time of
			// the 10th, only notes with DOC_DATE after the 7th at the same time of day are
			// counted.
			now.add(Calendar.DATE, -todoTraceDays.intValue());
			__$now = now.getTime();
			ConditionLeafNode docdatenode = new ConditionLeafNode("DOC_DATE", 11, ">");
			docdatenode.setDate(__$now);
			filter.addChildLast(filter.getRoot(), docdatenode);
			java.util.HashMap context = new java.util.HashMap();
			context.put("filter", filter);
			// The count joins GDN to STB by unit and number, so the CANCELLED and SUSPENDED
			// conditions above apply to the joined rows; the unit is bound separately from the
			// composed filter.
			ProvideHelper.composeSql(__$stmt, "SELECT COUNT(*) AS CNT FROM GDN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)", "A.UNIT_ID = :UNIT_ID",
					"","", "", context, null);
			__$stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			java.sql.ResultSet __$rs = __$stmt.executeQuery();
			// A count query returns one row; zero is stored if none comes back.
			if (__$rs.next()) {
				__$countHolder.value = __$rs.getInt("CNT");
			} else {
				__$countHolder.value = 0;
			}
			__$stmt.close();
			// The marshalled filter is returned so the caller can list the same notes that were
			// counted.
			__$filterHolder.value = new String(filter.marshal());
			__$stmt.close();
			return true;
		} catch (Exception __$e) {
			return false;
		}
	}
}
