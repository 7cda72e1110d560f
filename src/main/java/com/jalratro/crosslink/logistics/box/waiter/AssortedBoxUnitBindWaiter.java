/*
 * Rebinds assorted boxes to a target by rewriting the part of each box's EGN_STR after '@', and
 * records the change as a stock adjustment note. The bind method first builds the note in memory.
 * It adds one header row and one box row per input box. For each changed string it adds minus one
 * box under the old EGN_STR and plus one under the new, and it expands those counts into
 * per-product quantities through a database query. The four record sets are then turned into
 * deltas and passed through add, confirm, check and post. Any failure rolls the transaction back
 * and returns false.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.AssortedBoxUnitBindHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.ResourceBundle;

public class AssortedBoxUnitBindWaiter implements AssortedBoxUnitBindHome {
	/**
	 * Messages come from the "Res" bundle in this class's package; the only key read here is the
	 * error for boxes that are still attached.
	 */
	private static ResourceBundle bundle = ResourceBundle
			.getBundle(AssortedBoxUnitBindWaiter.class.getPackage().getName()
					+ ".Res");

	@Override
	public boolean bind(BigDecimal warehId, BigDecimal target,
			Object sec, Object uBoxes, VariantHolder<Object> doc,
			VariantHolder<String> errorCode) throws RemoteException {
		// Every exception below, including ones built from errorCode text, ends in the catch at
		// the bottom: errorCode is set there, the transaction is marked for rollback and the
		// method returns false.
		try {
			AttributeJudger.checkEnabled("LOGISTICS.SAT-UNIT-BIDING");

			RecordSet boxes = (RecordSet) uBoxes;
			// An empty box list succeeds without any permission check, note or database change,
			// and doc is left untouched.
			if (boxes.recordCount() <= 0)
				return true;

			BigDecimal operatorId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserHome.validate(null, "ASSORTED_BOX_UNIT_BIND",
					operatorId, errorCode))
				throw new Exception(errorCode.value);
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// A null target, or one equal to GLOBAL_ID, means unbind: the '@' suffix is removed
			// instead of replaced.
			boolean bindTarget = target != null
					&& target.compareTo(Global.GLOBAL_ID) != 0;
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			WarehouseHome warehouseHome = WaiterFactory
					.getWaiter(WarehouseHome.class);

			VariantHolder holder = new VariantHolder();
			holder.value = new TransientRecordSet();

			if (!warehouseHome.get(warehId, holder, errorCode))
				throw new Exception(errorCode.value);

			// Only the first warehouse record is read. Its LOC_ADOPTED flag decides whether each
			// box keeps its own LOC_ID or is given GLOBAL_ID, and whether LOC_ID is part of the
			// lookup keys below.
			String locAdopted = ((RecordSet) holder.value).getRecord(0)
					.getField("LOC_ADOPTED").getString();

			StockAdjustmentNoteHome stockAdjustmentNoteHome = WaiterFactory
					.getWaiter(StockAdjustmentNoteHome.class);
			VariantHolder structures = new VariantHolder();
			// The four empty sets are filled by getStructure in the order note, product, egnTbl,
			// uBox; the deltas array built later must keep the same order.
			structures.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			if (!stockAdjustmentNoteHome.getStructure(structures, errorCode))
				throw new Exception(errorCode.value);

			RecordSet note = ((RecordSet[]) structures.value)[0];
			RecordSet product = ((RecordSet[]) structures.value)[1];
			RecordSet egnTbl = ((RecordSet[]) structures.value)[2];
			RecordSet uBox = ((RecordSet[]) structures.value)[3];

			// One note header covers every box in the call.
			Record noteRec = note.append();
			noteRec.getField("WAREH_ID").setNumber(warehId);
			noteRec.getField("FSCL_DATE").setDate(
					DateUtilities.getDateSection(new java.sql.Date(now
							.getTime())));
			noteRec.getField("FSCL_UNIT_ID").setNumber(operatorId);
			noteRec.getField("LOC_ADOPTED").setString(locAdopted);
			noteRec.getField("STK_FORM").setString(StockForm.ASSORTED_BOXED);
			noteRec.getField("SAD_TYPE").setString("OTH");
			noteRec.post();

			RecordSet res;
			for (int i = 0; i < boxes.recordCount(); ++i) {
				Record rec = boxes.getRecord(i);
				String boxCode = rec.getField("BOX_CODE").getString();

				// Each input box adds a uBox row with a count of one, before the open-document
				// check.
				Record rbx = uBox.append();
				rbx.getField("BOX_CODE").setString(boxCode);
				rbx.getField("BOX").setNumber(BigDecimal.ONE);
				if (BoolStr.getBoolean(locAdopted)) {
					rbx.getField("LOC_ID").setNumber(
							rec.getField("LOC_ID").getNumber());
				} else {
					rbx.getField("LOC_ID").setNumber(Global.GLOBAL_ID);
				}
				rbx.post();

				// A box with an unclosed DOC_BOX row in this warehouse aborts the whole call, so
				// no box is rebound if any one is still attached.
				statement
						.prepare("SELECT COUNT(*) AS CNT FROM DOC_BOX WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE AND CLOSED = :CLOSED");
				statement.setBigDecimal("WAREH_ID", warehId);
				statement.setString("BOX_CODE", boxCode);
				statement.setString("CLOSED", "F");
				ResultSet rs = statement.executeQuery();
				if (rs.next()) {
					if (rs.getInt("CNT") > 0)
						throw new Exception(
								bundle.getString("MSG_BOX_CAN_NOT_BE_BOUND_WHEN_ATTACHED"));
				}
				rs.close();

				String originEgnStr = rec.getField("EGN_STR").getString();
				String newEgnStr;
				// Example with target 7: "X2@5" becomes "X2@7" and "X2" becomes "X2@7". With no
				// target, "X2@5" becomes "X2", and "X2" stays unchanged.
				int pos = originEgnStr.indexOf('@');
				if (bindTarget) {
					if (pos >= 0) {
						newEgnStr = originEgnStr.substring(0, pos + 1)
								+ target;
					} else {
						newEgnStr = originEgnStr + '@' + target;
					}
				} else {
					if (pos < 0)
						newEgnStr = originEgnStr;
					else
						newEgnStr = originEgnStr.substring(0, pos);
				}

				// A box whose string does not change adds nothing to egnTbl and leaves the BOX
				// table as it is.
				if (!newEgnStr.equals(originEgnStr)) {
					boolean orig = false;

					String[] index;
					if (BoolStr.getBoolean(locAdopted)) {
						index = new String[] { "PROD_CLS_ID", "COLOR_ID",
								"EDITION", "EGN_STR", "LOC_ID" };
					} else {
						index = new String[] { "PROD_CLS_ID", "COLOR_ID",
								"EDITION", "EGN_STR" };
					}
					// The first pass uses the old string and orig is still false, so it adds minus
					// one box; the second pass uses the new string and adds plus one. Matching
					// rows in egnTbl are summed, so two boxes moved from the same old string leave
					// a count of -2 there.
					for (String str : new String[] { originEgnStr, newEgnStr }) {
						int j = egnTbl.locate(
								0,
								index,
								BoolStr.getBoolean(locAdopted) ? new Object[] {
										rec.getField("PROD_CLS_ID").getNumber(),
										rec.getField("COLOR_ID").getNumber(),
										rec.getField("EDITION").getString(),
										str, rec.getField("LOC_ID").getNumber() }
										: new Object[] {
												rec.getField("PROD_CLS_ID")
														.getNumber(),
												rec.getField("COLOR_ID")
														.getNumber(),
												rec.getField("EDITION")
														.getString(), str }, 0);

						if (j >= 0) {
							egnTbl.getRecord(j)
									.getField("BOX")
									.setNumber(
											egnTbl.getRecord(j).getField("BOX")
													.getNumber()
													.add(orig ? BigDecimal.ONE
															: BigDecimal.ONE
																	.negate()));
						} else {
							Record newRec = egnTbl.append();
							// A new row takes its product, color, edition and location fields from
							// the input box, and then gets its own EGN_STR and count.
							newRec.copyFrom(rec, null);
							if (!BoolStr.getBoolean(locAdopted))
								newRec.getField("LOC_ID").setNumber(
										Global.GLOBAL_ID);
							newRec.getField("EGN_STR").setString(str);
							if (orig) {
								newRec.getField("BOX").setNumber(
										BigDecimal.ONE);
							} else {
								newRec.getField("BOX").setNumber(
										BigDecimal.ONE.negate());
							}
						}
						orig = true;
					}

					// The stored box is updated at once, inside the same transaction that the
					// catch rolls back on failure.
					statement
							.prepare("UPDATE BOX SET EGN_STR = :NEW_EGN_STR WHERE BOX_CODE = :BOX_CODE");
					statement.setString("NEW_EGN_STR", newEgnStr);
					statement.setString("BOX_CODE", boxCode);
					statement.executeUpdate();
				}
			}

			res = new RecordSet();

			// The query is prepared once and rerun for each egnTbl row. Each spec quantity is
			// multiplied by that row's box count, so rows with negative counts give negative
			// product quantities.
			statement
					.prepare("SELECT A.PROD_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");

			for (int i = 0; i < egnTbl.recordCount(); ++i) {
				Record rec = egnTbl.getRecord(i);
				String egnStr = rec.getField("EGN_STR").getString();
				// The '@' suffix is stripped before querying. Old and new strings that share a
				// base, such as "X2@5" and "X2@7", therefore give equal and opposite quantities
				// that cancel out in product.
				int pos = egnStr.indexOf('@');
				if (pos >= 0)
					egnStr = egnStr.substring(0, pos);
				statement.setBigDecimal("PROD_CLS_ID",
						 rec.getField("PROD_CLS_ID").getNumber());
				statement.setBigDecimal("COLOR_ID", rec.getField(
						"COLOR_ID").getNumber());
				statement.setString("EDITION", rec.getField("EDITION")
						.getString());
				statement.setString("EGN_STR", egnStr);
				statement
						.setBigDecimal("BOX", rec.getField("BOX").getNumber());
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						res);
				// Product rows are merged by PROD_ID, plus LOC_ID when locations are adopted, so
				// the same product from several egnTbl rows ends up with one summed quantity.
				for (int j = 0; j < res.recordCount(); ++j) {
					Record rc;
					int k;
					if (BoolStr.getBoolean(locAdopted)) {
						k = product.locate(
								0,
								new String[] { "PROD_ID", "LOC_ID" },
								new Object[] {
										res.getRecord(j).getField("PROD_ID")
												.getNumber(),
										rec.getField("LOC_ID").getNumber() }, 0);
					} else {
						k = product.locate(
								0,
								"PROD_ID",
								res.getRecord(j).getField("PROD_ID").getNumber(),
								0);
					}
					if (k >= 0) {
						rc = product.getRecord(k);
						BigDecimal newQty = rc.getField("QTY").getNumber()
								.add(res.getRecord(j).getField("QTY").getNumber());
						rc.getField("QTY").setNumber(newQty);
					} else {
						rc = product.append();
						rc.copyFrom(rec, null);
						rc.getField("PROD_ID").setNumber(
								res.getRecord(j).getField("PROD_ID")
										.getNumber());
						rc.getField("QTY").setNumber(
								res.getRecord(j).getField("QTY").getNumber());
						if (BoolStr.getBoolean(locAdopted))
							rc.getField("LOC_ID").setNumber(
									rec.getField("LOC_ID").getNumber());
						else
							rc.getField("LOC_ID").setNumber(Global.GLOBAL_ID);
					}
					rc.post();
				}
			}

			// The delta order must match the structure order that came from getStructure.
			DeltaRecordSet[] deltas = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(note, deltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(product, deltas[1]);
			RecordSetHelper.saveToDeltaRecordSet(egnTbl, deltas[2]);
			RecordSetHelper.saveToDeltaRecordSet(uBox, deltas[3]);

			// The passkey is granted for the note calls, and in the finally block it is revoked
			// only if the user did not hold one before, so a passkey the user already had is kept.
			boolean hasPasskey = sysUserHome.hasPasskey();
			try {
				sysUserHome.grantPasskey();

				// The calls stop at the first failure. The note id that add puts in doc is then
				// used by confirm, check and post.
				if (!stockAdjustmentNoteHome.add(null, deltas, doc, null,
						errorCode)
						|| !stockAdjustmentNoteHome.confirm(doc.value, null,
								errorCode)
						|| !stockAdjustmentNoteHome.check(doc.value, null,
								errorCode)
						|| !stockAdjustmentNoteHome.post(doc.value, null,
								errorCode)) {
					throw new Exception(errorCode.value);
				}
			} finally {
				if (!hasPasskey) {
					sysUserHome.revokePasskey();
				}
			}
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorCode);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

}
