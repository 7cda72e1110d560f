/*
 * Reads and saves per-category stock limits (maximum, minimum and best stock per product) at one
 * of three scopes: global, the session's own company, or that company together with the units
 * beneath it in the unit hierarchy. list checks the view right for the scope, builds a WHERE
 * clause from the scope and the session's OWNER_ID, and loads the joined product and unit data
 * into the caller's record set. flush checks add, modify and delete rights, forces UNIT_ID onto
 * the rows for the global and company scopes, saves to CAT_STK_LMT and writes an audit entry for
 * each deleted row. Failures return false with text in the error holder; flush also flags the
 * transaction for rollback.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.CategoryStockLimitHome;
import com.jalratro.crosslink.logistics.document.types.StockLimitScope;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class CategoryStockLimitWaiter implements CategoryStockLimitHome{

	public boolean list(String unitScope, Object condition,
			VariantHolder<Object> rows, VariantHolder<String> error)
			throws RemoteException 
	{
		try
		{
			// A blank scope aborts the call. A null scope also ends in false, because trim throws
			// and the catch below handles the exception.
			if(unitScope.trim().equals("") || (unitScope.trim().length() == 0)) 
			{
				throw new Exception(error.value);
			}
			
			// The session's owner id drives the company filter, the hierarchy filter and the
			// :OWNER_ID bind on the SYS_UNIT_OWNER join.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");		
			
			StringBuffer where = new StringBuffer("");
			
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);// 取权限控制Waiter接口.
			
			// The view right is checked per scope: against GLOBAL_ID, against UNKNOWN_ID, or
			// through examine, which reports either full rights or the list of units granted. Any
			// other scope string fails the call.
			if (unitScope.equals(StockLimitScope.GLOBAL))
			{
				if (!sysUserPa.validate(null, "CATEGORY_STOCK_LIMIT_VIEW",
						Global.GLOBAL_ID, error)) {
					throw new Exception(error.value);
				}
			} 
			else if (unitScope.equals(StockLimitScope.COMPANY))
			{
				if (!sysUserPa.validate(null, "CATEGORY_STOCK_LIMIT_VIEW",
						Global.UNKNOWN_ID, error)) {
					throw new Exception(error.value);
				}
			}
			else if(unitScope.equals(StockLimitScope.LOWER_UNITS))
			{
				VariantHolder<Boolean> allRights = new VariantHolder<Boolean>();
				VariantHolder<BigDecimal[]> units = new VariantHolder<BigDecimal[]>();
				
				if (!sysUserPa.examine(null,
						"CATEGORY_STOCK_LIMIT_VIEW", allRights,
						units, error)) {
					throw new Exception(error.value);
				}

				// Without full rights, the rows are limited to the granted units; for example,
				// units 5 and 9 give (A.UNIT_ID IN (5,9)).
				if (!allRights.value) {
					BigDecimal[] unitIds = units.value;

					if (where.length() > 0) {
						where.append(" AND ");
					}

					where.append("(A.UNIT_ID IN (");

					for (int i = 0; i < unitIds.length; i++) {
						if (i > 0) {
							where.append(",");
						}

						where.append(unitIds[i]);
					}
					
					where.append("))");
				}
			}
			else
			{
				throw new Exception(error.value);
			}
			
			String sqlSelectedFields = "";
			
			
			// The scope is tested again to add the unit filter. For GLOBAL and COMPANY the clause
			// is still empty at this point, so no AND is needed, and only lower-unit listings
			// return unit columns.
			if(unitScope.equals(StockLimitScope.GLOBAL))
			{			
				sqlSelectedFields = "";
				where.append(new StringBuilder("A.UNIT_ID = ").append(Global.GLOBAL_ID).toString());
			}
			else if(unitScope.equals(StockLimitScope.COMPANY))
			{
				sqlSelectedFields = "";
				where.append(new StringBuilder("A.UNIT_ID = ").append(ownerId).toString());
			}
			else
			{
				// For lower units, UNIT_NUM shows '*' on the owner's own rows and, for every other
				// unit, the number found through the owner's SYS_UNIT_OWNER join.
				sqlSelectedFields = new StringBuilder("A.UNIT_ID, $IIF$(A.UNIT_ID = ").append(ownerId)
					.append(", '").append("*").append("', C.UNIT_NUM) AS UNIT_NUM, ")
					.append("B.UNIT_NAME, ").toString();

				if (where.length() > 0) {
					where.append(" AND ");
				}

				where.append(new StringBuilder("((A.UNIT_ID = ")
					.append(ownerId).append(") OR (EXISTS (")
					.append("SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ")
					.append("WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z2.UNIT_ID = ")
					.append("A.UNIT_ID AND ")
					.append("Z1.UNIT_ID = ").append(ownerId)
					.append(" AND Z2.HIERARCHY LIKE Z1.HIERARCHY $+$ '")
					.append(ownerId).append('|').append("%'")
					.append(")))").toString());
			}
			
			// The outer joins keep each limit row even when its unit, owner number, product or
			// class is absent, leaving those columns null.
			String GridSelectSQL = new StringBuilder("SELECT ").append(sqlSelectedFields)
				.append("A.CAT_ID, A.PROD_ID, D.PROD_CODE, ")
				.append("E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, ")
				.append("E.BRAND_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION, A.MAX_STK, A.MIN_STK, A.BEST_STK ")
				.append("FROM ((((CAT_STK_LMT A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) ")
				.append("LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID AND C.OWNER_ID = :OWNER_ID)) ")
				.append("LEFT OUTER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) ")
				.append("LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ")
				.toString();

			// Lets the caller's condition use bare field names; UNIT_NUM filters on C.UNIT_NUM,
			// not on the '*' expression.
			HashMap<Object, String> columnMap = new HashMap<Object, String>();
			
			columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("UNIT_NUM", "C.UNIT_NUM");
            columnMap.put("UNIT_NAME", "B.UNIT_NAME");
            columnMap.put("CAT_ID", "A.CAT_ID");
            columnMap.put("PROD_ID", "A.PROD_ID");
            
            columnMap.put("PROD_CODE", "D.PROD_CODE");
            
            columnMap.put("PROD_CLS_ID", "E.PROD_CLS_ID");
            columnMap.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
            columnMap.put("PROD_NAME", "E.PROD_NAME");
            columnMap.put("SPEC_GRP_ID", "E.SPEC_GRP_ID");
            columnMap.put("BRAND_ID", "E.BRAND_ID");
            
            columnMap.put("COLOR_ID", "D.COLOR_ID");
            columnMap.put("SPEC_ID", "D.SPEC_ID");
            columnMap.put("EDITION", "D.EDITION");
            
            columnMap.put("MAX_STK", "A.MAX_STK");
            columnMap.put("MIN_STK", "A.MIN_STK");
            columnMap.put("BEST_STK", "A.BEST_STK");
            
            RecordSet recordSet = (RecordSet)rows.value;
            
            Connection connection = TxUnit.getConnection();
            
            NamedStatement statement = new NamedStatement(connection);
            
            // Rows are ordered by unit, then category, then product.
            ProvideHelper.composeSql(statement, GridSelectSQL, where.toString(),
					"", "", "A.UNIT_ID, A.CAT_ID, A.PROD_ID", condition, columnMap); 
            
            statement.setBigDecimal("OWNER_ID", ownerId);
            
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);			
            
            statement.close();
            
            return true;
		}
		catch(Exception e)
		{
			 ExceptionFormat.format(e, error);

		     return false;
		}
	}

	/**
	 * The unit id here only feeds the right checks and the audit: GLOBAL_ID for global, UNKNOWN_ID
	 * for company, and the session's owner for any other scope, including unrecognised ones, which
	 * list would reject.
	 */
	public boolean flush(String unitScope, Object rows,
			VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException 
	{
		try
		{		
			DeltaRecordSet rs = (DeltaRecordSet)rows;
			
			if(unitScope.trim().equals("") || (unitScope.trim().length() == 0)) 
			{
				throw new Exception(error.value);
			}
			
			BigDecimal unitId = Global.UNKNOWN_ID;
			
			if(unitScope.equals(StockLimitScope.GLOBAL))
			{
				unitId = Global.GLOBAL_ID;
			}
			else if(unitScope.equals(StockLimitScope.COMPANY))
			{
				unitId = Global.UNKNOWN_ID;
			}
			else
			{
				unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");		
			}

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			boolean validatedAdd = false;
			boolean validatedEdit = false;
			boolean validatedDelete = false;

			// Each of the add, modify and delete rights is checked at most once against unitId,
			// and only if some row has that state.
			for (int i = 0; i < rs.recordCount(); i++) {
				if (rs.getState(i) == 1) {
					if (!validatedAdd) {
						if (!sysUserPa.validate(null,
								"CATEGORY_STOCK_LIMIT_ADD", unitId,
								error)) {
							throw new Exception(error.value);
						}

						validatedAdd = true;
					}
				} else if (rs.getState(i) == 2) {
					if (!validatedEdit) {
						if (!sysUserPa.validate(null,
								"CATEGORY_STOCK_LIMIT_MODIFY", unitId,
								error)) {
							throw new Exception(error.value);
						}

						validatedEdit = true;
					}
				} else if (rs.getState(i) == 3) {
					if (!validatedDelete) {
						if (!sysUserPa.validate(null,
								"CATEGORY_STOCK_LIMIT_DELETE", unitId, error)) {
							throw new Exception(error.value);
						}

						validatedDelete = true;
					}
				}

				if (validatedAdd && validatedEdit && validatedDelete) {
					break;
				}
			}

			// For the global and company scopes, every row's UNIT_ID is overwritten in the new
			// record, and for modified or deleted rows in the old record as well. Company rows get
			// the session owner even though their rights were checked against UNKNOWN_ID. Other
			// scopes keep the UNIT_ID sent by the client.
			for(int i = 0; i < rs.recordCount(); i++)
			{			
				if(unitScope.equals(StockLimitScope.GLOBAL))
				{			
					rs.getNewRecord(i).getField("UNIT_ID").setNumber(Global.GLOBAL_ID);
				}
				else if(unitScope.equals(StockLimitScope.COMPANY))
				{
					rs.getNewRecord(i).getField("UNIT_ID").setNumber((BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID"));			
				}
				
				if(rs.getState(i) == 2 || rs.getState(i) == 3)
				{
					if(unitScope.equals(StockLimitScope.GLOBAL))
					{			
						rs.getOldRecord(i).getField("UNIT_ID").setNumber(Global.GLOBAL_ID);
					}
					else if(unitScope.equals(StockLimitScope.COMPANY))
					{
						rs.getOldRecord(i).getField("UNIT_ID").setNumber((BigDecimal) WaiterFactory.getSession()
							.getContext().getTopic("OWNER_ID"));			
					}
				}
			}		

			ResolveHelper resolver = new ResolveHelper();

	        resolver.db = TxUnit
	                        .getConnection();
			resolver.table = "CAT_STK_LMT";
			resolver.option = 1;
				
			// Saved straight to CAT_STK_LMT with no foreign-key values and no child tables.
			resolver.save((DeltaRecordSet)rows);
						
			// No saved rows are returned to the caller.
			result.value = null;
			
			SysAuditHome sysAudit = WaiterFactory
					.getWaiter(SysAuditHome.class);

			// The audit runs after the save, so a failing audit still reaches the catch and flags
			// the whole transaction for rollback. Each deleted row logs the session's OWNER_CODE
			// and the UNIT_NUM read from the row's new record.
			for (int i = 0; i < rs.recordCount(); i++) {
				if (rs.getState(i) == 3) {
					sysAudit.audit(unitId, "CATEGORY_STOCK_LIMIT_DELETE",
							new Object[] {
									WaiterFactory.getSession().getContext()
											.getTopic("OWNER_CODE"),
											rs.getNewRecord(i).getField("UNIT_NUM").getString() });
				}
			}
			
			return true;
		}
		catch(Exception e)
		{
			ExceptionFormat.format(e, error);
			
			TxUnit.setRollback();
						 
			return false;
		}
	}
}
