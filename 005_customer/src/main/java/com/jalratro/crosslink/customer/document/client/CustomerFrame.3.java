package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CustomerFrame extends MasterDetailFrame {
    private JButton addLineButton;

    private boolean treeUpdating = false;

    private JLabel itdrNumLabel;

    private JLabel smsEnabledLabel;

    private StorageDataSet area2ItemSet;

    private StorageDataSet addressDataSet;

    private StorageDataSet addressDataSet2;

    private StorageDataSet contactDataSet;

    private CheckTreeManager checkTreeManager;

    private JTextField custNumSearchField;

    private JLabel descriptionLabel;

    private JComboBox levelBox;

    private JLabel area2Label;

    private JLabel area1Label;

    private JLabel birthdayLabel2;

    private JLabel anniversaryLabel;

    private JLabel ccrLvlLabel;

    private JLabel cstLvlLabel;

    private StorageDataSet brandDataSet;

    private StorageDataSet itemDataSet;

    private JLabel cityLabel2;

    private JLabel custStatusLabel;

    private StorageDataSet auxDataSet;

    private StorageDataSet custGrdSet;

    private StorageDataSet unitHierDataSet;

    private StorageDataSet auxDataSet11;

    private StorageDataSet auxDataSet10;

    private StorageDataSet auxDataSet9;

    private StorageDataSet auxDataSet21;

    private StorageDataSet auxDataSet8;

    private StorageDataSet auxDataSet7;

    private StorageDataSet auxDataSet6;

    private StorageDataSet auxDataSet5;

    private StorageDataSet auxDataSet4;

    private StorageDataSet auxDataSet15;

    private StorageDataSet auxDataSet3;

    private StorageDataSet auxDataSet2;

    private StorageDataSet auxDataSet1;

    private StorageDataSet attachmentDataSet;

    private StorageDataSet eaTypeCodeSet;

    private JLabel cstAddUpLabel;

    private JLabel pntAddUpLabel;

    private JLabel lastTxValLabel;

    private JLabel discRateLabel;

    private JdbComboBox bhdyCombo;

    private JLabel custGrdLabel;

    private JTree itemTree;

    private JdbLabel valueLabel;

    private JLabel regDateLabel;

    private JLabel waiterCodeLabel;

    private JLabel svUnitCodeLabel;

    private JLabel bookerCodeLabel;

    private JLabel incLvlLabel;

    private JLabel stationLabel;

    private JLabel companyLabel;

    private JLabel jobPosLabel;

    private JLabel occupationLabel;

    private JLabel acadDegLabel;

    private JLabel birthdayLabel;

    private JdbTextField addressField;

    private JdbTextField boundTextFieldB;

    private JLabel carLabel;

    private JLabel emailAddrLabel;

    private JLabel faxNumLabel;

    private JLabel homeNumLabel;

    private JLabel mobileNumLabel;

    private JLabel officeNumLabel;

    private JLabel sharedLabel;

    private JLabel idNumLabel;

    private JLabel idTypeLabel;

    private JLabel seqNumLabel;

    private JLabel genderLabel;

    private JLabel givenNameLabel;

    private JLabel surnameLabel;

    private JLabel prsnlStatusLabel;

    private JPanel contactInfoPanel;

    private JTabbedPane tabbedPane;

    private JLabel custNumLabel;

    private JLabel custNameLabel;

    private JLabel custCodeLabel;

    private StorageDataSet auxDataSet16;

    private JPanel brandPanel2;

    private JLabel imIdLabel;

    private JLabel searchTypeLabel;

    private JComboBox searchTypeCombo;

    private JdbLabel portraitLabel;

    private JdbButton actionButton;

    private JLabel custTypeLabel;

    private JLabel provinceLabel;

    private JdbTextField boundTextFieldC;

    private JLabel cityLabel;

    private JdbTextField boundTextFieldD;

    private JLabel districtLabel;

    private JdbTextField boundTextFieldE;

    private JLabel addressLabel;

    private boolean canEditGrade = false;

    private boolean brandControlEnabled = false;

    private String defaultUnitHierId = null;

    private boolean autoNumbering = false;

    private String highlightFields;

    private String gradePattern = "";

    private String defaultGrade = "";

    private String criticalFields;

    private HashMap<String, Boolean> fieldEnabledMap = new HashMap<String, Boolean>();

    private boolean addressManualEditingDisabled = false;

    private boolean autoSaveEnabled = false;

    private boolean canRate = false;

    private boolean allowAddressEdit;

    /**
     * User object of an item tree node.
     */
    private class CustItemNodeInfo {
        private String itemType;
        private String itemCode;
        private String itemName;

        @Override
        public String toString() {
            return itemName;
        }
    }

    @Override
    protected void prepared(Object parameter) {
        DataSetHelper.loadFromRecordSet(auxDataSet, ((RecordSet[]) parameter)[0]);
        DataSetHelper.loadFromRecordSet(auxDataSet1, ((RecordSet[]) parameter)[1]);
        DataSetHelper.loadFromRecordSet(auxDataSet2, ((RecordSet[]) parameter)[2]);
        DataSetHelper.loadFromRecordSet(auxDataSet3, ((RecordSet[]) parameter)[3]);
        DataSetHelper.loadFromRecordSet(auxDataSet4, ((RecordSet[]) parameter)[4]);
        DataSetHelper.loadFromRecordSet(auxDataSet5, ((RecordSet[]) parameter)[5]);
        DataSetHelper.loadFromRecordSet(auxDataSet6, ((RecordSet[]) parameter)[6]);
        DataSetHelper.loadFromRecordSet(auxDataSet7, ((RecordSet[]) parameter)[7]);
        DataSetHelper.loadFromRecordSet(auxDataSet8, ((RecordSet[]) parameter)[8]);
        DataSetHelper.loadFromRecordSet(auxDataSet9, ((RecordSet[]) parameter)[9]);
        DataSetHelper.loadFromRecordSet(auxDataSet10, ((RecordSet[]) parameter)[10]);
        DataSetHelper.loadFromRecordSet(auxDataSet11, ((RecordSet[]) parameter)[11]);
        DataSetHelper.loadFromRecordSet(custGrdSet, ((RecordSet[]) parameter)[12]);
        RecordSet itemSet = ((RecordSet[]) parameter)[13];

        DataSetHelper.loadFromRecordSet(itemDataSet, itemSet);
        
        int itemContactInfoPanelIndex = tabbedPane.indexOfComponent(contactInfoPanel);
        // With no item records the contact info tab would have nothing to show, so it is removed;
        // indexOfComponent returns -1 once it is gone, which the inner check guards against.
        if (itemSet.recordCount() == 0) {
            if (itemContactInfoPanelIndex >= 0) {
                tabbedPane.removeTabAt(itemContactInfoPanelIndex);
            }
        }
        DataSetHelper.loadFromRecordSet(unitHierDataSet, ((RecordSet[]) parameter)[14]);
        DataSetHelper.loadFromRecordSet(auxDataSet15, ((RecordSet[]) parameter)[15]);
        DataSetHelper.loadFromRecordSet(auxDataSet16, ((RecordSet[]) parameter)[16]);
        DataSetHelper.loadFromRecordSet(addressDataSet, ((RecordSet[]) parameter)[17]);
        DataSetHelper.loadFromRecordSet(area2ItemSet, ((RecordSet[]) parameter)[18]);
        DataSetHelper.loadFromRecordSet(addressDataSet2, ((RecordSet[]) parameter)[19]);
        DataSetHelper.loadFromRecordSet(contactDataSet, ((RecordSet[]) parameter)[20]);
        DataSetHelper.loadFromRecordSet(auxDataSet21, ((RecordSet[]) parameter)[21]);
        RecordSet customerAttSet = ((RecordSet[]) parameter)[23];
        
        DataSetHelper.loadFromRecordSet(attachmentDataSet, customerAttSet);
        // An extra row with a null CODE is appended after the loaded attachments and posted, so
        // the data set always holds at least one row even when the server returned none.
        attachmentDataSet.insertRow(false);
        attachmentDataSet.setAssignedNull("CODE");
        attachmentDataSet.post();
        
        DataSetHelper.loadFromRecordSet(eaTypeCodeSet, ((RecordSet[]) parameter)[24]);
        // The combo entries are built from record set 14, the same one loaded into
        // unitHierDataSet, so both combos list UNIT_HIER_ID codes with UNIT_HIER_NAME captions.
        RecordSet custGrdRs = ((RecordSet[]) parameter)[14];

        Vector<CodeValue> unitLevels = new Vector<CodeValue>();
        for (int i = 0; i < custGrdRs.recordCount(); i++) {
            unitLevels.add(new CodeValue(custGrdRs.getRecord(i).getField("UNIT_HIER_ID").getString(), custGrdRs.getRecord(i)
                    .getField("UNIT_HIER_NAME").getString()));
        }
        // Both combos share one vector of entries, so an index found in searchTypeCombo selects
        // the same entry in levelBox.
        searchTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(unitLevels));
        levelBox.setModel(new DefaultComboBoxModel<CodeValue>(unitLevels));

        // Grade editing needs both canEditGrade and canRate; missing either locks the grade combo
        // and, with brand control on, the per-brand grade column too.
        if (!canEditGrade || !canRate) {
            bhdyCombo.setEnabled(false);
            // Recording false in masterComponents keeps the combo disabled when the frame later
            // toggles master components on for editing.
            masterComponents.put(bhdyCombo, false);
            if (brandControlEnabled) {
                brandDataSet.getColumn("CUST_GRD_NAME").setReadOnly(true);
            }
        }

        int brandInfoPanelIndex = tabbedPane.indexOfComponent(brandPanel2);
        if (!brandControlEnabled) {
            if (brandInfoPanelIndex >= 0) {
                tabbedPane.removeTabAt(brandInfoPanelIndex);
            }
        }

        // The search field takes its character case and maximum length from the CUST_NUM column,
        // so typed numbers match stored ones; a precision of 10 limits input to 10 characters.
        custNumSearchField.setDocument(new DBPlainDocument(masterDataSet.getColumn("CUST_NUM").getCharacterCase(), masterDataSet
                .getColumn("CUST_NUM").getPrecision()));

        // Record set 12 holds the customer grades, the same one loaded into custGrdSet.
        RecordSet crsResult = ((RecordSet[]) parameter)[12];

        gradePattern = SysParameterHelper.getValue("CUSTOMER_INITIAL_GRADE");

        // The configured pattern is evaluated with no context arguments; an empty or null result
        // means no initial grade is configured.
        defaultGrade = new PatternedCodeTable(gradePattern).get(null, null);

        // Without a configured initial grade, fall back to the grade with the lowest value
        if (defaultGrade == null || defaultGrade.length() == 0) {
            // With no grade records defaultGrade stays empty.
            if (crsResult.recordCount() > 0) {
                BigDecimal refValue = crsResult.getRecord(0).getField("GRD_VAL").getNumber();
                defaultGrade = crsResult.getRecord(0).getField("CUST_GRD").getString();

                for (int i = 1; i < crsResult.recordCount(); i++) {
                    Record record = crsResult.getRecord(i);
                    BigDecimal value = record.getField("GRD_VAL").getNumber();

                    // A strictly smaller GRD_VAL replaces the choice, so among equal lowest values
                    // the first record wins; for values 3, 1, 1 the grade of the second record is
                    // kept.
                    if (refValue.compareTo(value) > 0) {
                        refValue = value;
                        defaultGrade = record.getField("CUST_GRD").getString();
                    }
                }
            }
        }

        // The manager must exist before buildItemTree so the listener below is attached to its
        // selection model when the tree is filled.
        checkTreeManager = new CheckTreeManager(itemTree);

        checkTreeManager.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent event) {

                // A disabled tree still fires selection events; returning here keeps CHECKED
                // unchanged while the record is not editable.
                if (!itemTree.isEnabled()) {
                    return;
                }

                // Set while buildItemTree or other code refills the tree, so that selection events
                // raised by programmatic checks are not written back into itemDataSet as user
                // choices.
                if (treeUpdating) {
                    return;
                }

                // One reusable key row for every path in the event, holding just the two columns
                // used for locating.
                DataRow dummy = new DataRow(itemDataSet, new String[] {"ITEM_TYPE","ITEM_CODE"});
                for (TreePath each : event.getPaths()) {

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) each.getLastPathComponent();

                    CustItemNodeInfo nodeInfo = (CustItemNodeInfo) node.getUserObject();
                    
                    // Nodes with an empty item code have no matching row in itemDataSet, so they
                    // are skipped and only leaf items are recorded.
                    if (nodeInfo.itemCode.length() == 0) {
                        continue;
                    }

                    dummy.setString("ITEM_TYPE", nodeInfo.itemType);
                    dummy.setString("ITEM_CODE", nodeInfo.itemCode);

                    // Mode 32 is passed to locate unchanged; the key row carries only ITEM_TYPE
                    // and ITEM_CODE, so only those two columns take part in the match, and CHECKED
                    // is written on the row it lands on.
                    if (itemDataSet.locate(dummy, 32)) {
                        if (checkTreeManager.getSelectionModel().isPathSelected(each)) {
                            itemDataSet.setBoolean("CHECKED", true);
                        } else {
                            itemDataSet.setBoolean("CHECKED", false);
                        }
                    }
                }
            }
        });

        buildItemTree();

        // The default hierarchy is selected only when its code is found among the loaded entries;
        // otherwise both combos keep their first entry.
        if (defaultUnitHierId != null && defaultUnitHierId.length() > 0) {
            for (int i = 0; i < searchTypeCombo.getItemCount(); i++) {
                if (defaultUnitHierId.equals(((CodeValue) searchTypeCombo.getItemAt(i)).code)) {
                    searchTypeCombo.setSelectedIndex(i);
                    // Valid only because both combos were given models built from the same vector.
                    levelBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        // Without automatic numbering the code and number must be entered by hand, so their labels
        // are highlighted as required.
        if (!autoNumbering) {
            custCodeLabel.setForeground(SystemColor.activeCaption);
            custNumLabel.setForeground(SystemColor.activeCaption);
        }

        // highlightFields is a semicolon separated list of column names; empty items and names
        // missing from the table below are ignored.
        if (highlightFields != null && highlightFields.length() > 0) {
            final Object[][] mapping = {
                    { "CUST_CODE", custCodeLabel },
                    { "CUST_NUM", custNumLabel },
                    { "CUST_NAME", custNameLabel },
                    { "CST_ADD_UP", cstAddUpLabel },
                    { "PNT_ADD_UP", pntAddUpLabel },
                    { "PNT_AVL", lastTxValLabel },
                    { "PORTRAIT", portraitLabel },
                    { "SURNAME", surnameLabel },
                    { "GIVEN_NAME", givenNameLabel },
                    { "GENDER", genderLabel },
                    { "SEQ_NUM", seqNumLabel },
                    { "ID_TYPE", idTypeLabel },
                    { "ID_NUM", idNumLabel },
                    { "SHARED", sharedLabel },
                    { "PRSNL_STATUS", prsnlStatusLabel },
                    { "OFFICE_NUM", officeNumLabel },
                    { "MOBILE_NUM", mobileNumLabel },
                    { "HOME_NUM", homeNumLabel },
                    { "FAX_NUM", faxNumLabel },
                    { "EMAIL_ADDR", emailAddrLabel },
                    { "IM_ID", imIdLabel },
                    { "POSTCODE", carLabel },
                    { "PROVINCE", provinceLabel },
                    { "CITY", cityLabel },
                    { "DISTRICT", districtLabel },
                    { "ADDRESS", addressLabel },
                    { "UNIT_HIER_NAME", cityLabel2 },
                    { "CUST_TYPE", custTypeLabel },
                    { "BIRTHDAY", birthdayLabel },
                    { "OCCUPATION", occupationLabel },
                    { "ACAD_DEG", acadDegLabel },
                    { "JOB_POS", jobPosLabel },
                    { "STATION", stationLabel },
                    { "COMPANY", companyLabel },
                    { "INC_LVL", incLvlLabel },
                    { "CST_LVL", cstLvlLabel },
                    { "CCR_LVL", ccrLvlLabel },
                    { "SMS_ENABLED", smsEnabledLabel },
                    { "DAY_1", anniversaryLabel },
                    { "DAY_2", birthdayLabel2 },
                    { "AREA_1", area1Label },
                    { "AREA_2", area2Label },
                    { "ITDR_NUM", itdrNumLabel },
                    { "REG_DATE", regDateLabel },
                    { "CUST_STATUS", custStatusLabel },
                    { "BOOKER_CODE", bookerCodeLabel },
                    { "SV_UNIT_CODE", svUnitCodeLabel },
                    { "WAITER_CODE", waiterCodeLabel },
                    { "CUST_GRD", custGrdLabel },
                    { "DISC_RATE", discRateLabel }
            };

            // Turns the pairs into a lookup by column name; a repeated name would keep its last
            // label.
            HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
            for (int i = 0; i < mapping.length; i++) {
                labelMap.put(mapping[i][0].toString(), (JLabel) mapping[i][1]);
            }

            for (String each : highlightFields.split(";")) {
                if (each.length() != 0 && labelMap.containsKey(each)) {
                    labelMap.get(each).setForeground(SystemColor.activeCaption);
                }
            }
        }

        // Entries look like "FIELD1+FIELD2=PERMISSION"; fields are disabled when the permission is missing
        if (criticalFields != null && criticalFields.length() > 0) {

            // Each entry is split on "=" into a field list and a permission name, and the fields
            // on the left are split on "+".
            String[] mappings = criticalFields.split(";");
            VariantHolder holder = new VariantHolder();
            for (String mapping : mappings) {

                String[] temp = mapping.split("=");

                String target = temp[1];
                String[] fields = temp[0].split("\\+");

                // The holder is reused for every check; any field that fails any permission stays
                // disabled, since entries only ever put false.
                if (!SysUserPaHelper.validate(null, target, Global.GLOBAL_ID, holder)) {
                    for (String field : fields) {
                        fieldEnabledMap.put(field, false);
                    }
                }

            }
        }

        // Any of the three settings locks the four bound address parts and the full address field
        // against manual typing.
        if (addressManualEditingDisabled || autoSaveEnabled || !allowAddressEdit) {
            for (DataSetAware component : new DataSetAware[] { boundTextFieldB, boundTextFieldC, boundTextFieldD, boundTextFieldE, addressField }) {
                masterComponents.put(component, false);
            }

            // The action button stays usable only when address editing is allowed and auto save is
            // off, so locking manual typing alone still leaves it available.
            if (autoSaveEnabled || !allowAddressEdit) {
                masterComponents.put(actionButton, false);
            }

        }

        if (!autoSaveEnabled) {
            // The component just before the add line button in the toolbar is hidden with it; this
            // relies on that neighbour being its separator, so the button must not become the
            // first toolbar item.
            mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(addLineButton) - 1).setVisible(false);
            addLineButton.setVisible(false);
        }
    }

    @Override
    protected void prepareConditions() {

        // Only the listed condition names get this picker; each branch below opens a different
        // selection dialog.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "CUST_CODE", "SV_UNIT_CODE", "REG_UNIT_CODE", "BOOKER_CODE",
                "WAITER_CODE", "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {

            public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {

                Object output = null;
                RecordSet rs;

                if (conditionItem.name.equals("SV_UNIT_CODE")) {

                    // The owner ID from the default consumer's environment limits the units
                    // offered to those of the current owner.
                    if ((rs = SysOwnerUnitSelectDialog.select(CustomerFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                            "OWNER_ID"), "SH", null, true, true)) != null) {

                        // Several selected rows produce a String array so the condition can match
                        // any of them; a single row produces a plain String.
                        if (rs.recordCount() > 1) {
                            output = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) output)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
                            }
                        } else {
                            output = rs.getRecord(0).getField("UNIT_CODE").getString();
                        }

                    }

                } else if (conditionItem.name.equals("REG_UNIT_CODE")) {

                    if ((rs = SysUnitSelectDialog.select(CustomerFrame.this, "VE", null, true, true)) != null) {

                        if (rs.recordCount() > 1) {
                            output = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) output)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
                            }
                        } else {
                            output = rs.getRecord(0).getField("UNIT_CODE").getString();
                        }

                    }

                } else if (conditionItem.name.equals("BOOKER_CODE") || conditionItem.name.equals("WAITER_CODE")) {

                    if ((rs = SysOwnerPersonnelSelectDialog.select(CustomerFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID"), "US", null, true, true)) != null) {

                        if (rs.recordCount() > 1) {
                            output = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) output)[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
                            }
                        } else {
                            output = rs.getRecord(0).getField("PRSNL_CODE").getString();
                        }

                    }
                } else if (conditionItem.name.equals("CUST_CODE")) {
                    // CUST_CODE is picked from the personnel dialog and the chosen PRSNL_CODE
                    // values are used as customer codes.
                    if ((rs = SysPersonnelSelectDialog.select(CustomerFrame.this, null, true, true)) != null) {

                        if (rs.recordCount() > 1) {
                            output = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) output)[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
                            }
                        } else {
                            output = rs.getRecord(0).getField("PRSNL_CODE").getString();
                        }

                    }
                } else if (conditionItem.name.equals("OPR_CODE")) {
                    if ((rs = SysPersonnelSelectDialog.select(CustomerFrame.this, "US", null, true, true)) != null) {

                        if (rs.recordCount() > 1) {
                            output = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) output)[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
                            }
                        } else {
                            output = rs.getRecord(0).getField("PRSNL_CODE").getString();
                        }

                    }
                }

                // A cancelled dialog or an unlisted condition name leaves output null, so the
                // existing value is kept and false tells the caller nothing was picked.
                if (output != null) {
                    value.value = output;
                }

                if (output != null) {
                    return true;
                }

                return false;
            }
        });
    }

}
