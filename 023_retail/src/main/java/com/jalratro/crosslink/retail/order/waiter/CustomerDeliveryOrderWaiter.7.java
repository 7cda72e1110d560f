package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class CustomerDeliveryOrderWaiter
    implements CustomerDeliveryOrderHome {

	// Reverses the refusal of a customer delivery order: when the refusal kind is "P" and a frozen
	// warehouse is set, a transfer delivery note and a transfer receipt note are created between the
	// frozen warehouse and the delivery warehouse; the refusal data is then cleared and the order is
	// checked again (and undertaken again if it was undertaken).
	public boolean reverseRefuse(Object key, VariantHolder<Object> data, VariantHolder<String> error) throws RemoteException {
        String cdoNum = (String)key;
        SysUserPaHome sysUserPaHome;
        NamedStatement ns;
        ResultSet rs;
        BigDecimal delivUnitId;
        BigDecimal delivWarehId;
        String rfsKind;
        BigDecimal frzWarehId;
        String cuoNum;
        String progress;

		try {
        	sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
        	ns = new NamedStatement(TxUnit.getConnection());
        	// 检查签核状态
        	ns.prepare("UPDATE CDO SET PROGRESS = PROGRESS " +
        			"WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROG1, :PROG2) AND EFFECTIVE = :EFFECTIVE "+
        			"AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NOT NULL");
        	ns.setString("CDO_NUM", cdoNum);
        	ns.setString("PROG1", "CK");
        	ns.setString("PROG2", "UT");
        	ns.setString("EFFECTIVE", "F");
        	ns.setString("SUSPENDED", "F");
        	ns.setString("CANCELLED", "F");

        	// The no-op UPDATE both checks state and locks the CDO row for this transaction; zero
        	// rows means the order is not effective, suspended, cancelled, not in CK or UT, or has
        	// no refusal, so nothing here may run.
        	if (ns.executeUpdate() == 0) throw new IllogicException(
        			MessageFormat.format(
        					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REVERSE_REFUSED"),
        					DataModel.getDefault().getCaption("CDO"), cdoNum));

        	// 获取送货单资料
        	ns.prepare("SELECT CUO_NUM, DELIV_UNIT_ID, DELIV_WAREH_ID, RFS_KIND, FRZ_WAREH_ID, CUO_NUM, PROGRESS FROM CDO WHERE CDO_NUM = :CDO_NUM");
        	ns.setString("CDO_NUM", cdoNum);

        	rs = ns.executeQuery();
        	// The state check above matched this CDO_NUM, so a row is expected here.
        	rs.next();

        	delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
        	delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
        	rfsKind = rs.getString("RFS_KIND");
        	frzWarehId = rs.getBigDecimal("FRZ_WAREH_ID");
        	cuoNum = rs.getString("CUO_NUM");
        	progress = rs.getString("PROGRESS");

        	rs.close();

        	// 权限控制
        	if (!sysUserPaHome.validate(null, "CUSTOMER_DELIVERY_ORDER_REVERSE_REFUSE", delivWarehId, error))
        		throw new Exception((String)error.value);

        	// 拒收类型为P且有冻结仓库时，产生跨库调拨发货单和收货单
        	VariantHolder dataTemp = new VariantHolder();

        	// Only a partial refusal ("P") with a frozen warehouse moved stock out; every other
        	// refusal kind skips straight to clearing the refusal data and re-checking.
        	if(rfsKind != null && rfsKind.equals("P") && frzWarehId!=null){
//        		检索CDO的明细表,将其产品编号对应的产品类记录下来

        		RecordSet cdoDtl = new RecordSet();
        		ns.prepare("SELECT C.PROD_CLS_ID, A.PROD_ID, A.QTY, C.STK_ADOPTED FROM (CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.CDO_NUM = :CDO_NUM");
        		ns.setString("CDO_NUM", cdoNum);
        		RecordSetHelper.loadFromResultSet(ns.executeQuery(), cdoDtl);
				WarehouseHome stockHome = (WarehouseHome)WaiterFactory.getWaiter(WarehouseHome.class);
				dataTemp.value = new RecordSet();
				if(!stockHome.get(frzWarehId, dataTemp, error))throw new Exception((String)error.value);
				// Location settings come from the frozen warehouse, which is the sending side of
				// the transfer delivery note.
				Record tempRecord = ((RecordSet)dataTemp.value).getRecord(0);

  				String localLocAdopted = tempRecord.getField("LOC_ADOPTED").getString();
  				BigDecimal localDelivLocId = tempRecord.getField("DELIV_LOC_ID").getNumber();
//  				进行倒冲处理，产生标准发货单
  		        GoodsDeliveryNoteHome deliveryHome = (GoodsDeliveryNoteHome)WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

            		  dataTemp.value = new RecordSet[] {
                			new RecordSet(), new RecordSet(),new RecordSet(), new RecordSet()};

		                if (!deliveryHome.getStructure(dataTemp, error))
		                    throw new Exception((String)error.value);

		                	    RecordSet[] exportList1 = (RecordSet[])dataTemp.value;
			                    RecordSet headerExRec = exportList1[0];
			                    RecordSet detailExRec = exportList1[1];
			                    RecordSet adjExRec = exportList1[2];
			                    RecordSet expandExRec = exportList1[3];

		        			// 录入发货单头
		                        Record headerRec = headerExRec.append();
		                        headerRec.getField("UNIT_ID").setNumber(delivUnitId);
		                        // The delivery note ships from the frozen warehouse back to the
		                        // delivery warehouse, within the same unit on both sides.
		                        headerRec.getField("WAREH_ID").setNumber(frzWarehId);
		                        headerRec.getField("RCV_UNIT_ID").setNumber(delivUnitId);
		                        headerRec.getField("RCV_WAREH_ID").setNumber(delivWarehId);
		                        headerRec.getField("LOC_ADOPTED").setString(localLocAdopted);
		                        // LOC_ID is filled only when the warehouse uses locations;
		                        // otherwise it is left unset.
		                        if(BoolStr.getBoolean(localLocAdopted))
                                	headerRec.getField("LOC_ID").setNumber(localDelivLocId);
		                        headerRec.getField("DELIV_MODE").setString("TRAN");
		                        headerRec.getField("FSCL_DELIV_MODE").setString("TRAN");
		                        headerRec.getField("SRC_DOC_TYPE").setString("*");
		                        headerRec.getField("PICK_REQD").setString("F");
		                        headerRec.getField("RCK_REQD").setString("F");
		                        headerRec.getField("VEH_REQD").setString("F");
		                        headerRec.getField("CNSN_REQD").setString("F");
		                        headerRec.getField("BXI_ENABLED").setString("F");
		                        headerRec.getField("BOX_REQD").setString("F");
		                        headerRec.getField("BOX_SCHD").setString("F");
		                        headerRec.getField("FSCL_DATE_APTD").setString("T");
		                        headerRec.getField("COST_CHG").setString("F");
		                        headerRec.getField("POST_CTRL").setString("F");


		                        headerRec.post();

		                        SysParameterHome paramHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
                                PurchasePriceHome purchasePriceHome = (PurchasePriceHome)WaiterFactory.getWaiter(PurchasePriceHome.class);
                                SalesPriceHome salesPriceHome = (SalesPriceHome)WaiterFactory.getWaiter(SalesPriceHome.class);
                                StockCostHome stockCostHome = (StockCostHome)WaiterFactory.getWaiter(StockCostHome.class);
                                ProductClassHome productClassHome = (ProductClassHome)WaiterFactory.getWaiter(ProductClassHome.class);
                                RetailPriceHome retailPriceHome = (RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class);

                                BigDecimal currentProdClsId;
                                // 价格只在产品类变化时重新取得
                                BigDecimal lastProdClsId = Global.UNKNOWN_ID;
                                PriceValue priceValue = null;
                                VariantHolder priceHolder = new VariantHolder();
                                VariantHolder unitCostHolder = new VariantHolder();
                                VariantHolder listHolder = new VariantHolder();
                                int i;
        				// TRANSFER_PRICE_SOURCE picks the pricing rule: PP purchase price, SP
        				// sales price, UC unit cost, TP list price of the product class, and any
        				// other value the retail price at the delivery warehouse.
        				String transferPriceSource = paramHome.getValue("TRANSFER_PRICE_SOURCE");
        				for (i = 0; i < cdoDtl.recordCount(); i++)
				{
                                Record detailExAdtRec = detailExRec.append();
                                currentProdClsId = cdoDtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
                                if (!lastProdClsId.equals(currentProdClsId)) {
                                    if (transferPriceSource.equals("PP")) {
                                        BigDecimal supplierId = Global.GLOBAL_ID;
                                        BigDecimal prodId = null;
                                        if (!purchasePriceHome.get(delivUnitId, supplierId,
                                                                   "SP", prodId,
                                                                   currentProdClsId,
                                                                   priceHolder, error))
                                            throw new IllogicException((String)
                                                error.value);

                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource.equals("SP")) {
                                        BigDecimal customerId = Global.GLOBAL_ID;
                                        BigDecimal prodId = null;
                                        if (!salesPriceHome.get(delivUnitId,
                                                                customerId,
                                                                "SP", prodId,
                                                                currentProdClsId,
                                                                priceHolder,
                                                                error))
                                            throw new IllogicException((String)
                                                error.value);

                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource.equals("UC")) {
                                        if(!stockCostHome.getByUnit(delivUnitId, Global.GLOBAL_ID, currentProdClsId, unitCostHolder, error))
                                            throw new IllogicException((String)error.value);
                                        // Unit cost and list price come with no discount, so
                                        // discount rate is 1 and final price equals unit price.
                                        priceValue = new PriceValue();
                                        priceValue.unitPrice = (BigDecimal)unitCostHolder.value;
                                        priceValue.discountRate = BigDecimal.ONE;
                                        priceValue.finalPrice = (BigDecimal)unitCostHolder.value;
                                    } else if(transferPriceSource.equals("TP")){
										  listHolder.value = new RecordSet[]{new TransientRecordSet(), null};
										  if(!productClassHome.get(currentProdClsId,listHolder,error))
                                          throw new IllogicException((String)error.value);
										  RecordSet prodClsRecSet = ((RecordSet[])listHolder.value)[0];
										  Record prodClsRec = prodClsRecSet.getRecord(0);
										  priceValue = new PriceValue();
										  priceValue.unitPrice = prodClsRec.getField("LST_PRICE").getNumber();
										  priceValue.discountRate = BigDecimal.ONE;
										  priceValue.finalPrice = priceValue.unitPrice;
                                        } else {
                                        if (!retailPriceHome.get(delivUnitId, delivWarehId,
                                                                 "PB",
                                                                 currentProdClsId,
                                                                 priceHolder, error))
                                            throw new IllogicException((String)error.value);

                                        priceValue = (PriceValue)priceHolder.value;
                                    }
                                    lastProdClsId = currentProdClsId;
									}

                                detailExAdtRec.copyFrom(cdoDtl.getRecord(i),
                                    null);
                                    // Line numbers start at 1, following the CDO detail order.
                                    detailExAdtRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
                                    detailExAdtRec.getField("UNIT_PRICE").
                                        setNumber(priceValue.unitPrice);
                                    detailExAdtRec.getField("DISC_RATE").setNumber(priceValue.discountRate);
                                    detailExAdtRec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                                    detailExAdtRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("TAX").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("COST").setNumber(BigDecimal.ZERO);


		        						detailExAdtRec.getField("EXPD_QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                        detailExAdtRec.getField("QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                        // Value is final price times quantity, rounded half up to
                                        // 2 decimals; for example 12.345 × 3 = 37.035 becomes
                                        // 37.04. The product goes through double, so results near
                                        // a rounding edge can differ by a cent.
                                        detailExAdtRec.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue()*detailExAdtRec.getField("QTY").getNumber().doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));

		        						detailExAdtRec.post();

        				}
        			    DeltaRecordSet[] deliveryInputList = new DeltaRecordSet[] {
        	                  new DeltaRecordSet(), new DeltaRecordSet(),
        	                  new DeltaRecordSet(), new DeltaRecordSet()};
        				  RecordSetHelper.saveToDeltaRecordSet(headerExRec, deliveryInputList[0]);
        				  RecordSetHelper.saveToDeltaRecordSet(detailExRec, deliveryInputList[1]);
        				  RecordSetHelper.saveToDeltaRecordSet(adjExRec, deliveryInputList[2]);
        				  RecordSetHelper.saveToDeltaRecordSet(expandExRec, deliveryInputList[3]);
        				  VariantHolder deliveryOutputList = new VariantHolder();

        				  // The passkey is granted only for the note calls and revoked afterwards
        				  // only if the user did not already hold it, so a passkey the caller held
        				  // is left in place.
        				  boolean hasPasskey = sysUserPaHome.hasPasskey();

        			      sysUserPaHome.grantPasskey();
        			      try {
        			            // Add, confirm and deliver run in this order; any failure throws
        			            // and the catch rolls back the whole transaction, including the
        			            // notes already added.
        			            if (!deliveryHome.add(null, deliveryInputList,
               			deliveryOutputList, null, error) ||
            			   !deliveryHome.confirm(deliveryOutputList.value, null, error))
                        			throw new Exception((String)error.value);


		        		       if (!deliveryHome.deliver(deliveryOutputList.value, null, error))
		                          throw new Exception((String)error.value);

        			      } finally {
                                if (!hasPasskey)
                               sysUserPaHome.revokePasskey();
                              }
//					 开始录收货单信息
                        dataTemp.value = new RecordSet();
                        if (!stockHome.get(delivWarehId, dataTemp, error))
                        	throw new Exception((String)error.value);
        				tempRecord = ((RecordSet)dataTemp.value).getRecord(0);

        				String localLocAdopted1 = tempRecord.getField("LOC_ADOPTED").getString();
  				// On the receiving side the location comes from RCV_LOC_ID of the delivery
  				// warehouse, not DELIV_LOC_ID.
  				BigDecimal localDelivLocId1 = tempRecord.getField("RCV_LOC_ID").getNumber();

        				// 进行倒冲处理，录收货单
        		        GoodsReceiptNoteHome receiveNoteHome = (GoodsReceiptNoteHome)WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);

            		  dataTemp.value = new RecordSet[] {
                			new RecordSet(), new RecordSet(),new RecordSet(), new RecordSet()};

		                if (!receiveNoteHome.getStructure(dataTemp, error))
		                    throw new Exception((String)error.value);

		                	// The delivery record sets are cleared before the names are pointed at
		                	// the receipt structures, so old delivery rows cannot carry over.
		                	headerExRec.clear();
		                	detailExRec.clear();
		                	adjExRec.clear();
		                	expandExRec.clear();
		                	    RecordSet[] exportList2 = (RecordSet[])dataTemp.value;
		                	    headerExRec = exportList2[0];
		                	    detailExRec = exportList2[1];
		                	    adjExRec = exportList2[2];
			                    expandExRec = exportList2[3];

//		        			录入收货单头
					Object orderId = null;
                		headerRec = headerExRec.append();
                        headerRec.getField("UNIT_ID").setNumber(delivUnitId);
		                        headerRec.getField("WAREH_ID").setNumber(delivWarehId);
		                        headerRec.getField("DELIV_UNIT_ID").setNumber(delivUnitId);
		                        // The receipt mirrors the delivery note: into the delivery
		                        // warehouse, from the frozen warehouse.
		                        headerRec.getField("DELIV_WAREH_ID").setNumber(frzWarehId);
		                        headerRec.getField("LOC_ADOPTED").setString(localLocAdopted1);
		                        if(BoolStr.getBoolean(localLocAdopted1))
                                	headerRec.getField("LOC_ID").setNumber(localDelivLocId1);
		                        headerRec.getField("RCV_MODE").setString("TRAN");
		                        headerRec.getField("FSCL_RCV_MODE").setString("TRAN");
		                        headerRec.getField("SRC_DOC_TYPE").setString("*");
		                        headerRec.getField("ACPT_REQD").setString("F");
		                        headerRec.getField("PA_REQD").setString("F");
		                        headerRec.getField("BXI_ENABLED").setString("F");
		                        headerRec.getField("BOX_REQD").setString("F");
		                        headerRec.getField("BOX_SCHD").setString("F");
		                        headerRec.getField("FSCL_DATE_APTD").setString("T");
		                        headerRec.getField("COST_CHG").setString("F");
		                        headerRec.getField("POST_CTRL").setString("F");

		                        headerRec.post();

                                String transferPriceSource1 = paramHome.getValue("TRANSFER_PRICE_SOURCE");
                                for (i = 0; i < cdoDtl.recordCount(); i++) {
                                Record detailExAdtRec = detailExRec.append();
                                currentProdClsId = cdoDtl.getRecord(i).getField("PROD_CLS_ID").getNumber();
                                // lastProdClsId and priceValue keep their values from the delivery
                                // loop, so the first receipt line reuses the delivery price when
                                // its class matches the last delivery line.
                                if (!lastProdClsId.equals(currentProdClsId)) {
                                    if (transferPriceSource1.equals("PP")) {
                                        BigDecimal supplierId = Global.GLOBAL_ID;
                                        BigDecimal prodId = null;
                                        if (!purchasePriceHome.get(delivUnitId, supplierId,
                                                                   "SP", prodId,
                                                                   currentProdClsId,
                                                                   priceHolder, error))
                                            throw new IllogicException((String)
                                                error.value);
                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource1.equals("SP")) {
                                        BigDecimal customerId = Global.GLOBAL_ID;
                                        BigDecimal prodId = null;
                                        if (!salesPriceHome.get(delivUnitId,
                                                                customerId,
                                                                "SP", prodId,
                                                                currentProdClsId,
                                                                priceHolder,
                                                                error))
                                            throw new IllogicException((String)
                                                error.value);
                                        priceValue = (PriceValue)priceHolder.
                                            value;
                                    } else if (transferPriceSource1.equals("UC")) {
                                        if(!stockCostHome.getByUnit(delivUnitId, Global.GLOBAL_ID, currentProdClsId, unitCostHolder, error))
                                            throw new IllogicException((String)error.value);
                                        priceValue = new PriceValue();
                                        priceValue.unitPrice = (BigDecimal)unitCostHolder.value;
                                        priceValue.discountRate = BigDecimal.ONE;
                                        priceValue.finalPrice = (BigDecimal)unitCostHolder.value;
                                    } else if(transferPriceSource1.equals("TP")){
										  listHolder.value = new RecordSet[]{new TransientRecordSet(), null};
										  if(!productClassHome.get(currentProdClsId,listHolder,error))
                                              throw new IllogicException((String)error.value);
										  RecordSet prodClsRecSet = ((RecordSet[])listHolder.value)[0];
										  Record prodClsRec = prodClsRecSet.getRecord(0);
										  priceValue = new PriceValue();
										  priceValue.unitPrice = prodClsRec.getField("LST_PRICE").getNumber();
										  priceValue.discountRate = BigDecimal.ONE;
										  priceValue.finalPrice = priceValue.unitPrice;
                                        } else {
                                        // In the retail price fallback the receipt looks up the
                                        // price at the frozen warehouse, while the delivery note
                                        // used the delivery warehouse.
                                        if (!retailPriceHome.get(delivUnitId, frzWarehId,
                                                                 "PB",
                                                                 currentProdClsId,
                                                                 priceHolder, error))
                                            throw new IllogicException((String)error.value);
                                        priceValue = (PriceValue)priceHolder.value;
                                    }
                                    lastProdClsId = currentProdClsId;
									}

                                detailExAdtRec.copyFrom(cdoDtl.getRecord(i),
                                    null);
                                    detailExAdtRec.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
                                    detailExAdtRec.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                                    detailExAdtRec.getField("DISC_RATE").setNumber(priceValue.discountRate);
                                    detailExAdtRec.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                                    detailExAdtRec.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("TAX").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
                                    detailExAdtRec.getField("COST").setNumber(BigDecimal.ZERO);


		        					detailExAdtRec.getField("EXPD_QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                    detailExAdtRec.getField("QTY").setNumber(cdoDtl.getRecord(i).getField("QTY").getNumber());
                                    detailExAdtRec.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue()*detailExAdtRec.getField("QTY").getNumber().doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));

		        					detailExAdtRec.post();
				}
            			        DeltaRecordSet[] receiveInputList = new DeltaRecordSet[] {
        	                  new DeltaRecordSet(), new DeltaRecordSet(),
        	                  new DeltaRecordSet(), new DeltaRecordSet()};
            					RecordSetHelper.saveToDeltaRecordSet(headerExRec, receiveInputList[0]);
            					RecordSetHelper.saveToDeltaRecordSet(detailExRec, receiveInputList[1]);
            					RecordSetHelper.saveToDeltaRecordSet(adjExRec, receiveInputList[2]);
            					RecordSetHelper.saveToDeltaRecordSet(expandExRec, receiveInputList[3]);
        				  VariantHolder receiveOutputList = new VariantHolder();
        				  VariantHolder orderIdObject = new VariantHolder();
        				boolean hasPasskey1 = sysUserPaHome.hasPasskey();

        			      sysUserPaHome.grantPasskey();
        			      try {
        			            // The receipt id comes back in orderIdObject, which confirm and
        			            // receive then use; the delivery note used its output list
        			            // instead.
        			            if (!receiveNoteHome.add(null, receiveInputList,
   orderIdObject, receiveOutputList, error) ||
            			   !receiveNoteHome.confirm(orderIdObject.value, null, error))
                        			throw new Exception((String)error.value);


		        		       if (!receiveNoteHome.receive(orderIdObject.value, null, error))
		                          throw new Exception((String)error.value);
        			      } finally {
                                if (!hasPasskey1)
                               sysUserPaHome.revokePasskey();
        }
        	}

//        		判断CUO的签核状态,如果是SB,则重新开始配货

        	ns.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");
        	ns.setString("CUO_NUM", cuoNum);
        	rs = ns.executeQuery();
        	String cuoProgress = "";
        	// If no CUO row is found, cuoProgress stays empty and allocation is not restarted.
        	if(rs.next())cuoProgress=rs.getString("PROGRESS");

        	rs.close();

        	// Allocation for the customer order is restarted only when its progress is SB.
        	if (cuoProgress.equals("SB")) {
            CustomerOrderHome customerOrderHome = (CustomerOrderHome)WaiterFactory.
                getWaiter(CustomerOrderHome.class);
            if (!customerOrderHome.startAdmeasure(cuoNum, error))
                throw new Exception((String)error.value);
        	}

//        	更改CDO相关数据,重置
        	ns.prepare("UPDATE CDO SET RFS_KIND = :RFS_KIND, RFS_RSN = :RFS_RSN, RFS_DESC = :RFS_DESC, FRZ_WAREH_ID = :FRZ_WAREH_ID, PROGRESS = :PROGRESS WHERE CDO_NUM = :CDO_NUM ");
        	// Clearing the refusal and setting progress to CN puts the order back to a state that
        	// check accepts; FRZ_WAREH_ID is reset to UNKNOWN_ID, not to null.
        	ns.setString("RFS_KIND", null);
        	ns.setString("RFS_RSN", "");
        	ns.setString("RFS_DESC", null);
        	ns.setBigDecimal("FRZ_WAREH_ID", Global.UNKNOWN_ID);
        	ns.setString("PROGRESS", "CN");
        	ns.setString("CDO_NUM", cdoNum);
        	ns.executeUpdate();

//      	重新审核CDO,原来已承接的再重新承接
        	CustomerDeliveryOrderHome customerDeliveryOrderHome = (CustomerDeliveryOrderHome)WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class);

        	VariantHolder deliveryList = dataTemp;
            deliveryList.value = new TransientRecordSet[] {
            	new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
            };

            boolean hasPasskey = sysUserPaHome.hasPasskey();

            sysUserPaHome.grantPasskey();

            try {
                // The CDO is checked again under a passkey; it is undertaken again only when it
                // was UT before the reversal, and the progress read earlier is used because the
                // row was just reset to CN.
                if (!customerDeliveryOrderHome.check(cdoNum, null, error))
                    throw new Exception((String)error.value);

                if (progress.equals("UT")) {
                    if (!customerDeliveryOrderHome.undertake(cdoNum, null, error))
                        throw new Exception((String)error.value);
                }

            } finally {
                if (!hasPasskey) sysUserPaHome.revokePasskey();
            }
            ns.close();
            // Registered extensions run only after every step above has succeeded.
            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".reverseRefuse", key);

        	// With no data holder it only reports success; otherwise it reloads the order into
        	// data.
        	return data == null ? true : ((CustomerDeliveryOrderHome)WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).get(key, data, error);
        } catch (Exception e) {
            // Any failure is written into error and the transaction is marked for rollback, so no
            // partial reversal is committed.
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
	}
}
