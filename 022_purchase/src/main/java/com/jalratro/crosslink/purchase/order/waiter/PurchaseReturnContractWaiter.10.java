package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome{
	private static final ResourceBundle B = ResourceBundle.getBundle(
			PurchaseReturnContractWaiter.class.getPackage().getName() + ".Res");
	/**
	 * @param arg
	 *            (Object[]) : unitId, prcNum
	 * @param result
	 *            (VariantHolder) : result
	 * @param error
	 *            (VariantHolder) : error
	 * @return (boolean) : success flag
	 * @throws RemoteException
	 */
	public boolean confirm(Object arg, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			Object[] arr = (Object[]) arg;
			BigDecimal unitId = (BigDecimal) arr[0];
			String prcNum = (String) arr[1];
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// no-op update: locks the row and fails if the document is suspended
			ps
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM "
							+ "AND SUSPENDED = :SUSPENDED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ps.setString("SUSPENDED", "F");
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			ps
					.prepare("SELECT B.VENDEE_ID, "
							+ "B.VDE_WAREH_ID, "
							+ "B.VENDER_ID, "
							+ "B.VDR_WAREH_ID, "
							+ "B.ACC_ENABLED, "
							+ "B.RTN_ACC_SITE, "
							+ " A.RTC_NUM, "
							+ "B.SRC_AUTO_GEN, "
							+ "B.SRC_GEN, "
							+ "B.BXI_ENABLED, "
							+ "B.TTL_VAL, "
							+ "C.ACC_RATE, "
							+ "B.TRAN_UNIT_ID "
							+ "FROM ((PRC A "
							+ "INNER JOIN RTC B "
							+ "ON (A.RTC_NUM = B.RTC_NUM))"
							+ "LEFT OUTER JOIN RTC_TYPE C "
							+ "ON (B.RTC_TYPE = C.RTC_TYPE))"
							+ "WHERE A.UNIT_ID = :UNIT_ID "
							+ "AND A.PRC_NUM = :PRC_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ResultSet rs = ps.executeQuery();
			// The PRC row was just locked by the update above, so a row is expected to exist here.
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean srcAutoGen = BoolStr.getBoolean(rs
					.getString("SRC_AUTO_GEN"));
			boolean srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal vderUnitId = rs.getBigDecimal("VENDER_ID");
			BigDecimal vderWarehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal vdeeUnitId = rs.getBigDecimal("VENDEE_ID");
			boolean accEnabled = BoolStr
					.getBoolean(rs.getString("ACC_ENABLED"));
			String rtnAccSite = rs.getString("RTN_ACC_SITE");
			BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
			BigDecimal rtnAccRate = rs.getBigDecimal("ACC_RATE");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			rs.close();
			// A transport unit, when set, must be a third party, distinct from both vender and
			// vendee.
			if (tranUnitId != null) {
				if (tranUnitId.equals(vderUnitId) || tranUnitId.equals(vdeeUnitId))
					throw new Exception(B
							.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
			}
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String field = sysParameterHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			if (field.equals("VENDER")){
				if (!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderUnitId, error)) 
					throw new Exception((String) error.value);
			}else if(field.equals("WAREHOUSE")){
				if (!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderWarehId, error)) 
					throw new Exception((String) error.value);
			}else if(field.equals("VENDER AND WAREHOUSE")){
				// "VENDER AND WAREHOUSE" requires both grants; || stops at the first failed
				// validate, so error holds that check's message.
				if (!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderUnitId, error)  ||
					!sysUserPaHome.validate(null,
							"PURCHASE_RETURN_CONTRACT_CONFIRM", vderWarehId, error))
					throw new Exception((String) error.value);
			}else{
				// Default branch (any other parameter value): the user needs the privilege on the
				// vender or on the warehouse, not both. Because of short-circuit &&, the warehouse
				// check runs only when the vender check fails, so error holds the warehouse
				// message.
				if(!sysUserPaHome.validate(null,
						"PURCHASE_RETURN_CONTRACT_CONFIRM", vderUnitId, error) && 
						!sysUserPaHome.validate(null,
								"PURCHASE_RETURN_CONTRACT_CONFIRM", vderWarehId, error)){
					throw new Exception((String) error.value);
				}
			}
			BigDecimal rtcent = null;
			// An accrual value is recorded only when accrual is enabled and the return accrual
			// site is "CK"; otherwise ACC_VAL is written as null.
			if (accEnabled && rtnAccSite.equals("CK")) {
				// With no rate on the RTC type, the vendee's purchase agreement supplies
				// RTN_ACC_RATE from the first record of the first record set.
				if (rtnAccRate == null) {
					PurchaseAgreementHome purchaseAgreementHome = (PurchaseAgreementHome) WaiterFactory
							.getWaiter(PurchaseAgreementHome.class);
					VariantHolder res = new VariantHolder();
					RecordSet[] rsds = new RecordSet[4];
					rsds[0] = new RecordSet();
					res.value = rsds;
					if (purchaseAgreementHome.getByVendee(vderUnitId, res, error))
						rtnAccRate = ((RecordSet[]) res.value)[0].getRecord(0)
								.getField("RTN_ACC_RATE").getNumber();
					else
						throw new Exception((String) error.value);
				}
				// Computed through double, so the product can carry binary rounding before it is
				// scaled to 2 places half-up. Example: ttlVal 1000.00 and rate 0.05 give 50.00.
				rtcent = new BigDecimal(ttlVal.doubleValue()
						* rtnAccRate.doubleValue()).setScale(2,
						BigDecimal.ROUND_HALF_UP);
			}
			boolean clearZeroDetailLineWhenConfirmed = BoolStr
					.getBoolean(new PatternedCodeTable(sysParameterHome
							.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
							.get(new String[] { "PRC" }, null));
			boolean emptyDetailCheckWhenConfirmed = BoolStr
					.getBoolean(new PatternedCodeTable(sysParameterHome
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "PRC" }, null));
			// Zero-quantity detail and zero-box lines are removed before the empty check below, so
			// a document holding only zero lines counts as empty.
			if (clearZeroDetailLineWhenConfirmed) {
				ps
						.prepare("DELETE FROM RTC_DTL "
								+ "WHERE RTC_NUM = :RTC_NUM AND QTY = 0");
				ps.setString("RTC_NUM", rtcNum);
				ps.executeUpdate();
				ps
						.prepare("DELETE FROM RTC_BXI "
								+ "WHERE RTC_NUM = :RTC_NUM AND BOX = 0");
				ps.setString("RTC_NUM", rtcNum);
				ps.executeUpdate();
			}
			if (emptyDetailCheckWhenConfirmed) {
				ps.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL "
						+ "WHERE RTC_NUM = :RTC_NUM");
				ps.setString("RTC_NUM", rtcNum);
				ResultSet rs2 = ps.executeQuery();
				// No row or a zero count both mean the contract has no detail lines.
				if (!rs2.next() || rs2.getInt("CNT") == 0) {
					error.value = MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PRC"), prcNum);
					throw new Exception((String) error.value);
				} else
					rs2.close();
			}
			// The PROGRESS = 'PG' and CANCELLED = 'F' guards make confirm a one-way transition: a
			// second call, or a call on a cancelled contract, updates no row and fails.
			ps
					.prepare("UPDATE RTC "
							+ "SET PROGRESS = :NEW_PROGRESS, ACC_VAL = :ACC_VAL "
							+ "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");
			ps.setString("RTC_NUM", rtcNum);
			ps.setString("PROGRESS", "PG");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "CN");
			ps.setBigDecimal("ACC_VAL", rtcent);
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// Either fiscal unit stays null when the company or vender record has FSCL_UNIT_ID
			// null, and null is then written to RTC.
			BigDecimal vderFscUnitId = null;
			BigDecimal vdeeFscUnitId = null;
			VariantHolder result1 = new VariantHolder();
			result1.value = new RecordSet();
			CompanyHome companyHome = (CompanyHome) WaiterFactory
					.getWaiter(CompanyHome.class);
			if (companyHome.get(vdeeUnitId, result1, error))
				if (!((RecordSet) result1.value).getRecord(0).getField(
						"FSCL_UNIT_ID").isNull())
					vdeeFscUnitId = ((RecordSet) result1.value).getRecord(0)
							.getField("FSCL_UNIT_ID").getNumber();
				else
					;
			else
				throw new Exception((String) error.value);
			VenderHome venderHome = (VenderHome) WaiterFactory
					.getWaiter(VenderHome.class);
			// result1 is reused from the company lookup; it is read again only after this call
			// refills it.
			if (venderHome.get(new Object[] {vderUnitId, vdeeUnitId}, result1,error)) {
				if (!((RecordSet) result1.value).getRecord(0).getField(
						"FSCL_UNIT_ID").isNull()) {
					vderFscUnitId = ((RecordSet) result1.value).getRecord(0)
							.getField("FSCL_UNIT_ID").getNumber();
				}
			} else
					throw new Exception((String) error.value);
			ps
					.prepare("UPDATE RTC "
							+ "SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID, "
							+ "VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID "
							+ "WHERE RTC_NUM = :RTC_NUM ");
			ps.setString("RTC_NUM", rtcNum);
			ps.setBigDecimal("VDE_FSCL_UNIT_ID", vdeeFscUnitId);
			ps.setBigDecimal("VDR_FSCL_UNIT_ID", vderFscUnitId);
			// Zero rows means the RTC row vanished between the progress update and here.
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// Box-level lines must agree with detail quantities; runs after zero-line cleanup so
			// removed lines are not compared.
			if (bxiEnabled) {
				DocumentChecker.checkBxiAgainstDetail(
						TxUnit.getConnection(), "RTC_BXI", "RTC_DTL",
						new String[] { "RTC_NUM" }, new Object[] { rtcNum },
						new String[] { "BOX" }, new String[] { "QTY" });
			}
			if (!srcGen && srcAutoGen) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", vderUnitId);
					SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome) WaiterFactory
							.getWaiter(SalesReturnContractHome.class);
					if (!salesReturnContractHome.confirmCandidate(rtcNum,
							new VariantHolder(), error))
						throw new Exception((String) error.value);
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", unitId);
				}
			}
			// Extension hooks run after all state changes and before the broadcast, within the
			// same transaction.
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName()
					+ ".confirm", arg);
			SysMessageHome sysMessageHome = (SysMessageHome) WaiterFactory
					.getWaiter(SysMessageHome.class);
			sysMessageHome
					.broadcast(
							"PURCHASE_RETURN_CONTRACT_CONFIRMED",
							unitId,
							vderUnitId,
							new Object[] { prcNum },
							"UNIT_ID=" + unitId + ";PRC_NUM=" + prcNum);
			// A null result means the caller wants only the success flag, so the refreshed
			// document is not reloaded.
			if (result == null)
				return true;
			else {
				PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				return purchaseReturnContractHome.get(arg, result, error);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}
	/**
	 * @param arg
	 *            (Object[]) : unitId, prcNum
	 * @param result
	 *            (VariantHolder) : result
	 * @param error
	 *            (VariantHolder) : error
	 * @return (boolean) : success flag
	 * @throws RemoteException
	 */
	public boolean redo(Object arg, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException 
			{
		try {
			Object[] arr = (Object[]) arg;
			BigDecimal unitId = (BigDecimal) arr[0];
			String prcNum = (String) arr[1];
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// no-op update: locks the row and fails if the document is suspended
			ps
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM "
							+ "AND SUSPENDED = :SUSPENDED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ps.setString("SUSPENDED", "F");
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			ps.prepare("SELECT A.RTC_NUM, B.VDE_WAREH_ID, B.SRC_AUTO_GEN, B.SRC_GEN, "
					+ "B.VENDER_ID, C.SRC_NUM, B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.SRC_DOC_UNIT_ID "
					+ "FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))"
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("PRC_NUM", prcNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			String srcDocType = rs.getString("SRC_DOC_TYPE");
			String srcDocNum = rs.getString("SRC_DOC_NUM");
			BigDecimal vderUnitId = rs.getBigDecimal("VENDER_ID");
			BigDecimal vderWareUnitId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
			rs.close();
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String field = sysParameterHome
			.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			// Same privilege rules as confirm: both grants for "VENDER AND WAREHOUSE", either
			// grant in the default branch.
			if(field.equals("VENDER")){
				if (!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderUnitId, error)) 
					throw new Exception((String) error.value);
			}else if(field.equals("WAREHOUSE")){
				if (!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderWareUnitId, error))
					throw new Exception((String) error.value);
			}else if(field.equals("VENDER AND WAREHOUSE")){
				if (!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderUnitId, error) || 
					!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_REDO", vderWareUnitId, error))
					throw new Exception((String) error.value);
			}else{
				if(!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderUnitId, error) && 
						!sysUserPaHome.validate(null,"PURCHASE_RETURN_CONTRACT_REDO", vderWareUnitId, error)){
					throw new Exception((String) error.value);
				}
			}
			// Reverses confirm: only a confirmed ("CN"), uncancelled contract goes back to "PG".
			// ACC_VAL and the fiscal units written by confirm are left unchanged.
			ps
					.prepare("UPDATE RTC "
							+ "SET PROGRESS = :NEW_PROGRESS "
							+ "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");
			ps.setString("RTC_NUM", rtcNum);
			ps.setString("PROGRESS", "CN");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "PG");
			if (ps.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			// When the source document belongs to the vender itself and is an RGO already
			// confirmed, redo is refused, so an RTC cannot be reopened under a confirmed RGO. The
			// vender null check must come before compareTo.
			if (srcDocType != null && vderUnitId != null
					&& srcDocUnitId.compareTo(vderUnitId) == 0) {
				if (srcDocType.equals("RGO")) {
					ps
							.prepare("SELECT PROGRESS FROM RGO "
									+ "WHERE UNIT_ID = :UNIT_ID AND RGO_NUM = :RGO_NUM");
					ps.setBigDecimal("UNIT_ID", srcDocUnitId);
					ps.setString("RGO_NUM", srcDocNum);
					ResultSet rs2 = ps.executeQuery();
					rs2.next();
					if (rs2.getString("PROGRESS").equals("CN"))
						throw new IllogicException(
								MessageFormat.format(DataModel
										.getDefault()
										.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
										DataModel.getDefault().getCaption("PRC"),
										prcNum));
				}
			}
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName()
					+ ".redo", arg);
			if (result == null)
				return true;
			else {
				PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				return purchaseReturnContractHome.get(arg, result, error);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
