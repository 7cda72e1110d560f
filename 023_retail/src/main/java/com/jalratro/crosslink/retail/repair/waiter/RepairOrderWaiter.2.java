package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Repair order waiter. Books the payments of a repair order across the deposit,
 * point, EGC, cashier and shop cash accounts.
 */
public class RepairOrderWaiter
	implements RepairOrderHome
{
	private static final ResourceBundle bundle =  ResourceBundle.getBundle(
			RepairOrderWaiter.class.getPackage().getName() + ".Res");
	
	private void bookRepairOrderPayments(String rpoNum, BigDecimal companyId
			, BigDecimal operId, Date bookDate, String swfNum
			, BigDecimal cashierId, String batchKey, String payTableName
			, boolean isPending)
		throws Exception
	{
		// A single statement is re-prepared for every query and update in turn. Each prepare
		// follows the point where the previous result set has been read.
		NamedStatement s = new NamedStatement(TxUnit.getConnection());
		
		String UPD_MARK = "I";
		BigDecimal shopId = null;
		
		s.prepare("SELECT REP_PROD_ID, REP_KIND, REG_WAREH_ID FROM RPO " +
				  "WHERE RPO_NUM = :RPO_NUM ");
		s.setString("RPO_NUM", rpoNum);
		
		ResultSet rs = s.executeQuery();
		if(rs.next()){
			// Kind "C" takes the shop from REG_WAREH_ID; every other kind reads STL_WAREH_ID. A
			// null REP_KIND would throw here.
			shopId = rs.getString("REP_KIND").equals("C")
					? rs.getBigDecimal("REG_WAREH_ID")
					: rs.getBigDecimal("STL_WAREH_ID");
		}
		rs.close();
		
		// If no order row is found or the chosen shop column is null, nothing is booked and the
		// method returns quietly.
		if(shopId != null){
			VariantHolder errMsg = new VariantHolder();
			
			//Test if Account books opened
			if(!((AccountBookHome)WaiterFactory.getWaiter(AccountBookHome.class)).precheck(
				companyId, bookDate, new VariantHolder(), errMsg))
				throw new Exception((String) errMsg.value);
			
			//Pay modes params load and check.
			SysParameterHome sysParams =
				(SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			PaymentModeHome payModes =
				(PaymentModeHome) WaiterFactory.getWaiter(PaymentModeHome.class);
			VariantHolder holder = new VariantHolder();
			boolean passCheck = true;
			HashSet checkSet = new HashSet();
			// UNKNOWN_ID stays the point mode when the parameter is empty, so the point loop below
			// matches only rows whose PAY_MODE_ID equals that value.
			BigDecimal pointPayMode = Global.UNKNOWN_ID;
			String pointPayModeCode =
			    sysParams.getValue("POINT_PAY_MODE_CODE");
			if(pointPayModeCode.length() > 0){
				// The holder is given an array with a fresh first RecordSet before the first
				// lookup. The deposit and EGC lookups below reuse the same holder and read slot 0
				// again.
				RecordSet[] sets = new RecordSet[2];
				sets[0] = new RecordSet();
				holder.value = sets;
				if(!payModes.get(pointPayModeCode, holder, errMsg))
					throw new Exception((String) errMsg.value);
				pointPayMode = ((RecordSet[]) holder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				// Set.add returns false on a repeat, so passCheck stays true only while the point,
				// deposit and EGC pay mode codes are all different from one another.
				passCheck = passCheck && checkSet.add(pointPayModeCode);
			}
			ArrayList depPayModes = new ArrayList();
			String depPayModeCode = sysParams.getValue("DEPOSIT_PAY_MODE_CODE");
			// The parameter is a ";"-separated list whose entries may carry "=..." after the code.
			// Only the part before "=" is used. For example, "DP1=x; DP2" yields DP1 and DP2.
			// Blank entries are skipped.
			String[] codeList = depPayModeCode.split(";");
			for(int i = 0; i < codeList.length; ++i){
				String code = codeList[i].split("=")[0].trim();
				if(code.length() == 0)
					continue;
				if(!payModes.get(code, holder, errMsg))
					throw new Exception((String) errMsg.value);
				depPayModes.add(((RecordSet[]) holder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber());
				passCheck = passCheck && checkSet.add(code);
			}
			BigDecimal egcPayMode = Global.UNKNOWN_ID;
			String egcPayModeCode =
			    sysParams.getValue("EGC_PAY_MODE_CODE");
			if(egcPayModeCode.length() > 0){
				if(!payModes.get(egcPayModeCode, holder, errMsg))
					throw new Exception((String) errMsg.value);
				egcPayMode = ((RecordSet[]) holder.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				passCheck = passCheck && checkSet.add(egcPayModeCode);
			}
			// Thrown only after all three settings are loaded, so one message covers any duplicate
			// code.
			if(!passCheck)
				throw new Exception(bundle.getString("MSG_ERROR_IN_PAY_MODE_SETTING"));
				
			//Load all pay details of this repair order.
			RecordSet payDetail = new RecordSet();
			// The left outer join keeps pay lines that have no card. For those lines CUST_ID,
			// OWNER_ID and DA_ID come back empty.
			s.prepare("SELECT A.*, B.CUST_ID, B.OWNER_ID, B.DA_ID FROM " +
						 "(" + payTableName + 
						 " A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
					"WHERE A.RPO_NUM = :RPO_NUM");
			s.setString("RPO_NUM", rpoNum);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), payDetail);

			//Book & Update Deposit
			DepositAccountBookerHome dab =
				(DepositAccountBookerHome) WaiterFactory.getWaiter(DepositAccountBookerHome.class);
			for(int i = 0; i < payDetail.recordCount(); ++i){
				Record tmp = payDetail.getRecord(i);
				boolean isDepInvolved = false;
				BigDecimal payModeId = tmp.getField("PAY_MODE_ID").getNumber();
				// Ids are compared with compareTo rather than equals, so 5 and 5.0 count as the
				// same pay mode.
				for(Iterator it = depPayModes.iterator(); it.hasNext();){
					BigDecimal code = (BigDecimal) it.next();
					if(code.compareTo(payModeId) == 0){
						isDepInvolved = true;
						break;
					}
				}
				// One deposit booking is made per matching pay line, using ORG_PAY_VAL as the
				// expense value.
				if(isDepInvolved){
					VariantHolder newThRate = new VariantHolder();
					if(!dab.updateBalance(companyId,
										  tmp.getField("DA_ID").getNumber(), //DA_ID
										  operId,
										  bookDate,
										  tmp.getField("CARD_NUM").getString(), //CARD_NUM
										  "RPO", //DOC_CLASS
										  companyId,
										  rpoNum, //DOC_NUM
										  BigDecimal.ZERO,
										  null,
										  tmp.getField("ORG_PAY_VAL").getNumber(), //XPNS_VAL
										  batchKey, //BATCH_KEY
										  newThRate, errMsg))
						throw new Exception((String) errMsg.value);
					// Any table name other than RPO_PPY writes its rate to RPO_SPY. The rate
					// returned by the deposit booker is stored on the same line it was booked
					// from.
					if(payTableName.equals("RPO_PPY")){
						s.prepare("UPDATE RPO_PPY SET TH_RATE = :TH_RATE " +
									  "WHERE RPO_NUM = :RPO_NUM AND LINE_NUM = :LINE_NUM");
						s.setBigDecimal("TH_RATE", (BigDecimal) newThRate.value);
						s.setString("RPO_NUM", rpoNum);
						s.setBigDecimal("LINE_NUM", payDetail.getRecord(i).getField("LINE_NUM").getNumber());
						s.executeUpdate();
					}else{
						s.prepare("UPDATE RPO_SPY SET TH_RATE = :TH_RATE " +
								  "WHERE RPO_NUM = :RPO_NUM AND LINE_NUM = :LINE_NUM");
						s.setBigDecimal("TH_RATE", (BigDecimal) newThRate.value);
						s.setString("RPO_NUM", rpoNum);
						s.setBigDecimal("LINE_NUM", payDetail.getRecord(i).getField("LINE_NUM").getNumber());
						s.executeUpdate();
					}
				}
			}				
			
			//EGC
			for(int i = 0; i < payDetail.recordCount(); ++i){
				Record tmp = payDetail.getRecord(i);
				if(tmp.getField("PAY_MODE_ID").getNumber().compareTo(egcPayMode) == 0){
					VariantHolder newThRate = new VariantHolder();	
					// The sign decides the direction. Positive consumes EGC and negative recovers
					// it. A zero value books nothing.
					int cmp = tmp.getField("ORG_PAY_VAL").getNumber().compareTo(BigDecimal.ZERO); 
					if(cmp > 0){
						if(!dab.consumeEgc(companyId, tmp.getField("DA_ID").getNumber(),
								tmp.getField("SWF_NUM").getString().length() == 0 ? null 
										: new BigDecimal[] { new BigDecimal(tmp.getField("SWF_NUM").getString())},
								operId,	bookDate, tmp.getField("CARD_NUM").getString(), //CARD_NUM
								"RPO", //DOC_CLASS
								shopId, //DOC_SHOP_ID
								rpoNum + (payTableName.equals("RPO_PPY") ? "*" : ""), //DOC_NUM
								tmp.getField("ORG_PAY_VAL").getNumber(), //XPNS_VAL
								batchKey, //BATCH_KEY
								newThRate, errMsg))
							throw new Exception((String) errMsg.value);
					}else if(cmp < 0){
						if(rpoNum.length() > 0)
						if(!dab.recoverEgc(companyId,
								tmp.getField("DA_ID").getNumber(), //DA_ID
							 	operId, bookDate,
								tmp.getField("CARD_NUM").getString(), //CARD_NUM
								"RPO", //DOC_CLASS
								shopId, //DOC_SHOP_ID
								rpoNum + (payTableName.equals("RPO_PPY") ? "*" : ""), //DOC_NUM
								shopId, //RECOVER_SHOP_ID
								rpoNum, newThRate, errMsg))
							throw new Exception((String) errMsg.value);						
					}
				}
			}
			
			//Points
			boolean isPtnBrandControl =
				BoolStr.getBoolean(sysParams.getValue("CUSTOMER_BRAND_CONTROL"));
			PointAccountBookerHome pab =
				(PointAccountBookerHome) WaiterFactory.getWaiter(PointAccountBookerHome.class);
			for(int i = 0; i < payDetail.recordCount(); ++i){
				Record tmp = payDetail.getRecord(i);
				if(tmp.getField("PAY_MODE_ID").getNumber().compareTo(pointPayMode) == 0){
					if(!pab.updateBalance(
						companyId,
						tmp.getField("CUST_ID").getNumber(), //CUST_ID
						tmp.getField("OWNER_ID").getNumber(), //OWNER_ID
						isPtnBrandControl ? tmp.getField("SWF_NUM").getString() : null, //BRAND_ID
						operId, bookDate,
						tmp.getField("CARD_NUM").getString(), //CARD_NUM
						"RPO", //DOC_CLASS
						shopId, //DOC_SHOP_ID
						rpoNum, //DOC_NUM
						BigDecimal.ZERO, //FORE_VAL
						tmp.getField("ORG_PAY_VAL").getNumber(), //POINT_VAL
						batchKey, //BATCH_KEY
						errMsg))
						throw new Exception((String) errMsg.value);					
				}
			}
	
			//Cashier cash books.
			boolean isCcEnabled = false;
			boolean isSftEnabled = false;
			// Missing shop rows leave both cashier and shop cash booking switched off.
			s.prepare("SELECT CC_ENABLED, CT_DEP FROM SHOP WHERE SHOP_ID = :SHOP_ID");
			s.setBigDecimal("SHOP_ID", shopId);
			rs = s.executeQuery();
			if(rs.next()){
				isCcEnabled = BoolStr.getBoolean(rs.getString("CC_ENABLED"));
				isSftEnabled = BoolStr.getBoolean(rs.getString("CT_DEP"));
			}
			if(isCcEnabled){
				String excludePayModes = "";
				String cashierExcludeList = sysParams
								.getValue("CASHIER_CASH_EXCLUDED_PAY_MODES");
				// Each excluded code is resolved to its id, and the ids are joined with commas for
				// the NOT IN clause. For example, codes A;B with ids 3 and 7 give "3,7". An
				// unknown code aborts the booking.
				if(cashierExcludeList.length() > 0){
					String[] payModeCodes = cashierExcludeList.split(";");
					RecordSet[] sets = new RecordSet[2];
					sets[0] = new RecordSet();
					holder.value = sets;
					for(int i = 0; i < payModeCodes.length; ++i){
						if(!payModes.get(payModeCodes[i], holder, errMsg))
							throw new Exception((String) errMsg.value);
						BigDecimal payModeId = ((RecordSet[]) holder.value)[0]
						                          .getRecord(0).getField("PAY_MODE_ID").getNumber();
						if(excludePayModes.length() > 0)
							excludePayModes += ",";
						excludePayModes += payModeId;	
					}
				}
	
				CashierCashBookerHome cab =
					(CashierCashBookerHome) WaiterFactory.getWaiter(CashierCashBookerHome.class);
				// Amounts are summed per pay mode and currency, so the cashier book gets one
				// update per group instead of one per line.
				s.prepare("SELECT A.PAY_MODE_ID, A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM " + 
						  payTableName + " A " +
						  "WHERE A.RPO_NUM = :RPO_NUM " +
						  (excludePayModes.length() > 0 ?
							  "AND A.PAY_MODE_ID NOT IN (" + excludePayModes + ") " : "") +
						  "GROUP BY A.PAY_MODE_ID, A.CURR_ID");
				s.setString("RPO_NUM", rpoNum);
				rs = s.executeQuery();
				while(rs.next()){
					if(!cab.updateBalance(
							shopId,
							cashierId,
							rs.getBigDecimal("PAY_MODE_ID"), //PAY_MODE_ID
							rs.getBigDecimal("CURR_ID"), //CURR_ID
							rs.getBigDecimal("PAY_VAL"), //PAY_VAL							
							errMsg)
						)
						throw new Exception((String) errMsg.value);
				}
				rs.close();
			}
			
			//Shop Cash books.
			if(isSftEnabled){
				String excludePayModes = "";
				String shopExcludeList = sysParams
								.getValue("SHOP_CASH_EXCLUDED_PAY_MODES");
				// This mirrors the cashier exclusion list but reads its own parameter, so the two
				// books can leave out different pay modes.
				if(shopExcludeList.length() > 0){
					String[] payModeCodes = shopExcludeList.split(";");
					RecordSet[] sets = new RecordSet[2];
					sets[0] = new RecordSet();
					holder.value = sets;
					for(int i = 0; i < payModeCodes.length; ++i){
						if(!payModes.get(payModeCodes[i], holder, errMsg))
							throw new Exception((String) errMsg.value);
						BigDecimal payModeId = ((RecordSet[]) holder.value)[0]
						                          .getRecord(0).getField("PAY_MODE_ID").getNumber();
						if(excludePayModes.length() > 0)
							excludePayModes += ",";
						excludePayModes += payModeId;	
					}
				}
	
				ShopCashBookerHome cab =
					(ShopCashBookerHome) WaiterFactory.getWaiter(ShopCashBookerHome.class);
				// The shop book is keyed only by currency, so every pay mode not excluded is added
				// into one total per currency.
				s.prepare("SELECT A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM " + 
						   payTableName + " A " +
						   "WHERE  A.RPO_NUM = :RPO_NUM " +
						   (excludePayModes.length() > 0 ?
							   "AND A.PAY_MODE_ID NOT IN (" + excludePayModes + ") " : "") +
						   "GROUP BY A.CURR_ID");
				s.setString("RPO_NUM", rpoNum);
				rs = s.executeQuery();
				// Each currency total is booked as an income value with a zero expense.
				while(rs.next()){
					if(!cab.updateBalance(
							companyId,
							shopId,
							bookDate,
							"RPO", //DOC_CLASS
							companyId,
							rpoNum, //DOC_NUM
							rs.getBigDecimal("CURR_ID"), //CURR_ID
							rs.getBigDecimal("PAY_VAL"), //PAY_VAL 
							BigDecimal.ZERO,
							null,
							batchKey, //BATCH_KEY
							errMsg)
						)
						throw new Exception((String) errMsg.value);
				}
				rs.close();
			}
		}
	}

}
