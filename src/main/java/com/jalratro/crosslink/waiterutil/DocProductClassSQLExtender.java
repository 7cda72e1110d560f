/*
 * Extends a browse query with product-class columns described by a compact field format, and
 * resolves format strings from the DOC_PRODUCT_FIELDS parameter. getFormula lazily builds a shared
 * PatternedCodeTable from that parameter and looks entries up in it. extend splits the format on
 * '+', strips each token's display suffixes, and maps it to a column of the class alias, the
 * product alias or UNIT_PROD_CLS. It inserts every column not already present just before the
 * first FROM. Using a UNIT_PROD_CLS column also wraps the FROM part in parentheses and appends a
 * LEFT OUTER JOIN keyed on the session's OWNER_ID.
 */
package com.jalratro.crosslink.waiterutil;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * <p>Title: 商品分类查询字段自动添加器</p>
 *
 * <p>Description: 该类便于在某些单据编辑器的浏览窗口中，自动在SQL语句中添加商品分类的扩展字段。
 * 通常在编辑器中会出现某个分类为主分类的情况，且所有的扩展字段都是与主分类信息来自于同一个目标表。
 * 该类提供的方法针对这种情况，分析表达式中精简格式的分类字段名，并将与该字段相应在目标表中的字段作为别名添加到SQL语句中。</p>
 * <p>配置参数项为：DOC_PRODUCT_FIELDS。</p>
 */
public class DocProductClassSQLExtender {
    public DocProductClassSQLExtender() {
    }
    /**
     * Built lazily from the DOC_PRODUCT_FIELDS parameter and null until a build succeeds.
     */
    public static PatternedCodeTable table = null;
    public static String getFormula(String curr){
        // Double-checked locking builds the table once. If building throws, the exception is
        // dropped and table stays null, so this call returns null and the next call tries again.
        if (table == null){
            synchronized (DocProductClassSQLExtender.class){
                if (table == null){
                    try{
                        SysParameterHome sysParameterHome =
                            WaiterFactory.getWaiter(SysParameterHome.class);
                        table = new PatternedCodeTable(sysParameterHome.getValue("DOC_PRODUCT_FIELDS"));
                    }
                    catch (Exception ex){
                    }
                }
            }
        }
        String v = null;
        if (table != null){
            v = table.get(new String[] { curr }, null);
        }
        return v;
    }
    /**
     *
     * @param format List formats
     * @param sql String
     * @param alias String
     * @param dynamicIncludedFields HashMap
     * @return String
     */
    public static String extend(String format, String sql, String alias,
                                HashMap<String, String>dynamicIncludedFields) {
        // A null or empty format returns sql unchanged, even when sql itself is null.
        if (format == null || format.length() == 0) {
            return sql;
        }
        String clsAlias = null;
        String prdAlias = null;
        // alias has the form "classAlias;productAlias", and either part may be empty or missing:
        // "C" sets only the class alias and ";P" only the product alias.
        if (alias != null) {
            String ss[] = alias.split(";");
            if (ss.length > 0 && ss[0].length() > 0) {
                clsAlias = ss[0];
            }
            if (ss.length > 1 && ss[1].length() > 0) {
                prdAlias = ss[1];
            }
        }
        String fs[] = format.split("\\+");
        StringBuffer buffer = new StringBuffer();
        if (sql != null) {
            buffer.append(sql);
        }
        // New columns go just before the first " FROM ", matched case-sensitively with its spaces,
        // or at the end when there is none; added records whether a FROM was found.
        int index = buffer.indexOf(" FROM ");
        boolean added = index >= 0;
        if (index < 0) {
            index = buffer.length();
        }
        boolean hasProdCls = false;
        for (String f : fs) {
            String fld = f.trim();
            if (!fld.startsWith("$")){ // fld是其他语句中使用的格式化字符串，而非字段，应跳过
                if (fld.endsWith("*") || fld.endsWith("#")){
                    // * ＋字段:长度 模式应转换成字段:长度模式
                    // # ＋字段模式应转换成字段
                    fld = fld.substring(0,fld.length()-1);
                }
                int p = fld.indexOf(':');
                if (p >= 0) { // fld may have ':20' (means 20 ident char length) following it
                    fld = fld.substring(0, p);
                }
                // A trailing "{...}" suffix is cut off too, so "CODE{x}" becomes "CODE".
                p = fld.indexOf("{");
                if (p >= 0 && fld.endsWith("}")){
                    fld = fld.substring(0,p);
                }
                if (fld.length() == 0){
                    continue;
                }
                //DOC_PRODUCT_FIELDS支持左表关联的字段。
                //使用UNIT_PROD_CLS.FIELD格式指明字段取自左表关联的表。
                //将该字段添加到SQL中，并加上LEFT OUTER JOIN语句加以实现。
                String expr = null;
                String alias0 = null;
                boolean needAlias = false;
                // UNIT_PROD_CLS fields are taken here only when the SQL has a FROM clause, because
                // they rely on the join appended at the end.
                if (fld.startsWith("UNIT_PROD_CLS.") && added) {
                    expr = fld;
                    alias0 = fld.substring("UNIT_PROD_CLS.".length());
                    hasProdCls = true;
                    needAlias = false;
                }
                else if (fld.startsWith("PRODUCT.")) {
                    // PRODUCT fields are dropped when no product alias was given.
                    if (prdAlias==null){
                        continue;
                    }
                    fld = fld.substring("PRODUCT.".length());
                    expr = prdAlias + "." + fld;
                    alias0 = fld;
                    needAlias = false;
                }
                else if (clsAlias!=null){
                    if (fld.startsWith("PROD_CLS.")) {
                        fld = fld.substring("PROD_CLS.".length());
                    }
                    // "PROD_CAT_ID@n" selects the first n characters of the class's PROD_CAT_ID
                    // under the alias PROD_CAT_ID_n. An n of zero or less drops the field, and a
                    // non-numeric n throws NumberFormatException.
                    if (fld.startsWith("PROD_CAT_ID@")){
                        int maxDepth = Integer.parseInt(fld.substring(fld.indexOf("@")+1));
                        if (maxDepth <= 0){
                            continue;
                        }
                        alias0 = "PROD_CAT_ID_"+maxDepth;
                        expr = "$SUBSTR$("+clsAlias+".PROD_CAT_ID, 1, "+maxDepth+")";
                        needAlias = true;
                    }
                    else{
                        alias0 = fld;
                        expr = clsAlias + "." + fld;
                        needAlias = false;
                    }
                }
                else{
                    continue;
                }
                // The map records alias to expression for every accepted field, even when that
                // expression is already in the SQL.
                if (dynamicIncludedFields != null) {
                    dynamicIncludedFields.put(alias0, expr);
                }
                // The presence test is a plain substring search over the whole statement, so an
                // expression appearing anywhere, including WHERE, is not added again. For example,
                // format "PROD_CLS.CODE:10+PROD_CAT_ID@4" with alias "C" and sql "SELECT A.X FROM
                // T A" gives "SELECT A.X, C.CODE, $SUBSTR$(C.PROD_CAT_ID, 1, 4) AS PROD_CAT_ID_4
                // FROM T A".
                if (buffer.indexOf(expr) < 0) { // not found
                    fld = expr + (needAlias?" AS "+alias0:"");
                    String append = ", " + fld;
                    //添加到主表（如果原SQL中没有FROM关键字，则添加到末尾）
                    buffer.insert(index, append);
                    // Advancing index past each insertion keeps the added columns in format order.
                    index += append.length();
                }

            }
        }
        // The parentheses enclose all text from just after the first FROM to the end of the
        // statement. The join to UNIT_PROD_CLS on the session's OWNER_ID and the class alias's
        // PROD_CLS_ID follows them.
        if (hasProdCls && added){
            buffer.insert(buffer.indexOf(" FROM ")+6,"(");
            buffer.append(")");
            buffer.append(" LEFT OUTER JOIN UNIT_PROD_CLS ON (UNIT_PROD_CLS.UNIT_ID = "
                          +(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                          +" AND "
                          +clsAlias
                          +".PROD_CLS_ID = UNIT_PROD_CLS.PROD_CLS_ID)");
        }
        return buffer.toString();

    }
    /**
     * 传回用于替换原来的SQL的新的SQL语句字符串
     * @param format 特殊格式化后的字段名串
     * @param sql 原始SQL语句
     * @param alias SQL语句中商品分类表的别名
     * @return 新的SQL字符串
     */
    public static String extend(String format, String sql, String alias) {
        // Same as the four-argument form, but without recording the added fields.
        return extend(format, sql, alias, null);
    }
}
