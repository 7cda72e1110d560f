/*
 * Builds a subsidiary-ledger report for one account over a span of fiscal years and periods,
 * filling the caller's RecordSet with opening-balance rows, voucher-line rows and daily-total
 * rows. report first checks that the feature is enabled and that the user may run the sheet, then
 * reads each year's start date and asks the account book for the current period, and from these
 * picks the period whose stored closing balance serves as the opening balance. Two queries follow:
 * one reads those opening balances, per account item when items are expanded, and the other reads
 * every voucher line from the period after the opening balance up to the end period. A merge walk
 * then pairs each opening row with its voucher lines and keeps running balances by the account's
 * balance direction. Any exception is formatted into err and turned into a false return.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.SubLedgerSheetHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements SubLedgerSheetHome with a single report operation that holds no state between calls.
 */
public class SubLedgerSheetWaiter implements SubLedgerSheetHome {

	/**
	 * criteria must be a HashMap holding FROM_YEAR, FROM_PERD, TO_YEAR and TO_PERD as Integer,
	 * AC_ID as BigDecimal, and UNPOST_INCLUDED and AC_ITEM_EXPANDED as Boolean. A missing key or a
	 * wrong type throws inside the try block and ends up in err. options must be a HashMap.
	 * result.value must already hold a RecordSet, which is cleared and refilled rather than
	 * replaced.
	 */
	public boolean report(Object criteria, Object options,
			VariantHolder<Object> result, VariantHolder<String> err) {
		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			// The validation message is rethrown so that the catch block formats it into err the
			// same way as every other failure.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SUB_LEDGER_SHEET", Global.UNKNOWN_ID,
							err)) {
				throw new Exception(err.value);
			}

			// The session's OWNER_ID is the unit whose vouchers, balances and calendar overrides
			// are read by every query below.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			HashMap<String, Object> criteriaMap = (HashMap<String, Object>) criteria;
			BigDecimal fromYear = new BigDecimal(((Integer) criteriaMap
					.get("FROM_YEAR")).intValue());
			BigDecimal fromPerd = new BigDecimal(((Integer) criteriaMap
					.get("FROM_PERD")).intValue());
			BigDecimal toYear = new BigDecimal(((Integer) criteriaMap
					.get("TO_YEAR")).intValue());
			BigDecimal toPerd = new BigDecimal(((Integer) criteriaMap
					.get("TO_PERD")).intValue());
			BigDecimal acId = (BigDecimal) criteriaMap.get("AC_ID");
			boolean unpostIncluded = ((Boolean) criteriaMap
					.get("UNPOST_INCLUDED")).booleanValue();
			boolean acItemExpanded = ((Boolean) criteriaMap
					.get("AC_ITEM_EXPANDED")).booleanValue();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String sql;
			HashMap<String, String> fieldsAlias = new HashMap<String, String>();
			// Output columns of the result. DATA_TYPE tells the row kinds apart (YEAR_INIT,
			// DOC_RMK, DAY_ACC). The two GEN_LEDG_H amount columns are renamed DB_BAL and CR_BAL
			// so that they hold the running balance beside each line's own DB_VAL and CR_VAL.
			RecordFormat recordFormat = new RecordFormat("@");
			recordFormat.appendField(new RecordFieldFormat("DATA_TYPE",
					"DATA_TYPE", 22, 10, 0));
			recordFormat
					.appendField(new RecordFieldFormat("AC_ITEM.AC_ITEM_ID"));
			recordFormat.appendField(new RecordFieldFormat(
					"AC_ITEM.AC_ITEM_NUM"));
			recordFormat.appendField(new RecordFieldFormat(
					"AC_ITEM.AC_ITEM_NAME"));
			recordFormat.appendField(new RecordFieldFormat("VCH.FSCL_DATE"));
			recordFormat.appendField(new RecordFieldFormat("VCH.VCH_NUM"));
			recordFormat.appendField(new RecordFieldFormat("VCH_DTL.REMARKS"));
			recordFormat.appendField(new RecordFieldFormat("CPD_AC.CPD_AC_ID"));
			recordFormat
					.appendField(new RecordFieldFormat("CPD_AC.CPD_AC_NUM"));
			recordFormat.appendField(new RecordFieldFormat("CPD_AC.CPD_AC_NAME"));
			recordFormat.appendField(new RecordFieldFormat("VCH_DTL.DB_VAL"));
			recordFormat.appendField(new RecordFieldFormat("VCH_DTL.CR_VAL"));
			RecordFieldFormat rff = new RecordFieldFormat("GEN_LEDG_H.DB_VAL");
			rff.setName("DB_BAL");
			rff.setLabel("DB_BAL");
			recordFormat.appendField(rff);
			rff = new RecordFieldFormat("GEN_LEDG_H.CR_VAL");
			rff.setName("CR_BAL");
			rff.setLabel("CR_BAL");
			recordFormat.appendField(rff);

			// This local variable is named like its class, so every later RecordSet.append(),
			// recordCount() or delete() call in this method acts on the caller's record set.
			RecordSet RecordSet = (RecordSet) result.value;
			RecordSet.clear(recordFormat);
			RecordSet.setTrace(false);

			HashMap<String, Object> propsMap = (HashMap<String, Object>) options;
			// A value of -1 means no limit. maxRows is taken out of the options map before that
			// map reaches either composeSql call, and the limit is applied only after the whole
			// report has been built.
			int maxLines = -1;
			if (propsMap.containsKey("maxRows")) {
				maxLines = ((Integer) propsMap.get("maxRows")).intValue();
				propsMap.remove("maxRows");
			}

			// Maps each fiscal year to the first day of its period 1. A year with no period-1 row
			// has no entry, so get returns null for it when opening rows are dated.
			HashMap<Integer, java.sql.Date> yearStartDate = new HashMap<Integer, java.sql.Date>();

			// Period 1 comes from the global calendar (alias A, GLOBAL_ID), and the owner unit's
			// own row for the same year and period (alias B) overrides its FROM_DATE when that row
			// exists.
			sql = "SELECT A.FSCL_YEAR, "
					+ "$IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE)"
					+ " AS FROM_DATE FROM FSCL_PERD A LEFT OUTER JOIN FSCL_PERD B ON ("
					+ "B.UNIT_ID = :UNIT_ID_2 AND "
					+ "A.FSCL_YEAR = B.FSCL_YEAR AND "
					+ "A.FSCL_PERD = B.FSCL_PERD) WHERE "
					+ "A.UNIT_ID = :UNIT_ID AND "
					+ "A.FSCL_YEAR BETWEEN :FROM_YEAR AND :TO_YEAR AND "
					+ "A.FSCL_PERD = 1";

			stmt.prepare(sql);
			stmt.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
			stmt.setBigDecimal("UNIT_ID_2", ownerId);
			stmt.setBigDecimal("FROM_YEAR", fromYear);
			stmt.setBigDecimal("TO_YEAR", toYear);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				yearStartDate.put(new Integer(rs.getBigDecimal("FSCL_YEAR")
						.intValue()), rs.getDate("FROM_DATE"));
			}
			rs.close();

			// get fills only slot 0 of the array. The first record of that set supplies the book's
			// current fiscal year and period.
			AccountBookHome abHome = WaiterFactory
					.getWaiter(AccountBookHome.class);
			VariantHolder vhhh = new VariantHolder();
			RecordSet[] rstt = new RecordSet[3];
			rstt[0] = new RecordSet();
			vhhh.value = rstt;
			if (!abHome.get(ownerId, vhhh, err)) {
				throw new Exception(err.value);
			}

			BigDecimal curFsclYear = ((RecordSet[]) vhhh.value)[0]
					.getRecord(0).getField("CUR_FSCL_YEAR").getNumber();
			BigDecimal curFsclPerd = ((RecordSet[]) vhhh.value)[0]
					.getRecord(0).getField("CUR_FSCL_PERD").getNumber();

			// By default the opening balance is the closing balance of the year before the start
			// year, read at the last period found by the query below.
			BigDecimal initFsclYear = fromYear.subtract(BigDecimal.ONE);
			BigDecimal initFsclPerd = BigDecimal.ZERO;
			sql = "SELECT MAX(A.FSCL_PERD)"
					+ " AS FSCL_PERD FROM FSCL_PERD A WHERE A.FSCL_YEAR = :FSCL_YEAR";
			stmt.prepare(sql);
			stmt.setBigDecimal("FSCL_YEAR", initFsclYear);
			rs = stmt.executeQuery();
			// A year without periods leaves period 0, so the opening balance is 0 and the vouchers
			// are read from that year on.
			if (rs.next() && rs.getBigDecimal("FSCL_PERD") != null) {
				initFsclPerd = rs.getBigDecimal("FSCL_PERD");
			}
			rs.close();

			// Both sides are year*100+period; the test passes when the current period is not
			// after the period of the opening balance.
			if ((curFsclYear.intValue() * 100 + curFsclPerd.intValue()) <= (initFsclYear
					.intValue() * 100) + initFsclPerd.intValue()) {
				// If the chosen opening period is not yet before the current period, the opening
				// balance comes from the book's previous period instead. For example, with
				// FROM_YEAR 2024 and a current period of 2023/5, the test compares 202305 with
				// 202312 and takes this branch. When getPreviousPeriod fails, its error is not
				// rethrown; the code falls back to period 0 of the year before the current one.
				VariantHolder vhfy = new VariantHolder();
				VariantHolder vhfp = new VariantHolder();
				if (abHome.getPreviousPeriod(ownerId, vhfy, vhfp, err)) {
					BigDecimal fsclYear = (BigDecimal) vhfy.value;
					initFsclYear = fsclYear;
					BigDecimal fsclPerd = (BigDecimal) vhfp.value;
					initFsclPerd = fsclPerd;
				} else {
					initFsclYear = curFsclYear.subtract(BigDecimal.ONE);
					initFsclPerd = BigDecimal.ZERO;
				}
			}

			RecordSet yearInitRS = new RecordSet();
			// Expanded mode gives one opening row per account item of the account's type, found
			// through AC_USG and AC_ITEM. Item rows take their balance from SUB_LEDG_H. A row with
			// no item takes its balance from GEN_LEDG_H, and a missing history row yields 0. The
			// opening year and period are written into the SQL as literals, while each row reports
			// FROM_YEAR with period 0. If the account is not found under the unit's AB_PF book
			// type, no rows come back and the report stays empty.
			if (acItemExpanded) {
				fieldsAlias.put("AC_ITEM_ID", "A.AC_ITEM_ID");
				fieldsAlias.put("AC_ITEM_NUM", "A.AC_ITEM_NUM");
				fieldsAlias.put("AC_ITEM_NAME", "A.AC_ITEM_NAME");
				sql = "SELECT 'YEAR_INIT' AS DATA_TYPE, A.BAL_DIR, A.AC_ITEM_ID, A.AC_ITEM_NUM, "
						+ "A.AC_ITEM_NAME, " + fromYear
						+ " AS FSCL_YEAR, 0 AS FSCL_PERD, "
						+ "$IIF$(A.AC_ITEM_ID IS NULL, $IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL), $IIF$(C.FNL_DB_BAL IS NULL, 0, C.FNL_DB_BAL))"
						+ " AS DB_BAL, "
						+ "$IIF$(A.AC_ITEM_ID IS NULL, $IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL), $IIF$(C.FNL_CR_BAL IS NULL, 0, C.FNL_CR_BAL))"
						+ " AS CR_BAL "
						+ "FROM $@ACCESS@($"
						+ "(SELECT A.*, C.AC_ITEM_ID, C.AC_ITEM_NUM, C.AC_ITEM_NAME "
						+ "FROM ((SELECT A.UNIT_ID, "
						+ initFsclYear
						+ " AS FSCL_YEAR, "
						+ initFsclPerd
						+ " AS FSCL_PERD, B.AC_ID, B.AC_NUM, B.AC_NAME, B.IS_DTL, B.BAL_DIR "
						+ "FROM (AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND B.AC_ID = :AC_ID) A "
						+ "LEFT OUTER JOIN AC_USG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)) "
						+ "LEFT OUTER JOIN AC_ITEM C ON (B.UNIT_ID = C.UNIT_ID AND B.AC_TYPE = C.AC_TYPE) "
						+ ") A "
						+ "LEFT OUTER JOIN GEN_LEDG_H B "
						+ "ON (A.UNIT_ID = B.UNIT_ID AND "
						+ "A.FSCL_YEAR = B.FSCL_YEAR AND "
						+ "A.FSCL_PERD = B.FSCL_PERD AND "
						+ "A.AC_ID = B.AC_ID)$@ACCESS@)$ "
						+ "LEFT OUTER JOIN SUB_LEDG_H C ON (A.UNIT_ID = C.UNIT_ID AND "
						+ "A.FSCL_YEAR = C.FSCL_YEAR AND "
						+ "A.FSCL_PERD = C.FSCL_PERD AND "
						+ "A.AC_ID = C.AC_ID AND " + "A.AC_ITEM_ID = "
						+ "C.AC_ITEM_ID)";
			} else {
				// Non-expanded mode gives a single opening row for the account from GEN_LEDG_H,
				// with absent balances read as 0.
				sql = "SELECT 'YEAR_INIT' AS DATA_TYPE, A.BAL_DIR, "
						+ fromYear
						+ " AS FSCL_YEAR, 0 AS FSCL_PERD, "
						+ "$IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL)"
						+ " AS DB_BAL, "
						+ "$IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL)"
						+ " AS CR_BAL "
						+ "FROM "
						+ "(SELECT A.UNIT_ID, "
						+ initFsclYear
						+ " AS FSCL_YEAR, "
						+ initFsclPerd
						+ " AS FSCL_PERD, B.AC_ID, B.BAL_DIR "
						+ "FROM AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)"
						+ "WHERE A.UNIT_ID = :UNIT_ID AND B.AC_ID = :AC_ID) A "
						+ "LEFT OUTER JOIN GEN_LEDG_H B "
						+ "ON (A.UNIT_ID = B.UNIT_ID AND "
						+ "A.FSCL_YEAR = B.FSCL_YEAR AND "
						+ "A.FSCL_PERD = B.FSCL_PERD AND "
						+ "A.AC_ID = B.AC_ID)";
			}

			// The item-number column is passed in the same argument position here and in the
			// voucher query, so both result sets line up by item for the merge below. Named
			// parameters are bound only after composeSql has built the statement.
			ProvideHelper.composeSql(stmt, sql, "", "",
					acItemExpanded ? "A.AC_ITEM_NUM" : "", "", options,
					fieldsAlias);
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setBigDecimal("AC_ID", acId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), yearInitRS);
			stmt.close();

			RecordSet docRemarkRS = new RecordSet();
			// Lower bound worked example: an opening balance at 2023/12 gives 202312 + 12? No: it
			// gives 202312 + 1 = 202313, which matches no period, so 2024/1 is the first period
			// read. Period 0 gives 202300, which includes all of 2023. The end bound is
			// TO_YEAR*100 + TO_PERD.
			if (acItemExpanded) {
				// The aliases now point at the AC_ITEM join (Z), so item filters and sorting in
				// options apply to the voucher query.
				fieldsAlias.put("AC_ITEM_ID", "Z.AC_ITEM_ID");
				fieldsAlias.put("AC_ITEM_NUM", "Z.AC_ITEM_NUM");
				fieldsAlias.put("AC_ITEM_NAME", "Z.AC_ITEM_NAME");
				// The period subquery spans from the period after the opening balance to the end period,
				// so vouchers between the opening balance and the start period are read to build
				// up the balance.
				sql = "SELECT 'DOC_RMK' AS DATA_TYPE, Z.AC_ITEM_ID, Z.AC_ITEM_NUM, Z.AC_ITEM_NAME, "
						+ "A.FSCL_DATE, C.FSCL_YEAR, C.FSCL_PERD, A.VCH_NUM, "
						+ "B.REMARKS, B2.AC_ID AS CPD_AC_ID, F.AC_NUM AS CPD_AC_NUM, F.AC_NAME AS CPD_AC_NAME, B.DB_VAL, B.CR_VAL "
						+ "FROM $@ACCESS@((((($VCH A INNER JOIN VCH_DTL B ON (A.UNIT_ID = B.UNIT_ID AND "
						+ "A.VCH_NUM = B.VCH_NUM)$@ACCESS@)$ "
						+ "INNER JOIN (SELECT A.FSCL_YEAR AS FSCL_YEAR, "
						+ "A.FSCL_PERD AS FSCL_PERD, "
						+ "$IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE)"
						+ " AS FROM_DATE, "
						+ "$IIF$(B.TO_DATE IS NULL, A.TO_DATE, B.TO_DATE)"
						+ " AS TO_DATE FROM FSCL_PERD A LEFT OUTER JOIN FSCL_PERD B ON ("
						+ "B.UNIT_ID = :UNIT_ID_2 AND "
						+ "A.FSCL_YEAR = B.FSCL_YEAR AND "
						+ "A.FSCL_PERD = B.FSCL_PERD) WHERE "
						+ "A.UNIT_ID = "
						+ Global.GLOBAL_ID
						+ " AND (A.FSCL_YEAR * 100 + A.FSCL_PERD) BETWEEN "
						+ (initFsclYear.intValue() * 100 + initFsclPerd.intValue() + (initFsclPerd.signum() > 0 ? 1 : 0))
						+ " AND "
						+ (toYear.intValue() * 100 + toPerd.intValue())
						+ ") C ON (A.FSCL_DATE BETWEEN C.FROM_DATE AND C.TO_DATE)$@ACCESS@)$ "
						+ "LEFT OUTER JOIN (SELECT A.UNIT_ID, "
						+ "A.VCH_NUM, "
						+ "$IIF$(A.DB_VAL <> 0, 'D', 'C')"
						+ " AS DIR, "
						+ "MAX(A.AC_ID) AS AC_ID FROM VCH_DTL A "
						+ "GROUP BY "
						+ "A.UNIT_ID, A.VCH_NUM, "
						+ "$IIF$(A.DB_VAL <> 0, 'D', 'C')"
						+ ") B2 "
						+ "ON (B.UNIT_ID = B2.UNIT_ID AND B.VCH_NUM = B2.VCH_NUM AND "
						+ "((B.DB_VAL <> 0 AND B2.DIR = 'C') OR (B.DB_VAL = 0 AND B2.DIR= 'D')))$@ACCESS@)$ "
						+ "LEFT OUTER JOIN ACCOUNT F ON (B2.AC_ID = F.AC_ID)$@ACCESS@)$ "
						+ "LEFT OUTER JOIN VCH_ITEM D "
						+ "ON (B.UNIT_ID = D.UNIT_ID AND B.VCH_NUM = D.VCH_NUM AND B.LINE_NUM = D.LINE_NUM)$@ACCESS@)$ "
						+ "LEFT OUTER JOIN AC_ITEM Z "
						+ "ON (D.UNIT_ID = Z.UNIT_ID AND D.AC_ITEM_ID = Z.AC_ITEM_ID)";
			} else {
				// B2 groups each voucher's lines into a debit side and a credit side, keyed on a
				// non-zero DB_VAL, and keeps MAX(AC_ID) for each side. Each line joins the
				// opposite side, so CPD_AC is one account from the other side of the voucher. When
				// that side has several accounts, it is the one with the highest AC_ID.
				sql = "SELECT 'DOC_RMK' AS DATA_TYPE, "
						+ "A.FSCL_DATE, C.FSCL_YEAR, C.FSCL_PERD, A.VCH_NUM, "
						+ "B.REMARKS, B2.AC_ID AS CPD_AC_ID, F.AC_NUM AS CPD_AC_NUM, F.AC_NAME AS CPD_AC_NAME, B.DB_VAL, B.CR_VAL "
						+ "FROM $@ACCESS@((($VCH A "
						+ "INNER JOIN VCH_DTL B ON (A.UNIT_ID = B.UNIT_ID AND "
						+ "A.VCH_NUM = B.VCH_NUM)$@ACCESS@)$ "
						+ "INNER JOIN (SELECT A.FSCL_YEAR AS FSCL_YEAR, "
						+ "A.FSCL_PERD AS FSCL_PERD, "
						+ "$IIF$(B.FROM_DATE IS NULL, A.FROM_DATE, B.FROM_DATE)"
						+ " AS FROM_DATE, "
						+ "$IIF$(B.TO_DATE IS NULL, A.TO_DATE, B.TO_DATE)"
						+ " AS TO_DATE FROM FSCL_PERD A LEFT OUTER JOIN FSCL_PERD B ON ("
						+ "B.UNIT_ID = :UNIT_ID_2 AND "
						+ "A.FSCL_YEAR = B.FSCL_YEAR AND "
						+ "A.FSCL_PERD = B.FSCL_PERD) "
						+ "WHERE "
						+ "A.UNIT_ID = "
						+ Global.GLOBAL_ID
						+ " AND "
						+ "(A.FSCL_YEAR * 100 + A.FSCL_PERD) BETWEEN "
						+ (initFsclYear.intValue() * 100 + initFsclPerd.intValue() + (initFsclPerd.signum() > 0 ? 1 : 0))
						+ " AND "
						+ (toYear.intValue() * 100 + toPerd.intValue())
						+ ") C ON (A.FSCL_DATE BETWEEN C.FROM_DATE AND C.TO_DATE)$@ACCESS@)$ "
						+ "LEFT OUTER JOIN (SELECT A.UNIT_ID, "
						+ "A.VCH_NUM, "
						+ "$IIF$(A.DB_VAL <> 0, 'D', 'C')"
						+ " AS DIR, "
						+ "MAX(A.AC_ID) AS AC_ID FROM VCH_DTL A "
						+ "GROUP BY "
						+ "A.UNIT_ID, A.VCH_NUM, "
						+ "$IIF$(A.DB_VAL <> 0, 'D', 'C')"
						+ ") B2 "
						+ "ON (B.UNIT_ID = B2.UNIT_ID AND B.VCH_NUM = B2.VCH_NUM AND "
						+ "((B.DB_VAL <> 0 AND B2.DIR = 'C') OR (B.DB_VAL = 0 AND B2.DIR= 'D')))$@ACCESS@)$ "
						+ "LEFT OUTER JOIN ACCOUNT F ON (B2.AC_ID = F.AC_ID)";
			}

			// Lines are limited to the unit and the account. Including unposted vouchers accepts
			// progress CK or PS when the voucher is not cancelled; otherwise only vouchers with
			// EFFECTIVE = T count.
			ProvideHelper
					.composeSql(
							stmt,
							sql,
							"A.UNIT_ID = :UNIT_ID AND "
									+ (unpostIncluded ? "A.PROGRESS IN (:PROGRESS1, :PROGRESS2) AND A.CANCELLED = :CANCELLED"
											: "A.EFFECTIVE = :EFFECTIVE")
									+ " AND B.AC_ID = :AC_ID", "",
							acItemExpanded ? "Z.AC_ITEM_NUM" : "", "",
							options, fieldsAlias);
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setBigDecimal("UNIT_ID_2", ownerId);
			stmt.setBigDecimal("AC_ID", acId);
			if (unpostIncluded) {
				stmt.setString("PROGRESS1", "CK");
				stmt.setString("PROGRESS2", "PS");
				stmt.setString("CANCELLED", "F");
			} else {
				stmt.setString("EFFECTIVE", "T");
			}

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), docRemarkRS);
			stmt.close();

			// Both record sets are ordered by item number; walk them in step.
			int docRemark_i = 0;

			// One pass per opening row. docRemark_i is never reset, so each voucher line is
			// consumed at most once across all items.
			for (int yearInit_i = 0; yearInit_i < yearInitRS.recordCount(); ++yearInit_i) {
				Record yearInitRec = yearInitRS.getRecord(yearInit_i);

				// The year whose activity dbVal_2 and crVal_2 currently hold. It starts at the
				// opening-balance year.
				BigDecimal curFsclYear_2 = initFsclYear;

				final String curAcItemNum = acItemExpanded ? yearInitRec
						.getField("AC_ITEM_NUM").getString() : "";
				final String curAcBalDir = yearInitRec.getField("BAL_DIR")
						.getString();

				// When the opening balance already lies in the start year, its row is emitted at
				// once, dated at that year's start. Otherwise the start year's opening row is
				// emitted later, either at a year boundary or after the lines.
				if (fromYear.intValue() == initFsclYear.intValue()) {
					Record dstRec = RecordSet.append();
					dstRec.copyFrom(yearInitRS.getRecord(yearInit_i), null);
					dstRec.getField("FSCL_DATE").setDate(
							(java.sql.Date) yearStartDate.get(new Integer(
									fromYear.intValue())));
					dstRec.post();
				}

				// The initFnl values are the balance at the start of curFsclYear_2. The _2 totals
				// hold activity within that year, and the _3 totals hold activity within the
				// current day.
				BigDecimal initFnlDbBal_2 = yearInitRec.getField("DB_BAL")
						.getNumber();
				BigDecimal initFnlCrBal_2 = yearInitRec.getField("CR_BAL")
						.getNumber();
				BigDecimal dbVal_2 = BigDecimal.ZERO;
				BigDecimal crVal_2 = BigDecimal.ZERO;
				BigDecimal dbVal_3 = BigDecimal.ZERO;
				BigDecimal crVal_3 = BigDecimal.ZERO;

				for (; docRemark_i < docRemarkRS.recordCount(); ++docRemark_i) {
					Record docRemarkRec = docRemarkRS.getRecord(docRemark_i);
					final String acItemNum_2 = acItemExpanded ? docRemarkRec
							.getField("AC_ITEM_NUM").getString() : "";
					Date fsclDate = docRemarkRec
							.getField("FSCL_DATE").getDate();
					BigDecimal fsclYear = docRemarkRec.getField("FSCL_YEAR")
							.getNumber();
					BigDecimal fsclPerd = docRemarkRec.getField("FSCL_PERD")
							.getNumber();

					// Lines whose item sorts before this item are skipped. A later item ends the
					// inner loop and leaves its lines for that item's pass. In non-expanded mode
					// both strings are empty, so every line matches.
					if (curAcItemNum.compareTo(acItemNum_2) <= 0) {
						if (!curAcItemNum.equals(acItemNum_2)) {
							break;
						}
					} else {
						continue;
					}

					// Carry the balance forward across each year boundary.
					while (fsclYear.intValue() > curFsclYear_2.intValue()) {
						// Direction D nets everything to the debit side. For example, an opening
						// debit of 500 and credit of 200, plus year activity of 100 debit and 50
						// credit, gives 350 debit and 0 credit. Direction C mirrors this. Any
						// other direction keeps both sides gross.
						if (curAcBalDir.equals("D")) {
							initFnlDbBal_2 = initFnlDbBal_2.subtract(
									initFnlCrBal_2).add(dbVal_2).subtract(
									crVal_2);
							initFnlCrBal_2 = BigDecimal.ZERO;
						} else if (curAcBalDir.equals("C")) {
							initFnlCrBal_2 = initFnlCrBal_2.subtract(
									initFnlDbBal_2).add(crVal_2).subtract(
									dbVal_2);
							initFnlDbBal_2 = BigDecimal.ZERO;
						} else {
							initFnlDbBal_2 = initFnlDbBal_2.add(dbVal_2);
							initFnlCrBal_2 = initFnlCrBal_2.add(crVal_2);
						}

						dbVal_2 = BigDecimal.ZERO;
						crVal_2 = BigDecimal.ZERO;
						dbVal_3 = BigDecimal.ZERO;
						crVal_3 = BigDecimal.ZERO;
						curFsclYear_2 = curFsclYear_2
								.add(BigDecimal.ONE);

						// An opening row for the new year is emitted only when that year falls
						// inside the report: after FROM_YEAR, or at FROM_YEAR when the row was not
						// already emitted before this loop. Item fields are cleared for years
						// after FROM_YEAR.
						if ((fsclYear.intValue() > fromYear.intValue())
								|| ((fsclYear.intValue() == fromYear
										.intValue()) && (fromYear
										.intValue() != initFsclYear
										.intValue()))) {
							Record dstRec = RecordSet.append();
							dstRec.copyFrom(yearInitRec, null);
							dstRec.getField("DATA_TYPE").setString(
									"YEAR_INIT");
							dstRec
									.getField("FSCL_DATE")
									.setDate(
											(java.sql.Date) yearStartDate
													.get(new Integer(
															curFsclYear_2
																	.intValue())));
							dstRec.getField("VCH_NUM").clear();
							dstRec.getField("REMARKS").clear();
							dstRec.getField("DB_VAL").clear();
							dstRec.getField("CR_VAL").clear();
							dstRec.getField("DB_BAL").setNumber(
									initFnlDbBal_2);
							dstRec.getField("CR_BAL").setNumber(
									initFnlCrBal_2);
							if (fsclYear.intValue() > fromYear.intValue()) {
								dstRec.getField("AC_ITEM_NUM").clear();
								dstRec.getField("AC_ITEM_NAME").clear();
							}
							dstRec.post();
						}
					}

					// Once the year totals have been carried forward, the line's own year becomes
					// the current year.
					curFsclYear_2 = fsclYear;

					dbVal_2 = dbVal_2.add(docRemarkRec.getField("DB_VAL")
							.getNumber());
					crVal_2 = crVal_2.add(docRemarkRec.getField("CR_VAL")
							.getNumber());
					dbVal_3 = dbVal_3.add(docRemarkRec.getField("DB_VAL")
							.getNumber());
					crVal_3 = crVal_3.add(docRemarkRec.getField("CR_VAL")
							.getNumber());

					// Running balance after this line, using the same direction rules as the year
					// carry-forward.
					BigDecimal dbBal = BigDecimal.ZERO;
					BigDecimal crBal = BigDecimal.ZERO;

					if (curAcBalDir.equals("D")) {
						dbBal = initFnlDbBal_2.subtract(initFnlCrBal_2).add(
								dbVal_2).subtract(crVal_2);
						crBal = BigDecimal.ZERO;
					} else if (curAcBalDir.equals("C")) {
						dbBal = BigDecimal.ZERO;
						crBal = initFnlCrBal_2.subtract(initFnlDbBal_2).add(crVal_2)
								.subtract(dbVal_2);
					} else {
						dbBal = initFnlDbBal_2.add(dbVal_2);
						crBal = initFnlCrBal_2.add(crVal_2);
					}

					// Vouchers before the start period still feed the running balance but not the day totals;
					// only lines from the start year and period onward become output rows.
					if ((fsclYear.intValue() > fromYear.intValue())
							|| ((fsclYear.intValue() == fromYear.intValue()) && (fsclPerd
									.intValue() >= fromPerd.intValue()))) {
						Record dstRec = RecordSet.append();
						dstRec.copyFrom(docRemarkRS.getRecord(docRemark_i),
								null);
						dstRec.getField("DB_BAL").setNumber(dbBal);
						dstRec.getField("CR_BAL").setNumber(crBal);
						// Item number and name are cleared so that only the opening row shows
						// which item the following lines belong to.
						dstRec.getField("AC_ITEM_NUM").clear();
						dstRec.getField("AC_ITEM_NAME").clear();
						dstRec.post();

						// A day total follows the last voucher line of each day.
						if ((docRemark_i < docRemarkRS.recordCount() - 1)
								&& curAcItemNum
										.equals(acItemExpanded ? docRemarkRS
												.getRecord(
														docRemark_i + 1)
												.getField("AC_ITEM_NUM")
												.getString() : "")
								&& (fsclDate.compareTo(docRemarkRS.getRecord(
										docRemark_i + 1).getField("FSCL_DATE")
										.getDate()) == 0)) {
							// The next line has the same item and the same date, so the day is not
							// finished and no total is written yet.
							;
						} else {
							dstRec = RecordSet.append();
							dstRec.copyFrom(docRemarkRS.getRecord(docRemark_i),
									null);
							dstRec.getField("DATA_TYPE").setString("DAY_ACC");
							dstRec.getField("VCH_NUM").clear();
							dstRec.getField("CPD_AC_ID").clear();
							dstRec.getField("CPD_AC_NUM").clear();
							dstRec.getField("CPD_AC_NAME").clear();
							dstRec.getField("DB_VAL").setNumber(dbVal_3);
							dstRec.getField("CR_VAL").setNumber(crVal_3);
							dstRec.getField("DB_BAL").setNumber(dbBal);
							dstRec.getField("CR_BAL").setNumber(crBal);
							dstRec.getField("AC_ITEM_NUM").clear();
							dstRec.getField("AC_ITEM_NAME").clear();
							dstRec.post();

							dbVal_3 = BigDecimal.ZERO;
							crVal_3 = BigDecimal.ZERO;
						}
					} else {
						// Lines before the start period still move the balance, but their day
						// totals are dropped so they do not leak into the first reported day.
						dbVal_3 = BigDecimal.ZERO;
						crVal_3 = BigDecimal.ZERO;
					}
				}

				// Balance after the last line of this item. It already includes the year's
				// activity, so the rows below reuse it as is.
				BigDecimal dbBal = BigDecimal.ZERO;
				BigDecimal crBal = BigDecimal.ZERO;

				if (curAcBalDir.equals("D")) {
					dbBal = initFnlDbBal_2.subtract(initFnlCrBal_2).add(dbVal_2)
							.subtract(crVal_2);
					crBal = BigDecimal.ZERO;
				} else if (curAcBalDir.equals("C")) {
					dbBal = BigDecimal.ZERO;
					crBal = initFnlCrBal_2.subtract(initFnlDbBal_2).add(crVal_2)
							.subtract(dbVal_2);
				} else {
					dbBal = initFnlDbBal_2.add(dbVal_2);
					crBal = initFnlCrBal_2.add(crVal_2);
				}

				// Opening rows for the remaining years up to the end year.
				int toAddYear = toYear.intValue() - curFsclYear_2.intValue();

				// For example, if the last line was in 2024 and TO_YEAR is 2026, two rows follow,
				// for 2025 and 2026, both carrying the same closing balance.
				if (toAddYear > 0) {
					for (int i = 0; i < toAddYear; i++) {
						curFsclYear_2 = curFsclYear_2.add(BigDecimal.ONE);
						// Years before FROM_YEAR are stepped over without a row. This happens when
						// the opening year precedes the start year and no vouchers fell in
						// between.
						if (curFsclYear_2.intValue() >= fromYear.intValue()) {
							Record dstRec = RecordSet.append();
							dstRec.copyFrom(yearInitRS.getRecord(yearInit_i),
									null);
							dstRec.getField("DATA_TYPE").setString("YEAR_INIT");
							dstRec
									.getField("FSCL_DATE")
									.setDate(
											(java.sql.Date) yearStartDate
													.get(new Integer(curFsclYear_2
															.intValue())));
							dstRec.getField("VCH_NUM").clear();
							dstRec.getField("REMARKS").clear();
							dstRec.getField("DB_VAL").clear();
							dstRec.getField("CR_VAL").clear();
							dstRec.getField("DB_BAL").setNumber(dbBal);
							dstRec.getField("CR_BAL").setNumber(crBal);
							if (curFsclYear_2.intValue() > fromYear.intValue()) {
								dstRec.getField("AC_ITEM_NUM").clear();
								dstRec.getField("AC_ITEM_NAME").clear();
							}
							dstRec.post();
						}
					}
				}
			}

			// Rows beyond the limit are deleted from the end backwards, which keeps lower indexes
			// stable. For example, 120 rows with maxRows 100 deletes rows 119 down to 100.
			if (maxLines > 0) {
				for (int r = RecordSet.recordCount() - 1; r >= maxLines; --r) {
					RecordSet.delete(r);
				}
			}

			result.value = RecordSet;

			return true;
		} catch (Exception e) {
			// This also catches class-cast and null-pointer failures from badly formed criteria or
			// options.
			ExceptionFormat.format(e, err);
			return false;
		}
	}

}
