/*
 * Server-side service for consignment bills. Each bill is stored as one CSB header row plus
 * CSB_GDN rows that link delivery notes and CSB_BOX rows that hold box codes; callers always pass
 * these as a three-slot array in the order bill, notes, boxes. Reads build their SQL from three
 * shared join queries. Writes save delta record sets through ResolveHelper. Every status change is
 * a single conditional UPDATE on PROGRESS, SUSPENDED and CANCELLED, so a change applies only from
 * the expected status. After the status change, each write checks the user's permission against
 * the receiving unit, tells GoodsDeliveryNoteHome about linked notes and may book freight to
 * current accounts. On failure, writes format the message, mark the transaction for rollback and
 * return false.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentBillHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state. Every method takes its connection from TxUnit, so all SQL here runs
 * inside the caller's transaction. Document keys are Object[] {owner unit id as BigDecimal, bill
 * number as String}; enquireTodo is the one method that reads the id from the second slot instead.
 */
public class ConsignmentBillWaiter implements ConsignmentBillHome {

    // Static
    private static final ResourceBundle messageBundle = ResourceBundle
            .getBundle(ConsignmentBillWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * Header query with no WHERE clause; callers append one directly. The INNER JOIN to SYS_UNIT
     * drops bills whose owner unit has no SYS_UNIT row. Every other join is a LEFT OUTER JOIN, so
     * missing warehouses, forwarders or staff leave those columns null. Receiver, forwarder and
     * staff numbers come from the owner-scoped tables matched on A.UNIT_ID. The warehouse number
     * instead uses the owner recorded on the WAREH row. The output column names are the keys that
     * list maps in columnNames.
     */
    private static final String billQuerySql =
    		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CSB_NUM, A.DOC_DATE, A.FSCL_DATE, "
					     + "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, "
					     + "A.CSB_SRC, A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, E.UNIT_NAME AS FSCL_UNIT_NAME, "
					     + "A.RCV_UNIT_ID, F.UNIT_NUM AS RCV_UNIT_NUM, G.UNIT_NAME AS RCV_UNIT_NAME, "
					     + "A.RCV_FSCL_UNIT_ID, H.UNIT_CODE AS RCV_FSCL_UNIT_CODE, H.UNIT_NAME AS RCV_FSCL_UNIT_NAME, "
					     + "A.RCV_PSTD, A.RCV_PVN, A.RCV_CTY, A.RCV_DIST, A.RCV_ADDR, A.RCV_TEL_NUM, A.RCVR_NAME, "
					     + "A.FWDR_ID, I.UNIT_NUM AS FWDR_NUM, J.UNIT_NAME AS FWDR_NAME, A.FWDR_TEL_NUM, A.FWDR_CSB_NUM, A.DELIV_MTHD, "
					     + "A.UNIT_FRT, A.WEIGHT, A.PACK_QTY, A.VOLUME, A.FREIGHT, A.PAYED, A.DELIV_TIME, A.ETA, "
					     + "A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, OP_TIME, A.CHKR_ID, O.PRSNL_NUM AS CHKR_NUM, P.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
					     + "A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS, "
					     + "Q.UNIT_ID AS RCV_WAREH_ID, Q.UNIT_CODE AS RCV_WAREH_CODE, Q.UNIT_NAME AS RCV_WAREH_NAME "
					     + "FROM ((((((((((((((((("
					     + "CSB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
					     + "LEFT OUTER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.RCV_UNIT_ID = F.UNIT_ID AND A.UNIT_ID = F.OWNER_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_UNIT_ID = G.UNIT_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_FSCL_UNIT_ID = H.UNIT_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.FWDR_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) "
					     + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
					     + "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) "
					     + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
					     + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) "
					     + "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.CHKR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) "
					     + "LEFT OUTER JOIN SYS_PRSNL P ON (A.CHKR_ID = P.PRSNL_ID)) "
					     + "LEFT OUTER JOIN SYS_UNIT Q ON (A.RCV_WAREH_ID = Q.UNIT_ID))"; //$NON-NLS-1$

	/**
	 * Note-detail query. Each CSB_GDN row takes its date, warehouse and totals from STB, matched
	 * where STB_NUM equals GDN_NUM. It takes its receiving unit and warehouse from GDN. Outer
	 * joins keep the link row even when either source row is absent. The selected columns do not
	 * include CSB_NUM, so callers filter on A.CSB_NUM through the appended WHERE.
	 */
	private static final String gdnQuerySql = "SELECT A.GDN_NUM, B.DOC_DATE, B.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, " //$NON-NLS-1$
			+ "C.RCV_UNIT_ID, F.UNIT_CODE AS RCV_UNIT_CODE, F.UNIT_NAME AS RCV_UNIT_NAME, " //$NON-NLS-1$
			+ "C.RCV_WAREH_ID, G.UNIT_CODE AS RCV_WAREH_CODE, G.UNIT_NAME AS RCV_WAREH_NAME, B.TTL_QTY, B.TTL_BOX, B.REMARKS " //$NON-NLS-1$
			+ "FROM ((((((("
			+ "CSB_GDN A LEFT OUTER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " //$NON-NLS-1$
			+ "LEFT OUTER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.GDN_NUM)) " //$NON-NLS-1$
			+ "LEFT OUTER JOIN WAREH E1 ON (B.WAREH_ID = E1.WAREH_ID)) " //$NON-NLS-1$
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID)) " //$NON-NLS-1$
			+ "LEFT OUTER JOIN SYS_UNIT E ON (B.WAREH_ID = E.UNIT_ID)) " //$NON-NLS-1$
			+ "LEFT OUTER JOIN SYS_UNIT F ON (C.RCV_UNIT_ID = F.UNIT_ID)) " //$NON-NLS-1$
			+ "LEFT OUTER JOIN SYS_UNIT G ON (C.RCV_WAREH_ID = G.UNIT_ID))";

	/**
	 * Box-detail query: box codes linked to the bill, with BOX attributes attached. Attribute
	 * columns are null for codes that have no BOX row.
	 */
	private static final String boxQuerySql = "SELECT A.BOX_CODE, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID " //$NON-NLS-1$
			+ "FROM (CSB_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))";

	// Constructors
	public ConsignmentBillWaiter() {
	}

	/**
	 * Finds the current account that unit_id holds with ext_unit_id, of the account type named by
	 * the PS_CA_TYPE parameter. Returns null when AccountBookHome.precheck sets its flag to true;
	 * consign and unconsign then skip booking for that side. Throws with the service's error text
	 * if either call fails.
	 */
	private BigDecimal getCurrentAccountId(BigDecimal unit_id,
			BigDecimal ext_unit_id) throws Exception {
		VariantHolder errorHolder = new VariantHolder();
		AccountBookHome accountBookHome = WaiterFactory
				.getWaiter(AccountBookHome.class);
		VariantHolder isFiscaledHolder = new VariantHolder();
		// Called with a null date, so this checks the unit's book in general rather than a
		// specific fiscal date.
		if (!accountBookHome.precheck(unit_id, null, isFiscaledHolder,
				errorHolder)) {
			throw new Exception((String) errorHolder.value);
		} else if (((Boolean) isFiscaledHolder.value).booleanValue()) {
			return null;
		}

		SysParameterHome parameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		// The account type is read from a parameter at every call, so changing PS_CA_TYPE affects
		// the next booking without a restart.
		String type = parameterHome.getValue("PS_CA_TYPE"); //$NON-NLS-1$
		CurrentAccountHome currentAccountHome = WaiterFactory
				.getWaiter(CurrentAccountHome.class);
		VariantHolder rsHolder = new VariantHolder();
		RecordSet currentAccount = new RecordSet();
		rsHolder.value = currentAccount;
		// getByUnit fills the RecordSet placed in rsHolder beforehand; the method then reads that
		// same object rather than rsHolder.value.
		if (!currentAccountHome.getByUnit(unit_id, ext_unit_id, type, rsHolder,errorHolder)) {
			throw new Exception((String) errorHolder.value);
		}

		// Only the first matching account is used; any further rows are ignored.
		return currentAccount.getRecord(0).getField("CA_ID").getNumber(); //$NON-NLS-1$
	}

	/**
	 * Returns empty record sets that carry the column layout of the three queries, so clients can
	 * build new bills with matching fields. On failure the message is filled and false returned;
	 * nothing is rolled back because nothing is written.
	 */
	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			// A null holder gets three fresh TransientRecordSets. A caller-supplied array may
			// leave slots null to skip those parts.
			if (holder.value == null) {
				holder.value = new RecordSet[3];
				((RecordSet[]) holder.value)[0] = new TransientRecordSet();
				((RecordSet[]) holder.value)[1] = new TransientRecordSet();
				((RecordSet[]) holder.value)[2] = new TransientRecordSet();
			}
			RecordSet billRS = ((RecordSet[]) holder.value)[0];
			RecordSet gdnRS = ((RecordSet[]) holder.value)[1];
			RecordSet boxRS = ((RecordSet[]) holder.value)[2];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			if (billRS != null) {
				// The condition 1 = 2 matches no row, so only the result-set metadata, and hence
				// the column structure, is loaded.
				statement.prepare(billQuerySql + " WHERE 1 = 2"); //$NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						billRS);
			}
			if (gdnRS != null) {
				statement.prepare(gdnQuerySql + " WHERE 1 = 2"); //$NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						gdnRS);
			}
			if (boxRS != null) {
				statement.prepare(boxQuerySql + " WHERE 1 = 2"); //$NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						boxRS);
			}
			// A single NamedStatement is re-prepared for each part and closed once at the end.
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Loads one bill and its two detail sets into the holder's array, creating the array when
	 * holder.value is null. A null holder turns the call into a plain existence test. Unlike the
	 * write methods, failures are thrown as RemoteException rather than returned as false.
	 */
	public boolean get(Object key, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];
			if (holder != null && holder.value == null) {
				holder.value = new RecordSet[3];
				((RecordSet[]) holder.value)[0] = new TransientRecordSet();
				((RecordSet[]) holder.value)[1] = new TransientRecordSet();
				((RecordSet[]) holder.value)[2] = new TransientRecordSet();
			}
			RecordSet billRS = holder != null ? ((RecordSet[]) holder.value)[0]
					: null;
			RecordSet gdnRS = holder != null ? ((RecordSet[]) holder.value)[1]
					: null;
			RecordSet boxRS = holder != null ? ((RecordSet[]) holder.value)[2]
					: null;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The key condition is appended straight after the closing parenthesis of the join
			// chain in billQuerySql.
			statement.prepare(billQuerySql
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CSB_NUM = :CSB_NUM");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			// With a record set, existence means at least one row was loaded. Without one, the
			// cursor is advanced once and the rows are never read.
			boolean exists = true;
			if (billRS != null) {
				RecordSetHelper.loadFromResultSet(rs, billRS);
				exists = billRS.recordCount() > 0;
			} else {
				exists = rs.next();
			}
			// The detail queries run even when the header is missing; they simply load zero rows
			// in that case.
			if (gdnRS != null) {
				statement
						.prepare(gdnQuerySql
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CSB_NUM = :CSB_NUM");//$NON-NLS-1$
				statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
				statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						gdnRS);
			}
			if (boxRS != null) {
				statement
						.prepare(boxQuerySql
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CSB_NUM = :CSB_NUM");//$NON-NLS-1$
				statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
				statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						boxRS);
			}
			// A missing bill returns false with a localized message naming the document caption
			// and number. Because message is written here, callers must pass a non-null message
			// holder.
			if (!exists) {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("CSB"), csb_num);
			}
			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Fills the RecordSet in holder.value with headers visible to the current user. The query
	 * always starts from the session owner's bills. It is then narrowed by the data-privilege
	 * rule, the user's starting date and the caller's where filter.
	 */
	public boolean list(Object where, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			RecordSet rs = (RecordSet) holder.value;
			// Pairs each output column of billQuerySql with its qualified source expression, and
			// is handed to composeSql together with where. A column added to the select list needs
			// a matching entry here. RCV_WAREH_ID maps to Q.UNIT_ID because the select list takes
			// it from the joined unit, not from A.
			HashMap columnNames = new HashMap();

			columnNames.put("UNIT_ID", "A.UNIT_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("UNIT_CODE", "B.UNIT_CODE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("UNIT_NAME", "B.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CSB_SRC", "A.CSB_SRC");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CSB_NUM", "A.CSB_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("DOC_DATE", "A.DOC_DATE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FSCL_DATE", "A.FSCL_DATE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("WAREH_ID", "A.WAREH_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("WAREH_NUM", "C.UNIT_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("WAREH_NAME", "D.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FSCL_UNIT_CODE", "E.UNIT_CODE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FSCL_UNIT_NAME", "E.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_UNIT_NUM", "F.UNIT_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_UNIT_NAME", "G.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_WAREH_ID", "Q.UNIT_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_WAREH_CODE", "Q.UNIT_CODE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_WAREH_NAME", "Q.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$	    
			columnNames.put("RCV_FSCL_UNIT_ID", "A.RCV_FSCL_UNIT_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_FSCL_UNIT_CODE", "H.UNIT_CODE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_FSCL_UNIT_NAME", "H.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_PSTD", "A.RCV_PSTD");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_PVN", "A.RCV_PVN");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_CTY", "A.RCV_CTY");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_DIST", "A.RCV_DIST");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_ADDR", "A.RCV_ADDR");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCV_TEL_NUM", "A.RCV_TEL_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("RCVR_NAME", "A.RCVR_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FWDR_ID", "A.FWDR_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FWDR_NUM", "I.UNIT_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FWDR_NAME", "J.UNIT_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FWDR_TEL_NUM", "A.FWDR_TEL_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FWDR_CSB_NUM", "A.FWDR_CSB_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("DELIV_MTHD", "A.DELIV_MTHD");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("UNIT_FRT", "A.UNIT_FRT");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("WEIGHT", "A.WEIGHT");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("PACK_QTY", "A.PACK_QTY");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("VOLUME", "A.VOLUME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("FREIGHT", "A.FREIGHT");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("PAYED", "A.PAYED");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("DELIV_TIME", "A.DELIV_TIME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("ETA", "A.ETA");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("OPR_ID", "A.OPR_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("OP_TIME", "A.OP_TIME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("OPR_NUM", "K.PRSNL_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("OPR_NAME", "L.FULL_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CHKR_ID", "A.CHKR_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CHKR_NUM", "O.PRSNL_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CHKR_NAME", "P.FULL_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CHK_TIME", "A.CHK_TIME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("EXTR_ID", "A.EXTR_ID");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("EXTR_NUM", "M.PRSNL_NUM");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("EXTR_NAME", "N.FULL_NAME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("EXEC_TIME", "A.EXEC_TIME");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("EFFECTIVE", "A.EFFECTIVE");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("PROGRESS", "A.PROGRESS");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("SUSPENDED", "A.SUSPENDED");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("CANCELLED", "A.CANCELLED");//$NON-NLS-1$ //$NON-NLS-2$
			columnNames.put("REMARKS", "A.REMARKS");//$NON-NLS-1$ //$NON-NLS-2$

			// 数据权限处理
			String dataPrivilegeField = WaiterFactory
					.getWaiter(SysParameterHome.class).getValue(
					"TRANSPORT_DATA_PRIVILEGE_FIELD"); //$NON-NLS-1$
			// An empty TRANSPORT_DATA_PRIVILEGE_FIELD parameter falls back to filtering by
			// warehouse.
			if (dataPrivilegeField.length() == 0)
				dataPrivilegeField = "WAREHOUSE";

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// The owner condition is always present, so each later clause is joined with AND.
			StringBuffer sb = new StringBuffer("A.UNIT_ID = :UNIT_ID"); //$NON-NLS-1$
			VariantHolder all = new VariantHolder();
			VariantHolder units = new VariantHolder();
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine reports in all whether the user may see every bill for
			// CONSIGNMENT_BILL_VIEW, and in units the ids they are limited to. A refusal aborts
			// the listing with the returned message.
			if (!sysUserPaHome.examine(null, "CONSIGNMENT_BILL_VIEW", all,
					units, message)) // 利用访问对象进行数据权限处理
				throw new Exception(message.value);
			// Example: with units {101, 205} and the WAREHOUSE setting, the filter becomes
			// "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (101,205))". The same id list is used for
			// whichever columns the setting names.
			if (!((Boolean) all.value).booleanValue()) {
				BigDecimal[] b_units = (BigDecimal[]) units.value;
				if (sb.length() > 0) {
					sb.append(" AND ");
				}

				StringBuffer unit_list = new StringBuffer();
				// The ids are written into the SQL text as literals separated by commas, not bound
				// as parameters.
				for (int i = 0; i < b_units.length; i++) {
					if (i > 0) {
						unit_list.append(",");
					}
					unit_list.append(b_units[i]);
				}

				sb.append("(");
				// 如果指定客户对象数据权限
				if (dataPrivilegeField.equals("CPD_UNIT")) {
					sb.append("A.RCV_UNIT_ID IN (");
					sb.append(unit_list + ")");
				}
				// 如果指定仓库对象数据权限
				else if (dataPrivilegeField.equals("WAREHOUSE")) {
					sb.append("A.WAREH_ID IN (");
					sb.append(unit_list + ")");
				}
				// 如果客户仓库对象数据权限
				else if (dataPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
					sb.append("A.RCV_UNIT_ID IN (");
					sb.append(unit_list + ") ");
					sb.append("AND A.WAREH_ID IN (");
					sb.append(unit_list + ")");
				}
				// 如果客户或仓库对象数据权限
				else {
					sb.append("A.RCV_UNIT_ID IN (");
					sb.append(unit_list + ") ");
					sb.append("OR A.WAREH_ID IN (");
					sb.append(unit_list + ")");
				}

				sb.append(")");
			}

			// 开始日期控制
			VariantHolder startDate = new VariantHolder();
			// A user with a starting date sees only bills whose DOC_DATE is on or after it. The
			// date is formatted as an eight-digit yyyyMMdd string inside the $STRTODATE$ token
			// rather than bound.
			if (!sysUserPaHome.getStartingDate(null, startDate, message)) {
				throw new Exception(message.value);
			}
			if (startDate.value != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				sb.append("(A.DOC_DATE >= $STRTODATE$('"
						+ df.format((Date) startDate.value) + "'))");
			}

			// composeSql merges the base query, the privilege and date conditions, and the
			// caller's where into the statement. UNIT_ID can only be bound afterwards, because its
			// placeholder is part of the composed text.
			ProvideHelper.composeSql(statement, billQuerySql, sb.toString(),
					"", "", "CSB_NUM", where, columnNames);
			statement.setBigDecimal("UNIT_ID", ((BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"))); //$NON-NLS-1$
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			return true;
		} catch (Exception e) {
			// Listing failures return false with the message and do not mark the transaction for
			// rollback.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Inserts a new bill from rs, a DeltaRecordSet array in the order bill, notes, boxes. The
	 * header is filled with defaults and saved first. Detail rows are saved according to CSB_SRC.
	 * Linked delivery notes are then told the bill exists. On return key holds the new {owner,
	 * number} and afterImage copies of the three sets. Any failure rolls back the whole
	 * transaction.
	 */
	public boolean add(Object keyAsInitial, Object rs, VariantHolder<Object> key,
			VariantHolder<Object> afterImage, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet billDRS = ((DeltaRecordSet[]) rs)[0];
			DeltaRecordSet gdnDRS = ((DeltaRecordSet[]) rs)[1];
			DeltaRecordSet boxDRS = ((DeltaRecordSet[]) rs)[2];

			// The header set must hold exactly one record, in delta state 1; anything else is
			// rejected before any database work.
			if (billDRS.recordCount() != 1
					|| billDRS.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			// 取记录所有者ID
			BigDecimal rcv_unit_id = billDRS.getNewRecord(0).getField(
					"RCV_UNIT_ID").getNumber(); //$NON-NLS-1$
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_ADD",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 取当前客商ID
			BigDecimal unit_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// 单据编号取号
			Object refno_part = null;
			String csb_num;
			// A non-empty number in the second slot of keyAsInitial is used as given. Otherwise
			// the next CSB_NUM number is fetched for this owner.
			if (keyAsInitial != null
					&& ((Object[]) keyAsInitial)[1] != null
					&& ((Object[]) keyAsInitial)[1].toString().length() != 0) {
				csb_num = (String) ((Object[]) keyAsInitial)[1];
			} else {
				csb_num = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("CSB_NUM",
						unit_id, 1); // 取业务单据开放编号
			}

			// The key is published before saving so that afterImage and the hook can use it.
			key.value = new Object[] { unit_id, csb_num };

			// 记录业务数据
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();
			String srcType = billDRS.getNewRecord(0).getField("CSB_SRC")
					.getString();

			// 初始化单据日期、操作人/员、时间
			if (billDRS.getNewRecord(0).getField("DOC_DATE").isNull())
				billDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			if (billDRS.getNewRecord(0).getField("FSCL_DATE").isNull())
				billDRS.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			// The operator fields are always overwritten with the session user, whatever the
			// client sent.
			billDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			billDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			billDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			billDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// Every new bill starts effective F, progress PG, not suspended and not cancelled. The
			// later status methods depend on these starting values.
			billDRS.getNewRecord(0).getField("EFFECTIVE").setString(
					"F");
			billDRS.getNewRecord(0).getField("PROGRESS").setString(
					"PG");
			billDRS.getNewRecord(0).getField("SUSPENDED").setString(
					"F");
			billDRS.getNewRecord(0).getField("CANCELLED").setString(
					"F");

			// 根据生成的DRS, 生成对应SQL语句并提交至DB
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "CSB";
			rh.option = 1;
			HashMap fk = new HashMap();
			fk.put("UNIT_ID", unit_id);
			fk.put("CSB_NUM", csb_num);
			rh.foreignKeyValues = fk;
			// Checker and executor fields are left out of the insert; only check and consign set
			// them.
			rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID",
					"EXEC_TIME" };
			rh.save(billDRS);

			// 若按单生成, 生成对应的明细表
			if (srcType.equals("GDN") && gdnDRS.recordCount() > 0) {
				rh.table = "CSB_GDN";
				rh.save(gdnDRS);
			}

			// 若装箱生成, 生成对应的箱码明细
			if (srcType.equals("BOX") && boxDRS.recordCount() > 0) {
				rh.table = "CSB_BOX";
				rh.save(boxDRS);
			}

			// 生成afterImage
			DeltaRecordSet[] afterRS = new DeltaRecordSet[3];
			afterRS[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(billDRS, afterRS[0]);
			afterRS[1] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(gdnDRS, afterRS[1]);
			afterRS[2] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(boxDRS, afterRS[2]);
			if (afterImage != null) {
				afterImage.value = afterRS;
			}

			// 若单据源自订单,设置订单对应的运输状态
			if (srcType.equals("GDN")) {
				int n = gdnDRS.recordCount();
				Date date = null;
				GoodsDeliveryNoteHome gnHome = WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);
				for (int i = 0; i < n; i++) {
					String gdn_num = gdnDRS.getNewRecord(i).getField("GDN_NUM")
							.getString();
					if (!gnHome.startConsign(new Object[] { unit_id, gdn_num },
							csb_num, message)) {
						throw new Exception(message.value);
					}
				}
			}

			// The extension hook runs last, keyed by class and method name, after every write has
			// succeeded.
			WedgeManager.run(ConsignmentBillWaiter.class.getName() + ".add",//$NON-NLS-1$
					key.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves changes to an existing bill. The header record must be in delta state 2. A different
	 * afterKey renumbers the bill and its detail rows first. Only PG bills that are neither
	 * suspended nor cancelled can be modified, and status and approval fields are never written
	 * here. Delivery-note links are then reconciled row by row from the note delta.
	 */
	public boolean modify(Object afterKey, Object rs, VariantHolder<Object> beforeKey,
			VariantHolder<Object> afterImage, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet billDRS = ((DeltaRecordSet[]) rs)[0];
			DeltaRecordSet gdnDRS = ((DeltaRecordSet[]) rs)[1];
			DeltaRecordSet boxDRS = ((DeltaRecordSet[]) rs)[2];

			if (billDRS.recordCount() != 1
					|| billDRS.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			// With no beforeKey, the bill keeps its key. When the two keys differ in owner or
			// number, changeKey is run with both child tables listed. childTables is cleared
			// afterwards so the later saves do not carry it.
			if (beforeKey.value == null) {
				beforeKey.value = afterKey;
			} else {
				BigDecimal master_unit_id = (BigDecimal) ((Object[]) beforeKey.value)[0];
				String master_doc_id = (String) ((Object[]) beforeKey.value)[1];
				if (((BigDecimal) ((Object[]) afterKey)[0])
						.compareTo(master_unit_id) != 0
						|| !((String) ((Object[]) afterKey)[1])
								.equals(master_doc_id)) {
					rh.table = "CSB";
					rh.childTables = new String[] { "CSB_GDN", "CSB_BOX" };
					rh.changeKey(afterKey, beforeKey.value);
					rh.childTables = null;
				}
			}

			// The rest of the method works with the key held in beforeKey.value.
			BigDecimal unit_id = (BigDecimal) ((Object[]) beforeKey.value)[0];
			String csb_num = (String) ((Object[]) beforeKey.value)[1];

			// 记录所有者不可以改变
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unit_id)) {
				throw new IllegalArgumentException();
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Setting PROGRESS to itself changes nothing. Its affected-row count is the test: it
			// is 1 only if the bill exists in PG and is neither suspended nor cancelled.
			statement
					.prepare("UPDATE CSB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "PG");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			if (statement.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("CSB"), csb_num));

			// 检查单据修改权限
			BigDecimal rcv_unit_id = billDRS.getNewRecord(0).getField(
					"RCV_UNIT_ID").getNumber(); //$NON-NLS-1$
			BigDecimal old_rcv_unit_id = billDRS.getOldRecord(0).getField(
					"RCV_UNIT_ID").getNumber(); //$NON-NLS-1$
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_MODIFY",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}
			// Null-aware inequality. For example, old 10 and new 12, or old null and new 12,
			// trigger the second check; 12 and 12, or null and null, do not.
			if (rcv_unit_id == null ? old_rcv_unit_id != null : !rcv_unit_id.equals(old_rcv_unit_id)) {
				if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_MODIFY",
						old_rcv_unit_id, message)) {
					throw new Exception(message.value);
				}
			}

			// 记录业务数据
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();
			// The same defaults as add are applied, and the operator and operation time are
			// refreshed on every save.
			if (billDRS.getNewRecord(0).getField("DOC_DATE").isNull())
				billDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			if (billDRS.getNewRecord(0).getField("FSCL_DATE").isNull())
				billDRS.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			billDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			billDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			billDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			billDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			rh.table = "CSB";
			rh.option = 1;
			HashMap fk = new HashMap();
			fk.put("UNIT_ID", unit_id);
			fk.put("CSB_NUM", csb_num);
			rh.foreignKeyValues = fk;
			// Status, progress and approval columns are in omitFields, so a client cannot change a
			// bill's state through modify.
			rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID",
					"EXEC_TIME", "EFFECTIVE",
					"PROGRESS", "SUSPENDED", "CANCELLED" };
			rh.save(billDRS);

			// Unlike add, detail rows are saved here whatever the bill's CSB_SRC.
			if (gdnDRS.recordCount() > 0) {
				rh.table = "CSB_GDN";
				rh.save(gdnDRS);
			}
			if (boxDRS.recordCount() > 0) {
				rh.table = "CSB_BOX";
				rh.save(boxDRS);
			}

			// 生成afterImage
			DeltaRecordSet[] afterRS = new DeltaRecordSet[3];
			afterRS[0] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(billDRS, afterRS[0]);
			afterRS[1] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(gdnDRS, afterRS[1]);
			afterRS[2] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(boxDRS, afterRS[2]);
			if (afterImage != null) {
				afterImage.value = afterRS;
			}

			// Each note row is handled by its delta state. State 1 calls startConsign. State 3
			// calls stopConsign with the number from the new record. Any other state compares the
			// old and new GDN_NUM. For example, a row edited from G1 to G2 stops G1 and then
			// starts G2, while an unchanged row makes no call.
			int n = gdnDRS.recordCount();
			GoodsDeliveryNoteHome gnHome = WaiterFactory
					.getWaiter(GoodsDeliveryNoteHome.class);
			for (int i = 0; i < n; i++) {
				if (gdnDRS.getState(i) == 1) {
					String gdn_num = gdnDRS.getNewRecord(i).getField("GDN_NUM")
							.getString();
					if (!gnHome.startConsign(new Object[] { unit_id, gdn_num },
							csb_num, message)) {
						throw new Exception(message.value);
					}
				} else if (gdnDRS.getState(i) == 3) {
					String gdn_num = gdnDRS.getNewRecord(i).getField("GDN_NUM")
							.getString();
					if (!gnHome.stopConsign(new Object[] { unit_id, gdn_num },
							message)) {
						throw new Exception(message.value);
					}
				} else {
					String gdn_num = gdnDRS.getNewRecord(i).getField("GDN_NUM")
							.getString();
					if (!gdn_num.equals(gdnDRS.getNewRecord(i).getField(
							"GDN_NUM").getOldString())) {
						if (!gnHome.stopConsign(new Object[] { unit_id,
								gdnDRS.getOldRecord(i).getField("GDN_NUM")
										.getString() }, message)) {
							throw new Exception(message.value);
						}
						if (!gnHome
								.startConsign(new Object[] { unit_id, gdn_num },
										csb_num, message)) {
							throw new Exception(message.value);
						}
					}
				}
			}

			// The hook receives the key held in beforeKey.value.
			WedgeManager.run(ConsignmentBillWaiter.class.getName() + ".modify",//$NON-NLS-1$
					beforeKey.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a bill, with its CSB_GDN and CSB_BOX rows, when it is in PG or CN and neither
	 * suspended nor cancelled. The owner's session is required. Linked delivery notes are released
	 * before the rows go, and an audit entry records the deletion.
	 */
	public boolean remove(Object key, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			// 记录所有者不可以改变
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unit_id)) {
				throw new IllegalArgumentException();
			}

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// A no-op update that tests the state: one affected row means the bill exists in an
			// allowed progress and is not suspended or cancelled.
			statement
					.prepare("UPDATE CSB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROG_1", "PG");//$NON-NLS-1$
			statement.setString("PROG_2", "CN");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			if (statement.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("CSB"), csb_num));

			// 检查运输单据删除权限
			statement
					.prepare("SELECT RCV_UNIT_ID FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			rs.close();

			// 检查记录删除权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_DELETE",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 删除对应订单的单位ID指向信息
			statement
					.prepare("SELECT GDN_NUM FROM CSB_GDN WHERE UNIT_ID=:UNIT_ID AND CSB_NUM=:CSB_NUM");
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			rs = statement.executeQuery();
			{
				GoodsDeliveryNoteHome gdnHome = WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);
				// Each linked note is released; a refusal from any one rolls back the whole
				// delete.
				while (rs.next()) {
					if (!gdnHome.stopConsign(new Object[] { unit_id,
							rs.getString("GDN_NUM") }, message)) {
						throw new Exception(message.value);
					}
				}
			}
			rs.close();

			// 删除单据
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "CSB";
			rh.childTables = new String[] { "CSB_GDN", "CSB_BOX" };
			// childTables makes removeByKey delete the detail rows together with the header.
			rh.removeByKey(key);

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_DELETE", args);

			WedgeManager.run(ConsignmentBillWaiter.class.getName() + ".remove",//$NON-NLS-1$
					key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from PG to CN. It then fills box detail for GDN-sourced bills, reconciles the
	 * header's warehouse, receiving unit and receiving warehouse with the linked notes, and sets
	 * the fiscal units and fiscal date. It broadcasts CONSIGNMENT_BILL_CONFIRMED and reloads the
	 * bill into afterImage when one is given.
	 */
	public boolean confirm(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			// 提取参数
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			// 检查确认权限,记录状态
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The state change is made first, so the remaining steps run only on a bill that was
			// actually in PG, not suspended and not cancelled.
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "PG");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS",
					"CN");//$NON-NLS-1$
			// Zero affected rows means the bill is missing or in another state.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$
			statement
					.prepare("SELECT WAREH_ID, RCV_UNIT_ID, RCV_WAREH_ID, CSB_SRC FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			String csbSrc = rs.getString("CSB_SRC");
			rs.close();

			// 检查确认权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission uses the receiving unit stored before reconciliation, so a null header
			// value is what gets validated.
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_CONFIRM",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			// 补充箱码明细
			if (csbSrc.equals("GDN")) {
				// For GDN-sourced bills, the box codes recorded against each linked note in
				// STB_BOX are copied into CSB_BOX. redo removes them again, so repeated confirm
				// and redo cycles do not duplicate rows.
				statement
						.prepare("INSERT INTO CSB_BOX (UNIT_ID, CSB_NUM, BOX_CODE) SELECT A.UNIT_ID, A.CSB_NUM, B.BOX_CODE FROM CSB_GDN A INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
				statement.setBigDecimal("UNIT_ID", unit_id);
				statement.setString("CSB_NUM", csb_num);
				statement.executeUpdate();
			}

			// 检查订单条目一致性
			statement
					.prepare("SELECT MAX(B.WAREH_ID) AS WAREH_ID_1, MIN(B.WAREH_ID) AS WAREH_ID_2, MAX(C.RCV_UNIT_ID) AS RCV_UNIT_ID_1, MIN(C.RCV_UNIT_ID) AS RCV_UNIT_ID_2, MAX(C.RCV_WAREH_ID) AS RCV_WAREH_ID_1, MIN(C.RCV_WAREH_ID) AS RCV_WAREH_ID_2 FROM ((CSB M LEFT OUTER JOIN CSB_GDN A ON (M.UNIT_ID = A.UNIT_ID AND M.CSB_NUM = A.CSB_NUM)) LEFT OUTER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) LEFT OUTER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.GDN_NUM) WHERE M.UNIT_ID = :UNIT_ID AND M.CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			rs = statement.executeQuery();
			rs.next();
			BigDecimal warehId1 = rs.getBigDecimal("WAREH_ID_1");
			BigDecimal warehId2 = rs.getBigDecimal("WAREH_ID_2");
			BigDecimal rcvUId1 = rs.getBigDecimal("RCV_UNIT_ID_1");
			BigDecimal rcvUId2 = rs.getBigDecimal("RCV_UNIT_ID_2");
			BigDecimal rcvWId1 = rs.getBigDecimal("RCV_WAREH_ID_1");
			BigDecimal rcvWId2 = rs.getBigDecimal("RCV_WAREH_ID_2");
			rs.close();
			// Example: a header with no warehouse and notes all using 7 takes warehouse 7. Notes
			// using 7 and 9 leave it null. A header already set to 7 with notes using 7 and 9
			// aborts with MSG_CSB_GDN_WAREH_EXCEEDS_LIMIT.
			if (warehId == null) {
				if (warehId1 != null && warehId2 != null
						&& warehId1.compareTo(warehId2) == 0)
					warehId = warehId1;
			} else {
				if (warehId1 != null && warehId2 != null
						&& (warehId.compareTo(warehId1) != 0 || warehId
								.compareTo(warehId2) != 0))
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_CSB_GDN_WAREH_EXCEEDS_LIMIT"),
							csb_num));
			}

			// The same merge rule applies to the receiving unit, using the note GDN values.
			if (rcv_unit_id == null) {
				if (rcvUId1 != null && rcvUId2 != null
						&& rcvUId1.compareTo(rcvUId2) == 0)
					rcv_unit_id = rcvUId1;
			} else {
				if (rcvUId1 != null && rcvUId2 != null
						&& (rcv_unit_id.compareTo(rcvUId1) != 0 || rcv_unit_id
								.compareTo(rcvUId2) != 0))
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_CSB_GDN_RCV_UNIT_EXCEEDS_LIMIT"),
							csb_num));
			}

			// And again to the receiving warehouse.
			if (rcvWarehId == null) {
				if (rcvWId1 != null && rcvWId2 != null
						&& rcvWId1.compareTo(rcvWId2) == 0)
					rcvWarehId = rcvWId1;
			} else {
				if (rcvWId1 != null && rcvWId2 != null
						&& (rcvWarehId.compareTo(rcvWId1) != 0 || rcvWarehId
								.compareTo(rcvWId2) != 0))
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_CSB_GDN_RCV_WAREH_EXCEEDS_LIMIT"),
							csb_num));
			}

			// 并入独立的目标仓库到运输单据
			statement
					.prepare("UPDATE CSB SET WAREH_ID = :WAREH_ID, RCV_UNIT_ID = :RCV_UNIT_ID, RCV_WAREH_ID = :RCV_WAREH_ID WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("WAREH_ID", warehId); //$NON-NLS-1$
			statement.setBigDecimal("RCV_UNIT_ID", rcv_unit_id); //$NON-NLS-1$
			statement.setBigDecimal("RCV_WAREH_ID", rcvWarehId); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setString("CSB_NUM", csb_num);
			statement.executeUpdate();

			// 设置会计期间
			VariantHolder hd = new VariantHolder();
			RecordSet rds = new RecordSet();
			hd.value = rds;
			BigDecimal fsclUId = null;
			WarehouseHome warehHome = WaiterFactory
					.getWaiter(WarehouseHome.class);
			CompanyHome companyHome = WaiterFactory
					.getWaiter(CompanyHome.class);
			if (warehId == null) {
				if (!companyHome.get(unit_id, hd, message))
					throw new Exception(message.value);
				rds = (RecordSet) hd.value;
				if (!rds.getRecord(0).getField("FSCL_UNIT_ID").isNull())
					fsclUId = rds.getRecord(0).getField("FSCL_UNIT_ID")
							.getNumber();
				// The record set is cleared so the next get into the same holder starts empty.
				rds.clear();
			} else {
				if (!warehHome.get(warehId, hd, message))
					throw new Exception(message.value);
				rds = (RecordSet) hd.value;
				if (!rds.getRecord(0).getField("FSCL_UNIT_ID").isNull())
					fsclUId = rds.getRecord(0).getField("FSCL_UNIT_ID")
							.getNumber();
				rds.clear();
			}
			// The receiving fiscal unit comes from the receiving warehouse, else from the
			// receiving company. It stays null when neither is known, and FSCL_UNIT_ID nulls also
			// leave it null.
			BigDecimal rcvFsclUId = null;
			if (rcvWarehId == null) {
				if (rcv_unit_id != null) {
					if (!companyHome.get(rcv_unit_id, hd, message))
						throw new Exception(message.value);
					rds = (RecordSet) hd.value;
					if (!rds.getRecord(0).getField("FSCL_UNIT_ID").isNull())
						rcvFsclUId = rds.getRecord(0).getField("FSCL_UNIT_ID")
								.getNumber();
				}
			} else {
				if (!warehHome.get(rcvWarehId, hd, message))
					throw new Exception(message.value);
				rds = (RecordSet) hd.value;
				if (!rds.getRecord(0).getField("FSCL_UNIT_ID").isNull())
					rcvFsclUId = rds.getRecord(0).getField("FSCL_UNIT_ID")
							.getNumber();
			}
			// $IIF$ keeps an existing fiscal date and fills it from today's date only when it is
			// null. The two fiscal unit ids are always overwritten, null included.
			statement
					.prepare("UPDATE CSB SET FSCL_DATE = $IIF$(FSCL_DATE IS NULL, :FSCL_DATE, FSCL_DATE), FSCL_UNIT_ID = :FSCL_UNIT_ID, RCV_FSCL_UNIT_ID = :RCV_FSCL_UNIT_ID WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM ");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setDate("FSCL_DATE", new java.sql.Date(
					sysInformationHome.date().getTime()));
			statement.setBigDecimal("FSCL_UNIT_ID", fsclUId);
			statement.setBigDecimal("RCV_FSCL_UNIT_ID", rcvFsclUId);
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CSB"), csb_num));

			// 发送消息
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("CONSIGNMENT_BILL_CONFIRMED", //$NON-NLS-1$
							unit_id, rcv_unit_id, new Object[] { csb_num },
							"UNIT_ID=" + unit_id + ";CSB_NUM=" + csb_num); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// The hook runs before the reload, so afterImage reflects any changes the hook makes.
			WedgeManager.run(ConsignmentBillWaiter.class.getName() + ".confirm",//$NON-NLS-1$
					key);
			// The reload goes through WaiterFactory rather than this instance. A get that reports
			// the bill missing makes confirm return false, but the transaction is not marked for
			// rollback.
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill back from CN to PG and, for GDN-sourced bills, deletes the box rows that
	 * confirm generated. The header values confirm reconciled are left as they are.
	 */
	public boolean redo(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			// 提取参数
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			// 记录状态
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// As in confirm, the conditional update decides whether the step is allowed at all.
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS",
					"CN");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS",
					"PG");//$NON-NLS-1$
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$
			statement
					.prepare("SELECT RCV_UNIT_ID, CSB_SRC FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			String csbSrc = rs.getString("CSB_SRC");
			rs.close();

			// 检查权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission is validated only after the state change; a refusal throws, and the catch
			// block rolls the change back.
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_REDO",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 自动装箱的,清除其装箱详细
			if (csbSrc.equals("GDN")) {
				statement
						.prepare("DELETE FROM CSB_BOX WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
				statement.setBigDecimal("UNIT_ID", unit_id);
				statement.setString("CSB_NUM", csb_num);
				statement.executeUpdate();
			}

			WedgeManager.run(ConsignmentBillWaiter.class.getName() + ".redo",//$NON-NLS-1$
					key);
			// As in the other transitions, afterImage is refreshed only when the caller passes a
			// holder.
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CN to CK and stamps the session user and current time as checker in the
	 * same update. It then validates permission, runs the hook, broadcasts
	 * CONSIGNMENT_BILL_CHECKED and writes an audit entry.
	 */
	public boolean check(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Writing the checker fields in the conditional update means they can only be set
			// while the bill moves into CK.
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS",
					"CN");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS", "CK");//$NON-NLS-1$
			statement.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));//$NON-NLS-1$
			statement.setTimestamp("CHK_TIME", new java.sql.Timestamp(//$NON-NLS-1$
					now.getTime()));
			// No affected row means the bill was not in CN, or was suspended or cancelled.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$
			// Only the receiving unit from this read is used, for the permission check.
			statement
					.prepare("SELECT WAREH_ID, RCV_UNIT_ID FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			rs.close();

			// 检查审核权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_CHECK",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// The hook runs before the message and the audit; a hook failure prevents both and
			// rolls back the check.
			WedgeManager.run(ConsignmentBillWaiter.class.getName() + ".check",//$NON-NLS-1$
					key);

			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("CONSIGNMENT_BILL_CHECKED", unit_id, //$NON-NLS-1$
							rcv_unit_id, new Object[] { csb_num }, "UNIT_ID="
									+ unit_id + ";CSB_NUM=" + csb_num); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_CHECK", args);
			// A null afterImage skips the reload and returns true.
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CK back to CN and clears the checker id and time, then validates
	 * permission, runs the hook and audits.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The checker fields are cleared in the same conditional update, so they are cleared
			// exactly when the status reverts.
			statement.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "CK");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS",
					"CN");//$NON-NLS-1$
			// No affected row means the bill was not in CK or is suspended or cancelled.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$

			statement
					.prepare("SELECT WAREH_ID, RCV_UNIT_ID FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			rs.close();

			// 检查取消审核权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// A refusal rolls back the reverted status through the catch block.
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_UNCHECK",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			WedgeManager.run(ConsignmentBillWaiter.class.getName()
					+ ".uncheck", key);//$NON-NLS-1$

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_UNCHECK", args);
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CK to CS, marks it effective and stamps the executor. It then advances
	 * linked delivery notes for GDN-sourced bills, checks the owner's book for the fiscal date and
	 * may book freight between two fiscal units. Finally it broadcasts two messages and audits.
	 * Any failure rolls the whole step back.
	 */
	public boolean consign(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// EFFECTIVE becomes T only here, and unconsign resets it, so only bills in CS or
			// beyond are effective.
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "CK");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS",
					"CS");//$NON-NLS-1$				
			statement.setString("NEW_EFFECTIVE", "T");//$NON-NLS-1$
			statement.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));//$NON-NLS-1$
			statement.setTimestamp("EXEC_TIME", new java.sql.Timestamp(//$NON-NLS-1$
					now.getTime()));
			// This failure uses the module's own message bundle rather than DataModel sentences.
			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_CSB_CANNOT_CONSIGNED"), csb_num));

			// The stored fiscal values read here are the ones confirm filled in.
			statement
					.prepare("SELECT FSCL_DATE, FSCL_UNIT_ID, RCV_FSCL_UNIT_ID, WAREH_ID, RCV_UNIT_ID, FREIGHT, PAYED, CSB_SRC FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			// The fiscal date is converted to java.util.Date for precheck and register.
			Date fiscal_date = new Date(rs.getDate("FSCL_DATE").getTime());
			BigDecimal fiscal_unit_id = rs.getBigDecimal("FSCL_UNIT_ID");
			BigDecimal rcv_fiscal_unit_id = rs
					.getBigDecimal("RCV_FSCL_UNIT_ID");
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			BigDecimal freight = rs.getBigDecimal("FREIGHT");
			// PAYED is stored as a string flag and converted with BoolStr.
			boolean payed = BoolStr.getBoolean(rs.getString("PAYED"));
			String csb_model = rs.getString("CSB_SRC");

			// 检查发货权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_CONSIGN",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 更新订单物流状态
			if (csb_model.equals("GDN")) {
				statement
						.prepare("SELECT GDN_NUM FROM CSB_GDN WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM ");//$NON-NLS-1$
				statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
				statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
				rs = statement.executeQuery();
				{
					GoodsDeliveryNoteHome gdnHome = WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class);
					while (rs.next()) {
						if (!gdnHome.consign(new Object[] { unit_id,
								rs.getString("GDN_NUM") }, message)) {
							throw new Exception(message.value);
						}
					}
				}
			}

			// 检查会计期间开帐状态
			VariantHolder precheckTarget = new VariantHolder();
			AccountBookHome accountBookHome = WaiterFactory
					.getWaiter(AccountBookHome.class);
			// The owner's book is checked for the bill's fiscal date before any freight is booked;
			// a refusal aborts the consign.
			if (!accountBookHome.precheck(unit_id, fiscal_date, precheckTarget,
					message)) {
				throw new Exception(message.value);
			}

			// Freight is booked only between two different, known fiscal units, with non-zero
			// freight and PAYED set. Bills within one fiscal unit, or with zero or null freight,
			// book nothing.
			if (fiscal_unit_id != null
					&& rcv_fiscal_unit_id != null
					&& fiscal_unit_id.compareTo(rcv_fiscal_unit_id) != 0
					&& freight != null && freight.compareTo(BigDecimal.ZERO) != 0
					&& payed == true) {
				SysParameterHome sysParameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);
				String entry_type = "FO";//$NON-NLS-1$
				// The transaction type comes from the DOC_CA_TX_TYPE code table looked up with key
				// CSB.
				String doc_ca_tx_type = new PatternedCodeTable(sysParameterHome
						.getValue("DOC_CA_TX_TYPE")).get(//$NON-NLS-1$
						new String[] { "CSB" }, null);
				CurrentAccountBookerHome accountBookerHome = WaiterFactory
						.getWaiter(CurrentAccountBookerHome.class);
				BigDecimal ca_id;
				// Each side is booked against its own account with the other unit. Example:
				// freight 120, fiscal units 3 and 5. Unit 3's account with 5 gets (120, 0), and
				// unit 5's account with 3 gets (0, 120). A null account id skips that side.
				ca_id = getCurrentAccountId(fiscal_unit_id,
						rcv_fiscal_unit_id);
				if (ca_id != null
						&& !accountBookerHome
								.register(fiscal_unit_id, ca_id, fiscal_date,
										"CSB", unit_id, csb_num, entry_type, //$NON-NLS-1$
										doc_ca_tx_type, freight, BigDecimal.ZERO,
										"", message)) //$NON-NLS-1$
					throw new Exception(message.value);
				// The mirror entry places the freight in the other amount argument.
				ca_id = getCurrentAccountId(rcv_fiscal_unit_id,
						fiscal_unit_id);
				if (ca_id != null
						&& !accountBookerHome
								.register(rcv_fiscal_unit_id, ca_id,
										fiscal_date, "CSB", unit_id, csb_num, //$NON-NLS-1$
										entry_type, doc_ca_tx_type,
										BigDecimal.ZERO, freight, "", message)) //$NON-NLS-1$
					throw new Exception(message.value);
			}

			// The statement is closed before the hook and broadcasts, which use their own
			// services.
			rs.close();
			statement.close();

			WedgeManager.run(ConsignmentBillWaiter.class.getName()
					+ ".consign", key);//$NON-NLS-1$

			SysMessageHome sysMessageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			// Two broadcasts go out with the same locator string: CONSIGNMENT_BILL_CONSIGNED and
			// DELIVERER_CONSIGNMENT_BILL_CONSIGNED.
			sysMessageHome.broadcast("CONSIGNMENT_BILL_CONSIGNED", unit_id, //$NON-NLS-1$
					rcv_unit_id, new Object[] { csb_num }, "UNIT_ID=" + unit_id //$NON-NLS-1$
							+ ";CSB_NUM=" + csb_num); //$NON-NLS-1$
			sysMessageHome.broadcast("DELIVERER_CONSIGNMENT_BILL_CONSIGNED", //$NON-NLS-1$
					unit_id, rcv_unit_id, new Object[] { csb_num }, "UNIT_ID=" //$NON-NLS-1$
							+ unit_id + ";CSB_NUM=" + csb_num); //$NON-NLS-1$

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			// The audit entry is written after the broadcasts, with the owner code and bill
			// number.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_CONSIGN", args);
			// The reload runs only when afterImage is given.
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses consign. It moves the bill from CS back to CK, clears EFFECTIVE and the executor,
	 * and reverses linked delivery notes for GDN-sourced bills. It books the negated freight with
	 * the same conditions consign used, then runs the hook and audits.
	 */
	public boolean unconsign(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The executor fields are cleared in the same conditional update that restores CK.
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,EXTR_ID = NULL, EXEC_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "CS");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS",
					"CK");//$NON-NLS-1$				
			statement.setString("NEW_EFFECTIVE", "F");//$NON-NLS-1$
			// No affected row means the bill was not in CS or is suspended or cancelled; the
			// module bundle supplies the text.
			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_CSB_CANNOT_UNCONSIGNED"), csb_num));

			// The same fields consign read are fetched, so the reversal condition sees the same
			// stored values.
			statement
					.prepare("SELECT FSCL_DATE, FSCL_UNIT_ID, RCV_FSCL_UNIT_ID, RCV_UNIT_ID, WAREH_ID, FREIGHT, PAYED, CSB_SRC FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			Date fiscal_date = new Date(rs.getDate("FSCL_DATE").getTime());
			BigDecimal fiscal_unit_id = rs.getBigDecimal("FSCL_UNIT_ID");
			BigDecimal rcv_fiscal_unit_id = rs
					.getBigDecimal("RCV_FSCL_UNIT_ID");
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			BigDecimal freight = rs.getBigDecimal("FREIGHT");
			boolean payed = BoolStr.getBoolean(rs.getString("PAYED"));
			String csb_model = rs.getString("CSB_SRC");

			// 检查取消发货权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_UNCONSIGN",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 更新订单物流状态
			if (csb_model.equals("GDN")) {
				statement
						.prepare("SELECT GDN_NUM FROM CSB_GDN WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM ");//$NON-NLS-1$
				statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
				statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
				rs = statement.executeQuery();
				{
					GoodsDeliveryNoteHome gdnHome = WaiterFactory
							.getWaiter(GoodsDeliveryNoteHome.class);
					while (rs.next()) {
						// reverseConsign is called for each linked note number read from CSB_GDN.
						if (!gdnHome.reverseConsign(new Object[] { unit_id,
								rs.getString("GDN_NUM") }, message)) {
							throw new Exception(message.value);
						}
					}
				}
			}

			// 检查会计期间开帐状态
			VariantHolder precheckTarget = new VariantHolder();
			AccountBookHome accountBookHome = WaiterFactory
					.getWaiter(AccountBookHome.class);
			// The book check still uses the bill's original fiscal date.
			if (!accountBookHome.precheck(unit_id, fiscal_date, precheckTarget,
					message)) {
				throw new Exception(message.value);
			}

			// The condition matches consign's, so freight booked on consign is reversed here as
			// long as the stored values are unchanged.
			if (fiscal_unit_id != null
					&& rcv_fiscal_unit_id != null
					&& fiscal_unit_id.compareTo(rcv_fiscal_unit_id) != 0
					&& freight != null && freight.compareTo(BigDecimal.ZERO) != 0
					&& payed == true) {
				// Reversal entries are dated with the server's current date, not the bill's fiscal
				// date.
				Date now = sysInformationHome.date();
				SysParameterHome sysParameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);
				String entry_type = "FO";//$NON-NLS-1$
				String doc_ca_tx_type = new PatternedCodeTable(sysParameterHome
						.getValue("DOC_CA_TX_TYPE")).get(//$NON-NLS-1$
						new String[] { "CSB" }, null);
				CurrentAccountBookerHome accountBookerHome = WaiterFactory
						.getWaiter(CurrentAccountBookerHome.class);
				BigDecimal ca_id;
				ca_id = getCurrentAccountId(fiscal_unit_id,
						rcv_fiscal_unit_id);
				// Example: freight 120 between units 3 and 5 books (-120, 0) for unit 3 and (0,
				// -120) for unit 5, mirroring the consign entries.
				if (ca_id != null
						&& !accountBookerHome
								.register(fiscal_unit_id, ca_id, now, "CSB", //$NON-NLS-1$
										unit_id, csb_num, entry_type,
										doc_ca_tx_type, freight.negate(),
										BigDecimal.ZERO, "", message)) //$NON-NLS-1$
					throw new Exception(message.value);
				ca_id = getCurrentAccountId(rcv_fiscal_unit_id,
						fiscal_unit_id);
				if (ca_id != null
						&& !accountBookerHome
								.register(rcv_fiscal_unit_id, ca_id, now,
										"CSB", unit_id, csb_num, entry_type, //$NON-NLS-1$
										doc_ca_tx_type, BigDecimal.ZERO,
										freight.negate(), "", message)) //$NON-NLS-1$
					throw new Exception(message.value);
			}

			// The statement is closed before the hook and the audit.
			rs.close();
			statement.close();

			// The hook runs after all bookings succeed and before the audit entry is written.
			WedgeManager.run(ConsignmentBillWaiter.class.getName()
					+ ".unconsign", key);//$NON-NLS-1$

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_UNCONSIGN", args);
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T on any bill that is not cancelled, whatever its progress. Every other
	 * transition requires SUSPENDED = F, so a suspended bill cannot move until it is resumed.
	 */
	public boolean suspend(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Progress is not part of the condition here, unlike the other transitions.
			statement.prepare("UPDATE CSB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_SUSPENDED", "T");//$NON-NLS-1$
			// No affected row means the bill is missing, already suspended or cancelled.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel //$NON-NLS-1$
						.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$

			statement
					.prepare("SELECT RCV_UNIT_ID FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			rs.close();

			// 检查权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// A refused permission undoes the suspension through the catch block.
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_SUSPEND",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_SUSPEND", args);
			// The reload runs only when afterImage is given, as elsewhere.
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED on a suspended, non-cancelled bill, returning it to the progress it had.
	 */
	public boolean resume(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The condition requires SUSPENDED = T, so resuming a bill that is not suspended fails
			// with the resume message.
			statement.prepare("UPDATE CSB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("SUSPENDED", "T");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_SUSPENDED", "F");//$NON-NLS-1$
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel //$NON-NLS-1$
						.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$

			statement
					.prepare("SELECT RCV_UNIT_ID FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			rs.close();

			// 检查权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// As with suspend, permission is validated after the change and a refusal rolls it
			// back.
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_RESUME",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// 审计日志
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			// The audit entry uses the CONSIGNMENT_BILL_RESUME action name.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_RESUME", args);
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a bill in PG, CN or CK that is not suspended and releases every linked delivery
	 * note. Bills in CS or AR cannot be cancelled. Every transition here requires CANCELLED = F,
	 * so a cancelled bill can no longer change state through this class.
	 */
	public boolean abolish(Object key, VariantHolder<Object> afterImage,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The three allowed progress codes are bound as separate parameters in the IN list.
			statement
					.prepare("UPDATE CSB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS IN (:PROG_1, :PROG_2,:PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROG_1", "PG");//$NON-NLS-1$
			statement.setString("PROG_2", "CN");//$NON-NLS-1$
			statement.setString("PROG_3", "CK");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_CANCELLED", "T");//$NON-NLS-1$
			// No affected row means the bill is consigned or later, suspended, already cancelled
			// or missing.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel //$NON-NLS-1$
						.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$

			statement
					.prepare("SELECT RCV_UNIT_ID FROM CSB WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM"); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal rcv_unit_id = rs.getBigDecimal("RCV_UNIT_ID");
			rs.close();

			// 检查作废权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission is checked against the stored receiving unit.
			if (!sysUserPaHome.validate(null, "CONSIGNMENT_BILL_ABOLISH",
					rcv_unit_id, message)) {
				throw new Exception(message.value);
			}

			// Notes are released for every bill, without checking CSB_SRC.
			statement
					.prepare("SELECT GDN_NUM FROM CSB_GDN WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM "); //$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			rs = statement.executeQuery();
			{
				GoodsDeliveryNoteHome gdnHome = WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);
				// A refusal from any note rolls back the cancellation.
				while (rs.next()) {
					if (!gdnHome.stopConsign(new Object[] { unit_id,
							rs.getString("GDN_NUM") }, message)) {
						throw new Exception(message.value);
					}
				}
			}

			// 审计日志
			WedgeManager.run(ConsignmentBillWaiter.class.getName()
					+ ".abolish", key);//$NON-NLS-1$
			// Audit arguments are the session's owner code and the bill number.
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), csb_num };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unit_id, "CONSIGNMENT_BILL_ABOLISH", args);
			WedgeManager.run(ConsignmentBillWaiter.class.getName()
					+ ".abolish", key);//$NON-NLS-1$
			// The reload runs only when afterImage is given.
			return afterImage == null ? true : WaiterFactory
					.getWaiter(ConsignmentBillHome.class).get(key, afterImage,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts this owner's bills awaiting a to-do step, chosen by the suffix of type. It returns
	 * the count in count and, in addition, the marshalled condition tree so the same filter can be
	 * reused. Unlike the other methods, failures return false without a message.
	 */
	public boolean enquireTodo(Object key, String type, BigDecimal[] unitIdList,
			VariantHolder<Integer> count, VariantHolder<String> addition, VariantHolder<String> message) {
		try {
			// The owner id is taken from the second element of key.
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[1];
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// All conditions hang under a single AND root.
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));//$NON-NLS-1$

			// The suffix selects the progress code: TO_CONFIRM counts PG, TO_CHECK counts CN,
			// TO_CONSIGN counts CK.
			if (type.endsWith("TO_CONFIRM")) {//$NON-NLS-1$
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS",//$NON-NLS-1$
						22, "=");//$NON-NLS-1$
				cln.setString("PG");
				ct.addChildLast(ct.getRoot(), cln);
			} else if (type.endsWith("TO_CHECK")) {//$NON-NLS-1$
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS",//$NON-NLS-1$
						22, "=");//$NON-NLS-1$
				cln.setString("CN");
				ct.addChildLast(ct.getRoot(), cln);
			} else if (type.endsWith("TO_CONSIGN")) {//$NON-NLS-1$
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS",//$NON-NLS-1$
						22, "=");//$NON-NLS-1$
				cln.setString("CK");
				ct.addChildLast(ct.getRoot(), cln);
			} else {
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS",//$NON-NLS-1$
						22, "ISN");//$NON-NLS-1$
				ct.addChildLast(ct.getRoot(), cln);
			}

			// Cancelled and suspended bills are never counted.
			ConditionLeafNode cln = new ConditionLeafNode(//$NON-NLS-1$
					"CANCELLED", 22, "=");//$NON-NLS-1$
			cln.setString("F");
			ct.addChildLast(ct.getRoot(), cln);
			cln = new ConditionLeafNode("SUSPENDED",
					22, "=");//$NON-NLS-1$
			cln.setString("F");
			ct.addChildLast(ct.getRoot(), cln);

			// A non-empty unit list adds an OR group, so a bill counts if its receiving unit
			// equals any listed id. A null or empty list adds no receiving-unit limit.
			if (unitIdList != null && unitIdList.length > 0) {
				ConditionJointNode cjn = new ConditionJointNode("OR");//$NON-NLS-1$
				ct.addChildLast(ct.getRoot(), cjn);

				for (int i = 0; i < unitIdList.length; i++) {
					cln = new ConditionLeafNode("RCV_UNIT_ID",//$NON-NLS-1$
							1, "=");//$NON-NLS-1$

					cln.setNumber(unitIdList[i]);
					ct.addChildLast(cjn, cln);
				}
			}

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			Integer traceDays = 3; // 默认追溯3天
			// The empty catch is what keeps the default when the parameter cannot be turned into a
			// number.
			try {
				traceDays = new Integer(new PatternedCodeTable(sysParameterHome
						.getValue("TODO_TRACE_DAYS")).get(//$NON-NLS-1$
						new String[] { "CSB" }, null));//$NON-NLS-1$
			} catch (Exception ex) {
			}
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// The cutoff is computed from the server's current time. Example: with 3 days, a bill
			// counts only if its DOC_DATE is after the moment exactly three days earlier.
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.DAY_OF_MONTH, -traceDays.intValue());
			Date cutoff = cal.getTime();

			// The comparison is strictly greater than, so a bill dated exactly at the cutoff is
			// excluded.
			cln = new ConditionLeafNode("DOC_DATE",//$NON-NLS-1$
					11, ">");//$NON-NLS-1$
			cln.setDate(cutoff);
			ct.addChildLast(ct.getRoot(), cln);

			// The tree is passed to composeSql under the variable name filter, with no column-name
			// map.
			HashMap varValues = new HashMap();
			varValues.put("filter", ct);//$NON-NLS-1$

			// The owner condition is fixed text, and its parameter is bound after composing.
			ProvideHelper
					.composeSql(statement, "SELECT COUNT(*) AS CNT FROM CSB", //$NON-NLS-1$
							"UNIT_ID = :UNIT_ID", "", "", "", varValues, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			ResultSet rs = statement.executeQuery();
			// COUNT(*) always returns a row; the zero fallback covers a result with none.
			if (rs.next()) {
				count.value = new Integer(rs.getInt("CNT"));
			} else
				count.value = new Integer(0);
			statement.close();

			// The marshalled tree goes back to the caller together with the count.
			addition.value = new String(ct.marshal());

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Moves a bill from CS to AR if it is neither suspended nor cancelled. This is the only change
	 * it makes.
	 */
	public boolean arrive(Object key, Object fsclDate, VariantHolder<String> message) {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "CS");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS", "AR");//$NON-NLS-1$
			// No affected row means the bill was not in CS; the text comes from the module bundle,
			// with the caption and number.
			if (statement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_DOC_CAN_NOT_BE_ARRIVE"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Failure marks the caller's transaction for rollback, as the other write methods do.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from AR back to CS if it is neither suspended nor cancelled, undoing arrive.
	 */
	public boolean reverseArrive(Object key, Object fsclDate, VariantHolder<String> message) {
		try {
			BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			String csb_num = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement
					.prepare("UPDATE CSB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CSB_NUM = :CSB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");//$NON-NLS-1$
			statement.setBigDecimal("UNIT_ID", unit_id);//$NON-NLS-1$
			statement.setString("CSB_NUM", csb_num);//$NON-NLS-1$
			statement.setString("PROGRESS", "AR");//$NON-NLS-1$
			statement.setString("SUSPENDED", "F");//$NON-NLS-1$
			statement.setString("CANCELLED", "F");//$NON-NLS-1$
			statement.setString("NEW_PROGRESS", "CS");//$NON-NLS-1$
			// No affected row means the bill was not in AR or is suspended or cancelled; a
			// DataModel sentence supplies the message.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REVERSEARRIVE"),//$NON-NLS-1$
						DataModel.getDefault().getCaption("CSB"), csb_num)); //$NON-NLS-1$

			return true;
		} catch (Exception e) {
			// The formatted message goes to the caller, and the transaction is marked for
			// rollback.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

}
