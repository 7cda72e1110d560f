/*
 * Looks up product rows for the session's owner unit and fills a RecordSet with product class,
 * category, unit, personnel and per-unit pricing columns. Rows can be found by id or code, by a
 * barcode-or-code search sequence, by a class, color, spec and edition combination, or listed by a
 * filter. Every one of these queries starts from the shared select built by buildSelectSql, which
 * may join an extension sub-query named in ProductEr.map. The lookup and list methods keep only
 * active rows and the brands the user may see. Two system parameters are read once and cached in
 * static fields, and failures come back as text in errorHolder or as a RemoteException.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.SpecHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductExtCodeParserHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Each lookup takes the owner unit from the session topic OWNER_ID and binds it to both UNIT_ID
 * and CTRL_UNIT_ID. The no-extension methods get, getByNumber and list pass null for both emulator
 * and arg, so they always run the plain query.
 */
public class ProductWaiter implements ProductHome {
    public ProductWaiter() {
    }

    /**
     * Holds the package's Res messages, which are used for the assembled-key and unknown-code
     * errors; the generic unknown-object message comes from DataModel instead.
     */
    private static final ResourceBundle resourceBundle =
            ResourceBundle.getBundle(ProductWaiter.class.getPackage().getName() +
                    ".Res");

    private static final String selectSql =
            "SELECT B1.PROD_ID, B1.PROD_CODE, A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, " +
            "A1.BRAND_ID, A1.MODEL, A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, " +
            "A1.SUB_STYLE, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SALES_DATE, A1.EXPD_DATE, " +
            "A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, " +
            " A1.UID_ADOPTED, A1.PROD_LINK, A1.INPUT_CODE, A1.SHARED, " +
            "A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, " +
            "A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.MULTI_COLOR, " +
            "B1.COLOR_ID, B1.COLOR_CMT, A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID, " +
            "B1.SPEC_ID, B1.SPEC_CMT, A1.MULTI_EDITION, B1.EDITION, B1.EDITION_CMT, A1.OPR_ID, " +
            "A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, " +
            "$DATEVALUE$(A1.UPD_TIME) AS UPD_DATE, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE, " +
            "A4.WS_TAX_RATE, A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, " +
            "A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME, " +
            "B1.PROPORTION, B1.INNER_BC, B1.INTL_BC, B1.MAX_SN, B1.PD_DTL_PROP_1, " +
            "B1.PD_DTL_PROP_2, B1.PD_DTL_DESC, B1.DELETED, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, " +
            "A1.GENDER, A1.SUITE_PROP, A1.SUITE_CLS_ID, A1.PROD_CLS_CODE AS SUITE_CLS_CODE, " +
            "A1.PROD_NAME AS SUITE_CLS_NAME, A1.UOM, A1.SEASON, A1.BATCH_NUM, A1.MKT_GRD, " +
            "A1.MKT_SORT, A1.MKT_TYPE, A1.SALES_CHNL, A1.PROD_PROP_1, A1.PROD_PROP_2, A1.PRC_LVL, " +
            "A1.STUFFING, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE, A1.MTRL_PERD, A1.PDN_PERD, " +
            "A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.LBL_BC, " +
            "A1.ORIGIN, A1.MFR_BRAND_ID, A1.PROD_STD, A1.PROD_GRD, " +
            "A1.MFR_ID, A5.UNIT_CODE AS MFR_CODE, A5.UNIT_NAME AS MFR_NAME, " +
            "A1.DSGN_UNIT_ID, A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, " +
            "A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, " +
            "A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE, A1.STORY_LINE, A1.IS_SAMPLE, A1.SAMPLE_NUM, " +
            "A1.STK_ADOPTED, A1.STK_GRD, A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, " +
            "A1.UNIT_WD, A1.UNIT_HT, A1.STD_PACK_QTY, A1.STD_PACK_WGT, A1.STD_PACK_VOL, " +
            "A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.INNER_PCK, A1.PCK_TYPE, " +
            "A1.IS_PGB, A1.PROD_STATUS@ER@ " +
            "FROM (((((((((@ER@PROD_CLS A1 " +
            "INNER JOIN PRODUCT B1 ON (A1.PROD_CLS_ID = B1.PROD_CLS_ID)) @ER@" +
            "LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID)) " +
            "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT A5 ON (A1.MFR_ID = A5.UNIT_ID))";

    /**
     * Removes the markers once at class load, so the query without an extension needs no string
     * work on each call.
     */
    private static final String selectSql0 = selectSql.replaceAll("\\@ER\\@", "");

    /**
     * Keeps class rows whose status is not 'D' and that are either shared or controlled by the
     * owner unit, plus detail rows not marked deleted. Callers must bind CTRL_UNIT_ID whenever
     * this text is used.
     */
    private static final String activeCondition =
            "A1.PROD_STATUS <> 'D' AND " +
            "(A1.SHARED = 'T' OR A1.CTRL_UNIT_ID = :CTRL_UNIT_ID) " +
            " AND B1.DELETED = 'F'";

    /**
     * Passed to ProvideHelper.composeSql by listEr as the code column of the product table.
     */
    private static final String codeColumn = "B1.PROD_CODE";

    /**
     * Used as the "*" order when the searching-sequence parameter has no default entry: the
     * international barcode is tried first, then the inner barcode, then the product code.
     */
    private static final String defaultSearchOrder =
            "INTL_BC;INNER_BC;PROD_CODE";

    /**
     * Maps an emulator name to "className[;leftFlag[;extraColumns]]", and buildSelectSql reads it.
     */
    private static final Properties erMappings = new Properties();

    /**
     * Maps a search type, taken from the text after a tab in the key, to a ';' separated field
     * order, with "*" as the fallback entry. It is null until getByNumberEr first builds it.
     */
    private static HashMap<String, String> searchSequence = null;

    /**
     * Cached boolean form of SHIELD_INACTIVE_PRODUCT. When it is true, code and number lookups
     * also require PROD_STATUS = 'A'. It is null until read.
     */
    private static Boolean shieldInactive = null;

    static {
        // If loading fails, the exception is ignored and the map keeps whatever was read, so
        // unmapped emulators fall back to selectSql0.
        try {
            erMappings.load(
                    ProductWaiter.class.getClassLoader().getResourceAsStream(
                            (ProductClassWaiter.class.getPackage().getName() +
                                    ".").replace('.', '/') + "ProductEr.map"));
        } catch (Exception ex) {
        }
    }

    // Returns the product query; when the emulator maps to an extension, its columns
    // and joined sub-query are inserted at the @ER@ markers.
    private String buildSelectSql(String emulator, Object arg) throws
            Exception {
        String erSql = null;
        boolean leftFlag = false;
        String erColumns = null;
        // An emulator with no mapping, or with an empty mapping, leaves erSql null and returns the
        // plain query.
        if (emulator != null && erMappings != null) {
            String er = erMappings.getProperty(emulator);
            if (er != null && er.length() > 0) {
                // For example, "pkg.SomeEr;x;ER.A, ER.B" splits into the class name, the value
                // that BoolStr turns into the join type, and extra select columns. Parts that are
                // left out keep an INNER join and no extra columns.
                String[] ps = er.split(";");
                String className = ps[0];
                if (ps.length > 1) {
                    leftFlag = BoolStr.getBoolean(ps[1]);
                }
                if (ps.length > 2) {
                    erColumns = ps[2];
                }

                // A new instance is made on each call, and its parse(arg) must return a table
                // expression exposing PROD_ID, because it is joined with the alias ER.
                ProductEr erImpl = (ProductEr) Class.forName(className).newInstance();
                erSql = erImpl.parse(arg);
            }
        }

        // A null result from parse also selects the plain query, even when a mapping exists.
        if (erSql == null) {
            return selectSql0;
        }

        // Each search starts four characters past the previous marker, so i, j and k are the
        // first, second and third markers in text order.
        int i = selectSql.indexOf("@ER@");
        int j = selectSql.indexOf("@ER@", i + 4);
        int k = selectSql.indexOf("@ER@", j + 4);

        StringBuffer sb = new StringBuffer();
        sb.append(selectSql.substring(0, i));
        // The extension columns go after the last fixed column, so the fixed column positions stay
        // the same.
        if (erColumns != null && erColumns.length() > 0) {
            sb.append(", ").append(erColumns);
        }
        sb.append(selectSql.substring(i + 4, j));
        // Adds one more opening parenthesis before PROD_CLS A1, which matches the extra closing
        // parenthesis added after the ER join condition, so the nesting stays balanced.
        sb.append("(");
        sb.append(selectSql.substring(j + 4, k));
        // The ER join sits straight after the PRODUCT join, so the later outer joins apply to the
        // joined result.
        sb.append(" ").append(leftFlag ? "LEFT OUTER" : "INNER").append(" JOIN ");
        sb.append(erSql);
        sb.append(" ER ON (B1.PROD_ID = ER.PROD_ID)) ");
        sb.append(selectSql.substring(k + 4));

        return sb.toString();
    }

    public boolean getEr(String emulator, Object arg,
                         Object keyValue, VariantHolder<Object> beanHolder, VariantHolder<String> errorHolder) throws
            RemoteException {
        try {
            SysParameterHome sysParameterHome =
                    WaiterFactory.getWaiter(SysParameterHome.class);
            // A numeric key means lookup by PROD_ID, and it is never filtered by status. Only code
            // lookups read and apply SHIELD_INACTIVE_PRODUCT.
            boolean cShieldInactive =
                    false;
            if (!(keyValue instanceof BigDecimal)) {
                if (shieldInactive == null) {
                    shieldInactive =
                            BoolStr.getBoolean(sysParameterHome.getValue("SHIELD_INACTIVE_PRODUCT"));
                }
                cShieldInactive = shieldInactive;
            }

            boolean isFound = false;
            // A null holder means the caller only wants to know whether the row exists. An empty
            // holder gets a TransientRecordSet to load into.
            if (beanHolder != null && beanHolder.value == null) {
                beanHolder.value = new TransientRecordSet();
            }
            RecordSet bean =
                    beanHolder == null ? null : (RecordSet) beanHolder.value;

            StringBuffer sb = new StringBuffer();
            VariantHolder allFlagHolder = new VariantHolder();
            VariantHolder brandsHolder = new VariantHolder();
            UserBrandHome userBrandHome =
                    WaiterFactory.getWaiter(UserBrandHome.class);
            // A failed brand validation aborts the lookup, and the catch block turns it into a
            // RemoteException.
            if (!userBrandHome.listValidated(null, allFlagHolder, brandsHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            // Unless the user may see all brands, only unbranded classes and the listed brands
            // pass. Example: brands {"AB", "O'K"} add " AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN
            // ('AB','O''K'))". An empty list leaves only unbranded classes.
            if (!(Boolean) allFlagHolder.value) {
                String[] brands = (String[]) brandsHolder.value;
                if (brands.length > 0) {
                    sb.append(" AND" + "(A1.BRAND_ID IS NULL" + " OR A1.BRAND_ID IN (");
                    for (int i = 0; i < brands.length; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        // Doubling single quotes keeps a brand code from ending the SQL literal
                        // early.
                        sb.append("'" + brands[i].replace("'", "''") + "'");
                    }
                    sb.append("))");
                } else {
                    sb.append(" AND A1.BRAND_ID IS NULL ");
                }
            }
            NamedStatement stmt =
                    new NamedStatement(TxUnit.getConnection());
            BigDecimal ownerId =
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");

            // The WHERE clause is built from activeCondition, then the optional status filter,
            // then the key condition, and the brand clause is added last at prepare time.
            String sSql = buildSelectSql(emulator, arg) + " WHERE " +
                          activeCondition +
                          (cShieldInactive ? " AND A1.PROD_STATUS = 'A'" : "");
            if (keyValue instanceof BigDecimal) {
                sSql += " AND B1.PROD_ID = :PROD_ID";
            } else {
                sSql += " AND B1.PROD_CODE = :PROD_CODE";
            }
            stmt.prepare(sSql + sb);
            // The key is bound with the same type test that chose the condition, so a
            // non-BigDecimal key must be a String or the cast fails.
            if (keyValue instanceof BigDecimal) {
                stmt.setBigDecimal("PROD_ID", (BigDecimal) keyValue);
            } else {
                stmt.setString("PROD_CODE", (String) keyValue);
            }

            // Both names are bound to the owner unit: UNIT_ID picks the A4 pricing row and
            // CTRL_UNIT_ID is used by activeCondition.
            stmt.setBigDecimal("UNIT_ID", ownerId);
            stmt.setBigDecimal("CTRL_UNIT_ID", ownerId);

            ResultSet rs = stmt.executeQuery();
            // With a bean, the rows are loaded and found means at least one record. Without one,
            // only the first row is probed and the result set is closed here.
            if (bean != null) {
                RecordSetHelper.loadFromResultSet(rs, bean);
                isFound = bean.recordCount() > 0;
            } else {
                isFound = rs.next();
                rs.close();
            }

            // Not finding a row is not an exception: the method returns false and puts the
            // formatted message with the product caption and the key in errorHolder.
            if (!isFound) {
                errorHolder.value =
                        MessageFormat.format(DataModel.getDefault().
                                             getSentence("MSG_UNKNOWN_OBJECT"),
                                             DataModel.getDefault().getCaption(
                                                     "PRODUCT"), keyValue);
            }

            stmt.close();
            return isFound;
        } catch (Exception ex) {
            // Any failure, including a brand validation error or a missing extension class,
            // reaches the caller as a RemoteException carrying the formatted text.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    public boolean get(Object executeParam, VariantHolder<Object> beanHolder,
                       VariantHolder<String> errorHolder) throws RemoteException {
        // Looks up by id or code with the plain query and no extension.
        return getEr(null, null, executeParam, beanHolder, errorHolder);
    }

    public boolean getByNumberEr(String emulator, Object arg, Object executeParam,
                                 VariantHolder<Object> beanHolder, VariantHolder<String> errorHolder) {
        try {
            // Both caches are filled under the class lock, and each is checked again inside it, so
            // a thread that lost the race does not rebuild them.
            if (searchSequence == null || shieldInactive == null) {
                synchronized (ProductWaiter.class) {
                    SysParameterHome sysParameterHome =
                            WaiterFactory.getWaiter(SysParameterHome.class);
                    if (searchSequence == null) {
                        final String sequences =
                                sysParameterHome.
                                getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE");
                        searchSequence = new HashMap<String, String>();
                        // Example: "A=INTL_BC;PROD_CODE|PROD_CODE" gives {"A":
                        // "INTL_BC;PROD_CODE", "*": "PROD_CODE"}. An entry without '=' becomes the
                        // default, and a later default entry replaces an earlier one.
                        String[] seqs = sequences.split("\\|");
                        for (String seq : seqs) {
                            String[] ps = seq.split("=");
                            if (ps.length == 1) {
                                searchSequence.put("*", ps[0]);
                            } else {
                                searchSequence.put(ps[0], ps[1]);
                            }
                        }
                        // The built-in order is used only when the parameter gives no default
                        // entry.
                        if (!searchSequence.containsKey("*")) {
                            searchSequence.put("*", defaultSearchOrder);
                        }
                    }
                    if (shieldInactive == null) {
                        shieldInactive =
                                BoolStr.getBoolean(sysParameterHome.getValue("SHIELD_INACTIVE_PRODUCT"));
                    }
                }
            }
            boolean isFound;
            if (beanHolder != null && beanHolder.value == null) {
                beanHolder.value = new TransientRecordSet();
            }
            RecordSet bean =
                    beanHolder == null ? null : (RecordSet) beanHolder.value;
            // One statement is prepared again for each search field, or once for the assembly
            // lookup, and it is closed after the branch.
            final NamedStatement stmt =
                    new NamedStatement(TxUnit.getConnection());
            isFound = false;
            BigDecimal ownerId =
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");

            String sql = buildSelectSql(emulator, arg);
            StringBuffer sb = new StringBuffer();

            VariantHolder allFlagHolder = new VariantHolder();
            VariantHolder brandsHolder = new VariantHolder();
            UserBrandHome userBrandHome =
                    WaiterFactory.getWaiter(UserBrandHome.class);
            if (!userBrandHome.listValidated(null, allFlagHolder, brandsHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            if (!(Boolean) allFlagHolder.value) {
                String[] brands = (String[]) brandsHolder.value;
                if (brands.length > 0) {
                    sb.append(" AND" + "(A1.BRAND_ID IS NULL" + " OR A1.BRAND_ID IN (");
                    for (int i = 0; i < brands.length; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append("'" + brands[i].replace("'", "''") + "'");
                    }
                    sb.append("))");
                } else {
                    sb.append(" AND A1.BRAND_ID IS NULL ");
                }
            }
            // Unlike getEr, the status filter is applied to every number search when the parameter
            // is true, and the brand clause is already part of the condition.
            String condition = activeCondition +
                               (shieldInactive.booleanValue() ? " AND A1.PROD_STATUS = 'A'" : "") + sb.toString();

            // A plain key is treated as a String to search by barcode or code. An array is read as
            // class, color, spec and optional edition keys.
            if (!executeParam.getClass().isArray()) {
                String prodKey = (String) executeParam;
                String key = null;
                String order = null;
                String search_type = null;

                ProductExtCodeParserHome parser =
                        WaiterFactory.getWaiter(ProductExtCodeParserHome.
                        class);
                // Text after a tab selects the search sequence to use.
                int pos = prodKey.indexOf('\t');
                if (pos >= 0) {
                    search_type = prodKey.substring(pos + 1);
                }
                // Without a tab the whole key is used, and search_type stays null, which matches
                // only a null map key before "*" is tried.
                key = pos >= 0 ? prodKey.substring(0, pos) : prodKey;

                // The parser returns an array in which element 1 may force a field order and
                // element 2 is the value bound to PROD_KEY. The text searched is always the
                // parser's number, not the raw key.
                String[] result = parser.parse(key);
                order = result[1];
                String number = result[2];
                // The order is chosen in this sequence: the order from the parser, then the
                // search-type entry, then "*". If the result is still null, it becomes empty, and
                // the loop then tries nothing and reports not found.
                if (order == null || order.length() == 0) {
                    order = searchSequence.get(search_type);
                    if (order == null || order.length() == 0) {
                        order = searchSequence.get("*");
                    }
                    if (order == null) {
                        order = "";
                    }
                }
                String[] fields = order.split(";");
                // Fields are tried in order and the loop stops at the first hit. Example:
                // "INTL_BC;PROD_CODE" searches B1.INTL_BC first, and searches PROD_CODE only when
                // no row matched. Unknown names are skipped.
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].equals("INTL_BC")) {
                        stmt.prepare(
                                sql + (" WHERE " +
                                       condition + " AND B1.INTL_BC = :PROD_KEY"));
                    } else if (fields[i].equals("INNER_BC")) {
                        stmt.prepare(
                                sql + (" WHERE " +
                                       condition + " AND B1.INNER_BC = :PROD_KEY"));
                    } else if (fields[i].equals("PROD_CODE")) {
                        stmt.prepare(
                                sql + (" WHERE " +
                                       condition + " AND B1.PROD_CODE = :PROD_KEY"));
                    } else {
                        continue;
                    }
                    // Parameters are bound again after each prepare, because preparing replaces
                    // the previous statement text.
                    stmt.setBigDecimal("UNIT_ID", ownerId);
                    stmt.setBigDecimal("CTRL_UNIT_ID", ownerId);
                    stmt.setString("PROD_KEY", number);
                    ResultSet rs = stmt.executeQuery();
                    if (bean != null) {
                        RecordSetHelper.loadFromResultSet(rs, bean);
                        isFound = bean.recordCount() > 0;
                    } else {
                        isFound = rs.next();
                        rs.close();
                    }
                    if (isFound) {
                        break;
                    }
                }
                // The message quotes the key without the tab suffix, not the parsed number.
                if (!isFound) {
                    errorHolder.value =
                            MessageFormat.format(DataModel.getDefault().
                                                 getSentence("MSG_UNKNOWN_OBJECT"),
                                                 DataModel.getDefault().getCaption(
                                                         "PRODUCT"),
                                                 key);
                }
            } else {
                // The array needs at least three elements. The fourth, the edition, defaults to
                // "#" when it is left out.
                final Object productClassKey = ( (Object[]) executeParam)[0];
                final Object colorKey = ( (Object[]) executeParam)[1];
                Object specKey = ( (Object[]) executeParam)[2];
                Object editionKey = "#";
                if ( ( (Object[]) executeParam).length > 3) {
                    editionKey = ( (Object[]) executeParam)[3];
                }

                String sSql = sql + " WHERE " + condition;
                // The class may be given by id or by code. Any other type, including null, throws,
                // and the catch block turns that into a false result with an error text.
                if (productClassKey instanceof BigDecimal) {
                    sSql = sSql + " AND A1.PROD_CLS_ID = :PROD_CLS_ID";
                } else if (productClassKey instanceof String) {
                    sSql = sSql + " AND A1.PROD_CLS_CODE = :PROD_CLS_CODE";
                } else {
                    throw new IllegalArgumentException();
                }
                // A class without multiple colors matches whatever the color key is. With a color
                // id or color code, only that detail row of a multi-color class matches. Any other
                // color value leaves only single-color classes.
                sSql += " AND (A1.MULTI_COLOR = '" + "F" + "'";
                if (colorKey instanceof BigDecimal) {
                    sSql += " OR B1.COLOR_ID = :COLOR_ID";
                } else if (colorKey instanceof String) {
                    sSql +=
                            " OR B1.COLOR_ID = ANY(SELECT COLOR_ID " +
                            "FROM COLOR WHERE COLOR_CODE = :COLOR_CODE)";
                }
                sSql += ")";
                sSql += " AND (A1.MULTI_SPEC = '" + "F" + "'";
                // A spec id matches directly. "$X" matches spec code X, and "#X" matches spec
                // number X within the class's own spec group. Example: "#2" binds SPEC_KEY "2"
                // against SPEC_NUM. Other strings, including empty ones, match only classes
                // without multiple specs.
                if (specKey instanceof BigDecimal) {
                    sSql += " OR B1.SPEC_ID = :SPEC_ID";
                } else if (specKey instanceof String) {
                    String s = (String) specKey;
                    if (s.length() > 0 &&
                        (s.startsWith("$") || s.startsWith("#"))) {
                        // The prefix is removed before binding, so SPEC_KEY carries only the code
                        // or number.
                        specKey = s.substring(1);
                        if (s.startsWith("$")) {
                            sSql += " OR B1.SPEC_ID = ANY(SELECT SPEC_ID " +
                                    "FROM SPEC WHERE SPEC_CODE = :SPEC_KEY)";
                        } else {
                            sSql += " OR B1.SPEC_ID = ANY(SELECT SPEC_ID " +
                                    "FROM SPEC WHERE A1.SPEC_GRP_ID = SPEC_GRP_ID AND SPEC_NUM = :SPEC_KEY)";
                        }
                    } else {
                        specKey = null;
                    }
                }
                sSql += ")";
                // The edition is always compared, so a multi-edition class matches only the detail
                // row whose EDITION equals the key, or "#" when none was given.
                sSql += " AND (A1.MULTI_EDITION = '" + "F" +
                        "'" + " OR B1.EDITION = :EDITION)";
                stmt.prepare(sSql);
                stmt.setBigDecimal("UNIT_ID", ownerId);
                stmt.setBigDecimal("CTRL_UNIT_ID", ownerId);

                if (productClassKey instanceof BigDecimal) {
                    stmt.setBigDecimal("PROD_CLS_ID",
                                       (BigDecimal) productClassKey);
                } else if (productClassKey instanceof String) {
                    stmt.setString("PROD_CLS_CODE", (String) productClassKey);
                }

                if (colorKey instanceof BigDecimal) {
                    stmt.setBigDecimal("COLOR_ID", (BigDecimal) colorKey);
                } else if (colorKey instanceof String) {
                    stmt.setString("COLOR_CODE", (String) colorKey);
                }

                if (specKey instanceof BigDecimal) {
                    stmt.setBigDecimal("SPEC_ID", (BigDecimal) specKey);
                } else if (specKey instanceof String) {
                    stmt.setString("SPEC_KEY", (String) specKey);
                }

                // The cast requires the fourth array element to be a String.
                stmt.setString("EDITION", (String) editionKey);

                final ResultSet rs = stmt.executeQuery();
                if (bean != null) {
                    RecordSetHelper.loadFromResultSet(rs, bean);
                    isFound = bean.recordCount() > 0;
                } else {
                    isFound = rs.next();
                    rs.close();
                }

                // For the message, keys given as ids are turned into their codes so that the text
                // shows readable values. String keys are shown as given, and a spec key is shown
                // after its prefix was removed.
                if (!isFound) {
                    String sProductClassKey = productClassKey.toString();
                    if (productClassKey instanceof BigDecimal) {
                        ProductClassHome productClassHome =
                                WaiterFactory.getWaiter(ProductClassHome.
                                class);
                        sProductClassKey =
                                productClassHome.getCode( (BigDecimal) productClassKey);
                    }

                    String sColorKey = colorKey.toString();
                    if (colorKey instanceof BigDecimal) {
                        ColorHome colorHome =
                                WaiterFactory.getWaiter(ColorHome.class);
                        sColorKey = colorHome.getCode( (BigDecimal) colorKey);
                    }

                    String sSpecKey = specKey.toString();
                    if (specKey instanceof BigDecimal) {
                        SpecHome specHome =
                                WaiterFactory.getWaiter(SpecHome.class);
                        VariantHolder specNumHolder = new VariantHolder();
                        specNumHolder.value = new RecordSet();
                        // The spec number replaces the id only when the spec lookup succeeds.
                        // Otherwise the id text stays in the message.
                        if (specHome.get(specKey, specNumHolder, errorHolder)) {
                            RecordSet rsSpec =
                                    (RecordSet) specNumHolder.value;
                            sSpecKey = rsSpec.getRecord(0).getField("SPEC_NUM").getString();
                        }
                    }

                    // MSG_UNKNOWN_PRODUCT_ASSEMBLE is filled with the class, color, spec and
                    // edition values, in that order.
                    errorHolder.value =
                            MessageFormat.format(resourceBundle.getString("MSG_UNKNOWN_PRODUCT_ASSEMBLE"),
                                                 sProductClassKey, sColorKey,
                                                 sSpecKey,
                                                 editionKey);
                }
            }
            stmt.close();
            return isFound;
        } catch (Exception e) {
            // Unlike getEr, failures do not throw: the formatted exception text goes into
            // errorHolder and the method returns false.
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    public boolean getByNumber(Object executeParam,
                               VariantHolder<Object> beanHolder,
                               VariantHolder<String> errorHolder) {
        // Runs the number or assembly search on the plain query with no extension.
        return getByNumberEr(null, null, executeParam, beanHolder, errorHolder);
    }

    public boolean listEr(String emulator, Object arg, Object keyAndValues,
                          VariantHolder<Object> beanHolder, VariantHolder<String> errorHolder) {
        try {
            // Maps the field names a caller may filter on to the SQL expressions of the select, so
            // composeSql can turn keyAndValues into conditions on the joined tables. UPD_DATE maps
            // to the same $DATEVALUE$ expression as the select column.
            HashMap<String, String> drivenFields = new HashMap<String, String>();
            drivenFields.put("PROD_ID", "B1.PROD_ID");
            drivenFields.put("PROD_CODE", "B1.PROD_CODE");
            drivenFields.put("PROD_CLS_ID", "A1.PROD_CLS_ID");
            drivenFields.put("PROD_CLS_CODE", "A1.PROD_CLS_CODE");
            drivenFields.put("PROD_NAME", "A1.PROD_NAME");
            drivenFields.put("PROD_CAT_ID", "A1.PROD_CAT_ID");
            drivenFields.put("BRAND_ID", "A1.BRAND_ID");
            drivenFields.put("GENDER", "A1.GENDER");
            drivenFields.put("MODEL", "A1.MODEL");
            drivenFields.put("SUB_MODEL", "A1.SUB_MODEL");
            drivenFields.put("MAIN_STYLE", "A1.MAIN_STYLE");
            drivenFields.put("ASSIS_STYLE", "A1.ASSIS_STYLE");
            drivenFields.put("SUB_STYLE", "A1.SUB_STYLE");
            drivenFields.put("QTY_DIGIT", "A1.QTY_DIGIT");
            drivenFields.put("YEAR_VAL", "A1.YEAR_VAL");
            drivenFields.put("SALES_DATE", "A1.SALES_DATE");
            drivenFields.put("EXPD_DATE", "A1.EXPD_DATE");
            drivenFields.put("LST_PRICE", "A1.LST_PRICE");
            drivenFields.put("OUT_MTRL", "A1.OUT_MTRL");
            drivenFields.put("IN_MTRL", "A1.IN_MTRL");
            drivenFields.put("MFR_BRAND_ID", "A1.MFR_BRAND_ID");
            drivenFields.put("UID_ADOPTED", "A1.UID_ADOPTED");
            drivenFields.put("PROD_LINK", "A1.PROD_LINK");
            drivenFields.put("INPUT_CODE", "A1.INPUT_CODE");
            drivenFields.put("SHARED", "A1.SHARED");
            drivenFields.put("CTRL_UNIT_ID", "A1.CTRL_UNIT_ID");
            drivenFields.put("CTRL_UNIT_CODE", "A2.UNIT_CODE");
            drivenFields.put("CTRL_UNIT_NAME", "A2.UNIT_NAME");
            drivenFields.put("SEQ_NUM", "A1.SEQ_NUM");
            drivenFields.put("DESCRIPTION", "A1.DESCRIPTION");
            drivenFields.put("DETAIL", "A1.DETAIL");
            drivenFields.put("MULTI_COLOR", "A1.MULTI_COLOR");
            drivenFields.put("COLOR_ID", "B1.COLOR_ID");
            drivenFields.put("COLOR_CMT", "B1.COLOR_CMT");
            drivenFields.put("MULTI_SPEC", "A1.MULTI_SPEC");
            drivenFields.put("SPEC_GRP_ID", "A1.SPEC_GRP_ID");
            drivenFields.put("SPEC_ID", "B1.SPEC_ID");
            drivenFields.put("SPEC_CMT", "B1.SPEC_CMT");
            drivenFields.put("MULTI_EDITION", "A1.MULTI_EDITION");
            drivenFields.put("EDITION", "B1.EDITION");
            drivenFields.put("EDITION_CMT", "B1.EDITION_CMT");
            drivenFields.put("OPR_ID", "A1.OPR_ID");
            drivenFields.put("OPR_CODE", "A3.PRSNL_CODE");
            drivenFields.put("OPR_NAME", "A3.FULL_NAME");
            drivenFields.put("UPD_TIME", "A1.UPD_TIME");
            drivenFields.put("UPD_DATE", "$DATEVALUE$(A1.UPD_TIME)");
            drivenFields.put("SALES_MODE", "A4.SALES_MODE");
            drivenFields.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
            drivenFields.put("WS_UNIT_PRICE", "A4.WS_UNIT_PRICE");
            drivenFields.put("PU_TAX_RATE", "A4.PU_TAX_RATE");
            drivenFields.put("WS_TAX_RATE", "A4.WS_TAX_RATE");
            drivenFields.put("PU_UNIT_PRICE", "A4.PU_UNIT_PRICE");
            drivenFields.put("VENDER_ID", "A4.VENDER_ID");
            drivenFields.put("VENDER_CODE", "A41.UNIT_CODE");
            drivenFields.put("VENDER_NAME", "A41.UNIT_NAME");
            drivenFields.put("PROPORTION", "B1.PROPORTION");
            drivenFields.put("INNER_BC", "B1.INNER_BC");
            drivenFields.put("INTL_BC", "B1.INTL_BC");
            drivenFields.put("PD_DTL_PROP_1", "B1.PD_DTL_PROP_1");
            drivenFields.put("PD_DTL_PROP_2", "B1.PD_DTL_PROP_2");
            drivenFields.put("PD_DTL_DESC", "B1.PD_DTL_DESC");
            drivenFields.put("DELETED", "B1.DELETED");
            drivenFields.put("PROD_CAT_NAME", "A11.PROD_CAT_NAME");
            drivenFields.put("SUITE_PROP", "A1.SUITE_PROP");
            drivenFields.put("SUITE_CLS_ID", "A1.SUITE_CLS_ID");
            drivenFields.put("SUITE_CLS_CODE", "A1.PROD_CLS_CODE");
            drivenFields.put("SUITE_CLS_NAME", "A1.PROD_NAME");
            drivenFields.put("UOM", "A1.UOM");
            drivenFields.put("SEASON", "A1.SEASON");
            drivenFields.put("BATCH_NUM", "A1.BATCH_NUM");
            drivenFields.put("MKT_GRD", "A1.MKT_GRD");
            drivenFields.put("MKT_SORT", "A1.MKT_SORT");
            drivenFields.put("MKT_TYPE", "A1.MKT_TYPE");
            drivenFields.put("SALES_CHNL", "A1.SALES_CHNL");
            drivenFields.put("PRC_LVL", "A1.PRC_LVL");
            drivenFields.put("STUFFING", "A1.STUFFING");
            drivenFields.put("TECHNOLOGY", "A1.TECHNOLOGY");
            drivenFields.put("PROD_PROP_1", "A1.PROD_PROP_1");
            drivenFields.put("PROD_PROP_2", "A1.PROD_PROP_2");
            drivenFields.put("PCK_TYPE", "A1.PCK_TYPE");
            drivenFields.put("INNER_PCK", "A1.INNER_PCK");
            drivenFields.put("TECHNOLOGY", "A1.TECHNOLOGY");
            drivenFields.put("DSGN_DESC", "A1.DSGN_DESC");
            drivenFields.put("SELF_MADE", "A1.SELF_MADE");
            drivenFields.put("MTRL_PERD", "A1.MTRL_PERD");
            drivenFields.put("PDN_PERD", "A1.PDN_PERD");
            drivenFields.put("ADO_PERD", "A1.ADO_PERD");
            drivenFields.put("MIN_PDN_QTY", "A1.MIN_PDN_QTY");
            drivenFields.put("MIN_ADO_QTY", "A1.MIN_ADO_QTY");
            drivenFields.put("PDN_COST", "A1.PDN_COST");
            drivenFields.put("END_OF_PDN", "A1.END_OF_PDN");
            drivenFields.put("LBL_BC", "A1.LBL_BC");
            drivenFields.put("ORIGIN", "A1.ORIGIN");
            drivenFields.put("MFR_BRAND_ID", "A1.MFR_BRAND_ID");
            drivenFields.put("PROD_STD", "A1.PROD_STD");
            drivenFields.put("PROD_GRD", "A1.PROD_GRD");
            drivenFields.put("MFR_ID", "A1.MFR_ID");
            drivenFields.put("DSGN_UNIT_ID", "A1.DSGN_UNIT_ID");
            drivenFields.put("DSGN_UNIT_CODE", "A7.UNIT_CODE");
            drivenFields.put("DSGN_UNIT_NAME", "A7.UNIT_NAME");
            drivenFields.put("STYLIST_ID", "A1.STYLIST_ID");
            drivenFields.put("STYLIST_CODE", "A6.PRSNL_CODE");
            drivenFields.put("STYLIST_NAME", "A6.FULL_NAME");
            drivenFields.put("PBP_NUM", "A1.PBP_NUM");
            drivenFields.put("PROD_STYLE", "A1.PROD_STYLE");
            drivenFields.put("PROD_LINE", "A1.PROD_LINE");
            drivenFields.put("STORY_LINE", "A1.STORY_LINE");
            drivenFields.put("IS_SAMPLE", "A1.IS_SAMPLE");
            drivenFields.put("SAMPLE_NUM", "A1.SAMPLE_NUM");
            drivenFields.put("STK_ADOPTED", "A1.STK_ADOPTED");
            drivenFields.put("STK_GRD", "A1.STK_GRD");
            drivenFields.put("QC_PCT", "A1.QC_PCT");
            drivenFields.put("UNIT_WGT", "A1.UNIT_WGT");
            drivenFields.put("UNIT_VOL", "A1.UNIT_VOL");
            drivenFields.put("UNIT_LEN", "A1.UNIT_LEN");
            drivenFields.put("UNIT_WD", "A1.UNIT_WD");
            drivenFields.put("UNIT_HT", "A1.UNIT_HT");
            drivenFields.put("STD_PACK_QTY", "A1.STD_PACK_QTY");
            drivenFields.put("STD_PACK_LEN", "A1.STD_PACK_LEN");
            drivenFields.put("STD_PACK_WD", "A1.STD_PACK_WD");
            drivenFields.put("STD_PACK_HT", "A1.STD_PACK_HT");
            drivenFields.put("IS_PGB", "A1.IS_PGB");
            drivenFields.put("PROD_STATUS", "A1.PROD_STATUS");

            // The caller must supply a RecordSet here. Unlike the lookups, no TransientRecordSet
            // is created when the holder is empty.
            RecordSet bean = (RecordSet) beanHolder.value;
            BigDecimal ownerId =
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            StringBuffer sb = new StringBuffer();

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.
                    class);
            // Listing first requires the PRODUCT_VIEW permission, a check the single-row lookups
            // do not make.
            if (!sysUserPaHome.validate(null, "PRODUCT_VIEW",
                                        Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            VariantHolder allFlagHolder = new VariantHolder();
            VariantHolder brandsHolder = new VariantHolder();
            UserBrandHome userBrandHome =
                    WaiterFactory.getWaiter(UserBrandHome.class);
            if (!userBrandHome.listValidated(null, allFlagHolder, brandsHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            // Applies the same brand restriction as the lookups, and it is appended to
            // activeCondition before composeSql receives it.
            if (!(Boolean) allFlagHolder.value) {
                String[] brands = (String[]) brandsHolder.value;
                if (brands.length > 0) {
                    sb.append(" AND" + "(A1.BRAND_ID IS NULL" + " OR A1.BRAND_ID IN (");
                    for (int i = 0; i < brands.length; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append("'" + brands[i].replace("'", "''") + "'");
                    }
                    sb.append("))");
                } else {
                    sb.append(" AND A1.BRAND_ID IS NULL ");
                }
            }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // composeSql builds the statement from the select, the base condition, codeColumn and
            // the caller's keyAndValues, turned into SQL through drivenFields. The
            // SHIELD_INACTIVE_PRODUCT filter is not part of this condition.
            ProvideHelper.composeSql(stmt, buildSelectSql(emulator, arg),
                                     activeCondition + sb.toString(), "",
                                     "", codeColumn,
                                     keyAndValues, drivenFields);
            // The owner parameters are bound after composeSql, which prepares the statement text
            // that contains :UNIT_ID and :CTRL_UNIT_ID.
            stmt.setBigDecimal("UNIT_ID", ownerId);
            stmt.setBigDecimal("CTRL_UNIT_ID", ownerId);
            ResultSet rs = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, bean);
            stmt.close();

            // Success only means the query ran. An empty result still returns true, with no
            // records in the bean.
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    public boolean list(Object keyAndValues, VariantHolder<Object> recordSetHolder,
                                 VariantHolder<String> errorHolder) {
        // Lists products with the plain query and no extension.
        return listEr(null, null, keyAndValues, recordSetHolder, errorHolder);
    }

    /**
     * Reads PRODUCT directly, with no active, owner or brand filter. An id with no row throws an
     * exception with MSG_UNKNOWN_PRODUCT instead of returning null.
     */
    public String getCode(BigDecimal executeParam) throws Exception {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        String code = null;
        stmt.prepare(
                "SELECT PROD_CODE FROM PRODUCT WHERE PROD_ID = :PROD_ID");
        stmt.setBigDecimal("PROD_ID", executeParam);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            code = rs.getString("PROD_CODE");
        }
        rs.close();
        stmt.close();
        if (code == null) {
            throw new Exception(MessageFormat.format(resourceBundle.getString(
                    "MSG_UNKNOWN_PRODUCT"), executeParam));
        }
        return code;
    }

    /**
     * Reads PRODUCT directly by code, with no active, owner or brand filter. A code with no row
     * throws an exception with MSG_UNKNOWN_PRODUCT instead of returning null.
     */
    public BigDecimal getId(String executeParam) throws Exception {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        BigDecimal id = null;
        stmt.prepare(
                "SELECT PROD_ID FROM PRODUCT WHERE PROD_CODE = :PROD_CODE");
        stmt.setString("PROD_CODE", executeParam);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            id = rs.getBigDecimal("PROD_ID");
        }
        rs.close();
        stmt.close();
        if (id == null) {
            throw new Exception(MessageFormat.format(resourceBundle.getString(
                    "MSG_UNKNOWN_PRODUCT"), executeParam));
        }
        return id;
    }
}
