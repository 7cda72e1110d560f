/*
 * Serves RegulationIncomeApplicationHome over RIA rows, keyed by unit id and RIA number, each
 * linked by GBA_NUM to a GBA row holding the shared header, with GBA_DTL product lines and GBA_BXI
 * box lines beneath it. Mutators follow one order: a guarded UPDATE whose row count proves the
 * required state, a read of the GBA's source unit, a rights check against that unit, then the
 * change; any exception fills errorHolder and marks the transaction for rollback. GBA PROGRESS
 * moves from PG to CN on confirm and back on redo, while RIA carries SUSPENDED and CHECKED.
 * Confirm, redo and remove call the outgo and sales waiters under a temporary passkey and
 * OWNER_ID.
 */
package com.jalratro.crosslink.purchase.regulation.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Every key passed in or returned is an Object[] of {unit id as BigDecimal, RIA number as String}.
 * Deltas and record holders are arrays of record sets in the order header, product lines, box
 * lines.
 */
public class RegulationIncomeApplicationWaiter implements RegulationIncomeApplicationHome {

    /**
     * Header query: GBA (A) joined to RIA (B) on GBA_NUM, with inner joins to the RIA's unit C and
     * the transfer unit TC, so a RIA lacking either unit row is not returned. All other joins are
     * outer, so absent warehouses, checker or operator give nulls. The SYS_UNIT_OWNER joins read a
     * unit's UNIT_NUM as seen by a given owner; for example, TRAN_WAREH_NUM is the warehouse's
     * number under the transfer unit, and CHKR_NUM is the checker's number under the RIA's unit.
     * Callers append their own WHERE clause.
     */
    private final static String DOCUMENT_SELECT_SQL = 
    	"SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, A.TRAN_UNIT_ID, II.UNIT_NUM AS TRAN_UNIT_NUM, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME,A.RGA_AUTO_GEN, A.RGA_GEN,  A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, A.DEST_UNIT_ID, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EFFECTIVE, A.PROGRESS, B.SUSPENDED, A.CANCELLED, A.REMARKS, B.RIA_NUM, B.RIA_TYPE, B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME FROM ((((((((((((((((GBA A INNER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM)) INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND A.TRAN_UNIT_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.TRAN_UNIT_ID = II.UNIT_ID AND A.DEST_UNIT_ID = II.OWNER_ID))LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND B.UNIT_ID = T.OWNER_ID))LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) ";

	/**
	 * Product-line query that starts from the RIA (A) but reads GBA_DTL rows through GBA_NUM.
	 * PROD_CLS is aliased D, the alias get passes to DocProductClassSQLExtender. The trailing
	 * spaces matter because get appends "WHERE" without a leading space.
	 */
	private static final String PRODUCT_SELECT_SQL = 
		"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS FROM (((RIA A INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  ";

	/**
	 * Box-line query over GBA_BXI, with PROD_CLS aliased C for the extender. The SYS_UNIT G join
	 * takes the text after the first '@' in EGN_STR, turns it into a number and matches it to
	 * UNIT_ID. For EGN_STR "A1@42", the '@' is at position 3, the substring from position 4 is
	 * "42", and G is unit 42. Without an '@' the join value is NULL, and the BXI unit columns come
	 * back null.
	 */
	private static final String BXI_SELECT_SQL = 
		"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS FROM ((((RIA A INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
    
    /**
     * Cancels the document. It requires a non-suspended RIA and a GBA at progress PG or CN that is
     * not yet cancelled, then sets CANCELLED to "T" and EFFECTIVE to "F" on the GBA and writes an
     * audit entry. Rights are checked against the GBA's source unit, not the RIA's own unit.
     */
    public boolean abolish(Object key,
			   VariantHolder<Object> recordHolder,
			   VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	// Unpacking assumes the key array shape; a wrong type raises ClassCastException, which the
	// catch turns into a false return with rollback.
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	
	// Setting SUSPENDED to itself changes nothing. The update serves only as a test whose row
	// count is zero when the RIA does not exist or its SUSPENDED flag is not "F".
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("SUSPENDED",
		"F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_ABOLISHED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));

	stmt.prepare(
	    "SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	ResultSet rs = stmt.executeQuery();
	// The row is assumed present because the guard update just matched it; the result of next is
	// not checked.
	rs.next();
	String gbaNum = rs.getString("GBA_NUM");
	
	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	rs.close();
	
	// Validate right
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(
	    SysUserPaHome.class);
	// Permission REGULATION_INCOME_APPLICATION_ABOLISH is tested against the source unit. On
	// refusal, the errorHolder text becomes the exception message, which the catch block writes
	// back into errorHolder.
	if (!userPaHome.validate(null,
	    "REGULATION_INCOME_APPLICATION_ABOLISH", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	
	// 更新GBA
	
	stmt.prepare(
	    "UPDATE GBA SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED ");
	// The cancel is conditional. Zero matched rows means the GBA is already cancelled or not at PG
	// or CN, and the same not-abolishable message is raised as for a suspended RIA.
	stmt.setString("NEW_CANCELLED", "T");
	stmt.setString("NEW_EFFECTIVE", "F");
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("PROG_1", "PG");
	stmt.setString("PROG_2", "CN");
	stmt.setString("CANCELLED", "F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_ABOLISHED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	stmt.close();

	// Audit record
	Object[] serviceArgs = new Object[2];
	
	// Audit arguments are the session's OWNER_CODE topic and the RIA number, in that order.
	serviceArgs[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
	serviceArgs[1] = riaNum;
	WaiterFactory.getWaiter(SysAuditHome.class).
	    audit(null, "REGULATION_INCOME_APPLICATION_ABOLISH",
		serviceArgs);
	
	// With a recordHolder, the result is the outcome of reloading the document through the
	// factory's RegulationIncomeApplicationHome waiter, so a missing document gives false. With no
	// recordHolder, the result is true.
	return recordHolder == null ? true : WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class).
	    get(key, recordHolder, errorHolder);
    } catch (Exception e) {
	// ExceptionFormat writes the message into errorHolder. setRollback discards every change made
	// so far, including the GBA update.
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Creates a document from client deltas. It fills header defaults, writes the same header
     * record into GBA and then RIA, saves product and box lines under the GBA number, and
     * recomputes the totals. The new key goes into keyHolder before any save; deltasHolder, when
     * given, receives the saved header, product and box sets.
     */
    public boolean add(Object prevKey,
		       Object deltas,
		       VariantHolder<Object> keyHolder,
		       VariantHolder<Object> deltasHolder,
		       VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	DeltaRecordSet header = ((DeltaRecordSet[])deltas)[0];
	DeltaRecordSet product = ((DeltaRecordSet[])deltas)[1];
	DeltaRecordSet gbaBxi = ((DeltaRecordSet[])deltas)[2];
	
	BigDecimal srcUnitId;
	BigDecimal unitId;

	// Exactly one header record, in state 1, is accepted. Anything else, including an empty
	// header, raises IllegalArgumentException and gives a false return.
	if (!(header.recordCount() == 1 &&
	    header.getState(0) == 1))
	    throw new IllegalArgumentException();
	
	SysParameterHome paramHome = WaiterFactory.getWaiter(
	    SysParameterHome.class);
	
	// Validate right 
	srcUnitId = header.getNewRecord(0).getField("SRC_UNIT_ID").
	    getNumber();
	
	// The RIA's own unit is the session's OWNER_ID topic rather than a field from the deltas;
	// later it is also forced into DEST_UNIT_ID.
	unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	
	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
	validate(null, "REGULATION_INCOME_APPLICATION_ADD", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	String riaNum = "";
	
	// When the PS_DOCUMENT_UNIQUED_NUMBERED parameter is true, the RIA and the GBA share one
	// number.
	boolean uniquedNumbered = BoolStr.getBoolean(paramHome.getValue(
	"PS_DOCUMENT_UNIQUED_NUMBERED"));
	
	SysRefNumberHome numberHome = WaiterFactory.getWaiter(
	    SysRefNumberHome.class);

	// A GBA number is always drawn from the global GBA_NUM sequence here, even on the path that
	// then replaces it with a caller-supplied RIA number.
	String gbaNum = (String)numberHome.fetch("GBA_NUM",
		Global.GLOBAL_ID, 1);
	
	// A caller-supplied RIA number in prevKey wins and, under unique numbering, also becomes the
	// GBA number. Otherwise, unique numbering copies the fresh GBA number into riaNum, and plain
	// numbering draws a separate RIA_NUM for this unit. Example: prevKey {7, "X9"} with unique
	// numbering gives RIA X9 and GBA X9. No prevKey, unique numbering and a fetched G100 gives RIA
	// G100 and GBA G100.
	if (prevKey != null && ((Object[])prevKey)[1] != null) {
	    riaNum = (String)((Object[])prevKey)[1];
	    
	    if (uniquedNumbered) 
		gbaNum = riaNum;
	}
	else if (uniquedNumbered)
	    riaNum = gbaNum;
	else
	    riaNum = (String)numberHome.fetch("RIA_NUM", 
	    unitId, 1);
	// The key is published before saving, so a caller that gets false may already see this key in
	// keyHolder.
	keyHolder.value = new Object[] { unitId, riaNum };
	
	Date date = WaiterFactory.getWaiter(
	    SysInformationHome.class).now();
	
	header.getNewRecord(0).getField("GBA_NUM").
	    setString(gbaNum);
	
	// Defaults for a document added here: RIA_GEN and DEST_UNIT_INVD are "T", while RIA_AUTO_GEN,
	// RIA_AUTO_CHK, RGA_GEN and ROA_GEN are "F". Confirm later generates an ROA or RGA only where
	// the matching generated flag is "F" and its auto flag is set.
	header.getNewRecord(0).getField("RIA_AUTO_GEN").
	    setString("F");
	
	header.getNewRecord(0).getField("RIA_AUTO_CHK").
	    setString("F");

	header.getNewRecord(0).getField("DEST_UNIT_INVD").
	    setString("T");
	
	header.getNewRecord(0).getField("RIA_GEN").
	    setString("T");
	
	header.getNewRecord(0).getField("RGA_GEN").
	    setString("F");
	
	header.getNewRecord(0).getField("ROA_GEN").
	    setString("F");
	
	VariantHolder<Object> domainHolder = new VariantHolder<Object>();
	domainHolder.value = null;
	// The boolean returned by SysDomainHome.get for the source unit decides SRC_UNIT_INVD.
	// domainHolder only receives the looked-up value and is not read afterwards.
	boolean srcUnitInvd = WaiterFactory.getWaiter(
	    SysDomainHome.class).get(srcUnitId, domainHolder, errorHolder);
	header.getNewRecord(0).getField("SRC_UNIT_INVD").
	    setString(BoolStr.getString(srcUnitInvd));
	// When the source unit is not involved, the ROA automation flags and ROQ_BND are forced to "F"
	// whatever the client sent, so confirm will not auto-generate an ROA for this document.
	if (!srcUnitInvd) {
	    header.getNewRecord(0).getField("ROA_AUTO_GEN").
		setString("F");
	
	    header.getNewRecord(0).getField("ROA_AUTO_CHK").
		setString("F");
		
	    header.getNewRecord(0).getField("ROQ_BND").
		setString("F");
	}
	// DEST_UNIT_ID is overwritten with the session unit, making the creating unit the destination.
	header.getNewRecord(0).getField("DEST_UNIT_ID").setNumber(
	    unitId);
	if (header.getNewRecord(0).getField("DOC_DATE").isNull())
	    header.getNewRecord(0).getField("DOC_DATE").
		setDate(date);
	// A missing transfer warehouse defaults to the transfer unit's own id.
	if (header.getNewRecord(0).getField("TRAN_WAREH_ID").
	isNull())
	    header.getNewRecord(0).getField("TRAN_WAREH_ID").
		setNumber(
	    header.getNewRecord(0).getField("TRAN_UNIT_ID").
		getNumber());	
	
	// Totals start at zero and are replaced below only when product or box lines exist. A document
	// without lines keeps TTL_QTY and TTL_BOX at zero.
	header.getNewRecord(0).getField("TTL_QTY").setNumber(
	    BigDecimal.ZERO);
	header.getNewRecord(0).getField("TTL_BOX").setNumber(
	    BigDecimal.ZERO);
	// Operator fields come from the session topics USER_ID, USER_CODE and USER_NAME. OP_TIME uses
	// the same server time that fills a missing DOC_DATE.
	header.getNewRecord(0).getField("OPR_ID").setNumber(
	    (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
	    "USER_ID"));
	header.getNewRecord(0).getField("OPR_CODE").setString(
	    (String)WaiterFactory.getSession().getContext().getTopic(
	    "USER_CODE"));
	header.getNewRecord(0).getField("OPR_NAME").setString(
	    (String)WaiterFactory.getSession().getContext().getTopic(
	    "USER_NAME"));
	header.getNewRecord(0).getField("OP_TIME").setTimestamp(
		date);
	// Initial status is: not effective, not checked, progress PG, not suspended and not cancelled.
	// Confirm, modify, remove and abolish all test these values in their guard updates.
	header.getNewRecord(0).getField("EFFECTIVE").setString(
	    "F");
	header.getNewRecord(0).getField("CHECKED").
	    setString("F");
	header.getNewRecord(0).getField("PROGRESS").setString(
	    "PG");
	header.getNewRecord(0).getField("SUSPENDED").
	    setString("F");
	
	header.getNewRecord(0).getField("CANCELLED").setString(
	    "F");
	
	ResolveHelper helper = new ResolveHelper();
	helper.db = TxUnit.getConnection();
	// masterKeyValues is handed to the helper by reference. The later clear-and-put calls
	// therefore change the foreign key values used by each following save without reassigning
	// helper.foreignKeyValues.
	HashMap<String, Object> masterKeyValues = new HashMap<String, Object>();
	
	masterKeyValues.put("UNIT_ID", unitId);
	masterKeyValues.put("RIA_NUM", riaNum);
	
	helper.foreignKeyValues = masterKeyValues;
	
	helper.table = "GBA";
	helper.option = 1;
	
	helper.omitFields = new String[] {
	    "CHKR_ID", "CHK_TIME" };
	// The header record set is saved twice with the same record, first into GBA and then into RIA,
	// so both tables take their columns from one client row. CHKR_ID and CHK_TIME are skipped on
	// both saves.
	helper.save((RecordSet)header);
	
	helper.table = "RIA";
	
	helper.save((RecordSet)header);
	if (product.recordCount() > 0) {
	    // Save item records.
	    helper.table = "GBA_DTL";
	    // Product lines are tied to the GBA number, not the RIA key, by refilling the shared
	    // foreign key map.
	    masterKeyValues.clear();
	    masterKeyValues.put("GBA_NUM", gbaNum);
	    helper.save((RecordSet)product);
	    // Update master total amount.
	    ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
	    // The aggregate names QTY on the lines and TTL_QTY on GBA. Its first result is copied into
	    // the header record, so the returned deltas carry the new total.
	    aggregates[0] = new ResolveHelper.Aggregate(0,
		"QTY",
		"TTL_QTY");
	    Object[] aggregateResults = helper.aggregate(aggregates,
		"GBA");
	    // The header count is always 1 here because of the check at the start; the test only
	    // guards the record access.
	    if (header.recordCount() == 1) {
		header.getNewRecord(0).
		    getField("TTL_QTY").
		    setNumber((BigDecimal)aggregateResults[0]);
	    }
	}
	if (gbaBxi.recordCount() > 0) {
	    // Save box item records.
	    helper.table = "GBA_BXI";
	    masterKeyValues.clear();
	    masterKeyValues.put("GBA_NUM", gbaNum);
	    // The EigenStringHome resolve listener is attached only for the GBA_BXI save and cleared
	    // right after, so the aggregate and any later saves run without it.
	    helper.listener = WaiterFactory.
		getWaiter(EigenStringHome.class).getResolveListener();
	    helper.save((RecordSet)gbaBxi);
	    helper.listener = null;
	    // Update master total amount.
	    ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
	    // Box lines follow the same pattern: BOX on the lines feeds TTL_BOX on the header.
	    aggregates[0] = new ResolveHelper.Aggregate(0,
		"BOX",
		"TTL_BOX");
	    
	    Object[] aggregateResults = helper.aggregate(aggregates,
		"GBA");
	    if (header.recordCount() == 1) {
		header.getNewRecord(0).
		    getField("TTL_BOX").
		    setNumber((BigDecimal)aggregateResults[0]);
	    }
	}
	// The reply places copies of the header, product and box sets in slots 0 to 2. They reflect
	// the values filled in above, such as GBA_NUM, the operator fields and the totals.
	if (deltasHolder != null) {
	    DeltaRecordSet[] result = new DeltaRecordSet[] {
		new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
		new DeltaRecordSet(), new DeltaRecordSet() };
	    RecordSetHelper.saveToDeltaRecordSet((RecordSet)header,
		result[0]);
	    RecordSetHelper.saveToDeltaRecordSet((RecordSet)product,
		result[1]);
	    RecordSetHelper.saveToDeltaRecordSet((RecordSet)gbaBxi,
		result[2]);

	    deltasHolder.value = result;
	}
	   
	return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Marks the RIA as checked by the session user and notifies the source unit. The RIA update
     * runs before the rights check, so a refused check is undone only by the rollback in the catch
     * block. The GBA must be at progress CN or CI and not cancelled, and the sales-side
     * destinationUnitChecked call must succeed.
     */
    public boolean check(Object key,
			 VariantHolder<Object> recordHolder,
			 VariantHolder<String> errorHolder)
	throws RemoteException {
    try {

	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	String riaNum = (String)((Object[])key)[1];
	Date date = WaiterFactory.
	    getWaiter(SysInformationHome.class).now();
	
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	// Setting the checker fields only where SUSPENDED is "F" doubles as the existence and
	// suspension test. An RIA that is already checked still matches and is re-stamped with the
	// current user and time.
	stmt.prepare(
	    "UPDATE RIA SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME, CHECKED = :CHECKED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.
	    getSession().getContext().getTopic("USER_ID"));
	stmt.setTimestamp("CHK_TIME", new Timestamp(
	    date.getTime()));
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("CHECKED", "T");
	stmt.setString("SUSPENDED",
	"F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_CHECKED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// UNIT_CODE of the RIA's unit is read for the broadcast arguments; the outer join leaves it
	// null if that unit row is missing.
	stmt.prepare(
	    "SELECT C.UNIT_CODE, A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM ((RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	
	ResultSet rs = stmt.executeQuery();
	rs.next();
	String unitCode = rs.getString("UNIT_CODE");
	String gbaNum = rs.getString("GBA_NUM");
	
	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	rs.close();

	// Validate right
	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
	    validate(null, "REGULATION_INCOME_APPLICATION_CHECK",
		srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);

	// Check doc status
	stmt.prepare(
	    "UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
	// This no-op update only counts matches. Progress must be CN or CI and CANCELLED must be "F",
	// so a document still at PG cannot be checked.
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("PROG_1", "CN");
	stmt.setString("PROG_2", "CI");
	stmt.setString("CANCELLED", "F");
	
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_CHECKED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// The RegulationApplicationHome waiter is told the destination side checked this GBA. Its
	// failure message aborts the whole check through the same rollback path.
	if (!WaiterFactory.getWaiter(
	    RegulationApplicationHome.class).destinationUnitChecked(gbaNum,
	    errorHolder))
	    throw new Exception(errorHolder.value);
	// The broadcast that follows goes from this unit to the source unit. It carries the RIA number
	// and unit code as arguments and a locator string, which for key {7, "R001"} is
	// UNIT_ID=7;RIA_NUM=R001.
	stmt.close();
	// Broadcast message
	WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
	    "REGULATION_INCOME_APPLICATION_CHECKED",
	    unitId,
	    srcUnitId,
	    new Object[] {
	    riaNum,
	    unitCode },
	    new StringBuilder("UNIT_ID").append("=").append(
	    unitId).append(";").append(
	    "RIA_NUM").append("=").append(
	    riaNum).toString());

	return recordHolder == null ? true :
	    WaiterFactory.getWaiter(
	    RegulationIncomeApplicationHome.class).get(key,recordHolder, errorHolder);
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Moves the GBA from progress PG to CN, then, where enabled, generates linked documents
     * through confirmCandidate on RegulationOutgoApplicationHome and RegulationApplicationHome.
     * Each call runs with a passkey and with OWNER_ID switched to the unit that will own the
     * generated document, and each switch is undone in a finally block. The method ends with a
     * broadcast to the source unit.
     */
    public boolean confirm(Object key,
			   VariantHolder<Object> recordHolder,
			   VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	
	// Same no-op guard as in abolish: only a non-suspended RIA can be confirmed.
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("SUSPENDED",
	"F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_CONFIRMED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// Reads the generation flags of both linked documents together with the transfer unit, which
	// becomes the owner during RGA generation.
	stmt.prepare(
	    "SELECT C.UNIT_CODE, A.GBA_NUM, B.SRC_UNIT_ID, B.TRAN_UNIT_ID, B.RGA_GEN, B.RGA_AUTO_GEN, B.ROA_GEN, B.ROA_AUTO_GEN FROM ((RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	ResultSet rs = stmt.executeQuery();
	rs.next();
	String unitCode = rs.getString("UNIT_CODE");
	String gbaNum = rs.getString("GBA_NUM");
	BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
	
	boolean rgaGen = BoolStr.getBoolean(rs.getString("RGA_GEN"));
	boolean roaGen = BoolStr.getBoolean(rs.getString("ROA_GEN"));
	boolean rgaAutoGen = BoolStr.getBoolean(rs.getString("RGA_AUTO_GEN"));
	boolean roaAutoGen = BoolStr.getBoolean(rs.getString("ROA_AUTO_GEN"));

	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	rs.close();
	
	// validate right 
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	if (!userPaHome.validate(null,
	    "REGULATION_INCOME_APPLICATION_CONFIRM", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	
	// Check doc status
	stmt.prepare(
	    "UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
	// PROGRESS moves from PG to CN only if it is PG and not cancelled, so a second confirm matches
	// no row and fails.
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("PROGRESS", "PG");
	stmt.setString("CANCELLED", "F");
	stmt.setString("NEW_PROGRESS", "CN");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_CONFIRMED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// The outgo document is generated only when ROA_GEN is still "F" and ROA_AUTO_GEN is set. Add
	// and modify clear ROA_AUTO_GEN when the source unit is not involved.
	if (!roaGen && roaAutoGen) {
	    // The passkey state is captured first, so the finally block revokes only a passkey this
	    // method granted and leaves one the caller already held in place.
	    boolean passkey = userPaHome.hasPasskey();
	    try {

		userPaHome.grantPasskey();
		// The session owner is switched to the source unit for the duration of the outgo call.
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitId);

		if (!WaiterFactory.getWaiter(
		    RegulationOutgoApplicationHome.class).confirmCandidate(gbaNum,
		    new VariantHolder<Object>(),
		    errorHolder))
		    throw new Exception(errorHolder.value);
	    } finally {
		if (!passkey)
		    userPaHome.revokePasskey();
		// OWNER_ID is set back to the RIA's unit from the key, whether or not the call succeeded.
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	    }
	}
	
	// The RGA branch mirrors the ROA branch but runs as the transfer unit and calls the sales-side
	// RegulationApplicationHome.
	if (!rgaGen && rgaAutoGen) {
	    boolean passkey = userPaHome.hasPasskey();
	    try {
		userPaHome.grantPasskey();
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", tranUnitId);
		if (!WaiterFactory.getWaiter(
		    RegulationApplicationHome.class).confirmCandidate(gbaNum,
		    new VariantHolder<Object>(),
		    errorHolder))
		    throw new Exception(errorHolder.value);
	    } finally {
		if (!passkey)
		    userPaHome.revokePasskey();
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	    }
	}
	// The broadcast uses the REGULATION_INCOME_APPLICATION_CONFIRMED event with the same arguments
	// and locator format as check.
	WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
	    "REGULATION_INCOME_APPLICATION_CONFIRMED",
	    unitId,
	    srcUnitId,
	    new Object[] {
	    riaNum,
	    unitCode },
	    new StringBuilder("UNIT_ID").append("=").append(
	    unitId).append(";").append(
	    "RIA_NUM").append("=").append(
	    riaNum).toString());
	
	stmt.close();

	return recordHolder == null ? true :
	    WaiterFactory.getWaiter(
	    RegulationIncomeApplicationHome.class).get(key, recordHolder, errorHolder);
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Creates an RIA for an existing GBA on behalf of another waiter. The key is the GBA number
     * alone, and the new RIA belongs to whatever OWNER_ID the session holds, so callers switch it
     * first. keyHolder must be non-null; it receives {unit id, RIA number}. Unlike add, no product
     * or box rows are written, since the RIA's lines are read from the GBA through GBA_NUM.
     */
    public boolean confirmCandidate(Object key,
				    VariantHolder<Object> keyHolder,
				    VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	String gbaNum = (String)key;
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	// This single update is both the state test and the claim. It matches only a GBA at progress
	// CN with DEST_UNIT_INVD "T" and RIA_GEN "F", and it sets RIA_GEN and RIA_AUTO_GEN to "T". A
	// second call for the same GBA therefore matches nothing and fails.
	stmt.prepare(
	    "UPDATE GBA SET RIA_GEN = :NEW_RIA_GEN, RIA_AUTO_GEN = :NEW_RIA_AUTO_GEN WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND DEST_UNIT_INVD = :DEST_UNIT_INVD AND RIA_GEN = :RIA_GEN"); 
	stmt.setString("NEW_RIA_GEN", "T");
	
	stmt.setString("NEW_RIA_AUTO_GEN", "T");
	
	stmt.setString("DEST_UNIT_INVD", "T");
	
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("PROGRESS", "CN");
	
	stmt.setString("RIA_GEN", "F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_GENERATING_FAILED"), 
	    DataModel.getDefault().getCaption("GBA"), 
	    gbaNum,
	    DataModel.getDefault().getCaption("RIA")));
	
	// RIA_TYPE comes from the RIA_TYPE row whose GBA_TYPE matches the GBA's. With no such row, the
	// left join gives null and a null type is inserted.
	stmt.prepare(
	    "SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID, A.RIA_TYPE FROM  GBA B LEFT OUTER JOIN RIA_TYPE A ON (A.GBA_TYPE = B.GBA_TYPE) WHERE B.GBA_NUM = :GBA_NUM");
	stmt.setString("GBA_NUM", gbaNum);
	
	ResultSet rs = stmt.executeQuery();
	rs.next();
	
	BigDecimal srcUnitId = 
		rs.getBigDecimal("SRC_UNIT_ID");
	
	String riaType = rs.getString("RIA_TYPE");
	rs.close();
	
	// The generating unit is the session's OWNER_ID at call time, not a value stored on the GBA.
	BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	SysParameterHome paramHome = WaiterFactory.getWaiter(
	    SysParameterHome.class);
	
	// Validate right 
	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
	    validate(null,
	    "REGULATION_INCOME_APPLICATION_ADD", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	String riaNum = "";
	
	SysRefNumberHome numberHome = WaiterFactory.getWaiter(
	    SysRefNumberHome.class);
	// Unique numbering reuses the GBA number as the RIA number; otherwise a RIA_NUM is drawn for
	// the session unit.
	if (BoolStr.getBoolean(paramHome.getValue(
	    "PS_DOCUMENT_UNIQUED_NUMBERED")))
	    riaNum = gbaNum;
	else {
	    riaNum = (String)numberHome.fetch(
	    "RIA_NUM", unitId, 1);
	}
	
	// The new key is published before the insert, so on failure keyHolder already holds it.
	keyHolder.value = new Object[] { unitId, riaNum };
	// Insert record into table RIA
	stmt.prepare("INSERT INTO RIA (UNIT_ID, RIA_NUM, RIA_TYPE, GBA_NUM, CHECKED, SUSPENDED) VALUES (:UNIT_ID, :RIA_NUM, :RIA_TYPE, :GBA_NUM, :CHECKED, :SUSPENDED)");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("RIA_TYPE", riaType);
	stmt.setString("SUSPENDED", "F");
	stmt.setString("CHECKED", "F");
	// The new RIA starts unchecked and not suspended. The insert's row count is not examined, and
	// any database error from it goes through the catch and rollback.
	stmt.executeUpdate();
	
	stmt.close();

	return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Loads one document into recordHolder's three record sets, creating three TransientRecordSet
     * objects when recordHolder.value is null; with a null recordHolder it only tests existence.
     * Returns false with a not-exists message when the RIA is absent. Unlike the mutators, it
     * rethrows errors as RemoteException rather than filling errorHolder, and it requests no
     * rollback.
     */
    public boolean get(Object key,
		       VariantHolder<Object> recordHolder,
		       VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	String riaNum = (String)((Object[])key)[1];
	boolean result = false;
	
	// An existing value is reused, so the caller may pass its own record sets (header, product,
	// box, in that order) to be filled.
	if (recordHolder != null && recordHolder.value == null) {
	    recordHolder.value = new RecordSet[3];
	    ((RecordSet[])recordHolder.value)[0] = new TransientRecordSet();
	    ((RecordSet[])recordHolder.value)[1] = new TransientRecordSet();
	    ((RecordSet[])recordHolder.value)[2] = new TransientRecordSet();
	}
	RecordSet header = recordHolder != null ?
	    ((RecordSet[])recordHolder.value)[0] : null;
	RecordSet product = recordHolder != null ?
	    ((RecordSet[])recordHolder.value)[1] : null;
	RecordSet bxi = recordHolder != null ?
	    ((RecordSet[])recordHolder.value)[2] : null;
	
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	
	stmt.prepare(DOCUMENT_SELECT_SQL + 
	    " WHERE B.UNIT_ID = :UNIT_ID AND B.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	ResultSet rs = stmt.executeQuery();
	// With a header set, the document exists if at least one row was loaded; without one, a single
	// next call decides.
	if (header != null) {
	    RecordSetHelper.loadFromResultSet(rs, header);
	    result = header.recordCount() > 0;
	} else
	    result = rs.next();
	
	if (result && product != null) {
	    // DocProductClassSQLExtender.extend receives the RIA formula, the query and D, which is
	    // the PROD_CLS alias in that query. The WHERE text is appended afterwards and relies on
	    // the query's trailing spaces.
	    stmt.prepare(DocProductClassSQLExtender.extend(
		DocProductClassSQLExtender.getFormula("RIA"),
		PRODUCT_SELECT_SQL, "D") + 
		"WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	    stmt.setBigDecimal("UNIT_ID", unitId);
	    stmt.setString("RIA_NUM", riaNum);
	    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
		product);
	}
	
	// Box lines use alias C, the PROD_CLS alias in BXI_SELECT_SQL. Like product lines, they are
	// fetched only when the header was found.
	if (result && bxi != null) {
        stmt.prepare(DocProductClassSQLExtender.extend(
		DocProductClassSQLExtender.getFormula("RIA"),
		BXI_SELECT_SQL, "C") + 
		"WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	    stmt.setBigDecimal("UNIT_ID", unitId);
	    stmt.setString("RIA_NUM",
		riaNum);
	    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
		bxi);
	}
	stmt.close();
	// Only the not-found case writes errorHolder here, so errorHolder must be non-null whenever
	// the document may be missing.
	if (!result)
	    errorHolder.value = MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_DOES_NOT_EXIST"), 
	    DataModel.getDefault().getCaption("RIA"),
	    riaNum);
	return result;
    } catch (Exception e) {
	// Errors are wrapped in a RemoteException carrying the formatted message, instead of being
	// returned as false.
	throw new RemoteException(ExceptionFormat.format(e));
    }
}
    
    /**
     * Fills the three record sets from the same queries with the always-false condition 1 = 2, so
     * no rows come back and only each result's columns reach the sets. Creates the sets when
     * recordHolder.value is null. Errors return false with errorHolder set, and no rollback is
     * requested.
     */
    public boolean getStructure(VariantHolder<Object> recordHolder,
				VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	if (recordHolder.value == null) {
	    recordHolder.value = new RecordSet[3];
	    ((RecordSet[])recordHolder.value)[0] = new TransientRecordSet();
	    ((RecordSet[])recordHolder.value)[1] = new TransientRecordSet();
	    ((RecordSet[])recordHolder.value)[2] = new TransientRecordSet();
	}
	RecordSet header = ((RecordSet[])recordHolder.value)[0];
	RecordSet product = ((RecordSet[])recordHolder.value)[1];
	RecordSet gbaBxi = ((RecordSet[])recordHolder.value)[2];
	
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	if (header != null) {
	    stmt.prepare(DOCUMENT_SELECT_SQL + 
	    " WHERE 1 = 2");
	    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
		header);
	}
	if (product != null) {
	    stmt.prepare(PRODUCT_SELECT_SQL + 
	    " WHERE 1 = 2");
	    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
		product);
	}
	if (gbaBxi != null) {
	    // BXI_SELECT_SQL ends in a space, so appending "WHERE" without one still forms a valid
	    // clause.
	    stmt.prepare(BXI_SELECT_SQL + 
	    "WHERE 1 = 2");
	    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
		gbaBxi);
	}
	stmt.close();
	return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	return false;
    }
}
    
    /**
     * Lists RIA headers of the session unit, composed by ProvideHelper from params. When the view
     * right is not fully granted, rows are limited to the source units the user may view. The
     * record set in recordHolder.value must already exist; it is filled, not created.
     */
    public boolean list(Object params,
			VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	// AttributeJudger.checkEnabled runs with "PURCHASE.REGULATION" before anything else. An
	// exception from it ends in a false return.
	AttributeJudger.checkEnabled("PURCHASE.REGULATION");
	RecordSet record = (RecordSet)recordHolder.value;
	
	// fieldMap ties each field name a caller may use in params to the column or alias in
	// DOCUMENT_SELECT_SQL that composeSql should use for it.
	HashMap<String, String> fieldMap = new HashMap<String, String>();
	fieldMap.put("UNIT_ID", "B.UNIT_ID");
	fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
	fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
	
	fieldMap.put("TRAN_UNIT_ID", "A.TRAN_UNIT_ID");
	fieldMap.put("TRAN_UNIT_CODE", 
	    "TC.UNIT_CODE");
	
	fieldMap.put("TRAN_UNIT_NUM", 
	    "II.UNIT_NUM");
	fieldMap.put("TRAN_UNIT_NAME", 
	    "TC.UNIT_NAME");
	
	fieldMap.put("RIA_TYPE", "B.RIA_TYPE");
	fieldMap.put("GBA_TYPE", "A.GBA_TYPE");
	
	fieldMap.put("TRAN_WAREH_ID", "A.TRAN_WAREH_ID");
	fieldMap.put("TRAN_WAREH_NUM", "D.UNIT_NUM");
	fieldMap.put("TRAN_WAREH_NAME", "E.UNIT_NAME");
	
	fieldMap.put("RGA_AUTO_GEN", "A.RGA_AUTO_GEN");
	fieldMap.put("RGA_GEN", "RGA_GEN");
		
	fieldMap.put("SRC_UNIT_INVD", "A.SRC_UNIT_INVD");
	fieldMap.put("ROQ_BND", "A.ROQ_BND");
	
	fieldMap.put("ROA_AUTO_GEN", "ROA_AUTO_GEN");
	fieldMap.put("ROA_GEN", "A.ROA_GEN");
	
	fieldMap.put("ROA_AUTO_CHK", "A.ROA_AUTO_CHK");
	fieldMap.put("RGA_AUTO_CHK", "A.RGA_AUTO_CHK");
	
	fieldMap.put("SRC_UNIT_ID", "A.SRC_UNIT_ID");
	fieldMap.put("SRC_UNIT_CODE", "F.UNIT_CODE");
	fieldMap.put("SRC_UNIT_NUM", "F1.UNIT_NUM");
	
	fieldMap.put("SRC_UNIT_NAME", "F.UNIT_NAME");
	
	fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
	fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
	fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
	
	fieldMap.put("DEST_UNIT_ID", "A.DEST_UNIT_ID");
	
	fieldMap.put("DEST_UNIT_CODE",
		"I.UNIT_CODE");
	
	fieldMap.put("DEST_UNIT_NAME", "I.UNIT_NAME");
	
	fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
	
	fieldMap.put("RCV_WAREH_NUM",
	"J.UNIT_NUM");
	fieldMap.put("RCV_WAREH_NAME",
	"K.UNIT_NAME");
	
	fieldMap.put("DEST_UNIT_INVD", "A.DEST_UNIT_INVD");
	fieldMap.put("RIQ_BND", "A.RIQ_BND");
	fieldMap.put("RIA_AUTO_GEN", "RIA_AUTO_GEN");
	fieldMap.put("RIA_GEN", "A.RIA_GEN");
	
	fieldMap.put("RIA_AUTO_CHK", "A.RIA_AUTO_CHK");
	fieldMap.put("BXI_ENABLED", "A.BXI_ENABLED");
	fieldMap.put("TTL_QTY", "A.TTL_QTY");
	fieldMap.put("TTL_BOX", "A.TTL_BOX");
	fieldMap.put("OPR_ID", "A.OPR_ID");
	fieldMap.put("OPR_CODE", "A18.PRSNL_CODE");
	fieldMap.put("OPR_NAME", "A18.FULL_NAME");
	fieldMap.put("OP_TIME", "A.OP_TIME");
	
	fieldMap.put("EFFECTIVE",
	"A.EFFECTIVE");
	fieldMap.put("PROGRESS", "A.PROGRESS");
	
	fieldMap.put("CANCELLED", "A.CANCELLED");
	fieldMap.put("REMARKS", "A.REMARKS");
	fieldMap.put("CHKR_ID", "B.CHKR_ID");
	fieldMap.put("CHKR_NUM", "T.PRSNL_NUM");
	
	fieldMap.put("CHKR_NAME", "S.FULL_NAME");
	
	fieldMap.put("CHK_TIME", "B.CHK_TIME");
	fieldMap.put("SUSPENDED", "B.SUSPENDED");
	fieldMap.put("CHECKED", "B.CHECKED");
	
	fieldMap.put("RGB_NUM", "B.RGB_NUM");
	fieldMap.put("GBA_NUM", "A.GBA_NUM");
	
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(
	    SysUserPaHome.class);
	
	StringBuffer srcUnitIds = new StringBuffer();
	
	// The base condition always restricts rows to RIAs of :UNIT_ID, which is bound to the session
	// OWNER_ID after composing.
	srcUnitIds.append("B.UNIT_ID").append(" = :UNIT_ID");
	
	VariantHolder<Object> granted = new VariantHolder<Object>();
	VariantHolder<Object> unitIdsHolder = new VariantHolder<Object>();
	
	// examine fills granted and unitIdsHolder. The code below reads granted as a Boolean and, when
	// it is false, reads unitIdsHolder as a BigDecimal array of allowed source units.
	if (!userPaHome.examine(null,
	    "REGULATION_INCOME_APPLICATION_VIEW", (VariantHolder) granted, (VariantHolder) unitIdsHolder, errorHolder))
	    throw new Exception(errorHolder.value);
	
	// Restrict to the source units the user may view
	if (!(Boolean)granted.value) {
	    // srcUnitIds is never empty at this point, so the AND is always added. Example: allowed
	    // ids 3 and 5 give B.UNIT_ID = :UNIT_ID AND (A.SRC_UNIT_ID IN (3,5)).
	    BigDecimal[] vars = (BigDecimal[])unitIdsHolder.value;
	    if (srcUnitIds.length() > 0)
		srcUnitIds.append(" AND ");
	    StringBuffer ids = new StringBuffer();
	    for (int i = 0; i < vars.length; i++) {
		if (i > 0)
		    ids.append(",");
		ids.append(vars[i]);
	    }
	    srcUnitIds.append("(").append("A.SRC_UNIT_ID").append(" IN (").append(ids + "))");
	}
	    
	NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
	
	// composeSql prepares stmt from the base query, the condition built above, and params mapped
	// through fieldMap. Empty strings fill the two middle clause arguments, and B.RIA_NUM is
	// passed before params.
	ProvideHelper.composeSql(stmt,
			    DOCUMENT_SELECT_SQL,
			    srcUnitIds.toString(),
			    "",
			    "",
			    "B.RIA_NUM",
			    params, fieldMap);

	// The :UNIT_ID parameter can be bound only after composeSql has prepared the statement.
	stmt.setBigDecimal("UNIT_ID", 
	    (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
	
	ResultSet rs = stmt.executeQuery();
	RecordSetHelper.loadFromResultSet(rs, record);
	stmt.close();
	
	return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	return false;
    }
}
    
    /**
     * Lists GBA documents waiting for an RIA at this unit: the session unit is the destination,
     * RIA_GEN is "F", progress is CN and CANCELLED is "F". These are the state tests of
     * confirmCandidate, which additionally requires DEST_UNIT_INVD "T". When the view right is not
     * fully granted, rows are narrowed to the permitted destination units.
     */
    public boolean listCandidate(Object params,
				 VariantHolder<Object> recordHolder,
				 VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	RecordSet record = (RecordSet)recordHolder.value;
	HashMap<String, String> fieldMap = new HashMap<String, String>();
	fieldMap.put("GBA_TYPE", "A.GBA_TYPE");
	fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
	fieldMap.put("RCV_WAREH_NUM", "C.UNIT_NUM");
	fieldMap.put("RCV_WAREH_NAME", "D.UNIT_NAME");
	fieldMap.put("TTL_QTY", "A.TTL_QTY");
	fieldMap.put("TTL_BOX", "A.TTL_BOX");
	fieldMap.put("REMARKS", "A.REMARKS");	

	fieldMap.put("GBA_NUM", "A.GBA_NUM");
	
	fieldMap.put("SRC_UNIT_ID", "A.SRC_UNIT_ID");
	fieldMap.put("SRC_UNIT_CODE", "F.UNIT_CODE");
	fieldMap.put("SRC_UNIT_NUM", "F1.UNIT_NUM");
	
	fieldMap.put("SRC_UNIT_NAME", "F.UNIT_NAME");
	
	fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
	fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
	fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
	
	fieldMap.put("TRAN_UNIT_ID", "A.TRAN_UNIT_ID");
	fieldMap.put("TRAN_UNIT_CODE", "I.UNIT_CODE");
	fieldMap.put("TRAN_UNIT_NUM", "II.UNIT_NUM");
	
	fieldMap.put("TRAN_UNIT_NAME", "I.UNIT_NAME");
	
	fieldMap.put("TRAN_WAREH_ID", "A.TRAN_WAREH_ID");
	fieldMap.put("TRAN_WAREH_NUM", "J.UNIT_NUM");
	fieldMap.put("TRAN_WAREH_NAME", "K.UNIT_NAME");
	
	String sql = "SELECT A.GBA_NUM, A.DOC_DATE, A.BXI_ENABLED,  A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, A.TRAN_UNIT_ID, II.UNIT_NUM AS TRAN_UNIT_NUM, I.UNIT_CODE AS TRAN_UNIT_CODE, I.UNIT_NAME AS TRAN_UNIT_NAME, A.TRAN_WAREH_ID, J.UNIT_NUM AS TRAN_WAREH_NUM, K.UNIT_NAME AS TRAN_WAREH_NAME,  A.TTL_QTY, A.TTL_BOX, A.REMARKS FROM (((((((((((GBA A LEFT OUTER JOIN SYS_UNIT B ON (A.DEST_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.DEST_UNIT_ID = C.OWNER_ID AND A.RCV_WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (A.TRAN_UNIT_ID =I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.TRAN_UNIT_ID = II.UNIT_ID AND A.DEST_UNIT_ID = II.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.TRAN_WAREH_ID = J.UNIT_ID AND A.TRAN_UNIT_ID = J.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT K ON (A.TRAN_WAREH_ID = K.UNIT_ID)) ";
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(
	    SysUserPaHome.class);
	
	StringBuffer where = new StringBuffer();
	
	//examine right
	VariantHolder<Object> granted = new VariantHolder<Object>();
	VariantHolder<Object> destUnitIdsHolder = new VariantHolder<Object>();
	
	// Uses the same REGULATION_INCOME_APPLICATION_VIEW right as list, but applies the permitted
	// ids to DEST_UNIT_ID.
	if (!userPaHome.examine(null,
	    "REGULATION_INCOME_APPLICATION_VIEW", (VariantHolder) granted, (VariantHolder) destUnitIdsHolder, errorHolder))
	    throw new Exception(errorHolder.value);
	
	if (!(Boolean)granted.value) {
	    BigDecimal[] destUnitIds = (BigDecimal[])destUnitIdsHolder.value;
	    if (where.length() > 0)
		where.append(" AND ");
	    StringBuffer ids = new StringBuffer();
	    for (int i = 0; i < destUnitIds.length; i++) {
		if (i > 0)
		    ids.append(",");
		ids.append(destUnitIds[i]);
	    }
	    where.append("(").append("A.DEST_UNIT_ID").append(" IN (").append(ids + "))");
	}
	
	NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
	// where starts empty, so the joining AND appears only when the permission filter was added.
	// Example: permitted ids 4 and 6 give (A.DEST_UNIT_ID IN (4,6)) AND A.DEST_UNIT_ID = :UNIT_ID
	// AND A.RIA_GEN = :RIA_GEN and the rest. A full grant starts the condition directly at
	// A.DEST_UNIT_ID.
	ProvideHelper.composeSql(stmt, sql, where.toString() +
	(where.length() > 0 ? " AND" : "") +
	" A.DEST_UNIT_ID = :UNIT_ID AND A.RIA_GEN = :RIA_GEN AND A.PROGRESS = :PROGRESS AND " +
	"A.CANCELLED = :CANCELLED",
	
	"", "", "A.GBA_NUM", params, fieldMap);
	
	// Parameters are bound after composeSql has prepared the statement. The values match the state
	// confirmCandidate later requires of the GBA.
	stmt.setBigDecimal("UNIT_ID", 
	    (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
	
	stmt.setString("RIA_GEN", "F");
	
	stmt.setString("PROGRESS", "CN");
	
	stmt.setString("CANCELLED", "F");
	ResultSet rs = stmt.executeQuery();

	RecordSetHelper.loadFromResultSet(rs, record);
	stmt.close();
	
	return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	return false;
    }
}
    
    /**
     * Saves client edits of a document at progress PG, optionally renaming it. newKey is the
     * target key, keyHolder.value, when set, is the current key, and the resulting key is left in
     * keyHolder. Status and generation fields are omitted from both the GBA and RIA saves, while
     * totals, operator fields and the source-unit involvement flags are recomputed as in add.
     */
    public boolean modify(Object newKey,
			  Object deltas,
			  VariantHolder<Object> keyHolder,
			  VariantHolder<Object> deltasHolder,
			  VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	DeltaRecordSet header = ((DeltaRecordSet[])deltas)[0];
	
	DeltaRecordSet product = ((DeltaRecordSet[])deltas)[1];
	DeltaRecordSet gbaBxi = ((DeltaRecordSet[])deltas)[2];

	BigDecimal updatedUnitId;
	String updatedRiaNum;
	BigDecimal srcUnitId;

	// Exactly one header record, in state 2, is accepted; anything else raises
	// IllegalArgumentException.
	if (!(header.recordCount() == 1 &&
	    header.getState(0) == 2))
	    throw new IllegalArgumentException();
	
	// Validate right
	srcUnitId = header.getNewRecord(0).getField("SRC_UNIT_ID").
	    getNumber();
	// Rights are checked against SRC_UNIT_ID in the new record, so a changed source unit must be
	// one the user may modify.
	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
	    validate(null,
	    "REGULATION_INCOME_APPLICATION_MODIFY", srcUnitId,
	    errorHolder))
	    throw new Exception(errorHolder.value);
	
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	SysParameterHome paramHome = WaiterFactory.getWaiter(
	    SysParameterHome.class);
	ResolveHelper helper = new ResolveHelper();
	helper.db = TxUnit.getConnection();
	
	// Renew key
	String newGbaNum = null;
	// newRiaNum is read before the branch because the GBA, ROA and RGA renames below need it.
	String newRiaNum = (String)((Object[])newKey)[1];
	// With no current key in keyHolder, newKey is taken as the key and nothing is renamed.
	if (keyHolder.value == null)
	    keyHolder.value = newKey;
	else {
	    BigDecimal unitId = (BigDecimal)((Object[])keyHolder.value)[0];
	    String riaNum = (String)((Object[])keyHolder.value)[1];
	    // A rename happens only when the unit id or the RIA number differs. The unit ids are
	    // compared with compareTo, so 7 and 7.0 count as equal.
	    if (((BigDecimal)((Object[])newKey)[0]).compareTo(unitId) != 0 ||
		!((String)((Object[])newKey)[1]).equals(riaNum)) {
		helper.table = "RIA";
		// changeKey on table RIA is called with the new key first and the current key second.
		helper.changeKey(newKey, keyHolder.value);
		// Under unique numbering, the GBA and its linked ROA and RGA carry the RIA number, so they
		// are re-keyed to the new number as well.
		if (BoolStr.getBoolean(paramHome.getValue(
			    "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
		    // rgaUnitId stays Global.UNKNOWN_ID unless the old header says an RGA was generated
		    // and a linked RGA row is found.
		    BigDecimal rgaUnitId = Global.UNKNOWN_ID;

		    boolean rgaGen = BoolStr.getBoolean((
			header.getOldRecord(0).getField("RGA_GEN").getString()));

		    if (rgaGen) {
			stmt.prepare("SELECT B.UNIT_ID FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
			stmt.setString("GBA_NUM", header.getOldRecord(0).
			    getField("GBA_NUM").getString());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
			    rgaUnitId = rs.getBigDecimal("UNIT_ID");
			    rs.close();
			}
		    }

		    helper.table = "GBA";

		    // The helper receives ROA, RGA, the line tables and the allocation tables as
		    // childTables for the GBA key change.
		    helper.childTables = new String [] {
			"ROA",
			"RGA",
			"GBA_DTL",
			"GBA_BXI",
			"GBA_DTL_ALLOC",
			"GBA_BXI_ALLOC"};		    

		    helper.changeKey(newRiaNum, riaNum);
		    newGbaNum = riaNum;
		    
		    // The ROA is keyed by the source unit and the number, so its rename keeps srcUnitId
		    // and swaps only the number. The RGA rename below does the same with rgaUnitId.
		    if (BoolStr.getBoolean((header.getOldRecord(0).
			getField("ROA_GEN").getString()))) {
			helper.table = "ROA";
			
			helper.changeKey(new Object[] { srcUnitId,
			    newRiaNum }, new Object[] {
			    srcUnitId, riaNum });
		    }
		    
		    if (rgaGen) {
			helper.table = "RGA";
			
			helper.changeKey(new Object[] { rgaUnitId,
			    newRiaNum }, new Object[] {
			rgaUnitId, riaNum });
		    }
		    
		}
	    }
	}

	// From here on, the key in keyHolder is the document's key, whether renamed or not.
	updatedUnitId = (BigDecimal)((Object[])keyHolder.value)[0];
	updatedRiaNum = (String)((Object[])keyHolder.value)[1];
	// Without a GBA rename, the GBA number is taken from the old header record, then written into
	// the new record so that the GBA save addresses that row.
	if (newGbaNum == null)
	    newGbaNum = header.getOldRecord(0).getField("GBA_NUM").getString();
	
	header.getNewRecord(0).getField("GBA_NUM").setString(newGbaNum);
	
	// Modify
	if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(updatedUnitId))
	    throw new IllegalArgumentException();
	// The guard runs after any key change, so it tests the RIA under its final key. Before it, the
	// key's unit must equal the session OWNER_ID by BigDecimal.equals, which, unlike compareTo,
	// also compares scale.
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("UNIT_ID",
	    updatedUnitId);
	stmt.setString("RIA_NUM", updatedRiaNum);
	stmt.setString("SUSPENDED",
	    "F");
	// A row count other than 1 aborts the edit, and the rollback also undoes any renames done
	// above.
	if (stmt.executeUpdate() != 1)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_MODIFIED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    updatedRiaNum));
	// Edits are allowed only while the GBA is at progress PG and not cancelled; a document at CN
	// must first go back through redo.
	stmt.prepare(
	    "UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
	stmt.setString("GBA_NUM", newGbaNum);
	stmt.setString("PROGRESS", "PG");
	stmt.setString("CANCELLED", "F");
	if (stmt.executeUpdate() != 1)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_MODIFIED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    updatedRiaNum));
	stmt.close();
	
	Date date = WaiterFactory.getWaiter(
	    SysInformationHome.class).now();
	if (header.getNewRecord(0).getField("DOC_DATE").isNull())
	    header.getNewRecord(0).getField("DOC_DATE").setDate(
		date);
	
	VariantHolder<Object> srcUnitInvdHolder = new VariantHolder<Object>();
	srcUnitInvdHolder.value = null;
	// Source-unit involvement is re-derived from the possibly changed SRC_UNIT_ID. When the unit
	// is not involved, the same "F" flags as in add are forced.
	boolean srcUnitInvd = WaiterFactory.getWaiter(
	    SysDomainHome.class).get(header.getNewRecord(0).getField("SRC_UNIT_ID").
	    getNumber(),
	    srcUnitInvdHolder,
	    errorHolder);
	header.getNewRecord(0).getField("SRC_UNIT_INVD").setString(
	    BoolStr.getString(srcUnitInvd));
	if (!srcUnitInvd) {
	    header.getNewRecord(0).getField("ROA_AUTO_GEN").
		setString("F");
	    
	    header.getNewRecord(0).getField("ROA_AUTO_CHK").
		setString("F");
	    header.getNewRecord(0).getField("ROQ_BND").
		setString("F");
	}
	// The editing user and time replace the operator fields; DOC_DATE is filled only when the
	// client left it empty.
	header.getNewRecord(0).getField("OPR_ID").setNumber(
	    (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
	    "USER_ID"));
	header.getNewRecord(0).getField("OPR_CODE").setString(
	    (String)WaiterFactory.getSession().getContext().getTopic(
	    "USER_CODE"));
	header.getNewRecord(0).getField("OPR_NAME").setString(
	    (String)WaiterFactory.getSession().getContext().getTopic(
	    "USER_NAME"));
	header.getNewRecord(0).getField("OP_TIME").setTimestamp(
		date);

	helper.table = "GBA";	
	helper.option = 1;
	HashMap<String, Object> masterKeyValues = new HashMap<String, Object>();

	masterKeyValues.put("GBA_NUM", newGbaNum);
	helper.foreignKeyValues = masterKeyValues;
	
	  // Besides CHKR_ID and CHK_TIME, every status and generation flag is omitted, so an edit
	  // cannot confirm, cancel, check, suspend or resume the document.
	  helper.omitFields = new String[] {
		    "CHKR_ID", "CHK_TIME", "RIA_AUTO_GEN",
		    "RIA_GEN",
		    "RGA_GEN",
		    "ROA_GEN",
		    "PROGRESS", "CANCELLED", "EFFECTIVE", "SUSPENDED", "CHECKED"};        

	helper.save((RecordSet)header);
	helper.table = "RIA";
	
	// The RIA save uses the possibly renamed unit and number as its foreign key values.
	masterKeyValues.clear();
	masterKeyValues.put("UNIT_ID", updatedUnitId);
	masterKeyValues.put("RIA_NUM", updatedRiaNum);
	
	helper.save((RecordSet)header);
	// Line saves and the total recomputation repeat add's steps, under the GBA number now in use.
	if (product.recordCount() > 0) {
	    helper.table = "GBA_DTL";
	    masterKeyValues.clear();
	    masterKeyValues.put("GBA_NUM", newGbaNum);
	    helper.save((RecordSet)product);
	    
	    ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
	    aggregates[0] = new ResolveHelper.Aggregate(0,
		"QTY",
		"TTL_QTY");
	    Object[] aggregateResults = helper.aggregate(aggregates,
		"GBA");
	    if (header.recordCount() == 1) {
		header.getNewRecord(0).
		    getField("TTL_QTY").
		    setNumber((BigDecimal)aggregateResults[0]);
	    }
	}
	if (gbaBxi.recordCount() > 0) {
	    helper.table = "GBA_BXI";
	    masterKeyValues.clear();
	    masterKeyValues.put("GBA_NUM", newGbaNum);
	    helper.listener = WaiterFactory.
		getWaiter(EigenStringHome.class).getResolveListener();
	    helper.save((RecordSet)gbaBxi);
	    helper.listener = null;
	    
	    ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
	    aggregates[0] = new ResolveHelper.Aggregate(0,
		"BOX",
		"TTL_BOX"); 
	    
	    Object[] aggregateResults = helper.aggregate(aggregates,
		"GBA");
	    if (header.recordCount() == 1) {
		header.getNewRecord(0).
		    getField("TTL_BOX").
		    setNumber((BigDecimal)aggregateResults[0]);
	    }
	}
	// The reply carries the saved header, product and box sets in the same order as the input
	// deltas.
	if (deltasHolder != null) {
	    DeltaRecordSet[] result = new DeltaRecordSet[] {
		new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
	    RecordSetHelper.saveToDeltaRecordSet((RecordSet)header,
		result[0]);
	    RecordSetHelper.saveToDeltaRecordSet((RecordSet)product,
		result[1]);
	    RecordSetHelper.saveToDeltaRecordSet((RecordSet)gbaBxi,
		result[2]);
	    
	    deltasHolder.value = result;
	}
	
	return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    public boolean redo(Object key,
			VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	// Only a non-suspended RIA can be redone.
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("SUSPENDED",
	    "F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_REDONE"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// The ROA outer join gives null ROA_NUM and ROA_UNIT_ID when no ROA exists. They are used only
	// when ROA_GEN and ROA_AUTO_GEN are both set.
	stmt.prepare(
	    "SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.BXI_ENABLED, B.DEST_UNIT_ID, B.ROA_GEN, B.ROA_AUTO_GEN, D.UNIT_ID AS ROA_UNIT_ID, D.ROA_NUM FROM ((RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN ROA D ON (A.GBA_NUM = D.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	
	ResultSet rs = stmt.executeQuery();
	rs.next();
	String gbaNum = rs.getString("GBA_NUM");
	String roaNum = rs.getString("ROA_NUM");
	
	// BXI_ENABLED decides below whether box allocation rows are deleted.
	boolean bxiEnabled = BoolStr.getBoolean(
	    				rs.getString("BXI_ENABLED"));
	
	BigDecimal roaUnitId = rs.getBigDecimal("ROA_UNIT_ID");
	boolean roaGen = BoolStr.getBoolean(rs.getString("ROA_GEN"));

	boolean roaAutoGen = BoolStr.getBoolean(
	    rs.getString("ROA_AUTO_GEN"));

	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	rs.close();
	
	//validate right
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	if (!userPaHome.validate(null,
	    "REGULATION_INCOME_APPLICATION_REDO", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	
	// Check doc status
	stmt.prepare(
	    "UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
	// PROGRESS must be exactly CN to go back to PG; any other progress, such as CI, matches no row
	// and fails.
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("PROGRESS", "CN");
	stmt.setString("CANCELLED", "F");
	stmt.setString("NEW_PROGRESS", "PG");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_REDONE"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));

	// An ROA is removed only when both flags are set; with ROA_AUTO_GEN unset, an existing ROA is
	// left in place.
	if (roaGen && roaAutoGen) {
	    boolean passkey = userPaHome.hasPasskey();
	    try {

		userPaHome.grantPasskey();
		
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
		if (!WaiterFactory.getWaiter(
		    RegulationOutgoApplicationHome.class).remove(new Object[] { roaUnitId,
		    roaNum },
		    errorHolder))
		    throw new Exception(errorHolder.value);
	    } finally {
		if (!passkey)
		    userPaHome.revokePasskey();
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	    }
	}
	// 判斷是否存在自動生成的rga
	stmt.prepare("SELECT B.RGA_NUM, B.UNIT_ID, A.RGA_GEN, A.RGA_AUTO_GEN FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
	stmt.setString("GBA_NUM", gbaNum);
	rs = stmt.executeQuery();
	// The RGA is looked up here because the first query did not join it. Only the first matching
	// row is used, and it is removed only when the GBA's RGA_GEN and RGA_AUTO_GEN are both set.
	if(rs.next()) {
		String rgaNum = rs.getString("RGA_NUM");
		BigDecimal rgaUnitId = rs.getBigDecimal("UNIT_ID");
		boolean rgaGen = BoolStr.getBoolean(rs.getString("RGA_GEN"));
		boolean rgaAutoGen = BoolStr.getBoolean(rs.getString("RGA_AUTO_GEN"));
		
		if (rgaGen && rgaAutoGen) {
			boolean passkey = userPaHome.hasPasskey();
			try {
				userPaHome.grantPasskey();
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rgaUnitId);
				if (!WaiterFactory.getWaiter(
					RegulationApplicationHome.class).remove(new Object[] { rgaUnitId,
							rgaNum },
							errorHolder))
					throw new Exception(errorHolder.value);
			} finally {
				if (!passkey)
					userPaHome.revokePasskey();
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
			}
		}
		
	}
	rs.close();
	// delete GbaDtlAlloc
	stmt.prepare(
	    "DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM");
	// Every GBA_DTL_ALLOC row of the GBA is deleted, whatever its contents.
	stmt.setString("GBA_NUM", gbaNum);
	stmt.executeUpdate();
	// delete GbaBxiAlloc
	if (bxiEnabled) {
	    // GBA_BXI_ALLOC rows are deleted only when box items are enabled on the GBA.
	    stmt.prepare(
		"DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM");
		stmt.setString("GBA_NUM", gbaNum);
		stmt.executeUpdate();
	} 

	stmt.close();

	// As in the other mutators, a supplied recordHolder is filled by reloading the document
	// through get.
	return recordHolder == null ? true :
	    WaiterFactory.getWaiter(
	    RegulationIncomeApplicationHome.class).get(key,
	    recordHolder,
	    errorHolder);
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    public boolean remove(Object key,
			  VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	// One guarded update checks both tables: the EXISTS subquery requires the linked GBA at
	// progress PG or CN and not cancelled, and exactly one row must match.
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = RIA.GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED)");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("PROG_1", "PG");
	stmt.setString("PROG_2", "CN");
	stmt.setString("SUSPENDED",
	    "F");
	stmt.setString("CANCELLED", "F");
	if (stmt.executeUpdate() != 1)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_DELETED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// The source unit's involvement flag is read as well, since the ROA is removed only when the
	// source unit is involved.
	stmt.prepare(
	    "SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.SRC_UNIT_INVD, B.ROA_GEN, B.ROA_AUTO_GEN, D.UNIT_ID AS ROA_UNIT_ID, D.ROA_NUM FROM ((RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN ROA D ON (A.GBA_NUM = D.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", 	riaNum);
	
	ResultSet rs = stmt.executeQuery();
	rs.next();
	String gbaNum = rs.getString("GBA_NUM");
	String roaNum = rs.getString("ROA_NUM");
	
	BigDecimal roaUnitId = rs.getBigDecimal("ROA_UNIT_ID");
	boolean srcUnitInvd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
	boolean roaGen = BoolStr.getBoolean(rs.getString("ROA_GEN"));
	boolean roaAutoGen = BoolStr.getBoolean(rs.getString("ROA_AUTO_GEN"));
	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	rs.close();
	
	//validate right
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	if (!userPaHome.validate(null,
	    "REGULATION_INCOME_APPLICATION_DELETE", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	
	// Delete master record
	stmt.prepare(
	    "DELETE FROM RIA WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM");
	// The RIA row is deleted first; a failure in any later step restores it through the rollback
	// in the catch block.
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.executeUpdate();
	
	// stmt1 is a second statement on the same connection, used for GBA writes while stmt keeps
	// serving the reads.
	NamedStatement stmt1 = new NamedStatement(TxUnit.getConnection());
	stmt1.prepare(
	    "UPDATE GBA SET RIA_GEN = :RIA_GEN WHERE GBA_NUM = :GBA_NUM");
	stmt1.setString("GBA_NUM", gbaNum);
	stmt1.setString("RIA_GEN", "F");
	// Resetting RIA_GEN to "F" puts the GBA back among the candidates listCandidate returns,
	// provided it is still at CN and not cancelled.
	stmt1.executeUpdate();
	
	if (srcUnitInvd && roaGen && roaAutoGen) {
	    boolean passkey = userPaHome.hasPasskey();
	    try {
		
		userPaHome.grantPasskey();
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
		if (!WaiterFactory.getWaiter(
		    RegulationOutgoApplicationHome.class).remove(new Object[] { roaUnitId,
		    roaNum }, errorHolder))
		    throw new Exception(errorHolder.value);
	    } finally {
		if (!passkey)
		    userPaHome.revokePasskey();
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	    }
	}
	
	// Check if there is an automatically generated RGA.
	stmt.prepare("SELECT B.RGA_NUM, B.UNIT_ID, A.RGA_GEN, A.RGA_AUTO_GEN FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
	// The RGA is found through GBA_NUM and removed under its own unit only when the GBA's RGA_GEN
	// and RGA_AUTO_GEN are both set.
	stmt.setString("GBA_NUM", gbaNum);

	rs = stmt.executeQuery();
	if(rs.next()) {
		String rgaNum = rs.getString("RGA_NUM");
		BigDecimal rgaUnitId = rs.getBigDecimal("UNIT_ID");
		boolean rgaAutoGen0 = BoolStr.getBoolean(rs.getString("RGA_AUTO_GEN"));
	
		if (BoolStr.getBoolean(rs.getString("RGA_GEN")) && 
				rgaAutoGen0) {
			boolean passkey = userPaHome.hasPasskey();
			try {

				userPaHome.grantPasskey();
				WaiterFactory.getSession().getContext().
					registerTopic("OWNER_ID", rgaUnitId);
				if (!WaiterFactory.getWaiter(
						RegulationApplicationHome.class).remove(new Object[] {
								rgaUnitId,
								rgaNum },
								errorHolder))
					throw new Exception(errorHolder.value);
			} finally {
				if (!passkey)
					userPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().
						registerTopic("OWNER_ID", unitId);
			}
		}
	}
		rs.close();

		// Delete master record in case it has no children.
		stmt.prepare(
		    "SELECT RGA_GEN, ROA_GEN FROM GBA WHERE GBA_NUM = :GBA_NUM");
		// The flags are read again here rather than reused, so whatever the removal calls above
		// left in GBA decides whether the GBA is deleted.
		stmt.setString("GBA_NUM", gbaNum);
		rs = stmt.executeQuery();
		if (rs.next()) {
			boolean rgaGen0 = BoolStr.getBoolean(rs.getString("RGA_GEN"));
			boolean roaGen0 = BoolStr.getBoolean(rs.getString("ROA_GEN"));
			
			// The GBA, with its GBA_DTL and GBA_BXI rows, is deleted only when neither RGA_GEN nor
			// ROA_GEN is set; otherwise it remains for the documents still linked to it.
			if (!rgaGen0 && !roaGen0) {
				stmt1.prepare(
						"DELETE FROM GBA WHERE GBA_NUM = :GBA_NUM");
				stmt1.setString("GBA_NUM", gbaNum);
				stmt1.executeUpdate();
				// Delete nested records
				stmt1.prepare(
					"DELETE FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM");
				stmt1.setString("GBA_NUM", gbaNum);
				stmt1.executeUpdate();
				
				stmt1.prepare(
						"DELETE FROM GBA_BXI WHERE GBA_NUM = :GBA_NUM");
				stmt1.setString("GBA_NUM",
						gbaNum);
				stmt1.executeUpdate();
			}
		}
		rs.close();

		stmt.close();
		
		stmt1.close();
		
		// Audit record
		Object[] serviceArgs = new Object[2];
		
		serviceArgs[0] = 
			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
		
		serviceArgs[1] = riaNum;
		
		WaiterFactory.getWaiter(SysAuditHome.class).
		audit(null,
			"REGULATION_INCOME_APPLICATION_DELETE",
			serviceArgs);
		
		// True is returned without reloading, since the document no longer exists.
		return true;
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Clears SUSPENDED on a suspended RIA and writes an audit entry. The flag is flipped before
     * the rights check, so a refusal is undone by the rollback in the catch block.
     */
    public boolean resume(Object key,
			  VariantHolder<Object> recordHolder,
			  VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	
	// Only SUSPENDED "T" matches, so resuming a document that is not suspended fails with the
	// not-resumable message.
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("SUSPENDED",
	    "T");
	stmt.setString("NEW_SUSPENDED",
	"F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_RESUMED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	stmt.prepare(
	    "SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	ResultSet rs = stmt.executeQuery();
	rs.next();
	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	rs.close();
	stmt.close();
	
	// Validate right
	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
	    validate(null,
	    "REGULATION_INCOME_APPLICATION_RESUME", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	// Audit record
	Object[] serviceArgs = new Object[2];
	
	// Audit arguments follow the same OWNER_CODE-then-RIA-number order as abolish and remove.
	serviceArgs[0] = 
	    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
	serviceArgs[1] = riaNum;
	WaiterFactory.getWaiter(SysAuditHome.class).
	    audit(null, "REGULATION_INCOME_APPLICATION_RESUME",
	    serviceArgs);
	
	return recordHolder == null ? true :
	    WaiterFactory.getWaiter(
	    RegulationIncomeApplicationHome.class).get(key,
	    recordHolder,
	    errorHolder);
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Sets SUSPENDED on the RIA, which blocks every operation whose guard requires SUSPENDED "F",
     * and writes an audit entry.
     */
    public boolean suspend(Object key,
			   VariantHolder<Object> recordHolder,
			   VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	// The EXISTS clause allows suspension only while the linked GBA is not cancelled and its
	// progress is not CL. An RIA that is already suspended matches no row and fails.
	stmt.prepare(
	    "UPDATE RIA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = RIA.GBA_NUM AND CANCELLED = :CANCELLED AND PROGRESS <> :PROGRESS)");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("SUSPENDED",
	    "F");
	stmt.setString("NEW_SUSPENDED",
	"T");
	stmt.setString("CANCELLED", "F");
	stmt.setString("PROGRESS", "CL");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_SUSPENDED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	// Only the source unit is read from this result. The rights check follows the update and
	// relies on the rollback to undo a refused suspension.
	stmt.prepare(
			    "SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM RIA A INNER JOIN GBA B ON(A.GBA_NUM = B.GBA_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
		
	ResultSet rs = stmt.executeQuery();
	rs.next();
	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	// Validate user's right.
	if (!WaiterFactory.getWaiter(SysUserPaHome.class).
	    validate(null,
	    "REGULATION_INCOME_APPLICATION_SUSPEND", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	stmt.close();
	
	// Audit record
	Object[] serviceArgs = new Object[2];
	
	serviceArgs[0] = 
	    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
	serviceArgs[1] = riaNum;
	WaiterFactory.getWaiter(SysAuditHome.class).
	    audit(null, "REGULATION_INCOME_APPLICATION_SUSPEND",
	    serviceArgs);
	
	return recordHolder == null ? true :
	    WaiterFactory.getWaiter(
	    RegulationIncomeApplicationHome.class).get(key,
	    recordHolder,
	    errorHolder);
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
    
    /**
     * Reverses check: it clears CHECKED, CHKR_ID and CHK_TIME on a non-suspended RIA, requires the
     * GBA at progress CI or CK and not cancelled, and then calls destinationUnitUnchecked on the
     * sales-side waiter for the GBA.
     */
    public boolean uncheck(Object key,
			   VariantHolder<Object> recordHolder,
			   VariantHolder<String> errorHolder)
	throws RemoteException {
    try {
	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
	
	String riaNum = (String)((Object[])key)[1];
	NamedStatement stmt =
	    new NamedStatement(TxUnit.getConnection());
	
	// An RIA that is not checked still matches as long as it is not suspended, so this update
	// alone does not require a prior check.
	stmt.prepare(
	    "UPDATE RIA SET CHECKED = :CHECKED, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND RIA_NUM = :RIA_NUM AND SUSPENDED = :SUSPENDED");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	stmt.setString("CHECKED",
	    "F");
	stmt.setString("SUSPENDED",
	    "F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_UNCHECKED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	
	stmt.prepare(
	    "SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (RIA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RIA_NUM = :RIA_NUM");
	stmt.setBigDecimal("UNIT_ID", unitId);
	stmt.setString("RIA_NUM", riaNum);
	ResultSet rs = stmt.executeQuery();
	rs.next();
	String gbaNum = rs.getString("GBA_NUM");
	
	BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
	
	rs.close();
	
	// Validate user's right.
	SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	
	if (!userPaHome.validate(null,
	    "REGULATION_INCOME_APPLICATION_UNCHECK", srcUnitId, errorHolder))
	    throw new Exception(errorHolder.value);
	
	// Check doc status
	stmt.prepare(
	    "UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
	// Unlike check, which accepts CN or CI, uncheck accepts CI or CK, so a GBA still at CN cannot
	// be unchecked.
	stmt.setString("GBA_NUM", gbaNum);
	stmt.setString("PROG_1", "CI");
	stmt.setString("PROG_2", "CK");
	stmt.setString("CANCELLED", "F");
	if (stmt.executeUpdate() == 0)
	    throw new IllogicException(MessageFormat.format(
	    DataModel.getDefault().getSentence(
	    "MSG_DOC_CAN_NOT_BE_UNCHECKED"), 
	    DataModel.getDefault().getCaption("RIA"), 
	    riaNum));
	stmt.close();
	
	// The sales-side waiter is informed after the local status test; its failure rolls back the
	// cleared check fields.
	if (!WaiterFactory.getWaiter(
	    RegulationApplicationHome.class).destinationUnitUnchecked(gbaNum,
	    errorHolder))
	    throw new Exception(errorHolder.value);
	
	return recordHolder == null ? true : WaiterFactory.getWaiter(
	    RegulationIncomeApplicationHome.class).get(key, recordHolder, errorHolder);
    } catch (Exception e) {
	ExceptionFormat.format(e, errorHolder);
	TxUnit.setRollback();
	return false;
    }
}
}
