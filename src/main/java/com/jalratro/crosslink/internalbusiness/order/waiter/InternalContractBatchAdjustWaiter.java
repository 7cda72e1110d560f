/*
 * Lists internal purchase contracts that can be batch-adjusted, and turns the rows the caller
 * sends back into new contracts. listSource checks the user's permission and picks one of three
 * SQL shapes from the BXI_ENABLED and INCL_ALL_PROD criteria. It merges the caller's mainCriteria
 * into that SQL with ProvideHelper.composeSql and an alias map, then loads the result into the
 * caller's record set. execute takes those rows back and groups them by IBC_NUM. For each source
 * contract it fills the four layout sets from InternalContractHome.getStructure, adds them as a
 * new contract, may confirm and check it, and clears the sets for the next contract. Both methods
 * return false and put the message in errorHolder on failure; execute also marks the transaction
 * for rollback.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractBatchAdjustHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * <p>Description: 提供批量调整内采合同信息的操作。
 * <br>基单据来源于已核对状态的合同，包含所有的产品（对应查询条件中的“含全部产品”）或合同明细中的产品。
 */
public class InternalContractBatchAdjustWaiter implements
	InternalContractBatchAdjustHome {
	/**
	 * Message bundle from the package's Res resources; execute reads MSG_UNKNOWN_PRODUCT_ASSEMBLE
	 * from it when a product cannot be found for a spec.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(InternalContractBatchAdjustWaiter.class.getPackage().getName() + ".Res");
	public InternalContractBatchAdjustWaiter() {
		super();
	}

	/**
	 * criteria must be a HashMap holding BXI_ENABLED and INCL_ALL_PROD as strings read by BoolStr,
	 * and ELIMINATE_THE_DELIVERED as a Boolean. recordSetHolder.value must already hold a
	 * RecordSet, which is filled in place. Any exception, including the unboxing of a missing
	 * ELIMINATE_THE_DELIVERED, ends in the catch block, which returns false with errorHolder set.
	 */
	@Override
	public boolean listSource(Object criteria, Object mainCriteria,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try{
			//用户权限检查
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// On refusal, validate leaves its message in errorHolder; rethrowing it sends control
			// to the catch block, so the caller gets false with that message.
			if(!sysUserPaHome.validate(null, "INTERNAL_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);
			RecordSet resultRDS = (RecordSet)recordSetHolder.value;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// The session's OWNER_ID is appended straight into every filter below, so only
			// contracts whose UNIT_ID equals the current owner are listed.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			HashMap params = (HashMap)criteria;
			String bxiEnabled = (String)params.get("BXI_ENABLED");
			String isSpot = (String)params.get("INCL_ALL_PROD");
			// Unboxed to a primitive here, so a missing entry throws NullPointerException and the
			// method returns false.
			boolean isNotDeliv = (Boolean)params.get("ELIMINATE_THE_DELIVERED");
			// 拼入SQL前规范化为布尔串
			String bxiEnabledSql = BoolStr.getBoolean(bxiEnabled) ? "T" : "F";
			String izFieldList = "";
			String izJoinClause = "";
			String izFilterClause = "";
			String izOrderClause = "";
			HashMap izAlias = new HashMap();
			// Without BXI the rows are per product, from IBC_DTL; the else branch returns
			// per-product-class rows from IBC_BXI.
			if(!BoolStr.getBoolean(bxiEnabled)){
				// With all products included, contract X is cross joined with PRODUCT Y, so every
				// contract gets one row per product. IBC_DTL is outer joined, so products not yet
				// on the contract come back with null prices and with QTY, VAL, NEW_QTY and NEW_VAL
				// of 0.
				if(BoolStr.getBoolean(isSpot)){//含全部产品
					// Keys are the field names that mainCriteria may filter on; composeSql maps
					// them to real columns. In this shape contract columns live in the derived
					// table Z and class data in B1, so each key points there.
					izAlias.clear();
					izAlias.put("UNIT_ID", "Z.UNIT_ID");
					izAlias.put("IBC_NUM", "Z.IBC_NUM");
					izAlias.put("IBC_TYPE", "Z.IBC_TYPE");
					izAlias.put("DELIV_WAREH_ID", "Z.DELIV_WAREH_ID");
					izAlias.put("DELIV_WAREH_NUM", "Z.DELIV_WAREH_NUM");
					izAlias.put("DELIV_WAREH_NAME", "Z.DELIV_WAREH_NAME");
					izAlias.put("BXI_ENABLED", "Z.BXI_ENABLED");
					izAlias.put("EFFECTIVE", "Z.EFFECTIVE");
					izAlias.put("RCV_WAREH_ID", "Z.RCV_WAREH_ID");
					izAlias.put("RCV_WAREH_NUM", "Z.RCV_WAREH_NUM");
					izAlias.put("RCV_WAREH_NAME", "Z.RCV_WAREH_NAME");
					izAlias.put("PROD_CLS_ID", "B1.PROD_CLS_ID");
					izAlias.put("PROD_CLS_CODE", "B1.PROD_CLS_CODE");
					izAlias.put("PROD_NAME", "B1.PROD_NAME");
					izAlias.put("DOC_DATE", "Z.DOC_DATE");
					izAlias.put("PROGRESS", "Z.PROGRESS");
					izAlias.put("SUSPENDED", "Z.SUSPENDED");
					izAlias.put("CANCELLED", "Z.CANCELLED");
					// QTY and NEW_QTY, and VAL and NEW_VAL, start equal, and nulls from the outer
					// join become 0. A product with no IBC_DTL row therefore reports QTY 0 and VAL
					// 0, not null.
					izFieldList = "SELECT Z.UNIT_ID, Z.IBC_NUM, Z.IBC_TYPE, Z.IS_SPOT, Z.DELIV_WAREH_ID, Z.DELIV_WAREH_NUM, Z.DELIV_WAREH_NAME, Z.BXI_ENABLED, Z.EFFECTIVE, Z.DOC_DATE, Z.RCV_WAREH_ID, Z.RCV_WAREH_NUM, Z.RCV_WAREH_NAME, Z.PROD_ID, Z.PROD_CODE, Z.PROGRESS, Z.SUSPENDED, Z.CANCELLED, Z.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.QTY_DIGIT, Z.COLOR_ID, Z.EDITION, Z.SPEC_ID, I.UNIT_PRICE, I.DISC_RATE, I.FNL_PRICE, I.TAX_RATE, I.MK_UNIT_PRICE, $IIF$(I.QTY IS NULL, 0, I.QTY) AS QTY, $IIF$(I.VAL IS NULL, 0, I.VAL) AS VAL, I.RCV_QTY, $IIF$(I.QTY IS NULL, 0, I.QTY) AS NEW_QTY, $IIF$(I.VAL IS NULL, 0, I.VAL) AS NEW_VAL, I.REMARKS "
							+ "FROM (((SELECT X.UNIT_ID, X.IBC_NUM, X.IBC_TYPE, X.IS_SPOT, X.DELIV_WAREH_ID, X.DELIV_WAREH_NUM, X.DELIV_WAREH_NAME, X.BXI_ENABLED, X.EFFECTIVE, X.DOC_DATE, X.RCV_WAREH_ID, X.RCV_WAREH_NUM, X.RCV_WAREH_NAME, Y.PROD_ID, Y.PROD_CODE, Y.PROD_CLS_ID, Y.COLOR_ID, Y.EDITION, Y.SPEC_ID, X.PROGRESS, X.SUSPENDED, X.CANCELLED "
							+ "FROM (SELECT A.UNIT_ID, A.IBC_NUM, A.IBC_TYPE, A.IS_SPOT, A.DOC_DATE, A.BXI_ENABLED, A.EFFECTIVE, A.DELIV_WAREH_ID, F.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, H.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME, A.PROGRESS, A.SUSPENDED, A.CANCELLED "
									+ "FROM (((((((IBC A LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
									+ "LEFT OUTER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT E ON (D.WAREH_ID = E.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (D.WAREH_ID = F.UNIT_ID AND D.OWNER_ID = F.OWNER_ID)) "
									+ "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT G ON (D1.WAREH_ID = G.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (D1.WAREH_ID = H.UNIT_ID AND D1.OWNER_ID = H.OWNER_ID))) X, PRODUCT Y) Z LEFT OUTER JOIN IBC_DTL I ON (Z.IBC_NUM = I.IBC_NUM AND Z.PROD_ID = I.PROD_ID)) "
							+ "LEFT OUTER JOIN PROD_CLS B1 ON (Z.PROD_CLS_ID = B1.PROD_CLS_ID)) ";
					izJoinClause = "";
					// The delivered filter keeps a row when I.QTY is null (a product not yet on
					// the contract) or when quantity minus delivered quantity is positive, with
					// null DELIV_QTY counted as 0. For example QTY 10 and DELIV_QTY 4 give 6 and
					// the row stays; QTY 10 and DELIV_QTY 10 give 0 and it is dropped. NOT EXISTS
					// drops a whole contract once it has an effective, uncancelled IBO with
					// progress RG or CK and at least one IBO_DTL line.
					izFilterClause = new StringBuilder("Z.UNIT_ID = ").append(ownerId).append(" AND Z.EFFECTIVE = '").append("T").append("' AND Z.BXI_ENABLED = '").append(bxiEnabledSql)
									 .append("' AND Z.PROGRESS = '").append("CK")
									 .append("' AND Z.PROGRESS NOT IN ('").append("CL").append("', '")
									 .append("RD").append("')").append(" AND Z.SUSPENDED = '").append("F").append("' AND Z.CANCELLED = '").append("F").append("' ")
									 .append(isNotDeliv ? "AND (I.QTY IS NULL OR (I.QTY - $IIF$(I.DELIV_QTY IS NULL, 0, I.DELIV_QTY)) > 0)" : "")
									 .append("AND NOT EXISTS (SELECT 1 FROM IBO C1 INNER JOIN IBO_DTL C2 ON (C1.IBO_NUM = C2.IBO_NUM) WHERE C1.IBC_NUM = Z.IBC_NUM AND C1.EFFECTIVE = '").append("T").append("' AND C1.PROGRESS IN('")
									 .append("RG").append("', '").append("CK").append("') AND ")
									 .append("C1.CANCELLED = '").append("F").append("') ").toString();
					// Ordered by contract number, then product code.
					izOrderClause = "Z.IBC_NUM, Z.PROD_CODE";
				}else{
					// Contract columns are read from A directly, and product class data comes from
					// K, so the aliases point there.
					izAlias.clear();
					izAlias.put("UNIT_ID", "A.UNIT_ID");
					izAlias.put("IBC_NUM", "A.IBC_NUM");
					izAlias.put("IBC_TYPE", "A.IBC_TYPE");
					izAlias.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
					izAlias.put("DELIV_WAREH_NUM", "F.UNIT_NUM");
					izAlias.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
					izAlias.put("BXI_ENABLED", "A.BXI_ENABLED");
					izAlias.put("EFFECTIVE", "A.EFFECTIVE");
					izAlias.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
					izAlias.put("RCV_WAREH_NUM", "H.UNIT_NUM");
					izAlias.put("RCV_WAREH_NAME", "G.UNIT_NAME");
					izAlias.put("PROD_CLS_ID", "K.PROD_CLS_ID");
					izAlias.put("PROD_CLS_CODE", "K.PROD_CLS_CODE");
					izAlias.put("PROD_NAME", "K.PROD_NAME");
					izAlias.put("DOC_DATE", "A.DOC_DATE");
					izAlias.put("PROGRESS", "A.PROGRESS");
					izAlias.put("SUSPENDED", "A.SUSPENDED");
					izAlias.put("CANCELLED", "A.CANCELLED");
					// IBC_DTL and PRODUCT are inner joined, so only products already on the
					// contract come back and QTY and VAL need no null guard.
					izFieldList = "SELECT A.IBC_NUM, A.DOC_DATE, A.IBC_TYPE, A.IS_SPOT, A.DELIV_WAREH_ID, F.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, H.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME, I.PROD_ID, J.PROD_CODE, K.PROD_CLS_ID, K.PROD_CLS_CODE, K.PROD_NAME, K.QTY_DIGIT, J.COLOR_ID, J.EDITION, J.SPEC_ID, I.UNIT_PRICE, I.DISC_RATE, I.FNL_PRICE, I.TAX_RATE, I.MK_UNIT_PRICE, I.QTY, I.VAL, I.RCV_QTY, I.QTY AS NEW_QTY, I.VAL AS NEW_VAL, I.REMARKS "
									+ "FROM ((((((((((IBC A INNER JOIN IBC_DTL I ON (A.IBC_NUM = I.IBC_NUM)) "
									+ "INNER JOIN PRODUCT J ON (I.PROD_ID = J.PROD_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
									+ "LEFT OUTER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT E ON (D.WAREH_ID = E.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (D.WAREH_ID = F.UNIT_ID AND D.OWNER_ID = F.OWNER_ID)) "
									+ "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT G ON (D1.WAREH_ID = G.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (D1.WAREH_ID = H.UNIT_ID AND D1.OWNER_ID = H.OWNER_ID)) "
									+ "LEFT OUTER JOIN PROD_CLS K ON (J.PROD_CLS_ID = K.PROD_CLS_ID)) ";
					izJoinClause = "";
					// Same status and IBO conditions as the all-products branch. The delivered
					// test has no null case because every row here has an IBC_DTL line; a null
					// DELIV_QTY still counts as 0.
					izFilterClause = new StringBuilder("A.UNIT_ID = ").append(ownerId).append(" AND A.EFFECTIVE = '").append("T").append("' AND A.BXI_ENABLED = '").append(bxiEnabledSql)
									 .append("' AND A.PROGRESS = '").append("CK")
									 .append("' AND A.PROGRESS NOT IN ('").append("CL").append("', '")
									 .append("RD").append("')").append(" AND A.SUSPENDED = '").append("F").append("' AND A.CANCELLED = '").append("F").append("' ")
									 .append(isNotDeliv ? "AND (I.QTY - $IIF$(I.DELIV_QTY IS NULL, 0, I.DELIV_QTY)) > 0" : "")
									 .append(" AND NOT EXISTS (SELECT 1 FROM IBO C1 INNER JOIN IBO_DTL C2 ON (C1.IBO_NUM = C2.IBO_NUM) WHERE C1.IBC_NUM = A.IBC_NUM AND C1.EFFECTIVE = '").append("T").append("' AND C1.PROGRESS IN('")
									 .append("RG").append("', '").append("CK").append("') AND ")
									 .append("C1.CANCELLED = '").append("F").append("') ").toString();
					izOrderClause = "A.IBC_NUM, J.PROD_CODE";
				}
				// composeSql assembles field list, filter, join, the empty fourth part, ordering,
				// the caller's mainCriteria and the alias map into ps. The resulting JDBC text is
				// then read back and prepared before the query runs.
				ProvideHelper.composeSql(ps, izFieldList, izFilterClause, izJoinClause, "", izOrderClause, mainCriteria, izAlias);
				
				String jdbcSql = ps.getJdbcSql();
				ps.prepare(jdbcSql);
				// The result rows are loaded into the caller's record set, which listSource
				// returns through recordSetHolder.
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), resultRDS);
				return true;
			}else{
				// In BXI mode one row stands for one IBC_BXI line (product class, colour, edition,
				// eigen string, box count), not for a single product.
				izAlias.clear();
				izAlias.put("UNIT_ID", "A.UNIT_ID");
				izAlias.put("IBC_NUM", "A.IBC_NUM");
				izAlias.put("IBC_TYPE", "A.IBC_TYPE");
				izAlias.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
				izAlias.put("DELIV_WAREH_NUM", "F.UNIT_NUM");
				izAlias.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
				izAlias.put("BXI_ENABLED", "A.BXI_ENABLED");
				izAlias.put("EFFECTIVE", "A.EFFECTIVE");
				izAlias.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
				izAlias.put("RCV_WAREH_NUM", "H.UNIT_NUM");
				izAlias.put("RCV_WAREH_NAME", "G.UNIT_NAME");
				izAlias.put("PROD_CLS_ID", "J.PROD_CLS_ID");
				izAlias.put("PROD_CLS_CODE", "J.PROD_CLS_CODE");
				izAlias.put("PROD_NAME", "J.PROD_NAME");
				izAlias.put("DOC_DATE", "A.DOC_DATE");
				izAlias.put("PROGRESS", "A.PROGRESS");
				izAlias.put("SUSPENDED", "A.SUSPENDED");
				izAlias.put("CANCELLED", "A.CANCELLED");
				// Subquery K groups IBC_DTL by contract and product class and takes MAX of each
				// price column, so a class whose products carry different prices still yields a
				// single price row. M is joined on the number after the first '@' in EGN_STR.
				// Without an '@' the join key is NULL, so BXI_UNIT_CODE and BXI_UNIT_NAME are
				// null.
				izFieldList = "SELECT A.IBC_NUM, A.DOC_DATE, A.IBC_TYPE, A.IS_SPOT, A.DELIV_WAREH_ID, F.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, H.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME, J.PROD_CLS_ID, J.PROD_CLS_CODE, J.PROD_NAME, I.EGN_STR, I.SAT_ID, L.SAT_NUM, I.UNIT_QTY, M.UNIT_CODE AS BXI_UNIT_CODE, M.UNIT_NAME AS BXI_UNIT_NAME, I.COLOR_ID, I.EDITION, J.SPEC_GRP_ID, J.QTY_DIGIT, K.UNIT_PRICE, K.DISC_RATE, K.FNL_PRICE, K.TAX_RATE, K.MK_UNIT_PRICE, K.MKV, I.BOX, I.RCV_BOX, I.BOX AS NEW_BOX, I.REMARKS "
								+ "FROM ((((((((((((IBC A LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
								+ "LEFT OUTER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) "
								+ "LEFT OUTER JOIN SYS_UNIT E ON (D.WAREH_ID = E.UNIT_ID)) "
						        + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (D.WAREH_ID = F.UNIT_ID AND D.OWNER_ID = F.OWNER_ID)) "
						        + "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) "
						        + "LEFT OUTER JOIN SYS_UNIT G ON (D1.WAREH_ID = G.UNIT_ID)) "
						        + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (D1.WAREH_ID = H.UNIT_ID AND D1.OWNER_ID = H.OWNER_ID)) "
						        + "INNER JOIN IBC_BXI I ON (A.IBC_NUM = I.IBC_NUM)) "
						        + "INNER JOIN PROD_CLS J ON (I.PROD_CLS_ID = J.PROD_CLS_ID)) "
						        + "LEFT OUTER JOIN (SELECT A.IBC_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.MKV) AS MKV FROM IBC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.IBC_NUM, B.PROD_CLS_ID) K ON (I.IBC_NUM = K.IBC_NUM AND I.PROD_CLS_ID = K.PROD_CLS_ID)) "
						        + "LEFT OUTER JOIN SAT L ON (I.SAT_ID = L.SAT_ID)) "
						        + "LEFT OUTER JOIN SYS_UNIT M ON (M.UNIT_ID = $IIF$($POS$(I.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(I.EGN_STR, $POS$(I.EGN_STR, '@') + 1, $STRLEN$(I.EGN_STR))), NULL))) ";
				izJoinClause = "";
				// Here the delivered test works on boxes: BOX minus DELIV_BOX, with null DELIV_BOX
				// as 0, must be positive.
				izFilterClause = new StringBuilder("A.UNIT_ID = ").append(ownerId).append(" AND A.EFFECTIVE = '").append("T").append("' AND A.BXI_ENABLED = '").append(bxiEnabledSql)
						 .append("' AND A.PROGRESS = '").append("CK")
						 .append("' AND A.PROGRESS NOT IN ('").append("CL").append("', '")
						 .append("RD").append("')").append(" AND A.SUSPENDED = '").append("F").append("' AND A.CANCELLED = '").append("F").append("' ")
						 .append(isNotDeliv ? " AND (I.BOX - $IIF$(I.DELIV_BOX IS NULL, 0, I.DELIV_BOX)) > 0" : "")
						 .append(" AND NOT EXISTS (SELECT 1 FROM IBO C1 INNER JOIN IBO_DTL C2 ON (C1.IBO_NUM = C2.IBO_NUM) WHERE C1.IBC_NUM = A.IBC_NUM AND C1.EFFECTIVE = '").append("T").append("' AND C1.PROGRESS IN('")
						 .append("RG").append("', '").append("CK").append("') AND ")
						 .append("C1.CANCELLED = '").append("F").append("') ").toString();
				// Ordered by contract number, then product class code.
				izOrderClause = "A.IBC_NUM, J.PROD_CLS_CODE";
				ProvideHelper.composeSql(ps, izFieldList, izFilterClause, izJoinClause, "", izOrderClause, mainCriteria, izAlias);
				String jdbcSql = ps.getJdbcSql();
				ps.prepare(jdbcSql);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), resultRDS);
				return true;
			}
		}catch(Exception e) {
			// The exception is formatted into errorHolder and the method reports failure by
			// returning false.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}
	
	/**
	 * criteria is a HashMap with PROGRESS and BXI_ENABLED. resultRecordSet is a RecordSet of rows
	 * shaped like listSource's output and carrying the new prices. It must include IBC_NUM and
	 * PROD_CLS_ID, plus the BXI or per-product fields that the chosen mode reads.
	 */
	@Override
	public boolean execute(Object criteria, Object resultRecordSet,
			VariantHolder<String> errorHolder) throws RemoteException {
		// hasKey records whether the user already held a passkey before this call, so the finally
		// block revokes only a passkey that was not held before.
		boolean hasKey = false;
		SysUserPaHome sysUserPaHome = null;
		try{
			sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if(!sysUserPaHome.validate(null, "INTERNAL_CONTRACT_BATCH_ADJUST", ownerId, errorHolder))
				throw new Exception(errorHolder.value);
			// The index on IBC_NUM plus PROD_CLS_ID lets each source contract's rows be fetched as
			// one key range below.
			Index recordSetIndex = new Index(new String[]{"IBC_NUM","PROD_CLS_ID"});
			RecordSet izResultRDS = (RecordSet)resultRecordSet;
			recordSetIndex.build(izResultRDS);
			
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// A second statement on the same transaction connection, used only for the
			// spec-by-spec fallback in BXI mode.
			NamedStatement ps1 = new NamedStatement(TxUnit.getConnection());
			HashMap params = (HashMap)criteria;
			// When PROGRESS is CK, every new contract is confirmed and checked right after it is
			// added. PROGRESS must be present, because it is dereferenced after each add.
			String progress = (String)params.get("PROGRESS");
			boolean bxiEnabled = BoolStr.getBoolean((String)params.get("BXI_ENABLED"));
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);
			//取合同数据结构
			TransientRecordSet[] recordsets = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			VariantHolder recordSetsHolder = new VariantHolder();
			recordSetsHolder.value = recordsets;
			// getStructure fills the four empty TransientRecordSets with the contract's record
			// layouts.
			if(!internalContractHome.getStructure(recordSetsHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			// Positions 0 to 3 are master, detail, detail extra and master extra. These four sets
			// serve as the build buffers for every new contract and are emptied after each one.
			RecordSet masterDef = ((RecordSet[])recordSetsHolder.value)[0]; 
			RecordSet detailDef = ((RecordSet[])recordSetsHolder.value)[1];
			RecordSet detailExtraDef = ((RecordSet[])recordSetsHolder.value)[2];
			RecordSet masterExtraDef = ((RecordSet[])recordSetsHolder.value)[3];
			//获取本次操作的原单据
			HashSet izSet = new HashSet();
			// The HashSet holds each distinct source contract number once. Contracts are therefore
			// processed in hash order, not in row order.
			for(int i = 0; i < izResultRDS.recordCount(); i ++) {
				izSet.add(izResultRDS.getRecord(i).getField("IBC_NUM").getString());
			}
			Index izIndex = null;
			EigenStringHome eigenStringHome = null;
			if(bxiEnabled) {
				// Finds the products of one class, colour and edition whose spec has an
				// EGN_TBL_DTL entry for the eigen string. Each quantity is the entry's QTY times
				// the box count, so an entry QTY of 6 with BOX 3 gives 18.
				ps.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, B.EGN_STR, A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
				eigenStringHome = WaiterFactory.getWaiter(EigenStringHome.class);
				// Fallback lookup for one spec at a time, where the quantity is the supplied :QTY
				// times :BOX.
				ps1.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, A.SPEC_ID, :QTY * :BOX AS QTY FROM PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.SPEC_ID = :SPEC_ID ");
			}
			//授权通过
			hasKey = sysUserPaHome.hasPasskey();
			// The passkey is granted only after the permission check has passed, and it stays in
			// force for all the contract calls in the loop.
			sysUserPaHome.grantPasskey();
			Iterator<String> izItr = izSet.iterator();
			while(izItr.hasNext()) {
				String ibcNumBean = izItr.next();
				// Fetches this contract's rows with PROD_CLS_ID between 0 and Integer.MAX_VALUE. A
				// null result means the index has no rows for the contract, so it is skipped.
				Record[] izRuleRecords = recordSetIndex.list(new Object[]{ibcNumBean, BigDecimal.ZERO},new Object[]{ibcNumBean, BigDecimal.valueOf(Integer.MAX_VALUE)});
				if(izRuleRecords == null) continue;
				// Fresh sets are used for loading the existing contract, so the layout buffers
				// above are not overwritten.
				recordsets = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
				recordSetsHolder.value = recordsets;
				// Loads the existing contract by owner and number; its master record is the
				// template for the new contract's header.
				if(!internalContractHome.get(new Object[]{ownerId, ibcNumBean}, recordSetsHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				RecordSet masterBean = ((RecordSet[])recordSetsHolder.value)[0];
				// The source contract's number, later written into the new master's BASE_IBC_NUM.
				String baseIbcNum = masterBean.getRecord(0).getField("IBC_NUM").getString();
				RecordSet detailBean = null;
				RecordSet bxiDetailBean = null;
				RecordSet detailExtraBean = null;
				RecordSet masterExtraBean = null;
				String pcClsFld = null;
				BigDecimal val = BigDecimal.ZERO;
				RecordSet ibc2BxiDetailBean = null;
				for(int i = 0, ruleCount = izRuleRecords.length; i < ruleCount; i ++) {
					String newIbcNum = izRuleRecords[i].getField("IBC_NUM").getString();
					BigDecimal prodClsId = izRuleRecords[i].getField("PROD_CLS_ID").getNumber();
					// Price fields from the caller's row override those of the loaded contract in
					// the new detail lines.
					BigDecimal newUnitPrice = izRuleRecords[i].getField("UNIT_PRICE").getNumber();
					BigDecimal newDiscRate = izRuleRecords[i].getField("DISC_RATE").getNumber();
					BigDecimal newFnlPrice = izRuleRecords[i].getField("FNL_PRICE").getNumber();
					BigDecimal newTaxRate = izRuleRecords[i].getField("TAX_RATE").getNumber();
					BigDecimal newMkUnitPrice = izRuleRecords[i].getField("MK_UNIT_PRICE").getNumber();
					
					// -1 means no matching detail line has been found yet for this row.
					int locIdx = -1;
					if(bxiEnabled) {
						int index = -1;
						BigDecimal colorId = izRuleRecords[i].getField("COLOR_ID").getNumber();
						String edition = izRuleRecords[i].getField("EDITION").getString();
						String egnStr = izRuleRecords[i].getField("EGN_STR").getString();
						BigDecimal box = izRuleRecords[i].getField("BOX").getNumber();
						// detailExtraDef collects one line per class, colour, edition and eigen
						// string. A repeat adds its boxes to the existing line, so 2 boxes then 3
						// boxes give 5; otherwise a new line is copied from the row. locate is
						// only tried on a non-empty set.
						if(detailExtraDef.recordCount() > 0)
							index = detailExtraDef.locate(0, new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, new Object[]{prodClsId, colorId, edition, egnStr}, 0);
						if(index >= 0) {
							detailExtraDef.getRecord(index).getField("BOX").setNumber(detailExtraDef.getRecord(index).getField("BOX").getNumber().add(box));
						}else{
							Record record = detailExtraDef.append();
							record.copyFrom(izRuleRecords[i], null);
							record.getField("BOX").setNumber(box);
							record.post();
						}
						
						ps.setBigDecimal("PROD_CLS_ID", prodClsId);
						ps.setBigDecimal("COLOR_ID", colorId);
						ps.setString("EDITION", edition);
						ps.setString("EGN_STR", egnStr);
						ps.setBigDecimal("BOX", box);
						RecordSet productRDS = new RecordSet();
						RecordSetHelper.loadFromResultSet(ps.executeQuery(), productRDS);
						//按特征串找不到产品时，拆解特征串逐个规格查找产品
						if(productRDS.recordCount() == 0 && egnStr != null) {
							ps1.setBigDecimal("PROD_CLS_ID", prodClsId);
							ps1.setBigDecimal("COLOR_ID", colorId);
							ps1.setString("EDITION", edition);
							// parse yields pairs of spec id and quantity per spec. Each ps1 query
							// must add exactly one product: after spec n the set must hold n + 1
							// rows. Otherwise the product is reported unknown, with class code,
							// colour name, spec id and edition.
							BigDecimal[][] eigenArray = eigenStringHome.parse(egnStr);
							for(int n = 0; n < eigenArray.length; n ++) {
								ps1.setBigDecimal("SPEC_ID", eigenArray[n][0]);
								ps1.setBigDecimal("QTY",eigenArray[n][1]);
								ps1.setBigDecimal("BOX", box);
								RecordSetHelper.appendFromResultSet(ps1.executeQuery(), productRDS);
								if(productRDS.recordCount() != n + 1) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_UNKNOWN_PRODUCT_ASSEMBLE"),
											izRuleRecords[i].getField("PROD_CLS_CODE").getString(), 
											izRuleRecords[i].getField("COLOR_NAME").getString(), 
											eigenArray[n][0], edition));
								}
							}
						}
						detailBean = null;
						
						// Every product found is merged into detailDef by PROD_CODE, so the same
						// product reached from several rows becomes one line.
						for(int n = 0; n < productRDS.recordCount(); n ++) {
							Record productRecord = productRDS.getRecord(n);
							if(detailDef.recordCount() > 0) {
								locIdx = detailDef.locate(0, "PROD_CODE", productRecord.getField("PROD_CODE").getString(), 0); 
							}
							if(locIdx >= 0) {
								// Quantities are summed, then VAL is recomputed as FNL_PRICE times
								// the total. TAX treats VAL as tax-inclusive: VAL times rate
								// divided by (1 + rate), rounded half-up to 2 places. For example
								// VAL 113 at rate 0.13 gives 113 × 0.13 / 1.13 = 13.00. MKV stays
								// null when MK_UNIT_PRICE is null.
								detailDef.getRecord(locIdx).getField("QTY").setNumber(detailDef.getRecord(locIdx).getField("QTY").getNumber().add(productRecord.getField("QTY").getNumber()));
								detailDef.getRecord(locIdx).getField("VAL").setNumber(newFnlPrice.multiply(detailDef.getRecord(locIdx).getField("QTY").getNumber()));
								detailDef.getRecord(locIdx).getField("TAX").setNumber(detailDef.getRecord(locIdx).getField("VAL").getNumber().multiply(newTaxRate).divide(newTaxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
								detailDef.getRecord(locIdx).getField("MKV").setNumber(newMkUnitPrice == null ? null : newMkUnitPrice.multiply(detailDef.getRecord(locIdx).getField("QTY").getNumber()));
							}else{
								// A new line takes product identity and the computed QTY from the
								// lookup and prices from the row, then derives VAL, TAX and MKV
								// with the same formulas.
								Record record = detailDef.append();
								record.copyFrom(productRecord, null);
								record.getField("UNIT_PRICE").setNumber(newUnitPrice);
								record.getField("DISC_RATE").setNumber(newDiscRate);
								record.getField("FNL_PRICE").setNumber(newFnlPrice);
								record.getField("TAX_RATE").setNumber(newTaxRate);
								record.getField("MK_UNIT_PRICE").setNumber(newMkUnitPrice);
								record.getField("VAL").setNumber(newFnlPrice.multiply(record.getField("QTY").getNumber()));
								record.getField("TAX").setNumber(record.getField("VAL").getNumber().multiply(newTaxRate).divide(newTaxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
								record.getField("MKV").setNumber(newMkUnitPrice == null ? null : newMkUnitPrice.multiply(record.getField("QTY").getNumber()));
								record.post();
							}
						}
					}else{
						// Without BXI each row already names a product, so it is merged into
						// detailDef by PROD_CODE using the row's QTY field.
						if(detailDef.recordCount() > 0) {
							locIdx = detailDef.locate(0, "PROD_CODE", izRuleRecords[i].getField("PROD_CODE").getString(), 0); 
						}
						if(locIdx >= 0) {
							detailDef.getRecord(locIdx).getField("QTY").setNumber(detailDef.getRecord(locIdx).getField("QTY").getNumber().add(izRuleRecords[i].getField("QTY").getNumber()));
							detailDef.getRecord(locIdx).getField("VAL").setNumber(newFnlPrice.multiply(detailDef.getRecord(locIdx).getField("QTY").getNumber()));
							detailDef.getRecord(locIdx).getField("TAX").setNumber(detailDef.getRecord(locIdx).getField("VAL").getNumber().multiply(newTaxRate).divide(newTaxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
							detailDef.getRecord(locIdx).getField("MKV").setNumber(newMkUnitPrice == null ? null : newMkUnitPrice.multiply(detailDef.getRecord(locIdx).getField("QTY").getNumber()));
						}else{
							// Copies the whole row, prices included, then derives VAL, TAX and MKV
							// from FNL_PRICE, TAX_RATE, MK_UNIT_PRICE and QTY.
							Record record = detailDef.append();
							record.copyFrom(izRuleRecords[i], null);
							record.getField("VAL").setNumber(newFnlPrice.multiply(record.getField("QTY").getNumber()));
							record.getField("TAX").setNumber(record.getField("VAL").getNumber().multiply(newTaxRate).divide(newTaxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
							record.getField("MKV").setNumber(newMkUnitPrice == null ? null : newMkUnitPrice.multiply(record.getField("QTY").getNumber()));
							record.post();
						}
					}
					// 同一合同号的最后一条记录时追加主表记录
					if(i == ruleCount - 1 || izRuleRecords[i + 1].getField("IBC_NUM").getString().compareTo(newIbcNum) != 0) {
						// Sums VAL over every line in detailDef.
						val = BigDecimal.ZERO;
						
						for(int n = 0; n < detailDef.recordCount(); n ++) {
							val = val.add(detailDef.getRecord(n).getField("VAL").getNumber());
						}
						// The header is copied from the loaded contract, then given the server's
						// current time as DOC_DATE and the source number as BASE_IBC_NUM.
						Record branch = masterBean.getRecord(0);
						Record record = masterDef.append();
						record.copyFrom(branch, null);
						record.getField("DOC_DATE").setDate(now);
						record.getField("BASE_IBC_NUM").setString(baseIbcNum);
						record.post();
					}
				}
				// Deltas follow the same master, detail, detail extra, master extra order that
				// getStructure produced and add expects.
				DeltaRecordSet[] izDataFormat = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(masterDef, izDataFormat[0]);
				RecordSetHelper.saveToDeltaRecordSet(detailDef, izDataFormat[1]);
				RecordSetHelper.saveToDeltaRecordSet(detailExtraDef, izDataFormat[2]);
				RecordSetHelper.saveToDeltaRecordSet(masterExtraDef, izDataFormat[3]);
				VariantHolder ibcNumBeanHolder = new VariantHolder();
				VariantHolder exHolder = new VariantHolder();
				//入库生成合同单据
				if(!internalContractHome.add(null, izDataFormat, ibcNumBeanHolder, exHolder, errorHolder))
						throw new Exception(errorHolder.value);
				//是否一次性核对内采合同
				if(progress.equals("CK")) {
					// Because of the short-circuit, check runs only after confirm succeeds. Either
					// failure throws, and the catch marks the transaction for rollback.
					if(!internalContractHome.confirm(ibcNumBeanHolder.value, null, errorHolder) || !internalContractHome.check(ibcNumBeanHolder.value, null, errorHolder))
						throw new Exception(errorHolder.value);
				}
				//原单数据清空
				masterDef.clear();
				// detailDef must be emptied, or its PROD_CODE merging would add the next
				// contract's quantities onto this contract's lines.
				detailDef.clear();
				detailExtraDef.clear();
				masterExtraDef.clear();
			}
			// Both statements are closed once every contract has been processed.
			ps.close();
			ps1.close();
			return true;
		}catch(Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Marks the shared transaction for rollback, so a failure on any contract fails the
			// whole batch call.
			TxUnit.setRollback();
			return false;
		}finally {
			// A passkey the user already held before this call is left in place.
			if(!hasKey) sysUserPaHome.revokePasskey();
		}
	}
}
