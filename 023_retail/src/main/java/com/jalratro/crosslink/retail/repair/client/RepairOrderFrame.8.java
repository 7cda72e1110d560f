package com.jalratro.crosslink.retail.repair.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.retail.counter.client.RetailBillFrame;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import javax.swing.JLabel;

public class RepairOrderFrame extends MasterDetailFrame {

  private JLabel statusLabel;

  private JdbTextField trblTypeField;

  private JdbTextField regWarehField;

  private JdbTextField stlWarehField;

  private JdbTextField remarkField;

  // Guards against re-entering the product code validation while it updates the row
  private boolean productCodeUpdating = false;

  private Record productRecord = null;

  private Record troubleTypeRecord = null;

  private Record customerRecord;

  private Record regWarehRecord;

  private Record rtWarehRecord;
  
  private String defaultRegWarehNum;

  private Record stlWarehRecord;

  private StorageDataSet operationFlowDataSet;

  public Record rlbRecord;

  private RecordSet rlbDetailSet = null;

  private class MasterDataSetRegWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;
      if ((result = SysOwnerUnitSelectDialog.
           select(RepairOrderFrame.this,
                  dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
		  		  "REPAIR_ORDER_ADD")
           )
         != null) {
        regWarehRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);

        variant.setString(regWarehRecord.getField("UNIT_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetRegWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
        // An empty entry is stored as an assigned null and the dependent id and name are cleared
        // with it.
        if (newVariant.getString().length() == 0) {
          newVariant.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("REG_WAREH_ID");
          dataSet.setAssignedNull("REG_WAREH_NAME");

        }
        else {
          // The record chosen in the dialog is reused only when its UNIT_NUM matches the new
          // value; otherwise the warehouse is resolved within the UNIT_ID of the current row.
          if (regWarehRecord == null || !regWarehRecord.getField("UNIT_NUM").
              getString().equals(newVariant.getString())) {
            VariantHolder values = new VariantHolder();
            values.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   newVariant.toString(), "WH", true,
                                   RepairOrderFrame.this, values, message)) {
              throw new Exception( (String) message.value);
            }
            else {
              regWarehRecord = ( (RecordSet) values.value).getRecord(0);
              newVariant.setString(regWarehRecord.getField("UNIT_NUM").getString());
            }
          }
          catch (Exception e){
            // Any lookup failure is rethrown as a data-aware error tied to this column and field,
            // so the message is shown against the input and the value is rejected.
            throw new DataAwareException(1004, e.getMessage(), column, regWarehField);
          }
        }
        dataSet.setBigDecimal("REG_WAREH_ID",
                              regWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("REG_WAREH_NAME",
                          regWarehRecord.getField("UNIT_NAME").getString());
        // For repair kind "C" the return warehouse is copied from the registration warehouse, so
        // changing the registration warehouse overwrites any return warehouse chosen before.
        boolean isCMS = (masterDataSet.getString("REP_KIND").equals("C"));
        if (isCMS) {
          dataSet.setBigDecimal("RT_WAREH_ID",
        		  regWarehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("RT_WAREH_NUM",
        		  regWarehRecord.getField("UNIT_NUM").getString());
          dataSet.setString("RT_WAREH_NAME",
        		  regWarehRecord.getField("UNIT_NAME").getString());
        }
        // Cleared so a later edit of this column never reuses a record resolved for an earlier row
        // or value.
        regWarehRecord = null;
        
      }
    }
  }

  private class MasterDataSetTrblTypeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;
      if ( (result = (new TroubleTypeFrame()).
            select(RepairOrderFrame.this, true, false))
          != null) {
        troubleTypeRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(troubleTypeRecord.getField("TRBL_TYPE").getString());
        // TRBL_TYPE is written here as well as returned, so the column already holds the picked
        // type before validation runs.
        dataSet.setString("TRBL_TYPE", troubleTypeRecord.getField("TRBL_TYPE").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetTrblTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception, DataSetException {
      if (newVariant.getString().length() == 0) {
        newVariant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("TRBL_TYPE");
        dataSet.setAssignedNull("TRBL_NAME");
      }
      else {
        if (troubleTypeRecord == null ||
            !troubleTypeRecord.getField("TRBL_TYPE").
            getString().equals(newVariant.getString())) {
          VariantHolder values = new VariantHolder();
          values.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          // The stub is created only when the cached record does not match, so picking from the
          // dialog needs no remote call.
          TroubleType stub = (TroubleType) (new RMIProxy(Consumer.
              getDefaultConsumer().getSession())).newStub(TroubleType.class);
        try {
          if (!stub.get( (String) newVariant.getString(),
                        values, message)) {
            throw new Exception( (String) message.value);
          }
          else {
            troubleTypeRecord = ( (RecordSet) values.value).getRecord(0);
          }
        }
        catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, trblTypeField);
        }
        }
        dataSet.setString("TRBL_TYPE",
                          troubleTypeRecord.getField("TRBL_TYPE").getString());
        dataSet.setString("TRBL_NAME",
                          troubleTypeRecord.getField("TRBL_NAME").getString());
        // Cleared after use so the next typed value is always checked against the server.
        troubleTypeRecord = null;
      }
    }
  }

  private class MasterDataSetStlWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;
      // Settlement warehouses are chosen within the logged-in owner (OWNER_ID), not the UNIT_ID of
      // the row as for the registration warehouse.
      if ((result = SysOwnerUnitSelectDialog.
           select(RepairOrderFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                  "WH", null, false, true, "REPAIR_ORDER_VIEW")
           )
         != null) {
        stlWarehRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(stlWarehRecord.getField("UNIT_NUM").getString());
        return variant;
      }
      return null;
    }
  }
  private class MasterDataSetStlWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
        if (newVariant.getString().length() == 0) {
          newVariant.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("STL_WAREH_ID");
          dataSet.setAssignedNull("STL_WAREH_NAME");

        }
        else {
          if (stlWarehRecord == null || !stlWarehRecord.getField("UNIT_NUM").
              getString().equals(newVariant.getString())) {
            VariantHolder values = new VariantHolder();
            values.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            
            try {
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().
                                   getEnv("OWNER_ID"),
                                   newVariant.toString(), "WH", true,
                                   RepairOrderFrame.this, values, message)) {
              throw new Exception( (String) message.value);
            }
            else {
              stlWarehRecord = ( (RecordSet) values.value).getRecord(0);
              newVariant.setString(stlWarehRecord.getField("UNIT_NUM").getString());
            }
            }
            catch (Exception e) {
            	throw new DataAwareException(1004, e.getMessage(), column, stlWarehField);
            }
        }
        dataSet.setBigDecimal("STL_WAREH_ID",
                              stlWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("STL_WAREH_NAME",
                          stlWarehRecord.getField("UNIT_NAME").getString());
        stlWarehRecord = null;
      }
    }
  }

  private class MasterDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;
      if ( (result = (ProductSelectDialog.
                      select(RepairOrderFrame.this, null, false, false)))
          != null) {
        productRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(productRecord.getField("PROD_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception {
      String prodCode = newVariant.getString();


      // Setting REP_PROD_ID and PROD_NAME below can re-trigger this validator; while the flag is
      // set the nested call returns at once, so the lookup and field writes run only once per
      // edit.
      if (productCodeUpdating) {
        return;
      }
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("REP_PROD_ID");
      }
      else {
    	// The price is applied from the raw typed code before the product is resolved, so it runs
    	// even when the lookup below then throws.
    	applyProductPrice(prodCode, dataSet);
        // A record picked in the dialog is reused only while its PROD_CODE still equals the
        // entered text; any other text forces a lookup by number.
        if (productRecord == null ||
            !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder values = new VariantHolder();
          values.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true, RepairOrderFrame.this,
                                         values, message)) {
            throw new Exception( (String) message.value);
          }
          else {
            productRecord = ( (RecordSet) values.value).getRecord(0);
            // The value is replaced with the code returned by the lookup, so the stored code is
            // the one on the product record rather than the text as typed.
            newVariant.setString(productRecord.getField("PROD_CODE").getString());
          }
        }
        // The flag is set only around the dependent writes and cleared in finally, so a failing
        // write cannot leave later product edits permanently skipped.
        productCodeUpdating = true;
        try {
          dataSet.setBigDecimal("REP_PROD_ID",
                                productRecord.getField("PROD_ID").getNumber());

          dataSet.setString("PROD_NAME",
                            productRecord.getField("PROD_NAME").getString());
        }
        finally {
          productCodeUpdating = false;
        }
        // The cache is cleared after every successful validation, so the next edit without the
        // dialog always looks the product up again.
        productRecord = null;
      }

    }
  }

  private class MasterDataSetCustNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;
      if ( (result = (CustomerSelectDialog.
                      select(RepairOrderFrame.this, null, false, false)))
          != null) {
        customerRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(customerRecord.getField("CUST_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetRepKindColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Kind "C" resets IS_CMS to "F"; any other kind clears the return warehouse number, advance
      // payment, card, customer and delivery fields, so switching kind discards them.
      boolean isCMS = (masterDataSet.getString("REP_KIND").equals("C"));
      if (isCMS) {
        masterDataSet.setString("IS_CMS", "F");
      }
      else {
        masterDataSet.setAssignedNull("RT_WAREH_NUM");
        masterDataSet.setAssignedNull("PAID_IN_ADV");
        masterDataSet.setAssignedNull("CARD_NUM");
        masterDataSet.setAssignedNull("CUST_NUM");
        masterDataSet.setAssignedNull("CUST_NAME");
        masterDataSet.setAssignedNull("CUST_TEL_NUM");
        masterDataSet.setAssignedNull("DELIV_PSTD");
        masterDataSet.setAssignedNull("DELIV_PVN");
        masterDataSet.setAssignedNull("DELIV_CTY");
        masterDataSet.setAssignedNull("DELIV_DIST");
        masterDataSet.setAssignedNull("DELIV_ADDR");
      }
      // The status display is refreshed after every kind change.
      showRowStatus();
    }
  }

  private class MasterDataSetRtWarehNumColumnCustomEditListener
  implements ColumnCustomEditListener {
	public Variant customEdit(DataSet dataSet, Column column) {
	RecordSet result;
     
	// With a hierarchy id on the row the return warehouse is picked from that hierarchy, otherwise
	// from the warehouses of the owner.
	String unitHierId = dataSet.getString("UNIT_HIER_ID");
	if (unitHierId.length() > 0) {
	result = SysHierarchyUnitSelectDialog.select(RepairOrderFrame.this,
	                                             (BigDecimal) Consumer.
	getDefaultConsumer().getEnv("OWNER_ID"),
	unitHierId, new String[] {"PT", "SH"},
	new String[] {"SH"}, false);
	}
	else {
	result = SysOwnerUnitSelectDialog.
	select(RepairOrderFrame.this,
	       (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
	"WH", null, false, true, "REPAIR_ORDER_VIEW");
	}
	if (result != null) {
	rtWarehRecord = result.getRecord(0);
	Variant variant = new Variant(Variant.STRING);
	variant.setString(rtWarehRecord.getField("UNIT_NUM").getString());
	return variant;
	}
	return null;
	}
}

private class MasterDataSetRtWarehNumColumnChangeListener
  extends ColumnChangeAdapter {
public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
  if (newVariant.getString().length() == 0) {
    newVariant.setNull(Variant.ASSIGNED_NULL);
    dataSet.setAssignedNull("RT_WAREH_ID");
    dataSet.setAssignedNull("RT_WAREH_NAME");
  }
  else {
    if (rtWarehRecord == null || !rtWarehRecord.getField("UNIT_NUM").
        getString().equals(newVariant.getString())) {
      VariantHolder values = new VariantHolder();
      values.value = new TransientRecordSet();
      VariantHolder message = new VariantHolder();
  try {
    if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().
                           getEnv("OWNER_ID"),
                           newVariant.toString(), "WH", true,
                           RepairOrderFrame.this, values, message)) {
      throw new Exception((String) message.value);
    }
    else {
      rtWarehRecord = ((RecordSet) values.value).getRecord(0);
      newVariant.setString(rtWarehRecord.getField("UNIT_NUM").getString());
    }
  }
  catch (Exception e){
  // The error is attached to remarkField, not to a return-warehouse field.
  throw new DataAwareException(1004, e.getMessage(), column, remarkField);
  }
}
dataSet.setBigDecimal("RT_WAREH_ID",
                      rtWarehRecord.getField("UNIT_ID").getNumber());
dataSet.setString("RT_WAREH_NAME",
                  rtWarehRecord.getField("UNIT_NAME").getString());
rtWarehRecord = null;

}
}
}

  private class MasterDataSetRlbNumColumnCustomEditListener
  implements ColumnCustomEditListener {
public Variant customEdit(DataSet dataSet, Column column) {
// The retail bill picker is limited by an AND of four conditions: shop equals RT_WAREH_ID of the
// row, PROGRESS "EX", REVERSED "F" and IS_REV "F".
ConditionTree tree = new ConditionTree();
tree.setRoot(new ConditionJointNode("AND"));
ConditionLeafNode nodeUnit = new ConditionLeafNode("SHOP_ID", 1,
		 "=");
// When RT_WAREH_ID is still empty, the shop condition compares against that empty value.
nodeUnit.setNumber(masterDataSet.getBigDecimal("RT_WAREH_ID"));
tree.addChildLast(tree.getRoot(), nodeUnit);
ConditionLeafNode leaf2 = new ConditionLeafNode("PROGRESS", 22,
                                                "=");
leaf2.setString("EX");
tree.addChildLast(tree.getRoot(), leaf2);
ConditionLeafNode leaf3 = new ConditionLeafNode("REVERSED", 22,
		 "=");
leaf3.setString("F");
tree.addChildLast(tree.getRoot(), leaf3);
ConditionLeafNode leaf4 = new ConditionLeafNode("IS_REV", 22,
"=");
leaf4.setString("F");
tree.addChildLast(tree.getRoot(), leaf4);

RecordSet result;
if ( (result = (new RetailBillFrame()).
    		select(RepairOrderFrame.this, tree, false))
   != null) {
  rlbRecord = result.getRecord(0);
  Variant variant = new Variant(Variant.STRING);
  variant.setString(rlbRecord.getField("RLB_NUM").getString());
  return variant;
}
return null;
}
}

private class MasterDataSetRlbNumColumnChangeListener
extends ColumnChangeAdapter {
public void validate(DataSet dataSet, Column column, Variant newVariant) throws DataException, RemoteException, Exception {
if (newVariant.getString().length() == 0) {
	newVariant.setNull(Variant.ASSIGNED_NULL);
}
else {
// The lookup is keyed by return warehouse plus bill number, so the return warehouse should be set
// before the bill number.
BigDecimal shopId = masterDataSet.getBigDecimal("RT_WAREH_ID");
	  if (rlbRecord == null || !rlbRecord.getField("RLB_NUM").
		     getString().equals(newVariant.getString())) {
RetailBill stub = (RetailBill) (new RMIProxy(Consumer.
getDefaultConsumer().getSession())).newStub(RetailBill.class);
VariantHolder result = new VariantHolder();
  // Three result sets are prepared for the call; only the first (header) and second (details, kept
  // in rlbDetailSet) are read.
  result.value = new TransientRecordSet[] {new TransientRecordSet(),
			 new TransientRecordSet(),
			 new TransientRecordSet()};
VariantHolder message = new VariantHolder();
Object[] params = new Object[] {shopId, newVariant.getString()};
try {
if (!stub.get((Object[])params,
		              result, message)) {
	throw new Exception((String) message.value);
}
else {
	rlbRecord = ( (RecordSet[]) result.value)[0].getRecord(0);
	rlbDetailSet = ( (RecordSet[]) result.value)[1];
}
  }
catch (Exception e){
	throw new DataAwareException(1004, e.getMessage(), column, listTable);
}
}
// Cleared after validation, so rlbRecord holds a picked or fetched bill only between the dialog or
// lookup and this point.
rlbRecord = null;
  }

// Any change of the bill number, empty included, clears the repair product id, code and name, so a
// product must be chosen again afterwards.
masterDataSet.setAssignedNull("REP_PROD_ID");
masterDataSet.setAssignedNull("PROD_CODE");
masterDataSet.setAssignedNull("PROD_NAME");

}
}


  private class OperationFlowTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Double-click navigation works only when the row cannot be modified, so it does not
      // interfere with editing.
      if (canModifyRow()) {
        return;
      }
      if (e.getClickCount() >= 2) {
        if (operationFlowDataSet.getRowCount() > 0) {
          // Values are trimmed, so a number that holds only blanks counts as empty and nothing
          // opens.
          String refDocNum = operationFlowDataSet.getString("REL_DOC_NUM").trim();
          if (refDocNum.length() > 0) {
            String docCode = operationFlowDataSet.getString("REL_DOC_TYPE").trim();
            // Only related documents of type "RTO" or "RTI" are opened, keyed by their unit id and
            // document number; other types are ignored.
            if (docCode.equals("RTO") || docCode.equals("RTI")) {
              DocHelper.showByKey(RepairOrderFrame.this,
                                  docCode,
                                  new Object[] {
                                  operationFlowDataSet.getBigDecimal("REL_DOC_UNIT_ID"),
                                  operationFlowDataSet.getString("REL_DOC_NUM")});
            }
          }
        }
      }

    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      // A new order belongs to the logged-in owner and starts with IS_CMS and URGENT set to "F".
      dataSet.setBigDecimal("UNIT_ID",
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
      dataSet.setString("IS_CMS", "F");
      dataSet.setString("URGENT", "F");
      
      // A default registration warehouse is filled in only when one is configured;
      // defaultRegWarehNum must not be null here or this throws.
      if (!defaultRegWarehNum.equals(""))
    	  dataSet.setString("REG_WAREH_NUM", defaultRegWarehNum);
    }

  }

}
