/*
 * Reads and saves stock unit costs in STK_COST, joined with SYS_UNIT and PROD_CLS for codes and
 * names. Lookups take a unit, a cost group and a product class. Listing needs a permission and is
 * limited to the session's OWNER_ID unit. Cost lookups can fall back to a purchase price when a
 * system parameter allows it; otherwise they put a not-found message in info. Saving checks each
 * kind of change once, puts modified cost fields back to their old values and audits deletes. It
 * then passes the change set to a resolver whose adapter zeroes costs on insert and refuses to
 * delete rows with nonzero costs.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class StockCostWaiter implements StockCostHome {
    /**
     * The bundle name is the package name plus ".Res"; the only key read from it is the message
     * used when a delete is refused.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(new StringBuilder(StockCostWaiter.class.getPackage().getName()).append(".Res").toString());

    /**
     * 获取 RecordSet 结构。
     *
     * @param recordSetHolder RecordSet 容器，用于接收（或传入）DataSet 数据。
     * @return 是否返回了有效的 RecordSet 结构。
     */
    @Override
    public boolean getStructure(VariantHolder<Object> recordSetHolder, VariantHolder<String> info) {
        try {
            // An empty holder gets a new transient record set, which goes back to the caller
            // through the same holder.
            if (recordSetHolder.value == null) {
                recordSetHolder.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) recordSetHolder.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            if (rs != null) {
                // "WHERE 1 = 2" matches no rows, so the load fills the record set with the column
                // layout of selectSql and no data.
                ns.prepare(new StringBuilder(selectSql).append(" WHERE 1 = 2").toString());
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            }
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, info);
            return false;
        }
    }

    /**
     * 获取一条记录。
     *
     * @param parameter 用于限定记录的一些必要信息。
     * @param data      记录的数据，如果为 null 则只进行是否存在的判断。
     * @return 是否存在记录。
     */
    @Override
    public boolean get(Object parameter, VariantHolder<Object> data, VariantHolder<String> info)
            throws RemoteException {
        try {
            // The parameter must be an Object[] whose first three elements are BigDecimals: unit,
            // cost group and product class. Any other shape fails the cast and is rethrown as a
            // RemoteException.
            BigDecimal unitId = (BigDecimal) ((Object[]) parameter)[0];
            BigDecimal costGrpId = (BigDecimal) ((Object[]) parameter)[1];
            BigDecimal prodClsId = (BigDecimal) ((Object[]) parameter)[2];

            // A null data holder means the caller only wants to know whether the record exists; no
            // record set is filled.
            if (data != null && data.value == null) {
                data.value = new TransientRecordSet();
            }
            RecordSet rs = data != null ? (RecordSet) data.value : null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // selectSql ends with a space, so "WHERE" can be appended directly and the SQL stays
            // valid.
            ns.prepare(new StringBuilder(selectSql).append("WHERE A.UNIT_ID = :UNIT_ID AND ")
                    .append("A.COST_GRP_ID = :COST_GRP_ID AND ").append("A.PROD_CLS_ID= :PROD_CLS_ID").toString());
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("COST_GRP_ID", costGrpId);
            ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            boolean result;
            ResultSet resultSet = ns.executeQuery();
            // With a record set, every matching row is loaded and presence means a count above
            // zero; without one, only the first row is tested and the cursor is closed by hand.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(resultSet, rs);
                result = rs.recordCount() > 0;
            } else {
                result = resultSet.next();
                resultSet.close();
            }
            ns.close();
            // The not-found message fills the MSG_UNKNOWN_OBJECT sentence with the STK_COST
            // caption and the product class code looked up through ProductClassHome.
            if (!result) {
                ProductClassHome pch = WaiterFactory.getWaiter(ProductClassHome.class);
                info.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("STK_COST"), pch.getCode(prodClsId));
            }
            return result;
        } catch (Exception e) {
            // This method reports failure by throwing a RemoteException, while the other methods
            // return false with the message in info.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * 获取一个或多个记录。
     *
     * @param criteria  查询条件。
     * @param recordSet 存放结果的容器。
     * @return 是否成功。
     */
    @Override
    public boolean list(Object criteria, VariantHolder<Object> recordSet, VariantHolder<String> info)
            throws RemoteException {
        try {
            // The holder must already contain a RecordSet; it is cast and filled, never created
            // here.
            RecordSet prms = (RecordSet) recordSet.value;
            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
            // A refused STOCK_COST_VIEW check rethrows the validator's message, so the catch below
            // returns false with that text in info.
            if (!sup.validate(null, "STOCK_COST_VIEW", Global.UNKNOWN_ID, info)) {
                throw new Exception(info.value);
            }
            // Maps the client's field names to the qualified columns of selectSql, so composeSql
            // can turn criteria on, for example, UNIT_CODE into B.UNIT_CODE.
            Map<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("COST_GRP_ID", "A.COST_GRP_ID");
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "D.PROD_NAME");
            fieldMap.put("UNIT_COST", "A.UNIT_COST");
            fieldMap.put("REF_UNIT_COST", "A.REF_UNIT_COST");
            fieldMap.put("PG_VAL", "A.PG_VAL");
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The fixed condition "A.UNIT_ID = :UNIT_ID" limits the list to one unit, whatever the
            // criteria say.
            ProvideHelper.composeSql(ns, selectSql, "A.UNIT_ID = :UNIT_ID", "", "",
                    "A.PROD_CLS_ID", criteria, fieldMap);
            // The unit comes from the session's OWNER_ID topic, so a user lists only the rows of
            // the unit in that session.
            ns.setBigDecimal("UNIT_ID",
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), prms);
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, info);
            return false;
        }
    }

    /**
     * 保存所有记录。
     *
     * @param deltaRecordSet 要保存的变化记录集。
     * @return 是否保存成功。
     */
    @Override
    public boolean flush(Object deltaRecordSet, VariantHolder<Object> resultRecordSet, VariantHolder<String> info)
            throws RemoteException {
        try {
            // These flags make each permission check run at most once per flush. For example,
            // three modified rows and one deleted row cause exactly one STOCK_COST_MODIFY check
            // and one STOCK_COST_DELETE check.
            boolean addChecked = false;
            boolean modifyChecked = false;
            boolean deleteChecked = false;
            // 记录变化集校验
            DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;
            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            for (int i = 0; i < drs.recordCount(); i++) {
                // 1: 新增, 2: 修改, 3: 删除
                if (drs.getState(i) == 1 && !addChecked) {
                    if (!sup.validate(null, "STOCK_COST_ADD", Global.UNKNOWN_ID, info)) {
                        throw new Exception(info.value);
                    }
                    addChecked = true;
                }
                if (drs.getState(i) == 2) {
                    if (!modifyChecked) {
                        if (!sup.validate(null, "STOCK_COST_MODIFY", Global.UNKNOWN_ID, info)) {
                            throw new Exception(info.value);
                        }
                        modifyChecked = true;
                    }

                    // For modified rows, COST_GRP_ID, PROD_CLS_ID, UNIT_COST and PG_VAL are copied
                    // back from the old record, so client edits to them are discarded; other
                    // fields such as REF_UNIT_COST keep the edited values.
                    drs.getNewRecord(i).getField("COST_GRP_ID")
                            .setNumber(drs.getOldRecord(i).getField("COST_GRP_ID").getNumber());
                    drs.getNewRecord(i).getField("PROD_CLS_ID")
                            .setNumber(drs.getOldRecord(i).getField("PROD_CLS_ID").getNumber());
                    drs.getNewRecord(i).getField("UNIT_COST")
                            .setNumber(drs.getOldRecord(i).getField("UNIT_COST").getNumber());
                    drs.getNewRecord(i).getField("PG_VAL").setNumber(drs.getOldRecord(i).getField("PG_VAL").getNumber());
                }
                if (drs.getState(i) == 3) {
                    if (!deleteChecked) {
                        if (!sup.validate(null, "STOCK_COST_DELETE", Global.UNKNOWN_ID, info)) {
                            throw new Exception(info.value);
                        }
                        deleteChecked = true;
                    }
                    // The audit entry uses the unit code and product class code and is written
                    // inside this checking loop, before the resolver runs the adapter's delete
                    // check.
                    sah.audit(null, "STOCK_COST_DELETE", new Object[] {
                            drs.getNewRecord(i).getField("UNIT_CODE").getString(),
                            drs.getNewRecord(i).getField("PROD_CLS_CODE").getString() });
                }
            }
            // The resolver writes the change set into STK_COST on the transaction's connection and
            // calls StockCostAdapter before inserts and deletes.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.listener = new StockCostAdapter();
            rh.table = "STK_COST";
            rh.option = 1;
            // UNIT_ID is listed as omitted and is given an initial value from the session's
            // OWNER_ID, the same unit that list filters on.
            rh.omitFields = new String[] { "UNIT_ID" };
            Map<String, Object> initValues = new HashMap<String, Object>();
            initValues.put("UNIT_ID",
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            rh.initValues = initValues;
            rh.save(drs);
            // After the save, the changes are copied into a new DeltaRecordSet and returned to the
            // caller through resultRecordSet.
            DeltaRecordSet srs = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(drs, srs);
            resultRecordSet.value = srs;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, info);
            // Any failure, including a refused permission or a refused delete, marks the
            // transaction unit for rollback and returns false with the message in info.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 获取当前用户管辖单位的产品单位成本。
     *
     * @param costGrpId 成本组ID，可为null。
     * @param prodClsId 库存产品类ID。
     * @param stockCost 库存产品的单位成本。
     * @return 是否找到产品单位成本。
     */
    @Override
    public boolean getSelf(BigDecimal costGrpId, BigDecimal prodClsId, VariantHolder<BigDecimal> stockCost,
            VariantHolder<String> info) throws RemoteException {
        // The unit is the session's OWNER_ID topic; everything else is delegated to getByUnit.
        return getByUnit(
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), costGrpId,
                prodClsId, stockCost, info);
    }

    /**
     * 获取指定单位的产品单位成本。
     *
     * @param unitId    单位ID。
     * @param costGrpId 成本组ID，可为null。
     * @param prodClsId 库存产品类ID。
     * @param stockCost 库存产品的单位成本。
     * @return 是否找到产品单位成本。
     */
    @Override
    public boolean getByUnit(BigDecimal unitId, BigDecimal costGrpId, BigDecimal prodClsId,
            VariantHolder<BigDecimal> stockCost, VariantHolder<String> info) throws RemoteException {
        try {
            // A null cost group means the global group, so the overloads without a group read the
            // rows stored under Global.GLOBAL_ID.
            if (costGrpId == null) {
                costGrpId = Global.GLOBAL_ID;
            }
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Only UNIT_COST is selected, and only the first matching row is used.
            ns.prepare("SELECT UNIT_COST FROM STK_COST WHERE UNIT_ID = :UNIT_ID AND "
                    + "COST_GRP_ID = :COST_GRP_ID AND PROD_CLS_ID = :PROD_CLS_ID");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("COST_GRP_ID", costGrpId);
            ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            ResultSet rs = ns.executeQuery();
            boolean result = rs.next();
            if (result) {
                stockCost.value = rs.getBigDecimal("UNIT_COST");
            }
            rs.close();
            ns.close();
            // If no row exists and PURCHASE_PRICE_AS_INITIAL_UNIT_COST is true for the requested
            // unit (the unit is passed as OWNER_ID), the "SP" purchase price of the global group
            // is used and its finalPrice becomes the cost.
            if (!result) {
                SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("OWNER_ID", unitId);
                if (BoolStr.getBoolean(sph.getValueByEnv("PURCHASE_PRICE_AS_INITIAL_UNIT_COST", param))) {
                    PurchasePriceHome pph = WaiterFactory.getWaiter(PurchasePriceHome.class);
                    VariantHolder<Object> priceValue = new VariantHolder<Object>();
                    // If the price lookup also finds nothing, result stays false and any text it
                    // left in info is replaced by the not-found message below.
                    if (pph.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId, (VariantHolder) priceValue, info)) {
                        stockCost.value = ((PriceValue) priceValue.value).finalPrice;
                        result = true;
                    }
                }
            }
            if (!result) {
                ProductClassHome pch = WaiterFactory.getWaiter(ProductClassHome.class);
                info.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("STK_COST"), pch.getCode(prodClsId));
            }
            return result;
        } catch (Exception e) {
            // Exceptions here do not propagate: they are formatted into info and the lookup
            // reports false, just like a missing cost.
            ExceptionFormat.format(e, info);
            return false;
        }
    }

    /**
     * 获取当前用户管辖单位的缺省成本组产品单位成本。
     *
     * @param prodClsId 库存产品类ID。
     * @param stockCost 库存产品的单位成本。
     * @return 是否找到产品单位成本。
     */
    @Override
    public boolean getSelf(BigDecimal prodClsId, VariantHolder<BigDecimal> stockCost, VariantHolder<String> info)
            throws RemoteException {
        // Passing a null group makes getByUnit use Global.GLOBAL_ID.
        return getSelf(null, prodClsId, stockCost, info);
    }

    /**
     * 获取指定单位的缺省成本组产品单位成本。
     *
     * @param unitId    单位ID。
     * @param prodClsId 库存产品类ID。
     * @param stockCost 库存产品的单位成本。
     * @return 是否找到产品单位成本。
     */
    @Override
    public boolean getByUnit(BigDecimal unitId, BigDecimal prodClsId, VariantHolder<BigDecimal> stockCost,
            VariantHolder<String> info) throws RemoteException {
        // The null group becomes Global.GLOBAL_ID inside the four-argument getByUnit.
        return getByUnit(unitId, null, prodClsId, stockCost, info);
    }

    /**
     * The resolver calls these hooks for each inserted or deleted record while flush saves the
     * change set.
     */
    private class StockCostAdapter extends ResolveAdapter {

        public StockCostAdapter() throws Exception {
            super();
        }

        /**
         * 记录插入前回调，将单位成本和 PG_VAL 置零。
         *
         * @param currentRecord 当前记录。
         * @return 始终为 false。
         */
        @Override
        public boolean beforeInsert(Record currentRecord) throws DataException {
            // New rows always start with zero UNIT_COST and PG_VAL, whatever values the client
            // sent.
            currentRecord.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
            currentRecord.getField("PG_VAL").setNumber(BigDecimal.ZERO);
            return false;
        }

        /**
         * 记录删除前回调，单位成本或 PG_VAL 不为零时拒绝删除。
         *
         * @param currentRecord 当前记录。
         * @return 始终为 false。
         */
        @Override
        public boolean beforeDelete(Record currentRecord) {
            try {
                // A delete is allowed only when both values are zero. For example, UNIT_COST 0 and
                // PG_VAL 5 is refused.
                if (currentRecord.getField("UNIT_COST").getNumber().compareTo(BigDecimal.ZERO) != 0
                        || currentRecord.getField("PG_VAL").getNumber().compareTo(BigDecimal.ZERO) != 0) {
                    throw new DataException(messages.getString("MSG_STK_COST_CAN_NOT_BE_DELETED"));
                }
                return false;
            } catch (Exception e) {
                // DataException is thrown here without a throws clause, so it is unchecked. Any
                // failure, including the refusal above, leaves the resolver as a DataException
                // with the same message and ends in flush's catch.
                throw new DataException(e.getMessage());
            }
        }
    }

    /**
     * Inner joins drop stock cost rows whose unit or product class has no match in SYS_UNIT or
     * PROD_CLS. The trailing space lets callers append a WHERE clause directly.
     */
    private static final String selectSql =
            new StringBuilder(
                    "SELECT  A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME,  A.COST_GRP_ID, A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, A.UNIT_COST, A.REF_UNIT_COST, A.PG_VAL ")
                    .append(" FROM ((STK_COST A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) ")
                    .append(" INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) ").toString();
}
