package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
	private static final ResourceBundle bundle = ResourceBundle.getBundle(GoodsDeliveryNoteWaiter.class.getPackage()
			.getName()
			+ ".Res");

	/**
	 * Returns three sets in a fixed order: product detail quantities, product class item
	 * quantities, and box quantities.
	 */
	private RecordSet[] loadStbDataSets(BigDecimal unitId, String stbNum) throws Exception {
		RecordSet ris = new RecordSet();
		RecordSet pcs = new RecordSet();
		RecordSet bis = new RecordSet();

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		statement.prepare("SELECT A.LOC_ADOPTED, A.LOC_ID, B.BST_ADOPTED, B.AST_ADOPTED FROM STB A " +
				"INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) " +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");

		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("STB_NUM", stbNum);

		ResultSet rs = statement.executeQuery();

		// Assumes the row exists; the three adoption flags decide which of the queries below
		// return data.
		rs.next();

		BigDecimal locId = rs.getBigDecimal("LOC_ID");

		boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
		boolean bstAdopted = BoolStr.getBoolean(rs.getString("BST_ADOPTED"));
		boolean astAdopted = BoolStr.getBoolean(rs.getString("AST_ADOPTED"));

		rs.close();

		// Box, Qty from STB_BOX
		statement.prepare("SELECT A.BOX_CODE, " + (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, "
				+ "B.BXI_ENABLED, A.BOX AS QTY FROM STB_BOX A "
				+ "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
				+ (bstAdopted ? "" : "AND 1 = 2 ")
				+ "ORDER BY A.BOX_CODE");

		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("STB_NUM", stbNum);

		rs = statement.executeQuery();

		RecordSetHelper.loadFromResultSet(rs, bis);

		// ProdCls, EGN, Qty from STB_BXI UNION ALL the negated box item
		// quantities of STB_BOX
		statement.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, C.STK_ADOPTED, A.SAT_ID, A.UNIT_QTY, "
				+ (locAdopted ? locId + " AS LOC_ID, " : "")
				+ "SUM(A.BOX) AS QTY "
				+ "FROM ("
				+ "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX "
				+ "FROM STB_BXI A "
				+ "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM "
				+ (bstAdopted ? ("UNION ALL "
						+ "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY AS UNIT_QTY, "
						+ "SUM(-A.BOX) AS BOX FROM STB_BOX A "
						+ "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
						+ "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM_2 "
						+ "AND B.BXI_ENABLED = '" + "T" + "' " // Only BoxItem enabled boxes are to be expanded
						+ "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY ")
						: "")
				+ ") A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID) "
				+ (astAdopted ? "" : "WHERE 1 = 2 ")
				+ "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, C.STK_ADOPTED, A.SAT_ID, A.UNIT_QTY "
				+ "HAVING SUM(A.BOX) <> 0 ");

		statement.setString("STB_NUM", stbNum);
		// Each named parameter is bound only when its UNION branch was added to the text, so the
		// bindings must follow the same flags as the query.
		if (bstAdopted) {
			statement.setString("STB_NUM_2", stbNum);
		}

		rs = statement.executeQuery();

		RecordSetHelper.loadFromResultSet(rs, pcs);

		// Prod_id, Qty from STB_DTL UNION ALL EGN expanded STB_BXI UNION ALL box detail
		// expanded STB_BOX
		statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, "
				+ (locAdopted ? locId + " AS LOC_ID, " : "")
				+ "SUM(A.QTY) AS QTY "
				+ "FROM ((("
				+ "SELECT A.PROD_ID, A.QTY "
				+ "FROM STB_DTL A WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM "
				+ (astAdopted ? (" UNION ALL "
						+ "SELECT C.PROD_ID, SUM(-A.BOX * B.QTY) AS QTY "
						+ "FROM (("
						+ "STB_BXI A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
						+ "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID  = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
						+ "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM_2 "
						+ "AND B.SPEC_ID = C.SPEC_ID "
						+ "GROUP BY C.PROD_ID ") : "")
				+ (bstAdopted ? (" UNION ALL "
						+ "SELECT C.PROD_ID, SUM(-A.BOX * C.QTY) AS QTY "
						+ "FROM ((STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
						+ "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) "
						+ "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM_3"
						+ (astAdopted ? (" AND B.BXI_ENABLED = '" + "F" + "' ") : " ")
						+ "GROUP BY C.PROD_ID ") : "")
				+ ") A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
				+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
				+ "GROUP BY A.PROD_ID, C.STK_ADOPTED "
				+ "HAVING SUM(A.QTY) <> 0");

		statement.setString("STB_NUM", stbNum);
		if (astAdopted) {
			statement.setString("STB_NUM_2", stbNum);
		}
		if (bstAdopted) {
			statement.setString("STB_NUM_3", stbNum);
		}

		rs = statement.executeQuery();

		RecordSetHelper.loadFromResultSet(rs, ris);

		statement.close();

		return new RecordSet[] { ris, pcs, bis };
	}

	/**
	 * Groups the product classes on the note by the logical warehouse whose fiscal unit matches
	 * the brand holder, vendor or manufacturer, chosen by linkType.
	 */
	private HashMap<BigDecimal, HashSet<BigDecimal>> mapProdClsByLgcWareh(BigDecimal unitId, String stbNum,
			String linkType, BigDecimal physWarehId, BigDecimal defaultLgcWarehId) throws Exception {
		HashMap<BigDecimal, HashSet<BigDecimal>> map = new HashMap<BigDecimal, HashSet<BigDecimal>>();

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		// MAX picks one logical warehouse per product class when several cluster warehouses match
		// the same fiscal unit; a class with no match comes back with a null LGC_WAREH_ID.
		statement.prepare("SELECT B.PROD_CLS_ID, MAX(D.LGC_WAREH_ID) AS LGC_WAREH_ID FROM "
				+ ((linkType.equals("B") || linkType.equals("V")) ? "(" : "")
				+ "((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
				+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
				+ (linkType.equals("B") ? "LEFT OUTER JOIN BRAND Z1 ON (C.BRAND_ID = Z1.BRAND_ID)) " : "")
				+ (linkType.equals("V") ? "LEFT OUTER JOIN UNIT_PROD_CLS Z2 ON (Z2.UNIT_ID = :UNIT_ID_2 AND C.PROD_CLS_ID = Z2.PROD_CLS_ID)) " : "")
				+ "LEFT OUTER JOIN "
				+ "("
				+ "SELECT A.LGC_WAREH_ID, B.FSCL_UNIT_ID "
				+ "FROM WAREH_CLU_DTL A INNER JOIN WAREH B ON (A.LGC_WAREH_ID = B.WAREH_ID) "
				+ "WHERE A.PHY_WAREH_ID = :PHY_WAREH_ID "
				+ ") D ON ("
				+ (linkType.equals("B") ? "Z1.HOLD_UNIT_ID" : (linkType.equals("V") ? "Z2.VENDER_ID" : "C.MFR_ID")) + " = D.FSCL_UNIT_ID) "
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
				+ "GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");

		if (linkType.equals("V")) {
            statement.setBigDecimal("UNIT_ID_2", unitId);
        }

        statement.setBigDecimal("PHY_WAREH_ID", physWarehId);
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("STB_NUM", stbNum);

		RecordSet rs = new RecordSet();

		RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);

		BigDecimal lastLgcWarehId = Global.UNKNOWN_ID;

		HashSet<BigDecimal> set = null;

		for (int i = 0; i < rs.recordCount(); i++) {
			Record record = rs.getRecord(i);
			BigDecimal lgcWarehId = record.getField("LGC_WAREH_ID").isNull() ? null : record.getField("LGC_WAREH_ID").getNumber();

			// A class with no matching logical warehouse falls back to the default; with no
			// default the whole mapping fails.
			if (lgcWarehId == null) {
				if (defaultLgcWarehId == null) {
					throw new Exception(bundle.getString("MSG_PRODUCT_HAS_NO_MATCHED_LOGICAL_WAREHOUSE"));
				}

				lgcWarehId = defaultLgcWarehId;
			}

			// Rows arrive ordered by product class, not by warehouse, so a warehouse seen earlier
			// is looked up in the map again rather than given a fresh set.
			if ((lastLgcWarehId.compareTo(lgcWarehId) != 0) || (set == null)) {
				// The lookup is skipped while consecutive rows share a warehouse, and set is null
				// only before the first row, so UNKNOWN_ID never has to match a real warehouse for
				// the first set to be fetched.
				lastLgcWarehId = lgcWarehId;
				set = (HashSet<BigDecimal>) map.get(lgcWarehId);

				if (set == null) {
					set = new HashSet<BigDecimal>();

					map.put(lgcWarehId, set);
				}
			}

			set.add(record.getField("PROD_CLS_ID").getNumber());
		}

		return map;
	}

	/**
	 * Creates and pushes through a receipt or delivery note for each entry of list; each entry
	 * holds link type, mode, receiving warehouse, receiving unit, transport unit, and optionally
	 * product class ids and source warehouse.
	 */
	private void createLinkedDocuments(BigDecimal unitId, String stbNum, ArrayList<Object[]> list, boolean checkPA)
			throws Exception {
		SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);

		// The passkey state and owner are saved before elevation so the finally block can restore
		// exactly what the caller had.
		boolean hasPasskey = sysUserPaHome.hasPasskey();
		BigDecimal savedOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

		try {
			// Elevated so the generated documents can be added and processed regardless of the
			// caller's own rights.
			sysUserPaHome.grantPasskey();

			GoodsReceiptNoteHome grnHome = (GoodsReceiptNoteHome)WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			GoodsDeliveryNoteHome gdnHome = (GoodsDeliveryNoteHome)WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
			CompanyHome compHome = (CompanyHome)WaiterFactory.getWaiter(CompanyHome.class);

			SysParameterHome parameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

			String fsclWarehParam = parameterHome.getValue("FISCAL_STOCK_BILL_DOC_UNIT");

			VariantHolder errMsgHolder = new VariantHolder();

			VariantHolder dataSetsHolder;

			Object[] keyValues = new Object[] { unitId, stbNum };
			RecordSet[] dataSets;

			dataSetsHolder = new VariantHolder();
			// Four sets receive the header and detail levels of the source note; index 0 is the
			// header used as a template below.
			dataSetsHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };

			if (!gdnHome.get(keyValues, dataSetsHolder, errMsgHolder)) {
				throw new Exception((String) errMsgHolder.value);
			}

			dataSets = (RecordSet[]) dataSetsHolder.value;

			RecordFormat format = dataSets[0].getFormat();

			// Delta sets over all product classes

			DeltaRecordSet[] fullDeltaSets;

			fullDeltaSets = new DeltaRecordSet[] { null, null, null, null };

			// Built once and reused for every entry without a product class filter.
			buildDeltaSets(dataSets, fullDeltaSets, null, checkPA);

			// Receipt note structure

			dataSetsHolder = new VariantHolder();
			dataSetsHolder.value = new RecordSet[] { new RecordSet(), null, null, null, null };

			if (!grnHome.getStructure(dataSetsHolder, errMsgHolder)) {
				throw new Exception((String) errMsgHolder.value);
			}

			RecordFormat rcvFormat = ((RecordSet[]) dataSetsHolder.value)[0].getFormat();

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement.prepare("SELECT FSCL_UNIT_ID, LOC_ADOPTED, DELIV_LOC_ID, RCV_LOC_ID, UID_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");

			// These header fields are left out of the copy because each generated document sets
			// its own parties.
			HashMap<String, BigDecimal> skipTranFields = new HashMap<String, BigDecimal>();

			skipTranFields.put("RCV_UNIT_ID", null);
			skipTranFields.put("RCV_WAREH_ID", null);
			skipTranFields.put("TRAN_UNIT_ID", null);

			dataSetsHolder = new VariantHolder();
			dataSetsHolder.value = new RecordSet();

			VariantHolder documentIdHolder = new VariantHolder();

			for (int i = 0; i < list.size(); i++) {
				BigDecimal ownerUnitId = unitId;

				Object[] params = (Object[]) list.get(i);
				String linkType = (String) params[0];
				String trnMode = (String) params[1];
				BigDecimal rcvWarehId = (BigDecimal) params[2];
				BigDecimal rcvUnitId = (BigDecimal) params[3];
				BigDecimal tranUnitId = (BigDecimal) params[4];
				HashSet<BigDecimal> prodClsIds = (HashSet<BigDecimal>) (params.length > 5 ? params[5] : null);
				BigDecimal srcWarehId = (BigDecimal) (params.length > 6 ? params[6] : null);

				// Delta sets restricted to the given product classes, if any

				DeltaRecordSet[] deltaSets;

				if (prodClsIds == null) {
					deltaSets = fullDeltaSets;
				} else {
					deltaSets = new DeltaRecordSet[] { null, null, null, null };

					buildDeltaSets(dataSets, deltaSets, prodClsIds, checkPA);
				}

				// A company id given as the receiving warehouse is replaced by that company's
				// default transit warehouse when it has one.
				if (compHome.get(rcvWarehId, dataSetsHolder, errMsgHolder)) {
					// Under fiscal unit ownership the company first becomes the owner; the
					// warehouse row below may override it.
					if (fsclWarehParam.equalsIgnoreCase("FISCAL")) {
                        ownerUnitId = rcvWarehId;
                    }

					Record record = ((RecordSet) dataSetsHolder.value).getRecord(0);

					if (!record.getField("DFLT_TRAN_WAREH_ID").isNull()) {
						rcvWarehId = record.getField("DFLT_TRAN_WAREH_ID").getNumber();
					}
				}

				String locAdopt = "F";
				BigDecimal delvLocId = null;
				BigDecimal rcvLocId = null;

				statement.setBigDecimal("WAREH_ID", rcvWarehId);

				ResultSet rs = statement.executeQuery();

				// With no warehouse row, locations stay off and the owner stays as decided above.
				if (rs.next()) {
					if (fsclWarehParam.equalsIgnoreCase("FISCAL")) ownerUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
					locAdopt = rs.getString("LOC_ADOPTED");
					delvLocId = rs.getBigDecimal("DELIV_LOC_ID");
					rcvLocId = rs.getBigDecimal("RCV_LOC_ID");
				}

				rs.close();

				// The documents below are created on behalf of the owner unit

				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerUnitId);

				// Generate add and action associated documents

				if (linkType.equals("R")) {
					RecordSet rs2 = new RecordSet(rcvFormat);
					Record r2 = rs2.append();

					r2.copyFrom(dataSets[0].getRecord(0), skipTranFields);

					r2.getField("UNIT_ID").setNumber(ownerUnitId);
					r2.getField("WAREH_ID").setNumber(rcvWarehId);
					r2.getField("LGC_WAREH_ID").clear();
					r2.getField("DELIV_UNIT_ID").setNumber(rcvUnitId);
					r2.getField("DELIV_WAREH_ID").setNumber(srcWarehId);
					r2.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
					r2.getField("RCV_MODE").setString(trnMode);
					r2.getField("BRDG_MODE").setString("D");
					r2.getField("SRC_DOC_TYPE").setString("GDN");
					r2.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
					r2.getField("SRC_DOC_NUM").setString(stbNum);
					r2.getField("LOC_ADOPTED").setString(locAdopt);
					// The receiving location is preferred, falling back to the delivery location.
					r2.getField("LOC_ID").setNumber(rcvLocId != null ? rcvLocId : delvLocId);
					// Box scheduling is forced on only where boxes are required by the copied
					// header.
					if (BoolStr.getBoolean(r2.getField("BOX_REQD").getString())) r2.getField("BOX_SCHD").setString("T");
					r2.getField("ACPT_REQD").setString("F");
					r2.getField("PA_REQD").setString("F");

					r2.getField("BST_ADOPTED").setString("F");
					r2.getField("AST_ADOPTED").setString("F");

					r2.getField("UID_ADOPTED").setString("F");

					r2.getField("ACPT_UID_REQD").setString("F");
					r2.getField("PA_UID_REQD").setString("F");
					r2.getField("BOX_UID_REQD").setString("F");

					r2.post();

					// Only the header level is replaced; the detail levels come from the shared or
					// filtered delta sets.
					deltaSets[0] = new DeltaRecordSet();

					RecordSetHelper.saveToDeltaRecordSet(rs2, deltaSets[0]);

					// Add, confirm and receive are chained; the first failure stops the rest and
					// its message is raised.
					if (!grnHome.add(null, deltaSets, documentIdHolder, null, errMsgHolder)
							|| !grnHome.confirm(documentIdHolder.value, null, errMsgHolder)
							|| !grnHome.receive(documentIdHolder.value, null, errMsgHolder)) {
						throw new Exception((String) errMsgHolder.value);
					}
				}

				if (linkType.equals("D")) {
					RecordSet rs2 = new RecordSet(format);
					Record r2 = rs2.append();

					r2.copyFrom(dataSets[0].getRecord(0), skipTranFields);

					r2.getField("UNIT_ID").setNumber(ownerUnitId);
					r2.getField("WAREH_ID").setNumber(rcvWarehId);
					r2.getField("LGC_WAREH_ID").clear();
					r2.getField("RCV_UNIT_ID").setNumber(rcvUnitId);

					if (dataSets[0].getRecord(0).getField("WAREH_ID").getNumber().compareTo(rcvWarehId) == 0
							|| rcvUnitId == null
							|| dataSets[0].getRecord(0).getField("RCV_UNIT_ID").getNumber().compareTo(rcvUnitId) != 0) {
						r2.getField("RCV_WAREH_ID").clear();
					}

					r2.getField("RCV_WAREH_ID").setNumber(srcWarehId);
					r2.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
					r2.getField("DELIV_MODE").setString(trnMode);
					r2.getField("BRDG_MODE").setString("D");
					r2.getField("SRC_DOC_TYPE").setString("GDN");
					r2.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
					r2.getField("SRC_DOC_NUM").setString(stbNum);
					r2.getField("LOC_ADOPTED").setString(locAdopt);

					// The location is set only when the new note delivers from a different
					// warehouse than the source.
					if (dataSets[0].getRecord(0).getField("WAREH_ID").getNumber().compareTo(rcvWarehId) != 0) {
						r2.getField("LOC_ID").setNumber(rcvLocId != null ? rcvLocId : delvLocId);
					}

					if (BoolStr.getBoolean(r2.getField("BOX_REQD").getString())) r2.getField("BOX_SCHD").setString("T");
					r2.getField("PICK_REQD").setString("F");
					r2.getField("RCK_REQD").setString("F");

					r2.getField("VEH_REQD").setString("F");
					r2.getField("CNSN_REQD").setString("F");

					r2.getField("BST_ADOPTED").setString("F");
					r2.getField("AST_ADOPTED").setString("F");

					r2.getField("UID_ADOPTED").setString("F");

					r2.getField("PICK_UID_REQD").setString("F");
					r2.getField("RCK_UID_REQD").setString("F");
					r2.getField("BOX_UID_REQD").setString("F");

					r2.post();

					deltaSets[0] = new DeltaRecordSet();

					RecordSetHelper.saveToDeltaRecordSet(rs2, deltaSets[0]);

					// Add, confirm and deliver are chained; the first failure stops the rest and
					// its message is raised.
					if (!gdnHome.add(null, deltaSets, documentIdHolder, null, errMsgHolder)
							|| !gdnHome.confirm(documentIdHolder.value, null, errMsgHolder)
							|| !gdnHome.deliver(documentIdHolder.value, null, errMsgHolder)) {
						throw new Exception((String) errMsgHolder.value);
					}
				}
			}

			statement.close();
		} finally {
			// Revoked only if the caller did not hold a passkey before, so an existing grant is
			// kept.
			if (!hasPasskey) sysUserPaHome.revokePasskey();

			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", savedOwnerId);
		}
	}

}
