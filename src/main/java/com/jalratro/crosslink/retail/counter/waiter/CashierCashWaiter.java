/*
 * Reads cashier balances from table CC and joins unit and personnel tables to add the shop number
 * and name and the cashier number and name. All three methods build on baseSelectSql. getStructure
 * returns only the column layout, get fetches one row by its four-part key, and list filters rows
 * by the session's OWNER_ID, by the user's shop permissions and by caller criteria. Rows are
 * loaded into the RecordSet held by valueHolder. getStructure and list report errors through
 * errorHolder, while get throws RemoteException.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.CashierCashHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class CashierCashWaiter implements CashierCashHome {
	/**
	 * The column aliases (SHOP_NUM, CASHIER_NAME and so on) become the RecordSet field names. The
	 * inner join to SYS_UNIT drops CC rows without a unit. The left joins keep a row, with null
	 * number or name columns, when the shop, owner or personnel rows are missing.
	 */
	private static final String baseSelectSql =
		"SELECT  " +
		"A.SHOP_ID, " +
		"C.UNIT_NUM AS SHOP_NUM,  " +
		"B.UNIT_NAME AS SHOP_NAME,  " +
		"A.CASHIER_ID, " +
		"G.PRSNL_NUM AS CASHIER_NUM, " +
		"F.FULL_NAME AS CASHIER_NAME,  " +
		"A.PAY_MODE_ID, " +
		"A.CURR_ID, " +
		"A.BALANCE " +
		"FROM " +
		"(((((CC A " +
		"INNER JOIN " +
		"SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN " +
		"SHOP D ON (A.SHOP_ID = D.SHOP_ID )) " +
		"LEFT OUTER JOIN " +
		"SYS_UNIT_OWNER C ON (D.SHOP_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID)) " +
		"LEFT OUTER JOIN " +
		"SYS_PRSNL F ON (A.CASHIER_ID = F.PRSNL_ID)) " +
		"LEFT OUTER JOIN " +
		"SYS_PRSNL_OWNER G ON (A.CASHIER_ID = G.PRSNL_ID)) ";
	
	/**
	 * Returns an empty RecordSet that carries only the column layout. WHERE 1 = 2 matches no row,
	 * so loadFromResultSet receives the metadata but no data. A null holder value is first
	 * replaced by a new TransientRecordSet.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> valueHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
            if (valueHolder.value == null) {
    			valueHolder.value = new TransientRecordSet();
    		}
    		
    		RecordSet value = (RecordSet) valueHolder.value;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            
            if (value != null) {
                ps.prepare(baseSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), value);
            }
            ps.close();
            
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
	}

	/**
	 * criteria must be an Object[] of four BigDecimals in the order shop, cashier, pay mode,
	 * currency. Any other shape causes an exception, which is rethrown as a RemoteException.
	 */
	@Override
	public boolean get(Object criteria, VariantHolder<Object> valueHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal shopId = (java.math.BigDecimal)((Object[])criteria)[0];
			BigDecimal cashierId = (java.math.BigDecimal)((Object[])criteria)[1];
			BigDecimal payModeId = (java.math.BigDecimal)((Object[])criteria)[2];
			BigDecimal currId = (java.math.BigDecimal)((Object[])criteria)[3];
			
			// A null valueHolder makes this an existence check: no records are loaded, and only
			// the boolean result matters.
			if( valueHolder != null && valueHolder.value == null ) {
				valueHolder.value = new TransientRecordSet();
			}
			
    		RecordSet value = valueHolder != null ? (RecordSet) valueHolder.value : null;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            
            ps.prepare(
            		baseSelectSql +
            		" WHERE " +
            		"A.SHOP_ID = :SHOP_ID AND " +
            		"A.CASHIER_ID = :CASHIER_ID " + 
            		" AND A.PAY_MODE_ID= :PAY_MODE_ID AND A.CURR_ID = :CURR_ID");
            
            ps.setBigDecimal("SHOP_ID", shopId);
            ps.setBigDecimal("CASHIER_ID", cashierId);
            ps.setBigDecimal("PAY_MODE_ID", payModeId);
            ps.setBigDecimal("CURR_ID", currId);

            
            boolean b = false;

            java.sql.ResultSet rs = ps.executeQuery();
            // With a RecordSet, success means at least one record was loaded. Without one, only
            // the first rs.next() decides the result.
            if (value != null) {
                RecordSetHelper.loadFromResultSet(rs, value);
                b = value.recordCount() > 0;
            } else {
                b = rs.next();
                rs.close();
            }
            ps.close();

            // A missing row is not an exception: false is returned, with a localized
            // does-not-exist message naming the CC caption placed in errorHolder.
            if (!b){
            	errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),DataModel.getDefault().getCaption("CC"));
            }
            return b;
	      } catch (Exception ex) {
	          // Unlike getStructure and list, this method reports failures by throwing rather than
	          // through errorHolder.
	          throw new RemoteException(ExceptionFormat.format(ex));
	      }
		
	}

	/**
	 * valueHolder.value must already hold a RecordSet; unlike the other methods, list creates no
	 * empty set, and loadFromResultSet receives whatever the holder contains.
	 */
	@Override
	public boolean list(Object criteria, VariantHolder<Object> valueHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		RecordSet value = (RecordSet) valueHolder.value;
		
		try {
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			

			// Maps each RecordSet field name to the SQL column it comes from; the map is passed
			// with criteria to composeSql.
			HashMap<String, String> mapping = new HashMap<String, String>();
			mapping.put("SHOP_ID", "A.SHOP_ID");
			mapping.put("SHOP_NUM", "C.UNIT_NUM");
			mapping.put("SHOP_NAME", "B.UNIT_NAME");
			mapping.put("CASHIER_ID", "A.CASHIER_ID");
			mapping.put("CASHIER_NUM", "G.PRSNL_NUM");
			mapping.put("CASHIER_NAME", "F.FULL_NAME");
			mapping.put("PAY_MODE_ID", "A.PAY_MODE_ID");
			mapping.put("CURR_ID", "A.CURR_ID");
			mapping.put("BALANCE", "A.BALANCE");

			

			// Every listed row must belong to the session's owner. Because C is left-joined, this
			// test also drops CC rows that have no owner record.
			StringBuffer qualification = new StringBuffer("C.OWNER_ID = :OWNER_ID");

			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			///// Check Access Purview
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			VariantHolder allShopsHolder = new VariantHolder();
			VariantHolder shopIdsHolder = new VariantHolder();
	       	// examine reports whether the user holds CASHIER_CASH_VIEW for all shops. If not,
	       	// shopIdsHolder carries the BigDecimal ids of the shops the user may see.
	       	if (!sysUserPaHome.examine(null, "CASHIER_CASH_VIEW", allShopsHolder, shopIdsHolder, errorHolder)) {
	       		throw new Exception(errorHolder.value);
	       	}

	       	// Without all-shop access, rows are limited to an IN list built from those ids; e.g.
	       	// ids 3 and 7 append " AND (A.SHOP_ID IN (3,7))".
	       	if (!((Boolean) allShopsHolder.value).booleanValue()) {
	       		BigDecimal[] shopIds = (BigDecimal[])shopIdsHolder.value;
				if (qualification.length() > 0) {
	       			qualification.append(" AND ");
	       		}
	       		qualification.append("(").append("A.SHOP_ID IN (");
	       		for (int i=0; i<shopIds.length; i++) {
					if (i > 0) {
						qualification.append(",");
					}
					qualification.append(shopIds[i]);
				}
	       		qualification.append(")").append(")");
	       	}
			
			// composeSql prepares ps from the base SELECT, the qualification, the caller criteria
			// and the field mapping, and also receives C.UNIT_NUM, G.PRSNL_NUM.
			ProvideHelper.composeSql(ps, baseSelectSql, qualification.toString(), "", "", "C.UNIT_NUM, G.PRSNL_NUM", criteria, mapping);
			
			// The owner id is bound only here because ps has no prepared statement until
			// composeSql has run.
			ps.setBigDecimal("OWNER_ID", ownerId);
			
			java.sql.ResultSet rs = ps.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, value);
			ps.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			return false;
		}
	}
}
