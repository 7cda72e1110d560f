/*
 * Lists the calculated material lines of bills of material for the unit that owns the current
 * session. It orders them by product code, material code and BOM number. list first checks that
 * the material feature is enabled and that the caller has the product-material view permission. It
 * then merges the caller's condition into the fixed query through a column map and loads the rows
 * into the caller's RecordSet. Any failure becomes a message and a false return.
 */
package com.jalratro.crosslink.material.document.waiter;

import com.jalratro.crosslink.material.document.homeintf.ProductMaterialHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

/**
 * 物料编制单表
 */
public class ProductMaterialWaiter implements ProductMaterialHome {

	/**
	 * Inner joins drop any product BOM row that has no calculated lines, or whose material product
	 * or material class is missing. The product side is left-joined, so rows tied only to a class
	 * or category still appear. PROD_NAME and PROD_CLS_CODE take values from the product's class E
	 * and fall back to class K when E gives null.
	 */
	final static private String productMaterialSql = "SELECT A.UNIT_ID," +						//单位标识
			" A.BOM_ID," +							//物料单标识
			" C.BOM_NUM," +							//物料单号
			" C.DESCRIPTION," +						//说明
			" A.PROD_ID," +							//产品标识
			" D.PROD_CODE," +						//产品代码
			" $IIF$( E.PROD_NAME IS NULL, K.PROD_NAME, E.PROD_NAME) AS PROD_NAME," +//产品名称
			" A.PROD_CAT_ID," +						//产品分类标识
			" Q.PROD_CAT_NAME," +					//产品分类名称
			" A.PROD_CLS_ID," +						//产品组标识
			" $IIF$( E.PROD_CLS_CODE IS NULL, K.PROD_CLS_CODE, E.PROD_CLS_CODE) AS PROD_CLS_CODE," +//产品组代码
			" B.MTRL_ID," +							//物料标识
			" F.PROD_CODE AS MTRL_CODE," +			//物料代码
			" G.PROD_NAME AS MTRL_NAME," +			//物料名称
			" B.MTRL_SRC," +						//材料来源
			" B.FLTR_COND," +						//过滤条件
			" B.BOM_QTY_BASE," +					//BOM数量系数
			" B.MIN_BASE," +						//最小值基数
			" B.MAX_BASE," +						//最大值基数
			" B.COMP_QTY," +						//组件数量
			" B.REQD_QTY" +							//需求数量
			" FROM ((((((((PROD_BOM A" +
			" INNER JOIN BOM_CALC B ON (A.UNIT_ID = B.UNIT_ID AND A.BOM_ID = B.BOM_ID))" +//技术/材料
			" INNER JOIN BOM C ON (A.UNIT_ID = C.UNIT_ID AND A.BOM_ID = C.BOM_ID))" +
			" INNER JOIN PRODUCT F ON (B.MTRL_ID = F.PROD_ID))" +//物料
			" INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))" +//物料组
			" LEFT OUTER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID))" +//产品
			" LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID))" +//产品所属组
			" LEFT OUTER JOIN PROD_CLS K ON (A.PROD_CLS_ID = K.PROD_CLS_ID))" +//使用的组
			" LEFT OUTER JOIN PROD_CAT Q ON (A.PROD_CAT_ID = Q.PROD_CAT_ID)) ";

	/**
	 * result.value must already hold a RecordSet, which is filled in place; true means the query
	 * ran, even if it returned no rows.
	 */
	@Override
	public boolean list(Object condition, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try{
			AttributeJudger.checkEnabled("MATERIAL");	//!检查物料功能是否启用
			RecordSet resultSet = (RecordSet)result.value;
			// The unit filter always comes from the session's OWNER_ID topic, so no condition can
			// widen the list to another unit.
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// Maps column names that a condition may use to the SQL expressions they stand for in
			// the joined query.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UNIT_ID", "A.UNIT_ID");							//单位标识
			map.put("BOM_ID", "A.BOM_ID");								//物料单标识
			map.put("BOM_NUM", "C.BOM_NUM");							//物料单号
			map.put("DESCRIPTION", "C.DESCRIPTION");					//说明
			map.put("PROD_ID", "A.PROD_ID");							//产品标识
			map.put("PROD_CODE", "D.PROD_CODE");						//产品代码
			map.put("PROD_NAME", "E.PROD_NAME");						//产品名称
			map.put("MTRL_ID", "B.MTRL_ID");							//物料标识
			map.put("MTRL_CODE", "F.PROD_CODE");						//物料代码
			map.put("MTRL_NAME", "G.PROD_NAME");						//物料名称
			map.put("MTRL_SRC", "B.MTRL_SRC");							//材料来源
			map.put("COMP_QTY", "B.COMP_QTY");							//组件数量
			map.put("REQD_QTY", "B.REQD_QTY");							//需求数量
			map.put("FLTR_COND", "B.FLTR_COND");						//过滤条件
			map.put("BOM_QTY_BASE", "B.BOM_QTY_BASE");					//BOM数量系数
			map.put("MIN_BASE", "B.MIN_BASE");							//最小值基数
			map.put("MAX_BASE", "B.MAX_BASE");							//最大值基数
			//两个$IIF$
			map.put("PROD_NAME", "$IIF$( E.PROD_NAME IS NULL, K.PROD_NAME, E.PROD_NAME)");
			map.put("PROD_CLS_CODE", "$IIF$( E.PROD_CLS_CODE IS NULL, K.PROD_CLS_CODE, E.PROD_CLS_CODE)");
			//!产品物料查看
			if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "PRODUCT_MATERIAL_VIEW", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			// The connection comes from the running transaction and is not closed here; only the
			// statement is.
			Connection con = TxUnit.getConnection();
			NamedStatement preparedStatement = new NamedStatement(con);
			ProvideHelper.composeSql(preparedStatement, productMaterialSql, "A.UNIT_ID = :UNIT_ID", "", "", "D.PROD_CODE, F.PROD_CODE, C.BOM_NUM", condition, map);//根据条件生成sql语句
			preparedStatement.setBigDecimal("UNIT_ID", unitId);
			RecordSetHelper.loadFromResultSet(preparedStatement.executeQuery(), resultSet);
			preparedStatement.close();
			return true;
		}catch (Exception e) {
			// A denied permission has already left its text in message before the throw, and it is
			// reported the same way as any other failure.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
