package com.jalratro.crosslink.sales.fair.client;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.sales.fair.intf.SalesFairOrderList;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class SalesFairOrderListFrame extends SingleDataSetFrame {

  private Record currentProductRecord = null;

  private JCheckBox bxiCheck;  

  private JButton actionButton;  
  private boolean alternateMode = false;  
  private TdDataSet alternateDataSet;


  private boolean allowMissingPrice = false;
  private String tfrNum = "";
  private String priceType = "";
  private String currencyCode = null ;  
  private BigDecimal defaultTaxRate;
  private PriceValue priceValue = null;
  private PriceValue marketPriceValue = null;  
  
  

  
  /**
   * Fills the price columns of the current row, reusing the cached sales and retail prices while
   * their lookup keys are unchanged.
   */
  private void applyPrices(DataSet ds) throws Exception{
	  BigDecimal vendeeId = ds.getBigDecimal("VENDEE_ID");
	  BigDecimal    vendorId = ds.getBigDecimal("VENDER_ID");
	  BigDecimal    docUnitId = ds.getBigDecimal("DOC_UNIT_ID");
	  String        currencyId = "FT";
	  // A null warehouse becomes Global.GLOBAL_ID, so both the cache comparison and the retail
	  // lookup get a non-null key.
	  BigDecimal    delivWarehId = ds.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID : ds.getBigDecimal("DELIV_WAREH_ID");
	  BigDecimal    prodClsId =ds.getBigDecimal("PROD_CLS_ID");
	  VariantHolder excHolder = new VariantHolder();  
	  
	  // Sales price is looked up again only when the vendee, currency or product class changed
	  if (! (vendeeId.equals(lastUnitQty)) || !currencyId.equals(this.currencyCode) ||
	      ! (prodClsId.equals(this.lastProdClsId)) || this.priceValue == null) {
	    
	    // For price type "TP", the list price of the current product is used as both unit and
	    // final price, with a tax rate of zero. If no product record is set, both prices are zero.
	    if (this.priceType.equals("TP")) {
	      this.priceValue = new PriceValue();
	      this.priceValue.unitPrice = currentProductRecord != null ? currentProductRecord.
	          getField("LST_PRICE").getNumber() : BigDecimal.ZERO;
	      this.priceValue.finalPrice = currentProductRecord != null ? currentProductRecord.
	          getField("LST_PRICE").getNumber() : BigDecimal.ZERO;
	      this.priceValue.taxRate = BigDecimal.ZERO;
	      // Clearing the market price here forces the retail lookup below to run for this row.
	      this.marketPriceValue = null;
	    }
	    else {
	      SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().
	          getSession()).newStub(SalesPrice.class);
	      VariantHolder sphTaxRate = new VariantHolder();
	      sphTaxRate.value = new PriceValue();
	      if (!salesPrice.get(vendorId,vendeeId, currencyId, null, prodClsId, sphTaxRate, excHolder)) {
	        // When no sales price is found, this throws with the server message unless missing
	        // prices are allowed. Otherwise the row gets a zero price, a discount rate of one and
	        // the default tax rate.
	        if (!this.allowMissingPrice) {
	          throw new Exception( (String) excHolder.value);
	        }
	        
	        ( (PriceValue) sphTaxRate.value).prodClsId = prodClsId;
	        ( (PriceValue) sphTaxRate.value).unitPrice = BigDecimal.ZERO;
	        ( (PriceValue) sphTaxRate.value).discountRate = BigDecimal.ONE;
	        ( (PriceValue) sphTaxRate.value).finalPrice = BigDecimal.ZERO;
	        ( (PriceValue) sphTaxRate.value).taxRate = this.defaultTaxRate;
	      }
	      this.priceValue = (PriceValue) sphTaxRate.value;
	    }
	  }
	  
	  // The retail price is fetched again when the warehouse or product class changed, or when no
	  // market price is cached.
	  if (!delivWarehId.equals(this.lastDelivWarehId) || !prodClsId.equals(this.lastProdClsId) ||
	      this.marketPriceValue == null) {
	    VariantHolder rphTaxRate = new VariantHolder();
	    rphTaxRate.value = new PriceValue();
	    RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().
	        getSession()).newStub(RetailPrice.class);
	    if (retailPrice.get(docUnitId,
	                        delivWarehId, "PB",
	                        prodClsId, rphTaxRate, excHolder)) {
	      this.marketPriceValue = (PriceValue) rphTaxRate.value;
	    }
	    else {
	      this.marketPriceValue = null;
	    }
	  }


	  // These updates must stay after both lookup checks, because those checks compare against the
	  // previous row's values, including lastProdClsId.
	  this.lastUnitQty = vendeeId;
	  this.lastDelivWarehId = delivWarehId;
	  this.currencyCode = currencyId;

	  this.lastProdClsId = prodClsId;

	  ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
	  ds.setBigDecimal("DISC_RATE", priceValue.discountRate);
	  ds.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
	  // When no retail price was found, MK_UNIT_PRICE keeps whatever value the row already had.
	  if (marketPriceValue != null) {
		  ds.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice);
	  }	 
	  ds.setBigDecimal("TAX_RATE",priceValue.taxRate);
	  

	  
  }
  
  

  private BigDecimal lastUnitQty = null;
  private BigDecimal lastDelivWarehId = null;

  private BigDecimal lastProdClsId = null;
  
  
  
  
  
  

  
  
  
  
  @Override
protected Object flushEntity(Object cursorPK) throws Exception {
    DeltaRecordSet drs = new DeltaRecordSet();
    // In alternate mode the alternate data set is saved instead of the main one.
    DataSetHelper.saveToDeltaRecordSet( (alternateMode ? alternateDataSet : dataSet), drs);
    VariantHolder exc = new VariantHolder();

    SalesFairOrderList serverPart = (SalesFairOrderList) new RMIProxy(Consumer.getDefaultConsumer().
      getSession()).newStub(SalesFairOrderList.class);
	HashMap params = new HashMap();
	// The checkbox state is sent to the server as a BoolStr string.
	params.put("BXI_ENABLED", BoolStr.getString(bxiCheck.isSelected()));
	
	VariantHolder tfrNumHolder = new VariantHolder();
	// A failed flush raises RemoteException with the server message. On success this always
	// returns null.
	if (!serverPart.flush(tfrNum,params, drs, tfrNumHolder, exc)) {
	    throw new RemoteException( (String) exc.value);
	  }
    return null;
  }
  
}
