package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class SalesReturnContractWaiter implements
	com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome {

    public boolean completeReceive(Object key,
	    VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder)
	    throws RemoteException {
	try {
	    BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
	    String srcNum = (String) ((Object[]) key)[1];
	    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
	    // The self-assignment changes no data; it only checks that the SRC row exists and is not
	    // suspended, and it locks that row for the rest of the transaction. A zero row count means
	    // the document is missing or suspended.
	    statement.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");

	    statement.setBigDecimal("UNIT_ID", unitId);
	    statement.setString("SRC_NUM", srcNum);
	    statement.setString("SUSPENDED", "F");
	    if (statement.executeUpdate() == 0) {
		throw new IllogicException(MessageFormat.format(DataModel
			.getDefault().getSentence(
				"MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), DataModel
			.getDefault().getCaption("SRC"), srcNum));
	    }

	    statement
		    .prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_INVD, B.VDR_WAREH_ID, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.RTNA_INVD, B.ACC_ENABLED, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
			    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
	    statement.setBigDecimal("UNIT_ID", unitId);
	    statement.setString("SRC_NUM", srcNum);
	    ResultSet rtcRow = statement.executeQuery();
	    rtcRow.next();
	    String rtcNum = rtcRow.getString("RTC_NUM");
	    BigDecimal venderId = rtcRow.getBigDecimal("VENDER_ID");
	    BigDecimal vendeeId = rtcRow.getBigDecimal("VENDEE_ID");
	    BigDecimal vdrWarehId = rtcRow.getBigDecimal("VDR_WAREH_ID");
	    boolean bxiEnabled = BoolStr.getBoolean(rtcRow
		    .getString("BXI_ENABLED"));
	    boolean accEnabled = BoolStr.getBoolean(rtcRow
		    .getString("ACC_ENABLED"));
	    // Pending stock is kept against the vender warehouse, or against the vender itself when no
	    // warehouse is set.
	    BigDecimal stockWarehId = vdrWarehId;
	    if (stockWarehId == null) {
		stockWarehId = venderId;
	    }
	    String execRtcNum = rtcRow.getString("EXEC_RTC_NUM");
	    boolean vdeInvd = BoolStr.getBoolean(rtcRow.getString("VDE_INVD"));
	    BigDecimal vdrFscalUnitId = rtcRow.getBigDecimal("VDR_FSCL_UNIT_ID");
	    BigDecimal vdeFscalUnitId = rtcRow.getBigDecimal("VDE_FSCL_UNIT_ID");
	    BigDecimal tranUnitId = rtcRow.getBigDecimal("TRAN_UNIT_ID");
	    boolean isSrItmd = BoolStr.getBoolean(rtcRow.getString("IS_SR_ITMD"));
	    boolean isPrItmd = BoolStr.getBoolean(rtcRow.getString("IS_PR_ITMD"));
	    String itmdRtcNum = rtcRow.getString("ITMD_RTC_NUM");
	    rtcRow.close();

	    SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
		    .getWaiter(SysParameterHome.class);

	    String purchaseDataPrivilege = sysParameter
		    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
	    SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
		    .getWaiter(SysUserPaHome.class);

	    // The PURCHASE_DATA_PRIVILEGE_FIELD parameter decides which ids must pass the privilege
	    // check. The fallback branch needs only one of the vendee or the warehouse to pass, but
	    // the "VENDEE AND WAREHOUSE" branch needs both.
	    if (purchaseDataPrivilege.equals("VENDEE")) {
		if (!sysUserPa.validate(null,
			"SALES_RETURN_CONTRACT_CLOSE", vendeeId,
			errorHolder)) {
		    throw new Exception(errorHolder.value);
		}
	    } else if (purchaseDataPrivilege
		    .equals("WAREHOUSE")) {
		if (!sysUserPa.validate(null,
			"SALES_RETURN_CONTRACT_CLOSE",
			vdrWarehId, errorHolder)) {
		    throw new Exception(errorHolder.value);
		}
	    } else if (purchaseDataPrivilege
		    .equals("VENDEE AND WAREHOUSE")) {
		if (!sysUserPa.validate(null,
			"SALES_RETURN_CONTRACT_CLOSE", vendeeId,
			errorHolder)
			|| !sysUserPa.validate(null,
				"SALES_RETURN_CONTRACT_CLOSE",
				vdrWarehId, errorHolder)) {
		    throw new Exception(errorHolder.value);
		}
	    } else {
		if (!sysUserPa.validate(null,
			"SALES_RETURN_CONTRACT_CLOSE", vendeeId,
			errorHolder)
			&& !sysUserPa
				.validate(
					null,
					"SALES_RETURN_CONTRACT_CLOSE",
					vdrWarehId, errorHolder)) {
		    throw new Exception(errorHolder.value);
		}
	    }

	    // Moving the contract to "RD" only works from the expected prior state: "DD" when the
	    // vendee is invoiced, "CK" otherwise. The contract must also be uncancelled and effective.
	    // If no row matches, the whole receive fails and is rolled back.
	    statement
		    .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
	    statement.setString("RTC_NUM", rtcNum);
	    statement.setString("NEW_PROGRESS", "RD");
	    if (vdeInvd) {
		statement.setString("PROGRESS", "DD");
	    } else {
		statement.setString("PROGRESS", "CK");
	    }
	    statement.setString("CANCELLED", "F");
	    statement.setString("EFFECTIVE", "T");
	    if (statement.executeUpdate() == 0) {
		throw new IllogicException(MessageFormat.format(DataModel
			.getDefault().getSentence(
				"MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), DataModel
			.getDefault().getCaption("SRC"), srcNum));
	    }

	    // An intermediate contract may only complete once its executing contract has already
	    // reached "RD".
	    if ((isSrItmd || isPrItmd) && execRtcNum != null) {
		statement
			.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
		statement.setString("RTC_NUM", execRtcNum);
		statement.setString("PROGRESS", "RD");
		ResultSet progressSet = statement.executeQuery();
		if (!progressSet.next()) {
		    throw new IllogicException(MessageFormat.format(DataModel
			    .getDefault().getSentence(
				    "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
			    DataModel.getDefault().getCaption("SRC"), srcNum));
		}
		progressSet.close();
	    }

	    SalesReturnContractHome returnContractHome = (SalesReturnContractHome) WaiterFactory
		    .getWaiter(SalesReturnContractHome.class);
	    // Pending stock deregistration and supply-difference registration happen only for direct
	    // contracts, not intermediate ones.
	    if (!isPrItmd && !isSrItmd) {
		deregisterReceivingTask(key);
		// Deregister pending
		String docType;
		if (vdeInvd) {
		    docType = "IT";
		} else {
		    docType = "EP";
		}
		if (bxiEnabled) {
		    AssortedStockHome assortedStock = (AssortedStockHome) WaiterFactory
			    .getWaiter(AssortedStockHome.class);
		    if (!assortedStock.deregisterPending(stockWarehId, docType,
			    "SRC", unitId, srcNum, errorHolder)) {
			throw new Exception(errorHolder.value);
		    }
		} else {
		    StockHome stock = (StockHome) WaiterFactory
			    .getWaiter(StockHome.class);
		    if (!stock.deregisterPending(stockWarehId, docType, "SRC",
			    unitId, srcNum, errorHolder)) {
			throw new Exception(errorHolder.value);
		    }
		}

		RecordSet records = new RecordSet();
		if (bxiEnabled) { // Register supply differences
		    // Only lines where the received amount differs from the contracted amount are
		    // registered. A null received value counts as zero, so for example a contracted BOX of
		    // 5 with no receipt registers -5.
		    statement
			    .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
		    statement.setString("RTC_NUM", rtcNum);
		    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
			    records);

		    SupplyBxiHome supplyBxi = (SupplyBxiHome) WaiterFactory
			    .getWaiter(SupplyBxiHome.class);
		    if (!supplyBxi.register(unitId, "SRC", srcNum, records,
			    errorHolder)) {
			throw new Exception(errorHolder.value);
		    }
		} else { // Register supply differences
		    statement
			    .prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
		    statement.setString("RTC_NUM", rtcNum);
		    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
			    records);

		    SupplyHome supply = (SupplyHome) WaiterFactory
			    .getWaiter(SupplyHome.class);
		    if (!supply.register(unitId, "SRC", srcNum, records,
			    errorHolder)) {
			throw new Exception(errorHolder.value);
		    }
		}
	    }

	    // Money is revoked in three cases: an intermediate contract when the controller parameter
	    // is "I", a direct contract that has an intermediate contract when the parameter is "E",
	    // or a direct contract with no intermediate contract at all. Every other combination skips
	    // the revoke.
	    if (((isSrItmd || isPrItmd) && sysParameter.getValue(
		    "INTERMEDIATE_PS_MONEY_CONTROLLER").equals(
		    "I"))
		    || (!isSrItmd
			    && !isPrItmd
			    && itmdRtcNum != null
			    && sysParameter
				    .getValue(
					    "INTERMEDIATE_PS_MONEY_CONTROLLER")
				    .equals(
					    "E"))
		    || (!isSrItmd && !isPrItmd && itmdRtcNum == null)) {
		String transitControlMode = sysParameter
			.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
		BigDecimal controlFscalUnitId;
		// The transit unit controls the money only when it is set and the mode is "T". Otherwise
		// the vendee fiscal unit controls it.
		if (!(tranUnitId == null || !transitControlMode
			.equals("T"))) {
		    controlFscalUnitId = tranUnitId;
		} else {
		    controlFscalUnitId = vdeFscalUnitId;
		}
		// A revoke is booked only when both fiscal units are known and differ, and accounting is
		// enabled for the contract.
		if ((vdrFscalUnitId != null && controlFscalUnitId != null && vdrFscalUnitId
			.compareTo(controlFscalUnitId) != 0)
			&& accEnabled) {
		    CurrentAccountBookerHome currentAccountBooker = (CurrentAccountBookerHome) WaiterFactory
			    .getWaiter(CurrentAccountBookerHome.class);
		    String revokeType = "RV";
		    String revokeNote = null;
		    Date date = ((SysInformationHome) WaiterFactory
			    .getWaiter(SysInformationHome.class)).date();
		    if (!currentAccountBooker.revoke(vdrFscalUnitId,
			    Global.GLOBAL_ID, date, "SRC", unitId, srcNum,
			    revokeType, revokeNote, "", errorHolder)) {
			throw new Exception(errorHolder.value);
		    }
		}
	    }

	    if (!isPrItmd && !isSrItmd) {
		// A difference event is raised only for price-generated, single-implementation contracts
		// where some line's delivered quantity is not equal to its received quantity. Only the
		// first matching row is read.
		statement
			.prepare("SELECT B.DR_DIFF_JGD, B.VDE_WAREH_ID, B.VDR_WAREH_ID FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
				+ "INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM))"
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND B.PRC_GEN = :PRC_GEN AND B.MULTI_IMPL = :MULTI_IMPL AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("SRC_NUM", srcNum);
		statement.setString("PRC_GEN", "T");
		statement.setString("MULTI_IMPL", "F");
		ResultSet drSet = statement.executeQuery();
		if (drSet.next()) {
		    TdfEventHome tdfEvent = (TdfEventHome) WaiterFactory
			    .getWaiter(TdfEventHome.class);
		    // The first three slots hold the peer document's unit, type and number, and the last
		    // three hold this SRC document. The warehouse lookups below rely on this order.
		    Object[] srcDocKeys = new Object[6];
		    srcDocKeys[0] = (BigDecimal) ((Object[]) getPeerKey(key))[0];
		    srcDocKeys[1] = getPeerType();
		    srcDocKeys[2] = (String) ((Object[]) getPeerKey(key))[1];
		    srcDocKeys[3] = unitId;
		    srcDocKeys[4] = "SRC";
		    srcDocKeys[5] = srcNum;

		    HashMap map = new HashMap();
		    BigDecimal delivWarehId = drSet
			    .getBigDecimal("VDE_WAREH_ID");
		    BigDecimal rcvWarehId = drSet.getBigDecimal("VDR_WAREH_ID");
		    String drDiffJgd = drSet.getString("DR_DIFF_JGD");
		    drSet.close();
		    map.put("DR_DIFF_JGD", drDiffJgd);

		    // When the contract has no vendee warehouse, it is taken from the effective delivery
		    // ("D") record of the peer document.
		    if (delivWarehId == null) {
			statement
				.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
			statement.setBigDecimal("SRC_DOC_UNIT_ID",
				(BigDecimal) srcDocKeys[0]);
			statement.setString("SRC_DOC_TYPE",
				(String) srcDocKeys[1]);
			statement.setString("SRC_DOC_NUM",
				(String) srcDocKeys[2]);
			statement.setString("DR_TYPE",
				"D");
			statement.setString("EFFECTIVE", "T");
			ResultSet warehSet = statement.executeQuery();
			if (warehSet.next()) {
			    delivWarehId = warehSet.getBigDecimal("WAREH_ID");
			}
			warehSet.close();
		    }
		    // When the contract has no vender warehouse, it is taken from the effective receiving
		    // ("R") record of this SRC document.
		    if (rcvWarehId == null) {
			statement
				.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
			statement.setBigDecimal("SRC_DOC_UNIT_ID",
				(BigDecimal) srcDocKeys[3]);
			statement.setString("SRC_DOC_TYPE",
				(String) srcDocKeys[4]);
			statement.setString("SRC_DOC_NUM",
				(String) srcDocKeys[5]);
			statement.setString("DR_TYPE",
				"R");
			statement.setString("EFFECTIVE", "T");
			ResultSet warehSet = statement.executeQuery();
			if (warehSet.next()) {
			    rcvWarehId = warehSet.getBigDecimal("WAREH_ID");
			}
			warehSet.close();
		    }
		    map.put("DELIV_WAREH_ID", delivWarehId);
		    map.put("RCV_WAREH_ID", rcvWarehId);
		    // The event is skipped when no receiving warehouse could be found. A missing delivery
		    // warehouse does not stop it.
		    if ((rcvWarehId != null)
			    && (!tdfEvent.register(srcDocKeys, map, errorHolder))) {
			throw new Exception(errorHolder.value);
		    }
		}
	    } else {
		// For an intermediate contract, completing here restarts receiving on its linked contract.
		if (itmdRtcNum != null) {
		    if (!returnContractHome.restartReceive(
			    returnContractHome.getKeyByInnerId(itmdRtcNum),
			    null, errorHolder)) {
			throw new Exception(errorHolder.value);
		    }
		}
	    }
	    statement.close();
	    // When no holder is given, the call returns success without loading the document.
	    return (dataHolder == null ? true : returnContractHome.get(key,
		    dataHolder, errorHolder));
	} catch (Exception e) {
	    ExceptionFormat.format(e, errorHolder);
	    TxUnit.setRollback();
	    return false;
	}
    }

}
