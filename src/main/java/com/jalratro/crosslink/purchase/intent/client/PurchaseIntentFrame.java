/*
 * Swing master-detail editor for PUI documents, built on MasterDetailFrame: prepareData() gathers
 * lookup record sets and system parameters, prepared() loads them into the pick-list datasets and
 * sets up the cross-tab grids, and the constructor wires the product and bxi input panels. Header
 * codes such as PUI_TYPE, VENDER_NUM, warehouse and TFR numbers are resolved by column change
 * listeners, which reuse a record stashed by the matching custom-edit dialog and then clear it.
 * Lines are entered either in the plain detail set or, when BXI_ENABLED is true, in the bxi cross
 * tab, which beforeSave() merges into the detail set. recalcPrice and recalcAmounts keep price and
 * amount columns consistent, each guarded against re-entry by a field. runAction calls the
 * PurchaseIntent remote service by reflection for workflow steps such as confirm, check and
 * abolish.
 */
package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.fair.client.PurchaseFairFrame;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 采购意向单
 */
public class PurchaseIntentFrame extends MasterDetailFrame {
    /**
     * Message bundle named Res in this class's package; it supplies the MSG_ texts used below
     * (vender not selected, category mismatch, data collector loading), and a key absent from it
     * makes getString throw MissingResourceException at the point of use.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseIntentFrame.class.getPackage().getName() + ".Res");
    private JdbLabel bxiBoxTotalValue;
    private JLabel bxiBoxTotalCaption;
    private JLabel rowCountLabel;

    private JLabel             rowCountCaption;
    private JLabel srcDocTypeCaption;
    private JPanel rowCountPanel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiFooterPanel;

    private JdbTable           bxiTable;
    /**
     * Second name for the bxi grid, assigned together with bxiTable in initComponents; header
     * setup, editability checks, selection and validation errors for the bxi set all go through
     * this name, so both names always refer to the same JdbTable.
     */
    private JdbTable auxTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiToolButtonFour;
    private JButton bxiToolButtonThree;
    private JButton bxiToolButtonOne;
    private JButton batchButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JdbTextField basicTtlTaxField;
    private JLabel basicTtlTaxCaption;
    private JdbDatePicker reqdDatePicker;
    private JLabel reqdDateCaption;
    private JdbTextField textField;
    private JLabel tfrNameCaption;
    private JdbButton tfrNumFindButton;
    private JdbTextField tfrNumField;
    private JPanel tfrNumPanel;
    private JLabel tfrNumCaption;
    private JdbComboBox bxiEnabledCombo;
    private JLabel bxiEnabledCaption;
    private JdbComboBox reqdCtrlComboBox;

    private JLabel             rqdCtrlCaption;
    private JLabel reqdCtrlCaption;
    private JdbTextField venderNameField;
    private JLabel venderNameCaption;
    private JdbButton venderNumFindButton;
    private JdbTextField venderNumField;

    private JPanel detailTabPanel;
    private JPanel venderNumPanel;
    private JLabel venderNumCaption;
    private JdbTextField psiNumField;
    private JLabel psiNumCaption;
    private JdbLabel rcvWarehLabel;
    private JdbLabel oprCodeValue;

    private JPanel             oprChkrPanel;

    private JPanel             footerLeftPanel;
    private JPanel detailFooterSouthPanel;
    private JdbLabel progressDescLabel;
    private JLabel cancelCaption;

    private JLabel auxCaption;

    /**
     * Same JdbLabel as bxiBoxTotalValue; prepared() binds it to the BOX_SUM aggregate through this
     * name once the bxi columns exist.
     */
    private JdbLabel boxSumLabel;
    private JLabel suspendCaption;
    private JMenuItem abolishMenuItem;
    private JMenuItem transferMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem menuItem;

    private JCheckBox optionCheckBox;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel bxiNorthPanel;
    private JCheckBox bxiAssisInputCheckBox;
    private PssInfoPanel pssInfoPanel;

    private JPanel extraPanel;
    private JPanel detailFooterNorthPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox detailCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox assisInfoCheckBox;
    private JLabel chkrCaption;

    private JdbLabel           oprNameValue;
    private JdbLabel chkrNameValue;
    private JLabel oprCaption;
    private JdbLabel mkvSumValue;
    private JLabel summaryMkvCaption;
    private JdbLabel taxSumValue;
    private JLabel summaryTaxCaption;
    private JdbLabel valSumValue;
    private JLabel summaryValCaption;
    private JdbLabel qtySumValue;
    private JLabel summaryQtyCaption;
    private JdbComboBox puiTypeCombo;
    private JLabel puiTypeCaption;
    private JdbTextField docDateField;
    private JLabel docDateCaption;
    private JdbTextField docNumberField;
    private JLabel puiNumCaption;
    private JPanel basicInfoPanel;
    private JPanel summaryRightPanel;
    private JdbTextField chkTimeField;
    private JLabel chkTimeCaption;
    private JdbTextField opTimeField;
    private JLabel opTimeCaption;
    private JdbTextField basicTtlMkvField;
    private JdbTextField basicTtlBoxField;
    private JdbTextField basicTtlValField;
    private JdbTextField basicTtlQtyField;
    private JLabel basicTtlMkvCaption;
    private JLabel basicTtlBoxCaption;
    private JLabel basicTtlValCaption;
    private JLabel basicTtlQtyCaption;
    private JdbTextField puiAutoChkDescField;
    private JLabel puiAutoChkCaption;
    private JdbTextField puiAutoGenDescField;
    private JLabel puiAutoGenCaption;
    private JPanel basicSpacerPanel;
    private JdbTextField sliAutoChkDescField;
    private JLabel sliAutoChkCaption;
    private JdbTextField sliGenDescField;
    private JLabel sliGenCaption;
    private JdbTextField sliAutoGenDescField;
    private JLabel sliAutoGenCaption;
    private JLabel vdrInvdCaption;
    private JdbTextField rcvWarehNameField;
    private JLabel rcvWarehNameCaption;
    private JdbButton rcvWarehFindButton;
    private JdbTextField rcvWarehField;
    private JPanel rcvWarehPanel;
    private JLabel rcvWarehNumCaption;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehNameCaption;
    private JdbButton delivWarehButton;
    private JdbTextField delivWarehNumField;
    private JPanel delivWarehPanel;
    private JLabel delivWarehLabel;
    /**
     * Pick-list source for SPEC_CODE, SPEC_NUM, SPEC_NAME and BLK_SPEC_NAME in both line sets,
     * filled from parts[5] in prepared().
     */
    private StorageDataSet specDataSet;
    /**
     * Pick-list source shared by the COLOR_CODE and COLOR_NAME lookups of the detail and bxi sets,
     * filled from parts[4]; setting COLOR_ID alone is enough for both to display.
     */
    private StorageDataSet colorDataSet;
    /**
     * Code rows of the PSI_PROG list (parts[1]); the footer label shows PROGRESS_DESC through this
     * lookup.
     */
    private StorageDataSet progressDataSet;

    /**
     * Same object as prodClassDataSet (see initComponents), so the rows prepared() loads through
     * prodClassDataSet from parts[0], the BOOLEAN code list, are what every SYS_CODE_DESC pick
     * list on a true/false column reads.
     */
    private StorageDataSet     sysCodeDataSet;
    private StorageDataSet unitDataSet;
    /**
     * Business type rows for PUI (parts[3]); the PUI_TYPE_DESC pick list reads DESCRIPTION here
     * and PuiTypeControl.load locates a type here to read its PSI_TYPE, requirement flags,
     * RQD_CTRL, BXI_ENABLED and PROD_CAT_ID.
     */
    private StorageDataSet puiTypeDataSet;
    private StorageDataSet rqdCtrlDataSet;
    /**
     * Flat storage behind bxiDataSet: one row per product class, color, edition and EGN_STR with
     * its BOX count and the per-spec quantities; row loads and stores reset it with dataset events
     * switched off.
     */
    private StorageDataSet bxiDataSet2;
    /**
     * EDITION code list (parts[10]) behind EDITION_DESC in both line sets.
     */
    private StorageDataSet editionDataSet;
    /**
     * SAT rows (parts[14]) behind the SAT_NAME lookup keyed by SAT_ID in the bxi set.
     */
    private StorageDataSet satDataSet;
    private StorageDataSet srcDocTypeDataSet;
    /**
     * Cross-tab view over detailDataSet, used only while the spread-out check box is on;
     * DetailSpreadedCheckActionListener attaches it to detailDataSet and detaches it again.
     */
    private TdDataSet detailTableDataSet;

    private TdDataSet secondaryTdDataSet;
    /**
     * Cross-tab view over bxiDataSet2 that the bxi grid always shows; linkDetailDataSets registers
     * this wrapper, not the storage, so validateDetail, beforeSave and the row count label all
     * work on it.
     */
    private TdDataSet bxiDataSet;
    private JdbTextField vdrInvdDescField;
    private JPanel footerRightPanel;
    private JdbLabel footerValSumValue;
    private JLabel footerValCaption;
    private JdbLabel footerQtySumValue;
    private JLabel footerQtyCaption;

    private JPanel             otherInfoPanel;
    private JPanel ordTypePanel;
    private JPanel otherInfoFillerPanel;
    private JLabel ordTypeCaption;
    private JdbComboBox ordTypeCombo;
    private JdbTextField prodCatNameField;
    private JLabel prodCatNameCaption;

    private JdbButton          prodCatFindButton;
    private JdbButton pendingNumButton;
    private JdbTextField pendingNumField;
    private JPanel prodCatPanel;
    private JLabel prodCatIdCaption;
    /**
     * Category record handed from the PROD_CAT_ID custom edit to its change listener; the listener
     * reuses it only when the id matches the new value and then sets it back to null.
     */
    private Record prodCatRecord = null;

    private StorageDataSet ordTypeDataSet;
    private StorageDataSet prodCatDataSet;

    /**
     * Restriction tree rebuilt from the header PROD_CAT_ID in showRowStatus and in the PROD_CAT_ID
     * listener; the product and class selection dialogs and both input panels receive it so they
     * offer only products of that category.
     */
    private ConditionTree conditionTree = new ConditionTree();

    private JLabel bxiQtyCaption;
    private JdbLabel bxiQtyValue;

    private JLabel             bxiValCaption;

    private JdbLabel bxiValValue;

    private StorageDataSet prodClassDataSet;
    private JLabel statusLabel;

    private JMenuItem confMenuItem;
    private JdbLabel bxiSumValue;
    private JLabel stPsiNumCaption;
    private JdbTextField stPsiNumField;
    private JLabel endPsiNumCaption;
    private JdbTextField endPsiNumField;
    private JdbTextField endUnitNameField;
    private JLabel endUnitNameCaption;
    private JdbTextField endUnitNumField;
    private JLabel endUnitNumCaption;
    private JdbTextField endWarehNameField;
    private JLabel endWarehNameCaption;
    private JdbTextField endWarehNumField;
    private JLabel endWarehNumCaption;

    /**
     * Builds column metadata for the master, detail and bxi sets, opens them, and lays out every
     * panel, tab, tool bar, menu item and footer label. The constructor calls it once before
     * pack(), so every dataset and component that later methods touch must be created here; the
     * datasets must be opened before components are bound to their column names.
     */
    private void initComponents() throws Exception {
        // One StorageDataSet under two names: prepared() loads it through prodClassDataSet, and
        // the SYS_CODE_DESC pick lists for the boolean columns read it through sysCodeDataSet.
        prodClassDataSet = sysCodeDataSet = new StorageDataSet();
        puiTypeDataSet                 = new StorageDataSet();
        progressDataSet                = new StorageDataSet();
        editionDataSet                 = new StorageDataSet();
        srcDocTypeDataSet              = new StorageDataSet();
        ordTypeDataSet                 = new StorageDataSet();
        prodCatDataSet                 = new StorageDataSet();
        rqdCtrlDataSet                 = new StorageDataSet();
        satDataSet                     = new StorageDataSet();

        Column column1                 = new Column();

        column1.setVisible(0);
        column1.setModel("PUI.UNIT_ID");

        Column column2 = new Column();

        column2.setVisible(0);
        column2.setModel("SYS_UNIT.UNIT_CODE");

        Column column3 = new Column();

        column3.setVisible(0);
        column3.setModel("SYS_UNIT.UNIT_NAME");

        Column column4 = new Column();

        column4.setModel("PUI.PUI_NUM");

        Column column5 = new Column();

        column5.setModel("PSI.DOC_DATE");

        Column column6 = new Column();

        // A PUI_TYPE change first asks whether existing lines may be dropped, then copies the
        // type's control flags into the row (MasterDataSetPuiTypeColumnChangeListener).
        column6.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetPuiTypeColumnChangeListener());
        column6.setVisible(0);
        column6.setModel("PUI.PUI_TYPE");

        Column column7 = new Column();

        // PUI_TYPE_DESC is a lookup: the row's PUI_TYPE is matched against PUI_TYPE in
        // puiTypeDataSet and DESCRIPTION is displayed, so choosing a description in the combo
        // writes PUI_TYPE.
        column7.setPickList(new PickListDescriptor(puiTypeDataSet, new String[] { "PUI_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUI_TYPE" },
                "DESCRIPTION", true));
        column7.setModel("PUI_TYPE.PUI_TYPE_DESC");

        Column column8 = new Column();

        column8.setVisible(0);
        column8.setModel("PSI.PSI_TYPE");

        Column column9 = new Column();

        column9.setModel("PUI.PSI_NUM");

        Column column10 = new Column();

        column10.setVisible(0);
        column10.setModel("PSI.RCV_WAREH_ID");

        Column column11 = new Column();

        // Unit number columns pair a custom-edit listener, which opens a select dialog and stashes
        // the chosen record, with a change listener that resolves the typed or chosen number into
        // the matching id and name columns.
        column11.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetRcvWarehNumColumnCustomEditListener());
        column11.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetRcvWarehNumColumnChangeListener());
        column11.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column column12 = new Column();

        column12.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column column13 = new Column();

        column13.setVisible(0);
        column13.setModel("PSI.PUI_AUTO_GEN");

        Column column14 = new Column();

        // Each *_DESC pick list on sysCodeDataSet maps a code column, here PUI_AUTO_GEN, to
        // DESCRIPTION from the BOOLEAN code list loaded into that dataset.
        column14.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUI_AUTO_GEN" },
                "DESCRIPTION", true));
        column14.setModel("SYS_CODE_DESC.PUI_AUTO_GEN_DESC");

        Column column15 = new Column();

        column15.setVisible(0);
        column15.setModel("PSI.PUI_AUTO_CHK");

        Column column16 = new Column();

        column16.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUI_AUTO_CHK" },
                "DESCRIPTION", true));
        column16.setModel("SYS_CODE_DESC.PUI_AUTO_CHK_DESC");

        Column column17 = new Column();

        column17.setVisible(0);
        column17.setModel("PSI.VENDER_ID");

        Column column18 = new Column();

        column18.setVisible(0);
        column18.setModel("PSI.VENDEE_ID");

        Column column19 = new Column();

        // VENDER_NUM drives several defaults: its change listener fills VENDER_ID and VENDER_NAME,
        // clears the delivery warehouse and proposes delivery and receiving warehouse numbers from
        // the vendee, vender and company records.
        column19.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetVenderNumColumnCustomEditListener());
        column19.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetVenderNumColumnChangeListener());
        column19.setModel("VENDER.VENDER_NUM");

        Column column20 = new Column();

        column20.setModel("VENDER.VENDER_NAME");

        Column column21 = new Column();

        column21.setVisible(0);
        column21.setModel("PSI.VDR_INVD");

        Column column22 = new Column();

        column22.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "VDR_INVD" },
                "DESCRIPTION", true));
        column22.setModel("SYS_CODE_DESC.VDR_INVD_DESC");

        Column column23 = new Column();

        column23.setVisible(0);
        column23.setModel("PSI.DELIV_WAREH_ID");

        Column column24 = new Column();

        column24.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetDelivWarehNumColumnCustomEditListener());
        column24.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetDelivWarehNumColumnChangeListener());
        column24.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column column25 = new Column();

        column25.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column column26 = new Column();

        column26.setModel("PSC.TRAN_UNIT_ID");

        Column column27 = new Column();

        // TRAN_UNIT_NUM is resolved among the owner's units of type VD, like VENDER_NUM, but only
        // TRAN_UNIT_ID and TRAN_UNIT_NAME are filled.
        column27.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetTranUnitNumColumnChangeListener());
        column27.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetTranUnitNumColumnCustomEditListener());
        column27.setCustomEditable(true);
        column27.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column column28 = new Column();

        column28.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column column29 = new Column();

        column29.setVisible(0);
        column29.setModel("PSI.PUI_GEN");

        Column column30 = new Column();

        column30.setVisible(0);
        column30.setModel("PSI.SLI_GEN");

        Column column31 = new Column();

        column31.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLI_GEN" },
                "DESCRIPTION", true));
        column31.setModel("SYS_CODE_DESC.SLI_GEN_DESC");

        Column column32 = new Column();

        column32.setVisible(0);
        column32.setModel("PSI.SLI_AUTO_GEN");

        Column column33 = new Column();

        column33.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLI_AUTO_GEN" },
                "DESCRIPTION", true));
        column33.setModel("SYS_CODE_DESC.SLI_AUTO_GEN_DESC");

        Column column34 = new Column();

        column34.setVisible(0);
        column34.setModel("PSI.SLI_AUTO_CHK");

        Column column35 = new Column();

        column35.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLI_AUTO_CHK" },
                "DESCRIPTION", true));
        column35.setModel("SYS_CODE_DESC.SLI_AUTO_CHK_DESC");

        Column column36 = new Column();

        // TFR_NUM edits are validated against the chosen record's CHECKED and CLOSED flags, and
        // after the change applyTfrRestriction narrows product selection to that TFR.
        column36.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetTfrNumColumnChangeListener());
        column36.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetTfrNumColumnCustomEditListener());
        column36.setModel("PSI.TFR_NUM");

        Column column37 = new Column();

        column37.setModel("TFR.TFR_NAME");

        Column column38 = new Column();

        // RQD_CTRL changes clear the line or header dates that no longer apply (clearReqdDate) and
        // redraw the row state.
        column38.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetRqdCtrlColumnChangeListener());
        column38.setVisible(0);
        column38.setModel("PSI.RQD_CTRL");

        Column column39 = new Column();

        // RQD_CTRL_DESC reads its own code list, rqdCtrlDataSet from parts[2], rather than the
        // shared boolean list.
        column39.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "RQD_CTRL" },
                "DESCRIPTION", true));
        column39.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

        Column column40 = new Column();

        column40.setModel("PSI.REQD_DATE");

        Column column41 = new Column();

        column41.setVisible(0);
        column41.setModel("PSI.SRC_DOC_TYPE");

        Column column42 = new Column();

        column42.setPickList(new PickListDescriptor(srcDocTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true));
        column42.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column column43 = new Column();

        column43.setVisible(0);
        column43.setModel("PSI.SRC_DOC_UNIT_ID");

        Column column44 = new Column();

        column44.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

        Column column45 = new Column();

        column45.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

        Column column46 = new Column();

        column46.setModel("PSI.SRC_DOC_NUM");

        Column column47 = new Column();

        column47.addColumnCustomEditListener(
                new PurchaseIntentFrame.MasterDataSetProdCatIdColumnCustomEditLister());
        // PROD_CAT_ID is either forced by the type or picked by the user; its change listener
        // confirms dropping lines, fills PROD_CAT_NAME and rebuilds conditionTree.
        column47.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetProdCatIdColumnChangeLister());
        column47.setModel("PSC.PROD_CAT_ID");

        Column column48 = new Column();

        column48.setCalcType(3);
        // PROD_CAT_NAME is looked up in prodCatDataSet by PROD_CAT_ID; the PROD_CAT_ID listener
        // also writes it when it resolves a category.
        column48.setPickList(new PickListDescriptor(prodCatDataSet, new String[] {
                    "PROD_CAT_ID"
                }, new String[] {
                    "PROD_CAT_NAME"
                }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        column48.setModel("PROD_CAT.PROD_CAT_NAME");

        Column column49 = new Column();

        column49.setModel("PSC.ORD_TYPE");
        column49.setVisible(0);

        Column column50 = new Column();

        column50.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
        // ORD_TYPE_DESC maps ORD_TYPE through ordTypeDataSet (parts[13]); validateMaster requires
        // ORD_TYPE only when the resolved TFR record has PTS_CTRL set.
        column50.setPickList(new PickListDescriptor(ordTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ORD_TYPE" },
                "DESCRIPTION", true));

        Column column51 = new Column();

        column51.setModel("PSI.TTL_QTY");

        Column column52 = new Column();

        column52.setModel("PSI.TTL_BOX");

        Column column53 = new Column();

        column53.setModel("PSI.TTL_VAL");

        Column column54 = new Column();

        column54.setModel("PSI.TTL_TAX");

        Column column55 = new Column();

        column55.setModel("PSI.TTL_MKV");

        Column column56 = new Column();

        column56.setVisible(0);
        column56.setModel("PSI.OPR_ID");

        Column column57 = new Column();

        column57.setModel("OPR.OPR_CODE");

        Column column58 = new Column();

        column58.setModel("OPR.OPR_NAME");

        Column column59 = new Column();

        column59.setModel("PSI.OP_TIME");

        Column column60 = new Column();

        column60.setVisible(0);
        column60.setModel("PUI.CHKR_ID");

        Column column61 = new Column();

        column61.setModel("CHKR.CHKR_NUM");

        Column column62 = new Column();

        column62.setModel("CHKR.CHKR_NAME");

        Column column63 = new Column();

        column63.setModel("PUI.CHK_TIME");

        Column column64 = new Column();

        column64.setVisible(0);
        column64.setModel("PSI.EFFECTIVE");

        Column column65 = new Column();

        column65.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
                "DESCRIPTION", true));
        column65.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column column66 = new Column();

        column66.setVisible(0);
        column66.setModel("PSI.PROGRESS");

        Column column67 = new Column();

        column67.setPickList(new PickListDescriptor(progressDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
                "DESCRIPTION", true));
        column67.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column column68 = new Column();

        column68.setVisible(0);
        column68.setModel("PUI.SUSPENDED");

        Column column69 = new Column();

        column69.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
                "DESCRIPTION", true));
        column69.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column column70 = new Column();

        column70.setVisible(0);
        column70.setModel("PSI.CANCELLED");

        Column column71 = new Column();

        column71.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
                "DESCRIPTION", true));
        column71.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column column72 = new Column();

        // Switching BXI_ENABLED empties whichever line set is no longer used and can move the
        // selected tab to the bxi grid.
        column72.addColumnChangeListener(
                new PurchaseIntentFrame.MasterDataSetBxiEnabledColumnChangeListener());
        column72.setVisible(0);
        column72.setModel("PSI.BXI_ENABLED");

        Column column73 = new Column();

        column73.setPickList(new PickListDescriptor(sysCodeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" },
                "DESCRIPTION", true));
        column73.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column column74 = new Column();

        // ST_PSI_NUM and END_PSI_NUM are read-only at the column level, whatever the text fields
        // bound to them allow.
        column74.setEditable(false);
        column74.setModel("PSI.ST_PSI_NUM");

        Column column75 = new Column();

        column75.setVisible(0);
        column75.setModel("PSC.ST_UNIT_ID");

        Column column76 = new Column();

        column76.setModel("ST_UNIT.ST_UNIT_NUM");

        Column column77 = new Column();

        column77.setModel("ST_UNIT.ST_UNIT_NAME");

        Column column78 = new Column();

        column78.setVisible(0);
        column78.setModel("PSC.ST_WAREH_ID");

        Column column79 = new Column();

        column79.setModel("ST_WAREH.ST_WAREH_NUM");

        Column column80 = new Column();

        column80.setModel("ST_WAREH.ST_WAREH_NAME");

        Column column81 = new Column();

        column81.setEditable(false);
        column81.setModel("PSI.END_PSI_NUM");

        Column column82 = new Column();

        column82.setVisible(0);
        column82.setModel("PSC.END_UNIT_ID");

        Column column83 = new Column();

        column83.setModel("END_UNIT.END_UNIT_NUM");

        Column column84 = new Column();

        column84.setModel("END_UNIT.END_UNIT_NAME");

        Column column85 = new Column();

        column85.setVisible(0);
        column85.setModel("PSC.END_WAREH_ID");

        Column column86 = new Column();

        column86.setModel("END_WAREH.END_WAREH_NUM");

        Column column87 = new Column();

        column87.setModel("END_WAREH.END_WAREH_NAME");

        Column column88 = new Column();

        column88.setModel("PSI.REMARKS");

        Column column89 = new Column();

        column89.setModel("PSI.TTL_QTY");
        // Aggregate columns get their own names, TTL_QTY_SUM and TTL_VAL_SUM, so the list footer
        // can show totals of TTL_QTY and TTL_VAL over all loaded master rows while the per-row
        // columns keep their names.
        column89.setColumnName("TTL_QTY_SUM");
        column89.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        column89.setCalcType(2);

        Column column90 = new Column();

        column90.setModel("PSI.TTL_VAL");
        column90.setColumnName("TTL_VAL_SUM");
        column90.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        column90.setCalcType(2);
        // Array order, not the local variable numbering, fixes the master column order: column23
        // to column28 follow column9, and column32 and column33 come before column29.
        masterDataSet.setColumns(new Column[] {
                column1, column2, column3, column4, column5, column6, column7, column8, column9, column23, column24, column25, column26,
                column27, column28, column13, column14, column15, column16, column17, column18, column19, column20, column10, column11, column12, column21, column22, column32, column33,
                column29, column30, column31, column34,
                column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52, column53,
                column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68, column69, column70, column71,
                column72, column73, column74, column75, column76, column77, column78, column79, column80, column81, column82, column83, column84, column85, column86, column87, column88, column89,
                column90
            });
        // Opened only after setColumns, so the components bound below find every column name they
        // use.
        masterDataSet.open();

        colorDataSet  = new StorageDataSet();
        specDataSet   = new StorageDataSet();

        Column column91 = new Column();

        column91.setVisible(0);
        column91.setModel("PSI_DTL.PROD_ID");

        Column column92 = new Column();

        // PROD_CODE identifies a plain detail line; its custom edit opens ProductSelectDialog and
        // its change listener loads product id, class, color, spec and edition from the product
        // record.
        column92.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetProdCodeColumnChangeListener());
        column92.addColumnCustomEditListener(
                new PurchaseIntentFrame.DetailDataSetProdCodeColumnCustomEditListener());
        column92.setCustomEditable(true);
        column92.setModel("PRODUCT.PROD_CODE");

        Column column93 = new Column();

        column93.setVisible(0);
        column93.setModel("PROD_CLS.PROD_CLS_ID");

        Column column94 = new Column();

        column94.setCustomEditable(true);
        column94.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetProdClsCodeColumnChangeListener());
        column94.addColumnCustomEditListener(
                new PurchaseIntentFrame.DetailDataSetProdClsCodeColumnCustomEditListener());
        column94.setVisible(0);
        column94.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column95 = new Column();

        column95.setEditable(false);
        column95.setModel("PROD_CLS.PROD_NAME");

        Column column96 = new Column();

        column96.setVisible(0);
        column96.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column97 = new Column();

        column97.setVisible(0);
        column97.setModel("PROD_CLS.QTY_DIGIT");

        Column column98 = new Column();

        // COLOR_ID validation can fill the product class from the color record when the class is
        // still empty; the bxi set delegates to this listener as well.
        column98.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetColorIdColumnChangeListener());
        column98.setVisible(0);
        column98.setModel("COLOR.COLOR_ID");

        Column column99 = new Column();

        column99.setCustomEditable(true);
        column99.addColumnCustomEditListener(
                new PurchaseIntentFrame.DetailDataSetColorCodeColumnCustomEditListener());
        // COLOR_CODE and COLOR_NAME are lookups on colorDataSet keyed by COLOR_ID, so only
        // COLOR_ID has to be stored.
        column99.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        column99.setVisible(0);
        column99.setModel("COLOR.COLOR_CODE");

        Column column100 = new Column();

        column100.setEditable(false);
        column100.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column100.setModel("COLOR.COLOR_NAME");

        Column column101 = new Column();

        column101.setVisible(0);
        column101.setModel("PRODUCT.SPEC_ID");

        Column column102 = new Column();

        column102.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                "SPEC_CODE", true));
        column102.setVisible(0);
        column102.setModel("SPEC.SPEC_CODE");

        Column column103 = new Column();

        column103.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column103.setVisible(0);
        column103.setModel("SPEC.SPEC_NUM");

        Column column104 = new Column();

        column104.setEditable(false);
        column104.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
                "SPEC_NAME", true));
        column104.setModel("SPEC.SPEC_NAME");

        Column column105 = new Column();

        column105.setModel("PRODUCT.EDITION");
        column105.setVisible(0);

        Column column106 = new Column();

        column106.setModel("SYS_CODE_DESC.EDITION_DESC");
        column106.setEditable(false);
        column106.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));

        Column column108 = new Column();

        column108.setVisible(0);
        column108.setModel("PSI_DTL.LINE_NUM");

        Column column109 = new Column();

        column109.setVisible(0);
        column109.setModel("PSI_DTL.ROW_NUM");

        Column column110 = new Column();

        column110.setModel("PSI_DTL.REQD_DATE");

        Column column111 = new Column();

        // UNIT_PRICE, DISC_RATE and FNL_PRICE call recalcPrice; FNL_PRICE, TAX_RATE,
        // MK_UNIT_PRICE, QTY and TAX call recalcAmounts. Each function guards itself with a field
        // so the writes it makes do not recurse through these listeners.
        column111.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetUnitPriceColumnChangeListener());
        column111.setModel("PSI_DTL.UNIT_PRICE");

        Column column112 = new Column();

        column112.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetDiscRateColumnChangeListener());
        column112.setModel("PSI_DTL.DISC_RATE");

        Column column113 = new Column();

        column113.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetFnlPriceColumnChangeListener());
        column113.setModel("PSI_DTL.FNL_PRICE");

        Column column114 = new Column();

        column114.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetTaxRateColumnChangeListener());
        column114.setModel("PSI_DTL.TAX_RATE");

        Column column115 = new Column();

        column115.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetMkUnitPriceColumnChangeListener());
        column115.setModel("PSI_DTL.MK_UNIT_PRICE");

        Column column116 = new Column();

        column116.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetQtyColumnChangeListener());
        column116.setModel("PSI_DTL.QTY");

        Column column117 = new Column();

        column117.setEditable(false);
        column117.setModel("PSI_DTL.VAL");

        Column column118 = new Column();

        column118.setEditable(false);
        column118.setModel("PSI_DTL.TAX");
        // TAX starts read-only; prepared() makes it editable when DOC_TAX_DIRECTLY_EDITABLE is
        // true, and its listener then clamps the entered tax and derives TAX_RATE from it.
        column118.addColumnChangeListener(
                new PurchaseIntentFrame.DetailDataSetTaxColumnChangeListener());

        Column column119 = new Column();

        column119.setEditable(false);
        column119.setModel("PSI_DTL.MKV");

        Column column120 = new Column();

        column120.setModel("PSI_DTL.REMARKS");

        Column column121 = new Column();

        column121.setVisible(0);
        // MAX_LINE_NUM and MAX_ROW_NUM hold the highest LINE_NUM and ROW_NUM in the set;
        // validateDetail numbers a new line as that maximum plus one.
        column121.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column121.setCalcType(2);
        column121.setScale(0);
        column121.setPrecision(6);
        column121.setDataType(Variant.BIGDECIMAL);
        column121.setColumnName("MAX_LINE_NUM");

        Column column122 = new Column();

        column122.setVisible(0);
        column122.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column122.setCalcType(2);
        column122.setScale(0);
        column122.setPrecision(6);
        column122.setDataType(Variant.BIGDECIMAL);
        column122.setColumnName("MAX_ROW_NUM");

        Column column123 = new Column();

        column123.setModel("PSI_DTL.QTY");
        // These sums feed the detail summary labels bound to QTY_SUM, VAL_SUM, TAX_SUM and
        // MKV_SUM; prepared() hides the value summary when prices may not be viewed.
        column123.setColumnName("QTY_SUM");
        column123.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column123.setCalcType(2);

        Column column124 = new Column();

        column124.setModel("PSI_DTL.VAL");
        column124.setColumnName("VAL_SUM");
        column124.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column124.setCalcType(2);

        Column column125 = new Column();

        column125.setModel("PSI_DTL.TAX");
        column125.setColumnName("TAX_SUM");
        column125.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        column125.setCalcType(2);

        Column column126 = new Column();

        column126.setModel("PSI_DTL.MKV");
        column126.setColumnName("MKV_SUM");
        column126.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
        column126.setCalcType(2);
        detailDataSet.setColumns(new Column[] {
                column91, column92, column93, column94, column95, column96, column97, column98, column99, column100, column101, column102, column103, column104, column105, column106, column108,
                column109, column110, column111, column112, column113, column114, column115, column116, column117, column118, column119, column120, column121, column122, column123, column124,
                column125, column126
            });
        detailDataSet.open();
        // In plain mode, moving between detail rows sends the new product to the assistance info
        // panel; the cross-tab view has its own navigation listener for spread mode.
        detailDataSet.addNavigationListener(
                new PurchaseIntentFrame.DetailDataSetNavigationListener());
        // Flat storage columns for bxi lines, later wrapped by bxiDataSet, whose cross tab spreads
        // the per-spec QTY values across columns.
        bxiDataSet2 = new StorageDataSet();

        Column column127 = new Column();

        column127.setVisible(0);
        column127.setModel("PRODUCT.PROD_ID");

        Column column128 = new Column();

        column128.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetProdCodeColumnChangeListener());
        // Even in the bxi set, PROD_CODE validation delegates to the detail set's PROD_CODE
        // listener.
        column128.setModel("PRODUCT.PROD_CODE");

        Column column129 = new Column();

        column129.setVisible(0);
        column129.setModel("PSI_BXI.PROD_CLS_ID");

        Column column130 = new Column();

        column130.addColumnCustomEditListener(
                new PurchaseIntentFrame.BxiDataSetProdClsCodeColumnCustomEditListener());
        column130.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetProdClsCodeColumnChangeListener());
        column130.setCustomEditable(true);
        column130.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column131 = new Column();

        column131.setEditable(false);
        column131.setModel("PROD_CLS.PROD_NAME");

        Column column132 = new Column();

        column132.setVisible(0);
        column132.setModel("PROD_CLS.SPEC_GRP_ID");

        Column column133 = new Column();

        column133.setVisible(0);
        column133.setModel("PROD_CLS.QTY_DIGIT");

        Column column134 = new Column();

        column134.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetColorIdColumnChangeListener());
        column134.setVisible(0);
        column134.setModel("PSI_BXI.COLOR_ID");

        Column column135 = new Column();

        column135.setCustomEditable(true);
        column135.addColumnCustomEditListener(
                new PurchaseIntentFrame.BxiDataSetColorCodeColumnCustomEditListener());
        column135.setVisible(0);
        column135.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        column135.setModel("COLOR.COLOR_CODE");

        Column column136 = new Column();

        column136.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column136.setModel("COLOR.COLOR_NAME");
        column136.setEditable(false);

        Column column137 = new Column();

        column137.setModel("PROD_CLS.EDITION");
        column137.setVisible(0);

        Column column138 = new Column();

        column138.setModel("SYS_CODE_DESC.EDITION_DESC");
        column138.setEditable(false);
        column138.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));

        Column column139 = new Column();

        column139.setVisible(0);
        column139.setModel("PSI_BXI.EGN_STR");

        Column column140 = new Column();

        column140.setVisible(0);
        column140.setModel("PSI_BXI.LINE_NUM");

        Column column141 = new Column();

        column141.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetMkUnitPriceColumnChangeListener());
        // bxi price and amount columns reuse PSI_DTL models, so their captions and formats match
        // the detail columns while the data stays in the bxi storage.
        column141.setModel("PSI_DTL.MK_UNIT_PRICE");

        Column column142 = new Column();

        column142.setVisible(0);
        column142.setModel("PSI_BXI.SAT_ID");

        Column column143 = new Column();

        column143.setModel("SAT.SAT_NUM");

        Column column144 = new Column();

        column144.setModel("SAT.SAT_NAME");
        column144.setPickList(new PickListDescriptor(satDataSet, new String[] { "SAT_ID" },
                new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME",
                true));
        column144.setEditable(false);
        column144.setVisible(0);

        Column column145 = new Column();

        column145.setModel("SPEC.SPEC_ID");
        // SPEC_ID, SPEC_NUM and SPEC_NAME models are reused under BLK_ names so they do not clash
        // with SPEC_NUM, the expanded key; setting BLK_SPEC_NUM stores EGN_STR as "<spec id>=1"
        // with SAT_ID set to Global.UNKNOWN_ID (see BxiTdDataSetColumnChangeListener).
        column145.setColumnName("BLK_SPEC_ID");
        column145.setVisible(0);

        Column column146 = new Column();

        column146.setModel("SPEC.SPEC_NUM");
        column146.setColumnName("BLK_SPEC_NUM");
        column146.setCustomEditable(true);
        column146.addColumnCustomEditListener(
                new PurchaseIntentFrame.BxiDataSetBlkSpecNumColumnCustomEditListener());
        column146.setVisible(0);

        Column column147 = new Column();

        column147.setModel("SPEC.SPEC_NAME");
        column147.setColumnName("BLK_SPEC_NAME");
        column147.setEditable(false);
        // BLK_SPEC_NAME looks up SPEC_NAME in specDataSet with BLK_SPEC_ID as the key, so it
        // follows BLK_SPEC_ID rather than the line's SPEC_ID.
        column147.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
                "SPEC_NAME", true));
        column147.setVisible(0);

        Column column148 = new Column();

        column148.setEditable(false);
        column148.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column column149 = new Column();

        column149.setEditable(false);
        column149.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column column150 = new Column();

        column150.setVisible(0);
        column150.setModel("PSI_BXI.UNIT_QTY");

        Column column151 = new Column();

        column151.setModel("PSI_BXI.REQD_DATE");

        Column column152 = new Column();

        column152.setModel("PSI_BXI.BOX");
        // BOX must be above zero unless negative quantities are allowed for PUI
        // (BxiDataSetBoxColumnChangeListener).
        column152.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetBoxColumnChangeListener());

        Column column153 = new Column();

        column153.setModel("PSI_DTL.QTY");
        column153.setColumnName("BOX_QTY");
        column153.setEditable(false);
        // BOX_QTY and BOX_VAL are computed per row by the calcFields listener installed in
        // prepared(): BOX times the summed per-spec quantity, then FNL_PRICE times that result.
        column153.setCalcType(1);

        Column column154 = new Column();

        column154.setModel("PSI_DTL.VAL");
        column154.setColumnName("BOX_VAL");
        column154.setEditable(false);
        column154.setCalcType(1);

        Column column155 = new Column();

        column155.setVisible(0);
        column155.setModel("PRODUCT.SPEC_ID");

        Column column156 = new Column();

        column156.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column156.setVisible(0);
        column156.setModel("SPEC.SPEC_NUM");

        Column column157 = new Column();

        column157.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetQtyColumnChangeListener());
        // QTY is the per-spec quantity that the cross tab expands into QTY$ columns; its listener
        // rounds to QTY_DIGIT places and demands a value above zero.
        column157.setModel("EGN_TBL_DTL.QTY");

        Column column158 = new Column();

        column158.setEditable(false);
        column158.setModel("PSI_DTL.VAL");

        Column column159 = new Column();

        column159.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetUnitPriceColumnChangeListener());
        column159.setModel("PSI_DTL.UNIT_PRICE");

        Column column160 = new Column();

        column160.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetDiscRateColumnChangeListener());
        column160.setModel("PSI_DTL.DISC_RATE");

        Column column161 = new Column();

        column161.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetFnlPriceColumnChangeListener());
        column161.setModel("PSI_DTL.FNL_PRICE");

        Column column162 = new Column();

        column162.setEditable(false);
        column162.setModel("PSI_DTL.TAX");

        Column column163 = new Column();

        column163.setEditable(false);
        column163.setModel("PSI_DTL.MKV");

        Column column164 = new Column();

        column164.addColumnChangeListener(
                new PurchaseIntentFrame.BxiDataSetTaxRateColumnChangeListener());
        column164.setModel("PSI_DTL.TAX_RATE");

        Column column165 = new Column();

        column165.setModel("PSI_BXI.REMARKS");

        Column column166 = new Column();

        column166.setVisible(0);
        column166.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column166.setCalcType(2);
        column166.setScale(0);
        column166.setPrecision(6);
        column166.setDataType(Variant.BIGDECIMAL);
        column166.setColumnName("MAX_LINE_NUM");

        Column column167 = new Column();

        column167.setVisible(0);
        column167.setModel("PSI_BXI.BOX");
        column167.setColumnName("BOX_SUM");
        // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM total the bxi rows for the bxi footer labels, which
        // prepared() binds to these names.
        column167.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        column167.setCalcType(2);

        Column column168 = new Column();

        column168.setVisible(0);
        column168.setModel("PSI_DTL.QTY");
        column168.setColumnName("BOX_QTY_SUM");
        column168.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        column168.setCalcType(2);

        Column column169 = new Column();

        column169.setVisible(0);
        column169.setModel("PSI_DTL.VAL");
        column169.setColumnName("BOX_VAL_SUM");
        column169.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        column169.setCalcType(2);
        // Array order again sets the bxi column order: the price columns and TAX_RATE follow
        // UNIT_QTY, and REQD_DATE, the SAT columns and the spec columns follow them.
        bxiDataSet2.setColumns(new Column[] {
                column127, column128, column129, column130, column131, column132, column133, column134, column135, column136, column137, column138, column139, column140, column141, column145,
                column146, column147, column148, column149, column150, column159, column160, column161, column164,
                column151, column142, column143, column144, column155, column156, column157, column158, column162, column163, column152, column153, column154, column165, column166, column167, column168,
                column169
            });
        bxiDataSet2.open();

        // Window title is the data model's caption for PUI.
        this.setTitle(DataModel.getDefault().getCaption("PUI"));
        // Preferred sizes derive from the row height, so the panes scale with the font: with
        // 16-pixel rows the list pane asks for 160 by 160 and the detail pane for 400 by 208.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
                detailTable.getRowHeight() * 13));

        GridBagLayout gridBagLayout3 = new GridBagLayout();

        // Rows and columns 5 pixels wide act as spacers between the caption/value pairs placed at
        // the other indexes.
        gridBagLayout3.rowHeights    = new int[] { 5, 0, 5 };
        gridBagLayout3.columnWidths  = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0 };
        detailSummaryExtendedPanel.setLayout(gridBagLayout3);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0D);

        GridBagLayout layout = new GridBagLayout();

        // Master layout: captions in grid columns 1, 4 and 7 with fields in 2, 5 and 8, and
        // content on rows 0, 2, 4 and 6 separated by 5-pixel rows.
        layout.rowHeights    = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
        layout.columnWidths  = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        masterPanel.setLayout(layout);

        puiNumCaption = new JLabel();
        puiNumCaption.setText(DataModel.getDefault().getLabel("PUI.PUI_NUM"));
        masterPanel.add(puiNumCaption,
                new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docNumberField = new JdbTextField();
        docNumberField.setDataSet(masterDataSet);
        // Read-only by default; prepareData registers this field in masterComponents with the
        // DOC_NUMBER_EDITABLE flag for PUI.
        docNumberField.setEditable(false);
        docNumberField.setColumnName("PUI_NUM");
        docNumberField.setColumns(8);
        masterPanel.add(docNumberField,
                new GridBagConstraints(2, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateCaption = new JLabel();
        docDateCaption.setText(DataModel.getDefault().getLabel("PSI.DOC_DATE"));
        masterPanel.add(docDateCaption,
                new GridBagConstraints(4, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField,
                new GridBagConstraints(5, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        puiTypeCaption = new JLabel();
        // Captions drawn in SystemColor.activeCaption mark required header fields; showRowStatus
        // recolors the warehouse and TFR captions according to the selected type.
        puiTypeCaption.setForeground(SystemColor.activeCaption);
        puiTypeCaption.setText(DataModel.getDefault().getLabel("PUI.PUI_TYPE"));
        masterPanel.add(puiTypeCaption,
                new GridBagConstraints(7, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiTypeCombo = new JdbComboBox();
        puiTypeCombo.setDataSet(masterDataSet);
        puiTypeCombo.setColumnName("PUI_TYPE_DESC");
        // A prototype value of eight 'A' characters fixes the combo's preferred width instead of
        // measuring the longest description.
        puiTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(puiTypeCombo,
                new GridBagConstraints(8, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        venderNumCaption = new JLabel();
        venderNumCaption.setForeground(SystemColor.activeCaption);
        venderNumCaption.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
        masterPanel.add(venderNumCaption,
                new GridBagConstraints(1, 2, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        venderNumPanel = new JPanel();
        venderNumPanel.setLayout(new BorderLayout());
        masterPanel.add(venderNumPanel,
                new GridBagConstraints(2, 2, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        venderNumField = new JdbTextField();
        venderNumField.setColumns(8);
        venderNumField.setDataSet(masterDataSet);
        venderNumField.setColumnName("VENDER_NUM");
        venderNumPanel.add(venderNumField, BorderLayout.CENTER);

        venderNumFindButton = new JdbButton();
        venderNumFindButton.setDataSet(masterDataSet);
        venderNumFindButton.setColumnName("VENDER_NUM");
        venderNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        // Find buttons are bound to the same column as their text field and load the shared
        // find.png from the class path.
        venderNumFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        venderNumPanel.add(venderNumFindButton, BorderLayout.EAST);
        venderNameCaption = new JLabel();
        venderNameCaption.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
        masterPanel.add(venderNameCaption,
                new GridBagConstraints(4, 2, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        venderNameField = new JdbTextField();
        venderNameField.setEditable(false);
        venderNameField.setColumns(24);
        venderNameField.setDataSet(masterDataSet);
        venderNameField.setColumnName("VENDER_NAME");
        masterPanel.add(venderNameField,
                new GridBagConstraints(5, 2, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNumCaption = new JLabel();
        rcvWarehNumCaption.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        masterPanel.add(rcvWarehNumCaption,
                new GridBagConstraints(1, 4, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehPanel = new JPanel();
        rcvWarehPanel.setLayout(new BorderLayout());
        masterPanel.add(rcvWarehPanel,
                new GridBagConstraints(2, 4, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehField = new JdbTextField();
        rcvWarehField.setColumns(8);
        rcvWarehField.setDataSet(masterDataSet);
        rcvWarehField.setColumnName("RCV_WAREH_NUM");
        rcvWarehPanel.add(rcvWarehField);
        rcvWarehFindButton = new JdbButton();
        rcvWarehFindButton.setDataSet(masterDataSet);
        rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        rcvWarehPanel.add(rcvWarehFindButton, BorderLayout.LINE_END);
        rcvWarehNameCaption = new JLabel();
        rcvWarehNameCaption.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        masterPanel.add(rcvWarehNameCaption,
                new GridBagConstraints(4, 4, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setColumns(24);
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);
        masterPanel.add(rcvWarehNameField,
                new GridBagConstraints(5, 4, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumCaption = new JLabel();
        tfrNumCaption.setText(DataModel.getDefault().getLabel("PSI.TFR_NUM"));
        masterPanel.add(tfrNumCaption,
                new GridBagConstraints(1, 6, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumPanel = new JPanel();
        tfrNumPanel.setLayout(new BorderLayout());
        masterPanel.add(tfrNumPanel,
                new GridBagConstraints(2, 6, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        tfrNumField = new JdbTextField();
        tfrNumField.setColumns(8);
        tfrNumField.setDataSet(masterDataSet);
        tfrNumField.setColumnName("TFR_NUM");
        tfrNumPanel.add(tfrNumField, BorderLayout.CENTER);
        tfrNumFindButton = new JdbButton();
        tfrNumFindButton.setDataSet(masterDataSet);
        tfrNumFindButton.setColumnName("TFR_NUM");
        tfrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        tfrNumFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        tfrNumPanel.add(tfrNumFindButton, BorderLayout.EAST);
        tfrNameCaption = new JLabel();
        tfrNameCaption.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        masterPanel.add(tfrNameCaption,
                new GridBagConstraints(4, 6, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        textField = new JdbTextField();
        textField.setEditable(false);
        textField.setDataSet(masterDataSet);
        textField.setColumnName("TFR_NAME");
        masterPanel.add(textField,
                new GridBagConstraints(5, 6, 4, 1, 1D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summaryQtyCaption = new JLabel();
        // Detail summary row: caption and value pairs at grid columns 1/2, 4/5, 7/8 and 10/11, the
        // values bound to the aggregate columns of detailDataSet.
        detailSummaryExtendedPanel.add(summaryQtyCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryQtyCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        qtySumValue = new JdbLabel();
        qtySumValue.setDataSet(detailDataSet);
        qtySumValue.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(qtySumValue,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryValCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryValCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryValCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        valSumValue = new JdbLabel();
        valSumValue.setDataSet(detailDataSet);
        valSumValue.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(valSumValue,
                new GridBagConstraints(5, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryTaxCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryTaxCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryTaxCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));
        taxSumValue = new JdbLabel();
        taxSumValue.setDataSet(detailDataSet);
        taxSumValue.setColumnName("TAX_SUM");
        detailSummaryExtendedPanel.add(taxSumValue,
                new GridBagConstraints(8, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryMkvCaption = new JLabel();
        detailSummaryExtendedPanel.add(summaryMkvCaption,
                new GridBagConstraints(10, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        summaryMkvCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));
        mkvSumValue = new JdbLabel();
        mkvSumValue.setDataSet(detailDataSet);
        mkvSumValue.setColumnName("MKV_SUM");
        detailSummaryExtendedPanel.add(mkvSumValue,
                new GridBagConstraints(11, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();

        detailToolButton = new JButton();
        // The import button's enablement comes from showDetailStatus, which checks the data
        // collector settings; the text is cleared so only the icon shows.
        detailToolButton.setAction(detailImportFromDcAction);
        detailToolButton.setText("");
        detailToolBar.add(detailToolButton);
        this.detailToolBar.addSeparator();

        assisInfoCheckBox = new JCheckBox();
        // Showing the assistance info panel also rebuilds its unit scope and sends the current
        // line to it (DetailAssisInfoCheckItemListener).
        assisInfoCheckBox.addItemListener(
                new PurchaseIntentFrame.DetailAssisInfoCheckItemListener());
        assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheckBox);
        this.assisInputCheckBox = new JCheckBox();
        assisInputCheckBox.addItemListener(
                new PurchaseIntentFrame.DetailAssisInputCheckItemListener());
        assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheckBox);
        detailCheckBox = new JCheckBox();
        detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // The spread-out switch runs on action events; prepared() applies DEFAULT_SPREADED by
        // calling doClick(), which takes the same path as a user click.
        detailCheckBox.addActionListener(
                new PurchaseIntentFrame.DetailSpreadedCheckActionListener());
        detailToolBar.add(detailCheckBox);

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        // Tab order: detail, bxi, basic info, control info, other info, remarks; showRowStatus
        // enables the bxi tab only when the row's BXI_ENABLED is true.
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

        // Tool bar name is the TOOL_BAR_OF caption formatted with the BXI caption.
        bxiToolBar = new JToolBar(MessageFormat.format(
                    DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                    DataModel.getDefault().getCaption("BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiToolButtonOne = new JButton();
        bxiToolButtonOne.setAction(bxiNewAction);
        bxiToolButtonOne.setText("");
        bxiToolBar.add(bxiToolButtonOne);

        batchButton = new JButton();
        batchButton.setAction(bxiBatchAction);
        batchButton.setText("");
        bxiToolBar.add(batchButton);
        bxiToolButtonThree = new JButton();
        bxiToolButtonThree.setAction(bxiDeleteAction);
        bxiToolButtonThree.setText("");
        bxiToolBar.add(bxiToolButtonThree);
        bxiToolButtonFour = new JButton();
        bxiToolButtonFour.setAction(bxiClearAction);
        bxiToolButtonFour.setText("");
        bxiToolBar.add(bxiToolButtonFour);
        bxiToolBar.addSeparator();
        bxiAssisInputCheckBox = new JCheckBox();
        bxiAssisInputCheckBox.addItemListener(
                new PurchaseIntentFrame.BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTableScrollPane = new TableScrollPane();
        bxiPanel.add(bxiTableScrollPane);
        // Created unbound; DetailSpreadedCheckActionListener sets its data set to detailDataSet
        // when spread-out is switched on and back to null when it is switched off.
        detailTableDataSet = new TdDataSet();
        detailTableDataSet.addNavigationListener(
                new PurchaseIntentFrame.DetailTdDataSetNavigationListener());
        // Key validation turns the PROD_CLS_CODE, COLOR_CODE, SPEC_NUM and EDITION typed in the
        // cross tab into a PROD_CODE on the underlying detail row.
        detailTableDataSet.addKeysValidateListener(
                new PurchaseIntentFrame.DetailTdDataSetTdKeysValidateListener());

        // bxiTable and auxTable name one grid; later code uses auxTable for header setup,
        // editability and row selection.
        auxTable = bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        bxiDataSet = new TdDataSet();
        // The bxi cross tab handles SAT_NUM, BLK_SPEC_NUM and QTY$ edits in one set-level column
        // listener, reuses the detail key validation, and resets its storage after row loads and
        // stores.
        bxiDataSet.addColumnChangeListener(
                new PurchaseIntentFrame.BxiTdDataSetColumnChangeListener());
        bxiDataSet.addKeysValidateListener(
                new PurchaseIntentFrame.BxiTdDataSetTdKeysValidateListener());
        bxiDataSet.addLoadRowListener(
                new PurchaseIntentFrame.BxiTdDataSetLoadRowListener());
        bxiDataSet.addStoreListener(
                new PurchaseIntentFrame.BxiTdDataSetStoreListener());
        // bxiDataSet wraps bxiDataSet2, and the grid is bound to the wrapper so it shows the
        // expanded QTY columns.
        bxiDataSet.setDataSet(bxiDataSet2);
        bxiTableScrollPane.setViewportView(bxiTable);
        bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25,
                bxiTable.getRowHeight() * 13));
        bxiTable.setDataSet(bxiDataSet);

        bxiFooterPanel = new JPanel();
        bxiFooterPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
        bxiSummaryPanel = new JPanel();

        GridBagLayout gridBagLayout1 = new GridBagLayout();

        gridBagLayout1.rowHeights   = new int[] { 5, 0, 5 };
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        bxiSummaryPanel.setLayout(gridBagLayout1);
        bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.WEST);
        bxiBoxTotalCaption = new JLabel();
        bxiSummaryPanel.add(bxiBoxTotalCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiBoxTotalCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
        boxSumLabel = bxiBoxTotalValue = new JdbLabel();
        // Footer values show "0" until prepared() gives them aggregate column names.
        bxiBoxTotalValue.setDataSet(bxiDataSet);
        bxiSummaryPanel.add(bxiBoxTotalValue,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiBoxTotalValue.setText("0");
        bxiQtyCaption = new JLabel();
        bxiQtyCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        bxiSummaryPanel.add(bxiQtyCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiQtyValue = new JdbLabel();
        bxiQtyValue.setDataSet(bxiDataSet);
        bxiSummaryPanel.add(bxiQtyValue,
                new GridBagConstraints(5, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiQtyValue.setText("0");
        bxiValCaption = new JLabel();
        bxiValCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        bxiSummaryPanel.add(bxiValCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiValValue = new JdbLabel();
        bxiValValue.setDataSet(bxiDataSet);
        bxiSummaryPanel.add(bxiValValue,
                new GridBagConstraints(8, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiValValue.setText("0");

        rowCountPanel = new JPanel();

        GridBagLayout gridBagLayout2 = new GridBagLayout();

        gridBagLayout2.rowHeights   = new int[] { 5, 0, 5 };
        gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
        rowCountPanel.setLayout(gridBagLayout2);
        bxiFooterPanel.add(rowCountPanel, BorderLayout.EAST);

        rowCountCaption = new JLabel();
        rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rowCountPanel.add(rowCountCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Row count label of the bxi grid; linkDetailDataSets registers it so the base frame keeps
        // it current.
        rowCountLabel = new JLabel();
        rowCountLabel.setText("0");
        rowCountPanel.add(rowCountLabel,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();

        GridBagLayout basicInfoLayout = new GridBagLayout();

        // Basic info tab: content on odd rows 1 to 13 with 5-pixel spacer rows, and a spacer panel
        // at row 14 that takes any extra height.
        basicInfoLayout.rowHeights   = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        basicInfoLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicInfoPanel.setLayout(basicInfoLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel,
                null);

        delivWarehLabel = new JLabel();
        delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        basicInfoPanel.add(delivWarehLabel,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(delivWarehPanel,
                new GridBagConstraints(2, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setColumns(8);
        delivWarehNumField.setDataSet(masterDataSet);
        delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
        delivWarehPanel.add(delivWarehNumField);

        delivWarehButton = new JdbButton();
        delivWarehButton.setDataSet(masterDataSet);
        delivWarehButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehPanel.add(delivWarehButton, BorderLayout.EAST);

        delivWarehNameCaption = new JLabel();
        delivWarehNameCaption.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        basicInfoPanel.add(delivWarehNameCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        delivWarehNameField.setEditable(false);
        basicInfoPanel.add(delivWarehNameField,
                new GridBagConstraints(5, 1, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumCaption = new JLabel();
        tranUnitNumCaption.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        basicInfoPanel.add(tranUnitNumCaption,
                new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tranUnitPanel = new JPanel();
        tranUnitPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(tranUnitPanel,
                new GridBagConstraints(2, 3, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();
        tranUnitPanel.add(tranUnitNumField);
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        tranUnitFindButton = new JdbButton();
        tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        tranUnitFindButton.setDataSet(masterDataSet);
        tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitPanel.add(tranUnitFindButton, BorderLayout.EAST);

        tranUnitNameCaption = new JLabel();
        tranUnitNameCaption.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
        basicInfoPanel.add(tranUnitNameCaption,
                new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNameField = new JdbTextField();
        tranUnitNameField.setEditable(false);
        tranUnitNameField.setDataSet(masterDataSet);
        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
        basicInfoPanel.add(tranUnitNameField,
                new GridBagConstraints(5, 3, 4, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitCodeCaption = new JLabel();
        srcDocUnitCodeCaption.setText(
            DataModel.getDefault().getLabel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE"));
        basicInfoPanel.add(srcDocUnitCodeCaption,
                new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitCodeField = new JdbTextField();
        srcDocUnitCodeField.setColumns(8);
        srcDocUnitCodeField.setEditable(false);
        srcDocUnitCodeField.setDataSet(masterDataSet);
        srcDocUnitCodeField.setColumnName("SRC_DOC_UNIT_CODE");
        basicInfoPanel.add(srcDocUnitCodeField,
                new GridBagConstraints(2, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitNameCaption = new JLabel();
        srcDocUnitNameCaption.setText(DataModel.getDefault().getLabel(
                "SRC_DOC_UNIT.SRC_DOC_UNIT_NAME"));
        basicInfoPanel.add(srcDocUnitNameCaption,
                new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocUnitNameField = new JdbTextField();
        srcDocUnitNameField.setColumns(24);
        srcDocUnitNameField.setEditable(false);
        srcDocUnitNameField.setDataSet(masterDataSet);
        srcDocUnitNameField.setColumnName("SRC_DOC_UNIT_NAME");
        basicInfoPanel.add(srcDocUnitNameField,
                new GridBagConstraints(5, 5, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCaption = new JLabel();
        srcDocTypeCaption.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_TYPE"));
        basicInfoPanel.add(srcDocTypeCaption,
                new GridBagConstraints(1, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCombo = new JdbComboBox();
        srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        // Source document type and number are display-only: the combo and its find button are
        // disabled and the number field is not editable.
        srcDocTypeCombo.setEnabled(false);
        srcDocTypeCombo.setDataSet(masterDataSet);
        srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
        basicInfoPanel.add(srcDocTypeCombo,
                new GridBagConstraints(2, 7, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumCaption = new JLabel();
        srcDocNumCaption.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_NUM"));
        basicInfoPanel.add(srcDocNumCaption,
                new GridBagConstraints(4, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumPanel = new JPanel();
        srcDocNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(srcDocNumPanel,
                new GridBagConstraints(5, 7, 4, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        srcDocNumField.setColumnName("SRC_DOC_NUM");
        srcDocNumField.setEditable(false);
        srcDocNumPanel.add(srcDocNumField);

        // Double-clicking the source number opens the source document (PuiDocNumMouseListener).
        srcDocNumField.addMouseListener(new PurchaseIntentFrame.PuiDocNumMouseListener());
        srcDocNumFindButton = new JdbButton();
        srcDocNumFindButton.setDataSet(masterDataSet);
        srcDocNumFindButton.setColumnName("SRC_DOC_NUM");
        srcDocNumFindButton.setEnabled(false);
        srcDocNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        srcDocNumFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        srcDocNumPanel.add(srcDocNumFindButton, BorderLayout.EAST);

        reqdDateCaption = new JLabel();
        reqdDateCaption.setText(DataModel.getDefault().getLabel("PSI.REQD_DATE"));
        basicInfoPanel.add(reqdDateCaption,
                new GridBagConstraints(1, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        reqdDatePicker = new JdbDatePicker();
        reqdDatePicker.setDataSet(masterDataSet);
        reqdDatePicker.setColumnName("REQD_DATE");
        ((JTextField) reqdDatePicker.getTextEditor()).setColumns(8);
        basicInfoPanel.add(reqdDatePicker,
                new GridBagConstraints(2, 9, 1, 1, 1D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlQtyCaption = new JLabel();
        basicTtlQtyCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        basicInfoPanel.add(basicTtlQtyCaption,
                new GridBagConstraints(4, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlQtyField = new JdbTextField();
        basicTtlQtyField.setColumns(8);
        basicTtlQtyField.setDataSet(masterDataSet);
        basicTtlQtyField.setColumnName("TTL_QTY");
        basicTtlQtyField.setEditable(false);
        basicInfoPanel.add(basicTtlQtyField,
                new GridBagConstraints(5, 9, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlBoxCaption = new JLabel();
        basicTtlBoxCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
        basicInfoPanel.add(basicTtlBoxCaption,
                new GridBagConstraints(7, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        basicTtlBoxField = new JdbTextField();
        basicTtlBoxField.setColumns(8);
        basicTtlBoxField.setDataSet(masterDataSet);
        basicTtlBoxField.setColumnName("TTL_BOX");
        basicTtlBoxField.setEditable(false);
        basicInfoPanel.add(basicTtlBoxField,
                new GridBagConstraints(8, 9, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlValCaption = new JLabel();
        basicTtlValCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        basicInfoPanel.add(basicTtlValCaption,
                new GridBagConstraints(1, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        basicTtlValField = new JdbTextField();
        basicTtlValField.setDataSet(masterDataSet);
        basicTtlValField.setColumnName("TTL_VAL");
        basicTtlValField.setEditable(false);
        basicTtlValField.setColumns(8);
        basicInfoPanel.add(basicTtlValField,
                new GridBagConstraints(2, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlTaxCaption = new JLabel();
        basicTtlTaxCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));
        basicInfoPanel.add(basicTtlTaxCaption,
                new GridBagConstraints(4, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlTaxField = new JdbTextField();
        basicTtlTaxField.setEditable(false);
        basicTtlTaxField.setDataSet(masterDataSet);
        basicTtlTaxField.setColumnName("TTL_TAX");
        basicTtlTaxField.setColumns(8);
        basicInfoPanel.add(basicTtlTaxField,
                new GridBagConstraints(5, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlMkvCaption = new JLabel();
        basicTtlMkvCaption.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));
        basicInfoPanel.add(basicTtlMkvCaption,
                new GridBagConstraints(7, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicTtlMkvField = new JdbTextField();
        basicTtlMkvField.setColumns(8);
        basicTtlMkvField.setDataSet(masterDataSet);
        basicTtlMkvField.setColumnName("TTL_MKV");
        basicTtlMkvField.setEditable(false);
        basicInfoPanel.add(basicTtlMkvField,
                new GridBagConstraints(8, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        opTimeCaption = new JLabel();
        opTimeCaption.setText(DataModel.getDefault().getLabel("PSI.OP_TIME"));
        basicInfoPanel.add(opTimeCaption,
                new GridBagConstraints(1, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setEditable(false);
        opTimeField.setColumns(8);
        opTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(opTimeField,
                new GridBagConstraints(2, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        chkTimeCaption = new JLabel();
        chkTimeCaption.setText(DataModel.getDefault().getLabel("PUI.CHK_TIME"));
        basicInfoPanel.add(chkTimeCaption,
                new GridBagConstraints(4, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setColumns(8);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField,
                new GridBagConstraints(5, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicSpacerPanel = new JPanel();
        // Weighted filler so the fields above stay at the top when the tab grows.
        basicInfoPanel.add(basicSpacerPanel,
                new GridBagConstraints(1, 14, 10, 1, 1D, 1D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.controlInfoPanel = new JPanel();

        GridBagLayout gridBagLayout4 = new GridBagLayout();

        // Control info tab: flag descriptions in three caption/value columns; the combos for
        // RQD_CTRL and BXI_ENABLED are the only editable controls here.
        gridBagLayout4.rowHeights     = new int[] { 5, 0, 5, 0, 5, 0, 5, 5 };
        gridBagLayout4.columnWidths   = new int[] { 5, 5, 0, 5, 5, 0, 5, 5, 0, 5 };
        this.controlInfoPanel.setLayout(gridBagLayout4);
        this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                this.controlInfoPanel, null);

        this.vdrInvdCaption = new JLabel();
        this.vdrInvdCaption.setForeground(SystemColor.activeCaption);
        this.vdrInvdCaption.setText(DataModel.getDefault().getLabel("PSI.VDR_INVD"));
        this.controlInfoPanel.add(this.vdrInvdCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        vdrInvdDescField = new JdbTextField();
        vdrInvdDescField.setColumns(8);
        vdrInvdDescField.setEditable(false);
        vdrInvdDescField.setDataSet(masterDataSet);
        vdrInvdDescField.setColumnName("VDR_INVD_DESC");
        this.controlInfoPanel.add(vdrInvdDescField,
                new GridBagConstraints(2, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.rqdCtrlCaption = new JLabel();
        this.rqdCtrlCaption.setForeground(SystemColor.activeCaption);
        this.rqdCtrlCaption.setText(DataModel.getDefault().getLabel("PSI.RQD_CTRL"));
        this.controlInfoPanel.add(this.rqdCtrlCaption,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Enabled only when the dataset allows updates and the type allows changing RQD_CTRL
        // (showRowStatus).
        reqdCtrlComboBox = new JdbComboBox();
        reqdCtrlComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        reqdCtrlComboBox.setDataSet(masterDataSet);
        reqdCtrlComboBox.setColumnName("RQD_CTRL_DESC");
        this.controlInfoPanel.add(reqdCtrlComboBox,
                new GridBagConstraints(5, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.bxiEnabledCaption = new JLabel();
        this.bxiEnabledCaption.setForeground(SystemColor.activeCaption);
        this.bxiEnabledCaption.setText(DataModel.getDefault().getLabel("PSI.BXI_ENABLED"));
        this.controlInfoPanel.add(this.bxiEnabledCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Enabled only when the dataset allows updates and the type's BXI_ENABLED_ALT flag is set
        // (showRowStatus).
        this.bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        this.controlInfoPanel.add(bxiEnabledCombo,
                new GridBagConstraints(8, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        psiNumCaption = new JLabel();
        psiNumCaption.setText(DataModel.getDefault().getLabel("PSI.PSI_NUM"));
        this.controlInfoPanel.add(psiNumCaption,
                new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        psiNumField = new JdbTextField();
        psiNumField.setColumns(8);
        psiNumField.setDataSet(masterDataSet);
        psiNumField.setEditable(false);
        psiNumField.setColumnName("PSI_NUM");
        this.controlInfoPanel.add(psiNumField,
                new GridBagConstraints(2, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoGenCaption = new JLabel();
        sliAutoGenCaption.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_GEN"));
        this.controlInfoPanel.add(sliAutoGenCaption,
                new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoGenDescField = new JdbTextField();
        sliAutoGenDescField.setColumns(8);
        sliAutoGenDescField.setEditable(false);
        sliAutoGenDescField.setDataSet(masterDataSet);
        sliAutoGenDescField.setColumnName("SLI_AUTO_GEN_DESC");
        this.controlInfoPanel.add(sliAutoGenDescField,
                new GridBagConstraints(5, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoChkCaption = new JLabel();
        sliAutoChkCaption.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_CHK"));
        this.controlInfoPanel.add(sliAutoChkCaption,
                new GridBagConstraints(7, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliAutoChkDescField = new JdbTextField();
        sliAutoChkDescField.setColumns(8);
        sliAutoChkDescField.setEditable(false);
        sliAutoChkDescField.setDataSet(masterDataSet);
        sliAutoChkDescField.setColumnName("SLI_AUTO_CHK_DESC");
        this.controlInfoPanel.add(sliAutoChkDescField,
                new GridBagConstraints(8, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        sliGenCaption = new JLabel();
        sliGenCaption.setText(DataModel.getDefault().getLabel("PSI.SLI_GEN"));
        this.controlInfoPanel.add(sliGenCaption,
                new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        sliGenDescField = new JdbTextField();
        sliGenDescField.setColumns(8);
        sliGenDescField.setDataSet(masterDataSet);
        sliGenDescField.setColumnName("SLI_GEN_DESC");
        sliGenDescField.setEditable(false);
        this.controlInfoPanel.add(sliGenDescField,
                new GridBagConstraints(2, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoGenCaption = new JLabel();
        puiAutoGenCaption.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_GEN"));
        this.controlInfoPanel.add(puiAutoGenCaption,
                new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoGenDescField = new JdbTextField();
        puiAutoGenDescField.setColumns(8);
        puiAutoGenDescField.setDataSet(masterDataSet);
        puiAutoGenDescField.setColumnName("PUI_AUTO_GEN_DESC");
        puiAutoGenDescField.setEditable(false);
        this.controlInfoPanel.add(puiAutoGenDescField,
                new GridBagConstraints(5, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoChkCaption = new JLabel();
        puiAutoChkCaption.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_CHK"));
        this.controlInfoPanel.add(puiAutoChkCaption,
                new GridBagConstraints(7, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        puiAutoChkDescField = new JdbTextField();
        puiAutoChkDescField.setColumnName("PUI_AUTO_CHK_DESC");
        puiAutoChkDescField.setColumns(8);
        puiAutoChkDescField.setDataSet(masterDataSet);
        puiAutoChkDescField.setEditable(false);
        this.controlInfoPanel.add(puiAutoChkDescField,
                new GridBagConstraints(8, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.controlInfoBottomPanel = new JPanel();
        this.controlInfoBottomPanel.setLayout(new BorderLayout());
        this.controlInfoPanel.add(this.controlInfoBottomPanel,
                new GridBagConstraints(1, 6, 10, 1, 1D, 1D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // One panel under two names: validateMaster selects the tab through ordTypePanel when
        // ORD_TYPE is required but empty.
        ordTypePanel = otherInfoPanel = new JPanel();

        GridBagLayout otherInfoLayout = new GridBagLayout();

        otherInfoLayout.rowHeights   = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        otherInfoLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        otherInfoPanel.setLayout(otherInfoLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                this.otherInfoPanel, null);

        prodCatIdCaption = new JLabel();
        prodCatIdCaption.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
        otherInfoPanel.add(prodCatIdCaption,
                new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        prodCatPanel = new JPanel();
        prodCatPanel.setLayout(new BorderLayout());
        otherInfoPanel.add(prodCatPanel,
                new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // pendingNumField is the same field as prodCatIdField; showRowStatus makes it read-only
        // when the selected type fixes a product category.
        pendingNumField = prodCatIdField = new JdbTextField();
        prodCatIdField.setDataSet(masterDataSet);
        prodCatIdField.setColumnName("PROD_CAT_ID");
        prodCatPanel.add(prodCatIdField, BorderLayout.CENTER);

        // pendingNumButton is the same button as prodCatFindButton and is disabled together with
        // the field.
        pendingNumButton = prodCatFindButton = new JdbButton();
        prodCatFindButton.setMargin(new Insets(0, 0, 0, 0));
        prodCatFindButton.setIcon(
            new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
        prodCatFindButton.setDataSet(masterDataSet);
        prodCatFindButton.setColumnName("PROD_CAT_ID");
        prodCatPanel.add(prodCatFindButton, BorderLayout.EAST);

        prodCatNameCaption = new JLabel();
        prodCatNameCaption.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
        otherInfoPanel.add(prodCatNameCaption,
                new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        prodCatNameField = new JdbTextField();
        prodCatNameField.setEditable(false);
        prodCatNameField.setDataSet(masterDataSet);
        prodCatNameField.setColumnName("PROD_CAT_NAME");
        otherInfoPanel.add(prodCatNameField,
                new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ordTypeCaption = new JLabel();
        ordTypeCaption.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
        otherInfoPanel.add(ordTypeCaption,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ordTypeCombo = new JdbComboBox();
        ordTypeCombo.setDataSet(masterDataSet);
        ordTypeCombo.setColumnName("ORD_TYPE_DESC");
        otherInfoPanel.add(ordTypeCombo,
                new GridBagConstraints(8, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Other info rows: start document at row 3, start unit and warehouse at rows 5 and 7, end
        // document at row 9, end unit and warehouse at rows 11 and 13.
        stPsiNumCaption = new JLabel();
        stPsiNumCaption.setText(DataModel.getDefault().getLabel("PSI.ST_PSI_NUM"));
        otherInfoPanel.add(stPsiNumCaption,
                new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stPsiNumField = new JdbTextField();
        stPsiNumField.setColumns(8);
        stPsiNumField.setDataSet(masterDataSet);
        stPsiNumField.setColumnName("ST_PSI_NUM");
        otherInfoPanel.add(stPsiNumField,
                new GridBagConstraints(2, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNumCaption = new JLabel();
        stUnitNumCaption.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
        otherInfoPanel.add(stUnitNumCaption,
                new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNumField = new JdbTextField();
        stUnitNumField.setColumns(8);
        stUnitNumField.setDataSet(masterDataSet);
        stUnitNumField.setEditable(false);
        stUnitNumField.setColumnName("ST_UNIT_NUM");
        otherInfoPanel.add(stUnitNumField,
                new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameCaption = new JLabel();
        stUnitNameCaption.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
        otherInfoPanel.add(stUnitNameCaption,
                new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameField = new JdbTextField();
        stUnitNameField.setDataSet(masterDataSet);
        stUnitNameField.setColumnName("ST_UNIT_NAME");
        stUnitNameField.setEditable(false);
        otherInfoPanel.add(stUnitNameField,
                new GridBagConstraints(5, 5, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumCaption = new JLabel();
        stWarehNumCaption.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
        otherInfoPanel.add(stWarehNumCaption,
                new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumField = new JdbTextField();
        stWarehNumField.setDataSet(masterDataSet);
        stWarehNumField.setColumnName("ST_WAREH_NUM");
        stWarehNumField.setEditable(false);
        otherInfoPanel.add(stWarehNumField,
                new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameCaption = new JLabel();
        stWarehNameCaption.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
        otherInfoPanel.add(stWarehNameCaption,
                new GridBagConstraints(4, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameField = new JdbTextField();
        stWarehNameField.setDataSet(masterDataSet);
        stWarehNameField.setColumnName("ST_WAREH_NAME");
        stWarehNameField.setEditable(false);
        otherInfoPanel.add(stWarehNameField,
                new GridBagConstraints(5, 7, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNumCaption = new JLabel();
        endUnitNumCaption.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
        otherInfoPanel.add(endUnitNumCaption,
                new GridBagConstraints(1, 11, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNumField = new JdbTextField();
        endUnitNumField.setDataSet(masterDataSet);
        endUnitNumField.setColumnName("END_UNIT_NUM");
        endUnitNumField.setEditable(false);
        otherInfoPanel.add(endUnitNumField,
                new GridBagConstraints(2, 11, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNameCaption = new JLabel();
        endUnitNameCaption.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
        otherInfoPanel.add(endUnitNameCaption,
                new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endUnitNameField = new JdbTextField();
        endUnitNameField.setDataSet(masterDataSet);
        endUnitNameField.setColumnName("END_UNIT_NAME");
        endUnitNameField.setEditable(false);
        otherInfoPanel.add(endUnitNameField,
                new GridBagConstraints(5, 11, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNumCaption = new JLabel();
        endWarehNumCaption.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
        otherInfoPanel.add(endWarehNumCaption,
                new GridBagConstraints(1, 13, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNumField = new JdbTextField();
        endWarehNumField.setDataSet(masterDataSet);
        endWarehNumField.setColumnName("END_WAREH_NUM");
        endWarehNumField.setEditable(false);
        otherInfoPanel.add(endWarehNumField,
                new GridBagConstraints(2, 13, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNameCaption = new JLabel();
        endWarehNameCaption.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
        otherInfoPanel.add(endWarehNameCaption,
                new GridBagConstraints(4, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endWarehNameField = new JdbTextField();
        endWarehNameField.setDataSet(masterDataSet);
        endWarehNameField.setColumnName("END_WAREH_NAME");
        endWarehNameField.setEditable(false);
        otherInfoPanel.add(endWarehNameField,
                new GridBagConstraints(5, 13, 4, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumCaption = new JLabel();
        endPsiNumCaption.setText(DataModel.getDefault().getLabel("PSI.END_PSI_NUM"));
        otherInfoPanel.add(endPsiNumCaption,
                new GridBagConstraints(1, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        endPsiNumField = new JdbTextField();
        endPsiNumField.setColumns(8);
        endPsiNumField.setDataSet(masterDataSet);
        endPsiNumField.setColumnName("END_PSI_NUM");
        otherInfoPanel.add(endPsiNumField,
                new GridBagConstraints(2, 9, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.otherInfoFillerPanel = new JPanel();
        otherInfoPanel.add(this.otherInfoFillerPanel,
                new GridBagConstraints(1, 14, 8, 1, 1D, 1D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        // Remarks tab edits the header REMARKS column; line remarks stay in the grids.
        detailPane.addTab(DataModel.getDefault().getCaption("PSI_DTL.REMARKS"), null, this.remarksPanel,
                null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        detailFooterNorthPanel = new JPanel();
        detailFooterNorthPanel.setLayout(new BorderLayout());
        this.detailFooterPanel.add(this.detailFooterNorthPanel,
                BorderLayout.NORTH);
        // Assistance panels start hidden; their check boxes, or doClick() in prepared() when the
        // defaults say so, show them.
        pssInfoPanel = new PssInfoPanel();
        detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
        pssInfoPanel.setVisible(false);
        productInputPanel = new ProductInputPanel();
        detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        bxiNorthPanel = new JPanel();
        bxiNorthPanel.setLayout(new BorderLayout());
        bxiFooterPanel.add(bxiNorthPanel, BorderLayout.NORTH);
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiNorthPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        //菜单
        confirmMenuItem = new JMenuItem();
        // setAction after setText replaces the item text with the action's name, which is the same
        // caption; for the resume and abolish items setText runs last and keeps its text.
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        this.extOpMenu.add(confirmMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);
        menuItem = new JMenuItem();
        menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        menuItem.setAction(uncheckAction);
        extOpMenu.add(menuItem);
        extOpMenu.addSeparator();
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new JMenuItem();

        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(this.resumeMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        extOpMenu.addSeparator();
        transferMenuItem = new JMenuItem();
        // Transfer runs TurnToSalesAction, labelled with the TRANSFER_TO caption formatted with
        // the SLI caption.
        transferMenuItem.setAction(turnToSalesAction);
        transferMenuItem.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("TRANSFER_TO"), DataModel.getDefault().getCaption("SLI")));
        extOpMenu.add(this.transferMenuItem);
        footerLeftPanel = new JPanel();
        formFooterPanel.add(this.footerLeftPanel, BorderLayout.WEST);
        // Footer left side: progress description plus red SUSPEND and CANCEL captions whose
        // visibility showRowStatus sets from SUSPENDED and CANCELLED.
        progressDescLabel = new JdbLabel();
        footerLeftPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        suspendCaption = new JLabel();
        suspendCaption.setForeground(SystemColor.RED);
        footerLeftPanel.add(suspendCaption);
        suspendCaption.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelCaption = new JLabel();
        cancelCaption.setForeground(SystemColor.RED);
        footerLeftPanel.add(cancelCaption);
        cancelCaption.setText(DataModel.getDefault().getCaption("CANCEL"));

        oprChkrPanel = new JPanel();

        GridBagLayout gridBagLayout5 = new GridBagLayout();

        gridBagLayout5.rowHeights   = new int[] { 5, 0, 5 };
        gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        // Operator and checker labels: code and name pairs bound to OPR_CODE/OPR_NAME and
        // CHKR_NUM/CHKR_NAME of the current row.
        oprChkrPanel.setLayout(gridBagLayout5);
        formFooterPanel.add(oprChkrPanel, BorderLayout.EAST);
        oprCaption = new JLabel();
        oprChkrPanel.add(oprCaption,
                new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprCaption.setText(DataModel.getDefault().getLabel("OPR"));
        oprCodeValue = new JdbLabel();
        oprCodeValue.setDataSet(masterDataSet);
        oprCodeValue.setColumnName("OPR_CODE");
        oprChkrPanel.add(oprCodeValue,
                new GridBagConstraints(2, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameValue = new JdbLabel();
        oprChkrPanel.add(oprNameValue,
                new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameValue.setDataSet(masterDataSet);
        oprNameValue.setColumnName("OPR_NAME");
        chkrCaption = new JLabel();
        oprChkrPanel.add(chkrCaption,
                new GridBagConstraints(6, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrCaption.setText(DataModel.getDefault().getLabel("CHKR"));

        JdbLabel jdbLabel2 = new JdbLabel();

        jdbLabel2.setDataSet(masterDataSet);
        jdbLabel2.setColumnName("CHKR_NUM");
        oprChkrPanel.add(jdbLabel2,
                new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameValue = new JdbLabel();
        oprChkrPanel.add(chkrNameValue,
                new GridBagConstraints(9, 1, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameValue.setDataSet(masterDataSet);
        chkrNameValue.setColumnName("CHKR_NAME");
        summaryRightPanel = new JPanel();
        detailSummaryExtendedPanel.add(summaryRightPanel,
                new GridBagConstraints(11, 1, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout gridBagLayout6 = new GridBagLayout();

        gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(gridBagLayout6);
        footerQtyCaption = new JLabel();
        footerQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerQtyCaption,
                new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerQtySumValue = new JdbLabel();
        footerQtySumValue.setText("0");
        // List footer shows totals over the master rows through TTL_QTY_SUM and TTL_VAL_SUM;
        // prepared() hides the value total when prices may not be viewed.
        footerQtySumValue.setDataSet(masterDataSet);
        footerQtySumValue.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerQtySumValue,
                new GridBagConstraints(2, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerValCaption = new JLabel();
        footerValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerValCaption,
                new GridBagConstraints(4, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerValSumValue = new JdbLabel();
        footerValSumValue.setText("0");
        footerValSumValue.setDataSet(masterDataSet);
        footerValSumValue.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerValSumValue,
                new GridBagConstraints(5, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerRightPanel = new JPanel();
        footerExtendedPanel.add(footerRightPanel,
                new GridBagConstraints(6, 0, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    private JdbTextField endPsiNameField;
    private JLabel endPsiNameCaption;
    private JdbTextField prodCatIdField;
    private JLabel prodCatIdLabel;
    private JdbTextField tranUnitField;
    private JLabel tranUnitCaption;
    private JdbTextField venderIdField;
    private JLabel venderIdCaption;
    private JButton tranUnitButton;

    /**
     * Upper-cased PSI_PRICE_SOURCE; the value TP makes fillPrices take LST_PRICE from the chosen
     * product or class record instead of calling PurchasePrice.
     */
    private String priceSource = "";
    /**
     * From PURCHASE_PRICE_ABSENTABLE: when true, a failed PurchasePrice lookup yields zero prices
     * with defaultTaxRate instead of an exception.
     */
    private boolean allowMissingPrice = false;
    /**
     * Tax rate for lines without a purchase price; zero when DEFAULT_TAX_RATE cannot be parsed as
     * a BigDecimal.
     */
    private BigDecimal defaultTaxRate;
    /**
     * When false, a detail QTY below zero and a BOX at or below zero are rejected by the column
     * listeners.
     */
    private boolean allowNegative = false;
    /**
     * Freeze-at-wrong settings for the product and bxi input panels, read for PUI in prepareData
     * and applied in prepared().
     */
    private boolean productInputLocked;
    private boolean bxiInputLocked;
    /**
     * Owner binding flags from DOC_BXI_UNIT_BINDING: bindOwnerFlag for bxi lines with a SAT
     * source, bindFreeFlag for free-entry lines; validateDetail binds this.ownerId into EGN_STR
     * when the applicable flag is true.
     */
    private boolean bindOwnerFlag = false;
    private boolean bindFreeFlag = false;
    /**
     * When false, prepared() sets BXI_UNIT_CODE and BXI_UNIT_NAME to visibility 0.
     */
    private boolean bxiUnitVisible = false;
    /**
     * When false, validateDetail requires a SAT_ID on bxi lines, and prepared() combines it with
     * bxiDisplayMode to decide disqtyable.
     */
    private boolean freeProductBxiEnabled = true;
    /**
     * When true, prepared() shows BLK_SPEC_NUM and BLK_SPEC_NAME and enables bulk entry in the bxi
     * input panel; BxiBatchAction passes it to the selection dialog.
     */
    private boolean bulkBxiEnabled = true;

    /**
     * PRODUCT_BXI_DISPLAY_MODE for PUI, never null after prepareData; N or B, compared without
     * case, show SAT_NAME, and N together with free bxi disabled removes the # marker from the QTY
     * value spec.
     */
    private String bxiDisplayMode = "";
    private String lastPuiType = "";
    /**
     * ASSORTED_STOCK_UNIT_UNBINDING; validateDetail treats null, N, S and any other value
     * differently when deciding whether a bxi line keeps its owner.
     */
    private String assortedStockUnitUnbinding = null;
    private boolean taxDirectlyEditable = false;

    /**
     * Formula for DocProductClassColumnsExtender under PUI; the same string is kept in
     * extenderContext and passed to every extender call.
     */
    private String docProductClassFormula;

    /**
     * Stock limits for the product and bxi input panels, read for PUI from
     * PRODUCT_INPUT_STOCK_LIMIT and PRODUCT_BXI_INPUT_STOCK_LIMIT.
     */
    private String productInputStockLimit;

    private String extenderContext;
    private String lastVenderName;

    private String bxiInputStockLimit;

    /**
     * Runs with the array returned by prepareData: loads the lookup datasets, lets the extender
     * add product class columns, configures both cross tabs and grid headers, installs the
     * BOX_QTY/BOX_VAL calculation, then applies the price-view privilege and default panel
     * settings. Indexes match the os[] slots filled in prepareData; slot 6 is not read.
     */
    protected void prepared(Object anObject) {
        Object[] parts = (Object[])anObject;

        // 装载数据
        DataSetHelper.loadFromRecordSet(
                this.prodClassDataSet, (RecordSet)parts[0]);
        DataSetHelper.loadFromRecordSet(
                this.progressDataSet, (RecordSet)parts[1]);
        DataSetHelper.loadFromRecordSet(
                this.rqdCtrlDataSet, (RecordSet)parts[2]);
        DataSetHelper.loadFromRecordSet(
                this.puiTypeDataSet, (RecordSet)parts[3]);
        DataSetHelper.loadFromRecordSet(
                this.colorDataSet, (RecordSet)parts[4]);
        DataSetHelper.loadFromRecordSet(
                this.specDataSet, (RecordSet)parts[5]);
        DataSetHelper.loadFromRecordSet(
                this.editionDataSet, (RecordSet)parts[10]);
        DataSetHelper.loadFromRecordSet(
                this.srcDocTypeDataSet, (RecordSet)parts[11]);
        DataSetHelper.loadFromRecordSet(
                this.prodCatDataSet, (RecordSet)parts[12]);
        DataSetHelper.loadFromRecordSet(
                this.ordTypeDataSet, (RecordSet)parts[13]);
		DataSetHelper.loadFromRecordSet(
                this.satDataSet, (RecordSet)parts[14]);

        // Columns that travel with PROD_CLS_CODE in the cross-tab key; the buffer goes through
        // DocProductClassColumnsExtender.extend before being embedded in the key spec, so whatever
        // it holds after that call is what the key carries.
        StringBuffer containingColumnNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
        DocProductClassColumnsExtender.extend(
                this.extenderContext, this.detailDataSet, containingColumnNames,
                null);
        // Header mode, fixed line count and group map from SpecHelper let the expanded spec
        // columns be grouped by SPEC_GRP_ID; the bxi grid gets the same settings.
        this.detailTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());

        this.detailTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());

        this.detailTable.setHeaderGroupMap(
                SpecHelper.getSpecGroupMap());

        this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        this.auxTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());

        this.auxTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());

        this.auxTable.setHeaderGroupMap(
                SpecHelper.getSpecGroupMap());

        this.auxTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Key specs in TdDataSet syntax: rows sharing these key values form one cross-tab line,
        // and SPEC_NUM, named as the expanded key below, is spread across columns per spec value;
        // the prices sit in the PROD_CLS_CODE group.
        this.detailTableDataSet.setKeyColumns(new String[] {
                            "PROD_CLS_CODE:*=" + containingColumnNames,
                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                            "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
        });
        this.detailTableDataSet.setValueColumns(new String[] {
                            "QTY=#S",
                            "VAL=S",
							"TAX=S",
                            "MKV=S"
        });
        // Only QTY, VAL, TAX and MKV are value columns spread per spec; everything else is part of
        // a key group.
        this.detailTableDataSet.setEnabledValueColumns(new String[] {
                            "QTY", 
                            "VAL",
							"TAX",
							"MKV"
        });

        // Spec values (parts[7]), their captions (parts[8]) and the default spec (parts[9]) come
        // from SpecHelper in prepareData; both cross tabs receive the same three.
        this.detailTableDataSet.setExpandedKeyValues(
                (ArrayList)parts[7]);

        this.detailTableDataSet.setExpandedKeyCaptions(
                (HashMap)parts[8]);

        this.detailTableDataSet.setExpandedKeyName("SPEC_NUM");

        this.detailTableDataSet.setDefaultExpandedKeyValue(
                (Variant)parts[9]);

        // QTY starts read-only when free bxi is disabled; a later statement in this method sets it
        // writable again, so this setting holds only while the extender and key setup in between
        // run.
        this.bxiDataSet2.getColumn("QTY").setReadOnly(
                !this.freeProductBxiEnabled);
        // The bxi key group also carries BXI_UNIT_CODE and BXI_UNIT_NAME, so the unit columns stay
        // constant within one bxi line.
        containingColumnNames = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;"
        + "UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;"
        + "BXI_UNIT_CODE;BXI_UNIT_NAME");
        DocProductClassColumnsExtender.extend(
                this.extenderContext, this.bxiDataSet2, containingColumnNames,
                null);
        if(this.bulkBxiEnabled) {
            this.bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);

            this.bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);

            this.productBxiInputPanel.setBulkBxiEnabled(true);
        }
        // satEnabled shows SAT_NAME for display modes N and B.
        boolean satEnabled =
                this.bxiDisplayMode.equalsIgnoreCase("N")
                || this.bxiDisplayMode.equalsIgnoreCase("B");
        if(satEnabled)
            this.bxiDataSet2.getColumn("SAT_NAME").setVisible(1);

        // disqtyable is false only when free bxi is disabled and the mode is N:
        // FREE_PRODUCT_BXI_ENABLED false with mode n gives false and the value spec "QTY=S"; any
        // other combination gives "QTY=#S". It also decides whether the bxi input panel shows
        // per-spec detail.
        boolean disqtyable =
                this.freeProductBxiEnabled
                || !this.bxiDisplayMode.equalsIgnoreCase("N");
        // bxi key groups: class with prices and unit columns, color, edition, and EGN_STR with the
        // SAT, UNIT_QTY and BLK_SPEC columns, so two lines differing only in EGN_STR stay apart;
        // the last group lists BOX, its calculated columns, remarks, line number and the sums.
        this.bxiDataSet.setKeyColumns(new String[] {
                            "PROD_CLS_CODE:*=" + containingColumnNames,
                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC",
                            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"
                            + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                            "*=BOX;BOX_QTY;BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;"
                            + "BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
        });
        this.bxiDataSet.setValueColumns(new String[] {
                "QTY=" + (disqtyable ? "#" : "") + "S"
        });
        this.bxiDataSet.setEnabledValueColumns(new String[] {
                            "QTY"
        });

        this.bxiDataSet.setExpandedKeyValues(
                (ArrayList)parts[7]);

        this.bxiDataSet.setExpandedKeyCaptions(
                (HashMap)parts[8]);

        this.bxiDataSet.setExpandedKeyName("SPEC_NUM");

        this.bxiDataSet.setDefaultExpandedKeyValue(
                (Variant)parts[9]);
        try {
            // Wraps any calc listener already installed so its results are kept, then computes
            // BOX_QTY = BOX × QTY$SUM and BOX_VAL = FNL_PRICE × BOX_QTY; for BOX 3, QTY$SUM 12 and
            // FNL_PRICE 5 the row shows 36 and 180. Any exception while swapping listeners is
            // ignored and setup continues.
            final CalcFieldsListener prevListener = 
                    this.bxiDataSet.getCalcFieldsListener();
            if(prevListener != null) {
                this.bxiDataSet.removeCalcFieldsListener(prevListener);
            }
            this.bxiDataSet.addCalcFieldsListener(
                    new CalcFieldsListener() {
                        public void calcFields(ReadRow baseDataSetRow,
                                DataRow calcFieldsRow,
                                boolean needToCalcReadOnlyColumns) {
                            // The previous listener runs first, so any calc values it writes,
                            // which may include QTY$SUM read below, are already in place.
                            if(prevListener != null) {
                                prevListener.calcFields(baseDataSetRow,
                                        calcFieldsRow,
                                        needToCalcReadOnlyColumns);
                            }
                            // A null BOX leaves both calculated columns null instead of
                            // multiplying.
                            if(baseDataSetRow.isNull("BOX")) {
                                calcFieldsRow.setAssignedNull("BOX_QTY");
                                calcFieldsRow.setAssignedNull("BOX_VAL");
                            } else {
                                calcFieldsRow.setBigDecimal("BOX_QTY",
                                        baseDataSetRow.getBigDecimal("BOX").
                                        multiply(calcFieldsRow.getBigDecimal(
                                                "QTY$SUM")));
                                calcFieldsRow.setBigDecimal("BOX_VAL",
                                        baseDataSetRow.getBigDecimal(
                                                "FNL_PRICE").multiply(
                                        calcFieldsRow.getBigDecimal("BOX_QTY")));
                            }
                        }
                    });
        } catch(Exception ex) {
        }
        // The bxi footer labels are bound only now, once the bxi cross tab and its aggregate
        // columns are set up.
        this.boxSumLabel.setColumnName("BOX_SUM");
        this.bxiQtyValue.setColumnName("BOX_QTY_SUM");
        this.bxiValValue.setColumnName("BOX_VAL_SUM");
        // QTY of the bxi storage ends up writable whatever freeProductBxiEnabled is.
        this.bxiDataSet2.getColumn("QTY").setReadOnly(false);
        // Status captions start hidden; showRowStatus shows them for suspended or cancelled rows.
        this.suspendCaption.setVisible(false);
        this.cancelCaption.setVisible(false);

        // 检查价格查看权限
        boolean needInspect = BoolStr.getBoolean( 
                SysParameterHelper.getValue(
                        "DOC_PURCHASE_PRICE_VIEW_CONTROL"));
        VariantHolder failReason = new VariantHolder();
        // The DOC_PURCHASE_PRICE_VIEW privilege is checked only when
        // DOC_PURCHASE_PRICE_VIEW_CONTROL is true; without the privilege, price, value, tax and
        // market-value columns get visibility 0 in all three sets, their summary and footer labels
        // are hidden, and the header total fields lose their binding.
        if(needInspect 
                && !SysUserPaHelper.validate(null, 
                "DOC_PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, failReason)) {
            this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
            this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            this.detailDataSet.getColumn("VAL").setVisible(0);
            this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
            this.detailDataSet.getColumn("MKV").setVisible(0);
			this.detailDataSet.getColumn("TAX").setVisible(0);
			this.detailDataSet.getColumn("TAX_RATE").setVisible(0);


            this.summaryValCaption.setVisible(false);
            this.valSumValue.setVisible(false);

            this.bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
            this.bxiDataSet.getColumn("DISC_RATE").setVisible(0);
            this.bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
            this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

            this.footerValCaption.setVisible(false);
            this.footerValSumValue.setVisible(false);

            this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
            this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
            // A null column name unbinds the field, so it stays empty instead of showing TTL_VAL,
            // TTL_MKV or TTL_TAX.
            this.basicTtlValField.setColumnName(null);
            this.basicTtlMkvField.setColumnName(null);
			this.basicTtlTaxField.setColumnName(null);
        }
        if(BoolStr.getBoolean(
                SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
            // doClick runs the same listeners as a user click, so the detail grid switches to the
            // cross tab and the panels update exactly as they would interactively.
            this.detailCheckBox.doClick();
        }
        if(BoolStr.getBoolean(
                SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            this.assisInputCheckBox.doClick();
        }
        if(BoolStr.getBoolean(
                SysParameterHelper.getValue(
                        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            this.bxiAssisInputCheckBox.doClick();
        }

        // Input panels receive the options read in prepareData: per-spec detail display, stock
        // limits and freeze-at-wrong behavior.
        this.productBxiInputPanel.setBxiDetailVisible(disqtyable);

        this.productInputPanel.setStockLimit(this.productInputStockLimit);

        this.productBxiInputPanel.setStockLimit(this.bxiInputStockLimit);

        this.productInputPanel.setFreezeAtWrong(this.productInputLocked);

        this.productBxiInputPanel.setFreezeAtWrong(this.bxiInputLocked);

        if(!this.bxiUnitVisible) {
            this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
        
        // Direct tax entry makes TAX editable; its listener then clamps the value and
        // recalcAmounts derives TAX_RATE from it.
        if(this.taxDirectlyEditable) {
        	this.detailDataSet.getColumn("TAX").setEditable(true);
        }
    }

    /**
     * Presets the list filter to the last defaultDaysInDocFilter days including today when that
     * setting is positive; for 7, DOC_DATE#TO_DATE is today and DOC_DATE#FROM_DATE is six days
     * earlier. Each bound is set only if the filter dataset has that column.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if(defaultDaysInDocFilter > 0) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            String matcher = "DOC_DATE#TO_DATE";
            if(filterDataSet.hasColumn(matcher) != null)
                filterDataSet.setDate(matcher, new java.sql.Date(day.
                        getTimeInMillis()));
            matcher = "DOC_DATE#FROM_DATE";
            if(filterDataSet.hasColumn(matcher) != null) {
                // The calendar is moved back only for the from-date, after the to-date has already
                // used today's value.
                day.add(Calendar.DATE, - (defaultDaysInDocFilter - 1));
                filterDataSet.setDate(matcher, new java.sql.Date(day.
                        getTimeInMillis()));
            }
        }
    }

    /**
     * Sets the base frame's view, insert, modify and delete flags from the PURCHASE_INTENT_*
     * privileges without a specific object; endPsiEnabled uses SALES_INTENT_ADD and later gates
     * the transfer action.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder failReason = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_VIEW", Global.UNKNOWN_ID, failReason);
        this.canInsert = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_ADD", Global.UNKNOWN_ID, failReason);
        this.canModify = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_MODIFY", Global.UNKNOWN_ID, failReason);
        this.canDelete = SysUserPaHelper.validate(null,
                "PURCHASE_INTENT_DELETE", Global.UNKNOWN_ID, failReason);

        this.endPsiEnabled = SysUserPaHelper.validate(null,
                "SALES_INTENT_ADD", Global.UNKNOWN_ID, failReason);
    }

    /**
     * Checks anOperation against the current row's vender and/or receiving warehouse as chosen by
     * PURCHASE_DATA_PRIVILEGE_FIELD: VENDER or WAREHOUSE alone, both for VENDER AND WAREHOUSE, and
     * either one for any other value. A null id is checked as Global.UNKNOWN_ID.
     */
    private boolean checkAuthority(String anOperation, VariantHolder<String> failReason) {
        if(this.dataPrivilegeField.equals("VENDER")) {
            return SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("VENDER_ID"), failReason);
        } else if(this.dataPrivilegeField.equals("WAREHOUSE")) {
            return SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID"), failReason);
        } else if(this.dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
            return SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("VENDER_ID"), failReason)
                    && SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID"), failReason);
        } else {
            // Default mode: passing for the vender or for the warehouse is enough; the second
            // check runs only when the first fails.
            if(SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("VENDER_ID"), failReason)
                    || SysUserPaHelper.validate(null, anOperation,
                    masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                    : masterDataSet.getBigDecimal("RCV_WAREH_ID"), failReason))
                return true;
            else
                return false;
        }
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // With no row loaded and none being inserted, every workflow action is disabled whatever
        // showRowStatus set before.
        if(!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.checkAction.setEnabled(false);
            this.uncheckAction.setEnabled(false);
            this.suspendAction.setEnabled(false);
            this.resumeAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
            this.turnToSalesAction.setEnabled(false);
        }
    }

    @Override
    protected void showDetailStatus() {
        // The plain detail set is not editable while the row uses bxi lines, since beforeSave then
        // builds the detail lines from the bxi set.
        boolean adjustable = BoolStr.getBoolean(
                this.masterDataSet.getString("BXI_ENABLED"));
        this.detailEditables.put(detailDataSet, adjustable ? false : true);
        super.showDetailStatus();
        // Importing from a data collector needs the detail new-line action to be enabled and both
        // DATA_COLLECTOR_DEVICE and DATA_COLLECTOR_FORMAT_FILE to be non-empty.
        boolean enableImportFromDc = detailNewAction.isEnabled()
                && this.dataCollectorDevice != null
                && this.dataCollectorDevice.length() > 0
                && this.dataCollectorFormatFile != null
                && this.dataCollectorFormatFile.length() > 0;
        // AbstractAction fires an enabled property change only when the value differs, so setting
        // the opposite first makes listeners see the final state even when it did not change.
        this.detailImportFromDcAction.setEnabled(!enableImportFromDc);
        this.detailImportFromDcAction.setEnabled(enableImportFromDc);
    }

    /**
     * Set from the PTS_CTRL flag of the TFR record resolved in TFR_NUM validation; validateMaster
     * then requires ORD_TYPE.
     */
    private boolean ordTypeRequired = false;

    /**
     * Data collector device and format file for DOC_DTL; the import action is enabled only when
     * both are non-empty.
     */
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    /**
     * BOX_CODE_MATCHING_RULE as a regular expression; during data collector import a code matching
     * it is looked up as a box before being tried as a product.
     */
    private String boxCodeMatchingRule = null;
    private Pattern boxCodePattern = null;

    /**
     * REQD_DATE table columns taken out of the grids while RQD_CTRL is not PD, kept with their
     * former positions so showRowStatus can put them back.
     */
    private TableColumn detailReqdDateColumn = null;
    private int detailReqdDateColumnIndex = -1;
    private TableColumn auxReqdDateColumn = null;
    private int auxReqdDateColumnIndex = -1;

    /**
     * DEFAULT_DAYS_IN_DOC_FILTER; stays -1, which turns the filter preset off, when the parameter
     * is not an integer.
     */
    private int defaultDaysInDocFilter = -1;

    /**
     * Owner unit of the session, read once from the consumer environment; used as owner in unit
     * selects, in the transfer key, for new rows and as the bound owner in EGN_STR.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");
    /**
     * PURCHASE_DATA_PRIVILEGE_FIELD: VENDER, WAREHOUSE or VENDER AND WAREHOUSE switch how
     * checkAuthority and the vender and warehouse select dialogs apply data privileges.
     */
    private String dataPrivilegeField = "";
    /**
     * Control flags of the current PUI_TYPE, reloaded in showRowStatus and in the PUI_TYPE change
     * listener.
     */
    private PuiTypeControl puiTypeControl = new PuiTypeControl();
    /**
     * Records stashed by a custom-edit dialog for the matching change listener, which reuses one
     * only when its code equals the new value and then clears it; currentProductRecord,
     * batchRecord and colorRecord also tell other listeners and fillPrices which record is in
     * play.
     */
    private Record delivWarehRecord = null;
    private Record venderUnitRecord = null;
    private Record companyRecord = null;

    private Record productRecord = null;
    private Record rcvWarehRecord = null;
    private Record tranUnitRecord;
    private Record currentRecord = null;
    private Record currentProductRecord = null;
    private Record colorRecord = null;
    private Record specRecord = null;
    private Record batchRecord = null;
    /**
     * Name of the column whose change recalcPrice is handling; non-null means a recalculation is
     * under way and nested calls return at once.
     */
    private String pricingColumn = null;

    /**
     * Same re-entry guard for recalcAmounts.
     */
    private String amountColumn = null;

    /**
     * Row checks before a detail or bxi line is posted: on an empty required value it selects the
     * tab holding the grid and throws ColumnRequiredException for that column. Plain lines also
     * get line numbers; bxi lines get UNIT_QTY and an EGN_STR rebuilt with the right owner.
     */
    protected void validateDetail(final DataSet dataSet, final ReadWriteRow row,
                                                                ReadRow oldRow) throws Exception {
        if (dataSet == detailDataSet) {
            // 校验产品编码
            if (row.getString("PROD_CODE").length() == 0) {
                // The tab is switched first so the grid holding the offending column is visible
                // when the exception is reported.
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                                                                    detailTable);
            }

            // 校验单价
            if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                                                                                    detailTable);
            }

            // 校验折扣率
            if (row.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                                                                                    detailTable);
            }

            // 校验申购数量
            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
            }

            // 校验税率
            if (row.isNull("TAX_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
                                                                                    detailTable);
            }

            // 用户没有指定行号,则系统自动产生
            if (row.isNull("LINE_NUM")) {
                row.setBigDecimal("LINE_NUM",
                                                    dataSet.getBigDecimal("MAX_LINE_NUM").
                                                    add(new BigDecimal(1)));
            }

            // 用户没有指定行序号,则系统自动产生
            if (row.isNull("ROW_NUM")) {
                row.setBigDecimal("ROW_NUM",
                                                    dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
                        ONE));
            }

            // 价格检查
            DocChecker.validatePrice(row, null);
        }

        // bxiDataSet is the cross tab, so row exposes the key columns and the expanded QTY
        // columns, including QTY$SUM.
        if (dataSet == bxiDataSet) {
            // 校验产品类编码
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                                                                                    auxTable);
            }

            // 校验颜色编码
            if (row.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                                                                                    auxTable);
            }

            // 校验单价
            if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                                                                                    detailTable);
            }

            // 校验折扣率
            if (row.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                                                                                    detailTable);
            }

            // 校验正箱数
            if (row.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("BOX"), auxTable);
            }

            // 校验税率
            if (row.isNull("TAX_RATE")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("TAX_RATE"), auxTable);
            }

            // 不允许自由箱规时,必须指定来源
            if (!freeProductBxiEnabled &&
                    row.isNull("SAT_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"), auxTable);
            }

            // 原有特征串
            String eigenString = row.getString("EGN_STR");

            String tablePart;
            // Without a SAT source the EGN_STR body is computed from the per-spec QTY values; with
            // one, the stored EGN_STR minus its owner part is used. In both cases an empty result
            // means no quantity and is reported on EGN_STR.
            if (row.isNull("SAT_ID")) {
                tablePart = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID",
                        "QTY");

                if (tablePart.length() == 0) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                                                                        auxTable);
                }
            }
            else {
                tablePart = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));

                if (tablePart.length() == 0) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                                                                        auxTable);
                }
            }

            // 单位数量 = 数量合计
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            String detailPart;
            // eigenString holds EGN_STR as it was before this method wrote anything, so its owner
            // part is the owner the line already had.
            if (row.isNull("BLK_SPEC_ID")) { // 仅当不是按批号异动时才需要处理
                // 处理货主栏位
                BigDecimal ownerId = SpecHelper.getEigenStringOwner(eigenString);

                // The local ownerId shadows the field and is the owner in the old EGN_STR. The
                // line is rebound by flags when it has no owner, or when the setting is neither
                // null nor N and either not S or the owner equals this.ownerId; with S another
                // owner is kept, and with N or null any owner is kept.
                if (ownerId == null ||
                        (assortedStockUnitUnbinding != null &&
                         !assortedStockUnitUnbinding.equalsIgnoreCase("N") &&
                         (!assortedStockUnitUnbinding.equalsIgnoreCase("S") ||
                            ownerId.compareTo(this.ownerId) == 0))) {

                    // 货主栏位无或不需要保留,依业务来源对应规则判断
                    if (row.isNull("SAT_ID")) { // 自由录入, 可能需要绑定为自己的货

                        // 检查自由箱规的数量
                        SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

                        // Free-entry lines are bound to this.ownerId only when bindFreeFlag is
                        // set; their UNIT_QTY is checked by SpecHelper.checkFreeBxi first.
                        if (bindFreeFlag) {
                            tablePart = SpecHelper.bindEigenStringOwner(tablePart,
                                    this.ownerId);
                        }
                    }
                    else { // 有来源时, 依标志绑定为自己的货
                        // Lines with a SAT source are bound to this.ownerId only when
                        // bindOwnerFlag is set; either way EGN_STR is replaced by the possibly
                        // bound body.
                        if (bindOwnerFlag) {
                            tablePart = SpecHelper.bindEigenStringOwner(tablePart,
                                    this.ownerId);
                        }
                    }
                    row.setString("EGN_STR", tablePart);
                }
                else {
                    // 货主栏位不空且需保留,按原特征串中的货主绑定
                    detailPart = SpecHelper.bindEigenStringOwner(tablePart, ownerId);
                    row.setString("EGN_STR", detailPart);
                }
            }

            // 价格检查
            DocChecker.validatePrice(row, null);
        }
    }

    /**
     * Keeps UNIT_PRICE, DISC_RATE and FNL_PRICE consistent on the changed column's dataset. A
     * UNIT_PRICE or DISC_RATE change sets FNL_PRICE to their product (100 × 0.9 gives 90), or null
     * if either is null; an FNL_PRICE change sets DISC_RATE to FNL_PRICE ÷ UNIT_PRICE (90 ÷ 100
     * gives 0.9).
     */
    private void recalcPrice(Column aChangedColumn) {
        // The writes below fire the price listeners again; the guard makes those nested calls
        // return, and the finally clause clears it even when a write throws.
        if (this.pricingColumn != null) {
            return;
        }

        pricingColumn = aChangedColumn.getColumnName();

        try {
            // The dataset comes from the column whose listener fired, so the same code serves the
            // detail set and the bxi cross tab.
            DataSet aDataSet = aChangedColumn.getDataSet();

            if (this.pricingColumn.equals("UNIT_PRICE") ||
                    this.pricingColumn.equals("DISC_RATE")) {

                if (aDataSet.isNull("UNIT_PRICE") ||
                        aDataSet.isNull("DISC_RATE")) {
                    aDataSet.setAssignedNull("FNL_PRICE");
                }
                else {
                    // The product is formed in double arithmetic and wrapped in a new BigDecimal,
                    // so its scale is whatever that conversion yields.
                    aDataSet.setBigDecimal(
                            "FNL_PRICE",
                            new BigDecimal(aDataSet.getBigDecimal("UNIT_PRICE").
                                                         doubleValue() *
                                                         aDataSet.getBigDecimal("DISC_RATE").
                                                         doubleValue()));
                }
            }

            if (this.pricingColumn.equals("FNL_PRICE")) {

                // Clearing FNL_PRICE clears both inputs; with no usable UNIT_PRICE (null or zero)
                // the final price becomes the unit price with rate 1, so no division by zero
                // happens.
                if (aDataSet.isNull("FNL_PRICE")) {
                    aDataSet.setAssignedNull("UNIT_PRICE");
                    aDataSet.setAssignedNull("DISC_RATE");
                }
                else if (aDataSet.isNull("UNIT_PRICE") ||
                                 aDataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
                    aDataSet.setBigDecimal("UNIT_PRICE",
                                                                 aDataSet.getBigDecimal("FNL_PRICE"));
                    aDataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
                }
                else {
                    aDataSet.setBigDecimal(
                            "DISC_RATE",
                            new BigDecimal(aDataSet.getBigDecimal("FNL_PRICE").
                                                         doubleValue() /
                                                         aDataSet.getBigDecimal("UNIT_PRICE").
                                                         doubleValue()));
                }
            }
        }
        finally {
            this.pricingColumn = null;
        }
    }

    /**
     * Recomputes VAL = FNL_PRICE × QTY, TAX = VAL ÷ (1 + TAX_RATE) × TAX_RATE and MKV =
     * MK_UNIT_PRICE × QTY for the inputs that changed; QTY 10, FNL_PRICE 11.3 and TAX_RATE 0.13
     * give VAL 113 and TAX about 13. A TAX edit instead sets TAX_RATE = TAX ÷ (VAL − TAX), so 13 ÷
     * 100 gives 0.13.
     */
    private void recalcAmounts(Column aChangedColumn) {
        if (this.amountColumn != null) {
            return;
        }

        DataSet aDataSet = aChangedColumn.getDataSet();

        // A null QTY nulls all three amounts and returns before the guard is set.
        if (aDataSet.isNull("QTY")) {
            aDataSet.setAssignedNull("VAL");
            aDataSet.setAssignedNull("TAX");
            aDataSet.setAssignedNull("MKV");
            return;
        }

        try {
            // Writes below re-fire listeners such as TAX_RATE's; with the guard set those nested
            // calls return, so a TAX edit that writes TAX_RATE does not then recompute TAX.
            this.amountColumn = aChangedColumn.getColumnName();

            if (this.amountColumn.equals("QTY") ||
                    this.amountColumn.equals("FNL_PRICE")) {

                if (aDataSet.isNull("FNL_PRICE")) {
                    aDataSet.setAssignedNull("VAL");
                }
                else {
                    // 金额
                    aDataSet.setBigDecimal(
                            "VAL",
                            new BigDecimal(aDataSet.getBigDecimal("FNL_PRICE").
                                                         doubleValue() *
                                                         aDataSet.getBigDecimal("QTY").doubleValue()));
                }
            }

            // TAX reads the VAL written just above, so VAL has to be updated first.
            if (this.amountColumn.equals("QTY") ||
                    this.amountColumn.equals("TAX_RATE") ||
                    this.amountColumn.equals("FNL_PRICE")) {

                if (aDataSet.isNull("TAX_RATE") ||
                        aDataSet.isNull("FNL_PRICE")) {
                    aDataSet.setAssignedNull("TAX");
                }
                else {
                    // 税
                    aDataSet.setBigDecimal(
                            "TAX",
                            new BigDecimal(aDataSet.getBigDecimal(
                                    "VAL").doubleValue() /
                                                         (1.0d +
                                                            aDataSet.getBigDecimal("TAX_RATE").doubleValue()) *
                                                         aDataSet.getBigDecimal("TAX_RATE").
                                                         doubleValue())
                            );
                }
            }

            if (this.amountColumn.equals("TAX")) {

                aDataSet.setBigDecimal(
                        "TAX_RATE",
                        new BigDecimal(aDataSet.getBigDecimal("TAX").doubleValue() /
                                                     (aDataSet.getBigDecimal("VAL").subtract(
                        aDataSet.getBigDecimal("TAX")).
                         doubleValue()))
                        );
            }

            // MKV depends only on QTY and MK_UNIT_PRICE, so price or tax-rate changes leave it
            // alone.
            if (aChangedColumn.getColumnName().equals("QTY") ||
                    aChangedColumn.getColumnName().equals("MK_UNIT_PRICE")) {

                if (aDataSet.isNull("MK_UNIT_PRICE")) {
                    aDataSet.setAssignedNull("MKV");
                }
                else {
                    // 市场金额
                    aDataSet.setBigDecimal("MKV",
                                                                 new BigDecimal(aDataSet.getBigDecimal(
                            "MK_UNIT_PRICE").doubleValue() *
                                                                                                aDataSet.getBigDecimal(
                            "QTY").doubleValue()));
                }
            }
        }
        finally {
            this.amountColumn = null;
        }
    }

    // 依要求交货日期的控制方式清空相应的要求交货日期
    private void clearReqdDate(Column aChangedColumn) {
        // RQD_CTRL decides where required dates live: SG clears REQD_DATE on every line of both
        // sets, PD clears the header's, and any other value clears nothing.
        DataSet changedDataSet = aChangedColumn.getDataSet();

        if (changedDataSet.getString("RQD_CTRL").equals("SG")) {
            // Events are off during the loop so the cursor moves and per-row writes trigger no
            // navigation or change listeners; the finally clause turns them back on even if a
            // write throws.
            detailDataSet.enableDataSetEvents(false);
            try {
                for (detailDataSet.first(); detailDataSet.inBounds();
                         detailDataSet.next()) {
                    detailDataSet.setAssignedNull("REQD_DATE");
                }
            }
            finally {
                detailDataSet.enableDataSetEvents(true);
            }

            bxiDataSet.enableDataSetEvents(false);
            try {
                for (bxiDataSet.first(); bxiDataSet.inBounds();
                         bxiDataSet.next()) {
                    bxiDataSet.setAssignedNull("REQD_DATE");
                }
            }
            finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
        else if (changedDataSet.getString("RQD_CTRL").equals("PD")) {
            changedDataSet.setAssignedNull("REQD_DATE");
        }
    }

    /**
     * Runs a workflow step on the server through the shared worker: the action's class picks one
     * of seven PurchaseIntent methods (confirm, redo, check, uncheck, suspend, resume, abolish),
     * each called with the document key and two holders; the hook then loads the returned record
     * sets into the affected rows and refreshes the actions.
     */
    private void runAction(final Action action) {
        final int[] selectedRows = listTable.getSelectedRows();
        final long masterRow = masterDataSet.getInternalRow();
        // Selection and current row are captured on the calling thread before the worker starts;
        // rowIds exists only when more than one row is selected and is filled with internal ids as
        // rows are processed.
        final long[] rowIds = selectedRows.length > 1
                ? new long[selectedRows.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String methodName = "";
                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                }
                else if (action instanceof RedoAction) {
                    methodName = "redo";
                }
                else if (action instanceof CheckAction) {
                    methodName = "check";
                }
                else if (action instanceof UncheckAction) {
                    methodName = "uncheck";
                }
                else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                }
                else if (action instanceof ResumeAction) {
                    methodName = "resume";
                }
                else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                }

                // Every method is looked up with the signature (Object, VariantHolder,
                // VariantHolder).
                Method method = PurchaseIntent.class.getMethod(methodName,
                        new Class[] {Object.class, VariantHolder.class,
                        VariantHolder.class});

                // A new remote stub per run, created from the default consumer's session.
                PurchaseIntent intent = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(PurchaseIntent.class);
                VariantHolder errorHolder = new VariantHolder();
                VariantHolder resultHolder = new VariantHolder();

                if (rowIds != null) {
                    boolean state = masterLoading;
                    // masterLoading and disabled events keep the row moves from triggering the
                    // frame's row handlers; both are restored and the starting row reselected in
                    // the finally clause.
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    Object[] result = new Object[rowIds.length];
                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            masterDataSet.goToRow(selectedRows[i]);
                            rowIds[i] = masterDataSet.getInternalRow();
                            // The result holder is primed with a three-slot array whose first slot
                            // is an empty TransientRecordSet for the server to fill.
                            resultHolder.value = new RecordSet[] {
                                    new TransientRecordSet(), null, null};
                            // buildKey() reads the row goToRow just moved to; a false result stops
                            // the batch with a RemoteException carrying the server's message, and
                            // rows not yet reached stay untouched.
                            if (!((Boolean) method.invoke(intent, new Object[] {buildKey(),
                                                                 resultHolder, errorHolder})).booleanValue()) {
                                throw new RemoteException( (String) errorHolder.value);
                            }
                            result[i] = resultHolder.value;
                        }
                    }
                    finally {
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = state;
                        masterDataSet.enableDataSetEvents(true);
                    }
                    return result;
                }

                resultHolder.value = new RecordSet[] {new TransientRecordSet(), null,
                        null};
                if (!((Boolean) method.invoke(intent,
                                                                            new Object[] {buildKey(), resultHolder,
                                                                            errorHolder})).booleanValue()) {
                    throw new RemoteException( (String) errorHolder.value);
                }
                return resultHolder.value;
            }
        });
        // The hook removes itself first so later uses of the shared worker do not run it again.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                worker.setHook(null);

                if (rowIds != null) {
                    boolean state = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            // The internal row ids recorded during work locate each processed row,
                            // and loadEntity replaces its contents with the server's returned
                            // data.
                            masterDataSet.goToInternalRow(rowIds[i]);
                            loadEntity( (RecordSet[]) ( (Object[]) result)[i]);
                        }
                    }
                    finally {
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = state;
                        masterDataSet.enableDataSetEvents(true);
                    }
                }
                else {
                    loadEntity( (RecordSet[]) result);
                }
                // showStatus refreshes the base status and disables every action when the list has
                // become empty.
                showStatus();
            }
        });
        worker.start();
    }
    private String lastOprName = null;
    /**
     * Filter name and parameters from applyTfrRestriction (TFR with TFR_NUM, PREELECTED and
     * PTP_ID), or both null without a TFR_NUM; every product and class lookup passes them on.
     */
    private String bxiSelectFilter = null;
    private HashMap<String, Object> bxiSelectParams = null;

    /**
     * Opens the product dialog under the current TFR filter and category tree; the chosen record
     * is kept in currentProductRecord so the PROD_CODE listener can skip a second lookup.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = ProductSelectDialog.selectEr(PurchaseIntentFrame.this, bxiSelectFilter, bxiSelectParams,
                    conditionTree, false, false);

            if (rs == null) {
                return null;
            } else {
                currentProductRecord = rs.getRecord(0);

                Variant result = new Variant(Variant.STRING);

                result.setString(currentProductRecord.getField("PROD_CODE").getString());

                return result;
            }
        }
    }

    /**
     * Resolves PROD_CODE for the detail set, and for the bxi set through delegation: an empty code
     * clears every product-derived column; otherwise the product is found (reusing the dialog's
     * record when its code matches), checked against the header category and copied into the row.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            String prodCode = newValue.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                // Extender columns are cleared with the others so nothing from the previous
                // product remains.
                DocProductClassColumnsExtender.clearExtendedColumnValues(extenderContext, (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                if (currentProductRecord == null
                        || !currentProductRecord.getField("PROD_CODE").getString().equals(prodCode)) {
                    VariantHolder message = new VariantHolder();
                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    // Lookup by number under the TFR filter; on success the typed value is
                    // replaced by the stored code, so differences such as letter case disappear.
                    if (!ProductHelper.getByNumberEr(bxiSelectFilter, bxiSelectParams, prodCode, true,
                            PurchaseIntentFrame.this, rs, message)) {
                        throw new Exception((String) message.value);
                    } else {
                        currentProductRecord = ((RecordSet) rs.value).getRecord(0);
                        newValue.setString(currentProductRecord.getField("PROD_CODE").getString());
                    }
                }

                try {
                    String prodCatID = masterDataSet.getString("PROD_CAT_ID");

                    // Categories are compared by prefix: with header PROD_CAT_ID 01 a product in
                    // 0102 passes and one in 02 is rejected.
                    if (prodCatID.length() != 0
                            && !currentProductRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatID)) {
                        throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                                newValue.getString(), prodCatID));
                    }

                    dataSet.setBigDecimal("PROD_ID", currentProductRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", currentProductRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", currentProductRecord.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord.getField("QTY_DIGIT").getNumber());
                    dataSet.setString("SPEC_GRP_ID", currentProductRecord.getField("SPEC_GRP_ID").getString());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(extenderContext, (StorageDataSet) dataSet,
                            currentProductRecord);
                    dataSet.setBigDecimal("COLOR_ID", currentProductRecord.getField("COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID", currentProductRecord.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", currentProductRecord.getField("EDITION").getString());

                    // Prices are filled here only for the plain detail set shown directly; in
                    // spread mode detailBatch and the input listeners fill them after setting
                    // PROD_CODE.
                    if (dataSet == detailDataSet && detailTable.getDataSet() == detailDataSet) {
                        fillPrices(dataSet);
                    }
                } finally {
                    // Cleared in finally so a later edit never reuses this product, even after an
                    // exception.
                    currentProductRecord = null;
                }
            }
        }
    }

    /**
     * Class picker shared with the bxi set; the chosen record goes to batchRecord for the
     * PROD_CLS_CODE listener and for fillPrices.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = ProductClassSelectDialog.selectEr(PurchaseIntentFrame.this, bxiSelectFilter, bxiSelectParams,
                    conditionTree, false, false);

            if (rs == null) {
                return null;
            } else {
                batchRecord = rs.getRecord(0);

                Variant result = new Variant(Variant.STRING);

                result.setString(batchRecord.getField("PROD_CLS_CODE").getString());

                return result;
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcPrice(column);
        }
    }

    /**
     * QTY changes recalc the amounts; validation first rounds to the class's QTY_DIGIT places half
     * up (2 digits turn 1.005 into 1.01), then rejects a negative quantity unless allowNegative is
     * set.
     */
    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant value) {
            if (!value.isNull()) {
                value.setBigDecimal(
                        value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));

                BigDecimal qty = value.getBigDecimal();

                if (!allowNegative && qty.compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption(
                            "PSI_DTL.QTY"), 0));
                }
            }
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }
    }

    /**
     * A direct TAX edit makes recalcAmounts derive TAX_RATE from the new tax.
     */
    private class DetailDataSetTaxColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }

        /**
         * A cleared tax becomes 0 when VAL and TAX_RATE are present; a tax whose size reaches
         * VAL's is replaced by half of VAL, so VAL 100 with TAX 150 stores 50.
         */
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
            if (value.isNull()) {
                if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
                    value.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (value.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
                value.setBigDecimal(new BigDecimal(dataSet.getBigDecimal("VAL").doubleValue() / 2));
            }
        }
    }

    /**
     * True when the user holds SALES_INTENT_ADD; showRowStatus offers the transfer action only
     * then.
     */
    private boolean endPsiEnabled = false;

    /**
     * Rows can be edited only while PROGRESS is PG and the row is neither suspended nor cancelled.
     */
    @Override
    protected boolean canModifyRow() {

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(
                masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(
                masterDataSet.getString("CANCELLED"));
        if(progress.equals("PG")
                && !suspended
                && !cancelled
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletion is allowed for PG and CN rows that are neither suspended nor cancelled.
     */
    protected boolean canDeleteRow() {

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(
                masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(
                masterDataSet.getString("CANCELLED"));
        if((progress.equals("PG") || progress.equals("CN"))
                && !suspended
                && !cancelled
                ) {
            return true;
        } else {
            return false;
        }
    }  
    /**
     * When true, validateMaster skips all header checks; confirmClearDetail holds it false while
     * deleting lines and then restores it.
     */
    private boolean validationSuppressed = false;

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();

    /**
     * Receiving warehouse picker over the owner's WH units; under warehouse data privileges the
     * dialog is also filtered by the add or modify privilege, depending on whether the row is new.
     */
    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            Variant v = new Variant(Variant.STRING);

            boolean srcByWh = (dataPrivilegeField.equals("WAREHOUSE")
                    || dataPrivilegeField.equals("VENDER AND WAREHOUSE"));

            if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
                    ownerId, "WH", null, false, true,
                    srcByWh ? (dataSet.isEditingNewRow() ? "PURCHASE_INTENT_ADD"
                            : "PURCHASE_INTENT_MODIFY") : null)) != null) {
                rcvWarehRecord = rs.getRecord(0);
                v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());

                return v;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * An empty number nulls the value, id and name; otherwise the warehouse is resolved,
         * normalised, copied into the row and passed to both input panels as their unit.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            } else {
                if (rcvWarehRecord == null
                        || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(
                                newValue.getString())) {
                    VariantHolder ov = new VariantHolder();
                    ov.value = new TransientRecordSet();
                    VariantHolder omv = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(ownerId, newValue.toString(), "WH", true,
                                PurchaseIntentFrame.this, ov, omv)) {
                            rcvWarehRecord = ((RecordSet) ov.value).getRecord(0);
                            newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) omv.value);
                        }
                    } catch (Exception e) {
                        // Lookup failures become a DataAwareException with code 1004, the column
                        // and rcvWarehField, carrying the lookup message.
                        throw new DataAwareException(1004, e
                                .getMessage(), column, rcvWarehField);
                    }
                }

                dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME")
                        .getString());
                rcvWarehRecord = null;
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
        }
    }

    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Delivery warehouses belong to the vender: without VENDER_ID (null or zero) the user is
         * told to choose one, focus moves to the vender field and no value is returned.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
            if (venderId == null || venderId.intValue() == 0) {
                JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
                        .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
                        .getTitle(), JOptionPane.ERROR_MESSAGE);
                venderNumField.requestFocusInWindow();
                return null;
            }

            RecordSet rs = null;
            Variant v = new Variant(Variant.STRING);
            if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
                    venderId, "WH", null, false, true)) != null) {
                delivWarehRecord = rs.getRecord(0);
                v.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Without a vender this returns after the message without throwing, so the typed number is
         * kept while DELIV_WAREH_ID and DELIV_WAREH_NAME stay as they were.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
            if (venderId == null || venderId.intValue() == 0) {
                JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
                        .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
                        .getTitle(), JOptionPane.ERROR_MESSAGE);
                venderNumField.requestFocusInWindow();
                return;
            }

            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                if (delivWarehRecord == null
                        || !delivWarehRecord.getField("UNIT_NUM").getString().equals(
                                newValue.getString())) {
                    VariantHolder ov = new VariantHolder();
                    ov.value = new TransientRecordSet();
                    VariantHolder omv = new VariantHolder();

                    try {
                        // Resolved among the vender's WH units, not the owner's.
                        if (SysUnitHelper.get(venderId, newValue.toString(), "WH", true,
                                PurchaseIntentFrame.this, ov, omv)) {
                            delivWarehRecord = ((RecordSet) ov.value).getRecord(0);
                            newValue.setString(delivWarehRecord.getField("UNIT_NUM")
                                    .getString());
                        } else {
                            throw new Exception((String) omv.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e
                                .getMessage(), column, delivWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField(
                        "UNIT_NAME").getString());
                delivWarehRecord = null;
            }
        }
    }
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();

    /**
     * When the row uses bxi lines, rebuilds the detail lines from the bxi cross tab before saving.
     * If bit 2 of the master status is set, BXI_ENABLED is read from getOriginalRow's copy; the
     * detail set is reset when that value is true and emptied when false. The bxi delta is then
     * merged into detailDataSet.
     */
    protected boolean beforeSave() {
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            boolean bxiEnabled = true;

            if ((masterDataSet.getStatus() & 2) != 0) {

                DataRow originalRow = new DataRow(masterDataSet);

                masterDataSet.getOriginalRow(masterDataSet, originalRow);

                bxiEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
            }

            if (bxiEnabled)
                detailDataSet.reset();
            else
                detailDataSet.deleteAllRows();

            // Arguments: the bxi cross tab with its QTY and BOX columns, the detail set, key
            // columns PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION, product columns PROD_ID and
            // PROD_CODE, and the detail QTY column.
            DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] { "QTY" },
                    new String[] { "BOX" }, detailDataSet, new String[] { "PROD_CLS_ID",
                            "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID",
                            "PROD_CODE" }, new String[] { "QTY" });
        }
        // Always lets the save proceed.
        return true;
    }
    private TurnToSalesAction turnToSalesAction = new TurnToSalesAction();

    private JdbTextField tranUnitNumField;

    /**
     * Transport unit picker over the owner's VD units, with no privilege filter.
     */
    private class MasterDataSetTranUnitNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;
            if ( (rs = SysOwnerUnitSelectDialog.select(
                    PurchaseIntentFrame.this, ownerId, "VD", null, false, true)) != null) {
                tranUnitRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(tranUnitRecord.getField("UNIT_NUM").getString());
                return v;
            }
            else {
                return null;
            }
        }
    }

    private class MasterDataSetTranUnitNumColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * Same resolve pattern as the other unit numbers: empty clears, otherwise the unit is
         * looked up unless the stashed record matches, then id and name are copied and the record
         * cleared.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("TRAN_UNIT_ID");
                dataSet.setAssignedNull("TRAN_UNIT_NAME");
            }
            else {
                if (tranUnitRecord == null ||
                        !tranUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder rsHolder = new VariantHolder();
                    rsHolder.value = new TransientRecordSet();
                    VariantHolder msgHolder = new VariantHolder();
                    try {
                        if (SysUnitHelper.get(ownerId, newValue.toString(), "VD", true,
                                PurchaseIntentFrame.this,
                                rsHolder, msgHolder)) {
                            tranUnitRecord = ( (RecordSet) rsHolder.value).getRecord(0);
                            newValue.setString(tranUnitRecord.getField("UNIT_NUM").getString()); //for case-sensitive
                        }
                        else {
                            throw new Exception( (String) msgHolder.value);
                        }
                    }
                    catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                                                                 column, tranUnitNumField);
                    }
                }
                dataSet.setBigDecimal("TRAN_UNIT_ID",
                                                            tranUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("TRAN_UNIT_NAME",
                                                    tranUnitRecord.getField("UNIT_NAME").getString());
                tranUnitRecord = null;
            }
        }
    }

    private class MasterDataSetVenderNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Vender picker; the add or modify privilege filters the dialog only under VENDER or
         * VENDER AND WAREHOUSE data privileges.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;
            boolean filter = false;
            if (dataPrivilegeField.equals("VENDER") ||
                    dataPrivilegeField.equals("VENDER AND WAREHOUSE")
                    ) {
                filter = true;
            }
            if ( (rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this, ownerId, "VD", null, false, true,
                                                                                                         (filter == true) ?
                                                                                                         (dataSet.isEditingNewRow() ?
                                                                                                            "PURCHASE_INTENT_ADD" :
                                                                                                            "PURCHASE_INTENT_MODIFY") : null)) != null) {
                venderUnitRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(venderUnitRecord.getField("UNIT_NUM").getString());
                return v;
            }
            else {
                return null;
            }
        }
    }

    private class MasterDataSetVenderNumColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * After a vender change, visible assistance or input panels get a unit scope with the new
         * vender's company and warehouses.
         */
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                PurchaseIntentFrame.this.syncUnitScope();
            }
        }

        /**
         * Resolves the vender and fills defaults in order: VENDER_ID and name, cleared delivery
         * warehouse, a delivery warehouse from the vendee's CPD_SL_WAREH or else the vender's
         * DFLT_SL_WAREH, and RCV_WAREH_NUM from USER_DEFAULT_WAREHOUSE_NUMBER, the vender's
         * CPD_PU_WAREH or the company's DFLT_PU_WAREH, in that priority.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("VENDER_ID");
                dataSet.setAssignedNull("VENDER_NAME");
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            }
            else {
                if (venderUnitRecord == null ||
                        !venderUnitRecord.getField("UNIT_NUM").getString().equals(newValue.
                        getString())) {
                    VariantHolder rsHolder = new VariantHolder();
                    rsHolder.value = new TransientRecordSet();
                    VariantHolder msgHolder = new VariantHolder();
                    try {
                        if (SysUnitHelper.get(ownerId, newValue.toString(), "VD", true,
                                PurchaseIntentFrame.this,
                                rsHolder, msgHolder)) {
                            venderUnitRecord = ( (RecordSet) rsHolder.value).getRecord(0);
                            newValue.setString(venderUnitRecord.getField("UNIT_NUM").
                                                                 getString()); //for case-sensitive
                        }
                        else {
                            throw new Exception( (String) msgHolder.value);
                        }
                    }
                    catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                                                                 column, venderNumField);
                    }
                }
                // VENDER_ID is written before DELIV_WAREH_NUM below, since the delivery warehouse
                // listener reads VENDER_ID to resolve the number.
                dataSet.setBigDecimal("VENDER_ID",
                                                            venderUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("VENDER_NAME",
                                                    venderUnitRecord.getField("UNIT_NAME").getString());
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
                try {
                    // Vender details come from the Vender service keyed by number and owner; the
                    // Vendee record is keyed by owner and the vender's unit id, which is why
                    // venderUnitRecord is cleared only at the end.
                    Vender vender = (new RMIProxy(Consumer.getDefaultConsumer().
                                                                                                getSession())).
                            newStub(Vender.class);
                    VariantHolder rsHolder = new VariantHolder();
                    rsHolder.value = new TransientRecordSet();
                    VariantHolder msgHolder = new VariantHolder();
                    if (vender.get(new Object[] {
                                                 newValue.getString(), ownerId
                                                }, rsHolder, msgHolder)) {
                        Record venderRecord = ( (RecordSet) rsHolder.value).getRecord(0);
                        Vendee vendee = (new RMIProxy(Consumer.getDefaultConsumer().
                                                                                                    getSession())).
                                newStub(Vendee.class);
                        rsHolder.value = new TransientRecordSet();
                        Object[] primaryValue = new Object[2];
                        primaryValue[0] = ownerId;
                        primaryValue[1] = venderUnitRecord.getField("UNIT_ID").getNumber();
                        Record vendeeRecord = null;
                        if (vendee.get(primaryValue, rsHolder, msgHolder)) {
                            vendeeRecord = ( (RecordSet) rsHolder.value).getRecord(0);
                            if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                                dataSet.setString("DELIV_WAREH_NUM",
                                        vendeeRecord.getField("CPD_SL_WAREH_NUM").getString());
                            }
                        }
                        if ( (vendeeRecord == null ||
                                    vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) &&
                                !venderRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
                            dataSet.setString("DELIV_WAREH_NUM",
                                                                venderRecord.getField("DFLT_SL_WAREH_NUM").
                                                                getString());
                        }
                        // A non-empty USER_DEFAULT_WAREHOUSE_NUMBER wins over the vender and
                        // company defaults.
                        String userDefaultWarehouseNumber =
                                SysParameterHelper.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
                        if (!userDefaultWarehouseNumber.equals("")) {
                                dataSet.setString("RCV_WAREH_NUM", userDefaultWarehouseNumber);
                        }else if(!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
                            dataSet.setString("RCV_WAREH_NUM",
                                                                venderRecord.getField("CPD_PU_WAREH_NUM").
                                                                getString());
                        }
                        else if (companyRecord != null &&
                                         !companyRecord.getField("DFLT_PU_WAREH_ID").isNull()) {
                            dataSet.setString("RCV_WAREH_NUM",
                                                                companyRecord.getField("DFLT_PU_WAREH_NUM").
                                                                getString());
                        }
                    }
                    else {
                        throw new Exception( (String) msgHolder.value);
                    }
                }
                catch (Exception e) {
                    // Any failure, including an unreadable vender record, surfaces as
                    // DataAwareException 1004 on the column with no component.
                    throw new DataAwareException(1004, e.getMessage(),
                                                                             column, null);
                }
                venderUnitRecord = null;
            }
        }
    }

    private class PuiDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a double click on a loaded list with a real number opens the source; an empty
            // number or * is ignored.
            if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0) {
                String docNum = ((JdbTextField)e.getSource()).getText().trim();
                if (docNum.length() > 0 && !docNum.equals("*")) {
                    String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
                    BigDecimal srcDocUnitId = masterDataSet.getBigDecimal(
                            "SRC_DOC_UNIT_ID");
                    // The source is opened by SRC_DOC_TYPE with the key (SRC_DOC_UNIT_ID, number).
                    DocHelper.showByKey(PurchaseIntentFrame.this,
                                                            srcDocType,
                                                            new Object[] {srcDocUnitId, docNum});
                }
            }
        }
    }

    /**
     * Flags of one PUI business type row: which header fields are required, the defaults copied
     * into new documents, and whether RQD_CTRL and BXI_ENABLED may be changed.
     */
    class PuiTypeControl {
        String puiType;
        String psiType;
        /**
         * Required-field flags: validateMaster checks them and showRowStatus turns them into
         * caption colors.
         */
        boolean delivWarehReqd;
        boolean rcvWarehReqd;
        /**
         * Automation flags copied into the row's SLI_AUTO_GEN, SLI_AUTO_CHK, PUI_AUTO_GEN and
         * PUI_AUTO_CHK columns on a type change.
         */
        boolean sliAutoGen;
        boolean sliAutoChk;
        boolean puiAutoGen;
        boolean puiAutoChk;
        boolean tfReqd;
        /**
         * Default RQD_CTRL and BXI_ENABLED, with the *Alt flags saying whether the user may change
         * them.
         */
        String rqdCtrl;
        boolean bxiEnabled;
        boolean bxiEnabledAlt;
        boolean rqdCtrlAlt;
        /**
         * Category forced by the type; empty means the user chooses one.
         */
        String prodCatId;
        boolean tranUnitReqd;

        PuiTypeControl() {
            reset();
        }

        /**
         * Defaults for an unknown type: nothing required or changeable, null codes and an empty
         * category.
         */
        void reset() {
            puiType = null;
            psiType = null;
            delivWarehReqd = false;
            rcvWarehReqd = false;
            sliAutoGen = false;
            sliAutoChk = false;
            puiAutoGen = false;
            puiAutoChk = false;
            tfReqd = false;
            rqdCtrl = null;
            bxiEnabled = false;
            rqdCtrlAlt = false;
            bxiEnabledAlt = false;
            prodCatId = "";
            tranUnitReqd = false;
        }

        /**
         * Resets first, so a type not found in puiTypeDataSet leaves every flag at its default;
         * otherwise each flag is copied through BoolStr.getBoolean and the codes as strings.
         */
        void load(String puiType, DataSet puiTypeDataSet) {
            reset();
            this.puiType = puiType;
            DataRow keyRow = new DataRow(puiTypeDataSet, new String[] {"PUI_TYPE"});
            keyRow.setString("PUI_TYPE", puiType);
            // 32: locate the first matching row
            if (puiTypeDataSet.locate(keyRow, Locate.FIRST)) {
                psiType = puiTypeDataSet.getString("PSI_TYPE");
                delivWarehReqd = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "DELIV_WAREH_REQD"));
                rcvWarehReqd = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "RCV_WAREH_REQD"));
                sliAutoGen = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "SLI_AUTO_GEN"));
                sliAutoChk = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "SLI_AUTO_CHK"));
                puiAutoGen = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "PUI_AUTO_GEN"));
                puiAutoChk = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "PUI_AUTO_CHK"));
                tfReqd = BoolStr.getBoolean(puiTypeDataSet.getString("TF_REQD"));
                rqdCtrl = puiTypeDataSet.getString("RQD_CTRL");
                rqdCtrlAlt = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "RQD_CTRL_ALT"));
                bxiEnabled = BoolStr.getBoolean(puiTypeDataSet.getString("BXI_ENABLED"));
                bxiEnabledAlt = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "BXI_ENABLED_ALT"));
                prodCatId = puiTypeDataSet.getString("PROD_CAT_ID");
                tranUnitReqd = BoolStr.getBoolean(puiTypeDataSet.getString(
                        "TRAN_UNIT_REQD"));
            }
        }
    }

    /**
     * Refreshes everything that depends on the current header row: the category condition tree,
     * PuiTypeControl, required-field colors, which fields and tabs are enabled, where REQD_DATE is
     * shown, the status captions, and which workflow actions are enabled.
     */
    @Override
    protected void showRowStatus() {
        // A fresh AND root each time, so a category from the previous row never carries over.
        conditionTree.setRoot(new ConditionJointNode("AND"));
        String cond = masterDataSet.getString("PROD_CAT_ID");
        if (cond.length() != 0) {
            ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID", RecordFieldFormat.STRING, "LL");

            node.setString(cond);

            conditionTree.addChildLast(conditionTree.getRoot(), node);
        }

        productInputPanel.setBound(conditionTree);
        productBxiInputPanel.setBound(conditionTree);
        puiTypeControl.load(masterDataSet.getString("PUI_TYPE"),
                        puiTypeDataSet);
        delivWarehLabel
                        .setForeground(puiTypeControl.delivWarehReqd ? SystemColor.activeCaption
                                        : null);
        rcvWarehNumCaption
                        .setForeground(puiTypeControl.rcvWarehReqd ? SystemColor.activeCaption
                                        : null);
        tfrNumCaption.setForeground(puiTypeControl.tfReqd ? SystemColor.activeCaption
                        : null);
        // Category fields are editable only when the dataset allows updates and the type fixes no
        // category.
        pendingNumField.setEditable(masterDataSet.isEnableUpdate()
                        && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId
                                        .length() <= 0));
        pendingNumButton.setEnabled(masterDataSet.isEnableUpdate()
                        && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId
                                        .length() <= 0));
        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
                        && puiTypeControl.bxiEnabledAlt);
        boolean visible = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        // If bxi lines are off while their tab is selected, the plain detail tab is selected
        // before the bxi tab is disabled.
        if (!visible && (detailPane.getSelectedComponent() == bxiPanel)) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), visible);
        reqdCtrlComboBox.setEnabled(masterDataSet.isEnableUpdate()
                        && puiTypeControl.rqdCtrlAlt);
        // The header date picker is usable only for SG.
        reqdDatePicker.setEnabled((masterDataSet.getString("RQD_CTRL"))
                        .equals("SG"));
        // Outside PD the REQD_DATE column is removed from each grid's column model, searching from
        // the end; its TableColumn and index are kept for restoring.
        if (!(masterDataSet.getString("RQD_CTRL")).equals("PD")) {
            for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
                TableColumn col = detailTable.getColumnModel().getColumn(i);
                if (col.getIdentifier().equals("REQD_DATE")) {
                    detailReqdDateColumn = col;
                    detailReqdDateColumnIndex = i;
                    detailTable.getColumnModel().removeColumn(col);
                    break;
                }
            }
            for (int i = auxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
                TableColumn col = auxTable.getColumnModel().getColumn(i);
                if (col.getIdentifier().equals("REQD_DATE")) {
                    auxReqdDateColumn = col;
                    auxReqdDateColumnIndex = i;
                    auxTable.getColumnModel().removeColumn(col);
                    break;
                }
            }
        }
        else {
            // For PD a removed column is put back once: addColumn appends it, then moveColumn
            // returns it to its old index if that index is inside the model; a column once at 5 in
            // a 10-column model is appended as column 10 and moved to 5.
            if (detailReqdDateColumn != null) {
                boolean hidden = true;
                for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
                    TableColumn col = detailTable.getColumnModel().getColumn(i);
                    if (col.getIdentifier().equals("REQD_DATE")) {
                        hidden = false;
                        break;
                    }
                }
                if (hidden) {
                    detailTable.getColumnModel().addColumn(detailReqdDateColumn);
                    if (detailReqdDateColumnIndex < detailTable.getColumnModel()
                                    .getColumnCount()) {
                        detailTable.getColumnModel().moveColumn(
                                        detailTable.getColumnModel().getColumnCount() - 1,
                                        detailReqdDateColumnIndex);
                    }
                }
            }
            if (auxReqdDateColumn != null) {
                boolean hidden = true;
                for (int i = auxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
                    TableColumn col = auxTable.getColumnModel().getColumn(i);
                    if (col.getIdentifier().equals("REQD_DATE")) {
                        hidden = false;
                        break;
                    }
                }
                if (hidden) {
                    auxTable.getColumnModel().addColumn(auxReqdDateColumn);
                    if (auxReqdDateColumnIndex < auxTable.getColumnModel()
                                    .getColumnCount()) {
                        auxTable.getColumnModel().moveColumn(
                                        auxTable.getColumnModel().getColumnCount() - 1,
                                        auxReqdDateColumnIndex);
                    }
                }
            }
        }

        // When SLI_GEN is set the vender and delivery warehouse fields and buttons are locked.
        if (BoolStr.getBoolean(masterDataSet.getString("SLI_GEN"))) {
            venderNumField.setEditable(false);
            venderNumFindButton.setEnabled(false);
            delivWarehNumField.setEditable(false);
            delivWarehButton.setEnabled(false);
        }

        String sts = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        suspendCaption.setVisible(suspended);
        cancelCaption.setVisible(cancelled);

        boolean confirm = false;
        boolean redo = false;
        boolean check = false;
        boolean uncheck = false;
        boolean suspend = false;
        boolean resume = false;
        boolean abolish = false;
        boolean undoEndPsi = false;
        VariantHolder allowed = new VariantHolder();
        // While the document has unsaved changes every workflow action stays disabled.
        if (!isModified()) {
            // With several list rows selected an action is enabled only if every selected row
            // qualifies; the loop visits each row with events off and restores the current row in
            // finally.
            if (listTable.getSelectedRowCount() > 1) {
                boolean loadingSaved = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                int savedRow = masterDataSet.getRow();
                try {
                    int[] rows = listTable.getSelectedRows();
                    confirm = true;
                    redo = true;
                    check = true;
                    uncheck = true;
                    suspend = true;
                    resume = true;
                    abolish = true;
                    for (int row : rows) {
                        masterDataSet.goToRow(row);
                        String progress = masterDataSet.getString("PROGRESS");
                        boolean sus = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        boolean can = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

                        // Same rules as the single-row branch, combined with && across rows, so
                        // one failing row disables the action.
                        confirm = confirm
                                        && progress.equals("PG")
                                        && !sus
                                        && !can
                                        && checkAuthority("PURCHASE_INTENT_CONFIRM", allowed);

                        redo = redo
                                        && progress.equals("CN")
                                        && !sus
                                        && !can
                                        && checkAuthority("PURCHASE_INTENT_REDO", allowed);

                        check = check
                                        && (progress.equals("CN") || progress.equals("RK"))
                                        && !sus
                                        && !can
                                        && checkAuthority("PURCHASE_INTENT_CHECK", allowed);

                        uncheck = uncheck
                                        && (progress.equals("CK") || progress.equals("EK"))
                                        && !sus
                                        && !can
                                        && checkAuthority("PURCHASE_INTENT_UNCHECK", allowed);

                        suspend = suspend
                                        && !sus
                                        && !can
                                        && !progress.equals("CL")
                                        && checkAuthority("PURCHASE_INTENT_SUSPEND", allowed);

                        resume = resume && sus && !can
                                        && checkAuthority("PURCHASE_INTENT_RESUME", allowed);

                        abolish = abolish
                                        && !sus
                                        && !can
                                        && (progress.equals("PG") || progress.equals("CN")
                                                        || progress.equals("CK") || progress.equals("RK") || progress
                                                        .equals("EK"))
                                        && checkAuthority("PURCHASE_INTENT_ABOLISH", allowed);
                    }
                    // Transfer to sales is never offered for several rows at once.
                    undoEndPsi = false;
                }
                finally {
                    masterDataSet.goToRow(savedRow);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = loadingSaved;
                }
            }
            else {
                // Confirm from PG, redo from CN, check from CN or RK, uncheck from CK or EK,
                // suspend unless CL, resume only suspended rows, abolish from PG, CN, CK, RK or
                // EK; all but resume need the row not suspended, none accept cancelled rows, and
                // each needs its PURCHASE_INTENT_ privilege via checkAuthority.
                confirm = sts.equals("PG") && !suspended && !cancelled
                                && checkAuthority("PURCHASE_INTENT_CONFIRM", allowed);

                redo = sts.equals("CN") && !suspended && !cancelled
                                && checkAuthority("PURCHASE_INTENT_REDO", allowed);

                check = (sts.equals("CN") || sts.equals("RK")) && !suspended
                                && !cancelled
                                && checkAuthority("PURCHASE_INTENT_CHECK", allowed);

                uncheck = (sts.equals("CK") || sts.equals("EK")) && !suspended
                                && !cancelled
                                && checkAuthority("PURCHASE_INTENT_UNCHECK", allowed);

                suspend = !suspended
                                && !cancelled
                                && !sts.equals("CL")
                                && checkAuthority("PURCHASE_INTENT_SUSPEND", allowed);

                resume = suspended && !cancelled
                                && checkAuthority("PURCHASE_INTENT_RESUME", allowed);

                abolish = !suspended
                                && !cancelled
                                && (sts.equals("PG") || sts.equals("CN")
                                                || sts.equals("CK") || sts.equals("RK") || sts
                                                .equals("EK"))
                                && checkAuthority("PURCHASE_INTENT_ABOLISH", allowed);

                // Transfer is allowed for a CK row without END_PSI_NUM, and only for users with
                // SALES_INTENT_ADD.
                undoEndPsi = endPsiEnabled && sts.equals("CK")
                                && (masterDataSet.getString("END_PSI_NUM")).length() <= 0;
            }
        }
        // Each action is set to the opposite state first, then to the wanted one
        confirmAction.setEnabled(!confirm);
        confirmAction.setEnabled(confirm);
        redoAction.setEnabled(!redo);
        redoAction.setEnabled(redo);
        checkAction.setEnabled(!check);
        checkAction.setEnabled(check);
        uncheckAction.setEnabled(!uncheck);
        uncheckAction.setEnabled(uncheck);
        suspendAction.setEnabled(!suspend);
        suspendAction.setEnabled(suspend);
        resumeAction.setEnabled(!resume);
        resumeAction.setEnabled(resume);
        abolishAction.setEnabled(!abolish);
        abolishAction.setEnabled(abolish);
        turnToSalesAction.setEnabled(!undoEndPsi);
        turnToSalesAction.setEnabled(undoEndPsi);
    }

    /**
     * Returns true when neither line set has rows, or when the user agrees to delete them all
     * after a change of propName; on No it returns false and the lines stay.
     */
    private boolean confirmClearDetail(String propName) {
        boolean result = false;
        if (detailDataSet.getRowCount() <= 0
                        && this.bxiDataSet.getRowCount() <= 0) {
            result = true;
        }
        else {
            if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                            "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), propName),
                            getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                // Header validation is forced on during the deletes and the previous setting
                // restored afterwards.
                boolean savedValidationSuppressed = this.validationSuppressed;
                this.validationSuppressed = false;
                try {
                    detailDataSet.deleteAllRows();
                    this.bxiDataSet.deleteAllRows();
                }
                finally {
                    this.validationSuppressed = savedValidationSuppressed;
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds one detail line per product picked in the multi-select dialog, each with QTY 1; an
     * empty new row in progress is dropped instead of posted.
     */
    protected void detailBatch() {
        RecordSet productRs;
        if ((productRs = ProductSelectDialog.selectEr(this, bxiSelectFilter,
                        bxiSelectParams, conditionTree, true, false)) != null) {
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            }
            else {
                detailDataSet.post();
            }

            for (int i = 0; i < productRs.recordCount(); i++) {
                // currentProductRecord lets the PROD_CODE listener reuse this record instead of
                // looking it up again.
                currentProductRecord = productRs.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", currentProductRecord.getField(
                                "PROD_CODE").getString());
                // Only in spread mode; in plain mode the PROD_CODE listener has already filled the
                // prices.
                if (detailTable.getDataSet() == detailTableDataSet) {
                    try {
                        fillPrices(detailDataSet);
                    }
                    catch (Exception e) {
                        throw new DataSetException(e.getMessage());
                    }
                }
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    /**
     * Registers printing of this PUI with DocPrintHelper; a refusal stops the report with its
     * message.
     */
    protected void prepareReport() {
        VariantHolder variant = new VariantHolder();
        if (!DocPrintHelper.register("PUI", masterDataSet.getBigDecimal("UNIT_ID"),
                        masterDataSet.getString("PUI_NUM"), variant)) {
            throw new RuntimeException((String) variant.value);
        }
    }

    /**
     * The report's detailIndex property is 1-based: 1 selects the first entry of detailDataSets.
     */
    protected Object buildReportDataSource(String reportName) {
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
                        "PUI", reportName, "detailIndex")) - 1);
    }

    /**
     * Header checks in fixed order: type, BXI_ENABLED and RQD_CTRL always; TFR_NUM and delivery
     * warehouse when the type requires them; the vender always; receiving warehouse when required;
     * ORD_TYPE when the TFR demands it; transport unit when required. The tab holding a field is
     * selected before throwing.
     */
    protected void validateMaster(ReadWriteRow changingDataSet,
                    ReadRow changingDataSetBase) throws Exception {
        if (validationSuppressed) {
            return;
        }

        if (changingDataSet.getString("PUI_TYPE").length() == 0) {
            throw new ColumnRequiredException(changingDataSet.getColumn("PUI_TYPE"),
                            puiTypeCombo);
        }

        if (changingDataSet.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(changingDataSet
                            .getColumn("BXI_ENABLED"), bxiEnabledCombo);
        }

        if (changingDataSet.getString("RQD_CTRL").length() == 0) {
            throw new ColumnRequiredException(changingDataSet.getColumn("RQD_CTRL"),
                            reqdCtrlComboBox);
        }

        if (puiTypeControl.tfReqd
                        && changingDataSet.getString("TFR_NUM").length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(changingDataSet.getColumn("TFR_NUM"),
                            tfrNumField);
        }
        if (puiTypeControl.delivWarehReqd
                        && changingDataSet.getString("DELIV_WAREH_NUM").length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(changingDataSet
                            .getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
        }
        if (changingDataSet.getString("VENDER_NUM").length() == 0) {
            throw new ColumnRequiredException(changingDataSet.getColumn("VENDER_NUM"),
                            venderNumField);
        }
        if (puiTypeControl.rcvWarehReqd
                        && changingDataSet.getString("RCV_WAREH_NUM").length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(changingDataSet
                            .getColumn("RCV_WAREH_NUM"), rcvWarehField);
        }

        if (ordTypeRequired
                        && changingDataSet.getString("ORD_TYPE").length() == 0) {
            if (detailPane.getSelectedComponent() != ordTypePanel) {
                detailPane.setSelectedComponent(ordTypePanel);
            }
            throw new ColumnRequiredException(changingDataSet.getColumn("ORD_TYPE"),
                            ordTypeCombo);
        }
        if (puiTypeControl.tranUnitReqd
                        && changingDataSet.getString("TRAN_UNIT_NUM").length() == 0) {
            if (detailPane.getSelectedComponent() != basicInfoPanel) {
                detailPane.setSelectedComponent(basicInfoPanel);
            }
            throw new ColumnRequiredException(changingDataSet
                            .getColumn("TRAN_UNIT_NUM"), tranUnitNumField);
        }
    }
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();

    private JLabel infoLabel;

    /**
     * Imports quantities from a data collector: the device uploads a text file, the format file
     * parses it, and each record's code is matched as a box or as a product, adding to or creating
     * detail lines on the Swing thread while a ProcessingDialog shows progress and decides what
     * happens after an error.
     */
    private class DetailImportFromDcAction extends AbstractAction {
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            // Icons load only at run time; at design time the class-path lookup is skipped.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/import.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            // A line still being edited is posted first so the import works on stored rows.
            if (detailDataSet.isEditing()) {
                detailDataSet.post();
            }

            final ObjectHolder status = new ObjectHolder();

            // 0: waiting, 2: retry, 3: skip and continue, 4: stopped.
            status.object = 0;

            final ProcessingDialog processingDialog = new ProcessingDialog();

            // Parsing and remote lookups run on this thread; every detail set change is made
            // inside invokeAndWait on the Swing thread.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    String errMsg = null;

                    try {
                        // 从数据采集器导出数据。
                        String txtPath = DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();

                        // 装载格式。
                        InputStream formatedIs = ResourceLocater.loadStream(dataCollectorFormatFile + ".format");
                        FormattedData formattedData = new FormattedData(formatedIs);

                        formatedIs.close();

                        FileInputStream data = new FileInputStream(txtPath);

                        formattedData.load(data);
                        data.close();

                        RecordSet formattedRS = formattedData.getData();
                        VariantHolder message = new VariantHolder();
                        VariantHolder rs = new VariantHolder();

                        rs.value = new TransientRecordSet();

                        Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                        VariantHolder batchRS = new VariantHolder();
                        // Slot 1 receives the box's product record set from Box.get; the other
                        // slots stay null.
                        TransientRecordSet[] batchSets = new TransientRecordSet[3];

                        batchSets[1] = new TransientRecordSet();
                        batchRS.value = batchSets;

                        // Locate row keyed by PROD_CODE, reused for every lookup.
                        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
                        int i = 0;
                        // Products of the current record already posted; a retry resumes at this
                        // index, so a box whose second product failed does not add the first
                        // product twice.
                        final int[] postedCount = new int[1];

                        while (i < formattedRS.recordCount() && ((Integer) status.object).intValue() == 0) {
                            final ObjectHolder success = new ObjectHolder();

                            success.object = true;

                            final Record record = formattedRS.getRecord(i);

                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String code = record.getField("PROD_CODE").getString();
                                        BigDecimal qty = record.getField("QTY").getNumber();
                                        RecordSet prodRS;
                                        boolean isBox = false;

                                        // A box code adds each contained product's QTY times the
                                        // scanned quantity, so a box holding 6 of a product
                                        // scanned with quantity 2 adds 12; any other code is
                                        // looked up as a product and adds the scanned quantity.
                                        if (boxCodePattern.matcher(code).matches() && box.get(code, batchRS, message)) {
                                            prodRS = ((RecordSet[]) batchRS.value)[1];
                                            isBox = true;
                                        } else {
                                            if (!ProductHelper.getByNumber(code, false, null, rs, message)) {
                                                throw new Exception((String) message.value);
                                            }
                                            prodRS = (RecordSet) rs.value;
                                        }
                                        for (int j = postedCount[0]; j < prodRS.recordCount(); ++j) {
                                            Record r = prodRS.getRecord(j);
                                            String prodCode = r.getField("PROD_CODE").getString();

                                            row.setString("PROD_CODE", prodCode);

                                            // Existing lines are increased; new lines get
                                            // PROD_CODE, prices from fillPrices and the quantity.
                                            if (detailDataSet.locate(row, Locate.FIRST)) {
                                                detailDataSet.editRow();
                                                detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").add(
                                                                isBox ? r.getField("QTY").getNumber().multiply(qty) : qty));
                                            } else {
                                                detailDataSet.insertRow(false);
                                                detailDataSet.setString("PROD_CODE", prodCode);
                                                fillPrices(detailDataSet);
                                                detailDataSet.setBigDecimal("QTY", isBox ? r.getField("QTY").getNumber()
                                                        .multiply(qty) : qty);
                                            }
                                            detailDataSet.post();
                                            postedCount[0]++;
                                        }
                                    } catch (Exception x) {
                                        // A failure cancels the unposted edit and hands the
                                        // message to the dialog, which asks the user how to go on.
                                        detailDataSet.cancel();

                                        processingDialog.request(x.getMessage());

                                        success.object = false;
                                    }
                                }
                            });

                            // On success the next record starts with postedCount back at 0.
                            if ((Boolean) success.object) {
                                postedCount[0] = 0;
                                ++i;
                            } else {
                                // Blocks until the dialog changes status from 0; an interrupt also
                                // ends the wait.
                                synchronized (status) {
                                    while (((Integer) status.object).intValue() == 0) {
                                        try {
                                            status.wait();
                                        } catch (InterruptedException x) {
                                            break;
                                        }
                                    }
                                }

                                // Retry keeps postedCount so the record resumes after its last
                                // posted product; skip resets it and advances; any other status
                                // stops the import.
                                if (((Integer) status.object).intValue() == 2) {
                                    status.object = 0;
                                } else if (((Integer) status.object).intValue() == 3) {
                                    status.object = 0;
                                    postedCount[0] = 0;

                                    ++i;
                                } else {
                                    status.object = 4;
                                    break;
                                }
                            }
                        }
                    } catch (Exception x2) {
                        // Errors other than an interruption are shown after the dialog closes.
                        if (!(x2 instanceof InterruptedException)) {
                            errMsg = ExceptionFormat.format(x2);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                processingDialog.close();
                                // Re-entering the current row refreshes the bound components after
                                // the bulk changes.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception x) {
                    }
                    if (errMsg != null) {
                        final String msg = errMsg;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(PurchaseIntentFrame.this, msg, getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            processingDialog.start(PurchaseIntentFrame.this, status, resourceBundle
                    .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t);
        }
    }

    /**
     * In spread mode, cross-tab navigation sends the current class, color and edition to the
     * assistance panel.
     */
    private class DetailTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            if (detailCheckBox.isSelected()) {
                sendDetailEvent();
            }
        }
    }

    /**
     * Derives PROD_CODE for a cross-tab key: with no class or no spec the code is nulled;
     * otherwise the product with that class, color, spec (prefixed #) and edition is looked up
     * under the TFR filter and its code written to the storage row.
     */
    private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet td, ReadWriteRow keys) {
            if (keys.getString("PROD_CLS_CODE").length() == 0 || keys.getString("SPEC_NUM").length() == 0) {
                td.getDataSet().setAssignedNull("PROD_CODE");
            } else {
                VariantHolder message = new VariantHolder();
                VariantHolder rs = new VariantHolder();

                rs.value = new TransientRecordSet();

                try {
                    if (!ProductHelper.getByNumberEr(bxiSelectFilter, bxiSelectParams, new Object[] {
                            keys.getString("PROD_CLS_CODE"), keys.getString("COLOR_CODE"),
                            "#" + keys.getString("SPEC_NUM"), keys.getString("EDITION") }, false, null, rs, message)) {
                        throw new Exception((String) message.value);
                    } else {
                        currentProductRecord = ((RecordSet) rs.value).getRecord(0);
                        // currentProductRecord stays set so the PROD_CODE listener fired by this
                        // write reuses it.
                        td.getDataSet().setString("PROD_CODE", currentProductRecord.getField("PROD_CODE").getString());
                    }
                } catch (Exception x) {
                    throw new DataSetException(x.getMessage());
                }
            }
        }
    }

    /**
     * Switches the detail grid between the plain detail set and the cross tab.
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            try {
                // Pending edits are posted first; if that fails the check box returns to its
                // former state and the error goes to registered exception listeners or is
                // rethrown.
                detailTable.getDataSet().post();
            } catch (DataSetException x) {
                detailCheckBox.setSelected(!detailCheckBox.isSelected());

                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                            .dispatch(new ExceptionEvent(detailDataSet, detailTable, x));
                    return;
                } else {
                    throw x;
                }
            }

            // Spread mode attaches the cross tab and registers it in detailTdDataSets; plain mode
            // detaches it and removes the registration.
            if (detailCheckBox.isSelected()) {
                detailTableDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTableDataSet);
                detailTdDataSets.put(detailDataSet, detailTableDataSet);
            } else {
                detailTableDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            // Assistance info follows the mode, then the current row is re-entered and row and
            // detail status recomputed for the new grid.
            pssInfoPanel.setDetailVisible(detailCheckBox.isSelected());
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            showRowStatus();
            showDetailStatus();
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            // New documents belong to the session's owner, whose id, code and name come from the
            // consumer environment.
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // With a single purchase intent type available, preselect it
            if (puiTypeDataSet.rowCount() == 1) {
                // Deferred with invokeLater so the type is set after the insert has finished and
                // its change listener copies the type's flags into the row.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataSet.setString("PUI_TYPE", puiTypeDataSet.getString("PUI_TYPE"));
                    }
                });
            }
        }
    }

    /**
     * Changing the type may drop existing lines: validation asks first and, on No, keeps the old
     * type by rewriting newValue.
     */
    private class MasterDataSetPuiTypeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            if (!confirmClearDetail(DataModel.getDefault().getCaption("PUI.PUI_TYPE"))) {
                newValue.setString(dataSet.getString("PUI_TYPE"));
                return;
            }
        }

        /**
         * Copies the type's PSI_TYPE, automation flags, BXI_ENABLED, RQD_CTRL and PROD_CAT_ID into
         * the row (clearing PROD_CAT_ID when the type has none), then refreshes row status for the
         * new type.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            puiTypeControl.load(newValue.getString(), puiTypeDataSet);
            dataSet.setString("PSI_TYPE", puiTypeControl.psiType);
            dataSet.setString("SLI_AUTO_GEN", BoolStr
                    .getString(puiTypeControl.sliAutoGen));
            dataSet.setString("SLI_AUTO_CHK", BoolStr
                    .getString(puiTypeControl.sliAutoChk));
            dataSet.setString("PUI_AUTO_GEN", BoolStr
                    .getString(puiTypeControl.puiAutoGen));
            dataSet.setString("PUI_AUTO_CHK", BoolStr
                    .getString(puiTypeControl.puiAutoChk));
            dataSet.setString("BXI_ENABLED", BoolStr
                    .getString(puiTypeControl.bxiEnabled));
            dataSet.setString("RQD_CTRL", puiTypeControl.rqdCtrl);

            if (puiTypeControl.prodCatId != null
                    && puiTypeControl.prodCatId.length() > 0) {
                dataSet.setString("PROD_CAT_ID", puiTypeControl.prodCatId);
            } else {
                dataSet.setAssignedNull("PROD_CAT_ID");
            }

            showRowStatus();
        }
    }

    /**
     * Validates a category change: asks to drop lines, resolves the category (reusing the dialog's
     * record when ids match) to fill PROD_CAT_NAME, and rebuilds conditionTree so pickers and
     * input panels are limited to it; an empty id clears the name and leaves the tree without a
     * leaf.
     */
    private class MasterDataSetProdCatIdColumnChangeLister extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String prodCatId = newValue.getString();

            if (prodCatId.length() == 0) {
                dataSet.setAssignedNull("PROD_CAT_NAME");
            } else {
                if (!confirmClearDetail(DataModel.getDefault().getCaption(
                        "PROD_CAT.PROD_CAT_ID"))) {
                    // Declining keeps the old category by rewriting newValue and returns before
                    // the tree is rebuilt.
                    newValue.setString(dataSet.getString("PROD_CAT_ID"));

                    return;
                } else {
                    if (prodCatRecord == null
                            || !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
                                    prodCatId)) {
                        ProductCategory prodCat = (new RMIProxy(Consumer
                                .getDefaultConsumer().getSession()))
                                .newStub(ProductCategory.class);
                        VariantHolder ov = new VariantHolder();
                        ov.value = new TransientRecordSet();
                        VariantHolder omv = new VariantHolder();

                        if (prodCat.get(prodCatId, ov, omv)) {
                            prodCatRecord = ((RecordSet) ov.value).getRecord(0);
                        } else {
                            throw new Exception((String) omv.value);
                        }
                    }

                    dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
                            "PROD_CAT_NAME").getString());
                    prodCatRecord = null;
                }
            }
      
            conditionTree.setRoot(new ConditionJointNode("AND"));
      
            if (prodCatId.length() != 0) {
                ConditionLeafNode leaf = new ConditionLeafNode("PROD_CAT_ID",
                        RecordFieldFormat.STRING, "LL");
                leaf.setString(prodCatId);
                conditionTree.addChildLast(conditionTree.getRoot(), leaf);
            }
      
            productInputPanel.setBound(conditionTree);
            productBxiInputPanel.setBound(conditionTree);
        }
    }

    /**
     * Category picker from ProductCategoryFrame; the chosen record is stashed for the change
     * listener.
     */
    private class MasterDataSetProdCatIdColumnCustomEditLister implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            if ((rs = (new ProductCategoryFrame()).select(PurchaseIntentFrame.this,
                    false, false)) != null) {
                prodCatRecord = rs.getRecord(0);

                Variant v = new Variant(Variant.STRING);
                v.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

                return v;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetRqdCtrlColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * After a date control change, clear the dates that no longer apply, then reshow where
         * dates can be edited.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            clearReqdDate(column);
            showRowStatus();
        }
    }

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Turning bxi lines on empties the plain lines and moves to the bxi tab if the plain one
         * was selected; turning them off empties the bxi lines.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if (BoolStr.getBoolean(newValue.getString())) {
                detailDataSet.deleteAllRows();
            } else {
                bxiDataSet.deleteAllRows();
            }
      
            if (BoolStr.getBoolean(newValue.getString()) 
                    && detailPane.getSelectedComponent() == detailPanel) {
                detailPane.setSelectedComponent(bxiPanel);
            }
            showRowStatus();
        }
    }

    private class MasterDataSetTfrNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * TFR picker, usable only once a vender is chosen; the dialog lists checked, unclosed
         * records and the choice is stashed in currentRecord.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
            if (venderId == null || venderId.intValue() == 0) {
                JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
                        .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
                        .getTitle(), JOptionPane.ERROR_MESSAGE);
                venderNumField.requestFocusInWindow();
                return null;
            }
      
            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND"));

            // allowed only items that is unclosed
            ConditionLeafNode leaf_token1 = new ConditionLeafNode("CLOSED",
                    RecordFieldFormat.STRING, "=");
                 leaf_token1.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), leaf_token1);

            // allowed only items that is checked
            leaf_token1 = new ConditionLeafNode("CHECKED",
                    RecordFieldFormat.STRING, "=");
            leaf_token1.setString("T");
            conditionTree.addChildLast(conditionTree.getRoot(), leaf_token1);

            RecordSet rs = null;
            if ((rs = (new PurchaseFairFrame()).select(PurchaseIntentFrame.this,
                    conditionTree, false)) != null) {
                currentRecord = rs.getRecord(0);

                Variant v = new Variant(Variant.STRING);
                v.setString(currentRecord.getField("TFR_NUM").getString());

                return v;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetTfrNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * After any TFR change the product filter is rebuilt from the new TFR_NUM.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            applyTfrRestriction();
        }

        /**
         * Validates a TFR number: needs a vender, asks to drop lines when the type requires a TFR,
         * resolves the record, rejects unchecked or closed ones, and copies TFR_NAME and the
         * PTS_CTRL flag into the row and ordTypeRequired.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");
            if (venderId == null || venderId.intValue() == 0) {
                JOptionPane.showMessageDialog(PurchaseIntentFrame.this, resourceBundle
                        .getString("MSG_NOT_SELECT_VENDER"), PurchaseIntentFrame.this
                        .getTitle(), JOptionPane.ERROR_MESSAGE);
                venderNumField.requestFocusInWindow();
                return;
            }
      
            String oldTfrNum = dataSet.getString("TFR_NUM");
            if (puiTypeControl.tfReqd
                    && !confirmClearDetail(DataModel.getDefault().getCaption(
                            "PUI.PUI_TYPE"))) {
                newValue.setString(oldTfrNum);

                return;
            }

            // Surrounding blanks are ignored when matching and looking up.
            String tfrNum = newValue.getString().trim();

            if (tfrNum.length() == 0) {
                dataSet.setAssignedNull("TFR_NAME");
            } else {
                if (currentRecord == null
                        || !currentRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
                    PurchaseFair purchaseFair = (new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()))
                            .newStub(PurchaseFair.class);
                    VariantHolder ov = new VariantHolder();
                    ov.value = new TransientRecordSet();
                    VariantHolder omv = new VariantHolder();

                    try {
                        if (purchaseFair.get(tfrNum, ov, omv)) {
                            currentRecord = ((RecordSet) ov.value).getRecord(0);
                        } else {
                            throw new Exception((String) omv.value);
                        }
                    } catch (Exception e) {
                        // A lookup failure is reported with the service's message.
                        throw new Exception((String) omv.value);
                    }
                }

                if (!currentRecord.getField("CHECKED").getString()
                        .equals("T")
                        || !currentRecord.getField("CLOSED").getString()
                                .equals("F")) {
                    throw new IllogicException(
                            MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption(
                                    "TFR")));
                }

                dataSet.setString("TFR_NAME", currentRecord.getField("TFR_NAME")
                        .getString());
                ordTypeRequired = BoolStr.getBoolean(currentRecord.getField("PTS_CTRL")
                        .getString());

                currentRecord = null;
            }
        }
    }

    /**
     * Builds the components (printing any exception), packs, then installs the master edit
     * listener and the handlers through which the product and bxi input panels add lines.
     */
    public PurchaseIntentFrame() {
        setBounds(0, 0, 800, 660);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
        // Lines from the product input panel: existing products are accumulated or overwritten as
        // the panel's mode says, or rejected as duplicates; new products are inserted with prices
        // copied from the current cross-tab line when it has the same class, otherwise from
        // fillPrices in spread mode.
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet data) {
                // Ignored while the detail grid is read-only.
                if (!detailTable.isEditable()) {
                    return;
                }
                detailDataSet.post();
                DataRow row = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < data.recordCount(); ++i) {
                    productRecord = data.getRecord(i);
                    String code = productRecord.getField("PROD_CODE").getString();
                    BigDecimal quantity = productRecord.getField("QTY").getNumber();
                    boolean handled = false;
                    row.setString("PROD_CODE", code);
                    if (detailDataSet.locate(row, Locate.FIRST)) {
                        if (accumulative || overwrite) {
                            handled = true;
                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(
                                    quantity) : quantity);
                            detailDataSet.post();
                            productRecord = null;
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), code));
                        }
                    }
                    if (!handled) {
                        BigDecimal[] prices = null;
                        // Reusing the current cross-tab line's prices keeps price edits made on
                        // other specs of the same class.
                        if (detailTable.getDataSet() == detailTableDataSet
                                && detailTableDataSet.getBigDecimal("PROD_CLS_ID").equals(
                                        productRecord.getField("PROD_CLS_ID").getNumber())) {
                            prices = new BigDecimal[] { detailTableDataSet.getBigDecimal("UNIT_PRICE"),
                                    detailTableDataSet.getBigDecimal("DISC_RATE"),
                                    detailTableDataSet.getBigDecimal("FNL_PRICE"),
                                    detailTableDataSet.getBigDecimal("TAX_RATE"),
                                    detailTableDataSet.getBigDecimal("MK_UNIT_PRICE") };
                        }
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", code);
                        productRecord = data.getRecord(i);
                        if (prices != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
                            detailDataSet.setBigDecimal("TAX_RATE", prices[3]);
                            detailDataSet.setBigDecimal("MK_UNIT_PRICE", prices[4]);
                        } else if (detailTable.getDataSet() == detailTableDataSet) {
                            try {
                                fillPrices(detailDataSet);
                            } catch (Exception e) {
                                throw new DataSetException(e.getMessage());
                            }
                        }
                        detailDataSet.setBigDecimal("QTY", quantity);
                        detailDataSet.post();
                    }
                }
            }
        };
        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null,
                null, null, null);
        // Lines from the bxi input panel, keyed by class, color, edition and EGN_STR: existing
        // lines get BOX accumulated or replaced, new lines are inserted with the SAT number, the
        // bulk spec or the per-spec quantities from EGN_STR, and the BOX count.
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet data) {
                if (!auxTable.isEditable()) {
                    return;
                }
                bxiDataSet.post();
                DataRow row = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                        "EGN_STR" });
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < data.recordCount(); ++i) {
                    batchRecord = data.getRecord(i);
                    String prodClsCode = batchRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = batchRecord.getField("COLOR_ID").getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE").getString();
                    String edition = batchRecord.getField("EDITION").getString();
                    String eigen = batchRecord.getField("EGN_STR").getString();
                    String satNumber = batchRecord.getField("SAT_NUM").getString();
                    String blkSpecNumber = batchRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal quantity = batchRecord.getField("BOX").getNumber();
                    boolean handled = false;
                    row.setString("PROD_CLS_CODE", prodClsCode);
                    row.setBigDecimal("COLOR_ID", colorId);
                    row.setString("EDITION", edition);
                    row.setString("EGN_STR", eigen);
                    if (bxiDataSet.locate(row, Locate.FIRST)) {
                        if (accumulative || overwrite) {
                            handled = true;
                            bxiDataSet.editRow();
                            bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet.getBigDecimal("BOX")
                                    .add(quantity) : quantity);
                            bxiDataSet.post();
                            bxiDataSet.goToRow(bxiDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"),
                                    prodClsCode + colorCode + edition + eigen));
                        }
                    }
                    if (!handled) {
                        bxiDataSet.insertRow(false);
                        batchRecord = data.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        if (satNumber.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNumber);
                        } else if (blkSpecNumber.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNumber);
                        } else
                            SpecHelper.fillInEigenString(eigen, bxiDataSet, "QTY", true);
                        bxiDataSet.setString("SAT_NUM", satNumber);
                        bxiDataSet.setBigDecimal("BOX", quantity);
                        bxiDataSet.post();
                    }
                }
            }
        };
    }

    /**
     * Adds the bxi cross tab as an extra detail set with its own new, batch, delete and clear
     * actions and row count label, after the base frame's own links.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDataSet, rowCountLabel);
    }

    /**
     * Collects what prepared() needs: entity class and key columns, the company record, fifteen
     * slots of lookup data (slot 6 left null), and the system parameters that configure prices,
     * bxi handling, input panels and the data collector.
     */
    protected Object prepareData() throws Exception {
        entityClass = PurchaseIntent.class;
        keyColumns = new String[] { "UNIT_ID", "PUI_NUM" };
        // Plain lines are keyed by PROD_CODE, bxi lines by class, color, edition and EGN_STR, the
        // same columns the bxi input listener locates on.
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
        detailKeyColumns.put(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
        Company companyIntf = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Company.class);
        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder occurredExceptionHolder = new VariantHolder();
        // companyRecord stays null when the owner's company cannot be read; the vender listener
        // then skips the company warehouse default.
        if (companyIntf.get(ownerId, resultHolder, occurredExceptionHolder)) {
            companyRecord = ((RecordSet) resultHolder.value).getRecord(0);
        }
        Object[] os = new Object[15];
        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        os[1] = SysCodeHelper.getRecordSet("PSI_PROG");
        os[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
        os[3] = BusinessTypeHelper.getByUserDocType(null, "PUI");
        os[4] = ColorHelper.getRecordSet();
        os[5] = SpecHelper.getRecordSet();
        os[7] = SpecHelper.getSpecValues();
        os[8] = SpecHelper.getSpecCaptions();
        os[9] = SpecHelper.getDefaultSpecNumber();
        os[10] = SysCodeHelper.getRecordSet("EDITION");
        os[11] = SysCodeHelper.getRecordSet("DOC_TYPE");
        os[12] = ProductCategoryHelper.getRecordSet();
        os[13] = SysCodeHelper.getRecordSet("ORD_TYPE");
        os[14] = SatHelper.getRecordSet();
        dataPrivilegeField = SysParameterHelper.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
        priceSource = SysParameterHelper.getValue("PSI_PRICE_SOURCE").toUpperCase();
        allowMissingPrice = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_PRICE_ABSENTABLE"));
        try {
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        // PatternedCodeTable settings are looked up for document type PUI, some with a second key,
        // with null as the fallback.
        allowNegative = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "PUI" }, null));
        productInputLocked = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "PUI" },
                null));
        bxiInputLocked = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "PUI" },
                null));
        PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // Second key F gives the flag for sourced bxi lines, V the flag for free-entry lines.
        bindOwnerFlag = BoolStr.getBoolean(bindingTable.get(new String[] { "PUI", "F" }, null));
        bindFreeFlag = BoolStr.getBoolean(bindingTable.get(new String[] { "PUI", "V" }, null));
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "PUI" }, null));
        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "PUI" }, null));
        taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
        masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "PUI" }, null)));
        extenderContext = docProductClassFormula = DocProductClassColumnsExtender.getFormula("PUI");
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "PUI" }, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
                "PUI" }, null);
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
                .get(new String[] { "PUI" }, null);
        bxiInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
                new String[] { "PUI" }, null);
        try {
            // A non-numeric value is ignored and the filter preset stays off.
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        // Data collector settings are keyed by DOC_DTL.
        String dataCollectorKey = "DOC_DTL";
        dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
                new String[] { dataCollectorKey }, null);

        dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
                .get(new String[] { dataCollectorKey }, null);
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // Compiled once here; the import matches every scanned code against it.
        boxCodePattern = Pattern.compile(boxCodeMatchingRule);
        return os;
    }
    private JPanel detailCenterPanel;
    private JPanel bxiCenterPanel;
    private JLabel bxiLabel;
    private JPanel bxiCheckPanel;
    private JdbTextField bxiTextField;
    private JdbButton bxiFindButton;
    private JLabel bxiInfoLabel;

    private JdbTextField bxiInfoField;
    private JdbTextField bxiCodeField;
    private JdbTextField bxiNumField;
    private JLabel statusLabel2;
    private JLabel bxiNumCaption;
    private JdbTextField bxiNameField;
    private JdbButton bxiNameButton;
    private JPanel bxiInfoPanel;
    private JLabel bxiInfoCaption;
    private JLabel bxiDescCaption;
    private JdbComboBox bxiKindCombo;
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    // Built by the layout code; declared here with the types its uses need.
    private JButton detailToolButton;
    private JLabel srcDocNumCaption;
    private JdbTextField srcDocNumField;
    private JdbButton srcDocNumFindButton;
    private JPanel srcDocNumPanel;
    private JdbComboBox srcDocTypeCombo;
    private JLabel srcDocUnitCodeCaption;
    private JdbTextField srcDocUnitCodeField;
    private JLabel srcDocUnitNameCaption;
    private JdbTextField srcDocUnitNameField;
    private JLabel stUnitNameCaption;
    private JdbTextField stUnitNameField;
    private JLabel stUnitNumCaption;
    private JdbTextField stUnitNumField;
    private JLabel stWarehNameCaption;
    private JdbTextField stWarehNameField;
    private JLabel stWarehNumCaption;
    private JdbTextField stWarehNumField;
    private JdbButton tranUnitFindButton;
    private JLabel tranUnitNameCaption;
    private JdbTextField tranUnitNameField;
    private JLabel tranUnitNumCaption;
    private JPanel tranUnitPanel;
    private JPanel controlInfoBottomPanel;
    private JPanel controlInfoPanel;

    /**
     * Vender unit currently added to the assistance scope; Global.UNKNOWN_ID means none.
     */
    private BigDecimal lastUnitId = Global.UNKNOWN_ID;

    /**
     * Inputs of the cached purchasePrice and retailPrice; fillPrices reuses a cached price while
     * its inputs are unchanged.
     */
    private BigDecimal lastVenderId = null;
    private BigDecimal lastRcvWarehId = null;
    private String lastTradeType = null;
    private BigDecimal lastProdClsId = null;

    private PriceValue purchasePrice = null;
    private PriceValue retailPrice = null;

    /**
     * Writes UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and, when known, MK_UNIT_PRICE into the
     * current row of ds. Purchase prices come from LST_PRICE for source TP, otherwise from
     * PurchasePrice by vender, trade type FT and class; market prices come from RetailPrice by
     * unit, receiving warehouse and class. Both are cached between calls.
     */
    private void fillPrices(DataSet ds) throws Exception {
        BigDecimal venderId = masterDataSet.getBigDecimal("VENDER_ID");
        String tradeType = "FT";
        // Without a receiving warehouse the retail lookup uses Global.GLOBAL_ID.
        BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
                : masterDataSet.getBigDecimal("RCV_WAREH_ID");
        BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
        VariantHolder msgHolder = new VariantHolder();

        // The purchase price is fetched again only when vender, trade type or class changed or
        // nothing is cached; with a source other than TP, three lines of one class for the same
        // vender call the service once.
        if (!venderId.equals(lastVenderId) || !tradeType.equals(lastTradeType)
                || !prodClsId.equals(lastProdClsId) || purchasePrice == null) {

            if (priceSource.equals("TP")) {
                purchasePrice = new PriceValue();
                // currentProductRecord is preferred; otherwise the class record in batchRecord
                // supplies LST_PRICE.
                purchasePrice.unitPrice = currentProductRecord != null ? currentProductRecord
                        .getField("LST_PRICE").getNumber()
                        : batchRecord.getField("LST_PRICE").getNumber();
                purchasePrice.finalPrice = currentProductRecord != null ? currentProductRecord
                        .getField("LST_PRICE").getNumber()
                        : batchRecord.getField("LST_PRICE").getNumber();
                purchasePrice.discountRate = BigDecimal.ONE;
                purchasePrice.taxRate = BigDecimal.ZERO;
                // Clearing retailPrice forces the retail lookup below.
                retailPrice = null;
            } else {
                PurchasePrice psPrice = (new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession())).newStub(PurchasePrice.class);
                VariantHolder varPrice = new VariantHolder();

                varPrice.value = new PriceValue();

                if (!psPrice.get(null, venderId, tradeType, null, prodClsId, varPrice, msgHolder)) {
                    // With PURCHASE_PRICE_ABSENTABLE the line gets unit and final price 0, rate 1
                    // and the default tax rate; otherwise the server message is thrown.
                    if (!allowMissingPrice)
                        throw new Exception((String) msgHolder.value);
                    else {
                        ((PriceValue) varPrice.value).prodClsId = prodClsId;
                        ((PriceValue) varPrice.value).unitPrice = BigDecimal.ZERO;
                        ((PriceValue) varPrice.value).discountRate = BigDecimal.ONE;
                        ((PriceValue) varPrice.value).finalPrice = BigDecimal.ZERO;
                        ((PriceValue) varPrice.value).taxRate = defaultTaxRate;
                    }
                }

                purchasePrice = (PriceValue) varPrice.value;
            }
        }

        if (!rcvWarehId.equals(lastRcvWarehId) || !prodClsId.equals(lastProdClsId)
                || retailPrice == null) {
            RetailPrice psRetail = (new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession())).newStub(RetailPrice.class);
            VariantHolder varRetailPrice = new VariantHolder();

            varRetailPrice.value = new PriceValue();
            // A failed retail lookup leaves retailPrice null, so MK_UNIT_PRICE is not written and
            // the lookup is tried again on the next call.
            if (psRetail.get(masterDataSet.getBigDecimal("UNIT_ID"), rcvWarehId,
                    "PB", prodClsId, varRetailPrice, msgHolder))
                retailPrice = (PriceValue) varRetailPrice.value;
            else
                retailPrice = null;
        }

        lastVenderId = venderId;
        lastRcvWarehId = rcvWarehId;
        lastTradeType = tradeType;
        lastProdClsId = prodClsId;

        // FNL_PRICE is written after UNIT_PRICE and DISC_RATE, so the looked-up final price is the
        // last value set in that column.
        ds.setBigDecimal("UNIT_PRICE", purchasePrice.unitPrice);
        ds.setBigDecimal("DISC_RATE", purchasePrice.discountRate);
        ds.setBigDecimal("FNL_PRICE", purchasePrice.finalPrice);
        if (retailPrice != null)
            ds.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
        ds.setBigDecimal("TAX_RATE", purchasePrice.taxRate);
    }

    /**
     * Adds pickers for list filter conditions: warehouses and venders from the owner's units, TFR
     * numbers, and operator or checker codes from personnel. A multi-selection returns a String
     * array, a single one a String; cancelling leaves the condition untouched.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "RCV_WAREH_NUM",
                "DELIV_WAREH_NUM", "VENDER_NUM", "TFR_NUM", "OPR_CODE", "CHKR_NUM" },
                new ConditionValuePickable() {
                    public boolean pick(ConditionItem item, VariantHolder<Object> varValue) {
                        Object value = null;
                        String condName = item.name;

                        if (condName.equals("RCV_WAREH_NUM") || condName.equals("DELIV_WAREH_NUM")) {
                            RecordSet rs;

                            if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
                                    ownerId, "WH", null, true, true)) != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++)
                                        values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

                                    value = values;
                                } else
                                    value = rs.getRecord(0).getField("UNIT_NUM").getString();
                            }
                        } else if (condName.equals("VENDER_NUM")) {
                            RecordSet rs;

                            if ((rs = SysOwnerUnitSelectDialog.select(PurchaseIntentFrame.this,
                                    ownerId, "VD", null, true, true)) != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++)
                                        values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

                                    value = values;
                                } else
                                    value = rs.getRecord(0).getField("UNIT_NUM").getString();
                            }
                        } else if (condName.equals("TFR_NUM")) {
                            RecordSet rs;

                            if ((rs = (new PurchaseFairFrame()).select(PurchaseIntentFrame.this,
                                    null, true, true)) != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++)
                                        values[i] = rs.getRecord(i).getField("TFR_NUM").getString();

                                    value = values;
                                } else
                                    value = rs.getRecord(0).getField("TFR_NUM").getString();
                            }
                        } else if (condName.equals("OPR_CODE") || condName.equals("CHKR_NUM")) {
                            RecordSet rs;

                            if ((rs = SysOwnerPersonnelSelectDialog.select(PurchaseIntentFrame.this,
                                    ownerId, "US", null, true,
                                    true)) != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++)
                                        values[i] = rs.getRecord(i).getField(
                                                condName.equals("OPR_CODE") ? "PRSNL_CODE"
                                                        : "PRSNL_NUM").getString();

                                    value = values;
                                } else
                                    value = rs.getRecord(0).getField(
                                            condName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
                                            .getString();
                            }
                        }

                        if (value != null)
                            varValue.value = value;
                        return (value != null);
                    }
                });
    }

    /**
     * Adds bxi lines for every class, color, edition and EGN_STR picked in ProductBxiSelectDialog,
     * each with BOX 1 and its SAT number, bulk spec or per-spec quantities.
     */
    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> attrs = new HashMap<String, Object>();
            RecordSet rs = null;

            attrs.put("BULK_BXI_ENABLED", bulkBxiEnabled);

            if ((rs = ProductBxiSelectDialog.select(PurchaseIntentFrame.this, bxiSelectFilter,
                    bxiSelectParams, conditionTree, attrs, true, false)) != null) {

                // An empty new row is dropped, any other edit posted, and the cursor moved to the
                // last row before the inserts.
                if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID"))
                    bxiDataSet.cancel();
                else
                    bxiDataSet.post();

                bxiDataSet.last();

                for (int i = 0; i < rs.recordCount(); i++) {
                    String prodClsCode = null;
                    BigDecimal colorId = null;
                    String edition = null;
                    String egnStr = null;
                    String satNum = null;
                    String blkSpecNum = null;

                    batchRecord = rs.getRecord(i);
                    prodClsCode = batchRecord.getField("PROD_CLS_CODE").getString();
                    colorId = batchRecord.getField("COLOR_ID").getNumber();
                    edition = batchRecord.getField("EDITION").getString();
                    egnStr = batchRecord.getField("EGN_STR").getString();
                    satNum = batchRecord.getField("SAT_NUM").getString();
                    blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString();
                    bxiDataSet.insertRow(false);
                    // batchRecord is set again after insertRow so the class listener can reuse it.
                    batchRecord = rs.getRecord(i);
                    bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                    bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                    bxiDataSet.setString("EDITION", edition);
                    bxiDataSet.setString("EGN_STR", egnStr);
                    // A SAT number wins over a bulk spec; with neither, EGN_STR is spread into the
                    // QTY columns.
                    if (satNum.length() > 0)
                        bxiDataSet.setString("SAT_NUM", satNum);
                    else if (blkSpecNum.length() > 0)
                        bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    else
                        SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
                    bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    bxiDataSet.post();
                }
            }
        }
    }

    /**
     * Builds the product selection filter from the header TFR_NUM, reusing the parameter map, and
     * passes it to both input panels; without a TFR both filter values become null.
     */
    private void applyTfrRestriction() {
        if (masterDataSet.getString("TFR_NUM").length() == 0) {
            bxiSelectFilter = null;
            bxiSelectParams = null;
        } else {
            bxiSelectFilter = "TFR";
            if (bxiSelectParams == null) {
                bxiSelectParams = new HashMap<String, Object>();
            } else {
                bxiSelectParams.clear();
            }
            bxiSelectParams.put("TFR_NUM", masterDataSet.getString("TFR_NUM"));
            bxiSelectParams.put("PREELECTED", "T");
            bxiSelectParams.put("PTP_ID", masterDataSet.getBigDecimal("UNIT_ID"));
        }

        productInputPanel.setExternalRestriction(bxiSelectFilter, bxiSelectParams);
        productBxiInputPanel.setExternalRestriction(bxiSelectFilter, bxiSelectParams);
    }

    /**
     * Keeps the panels' unit scope to the owner's company and warehouses plus the current
     * vender's: on first use the owner is added; on a vender change the old vender is removed and
     * the new one added, so vender 12 then 15 leaves owner and 15. The receiving warehouse then
     * becomes the panels' unit.
     */
    private void syncUnitScope() {
        BigDecimal unitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("VENDER_ID")) {
            unitId = masterDataSet.getBigDecimal("VENDER_ID");
        }

        // Nothing to do when the scope is already built for this vender
        if (pssInfoPanel.getUnitScope().recordCount() > 0 && lastUnitId.compareTo(unitId) == 0) {
            return;
        }

        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            pssInfoPanel.addWarehouses(ownerId);
        } else {
            pssInfoPanel.removeWarehouses(lastUnitId);
            pssInfoPanel.removeCompany(lastUnitId);
        }

        if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(unitId);
            pssInfoPanel.addWarehouses(unitId);
        }

        pssInfoPanel.refreshUnitScope();

        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();

        productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productBxiInputPanel.refreshUnitScope();

        // The unit id is applied only when there is a current or new row and it has a receiving
        // warehouse.
        if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
            if (!masterDataSet.isNull("RCV_WAREH_ID")) {
                pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
        }

        lastUnitId = unitId;
    }

    /**
     * Sends the current line to the assistance panel when it is shown: class, color and edition
     * from the cross tab in spread mode, the product id otherwise.
     */
    private void sendDetailEvent() {
        if (assisInfoCheckBox.isSelected()) {
            HashMap<String, Object> eventParams = new HashMap<String, Object>();
            if (detailCheckBox.isSelected()) {
                eventParams.put("PROD_CLS_ID", detailTableDataSet.getBigDecimal("PROD_CLS_ID"));
                eventParams.put("COLOR_ID", detailTableDataSet.getBigDecimal("COLOR_ID"));
                eventParams.put("EDITION", detailTableDataSet.getString("EDITION"));
            } else {
                eventParams.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(eventParams);
        }
    }

    /**
     * After moving to another document, the TFR filter and, for visible panels, the unit scope
     * follow the new row.
     */
    @Override
    protected void afterNavigate() {
        super.afterNavigate();

        applyTfrRestriction();
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            syncUnitScope();
        }
    }

    /**
     * After a cancel, filter and scope are rebuilt from the row as it now stands.
     */
    @Override
    protected void afterCancel() {
        super.afterCancel();

        applyTfrRestriction();
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            syncUnitScope();
        }
    }

    /**
     * Workflow actions delegate to runAction, which maps each action class to a PurchaseIntent
     * method.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

      public void actionPerformed(ActionEvent e) {
        runAction(confirmAction);
      }
    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }

    }

    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }

    }

    /**
     * MK_UNIT_PRICE changes affect only MKV.
     */
    private class DetailDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {
          public void changed(DataSet set, Column column, Variant oldValue) {
              recalcAmounts(column);
            }
          }

        /**
         * FNL_PRICE changes update DISC_RATE first, then the amounts.
         */
        private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
          public void changed(DataSet set, Column column, Variant oldValue) {
            recalcPrice(column);
            recalcAmounts(column);
          }
        }

        private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet set, Column column, Variant oldValue) {
          //  ---  Recalculation of price columns.

          recalcPrice(column);
        }
          }

    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }

    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    /**
     * Transfers this PUI through PurchaseIntentTransferDialog with VENDEE_ID and, if set,
     * RCV_WAREH_NUM; success disables the action until showRowStatus reevaluates it.
     */
    private class TurnToSalesAction extends AbstractAction {
        TurnToSalesAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                "TRANSFER_TO"), DataModel.getDefault().getCaption("SLI")), null);
        }

        public void actionPerformed(ActionEvent e) {
            Object[] puiKey = new Object[] {
                    ownerId, masterDataSet.getString("PUI_NUM")};
            HashMap parameters = new HashMap();
            parameters.put("VENDEE_ID", masterDataSet.getBigDecimal("VENDEE_ID"));
            if (!masterDataSet.isNull("RCV_WAREH_NUM")) {
                    parameters.put("RCV_WAREH_NUM", masterDataSet.getString("RCV_WAREH_NUM"));
            }
            if (PurchaseIntentTransferDialog.transfer(PurchaseIntentFrame.this, puiKey, parameters)) {
                turnToSalesAction.setEnabled(false);
            }
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // yes/no question; only a "yes" answer goes on
            int button = JOptionPane.showConfirmDialog(PurchaseIntentFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("PUI")), PurchaseIntentFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (button != 0) {
                return;
            }
            runAction(abolishAction);
        }
    }

    /**
     * Inserts an empty bxi line; a DataSetException goes to registered exception listeners with
     * the bxi grid as source, or is rethrown when there are none.
     */
    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                bxiDataSet.insertRow(false);
                return;
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(bxiDataSet, auxTable, ex));
                    return;
                }
                throw ex;
            }
        }
    }

    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), (Icon) null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected before any delete because positions shift: with rows 2 and
      // 4 selected, deleting row 2 first would move the other one to position 3.
      if (auxTable.getSelectedRowCount() > 1) {
          int[] selectedRows = auxTable.getSelectedRows();
          long[] intRows = new long[selectedRows.length];
          for (int ii = 0; ii < selectedRows.length; ++ii) {
              PurchaseIntentFrame.this.bxiDataSet.goToRow(selectedRows[ii]);
              intRows[ii] = PurchaseIntentFrame.this.bxiDataSet.getInternalRow();
          }
          for (long intRow : intRows) {
              PurchaseIntentFrame.this.bxiDataSet.goToInternalRow(intRow);
              PurchaseIntentFrame.this.bxiDataSet.deleteRow();
          }
      } else {
          PurchaseIntentFrame.this.bxiDataSet.deleteRow();
      }
    }
    }

    /**
     * COLOR_ID validation when the color was chosen by itself, with no product or class record
     * stashed: the product-color record is fetched unless the color dialog stashed it, fills an
     * empty product class, and forces the edition when the class is single-edition and differs.
     */
    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue)
        throws RemoteException {
      if ((currentProductRecord == null)
          && (batchRecord == null)
          && !newValue.isNull()) {

        //  Obtain associated product record.

        if (colorRecord == null) {
          // The lookup needs the class, so a color entered without one is rejected on
          // PROD_CLS_CODE.
          if (set.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(set.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder recordSet_ = new VariantHolder();
          VariantHolder message_ = new VariantHolder();

          if (!ProductColorHelper.get(
              new Object[] {
                set.getBigDecimal("PROD_CLS_ID"),
                newValue.getBigDecimal()
              },
              recordSet_,
              message_)) {
            throw new RuntimeException((String)message_.value);
          }

          colorRecord = ((RecordSet)recordSet_.value).getRecord(0);
        }

        try {
          if (set.isNull("PROD_CLS_ID")) {
            set.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
            set.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
            set.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
            set.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
            set.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
          }

          String edition = null;

          if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
              && !colorRecord.getField("EDITION").isNull()
              && (!colorRecord.getField("EDITION").getString().equals(set.getString("EDITION")))) {
            edition = colorRecord.getField("EDITION").getString();
          }

          if (edition != null) {
            set.setString("EDITION", edition);
          }
        } finally {
          colorRecord = null;
        }
      }
    }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
      public Variant customEdit(DataSet set, Column col) {
        RecordSet colorSet_;

        // Without a class any product color can be picked; with one, only that class's colors.
        if (set.isNull("PROD_CLS_ID")) {
          colorSet_ = ProductColorSelectDialog.select(
              PurchaseIntentFrame.this, null, false, false);
        } else {
          colorSet_ = ColorInProductSelectDialog.select(
              PurchaseIntentFrame.this, set.getBigDecimal("PROD_CLS_ID"), false);
        }

        if (colorSet_ != null) {
          colorRecord = colorSet_.getRecord(0);

          Variant newValue_ = new Variant(Variant.STRING);

          newValue_.setString(colorRecord.getField("COLOR_CODE").getString());

          return newValue_;
        } else {
          return null;
        }
      }
    }

    /**
     * The bxi cross tab derives PROD_CODE exactly like the detail cross tab.
     */
    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
      public void validate(TdDataSet set, ReadWriteRow row) {
        detailTableDataSet.getKeysValidateListener().validate(set, row);
      }
    }

    /**
     * Showing the product input panel also brings its unit scope up to date.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());

      if (productInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

    private class DetailAssisInfoCheckItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
        pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

        if (pssInfoPanel.isVisible()) {
          syncUnitScope();
          sendDetailEvent();
        }
      }
    }

    /**
     * In plain mode detail navigation updates the assistance panel; spread mode is served by the
     * cross-tab listener.
     */
    private class DetailDataSetNavigationListener implements NavigationListener {
      public void navigated(NavigationEvent e) {
        if (!detailCheckBox.isSelected()) {
          sendDetailEvent();
        }
      }
    }

    /**
     * Handles edits in the bxi cross tab: SAT_NUM fills quantities from the SAT's EGN_STR,
     * BLK_SPEC_NUM makes a single-spec line, and changing a quantity of a SAT line detaches it
     * from the SAT.
     */
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
      public void validate(DataSet set, Column column, Variant newValue) {
        if (column.getColumnName().equals("SAT_NUM")) {
          // Any SAT_NUM edit drops the old SAT_ID first; an empty number leaves the line without a
          // SAT.
          set.setAssignedNull("SAT_ID");

          if (newValue.getString().length() == 0) {
            return;
          }
          if (!set.isNull("BLK_SPEC_ID")) {
            set.setAssignedNull("BLK_SPEC_NUM");
          }

          Record satRecord;
          String satString;
          satRecord = SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"), newValue.getString());
          satString = satRecord.getField("EGN_STR").getString();
          SpecHelper.fillInEigenString(satString, set, "QTY", true);
          set.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
          set.setString("EGN_STR", satString);
        } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
          if (newValue.isNull() || (newValue.getString().length() <= 0)) {
            set.setAssignedNull("BLK_SPEC_ID");

            if (!set.isNull("SAT_ID") && set.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)
                == 0) {
              set.setAssignedNull("SAT_ID");
            }
            return;
          }
          if (specRecord == null) {
            VariantHolder recordSet_ = new VariantHolder();
            recordSet_.value = new TransientRecordSet();

            VariantHolder message_ = new VariantHolder();

            try {
              if (!ProductHelper.getByNumber(
                  new Object[] {
                    set.getString("PROD_CLS_CODE"),
                    set.getString("COLOR_CODE"),
                    "#" + newValue.getString(),
                    set.getString("EDITION")
                  },
                  false, null,
                  recordSet_, message_)) {
                throw new Exception((String)message_.value);
              }

              specRecord = ((RecordSet)recordSet_.value).getRecord(0);
            }
            catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }

          BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();
          specRecord = null;

          set.setAssignedNull("SAT_NUM");
          set.setAssignedNull("BLK_SPEC_ID");

          // A bulk spec is stored as "<spec id>=1", so spec 42 gives "42=1", with SAT_ID set to
          // Global.UNKNOWN_ID; BxiTdDataSetLoadRowListener reads it back the same way.
          String satString = specId + "=1";

          SpecHelper.fillInEigenString(satString, set, "QTY", true);
          set.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          set.setString("EGN_STR", satString);
          set.setBigDecimal("BLK_SPEC_ID", specId);
        } else if (column.getColumnName().startsWith("QTY$")
            && !set.isNull("SAT_ID")
            && ((newValue.getBigDecimal().compareTo(
                    set.getBigDecimal(column.getColumnName()))
                != 0)
                || ((newValue.isNull()) != (set.isNull(column.getColumnName()))))) {
          // A changed quantity on a line with SAT_ID no longer matches that SAT, so the SAT link
          // and any bulk spec number are cleared.
          set.setAssignedNull("SAT_ID");
          set.setAssignedNull("SAT_NUM");

          if (!set.isNull("BLK_SPEC_ID")) {
            set.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      }
    }

    /**
     * After the cross tab stores its rows, the storage is reset with events off so no listeners
     * run during the reset.
     */
    private class BxiTdDataSetStoreListener implements StoreListener {
      public void dataStored(StoreEvent e) {
        bxiDataSet2.enableDataSetEvents(false);

        try {
          bxiDataSet2.reset();
        } finally {
          bxiDataSet2.enableDataSetEvents(true);
        }
      }
    }

    /**
     * PROD_CLS_CODE validation for both line sets: empty clears class-derived columns; otherwise
     * the class is resolved (reusing batchRecord when the dialog set it), checked against the
     * header category, and written with prices and, for single-color or single-edition classes,
     * the fixed color or edition.
     */
    private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
          public void validate(DataSet set, Column column, Variant newValue)
       throws Exception {
        // Skipped while a product or color record is stashed, since those listeners write the
        // class columns themselves.
        if (currentProductRecord != null || colorRecord != null) {
          return;
        }

        if (newValue.getString().length() == 0) {

          set.setAssignedNull("PROD_CLS_ID");
          set.setAssignedNull("PROD_NAME");
          set.setAssignedNull("SPEC_GRP_ID");
          set.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(extenderContext, (StorageDataSet)set);

          set.setAssignedNull("COLOR_ID");
          set.setAssignedNull("EDITION");

          return;
        }

        if (batchRecord == null) {
          VariantHolder recordSet_ = new VariantHolder();
          RecordSet[] recordSets_ = new RecordSet[2];
          recordSets_[0] = new TransientRecordSet();
          recordSet_.value = recordSets_;

          VariantHolder message_ = new VariantHolder();

          if (!ProductClassHelper.getEr(
              bxiSelectFilter, bxiSelectParams, newValue.getString(), true, PurchaseIntentFrame.this,
              recordSet_, message_)) {
            throw new Exception((String)message_.value);
          }

          batchRecord = ((RecordSet[])recordSet_.value)[0].getRecord(0);

          newValue.setString(batchRecord.getField("PROD_CLS_CODE").getString());
        }

        try {
          String prodCatId_ = masterDataSet.getString("PROD_CAT_ID");

          if ( (prodCatId_.length() != 0)
              && (!batchRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatId_))) {
            throw new Exception(
                (MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                    newValue.getString(), prodCatId_)));
          }

          set.setBigDecimal("PROD_CLS_ID", batchRecord.getField("PROD_CLS_ID").getNumber());
          // PROD_CLS_ID is set before fillPrices, which reads it; batchRecord is still set so
          // source TP can read its LST_PRICE.
          fillPrices(set);
          set.setString("PROD_NAME", batchRecord.getField("PROD_NAME").getString());
          set.setString("SPEC_GRP_ID", batchRecord.getField("SPEC_GRP_ID").getString());
          set.setBigDecimal("QTY_DIGIT", batchRecord.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(extenderContext, (StorageDataSet)set, batchRecord);

          BigDecimal colorId_ =
              !BoolStr.getBoolean(batchRecord.getField("MULTI_COLOR").getString())
              && !batchRecord.getField("COLOR_ID").isNull() ?
              batchRecord.getField("COLOR_ID").getNumber():
              null;
          String edition_ =
              !BoolStr.getBoolean(batchRecord.getField("MULTI_EDITION").getString())
              && !batchRecord.getField("EDITION").isNull() ?
              batchRecord.getField("EDITION").getString():
              null;

          if (colorId_ != null) {
            set.setBigDecimal("COLOR_ID", colorId_);
          }

          if (edition_ != null) {
            set.setString("EDITION", edition_);
          }
        }
        finally {
          batchRecord = null;
        }
      }
    }

    /**
     * On loading a stored bxi row into the cross tab: fills COLOR_CODE from COLOR_ID, spreads
     * EGN_STR into the QTY columns and, when SAT_ID equals Global.UNKNOWN_ID, restores BLK_SPEC_ID
     * and BLK_SPEC_NUM from the spec id before "=" ("42=1" gives 42).
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int arg0, ReadWriteRow row) {
      // A failed color lookup leaves COLOR_CODE as it is.
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
      }

      String satString = row.getString("EGN_STR");

      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
                                   true);

      if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal blkSpecId = new BigDecimal(satString.split("=")[0]);

        row.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        row.setString("BLK_SPEC_NUM",
                      (SpecHelper.getBySpecId(blkSpecId)).getField("SPEC_NUM").
                      getString());
      }
      else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally {
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

    /**
     * Removes every bxi line.
     */
    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bxiDataSet.deleteAllRows();
        }
    }

    /**
     * Showing the bxi input panel refreshes the shared unit scope.
     */
    private class BxiAssisInputCheckItemListener implements
            ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
            if (productBxiInputPanel.isVisible())
                syncUnitScope();
        }
    }

    /**
     * bxi class, color and product listeners delegate to the detail set's listeners with the bxi
     * dataset, so both sets follow the same rules.
     */
    private class BxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant value)
                throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnChangeListener().validate(ds, column, value);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant value)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(ds, column, value);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant value)
                throws Exception {
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
                    .validate(ds, column, value);
        }
    }

    /**
     * bxi quantities are rounded to QTY_DIGIT like plain quantities but must be above zero
     * whatever allowNegative says.
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant value) {
            if (!value.isNull()) {
                value.setBigDecimal(value.getBigDecimal().setScale(
                        ds.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));

                if (value.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
                    throw new DataSetException(
                            MessageFormat.format(DataModel.getDefault()
                                    .getSentence(
                                            "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption(
                                            "PSI_DTL.QTY"), 0));
            }
        }

        public void changed(DataSet ds, Column column, Variant value) {
            recalcAmounts(column);
        }
    }

    /**
     * BOX must be above zero unless negatives are allowed.
     */
    private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant value) {
            if (!value.isNull() && !allowNegative
                    && value.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
                throw new DataSetException(
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                                DataModel.getDefault().getCaption("PSI_BXI.BOX"), 0));
        }
    }

    /**
     * Custom edits for bxi class and color open the same dialogs as the detail columns.
     */
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(ds, column);
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column column) {
            return detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(ds, column);
        }
    }

    /**
     * bxi price listeners share recalcPrice and recalcAmounts with the detail set; both work on
     * whichever dataset the column belongs to.
     */
    private class BxiDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column column, Variant value) {
            recalcPrice(column);
        }
    }

    private class BxiDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column column, Variant value) {
            recalcPrice(column);
        }
    }

    private class BxiDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column column, Variant value) {
            recalcPrice(column);
            recalcAmounts(column);
        }
    }

    private class BxiDataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column column, Variant value) {
            recalcAmounts(column);
        }
    }

    private class BxiDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column column, Variant value) {
            recalcAmounts(column);
        }
    }

    /**
     * Bulk spec picker over the specs of the line's class; the record is stashed in specRecord so
     * the BLK_SPEC_NUM handler skips its own lookup.
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column column) {
            RecordSet rs = null;

            if ((rs = SpecInProductSelectDialog.select(PurchaseIntentFrame.this,
                    ds.getBigDecimal("PROD_CLS_ID"), false)) != null) {
                specRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
                return value;
            } else
                return null;
        }
    }
}
