package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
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

public class InternalOrderWaiter implements InternalOrderHome {
	/**
	 * Builds empty record sets with the column layout of an order: header, detail lines, box items
	 * and, when the array has a fourth slot, document attributes. It returns false with
	 * errorMessage set if any query fails.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// When the holder is empty, four sets are created and returned through it. A
			// caller-supplied array can hold nulls to skip a part.
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet headerRecordSet = ((RecordSet[])recordSets.value)[0];
			RecordSet detailRecordSet = ((RecordSet[])recordSets.value)[1];
			RecordSet bxiRecordSet = ((RecordSet[])recordSets.value)[2];
			RecordSet docAttrDetailConfigRecordSet
					= ((RecordSet[])recordSets.value).length > 3
							? ((RecordSet[])recordSets.value)[3] : null;
			// One statement is re-prepared for each part. It is closed only on the success path.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			if (null != headerRecordSet) {
				statement.prepare("SELECT"
						+ " A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME"
						+ ", A.IBO_NUM, A.DOC_DATE, A.IBC_NUM"
						+ ", A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, E1.OWNER_ID AS DELIV_WAREH_OWNER_ID"
						+ ", A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME"
						+ ", A.IBO_KIND, C.DR_DIFF_JGD, C.MULTI_IMPL, C.IMPL_BY_INS, C.IS_SPOT, C.SPL_ENABLED, A.DELIV_MTHD, A.DELIV_PSTD"
						+ ", A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, A.RCVR_NAME, A.RCVR_TEL_NUM"
						+ ", C.PLAN_CTRL, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL"
						+ ", A.TTL_TAX, A.TTL_MKV, A.TTL_WGT, A.TTL_DELIV_QTY, A.TTL_DELIV_BOX"
						+ ", A.TTL_DELIV_VAL, A.TTL_DELIV_TAX, A.TTL_DELIV_MKV, A.TTL_DELIV_WGT, A.TTL_RCV_QTY"
						+ ", A.TTL_RCV_BOX, A.TTL_RCV_VAL, A.TTL_RCV_TAX, A.TTL_RCV_MKV, A.TTL_RCV_WGT"
						+ ", A.OPR_ID, J.PRSNL_NUM AS OPR_NUM, K.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID"
						+ ", L.PRSNL_NUM AS CHKR_NUM, M.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS"
						+ ", A.SUSPENDED, A.CANCELLED, A.REMARKS"
						+ " FROM ((((((((((((IBO A"
						+ "	INNER JOIN SYS_UNIT B"
						+ "	ON (A.UNIT_ID = B.UNIT_ID))"
						+ "	LEFT OUTER JOIN IBC C"
						+ "	ON (A.UNIT_ID = C.UNIT_ID"
						+ " AND A.IBC_NUM = C.IBC_NUM))"
						+ "	LEFT OUTER JOIN WAREH E1"
						+ "	ON (A.DELIV_WAREH_ID = E1.WAREH_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT_OWNER D"
						+ "	ON (E1.WAREH_ID = D.UNIT_ID"
						+ " AND E1.OWNER_ID = D.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT E"
						+ "	ON (A.DELIV_WAREH_ID = E.UNIT_ID))"
						+ "	LEFT OUTER JOIN WAREH G1"
						+ "	ON (A.RCV_WAREH_ID = G1.WAREH_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT_OWNER F"
						+ "	ON (G1.WAREH_ID = F.UNIT_ID"
						+ " AND G1.OWNER_ID = F.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT G"
						+ "	ON (A.RCV_WAREH_ID = G.UNIT_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER J"
						+ "	ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL K"
						+ "	ON (A.OPR_ID = K.PRSNL_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER L"
						+ "	ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL M"
						+ "	ON (A.CHKR_ID = M.PRSNL_ID))"
						+ " WHERE 1 = 2");
				// WHERE 1 = 2 returns no rows, so only column metadata is loaded. Each record set
				// gets the same columns that get() later fills.
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), headerRecordSet);
			}
			if (null != detailRecordSet) {
				statement.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT,"
						+ " B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
						+ " A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE,"
						+ " A.TAX_RATE, A.MK_UNIT_PRICE, A.QTY, A.VAL, A.TAX,"
						+ " A.MKV, A.DELIV_QTY, A.DELIV_VAL, A.DELIV_TAX, A.DELIV_MKV,"
						+ " A.RCV_QTY, A.RCV_VAL, A.RCV_TAX, A.RCV_MKV, A.REMARKS"
						+ " FROM (IBO_DTL A INNER JOIN PRODUCT B"
						+ " ON (A.PROD_ID = B.PROD_ID))"
						+ " INNER JOIN PROD_CLS C"
						+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID)"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSet);
			}
			if (null != bxiRecordSet) {
				statement.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID,"
						+ " C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR,"
						+ " B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY,"
						+ " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX,"
						+ " B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE,"
						+ " D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV"
						+ " FROM (((((IBO A INNER JOIN IBO_BXI B "
						+ " ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
						+ " INNER JOIN PROD_CLS C"
						+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
						+ " LEFT OUTER JOIN (SELECT  A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID,"
						+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"
						+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
						+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A.TAX) AS TAX,"
						+ " SUM(A.MKV) AS MKV"
						+ " FROM IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
						+ " GROUP BY A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID) D"
						+ " ON (B.UNIT_ID = D.UNIT_ID AND B.IBO_NUM = D.IBO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
						+ " LEFT OUTER JOIN SAT E"
						+ " ON (B.SAT_ID = E.SAT_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT G"
						+ " ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecordSet);
			}
			if (null != docAttrDetailConfigRecordSet) {
				statement.prepare("SELECT ATTR_TYPE, ATTR_VAL"
						+ " FROM DOC_ATTR"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						docAttrDetailConfigRecordSet);
			}
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}	
	
	/**
	 * Loads one order by unit id and order number into the supplied record sets. It returns true
	 * if the header exists.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {
			// key must be an Object[] of {BigDecimal unit id, String order number}. Any other
			// shape fails with a cast or index exception, which is wrapped below.
			BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
			String iboNum = (String)(((Object[])key)[1]);
			// A null recordSets means only an existence check is wanted. In that case every target
			// set stays null and only the header query runs. A holder with a null value gets four
			// fresh sets that the caller reads back.
			if (null != recordSets && null == recordSets.value) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet headerRecordSet = null != recordSets ? ((RecordSet[])recordSets.value)[0] : null;
			RecordSet detailRecordSet = null != recordSets ? ((RecordSet[])recordSets.value)[1] : null;
			RecordSet bxiRecordSet = null != recordSets ? ((RecordSet[])recordSets.value)[2] : null;
			// A caller may pass an array of only three sets; the document-attribute set is then
			// skipped. Passing fewer than three throws ArrayIndexOutOfBoundsException, which is
			// rethrown as RemoteException.
			RecordSet docAttrDetailConfigRecordSet
					= null != recordSets && ((RecordSet[])recordSets.value).length > 3
							? ((RecordSet[])recordSets.value)[3] : null;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME"
					+ ", A.IBO_NUM, A.DOC_DATE, A.IBC_NUM"
					+ ", A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, E1.OWNER_ID AS DELIV_WAREH_OWNER_ID"
					+ ", A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME"
					+ ", A.IBO_KIND, C.DR_DIFF_JGD, C.MULTI_IMPL, C.IMPL_BY_INS, C.IS_SPOT, C.SPL_ENABLED"
					+ ", A.DELIV_MTHD, A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST"
					+ ", A.DELIV_ADDR, A.RCVR_NAME, A.RCVR_TEL_NUM, C.PLAN_CTRL, A.BXI_ENABLED"
					+ ", A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV"
					+ ", A.TTL_WGT, A.TTL_DELIV_QTY, A.TTL_DELIV_BOX, A.TTL_DELIV_VAL, A.TTL_DELIV_TAX"
					+ ", A.TTL_DELIV_MKV, A.TTL_DELIV_WGT, A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL"
					+ ", A.TTL_RCV_TAX, A.TTL_RCV_MKV, A.TTL_RCV_WGT, A.OPR_ID, J.PRSNL_NUM AS OPR_NUM"
					+ ", K.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, L.PRSNL_NUM AS CHKR_NUM"
					+ ", M.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED"
					+ ", A.CANCELLED, A.REMARKS"
					+ " FROM ((((((((((((IBO A"
					+ "	INNER JOIN SYS_UNIT B"
					+ "	ON (A.UNIT_ID = B.UNIT_ID))"
					+ "	LEFT OUTER JOIN IBC C"
					+ "	ON (A.UNIT_ID = C.UNIT_ID"
					+ " AND A.IBC_NUM = C.IBC_NUM))"
					+ "	LEFT OUTER JOIN WAREH E1"
					+ "	ON (A.DELIV_WAREH_ID = E1.WAREH_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT_OWNER D"
					+ "	ON (E1.WAREH_ID = D.UNIT_ID"
					+ " AND E1.OWNER_ID = D.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT E"
					+ "	ON (A.DELIV_WAREH_ID = E.UNIT_ID))"
					+ "	LEFT OUTER JOIN WAREH G1"
					+ "	ON (A.RCV_WAREH_ID = G1.WAREH_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT_OWNER F"
					+ "	ON (G1.WAREH_ID = F.UNIT_ID"
					+ " AND G1.OWNER_ID = F.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT G"
					+ "	ON (A.RCV_WAREH_ID = G.UNIT_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER J"
					+ "	ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL K"
					+ "	ON (A.OPR_ID = K.PRSNL_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER L"
					+ "	ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL M"
					+ "	ON (A.CHKR_ID = M.PRSNL_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			// The same named parameters are bound again after each prepare, because re-preparing
			// discards earlier bindings.
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			ResultSet resultSet = statement.executeQuery();
			// found decides whether the child sets are loaded and what is returned. It comes from
			// the header set when one is given. Otherwise the cursor is advanced once and closed,
			// because the result set is not handed to a loader.
			boolean found;
			if (null != headerRecordSet) {
				RecordSetHelper.loadFromResultSet(resultSet, headerRecordSet);
				found = headerRecordSet.recordCount() > 0;
			} else {
				found = resultSet.next();
				resultSet.close();
			}
			if (found && null != detailRecordSet) {
				// Detail lines are read only when the header row exists, so a missing order does
				// no further queries. The product-class extender rewrites the base SELECT using
				// the "IBO" formula over aliases C and B. The WHERE clause is appended after
				// extend() returns, so the extender never sees the key filter.
				statement.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("IBO"), "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT,"
								+ " B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
								+ " A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE,"
								+ " A.TAX_RATE, A.MK_UNIT_PRICE, A.QTY, A.VAL, A.TAX,"
								+ " A.MKV, A.DELIV_QTY, A.DELIV_VAL, A.DELIV_TAX, A.DELIV_MKV,"
								+ " A.RCV_QTY, A.RCV_VAL, A.RCV_TAX, A.RCV_MKV, A.REMARKS"
								+ " FROM (IBO_DTL A INNER JOIN PRODUCT B"
								+ " ON (A.PROD_ID = B.PROD_ID))"
								+ " INNER JOIN PROD_CLS C"
								+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID)", "C;B") + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSet);
			}
			if (found && null != bxiRecordSet) {
				// Box-item rows take their prices from the D subquery: per order and product
				// class, MAX of the unit prices and rates and SUM of TAX and MKV over IBO_DTL. If
				// a class's detail lines carry different prices, only the largest shows here. A
				// box row with no matching detail lines keeps null prices.
				statement.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("IBO"), "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID,"
								+ " C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR,"
								+ " B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY,"
								+ " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX,"
								+ " B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE,"
								+ " D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV"
								+ " FROM (((((IBO A INNER JOIN IBO_BXI B "
								+ " ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
								+ " INNER JOIN PROD_CLS C"
								+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
								+ " LEFT OUTER JOIN (SELECT  A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID,"
								+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"
								+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
								+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A.TAX) AS TAX,"
								+ " SUM(A.MKV) AS MKV"
								+ " FROM IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
								+ " GROUP BY A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID) D"
								+ " ON (B.UNIT_ID = D.UNIT_ID AND B.IBO_NUM = D.IBO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
								+ " LEFT OUTER JOIN SAT E"
								+ " ON (B.SAT_ID = E.SAT_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT G"
								+ " ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ", "C") + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecordSet);
			}
			if (found && null != docAttrDetailConfigRecordSet) {
				statement.prepare("SELECT ATTR_TYPE, ATTR_VAL"
						+ " FROM DOC_ATTR"
						+ " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				// Document attributes are keyed by document type as well as unit and number, so
				// "IBO" must match the type under which order attributes are stored.
				statement.setString("DOC_TYPE", "IBO");
				statement.setBigDecimal("DOC_UNIT_ID", unitId);
				statement.setString("DOC_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						docAttrDetailConfigRecordSet);
			}
			statement.close();
			// On a miss the message names the caption of the IBO document and the order number.
			// The false return is not an error, and no exception is thrown.
			if (!found) {
				errorMessage.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("IBO"), iboNum);
			}
			return found;
		} catch (Exception e) {
			// Unlike getStructure, this method reports failures by throwing rather than by
			// returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
}
