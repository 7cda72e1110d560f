/*
 * Implements the voucher service behind VoucherHome: reading, listing, saving and moving
 * general-ledger vouchers through their lifecycle. A voucher is a VCH header keyed by unit id and
 * voucher number, with VCH_DTL debit and credit lines and VCH_ITEM rows tied to those lines by
 * LINE_NUM. Reads return a four-slot RecordSet array (header, lines, items, lines joined with
 * items), and writes take a three-slot DeltaRecordSet array. State lives in the PROGRESS,
 * SUSPENDED, CANCELLED and EFFECTIVE columns, and each transition is an UPDATE whose WHERE clause
 * holds the required prior state, so a zero row count means the voucher was not in that state. The
 * main path is add, confirm (PG to CN), check (CN to CK) and post (CK to PS, booked to the
 * ledger); redo, uncheck, suspend, resume, abolish, remove and reverse act around it, and failures
 * come back through the error holder with the transaction unit flagged for rollback.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerBookerHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call fields, only the static SQL and bundle below. Every method takes its
 * connection from TxUnit and session values such as OWNER_ID and USER_ID from WaiterFactory, so
 * calls run inside a session and a transaction unit.
 */
public class VoucherWaiter implements VoucherHome {
	/**
	 * 资源包对象
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(VoucherWaiter.class.getPackage().getName() + ".Res");

	/** 主表 语句 */
	private static final String headerQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME,"
			+ " A.VCH_NUM, A.DOC_DATE, A.FSCL_DATE, A.VCH_KIND, A.DTL_CNT,"
			+ " A.VCH_SN, A.TTL_DB_VAL, A.TTL_CR_VAL, A.ATTACHMENTS,"
			+ " A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME,"
			+ " A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME"
			+ " AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, H.PRSNL_NUM AS"
			+ " ACCK_NUM, I.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE,"
			+ " A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS"
			+ " FROM (((((((VCH A INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER D"
			+ " ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER F"
			+ " ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER H"
			+ " ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) ";

	/** 详细表 语句 */
	private static final String detailQuery = "SELECT A.LINE_NUM, A.AC_ID,"
			+ " B.AC_NUM, B.AC_NAME, A.DB_VAL, A.CR_VAL, A.CF_CODE, A.REMARKS"
			+ " FROM (VCH_DTL A INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID))";

	/** 往来相关明细表 语句 */
	private static final String itemQuery = "SELECT A.LINE_NUM, A.AC_ITEM_ID,"
			+ " B.AC_TYPE, B.AC_ITEM_NUM, B.AC_ITEM_NAME FROM (VCH_ITEM A"
			+ " INNER JOIN AC_ITEM B ON (A.UNIT_ID = B.UNIT_ID AND"
			+ " A.AC_ITEM_ID = B.AC_ITEM_ID))";

	/** 详细表与相关往来表 语句 */
	private static final String detailItemQuery = "SELECT A.LINE_NUM, A.AC_ID,"
			+ " B.AC_NUM, B.AC_NAME, C.AC_ITEM_ID, D.AC_TYPE, D.AC_ITEM_NUM,"
			+ " D.AC_ITEM_NAME, A.DB_VAL, A.CR_VAL, A.CF_CODE, A.REMARKS"
			+ " FROM ((VCH_DTL A INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID))"
			+ " LEFT OUTER JOIN VCH_ITEM C ON (A.UNIT_ID = C.UNIT_ID AND"
			+ " A.VCH_NUM = C.VCH_NUM AND A.LINE_NUM = C.LINE_NUM))"
			+ " LEFT OUTER JOIN AC_ITEM D"
			+ " ON (C.UNIT_ID = D.UNIT_ID AND C.AC_ITEM_ID = D.AC_ITEM_ID)";

	/**
	 * Fills each non-null slot of the four-slot array with the column layout of the matching query
	 * and no rows, so a caller may pass an array with null slots to skip those layouts. When the
	 * holder is empty, all four layouts are built. Errors come back as false with the message in
	 * error; nothing is thrown.
	 */
	public boolean getStructure(VariantHolder<Object> structures,
			VariantHolder<String> error) throws RemoteException {
		try {
			if (structures.value == null) {
				structures.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet()

				};
			}
			RecordSet headerRecords = ((RecordSet[]) structures.value)[0];
			RecordSet detailRecords = ((RecordSet[]) structures.value)[1];
			RecordSet itemRecords = ((RecordSet[]) structures.value)[2];
			RecordSet detailItemRecords = ((RecordSet[]) structures.value)[3];

			ResultSet rs = null;

			// One statement is prepared again for each of the four queries in turn.
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			if (headerRecords != null) {
				// The always-false condition makes the database return the result columns with no
				// rows, which is all loadFromResultSet needs to set up the record format.
				String sql = headerQuery + " WHERE 1 = 2";
				statement.prepare(sql);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, headerRecords);
			}

			if (detailRecords != null) {
				String sql = detailQuery + " WHERE 1 = 2";
				statement.prepare(sql);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, detailRecords);
			}

			if (itemRecords != null) {
				String sql = itemQuery + " WHERE 1 = 2";
				statement.prepare(sql);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, itemRecords);
			}

			if (detailItemRecords != null) {
				String sql = detailItemQuery + " WHERE 1 = 2";
				statement.prepare(sql);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, detailItemRecords);
			}

			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Loads one voucher by its key, an Object[] of unit id (BigDecimal) and voucher number
	 * (String). With records null it only tests whether the header exists; otherwise it fills
	 * whichever of the four slots are non-null, running each slot's query with the same two
	 * parameters. The result reflects the header only: lines and items are loaded even when no
	 * header matched.
	 */
	public boolean get(Object primaryKey, VariantHolder<Object> records,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) primaryKey)[0];
			String vchNum = (String) ((Object[]) primaryKey)[1];

			// A holder with no value gets a fresh four-slot array, so the caller reads all four
			// sets back from records.value.
			if (records != null && records.value == null) {
				records.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			// A null records leaves every slot null, so only the header query below runs.
			RecordSet headerRecords = (records == null ? null
					: ((RecordSet[]) records.value)[0]);
			RecordSet detailRecords = (records == null ? null
					: ((RecordSet[]) records.value)[1]);
			RecordSet itemRecords = (records == null ? null
					: ((RecordSet[]) records.value)[2]);
			RecordSet detailItemRecords = (records == null ? null
					: ((RecordSet[]) records.value)[3]);

			boolean b = false;
			ResultSet rs = null;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// The header query always runs, because its row decides the return value.
			String sql = headerQuery + "WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.VCH_NUM = :VCH_NUM";
			statement.prepare(sql);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			rs = statement.executeQuery();

			if (headerRecords != null) {
				RecordSetHelper.loadFromResultSet(rs, headerRecords);
				b = headerRecords.recordCount() > 0;
			} else {
				// Without a header slot, existence is simply whether the cursor has a first row.
				b = rs.next();
			}

			if (detailRecords != null) {
				sql = detailQuery + "WHERE A.UNIT_ID = :UNIT_ID"
						+ " AND A.VCH_NUM = :VCH_NUM";
				statement.prepare(sql);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("VCH_NUM", vchNum);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, detailRecords);
			}

			if (itemRecords != null) {
				sql = itemQuery + "WHERE A.UNIT_ID = :UNIT_ID"
						+ " AND A.VCH_NUM = :VCH_NUM";
				statement.prepare(sql);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("VCH_NUM", vchNum);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, itemRecords);
			}

			if (detailItemRecords != null) {
				sql = detailItemQuery + "WHERE A.UNIT_ID = :UNIT_ID"
						+ " AND A.VCH_NUM = :VCH_NUM";
				statement.prepare(sql);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("VCH_NUM", vchNum);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, detailItemRecords);
			}

			statement.close();

			// A missing header sets the formatted unknown-object sentence, naming the VCH caption
			// and the voucher number. A found voucher leaves error untouched.
			if (!b) {
				error.value = MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum);
			}

			return b;
		} catch (Exception e) {
			// Unlike the other methods, any failure here, including a key of the wrong shape,
			// reaches the remote caller as a RemoteException carrying the formatted message rather
			// than as false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists voucher headers of the session's unit into the RecordSet already held in
	 * records.value, filtered by the caller's condition. It first requires the general-ledger
	 * feature and the VOUCHER_VIEW right. When the user has a starting date, it narrows the list
	 * to documents dated on or after that date. Errors, including a denied right, return false
	 * with error filled.
	 */
	public boolean list(Object condition, VariantHolder<Object> records,
			VariantHolder<String> error) throws RemoteException {
		try {
			// Any exception from this feature check ends in the catch, and the call returns false.
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			RecordSet recordSet = (RecordSet) records.value;
			// Maps the field names a caller's condition may use to the SQL expressions of
			// headerQuery, so filters work on aliased and joined columns such as OPR_NAME, which
			// becomes E.FULL_NAME.
			HashMap nameMap = new HashMap();
			nameMap.put("UNIT_ID", "A.UNIT_ID");
			nameMap.put("UNIT_CODE", "B.UNIT_CODE");
			nameMap.put("UNIT_NAME", "B.UNIT_NAME");
			nameMap.put("VCH_NUM", "A.VCH_NUM");
			nameMap.put("DOC_DATE", "A.DOC_DATE");
			nameMap.put("FSCL_DATE", "A.FSCL_DATE");
			nameMap.put("VCH_KIND", "A.VCH_KIND");
			nameMap.put("DTL_CNT", "A.DTL_CNT");
			nameMap.put("VCH_SN", "A.VCH_SN");
			nameMap.put("TTL_DB_VAL", "A.TTL_DB_VAL");
			nameMap.put("TTL_CR_VAL", "A.TTL_CR_VAL");
			nameMap.put("ATTACHMENTS", "A.ATTACHMENTS");
			nameMap.put("OPR_ID", "A.OPR_ID");
			nameMap.put("OPR_NUM", "D.PRSNL_NUM");
			nameMap.put("OPR_NAME", "E.FULL_NAME");
			nameMap.put("OP_TIME", "A.OP_TIME");
			nameMap.put("CHKR_ID", "A.CHKR_ID");
			nameMap.put("CHKR_NUM", "F.PRSNL_NUM");
			nameMap.put("CHKR_NAME", "G.FULL_NAME");
			nameMap.put("CHK_TIME", "A.CHK_TIME");
			nameMap.put("ACCK_ID", "A.ACCK_ID");
			nameMap.put("ACCK_NUM", "H.PRSNL_NUM");
			nameMap.put("ACCK_NAME", "I.FULL_NAME");
			nameMap.put("POST_TIME", "A.POST_TIME");
			nameMap.put("EFFECTIVE", "A.EFFECTIVE");
			nameMap.put("PROGRESS", "A.PROGRESS");
			nameMap.put("SUSPENDED", "A.SUSPENDED");
			nameMap.put("CANCELLED", "A.CANCELLED");
			nameMap.put("REMARKS", "A.REMARKS");
			// Line and item fields are not header columns. Each maps to an ANY(...) subquery over
			// this voucher's own VCH_DTL or VCH_ITEM rows, correlated by A.UNIT_ID and A.VCH_NUM,
			// so a filter on an account or item looks at every line of the voucher while the
			// header is still returned once.
			nameMap
					.put(
							"AC_ID",
							"ANY(SELECT AC_ID FROM VCH_DTL WHERE A.UNIT_ID = VCH_DTL.UNIT_ID AND A.VCH_NUM = VCH_DTL.VCH_NUM)");
			nameMap
					.put(
							"AC_NUM",
							"ANY(SELECT ACCOUNT.AC_NUM FROM VCH_DTL INNER JOIN ACCOUNT ON (VCH_DTL.AC_ID = ACCOUNT.AC_ID)"
									+ " WHERE A.UNIT_ID = VCH_DTL.UNIT_ID AND A.VCH_NUM = VCH_DTL.VCH_NUM)");
			nameMap.put("AC_NAME", "ANY(SELECT ACCOUNT.AC_NAME FROM VCH_DTL INNER JOIN ACCOUNT ON (VCH_DTL.AC_ID = ACCOUNT.AC_ID)"
					+ " WHERE A.UNIT_ID = VCH_DTL.UNIT_ID AND A.VCH_NUM = VCH_DTL.VCH_NUM)");
			nameMap
					.put(
							"AC_ITEM_ID",
							"ANY(SELECT AC_ITEM_ID FROM VCH_ITEM WHERE A.UNIT_ID = VCH_ITEM.UNIT_ID AND A.VCH_NUM = VCH_ITEM.VCH_NUM)");
			nameMap
					.put(
							"AC_ITEM_NUM",
							"ANY(SELECT AC_ITEM.AC_ITEM_NUM FROM VCH_ITEM INNER JOIN AC_ITEM ON (VCH_ITEM.UNIT_ID = AC_ITEM.UNIT_ID AND VCH_ITEM.AC_ITEM_ID"
									+ " = AC_ITEM.AC_ITEM_ID) WHERE A.UNIT_ID = VCH_ITEM.UNIT_ID AND A.VCH_NUM"
									+ " = VCH_ITEM.VCH_NUM)");
			nameMap.put("AC_ITEM_NAME", "ANY(SELECT AC_ITEM.AC_ITEM_NAME FROM VCH_ITEM INNER JOIN AC_ITEM ON (VCH_ITEM.UNIT_ID = AC_ITEM.UNIT_ID"
					+ " AND VCH_ITEM.AC_ITEM_ID = AC_ITEM.AC_ITEM_ID) WHERE A.UNIT_ID = VCH_ITEM.UNIT_ID AND A.VCH_NUM = VCH_ITEM.VCH_NUM)");

			// The unit restriction is always present, so the length test below always passes and
			// the date clause is always joined with AND.
			StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			// The unit bound to :UNIT_ID comes from the session's OWNER_ID, not from the
			// condition.
			BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// 登录用户是否有单据查看权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The permission check writes its reason into error. Rethrowing it sends the message
			// through the catch, which formats it back into error and returns false.
			if (!sysUserPaHome.validate(null, "VOUCHER_VIEW",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			// 取用户起始日期
			VariantHolder dateTime = new VariantHolder();
			// A user with no starting date gets a null value, and no date clause is added.
			if (!sysUserPaHome.getStartingDate(null, dateTime, error))
				throw new Exception(error.value);
			// The date is inlined as an eight-digit yyyyMMdd literal (year, month, day) inside the
			// $STRTODATE$ token rather than bound as a parameter.
			if (dateTime.value != null) {
				if (where.length() > 0)
					where.append(" AND ");
				// 有权限起期的用户，只能看到大于等于他的权限起期的单据
				where.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date)dateTime.value) + "'))");
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// Combines headerQuery, the fixed WHERE text and the caller's condition, translated
			// through nameMap, into the prepared statement. :UNIT_ID can only be bound after this
			// call, once the statement exists.
			ProvideHelper.composeSql(statement, headerQuery, where.toString(),
					"", "", "VCH_NUM", condition, nameMap);

			statement.setBigDecimal("UNIT_ID", owner_id);

			ResultSet rs = statement.executeQuery();

			// The rows go into the caller's own RecordSet; records.value is read and never
			// replaced, so it must already hold one.
			RecordSetHelper.loadFromResultSet(rs, recordSet);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Inserts one new voucher from a three-slot delta (header, lines, items) and returns its key
	 * in priKeyOut. The header must be a single record in state 1, the unit always comes from the
	 * session, and the number comes from priKeyIn[1] or from the reference-number service.
	 * Server-side fields are overwritten before saving, and totals are recomputed from the saved
	 * lines. When recordSet is given, the three deltas come back in a four-slot array whose last
	 * slot is null.
	 */
	public boolean add(Object priKeyIn, Object recordSetDelta,
			VariantHolder<Object> priKeyOut, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {

			// Only slots 0 to 2 are read; a shorter array throws, and the call returns false.
			DeltaRecordSet headerRecords = ((DeltaRecordSet[]) recordSetDelta)[0];
			DeltaRecordSet detailRecords = ((DeltaRecordSet[]) recordSetDelta)[1];
			DeltaRecordSet itemRecords = ((DeltaRecordSet[]) recordSetDelta)[2];

			// 只接受一条新增的主记录
			if (headerRecords.recordCount() != 1
					|| headerRecords.getState(0) != 1) {
				// Any other shape, such as two headers or a header in another state, is refused
				// with a bare exception, so error receives only the formatted exception.
				throw new IllegalArgumentException();
			}

			// priKeyIn[0] is never read: a new voucher always belongs to the session's unit.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "VOUCHER_ADD",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			Object accNumPattern = null;

			// 凭证编码
			String vchNum = null;

			// A supplied number is used as it stands. With no key, or a null number, the next
			// VCH_NUM for this unit is fetched; reverse relies on this by passing null.
			if (priKeyIn != null && ((Object[]) priKeyIn)[1] != null) {
				vchNum = (String) ((Object[]) priKeyIn)[1];
			} else {
				SysRefNumberHome sysRefNumberWaiter = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				vchNum = ((String) sysRefNumberWaiter.fetch("VCH_NUM",
						unitId, 1));
			}

			// priKeyOut is set before any save, so it is filled even when the call later returns
			// false.
			priKeyOut.value = new Object[] { unitId, vchNum };

			SysInformationHome sysInformationWaiter = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// One server-clock reading feeds both date defaults and OP_TIME, so they agree within
			// the call.
			Date systemDate = sysInformationWaiter.now();
			// 单据日期未填时设置为当前日期
			if (headerRecords.getNewRecord(0).getField("DOC_DATE").isNull())
				headerRecords.getNewRecord(0).getField("DOC_DATE").setDate(
						systemDate);

			// 财务日期默认为当前日期
			if (headerRecords.getNewRecord(0).getField("FSCL_DATE").isNull())
				headerRecords.getNewRecord(0).getField("FSCL_DATE").setDate(
						systemDate);

			// Null amounts become zero, so every line has both DB_VAL and CR_VAL. For example, a
			// debit line of 100 that arrives with CR_VAL null is saved as 100 and 0.
			for (int i = 0; i < detailRecords.recordCount(); i++) {
				if (detailRecords.getNewRecord(i).getField("DB_VAL").isNull()) {
					detailRecords.getNewRecord(i).getField("DB_VAL").setNumber(
							BigDecimal.ZERO);
				}

				if (detailRecords.getNewRecord(i).getField("CR_VAL").isNull()) {
					detailRecords.getNewRecord(i).getField("CR_VAL").setNumber(
							BigDecimal.ZERO);
				}
			}

			// The client's totals and line count are discarded. They are zeroed here and replaced
			// from the saved lines below, so a voucher with no lines keeps 0, 0 and 0.
			headerRecords.getNewRecord(0).getField("TTL_DB_VAL").setNumber(
					BigDecimal.ZERO);
			headerRecords.getNewRecord(0).getField("TTL_CR_VAL").setNumber(
					BigDecimal.ZERO);
			headerRecords.getNewRecord(0).getField("DTL_CNT").setNumber(
					BigDecimal.ZERO);
			// The operator is always the session user, whatever the client sent.
			headerRecords
					.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			headerRecords
					.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			headerRecords
					.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			headerRecords.getNewRecord(0).getField("OP_TIME").setTimestamp(
					systemDate);
			// Every new voucher starts in progress PG, with EFFECTIVE, SUSPENDED and CANCELLED all
			// F. This is the state that modify, confirm and remove accept.
			headerRecords.getNewRecord(0).getField("EFFECTIVE").setString("F");
			headerRecords.getNewRecord(0).getField("PROGRESS").setString("PG");
			headerRecords.getNewRecord(0).getField("SUSPENDED").setString("F");
			headerRecords.getNewRecord(0).getField("CANCELLED").setString("F");

			// One helper is reused for all three tables and only its table name changes, so the
			// key values and omitted fields set here also apply to the line and item saves.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "VCH";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("VCH_NUM", vchNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Checker and poster columns are left out of the insert, because check and post fill
			// them with their own updates.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME" };
			resolveHelper.save(headerRecords);

			// Lines are saved only when the delta has any. aggregate then returns, in order, the
			// sums (type 0) of DB_VAL and CR_VAL and the count (type 1) of LINE_NUM. For example,
			// lines of debit 100/credit 0 and debit 0/credit 100 give TTL_DB_VAL 100, TTL_CR_VAL
			// 100 and DTL_CNT 2.
			if (detailRecords.recordCount() > 0) {
				resolveHelper.table = "VCH_DTL";
				resolveHelper.save(detailRecords);
				// 0: 合计, 1: 计数
				Object[] aggregationResults = resolveHelper
						.aggregate(
								new ResolveHelper.Aggregate[] {
										new ResolveHelper.Aggregate(
												0, "DB_VAL",
												"TTL_DB_VAL"),
										new ResolveHelper.Aggregate(
												0, "CR_VAL",
												"TTL_CR_VAL"),
										new ResolveHelper.Aggregate(
												1, "LINE_NUM",
												"DTL_CNT") }, "VCH");

				// Given the single-header check above, this always holds; the results land in the
				// header record that is returned to the caller.
				if (headerRecords.recordCount() == 1) {
					headerRecords.getNewRecord(0).getField("TTL_DB_VAL")
							.setNumber((BigDecimal) aggregationResults[0]);
					headerRecords.getNewRecord(0).getField("TTL_CR_VAL")
							.setNumber((BigDecimal) aggregationResults[1]);
					headerRecords.getNewRecord(0).getField("DTL_CNT")
							.setNumber((BigDecimal) aggregationResults[2]);
				}
			}

			// Items are saved after the lines whose LINE_NUM they carry.
			if (itemRecords.recordCount() > 0) {
				resolveHelper.table = "VCH_ITEM";
				resolveHelper.save(itemRecords);
			}

			// The deltas, now carrying the server-filled fields, are copied into fresh
			// DeltaRecordSets for the caller. The fourth slot stays null because no joined set is
			// built.
			if (recordSet != null) {
				DeltaRecordSet[] res = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), null };
				RecordSetHelper.saveToDeltaRecordSet(headerRecords, res[0]);
				RecordSetHelper.saveToDeltaRecordSet(detailRecords, res[1]);
				RecordSetHelper.saveToDeltaRecordSet(itemRecords, res[2]);
				recordSet.value = res;
			}
			return true;

		} catch (Exception e) {
			// On any failure, the message is formatted into error and the transaction unit is
			// flagged for rollback, so the saves already made in this call go with it.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves changes to one voucher from a three-slot delta whose header is a single record in
	 * state 2, optionally changing its key first. The voucher must belong to the session unit, the
	 * user must hold VOUCHER_MODIFY, and the stored row must still be in PG, not suspended and not
	 * cancelled. Operator fields are restamped and totals recomputed as in add, but lifecycle
	 * columns are never written here.
	 */
	public boolean modify(Object oldKey, Object recordSetDelta,
			VariantHolder<Object> newKey, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet headerRecords = ((DeltaRecordSet[]) recordSetDelta)[0];
			DeltaRecordSet detailRecords = ((DeltaRecordSet[]) recordSetDelta)[1];
			DeltaRecordSet itemRecords = ((DeltaRecordSet[]) recordSetDelta)[2];

			// 只接受一条修改的主记录
			if (headerRecords.recordCount() != 1
					|| headerRecords.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			// The same helper serves both the key change and the later saves.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// With no new key, the voucher keeps its old one; the rest of the method works from
			// newKey.value either way.
			if (newKey.value == null)
				newKey.value = oldKey;
			else {
				BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
				String vchNum = (String) ((Object[]) newKey.value)[1];
				// A key change happens only when the unit differs (by compareTo, so 1 and 1.0
				// count as equal) or the number differs. changeKey then rewrites the header key
				// together with its VCH_DTL and VCH_ITEM children.
				if ((((BigDecimal) ((Object[]) oldKey)[0])
						.compareTo(unitId) != 0)
						|| (!((String) ((Object[]) oldKey)[1])
								.equals(vchNum))) {
					resolveHelper.table = "VCH";
					resolveHelper.childTables = new String[] { "VCH_DTL",
							"VCH_ITEM" };
					resolveHelper.changeKey(oldKey, newKey.value);
					// Cleared so the helper is back to a single table before the saves below reuse
					// it.
					resolveHelper.childTables = null;
				}
			}

			// From here on, the possibly changed key is used. The key change above already ran
			// before the owner and permission checks, so if either check fails, the catch flags it
			// for rollback.
			BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
			String vchNum = (String) ((Object[]) newKey.value)[1];

			// The session value is compared with equals, so the key's unit must match OWNER_ID
			// exactly, BigDecimal scale included.
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_MODIFY",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// Sets PROGRESS to itself, so nothing changes, but the affected-row count shows
			// whether the voucher exists in the editable state: PG, not suspended, not cancelled.
			statement
					.prepare("UPDATE VCH SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND PROGRESS = :PROGRESS"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			// Exactly one matching row is required; any other count raises the cannot-be-modified
			// sentence with the caption and the voucher number.
			if (statement.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}

			// As in add, one clock reading fills the empty dates and OP_TIME.
			SysInformationHome sysInformationWaiter = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date systemDate = sysInformationWaiter.now();

			// 单据日期未填时设置为当前日期
			if (headerRecords.getNewRecord(0).getField("DOC_DATE").isNull())
				headerRecords.getNewRecord(0).getField("DOC_DATE").setDate(
						systemDate);

			// 财务日期默认为当前日期
			if (headerRecords.getNewRecord(0).getField("FSCL_DATE").isNull())
				headerRecords.getNewRecord(0).getField("FSCL_DATE").setDate(
						systemDate);

			for (int i = 0; i < detailRecords.recordCount(); i++) {
				if (detailRecords.getNewRecord(i).getField("DB_VAL").isNull()) {
					detailRecords.getNewRecord(i).getField("DB_VAL").setNumber(
							BigDecimal.ZERO);
				}

				if (detailRecords.getNewRecord(i).getField("CR_VAL").isNull()) {
					detailRecords.getNewRecord(i).getField("CR_VAL").setNumber(
							BigDecimal.ZERO);
				}
			}

			// The editing user becomes the recorded operator.
			headerRecords
					.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			headerRecords
					.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			headerRecords
					.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			headerRecords.getNewRecord(0).getField("OP_TIME").setTimestamp(
					systemDate);

			// foreignKeyValues come from the new key, so saved lines and items follow a voucher
			// whose key was changed.
			resolveHelper.table = "VCH";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("VCH_NUM", vchNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Besides the checker and poster columns, the four state columns are omitted, so a
			// client cannot change progress or flags through modify; only the transition methods
			// write them.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS",
					"SUSPENDED", "CANCELLED" };
			resolveHelper.save(headerRecords);

			if (detailRecords.recordCount() > 0) {
				resolveHelper.table = "VCH_DTL";
				resolveHelper.save(detailRecords);
				// 0: 合计, 1: 计数
				Object[] aggregationResults = resolveHelper
						.aggregate(
								new ResolveHelper.Aggregate[] {
										new ResolveHelper.Aggregate(
												0, "DB_VAL",
												"TTL_DB_VAL"),
										new ResolveHelper.Aggregate(
												0, "CR_VAL",
												"TTL_CR_VAL"),
										new ResolveHelper.Aggregate(
												1, "LINE_NUM",
												"DTL_CNT") }, "VCH");
				if (headerRecords.recordCount() == 1) {
					headerRecords.getNewRecord(0).getField("TTL_DB_VAL")
							.setNumber((BigDecimal) aggregationResults[0]);
					headerRecords.getNewRecord(0).getField("TTL_CR_VAL")
							.setNumber((BigDecimal) aggregationResults[1]);
					headerRecords.getNewRecord(0).getField("DTL_CNT")
							.setNumber((BigDecimal) aggregationResults[2]);
				}
			}

			if (itemRecords.recordCount() > 0) {
				resolveHelper.table = "VCH_ITEM";
				resolveHelper.save(itemRecords);
			}
			// Unlike add, the deltas are returned into recordSet.value unconditionally.
			DeltaRecordSet[] res = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), null };
			RecordSetHelper.saveToDeltaRecordSet(headerRecords, res[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailRecords, res[1]);
			RecordSetHelper.saveToDeltaRecordSet(itemRecords, res[2]);

			recordSet.value = res;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a voucher together with its lines and items after checking the unit, the
	 * VOUCHER_DELETE right and the stored state. It then writes a VOUCHER_DELETE audit entry with
	 * the unit code and the voucher number.
	 */
	public boolean remove(Object priKeyIn, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_DELETE",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The unchanged-value update accepts progress PG or CN while the voucher is not
			// suspended or cancelled. A checked, posted or flagged voucher gives a count other
			// than 1 and is refused.
			statement
					.prepare("UPDATE VCH SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED"
							+ " AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			if (statement.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "VCH";
			// removeByKey receives the same Object[] key, with VCH_DTL and VCH_ITEM listed as
			// child tables of the row being removed.
			resolveHelper.childTables = new String[] { "VCH_DTL", "VCH_ITEM" };
			resolveHelper.removeByKey(priKeyIn);
			// The audit runs after the delete, so an exception from it reaches the same catch and
			// flags the delete for rollback.
			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_DELETE", auditAgrs);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a voucher from PG to CN and then validates it. The totals must balance, every item on
	 * a line must be of a type that the line's account uses in AC_USG, and every type the account
	 * uses must have an item on that line. The progress update runs first, so a failed validation
	 * throws after it and is undone through the rollback flag. On success it broadcasts
	 * VOUCHER_CONFIRMED.
	 */
	public boolean confirm(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_CONFIRM",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE VCH SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
							+ " AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			// Zero rows means the voucher is missing, not in PG, suspended, or cancelled.
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}

			// Reads the stored totals that add and modify derive from the lines. The row is known
			// to exist because the update has just matched it.
			statement
					.prepare("SELECT TTL_DB_VAL, TTL_CR_VAL FROM VCH WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			ResultSet rs = statement.executeQuery();
			// BigDecimal.equals compares scale as well as value, so the two totals must agree in
			// both. For example, a debit total of 100 against a credit total of 90 fails with the
			// bundle's balance message.
			rs.next();

			// 检查借贷两方是否平衡
			if (!rs.getBigDecimal("TTL_DB_VAL").equals(
					rs.getBigDecimal("TTL_CR_VAL"))) {
				throw new IllogicException(resourceBundle
						.getString("MSG_TTL_DB_VAL_AND_TTL_CR_VAL_MUST_BE_THE_SAME"));
			}
			rs.close();

			SysCodeHome sysCodeWaiter = WaiterFactory
					.getWaiter(SysCodeHome.class);
			// Each offending pair becomes one message line of the form AC_NUM:description, where
			// the description of the AC_TYPE code comes from the code service.
			RecordSet unwantedItemRecords = new RecordSet();
			// Finds distinct account and item-type pairs where a line carries an item whose type
			// has no AC_USG row for that line's account in this unit.
			statement
					.prepare("SELECT DISTINCT C.AC_NUM, D.AC_TYPE FROM (((VCH_DTL A"
							+ " INNER JOIN VCH_ITEM B ON (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM AND A.LINE_NUM = B.LINE_NUM))"
							+ " INNER JOIN ACCOUNT C ON (A.AC_ID = C.AC_ID))"
							+ " INNER JOIN AC_ITEM D"
							+ " ON (B.UNIT_ID = D.UNIT_ID AND B.AC_ITEM_ID = D.AC_ITEM_ID))"
							+ " WHERE A.UNIT_ID = :UNIT_ID AND A.VCH_NUM = :VCH_NUM AND NOT EXISTS (SELECT 1 FROM AC_USG E"
							+ " WHERE A.UNIT_ID = E.UNIT_ID AND A.AC_ID = E.AC_ID AND D.AC_TYPE = E.AC_TYPE)");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					unwantedItemRecords);
			if (unwantedItemRecords.recordCount() > 0) {
				StringBuffer str = new StringBuffer(resourceBundle
						.getString("MSG_AC_ITEM_UNWANTED_FOUND_IN_VCH"));
				for (int i = 0; i < unwantedItemRecords.recordCount(); i++) {
					str.append(System.getProperty("line.separator"));
					str.append(unwantedItemRecords.getRecord(i).getField(
							"AC_NUM").getString()
							+ ":"
							+ sysCodeWaiter.getCodeDescription(
									"AC_TYPE", unwantedItemRecords.getRecord(i)
											.getField("AC_TYPE").getString()));
				}
				throw new Exception(str.toString());
			}

			RecordSet missingItemRecords = new RecordSet();
			// The converse check: for each type that an account uses in AC_USG, it finds lines of
			// that account with no item of that type. DISTINCT folds repeated lines into one
			// account-and-type pair.
			statement
					.prepare("SELECT DISTINCT C.AC_NUM, B.AC_TYPE FROM (VCH_DTL A"
							+ " INNER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID))"
							+ " INNER JOIN ACCOUNT C ON (A.AC_ID = C.AC_ID) WHERE A.UNIT_ID = :UNIT_ID AND"
							+ " A.VCH_NUM = :VCH_NUM AND NOT EXISTS"
							+ " (SELECT 1 FROM VCH_ITEM D INNER JOIN AC_ITEM E ON (D.UNIT_ID = E.UNIT_ID"
							+ " AND D.AC_ITEM_ID = E.AC_ITEM_ID) WHERE A.UNIT_ID = D.UNIT_ID AND"
							+ " A.VCH_NUM = D.VCH_NUM AND A.LINE_NUM = D.LINE_NUM AND B.AC_TYPE ="
							+ " E.AC_TYPE)");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					missingItemRecords);
			if (missingItemRecords.recordCount() > 0) {
				StringBuffer str = new StringBuffer(resourceBundle
						.getString("MSG_AC_ITEM_ABSENSE_FOUND_IN_VCH"));
				for (int i = 0; i < missingItemRecords.recordCount(); i++) {
					str.append(System.getProperty("line.separator"));
					str.append(missingItemRecords.getRecord(i).getField(
							"AC_NUM").getString()
							+ ":"
							+ sysCodeWaiter.getCodeDescription(
									"AC_TYPE", missingItemRecords.getRecord(i)
											.getField("AC_TYPE").getString()));
				}
				throw new Exception(str.toString());
			}

			statement.close();
			SysMessageHome sysMessageWaiter = WaiterFactory
					.getWaiter(SysMessageHome.class);
			// The broadcast carries the voucher number as an argument plus a key string. For
			// example, unit 5 and number V1 give UNIT_ID=5;VCH_NUM=V1.
			sysMessageWaiter.broadcast("VOUCHER_CONFIRMED", unitId,
					Global.UNKNOWN_ID, new Object[] { vchNum }, ("UNIT_ID="
							+ unitId + ";" + "VCH_NUM=" + vchNum));
			// With recordSet given, the result is get's own, reloading all four sets through the
			// factory's VoucherHome waiter; without it, success is simply true.
			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns a confirmed voucher (CN) to PG so it can be modified again. No message or audit
	 * entry is written.
	 */
	public boolean redo(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_REDO",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// A single update both guards and changes progress: only a CN row that is neither
			// suspended nor cancelled moves to PG.
			statement
					.prepare("UPDATE VCH SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
							+ " AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_REDONE"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}

			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a voucher from CN to CK and, in the same update, stamps the session user as checker
	 * and the server time as CHK_TIME. It then broadcasts VOUCHER_CHECKED and writes a
	 * VOUCHER_CHECK audit entry.
	 */
	public boolean check(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_CHECK",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			SysInformationHome sysInformationWaiter = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date systemDate = sysInformationWaiter.now();
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			statement
					.prepare("UPDATE VCH SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID,"
							+ " CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND VCH_NUM = :VCH_NUM AND"
							+ " PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED ="
							+ " :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CK");
			statement
					.setBigDecimal(
							"CHKR_ID",
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			// CHK_TIME comes from the server clock rather than the caller's, converted to a
			// Timestamp for the column.
			statement.setTimestamp("CHK_TIME", new Timestamp(systemDate
					.getTime()));
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("VCH"), vchNum));
			}

			SysMessageHome sysMessageWaiter = WaiterFactory
					.getWaiter(SysMessageHome.class);

			sysMessageWaiter.broadcast("VOUCHER_CHECKED", unitId,
					Global.UNKNOWN_ID,
					new Object[] { vchNum }, ("UNIT_ID=" + unitId + ";"
							+ "VCH_NUM=" + vchNum));

			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_CHECK", auditAgrs);

			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes check: a CK voucher goes back to CN with its checker and check time cleared to NULL,
	 * and a VOUCHER_UNCHECK audit entry is written. No message is broadcast.
	 */
	public boolean uncheck(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_UNCHECK",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE VCH SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL,"
							+ " CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND VCH_NUM = :VCH_NUM AND"
							+ " PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED ="
							+ " :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}
			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_UNCHECK", auditAgrs);
			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T for a voucher that is neither suspended nor cancelled. Afterwards,
	 * modify, remove, confirm, redo, check, uncheck, abolish and post all refuse it, because each
	 * of them requires SUSPENDED = F.
	 */
	public boolean suspend(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_SUSPEND",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Because the progress test is <>, a posted voucher (PS) cannot be suspended, while
			// PG, CN and CK vouchers can.
			statement
					.prepare("UPDATE VCH SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED ="
							+ " :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "PS");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_SUSPENDED", "T");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}
			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_SUSPEND", auditAgrs);
			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED back to F for a suspended, uncancelled voucher. Progress is not tested, so
	 * the voucher returns to whichever step it was in.
	 */
	public boolean resume(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_RESUME",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE VCH SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED ="
							+ " :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("SUSPENDED", "T");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_SUSPENDED", "F");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("VCH"), vchNum));
			}
			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_RESUME", auditAgrs);
			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets CANCELLED to T for an unsuspended voucher in PG, CN or CK and audits it as
	 * VOUCHER_ABOLISH. A posted voucher cannot be cancelled, and once a voucher is cancelled,
	 * every method here that tests CANCELLED refuses it, resume included.
	 */
	public boolean abolish(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_ABOLISH",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE VCH SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("PROG_3", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"),
								DataModel.getDefault().getCaption("VCH"),
								vchNum));
			}
			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_ABOLISH", auditAgrs);
			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a checked voucher (CK) to PS, sets EFFECTIVE to T, and stamps the poster and
	 * POST_TIME. It then books the lines into the ledger through GeneralLedgerBookerHome.update,
	 * using the voucher's FSCL_DATE. The state change runs first, so a booking failure throws and
	 * the update is rolled back with it.
	 */
	public boolean post(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_POST",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			SysInformationHome sysInformationWaiter = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date systemDate = sysInformationWaiter.now();
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE VCH SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
							+ " ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID AND"
							+ " VCH_NUM = :VCH_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED ="
							+ " :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PS");
			statement.setString("NEW_EFFECTIVE", "T");
			statement
					.setBigDecimal(
							"ACCK_ID",
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			statement.setTimestamp("POST_TIME", new Timestamp(systemDate
					.getTime()));
			// Zero rows means the voucher is missing, not in CK, suspended, or cancelled.
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
						DataModel.getDefault().getCaption("VCH"), vchNum));
			}
			// Read back after the update because the booking date is the stored FSCL_DATE, which
			// add and modify default to the server date when it is empty.
			statement.prepare("SELECT FSCL_DATE FROM VCH "
					+ " WHERE UNIT_ID = :UNIT_ID AND VCH_NUM = :VCH_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			java.sql.Date accountingDate = rs.getDate("FSCL_DATE");

			// Only the key, account and amounts of each line go to the booker; the items are read
			// separately with their LINE_NUM.
			statement
					.prepare("SELECT LINE_NUM, AC_ID, DB_VAL, CR_VAL FROM VCH_DTL "
							+ " WHERE UNIT_ID = :UNIT_ID AND VCH_NUM = :VCH_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			RecordSet detailRecords = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					detailRecords);

			statement
					.prepare("SELECT LINE_NUM, AC_ITEM_ID FROM VCH_ITEM "
							+ " WHERE UNIT_ID = :UNIT_ID AND VCH_NUM = :VCH_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			RecordSet itemRecords = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					itemRecords);

			// The booker reports through error, and its message is rethrown so the catch formats
			// it and flags the rollback.
			if (!WaiterFactory
					.getWaiter(GeneralLedgerBookerHome.class).update(unitId,
					accountingDate, detailRecords, itemRecords, error)) {
				throw new IllogicException(error.value);
			}
			SysMessageHome sysMessageWaiter = WaiterFactory
					.getWaiter(SysMessageHome.class);
			sysMessageWaiter.broadcast("VOUCHER_POSTED", unitId,
					Global.UNKNOWN_ID,
					new Object[] { vchNum }, ("UNIT_ID=" + unitId + ";"
							+ "VCH_NUM=" + vchNum));
			Object[] auditAgrs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), vchNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VOUCHER_POST", auditAgrs);
			return (recordSet == null ? true : WaiterFactory
					.getWaiter(VoucherHome.class).get(priKeyIn, recordSet,
					error));
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Creates a reversing voucher for an effective one: a new voucher with the same header data,
	 * every line amount negated and the same items, which is then added, confirmed, checked and
	 * posted within one transaction. The original row is only tested, never changed. priKeyOut
	 * receives the new voucher's key, while recordSet, when given, is filled with the original
	 * voucher.
	 */
	public boolean reverse(Object priKeyIn, VariantHolder<Object> recordSet,
			VariantHolder<Object> priKeyOut, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) priKeyIn)[0];
			String vchNum = (String) ((Object[]) priKeyIn)[1];
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "VOUCHER_REVERSE",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// An update that sets EFFECTIVE to itself, so nothing changes; it only proves that the
			// original exists with EFFECTIVE = T, which only post sets.
			statement
					.prepare("UPDATE VCH SET EFFECTIVE = EFFECTIVE WHERE UNIT_ID = :UNIT_ID"
							+ " AND VCH_NUM = :VCH_NUM AND EFFECTIVE = :EFFECTIVE");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("VCH_NUM", vchNum);
			statement.setString("EFFECTIVE", "T");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_REVERSED"), DataModel
						.getDefault().getCaption("VCH"), vchNum));
			}
			// The get, add, confirm, check and post calls below all go through the factory's
			// waiter rather than this object.
			VoucherHome voucherWaiter = WaiterFactory
					.getWaiter(VoucherHome.class);
			VariantHolder vbSetOut = new VariantHolder();
			// A fresh holder makes get build all four sets, of which only the first three are
			// used.
			if (!voucherWaiter.get(priKeyIn, vbSetOut, error)) {
				throw new Exception(error.value);
			}
			RecordSet headerRecords = ((RecordSet[]) vbSetOut.value)[0];
			RecordSet detailRecords = ((RecordSet[]) vbSetOut.value)[1];
			RecordSet itemRecords = ((RecordSet[]) vbSetOut.value)[2];
			DeltaRecordSet[] vbSetIn = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			// Freshly loaded records carry no changes, so the delta may come out empty. In that
			// case the first header record is appended directly in state 1, using two clones for
			// the record pair, with tracing switched off around the append. Otherwise the existing
			// entry is switched to state 1.
			RecordSetHelper.saveToDeltaRecordSet(headerRecords, vbSetIn[0]);
			if (vbSetIn[0].recordCount() == 0) {
				vbSetIn[0] = new DeltaRecordSet(headerRecords.getFormat());
				vbSetIn[0].setTrace(false);
				vbSetIn[0].append(0, 1, (Record) headerRecords.getRecord(0)
						.clone(), (Record) headerRecords.getRecord(0).clone());
				vbSetIn[0].setTrace(true);
			} else {
				vbSetIn[0].setState(0, 1);
			}
			// 红字冲销: 借贷金额取反
			for (int i = 0; i < detailRecords.recordCount(); i++) {
				// For example, a line with DB_VAL 100 and CR_VAL 0 becomes -100 and 0. Zero stays
				// zero, so each amount stays on its side with only its sign flipped, and the new
				// voucher's totals stay balanced.
				Record record = detailRecords.getRecord(i);
				record.getField("DB_VAL").setNumber(
						record.getField("DB_VAL").getNumber().negate());
				record.getField("CR_VAL").setNumber(
						record.getField("CR_VAL").getNumber().negate());
				record.post();
			}
			RecordSetHelper.saveToDeltaRecordSet(detailRecords, vbSetIn[1]);
			// Whatever state saveToDeltaRecordSet gave the lines, each is forced to state 1 so
			// that add inserts them under the new voucher number.
			for (int i = 0; i < vbSetIn[1].recordCount(); i++) {
				vbSetIn[1].setState(i, 1);
			}
			// The items are unchanged records, which a delta leaves out: each is appended as an insert.
			vbSetIn[2].clear(itemRecords.getFormat());
			for (int i = 0; i < itemRecords.recordCount(); i++) {
				vbSetIn[2].append(i, 1, (Record) itemRecords.getRecord(i).clone(), null);
			}
			// Each step runs only if the previous one returned true, and the first failure leaves
			// its message in error, which is rethrown below. add receives a null key, so the new
			// number comes from the reference-number service. confirm rechecks the negated totals
			// (-100 against -100 balances) and the item rules, and post books the negated amounts.
			if (voucherWaiter.add(null, vbSetIn, priKeyOut, null, error)
					&& voucherWaiter.confirm(priKeyOut.value, null, error)
					&& voucherWaiter.check(priKeyOut.value, null, error)
					&& voucherWaiter.post(priKeyOut.value, null, error)) {
				// The returned sets describe the original voucher, not the reversal; the new key
				// is in priKeyOut.
				if (recordSet != null) {
					voucherWaiter.get(priKeyIn, recordSet, error);
				}
				return true;
			}
			throw new Exception(error.value);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean enquireTodo(Object todoKey, String action,
			BigDecimal[] ownrIds, VariantHolder<Integer> countHolder,
			VariantHolder<String> filterHolder,
			VariantHolder<String> messageHolder) {
		try {
			BigDecimal ownrId = (BigDecimal) ((Object[]) todoKey)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			//构建查询条件 
			ConditionTree conditionTree = new ConditionTree();
			// All leaves hang from one AND root, so every condition must hold.
			ConditionJointNode jointAnd = new ConditionJointNode("AND");
			conditionTree.setRoot(jointAnd);
			
			ConditionLeafNode leafNode = null;
			// endsWith allows any prefix before the suffix; for example, any action ending in
			// TO_CHECK counts CN vouchers.
			if (action.endsWith("TO_CONFIRM")) {
				leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leafNode.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			} else if (action.endsWith("TO_CHECK")) {
				leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leafNode.setString("CN");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			} else if (action.endsWith("TO_POST")) {
				leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leafNode.setString("CK");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			} else {
				// Any other action falls back to a PROGRESS leaf with the ISN operator and no
				// value set.
				leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "ISN");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			}
			leafNode = new ConditionLeafNode("CANCELLED",
					RecordFieldFormat.STRING, "=");
			leafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			leafNode = new ConditionLeafNode("SUSPENDED",
					RecordFieldFormat.STRING, "=");
			leafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			// The tree is passed under the filter key with a null name map, so each leaf name is
			// used as a VCH column name as it stands.
			HashMap map = new HashMap();
			map.put("filter", conditionTree);
			ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT FROM VCH",
					"UNIT_ID = :UNIT_ID", "", "", "", map, null);

			// The unit comes from the to-do key, not from the session.
			statement.setBigDecimal("UNIT_ID", ownrId);
			ResultSet rs = statement.executeQuery();
			// With COUNT(*) the cursor has one row, so the zero branch covers only an empty
			// cursor.
			if (rs.next())
				countHolder.value = Integer.valueOf(rs.getInt("CNT"));
			else {
				countHolder.value = Integer.valueOf(0);
			}
			statement.close();
			// The same tree that produced the count is returned, in marshalled form.
			filterHolder.value = new String(conditionTree.marshal());
		} catch (Exception e) {
			// No error text is produced; the caller learns of a failure only from the false
			// result.
			return false;
		}
		return true;
	}

}
