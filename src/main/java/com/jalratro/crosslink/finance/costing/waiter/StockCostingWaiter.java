/*
 * Keeps per-cost-group, per-product-class unit costs and pending values in STK_COST and changes
 * them from stock bills, cost adjustment bills, cost amortization bills and period calculations.
 * Every public entry point runs its SQL on the current TxUnit connection through the prepare,
 * update and query helpers. On failure each fills message, marks the transaction for rollback and
 * returns false; on success it calls WedgeManager.run with its qualified name and arguments.
 * instantCalculate costs bill lines one at a time, and adjust and amortize rewrite a class's cost
 * directly. The three period methods share period, which checks the account book status before
 * moving it, so periodCalculate must run before periodUncalculate.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Stock costing of a fiscal unit's cost groups (STK_COST: per cost group and product class the
 * unit cost and the pending value, i.e. cost left without quantity), by the account book's costing
 * mode (AB_PF.COST_MODE): NON keeps no cost, FIX a fixed cost, IWM an instant weighted mean moved
 * by every receipt, PWM a period weighted mean fixed by the period calculation (AB_STATUS N ->
 * D). Unit costs have 4 decimals, values 2, as the account book carry computes them.
 */
public class StockCostingWaiter implements StockCostingHome {
    /**
     * Texts for the IllogicExceptions thrown by period come from this package's Res bundle.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(
            StockCostingWaiter.class.getPackage().getName() + ".Res");

    private static NamedStatement prepare(String sql, Object... params) throws Exception {
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        statement.prepare(sql);
        // Parameters are name/value pairs, so prepare(sql, "UNIT_ID", id) binds :UNIT_ID; the i +
        // 1 bound drops a trailing name that has no value.
        for (int i = 0; i + 1 < params.length; i += 2) {
            statement.setObject((String) params[i], params[i + 1]);
        }
        return statement;
    }

    private static int update(String sql, Object... params) throws Exception {
        NamedStatement statement = prepare(sql, params);
        try {
            // The finally block closes the statement even when the update throws.
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    private static RecordSet query(String sql, Object... params) throws Exception {
        RecordSet rows = new RecordSet();
        NamedStatement statement = prepare(sql, params);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rows);
        statement.close();
        return rows;
    }

    private static BigDecimal number(Record record, String field) {
        // A null record, a missing field and a null value all read as zero, so an absent STK_COST
        // row counts as cost 0 with pending value 0.
        BigDecimal value = record == null || record.getField(field) == null ? null : record.getField(field).getNumber();
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The costing mode of the fiscal unit's account book; NON without one. */
    private static String costMode(BigDecimal unitId) throws Exception {
        RecordSet book = query("SELECT COST_MODE FROM AB_PF WHERE UNIT_ID = :UNIT_ID", "UNIT_ID", unitId);
        String mode = book.recordCount() == 0 ? null : book.getRecord(0).getField("COST_MODE").getString();
        // A null or empty COST_MODE also counts as NON.
        return mode == null || mode.length() == 0 ? "NON" : mode;
    }

    /** The STK_COST row (UNIT_COST, PG_VAL, REF_UNIT_COST) or null. */
    private static Record cost(BigDecimal unitId, BigDecimal costGrpId, BigDecimal prodClsId) throws Exception {
        RecordSet rows = query("SELECT UNIT_COST, PG_VAL, REF_UNIT_COST FROM STK_COST WHERE UNIT_ID = :UNIT_ID "
                + "AND COST_GRP_ID = :COST_GRP_ID AND PROD_CLS_ID = :PROD_CLS_ID", "UNIT_ID", unitId,
                "COST_GRP_ID", costGrpId, "PROD_CLS_ID", prodClsId);
        return rows.recordCount() == 0 ? null : rows.getRecord(0);
    }

    private static void putCost(BigDecimal unitId, BigDecimal costGrpId, BigDecimal prodClsId, BigDecimal unitCost,
            BigDecimal pendingValue) throws Exception {
        Object[] params = { "UNIT_ID", unitId, "COST_GRP_ID", costGrpId, "PROD_CLS_ID", prodClsId, "UNIT_COST", unitCost,
                "PG_VAL", pendingValue };
        // The update runs first and the insert only when no row matched; the update leaves
        // REF_UNIT_COST untouched, and the insert leaves it null.
        if (update("UPDATE STK_COST SET UNIT_COST = :UNIT_COST, PG_VAL = :PG_VAL WHERE UNIT_ID = :UNIT_ID "
                + "AND COST_GRP_ID = :COST_GRP_ID AND PROD_CLS_ID = :PROD_CLS_ID", params) == 0) {
            update("INSERT INTO STK_COST (UNIT_ID, COST_GRP_ID, PROD_CLS_ID, UNIT_COST, PG_VAL) "
                    + "VALUES (:UNIT_ID, :COST_GRP_ID, :PROD_CLS_ID, :UNIT_COST, :PG_VAL)", params);
        }
    }

    /** The quantity in stock (on hand and held) of a product class in a cost group of the fiscal unit. */
    private static BigDecimal stock(BigDecimal unitId, BigDecimal costGrpId, BigDecimal prodClsId) throws Exception {
        // SUM always returns one row, null when nothing matches, and number turns that into zero.
        // Warehouses without a cost group count as group 0, and those without a fiscal unit fall
        // back to their owner.
        return number(query("SELECT SUM(A.STK_ON_HAND + A.QTY_HLDN) AS QTY FROM (WAREH_STK A INNER JOIN WAREH W "
                + "ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID) "
                + "WHERE COALESCE(W.FSCL_UNIT_ID, W.OWNER_ID) = :UNIT_ID AND COALESCE(W.COST_GRP_ID, 0) = :COST_GRP_ID "
                + "AND P.PROD_CLS_ID = :PROD_CLS_ID", "UNIT_ID", unitId, "COST_GRP_ID", costGrpId, "PROD_CLS_ID", prodClsId)
                .getRecord(0), "QTY");
    }

    private static BigDecimal group(BigDecimal costGrpId) {
        // A null cost group is read and written under Global.GLOBAL_ID.
        return costGrpId == null ? Global.GLOBAL_ID : costGrpId;
    }

    private static Record first(RecordSet rows) {
        return rows.recordCount() == 0 ? null : rows.getRecord(0);
    }

    /**
     * Costs a stock bill's lines per product class (items: PROD_CLS_ID, QTY, VAL, TAX, UNIT_COST):
     * outgoing goods leave at the class's unit cost; incoming goods come in at the UNIT_COST the
     * item brings (goods moving from another cost group) or at their value less tax per unit, and
     * with IWM move the mean. Each item's UNIT_COST is set (null under NON). transfer: in, whether
     * the goods move between cost groups (null: no holder); out, whether their cost went with them.
     */
    public boolean instantCalculate(BigDecimal unitId, BigDecimal costGrpId, String drType, String txMode,
            RecordSet items, boolean outgoing, VariantHolder<Boolean> transfer, VariantHolder<String> message) {
        try {
            // The mode is read once per call, so every item of the bill is costed under the same
            // mode.
            String mode = costMode(unitId);
            BigDecimal grp = group(costGrpId);
            for (int i = 0; i < items.recordCount(); i++) {
                Record item = items.getRecord(i);
                BigDecimal cls = item.getField("PROD_CLS_ID").getNumber();
                if (mode.equals("NON")) {
                    // Under NON no STK_COST row is read or written.
                    item.getField("UNIT_COST").clear();
                    continue;
                }
                Record cost = cost(unitId, grp, cls);
                // current is null when the class has no STK_COST row yet or its unit cost is null.
                BigDecimal current = cost == null ? null : cost.getField("UNIT_COST").getNumber();
                if (outgoing) {
                    // Outgoing items take the current cost, or zero without one, and never change
                    // STK_COST.
                    item.getField("UNIT_COST").setNumber(current == null ? BigDecimal.ZERO : current);
                    continue;
                }
                BigDecimal qty = number(item, "QTY");
                BigDecimal brought = item.getField("UNIT_COST").getNumber();
                // A nonzero brought cost wins; otherwise (VAL - TAX) / QTY at 4 decimals, so QTY
                // 3, VAL 100 and TAX 10 give 30.0000. With zero quantity the current cost or zero
                // is used.
                BigDecimal in = brought != null && brought.signum() != 0 ? brought
                        : qty.signum() != 0 ? number(item, "VAL").subtract(number(item, "TAX")).divide(qty, 4, RoundingMode.HALF_UP)
                        : current == null ? BigDecimal.ZERO : current;
                // Under FIX an existing cost is put on the item; the first receipt of a class
                // becomes its fixed cost through the insert below.
                item.getField("UNIT_COST").setNumber(mode.equals("FIX") && current != null ? current : in);
                if (mode.equals("IWM")) {
                    BigDecimal stock = stock(unitId, grp, cls);
                    // Stock at the old cost plus pending value plus the receipt: stock 10 at
                    // 5.0000, no pending value and 5 received at 8.0000 give 90 over 15, a new
                    // cost of 6.0000.
                    BigDecimal value = stock.multiply(current == null ? BigDecimal.ZERO : current).add(number(cost, "PG_VAL"))
                            .add(qty.multiply(in));
                    BigDecimal total = stock.add(qty);
                    // The pending value is cleared once a mean absorbs it. With zero total
                    // quantity the cost stays (or becomes the incoming cost), and the whole value,
                    // rounded to 2 decimals, waits as pending value for the next receipt.
                    if (total.signum() != 0) {
                        putCost(unitId, grp, cls, value.divide(total, 4, RoundingMode.HALF_UP), BigDecimal.ZERO);
                    } else {
                        putCost(unitId, grp, cls, current == null ? in : current, value.setScale(2, RoundingMode.HALF_UP));
                    }
                } else if (cost == null) {
                    putCost(unitId, grp, cls, in, BigDecimal.ZERO);
                }
            }
            if (transfer != null) {
                // A null value becomes false, and TRUE or FALSE is passed back as it came in.
                transfer.value = Boolean.TRUE.equals(transfer.value);
            }
            // The hook receives the resolved group, not the costGrpId that was passed in.
            WedgeManager.run(StockCostingWaiter.class.getName() + ".instantCalculate",
                    new Object[] { unitId, grp, drType, txMode, items, outgoing });
            return true;
        } catch (Exception e) {
            // Errors are not rethrown: the message is filled, the transaction is marked for
            // rollback and the caller sees false.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * A cost adjustment bill: per row (PROD_CLS_ID, CUR_UNIT_COST) the class's cost becomes the
     * new unit cost; ORG_UNIT_COST (the cost before), QTY (the stock) and MARG (the change of the
     * stock's value) are filled in for the bill.
     */
    public boolean adjust(BigDecimal unitId, BigDecimal costingAccountId, String docType, String docNum,
            RecordSet bookInfos, VariantHolder<String> message) {
        try {
            // costingAccountId serves as the cost group.
            BigDecimal grp = group(costingAccountId);
            for (int i = 0; i < bookInfos.recordCount(); i++) {
                Record row = bookInfos.getRecord(i);
                BigDecimal cls = row.getField("PROD_CLS_ID").getNumber();
                Record cost = cost(unitId, grp, cls);
                // Without a STK_COST row the original cost reads as zero.
                BigDecimal org = number(cost, "UNIT_COST");
                BigDecimal qty = stock(unitId, grp, cls);
                BigDecimal cur = number(row, "CUR_UNIT_COST");
                row.getField("ORG_UNIT_COST").setNumber(org);
                row.getField("QTY").setNumber(qty);
                // Cost 6.5000 over 6.0000 with stock 20 gives a MARG of 10.00; it is negative when
                // the cost drops.
                row.getField("MARG").setNumber(cur.subtract(org).multiply(qty).setScale(2, RoundingMode.HALF_UP));
                // The pending value is carried over unchanged, and the new cost is written
                // whatever the account book's cost mode.
                putCost(unitId, grp, cls, cur, number(cost, "PG_VAL"));
            }
            WedgeManager.run(StockCostingWaiter.class.getName() + ".adjust", new Object[] { unitId, grp, docType, docNum });
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * A cost amortization bill: per row (PROD_CLS_ID, AMOR) the amount is spread over the class's
     * stock (without stock it waits as pending value); ORG_UNIT_COST, CUR_UNIT_COST and QTY are
     * filled in. Under NON (costMode of the bill) nothing is booked.
     */
    public boolean amortize(BigDecimal unitId, BigDecimal costingAccountId, String docType, String docNum,
            String costMode, RecordSet bookInfos, VariantHolder<String> message) {
        try {
            BigDecimal grp = group(costingAccountId);
            for (int i = 0; i < bookInfos.recordCount(); i++) {
                Record row = bookInfos.getRecord(i);
                BigDecimal cls = row.getField("PROD_CLS_ID").getNumber();
                Record cost = cost(unitId, grp, cls);
                BigDecimal org = number(cost, "UNIT_COST");
                BigDecimal qty = stock(unitId, grp, cls);
                // Stock 20 at 6.0000 plus no pending value plus an AMOR of 30 gives 150, so the
                // cost becomes 7.5000.
                BigDecimal value = org.multiply(qty).add(number(cost, "PG_VAL")).add(number(row, "AMOR"));
                BigDecimal cur = qty.signum() != 0 ? value.divide(qty, 4, RoundingMode.HALF_UP) : org;
                row.getField("ORG_UNIT_COST").setNumber(org);
                row.getField("CUR_UNIT_COST").setNumber(cur);
                row.getField("QTY").setNumber(qty);
                // The mode comes from the costMode argument, not from AB_PF, and the row's fields
                // are filled even under NON.
                if (!"NON".equals(costMode)) {
                    // With stock the pending value is absorbed into the cost and cleared; without
                    // stock the whole value waits as pending value.
                    putCost(unitId, grp, cls, cur, qty.signum() != 0 ? BigDecimal.ZERO : value.setScale(2, RoundingMode.HALF_UP));
                }
            }
            WedgeManager.run(StockCostingWaiter.class.getName() + ".amortize", new Object[] { unitId, grp, docType, docNum });
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * A provisional period calculation (status stays N): context TO_DATE (up to that fiscal date,
     * else the period's end) and PROD_CLS_CODE (the classes whose code starts with it, else all).
     */
    public boolean periodEstimate(Object context, VariantHolder<String> message) {
        // A context that is not a HashMap counts as no criteria.
        HashMap<?, ?> criteria = context instanceof HashMap ? (HashMap<?, ?>) context : new HashMap<Object, Object>();
        // Both statuses are N, so the estimate writes costs but leaves the book normal and can be
        // run again.
        return period("N", "N", (Date) criteria.get("TO_DATE"), (String) criteria.get("PROD_CLS_CODE"), message);
    }

    /** The period calculation of the current period: the costs are fixed and the book's status becomes D. */
    public boolean periodCalculate(VariantHolder<String> message) {
        return period("N", "D", null, null, message);
    }

    /** Takes the period calculation back: the costs the period began with return and the status becomes N. */
    public boolean periodUncalculate(VariantHolder<String> message) {
        return period("D", "N", null, null, message);
    }

    /**
     * The period weighted mean of the calling owner's current period, per cost group and product
     * class: (opening stock at the opening cost + pending value + receipts' cost + amortized and
     * adjusted amounts) / (opening stock + received quantity). The opening stock is today's stock
     * less what moved since the period began; the opening cost is the previous period's final cost
     * (else the initial cost, else the class's current cost). The period's deliveries take the new
     * cost. The calculation keeps the cost it replaced (REF_UNIT_COST), which taking it back (from
     * D) restores.
     */
    private boolean period(String fromStatus, String toStatus, Date toDate, String prodClsCode,
            VariantHolder<String> message) {
        try {
            // The unit is the session's OWNER_ID, not a parameter.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // A failed permission check throws with the text it filled in, so the catch reports
            // it.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "STOCK_COSTING",
                    Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }
            // This no-op update takes the write lock on the unit's AB_PF row before it is read, so
            // two period runs for the same unit wait on each other.
            update("UPDATE AB_PF SET AB_STATUS = AB_STATUS WHERE UNIT_ID = :UNIT_ID", "UNIT_ID", unitId);
            // The period dates come from the unit's own FSCL_PERD row, else from the one under
            // Global.GLOBAL_ID.
            RecordSet books = query("SELECT A.AB_STATUS, A.COST_MODE, A.CUR_FSCL_YEAR, A.CUR_FSCL_PERD, "
                    + "COALESCE(B.FROM_DATE, C.FROM_DATE) AS FROM_DATE, COALESCE(B.TO_DATE, C.TO_DATE) AS TO_DATE "
                    + "FROM (AB_PF A LEFT OUTER JOIN FSCL_PERD B ON (A.UNIT_ID = B.UNIT_ID AND A.CUR_FSCL_YEAR = B.FSCL_YEAR "
                    + "AND A.CUR_FSCL_PERD = B.FSCL_PERD)) LEFT OUTER JOIN FSCL_PERD C ON (C.UNIT_ID = :GLOBAL_ID "
                    + "AND A.CUR_FSCL_YEAR = C.FSCL_YEAR AND A.CUR_FSCL_PERD = C.FSCL_PERD) WHERE A.UNIT_ID = :UNIT_ID",
                    "UNIT_ID", unitId, "GLOBAL_ID", Global.GLOBAL_ID);
            if (books.recordCount() == 0) {
                throw new IllogicException(bundle.getString("MSG_UNKNOWN_AB_PF"));
            }
            Record book = books.getRecord(0);
            if (!fromStatus.equals(book.getField("AB_STATUS").getString())) {
                throw new IllogicException(bundle.getString(fromStatus.equals("N") ? "MSG_AB_STATUS_MUST_BE_NORMAL"
                        : "MSG_AB_STATUS_MUST_BE_COSTED"));
            }
            if (!"PWM".equals(book.getField("COST_MODE").getString())) {
                throw new IllogicException(bundle.getString("MSG_COST_MODE_MUST_BE_PERIOD_WEIGHTED_MEAN"));
            }
            Date from = book.getField("FROM_DATE").getDate();
            // Only the end date can be overridden; the start is always the period's FROM_DATE.
            Date to = toDate != null ? toDate : book.getField("TO_DATE").getDate();
            if (from == null || to == null) {
                throw new IllogicException(bundle.getString("MSG_UNKNOWN_AB_PF"));
            }
            java.sql.Date f = new java.sql.Date(from.getTime()), t = new java.sql.Date(to.getTime());
            if (fromStatus.equals("D")) {
                // When taking back, costs first return to REF_UNIT_COST, so the begun value read
                // below is the cost from before the calculation.
                update("UPDATE STK_COST SET UNIT_COST = REF_UNIT_COST WHERE UNIT_ID = :UNIT_ID AND REF_UNIT_COST IS NOT NULL",
                        "UNIT_ID", unitId);
            }
            // Effective bills of stock-adopted warehouses from F onward with no upper bound, so
            // the net movement covers everything moved from the period start to today.
            String moved = "FROM ((STB S INNER JOIN STB_DTL D ON (S.UNIT_ID = D.UNIT_ID AND S.STB_NUM = D.STB_NUM)) "
                    + "INNER JOIN PRODUCT P ON (D.PROD_ID = P.PROD_ID)) INNER JOIN WAREH W ON (S.WAREH_ID = W.WAREH_ID) "
                    + "WHERE S.FSCL_UNIT_ID = :UNIT_ID AND S.EFFECTIVE = 'T' AND W.STK_ADOPTED = 'T' AND S.FSCL_DATE >= :F";
            // QNOW is today's stock, QMOV the net movement since F (DR_TYPE R adds, any other type
            // subtracts), and QR and VR the DR_TYPE R quantity and value up to T, taking COST when
            // set, else value less tax. VA holds amortized and adjusted amounts in F..T. The
            // STK_COST branch adds zero rows so classes with a cost but no movement are
            // recalculated too. An empty code gives the pattern %, which matches every
            // stock-adopted class.
            RecordSet classes = query("SELECT X.COST_GRP_ID, X.PROD_CLS_ID, SUM(X.QNOW) AS QNOW, SUM(X.QMOV) AS QMOV, "
                    + "SUM(X.QR) AS QR, SUM(X.VR) AS VR, SUM(X.VA) AS VA FROM ("
                    + "SELECT COALESCE(W.COST_GRP_ID, 0) AS COST_GRP_ID, P.PROD_CLS_ID, A.STK_ON_HAND + A.QTY_HLDN AS QNOW, "
                    + "0 AS QMOV, 0 AS QR, 0 AS VR, 0 AS VA FROM (WAREH_STK A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) "
                    + "INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID) WHERE COALESCE(W.FSCL_UNIT_ID, W.OWNER_ID) = :UNIT_ID "
                    + "AND W.STK_ADOPTED = 'T' "
                    + "UNION ALL SELECT COALESCE(S.COST_GRP_ID, 0), P.PROD_CLS_ID, 0, CASE WHEN S.DR_TYPE = 'R' THEN D.QTY "
                    + "ELSE -D.QTY END, 0, 0, 0 " + moved
                    + " UNION ALL SELECT COALESCE(S.COST_GRP_ID, 0), P.PROD_CLS_ID, 0, 0, D.QTY, "
                    + "COALESCE(D.COST, D.VAL - COALESCE(D.TAX, 0)), 0 " + moved + " AND S.FSCL_DATE <= :T AND S.DR_TYPE = 'R' "
                    + "UNION ALL SELECT A.COST_GRP_ID, B.PROD_CLS_ID, 0, 0, 0, 0, B.AMOR FROM CMB A INNER JOIN CMB_DTL B "
                    + "ON (A.UNIT_ID = B.UNIT_ID AND A.CMB_NUM = B.CMB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = 'T' "
                    + "AND A.FSCL_DATE BETWEEN :F AND :T "
                    + "UNION ALL SELECT A.COST_GRP_ID, B.PROD_CLS_ID, 0, 0, 0, 0, B.MARG FROM CAB A INNER JOIN CAB_DTL B "
                    + "ON (A.UNIT_ID = B.UNIT_ID AND A.CAB_NUM = B.CAB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = 'T' "
                    + "AND A.FSCL_DATE BETWEEN :F AND :T "
                    + "UNION ALL SELECT COST_GRP_ID, PROD_CLS_ID, 0, 0, 0, 0, 0 FROM STK_COST WHERE UNIT_ID = :UNIT_ID"
                    + ") X INNER JOIN PROD_CLS C ON (X.PROD_CLS_ID = C.PROD_CLS_ID) WHERE C.STK_ADOPTED = 'T' "
                    + "AND C.PROD_CLS_CODE LIKE :CODE GROUP BY X.COST_GRP_ID, X.PROD_CLS_ID",
                    "UNIT_ID", unitId, "F", f, "T", t, "CODE", (prodClsCode == null ? "" : prodClsCode) + "%");
            // Earlier periods with history rows, newest first; only the first is used, as the
            // previous period for every class.
            RecordSet previous = query("SELECT FSCL_YEAR, FSCL_PERD FROM STK_COST_H WHERE UNIT_ID = :UNIT_ID "
                    + "AND (FSCL_YEAR < :Y OR FSCL_YEAR = :Y AND FSCL_PERD < :P) ORDER BY FSCL_YEAR DESC, FSCL_PERD DESC",
                    "UNIT_ID", unitId, "Y", book.getField("CUR_FSCL_YEAR").getNumber(), "P", book.getField("CUR_FSCL_PERD").getNumber());
            for (int i = 0; i < classes.recordCount(); i++) {
                Record row = classes.getRecord(i);
                BigDecimal grp = row.getField("COST_GRP_ID").getNumber(), cls = row.getField("PROD_CLS_ID").getNumber();
                Record cost = cost(unitId, grp, cls);
                // begun is the cost before this run: restored above when taking back, else the
                // live cost.
                BigDecimal begun = number(cost, "UNIT_COST");
                BigDecimal unitCost = begun, pending = number(cost, "PG_VAL");
                // When taking back no mean is computed, so the restored cost and the current
                // pending value are written back as they are.
                if (!fromStatus.equals("D")) {
                    // The opening cost comes from the previous period's history row for this group
                    // and class, else from STK_COST_I, else from begun.
                    Record history = previous.recordCount() == 0 ? null : first(query("SELECT FNL_UNIT_COST, FNL_PG_VAL FROM STK_COST_H "
                            + "WHERE UNIT_ID = :UNIT_ID AND FSCL_YEAR = :Y AND FSCL_PERD = :P AND COST_GRP_ID = :G AND PROD_CLS_ID = :C",
                            "UNIT_ID", unitId, "Y", previous.getRecord(0).getField("FSCL_YEAR").getNumber(),
                            "P", previous.getRecord(0).getField("FSCL_PERD").getNumber(), "G", grp, "C", cls));
                    RecordSet initial = history != null ? new RecordSet() : query("SELECT UNIT_COST FROM STK_COST_I "
                            + "WHERE UNIT_ID = :UNIT_ID AND COST_GRP_ID = :G AND PROD_CLS_ID = :C", "UNIT_ID", unitId, "G", grp, "C", cls);
                    BigDecimal opening = history != null ? number(history, "FNL_UNIT_COST")
                            : initial.recordCount() > 0 ? number(initial.getRecord(0), "UNIT_COST") : begun;
                    // Today's 40 after 30 received and 10 delivered since F gives an opening
                    // quantity of 20.
                    BigDecimal openingQty = number(row, "QNOW").subtract(number(row, "QMOV"));
                    // Opening 20 at 5.0000, no previous pending value, receipts of 30 worth 210
                    // and no amounts give 310 over 50, a unit cost of 6.2000.
                    BigDecimal value = openingQty.multiply(opening).add(history != null ? number(history, "FNL_PG_VAL") : BigDecimal.ZERO)
                            .add(number(row, "VR")).add(number(row, "VA"));
                    BigDecimal qty = openingQty.add(number(row, "QR"));
                    // With zero quantity the opening cost stays and the value waits as pending
                    // value, as in instantCalculate.
                    unitCost = qty.signum() != 0 ? value.divide(qty, 4, RoundingMode.HALF_UP) : opening;
                    pending = qty.signum() != 0 ? BigDecimal.ZERO : value.setScale(2, RoundingMode.HALF_UP);
                }
                // Calculating to D saves begun in REF so it can be restored, and taking back
                // clears it. An estimate keeps the REF the row had, which is null for a new row.
                Object[] params = { "UNIT_ID", unitId, "G", grp, "C", cls, "UNIT_COST", unitCost, "PG_VAL", pending,
                        "REF", toStatus.equals("D") ? begun : fromStatus.equals("D") || cost == null ? null
                                : cost.getField("REF_UNIT_COST").getNumber(), "F", f, "T", t };
                if (update("UPDATE STK_COST SET REF_UNIT_COST = :REF, UNIT_COST = :UNIT_COST, PG_VAL = :PG_VAL "
                        + "WHERE UNIT_ID = :UNIT_ID AND COST_GRP_ID = :G AND PROD_CLS_ID = :C", params) == 0) {
                    update("INSERT INTO STK_COST (UNIT_ID, COST_GRP_ID, PROD_CLS_ID, UNIT_COST, PG_VAL, REF_UNIT_COST) "
                            + "VALUES (:UNIT_ID, :G, :C, :UNIT_COST, :PG_VAL, :REF)", params);
                }
                // Every effective DR_TYPE D line of this group and class dated F..T is recosted at
                // the new unit cost, rounded to 2 decimals; when taking back, this puts the
                // restored cost on them.
                update("UPDATE STB_DTL SET UNIT_COST = :UNIT_COST, COST = ROUND(:UNIT_COST * QTY, 2) WHERE EXISTS (SELECT 1 "
                        + "FROM STB S INNER JOIN PRODUCT P ON (P.PROD_ID = STB_DTL.PROD_ID) WHERE S.UNIT_ID = STB_DTL.UNIT_ID "
                        + "AND S.STB_NUM = STB_DTL.STB_NUM AND S.FSCL_UNIT_ID = :UNIT_ID AND COALESCE(S.COST_GRP_ID, 0) = :G "
                        + "AND P.PROD_CLS_ID = :C AND S.EFFECTIVE = 'T' AND S.DR_TYPE = 'D' AND S.FSCL_DATE BETWEEN :F AND :T)",
                        params);
            }
            // Once all classes are written, the totals of every effective DR_TYPE D bill in F..T
            // are recomputed from their lines; a bill without lines gets 0.
            update("UPDATE STB SET TTL_COST = (SELECT COALESCE(SUM(D.COST), 0) FROM STB_DTL D WHERE D.UNIT_ID = STB.UNIT_ID "
                    + "AND D.STB_NUM = STB.STB_NUM) WHERE FSCL_UNIT_ID = :UNIT_ID AND EFFECTIVE = 'T' AND DR_TYPE = 'D' "
                    + "AND FSCL_DATE BETWEEN :F AND :T", "UNIT_ID", unitId, "F", f, "T", t);
            // The status changes last, after all costs are written; an estimate writes N over N.
            update("UPDATE AB_PF SET AB_STATUS = :AB_STATUS WHERE UNIT_ID = :UNIT_ID", "UNIT_ID", unitId, "AB_STATUS", toStatus);
            WedgeManager.run(StockCostingWaiter.class.getName() + ".period", new Object[] { unitId, fromStatus, toStatus });
            return true;
        } catch (Exception e) {
            // Any failure, including the status and mode checks, rolls back every cost already
            // written in this run.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
