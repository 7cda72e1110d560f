/*
 * Reads, saves and redistributes fair expectation rows of table TFR_IBE. Each row is keyed by a
 * project number (TFR_NUM), a shop and the four dimensions product category, gender, season and
 * market grade, and carries company-side and shop-side kinds, quantity, value, price and ratio
 * figures. list joins each row to its shop's unit name and owner-specific unit number, limited to
 * the session's owner. flush checks the add, modify and delete rights once each, writes a delta
 * record set into TFR_IBE under the given project number and audits deletions. split queries
 * through list the detail rows beneath each summary row at the level named by a system parameter,
 * spreads the summary's shop value over them by their shop ratios and saves them through flush;
 * every method reports failure by returning false with the text in errorMsg.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairExpectionHome;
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
import java.util.Map;
import java.util.ResourceBundle;

/*
 * 内部接口: 内交会预期数据义务员
 * 1、数据表: TFR_IBE: 内交会预期数据
 */

public class InternalFairExpectionWaiter implements InternalFairExpectionHome {
	// 内交会预期数据SELECT语句: for list方法
	private static final String SELECT_SQL =
		 "SELECT A.TFR_NUM, A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, "
		+"A.PROD_CAT_ID, A.GENDER, A.SEASON, A.MKT_GRD, A.COMP_KINDS, A.COMP_QTY, A.COMP_VAL, A.COMP_PRICE, A.COMP_RTO, "
		+"A.SHOP_KINDS, A.SHOP_QTY, A.SHOP_VAL, A.SHOP_PRICE, A.SHOP_RTO "
                + "FROM (((TFR_IBE A LEFT OUTER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) "
                + "LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) "
                + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.SHOP_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) ";
	/**
	 * Messages come from the Res bundle in this class's package, and split reads
	 * MSG_INCOMPLETE_RATIO from it. The bundle is loaded once when the class is initialized, so a
	 * missing bundle fails class loading rather than a single call.
	 */
	private static final ResourceBundle message = ResourceBundle
			.getBundle(InternalFairExpectionWaiter.class.getPackage().getName()+".Res");

	/*
	 * 返回指定参展项目的内交会预期数据
	 */
	public boolean list(String tfrNum, Object filter,
			VariantHolder<Object> records, VariantHolder<String> errorMsg)
			throws RemoteException {
		// The holder must already carry a RecordSet, which is filled in place rather than
		// replaced. Any failure below, including a refused right, ends in the catch and returns
		// false.
		try {
                    // 检查角色选项
                    AttributeJudger.checkEnabled("INTERNAL-BUSIINESS.FAIR");
                    // 取参数
                    RecordSet rs = (RecordSet) records.value;
                    // 准备数据库操作
                    NamedStatement nst = new NamedStatement(TxUnit
				.getConnection());
                    // Each key is a result field name paired with the qualified column it is read
                    // from in SELECT_SQL, and the map goes to composeSql together with the
                    // caller's filter. split builds its filter on SHOP_ID, PROD_CAT_ID, GENDER,
                    // SEASON and MKT_GRD, all listed here.
                    Map keyMap = new HashMap();
                    keyMap.put("SHOP_ID", "A.SHOP_ID");
                    keyMap.put("SHOP_NUM", "D.UNIT_NUM");
                    keyMap.put("SHOP_NAME", "C.UNIT_NAME");
                    keyMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
                    keyMap.put("GENDER", "A.GENDER");
                    keyMap.put("SEASON", "A.SEASON");
                    keyMap.put("MKT_GRD", "A.MKT_GRD");
                    keyMap.put("COMP_KINDS", "A.COMP_KINDS");
                    keyMap.put("COMP_QTY", "A.COMP_QTY");
                    keyMap.put("COMP_VAL", "A.COMP_VAL");
                    keyMap.put("COMP_PRICE", "A.COMP_PRICE");
                    keyMap.put("COMP_RTO", "A.COMP_RTO");
                    keyMap.put("SHOP_KINDS", "A.SHOP_KINDS");
                    keyMap.put("SHOP_QTY", "A.SHOP_QTY");
                    keyMap.put("SHOP_VAL", "A.SHOP_VAL");
                    keyMap.put("SHOP_PRICE", "A.SHOP_PRICE");
                    keyMap.put("SHOP_RTO", "A.SHOP_RTO");
                    // 检查权限
                    SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
                    // On refusal the validator's message is rethrown, so the catch reports it
                    // through errorMsg before any SQL is composed.
                    if (!sysUserPa.validate(null, "INTERNAL_FAIR_EXPECTATION_VIEW", Global.UNKNOWN_ID, errorMsg)) {
                        throw new Exception(errorMsg.value);
                    }
                    // 生成SQL语句
                    ProvideHelper.composeSql(
                        nst, 
                        SELECT_SQL,
                        "A.TFR_NUM = :TFR_NUM AND D.OWNER_ID = :OWNER_ID", 
                        "", 
                        "", 
                        "D.UNIT_NUM",
                        filter,
                        keyMap
                    );
                    // 指定参数
                    nst.setString("TFR_NUM", tfrNum);
                    // The OWNER_ID topic of the session context must be a BigDecimal. Because the
                    // WHERE clause tests D.OWNER_ID, rows whose shop has no SYS_UNIT_OWNER entry
                    // for this owner drop out even though D is outer-joined.
                    nst.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
                    // 查询数据
                    RecordSetHelper.loadFromResultSet(nst.executeQuery(), rs);
                    // 清理现场
                    nst.close();

                    return true;
		} catch (Exception e) {
			// list does not mark the transaction for rollback, unlike flush and split.
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}

	/*
	 * 保存指定参展项目的内交会预期数据
	 */
	public boolean flush(String tfrNum, Object records,
			VariantHolder<Object> changedRecords, VariantHolder<String> errorMsg)
			throws RemoteException {
		// records must be a DeltaRecordSet, or the cast below throws and the method returns false.
		try {
                    // 权限检查标志
                    boolean checkAddFlag = false;
                    boolean checkModifyFlag = false;
                    boolean checkDeleteFlag = false;
                    // 取参数
                    DeltaRecordSet drs = (DeltaRecordSet) records;
                    // 检查权限
                    SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
                    // Each right is validated at most once per call: state 1 rows need the ADD
                    // right, state 2 rows need MODIFY and state 3 rows need DELETE. The first
                    // refused right aborts the flush before anything is written, and an empty set
                    // checks nothing.
                    for (int i = 0; i < drs.recordCount(); i++) {
                        // 增加
						if (drs.getState(i) == 1
								&& checkAddFlag == false) {
                            // 验证权限
                            if (!sysUserPa.validate(null, "INTERNAL_FAIR_EXPECTATION_ADD", Global.UNKNOWN_ID, errorMsg)) {
                                throw new Exception(errorMsg.value);
                            }
                            // 修改标志
				checkAddFlag = true;
                        }

                        // 修改
						if (drs.getState(i) == 2
								&& checkModifyFlag == false) {
                            // 验证权限
                            if (!sysUserPa.validate(null, "INTERNAL_FAIR_EXPECTATION_MODIFY", Global.UNKNOWN_ID, errorMsg)) {
                                throw new Exception(errorMsg.value);
                            }
                            // 修改标志
				checkModifyFlag = true;
                        }

                        // 删除
						if (drs.getState(i) == 3
								&& checkDeleteFlag == false) {
                            // 验证权限
                            if (!sysUserPa.validate(null, "INTERNAL_FAIR_EXPECTATION_DELETE", Global.UNKNOWN_ID, errorMsg)) {
                                throw new Exception(errorMsg.value);
                            }
                            // 修改标志
				checkDeleteFlag = true;
			}

                        // Once all three rights are confirmed, no later row can trigger another
                        // check, so the scan stops early. With only adds and modifies present, it
                        // runs to the end.
                        if (checkAddFlag != false && checkModifyFlag != false && checkDeleteFlag != false) {
                            break;
                        }
                    }

                    // 数据合并
                    ResolveHelper resolveHelper = new ResolveHelper();
                    // The save goes to TFR_IBE on the transaction's connection, with TFR_NUM =
                    // tfrNum given as the foreign key value and no child tables.
                    resolveHelper.db = TxUnit.getConnection();
                    resolveHelper.table = "TFR_IBE";
                    resolveHelper.childTables = null;
                    Map keyValues = new HashMap();
                    keyValues.put("TFR_NUM", tfrNum);
                    resolveHelper.foreignKeyValues = keyValues;
                    resolveHelper.option = 1;
                    // drs and records refer to the same DeltaRecordSet, so this cast yields the
                    // object already checked above.
                    resolveHelper.save(((DeltaRecordSet) records));

                    // 返回变化
                    DeltaRecordSet result = new DeltaRecordSet();
                    // The changes are copied from drs into a new DeltaRecordSet, which is returned
                    // to the caller through changedRecords.
                    RecordSetHelper.saveToDeltaRecordSet(drs, result);
                    changedRecords.value = result;

                    // 审计
                    SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);
                    // Only deletions are audited, with one audit call per deleted row. Each call
                    // passes the project number followed by the row's SHOP_NUM, PROD_CAT_ID,
                    // GENDER, SEASON and MKT_GRD as strings; adds and modifies write no audit
                    // entry.
                    for (int i = 0; i < drs.recordCount(); i++) {
                        // 删除
						if (drs.getState(i) == 3) {
                            sysAudit.audit(
                                null,
                                "INTERNAL_FAIR_EXPECTATION_DELETE",
                                new Object[]{
                                    tfrNum,
                                    drs.getNewRecord(i).getField("SHOP_NUM").getString(),
                                    drs.getNewRecord(i).getField("PROD_CAT_ID").getString(),
                                    drs.getNewRecord(i).getField("GENDER").getString(),
                                    drs.getNewRecord(i).getField("SEASON").getString(),
                                    drs.getNewRecord(i).getField("MKT_GRD").getString()
                                }
                            );
                        }
                    }

                    return true;
		} catch (Exception e) {
			// Any failure, whether a refused right, a save error or an audit error, marks the
			// transaction for rollback before false is returned.
			ExceptionFormat.format(e, errorMsg);
                    // 回滚事务
                    TxUnit.setRollback();

                    return false;
		}
	}

    /*
     * 自动分解商场数量与金额
     * 处理规则：以需要分解的级别为准
     */
    public boolean split(String tfrNum, Object records, VariantHolder<String> errorMsg)
		throws RemoteException {
        try {
            // 分解规则
            String rule = WaiterFactory.getWaiter(SysParameterHome.class).getValue("TRADE_FAIR_EXPECTATION_SPLIT_RULE");
			// The rule has the form LEVEL=KEY;KEY, for example SEASON=SHOP_VAL. The part before
			// the first '=' names the dimension to split into, and the rest lists the fields to
			// split. A rule without '=' makes indexOf return -1, so substring throws and the call
			// returns false.
			String splitLevel = rule.substring(0, rule.indexOf("="));
			String splitKeys = rule.substring(rule.indexOf("=") + 1);
            // 准备分解字段
            ArrayList<String> stringList = new ArrayList<String>();
            // An empty key list leaves stringList empty: details are still queried and their
            // ratios checked, but nothing is changed or saved.
            if (splitKeys.length() > 0) {
				for (String key : splitKeys.split(";")) {
                    stringList.add(key);
                }
            }

            // 遍历数据
            RecordSet rs = (RecordSet) records;
			// Summary rows whose SHOP_VAL is zero are skipped with no query or ratio check. Each
			// other row is split and saved on its own, so a failure on a later row stops the loop
			// and marks the same transaction for rollback.
			for (int i = 0, c = rs.recordCount(); i < c; i++) {
                // 关键字
                BigDecimal shopId = rs.getRecord(i).getField("SHOP_ID").getNumber();
                // The split level itself is set to '*' so that it is not matched exactly below,
                // while the other dimensions keep the summary row's values. A level name other
                // than these four leaves all four taken from the row.
                String prodCatId = splitLevel.equals("PROD_CAT_ID") ? "*" : rs.getRecord(i).getField("PROD_CAT_ID").getString();
                String gender = splitLevel.equals("GENDER") ? "*" : rs.getRecord(i).getField("GENDER").getString();
                String season = splitLevel.equals("SEASON") ? "*" : rs.getRecord(i).getField("SEASON").getString();
                String mktGrd = splitLevel.equals("MKT_GRD") ? "*" : rs.getRecord(i).getField("MKT_GRD").getString();
                // 被分解金额
                BigDecimal values = rs.getRecord(i).getField("SHOP_VAL").getNumber();

                // 需要分解的金额不为零
                if (values.compareTo(BigDecimal.ZERO) != 0) {
                    // 条件
                    ConditionTree tree = new ConditionTree();
                    // The AND selects the detail rows under the summary row: same shop, split
                    // level not '*', and each other dimension equal unless the summary row holds
                    // '*' there. For example, rule SEASON=SHOP_VAL with row SHOP_ID 5, PROD_CAT_ID
                    // A, GENDER *, MKT_GRD H gives SHOP_ID = 5 AND SEASON != '*' AND PROD_CAT_ID =
                    // 'A' AND MKT_GRD = 'H'.
                    tree.setRoot(new ConditionJointNode("AND"));
                    // 商场=
                    ConditionLeafNode node1 = new ConditionLeafNode("SHOP_ID", 1, "=");
                    node1.setNumber(shopId);
                    tree.addChildLast(tree.getRoot(), node1);
                    // 分解字段!=*
                    ConditionLeafNode node2 = new ConditionLeafNode(splitLevel, 22, "!=");
                    node2.setString("*");
                    tree.addChildLast(tree.getRoot(), node2);
                    // 品类
                    if (!prodCatId.equals("*")) {
                        ConditionLeafNode node4 = new ConditionLeafNode("PROD_CAT_ID", 22, "=");
                        node4.setString(prodCatId);
                        tree.addChildLast(tree.getRoot(), node4);
                    }
                    // 性别
                    if (!gender.equals("*")) {
                        ConditionLeafNode node4 = new ConditionLeafNode("GENDER", 22, "=");
                        node4.setString(gender);
                        tree.addChildLast(tree.getRoot(), node4);
                    }
                    // 季节
                    if (!season.equals("*")) {
                        ConditionLeafNode node4 = new ConditionLeafNode("SEASON", 22, "=");
                        node4.setString(season);
                        tree.addChildLast(tree.getRoot(), node4);
                    }
                    // 档次
                    if (!mktGrd.equals("*")) {
                        ConditionLeafNode node4 = new ConditionLeafNode("MKT_GRD", 22, "=");
                        node4.setString(mktGrd);
                        tree.addChildLast(tree.getRoot(), node4);
                    }
                    // 过滤条件
                    Map filter = new HashMap();
                    // The condition tree reaches list wrapped in a map under the key filter, and
                    // list passes it to composeSql together with its key map.
                    filter.put("filter", tree);
                    // 数据存储容器
                    VariantHolder result = new VariantHolder();
                    // list fills this TransientRecordSet in place, so it must exist before the
                    // call.
                    result.value = new TransientRecordSet();
                    // 义务员
                    InternalFairExpectionHome internalFairExpection = WaiterFactory.getWaiter(InternalFairExpectionHome.class);
                    // 查询数据
                    if (!internalFairExpection.list(tfrNum, filter, result, errorMsg)) {
                        // Because list checks the view right and restricts rows to the session's
                        // owner, a caller without that right fails the split here.
                        throw new Exception(errorMsg.value);
                    }
                    // 用于分解的数据
                    RecordSet result1 = (RecordSet) result.value;
                    // 总比例：比例累加必须为1
                    BigDecimal sumRto = BigDecimal.ZERO;
                    // Ratios of all matched details, zero or not, are summed and compared with
                    // exactly one. compareTo ignores scale, so 0.30 + 0.70 = 1.00 passes, while
                    // 0.33 + 0.33 + 0.33 = 0.99 fails with MSG_INCOMPLETE_RATIO. A summary with no
                    // detail rows sums to zero and also fails.
                    for (int ii = 0, cc = result1.recordCount(); ii < cc; ii++) {
                        sumRto = sumRto.add(result1.getRecord(ii).getField("SHOP_RTO").getNumber());
                    }
                    if (sumRto.compareTo(BigDecimal.ONE) != 0) {
                        throw new IllogicException(message.getString("MSG_INCOMPLETE_RATIO"));
                    }

                    // 标记
                    boolean flag = false;
                    // 重新分解商场的数量和金额
                    for (int ii = 0, cc = result1.recordCount(); ii < cc; ii++) {
                        // 比例不为零
                        BigDecimal atRto = result1.getRecord(ii).getField("SHOP_RTO").getNumber();
                        // Details with a zero ratio keep their stored value and quantity. For the
                        // others, when SHOP_VAL is among the keys, the value becomes ratio times
                        // the summary value, for example 0.25 * 1000 = 250. The quantity is
                        // recomputed only when SHOP_PRICE is nonzero; otherwise the old quantity
                        // stays.
                        if (atRto.compareTo(BigDecimal.ZERO) != 0) {
                            // 要求按金额分解
                            if (stringList.contains("SHOP_VAL")) {
                                // 金额
                                result1.getRecord(ii).getField("SHOP_VAL").setNumber(atRto.multiply(values));
                                // 数量
                                if (result1.getRecord(ii).getField("SHOP_PRICE").getNumber().compareTo(BigDecimal.ZERO) != 0) {
                                    // Quantity is the share of value divided by price, for example
                                    // 0.25 * 1000 / 50 = 5. The quotient is rounded to DECIMAL128
                                    // precision, so one that does not terminate, such as 100 / 3,
                                    // still yields a value.
                                    result1.getRecord(ii).getField("SHOP_QTY").setNumber(atRto.multiply(values).divide(result1.getRecord(ii).getField("SHOP_PRICE").getNumber(), MathContext.DECIMAL128));
                                }
                                // Each edited record is posted before the next one is edited, and
                                // flag records that at least one detail changed, so a save is
                                // needed.
                                result1.post();

                                // 标志修改
                                flag = true;
                            }
                        }
                    }

                    // 需要保存修改后的DeltaRecordSet
                    if (flag) {
                        // 组装保存数据
                        DeltaRecordSet dataSet = new DeltaRecordSet(((RecordSet) result.value).getFormat());
                        // The delta takes the queried set's format and is filled from its records,
                        // then saved through flush. flush checks the add, modify and delete rights
                        // for whatever row states it finds, and marks rollback itself on failure.
                        // The changes it returns go into a new holder and are not used.
                        RecordSetHelper.saveToDeltaRecordSet(((RecordSet) result.value), dataSet);
                        if (!internalFairExpection.flush(tfrNum, dataSet, new VariantHolder(), errorMsg)) {
                            throw new Exception(errorMsg.value);
                        }
                    }
                }
            }

            // Reached only when every summary row was either skipped or split and saved.
            return true;
        } catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			// 回滚事务
			TxUnit.setRollback();

			return false;
		}
    }

}
