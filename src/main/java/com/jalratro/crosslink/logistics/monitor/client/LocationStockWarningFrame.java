/*
 * Lists location stock figures and limits for viewing only, built on the SingleDataSetFrame
 * template methods. prepareData fetches two system code groups and prepared uses them: warning
 * types fill the filter combo, and editions fill editionDataSet, the pick list that shows a
 * description for each row's EDITION code. listEntity turns the three scope check boxes into a bit
 * mask and, together with the selected warning type and the filter conditions, calls the remote
 * StockWarning service. prepareConditions attaches selection dialogs to the warehouse, product and
 * product class filters.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.monitor.intf.StockWarning;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LocationStockWarningFrame extends SingleDataSetFrame {
    private JPanel checkBoxPanel;
    private JPanel fillerPanel;
    private JCheckBox companyCheckBox;
    private JCheckBox lowerUnitCheckBox;
    private JCheckBox mtrdWarehCheckBox;
    private JLabel warnTypeLabel;
    private JComboBox warnTypeCombo;
    /**
     * Holds the code/description records of the EDITION group. It is created in buildComponents
     * because the editionDesc pick list refers to it, and it is filled later in prepared.
     */
    private StorageDataSet editionDataSet;

    protected void prepareConditions() {
        // One picker serves all three condition names and branches on item.name. Each branch opens
        // a selection dialog: several selected records give a String[] of their codes, and exactly
        // one gives a plain String. When the dialog returns null, value is left unchanged and pick
        // returns false.
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
            "WAREH_NUM", "PROD_CODE", "PROD_CLS_CODE" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object code = null;

                if (item.name.equals("WAREH_NUM")) {
                    RecordSet result;

                    // Warehouse units are offered for the owner held in the session's OWNER_ID,
                    // with unit type WH; the code read back is UNIT_NUM.
                    if ((result = SysOwnerUnitSelectDialog.select(
                            LocationStockWarningFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer()
                                    .getEnv("OWNER_ID"), "WH", null, true, true)) != null) {
                        if (result.recordCount() > 1) {
                            // Picking three warehouses, for example, yields a three-element
                            // String[] of their UNIT_NUM values.
                            code = new String[result.recordCount()];

                            for (int i = 0; i < result.recordCount(); i++) {
                                ((String[]) code)[i] = result.getRecord(i)
                                        .getField("UNIT_NUM").getString();
                            }
                        } else {
                            code = result.getRecord(0).getField("UNIT_NUM")
                                    .getString();
                        }
                    }
                } else if (item.name.equals("PROD_CODE")) {
                    RecordSet result;

                    if ((result = ProductSelectDialog.select(
                            LocationStockWarningFrame.this, null, true, false)) != null) {
                        if (result.recordCount() > 1) {
                            code = new String[result.recordCount()];

                            for (int i = 0; i < result.recordCount(); i++) {
                                ((String[]) code)[i] = result.getRecord(i)
                                        .getField("PROD_CODE").getString();
                            }
                        } else {
                            code = result.getRecord(0).getField("PROD_CODE")
                                    .getString();
                        }
                    }
                } else if (item.name.equals("PROD_CLS_CODE")) {
                    RecordSet result;

                    if ((result = ProductClassSelectDialog.select(
                            LocationStockWarningFrame.this, null, true, false)) != null) {
                        if (result.recordCount() > 1) {
                            code = new String[result.recordCount()];

                            for (int i = 0; i < result.recordCount(); i++) {
                                ((String[]) code)[i] = result.getRecord(i)
                                        .getField("PROD_CLS_CODE").getString();
                            }
                        } else {
                            code = result.getRecord(0).getField("PROD_CLS_CODE")
                                    .getString();
                        }
                    }
                }

                // Only a picked code overwrites the condition value, so a cancelled dialog keeps
                // the previous filter.
                if (code != null) {
                    value.value = code;
                }

                return (code != null);
            }
        });
    }

    protected Object prepareData() throws Exception {
        this.entityClass = StockWarning.class;
        
        // Index 0 holds the warning-type codes and index 1 the edition codes, and prepared reads
        // them in this order.
        Object[] results = new Object[2];
        results [0] = SysCodeHelper.getRecordSet("STK_WARN_TYPE");
        results [1] = SysCodeHelper.getRecordSet("EDITION");

        return results;
    }
    
    /**
     * Receives the array from prepareData. The combo gets a leading CodeValue with an empty code
     * and description, followed by one entry per warning type. With types A and B it holds three
     * entries, and choosing the first makes listEntity send an empty type code.
     */
    protected void prepared(Object result) {
        Object[] results = (Object[]) result;
        RecordSet preparedResult = (RecordSet) results[0]; 
        
        DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) results[1]);
        
        Vector<CodeValue> vector = new Vector<CodeValue>();

        vector.add(new CodeValue("", ""));
        
        for (int i = 0; i < preparedResult.recordCount(); i++) {
            vector.add(new CodeValue(preparedResult.getRecord(i)
                    .getField("CODE").getString(), preparedResult.getRecord(i)
                    .getField("DESCRIPTION").getString()));
        }

        this.warnTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(vector));
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder permission = new VariantHolder();

        // View access rests on the LOCATION_STOCK_WARNING privilege check. Insert, modify and
        // delete are always off, so the frame stays read-only.
        this.canView = SysUserPaHelper.validate(null,
                "LOCATION_STOCK_WARNING", Global.UNKNOWN_ID, permission);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    protected Object listEntity(Object conditions) throws Exception {
        // At least one scope must be set: if the user cleared all three boxes, the company box is
        // ticked again, visibly, and used.
        if (!this.companyCheckBox.isSelected()
                && !this.lowerUnitCheckBox.isSelected()
                && !this.mtrdWarehCheckBox.isSelected()) {
            this.companyCheckBox.setSelected(true);
        }

        VariantHolder result = new VariantHolder();

        // Pre-filled with an empty TransientRecordSet, which is what this method returns if the
        // service succeeds without replacing it.
        result.value = new TransientRecordSet();

        VariantHolder error = new VariantHolder();
        StockWarning stockWarning = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(StockWarning.class);
        // Scope bits are company 1, lower unit 2 and the mtrdWarehCheckBox 4. With company and the
        // third box ticked the mask is 1 | 4 = 5, and all three give 7.
        int searchScope = 0;

        if (this.companyCheckBox.isSelected()) {
            searchScope |= (1 << 0);
        }

        if (this.lowerUnitCheckBox.isSelected()) {
            searchScope |= (1 << 1);
        }

        if (this.mtrdWarehCheckBox.isSelected()) {
            searchScope |= (1 << 2);
        }

        // The selected entry is cast to CodeValue, as prepared fills the combo, and its code is
        // sent as a String. A false return becomes a RemoteException carrying the service's error
        // text.
        if (!stockWarning.listLocation(searchScope, ((CodeValue)this.warnTypeCombo
                .getSelectedItem()).code.toString(), conditions, result, error)) {
            throw new RemoteException((String) error.value);
        }

        return result.value;
    }

    public LocationStockWarningFrame() {
        // setBounds gives a starting size, but pack at the end resizes the frame to the preferred
        // sizes set in buildComponents, such as the list pane's. Exceptions while building are
        // printed, and the frame is still packed.
        this.setBounds(0, 0, 730, 660);

        try {
            this.buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    private void buildComponents() throws Exception {
        this.editionDataSet = new StorageDataSet();

        Column warehId = new Column();
        warehId.setVisible(0);
        warehId.setModel("LOC_STK_LMT.WAREH_ID");

        Column warehNum = new Column();
        warehNum.setModel("WAREH.WAREH_NUM");

        Column warehName = new Column();
        warehName.setModel("WAREH.WAREH_NAME");

        Column locId = new Column();
        locId.setVisible(0);
        locId.setModel("LOC_STK_LMT.LOC_ID");

        Column locNum = new Column();
        locNum.setModel("WAREH_LOC.LOC_NUM");

        Column locName = new Column();
        locName.setModel("WAREH_LOC.LOC_NAME");

        Column prodId = new Column();
        prodId.setVisible(0);
        prodId.setModel("LOC_STK_LMT.PROD_ID");

        Column prodClsId = new Column();
        prodClsId.setVisible(0);
        prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

        Column prodCode = new Column();
        prodCode.setModel("PRODUCT.PROD_CODE");

        Column prodClsCode = new Column();
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodName = new Column();
        prodName.setEditable(false);
        prodName.setModel("PROD_CLS.PROD_NAME");

        Column edition = new Column();
        edition.setModel("PROD_CLS.EDITION");
        edition.setVisible(0);
        
        Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Pick list: the CODE column of editionDataSet is matched to this row's EDITION column,
        // and its DESCRIPTION is shown. editionDataSet stays empty until prepared loads it.
        editionDesc.setPickList(new PickListDescriptor(this.editionDataSet, new String[]{ "CODE" },
                new String[]{ "DESCRIPTION" }, new String[] { "EDITION" }, 
                "DESCRIPTION", true));

        Column stkOnHand = new Column();
        stkOnHand.setModel("LOC_STK.STK_ON_HAND");

        Column qtyExpd = new Column();
        qtyExpd.setModel("LOC_STK.QTY_EXPD");

        Column qtyCmtd = new Column();
        qtyCmtd.setModel("LOC_STK.QTY_CMTD");

        Column qtyAst = new Column();
        qtyAst.setModel("LOC_STK.QTY_AST");

        Column qtyBxd = new Column();
        qtyBxd.setModel("LOC_STK.QTY_BXD");

        Column qtyPckd = new Column();
        qtyPckd.setModel("LOC_STK.QTY_PCKD");

        Column maxStk = new Column();
        maxStk.setModel("LOC_STK_LMT.MAX_STK");

        Column minStk = new Column();
        minStk.setModel("LOC_STK_LMT.MIN_STK");

        // The array order becomes the dataset's column order.
        this.dataSet
                .setColumns(new Column[] { warehId, warehNum, warehName, locId, 
                        locNum, locName, prodId, prodClsId, prodCode, prodClsCode, 
                        prodName, edition, editionDesc, stkOnHand, qtyExpd, qtyCmtd, 
                        qtyAst, qtyBxd, qtyPckd, maxStk, minStk });
        this.setTitle(DataModel.getDefault().getCaption("LOC_STK_LMT"));
        // The preferred list size follows the row height, 35 rows wide by 15 tall. At a 16-pixel
        // row height that is 560 by 240 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable
                .getRowHeight() * 35, this.listTable.getRowHeight() * 15));

        GridBagLayout layout = new GridBagLayout();
        layout.columnWidths = new int[] { 5, 0, 0, 5 };
        // Row 1 holds the warning-type label and combo, row 2 the check boxes spanning columns 1
        // and 2, and row 3 the filler; columns 0 and 3 are 5-pixel minimum margins.
        layout.rowHeights = new int[] { 0, 5, 0, 7, 0, 0 };

        this.filterModePanel.setLayout(layout);

        this.warnTypeLabel = new JLabel();
        this.filterModePanel.add(this.warnTypeLabel,
                new GridBagConstraints(1, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.warnTypeLabel.setText(DataModel.getDefault().getLabel(
                "SYS_CODE_DESC.STK_WARN_TYPE_DESC"));

        this.warnTypeCombo = new JComboBox();
        // weightx 1 lets the combo take the spare width of the panel.
        this.filterModePanel.add(this.warnTypeCombo,
                new GridBagConstraints(2, 1, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.checkBoxPanel = new JPanel();

        GridBagLayout layout2 = new GridBagLayout();

        this.checkBoxPanel.setLayout(layout2);
        this.filterModePanel.add(this.checkBoxPanel,
                new GridBagConstraints(1, 2, 2, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.companyCheckBox = new JCheckBox();
        // Company starts ticked, matching the scope listEntity falls back to when every box is
        // clear.
        this.companyCheckBox.setSelected(true);
        this.checkBoxPanel.add(this.companyCheckBox, new GridBagConstraints(0,
                0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.companyCheckBox.setText(DataModel.getDefault().getCaption(
                "COMPANY"));

        this.lowerUnitCheckBox = new JCheckBox();
        this.checkBoxPanel.add(this.lowerUnitCheckBox, new GridBagConstraints(
                1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.lowerUnitCheckBox.setText(DataModel.getDefault().getCaption(
                "LOWER_UNIT"));

        this.mtrdWarehCheckBox = new JCheckBox();
        this.checkBoxPanel.add(this.mtrdWarehCheckBox, new GridBagConstraints(2,
                0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.mtrdWarehCheckBox.setText(DataModel.getDefault().getCaption(
                "MTRD_WAREH"));

        this.fillerPanel = new JPanel();
        this.fillerPanel.setLayout(new BorderLayout());
        // weighty 1 gives the filler all spare height, which keeps the controls above it at the
        // top.
        this.filterModePanel.add(this.fillerPanel, new GridBagConstraints(1, 3,
                1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }
}
