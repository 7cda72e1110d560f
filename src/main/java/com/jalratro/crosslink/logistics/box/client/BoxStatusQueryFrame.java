/*
 * Shows a read-only list of boxes for the document type the user selects, and opens the related
 * document of the current row. initComponents lays out the inherited data set's columns, several
 * of them filled by pick lists. It also builds a mode combo and a document-type combo in the
 * filter panel. prepareData gathers the lookup record sets into a nine-slot array, and prepared
 * loads that array by slot index, so the two must keep the same slot order. Picking a mode refills
 * the document-type combo. listEntity sends the selected type and the filter criteria to the
 * remote BoxStatusQuery service and stores that type in listedDocType. The double-click handler
 * and the detail action both open the related document using listedDocType.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.BoxStatusQuery;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The data set, list table, toolbar buttons and filter panel used here are inherited from the base
 * frame. This class only configures and fills them.
 */
public class BoxStatusQueryFrame extends SingleDataSetFrame {

    /**
     * Holds BOOLEAN system codes. It is the pick-list source that turns the BXI_ENABLED,
     * UID_ENABLED and EFFECTIVE codes into descriptions.
     */
    private StorageDataSet booleanCodes;

    /**
     * Holds BOX_PROG codes, used to describe the box's own PROGRESS column.
     */
    private StorageDataSet progressCodes;

    /**
     * Holds the progress codes of all related document types merged into one set by prepared. It
     * is used to describe the REL_PROGRESS column.
     */
    private StorageDataSet relProgressCodes;

    /**
     * Holds colour records; both COLOR_CODE and COLOR_NAME are looked up here by COLOR_ID.
     */
    private StorageDataSet colors;

    /**
     * Holds spec records; SPEC_CODE, SPEC_NUM and SPEC_NAME are each looked up here by SPEC_ID.
     */
    private StorageDataSet specs;

    /**
     * Holds box standards fetched remotely in prepareData. A local variable there reuses this name
     * as a holder, so it does not touch this field.
     */
    private StorageDataSet boxStandards;

    private StorageDataSet editions;

    /**
     * Holds DOC_TYPE codes, which supply the description of each row's REL_DOC_TYPE.
     */
    private StorageDataSet docTypes;

	/**
	 * Stays -1 unless prepareData reads a whole number from the DEFAULT_DAYS_IN_DOC_FILTER
	 * parameter. Any value below 1 turns off the default date range in initializeFilter.
	 */
	private int defaultDays = -1;

    /**
     * One instance serves the toolbar button; showStatus turns it on or off.
     */
    private ShowDetailAction detailAction = new ShowDetailAction();

    private JLabel modeLabel;

    private JComboBox modeCombo;

    private JLabel docTypeLabel;

    private JComboBox docTypeCombo;

    /**
     * Raw DOC_TYPE records kept so the mode listener can filter them again on each mode change.
     * The field is null until prepared runs.
     */
    private RecordSet docTypeRecords;

    /**
     * The document type that the rows now listed were fetched with. Opening a document uses this
     * value, not the combo, so the type still matches the rows after the user changes the combo
     * without refreshing.
     */
    private volatile String listedDocType;

    private JButton detailButton;

	private JPanel fillerPanel;

    /**
     * pack runs after the components are built, so the frame takes their preferred sizes in place
     * of the 500 by 375 size set first.
     */
    public BoxStatusQueryFrame() {
        setBounds(0, 0, 500, 375);
        initComponents();
        pack();
    }

    /**
     * Creates empty lookup data sets, then defines the columns, then adapts the toolbar and the
     * filter panel. The lookup sets must exist before the pick lists that point to them are built.
     */
    private void initComponents() {
        booleanCodes = new StorageDataSet();
        progressCodes = new StorageDataSet();
        relProgressCodes = new StorageDataSet();
        colors = new StorageDataSet();
        specs = new StorageDataSet();
        boxStandards = new StorageDataSet();
        editions = new StorageDataSet();
        docTypes = new StorageDataSet();

        Column boxCode = new Column();
        boxCode.setModel("BOX.BOX_CODE");

        Column relDocType = new Column();
        relDocType.setVisible(0);
        relDocType.setModel("BXN.REL_DOC_TYPE");

        Column relDocTypeDesc = new Column();
        relDocTypeDesc.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        // The description is found by matching this row's REL_DOC_TYPE against CODE in docTypes.
        // It stays blank until prepared loads docTypes.
        relDocTypeDesc.setPickList(new PickListDescriptor(docTypes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "REL_DOC_TYPE" }, "DESCRIPTION", true));
        relDocTypeDesc.setCalcType(3);

        Column relDocUnitId = new Column();
        relDocUnitId.setVisible(0);
        relDocUnitId.setModel("BXN.REL_DOC_UNIT_ID");

        Column relDocUnitCode = new Column();
        relDocUnitCode.setVisible(0);
        relDocUnitCode.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");

        Column relDocUnitName = new Column();
        relDocUnitName.setVisible(0);
        relDocUnitName.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");

        Column relDocNum = new Column();
        relDocNum.setModel("BXN.REL_DOC_NUM");

        Column docDate = new Column();
        docDate.setModel("STB.DOC_DATE");

        Column bxiEnabled = new Column();
        bxiEnabled.setVisible(0);
        bxiEnabled.setModel("BOX.BXI_ENABLED");

        Column bxiEnabledDesc = new Column();
        bxiEnabledDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
        bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column uidEnabled = new Column();
        uidEnabled.setVisible(0);
        uidEnabled.setModel("BOX.UID_ENABLED");

        Column uidEnabledDesc = new Column();
        uidEnabledDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "UID_ENABLED" }, "DESCRIPTION", true));
        uidEnabledDesc.setModel("SYS_CODE_DESC.UID_ENABLED_DESC");

        Column prodClsId = new Column();
        prodClsId.setModel("BOX.PROD_CLS_ID");
        prodClsId.setVisible(0);

        Column prodClsCode = new Column();
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodClsName = new Column();
        prodClsName.setModel("PROD_CLS.PROD_NAME");

        Column colorId = new Column();
        colorId.setModel("BOX.COLOR_ID");
        colorId.setVisible(0);

        Column colorCode = new Column();
        colorCode.setModel("COLOR.COLOR_CODE");
        colorCode.setVisible(0);
        // COLOR_CODE and COLOR_NAME share the same key, COLOR_ID, so both change together when the
        // colour changes.
        colorCode.setPickList(new PickListDescriptor(colors, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCode.setCalcType(3);

        Column colorName = new Column();
        colorName.setModel("COLOR.COLOR_NAME");
        colorName.setPickList(new PickListDescriptor(colors, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        colorName.setCalcType(3);

        Column specId = new Column();
        specId.setModel("PRODUCT.SPEC_ID");
        specId.setVisible(0);

        Column specCode = new Column();
        specCode.setModel("SPEC.SPEC_CODE");
        specCode.setPickList(new PickListDescriptor(specs, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCode.setVisible(0);

        Column specNum = new Column();
        specNum.setModel("SPEC.SPEC_NUM");
        specNum.setPickList(new PickListDescriptor(specs, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNum.setVisible(0);

        Column specName = new Column();
        specName.setModel("SPEC.SPEC_NAME");
        specName.setVisible(0);
        specName.setPickList(new PickListDescriptor(specs, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));

        Column edition = new Column();
        edition.setModel("PRODUCT.EDITION");
        edition.setVisible(0);

        Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDesc.setPickList(new PickListDescriptor(editions, new String[] { "CODE" },
                new String[] {"DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));

        Column prodId = new Column();
        prodId.setModel("BOX.PROD_ID");
        prodId.setVisible(0);
        
        Column prodCode = new Column();
        prodCode.setModel("PRODUCT.PROD_CODE");
        
        Column egnStr = new Column();
        egnStr.setModel("BOX.EGN_STR");
        
        Column satId = new Column();
        satId.setModel("BOX.SAT_ID");
        satId.setVisible(0);
        
        Column satNum = new Column();
        satNum.setModel("SAT.SAT_NUM");

        Column boxStdId = new Column();
        boxStdId.setVisible(0);
        boxStdId.setModel("BOX.BOX_STD_ID");

        Column boxStdName = new Column();
        boxStdName.setPickList(new PickListDescriptor(boxStandards, new String[] { "BOX_STD_ID" },
                new String[] { "BOX_STD_NAME" }, new String[] { "BOX_STD_ID" }, "BOX_STD_NAME", true));
        boxStdName.setModel("BOX_STD.BOX_STD_NAME");

        Column specGrpId = new Column();
        specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpId.setVisible(0);

        Column ttlQty = new Column();
        ttlQty.setModel("BOX.TTL_QTY");
        // The column is renamed QTY, and the sum aggregate on TTL_QTY_SUM refers to that name.
        // Renaming it again would break the total.
        ttlQty.setColumnName("QTY");

        Column effective = new Column();
        effective.setModel("BOX.EFFECTIVE");
        effective.setVisible(0);

        Column effectiveDesc = new Column();
        effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        effectiveDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        effectiveDesc.setCalcType(3);

        Column progress = new Column();
        progress.setModel("BOX.PROGRESS");
        progress.setVisible(0);

        Column progressDesc = new Column();
        progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        progressDesc.setPickList(new PickListDescriptor(progressCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));

        Column relProgress = new Column();
        // This reuses the BOX.PROGRESS model under the name REL_PROGRESS. The value can then sit
        // beside PROGRESS and be described from relProgressCodes instead of progressCodes.
        relProgress.setModel("BOX.PROGRESS");
        relProgress.setColumnName("REL_PROGRESS");
        relProgress.setVisible(0);

        Column relProgressDesc = new Column();
        relProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        relProgressDesc.setPickList(new PickListDescriptor(relProgressCodes, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "REL_PROGRESS" }, "DESCRIPTION", true));
        relProgressDesc.setColumnName("REL_PROGRESS_DESC");
        // The caption is the DOCUMENT caption joined directly to the BOX.PROGRESS caption, with no
        // separator, so the column reads as the document's progress.
        relProgressDesc.setCaption(DataModel.getDefault().getCaption("DOCUMENT") //$NON-NLS-1$
                .concat(DataModel.getDefault().getCaption("BOX.PROGRESS"))); //$NON-NLS-1$

        Column remarks = new Column();
        remarks.setModel("BOX.REMARKS");
        
        Column ttlQtySum = new Column();
        ttlQtySum.setModel("ARQ.TTL_QTY");
        ttlQtySum.setColumnName("TTL_QTY_SUM");
        // The group columns are null, so QTY is summed over every row into one total rather than
        // per group.
        ttlQtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator())); //$NON-NLS-1$
        ttlQtySum.setCalcType(2);
        
        Column uidAdopted = new Column();
        uidAdopted.setModel("PROD_CLS.UID_ADOPTED");
        uidAdopted.setVisible(0);
        
        Column bxnLineNum = new Column();
        bxnLineNum.setModel("BOX_DTL.LINE_NUM");
        bxnLineNum.setVisible(0);
        
        Column bxnRowNum = new Column();
        bxnRowNum.setModel("BOX_DTL.ROW_NUM");
        bxnRowNum.setVisible(0);
        
        Column unitId = new Column();
        unitId.setModel("BXN.UNIT_ID");
        unitId.setVisible(0);
        
        Column unitCode = new Column();
        unitCode.setModel("SYS_UNIT.UNIT_CODE");
        unitCode.setVisible(0);
        
        Column unitName = new Column();
        unitName.setModel("SYS_UNIT.UNIT_NAME");
        unitName.setVisible(0);
        
        Column bxnBXNNum = new Column();
        bxnBXNNum.setModel("BXN.BXN_NUM");
        bxnBXNNum.setVisible(0);
        
        Column bxnWarehId = new Column();
        bxnWarehId.setModel("BXN.WAREH_ID");
        bxnWarehId.setVisible(0);
        
        Column bxnWarehNum = new Column();
        bxnWarehNum.setModel("WAREH.WAREH_NUM");
        bxnWarehNum.setVisible(0);
        
        Column bxnWarehName = new Column();
        bxnWarehName.setModel("WAREH.WAREH_NAME");
        bxnWarehName.setVisible(0);
        
        Column locAdopted = new Column();
        locAdopted.setModel("WAREH.LOC_ADOPTED");
        locAdopted.setVisible(0);
        
        Column bxnLocId = new Column();
        bxnLocId.setModel("BXN.LOC_ID");
        bxnLocId.setVisible(0);
        
        Column bxnLocNum = new Column();
        bxnLocNum.setModel("WAREH_LOC.LOC_NUM");
        bxnLocNum.setVisible(0);
        
        Column bxnBoxRsn = new Column();
        bxnBoxRsn.setModel("BXN.BOX_RSN");
        bxnBoxRsn.setVisible(0);
        
        Column bxnBoxRsnDesc = new Column();
        bxnBoxRsnDesc.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
        bxnBoxRsnDesc.setVisible(0);
        
        Column bxnBoxKind = new Column();
        bxnBoxKind.setModel("BXN.BOX_KIND");
        bxnBoxKind.setVisible(0);
        
        Column bxnBoxKindDesc = new Column();
        bxnBoxKindDesc.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
        bxnBoxKindDesc.setVisible(0);
        
        Column bxnProdStyle = new Column();
        bxnProdStyle.setVisible(0);
        bxnProdStyle.setModel("PROD_CLS.PROD_STYLE");
        
        Column bxnProdStyleDesc = new Column();
        bxnProdStyleDesc.setVisible(0);
        bxnProdStyleDesc.setModel("SYS_CODE_DESC.PROD_STYLE_DESC");
        
        Column bxnOprId = new Column();
        bxnOprId.setModel("BXN.OPR_ID");
        bxnOprId.setVisible(0);
        
        Column bxnOprNum = new Column();
        bxnOprNum.setModel("OPR.OPR_NUM");
        bxnOprNum.setVisible(0);
        
        Column bxnOprName = new Column();
        bxnOprName.setModel("OPR.OPR_NAME");
        bxnOprName.setVisible(0);
        
        Column bxnOPTime = new Column();
        bxnOPTime.setModel("BXN.OP_TIME");
        bxnOPTime.setVisible(0);
        
        Column bxnCancelled = new Column();
        bxnCancelled.setModel("BXN.CANCELLED");
        bxnCancelled.setVisible(0);
        
        Column bxnCancelledDesc = new Column();
        bxnCancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        bxnCancelledDesc.setVisible(0);

        // The array order sets the column order in the table. The grouping comments in this list
        // mark where each related block ends.
        dataSet.setColumns(new Column[] { boxCode, relDocType, relDocTypeDesc, relDocUnitId, relDocUnitCode,
                relDocUnitName, relDocNum, docDate,//结束关联单据
                bxiEnabled, bxiEnabledDesc, uidEnabled, uidEnabledDesc, //结束条码和补充属性
                prodClsId, prodClsCode, prodClsName, //结束产品分类
                colorId, colorCode, colorName, //结束颜色
                specId, specCode, specNum, specName, //结束规格
                edition, editionDesc, egnStr, satId, satNum, prodId, prodCode,//结束产品
                boxStdId, boxStdName, specGrpId, ttlQty, effective, effectiveDesc,//结束箱型
                progress, progressDesc, relProgress, relProgressDesc, remarks, ttlQtySum,//结束状态
                uidAdopted,// 结束补充属性引用
                bxnLineNum, bxnRowNum, //结束条码明细行
                unitId, unitCode, unitName, bxnBXNNum,//包装单位，箱单编号
                bxnWarehId, bxnWarehNum, bxnWarehName, locAdopted, bxnLocId, bxnLocNum,//仓库，仓位 
                bxnBoxRsn, bxnBoxRsnDesc, bxnBoxKind, bxnBoxKindDesc,//箱单原因、包装类别 
                bxnProdStyle, bxnProdStyleDesc,//包装款式
                bxnOprId, bxnOprNum, bxnOprName, bxnOPTime,//操作人员，操作日期
                bxnCancelled, bxnCancelledDesc
                });
        // The results are query output only, which matches the insert, modify and delete rights
        // being set to false in checkPrivileges.
        dataSet.setEditable(false);

        setTitle(DataModel.getDefault().getCaption("BOX_STATUS_QUERY")); //$NON-NLS-1$

        // The list pane is sized in table rows: 40 rows wide by 16 rows high. For example, a row
        // height of 20 gives 800 by 320.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 16));
        listTable.addMouseListener(new ListTableMouseListener());

        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Hides the toolbar component placed right after cancelButton, along with the hidden edit
        // buttons.
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
        deleteButton.setVisible(false);

        detailButton = new JButton();
        detailButton.setAction(detailAction);
        // Clears the caption the action supplied, so the button shows only the action's icon. At
        // design time no icon is set, so the button is blank.
        detailButton.setText("");

        mainToolBar.add(detailButton);

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Columns 0 and 3 are 5-pixel margins. Labels go in column 1 and combos in column 2.
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5};
        // Rows 1 and 3 are 5-pixel gaps. The filler panel later placed in row 3 has a vertical
        // weight of 1, so it takes up the spare height.
        gridBagLayout1.rowHeights = new int[] {0, 5, 0, 5};
        filterModePanel.setLayout(gridBagLayout1);

        modeLabel = new JLabel();
        modeLabel.setText(DataModel.getDefault().getLabel("MODE")); //$NON-NLS-1$
        filterModePanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        modeCombo = new JComboBox();
        // The combo's width is based on eight 'A' characters instead of its longest item, so the
        // width does not change when the mode list is loaded.
        modeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        modeCombo.addItemListener(new ModeComboItemListener());
        // A horizontal weight of 1 with HORIZONTAL fill lets the combo stretch across the panel's
        // width.
        filterModePanel.add(modeCombo, new GridBagConstraints(2, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docTypeLabel = new JLabel();
        docTypeLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_TYPE")); //$NON-NLS-1$
        filterModePanel.add(docTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docTypeCombo = new JComboBox();
        filterModePanel.add(docTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        fillerPanel = new JPanel();
        // This empty panel takes all spare vertical space, which pushes the mode and document-type
        // rows to the top of the panel.
        filterModePanel.add(fillerPanel, new GridBagConstraints(1, 3, 1, 1, 0, 1,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        BorderLayout borderLayout1 = new BorderLayout();
        borderLayout1.setHgap(0);
        borderLayout1.setVgap(0);
        fillerPanel.setLayout(borderLayout1);        
    }

    /**
     * Opens the related document of the current row on a double click.
     */
    private class ListTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            // Any click count of two or more triggers this, so a triple click also opens the
            // document.
            if (evt.getClickCount() >= 2) {
                if (dataSet.rowCount() > 0) {
                    // The document opens inside this frame when the workbench runs a single task,
                    // otherwise in the shared work area. Its key is the current row's unit id and
                    // document number.
                    DocHelper.showByKey(Workbench.singleTask ? BoxStatusQueryFrame.this : Workbench.workArea,
                            listedDocType,
                            new Object[] { dataSet.getBigDecimal("REL_DOC_UNIT_ID"),
                            		dataSet.getString("REL_DOC_NUM") });
                }
            }
        }

    }

    /**
     * Fills the document-type combo with the DOC_TYPE records allowed by the selected mode.
     */
    private class ModeComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // Selecting index -1, as prepared does before choosing the default, lands here and
            // leaves the document-type combo as it was.
            if (modeCombo.getSelectedIndex() < 0) {
                return;
            }
            Vector<CodeValue> v = new Vector<CodeValue>();
            // The mode's code is cast to String, so the mode records must carry string codes.
            String mode = (String) ((CodeValue) modeCombo.getSelectedItem()).code;
            for (int i = 0; i < docTypeRecords.recordCount(); i++) {
                String code = docTypeRecords.getRecord(i).getField("CODE").toString();
                // Mode L accepts six document codes, mode D accepts only GDN and mode R accepts
                // only GRN. Any other mode leaves the list empty, and beforeRefresh then refuses
                // to refresh.
                if (mode.equals("L")) { //$NON-NLS-1$
                    if (code.equals("SLC") || code.equals("PRC") || code.equals("CPR") || code.equals("IBC")
                            || code.equals("IRC") || code.equals("TFN")) {//$NON-NLS-1$
                        v.add(new CodeValue(
                                docTypeRecords.getRecord(i).getField("CODE").getString(), docTypeRecords.getRecord(
                                        i).getField(
                                        "DESCRIPTION").getString()));
                    }
                } else if (mode.equals("D")) {//$NON-NLS-1$
                    if (code.equals("GDN")) { //$NON-NLS-1$
                        v.add(new CodeValue(
                                docTypeRecords.getRecord(i).getField("CODE").getString(), docTypeRecords.getRecord(
                                        i).getField(
                                        "DESCRIPTION").getString()));
                    }
                } else if (mode.equals("R")) {//$NON-NLS-1$
                    if (code.equals("GRN")) {//$NON-NLS-1$
                        v.add(new CodeValue(
                                docTypeRecords.getRecord(i).getField("CODE").getString(), docTypeRecords.getRecord(
                                        i).getField(
                                        "DESCRIPTION").getString()));
                    }
                }
            }
            // A DefaultComboBoxModel built from a non-empty vector selects the first element. For
            // example, switching to mode D with a GDN record present leaves GDN selected and ready
            // to list.
            docTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
        }
    }

    /**
     * Shared by the toolbar button. It opens the same document as a double click on the table.
     */
    private class ShowDetailAction extends AbstractAction {

        ShowDetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"), null); //$NON-NLS-1$
            // The icon is loaded from the class path only at run time, so a visual designer does
            // not need the image resource.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/log.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL"));
        }

        public void actionPerformed(ActionEvent event) {
            // Does nothing when nothing is listed, because there is no current row to take a key
            // from.
            if (dataSet.isEmpty()) {
                return;
            }
            DocHelper.showByKey(Workbench.singleTask ? BoxStatusQueryFrame.this : Workbench.workArea,
                    listedDocType,
                    new Object[] { dataSet.getBigDecimal("REL_DOC_UNIT_ID"),
                    		dataSet.getString("REL_DOC_NUM") });
        }

    }

    /**
     * Stops a refresh when no document type is chosen by throwing an exception whose message names
     * the document-type field. When a type is chosen it returns true; it never returns false.
     */
    @Override
    protected boolean beforeRefresh() {
        if (docTypeCombo.getSelectedItem() == null) {
            throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
                    DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE"))); //$NON-NLS-1$
        } else {
            return true;
        }
    }

    /**
     * Sets the entity class and key column, reads the default-days parameter, and returns the
     * lookup data as an array. Slots hold, in order: BOOLEAN, BOX_PROG, colours, specs, box
     * standards, EDITION, BOX_RSN (used as the mode list), DOC_TYPE, and an array of eight
     * progress sets. prepared reads the slots by these indices.
     */
    protected Object prepareData() throws Exception {
        entityClass = BoxStatusQuery.class;
        keyColumns = new String[] { "BOX_CODE" }; //$NON-NLS-1$
        try {
            // A missing or non-numeric parameter throws, and the throw is swallowed here.
            // defaultDays then keeps its earlier value, initially -1.
            defaultDays = Integer.valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception ignored) {
		}
        Object[] stub = new Object[9];
        stub[0] = SysCodeHelper.getRecordSet("BOOLEAN"); //$NON-NLS-1$
        stub[1] = SysCodeHelper.getRecordSet("BOX_PROG"); //$NON-NLS-1$
        stub[2] = ColorHelper.getRecordSet();
        stub[3] = SpecHelper.getRecordSet();
        VariantHolder error = new VariantHolder();
        VariantHolder boxStandards = new VariantHolder();
        boxStandards.value = new TransientRecordSet();
        // The box standards are listed with null criteria, meaning no filter. A false result
        // becomes an exception carrying the error text returned by the service.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxStandard.class).list(
                null, boxStandards, error)) {
            throw new Exception((String) error.value);
        }
        stub[4] = boxStandards.value;
        stub[5] = SysCodeHelper.getRecordSet("EDITION"); //$NON-NLS-1$
        stub[6] = SysCodeHelper.getRecordSet("BOX_RSN"); //$NON-NLS-1$
        stub[7] = SysCodeHelper.getRecordSet("DOC_TYPE"); //$NON-NLS-1$
        // GDN_PROG comes first, so it becomes the set that prepared merges the others into. Its
        // entries win whenever a code appears in more than one set.
        stub[8] = new RecordSet[] { SysCodeHelper.getRecordSet("GDN_PROG"), //$NON-NLS-1$
                        SysCodeHelper.getRecordSet("GRN_PROG"), SysCodeHelper.getRecordSet("PSC_PROG"), //$NON-NLS-1$//$NON-NLS-2$
                        SysCodeHelper.getRecordSet("IBC_PROG"), SysCodeHelper.getRecordSet("IRC_PROG"), //$NON-NLS-1$ //$NON-NLS-2$
                        SysCodeHelper.getRecordSet("TFN_PROG"), SysCodeHelper.getRecordSet("RTC_PROG"), //$NON-NLS-1$ //$NON-NLS-2$
                        SysCodeHelper.getRecordSet("CPN_PROG") }; //$NON-NLS-1$
        return stub;
    }

    /**
     * Loads each lookup set, merges the progress sets, and then fills the mode combo. Selecting
     * the mode fills the document-type combo in turn.
     */
    protected void prepared(Object object) {
        Object[] stub = (Object[]) object;
        DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) stub[0]);
        DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) stub[1]);
        DataSetHelper.loadFromRecordSet(colors, (RecordSet) stub[2]);
        DataSetHelper.loadFromRecordSet(specs, (RecordSet) stub[3]);
        DataSetHelper.loadFromRecordSet(boxStandards, (RecordSet) stub[4]);
        DataSetHelper.loadFromRecordSet(editions, (RecordSet) stub[5]);
        DataSetHelper.loadFromRecordSet(docTypes, (RecordSet) stub[7]);
        RecordSet[] progressRecords = (RecordSet[]) stub[8];
        // The first progress set is extended in place rather than copied, and the merged result
        // goes into relProgressCodes.
        RecordSet where = progressRecords[0];
        // Merge all document progress codes into the first set, skipping codes already present
        for (int i = 1; i < progressRecords.length; i++) {
            for (int j = 0; j < progressRecords[i].recordCount(); j++) {
                // A negative locate result means the code is not yet present, so only new codes
                // are added. If GRN_PROG repeats a GDN_PROG code, the GDN description is kept.
                // Later sets lose to earlier ones in the same way.
                if (where.locate(0, "CODE", progressRecords[i].getRecord(j).getField("CODE").getString(), 0) < 0)
                    where.append((Record) progressRecords[i].getRecord(j).clone());
            }
        }
        DataSetHelper.loadFromRecordSet(relProgressCodes, where);
        // The mode choices come from the BOX_RSN records in slot 6, with each code paired with its
        // description.
        Vector<CodeValue> v = new Vector();
        RecordSet modeRecords = (RecordSet) stub[6];
        int defaultModeIndex = -1;
        for (int i = 0; i < modeRecords.recordCount(); i++) {
            v.add(new CodeValue(modeRecords.getRecord(i).getField("CODE").getString(), modeRecords.getRecord(i).getField(
                    "DESCRIPTION").getString()));
            // If several records have code D, the last one becomes the default.
            if (modeRecords.getRecord(i).getField("CODE").getString().equals("D")) //$NON-NLS-1$
                defaultModeIndex = i;
        }
        modeCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
        // This is set before the selection below, because the mode listener reads docTypeRecords
        // as soon as a mode is selected.
        docTypeRecords = (RecordSet) stub[7];
        // The new model already selects index 0. Resetting to -1 makes the next selection fire a
        // change even when D sits at index 0, so the document-type combo is filled. With no D
        // record, the mode stays unselected.
        modeCombo.setSelectedIndex(-1);
        if (defaultModeIndex >= 0) {
            modeCombo.setSelectedIndex(defaultModeIndex);
        }
    }

    protected String getReportName() {
        // The report resource path used for printing the list.
        return "com/jalratro/crosslink/logistics/box/client/reports/BoxNote"; //$NON-NLS-1$
    }

    protected Object buildReportDataSource(String reportName) {
        // The report prints straight from the listed data set, so it shows the rows and columns
        // now on screen.
        return dataSet;
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // Enables the detail action only while rows exist, which matches the empty-set guard in
        // actionPerformed.
        detailAction.setEnabled(dataSet.rowCount() > 0);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder error = new VariantHolder();
        // Only viewing is granted, and only when the BOX_STATUS_QUERY privilege is valid for an
        // unknown id. Any error text left in the holder is not read.
        this.canView = SysUserPaHelper.validate(null, "BOX_STATUS_QUERY", Global.UNKNOWN_ID, error);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    /**
     * Asks the remote service for boxes of the selected document type that match the criteria, and
     * returns the record set it filled.
     */
    protected Object listEntity(Object criteria) throws Exception {
        VariantHolder listRecordSet = new VariantHolder();
        listRecordSet.value = new TransientRecordSet();
        VariantHolder error = new VariantHolder();
        // This assumes a document type is selected, the same condition beforeRefresh checks.
        String docType = ((CodeValue) docTypeCombo.getSelectedItem()).code.toString();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxStatusQuery.class)
                .list(docType, criteria, listRecordSet, error))
            throw new RemoteException((String) error.value);
        // This is recorded only after a successful list, so listedDocType always matches the rows
        // returned.
        listedDocType = docType;
        return listRecordSet.value;
    }

	/**
	 * Initialise filter, default last number of Days to current date
	 * @param filter the filterDataSet
	 */
	protected void initializeFilter(DataSet filter) {
		// A non-positive defaultDays, including the -1 left when the parameter cannot be read,
		// leaves the filter dates untouched.
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String key = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(key) != null) {
				// The end date is set from the unmodified calendar before the add below. Moving
				// the add earlier would shift the end date as well.
				filter.setDate(key, new java.sql.Date(calendar.getTimeInMillis()));
			}
			key = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(key) != null) {
				// Subtracting defaultDays-1 days makes the range cover defaultDays calendar days
				// including today. For example, 7 gives a start date six days back, and 1 gives
				// today for both ends.
				calendar.add(Calendar.DATE, -(defaultDays-1));
				filter.setDate(key, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}
}
