/*
 * Lists boxes tied to one kind of related document and loads the rows into a RecordSet supplied by
 * the caller. The single method uses the list name to choose a SELECT with its nested join chain,
 * a map from field names to qualified columns, and a fixed WHERE filter. These go to
 * ProvideHelper.composeSql together with the caller's listCondition, and the session's OWNER_ID is
 * bound to :UNIT_ID for the vendor join. Any exception is written into errorHolder and turned into
 * a false return.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.intf.BoxStatusQuery;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

public class BoxStatusQueryWaiter implements BoxStatusQuery {

	/**
	 * Returns true once the query rows are loaded into dataHolder's RecordSet. On any exception it
	 * returns false, with the message formatted into errorHolder rather than thrown.
	 */
	public boolean list(String boxListName,
			Object listCondition,
			VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The caller must place a RecordSet here in advance. A value of another type throws
			// ClassCastException, which the catch below turns into a false return.
			RecordSet recordSet = (RecordSet) dataHolder.value;
			// Raw map from a result field name to the qualified column behind it. It is handed to
			// composeSql together with listCondition, so each branch must fill it for its own
			// aliases.
			HashMap fieldMap = new HashMap();
			String fromClause = "";
			String where = "";

			// The session owner id becomes the :UNIT_ID parameter, which limits the UNIT_PROD_CLS
			// join to this owner's rows.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			// An empty or null name throws here and ends up as a false return. A name matching no
			// branch leaves fromClause and where empty, and composeSql is still called with them.
			if (boxListName == null || boxListName.length() == 0) {
				throw new IllegalArgumentException();
			} else if (boxListName.equals("GDN")) {
				// STB rows are joined to their boxes and to GDN by STB_NUM = GDN_NUM. Nine opening
				// parentheses match the nine joins. The unit filter sits in the ON clause of the
				// UNIT_PROD_CLS outer join, so boxes with no vendor row for this owner still
				// appear, with null vendor columns.
				fromClause = 
						"SELECT C.BOX_CODE, '" + boxListName + "' AS REL_DOC_TYPE, " + 
						"A.UNIT_ID AS REL_DOC_UNIT_ID, A.STB_NUM AS REL_DOC_NUM, I.DOC_DATE, " +
						"C.BXI_ENABLED, C.UID_ENABLED, " +
						"C.COLOR_ID, C.EDITION, C.EGN_STR, C.TTL_QTY, " +
						"C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.SPEC_GRP_ID, D.QTY_DIGIT, " +
						"C.PROD_ID, E.PROD_CODE, $IIF$(E.SPEC_ID IS NULL, D.SPEC_ID, E.SPEC_ID), C.SAT_ID, F.SAT_NUM, C.BOX_STD_ID, " +
						"C.EFFECTIVE, C.PROGRESS, K.PROGRESS AS REL_PROGRESS, " +
						"G.VENDER_ID, H.UNIT_CODE AS VENDER_CODE, H.UNIT_NAME AS VENDER_NAME, C.REMARKS " +
						"FROM (((((((((STB A " +
						"INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
						"INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) " +
						"INNER JOIN GDN K ON(A.UNIT_ID= K.UNIT_ID AND A.STB_NUM = K.GDN_NUM)) " +
						"LEFT OUTER JOIN BXN I ON(C.BOX_CODE = I.BOX_CODE)) " +
						"LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)) " +
						"LEFT OUTER JOIN SAT F ON (C.SAT_ID = F.SAT_ID)) " +
						"LEFT OUTER JOIN UNIT_PROD_CLS G ON (G.UNIT_ID = :UNIT_ID AND G.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT H ON (G.VENDER_ID = H.UNIT_ID)) ";
				
				// No REL_DOC_TYPE entry is made here, because this branch emits that column as a
				// literal rather than as a table column.
				fieldMap.put("BOX_CODE", "C.BOX_CODE");
				fieldMap.put("REL_DOC_UNIT_ID", "A.UNIT_ID");
				fieldMap.put("REL_DOC_NUM", "A.STB_NUM");
				fieldMap.put("DOC_DATE", "I.DOC_DATE");
				fieldMap.put("BXI_ENABLED", "C.BXI_ENABLED");
				fieldMap.put("UID_ENABLED", "C.UID_ENABLED");
				fieldMap.put("COLOR_ID", "C.COLOR_ID");
				fieldMap.put("EDITION", "C.EDITION");
				fieldMap.put("EGN_STR", "C.EGN_STR");
				fieldMap.put("TTL_QTY", "C.TTL_QTY");
				fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
				fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
				fieldMap.put("VENDER_ID", "G.VENDER_ID");
				fieldMap.put("VENDER_CODE", "H.UNIT_CODE");
				fieldMap.put("VENDER_NAME", "H.UNIT_NAME");
				fieldMap.put("PROD_NAME", "D.PROD_NAME");
				fieldMap.put("SPEC_GRP_ID", "D.SPEC_GRP_ID");
				fieldMap.put("QTY_DIGIT", "D.QTY_DIGIT");
				fieldMap.put("PROD_ID", "C.PROD_ID");
				fieldMap.put("PROD_CODE", "E.PROD_CODE");
				fieldMap.put("SAT_ID", "C.SAT_ID");
				fieldMap.put("SAT_NUM", "F.SAT_NUM");
				fieldMap.put("BOX_STD_ID", "C.BOX_STD_ID");
				fieldMap.put("EFFECTIVE", "C.EFFECTIVE");
				fieldMap.put("PROGRESS", "C.PROGRESS");
				fieldMap.put("REL_PROGRESS", "K.PROGRESS");
				fieldMap.put("REMARKS", "C.REMARKS");
				where = "A.DR_TYPE = 'D'";
			}
			else if (boxListName.equals("GRN")) {
				// This is the same shape as the GDN branch, but it joins GRN by GRN_NUM and
				// filters on DR_TYPE 'R'. The spec expression sits right after COLOR_ID here, so
				// the column order differs from the GDN result.
				fromClause =
						"SELECT C.BOX_CODE, '" + boxListName + "' AS REL_DOC_TYPE, " + 
						"A.UNIT_ID AS REL_DOC_UNIT_ID, A.STB_NUM AS REL_DOC_NUM, I.DOC_DATE, " +
						"C.BXI_ENABLED, C.UID_ENABLED, " +
						"C.COLOR_ID, $IIF$(E.SPEC_ID IS NULL, D.SPEC_ID, E.SPEC_ID), C.EDITION, C.EGN_STR, C.TTL_QTY, " + 
						"C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.SPEC_GRP_ID, D.QTY_DIGIT, " + 
						"C.PROD_ID, E.PROD_CODE, C.SAT_ID, F.SAT_NUM, C.BOX_STD_ID, C.EFFECTIVE, C.PROGRESS, K.PROGRESS AS REL_PROGRESS, " +
						"G.VENDER_ID, H.UNIT_CODE AS VENDER_CODE, H.UNIT_NAME AS VENDER_NAME, C.REMARKS " +
						"FROM (((((((((STB A " +
						"INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
						"INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) " +
						"INNER JOIN GRN K ON(A.UNIT_ID= K.UNIT_ID AND A.STB_NUM = K.GRN_NUM)) " +
						"LEFT OUTER JOIN BXN I ON(C.BOX_CODE = I.BOX_CODE)) " +
						"LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)) " +
						"LEFT OUTER JOIN SAT F ON (C.SAT_ID = F.SAT_ID)) " +
						"LEFT OUTER JOIN UNIT_PROD_CLS G ON (G.UNIT_ID = :UNIT_ID AND G.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT H ON (G.VENDER_ID = H.UNIT_ID)) ";

				fieldMap.put("BOX_CODE", "C.BOX_CODE");
				fieldMap.put("REL_DOC_UNIT_ID", "A.UNIT_ID");
				fieldMap.put("REL_DOC_NUM", "A.STB_NUM");
				fieldMap.put("DOC_DATE", "I.DOC_DATE");
				fieldMap.put("BXI_ENABLED", "C.BXI_ENABLED");
				fieldMap.put("UID_ENABLED", "C.UID_ENABLED");
				fieldMap.put("COLOR_ID", "C.COLOR_ID");
				fieldMap.put("EDITION", "C.EDITION");
				fieldMap.put("EGN_STR", "C.EGN_STR");
				fieldMap.put("TTL_QTY", "C.TTL_QTY");
				fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
				fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
				fieldMap.put("VENDER_ID", "G.VENDER_ID");
				fieldMap.put("VENDER_CODE", "H.UNIT_CODE");
				fieldMap.put("VENDER_NAME", "H.UNIT_NAME");
				fieldMap.put("PROD_NAME", "D.PROD_NAME");
				fieldMap.put("SPEC_GRP_ID", "D.SPEC_GRP_ID");
				fieldMap.put("QTY_DIGIT", "D.QTY_DIGIT");
				fieldMap.put("PROD_ID", "C.PROD_ID");
				fieldMap.put("PROD_CODE", "E.PROD_CODE");
				fieldMap.put("SAT_ID", "C.SAT_ID");
				fieldMap.put("SAT_NUM", "F.SAT_NUM");
				fieldMap.put("BOX_STD_ID", "C.BOX_STD_ID");
				fieldMap.put("EFFECTIVE", "C.EFFECTIVE");
				fieldMap.put("PROGRESS", "C.PROGRESS");
				fieldMap.put("REL_PROGRESS", "K.PROGRESS");
				fieldMap.put("REMARKS", "C.REMARKS");
				where = "A.DR_TYPE = 'R'";
			}
			else if (boxListName.equals("SLC") ||
					boxListName.equals("PRC") ||
					boxListName.equals("IBC") ||
					boxListName.equals("IRC") ||
					boxListName.equals("CPR") ||
					boxListName.equals("TFN")) {
				// Join of the related document (aliased K), and the matching number of opening parentheses
				String step2 = null;
				// These are extra opening parentheses for the joins in step2, one per join. The
				// FROM clause below already opens seven. For example, SLC adds two, giving nine
				// openings for nine joins: BOX, the two step2 joins, then BXN, PROD_CLS, PRODUCT,
				// SAT, UNIT_PROD_CLS and SYS_UNIT.
				String prefix = "";
				if (boxListName.equals("SLC")) {
					prefix = "((";
					// SLC reaches its related document in two hops. It first goes through the SLC
					// row S, then to PSC as K, matched only on PSC_NUM.
					step2 = "LEFT OUTER JOIN SLC S ON (A.DOC_UNIT_ID = S.UNIT_ID AND A.DOC_NUM = S.SLC_NUM)) " +
							"LEFT OUTER JOIN PSC K ON (S.PSC_NUM = K.PSC_NUM)) ";
				}
				else if (boxListName.equals("PRC")) {
					prefix = "((";
					step2 = "LEFT OUTER JOIN PRC S ON (A.DOC_UNIT_ID = S.UNIT_ID AND A.DOC_NUM = S.PRC_NUM)) " +
							"LEFT OUTER JOIN RTC K ON (S.RTC_NUM = K.RTC_NUM)) ";
				}
				else if (boxListName.equals("IBC") ||
						boxListName.equals("IRC") ||
						boxListName.equals("TFN")) {
					prefix = "(";
					// The table and number column are built from the list name. For example, IBC
					// gives "LEFT OUTER JOIN IBC K ON (... A.DOC_NUM = K.IBC_NUM)".
					step2 = "LEFT OUTER JOIN " + boxListName + " K ON (A.DOC_UNIT_ID = K.UNIT_ID AND A.DOC_NUM = K." + boxListName + "_NUM)) ";
				}
				else if (boxListName.equals("CPR")) {
					prefix = "((";
					// CPR reaches CPN in the same two-hop way that SLC reaches PSC.
					step2 = "LEFT OUTER JOIN CPR S ON (A.DOC_UNIT_ID = S.UNIT_ID AND A.DOC_NUM = S.CPR_NUM)) " +
							"LEFT OUTER JOIN CPN K ON (S.CPN_NUM = K.CPN_NUM)) ";
				}

				// This branch starts from DOC_BOX, and REL_DOC_TYPE comes from A.DOC_TYPE. Because
				// the step2 joins are outer joins, a box whose related document row is missing is
				// still listed, with a null REL_PROGRESS.
				fromClause = 
						"SELECT C.BOX_CODE, A.DOC_TYPE AS REL_DOC_TYPE, " + 
						"A.DOC_UNIT_ID AS REL_DOC_UNIT_ID, A.DOC_NUM AS REL_DOC_NUM, I.DOC_DATE, " +
						"C.BXI_ENABLED, C.UID_ENABLED, " +
						"C.COLOR_ID, $IIF$(E.SPEC_ID IS NULL, D.SPEC_ID, E.SPEC_ID), C.EDITION, C.EGN_STR, C.TTL_QTY, " + 
						"C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.SPEC_GRP_ID, D.QTY_DIGIT, " + 
						"C.PROD_ID, E.PROD_CODE, C.SAT_ID, F.SAT_NUM, C.BOX_STD_ID, C.EFFECTIVE, C.PROGRESS, K.PROGRESS AS REL_PROGRESS, " +
						"G.VENDER_ID, H.UNIT_CODE AS VENDER_CODE, H.UNIT_NAME AS VENDER_NAME, C.REMARKS " +
						"FROM (((((((" + prefix + 
						"DOC_BOX A " +
						"INNER JOIN BOX C ON (A.BOX_CODE = C.BOX_CODE)) " +
						step2 +
						"LEFT OUTER JOIN BXN I ON(C.BOX_CODE = I.BOX_CODE)) " +
						"LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)) " +
						"LEFT OUTER JOIN SAT F ON (C.SAT_ID = F.SAT_ID)) " +
						"LEFT OUTER JOIN UNIT_PROD_CLS G ON (G.UNIT_ID = :UNIT_ID AND G.PROD_CLS_ID = D.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT H ON (G.VENDER_ID = H.UNIT_ID)) ";

				fieldMap.put("BOX_CODE", "C.BOX_CODE");
				// Unlike GDN and GRN, the document type here is a real column, so it is mapped and
				// can be used in listCondition.
				fieldMap.put("REL_DOC_TYPE", "A.DOC_TYPE");
				fieldMap.put("REL_DOC_UNIT_ID", "A.DOC_UNIT_ID");
				fieldMap.put("REL_DOC_NUM", "A.DOC_NUM");
				fieldMap.put("DOC_DATE", "I.DOC_DATE");
				fieldMap.put("BXI_ENABLED", "C.BXI_ENABLED");
				fieldMap.put("UID_ENABLED", "C.UID_ENABLED");
				fieldMap.put("COLOR_ID", "C.COLOR_ID");
				fieldMap.put("EDITION", "C.EDITION");
				fieldMap.put("EGN_STR", "C.EGN_STR");
				fieldMap.put("TTL_QTY", "C.TTL_QTY");
				fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
				fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
				fieldMap.put("VENDER_ID", "G.VENDER_ID");
				fieldMap.put("VENDER_CODE", "H.UNIT_CODE");
				fieldMap.put("VENDER_NAME", "H.UNIT_NAME");
				fieldMap.put("PROD_NAME", "D.PROD_NAME");
				fieldMap.put("SPEC_GRP_ID", "D.SPEC_GRP_ID");
				fieldMap.put("QTY_DIGIT", "D.QTY_DIGIT");
				fieldMap.put("PROD_ID", "C.PROD_ID");
				fieldMap.put("PROD_CODE", "E.PROD_CODE");
				fieldMap.put("SAT_ID", "C.SAT_ID");
				fieldMap.put("SAT_NUM", "F.SAT_NUM");
				fieldMap.put("BOX_STD_ID", "C.BOX_STD_ID");
				fieldMap.put("EFFECTIVE", "C.EFFECTIVE");
				fieldMap.put("PROGRESS", "C.PROGRESS");
				fieldMap.put("REL_PROGRESS", "K.PROGRESS");
				fieldMap.put("REMARKS", "C.REMARKS");
				where = "A.DOC_TYPE = '" + boxListName + "' AND A.CLOSED = '" + "F" + "'";
			}

			// The statement runs on the current transaction connection. composeSql fills it from
			// the chosen clauses, the filter, C.BOX_CODE and the caller's condition.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(ns, fromClause, where, "", "", "C.BOX_CODE", listCondition, fieldMap);
			// :UNIT_ID occurs in the UNIT_PROD_CLS join of every branch, so it is bound once the
			// statement text has been composed.
			ns.setBigDecimal("UNIT_ID", ownerId);
			// The result set is read straight into the caller's RecordSet, so the caller sees the
			// rows through dataHolder and no new object is returned.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSet);
			ns.close();

			return true;
		}
		catch (Exception exception) {
			// Every exception type, including the IllegalArgumentException above and SQL failures,
			// is caught here.
			ExceptionFormat.format(exception, errorHolder);
			return false;
		}
	}
}
