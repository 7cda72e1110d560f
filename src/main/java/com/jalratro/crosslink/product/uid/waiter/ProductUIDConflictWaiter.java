/*
 * Lists product UID conflict rows for the current session's owner, joined with warehouse, product
 * and product-class details. list builds a brand restriction from UserBrandHome.listValidated and
 * appends it to an owner condition. It then passes the base query, that condition, a field map and
 * the caller's filter to ProvideHelper.composeSql. Finally it binds the owner id from the session
 * context and loads the rows into the caller's RecordSet. Failures are reported through the error
 * holder and a false return rather than thrown.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDConflictHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

public class ProductUIDConflictWaiter implements ProductUIDConflictHome {

    /**
     * Base SELECT with no WHERE clause. Every join is a left outer join starting from
     * PROD_UID_CNFL G, so the conflict row drives the result. The aliases A to G must match the
     * columns named in the field map and in the conditions built in list.
     */
    String conflictQuery = "SELECT A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, E.PROD_ID, E.PROD_CODE, F.PROD_NAME, F.BRAND_ID, E.COLOR_ID, E.EDITION, E.SPEC_ID, A.PROD_UID, A.CONFLICTED, G.QTY FROM ((((((PROD_UID_CNFL G LEFT OUTER JOIN PROD_UID_FILE A ON (G.PROD_UID = A.PROD_UID)) LEFT OUTER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT C ON (B.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) ";

    public ProductUIDConflictWaiter() {
    }

    /**
     * Expects aResultHolder.value to already hold a RecordSet, which is filled in place and not
     * replaced. Returns true on success, or false with aErrorHolder set when any step throws.
     */
    public boolean list(Object aFilter, VariantHolder<Object> aResultHolder,
                        VariantHolder<String> aErrorHolder)
        throws RemoteException {
        try {
            RecordSet rs = (RecordSet) aResultHolder.value;

            // Maps each result field name to its aliased column in conflictQuery; composeSql
            // receives it together with aFilter.
            HashMap<String, String> fieldMap = new HashMap<String, String> ();
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "C.UNIT_NAME");
            fieldMap.put("PROD_ID", "E.PROD_ID");
            fieldMap.put("PROD_CODE", "E.PROD_CODE");
            fieldMap.put("PROD_NAME", "F.PROD_NAME");
            fieldMap.put("BRAND_ID", "F.BRAND_ID");
            fieldMap.put("COLOR_ID", "E.COLOR_ID");
            fieldMap.put("EDITION", "E.EDITION");
            fieldMap.put("SPEC_ID", "E.SPEC_ID");
            fieldMap.put("PROD_UID", "A.PROD_UID");
            fieldMap.put("CONFLICTED", "A.CONFLICTED");
            fieldMap.put("QTY", "G.QTY");

            /*
             * Apply user-validated brands to the list if applicable.
             */
            VariantHolder validatedHolder = new VariantHolder();
            VariantHolder brandsHolder = new VariantHolder();
            StringBuffer brandsCondition = new StringBuffer();

            UserBrandHome userBrandHome = WaiterFactory.getWaiter(
                UserBrandHome.class);
            // A false return from listValidated becomes an exception carrying its error text,
            // which the catch block writes back into aErrorHolder.
            if (! userBrandHome.listValidated(null, validatedHolder,
                                              brandsHolder,
                                              aErrorHolder)) {
                throw new Exception(aErrorHolder.value);
            }
            // The brand restriction is built only when validatedHolder reports false; when it
            // reports true, no brand condition is appended.
            if (! ( (Boolean) validatedHolder.value).booleanValue()) {
                String[] brands = (String[]) brandsHolder.value;
                // Example: brands {"A", "O'B"} give " AND(F.BRAND_ID IS NULL OR F.BRAND_ID IN
                // ('A','O''B'))". An empty array keeps only rows whose product class has no brand,
                // or that match no product class at all.
                if (brands.length > 0) {
                    brandsCondition.append(" AND(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
                    for (int i = 0; i < brands.length; i++) {
                        if (i > 0) {
                            brandsCondition.append(",");
                        }
                        // Each single quote is doubled so the brand value stays inside its SQL
                        // string literal.
                        brandsCondition.append("'" + brands[i].replace("'", "''") + "'");
                    }
                    brandsCondition.append("))");
                } else {
                    brandsCondition.append(" AND F.BRAND_ID IS NULL ");
                }
            }
            /*
             * End of brands condition setting.
             */

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The brand condition starts with " AND", so it must follow the owner condition.
            // Because D.OWNER_ID must equal the bound value, conflict rows with no matching
            // SYS_UNIT_OWNER row are dropped despite the outer joins.
            ProvideHelper.composeSql(ns, conflictQuery, "D.OWNER_ID = :UNIT_ID" +
                                     brandsCondition.toString(),
                                     "", "", "A.PROD_ID",
                                     aFilter, fieldMap);

            // Binds the :UNIT_ID placeholder used in the condition above to the session context's
            // OWNER_ID topic, cast to BigDecimal.
            ns.setBigDecimal("UNIT_ID",
                             (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_ID"));

            // Rows are appended to the caller's RecordSet, and the statement is closed after
            // loading.
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();
        } catch (Exception ex) {
            // Every failure ends here, including a false listValidated, with the formatted error
            // placed in aErrorHolder.
            ExceptionFormat.format(ex, aErrorHolder);
            return false;
        }

        return true;
    }
}
