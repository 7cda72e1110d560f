package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
	public boolean lose(Object key, Object version,
			VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				// Status change, goods return and extension all run on the one TxUnit connection,
				// so a failure in any later step is undone by the rollback in the catch.
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "LS");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "DD");
				// The UPDATE matches a row only when the order is delivered by way "D", not
				// suspended and still at PROGRESS "DD". Zero rows means it is missing or in
				// another state, so the lose action is refused instead of silently doing nothing.
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_DOC_CAN_NOT_ACTION"),
									DataModel.getDefault().getCaption("CDO"),
									cdoNum, DataModel.getDefault().getCaption(
											"LOSE")));
				}
			}
			//退货
			returnDeliveredGoods(cdoNum, version, false);

			//执行扩展
			WedgeManager.run(new StringBuilder(CustomerDeliveryOrderWaiter.class
					.getName()).append(".lose").toString(), key);

			// A null result holder means the caller wants no reloaded record. Otherwise the order
			// is re-read through the waiter, and that read's boolean becomes the return value.
			return result == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)).get(key,
					result, message);
		} catch (Exception ex) {
			// Every failure ends as false with the text in message, and the whole transaction is
			// marked for rollback. That includes the refusal above and failures from
			// returnDeliveredGoods or WedgeManager.
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Exact inverse of lose: moves PROGRESS from "LS" back to "DD" under the same delivery-way and
	 * suspension guards, then calls returnDeliveredGoods with the reverse flag set.
	 */
	public boolean reverseLose(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "DD");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "LS");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_DOC_CAN_NOT_REVERSE_ACTION"),
											DataModel.getDefault().getCaption(
													"CDO"), cdoNum,
											DataModel.getDefault().getCaption(
													"LOSE")));
				}
			}

			//退货
			returnDeliveredGoods(cdoNum, null, true);

			//执行扩展
			WedgeManager.run(new StringBuilder(CustomerDeliveryOrderWaiter.class
					.getName()).append(".reverseLose").toString(), key);

			return result == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a "DD" order to "SO" and then signs off the linked customer order. Both happen in one
	 * transaction, so a refusal from the customer order undoes this status change too.
	 */
	public boolean signOff(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "SO");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "DD");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_DOC_CAN_NOT_ACTION"),
									DataModel.getDefault().getCaption("CDO"),
									cdoNum,
									DataModel.getDefault().getCaption(
											"SIGN_OFF")));
				}

				//取CUO编号
				statement
						.prepare("SELECT CUO_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
				statement.setString("CDO_NUM", cdoNum);
				ResultSet rs = statement.executeQuery();
				rs.next();
				String cuoNum = rs.getString("CUO_NUM");
				rs.close();
				statement.close();

				//预约签收
				if (!((CustomerOrderHome) WaiterFactory
						.getWaiter(CustomerOrderHome.class)).signOff(cuoNum,
						message)) {
					// The customer order waiter reports failure through the shared message holder.
					// Rethrowing its text routes it through the common catch, so the rollback is
					// also set.
					throw new Exception(message.value);
				}
			}

			//执行扩展
			WedgeManager.run(
					new StringBuilder(CustomerDeliveryOrderWaiter.class
							.getName()).append(".signOff").toString(), key);

			return result == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Inverse of signOff: "SO" back to "DD", followed by reverse sign-off of the linked customer
	 * order.
	 */
	public boolean reverseSignOff(Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String cdoNum = (String) key;

			{
				NamedStatement statement = new NamedStatement(TxUnit
						.getConnection());

				//更新CDO
				statement
						.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY = :DELIV_WAY AND SUSPENDED = :SUSPENDED AND PROGRESS = :PROGRESS");
				statement.setString("NEW_PROGRESS", "DD");
				statement.setString("CDO_NUM", cdoNum);
				statement.setString("DELIV_WAY", "D");
				statement.setString("SUSPENDED", "F");
				statement.setString("PROGRESS", "SO");
				if (statement.executeUpdate() == 0) {
					throw new IllogicException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_DOC_CAN_NOT_REVERSE_ACTION"),
											DataModel.getDefault().getCaption(
													"CDO"), cdoNum,
											DataModel.getDefault().getCaption(
													"SIGN_OFF")));
				}

				//取CUO编号
				statement
						.prepare("SELECT CUO_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
				statement.setString("CDO_NUM", cdoNum);
				ResultSet rs = statement.executeQuery();
				rs.next();
				String cuoNum = rs.getString("CUO_NUM");
				rs.close();
				statement.close();

				//预约反签收
				if (!((CustomerOrderHome) WaiterFactory
						.getWaiter(CustomerOrderHome.class)).reverseSignOff(
						cuoNum, message)) {
					throw new Exception(message.value);
				}
			}

			//执行扩展
			WedgeManager.run(
					new StringBuilder(CustomerDeliveryOrderWaiter.class
							.getName()).append(".reverseSignOff").toString(),
					key);

			return result == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class)).get(key,
					result, message);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the orders matching the to-do kind named by the end of flag and returns the filter as
	 * marshalled text. Only the suffix is compared, so any prefix on flag is ignored.
	 */
	public boolean enquireTodo(Object user, String flag, BigDecimal[] warehIds,
			VariantHolder<Integer> count, VariantHolder<String> filter,
			VariantHolder<String> message) {
		try {
			//建立条件树
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			ConditionTree fTree = new ConditionTree();

			ConditionJointNode jointnode = new ConditionJointNode("AND");
			fTree.setRoot(jointnode);
			// The three fixed suffixes are tested before the parameter lookup, so the system
			// parameter is read only for the remaining kinds.
			if (flag.endsWith("TO_CONFIRM")) {//待确认
				//PROGRESS:=PG
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
						22, "=");
				leaf.setString("PG");
				fTree.addChildLast(fTree.getRoot(), leaf);
			} else if (flag.endsWith("TO_CHECK")) {//待审核
				//PROGRESS:=CN
				ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
						22, "=");
				leaf.setString("CN");
				fTree.addChildLast(fTree.getRoot(), leaf);
			} else if (flag.endsWith("TO_ARRIVE")) {//待到货
				//DELIV_WAY:=S
				ConditionLeafNode leaf = new ConditionLeafNode("DELIV_WAY",
						22, "=");
				leaf.setString("S");
				fTree.addChildLast(fTree.getRoot(), leaf);
				//FCH_CNCLD:=F
				leaf = new ConditionLeafNode("FCH_CNCLD", 22, "=");
				leaf.setString("F");
				fTree.addChildLast(fTree.getRoot(), leaf);
				//DELIV_WAREH_ID<>FCH_SHOP_ID，未加入条件树
				leaf = new ConditionLeafNode("DELIV_WAREH_ID", 101,
						"!=");
				leaf.setExpression("FCH_SHOP_ID");
				//PROGRESS:=DD
				leaf = new ConditionLeafNode("PROGRESS", 22, "=");
				leaf.setString("DD");
				fTree.addChildLast(fTree.getRoot(), leaf);
			} else {
				// A null or unrecognised parameter value makes TO_UNDERTAKE fall through to the
				// generic branch. It also makes TO_DELIVER accept both "CK" and "UT".
				String undertakeControl = ((SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class))
						.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
				// TO_UNDERTAKE gets its own list only when the parameter is "M" or "O".
				if (undertakeControl != null
						&& (undertakeControl.equals("M") || undertakeControl
								.equals("O"))
						&& flag.endsWith("TO_UNDERTAKE")) {//待承运
					//PROGRESS:=CK
					ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
							22, "=");
					leaf.setString("CK");
					fTree.addChildLast(fTree.getRoot(), leaf);
					//RFS_KIND:=^NULL
					leaf = new ConditionLeafNode("RFS_KIND", 22, "ISN");
					fTree.addChildLast(fTree.getRoot(), leaf);
				} else if (flag.endsWith("TO_DELIVER")) {//待配送
					//PROGRESS:=UT
					if (undertakeControl != null
							&& undertakeControl.equals("M")) {
						ConditionLeafNode leaf = new ConditionLeafNode(
								"PROGRESS", 22, "=");
						leaf.setString("UT");
						fTree.addChildLast(fTree.getRoot(), leaf);
					} else {
						//PROGRESS:=CK OR PROGRESS:=UT
						ConditionJointNode orNode = new ConditionJointNode("OR");
						fTree.addChildLast(fTree.getRoot(), orNode);
						ConditionLeafNode leaf = new ConditionLeafNode(
								"PROGRESS", 22, "=");
						leaf.setString("CK");
						fTree.addChildLast(orNode, leaf);
						leaf = new ConditionLeafNode("PROGRESS", 22,
								"=");
						leaf.setString("UT");
						fTree.addChildLast(orNode, leaf);
					}

					//RFS_KIND:=^NULL
					ConditionLeafNode leaf = new ConditionLeafNode("RFS_KIND",
							22, "ISN");
					fTree.addChildLast(fTree.getRoot(), leaf);
				} else {//待操作
					//PROGRESS:=^NULL
					ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
							22, "ISN");
					fTree.addChildLast(fTree.getRoot(), leaf);
				}
			}
			//CANCELLED:=F
			ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED",
					22, "=");
			leaf.setString("F");
			fTree.addChildLast(fTree.getRoot(), leaf);
			//SUSPENDED:=F
			leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
			leaf.setString("F");
			fTree.addChildLast(fTree.getRoot(), leaf);

			// Null or empty warehIds adds no warehouse restriction at all. A non-empty array
			// matches any of the given ids.
			if (warehIds != null && warehIds.length > 0) {
				ConditionJointNode orJointNode = new ConditionJointNode("OR");
				fTree.addChildLast(fTree.getRoot(), orJointNode);

				for (int i = 0; i < warehIds.length; i++) {
					// For TO_ARRIVE the ids are compared with the receiving shop. For all other
					// kinds they are compared with the delivering warehouse.
					leaf = new ConditionLeafNode(
							flag.endsWith("TO_ARRIVE") ? "FCH_SHOP_ID"
									: "DELIV_WAREH_ID", 1, "=");
					leaf.setNumber(warehIds[i]);
					fTree.addChildLast(orJointNode, leaf);
				}
			}

			//过滤
			HashMap tree = new HashMap();
			tree.put("filter", fTree);
			//FETCH
			ProvideHelper.composeSql(statement,
					"SELECT COUNT(*) AS CNT FROM CDO A ", "", "", "", "", tree,
					null);

			ResultSet rs = statement.executeQuery();
			// COUNT(*) always yields one row; the else branch only sets a defined 0.
			if (rs.next()) {
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}

			statement.close();

			// The same tree that produced the count is returned, so a later list query can use the
			// identical filter.
			filter.value = new String(fTree.marshal());
		} catch (Exception e) {
			// Errors return false without filling message, and count and filter stay unchanged.
			return false;
		}
		return true;
	}

	/**
	 * Fills an empty REMARKS before a row is written. For "CDO", refValue is copied as is. For
	 * "CDO_DTL", refValue is taken as the CUO_NUM and the remark of the customer-order line with
	 * the same PROD_ID is copied.
	 */
	private class AdjustAdapter extends ResolveAdapter {
		/**
		 * Other table names leave the record untouched.
		 */
		private String tableName = "";
		private String refValue = "";
		private NamedStatement statement = new NamedStatement(TxUnit
				.getConnection());

		public AdjustAdapter(String tableName, String refValue)
				throws Exception {
			this.tableName = tableName;
			this.refValue = refValue;
		}

		@Override
		public boolean beforeUpdate(Record record, Record record1)
				throws DataException {
			try {
				// A remark the user already entered is never overwritten.
				if (record.getField("REMARKS").isNull()
						|| record.getField("REMARKS").getString().length() == 0) {
					if (tableName.equals("CDO")) {
						if (refValue != null && refValue.length() > 0) {
							record.getField("REMARKS").setString(refValue);
						}
					} else if (tableName.equals("CDO_DTL")) {
						statement
								.prepare("SELECT REMARKS FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM AND PROD_ID = :PROD_ID AND REMARKS IS NOT NULL");
						statement.setString("CUO_NUM", refValue);
						statement.setBigDecimal("PROD_ID", record.getField(
								"PROD_ID").getNumber());
						ResultSet rs = statement.executeQuery();
						// With no matching non-null customer-order remark, REMARKS stays empty.
						if (rs.next()) {
							record.getField("REMARKS").setString(
									rs.getString("REMARKS"));
						}
						rs.close();
					}
				}

				// Returning false lets the default update proceed with the modified record.
				return false;
			} catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}

		/**
		 * Same defaulting as beforeUpdate, applied to new rows.
		 */
		@Override
		public boolean beforeInsert(Record record) {
			try {
				if (record.getField("REMARKS").isNull()
						|| record.getField("REMARKS").getString().length() == 0) {
					if (tableName.equals("CDO")) {
						if (refValue != null && refValue.length() > 0) {
							record.getField("REMARKS").setString(refValue);
						}
					} else if (tableName.equals("CDO_DTL")) {
						statement
								.prepare("SELECT REMARKS FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM AND PROD_ID = :PROD_ID AND REMARKS IS NOT NULL");
						statement.setString("CUO_NUM", refValue);
						statement.setBigDecimal("PROD_ID", record.getField(
								"PROD_ID").getNumber());
						ResultSet rs = statement.executeQuery();
						if (rs.next()) {
							record.getField("REMARKS").setString(
									rs.getString("REMARKS"));
						}
						rs.close();
					}
				}

				return false;
			} catch (Exception ex) {
				throw new DataException(ex.getMessage());
			}
		}
	}
}
