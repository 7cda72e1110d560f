/*
 * Lists product UID transactions for the session's owner unit, joined with warehouse, unit and
 * product details. The single list method reads the caller's RecordSet from result and limits rows
 * to the brands the current user may see, using UserBrandHome. ProvideHelper then combines the
 * base query, the owner and brand conditions and the caller's param. The query rows are loaded
 * into that RecordSet, and failures come back through message with a false return instead of being
 * thrown.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDTransactionHome;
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
import java.sql.ResultSet;
import java.util.HashMap;

public class ProductUIDTransactionWaiter implements ProductUIDTransactionHome{
	/**
	 * The outer joins keep every transaction row in PROD_UID_TX; the other tables only add
	 * warehouse, owner, product and class columns, which may be null.
	 */
	String baseSql = 
			"SELECT G.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, E.PROD_ID, E.PROD_CODE, F.PROD_NAME, "
			 +"F.BRAND_ID, E.COLOR_ID,  E.EDITION, E.SPEC_ID, A.PROD_UID, A.CONFLICTED, G.DOC_TYPE, G.DOC_UNIT_ID, "
			 +"C.UNIT_CODE, G.DOC_NUM, G.TX_TIME, G.TX_QTY "
			 +"FROM ((((((PROD_UID_TX G LEFT OUTER JOIN PROD_UID_FILE A ON (G.PROD_UID = A.PROD_UID)) "
			 +"LEFT OUTER JOIN WAREH B ON (G.WAREH_ID = B.WAREH_ID)) "
			 +"LEFT OUTER JOIN SYS_UNIT C ON (B.WAREH_ID = C.UNIT_ID)) "
			 +"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) "
			 +"LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
			 +"LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) ";
	/**
	 * list
	 * @param param Object
	 * @param result VariantHolder
	 * @param message VariantHolder
	 * @return boolean
	 * @throws com.jalratro.econnect.session.RemoteException
	 */
	public boolean list(Object param, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try{
			// The caller must pass a RecordSet in result.value; rows are loaded into it rather
			// than into a new one.
			RecordSet result_rs = (RecordSet)result.value;
			// Maps each output column name to its qualified column in baseSql; the map is passed
			// to ProvideHelper.composeSql along with param.
			HashMap fieldMap = new HashMap();
			fieldMap.put("WAREH_ID", "G.WAREH_ID");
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
			fieldMap.put("DOC_TYPE", "G.DOC_TYPE");
			fieldMap.put("DOC_UNIT_ID", "G.DOC_UNIT_ID");
			fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("DOC_NUM", "G.DOC_NUM");
			fieldMap.put("TX_TIME", "G.TX_TIME");
			fieldMap.put("TX_QTY", "G.TX_QTY");
			
			//Build where clause
			VariantHolder isAllBrands = new VariantHolder();
			VariantHolder brandIds = new VariantHolder();
			StringBuffer where = new StringBuffer();
			UserBrandHome uHome = WaiterFactory.getWaiter(UserBrandHome.class);
			// A false return stops the query, and the message it set is rethrown so the catch
			// below formats it.
			if(!uHome.listValidated(null, isAllBrands, brandIds, message))
				throw new Exception(message.value);
			// A user limited to some brands sees rows with no brand or a listed brand; for
			// example, ids B1 and O'X give " AND(F.BRAND_ID IS NULL OR F.BRAND_ID IN
			// ('B1','O''X'))", with each single quote doubled inside the literal.
			if (!(Boolean) isAllBrands.value) {
				String[] brandIdArray = (String[])brandIds.value;
				if (brandIdArray.length > 0) {
					where.append(
							" AND(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
					for (int i = 0; i < brandIdArray.length; i++) {
						if(i>0)
							where.append(",");
						where.append("'"+brandIdArray[i].replace("'", "''")+"'");
					}
					where.append("))");
				} else {
					where.append(" AND F.BRAND_ID IS NULL ");
				}
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Each brand fragment starts with AND, so it can follow the owner condition directly.
			String ps = "D.OWNER_ID = :UNIT_ID" + where;
			ProvideHelper
					.composeSql(stmt, baseSql, ps, "", "",
							"A.PROD_ID", param, fieldMap);
			// UNIT_ID is bound from the session context's OWNER_ID topic, after composeSql has set
			// up the statement.
			stmt.setBigDecimal("UNIT_ID",(BigDecimal)
					WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			ResultSet rs = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, result_rs);
			stmt.close();
			return true;
		}catch (Exception e) {
			// Any failure, including a cast error or a rejected brand check, becomes a message and
			// a false return.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
