/*
 * Serves demand lines for supply/demand balancing. get and list run one shared query that joins
 * each DMD row with product, vendor and document-property data. arrange saves a client delta to
 * DMD through ResolveHelper, with DemandAdapter checking each updated row and moving the stock
 * change into SD_STK. register adds a document's per-product quantities according to the supply
 * mode configured for its document type. deregister unbinds the document's SD_BND rows, then calls
 * register with every demand quantity negated to cancel it. Every statement runs on TxUnit's
 * connection, and the write paths mark that transaction for rollback when they fail.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SdBindingHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DemandWaiter implements DemandHome {
	/**
	 * Base SELECT with no WHERE clause, ending in a space so callers can append one. The inner
	 * subquery inner-joins DMD to PRODUCT and PROD_CLS, so a demand row whose product or class is
	 * missing never appears. The outer left joins add the vendor (UNIT_PROD_CLS, SYS_UNIT_OWNER,
	 * SYS_UNIT) and the document properties (DMD_PROP, SYS_UNIT), which come back null when
	 * absent. The outer aliases A–F are what get's WHERE clause and list's filterMap refer to.
	 */
	private static final String demandQuery =
		"SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.COLOR_ID, A.SPEC_ID, A.EDITION, A.SPEC_GRP_ID, A.DMD_QTY, A.STK_QTY, A.EXPD_EXT_QTY, A.EXT_QTY, A.EXPD_BND_QTY, A.BND_QTY, A.CLOSED,B.VENDER_ID, C.UNIT_NUM AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, E.DOC_DATE, E.DMD_UNIT_ID, F.UNIT_CODE AS DMD_UNIT_NUM, F.UNIT_NAME AS DMD_UNIT_NAME, E.DOC_PROP_1, E.DOC_PROP_2, E.DOC_PROP_3, E.DOC_PROP_4, E.DOC_PROP_5 FROM ((((((SELECT A.UNIT_ID, A.DMD_DOC_TYPE, A.DMD_DOC_NUM, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.SPEC_GRP_ID, A.DMD_QTY, A.STK_QTY, A.EXPD_EXT_QTY, A.EXT_QTY, A.EXPD_BND_QTY, A.BND_QTY, A.CLOSED FROM ((DMD A  INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))) A LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID AND B.VENDER_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)) LEFT OUTER JOIN DMD_PROP E ON (A.UNIT_ID = E.UNIT_ID AND A.DMD_DOC_TYPE = E.DMD_DOC_TYPE AND A.DMD_DOC_NUM = E.DMD_DOC_NUM)) LEFT OUTER JOIN SYS_UNIT F ON (E.DMD_UNIT_ID = F.UNIT_ID)) ";

	/**
	 * Bundle named Res in this class's package; it supplies the error texts thrown by register and
	 * DemandAdapter.
	 */
	private static final ResourceBundle messages =
		ResourceBundle.getBundle(DemandWaiter.class.getPackage().getName() + ".Res");

	/**
	 * The key must be an Object[] holding unit id, document type, document number and product id,
	 * in that order. A wrong shape fails a cast, which is then wrapped in RemoteException. With a
	 * result holder, the matching rows are loaded into its record set; with a null holder, only
	 * existence is tested. No match sets message and returns false.
	 */
	public boolean get(final Object key, final VariantHolder<Object> result, final VariantHolder<String> message) throws RemoteException {
		try {
			final java.math.BigDecimal unit_id = (java.math.BigDecimal) ((Object[]) key)[0];
			final java.lang.String dmd_doc_type = (java.lang.String) ((Object[]) key)[1];
			final java.lang.String dmd_doc_num = (java.lang.String) ((Object[]) key)[2];
			final java.math.BigDecimal prod_id = (java.math.BigDecimal) ((Object[]) key)[3];

			// An empty holder gets a fresh TransientRecordSet, so the caller receives the rows
			// even without supplying a set.
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}

			final RecordSet resultRecordSet = (result != null ? (RecordSet) result.value : null);

			boolean found;
			final Connection connection = TxUnit.getConnection();

			final NamedStatement statement = new NamedStatement(connection);

			statement.prepare(demandQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.DMD_DOC_TYPE = :DMD_DOC_TYPE AND A.DMD_DOC_NUM = :DMD_DOC_NUM AND A.PROD_ID = :PROD_ID");
			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("DMD_DOC_TYPE", dmd_doc_type);
			statement.setString("DMD_DOC_NUM", dmd_doc_num);
			statement.setBigDecimal("PROD_ID", prod_id);

			final ResultSet resultSet = statement.executeQuery();

			if (resultRecordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, resultRecordSet);

				found = resultRecordSet.recordCount() > 0;
			} else {
				// Without a target set only the first row matters, so the result set is closed
				// here right after the test.
				found = resultSet.next();

				resultSet.close();
			}

			statement.close();

			if (!found) {
				// The not-found text names the DMD caption and only the product id, not the full
				// four-part key.
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
					DataModel.getDefault().getCaption("DMD"), prod_id });
			}

			return found;
		} catch (final Exception e) {
			// Unlike the write methods, get does not mark the transaction for rollback; it
			// converts every failure into a RemoteException.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Requires the SD-BALANCE feature and the DEMAND_VIEW permission, then loads every demand row
	 * of the session's owner unit that matches filter into result.value, which must already hold a
	 * RecordSet. Failures are reported through message with a false return and are never thrown.
	 */
	public boolean list(final Object filter, final VariantHolder<Object> result, final VariantHolder<String> message) {
		try {
			AttributeJudger.checkEnabled("SD-BALANCE"); //$NON-NLS-1$

			// Keys are result column names and values are the qualified expressions in demandQuery
			// that produce them. For example, VENDER_NUM maps to C.UNIT_NUM because the query
			// renames that column.
			final HashMap filterMap = new HashMap();

			filterMap.put("UNIT_ID", "A.UNIT_ID");
			filterMap.put("DMD_DOC_TYPE", "A.DMD_DOC_TYPE");
			filterMap.put("DMD_DOC_NUM", "A.DMD_DOC_NUM");
			filterMap.put("DOC_DATE", "E.DOC_DATE");
			filterMap.put("DMD_UNIT_ID", "E.DMD_UNIT_ID");
			filterMap.put("DMD_UNIT_NUM", "F.UNIT_CODE");
			filterMap.put("DMD_UNIT_NAME", "F.UNIT_NAME");
			filterMap.put("PROD_ID", "A.PROD_ID");
			filterMap.put("PROD_CODE", "A.PROD_CODE");
			filterMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			filterMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			filterMap.put("PROD_NAME", "A.PROD_NAME");
			filterMap.put("COLOR_ID", "A.COLOR_ID");
			filterMap.put("SPEC_ID", "A.SPEC_ID");
			filterMap.put("EDITION", "A.EDITION");
			filterMap.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
			filterMap.put("DMD_QTY", "A.DMD_QTY");
			filterMap.put("STK_QTY", "A.STK_QTY");
			filterMap.put("EXPD_EXT_QTY", "A.EXPD_EXT_QTY");
			filterMap.put("EXT_QTY", "A.EXT_QTY");
			filterMap.put("EXPD_BND_QTY", "A.EXPD_BND_QTY");
			filterMap.put("BND_QTY", "A.BND_QTY");
			filterMap.put("CLOSED", "A.CLOSED");
			filterMap.put("VENDER_ID", "B.VENDER_ID");
			filterMap.put("VENDER_NUM", "C.UNIT_NUM");
			filterMap.put("VENDER_NAME", "D.UNIT_NAME");

			final RecordSet recordSet = (RecordSet) result.value;
			// The owner unit comes from the session topic OWNER_ID, so a caller sees only its own
			// unit's demand.
			final java.math.BigDecimal unit_id = (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
				null,
				"DEMAND_VIEW",
				Global.UNKNOWN_ID,
				message)) {
				throw new Exception(message.value);
			}

			final Connection connection = TxUnit.getConnection();

			final NamedStatement statement = new NamedStatement(connection);

			ProvideHelper.composeSql(statement, demandQuery, "A.UNIT_ID = :UNIT_ID", "", "", "A.PROD_ID", filter, filterMap);

			// Bound after composeSql because the :UNIT_ID placeholder only exists once the where
			// clause passed to it is in the statement.
			statement.setBigDecimal("UNIT_ID", unit_id);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

			statement.close();

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, message);
		}

		return false;
	}

	/**
	 * Checks DEMAND_MODIFY for the owner unit, then saves the DeltaRecordSet in record to table
	 * DMD. The key columns and EXT_QTY, BND_QTY and CLOSED are passed as omitFields. The delta is
	 * copied into a new DeltaRecordSet, which is returned in result. Any failure sets message,
	 * marks rollback and returns false.
	 */
	public boolean arrange(final Object record, final VariantHolder<Object> result, final VariantHolder<String> message) throws RemoteException {
		try {
			final java.math.BigDecimal unit_id = (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); //$NON-NLS-1$

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
				null,
				"DEMAND_MODIFY",
				unit_id,
				message)) {
				throw new Exception(message.value);
			}

			// The same statement is handed to DemandAdapter, which re-prepares it for its lookups
			// and SD_STK writes, so it is closed only after save returns.
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			final ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "DMD";
			resolveHelper.option = 1;
			resolveHelper.listener = new DemandAdapter(statement);
			resolveHelper.omitFields = new String[] { "UNIT_ID", "DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_ID", "EXT_QTY", "BND_QTY", "CLOSED" };

			resolveHelper.save((DeltaRecordSet) record);

			final DeltaRecordSet resultDeltaRecordSet = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) record, resultDeltaRecordSet);

			result.value = resultDeltaRecordSet;

			statement.close();

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Adds each record's QTY (keyed by PROD_ID) to the document's DMD row for that product,
	 * inserting the row if it is missing and deleting it once all six quantities are zero. QTY may
	 * be negative, as deregister uses to reverse a document. An empty set, or a document type with
	 * no DMD_DEF row under the company's policy, returns true without writing anything.
	 */
	public boolean register(
		final java.math.BigDecimal unit_id,
		final java.lang.String dmd_doc_type,
		final java.lang.String dmd_doc_num,
		final Object demand_set,
		final VariantHolder<String> message) {
		try {
			final RecordSet manyDemandRecords = (RecordSet) demand_set;

			if (manyDemandRecords.recordCount() == 0) {
				return true;
			}

			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// unit_id is used as COMPANY_ID here; the company's SD_PLCY_ID picks the DMD_DEF row
			// for this document type.
			statement.prepare(
				"SELECT " +
				"A.DFLT_SUP_MODE, " +
				"A.PROP_FML " +
				"FROM " +
				"(DMD_DEF A " +
				"INNER JOIN " +
				"COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID)) " +
				"WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");

			statement.setString("DOC_TYPE", dmd_doc_type); //$NON-NLS-1$
			statement.setBigDecimal("COMPANY_ID", unit_id); //$NON-NLS-1$

			ResultSet resultSet = statement.executeQuery();

			String dfltSupMode = null;
			String propFml = null;

			if (resultSet.next()) {
				dfltSupMode = resultSet.getString("DFLT_SUP_MODE");
				propFml = resultSet.getString("PROP_FML");
			}

			resultSet.close();

			statement.close();

			// No definition, or a null mode, means the type is not balanced, so the method
			// succeeds without changes.
			if (dfltSupMode == null) {
				return true;
			}

			String mapFml = null;

			// PROP_FML holds ";"-separated NAME=VALUE entries, and only the first entry named MAP
			// is used. For example, "A=1;MAP=P:Q+R:S" gives mapFml "P:Q+R:S". Entries without "="
			// are skipped.
			if (propFml != null && propFml.length() > 0) {
				final String[] formulas = propFml.split(";");

				for (final String formula : formulas) {
					final String[] temps = formula.split("=");

					if (temps.length >= 2) {
						if (temps[0].equals("MAP")) {
							mapFml = temps[1];

							break;
						}
					}
				}
			}

			HashMap propMap = null;

			// Each "+"-separated pair is source:target. propMap is keyed by the target DMD_PROP
			// column, with the source document field as the value. "P:Q+R:S" gives {Q→P, S→R}, and
			// a repeated target keeps the last pair.
			if (mapFml != null && mapFml.length() > 0) {
				propMap = new HashMap();

				final String[] temps = mapFml.split("\\+");

				for (final String temp : temps) {
					final String[] items = temp.split(":");

					if (items.length >= 2) {
						propMap.put(items[1], items[0]);
					}
				}
			}

			Record docKeyRecord = null;

			// Both INSERT loops below walk this same array, so the column list and the placeholder
			// list stay in the same order.
			final String[] docPropFields = (propMap != null ? (String[]) propMap.keySet().toArray(new String[0]) : new String[0]);

			if (docPropFields.length > 0) {
				// Loads the source document through the home class that DocIntf names for this
				// type, keyed by unit and number. Only the first record of the first of four
				// record sets is read. If get fails, docKeyRecord stays null and every mapped
				// column is inserted as null.
				final EntityMonoReadable docKeyGetter = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(dmd_doc_type)));

				final VariantHolder result = new VariantHolder();

				final RecordSet[] docRecordSets = new RecordSet[4];

				docRecordSets[0] = new RecordSet();

				result.value = docRecordSets;

				if (docKeyGetter.get(
					new Object[] { unit_id, dmd_doc_num },
					result,
					message)) {
					docKeyRecord = ((RecordSet[]) result.value)[0].getRecord(0);
				}
			}

			// The self-assigning UPDATE acts as an existence test. A count of zero means the
			// document has no DMD_PROP row yet, so one is inserted; an existing row is never
			// overwritten.
			statement.prepare("UPDATE DMD_PROP SET DOC_DATE = DOC_DATE WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM");

			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("DMD_DOC_TYPE", dmd_doc_type);
			statement.setString("DMD_DOC_NUM", dmd_doc_num);

			if (statement.executeUpdate() == 0) {
				final StringBuffer sql = new StringBuffer();

				sql.append("INSERT INTO DMD_PROP ");
				sql.append("(UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM");

				for (final String docPropField : docPropFields) {
					sql.append(", " + docPropField);
				}

				sql.append(") VALUES ");
				sql.append("(:UNIT_ID, :DMD_DOC_TYPE, :DMD_DOC_NUM");

				for (final String docPropField : docPropFields) {
					sql.append(", :" + docPropField);
				}

				sql.append(")");

				statement.prepare(sql.toString());

				statement.setBigDecimal("UNIT_ID", unit_id);
				statement.setString("DMD_DOC_TYPE", dmd_doc_type);
				statement.setString("DMD_DOC_NUM", dmd_doc_num);

				// DOC_DATE is bound as an SQL date, DMD_UNIT_ID as a number, and every other
				// mapped column as a string. A field that is missing or null in the source record
				// is bound as a typed null.
				for (final String docPropField : docPropFields) {
					final RecordField docKeyField = (docKeyRecord != null ? docKeyRecord.getField((String) propMap.get(docPropField)) : null);
					final boolean docKeyNull = (docKeyField == null || docKeyField.isNull());

					if (docPropField.equals("DOC_DATE")) {
						if (!docKeyNull) {
							statement.setDate(docPropField, new Date(docKeyField.getDate().getTime()));
						} else {
							statement.setNull(docPropField, java.sql.Types.DATE);
						}
					} else if (docPropField.equals("DMD_UNIT_ID")) {
						if (!docKeyNull) {
							statement.setBigDecimal(docPropField, docKeyField.getNumber());
						} else {
							statement.setNull(docPropField, java.sql.Types.NUMERIC);
						}
					} else {
						if (!docKeyNull) {
							statement.setString(docPropField, docKeyField.getString());
						} else {
							statement.setNull(docPropField, java.sql.Types.VARCHAR);
						}
					}
				}

				statement.executeUpdate();
			}

			// Each statement is prepared once with its unit and document parameters bound. Only
			// PROD_ID and the quantities are rebound inside the loop.
			final NamedStatement supStatement = new NamedStatement(TxUnit.getConnection());

			supStatement.prepare(
				"UPDATE SD_STK SET QTY = QTY - :QTY " +
				"WHERE UNIT_ID = :UNIT_ID AND PROD_ID = :PROD_ID ");

			supStatement.setBigDecimal("UNIT_ID", unit_id); //$NON-NLS-1$

			final NamedStatement newSupStatement = new NamedStatement(TxUnit.getConnection());

			newSupStatement.prepare(
				"INSERT INTO SD_STK (UNIT_ID, PROD_ID, QTY) " +
				"VALUES (:UNIT_ID, :PROD_ID, :QTY)");

			newSupStatement.setBigDecimal("UNIT_ID", unit_id); //$NON-NLS-1$

			final NamedStatement createStatement = new NamedStatement(TxUnit.getConnection());

			// Adds the deltas and overwrites CLOSED. EXT_QTY and BND_QTY are never changed by
			// register.
			createStatement.prepare(
				"UPDATE DMD SET DMD_QTY = DMD_QTY + :DMD_QTY, STK_QTY = STK_QTY + :STK_QTY, EXPD_EXT_QTY = EXPD_EXT_QTY + :EXPD_EXT_QTY, EXPD_BND_QTY = EXPD_BND_QTY + :EXPD_BND_QTY, CLOSED = :CLOSED " +
				"WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID ");

			createStatement.setBigDecimal("UNIT_ID", unit_id);
			createStatement.setString("DMD_DOC_TYPE", dmd_doc_type);
			createStatement.setString("DMD_DOC_NUM", dmd_doc_num);

			final NamedStatement newCreateStatement = new NamedStatement(TxUnit.getConnection());

			newCreateStatement.prepare(
				"INSERT INTO DMD (UNIT_ID, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, DMD_QTY, STK_QTY, EXPD_EXT_QTY, EXT_QTY, EXPD_BND_QTY, BND_QTY, CLOSED) " +
				"VALUES (:UNIT_ID, :DMD_DOC_TYPE, :DMD_DOC_NUM, :PROD_ID, :DMD_QTY, :STK_QTY, :EXPD_EXT_QTY, :EXT_QTY, :EXPD_BND_QTY, :BND_QTY, :CLOSED)");

			newCreateStatement.setBigDecimal("UNIT_ID", unit_id);
			newCreateStatement.setString("DMD_DOC_TYPE", dmd_doc_type);
			newCreateStatement.setString("DMD_DOC_NUM", dmd_doc_num);

			final NamedStatement queryStatement = new NamedStatement(TxUnit.getConnection());

			queryStatement.prepare(
				"SELECT DMD_QTY, STK_QTY, EXPD_EXT_QTY, EXT_QTY, EXPD_BND_QTY, BND_QTY FROM DMD " +
				"WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID ");

			queryStatement.setBigDecimal("UNIT_ID", unit_id);
			queryStatement.setString("DMD_DOC_TYPE", dmd_doc_type);
			queryStatement.setString("DMD_DOC_NUM", dmd_doc_num);

			final NamedStatement removeStatement = new NamedStatement(TxUnit.getConnection());

			removeStatement.prepare(
				"DELETE FROM DMD " +
				"WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM AND PROD_ID = :PROD_ID ");

			removeStatement.setBigDecimal("UNIT_ID", unit_id);
			removeStatement.setString("DMD_DOC_TYPE", dmd_doc_type);
			removeStatement.setString("DMD_DOC_NUM", dmd_doc_num);

			java.math.BigDecimal dmd_qty = BigDecimal.ZERO;
			java.math.BigDecimal ext_qty = BigDecimal.ZERO;
			java.math.BigDecimal stk_qty = BigDecimal.ZERO;
			java.math.BigDecimal expd_ext_qty = BigDecimal.ZERO;
			java.math.BigDecimal expd_bnd_qty = BigDecimal.ZERO;
			java.math.BigDecimal bnd_qty = BigDecimal.ZERO;
			java.math.BigDecimal dead_qty = BigDecimal.ZERO;
			String closed = "F";

			java.math.BigDecimal queryDmdQty;
			java.math.BigDecimal queryStkQty;
			java.math.BigDecimal queryExpdExtQty;
			java.math.BigDecimal queryExtQty;
			java.math.BigDecimal queryExpdBndQty;
			java.math.BigDecimal queryBndQty;

			ResultSet queryResultSet;

			for (int i = 0; i < manyDemandRecords.recordCount(); i++) {
				final Record oneDemandRecord = manyDemandRecords.getRecord(i);
				final java.math.BigDecimal prod_id = oneDemandRecord.getField("PROD_ID").getNumber();
				final java.math.BigDecimal qty = oneDemandRecord.getField("QTY").getNumber();

				// Mode S puts the whole quantity into STK_QTY, closes the line and deducts it from
				// SD_STK. For example, qty 5 with no SD_STK row inserts QTY -5. Mode E routes it
				// to EXPD_EXT_QTY and mode B to EXPD_BND_QTY, both leaving the line open. Any
				// other mode changes DMD_QTY only, with CLOSED left "F".
				if (dfltSupMode.equals("S")) {
					dmd_qty = qty;

					stk_qty = dmd_qty;

					closed = "T";

					supStatement.setBigDecimal("PROD_ID", prod_id);

					supStatement.setBigDecimal("QTY", qty);

					if (supStatement.executeUpdate() == 0) {
						newSupStatement.setBigDecimal("PROD_ID", prod_id);
						newSupStatement.setBigDecimal("QTY", qty.negate());

						newSupStatement.executeUpdate();
					}
				} else if (dfltSupMode.equals("E")) {
					dmd_qty = qty;

					expd_ext_qty = dmd_qty;

					closed = "F";
				} else if (dfltSupMode.equals("B")) {
					dmd_qty = qty;

					expd_bnd_qty = dmd_qty;

					closed = "F";
				}

				createStatement.setBigDecimal("PROD_ID", prod_id);
				createStatement.setBigDecimal("DMD_QTY", qty);
				createStatement.setBigDecimal("STK_QTY", stk_qty);
				createStatement.setBigDecimal("EXPD_EXT_QTY", expd_ext_qty);
				createStatement.setBigDecimal("EXPD_BND_QTY", expd_bnd_qty);
				createStatement.setString("CLOSED", closed);

				// Zero updated rows means a new product line, which starts with EXT_QTY and
				// BND_QTY at zero.
				if (createStatement.executeUpdate() == 0) {
					newCreateStatement.setBigDecimal("PROD_ID", prod_id);
					newCreateStatement.setBigDecimal("DMD_QTY", qty);
					newCreateStatement.setBigDecimal("STK_QTY", stk_qty);
					newCreateStatement.setBigDecimal("EXPD_EXT_QTY", expd_ext_qty);
					newCreateStatement.setBigDecimal("EXT_QTY", BigDecimal.ZERO);
					newCreateStatement.setBigDecimal("EXPD_BND_QTY", expd_bnd_qty);
					newCreateStatement.setBigDecimal("BND_QTY", BigDecimal.ZERO);
					newCreateStatement.setString("CLOSED", closed);

					newCreateStatement.executeUpdate();
				}

				queryStatement.setBigDecimal("PROD_ID", prod_id);

				queryResultSet = queryStatement.executeQuery();

				// A row always exists here because of the update or insert just above; it holds
				// the totals after this line's change.
				queryResultSet.next();

				queryDmdQty = queryResultSet.getBigDecimal("DMD_QTY");
				queryStkQty = queryResultSet.getBigDecimal("STK_QTY");
				queryExpdExtQty = queryResultSet.getBigDecimal("EXPD_EXT_QTY");
				queryExtQty = queryResultSet.getBigDecimal("EXT_QTY");
				queryExpdBndQty = queryResultSet.getBigDecimal("EXPD_BND_QTY");
				queryBndQty = queryResultSet.getBigDecimal("BND_QTY");

				queryResultSet.close();

				// For example, DMD_QTY 3 plus qty -5 gives -2. The throw reaches the catch, which
				// rolls back the entire registration.
				if (queryDmdQty.compareTo(BigDecimal.ZERO) < 0) {
					throw new IllogicException(messages.getString("MSG_DMD_QTY_MUST_BE_NO_LESS_THAN_ZERO"));
				}

				// For example, a line registered in mode S with 5 and later given -5 ends with
				// every quantity at zero, so its DMD row is removed.
				if (queryDmdQty.compareTo(BigDecimal.ZERO) == 0 &&
					queryStkQty.compareTo(BigDecimal.ZERO) == 0 &&
					queryExpdExtQty.compareTo(BigDecimal.ZERO) == 0 &&
					queryExtQty.compareTo(BigDecimal.ZERO) == 0 &&
					queryExpdBndQty.compareTo(BigDecimal.ZERO) == 0 &&
					queryBndQty.compareTo(BigDecimal.ZERO) == 0) {
					removeStatement.setBigDecimal("PROD_ID", prod_id);

					removeStatement.executeUpdate();
				}

				dmd_qty = BigDecimal.ZERO;
				ext_qty = BigDecimal.ZERO;
				stk_qty = BigDecimal.ZERO;
				expd_ext_qty = BigDecimal.ZERO;
				expd_bnd_qty = BigDecimal.ZERO;
				bnd_qty = BigDecimal.ZERO;
				dead_qty = BigDecimal.ZERO;
			}

			supStatement.close();
			newSupStatement.close();

			createStatement.close();
			newCreateStatement.close();
			removeStatement.close();
			queryStatement.close();

			// Drops the document's DMD_PROP row once no DMD rows remain for it, which happens when
			// the loop deleted every line.
			statement.prepare("DELETE FROM DMD_PROP WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM AND NOT EXISTS (SELECT 1 FROM DMD WHERE DMD_PROP.UNIT_ID = DMD.UNIT_ID AND DMD_PROP.DMD_DOC_TYPE = DMD.DMD_DOC_TYPE AND DMD_PROP.DMD_DOC_NUM = DMD.DMD_DOC_NUM)");

			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("DMD_DOC_TYPE", dmd_doc_type);
			statement.setString("DMD_DOC_NUM", dmd_doc_num);

			statement.executeUpdate();

			statement.close();

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * First unbinds every SD_BND row of the document, then passes each DMD line's quantity negated
	 * to register. For example, a mode-S line of 5 goes in as -5, zeroing DMD_QTY and STK_QTY and
	 * adding 5 back to SD_STK. Both calls run with a passkey that is granted temporarily.
	 */
	public boolean deregister(final java.math.BigDecimal unit_id, final java.lang.String dmd_doc_type, final java.lang.String dmd_doc_num, final VariantHolder<String> message) {
		try {
			final NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			final RecordSet scratchRecordSet = new RecordSet();

			statement.prepare("SELECT SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, QTY FROM SD_BND WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM ");

			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("DMD_DOC_TYPE", dmd_doc_type);
			statement.setString("DMD_DOC_NUM", dmd_doc_num);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), scratchRecordSet);

			statement.close();

			final SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The passkey is revoked in finally only when the caller did not already hold it, so
			// the caller's state is restored even if unbind throws.
			final boolean hasPasskey = sysUserPaHome.hasPasskey();

			try {
				sysUserPaHome.grantPasskey();

				if (!WaiterFactory.getWaiter(SdBindingHome.class).unbind(scratchRecordSet, message)) {
					throw new Exception(message.value);
				}
			} finally {
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				}
			}

			// "0 - DMD_QTY" yields the QTY column that register expects, with the sign reversed.
			statement.prepare("SELECT PROD_ID, (0 - DMD_QTY) AS QTY FROM DMD WHERE UNIT_ID = :UNIT_ID AND DMD_DOC_TYPE = :DMD_DOC_TYPE AND DMD_DOC_NUM = :DMD_DOC_NUM ");

			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("DMD_DOC_TYPE", dmd_doc_type);
			statement.setString("DMD_DOC_NUM", dmd_doc_num);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), scratchRecordSet);

			statement.close();

			final boolean hasPasskey2 = sysUserPaHome.hasPasskey();

			try {
				sysUserPaHome.grantPasskey();

				if (!WaiterFactory.getWaiter(DemandHome.class).register(unit_id, dmd_doc_type, dmd_doc_num, scratchRecordSet, message)) {
					throw new Exception(message.value);
				}
			} finally {
				if (!hasPasskey2) {
					sysUserPaHome.revokePasskey();
				}
			}

			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Save listener for arrange, with one instance per call. It checks each updated DMD row
	 * against the quantity rule and the supply kinds enabled for its document type, and after the
	 * update it moves the STK_QTY change into SD_STK. Inserts and deletes get no checks.
	 */
	private class DemandAdapter extends ResolveAdapter {
		/**
		 * Per-document-type cache of the three supply flags, filled by beforeUpdate and read by
		 * afterUpdate, so DMD_DEF is queried once per type per save.
		 */
		private HashMap<String, Object> hashMap = new HashMap<String, Object>();
		private NamedStatement statement;

		public DemandAdapter(final NamedStatement statement) throws SQLException {
			this.statement = statement;
		}

		public boolean beforeInsert(final Record record) throws DataException {
			return false;
		}

		/**
		 * record1 supplies the edited quantities and record2 supplies the key, EXT_QTY and
		 * BND_QTY.
		 */
		public boolean beforeUpdate(final Record record1, final Record record2) throws DataException {
			try {
				final java.math.BigDecimal unit_id = (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); //$NON-NLS-1$

				// Rejects rows belonging to a unit other than the session owner. The
				// IllegalArgumentException carries no message.
				if (record2.getField("UNIT_ID").getNumber().compareTo(unit_id) != 0) {
					throw new java.lang.IllegalArgumentException();
				}

				// A null editable quantity is written back as zero, so both the checks and the
				// saved value use zero.
				if (record1.getField("DMD_QTY").isNull()) {
					record1.getField("DMD_QTY").setNumber(BigDecimal.ZERO);
				}

				if (record1.getField("STK_QTY").isNull()) {
					record1.getField("STK_QTY").setNumber(BigDecimal.ZERO);
				}

				if (record1.getField("EXPD_EXT_QTY").isNull()) {
					record1.getField("EXPD_EXT_QTY").setNumber(BigDecimal.ZERO);
				}

				if (record1.getField("EXPD_BND_QTY").isNull()) {
					record1.getField("EXPD_BND_QTY").setNumber(BigDecimal.ZERO);
				}

				final java.math.BigDecimal dmd_qty = record1.getField("DMD_QTY").getNumber();
				final java.math.BigDecimal stk_qty = record1.getField("STK_QTY").getNumber();
				final java.math.BigDecimal expd_ext_qty = record1.getField("EXPD_EXT_QTY").getNumber();
				final java.math.BigDecimal ext_qty = record2.getField("EXT_QTY").getNumber();
				final java.math.BigDecimal expd_bnd_qty = record1.getField("EXPD_BND_QTY").getNumber();
				final java.math.BigDecimal bnd_qty = record2.getField("BND_QTY").getNumber();

				// DMD_QTY must equal the sum of all five supply quantities. For example, with DMD
				// 10, EXT 2 and BND 1, STK + EXPD_EXT + EXPD_BND must total 7.
				if (dmd_qty.compareTo(stk_qty.add(expd_ext_qty).add(ext_qty).add(expd_bnd_qty).add(bnd_qty)) != 0) {
					throw new IllogicException(messages.getString("MSG_INVALID_QTY_ARRANGED"));
				}

				final String dmd_doc_type = record2.getField("DMD_DOC_TYPE").getString();

				boolean stkSupEnabled = false;
				boolean extSupEnabled = false;
				boolean bndSupEnabled = false;

				if (hashMap.get(dmd_doc_type) != null) {
					stkSupEnabled =
						((Boolean) ((HashMap) hashMap.get(dmd_doc_type)).get("STK_SUP_ENABLED")).booleanValue();

					extSupEnabled =
						((Boolean) ((HashMap) hashMap.get(dmd_doc_type)).get("EXT_SUP_ENABLED")).booleanValue();

					bndSupEnabled =
						((Boolean) ((HashMap) hashMap.get(dmd_doc_type)).get("BND_SUP_ENABLED")).booleanValue();
				} else {
					// On a cache miss the flags are read from DMD_DEF. If no row matches, all
					// three stay false and are cached, so any nonzero STK, EXPD_EXT or EXPD_BND
					// quantity is then rejected.
					statement.prepare(
						"SELECT " +
						"A.STK_SUP_ENABLED, " +
						"A.EXT_SUP_ENABLED, " +
						"A.BND_SUP_ENABLED " +
						"FROM " +
						"(DMD_DEF A " +
						"INNER JOIN " +
						"COMPANY B ON (A.SD_PLCY_ID = B.SD_PLCY_ID))" +
						"WHERE A.DOC_TYPE = :DOC_TYPE AND B.COMPANY_ID = :COMPANY_ID");

					statement.setString("DOC_TYPE", dmd_doc_type);
					statement.setBigDecimal("COMPANY_ID", unit_id);

					final ResultSet resultSet = statement.executeQuery();

					if (resultSet.next()) {
						stkSupEnabled =
							BoolStr.getBoolean(resultSet.getString("STK_SUP_ENABLED"));

						extSupEnabled =
							BoolStr.getBoolean(resultSet.getString("EXT_SUP_ENABLED"));

						bndSupEnabled =
							BoolStr.getBoolean(resultSet.getString("BND_SUP_ENABLED"));
					}

					resultSet.close();

					final HashMap oneHashMap = new HashMap();

					oneHashMap.put("STK_SUP_ENABLED", stkSupEnabled);
					oneHashMap.put("EXT_SUP_ENABLED", extSupEnabled);
					oneHashMap.put("BND_SUP_ENABLED", bndSupEnabled);

					hashMap.put(dmd_doc_type, oneHashMap);
				}

				// A supply kind that is disabled for the document type must hold zero.
				if (!stkSupEnabled && stk_qty.compareTo(BigDecimal.ZERO) != 0) {
					throw new IllogicException(messages.getString("MSG_STK_QTY_IN_DEMAND_MUST_BE_ZERO"));
				}

				if (!extSupEnabled && expd_ext_qty.compareTo(BigDecimal.ZERO) != 0) {
					throw new IllogicException(messages.getString("MSG_EXPD_EXT_QTY_IN_DEMAND_MUST_BE_ZERO"));
				}

				if (!bndSupEnabled && expd_bnd_qty.compareTo(BigDecimal.ZERO) != 0) {
					throw new IllogicException(messages.getString("MSG_EXPD_BND_QTY_IN_DEMAND_MUST_BE_ZERO"));
				}
			} catch (final Exception e) {
				// The rollback is marked before rethrowing, and only the original exception's
				// message survives in the DataException.
				TxUnit.setRollback();

				throw new DataException(e.getMessage());
			}

			return false;
		}

		/**
		 * When STK_QTY changed and stock supply is enabled for the type, SD_STK is reduced by (new
		 * − old). For example, a change from 3 to 5 deducts 2, and with no stock row one is
		 * inserted with -2. The flag is read only from the cache filled by beforeUpdate; a type
		 * missing from the cache moves no stock.
		 */
		public void afterUpdate(final Record record1, final Record record2) throws DataException {
			try {
				if (record1.getField("STK_QTY").getNumber().compareTo(record2.getField("STK_QTY").getNumber()) != 0) {
					final String dmd_doc_type = record2.getField("DMD_DOC_TYPE").getString();

					if (hashMap.get(dmd_doc_type) != null) {
						if (((Boolean) ((HashMap) hashMap.get(dmd_doc_type)).get("STK_SUP_ENABLED")).booleanValue()) {
							statement.prepare("UPDATE SD_STK SET QTY = QTY - :QTY WHERE UNIT_ID = :UNIT_ID AND PROD_ID = :PROD_ID");

							statement.setBigDecimal("UNIT_ID", record2.getField("UNIT_ID").getNumber());
							statement.setBigDecimal("PROD_ID", record2.getField("PROD_ID").getNumber());
							statement.setBigDecimal("QTY", record1.getField("STK_QTY").getNumber().subtract(record2.getField("STK_QTY").getNumber()));

							if (statement.executeUpdate() == 0) {
								statement.prepare("INSERT INTO SD_STK (UNIT_ID, PROD_ID, QTY) VALUES (:UNIT_ID, :PROD_ID, :QTY)");

								statement.setBigDecimal("UNIT_ID", record2.getField("UNIT_ID").getNumber());
								statement.setBigDecimal("PROD_ID", record2.getField("PROD_ID").getNumber());
								statement.setBigDecimal("QTY", record1.getField("STK_QTY").getNumber().subtract(record2.getField("STK_QTY").getNumber()).negate());

								statement.executeUpdate();
							}
						}
					}
				}
			} catch (final Exception e) {
				throw new DataException(e.getMessage());
			}
		}

		public boolean beforeDelete(final Record record) {
			return false;
		}
	}
}
