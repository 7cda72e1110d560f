/*
 * Serves the product-category table PROD_CAT: reading its column layout, reading one row by ID,
 * listing rows in order, and saving a batch of added, changed and deleted rows. Every read runs
 * the shared BASE_SELECT column list on the connection from TxUnit and loads the rows into the
 * caller's record set, which is held in a VariantHolder. Failed reads set the reason holder and
 * return false, except get, which wraps a failure in RemoteException. flush checks one permission
 * per kind of change and enforces the configured maximum level. It re-points children of renamed
 * categories, saves, registers the data for download and audits deletions, and it rolls the
 * transaction back on any error.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.ProductCategoryHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * 产品大类的服务对象实现
 */
@SuppressWarnings("unchecked")
public class ProductCategoryWaiter implements ProductCategoryHome {

	/**
	 * Column list shared by every query here. Callers either append their own WHERE or let
	 * ProvideHelper add conditions and ordering, so the trailing space after PROD_CAT must stay.
	 */
	private static final String BASE_SELECT = "SELECT "
			+ "PROD_CAT_ID, "
			+ "PROD_CAT_NAME, "
			+ "PROD_CAT_LVL,"
			+ "PARN_CAT_ID, "
			+ "DESCRIPTION "
			+ "FROM PROD_CAT ";

	/**
	 *  获取产品大类记录集结构
	 */
	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> reason)
			throws RemoteException {
		try {
			// A null holder value gets a new TransientRecordSet, so a caller can pass an empty
			// holder and read the structure back from it.
			if (holder.value == null) {
				holder.value = new TransientRecordSet();
			}

			RecordSet prods = (RecordSet) holder.value;
			Connection con = TxUnit.getConnection();

			NamedStatement prod_cat = new NamedStatement(con);
			// The condition 1 = 2 is never true, so the query returns no rows and only the
			// result's columns shape the record set.
			prod_cat.prepare(BASE_SELECT + "WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(prod_cat.executeQuery(), prods);
			prod_cat.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, reason);
			return false;
		}

		return true;
	}

	/**
	 * 获取一个产品大类记录
	 */
	public boolean get(Object keys, VariantHolder<Object> holder, VariantHolder<String> reason)
			throws RemoteException {
		try {
			String prod_cat_id = (String) keys;

			// holder may be null, in which case nothing is loaded and only existence is checked. A
			// non-null holder with a null value gets a new record set.
			if ((holder != null) && (holder.value == null)) {
				holder.value = new TransientRecordSet();
			}

			RecordSet prods = (holder != null) ? (RecordSet) holder.value
					: null;
			boolean found = false;
			Connection con = TxUnit.getConnection();
			NamedStatement prod_cat = new NamedStatement(con);
			prod_cat.prepare(BASE_SELECT + "WHERE PROD_CAT_ID = :PROD_CAT_ID");
			prod_cat.setString("PROD_CAT_ID", prod_cat_id);

			ResultSet rs = prod_cat.executeQuery();

			// With a record set, found means at least one row was loaded. Without one, rs.next()
			// tells whether the ID matched a row.
			if (prods != null) {
				RecordSetHelper.loadFromResultSet(rs, prods);
				found = prods.recordCount() > 0;
			} else {
				found = rs.next();
			}

			if (prods == null) {
				rs.close();
			}

			prod_cat.close();

			// A miss returns false instead of throwing, and reason gets the localized
			// unknown-object message built from the PROD_CAT caption and the requested ID.
			if (!found) {
				reason.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("PROD_CAT"), prod_cat_id);
			}

			return found;
		} catch (Exception e) {
			// Unlike the other reads, a failure here surfaces as RemoteException rather than as a
			// false result.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 返回产品大类列表
	 */
        public boolean list(Object conditions, VariantHolder<Object> holder, VariantHolder<String> reason) {
            try {
                // No record set is created here, unlike get, so the caller must put one in
                // holder.value before calling.
                RecordSet prods = (RecordSet) holder.value;
                Connection con = TxUnit.getConnection();
                NamedStatement prod_cat = new NamedStatement(con);

                // ProvideHelper merges the caller's conditions into BASE_SELECT without column
                // mappings. Rows are ordered by level, then parent, then ID, so lower-level rows
                // come first.
                ProvideHelper.composeSql(prod_cat, BASE_SELECT, "", "", "", 
                						 "PROD_CAT_LVL, PARN_CAT_ID, PROD_CAT_ID", conditions, null);

                RecordSetHelper.loadFromResultSet(prod_cat.executeQuery(), prods);
                prod_cat.close();
                return true;
            } catch (Exception e) {
                ExceptionFormat.format(e, reason);
                return false;
            }
        }

        
	 
	/**
	 * 返回末级产品大类记录
	 */
	public boolean listLeaves(VariantHolder<Object> holder, VariantHolder<String> reason)
			throws RemoteException {
		try {
			RecordSet prods = (RecordSet) holder.value;
			Connection con = TxUnit.getConnection();
			NamedStatement prod_cat = new NamedStatement(con);

		    // The query is composed with an empty condition and no mappings, and is ordered only
		    // by PROD_CAT_ID.
		    ProvideHelper.composeSql(prod_cat, BASE_SELECT, "", "", "", 
					 "PROD_CAT_ID", "", null);

			RecordSetHelper.loadFromResultSet(prod_cat.executeQuery(), prods);
			prod_cat.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, reason);
			return false;
		}

		return true;
	}

	/**
	 * 更新产品大类
	 */
	public boolean flush(Object data, VariantHolder<Object> keys, VariantHolder<String> reason) {
		try {
			// Each flag records that the right for that kind of change has been validated, so each
			// right is checked at most once however many rows share that state.
			boolean add = false, modify = false, delete = false;
			DeltaRecordSet prod_cats = (DeltaRecordSet) data;
			SysUserPaHome security = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			int i;

			// 记录状态：1 新增，2 修改，3 删除
			for (i = 0; i < prod_cats.recordCount(); i++) {
				// A failed validation throws with the message from reason, which stops flush
				// before any database write.
				if ((prod_cats.getState(i) == 1) && !add) {
					if (!security.validate(null,
							"PRODUCT_CATEGORY_ADD", Global.UNKNOWN_ID,
							reason)) {
						throw new Exception(reason.value);
					}

					add = true;
				}

				if ((prod_cats.getState(i) == 2) && !modify) {
					if (!security.validate(null,
							"PRODUCT_CATEGORY_MODIFY",
							Global.UNKNOWN_ID, reason)) {
						throw new Exception(reason.value);
					}

					modify = true;
				}

				if ((prod_cats.getState(i) == 3) && !delete) {
					if (!security.validate(null,
							"PRODUCT_CATEGORY_DELETE",
							Global.UNKNOWN_ID, reason)) {
						throw new Exception(reason.value);
					}

					delete = true;
				}

				// Once all three rights are confirmed, no further row can need a check, so the
				// scan stops early.
				if (add && modify && delete) {
					break;
				}
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "PROD_CAT";
			rh.option = 1;

			// 获得参数服务接口
			NamedStatement prod_cat = new NamedStatement(TxUnit.getConnection());
			// The level limit comes from the PRODUCT_CATEGORY_LEVEL system parameter. A
			// non-numeric value makes parseInt throw, so the whole flush fails and rolls back.
			int maxlevel = Integer.parseInt(WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("PRODUCT_CATEGORY_LEVEL"));

			for (i = 0; i < prod_cats.recordCount(); i++) {
				if (prod_cats.getState(i) == 1) {
					// Only added rows are checked against the limit. With a limit of 3, a new
					// category at level 4 is rejected and one at level 3 passes.
					if (prod_cats.getNewRecord(i).getField("PROD_CAT_LVL")
							.getNumber().intValue() > maxlevel) {
						reason.value = MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), DataModel
												.getDefault().getCaption(
														"PROD_CAT"),
										Integer.valueOf(maxlevel));

						throw new Exception(reason.value);
					}
				} else if (prod_cats.getState(i) == 2) {
					String new_prod_cat_id = prod_cats.getNewRecord(i).getField("PROD_CAT_ID")
							.getString();
					String old_prod_cat_id = prod_cats.getOldRecord(i).getField("PROD_CAT_ID")
							.getString();

					// When an edit changes a category's ID, every row whose PARN_CAT_ID equals the
					// old ID is re-pointed to the new ID. This happens before the edited row
					// itself is saved.
					if (!new_prod_cat_id.equals(old_prod_cat_id)) {
						prod_cat
								.prepare("UPDATE PROD_CAT SET PARN_CAT_ID = :PARN_CAT_ID_1 WHERE PARN_CAT_ID = :PARN_CAT_ID_2 ");
						prod_cat.setString("PARN_CAT_ID_1", new_prod_cat_id);
						prod_cat.setString("PARN_CAT_ID_2", old_prod_cat_id);
						prod_cat.executeUpdate();

					}
				}
			}

			// Rows are written only after every permission check and level check has passed. keys
			// is set to null because no generated key is returned.
			rh.save((DeltaRecordSet) data);
			keys.value = null;

			// After saving, the PRODUCT_CATEGORY data is registered with the download-control
			// service under Global.GLOBAL_ID.
			WaiterFactory
					.getWaiter(SysDownloadControlHome.class).register(null,
					Global.GLOBAL_ID, "PRODUCT_CATEGORY", "*", "*", "O");

			SysAuditHome sah = WaiterFactory
					.getWaiter(SysAuditHome.class);

			// Each deleted row gets an audit entry holding its category name, which is read from
			// the record set after the save.
			for (i = 0; i < prod_cats.recordCount(); i++) {
				if (prod_cats.getState(i) == 3) {
					sah.audit(null, "PRODCUCT_CATEGORY_DELETE", prod_cats
							.getNewRecord(i).getField("PROD_CAT_NAME")
							.getString());
				}
			}

		} catch (Exception e) {
			ExceptionFormat.format(e, reason);
			// Marking the TxUnit transaction for rollback also undoes any parent re-pointing this
			// call has already executed.
			TxUnit.setRollback();
			return false;
		}

		return true;
	}
}
