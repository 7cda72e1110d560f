package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.DelivererTdfEventHome;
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
import java.util.ResourceBundle;

public class DelivererTdfEventWaiter implements DelivererTdfEventHome {
	static private final String SELECT_SQL = "SELECT A.DELIV_UNIT_ID, A.DELIV_DOC_TYPE, A.DELIV_DOC_NUM, "
			+ "A.RCV_UNIT_ID, A.RCV_DOC_TYPE, A.RCV_DOC_NUM, "
			+ "A.DELIV_WAREH_ID, A.RCV_WAREH_ID, "
			+ "A.TTL_DELIV_QTY, A.TTL_RCV_QTY, A.DR_DIFF_JGD, A.RSP_UNIT, "
			+ "A.TDF_STL_MTHD, A.PROGRESS, "
			+ "A.JOIN_TIME, A.DELIV_CHKR_ID, A.DELIV_CHK_TIME, "
			+ "A.RCV_CHKR_ID, A.RCV_CHK_TIME, "
			+ "A.HDLR_ID, A.HDL_TIME, "
			+ "A.CLSR_ID, A.CLS_TIME, "
			+ "A.REMARKS, "
			+ "B.UNIT_NAME AS DELIV_UNIT_NAME, C.UNIT_NUM AS DELIV_UNIT_NUM, "
			+ "D.UNIT_NAME AS RCV_UNIT_NAME, E.UNIT_NUM AS RCV_UNIT_NUM, "
			+ "F.UNIT_NAME AS DELIV_WAREH_NAME, G.UNIT_NUM AS DELIV_WAREH_NUM, "
			+ "H.UNIT_NAME AS RCV_WAREH_NAME, I.UNIT_NUM AS RCV_WAREH_NUM, "
			+ "J.FULL_NAME AS DELIV_CHKR_NAME, K.PRSNL_NUM AS DELIV_CHKR_NUM, "
			+ "L.FULL_NAME AS RCV_CHKR_NAME, M.PRSNL_NUM AS RCV_CHKR_NUM, "
			+ "N.FULL_NAME AS HDLR_NAME, O.PRSNL_NUM AS HDLR_NUM, "
			+ "P.FULL_NAME AS CLSR_NAME, Q.PRSNL_NUM AS CLSR_NUM, "
			+ "Z.OWNER_ID "
			+ "FROM $@ACCESS@((((((((((((((((($("
			+ "SELECT DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, "
			+ "RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM, "
			+ "DELIV_WAREH_ID, RCV_WAREH_ID, "
			+ "TTL_DELIV_QTY, TTL_RCV_QTY, DR_DIFF_JGD, RSP_UNIT, "
			+ "$IIF$(RSP_UNIT ='D', DELIV_UNIT_ID, RCV_UNIT_ID) AS UNIT_ID, "
			+ "TDF_STL_MTHD, PROGRESS, "
			+ "JOIN_TIME, DELIV_CHKR_ID, DELIV_CHK_TIME, "
			+ "RCV_CHKR_ID, RCV_CHK_TIME, "
			+ "HDLR_ID, HDL_TIME, "
			+ "CLSR_ID, CLS_TIME, "
			+ "REMARKS "
			+ "FROM TRAN_DIFF_EVT"
			+ ") A "
			+ "LEFT OUTER JOIN SYS_UNIT B ON (B.UNIT_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = A.DELIV_UNIT_ID AND C.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (D.UNIT_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (E.UNIT_ID = A.RCV_UNIT_ID AND E.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (G.UNIT_ID = A.DELIV_WAREH_ID AND G.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN WAREH Z ON (Z.WAREH_ID = A.DELIV_WAREH_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (I.UNIT_ID = A.RCV_WAREH_ID AND I.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (J.PRSNL_ID = A.DELIV_CHKR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (K.PRSNL_ID = A.DELIV_CHKR_ID AND K.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (L.PRSNL_ID = A.RCV_CHKR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (M.PRSNL_ID = A.RCV_CHKR_ID AND M.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL N ON (N.PRSNL_ID = A.HDLR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (O.PRSNL_ID = A.HDLR_ID AND O.OWNER_ID = A.UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL P ON (P.PRSNL_ID = A.CLSR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER Q ON (Q.PRSNL_ID = A.CLSR_ID AND Q.OWNER_ID = A.UNIT_ID)$@ACCESS@)$ "
			;

	static private final ResourceBundle bundle = ResourceBundle
			.getBundle(DelivererTdfEventWaiter.class.getPackage()
					.getName()
					+ ".Res");

	// Checks whether a deliverer difference event exists for the given unit
	// and document, and loads its details into the record set when one is
	// requested.
	public boolean get(Object keyFields, VariantHolder<Object> dataFields,
			VariantHolder<String> exype) throws RemoteException {
		try {
			Object[] keyFieldsArray = (Object[]) keyFields;
			BigDecimal delivUnitId = (BigDecimal) keyFieldsArray[0];
			String delivDocType = (String) keyFieldsArray[1];
			String delivDocNum = (String) keyFieldsArray[2];

			// A holder given with a null value gets a fresh record set, so the caller receives the
			// loaded rows through it.
			if (dataFields != null && dataFields.value == null) {
				dataFields.value = new TransientRecordSet();
			}

			// With no holder, no details are loaded and the method only tests whether a row
			// exists.
			RecordSet dataSet = dataFields != null ? (RecordSet) dataFields.value
					: null;

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			// The filter is appended after the joins, so it must begin with WHERE and refer to the
			// A alias.
			namedStatement.prepare(SELECT_SQL
					+ "WHERE A.DELIV_UNIT_ID = :DELIV_UNIT_ID AND "
					+ "A.DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND "
					+ "A.DELIV_DOC_NUM = :DELIV_DOC_NUM ");
			namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
			namedStatement.setString("DELIV_DOC_NUM", delivDocNum);

			ResultSet resultSet = namedStatement.executeQuery();

			boolean found;

			if (dataSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, dataSet);

				// Existence is judged by the rows loaded into the record set, not by advancing the
				// result set.
				found = dataSet.recordCount() > 0;
			} else {
				// Only the first row is needed here, so the result set is closed right away.
				found = resultSet.next();
				resultSet.close();
			}

			namedStatement.close();

			if (!found) {
				// On a miss the message names the event caption and the document number; the
				// caller also gets false. exype must be non-null here.
				exype.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("TRAN_DIFF_EVT"),
						delivDocNum);
			}

			return found;
		} catch (Exception e) {
			// Every failure, including a wrong key array shape, is reported as a RemoteException.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
}
