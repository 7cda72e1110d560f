/*
 * Fetches product class rows for the session's owner unit, joined with the controlling unit,
 * operator, stylist, that unit's own sales mode, prices and vendor, and the distinct non-deleted
 * editions in PRODUCT, so a multi-edition product yields one row per edition. getEr looks up one
 * product edition by id or code, and list/listEr load many rows through a caller query expression.
 * Both bind the session OWNER_ID to UNIT_ID and CTRL_UNIT_ID, so only products that are not status
 * 'D' and are shared or controlled by that unit come back. getEr may also keep only status 'A'
 * products, depending on a cached system parameter, while listEr may limit rows to the user's
 * permitted brands.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductEditionHome;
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
import java.util.ResourceBundle;

/**
 *  商品版本信息句柄类
 *  关联表、视图等：
 *      1、PROD_CLS A1：商品基本信息
 *      2、SYS_UNIT A2：系统单位信息，OUTER JOIN方式关联，
 *                       以获取商品管控方
 *      3、SYS_PRSNL A3：系统人员信息，OUTER JOIN方式关联，
 *                         以获取商品资料维护人
 *      4、SYS_PRSNL A6：系统人员信息，OUTER JOIN方式关联，
 *                         以获取商品设计师
 *      5、UNIT_PROD_CLS A4：单位商品信息，OUTER JOIN方式关联，
 *                            以获取商品在指定导航单位中的代理模式、零售价、
 *                            批发价、采购价、代理方信息
 *      6、SYS_UNIT A41：系统单位信息，OUTER JOIN方式关联，
 *                         用以获取商品在指定导航单位中的代理方
 *      7、PRODUCT B1：商品版本信息，OUTER JOIN方式关联，
 *                         用以获取商品版本及版本说明
 */
public class ProductEditionWaiter implements ProductEditionHome {
	// 读入资源文件
    private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ProductEditionWaiter.class.getPackage().getName()
					+ ".Res");
    /**
     * 商品基本信息查询SQL
     */
    private static final String selectSql =
            "SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, " +
            "A1.PROD_CAT_ID, A1.BRAND_ID, A1.GENDER, A1.MODEL, " +
            "A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, " +
            "A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, " +
            "A1.EXPD_DATE, A1.MKT_SORT, A1.MKT_TYPE, A1.LST_PRICE, " +
            "A1.OUT_MTRL, A1.IN_MTRL, A1.PROD_STD, A1.PROD_GRD, " +
            "A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, " +
            "A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE, " +
            "A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.SHARED, " +
            "A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, " +
            "A2.UNIT_NAME AS CTRL_UNIT_NAME, A1.SEQ_NUM, A1.DESCRIPTION, " +
            "A1.MULTI_COLOR, A1.MULTI_EDITION, B1.EDITION, B1.EDITION_CMT, A1.MULTI_SPEC, " +
            "A1.SPEC_GRP_ID, A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID, " +
            "A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, " +
            "A1.UPD_TIME, A4.SALES_MODE, A4.RT_UNIT_PRICE, " +
            "A4.WS_UNIT_PRICE, A4.PU_UNIT_PRICE, A4.VENDER_ID, " +
            "A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME " +
            "FROM ((((((PROD_CLS A1 " +
            "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
            "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +
            "LEFT OUTER JOIN (SELECT DISTINCT PROD_CLS_ID, EDITION, EDITION_CMT FROM PRODUCT WHERE DELETED = 'F') B1 ON (A1.PROD_CLS_ID = B1.PROD_CLS_ID))";
    /**
     * 查询过滤条件：未删除，且共享或由当前单位管控
     */
    private static final String accessFilter =
			"A1.PROD_STATUS <> 'D' AND " +
			"(A1.SHARED = 'T' OR A1.CTRL_UNIT_ID = :CTRL_UNIT_ID)";
    /**
     * 排序条件
     */
    private static final String orderBy = "A1.PROD_CLS_CODE, B1.EDITION";

    /**
     * Cached value of the SHIELD_INACTIVE_PRODUCT system parameter; null means it has not been
     * read yet. The first getEr call fills it, and nothing shown resets it, so later calls reuse
     * that first value.
     */
    private static Boolean shieldInactive = null;

    /**
     * 查询特定的商品版本信息
     *
     * @return 是否存在指定商品版本
     */
    public boolean get(Object pk, VariantHolder<Object> record, VariantHolder<String> message)
			throws RemoteException {
		// pk is passed on as the filter, so it must be an Object[] whose element 0 is the product
		// id (BigDecimal) or code (String) and element 1 is the edition string.
		return getEr(null, null, pk, record, message);
	}

    /**
     * Returns whether a matching row exists. When record is non-null the rows are loaded into its
     * RecordSet; when it is null only the first row is checked. On no match, message gets a text
     * naming the product code and edition, so message must be non-null in that case.
     */
    public boolean getEr(
            String entityName,
            Object schemaName,
            Object filter,
            VariantHolder<Object> record,
            VariantHolder<String> message)
            throws RemoteException {
		try {
            // 如果RecordSet没有创建则创建之
			if (record != null && record.value == null) {
				// Creating the set here lets the caller pass an empty holder and still receive the
				// loaded rows through it.
				record.value = new TransientRecordSet();
			}
            // 给RecordSet对象赋初值
			RecordSet rs = (record != null ?
                    (RecordSet) record.value :
                    null);
            // 创建SQL语句对象
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // 获得当前登陆用户的单位ID
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            // 获得商品ID或商品代码
            Object prodClsKey = ((Object[]) filter)[0];
            // 获得商品版本
            String edition = (String) ((Object[]) filter)[1];
            // BoolStr turns the parameter's stored string into a Boolean the first time only;
            // later calls skip the parameter lookup.
            if (shieldInactive == null) {
                shieldInactive = BoolStr.getBoolean(
                        WaiterFactory.getWaiter(SysParameterHome.class)
                                .getValue("SHIELD_INACTIVE_PRODUCT"));
            }

            // This local copy shadows the static cache; when true, the query keeps only status 'A'
            // products on top of the access filter.
            boolean shieldInactive = ProductEditionWaiter.shieldInactive.booleanValue();
            // SQL语句
            String sql = "SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, " +
                    "A1.PROD_CAT_ID, A1.BRAND_ID, A1.GENDER, A1.MODEL, " +
                    "A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, " +
                    "A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, " +
                    "A1.EXPD_DATE, A1.MKT_SORT, A1.MKT_TYPE, A1.LST_PRICE, " +
                    "A1.OUT_MTRL, A1.IN_MTRL, A1.PROD_STD, A1.PROD_GRD, " +
                    "A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, " +
                    "A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE, " +
                    "A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.SHARED, " +
                    "A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, " +
                    "A2.UNIT_NAME AS CTRL_UNIT_NAME, A1.SEQ_NUM, A1.DESCRIPTION, " +
                    "A1.MULTI_COLOR, A1.MULTI_EDITION, B1.EDITION, B1.EDITION_CMT, A1.MULTI_SPEC, " +
                    "A1.SPEC_GRP_ID, A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID, " +
                    "A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, " +
                    "A1.UPD_TIME, A4.SALES_MODE, A4.RT_UNIT_PRICE, " +
                    "A4.WS_UNIT_PRICE, A4.PU_UNIT_PRICE, A4.VENDER_ID, " +
                    "A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME " +
                    "FROM ((((((PROD_CLS A1 " +
                    "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))" +
                    "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
                    "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +
                    "LEFT OUTER JOIN (SELECT DISTINCT PROD_CLS_ID, EDITION, EDITION_CMT FROM PRODUCT WHERE DELETED = 'F') B1 ON (A1.PROD_CLS_ID = B1.PROD_CLS_ID)) WHERE " +
                    accessFilter + (shieldInactive?" AND A1.PROD_STATUS = 'A'":"");
            // A BigDecimal key matches on PROD_CLS_ID and a String key on PROD_CLS_CODE; any other
            // type adds no key condition. The prepared text then appends the edition rule: a
            // product with MULTI_EDITION = 'F' matches whatever edition is passed, while a
            // multi-edition product needs B1.EDITION equal to it.
            if (prodClsKey instanceof BigDecimal){
				sql += " AND A1.PROD_CLS_ID = "
                        + ((BigDecimal) prodClsKey).toString();
			}
			else if (prodClsKey instanceof String){
				// Single quotes are doubled so the code stays one SQL literal, e.g. O'K becomes
				// 'O''K'.
				sql += " AND A1.PROD_CLS_CODE = '" +
                        ((String) prodClsKey).replace("'", "''") + "'";
			}
            // 准备执行SQL语句
            statement.prepare(sql +
                    " AND (A1.MULTI_EDITION = 'F' OR B1.EDITION = :EDITION)");
            // 对于OWNER_ID值的设置
            // 设置导航单位ID
			statement.setBigDecimal("UNIT_ID", ownerId);
            // 设置管控单位ID
            statement.setBigDecimal("CTRL_UNIT_ID", ownerId);
            // 设置商品版本
            statement.setString("EDITION", edition);
            // 开始执行SQL语句
            ResultSet rsult = statement.executeQuery();
            // 将查询结果放入RecordSet对象中
            boolean exists;
            // With a target RecordSet every matching row is loaded and the count decides the
            // result; without one, only the first row is read before the result set is closed.
            if (rs != null) {
                // 把resultSet装入RecordSet中
                RecordSetHelper.loadFromResultSet(rsult, rs);
                // 得到记录数Count
                exists = rs.recordCount() > 0;
            }
            else {
                // 判断查询结果集对象中的第一条记录是否存在
                exists = rsult.next();
                // 关闭查询结果集对象
                rsult.close();
            }
            // 关闭SQL语句
            statement.close();
            // 如果未找到数据，返回相应提示信息
            if (!exists) {
            	// 获得输入条件
            	String s = prodClsKey.toString();
                // 获得商品代码
            	if (prodClsKey instanceof BigDecimal) {
                    // For a numeric key the message shows the product code fetched from
                    // ProductClassHome instead of the id; for a String key the code passed in is
                    // used as it is.
                    s = WaiterFactory.getWaiter(
                    		ProductClassHome.class).
                            getCode((BigDecimal) prodClsKey);
    			}
                // 返回提示信息
            	message.value =
                		MessageFormat.format(resourceBundle.getString("MSG_UNKNOWN_PRODUCT_EDITION"), new Object[] {
                        s, edition });
            }
            // A missing edition is reported as false plus a message, not as an exception.
            return exists;
    	}
        catch (Exception ex) {
    		// Any failure, including a bad filter cast or an SQL error, reaches the caller as a
    		// RemoteException carrying the formatted error text.
    		throw new RemoteException(ExceptionFormat.format(ex));
    	}
    }

    /**
     * 根据查询条件，批量查询商品版本信息
     *
     * @return 是否成功
     */
    public boolean list(Object queryExpr, VariantHolder<Object> recordSets, VariantHolder<String> messages) {
		// list passes null for entity and schema, and queryExpr and the holders go through
		// unchanged.
		return listEr(null, null, queryExpr, recordSets, messages);
	}

    /**
     * Returns true once rows are loaded into recordSets.value, which must already hold a RecordSet
     * because none is created here. Any failure is written into messages and yields false instead
     * of throwing.
     */
    public boolean listEr(
            String entityName,
            Object schemaName,
            Object queryExpr,
            VariantHolder<Object> recordSets,
            VariantHolder<String> messages) {
        try {
            // Passed to ProvideHelper.composeSql with queryExpr. Keys are the result column names
            // and values are the table-qualified expressions behind them, e.g. STYLIST_CODE maps
            // to A6.PRSNL_CODE.
            HashMap nameMap = new HashMap();
            nameMap.put("PROD_CLS_ID", "A1.PROD_CLS_ID");
            nameMap.put("PROD_CLS_CODE", "A1.PROD_CLS_CODE");
            nameMap.put("PROD_NAME", "A1.PROD_NAME");
            nameMap.put("PROD_CAT_ID", "A1.PROD_CAT_ID");
            nameMap.put("BRAND_ID", "A1.BRAND_ID");
            nameMap.put("GENDER", "A1.GENDER");
            nameMap.put("MODEL", "A1.MODEL");
            nameMap.put("SUB_MODEL", "A1.SUB_MODEL");
            nameMap.put("MAIN_STYLE", "A1.MAIN_STYLE");
            nameMap.put("ASSIS_STYLE", "A1.ASSIS_STYLE");
            nameMap.put("SUB_STYLE", "A1.SUB_STYLE");
            nameMap.put("MULTI_EDITION", "A1.MULTI_EDITION");
            nameMap.put("EDITION", "A1.EDITION");
            nameMap.put("UOM", "A1.UOM");
            nameMap.put("QTY_DIGIT", "A1.QTY_DIGIT");
            nameMap.put("YEAR_VAL", "A1.YEAR_VAL");
            nameMap.put("SEASON", "A1.SEASON");
            nameMap.put("SALES_DATE", "A1.SALES_DATE");
            nameMap.put("EXPD_DATE", "A1.EXPD_DATE");
            nameMap.put("MKT_SORT", "A1.MKT_SORT");
            nameMap.put("MKT_TYPE", "A1.MKT_TYPE");
            nameMap.put("LST_PRICE", "A1.LST_PRICE");
            nameMap.put("OUT_MTRL", "A1.OUT_MTRL");
            nameMap.put("IN_MTRL", "A1.IN_MTRL");
            nameMap.put("PROD_STD", "A1.PROD_STD");
            nameMap.put("PROD_GRD", "A1.PROD_GRD");
            nameMap.put("STYLIST_ID", "A1.STYLIST_ID");
            nameMap.put("STYLIST_CODE", "A6.PRSNL_CODE");
            nameMap.put("STYLIST_NAME", "A6.FULL_NAME");
            nameMap.put("IS_SAMPLE", "A1.IS_SAMPLE");
            nameMap.put("SAMPLE_NUM", "A1.SAMPLE_NUM");
            nameMap.put("PROD_LINK", "A1.PROD_LINK");
            nameMap.put("INPUT_CODE", "A1.INPUT_CODE");
            nameMap.put("SHARED", "A1.SHARED");
            nameMap.put("CTRL_UNIT_ID", "A1.CTRL_UNIT_ID");
            nameMap.put("CTRL_UNIT_CODE", "A2.UNIT_CODE");
            nameMap.put("CTRL_UNIT_NAME", "A2.UNIT_NAME");
            nameMap.put("SEQ_NUM", "A1.SEQ_NUM");
            nameMap.put("DESCRIPTION", "A1.DESCRIPTION");
            nameMap.put("MULTI_COLOR", "A1.MULTI_COLOR");
            nameMap.put("MULTI_EDITION", "A1.MULTI_EDITION");
            // This put replaces the earlier EDITION entry, so EDITION resolves to B1.EDITION from
            // the edition subquery. The repeated MULTI_EDITION put stores the same value again.
            nameMap.put("EDITION", "B1.EDITION");
            nameMap.put("MULTI_SPEC", "A1.MULTI_SPEC");
            nameMap.put("SPEC_GRP_ID", "A1.SPEC_GRP_ID");
            nameMap.put("STK_ADOPTED", "A1.STK_ADOPTED");
            nameMap.put("PROD_STATUS", "A1.PROD_STATUS");
            nameMap.put("OPR_ID", "A1.OPR_ID");
            nameMap.put("OPR_CODE", "A3.PRSNL_CODE");
            nameMap.put("OPR_NAME", "A3.FULL_NAME");
            nameMap.put("UPD_TIME", "A1.UPD_TIME");
            nameMap.put("SALES_MODE", "A4.SALES_MODE");
            nameMap.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
            nameMap.put("WS_UNIT_PRICE", "A4.WS_UNIT_PRICE");
            nameMap.put("PU_UNIT_PRICE", "A4.PU_UNIT_PRICE");
            nameMap.put("VENDER_ID", "A4.VENDER_ID");
            nameMap.put("VENDER_CODE", "A41.UNIT_CODE");
            nameMap.put("VENDER_NAME", "A41.UNIT_NAME");

			// The cast fails for anything that is not a RecordSet, and the catch below turns that
			// into a false return.
			RecordSet records = (RecordSet) recordSets.value;
            // 获得当前登陆用户的单位ID
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            //取得品牌数组
            StringBuffer sb = new StringBuffer();
            VariantHolder validated = new VariantHolder<Object>();
            VariantHolder brandIds = new VariantHolder<Object>();
            // listValidated fills validated and brandIds. A false return turns its message into an
            // exception, so the catch below makes listEr return false with that message.
            if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, validated, brandIds, messages)) {
                throw new Exception(messages.value);
            }
            // When validated is false, rows are limited to the user's brands. For brands {"K","M"}
            // the clause is " AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN ('K','M'))". An empty
            // array keeps only products with no brand, and validated true adds no brand clause at
            // all.
            if (!(Boolean) validated.value) {
                String[] brands = (String[]) brandIds.value;
                if (brands.length > 0) {
                    sb.append(" AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN (");

                    for (int i = 0; i < brands.length; i++) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        // Each brand id is quoted with inner single quotes doubled, the same way
                        // getEr quotes a product code.
                        sb.append("'" + brands[i].replace("'", "''") + "'");
                    }
                    sb.append("))");
                }
                else {
                    sb.append(" AND A1.BRAND_ID IS NULL ");
                }
            }

            // composeSql joins selectSql, the access filter plus the brand clause, the caller's
            // queryExpr resolved through nameMap, and the order by product code then edition. Both
            // named parameters are bound right after it.
            NamedStatement statement = new NamedStatement(TxUnit.
                    getConnection());
            // 准备执行SQL语句
            ProvideHelper.composeSql(statement, selectSql,
			                         accessFilter + sb.toString(),
                                     "", "", orderBy, queryExpr, nameMap);
            // 对于OWNER_ID值的设置
            // 设置导航单位ID
            statement.setBigDecimal("UNIT_ID", ownerId);
            // 设置管控单位ID
            statement.setBigDecimal("CTRL_UNIT_ID", ownerId);
            // Every returned row is appended to the caller's RecordSet. Unlike getEr there is no
            // existence check, so zero rows still counts as success.
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);
            statement.close();
            return true;
    	}
        catch (Exception err) {
    		ExceptionFormat.format(err, messages);
    		return false;
    	}
    }
}
