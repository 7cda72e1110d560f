package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * This class computes full-purchase (TPP_KIND "W") retail promotions over the in-memory datasets.
 * It groups valid promotion items, resets line discounts, applies R and P policies, and spreads
 * gift values or bundle prices across the matching lines.
 */
public class RetailPromotionCalculatorWaiter implements
        RetailPromotionCalculatorHome {

    private StorageDataSet promoItems;
    private StorageDataSet policyRows;
    private StorageDataSet groupRow;
    private StorageDataSet lineItems;
    private String brandKeyType = null;
    private boolean preserveDiscDefault = false;
    private boolean cumulativeFlag = false;
    private String customerClass = null;
    private boolean applySglDisc = false;
    private String[] valueList = null;
    private String valueText = null;
    private PatternedCodeTable codeTable = null;
    private RoundUnit roundUnit = null;

    /**
     * 零售价促销计算
     */
    private void calculateRetailPromotion() {

        boolean hasPsItem = false;
        groupRow.empty();
        promoItems.first();

        while (promoItems.inBounds()) {

            if (!BoolStr.getBoolean(promoItems.getString("VALID"))
                    || !promoItems.getString("TPP_KIND").equals("W")) {

                promoItems.next();
                continue;
            }

            if (groupRow.isEmpty()) {

                groupRow.insertRow(false);
                groupRow.setString("PROD_CODE", "");
                groupRow.setString("EX_PROD_CODE", "");
                groupRow.setString("BF_CODE", "");
                groupRow.setString("EX_PROD_CODE", "");
                groupRow.setBigDecimal("PROD_CLS_QTY", BigDecimal.ZERO);
                groupRow.setBigDecimal("DR_LM", BigDecimal.ZERO);
                groupRow.setString("SPEC_OFR", "");
                groupRow.setString("BF_SPEC_OFR", "");
            }

            for (String colName : new String[] { "PROD_CODE", "EX_PROD_CODE",
                    "BF_CODE", "EX_BF_CODE" }) {

                // This is a substring test, so a code already contained inside a longer one is not
                // appended again. An empty code always counts as contained.
                if (groupRow.getString(colName).indexOf(
                        promoItems.getString(colName)) < 0) {

                    String str = groupRow.getString(colName);

                    if (str.length() > 0)
                        str += ';';

                    str += promoItems.getString(colName);
                    groupRow.setString(colName, str);
                }
            }

            // The group keeps the highest DR_LM among its policies. Lines whose base discount rate
            // is below it are excluded everywhere below.
            if (groupRow.getBigDecimal("DR_LM").compareTo(
                    promoItems.getBigDecimal("DR_LM")) < 0)
                groupRow.setBigDecimal("DR_LM",
                        promoItems.getBigDecimal("DR_LM"));

            // Once any policy sets SPEC_OFR to "T", the value sticks; otherwise the latest
            // policy's value wins. BF_SPEC_OFR likewise sticks at "F".
            if (!groupRow.getString("SPEC_OFR").equals("T"))
                groupRow.setString("SPEC_OFR",
                        promoItems.getString("SPEC_OFR"));

            if (!groupRow.getString("BF_SPEC_OFR").equals("F"))
                groupRow.setString("BF_SPEC_OFR",
                        promoItems.getString("BF_SPEC_OFR"));

            groupRow.post();

            if (!hasPsItem)
                hasPsItem = BoolStr.getBoolean(promoItems.getString("PS_INCLD"));

            promoItems.next();
        }

        if (groupRow.isEmpty())
            return;

        // When no separate discount target is given, the discount applies to the qualifying goods
        // themselves.
        if (groupRow.getString("BF_CODE").length() == 0)
            groupRow.setString("BF_CODE", groupRow.getString("PROD_CODE"));

        if (groupRow.getString("EX_BF_CODE").length() == 0)
            groupRow.setString("EX_BF_CODE", groupRow
                    .getString("EX_PROD_CODE"));

        // A non-empty SPEC_OFR overrides BF_SPEC_OFR, so the discounted lines are filtered by the
        // same special-offer flag as the qualifying lines.
        if (groupRow.getString("SPEC_OFR").length() > 0)
            groupRow.setString("BF_SPEC_OFR", groupRow.getString("SPEC_OFR"));

        policyRows.first();

        while (policyRows.inBounds()) {

            if (!policyRows.getString("TPP_KIND").equals("W")) {

                policyRows.next();
                continue;
            }

            //如果里面有包含满赠模式的优惠政策，在需要判断是否被表达赠品引入，如果是，则要将GROUP_ID修改为负值。
            lineItems.first();
            while (lineItems.inBounds()) {
                if (lineItems.getString("RT_MODE").equals("PS") && lineItems.getBigDecimal("GROUP_ID").compareTo(policyRows.getBigDecimal("PLCY_ID")) == 0) {
                    lineItems.setBigDecimal("GROUP_ID", lineItems.getBigDecimal("GROUP_ID").negate());
                }
                lineItems.next();
            }

            //折扣优惠
            lineItems.first();

            while (lineItems.inBounds()) {

                // Lines meeting the BF conditions are reset to their original unit price and to
                // the single or VIP discount. This clears any earlier promotion result before the
                // thresholds are recomputed.
                if (matchesCondition(lineItems, groupRow.getString("BF_CODE"),
                        groupRow.getString("EX_BF_CODE"))
                        && (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
                        && lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0
                        && !lineItems.getString("RT_MODE").equals("PS")) {
                    BigDecimal _unitPrice = lineItems.getBigDecimal("UNIT_PRICE");
                    BigDecimal _discRate = lineItems.getBigDecimal("DISC_RATE");
                    lineItems
                            .setBigDecimal("UNIT_PRICE", lineItems.getBigDecimal("ORG_UNIT_PRICE"));

                    if (customerClass.equals("SP")) {
                        lineItems
                                .setBigDecimal("DISC_RATE", lineItems.getBigDecimal("VIP_DISC_RATE"));
                        if (lineItems.getBigDecimal("VIP_DISC_RATE")
                                .compareTo(lineItems.getBigDecimal("ORG_DISC_RATE")) == 0) {
                            lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("ORG_FNL_PRICE"));
                        } else {
                            lineItems.setBigDecimal("FNL_PRICE", lineItems
                                .getBigDecimal("ORG_UNIT_PRICE").multiply(
                                    lineItems.getBigDecimal(
                                            "VIP_DISC_RATE")));
                        }

                        lineItems.setBigDecimal("WHL_DISC_RATE", lineItems.getBigDecimal("VIP_DISC_RATE"));
                    } else {
                        lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("SGL_DISC_RATE"));
                        if (lineItems.getBigDecimal("SGL_DISC_RATE").compareTo(lineItems.getBigDecimal("ORG_DISC_RATE")) == 0) {
                            lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("ORG_FNL_PRICE"));
                        } else {
                            lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("ORG_UNIT_PRICE").multiply(lineItems.getBigDecimal("SGL_DISC_RATE")));
                        }
                        if (customerClass.equals("WP")){
                            lineItems.setBigDecimal("VIP_DISC_RATE", lineItems.getBigDecimal("SGL_DISC_RATE"));
                        }
                        lineItems.setBigDecimal("WHL_DISC_RATE", lineItems.getBigDecimal("SGL_DISC_RATE"));
                    }

                    // If neither price nor rate actually changed, the recalculated VAL is replaced
                    // by the saved one. This keeps earlier rounding or manual adjustments on that
                    // line.
                    boolean bChangeDiscRate = (_unitPrice.compareTo(lineItems.getBigDecimal("UNIT_PRICE")) == 0
                                              && (_discRate.compareTo(lineItems.getBigDecimal("DISC_RATE")) == 0))?
                                              false:true;
                    BigDecimal saveVal = lineItems.getBigDecimal("VAL");

                    calculateLineValues();

                    if (!bChangeDiscRate) {

                        lineItems.setBigDecimal("VAL", saveVal);
                        BigDecimal qty = lineItems.getBigDecimal("QTY");
                        if (qty.compareTo(BigDecimal.ZERO) != 0){
                            // FNL_PRICE is derived back from the kept VAL at four places. For
                            // example, VAL 100 for QTY 3 gives 33.3333. A zero quantity leaves the
                            // price as calculateLineValues set it.
                            lineItems.setBigDecimal("FNL_PRICE", saveVal.divide(qty, 4, RoundingMode.HALF_UP));
                        }
                    }
                }

                lineItems.next();
            }

            // Existing W policies are marked invalid. Only those re-added below with VALID "T"
            // survive the delete pass at 500.
            policyRows.setString("VALID", "F");
            policyRows.next();
        }

        // changeDiscFlag is true when the goods that receive the discount (BF_*) differ from the
        // goods that qualify for it (PROD_*). In that case the discount base must be summed
        // separately from the qualifying value.
        boolean changeDiscFlag = !groupRow.getString("BF_CODE").equals(groupRow.getString("PROD_CODE"))
                             || !groupRow.getString("EX_BF_CODE").equals(groupRow.getString("EX_PROD_CODE"))
                             || !groupRow.getString("BF_SPEC_OFR").equals(groupRow.getString("SPEC_OFR"));
        BigDecimal totalFitQty = BigDecimal.ZERO;
        BigDecimal applyVal_FIT = BigDecimal.ZERO;
        BigDecimal applyOrg_FIT = BigDecimal.ZERO;
        BigDecimal preserveVal_FIT = BigDecimal.ZERO;
        boolean allBF5 = true;
        // 解析组内商品编码集合
        String prodCode = groupRow.getString("PROD_CODE");
        List<String> prodCodeList = new ArrayList<String>();

        int pos = 0;
        int p1, p2;

        // Only entries marked with '*' in PROD_CODE are collected. Each one must be matched by at
        // least one line for the group to count as complete. A code in parentheses runs up to ')';
        // otherwise it runs up to the next ';' or the end of the string.
        while ((p1 = prodCode.indexOf('*', pos)) >= 0) {
            p1++;

            while (p1 < prodCode.length() && prodCode.charAt(p1) == ' ')
                p1++;

            // This reads charAt(p1) without checking it against the length. A PROD_CODE ending in
            // '*' or '* ' therefore throws StringIndexOutOfBoundsException.
            if (prodCode.charAt(p1) == '(') {
                p1++;
                p2 = prodCode.indexOf(')', p1);

                // An unclosed '(' stops parsing. Codes already collected are still required.
                if (p2 < 0)
                    break;
            } else {
                p2 = prodCode.indexOf(';', p1);

                if (p2 < 0)
                    p2 = prodCode.length();
            }

            String fitProd = prodCode.substring(p1, p2).trim();

            if (fitProd.length() > 0) {
                prodCodeList.add(fitProd);
            }

            pos = p2 + 1;
        }

        if (prodCodeList.size() > 0) {
            lineItems.first();

            while (lineItems.inBounds()) {
                // The list is walked backwards so that remove(i) does not shift entries that have
                // not been visited yet.
                for (int i = prodCodeList.size() - 1; i >= 0; i--) {
                    if (lineItems.getString("RT_MODE").equals("PS")
                            && !hasPsItem) {
                        break;
                    }

                    if (matchesCondition(lineItems, prodCodeList.get(i),
                            groupRow.getString("EX_PROD_CODE"))
                            && (groupRow.getString("SPEC_OFR").length() == 0 || groupRow.getString("SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
                            && lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0) {

                        prodCodeList.remove(i);
                    }
                }

                if (prodCodeList.size() == 0)
                    break;

                lineItems.next();
            }

            // allBF5 stays true when no '*' entries exist. Otherwise it is true only if every
            // required code matched some line. When it is false the totals stay zero, and no R or
            // P policy can reach its threshold except one whose threshold is not positive.
            allBF5 = prodCodeList.size() == 0;
        }

        if (allBF5) { // 统计符合条件的商品数量与金额

            lineItems.first();

            while (lineItems.inBounds()) {

                if (lineItems.getString("RT_MODE").equals("PS")
                        && !hasPsItem
                        || groupRow.getString("SPEC_OFR").length() > 0
                        && !groupRow.getString("SPEC_OFR").equals(lineItems.getString("SPEC_OFR"))
                        || lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) < 0) {

                    lineItems.next();
                    continue;
                }

                if (matchesCondition(lineItems, groupRow.getString("PROD_CODE"), groupRow.getString("EX_PROD_CODE"))) {

                    totalFitQty = totalFitQty.add(lineItems.getBigDecimal("QTY"));
                    applyVal_FIT = applyVal_FIT.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
                    applyOrg_FIT = applyOrg_FIT.add(lineItems.getBigDecimal("ORG_VAL"));
                }

                if (changeDiscFlag
                    && matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
                    && (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))) {

                    preserveVal_FIT = preserveVal_FIT.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
                }

                lineItems.next();
            }

            if (!changeDiscFlag)
                preserveVal_FIT = applyVal_FIT;
        }

        // TPP_PROP 为 R 的政策：只取第一条满足条件的
        promoItems.last();

        while (promoItems.inBounds()) {
            if (BoolStr.getBoolean(promoItems.getString("VALID"))
                && promoItems.getString("TPP_KIND").equals("W")
                && promoItems.getString("TPP_PROP").equals("R")
                && (promoItems.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0
                    && promoItems.getBigDecimal("PU_QTY").compareTo(totalFitQty) <= 0
                    || promoItems.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0
                    && promoItems.getBigDecimal("PU_VAL").compareTo(applyVal_FIT) <= 0)) {

                String[] cols = new String[promoItems.columnCount() - 1];

                for (int i = 0; i < promoItems.columnCount(); i++) {

                    if (!promoItems.getColumn(i).getColumnName().equals("VALID")) {

                        cols[i] = promoItems.getColumn(i).getColumnName();
                    }
                }

                DataRow dr = new DataRow(policyRows, cols);

                for (int i = 0; i < dr.columnCount(); i++) {

                    Variant v = new Variant();
                    promoItems.getVariant(dr.getColumn(i).getColumnName(), v);
                    dr.setVariant(promoItems.getColumn(i).getColumnName(), v);
                }

                dr.setString("PROD_CODE", groupRow.getString("PROD_CODE"));
                dr.setString("EX_PROD_CODE", groupRow.getString("EX_PROD_CODE"));
                dr.setString("BF_CODE", groupRow.getString("BF_CODE"));
                dr.setString("EX_BF_CODE", groupRow.getString("EX_BF_CODE"));
                // If no matching policy row is found, a new row is inserted with a fresh PLCY_ID
                // one above MAX_PLCY_ID and zero running gift counters. A found row keeps its id
                // and counters.
                if (!policyRows.locate(dr, 32)) {
                    policyRows.insertRow(false);

                    for (int i = 0; i < dr.columnCount(); i++) {
                        Variant v = new Variant();
                        dr.getVariant(i, v);
                        policyRows.setVariant(dr.getColumn(i).getColumnName(), v);
                    }

                    policyRows.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
                    policyRows.setBigDecimal("CUR_PS_SUM", BigDecimal.ZERO);
                    policyRows.setBigDecimal("PLCY_ID", policyRows.getBigDecimal("MAX_PLCY_ID").add(BigDecimal.ONE));
                }

                policyRows.setBigDecimal("CUR_PU_QTY", totalFitQty);
                policyRows.setBigDecimal("CUR_PU_VAL", applyVal_FIT);
                policyRows.setBigDecimal("TIMES", BigDecimal.ONE);
                policyRows.setBigDecimal("MAX_PS_QTY", policyRows.getBigDecimal("PS_QTY"));
                policyRows.setBigDecimal("MAX_PS_SUM", policyRows.getBigDecimal("PS_SUM"));
                BigDecimal psVal = policyRows.getBigDecimal("PS_VAL");

                // With PS_WAY "A" the gift value is capped by the amount exceeding the threshold.
                // With applyVal 130, PU_VAL 100 and PS_VAL 50, CUR_PS_VAL is 30.
                if (!policyRows.getString("PS_WAY").equals("A")) {

                    policyRows.setBigDecimal("CUR_PS_VAL", psVal);
                } else if (applyVal_FIT.subtract(policyRows.getBigDecimal("PU_VAL")).compareTo(psVal) >= 0) {

                    policyRows.setBigDecimal("CUR_PS_VAL", psVal);
                } else {

                    policyRows.setBigDecimal("CUR_PS_VAL", applyVal_FIT.subtract(policyRows.getBigDecimal("PU_VAL")));
                }

                policyRows.setString("VALID", "T");
                policyRows.post();
                break;
            }

            promoItems.prior();
        }

        // TPP_PROP 为 P 的政策：按满足次数重复计算
        boolean cumulativeApplied = false;
        boolean cbFlag = cumulativeFlag;
        BigDecimal valueLeft = applyVal_FIT;
        BigDecimal qtyLeft = totalFitQty;
        BigDecimal priceSum = BigDecimal.ZERO; // 累计折扣价
        BigDecimal psValSum = BigDecimal.ZERO; // 累计赠送额

        promoItems.last();

        // The P pass walks policies from last to first and stops once both the remaining quantity
        // and the remaining value are used up, so later rows in promoItems get the first claim on
        // the matching goods and earlier rows only see what is left.
        while ((qtyLeft.compareTo(BigDecimal.ZERO) > 0 || valueLeft.compareTo(BigDecimal.ZERO) > 0) && promoItems.inBounds()) {

            if (BoolStr.getBoolean(promoItems.getString("VALID"))
                && promoItems.getString("TPP_KIND").equals("W")
                && promoItems.getString("TPP_PROP").equals("P")
                && (promoItems.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0
                    && promoItems.getBigDecimal("PU_QTY").compareTo(qtyLeft) <= 0
                    || promoItems.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0
                    && promoItems.getBigDecimal("PU_VAL").compareTo(valueLeft) <= 0)) {

                String[] cols = new String[promoItems.columnCount() - 1];

                for (int i = 0; i < promoItems.columnCount(); i++) {
                    if (!promoItems.getColumn(i).getColumnName().equals("VALID")) {
                        cols[i] = promoItems.getColumn(i).getColumnName();
                    }
                }

                DataRow dr = new DataRow(policyRows, cols);

                for (int i = 0; i < dr.columnCount(); i++) {
                    Variant v = new Variant();
                    promoItems.getVariant(dr.getColumn(i).getColumnName(), v);
                    dr.setVariant(promoItems
                            .getColumn(i).getColumnName(), v);
                }

                dr.setString("PROD_CODE", groupRow.getString("PROD_CODE"));
                dr.setString("EX_PROD_CODE", groupRow.getString("EX_PROD_CODE"));
                dr.setString("BF_CODE", groupRow.getString("BF_CODE"));
                dr.setString("EX_BF_CODE", groupRow.getString("EX_BF_CODE"));

                if (!policyRows.locate(dr, 32)) {
                    policyRows.insertRow(false);

                    for (int i = 0; i < dr.columnCount(); i++) {
                        Variant v = new Variant();
                        dr.getVariant(i, v);
                        policyRows.setVariant(dr
                                .getColumn(i).getColumnName(), v);
                    }

                    policyRows.setBigDecimal("CUR_PS_QTY", BigDecimal.ZERO);
                    policyRows.setBigDecimal("CUR_PS_SUM", BigDecimal.ZERO);
                    policyRows.setBigDecimal("PLCY_ID", policyRows.getBigDecimal("MAX_PLCY_ID").add(BigDecimal.ONE));
                }

                policyRows.setBigDecimal("CUR_PU_QTY", totalFitQty);
                policyRows.setBigDecimal("CUR_PU_VAL", applyVal_FIT);
                BigDecimal times = BigDecimal.ZERO;
                String psWay = policyRows.getString("PS_WAY");
                BigDecimal psVal = BigDecimal.ZERO;

                if (policyRows.getBigDecimal("PU_QTY").compareTo(
                        BigDecimal.ZERO) > 0) {

                    // FLOOR counts only completed thresholds. For example, 7 qualifying pieces
                    // against PU_QTY 3 give 2 rounds.
                    times = qtyLeft.divide(policyRows.getBigDecimal("PU_QTY"), 0,
                            RoundingMode.FLOOR);
                    psVal = policyRows.getBigDecimal("PS_VAL").multiply(times);
                } else if (policyRows.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0) {

                    if (!psWay.equals("A")) {

                        times = valueLeft.divide(policyRows.getBigDecimal("PU_VAL"), 0, RoundingMode.FLOOR);
                        psVal = policyRows.getBigDecimal("PS_VAL").multiply(times);
                    } else {

                        // With PS_WAY "A" each round consumes PU_VAL plus PS_VAL of value, because
                        // the gift amount itself has to be bought out of the qualifying value.
                        // With PU_VAL 100, PS_VAL 20 and valueLeft 250, times is 250 / 120 = 2 and
                        // psVal is 40.
                        times = valueLeft.divide(policyRows.getBigDecimal("PU_VAL").add(policyRows.getBigDecimal("PS_VAL")), 0, RoundingMode.FLOOR);
                        psVal = policyRows.getBigDecimal("PS_VAL").multiply(times);
                        // The balance is what remains after the full rounds and one more PU_VAL.
                        // In the example it is 250 - 240 - 100, which is negative, so no partial
                        // round is added. With valueLeft 350 it is 350 - 240 - 100 = 10, so times
                        // becomes 3 and psVal becomes 50, a capped partial gift.
                        BigDecimal balance = valueLeft.subtract(policyRows.getBigDecimal("PU_VAL").add(policyRows.getBigDecimal("PS_VAL")).multiply(times)).subtract(policyRows.getBigDecimal("PU_VAL"));

                        if (balance.compareTo(BigDecimal.ZERO) >= 0) {

                            times = times.add(BigDecimal.ONE);
                            psVal = psVal.add(balance);
                        }
                    }
                }

                policyRows.setBigDecimal("TIMES", times);
                policyRows.setBigDecimal("MAX_PS_QTY", policyRows.getBigDecimal("PS_QTY").multiply(times));
                policyRows.setBigDecimal("MAX_PS_SUM", policyRows.getBigDecimal("PS_SUM").multiply(times));
                policyRows.setBigDecimal("CUR_PS_VAL", psVal);
                policyRows.setString("VALID", "T");
                policyRows.post();

                // Only the dimension the policy is keyed on is consumed. A quantity policy never
                // reduces valueLeft, so a later value policy can still fire on the same goods.
                if (policyRows.getBigDecimal("PU_QTY").compareTo(BigDecimal.ZERO) > 0) {
                    qtyLeft = qtyLeft.subtract(policyRows.getBigDecimal("PU_QTY").multiply(times));
                } else if (policyRows.getBigDecimal("PU_VAL").compareTo(BigDecimal.ZERO) > 0) {
                    valueLeft = valueLeft.subtract(policyRows.getBigDecimal("PU_VAL").multiply(times));
                }

                priceSum = priceSum.add(policyRows.getBigDecimal("BD_PRC").multiply(times));
                psValSum = psValSum.add(policyRows.getBigDecimal("CUR_PS_VAL"));

                if (policyRows.getString("PS_CB").length() > 0) {
                    cbFlag = BoolStr.getBoolean(policyRows.getString("PS_CB"));
                }

                cumulativeApplied = true;
            }

            promoItems.prior();
        }

        // chargeQty_PS is the quantity actually consumed by P policies. It bounds the
        // redistribution loops further down, so only that many pieces are re-priced.
        BigDecimal chargeQty_PS = totalFitQty.subtract(qtyLeft);
        BigDecimal chargeVal_PS = applyVal_FIT;
        policyRows.first();

        // deleteRow moves the cursor to the following row, so next() is called only when the row
        // is kept.
        while (policyRows.inBounds()) {

            if (!policyRows.getString("VALID").equals("T")) {

                policyRows.deleteRow();
            } else {

                policyRows.next();
            }
        }

        // 按第一条 TPP_PROP 为 R 的政策调整折扣
        policyRows.first();

        while (policyRows.inBounds()) {

            if (policyRows.getString("TPP_KIND").equals("W")
                && policyRows.getString("TPP_PROP").equals("R")) {

                BigDecimal discountRate = null;
                boolean preserveDiscRate = preserveDiscDefault;
                BigDecimal chargeVal = null;
                boolean keepPsCb = cumulativeFlag;

                if (!policyRows.isNull("DISC_RATE")) {

                    discountRate = policyRows.getBigDecimal("DISC_RATE");
                }

                if (policyRows.getString("PRSV_DISC").length() > 0) {

                    preserveDiscRate = BoolStr.getBoolean(policyRows.getString("PRSV_DISC"));
                }

                if (!policyRows.isNull("PS_VAL")) {

                    chargeVal = policyRows.getBigDecimal("CUR_PS_VAL");
                }

                if (policyRows.getString("PS_CB").length() > 0) {

                    keepPsCb = BoolStr.getBoolean(policyRows.getString("PS_CB"));
                }

                // An explicit DISC_RATE takes priority over a gift value. A gift value is instead
                // turned into an equivalent rate over preserveVal_FIT.
                if (discountRate != null) {

                    chargeVal = null;
                } else {
                    if (chargeVal != null) {

                        if (keepPsCb) {

                            // When PS_CB is set, the discount already granted (original value
                            // minus current value) is counted against the gift. For example, a
                            // gift of 50 with ORG 300 and current value 270 leaves 20.
                            chargeVal = chargeVal.subtract(applyOrg_FIT.subtract(applyVal_FIT));
                        }

                        if (chargeVal.compareTo(BigDecimal.ZERO) > 0) {

                            if (preserveVal_FIT.compareTo(chargeVal) <= 0) {

                                discountRate = BigDecimal.ZERO;
                            } else {

                                // The rate keeps what remains after the gift, using the scale of
                                // WHL_DISC_RATE. With a base of 200 and a gift of 50, the rate is
                                // 0.75. A gift at or above the base gives a rate of 0.
                                discountRate = preserveVal_FIT.subtract(chargeVal).divide(preserveVal_FIT, lineItems.getColumn("WHL_DISC_RATE").getScale(), RoundingMode.HALF_UP);
                            }
                        } else {

                            chargeVal = null;
                            // A gift fully used up by the existing discount means no further
                            // reduction, so the rate is 1.
                            discountRate = BigDecimal.ONE;
                        }
                    }
                }

                BigDecimal orgDiffVal_PS = BigDecimal.ZERO;
                long modifiedRow = -1;

                lineItems.first();

                while (lineItems.inBounds()) {

                    if (lineItems.getString("RT_MODE").equals("PS") && !hasPsItem
                        || !matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
                        || groupRow.getString("BF_SPEC_OFR").length() > 0 && !groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR"))
                        || lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) < 0) {

                        lineItems.next();
                        continue;
                    }

                    if (discountRate != null
                        && discountRate.compareTo(BigDecimal.ONE) != 0) {

                        BigDecimal disc = lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE");
                        String brandId = lineItems.getString(brandKeyType.equalsIgnoreCase("SH") ? "SHOP_BRAND_ID" : brandKeyType.equalsIgnoreCase("MB") ? "MAIN_BRAND_ID" : "BRAND_ID");

                        // A gift-derived rate, or PRSV_DISC, multiplies the existing discount.
                        // Otherwise the policy rate acts only as a ceiling on the current
                        // discount.
                        if (preserveDiscRate || chargeVal != null) {

                            disc = disc.multiply(discountRate);
                        } else {

                            if (disc.compareTo(discountRate) > 0) {

                                disc = discountRate;
                            }
                        }

                        if (disc.compareTo(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")) != 0) {

                            if (codeTable != null && chargeVal == null) {

                                BigDecimal pmRate = null;
                                String rateStr = codeTable.get(new String[] { brandId, "PM" }, null);

                                if (rateStr != null && rateStr.length() > 0) {

                                    try {

                                        pmRate = new BigDecimal(rateStr);
                                    } catch (Exception e) {
                                    }
                                }

                                // The brand's "PM" rate from the code table is a floor for plain
                                // discount rates. The line never goes below it, and never above
                                // its own original rate. An unparsable entry is ignored.
                                if (pmRate != null && pmRate.compareTo(disc) > 0) {

                                    if (pmRate.compareTo(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE")) > 0) {

                                        disc = lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE");
                                    } else {

                                        disc = pmRate;
                                    }
                                }
                            }

                            lineItems.setBigDecimal(
                                    "DISC_RATE", disc);
                            lineItems.setBigDecimal(
                                    "WHL_DISC_RATE",
                                    disc);

                            if (customerClass.equals("WP")) {
                                lineItems
                                        .setBigDecimal(
                                                "VIP_DISC_RATE",
                                                disc);
                            }

                            lineItems
                                    .setBigDecimal(
                                            "FNL_PRICE",
                                            lineItems.getBigDecimal(
                                                    "UNIT_PRICE")
                                                    .multiply(
                                                            lineItems.getBigDecimal(
                                                                    "DISC_RATE")));
                            // LINKS is set to zero once a line has been processed. This is what
                            // lets the WP single-discount branch run only once per line.
                            if (lineItems.isNull("LINKS")) {
                                lineItems.setBigDecimal("LINKS",
                                        BigDecimal.ZERO);
                            }
                            calculateLineValues();

                            if (chargeVal != null) {

                                // orgDiffVal_PS accumulates how much value the rate actually
                                // removed. Rounding makes this differ from the intended gift
                                // amount.
                                orgDiffVal_PS = orgDiffVal_PS.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL")).subtract(lineItems.getBigDecimal("VAL"));
                            }
                        }

                        if (lineItems.getBigDecimal("FNL_PRICE")
                                .compareTo(BigDecimal.ZERO) != 0) {

                            // The last modified line with a non-zero price receives the rounding
                            // remainder, so zero-priced lines are never pushed negative by it.
                            modifiedRow = lineItems.getInternalRow();
                        }
                    } else {

                        if (lineItems.isNull("LINKS")) {
                            if (applySglDisc && customerClass.equalsIgnoreCase("WP")){
                                lineItems.setBigDecimal("VIP_DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
                                lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
                                lineItems.setBigDecimal("FNL_PRICE",
                                                        lineItems.getBigDecimal("UNIT_PRICE")
                                                                 .multiply(lineItems.getBigDecimal("DISC_RATE")));
                                calculateLineValues();
                            }
                            lineItems.setBigDecimal("LINKS", BigDecimal.ZERO);
                        }
                    }

                    lineItems.next();
                }

                // Only the first R policy is applied; every path leaves the loop here or after the
                // adjustment.
                if (chargeVal == null
                    || chargeVal.compareTo(orgDiffVal_PS) == 0
                    || modifiedRow < 0) {

                    break;
                }

                // 将赠送额的差额调整到最后一行非零价格的明细上
                lineItems.goToInternalRow(modifiedRow);
                // The line's value is shifted so that the total reduction equals chargeVal
                // exactly. A negative result is clamped to zero.
                BigDecimal newVal = lineItems.getBigDecimal("VAL").add(orgDiffVal_PS).subtract(chargeVal);

                if (newVal.compareTo(BigDecimal.ZERO) < 0) {

                    newVal = BigDecimal.ZERO;
                }

                if (lineItems.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {

                    lineItems.setBigDecimal("FNL_PRICE", newVal.divide(lineItems.getBigDecimal("QTY"), 4, RoundingMode.HALF_UP));

                    // A line with zero unit price takes the new final price as its unit price at
                    // rate 1, avoiding a division by zero.
                    if (lineItems.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) == 0) {

                        lineItems.setBigDecimal("UNIT_PRICE", lineItems.getBigDecimal("FNL_PRICE"));
                        lineItems.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                    } else {

                        lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("FNL_PRICE").divide(lineItems.getBigDecimal("UNIT_PRICE"), lineItems.getColumn("DISC_RATE").getScale(), RoundingMode.HALF_UP));
                    }
                }

                lineItems.setBigDecimal("WHL_VAL", newVal);
                lineItems.setBigDecimal("VAL", roundUnit != null? roundUnit.round(newVal) : newVal);
                lineItems.post();
                break;
            }

            policyRows.next();
        }

        BigDecimal applyQty_PS = BigDecimal.ZERO;
        BigDecimal applyOrg_PS = BigDecimal.ZERO;
        BigDecimal applyVal_PS = BigDecimal.ZERO;
        BigDecimal preserveVal_PS = BigDecimal.ZERO;

        if (cumulativeApplied) { // 按 TPP_PROP 为 P 的政策重新分摊折扣
            lineItems.first();
            // The summing stops once the consumed quantity or value is reached. A non-positive
            // target means that dimension places no limit.
            while (lineItems.inBounds()
                           && ((chargeQty_PS.compareTo(BigDecimal.ZERO) <= 0
                                   || applyQty_PS.compareTo(chargeQty_PS) < 0)
                                   && (chargeVal_PS.compareTo(BigDecimal.ZERO) <= 0
                                   || applyVal_PS.compareTo(chargeVal_PS) < 0))) {
                if ((!lineItems.getString("RT_MODE").equals("PS")
                     || hasPsItem)
                    && (groupRow.getString("SPEC_OFR").length() == 0
                        || groupRow.getString("SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
                    && lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0) {

                    if (matchesCondition(lineItems, groupRow.getString("PROD_CODE"), groupRow.getString("EX_PROD_CODE"))) {

                        applyQty_PS = applyQty_PS.add(lineItems.getBigDecimal("QTY"));
                        applyVal_PS = applyVal_PS.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
                        applyOrg_PS = applyOrg_PS.add(lineItems.getBigDecimal("ORG_VAL"));
                    }

                    if (changeDiscFlag
                        && matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
                        && (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))) {

                        preserveVal_PS = preserveVal_PS.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));
                    }
                }

                if (!changeDiscFlag) {

                    preserveVal_PS = applyVal_PS;
                }

                if (applyQty_PS.compareTo(chargeQty_PS) > 0
                    && priceSum.compareTo(BigDecimal.ZERO) > 0
                    && chargeQty_PS.compareTo(BigDecimal.ZERO) > 0) {

                    // Pieces beyond the consumed quantity keep their current final price. Their
                    // value is added to the target total so the scale covers the whole range.
                    priceSum = priceSum.add(lineItems.getBigDecimal("FNL_PRICE").multiply(applyQty_PS.subtract(chargeQty_PS)));
                }

                lineItems.next();
            }

            if (applyQty_PS.compareTo(BigDecimal.ZERO) > 0 || applyVal_PS.compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal discountScale = BigDecimal.ONE;

                if (applyVal_PS.compareTo(BigDecimal.ZERO) != 0) {

                    if (priceSum.compareTo(BigDecimal.ZERO) > 0) {

                        // When P policies carry a bundle price (BD_PRC), the scale is the target
                        // total divided by the current value. For example, a bundle of 180 over a
                        // value of 240 gives 0.75.
                        discountScale = priceSum.divide(applyVal_PS, lineItems.getColumn("WHL_DISC_RATE").getScale(), RoundingMode.HALF_UP);
                    } else if (psValSum.compareTo(BigDecimal.ZERO) > 0) {

                        if (cbFlag) {

                            psValSum = psValSum.subtract(applyOrg_PS.subtract(applyVal_PS));
                        }

                        if (psValSum.compareTo(BigDecimal.ZERO) <= 0) {

                            psValSum = BigDecimal.ZERO;
                        } else {

                            // Otherwise the gift sum is spread as one rate over the discount base,
                            // in the same way as the R case at 564.
                            discountScale = preserveVal_PS.compareTo(psValSum) <= 0? BigDecimal.ZERO : preserveVal_PS.subtract(psValSum).divide(preserveVal_PS, lineItems.getColumn("WHL_DISC_RATE").getScale(), RoundingMode.HALF_UP);
                        }
                    }
                }
                BigDecimal qtySum = BigDecimal.ZERO;
                BigDecimal valueSum = BigDecimal.ZERO;
                BigDecimal priceStrictSum = BigDecimal.ZERO;
                long modifiedRow = -1;

                lineItems.first();

                while (lineItems.inBounds()
                               && ((chargeQty_PS.compareTo(BigDecimal.ZERO) <= 0 || qtySum.compareTo(chargeQty_PS) < 0)
                                       && (chargeVal_PS.compareTo(BigDecimal.ZERO) <= 0 || valueSum.compareTo(chargeVal_PS) < 0))) {

                    if ((!lineItems.getString("RT_MODE").equals("PS") || hasPsItem)
                        && matchesCondition(lineItems, groupRow.getString("BF_CODE"), groupRow.getString("EX_BF_CODE"))
                        && (groupRow.getString("BF_SPEC_OFR").length() == 0 || groupRow.getString("BF_SPEC_OFR").equals(lineItems.getString("SPEC_OFR")))
                        && lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").compareTo(groupRow.getBigDecimal("DR_LM")) >= 0) {

                        qtySum = qtySum.add(lineItems.getBigDecimal("QTY"));
                        valueSum = valueSum.add(lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_VAL" : "SGL_VAL"));

                        if (discountScale.compareTo(BigDecimal.ONE) != 0) {

                            BigDecimal newDiscount = lineItems.getBigDecimal(customerClass.equals("SP") ? "VIP_DISC_RATE" : "SGL_DISC_RATE").multiply(discountScale);
                            lineItems.setBigDecimal(
                                    "DISC_RATE", newDiscount);
                            lineItems.setBigDecimal(
                                    "WHL_DISC_RATE",
                                    newDiscount);

                            if (customerClass.equals("WP")) {
                                lineItems
                                        .setBigDecimal(
                                                "VIP_DISC_RATE",
                                                lineItems
                                                        .getBigDecimal(
                                                                "WHL_DISC_RATE"));
                            }

                            lineItems
                                    .setBigDecimal(
                                            "FNL_PRICE",
                                            lineItems.getBigDecimal(
                                                    "UNIT_PRICE")
                                                    .multiply(
                                                            lineItems.getBigDecimal(
                                                                    "DISC_RATE")));
                            calculateLineValues();

                        }

                        if (lineItems.isNull("LINKS")) {
                            if (applySglDisc && customerClass.equalsIgnoreCase("WP")){
                                lineItems.setBigDecimal("VIP_DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
                                lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("WHL_DISC_RATE"));
                                lineItems.setBigDecimal("FNL_PRICE",
                                                        lineItems.getBigDecimal("UNIT_PRICE")
                                                                 .multiply(lineItems.getBigDecimal("DISC_RATE")));
                                calculateLineValues();
                            }
                            lineItems.setBigDecimal("LINKS", BigDecimal.ZERO);
                        }

                        priceStrictSum = priceStrictSum.add(lineItems.getBigDecimal("VAL"));

                        if (lineItems.getBigDecimal("FNL_PRICE").compareTo(
                                BigDecimal.ZERO) != 0) {

                            modifiedRow = lineItems.getInternalRow();
                        }
                    }

                    lineItems.next();
                }

                // After scaling, the summed rounded values can miss the target total. The
                // difference is pushed onto the last non-zero-price line, clamped at zero.
                if ((psValSum.compareTo(BigDecimal.ZERO) > 0
                     && priceStrictSum.compareTo(valueSum.subtract(psValSum)) != 0
                     || priceSum.compareTo(BigDecimal.ZERO) > 0
                     && priceStrictSum.compareTo(priceSum) != 0)
                    && modifiedRow >= 0) {

                    lineItems.goToInternalRow(modifiedRow);
                    BigDecimal newVal = null;

                    if (priceSum.compareTo(BigDecimal.ZERO) <= 0) {

                        newVal = lineItems.getBigDecimal("VAL").subtract(priceStrictSum.subtract(valueSum.subtract(psValSum)));
                    } else {

                        newVal = lineItems.getBigDecimal("VAL").subtract(priceStrictSum.subtract(priceSum));
                    }

                    if (newVal.compareTo(BigDecimal.ZERO) < 0) {

                        newVal = BigDecimal.ZERO;
                    }

                    // With zero quantity the value itself is used as the price, since division by
                    // zero is not possible.
                    lineItems.setBigDecimal("FNL_PRICE", lineItems.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0? newVal : newVal.divide(lineItems.getBigDecimal("QTY"), 4, RoundingMode.HALF_UP));

                    if (lineItems.getBigDecimal("UNIT_PRICE").compareTo(BigDecimal.ZERO) == 0) {

                        lineItems.setBigDecimal("UNIT_PRICE", lineItems.getBigDecimal("FNL_PRICE"));
                        lineItems.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                    } else {
                        lineItems.setBigDecimal("DISC_RATE", lineItems.getBigDecimal("FNL_PRICE").divide(lineItems.getBigDecimal("UNIT_PRICE"), lineItems.getColumn("DISC_RATE").getScale(), RoundingMode.HALF_UP));
                    }

                    lineItems.setBigDecimal("VAL", roundUnit != null? roundUnit
                        .round(newVal) : newVal);
                    lineItems.setBigDecimal("WHL_DISC_RATE",
                                            lineItems.getBigDecimal("DISC_RATE"));
                    lineItems.setBigDecimal("WHL_VAL", newVal);

                    if (customerClass.equals("WP")) {
                        lineItems.setBigDecimal("VIP_DISC_RATE",
                                                lineItems.getBigDecimal("DISC_RATE"));
                        lineItems.setBigDecimal("VIP_VAL", newVal);
                    }

                    lineItems.post();
                }
            }
        }

        // Totals are recomputed after all line changes so that they reflect the final prices.
        computeTotals();
    }

}
