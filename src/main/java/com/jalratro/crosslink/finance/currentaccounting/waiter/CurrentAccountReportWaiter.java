/*
 * Builds a current-account report for one owner over a date window and writes it into three record
 * sets that the caller supplies. reportMonitored first checks the user's CURRENT_ACCOUNT_REPORT
 * permission. When the requested owner is not the session owner, it also requires a monitored
 * account book. It then picks the visible counterpart units from SYS_UNIT_OWNER. After that it
 * loads the window's transaction lines, builds one row per counterpart with opening, closing and
 * period figures, and totals those rows into one summary row that also carries present balances.
 * Opening and closing balances are never read from storage; they are worked back from present
 * account balances by taking off later transactions, and report simply hands the session owner to
 * reportMonitored.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountReportHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Report service for current accounts. It returns one summary row over all counterpart units, a
 * per-unit breakdown and the matching transaction lines. Every failure is reported as false, with
 * the text in messageHolder.
 */
public class CurrentAccountReportWaiter implements CurrentAccountReportHome {
    /**
     * The bundle's base name is this class's package name followed by ".Res". getBundle throws
     * MissingResourceException when no such bundle can be found, and because this runs in a static
     * initializer, that failure stops the class from loading at all. The only key read from it is
     * MSG_ILLEGAL_UNIT.
     */
    private final static ResourceBundle messages = ResourceBundle.getBundle(CurrentAccountReportWaiter.class.
            getPackage()
            .getName() + ".Res");

    /**
     * The class has no instance fields. Each call creates its own statement, holders and string
     * buffers, so separate calls share no per-call state through an instance.
     */
    public CurrentAccountReportWaiter() {
    }

    /**
     * This detail-line query has no WHERE clause of its own. reportMonitored appends a condition
     * starting with " WHERE", then the two date bounds and an ORDER BY. Both outer joins keep a
     * line even when its counterpart has no SYS_UNIT name or no SYS_UNIT_OWNER number under this
     * owner; those columns are then null. RVA_BAL and PYA_BAL come from CA, so every line of one
     * account repeats that account's present values and not a running balance.
     */
    private static final String accountTxQuery = "SELECT A.UNIT_ID, " +
                "A.CA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.CA_ID, B.CA_UNIT_ID, " +
                "F.UNIT_NUM AS CA_UNIT_NUM, " +
                "C.UNIT_NAME AS CA_UNIT_NAME, " +
                "A.DOC_TYPE, A.DOC_UNIT_ID,  A.DOC_NUM, " +
                "A.CA_TX_TYPE, A.CA_TX_KIND, A.CA_VAL_FORM, A.IS_MEMO, A.DB_VAL, A.CR_VAL, " +
                "B.RVA_BAL, B.PYA_BAL, A.REMARKS " +
                "FROM (((CA_TX A  " +
                "INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT C  " +
                "ON (B.CA_UNIT_ID = C.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER F " +
                "ON (B.CA_UNIT_ID = F.UNIT_ID AND B.UNIT_ID = F.OWNER_ID))";


    /**
     * Reports on the caller's own owner, which is read from the session topic OWNER_ID, so no
     * cross-owner check can fail here.
     */
    public boolean report(String caType, Object criteria, VariantHolder<Object>
                          variantHolder, VariantHolder<String> messageHolder) throws
            RemoteException {
        // This cast sits outside any try. A session topic that is not a BigDecimal therefore
        // throws ClassCastException straight to the caller, instead of becoming a false result
        // with a message.
        BigDecimal curOwnerId = (BigDecimal) com.jalratro.econnect.plant.
                WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID");
        // The boolean result and whatever text lands in messageHolder are exactly those produced
        // by reportMonitored; nothing is added or changed on the way back.
        return reportMonitored(curOwnerId,caType,criteria,variantHolder,messageHolder);
    }

    /**
     * Builds the report for ownerId. variantHolder.value must already be a RecordSet[] with at
     * least three entries: [0] receives the single summary row, [1] the per-counterpart rows and
     * [2] the transaction lines. criteria must be a HashMap with Date values under FROM_DATE and
     * TO_DATE. It may also hold a CA_UNIT_NUM list separated by semicolons. A missing date or a
     * wrong holder type throws inside the try, and the method returns false.
     */
    public boolean reportMonitored(BigDecimal ownerId, String caType, Object criteria, VariantHolder<Object>
                          variantHolder, VariantHolder<String> messageHolder) throws
            RemoteException {
        // Everything from the permission check to the last query sits inside this single try. A
        // refusal, a bad cast, a missing map entry and a database error all reach the same catch,
        // and each gives false.
        try {
            // One statement object is prepared again for each query below. Only the first query
            // uses a named parameter, :OWNER_ID; every other value, including ownerId itself in
            // later queries, is written into the SQL text.
            NamedStatement statement = new NamedStatement(TxUnit.
                    getConnection());
            // A criteria object that is not a HashMap fails this cast with ClassCastException,
            // which the catch turns into a false result.
            HashMap conditionMap = (HashMap) criteria;
            // This buffer always starts with the WHERE clause, so the length check below is always
            // true and the unit filter is always joined with AND.
            StringBuffer condition = new StringBuffer(
                    "WHERE A.OWNER_ID = :OWNER_ID ");
            // Both holders start empty and are filled only by examine below. Later code reads
            // excludeHolder as a Boolean and includeHolder as a BigDecimal array, so any other
            // content fails a cast and ends in false.
            VariantHolder excludeHolder = new VariantHolder();
            VariantHolder includeHolder = new VariantHolder();

            // The permission service is obtained through the waiter factory by its home interface
            // on every call; nothing is cached between calls.
            SysUserPaHome sysUserPaHome = com.jalratro.econnect.plant.WaiterFactory.
                    getWaiter(SysUserPaHome.class);

            // The permission check for CURRENT_ACCOUNT_REPORT fills excludeHolder with a Boolean
            // and includeHolder with the allowed unit ids. A refusal is turned into an exception
            // so that the single catch block reports it.
            if (!sysUserPaHome.examine(null,"CURRENT_ACCOUNT_REPORT",excludeHolder,    includeHolder,messageHolder)){
            	// Throwing here, instead of returning false directly, routes the refusal text
            	// through ExceptionFormat in the catch, in the same way as every other failure.
            	throw(new Exception(messageHolder.value));
           	}
             // When the exclude flag is false, units are limited to the ids listed in
             // includeHolder. An empty array would produce "IN ()", so the check is expected to
             // supply at least one id in that case.
             if (!((Boolean) excludeHolder.value).booleanValue()) {
                // This branch runs only when the exclude flag is false. When the flag is true it
                // is skipped, and every unit under the owner stays eligible. The ids are written
                // with BigDecimal's text form, so they become literal SQL text and are not bound
                // parameters.
                BigDecimal[] unitIds = (BigDecimal[]) includeHolder.value;

                if (condition.length() > 0) {
                    condition.append(" AND ");
                }

                condition.append("(A.UNIT_ID IN (");

                // The comma is written before every id except the first. For example, ids 3 and 7
                // give "WHERE A.OWNER_ID = :OWNER_ID  AND (A.UNIT_ID IN (3,7))".
                for (int i = 0; i < unitIds.length; i++) {
                    if (i > 0) {
                        condition.append(",");
                    }

                    condition.append(unitIds[i]);
                }

                condition.append("))");
            }

            // The caller creates and owns these record sets, and this method only loads rows into
            // them. A holder array with fewer than three entries throws
            // ArrayIndexOutOfBoundsException on one of these three lines, which ends in false.
            RecordSet report = ((RecordSet[]) variantHolder.value)[0];
            RecordSet caUnitList = ((RecordSet[]) variantHolder.value)[1];
            RecordSet accountTxList = ((RecordSet[]) variantHolder.value)[2];
            // This filter is optional, and a missing key gives null, which skips the filter. A
            // value stored under the key that is not a String fails the cast.
            String CAUnitNumList = (String) conditionMap.get(
                    "CA_UNIT_NUM");
            // From here on the unit-number filter is added to this string copy, while the buffer
            // keeps only the owner and permission filters. Both serve only the SYS_UNIT_OWNER
            // query below.
            String conditionString = condition.toString();
            // CA_UNIT_NUM holds unit numbers separated by semicolons, and each one becomes an OR
            // term. Single quotes are doubled to keep the literal intact. For example, "A01;B'2"
            // becomes (A.UNIT_NUM = 'A01' OR A.UNIT_NUM = 'B''2'). A blank or whitespace-only
            // value adds no filter.
            if (CAUnitNumList!=null&&CAUnitNumList.trim().length()>0){
            	// String.split drops trailing empty pieces, so "A01;" yields a single term. A
            	// leading ";" keeps an empty first piece, which becomes A.UNIT_NUM = ''. Pieces
            	// are not trimmed, so " B02" matches only a unit number that has a leading space.
            	// A value made only of semicolons splits into an empty array, and reading index 0
            	// then throws, which ends in false.
            	String[] SplitCAUnitNumList = CAUnitNumList.split(";");
            	String UnitCondition = conditionString +
	                " AND ("+
	                "A.UNIT_NUM = '"+SplitCAUnitNumList[0].replace("'", "''")+"' ";

            	// The loop starts at index 1 because the first term has already opened the
            	// parenthesised group without a leading OR.
            	for (int i = 1;i<SplitCAUnitNumList.length;i++){
            		UnitCondition += " OR A.UNIT_NUM = '"+SplitCAUnitNumList[i].replace("'", "''")+"' ";
            	}
            	// The closing parenthesis keeps the OR terms together, so they form one condition
            	// joined by AND to the owner and unit filters before them.
            	conditionString = UnitCondition  + ")";
            }

            // This reads the same session topic that report uses. When report is the caller,
            // ownerId and curOwnerId are therefore equal and the monitored check below is skipped.
            BigDecimal curOwnerId = (BigDecimal) com.jalratro.econnect.plant.
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_ID");
            // Reporting on another owner's books is allowed only when the session owner has a
            // monitored account book for that owner. Otherwise the report stops with
            // MSG_ILLEGAL_UNIT.
            if (ownerId.compareTo(curOwnerId)!=0){
				// The lookup key is the pair (session owner, requested owner), in that order. Only
				// the boolean result decides the outcome; the rows that get loads into
				// monitoredAccountBookHolder are never read afterwards.
				MonitoredAccountBookHome monitoredAccountBookHome = com.jalratro.econnect.plant.WaiterFactory.
				        getWaiter(MonitoredAccountBookHome.
				                  class);
				VariantHolder monitoredAccountBookHolder = new VariantHolder();
				monitoredAccountBookHolder.value = new RecordSet();
				if (!monitoredAccountBookHome.get(new Object[]{curOwnerId,ownerId},monitoredAccountBookHolder,
				         messageHolder)){
					// The text comes from the resource bundle and reaches the caller through the
					// same catch as every other failure.
					throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
				}
            }
            // The first pass resolves which counterpart units are visible. The filters above refer
            // to SYS_UNIT_OWNER through alias A, so they must be applied to this query and not to
            // the transaction queries.
            statement.prepare("SELECT DISTINCT A.UNIT_ID" +
                              " FROM SYS_UNIT_OWNER A " +
                              conditionString);
            // This binds the requested owner, not the session owner. A monitored report therefore
            // resolves the other owner's counterpart units, limited by the session user's
            // permission filter.
            statement.setBigDecimal("OWNER_ID", ownerId);
            // After loading, this holds one UNIT_ID per visible counterpart unit. DISTINCT keeps
            // each id once, even if SYS_UNIT_OWNER holds several matching rows for it.
            RecordSet unitIDList = new RecordSet();
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              unitIDList);
            // Both dates are sent to $STRTODATE$ as yyyyMMdd text. Only the date part is kept, so
            // the period runs from FROM_DATE to TO_DATE inclusive, whole days only.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Formatting keeps only year, month and day, so the time of day in either Date has no
            // effect on which transactions fall inside the window.
            String fromDate = sdf.format( (Date) conditionMap.get(
                    "FROM_DATE"));
            String toDate = sdf.format( (Date) conditionMap.get(
                    "TO_DATE"));
            //拼装CA记录的有效条件列表
            conditionString = " WHERE B.UNIT_ID = " +
                              ownerId;
            // A null or empty caType leaves out the type filter, so accounts of every type are
            // included. Any single quote in the value is doubled, in the same way as for unit
            // numbers.
            if (caType!=null&&caType.length()>0)
                conditionString = conditionString + " AND B.CA_TYPE = '" + caType.replace("'", "''") + "' ";
            // If no unit qualifies, "1 = 2" makes every later query empty. The report then still
            // returns one summary row, filled with zeros.
            if (unitIDList.recordCount() != 0) {
                BigDecimal unitID = null;
                conditionString += " AND (B.CA_UNIT_ID" +
                                   " IN (";
                // Each visible unit id is appended in list order. For example, ids 11 and 12 give
                // " WHERE B.UNIT_ID = <ownerId> AND (B.CA_UNIT_ID IN (11,12))", plus the type
                // filter when caType is set.
                for (int i = 0; i < unitIDList.recordCount(); i++) {
                    unitID = unitIDList.getRecord(i).getField(
                            "UNIT_ID").getNumber();
                    if (i > 0)
                        conditionString += ",";
                    conditionString += unitID;
                }
                conditionString += "))";
            } else {
                conditionString += " AND 1 = 2";
            }
            // The detail lines alone are limited to the period. The balance queries below use
            // conditionString without date bounds.
            String fromDateCondition = conditionString;

            // Both bounds are inclusive, so a line dated exactly on FROM_DATE or on TO_DATE
            // appears in the detail list.
            fromDateCondition += " AND A.FSCL_DATE >= " +
                    "$STRTODATE$('" + fromDate + "')";
            fromDateCondition += " AND A.FSCL_DATE" +
                    "<= " + "$STRTODATE$('" + toDate + "')";
            // The lines are ordered by counterpart, then date, then transaction id, so that each
            // unit's lines are grouped and in posting order.
            statement.prepare(accountTxQuery + fromDateCondition +
                              " ORDER BY B.CA_UNIT_ID" +
                              ", A.FSCL_DATE" +
                              ", A.CA_TX_ID");
            //根据条件查询记录
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              accountTxList);
            //生成summary记录集
            statement.prepare("SELECT " +
                              "DB_VAL AS INIT_DB_BAL, " +
                              "DB_VAL AS INIT_CR_BAL, " +
                              "DB_VAL AS INIT_DB_MEMO_BAL, " +
                              "DB_VAL AS INIT_CR_MEMO_BAL, " +
                              "DB_VAL AS INIT_DB_ACC_BAL, " +
                              "DB_VAL AS INIT_DB_FRZ_BAL, " +
                              "DB_VAL AS INIT_CR_ACC_BAL, " +
                              "DB_VAL AS INIT_CR_FRZ_BAL, " +
                              "DB_VAL AS END_DB_BAL, " +
                              "DB_VAL AS END_CR_BAL, " +
                              "DB_VAL AS END_DB_MEMO_BAL, " +
                              "DB_VAL AS END_CR_MEMO_BAL, " +
                              "DB_VAL AS END_DB_ACC_BAL, " +
                              "DB_VAL AS END_DB_FRZ_BAL, " +
                              "DB_VAL AS END_CR_ACC_BAL, " +
                              "DB_VAL AS END_CR_FRZ_BAL," +
                              "DB_VAL AS CUR_DB_BAL, " +
                              "DB_VAL AS CUR_CR_BAL, " +
                              "DB_VAL AS CUR_DB_MEMO_BAL, " +
                              "DB_VAL AS CUR_CR_MEMO_BAL, " +
                              "DB_VAL AS CUR_DB_ACC_BAL, " +
                              "DB_VAL AS CUR_DB_FRZ_BAL, " +
                              "DB_VAL AS CUR_CR_ACC_BAL, " +
                              "DB_VAL AS CUR_CR_FRZ_BAL, " +
                              "DB_VAL AS RV_VAL, " +
                              "DB_VAL AS DV_VAL, " +
                              "DB_VAL AS RI_VAL, " +
                              "DB_VAL AS RO_VAL, " +
                              "DB_VAL AS SI_VAL, " +
                              "DB_VAL AS SO_VAL, " +
                              "DB_VAL AS FI_VAL, " +
                              "DB_VAL AS FO_VAL, " +
                              "DB_VAL AS OI_VAL, " +
                              "DB_VAL AS OO_VAL, " +
                              "DB_VAL AS DB_ACC_VAL, " +
                              "DB_VAL AS DB_FRZ_VAL, " +
                              "DB_VAL AS CR_ACC_VAL, " +
                              "DB_VAL AS CR_FRZ_VAL, " +
                              "DB_VAL AS DB_MEMO_VAL, " +
                              "DB_VAL AS CR_MEMO_VAL, " +
                              "DB_VAL AS INIT_RVA_BAL, " +
                              "DB_VAL AS CUR_RVA_BAL, " +
                              "DB_VAL AS END_RVA_BAL, " +
                              "DB_VAL AS RVA_VAL, " +
                              "DB_VAL AS INIT_PYA_BAL, " +
                              "DB_VAL AS CUR_PYA_BAL, " +
                              "DB_VAL AS END_PYA_BAL, " +
                              "DB_VAL AS PYA_VAL " +
                              "FROM CA_TX " +
                              "WHERE 1 = 2");
            // "WHERE 1 = 2" makes the query return no rows. It runs only so that report gets these
            // field names, all typed like DB_VAL. The getField calls below rely on those fields
            // existing.
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              report);
            // This is the summary's only row. All of its fields are set in the steps below before
            // it is posted at the end.
            Record reportRecord = report.append();

            // These are the present balances of all selected accounts, not values at a date.
            // HAVING makes the query return no row when no account matches, and the ten values
            // then stay at zero.
            statement.prepare("SELECT " +
                              "SUM(" + "B.DB_BAL) AS DB_BAL, " +
                              "SUM(B.CR_BAL) AS CR_BAL, " +
                              "SUM(B.DB_MEMO_BAL) AS DB_MEMO_BAL, " +
                              "SUM(B.CR_MEMO_BAL) AS CR_MEMO_BAL," +
                              "SUM(B.DB_ACC_BAL) AS DB_ACC_BAL, " +
                              "SUM(B.CR_ACC_BAL) AS CR_ACC_BAL, " +
                              "SUM(B.DB_FRZ_BAL) AS DB_FRZ_BAL, " +
                              "SUM(B.CR_FRZ_BAL) AS CR_FRZ_BAL, " +
                              "SUM(B.RVA_BAL) AS RVA_BAL, " +
                              "SUM(B.PYA_BAL) AS PYA_BAL " +
                              "FROM CA B " +
                              conditionString +
                              " HAVING SUM(" + "B.DB_BAL) IS NOT NULL");

            // These sums cover exactly the accounts that match conditionString, with no date
            // limit. That is why they give today's balances and not values as of either bound.
            ResultSet resultSet = statement.executeQuery();
            // Each value starts at zero, and zero is what gets written when the query returns no
            // row.
            BigDecimal incomePYABal = BigDecimal.ZERO;
            BigDecimal initRVABal = BigDecimal.ZERO;
            BigDecimal initCRFrzBal = BigDecimal.ZERO;
            BigDecimal initCRAccBal = BigDecimal.ZERO;
            BigDecimal initDBFrzBal = BigDecimal.ZERO;
            BigDecimal initDBAccBal = BigDecimal.ZERO;
            BigDecimal initCRMemoBalance = BigDecimal.ZERO;
            BigDecimal initDBMemoBal = BigDecimal.ZERO;
            BigDecimal initCRBalVal = BigDecimal.ZERO;
            BigDecimal initDBBalVal = BigDecimal.ZERO;

            // At most one row can come back, because the query has no GROUP BY and every matching
            // account folds into a single sum.
            if (resultSet.next()){
            	initDBBalVal = resultSet.getBigDecimal("DB_BAL");
            	initCRBalVal = resultSet.getBigDecimal("CR_BAL");
            	initDBMemoBal = resultSet.getBigDecimal("DB_MEMO_BAL");
            	initCRMemoBalance = resultSet.getBigDecimal("CR_MEMO_BAL");
            	initDBAccBal = resultSet.getBigDecimal("DB_ACC_BAL");
            	initDBFrzBal = resultSet.getBigDecimal("DB_FRZ_BAL");
            	initCRAccBal = resultSet.getBigDecimal("CR_ACC_BAL");
            	initCRFrzBal = resultSet.getBigDecimal("CR_FRZ_BAL");
            	initRVABal = resultSet.getBigDecimal("RVA_BAL");
            	incomePYABal=resultSet.getBigDecimal("PYA_BAL");
            }
            // The CUR_ figures come from this direct CA sum, while the INIT_ and END_ figures are
            // totalled later from caUnitList. Two different queries over the same account set
            // therefore feed one summary row.
            reportRecord.getField("CUR_DB_BAL").setNumber(
                    initDBBalVal);
            reportRecord.getField("CUR_CR_BAL").setNumber(initCRBalVal);
            reportRecord.getField("CUR_DB_MEMO_BAL").setNumber(
                    initDBMemoBal);
            reportRecord.getField("CUR_CR_MEMO_BAL").setNumber(
                    initCRMemoBalance);
            reportRecord.getField("CUR_DB_ACC_BAL").setNumber(
                    initDBAccBal);
            reportRecord.getField("CUR_DB_FRZ_BAL").setNumber(
                    initDBFrzBal);
            reportRecord.getField("CUR_CR_ACC_BAL").setNumber(
                    initCRAccBal);
            reportRecord.getField("CUR_CR_FRZ_BAL").setNumber(
                    initCRFrzBal);
            reportRecord.getField("CUR_RVA_BAL").setNumber(initRVABal);
            reportRecord.getField("CUR_PYA_BAL").setNumber(incomePYABal);
            // The comment below describes the method: each period balance is the present balance
            // minus the movements posted after the point in time.
            resultSet.close();
            //账户余额部分，初始值为当前值，根据往来账单向前回算至起始时间
            String caAssistQuery = "SELECT B.UNIT_ID, B.CA_ID, B.CA_UNIT_ID, " +
                                   "B.BAL_DIR, B.DB_BAL, B.CR_BAL, " +
                                   "B.RVA_BAL, " +
                                   "B.PYA_BAL, B.DB_MEMO_BAL, B.CR_MEMO_BAL, " +
                                   "B.DB_FRZ_BAL, B.CR_FRZ_BAL, " +
                                   "B.DB_ACC_BAL, B.CR_ACC_BAL, " +
                                   "0 AS RV_VAL, " +
                                   "0 AS DV_VAL, " +
                                   "0 AS RI_VAL, " +
                                   "0 AS RO_VAL, " +
                                   "0 AS SI_VAL, " +
                                   "0 AS SO_VAL, " +
                                   "0 AS FI_VAL, " +
                                   "0 AS FO_VAL," +
                                   "0 AS OI_VAL, " +
                                   "0 AS OO_VAL, " +
                                   "0 AS DB_ACC_VAL, " +
                                   "0 AS DB_FRZ_VAL," +
                                   "0 AS CR_ACC_VAL, " +
                                   "0 AS CR_FRZ_VAL, " +
                                   "0 AS DB_MEMO_VAL, " +
                                   "0 AS CR_MEMO_VAL, " +
                                   "0 AS RVA_VAL, " +
                                   "0 AS PYA_VAL, " +
                                   "NULL AS CA_VAL_FORM, " +
                                   " NULL AS IS_MEMO, " +
                                   "NULL AS FSCL_DATE, " +
                                   "0 AS DB_VAL, " +
                                   "0 AS CR_VAL " +
                                   " FROM CA B " +
                                   conditionString;

          // This branch contributes one row per transaction dated on or after FROM_DATE, with the
          // balance columns at zero. Only posted, non-memo BL lines count toward the RV to OO
          // kinds. The sign follows the kind: for example, RV gives CR - DB, and DV gives DB - CR.
          // The column order must match caAssistQuery exactly, because UNION ALL pairs columns by
          // position.
          String caQuery = "SELECT A.UNIT_ID, A.CA_ID, B.CA_UNIT_ID, " +
                           "B.BAL_DIR, " +
                           "0 AS DB_BAL, " +
                           "0 AS CR_BAL, " +
                           "0 AS RVA_BAL, " +
                           "0 AS PYA_BAL, " +
                           "0 AS DB_MEMO_BAL, " +
                           "0 AS CR_MEMO_BAL, " +
                           "0 AS DB_FRZ_BAL, " +
                           "0 AS CR_FRZ_BAL, " +
                           "0 AS DB_ACC_BAL, " +
                           "0 AS CR_ACC_BAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'RV', " +
                           "A.CR_VAL - A.DB_VAL, 0) AS RV_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'DV' , " +
                           "A.DB_VAL - A.CR_VAL, 0) AS DV_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'RI' ," +
                           "A.CR_VAL - A.DB_VAL, 0) AS RI_VAL, " +
                           "$IIF$( A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'RO', " +
                           "A.DB_VAL - A.CR_VAL, 0) AS RO_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'SI', " +
                           "A.DB_VAL - A.CR_VAL, 0) AS SI_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'SO', " +
                           "A.CR_VAL - A.DB_VAL, 0) AS SO_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'FI', " +
                           "A.DB_VAL - A.CR_VAL, 0) AS FI_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'FO', " +
                           "A.CR_VAL - A.DB_VAL, 0) AS FO_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'OI', " +
                           "A.DB_VAL - A.CR_VAL, 0) AS OI_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'F' AND " +
                           "A.CA_TX_KIND = 'OO' , " +
                           "A.CR_VAL - A.DB_VAL, 0) AS OO_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'AC', " +
                           "A.DB_VAL, 0) AS DB_ACC_VAL, " +
                           "$IIF$( A.CA_VAL_FORM = 'FZ', " +
                           "A.DB_VAL, 0) AS DB_FRZ_VAL," +
                           "$IIF$(A.CA_VAL_FORM = 'AC', " +
                           "A.CR_VAL, 0) AS CR_ACC_VAL, " +
                           "$IIF$( A.CA_VAL_FORM = 'FZ', " +
                           "A.CR_VAL, 0) AS CR_FRZ_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', " +
                           "A.DB_VAL, 0) AS DB_MEMO_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'BL' AND A.IS_MEMO = 'T', " +
                           "A.CR_VAL, 0) AS CR_MEMO_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'PG' , " +
                           "A.DB_VAL, 0) AS RVA_VAL, " +
                           "$IIF$(A.CA_VAL_FORM = 'PG' , " +
                           "A.CR_VAL, 0) AS PYA_VAL," +
                           "A.CA_VAL_FORM, " +
                           " A.IS_MEMO, " +
                           "A.FSCL_DATE, " +
                           "A.DB_VAL, " +
                           "A.CR_VAL " +
                           "FROM CA_TX A " +
                           "INNER JOIN CA B ON " +
                           "(A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)" +
                           conditionString + " AND A.FSCL_DATE" +
                           " >= $STRTODATE$('" + fromDate + "')";

            // The opening balance is the present balance minus every matching transaction from
            // FROM_DATE on. BAL_DIR decides what is taken off. For 'B', each side loses only its
            // own amount. For 'D', only the debit side loses the net DB - CR, and the credit side
            // loses nothing (for 'C' it is the other way round). For example, with BAL_DIR = 'D',
            // DB_BAL 500, and lines of DB 100 and CR 30 in the window, the opening debit balance
            // is 500 - 70 = 430.
            String initDBBalExpr = "SUM(A.DB_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='F', " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                   "A.DB_VAL - A.CR_VAL, 0)), 0)) AS INIT_DB_BAL, ";

            // Each of these expressions is summed over the UNION ALL of caAssistQuery and caQuery.
            // Balance rows carry the present balance and a null CA_VAL_FORM, so nothing is taken
            // off them. Transaction rows carry a zero balance and subtract their amount. Per
            // counterpart, the sum is the present balance minus the adjustments. For example, with
            // BAL_DIR 'C', CR_BAL 300 and window lines of CR 80 and DB 20, the result is 300 - 60
            // = 240. With BAL_DIR 'B' it is 300 - 80 = 220, and with 'D' it stays 300.
            String initCRBalExpr = "SUM(A.CR_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='F', " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                   "A.CR_VAL - A.DB_VAL, 0)), 0)) AS INIT_CR_BAL, ";

            // The closing balance takes off only the transactions dated after TO_DATE, so
            // movements inside the period stay in. Present balance 500 with 40 net debit after
            // TO_DATE gives a closing balance of 460.
            String endDBBalExpr = "SUM(A.DB_BAL - " +
                                  "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='F' AND " +
                                  "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                  "$IIF$(A.BAL_DIR = 'B', " +
                                  "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                  "A.DB_VAL - A.CR_VAL, 0)), 0)) AS END_DB_BAL, ";

            // Only lines dated after TO_DATE are taken off here. Lines inside the window therefore
            // stay in the closing credit balance. For example, with BAL_DIR 'B', CR_BAL 300 and a
            // CR 50 line after TO_DATE, the closing credit balance is 250.
            String endCRBalExpr = "SUM(A.CR_BAL - " +
                                  "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='F' AND " +
                                  "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                  "$IIF$(A.BAL_DIR = 'B', " +
                                  "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                  "A.CR_VAL - A.DB_VAL, 0)), 0)) AS END_CR_BAL, ";

            // Memo balances follow the same rule but count only BL lines whose IS_MEMO is 'T'.
            String initDBMemoExpr = "SUM(A.DB_MEMO_BAL - " +
                                    "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='T', " +
                                    "$IIF$(A.BAL_DIR = 'B', " +
                                    "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                    "A.DB_VAL - A.CR_VAL, 0)), 0)) AS INIT_DB_MEMO_BAL, ";

            // Memo lines are the BL lines whose IS_MEMO is 'T'. The same BAL_DIR rule applies, and
            // any BAL_DIR other than 'B' or 'C' leaves the credit memo balance unchanged.
            String initCRMemoExpr = "SUM(A.CR_MEMO_BAL - " +
                                    "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='T', " +
                                    "$IIF$(A.BAL_DIR = 'B', " +
                                    "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                    "A.CR_VAL - A.DB_VAL, 0)), 0)) AS INIT_CR_MEMO_BAL, ";

            // This is the same subtraction as the opening debit memo balance, limited to lines
            // after TO_DATE. Memo lines inside the window remain part of the closing figure.
            String endDBMemoExpr = "SUM(A.DB_MEMO_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='T' AND " +
                                   "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                   "A.DB_VAL - A.CR_VAL, 0)), 0)) AS END_DB_MEMO_BAL, ";

            // With BAL_DIR 'C', a memo line of CR 40 and DB 10 after TO_DATE lowers the closing
            // credit memo balance by 30. A 'D' account loses nothing on this side.
            String endCRMemoExpr = "SUM(A.CR_MEMO_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='BL' AND A.IS_MEMO='T' AND " +
                                   "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                   "A.CR_VAL - A.DB_VAL, 0)), 0)) AS END_CR_MEMO_BAL, ";

            // Frozen balances count FZ lines with IS_MEMO 'F'. Accrued (AC) balances below ignore
            // IS_MEMO.
            String initDBFrzExpr = "SUM(A.DB_FRZ_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='FZ' AND A.IS_MEMO='F', " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                   "A.DB_VAL - A.CR_VAL, 0)), 0)) AS INIT_DB_FRZ_BAL, ";

            // Frozen lines are counted only when IS_MEMO is 'F', so an FZ line marked as memo
            // changes neither frozen balance.
            String initCRFrzExpr = "SUM(A.CR_FRZ_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='FZ' AND A.IS_MEMO='F', " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                   "A.CR_VAL - A.DB_VAL, 0)), 0)) AS INIT_CR_FRZ_BAL, ";

            // Only FZ lines after TO_DATE are taken off, so frozen movements inside the window
            // stay in the closing debit frozen balance.
            String endDBFrzExpr = "SUM(A.DB_FRZ_BAL - " +
                                  "$IIF$(A.CA_VAL_FORM ='FZ' AND A.IS_MEMO='F' AND " +
                                  "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                  "$IIF$(A.BAL_DIR = 'B', " +
                                  "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                  "A.DB_VAL - A.CR_VAL, 0)), 0)) AS END_DB_FRZ_BAL, ";

            // This mirrors the closing debit frozen expression, with the roles of the 'B' and 'C'
            // directions swapped.
            String endCRFrzExpr = "SUM(A.CR_FRZ_BAL - " +
                                  "$IIF$(A.CA_VAL_FORM ='FZ' AND A.IS_MEMO='F' AND " +
                                  "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                  "$IIF$(A.BAL_DIR = 'B', " +
                                  "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                  "A.CR_VAL - A.DB_VAL, 0)), 0)) AS END_CR_FRZ_BAL, ";

            // Every AC line counts whatever its IS_MEMO value, which matches caQuery, where
            // DB_ACC_VAL and CR_ACC_VAL also ignore IS_MEMO.
            String initDBAccExpr = "SUM(A.DB_ACC_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='AC', " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                   "A.DB_VAL - A.CR_VAL, 0)), 0)) AS INIT_DB_ACC_BAL, ";

            // For a 'C' account, AC lines of CR 70 and DB 20 from FROM_DATE on lower the opening
            // credit accrued balance by 50.
            String initCRAccExpr = "SUM(A.CR_ACC_BAL - " +
                                   "$IIF$(A.CA_VAL_FORM ='AC', " +
                                   "$IIF$(A.BAL_DIR = 'B', " +
                                   "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                   "A.CR_VAL - A.DB_VAL, 0)), 0)) AS INIT_CR_ACC_BAL, ";

            // Taking off only the AC lines after TO_DATE leaves the in-window accrued movements
            // inside the closing debit accrued balance.
            String endDBAccExpr = "SUM(A.DB_ACC_BAL - " +
                                  "$IIF$(A.CA_VAL_FORM ='AC' AND " +
                                  "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                  "$IIF$(A.BAL_DIR = 'B', " +
                                  "A.DB_VAL, $IIF$(A.BAL_DIR = 'D', " +
                                  "A.DB_VAL - A.CR_VAL, 0)), 0)) AS END_DB_ACC_BAL, ";

            // This is the credit-side counterpart of the closing debit accrued expression and
            // follows the same BAL_DIR rule.
            String endCRAccExpr = "SUM(A.CR_ACC_BAL - " +
                                  "$IIF$(A.CA_VAL_FORM ='AC' AND " +
                                  "A.FSCL_DATE > $STRTODATE$('" + toDate + "'), " +
                                  "$IIF$(A.BAL_DIR = 'B', " +
                                  "A.CR_VAL, $IIF$(A.BAL_DIR = 'C', " +
                                  "A.CR_VAL - A.DB_VAL, 0)), 0)) AS END_CR_ACC_BAL, ";

            // PG lines ignore BAL_DIR. The debit amount always reduces RVA and the credit amount
            // always reduces PYA.
            String initRVAExpr = "SUM(A.RVA_BAL" +
                                 " - $IIF$(A.CA_VAL_FORM ='PG', " +
                                 "A.DB_VAL, 0)) AS INIT_RVA_BAL, ";

            // For example, PYA_BAL 200 with PG lines of CR 50 since FROM_DATE gives an opening PYA
            // balance of 150, whatever the account's BAL_DIR is.
            String initPYAExpr = "SUM(A.PYA_BAL" +
                                 " - $IIF$(A.CA_VAL_FORM ='PG', " +
                                 "A.CR_VAL, 0)) AS INIT_PYA_BAL, ";

            // Only PG debit amounts dated after TO_DATE are taken off, so a closing RVA balance
            // differs from the present one only by lines after the window.
            String endRVAExpr = "SUM(A.RVA_BAL" +
                                " - $IIF$(A.CA_VAL_FORM ='PG' AND " +
                                "A.FSCL_DATE > $STRTODATE$('" + toDate + "')" +
                                ", A.DB_VAL, 0)) AS END_RVA_BAL, ";

            // In the outer query, balance rows have a null FSCL_DATE, but their movement columns
            // are zero, so the TO_DATE test on movements only matters for transaction rows. Their
            // balance columns always count in full.
            String endPYAExpr = "SUM(A.PYA_BAL" +
                                " - $IIF$(A.CA_VAL_FORM ='PG' AND " +
                                "A.FSCL_DATE > $STRTODATE$('" + toDate + "')" +
                                ", A.CR_VAL, 0)) AS END_PYA_BAL, ";

            // Period movements are summed only up to TO_DATE. caQuery already starts at FROM_DATE,
            // so each movement column covers exactly the period. One row is returned per
            // counterpart unit.
            statement.prepare("SELECT A.CA_UNIT_ID, " +
                              "F.UNIT_NUM AS CA_UNIT_NUM, " +
                              "E.UNIT_NAME AS CA_UNIT_NAME, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.DV_VAL,0)) AS DV_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.RV_VAL,0)) AS RV_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.RI_VAL,0)) AS RI_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.RO_VAL,0)) AS RO_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.SI_VAL,0)) AS SI_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.SO_VAL,0)) AS SO_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.FI_VAL,0)) AS FI_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.FO_VAL,0)) AS FO_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.OI_VAL,0)) AS OI_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.OO_VAL,0)) AS OO_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.DB_ACC_VAL,0)) AS DB_ACC_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.DB_FRZ_VAL,0)) AS DB_FRZ_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.CR_ACC_VAL,0)) AS CR_ACC_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.CR_FRZ_VAL,0)) AS CR_FRZ_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.DB_MEMO_VAL,0)) AS DB_MEMO_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.CR_MEMO_VAL,0)) AS CR_MEMO_VAL, " +
                              initDBBalExpr +
                              initCRBalExpr +
                              endDBBalExpr +
                              endCRBalExpr +
                              initDBMemoExpr +
                              initCRMemoExpr +
                              endDBMemoExpr +
                              endCRMemoExpr +
                              initDBFrzExpr +
                              initCRFrzExpr +
                              endDBFrzExpr +
                              endCRFrzExpr +
                              initDBAccExpr +
                              initCRAccExpr +
                              endDBAccExpr +
                              endCRAccExpr +
                              initRVAExpr +
                              initPYAExpr +
                              endRVAExpr +
                              endPYAExpr +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.RVA_VAL, 0)) AS RVA_VAL, " +
                              "SUM($IIF$(A.FSCL_DATE <= $STRTODATE$('" + toDate + "'), " +
                              "A.PYA_VAL, 0)) AS PYA_VAL " +
                              "FROM (((" +
                              caAssistQuery + " UNION ALL " +
                              caQuery + " ) A " +
                              "LEFT OUTER JOIN SYS_UNIT E ON " +
                              "(A.CA_UNIT_ID = E.UNIT_ID)) " +
                              "LEFT OUTER JOIN SYS_UNIT_OWNER F ON " +
                              "(A.CA_UNIT_ID = F.UNIT_ID AND A.UNIT_ID = F.OWNER_ID)) " +
                              "GROUP BY A.CA_UNIT_ID, F.UNIT_NUM, E.UNIT_NAME ");
            //生成report
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              caUnitList);
            // These locals only seed summaryValues with zero. BigDecimal.add returns a new value
            // that is written back into the array, so the named variables themselves stay zero.
            BigDecimal dvVal = BigDecimal.ZERO;
            BigDecimal rvVal = BigDecimal.ZERO;
            BigDecimal riVal = BigDecimal.ZERO;
            BigDecimal roVal = BigDecimal.ZERO;
            BigDecimal siVal = BigDecimal.ZERO;
            BigDecimal soVal = BigDecimal.ZERO;
            BigDecimal fiVal = BigDecimal.ZERO;
            BigDecimal foVal = BigDecimal.ZERO;
            BigDecimal oiVal = BigDecimal.ZERO;
            BigDecimal ooVal = BigDecimal.ZERO;
            BigDecimal dbAccVal = BigDecimal.ZERO;
            BigDecimal dbFrzVal = BigDecimal.ZERO;
            BigDecimal crAccVal = BigDecimal.ZERO;
            BigDecimal crFrzVal = BigDecimal.ZERO;
            BigDecimal dbMemoTotal = BigDecimal.ZERO;
            BigDecimal crMemoVal = BigDecimal.ZERO;
            BigDecimal rvaValue = BigDecimal.ZERO;
            BigDecimal pyaValue = BigDecimal.ZERO;
            // These twenty running totals, unlike the zero seeds above, are reassigned on every
            // add in the loop and then copied into the summary row.
            BigDecimal initDebitValue = BigDecimal.ZERO;
            BigDecimal initCreditValue = BigDecimal.ZERO;
            BigDecimal initCA_RVA_Value = BigDecimal.ZERO;
            BigDecimal initCA_PYA_Value = BigDecimal.ZERO;
            BigDecimal initDebitMemoValue = BigDecimal.ZERO;
            BigDecimal initCreditMemoValue = BigDecimal.ZERO;
            BigDecimal initDebitFrzValue = BigDecimal.ZERO;
            BigDecimal initCreditFrzValue = BigDecimal.ZERO;
            BigDecimal initDebitAccValue = BigDecimal.ZERO;
            BigDecimal initCreditAccValue = BigDecimal.ZERO;
            BigDecimal endDebitValue = BigDecimal.ZERO;
            BigDecimal endCreditValue = BigDecimal.ZERO;
            BigDecimal endRV_AValue = BigDecimal.ZERO;
            BigDecimal endPY_AValue = BigDecimal.ZERO;
            BigDecimal endDebitMemoValue = BigDecimal.ZERO;
            BigDecimal endCreditMemoValue = BigDecimal.ZERO;
            BigDecimal endDebitFrzValue = BigDecimal.ZERO;
            BigDecimal endCreditFrzValue = BigDecimal.ZERO;
            BigDecimal endDebitAccValue = BigDecimal.ZERO;
            BigDecimal endCreditAccValue = BigDecimal.ZERO;

            // This holds the counterpart row currently being added, and it is read only inside the
            // loop.
            Record unitAccountSummaryRecord = null;

            // Each field name here is paired by position with an entry in summaryValues. Both
            // lists must keep the same order and length.
            String[] detailCalcFields = {                           "DV_VAL",
                                        "RV_VAL",
                                        "RI_VAL",
                                        "RO_VAL",
                                        "SI_VAL",
                                        "SO_VAL",
                                        "FI_VAL",
                                        "FO_VAL",
                                        "OI_VAL",
                                        "OO_VAL",
                                        "DB_ACC_VAL",
                                        "DB_FRZ_VAL",
                                        "CR_ACC_VAL",
                                        "CR_FRZ_VAL",
                                        "DB_MEMO_VAL",
                                        "CR_MEMO_VAL",
                                        "RVA_VAL",
                                        "PYA_VAL"};
            // Entry j is the running total for detailCalcFields[j]. For example, index 0 totals
            // DV_VAL and index 17 totals PYA_VAL, which makes eighteen entries on each side.
            BigDecimal[] summaryValues = {dvVal, rvVal, riVal, roVal,
                                         siVal, soVal, fiVal, foVal, oiVal, ooVal,
                                         dbAccVal, dbFrzVal, crAccVal, crFrzVal,
                                         dbMemoTotal, crMemoVal, rvaValue, pyaValue};

            // The summary row is the total of all counterpart rows. With no rows, every total
            // stays zero.
            for (int i = 0; i < caUnitList.recordCount(); i++) {
                // For example, two counterpart rows with INIT_DB_BAL values of 430 and 120 give
                // the summary an INIT_DB_BAL of 550.
                unitAccountSummaryRecord = caUnitList.getRecord(i);
                for (int j = 0; j < detailCalcFields.length; j++) {
                    // BigDecimal.add returns a new value and leaves the old one unchanged, so each
                    // sum must be stored back in its array slot for the total to grow.
                    summaryValues[j] = summaryValues[j].add(
                    		unitAccountSummaryRecord.getField(detailCalcFields[j]).getNumber());
                }
                initDebitValue = initDebitValue.add(unitAccountSummaryRecord.
                                                    getField("INIT_DB_BAL").
                                                    getNumber());
                initCreditValue = initCreditValue.add(
                        unitAccountSummaryRecord.getField("INIT_CR_BAL").
                        getNumber());
                // Opening and closing RVA and PYA balances are totalled in the same way as the
                // debit and credit balances, one add per counterpart row.
                initCA_RVA_Value = initCA_RVA_Value.add(
                        unitAccountSummaryRecord.getField("INIT_RVA_BAL").getNumber());
                initCA_PYA_Value = initCA_PYA_Value.add(
                  		unitAccountSummaryRecord.getField("INIT_PYA_BAL").getNumber());
                initDebitMemoValue = initDebitMemoValue.add(
                        unitAccountSummaryRecord.getField("INIT_DB_MEMO_BAL").
                        getNumber());
                initCreditMemoValue = initCreditMemoValue.add(
                        unitAccountSummaryRecord.getField("INIT_CR_MEMO_BAL").
                        getNumber());
                initDebitFrzValue = initDebitFrzValue.add(
                        unitAccountSummaryRecord.getField("INIT_DB_FRZ_BAL").
                        getNumber());
                initCreditFrzValue = initCreditFrzValue.add(
                        unitAccountSummaryRecord.getField("INIT_CR_FRZ_BAL").
                        getNumber());
                initDebitAccValue = initDebitAccValue.add(
                        unitAccountSummaryRecord.getField("INIT_DB_ACC_BAL").
                        getNumber());
                initCreditAccValue = initCreditAccValue.add(
                        unitAccountSummaryRecord.getField("INIT_CR_ACC_BAL").
                        getNumber());
                endDebitValue = endDebitValue.add(unitAccountSummaryRecord.
                        getField("END_DB_BAL").
                        getNumber());
                endCreditValue = endCreditValue.add(
                        unitAccountSummaryRecord.getField("END_CR_BAL").
                        getNumber());
                // The closing RVA and PYA totals land in END_RVA_BAL and END_PYA_BAL, next to the
                // opening values from INIT_RVA_BAL and INIT_PYA_BAL.
                endRV_AValue = endRV_AValue.add(
                        unitAccountSummaryRecord.getField("END_RVA_BAL").getNumber());
                endPY_AValue = endPY_AValue.add(
                  		unitAccountSummaryRecord.getField("END_PYA_BAL").getNumber());
                endDebitMemoValue = endDebitMemoValue.add(unitAccountSummaryRecord.getField("END_DB_MEMO_BAL").
                        getNumber());
                endCreditMemoValue = endCreditMemoValue.add(
                        unitAccountSummaryRecord.getField("END_CR_MEMO_BAL").
                        getNumber());
                endDebitFrzValue = endDebitFrzValue.add(
                        unitAccountSummaryRecord.getField("END_DB_FRZ_BAL").
                        getNumber());
                endCreditFrzValue = endCreditFrzValue.add(
                        unitAccountSummaryRecord.getField("END_CR_FRZ_BAL").
                        getNumber());
                endDebitAccValue = endDebitAccValue.add(
                        unitAccountSummaryRecord.getField("END_DB_ACC_BAL").
                        getNumber());
                endCreditAccValue = endCreditAccValue.add(
                        unitAccountSummaryRecord.getField("END_CR_ACC_BAL").
                        getNumber());
              }
            // The movement totals are written by field name from the two parallel arrays. A field
            // name missing from detailCalcFields would leave its summary field at whatever value
            // append gave it.
            for (int j = 0; j < detailCalcFields.length; j++)
            	reportRecord.getField(detailCalcFields[j]).setNumber(summaryValues[j]);
          // The opening and closing totals follow. The CUR_ fields were already set earlier from
          // the direct CA sums.
          reportRecord.getField("INIT_DB_BAL").setNumber(initDebitValue);
          reportRecord.getField("INIT_CR_BAL").setNumber(initCreditValue);
          reportRecord.getField("INIT_RVA_BAL").setNumber(initCA_RVA_Value);
          reportRecord.getField("INIT_PYA_BAL").setNumber(initCA_PYA_Value);
          reportRecord.getField("INIT_DB_MEMO_BAL").setNumber(initDebitMemoValue);
          reportRecord.getField("INIT_CR_MEMO_BAL").setNumber(initCreditMemoValue);
          reportRecord.getField("INIT_DB_FRZ_BAL").setNumber(initDebitFrzValue);
          reportRecord.getField("INIT_CR_FRZ_BAL").setNumber(initCreditFrzValue);
          reportRecord.getField("INIT_DB_ACC_BAL").setNumber(initDebitAccValue);
          reportRecord.getField("INIT_CR_ACC_BAL").setNumber(initCreditAccValue);
          reportRecord.getField("END_DB_BAL").setNumber(endDebitValue);
          reportRecord.getField("END_CR_BAL").setNumber(endCreditValue);
          reportRecord.getField("END_DB_MEMO_BAL").setNumber(endDebitMemoValue);
          reportRecord.getField("END_CR_MEMO_BAL").setNumber(endCreditMemoValue);
          reportRecord.getField("END_DB_FRZ_BAL").setNumber(endDebitFrzValue);
          reportRecord.getField("END_CR_FRZ_BAL").setNumber(endCreditFrzValue);
          reportRecord.getField("END_DB_ACC_BAL").setNumber(endDebitAccValue);
          reportRecord.getField("END_CR_ACC_BAL").setNumber(endCreditAccValue);
          reportRecord.getField("END_RVA_BAL").setNumber(endRV_AValue);
          reportRecord.getField("END_PYA_BAL").setNumber(endPY_AValue);
          // post commits the appended row into report before the connection statement is released.
          reportRecord.post();
          // The statement is closed only after all three record sets are loaded and the summary
          // row is posted.
          statement.close();
          // A true result means the detail lines, the per-counterpart rows and the summary row
          // have all been filled.
          return true;
        } catch (Exception ex) {
            // ExceptionFormat puts the exception's text into messageHolder, which is where the
            // caller finds the reason for a false result.
            ExceptionFormat.format(ex, messageHolder);
            return false;
        }
    }
}
