/*
 * Answers real-time stock queries: list summarises warehouse stock from WAREH_STK_PG and
 * listLocation summarises location stock from LOC_STK_PG. Each method first asks
 * SysUserPaHome.examine which warehouses the user may see, reads OWNER_ID from the session
 * context, and turns the PRODUCT condition (and, for list, the WAREHOUSE condition) into SELECT,
 * GROUP BY and ORDER BY fragments. A WHERE clause is then built as literal SQL text from the
 * warehouseCls bits, the permitted warehouse ids, the organisation hierarchy and the user's
 * brands. When product columns are wanted, the grouped query is wrapped in an outer query that
 * joins PRODUCT and PROD_CLS again; the rows are loaded into the RecordSet passed in rs.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.StockPendingHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 库存实时信息接口
 * @see com.jalratro.crosslink.logistics.stock.homeintf.StockPendingHome
 */
public class StockPendingWaiter implements StockPendingHome {

    /**
     * 按实体仓库查询实时库存 
     */
    /**
     * condition.get("PRODUCT")字段说明:
     * PRODUCT：型号，PROD_CLS：款号，PROD_CAT：类别，PROD_COLOR：颜色，PROD_SPEC：规格，PROD_CAT@n:类别-1，BRAND：品牌
     * 
     * condition.get("WAREHOUSE")字段说明:WAREHOUSE-仓库，WAREH_OWNER-货主，FISCAL_UNIT-归属账套
     * 
     * warehouseCls 按位限定可查询仓库：1: 当前组织的仓库, 2: 组织层级下属仓库, 4: 合作伙伴仓库(WAREH_MTR), 8: 归属账套为当前组织的仓库
     */
    @Override
    public boolean list(int warehouseCls, Object condition, Object options, VariantHolder<Object> rs, VariantHolder<String> logs) throws RemoteException {
        // Any exception thrown in the body ends in the catch below, including the permission
        // check, a missing or malformed condition value and SQL errors, so the caller sees only a
        // boolean plus logs.
        try{
            VariantHolder warehouseAllFlag = new VariantHolder();	//是否可查询所有仓库
            VariantHolder warehouseIDs = new VariantHolder();		//可查询仓库id
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // examine fills warehouseAllFlag with a Boolean; the code reads warehouseIDs, as a
            // BigDecimal array, only when that flag is false, and both are cast later without a
            // further check, so this call must succeed before any SQL is built.
            if(!sysUserPaHome.examine(null, "WAREHOUSE_STOCK_PENDING_VIEW", warehouseAllFlag, warehouseIDs, logs))throw new Exception(logs.value);
            // The caller's RecordSet is filled in place at the end; rs.value itself is never
            // replaced.
            RecordSet sourceRecordSet = (RecordSet)rs.value;
            // This id is concatenated directly into every permission clause below as the
            // organisation the owner, partner, fiscal-unit and hierarchy tests compare against.
            BigDecimal ownerIDTmp = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); 

            HashMap conditionMap = (HashMap)condition;
            String warehouse = (String)conditionMap.get("WAREHOUSE");
            String product = (String)conditionMap.get("PRODUCT");
            // Zero means no truncation; a positive value is the number of leading characters of
            // PROD_CAT_ID used as the category key.
            int prodCatLevel = 0; 
            if(product.startsWith("PROD_CAT@")){
                // The digits run from just after '@' up to a '{' when the value contains both
                // braces, otherwise to the end: PROD_CAT@2 gives 2 and PROD_CAT@3{x} gives 3,
                // while a non-numeric part raises NumberFormatException.
                int index = product.contains("{") && product.contains("}") ? product.indexOf("{") : product.length();
                prodCatLevel = Integer.parseInt(product.substring(product.indexOf("@")+1, index));
                // A level of zero or below fails the call here, whereas listLocation falls back to
                // the plain PROD_CAT mode.
                if(prodCatLevel <= 0){
                    throw new IllegalArgumentException();
                } 
            }
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            //动态列属性获取			begin
            HashMap<String, String> defaultMap = new HashMap<String, String>();
            // defaultMap is passed to composeSql together with the caller's bound and filter
            // options and to DocProductClassSQLExtender.extend; it is keyed by logical field name
            // and holds the aliased column or expression for each field.
            defaultMap.put("WAREH_ID", "A.WAREH_ID");
            defaultMap.put("WAREH_NUM", "C.UNIT_NUM");
            defaultMap.put("WAREH_NAME", "B.UNIT_NAME");

            defaultMap.put("VENDEE_CODE", "VE.UNIT_CODE");
            defaultMap.put("VENDEE_NAME", "VE.UNIT_NAME");

            defaultMap.put("UNIT_CODE", "D.UNIT_CODE");
            defaultMap.put("UNIT_NAME", "D.UNIT_NAME");
            // FSCL_UNIT_* point at the same D columns as UNIT_*, matching the FISCAL_UNIT mode,
            // which selects D's code and name under the FSCL aliases.
            defaultMap.put("FSCL_UNIT_CODE", "D.UNIT_CODE");
            defaultMap.put("FSCL_UNIT_NAME", "D.UNIT_NAME");

            defaultMap.put("PROD_ID", "A.PROD_ID");
            defaultMap.put("PROD_CODE", "E.PROD_CODE");
            defaultMap.put("PROD_NAME", "F.PROD_NAME");
            defaultMap.put("PROD_CLS_ID", "E.PROD_CLS_ID");
            defaultMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            defaultMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
            defaultMap.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
            defaultMap.put("BRAND_ID", "F.BRAND_ID");
            defaultMap.put("YEAR_VAL", "F.YEAR_VAL");
            defaultMap.put("SEASON", "F.SEASON");
            defaultMap.put("COLOR_ID", "E.COLOR_ID");
            defaultMap.put("SPEC_ID", "E.SPEC_ID");
            defaultMap.put("EDITION", "E.EDITION");

            defaultMap.put("STK_TYPE", "A.STK_TYPE");

            defaultMap.put("QTY", "A.QTY");

            // With a level set, PROD_CAT_ID resolves to the same prefix that is grouped on; for
            // level 2 it becomes $SUBSTR$(F.PROD_CAT_ID, 1, 2).
            if(prodCatLevel > 0)defaultMap.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatLevel + ")");

            String[] prodClsFields = WaiterFactory.getWaiter(SysParameterHome.class).
            getValue("STOCK_QUERY_PROPERTY_FIELDS").split(";");

            String extendFields = "";
            // The parameter is a ';'-separated list of key=value entries, and only a PROD_CLS key
            // counts, compared case-insensitively, with the last one winning:
            // 'PRODUCT=x;PROD_CLS=y' gives 'y', and with no PROD_CLS entry extendFields stays
            // empty.
            for(String prodClsField : prodClsFields){
                String[] item = prodClsField.split("=");
                if(item.length >= 2 && item[0].equalsIgnoreCase("PROD_CLS"))extendFields = item[1];
            }

            // Two variants exist because the outer query of the PRODUCT mode joins both PROD_CLS
            // (F) and PRODUCT (E), while the PROD_CLS, PROD_COLOR and PROD_SPEC modes join only F;
            // each result is appended straight after its column list.
            String prodClsExtendFields = DocProductClassSQLExtender.extend(extendFields, "", "F;E", defaultMap);//库存查询涉及到PROD_CLS和PRODUCT两张表
            String prdClsExtendFields = DocProductClassSQLExtender.extend(extendFields, "", "F", defaultMap);
            //动态列属性获取			end


            /*按不同的实体仓类型获取货主编号名称和货主自己的字段列表*/
            String whUnitCols;
            String whUnitGroup;
            String whUnitOrder;
            String whUnitColsInner;
            String whUnitOrderInner;
            // The plain strings use the base-table aliases of the grouped query, and the Inner
            // strings name the same columns as the outer query sees them through alias A, so
            // C.UNIT_NUM AS WAREH_NUM becomes A.WAREH_NUM. Any other WAREHOUSE value adds no
            // warehouse columns.
            if(warehouse.equals("WAREHOUSE")){
                whUnitCols = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME";
                whUnitGroup = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME";
                whUnitOrder = "D.UNIT_CODE, C.UNIT_NUM";
                whUnitColsInner = "A.UNIT_CODE, A.UNIT_NAME, A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME";
                whUnitOrderInner = "A.UNIT_CODE, A.WAREH_NUM";
            } else if(warehouse.equals("WAREH_OWNER")){
                whUnitCols = "D.UNIT_CODE, D.UNIT_NAME";
                whUnitGroup = whUnitCols;
                whUnitOrder = "D.UNIT_CODE";
                whUnitColsInner = "A.UNIT_CODE, A.UNIT_NAME";
                whUnitOrderInner = "A.UNIT_CODE";
            } else if(warehouse.equals("FISCAL_UNIT")){
                // These aliases are what let the inner names A.FSCL_UNIT_CODE and A.FSCL_UNIT_NAME
                // resolve in the outer query.
                whUnitCols = "D.UNIT_CODE AS FSCL_UNIT_CODE, D.UNIT_NAME AS FSCL_UNIT_NAME";
                whUnitGroup = "D.UNIT_CODE, D.UNIT_NAME";
                whUnitOrder = "D.UNIT_CODE";
                whUnitColsInner = "A.FSCL_UNIT_CODE, A.FSCL_UNIT_NAME";
                whUnitOrderInner = "A.FSCL_UNIT_CODE";
            } else{
                whUnitCols = "";
                whUnitGroup = "";
                whUnitOrder = "";
                whUnitColsInner = "";
                whUnitOrderInner = "";
            }

            /*按不同的商品档案类型获取商品档案编号名称和商品档案自己的字段列表*/
            String prodCols;
            String prodGroup;
            String prodOrder;
            // In every branch the three strings are either all non-empty or all empty, so
            // prodCols.length() later decides both whether a nested query is built and which ORDER
            // BY is used. prodGroup holds the key columns selected and grouped in the inner query;
            // prodCols holds what the outer query reads from A, E and F for those keys.
            if(product.equals("PRODUCT")){
                prodCols = "A.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.BRAND_ID, F.PROD_CAT_ID, F.SPEC_GRP_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION"+prodClsExtendFields;
                prodGroup = "A.PROD_ID, E.PROD_CLS_ID";
                prodOrder = "E.PROD_CODE";
            } else if(product.equals("PROD_CLS")){
                prodCols = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID"+prdClsExtendFields;
                prodGroup = "E.PROD_CLS_ID";
                prodOrder = "F.PROD_CLS_CODE";
            } else if(product.equals("PROD_CAT")){
                prodCols = "A.PROD_CAT_ID";
                prodGroup = "F.PROD_CAT_ID";
                prodOrder = "A.PROD_CAT_ID";
            } else if(product.startsWith("PROD_CAT@")){
                // The inner query exposes the truncated category as PROD_CAT_ID_n, so for level 2
                // the outer query reads and orders by A.PROD_CAT_ID_2.
                prodCols = "A.PROD_CAT_ID_" + prodCatLevel;
                prodGroup = "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatLevel + ")";
                prodOrder = "A.PROD_CAT_ID_" + prodCatLevel;
            } else if(product.equals("PROD_COLOR")){
                prodCols = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, A.COLOR_ID"+prdClsExtendFields;
                prodGroup = "E.PROD_CLS_ID, E.COLOR_ID";
                prodOrder = "F.PROD_CLS_CODE, A.COLOR_ID";
            } else if(product.equals("PROD_SPEC")){
                prodCols = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, A.SPEC_ID"+prdClsExtendFields;
                prodGroup = "E.PROD_CLS_ID, E.SPEC_ID";
                prodOrder = "F.PROD_CLS_CODE, A.SPEC_ID";
            } else if(product.equals("BRAND")){
                prodCols = "A.BRAND_ID";
                prodGroup = "F.BRAND_ID";
                prodOrder = "A.BRAND_ID";
            } else{
                prodCols = "";
                prodGroup = "";
                prodOrder = "";
            }

            /*获取最终合成的字段列表和主分组语句*/
            String queryCols;
            String queryGroup;
            String queryOrder;
            String queryColsInner;
            // Example with WAREH_OWNER and PROD_CAT@2: queryCols becomes 'D.UNIT_CODE,
            // D.UNIT_NAME, $SUBSTR$(F.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2, ', and gains
            // 'A.STK_TYPE, SUM(A.QTY) AS QTY ' below, while queryGroup ends as 'D.UNIT_CODE,
            // D.UNIT_NAME, $SUBSTR$(F.PROD_CAT_ID, 1, 2),A.STK_TYPE '.
            queryCols = whUnitCols + (whUnitCols.length() == 0 ?  "" : ", ") + prodGroup + (prodCatLevel > 0 ? " AS PROD_CAT_ID_" + prodCatLevel : "") + (prodGroup.length() == 0 ?  "" : ", ");
            // STK_TYPE is always in the inner names because both branches below select A.STK_TYPE
            // in the grouped query.
            queryColsInner = whUnitColsInner + (whUnitColsInner.length() > 0 ? ", " : "") + "A.STK_TYPE";
            queryGroup = whUnitGroup;
            if(prodGroup.length() > 0)queryGroup += (whUnitGroup.length() == 0 ?  "" : ", ") + prodGroup;
            queryOrder = whUnitOrder;
            // queryOrder keeps base aliases only when there are no product columns, because then
            // it orders the grouped query directly; otherwise it switches to inner names since it
            // will order the outer query. In the example above it ends as 'A.UNIT_CODE,
            // A.PROD_CAT_ID_2,A.STK_TYPE '.
            if(prodOrder.length() > 0)queryOrder = whUnitOrderInner + (whUnitOrderInner.length() == 0 || prodOrder.length() == 0 ?  "" : ", ") + prodOrder;
            queryCols += "A.STK_TYPE";
            // That combination returns one row per stock row with A.QTY as stored, no GROUP BY and
            // no STK_TYPE in the order; every other combination sums QTY per grouping key and
            // stock type.
            if(warehouse.equals("WAREHOUSE") && product.equals("PRODUCT")){//选按实体仓-商品档案时，不按”类型状态“汇总
                queryCols += ", A.QTY ";
                queryGroup = "";
            } else{//按库存类型汇总
                queryCols += ", SUM(A.QTY) AS QTY ";
                queryGroup += ((queryGroup.length() > 0) ? "," : "") + "A.STK_TYPE ";
                queryOrder += ((queryOrder.length() > 0) ? "," : "") + "A.STK_TYPE ";
            }

            // Joins are written in fully bracketed nested form, with one opening bracket after
            // FROM per join (eight here), so adding or removing a join means changing the count.
            // VE and D both join SYS_UNIT on the owner id, VE as an inner join and D as an outer
            // one, and G matches on the truncated category when a level is set.
            String sqlCmd = "SELECT "
                + queryCols
                + "FROM ((((((((WAREH_STK_PG A "
                + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
                + "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
                + "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
                + "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
                + "LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) "
                + "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
                + "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                + "LEFT OUTER JOIN PROD_CAT G ON ("
                + (prodCatLevel > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatLevel + ")" : "F.PROD_CAT_ID")
                + " = G.PROD_CAT_ID)) ";

            /*仓库查询权限设定，调用 SysUserPaHome.examine 方法获取数据*/
            StringBuffer conditionSql = new StringBuffer();
            // Starting from the always-false 1 = 2 lets each permitted source be appended with OR;
            // if no bit adds a term, the first group matches nothing. The finished shape is (((1 =
            // 2 OR ...) AND (A.WAREH_ID IN (...))) OR EXISTS(...)), with the IN and EXISTS parts
            // present only as decided below.
            conditionSql.append("(((1 = 2");
            // && binds tighter than ||, so the owner term is added when bit 1 is set, or when bit
            // 2 is set and the user lacks all-warehouse access; for warehouseCls 2 and an
            // all-access user only the hierarchy EXISTS below can match.
            if(((warehouseCls & 1) != 0) || ((warehouseCls & 2) != 0) && !(Boolean)warehouseAllFlag.value)conditionSql.append(" OR (Z.OWNER_ID = " + ownerIDTmp + ")");
            if(((warehouseCls & 4) != 0))conditionSql.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID" + " AND PTNR_ID = " + ownerIDTmp + ")");
            if(((warehouseCls & 8) != 0))conditionSql.append(" OR (Z.FSCL_UNIT_ID = " + ownerIDTmp + ")");
            conditionSql.append(")");
            // Users without all-warehouse access are further limited to the ids from examine,
            // joined by commas: ids 5 and 7 give A.WAREH_ID IN (5,7).
            if(!(Boolean)warehouseAllFlag.value){
                BigDecimal[] warehouseIDArray = (BigDecimal[])warehouseIDs.value;
                conditionSql.append(" AND (A.WAREH_ID IN (");
                for(int i = 0;i < warehouseIDArray.length;i ++){
                    if(i > 0)conditionSql.append(",");
                    conditionSql.append(warehouseIDArray[i]);
                }
                conditionSql.append("))");
            }
            conditionSql.append(")");
            // Z1 is the row's warehouse and Z2 an ancestor in the same hierarchy, since Z1's path
            // must start with Z2's path followed by Z2's own id and '|'. With Z2.HIERARCHY
            // '|1|10|' and Z2.UNIT_ID 20, a warehouse whose path is '|1|10|20|35|' matches
            // '|1|10|20|%'.
            if((warehouseCls & 2) != 0){//按组织层级查询下属仓库
                //注意此段SQL语句定义了别名“Z1”和“Z2”
                conditionSql.append(" OR EXISTS(");
                conditionSql.append("SELECT 1");
                conditionSql.append(" FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2");
                conditionSql.append(" WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID");
                conditionSql.append(" AND Z1.UNIT_ID = A.WAREH_ID");
                conditionSql.append(" AND ");
                // For a restricted user the ancestor must be one of the permitted ids and must
                // either be the owner itself or carry the owner id between bars in its path, such
                // as '|10|' for owner 10; for an all-access user the ancestor must simply be the
                // owner.
                if(!(Boolean)warehouseAllFlag.value){
                    BigDecimal[] warehouseIDArray = (BigDecimal[])warehouseIDs.value;
                    conditionSql.append("Z2.UNIT_ID IN (");
                    for(int i = 0;i < warehouseIDArray.length;i++){
                        if(i > 0)conditionSql.append(",");
                        conditionSql.append(warehouseIDArray[i]);
                    }
                    conditionSql.append(")");
                    conditionSql.append(" AND ($POS$(Z2.HIERARCHY, '|" + ownerIDTmp + '|' + "') > 0 OR Z2.UNIT_ID = " + ownerIDTmp +")");
                }else conditionSql.append("Z2.UNIT_ID = " + ownerIDTmp);
                conditionSql.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%'");
                conditionSql.append(")");
            }
            // This bracket closes the outermost group, so the hierarchy EXISTS stands as an
            // alternative to the owner, partner and fiscal-unit terms and is not limited by the IN
            // list on A.WAREH_ID.
            conditionSql.append(")");

            //获取当前用户允许订货查询的品牌列表    start
            VariantHolder isAdmin = new VariantHolder();
            VariantHolder loginBrands = new VariantHolder();
            // isAdmin decides whether any brand filter is applied; only when it is false are the
            // brand ids in loginBrands read.
            if(!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, isAdmin, loginBrands, logs))throw new Exception(logs.value);
            if(!(Boolean)isAdmin.value){
                String[] usedLoginBrandID = (String[])loginBrands.value;
                // The length test always passes because the clause already holds the permission
                // group, so the brand term is ANDed onto all of it. Classes with no brand stay
                // visible, and ids are quoted with inner quotes doubled, so B1 and B2 give
                // (F.BRAND_ID IS NULL OR F.BRAND_ID IN ('B1','B2')); an empty list leaves only
                // brandless classes.
                if(conditionSql.length() > 0)conditionSql.append(" AND ");
                if(usedLoginBrandID.length > 0){
                    conditionSql.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
                    
                    for(int i = 0; i < usedLoginBrandID.length; i ++){
                        if (i > 0) conditionSql.append(",");
                        conditionSql.append("'" + usedLoginBrandID[i].replace("'", "''") + "'");
                    }
                    conditionSql.append("))");
                }else conditionSql.append("(F.BRAND_ID IS NULL)");
            }
            //获取当前用户允许订货查询的品牌列表    end

            HashMap optionsMap = (HashMap)options;
            // Only bound and filter act on the grouped query; maxRows is forwarded only to the
            // outer query built below.
            HashMap conditionToComposeSql = new HashMap();
            conditionToComposeSql.put("bound", optionsMap.get("bound"));
            conditionToComposeSql.put("filter", optionsMap.get("filter"));
            // Without product columns the grouped query is final and takes queryOrder here; with
            // them, ordering is left to the outer query.
            ProvideHelper.composeSql(stmt, sqlCmd, conditionSql.toString(), queryGroup, "", prodCols.length() > 0 ? "" : queryOrder,
                conditionToComposeSql, defaultMap);

            // The composed inner SQL, read back with getSql(), becomes derived table A, and
            // PRODUCT and PROD_CLS are joined again on the grouped keys to fetch codes, names and
            // extension fields that are not in the GROUP BY. Brackets are one for the derived
            // table plus one per join: three for PRODUCT, two for PROD_CLS, PROD_COLOR and
            // PROD_SPEC, one otherwise.
            if(prodCols.length() > 0){//精细到商品档案时，多层嵌套优化完善start
                sqlCmd = "SELECT "
                    + queryColsInner + (queryColsInner.length() == 0 ? "" : ", ")
                    + prodCols + (prodCols.length() == 0 ? "" : ", ")
                    + "A.QTY "
                    + "FROM ("
                    + (product.equals("PRODUCT") ? "(" : "")
                    + ((product.equals("PRODUCT") || product.equals("PROD_CLS") || product.equals("PROD_COLOR") || product.equals("PROD_SPEC")) ? "(" : "")
                    + stmt.getSql()
                    + ") A "
                    + (product.equals("PRODUCT") ? "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) " : "")
                    + ((product.equals("PRODUCT") || product.equals("PROD_CLS") || product.equals("PROD_COLOR") || product.equals("PROD_SPEC")) ? "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) " : "");

                HashMap optionsMap_i = new HashMap();
                optionsMap_i.put("maxRows", optionsMap.get("maxRows"));

                // The same statement is composed again from the wrapped SQL with no extra
                // condition or grouping, taking queryOrder in inner-alias form and the caller's
                // maxRows.
                ProvideHelper.composeSql(stmt, sqlCmd, "", "", "", queryOrder, optionsMap_i, null);
                //精细到商品档案时，多层嵌套优化完善end
            }
            // Rows are copied into the caller's RecordSet before the statement is closed, and the
            // ResultSet is not touched after that.
            ResultSet externRs = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(externRs, sourceRecordSet);
            stmt.close();
            return true;
        }catch(Exception e){
            // A false return tells the caller to read logs, which is handed to
            // ExceptionFormat.format with the exception.
            ExceptionFormat.format(e, logs);
            return false;
        }
    }

    /**
     * 货位查询
     * @param warehouseCls 按位限定可查询仓库，含义同 list
     * @param condition 查询条件
     * @param options 查询选项（bound、filter、maxRows）
     * @param rs 返回记录集
     * @param logs 日志信息
     * @return 成功返回true
     * @throws RemoteException
     */
    @Override
    public boolean listLocation(int warehouseCls, Object condition, Object options, VariantHolder<Object> rs, VariantHolder<String> logs) throws RemoteException {
        // Follows the same steps as list but reads LOC_STK_PG, checks the
        // LOCATION_STOCK_PENDING_VIEW right and has no WAREHOUSE option; outside the PRODUCT mode
        // it always groups by stock type, owner, warehouse and location before the product keys.
        try{
            /*仓库查询权限设定，调用 SysUserPaHome.examine 方法获取数据*/
            VariantHolder warehouseAllFlag = new VariantHolder();	//是否可查询所有仓库
            VariantHolder warehouseIDs = new VariantHolder();		//可查询仓库id
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!sysUserPaHome.examine(null, "LOCATION_STOCK_PENDING_VIEW", warehouseAllFlag, warehouseIDs, logs))throw new Exception(logs.value);

            RecordSet sourceRecordSet = (RecordSet)rs.value;
            BigDecimal ownerID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            HashMap conditionMap = (HashMap)condition;

            String product = (String)conditionMap.get("PRODUCT");
            // Here -1 marks no category level, and a level of zero or below falls back to the
            // plain PROD_CAT mode instead of failing.
            int prodCatLevel = -1; 
            if(product.startsWith("PROD_CAT@")){
                // The digits run from just after 'PROD_CAT@' to the end with no brace handling:
                // 'PROD_CAT@3' gives 3, 'PROD_CAT@0' turns product into PROD_CAT, and a
                // non-numeric suffix raises NumberFormatException, caught below.
                prodCatLevel = Integer.parseInt(product.substring("PROD_CAT".length() + 1));
                if(prodCatLevel <= 0)product = "PROD_CAT";
            }

            String[] prodClsFields = WaiterFactory.getWaiter(SysParameterHome.class).
            getValue("STOCK_QUERY_PROPERTY_FIELDS").split(";");

            String extendFields = "";
            // Same rule as in list: the last PROD_CLS=... entry of the parameter wins,
            // case-insensitively.
            for(String prodClsField : prodClsFields){
                String[] item = prodClsField.split("=");
                if(item.length >= 2 && item[0].equalsIgnoreCase("PROD_CLS"))extendFields = item[1];
            }

            HashMap<String, String> defaultMap = new HashMap<String, String>();
            // Compared with list, this map adds LOC_ID, LOC_NUM and LOC_NAME and has no
            // VENDEE_NAME or FSCL_UNIT entries.
            defaultMap.put("WAREH_NUM", "C.UNIT_NUM");
            defaultMap.put("WAREH_NAME", "B.UNIT_NAME");

            defaultMap.put("UNIT_CODE", "D.UNIT_CODE");
            defaultMap.put("UNIT_NAME", "D.UNIT_NAME");

            defaultMap.put("VENDEE_CODE", "VE.UNIT_CODE");

            defaultMap.put("WAREH_ID", "A.WAREH_ID");
            defaultMap.put("LOC_ID", "A.LOC_ID");
            defaultMap.put("LOC_NUM", "H.LOC_NUM");
            defaultMap.put("LOC_NAME", "H.LOC_NAME");

            defaultMap.put("PROD_ID", "A.PROD_ID");
            defaultMap.put("PROD_CODE", "E.PROD_CODE");
            defaultMap.put("PROD_NAME", "F.PROD_NAME");
            defaultMap.put("BRAND_ID", "F.BRAND_ID");
            defaultMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
            defaultMap.put("PROD_CLS_ID", "E.PROD_CLS_ID");
            defaultMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            defaultMap.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
            defaultMap.put("COLOR_ID", "E.COLOR_ID");
            defaultMap.put("SPEC_ID", "E.SPEC_ID");
            defaultMap.put("EDITION", "E.EDITION");

            defaultMap.put("STK_TYPE", "A.STK_TYPE");

            defaultMap.put("QTY", "A.QTY");

            if(prodCatLevel > 0)defaultMap.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatLevel + ")");

            // As in list, the F;E variant serves the PRODUCT mode and the F variant the
            // class-level modes, matching the tables the outer query joins.
            String prodClsExtendFields = DocProductClassSQLExtender.extend(extendFields, "", "F;E", defaultMap);//库存查询涉及到PROD_CLS和PRODUCT两张表
            String prdClsExtendFields = DocProductClassSQLExtender.extend(extendFields, "", "F", defaultMap);

            /*按不同的商品档案类型获取商品档案编号名称和商品档案自己的字段列表*/
            String prodCols;
            String prodGroup;
            String prodOrder;
            // Only the product key columns vary between branches; the warehouse and location part
            // of the query is fixed.
            if(product.equals("PRODUCT")){
                prodCols = "A.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION"+prodClsExtendFields;
                prodGroup = "A.PROD_ID, E.PROD_CLS_ID";
                prodOrder = "E.PROD_CODE";

            } else if(product.equals("PROD_CLS")){
                prodCols = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID"+prdClsExtendFields;
                prodGroup = "E.PROD_CLS_ID";
                prodOrder = "F.PROD_CLS_CODE";
            } else if(product.equals("PROD_CAT")){
                prodCols = "A.PROD_CAT_ID";
                prodGroup = "F.PROD_CAT_ID";
                prodOrder = "A.PROD_CAT_ID";
            } else if(product.startsWith("PROD_CAT@")){
                prodCols = "A.PROD_CAT_ID_" + prodCatLevel;
                prodGroup = "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatLevel + ")";
                prodOrder = "A.PROD_CAT_ID_" + prodCatLevel;
            } else if(product.equals("PROD_COLOR")){
                prodCols = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID, A.COLOR_ID"+prdClsExtendFields;
                prodGroup = "E.PROD_CLS_ID, E.COLOR_ID";
                prodOrder = "F.PROD_CLS_CODE, A.COLOR_ID";
            } else if(product.equals("PROD_SPEC")){
                prodCols = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID, A.SPEC_ID"+prdClsExtendFields;
                prodGroup = "E.PROD_CLS_ID, E.SPEC_ID";
                prodOrder = "F.PROD_CLS_CODE, A.SPEC_ID";
            } else if(product.equals("BRAND")){
                prodCols = "A.BRAND_ID";
                prodGroup = "F.BRAND_ID";
                prodOrder = "A.BRAND_ID";
            } else{
                prodCols = "";
                prodGroup = "";
                prodOrder = "";
            }

            /*获取最终合成的字段列表和主分组*/
            String queryCols;
            String queryGroup;
            // For PROD_SPEC the group ends with ', E.PROD_CLS_ID, E.SPEC_ID'. queryCols selects
            // the same keys, aliasing C.UNIT_NUM and B.UNIT_NAME to WAREH_NUM and WAREH_NAME so
            // the outer query can read them through A.
            queryGroup = "A.STK_TYPE, D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME, A.LOC_ID, H.LOC_NUM, H.LOC_NAME" + (prodGroup.length() == 0 ? "" : ", ") + prodGroup;
            queryCols = "A.STK_TYPE, D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, A.LOC_ID, H.LOC_NUM, H.LOC_NAME, "
                + prodGroup + (prodCatLevel > 0 ? " AS PROD_CAT_ID_" + prodCatLevel : "") + (prodGroup.length() == 0 ?  "" : ", ");
            // The PRODUCT mode returns one row per location stock row with the stored quantity and
            // no GROUP BY; all other modes sum QTY over the grouping keys.
            if(product.equals("PRODUCT")){
                queryCols += "A.QTY ";
                queryGroup = "";
            } else queryCols += "SUM(A.QTY) AS QTY ";

            // Nine joins need nine opening brackets; here D is an inner join, and H is left-joined
            // so rows with no matching WAREH_LOC keep null location number and name.
            String sqlCmd = "SELECT "
                + queryCols
                + "FROM (((((((((LOC_STK_PG A "
                + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
                + "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
                + "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
                + "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
                + "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) "
                + "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
                + "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                + "LEFT OUTER JOIN PROD_CAT G ON ("
                + (prodCatLevel > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatLevel + ")" : "F.PROD_CAT_ID")
                + " = G.PROD_CAT_ID)) "
                + "LEFT OUTER JOIN WAREH_LOC H ON (A.LOC_ID = H.LOC_ID)) ";

            /*仓库查询权限设定，调用 SysUserPaHome.examine 方法获取数据*/
            StringBuffer conditionSql = new StringBuffer();
            // The permission clause is built exactly as in list, with ownerID in place of
            // ownerIDTmp; the same bit handling and bracket shape apply.
            conditionSql.append("(((1 = 2");
            if(((warehouseCls & 1) != 0) || ((warehouseCls & 2) != 0) && !(Boolean)warehouseAllFlag.value)conditionSql.append(" OR (Z.OWNER_ID = " + ownerID + ")");
            if(((warehouseCls & 4) != 0))conditionSql.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID" + " AND PTNR_ID = " + ownerID + ")");
            if(((warehouseCls & 8) != 0))conditionSql.append(" OR (Z.FSCL_UNIT_ID = " + ownerID + ")");
            conditionSql.append(")");
            if(!(Boolean)warehouseAllFlag.value){
                BigDecimal[] warehouseIDArray = (BigDecimal[])warehouseIDs.value;

                conditionSql.append(" AND (A.WAREH_ID IN (");
                for(int i = 0;i < warehouseIDArray.length;i++){
                    if(i > 0)conditionSql.append(",");
                    conditionSql.append(warehouseIDArray[i]);
                }
                conditionSql.append("))");
            }
            conditionSql.append(")");
            if((warehouseCls & 2) != 0){//按组织层级查询下属仓库
                //注意此段SQL语句定义了别名“Z1”和“Z2”
                conditionSql.append(" OR EXISTS(");
                conditionSql.append("SELECT 1");
                conditionSql.append(" FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2");
                conditionSql.append(" WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID");
                conditionSql.append(" AND Z1.UNIT_ID = A.WAREH_ID");
                conditionSql.append(" AND ");
                if(!(Boolean)warehouseAllFlag.value){
                    BigDecimal[] warehouseIDArray = (BigDecimal[])warehouseIDs.value;
                    conditionSql.append("Z2.UNIT_ID IN (");
                    for(int i = 0;i < warehouseIDArray.length;i++){
                        if(i > 0)conditionSql.append(",");
                        conditionSql.append(warehouseIDArray[i]);
                    }
                    conditionSql.append(")");
                    // Same ancestor rule as in list: with owner 10, an ancestor whose path
                    // contains '|10|', or the unit 10 itself, qualifies.
                    conditionSql.append(" AND ($POS$(Z2.HIERARCHY, '|" + ownerID + '|' + "') > 0 OR Z2.UNIT_ID = " + ownerID +")");
                }else conditionSql.append("Z2.UNIT_ID = " + ownerID);
                conditionSql.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%'");
                conditionSql.append(")");
            }
            conditionSql.append(")");

            //获取当前用户允许订货查询的品牌列表    start
            VariantHolder isAdmin = new VariantHolder();
            VariantHolder loginBrands = new VariantHolder();
            // Brand restriction matches list: non-administrators see brandless classes plus their
            // listed brands, and administrators see every brand.
            if(!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, isAdmin, loginBrands, logs))throw new Exception(logs.value);
            if(!(Boolean)isAdmin.value){
                String[] usedLoginBrandID = (String[])loginBrands.value;
                if(conditionSql.length() > 0)conditionSql.append(" AND ");
                if(usedLoginBrandID.length > 0){
                    conditionSql.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
                    for (int i = 0; i < usedLoginBrandID.length; i ++){
                        if (i > 0) conditionSql.append(",");
                        conditionSql.append("'" + usedLoginBrandID[i].replace("'", "''") + "'");
                    }
                    conditionSql.append("))");
                }else conditionSql.append("(F.BRAND_ID IS NULL)");
            }
            //获取当前用户允许订货查询的品牌列表    end

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // bound and filter act on the grouped query; maxRows goes only to the outer query
            // built below.
            HashMap optionsMap = (HashMap)options;
            HashMap conditionToComposeSql = new HashMap();
            conditionToComposeSql.put("bound", optionsMap.get("bound"));
            conditionToComposeSql.put("filter", optionsMap.get("filter"));
            // Without product columns the fixed order is stock type, owner code, warehouse number
            // and location number, on base aliases.
            ProvideHelper.composeSql(stmt, sqlCmd, conditionSql.toString(), queryGroup, "", prodCols.length() > 0 ? "" :
                "A.STK_TYPE, D.UNIT_CODE, C.UNIT_NUM, H.LOC_NUM",
                conditionToComposeSql, defaultMap);

            // The outer SELECT reads the location columns by their output names through A and then
            // the product columns; brackets are again one for the derived table plus one per join.
            if(prodCols.length() > 0){//精细到商品档案时，多层嵌套优化完善start
                sqlCmd = "SELECT "
                    + "A.STK_TYPE, A.UNIT_CODE, A.UNIT_NAME, A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME, A.LOC_ID, A.LOC_NUM, A.LOC_NAME, "
                    + prodCols + (prodCols.length() == 0 ? "" : ", ")
                    + "A.QTY "
                    + "FROM ("
                    + (product.equals("PRODUCT") ? "(" : "")
                    + ((product.equals("PRODUCT") || product.equals("PROD_CLS") || product.equals("PROD_COLOR") || product.equals("PROD_SPEC")) ? "(" : "")
                    + stmt.getSql()
                    + ") A "
                    + (product.equals("PRODUCT") ? "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) " : "")
                    + ((product.equals("PRODUCT") || product.equals("PROD_CLS") || product.equals("PROD_COLOR") || product.equals("PROD_SPEC")) ? "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) " : "");

                HashMap optionsMap_i = new HashMap();
                optionsMap_i.put("maxRows", optionsMap.get("maxRows"));
                // The order uses inner names, so PROD_CLS gives 'A.STK_TYPE, A.UNIT_CODE,
                // A.WAREH_NUM, A.LOC_NUM, F.PROD_CLS_CODE'; prodOrder is never empty here because
                // it is set together with prodCols.
                ProvideHelper.composeSql(stmt, sqlCmd, "", "", "", "A.STK_TYPE, A.UNIT_CODE, A.WAREH_NUM, A.LOC_NUM, " + prodOrder, optionsMap_i, null);
                //精细到商品档案时，多层嵌套优化完善end
            }

            // Rows land in the caller's RecordSet before the statement is closed.
            ResultSet externRs = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(externRs, sourceRecordSet);

            stmt.close();

            return true;
        }catch(Exception e){
            // A failed rights or brand lookup arrives here too, thrown above with logs as its
            // message, and is handed to ExceptionFormat.format before false is returned.
            ExceptionFormat.format(e, logs);
            return false;
        }
    }
}
