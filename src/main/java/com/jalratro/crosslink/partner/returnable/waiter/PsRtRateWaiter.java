/*
 * Looks up a returnable rate for a vender and vendee pair and a product class. It reads three
 * system parameters, then the owner's PSA_CTLR from its own partner record, then runs a joined
 * query over product classes, agreements and two rate tables. The two public lookups only fill a
 * missing ownerId from the session and place it on the vender or vendee side before delegating to
 * getRate. getRate runs both statements on TxUnit's current connection. Any failure is caught,
 * formatted into the error holder and reported as false.
 */
package com.jalratro.crosslink.partner.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class PsRtRateWaiter implements PsRtRateHome {
    /**
     * role matches PsRole codes: "R" when the owner is the vender and "E" when the owner is the
     * vendee. It only chooses which partner table supplies PSA_CTLR; venderId and vendeeId are
     * bound as given.
     */
    private boolean getRate(String role,
                            BigDecimal venderId, BigDecimal vendeeId, String pscType, BigDecimal prodClsId,
                            VariantHolder<BigDecimal> rate, VariantHolder<String> error) {
        try {
            // All three parameters are fetched in one call, and their values are cast to String
            // below. A non-string value would fail the cast and end in the catch block.
            HashMap keysMap = WaiterFactory.getWaiter(SysParameterHome.class).getKeysMap(
                    new String[]{
                            "PSA_RTR_PSC_TYPE_ENABLED",
                            "PSA_RTR_PROD_CAT_ENABLED",
                            "PSA_RTR_PROD_CAT_DEFINITION"
                    }
            );

            boolean pscTypeEnabled = BoolStr.getBoolean((String) keysMap.get("PSA_RTR_PSC_TYPE_ENABLED"));
            boolean prodCatEnabled = BoolStr.getBoolean((String) keysMap.get("PSA_RTR_PROD_CAT_ENABLED"));
            String prodCatDefinition = (String) keysMap.get("PSA_RTR_PROD_CAT_DEFINITION");

            // This is the default product-category expression, and a non-empty definition
            // overrides it. For example, "PROD_CAT_ID@4{x}" gives s = "4" and
            // "$LEFT$(A.PROD_CAT_ID, 4)", and "PROD_CAT_ID@4" gives the same. Any other value,
            // such as "X", gives "A.X".
            String prodCatDefSql = "A.PROD_CAT_ID";
            if ((prodCatDefinition != null) && (prodCatDefinition.length() > 0)) {
                if (prodCatDefinition.startsWith("PROD_CAT_ID@")) {
                    int p = prodCatDefinition.indexOf('{');

                    // With no brace the string length is used as the end, so all text after the
                    // prefix is taken.
                    if (p < 0) {
                        p = prodCatDefinition.length();
                    }

                    String s = prodCatDefinition.substring("PROD_CAT_ID@".length(), p);

                    // The text after the prefix becomes the second argument word for word, and
                    // $LEFT$ stays unchanged in the SQL text.
                    prodCatDefSql = new StringBuilder("$LEFT$(A.PROD_CAT_ID, ").
                            append(s).append(")").toString();
                } else {
                    prodCatDefSql = new StringBuilder("A.").
                            append(prodCatDefinition).toString();
                }
            }

            // One NamedStatement is prepared twice, first for the PSA_CTLR lookup and then for the
            // rate query, and it is closed once at the end.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            String psaCtlr = "";
            // For role "R", the owner's VENDEE row for this vendee supplies PSA_CTLR. Otherwise
            // the VENDER row does, with OWNER_ID bound to the vendee id and VENDER_ID to the
            // vender id.
            if (role.equals("R")) {
                stmt.prepare("SELECT PSA_CTLR FROM VENDEE WHERE OWNER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID");
            } else {
                stmt.prepare("SELECT PSA_CTLR FROM VENDER WHERE OWNER_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID");
            }
            // Both ids are set whichever query was prepared, since each query names both
            // parameters.
            stmt.setBigDecimal("VENDEE_ID", vendeeId);
            stmt.setBigDecimal("VENDER_ID", venderId);
            ResultSet rs = stmt.executeQuery();
            // If no partner row exists, psaCtlr keeps its initial value and is still bound to
            // :PSA_CTLR below.
            if (rs.next()) {
                psaCtlr = rs.getString("PSA_CTLR");
            }
            rs.close();

            // The subquery cross-joins PROD_CLS and PSA, and the outer WHERE narrows the result to
            // one class and one agreement key. PROD_RTR adds a class-specific rate, and PSA_RTR
            // adds an agreement rate for :PSC_TYPE and the category field. With the category
            // parameter off, only PSA_RTR rows whose PROD_CAT_ID is '*' can match.
            String sql = new StringBuilder("SELECT A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, ").
                    append("C.RTNA_RATE AS PSA_RTNA_RATE, B.RTNA_RATE AS PROD_RTNA_RATE ").
                    append("FROM ((SELECT A.PROD_CLS_ID, ").
                    append(prodCatDefSql).append(" AS RTR_PROD_CAT_FLD, ").
                    append("B.DFLT_RTNA_RATE, B.VENDER_ID, B.VENDEE_ID, B.PSA_CTLR ").
                    append("FROM PROD_CLS A, PSA B ").
                    append(") A ").
                    append("LEFT OUTER JOIN PROD_RTR B ").
                    append("ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR AND A.PROD_CLS_ID = B.PROD_CLS_ID)").
                    append(") ").
                    append("LEFT OUTER JOIN PSA_RTR C ").
                    append("ON (").
                    append("A.VENDER_ID = C.VENDER_ID AND A.VENDEE_ID = C.VENDEE_ID AND A.PSA_CTLR = C.PSA_CTLR AND ").
                    append("C.PSC_TYPE = :PSC_TYPE AND ").
                    append(prodCatEnabled ? "A.RTR_PROD_CAT_FLD" : "'*'").
                    append(" = C.PROD_CAT_ID").
                    append(") ").
                    append("WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND ").
                    append("A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID").
                    toString();

            // Set before the query, so a missing row or three null rates return zero rather than
            // the caller's earlier value.
            rate.value = BigDecimal.ZERO;

            stmt.prepare(sql);

            // When the type parameter is off, '*' is bound, so only PSA_RTR rows with PSC_TYPE '*'
            // can match.
            stmt.setString("PSC_TYPE", pscTypeEnabled ? pscType : "*");
            stmt.setBigDecimal("VENDER_ID", venderId);
            stmt.setBigDecimal("VENDEE_ID", vendeeId);
            stmt.setString("PSA_CTLR", psaCtlr);
            stmt.setBigDecimal("PROD_CLS_ID", prodClsId);

            rs = stmt.executeQuery();

            // Only the first row is read; for example, prod null, psa 0.05 and dflt 0.10 give
            // 0.05.
            if (rs.next()) {
                BigDecimal dflt = rs.getBigDecimal("DFLT_RTNA_RATE");
                BigDecimal psa = rs.getBigDecimal("PSA_RTNA_RATE");
                BigDecimal prod = rs.getBigDecimal("PROD_RTNA_RATE");

                // Product class rate wins over the agreement rate, which wins over the default rate.
                if (prod != null) {
                    rate.value = prod;
                } else if (psa != null) {
                    rate.value = psa;
                } else if (dflt != null) {
                    rate.value = dflt;
                }
            }

            rs.close();
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    @Override
    public boolean getByVendee(BigDecimal ownerId, BigDecimal venderId,
                               String pscType, BigDecimal prodClsId,
                               VariantHolder<BigDecimal> rate,
                               VariantHolder<String> error) {
        // A null ownerId is replaced by the OWNER_ID topic of the current session context.
        if (ownerId == null)
            ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        // The owner goes on the vendee side and venderId on the vender side.
        return getRate("E", venderId, ownerId, pscType, prodClsId, rate, error);
    }

    @Override
    public boolean getByVender(BigDecimal ownerId, BigDecimal vendeeId,
                               String pscType, BigDecimal prodClsId,
                               VariantHolder<BigDecimal> rate,
                               VariantHolder<String> error) {
        if (ownerId == null)
            ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        // Mirror of getByVendee: here the owner is the vender and vendeeId is the vendee.
        return getRate("R", ownerId, vendeeId, pscType, prodClsId, rate, error);
    }
}
