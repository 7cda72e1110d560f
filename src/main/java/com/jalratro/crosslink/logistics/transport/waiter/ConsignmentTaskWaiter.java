/*
 * Finds goods delivery notes that still need a consignment bill and turns one or more of them into
 * a new bill. list and enquireTodo apply the same selection over STB joined to GDN: rows owned by
 * the unit, flagged CNSN_REQD, with no CSB_NUM yet, not suspended or cancelled, and in one of two
 * VEH_REQD/PROGRESS pairs. list returns the matching rows, while enquireTodo returns only their
 * count. generate reads the first named note, builds a bill header from it plus caller values and
 * forwarder and address lookups, checks that the other notes share its destination, and saves the
 * result through ConsignmentBillHome. Each method catches its exceptions and returns false.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.ForwarderHome;
import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentBillHome;
import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentTaskHome;
import com.jalratro.crosslink.logistics.transport.types.CsbSource;
import com.jalratro.crosslink.partner.document.homeintf.PartnerHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ConsignmentTaskWaiter implements ConsignmentTaskHome {

	//~ Static fields/initializers -------------------------------------------------------------------------------------

	private static final ResourceBundle resources = ResourceBundle.getBundle(ConsignmentTaskWaiter.class.getPackage().getName() + ".Res");

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public ConsignmentTaskWaiter() {
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	private static boolean sameNumber(RecordField a, RecordField b) {
		// Values are compared with compareTo rather than equals, so 5 and 5.00 count as the same
		// id even though their scales differ.
		BigDecimal x = a.getNumber();
		BigDecimal y = b.getNumber();
		// When either side is null, the == test on the references is true only if both are null.
		if (x == null || y == null) return x == y;
		return x.compareTo(y) == 0;
	}

	// Implements ConsignmentTaskHome
	public boolean list(Object param, VariantHolder<Object> result, VariantHolder<String> rsp)
		throws RemoteException {
		try {
			// The caller supplies the RecordSet to fill, and rows are loaded into it in place.
			RecordSet rs = (RecordSet) result.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The innermost join is an INNER JOIN, so an STB row without a GDN of the same number
			// is dropped. Every later join is LEFT OUTER, which leaves unit, owner-number and
			// warehouse columns null when no match exists.
			String sql = "SELECT A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, W1.UNIT_CODE AS WAREH_CODE, W1.UNIT_NAME AS WAREH_NAME, W2.UNIT_NUM AS WAREH_NUM"
				+ ", B.GDN_NUM, B.RCV_UNIT_ID, D.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME, B.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME"
				+ ", A.TTL_QTY,A.TTL_BOX, A.TTL_PACK, A.REMARKS"
				+ " FROM ((((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
				+ " LEFT OUTER JOIN SYS_UNIT W1 ON (A.WAREH_ID = W1.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER W2 ON (A.UNIT_ID = W2.OWNER_ID AND A.WAREH_ID = W2.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT C ON (B.RCV_UNIT_ID = C.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.UNIT_ID = D.OWNER_ID AND B.RCV_UNIT_ID = D.UNIT_ID))"
				+ " LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER F ON (E1.OWNER_ID = F.OWNER_ID AND E1.WAREH_ID = F.UNIT_ID))";
			// Maps each output column name to its table-qualified source expression. composeSql
			// receives this map together with param.
			java.util.HashMap map = new java.util.HashMap();
			map.put("DOC_DATE", "A.DOC_DATE");
			map.put("FSCL_DATE", "A.FSCL_DATE");
			map.put("WAREH_ID", "A.WAREH_ID");
			map.put("WAREH_CODE", "W1.UNIT_CODE");
			map.put("WAREH_NUM", "W2.UNIT_NUM");
			map.put("WAREH_NAME", "W1.UNIT_NAME");
			map.put("GDN_NUM", "B.GDN_NUM");
			map.put("RCV_UNIT_ID", "B.RCV_UNIT_ID");
			map.put("RCV_UNIT_NUM", "D.UNIT_NUM");
			map.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			map.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
			map.put("RCV_WAREH_NUM", "F.UNIT_NUM");
			map.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			map.put("TTL_QTY", "B.TTL_QTY");
			map.put("TTL_BOX", "B.TTL_BOX");
			map.put("TTL_PACK", "B.TTL_PACK");
			map.put("REMARKS", "A.REMARKS");
			map.put("WAREH_ID", "A.WAREH_ID");
			// The fixed predicate is ANDed with whatever composeSql builds from param, and GDN_NUM
			// is passed as the ordering column. enquireTodo repeats this exact predicate, so the
			// two must be changed together to keep the list and the count in step.
			ProvideHelper.composeSql(ns, sql, "A.UNIT_ID = :UNIT_ID AND"
				+" ((B.VEH_REQD = :VEH_REQD_1 AND B.PROGRESS = :PROGRESS_1) OR"
				+" (B.VEH_REQD = :VEH_REQD_2 AND B.PROGRESS = :PROGRESS_2)) AND A.SUSPENDED = :SUSPENDED AND"
				+" A.CANCELLED = :CANCELLED AND B.CNSN_REQD = :CNSN_REQD AND B.CSB_NUM IS NULL",
				"", "", "GDN_NUM", param, map);
			// Only rows belonging to the session's OWNER_ID unit are listed.
			ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			// A note qualifies either with VEH_REQD F at progress DD, or with VEH_REQD T at
			// progress VD.
			ns.setString("VEH_REQD_1", "F");
			ns.setString("PROGRESS_1", "DD");
			ns.setString("VEH_REQD_2", "T");
			ns.setString("PROGRESS_2", "VD");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("CNSN_REQD", "T");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
		} catch (Exception e) {
			// The exception is formatted into rsp for the caller, and false signals the failure.
			ExceptionFormat.format(e, rsp);
			return false;
		}
		return true;
	}

	// Override
	public boolean generate(String[] param, HashMap<String, Object> nvls, VariantHolder<Object> result, VariantHolder<String> rsp)
		throws RemoteException {
		try {
			VariantHolder vnt = new VariantHolder();
			// Only slot 0 is read afterwards; it receives the header record of the note being
			// fetched.
			vnt.value = new RecordSet[]{new RecordSet(), null, null, null};
			GoodsDeliveryNoteHome gdnHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

			SysParameterHome paraHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// When this parameter is on, notes from different dispatch warehouses may share one
			// bill, because WAREH_ID is left out of the grouping check below.
			boolean isMultiWarehouseEnb = com.jalratro.workbench.types.BoolStr.getBoolean(paraHome.getValue("MULTI_WAREHOUSE_CONSIGNMENT_ENABLED"));

			// The same OWNER_ID is the first part of every note key, and it is used again for the
			// partner and forwarder keys.
			BigDecimal myUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (gdnHome.get(new Object[] {myUnitId, param[0]}, vnt, rsp)) {
				// xxx stays the reference note for the whole method. The header fields and every
				// later grouping check are taken from it, even after vnt.value is replaced.
				Record xxx = ((RecordSet[]) vnt.value)[0].getRecord(0);
				BigDecimal rcvUnitId = null;
				BigDecimal rcvWarehId = null;
				BigDecimal endWarehId = null;
				if (!xxx.getField("RCV_UNIT_ID").isNull()) rcvUnitId = xxx.getField("RCV_UNIT_ID").getNumber();
				if (!xxx.getField("RCV_WAREH_ID").isNull()) rcvWarehId = xxx.getField("RCV_WAREH_ID").getNumber();
				if (!xxx.getField("END_WAREH_ID").isNull()) endWarehId = xxx.getField("END_WAREH_ID").getNumber();
				// getStructure fills three empty record sets. Slot 0 becomes the bill header (src)
				// and slot 1 the list of grouped notes (gdnSet).
				ConsignmentBillHome cbtHome = WaiterFactory.getWaiter(ConsignmentBillHome.class);
				vnt.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};
				RecordSet src;
				RecordSet gdnSet;
				if (cbtHome.getStructure(vnt, rsp)) {
					src = ((RecordSet[]) vnt.value)[0];
					gdnSet = ((RecordSet[]) vnt.value)[1];
					// Keys name fields of the new bill record and values name the note fields
					// copied into them; for example, the note's TTL_PACK fills PACK_QTY. DOC_DATE
					// and FSCL_DATE are mapped to null.
					java.util.HashMap map = new java.util.HashMap();
					map.put("DOC_DATE", null);
					map.put("FSCL_DATE", null);
					map.put("RCV_UNIT_ID", "RCV_UNIT_ID");
					map.put("RCV_WAREH_ID", "RCV_WAREH_ID");
					map.put("UNIT_ID", "UNIT_ID");
					map.put("RCV_PSTD", "DELIV_PSTD");
					map.put("RCV_PVN", "DELIV_PVN");
					map.put("RCV_CTY", "DELIV_CTY");
					map.put("RCV_DIST", "DELIV_DIST");
					map.put("RCV_ADDR", "DELIV_ADDR");
					map.put("PACK_QTY", "TTL_PACK");
					map.put("DELIV_MODE", "DELIV_MODE");
					map.put("DELIV_TIME", "DELIV_TIME");
					map.put("REMARKS", "REMARKS");
					Record rcd = src.append();
					rcd.copyFrom(xxx, map);
					// The dispatch warehouse and the forwarder come from nvls, the caller's
					// name/value map, not from the note.
					rcd.getField("WAREH_ID").setNumber((BigDecimal) nvls.get("WAREH_ID"));
					rcd.getField("CSB_SRC").setString(CsbSource.GOODS_DELIVERY_NOTE);
					BigDecimal fwdrId = (BigDecimal) nvls.get("FWDR_ID");
					// With no forwarder given, the receiving partner's DFLT_FWDR_ID is tried. That
					// lookup runs only when the receiving unit differs from the caller's own unit,
					// so a note addressed to the caller's own unit reaches the check below without
					// a default.
					if (fwdrId == null) {
						if (myUnitId.compareTo(src.getRecord(0).getField("RCV_UNIT_ID").getNumber()) != 0) {
							PartnerHome partnerHome = WaiterFactory.getWaiter(PartnerHome.class);
							// Partner key order is (receiving unit, own unit).
							Object[] key = new Object[] {src.getRecord(0).getField("RCV_UNIT_ID").getNumber(),myUnitId};
							vnt.value = new RecordSet();
							if (partnerHome.get(key, vnt, rsp)) {
								RecordField field = ((RecordSet) vnt.value).getRecord(0).getField("DFLT_FWDR_ID");
								if (!field.isNull()) {
									fwdrId = field.getNumber();
									rcd.getField("FWDR_ID").setNumber(fwdrId);
								}
							}
						}
						// Fails the whole generation when neither nvls nor the partner default
						// provided a forwarder.
						if(rcd.getField("FWDR_ID").isNull())
							throw new Exception(resources.getString("MSG_NO_DEFAULT_SETTING_FOUND_ABOUT_FORWARDER"));
					} else {
						rcd.getField("FWDR_ID").setNumber(fwdrId);
					}

					ForwarderHome fwdrHome = WaiterFactory.getWaiter(ForwarderHome.class);
					// fwdrId holds either the value from nvls or the partner default copied into
					// the record just above.
					Object[] key = new Object[] {fwdrId, myUnitId};
					vnt.value = new RecordSet();
					// The forwarder must exist under this unit. Its TEL_NUM is copied when
					// present, and a failed lookup aborts with the message already in rsp.
					if (fwdrHome.get(key, vnt, rsp)) {
						RecordField field = ((RecordSet) vnt.value).getRecord(0).getField("TEL_NUM");
						if (!field.isNull())
							rcd.getField("FWDR_TEL_NUM").setString(field.getString());
						// PAYED falls back to F when the caller gives none.
						rcd.getField("PAYED").setString( (nvls.get("PAYED") == null) ? "F" : (String) nvls.get("PAYED"));
						// The address is completed only when the note supplied no RCV_ADDR and at
						// least one destination id is known.
						if (rcd.getField("RCV_ADDR").getString().length() == 0 && (endWarehId != null || rcvWarehId != null || rcvUnitId != null)) {
							SysUnitHome unitHome = WaiterFactory.getWaiter(SysUnitHome.class);
							VariantHolder vntUnit = new VariantHolder();
							vntUnit.value = new RecordSet();
							// Destination preference is end warehouse, then receiving warehouse,
							// then receiving unit. For example, with END_WAREH_ID empty,
							// RCV_WAREH_ID 7 and RCV_UNIT_ID 3, unit 7's address, contact name and
							// phone are used.
							if (unitHome.get(endWarehId != null ? endWarehId : (rcvWarehId != null ? rcvWarehId : rcvUnitId), vntUnit, rsp)) {
								Record unitRsd = ((RecordSet) vntUnit.value).getRecord(0);
								rcd.getField("RCV_PSTD").setString(unitRsd.getField("POSTCODE").getString());
								rcd.getField("RCV_PVN").setString(unitRsd.getField("PROVINCE").getString());
								rcd.getField("RCV_CTY").setString(unitRsd.getField("CITY").getString());
								rcd.getField("RCV_DIST").setString(unitRsd.getField("DISTRICT").getString());
								rcd.getField("RCV_ADDR").setString(unitRsd.getField("ADDRESS").getString());
								rcd.getField("RCVR_NAME").setString(unitRsd.getField("LM_NAME").getString());
								rcd.getField("RCV_TEL_NUM").setString(unitRsd.getField("TEL_NUM").getString());
							} else {
								throw new Exception(rsp.value);
							}
						}
						// The header record is posted only after every lookup has succeeded, so
						// any failure leaves src without a committed row.
						rcd.post();
					} else {
						throw new Exception(rsp.value);
					}
				} else {
					throw new Exception(rsp.value);
				}
				// A fresh four-slot holder is reused for each further note. gdn aliases its slot 0
				// and is cleared before each fetch so record 0 is never left over from a previous
				// note.
				int len = param.length;
				vnt.value = new RecordSet[]{new RecordSet(), null, null, null};
				RecordSet gdn = ((RecordSet[]) vnt.value)[0];
				// Every further note must share the first note's destination to be grouped in one bill
				gdnSet.append().getField("GDN_NUM").setString(param[0]);
				// The scan stops at the first blank entry, so any numbers after a blank are
				// ignored. Only entries from index 1 on are tested for blankness.
				for (int i = 1; i < len && param[i].trim().length() != 0; i++) {
					gdn.clear();
					if (gdnHome.get(new Object[]{myUnitId, param[i]}, vnt, rsp)) {
						Record rcd;
						if (isMultiWarehouseEnb) {
							// Two empty fields count as equal; an empty field never equals a set one.
							if (!sameNumber(gdn.getRecord(0).getField("RCV_UNIT_ID"), xxx.getField("RCV_UNIT_ID"))
								|| !sameNumber(gdn.getRecord(0).getField("RCV_WAREH_ID"), xxx.getField("RCV_WAREH_ID"))
								|| !sameNumber(gdn.getRecord(0).getField("END_WAREH_ID"), xxx.getField("END_WAREH_ID"))) {
								// The error message names the offending note number, and nothing
								// is saved because the add call below is never reached.
								throw new Exception(MessageFormat.format(resources.getString("MSG_DIFFERENT_GDN_CAN_NOT_BE_GROUPED_IN_ONE_CSB"), new Object[]{param[i]}));
							}
							rcd = gdnSet.append();
							rcd.getField("GDN_NUM").setString(param[i]);
						} else {
							if (!sameNumber(gdn.getRecord(0).getField("WAREH_ID"), xxx.getField("WAREH_ID"))
								|| !sameNumber(gdn.getRecord(0).getField("RCV_UNIT_ID"), xxx.getField("RCV_UNIT_ID"))
								|| !sameNumber(gdn.getRecord(0).getField("RCV_WAREH_ID"), xxx.getField("RCV_WAREH_ID"))
								|| !sameNumber(gdn.getRecord(0).getField("END_WAREH_ID"), xxx.getField("END_WAREH_ID"))) {
								throw new Exception(MessageFormat.format(resources.getString("MSG_DIFFERENT_GDN_CAN_NOT_BE_GROUPED_IN_ONE_CSB"), new Object[]{param[i]}));
							}
							rcd = gdnSet.append();
							rcd.getField("GDN_NUM").setString(param[i]);
						}
						rcd.post();
					} else {
						throw new Exception(rsp.value);
					}
				}
				// The third delta set is left empty; only the header and note list are filled from
				// src and gdnSet.
				DeltaRecordSet[] drs = new DeltaRecordSet[]{new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(src, drs[0]);
				RecordSetHelper.saveToDeltaRecordSet(gdnSet, drs[1]);
				VariantHolder newKey = new VariantHolder();
				// The key passed in is (UNIT_ID, CSB_NUM) from the header. On success the new
				// key's second element, the slot that holds CSB_NUM in the key passed in, is
				// returned in result.
				if (cbtHome.add(new Object[]{src.getRecord(0).getField("UNIT_ID").getNumber(), src.getRecord(0).getField("CSB_NUM").getString()}, drs, newKey, new VariantHolder(), rsp)) {
					result.value = ((Object[]) newKey.value)[1];
				} else {
					throw new Exception(rsp.value);
				}
			} else {
				throw new Exception(rsp.value);
			}
		} catch (Exception e) {
			// Every failure path above throws with either rsp.value or a resource message, so the
			// caller always gets one formatted reason in rsp.
			ExceptionFormat.format(e, rsp);
			return false;
		}
		return true;
	}

	/**
	 * Override
	 */
	public boolean enquireTodo(Object owner, String user, BigDecimal[] whs, VariantHolder<Integer> count, VariantHolder<String> where, VariantHolder<String> identity) {
		try {
			// owner is expected to be an array whose second element is the unit id.
			BigDecimal unitId = (BigDecimal) ((Object[]) owner)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			com.jalratro.econnect.condutil.ConditionTree whares = new com.jalratro.econnect.condutil.ConditionTree();
			// Each warehouse id becomes one WAREH_ID equality leaf under a single OR node. For
			// example, whs {3, 5} filters to WAREH_ID = 3 OR WAREH_ID = 5. A null or empty array
			// leaves the tree with no root, so no warehouse filter applies.
			if (whs != null && whs.length > 0) {
				com.jalratro.econnect.condutil.ConditionJointNode root = new com.jalratro.econnect.condutil.ConditionJointNode("OR");
			    whares.setRoot(root);
			    for (int i = 0; i < whs.length; i++) {
			      com.jalratro.econnect.condutil.ConditionLeafNode lef = new com.jalratro.econnect.condutil.ConditionLeafNode("WAREH_ID", 1, "=");
			      lef.setNumber(whs[i]);
			      whares.addChildLast(root, lef);
			    }
			}
			// The joins and predicate are the same as in list, but only a count is returned.
			String sql = "SELECT COUNT(*) AS CNT FROM STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)";
			java.util.HashMap map = new java.util.HashMap();
			// The tree is handed to composeSql under the key filter.
			map.put("filter", whares);
			ProvideHelper.composeSql(ns, sql, "A.UNIT_ID = :UNIT_ID AND"
				+" ((B.VEH_REQD = :VEH_REQD_1 AND B.PROGRESS = :PROGRESS_1) OR"
				+" (B.VEH_REQD = :VEH_REQD_2 AND B.PROGRESS = :PROGRESS_2)) AND A.SUSPENDED = :SUSPENDED AND"
				+" A.CANCELLED = :CANCELLED AND B.CNSN_REQD = :CNSN_REQD AND B.CSB_NUM IS NULL",
				"", "", "", map, null);
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("VEH_REQD_1", "F");
			ns.setString("PROGRESS_1", "DD");
			ns.setString("VEH_REQD_2", "T");
			ns.setString("PROGRESS_2", "VD");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("CNSN_REQD", "T");
			java.sql.ResultSet rs = ns.executeQuery();
			// COUNT(*) returns one row; the else branch sets zero if none comes back.
			if (rs.next()) {
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}
			// The statement is closed before the filter is marshalled into where, so the caller
			// gets the same warehouse condition that produced the count.
			ns.close();
			where.value = new String(whares.marshal());
			return true;
	    } catch (Exception e) {
	      // On any exception the method only returns false; no message is produced, and count and
	      // where keep whatever values they held.
	      return false;
	    }
	}
}
