package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * 收银台
 */
public class CounterFrame extends FunctionFrame {
    private StorageDataSet billHeaderSet;
    private StorageDataSet detailSet;
    private StorageDataSet detailDataSet;
    private StorageDataSet masterDataSet;
    
    private JPanel mainPanel;
    private JRadioButton cashRadio;
    private JRadioButton deliveryRadio;
    private JRadioButton bookingRadio;
    private JCheckBox sellerLockedCheckBox;
    private JRadioButtonMenuItem returnMenuItem;
    private JRadioButtonMenuItem sellingMenuItem;
    private JMenuItem menuItem;
    private JMenuItem cancelMenuItem;
    private JdbButton searchButton;
    private JdbTextField sellerField;
    private JLabel infoLabel;
    private JCheckBox autoPrintCheckBox;
    private JCheckBox applyCheckBox;
    private JCheckBox printCheckBox;
    private JRadioButton returnRadio;
    private JRadioButton sellingRadio;
    private JButton actionButton;
    private JMenuItem customerMenuItem;
    private JCheckBox customerCheckBox;
    /** 可视的<code>WireWorker</code> */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private BigDecimal shopId;
    /** 会计期间 */
    private Date fsclDate;
    /** 单据日期 */
    private Date createDate;
    private boolean editable = true;
    private boolean allowAnySlNum = true;
    
    private boolean allowMissingPrice = false;
    
    private boolean ready = true;
    private String currentKey;
    private PatternedCodeTable codeTable = null;
    
    private String currentMode;

    /** 按键板已启用 */
    private boolean keypadEnabled = false;
    
    private boolean deviceReadyFlag = false;
    
    private boolean billReverseAutoPrint = true;
    private String billReverseExplanation;
    
    private boolean defaultGifting = true;
    
    private boolean allLocked = true;
    
    private boolean retailBillGeneratedPrompt = false;
    private boolean autoFocusFlag = true;
    
    private String billType = "SL";
    
    /** 可退明细商品 */
    private RecordSet deliverableItems = null;
    
    /** 格式的实例 */
    private RecordFormat recordFormat = new RecordFormat("@");
    
    private ArrayList<String> keyList = new ArrayList<String>();
    
    private String exchangeCode;
    
    /** 用户权限表代码 */
    private String rateCode;
    
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(CounterFrame.class.getPackage().getName()
                    + ".Res");
    
    private class ReturningAction extends AbstractAction {
        ReturningAction() {
            super(DataModel.getDefault().getCaption("RETURN") ,null);
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("RETURN"));
        }

        public void actionPerformed(ActionEvent e) {
            // Ignores the click while a background call is still running, so a second bill load or
            // reverse cannot start over an unfinished one.
            if(!wireWorker.isIdle()) return;
            boolean rs = true;
            // When autoFocusFlag is false, switching to return needs a second user to sign in and
            // pass the rights check under rateCode; otherwise the frame goes back to selling.
            if(!autoFocusFlag) {
                VariantHolder edHolder = new VariantHolder();
                Record userRecord = null;
                if((userRecord = SysUserValidateDialog.validate(CounterFrame.this)) != null) {
                    BigDecimal iUserId = userRecord.getField("USER_ID")
                    .getNumber();
                    BigDecimal iOwnerId = userRecord.getField("OWNER_ID")
                    .getNumber();
                    if(!SysUserPaHelper.validate(new BigDecimal[] {iUserId, iOwnerId}, rateCode,Global.UNKNOWN_ID , edHolder))
                        rs = false;
                }else
                    rs = false;

                if(!rs) {
                    // The switch back to selling is queued with invokeLater so it runs after this
                    // handler has unwound through the exception below; clicking now would re-enter
                    // the action handlers in the middle of this event.
                    SwingUtilities.invokeLater(
                                new Runnable() {
                                    public void run() {
                                        sellingRadio.doClick();
                                    }
                                }
                            );
                    // The exception carries the rights-check message. It stays null when the
                    // sign-in dialog was cancelled, because edHolder is only filled by
                    // SysUserPaHelper.validate.
                    throw new RuntimeException(
                            (String) edHolder.value);
                }
            }
            // Keeps the toolbar radio button and the menu item in step, whichever of the two fired
            // the event.
            if(e.getSource() == returnRadio) {
                returnMenuItem.setSelected(returnRadio.isSelected());
            } else if(e.getSource() == returnMenuItem) {
                returnRadio.setSelected(returnMenuItem.isSelected());
            }

            // A source sale is only picked while the current bill has no RLB_NUM, which means it
            // has not been saved yet.
            if((editable || deviceReadyFlag)
                    && masterDataSet.isNull("RLB_NUM")) {
                // The picker only lists bills of kind "S" that are effective, not reversed, and
                // not themselves reversals. The same four rules are checked again on the loaded
                // header further down.
                ConditionTree keyTree = new ConditionTree();
                keyTree.setRoot(new ConditionJointNode("AND"));
                ConditionLeafNode keyLeaf = new ConditionLeafNode(
                        "RLB_KIND", 22, "=");
                keyLeaf.setString("S");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                keyLeaf = new ConditionLeafNode("REVERSED",
                        22, "=");
                keyLeaf.setString("F");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                keyLeaf = new ConditionLeafNode("IS_REV",
                        22, "=");
                keyLeaf.setString("F");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                keyLeaf = new ConditionLeafNode("EFFECTIVE",
                        22, "=");
                keyLeaf.setString("T");
                keyTree.addChildLast(keyTree.getRoot(), keyLeaf);


                // When allowAnySlNum is false, the list is narrowed to bills with a null
                // SL_RLB_NUM. A return can then only use a sale that does not itself point back to
                // another sale.
                if(!allowAnySlNum) {
                    keyLeaf = new ConditionLeafNode("SL_RLB_NUM",
                            22, "ISN");
                    keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
                }

                HashMap argMap = new HashMap();
                argMap.put("KEYPAD_ENABLED", keypadEnabled);
                argMap.put("DFLT_SHOP_ID", shopId);
                argMap.put("SHOP_RANGE", exchangeCode);

                RecordSet dlgRs = RetailBillSelectDialog.select(
                        CounterFrame.this, argMap, keyTree, false, true);

                if(dlgRs != null) {
                    String tmpRlbNum = dlgRs.getRecord(0)
                            .getField("RLB_NUM").getString();
                    try {
                        VariantHolder edHolder = new VariantHolder();
                        RetailBill promotion = (RetailBill) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(RetailBill.class);
                        VariantHolder rsHolder = new VariantHolder();
                        // get expects a five-slot array. Only slot 0 (the header) and slot 4 (the
                        // lines) are filled here and read afterwards.
                        RecordSet[] rsa = new RecordSet[5];
                        rsa[0] = new TransientRecordSet();
                        rsa[4] = new TransientRecordSet();
                        rsHolder.value = rsa;
                        Object[] idArray = new Object[] {
                                dlgRs.getRecord(0).getField("SHOP_ID").getNumber(),
                                tmpRlbNum};
                        if(!promotion.get(
                                idArray,
                                rsHolder,edHolder))
                            throw new Exception((String) edHolder.value);
                        else {
                            // The header is taken as record 0 with no count check, so this relies
                            // on get succeeding only when the bill exists.
                            Record hdrRecord = ((RecordSet[]) rsHolder.value)[0]
                            .getRecord(0);
                            RecordSet lineRecordSet = ((RecordSet[]) rsHolder.value)[4];
                            BigDecimal shopBigDecimal = hdrRecord.getField("SHOP_ID")
                            .getNumber();
                            String rlbKindString = hdrRecord.getField(
                                    "RLB_KIND").getString();
                            String reversedString = hdrRecord.getField(
                                    "REVERSED").getString();
                            String isRevString = hdrRecord.getField("IS_REV")
                            .getString();
                            String effectiveString = hdrRecord.getField(
                                    "EFFECTIVE").getString();
                            String relatedBillString = hdrRecord.getField(
                                    "BK_RLB_NUM").getString();
                            BigDecimal custIdBigDecimal = hdrRecord.getField(
                                    "CUST_ID").isNull() ? null : hdrRecord
                                    .getField("CUST_ID").getNumber();
                            BigDecimal custOwnerIdBigDecimal = hdrRecord
                            .getField("CUST_OWNER_ID").isNull() ? null
                                    : hdrRecord.getField("CUST_OWNER_ID")
                                    .getNumber();
                            String cardNumString = hdrRecord.getField("CARD_NUM")
                            .isNull() ? null : hdrRecord.getField("CARD_NUM")
                                    .getString();
                            
                            if(custIdBigDecimal != null) {
                                customerMenuItem.setSelected(true);
                                customerCheckBox.setSelected(true);
                            }
                            else {
                                customerMenuItem.setSelected(false);
                                customerCheckBox.setSelected(false);
                            }
                            
                            // With exchangeCode "S" the only check is that the bill belongs to
                            // this shop. With any other code the shop does not matter, but the
                            // header must meet the same kind, reversed and effective rules as the
                            // picker. A null exchangeCode throws here.
                            if(exchangeCode.equals("S")?
                                    shopBigDecimal.compareTo(shopId) != 0
                            :!(rlbKindString.equals("S")
                                    && !BoolStr.getBoolean(reversedString) 
                                    && !BoolStr.getBoolean(isRevString) 
                                    && BoolStr.getBoolean(effectiveString)))
                                throw new Exception(
                                        MessageFormat.format(
                                                DataModel.getDefault().getSentence(
                                                        "MSG_INVALID_OBJECT"),
                                                        new Object[] {
                                                    DataModel
                                                    .getDefault()
                                                    .getCaption("RLB"),
                                                    tmpRlbNum }));

                            // The holder is reused for the returnable lines, and its value is
                            // replaced so nothing is left over from get.
                            rsHolder.value = new TransientRecordSet();
                            if(!promotion.listReturnable(
                                    idArray,
                                    rsHolder, edHolder))
                                throw new Exception((String) edHolder.value);

                            // The returnable items stay in a field, so the later edits of this
                            // return can be checked against them.
                            deliverableItems = (RecordSet) rsHolder.value;
                            
                            masterDataSet.setBigDecimal("SL_SHOP_ID", shopBigDecimal);
                            masterDataSet.setString("SL_RLB_NUM", tmpRlbNum);
                            // BK_RLB_NUM is copied only when it is non-empty, so an empty value
                            // never overwrites what the master row already holds.
                            if(relatedBillString.length()>0) masterDataSet.setString("BK_RLB_NUM", relatedBillString);
                            masterDataSet.setString("CARD_NUM", cardNumString);
                            masterDataSet.setBigDecimal("CUST_ID", custIdBigDecimal);
                            masterDataSet.setBigDecimal("CUST_OWNER_ID", custOwnerIdBigDecimal);
                            
                            // The customer is loaded only when both id parts are present. A bill
                            // with a CUST_ID but no owner keeps the id but shows no customer
                            // details.
                            if(custIdBigDecimal != null && custOwnerIdBigDecimal != null)
                                loadCustomer();
                            
                            // Both detail sets are cleared first, so lines from any earlier pick
                            // are not mixed into this return.
                            detailDataSet.empty();
                            detailSet.empty();
                            for(int i=0; i < deliverableItems.recordCount(); i++) {
                                Record item = deliverableItems.getRecord(i);
                                detailDataSet.insertRow(false);
                                DataSetHelper.loadRowFromRecord(detailDataSet, item, true);
                                // The source line's single DISC_RATE fills all three discount-rate
                                // columns, so the recalculation repeats the original discount.
                                detailDataSet.setBigDecimal("VIP_DISC_RATE", item.getField("DISC_RATE").getNumber());
                                detailDataSet.setBigDecimal("SGL_DISC_RATE", item.getField("DISC_RATE").getNumber());
                                detailDataSet.setBigDecimal("WHL_DISC_RATE", item.getField("DISC_RATE").getNumber());
                                // VAL is written after calculateLineValues so the stored line
                                // value from the sale wins over the recalculated one. For example,
                                // with a recalculated 99.99 and a stored 100.00, the line keeps
                                // 100.00.
                                calculateLineValues();
                                detailDataSet.setBigDecimal("VAL", item.getField("VAL").getNumber());
                                
                                // Seller split rows are copied only for lines that have a seller.
                                // They are matched to the line by LINE_NUM, and each copied row is
                                // given this line's LINE_NUM again.
                                if(! detailDataSet.isNull("SELLER_ID")) {
                                    for (int j = 0; j < lineRecordSet.recordCount(); j++) {
                                        if(lineRecordSet.getRecord(j).getField("LINE_NUM").getNumber().compareTo(item.getField("LINE_NUM").getNumber())==0) {
                                            detailSet.insertRow(false);
                                            DataSetHelper.loadRowFromRecord(detailSet, lineRecordSet.getRecord(j));
                                            detailSet.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
                                            detailSet.post();
                                        }
                                    }
                                }
                            }
                            recalcTotals();
                        }
                    } catch(Exception exception) {
                        // A null tmpRlbNum tells the finally block that loading failed. It must be
                        // cleared before the exception is rethrown.
                        tmpRlbNum = null;
                        throw new RuntimeException(exception.getMessage());
                    } finally {
                        // 失败时切回原来的单据类型
                        if(tmpRlbNum == null) {
                            // Puts back the bill type that was active before, by clicking its
                            // button so that button's own action runs. An unknown billType leaves
                            // the return selection as it is.
                            if(billType.equals("SL"))
                                sellingRadio.doClick();
                            else if(billType.equals("DL"))
                                deliveryRadio.doClick();
                            else if(billType.equals("BK"))
                                bookingRadio.doClick();
                            else if(billType.equals("UB"))
                                cashRadio.doClick();
                        }
                    }
                } else if(editable) {
                    if(billType.equals("SL"))
                        sellingRadio.doClick();
                    else if(billType.equals("DL"))
                        deliveryRadio.doClick();
                    else if(billType.equals("BK"))
                        bookingRadio.doClick();
                    else if(billType.equals("UB"))
                        cashRadio.doClick();
                }
            }
            // A return never keeps the gift or auto-print options switched on.
            if(returnRadio.isSelected()) {
                applyCheckBox.setSelected(false);
                autoPrintCheckBox.setSelected(false);
            }
            runInlets("returning");
            refreshActionStates();
            focusFirstEnabled();
        };
    }
    
    private class ReverseAction extends AbstractAction {
        ReverseAction() {
            super(DataModel.getDefault().getCaption("REVERSE"),null);
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("REVERSE"));
        }

        public void actionPerformed(ActionEvent e) {
            if(!wireWorker.isIdle()) return;
            BigDecimal rlbShopBigDecimal = null;
            String rlbNumString = null;
            String remarksString = null;
            ConditionTree keyTree = new ConditionTree();
            keyTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode keyLeaf = new ConditionLeafNode("FSCL_DATE",
                    11, "=");
            keyLeaf.setDate(fsclDate);
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            keyLeaf = new ConditionLeafNode("EFFECTIVE",
                    22, "=");
            keyLeaf.setString("T");
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            keyLeaf = new ConditionLeafNode("REVERSED",
                    22, "=");
            keyLeaf.setString("F");
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            keyLeaf = new ConditionLeafNode("IS_REV",
                    22, "=");
            keyLeaf.setString("F");
            keyTree.addChildLast(keyTree.getRoot(), keyLeaf);
            // With explanation "I" the reversal is picked from a plain bill list for this shop.
            // Any other value opens the reverse dialog, which can also return remarks.
            if(billReverseExplanation.equalsIgnoreCase("I")) {
                HashMap argMap = new HashMap();
                argMap.put("KEYPAD_ENABLED", keypadEnabled);
                argMap.put("DFLT_SHOP_ID", shopId);
                argMap.put("SHOP_RANGE", "S");

                RecordSet rs = RetailBillSelectDialog.select(
                        CounterFrame.this, argMap, keyTree, false, false);
                if(rs != null) {
                    rlbShopBigDecimal = rs.getRecord(0).getField(
                            "SHOP_ID").getNumber();
                    rlbNumString = rs.getRecord(0).getField("RLB_NUM")
                    .getString();
                }
            } else {
                HashMap argMap = new HashMap();
                argMap.put("SHOP_ID", shopId);
                argMap.put("DOC_DATE", createDate);
                argMap.put("FSCL_DATE", fsclDate);
                argMap.put("BOUND", keyTree);
                argMap.put("KEYPAD_ENABLED", keypadEnabled);

                HashMap rsMap = RetailBillReverseDialog.show(CounterFrame.this,
                        null, argMap);
                if(rsMap != null) {
                    rlbShopBigDecimal = (BigDecimal) rsMap.get("SHOP_ID");
                    rlbNumString = (String) rsMap.get("RLB_NUM");
                    remarksString = (String) rsMap.get("REMARKS");
                }
            }
            // Nothing was picked, so the frame goes back to selling.
            if(rlbShopBigDecimal == null || rlbNumString == null) {
                sellingRadio.doClick();
                return;
            }
            
            // These final copies are what the worker code reads, since it runs after this method
            // has returned.
            final String reasonString = remarksString;
            final BigDecimal relatedShopBigDecimal = rlbShopBigDecimal;
            final String relatedRlbNumString = rlbNumString;

            wireWorker.setWorker(new WireWorker.Worker() {
                // Runs in the background through wireWorker. It fails with the server message, or
                // returns the result key and any alert text.
                public Object work() throws java.lang.Throwable {
                    RetailBill promotion = (RetailBill) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailBill.class);
                    VariantHolder edHolder = new VariantHolder();
                    VariantHolder resultHolder = new VariantHolder();
                    HashMap argMap = new HashMap();

                    // Empty remarks are left out of the arguments.
                    if(reasonString != null && reasonString.length() > 0)
                        argMap.put("REMARKS", reasonString);

                    if(!promotion.reverse(new Object[] { relatedShopBigDecimal,
                           relatedRlbNumString}, argMap, null, resultHolder,
                                    edHolder))
                        throw new Exception((String) edHolder.value);
                    else
                        return new Object[]{resultHolder.value, edHolder.value};
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object variant) {
                    // The hook clears itself first so that later jobs on the shared worker do not
                    // run this code again.
                    wireWorker.setHook(null);
                    Object resultKey = ((Object[]) variant)[0];
                    String alertMsg = (String) ((Object[]) variant)[1];
                    
                    runInlets("reverse");
                    if(retailBillGeneratedPrompt)
                        JOptionPane.showMessageDialog(
                                CounterFrame.this,
                                (alertMsg != null && alertMsg.length() > 0) ? alertMsg
                                        : MessageFormat
                                                .format(
                                                        resourceBundle
                                                                .getString("MSG_RLB_GENERATED_PROMPT"),
                                                        new Object[] { ((Object[]) resultKey)[1] }),
                                getTitle(), 1);
                    
                    // The generated bill is printed only when auto-print after reverse is set and
                    // the print box is ticked.
                    if(billReverseAutoPrint && printCheckBox.isSelected()) {
                        loadBill((String) ((Object[]) resultKey)[1]);
                    }

                    resetOrder();
                }
            });
            wireWorker.start();
        }
    }
    
    private class SellerLockedCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The seller lock affects the field only while canReturn() is false.
            if(!canReturn()) {
                sellerField
                        .setEditable(!sellerLockedCheckBox.isSelected());
                searchButton.setEnabled(!sellerLockedCheckBox.isSelected());
            }
        }
    }
    
    private class SellerNumInputFieldFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent e) {
            sellerField.selectAll();
        }
    }
    
    private class SellingAction extends AbstractAction {
        SellingAction() {
            super(DataModel.getDefault().getCaption("SELL"),null);
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SELL"));
        }

        public void actionPerformed(ActionEvent e) {
            if(!wireWorker.isIdle()) return;
            if(e.getSource() == sellingRadio)
                sellingMenuItem.setSelected(sellingRadio.isSelected());
            else if(e.getSource() == sellingMenuItem) {
                sellingRadio.setSelected(sellingMenuItem.isSelected());
            }
            // Leaving booking mode clears BKS_MODE on every line, then returns to the first row.
            if(billType.equals("BK")
                    && detailDataSet.rowCount() > 0) {
                detailDataSet.first();
                for (int i = 0; i < detailDataSet.rowCount(); i++) {
                    detailDataSet.setAssignedNull("BKS_MODE");
                    detailDataSet.next();
                }
                detailDataSet.goToRow(0);
            }
            // Selling mode puts the gift and auto-print options back to their configured defaults.
            applyCheckBox.setSelected(defaultGifting);
            autoPrintCheckBox.setSelected(allLocked);
            runInlets("selling");
            refreshActionStates();
        };
    }
    
    /** 结算 */
    private class SettleAction extends AbstractAction {
        private RecordSet prevSet = null;
        private RecordSet lastSet = null;
        
        SettleAction() {
            super(DataModel.getDefault().getCaption("SETTLE"),null);
            putValue(Action.SMALL_ICON,new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/crosslink/retail/counter/client/resources/buttons/settle.png")));
            putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("SETTLE"));
        }

    }
}
