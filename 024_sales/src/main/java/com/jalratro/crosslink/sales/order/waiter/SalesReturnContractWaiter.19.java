package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

public class SalesReturnContractWaiter implements SalesReturnContractHome {

	@Override
	public boolean vendeeDelivered(Object key, Object info, VariantHolder<String> errInfo) {
		try {
			String rtcNum = (String) key;
			RecordSet dtl = ((RecordSet[]) info)[0];
			RecordSet bxi = ((RecordSet[]) info)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT  B.UNIT_ID, B.SRC_NUM, A.MULTI_IMPL, A.VENDER_ID, A.BXI_ENABLED, A.VDR_FSCL_UNIT_ID, A.VDE_FSCL_UNIT_ID"
					+ ", A.TRAN_UNIT_ID, A.ACC_ENABLED, A.RTN_ACC_SITE, A.VDR_WAREH_ID, A.SRC_DOC_TYPE, A.SRC_DOC_NUM"
					+ ", A.SRC_DOC_UNIT_ID, A.IS_SR_ITMD, A.IS_PR_ITMD, A.END_RTC_NUM"
					+ " FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "WHERE A.RTC_NUM = :RTC_NUM");
			stmt.setString("RTC_NUM", rtcNum);
			ResultSet rs = stmt.executeQuery();
			// The result of next() is not checked, so a contract with no matching SRC row fails on
			// the first read. It is then reported through errInfo with a rollback.
			rs.next();
			boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			String srcNum = rs.getString("SRC_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean isBxiInvolved = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean isAccountProcessable = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
			String returnSite = rs.getString("RTN_ACC_SITE");
			BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
			BigDecimal vdrFiscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFiscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			// When the contract names no vender warehouse, the vender id itself is used as the
			// warehouse.
			if (warehId == null) {
				warehId = venderId;
			}
			String srcDocType = rs.getString("SRC_DOC_TYPE");
			String srcDocNum = rs.getString("SRC_DOC_NUM");
			String endRtcNum = rs.getString("END_RTC_NUM");
			BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			rs.close();
			Object[] src = new Object[] { unitId, srcNum };
			// 库存处理
			if (isSrItmd || isPrItmd) {
				// 不处理
			} else if (isBxiInvolved) {
				AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
				// Goods go in transit ("IT") for the full detail. The expected ("EP") pending is
				// kept and updated only for split delivery; otherwise it is cleared, since
				// everything is now in transit.
				if (!assortedStockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, bxi, false, errInfo)) {
					throw new Exception(errInfo.value);
				}
				if (multiImpl) { // 分次到货
					if (!assortedStockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, bxi, true, errInfo)) {
						throw new Exception(errInfo.value);
					}
				} else {
					if (!assortedStockHome.deregisterPending(warehId, "EP", "SRC", unitId, srcNum, errInfo)) {
						throw new Exception(errInfo.value);
					}
				}
			} else {
				StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
				if (!stockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, dtl, false, errInfo)) {
					throw new Exception(errInfo.value);
				}
				if (multiImpl) { // 分次到货
					if (!stockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, dtl, true, errInfo)) {
						throw new Exception(errInfo.value);
					}
				} else {
					if (!stockHome.deregisterPending(warehId, "EP", "SRC", unitId, srcNum, errInfo)) {
						throw new Exception(errInfo.value);
					}
				}
			}
			// 如果有厂商出入库联动 且出入库联动厂商开启走供应商财务费用控制，则走出入库联动厂商账户
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String transMoneyMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
			BigDecimal actVdeId;
			// The transit unit's account is used only when such a unit exists and the system
			// parameter is exactly "T". A null parameter value would throw here and roll back the
			// transaction.
			if (tranUnitId != null && transMoneyMode.equals("T")) {
				actVdeId = tranUnitId;
			} else {
				actVdeId = vdeFiscalUnitId;
			}
			// /// 财务处理
			if (isSrItmd || isPrItmd) {
				// 集团内部供销不处理
			} else if (vdrFiscalUnitId != null && actVdeId != null && vdrFiscalUnitId.compareTo(actVdeId) != 0 && isAccountProcessable) {
				if (returnSite.equals("DD")) {
					BigDecimal actCurrentId = getCurrentAccountId(vdrFiscalUnitId, actVdeId);
					if (actCurrentId != null) {
						CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
						String ivcMetaCode = "RV";
						String ivcNum = null;
						Date ivcDate = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).date();
						stmt.prepare("SELECT $IIF$(TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS DELIV_VAL," + " $IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL" + " FROM RTC WHERE RTC_NUM = :RTC_NUM");
						stmt.setString("RTC_NUM", rtcNum);
						stmt.executeQuery();
						rs = stmt.executeQuery();
						rs.next();
						BigDecimal delivVal = rs.getBigDecimal("DELIV_VAL");
						BigDecimal rcvVal = rs.getBigDecimal("RCV_VAL");
						rs.close();
						if (multiImpl) {
							// 抹挂账信息并重新挂账
							if (!currentAccountBookerHome.revoke(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, "", errInfo)) {
								throw new Exception(errInfo.value);
							}
							// 根据收发关系重新挂账
							if (!currentAccountBookerHome.accredit(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, BigDecimal.ZERO, delivVal.subtract(rcvVal), "", errInfo)) {
								throw new Exception(errInfo.value);
							}
						} else {
							// 按发货金额挂账
							if (!currentAccountBookerHome.accredit(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, BigDecimal.ZERO, delivVal, "", errInfo)) {
								throw new Exception(errInfo.value);
							}
						}
					}
				}
			}
			// A linked regulation order is notified only when the source document is an "RGO"
			// issued by this same vender.
			if (srcDocType != null && srcDocUnitId != null && srcDocUnitId.compareTo(venderId) == 0 && srcDocType.equals("RGO")) {
				RegulationOrderHome regulationOrderHome = (RegulationOrderHome) WaiterFactory.getWaiter(RegulationOrderHome.class);
				Object[] reg = new Object[] { srcDocUnitId, srcDocNum };
				if (!regulationOrderHome.deliveryUnitDelivered(reg, info, errInfo)) {
					throw new Exception(errInfo.value);
				}
			}
			// /// 处理入库单
			if (isSrItmd || isPrItmd) {
				// 内部供销不处理
			} else {
				boolean isNeedImport = false;
				if (!multiImpl) {
					isNeedImport = true;
				} else {
					// Rows where the delivered quantity is above the received quantity still await
					// receipt. Null quantities count as 0, so a row with 3 delivered and nothing
					// received is counted.
					stmt.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM" + " AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
					stmt.setString("RTC_NUM", rtcNum);
					rs = stmt.executeQuery();
					if (rs.next() && rs.getInt("CNT") > 0) {
						isNeedImport = true;
					}
					rs.close();
				}
				if (isNeedImport || endRtcNum != null) {
					// Passing null leaves the task flag at its default. When an end contract
					// exists, false is passed because a receipt note is generated right below.
					registerReceivingTask(src, endRtcNum == null ? null : false);
				}
				if (endRtcNum != null) { // 是否要直接生成入库单
					// The warehouse is read again through SRC rather than reusing warehId, because
					// warehId may have fallen back to the vender id. A null VDR_WAREH_ID is passed
					// on as it stands.
					stmt.prepare("SELECT B.VDR_WAREH_ID " + " FROM RTC B INNER JOIN SRC A ON (A.RTC_NUM = B.RTC_NUM)" + " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("SRC_NUM", srcNum);
					rs = stmt.executeQuery();
					if (rs.next()) {
						HashMap<String, Object> factors = new HashMap<String, Object>();
						factors.put("WAREH_ID", rs.getBigDecimal("VDR_WAREH_ID"));
						rs.close();
						factors.put("AUTO_EXEC", "T");
						factors.put("DTL", dtl);
						if (isBxiInvolved) {
							factors.put("BXI", bxi);
						}
						// The generated note is executed automatically ("AUTO_EXEC" = "T"). Any
						// failure here rolls back the whole delivery, including the stock and
						// account entries made above.
						if (!((GoodsReceivingTaskHome) WaiterFactory.getWaiter(GoodsReceivingTaskHome.class)).generate("SRC", unitId, srcNum, factors, new VariantHolder(), errInfo)) {
							throw new Exception(errInfo.value);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errInfo);
			// Every failure marks the shared transaction for rollback, so partial stock or account
			// changes made earlier in the method are not kept.
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean vendeeReverseDelivered(Object key, Object info, VariantHolder<String> errInfo) {
		try {
			String rtcNum = (String) key;
			RecordSet dtl = ((RecordSet[]) info)[0];
			RecordSet bxi = ((RecordSet[]) info)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT  B.UNIT_ID, B.SRC_NUM, A.MULTI_IMPL, A.VENDER_ID, A.BXI_ENABLED, A.ACC_ENABLED, A.RTN_ACC_SITE"
					+ ", A.TRAN_UNIT_ID, A.VDR_WAREH_ID, A.SRC_DOC_TYPE, A.SRC_DOC_NUM, A.SRC_DOC_UNIT_ID, A.VDR_FSCL_UNIT_ID, A.VDE_FSCL_UNIT_ID"
					+ ", A.IS_SR_ITMD, A.IS_PR_ITMD, A.END_RTC_NUM "
					+ "FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "WHERE A.RTC_NUM = :RTC_NUM");
			stmt.setString("RTC_NUM", rtcNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			String srcNum = rs.getString("SRC_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean isBxiInvolved = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean isAccountProcessable = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
			String returnSite = rs.getString("RTN_ACC_SITE");
			BigDecimal vdrFiscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFiscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
			if (warehId == null) {
				warehId = venderId;
			}
			String endRtcNum = rs.getString("END_RTC_NUM");
			String srcDocType = rs.getString("SRC_DOC_TYPE");
			String srcDocNum = rs.getString("SRC_DOC_NUM");
			BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			rs.close();
			Object[] src = new Object[] { unitId, srcNum };
			// 库存处理
			AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class);
			StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
			if (isSrItmd || isPrItmd) {
				// 内部供销，不处理
			} else if (multiImpl) {
				if (isBxiInvolved) {
					if (!assortedStockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, bxi, true, errInfo)) {
						throw new Exception(errInfo.value);
					}
					if (!assortedStockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, bxi, false, errInfo)) {
						throw new Exception(errInfo.value);
					}
				} else {
					if (!stockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, dtl, true, errInfo)) {
						throw new Exception(errInfo.value);
					}
					if (!stockHome.registerPending(warehId, "IT", "SRC", unitId, srcNum, dtl, false, errInfo)) {
						throw new Exception(errInfo.value);
					}
				}
			} else { // 不分次到货
				// For a single delivery the whole contract detail, not the incoming dtl, is
				// reloaded from the database as the "EP" pending. That restores the expected
				// quantity as it was before delivery.
				RecordSet unlikelyDtl = new RecordSet();
				if (isBxiInvolved) {
					if (!assortedStockHome.deregisterPending(warehId, "IT", "SRC", unitId, srcNum, errInfo)) {
						throw new Exception(errInfo.value);
					}
					// BOX is aliased to QTY so the box rows carry the same quantity field the
					// stock service reads.
					stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR" + ", A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY" + " FROM RTC_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)" + " WHERE A.RTC_NUM = :RTC_NUM");
					stmt.setString("RTC_NUM", rtcNum);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), unlikelyDtl);
					if (!assortedStockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, unlikelyDtl, false, errInfo)) {
						throw new Exception(errInfo.value);
					}
				} else {
					if (!stockHome.deregisterPending(warehId, "IT", "SRC", unitId, srcNum, errInfo)) {
						throw new Exception(errInfo.value);
					}
					stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY" + " FROM ((RTC_DTL A" + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.RTC_NUM = :RTC_NUM");
					stmt.setString("RTC_NUM", rtcNum);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), unlikelyDtl);
					if (!stockHome.registerPending(warehId, "EP", "SRC", unitId, srcNum, unlikelyDtl, false, errInfo)) {
						throw new Exception(errInfo.value);
					}
				}
			}
			// 如果有厂商出入库联动 且出入库联动厂商开启走供应商财务费用控制，则走出入库联动厂商账户
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String transMoneyMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
			BigDecimal actVdeId;
			if (tranUnitId != null && transMoneyMode.equals("T")) {
				actVdeId = tranUnitId;
			} else {
				actVdeId = vdeFiscalUnitId;
			}
			// /// 财务处理
			if (isSrItmd || isPrItmd) {
				// 内部供销不处理
			} else if (vdrFiscalUnitId != null && actVdeId != null && vdrFiscalUnitId.compareTo(actVdeId) != 0 && isAccountProcessable) {
				if (returnSite.equals("DD")) {
					BigDecimal actCurrentId = getCurrentAccountId(vdrFiscalUnitId, actVdeId);
					if (actCurrentId != null) {
						CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
						String ivcMetaCode = "RV";
						String ivcNum = null;
						Date ivcDate = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).date();
						stmt.prepare("SELECT $IIF$(TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS DELIV_VAL,"
								+ "$IIF$(TTL_RCV_VAL IS NULL, 0, TTL_RCV_VAL) AS RCV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
						stmt.setString("RTC_NUM", rtcNum);
						stmt.executeQuery();
						rs = stmt.executeQuery();
						rs.next();
						BigDecimal delivVal = rs.getBigDecimal("DELIV_VAL");
						BigDecimal rcvVal = rs.getBigDecimal("RCV_VAL");
						rs.close();
						if (multiImpl) {
							// 抹挂账信息并重新挂账
							if (!currentAccountBookerHome.revoke(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, "", errInfo)) {
								throw new Exception(errInfo.value);
							}
							// 根据收发关系重新挂账
							if (!currentAccountBookerHome.accredit(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, BigDecimal.ZERO, delivVal.subtract(rcvVal), "", errInfo)) {
								throw new Exception(errInfo.value);
							}
						} else {
							// 不分次到货 抹挂账
							if (!currentAccountBookerHome.revoke(vdrFiscalUnitId, actCurrentId, ivcDate, "SRC", unitId, srcNum, ivcMetaCode, ivcNum, "", errInfo)) {
								throw new Exception(errInfo.value);
							}
						}
					}
				}
			}
			// /// 处理入库单
			if (!isSrItmd && !isPrItmd) {
				boolean isNeedImport = false;
				if (!multiImpl) {
					isNeedImport = true;
				} else {
					stmt.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM" + " AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
					stmt.setString("RTC_NUM", rtcNum);
					rs = stmt.executeQuery();
					if (rs.next() && rs.getInt("CNT") > 0) {
					} else {
						isNeedImport = true;
					}
					rs.close();
				}
				if (isNeedImport) {
					// The receiving task is dropped when the contract is not split-delivery, or
					// when no detail row still has delivered quantity above received quantity.
					// That is the opposite of the delivery test, which keeps the task while rows
					// remain open.
					deregisterReceivingTask(src);
				}
			}
			if (srcDocType != null && srcDocUnitId != null && srcDocUnitId.compareTo(venderId) == 0 && srcDocType.equals("RGO")) {
				RegulationOrderHome regulationOrderHome = (RegulationOrderHome) WaiterFactory.getWaiter(RegulationOrderHome.class);
				Object[] reg = new Object[] { srcDocUnitId, srcDocNum };
				if (!regulationOrderHome.deliveryUnitReverseDelivered(reg, info, errInfo)) {
					throw new Exception(errInfo.value);
				}
			}
			// /// 反入库
			if (!isSrItmd && !isPrItmd && endRtcNum != null) {
				GoodsReceiptNoteHome goodsReceiptNoteHome = (GoodsReceiptNoteHome) WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
				// Only effective receipts raised from this SRC are picked up, newest fiscal date
				// first, so the latest one is reversed first.
				stmt.prepare("SELECT STB_NUM FROM STB WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM"
						+ " AND EFFECTIVE = :EFFECTIVE ORDER BY FSCL_DATE DESC");
				stmt.setString("SRC_DOC_TYPE", "SRC");
				stmt.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
				stmt.setString("SRC_DOC_NUM", srcNum);
				stmt.setString("EFFECTIVE", "T");
				rs = stmt.executeQuery();
				String stbNum;
				// ok is set once before the loop and is never reset, so after one receipt fails to
				// match, no later receipt in the result is reversed.
				boolean ok = true;
				while (rs.next()) {
					stbNum = rs.getString("STB_NUM");
					if (stbNum != null) {
						VariantHolder<Object> holder = new VariantHolder<Object>();
						holder.value = new RecordSet[4];
						((RecordSet[]) holder.value)[1] = new RecordSet();
						Object[] stb = new Object[] { unitId, stbNum };
						if (!goodsReceiptNoteHome.get(stb, holder, errInfo)) {
							throw new Exception(errInfo.value);
						}
						RecordSet stbDtl = ((RecordSet[]) holder.value)[1];
						// The loop runs over the count of dtl but indexes stbDtl by the same i, so
						// both sets are assumed to line up row for row. Every row must find a
						// match in dtl with the same PROD_ID and the negated QTY, for example a
						// receipt row of 5 needs a delivery row of -5. One miss clears ok.
						for (int i = 0; i < dtl.recordCount(); i++) {
							if (dtl.locate(0, new String[] { "PROD_ID", "QTY" }, new Object[] { stbDtl.getRecord(i).getField("PROD_ID").getNumber(), stbDtl.getRecord(i).getField("QTY").getNumber().negate() }, 0) < 0) {
								ok = false;
								break;
							}
						}
						if (ok) {
							// Reverse receiving comes before abolishing, so stock is taken back
							// out before the note stops being effective.
							if (!goodsReceiptNoteHome.reverseReceive(stb, null, errInfo)) {
								throw new Exception(errInfo.value);
							}
							if (!goodsReceiptNoteHome.abolish(stb, null, errInfo)) {
								throw new Exception(errInfo.value);
							}
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errInfo);
			TxUnit.setRollback();
			return false;
		}
	}

}
