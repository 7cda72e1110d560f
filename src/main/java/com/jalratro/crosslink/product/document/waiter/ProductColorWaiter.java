/*
 * Looks up and lists product classes paired with their colors, limited to rows the session's owner
 * unit may see. Both paths share baseSql, which joins the product class with its controlling unit,
 * operator, stylist, the unit-specific sales row and vendor, and a per-class-and-color edition
 * summary drawn from PRODUCT. getEr adds key conditions by hand, binds the owner id to UNIT_ID and
 * CTRL_UNIT_ID, and either loads the rows or only tests that one exists. listEr hands the caller's
 * key and a column map to ProvideHelper.composeSql, adding a brand restriction from the user's
 * brand rights.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductColorHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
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
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class ProductColorWaiter implements ProductColorHome {
    /**
     * Message texts come from the Res bundle in this package; getEr reads
     * MSG_UNKNOWN_PRODUCT_COLOR from it when no row matches.
     */
    private final static ResourceBundle bundle =
        ResourceBundle.getBundle(ProductColorWaiter.class.getPackage().getName() + ".Res");
    
    /**
     * B1 counts the distinct non-deleted editions for each class and color. If a class has color 7
     * in editions A and B, EDT_CNT is 2 and the class's own EDITION and MULTI_EDITION are
     * returned; with only A, EDITION is A and MULTI_EDITION is 'F'. Every join is a left outer
     * join, so a class row is kept even when no joined row matches.
     */
    private static final String baseSql =
        "SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, " +
        "A1.PROD_CAT_ID, A1.BRAND_ID, A1.GENDER, A1.MODEL, A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, " +
        "A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_SORT, A1.MKT_TYPE, " +
        "A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.PROD_STD, A1.PROD_GRD, " +
        "A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE, A1.SAMPLE_NUM, " +
        "A1.PROD_LINK, A1.INPUT_CODE, A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, " +
        "A1.SEQ_NUM, A1.DESCRIPTION, " +
        "A1.MULTI_COLOR, " +
        /**
         * 多色货品使用货品表中的颜色ID；只有一个版本时使用该版本，且MULTI_EDITION = 'F'。
         */
        "$IIF$(A1.MULTI_COLOR = 'T', B1.COLOR_ID, A1.COLOR_ID) AS COLOR_ID, $IIF$(B1.EDT_CNT = 1, 'F', A1.MULTI_EDITION) AS MULTI_EDITION, $IIF$(B1.EDT_CNT = 1, B1.EDITION, A1.EDITION) AS EDITION, " +
        "A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_ID, A1.STK_ADOPTED, " +
        "A1.PROD_STATUS, A1.OPR_ID, A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, " +
        "A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE, A4.PU_UNIT_PRICE, " +
        "A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME " +
        "FROM ((((((" +
        "PROD_CLS A1 " +
        "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)" +
        ") LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID)" +
        ")" +
        "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)" +
        ") " +
        /**
         * UNIT_PROD_CLS A4 的单位条件放在ON子句中，以保持外连接
         */
        "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)" +
        ") " +
        "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)" + 
        ") " +
        "LEFT OUTER JOIN (" +
        "SELECT A.PROD_CLS_ID, A.COLOR_ID, MAX(A.EDITION) AS EDITION, COUNT(A.EDITION) AS EDT_CNT " +
        "FROM " +
        "(SELECT DISTINCT PROD_CLS_ID, COLOR_ID, EDITION FROM PRODUCT WHERE DELETED = 'F') A " +
        "GROUP BY PROD_CLS_ID, COLOR_ID" +
        ") B1 ON (A1.PROD_CLS_ID = B1.PROD_CLS_ID))";

    /**
     * Rows with status 'D' are dropped, and a row is kept only if it is shared or controlled by
     * the unit bound to CTRL_UNIT_ID.
     */
    private static final String visibilityFilter =
        "A1.PROD_STATUS <> 'D' AND (A1.SHARED = 'T' OR A1.CTRL_UNIT_ID = :CTRL_UNIT_ID)";

    /**
     * Used only by listEr for the ORDER BY; getEr returns rows in whatever order the query yields.
     */
    private static final String orderColumns = "A1.PROD_CLS_CODE, B1.COLOR_ID";
    
    /**
     * Stays null until the first getEr call reads the system parameter; from then on that cached
     * value is reused by every later call in this class.
     */
    private static Boolean shieldInactive = null; //是否屏蔽掉停用的货品

    /**
     * Same lookup as getEr, with no entity name or id.
     */
    public boolean get(Object key, VariantHolder<Object> record,
                       VariantHolder<String> message) throws RemoteException {
        return getEr(null, null, key, record, message);
    }

    /**
     * The key must be an Object[] whose element 0 is a class id (BigDecimal) or class code
     * (String), and whose element 1 is a color id or color code. Returns true when at least one
     * row matches.
     */
    public boolean getEr(String entityName, Object entityId, Object key,
                         VariantHolder<Object> record,
                         VariantHolder<String> message) throws RemoteException {
        try {

            // An empty holder receives a new TransientRecordSet, so the caller gets the rows back;
            // a null holder means the call only checks that a row exists.
            if (record != null && record.value == null) {
                record.value = new TransientRecordSet();
            }

            boolean result = false;
            RecordSet rs = (record != null) ?
                           (RecordSet) record.value : null;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());

            // The session's OWNER_ID serves both as the unit for the A4 price join and as the
            // controlling unit in the visibility filter.
            BigDecimal unitId = (BigDecimal)  WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            Object prodClsKey = ((Object[]) key)[0];
            Object colorKey = ((Object[]) key)[1];
            //判断是否屏蔽停用的货品
            if (shieldInactive == null) {
                // The SHIELD_INACTIVE_PRODUCT value is turned into a Boolean; when it is true,
                // only status 'A' rows pass.
                shieldInactive = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("SHIELD_INACTIVE_PRODUCT"));
            }
            boolean shieldIt = shieldInactive;

            String sql = baseSql + " WHERE " + visibilityFilter
            		+ (shieldIt ? " AND A1.PROD_STATUS = 'A'" : "");
            // An id is written into the SQL as a number, while a code is bound as a named
            // parameter; a key of any other type adds no class condition.
            if (prodClsKey instanceof BigDecimal) {
                sql = sql + " AND A1.PROD_CLS_ID = " + (BigDecimal) prodClsKey;
            } else if(prodClsKey instanceof String) {
                sql = sql + " AND A1.PROD_CLS_CODE = :PROD_CLS_CODE";
            }
            
            /**
             * MULTI_COLOR = 'F'，A1.COLOR_ID 能唯一确定颜色； 否则需要通过颜色ID或者颜色号码从货品颜色表中确定小颜色
             */
            sql = sql + " AND (A1.MULTI_COLOR = '" + "F" + "' OR ";            
            // A single-color class matches whatever color is asked for. A multi-color class must
            // have that color in B1: for key {101, 7} the tail reads AND A1.PROD_CLS_ID = 101 AND
            // (A1.MULTI_COLOR = 'F' OR B1.COLOR_ID = 7), and a color code is resolved through the
            // COLOR table instead.
            if(colorKey instanceof BigDecimal) {
                sql = sql + "B1.COLOR_ID = " + (BigDecimal) colorKey;
            } else if(colorKey instanceof String) {
                sql = sql + "EXISTS(SELECT 1 FROM COLOR WHERE COLOR_CODE = :COLOR_CODE"
                        + " AND B1.COLOR_ID = COLOR_ID)";
            }
            sql = sql + ")";
            
            // Parameters are bound only after prepare, and a code parameter is set only when the
            // matching placeholder was added above.
            ps.prepare(sql);
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setBigDecimal("CTRL_UNIT_ID", unitId);
            if (prodClsKey instanceof String) {
                ps.setString("PROD_CLS_CODE", (String) prodClsKey);
            }
            if (colorKey instanceof String) {
                ps.setString("COLOR_CODE", (String) colorKey);
            }

            ResultSet rsSrc = ps.executeQuery();

            // With a record set, every matching row is loaded and the result is judged by its row
            // count; without one, only the first row is tested before the result set is closed.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rsSrc, rs);
                if (rs.recordCount() > 0)
                    result = true;
            } else {
                if (rsSrc.next()) {
                    result = true;
                }
                rsSrc.close();
            }

            ps.close();

            // The not-found message shows codes, so any id in the key is first turned into a code
            // through ProductClassHome or ColorHome. Here message must be non-null.
            if (!result) {
                String prodClassCode = prodClsKey.toString();
                if (prodClsKey instanceof BigDecimal) {
                    prodClassCode = WaiterFactory.getWaiter(ProductClassHome.class).getCode((BigDecimal) prodClsKey);
                }                                
                String colorCode = colorKey.toString();
                if(colorKey instanceof BigDecimal){
                    colorCode = WaiterFactory.getWaiter(ColorHome.class).getCode((BigDecimal) colorKey);
                }
                String m = MessageFormat.format(bundle.getString("MSG_UNKNOWN_PRODUCT_COLOR"),                                 
                                prodClassCode,colorCode);
                message.value = m;
            }

            return result;
        } catch (Exception e) {
            // Any failure, including a key that is not an Object[], reaches the caller as a
            // RemoteException carrying the formatted text.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Same listing as listEr, with no entity name or id.
     */
    public boolean list(Object key, VariantHolder<Object> record,
                        VariantHolder<String> message) {
        return listEr(null, null, key, record, message);
    }

    /**
     * Unlike getEr, this method never throws: every failure is written to message and reported as
     * false. record.value must already hold a RecordSet.
     */
    public boolean listEr(String entityName, Object entityId, Object key,
                          VariantHolder<Object> record,
                          VariantHolder<String> message) {
        try {
            // Maps each output column name to the SQL expression that composeSql places in place
            // of that name when it builds conditions from the key. EDITION and MULTI_EDITION map
            // to the raw A1 columns, not to the derived expressions selected in baseSql, while
            // COLOR_ID maps to the same IIF expression.
            Map columnsMap = new HashMap();    // Column override map

            columnsMap.put("PROD_CLS_ID", "A1.PROD_CLS_ID");
            columnsMap.put("PROD_CLS_CODE", "A1.PROD_CLS_CODE");
            columnsMap.put("PROD_NAME", "A1.PROD_NAME");
            columnsMap.put("PROD_CAT_ID", "A1.PROD_CAT_ID");
            columnsMap.put("BRAND_ID", "A1.BRAND_ID");
            columnsMap.put("GENDER", "A1.GENDER");
            columnsMap.put("MODEL", "A1.MODEL");
            columnsMap.put("SUB_MODEL", "A1.SUB_MODEL");
            columnsMap.put("MAIN_STYLE", "A1.MAIN_STYLE");
            columnsMap.put("ASSIS_STYLE", "A1.ASSIS_STYLE");
            columnsMap.put("SUB_STYLE", "A1.SUB_STYLE");
            columnsMap.put("MULTI_EDITION", "A1.MULTI_EDITION");
            columnsMap.put("EDITION", "A1.EDITION");
            columnsMap.put("UOM", "A1.UOM");
            columnsMap.put("QTY_DIGIT", "A1.QTY_DIGIT");
            columnsMap.put("YEAR_VAL", "A1.YEAR_VAL");
            columnsMap.put("SEASON", "A1.SEASON");
            columnsMap.put("SALES_DATE", "A1.SALES_DATE");
            columnsMap.put("EXPD_DATE", "A1.EXPD_DATE");
            columnsMap.put("MKT_SORT", "A1.MKT_SORT");
            columnsMap.put("MKT_TYPE", "A1.MKT_TYPE");
            columnsMap.put("LST_PRICE", "A1.LST_PRICE");
            columnsMap.put("OUT_MTRL", "A1.OUT_MTRL");
            columnsMap.put("IN_MTRL", "A1.IN_MTRL");
            columnsMap.put("PROD_STD", "A1.PROD_STD");
            columnsMap.put("PROD_GRD", "A1.PROD_GRD");
            //Stylist column map
            columnsMap.put("STYLIST_ID", "A1.STYLIST_ID");
            columnsMap.put("STYLIST_CODE", "A6.PRSNL_CODE");
            columnsMap.put("STYLIST_NAME", "A6.FULL_NAME");
            columnsMap.put("IS_SAMPLE", "A1.IS_SAMPLE");
            columnsMap.put("SAMPLE_NUM", "A1.SAMPLE_NUM");
            columnsMap.put("PROD_LINK", "A1.PROD_LINK");
            columnsMap.put("INPUT_CODE", "A1.INPUT_CODE");
            columnsMap.put("SHARED", "A1.SHARED");
            columnsMap.put("CTRL_UNIT_ID", "A1.CTRL_UNIT_ID");
            columnsMap.put("CTRL_UNIT_CODE", "A2.UNIT_CODE");
            columnsMap.put("CTRL_UNIT_NAME", "A2.UNIT_NAME");
            columnsMap.put("SEQ_NUM", "A1.SEQ_NUM");
            columnsMap.put("DESCRIPTION", "A1.DESCRIPTION");
            columnsMap.put("MULTI_COLOR", "A1.MULTI_COLOR");
            columnsMap.put("COLOR_ID", "$IIF$(A1.MULTI_COLOR = 'T', B1.COLOR_ID, A1.COLOR_ID)");
            columnsMap.put("MULTI_SPEC", "A1.MULTI_SPEC");
            columnsMap.put("SPEC_GRP_ID", "A1.SPEC_GRP_ID");
            columnsMap.put("SPEC_ID", "A1.SPEC_ID");
            columnsMap.put("STK_ADOPTED", "A1.STK_ADOPTED");
            columnsMap.put("PROD_STATUS", "A1.PROD_STATUS");
            columnsMap.put("OPR_ID", "A1.OPR_ID");
            columnsMap.put("OPR_CODE", "A3.PRSNL_CODE");
            columnsMap.put("OPR_NAME", "A3.FULL_NAME");
            columnsMap.put("UPD_TIME", "A1.UPD_TIME");
            columnsMap.put("SALES_MODE", "A4.SALES_MODE");
            columnsMap.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
            columnsMap.put("WS_UNIT_PRICE", "A4.WS_UNIT_PRICE");
            columnsMap.put("PU_UNIT_PRICE", "A4.PU_UNIT_PRICE");
            columnsMap.put("VENDER_ID", "A4.VENDER_ID");
            columnsMap.put("VENDER_CODE", "A41.UNIT_CODE");
            columnsMap.put("VENDER_NAME", "A41.UNIT_NAME");


            RecordSet rs = (RecordSet) record.value;
            StringBuffer extraWhere = new StringBuffer();

            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            //视图中添加BRAND限制条件，根据用户权限进行动态显示。
            VariantHolder allBrand = new VariantHolder();
            VariantHolder brandIds = new VariantHolder();
            // listValidated fills allBrand with a Boolean and brandIds with a String[]. A false
            // return is raised as an exception carrying its message, which the catch below turns
            // into a false result.
            if(!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, allBrand, brandIds, message)){
                throw new Exception(message.value);
            }
            // Rows with no brand are always kept. For ids {"B1", "O'K"} the code appends
            // AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN ('B1','O''K')), doubling each single
            // quote; an empty id array leaves only brandless rows.
            if(!(Boolean) allBrand.value){
                String[] ids = (String[]) brandIds.value;
                if(ids.length>0){                    
                    extraWhere.append(" AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN (");
                    for(int i=0;i<ids.length;i++){
                        if(i>0){
                            extraWhere.append(",");
                        }
                        extraWhere.append("'"+ids[i].replace("'", "''")+"'");
                    }
                    extraWhere.append("))");                
                }else{
                    extraWhere.append(" AND A1.BRAND_ID IS NULL ");
                }
            }
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // The brand condition is appended to the visibility filter so that both reach
            // composeSql as one filter string, along with the key, the order columns and the
            // column map.
            ProvideHelper.composeSql(ps, baseSql, visibilityFilter + extraWhere, "", "",
                                     orderColumns, key, columnsMap);

            // Binding happens after composeSql has prepared the statement, with both named
            // parameters set to the owner unit id as in getEr.
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setBigDecimal("CTRL_UNIT_ID", unitId);
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
            ps.close();

            return true;
        } catch (Exception e) {
            // The exception text goes into message for the caller, and the method reports false.
            ExceptionFormat.format(e, message);
            return false;
        }
    }    

}
