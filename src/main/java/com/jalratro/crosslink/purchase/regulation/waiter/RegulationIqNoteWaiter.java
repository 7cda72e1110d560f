/*
 * Reads and writes a note kept in RIQ, with its lines in RIQ_DTL and RIQ_BXI. It can return the
 * column layout, one note, or a filtered list, and it adds and changes notes and moves them
 * through their states. Every key is an Object[] of owner unit id and RIQ_NUM, and every
 * record-set array keeps header, detail and bxi at indexes 0, 1 and 2. Each state change runs a
 * guard UPDATE that changes no data but matches only a note in the required state, then checks the
 * user's right, then applies the real UPDATE. PROGRESS goes PG to CN on confirm, CN to CK on check
 * and CK to CL on close, and redo, uncheck and reuse step back. Failures become text in
 * errorHolder, and failed writes mark the transaction for rollback.
 */
package com.jalratro.crosslink.purchase.regulation.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIqNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state. Every call works through the transaction connection from TxUnit and the
 * session context topics OWNER_ID, USER_ID, USER_NUMBER, USER_NAME and OWNER_CODE. Because of
 * that, the methods can be called in any order on any instance.
 */
public class RegulationIqNoteWaiter implements RegulationIqNoteHome {
	/**
	 * Base SELECT for note headers, with no WHERE clause; each caller appends its own condition.
	 * RIQ is inner-joined to SYS_UNIT B on the owner, so a note whose unit row is missing never
	 * comes back. The receiving warehouse (C, D), operator (I, J) and checker (K, L) are outer
	 * joins, so their columns are null when nothing matches. list maps filter fields to these
	 * exact aliases, so renaming an alias here means changing that map too.
	 */
	private static final String headerQuery =
			"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.RIQ_NUM, A.DOC_DATE, "
					+ "A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, "
					+ "A.RIQ_TYPE, A.EFF_DATE, A.EXPD_DATE, A.BXI_ENABLED, A.TTL_QTY, "
					+ "A.TTL_BOX, A.TTL_FRZ_QTY, A.TTL_FRZ_BOX, A.TTL_ALLOC_QTY, "
					+ "A.TTL_ALLOC_BOX, A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, "
	        +	"L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.OP_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
					+ "FROM (((((((RIQ A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
	    	+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.RCV_WAREH_ID = C.UNIT_ID)) "
	    	+ "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) "
	    	+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "
	    	+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
	    	+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
	    	+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
					;
	/**
	 * Base SELECT for note lines. PRODUCT C and PROD_CLS D are both inner joins, so a line whose
	 * product or class row is missing drops out of the result. get passes alias D to
	 * DocProductClassSQLExtender as the PROD_CLS alias, so D must keep naming that table.
	 */
	private static final String detailQuery =
			"SELECT A.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, "
					+ "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, "
					+ "D.SPEC_GRP_ID, C.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.FRZ_QTY, A.QTY, A.ALLOC_QTY, A.REMARKS "
					+ "FROM ((RIQ_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
					+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
					;
	/**
	 * Base SELECT for bxi rows. PROD_CLS C is an inner join, and SAT E and manufacturer unit F are
	 * outer joins. get passes C to the extender as the PROD_CLS alias. Unit G is joined on the
	 * number that follows the first '@' in EGN_STR, and on NULL when there is no '@'. For example,
	 * EGN_STR "X@12" has '@' at position 2, the substring from position 3 is "12", and G is unit
	 * 12. With no '@', the BXI_UNIT columns stay null.
	 */
	private static final String bxiQuery =
			"SELECT A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, "
					+ " C.MFR_ID, F.UNIT_CODE AS MFR_CODE, F.UNIT_NAME AS MFR_NAME, "
					+ " A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, A.SAT_ID, E.SAT_NUM, A.UNIT_QTY, A.BOX, A.FRZ_BOX, A.ALLOC_BOX, "
					+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, A.REMARKS "
					+ "FROM ((((RIQ_BXI A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT F ON (C.MFR_ID = F.UNIT_ID))  "
					+ "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
					;


	/**
	 * Fills the header, detail and bxi sets with the columns of the three base queries but no
	 * rows. Appending "WHERE 1 = 2" makes each query match nothing, so loading its result brings
	 * only the column layout. When setsHolder.value is null, three new TransientRecordSets are
	 * created; otherwise it must already be a RecordSet array of at least three. Any failure is
	 * formatted into errorHolder and reported as false.
	 */
	public boolean getStructure(VariantHolder<Object> setsHolder, VariantHolder<String> errorHolder)
			throws RemoteException
	{
		try {
			if (setsHolder.value == null)
				setsHolder.value = new RecordSet[] {
						new TransientRecordSet(), // header
						new TransientRecordSet(), // detail
						new TransientRecordSet() };  //bxi
			// Index 0 is header, 1 is detail and 2 is bxi. get, add and modify use the same order,
			// so the sets must not be reordered.
			RecordSet header = ((RecordSet[])setsHolder.value) [0];
			RecordSet detail = ((RecordSet[])setsHolder.value) [1];
			RecordSet bxi = ((RecordSet[])setsHolder.value) [2];
            
			// One statement is reused for all three queries by preparing it again each time.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement.prepare(headerQuery + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), header);

			statement.prepare(detailQuery + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);


			statement.prepare(bxiQuery + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxi);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}

		return true;
	}

	/**
	 * Loads one note by key {unit id, RIQ_NUM} into the three sets in setsHolder. When setsHolder
	 * is null, it only tests whether the header exists. The result is true only when the header
	 * row is found; detail and bxi are loaded either way. On a miss, errorHolder gets
	 * MSG_UNKNOWN_OBJECT filled with the number. The state-change methods call this after their
	 * update to return the refreshed note.
	 */
	public boolean get(Object key, VariantHolder<Object> setsHolder,
											VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
 	                // The key must be an Object[] with a BigDecimal at 0 and a String at 1. Any
 	                // other shape fails the cast, which the catch reports as false.
 	                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                    	    String riqNum = (String)((Object[])key)[1];
            // Sets are created only when the caller passed a holder with no value; a holder that
            // already has an array is filled in place.
            if (setsHolder != null && setsHolder.value == null) {
             setsHolder.value = new RecordSet[] {
                    new TransientRecordSet(),  //header
                    new TransientRecordSet(),  //detail
                    new TransientRecordSet()   //bxi
             };
             }
			// With a null setsHolder all three sets stay null, so the detail and bxi branches
			// below are skipped entirely.
			RecordSet header = setsHolder != null? ((RecordSet[])setsHolder.value)[0] : null;
			RecordSet detail = setsHolder != null? ((RecordSet[])setsHolder.value)[1] : null;
			RecordSet bxi = setsHolder != null? ((RecordSet[])setsHolder.value)[2] : null;

			int no = 0;
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(headerQuery +
             " WHERE A.UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RIQ_NUM", riqNum);
            ResultSet rs = statement.executeQuery();
            boolean okay;
            // With a header set, success means at least one row was loaded. Without one, rs.next()
            // on the raw result only tests existence. For example, a null setsHolder and the key
            // of a missing note give rs.next() false, so okay is false.
            if (header != null) {
                RecordSetHelper.loadFromResultSet(rs, header);
                okay = header.recordCount() > 0;
            } else
                okay = rs.next();
            if (detail != null) {
                // The detail SQL is first passed through DocProductClassSQLExtender with the "RIQ"
                // formula and alias D, and only then is the WHERE clause appended. UNIT_ID and
                // RIQ_NUM are bound again after this prepare because it sets up new SQL.
                statement.prepare(
                        DocProductClassSQLExtender.extend(
                                DocProductClassSQLExtender.getFormula("RIQ"), detailQuery, "D") +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.RIQ_NUM = :RIQ_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("RIQ_NUM", riqNum);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
            }
				if (bxi != null) {
					// Same as detail, but the bxi query uses alias C for PROD_CLS.
					statement.prepare(
							DocProductClassSQLExtender.extend(
									DocProductClassSQLExtender.getFormula("RIQ"), bxiQuery, "C") +
									" WHERE A.UNIT_ID = :UNIT_ID AND A.RIQ_NUM = :RIQ_NUM");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RIQ_NUM", riqNum);
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxi);
				}
            // The message is set only on the not-found path. Lines already loaded into detail and
            // bxi stay in the sets even then.
            if (!okay)
                errorHolder.value = MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        riqNum);
            statement.close();
			return okay;
		} 
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Loads the note headers that match the client filter key into the record set already held in
	 * resultHolder.value. It requires the PURCHASE.REGULATION attribute and the
	 * REGULATION_IQ_NOTE_VIEW right for the session owner. Rows are limited to that owner and,
	 * when the user has a starting date, to notes dated on or after it.
	 */
	public boolean list(Object key, VariantHolder<Object> resultHolder,
											 VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("PURCHASE.REGULATION");
			
           
                       RecordSet result = (RecordSet)resultHolder.value;
            // Maps each column label of headerQuery to the alias-qualified expression behind it,
            // and composeSql uses it to turn the key into SQL. For example, RCV_WAREH_NUM maps to
            // C.UNIT_NUM, because a WHERE clause cannot refer to a SELECT alias.
            HashMap map = new HashMap();
            map.put("UNIT_ID", "A.UNIT_ID");
            map.put("UNIT_CODE", "B.UNIT_CODE");
            map.put("UNIT_NAME", "B.UNIT_NAME");
            map.put("RIQ_NUM", "A.RIQ_NUM");
            map.put("DOC_DATE", "A.DOC_DATE");
            map.put("RIQ_TYPE", "A.RIQ_TYPE");
            map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            map.put("RCV_WAREH_NUM", "C.UNIT_NUM");
            map.put("RCV_WAREH_NAME", "D.UNIT_NAME");
            map.put("EFF_DATE", "A.EFF_DATE");
            map.put("EXPD_DATE", "A.EXPD_DATE");
            map.put("BXI_ENABLED", "A.BXI_ENABLED");
            map.put("TTL_QTY", "A.TTL_QTY");
            map.put("TTL_BOX", "A.TTL_BOX");
            map.put("TTL_FRZ_QTY", "A.TTL_FRZ_QTY");
            map.put("TTL_FRZ_BOX", "A.TTL_FRZ_BOX");
            map.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
            map.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
            map.put("OPR_ID", "A.OPR_ID");
            map.put("OPR_NUM", "I.PRSNL_NUM");
            map.put("OPR_NAME", "J.FULL_NAME");
            map.put("OP_TIME", "A.OP_TIME");
            map.put("EFFECTIVE", "A.EFFECTIVE");
            map.put("PROGRESS", "A.PROGRESS");
            map.put("CANCELLED", "A.CANCELLED");
            map.put("REMARKS", "A.REMARKS");
            map.put("CHKR_ID", "A.CHKR_ID");
            map.put("CHKR_NUM", "K.PRSNL_NUM");
            map.put("CHKR_NAME", "L.FULL_NAME");
            map.put("CHK_TIME", "A.CHK_TIME");
            map.put("SUSPENDED", "A.SUSPENDED");
            // Fixed condition that every listing gets. Its :UNIT_ID is bound to the session owner
            // after composeSql, so the rows always belong to that owner.
            StringBuffer fc = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Unlike the write methods, the right is checked against the session owner id, not
            // Global.UNKNOWN_ID. On failure, validate's text in errorHolder becomes the exception
            // message that the catch formats.
            if (!userPa.validate(null, "REGULATION_IQ_NOTE_VIEW", ownerId, errorHolder))
                throw new Exception(errorHolder.value);
            VariantHolder sdh = new VariantHolder();
            // getStartingDate leaves either a Date or null in sdh; null means no lower date bound
            // is added.
            if (!userPa.getStartingDate(null, sdh, errorHolder))
                throw new Exception(errorHolder.value);
            if (sdh.value != null) {
                if (fc.length() > 0)
                    fc.append(" AND ");
                // The starting date is written into the SQL as eight-digit year-month-day text
                // inside $STRTODATE$, rather than bound as a parameter.
                fc.append("(A.DOC_DATE >= $STRTODATE$('").
                        append((new SimpleDateFormat("yyyyMMdd")).format((Date)sdh.value)).
                        append("'))"); 
            }
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // composeSql combines headerQuery, the fixed condition, the client key and the name
            // map into the statement it is handed.
            ProvideHelper.composeSql(statement,
            		headerQuery  
            		,
                    fc.toString(), "", "", "A.RIQ_NUM",
                    key, map);
            // UNIT_ID can be bound only after composeSql has placed the SQL, including :UNIT_ID,
            // into the statement.
            statement.setBigDecimal("UNIT_ID", ownerId);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),result);
            statement.close();

			return true;
		} 
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Inserts a new note from deltas ordered header, detail, bxi. The owner always comes from the
	 * session, and RIQ_NUM comes from riqKey or from the number fetcher. The header is written
	 * with forced defaults, then the lines; the header's quantity and box totals are then
	 * recomputed from the lines. The new key goes to keyHolder, and fresh header and detail deltas
	 * go to setsHolder.
	 */
	public boolean add(Object riqKey, Object deltas,
										VariantHolder<Object> keyHolder,
										VariantHolder<Object> setsHolder,
										VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			// deltas must be a DeltaRecordSet array of at least three; a wrong shape fails the
			// cast and is reported as false.
			DeltaRecordSet header =	((DeltaRecordSet[])deltas)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[])deltas)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[])deltas)[2];
			
			// The header must hold exactly one record in state 1; modify makes the same check with
			// state 2. Two headers, or a header in any other state, raise
			// IllegalArgumentException, which the catch formats.
			if (header.recordCount() != 1 || header.getState(0) != 1)
				throw new IllegalArgumentException();
				//Determine and acquire the key
						 BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
                                    getTopic("OWNER_ID");
						// The right is checked against Global.UNKNOWN_ID, not the owner; the other
						// write and state methods do the same.
						String riqNum = null;
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "REGULATION_IQ_NOTE_ADD", Global.UNKNOWN_ID, errorHolder)) {
                 throw new Exception(errorHolder.value);
                }
            // With no riqKey, or a null number in it, the next "RIQ_NUM" value is fetched for the
            // owner. Otherwise the client's number is used. The unit id at riqKey[0] is never
            // read: for {5, "A1"} the note still goes to the session owner, numbered "A1".
            if (riqKey == null || ((Object[])riqKey)[1] == null)
                riqNum = (String)WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(
                                          "RIQ_NUM", ownerId, 1);
            else
                riqNum = (String)((Object[])riqKey)[1];
            // The key is put into keyHolder before any write. If a later step fails, the holder
            // still has it, but the method returns false.
            keyHolder.value = new Object[] {ownerId, riqNum};

				 // A single now value serves both the DOC_DATE default and OP_TIME, so the two
				 // match.
				 Date now = WaiterFactory.getWaiter(SysInformationHome.class).
										 now();
             //fill in the default values
             // DOC_DATE defaults to now when it is not given
             if (header.getNewRecord(0).getField("DOC_DATE").isNull())
                 header.getNewRecord(0).getField("DOC_DATE").setDate(now);
                 
             // Client totals are discarded. A total stays zero when its line set has no records;
             // otherwise it is overwritten by the aggregates below.
             header.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
             header.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
             header.getNewRecord(0).getField("TTL_FRZ_QTY").setNumber(BigDecimal.ZERO);
             header.getNewRecord(0).getField("TTL_FRZ_BOX").setNumber(BigDecimal.ZERO);
             header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(BigDecimal.ZERO);
             header.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(BigDecimal.ZERO);
             
            // Operator number, name and id always come from the session user, whatever the client
            // sent.
            header.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                      WaiterFactory.getSession().getContext().getTopic("USER_ID"));
                      
            header.getNewRecord(0).getField("OPR_NUM").setString((String)
                      WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
           
            header.getNewRecord(0).getField("OPR_NAME").setString((String)
                      WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            
            // Starting flags are not effective, not suspended, PROGRESS PG and not cancelled. This
            // is the state that the modify, remove, confirm and abolish guards look for.
            header.getNewRecord(0).getField("EFFECTIVE").setString("F");
            header.getNewRecord(0).getField("SUSPENDED").setString("F");
            header.getNewRecord(0).getField("PROGRESS").setString("PG");
            header.getNewRecord(0).getField("CANCELLED").setString("F");
            
         
            // One ResolveHelper writes the header, detail and bxi in turn. Its table, foreign keys
            // and listener are switched between saves, while omitFields set below stays in force
            // for all three.
            ResolveHelper rh = new ResolveHelper();
            
            rh.db = TxUnit.getConnection();
            
			// fk holds this note's UNIT_ID and RIQ_NUM and is handed to each save as
			// foreignKeyValues.
			HashMap fk= new HashMap();
            fk.put("UNIT_ID", ownerId);
            fk.put("RIQ_NUM", riqNum);
            rh.foreignKeyValues = fk;
                rh.table = "RIQ";
                rh.option = 1;
            // CHKR_ID and CHK_TIME are left out of the header write. They are set only by check
            // and cleared only by uncheck.
            rh.omitFields = new String[]{
                             "CHKR_ID",
                             "CHK_TIME"};
			// The header is saved first so the RIQ row exists before its child rows are written.
			rh.save(header);
            // Skipped when the client sent no lines, which leaves the quantity totals at zero.
            if (detail.recordCount() > 0) {
                    rh.table = "RIQ_DTL";
                    // The same map object is cleared and refilled with the same key, then assigned
                    // again.
                    fk.clear();
                    fk.put("UNIT_ID", ownerId);
	            fk.put("RIQ_NUM", riqNum);
	            rh.foreignKeyValues = fk;
                    rh.save(detail);

                    // rh.aggregate returns one value per Aggregate, in the order of ags. That is
                    // why values[0], values[1] and values[2] go to TTL_QTY, TTL_FRZ_QTY and
                    // TTL_ALLOC_QTY. They are written into the header's new record so the returned
                    // header delta carries them.
                    ResolveHelper.Aggregate ags[] = new ResolveHelper.Aggregate[3];
                    ags[0] = new ResolveHelper.Aggregate(0,
                                "QTY",
                                "TTL_QTY");
                    ags[1] = new ResolveHelper.Aggregate(0,
                                "FRZ_QTY",
                                "TTL_FRZ_QTY");
                    ags[2] = new ResolveHelper.Aggregate(0,
                                "ALLOC_QTY",
                                "TTL_ALLOC_QTY");
                    Object[] values = rh.aggregate(ags, "RIQ");
                    // The entry check already guarantees one header record here.
                    if (header.recordCount() == 1) {
                        header.getNewRecord(0).getField("TTL_QTY").
                                setNumber((BigDecimal)values[0]);
                        header.getNewRecord(0).getField("TTL_FRZ_QTY").
                                setNumber((BigDecimal)values[1]);
                        header.getNewRecord(0).getField("TTL_ALLOC_QTY").
                                setNumber((BigDecimal)values[2]);
                    }
            }

			if ( bxi.recordCount() > 0 ) {
				rh.table = "RIQ_BXI";
				fk.clear();
				fk.put("UNIT_ID", ownerId);
				fk.put("RIQ_NUM", riqNum);
				rh.foreignKeyValues = fk;
				// The EigenStringHome listener applies only while bxi rows are saved. Resetting it
				// to null keeps it out of any later save through this helper.
				rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).
						getResolveListener();
				rh.save(bxi);
				rh.listener = null;
				// Box totals follow the same pattern as the line quantities: BOX, FRZ_BOX and
				// ALLOC_BOX feed TTL_BOX, TTL_FRZ_BOX and TTL_ALLOC_BOX, in that order.
				ResolveHelper.Aggregate ags[] = new ResolveHelper.Aggregate[3];
				ags[0] = new ResolveHelper.Aggregate(0,
						"BOX",
						"TTL_BOX");
				ags[1] = new ResolveHelper.Aggregate(0,
						"FRZ_BOX",
						"TTL_FRZ_BOX");
				ags[2] = new ResolveHelper.Aggregate(0,
						"ALLOC_BOX",
						"TTL_ALLOC_BOX");
				Object[] values = rh.aggregate(ags, "RIQ");
				if (header.recordCount() == 1) {
					header.getNewRecord(0).getField("TTL_BOX").
							setNumber((BigDecimal)values[0]);
					header.getNewRecord(0).getField("TTL_FRZ_BOX").
							setNumber((BigDecimal)values[1]);
					header.getNewRecord(0).getField("TTL_ALLOC_BOX").
							setNumber((BigDecimal)values[2]);
				}
			}

			 //Create the return record sets
            DeltaRecordSet deltaRecsets[] = new DeltaRecordSet[] {
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                    new DeltaRecordSet()};
            // The header (now carrying totals) and the detail are copied into fresh deltas. The
            // third, bxi, is returned as an empty DeltaRecordSet.
            RecordSetHelper.saveToDeltaRecordSet(header, deltaRecsets[0]);

                RecordSetHelper.saveToDeltaRecordSet(detail, deltaRecsets[1]);

			setsHolder.value = deltaRecsets;

			return true;
		} 
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Marks the shared transaction for rollback, so the header and line writes made before
			// the failure are not committed with it.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Saves client changes to an existing note and renames it first if keyHolder holds a different
	 * key. The header must be one record in state 2, the unit must be the session owner, and the
	 * note must be PG, not suspended and not cancelled. Status and checker fields cannot be
	 * changed through this method. Totals are recomputed only for line sets that have records.
	 */
	public boolean modify(Object oldKey, Object deltas,
											 VariantHolder<Object> keyHolder,
											 VariantHolder<Object> setsHolder,
											 VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			// Same header, detail, bxi order as add.
			DeltaRecordSet header =	((DeltaRecordSet[])deltas)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[])deltas)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[])deltas)[2];
			
			if (header.recordCount() != 1 || header.getState(0) != 2)
				throw new IllegalArgumentException();
             // One helper serves the rename, the header save and both line saves, with its
             // settings switched between uses.
             ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
        	// With no new key, oldKey is kept and no rename happens. Otherwise unit ids are
        	// compared with compareTo, so 5 and 5.00 count as the same, and numbers with equals.
        	// For example, oldKey {5,"A1"} and new key {5,"A2"} make changeKey move RIQ and its
        	// RIQ_DTL and RIQ_BXI rows to "A2".
        	if (keyHolder.value ==null) 
        		keyHolder.value = oldKey;
       		else {
                       BigDecimal unitId = (BigDecimal)((Object[])keyHolder.value)[0];
             String riqNum = (String)((Object[])keyHolder.value)[1];
			if ((((BigDecimal)((Object[])oldKey)[0]).compareTo(unitId) != 0) ||
            !(((String)((Object[])oldKey)[1]).equals(riqNum))) {
                            rh.table = "RIQ";
                            rh.childTables = new String[]{"RIQ_DTL",
                                            "RIQ_BXI"};
                            rh.changeKey(oldKey, keyHolder.value);
                            // The child table list is cleared so that later saves through this
                            // helper do not carry it.
                            rh.childTables = null;
                            }
			}
			                // The unit and number are read again from keyHolder, so everything
			                // below uses the new key. The owner test uses equals, which for
			                // BigDecimal also compares scale: 5 and 5.00 differ here, although
			                // compareTo above treats them as equal. This test runs after any
			                // rename.
			                BigDecimal unitId = (BigDecimal)((Object[])keyHolder.value)[0];
                        String riqNum = (String)((Object[])keyHolder.value)[1];
                        if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                                    equals(unitId))
                            throw new IllegalArgumentException();
            //check user authorities
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                                 validate(null, "REGULATION_IQ_NOTE_MODIFY", Global.UNKNOWN_ID, errorHolder))
                            	 throw new Exception(errorHolder.value);
            //Update where conditions ensure that the document is PG and not suspended
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Guard update: SUSPENDED = SUSPENDED changes no data, and the matched row count shows
            // whether the note is PG, not suspended and not cancelled. Requiring exactly 1 rejects
            // both a missing note and duplicate rows. In most databases the update also locks the
            // row until the transaction ends, so a concurrent state change waits.
            ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("RIQ"),
                        riqNum));
            //Update fields
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).
										 now();

			// DOC_DATE falls back to now only when it is null; a date the client sent is kept.
			if(header.getNewRecord(0).getField("DOC_DATE").isNull())
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);
						
            //operator and operation time
            header.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                      WaiterFactory.getSession().getContext().getTopic("USER_ID"));
                      
            header.getNewRecord(0).getField("OPR_NUM").setString((String)
                      WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
           
            header.getNewRecord(0).getField("OPR_NAME").setString((String)
                      WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

            // OP_TIME is restamped on every modify, together with the operator fields above.
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            //Update the data base --header
            rh.table = "RIQ";
            HashMap fk = new HashMap();//Parent relationship
            fk.put("UNIT_ID", unitId);
            fk.put("RIQ_NUM", riqNum);
                rh.option = 1;
            rh.foreignKeyValues = fk;
            // Beyond the checker fields, PROGRESS, EFFECTIVE, SUSPENDED and CANCELLED are also
            // excluded. The flags can therefore change only through the state methods, never
            // through a header edit.
            rh.omitFields = new String[]{
                             "CHKR_ID",
                             "CHK_TIME",
                             "PROGRESS",
                             "EFFECTIVE",
                             "SUSPENDED",
                             "CANCELLED",
                             };

            rh.save(header);
            // With no detail deltas, the quantity totals are not recalculated, and the header
            // keeps whatever values its delta carries.
            if (detail.recordCount() > 0) {
                    rh.table = "RIQ_DTL";
                    fk.clear();
                    fk.put("UNIT_ID", unitId);
	            fk.put("RIQ_NUM", riqNum);
	                rh.foreignKeyValues = fk;
                    rh.save(detail);

                    ResolveHelper.Aggregate ags[] = new ResolveHelper.Aggregate[3];
                    ags[0] = new ResolveHelper.Aggregate(0,
                                "QTY",
                                "TTL_QTY");
                    ags[1] = new ResolveHelper.Aggregate(0,
                                "FRZ_QTY",
                                "TTL_FRZ_QTY");
                    ags[2] = new ResolveHelper.Aggregate(0,
                                "ALLOC_QTY",
                                "TTL_ALLOC_QTY");
                    // Same aggregate order as in add: values map to TTL_QTY, TTL_FRZ_QTY and
                    // TTL_ALLOC_QTY.
                    Object[] values = rh.aggregate(ags, "RIQ");
                    if (header.recordCount() == 1) {
                        header.getNewRecord(0).getField("TTL_QTY").
                                setNumber((BigDecimal)values[0]);
                        header.getNewRecord(0).getField("TTL_FRZ_QTY").
                                setNumber((BigDecimal)values[1]);
                        header.getNewRecord(0).getField("TTL_ALLOC_QTY").
                                setNumber((BigDecimal)values[2]);
                    }
            }

			// bxi rows are saved with the EigenStringHome listener, which is cleared right after,
			// and then the box totals are recomputed, as in add.
			if ( bxi.recordCount() > 0 ) {
				rh.table = "RIQ_BXI";
				fk.clear();
				fk.put("UNIT_ID", unitId);
				fk.put("RIQ_NUM", riqNum);
				rh.foreignKeyValues = fk;
				rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).
						getResolveListener();
				rh.save(bxi);
				rh.listener = null;
				ResolveHelper.Aggregate ags[] = new ResolveHelper.Aggregate[3];
				ags[0] = new ResolveHelper.Aggregate(0,
						"BOX",
						"TTL_BOX");
				ags[1] = new ResolveHelper.Aggregate(0,
						"FRZ_BOX",
						"TTL_FRZ_BOX");
				ags[2] = new ResolveHelper.Aggregate(0,
						"ALLOC_BOX",
						"TTL_ALLOC_BOX");
				Object[] values = rh.aggregate(ags, "RIQ");
				if (header.recordCount() == 1) {
					header.getNewRecord(0).getField("TTL_BOX").
							setNumber((BigDecimal)values[0]);
					header.getNewRecord(0).getField("TTL_FRZ_BOX").
							setNumber((BigDecimal)values[1]);
					header.getNewRecord(0).getField("TTL_ALLOC_BOX").
							setNumber((BigDecimal)values[2]);
				}
			}

			 //Create the return record set
             DeltaRecordSet deltaRecsets[] = new DeltaRecordSet[] {
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                    new DeltaRecordSet()};
            // As in add, the returned array has header and detail, and an empty bxi set.
            RecordSetHelper.saveToDeltaRecordSet(header, deltaRecsets[0]);

                RecordSetHelper.saveToDeltaRecordSet(detail, deltaRecsets[1]);

			setsHolder.value = deltaRecsets;

			return true;
		} 
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a note that is PG or CN, not suspended and not cancelled. The order is state guard,
	 * then the REGULATION_IQ_NOTE_DELETE right, then removeByKey on RIQ, then an audit entry with
	 * the owner code and number.
	 */
	public boolean remove(Object key, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                String riqNum = (String)((Object[])key)[1];
            //Update where conditions ensure that the document is PG or CN and not suspended
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // A note that is CK or CL matches no row here and cannot be deleted. Requiring exactly
            // one match also rejects a missing note.
            ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS1", "PG");
            ns.setString("PROGRESS2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("RIQ"),
                        riqNum));
            // The right is checked after the guard, so a note in the wrong state reports the state
            // message even to a user without the right.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                                 validate(null, "REGULATION_IQ_NOTE_DELETE", Global.UNKNOWN_ID,
                                          errorHolder))
                            	 throw new Exception(errorHolder.value);
                ResolveHelper rh = new ResolveHelper();
            
            rh.db = TxUnit.getConnection();
			rh.table = "RIQ";
			rh.removeByKey(key);
                // Audit parameters are the session OWNER_CODE followed by the note number.
                Object[] params = new Object[] {
                        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                                riqNum};
                WaiterFactory.getWaiter(SysAuditHome.class).audit(
                                     null,
                              "REGULATION_IQ_NOTE_DELETE", params);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a note from PG to CN. The steps run in order: state guard, right, read BXI_ENABLED,
	 * optional removal of zero lines, optional empty-note check, progress update, optional
	 * bxi-against-detail check, broadcast, and reload when resultHolder is given. Any exception
	 * rolls the whole confirm back.
	 */
	public boolean confirm(Object key, VariantHolder<Object> resultHolder,
											VariantHolder<String> errorHolder)
            throws RemoteException {
		try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                        String riqNum = (String)((Object[])key)[1];
            //Update where conditions ensure that the document is PG and not suspended
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            // Unlike modify's guard, this one accepts any nonzero count; only a note with no match
            // is refused.
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("RIQ"),
                        riqNum));
			// System parameters are fetched here because they drive the zero-line and empty-note
			// steps below.
			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                                 validate(null, "REGULATION_IQ_NOTE_CONFIRM", Global.UNKNOWN_ID,
                                          errorHolder))
                            	 throw new Exception(errorHolder.value);


			// BXI_ENABLED is read before any change and stays "F" when no row is found, which
			// skips the bxi check at the end.
			ns.prepare("SELECT BXI_ENABLED FROM RIQ WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("RIQ_NUM", riqNum);
			ResultSet resultSet = ns.executeQuery();
			String bxiEnabled = "F";
			if (resultSet.next()) {
				bxiEnabled = resultSet.getString("BXI_ENABLED");
			}
			resultSet.close();

			//后台根据参数  清除零值记录
			boolean isClearZeroDetailsWhenConfirmed = BoolStr.getBoolean(
							new PatternedCodeTable(sph.
																		 getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).
							get(new String[] {"RIQ"}, null));
			// Both switches come from system parameters read as PatternedCodeTable entries looked
			// up with "RIQ" and turned into booleans by BoolStr. The first deletes zero lines, and
			// this one refuses to confirm a note with no detail lines.
			boolean isEmptyDetailsWhenConfirmed = BoolStr.getBoolean(
							new PatternedCodeTable(sph.
																		 getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
							get(new String[] {"RIQ"}, null));
			
			//根据参数设定，确认单据时删除零值明细行
			if (isClearZeroDetailsWhenConfirmed) {
				//单据明细表中实际数量为0的删除
				ns.prepare("DELETE FROM RIQ_DTL WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND "
						     + "QTY = 0");
				// Only lines whose QTY is exactly 0 are removed, and bxi rows with BOX 0 are
				// removed next, under the same switch.
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("RIQ_NUM", riqNum);
				ns.executeUpdate();
				
				//装箱单明细表中，箱数为0的删除
				ns.prepare("DELETE FROM RIQ_BXI WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND "
										 + "BOX = 0");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("RIQ_NUM", riqNum);
				ns.executeUpdate();
			}

			// The zero-line deletion runs first, so a note whose every line has QTY 0 counts as
			// empty. For example, with both switches on, two lines of QTY 0 are deleted, the count
			// is 0, and confirm fails with MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED.
			if (isEmptyDetailsWhenConfirmed) {
				//根据参数判断是否需要检验空明细单据不能确认
				StringBuffer sqlBuffer = new StringBuffer();
				// Only RIQ_DTL lines are counted; bxi rows alone do not keep a note from being
				// empty.
				sqlBuffer.append("SELECT COUNT(*) AS CNT FROM RIQ_DTL WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM");
				ns.prepare(sqlBuffer.toString());
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("RIQ_NUM", riqNum);
				resultSet = ns.executeQuery();
				int cnt = 0;
				if (resultSet.next()) {
					cnt = resultSet.getInt("CNT");
				}
				resultSet.close();
				if (cnt <= 0) {
					errorHolder.value = MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("RIQ"),
							riqNum);
					throw new Exception(errorHolder.value);
				}
			}

            // The real update repeats the guard's conditions, so a note whose state changed since
            // the guard is not moved. A zero count fails the confirm.
            ns.prepare("UPDATE RIQ SET PROGRESS = :NEW_PROGRESS " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
                ns.setString("NEW_PROGRESS", "CN");
        if (ns.executeUpdate() == 0)
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                                     getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                     DataModel.getDefault().getCaption("RIQ"),
                                     riqNum));
			// When bxi is enabled, RIQ_BXI BOX is checked against RIQ_DTL QTY for this RIQ_NUM
			// after the progress change. Any exception it raises reaches the catch and rolls back
			// everything, including the new CN state.
			if (BoolStr.getBoolean(bxiEnabled)) {
				DocumentChecker.checkBxiAgainstDetail(
						TxUnit.getConnection(),
						"RIQ_BXI",
						"RIQ_DTL",
						new String[] {"RIQ_NUM"},
						new Object[] {riqNum},
						new String[] {"BOX"},
						new String[] {"QTY"}
				);
			}
				
			// The broadcast text joins both key parts; for unit 7 and number "R001" it is
			// "UNIT_ID=7;RIQ_NUM=R001".
			WaiterFactory.getWaiter(SysMessageHome.class).
                    broadcast("REGULATION_IQ_NOTE_CONFIRMED", unitId, null,
                              new Object[]{riqNum},
                              "UNIT_ID=" + unitId +
                              ";RIQ_NUM=" + riqNum);
                  // The reload goes through the RegulationIqNoteHome waiter. Its result, including
                  // a not-found false, becomes the result of confirm.
                  return resultHolder == null ? true :
                            WaiterFactory.
                             getWaiter(RegulationIqNoteHome.class).
                              get(key, resultHolder, errorHolder);

			
		} 
		catch (Exception e) {
                ExceptionFormat.format(e, errorHolder);
                TxUnit.setRollback();
                return false;
		}
	}

	/**
	 * Moves a note from CN back to PG, after the same guard-then-right order as the other state
	 * methods, and reloads it when resultHolder is given.
	 */
	public boolean redo(Object key, VariantHolder<Object> resultHolder,
									 VariantHolder<String> errorHolder)
                    throws RemoteException  {
                try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                String riqNum = (String)((Object[])key)[1];
            //Update where conditions ensure that the document is CN and not suspended
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The guard accepts only a CN note that is not suspended or cancelled; a zero count
            // fails with MSG_DOC_CAN_NOT_BE_REDONE.
            ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("RIQ"),
                        riqNum));
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                                 validate(null, "REGULATION_IQ_NOTE_REDO", Global.UNKNOWN_ID,
                                          errorHolder))
                            	 throw new Exception(errorHolder.value);
           
            // The update repeats the guard's conditions, so it moves the note only if it is still
            // CN.
            ns.prepare("UPDATE RIQ SET PROGRESS = :NEW_PROGRESS " +
                                                        "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                              "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                              "CANCELLED = :CANCELLED");
            
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("RIQ"),
                        riqNum));
            	return resultHolder == null ? true :
                  WaiterFactory.
                   getWaiter(RegulationIqNoteHome.class).
                    get(key, resultHolder, errorHolder);
	        } catch (Exception e) {
	            ExceptionFormat.format(e, errorHolder);
	            TxUnit.setRollback();
	            return false;
    		}
	}

	/**
	 * Moves a note from CN to CK, sets EFFECTIVE to T, and records the checking user and time. It
	 * then broadcasts REGULATION_IQ_NOTE_CHECKED, writes an audit entry, and reloads the note when
	 * resultHolder is given.
	 */
	public boolean check(Object key, VariantHolder<Object> resultHolder,
									VariantHolder<String> errorHolder)
                    throws RemoteException {
                try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                String riqNum = (String)((Object[])key)[1];
            //get current time
           Date now = WaiterFactory.getWaiter(SysInformationHome.class).
                                       now();
            //Update where conditions ensure that the document is CN and not suspended
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The guard accepts only a CN note that is not suspended or cancelled; the time taken
            // above is used for CHK_TIME only if this passes.
            ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("RIQ"),
                        riqNum));
				if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                                 validate(null, "REGULATION_IQ_NOTE_CHECK", Global.UNKNOWN_ID, errorHolder))
                                 	throw new Exception(errorHolder.value);
                     //Do the update to check
                     ns.prepare("UPDATE RIQ SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "+
                                                 "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                                                 "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("RIQ_NUM", riqNum);
                    ns.setString("NEW_PROGRESS", "CK");
                    ns.setString("NEW_EFFECTIVE", "T");
                // The checker is always the session user, never a client value.
                ns.setBigDecimal("CHKR_ID",
                                             (BigDecimal)WaiterFactory.getSession().
                                             getContext().getTopic("USER_ID"));
                        // The Date from SysInformationHome is converted to java.sql.Timestamp for
                        // binding.
                        ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
					ns.setString("PROGRESS", "CN");
					ns.setString("SUSPENDED", "F");
					ns.setString("CANCELLED", "F");
					// The count is not tested. The guard above already matched this note in the
					// same state within this transaction.
					ns.executeUpdate();
                    //Notify other parties what we have done
           WaiterFactory.getWaiter(SysMessageHome.class).
                                   broadcast("REGULATION_IQ_NOTE_CHECKED", unitId, null,
                                             new Object[] {riqNum},
                                             "UNIT_ID=" + unitId +
                                             ";RIQ_NUM=" + riqNum);
                    //log it
                    Object params[] = new Object[] {WaiterFactory.getSession().
                                                    getContext().getTopic("OWNER_CODE"), riqNum};
                    WaiterFactory.getWaiter(SysAuditHome.class).
                            audit(null, "REGULATION_IQ_NOTE_CHECK", params);
                    return resultHolder == null ? true :
                            WaiterFactory.
                             getWaiter(RegulationIqNoteHome.class).
                              get(key, resultHolder, errorHolder);
            } catch (Exception e) {
                ExceptionFormat.format(e, errorHolder);
                TxUnit.setRollback();
                return false;
            }
    }

	/**
	 * Moves a note from CK back to CN, sets EFFECTIVE to F and clears the checker fields. It is
	 * refused when any detail line has frozen or allocated quantity, or any bxi row has frozen or
	 * allocated boxes.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> resultHolder,
											VariantHolder<String> errorHolder)
                    throws RemoteException {
                try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                    String riqNum = (String)((Object[])key)[1];
                    //Update where conditions ensure that the document is CK and not suspended
                    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                    // The guard accepts only a CK note that is not suspended or cancelled.
                    ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                                  "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                        "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                        "CANCELLED = :CANCELLED");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("RIQ_NUM", riqNum);
                    ns.setString("PROGRESS", "CK");
                    ns.setString("SUSPENDED", "F");
                    ns.setString("CANCELLED", "F");
                    if (ns.executeUpdate() == 0)
                        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                DataModel.getDefault().getCaption("RIQ"),
                                riqNum));

                    if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                                         validate(null, "REGULATION_IQ_NOTE_UNCHECK", Global.UNKNOWN_ID,
                                                  errorHolder))
                                            	 throw new Exception(errorHolder.value);
					// Counts joined rows where any frozen or allocated figure is nonzero. With the
					// outer joins, a missing line gives NULL, and NULL <> 0 is not true, so absent
					// rows never count. For example, one detail line with FRZ_QTY 2 gives a count
					// of at least 1, and uncheck is refused.
					ns.prepare("SELECT COUNT(A.RIQ_NUM) AS CNT FROM ((RIQ A LEFT OUTER JOIN "
					           + "RIQ_DTL B ON(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
					           + "LEFT OUTER JOIN RIQ_BXI C ON(A.UNIT_ID = C.UNIT_ID AND A.RIQ_NUM = C.RIQ_NUM)) "
					           + "WHERE A.UNIT_ID = :UNIT_ID AND A.RIQ_NUM = :RIQ_NUM "
					           + "AND (B.FRZ_QTY <> 0 OR B.ALLOC_QTY <> 0 OR C.FRZ_BOX <> 0 OR C.ALLOC_BOX <> 0)");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("RIQ_NUM", riqNum);
					ResultSet resultSet = ns.executeQuery();
					int cnt = 0;
					if (resultSet.next()) {
						cnt = resultSet.getInt("CNT");
					}
					resultSet.close();
					if (cnt > 0) {
						throw new IllogicException(
								MessageFormat.format(DataModel.getDefault().getSentence(
										"MSG_DOC_CAN_NOT_BE_UNCHECKED"),
										DataModel.getDefault().getCaption("RIQ"),
										riqNum)
						);
					}
                // The checker fields are cleared so that a later check records the new checker and
                // time.
                ns.prepare("UPDATE RIQ SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "+
                                             "CHKR_ID = NULL, CHK_TIME = NULL " +
                                             "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                   "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                   "CANCELLED = :CANCELLED");
                ns.setString("NEW_PROGRESS", "CN");
                ns.setString("NEW_EFFECTIVE", "F");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("RIQ_NUM", riqNum);
                ns.setString("PROGRESS", "CK");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                ns.executeUpdate();
                //log it
                Object params[] = new Object[] {WaiterFactory.getSession().
                                                getContext().getTopic("OWNER_CODE"), riqNum};
               WaiterFactory.getWaiter(SysAuditHome.class).
                                             audit(null, "REGULATION_IQ_NOTE_UNCHECK",
                                                   params);
                return resultHolder == null ? true :
                        WaiterFactory.
                         getWaiter(RegulationIqNoteHome.class).
                          get(key, resultHolder, errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
	}

	/**
	 * Sets SUSPENDED to T for a note in any state except CL that is not already suspended or
	 * cancelled. It then checks the right, writes an audit entry and reloads the note. While
	 * suspended, every guard that requires SUSPENDED F refuses the note.
	 */
	public boolean suspend(Object key, VariantHolder<Object> resultHolder,
										VariantHolder<String> errorHolder)
                    throws RemoteException {
                try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                String riqNum = (String)((Object[])key)[1];
                NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                ns.prepare("UPDATE RIQ SET SUSPENDED = :NEW_SUSPENDED " +
                            "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                  "PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                  "CANCELLED = :CANCELLED");
                                ns.setBigDecimal("UNIT_ID", unitId);
                                ns.setString("RIQ_NUM", riqNum);
                ns.setString("NEW_SUSPENDED", "T");
                ns.setString("PROGRESS", "CL");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                if (ns.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                            getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                            DataModel.getDefault().getCaption("RIQ"),
                            riqNum));
                if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                             validate(null, "REGULATION_IQ_NOTE_SUSPEND", Global.UNKNOWN_ID,
                                      errorHolder))
                        	 throw new Exception(errorHolder.value);
                        	 
                        Object params[] = new Object[] {WaiterFactory.getSession().
                getContext().getTopic("OWNER_CODE"), riqNum};
                WaiterFactory.getWaiter(SysAuditHome.class).
                        audit(null, "REGULATION_IQ_NOTE_SUSPEND", params);
                        return resultHolder == null ? true :
                  WaiterFactory.
                   getWaiter(RegulationIqNoteHome.class).
                    get(key, resultHolder, errorHolder);
	        } catch (Exception e) {
	            ExceptionFormat.format(e, errorHolder);
	            TxUnit.setRollback();
	            return false;
	        }
	}

	/**
	 * Clears SUSPENDED for any suspended note. PROGRESS and CANCELLED are not tested, so this
	 * works in every state.
	 */
	public boolean resume(Object key, VariantHolder<Object> resultHolder,
										VariantHolder<String> errorHolder)
                    throws RemoteException {
	try {
              	BigDecimal unitId = (BigDecimal)((Object[])key)[0];
               	String riqNum = (String)((Object[])key)[1];
                 NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                 ns.prepare("UPDATE RIQ SET SUSPENDED = :NEW_SUSPENDED " +
                                            "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                  "SUSPENDED = :SUSPENDED");
                 	ns.setBigDecimal("UNIT_ID", unitId);
                     ns.setString("RIQ_NUM", riqNum);
                 ns.setString("SUSPENDED", "T");
                 	ns.setString("NEW_SUSPENDED", "F");
                // A zero count means the note was not suspended or does not exist, and both give
                // MSG_DOC_CAN_NOT_BE_RESUMED.
                if (ns.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                                   getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                   DataModel.getDefault().getCaption("RIQ"),
                                   riqNum));

                 if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                              validate(null, "REGULATION_IQ_NOTE_RESUME", Global.UNKNOWN_ID,
                                       errorHolder))
                        throw new Exception(errorHolder.value);
                 Object params[] = new Object[] {WaiterFactory.getSession().
                     getContext().getTopic("OWNER_CODE"), riqNum};
                 	WaiterFactory.getWaiter(SysAuditHome.class).
                             audit(null, "REGULATION_IQ_NOTE_RESUME", params);
                                return resultHolder == null ? true :
                       WaiterFactory.
                        getWaiter(RegulationIqNoteHome.class).
                         get(key, resultHolder, errorHolder);
                    } catch (Exception e) {
                        ExceptionFormat.format(e, errorHolder);
                        TxUnit.setRollback();
                        return false;
                    }
	}

	/**
	 * Sets CANCELLED to T on a note that is PG or CN and not suspended, and leaves PROGRESS
	 * unchanged. Afterwards every guard that requires CANCELLED F refuses the note; resume does
	 * not test it.
	 */
	public boolean abolish(Object key, VariantHolder<Object> resultHolder,
										VariantHolder<String> errorHolder)
                    throws RemoteException {
                try {
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String riqNum = (String)((Object[])key)[1];
    		//Update where conditions ensure that the document is PG or CN and not suspended
    		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    		// The guard and the update below test the same states, PG or CN, under different
    		// parameter names.
    		ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
    		                              "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
    		                                    "PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED AND " +
    		                                    "CANCELLED = :CANCELLED");
    		ns.setBigDecimal("UNIT_ID", unitId);
    		ns.setString("RIQ_NUM", riqNum);
    		ns.setString("PROGRESS1", "PG");
    		ns.setString("PROGRESS2", "CN");
    		ns.setString("SUSPENDED", "F");
    		ns.setString("CANCELLED", "F");
    		if (ns.executeUpdate() == 0)
    		    throw new IllogicException(MessageFormat.format(DataModel.getDefault().
    		            getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
    		            DataModel.getDefault().getCaption("RIQ"),
    		            riqNum));
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                         validate(null, "REGULATION_IQ_NOTE_ABOLISH", Global.UNKNOWN_ID, errorHolder))
                        		 throw new Exception(errorHolder.value);
            ns.prepare("UPDATE RIQ SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                       "PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setString("NEW_CANCELLED", "T");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RIQ_NUM", riqNum);
                        ns.setString("PROG_1", "PG");
                        ns.setString("PROG_2", "CN");
                        ns.setString("SUSPENDED", "F");
                        ns.setString("CANCELLED", "F");
                        if (ns.executeUpdate() == 0)
                            throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                                       getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                       DataModel.getDefault().getCaption("RIQ"),
                                       riqNum));

                        Object params[] = new Object[] {WaiterFactory.getSession().
                            getContext().getTopic("OWNER_CODE"), riqNum};
                        // The audit entry is written only after the cancel update has matched the
                        // note.
                        WaiterFactory.getWaiter(SysAuditHome.class).
                                audit(null, "REGULATION_IQ_NOTE_ABOLISH", params);
                                   return resultHolder == null ? true :
                          WaiterFactory.
                           getWaiter(RegulationIqNoteHome.class).
                            get(key, resultHolder, errorHolder);
                    } catch (Exception e) {
                        ExceptionFormat.format(e, errorHolder);
                        TxUnit.setRollback();
                        return false;
                    }
	}

	/**
	 * Moves a note from CL back to CK, after the guard and the REGULATION_IQ_NOTE_REUSE right.
	 * Unlike close, it sends no broadcast and writes no audit entry.
	 */
	public boolean reuse(Object key, VariantHolder<Object> resultHolder,
										VariantHolder<String> errorHolder) {
                 try {
                     BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                     String riqNum = (String)((Object[])key)[1];
                 NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                 ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                      "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                            "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                            "CANCELLED = :CANCELLED");
                         ns.setBigDecimal("UNIT_ID", unitId);
                         ns.setString("RIQ_NUM", riqNum);
                 ns.setString("PROGRESS", "CL");
                 ns.setString("SUSPENDED", "F");
                 ns.setString("CANCELLED", "F");
                 if (ns.executeUpdate() == 0)
                     throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                             getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                             DataModel.getDefault().getCaption("RIQ"),
                             riqNum));
                 if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                              validate(null, "REGULATION_IQ_NOTE_REUSE", Global.UNKNOWN_ID, errorHolder))
                             throw new Exception(errorHolder.value);
                 // The update repeats the guard's conditions, so only a note still in CL moves to
                 // CK.
                 ns.prepare("UPDATE RIQ SET PROGRESS = :NEW_PROGRESS " +
                            "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                  "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                  "CANCELLED = :CANCELLED");
                 ns.setString("NEW_PROGRESS", "CK");
                             ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("RIQ_NUM", riqNum);
                 ns.setString("CANCELLED", "F");
                 ns.setString("PROGRESS", "CL");
                 ns.setString("SUSPENDED", "F");
                 ns.setString("CANCELLED", "F");
                 if (ns.executeUpdate() == 0)
                     throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                             getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                             DataModel.getDefault().getCaption("RIQ"),
                             riqNum));
                 return resultHolder == null ? true :
                      WaiterFactory.
                       getWaiter(RegulationIqNoteHome.class).
                        get(key, resultHolder, errorHolder);
                    } catch (Exception e) {
                        ExceptionFormat.format(e, errorHolder);
                        TxUnit.setRollback();
                        return false;
                }
	}

	/**
	 * Moves a note from CK to CL after the guard and the REGULATION_IQ_NOTE_CLOSE right. It
	 * broadcasts REGULATION_IQ_NOTE_CLOSED and reloads the note when resultHolder is given. A
	 * closed note can be suspended no longer, and only reuse moves it on.
	 */
	public boolean close(Object key, VariantHolder<Object> resultHolder,
										VariantHolder<String> errorHolder) {
                 try {
                     BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                     String riqNum = (String)((Object[])key)[1];
             NamedStatement ns = new NamedStatement(TxUnit.getConnection());
             ns.prepare("UPDATE RIQ SET SUSPENDED = SUSPENDED " +
                                          "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                                                "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                                                "CANCELLED = :CANCELLED");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("RIQ_NUM", riqNum);
             ns.setString("PROGRESS", "CK");
             ns.setString("SUSPENDED", "F");
             ns.setString("CANCELLED", "F");
             if (ns.executeUpdate() == 0)
                 throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                         getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                         DataModel.getDefault().getCaption("RIQ"),
                         riqNum));
             if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                          validate(null, "REGULATION_IQ_NOTE_CLOSE", Global.UNKNOWN_ID, errorHolder))
                         throw new Exception(errorHolder.value);
             // The update repeats the guard's conditions; a zero count means the note left CK in
             // between, and the close fails.
             ns.prepare("UPDATE RIQ SET PROGRESS = :NEW_PROGRESS " +
                        "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND " +
                              "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND " +
                              "CANCELLED = :CANCELLED");
                ns.setString("NEW_PROGRESS", "CL");
             ns.setBigDecimal("UNIT_ID", unitId);
             ns.setString("RIQ_NUM", riqNum);
             ns.setString("PROGRESS", "CK");
             ns.setString("SUSPENDED", "F");
             ns.setString("CANCELLED", "F");
             if (ns.executeUpdate() == 0)
                 throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                         getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                         DataModel.getDefault().getCaption("RIQ"),
                         riqNum));
                 //Notify other parties what we have done
        WaiterFactory.getWaiter(SysMessageHome.class).
                       broadcast("REGULATION_IQ_NOTE_CLOSED", unitId, null, new Object[] {riqNum},
                                 "UNIT_ID=" + unitId +
                                 ";RIQ_NUM=" + riqNum);
        // The reload result becomes the result of close. With no resultHolder the method returns
        // true right after the broadcast.
        return resultHolder == null ? true :
                      WaiterFactory.
                       getWaiter(RegulationIqNoteHome.class).
                        get(key, resultHolder, errorHolder);
                   } catch (Exception e) {
                       ExceptionFormat.format(e, errorHolder);
                       TxUnit.setRollback();
                       return false;
        }
	}


	
}
