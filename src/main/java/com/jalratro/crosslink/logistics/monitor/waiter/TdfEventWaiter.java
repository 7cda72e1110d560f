/*
 * Keeps a queue of transit-difference events in table TRAN_DIFF_EVT, one row per pair of delivery
 * and receiving documents named by six key values. register inserts a row with progress PG after
 * checking two system parameters. deregister deletes the row only when its progress is one of five
 * listed codes. Both methods use the connection of the current TxUnit and catch every exception.
 * On failure they pass its text to failureMsg through ExceptionFormat, set the unit to roll back
 * and return false rather than throwing.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class TdfEventWaiter implements TdfEventHome {

	/**
	 * Loaded once from the Res bundle in this class's own package, here
	 * com.jalratro.crosslink.logistics.monitor.waiter.Res, and holds the two rejection message
	 * patterns used below.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(TdfEventWaiter.class.getPackage().getName() + ".Res");

	@Override
	public boolean deregister(Object args, VariantHolder<String> failureMsg) {

		try {
			// args must be an Object[] of at least six elements in this order: delivery unit id,
			// delivery doc type, delivery doc number, receiving unit id, receiving doc type,
			// receiving doc number; an element of the wrong type fails its cast and ends in the
			// catch block with false.
			BigDecimal delivUnitId = (BigDecimal) ((Object[]) args)[0];
			String delivDocType = (String) ((Object[]) args)[1];
			String delivDocNum = (String) ((Object[]) args)[2];
			BigDecimal rcvUnitId = (BigDecimal) ((Object[]) args)[3];
			String rcvDocType = (String) ((Object[]) args)[4];
			String rcvDocNum = (String) ((Object[]) args)[5];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only the first record this query returns is examined below, so the six key values
			// are expected to identify one row.
			stmt.prepare(
					"SELECT PROGRESS FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM ");
			stmt.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			stmt.setString("DELIV_DOC_TYPE", delivDocType);
			stmt.setString("DELIV_DOC_NUM", delivDocNum);
			stmt.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
			stmt.setString("RCV_DOC_TYPE", rcvDocType);
			stmt.setString("RCV_DOC_NUM", rcvDocNum);

			// 查询此笔异动的进度
			RecordSet result = new RecordSet();
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

			// PROGRESS is read and compared once per allowed code; any other value throws, which
			// the catch turns into a false return with the row left in place.
			if (!(result.getRecord(0).getField("PROGRESS").getString()
					.equals("PG")
					|| result.getRecord(0).getField("PROGRESS").getString()
							.equals("JD")
					|| result.getRecord(0).getField("PROGRESS").getString()
							.equals("DK")
					|| result.getRecord(0).getField("PROGRESS").getString()
							.equals("RK")
					|| result.getRecord(0).getField("PROGRESS").getString()
							.equals("CK"))) {// 如果不是pending或者jd，dk，rk，ck，则不允许从队列删除异动

				// The message pattern gets six arguments in order: delivery doc type description,
				// delivery unit id and delivery doc number, then the same three for the receiving
				// side; doc types are shown through their DOC_TYPE code descriptions.
				SysCodeHome sysCodeHome = WaiterFactory
						.getWaiter(SysCodeHome.class);
				throw new Exception(
						MessageFormat.format(
								messageBundle.getString(
										"MSG_TRANSIT_DIFFERENT_EVENT_CAN_NOT_BE_DEREGISTERED"),
								sysCodeHome.getCodeDescription(
										"DOC_TYPE", delivDocType),
								delivUnitId, delivDocNum,
								sysCodeHome.getCodeDescription(
										"DOC_TYPE", rcvDocType),
								rcvUnitId, rcvDocNum));
			}

			// 删除此笔异动
			stmt.prepare(
					"DELETE FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND RCV_UNIT_ID = :RCV_UNIT_ID AND RCV_DOC_TYPE = :RCV_DOC_TYPE AND RCV_DOC_NUM = :RCV_DOC_NUM ");
			// The delete binds the same six key values, so it matches the same rows the progress
			// query read.
			stmt.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			stmt.setString("DELIV_DOC_TYPE", delivDocType);
			stmt.setString("DELIV_DOC_NUM", delivDocNum);
			stmt.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
			stmt.setString("RCV_DOC_TYPE", rcvDocType);
			stmt.setString("RCV_DOC_NUM", rcvDocNum);
			stmt.executeUpdate();

			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, failureMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * args uses the same six-element order as deregister, while evtKeys supplies the non-key
	 * columns of the new row.
	 */
	@Override
	public boolean register(Object args, Object evtKeys, VariantHolder<String> failureMsg) {

		try {
			// 不允许在途差异
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The two parameters are checked in this order: with differences disallowed every call
			// fails, while with differences allowed but events disabled the call returns true and
			// writes nothing.
			if (!BoolStr
					.getBoolean(sysParameterHome.getValue("TRANSIT_DIFFERENCE_ALLOWED")))
				throw new Exception(messageBundle.getString("MSG_TRANSIT_DIFFERENCE_IS_NOT_ALLOWED"));

			// 未启用差异事件时不加入队列
			if (!BoolStr.getBoolean(sysParameterHome.getValue("TRANSIT_DIFFERENCE_EVENT_ENABLED")))
				return true;

			// 当前时间
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			// 参数提取
			BigDecimal delivUnitId = (BigDecimal) ((Object[]) args)[0];
			String delivDocType = (String) ((Object[]) args)[1];
			String delivDocNum = (String) ((Object[]) args)[2];
			BigDecimal rcvUnitId = (BigDecimal) ((Object[]) args)[3];
			String rcvDocType = (String) ((Object[]) args)[4];
			String rcvDocNum = (String) ((Object[]) args)[5];

			// evtKeys must be a HashMap; a missing entry yields null for that column.
			HashMap evtKeyMap = (HashMap) evtKeys;
			BigDecimal delivWarehId = (BigDecimal) evtKeyMap.get("DELIV_WAREH_ID");
			BigDecimal rcvWarehId = (BigDecimal) evtKeyMap.get("RCV_WAREH_ID");
			String drDiffJgd = (String) evtKeyMap.get("DR_DIFF_JGD");
			BigDecimal ttlDelivQty = (BigDecimal) evtKeyMap.get("TTL_DELIV_QTY");
			BigDecimal ttlRcvQty = (BigDecimal) evtKeyMap.get("TTL_RCV_QTY");

			// 状态
			String evtState = "PG";

			// 当前时间
			Date currentDate = sysInformationHome.now();

			// 插入事件
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// New rows always start at progress PG, one of the codes deregister accepts, so a
			// just-registered event can be removed again.
			stmt.prepare(
					"INSERT INTO TRAN_DIFF_EVT (DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, TTL_DELIV_QTY, TTL_RCV_QTY, DR_DIFF_JGD, PROGRESS, JOIN_TIME) VALUES (:DELIV_UNIT_ID, :DELIV_DOC_TYPE, :DELIV_DOC_NUM, :RCV_UNIT_ID, :RCV_DOC_TYPE, :RCV_DOC_NUM, :DELIV_WAREH_ID, :RCV_WAREH_ID, :TTL_DELIV_QTY, :TTL_RCV_QTY, :DR_DIFF_JGD, :PROGRESS, :JOIN_TIME)");
			stmt.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			stmt.setString("DELIV_DOC_TYPE", delivDocType);
			stmt.setString("DELIV_DOC_NUM", delivDocNum);
			stmt.setBigDecimal("RCV_UNIT_ID", rcvUnitId);
			stmt.setString("RCV_DOC_TYPE", rcvDocType);
			stmt.setString("RCV_DOC_NUM", rcvDocNum);
			stmt.setBigDecimal("DELIV_WAREH_ID", delivWarehId);
			stmt.setBigDecimal("RCV_WAREH_ID", rcvWarehId);
			stmt.setBigDecimal("TTL_DELIV_QTY", ttlDelivQty);
			stmt.setBigDecimal("TTL_RCV_QTY", ttlRcvQty);
			stmt.setString("DR_DIFF_JGD", drDiffJgd);
			stmt.setString("PROGRESS", evtState);

			// JOIN_TIME takes its time from SysInformationHome.now(), converted to a SQL Timestamp
			// with the same millisecond value.
			stmt.setTimestamp("JOIN_TIME", new Timestamp(currentDate.getTime()));

			stmt.executeUpdate();

			stmt.close();

			return true;
		} catch (Exception ex) {
			// Failed parameter checks also end here, so a disallowed difference sets the
			// transaction unit to roll back as well.
			ExceptionFormat.format(ex, failureMsg);
			TxUnit.setRollback();
			return false;
		}
	}
}
