package com.jalratro.crosslink.pricing.promotion.waiter;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionCalculatorHome;
import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.TooManyListenersException;

public class RetailPromotionCalculatorWaiter implements
        RetailPromotionCalculatorHome {
	
	private StorageDataSet promoItems; //促销方案明细数据集
	private StorageDataSet policyRows; //行级政策数据集
	private StorageDataSet groupRow; //组合促销明细数据集
	private StorageDataSet customerDataSet; //零售单客户信息数据集
	private StorageDataSet lineItems; //零售单明细数据集
	private String brandKeyType = null;
	private boolean initialized = false;
	private String channel = null;
	
	private HashMap<String, Object[][]> activateCodeResults = new HashMap<String, Object[][]>();
	private RecordFormat recordFormat = new RecordFormat("@");
	
	private void initDataSets() {
		Column retailerIdCol = new Column("TPP.RETAILER_ID");
		Column tppNumCol = new Column("TPP.TPP_NUM");
		Column tppNameCol = new Column("TPP.TPP_NAME");
		Column tppTypeCol = new Column("TPP_DTL.TPP_TYPE");
		Column tppKindCol = new Column("TPP_DTL.TPP_KIND");
		Column tppPropCol = new Column("TPP_DTL.TPP_PROP");
		Column brandIdCol = new Column("TPP.BRAND_ID");
		Column custScpCol = new Column("TPP.CUST_SCP");
		Column custLmtCol = new Column("TPP.CUST_LMT");
		Column custGrTimesCol = new Column("TPP.CUST_GR_TIMES");
		Column custGrdCol = new Column("TPP_CGD.CUST_GRD");
		Column actFmlCol = new Column("TPP.ACT_FML");
		Column fromTimeCol = new Column("TPP.FROM_TIME");
		Column toTimeCol = new Column("TPP.TO_TIME");
		Column prodClsQtyCol = new Column("TPP_DTL.PROD_CLS_QTY");
		Column prodCodeCol = new Column("TPP_DTL.PROD_CODE");
		Column prodCodeDescCol = new Column("TPP_DTL.PROD_CODE_DESC");
		Column bfCodeCol = new Column("TPP_DTL.BF_CODE");
		Column exBfCodeCol = new Column("TPP_DTL.EX_BF_CODE");
		Column puQtyCol = new Column("TPP_DTL.PU_QTY");
		Column puValCol = new Column("TPP_DTL.PU_VAL");
		Column psIncldCol = new Column("TPP_DTL.PS_INCLD");
		Column specOfrCol = new Column("TPP_DTL.SPEC_OFR");
		Column bfSpecOfrCol = new Column("TPP_DTL.BF_SPEC_OFR");
		Column drLmCol = new Column("TPP_DTL.DR_LM");
		Column exProdCodeCol = new Column("TPP_DTL.EX_PROD_CODE");
		Column exProdCodeDescCol = new Column("TPP_DTL.EX_PROD_CODE_DESC");
		Column adtValCol = new Column("TPP_DTL.ADT_VAL");
		Column adtDiscRateCol = new Column("TPP_DTL.ADT_DISC_RATE");
		Column discRateCol = new Column("TPP_DTL.DISC_RATE");
		Column prsvDiscCol = new Column("TPP_DTL.PRSV_DISC");
		Column psQtyCol = new Column("TPP_DTL.PS_QTY");
		Column psSumCol = new Column("TPP_DTL.PS_SUM");
		Column psValCol = new Column("TPP_DTL.PS_VAL");
		Column psCbCol = new Column("TPP_DTL.PS_CB");
		Column psWayCol = new Column("TPP_DTL.PS_WAY");
		Column psCodeCol = new Column("TPP_DTL.PS_CODE");
		Column psCodeDescCol = new Column("TPP_DTL.PS_CODE_DESC");
		Column bdPrcCol = new Column("TPP_DTL.BD_PRC");
		Column psPrcCol = new Column("TPP_DTL.PS_PRC");
		Column psPrcCtrlCol = new Column("TPP_DTL.PS_PRC_CTRL");
		Column validCol = new Column("TPP_DTL.VALID");
		
		// This is an aggregate (calc type 2) holding the largest PLCY_ID over the policy rows. It
		// goes only into policyRows, which has the PLCY_ID column it reads.
		Column MaxAgg = new Column();
		MaxAgg.setAgg(new AggDescriptor(null, "PLCY_ID", new MaxAggOperator()));
		MaxAgg.setCalcType(2);
		MaxAgg.setModel("TPP_DTL.PLCY_ID");
		MaxAgg.setColumnName("MAX_PLCY_ID");
		Column[] promoColumns = new Column[] { retailerIdCol, tppNumCol, tppNameCol, tppTypeCol, tppKindCol, tppPropCol, brandIdCol, custScpCol, custLmtCol, custGrTimesCol, custGrdCol, actFmlCol, fromTimeCol, toTimeCol, prodClsQtyCol, prodCodeCol, prodCodeDescCol, bfCodeCol, exBfCodeCol, puQtyCol, puValCol, psIncldCol, specOfrCol, bfSpecOfrCol, drLmCol, exProdCodeCol, exProdCodeDescCol, adtValCol, adtDiscRateCol, discRateCol, prsvDiscCol, psQtyCol, psSumCol, psValCol, psCbCol, psWayCol, psCodeCol, psCodeDescCol, bdPrcCol, psPrcCol, psPrcCtrlCol, validCol};

		Column plcyIdCol = new Column("TPP_DTL.PLCY_ID");
		Column curPuQtyCol = new Column("TPP_DTL.CUR_PU_QTY");
		Column curPuValCol = new Column("TPP_DTL.CUR_PU_VAL");
		Column curBasePrcCol = new Column("TPP_DTL.CUR_BASE_PRC");
		Column timesCol = new Column("TPP_DTL.TIMES");
		Column maxPsQtyCol = new Column("TPP_DTL.MAX_PS_QTY");
		Column curPsQtyCol = new Column("TPP_DTL.CUR_PS_QTY");
		Column maxPsSumCol = new Column("TPP_DTL.MAX_PS_SUM");
		Column curPsSumCol = new Column("TPP_DTL.CUR_PS_SUM");
		Column curPsValCol = new Column("TPP_DTL.CUR_PS_VAL");
		Column[] policyColumns = new Column[] { plcyIdCol, curPuQtyCol, curPuValCol, curBasePrcCol, timesCol, maxPsQtyCol, curPsQtyCol, maxPsSumCol, curPsSumCol, curPsValCol, MaxAgg };
		
		// The extra slot at the end holds the RLB_DTL.GROUP_ID column, so the array length must
		// stay promo + policy + 1. If either list grows, this sizing keeps the last slot for that
		// column.
		Column[] allColumns = new Column[promoColumns.length + policyColumns.length + 1];
		for (int idx = 0; idx < promoColumns.length; idx++) {
			// The promo columns are cloned because promoItems is also given these same Column
			// objects below. A Column belongs to one data set, so the clones keep the two data
			// sets from sharing column instances. The policy columns and the max aggregate are
			// used only here and are added as they are.
			allColumns[idx] = promoColumns[idx].cloneColumn();
		}
		for (int idx = 0; idx < policyColumns.length; idx++) {
			allColumns[promoColumns.length + idx] = policyColumns[idx];
		}
		
		Column clo = new Column("RLB_DTL.GROUP_ID");
		allColumns[allColumns.length - 1] = clo;
		
		Column grpProdCodeCol = new Column("TPP_DTL.PROD_CODE");
		Column grpExProdCodeCol = new Column("TPP_DTL.EX_PROD_CODE");
		Column grpBfCodeCol = new Column("TPP_DTL.BF_CODE");
		Column grpExBfCodeCol = new Column("TPP_DTL.EX_BF_CODE");
		Column grpProdClsQtyCol = new Column("TPP_DTL.PROD_CLS_QTY");
		Column grpDrLmCol = new Column("TPP_DTL.DR_LM");
		Column grpSpecOfrCol = new Column("TPP_DTL.SPEC_OFR");
		Column grpBfSpecOfrCol = new Column("TPP_DTL.BF_SPEC_OFR");
		Column grpProdClsCodeCol = new Column("PROD_CLS.PROD_CLS_CODE");
		Column grpProdNameCol = new Column("PROD_CLS.PROD_NAME");
		Column grpProdCatIdCol = new Column("PROD_CLS.PROD_CAT_ID");
		Column grpBrandIdCol = new Column("PROD_CLS.BRAND_ID");
		Column grpMainBrandIdCol = new Column("BRAND.MAIN_BRAND_ID");
		Column grpGenderCol = new Column("PROD_CLS.GENDER");
		Column grpYearValCol = new Column("PROD_CLS.YEAR_VAL");
		Column grpSeasonCol = new Column("PROD_CLS.SEASON");
		Column grpMktSortCol = new Column("PROD_CLS.MKT_SORT");
		Column grpMktTypeCol = new Column("PROD_CLS.MKT_TYPE");
		Column[] groupPromoColumns = new Column[] { grpProdCodeCol, grpExProdCodeCol, grpBfCodeCol, grpExBfCodeCol, grpProdClsQtyCol, grpDrLmCol, grpSpecOfrCol, grpBfSpecOfrCol, grpProdClsCodeCol, grpProdNameCol, grpProdCatIdCol, grpBrandIdCol, grpMainBrandIdCol, grpGenderCol, grpYearValCol, grpSeasonCol, grpMktSortCol, grpMktTypeCol };

		Column vipDiscRateCol = new Column("CUST.DISC_RATE");
		vipDiscRateCol.setColumnName("VIP_DISC_RATE");
		Column relCustTypeCol = new Column();
		relCustTypeCol.setColumnName("REL_CUST_TYPE");
		relCustTypeCol.setDataType(16);
		relCustTypeCol.setPrecision(10);
		Column dateTypeCol = new Column();
		dateTypeCol.setDataType(16);
		dateTypeCol.setScale(20);
		dateTypeCol.setColumnName("DATE_TYPE");

		Column relVipDiscRateCol = new Column("CUST.DISC_RATE");
		relVipDiscRateCol.setColumnName("REL_VIP_DISC_RATE");
		Column relVipDiscModeCol = new Column();
		relVipDiscModeCol.setColumnName("REL_VIP_DISC_MODE");
		relVipDiscModeCol.setDataType(16);
		relVipDiscModeCol.setPrecision(1);
		Column extVipDiscRateCol = new Column("CUST.DISC_RATE");
		extVipDiscRateCol.setColumnName("EXT_VIP_DISC_RATE");
		
		Column ttlQtyCol = new Column("RLB.TTL_QTY");
		Column ttlValCol = new Column("RLB.TTL_VAL");
		// Several totals reuse the RLB.TTL_VAL definition for its type and then get renamed. Each
		// needs a distinct column name, or the data set would have duplicate names.
		Column ttlLstValCol = new Column("RLB.TTL_VAL");
		ttlLstValCol.setColumnName("TTL_LST_VAL");
		Column ttlComDiscValCol = new Column("RLB.TTL_VAL");
		ttlComDiscValCol.setColumnName("TTL_COM_DISC_VAL");
		Column ttlSglDiscValCol = new Column("RLB.TTL_VAL");
		ttlSglDiscValCol.setColumnName("TTL_SGL_DISC_VAL");
		Column ttlVipDiscValCol = new Column("RLB.TTL_VAL");
		ttlVipDiscValCol.setColumnName("TTL_VIP_DISC_VAL");
		Column ttlWhlDiscValCol = new Column("RLB.TTL_VAL");
		ttlWhlDiscValCol.setColumnName("TTL_WHL_DISC_VAL");

		Column[] customerColumns = new Column[] { new Column("RLB.DOC_DATE"), new Column("RLB.FSCL_DATE"), new Column("RLB.CUST_ID"), new Column("RLB.CUST_OWNER_ID"), new Column("CUST.CUST_GRD"), dateTypeCol, vipDiscRateCol, relCustTypeCol, relVipDiscRateCol, relVipDiscModeCol, extVipDiscRateCol, ttlQtyCol, ttlValCol, ttlLstValCol, ttlComDiscValCol, ttlSglDiscValCol, ttlVipDiscValCol , ttlWhlDiscValCol};

		Column mainBrandIdCol = new Column("PROD_CLS.BRAND_ID");
		mainBrandIdCol.setColumnName("MAIN_BRAND_ID");
		Column shopBrandIdCol = new Column("SHOP.BRAND_ID");
		shopBrandIdCol.setColumnName("SHOP_BRAND_ID");

		Column linksCol = new Column("RLB_DTL.GROUP_ID");
		linksCol.setColumnName("LINKS");
		Column lstValCol = new Column("RLB_DTL.VAL");
		lstValCol.setColumnName("LST_VAL");
		Column orgValCol = new Column("RLB_DTL.VAL");
		orgValCol.setColumnName("ORG_VAL");
		Column sglDiscRateCol = new Column("RLB_DTL.SGL_DISC_RATE");
		Column sglValCol = new Column("RLB_DTL.VAL");
		sglValCol.setColumnName("SGL_VAL");
		Column vipDiscRateDtlCol = new Column("RLB_DTL.VIP_DISC_RATE");
		Column vipValCol = new Column("RLB_DTL.VAL");
		vipValCol.setColumnName("VIP_VAL");
		Column whlDiscRateCol = new Column("RLB_DTL.WHL_DISC_RATE");
		Column whlValCol = new Column("RLB_DTL.VAL");
		whlValCol.setColumnName("WHL_VAL");
		
		// The *_ADD_UP columns are sum aggregates over the whole line-item data set, with no
		// grouping column given. Each one sums the column named in its descriptor, so those source
		// columns (QTY, VAL, LST_VAL, ORG_VAL, VIP_VAL, SGL_VAL, WHL_VAL) must stay in this array.
		Column qtyAddUpCol = new Column("RLB_DTL.QTY"); // 数量合计
		qtyAddUpCol.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		qtyAddUpCol.setCalcType(2);
		qtyAddUpCol.setColumnName("QTY_ADD_UP");
		Column valAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		valAddUpCol.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		valAddUpCol.setCalcType(2);
		valAddUpCol.setColumnName("VAL_ADD_UP");
		Column lstValAddUpCol = new Column("RLB_DTL.VAL");// 金额合计
		lstValAddUpCol.setAgg(new AggDescriptor(null, "LST_VAL", new SumAggOperator()));
		lstValAddUpCol.setCalcType(2);
		lstValAddUpCol.setColumnName("LST_VAL_ADD_UP");
		Column orgValAddUpCol = new Column("RLB_DTL.VAL");// 金额合计
		orgValAddUpCol.setAgg(new AggDescriptor(null, "ORG_VAL", new SumAggOperator()));
		orgValAddUpCol.setCalcType(2);
		orgValAddUpCol.setColumnName("ORG_VAL_ADD_UP");
		Column vipValAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		vipValAddUpCol.setAgg(new AggDescriptor(null, "VIP_VAL", new SumAggOperator()));
		vipValAddUpCol.setCalcType(2);
		vipValAddUpCol.setColumnName("VIP_VAL_ADD_UP");
		Column sglValAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		sglValAddUpCol.setVisible(0);
		sglValAddUpCol.setAgg(new AggDescriptor(null, "SGL_VAL", new SumAggOperator()));
		sglValAddUpCol.setCalcType(2);
		sglValAddUpCol.setColumnName("SGL_VAL_ADD_UP");
		Column whlValAddUpCol = new Column("RLB_DTL.VAL"); // 金额合计
		whlValAddUpCol.setAgg(new AggDescriptor(null, "WHL_VAL", new SumAggOperator()));
		whlValAddUpCol.setCalcType(2);
		whlValAddUpCol.setColumnName("WHL_VAL_ADD_UP");
		
		Column[] lineItemColumns = new Column[] { new Column("RLB_DTL.PROD_ID"), new Column("PRODUCT.PROD_CODE"), new Column("PROD_CLS.PROD_CLS_ID"), new Column("PROD_CLS.PROD_CLS_CODE"), new Column("PROD_CLS.PROD_NAME"), new Column("PROD_CLS.SPEC_GRP_ID"), new Column("PROD_CLS.BRAND_ID"), mainBrandIdCol, shopBrandIdCol, new Column("PROD_CLS.PROD_CAT_ID"), new Column("PROD_CLS.GENDER"), new Column("PROD_CLS.YEAR_VAL"), new Column("PROD_CLS.SEASON"), new Column("PROD_CLS.MKT_SORT"), new Column("PROD_CLS.MKT_TYPE"), new Column("PRODUCT.COLOR_ID"), new Column("PRODUCT.SPEC_ID"), new Column("PRODUCT.EDITION"), new Column("RLB_DTL.LINE_NUM"), new Column("RLB_DTL.ROW_NUM"), new Column("PROD_CLS.LST_PRICE"), new Column("RLB_DTL.UNIT_PRICE"), new Column("RLB_DTL.DISC_RATE"), new Column("RLB_DTL.FNL_PRICE"), new Column("TPL.SPEC_OFR"), new Column("RLB_DTL.QTY"), new Column("RLB_DTL.VAL"), new Column("RLB_DTL.RT_MODE"), new Column("RLB_DTL.TSU_UNIT_ID"), new Column("RLB_DTL.TSU_ID"), new Column("TSU.TSU_NUM"), new Column("TSU.TSU_NAME"), new Column("TSU.TSU_NAME"), new Column("COUNTER.COUNTER_NUM"), new Column("COUNTER.COUNTER_NAME"), new Column("RLB_DTL.LOC_ID"), new Column("WAREH_LOC.LOC_NUM"), new Column("RLB_DTL.SELLER_ID"), new Column("SELLER.SELLER_NUM"), new Column("SELLER.SELLER_NAME"), new Column("RLB_DTL.MPR_RSN"), new Column("RLB_DTL.BKS_MODE"), new Column("RLB_DTL.GROUP_ID"), new Column("RLB_DTL.REMARKS"), new Column("RLB_DTL.RLB_DTL_ATTR_1"), new Column("RLB_DTL.RLB_DTL_ATTR_2"), new Column("RLB_DTL.ORG_UNIT_PRICE"), new Column("RLB_DTL.ORG_DISC_RATE"), new Column("RLB_DTL.ORG_FNL_PRICE"), linksCol, lstValCol, orgValCol, vipDiscRateDtlCol, vipValCol, sglDiscRateCol, sglValCol, whlDiscRateCol, whlValCol, qtyAddUpCol, valAddUpCol, lstValAddUpCol, orgValAddUpCol, vipValAddUpCol, sglValAddUpCol, whlValAddUpCol };
		
		promoItems = new StorageDataSet();
		promoItems.setColumns(promoColumns);
		// A data set takes only one row filter listener. The exception is ignored because this
		// listener is added to a freshly created data set.
		try {
			promoItems.addRowFilterListener(new AvlTppDataSetRowFilterListener());
		} catch (TooManyListenersException e) {
		}
		promoItems.open();
		
		policyRows = new StorageDataSet();
		policyRows.setColumns(allColumns);
		policyRows.open();
		
		groupRow = new StorageDataSet();
		groupRow.setColumns(groupPromoColumns);
		groupRow.open();
		
		customerDataSet = new StorageDataSet();
		customerDataSet.setColumns(customerColumns);
		customerDataSet.open();
		// The customer data set always has exactly one row, inserted here so that later code can
		// read and write customer fields without inserting a row first.
		customerDataSet.insertRow(false);
		
		lineItems = new StorageDataSet();
		lineItems.setColumns(lineItemColumns);
		lineItems.open();
		
		// The record format is taken from the line-item metadata, so it must run after lineItems
		// has its columns set and is open. Any change to lineItemColumns changes this format.
		DataSetHelper.saveMetaToRecordFormat(lineItems, recordFormat);
	}
	
	// 根据分摊Id和政策Id查找缓存Map<String, Object[][]>中的key
	private String findCacheKey(BigDecimal tppItemsId, String policyId) {
		String key = null;
		for (String str : activateCodeResults.keySet()) {
			// The check at the top of the loop stops scanning other keys once the inner loop has
			// found a match.
			if (key != null) {
				break;
			}
			Object[][] cacheResults = activateCodeResults.get(str);
			if (cacheResults == null)
				continue;
			for (int idx = 0; idx < cacheResults.length; idx++) {
				if (((BigDecimal) cacheResults[idx][0]).compareTo(tppItemsId) == 0
						&& ((String) cacheResults[idx][1]).equals(policyId)) {
					key = str;
					break;
				}
			}
		}
		return key;
	}
	
	/**
	 * Asks the policy service to validate the customer for this retailer, promotion item and
	 * promotion on the fiscal date. A false result from the call becomes an exception carrying the
	 * returned message. Every failure, checked or not, is rethrown as a RuntimeException carrying
	 * only the message, so callers never get a checked exception from here.
	 */
	private boolean checkCustomer(BigDecimal retailerId, BigDecimal promItemsId,
			BigDecimal promId, String fscl_date) {
		try {
			RetailPromotionPolicyHome retailPromotionPolicyHome = (RetailPromotionPolicyHome) WaiterFactory
					.getWaiter(RetailPromotionPolicyHome.class);
			VariantHolder holdRetStatus = new VariantHolder();
			VariantHolder holdRetMsg = new VariantHolder();

			if (!retailPromotionPolicyHome.validateCustomer(retailerId, promItemsId, promId,
					fscl_date, holdRetStatus, holdRetMsg)) {
				throw new Exception((String) holdRetMsg.value);
			}
			// Unboxing throws if the service leaves the status value null. That exception is also
			// wrapped by the catch below.
			return (Boolean) holdRetStatus.value;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private boolean compareByOperator(String operator, BigDecimal bd1, BigDecimal bd2) {
		// new BigDecimal(0.0001) takes the exact binary value of the double, so the tolerance is
		// very close to but not exactly 0.0001; every comparison below uses this same slightly
		// inexact bound.
		BigDecimal bdScale = new BigDecimal(0.0001);
		if (operator.equals("EQ")) {
			// "EQ" treats values closer than the tolerance as equal, so 1.00001 and 1 compare
			// equal.
			if (bd1.subtract(bd2).abs().compareTo(bdScale) < 0)
				return true;
			else
				return false;
		} else if (operator.equals("NG")) {
			// "NG" means bd1 is not greater than bd2 within the tolerance: it returns false only
			// when bd1 exceeds bd2 by at least the tolerance. Example: 5.00005 against 5 gives
			// true, 5.001 against 5 gives false.
			if (bd1.subtract(bd2).compareTo(bdScale) >= 0 && bd1.subtract(bd2).compareTo(BigDecimal.ZERO) > 0)
				return false;
			else
				return true;
		} else if (operator.equals("LS")) {
			// "LS" needs bd1 to be below bd2 by more than the tolerance. Example: 4.99995 against
			// 5 gives false, 4.99 against 5 gives true.
			if (bd1.subtract(bd2).compareTo(bdScale.negate()) < 0)
				return true;
			else
				return false;
		} else {
			// Any operator other than EQ, NG or LS yields false. A null operator throws here, and
			// so does a null bd1 or bd2 in any branch.
			return false;
		}
	}
}
