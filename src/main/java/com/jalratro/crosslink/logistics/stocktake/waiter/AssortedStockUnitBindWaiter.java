/*
 * Builds and posts a stock adjustment note that moves assorted-stock box counts from each row's
 * assortment string to a copy of that string tagged with the given location, or to the untagged
 * string when no location is given. bind reads the warehouse, fetches the note's empty structure
 * and fills one header row. Each changed delta row becomes a pair of event rows, and an SQL lookup
 * expands every event into product quantity lines. The header, product and event sets then go
 * through add, confirm, check and post in that order. On any failure the transaction is marked for
 * rollback and false is returned with the message filled.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.AssortedStockUnitBindHome;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AssortedStockUnitBindWaiter implements AssortedStockUnitBindHome {

	/**
	 * delta must be a RecordSet whose rows carry BOX, EGN_STR, PROD_CLS_ID, COLOR_ID, EDITION and
	 * LOC_ID. On success stkTakeIdHolder receives the new note's id, except when no row changes,
	 * where true is returned and the holder is left as passed.
	 */
	@Override
	public boolean bind(BigDecimal warehId, BigDecimal locId,
			Object option, Object delta,
			VariantHolder<Object> stkTakeIdHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		
		try {
			AttributeJudger.checkEnabled("LOGISTICS.SAT-UNIT-BIDING");
			
			// A null locId or GLOBAL_ID counts as no location, so the '@' suffix is stripped
			// instead of being set.
			final boolean isLocSpecified = locId != null
					&& locId.compareTo(Global.GLOBAL_ID) != 0;
			final NamedStatement namedStatement = new NamedStatement(
					TxUnit.getConnection());
			final WarehouseHome warehouseHome = WaiterFactory
					.getWaiter(WarehouseHome.class);
			final VariantHolder warehVnt = new VariantHolder();
			warehVnt.value = new TransientRecordSet();
			
			if (!warehouseHome.get(warehId, warehVnt, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			
			// LOC_ADOPTED on this warehouse decides whether LOC_ID joins every lookup key below,
			// both for events and for product lines.
			Record warehRec = ((RecordSet) warehVnt.value).getRecord(0);
			boolean locAdopted = BoolStr.getBoolean(warehRec
					.getField("LOC_ADOPTED").getString());
			final SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Remembered so that the finally block revokes only a passkey this call granted
			// itself.
			final boolean attachPasskey = sysUserPaHome.hasPasskey();
			final StockAdjustmentNoteHome stockAdjustmentNoteHome = WaiterFactory
					.getWaiter(StockAdjustmentNoteHome.class);
			final VariantHolder stkAdjNoteVnt = new VariantHolder();
			final VariantHolder stkAdjNoteStrVnt = new VariantHolder();
			// getStructure fills the slots: 0 is the note header, 1 the product lines and 2 the
			// events; the fourth starts null.
			stkAdjNoteStrVnt.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(),
					new TransientRecordSet(), null };
			
			if (!stockAdjustmentNoteHome.getStructure(stkAdjNoteStrVnt, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			
			final RecordSet stkAdjNoteRecSt = ((RecordSet[]) stkAdjNoteStrVnt.value)[0];
			
			final RecordSet foodRecSt = ((RecordSet[]) stkAdjNoteStrVnt.value)[1];
			
			final RecordSet eventRecSt = ((RecordSet[]) stkAdjNoteStrVnt.value)[2];
			final Record stkAdjNoteRec = stkAdjNoteRecSt.append();
			
			stkAdjNoteRec.getField("WAREH_ID").setNumber(warehId);
			stkAdjNoteRec.getField("FSCL_UNIT_ID").setNumber(
					warehRec.getField("FSCL_UNIT_ID").getNumber());
			stkAdjNoteRec.getField("LOC_ADOPTED").setString(
					warehRec.getField("LOC_ADOPTED").getString());
			stkAdjNoteRec.getField("STK_FORM").setString(StockForm.ASSORTED);
			stkAdjNoteRec.getField("SAD_TYPE").setString("OTH");
			stkAdjNoteRec.post();
			
			int i = -1;
			try {
				final RecordSet dataRecSt = (RecordSet) delta;
				
				sysUserPaHome.grantPasskey();
				
				Record dataRec = null;
				BigDecimal box = null;
				String egnStr;
				String newEgnStr = null;
				int keyIndex = -1;
				
				List<String> egnStrList = new ArrayList<String>();
				
				i = 0;
				while (i < dataRecSt.recordCount()) {
					egnStrList.clear();
					dataRec = dataRecSt.getRecord(i);
					
					box = dataRec.getField("BOX").getNumber();
					
					// Rows with zero boxes move nothing and add no events.
					if (box.compareTo(BigDecimal.ZERO) != 0) {
						egnStr = dataRec.getField("EGN_STR").getString();
						// EGN_STR may carry a location suffix after '@'
						keyIndex = egnStr.indexOf('@');
						// Examples with locId 9: "A12@7" becomes "A12@9" and "A12" becomes
						// "A12@9"; with no location, "A12@7" becomes "A12".
						if (isLocSpecified) {
							if (keyIndex >= 0) {
								newEgnStr = egnStr.substring(0, keyIndex + 1) + locId;
							} else {
								newEgnStr = egnStr + '@' + locId;
							}
						} else {
							if (keyIndex >= 0) {
								newEgnStr = egnStr.substring(0, keyIndex);
							} else {
								newEgnStr = egnStr;
							}
						}
						
						// Rows already in the target form, such as "A12@9" with locId 9, need no
						// adjustment.
						if (!newEgnStr.equals(egnStr)) {
							boolean doUpdate = false;
							
							String[] bySt = null;
							if (locAdopted) {
								bySt = new String[] { "PROD_CLS_ID", "COLOR_ID",
										"EDITION", "EGN_STR", "LOC_ID" };
							} else {
								bySt = new String[] { "PROD_CLS_ID", "COLOR_ID",
										"EDITION", "EGN_STR" };
							}
							
							// The first pass books the old string and the second books the new
							// one, because doUpdate turns true after the first pass. Moving 3
							// boxes from "A12@7" to "A12@9" yields -3 under the old string and +3
							// under the new one, and each nets into any earlier event with the
							// same key.
							for (String tmpEgnStr : new String[] { egnStr,
									newEgnStr }) {
								int dataIndex = eventRecSt.locate(0, bySt,
										locAdopted ? new Object[] {
												dataRec.getField("PROD_CLS_ID")
														.getNumber(),
												dataRec.getField("COLOR_ID")
														.getNumber(),
												dataRec.getField("EDITION")
														.getString(), tmpEgnStr,
												dataRec.getField("LOC_ID")
														.getNumber() }
												: new Object[] {
														dataRec.getField(
																"PROD_CLS_ID")
																.getNumber(),
														dataRec.getField(
																"COLOR_ID")
																.getNumber(),
														dataRec.getField(
																"EDITION")
																.getString(),
														tmpEgnStr }, 0);
								
								// An existing event row for the same key absorbs the box count
								// with the same sign a new row would get: negative on the first
								// pass and positive on the second.
								if (dataIndex >= 0) {
									eventRecSt
											.getRecord(dataIndex)
											.getField("BOX")
											.setNumber(
													eventRecSt
															.getRecord(dataIndex)
															.getField("BOX")
															.getNumber()
															.add(doUpdate ? box : box.negate()));
								} else {
									Record tmpRec = eventRecSt.append();
									
									tmpRec.copyFrom(dataRec, null);
									// Without location adoption the event's LOC_ID is forced to
									// GLOBAL_ID, matching the key that omits LOC_ID.
									if (!locAdopted) {
										tmpRec.getField("LOC_ID").setNumber(
												Global.GLOBAL_ID);
									}
									
									tmpRec.getField("EGN_STR").setString(
											tmpEgnStr);
									
									if (doUpdate) {
										tmpRec.getField("BOX").setNumber(box);
									} else {
										tmpRec.getField("BOX").setNumber(
												box.negate());
									}
								}
								doUpdate = true;
							}
						}
					}
					i++;
				}
				
				// No row changed its string, so no note is created; the finally block still runs.
				if (eventRecSt.recordCount() <= 0) {
					return true;
				}
				
				RecordSet tmpRecSt = new RecordSet();
				// Each product's quantity is the assortment-detail QTY times the event's BOX, so
				// the event's sign carries over. For example, detail QTY 2 with BOX -3 gives -6.
				String sql = "SELECT A.PROD_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID";
				namedStatement.prepare(sql);
				i = 0;
				while (i < eventRecSt.recordCount()) {
					Record eventRec = eventRecSt.getRecord(i);
					egnStr = eventRec.getField("EGN_STR").getString();
					// The lookup matches only the part of EGN_STR before '@'.
					keyIndex = egnStr.indexOf('@');
					
					if (keyIndex >= 0) {
						egnStr = egnStr.substring(0, keyIndex);
					}
					
					namedStatement.setBigDecimal("PROD_CLS_ID", eventRec
							.getField("PROD_CLS_ID").getNumber());
					namedStatement.setBigDecimal("COLOR_ID", eventRec
							.getField("COLOR_ID").getNumber());
					namedStatement.setString("EDITION", eventRec.getField(
							"EDITION").getString());
					namedStatement.setString("EGN_STR", egnStr);
					namedStatement.setBigDecimal("BOX", eventRec.getField("BOX")
							.getNumber());
					RecordSetHelper.loadFromResultSet(namedStatement
							.executeQuery(), tmpRecSt);
					
					Record foodRec = null;
					keyIndex = -1;
					int j = 0;
					while (j < tmpRecSt.recordCount()) {
						
						// Product lines are keyed by PROD_ID, plus LOC_ID under location adoption.
						// Quantities from several events for the same key are summed into one
						// line, so -6 from one event and +4 from another leave -2.
						if (locAdopted) {
							keyIndex = foodRecSt.locate(0, new String[] {
									"PROD_ID", "LOC_ID" }, new Object[] {
									tmpRecSt.getRecord(j).getField("PROD_ID")
											.getNumber(),
									eventRec.getField("LOC_ID").getNumber() }, 0);
						} else {
							keyIndex = foodRecSt.locate(0, "PROD_ID", tmpRecSt
									.getRecord(j).getField("PROD_ID")
									.getNumber(), 0);
						}
						
						if (keyIndex >= 0) {
							foodRec = foodRecSt.getRecord(keyIndex);
							BigDecimal rawQty = foodRec.getField("QTY")
									.getNumber();
							
							rawQty = rawQty.add(tmpRecSt.getRecord(j)
									.getField("QTY").getNumber());
							foodRec.getField("QTY").setNumber(rawQty);
						} else {
							foodRec = foodRecSt.append();
							
							foodRec.copyFrom(eventRec, null);
							foodRec.getField("PROD_ID").setNumber(
									tmpRecSt.getRecord(j).getField("PROD_ID")
											.getNumber());
							foodRec.getField("QTY").setNumber(
									tmpRecSt.getRecord(j).getField("QTY")
											.getNumber());
							if (locAdopted) {
								foodRec.getField("LOC_ID").setNumber(
										eventRec.getField("LOC_ID").getNumber());
							} else {
								foodRec.getField("LOC_ID").setNumber(
										Global.GLOBAL_ID);
							}
						}
						
						// The appended or edited product line is posted before the next result row
						// is located.
						foodRec.post();
						
						j++;
					}
					
					i++;
				}
				
				// The fourth slot is passed as an empty delta set.
				final DeltaRecordSet[] stkAdjNoteStr = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				
				RecordSetHelper.saveToDeltaRecordSet(stkAdjNoteRecSt,
						stkAdjNoteStr[0]);
				RecordSetHelper.saveToDeltaRecordSet(foodRecSt,
						stkAdjNoteStr[1]);
				RecordSetHelper.saveToDeltaRecordSet(eventRecSt,
						stkAdjNoteStr[2]);
				// The four steps run in this order and stop at the first one that returns false;
				// the message it left is then thrown. Only after all four succeed is the note's id
				// handed back.
				if (!stockAdjustmentNoteHome.add(null, stkAdjNoteStr,
						stkAdjNoteVnt, null, messageHolder)
						|| !stockAdjustmentNoteHome.confirm(stkAdjNoteVnt.value,
								null, messageHolder)
						|| !stockAdjustmentNoteHome.check(stkAdjNoteVnt.value,
								null, messageHolder)
						|| !stockAdjustmentNoteHome.post(stkAdjNoteVnt.value,
								null, messageHolder)) {
					throw new Exception(messageHolder.value);
				} else {
					stkTakeIdHolder.value = stkAdjNoteVnt.value;
				}
			} finally {
				// This also runs on the early return and when an exception escapes, so a passkey
				// granted here does not outlive the call.
				if (!attachPasskey) {
					sysUserPaHome.revokePasskey();
				}
			}
			
			namedStatement.close();
			
			return true;
		}
		
		catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			// Rolls back whatever the note steps already wrote in this transaction.
			TxUnit.setRollback();
		}
		return false;
	}

}
