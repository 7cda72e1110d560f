package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
	private class DeleteDetailAction extends AbstractAction {
  DeleteDetailAction() {
   super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
   putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
   putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_DELETE_LINE"));
  }
  public void actionPerformed(ActionEvent e) {
  	RecordSet uidRecordSet = null;
   boolean delete = true;
   if (!wireWorker.isIdle())
    return;

   if (closingFlag) {
   	if (JOptionPane.showConfirmDialog(CounterFrame.this,
     resourceBundle.getString("MSG_DELETE_DETAIL_PROMPT"),
     getTitle(),
     0,
     3) != 0) delete = false;
   }
   if (delete) {
    BigDecimal groupId = detailDataSet.getBigDecimal("GROUP_ID");
    ArrayList internalRows = new ArrayList();
    internalRows.add(new Long(detailDataSet.getInternalRow()));
    // A non-global group id means the line belongs to a promotion group, so every line of that
    // group, plus lines whose group matches the located promotion's PLCY_ID, is deleted together
    // instead of only the current line.
    if (groupId.compareTo(Global.GLOBAL_ID) != 0) {
     // A cloned view is walked so the cursor of detailDataSet stays on the selected row while the
     // group is scanned.
     DataSetView orderDetailView = detailDataSet.cloneDataSetView();
     // The current row is dropped and re-added by the scan, since it carries the same group id.
     internalRows.clear();
     for (int row = 0; row < orderDetailView.rowCount(); row++) {
      orderDetailView.goToRow(row);
      if (groupId.compareTo(orderDetailView.getBigDecimal("GROUP_ID")) == 0)
       internalRows.add(new Long(orderDetailView.getInternalRow()));
     }
     DataRow row_ = new DataRow(promotionDataSet2, "GROUP_ID");
     row_.setBigDecimal("GROUP_ID", groupId);
     if (promotionDataSet2.locate(row_, 32)) {
      for (int row = 0; row < orderDetailView.rowCount(); row++) {
       orderDetailView.goToRow(row);
       if (promotionDataSet2.getBigDecimal("PLCY_ID").compareTo(orderDetailView.getBigDecimal("GROUP_ID")) == 0) {
        long currentRow = orderDetailView.getInternalRow();
        // Guards against adding a row twice when it matched both the group id and the promotion's
        // PLCY_ID.
        if (!internalRows.contains(currentRow))
         internalRows.add(currentRow);
       }
      }
      // The promotion row is removed once its lines are collected, so it is not applied again to
      // the remaining lines.
      promotionDataSet2.deleteRow();
     }
    }
	   // Collects the unique-item records to release, before any detail row is deleted, because
	   // the match below needs each row's LINE_NUM and QTY.
	   if (uidAdopted || docUidEnabled) {
	   	uidRecordSet = new RecordSet(recordFormat);
	   	RecordSet selectedRecords = new RecordSet(recordFormat);
	    for (int i = 0; i < internalRows.size(); i++) {
	     detailDataSet.goToInternalRow(((Long) internalRows.get(i)).longValue());
	     BigDecimal p_dtlQty = detailDataSet.getBigDecimal("QTY");
	     if (BoolStr.getBoolean(detailDataSet.getString("UID_ADOPTED"))) {
	      BigDecimal uidDetailQty = BigDecimal.ZERO;
	
	      selectedRecords.clear();
	      uidDataSet.first();
	      DataRow row = new DataRow(uidDataSet);
	      while (uidDataSet.inBounds()) {
	       // Only unique-item rows on the same line with the same sign of quantity count, so sale
	       // and return entries on one line are kept apart.
	       if (uidDataSet.getBigDecimal("LINE_NUM").compareTo(
	         detailDataSet.getBigDecimal("LINE_NUM")) == 0
	         && p_dtlQty.signum() == uidDataSet.getBigDecimal("QTY")
	           .signum()) {
		        Record record = selectedRecords.append();
		        uidDataSet.getDataRow(row);
		        DataSetHelper.saveRowToRecord(row, record);
		        record.post();
		        uidDetailQty = uidDetailQty.add(uidDataSet.getBigDecimal("QTY"));
	       }
	       uidDataSet.next();
	      }
	      // When the unique-item quantities add up exactly to the line quantity, all of them are
	      // released without asking; otherwise the user picks which ones in the dialog.
	      if (uidDetailQty.compareTo(p_dtlQty) == 0) {
       try {
        RecordSetHelper.loadFromRecordSet(uidRecordSet, selectedRecords);
	 		   } catch (InterruptedException ex) {
	 		   }
	      }else {
	      	HashMap initData = new HashMap();
	        initData.put("KEYPAD_ENABLED", keypadEnabled);
	        RecordSet ret = RetailUIDDeleteDialog.delete(CounterFrame.this,initData,
	                                                selectedRecords, detailDataSet.getBigDecimal("QTY").intValue(), 
	                                                detailDataSet.getBigDecimal("QTY").intValue());
	       // Cancelling the dialog aborts the whole delete; nothing has been removed yet at this
	       // point.
	       if (ret == null) return;
	       try {
		        RecordSetHelper.appendFromRecordSet(uidRecordSet,ret);
		    	} catch (InterruptedException ex) {
		        ex.printStackTrace(); 
		    	}
	      }
	     } 
	    } 
	   }
	   
    // Line numbers are kept so the linked rows in detailSet can be removed after the detail rows
    // are gone.
    ArrayList lineNumList = new ArrayList();
    for (int i = 0; i < internalRows.size(); i++) {
     detailDataSet.goToInternalRow(((Long)internalRows.get(i)).longValue());
     lineNumList.add(detailDataSet.getBigDecimal("LINE_NUM"));
     // Return-against-sale and booking modes need promotion bookkeeping; other modes just drop the
     // row.
     if (returnRadio2.isSelected()||bookingRadio.isSelected()) {
      // A PS-mode line gives its quantity back to the promotion's CUR_PS_QTY before it is deleted.
      if(detailDataSet.getString("RT_MODE").equals("PS")){
       DataRow row = new DataRow(promotionDataSet2, "PLCY_ID");
       row.setBigDecimal("PLCY_ID", detailDataSet.getBigDecimal("GROUP_ID"));
       if (promotionDataSet2.locate(row, 32)) {
        promotionDataSet2.setBigDecimal("CUR_PS_QTY", promotionDataSet2.getBigDecimal("CUR_PS_QTY").subtract(detailDataSet.getBigDecimal("QTY")));
       }
       detailDataSet.deleteRow();
      } else {
      	// Without a source sale bill the line is first zeroed and discounts recomputed, then
      	// removed and recomputed again, so promotions that depended on it are recalculated against
      	// the remaining lines.
      	if (masterDataSet.isNull("SL_RLB_NUM")) {
      		detailDataSet.setBigDecimal("QTY", BigDecimal.ZERO);
        detailDataSet.setBigDecimal("VAL", BigDecimal.ZERO);
        detailDataSet.post();
        // Channel order matters: SP applies VIP rates before promotions, WP applies them after.
        if (channelType.equals("CM")) {
         buildProductGroups();
         applyPromotionDiscounts();
        }else if (channelType.equals("SP")) {
         buildProductGroups();
         applyVipDiscountRates(false);
         applyPromotionDiscounts();
        }else if (channelType.equals("WP")) {
         buildProductGroups();
         applyPromotionDiscounts();
         applyVipDiscountRates(false);
        }
        // The recalculation moves the cursor, so the row is found again by its internal row id
        // before deletion.
        detailDataSet.goToInternalRow(((Long)internalRows.get(i)).longValue());
        detailDataSet.deleteRow();
	 				// Repricing runs only while lines remain; on an empty set there is nothing to
	 				// reprice.
	 				if(!detailDataSet.isEmpty()){
	        resetRowPrices();
	        if (channelType.equals("CM")) {
	         buildProductGroups();
	         applyPromotionDiscounts();
	        } else if (channelType.equals("SP")) {
	         buildProductGroups();
	         applyVipDiscountRates(false);
	         applyPromotionDiscounts();
	        }else if (channelType.equals("WP")) {
	         buildProductGroups();
	         applyPromotionDiscounts();
					 applyVipDiscountRates(false);   
				  }
	        expandPromotionLines();
      	}
      	}else {
      		detailDataSet.deleteRow();
      	}
      }
      refreshDescription();
     }else if (returnRadio.isSelected()||deliveryRadio.isSelected()||cashRadio.isSelected()) {
      detailDataSet.deleteRow();
     }
    } 
    for (Iterator iter = lineNumList.iterator(); iter.hasNext();) {
     BigDecimal p_lineNum = (BigDecimal)iter.next();
     DataRow row = new DataRow(detailSet, new String[] {"LINE_NUM"});
     row.setBigDecimal("LINE_NUM", p_lineNum);
     detailSet.first();
     // Loops because a line number can have several rows in detailSet; first() resets the search
     // start.
     while (detailSet.locate(row, 32)) {
      detailSet.deleteRow();
     }
    }	
    if(uidRecordSet!=null){
    	DataRow row = new DataRow(uidDataSet, "PROD_UID");
      for (int i = 0; i < uidRecordSet.recordCount(); i++) {
       row.setString("PROD_UID", uidRecordSet.getRecord(i)
       .getField("PROD_UID").getString());
       // A released unique item is removed when its whole quantity goes, otherwise only the
       // released part is subtracted, e.g. 3 held minus 1 released leaves 2.
       if (uidDataSet.locate(row, 32)) {
       	if(uidDataSet.getBigDecimal("QTY").compareTo(uidRecordSet.getRecord(i)
	         .getField("QTY").getNumber())==0){
          uidDataSet.deleteRow();
       	}else{
       	 uidDataSet.setBigDecimal("QTY",uidDataSet.getBigDecimal("QTY").subtract(uidRecordSet.getRecord(i)
	         .getField("QTY").getNumber()));
         uidDataSet.post();
       	}
       }
      }
    }
    recalcTotals();
    runInlets("deleteDetail");
    refreshActionStates();
    refreshCustomerDisplay();             
   }
  }
 }
 private class DeliveringAction extends AbstractAction {

  DeliveringAction() {
   super(DataModel.getDefault().getCaption("BOOK_DELIVER"), null);
   putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BOOK_DELIVER"));
  }

  /**
   * Loads a booking bill chosen by the user and fills the detail with its deliverable lines.
   */
  public void actionPerformed(ActionEvent e) {
   if (!wireWorker.isIdle())
    return;

   // Keeps the radio button and the menu item in step whichever one fired.
   if (e.getSource() == deliveryRadio) {
    deliveringRadioMenuItem.setSelected(deliveryRadio.isSelected());
   }
   else
    if (e.getSource() == deliveringRadioMenuItem) {
     deliveryRadio.setSelected(deliveringRadioMenuItem.isSelected());
    }

   RecordSet bookDtls = null;
   // The do-while(false) lets a cancelled selection leave early with break and still reach the
   // trailing refresh steps.
   do {
    VariantHolder v = new VariantHolder();

    // Selects executed, unreversed, effective booking bills of this shop that are not yet linked
    // to another booking.
    ConditionTree juncTree = new ConditionTree();
    juncTree.setRoot(new ConditionJointNode("AND"));

    ConditionLeafNode juncNode = new ConditionLeafNode("SHOP_ID",
      1, "=");
    juncNode.setNumber(shopId);
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("RLB_KIND", 22, "=");
    juncNode.setString("B");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("PROGRESS", 22, "=");
    juncNode.setString("EX");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("REVERSED", 22, "=");
    juncNode.setString("F");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("IS_REV", 22, "=");
    juncNode.setString("F");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
    juncNode.setString("T");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    juncNode = new ConditionLeafNode("BK_RLB_NUM", 22, "ISN");
    juncTree.addChildLast(juncTree.getRoot(), juncNode);

    HashMap initData = new HashMap();
    initData.put("KEYPAD_ENABLED", keypadEnabled);
    initData.put("DFLT_SHOP_ID", shopId);
    initData.put("SHOP_RANGE", "S");

    RecordSet ret = RetailBillSelectDialog.select(CounterFrame.this, initData,
                                                  juncTree, false, true);
    // On cancel the frame returns to the radio of the current bill type, so delivery mode is not
    // left selected without a bill.
    if (ret == null) {
      if (billType.equals("SL")) {
        returnRadio2.doClick();
      } else if (billType.equals("RT")) {
        returnRadio.doClick();
      } else if (billType.equals("BK")) {
        bookingRadio.doClick();
      } else if (billType.equals("UB")) {
        cashRadio.doClick();
      }
      break;
    }
    String billNumStr = (String) ret.getRecord(0).getField("RLB_NUM").
        getString();
    try {
      RetailBill local = (RetailBill) new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(
          RetailBill.class);
      VariantHolder h = new VariantHolder();
   	  RecordSet	billWholeRs = new TransientRecordSet();
   	  RecordSet	billDetailRs = new TransientRecordSet();
   	  // The service fills slot 0 with the bill header and slot 4 with its detail lines; the other
   	  // slots are not requested.
   	  h.value = new RecordSet[] { billWholeRs, null, null, null, billDetailRs };
      Object[] objs = new Object[] {
        shopId, billNumStr};
      if (!local.get(objs, h, v)) {
                throw new Exception( (String) v.value);
              }
      Record masterDataRecord = ( (RecordSet[]) h.value)[0].getRecord(0);
      bookDtls = ( (RecordSet[]) h.value)[4];
      BigDecimal	shopId_ = masterDataRecord.getField("SHOP_ID").getNumber();
      String rlbKind = masterDataRecord.getField("RLB_KIND").
          getString();
      String reversed = masterDataRecord.getField("REVERSED").
          getString();
      String isRev = masterDataRecord.getField("IS_REV").getString();
      String effective = masterDataRecord.getField("EFFECTIVE").
          getString();
      BigDecimal custId = masterDataRecord.getField("CUST_ID").isNull() ? null :
          ( (RecordSet[]) h.value)[0].getRecord(0).getField("CUST_ID").getNumber();
      BigDecimal custOwnerId = masterDataRecord.getField("CUST_OWNER_ID").isNull()
          ? null : ( (RecordSet[]) h.value)[0].getRecord(0).getField(
          "CUST_OWNER_ID").getNumber();
      String cardNum = masterDataRecord.getField("CARD_NUM").isNull() ? null :
          ( (RecordSet[]) h.value)[0].getRecord(0).getField("CARD_NUM").getString();
      // The bill is rechecked against the selection rules, and anything outside them is reported
      // as an unknown bill.
      if (shopId_.compareTo(shopId) != 0
      	|| !rlbKind.equals("B")
          || BoolStr.getBoolean(reversed) ||
          BoolStr.getBoolean(isRev) || !BoolStr.getBoolean(effective)) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"), new Object[] {DataModel.getDefault().getCaption("RLB"),
                          billNumStr}));
      }
      BigDecimal ttlPayVal = masterDataRecord.getField("TTL_PAY_VAL").
          getNumber();
      advancePayVal = getEffectiveDeposit(billNumStr,ttlPayVal);

      h.value = new TransientRecordSet();
      if (!local.listDeliverable(
          objs, h, v)) {
                throw new Exception( (String) v.value);
              }
      deliverableItems = ( (RecordSet) h.value);

      masterDataSet.setString("CARD_NUM", cardNum);
      masterDataSet.setBigDecimal("CUST_ID", custId);
      masterDataSet.setBigDecimal("CUST_OWNER_ID", custOwnerId);
      if (custId != null && custOwnerId != null) {
        loadCustomer();
      }
      masterDataSet.setString("BK_RLB_NUM", billNumStr);
      masterDataSet.setBigDecimal("ADV_PAY_VAL", advancePayVal);
      // Existing lines are discarded; the delivery replaces the whole detail.
      detailDataSet.empty();
      for (int i = 0; i < deliverableItems.recordCount(); i++) {
        Record deliverableItemMasterRec = deliverableItems.getRecord(i);
        detailDataSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(detailDataSet, deliverableItemMasterRec,
                                        true);
        detailDataSet.setBigDecimal(
            "VIP_DISC_RATE",
            deliverableItemMasterRec.getField("DISC_RATE").getNumber());
       		detailDataSet.setBigDecimal("SGL_DISC_RATE",
		                                deliverableItemMasterRec.getField(
		                            "DISC_RATE").getNumber());
		 		detailDataSet.setBigDecimal("WHL_DISC_RATE",
		                            deliverableItemMasterRec.getField("DISC_RATE").
		                            getNumber());
        // Line values are computed from the rates, then VAL is overwritten with the booked value
        // so the delivery keeps the amount agreed at booking.
        calculateLineValues();
        detailDataSet.setBigDecimal("VAL", deliverableItemMasterRec.getField("VAL").
                                    getNumber());
       	// Seller rows of the booking are copied only for lines that have a seller, and are
       	// re-keyed to the new line number.
       	if (!detailDataSet.isNull("SELLER_ID")) {
       		for(int j=0;j<bookDtls.recordCount();j++) {
       			Record listRecord = bookDtls.getRecord(j);
       			if(listRecord.getField("LINE_NUM").getNumber().compareTo(deliverableItemMasterRec.getField("LINE_NUM").getNumber())==0){
        			detailSet.insertRow(false);
			        DataSetHelper.loadRowFromRecord(detailSet,listRecord);
							detailSet.setBigDecimal("LINE_NUM",detailDataSet.getBigDecimal("LINE_NUM"));
			        detailSet.post();
       			}
       		}
       	}
      }
      recalcTotals();
    }
    catch (Exception ex) {
    	// Clearing billNumStr marks failure so the finally block restores the radio of the current
    	// bill type.
    	billNumStr = null;
      throw new RuntimeException(ex.getMessage());
    }finally { 	
      if (billNumStr == null){
      	if (billType.equals("SL")) {
      	 returnRadio2.doClick();
      	} else if (billType.equals("RT")) {
		    returnRadio.doClick();
		   } else if (billType.equals("BK")) {
		    bookingRadio.doClick();
		   } else if (billType.equals("UB")) {
		    cashRadio.doClick();
		   }
      }
    }
   }
   while (false);
   // Delivery turns off the apply and auto-print options.
   if(deliveryRadio.isSelected()){
   	applyCheckBox.setSelected(false);
   	autoPrintCheckBox.setSelected(false);
   }
   runInlets("delivering");
   refreshActionStates();
   focusFirstEnabled();
 }
 }

 private StorageDataSet uidDataSet;
 private StorageDataSet detailSet;
 private StorageDataSet detailDataSet;
 private StorageDataSet masterDataSet;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private BigDecimal shopId;
 private boolean uidAdopted = true;
 private boolean locAdopted = true;
 private boolean editable = true;
 private boolean docUidEnabled = true;
	private boolean ready = true;
	private String currentKey;
 private PatternedCodeTable codeTable = null;
 private String channelType;
 private String currentMode;
 private boolean keypadEnabled = false;
 private boolean closingFlag = false;
 private RecordSet lineSet;
 private String billType = "SL";
 private BigDecimal advancePayVal;

 private RecordSet deliverableItems = null;

 private RecordFormat recordFormat = new RecordFormat("@");

 private long timeOffset = 0L;
 
 private ArrayList<String> keyList = new ArrayList<String>();
 
 private JLabel counterLabel;
 private JRadioButtonMenuItem deliveringRadioMenuItem;
 private StorageDataSet promotionDataSet2;
 private JRadioButton cashRadio;
 private JRadioButton deliveryRadio;
 private JRadioButton bookingRadio;
 private JMenuItem menuItem;
 private JLabel infoLabel;
 private JTextField inputField;
 private JCheckBox autoPrintCheckBox;
 private JCheckBox applyCheckBox;
 private JRadioButton returnRadio;
 private JRadioButton returnRadio2;
 private JButton actionButton;

 private static ResourceBundle resourceBundle = ResourceBundle
  .getBundle("" + CounterFrame.class.getPackage().getName() + ".Res");
}
