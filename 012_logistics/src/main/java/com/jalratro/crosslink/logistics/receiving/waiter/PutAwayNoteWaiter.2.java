package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

@SuppressWarnings( {"deprecation", "unchecked", "unused"})
public class PutAwayNoteWaiter implements PutAwayNoteHome {

	public boolean getStructure(VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (recordSetsHolder.value == null) {
				// With no arrays supplied, six empty sets are created, though only the first five
				// are filled here.
				recordSetsHolder.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet panSet = ((RecordSet[]) recordSetsHolder.value)[0],
				panDtlSet = ((RecordSet[]) recordSetsHolder.value)[1],
				panBxiSet = ((RecordSet[]) recordSetsHolder.value)[2],
				panBoxSet = ((RecordSet[]) recordSetsHolder.value)[3];

			// A caller-supplied array of four leaves the UID set null; only index 4 is checked
			// against the length, so indexes 0 to 3 must always exist.
			RecordSet panUidSet = ((RecordSet[]) recordSetsHolder.value).length >= 5 ?
				((RecordSet[]) recordSetsHolder.value)[4] : null;

			// One statement is re-prepared for each query and closed only on success; an exception
			// skips the close.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// "WHERE 1 = 2" returns no rows, so only the column layout is loaded
			if (panSet != null) {
				ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
					+ "A.PAN_NUM, A.DOC_DATE, A.GRN_NUM, A.ALLOC_STK_FORM,"
					+ "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "
					+ "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, "
					+ "C.PRSNL_NUM AS PUTTER_NUM, "
					+ "D.FULL_NAME AS PUTTER_NAME, "
					+ "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS "
					+ "OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, "
					+ "A.REMARKS , "
					+ "G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, "
					+ "J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.PA_UID_REQD "
					+ "FROM ((((((((((PAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID"
					+ " = B.UNIT_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER C ON "
					+ "(A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID))"
					+ " LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = "
					+ "D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON ("
					+ "A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID ="
					+ " F.PRSNL_ID)) LEFT OUTER JOIN STB G "
					+ "ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM ="
					+ " G.STB_NUM)) "
					+ "LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = "
					+ "I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) LEFT OUTER "
					+ "JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) LEFT "
					+ "OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A."
					+ "GRN_NUM = K.GRN_NUM)) "
					+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panSet);
			}

			if (panDtlSet != null) {
				ns.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, "
					+ "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, "
					+ "C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, "
					+ "B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, "
					+ "A.ACT_QTY, A.REMARKS, D.WAREH_ID, A.LOC_ID, "
					+ "D.LOC_NUM, D.LOC_NAME "
					+ "FROM (((PAN_DTL A INNER JOIN PRODUCT B ON "
					+ "(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
					+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID ="
					+ " D.LOC_ID)) "
					+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panDtlSet);
			}

			if (panBxiSet != null) {
				// The unit join takes the text after the first '@' in EGN_STR as a numeric unit
				// id, for example "X@12" gives 12; with no '@' the join condition is NULL and the
				// unit columns stay empty.
				ns.prepare("SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, "
					+ "B.PROD_NAME, B.UID_ADOPTED, B.QTY_DIGIT, "
					+ "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, "
					+ "A.LINE_NUM, A.SAT_ID, E.SAT_NUM, "
					+ "A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE,"
					+ " G.UNIT_NAME AS BXI_UNIT_NAME,"
					+ " A.ALLOC_BOX, A.ACT_BOX, A.REMARKS, "
					+ "D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME "
					+ "FROM ((((PAN_BXI A INNER JOIN PROD_CLS B ON "
					+ "(A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN "
					+ "WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) LEFT OUTER JOIN "
					+ "SAT E ON (A.SAT_ID = E.SAT_ID)) "
					+ " LEFT OUTER JOIN SYS_UNIT G ON "
					+ "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
					+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBxiSet);
			}

			if (panBoxSet != null) {
				ns.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, "
						+ "A.ACT_BOX, B.BXI_ENABLED, "
						+ "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
						+ "B.SAT_ID, A.LOC_ID, D.LOC_NUM AS LOC_NUM" +
						" FROM ((PAN_BOX A LEFT OUTER JOIN BOX B ON "
						+ "(A.BOX_CODE= B.BOX_CODE))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBoxSet);
			}
			
			if (panUidSet != null) {
				ns.prepare("SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, "
					+ "B.LOC_ID FROM "
					+ "PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = "
					+ "B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM) WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panUidSet);
			}

			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The key must be an Object array holding the unit id as a BigDecimal and the note
			// number as a String; any other shape fails with a ClassCastException, which is
			// rethrown as a RemoteException.
			BigDecimal panUnitId = (BigDecimal) ((Object[]) key)[0];
			String panNum = (String) ((Object[]) key)[1];

			// A null holder is allowed: then only the header row's existence is checked and
			// nothing is loaded.
			if (recordSetsHolder != null && recordSetsHolder.value == null) {
				// Five sets are created here, one fewer than getStructure makes, and that is
				// enough to fill the UID set.
				recordSetsHolder.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}
			RecordSet panSet = recordSetsHolder != null ?
				((RecordSet[]) recordSetsHolder.value)[0] : null;
			RecordSet panDtlSet = recordSetsHolder != null ?
				((RecordSet[]) recordSetsHolder.value)[1] : null;
			RecordSet panBxiSet = recordSetsHolder != null ?
				((RecordSet[]) recordSetsHolder.value)[2] : null;
			RecordSet panBoxSet = recordSetsHolder != null ?
				((RecordSet[]) recordSetsHolder.value)[3] : null;
			RecordSet panUidSet = recordSetsHolder != null
					&& ((RecordSet[]) recordSetsHolder.value).length >= 5 ?
					((RecordSet[]) recordSetsHolder.value)[4] : null;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			boolean found = false;

			ns.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
				+ "A.PAN_NUM, A.DOC_DATE, A.GRN_NUM, A.ALLOC_STK_FORM,"
				+ "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, "
				+ "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, "
				+ "C.PRSNL_NUM AS PUTTER_NUM, "
				+ "D.FULL_NAME AS PUTTER_NAME, "
				+ "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS "
				+ "OPR_NAME"
				+ ", A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS , "
				+ "G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, "
				+ "J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.PA_UID_REQD "
				+ "FROM ((((((((((PAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID"
				+ " = B.UNIT_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER C ON "
				+ "(A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = "
				+ "D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON ("
				+ "A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
				+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID ="
				+ " F.PRSNL_ID)) LEFT OUTER JOIN STB G "
				+ "ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM ="
				+ " G.STB_NUM)) "
				+ "LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
				+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = "
				+ "I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) LEFT OUTER "
				+ "JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) LEFT "
				+ "OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A."
				+ "GRN_NUM = K.GRN_NUM)) "
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM");

			ns.setBigDecimal("UNIT_ID", panUnitId);
			ns.setString("PAN_NUM", panNum);

			ResultSet rs = ns.executeQuery();

			// Existence is judged from the header query alone; empty detail, box or UID sets do
			// not make the note count as missing.
			if (panSet != null) {
				RecordSetHelper.loadFromResultSet(rs, panSet);
				found = panSet.recordCount() > 0;
			} else {
				// Without a record set, a single next() call is enough to tell whether the header
				// row exists.
				found = rs.next();
			}

			if (panDtlSet != null) {
				// The class-scope extension is applied to the FROM part before the WHERE and ORDER
				// BY are appended, so the extender only ever sees the join text. "C;B" names the
				// PROD_CLS and PRODUCT aliases of this query.
				ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PAN"), "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, "
						+ "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, "
						+ "C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, "
						+ "B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, "
						+ "A.ACT_QTY, A.REMARKS, D.WAREH_ID, A.LOC_ID, "
						+ "D.LOC_NUM, D.LOC_NAME "
						+ "FROM (((PAN_DTL A INNER JOIN PRODUCT B ON "
						+ "(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C "
						+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID ="
						+ " D.LOC_ID)) ", "C;B") 
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
				+ "ORDER BY D.LOC_NUM, B.PROD_CODE, A.LINE_NUM");

				// Parameters must be rebound after every prepare, because each prepare starts a
				// new statement.
				ns.setBigDecimal("UNIT_ID", panUnitId);
				ns.setString("PAN_NUM", panNum);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panDtlSet);
			}

			if (panBxiSet != null) {
				// Here only alias "B" is passed, since in this query B is PROD_CLS and there is no
				// PRODUCT join.
				ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PAN"), "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, "
					+ "B.PROD_NAME, B.UID_ADOPTED, B.QTY_DIGIT, "
					+ "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, "
					+ "A.LINE_NUM, A.SAT_ID, E.SAT_NUM, "
					+ "A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE,"
					+ " G.UNIT_NAME AS BXI_UNIT_NAME,"
					+ " A.ALLOC_BOX, A.ACT_BOX, A.REMARKS, "
					+ "D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME "
					+ "FROM ((((PAN_BXI A INNER JOIN PROD_CLS B ON "
					+ "(A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN "
					+ "WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) LEFT OUTER JOIN "
					+ "SAT E ON (A.SAT_ID = E.SAT_ID)) "
					+ " LEFT OUTER JOIN SYS_UNIT G ON "
					+ "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) " , 
					"B")
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
					+ "ORDER BY D.LOC_NUM, B.PROD_CLS_CODE, A.LINE_NUM");

				ns.setBigDecimal("UNIT_ID", panUnitId);
				ns.setString("PAN_NUM", panNum);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBxiSet);
			}

			if (panBoxSet != null) {
				// The join to BOX is outer, so box rows with no matching BOX record still load,
				// with null box attributes.
				ns.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, "
						+ "A.ACT_BOX, B.BXI_ENABLED, "
						+ "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
						+ "B.SAT_ID, A.LOC_ID, D.LOC_NUM AS LOC_NUM" +
						" FROM ((PAN_BOX A LEFT OUTER JOIN BOX B ON "
						+ "(A.BOX_CODE= B.BOX_CODE))" +
						"LEFT OUTER JOIN WAREH_LOC D ON" +
						"(A.LOC_ID = D.LOC_ID))" +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
						+ "ORDER BY D.LOC_NUM, A.BOX_CODE");

				ns.setBigDecimal("UNIT_ID", panUnitId);
				ns.setString("PAN_NUM", panNum);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panBoxSet);
			}
			
			if (panUidSet != null) {
				// The PAN_DTL join matches only on unit and note number, so each UID row repeats
				// once per detail line of the note, each time with that line's LOC_ID.
				ns.prepare("SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, "
					+ "B.LOC_ID FROM "
					+ "PAN_UID A LEFT OUTER JOIN PAN_DTL B ON (A.UNIT_ID = "
					+ "B.UNIT_ID AND A.PAN_NUM = B.PAN_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PAN_NUM = :PAN_NUM "
					+ "ORDER BY A.PROD_UID");

				ns.setBigDecimal("UNIT_ID", panUnitId);
				ns.setString("PAN_NUM", panNum);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), panUidSet);
			}

			// The not-found message is set but the method still returns normally with false; any
			// sets already loaded are left empty.
			if (!found) {
				errorHolder.value = MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_DOC_DOES_NOT_EXIST"), 
					DataModel.getDefault().getCaption("PAN"), panNum);
			}

			ns.close();

			return found;
		} catch (Exception e) {
			// Unlike getStructure, errors here are thrown as RemoteException, and errorHolder is
			// left untouched.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
}
