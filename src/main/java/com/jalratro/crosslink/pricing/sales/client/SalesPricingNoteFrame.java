/*
 * Edits sales pricing notes. Each note is a master row holding scope, type, dates, unit hierarchy
 * and workflow state, with two detail grids: product-class price lines in detailDataSet and
 * vender/vendee scope rows in scpDataSet. buildComponents declares the dataset columns and builds
 * the panels. prepareData fetches code lists and parameters, and prepared loads them into the
 * pick-list datasets. Column listeners resolve typed numbers through server lookups and keep the
 * three price columns consistent through recalcAmounts. The current*Record fields pass a picked
 * record to the validator that runs next, and showRowStatus decides which workflow actions, all
 * sharing invokeNoteMethod, are enabled.
 */
package com.jalratro.crosslink.pricing.sales.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductClassInputListener;
import com.jalratro.crosslink.assistant.client.ProductClassInputPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPricingNote;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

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

public class SalesPricingNoteFrame extends MasterDetailFrame {
    private JButton scpBatchButton;

    private JLabel xpTypeLabel;

    private JdbComboBox xpTypeCombo;

    private JdbComboBox unitHierCombo;

    private JLabel unitHierLabel;

    private JMenuItem runMenuItem;

    private JdbComboBox handOnCombo;

    private JLabel handOnLabel;

    private JdbTextArea remarksArea;

    private JScrollPane remarksScroll;

    private JPanel remarksPanel;

    private JPanel scpPanel;

    private JPanel basicPanel;

    private JLabel prcRsnLabel;

    private JLabel execTimeLabel;

    private JdbComboBox prcRsnCombo;

    private JdbTextField execTimeField;

    private JPanel spacerPanel;

    private JLabel suspendLabel;

    private ProductClassInputPanel productClassPanel;

    private JdbLabel progressLabel;

    private JButton scpClearButton;

    private JButton scpDeleteButton;

    private JButton scpNewButton;

    private JLabel rowCountValueLabel;

    private JLabel rowCountLabel;

    private JLabel cancelledLabel;

    private JLabel oprLabel;

    private JdbLabel oprNumLabel;

    private JdbLabel oprNameLabel;

    private JdbLabel chkrNameLabel;

    private JLabel chkrLabel;

    private JdbLabel chkrNumLabel;

    private JPanel footerEastPanel;

    private JPanel productClassHolder;

    private JPanel rowCountPanel;

    private JPanel southButtonPanel;

    private JPanel scpSouthPanel;

    private JdbTable scpTable;

    private TableScrollPane scpTableScroll;

    private JToolBar scpToolBar;

    private JdbComboBox rsvUnitCombo;

    private JLabel rsvUnitLabel;

    private JdbComboBox prcScpCombo;

    private JLabel prcScpLabel;

    private JdbDatePicker expdDatePicker;

    private JLabel expdDateLabel;

    private JdbDatePicker effDatePicker;

    private JLabel effDateLabel;

    private JdbTextField docDateField;

    private JLabel docDateLabel;

    private JdbTextField spnNumField;

    private JLabel spnNumLabel;

    private JMenuItem confirmMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem uncheckMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem abolishMenuItem;

    private JMenuItem resumeMenuItem;

    private JPanel progressPanel;

    private JLabel extrLabel;

    private JdbLabel extrNumLabel;

    private JdbLabel extrNameLabel;

    /**
     * Code list behind XP_TYPE_DESC, loaded from the XP_TYPE codes in prepared. The edit listener
     * also reads its first row as the XP_TYPE given to each new note, with "SP" used when the list
     * is empty.
     */
    private StorageDataSet xpTypeSet;

    /**
     * Second detail dataset, holding one row per vender and vendee unit pair. linkDetailDataSets
     * registers it with the frame, and prepareData keys it by VENDER_ID and VENDEE_ID, so a pair
     * can appear only once.
     */
    private StorageDataSet scpDataSet;

    /**
     * PRC_SCP code list. Its first row is the default scope for a new note when the user holds the
     * global add right. An empty list makes "D" the default instead.
     */
    private StorageDataSet prcScpSet;

    /**
     * Pick-list source for PRC_PLCY_DESC. The same records are also kept in prcPlcyRecords for the
     * default-policy rule.
     */
    private StorageDataSet prcPlcySet;

    /**
     * SPN_PROG codes, shown through PROGRESS_DESC in the footer label and in the master grid.
     */
    private StorageDataSet progressSet;

    /**
     * Holds the BOOLEAN code list. It is shared as the pick-list source of RSV_UNIT, HAND_ON,
     * EFFECTIVE, SUSPENDED, CANCELLED and SPEC_OFR, so these six columns offer the same choices.
     */
    private StorageDataSet generalCodeSet;

    private StorageDataSet prcRsnSet;

    /**
     * Joined unit hierarchy list for the hierarchy combo. prepared puts a blank row with a null
     * UNIT_HIER_ID at its top.
     */
    private StorageDataSet unitHierSet;

    /**
     * EDITION codes for the hidden EDITION_DESC detail column.
     */
    private StorageDataSet editionSet;

    private JLabel opTimeLabel;

    private JdbTextField opTimeField;

    private JLabel chkTimeLabel;

    private JdbTextField chkTimeField;

    private JCheckBox assistInputCheck;

    /**
     * Product record passed from the picker, the batch insert or a previous lookup to the
     * PROD_CLS_CODE validator. The validator reuses it only when its PROD_CLS_CODE equals the
     * entered code, and sets it back to null when done.
     */
    private Record currentProductRecord = null;

    /**
     * Same hand-off for VENDER_NUM, matched on the record's UNIT_NUM. The batch action and the
     * hierarchy picker fill it, and the vender validator clears it after use.
     */
    private Record currentVenderRecord = null;

    /**
     * Same hand-off for VENDEE_NUM, matched on UNIT_NUM. The vendee validator clears it after
     * copying the unit's ID and name.
     */
    private Record currentVendeeRecord = null;

    /**
     * Holds the name of the price column whose change started the running recalcAmounts pass, or
     * null when no pass is running.
     */
    private String recalcColumn = null;

    /**
     * True when the user holds SALES_PRICING_NOTE_ADD at GLOBAL_ID, as set in checkPrivileges. It
     * decides the default scope of a new note and whether scope "D" notes can be edited. It also
     * decides whether the scope combo is enabled and whether vender and vendee units are checked
     * one by one.
     */
    private boolean globalAddAllowed = false;

    private Record inputRecord = null;

    /**
     * Read from the PRODUCT_CLASS_INPUT_LOCKED_AT_WRONG_FORMULA parameter in prepareData, then
     * passed to the assistance panel in prepared.
     */
    private boolean freezeAtWrong;

    /**
     * Formula for the extra product-class columns. prepared uses it to add them to detailDataSet,
     * and the PROD_CLS_CODE validator uses it to fill or clear them.
     */
    private String productClassFormula;

    /**
     * Copy of the current master row taken by Ditto, with number, checker, executor and status
     * fields cleared. afterInsert consumes it and sets it back to null.
     */
    private Record dittoRecord = null;

    /**
     * Detail rows saved by Ditto, or null when the price grid was empty at the time.
     */
    private RecordSet dittoDetailRecords = null;

    /**
     * Scope rows saved by Ditto, or null when the scope grid was empty.
     */
    private RecordSet dittoScpRecords = null;

    /**
     * PRC_PLCY records from prepareData. Their first CODE is the default policy wherever a row has
     * none, and "D" is used when the list is empty.
     */
    private RecordSet prcPlcyRecords = null;

    /**
     * Number of days the default document-date filter covers. It stays -1 unless prepareData can
     * read DEFAULT_DAYS_IN_DOC_FILTER as an integer.
     */
    private int defaultFilterDays = -1;

    /**
     * The actions are created during field initialisation, which Java runs before the constructor
     * body. buildComponents can therefore bind buttons and menu items to them.
     */
    private ExecuteAction executeAction = new ExecuteAction();

    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private DittoAction dittoAction = new DittoAction();

    private ScpNewAction scpNewAction = new ScpNewAction();

    private ScpBatchAction scpBatchAction = new ScpBatchAction();

    private ScpDeleteAction scpDeleteAction = new ScpDeleteAction();

    private ScpClearAction scpClearAction = new ScpClearAction();

    private JMenuItem dittoMenuItem;

    public SalesPricingNoteFrame() {
        setBounds(0, 0, 800, 600);

        // An exception from buildComponents is printed, and construction goes on to pack and
        // register the listeners.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();

        // The edit listener fills UNIT_ID, XP_TYPE, PRC_SCP and RSV_UNIT on each master row
        // inserted into masterDataSet.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        productClassPanel.setAccumulativeVisible(false);
        // Adds the records chosen in the assistance input panel as detail lines. Each code goes
        // through the same PROD_CLS_CODE validator as a typed code, which looks the product up
        // unless currentProductRecord already holds that code.
        productClassPanel.listener = new ProductClassInputListener() {
            @Override
            public void input(RecordSet records) {
                if (!detailTable.isEditable()) {
                    return;
                }

                // Any detail row still being edited is posted first, so the locate and the inserts
                // below start from stored rows.
                detailDataSet.post();

                // One-column search row, used as the key when looking for an existing line with
                // the same product class code.
                DataRow infinder = new DataRow(detailDataSet, "PROD_CLS_CODE");

                for (int i = 0; i < records.recordCount(); i++) {
                    inputRecord = records.getRecord(i);

                    String prodClsCode = inputRecord.getField("PROD_CLS_CODE").getString();
                    boolean posted = false;

                    if (productClassPanel.isAccumulative()) {
                        infinder.setString("PROD_CLS_CODE", prodClsCode);

                        // When a line with this code already exists, it is edited and posted again
                        // in place instead of a second line being inserted. That line then stays
                        // current.
                        if (detailDataSet.locate(infinder, 32)) {
                            posted = true;
                            detailDataSet.editRow();
                            detailDataSet.post();
                            inputRecord = null;
                            detailDataSet.goToRow(detailDataSet.getRow());
                        }
                    }

                    if (!posted) {
                        // Setting PROD_CLS_CODE fires its validator, which fills the ID, name,
                        // edition, list price and starting prices before the row is posted.
                        detailDataSet.insertRow(false);

                        inputRecord = records.getRecord(i);

                        detailDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        detailDataSet.post();
                    }
                }
            }
        };
    }

    /**
     * Declares the columns of masterDataSet, detailDataSet and scpDataSet, then builds every
     * panel, tab, menu item and footer label. Most code columns are hidden and paired with a
     * ..._DESC column. Its pick list maps a chosen DESCRIPTION back to the CODE stored in the
     * hidden code column.
     */
    private void buildComponents() throws Exception {
        this.generalCodeSet = new com.borland.dx.dataset.StorageDataSet();
        this.xpTypeSet = new com.borland.dx.dataset.StorageDataSet();
        this.prcScpSet = new com.borland.dx.dataset.StorageDataSet();
        this.progressSet = new com.borland.dx.dataset.StorageDataSet();
        this.prcPlcySet = new com.borland.dx.dataset.StorageDataSet();
        this.prcRsnSet = new com.borland.dx.dataset.StorageDataSet();
        this.unitHierSet = new com.borland.dx.dataset.StorageDataSet();
        this.editionSet = new com.borland.dx.dataset.StorageDataSet();
        // Column visibility uses 1 for shown and 0 for hidden, the same values showRowStatus
        // compares against.
        final com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("SPN.UNIT_ID");
        final com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
        column1.setModel("SPN.SPN_NUM");
        final com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
        column2.setModel("SPN.DOC_DATE");
        final com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
        // Each change of PRC_SCP goes to this listener, which deletes all scope rows and refreshes
        // the row status.
        column3.addColumnChangeListener(new MasterDataSetPrcScpColumnChangeListener());
        column3.setVisible(0);
        column3.setModel("SPN.PRC_SCP");
        final com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
        // Choosing a description in this column writes the matching CODE from prcScpSet into
        // PRC_SCP. The same pattern repeats for each ..._DESC column below with its own code set.
        column4.setPickList(new PickListDescriptor(this.prcScpSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PRC_SCP" }, "DESCRIPTION", true));
        column4.setModel("SYS_CODE_DESC.PRC_SCP_DESC");
        final com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
        column5.setVisible(0);
        column5.setModel("SPN.XP_TYPE");
        final com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
        column6.setPickList(new PickListDescriptor(this.xpTypeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "XP_TYPE" }, "DESCRIPTION", true));
        column6.setModel("SYS_CODE_DESC.XP_TYPE_DESC");
        final com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
        column7.setVisible(0);
        column7.setModel("SPN.RSV_UNIT");
        final com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
        column8.setPickList(new PickListDescriptor(this.generalCodeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "RSV_UNIT" }, "DESCRIPTION",
                true));
        column8.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");
        final com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
        // Each change of UNIT_HIER_ID deletes all scope rows, resets HAND_ON to "F" when the
        // hierarchy is cleared, and refreshes the row status.
        column9.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
        column9.setVisible(0);
        column9.setModel("SPN.UNIT_HIER_ID");
        final com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
        // The hierarchy pick list copies UNIT_HIER_ID itself and shows UNIT_HIER_NAME. This
        // includes the blank row prepared adds to mean no hierarchy.
        column10.setPickList(new PickListDescriptor(this.unitHierSet,
                new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" },
                new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
        column10.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
        final com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
        column11.setVisible(0);
        column11.setModel("SPN.HAND_ON");
        final com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
        column12.setPickList(new PickListDescriptor(this.generalCodeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "HAND_ON" }, "DESCRIPTION", true));
        column12.setModel("SYS_CODE_DESC.HAND_ON_DESC");
        final com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
        column13.setVisible(0);
        column13.setModel("SPN.PRC_RSN");
        final com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
        column14.setPickList(new PickListDescriptor(this.prcRsnSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PRC_RSN" }, "DESCRIPTION", true));
        column14.setModel("SYS_CODE_DESC.PRC_RSN_DESC");
        final com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
        column15.setModel("SPN.EFF_DATE");
        final com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
        column16.setModel("SPN.EXPD_DATE");
        final com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
        column17.setVisible(0);
        column17.setModel("SPN.OPR_ID");
        final com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
        column18.setModel("OPR.OPR_NUM");
        final com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
        column19.setModel("OPR.OPR_NAME");
        final com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
        column20.setModel("SPN.OP_TIME");
        final com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
        column21.setVisible(0);
        column21.setModel("SPN.CHKR_ID");
        final com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
        column22.setModel("CHKR.CHKR_NUM");
        final com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
        column23.setModel("CHKR.CHKR_NAME");
        final com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
        column24.setModel("SPN.CHK_TIME");
        final com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
        column25.setVisible(0);
        column25.setModel("SPN.EXTR_ID");
        final com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
        column26.setModel("EXTR.EXTR_NUM");
        final com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
        column27.setModel("EXTR.EXTR_NAME");
        final com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
        column28.setModel("SPN.EXEC_TIME");
        final com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
        column29.setVisible(0);
        column29.setModel("SPN.EFFECTIVE");
        final com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
        column30.setPickList(new PickListDescriptor(this.generalCodeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        column30.setCalcType(3);
        column30.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        final com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
        column31.setVisible(0);
        column31.setModel("SPN.PROGRESS");
        final com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
        column32.setPickList(new PickListDescriptor(this.progressSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
        column32.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        final com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
        column33.setVisible(0);
        column33.setModel("SPN.SUSPENDED");
        final com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
        column34.setPickList(new PickListDescriptor(this.generalCodeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        column34.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        final com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
        column35.setVisible(0);
        column35.setModel("SPN.CANCELLED");
        final com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
        column36.setPickList(new PickListDescriptor(this.generalCodeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
        column36.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        final com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
        column37.setModel("SPN.REMARKS");
        // afterInsert copies Ditto values by column index, and this array fixes which index each
        // master column has.
        this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] { column, column1,
                column2, column3, column4, column5, column6, column7, column8, column9, column10,
                column11, column12, column13, column14, column15, column16, column17, column18,
                column19, column20, column21, column22, column23, column24, column25, column26,
                column27, column28, column29, column30, column31, column32, column33, column34,
                column35, column36, column37 });
        this.masterDataSet.open();
        final com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
        column38.setVisible(0);
        column38.setModel("SPN_DTL.SPN_NUM");
        final com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
        column39.setVisible(0);
        column39.setModel("SPN_DTL.PROD_CLS_ID");
        final com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
        // Custom editing lets the grid open the product class picker for this column. The change
        // listener then validates whatever code arrives, whether picked or typed.
        column40.setCustomEditable(true);
        column40.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column40.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        column40.setModel("PROD_CLS.PROD_CLS_CODE");
        final com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
        column41.setModel("PROD_CLS.PROD_NAME");
        // PROD_NAME, EDITION_DESC and LST_PRICE are read-only because the PROD_CLS_CODE validator
        // fills them from the product record.
        column41.setEditable(false);
        final com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
        column42.setModel("PROD_CLS.EDITION");
        column42.setVisible(0);

        final com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
        column43.setModel("SYS_CODE_DESC.EDITION_DESC");
        column43.setEditable(false);
        column43.setPickList(new PickListDescriptor(this.editionSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
        column43.setVisible(0);
        final com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
        column44.setVisible(0);
        column44.setModel("SPN_DTL.LINE_NUM");
        final com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
        // A PRC_PLCY other than "D" makes this listener clear the discount rate and the final
        // price.
        column45.addColumnChangeListener(new DetailDataSetPrcPlcyColumnChangeListener());
        column45.setVisible(0);
        column45.setModel("SPN_DTL.PRC_PLCY");
        final com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
        column46.setPickList(new PickListDescriptor(this.prcPlcySet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PRC_PLCY" }, "DESCRIPTION", true));
        column46.setModel("SYS_CODE_DESC.PRC_PLCY_DESC");
        final com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
        column47.setModel("PROD_CLS.LST_PRICE");
        column47.setEditable(false);
        final com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
        // UNIT_PRICE, DISC_RATE and FNL_PRICE each have a listener that leads to recalcAmounts, so
        // editing one updates the others. DISC_RATE and FNL_PRICE recalculate only under policy
        // "D".
        column48.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        column48.setModel("SPN_DTL.UNIT_PRICE");
        final com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
        column49.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        column49.setModel("SPN_DTL.DISC_RATE");
        final com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
        column50.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        column50.setModel("SPN_DTL.FNL_PRICE");
        final com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
        column51.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        column51.setModel("PPN_DTL.TAX_RATE");
        final com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
        column52.setVisible(0);
        column52.setModel("SPN_DTL.SPEC_OFR");
        final com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
        column53.setPickList(new PickListDescriptor(this.generalCodeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SPEC_OFR" }, "DESCRIPTION", true));
        column53.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
        final com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
        column54.setModel("SPN_DTL.REMARKS");
        // The grid shows detail columns in this array's order, not the order in which they were
        // created. For example, LINE_NUM sits right after PROD_CLS_CODE.
        this.detailDataSet.setColumns(new com.borland.dx.dataset.Column[] { column38, column39,
                column40, column44, column41, column42, column43, column47, column45, column46,
                column48, column49, column50, column51, column52, column53, column54 });
        this.detailDataSet.open();
        // Scope rows carry hidden UNIT_ID, SPN_NUM, VENDER_ID and VENDEE_ID. Users see and edit
        // only the unit numbers and names.
        this.scpDataSet = new com.borland.dx.dataset.StorageDataSet();
        final com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
        column55.setVisible(0);
        column55.setModel("SPN_SCP.UNIT_ID");
        final com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
        column56.setVisible(0);
        column56.setModel("SPN_SCP.SPN_NUM");
        final com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
        column57.setVisible(0);
        column57.setModel("SPN_SCP.VENDER_ID");
        final com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
        column58.setCustomEditable(true);
        // The vender number opens the hierarchy unit picker only when the note has a hierarchy.
        // Its change listener resolves typed numbers into VENDER_ID and VENDER_NAME.
        column58.addColumnCustomEditListener(new ScpDataSetVenderNumColumnCustomEditListener());
        column58.addColumnChangeListener(new ScpDataSetVenderNumColumnChangeListener());
        column58.setModel("VENDER.VENDER_NUM");

        final com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
        column59.setEditable(false);
        column59.setModel("VENDER.VENDER_NAME");
        final com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
        column60.setVisible(0);
        column60.setModel("SPN_SCP.VENDEE_ID");
        final com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
        column61.setCustomEditable(true);
        column61.addColumnCustomEditListener(new ScpDataSetVendeeNumColumnCustomEditListener());
        // The vendee number opens the owner unit picker for the row's vender. Its change listener
        // resolves the number into VENDEE_ID and VENDEE_NAME.
        column61.addColumnChangeListener(new ScpDataSetVendeeNumColumnChangeListener());
        column61.setModel("VENDEE.VENDEE_NUM");

        final com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
        column62.setModel("VENDEE.VENDEE_NAME");
        column62.setEditable(false);
        this.scpDataSet.setColumns(new com.borland.dx.dataset.Column[] { column55, column58, column59, column56,
                column57, column61, column62, column60 });
        this.scpDataSet.open();
        this.setTitle(DataModel.getDefault().getCaption("SPN"));
        this.formPane.setResizeWeight(0.0D);
        final GridBagLayout gridBagLayout = new GridBagLayout();
        // Every row and column gets a 5-pixel minimum. Fields sit in rows 0, 2 and 4 and in column
        // pairs 1–2, 4–5 and 7–8, so the remaining rows and columns act as gaps.
        gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
        gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        this.masterPanel.setLayout(gridBagLayout);
        // Preferred sizes are whole multiples of the table row height, so the panes grow with the
        // row height. For example, a 16-pixel row gives the list pane 192 by 160 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12,
                this.listTable.getRowHeight() * 10));
        this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 25,
                this.detailTable.getRowHeight() * 13));
        assistInputCheck = new JCheckBox();
        // Ticking the checkbox shows the product class assistance panel, and clearing it hides the
        // panel again.
        assistInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
        assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assistInputCheck);
        this.spnNumLabel = new javax.swing.JLabel();
        this.spnNumLabel.setText(DataModel.getDefault().getLabel("SPN.SPN_NUM"));
        this.masterPanel.add(this.spnNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.spnNumField = new com.borland.dbswing.JdbTextField();
        // Shown read-only here. prepareData registers this field in masterComponents together with
        // the DOC_NUMBER_EDITABLE flag for "SPN".
        this.spnNumField.setEditable(false);
        this.spnNumField.setColumns(8);
        this.spnNumField.setDataSet(masterDataSet);
        this.spnNumField.setColumnName("SPN_NUM");
        this.masterPanel.add(this.spnNumField,
                new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.docDateLabel = new javax.swing.JLabel();
        this.docDateLabel.setText(DataModel.getDefault().getLabel("SPN.DOC_DATE"));
        this.masterPanel.add(this.docDateLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.docDateField = new com.borland.dbswing.JdbTextField();
        this.docDateField.setEditable(false);
        this.docDateField.setColumns(8);
        this.docDateField.setDataSet(masterDataSet);
        this.docDateField.setColumnName("DOC_DATE");
        this.masterPanel.add(this.docDateField,
                new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.prcScpLabel = new javax.swing.JLabel();
        // Four labels get the activeCaption colour: scope, type, RSV_UNIT and HAND_ON. These are
        // the same fields validateMaster requires, with HAND_ON required only when a hierarchy is
        // set.
        this.prcScpLabel.setForeground(SystemColor.activeCaption);
        this.prcScpLabel.setText(DataModel.getDefault().getLabel("SPN.PRC_SCP"));
        this.masterPanel.add(this.prcScpLabel,
                new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.prcScpCombo = new com.borland.dbswing.JdbComboBox();
        this.prcScpCombo.setDataSet(masterDataSet);
        this.prcScpCombo.setColumnName("PRC_SCP_DESC");
        // The prototype value sizes the combo for eight characters, independent of the longest
        // description loaded.
        this.prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        this.masterPanel.add(this.prcScpCombo,
                new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.xpTypeLabel = new javax.swing.JLabel();
        this.xpTypeLabel.setForeground(SystemColor.activeCaption);
        this.xpTypeLabel.setText(DataModel.getDefault().getLabel("SPN.XP_TYPE"));
        this.masterPanel.add(this.xpTypeLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.xpTypeCombo = new com.borland.dbswing.JdbComboBox();
        this.xpTypeCombo.setDataSet(masterDataSet);
        this.xpTypeCombo.setColumnName("XP_TYPE_DESC");
        this.xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        this.masterPanel.add(this.xpTypeCombo,
                new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.effDateLabel = new javax.swing.JLabel();
        this.effDateLabel.setText(DataModel.getDefault().getLabel("SPN.EFF_DATE"));
        this.masterPanel.add(this.effDateLabel,
                new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.effDatePicker = new com.borland.dbswing.JdbDatePicker();
        this.effDatePicker.setDataSet(masterDataSet);
        this.effDatePicker.setColumnName("EFF_DATE");
        this.masterPanel.add(this.effDatePicker,
                new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.expdDateLabel = new javax.swing.JLabel();
        this.expdDateLabel.setText(DataModel.getDefault().getLabel("SPN.EXPD_DATE"));
        this.masterPanel.add(this.expdDateLabel,
                new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.expdDatePicker = new com.borland.dbswing.JdbDatePicker();
        this.expdDatePicker.setDataSet(masterDataSet);
        this.expdDatePicker.setColumnName("EXPD_DATE");
        this.masterPanel.add(this.expdDatePicker,
                new GridBagConstraints(8, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.rsvUnitLabel = new javax.swing.JLabel();
        this.rsvUnitLabel.setForeground(SystemColor.activeCaption);
        this.rsvUnitLabel.setText(DataModel.getDefault().getLabel("SPN.RSV_UNIT"));
        this.masterPanel.add(this.rsvUnitLabel,
                new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.rsvUnitCombo = new com.borland.dbswing.JdbComboBox();
        this.rsvUnitCombo.setColumnName("RSV_UNIT_DESC");
        this.rsvUnitCombo.setDataSet(masterDataSet);
        this.rsvUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
        this.masterPanel.add(this.rsvUnitCombo,
                new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.unitHierLabel = new javax.swing.JLabel();
        this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        this.masterPanel.add(this.unitHierLabel,
                new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.unitHierCombo = new com.borland.dbswing.JdbComboBox();
        this.unitHierCombo.setDataSet(masterDataSet);
        this.unitHierCombo.setColumnName("UNIT_HIER_NAME");
        this.unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.masterPanel.add(this.unitHierCombo,
                new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.handOnLabel = new javax.swing.JLabel();
        this.handOnLabel.setForeground(SystemColor.activeCaption);
        this.handOnLabel.setText(DataModel.getDefault().getLabel("SPN.HAND_ON"));
        this.masterPanel.add(this.handOnLabel,
                new GridBagConstraints(7, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.handOnCombo = new com.borland.dbswing.JdbComboBox();
        this.handOnCombo.setColumnName("HAND_ON_DESC");
        this.handOnCombo.setDataSet(masterDataSet);
        this.handOnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
        this.masterPanel.add(this.handOnCombo,
                new GridBagConstraints(8, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Scope tab. showRowStatus enables it only under scope "U" or when a hierarchy is set.
        this.scpPanel = new javax.swing.JPanel();
        this.scpPanel.setLayout(new BorderLayout());

        this.detailPane.addTab(DataModel.getDefault().getCaption("SPN_SCP"),
                null, this.scpPanel, null);
        this.scpToolBar = new javax.swing.JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SPN_SCP")));
        this.scpPanel.add(this.scpToolBar, BorderLayout.NORTH);
        this.scpNewButton = new javax.swing.JButton();
        this.scpNewButton.setAction(this.scpNewAction);
        // Clearing the text after setAction leaves icon-only buttons. The action's
        // SHORT_DESCRIPTION still supplies the tooltip.
        this.scpNewButton.setText("");
        this.scpToolBar.add(this.scpNewButton);
        this.scpBatchButton = new javax.swing.JButton();
        this.scpBatchButton.setAction(this.scpBatchAction);
        this.scpBatchButton.setText("");
        this.scpToolBar.add(this.scpBatchButton);
        this.scpDeleteButton = new javax.swing.JButton();
        this.scpDeleteButton.setAction(this.scpDeleteAction);
        this.scpDeleteButton.setText("");
        this.scpToolBar.add(this.scpDeleteButton);
        this.scpClearButton = new javax.swing.JButton();
        this.scpClearButton.setAction(this.scpClearAction);
        this.scpClearButton.setText("");
        this.scpToolBar.add(this.scpClearButton);
        this.scpTableScroll = new com.borland.dbswing.TableScrollPane();
        this.scpPanel.add(this.scpTableScroll);
        this.scpTable = new com.borland.dbswing.JdbTable();
        this.scpTable.setName("scpTable");
        this.scpTable.setDataSet(scpDataSet);
        this.scpTableScroll.setViewportView(this.scpTable);
        this.scpTableScroll.setPreferredSize(
                new Dimension(this.scpTable.getRowHeight() * 15, this.scpTable.getRowHeight() * 13));
        this.scpSouthPanel = new javax.swing.JPanel();
        this.scpSouthPanel.setLayout(new BorderLayout());
        this.scpPanel.add(this.scpSouthPanel, BorderLayout.SOUTH);
        this.southButtonPanel = new javax.swing.JPanel();
        final FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEADING);
        this.southButtonPanel.setLayout(flowLayout);
        this.scpSouthPanel.add(this.southButtonPanel);
        this.rowCountPanel = new javax.swing.JPanel();
        this.scpSouthPanel.add(this.rowCountPanel, BorderLayout.EAST);
        this.rowCountLabel = new javax.swing.JLabel();
        this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.rowCountPanel.add(this.rowCountLabel);
        this.rowCountValueLabel = new javax.swing.JLabel();
        // Starts at "0". linkDetailDataSets registers this label as the row count label of the
        // scope grid.
        this.rowCountValueLabel.setText("0");
        this.rowCountPanel.add(this.rowCountValueLabel);
        this.basicPanel = new javax.swing.JPanel();
        final GridBagLayout gridBagLayout_1 = new GridBagLayout();
        gridBagLayout_1.rowHeights = new int[] { 5, 0, 5 };
        // Zero-width columns hold the labels and fields. The 5-pixel columns and rows around them
        // are margins.
        gridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        this.basicPanel.setLayout(gridBagLayout_1);

        this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC"),
                null, this.basicPanel, null);
        this.prcRsnLabel = new javax.swing.JLabel();
        this.prcRsnLabel.setText(DataModel.getDefault().getLabel("SPN.PRC_RSN"));
        this.basicPanel.add(this.prcRsnLabel,
                new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.prcRsnCombo = new com.borland.dbswing.JdbComboBox();
        this.prcRsnCombo.setDataSet(masterDataSet);
        this.prcRsnCombo.setColumnName("PRC_RSN_DESC");
        this.basicPanel.add(this.prcRsnCombo,
                new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.opTimeLabel = new javax.swing.JLabel();
        this.opTimeLabel.setText(DataModel.getDefault().getLabel("SPN.OP_TIME"));
        this.basicPanel.add(this.opTimeLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.opTimeField = new com.borland.dbswing.JdbTextField();
        this.opTimeField.setDataSet(masterDataSet);
        this.opTimeField.setColumnName("OP_TIME");
        this.opTimeField.setEditable(false);
        this.opTimeField.setColumns(10);
        this.basicPanel.add(this.opTimeField,
                new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.chkTimeLabel = new javax.swing.JLabel();
        this.chkTimeLabel.setText(DataModel.getDefault().getLabel("SPN.CHK_TIME"));
        this.basicPanel.add(this.chkTimeLabel,
                new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.chkTimeField = new com.borland.dbswing.JdbTextField();
        this.chkTimeField.setDataSet(masterDataSet);
        this.chkTimeField.setColumns(10);
        this.chkTimeField.setEditable(false);
        this.chkTimeField.setColumnName("CHK_TIME");
        this.basicPanel.add(this.chkTimeField,
                new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.execTimeLabel = new javax.swing.JLabel();
        this.execTimeLabel.setText(DataModel.getDefault().getLabel("SPN.EXEC_TIME"));
        this.basicPanel.add(this.execTimeLabel,
                new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.execTimeField = new com.borland.dbswing.JdbTextField();
        this.execTimeField.setDataSet(masterDataSet);
        this.execTimeField.setEditable(false);
        this.execTimeField.setColumnName("EXEC_TIME");
        this.basicPanel.add(this.execTimeField,
                new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.spacerPanel = new javax.swing.JPanel();
        // The spacer spans all ten columns with weight in both directions, so it takes up the
        // spare space below the fields.
        this.basicPanel.add(this.spacerPanel,
                new GridBagConstraints(0, 4, 10, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.remarksPanel = new javax.swing.JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("SPN.REMARKS"),
                null, this.remarksPanel, null);
        this.remarksScroll = new javax.swing.JScrollPane();
        this.remarksPanel.add(this.remarksScroll);
        this.remarksArea = new com.borland.dbswing.JdbTextArea();
        this.remarksArea.setColumnName("REMARKS");
        this.remarksArea.setDataSet(masterDataSet);
        this.remarksScroll.setViewportView(this.remarksArea);
        // Ditto goes first in the extra-operations menu. Separators then group confirm/redo,
        // check/uncheck, suspend/resume, abolish and run.
        this.dittoMenuItem = new javax.swing.JMenuItem();
        this.dittoMenuItem.setAction(this.dittoAction);
        this.dittoMenuItem.setText(DataModel.getDefault().getCaption("DITTO"));
        this.extOpMenu.add(this.dittoMenuItem);
        this.extOpMenu.addSeparator();
        this.confirmMenuItem = new javax.swing.JMenuItem();
        this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction replaces the item text with the action's NAME, which is the same caption the
        // action was built with.
        this.confirmMenuItem.setAction(this.confirmAction);
        this.extOpMenu.add(this.confirmMenuItem);
        this.redoMenuItem = new javax.swing.JMenuItem();
        this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        this.redoMenuItem.setAction(this.redoAction);
        this.extOpMenu.add(this.redoMenuItem);
        this.extOpMenu.addSeparator();
        this.checkMenuItem = new javax.swing.JMenuItem();
        this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        this.checkMenuItem.setAction(this.checkAction);
        this.extOpMenu.add(this.checkMenuItem);
        this.uncheckMenuItem = new javax.swing.JMenuItem();
        this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        this.uncheckMenuItem.setAction(this.uncheckAction);
        this.extOpMenu.add(this.uncheckMenuItem);
        this.extOpMenu.addSeparator();
        this.suspendMenuItem = new javax.swing.JMenuItem();
        this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        this.suspendMenuItem.setAction(this.suspendAction);
        this.extOpMenu.add(this.suspendMenuItem);
        this.resumeMenuItem = new javax.swing.JMenuItem();
        this.resumeMenuItem.setAction(this.resumeAction);
        this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        this.extOpMenu.add(this.resumeMenuItem);
        this.extOpMenu.addSeparator();
        this.abolishMenuItem = new javax.swing.JMenuItem();
        this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        this.abolishMenuItem.setAction(this.abolishAction);
        this.extOpMenu.add(this.abolishMenuItem);
        this.extOpMenu.addSeparator();
        this.runMenuItem = new javax.swing.JMenuItem();

        this.runMenuItem.setAction(this.executeAction);
        this.runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
        this.extOpMenu.add(this.runMenuItem);
        // Left side of the form footer: the bound progress description plus red labels for
        // suspended and cancelled notes. prepared hides both labels, and showRowStatus sets their
        // visibility.
        this.progressPanel = new javax.swing.JPanel();
        this.formFooterPanel.add(this.progressPanel, BorderLayout.WEST);
        this.progressLabel = new com.borland.dbswing.JdbLabel();
        this.progressPanel.add(this.progressLabel);
        this.progressLabel.setDataSet(masterDataSet);
        this.progressLabel.setColumnName("PROGRESS_DESC");
        this.suspendLabel = new javax.swing.JLabel();
        this.suspendLabel.setForeground(SystemColor.red);
        this.progressPanel.add(this.suspendLabel);
        this.suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        this.cancelledLabel = new javax.swing.JLabel();
        this.cancelledLabel.setForeground(SystemColor.red);
        this.progressPanel.add(this.cancelledLabel);
        this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        this.footerEastPanel = new javax.swing.JPanel();
        final GridBagLayout gridBagLayout_2 = new GridBagLayout();
        gridBagLayout_2.rowHeights = new int[] { 5, 0, 5 };
        // Columns 1–2, 6–7 and 11–12 hold each caption and number, columns 4, 9 and 14 the names,
        // and the rest are 5-pixel gaps.
        gridBagLayout_2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        this.footerEastPanel.setLayout(gridBagLayout_2);
        this.formFooterPanel.add(this.footerEastPanel, BorderLayout.EAST);
        this.oprLabel = new javax.swing.JLabel();
        this.footerEastPanel.add(this.oprLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        // Number and name labels are bound to the operator, checker and executor columns of the
        // current note, so they change with the cursor.
        this.oprNumLabel = new com.borland.dbswing.JdbLabel();
        this.oprNumLabel.setDataSet(masterDataSet);
        this.oprNumLabel.setColumnName("OPR_NUM");
        this.footerEastPanel.add(this.oprNumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.oprNameLabel = new com.borland.dbswing.JdbLabel();
        this.footerEastPanel.add(this.oprNameLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.oprNameLabel.setDataSet(masterDataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");
        this.chkrLabel = new javax.swing.JLabel();
        this.footerEastPanel.add(this.chkrLabel,
                new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        this.chkrNumLabel = new com.borland.dbswing.JdbLabel();
        this.chkrNumLabel.setDataSet(masterDataSet);
        this.chkrNumLabel.setColumnName("CHKR_NUM");
        this.footerEastPanel.add(this.chkrNumLabel,
                new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.chkrNameLabel = new com.borland.dbswing.JdbLabel();
        this.footerEastPanel.add(this.chkrNameLabel,
                new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.chkrNameLabel.setDataSet(masterDataSet);
        this.chkrNameLabel.setColumnName("CHKR_NAME");
        this.extrLabel = new javax.swing.JLabel();
        this.footerEastPanel.add(this.extrLabel,
                new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
        this.extrNumLabel = new com.borland.dbswing.JdbLabel();
        this.extrNumLabel.setDataSet(masterDataSet);
        this.extrNumLabel.setColumnName("EXTR_NUM");
        this.footerEastPanel.add(this.extrNumLabel,
                new GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.extrNameLabel = new com.borland.dbswing.JdbLabel();
        this.footerEastPanel.add(this.extrNameLabel,
                new GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.extrNameLabel.setDataSet(masterDataSet);
        this.extrNameLabel.setColumnName("EXTR_NAME");
        // The assistance panel sits above the detail footer and is hidden until the checkbox is
        // ticked.
        this.productClassHolder = new javax.swing.JPanel();
        this.productClassHolder.setLayout(new BorderLayout());
        this.detailFooterPanel.add(this.productClassHolder, BorderLayout.NORTH);
        this.productClassPanel = new com.jalratro.crosslink.assistant.client.ProductClassInputPanel();
        this.productClassHolder.add(this.productClassPanel, BorderLayout.SOUTH);
        this.productClassPanel.setVisible(false);
    }

    /**
     * Calls the SalesPricingNote method that belongs to the given action, for
     * every selected note when more than one row is selected.
     */
    private void invokeNoteMethod(final Action action) {
        // Display positions of the selected list rows. They are used only to move the cursor while
        // internal rows and keys are captured.
        final int[] selectedRows = listTable.getSelectedRows();
        final long ccRow = masterDataSet.getInternalRow();
        // With zero or one selected row, rows stays null and a single key is built from the
        // current row.
        final long[] rows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
        final Object[] keys = new Object[rows != null ? rows.length : 1];

        // The keys and internal rows are taken here on the event thread. masterLoading is set and
        // dataset events are off while the cursor walks the selected rows, so the frame's
        // row-change handling does not run for each row.
        boolean ccLoadingMaster = masterLoading;

        try {
            if (rows != null) {
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                for (int i = 0; i < rows.length; i++) {
                    // rows[i] and keys[i] are taken at the same cursor position, so the hook can
                    // later load result i into note i.
                    masterDataSet.goToRow(selectedRows[i]);
                    // Internal rows are recorded because they stay valid after loadEntity
                    // refreshes rows, which display positions might not.
                    rows[i] = masterDataSet.getInternalRow();
                    keys[i] = buildKey();
                }
            } else {
                keys[0] = buildKey();
            }
        } finally {
            if (rows != null) {
                // The cursor is always restored to the row that was current before the action,
                // and the prior loading flag is restored too, even on failure.
                masterDataSet.goToInternalRow(ccRow);
                masterLoading = ccLoadingMaster;
                masterDataSet.enableDataSetEvents(true);
            }
        }

        // Runs off the event thread. The selection, the keys and the current internal row were
        // captured before start, so later clicks in the list cannot change which notes are sent.
        worker.setWorker(new WireWorker.Worker() {
            @SuppressWarnings("unchecked")
            @Override
            public Object work() throws Throwable {
                // The path string must equal a SalesPricingNote method name taking (Object,
                // VariantHolder, VariantHolder). An action not listed here leaves the path empty,
                // and getMethod then fails.
                String path = "";

                if (action instanceof ConfirmAction) {
                    path = "confirm";
                } else if (action instanceof RedoAction) {
                    path = "redo";
                } else if (action instanceof CheckAction) {
                    path = "check";
                } else if (action instanceof UncheckAction) {
                    path = "uncheck";
                } else if (action instanceof SuspendAction) {
                    path = "suspend";
                } else if (action instanceof ResumeAction) {
                    path = "resume";
                } else if (action instanceof AbolishAction) {
                    path = "abolish";
                } else if (action instanceof ExecuteAction) {
                    path = "execute";
                }

                // All eight target methods share this signature and return a Boolean. False means
                // the server refused, with the reason in message.value.
                Method method = SalesPricingNote.class.getMethod(path, Object.class,
                        VariantHolder.class, VariantHolder.class);
                VariantHolder message = new VariantHolder();
                VariantHolder resultSets = new VariantHolder();
                // A new remote stub is made from the default consumer's session on every run.
                SalesPricingNote proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(SalesPricingNote.class);

                // Multi-selection case. The keys captured before start are used, so the dataset
                // cursor is not touched from this thread.
                if (rows != null) {
                    Object[] results = new Object[rows.length];

                    for (int i = 0; i < rows.length; i++) {
                        // A new three-slot array is set before each call. results[i] therefore
                        // keeps note i's record sets and is not overwritten by the next call.
                        resultSets.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

                        // The server call runs for one note at a time. The first refusal
                        // throws. Notes already processed in the loop keep their server-side
                        // change, but their results are not loaded into the list.
                        if (!(Boolean) method.invoke(proxy, keys[i], resultSets, message)) {
                            throw new RemoteException((String) message.value);
                        }

                        results[i] = resultSets.value;
                    }

                    return results;
                }
                resultSets.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };

                if (!(Boolean) method.invoke(proxy, keys[0], resultSets, message)) {
                    throw new RemoteException((String) message.value);
                }

                return resultSets.value;
            }
        });
        // The hook receives what work returned. That is an Object[] with one RecordSet[] per note
        // when several notes were selected, or a single RecordSet[] otherwise.
        worker.setHook(new WireWorker.Hook() {
            @Override
            public void hook(Object data) {
                // The hook is cleared first so that a later worker run does not reuse this reload
                // step.
                worker.setHook(null);

                if (rows != null) {
                    // The same loading guard is used as during the capture, so the per-row reloads
                    // do not run the frame's row-change handling.
                    boolean ccLoadingMaster = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rows.length; i++) {
                            masterDataSet.goToInternalRow(rows[i]);

                            // The data holds one RecordSet[] per selected note, in the same order
                            // as rows[].
                            loadEntity((RecordSet[]) ((Object[]) data)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(ccRow);
                        masterLoading = ccLoadingMaster;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet[]) data);
                }

                // After the reload, the enabled state of every action is recomputed from the
                // notes' new status.
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Keeps unit price, discount rate and final price consistent after one of
     * them changed; recalcColumn guards against re-entry from the change events.
     */
    private void recalcAmounts(Column col) {
        // Re-entry guard. Writing FNL_PRICE or DISC_RATE below fires those columns' change
        // listeners, which call back here. While recalcColumn holds the column that started the
        // pass, those nested calls return at once. That stops the three columns from recomputing
        // each other without end.
        if (recalcColumn != null) {
            return;
        }

        // The finally block always clears this, so a failed set cannot leave every later
        // recalculation switched off.
        recalcColumn = col.getColumnName();

        try {
            DataSet ds = col.getDataSet();

            // A change to unit price or discount rate derives the final price. Example: 100 × 0.85
            // gives 85.0000. The product is taken in double and then rounded half-up to 4 places.
            // If either input is null, the final price is cleared instead of computed.
            if (recalcColumn.equals("UNIT_PRICE") || recalcColumn.equals("DISC_RATE")) {
                if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
                    ds.setAssignedNull("FNL_PRICE");
                } else {
                    ds.setBigDecimal("FNL_PRICE", new BigDecimal(
                            ds.getBigDecimal("UNIT_PRICE").doubleValue() * ds.getBigDecimal("DISC_RATE").doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP));
                }
            } else {
                // A change to the final price works backwards. Clearing it clears both inputs.
                // With no unit price, or a zero unit price, the final price becomes the unit price
                // at rate 1, which avoids dividing by zero. Otherwise the rate is final / unit.
                // Example: 80 / 100 gives 0.8000.
                if (ds.isNull("FNL_PRICE")) {
                    ds.setAssignedNull("UNIT_PRICE");
                    ds.setAssignedNull("DISC_RATE");
                } else if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
                    // Example: a final price of 50 with no unit price gives a unit price of 50 and
                    // a rate of 1.
                    ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
                    ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
                } else {
                    ds.setBigDecimal("DISC_RATE", new BigDecimal(
                            ds.getBigDecimal("FNL_PRICE").doubleValue() / ds.getBigDecimal("UNIT_PRICE").doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP));
                }
            }

            // Under policy "R" the rate and final price are always left null, whatever was
            // computed above.
            if (ds.getString("PRC_PLCY").equals("R")) {
                ds.setBigDecimal("DISC_RATE", null);
                ds.setBigDecimal("FNL_PRICE", null);
            }
        } finally {
            recalcColumn = null;
        }
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // Each flag comes from a separate rights check. The four standard rights use UNKNOWN_ID as
        // the unit, while globalAddAllowed checks the add right at GLOBAL_ID.
        VariantHolder errorMessage = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_VIEW", Global.UNKNOWN_ID,
                errorMessage);
        canInsert = SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_ADD", Global.UNKNOWN_ID,
                errorMessage);
        canModify = SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_MODIFY",
                Global.UNKNOWN_ID, errorMessage);
        canDelete = SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_DELETE", Global.UNKNOWN_ID,
                errorMessage);
        globalAddAllowed = SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_ADD",
                Global.GLOBAL_ID, errorMessage);
    }

    @Override
    protected void showStatus() {
        // The base status update runs first, and newAction's enabled state is read only after it.
        super.showStatus();

        // Ditto needs a row to copy and the same rights as New.
        boolean canIsDitto = newAction.isEnabled() && !masterDataSet.isEmpty();

        // Each action is first set to the opposite state and then to the wanted one.
        // AbstractAction fires a property change only when the value changes, so this forces bound
        // menu items and buttons to receive the event every time.
        dittoAction.setEnabled(!canIsDitto);
        dittoAction.setEnabled(canIsDitto);

        // With no note shown and none being entered, every workflow action is off. When there is a
        // row, showRowStatus sets them.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            executeAction.setEnabled(false);
        }
    }

    @Override
    protected boolean canModifyRow() {
        // Example: a note at progress "CN" that is neither suspended nor cancelled returns false,
        // so its fields stay read-only.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // A note can be edited only while its progress is "PG" and it is neither suspended nor
        // cancelled.
        boolean canModify = progress.equals("PG") && !suspended && !cancelled;

        // Without the global add right, notes with scope "D" are read-only.
        if (!globalAddAllowed) {
            if (masterDataSet.getString("PRC_SCP").equals("D")) {
                canModify = false;
            }
        }

        return canModify;
    }

    @Override
    protected boolean canDeleteRow() {
        // Example: progress "CN" passes this check, while "CK" or a suspended "PG" note returns
        // false.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // Deletion is allowed only in progress "PG" or "CN", and only if the note is neither
        // suspended nor cancelled.
        if (!(progress.equals("PG") || progress.equals("CN")) || suspended || cancelled) {
            return false;
        }

        return true;
    }

    @Override
    protected Object prepareData() throws Exception {
        entityClass = SalesPricingNote.class;

        // A note is identified by the pair UNIT_ID and SPN_NUM.
        keyColumns = new String[] { "UNIT_ID", "SPN_NUM" };

        // Detail rows are keyed by product class. Scope rows are keyed by the vender and vendee
        // pair, so the same pair cannot appear twice.
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_CLS_ID" });
        detailKeyColumns.put(scpDataSet, new String[] { "VENDER_ID", "VENDEE_ID" });

        // The slot order here must match the indexes read in prepared().
        RecordSet[] data = new RecordSet[8];

        // The eight lists are fetched here and loaded into the pick-list datasets by prepared,
        // with slot 3 also kept as prcPlcyRecords.
        data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        data[1] = SysCodeHelper.getRecordSet("SPN_PROG");
        data[2] = SysCodeHelper.getRecordSet("PRC_SCP");
        data[3] = SysCodeHelper.getRecordSet("PRC_PLCY");
        data[4] = SysCodeHelper.getRecordSet("PRC_RSN");
        data[5] = SysCodeHelper.getRecordSet("XP_TYPE");
        data[6] = SysUnitHierarchyHelper.getJoinedRecordSet();
        data[7] = SysCodeHelper.getRecordSet("EDITION");

        // Both parameters are pattern tables keyed by document type. The "SPN" entry is read with
        // null as the fallback, and BoolStr turns the result into a boolean.
        freezeAtWrong = BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("PRODUCT_CLASS_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
                                "SPN" }, null));
        masterComponents
        .put(spnNumField,
                BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "SPN" }, null)));
        // The formula is fetched once here and reused by prepared and the PROD_CLS_CODE validator.
        productClassFormula = DocProductClassColumnsExtender.getFormula("SPN");

        // A missing or non-numeric parameter leaves defaultFilterDays at -1, and the date filter
        // is then not pre-filled.
        try {
            defaultFilterDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }

        return data;
    }

    @Override
    protected void prepared(Object data) {
        RecordSet[] recordSets = (RecordSet[]) data;

        // Kept as records as well, because the default-policy rule reads the first CODE straight
        // from them.
        prcPlcyRecords = recordSets[3];

        // generalCodeSet receives the BOOLEAN list from slot 0. Each following line pairs one slot
        // with its pick-list dataset.
        DataSetHelper.loadFromRecordSet(generalCodeSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(progressSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(prcScpSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(prcPlcySet, recordSets[3]);
        DataSetHelper.loadFromRecordSet(prcRsnSet, recordSets[4]);
        DataSetHelper.loadFromRecordSet(xpTypeSet, recordSets[5]);
        DataSetHelper.loadFromRecordSet(unitHierSet, recordSets[6]);
        DataSetHelper.loadFromRecordSet(editionSet, recordSets[7]);

        // A blank first row with a null UNIT_HIER_ID lets the user pick "no hierarchy" from the
        // combo.
        unitHierSet.first();
        unitHierSet.insertRow(true);
        unitHierSet.setAssignedNull("UNIT_HIER_ID");
        unitHierSet.setString("UNIT_HIER_NAME", "");
        unitHierSet.post();

        // Both status labels start hidden, and showRowStatus shows them for a suspended or
        // cancelled note.
        suspendLabel.setVisible(false);
        cancelledLabel.setVisible(false);

        // Adds the formula's extra product-class columns to detailDataSet. The PROD_CLS_CODE
        // validator later fills or clears these columns.
        DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, null, null);

        productClassPanel.setFreezeAtWrong(freezeAtWrong);
    }

    @Override
    protected void initializeFilter(DataSet fd) {
        // Pre-fills an inclusive date range covering defaultFilterDays days that ends today.
        // Example: 7 moves back 6 days, so the range is today-6 through today. A value of 0 or
        // less leaves the filter untouched.
        if (defaultFilterDays > 0) {
            Calendar cal = Calendar.getInstance();
            String key = "DOC_DATE#TO_DATE";

            // Only filter columns that exist are set, because hasColumn returns null for a missing
            // name.
            if (fd.hasColumn(key) != null) {
                fd.setDate(key, new Date(cal.getTimeInMillis()));
            }
            key = "DOC_DATE#FROM_DATE";
            if (fd.hasColumn(key) != null) {
                // The calendar still holds today here, because TO_DATE above did not move it.
                cal.add(Calendar.DAY_OF_MONTH, -(defaultFilterDays - 1));
                fd.setDate(key, new Date(cal.getTimeInMillis()));
            }
        }
    }

    @Override
    protected void prepareReport() {
        VariantHolder errorMessage = new VariantHolder();
        // The print is registered with the server before the report runs. A refusal throws with
        // the server's message, and the report does not start.
        if (!DocPrintHelper.register("SPN", masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("SPN_NUM"), errorMessage)) {
            throw new RuntimeException((String) errorMessage.value);
        }
    }

    @Override
    protected Object buildReportDataSource(String reportName) {
        // The report property "detailIndex" is 1-based, and a non-numeric value throws
        // NumberFormatException.
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("SPN", reportName,
                "detailIndex")) - 1);
    }

    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow key) throws Exception {
        // Required fields are checked in this order, and each exception names the component to
        // focus. A note missing both scope and type reports the scope first.
        if (row.isNull("PRC_SCP")) {
            throw new ColumnRequiredException(row.getColumn("PRC_SCP"), prcScpCombo);
        }
        if (row.isNull("XP_TYPE")) {
            throw new ColumnRequiredException(row.getColumn("XP_TYPE"), xpTypeCombo);
        }
        if (row.isNull("RSV_UNIT")) {
            // The check reads RSV_UNIT, but the exception names RSV_UNIT_DESC, the column the
            // combo edits.
            throw new ColumnRequiredException(row.getColumn("RSV_UNIT_DESC"), rsvUnitCombo);
        }
        // HAND_ON is required only when a unit hierarchy is chosen. Without one it is always
        // forced to "F".
        if (!row.isNull("UNIT_HIER_ID")) {
            if (row.isNull("HAND_ON")) {
                throw new ColumnRequiredException(row.getColumn("HAND_ON_DESC"), handOnCombo);
            }
        } else {
            row.setString("HAND_ON", "F");
        }
    }

    @Override
    protected void afterInsert() {
        // A Ditto copy is pending. It fills the new row from the saved master row, skipping
        // calculated columns (calcType other than 0). SPN_NUM and the workflow fields were cleared
        // when the copy was taken.
        if (dittoRecord != null) {
            // masterLoading is on while copying, so the column listeners do not treat these values
            // as user edits. One effect is that the scope rows are not wiped by the PRC_SCP or
            // UNIT_HIER_ID change listeners.
            masterLoading = true;
            try {
                // The copy is made by column index and column name. This relies on dittoRecord
                // having a field for every master column, because it was built from
                // masterDataSet's own metadata.
                for (int i = 0; i < masterDataSet.getColumnCount(); i++) {
                    if (masterDataSet.getColumn(i).getCalcType() == 0) {
                        Variant value = new Variant();
                        DataSetHelper.loadValueFromField(0, value,
                                dittoRecord.getField(masterDataSet.getColumn(i).getColumnName()));
                        masterDataSet.setVariant(i, value);
                    }
                }
            } finally {
                masterLoading = false;
            }
        }

        if (dittoDetailRecords != null) {
            // The loading flag makes the scope listeners skip lookups and accept the copied IDs
            // and numbers as they are.
            detailLoadings.put(detailDataSet, true);
            try {
                for (int i = 0; i < dittoDetailRecords.recordCount(); i++) {
                    // Each saved detail row gets its own inserted row, filled with every
                    // non-calculated column and posted before the next one.
                    detailDataSet.insertRow(false);
                    for (int j = 0; j < detailDataSet.getColumnCount(); j++) {
                        if (detailDataSet.getColumn(j).getCalcType() == 0) {
                            Variant value = new Variant();
                            DataSetHelper.loadValueFromField(0, value,
                                    dittoDetailRecords.getRecord(i).getField(
                                            detailDataSet.getColumn(j).getColumnName()));
                            detailDataSet.setVariant(j, value);
                        }
                    }
                    detailDataSet.post();
                }
            } finally {
                detailLoadings.put(detailDataSet, false);
            }
        }

        if (dittoScpRecords != null) {
            detailLoadings.put(scpDataSet, true);
            try {
                for (int i = 0; i < dittoScpRecords.recordCount(); i++) {
                    // Scope rows are copied the same way. Their VENDER_ID and VENDEE_ID come
                    // straight from the saved rows.
                    scpDataSet.insertRow(false);
                    for (int j = 0; j < scpDataSet.getColumnCount(); j++) {
                        if (scpDataSet.getColumn(j).getCalcType() == 0) {
                            Variant value = new Variant();
                            DataSetHelper.loadValueFromField(0, value,
                                    dittoScpRecords.getRecord(i).getField(
                                            scpDataSet.getColumn(j).getColumnName()));
                            scpDataSet.setVariant(j, value);
                        }
                    }
                    scpDataSet.post();
                }
            } finally {
                detailLoadings.put(scpDataSet, false);
            }
        }

        // Cleared in every case, so a later plain New starts empty.
        dittoRecord = null;
        dittoDetailRecords = null;
        dittoScpRecords = null;
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // After the base links the price grid, the scope dataset is registered with its new,
        // batch, delete and clear actions and its row count label. The base frame can then handle
        // it like the other detail grid.
        detailDataSets.add(scpDataSet);
        detailNewActions.put(scpDataSet, scpNewAction);
        detailBatchActions.put(scpDataSet, scpBatchAction);
        detailDeleteActions.put(scpDataSet, scpDeleteAction);
        detailClearActions.put(scpDataSet, scpClearAction);
        detailRowCountLabels.put(scpDataSet, rowCountValueLabel);
    }

    @Override
    protected void detailBatch() {
        RecordSet productClassRecords;

        // A null result from the picker means the user cancelled, and the grid is left unchanged.
        if ((productClassRecords = ProductClassSelectDialog.select(this, null, true, false)) != null) {
            // A blank new row left in the grid is dropped, not posted, so it cannot fail
            // PROD_CLS_CODE validation. Any other edit is posted before the batch rows are added.
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_CLS_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }

            for (int i = 0; i < productClassRecords.recordCount(); i++) {
                // currentProductRecord lets the PROD_CLS_CODE validator reuse this record instead
                // of looking the code up again.
                currentProductRecord = productClassRecords.getRecord(i);

                detailDataSet.insertRow(false);
                // PROD_CLS_ID is set before the code. Setting the code then runs the validator,
                // which finds currentProductRecord matching this code and skips the server lookup.
                detailDataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField(
                        "PROD_CLS_ID").getNumber());
                detailDataSet.setString("PROD_CLS_CODE", currentProductRecord.getField(
                        "PROD_CLS_CODE").getString());
                // The default price policy is the first PRC_PLCY code, or "D" if there are none.
                // The same rule appears in validateDetail and in the rate and final-price
                // listeners.
                if (prcPlcyRecords.recordCount() > 0) {
                    detailDataSet.setString("PRC_PLCY", prcPlcyRecords.getRecord(0).getField(
                            "CODE").getString());
                } else {
                    detailDataSet.setString("PRC_PLCY", "D");
                }
                detailDataSet.post();
            }
        }
    }

    @Override
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow key) throws Exception {
        if (dataSet == detailDataSet) {
            // A line without a product class code is rejected, and detailTable gets the focus.
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), detailTable);
            }

            if (row.isNull("PRC_PLCY")) {
                if (prcPlcyRecords.recordCount() > 0) {
                    row.setString("PRC_PLCY", prcPlcyRecords.getRecord(0).getField("CODE").getString());
                } else {
                    row.setString("PRC_PLCY", "D");
                }
            }

            // A unit price is required under every policy.
            if (row.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), detailTable);
            }

            // Under policy "D", the discount rate defaults to 1, the final price is required, and
            // recalcAmounts then derives the rate from final / unit. Any other policy clears both.
            if (row.getString("PRC_PLCY").equals("D")) {
                if (row.isNull("DISC_RATE")) {
                    row.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                }

                if (row.isNull("FNL_PRICE")) {
                    throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), detailTable);
                } else {
                    recalcAmounts(row.getColumn("FNL_PRICE"));
                }
            } else {
                if (!row.isNull("DISC_RATE")) {
                    row.setAssignedNull("DISC_RATE");
                }

                if (!row.isNull("FNL_PRICE")) {
                    row.setAssignedNull("FNL_PRICE");
                }
            }

            // A line saved without a special-offer flag gets "F".
            if (row.isNull("SPEC_OFR")) {
                row.setString("SPEC_OFR", "F");
            }

            // The shared price check runs last, after the policy rules above have settled the rate
            // and the final price.
            DocChecker.validatePrice(row, null);
        } else if (dataSet == scpDataSet) {
            // Without a unit hierarchy, the vender is the current owner. With one, the user must
            // pick it.
            if (row.isNull("VENDER_ID")) {
                // An empty UNIT_HIER_ID string means no hierarchy. For example, a row saved with
                // no vender under a note without a hierarchy gets the owner's ID.
                if (masterDataSet.getString("UNIT_HIER_ID").length() == 0) {
                    row.setBigDecimal("VENDER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                } else {
                    throw new ColumnRequiredException(row.getColumn("VENDER_NUM"), scpTable);
                }
            }

            if (row.isNull("VENDEE_ID")) {
                // Under scope "D" the vendee is the global ID. Under other scopes it must be
                // entered.
                if (masterDataSet.getString("PRC_SCP").equals("D")) {
                    row.setBigDecimal("VENDEE_ID", Global.GLOBAL_ID);
                } else {
                    throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"), scpTable);
                }
            }
        }
    }

    @Override
    protected void showRowStatus() {
        String prcScp = masterDataSet.getString("PRC_SCP");
        String hierId = masterDataSet.getString("UNIT_HIER_ID");

        // Vender columns are shown only when a hierarchy is set, and vendee columns only under
        // scope "U". Example: scope "D" without a hierarchy hides both pairs and also disables the
        // scope tab.
        boolean venderColumnsVisible = hierId.length() > 0;
        boolean vendeeColumnsVisible = prcScp.equals("U");

        // The table is rebound only when visibility actually changes, because rebinding is what
        // makes JdbTable rebuild its columns.
        if (scpDataSet.getColumn("VENDER_NUM").getVisible() != (venderColumnsVisible ? 1 : 0)
                || scpDataSet.getColumn("VENDEE_NUM").getVisible() != (vendeeColumnsVisible ? 1 : 0)) {
            scpDataSet.getColumn("VENDER_NUM").setVisible(venderColumnsVisible ? 1 : 0);
            scpDataSet.getColumn("VENDER_NAME").setVisible(venderColumnsVisible ? 1 : 0);
            scpDataSet.getColumn("VENDEE_NUM").setVisible(vendeeColumnsVisible ? 1 : 0);
            scpDataSet.getColumn("VENDEE_NAME").setVisible(vendeeColumnsVisible ? 1 : 0);

            scpTable.setDataSet(null);
            scpTable.setDataSet(scpDataSet);
        }

        int scpPageIndex = detailPane.indexOfComponent(scpPanel);

        // The scope tab is usable under scope "U" or when a hierarchy is set. If it is disabled
        // while selected, the first tab is selected instead.
        detailPane.setEnabledAt(scpPageIndex, prcScp.equals("U") || hierId.length() > 0);

        if (!detailPane.isEnabledAt(scpPageIndex) && detailPane.getSelectedIndex() == scpPageIndex) {
            detailPane.setSelectedIndex(0);
        }

        // RSV_UNIT is editable only under scope "D". The scope combo needs update access, the
        // insert right and the global add right.
        rsvUnitCombo.setEnabled(masterDataSet.isEnableUpdate() && prcScp.equals("D"));
        prcScpCombo.setEnabled(masterDataSet.isEnableUpdate() && canInsert && globalAddAllowed);

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // The red labels follow the current note's flags, even when several notes are selected.
        suspendLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);

        // All flags start false, so a note with unsaved edits ends with every workflow action
        // disabled.
        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canCheck = false;
        boolean canUncheck = false;
        boolean canSuspend = false;
        boolean canResume = false;
        boolean canAbolish = false;
        boolean canExecute = false;

        VariantHolder msg = new VariantHolder();

        // Workflow actions are computed only when there are no unsaved edits. Otherwise they all
        // stay off, and only the edit-time combos are adjusted.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                // With several notes selected, an action is enabled only if it is allowed for
                // every one of them. The loop ANDs each flag row by row, with events off and the
                // cursor restored in finally.
                boolean ccLoadingMaster = masterLoading;

                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                // The display position is saved so that the finally block can put the cursor back
                // after checking each selected row.
                int ccRow = masterDataSet.getRow();

                try {
                    int[] selected = listTable.getSelectedRows();

                    canConfirm = true;
                    canRedo = true;
                    canCheck = true;
                    canUncheck = true;
                    canSuspend = true;
                    canResume = true;
                    canAbolish = true;
                    canExecute = true;

                    for (int i : selected) {
                        masterDataSet.goToRow(i);

                        String prog = masterDataSet.getString("PROGRESS");
                        boolean susp = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        boolean canc = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

                        canConfirm = canConfirm && prog.equals("PG") && !susp && !canc
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_CONFIRM",
                                        Global.UNKNOWN_ID, msg);
                        canRedo = canRedo && prog.equals("CN") && !susp && !canc
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_REDO",
                                        Global.UNKNOWN_ID, msg);
                        canCheck = canCheck && prog.equals("CN") && !susp && !canc
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_CHECK",
                                        Global.UNKNOWN_ID, msg);
                        canUncheck = canUncheck && prog.equals("CK") && !susp && !canc
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_UNCHECK",
                                        Global.UNKNOWN_ID, msg);
                        // Suspend is allowed at any progress except "EX".
                        canSuspend = canSuspend && !susp && !canc && !prog.equals("EX")
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_SUSPEND",
                                        Global.UNKNOWN_ID, msg);
                        canResume = canResume && susp && !canc
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_RESUME",
                                        Global.UNKNOWN_ID, msg);
                        // Abolish is allowed only before execution, at progress "PG", "CN" or
                        // "CK".
                        canAbolish = canAbolish
                                && !susp
                                && !canc
                                && (prog.equals("PG") || prog.equals("CN") || prog.equals("CK"))
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_ABOLISH",
                                        Global.UNKNOWN_ID, msg);
                        canExecute = canExecute && prog.equals("CK") && !susp && !canc
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_EXECUTE",
                                        Global.UNKNOWN_ID, msg);
                    }
                } finally {
                    masterDataSet.goToRow(ccRow);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = ccLoadingMaster;
                }
            } else {
                // A single note follows the same rules as each row in the loop above, but reads
                // the values taken from the current row before the branch.
                canConfirm = progress.equals("PG")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_CONFIRM",
                                Global.UNKNOWN_ID, msg);
                canRedo = progress.equals("CN")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_REDO",
                                Global.UNKNOWN_ID, msg);
                canCheck = progress.equals("CN")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_CHECK",
                                Global.UNKNOWN_ID, msg);
                canUncheck = progress.equals("CK")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_UNCHECK",
                                Global.UNKNOWN_ID, msg);
                canSuspend = !suspended
                        && !cancelled
                        && !progress.equals("EX")
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_SUSPEND",
                                Global.UNKNOWN_ID, msg);
                canResume = suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_RESUME",
                                Global.UNKNOWN_ID, msg);
                canAbolish = !suspended
                        && !cancelled
                        && (progress.equals("PG") || progress.equals("CN") || progress
                                .equals("CK"))
                                && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_ABOLISH",
                                        Global.UNKNOWN_ID, msg);
                canExecute = progress.equals("CK")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_EXECUTE",
                                Global.UNKNOWN_ID, msg);
            }
        } else {
            // While editing, HAND_ON can be chosen only when a hierarchy is set, and RSV_UNIT is
            // locked under scope "U".
            if (masterDataSet.isNull("UNIT_HIER_ID")) {
                handOnCombo.setEnabled(false);
            } else {
                handOnCombo.setEnabled(true);
            }

            if (masterDataSet.getString("PRC_SCP").equals("U")) {
                rsvUnitCombo.setEnabled(false);
            } else {
                rsvUnitCombo.setEnabled(true);
            }
        }

        confirmAction.setEnabled(!canConfirm);
        confirmAction.setEnabled(canConfirm);
        redoAction.setEnabled(!canRedo);
        redoAction.setEnabled(canRedo);
        checkAction.setEnabled(!canCheck);
        checkAction.setEnabled(canCheck);
        uncheckAction.setEnabled(!canUncheck);
        uncheckAction.setEnabled(canUncheck);
        suspendAction.setEnabled(!canSuspend);
        suspendAction.setEnabled(canSuspend);
        resumeAction.setEnabled(!canResume);
        resumeAction.setEnabled(canResume);
        abolishAction.setEnabled(!canAbolish);
        abolishAction.setEnabled(canAbolish);
        executeAction.setEnabled(!canExecute);
        executeAction.setEnabled(canExecute);
    }

    @Override
    protected void prepareConditions() {
        // Attaches a picker to the operator, checker and executor number conditions. All three
        // open the same owner personnel dialog.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM", "CHKR_NUM",
        "EXTR_NUM" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem condition, VariantHolder<Object> condValue) {
                Object value = null;
                String name = condition.name;

                // The dialog lists personnel of the current owner taken from the consumer
                // environment.
                BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                RecordSet records;

                if (name.equals("OPR_NUM") || name.equals("CHKR_NUM") || name.equals("EXTR_NUM")) {
                    if ((records = SysOwnerPersonnelSelectDialog.select(SalesPricingNoteFrame.this,
                            ownerId, "US", null, true, true)) != null) {
                        int c = records.recordCount();

                        // More than one person picked yields a String[] condition value, and a
                        // single pick yields a String. Cancelling the dialog leaves the condition
                        // unchanged and returns false.
                        if (c > 1) {
                            String[] s = new String[c];

                            for (int i = 0; i < c; i++) {
                                s[i] = records.getRecord(i).getField("PRSNL_NUM").getString();
                            }

                            value = s;
                        } else {
                            value = records.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }
                if (value != null) {
                    condValue.value = value;
                }

                // True tells the caller a value was picked. False leaves the condition as it was.
                return value != null ? true : false;
            }
        });
    }

    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(DataSet dataSet) {
            // New notes always belong to the current owner.
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            // Defaults for a new note. XP_TYPE is the first code, or "SP" if there is none.
            // PRC_SCP is "U" for users without the global add right, otherwise the first code, or
            // "D" when the code list is empty. RSV_UNIT is "T".
            if (xpTypeSet.isEmpty()) {
                dataSet.setString("XP_TYPE", "SP");
            } else {
                // first() moves xpTypeSet's own cursor so that CODE is read from its first row.
                // prcScpSet is handled the same way below.
                xpTypeSet.first();
                dataSet.setString("XP_TYPE", xpTypeSet.getString("CODE"));
            }
            if (prcScpSet.isEmpty()) {
                dataSet.setString("PRC_SCP", "D");
            } else {
                if (!globalAddAllowed) {
                    dataSet.setString("PRC_SCP", "U");
                } else {
                    prcScpSet.first();
                    dataSet.setString("PRC_SCP", prcScpSet.getString("CODE"));
                }
            }
            dataSet.setString("RSV_UNIT", "T");
        }
    }

    private class MasterDataSetPrcScpColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant value) {
            // Changing the scope always discards every scope row, because the vender and vendee
            // rules depend on it.
            scpDataSet.deleteAllRows();
            // Scope "U" forces RSV_UNIT to "T". showRowStatus also disables its combo under "U".
            if (value.getString().equals("U")) {
                // Under scope "U", RSV_UNIT is set back to "T" whatever it held before.
                dataSet.setString("RSV_UNIT", "T");
            }
            // Refreshing the status re-applies column visibility, tab state and combo states for
            // the new scope.
            showRowStatus();
        }
    }

    private class MasterDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant value) {
            // Changing the hierarchy discards every scope row. Clearing the hierarchy resets
            // HAND_ON to "F", which matches validateMaster.
            scpDataSet.deleteAllRows();
            if (value.isNull() || value.getString().length() == 0) {
                dataSet.setString("HAND_ON", "F");
            }
            // The status is refreshed so the vender columns and the scope tab follow the new
            // hierarchy.
            showRowStatus();
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // Tax rate may not exceed 1.
            if (value.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("PPN_DTL.TAX_RATE"),
                        BigDecimal.ONE.toString()));
            }
        }
    }

    private class DetailDataSetPrcPlcyColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column col, Variant value) {
            // Any policy other than "D" clears the rate and final price.
            if (!value.toString().equals("D")) {
                dataSet.setAssignedNull("DISC_RATE");
                dataSet.setAssignedNull("FNL_PRICE");
            }
        }
    }

    private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column col, Variant value) {
            // A line with no policy yet gets the default policy before the rule below is applied.
            if (dataSet.isNull("PRC_PLCY")) {
                if (prcPlcyRecords.recordCount() > 0) {
                    dataSet.setString("PRC_PLCY", prcPlcyRecords.getRecord(0).getField("CODE").getString());
                } else {
                    dataSet.setString("PRC_PLCY", "D");
                }
            }
            if (dataSet.getString("PRC_PLCY").equals("D")) {
                // Example: a rate of 0.9 on a unit price of 200 gives a final price of 180.0000.
                recalcAmounts(col);
            }
        }

        @Override
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // Discount rate may not exceed 1.
            if (!value.isNull() && value.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("SPN_DTL.DISC_RATE"),
                        BigDecimal.ONE.toString()));
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column col, Variant value) {
            // Unlike the rate and final-price listeners, this one does not check the policy.
            // recalcAmounts itself clears the rate and final price under policy "R".
            recalcAmounts(col);
        }
    }

    private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // The final price may not exceed the unit price. When the unit price is null, there is
            // no limit.
            if (!dataSet.isNull("UNIT_PRICE") && !value.isNull()
                    && value.getBigDecimal().compareTo(dataSet.getBigDecimal("UNIT_PRICE")) > 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("SPN_DTL.FNL_PRICE"),
                        DataModel.getDefault().getCaption("SPN_DTL.UNIT_PRICE")));
            }
        }

        @Override
        public void changed(DataSet dataSet, Column col, Variant value) {
            if (dataSet.isNull("PRC_PLCY")) {
                if (prcPlcyRecords.recordCount() > 0) {
                    dataSet.setString("PRC_PLCY", prcPlcyRecords.getRecord(0).getField("CODE").getString());
                } else {
                    dataSet.setString("PRC_PLCY", "D");
                }
            }
            if (dataSet.getString("PRC_PLCY").equals("D")) {
                // Example: a final price of 80 on a unit price of 100 sets the rate to 0.8000.
                recalcAmounts(col);
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            // An empty code clears the product fields, the extended columns and EDITION.
            String prodClsCode = value.getString();

            if (prodClsCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");

                // The extra formula columns are cleared together with the product fields, so no
                // values from the previous product remain.
                DocProductClassColumnsExtender.clearExtendedColumnValues(productClassFormula,
                        (StorageDataSet) dataSet);

                dataSet.setAssignedNull("EDITION");
            } else {
                VariantHolder errorMessage = new VariantHolder();

                // The lookup is skipped when the record was already fetched by the picker or the
                // batch insert for this same code. The code is then normalised to the server's
                // spelling.
                if (currentProductRecord == null
                        || !currentProductRecord.getField("PROD_CLS_CODE").getString().equals(
                                prodClsCode)) {
                    VariantHolder productClassRecords = new VariantHolder();

                    // The holder starts with a two-slot array. The helper fills the first slot
                    // with the product class records.
                    productClassRecords.value = new TransientRecordSet[] { new TransientRecordSet(), null };
                    if (!ProductClassHelper.get(prodClsCode, true, SalesPricingNoteFrame.this,
                            productClassRecords, errorMessage)) {
                        // Throwing from validate rejects the entered code and shows the lookup's
                        // message.
                        throw new Exception((String) errorMessage.value);
                    }

                    // The first record returned becomes the product for this line.
                    currentProductRecord = ((RecordSet[]) productClassRecords.value)[0].getRecord(0);
                    value.setString(currentProductRecord.getField("PROD_CLS_CODE").getString());
                }

                BigDecimal vendeeId = null;

                // With a hierarchy set, the price lookup runs only if a scope row exists; the
                // first row's vendee is used. Without a hierarchy it runs for the current owner.
                // The lookup passes the owner and the global ID, whatever vendee was chosen.
                if (!masterDataSet.isNull("UNIT_HIER_ID")) {
                    if (scpDataSet.rowCount() > 0) {
                        scpDataSet.first();
                        vendeeId = scpDataSet.getBigDecimal("VENDEE_ID");
                    }
                } else {
                    vendeeId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                }

                if (vendeeId != null) {
                    SalesPrice proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);
                    BigDecimal prodClsId = currentProductRecord.getField("PROD_CLS_ID").getNumber();
                    VariantHolder priceValue = new VariantHolder();

                    // A failed price lookup is ignored and the list price is used instead.
                    if (proxy.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                            Global.GLOBAL_ID, masterDataSet.getString("XP_TYPE"), "", prodClsId,
                            priceValue, errorMessage)) {
                        // A successful lookup stores the final price in the record's WS_UNIT_PRICE
                        // field, and the unit price below then prefers it.
                        currentProductRecord.getField("WS_UNIT_PRICE").setNumber(
                                ((PriceValue) priceValue.value).finalPrice);
                    }
                }

                dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField("PROD_CLS_ID").getNumber());
                dataSet.setString("PROD_CLS_CODE", currentProductRecord.getField("PROD_CLS_CODE").getString());
                dataSet.setString("PROD_NAME", currentProductRecord.getField("PROD_NAME").getString());

                // The extra columns are filled from the same product record, following
                // productClassFormula.
                DocProductClassColumnsExtender.fillInExtendedColumnValues(productClassFormula,
                        (StorageDataSet) dataSet, currentProductRecord);

                dataSet.setString("EDITION", currentProductRecord.getField("EDITION").getString());
                dataSet.setBigDecimal("LST_PRICE", currentProductRecord.getField("LST_PRICE")
                        .getNumber());
                // The unit price is the looked-up price, or else the list price, or else 1. The
                // discount rate starts at 1, so the final price equals the unit price.
                dataSet.setBigDecimal("UNIT_PRICE", currentProductRecord.getField("WS_UNIT_PRICE").isNull()
                        ? currentProductRecord.getField("LST_PRICE").isNull() ? null
                                : currentProductRecord.getField("LST_PRICE").getNumber()
                                        : currentProductRecord.getField("WS_UNIT_PRICE").getNumber());

                // Example: with no looked-up price and a list price of 50, the line gets a unit
                // price of 50, a rate of 1 and a final price of 50. With neither price, all three
                // become 1.
                if (dataSet.isNull("UNIT_PRICE")) {
                    dataSet.setBigDecimal("UNIT_PRICE", new BigDecimal(1));
                }
                dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
                dataSet.setBigDecimal("FNL_PRICE", dataSet.getBigDecimal("UNIT_PRICE")
                        .multiply(dataSet.getBigDecimal("DISC_RATE")));

                dataSet.setString("SPEC_OFR", "F");

                // Cleared so that the next code entry performs its own lookup.
                currentProductRecord = null;
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
    ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = ProductClassSelectDialog.select(SalesPricingNoteFrame.this, null, false, false)) != null) {
                // The chosen record is kept so that the change validator does not fetch it again.
                currentProductRecord = records.getRecord(0);

                // The returned string goes into PROD_CLS_CODE and then through the change
                // listener's validate. A null return leaves the cell unchanged.
                Variant value = new Variant(Variant.STRING);

                value.setString(currentProductRecord.getField("PROD_CLS_CODE").getString());

                return value;
            }

            return null;
        }
    }

    private class DetailAssisInputCheckItemListener implements ItemListener {
        public DetailAssisInputCheckItemListener() {
            super();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // The panel's visibility follows the checkbox state directly.
            productClassPanel.setVisible(assistInputCheck.isSelected());
        }
    }

    /**
     * Calls confirm. showRowStatus enables it only for notes at progress "PG" that are neither
     * suspended nor cancelled, and only for users holding SALES_PRICING_NOTE_CONFIRM.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(confirmAction);
        }
    }

    /**
     * Calls redo. It is enabled only for notes at progress "CN" that are neither suspended nor
     * cancelled, with the SALES_PRICING_NOTE_REDO right.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(redoAction);
        }
    }

    /**
     * Calls check. It is enabled under the same progress "CN" rule as redo, but with the
     * SALES_PRICING_NOTE_CHECK right.
     */
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(checkAction);
        }
    }

    /**
     * Calls uncheck. It is enabled only for notes at progress "CK" that are neither suspended nor
     * cancelled, with the SALES_PRICING_NOTE_UNCHECK right.
     */
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(uncheckAction);
        }
    }

    /**
     * Calls suspend. It is enabled for any note that is not suspended, not cancelled and not at
     * progress "EX", with the SALES_PRICING_NOTE_SUSPEND right.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(suspendAction);
        }
    }

    /**
     * Calls resume. It is enabled only for suspended notes that are not cancelled, with the
     * SALES_PRICING_NOTE_RESUME right.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(resumeAction);
        }
    }

    /**
     * Calls abolish after a confirmation prompt. It is enabled only for notes at "PG", "CN" or
     * "CK" that are neither suspended nor cancelled.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // yes/no question; anything but "yes" cancels
            if (JOptionPane.showConfirmDialog(SalesPricingNoteFrame.this, MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                    DataModel.getDefault().getCaption("SPN")), SalesPricingNoteFrame.this.getTitle(),
                    0, 3) != 0) {
                return;
            }

            invokeNoteMethod(abolishAction);
        }
    }

    /**
     * Calls execute. It is enabled only for notes at progress "CK" that are neither suspended nor
     * cancelled, with the SALES_PRICING_NOTE_EXECUTE right.
     */
    private class ExecuteAction extends AbstractAction {
        ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            invokeNoteMethod(executeAction);
        }
    }

    /**
     * Starts a new note pre-filled from the current one. showStatus enables it only when New is
     * enabled and the list has a row.
     */
    private class DittoAction extends AbstractAction {
        DittoAction() {
            super(DataModel.getDefault().getCaption("DITTO"), null);
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Snapshot of the current master row's values, taken before any field is cleared.
            DataRow dr = new DataRow(masterDataSet);

            masterDataSet.getDataRow(dr);

            RecordFormat rf = new RecordFormat("@");

            // The record format is built from masterDataSet's metadata, so dittoRecord has a field
            // for every master column.
            DataSetHelper.saveMetaToRecordFormat(masterDataSet, rf);
            dittoRecord = new Record(rf);
            DataSetHelper.saveRowToRecord(dr, dittoRecord);

            // The document number, date, checker, executor and status fields are cleared, so the
            // copy starts as a fresh draft.
            dittoRecord.getField("SPN_NUM").clear();
            dittoRecord.getField("DOC_DATE").clear();
            dittoRecord.getField("CHKR_ID").clear();
            dittoRecord.getField("CHKR_NUM").clear();
            dittoRecord.getField("CHKR_NAME").clear();
            dittoRecord.getField("CHK_TIME").clear();
            dittoRecord.getField("EXTR_ID").clear();
            dittoRecord.getField("EXTR_NUM").clear();
            dittoRecord.getField("EXTR_NAME").clear();
            dittoRecord.getField("EXEC_TIME").clear();
            dittoRecord.getField("EFFECTIVE").clear();
            dittoRecord.getField("PROGRESS").clear();
            dittoRecord.getField("SUSPENDED").clear();
            dittoRecord.getField("CANCELLED").clear();

            // Only grids with rows are saved. An empty grid leaves its field null, and afterInsert
            // then skips it.
            if (detailDataSet != null && !detailDataSet.isEmpty()) {
                dittoDetailRecords = new RecordSet();
                DataSetHelper.saveToRecordSet(detailDataSet, dittoDetailRecords, true, null);
            }

            if (scpDataSet != null && !scpDataSet.isEmpty()) {
                dittoScpRecords = new RecordSet();
                DataSetHelper.saveToRecordSet(scpDataSet, dittoScpRecords, true, null);
            }

            // Triggers the normal insert, whose afterInsert consumes the saved copy.
            newButton.doClick();
        }
    }

    private class ScpNewAction extends AbstractAction {
        ScpNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                // The icon is loaded only outside design time. The caption is reused as the
                // tooltip.
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            try {
                scpDataSet.insertRow(false);
            } catch (DataSetException e) {
                // An insert failure goes to the registered dataset exception listeners, with the
                // scope grid as the component. It is rethrown only when no listeners are
                // registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(scpDataSet, scpTable, e));
                } else {
                    throw e;
                }
            }
        }
    }

    private class ScpBatchAction extends AbstractAction {
        ScpBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            try {
                // Scope "D" or "U", with or without a hierarchy, selects one of the branches
                // below. Each branch except "D" without a hierarchy opens a picker and adds one
                // scope row per chosen unit.
                String prcScp = masterDataSet.getString("PRC_SCP");
                String hierId = masterDataSet.getString("UNIT_HIER_ID");
                BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

                RecordSet selectedRecords;

                // Under scope "D" with no hierarchy, batch entry does nothing, because there is
                // nothing to choose.
                if (prcScp.equals("D") && hierId.length() == 0) {
                    return;
                } else {
                    // A blank new row is dropped, not posted, so it cannot fail the required-ID
                    // checks.
                    if (scpDataSet.isEditingNewRow() && scpDataSet.isNull("VENDER_ID")
                            && scpDataSet.isNull("VENDEE_ID")) {
                        scpDataSet.cancel();
                    } else {
                        scpDataSet.post();
                    }

                    if (prcScp.equals("D") && hierId.length() > 0) {
                        // Scope "D" with a hierarchy: the user picks vender units from the
                        // hierarchy, and every row gets the global vendee.
                        if ((selectedRecords = SysHierarchyUnitSelectDialog.select(
                                SalesPricingNoteFrame.this, ownerId, hierId,
                                new String[] { "VE" }, new String[] { "VE" }, true, null, false,
                                new String[] { "VE" })) != null) {
                            for (int i = 0; i < selectedRecords.recordCount(); i++) {
                                // The picked record is stored before VENDER_NUM is set. The
                                // validator then matches its UNIT_NUM, skips the server lookup and
                                // still checks the add right.
                                currentVenderRecord = selectedRecords.getRecord(i);

                                scpDataSet.insertRow(false);
                                // Setting VENDER_NUM runs its validator, which looks up the unit
                                // and fills VENDER_ID and VENDER_NAME.
                                scpDataSet.setString("VENDER_NUM", currentVenderRecord.getField(
                                        "UNIT_NUM").getString());
                                scpDataSet.setBigDecimal("VENDEE_ID", Global.GLOBAL_ID);
                                scpDataSet.post();
                            }
                        } else {
                            return;
                        }
                    } else if (prcScp.equals("U") && hierId.length() == 0) {
                        // Scope "U" without a hierarchy: the user picks vendee units of the
                        // current owner, and the owner is the vender on every row.
                        if ((selectedRecords = SysOwnerUnitSelectDialog.select(
                                SalesPricingNoteFrame.this, ownerId, "VE", null, true, true,
                                "SALES_PRICING_NOTE_ADD")) != null) {
                            for (int i = 0; i < selectedRecords.recordCount(); i++) {
                                // VENDER_ID is set before VENDEE_NUM, so the vendee validator
                                // looks the unit up under the current owner.
                                currentVendeeRecord = selectedRecords.getRecord(i);

                                scpDataSet.insertRow(false);
                                scpDataSet.setBigDecimal("VENDER_ID", ownerId);
                                scpDataSet.setString("VENDEE_NUM", currentVendeeRecord.getField(
                                        "UNIT_NUM").getString());
                                scpDataSet.post();
                            }
                        } else {
                            return;
                        }
                    } else if (prcScp.equals("U") && hierId.length() > 0) {
                        if ((selectedRecords = SysHierarchyUnitSelectDialog.select(
                                SalesPricingNoteFrame.this, ownerId, hierId,
                                new String[] { "VE" }, new String[] { "VE" }, true,
                                "SALES_PRICING_NOTE_ADD", false, new String[] { "VE" })) != null) {
                            // Scope "U" with a hierarchy: the vender of each chosen vendee is
                            // found from the hierarchy, using the vendee's OWNER_ID.
                            SysUnitHierarchy proxy = new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession()).newStub(SysUnitHierarchy.class);
                            VariantHolder result = new VariantHolder();

                            result.value = new TransientRecordSet();

                            VariantHolder message = new VariantHolder();

                            for (int i = 0; i < selectedRecords.recordCount(); i++) {
                                currentVendeeRecord = selectedRecords.getRecord(i);

                                try {
                                    // For each vendee, the vender is the hierarchy node found for
                                    // it. A failed lookup stops the batch, with earlier rows
                                    // already posted.
                                    if (!proxy.getNode(hierId, ownerId, currentVendeeRecord.getField(
                                            "OWNER_ID").getNumber(), new String[] { "VE" }, result,
                                            message)) {
                                        throw new Exception((String) message.value);
                                    }
                                } catch (Exception e) {
                                    // The failure is rewrapped as a DataSetException, so the outer
                                    // catch reports it through the dataset exception listeners.
                                    throw new DataSetException(e.getMessage());
                                }

                                // The first node returned becomes the vender, passed to the
                                // VENDER_NUM validator through currentVenderRecord.
                                currentVenderRecord = ((RecordSet) result.value).getRecord(0);

                                scpDataSet.insertRow(false);
                                scpDataSet.setString("VENDER_NUM", currentVenderRecord.getField(
                                        "UNIT_NUM").getString());
                                scpDataSet.setString("VENDEE_NUM", currentVendeeRecord.getField(
                                        "UNIT_NUM").getString());
                                scpDataSet.post();
                            }
                        } else {
                            return;
                        }
                    }
                }
            } catch (DataSetException e) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(scpDataSet, scpTable, e));
                } else {
                    throw e;
                }
            }
        }
    }

    private class ScpDeleteAction extends AbstractAction {
        ScpDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            if (scpTable.getSelectedRowCount() > 1) {
                int[] rows = scpTable.getSelectedRows();

                long[] internalRows = new long[rows.length];

                // All internal rows are collected first, because deleting a row shifts the display
                // positions of those after it.
                for (int i = 0; i < rows.length; i++) {
                    scpDataSet.goToRow(rows[i]);
                    internalRows[i] = scpDataSet.getInternalRow();
                }

                for (long i : internalRows) {
                    scpDataSet.goToInternalRow(i);
                    scpDataSet.deleteRow();
                }
            } else {
                // With one row or none selected, the current scope row is deleted.
                scpDataSet.deleteRow();
            }
        }
    }

    private class ScpClearAction extends AbstractAction {
        ScpClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Deletes every scope row of the current note at once.
            scpDataSet.deleteAllRows();
        }
    }

    private class ScpDataSetVenderNumColumnCustomEditListener implements
    ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            String hierId = masterDataSet.getString("UNIT_HIER_ID");

            if (hierId.length() == 0) {
                // Without a hierarchy no picker opens, because the validator makes the current
                // owner the vender anyway.
                return null;
            } else {
                RecordSet selectedRecords;

                // The hierarchy unit picker runs for the current owner and hierarchy. A null
                // result means the user cancelled, and the cell is left unchanged.
                if ((selectedRecords = SysHierarchyUnitSelectDialog.select(
                        SalesPricingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        hierId, new String[] { "VE" }, new String[] { "VE" }, false,
                        "SALES_PRICING_NOTE_ADD", false, new String[] { "VE" })) != null) {

                    Variant value = new Variant(Variant.STRING);

                    // An empty selection returns an empty string, which the validator turns into a
                    // cleared vender.
                    if (selectedRecords.recordCount() > 0) {
                        currentVenderRecord = selectedRecords.getRecord(0);
                        value.setString(currentVenderRecord.getField("UNIT_NUM").getString());
                    } else {
                        value.setString("");
                    }

                    return value;
                }
            }

            return null;
        }
    }

    private class ScpDataSetVendeeNumColumnCustomEditListener implements
    ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // A vender is set first, because the vendee picker lists units that belong to it.
            if (dataSet.isNull("VENDER_ID")) {
                dataSet.setBigDecimal("VENDER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            }

            RecordSet selectedRecords;

            // The picker lists "VE" units under the row's vender. A null result means the user
            // cancelled, and the cell is left unchanged.
            if ((selectedRecords = SysOwnerUnitSelectDialog.select(SalesPricingNoteFrame.this,
                    dataSet.getBigDecimal("VENDER_ID"), "VE", null, false, true,
                    "SALES_PRICING_NOTE_ADD")) != null) {
                currentVendeeRecord = selectedRecords.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(currentVendeeRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    private class ScpDataSetVenderNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) {
            // Skipped while a Ditto copy is being loaded, so the copied IDs are kept as they are.
            if (detailLoadings.get(scpDataSet)) {
                return;
            }

            String prcScp = masterDataSet.getString("PRC_SCP");
            String hierId = masterDataSet.getString("UNIT_HIER_ID");
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

            // Without a hierarchy, the vender is always the current owner, whatever number was
            // typed.
            if (hierId.length() == 0) {
                dataSet.setBigDecimal("VENDER_ID", ownerId);
            } else {
                String venderNum = value.getString();

                if (venderNum.length() == 0) {
                    // An empty number nulls the value and clears the vender's ID and name.
                    value.setNull(1);
                    dataSet.setAssignedNull("VENDER_ID");
                    dataSet.setAssignedNull("VENDER_NAME");
                } else if (venderNum.equals("*")) {
                    // The entry "*" selects the current owner, taking its name from the consumer
                    // environment.
                    dataSet.setBigDecimal("VENDER_ID", ownerId);
                    dataSet.setString("VENDER_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
                } else {
                    if (currentVenderRecord == null
                            || !currentVenderRecord.getField("UNIT_NUM").getString().equals(venderNum)) {
                        SysUnitHierarchy proxy = new RMIProxy(
                                Consumer.getDefaultConsumer().getSession()).newStub(SysUnitHierarchy.class);
                        VariantHolder result = new VariantHolder();

                        result.value = new TransientRecordSet();

                        VariantHolder message = new VariantHolder();

                        try {
                            // A typed number is resolved as a node of the note's hierarchy under
                            // the current owner.
                            if (!proxy.getNode(hierId, ownerId, venderNum,
                                    new String[] { "VE" }, result, message)) {
                                throw new Exception((String) message.value);
                            }

                            currentVenderRecord = ((RecordSet) result.value).getRecord(0);
                        } catch (Exception e) {
                            // A failed lookup rejects the typed number as a column error that
                            // carries the server message.
                            throw new DataAwareException(1004, e.getMessage(),
                                    column, null);
                        }
                    }

                    VariantHolder errorMessage = new VariantHolder();

                    // Users without the global add right must hold the add right for the chosen
                    // vender unit.
                    if (!globalAddAllowed && !SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_ADD",
                            currentVenderRecord.getField("UNIT_ID").getNumber(), errorMessage)) {
                        throw new DataAwareException(1004, (String) errorMessage.value, column, null);
                    }

                    dataSet.setBigDecimal("VENDER_ID", currentVenderRecord.getField("UNIT_ID").getNumber());
                    dataSet.setString("VENDER_NAME", currentVenderRecord.getField("UNIT_NAME").getString());

                    // Cleared so that the next vender entry does its own lookup.
                    currentVenderRecord = null;
                }
            }

            // Under scope "D" the vendee becomes the global ID. Otherwise changing the vender
            // clears the vendee number.
            if (prcScp.equals("D")) {
                dataSet.setBigDecimal("VENDEE_ID", Global.GLOBAL_ID);
            } else {
                dataSet.setAssignedNull("VENDEE_NUM");
            }
        }
    }

    private class ScpDataSetVendeeNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            // While a Ditto copy is loading, the copied vendee values are kept as they are.
            if (detailLoadings.get(scpDataSet)) {
                return;
            }

            String vendeeNum = value.getString();

            if (vendeeNum.length() == 0) {
                // An empty number nulls the value and clears the vendee's ID and name.
                value.setNull(1);
                dataSet.setAssignedNull("VENDEE_ID");
                dataSet.setAssignedNull("VENDEE_NAME");
            } else {
                // The vendee lookup is scoped to the vender, which defaults to the current owner.
                if (dataSet.isNull("VENDER_ID")) {
                    dataSet.setBigDecimal("VENDER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                }

                if (currentVendeeRecord == null
                        || !currentVendeeRecord.getField("UNIT_NUM").getString().equals(vendeeNum)) {
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        // The number is looked up with the row's VENDER_ID as the owner and "VE"
                        // as the unit argument. On success the value is rewritten to the server's
                        // UNIT_NUM.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("VENDER_ID"),
                                value.toString(), "VE", true, SalesPricingNoteFrame.this, result,
                                message)) {
                            throw new Exception((String) message.value);
                        }

                        currentVendeeRecord = ((RecordSet) result.value).getRecord(0);
                        value.setString(currentVendeeRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Any lookup failure rejects the entry as a column error with the server
                        // message.
                        throw new DataAwareException(1004, e.getMessage(), column, null);
                    }
                }

                VariantHolder errorMessage = new VariantHolder();

                // Users without the global add right must hold the add right for the chosen vendee
                // unit.
                if (!globalAddAllowed && !SysUserPaHelper.validate(null, "SALES_PRICING_NOTE_ADD",
                        currentVendeeRecord.getField("UNIT_ID").getNumber(), errorMessage)) {
                    throw new DataAwareException(1004, (String) errorMessage.value, column, null);
                }

                // The resolved unit's ID and name are copied into the row.
                dataSet.setBigDecimal("VENDEE_ID", currentVendeeRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("VENDEE_NAME", currentVendeeRecord.getField("UNIT_NAME").getString());

                // Cleared so that the next vendee entry does its own lookup.
                currentVendeeRecord = null;
            }
        }
    }
}
