package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class SalesFairWaiter implements SalesFairHome {

	public boolean add(Object tfrNum, Object content, VariantHolder<Object> newTfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
		try {
			DeltaRecordSet newTfr = (DeltaRecordSet) content;

			// Exactly one record in the inserted state is accepted; anything else is rejected
			// before permission is checked.
			if (newTfr.recordCount() != 1 || newTfr.getState(0) != 1)
				throw new IllegalArgumentException();

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(
					null, "SALES_FAIR_ADD", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			// A null or empty number draws the next value from the TFR_NUM sequence; a given
			// number is used as is.
			String nwtTfrNum =
					tfrNum == null || ((String) tfrNum).length() == 0 ? (String) ((SysRefNumberHome)
							WaiterFactory.getWaiter(SysRefNumberHome.class)).fetch(
							"TFR_NUM", Global.GLOBAL_ID, 1)
							: (String) tfrNum;

			newTfrNum.value = nwtTfrNum;
			Date opTime =
					((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

			// Totals start at zero and state flags at "F" whatever the client sent, so a new
			// record is always open, unchecked and not deleted.
			newTfr.getNewRecord(0).getField("TTL_CAND_QTY").setNumber(BigDecimal.ZERO);
			newTfr.getNewRecord(0).getField("TTL_PRLD_QTY").setNumber(BigDecimal.ZERO);
			newTfr.getNewRecord(0).getField("TTL_ELTD_QTY").setNumber(BigDecimal.ZERO);
			newTfr.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			newTfr.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			newTfr.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			newTfr.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);
			newTfr.getNewRecord(0).getField("DELETED").setString("F");
			newTfr.getNewRecord(0).getField("CHECKED").setString("F");
			newTfr.getNewRecord(0).getField("CLOSED").setString("F");

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "TFR";
			helper.option = 1;
			{
				HashMap<String, Object> foreignKeys = new HashMap<String, Object>();

				foreignKeys.put("TFR_NUM", nwtTfrNum);
				helper.foreignKeyValues = foreignKeys;
			}
			// Checker fields are left out so they can only be set by check.
			helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };

			helper.save(newTfr);

			DeltaRecordSet newTfrDelta = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(newTfr, newTfrDelta);
			newContent.value = newTfrDelta;

			return true;
		} catch (Exception e) {
			// Every failure is turned into a message and the transaction marked for rollback, so
			// callers see false rather than an exception.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean modify(Object tfrNum, Object content, VariantHolder<Object> newTfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
		try {
			String thisTfrNum = (String) tfrNum;
			DeltaRecordSet updatedTfr = (DeltaRecordSet) content;

			// Exactly one record in the modified state is accepted.
			if (updatedTfr.recordCount() != 1 || updatedTfr.getState(0) != 2)
				throw new IllegalArgumentException();

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(
					null, "SALES_FAIR_MODIFY", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			newTfrNum.value = tfrNum;

			// 检查记录的可修改性
			{
				NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

				// The no-op SET only serves as a conditional match: zero rows updated means the
				// record is missing, owned by another vendor, or already deleted, checked or
				// closed, so modification is refused before anything is written.
				stmt.prepare("UPDATE TFR SET CHECKED = CHECKED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
				stmt.setBigDecimal("VENDER_ID", 
						(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				stmt.setString("TFR_NUM", thisTfrNum);
				stmt.setString("DELETED", "F");
				stmt.setString("CHECKED", "F");
				stmt.setString("CLOSED", "F");

				if (stmt.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault()
							.getCaption("TFR"), thisTfrNum));
			}

			Date opTime =
					((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

			updatedTfr.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			updatedTfr.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			updatedTfr.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			updatedTfr.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "TFR";
			helper.option = 1;
			{
				HashMap<String, Object> foreignKeys = new HashMap<String, Object>();

				foreignKeys.put("TFR_NUM", thisTfrNum);
				helper.foreignKeyValues = foreignKeys;
			}
			// Owner, checker and state flags are never taken from the client on modify; they
			// change only through remove, check and uncheck.
			helper.omitFields = new String[] {
					"VENDER_ID",
					"CHKR_ID", "CHK_TIME",
					"DELETED", "CHECKED", "CLOSED" };

			helper.save(updatedTfr);

			DeltaRecordSet updatedTfrDelta = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(updatedTfr, updatedTfrDelta);
			newContent.value = updatedTfrDelta;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean remove(Object tfrNum, VariantHolder<String> message) {
		try {
			String zeroTfrNum = (String) tfrNum;

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(
					null, "SALES_FAIR_DELETE", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// 检查记录的可删除性
			{
				// Soft-delete flag and state check happen in one statement, so a record that is
				// checked, closed or already deleted matches no row and the whole removal stops
				// before child rows are touched.
				stmt.prepare("UPDATE TFR SET DELETED = :NWE_DELETED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
				stmt.setBigDecimal("VENDER_ID",
						(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				stmt.setString("TFR_NUM", zeroTfrNum);
				stmt.setString("NWE_DELETED", "T");
				stmt.setString("DELETED", "F");
				stmt.setString("CHECKED", "F");
				stmt.setString("CLOSED", "F");

				if (stmt.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault()
							.getCaption("TFR"), zeroTfrNum));
			}

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "TFR";
			// Detail and participant rows go with the header; TFR_DTL_DVD is deleted separately by
			// TFR_NUM below.
			helper.childTables = new String[] { "TFR_DTL", "TFR_PTP" };
			helper.removeByKey(tfrNum);

			{
				stmt.prepare("DELETE FROM TFR_DTL_DVD WHERE TFR_NUM = :TFR_NUM");
				stmt.setString("TFR_NUM", zeroTfrNum);
				stmt.executeUpdate();
			}

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
					"SALES_FAIR_DELETE", zeroTfrNum);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean check(Object tfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
		try {
			String thisTfrNum = (String) tfrNum;

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(
					null, "SALES_FAIR_CHECK", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			// 取系统当前时间
			Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// 检查记录的可审核性
			{
				// The state test and the move to checked are one update, so two concurrent checks
				// cannot both succeed; the second matches no row because CHECKED is no longer "F".
				stmt.prepare("UPDATE TFR SET CHECKED = :NEW_CHECKED, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
				stmt.setBigDecimal("VENDER_ID", 
						(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				stmt.setString("TFR_NUM", thisTfrNum);
				stmt.setString("NEW_CHECKED", "T");
				stmt.setString("DELETED", "F");
				stmt.setString("CHECKED", "F");
				stmt.setString("CLOSED", "F");
				stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

				if (stmt.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
							.getCaption("TFR"), thisTfrNum));
			}

			// Intent generation runs inside the same transaction as the check; if it fails, the
			// exception path sets rollback and the record stays unchecked.
			if (BoolStr.getBoolean(((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
					.getValue("TRADE_FAIR_INTENT_AUTO_GENERATE"))) {
				if (!((SalesFairHome) WaiterFactory.getWaiter(SalesFairHome.class))
						.generateIntent(tfrNum, newContent, message))
					throw new Exception(message.value);
			}
			stmt.close();

			// A null holder means the caller wants no refreshed copy; otherwise the result of the
			// reload decides the return value.
			return newContent == null ? true : ((SalesFairHome) WaiterFactory
					.getWaiter(SalesFairHome.class)).get(tfrNum, newContent, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean uncheck(Object tfrNum, VariantHolder<Object> newContent, VariantHolder<String> message) {
		try {
			String thisTfrNum = (String) tfrNum;

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(
					null, "SALES_FAIR_UNCHECK", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			// 检查记录的可取消审核性
			{
				NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

				// Only a record currently checked and not deleted or closed can be unchecked;
				// CHK_TIME is cleared but CHKR_ID is left as it was.
				stmt.prepare("UPDATE TFR SET CHECKED = :NWE_CHECKED, CHK_TIME = :CHK_TIME WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
				stmt.setBigDecimal("VENDER_ID",
						(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				stmt.setString("TFR_NUM", thisTfrNum);
				stmt.setString("NWE_CHECKED", "F");
				stmt.setString("DELETED", "F");
				stmt.setString("CHECKED", "T");
				stmt.setString("CHK_TIME", null);
				stmt.setString("CLOSED", "F");

				if (stmt.executeUpdate() == 0)
					throw new IllogicException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault()
							.getCaption("TFR"), thisTfrNum));
				stmt.close();
			}

			return newContent == null ? true : ((SalesFairHome) WaiterFactory
					.getWaiter(SalesFairHome.class)).get(tfrNum, newContent, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean generateIntent(Object tfrNum, VariantHolder<Object> content, VariantHolder<String> message) {
		try {
			SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// Remembered so the finally blocks revoke the passkey only when this call granted it,
			// leaving a caller's own grant in place.
			boolean grantedBeforeCall = userPa.hasPasskey();
			String thisTfrNum = (String) tfrNum;
			// Each loop pass switches OWNER_ID to the participant's owner and must restore this
			// value afterwards, even on failure.
			BigDecimal oldOwner = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); // 保存原OWNER_ID

			NamedStatement stmt1 = new NamedStatement(TxUnit.getConnection());

			// 取TFR上的UNIT_HIER信息
			String unitHier = null;

			stmt1.prepare("SELECT UNIT_HIER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
			stmt1.setString("TFR_NUM", thisTfrNum);

			ResultSet rs = stmt1.executeQuery();

			if (rs.next())
				unitHier = rs.getString("UNIT_HIER_ID");
			rs.close();

			RecordSet pntList = new RecordSet();

			// Without a unit hierarchy the vendor is the TFR's own VENDER_ID; with one, it is the
			// owner of the participant unit in that hierarchy, and participants not listed in it
			// are dropped by the inner join.
			if (unitHier == null) { // 如果TFR上没有指定UNIT_HIER
				stmt1.prepare("SELECT A.VENDER_ID, B.ORD_TYPE, B.PTP_TYPE, B.PTP_ID, B.RCV_WAREH_ID FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM) WHERE A.TFR_NUM = :TFR_NUM AND B.FINISHED = :FINISHED");
			} else { // 如果TFR上指定了UNIT_HIER
				stmt1.prepare("SELECT B.OWNER_ID AS VENDER_ID, A.ORD_TYPE, A.PTP_TYPE, A.PTP_ID, A.RCV_WAREH_ID FROM TFR_PTP A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.PTP_ID = B.UNIT_ID) WHERE A.TFR_NUM = :TFR_NUM AND A.FINISHED = :FINISHED AND B.UNIT_HIER_ID = :UNIT_HIER_ID");
				stmt1.setString("UNIT_HIER_ID", unitHier);
			}
			stmt1.setString("TFR_NUM", thisTfrNum);
			// Only participants not yet finished produce intents.
			stmt1.setString("FINISHED", "F");

			RecordSetHelper.loadFromResultSet(stmt1.executeQuery(), pntList);

			for (int i = 0, iEnd = pntList.recordCount(); i < iEnd; i++) {
				BigDecimal vender = pntList.getRecord(i).getField("VENDER_ID").getNumber();
				String ordType = pntList.getRecord(i).getField("ORD_TYPE").getString();
				BigDecimal ptpId = pntList.getRecord(i).getField("PTP_ID").getNumber();
				BigDecimal warehouse = pntList.getRecord(i).getField("RCV_WAREH_ID").isNull() ? null
						: pntList.getRecord(i).getField("RCV_WAREH_ID").getNumber();
				
				// "VE" participants get a purchase intent created as the participant itself; "SH"
				// participants get an internal intent created as the vendor. Any other type is
				// skipped.
				if (pntList.getRecord(i).getField("PTP_TYPE").getString().equals("VE")) {
					try {
						// 更改调用环境
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ptpId);
						userPa.grantPasskey();
						// 创建采购意向
						PurchaseIntentHome purchaseIntent =
								(PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class);
						VariantHolder old = new VariantHolder();

						old.value = new TransientRecordSet();
						{
							ConditionTree filter = new ConditionTree();

							{
								ConditionJointNode and = new ConditionJointNode("AND");

								filter.setRoot(and);
							}
							{
								ConditionLeafNode selection = new ConditionLeafNode("VENDER_ID", 1, "=");

								selection.setNumber(vender);
								filter.addChildLast(filter.getRoot(), selection);
							}
							// With no receiving warehouse, the lookup is not narrowed by
							// warehouse, so any intent of this vendor and TFR counts as existing.
							if (warehouse != null) {
								ConditionLeafNode selection = new ConditionLeafNode("RCV_WAREH_ID", 1, "=");

								selection.setNumber(warehouse);
								filter.addChildLast(filter.getRoot(), selection);
							}
							{
								ConditionLeafNode selection = new ConditionLeafNode("TFR_NUM", 22, "=");

								selection.setString(thisTfrNum);
								filter.addChildLast(filter.getRoot(), selection);
							}
							{
								HashMap<String, Object> options = new HashMap();

								options.put("filter", filter);
								if (!purchaseIntent.list(options, old, message))
									throw new Exception(message.value);
							}
						}
						// Existing intents are never updated; the continue still runs the finally
						// block, so context and passkey are restored.
						if (((RecordSet) old.value).recordCount() > 0) // 本VENDER、本TFR、本仓库已存在采购意向，不考虑其他属性更新情况
							continue;
						{
							VariantHolder newPuiEntiySet = new VariantHolder();

							// 可以设置其他的PUI属性，这里没有设置
							newPuiEntiySet.value = new TransientRecordSet[] { new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };
							if (!purchaseIntent.getStructure(newPuiEntiySet, message))
								throw new Exception(message.value);

							// Only the first of the three structure record sets is filled; the
							// other two stay empty, matching the three delta sets passed to add.
							RecordSet newPui = ((RecordSet[]) newPuiEntiySet.value)[0];
							Record newRec = newPui.append();

							newRec.getField("VENDER_ID").setNumber(vender);
							if (warehouse != null)
								newRec.getField("RCV_WAREH_ID").setNumber(warehouse);
							newRec.getField("PUI_AUTO_GEN").setString("T");
							newRec.getField("PUI_AUTO_CHK").setString("F");
							newRec.getField("SLI_AUTO_GEN").setString("T");
							newRec.getField("SLI_AUTO_CHK").setString("F");
							newRec.getField("TFR_NUM").setString(thisTfrNum);
							newRec.getField("RQD_CTRL").setString("SG");
							newRec.getField("BXI_ENABLED").setString("F");
							// "*" means any order type, so the field is left unset on the new
							// intent.
							if (!ordType.equals("*"))
									newRec.getField("ORD_TYPE").setString(ordType);
							newRec.post();

							DeltaRecordSet[] newDeltaEntiySet = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

							RecordSetHelper.saveToDeltaRecordSet(newPui, newDeltaEntiySet[0]);
							if (!purchaseIntent.add(null, newDeltaEntiySet, new VariantHolder(), null, message))
								throw new Exception(message.value);
						}
					} finally {
						// Runs after every pass, including continue and exceptions, so no later
						// participant inherits this pass's owner or passkey.
						if (!grantedBeforeCall)
							userPa.revokePasskey();
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								oldOwner); // 恢复调用环境
					}
				} else if (pntList.getRecord(i).getField("PTP_TYPE").getString().equals("SH")) {
					try {
						// 更改调用环境
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vender);
						userPa.grantPasskey();
						// 创建内部业务意向
						InternalIntentHome internalIntentHome =
								(InternalIntentHome) WaiterFactory.getWaiter(InternalIntentHome.class);
						VariantHolder old = new VariantHolder();

						old.value = new TransientRecordSet();
						{
							ConditionTree filter = new ConditionTree();

							{
								ConditionJointNode and = new ConditionJointNode("AND");

								filter.setRoot(and);
							}
							{
								ConditionLeafNode selection = new ConditionLeafNode("RCV_WAREH_ID", 1, "=");

								// For "SH" rows the participant id is used as the receiving
								// warehouse, both for the lookup and for the new intent.
								selection.setNumber(ptpId);
								filter.addChildLast(filter.getRoot(), selection);
							}
							{
								ConditionLeafNode selection = new ConditionLeafNode("TFR_NUM", 22, "=");

								selection.setString(thisTfrNum);
								filter.addChildLast(filter.getRoot(), selection);
							}
							{
								HashMap<String, Object> options = new HashMap();

								options.put("filter", filter);
								if (!internalIntentHome.list(options, old, message))
									throw new Exception(message.value);
							}
						}
						if (((RecordSet) old.value).recordCount() > 0) // 本TFR、本仓库已存在内部业务意向，不考虑其他属性更新情况
							continue;
						{
							VariantHolder newIntiEntiySet = new VariantHolder();

							// 可以设置其他的INTI属性，这里没有设置
							newIntiEntiySet.value = new TransientRecordSet[] { new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };
							if (!internalIntentHome.getStructure(newIntiEntiySet, message))
								throw new Exception(message.value);

							RecordSet newInti = ((RecordSet[]) newIntiEntiySet.value)[0];
							Record newRec = newInti.append();

							newRec.getField("RCV_WAREH_ID").setNumber(ptpId);
							newRec.getField("TFR_NUM").setString(thisTfrNum);
							newRec.getField("RQD_CTRL").setString("SG");
							newRec.getField("BXI_ENABLED").setString("F");
							if (!ordType.equals("*"))
									newRec.getField("ORD_TYPE").setString(ordType);
							newRec.post();

							DeltaRecordSet[] newDeltaEntiySet = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

							RecordSetHelper.saveToDeltaRecordSet(newInti, newDeltaEntiySet[0]);
							if (!internalIntentHome.add(null, newDeltaEntiySet, new VariantHolder(), null, message))
								throw new Exception(message.value);
						}
					} finally {
						if (!grantedBeforeCall)
							userPa.revokePasskey();
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
								oldOwner); // 恢复调用环境
					}
				}
			}
			stmt1.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

}
