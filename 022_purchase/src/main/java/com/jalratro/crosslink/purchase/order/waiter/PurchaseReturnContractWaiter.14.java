package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class PurchaseReturnContractWaiter implements
		PurchaseReturnContractHome {

	public boolean reverseDeliver(Object keys,
									Object recordSets,
									VariantHolder<String> error){
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			BigDecimal unitId = (BigDecimal)(((Object[])keys)[0]);
			String prcNum = (String)(((Object[])keys)[1]);

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// This no-op update locks the PRC row and checks that it exists and is not suspended.
			// If no row matches, the delivery cannot be reversed and the whole call fails.
			namedStatement.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED " +
					"WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED"
			);
			namedStatement.setBigDecimal("UNIT_ID",unitId);
			namedStatement.setString("PRC_NUM",prcNum);
			namedStatement.setString("SUSPENDED","F");
			if(namedStatement.executeUpdate() == 0){
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum
					)
				);
			}

			// This re-reads the row locked above, joined to its RTC contract. The second miss
			// check covers a PRC that has no matching RTC row.
			namedStatement.prepare(
					"SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_WAREH_ID, B.MULTI_IMPL, B.RTNA_INVD, B.RTN_ACC_SITE, B.VDR_INVD, " +
					"B.PSC_NUM, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.SRC_GEN, B.ACC_ENABLED, B.ACC_VAL, B.TTL_VAL, " +
					"$IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS DELIV_VAL, " +
					"B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.TRAN_UNIT_ID " +
					"FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM AND A.SUSPENDED = :SUSPENDED"
			);
			namedStatement.setBigDecimal("UNIT_ID",unitId);
			namedStatement.setString("PRC_NUM",prcNum);
			namedStatement.setString("SUSPENDED","F");
			ResultSet mainResultSet = namedStatement.executeQuery();
			if(!mainResultSet.next()){
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum
					)
				);
			}
			String rtcNum = mainResultSet.getString("RTC_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(mainResultSet.getString("BXI_ENABLED"));
			boolean srcGen = BoolStr.getBoolean(mainResultSet.getString("SRC_GEN"));
			boolean multiImpl = BoolStr.getBoolean(mainResultSet.getString("MULTI_IMPL"));
			BigDecimal warehId = mainResultSet.getBigDecimal("VDE_WAREH_ID");
			// If the contract names no vendee warehouse, the vendee id itself is used as the
			// warehouse.
			if(warehId == null){
				warehId = mainResultSet.getBigDecimal("VENDEE_ID");
			}
			String pscNum = mainResultSet.getString("PSC_NUM");
			BigDecimal vdrFscUnitId = mainResultSet.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFscUnitId = mainResultSet.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tranUnitId = mainResultSet.getBigDecimal("TRAN_UNIT_ID");
			// This is TTL_DELIV_VAL before the aggregate below refreshes it. The quota and
			// crediting steps compare it with the refreshed total to get the value of this one
			// reversal.
			BigDecimal deliverVal = mainResultSet.getBigDecimal("DELIV_VAL");
			boolean rtnInvd = BoolStr.getBoolean(mainResultSet.getString("RTNA_INVD"));
			BigDecimal vdeId = mainResultSet.getBigDecimal("VENDER_ID");
			boolean accEnabled = BoolStr.getBoolean(mainResultSet.getString("ACC_ENABLED"));
			BigDecimal accVal = mainResultSet.getBigDecimal("ACC_VAL");
			String rtnAccSite = mainResultSet.getString("RTN_ACC_SITE");
			BigDecimal ttl_val = mainResultSet.getBigDecimal("TTL_VAL");
			boolean isSrItmd = BoolStr.getBoolean(mainResultSet.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(mainResultSet.getString("IS_PR_ITMD"));
			String itmdRtcNum = mainResultSet.getString("ITMD_RTC_NUM");
			String execRtcNum = mainResultSet.getString("EXEC_RTC_NUM");
			boolean vdrInvd = BoolStr.getBoolean(mainResultSet.getString("VDR_INVD"));
			mainResultSet.close();

			// Single-delivery contracts without an executing contract must sit at DD and go back
			// to DG. Other contracts must stay at CK. When VDR_INVD is set, any row with a
			// received quantity blocks the update. TASKS_IN_DELIV is raised in the same statement,
			// so a zero row count means the status check failed.
			String progress = "CK";
			String sqlStatement = "SELECT 1 FROM RTC_DTL A WHERE A.RTC_NUM = RTC.RTC_NUM AND A.RCV_QTY <> 0";
			namedStatement.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV + 1 " +
					"WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED " +
					(vdrInvd ? "AND NOT EXISTS(" + sqlStatement +")" : "")
			);
			namedStatement.setString("RTC_NUM",rtcNum);
			if(!multiImpl && execRtcNum == null){
				namedStatement.setString("NEW_PROGRESS","DG");
				namedStatement.setString("PROGRESS","DD");
			}
			else{
				namedStatement.setString("NEW_PROGRESS",progress);
				namedStatement.setString("PROGRESS",progress);
			}
			namedStatement.setString("CANCELLED","F");
			if(namedStatement.executeUpdate() == 0){
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("PRC"),
						prcNum
					)
				);
			}

			// The caller must pass detail, box-assortment and box records in this order. The same
			// array is passed on to the purchase contract, sales contract and chained calls.
			RecordSet dtlRecords = ((RecordSet[])recordSets)[0];
			RecordSet bxiRecords = ((RecordSet[])recordSets)[1];
			RecordSet boxRecords = ((RecordSet[])recordSets)[2];

			ResolveHelper resolveHelper = new ResolveHelper();
			HashMap<String, String> map = new HashMap<String, String>();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "RTC_DTL";
			HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
			foreignKeyValues.put("RTC_NUM", rtcNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.map = map;
			// These mappings let fillIn write the incoming QTY, VAL, TAX and MKV into the DELIV_*
			// columns of RTC_DTL for this RTC_NUM. map is cleared before aggregate so the mapping
			// does not carry over to the RTC_BXI step.
			map.put("DELIV_QTY","QTY");
			map.put("DELIV_VAL","VAL");
			map.put("DELIV_TAX","TAX");
			map.put("DELIV_MKV","MKV");
			//行刷单据
			resolveHelper.fillIn(dtlRecords,new String[]{"QTY","VAL","TAX","MKV"},null);
			map.clear();
			//主刷行
			resolveHelper.aggregate(
				new ResolveHelper.Aggregate[]{
					new ResolveHelper.Aggregate(
						0,
						"DELIV_QTY",
						"TTL_DELIV_QTY"
					),
					new ResolveHelper.Aggregate(
						0,
						"DELIV_VAL",
						"TTL_DELIV_VAL"
					),
					new ResolveHelper.Aggregate(
						0,
						"DELIV_TAX",
						"TTL_DELIV_TAX"
					),
					new ResolveHelper.Aggregate(
						0,
						"DELIV_MKV",
						"TTL_DELIV_MKV"
					)
				},
				"RTC"
			);

			// Box quantities are kept only when box assortment is enabled. The same
			// fill-then-aggregate order applies, into TTL_DELIV_BOX.
			if(bxiEnabled){
				resolveHelper.table = "RTC_BXI";
				map.put("DELIV_BOX","QTY");
				resolveHelper.fillIn(bxiRecords,new String[]{"QTY"},null);
				map.clear();
				resolveHelper.aggregate(
					new ResolveHelper.Aggregate[]{
						new ResolveHelper.Aggregate(
							0,
							"DELIV_BOX",
							"TTL_DELIV_BOX"
						)
					},
					"RTC"
				);
			}

			PurchaseContractHome purchaseContractHome = (PurchaseContractHome)WaiterFactory.getWaiter(
				PurchaseContractHome.class
			);

			// The linked purchase contract is reversed first. If it fails, the error text is
			// rethrown so the catch block rolls everything back.
			if(pscNum != null && !purchaseContractHome.reverseReturnDeliver(pscNum,recordSets,error)){
				throw new Exception(error.value);
			}

			SysParameterHome parameterHome = (SysParameterHome)WaiterFactory.getWaiter(
				SysParameterHome.class
			);

			String stockType = null;
			// Only the configured code CM is honoured for PRC. A missing, empty or different
			// setting falls back to BK.
			String docStockTypeHolding = parameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
			if(docStockTypeHolding.length() > 0){
				stockType = new PatternedCodeTable(docStockTypeHolding).get(new String[]{"PRC"},null);
			}
			if(stockType == null || !stockType.equals("CM")){
				stockType = "BK";
			}

			// Return quotas apply only to non-intermediate contracts with RTNA_INVD set. The
			// vendee agreement's RTN_CTRL chooses quantity control (Q) or value control (V).
			if(!isSrItmd && !isPrItmd && rtnInvd){
				PurchaseAgreementHome purchaseAgreementHome = (PurchaseAgreementHome)WaiterFactory.getWaiter(
					PurchaseAgreementHome.class
				);
				VariantHolder<RecordSet[]> docObjectsHolder = new VariantHolder<RecordSet[]>();
				docObjectsHolder.value = new RecordSet[4];
				docObjectsHolder.value[0] = new RecordSet();
				if(!purchaseAgreementHome.getByVendee(
					vdeId,
					docObjectsHolder,
					error
				)){
					throw new Exception(error.value);
				}
				String rtnCtrl = docObjectsHolder.value[0].getRecord(0).getField("RTN_CTRL").getString();

				if(rtnCtrl.equals("Q")){
					PurchaseRtqQuotaHome purchaseRtqQuotaHome = (PurchaseRtqQuotaHome)WaiterFactory.getWaiter(
						PurchaseRtqQuotaHome.class
					);
					RecordSet freezeDetails = new RecordSet();
					//消耗额取负值
					RecordSet tempDetails = RecordSetHelper.aggregateRecordSet(
						dtlRecords,
						new String[]{"PROD_CLS_ID"},
						new String[]{"QTY"}
					);
					freezeDetails = (RecordSet)tempDetails.clone();
					for(int i = 0; i < freezeDetails.recordCount(); i++){
						freezeDetails.getRecord(i).getField("QTY").setNumber(
							freezeDetails.getRecord(i).getField("QTY").getNumber().negate()
						);
					}
					if(!purchaseRtqQuotaHome.consume(vdeId,freezeDetails,error)){
						throw new Exception(error.value);
					}

					// Multi-delivery contracts freeze only this reversal's quantities. Otherwise
					// the whole remaining quantity per product class (QTY minus DELIV_QTY) is
					// frozen.
					if(multiImpl){
						if(!purchaseRtqQuotaHome.freeze(vdeId,"PRC",unitId,prcNum,tempDetails,error)){
							throw new Exception(error.value);
						}
					}
					else{
						namedStatement.prepare(
								"SELECT B.PROD_CLS_ID, SUM(A.QTY- $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY)) AS QTY " +
								"FROM ( RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
								"WHERE A.RTC_NUM = :RTC_NUM GROUP BY B.PROD_CLS_ID "
						);
						namedStatement.setBigDecimal("UNIT_ID",unitId);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							tempDetails
						);
						if(!purchaseRtqQuotaHome.freeze(vdeId,"PRC",unitId,prcNum,tempDetails,error)){
							throw new Exception(error.value);
						}
					}
				}
				else if(rtnCtrl.equals("V")){
					PurchaseRtvQuotaHome purchaseRtvQuotaHome = (PurchaseRtvQuotaHome)WaiterFactory.getWaiter(
						PurchaseRtvQuotaHome.class
					);
					namedStatement.prepare("SELECT TTL_DELIV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
					namedStatement.setString("RTC_NUM",rtcNum);
					ResultSet rs = namedStatement.executeQuery();
					rs = namedStatement.executeQuery();
					rs.next();
					BigDecimal actuallyVal = rs.getBigDecimal("TTL_DELIV_VAL");
					// This is the new delivered total minus the pre-refresh one, rounded to 2
					// places. For example, 60.00 after and 100.00 before gives -40.00.
					BigDecimal freezeVal = new BigDecimal(actuallyVal.doubleValue()-deliverVal.doubleValue()).setScale(
						2,
						BigDecimal.ROUND_HALF_UP
					);
					rs.close();
					if(!purchaseRtvQuotaHome.consume(vdeId,freezeVal,error)){
						throw new Exception(error.value);
					}

					if(multiImpl){
						// This freezes the opposite sign of the amount just consumed.
						if(!purchaseRtvQuotaHome.freeze(vdeId,"PRC",unitId,prcNum,freezeVal.negate(),error)){
							throw new Exception(error.value);
						}
					}
					else{
						BigDecimal defreezeVal = new BigDecimal(ttl_val.doubleValue()-actuallyVal.doubleValue()).setScale(
							2,
							BigDecimal.ROUND_HALF_UP
						);
						if(!purchaseRtvQuotaHome.defreeze(vdeId,
							"PRC",
							unitId,
							prcNum,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}
			}

			AssortedStockHome assortedStockHome = (AssortedStockHome)WaiterFactory.getWaiter(
				AssortedStockHome.class
			);
			StockHome stockHome = (StockHome)WaiterFactory.getWaiter(
				StockHome.class
			);
			//冻结库存上架

			if(!isSrItmd && !isPrItmd){
				// Multi-delivery contracts register pending stock from the passed records, flag
				// true. Otherwise the full contract lines are reloaded from the database, flag
				// false.
				if(multiImpl){
					if(bxiEnabled){
						if(!assortedStockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							bxiRecords,
							true,
							error)
						){
							throw new Exception(error.value);
						}
					}
					else{
						if(!stockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							dtlRecords,
							true,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}
				else{
					RecordSet stockRecords = new RecordSet();
					if(bxiEnabled){
						namedStatement.prepare(
								"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
								"FROM RTC_BXI A " +
								"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
								"WHERE A.RTC_NUM = :RTC_NUM"
						);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							stockRecords
						);
						if(!assortedStockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							stockRecords,
							false,
							error)
						){
							throw new Exception(error.value);
						}
					}
					else{
						namedStatement.prepare(
							"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A " +
								"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
								"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
								"WHERE A.RTC_NUM = :RTC_NUM");
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							stockRecords
						);
						if(!stockHome.registerPending(warehId,
							stockType,
							"PRC",
							unitId,
							prcNum,
							stockRecords,
							false,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}
				// For single-delivery contracts, only lines with a nonzero undelivered remainder
				// are registered as demand.
				if(!multiImpl){
					RecordSet demandRecords = new RecordSet();
					if(bxiEnabled){
						namedStatement.prepare(
							"SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) AS QTY " +
								"FROM RTC_BXI " +
								"WHERE RTC_NUM = :RTC_NUM " +
								"AND (BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)) <> 0"
						);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							demandRecords
						);
						DemandBxiHome demandBxiHome = (DemandBxiHome)WaiterFactory.getWaiter(
							DemandBxiHome.class
						);
						if(!demandBxiHome.register(unitId,
							"PRC",
							prcNum,
							demandRecords,
							error)
						){
							throw new Exception(error.value);
						}
					}
					else{
						namedStatement.prepare(
							"SELECT A.PROD_ID, (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY " +
								"FROM RTC_DTL A " +
								"WHERE A.RTC_NUM = :RTC_NUM " +
								"AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0"
						);
						namedStatement.setString("RTC_NUM",rtcNum);
						RecordSetHelper.loadFromResultSet(
							namedStatement.executeQuery(),
							demandRecords
						);
						DemandHome demandHome = (DemandHome)WaiterFactory.getWaiter(
							DemandHome.class
						);
						if(!demandHome.register(unitId,
							"PRC",
							prcNum,
							demandRecords,
							error)
						){
							throw new Exception(error.value);
						}
					}
				}

				BoxHome boxHome = (BoxHome)WaiterFactory.getWaiter(
					BoxHome.class
				);
				if(multiImpl){
					for(int i = 0; i < boxRecords.recordCount(); i++){
						// A box record whose BOX is exactly 1 is unattached from the PRC. Any
						// other value reattaches it. Both use state CM.
						if(boxRecords.getRecord(i).getField("BOX").getNumber().compareTo(BigDecimal.ONE) == 0){
							if(!boxHome.unattach(boxRecords.getRecord(i).getField("BOX_CODE").getString(),
								"PRC",
								unitId,
								prcNum,
								null,
								"CM",
								error)
							){
								throw new Exception(error.value);
							}
						}
						else{
							if(!boxHome.reattach(boxRecords.getRecord(i).getField("BOX_CODE").getString(),
								"PRC",
								unitId,
								prcNum,
								null,
								"CM",
								error)
							){
								throw new Exception(error.value);
							}
						}
					}
				}
				else{
					if(!boxHome.reattachByDoc(
						"PRC",
						unitId,
						prcNum,
						null,
						"CM",
						error)
					){
						throw new Exception(error.value);
					}
				}
	        }

		    //应收款上账
		    if(((isSrItmd || isPrItmd) &&
		      parameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) ||
		      (!isSrItmd && !isPrItmd && itmdRtcNum != null &&
		      parameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")) ||
		      (!isSrItmd && !isPrItmd && itmdRtcNum == null)){

		    	String transitPsMoeyControlMode = parameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
		    	//对于三方交易,资金控制模式为中转库时,
		    	//以交货方财务单位对中转方财务单位账户上账.
		    	//否则,与两方交易一样,由交货方财务单位对采购方上账.
		    	BigDecimal finUnitId = tranUnitId != null && transitPsMoeyControlMode.equals("T") ?
		    			tranUnitId : vdrFscUnitId;

		        // Crediting needs two different fiscal units, both present. Crediting must be
		        // enabled, the account site must be CK, and ACC_VAL must be nonzero.
		        if(!(vdeFscUnitId == null || finUnitId == null ||
					vdeFscUnitId.compareTo(finUnitId) == 0) &&
					accEnabled && rtnAccSite.equals("CK") &&
					accVal != null && accVal.compareTo(BigDecimal.ZERO) != 0){
					//根据交货方向和表头上的对方财务单位确定往来户,
					//用供方财务单位做往来户的借方,需方财务单位的贷方.
					BigDecimal ccId = findCurrentAccountId(vdeFscUnitId, finUnitId);
					// When no current account links the two units, crediting is silently skipped.
					if(ccId != null){
						CurrentAccountBookerHome currentAccountBookerHome =
							(CurrentAccountBookerHome)WaiterFactory.getWaiter(
								CurrentAccountBookerHome.class
							);
						SysInformationHome sysInformationHome =
	   		    			(SysInformationHome)WaiterFactory.getWaiter(
	   		    				SysInformationHome.class
	   		    			);
						Date occurDate = sysInformationHome.date();
						String docTypeId = "DV";
						String memo = null;
						BigDecimal creditVal = null;

						// Each delivery is credited in proportion to its share of the total value.
						// For example, old total 500, new total 300, ACC_VAL 900 and TTL_VAL 1000
						// give (500-300)*900/1000 = 180.00.
						if(multiImpl){
							//对于多次交货的情况,根据累进分别计算各次上账金额.
							creditVal = BigDecimal.ZERO;
				        	namedStatement.prepare("SELECT TTL_DELIV_VAL  " +
				        			"FROM RTC WHERE RTC_NUM = :RTC_NUM");
				        	namedStatement.setString("RTC_NUM", rtcNum);

				        	namedStatement.executeQuery();
				        	ResultSet lastTimes = namedStatement.executeQuery();
				        	lastTimes.next();
				        	BigDecimal lastDelivVal = lastTimes.getBigDecimal("TTL_DELIV_VAL");
				        	lastTimes.close();

				        	if(lastDelivVal == null){
				        		lastDelivVal = BigDecimal.ZERO;
				        	}

				        	// A zero TTL_VAL leaves creditVal at zero, and a zero creditVal books
				        	// nothing.
				        	if(ttl_val.compareTo(BigDecimal.ZERO) != 0){
								creditVal = deliverVal.subtract(lastDelivVal).multiply(accVal).divide(ttl_val,2,BigDecimal.ROUND_HALF_UP);
							}

							if(creditVal.compareTo(BigDecimal.ZERO) != 0 && !currentAccountBookerHome .accredit(
								vdeFscUnitId,
								ccId,
								occurDate,
								"PRC",
								unitId,
								prcNum,
								docTypeId,
								memo,
								creditVal,
								BigDecimal.ZERO,
								"",
								error
								)
							){
								throw new Exception(error.value);
							}
						}else{
							if(!currentAccountBookerHome .accredit(
								vdeFscUnitId,
								ccId,
								occurDate,
								"PRC",
								unitId,
								prcNum,
								docTypeId,
								memo,
								accVal,
								BigDecimal.ZERO,
								"",
								error
								)
							){
								throw new Exception(error.value);
							}
						}
					}
		        }
		    }

			if(srcGen){
				SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(
					SysUserPaHome.class
				);
				// The passkey is granted only for the sales-side call and revoked afterwards only
				// if the user did not hold it before.
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try{
					sysUserPaHome.grantPasskey();

					// The sales return contract runs as the vendor. The finally block resets
					// OWNER_ID to unitId even when that call fails.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vdeId);

					SalesReturnContractHome sr = (SalesReturnContractHome)WaiterFactory.getWaiter(
						SalesReturnContractHome.class
					);
					if(!sr.vendeeReverseDelivered(rtcNum,recordSets,error)){
						throw new Exception(error.value);
					}
				} finally{
					if(!hasPasskey){
						sysUserPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}
			else{
				//自动确收
				namedStatement.prepare(
					"UPDATE RTC_DTL SET " +
					"RCV_QTY = DELIV_QTY," +
					"RCV_VAL = DELIV_VAL," +
					"RCV_TAX = DELIV_TAX," +
					"RCV_MKV = DELIV_MKV " +
					"WHERE RTC_NUM = :RTC_NUM"
				);
				namedStatement.setString("RTC_NUM",rtcNum);
				namedStatement.executeUpdate();

				//自动确收箱数
				namedStatement.prepare(
					"UPDATE RTC_BXI SET " +
					"RCV_BOX = DELIV_BOX " +
					"WHERE RTC_NUM = :RTC_NUM"
				);
				namedStatement.setString("RTC_NUM",rtcNum);
				namedStatement.executeUpdate();

				//刷主
				namedStatement.prepare(
					"UPDATE RTC SET " +
					"TTL_RCV_QTY = TTL_DELIV_QTY," +
					"TTL_RCV_VAL = TTL_DELIV_VAL," +
					"TTL_RCV_TAX = TTL_DELIV_TAX," +
					"TTL_RCV_MKV = TTL_DELIV_MKV," +
					"TTL_RCV_BOX = TTL_DELIV_BOX " +
					"WHERE RTC_NUM = :RTC_NUM"
				);
				namedStatement.setString("RTC_NUM",rtcNum);
				namedStatement.executeUpdate();
			}
			// Only plain multi-delivery contracts register a delivery task.
			if(!isPrItmd && !isSrItmd && multiImpl){
				registerDeliveryTask(keys, false);
			}
			// The linked intermediate contract's PRC is reversed recursively under its own unit as
			// OWNER_ID. The finally block restores the session owner read at entry.
			if(!isSrItmd && !isPrItmd && itmdRtcNum != null){
				namedStatement.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
				namedStatement.setString("RTC_NUM",itmdRtcNum);
				ResultSet resultSet = namedStatement.executeQuery();
				resultSet.next();
				BigDecimal unitIdB = resultSet.getBigDecimal("UNIT_ID");
				String prcNumB = resultSet.getString("PRC_NUM");
				resultSet.close();

				PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome)WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				Object[] keysB = new Object[]{unitIdB,prcNumB};
				try{
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitIdB);
					if(!purchaseReturnContractHome.reverseDeliver(keysB,recordSets,error)){
						throw new Exception(error.value);
					}
				} finally{
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				}
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
