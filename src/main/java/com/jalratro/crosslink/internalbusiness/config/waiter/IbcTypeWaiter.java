/*
 * Serves the IBC_TYPE table through four operations: getStructure returns a record set with only
 * the columns, get loads one row by its code or just checks that it exists, list loads rows that
 * match a caller condition, and flush writes a set of inserted, changed and deleted rows. Every
 * operation runs on the connection from TxUnit, so all of them take part in the caller's
 * transaction. The three reads share one SELECT that also brings in the product category name.
 * flush checks the user's permissions before it saves and writes an audit entry for each deleted
 * row after the save; any failure marks the transaction for rollback.
 */
package com.jalratro.crosslink.internalbusiness.config.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IbcTypeHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * IBC类型管理Waiter实现
 */
public class IbcTypeWaiter implements IbcTypeHome {
	/**
	 * Each read starts from this text and appends its own WHERE clause, and the trailing space
	 * lets "WHERE 1 = 2" follow it directly. The left outer join keeps an IBC type whose
	 * PROD_CAT_ID is null or matches no category; PROD_CAT_NAME is then null.
	 */
	private static final String BASE_SELECT_SQL = "SELECT A.IBC_TYPE, "
			+ "A.DESCRIPTION, " + "A.DELIV_WAREH_REQD, " + "A.RCV_WAREH_REQD, "
			+ "A.DR_DIFF_JGD, " + "A.DR_DIFF_JGD_ALT, " + "A.MULTI_IMPL, "
			+ "A.MULTI_IMPL_ALT, " + "A.IMPL_BY_INS, " + "A.IMPL_BY_INS_ALT, "
			+ "A.IS_SPOT, " + "A.IS_SPOT_ALT, " + "A.RQD_CTRL, "
			+ "A.RQD_CTRL_ALT, " + "A.FIXED_UNIT_PRICE, " + "A.SPL_ENABLED, "
			+ "A.SPL_ENABLED_ALT, " + "A.EXBL_RATE, " + "A.PLAN_CTRL, "
			+ "A.PLAN_CTRL_ALT, " + "A.BXI_ENABLED, " + "A.BXI_ENABLED_ALT, "
			+ "A.PROD_CAT_ID, " + "B.PROD_CAT_NAME, " + "A.ACTIVE "
			+ "FROM (IBC_TYPE A " + "LEFT OUTER JOIN PROD_CAT B "
			+ "ON (A.PROD_CAT_ID = B.PROD_CAT_ID)) ";

	/**
	 * 提供IBC类型数据的结构（不含记录的结构集）
	 * 
	 * @param recordSetHolder
	 *            参数结构集容器 <i>Transient RecordSet</i>，value为空时自动创建
	 * 
	 * @param errorHolder
	 *            错误描述Holder
	 * 
	 * @return 为True表示成功，为False表示失败。成功，则参数结构集容器recordSetHolder的value将返回结构集，
	 *         失败，则错误描述Holder的value将返回错误描述
	 * 
	 * @throws RemoteException
	 *             远程调用错误
	 */
	public boolean getStructure(VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}

			RecordSet businessData = (RecordSet) recordSetHolder.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The condition 1 = 2 matches no row, so the load fills in only the column layout of
			// the SELECT and leaves zero records.
			stmt.prepare(BASE_SELECT_SQL + "WHERE 1 = 2");

			ResultSet rs = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(rs, businessData);

			stmt.close();

			return true;
		} catch (Exception e) {
			// The error is not rethrown; its text goes into errorHolder and the caller sees false.
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * 根据指定的CODE字段返回特定的实体<br>
	 * 当 <b><i>RecordSetholder</i></b> value 有数值时，则直接将实体用输入的 <b><i>RecordSetholder</i></b>
	 * 容纳，否则取得一个私有的 <b><i>TransientRecordSet</i></b> 容纳该实体，并作为返回值；
	 * <b><i>RecordSetholder</i></b> 为null时只检查实体是否存在
	 * 
	 * @param code
	 *            欲查询数据的CODE字段，本函数数据集的唯一查询依据
	 * 
	 * @param recordSetHolder
	 *            数据返回的结构集容器，可为null
	 * 
	 * @param errorHolder
	 *            错误描述Holder，本函数不使用
	 * 
	 * @return 为True表示找到实体，此时recordSetHolder的value将返回结构集
	 * 
	 * @throws RemoteException
	 *             实体不存在或查询出错时抛出，含错误描述
	 */
	public boolean get(Object code, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String myCode = (String) code;

			// A null holder means the call only checks existence. A holder that already has a set
			// reuses it; otherwise a new TransientRecordSet is placed in the holder.
			if ((recordSetHolder != null) && (recordSetHolder.value == null)) {
				recordSetHolder.value = new TransientRecordSet();
			}

			RecordSet businessData = (recordSetHolder != null) ? (RecordSet) recordSetHolder.value
					: null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(BASE_SELECT_SQL + " WHERE IBC_TYPE = :IBC_TYPE");
			stmt.setString("IBC_TYPE", myCode);

			ResultSet rs = stmt.executeQuery();
			boolean result = false;

			// With a record set, all matching rows are loaded and the type counts as found if at
			// least one record arrived. Without one, only the first row is fetched, so found means
			// that rs.next() returned true.
			if (businessData != null) {
				RecordSetHelper.loadFromResultSet(rs, businessData);
				result = businessData.recordCount() > 0;
			} else {
				result = rs.next();
				rs.close();
			}

			stmt.close();

			// A code that is not found becomes an exception whose message fills the unknown-object
			// sentence with the IBC_TYPE caption and the code. As a result, get never returns
			// false.
			if (!result) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("IBC_TYPE"), myCode));
			}

			return result;
		} catch (Exception e) {
			// Unlike the other methods, get reports every failure, including a code that is not
			// found, by throwing a RemoteException rather than through errorHolder.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 根据输入的限定条件，返回相应的数据集到输入的 <b><i>RecordSetholder</i></b>容器中<br>
	 * 数据载入到 <b><i>RecordSetholder</i></b> 中已有的结构集
	 * 
	 * @param condition
	 *            数据提取的限定条件
	 * 
	 * @param recordSetHolder
	 *            数据返回的结构集容器
	 * 
	 * @param errorHolder
	 *            错误描述Holder，当函数返回值为false时，其值被赋于错误描述信息
	 * 
	 * @return 为True表示成功，为False表示失败。成功，则参数结构集容器recordSetHolder的value将返回结构集
	 *         ，失败，则错误描述Holder的value将返回错误描述
	 * 
	 * @throws RemoteException
	 *             远程调用错误
	 */
	public boolean list(Object condition, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The holder's value is used as it is. Unlike getStructure and get, list does not
			// create a record set when the value is null.
			RecordSet businessData = (RecordSet) recordSetHolder.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(stmt, BASE_SELECT_SQL, "", "", "",
					"IBC_TYPE", condition, null);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
					businessData);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * FLUSH的实现，可完成增删改的数据处理。<br>
	 * 先按操作类型检查权限，保存后对删除的记录进行审计
	 * 
	 * @param deltaData
	 *            由增删改记录集构成的参数
	 * 
	 * @param resultHolder
	 *            返回结果的容器，成功后其value被置为null
	 * 
	 * @param errorHolder
	 *            错误描述Holder，当函数返回值为false时，其值被赋于错误描述信息
	 * 
	 * @return 为True表示成功，为False表示失败（事务回滚），失败时错误描述Holder的value将返回错误描述
	 * 
	 * @throws RemoteException
	 *             远程调用错误
	 */
	public boolean flush(Object deltaData, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// There is one flag for each kind of operation, so each permission is validated at
			// most once per flush, however many rows share that kind.
			boolean addPra = false;
			boolean updatePra = false;
			boolean deletePra = false;
			DeltaRecordSet deltaSet = (DeltaRecordSet) deltaData;
			SysUserPaHome userPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// 记录每一个记录的操作，检查权限
			for (int i = 0; i < deltaSet.recordCount(); i++) {
				// 增加
				if (deltaSet.getState(i) == 1) {
					// For example, states 2, 2, 1 validate IBC_TYPE_MODIFY at row 0, skip it at
					// row 1 and validate IBC_TYPE_ADD at row 2. IBC_TYPE_DELETE is never checked
					// for that set.
					if (!addPra) {
						if (!userPaWaiter.validate(null, "IBC_TYPE_ADD",
								Global.UNKNOWN_ID, errorHolder)) {
							// The text that the failed check left in errorHolder becomes the
							// exception message. Throwing here happens before any save, so flush
							// ends with rollback and this call writes no rows.
							throw new Exception(errorHolder.value);
						}
						addPra = true;
					}
				}
				// 修改
				if (deltaSet.getState(i) == 2) {
					if (!updatePra) {
						if (!userPaWaiter.validate(null, "IBC_TYPE_MODIFY",
								Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						updatePra = true;
					}
				}
				// 删除
				if (deltaSet.getState(i) == 3) {
					if (!deletePra) {
						if (!userPaWaiter.validate(null, "IBC_TYPE_DELETE",
								Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						deletePra = true;
					}
				}
				// After all three kinds have been checked, no later row can cause another check,
				// so the scan stops early.
				if (addPra && updatePra && deletePra) {
					break;
				}
			}

			// 更新数据
			ResolveHelper resolve = new ResolveHelper();

			// Saving on the TxUnit connection keeps the write inside the same transaction that the
			// catch block marks for rollback.
			resolve.db = TxUnit.getConnection();
			resolve.table = "IBC_TYPE";
			resolve.option = 1;
			// Inserts, updates and deletes in the delta set are all written in this one call.
			resolve.save((DeltaRecordSet) deltaData);
			// 返回结果
			resultHolder.value = null;
			// 审计删除操作
			SysAuditHome auditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Auditing runs only after the save returned normally. If an audit call fails, control
			// still reaches the catch, which marks rollback and returns false.
			for (int i = 0; i < deltaSet.recordCount(); i++) {
				// 删除
				if (deltaSet.getState(i) == 3) {
					// Each deleted row gets its own audit entry, which carries that row's IBC_TYPE
					// code.
					auditWaiter.audit(null, "IBC_TYPE_DELETE",
							new Object[] { deltaSet.getNewRecord(i).getField(
									"IBC_TYPE").getString() });
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Marking rollback here covers failures from the permission checks, the save and the
			// auditing alike.
			TxUnit.setRollback();

			return false;
		}
	}
}
