/*
 * Lets the user choose values for a named parameter through a selection dialog or frame, and
 * writes the chosen codes into the caller's holder. The static block installs an instance as the
 * workbench's defaultPicker when the class loads. pick reads the BOUND and AUTO_RFR parameters
 * once and then branches on the exact parameter name, each branch opening its own picker. Each
 * picker returns a RecordSet, from which one string column per record is copied into an array. The
 * array, or only its first element, is stored in the holder, and names with no branch here go to
 * the workbench picker.
 */
package com.jalratro.crosslink.clientutil;

import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.document.client.CashAccountFrame;
import com.jalratro.crosslink.logistics.document.client.CollectionAreaSelectDialog;
import com.jalratro.crosslink.logistics.document.client.CollectionBinSelectDialog;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.client.ZoneSelectDialog;
import com.jalratro.crosslink.material.document.client.BOMSelectDialog;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.ColorFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.PaymentModeFrame;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Picks parameter values through this application's selection dialogs and frames, and defers
 * unknown parameters to the workbench picker.
 */
public class ParameterValuePicker extends
        com.jalratro.workbench.clientutil.ParameterValuePicker {

    static {
        // The default picker is replaced only after this class is loaded.
        defaultPicker = new ParameterValuePicker();
    }

    /**
     * Returns true and fills value only when at least one record was chosen. With multiSelect it
     * stores an Object[] of strings, otherwise only the first string.
     */
    @Override
    public boolean pick(Component parent, String paramName,
                        HashMap<String, String> parameters, boolean multiSelect,
                        VariantHolder<Object> value) {
        // parameters must not be null here, because get is called on it without a check.
        String bound = parameters.get("BOUND");
        // The tree is built before dispatch, so BOUND is decoded even for the category and AC_NUM
        // branches, which never pass it to their pickers.
        ConditionTree tree = null;

        // An empty or missing BOUND leaves the tree null, so the dialogs get no preset condition.
        if (bound != null && bound.length() > 0) {
            // A new tree is made on each call, so no condition carries over from an earlier pick.
            tree = new ConditionTree();
            tree.decode(bound);
        }

        // Both locals are declared once and assigned only inside the branch that runs, so rs is
        // never read outside the branch that filled it.
        String autoRefreshString;
        RecordSet rs;

        // A missing AUTO_RFR falls back to a per-dialog default, true for some pickers and false
        // for others, as each branch shows.
        autoRefreshString = parameters.get("AUTO_RFR");

        // Names are matched with case-sensitive equals in this order, and a null paramName throws
        // NullPointerException here. With AUTO_RFR absent, the BOM, color, brand, collection-area,
        // collection-bin, location, zone and payment-mode pickers default to true. The
        // product-class, product, cash-account, customer, card and document pickers default to
        // false.
        if (paramName.equals("BOM_NUM")) {
            // The last argument is the auto-refresh flag. For example, with AUTO_RFR absent it is
            // true for this dialog, and with AUTO_RFR present BoolStr decides it from the string.
            rs = BOMSelectDialog.select(
                    parent,
                    tree,
                    multiSelect,
                    autoRefreshString == null ? true : BoolStr
                            .getBoolean(autoRefreshString));

            // A null result or zero records means the pick was cancelled, so value is left
            // untouched and false is returned.
            if (rs != null && rs.recordCount() > 0) {
                // The array has one slot per returned record, so index i in values matches record
                // i in rs.
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    // The field read has the same name as the parameter, so the selected record
                    // set must expose a column named BOM_NUM.
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                // In multi-select mode the whole array is stored, so the caller gets Object[] even
                // when only one record was chosen.
                if (multiSelect) {
                    value.value = values;
                } else {
                    // In single-select mode only record 0 is kept. For example, if three records
                    // came back, the caller sees just the first code.
                    value.value = values[0];
                }

                // true is returned only after value.value has been set, so a caller may read the
                // holder only when this returns true.
                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("PROD_CLS_CODE")) {
            // Same flow as the BOM branch, except that a missing AUTO_RFR means no automatic
            // refresh.
            rs = ProductClassSelectDialog.select(
                    parent,
                    tree,
                    multiSelect,
                    autoRefreshString == null ? false : BoolStr
                            .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    // The column name is written out but equals paramName, so the result matches
                    // reading getField(paramName).
                    values[i] = rs.getRecord(i).getField("PROD_CLS_CODE")
                            .getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("PROD_CODE")) {
            // Products use the bound tree and default to no automatic refresh, like product
            // classes.
            rs = ProductSelectDialog.select(
                    parent,
                    tree,
                    multiSelect,
                    autoRefreshString == null ? false : BoolStr
                            .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField("PROD_CODE")
                            .getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("PROD_CAT_ID")
                || paramName.equals("PROD_CAT_NAME")) {
            // The category picker takes no bound tree or auto-refresh flag. TAIL_END is passed
            // through BoolStr even when it is absent.
            rs = new ProductCategoryFrame()
                    .select(parent, BoolStr.getBoolean(parameters
                            .get("TAIL_END")), multiSelect);

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    // Both PROD_CAT_ID and PROD_CAT_NAME are read from the column of the same
                    // name, so one dialog serves either parameter.
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("COLOR_CODE")
                || paramName.equals("COLOR_NAME")) {
            // Either COLOR_CODE or COLOR_NAME opens the same color frame. Because the column read
            // is paramName, the caller gets codes or names depending on which parameter asked.
            rs = new ColorFrame()
                    .select(
                            parent,
                            tree,
                            multiSelect,
                            autoRefreshString == null ? true : BoolStr
                                    .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("BRAND_ID")
                || paramName.equals("BRAND_NAME")) {
            // Brands follow the color pattern: BRAND_ID yields ids and BRAND_NAME yields names
            // from the same frame.
            rs = new BrandFrame()
                    .select(
                            parent,
                            tree,
                            multiSelect,
                            autoRefreshString == null ? true : BoolStr
                                    .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("CLN_AREA_NUM")) {
            // WAREH_ID, when present, must parse as a BigDecimal, otherwise the constructor throws
            // NumberFormatException. When it is absent, null is passed.
            rs = CollectionAreaSelectDialog.select(
                    parent,
                    parameters.get("WAREH_ID") == null ? null : new BigDecimal(
                            parameters.get("WAREH_ID")), tree, multiSelect,
                    autoRefreshString == null ? true : BoolStr
                            .getBoolean(autoRefreshString));

            // Areas are read from the CLN_AREA_NUM column, not the id, so callers needing the id
            // must convert the number separately.
            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("CLN_BIN_NUM")) {
            // Both the warehouse and the collection-area ids are optional and are parsed the same
            // way.
            rs = CollectionBinSelectDialog.select(
                    parent,
                    parameters.get("WAREH_ID") == null ? null : new BigDecimal(
                            parameters.get("WAREH_ID")),
                    parameters.get("CLN_AREA_ID") == null ? null : new BigDecimal(
                            parameters.get("CLN_AREA_ID")), tree, multiSelect,
                    autoRefreshString == null ? true : BoolStr
                            .getBoolean(autoRefreshString));

            // The bin dialog takes the warehouse id before the area id. Swapping the two parameter
            // names would narrow by the wrong key.
            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("LOC_NUM")) {
            // Locations are narrowed only by WAREH_ID, with no collection-area argument, unlike
            // the bin picker.
            rs = LocationSelectDialog.select(
                    parent,
                    parameters.get("WAREH_ID") == null ? null : new BigDecimal(
                            parameters.get("WAREH_ID")), tree, multiSelect,
                    autoRefreshString == null ? true : BoolStr
                            .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("ZONE_NUM")) {
            // Zones use the same optional WAREH_ID parsing as locations, so an unparsable WAREH_ID
            // stops the pick before the dialog opens.
            rs = ZoneSelectDialog.select(
                    parent,
                    parameters.get("WAREH_ID") == null ? null : new BigDecimal(
                            parameters.get("WAREH_ID")), tree, multiSelect,
                    autoRefreshString == null ? true : BoolStr
                            .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("PAY_MODE_CODE")) {
            // Payment modes take only the bound tree and the flag, which defaults to true when
            // AUTO_RFR is absent.
            rs = new PaymentModeFrame()
                    .select(
                            parent,
                            tree,
                            multiSelect,
                            autoRefreshString == null ? true : BoolStr
                                    .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField(paramName).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("AC_NUM")) {
            // Account selection is filtered by AB_TYPE and TAIL_END instead of a bound condition
            // tree.
            rs = new AccountFrame()
                    .select(
                            parent,
                            parameters.get("AB_TYPE"),
                            BoolStr.getBoolean(parameters.get("TAIL_END")),
                            multiSelect);

            // The selected account numbers come from the AC_NUM column of the frame's result.
            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField("AC_NUM").getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("HA_NUM")) {
            // Cash account selection defaults to no automatic refresh.
            rs = new CashAccountFrame()
                    .select(
                            parent,
                            tree,
                            multiSelect,
                            autoRefreshString == null ? false : BoolStr
                                    .getBoolean(autoRefreshString));

            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField("HA_NUM").getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        }else if (paramName.equals("CUST_NUM")) {
            // Customers default to no automatic refresh and return the CUST_NUM column.
            rs = CustomerSelectDialog.select(parent, tree, multiSelect,autoRefreshString == null ? false : BoolStr
                    .getBoolean(autoRefreshString));
                    
            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField("CUST_NUM").getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else if (paramName.equals("CARD_NUM")) {
            // Cards use the same signature and default as customers and return the CARD_NUM
            // column.
            rs = CardSelectDialog.select(parent, tree, multiSelect,autoRefreshString == null ? false : BoolStr
                    .getBoolean(autoRefreshString));
                    
            if (rs != null && rs.recordCount() > 0) {
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    values[i] = rs.getRecord(i).getField("CARD_NUM").getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        }else if (paramName.equals("DOC_NUM")) {
            // DOC_TYPE chooses the document kind. The number column is named DOC_TYPE + "_NUM".
            rs = DocHelper.select(
                    parent,
                    parameters.get("DOC_TYPE"),
                    tree,
                    multiSelect,
                    autoRefreshString == null ? false : BoolStr
                            .getBoolean(autoRefreshString));

            // DOC_TYPE is passed to DocHelper.select unchecked, so the same raw value picks the
            // dialog and, below, names the column read.
            if (rs != null && rs.recordCount() > 0) {
                // For example, DOC_TYPE "SO" reads column "SO_NUM". A missing DOC_TYPE yields
                // "null_NUM".
                String key = parameters.get("DOC_TYPE") + "_NUM";
                Object[] values = new Object[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                    // If the returned set has no column named key, getField is called for a name
                    // the set lacks.
                    values[i] = rs.getRecord(i).getField(key).getString();
                }

                if (multiSelect) {
                    value.value = values;
                } else {
                    value.value = values[0];
                }

                return true;
            } else {
                return false;
            }
        } else {
            // Unrecognised parameter names are left to the workbench picker.
            return super.pick(parent, paramName, parameters, multiSelect, value);
        }
    }
}
