/*
 * Reads and writes the WAREH_MTR table, which pairs a warehouse with a partner unit. Every query
 * joins that table to SYS_UNIT_OWNER and SYS_UNIT to pick up unit numbers and names. getStructure
 * returns an empty record set with the column layout, get fetches one row by its two-part key, and
 * list returns rows for the session owner's warehouses that the user may view. flush checks the
 * user's add, modify and delete rights, writes the change set, and uses listener callbacks to keep
 * SYS_UNIT_OWNER entries and "MW" SYS_UNIT_TYPE links in step with each written row. All methods
 * share the TxUnit connection and read OWNER_ID from the session context.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseMonitorHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 仓库渠道关系(WarehouseMonitor)门房实现
 * 
 */
public class WarehouseMonitorWaiter implements WarehouseMonitorHome {

	/**
	 * 实体对象资源束
	 */
	private final static ResourceBundle messages = ResourceBundle
			.getBundle(WarehouseMonitorWaiter.class.getPackage().getName() + ".Res");

	/**
	 * 取实体对象数据集结构。
	 * 
	 * @param rows
	 *            返回的数据集。
	 * @param error
	 *            ( out )<br>
	 *            错误信息。
	 * @return 如果方法成功执行则返回<code>true</code> ；否则返回<code>false</code> 并在
	 *         <code>error</code>参数中返回错误信息。
	 */
	public boolean getStructure(VariantHolder<Object> rows, VariantHolder<String> error) {
		try {
			// 如果数据集为空则构建之
			if (rows.value == null) {
				rows.value = new TransientRecordSet();
			}
			RecordSet value = (RecordSet) rows.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// This OWNER_ID is used in join D, so PTNR_NUM is the partner's number as recorded
			// under the current session owner. Join B uses the warehouse's own OWNER_ID, and join
			// G uses the partner as owner, so MTR_WAREH_NUM is the number the partner holds for
			// the warehouse.
			BigDecimal PTNR_OWNER_ID = (BigDecimal) (WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			// The WHERE 1 = 2 condition matches no row, so loading the result copies only the
			// column layout into the record set. :PTNR_OWNER_ID must still be bound below because
			// the join text names it.
			statement.prepare("SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.PTNR_ID, D.UNIT_NUM AS PTNR_NUM, E.UNIT_NAME AS PTNR_NAME, G.UNIT_NUM AS MTR_WAREH_NUM FROM (((((WAREH_MTR A LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID))LEFT OUTER JOIN SYS_UNIT_OWNER B ON (F.WAREH_ID = B.UNIT_ID AND F.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.PTNR_ID = D.UNIT_ID AND D.OWNER_ID = :PTNR_OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.PTNR_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.WAREH_ID = G.UNIT_ID AND A.PTNR_ID = G.OWNER_ID)" + " WHERE 1 = 2");
			statement.setBigDecimal("PTNR_OWNER_ID", PTNR_OWNER_ID);
			ResultSet resultSet = statement.executeQuery();
			if (value != null) {
				RecordSetHelper.loadFromResultSet(resultSet, value);
			}
			statement.close();

			return true;
		} catch (Exception e) {
			// Copies the exception text into error, so callers see false with a message rather
			// than an exception.
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * 取实体对象。
	 * 
	 * @param key
	 *            实体对象键。
	 * @param rows
	 *            ( [input]/output )<br>
	 *            当为<code>null</code> 时只进行存在性校验，若存在则不返回具体核算项的任何信息；<br>
	 *            不为空时返回实体对象信息。
	 * @param error
	 *            ( out )<br>
	 *            错误信息。
	 * @exception RemoteException
	 *                一切的意外错误。
	 * @return 如果方法成功执行则返回<code>true</code> ；否则返回<code>false</code> 并在
	 *         <code>error</code>参数中返回错误信息。
	 */
	public boolean get(Object key, VariantHolder<Object> rows, VariantHolder<String> error) throws RemoteException {
		try {
			// The key must be an Object[] with the warehouse id at index 0 and the partner id at
			// index 1. Any other shape fails the cast and is rethrown below as RemoteException.
			BigDecimal WAREH_ID = (BigDecimal) ((Object[]) key)[0];
			BigDecimal PTNR_ID = (BigDecimal) ((Object[]) key)[1];
			// 如果数据集为空则构建之
			if ((rows != null) && (rows.value == null)) {
				rows.value = new TransientRecordSet();
			}
			RecordSet value = ((rows != null) ? (RecordSet) rows.value : null);
			Connection connection = TxUnit.getConnection();
			NamedStatement statement = new NamedStatement(connection);
			BigDecimal PTNR_OWNER_ID = (BigDecimal) (WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			statement.prepare("SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.PTNR_ID, D.UNIT_NUM AS PTNR_NUM, E.UNIT_NAME AS PTNR_NAME, G.UNIT_NUM AS MTR_WAREH_NUM FROM (((((WAREH_MTR A LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID))LEFT OUTER JOIN SYS_UNIT_OWNER B ON (F.WAREH_ID = B.UNIT_ID AND F.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.PTNR_ID = D.UNIT_ID AND D.OWNER_ID = :PTNR_OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.PTNR_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.WAREH_ID = G.UNIT_ID AND A.PTNR_ID = G.OWNER_ID)"
					+ " WHERE A.WAREH_ID = :WAREH_ID AND A.PTNR_ID = :PTNR_ID ");
			statement.setBigDecimal("WAREH_ID", WAREH_ID);
			statement.setBigDecimal("PTNR_ID", PTNR_ID);
			statement.setBigDecimal("PTNR_OWNER_ID", PTNR_OWNER_ID);
			ResultSet resultSet = statement.executeQuery();
			// 装载查询数据
			boolean found = false;
			// With a record set, the rows are loaded and found depends on the record count.
			// Without one, only the first row is probed with next(), and the result set is closed
			// here because no loader consumes it.
			if (value != null) {
				RecordSetHelper.loadFromResultSet(resultSet, value);
				found = (value.recordCount() > 0);
			} else {
				found = resultSet.next();
				resultSet.close();
			}
			statement.close();

			// The message takes both key parts, for example WAREH_ID 12 and PTNR_ID 40 fill {0}
			// and {1}. A missing row returns false but throws nothing.
			if (!found) {
				error.value = MessageFormat.format(messages.getString("MSG_UNKNOWN_WAREH_MTR"),
						new Object[] { WAREH_ID, PTNR_ID });
			}

			return found;
		} catch (Exception e) {
			// Unlike the other methods, get reports unexpected failures by throwing
			// RemoteException instead of returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 列出实体对象。
	 * 
	 * @param criteria
	 *            搜索条件。
	 * @param rows
	 *            ( output )<br>
	 *            返回的数据集。
	 * @param error
	 *            ( out )<br>
	 *            错误信息。
	 * @return 如果方法成功执行则返回<code>true</code> ；否则返回<code>false</code> 并在
	 *         <code>error</code>参数中返回错误信息。
	 */
	public boolean list(Object criteria, VariantHolder<Object> rows, VariantHolder<String> error) {
		try {
			// 属性值检查
			AttributeJudger.checkEnabled("LOGISTICS.SUPERVISING");
			RecordSet value = (RecordSet) rows.value;
			// Maps each column name that may appear in criteria to its aliased column in the join.
			// ProvideHelper can then turn the criteria into conditions on the real tables.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("WAREH_ID", "A.WAREH_ID");
			map.put("WAREH_NUM", "B.UNIT_NUM");
			map.put("WAREH_NAME", "C.UNIT_NAME");
			map.put("PTNR_ID", "A.PTNR_ID");
			map.put("PTNR_NUM", "D.UNIT_NUM");
			map.put("PTNR_NAME", "E.UNIT_NAME");
			map.put("MTR_WAREH_NUM", "G.UNIT_NUM");
			Connection connection = TxUnit.getConnection(); // 获得事务内部连接
			NamedStatement statement = new NamedStatement(connection);
			StringBuffer filter = new StringBuffer();
			VariantHolder allPermitted = new VariantHolder();
			VariantHolder permittedIds = new VariantHolder();
			// examine fills allPermitted with a Boolean and, when that is false, fills
			// permittedIds with the allowed warehouse ids. A false return becomes an exception, so
			// list returns false with error set.
			if (!WaiterFactory.getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class).examine(null, "WAREHOUSE_MONITOR_VIEW", allPermitted,
					permittedIds, error)) {
				throw new Exception(error.value);
			}

			// A restricted user gets an IN list of the allowed warehouses. For example, ids 3 and
			// 7 produce "(A.WAREH_ID IN (3,7))", which is then ANDed to the owner condition.
			if (!((Boolean) allPermitted.value).booleanValue()) {
				BigDecimal[] warehIds = (BigDecimal[]) permittedIds.value;
				if (filter.length() > 0) {
					filter.append(" AND ");
				}

				filter.append("(A.WAREH_ID IN (");
				for (int i = 0; i < warehIds.length; i++) {
					if (i > 0) {
						filter.append(",");
					}
					filter.append(warehIds[i]);
				}
				filter.append("))");
			}
			BigDecimal PTNR_OWNER_ID = (BigDecimal) (WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			// The WHERE part always starts with F.OWNER_ID = :OWNER_ID, so only warehouses of the
			// session owner are listed. The permission filter and the criteria mapped through map
			// are added to it.
			ProvideHelper.composeSql(statement, "SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.PTNR_ID, D.UNIT_NUM AS PTNR_NUM, E.UNIT_NAME AS PTNR_NAME, G.UNIT_NUM AS MTR_WAREH_NUM FROM (((((WAREH_MTR A LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID))LEFT OUTER JOIN SYS_UNIT_OWNER B ON (F.WAREH_ID = B.UNIT_ID AND F.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.PTNR_ID = D.UNIT_ID AND D.OWNER_ID = :PTNR_OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.PTNR_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.WAREH_ID = G.UNIT_ID AND A.PTNR_ID = G.OWNER_ID)", "F.OWNER_ID = :OWNER_ID" + ((filter.length() > 0) ? " AND " + filter.toString() : ""),
					"", "", "", criteria, map);
			// Both parameters take the same session OWNER_ID value. The warehouse owner filter and
			// the partner number join therefore refer to one owner.
			statement.setBigDecimal("PTNR_OWNER_ID", PTNR_OWNER_ID);
			statement.setBigDecimal("OWNER_ID", (BigDecimal) (WaiterFactory.getSession().getContext().getTopic("OWNER_ID")));

			// 装载查询数据
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), value);
			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * 刷新实体对象数据集。
	 * 
	 * @param changes
	 *            待刷新的数据集。
	 * @param result
	 *            ( out )<br>
	 *            保存后的变更数据集。
	 * @param error
	 *            ( out )<br>
	 *            错误信息。
	 * @return 如果方法成功执行则返回<code>true</code> ；否则返回<code>false</code> 并在
	 *         <code>error</code>参数中返回错误信息。
	 */
	public boolean flush(Object changes, VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			// These flags make each permission check run at most once per call, however many rows
			// share the same state.
			boolean addChecked = false;
			boolean modifyChecked = false;
			boolean deleteChecked = false;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) changes;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				// 1: 新增, 2: 修改, 3: 删除
				if ((deltaRecordSet.getState(i) == 1) && (!addChecked)) {
					if (!sysUserPaHome.validate(null, "WAREHOUSE_MONITOR_ADD", Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					addChecked = true;
				}
				if ((deltaRecordSet.getState(i) == 2) && (!modifyChecked)) {
					if (!sysUserPaHome.validate(null, "WAREHOUSE_MONITOR_MODIFY", Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					modifyChecked = true;
				}
				if ((deltaRecordSet.getState(i) == 3) && (!deleteChecked)) {
					if (!sysUserPaHome.validate(null, "WAREHOUSE_MONITOR_DELETE", Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					deleteChecked = true;
				}
				// Once all three rights have passed, the remaining rows cannot trigger another
				// check, so the scan stops.
				if ((addChecked) && (modifyChecked) && (deleteChecked)) {
					break;
				}
			}

			// The helper writes the delta into WAREH_MTR on the transaction connection. The
			// listener below runs after each inserted, updated or deleted row.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "WAREH_MTR";
			helper.option = 1;
			helper.listener = new ResolveAdapter() {
				@Override
				public void afterInsert(Record record) throws DataException {
					try {
						BigDecimal WAREH_ID = record.getField("WAREH_ID").getNumber();
						BigDecimal PTNR_ID = record.getField("PTNR_ID").getNumber();
						String MTR_WAREH_NUM = record.getField("MTR_WAREH_NUM").getString();
						// 为客户和供应商在新增仓库渠道关系时若该客户和供应商不在仓库的客户供应商列表中，则将其加入
						SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
						VariantHolder rows = new VariantHolder();
						rows.value = new RecordSet();
						VariantHolder error = new VariantHolder();

						// Lists the SYS_UNIT_OWNER entries of the warehouse so the loop can tell
						// whether the partner already has an entry for it.
						if (!sysUnitOwnerHome.list(WAREH_ID, rows, error)) {
							throw new Exception((String) error.value);
						}

						RecordSet dataSet = (RecordSet) rows.value;
						boolean exist = false;
						for (int i = 0; i < dataSet.recordCount(); i++) {

							// compareTo is used because BigDecimal.equals also compares scale. For
							// example, 5 and 5.0 are equal by compareTo but not by equals.
							if ((dataSet.getRecord(i).getField("OWNER_ID").getNumber()).compareTo(PTNR_ID) == 0) {
								exist = true;
								break;
							}
						}

						// If the partner already has an entry, only its number is set to
						// MTR_WAREH_NUM. Otherwise a new owner entry is added with that number.
						// Either way, an MW type link follows.
						if (exist) {
							if (!sysUnitOwnerHome.setNumber(WAREH_ID, PTNR_ID, MTR_WAREH_NUM, error)) {
								throw new Exception((String) error.value);
							}
						} else {
							sysUnitOwnerHome.add(WAREH_ID, PTNR_ID, MTR_WAREH_NUM);
						}
						// 增加供应链关系机体
						WaiterFactory.getWaiter(SysUnitTypeHome.class).add(WAREH_ID, PTNR_ID, "MW");
					} catch (Exception e) {
						// Wrapping failures as DataException lets helper.save see the error. The
						// failure then reaches flush's catch, which returns false and marks
						// rollback.
						throw new DataException(e.getMessage());
					}
				}

				@Override
				public void afterUpdate(Record record, Record key) throws DataException {
					try {
						BigDecimal WAREH_ID = record.getField("WAREH_ID").getNumber();
						BigDecimal PTNR_ID = record.getField("PTNR_ID").getNumber();
						String MTR_WAREH_NUM = record.getField("MTR_WAREH_NUM").getString();
						// key holds the row's values before the update. Comparing them with record
						// shows whether the pair changed or only the number did.
						BigDecimal KEY_WAREH_ID = key.getField("WAREH_ID").getNumber();
						BigDecimal KEY_PTNR_ID = key.getField("PTNR_ID").getNumber();
						String KEY_MTR_WAREH_NUM = key.getField("MTR_WAREH_NUM").getString();

						SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);
						SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
						VariantHolder error = new VariantHolder();

						// 修改了对应关系
						if ((WAREH_ID.compareTo(KEY_WAREH_ID) != 0) || (PTNR_ID.compareTo(KEY_PTNR_ID) != 0)) {
							// 维护供应链关系
							sysUnitTypeHome.remove(KEY_WAREH_ID,KEY_PTNR_ID, "MW");
							// 若原先供应商仓库存对应关系中已无此仓库，则将其从销售仓库列表中删除(直接删除仓库渠道关系表中仓库与原客户关系)
							VariantHolder oldWarehPtnr = new VariantHolder();
							oldWarehPtnr.value = new RecordSet();
							// The old MW link is removed before this list call, so the list counts
							// only links other than the one just dropped. If none remain, the
							// partner's owner entry for the old warehouse is removed.
							if (!sysUnitTypeHome.list(KEY_WAREH_ID, KEY_PTNR_ID, oldWarehPtnr, error)) {
								throw new Exception((String) error.value);
							}
							RecordSet oldWarehPtnrDataSet = (RecordSet) oldWarehPtnr.value;
							if (oldWarehPtnrDataSet.recordCount() == 0) {
								sysUnitOwnerHome.remove(KEY_WAREH_ID,KEY_PTNR_ID);
							}

							/* 添加 */
							// 为客户或供应商在修改仓库渠道关系或新增供应商关系时若该供应商不在仓库的供应商列表中，则将其加入
							VariantHolder goodsWarehPtnr = new VariantHolder();
							goodsWarehPtnr.value = new RecordSet();
							// The new pair then goes through the same add-or-update step as an
							// inserted row.
							if (!sysUnitOwnerHome.list(WAREH_ID, goodsWarehPtnr, error)) {
								throw new Exception((String) error.value);
							}

							RecordSet dataSet = (RecordSet) goodsWarehPtnr.value;
							boolean exist = false;
							for (int i = 0; i < dataSet.recordCount(); i++) {
								if ((dataSet.getRecord(i).getField("OWNER_ID").getNumber()).compareTo(PTNR_ID) == 0) {
									exist = true;
									break;
								}
							}

							if (exist) {
								if (!sysUnitOwnerHome.setNumber(WAREH_ID, PTNR_ID, MTR_WAREH_NUM, error)) {
									throw new Exception((String) error.value);
								}
							} else {
								sysUnitOwnerHome.add(WAREH_ID, PTNR_ID, MTR_WAREH_NUM);
							}
							
							// 增加供应链关系机体
							sysUnitTypeHome.add(WAREH_ID, PTNR_ID, "MW");
						} else {
							// When the pair is unchanged, only a changed number needs handling.
							// That case updates the existing owner entry and touches no type link.
							if (!MTR_WAREH_NUM.equals(KEY_MTR_WAREH_NUM))// 若修改过仓库编号
							{
								if (!sysUnitOwnerHome.setNumber(WAREH_ID, PTNR_ID, MTR_WAREH_NUM, error)) // 修改供应商仓库中的仓库编号
								{
									throw new Exception((String) error.value);
								}
							}
						}
					} catch (Exception e) {
						throw new DataException(e.getMessage());
					}
				}

				@Override
				public void afterDelete(Record record) throws DataException {
					try {
						BigDecimal WAREH_ID = record.getField("WAREH_ID").getNumber();
						BigDecimal PTNR_ID = record.getField("PTNR_ID").getNumber();

						// 维护供应链关系
						SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);
						// The link is removed before the list call below, so the count excludes
						// the deleted row's own link.
						sysUnitTypeHome.remove(WAREH_ID,PTNR_ID, "MW");
						
						// 若仓库与原客户已无其他关系，则将客户从仓库的客户列表中删除
						VariantHolder otherWarehPtnr = new VariantHolder();
						otherWarehPtnr.value = new RecordSet();
						VariantHolder error = new VariantHolder();

						if (!sysUnitTypeHome.list(WAREH_ID, PTNR_ID, otherWarehPtnr, error)) {
							throw new Exception((String) error.value);
						}
						RecordSet otherWarehPtinrDataSet = (RecordSet) otherWarehPtnr.value;
						// An empty list means no other MW link ties this partner to the warehouse,
						// so the partner's owner entry is removed.
						if (otherWarehPtinrDataSet.recordCount() == 0) {
							SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
							sysUnitOwnerHome.remove(WAREH_ID,PTNR_ID);
						}
					} catch (Exception e) {
						throw new DataException(e.getMessage());
					}
				}
			};
			// 刷新数据库
			helper.save((DeltaRecordSet) changes);
			// 保存用户所做的修改
			DeltaRecordSet deltaResult = new DeltaRecordSet();
			// Copies the applied changes into a fresh DeltaRecordSet, which is returned to the
			// caller through result.
			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) changes, deltaResult);
			result.value = deltaResult;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Marks the shared transaction for rollback after any failure, including one raised
			// inside a listener callback or a failed permission check.
			TxUnit.setRollback();

			return false;
		}
	}

}
