package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.Readme;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("serial")
public class CounterFrame extends FunctionFrame {
    private StorageDataSet uidDataSet;
    private StorageDataSet detailSet;
    private StorageDataSet detailDataSet;
    private StorageDataSet masterDataSet;
    private StorageDataSet rlbTppDataSet;
    private StorageDataSet attributeDataSet;
    private JRadioButton cashRadio;
    private JRadioButtonMenuItem bookingMenuItem;
    private JRadioButton bookingRadio;
    private JdbTextField bkRlbNumField;
    private JCheckBox counterCheck;
    private JMenuItem menuItem;
    private JPanel bksModePanel;
    private JLabel infoLabel;
    private JdbButton cardButton;
    private JdbTextField counterField;
    private JTextField inputField;
    private JCheckBox autoPrintCheckBox;
    private JCheckBox applyCheckBox;
    private JButton actionButton;
    private JPanel bodyPanel;
    private StorageDataSet promotionDataSet2;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private BigDecimal shopId;
    private boolean locAdopted = true;
    private boolean editable = true;
    private boolean ready = true;
    private String currentKey;
    private PatternedCodeTable codeTable = null;
    private boolean brandEnabled = false;
    private boolean allowFlag;
    private String barcodeText;
    private String authCode;
    private boolean keypadEnabled = false;
    private boolean defaultGifting = true;
    private boolean allLocked = true;

    private String billType = "SL";

    private RecordFormat recordFormat = new RecordFormat("@");

    private String brandGradeMap = null;
    // Activation code -> policy data returned on validation
    private HashMap<String, Object[][]> activatedCodes = new HashMap<String, Object[][]>();
    private long timeOffset = 0;

    private ArrayList<Component> componentList = new ArrayList<Component>();
    private boolean printerOkFlag = false;

    private ArrayList<String> keyList = new ArrayList<String>();
    private ArrayList<String> bksModeList = new ArrayList<String>();

    private Record currentOrder = null;

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CounterFrame.class.getPackage().getName() + ".Res");

    private class ActivatePolicyAction extends AbstractAction {
        ActivatePolicyAction() {
            super(resourceBundle.getString("ACT_ACTIVATE_POLICY"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_ACTIVATE_POLICY"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("KEYPAD_ENABLED", keypadEnabled);
            String s = RetailPromotionPolicyActivateDialog.activate(CounterFrame.this, params);
            if (s != null && s.length() > 0) {
                // A code that is already activated is neither revalidated nor fetched again. A
                // newly validated code is stored with the policy data from the server, and the
                // list is then refreshed so rows needing it pass the filter.
                if (!activatedCodes.containsKey(s)) {
                    RetailPromotionPolicy retailPromotionPolicy = (RetailPromotionPolicy) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailPromotionPolicy.class);
                    VariantHolder dataHolder = new VariantHolder();
                    VariantHolder reasonHolder = new VariantHolder();
                    // Both a false result and a remote failure are rethrown unchecked, carrying
                    // only the message. The code is then not stored, and the focus step below is
                    // not reached.
                    try {
                        if (!retailPromotionPolicy.validateActivateCode(s, dataHolder, reasonHolder)) {
                            throw new Exception((String) reasonHolder.value);
                        }
                    } catch (Exception ee) {
                        throw new RuntimeException(ee.getMessage());
                    }
                    activatedCodes.put(s, (Object[][]) dataHolder.value);
                    refreshActivatedPolicies();
                }
            }
            focusFirstEnabled();
        }
    }

    private class AvlTppDataSetRowFilterListener implements RowFilterListener {
        @Override
        public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
            // When printerOkFlag is set, every row passes and all later activation, time, scope
            // and grade checks are skipped.
            if (printerOkFlag) {
                rowFilterResponse.add();
                return;
            }
            // Policies that require activation /////////////////////////////////
            String actFml = readRow.getString("ACT_FML");
            // An empty or null ACT_FML means the policy needs no activation. "*" passes only when
            // findGroupKey returns a key for this retailer and TPP_NUM. Any other value must match
            // a code already stored in activatedCodes.
            if (actFml != null && actFml.length() > 0) {
                boolean validFlag = false;
                if (!actFml.equals("*")) {
                    if (activatedCodes.containsKey(actFml)) {
                        validFlag = true;
                    }
                } else {
                    String groupFml = findGroupKey(readRow.getBigDecimal("RETAILER_ID"), readRow.getString("TPP_NUM"));
                    if (groupFml != null) {
                        validFlag = true;
                    }
                }
                if (!validFlag) {
                    rowFilterResponse.ignore();
                    return;
                }
            }

            // "#" stays the grade when brandGradeMap is null or has no entry for this brand. The
            // map is read as "brand:grade;brand:grade", and entries without exactly one colon are
            // skipped. The first match wins, and a blank BRAND_ID is looked up as "*". For
            // example, with "A:G1;*:G2", a row with no brand gets G2.
            String brandGradeId = "#";
            if (brandGradeMap != null) {
                String brandId = readRow.getString("BRAND_ID");
                if (brandId == null || brandId.length() == 0) {
                    brandId = "*";
                }
                for (String s : brandGradeMap.split(";")) {
                    String[] a = s.split(":");
                    if (a.length == 2 && a[0].equals(brandId)) {
                        brandGradeId = a[1];
                        break;
                    }
                }
            }

            // Valid time-span /////////////////////////////////////////////////
            Date now = new Date(new Date().getTime() - timeOffset);
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            // Time-of-day check only: both sides are formatted as HHmmss strings, so a zero-padded
            // lexical compare orders them correctly. A row is dropped when FROM_TIME is still
            // ahead of now or TO_TIME is already past; e.g. FROM 093000 vs now 081500 compares
            // greater, so the row is ignored. A null bound leaves that side open.
            if (!readRow.isNull("FROM_TIME") && sdf.format(readRow.getTime("FROM_TIME")).compareTo(sdf.format(now)) > 0 || !readRow.isNull("TO_TIME")
                    && sdf.format(readRow.getTime("TO_TIME")).compareTo(sdf.format(now)) < 0) {
                rowFilterResponse.ignore();
                return;
            }

            // Valid subject-scope and subject-limit ///////////////////////////
            if (!readRow.getString("CUST_SCP").equals("B")
                    && (!readRow.getString("CUST_SCP").equals("C") || !masterDataSet.isNull("CUST_ID"))
                    && (!readRow.getString("CUST_SCP").equals("V") || masterDataSet.isNull("CUST_ID")
                            || readRow.getString("CUST_LMT").equals("G")
                                    && (brandEnabled && allowFlag ? !brandGradeId.equals(readRow.getString("CUST_GRD"))
                                            : !masterDataSet.getString("CUST_GRD").equals(readRow.getString("CUST_GRD")))
                            || readRow.getString("CUST_LMT").equals("I") && !validateCustomerPolicy(masterDataSet.getBigDecimal("CUST_ID"),
                                    masterDataSet.getBigDecimal("CUST_OWNER_ID"), readRow.getBigDecimal("RETAILER_ID"), readRow.getString("TPP_NUM")))) {
                rowFilterResponse.ignore();
                return;
            }

            // Excluded customer grades ////////////////////////////////////////
            if (barcodeText.length() > 0 && !masterDataSet.isNull("CUST_ID")
                    && (brandEnabled && allowFlag && barcodeText.indexOf(brandGradeId + ';') >= 0 || (!brandEnabled || !allowFlag)
                            && barcodeText.indexOf(masterDataSet.getString("CUST_GRD") + ';') >= 0)) {
                rowFilterResponse.ignore();
                return;
            }

            rowFilterResponse.add();
        }
    }

    private class BkRlbNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            // A double-click with a number present opens the booking document keyed by shop and
            // that number.
            if (evt.getClickCount() >= 2 && bkRlbNumField.getText().length() > 0) {
                Object[] key = new Object[]
                        { shopId, bkRlbNumField.getText() };
                DocHelper.showByKey(CounterFrame.this, "RLB", key);
            }
        }
    }

    private class BksModeInputActionListner implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The mode panel shows only when locations are adopted, cash is not selected, and
            // either booking is off or booking is on with "ST" among the modes. The XOR avoids
            // calling setVisible when nothing changes.
            boolean on = locAdopted && !cashRadio.isSelected() && (!bookingRadio.isSelected() || bookingRadio.isSelected() && bksModeList.contains("ST"));
            if (bksModePanel.isVisible() ^ on) {
                bksModePanel.setVisible(on);
            }
        }
    }

    private class BookingAction extends AbstractAction {
        BookingAction() {
            super(DataModel.getDefault().getCaption("BOOK"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BOOK"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // The radio and the menu item share this action, so whichever fired is copied to the
            // other to keep both selections the same.
            if (e.getSource() == bookingRadio) {
                bookingMenuItem.setSelected(bookingRadio.isSelected());
            } else if (e.getSource() == bookingMenuItem) {
                bookingRadio.setSelected(bookingMenuItem.isSelected());
            }

            // On a sale with lines, every line loses its location and takes the first configured
            // mode, or null when none is configured. The cursor is walked from the first row and
            // then put back on row 0.
            if (billType.equals("SL") && detailDataSet.rowCount() > 0) {
                String bksModeId = null;
                if (bksModeList.size() > 0) {
                    bksModeId = bksModeList.get(0);
                }
                detailDataSet.first();
                for (int i = 0; i < detailDataSet.rowCount(); i++) {
                    detailDataSet.setAssignedNull("LOC_ID");
                    detailDataSet.setAssignedNull("LOC_NUM");
                    detailDataSet.setString("BKS_MODE", bksModeId);
                    detailDataSet.next();
                }
                detailDataSet.goToRow(0);
            }

            applyCheckBox.setSelected(defaultGifting);
            autoPrintCheckBox.setSelected(allLocked);
            runInlets("booking");
            refreshActionStates();
        }
    }

    private class BusinessStatusAction extends AbstractAction {
        BusinessStatusAction() {
            super(DataModel.getDefault().getCaption("BUSINESS"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BUSINESS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Starts from the selected radio, or index 0 when none is selected. All entries are
            // cast to JRadioButton, so componentList must hold only radios.
            int froIdx = 0;
            for (int i = 0; i < componentList.size(); i++) {
                if (((JRadioButton) componentList.get(i)).isSelected()) {
                    froIdx = i;
                    break;
                }
            }

            // Find the nearest enabled radio.
            for (int i = froIdx + 1;; i++) {
                if (i >= componentList.size()) {
                    i = 0;
                }
                if (((JRadioButton) componentList.get(i)).isEnabled()) {
                    if (froIdx != i) {
                        ((JRadioButton) componentList.get(i)).doClick();
                    }
                    break;
                }
            }
        }
    }

    private class ClearCustomerAction extends AbstractAction {
        ClearCustomerAction() {
            super(resourceBundle.getString("ACT_CLEAR_CUSTOMER"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_CLEAR_CUSTOMER"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Confirmation is asked only when lines exist, and an empty sale clears at once.
            if (detailDataSet.getRowCount() <= 0 || JOptionPane.showConfirmDialog(CounterFrame.this, resourceBundle.getString("MSG_CLEAR_CUSTOMER_PROMPT"),
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                RecordSet detailRst = null;
                RecordSet uidRst = null;
                // The lines are saved and cleared before the customer fields are nulled, then
                // reloaded afterwards so prices and promotions are rebuilt without a customer.
                // When there are no lines, nothing is reloaded.
                if (detailDataSet.getRowCount() > 0) {
                    detailRst = new RecordSet();
                    DataSetHelper.saveToRecordSet(detailDataSet, detailRst, true, null);

                    uidRst = new RecordSet();
                    DataSetHelper.saveToRecordSet(detailSet, uidRst, true, null);

                    detailDataSet.deleteAllRows();
                    detailSet.deleteAllRows();
                }
                rlbTppDataSet.deleteAllRows();

                attributeDataSet.deleteAllRows();

                masterDataSet.setAssignedNull("CARD_NUM");
                masterDataSet.setAssignedNull("CUST_ID");
                masterDataSet.setAssignedNull("CUST_OWNER_ID");
                masterDataSet.setAssignedNull("REL_CUST_TYPE");
                masterDataSet.setAssignedNull("REL_CUST_TYPE_DESC");
                masterDataSet.setAssignedNull("REL_VIP_DISC_RATE");
                masterDataSet.setAssignedNull("REL_VIP_DISC_MODE");

                loadCustomer();

                if (detailRst != null) {
                    reloadLines(detailRst, uidRst, true);
                }

                recalcTotals();
                runInlets("clearCustomer");

                refreshActionStates();
                refreshCustomerDisplay();
            }
        }
    }

    private class ClearDetailAction extends AbstractAction {

        ClearDetailAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            putValue(SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            detailDataSet.deleteAllRows();
            detailSet.deleteAllRows();
            rlbTppDataSet.deleteAllRows();
            uidDataSet.deleteAllRows();
            promotionDataSet2.empty();
            recalcTotals();

            runInlets("clearDetail");

            refreshActionStates();
            bodyPanel.setVisible(false);
            refreshCustomerDisplay();
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            putValue(SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class CopyrightLabelMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            UIHelper.openWebsite(Readme.PRODUCT_WEBSITE);
        }
    }

    private class CounterLockedCheckItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // The lock checkbox drives these fields only when the frame is not in modify mode.
            if (!canModify()) {
                counterField.setEditable(!counterCheck.isSelected());
                cardButton.setEnabled(!counterCheck.isSelected());
            }
        }
    }

    private class CounterNumInputFieldFocusListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent event) {
            counterField.selectAll();
        }
    }

    private class CustomerCsLogAction extends AbstractAction {
        CustomerCsLogAction() {
            super(DataModel.getDefault().getCaption("CUSTOMER_CONSUMPTION_LOG"), null);
            putValue(SHORT_DESCRIPTION, resourceBundle.getString("ACT_B_CUSTOMER_CONSUMPTION_LOG"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Missing IDs are sent as empty values, e.g. "CUST_ID=;OWNER_ID=".
            Workbench.launchFunction("com.jalratro.crosslink.customer.bill.client.CustomerCsLogFrame", "show",
                    "CUST_ID=" + (masterDataSet.isNull("CUST_ID") ? "" : masterDataSet.getBigDecimal("CUST_ID").toPlainString()) + ';' + "OWNER_ID="
                            + (masterDataSet.isNull("CUST_OWNER_ID") ? "" : masterDataSet.getBigDecimal("CUST_OWNER_ID").toPlainString()));
        }
    }

    private class CustomerFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            if (evt.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && !masterDataSet.isNull("CUST_ID") && !masterDataSet.isNull("CUST_OWNER_ID")) {
                SysPersonnelHelper.showByKey(CounterFrame.this, "CU",
                        new Object[]
                                { masterDataSet.getBigDecimal("CUST_ID"), masterDataSet.getBigDecimal("CUST_OWNER_ID") });
            }
        }
    }

    private class CustomerOrderAction extends AbstractAction {
        CustomerOrderAction() {
            super(DataModel.getDefault().getCaption("CUO"), null);
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CUO"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!wireWorker.isIdle()) {
                return;
            }

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("SHOP_ID", shopId);
            // The customer key is passed only when CUST_NUM is set.
            if (!masterDataSet.isNull("CUST_NUM")) {
                params.put("CUST", new Object[]
                        { masterDataSet.getBigDecimal("CUST_ID"), masterDataSet.getBigDecimal("CUST_OWNER_ID") });
            }
            Record order = RetailOrderInputDialog.input(CounterFrame.this, params, currentOrder);
            if (order != null) {
                // The fields are copied from the order in this order. CUST_NAME and REMARKS go to
                // CUO_-prefixed columns, and fields with no matching column are skipped.
                String[] a = "RCC_ID;CUO_NUM;REQD_DATE;EXPD_DATE;DELIV_WAY;RTN_WAY;FCH_UNIT_ID;FCH_SHOP_ID;FWDR_ID;CUST_PSTD;CUST_PVN;CUST_CTY;CUST_DIST;CUST_ADDR;CUST_COM;CUST_NAME;CUST_TEL_NUM;CUST_MBL_NUM;STL_WAY;CIV_REQD;CIV_TITLE;CIV_CNT;FREE_PSTG;FREIGHT;SLR_MSG;BYR_MSG;REMARKS"
                        .split(";");
                for (int i = 0; i < a.length; i++) {
                    String fieldName = a[i];
                    if (fieldName.equals("CUST_NAME") || fieldName.equals("REMARKS")) {
                        fieldName = "CUO_" + fieldName;
                    }
                    if (masterDataSet.hasColumn(fieldName) != null) {
                        Variant v1 = new Variant();
                        DataSetHelper.loadValueFromField(0, v1, order.getField(a[i]));
                        masterDataSet.setVariant(fieldName, v1);
                    }
                }
                // "#" marks an order with no number yet, so CUO_NUM is never left null after an
                // order is entered.
                if (masterDataSet.isNull("CUO_NUM")) {
                    masterDataSet.setString("CUO_NUM", "#");
                }
                currentOrder = order;
            }
        }
    }
}
