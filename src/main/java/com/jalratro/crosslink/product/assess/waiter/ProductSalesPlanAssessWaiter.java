/*
 * Builds the assessment report for one product sales plan. For a unit and plan number it returns
 * planned quantities and values alongside finished figures and completion ratios, grouped at a
 * level the caller chooses. The single method, report, first runs the feature check and the
 * permission check. It then reads the plan header and turns the optional product-code and category
 * inputs into SQL fragments. Next it picks one of two families of queries by the header's PROGRESS
 * value: stored finished figures from the plan details, or figures summed live from stock bills
 * within the plan's date range. Rows go into the RecordSet the caller placed in the holder; any
 * Exception is written to the error holder, marks the transaction for rollback and makes the
 * method return false.
 */
package com.jalratro.crosslink.product.assess.waiter;

import com.jalratro.crosslink.product.assess.homeintf.ProductSalesPlanAssessHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The class has no fields, so each call to report builds all of its state from its arguments, the
 * param map and the connection supplied by TxUnit. Separate calls share nothing held by this
 * object, and one instance can serve repeated calls. Every grouping and filter choice is made per
 * call from the keys in param, so a caller can switch grouping between calls with no setup.
 */
public class ProductSalesPlanAssessWaiter implements ProductSalesPlanAssessHome {

	/**
	 * Returns true once the report rows are loaded into the RecordSet held by resultSet. Returns
	 * false after writing a message into error. unitId and pspNum select the plan header and are
	 * bound again into the report query, so header and report rows belong to the same plan. param
	 * is read as a HashMap with three optional keys: PROD_GRP_BY, PROD_CODE and PROD_CAT_ID. Any
	 * Exception thrown inside, including a ClassCastException from a param or resultSet value of
	 * the wrong type, is caught below and turned into a false return with a rollback, not passed
	 * on to the caller.
	 */
	@Override
	public boolean report (BigDecimal unitId, String pspNum, Object param, VariantHolder<Object> resultSet, VariantHolder<String> error)
			throws RemoteException {
		// Every step from the feature check to the statement close runs inside this one try block.
		// A failure at any point therefore ends in the same catch, which formats the exception
		// into error, marks the transaction for rollback and returns false. No step has its own
		// recovery, so a maintainer adding a step gets this reporting and rollback for it with no
		// further code.
		try {
			// This call comes before the holder is read and before any database work. If it
			// throws, the catch formats that exception into error and returns false, and neither
			// the permission check nor any query runs. Keeping it first means a disabled feature
			// is reported the same way as any other failure of this method.
			AttributeJudger.checkEnabled("PRODUCT.ASSESS");
			
			// Rows are loaded into the record set the caller supplies. The caller must place a
			// RecordSet in resultSet.value before the call.
			RecordSet result = (RecordSet) resultSet.value;

			// The permission service is fetched through WaiterFactory by its interface on every
			// call rather than kept in a field. It is used only once, for the validate call that
			// follows, which passes a null first argument, a fixed permission name and
			// Global.UNKNOWN_ID.
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);			

			// The permission check runs before any query. On failure, its message in error becomes
			// the exception text, and the catch below reports it.
			if(!sysUserPaHome.validate(null, "PRODUCT_SALES_PLAN_CALCULATE", Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			// param must be a HashMap. PROD_GRP_BY defaults to "PRODUCT" when it is absent or
			// empty.
			String prodGrpBy = (String) ((HashMap) param).get("PROD_GRP_BY");
			
			// Only null or the exact empty string takes the default. A value made only of spaces
			// is kept unchanged. All the grouping comparisons below use equals or startsWith,
			// which are case-sensitive, so "product" does not select the PRODUCT query. Callers
			// must send the names exactly as written in the branches.
			if (prodGrpBy == null || prodGrpBy.equals(""))
				prodGrpBy = "PRODUCT";

			// catLevel stays -1 unless the grouping is "PROD_CAT@n". All SQL branches test
			// catLevel>0, so a value of -1 or 0 means the full category id is used.
			int catLevel = -1;
			// The level is read from a fixed offset just past "PROD_CAT@". For "PROD_CAT@3" the
			// substring starts at index 9 and yields "3", so catLevel becomes 3 and category ids
			// are later cut to their first three characters. "PROD_CAT@0" parses to 0 and is
			// rewritten to plain "PROD_CAT". Plain "PROD_CAT" does not start with the prefix, so
			// it skips this block and leaves catLevel at -1.
			if (prodGrpBy.startsWith("PROD_CAT@")) {
				// The part after "PROD_CAT@" must be an integer. Otherwise parseInt throws, and
				// the catch below reports the error and rolls back.
				catLevel = Integer.parseInt(prodGrpBy.substring("PROD_CAT".length() + 1));
				
				// a non-positive level falls back to grouping by the full category id
				if(catLevel <= 0)
					prodGrpBy = "PROD_CAT";
			}

			// One NamedStatement on the transaction's connection serves both queries in this call.
			// It runs the header lookup first, and later the chosen report query is prepared on
			// the same object. After that prepare, UNIT_ID and PSP_NUM are set again for the
			// report query. The connection comes from TxUnit, so the queries run in the same
			// transaction unit that the catch marks for rollback.
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// The header lookup is keyed by the same unit and plan pair that the report query's
			// outer WHERE uses. The finished and planned rows shown later therefore always belong
			// to the header whose PROGRESS and dates were read here.
			nstmt.prepare("SELECT PROGRESS, FROM_DATE, TO_DATE FROM PSP "
			        + "WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM");
			nstmt.setBigDecimal("UNIT_ID", unitId);
			nstmt.setString("PSP_NUM", pspNum);
			ResultSet val = nstmt.executeQuery();
			// A plan header that does not exist is reported as an unknown object, named with the
			// plan caption and number.
			if (!val.next())
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("PSP"), pspNum));
			// A null PROGRESS is read as null. The later progress.equals("AD") then throws a
			// NullPointerException, which the catch reports like any other error, so a header
			// without a progress value produces no report.
			String progress = val.getString("PROGRESS");
			// The two dates are used only in the live branch. There, a null FROM_DATE or TO_DATE
			// makes getTime throw, which the catch reports. The stored-figure branch never touches
			// them, so it still runs for a header whose dates are null. If FROM_DATE is later than
			// TO_DATE, no stock bill can satisfy both bounds, and every live finished figure comes
			// out as 0.
			java.util.Date fromDate = val.getDate("FROM_DATE");
			java.util.Date toDate = val.getDate("TO_DATE");
			// Only the first matching header row is read. Its dates bound the stock-bill sums in
			// the live branch.
			val.close();
			// PROD_CODE is optional. A null, empty or blank value leaves prodCodeClause empty, and
			// then the query text gets no product-code condition at all, neither in the plan
			// subquery nor in any stock subquery.
			String prodCodeInput = (String) ((HashMap) param).get("PROD_CODE");
			
			// The clause is built with "#" standing in for the table alias. Each query replaces it
			// with the alias of the table that holds the column: C for PRODUCT, D for PROD_CLS.
			String prodCodeClause = "";
			if (prodCodeInput != null && prodCodeInput.trim().length() > 0) {
				// PROD_CODE may hold several prefixes separated by semicolons. They are ORed
				// together as LIKE 'prefix%' tests. Blank entries are skipped, so ";;" yields no
				// clause at all.
				String[] prodCodePart = prodCodeInput.split(";");
				// Worked example: "AB; C'D ;;" is split into "AB" and " C'D ", because
				// String.split drops trailing empty strings. The loop then builds "#.PROD_CODE
				// LIKE 'AB%'  OR #.PROD_CODE LIKE 'C''D%' ", which later becomes C.PROD_CODE in
				// every query.
				for (int i = 0; i < prodCodePart.length; i++) {
					// Doubling each single quote keeps an apostrophe inside the typed value from
					// closing the SQL literal.
					String prodCode = prodCodePart[i].trim().replace("'", "''");
					// Entries that are empty after trimming, such as the middle one in "A;;B", are
					// skipped here. Trailing empty entries never reach the loop because split has
					// already removed them.
					if (prodCode.length() == 0)
						continue;
					
					// The separator is added only after an entry has been written. The clause
					// therefore never starts with OR, even when the first entries were blank, as
					// with ";AB".
					if (prodCodeClause.length() > 0) {
						prodCodeClause += " OR ";
					}
					
					// Each entry ends with a space, which keeps the next " OR " or the closing
					// parenthesis added in the query apart from the literal. The '%' after the
					// entry makes it a prefix match: "AB" matches product codes "AB", "AB01" and
					// "ABX", but not "XAB". The whole clause is wrapped in parentheses where it is
					// used, so its ORs do not mix with the ANDs around it.
					prodCodeClause += "#.PROD_CODE LIKE '" + prodCode + "%' ";
				}
			}
			
			// PROD_CAT_ID uses the same semicolon list as PROD_CODE, but each entry is matched
			// exactly rather than as a prefix.
			String prodCatInput = (String) ((HashMap) param).get("PROD_CAT_ID");
			
			String prodCatClause = "";
			if (prodCatInput != null && prodCatInput.trim().length() > 0) {
				String[] prodCatPart = prodCatInput.split(";");
				for (int i = 0; i < prodCatPart.length; i++) {
					// Each entry is trimmed and its single quotes are doubled, as for PROD_CODE.
					// An entry that is empty after trimming is skipped, and trailing empty entries
					// were already dropped by split.
					String prodCat = prodCatPart[i].trim().replace("'", "''");
					if (prodCat.length() == 0)
						continue;
					
					if (prodCatClause.length() > 0) {
						prodCatClause += " OR ";
					}
					
					// Each entry becomes its own one-value IN test, ORed with the others, so
					// "01;0203" yields "#.PROD_CAT_ID IN ('01')  OR #.PROD_CAT_ID IN ('0203') ".
					// The '#' is later replaced by D, so the test is made against the full
					// PROD_CAT_ID of PROD_CLS, not against the key that catLevel cuts. With
					// catLevel 2, filtering on "01" therefore does not match a class whose
					// category is "0103".
					prodCatClause += "#.PROD_CAT_ID IN ('" + prodCat + "') " ;
				}
			}

			// The plan's PROGRESS value selects the data source. For "AD", the finished quantities
			// and values are read as stored in PSP_DTL. For any other value, they are computed
			// live from stock bills that fall within the plan's date range.
			if (progress.equals("AD")) {
				// Each stored-figure query has two layers. An inner SELECT sums the eight planned
				// and finished columns of PSP_DTL per group, after the product-code and category
				// filters have removed detail rows. The outer SELECT keeps only the requested unit
				// and plan and adds four ratio columns. Because the filters sit inside the inner
				// query, they change the sums; whole groups disappear only when none of their
				// detail rows pass.
				if (prodGrpBy.equals("PROD_CLS")) {
					// This query groups by product class. The inner query keys on D.PROD_CLS_ID
					// and REMARKS, and PROD_CLS is joined again after summing to add class code,
					// name and brand. Each ratio is the finished figure divided by the planned
					// one, and a planned value of 0 falls back to the finished value itself. For
					// example, WS_FIN_QTY 30 over WS_QTY 120 gives WS_QTY_CPRT 0.25, while WS_QTY
					// 0 with WS_FIN_QTY 5 gives 5.
					nstmt.prepare("SELECT A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.BRAND_ID, A.REMARKS, "
					        + "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL, "
					        + "$IIF$(A.WS_QTY = 0, A.WS_FIN_QTY, A.WS_FIN_QTY/A.WS_QTY) AS WS_QTY_CPRT, "
					        + "$IIF$(A.WS_VAL = 0, A.WS_FIN_VAL, A.WS_FIN_VAL/A.WS_VAL) AS WS_VAL_CPRT, "
					        + "$IIF$(A.RT_QTY = 0, A.RT_FIN_QTY, A.RT_FIN_QTY/A.RT_QTY) AS RT_QTY_CPRT, "
					        + "$IIF$(A.RT_VAL = 0, A.RT_FIN_VAL, A.RT_FIN_VAL/A.RT_VAL) AS RT_VAL_CPRT "
					        + " FROM $@ACCESS@("
							+ "$(SELECT A.UNIT_ID, A.PSP_NUM, D.PROD_CLS_ID, A.REMARKS, "
							+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.WS_VAL) AS WS_VAL,"
							+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.RT_VAL) AS RT_VAL,"
							+ "SUM(A.WS_FIN_QTY) AS WS_FIN_QTY, SUM(A.WS_FIN_VAL) AS WS_FIN_VAL,"
							+ "SUM(A.RT_FIN_QTY) AS RT_FIN_QTY, SUM(A.RT_FIN_VAL) AS RT_FIN_VAL "
							+ "FROM ("
							+ "(PSP_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":(" WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?"WHERE":"AND") + " (" + prodCatClause.replace('#', 'D')+ ")"))
							+ "GROUP BY A.UNIT_ID, A.PSP_NUM, D.PROD_CLS_ID, A.REMARKS "
							+ ")A "
							+ "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PROD_COLOR")) {
					// This query groups by class and color. Class code, name and brand are part of
					// the inner GROUP BY, so no join back to PROD_CLS is needed and the outer
					// query reads every column from alias A. A class whose planned products carry
					// three colors produces three rows, one per COLOR_ID and remarks value.
					nstmt.prepare("SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.BRAND_ID, A.COLOR_ID, A.REMARKS, "
					        + "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL, "
					        + "$IIF$(A.WS_QTY = 0, A.WS_FIN_QTY, A.WS_FIN_QTY/A.WS_QTY) AS WS_QTY_CPRT, "
					        + "$IIF$(A.WS_VAL = 0, A.WS_FIN_VAL, A.WS_FIN_VAL/A.WS_VAL) AS WS_VAL_CPRT, "
					        + "$IIF$(A.RT_QTY = 0, A.RT_FIN_QTY, A.RT_FIN_QTY/A.RT_QTY) AS RT_QTY_CPRT, "
					        + "$IIF$(A.RT_VAL = 0, A.RT_FIN_VAL, A.RT_FIN_VAL/A.RT_VAL) AS RT_VAL_CPRT "
					        + " FROM "
							+ "(SELECT A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.BRAND_ID, C.COLOR_ID, A.REMARKS, "
							+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.WS_VAL) AS WS_VAL,"
							+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.RT_VAL) AS RT_VAL,"
							+ "SUM(A.WS_FIN_QTY) AS WS_FIN_QTY, SUM(A.WS_FIN_VAL) AS WS_FIN_VAL,"
							+ "SUM(A.RT_FIN_QTY) AS RT_FIN_QTY, SUM(A.RT_FIN_VAL) AS RT_FIN_VAL "
							+ "FROM ((" 
							+ " PSP_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":(" WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
							+ (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))
							+ "GROUP BY A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
							+ "D.BRAND_ID, C.COLOR_ID, A.REMARKS "
							+ ")A "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PROD_CAT") || prodGrpBy.startsWith("PROD_CAT@")) {
					// This query groups by category. When catLevel is above 0, the same $SUBSTR$
					// expression goes into both the SELECT list and the GROUP BY, so the sums are
					// keyed on the cut id. With catLevel 2, "0103" and "0107" fall into one "01"
					// group. The group is then inner-joined to PROD_CAT, so a cut id with no
					// PROD_CAT row of its own yields no output row.
					nstmt.prepare("SELECT A.PROD_CAT_ID, C.PROD_CAT_NAME, A.REMARKS, "
					        + "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL, "
					        + "$IIF$(A.WS_QTY = 0, A.WS_FIN_QTY, A.WS_FIN_QTY/A.WS_QTY) AS WS_QTY_CPRT, "
					        + "$IIF$(A.WS_VAL = 0, A.WS_FIN_VAL, A.WS_FIN_VAL/A.WS_VAL) AS WS_VAL_CPRT, "
					        + "$IIF$(A.RT_QTY = 0, A.RT_FIN_QTY, A.RT_FIN_QTY/A.RT_QTY) AS RT_QTY_CPRT, "
					        + "$IIF$(A.RT_VAL = 0, A.RT_FIN_VAL, A.RT_FIN_VAL/A.RT_VAL) AS RT_VAL_CPRT "
					        + " FROM $@ACCESS@("
							+ "$(SELECT A.UNIT_ID, A.PSP_NUM, "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ " AS PROD_CAT_ID, A.REMARKS, "
							+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.WS_VAL) AS WS_VAL,"
							+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.RT_VAL) AS RT_VAL,"
							+ "SUM(A.WS_FIN_QTY) AS WS_FIN_QTY, SUM(A.WS_FIN_VAL) AS WS_FIN_VAL,"
							+ "SUM(A.RT_FIN_QTY) AS RT_FIN_QTY, SUM(A.RT_FIN_VAL) AS RT_FIN_VAL "
							+ "FROM (" 
							+ "( PSP_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":(" WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
							+ (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))
							+ "GROUP BY A.UNIT_ID, A.PSP_NUM, " 
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ ", A.REMARKS"
							+ ") A "
							+ "INNER JOIN PROD_CAT C ON (A.PROD_CAT_ID = C.PROD_CAT_ID)$@ACCESS@)$ " 
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PROD_SPEC")) {
					// Each group key includes REMARKS. Detail rows with the same class and spec
					// but different remarks therefore produce separate rows.
					nstmt.prepare("SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.BRAND_ID, A.SPEC_ID, A.REMARKS, "
					        + "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL, "
					        + "$IIF$(A.WS_QTY = 0, A.WS_FIN_QTY, A.WS_FIN_QTY/A.WS_QTY) AS WS_QTY_CPRT, "
					        + "$IIF$(A.WS_VAL = 0, A.WS_FIN_VAL, A.WS_FIN_VAL/A.WS_VAL) AS WS_VAL_CPRT, "
					        + "$IIF$(A.RT_QTY = 0, A.RT_FIN_QTY, A.RT_FIN_QTY/A.RT_QTY) AS RT_QTY_CPRT, "
					        + "$IIF$(A.RT_VAL = 0, A.RT_FIN_VAL, A.RT_FIN_VAL/A.RT_VAL) AS RT_VAL_CPRT "
					        + " FROM "
							+ "(SELECT A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
							+ "D.BRAND_ID, C.SPEC_ID, A.REMARKS, "
							+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.WS_VAL) AS WS_VAL,"
							+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.RT_VAL) AS RT_VAL,"
							+ "SUM(A.WS_FIN_QTY) AS WS_FIN_QTY, SUM(A.WS_FIN_VAL) AS WS_FIN_VAL,"
							+ "SUM(A.RT_FIN_QTY) AS RT_FIN_QTY, SUM(A.RT_FIN_VAL) AS RT_FIN_VAL "
							+ "FROM (" 
							+ "(PSP_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))
							+ "GROUP BY A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
							+ "D.BRAND_ID, C.SPEC_ID, A.REMARKS "
							+ ")A "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PRODUCT")) {
					// The product grouping keys the aggregate on PROD_ID alone. The descriptive
					// columns come from joining PRODUCT and PROD_CLS back onto the grouped rows.
					nstmt.prepare("SELECT A.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
					        + "D.BRAND_ID, D.PROD_CAT_ID, C.COLOR_ID, D.SPEC_GRP_ID, C.SPEC_ID, A.REMARKS, "
					        + "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL, "
					        + "$IIF$(A.WS_QTY = 0, A.WS_FIN_QTY, A.WS_FIN_QTY/A.WS_QTY) AS WS_QTY_CPRT, "
					        + "$IIF$(A.WS_VAL = 0, A.WS_FIN_VAL, A.WS_FIN_VAL/A.WS_VAL) AS WS_VAL_CPRT, "
					        + "$IIF$(A.RT_QTY = 0, A.RT_FIN_QTY, A.RT_FIN_QTY/A.RT_QTY) AS RT_QTY_CPRT, "
					        + "$IIF$(A.RT_VAL = 0, A.RT_FIN_VAL, A.RT_FIN_VAL/A.RT_VAL) AS RT_VAL_CPRT "
					        + " FROM $@ACCESS@(("
							+ "$(SELECT A.UNIT_ID, A.PSP_NUM, A.PROD_ID, A.REMARKS, "
							+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.WS_VAL) AS WS_VAL,"
							+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.RT_VAL) AS RT_VAL,"
							+ "SUM(A.WS_FIN_QTY) AS WS_FIN_QTY, SUM(A.WS_FIN_VAL) AS WS_FIN_VAL,"
							+ "SUM(A.RT_FIN_QTY) AS RT_FIN_QTY, SUM(A.RT_FIN_VAL) AS RT_FIN_VAL "
							+ "FROM ((" 
							+ "PSP_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))
							+ "GROUP BY A.UNIT_ID, A.PSP_NUM, A.PROD_ID, A.REMARKS "
							+ ")A "
							+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)$@ACCESS@)$ " 
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("BRAND")) {
					// This query groups by brand alone. Its only descriptive column is BRAND_ID
					// from PROD_CLS, so products of different classes with the same brand are
					// summed into one row per brand and remarks value, with no name or code
					// columns.
					nstmt.prepare("SELECT A.BRAND_ID, A.REMARKS, "
					        + "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL, "
					        + "$IIF$(A.WS_QTY = 0, A.WS_FIN_QTY, A.WS_FIN_QTY/A.WS_QTY) AS WS_QTY_CPRT, "
					        + "$IIF$(A.WS_VAL = 0, A.WS_FIN_VAL, A.WS_FIN_VAL/A.WS_VAL) AS WS_VAL_CPRT, "
					        + "$IIF$(A.RT_QTY = 0, A.RT_FIN_QTY, A.RT_FIN_QTY/A.RT_QTY) AS RT_QTY_CPRT, "
					        + "$IIF$(A.RT_VAL = 0, A.RT_FIN_VAL, A.RT_FIN_VAL/A.RT_VAL) AS RT_VAL_CPRT "
					        + " FROM ("
							+ "SELECT A.UNIT_ID, A.PSP_NUM, D.BRAND_ID, A.REMARKS, "
							+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.WS_VAL) AS WS_VAL,"
							+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.RT_VAL) AS RT_VAL,"
							+ "SUM(A.WS_FIN_QTY) AS WS_FIN_QTY, SUM(A.WS_FIN_VAL) AS WS_FIN_VAL,"
							+ "SUM(A.RT_FIN_QTY) AS RT_FIN_QTY, SUM(A.RT_FIN_VAL) AS RT_FIN_VAL "
							+ "FROM ((" 
							+ "PSP_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))
							+ "GROUP BY A.UNIT_ID, A.PSP_NUM, D.BRAND_ID, A.REMARKS "
							+ ") A "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				}

				// The stored-figure branch binds only the unit and plan number, because those
				// queries reference no other parameters.
				nstmt.setBigDecimal("UNIT_ID", unitId);
				// Both values are set after the branch's prepare. Whichever of the six
				// stored-figure queries was prepared, it uses exactly these two markers, both in
				// its outer WHERE.
				nstmt.setString("PSP_NUM", pspNum);

				// The rows are copied into result, the RecordSet the caller supplied, so the
				// caller's object holds the report. The column set depends on the grouping. BRAND
				// returns BRAND_ID and REMARKS before the twelve figure columns, while PRODUCT
				// adds code, class, brand, category, color, spec group and spec columns.
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), result);
			} else {
				// The live queries keep the planned columns from PSP_DTL but take the finished
				// columns from stock-bill totals. Each query left-joins four grouped sums on the
				// same key as the plan rows: E and F feed the WS columns, and G and H feed the RT
				// columns. A finished figure is the delivery sum minus the receipt sum, with a
				// missing sum counted as 0. For example, E 50 and F 8 give WS_FIN_QTY 42, and with
				// no F row it is 50. The product-code and category filters appear in every stock
				// subquery as well, so excluded products add nothing to either side.
				if (prodGrpBy.equals("PROD_CLS")) {
					// This query groups by class. The plan sums are keyed on PROD_CLS_ID and
					// REMARKS, while each stock subquery is grouped on PROD_CLS_ID only and joins
					// every plan row of that class. Two plan groups of one class that differ only
					// in REMARKS therefore show the same finished totals. The inner join to
					// SYS_UNIT adds no column; it only drops detail rows whose UNIT_ID has no
					// SYS_UNIT row. The ratio columns repeat the full difference expression
					// instead of using the WS_FIN_QTY alias.
					nstmt
							.prepare("SELECT A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, A.REMARKS, "
									+ " A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS WS_FIN_QTY, "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS WS_FIN_VAL, "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)) AS RT_FIN_QTY, "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)) AS RT_FIN_VAL, "
									+ "$IIF$(A.WS_QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.WS_QTY) AS WS_QTY_CPRT, "
									+ "$IIF$(A.WS_VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.WS_VAL) AS WS_VAL_CPRT, "
									+ "$IIF$(A.RT_QTY = 0, ($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)), "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY))/A.RT_QTY) AS RT_QTY_CPRT, "
									+ "$IIF$(A.RT_VAL = 0, ($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)), "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL))/A.RT_VAL) AS RT_VAL_CPRT "
									+ " FROM $@ACCESS@("
									+ "(((($(SELECT A.UNIT_ID, A.PSP_NUM, D.PROD_CLS_ID, A.REMARKS, SUM(A.WS_QTY) AS WS_QTY, "
									+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.WS_VAL) AS WS_VAL, SUM(A.RT_VAL) AS RT_VAL "
									+ "FROM("
									+ "((PSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
									+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))                                        
                                    + "GROUP BY A.UNIT_ID, A.PSP_NUM, D.PROD_CLS_ID, A.REMARKS"
									+ ")A "
									+ "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE AND E.FSCL_DATE >= :GDN_FROM_DATE AND E.FSCL_DATE <= :GDN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID"
									+ ")E ON (A.PROD_CLS_ID = E.PROD_CLS_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE AND E.FSCL_DATE >= :GRN_FROM_DATE AND E.FSCL_DATE <= :GRN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID"
									+ ")F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE_1 AND E.FSCL_DATE >= :GDN_FROM_DATE_1 AND E.FSCL_DATE <= :GDN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID"
									+ ")G ON (A.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE_1 AND E.FSCL_DATE >= :GRN_FROM_DATE_1 AND E.FSCL_DATE <= :GRN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID"
									+ ")H ON (A.PROD_CLS_ID = H.PROD_CLS_ID)$@ACCESS@)$ "
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PROD_COLOR")) {
					// This query groups by class and color. Each stock subquery groups on the pair
					// PROD_CLS_ID and COLOR_ID and joins on both, so stock moved in a color that
					// has no plan row is not shown. A plan row with a null COLOR_ID matches no
					// stock row, because equality with null is never true. Such a row gets
					// finished figures of 0.
					nstmt
							.prepare("SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.BRAND_ID, A.COLOR_ID, A.REMARKS, A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS WS_FIN_QTY, "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL,0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS WS_FIN_VAL, "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)) AS RT_FIN_QTY, "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)) AS RT_FIN_VAL, "
									+ "$IIF$(A.WS_QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.WS_QTY) AS WS_QTY_CPRT, "
									+ "$IIF$(A.WS_VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.WS_VAL) AS WS_VAL_CPRT, "
									+ "$IIF$(A.RT_QTY = 0, ($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)), "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY))/A.RT_QTY) AS RT_QTY_CPRT, "
									+ "$IIF$(A.RT_VAL = 0, ($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)), "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL))/A.RT_VAL) AS RT_VAL_CPRT "
									+ " FROM $@ACCESS@("
									+ "((($(SELECT A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.BRAND_ID, C.COLOR_ID, A.REMARKS, "
									+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.RT_QTY) AS RT_QTY, SUM(A.WS_VAL) AS WS_VAL, SUM(A.RT_VAL) AS RT_VAL "
									+ "FROM("
									+ "((PSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
									+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))
                                    + "GROUP BY A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.BRAND_ID, C.COLOR_ID, A.REMARKS"
									+ ")A "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.COLOR_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE AND E.FSCL_DATE >= :GDN_FROM_DATE AND E.FSCL_DATE <= :GDN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.COLOR_ID"
									+ ")E ON (A.PROD_CLS_ID = E.PROD_CLS_ID AND A.COLOR_ID = E.COLOR_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.COLOR_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE AND E.FSCL_DATE >= :GRN_FROM_DATE AND E.FSCL_DATE <= :GRN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.COLOR_ID"
									+ ")F ON (A.PROD_CLS_ID = F.PROD_CLS_ID AND A.COLOR_ID = F.COLOR_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.COLOR_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE_1 AND E.FSCL_DATE >= :GDN_FROM_DATE_1 AND E.FSCL_DATE <= :GDN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.COLOR_ID"
									+ ")G ON (A.PROD_CLS_ID = G.PROD_CLS_ID AND A.COLOR_ID = G.COLOR_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.COLOR_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE_1 AND E.FSCL_DATE >= :GRN_FROM_DATE_1 AND E.FSCL_DATE <= :GRN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.COLOR_ID"
									+ ")H ON (A.PROD_CLS_ID = H.PROD_CLS_ID AND A.COLOR_ID = H.COLOR_ID)$@ACCESS@)$ "
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PROD_CAT") || prodGrpBy.startsWith("PROD_CAT@")) {
					// The category key is truncated the same way in the main subquery and in all
					// four outer-joined subqueries. Otherwise the outer joins on PROD_CAT_ID would
					// match nothing. With catLevel 2, category "0103" is joined under "01".
					nstmt.prepare("SELECT A.PROD_CAT_ID, C.PROD_CAT_NAME, A.REMARKS, A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
					        + "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS WS_FIN_QTY, "
					        + "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS WS_FIN_VAL, "
							+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)) AS RT_FIN_QTY, "
							+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)) AS RT_FIN_VAL, "
							+ "$IIF$(A.WS_QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), "
							+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.WS_QTY) AS WS_QTY_CPRT, "
							+ "$IIF$(A.WS_VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), "
                            + "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.WS_VAL) AS WS_VAL_CPRT, "
							+ "$IIF$(A.RT_QTY = 0, ($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)), "
							+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY))/A.RT_QTY) AS RT_QTY_CPRT, "
							+ "$IIF$(A.RT_VAL = 0, ($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)), "
							+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL))/A.RT_VAL) AS RT_VAL_CPRT "
							+ " FROM $@ACCESS@("
							+ "(((($(SELECT A.UNIT_ID, A.PSP_NUM, "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ " AS PROD_CAT_ID, A.REMARKS, SUM(A.WS_QTY) AS WS_QTY, SUM(A.RT_QTY) AS RT_QTY, "
							+ "SUM(A.WS_VAL) AS WS_VAL, SUM(A.RT_VAL) AS RT_VAL "
							+ "FROM("
							+ "((PSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
							+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))                                
                            + "GROUP BY A.UNIT_ID, A.PSP_NUM, "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ ", A.REMARKS"
							+ ") A "
							+ "INNER JOIN PROD_CAT C ON (A.PROD_CAT_ID = C.PROD_CAT_ID)$@ACCESS@)$ "
							+ "LEFT OUTER JOIN ("
							+ "SELECT "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ " AS PROD_CAT_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
							+ "SUM(A.VAL) AS GDN_TTL_VAL "
							+ "FROM ((((STB_DTL A "
							+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
							+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
							+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
							+ "WHERE B.DELIV_MODE = :DELIV_MODE AND E.FSCL_DATE >= :GDN_FROM_DATE AND E.FSCL_DATE <= :GDN_TO_DATE "
							+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                
							+ "GROUP BY "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ ") E ON (A.PROD_CAT_ID = E.PROD_CAT_ID)$@ACCESS@)$ "
							+ "LEFT OUTER JOIN ("
							+ "SELECT "
                            + (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ " AS PROD_CAT_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
							+ "SUM(A.VAL) AS GRN_TTL_VAL "
							+ "FROM ((((STB_DTL A "
							+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
							+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
							+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
							+ "WHERE B.RCV_MODE = :RCV_MODE AND E.FSCL_DATE >= :GRN_FROM_DATE AND E.FSCL_DATE <= :GRN_TO_DATE "
							+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                
							+ "GROUP BY "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
                            + ") F ON (A.PROD_CAT_ID = F.PROD_CAT_ID)$@ACCESS@)$ "
							+ "LEFT OUTER JOIN ("
                            + "SELECT "
                            + (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ " AS PROD_CAT_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
							+ "SUM(A.VAL) AS GDN_TTL_VAL "
                            + "FROM ((((STB_DTL A "
							+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
							+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
							+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
							+ "WHERE B.DELIV_MODE = :DELIV_MODE_1 AND E.FSCL_DATE >= :GDN_FROM_DATE_1 AND E.FSCL_DATE <= :GDN_TO_DATE_1 "
							+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                
							+ "GROUP BY "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
                            + ") G ON (A.PROD_CAT_ID = G.PROD_CAT_ID)$@ACCESS@)$ "
                            + "LEFT OUTER JOIN ("
							+ "SELECT "
                            + (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ " AS PROD_CAT_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
							+ "SUM(A.VAL) AS GRN_TTL_VAL "
							+ "FROM ((((STB_DTL A "
							+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
							+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
							+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
							+ "WHERE B.RCV_MODE = :RCV_MODE_1 AND E.FSCL_DATE >= :GRN_FROM_DATE_1 AND E.FSCL_DATE <= :GRN_TO_DATE_1 "
							+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                            + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                
							+ "GROUP BY "
							+ (catLevel>0?("$SUBSTR$(D.PROD_CAT_ID, 1, "+catLevel+")"):"D.PROD_CAT_ID")
							+ ")H ON (A.PROD_CAT_ID = H.PROD_CAT_ID)$@ACCESS@)$ "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PROD_SPEC")) {
					// This query groups by class and spec and is built like the color query, with
					// SPEC_ID in place of COLOR_ID. Stock totals are matched on class and spec
					// together. A plan row whose spec had no delivery or receipt bills within the
					// date range shows 0 finished and a ratio of 0, whatever its planned value.
					nstmt
							.prepare("SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.BRAND_ID, A.SPEC_ID, A.REMARKS, A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS WS_FIN_QTY, "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS WS_FIN_VAL, "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)) AS RT_FIN_QTY, "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)) AS RT_FIN_VAL, "
									+ "$IIF$(A.WS_QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.WS_QTY) AS WS_QTY_CPRT, "
									+ "$IIF$(A.WS_VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.WS_VAL) AS WS_VAL_CPRT, "
									+ "$IIF$(A.RT_QTY = 0, ($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)), "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY))/A.RT_QTY) AS RT_QTY_CPRT, "
									+ "$IIF$(A.RT_VAL = 0, ($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)), "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL))/A.RT_VAL) AS RT_VAL_CPRT "
									+ " FROM $@ACCESS@("
									+ "((($(SELECT A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
									+ "D.BRAND_ID, C.SPEC_ID, A.REMARKS, "
									+ "SUM(A.WS_QTY) AS WS_QTY, SUM(A.RT_QTY) AS RT_QTY, SUM(A.WS_VAL) AS WS_VAL, SUM(A.RT_VAL) AS RT_VAL "
									+ "FROM("
									+ "((PSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
									+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))                                        
									+ "GROUP BY A.UNIT_ID, A.PSP_NUM, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
									+ "D.BRAND_ID, C.SPEC_ID, A.REMARKS"
									+ ")A "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.SPEC_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE AND E.FSCL_DATE >= :GDN_FROM_DATE AND E.FSCL_DATE <= :GDN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.SPEC_ID"
									+ ")E ON (A.PROD_CLS_ID = E.PROD_CLS_ID AND A.SPEC_ID = E.SPEC_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.SPEC_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE AND E.FSCL_DATE >= :GRN_FROM_DATE AND E.FSCL_DATE <= :GRN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.SPEC_ID"
									+ ")F ON (A.PROD_CLS_ID = F.PROD_CLS_ID AND A.SPEC_ID = F.SPEC_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.SPEC_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE_1 AND E.FSCL_DATE >= :GDN_FROM_DATE_1 AND E.FSCL_DATE <= :GDN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.SPEC_ID"
									+ ")G ON (A.PROD_CLS_ID = G.PROD_CLS_ID AND A.SPEC_ID = G.SPEC_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.PROD_CLS_ID, C.SPEC_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE_1 AND E.FSCL_DATE >= :GRN_FROM_DATE_1 AND E.FSCL_DATE <= :GRN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.PROD_CLS_ID, C.SPEC_ID"
									+ ")H ON (A.PROD_CLS_ID = H.PROD_CLS_ID AND A.SPEC_ID = H.SPEC_ID)$@ACCESS@)$ "
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("PRODUCT")) {
					// This query groups by product. Plan sums and stock sums are both keyed on
					// PROD_ID, and PRODUCT and PROD_CLS are joined back after summing to add code,
					// color, spec, category and class columns. For example, a planned WS_QTY of
					// 200 with 180 delivered and 20 received back within the range gives
					// WS_FIN_QTY 160 and WS_QTY_CPRT 0.8.
					nstmt
							.prepare("SELECT A.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
									+ "D.BRAND_ID, D.PROD_CAT_ID, C.COLOR_ID, D.SPEC_GRP_ID, C.SPEC_ID, A.REMARKS, "
									+ "A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS WS_FIN_QTY, "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS WS_FIN_VAL, "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)) AS RT_FIN_QTY, "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)) AS RT_FIN_VAL, "
									+ "$IIF$(A.WS_QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.WS_QTY) AS WS_QTY_CPRT, "
									+ "$IIF$(A.WS_VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.WS_VAL) AS WS_VAL_CPRT, "
									+ "$IIF$(A.RT_QTY = 0, ($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)), "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY))/A.RT_QTY) AS RT_QTY_CPRT, "
									+ "$IIF$(A.RT_VAL = 0, ($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)), "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL))/A.RT_VAL) AS RT_VAL_CPRT "
									+ " FROM $@ACCESS@("
									+ "((((($(SELECT A.UNIT_ID, A.PSP_NUM, A.PROD_ID, A.REMARKS, SUM(A.WS_QTY) AS WS_QTY, SUM(A.RT_QTY) AS RT_QTY, "
									+ "SUM(A.WS_VAL) AS WS_VAL, SUM(A.RT_VAL) AS RT_VAL "
									+ "FROM("
									+ "((PSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
									+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))                                        
									+ "GROUP BY A.UNIT_ID, A.PSP_NUM, A.PROD_ID, A.REMARKS"
									+ ")A "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)$@ACCESS@)$ " 
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT A.PROD_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE AND E.FSCL_DATE >= :GDN_FROM_DATE AND E.FSCL_DATE <= :GDN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY A.PROD_ID"
									+ ")E ON (A.PROD_ID = E.PROD_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT A.PROD_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE AND E.FSCL_DATE >= :GRN_FROM_DATE AND E.FSCL_DATE <= :GRN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY A.PROD_ID"
									+ ")F ON (A.PROD_ID = F.PROD_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT A.PROD_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE_1 AND E.FSCL_DATE >= :GDN_FROM_DATE_1 AND E.FSCL_DATE <= :GDN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY A.PROD_ID"
									+ ")G ON (A.PROD_ID = G.PROD_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT A.PROD_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE_1 AND E.FSCL_DATE >= :GRN_FROM_DATE_1 AND E.FSCL_DATE <= :GRN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY A.PROD_ID"
									+ ")H ON (A.PROD_ID = H.PROD_ID)$@ACCESS@)$ "
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				} else if (prodGrpBy.equals("BRAND")) {
					// This query groups by brand. Each stock subquery sums every bill line whose
					// product class carries that brand, then joins on BRAND_ID alone. Every
					// REMARKS row of one brand therefore shows the same finished totals, and
					// brands with stock bills but no plan row do not appear.
					nstmt
							.prepare("SELECT A.BRAND_ID, A.REMARKS, A.WS_QTY, A.WS_VAL, A.RT_QTY, A.RT_VAL, "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)) AS WS_FIN_QTY, "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0 ,E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)) AS WS_FIN_VAL, "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)) AS RT_FIN_QTY, "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)) AS RT_FIN_VAL, "
									+ "$IIF$(A.WS_QTY = 0, ($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY)), "
									+ "($IIF$(E.GDN_TTL_QTY IS NULL, 0, E.GDN_TTL_QTY) - $IIF$(F.GRN_TTL_QTY IS NULL, 0, F.GRN_TTL_QTY))/A.WS_QTY) AS WS_QTY_CPRT, "
									+ "$IIF$(A.WS_VAL = 0, ($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL)), "
									+ "($IIF$(E.GDN_TTL_VAL IS NULL, 0, E.GDN_TTL_VAL) - $IIF$(F.GRN_TTL_VAL IS NULL, 0, F.GRN_TTL_VAL))/A.WS_VAL) AS WS_VAL_CPRT, "
									+ "$IIF$(A.RT_QTY = 0, ($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY)), "
									+ "($IIF$(G.GDN_TTL_QTY IS NULL, 0, G.GDN_TTL_QTY) - $IIF$(H.GRN_TTL_QTY IS NULL, 0, H.GRN_TTL_QTY))/A.RT_QTY) AS RT_QTY_CPRT, "
									+ "$IIF$(A.RT_VAL = 0, ($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL)), "
									+ "($IIF$(G.GDN_TTL_VAL IS NULL, 0, G.GDN_TTL_VAL) - $IIF$(H.GRN_TTL_VAL IS NULL, 0, H.GRN_TTL_VAL))/A.RT_VAL) AS RT_VAL_CPRT "
									+ " FROM $@ACCESS@("
									+ "((($(SELECT A.UNIT_ID, A.PSP_NUM, D.BRAND_ID, A.REMARKS, SUM(A.WS_QTY) AS WS_QTY, "
									+ "SUM(A.RT_QTY) AS RT_QTY, SUM(A.WS_VAL) AS WS_VAL, SUM(A.RT_VAL) AS RT_VAL "
									+ "FROM("
									+ "((PSP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
									+ (prodCodeClause.length()==0?"":( " WHERE (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":( (prodCodeClause.length()==0?" WHERE ":" AND ") + " (" + prodCatClause.replace('#', 'D')+ ")"))                                        
									+ "GROUP BY A.UNIT_ID, A.PSP_NUM, D.BRAND_ID, A.REMARKS"
									+ ") A "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.BRAND_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE AND E.FSCL_DATE >= :GDN_FROM_DATE AND E.FSCL_DATE <= :GDN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.BRAND_ID"
									+ ")E ON (A.BRAND_ID = E.BRAND_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.BRAND_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE AND E.FSCL_DATE >= :GRN_FROM_DATE AND E.FSCL_DATE <= :GRN_TO_DATE "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.BRAND_ID"
									+ ")F ON (A.BRAND_ID = F.BRAND_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.BRAND_ID, SUM(A.QTY) AS GDN_TTL_QTY, "
									+ "SUM(A.VAL) AS GDN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND B.GDN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.DELIV_MODE = :DELIV_MODE_1 AND E.FSCL_DATE >= :GDN_FROM_DATE_1 AND E.FSCL_DATE <= :GDN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.BRAND_ID"
									+ ")G ON (A.BRAND_ID = G.BRAND_ID)$@ACCESS@)$ "
									+ "LEFT OUTER JOIN ("
									+ "SELECT D.BRAND_ID, SUM(A.QTY) AS GRN_TTL_QTY, "
									+ "SUM(A.VAL) AS GRN_TTL_VAL "
									+ "FROM ((((STB_DTL A "
									+ "INNER JOIN STB E ON (A.UNIT_ID = E.UNIT_ID AND A.STB_NUM = E.STB_NUM)) "
									+ "INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND B.GRN_NUM = A.STB_NUM)) "
									+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
									+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
									+ "WHERE B.RCV_MODE = :RCV_MODE_1 AND E.FSCL_DATE >= :GRN_FROM_DATE_1 AND E.FSCL_DATE <= :GRN_TO_DATE_1 "
									+ (prodCodeClause.length()==0?"":(" AND (" + prodCodeClause.replace('#', 'C')+ ")"))
                                    + (prodCatClause.length()==0?"":((" AND (" + prodCatClause.replace('#', 'D')+ ")")))                                        
									+ "GROUP BY D.BRAND_ID "
									+ ")H ON (A.BRAND_ID = H.BRAND_ID)$@ACCESS@)$ "
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
				}

				// These values are set after the prepare of whichever live query was chosen. All
				// six live queries use the same fourteen named markers, so this one block serves
				// every grouping. A new grouping added here must use only these names, or its
				// extra markers are left unbound.
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("PSP_NUM", pspNum);
				// Every named parameter written into the query text must be bound here. The G and
				// H subqueries use the "_1" names, so their modes can differ from those of E and F
				// while they share the same date range.
				nstmt.setString("DELIV_MODE", "SELL");
				// Each of the four aggregate subqueries filters stock-bill rows by its own mode
				// and date range: E sums goods-delivery bills in "SELL" mode, F sums goods-receipt
				// bills in "SLRT" mode, G sums delivery bills in "RETL" mode and H sums receipt
				// bills in "RTRT" mode. Every subquery bounds FSCL_DATE inclusively by the plan's
				// FROM_DATE and TO_DATE.
				nstmt.setDate("GDN_FROM_DATE", new java.sql.Date(fromDate.getTime()));
				// Each bound date is a new java.sql.Date built from the millisecond value of the
				// header date. All four subqueries are therefore bounded by one and the same plan
				// range.
				nstmt.setDate("GDN_TO_DATE", new java.sql.Date(toDate.getTime()));
				nstmt.setString("RCV_MODE", "SLRT");
				nstmt.setDate("GRN_FROM_DATE", new java.sql.Date(fromDate.getTime()));
				nstmt.setDate("GRN_TO_DATE", new java.sql.Date(toDate.getTime()));
				nstmt.setString("DELIV_MODE_1", "RETL");
				nstmt.setDate("GDN_FROM_DATE_1", new java.sql.Date(fromDate.getTime()));
				nstmt.setDate("GDN_TO_DATE_1", new java.sql.Date(toDate.getTime()));
				nstmt.setString("RCV_MODE_1", "RTRT");
				nstmt.setDate("GRN_FROM_DATE_1", new java.sql.Date(fromDate.getTime()));
				nstmt.setDate("GRN_TO_DATE_1", new java.sql.Date(toDate.getTime()));

				// The live query is executed and its rows are copied into result the same way as
				// in the stored-figure branch. The twelve figure columns, WS_QTY through
				// RT_VAL_CPRT, carry the same names in either branch, so a caller can read them
				// without knowing which branch ran.
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), result);
			}
			
			// The statement is closed only on the success path.
			nstmt.close();

			// This line is reached only after the report query has run and its rows have been
			// loaded into the caller's RecordSet.
			return true;
		} catch (Exception e) {
			// The exception is written into the error holder for the caller. When the permission
			// check failed, the message validate put into error comes back here as the thrown
			// Exception's text.
			ExceptionFormat.format(e, error);
			// The current transaction unit is marked for rollback. The statements this method runs
			// are all SELECTs, so the mark mainly affects other work done in the caller's
			// transaction.
			TxUnit.setRollback();
			// A false return tells the caller to read error. If the failure came after loading,
			// for example while closing the statement, result may already hold rows.
			return false;
		}
	}
}
