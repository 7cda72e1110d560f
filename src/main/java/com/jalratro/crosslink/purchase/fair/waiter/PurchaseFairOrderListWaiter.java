/*
 * Lists and saves the order lines of a purchase fair for the session's owner unit. list builds one
 * SQL statement in layers. documents() gives, per document type, the ordered and the
 * not-yet-ordered product lines. list wraps that union, joins the product, class, category, wave,
 * colour and unit tables, adds grouping and ordering for the chosen levels, and narrows rows by
 * the warehouse and brand privileges. flush goes the other way: it splits the screen's delta by
 * document, numbers new lines, and hands each document to its intent waiter. Both read OWNER_ID
 * from the session context; flush replaces it for each document and puts it back afterwards.
 */
package com.jalratro.crosslink.purchase.fair.waiter;

import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.purchase.fair.homeintf.PurchaseFairHome;
import com.jalratro.crosslink.purchase.fair.homeintf.PurchaseFairOrderListHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The order list of a purchase fair (TFR): the buyer-side mirror of SalesFairOrderListWaiter.
 * The documents are the purchase intents (PUI over PSI and PSI_DTL) and the internal intents
 * (IBI, IBI_DTL) of the fair made by the session owner and, when the fair has a unit hierarchy,
 * by its lower participants ('VE'); each line of the fair's products (TFR_DTL expanded to
 * PRODUCT) is listed with the quantities ordered, or with no quantity ("absent") when not
 * ordered yet. flush writes the changed lines back through the intents' own waiters.
 */
public class PurchaseFairOrderListWaiter implements PurchaseFairOrderListHome {

	/**
	 * Groups the changed lines by document (DOC_TYPE, DOC_UNIT_ID, DOC_NUM) and modifies each
	 * document through PurchaseIntentHome (PUI) or InternalIntentHome (IBI) as its own unit,
	 * under a passkey. A line whose quantity is cleared is deleted, one whose quantity is first
	 * given is added. reversal gets the saved changes.
	 */
	@Override
	public boolean flush(String tfrNum, Object param, Object delta, VariantHolder<Object> reversal,
			VariantHolder<String> message) throws RemoteException {
		// The session's owner is kept so that it can be put back after each document is saved
		// under its own unit.
		BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
		// Remembered so that the finally revokes the passkey only when this call granted it; a
		// caller that already held one keeps it.
		boolean passkeyHeld = sysUserPa.hasPasskey();
		try {
			// Granted inside the try, so the finally revokes it on every exit, including the early
			// return on a null delta.
			sysUserPa.grantPasskey();
			DeltaRecordSet changes = (DeltaRecordSet) delta;
			// A null delta means nothing to save: true is returned and reversal.value is left as
			// it was.
			if (changes == null)
				return true;
			// LinkedHashMap keeps the documents in the order their first changed line appears, so
			// they are saved in that order.
			LinkedHashMap<String, DeltaRecordSet> documents = new LinkedHashMap<String, DeltaRecordSet>();
			for (int j = 0; j < changes.recordCount(); j++) {
				Record rec = changes.getNewRecord(j);
				// The key joins type, number and unit id with ';', for example "PUI;P0001;12". The
				// second loop splits it back in that order: [0] type, [1] number, [2] unit id.
				String docKey = rec.getField("DOC_TYPE").getString() + ";"
						+ rec.getField("DOC_NUM").getString() + ";"
						+ rec.getField("DOC_UNIT_ID").getNumber();
				DeltaRecordSet lines = documents.get(docKey);
				if (lines == null)
					documents.put(docKey, lines = new DeltaRecordSet(changes.getFormat()));
				// The states used here are 1 for an added line, 2 for a modified one and 3 for a
				// deleted one.
				int state = changes.getState(j);
				Record newRec = (Record) rec.clone();
				Record oldRec = null;
				// A modified row on the screen can stand for a line not stored yet, or for one
				// that must go; the QTY of the old and new records decides. Old null and new 5
				// becomes an add (1). Old 5 and new null becomes a delete (3). 5 to 7 stays a
				// modify (2).
				if (state == 2) {
					oldRec = (Record) changes.getOldRecord(j).clone();
					boolean oldNull = oldRec.getField("QTY").isNull();
					boolean newNull = newRec.getField("QTY").isNull();
					if (!oldNull && newNull)
						state = 3;
					else if (oldNull && !newNull)
						state = 1;
				}
				int id = changes.getRecordId(j);
				// Only a modify keeps both records. A delete made from a cleared QTY carries the
				// old record, since the new one has no quantity. Every other row carries the new
				// record, with no old one.
				if (state == 2)
					lines.append(id, state, newRec, oldRec);
				else
					lines.append(id, state, oldRec != null && state == 3 ? oldRec : newRec, null);
			}
			for (java.util.Map.Entry<String, DeltaRecordSet> document : documents.entrySet()) {
				String[] keyParts = document.getKey().split(";");
				String docType = keyParts[0];
				// The intent waiters are keyed by unit id first, then document number.
				Object[] docKey = { new BigDecimal(keyParts[2]), keyParts[1] };
				// Any document type other than IBI goes to PurchaseIntentHome.
				EntityWaiter intent = docType.equals("IBI")
						? (EntityWaiter) WaiterFactory.getWaiter(InternalIntentHome.class)
						: (EntityWaiter) WaiterFactory.getWaiter(PurchaseIntentHome.class);
				try {
					// Each document is saved as the unit it belongs to.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", docKey[0]);
					// get is given three slots, but only the first holds a set to fill; the header
					// read into it is what is sent back below.
					VariantHolder<Object> holder = new VariantHolder<Object>(new RecordSet[] {
							new RecordSet(), null, null });
					// A failed read or save throws with the message text. One failing document
					// therefore ends the whole flush, and the catch marks the transaction for
					// rollback.
					if (!intent.get(docKey, holder, message))
						throw new Exception(message.value);
					RecordSet header = ((RecordSet[]) holder.value)[0];
					// Numbered before modify, so that added lines reach the intent waiter with a
					// LINE_NUM.
					numberNewLines(docType, docKey, document.getValue());
					// The header is sent unchanged, as a modified row, so the intent recounts its
					// totals.
					DeltaRecordSet headerDelta = new DeltaRecordSet();
					// clear gives the empty delta the header's format before the row is appended.
					headerDelta.clear(header.getFormat());
					// Row id 0 with state 2 and identical old and new records.
					headerDelta.append(0, 2, (Record) header.getRecord(0).clone(),
							(Record) header.getRecord(0).clone());
					// modify takes three delta sets: the header, this document's lines, and an
					// empty third set.
					if (!intent.modify(docKey, new DeltaRecordSet[] { headerDelta,
							document.getValue(), new DeltaRecordSet() },
							new VariantHolder<Object>(), new VariantHolder<Object>(), message))
						throw new Exception(message.value);
				} finally {
					// Restored in a finally, so a failed document does not leave the session
					// working as another unit.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				}
			}
			// reversal gets the incoming delta as the screen sent it, not the per-document sets
			// built above.
			DeltaRecordSet saved = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(changes, saved);
			reversal.value = saved;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rolls back what earlier documents of this call already saved, as well as the failing
			// one.
			TxUnit.setRollback();
			return false;
		} finally {
			// Revoked only when the passkey was not already held on entry.
			if (!passkeyHeld)
				sysUserPa.revokePasskey();
		}
	}

	/**
	 * Lines first ordered here (products listed as absent) have no line number: they get the
	 * numbers after the document's last one.
	 */
	private static void numberNewLines(String docType, Object[] docKey, DeltaRecordSet lines)
			throws Exception {
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		// IBI lines sit directly in IBI_DTL. A PUI's lines sit in PSI_DTL, reached through the
		// PUI's PSI_NUM.
		stmt.prepare(docType.equals("IBI")
				? "SELECT MAX(LINE_NUM) AS LINE_NUM FROM IBI_DTL WHERE UNIT_ID = :UNIT_ID AND "
						+ "IBI_NUM = :DOC_NUM"
				: "SELECT MAX(B.LINE_NUM) AS LINE_NUM FROM PUI A INNER JOIN PSI_DTL B ON "
						+ "(A.PSI_NUM = B.PSI_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :DOC_NUM");
		stmt.setBigDecimal("UNIT_ID", (BigDecimal) docKey[0]);
		stmt.setString("DOC_NUM", (String) docKey[1]);
		java.sql.ResultSet rs = stmt.executeQuery();
		// MAX gives NULL for a document with no lines, so numbering then starts at 1.
		BigDecimal last = rs.next() && rs.getBigDecimal("LINE_NUM") != null
				? rs.getBigDecimal("LINE_NUM") : BigDecimal.ZERO;
		stmt.close();
		// Only added rows without a LINE_NUM are numbered, in the order they sit in the set. With
		// a last line of 7, two such rows get 8 and 9, and an added row that already has a number
		// keeps it.
		for (int i = 0; i < lines.recordCount(); i++) {
			if (lines.getState(i) == 1 && lines.getNewRecord(i).getField("LINE_NUM").isNull()) {
				last = last.add(BigDecimal.ONE);
				lines.getNewRecord(i).getField("LINE_NUM").setNumber(last);
			}
		}
	}

	/**
	 * param: DOC_TYPE ("PUI;IBI", "PUI;", ";IBI"), BXI_ENABLED ("F"; box assortments are not
	 * listed, the screen keeps that choice hidden), ABSENT_PRODUCT_INCLUDED and
	 * CANCELLED_PRODUCT_INCLUDED ("T", "F" or "" for both); cond: DOC (COMPANY, RCV_WAREH or DOC:
	 * the document level the rows are summed to) and PRODUCT (PRODUCT, PROD_CLS, PROD_CAT,
	 * PROD_CAT@n, PROD_COLOR, PROD_SPEC, BRAND or nothing: the product level); baseRow: the
	 * screen's conditions on the listed columns. Rows are limited to the warehouses of
	 * PURCHASE_FAIR_ORDER_LIST and to the user's brands.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean list(String tfrNum, Object param, Object cond, Object baseRow,
			VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			// Runs first and inside the try, so any exception it throws comes back as false, with
			// its text in message.
			AttributeJudger.checkEnabled("PURCHASE.FAIR");
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			HashMap<String, Object> filter = (HashMap<String, Object>) param;
			// A true BXI_ENABLED is refused outright; the query below also binds BXI_ENABLED to
			// 'F'.
			if (BoolStr.getBoolean((String) filter.get("BXI_ENABLED")))
				throw new IllegalArgumentException("Box-assortment order lists are not offered.");
			String cancelled = (String) filter.get("CANCELLED_PRODUCT_INCLUDED");
			// Turns the flag into the SQL list tested against TFR_DTL.CANCELLED. A true flag gives
			// 'T', any other non-empty value 'F', and null or empty keeps both with 'T','F'.
			cancelled = cancelled != null && cancelled.length() > 0
					? (BoolStr.getBoolean(cancelled) ? "'T'" : "'F'") : "'T','F'";
			String absent = (String) filter.get("ABSENT_PRODUCT_INCLUDED");
			// DOC_TYPE must be present. Java's split drops trailing empty strings, so "PUI;" gives
			// just PUI, while ";IBI" gives an empty item and IBI.
			List<String> docTypes = Arrays.asList(((String) filter.get("DOC_TYPE")).split(";"));
			HashMap<String, Object> ranking = (HashMap<String, Object>) cond;
			String docGroup = (String) ranking.get("DOC");
			String prodGroup = (String) ranking.get("PRODUCT");

			// Passed with baseRow to ProvideHelper.composeSql, this map ties each output column
			// name to the SQL expression behind it. COMPANY_* and DOC_UNIT_* both map to V1,
			// because the inner query gives the document unit as COMPANY_ID.
			HashMap<String, Object> columnMap = new HashMap<String, Object>();
			columnMap.put("DOC_TYPE", "A1.DOC_TYPE");
			columnMap.put("DOC_UNIT_ID", "A1.DOC_UNIT_ID");
			columnMap.put("DOC_UNIT_CODE", "V1.UNIT_CODE");
			columnMap.put("DOC_UNIT_NAME", "V1.UNIT_NAME");
			columnMap.put("DOC_NUM", "A1.DOC_NUM");
			columnMap.put("PROGRESS", "A1.PROGRESS");
			columnMap.put("COMPANY_ID", "A1.COMPANY_ID");
			columnMap.put("COMPANY_CODE", "V1.UNIT_CODE");
			columnMap.put("COMPANY_NAME", "V1.UNIT_NAME");
			columnMap.put("VENDEE_ID", "A1.VENDEE_ID");
			columnMap.put("VENDER_ID", "A1.VENDER_ID");
			columnMap.put("DELIV_WAREH_ID", "A1.DELIV_WAREH_ID");
			columnMap.put("RCV_WAREH_ID", "A1.RCV_WAREH_ID");
			columnMap.put("RCV_WAREH_NUM", "V4.UNIT_NUM");
			columnMap.put("RCV_WAREH_NAME", "V3.UNIT_NAME");
			columnMap.put("PROD_ID", "A1.PROD_ID");
			columnMap.put("PROD_CODE", "E.PROD_CODE");
			columnMap.put("PROD_NAME", "F.PROD_NAME");
			columnMap.put("PROD_CLS_ID", "E.PROD_CLS_ID");
			columnMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
			columnMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
			columnMap.put("BRAND_ID", "F.BRAND_ID");
			columnMap.put("COLOR_ID", "A1.COLOR_ID");
			columnMap.put("SPEC_ID", "E.SPEC_ID");
			columnMap.put("EDITION", "A1.EDITION");
			columnMap.put("EGN_STR", "A1.EGN_STR");

			// 0 means no category level was chosen; catLevel throws for a level below 1.
			int prodCatSecLevel = 0;
			if (prodGroup.startsWith("PROD_CAT@")) {
				prodCatSecLevel = catLevel(prodGroup);
			}
			// Extra product class fields the fair lists (TRADE_FAIR_ORDER_PROPERTY_FIELDS, entry
			// PROD_CLS: fields joined by '+', PROD_CAT_ID@n for a level of the category).
			String prodClsStr = "";
			String prodClsGroupStr = "";
			// For example, "PROD_CLS=SEASON+PROD_CAT_ID@2" adds "F.SEASON" and
			// "$SUBSTR$(F.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2" to the select, adds the bare
			// expressions to the grouping, and adds both names to columnMap. Entries for other
			// keys are skipped, and each added piece starts with ", ".
			String paramVal = WaiterFactory.getWaiter(SysParameterHome.class)
					.getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
			for (String fieldVal : paramVal.split(";")) {
				String[] fields = fieldVal.split("=");
				if (fields.length < 2 || !fields[0].equalsIgnoreCase("PROD_CLS"))
					continue;
				for (String val : fields[1].split("\\+")) {
					if (val.startsWith("PROD_CAT_ID@")) {
						int level = catLevel(val);
						String expr = "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ")";
						prodClsStr += ", " + expr + " AS PROD_CAT_ID_" + level;
						prodClsGroupStr += ", " + expr;
						columnMap.put("PROD_CAT_ID_" + level, expr);
					} else {
						prodClsStr += ", F." + val;
						prodClsGroupStr += ", F." + val;
						columnMap.put(val, "F." + val);
					}
				}
			}

			// Product columns and grouping of the chosen product level
			String prodSql, attrSql, prodOrderBy;
			// Shared by the PROD_COLOR and PROD_SPEC levels, which add only the colour or the spec
			// column.
			String productCols = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, "
					+ "F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, ";
			// For each product level, prodSql is the select list (including aliases), attrSql the
			// same columns without aliases for GROUP BY, and prodOrderBy the sort.
			if (prodGroup.equals("PRODUCT")) {
				prodSql = "A1.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, "
						+ "F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID, "
						+ "E.SPEC_ID, E.EDITION ";
				attrSql = prodSql + prodClsGroupStr;
				prodSql += prodClsStr;
				prodOrderBy = "E.PROD_CODE";
			} else if (prodGroup.equals("PROD_CLS")) {
				prodSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, "
						+ "F.BRAND_ID, F.SPEC_GRP_ID ";
				attrSql = prodSql + prodClsGroupStr;
				prodSql += prodClsStr;
				prodOrderBy = "F.PROD_CLS_CODE";
			} else if (prodGroup.equals("PROD_CAT")) {
				// Category rows count the distinct classes and the distinct
				// class-plus-colour-prefix pairs. The average price is total value over total
				// quantity, with a zero quantity counted as 1. For example, lines with quantities
				// 0 and 4 and values 0 and 40 give 40/5 = 8.
				prodSql = "F.PROD_CAT_ID, COUNT(DISTINCT F.PROD_CLS_CODE) AS CLS_QTY, "
						+ "COUNT(DISTINCT F.PROD_CLS_CODE $+$ ($SUBSTR$(J.COLOR_CODE, 1, 3))) AS "
						+ "CLS_COLOR_QTY, SUM(A1.VAL)/SUM($IIF$(A1.QTY = 0, 1, A1.QTY)) AS AVG_UNIT_PRICE ";
				attrSql = "F.PROD_CAT_ID";
				prodOrderBy = "F.PROD_CAT_ID";
			} else if (prodGroup.startsWith("PROD_CAT@")) {
				String expr = "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSecLevel + ")";
				prodSql = expr + " AS PROD_CAT_ID_" + prodCatSecLevel;
				attrSql = expr;
				prodOrderBy = expr;
			} else if (prodGroup.equals("PROD_COLOR") || prodGroup.equals("PROD_SPEC")) {
				String extra = prodGroup.equals("PROD_COLOR") ? "E.COLOR_ID " : "E.SPEC_ID ";
				prodSql = productCols + extra;
				attrSql = prodSql + prodClsGroupStr;
				prodSql += prodClsStr;
				prodOrderBy = "F.PROD_CLS_CODE, " + extra;
			} else if (prodGroup.equals("BRAND")) {
				prodSql = attrSql = prodOrderBy = "F.BRAND_ID";
			} else {
				// Any other level, or none, selects no product columns, so rows are summed at the
				// document levels only.
				prodSql = attrSql = prodOrderBy = "";
			}

			// Document columns: company, then receiving warehouse, then document, down to the
			// chosen level.
			String companyCol = "", attrCol = "", outOrderBy = "";
			// Levels are added in order and the loop stops after the chosen one. DOC therefore
			// also carries the company and warehouse columns, RCV_WAREH carries the company
			// columns, and an unmatched docGroup ends up with all three.
			for (String doc : new String[] { "COMPANY", "RCV_WAREH", "DOC" }) {
				String sep = companyCol.length() > 0 ? "," : "";
				if (doc.equals("COMPANY")) {
					companyCol = "A1.COMPANY_ID, V1.UNIT_CODE AS COMPANY_CODE, V1.UNIT_NAME AS "
							+ "COMPANY_NAME, A1.VENDEE_ID, A1.VENDER_ID";
					attrCol = "A1.COMPANY_ID, V1.UNIT_CODE, V1.UNIT_NAME, A1.VENDEE_ID, A1.VENDER_ID";
					outOrderBy = "V1.UNIT_CODE";
				} else if (doc.equals("RCV_WAREH")) {
					companyCol += sep + "A1.RCV_WAREH_ID, V4.UNIT_NUM AS RCV_WAREH_NUM, "
							+ "V3.UNIT_NAME AS RCV_WAREH_NAME";
					attrCol += sep + "A1.RCV_WAREH_ID, V4.UNIT_NUM, V3.UNIT_NAME";
					outOrderBy += sep + "V4.UNIT_NUM";
				} else {
					companyCol += sep + "A1.DOC_TYPE, A1.DOC_UNIT_ID, V1.UNIT_CODE AS DOC_UNIT_CODE, "
							+ "V1.UNIT_NAME AS DOC_UNIT_NAME, A1.DOC_NUM, A1.PROGRESS, A1.DELIV_WAREH_ID";
					attrCol += sep + "A1.DOC_TYPE, A1.DOC_UNIT_ID, V1.UNIT_CODE, V1.UNIT_NAME, "
							+ "A1.DOC_NUM, A1.PROGRESS, A1.DELIV_WAREH_ID";
					outOrderBy += sep + "A1.DOC_TYPE, V1.UNIT_NAME, A1.DOC_NUM";
				}
				if (docGroup.equals(doc))
					break;
			}
			// attrSelect ends with ", " when anything precedes it, so the line or aggregate
			// columns below append directly.
			String attrSelect = companyCol + (companyCol.length() == 0 ? "" : ", ") + prodSql
					+ (prodSql.length() == 0 ? "" : ", ");
			String outGroupBy = attrCol;
			if (attrSql.length() > 0)
				outGroupBy += (outGroupBy.length() == 0 ? "" : ", ") + attrSql;
			if (prodOrderBy.length() > 0)
				outOrderBy += (outOrderBy.length() == 0 ? "" : ", ") + prodOrderBy;
			// Only the finest level on both axes lists raw lines. Every other combination sums
			// values and quantities per group and takes MAX of the rest.
			if (docGroup.equals("DOC") && prodGroup.equals("PRODUCT")) {
				// One row per line: no grouping.
				attrSelect += "A1.UNIT_PRICE, A1.DISC_RATE, A1.FNL_PRICE, A1.TAX_RATE, "
						+ "A1.MK_UNIT_PRICE, A1.VAL, A1.TAX, A1.MKV, A1.ROW_NUM, A1.QTY, A1.WAVE_NUM, "
						+ "A1.WAVE_PGP_NUM, A1.PGP_NAME AS WAVE_PGP_NAME, I.FROM_DATE, I.TO_DATE, "
						+ "A1.CANCELLED, A1.LINE_NUM, A1.REQD_DATE, A1.REMARKS ";
				outGroupBy = "";
			} else {
				// Prices and wave data take MAX within a group, so a group with mixed prices shows
				// the highest one.
				attrSelect += "MAX(A1.WAVE_NUM) AS WAVE_NUM, MAX(A1.WAVE_PGP_NUM) AS WAVE_PGP_NUM, "
						+ "MAX(A1.PGP_NAME) AS WAVE_PGP_NAME, MAX(I.FROM_DATE) AS FROM_DATE, "
						+ "MAX(I.TO_DATE) AS TO_DATE, MAX(A1.CANCELLED) AS CANCELLED, "
						+ "MAX(A1.UNIT_PRICE) AS UNIT_PRICE, MAX(A1.DISC_RATE) AS DISC_RATE, "
						+ "MAX(A1.FNL_PRICE) AS FNL_PRICE, MAX(A1.TAX_RATE) AS TAX_RATE, "
						+ "MAX(A1.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A1.TAX) AS TAX, "
						+ "SUM(A1.MKV) AS MKV, SUM(A1.VAL) AS VAL, SUM(A1.QTY) AS QTY ";
			}

			// The fair's unit hierarchy: without one only the owner's purchase intents are listed.
			VariantHolder<Object> fairHolder = new VariantHolder<Object>(new TransientRecordSet());
			if (!WaiterFactory.getWaiter(PurchaseFairHome.class).get(tfrNum,
					fairHolder, message))
				throw new Exception(message.value);
			RecordSet fair = (RecordSet) fairHolder.value;
			// A fair that reads back empty is treated like one without a hierarchy.
			String unitHierId = fair.recordCount() > 0
					? fair.getRecord(0).getField("UNIT_HIER_ID").getString() : "";
			// The %s is filled in below with the condition on document units. PUI also admits
			// progress CL, while IBI does not.
			String pui = documents("PUI", cancelled, absent) + " WHERE %s AND A1.PROGRESS IN "
					+ "('PG','CN','CK','CL')";
			String ibi = documents("IBI", cancelled, absent) + " WHERE %s AND A1.PROGRESS IN "
					+ "('PG','CN','CK')";
			String docSql;
			// Without a hierarchy, only the owner's own PUI is listed and IBI is ignored. A
			// DOC_TYPE without PUI returns true with result untouched.
			if (unitHierId == null || unitHierId.trim().length() == 0) {
				if (!docTypes.contains("PUI"))
					return true;
				docSql = String.format(pui, "(A1.DOC_UNIT_ID = " + ownerId + ")");
			} else {
				VariantHolder<Object> branch = new VariantHolder<Object>(new TransientRecordSet());
				if (!WaiterFactory.getWaiter(SysUnitHierarchyHome.class)
						.getBranch(unitHierId, ownerId, new String[] { "VE" }, branch, message))
					throw new Exception(message.value);
				// For example, owner 10 with lower units 21 and 22 gives "(A1.DOC_UNIT_ID = 10 OR
				// A1.DOC_UNIT_ID = 21 OR A1.DOC_UNIT_ID = 22)".
				StringBuilder units = new StringBuilder("(A1.DOC_UNIT_ID = " + ownerId);
				RecordSet lower = (RecordSet) branch.value;
				for (int i = 0; i < lower.recordCount(); i++)
					units.append(" OR A1.DOC_UNIT_ID = ").append(
							lower.getRecord(i).getField("UNIT_ID").getNumber());
				units.append(")");
				boolean withIbi = docTypes.contains("IBI");
				// PUI is also listed when DOC_TYPE names neither type, so docSql is never empty
				// here. "PUI;IBI" unions both types, and ";IBI" gives IBI alone.
				boolean withPui = docTypes.contains("PUI") || !withIbi;
				docSql = (withPui ? String.format(pui, units) : "")
						+ (withPui && withIbi ? " UNION ALL " : "")
						+ (withIbi ? String.format(ibi, units) : "");
			}
			// This layer fixes the column set of the documents() union and repeats the document
			// unit as COMPANY_ID for the company level.
			String sql = "SELECT TFR_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DOC_UNIT_ID AS COMPANY_ID, "
					+ "DELIV_WAREH_ID, RCV_WAREH_ID, VENDER_ID, VENDEE_ID, WAVE_NUM, CANCELLED, "
					+ "BXI_ENABLED, PROGRESS, DOC_CANCELLED, SUSPENDED, PROD_CLS_ID, PROD_ID, COLOR_ID, "
					+ "LINE_NUM, ROW_NUM, REQD_DATE, UNIT_PRICE, TAX_RATE, FNL_PRICE, DISC_RATE, "
					+ "MK_UNIT_PRICE, QTY, VAL, TAX, MKV, REMARKS, WAVE_PGP_NUM, PGP_NUM, PGP_NAME "
					+ "FROM (" + docSql + ") A1";
			// The left joins keep lines whose product, class or unit rows are missing. PROD_CAT is
			// matched at the chosen category level, and TFR_WAVE only on its rows for
			// Global.GLOBAL_ID.
			sql = "SELECT " + attrSelect + "FROM ((((((((((" + sql + ") A1 "
					+ "LEFT OUTER JOIN PRODUCT E ON (A1.PROD_ID = E.PROD_ID)) "
					+ "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN PROD_CAT G ON ("
					+ (prodCatSecLevel > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSecLevel + ")"
							: "F.PROD_CAT_ID") + " = G.PROD_CAT_ID)) "
					+ "LEFT OUTER JOIN TFR_WAVE I ON (A1.TFR_NUM = I.TFR_NUM AND A1.WAVE_NUM = "
					+ "I.WAVE_NUM AND A1.WAVE_PGP_NUM = I.WAVE_PGP_NUM AND I.SW_NUM = "
					+ Global.GLOBAL_ID + ")) "
					+ "LEFT OUTER JOIN COLOR J ON (E.COLOR_ID = J.COLOR_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT V1 ON (A1.DOC_UNIT_ID = V1.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER V2 ON (A1.DOC_UNIT_ID = V2.OWNER_ID AND "
					+ "A1.VENDER_ID = V2.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT V3 ON (A1.RCV_WAREH_ID = V3.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER V4 ON (A1.VENDEE_ID = V4.OWNER_ID AND "
					+ "A1.RCV_WAREH_ID = V4.UNIT_ID)) ";

			// DOC_CANCELLED, SUSPENDED and BXI_ENABLED are all bound to 'F' below.
			StringBuilder where = new StringBuilder("A1.TFR_NUM = :TFR_NUM AND A1.DOC_CANCELLED = "
					+ ":CANCELLED AND A1.SUSPENDED = :SUSPENDED AND A1.BXI_ENABLED = :BXI_ENABLED");
			VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehIds = new VariantHolder<BigDecimal[]>();
			// A true unlimited lifts the warehouse limit. Otherwise only the listed receiving
			// warehouses pass, and an empty list becomes IN (NULL), which matches no row.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
					"PURCHASE_FAIR_ORDER_LIST", unlimited, warehIds, message))
				throw new Exception(message.value);
			if (!unlimited.value.booleanValue())
				where.append(" AND (A1.RCV_WAREH_ID IN (").append(join(warehIds.value, ""))
						.append("))");
			VariantHolder<Object> brandIds = new VariantHolder<Object>();
			// The same unlimited holder is reused for brands. Lines whose class has no brand
			// always pass, and an empty brand list leaves only those lines.
			if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(
					null, unlimited, brandIds, message))
				throw new Exception(message.value);
			if (!unlimited.value.booleanValue()) {
				String[] ids = (String[]) brandIds.value;
				where.append(ids.length > 0 ? " AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN ("
						+ join(ids, "'") + "))" : " AND (F.BRAND_ID IS NULL)");
			}

			NamedStatement cs = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(cs, sql, where.toString(), outGroupBy, "", outOrderBy,
					baseRow, columnMap);
			cs.setString("TFR_NUM", tfrNum);
			cs.setString("CANCELLED", "F");
			cs.setString("SUSPENDED", "F");
			cs.setString("BXI_ENABLED", "F");
			// Rows are loaded into the set the caller placed in result.value, so result must
			// already hold a RecordSet.
			RecordSetHelper.loadFromResultSet(cs.executeQuery(), (RecordSet) result.value);
			cs.close();
			return true;
		} catch (Exception e) {
			// Unlike flush, a failure here is only reported through message; no rollback is
			// requested.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The lines of the fair's products in the documents of one type (PUI or IBI): the ordered
	 * lines, or (absent 'T') the products not ordered yet at the class's list price, or (absent
	 * '') both. Participant groups come from TFR_PTP ('VE', by the buying unit).
	 */
	private static String documents(String docType, String cancelled, String absent) {
		// One header row per document, carrying the fair, warehouses, parties, progress and the
		// cancel and suspend flags. For IBI the unit stands as both vender and vendee, and for PUI
		// these values come from its PSI.
		String docs = docType.equals("IBI")
				? "(SELECT UNIT_ID, IBI_NUM AS DOC_NUM, TFR_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, "
						+ "UNIT_ID AS VENDER_ID, UNIT_ID AS VENDEE_ID, BXI_ENABLED, PROGRESS, "
						+ "CANCELLED, SUSPENDED FROM IBI)"
				: "(SELECT A.UNIT_ID, A.PUI_NUM AS DOC_NUM, B.TFR_NUM, B.DELIV_WAREH_ID, "
						+ "B.RCV_WAREH_ID, B.VENDER_ID, B.VENDEE_ID, B.BXI_ENABLED, B.PROGRESS, "
						+ "B.CANCELLED, A.SUSPENDED FROM (PUI A INNER JOIN PSI B ON "
						+ "(A.PSI_NUM = B.PSI_NUM)))";
		String lines = docType.equals("IBI")
				? "(SELECT A1.TFR_NUM, A1.UNIT_ID, A1.IBI_NUM AS DOC_NUM, B1.PROD_ID, B1.LINE_NUM, "
						+ "B1.ROW_NUM, B1.REQD_DATE, B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, "
						+ "B1.DISC_RATE, B1.MK_UNIT_PRICE, B1.QTY, B1.VAL, B1.TAX, B1.MKV, B1.REMARKS "
						+ "FROM (IBI A1 INNER JOIN IBI_DTL B1 ON (A1.UNIT_ID = B1.UNIT_ID AND "
						+ "A1.IBI_NUM = B1.IBI_NUM))) B1 "
				: "(SELECT B1.TFR_NUM, A1.UNIT_ID, A1.PUI_NUM AS DOC_NUM, C1.PROD_ID, C1.LINE_NUM, "
						+ "C1.ROW_NUM, C1.REQD_DATE, C1.UNIT_PRICE, C1.TAX_RATE, C1.FNL_PRICE, "
						+ "C1.DISC_RATE, C1.MK_UNIT_PRICE, C1.QTY, C1.VAL, C1.TAX, C1.MKV, C1.REMARKS "
						+ "FROM ((PUI A1 INNER JOIN PSI B1 ON (A1.PSI_NUM = B1.PSI_NUM)) "
						+ "INNER JOIN PSI_DTL C1 ON (B1.PSI_NUM = C1.PSI_NUM))) B1 ";
		// The fair's products expanded to the products of each document's class, colour,
		// edition and spec as the fair distinguishes them.
		String products = "(SELECT A1.TFR_NUM, A1.UNIT_ID, A1.DOC_NUM, A1.DELIV_WAREH_ID, "
				+ "A1.RCV_WAREH_ID, A1.VENDER_ID, A1.VENDEE_ID, A1.WAVE_NUM, A1.CANCELLED, "
				+ "A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, B1.PROD_CLS_ID, "
				+ "B1.PROD_ID, B1.COLOR_ID FROM (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, "
				+ "A.SPEC_ID, A.TFR_NUM, A.WAVE_NUM, A.CANCELLED, B.MULTI_COLOR, B.MULTI_EDITION, "
				+ "B.MULTI_SPEC, C.UNIT_ID, C.DOC_NUM, C.DELIV_WAREH_ID, C.RCV_WAREH_ID, C.VENDER_ID, "
				+ "C.VENDEE_ID, C.BXI_ENABLED, C.PROGRESS, C.CANCELLED AS DOC_CANCELLED, C.SUSPENDED "
				+ "FROM ((TFR_DTL A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) INNER JOIN " + docs
				+ " C ON (A.TFR_NUM = C.TFR_NUM))) A1 INNER JOIN PRODUCT B1 ON "
				+ "(A1.PROD_CLS_ID = B1.PROD_CLS_ID AND A1.COLOR_ID = $IIF$(A1.MULTI_COLOR = 'T', "
				+ "B1.COLOR_ID, " + Global.UNKNOWN_ID + ") AND A1.EDITION = $IIF$(A1.MULTI_EDITION = "
				+ "'T', B1.EDITION, '#') AND A1.SPEC_ID = $IIF$(A1.MULTI_SPEC = 'T', B1.SPEC_ID, "
				+ Global.UNKNOWN_ID + ")) WHERE A1.CANCELLED IN (" + cancelled + ")) A1 ";
		// A fair product matches a line of the same fair, document unit, document number and
		// product.
		String on = "ON (A1.PROD_ID = B1.PROD_ID AND A1.TFR_NUM = B1.TFR_NUM AND "
				+ "A1.UNIT_ID = B1.UNIT_ID AND A1.DOC_NUM = B1.DOC_NUM)) ";
		// A row's participant group comes from the vendee's 'VE' entry; the left join keeps rows
		// that have none, with null group fields.
		String participants = "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PTP_ID, A.PTP_TYPE, "
				+ "A.WAVE_PGP_NUM, B.PGP_NUM, B.PGP_NAME FROM (TFR_PTP A LEFT OUTER JOIN TFR_PGP B "
				+ "ON (A.TFR_NUM = B.TFR_NUM AND A.WAVE_PGP_NUM = B.PGP_NUM))) D1 ON "
				+ "(A1.TFR_NUM = D1.TFR_NUM AND A1.VENDEE_ID = D1.PTP_ID AND D1.PTP_TYPE = 'VE') ";
		// head and tail are shared by both branches, so ordered and notOrdered line up column for
		// column, as UNION ALL needs.
		String head = "SELECT A1.TFR_NUM, '" + docType + "' AS DOC_TYPE, A1.UNIT_ID AS DOC_UNIT_ID, "
				+ "A1.DOC_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, A1.VENDER_ID, A1.VENDEE_ID, "
				+ "A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, "
				+ "A1.SUSPENDED, A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, B1.LINE_NUM, B1.ROW_NUM, "
				+ "B1.REQD_DATE, ";
		String tail = "B1.QTY, B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, D1.WAVE_PGP_NUM, D1.PGP_NUM, "
				+ "D1.PGP_NAME ";
		String ordered = head + "B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, B1.DISC_RATE, "
				+ "B1.MK_UNIT_PRICE, " + tail + "FROM ((" + products + " INNER JOIN " + lines + on
				+ participants + ")";
		// The left join keeps fair products with no matching line, and the WHERE keeps those rows
		// plus any line whose QTY is null. They are priced at the class's LST_PRICE, with tax rate
		// 0 and discount rate 1.
		String notOrdered = head + "C1.LST_PRICE AS UNIT_PRICE, 0 AS TAX_RATE, C1.LST_PRICE AS "
				+ "FNL_PRICE, 1 AS DISC_RATE, C1.LST_PRICE AS MK_UNIT_PRICE, " + tail + "FROM ((("
				+ products + " LEFT OUTER JOIN " + lines + on + participants + ") LEFT OUTER JOIN "
				+ "PROD_CLS C1 ON (A1.PROD_CLS_ID = C1.PROD_CLS_ID)) WHERE B1.QTY IS NULL";
		// A true absent gives only the not-ordered rows, any other non-empty value only the
		// ordered ones, and null or empty gives both.
		if (absent != null && absent.length() > 0)
			return "SELECT * FROM (" + (BoolStr.getBoolean(absent) ? notOrdered : ordered) + ") A1";
		return "SELECT * FROM (" + ordered + " UNION ALL " + notOrdered + ") A1";
	}

	/** n of "PROD_CAT@n" or "PROD_CAT@n{...}": a category level, from 1. */
	private static int catLevel(String value) {
		// "PROD_CAT@2" gives 2, and "PROD_CAT@3{x}" is read up to '{' and gives 3. A non-number
		// throws NumberFormatException, and 0 or below throws IllegalArgumentException.
		int end = value.contains("{") && value.contains("}") ? value.indexOf("{") : value.length();
		int level = Integer.parseInt(value.substring(value.indexOf("@") + 1, end));
		if (level <= 0)
			throw new IllegalArgumentException(value);
		return level;
	}

	/** The values joined by commas, each in quote; NULL when there are none (matches nothing). */
	private static String join(Object[] values, String quote) {
		List<String> items = new ArrayList<String>();
		for (Object value : values)
			items.add(quote + String.valueOf(value).replace("'", "''") + quote);
		return items.isEmpty() ? "NULL" : String.join(",", items);
	}
}
