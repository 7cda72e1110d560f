/*
 * Manages box notes (BXN rows): it reads them together with the box they pack, and drives each
 * note through add, modify, confirm, redo, pack, abolish and remove while keeping the linked BOX
 * record, boxed stock and any related task document in step. Progress moves from PG to CN through
 * confirm and from CN to PK through pack; redo moves CN back to PG, and abolish sets CANCELLED on
 * a note in any of the three states. Each transition starts with a conditional UPDATE, and its row
 * count proves the note was in the expected state. Nested operations go through the BoxNoteHome,
 * BoxHome and other waiters from WaiterFactory, not through this instance. Record data travels as
 * arrays of record sets: header, detail lines, box items and box identifiers, in that order. The
 * by-related-document methods apply the same operations in bulk to every note tied to one task
 * document, and checkBoxUpLimit compares boxed totals with that document's plan.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.UnboxNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * BoxNote Waiter.
 */
public class BoxNoteWaiter implements BoxNoteHome {

	/**
	 * Message bundle named after this package plus ".Res"; it supplies the texts for unconfirmed
	 * notes and for exceeding the box-up limit.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(BoxNoteWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Header query: one row per note with its box, product class, warehouse, location and operator
	 * data. Every join after BXN is an outer join except the unit, so a note without a box still
	 * returns a row. :UNIT_ID_1 chooses which unit's UNIT_PROD_CLS row supplies the vendor, so
	 * every caller that runs this text must bind it, even for the empty structure query.
	 */
	private static final String boxNoteQuery = "SELECT A.UNIT_ID, "
			+ "B.UNIT_CODE, B.UNIT_NAME, A.BXN_NUM, A.DOC_DATE, "
			+ "A.BOX_CODE, A.REL_DOC_TYPE, A.REL_DOC_NUM, A.BOX_RSN, A.BOX_KIND, "
			+ "A.PCK_TIME, A.OP_TIME, " + "A.LOC_ADOPTED, A.LOC_ID, E.LOC_NUM, "
			+ "A.EFFECTIVE, A.PROGRESS, A.CANCELLED, A.REMARKS, "
			+ "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, "
			+ "P.VENDER_ID, Q.UNIT_CODE AS VENDER_CODE, Q.UNIT_NAME AS VENDER_NAME, "
			+ "H.MFR_ID, O.UNIT_CODE AS MFR_CODE, O.UNIT_NAME AS MFR_NAME, "
			+ "A.REL_DOC_UNIT_ID, F.UNIT_CODE AS REL_DOC_UNIT_CODE, F.UNIT_NAME AS REL_DOC_UNIT_NAME, "
			+ "T.BXI_ENABLED,T.UID_ENABLED, T.PROGRESS AS BOX_PROG, "
			+ "T.COLOR_ID, T.EDITION, T.EGN_STR, T.SAT_ID, N.SAT_NUM, T.TTL_QTY, T.BOX_STD_ID,"
			+ "T.PROD_CLS_ID, H.PROD_CLS_CODE, H.PROD_NAME, "
			+ "H.UID_ADOPTED, H.SPEC_GRP_ID, H.QTY_DIGIT, "
			+ "T.PROD_ID, M.PROD_CODE, " + "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, "
			+ "J.FULL_NAME AS OPR_NAME, T.UPD_TIME, "
			+ "A.PCKR_ID, K.PRSNL_NUM AS PCKR_NUM, "
			+ "L.FULL_NAME AS PCKR_NAME " + "FROM (((((" + "(((((" + "(((((" + "(("
			+ "BXN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH_LOC E ON (A.WAREH_ID = E.WAREH_ID AND A.LOC_ID = E.LOC_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (A.REL_DOC_UNIT_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN BOX T ON (A.BOX_CODE = T.BOX_CODE)) "
			+ "LEFT OUTER JOIN PROD_CLS H ON (T.PROD_CLS_ID = H.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN PRODUCT M ON (T.PROD_ID = M.PROD_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.PCKR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.PCKR_ID = L.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SAT N ON (T.SAT_ID = N.SAT_ID))"
			+ "LEFT OUTER JOIN SYS_UNIT O ON (H.MFR_ID = O.UNIT_ID)) "
			+ "LEFT OUTER JOIN UNIT_PROD_CLS P ON (P.UNIT_ID = :UNIT_ID_1 AND P.PROD_CLS_ID = H.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT Q ON (P.VENDER_ID = Q.UNIT_ID)) ";
	/**
	 * Box content query: one row per BOX_DTL line, with product, class, spec and manufacturer
	 * columns. The inner joins drop lines whose product or class is missing. Callers append their
	 * own WHERE on A.BOX_CODE.
	 */
	private static final String boxDetailQuery = "SELECT A.PROD_ID, B.PROD_CODE, "
			+ "C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, "
			+ "C.UID_ADOPTED, C.QTY_DIGIT, "
			+ "B.COLOR_ID, B.EDITION, B.SPEC_ID, C.SPEC_GRP_ID, "
			+ "A.LINE_NUM, A.ROW_NUM, A.QTY, "
			+ "C.MFR_ID, D.UNIT_CODE AS MFR_CODE, D.UNIT_NAME AS MFR_NAME "
			+ "FROM (((BOX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT D ON (C.MFR_ID = D.UNIT_ID)) ";
	/**
	 * Box item query: the BOX row's class, colour, edition and EGN_STR. The final join takes the
	 * text after the first '@' in EGN_STR, converts it to a number and uses it as a SYS_UNIT id;
	 * for example "X@42" yields unit 42. An EGN_STR without '@' yields NULL, so the BXI_UNIT
	 * columns stay empty.
	 */
	private static final String boxQuery = "SELECT "
			+ "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, "
			+ "B.UID_ADOPTED, B.QTY_DIGIT, B.SPEC_GRP_ID, "
			+ "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, C.SAT_NUM, "
			+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, A.TTL_QTY AS UNIT_QTY "
			+ "FROM (((BOX A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";
	/**
	 * Identifier query: the PROD_UID and PROD_ID rows of BOX_UID; callers filter it by box code.
	 */
	private static final String boxUidQuery = "SELECT "
			+ "A.PROD_UID, A.PROD_ID "
			+ "FROM BOX_UID A";

	/**
	 * Fills the caller's record sets with column layouts only. Each query is run with "WHERE 1 =
	 * 2", which matches no row, so the sets receive fields but no records. If the holder is empty,
	 * a fresh array is created. Slot 3 is optional: it is read only when the array has at least
	 * four entries. Errors are returned as false with the formatted message, and nothing is rolled
	 * back because nothing is written.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> bxnStructure,
			VariantHolder<String> message) throws RemoteException {
		NamedStatement statement;
		// RecordSet array.
		// 0 标头
		// 1 明细
		// 2 装箱内容
		// 3 装箱内容-识别号
		try {
			if (bxnStructure.value == null) {
				bxnStructure.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet bxnRs;
			RecordSet bxnDtlRs;
			RecordSet bxnBxiRs;
			RecordSet bxnBoxUidRs;
			bxnRs = ((RecordSet[]) bxnStructure.value)[0];
			bxnDtlRs = ((RecordSet[]) bxnStructure.value)[1];
			bxnBxiRs = ((RecordSet[]) bxnStructure.value)[2];
			bxnBoxUidRs = ((RecordSet[]) bxnStructure.value).length >= 4 ? ((RecordSet[]) bxnStructure.value)[3]
					: null;
			statement = new NamedStatement(TxUnit.getConnection());
			if (bxnRs != null) {
				statement.prepare(boxNoteQuery + " WHERE 1 = 2");
				// The layout query still needs its vendor parameter bound. GLOBAL_ID is enough
				// here because no row can match.
				statement.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnRs);
			}
			if (bxnDtlRs != null) {
				statement.prepare(boxDetailQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnDtlRs);
			}
			if (bxnBxiRs != null) {
				statement.prepare(boxQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnBxiRs);
			}
			if (bxnBoxUidRs != null) {
				statement.prepare(boxUidQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnBoxUidRs);
			}
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Loads one note by key {UNIT_ID, BXN_NUM} into up to four record sets. If the caller passes a
	 * null holder, only existence is checked. The box code read from the header drives the three
	 * box queries, so they must run after it. A missing note returns false with a "does not exist"
	 * message. Unlike the other methods, any exception is rethrown as RemoteException instead of
	 * being returned as false.
	 */
	@Override
	public boolean get(final Object key, VariantHolder<Object> bxnRecord,
			VariantHolder<String> message) throws RemoteException {
		NamedStatement statement;
		RecordSet bxnRs;
		RecordSet bxnDtlRs;
		RecordSet bxnBxiRs;
		RecordSet bxnBoxUidRs;
		ResultSet rs;
		String sql;
		boolean fFound;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		String BOX_CODE = null;

		try {
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			BXN_NUM = (String) ((Object[]) key)[1];
			// A holder whose value is null gets a new array. The length checks below make shorter
			// caller arrays valid; missing slots are skipped.
			if (bxnRecord != null && bxnRecord.value == null) {
				bxnRecord.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			bxnRs = bxnRecord == null ? null
					: ((RecordSet[]) bxnRecord.value)[0];
			bxnDtlRs = bxnRecord == null
					|| ((RecordSet[]) bxnRecord.value).length <= 1 ? null
					: ((RecordSet[]) bxnRecord.value)[1];
			bxnBxiRs = bxnRecord == null
					|| ((RecordSet[]) bxnRecord.value).length <= 2 ? null
					: ((RecordSet[]) bxnRecord.value)[2];
			bxnBoxUidRs = bxnRecord == null
					|| ((RecordSet[]) bxnRecord.value).length <= 3 ? null
					: ((RecordSet[]) bxnRecord.value)[3];
			statement = new NamedStatement(TxUnit.getConnection());
			// The header SQL is extended with the product-class formula for "BXN"; the aliases H
			// and M are the class and product tables of boxNoteQuery. The same unit is bound to
			// UNIT_ID and UNIT_ID_1, so the vendor comes from the note's own unit.
			sql = DocProductClassSQLExtender
					.extend(DocProductClassSQLExtender.getFormula("BXN"),
							boxNoteQuery, "H;M")
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.BXN_NUM = :BXN_NUM";
			statement.prepare(sql);
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setBigDecimal("UNIT_ID_1", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			rs = statement.executeQuery();
			if (bxnRs != null) {
				RecordSetHelper.loadFromResultSet(rs, bxnRs);
				fFound = bxnRs.recordCount() > 0;
				BOX_CODE = fFound ? bxnRs.getRecord(0).getField("BOX_CODE").getString() : null;
			} else {
				// Without a header set, the raw result set is read directly just to learn whether
				// the note exists and what its box code is.
				fFound = rs.next();
				BOX_CODE = fFound ? rs.getString("BOX_CODE") : null;
				rs.close();
			}
			if (bxnDtlRs != null) {
				// When the note is missing, BOX_CODE is null. An SQL comparison with NULL matches
				// no rows, so the box sets load empty, and false is still returned below.
				sql = DocProductClassSQLExtender
						.extend(DocProductClassSQLExtender.getFormula("BXN"),
								boxDetailQuery, "C;B")
						+ "WHERE A.BOX_CODE = :BOX_CODE";
				statement.prepare(sql);
				statement.setString("BOX_CODE", BOX_CODE);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnDtlRs);
			}
			if (bxnBxiRs != null) {
				sql = DocProductClassSQLExtender
						.extend(DocProductClassSQLExtender.getFormula("BXN"),
								boxQuery, "B")
						+ "WHERE A.BOX_CODE = :BOX_CODE";
				statement.prepare(sql);
				statement.setString("BOX_CODE", BOX_CODE);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnBxiRs);
			}
			if (bxnBoxUidRs != null) {
				sql = boxUidQuery + " WHERE A.BOX_CODE = :BOX_CODE";
				statement.prepare(sql);
				statement.setString("BOX_CODE", BOX_CODE);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bxnBoxUidRs);
			}
			if (!fFound) {
				message.value = MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), DataModel
								.getDefault().getCaption("BXN"), BXN_NUM);
			}
			statement.close();
			return fFound;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists note headers visible to the current user into the RecordSet held by bxnHeds. The
	 * filter always restricts to the session owner's unit. It then adds a warehouse restriction
	 * and a starting-date limit from the permission waiter. Any failure, including a denied
	 * permission, returns false with the message, and no rollback is marked because nothing is
	 * written.
	 */
	@Override
	public boolean list(Object query, VariantHolder<Object> bxnHeds,
			VariantHolder<String> message) throws RemoteException {
		RecordSet bxnHeaders;
		HashMap<String, String> bxnFields;
		StringBuffer where;
		VariantHolder<Object> owners;
		VariantHolder<Object> warehs;
		SysUserPaHome paHome;
		VariantHolder<Object> startingDate;
		SimpleDateFormat fmt;
		NamedStatement statement;

		try {
			bxnHeaders = (RecordSet) bxnHeds.value;
			// Maps the field names a client query may use to the aliased columns of boxNoteQuery,
			// and this map is handed to composeSql. A new field in boxNoteQuery must also be added
			// here before it can be filtered on.
			bxnFields = new HashMap<String, String>();
			bxnFields.put("UNIT_ID", "A.UNIT_ID");
			bxnFields.put("UNIT_CODE", "B.UNIT_CODE");
			bxnFields.put("UNIT_NAME", "B.UNIT_NAME");
			bxnFields.put("BXN_NUM", "A.BXN_NUM");
			bxnFields.put("DOC_DATE", "A.DOC_DATE");
			bxnFields.put("BOX_CODE", "A.BOX_CODE");
			bxnFields.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
			bxnFields.put("REL_DOC_NUM", "A.REL_DOC_NUM");
			bxnFields.put("BOX_RSN", "A.BOX_RSN");
			bxnFields.put("BOX_KIND", "A.BOX_KIND");
			bxnFields.put("PCK_TIME", "A.PCK_TIME");
			bxnFields.put("OP_TIME", "A.OP_TIME");
			bxnFields.put("LOC_ADOPTED", "A.LOC_ADOPTED");
			bxnFields.put("LOC_ID", "A.LOC_ID");
			bxnFields.put("LOC_NUM", "E.LOC_NUM");
			bxnFields.put("EFFECTIVE", "A.EFFECTIVE");
			bxnFields.put("PROGRESS", "A.PROGRESS");
			bxnFields.put("CANCELLED", "A.CANCELLED");
			bxnFields.put("REMARKS", "A.REMARKS");
			bxnFields.put("WAREH_ID", "A.WAREH_ID");
			bxnFields.put("WAREH_NUM", "C.UNIT_NUM");
			bxnFields.put("WAREH_NAME", "D.UNIT_NAME");

			bxnFields.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
			bxnFields.put("REL_DOC_UNIT_CODE", "F.UNIT_CODE");
			bxnFields.put("REL_DOC_UNIT_NAME", "F.UNIT_NAME");

			bxnFields.put("BXI_ENABLED", "T.BXI_ENABLED");
			bxnFields.put("UID_ENABLED", "T.UID_ENABLED");
			bxnFields.put("BOX_PROG", "T.PROGRESS");
			bxnFields.put("COLOR_ID", "T.COLOR_ID");
			bxnFields.put("EDITION", "T.EDITION");
			bxnFields.put("EGN_STR", "T.EGN_STR");
			bxnFields.put("SAT_ID", "T.SAT_ID");
			bxnFields.put("SAT_NUM", "N.SAT_NUM");
			bxnFields.put("TTL_QTY", "T.TTL_QTY");
			bxnFields.put("BOX_STD_ID", "T.BOX_STD_ID");
			bxnFields.put("PROD_CLS_ID", "T.PROD_CLS_ID");
			bxnFields.put("PROD_CLS_CODE", "H.PROD_CLS_CODE");
			bxnFields.put("PROD_NAME", "H.PROD_NAME");

			bxnFields.put("VENDER_ID", "P.VENDER_ID");
			bxnFields.put("VENDER_CODE", "Q.UNIT_CODE");
			bxnFields.put("VENDER_NAME", "Q.UNIT_NAME");

			bxnFields.put("MFR_ID", "H.MFR_ID");
			bxnFields.put("MFR_CODE", "O.UNIT_CODE");
			bxnFields.put("MFR_NAME", "O.UNIT_NAME");
			bxnFields.put("UID_ADOPTED", "H.UID_ADOPTED");
			bxnFields.put("SPEC_GRP_ID", "H.SPEC_GRP_ID");
			bxnFields.put("QTY_DIGIT", "H.QTY_DIGIT");

			bxnFields.put("PROD_ID", "T.PROD_ID");
			bxnFields.put("PROD_CODE", "M.PROD_CODE");

			bxnFields.put("OPR_ID", "A.OPR_ID");
			bxnFields.put("OPR_NUM", "I.PRSNL_NUM");
			bxnFields.put("OPR_NAME", "J.FULL_NAME");
			bxnFields.put("PCKR_ID", "A.PCKR_ID");
			bxnFields.put("PCKR_NUM", "K.PRSNL_NUM");
			bxnFields.put("PCKR_NAME", "L.FULL_NAME");

			where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			// Find out warehouses can be viewed by current user;
			owners = new VariantHolder<Object>();
			warehs = new VariantHolder<Object>();
			paHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine reports in owners whether the user may see all warehouses for BOX_NOTE_VIEW.
			// When that is false, warehs holds the permitted warehouse ids.
			if (!paHome.examine(null, "BOX_NOTE_VIEW", (VariantHolder) owners, (VariantHolder) warehs, message)) {
				throw new Exception(message.value);
			}
			if (!(Boolean) owners.value) {
				BigDecimal[] ids = (BigDecimal[]) warehs.value;
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("(A.WAREH_ID IN (");
				// The ids are written into the SQL directly rather than bound. For ids {3, 7} the
				// filter becomes "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (3,7))".
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						where.append(",");
					}
					where.append(ids[i]);
				}
				where.append("))");
			}
			// Get current user's starting date;
			startingDate = new VariantHolder<Object>();
			// A starting date, if the user has one, hides notes dated before it. It is passed as
			// an eight-digit year-month-day string to the date conversion function.
			if (!paHome.getStartingDate(null, (VariantHolder) startingDate, message)) {
				throw new Exception(message.value);
			}
			if (startingDate.value != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				fmt = new SimpleDateFormat("yyyyMMdd");
				where.append("(A.DOC_DATE >= $STRTODATE$('"
						+ fmt.format((Date) startingDate.value) + "'))"); // Function is
																	// override
																	// to suit
																	// for
																	// different
																	// DB;
			}
			statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, boxNoteQuery, where.toString(),
					"", "", "BXN_NUM",
					query, bxnFields);
			// The session's OWNER_ID fills both the unit filter and the vendor join, so a user
			// only lists their own unit's notes.
			BigDecimal owner;
			owner = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			statement.setBigDecimal("UNIT_ID", owner);
			statement.setBigDecimal("UNIT_ID_1", owner);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					bxnHeaders);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Creates a note and its box in one transaction. It validates permission for the header's
	 * warehouse, picks or generates the note number, and fills in or creates the box. It then
	 * links the box to the note, saves the header with progress PG, and finally confirms or packs
	 * it if the caller asked for CN or PK. On success newKey holds {UNIT_ID, BXN_NUM}. On any
	 * failure the message is set, the transaction is marked for rollback, and false is returned.
	 */
	@Override
	public boolean add(Object key, Object bxnRecords,
			VariantHolder<Object> newKey, VariantHolder<Object> bxnResultSet,
			VariantHolder<String> message) throws RemoteException {
		DeltaRecordSet bxnRs;
		DeltaRecordSet bxnDtlRs;
		DeltaRecordSet bxnBxiRs;
		DeltaRecordSet bxnBoxUidRs;

		BigDecimal WAREH_ID;
		SysUserPaHome paHome;
		String PROGRESS;
		String BXN_NUM = null;
		BigDecimal UNIT_ID;
		SysRefNumberHome refHome;
		Date time;
		BigDecimal USER_ID;
		BoxNoteHome bkHome;
		Object BOX_CODE;
		NamedStatement statement;
		ResultSet rs;
		ResolveHelper resolveHelper;
		VariantHolder<Object> bcKey;
		BoxHome bcHome;
		String codingGroup;
		String codingField;

		boolean toConfirm;
		boolean toPack;
		boolean bGrantedPasskey; // 是否已经授权Passkey
		VariantHolder<Object> boxRecord;

		try {
			// records;
			bxnRs = ((DeltaRecordSet[]) bxnRecords)[0];
			bxnDtlRs = ((DeltaRecordSet[]) bxnRecords)[1];
			bxnBxiRs = ((DeltaRecordSet[]) bxnRecords)[2];
			bxnBoxUidRs = ((DeltaRecordSet[]) bxnRecords).length >= 4 ? ((DeltaRecordSet[]) bxnRecords)[3]
					: null;

			// The header delta must hold exactly one record, in state 1. Anything else raises
			// IllegalArgumentException, which is reported through the message.
			if (bxnRs.recordCount() != 1
					|| bxnRs.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			WAREH_ID = bxnRs.getNewRecord(0).getField("WAREH_ID").getNumber();
			paHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!paHome.validate(null, "BOX_NOTE_ADD", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			// The requested progress is remembered before the header is overwritten with PG
			// further down. A null PROGRESS throws here and ends in rollback.
			PROGRESS = bxnRs.getNewRecord(0).getField("PROGRESS").getString();
			toConfirm = PROGRESS.equals("CN");
			toPack = PROGRESS.equals("PK");

			UNIT_ID = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			refHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			// A caller-supplied number is used as given. Otherwise the next number of the
			// "BXN_NUM" sequence for the owner unit is fetched.
			if (key == null || ((Object[]) key)[1] == null) {
				BXN_NUM = (String) refHome.fetch("BXN_NUM", UNIT_ID, 1);
			} else {
				BXN_NUM = (String) ((Object[]) key)[1];
			}
			newKey.value = new Object[] { UNIT_ID, BXN_NUM };
			time = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// 初始化；
			bcKey = new VariantHolder<Object>();
			bcHome = WaiterFactory.getWaiter(BoxHome.class);
			statement = new NamedStatement(TxUnit.getConnection());
			// 获取包装单编号后，调用装箱单添加；
			if (bxnRs.getNewRecord(0).getField("BOX_CODE").isNull()) {
				// A box code is generated here only when the header has none and the
				// BOX_CODE_CODING_GROUP parameter is WAREHOUSE or UNIT. For any other value
				// BOX_CODE stays null, and the code comes back from the box add in the else branch
				// below.
				codingGroup = WaiterFactory
						.getWaiter(SysParameterHome.class).getValue(
						"BOX_CODE_CODING_GROUP").toUpperCase();
				// The code is the unit code of the warehouse (for WAREHOUSE) or of the owner unit
				// (for UNIT), followed by the next number of that id's "BOX_CODE" sequence. For
				// example, unit code "W01" and fetched number "000123" give "W01000123". If the
				// unit row is missing, the prefix is empty.
				if (codingGroup.equals("WAREHOUSE") || codingGroup.equals("UNIT")) {
					if (codingGroup.equals("WAREHOUSE")) {
						codingField = "WAREH_ID";
					} else {
						codingField = "UNIT_ID";
					}
					statement
							.prepare("SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");
					statement.setBigDecimal("UNIT_ID", codingField == "WAREH_ID" ? WAREH_ID
							: UNIT_ID);
					rs = statement.executeQuery();
					String UNIT_CODE = "";
					if (rs.next()) {
						UNIT_CODE = rs.getString("UNIT_CODE");
					}
					rs.close();
					statement.close();
					BOX_CODE = UNIT_CODE
							+ (String) refHome.fetch("BOX_CODE",
									codingField == "WAREH_ID" ? WAREH_ID
											: UNIT_ID, 1);
					bxnRs.getNewRecord(0).getField("BOX_CODE")
							.setString(BOX_CODE.toString());
				}
			}
			// The box waiter is called with a passkey granted. The prior state is recorded so that
			// the finally block revokes the passkey only if this call granted it; an outer caller
			// that already held a passkey keeps it.
			bGrantedPasskey = paHome.hasPasskey();
			try {
				paHome.grantPasskey();
				// The condition holds only when both BOX_CODE and BOX_PROG are set, which means
				// the header names an existing box. A header whose code was just generated above
				// has no BOX_PROG, so it goes to the add branch with that code.
				if (!bxnRs.getNewRecord(0).getField("BOX_CODE").isNull()
						&& (bxnRs.getNewRecord(0).getField("BOX_CODE").isNull() || !bxnRs
								.getNewRecord(0).getField("BOX_PROG").isNull())) {
					// An existing box is rewritten only when the caller sent detail, item or
					// identifier records. Otherwise the box is left untouched and only linked to
					// the note below.
					if (bxnDtlRs.recordCount() > 0 || bxnBxiRs.recordCount() > 0
							|| (bxnBoxUidRs != null && bxnBoxUidRs
									.recordCount() > 0)) {

						boxRecord = new VariantHolder<Object>();
						TransientRecordSet[] boxRecords = new TransientRecordSet[4];
						boxRecords[0] = new TransientRecordSet();
						boxRecord.value = boxRecords;
						if (!bcHome.get(bxnRs.getNewRecord(0).getField("BOX_CODE").getString(), boxRecord, message)) {
							throw new Exception(message.value);
						} else {
							// The fetched box header is overlaid with the note header's values,
							// with PROGRESS and BOX_PROG given as a mapped pair. The result is
							// then turned into a delta for BoxHome.modify.
							HashMap<String, String> hm = new HashMap<String, String>();
							hm.put("PROGRESS", "BOX_PROG");
							((RecordSet[]) boxRecord.value)[0].getRecord(0).copyFrom(bxnRs.getNewRecord(0), hm);
							DeltaRecordSet x = new DeltaRecordSet();
							RecordSetHelper.saveToDeltaRecordSet(((RecordSet[]) boxRecord.value)[0], x);
							// If copying changed nothing, the delta would be empty. An unchanged
							// record is appended in state 2, the same state this class's modify
							// demands of its header, so the box header delta always holds one
							// record.
							if (x.recordCount() == 0) {
								x.append(0, 2,
										((RecordSet[]) boxRecord.value)[0].getRecord(0), (Record) ((RecordSet[]) boxRecord.value)[0].getRecord(0).clone());
							}
							if (!bcHome.modify(bxnRs.getNewRecord(0).getField("BOX_CODE").getString(), new DeltaRecordSet[] { x,
									bxnDtlRs, bxnBxiRs, bxnBoxUidRs }, new VariantHolder<Object>(), null, message)) {
								throw new Exception(message.value);
							}
						}
					}
				} else {
					// A new box is added from the same record arrays. Its key becomes the note's
					// BOX_CODE, and BOX_PROG is set to PG to match a freshly added box.
					if (!bcHome.add(null, bxnRecords, bcKey, null, message)) {
						throw new Exception(message.value);
					}
					bxnRs.getNewRecord(0).getField("BOX_CODE")
							.setString(bcKey.value.toString());
					bxnRs.getNewRecord(0).getField("BOX_PROG").setString("PG");
				}
			} finally {
				if (!bGrantedPasskey) {
					paHome.revokePasskey();
				}
			}
			// The box is tagged as sourced from this note only while it is not effective and has
			// no source yet. A box already claimed by another note keeps its original source, and
			// the row count is not checked.
			BOX_CODE = bxnRs.getNewRecord(0).getField("BOX_CODE").getString();
			// 直接设置装箱单的源单引用数据，不触发边楔；
			statement
					.prepare("UPDATE BOX "
							+ "SET SRC_DOC_TYPE = :SRC_DOC_TYPE, SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID, "
							+ "SRC_DOC_NUM = :SRC_DOC_NUM "
							+ "WHERE BOX_CODE = :BOX_CODE AND EFFECTIVE = :EFFECTIVE "
							+ "AND SRC_DOC_NUM IS NULL");
			statement.setString("SRC_DOC_TYPE", "BXN");
			statement.setBigDecimal("SRC_DOC_UNIT_ID", UNIT_ID);
			statement.setString("SRC_DOC_NUM", BXN_NUM);
			statement.setString("BOX_CODE", BOX_CODE.toString());
			statement.setString("EFFECTIVE", "F");
			statement.executeUpdate();
			// 包装单初始化；
			// references
			if (bxnRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				bxnRs.getNewRecord(0).getField("DOC_DATE").setDate(time);
			}
			// getField returns null when the header format lacks the column. Source references are
			// written only for formats that carry them.
			if (bxnRs.getNewRecord(0).getField("SRC_DOC_TYPE") != null) {
				bxnRs.getNewRecord(0).getField("SRC_DOC_TYPE").setString("BXN");
				bxnRs.getNewRecord(0).getField("SRC_DOC_NUM")
						.setString(BXN_NUM);
				bxnRs.getNewRecord(0).getField("SRC_DOC_UNIT_ID")
						.setNumber(UNIT_ID);
			}
			// operation
			USER_ID = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("USER_ID");
			// The operator is always the session user and the time is the server time from
			// SysInformationHome, whatever the client sent.
			bxnRs.getNewRecord(0).getField("OPR_ID").setNumber(USER_ID);
			bxnRs.getNewRecord(0).getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			bxnRs.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			bxnRs.getNewRecord(0).getField("OP_TIME").setTimestamp(time);
			// status
			bxnRs.getNewRecord(0).getField("EFFECTIVE").setString("F");
			// The note is always saved as uncancelled, ineffective and PG. This lets the confirm
			// call below find it with its PG-only update.
			bxnRs.getNewRecord(0).getField("PROGRESS").setString("PG");
			bxnRs.getNewRecord(0).getField("CANCELLED").setString("F");
			// 保存包装单信息；
			resolveHelper = new ResolveHelper();
			// The header is written to BXN with the key values forced to UNIT_ID and BXN_NUM. The
			// EigenString listener is attached for the save and detached right after.
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "BXN";
			resolveHelper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", UNIT_ID);
			foreignKeyValues.put("BXN_NUM", BXN_NUM);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.listener = WaiterFactory
					.getWaiter(EigenStringHome.class).getResolveListener();
			resolveHelper.save(bxnRs);
			resolveHelper.listener = null;
			bkHome = WaiterFactory.getWaiter(BoxNoteHome.class);

			// PK needs both steps because pack's update accepts only CN, so confirm must run
			// first. Both go through the BoxNoteHome waiter, and a failure in either rolls back
			// the whole add.
			if (toPack) {
				if (!bkHome.confirm(newKey.value, null, message)) {
					throw new Exception(message.value);
				}
				if (!bkHome.pack(newKey.value, null, message)) {
					throw new Exception(message.value);
				}
			} else {
				if (toConfirm) {
					if (!bkHome.confirm(newKey.value, null, message)) {
						throw new Exception(message.value);
					}
				}
			}
			if (bxnResultSet != null) { // 返回结果；
				// The returned header shows the progress the caller requested, not the PG that was
				// stored, because confirm and pack wrote the new state only to the database.
				if (PROGRESS.length() > 0) {
					bxnRs.getNewRecord(0).getField("PROGRESS")
							.setString(PROGRESS);
				}
				DeltaRecordSet[] result = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(bxnRs, result[0]);
				RecordSetHelper.saveToDeltaRecordSet(bxnDtlRs, result[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxnBxiRs, result[2]);
				if (bxnBoxUidRs != null) {
					RecordSetHelper.saveToDeltaRecordSet(bxnBoxUidRs, result[3]);
				}
				bxnResultSet.value = result;
			}
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates a PG note and its box. It requires one header record in state 2 and permission for
	 * the header's warehouse. The note may be renamed through newKey, but only within the session
	 * owner's unit. The box code may not change. Status fields are never written from the client;
	 * confirm or pack is invoked when the requested PROGRESS is CN or PK. Failures set the
	 * message, mark rollback and return false.
	 */
	@Override
	public boolean modify(Object bxnKey, Object bxnRecords,
			VariantHolder<Object> newKey, VariantHolder<Object> bxnResultSet,
			VariantHolder<String> message) throws RemoteException {
		DeltaRecordSet bxnRs;
		DeltaRecordSet bxnDtlRs;
		DeltaRecordSet bxnBxiRs;
		DeltaRecordSet bxnBoxUidRs;

		BigDecimal WAREH_ID;
		SysUserPaHome paHome;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		NamedStatement statement;
		ResolveHelper resolveHelper;
		Date time;
		String BOX_CODE;
		BoxHome boxWaiter;
		VariantHolder<Object> boxResult;
		boolean bGrantedPasskey; // 是否已经授权Passkey
		BoxNoteHome bkHome;

		boolean toConfirm;
		boolean toPack;
		VariantHolder<Object> bknResult;
		try {
			// records;
			bxnRs = ((DeltaRecordSet[]) bxnRecords)[0];
			bxnDtlRs = ((DeltaRecordSet[]) bxnRecords)[1];
			bxnBxiRs = ((DeltaRecordSet[]) bxnRecords)[2];
			bxnBoxUidRs = ((DeltaRecordSet[]) bxnRecords).length >= 4 ? ((DeltaRecordSet[]) bxnRecords)[3]
					: null;

			if (bxnRs.recordCount() != 1
					|| bxnRs.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			WAREH_ID = bxnRs.getNewRecord(0).getField("WAREH_ID").getNumber();
			paHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!paHome.validate(null, "BOX_NOTE_MODIFY", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			toConfirm = bxnRs.getNewRecord(0).getField("PROGRESS").getString()
					.equals("CN");
			
			toPack = bxnRs.getNewRecord(0).getField("PROGRESS")
			.getString().equals("PK") ;
			resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// With no new key the note keeps bxnKey. Otherwise changeKey renames the BXN row, but
			// only when unit or number actually differ.
			if (newKey.value == null) {
				newKey.value = bxnKey;
			} else {
				BigDecimal UNIT_ID_0 = ((BigDecimal) ((Object[]) newKey.value)[0]);
				String BXN_NUM_0 = (String) ((Object[]) newKey.value)[1];
				BigDecimal UNIT_ID_1 = ((BigDecimal) ((Object[]) bxnKey)[0]);
				String BXN_NUM_1 = ((String) ((Object[]) bxnKey)[1]);
				if (UNIT_ID_1.compareTo(UNIT_ID_0) != 0
						|| !BXN_NUM_1.equals(BXN_NUM_0)) {
					resolveHelper.table = "BXN";
					resolveHelper.changeKey(bxnKey, newKey.value);
				}
			}
			UNIT_ID = ((BigDecimal) ((Object[]) newKey.value)[0]);
			BXN_NUM = (String) ((Object[]) newKey.value)[1];
			BigDecimal USER_ID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// The variable named USER_ID holds the session's OWNER_ID. A key for any other unit
			// raises IllegalArgumentException.
			if (!USER_ID.equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}
			statement = new NamedStatement(TxUnit.getConnection());
			// This UPDATE changes nothing; its row count checks that the note exists, is PG and is
			// not cancelled. Any count other than 1 aborts with "can not be modified".
			statement
					.prepare("UPDATE BXN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			statement.setString("PROGRESS", "PG");
			statement.setString("CANCELLED", "F");
			if (statement.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("BXN"), BXN_NUM));
			}
			time = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// 核实装箱单编号是否发生改变；
			BOX_CODE = bxnRs.getNewRecord(0).getField("BOX_CODE").getString();
			// The old and new BOX_CODE must be equal. A different box would need a new note.
			if (!bxnRs.getOldRecord(0).getField("BOX_CODE").getString()
					.equals(BOX_CODE)) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_OBJECT_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("BXN.BOX_CODE"), BOX_CODE));
			}
			boxWaiter = WaiterFactory.getWaiter(BoxHome.class);
			boxResult = new VariantHolder<Object>();
			bGrantedPasskey = paHome.hasPasskey();
			try {
				paHome.grantPasskey();
				// The box is modified from the note's full record arrays under a temporarily
				// granted passkey, restored the same way as in add.
				if (!boxWaiter.modify(BOX_CODE, bxnRecords, boxResult, null,
						message)) {
					throw new Exception(message.value);
				}
			} finally {
				if (!bGrantedPasskey) {
					paHome.revokePasskey();
				}
			}
			// 设置装箱单的源单引用数据，不触发边楔；
			statement
					.prepare("UPDATE BOX "
							+ "SET SRC_DOC_TYPE = :SRC_DOC_TYPE, SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID, "
							+ "SRC_DOC_NUM = :SRC_DOC_NUM "
							+ "WHERE BOX_CODE = :BOX_CODE AND EFFECTIVE = :EFFECTIVE");
			// Unlike add, this UPDATE has no SRC_DOC_NUM IS NULL condition. Every modify therefore
			// re-points a non-effective box's source at this note.
			statement.setString("SRC_DOC_TYPE", "BXN");
			statement.setBigDecimal("SRC_DOC_UNIT_ID", UNIT_ID);
			statement.setString("SRC_DOC_NUM", BXN_NUM);
			statement.setString("BOX_CODE", BOX_CODE);
			statement.setString("EFFECTIVE", "F");
			statement.executeUpdate();
			// references
			if (bxnRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				bxnRs.getNewRecord(0).getField("DOC_DATE").setDate(time);
			}
			// operation
			bxnRs.getNewRecord(0).getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext()
									.getTopic("USER_ID"));
			bxnRs.getNewRecord(0).getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			bxnRs.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			bxnRs.getNewRecord(0).getField("OP_TIME").setTimestamp(time);
			// 保存包装单信息；
			resolveHelper.table = "BXN";
			resolveHelper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", UNIT_ID);
			foreignKeyValues.put("BXN_NUM", BXN_NUM);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// omitFields keeps BOX_CODE and the three status columns out of the save, so progress
			// only changes through confirm, pack, redo and abolish.
			resolveHelper.omitFields = new String[] { "BOX_CODE", "EFFECTIVE",
					"PROGRESS", "CANCELLED" };
			resolveHelper.listener = WaiterFactory
					.getWaiter(EigenStringHome.class).getResolveListener();
			resolveHelper.save(bxnRs);

			bkHome = WaiterFactory.getWaiter(BoxNoteHome.class);
			bknResult = new VariantHolder<Object>();
			// Only the first slot is created; confirm and pack reload the note through get and
			// fill what the array provides.
			RecordSet[] bknRecords = new RecordSet[3];
			bknRecords[0] = new RecordSet();
			bknResult.value = bknRecords;

			if (toPack) { // 先将单据状态由“待运”改为“提交”，然后再完成包装操作；
				if (!bkHome.confirm(newKey.value, null, message)) {
					throw new Exception(message.value);
				}
				if (!bkHome.pack(newKey.value, bknResult, message)) {
					throw new Exception(message.value);
				}
			} else {
				if (toConfirm) { // 调用确认；
					if (!bkHome.confirm(newKey.value, bknResult, message)) {
						throw new Exception(message.value);
					}
				}
			}
			if (bxnResultSet != null) { // 返回结果；
				DeltaRecordSet[] result = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(bxnRs, result[0]);
				RecordSetHelper.saveToDeltaRecordSet(bxnDtlRs, result[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxnBxiRs, result[2]);
				if (bxnBoxUidRs != null) {
					RecordSetHelper.saveToDeltaRecordSet(bxnBoxUidRs, result[3]);
				}
				bxnResultSet.value = result;
			}
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a note of the session owner's unit while it is PG or CN and not cancelled. A CN note
	 * is first redone back to PG so its box and related-document counts are reversed. The BXN row
	 * is then removed by key, an audit entry is written and the remove wedge is run. Failures set
	 * the message, mark rollback and return false.
	 */
	@Override
	public boolean remove(Object bxnKey, VariantHolder<String> message)
			throws RemoteException {
		NamedStatement statement;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		ResultSet rs;
		String PROGRESS;
		BigDecimal WAREH_ID;
		SysUserPaHome paHome;
		BoxNoteHome bkHome;
		ResolveHelper helper;
		Object[] args;
		SysAuditHome auditHome;

		try {
			UNIT_ID = (BigDecimal) ((Object[]) bxnKey)[0];
			BXN_NUM = (String) ((Object[]) bxnKey)[1];
			BigDecimal USER_ID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			if (!USER_ID.equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}
			statement = new NamedStatement(TxUnit.getConnection());
			// This no-op update is a guard: exactly one uncancelled row in PG or CN must match, or
			// the delete is refused.
			statement
					.prepare("UPDATE BXN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) "
							+ "AND CANCELLED = :CANCELLED");

			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("CANCELLED", "F");
			if (statement.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("BXN"), BXN_NUM));
			}
			// Warehouse and progress are read after the guard; the warehouse is needed for the
			// BOX_NOTE_DELETE permission check.
			statement
					.prepare("SELECT WAREH_ID, PROGRESS FROM BXN WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			rs = statement.executeQuery();
			rs.next();
			PROGRESS = rs.getString("PROGRESS");
			WAREH_ID = rs.getBigDecimal("WAREH_ID");
			rs.close();
			paHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!paHome.validate(null, "BOX_NOTE_DELETE", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			// redo is needed only from CN; a PG note has no confirm effects to undo.
			if (PROGRESS.equals("CN")) {
				bkHome = WaiterFactory
						.getWaiter(BoxNoteHome.class);
				if (!bkHome.redo(bxnKey, null, message)) {
					throw new Exception(message.value);
				}
			}
			helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "BXN";
			helper.removeByKey(bxnKey);
			// 操作员审计：删除包装单；
			args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), BXN_NUM };
			// The audit arguments are the session's OWNER_CODE and the note number.
			auditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			auditHome.audit(UNIT_ID, "BOX_DELETE", args);
			// 轨迹：
			WedgeManager.run(BoxNoteWaiter.class.getName() + ".remove", bxnKey);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from PG to CN and then applies the effects. It confirms the box if the box is
	 * still PG, writes the boxed amount back to a GDN or GRN document, and checks the box-up limit
	 * at the "CN" checkpoint. The state change comes first, so the limit query counts this note's
	 * own box. The permission check runs after the update, and any failure rolls back everything.
	 * With a holder, the refreshed note is returned through get.
	 */
	@Override
	public boolean confirm(final Object bxnKey, VariantHolder<Object> newBxnRs,
			VariantHolder<String> message) throws RemoteException {
		NamedStatement statement;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		ResultSet rs;
		String REL_DOC_TYPE;
		String REL_DOC_NUM;
		BigDecimal REL_DOC_UNIT_ID;
		BigDecimal WAREH_ID;
		String BOX_PROG;
		BoxHome bcHome;
		String BOX_CODE;
		String sql;
		boolean boxScheduled;

		try {
			UNIT_ID = (BigDecimal) ((Object[]) bxnKey)[0];
			BXN_NUM = (String) ((Object[]) bxnKey)[1];
			statement = new NamedStatement(TxUnit.getConnection());
			// A zero row count means the note is missing, cancelled or not PG, and confirm is
			// refused.
			statement
					.prepare("UPDATE BXN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM AND PROGRESS = :PROGRESS AND "
							+ " CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			statement.setString("PROGRESS", "PG");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			// 如果没有更新任何记录，则抛出不能被确认的错误；
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("BXN"), BXN_NUM));
			}
			// The box's own progress is read through an outer join, so the box step below can
			// depend on it.
			statement
					.prepare("SELECT A.WAREH_ID, A.REL_DOC_UNIT_ID, A.REL_DOC_TYPE, A.REL_DOC_NUM, "
							+ "A.BOX_CODE, B.PROGRESS FROM "
							+ "(BXN A LEFT OUTER JOIN BOX B ON "
							+ "(A.BOX_CODE = B.BOX_CODE))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.BXN_NUM = :BXN_NUM");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			rs = statement.executeQuery();
			rs.next();
			REL_DOC_TYPE = rs.getString("REL_DOC_TYPE");
			REL_DOC_NUM = rs.getString("REL_DOC_NUM");
			REL_DOC_UNIT_ID = rs.getBigDecimal("REL_DOC_UNIT_ID");
			BOX_CODE = rs.getString("BOX_CODE");
			BOX_PROG = rs.getString("PROGRESS");
			WAREH_ID = rs.getBigDecimal("WAREH_ID");
			rs.close();
			statement.close();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "BOX_NOTE_CONFIRM", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			// 对装箱单执行确认操作；
			if (BOX_PROG.equals("PG")) {
				bcHome = WaiterFactory.getWaiter(BoxHome.class);
				if (!bcHome.confirm(BOX_CODE, null, message)) {
					throw new Exception(message.value);
				}
			}
			// A null or empty REL_DOC_TYPE means the note serves no task document, so no
			// write-back or limit check is done.
			if (REL_DOC_TYPE == null || REL_DOC_TYPE.length() <= 0) { // 非任务性单据，直接完成确认；
				// 不执行；
			} else {
				// 执行单据回写；
				Object[] relDocKey = new Object[] { REL_DOC_UNIT_ID,
						REL_DOC_NUM };
				// The false flag passed to boxUp marks a confirm; redo and abolish pass true to
				// reverse the same write-back.
				if (REL_DOC_TYPE.equals("GDN")) {
					if (!WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class).boxUp(
							relDocKey, BOX_CODE, false, message)) {
						throw new Exception(message.value);
					}
				} else if (REL_DOC_TYPE.equals("GRN")) {
					if (!WaiterFactory
							.getWaiter(GoodsReceiptNoteHome.class).boxUp(
							relDocKey, BOX_CODE, false, message)) {
						throw new Exception(message.value);
					}
				}
				// The limit check runs by default. For GDN and GRN it is skipped only when
				// BOX_UP_DIRECTLY_ALLOWED is on, the STB row has no box schedule, and STB_DTL has
				// no lines. In that case there is no plan to compare against.
				boolean checkingLimit = true;
				if (REL_DOC_TYPE.equals("GDN") || REL_DOC_TYPE.equals("GRN")) { // 特殊处理GDN、GRN
					boolean bxiAdopted = BoolStr
							.getBoolean(WaiterFactory
									.getWaiter(SysParameterHome.class)
									.getValue("BOX_UP_DIRECTLY_ALLOWED"));
					boxScheduled = false;
					if (bxiAdopted) {
						sql = "SELECT A.BOX_SCHD FROM STB A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM";
						statement.prepare(sql);
						statement.setBigDecimal("UNIT_ID", REL_DOC_UNIT_ID);
						statement.setString("STB_NUM", REL_DOC_NUM);
						rs = statement.executeQuery();
						if (rs.next()) {
							boxScheduled = BoolStr.getBoolean(rs
									.getString("BOX_SCHD"));
						}
						rs.close();
						if (!boxScheduled) { // 未安排装箱计划时，检查单据是否有明细；
							sql = "SELECT COUNT(*) AS CNT FROM STB_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ";
							statement.prepare(sql);
							statement.setBigDecimal("UNIT_ID", REL_DOC_UNIT_ID);
							statement.setString("STB_NUM", REL_DOC_NUM);
							rs = statement.executeQuery();
							// A missing count row and a zero count both turn the check off.
							if (!rs.next() || rs.getInt("CNT") == 0) { // 没有记录时不检查装箱超限；
								checkingLimit = false;
							}
							rs.close();
						}
					}
				}
				if (checkingLimit) {
					checkBoxUpLimit(REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM,
							BOX_CODE, "CN");
				}
			}
			// 轨迹：
			WedgeManager.run(BoxNoteWaiter.class.getName() + ".confirm", bxnKey);
			return newBxnRs == null ? true : WaiterFactory
					.getWaiter(BoxNoteHome.class).get(bxnKey, newBxnRs,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses confirm: it moves the note from CN back to PG, redoes the box if the box is CN, and
	 * reverses the GDN or GRN write-back by calling boxUp with true. No limit check is needed when
	 * going back. Like confirm, the permission check follows the state update, and a failure rolls
	 * back both.
	 */
	@Override
	public boolean redo(Object bxnKey, VariantHolder<Object> newBxnRs,
			VariantHolder<String> message) throws RemoteException {
		NamedStatement statement;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		ResultSet rs;
		String REL_DOC_TYPE;
		String REL_DOC_NUM;
		BigDecimal REL_DOC_UNIT_ID;
		BigDecimal WAREH_ID;
		String BOX_PROG;
		BoxHome bcHome;
		String BOX_CODE;

		try {
			UNIT_ID = (BigDecimal) ((Object[]) bxnKey)[0];
			BXN_NUM = (String) ((Object[]) bxnKey)[1];
			statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("UPDATE BXN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			statement.setString("PROGRESS", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");
			// 如果没有更新任何记录，则抛出不能被反确认的错误；
			if (statement.executeUpdate() == 0) {
				// A zero row count means the note was not CN and uncancelled.
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("BXN"), BXN_NUM));
			}
			statement
					.prepare("SELECT A.WAREH_ID, A.REL_DOC_UNIT_ID, A.REL_DOC_TYPE, A.REL_DOC_NUM, A.BOX_CODE, "
							+ "B.PROGRESS FROM "
							+ "(BXN A LEFT OUTER JOIN BOX B ON "
							+ "(A.BOX_CODE = B.BOX_CODE))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.BXN_NUM = :BXN_NUM");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			rs = statement.executeQuery();
			rs.next();
			REL_DOC_UNIT_ID = rs.getBigDecimal("REL_DOC_UNIT_ID");
			REL_DOC_TYPE = rs.getString("REL_DOC_TYPE");
			REL_DOC_NUM = rs.getString("REL_DOC_NUM");
			BOX_CODE = rs.getString("BOX_CODE");
			BOX_PROG = rs.getString("PROGRESS");
			WAREH_ID = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "BOX_NOTE_REDO", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			// 对包装箱进行操作；
			// 保护性编程；
			if (BOX_PROG.equals("CN")) {
				// The box is redone only from CN, so a box already moved by another path is not
				// touched.
				bcHome = WaiterFactory.getWaiter(BoxHome.class);
				if (!bcHome.redo(BOX_CODE, null, message)) {
					throw new Exception(message.value);
				}
			}
			if (REL_DOC_TYPE == null || REL_DOC_TYPE.length() <= 0) { // 非任务性单据，直接完成计划；
				// 不执行；
			} else {
				Object[] relDocKey = new Object[] { REL_DOC_UNIT_ID,
						REL_DOC_NUM };
				// 执行已装箱数量的回写；
				if (REL_DOC_TYPE.equals("GDN")) {
					if (!WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class).boxUp(
							relDocKey, BOX_CODE, true, message)) {
						throw new Exception(message.value);
					}
				} else if (REL_DOC_TYPE.equals("GRN")) {
					if (!WaiterFactory
							.getWaiter(GoodsReceiptNoteHome.class).boxUp(
							relDocKey, BOX_CODE, true, message)) {
						throw new Exception(message.value);
					}
				}
			}
			statement.close();
			// 轨迹：
			WedgeManager.run(BoxNoteWaiter.class.getName() + ".redo", bxnKey);
			// When newBxnRs is given, the result comes from get, which reloads the note after all
			// changes.
			return newBxnRs == null ? true : WaiterFactory
					.getWaiter(BoxNoteHome.class).get(bxnKey, newBxnRs,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a PG, CN or PK note and undoes what its progress implied. For CN, the GDN or GRN
	 * write-back is reversed and the box is detached from that document. For PK, an unbox note is
	 * built, added, confirmed and unpacked, so the packed stock goes back through the unbox path.
	 * A PG note only gets the CANCELLED flag. The note's progress value itself is left unchanged.
	 */
	@Override
	public boolean abolish(Object bxnKey, VariantHolder<Object> bxnResultSet,
			VariantHolder<String> message) throws RemoteException {
		NamedStatement statement;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		ResultSet rs;
		String REL_DOC_TYPE;
		String REL_DOC_NUM;
		BigDecimal REL_DOC_UNIT_ID;
		String BOX_CODE;
		String BXN_PROG;
		String BOX_RSN;
		String BOX_KIND;
		BigDecimal WAREH_ID;
		BigDecimal LOC_ID;
		boolean locAdopted;
		VariantHolder<Object> unbxRecords;
		RecordSet unbxs;
		Record unbx;
		UnboxNoteHome ucHome;
		VariantHolder<Object> unbxResultSet;
		DeltaRecordSet[] unbxModRs;

		try {
			UNIT_ID = (BigDecimal) ((Object[]) bxnKey)[0];
			BXN_NUM = (String) ((Object[]) bxnKey)[1];
			statement = new NamedStatement(TxUnit.getConnection());
			// Only CANCELLED is changed. A zero row count means the note is missing, already
			// cancelled or in another progress state.
			statement
					.prepare("UPDATE BXN SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("PROG_3", "PK");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("BXN"), BXN_NUM));
			}
			statement
					.prepare("SELECT WAREH_ID, REL_DOC_UNIT_ID, REL_DOC_TYPE, REL_DOC_NUM, BOX_CODE, PROGRESS,"
							+ " BOX_RSN, BOX_KIND, WAREH_ID, LOC_ADOPTED, LOC_ID FROM BXN WHERE UNIT_ID = "
							+ ":UNIT_ID AND BXN_NUM = :BXN_NUM");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			rs = statement.executeQuery();
			rs.next();
			REL_DOC_UNIT_ID = rs.getBigDecimal("REL_DOC_UNIT_ID");
			REL_DOC_TYPE = rs.getString("REL_DOC_TYPE");
			REL_DOC_NUM = rs.getString("REL_DOC_NUM");
			BOX_CODE = rs.getString("BOX_CODE");
			BXN_PROG = rs.getString("PROGRESS");
			WAREH_ID = rs.getBigDecimal("WAREH_ID");
			LOC_ID = rs.getBigDecimal("LOC_ID");
			locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
			BOX_RSN = rs.getString("BOX_RSN");
			BOX_KIND = rs.getString("BOX_KIND");
			WAREH_ID = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "BOX_NOTE_ABOLISH", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			// 根据包装单状态采取不同的操作；
			if (BXN_PROG.equals("CN")) {
				// 执行单据回写；
				if (REL_DOC_TYPE == null || REL_DOC_TYPE.length() <= 0) {
					// 不执行任何动作；
				} else {
					// The related-document key has the same {unit, number} shape as a note key.
					Object[] relDocKey = new Object[] { REL_DOC_UNIT_ID,
							REL_DOC_NUM };
					if (REL_DOC_TYPE.equals("GDN")) {
						if (!WaiterFactory
								.getWaiter(GoodsDeliveryNoteHome.class).boxUp(
								relDocKey, BOX_CODE, true, message)) {
							throw new Exception(message.value);
						}
					} else if (REL_DOC_TYPE.equals("GRN")) {
						if (!WaiterFactory
								.getWaiter(GoodsReceiptNoteHome.class).boxUp(
								relDocKey, BOX_CODE, true, message)) {
							throw new Exception(message.value);
						}
					}
					// Only GRN and GDN boxes are detached here. Pack attaches boxes only for other
					// types, so those have nothing to detach at CN.
					if (REL_DOC_TYPE.equals("GRN")
							|| REL_DOC_TYPE.equals("GDN")) { // 过点单据；
						if (!WaiterFactory.getWaiter(BoxHome.class)
								.detach(BOX_CODE, REL_DOC_TYPE, REL_DOC_UNIT_ID,
										REL_DOC_NUM, WAREH_ID, "CM", message)) {
							throw new Exception(message.value);
						}
					}
				}
			} else if (BXN_PROG.equals("PK")) {
				// 已包装的包装单，生成拆箱单并执行拆箱；
				unbxRecords = new VariantHolder<Object>();
				// The unbox structure comes from UnboxNoteHome.getStructure, so fields such as
				// UNBOX_RSN and UNBOX_KIND exist before they are set.
				unbxRecords.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet() };
				ucHome = WaiterFactory
						.getWaiter(UnboxNoteHome.class);
				if (!ucHome.getStructure(unbxRecords, message)) {
					throw new Exception(message.value);
				}
				unbxs = ((RecordSet[]) unbxRecords.value)[0];
				unbx = unbxs.append();
				unbx.getField("WAREH_ID").setNumber(WAREH_ID);
				unbx.getField("LOC_ADOPTED")
						.setString(BoolStr.getString(locAdopted));
				if (locAdopted) {
					unbx.getField("LOC_ID").setNumber(LOC_ID);
				}
				unbx.getField("REL_DOC_UNIT_ID").setNumber(REL_DOC_UNIT_ID);
				unbx.getField("REL_DOC_TYPE").setString(REL_DOC_TYPE);
				unbx.getField("REL_DOC_NUM").setString(REL_DOC_NUM);
				unbx.getField("UNBOX_RSN").setString(BOX_RSN);
				// The box kind maps to the unbox kind as AA to AA, BA to AB and BB to BB. Any
				// other kind leaves UNBOX_KIND unset.
				if (BOX_KIND.equals("AA")) {
					unbx.getField("UNBOX_KIND").setString("AA");
				} else if (BOX_KIND.equals("BA")) {
					unbx.getField("UNBOX_KIND").setString("AB");
				} else if (BOX_KIND.equals("BB")) {
					unbx.getField("UNBOX_KIND").setString("BB");
				}
				unbx.getField("BOX_CODE").setString(BOX_CODE);
				// The appended record must be posted before saveToDeltaRecordSet, or it would not
				// appear in the delta passed to add.
				unbx.post();
				unbxModRs = new DeltaRecordSet[3];
				unbxModRs[0] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(unbxs, unbxModRs[0]);
				// 此时形成拆箱单；
				unbxResultSet = new VariantHolder<Object>();
				// The add result holder receives the new unbox note's key, which then drives
				// confirm and unpack in that order.
				if (!ucHome.add(null, unbxModRs, unbxResultSet, null, message)) {
					throw new Exception(message.value);
				}
				if (!ucHome.confirm(unbxResultSet.value, null, message)) {
					throw new Exception(message.value);
				}
				if (!ucHome.unpack(unbxResultSet.value, null, message)) {
					throw new Exception(message.value);
				}
			}
			// 如果包装单状态为“待运”，则不需要执行业务处理；
			statement.close();
			// 轨迹：
			WedgeManager.run(BoxNoteWaiter.class.getName() + ".abolish", bxnKey);
			return bxnResultSet == null ? true : WaiterFactory
					.getWaiter(BoxNoteHome.class).get(bxnKey, bxnResultSet,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from CN to PK and makes it effective. It stamps the packer (the stored one, or
	 * else the session user) and the pack time, and packs the box if the box is still CN. For
	 * BOX_RSN L or D it books boxed stock. For a related document it attaches the box (except for
	 * GRN and GDN) and checks the box-up limit at the "PK" checkpoint. The note must join to both
	 * WAREH and BOX, or the row read fails and the call rolls back.
	 */
	@Override
	public boolean pack(Object bxnKey, VariantHolder<Object> bxnResultSet,
			VariantHolder<String> message) throws RemoteException {
		NamedStatement statement;
		BigDecimal UNIT_ID;
		String BXN_NUM;
		ResultSet rs;
		Date time;
		String REL_DOC_TYPE;
		String REL_DOC_NUM;
		BigDecimal REL_DOC_UNIT_ID;
		BigDecimal WAREH_ID;
		BoxHome bcHome;
		String BOX_CODE;
		String BOX_PROG;
		String BOX_RSN;
		String BOX_KIND;
		boolean locAdopted;
		BigDecimal LOC_ID;
		SysUserPaHome paHome;
		BoxedStockHome bsHome;

		try {
			UNIT_ID = (BigDecimal) ((Object[]) bxnKey)[0];
			BXN_NUM = (String) ((Object[]) bxnKey)[1];
			statement = new NamedStatement(TxUnit.getConnection());
			time = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// 查询包装单的相关信息；
			statement
					.prepare("SELECT A.WAREH_ID, A.BOX_CODE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, "
							+ "A.WAREH_ID, A.LOC_ID, A.BOX_RSN, A.BOX_KIND, A.PCKR_ID, B.LOC_ADOPTED, C.PROGRESS "
							+ "AS BOX_PROG FROM ((BXN A INNER JOIN WAREH B ON (A.WAREH_ID = "
							+ "B.WAREH_ID)) INNER JOIN BOX C ON (A.BOX_CODE = C.BOX_CODE)) WHERE "
							+ "A.UNIT_ID = :UNIT_ID AND A.BXN_NUM = :BXN_NUM");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			rs = statement.executeQuery();
			rs.next();
			WAREH_ID = rs.getBigDecimal("WAREH_ID");
			LOC_ID = rs.getBigDecimal("LOC_ID");
			BigDecimal PCKR_ID = rs.getBigDecimal("PCKR_ID");
			BOX_RSN = rs.getString("BOX_RSN");
			BOX_KIND = rs.getString("BOX_KIND");
			// LOC_ADOPTED is taken from the warehouse row B, not from the note, so stock goes by
			// location whenever the warehouse uses locations.
			locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
			REL_DOC_TYPE = rs.getString("REL_DOC_TYPE");
			REL_DOC_UNIT_ID = rs.getBigDecimal("REL_DOC_UNIT_ID");
			REL_DOC_NUM = rs.getString("REL_DOC_NUM");
			BOX_CODE = rs.getString("BOX_CODE");
			BOX_PROG = rs.getString("BOX_PROG");
			rs.close();
			paHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Here permission is checked before the state change, unlike confirm and redo.
			if (!paHome.validate(null, "BOX_NOTE_PACK", WAREH_ID, message)) {
				throw new Exception(message.value);
			}
			// 修改包装单状态；
			statement
					.prepare("UPDATE BXN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE, "
							+ "PCKR_ID = :PCKR_ID, PCK_TIME = :PCK_TIME "
							+ "WHERE UNIT_ID = :UNIT_ID "
							+ "AND BXN_NUM = :BXN_NUM  AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", UNIT_ID);
			statement.setString("BXN_NUM", BXN_NUM);
			statement.setString("PROGRESS", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("EFFECTIVE", "T");
			statement.setString("NEW_PROGRESS", "PK");
			if (PCKR_ID == null) {
				statement.setBigDecimal("PCKR_ID", (BigDecimal) WaiterFactory
						.getSession().getContext().getTopic("USER_ID"));
			} else {
				statement.setBigDecimal("PCKR_ID", PCKR_ID);
			}
			statement.setTimestamp("PCK_TIME", new Timestamp(time.getTime()));
			// 如果没有更新任何记录，则抛出不能执行包装的错误；
			if (statement.executeUpdate() == 0) {
				// A zero row count means the note was not CN and uncancelled; the message names
				// the BOX_PACK action.
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
						DataModel.getDefault().getCaption("BXN"), BXN_NUM,
						DataModel.getDefault().getCaption("BOX_PACK")));
			}
			// The order is: box pack, then boxed stock, then the document link and limit check.
			// The limit query counts only PK notes at this checkpoint, so it sees this note
			// because its update already ran.
			bcHome = WaiterFactory.getWaiter(BoxHome.class);
			// 执行装箱单包装操作；
			if (BOX_PROG.equals("CN")) {
				if (!bcHome.pack(BOX_CODE, null, message)) {
					throw new Exception(message.value);
				}
			}
			bsHome = WaiterFactory
					.getWaiter(BoxedStockHome.class);
			// 更新装箱库存；
			if (BOX_RSN.equals("L") || BOX_RSN.equals("D")) {
				RecordSet bknQty;
				// The location id is written into the SQL as a literal column. With location 15
				// the query reads "SELECT BOX_CODE, 15 AS LOC_ID, BXI_ENABLED, 1 AS QTY FROM BOX".
				// The single row counts the box as one unit of stock.
				statement
						.prepare("SELECT BOX_CODE, "
								+ (locAdopted ? (LOC_ID
										+ " AS LOC_ID, ")
										: "")
								+ "BXI_ENABLED, 1 AS QTY FROM BOX "
								+ " WHERE BOX_CODE = :BOX_CODE");
				statement.setString("BOX_CODE", BOX_CODE);
				bknQty = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						bknQty);
				// Kinds BB and BA are passed to the stock waiter as packing without material
				// checking; all other kinds pass false.
				boolean nonMaterialCheckingWhenPacking = (BOX_KIND.equals("BB") || BOX_KIND.equals("BA"));
				if (locAdopted) {
					if (!bsHome.packLocation(WAREH_ID, "BXN", UNIT_ID,
							BXN_NUM, time, nonMaterialCheckingWhenPacking,
							bknQty, false, message)) {
						throw new Exception(message.value);
					}
				} else {
					if (!bsHome.pack(WAREH_ID, "BXN", UNIT_ID, BXN_NUM,
							time, nonMaterialCheckingWhenPacking, bknQty,
							false, message)) {
						throw new Exception(message.value);
					}
				}
			}
			// 相关单据装箱计划更新以及业务单据回写；
			if (REL_DOC_TYPE == null || REL_DOC_UNIT_ID == null
					|| REL_DOC_NUM == null) {
				// 不执行任何动作；
			} else {
				// 对于过点类型的单据，无需执行“装箱点件”，目前是收货过点、发货过点；
				if (REL_DOC_TYPE.equals("GRN") || REL_DOC_TYPE.equals("GDN")) {
					// 直接跳过；
				} else {
					// 执行点件操作；
					if (!bcHome.attach(BOX_CODE, REL_DOC_TYPE,
							REL_DOC_UNIT_ID, REL_DOC_NUM, WAREH_ID,
							"CM", false, message)) {
						throw new Exception(message.value);
					}
				}
				// 对于已关联业务单据，则需要进行超限检查；
				checkBoxUpLimit(REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM,
						BOX_CODE, "PK");
			}
			statement.close();
			// 轨迹：
			WedgeManager.run(BoxNoteWaiter.class.getName() + ".pack", bxnKey);
			return bxnResultSet == null ? true : WaiterFactory
					.getWaiter(BoxNoteHome.class).get(bxnKey, bxnResultSet,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads the UNIT_ID, BXN_NUM and BOX_CODE of every uncancelled note for one task document into
	 * the caller's RecordSet, ordered by box code. Progress is not filtered, so PG, CN and PK
	 * notes all appear.
	 */
	@Override
	public boolean listByRelDoc(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, VariantHolder<Object> bxnRecords,
			VariantHolder<String> message) throws RemoteException {
		RecordSet bxnRs;
		NamedStatement statement;

		try {
			bxnRs = (RecordSet) bxnRecords.value;
			statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("SELECT UNIT_ID, BXN_NUM, BOX_CODE FROM BXN "
							+ "WHERE REL_DOC_TYPE = :REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID "
							+ "AND REL_DOC_NUM = :REL_DOC_NUM AND CANCELLED = :CANCELLED "
							+ "ORDER BY BOX_CODE");
			statement.setString("REL_DOC_TYPE", relDocType);
			statement.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			statement.setString("REL_DOC_NUM", relDocNum);
			statement.setString("CANCELLED", "F");
			RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), bxnRs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Creates notes for a task document from a box-up plan. Each plan row gives class, colour,
	 * edition, EGN_STR and a BOX count. For each row, the products and per-product quantities are
	 * resolved, and one header plus its detail lines are staged. add is then called BOX times, so
	 * a count of 3 produces three notes with identical contents. Each add generates its own note
	 * number and box. Progress defaults to CN, so each add also confirms.
	 */
	@Override
	public boolean generateByRelDoc(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, HashMap<String, Object> currentBox,
			Object boxUpQty, VariantHolder<String> message) {
		BigDecimal WAREH_ID;
		BigDecimal LOC_ID;
		boolean LOC_ADOPTED;
		String BOX_RSN;
		String BOX_KIND;
		String boxProg;
		Boolean bFetchBoxUid;
		NamedStatement statement;
		VariantHolder<Object> bknRel;
		RecordSet[] bknRecords;
		RecordSet headerRs;
		RecordSet detailRs;
		DeltaRecordSet[] bknDeltas;
		int i;
		int j;
		int k;
		RecordSet prodQty;
		BoxNoteHome bkHome;
		VariantHolder<Object> box_codeRs;

		try {
			WAREH_ID = (BigDecimal) currentBox.get("WAREH_ID");
			LOC_ID = (BigDecimal) currentBox.get("LOC_ID");
			LOC_ADOPTED = BoolStr.getBoolean((String) currentBox
					.get("LOC_ADOPTED"));
			BOX_RSN = (String) currentBox.get("BOX_RSN");
			BOX_KIND = (String) currentBox.get("BOX_KIND");
			// BOX_PROGRESS in currentBox overrides the default. Add then confirms for CN, confirms
			// and packs for PK, and leaves PG as is.
			if (currentBox.get("BOX_PROGRESS") != null) {
				boxProg = (String) currentBox.get("BOX_PROGRESS");
			} else {
				boxProg = "CN";
			}
			// Whether the new boxes track identifiers follows the BOX_DEFAULT_UID_ENABLED
			// parameter, not the plan rows.
			bFetchBoxUid = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("BOX_DEFAULT_UID_ENABLED"));
			statement = new NamedStatement(TxUnit.getConnection());
			bknRel = new VariantHolder<Object>();
			bknRecords = new RecordSet[3];
			bknRecords[0] = new RecordSet();
			bknRecords[1] = new RecordSet();
			bknRel.value = bknRecords;
			bkHome = WaiterFactory.getWaiter(BoxNoteHome.class);
			box_codeRs = new VariantHolder<Object>();

			if (!bkHome.getStructure(bknRel, message)) {
				throw new Exception(message.value);
			}
			headerRs = ((RecordSet[]) bknRel.value)[0];
			detailRs = ((RecordSet[]) bknRel.value)[1];
			RecordSet boxup = (RecordSet) boxUpQty;
			// The products of a plan row are those of the class, colour and edition whose spec has
			// an EGN_TBL_DTL line for the row's EGN_STR. That line's QTY becomes the box content
			// quantity.
			String sql = "SELECT A.PROD_ID, B.QTY FROM (PRODUCT A "
					+ "INNER JOIN EGN_TBL_DTL B ON(A.SPEC_ID = B.SPEC_ID))"
					+ "WHERE A.PROD_CLS_ID = :PROD_CLS_ID "
					+ "AND A.COLOR_ID = :COLOR_ID "
					+ "AND A.EDITION = :EDITION "
					+ "AND B.EGN_STR = :EGN_STR ";
			prodQty = new RecordSet();
			for (i = 0; i < boxup.recordCount(); i++) {
				statement.prepare(sql);
				statement.setBigDecimal("PROD_CLS_ID", boxup.getRecord(i)
						.getField("PROD_CLS_ID").getNumber());
				statement.setBigDecimal("COLOR_ID", boxup.getRecord(i)
						.getField("COLOR_ID").getNumber());
				statement.setString("EDITION", boxup.getRecord(i)
						.getField("EDITION").getString());
				statement.setString("EGN_STR", boxup.getRecord(i)
						.getField("EGN_STR").getString());
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						prodQty);
				Record bkn = headerRs.append();
				bkn.getField("WAREH_ID").setNumber(WAREH_ID); // 仓库；
				bkn.getField("BOX_RSN").setString(BOX_RSN); // 装箱原因；
				bkn.getField("BOX_KIND").setString(BOX_KIND);
				bkn.getField("REL_DOC_TYPE").setString(relDocType);
				bkn.getField("REL_DOC_UNIT_ID").setNumber(relDocUnitId);
				bkn.getField("REL_DOC_NUM").setString(relDocNum);
				bkn.getField("LOC_ADOPTED").setString(BoolStr.getString(LOC_ADOPTED));
				bkn.getField("UID_ENABLED").setString(BoolStr.getString(bFetchBoxUid));
				bkn.getField("LOC_ID").setNumber(LOC_ID); // 库位；
				// 装箱对象信息：
				if (!boxup.getRecord(i).getField("SAT_ID").isNull()) {
					// SAT_ID is copied only when the plan row has one; REMARKS only when the plan
					// format has that column.
					bkn.getField("SAT_ID").setNumber(
							boxup.getRecord(i).getField("SAT_ID").getNumber());
				}
				bkn.getField("PROD_CLS_ID").setNumber(
						boxup.getRecord(i).getField("PROD_CLS_ID").getNumber());
				bkn.getField("COLOR_ID").setNumber(
						boxup.getRecord(i).getField("COLOR_ID").getNumber());
				bkn.getField("EDITION").setString(
						boxup.getRecord(i).getField("EDITION").getString());
				bkn.getField("BXI_ENABLED").setString("T");
				bkn.getField("EGN_STR").setString(
						boxup.getRecord(i).getField("EGN_STR").getString());
				if (boxup.getFormat().getField("REMARKS") != null)
					bkn.getField("REMARKS").setString(
							boxup.getRecord(i).getField("REMARKS").getString());
				bkn.getField("PROGRESS").setString(boxProg);
				bkn.post();
				// 装箱明细内容；
				for (j = 0; j < prodQty.recordCount(); j++) {
					Record record = detailRs.append();
					record.getField("PROD_ID").setNumber(
							prodQty.getRecord(j).getField("PROD_ID")
									.getNumber());
					record.getField("QTY").setNumber(
							prodQty.getRecord(j).getField("QTY").getNumber());
					record.post();
				}
				// 装箱编号新增；
				for (k = 0; k < boxup.getRecord(i).getField("BOX").getNumber()
						.intValue(); k++) {
					// The deltas are rebuilt from the staged sets for every add, because each add
					// works on and changes its own delta copy.
					bknDeltas = new DeltaRecordSet[3];
					bknDeltas[0] = new DeltaRecordSet();
					bknDeltas[1] = new DeltaRecordSet();
					RecordSetHelper.saveToDeltaRecordSet(headerRs,
							bknDeltas[0]);
					RecordSetHelper.saveToDeltaRecordSet(detailRs,
							bknDeltas[1]);
					if (!bkHome.add(null, bknDeltas, box_codeRs, null, message)) {
						throw new Exception(message.value);
					}
				}
				// 清空；
				headerRs.clear();
				// The staged header and lines are cleared and the clear is applied before the next
				// plan row, so rows never mix.
				headerRs.applyUpdates();
				detailRs.clear();
				detailRs.applyUpdates();
			}
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Removes a task document's uncancelled notes in CN or PG through remove, which redoes CN
	 * notes first. It then deletes the document's DOC_BOX rows. PK notes are not touched.
	 */
	@Override
	public boolean clearByRelDoc(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, Object cfg, VariantHolder<String> message) {
		NamedStatement statement;
		RecordSet bxnRecords;
		BoxNoteHome bkHome;
		int i;
		Object[] bkKey;

		try {
			statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("SELECT UNIT_ID, BXN_NUM, BOX_CODE FROM BXN WHERE REL_DOC_TYPE = "
							+ ":REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND "
							+ "REL_DOC_NUM = :REL_DOC_NUM AND CANCELLED  = :CANCELLED AND PROGRESS IN "
							+ "(:PROG_1, :PROG_2)");
			statement.setString("REL_DOC_TYPE", relDocType);
			statement.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			statement.setString("REL_DOC_NUM", relDocNum);
			statement.setString("CANCELLED", "F");
			statement.setString("PROG_1", "CN");
			statement.setString("PROG_2", "PG");
			bxnRecords = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					bxnRecords);
			bkHome = WaiterFactory.getWaiter(BoxNoteHome.class);
			for (i = 0; i < bxnRecords.recordCount(); i++) {
				bkKey = new Object[] {
						bxnRecords.getRecord(i).getField("UNIT_ID").getNumber(),
						bxnRecords.getRecord(i).getField("BXN_NUM").getString() };
				// The first failing remove aborts the loop, and the rollback also undoes the notes
				// already removed.
				if (!bkHome.remove(bkKey, message)) {
					throw new Exception(message.value);
				}
			}
			statement.prepare("DELETE FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND "
					+ "DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM ");
			statement.setString("DOC_TYPE", relDocType);
			statement.setBigDecimal("DOC_UNIT_ID", relDocUnitId);
			statement.setString("DOC_NUM", relDocNum);
			statement.executeUpdate();
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Packs all CN notes of a task document, but only when none of its uncancelled notes is still
	 * PG. Otherwise it throws a message listing their box codes. Notes are packed in note-number
	 * order, and any failure rolls back all packs done so far.
	 */
	@Override
	public boolean packByRelDoc(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, VariantHolder<String> message) {
		NamedStatement statement;
		RecordSet bxnRecords;
		RecordSet bxnRs;
		int i;
		BoxNoteHome bkHome;
		Object[] bkKey;

		try {
			statement = new NamedStatement(TxUnit.getConnection());
			bxnRs = new RecordSet();
			statement
					.prepare("SELECT UNIT_ID, BXN_NUM, BOX_CODE FROM BXN WHERE REL_DOC_TYPE = "
							+ ":REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND "
							+ "REL_DOC_NUM = :REL_DOC_NUM AND CANCELLED = :CANCELLED AND "
							+ "PROGRESS = :PROGRESS ORDER BY BXN_NUM");
			statement.setString("REL_DOC_TYPE", relDocType);
			statement.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			statement.setString("REL_DOC_NUM", relDocNum);
			statement.setString("CANCELLED", "F");
			statement.setString("PROGRESS", "PG");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					bxnRs);
			if (bxnRs.recordCount() > 0) {
				StringBuffer msg = new StringBuffer(
						messages.getString("MSG_BXN_HAS_NOT_BEEN_CONFIRMED"));
				for (i = 0; i < bxnRs.recordCount(); i++) {
					// The list starts a new line before every tenth code, and separates the others
					// with commas. With 12 codes, line one holds codes 0 to 9 and line two holds
					// codes 10 and 11.
					if (i % 10 == 0) {
						msg.append(System.getProperty("line.separator"));
					}
					if (i % 10 != 0) {
						msg.append(", ");
					}
					msg.append(bxnRs.getRecord(i).getField("BOX_CODE").getString());
				}
				throw new IllogicException(msg.toString());
			} else {
				bxnRs.clear();
			}
			// The prepared statement and its other bindings are reused; only PROGRESS is rebound,
			// to select CN notes into the now empty set.
			statement.setString("PROGRESS", "CN");
			bxnRecords = bxnRs;
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					bxnRecords);
			statement.close();
			bkHome = WaiterFactory.getWaiter(BoxNoteHome.class);
			for (i = 0; i < bxnRecords.recordCount(); i++) {
				bkKey = new Object[] {
						bxnRecords.getRecord(i).getField("UNIT_ID").getNumber(),
						bxnRecords.getRecord(i).getField("BXN_NUM").getString() };
				if (!bkHome.pack(bkKey, null, message)) {
					throw new Exception(message.value);
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean abolishByRelDoc(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, VariantHolder<String> message) {
		NamedStatement statement;
		RecordSet bxnRecords;
		int i;
		BoxNoteHome bkHome;
		Object[] key;

		try {
			statement = new NamedStatement(TxUnit.getConnection());
			// Abolishes only a task document's uncancelled PK notes, each through abolish, which
			// unboxes them. It then deletes the document's DOC_BOX rows. PG and CN notes stay as
			// they are.
			statement
					.prepare("SELECT UNIT_ID, BXN_NUM, BOX_CODE FROM BXN WHERE REL_DOC_TYPE = "
							+ ":REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND "
							+ "REL_DOC_NUM = :REL_DOC_NUM AND CANCELLED  = :CANCELLED AND PROGRESS = :PROGRESS");
			statement.setString("REL_DOC_TYPE", relDocType);
			statement.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			statement.setString("REL_DOC_NUM", relDocNum);
			statement.setString("CANCELLED", "F");
			statement.setString("PROGRESS", "PK");
			bxnRecords = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					bxnRecords);
			bkHome = WaiterFactory.getWaiter(BoxNoteHome.class);
			for (i = 0; i < bxnRecords.recordCount(); i++) {
				key = new Object[] {
						bxnRecords.getRecord(i).getField("UNIT_ID").getNumber(),
						bxnRecords.getRecord(i).getField("BXN_NUM").getString() };
				if (!bkHome.abolish(key, null, message)) {
					throw new Exception(message.value);
				}
			}
			// DOC_BOX rows go only after every abolish succeeded; a failure earlier rolls back
			// both.
			statement
					.prepare("DELETE FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND "
							+ "DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM ");
			statement.setString("DOC_TYPE", relDocType);
			statement.setBigDecimal("DOC_UNIT_ID", relDocUnitId);
			statement.setString("DOC_NUM", relDocNum);
			statement.executeUpdate();
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 检查装箱数量是否超出关联单据的限制。
	 *
	 * @param checkingProgress
	 *            : 服务于confirm/pack方法检查，参数值应该为CN/PK之一；
	 */
	private void checkBoxUpLimit(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, String boxCode, String checkingProgress)
			throws Exception {
		SysParameterHome pmWaiter;
		String checkingPoints;
		PatternedCodeTable pctObj;
		String progress;
		NamedStatement statement;
		ResultSet rs;
		String sql;
		boolean bxiAdopted;
		String DOC_NUM;
		int i;
		ArrayList<String> prodCls;
		ArrayList<String> prod;
		ArrayList<String> codes;
		String[] list;
		StringBuffer msgBuffer;

		// The check applies only when BOX_UP_OVER_LIMIT_CHECKING_POINTS is set, the note has a
		// task document type, and the parameter's table maps that type to a progress. That
		// progress must equal checkingProgress, compared without regard to case.
		pmWaiter = WaiterFactory
				.getWaiter(SysParameterHome.class);
		checkingPoints = pmWaiter.getValue("BOX_UP_OVER_LIMIT_CHECKING_POINTS");
		if (checkingPoints == null || checkingPoints.length() <= 0) { // 如果不需要检查超限，则直接返回
			return;
		} else {
			if (relDocType == null || relDocType.length() <= 0) { // 如果单据没有关联任务性单据，则直接返回
				return;
			} else {
				pctObj = new PatternedCodeTable(checkingPoints);
				// The PatternedCodeTable lookup takes the document type as its only key; a null or
				// empty answer means this type is never checked.
				progress = pctObj.get(new String[] { relDocType }, null);
				if (progress == null || progress.length() <= 0) { // 如果确认单据类型不需要检查超限，则直接返回；
					return;
				} else {
					// 只有在进入确认、包装状态时才需要检查超限装箱；
					if (progress.equalsIgnoreCase(checkingProgress) == false) {
						return;
					}
				}
			}
		}
		// First step: it finds whether the task document plans by box item (BXI_ENABLED). GDN and
		// GRN read it from their STB row; SLC, SRC and CPR read it from a joined header; IBC, IRC
		// and TFN read it from their own row. A missing row means product mode.
		statement = new NamedStatement(TxUnit.getConnection());
		bxiAdopted = false;
		sql = "";
		if (relDocType.equals("GDN")) {
			sql = "SELECT A.BXI_ENABLED FROM STB A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM";
		} else if (relDocType.equals("GRN")) {
			sql = "SELECT A.BXI_ENABLED FROM STB A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM";
		} else if (relDocType.equals("SLC")) {
			sql = "SELECT B.BXI_ENABLED FROM SLC A INNER JOIN PSC B "
					+ "ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.SLC_NUM = :DOC_NUM";
		} else if (relDocType.equals("SRC")) {
			sql = "SELECT B.BXI_ENABLED FROM SRC A INNER JOIN RTC B "
					+ "ON (A.RTC_NUM = B.RTC_NUM) WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.SRC_NUM = :DOC_NUM";
		} else if (relDocType.equals("CPR")) {
			sql = "SELECT B.BXI_ENABLED FROM CPR A INNER JOIN CPN B "
					+ "ON (A.CPN_NUM = B.CPN_NUM) WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.CPR_NUM = :DOC_NUM";
		} else if (relDocType.equals("IBC")) {
			sql = "SELECT A.BXI_ENABLED FROM IBC A WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.IBC_NUM = :DOC_NUM";
		} else if (relDocType.equals("IRC")) {
			sql = "SELECT A.BXI_ENABLED FROM IRC A WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.IRC_NUM = :DOC_NUM";
		} else if (relDocType.equals("TFN")) {
			sql = "SELECT A.BXI_ENABLED FROM TFN A WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.TFN_NUM = :DOC_NUM";
		}
		statement.prepare(sql);
		statement.setBigDecimal("UNIT_ID", relDocUnitId);
		statement.setString("DOC_NUM", relDocNum);
		rs = statement.executeQuery();
		if (rs.next()) {
			bxiAdopted = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
		} else {
			bxiAdopted = false;
		}
		rs.close();
		// 2.查看任务单据上的关联装箱清单；
		sql = "";
		// The planned amounts of the task document: per box item (class, colour, edition, EGN_STR,
		// BOX count) in item mode, or per product (PROD_ID, QTY) otherwise.
		if (relDocType.equals("GDN")) {
			sql = bxiAdopted ? ("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX "
					+ "FROM GDN A INNER JOIN STB_BXI B ")
					: ("SELECT B.PROD_ID, B.QTY FROM GDN A INNER JOIN STB_DTL B ");
			sql += "ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :DOC_NUM";
		} else if (relDocType.equals("GRN")) {
			sql = bxiAdopted ? ("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX "
					+ "FROM GRN A INNER JOIN STB_BXI B ")
					: ("SELECT B.PROD_ID, B.QTY FROM GRN A INNER JOIN STB_DTL B ");
			sql += "ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :DOC_NUM";
		} else if (relDocType.equals("SLC")) {
			sql = bxiAdopted ? ("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX "
					+ "FROM SLC A INNER JOIN PSC_BXI B ")
					: ("SELECT B.PROD_ID, B.QTY FROM SLC A INNER JOIN PSC_DTL B ");
			sql += "ON (A.PSC_NUM = B.PSC_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :DOC_NUM";
		} else if (relDocType.equals("SRC")) {
			sql = bxiAdopted ? ("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX "
					+ "FROM SRC A INNER JOIN RTC_BXI B ")
					: ("SELECT B.PROD_ID, B.QTY FROM SRC A INNER JOIN RTC_DTL B ");
			sql += "ON (A.RTC_NUM = B.RTC_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :DOC_NUM";
		} else if (relDocType.equals("CPR")) {
			sql = bxiAdopted ? ("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX "
					+ "FROM CPR A INNER JOIN CPN_BXI B ")
					: ("SELECT B.PROD_ID, B.QTY FROM CPR A INNER JOIN CPN_DTL B ");
			sql += "ON (A.CPN_NUM = B.CPN_NUM) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :DOC_NUM";
		} else if (relDocType.equals("IBC")) {
			sql = bxiAdopted ? "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.BOX "
					+ "FROM IBC_BXI A "
					: "SELECT A.PROD_ID, A.QTY FROM IBC_DTL A ";
			sql += "WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :DOC_NUM";
		} else if (relDocType.equals("IRC")) {
			sql = bxiAdopted ? "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.BOX "
					+ "FROM IRC_BXI A "
					: "SELECT A.PROD_ID, A.QTY FROM IRC_DTL A ";
			sql += "WHERE A.UNIT_ID = :UNIT_ID AND A.IRC_NUM = :DOC_NUM";
		} else if (relDocType.equals("TFN")) {
			sql = bxiAdopted ? "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.BOX "
					+ "FROM TFN_BXI A "
					: "SELECT A.PROD_ID, A.QTY FROM TFN_DTL A ";
			sql += "WHERE A.UNIT_ID = :UNIT_ID AND A.TFN_NUM = :DOC_NUM";
		}
		// DOC_NUM here holds SQL, not a number: the totals already boxed for the document across
		// uncancelled notes. Item mode counts boxes per item; product mode sums box quantities per
		// product. At the CN checkpoint both CN and PK notes count; at PK only PK notes.
		DOC_NUM = (bxiAdopted ? "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, "
				+ "B.EGN_STR, COUNT(B.BOX_CODE) AS TTL_BOX "
				+ "FROM BXN A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
				: "SELECT B.PROD_ID, SUM(B.QTY) AS TTL_QTY "
						+ "FROM BXN A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) ")
				+ "WHERE A.REL_DOC_TYPE = :REL_DOC_TYPE "
				+ "AND A.REL_DOC_UNIT_ID = :RL_DOC_UNIT_ID "
				+ "AND A.REL_DOC_NUM = :REL_DOC_NUM AND "
				+ "A.CANCELLED = '"
				+ "F"
				+ "' AND "
				+ (checkingProgress.equals("CN") ? "A.PROGRESS IN ('PK','CN')"
						: "A.PROGRESS = 'PK' ")
				+ (bxiAdopted ? "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR"
						: "GROUP BY B.PROD_ID");
		// 确认、包装装箱；
		if (bxiAdopted) {
			// Only items in the current box are compared, because the query starts from this box.
			// An item is reported when its boxed total exceeds the plan, with a missing plan
			// counting as 0. For example, a plan BOX of 4 and 5 counted boxes reports the item's
			// class code.
			sql = "SELECT D.PROD_CLS_CODE FROM (((("
					+ "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, 1 AS BOX FROM BOX "
					+ " WHERE BOX_CODE = :BOX_CODE" + ") A INNER JOIN ("
					+ DOC_NUM
					+ ") B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND "
					+ "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) "
					+ "LEFT OUTER JOIN ("
					+ sql
					+ ") C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND "
					+ "A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)) "
					+ "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) "
					+ "WHERE $IIF$(B.TTL_BOX IS NULL, 0, B.TTL_BOX) > $IIF$(C.BOX IS NULL , 0, C.BOX) ";
		} else {
			// Product mode compares the same way by PROD_ID. A plan QTY of 10 against 12 boxed
			// reports the product code, and a product the plan lacks is reported as soon as it is
			// boxed.
			sql = "SELECT D.PROD_CODE FROM (((("
					+ "SELECT PROD_ID, QTY FROM BOX_DTL "
					+ " WHERE BOX_CODE = :BOX_CODE" + ") A INNER JOIN ("
					+ DOC_NUM
					+ ") B ON (A.PROD_ID = B.PROD_ID)) "
					+ "LEFT OUTER JOIN ("
					+ sql
					+ ") C ON (A.PROD_ID = C.PROD_ID)) "
					+ "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) "
					+ "WHERE $IIF$(B.TTL_QTY IS NULL, 0, B.TTL_QTY) > $IIF$(C.QTY IS NULL , 0, C.QTY) ";
		}
		statement.prepare(sql);
		statement.setBigDecimal("UNIT_ID", relDocUnitId);
		statement.setString("DOC_NUM", relDocNum);
		statement.setString("REL_DOC_TYPE", relDocType);
		// The boxed-totals subquery uses its own parameter name, RL_DOC_UNIT_ID, which is bound to
		// the same unit as UNIT_ID.
		statement.setBigDecimal("RL_DOC_UNIT_ID", relDocUnitId);
		statement.setString("REL_DOC_NUM", relDocNum);
		statement.setString("BOX_CODE", boxCode);
		rs = statement.executeQuery();
		prodCls = new ArrayList<String>();
		prod = new ArrayList<String>();
		// Codes are collected without duplicates into the list of the current mode. Only one list
		// can be filled, since the mode is fixed for the whole query.
		while (rs.next()) {
			if (bxiAdopted) {
				codes = prodCls;
				sql = rs.getString("PROD_CLS_CODE");
			} else {
				codes = prod;
				sql = rs.getString("PROD_CODE");
			}
			if (codes.contains(sql) == false) {
				codes.add(sql);
			}
		}
		rs.close();
		statement.close();
		codes = null;
		if (prodCls.size() > 0) {
			codes = prodCls;
		} else if (prod.size() > 0) {
			codes = prod;
		}
		if (codes != null && codes.size() > 0) {
			msgBuffer = new StringBuffer(
					messages.getString("MSG_BOX_UP_QTY_EXCEEDS_LIMIT"));
		} else {
			return;
		}
		// The codes are sorted and listed ten per line, in the same layout as packByRelDoc. The
		// thrown IllogicException makes the calling confirm or pack roll back.
		list = codes.toArray(new String[] {});
		Arrays.sort(list);
		for (i = 0; i < list.length; i++) {
			if (i % 10 == 0) {
				msgBuffer.append(System.getProperty("line.separator"));
			}
			if (i % 10 != 0) {
				msgBuffer.append(", ");
			}
			msgBuffer.append(list[i]);
		}
		throw new IllogicException(msgBuffer.toString());
	}

}
