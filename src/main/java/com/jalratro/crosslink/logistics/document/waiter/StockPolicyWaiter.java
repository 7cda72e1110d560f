/*
 * Applies minimum, maximum and best stock limits from input records to matching products, writing
 * them as category limits in CAT_STK_LMT or as warehouse limits in WAREH_STK_LMT. execute reads
 * the mode, scope and flags from the topic map. For each record it builds a product SELECT from
 * the record's class, colour, edition and spec fields, deletes the limit rows that query covers,
 * then inserts new ones. All SQL runs through one NamedStatement on the TxUnit connection, and any
 * exception marks the transaction for rollback and returns false with the message in
 * errorMessageHolder.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.StockPolicyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

public class StockPolicyWaiter implements StockPolicyHome{

	public StockPolicyWaiter() {
	}

	// 转义SQL字符串字面量中的单引号
	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// An empty limit is written as NULL, a set one rounded to a whole number.
	private static String limit(BigDecimal value) {
		// For example, 12.5 becomes "13" and 12.4 becomes "12" under HALF_UP; the returned text is
		// spliced straight into the SQL.
		return value == null ? "NULL" : value.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
	}

	@Override
	public boolean execute(Object topic, Object recordSet,
			VariantHolder<String> errorMessageHolder) throws RemoteException {
		RecordSet rs = (RecordSet)recordSet;
		boolean byCat = false;
		// The topic must be a HashMap; only a MODE of "CAT" selects category limits, and any other
		// or absent MODE writes warehouse limits.
		HashMap map = (HashMap)topic;
		if (map.get("MODE") != null && map.get("MODE").toString().trim().equals("CAT"))
			byCat = true;
		// SCOPE must be present. BY_SAT must hold a Boolean because it is unboxed directly, and
		// RSV_UNIT is read only for scope GL.
		String scope = map.get("SCOPE").toString().trim();
		boolean bySat = (Boolean)map.get("BY_SAT");
		boolean rsvUnit = false;
		if(scope.equals("GL"))
			rsvUnit= BoolStr.getBoolean(map.get("RSV_UNIT").toString());
		boolean hasColor = true;
		boolean hasSpec = true;
		boolean hasEdition = true;
		
		// A colour, spec or edition filter is added only when the input format carries that field.
		RecordFormat rf = rs.getFormat();
		if (rf.getField("COLOR_ID") == null)
			hasColor = false;
		if (rf.getField("SPEC_ID") == null)
			hasSpec = false;
		if (rf.getField("EDITION") == null)
			hasEdition = false;
		
		try {
			// The owner id from the session context supplies the unit for CP scope in both modes.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
				     .getContext().getTopic("OWNER_ID");
			Record record;
			BigDecimal prodClsId;
			StringBuffer insert = new StringBuffer("");
			StringBuffer delete = new StringBuffer("");
			StringBuffer select = new StringBuffer("");
			String from = null;
			StringBuffer where = null;
			BigDecimal minStk = null;
			BigDecimal maxStk = null;
			BigDecimal bestStk = null;
			// One statement is re-prepared for every DELETE and INSERT, and it is closed only on
			// the success path.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			for (int i = 0; i < rs.recordCount(); i++){
				// The buffers are reused across records, so each record clears them first.
				select.delete(0,select.length());
				delete.delete(0,delete.length());
				insert.delete(0,insert.length());

				record = rs.getRecord(i);
				prodClsId = record.getField("PROD_CLS_ID").getNumber();
				where = new StringBuffer(" PROD_CLS_ID=" + prodClsId);
 				if(hasColor)
 					where.append(" AND COLOR_ID=" +record.getField("COLOR_ID").getNumber());

				if(hasEdition)
					where.append(" AND EDITION='" + quote(record.getField("EDITION").getString()) + "'");
				if (!bySat) { //商品计数模式
					// Only the SPEC_ID filter depends on hasSpec; the plain product SELECT is
					// built in this branch either way, with a constant GLOBAL_JOIN of 1 that later
					// lets it join every warehouse row.
					if(hasSpec)
						where.append(" AND SPEC_ID= " + record.getField("SPEC_ID").getNumber());
						select.append("SELECT PROD_ID,SPEC_ID,1 AS GLOBAL_JOIN FROM PRODUCT WHERE "+ where.toString());
				} else { //全部按照产品规格类型比例计算
					// The proportional query adds TTL_QTY from SAT for the class's spec group and
					// QTY from SAT_DTL for each product's spec, both keyed by the record's SAT_ID;
					// the left joins keep products that have no matching row.
					select.append("SELECT B12.PROD_ID,B12.GLOBAL_JOIN,B13.TTL_QTY,B14.QTY ") 
					.append("FROM (((")
					.append("(SELECT SPEC_GRP_ID,PROD_CLS_ID FROM PROD_CLS WHERE PROD_CLS_ID=" + prodClsId+ ") B11 ")
					.append("INNER JOIN (SELECT PROD_ID,SPEC_ID,PROD_CLS_ID,1 AS GLOBAL_JOIN FROM PRODUCT WHERE ")
					.append(where.toString() + ") B12 ON(B11.PROD_CLS_ID=B12.PROD_CLS_ID)) ")
					.append("LEFT OUTER JOIN SAT B13 ON (B11.SPEC_GRP_ID=B13.SPEC_GRP_ID AND B13.SAT_ID=" +record.getField("SAT_ID").getNumber())
					.append("))")
					.append("LEFT OUTER JOIN SAT_DTL B14 ON (B12.SPEC_ID=B14.SPEC_ID AND B14.SAT_ID=" + record.getField("SAT_ID").getNumber() + "))");
				}
				// The limits are reset so an empty field never inherits the previous record's
				// value.
				minStk = maxStk = bestStk = null;
				if (!record.getField("MIN_STK").isNull())
					minStk = record.getField("MIN_STK").getNumber();
				if (!record.getField("MAX_STK").isNull())
					maxStk = record.getField("MAX_STK").getNumber();
				if (!record.getField("BEST_STK").isNull())
					bestStk = record.getField("BEST_STK").getNumber();
				// A record with all three limits empty aborts the whole call, because the catch
				// rolls back every row already written.
				if (minStk == null && maxStk == null && bestStk == null)
					throw new RemoteException(); 
				from = null;
				if (byCat) {//按分类设置
					BigDecimal unitId = null;
					// GL writes under Global.GLOBAL_ID, CP under the owner id truncated by
					// intValue, and any other scope under the record's UNIT_ID.
					if(scope.equals("GL")) 
						unitId = Global.GLOBAL_ID;
					else if(scope.equals("CP")) 
						unitId = new BigDecimal(ownerId.intValue());
					else 
						unitId = record.getField("UNIT_ID").getNumber();
					StringBuffer sb = new StringBuffer("SELECT ")
							.append( unitId)
							.append(" AS UNIT_ID,'" 
									+ quote(record.getField("CAT_ID").getString()) + "' AS CAT_ID,PROD_ID"
									+ (bySat ? ",QTY,TTL_QTY " : "") 
									+ " FROM (" + select.toString() + ") A ");

					// The existing rows for the same unit, category and product are deleted first,
					// so the insert below replaces them.
					delete.append("DELETE FROM CAT_STK_LMT WHERE EXISTS (")
                    .append("SELECT 1 FROM(" + sb.toString() + ") B ")
                    .append("WHERE CAT_STK_LMT.UNIT_ID=B.UNIT_ID AND CAT_STK_LMT.CAT_ID=B.CAT_ID AND CAT_STK_LMT.PROD_ID=B.PROD_ID")
                    .append(")");
					statement.prepare(delete.toString());
					statement.executeUpdate();
					
					// For a global setting without RSV_UNIT, the same category and products are
					// also cleared for every other unit and from the per-warehouse limits, which
					// leaves only the global row.
					if(scope.equals("GL") && !rsvUnit ){//全局>>>按仓库 != 不保留
						delete.delete(0,delete.length());
						delete.append("DELETE FROM CAT_STK_LMT WHERE EXISTS (")
						.append("SELECT 1 FROM(" + sb.toString() + ") B ")
						.append("WHERE CAT_STK_LMT.UNIT_ID<>B.UNIT_ID AND CAT_STK_LMT.CAT_ID=B.CAT_ID AND CAT_STK_LMT.PROD_ID=B.PROD_ID")
						.append(")");
							statement.prepare(delete.toString());
							statement.executeUpdate();						
					
							//根据仓库分类控制参数，找到同一分类的所有仓库，删除它们的商品库存设置
								delete.delete(0,delete.length());
								String sysParameterByKey = WaiterFactory.getWaiter(
									SysParameterHome.class).getValue("CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL");
								
								// An empty or missing parameter raises an exception, which rolls
								// back the deletes already run.
								if (sysParameterByKey == null || sysParameterByKey.trim().length() == 0)
									throw new Exception(
										MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
										DataModel.getDefault().getCaption("SYS_PARAMETER"),"CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL")
									);		
								
								String tabName=null;
								String keyArray = sysParameterByKey;
								// A value like "SHOP:AREA" selects SHOP_ID from SHOP where AREA
								// equals the category; a value without a colon is used as the
								// column in the WAREH and SHOP join.
								int colonIndex=sysParameterByKey.indexOf(':');
								if(colonIndex>=0){
									tabName=sysParameterByKey.substring(0,colonIndex);
									keyArray=sysParameterByKey.substring(colonIndex+1);
								}						
								String sb3 = null;	
								if(tabName==null)
								sb3 = new StringBuilder("SELECT A.WAREH_ID, 1 AS GLOBAL_JOIN FROM WAREH A LEFT OUTER JOIN SHOP B ON (A.WAREH_ID = B.SHOP_ID) WHERE ")
								.append(keyArray).append("='").append(quote(record.getField("CAT_ID").getString())).append("'").toString();
								else
								sb3 = new StringBuilder("SELECT  A.").append(tabName).append("_ID AS WAREH_ID, 1 AS GLOBAL_JOIN ").append("FROM ").append(tabName)
								.append(" A WHERE A.").append(keyArray).append("='").append(quote(record.getField("CAT_ID").getString())).append("'").toString();
								
								delete.append("DELETE FROM WAREH_STK_LMT WHERE EXISTS (")
								.append(new StringBuilder("SELECT 1 FROM ((").append(sb3).append(") A ").toString())
								.append("INNER JOIN (").append(select.toString()).append(") B ON (A.GLOBAL_JOIN=B.GLOBAL_JOIN))")
								.append(" WHERE WAREH_STK_LMT.WAREH_ID = A.WAREH_ID AND WAREH_STK_LMT.PROD_ID=B.PROD_ID")
								.append(")");
								statement.prepare(delete.toString());
								statement.executeUpdate();
					}
					if (!bySat) { 
						insert.append("INSERT INTO CAT_STK_LMT(UNIT_ID,CAT_ID,PROD_ID,MIN_STK,MAX_STK,BEST_STK) ")
							  .append(
								"SELECT UNIT_ID,CAT_ID,PROD_ID,"  + limit(minStk) + "," +  
								limit(maxStk) + "," +  
								limit(bestStk)+ 
								" FROM (" + sb.toString() + ") B ");
					} else { 
						// Each product gets its share QTY/TTL_QTY of the limit, rounded to a whole
						// number; for example, QTY 2 of TTL_QTY 10 with MIN_STK 50 gives 10.
						insert.append("INSERT INTO CAT_STK_LMT(UNIT_ID,CAT_ID,PROD_ID,MIN_STK,MAX_STK,BEST_STK) ")
								.append("SELECT UNIT_ID,CAT_ID,PROD_ID,")
								.append("$ROUND$((QTY/ TTL_QTY)* " + limit(minStk) + ",0) AS MIN_STK,") 
								.append("$ROUND$((QTY/ TTL_QTY)* " + limit(maxStk) + ",0) AS MAX_STK,")
								.append("$ROUND$((QTY/ TTL_QTY)* " + limit(bestStk) + ",0) AS BEST_STK ")
								.append("FROM (" + sb.toString() + ") B ");
					}
					statement.prepare(insert.toString());
					statement.executeUpdate();
				} else { //全部按照仓库设置
					// Every warehouse-type unit of the owner is paired with every selected product
					// through the constant GLOBAL_JOIN.
					if (scope.equals("CP")) { //该EO的所有仓库
						String sb = new StringBuilder("SELECT A.UNIT_ID AS WAREH_ID,1 AS GLOBAL_JOIN") 
								.append(" FROM (SYS_UNIT_OWNER A INNER JOIN SYS_UNIT_CLSF B ON") 
								.append(" (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID AND B.UNIT_TYPE = 'WH')) ") 
								.append("WHERE A.OWNER_ID=" + ownerId).toString();
						from = new StringBuilder(" FROM ((").append(
								sb + ") A ")
								.append(" INNER JOIN (").append(select.toString() + ") B ON (A.GLOBAL_JOIN=B.GLOBAL_JOIN)) ").toString(); 
					} else if (scope.equals("LU")) { //单个仓库WAREH_ID
						// A single WAREH_ID from the record is used, with QTY and TTL_QTY carried
						// along when bySat so the insert can use them. Any other scope, GL
						// included, returns false at once, bypassing the catch, so no message is
						// set and no rollback is marked.
						from = new StringBuilder(" FROM (SELECT ").append(record.getField("WAREH_ID").getNumber() + " AS WAREH_ID,PROD_ID" + (bySat ? ",QTY,TTL_QTY" : "")) 
								.append(" FROM (")
								.append(select.toString() + " ) B) C ").toString(); 
					} else 
						return false;     

					// The same FROM clause drives both this delete and the insert below, so they
					// cover the same warehouse and product pairs.
					delete.append("DELETE FROM WAREH_STK_LMT WHERE EXISTS (")
							.append("SELECT WAREH_ID,PROD_ID ")
							.append(from)
							.append("WHERE WAREH_STK_LMT.WAREH_ID=WAREH_ID AND WAREH_STK_LMT.PROD_ID=PROD_ID")
							.append(")");

					statement.prepare(delete.toString());
					statement.executeUpdate();

					// As in the category branch, limits are either copied as constants or scaled
					// by each product's QTY/TTL_QTY share.
					insert.append("INSERT INTO WAREH_STK_LMT(WAREH_ID,PROD_ID,MIN_STK,MAX_STK,BEST_STK) ")
						   .append(!bySat ? ("SELECT WAREH_ID,PROD_ID," + limit(minStk) + ","+ limit(maxStk) + "," + limit(bestStk)):
						   ("SELECT WAREH_ID,PROD_ID,$ROUND$((QTY/ TTL_QTY)* " + limit(minStk) + ",0) AS MIN_STK,"
								+ "$ROUND$((QTY/ TTL_QTY)* "+ limit(maxStk)+ ",0) AS MAX_STK,"
								+ "$ROUND$((QTY/ TTL_QTY)* "+ limit(bestStk) + ",0) AS BEST_STK "))
						   .append(from);
					statement.prepare(insert.toString());
					statement.executeUpdate();
				}
			}
			// Reached only after every record is processed; a failure on any record stops the
			// loop.
			statement.close();
			return true;
		} catch (Exception e) {
			// The exception text goes to errorMessageHolder, and the transaction is marked for
			// rollback so no partial limits remain.
			ExceptionFormat.format(e, errorMessageHolder);
			TxUnit.setRollback();
			return false;
		} 

	}

}
