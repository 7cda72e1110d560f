/*
 * Serves trade-fair expectation rows of two kinds, chosen by the type argument: "PS" rows in
 * TFR_PSE keyed by vendee and "IB" rows in TFR_IBE keyed by shop. list checks the view permission
 * and runs a filtered query limited to the session owner and the given fair number. flush checks
 * the add, modify and delete permissions for the row states present, saves the delta set and
 * audits deletions. split reads a split rule from a system parameter. For each input row with a
 * nonzero value, it lists the sibling rows that share its other attributes, checks that their
 * ratios sum to one, spreads the value by ratio when the rule names a value column, and saves the
 * rows through flush.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairExpectionHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesFairExpectionWaiter implements SalesFairExpectionHome {
	/**
	 * The inner query joins each expectation row to its fair to expose VENDER_ID, which list's
	 * fixed condition filters on. The outer joins add the shop number and name and still keep rows
	 * with no matching shop or unit record. The SHOP_NUM and SHOP_NAME aliases match keys in
	 * list's field map.
	 */
	private static final String IB_BASE_SQL = "SELECT"
		+ " A.SHOP_ID,"
		+ " K.UNIT_NUM AS SHOP_NUM,"
		+ " N.UNIT_NAME AS SHOP_NAME,"
		+ " A.PROD_CAT_ID,"
		+ " A.GENDER,"
		+ " A.SEASON,"
		+ " A.MKT_GRD,"
		+ " A.COMP_KINDS,"
		+ " A.COMP_QTY,"
		+ " A.COMP_VAL,"
		+ " A.COMP_PRICE,"
		+ " A.COMP_RTO,"
		+ " A.SHOP_KINDS,"
		+ " A.SHOP_QTY,"
		+ " A.SHOP_VAL,"
		+ " A.SHOP_PRICE,"
		+ " A.SHOP_RTO"
		+ " FROM"
		+ " (((("
		+ "SELECT A.*, C.VENDER_ID FROM TFR_IBE A INNER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) A"
		+ " LEFT OUTER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID))"
		+ " LEFT OUTER JOIN SYS_UNIT N ON (A.SHOP_ID = N.UNIT_ID))"
		+ " LEFT OUTER JOIN SYS_UNIT_OWNER K ON (B.SHOP_ID = K.UNIT_ID AND B.OWNER_ID = K.OWNER_ID))"
		+ " ";

	/**
	 * Same shape as the IB query, but over TFR_PSE and VENDEE with vendee columns, and with
	 * DISTINCT applied to the selected columns.
	 */
	private static final String PS_BASE_SQL = "SELECT DISTINCT"
		+ " A.VENDEE_ID,"
		+ " K.UNIT_NUM AS VENDEE_NUM,"
		+ " N.UNIT_NAME AS VENDEE_NAME,"
		+ " A.PROD_CAT_ID,"
		+ " A.GENDER,"
		+ " A.SEASON,"
		+ " A.MKT_GRD,"
		+ " A.VDR_KINDS,"
		+ " A.VDR_QTY,"
		+ " A.VDR_VAL,"
		+ " A.VDR_PRICE,"
		+ " A.VDR_RTO,"
		+ " A.VDE_KINDS,"
		+ " A.VDE_QTY,"
		+ " A.VDE_VAL,"
		+ " A.VDE_PRICE,"
		+ " A.VDE_RTO"
		+ " FROM"
		+ " (((("
		+ "SELECT A.*, C.VENDER_ID FROM TFR_PSE A INNER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) A"
		+ " LEFT OUTER JOIN VENDEE B ON (A.VENDEE_ID = B.VENDEE_ID))"
		+ " LEFT OUTER JOIN SYS_UNIT N ON (A.VENDEE_ID = N.UNIT_ID))"
		+ " LEFT OUTER JOIN SYS_UNIT_OWNER K ON (B.VENDEE_ID = K.UNIT_ID AND B.OWNER_ID = K.OWNER_ID))"
		+ " ";

	/**
	 * Messages come from a bundle named Res in this package; split reads MSG_INCOMPLETE_RATIO from
	 * it.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
			SalesFairExpectionWaiter.class.getPackage().getName() + ".Res"
		);

	public boolean flush(
		String tfrNum,
		String type,
		Object dataHolder,
		VariantHolder<Object> resultHolder,
		VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// Each flag records that the matching permission has already passed, so a set with
			// many rows in one state is validated only once per state.
			boolean canInsertPS = false;
			boolean canUpdatePS = false;
			boolean canDeletePS = false;
			DeltaRecordSet data = (DeltaRecordSet) dataHolder;
			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Scans row states before anything is saved, so a refused permission stops the whole
			// flush with nothing written.
			for (int i = 0; i < data.recordCount(); i ++) {
				// state 1: inserted
				if (data.getState(i) == 1
						&& !canInsertPS) {
					if (!sysUserPaWaiter.validate(null, "SALES_FAIR_EXPECTATION_ADD", Global.UNKNOWN_ID, errorHolder)) {
						throw new Exception(
								errorHolder.value);
					}
					canInsertPS = true;
				}
				// state 2: modified
				if (data.getState(i) == 2
						&& !canUpdatePS) {
					if (!sysUserPaWaiter.validate(null, "SALES_FAIR_EXPECTATION_MODIFY", Global.UNKNOWN_ID, errorHolder)) {
						throw new Exception(
								errorHolder.value);
					}
					canUpdatePS = true;
				}
				// state 3: deleted
				if (data.getState(i) == 3
						&& !canDeletePS) {
					if (!sysUserPaWaiter.validate(null, "SALES_FAIR_EXPECTATION_DELETE", Global.UNKNOWN_ID, errorHolder)) {
						throw new Exception(
								errorHolder.value);
					}
					canDeletePS = true;
				}
				// Once all three permissions have passed, no later row can need another check, so
				// the scan stops early.
				if (canInsertPS && canUpdatePS && canDeletePS) {
					break;
				}
			}
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			// Only PS and IB select a target table.
			if(type.equals("PS")){
				helper.table = "TFR_PSE";
			}else if(type.equals("IB")){
				helper.table = "TFR_IBE";
			}
			helper.childTables = null;
			// The fair number is handed to the helper as the foreign key value for the rows being
			// saved.
			HashMap map = new HashMap();
			map.put("TFR_NUM", tfrNum);
			helper.foreignKeyValues = map;
			helper.option = 1;
			helper.save((DeltaRecordSet) dataHolder);
			// The result is a new DeltaRecordSet filled from data after the save has run.
			DeltaRecordSet savedData = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(data, savedData);
			resultHolder.value = savedData;
			SysAuditHome sysAuditWaiter = WaiterFactory.getWaiter(SysAuditHome.class);
			// Only deleted rows are audited. Each audit carries the fair number, the session
			// OWNER_CODE and four attribute fields read from the row's new record.
			for (int i = 0; i < data.recordCount(); i ++) {
				if (data.getState(i) == 3) {
					//delete trade fair expectation
					sysAuditWaiter.audit(null,"SALES_FAIR_EXPECTATION_DELETE", new Object[]{
							tfrNum ,
							WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
							data.getNewRecord(i).getField("PROD_CAT_ID").getString(),
							data.getNewRecord(i).getField("GENDER").getString(),
							data.getNewRecord(i).getField("SEASON").getString(),
							data.getNewRecord(i).getField("MKT_GRD").getString()});
				}
			}
			return true;
		} catch (Exception e) {
			// Any failure, including a refused permission, is formatted into errorHolder and the
			// transaction is marked for rollback; the method returns false rather than throwing.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean list(
		String tfrNum,
		String type,
		Object conditionHolder,
		VariantHolder<Object> resultHolder,
		VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The SALES.FAIR attribute check runs before the permission check and the query.
			AttributeJudger.checkEnabled("SALES.FAIR");
			// Rows are loaded into the RecordSet the caller placed in resultHolder, so the caller
			// must supply one; split passes a TransientRecordSet.
			RecordSet resultSet = (RecordSet) resultHolder.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Maps field names used in conditions to SQL columns. Ratio fields are exposed as
			// names ending in _RATIO, while the columns end in _RTO. Vendee and shop keys share
			// K.UNIT_NUM and N.UNIT_NAME because each query has only one of them.
			HashMap map = new HashMap();
			map.put("TFR_NUM", "A.TFR_NUM");
			map.put("TFR_NAME", "C.TFR_NAME");
			map.put("VENDEE_ID", "A.VENDEE_ID");
			map.put("VENDEE_NUM", "K.UNIT_NUM");
			map.put("VENDEE_NAME", "N.UNIT_NAME");
			map.put("SHOP_ID", "A.SHOP_ID");
			map.put("SHOP_NUM", "K.UNIT_NUM");
			map.put("SHOP_NAME", "N.UNIT_NAME");
			map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
			map.put("GENDER", "A.GENDER");
			map.put("SEASON", "A.SEASON");
			map.put("MKT_GRD", "A.MKT_GRD");
			map.put("COMP_KINDS", "A.COMP_KINDS");
			map.put("COMP_QTY", "A.COMP_QTY");
			map.put("COMP_VAL", "A.COMP_VAL");
			map.put("COMP_PRICE", "A.COMP_PRICE");
			map.put("COMP_RATIO", "A.COMP_RTO");
			map.put("SHOP_KINDS", "A.SHOP_KINDS");
			map.put("SHOP_QTY", "A.SHOP_QTY");
			map.put("SHOP_VAL", "A.SHOP_VAL");
			map.put("SHOP_PRICE", "A.SHOP_PRICE");
			map.put("SHOP_RATIO", "A.SHOP_RTO");
			map.put("VDR_KINDS", "A.VDR_KINDS");
			map.put("VDR_QTY", "A.VDR_QTY");
			map.put("VDR_VAL", "A.VDR_VAL");
			map.put("VDR_PRICE", "A.VDR_PRICE");
			map.put("VDR_RATIO", "A.VDR_RTO");
			map.put("VDE_KINDS", "A.VDE_KINDS");
			map.put("VDE_QTY", "A.VDE_QTY");
			map.put("VDE_VAL", "A.VDE_VAL");
			map.put("VDE_PRICE", "A.VDE_PRICE");
			map.put("VDE_RATIO", "A.VDE_RTO");
			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaWaiter.validate(null, "SALES_FAIR_EXPECTATION_VIEW", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(
						errorHolder.value);
			}
			String sqlAccessor = null;
			if (type.equals("PS")) {
				sqlAccessor = PS_BASE_SQL;
			} else if (type.equals("IB")) {
				sqlAccessor = IB_BASE_SQL;
			}
			 // The fixed clause limits rows to the session owner and this fair; conditionHolder
			 // supplies further conditions, resolved through map. The key column passed depends on
			 // type.
			 ProvideHelper.composeSql(
						statement,
						sqlAccessor,
						"A.VENDER_ID = :VENDER_ID AND A.TFR_NUM = :TFR_NUM",
						"",
						"",
						type.equals("PS") ? "A.VENDEE_ID" : "A.SHOP_ID",
						conditionHolder,
						map);
			// VENDER_ID is bound from the session's OWNER_ID, so callers see only their own
			// owner's rows.
			statement.setBigDecimal(
					"VENDER_ID",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			statement.setString("TFR_NUM", tfrNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
			statement.close();
			return true;
		} catch (Exception e) {
			// Unlike flush and split, a failed list does not mark the transaction for rollback.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}
	public boolean split(
			String tfrNum,
			String type,
			Object recordsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			SysParameterHome sysParameterWaiter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The rule has the form column=criteria. For example, "SEASON=VDR_VAL;VDR_QTY" gives
			// splitRatioBy SEASON and a list of VDR_VAL and VDR_QTY. A rule with no "=" makes
			// substring throw, which ends in a rollback.
			String splitRule = sysParameterWaiter
					.getValue("TRADE_FAIR_EXPECTATION_SPLIT_RULE");
			String splitRatioBy = splitRule
					.substring(0, splitRule.indexOf("="));
			String splitCriteria = splitRule.substring(splitRule.indexOf("=") + 1);
			ArrayList list = new ArrayList();
			// An empty criteria part leaves the list empty, so no values are redistributed and
			// nothing is flushed.
			if(splitCriteria.length()>0){
				String[] splitCriterias = splitCriteria.split(";");
				for (String splitCriteriaString : splitCriterias) {
					list.add(splitCriteriaString);
				}
			}
			RecordSet records = (RecordSet)recordsHolder;
			for (int j = 0; j < records.recordCount(); j++) {
				// The split column becomes "*" so it is left out of the equality filters below,
				// while the other three attributes must match exactly.
				String prodCatId = splitRatioBy.equals("PROD_CAT_ID") ? "*" : records.getRecord(j).getField("PROD_CAT_ID").getString(); 
				String gender = splitRatioBy.equals("GENDER") ? "*" : records.getRecord(j).getField("GENDER").getString();
				String season = splitRatioBy.equals("SEASON") ? "*" : records.getRecord(j).getField("SEASON").getString();
				String mktGrd = splitRatioBy.equals("MKT_GRD") ? "*" : records.getRecord(j).getField("MKT_GRD").getString();
				
				// For IB this holds the shop id, used as the key filter.
				BigDecimal vendeeId = type.equals("PS") ? records.getRecord(j).getField("VENDEE_ID").getNumber() : records.getRecord(j).getField("SHOP_ID").getNumber();
				BigDecimal value = type.equals("PS") ? records.getRecord(j).getField("VDR_VAL").getNumber() : records.getRecord(j).getField("COMP_VAL").getNumber();
				
				// A row with zero value has nothing to spread and is skipped.
				if (value.compareTo(BigDecimal.ZERO) != 0) {
					// Builds an AND tree: same vendee or shop, split column not "*", and equal on
					// each of the other attributes. With splitRatioBy SEASON, a row's PROD_CAT_ID,
					// GENDER and MKT_GRD must all match.
					ConditionTree conditionHolder = new ConditionTree();
					conditionHolder.setRoot(new ConditionJointNode("AND"));
					ConditionLeafNode leafNode = null;
					// operand type 1: number, 22: string
					if(type.equals("PS")){
						leafNode = new ConditionLeafNode(
								"VENDEE_ID",
								1, "=");
					}else if(type.equals("IB")){
						leafNode = new ConditionLeafNode(
								"SHOP_ID",
								1, "=");
					}
					leafNode.setNumber(vendeeId);
					conditionHolder.addChildLast(conditionHolder.getRoot(),
							leafNode);
					// Excludes rows whose split column holds "*", leaving only the sibling rows
					// that carry ratios.
					ConditionLeafNode listLeafNode = new ConditionLeafNode(
							splitRatioBy,
								22,
								"!=");
					listLeafNode.setString("*");
					conditionHolder.addChildLast(conditionHolder.getRoot(),
							listLeafNode);
					if(!prodCatId.equals("*")){
						leafNode = new ConditionLeafNode(
						"PROD_CAT_ID",
						22, "=");
						leafNode.setString(prodCatId);
						conditionHolder.addChildLast(conditionHolder.getRoot(),
								leafNode);
					}
					if(!gender.equals("*")){
						leafNode = new ConditionLeafNode(
						"GENDER",
						22, "=");
						leafNode.setString(gender);
						conditionHolder.addChildLast(conditionHolder.getRoot(),
								leafNode);
					}
					if(!season.equals("*")){
						leafNode = new ConditionLeafNode(
						"SEASON",
						22, "=");
						leafNode.setString(season);
						conditionHolder.addChildLast(conditionHolder.getRoot(),
								leafNode);
					}
					if(!mktGrd.equals("*")){
						leafNode = new ConditionLeafNode(
						"MKT_GRD",
						22, "=");
						leafNode.setString(mktGrd);
						conditionHolder.addChildLast(conditionHolder.getRoot(),
								leafNode);
					}
					HashMap map = new HashMap();
					map.put("filter", conditionHolder);

					VariantHolder resultHolder = new VariantHolder();
					resultHolder.value = new TransientRecordSet();

					SalesFairExpectionHome fairExpectionWaiterHome = WaiterFactory.getWaiter(
					SalesFairExpectionHome.class);
					if (!fairExpectionWaiterHome.list(tfrNum, type, map, resultHolder, errorHolder)) {
						throw new Exception(
								errorHolder.value);
					}

					RecordSet searchResult = (RecordSet) resultHolder.value;
					// Ratios must total exactly one under compareTo. For example, 0.3 and 0.7
					// pass, while 0.3 and 0.6 fail with MSG_INCOMPLETE_RATIO; if no rows match,
					// the total is zero and the check also fails.
					BigDecimal allRatio = BigDecimal.ZERO;
					for (int k = 0; k < searchResult.recordCount(); k++) {
						allRatio = type.equals("PS") ? allRatio.add(searchResult.getRecord(k).getField("VDR_RTO").getNumber()) : allRatio.add(searchResult.getRecord(k).getField("COMP_RTO").getNumber());
					}
					if (allRatio.compareTo(BigDecimal.ONE) != 0) {
						throw new IllogicException(
								RESOURCES.getString("MSG_INCOMPLETE_RATIO"));
					}
					boolean postFlag = false;
					for (int k = 0; k < searchResult.recordCount(); k++) {
						BigDecimal ratio = type.equals("PS") ? searchResult.getRecord(k).getField("VDR_RTO").getNumber() : searchResult.getRecord(k).getField("COMP_RTO").getNumber();
						// Rows with a zero ratio keep their stored values.
						if (ratio.compareTo(BigDecimal.ZERO) != 0) {
							// Either column name enables the value spread for both types.
							if (list.contains("VDR_VAL") || list.contains("COMP_VAL")) {
								if (type.equals("PS")) {
									// For example, a ratio of 0.3 on a value of 1000 gives 300.
									// With a price of 25, the quantity becomes 12. A quotient that
									// does not terminate is rounded to DECIMAL128 precision.
									searchResult.getRecord(k).getField("VDR_VAL").setNumber(ratio.multiply(value));
									// A zero price leaves the quantity unchanged, so no division
									// by zero occurs.
									if (searchResult.getRecord(k).getField("VDR_PRICE").getNumber().compareTo(BigDecimal.ZERO) != 0) {
										searchResult.getRecord(k).getField("VDR_QTY").setNumber(
												ratio.multiply(value).divide(searchResult.getRecord(k).getField("VDR_PRICE").getNumber(), MathContext.DECIMAL128));
									}
									searchResult.post();
									postFlag = true;
								} else if (type.equals("IB")) {
									searchResult.getRecord(k).getField("COMP_VAL").setNumber(ratio.multiply(value));
									if (searchResult.getRecord(k).getField("COMP_PRICE").getNumber().compareTo(BigDecimal.ZERO) != 0) {
										searchResult.getRecord(k).getField("COMP_QTY").setNumber(
												ratio.multiply(value).divide(searchResult.getRecord(k).getField("COMP_PRICE").getNumber(), MathContext.DECIMAL128));
									}
									searchResult.post();
									postFlag = true;
								}
							}
						}
					}
					if (postFlag) {//only when any records data changed
						// The edited rows are turned into a delta set so flush can save them and
						// check permissions for whatever states they carry.
						DeltaRecordSet data = new DeltaRecordSet(
								searchResult.getFormat());
						RecordSetHelper.saveToDeltaRecordSet(searchResult, data);
						if (!fairExpectionWaiterHome.flush(tfrNum, type,data, new VariantHolder(),
								errorHolder)) {
							throw new Exception(
									errorHolder.value);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			// A failure in any row rolls back the whole transaction, including flushes already
			// made for earlier rows.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
