/*
 * Reads and saves rows of SHOP_STK_V_CTRL, and every query and save is scoped to UNIT_ID =
 * Global.GLOBAL_ID. getStructure returns only the column layout, get looks up one row by a
 * five-part key, and list checks the view right before it queries with the caller's criteria.
 * flush first checks the add, modify and delete rights that the pending changes need, then hands
 * the delta set to ResolveHelper. get reports failures by throwing RemoteException; the others
 * return false with the text in errorMessage, and flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.GlobalShopStockValueControlHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class GlobalShopStockValueControlWaiter
      implements GlobalShopStockValueControlHome {
	/**
	 * The trailing space keeps the table name apart from the WHERE clauses that getStructure and
	 * get append.
	 */
	private static final String baseSql =
	  "SELECT UNIT_ID, SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3, MAX_VAL, MIN_VAL, BEST_VAL FROM SHOP_STK_V_CTRL ";

	public boolean getStructure(VariantHolder<Object> result,
	                            VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// A record set the caller passes in is filled in place; only a null value gets a fresh
			// TransientRecordSet, so result itself must be non-null.
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) result.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stat = new NamedStatement(db);
			// The condition 1 = 2 matches no row, so loading the result copies only the column
			// metadata.
			String sql = baseSql + "WHERE 1 = 2";

			stat.prepare(sql);

			ResultSet rs0 = stat.executeQuery();
			RecordSetHelper.loadFromResultSet(rs0, rs);
			stat.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}
	public boolean get(Object        key,
	                   VariantHolder<Object> result,
	                   VariantHolder<String> errorMessage) throws RemoteException {
		try {
			
			// The key must be an Object[] of at least five Strings in this order; any other shape
			// raises an exception that comes back as RemoteException.
			String shopProp1 = (String)((Object[])key)[0];
			String shopProp2 = (String)((Object[])key)[1];
			String prodProp1 = (String)((Object[])key)[2];
			String prodProp2 = (String)((Object[])key)[3];
			String prodProp3 = (String)((Object[])key)[4];

			// A null result means the caller only wants to know whether the row exists.
			if ((result != null) && (result.value == null)) {
				result.value = new TransientRecordSet();
			}

			RecordSet rs  = (result != null) ? ((RecordSet)result.value) : null;
			Connection db = TxUnit.getConnection();
			NamedStatement stat = new NamedStatement(db);
			String sql  = baseSql + "WHERE SHOP_PROP_1 = :SHOP_PROP_1 AND SHOP_PROP_2 = :SHOP_PROP_2 AND PROD_PROP_1 = :PROD_PROP_1 AND PROD_PROP_2 = :PROD_PROP_2 AND PROD_PROP_3 = :PROD_PROP_3 AND UNIT_ID = :UNIT_ID";
			boolean found;

			stat.prepare(sql);
			stat.setString("SHOP_PROP_1", shopProp1);
			stat.setString("SHOP_PROP_2", shopProp2);
			stat.setString("PROD_PROP_1", prodProp1);
			stat.setString("PROD_PROP_2", prodProp2);
			stat.setString("PROD_PROP_3", prodProp3);
			// UNIT_ID is not part of the key and is always bound to the global id.
			stat.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);

			ResultSet rs0  = stat.executeQuery();

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rs0, rs);
				found = rs.recordCount() > 0;
			} else {
				// With no record set to fill, only the presence of a first row is read, and the
				// cursor is closed here.
				found = rs0.next();
				rs0.close();
			}

			stat.close();

			// A miss is not an exception: the message holds the table caption and the key joined
			// by colons, for example "A:B:C:D:E", and get returns false.
			if (!found) {
				errorMessage.value = 
				  MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
				                       new Object[] {
				                         DataModel.getDefault()
				                                  .getCaption("SHOP_STK_V_CTRL"),
				                         shopProp1 + ":" + shopProp2 + ":" + prodProp1 + ":" + prodProp2 + ":" + prodProp3
				                       });
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	public boolean list(Object        criteria,
	                    VariantHolder<Object> result,
	                    VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// The caller must supply the RecordSet; list does not create one.
			RecordSet rs = (RecordSet) result.value;

			// The right is checked before any query, and a refusal is thrown so that the catch
			// block formats the message.
			if (
			        !WaiterFactory.getWaiter(SysUserPaHome.class)
			           .validate(null, "GLOBAL_SHOP_STOCK_VALUE_CONTROL_VIEW",
			                     Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			Connection   db   = TxUnit.getConnection();
			NamedStatement stat = new NamedStatement(db);

			// The fixed condition on UNIT_ID and the caller's criteria go to ProvideHelper
			// together, along with the five key columns as the column list, and :UNIT_ID is bound
			// afterwards.
			ProvideHelper.composeSql(stat, baseSql,
			                         "UNIT_ID = :UNIT_ID", "", "",
			                         "SHOP_PROP_1,SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3",
			                         criteria, null);

			stat.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);

			ResultSet rs0 = stat.executeQuery();

			RecordSetHelper.loadFromResultSet(rs0, rs);
			stat.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}
	public boolean flush(Object        deltas,
	                     VariantHolder<Object> result,
	                     VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// right1, right2 and right3 track states 1, 2 and 3. For states 1, 1, 3, add is
			// checked at record 0 and skipped at record 1, delete is checked at record 2, and
			// modify is never checked.
			boolean right1          = false;
			boolean right2          = false;
			boolean right3          = false;
			DeltaRecordSet dr = (DeltaRecordSet) deltas;
			SysUserPaHome  op = 
			  WaiterFactory.getWaiter(SysUserPaHome.class);

			// Each right needed by the pending changes is validated only once
			for (int i = 0; i < dr.recordCount(); i++) {
				if (
				        (dr.getState(i) == 1) &&
				        (right1 == false)) {
					if (op.validate(null,
					                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_ADD",
					                Global.UNKNOWN_ID, errorMessage)) {
						right1 = true;
					} else {
						throw new Exception(errorMessage.value);
					}
				}

				if (
				        (dr.getState(i) == 2) &&
				        (right2 == false)) {
					if (op.validate(null,
					                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_MODIFY",
					                Global.UNKNOWN_ID, errorMessage)) {
						right2 = true;
					} else {
						throw new Exception(errorMessage.value);
					}
				}

				if (
				        (dr.getState(i) == 3) &&
				        (right3 == false)) {
					if (op.validate(null,
					                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_DELETE",
					                Global.UNKNOWN_ID, errorMessage)) {
						right3 = true;
					} else {
						throw new Exception(errorMessage.value);
					}
				}

				// Once all three rights are granted, the remaining records cannot add another
				// check.
				if (right1 && right2 && right3) {
					break;
				}
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db               = TxUnit.getConnection();
			rh.table            = "SHOP_STK_V_CTRL";
			rh.option           = 1;

			BigDecimal             id    = Global.GLOBAL_ID;
			HashMap foreignKeyValues = new HashMap();

			// The global id is given to ResolveHelper as the UNIT_ID foreign-key value for the
			// saved rows.
			foreignKeyValues.put("UNIT_ID", id);
			rh.foreignKeyValues = foreignKeyValues;
			rh.save(dr);
			// No refreshed data is sent back after a save.
			result.value = null;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			// The error text is formatted first, and then TxUnit is told to roll back the
			// transaction.
			TxUnit.setRollback();

			return false;
		}
	}
}
