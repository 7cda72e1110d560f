/*
 * Lists document lines that still need boxes and turns selected task rows into box notes. list
 * builds one SQL query for a related document type (SLC, PRC, CPR, IBC, IRC or TFN). The query
 * joins that type's lines with counts of uncancelled box notes and loads the result into the
 * caller's record set. generate reads a warehouse and the box-note structure, then fills header,
 * item and product rows for each task row and calls BoxNoteHome.add once per task box. Both
 * methods return false with the error text in errorHolder on failure; generate also marks the
 * transaction for rollback.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxTaskHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Covers the raw HashMap and VariantHolder casts used throughout.
 */
@SuppressWarnings("unchecked")
public class BoxTaskWaiter implements BoxTaskHome {

	/**
	 * criteria must be a HashMap holding REL_DOC_TYPE, with optional REL_DOC_UNIT_ID and
	 * REL_DOC_NUM. resultHolder.value must already hold a RecordSet, which is filled in place.
	 */
	public boolean list(Object criteria, Object sortinfo,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			HashMap conds = (HashMap)criteria;
			RecordSet result = (RecordSet)resultHolder.value;
			String relDocType = (String)conds.get("REL_DOC_TYPE");
			BigDecimal relDocUnitId = (BigDecimal)conds.get("REL_DOC_UNIT_ID");
			// The session's OWNER_ID is the default document unit and is also bound into the
			// UNIT_PROD_CLS join, so the vendor columns follow the current owner's settings.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// With no unit in the criteria the owner is used; if that is also null or not
			// positive, the unit filter further down is dropped.
			if (relDocUnitId == null) relDocUnitId = ownerId;
			String relDocNum = (String)conds.get("REL_DOC_NUM");
			
			// The type is spliced into the SQL as a table name and as the A.<type>_NUM column, so
			// it is checked before any query is built.
			if (relDocType == null || relDocType.length() == 0)
				throw new IllegalArgumentException();

			// Maps result field names to qualified column expressions; the map is handed to
			// ProvideHelper.composeSql together with sortinfo.
			HashMap<String, String> mapping = new HashMap<String, String>();
			mapping.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
			mapping.put("REL_DOC_NUM", "A.REL_DOC_NUM");
			mapping.put("DOC_DATE", "A.DOC_DATE");
			mapping.put("COLOR_ID", "A.COLOR_ID");
			mapping.put("EDITION", "A.EDITION");
			mapping.put("EGN_STR", "A.EGN_STR");
			mapping.put("SAT_ID", "A.SAT_ID");
			mapping.put("UNIT_QTY", "A.UNIT_QTY");
			mapping.put("REQD_BOX", "A.REQD_BOX");
			mapping.put("DELIV_BOX", "A.DELIV_BOX");
			mapping.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			mapping.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			mapping.put("MFR_ID", "C.MFR_ID");
			mapping.put("MFR_CODE", "C1.UNIT_CODE");
			mapping.put("MFR_NAME", "C1.UNIT_NAME");
			mapping.put("ORD_TYPE", "A.ORD_TYPE");
			mapping.put("PROD_NAME", "C.PROD_NAME");
			mapping.put("VENDER_ID","F.VENDER_ID");
			mapping.put("VENDER_CODE", "G.UNIT_CODE");
			mapping.put("VENDER_NAME", "G.UNIT_NAME");
			mapping.put("VENDER_NUM", "R.UNIT_NUM");
			
			StringBuffer selectSql = new StringBuffer();
			// Each branch fills these fragments so the inner subquery yields the same columns for
			// every type: RCV_UNIT_ID, REQD_DATE, ORD_TYPE and END_UNIT_ID. column is the alias
			// that supplies DOC_DATE and EFFECTIVE.
			String table = "", rcvUnitId = "", reqDate = "", column = "", ordType = "", endUnitId = "";
			
			// SLC reads its lines from PSC_BXI through PSC, with the vendee as receiver and a
			// line's own REQD_DATE taking precedence over the header date.
			if (relDocType.equals("SLC")) {
				rcvUnitId = "B.VENDEE_ID AS RCV_UNIT_ID";
				reqDate = "$IIF$(C.REQD_DATE IS NOT NULL, C.REQD_DATE, B.REQD_DATE) AS REQD_DATE";
				ordType = "B.ORD_TYPE";
				endUnitId = "B.END_UNIT_ID";
				
				column = "B.";
				table = "((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) " + 
				        "INNER JOIN PSC_BXI C ON (C.PSC_NUM = B.PSC_NUM)) ";
			} else if (relDocType.equals("PRC")) {
				rcvUnitId = "B.VENDER_ID AS RCV_UNIT_ID";
				reqDate = "B.REQD_DATE";
				ordType = "NULL AS ORD_TYPE";
				endUnitId = "B.END_UNIT_ID";
				
				column = "B.";
				table = "((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " + 
						"INNER JOIN RTC_BXI C ON (C.RTC_NUM = B.RTC_NUM)) ";				
			} else if (relDocType.equals("CPR")) {
				rcvUnitId = "B.VENDEE_ID AS RCV_UNIT_ID";
				reqDate = "B.REQD_DATE";
				ordType = "NULL AS ORD_TYPE";
				endUnitId = "NULL AS END_UNIT_ID";
				
				column = "B.";
				table = "((CPR A INNER JOIN CPN B ON (A.CPN_NUM=B.CPN_NUM))" + 
						"INNER JOIN CPN_BXI C ON (C.CPN_NUM = B.CPN_NUM)) ";
			} else if (relDocType.equals("IBC")) {
				rcvUnitId = "A.UNIT_ID AS RCV_UNIT_ID";
				reqDate = "$IIF$(C.REQD_DATE IS NOT NULL, C.REQD_DATE, A.REQD_DATE) AS REQD_DATE";
				ordType = "A.ORD_TYPE";
				endUnitId = Global.UNKNOWN_ID + " AS END_UNIT_ID";
				
				column = "A.";
				table = "(IBC A INNER JOIN IBC_BXI C ON (A.IBC_NUM = C.IBC_NUM)) ";
			} else if (relDocType.equals("IRC")) {
				rcvUnitId = "A.UNIT_ID AS RCV_UNIT_ID";
				reqDate = "A.REQD_DATE";
				ordType = "NULL AS ORD_TYPE";
				endUnitId = Global.UNKNOWN_ID + " AS END_UNIT_ID";
				
				column = "A.";
				table = "(IRC A INNER JOIN IRC_BXI C ON (A.IRC_NUM = C.IRC_NUM)) ";
			} else if (relDocType.equals("TFN")) {
				rcvUnitId = "A.UNIT_ID AS RCV_UNIT_ID";
				reqDate = "A.REQD_DATE";
				ordType = "NULL AS ORD_TYPE";
				endUnitId = Global.UNKNOWN_ID + " AS END_UNIT_ID";
				
				column = "A.";
				table = "(TFN A INNER JOIN TFN_BXI C ON (A.TFN_NUM = C.TFN_NUM))";
			} else {
				throw new IllegalArgumentException();	
			}
			
			// Subquery A returns one row per document line, with null box counts turned into 0.
			// TASK_BOX comes back as 0 on every row.
			selectSql.append("SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, A.DOC_DATE, A.REQD_DATE, " + 
							"A.RCV_UNIT_ID, A.ORD_TYPE, D.UNIT_NUM AS RCV_UNIT_NUM, " + 
							"E.UNIT_NAME AS RCV_UNIT_NAME, A.PROD_CLS_ID, C.PROD_CLS_CODE, " +
						    "C.PROD_NAME, F.VENDER_ID, G.UNIT_CODE AS VENDER_CODE, R.UNIT_NUM AS VENDER_NUM, G.UNIT_NAME AS VENDER_NAME, " +
						    " A.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME," +
							"A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, " + 
							"A.UNIT_QTY, A.REQD_BOX, A.DELIV_BOX, C.SPEC_GRP_ID, " +
							"SUM(B.PACK_BOX) AS PACK_BOX, 0 AS TASK_BOX, A.EFFECTIVE, A.REMARKS, " + 
							"C.MFR_ID, C1.UNIT_CODE AS MFR_CODE, C1.UNIT_NAME AS MFR_NAME FROM (((((((((((SELECT " + 
							"A.UNIT_ID AS REL_DOC_UNIT_ID, A." + relDocType + "_NUM AS REL_DOC_NUM, " + 
							column + "DOC_DATE, " + column + "EFFECTIVE, " + rcvUnitId + ", " + 
							reqDate + ", " + ordType + ", " + endUnitId + ", C.PROD_CLS_ID, " + 
							"C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, " + 
							"$IIF$(C.BOX IS NULL,0, C.BOX) AS REQD_BOX, " + 
							"$IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) AS DELIV_BOX, " + 
							"C.REMARKS " +
							"FROM ");
			selectSql.append(table);
			selectSql.append(") A ");
			// B counts BOX rows per document and product key (class, colour, edition, EGN_STR)
			// over uncancelled notes of the same type. The outer join leaves PACK_BOX null for
			// lines with no boxes yet. For example, a line with REQD_BOX 10 and 4 counted boxes
			// stays listed, while one with 10 counted is filtered out below.
			selectSql.append("LEFT OUTER JOIN " +
							"(SELECT A.REL_DOC_UNIT_ID, " +
							"A.REL_DOC_NUM, " +
							"B.PROD_CLS_ID, " +
							"B.COLOR_ID, " +
							"B.EDITION, " +
							"B.EGN_STR, " +
							"COUNT(1) AS PACK_BOX " +
							"FROM BXN A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) " +
							"WHERE A.REL_DOC_TYPE = :BXN_REL_DOC_TYPE " +
							"AND A.CANCELLED = :BXN_CANCELLED " +
							"GROUP BY A.REL_DOC_UNIT_ID, " +
							"A.REL_DOC_NUM, " + 
							"B.PROD_CLS_ID, " +
							"B.COLOR_ID, " +
							"B.EDITION, " +
							"B.EGN_STR) B " +
							"ON (A.REL_DOC_UNIT_ID = B.REL_DOC_UNIT_ID AND A.REL_DOC_NUM = " +
							"B.REL_DOC_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION=B.EDITION AND A.EGN_STR = B.EGN_STR)) " +
							"INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
							"LEFT OUTER JOIN SYS_UNIT C1 ON (C.MFR_ID = C1.UNIT_ID)) " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.RCV_UNIT_ID = D.UNIT_ID AND A.REL_DOC_UNIT_ID = D.OWNER_ID)) " + 
							"LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID))" +
							"LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (A.RCV_UNIT_ID = T2.OWNER_ID AND A.END_UNIT_ID = T2.UNIT_ID)) " +
							"LEFT OUTER JOIN SYS_UNIT T ON (A.END_UNIT_ID = T.UNIT_ID))" +
							"LEFT OUTER JOIN UNIT_PROD_CLS F ON (F.UNIT_ID =:OWNER_ID AND F.PROD_CLS_ID = A.PROD_CLS_ID)) " +
							"LEFT OUTER JOIN SYS_UNIT G ON (F.VENDER_ID = G.UNIT_ID)) " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER R ON (F.UNIT_ID = R.OWNER_ID AND F.VENDER_ID = R.UNIT_ID)) ");
			
			// Only lines that still need boxes
			String whereClause = "(B.PACK_BOX IS NULL OR A.REQD_BOX > B.PACK_BOX) " +
								"AND A.EFFECTIVE = :EFFECTIVE ";
			// The binding further down repeats this exact test, so the placeholder is bound
			// exactly when the condition adds it.
			if (relDocNum != null && relDocNum.length() > 0) {
				whereClause += "AND A.REL_DOC_NUM = :REL_DOC_NUM ";
			}
			// A unit id of zero or less lists every document unit.
			if (relDocUnitId != null && relDocUnitId.compareTo(BigDecimal.ZERO) > 0) {
				whereClause += "AND A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID ";
			}
			// Repeats every non-aggregated selected column, as required by the SUM over PACK_BOX.
			String groupByClause = "A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, A.DOC_DATE, A.REQD_DATE, " + 
								   "A.ORD_TYPE, A.RCV_UNIT_ID, A.END_UNIT_ID, T2.UNIT_NUM, T.UNIT_NAME, D.UNIT_NUM, " + 
								   "E.UNIT_NAME, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, " + 
								   "C.MFR_ID, C1.UNIT_CODE, C1.UNIT_NAME, F.VENDER_ID, G.UNIT_CODE, R.UNIT_NUM, G.UNIT_NAME, A.COLOR_ID, A.EDITION, " +
								   "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " + 
								   "A.REQD_BOX, A.DELIV_BOX, A.EFFECTIVE, A.REMARKS ";

			// Default ordering by product class code, colour and edition; sortinfo is passed to
			// composeSql alongside it.
			String sortOrder = "C.PROD_CLS_CODE, A.COLOR_ID, A.EDITION";
				
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, selectSql.toString(), whereClause, groupByClause, "", sortOrder, sortinfo, mapping);
			// Only uncancelled ('F') notes of the listed type are counted, and only effective
			// ('T') lines are returned.
			statement.setString("BXN_CANCELLED", "F");
			statement.setString("EFFECTIVE", "T");
			statement.setString("BXN_REL_DOC_TYPE", relDocType);
			statement.setBigDecimal("OWNER_ID", ownerId);
			if (relDocNum != null && relDocNum.length() > 0) {
				statement.setString("REL_DOC_NUM", relDocNum);
			}
			if (relDocUnitId != null && relDocUnitId.compareTo(BigDecimal.ZERO) > 0) {
				statement.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			}		
			
			// Query rows go into the record set the caller supplied in resultHolder.
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);
			statement.close();

		} catch (Exception e) {
			// Any failure, including a rejected document type, becomes error text and a false
			// return.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
		return true;
	}

	/**
	 * args needs WAREH_ID, BOX_KIND and REL_DOC_TYPE, with optional LOC_ID and PROGRESS. condition
	 * must be a RecordSet of task rows. A non-null resultHolder receives one row per created note.
	 */
	public boolean generate(HashMap<String, Object> args, Object condition,
			VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
		throws RemoteException {
		
		try {
			
			BigDecimal warehId = (BigDecimal)args.get("WAREH_ID");
			// The warehouse is read for LOC_ADOPTED, which is copied to every note; when it is
			// true, LOC_ID is required.
			WarehouseHome wh = WaiterFactory.getWaiter(WarehouseHome.class);
			VariantHolder warehHolder = new VariantHolder();
			warehHolder.value = new TransientRecordSet();
			if (!wh.get(warehId, warehHolder, errorHolder))
				throw new Exception(errorHolder.value);
			String locAdopted = ((RecordSet)warehHolder.value).getRecord(0).getField("LOC_ADOPTED").getString();
			
			BigDecimal locId = (BigDecimal)args.get("LOC_ID");
			if (BoolStr.getBoolean(locAdopted) && locId == null)
				throw new IllegalArgumentException();
			
			String boxKind = (String)args.get("BOX_KIND");
			// Only box kinds AA and BA are accepted.
			if (boxKind == null || !(boxKind.equals("AA") || boxKind.equals("BA")))
				throw new IllegalArgumentException();
			
			String relDocType = (String)args.get("REL_DOC_TYPE");
			String progress = (String)args.get("PROGRESS");
			// PROGRESS defaults to PG.
			if (progress == null)
				progress = "PG";
			
			RecordSet tasky = (RecordSet)condition;
			BoxNoteHome boxNoteHome = WaiterFactory.getWaiter(BoxNoteHome.class);
			
			VariantHolder structureHolder = new VariantHolder();
			// getStructure fills three empty record sets. This code uses them in that order as the
			// note header, the product rows and the class-level item row. They are refilled and
			// cleared for each task.
			structureHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			if (!boxNoteHome.getStructure(structureHolder, errorHolder))
				throw new Exception(errorHolder.value);
			
			RecordSet bxnRecordSet = ((RecordSet[])structureHolder.value)[0];
			RecordSet boxRecordSet = ((RecordSet[])structureHolder.value)[1];
			RecordSet boxItemRecordSet = ((RecordSet[])structureHolder.value)[2];
			
			// Deltas carry the filled rows into BoxNoteHome.add and are emptied after every add.
			DeltaRecordSet bxnDrs = new DeltaRecordSet();
			DeltaRecordSet boxDrs = new DeltaRecordSet();
			DeltaRecordSet boxItemDrs = new DeltaRecordSet();
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Finds the products of the task's class, colour and edition whose spec has an
			// EGN_TBL_DTL row for the EGN_STR, with that row's QTY. The WHERE test on B.EGN_STR
			// keeps only products that have such a row.
			String sql = "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, B.QTY " +
						 "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) " +
						 "WHERE A.PROD_CLS_ID = :PROD_CLS_ID " +
						 "AND A.COLOR_ID = :COLOR_ID " +
						 "AND A.EDITION = :EDITION " +
						 "AND B.EGN_STR = :EGN_STR";
			// demx is reused for every task and is cleared before each query.
			RecordSet demx = new RecordSet();
			
			// Unit, note number and box code of every generated box note
			RecordFormat rf = new RecordFormat("@");
			rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
			rf.appendField(new RecordFieldFormat("BXN.BXN_NUM"));
			rf.appendField(new RecordFieldFormat("BXN.BOX_CODE"));
			RecordSet result = new RecordSet(rf);
			
			// For each task, one header row and one item row are appended, then one row per
			// matching product. TASK_BOX notes are then created from those rows, and all three
			// sets are cleared.
			for (int i = 0; i < tasky.recordCount(); i++) {
				
				Record taskRecord = tasky.getRecord(i);
				
				String sn = taskRecord.getField("REL_DOC_NUM").getString();
				
				// When a document type is given, each task must carry a document number; otherwise
				// the whole run fails and is rolled back in the catch.
				if (relDocType.length() > 0 && (sn == null || sn.length() == 0)) 
					throw new RemoteException();
				
				// BOX_RSN L, UID_ENABLED F and BXI_ENABLED T are fixed for every note; the other
				// fields come from args and the task row.
				Record bxnRecord = bxnRecordSet.append();
				bxnRecord.getField("WAREH_ID").setNumber(warehId);
				bxnRecord.getField("BOX_RSN").setString("L");
				bxnRecord.getField("UID_ENABLED").setString("F");
				bxnRecord.getField("LOC_ID").setNumber(locId);
				bxnRecord.getField("BOX_KIND").setString(boxKind);
				bxnRecord.getField("BXI_ENABLED").setString("T");
				bxnRecord.getField("LOC_ADOPTED").setString(locAdopted);
				bxnRecord.getField("REL_DOC_TYPE").setString(relDocType);
				bxnRecord.getField("REL_DOC_NUM").setString(sn);
				bxnRecord.getField("REL_DOC_UNIT_ID").setNumber(taskRecord.getField("REL_DOC_UNIT_ID").getNumber());
				bxnRecord.getField("COLOR_ID").setNumber(taskRecord.getField("COLOR_ID").getNumber());
				String edition = taskRecord.getField("EDITION").getString();
				bxnRecord.getField("EDITION").setString(edition);
				bxnRecord.getField("SAT_ID").setNumber(taskRecord.getField("SAT_ID").getNumber());
				bxnRecord.getField("PROD_CLS_ID").setNumber(taskRecord.getField("PROD_CLS_ID").getNumber());
				bxnRecord.getField("PROGRESS").setString(progress);
				bxnRecord.getField("EGN_STR").setString(taskRecord.getField("EGN_STR").getString());
				bxnRecord.getField("REMARKS").setString(taskRecord.getField("REMARKS").getString());
				
				// This item row's values also bind the product query below.
				Record boxRecord = boxItemRecordSet.append();
				boxRecord.getField("PROD_CLS_ID").setNumber(taskRecord.getField("PROD_CLS_ID").getNumber());
				boxRecord.getField("COLOR_ID").setNumber(taskRecord.getField("COLOR_ID").getNumber());
				boxRecord.getField("EDITION").setString(edition);
				boxRecord.getField("SAT_ID").setNumber(taskRecord.getField("SAT_ID").getNumber());
				boxRecord.getField("EGN_STR").setString(taskRecord.getField("EGN_STR").getString());
				
				// The statement is prepared again for each task because it is closed after each
				// query.
				statement.prepare(sql);
				statement.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
				statement.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
				statement.setString("EDITION", boxRecord.getField("EDITION").getString());
				statement.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
				
				demx.clear();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), demx);
				statement.close();
				
				// One product row is added per product found; when none match, notes are still
				// created without product rows.
				for (int j = 0; j < demx.recordCount(); j++) {
					Record demxRecord = boxRecordSet.append();
					Record r = demx.getRecord(j);
					demxRecord.getField("PROD_ID").setNumber(r.getField("PROD_ID").getNumber());
					demxRecord.getField("COLOR_ID").setNumber(r.getField("COLOR_ID").getNumber());
					demxRecord.getField("EDITION").setString(r.getField("EDITION").getString());
					demxRecord.getField("SPEC_ID").setNumber(r.getField("SPEC_ID").getNumber());
					demxRecord.getField("QTY").setNumber(r.getField("QTY").getNumber());
					r.post();
				}
				
				// This count drives the note loop. For example, TASK_BOX 3 gives three add calls
				// with identical rows and three result rows; a value of 0 or less creates none.
				int taskBox = taskRecord.getField("TASK_BOX").getNumber().intValue();
				
				VariantHolder resultHolder1 = new VariantHolder();
				resultHolder1.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};
				VariantHolder resultHolder2 = new VariantHolder();
				
				// One box note per task box
				for (int n = 0; n < taskBox; n++) {
					// The structure sets are not cleared inside this loop, so every iteration
					// sends the same header, product and item rows.
					RecordSetHelper.saveToDeltaRecordSet(bxnRecordSet, bxnDrs);
					RecordSetHelper.saveToDeltaRecordSet(boxRecordSet, boxDrs);
					RecordSetHelper.saveToDeltaRecordSet(boxItemRecordSet, boxItemDrs);
				
					// add reports the unit id at index 0 and the note number at index 1 of
					// resultHolder2's array.
					if (!boxNoteHome.add(null,
			                			 new DeltaRecordSet[] {bxnDrs, boxDrs, boxItemDrs},
			                			 resultHolder2,
			                			 null,
			                			 errorHolder))
						throw new Exception(errorHolder.value);
					
					// Result rows are built only when the caller asked for them. BOX_CODE is read
					// from the header delta after add returns and before it is cleared.
					if (resultHolder != null) {
						Record sustainedRecord = result.append();
						sustainedRecord.getField("UNIT_ID").setNumber(new BigDecimal(((Object[])resultHolder2.value)[0].toString()));
						sustainedRecord.getField("BXN_NUM").setString(((Object[])resultHolder2.value)[1].toString());
						sustainedRecord.getField("BOX_CODE").setString(bxnDrs.getNewRecord(0).getField("BOX_CODE").getString());
						sustainedRecord.post();
					}
					// Emptying the deltas lets the next saveToDeltaRecordSet start fresh instead
					// of carrying rows from the previous note.
					bxnDrs.clear();
					boxDrs.clear();
					boxItemDrs.clear();
					result.post();
				}
				
				// Clearing here keeps the next task's rows from mixing with this task's rows.
				bxnRecordSet.clear();
				boxRecordSet.clear();
				boxItemRecordSet.clear();
			}
			
			if (resultHolder != null)
				resultHolder.value = result;
			
		} catch (Exception e) {
			// Earlier add calls in this run may already have written notes, so the transaction is
			// marked for rollback before the error is reported.
			TxUnit.setRollback();
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
		
		return true;
	}

}
