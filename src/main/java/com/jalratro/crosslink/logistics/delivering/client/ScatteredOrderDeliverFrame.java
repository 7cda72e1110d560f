/*
 * Lists customer orders of one document type for a chosen warehouse and turns the selected rows
 * into generated documents through the ScatteredOrderDeliver service, printing a receipt and an
 * invoice for each if asked. prepareData fetches the lookup record sets and system parameters, and
 * prepared loads them into local data sets, applies the UI configuration and can preset the
 * warehouse from external options. A refresh first goes through beforeRefresh, which requires a
 * warehouse and a type and adds the warehouse condition, and then through listEntity, which asks
 * the server for rows. GenerateAction sends the selected document numbers to the service on the
 * shared worker, and its hook removes those rows and prints the results. optionSet, the cached
 * unitRecord and the report fields are state shared by the listeners, the actions and the two
 * print methods.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.ScatteredOrderDeliver;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryOrder;
import com.jalratro.crosslink.retail.order.intf.CustomerInvoice;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * This class can produce the following report:
 * <PRE>
 * &lt;PREFIX&gt;CRR
 * &lt;PREFIX&gt;CIV
 * </PRE>
 */
public class ScatteredOrderDeliverFrame extends SingleDataSetFrame {
	/**
	 * The print check boxes take these actions in initComponents. Field initialisers run before
	 * the constructor body, so both actions already exist when the boxes are built.
	 */
	private PrintCrrAction printCrrAction = new PrintCrrAction();
	private PrintCivAction printCivAction = new PrintCivAction();
	
	/**
	 * The bundle is named from this class's package plus ".Res". The frame title and the "DELIVER"
	 * word in the auto check box caption are read from it.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle(
			  ScatteredOrderDeliverFrame.class.getPackage().getName()
			+ ".Res");
	private JPanel footerFillPanel;
	private JdbLabel ttlValLabel;
	private JLabel ttlValCaption;
	private JdbLabel ttlQtyLabel;
	private JLabel ttlQtyCaption;
	private JdbButton findButton;
	private JdbTextField warehNumField;
	private JPanel warehNumPanel;
	private JLabel warehNumCaption;
	private JLabel warehNameCaption;
	private JdbTextField warehNameField;
	private JLabel docTypeCaption;
	private JdbComboBox docTypeCombo;

    /**
     * These lookup sets are created empty in initComponents and filled in prepared. The pick list
     * columns refer to them from the start, so descriptions appear once prepared has loaded them.
     */
    private StorageDataSet rccSet;
    private StorageDataSet progressSet;
    private StorageDataSet delivWaySet;
    private StorageDataSet docTypeSet;
    /**
     * optionSet holds the chosen warehouse number, id and name, the document type code and
     * description, and the two unique-id flags. beforeRefresh, listEntity, the generate worker and
     * the detail actions all read from it.
     */
    private StorageDataSet optionSet;
    private StorageDataSet exSysSet;
    /**
     * crrSet and crrDocSet are loaded for one receipt at a time in showCourierReceipt, and
     * crrDocSet is the data handed to the configured receipt report.
     */
    private StorageDataSet crrSet;
    private StorageDataSet crrDocSet;
    /**
     * civSet and detailSet are loaded for one invoice at a time in showCustomerInvoice. detailSet
     * receives the delivery order detail lines and is the data of the configured invoice report.
     */
    private StorageDataSet civSet;
    private StorageDataSet detailSet;
    private StorageDataSet boolSet;
    private StorageDataSet colorSet;
    private StorageDataSet specSet;
    private StorageDataSet editionSet;

    private JButton detailButton;
    private JLabel batchLabel;
    private JSpinner batchSpinner;
    private JButton selectButton;
    private JButton generateButton;
    private JCheckBox dispAfterGenCheck;
    private JCheckBox autoDelivCheck;
    private JLabel printLabel;
    private JCheckBox printCrrCheck;
    private JCheckBox printCivCheck;
    private JPanel fillerPanel;

    /**
     * Cache of one warehouse unit record. The custom edit dialog and the external warehouse preset
     * write it, and the warehouse validate method reads it and then sets it back to null.
     */
    private Record unitRecord;
    /**
     * Raw text of the UI parameter, read in prepareData and parsed in prepared. It starts as an
     * empty string, so prepared skips parsing until prepareData has replaced it.
     */
    private String uiConfig;
    /**
     * Number of days in the default document date filter; -1 means no default range is applied.
     */
    private int defaultDays;
    /**
     * Built in prepareData from the DOC_UID_ENABLED parameter. The document type listener looks up
     * the chosen type in it to set DOC_UID_REQD.
     */
    private PatternedCodeTable docUidTable;
    /**
     * Print choices from the UI parameter. prepared copies them into the two print check boxes, so
     * they only set the starting state of those boxes.
     */
    private boolean printCrrOnGenerate;
    private boolean printCivOnGenerate;
    /**
     * Set by checkPrivileges. showStatus enables generating and opening a detail only when it is
     * true.
     */
    private boolean hasPrivilege;

    /**
     * Starts with the privilege off, no default day range and both print choices off. prepared and
     * checkPrivileges replace these values later.
     */
    public ScatteredOrderDeliverFrame() {
    	uiConfig = "";
    	defaultDays = -1;
    	printCrrOnGenerate = false;
    	printCivOnGenerate = false;
    	
    	// The three actions are created before initComponents because the toolbar buttons built
    	// there call setAction with them.
    	detailAction = new DetailAction();
    	generateAction = new GenerateAction();
    	selectRowsAction = new SelectRowsAction();

    	hasPrivilege = false;
    	
        setBounds(0, 0, 720, 540);
        // A failure while building the components is only printed, and the constructor still packs
        // and returns the frame.
        try {
            initComponents();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        pack();
    }

    /**
     * The date range ends today and covers defaultDays days in total. For example, with 7 days on
     * the 10th, the range runs from the 4th to the 10th. It is left alone when the parameter is
     * missing or not positive (default -1).
     */
    protected void initializeFilter(DataSet dataSet) {
    	if (defaultDays > 0) {
    		Calendar cal = Calendar.getInstance();
    		
    		// Both date filter keys are checked with hasColumn, which gives null when the filter
    		// has no such column, so a filter without date columns is left unchanged.
    		String toKey = "DOC_DATE#TO_DATE";
    		
    		if (dataSet.hasColumn(toKey) != null) {
    			// The end date is the current moment turned into a java.sql.Date.
    			dataSet.setDate(toKey, new Date(cal.getTimeInMillis()));
    		}
    		
    		String fromKey = "DOC_DATE#FROM_DATE";
    		
    		if (dataSet.hasColumn(fromKey) != null) {
    			// The offset is one less than defaultDays because today is counted as the first
    			// day of the range.
    			cal.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
    			dataSet.setDate(fromKey, new Date(cal.getTimeInMillis()));
    		}
    	}
    }

    /**
     * The external option text must be a decimal warehouse id; non-numeric text throws
     * NumberFormatException. Null text gives null options, and prepared then skips the warehouse
     * preset.
     */
    protected HashMap<String, Object> buildExternalOptions(String textOptions) {
    	// Null text means no external options, and prepared then leaves the warehouse empty.
    	if (textOptions == null) {
    		return null;
    	}
    	
    	HashMap<String, Object> options = new HashMap<String, Object>();
    	
    	// For the text "12" the map holds WAREH_ID = 12 as a BigDecimal, which prepared reads back
    	// under the same key.
    	options.put("WAREH_ID", new BigDecimal(textOptions));
    	
    	return options;
    }

    /**
     * A warehouse and a document type must both be chosen first; otherwise the focus goes to the
     * missing field.
     */
    protected boolean beforeRefresh() {
    	// The warehouse is checked before the document type, so when both are empty the focus goes
    	// to the warehouse number field.
    	if (optionSet.isNull("WAREH_NUM")) {
    		throw new ColumnRequiredException(
    				  optionSet.getColumn("WAREH_NUM")
    				, warehNumField);
    	}
    	if (optionSet.isNull("TASK_DOC_TYPE")) {
    		throw new ColumnRequiredException(
    				  optionSet.getColumn("TASK_DOC_TYPE")
    				, docTypeCombo);
    	}
    	
    	// The user filter is copied before the root is replaced, because the new root would
    	// otherwise discard it. The copy is then attached under the new AND node next to the
    	// warehouse condition.
    	ConditionTree oldFilterTree = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());
    	
        // The root is replaced by a fresh AND node on each call, and the warehouse leaf is added
        // as its first child.
        filterTree.setRoot(new ConditionJointNode("AND"));
        
        // The leaf compares the WAREH_NUM field for equality with the warehouse number held in
        // optionSet, as a string.
        ConditionLeafNode leafNode = new ConditionLeafNode("WAREH_NUM", RecordFieldFormat.STRING, "=");
        
        leafNode.setString(optionSet.getString("WAREH_NUM"));
        filterTree.addChildLast(filterTree.getRoot(), leafNode);
        
        if (oldFilterTree != null) {
        	filterTree.addChildLast(filterTree.getRoot(), oldFilterTree, oldFilterTree.getRoot());
        }
        // Shearing tidies the tree after the join, for example when the user filter was empty.
        filterTree.shear();
    	
    	// The refresh goes on only when the base class also agrees, after the filter tree has been
    	// rewritten.
    	return super.beforeRefresh();
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder respMsgHolder = new VariantHolder();
       
        // Only the returned boolean is used. The message placed in respMsgHolder is not read.
        hasPrivilege = SysUserPaHelper.validate(
        		  null
        		, "SCATTERED_ORDER_DELIVER"
        		, Global.UNKNOWN_ID
        		, respMsgHolder);
        
        // Only viewing depends on the privilege. Insert, modify and delete stay off because this
        // frame only lists orders and generates from them.
        canView = hasPrivilege;
    	canInsert = false;
    	canModify = false;
    	canDelete = false;
    }

    /**
     * Every data set gets its columns before any widget is bound to it, because the fields, the
     * combo and the footer labels later name columns that must already exist.
     */
    private void initComponents() throws Exception {
        // The lookup sets here have no columns of their own yet. DataSetHelper.loadFromRecordSet
        // fills them in prepared.
        rccSet = new StorageDataSet();
        progressSet = new StorageDataSet();
        delivWaySet = new StorageDataSet();
        docTypeSet = new StorageDataSet();
        optionSet = new StorageDataSet();
        exSysSet = new StorageDataSet();
        boolSet = new StorageDataSet();
        colorSet = new StorageDataSet();
        specSet = new StorageDataSet();
        editionSet = new StorageDataSet();

        Column warehIdColumn = new Column();
        // Columns take their field name from the part of the model after the dot, as the later
        // reads of "WAREH_ID" and "WAREH_NUM" show. Two columns with the same model therefore need
        // setColumnName to keep their names apart.
        warehIdColumn.setModel("WAREH.WAREH_ID");

        Column warehNumColumn = new Column();
        // A change of warehouse number empties the order list, and its validate step fills in the
        // id, the name and the warehouse unique-id flag.
        warehNumColumn.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
        warehNumColumn.setCharacterCase(CharacterCase.upperCase);
        // This listener runs when the column is custom edited and opens the warehouse select
        // dialog.
        warehNumColumn.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
        warehNumColumn.setModel("WAREH.WAREH_NUM");

        Column warehNameColumn = new Column();
        warehNameColumn.setModel("WAREH.WAREH_NAME");

        Column taskDocTypeColumn = new Column();
        // The code column is hidden and the combo shows the description. The pick list writes the
        // chosen code back into TASK_DOC_TYPE, and that change fires the document type listener.
        taskDocTypeColumn.setVisible(0);
        taskDocTypeColumn.addColumnChangeListener(new OptionDataSetDocTypeColumnChangeListner());
        taskDocTypeColumn.setModel("WAREH_DELIV_TASK.TASK_DOC_TYPE");

        Column taskDocTypeDescColumn = new Column();
        // The description column picks from the document type set, and prepared limits that set to
        // the "CDO" code only.
        taskDocTypeDescColumn.setPickList(new PickListDescriptor(
                docTypeSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"TASK_DOC_TYPE"}
                , "DESCRIPTION"
                , true));
        taskDocTypeDescColumn.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");

        // Both flag columns borrow the id-adopted model only for their type and are renamed. Their
        // values are set as "T" or "F" by the option listeners, never read from the database.
        Column warehUidReqdColumn = new Column();
        warehUidReqdColumn.setModel("WAREH.UID_ADOPTED");
        warehUidReqdColumn.setColumnName("WAREH_UID_REQD"); 
        
        Column docUidReqdColumn = new Column();
        docUidReqdColumn.setModel("WAREH.UID_ADOPTED");
        docUidReqdColumn.setColumnName("DOC_UID_REQD"); 
        
        optionSet.setColumns(new Column[] {
                warehIdColumn
                , warehNumColumn
                , warehNameColumn
                , taskDocTypeColumn
                , taskDocTypeDescColumn
                , warehUidReqdColumn
                , docUidReqdColumn
        });
        // optionSet is opened here, so the bound warehouse field and type combo can be edited as
        // soon as the frame is shown.
        optionSet.open();

        // These columns form the order list filled by listEntity. Hidden id and code columns sit
        // next to the visible numbers, names and descriptions they belong to.
        Column docTypeColumn = new Column();
        docTypeColumn.setModel("DOC.DOC_TYPE");
        docTypeColumn.setVisible(0);

        Column docNumColumn = new Column();
        docNumColumn.setModel("DOC.DOC_NUM");

        Column docDateColumn = new Column();
        docDateColumn.setModel("CDO.DOC_DATE");

        Column docUnitIdColumn = new Column();
        docUnitIdColumn.setModel("DOC.DOC_UNIT_ID");
        docUnitIdColumn.setVisible(0);

        Column docUnitCodeColumn = new Column();
        docUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        docUnitCodeColumn.setVisible(0);

        Column docUnitNameColumn = new Column();
        docUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        docUnitNameColumn.setVisible(0);

        Column shopIdColumn = new Column();
        shopIdColumn.setModel("CUO.SHOP_ID");
        shopIdColumn.setVisible(0);

        Column shopNumColumn = new Column();
        shopNumColumn.setModel("SHOP.SHOP_NUM");

        Column shopNameColumn = new Column();
        shopNameColumn.setModel("SHOP.SHOP_NAME");
        
        Column rccIdColumn = new Column();
        rccIdColumn.setModel("CUO.RCC_ID");
        rccIdColumn.setVisible(0);
        
        Column rccNameColumn = new Column();
        // The circle name is looked up in rccSet by RCC_ID, so a row shows a name only when its id
        // is in the record set loaded in prepared.
        rccNameColumn.setPickList(new PickListDescriptor(
                rccSet
                , new String[] {"RCC_ID"}
                , new String[] {"RCC_NAME"}
                , new String[] {"RCC_ID"}
                , "RCC_NAME"
                , true)); 
        rccNameColumn.setModel("RCC.RCC_NAME");

        // A hidden WAREH_ID column in the list. The warehouse filter itself works on WAREH_NUM.
        Column warehIdCol = new Column();
        warehIdCol.setVisible(0);
        warehIdCol.setModel("WAREH.WAREH_ID");

        Column delivWarehIdColumn = new Column();
        delivWarehIdColumn.setVisible(0);
        delivWarehIdColumn.setModel("CDO.DELIV_WAREH_ID");

        Column delivWarehNumColumn = new Column();
        delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column delivWarehNameColumn = new Column();
        delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column sysIdColumn = new Column();
        sysIdColumn.setModel("CUO.EX_SYS_ID");
        sysIdColumn.setVisible(0);

        Column sysDescColumn = new Column();
        // The external system description is found by matching EX_SYS_ID with the CODE column of
        // exSysSet.
        sysDescColumn.setPickList(new PickListDescriptor(
                exSysSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"EX_SYS_ID"}
                , "DESCRIPTION"
                , true));
        sysDescColumn.setModel("SYS_CODE_DESC.EX_SYS_DESC");

        Column delivWayColumn = new Column();
        delivWayColumn.setModel("CDO.DELIV_WAY");
        delivWayColumn.setVisible(0);

        Column delivWayDescColumn = new Column();
        delivWayDescColumn.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
        // The delivery way description is found in delivWaySet by its CODE. civSet uses the same
        // lookup set for its own delivery way column.
        delivWayDescColumn.setPickList(new PickListDescriptor(
                delivWaySet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"DELIV_WAY"}
                , "DESCRIPTION"
                , true));

        Column fchUnitIdColumn = new Column();
        fchUnitIdColumn.setVisible(0);
        fchUnitIdColumn.setModel("CUO.FCH_UNIT_ID");

        Column fchShopId = new Column();
        fchShopId.setVisible(0);
        fchShopId.setModel("CUO.FCH_SHOP_ID");

        Column fchShopNumColumn = new Column();
        fchShopNumColumn.setModel("FCH_SHOP.FCH_SHOP_NUM");

        Column fchShopNameColumn = new Column();
        fchShopNameColumn.setModel("FCH_SHOP.FCH_SHOP_NAME");

        Column ttlQtyColumn = new Column();
        ttlQtyColumn.setModel("CDO.TTL_QTY");

        Column ttlValColumn = new Column();
        ttlValColumn.setModel("CDO.TTL_VAL");

        Column ttlDelivQtyColumn = new Column();
        ttlDelivQtyColumn.setModel("CDO.TTL_DELIV_QTY");

        Column ttlDelivValColumn = new Column();
        ttlDelivValColumn.setModel("CDO.TTL_DELIV_VAL");

        Column ttlRtnQtyColumn = new Column();
        ttlRtnQtyColumn.setModel("CDO.TTL_RTN_QTY");

        Column ttlRtnValColumn = new Column();
        ttlRtnValColumn.setModel("CDO.TTL_RTN_VAL");
        
        Column fwdrIdColumn = new Column();
        fwdrIdColumn.setVisible(0);
        fwdrIdColumn.setModel("CUO.FWDR_ID");

        Column fwdrNumColumn = new Column();
        fwdrNumColumn.setModel("FORWARDER.FWDR_NUM");

        Column fwdrNameColumn = new Column();
        fwdrNameColumn.setModel("FORWARDER.FWDR_NAME");

        Column oprIdColumn = new Column();
        oprIdColumn.setModel("CDO.OPR_ID");
        oprIdColumn.setVisible(0);
        
        Column oprNumColumn = new Column();
        oprNumColumn.setModel("OPR.OPR_NUM");

        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column opTimeColumn = new Column();
        opTimeColumn.setModel("CDO.OP_TIME");

        Column cuoRemarksColumn = new Column();
        cuoRemarksColumn.setModel("CDO.REMARKS");

        // These running totals sum every row in the list and feed the footer labels, which start
        // at "0" until data arrives.
        Column sumTtlQtyColumn = new Column();
        sumTtlQtyColumn.setModel("CDO.TTL_QTY");
        sumTtlQtyColumn.setColumnName("TTL_QTY_SUM");
        sumTtlQtyColumn.setAgg(new AggDescriptor(
                null
                , "TTL_QTY"
                , new SumAggOperator()));
        sumTtlQtyColumn.setCalcType(2);

        Column sumTtlValColumn = new Column();
        sumTtlValColumn.setModel("CDO.TTL_VAL");
        sumTtlValColumn.setColumnName("TTL_VAL_SUM");
        sumTtlValColumn.setAgg(new AggDescriptor(
                null
                , "TTL_VAL"
                , new SumAggOperator()));
        sumTtlValColumn.setCalcType(2);

        dataSet.setColumns(new Column[] {
                  docTypeColumn
                , docNumColumn
                , docDateColumn
                , docUnitIdColumn
                , docUnitCodeColumn
                , docUnitNameColumn
                , shopIdColumn
                , shopNumColumn
                , shopNameColumn
                , rccIdColumn
                , rccNameColumn
                , warehIdCol
                , delivWarehIdColumn
                , delivWarehNumColumn
                , delivWarehNameColumn
                , sysIdColumn
                , sysDescColumn
                , delivWayColumn
                , delivWayDescColumn
                , fchUnitIdColumn
                , fchShopId
                , fchShopNumColumn
                , fchShopNameColumn
                , ttlQtyColumn
                , ttlValColumn
                , ttlDelivQtyColumn
                , ttlDelivValColumn
                , ttlRtnQtyColumn
                , ttlRtnValColumn
                , cuoRemarksColumn
                , fwdrIdColumn
                , fwdrNumColumn
                , fwdrNameColumn
                , oprIdColumn
                , oprNumColumn
                , oprNameColumn
                , opTimeColumn
                , sumTtlQtyColumn
                , sumTtlValColumn
        });

        // crrSet mirrors the header of one record fetched through the CourierReceipt stub.
        // showCourierReceipt empties it and loads it again for each document it prints.
        crrSet = new StorageDataSet();

        Column unitIdColumn = new Column();
        unitIdColumn.setModel("CRR.UNIT_ID");
        unitIdColumn.setVisible(0);

        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        unitCodeColumn.setVisible(0);

        Column unitNameColumn = new Column();
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        unitNameColumn.setVisible(0);


        Column crrNumColumn = new Column();
        crrNumColumn.setModel("CRR.CRR_NUM");

        Column docDatsCol = new Column();
        docDatsCol.setModel("CRR.DOC_DATE");

        Column warehIdCol1 = new Column();
        warehIdCol1.setModel("CRR.WAREH_ID");
        warehIdCol1.setVisible(0);

        Column warehNumCol = new Column();
        warehNumCol.setModel("WAREH.WAREH_NUM");

        Column warehNameCol = new Column();
        warehNameCol.setModel("WAREH.WAREH_NAME");
        
        Column fwdrIdCol = new Column();
        fwdrIdCol.setModel("CRR.FWDR_ID");
        fwdrIdCol.setVisible(0);

        Column fwdrNumCol = new Column();
        fwdrNumCol.setModel("FORWARDER.FWDR_NUM");

        Column fwdrNameCol = new Column();
        fwdrNameCol.setModel("FORWARDER.FWDR_NAME");

        Column trkNumCol = new Column();
        trkNumCol.setModel("CRR.TRK_NUM");

        Column rccIdCol = new Column();
        rccIdCol.setModel("CRR.RCC_ID");
        rccIdCol.setVisible(0);
        
        Column rccNameCol = new Column();
        rccNameCol.setPickList(new PickListDescriptor(
                rccSet
                , new String[] {"RCC_ID"}
                , new String[] {"RCC_NAME"}
                , new String[] {"RCC_ID"}
                , "RCC_NAME"
                , true)); 
        rccNameCol.setModel("RCC.RCC_NAME");

        Column freePstgCol = new Column();
        freePstgCol.setModel("CRR.FREE_PSTG");
        freePstgCol.setVisible(0);

        Column freePstgDescCol = new Column();
        freePstgDescCol.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
        // The FREE_PSTG description and the other flag descriptions of this set all resolve
        // through boolSet, loaded from the BOOLEAN code list.
        freePstgDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"FREE_PSTG"}
                , "DESCRIPTION"
                , true));

        Column fsclDateCol = new Column();
        fsclDateCol.setModel("CRR.FSCL_DATE");

        Column fsclUnitIdCol = new Column();
        fsclUnitIdCol.setModel("CRR.FSCL_UNIT_ID");
        fsclUnitIdCol.setVisible(0);

        Column fsclUnitCodeCol = new Column();
        fsclUnitCodeCol.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

        Column fsclUnitNameCol = new Column();
        fsclUnitNameCol.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        
        Column rcvUnitIdCol = new Column();
        rcvUnitIdCol.setModel("CRR.RCV_UNIT_ID");

        Column rcvWarehIdCol = new Column();
        rcvWarehIdCol.setModel("CRR.RCV_WAREH_ID");

        Column rcvWarehNumCol = new Column();
        rcvWarehNumCol.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column rcvWarehNameCol = new Column();
        rcvWarehNameCol.setModel("RCV_WAREH.RCV_WAREH_NAME");
        
        Column originCol = new Column();
        originCol.setModel("CRR.ORIGIN");
        
        Column fromPstdCol = new Column();
        fromPstdCol.setModel("CRR.FROM_PSTD");
        
        Column fromPvnCol = new Column();
        fromPvnCol.setModel("CRR.FROM_PVN");

        Column fromCtyCol = new Column();
        fromCtyCol.setModel("CRR.FROM_CTY");
        
        Column fromDistCol = new Column();
        fromDistCol.setModel("CRR.FROM_DIST");
        
        Column fromAddrCol = new Column();
        fromAddrCol.setModel("CRR.FROM_ADDR");
        
        Column fromComCol = new Column();
        fromComCol.setModel("CRR.FROM_COM");
        
        Column sndrNameCol = new Column();
        sndrNameCol.setModel("CRR.SNDR_NAME");
        
        Column sndrTelNumCol = new Column();
        sndrTelNumCol.setModel("CRR.SNDR_TEL_NUM");
        
        Column sndrMblNumCol = new Column();
        sndrMblNumCol.setModel("CRR.SNDR_MBL_NUM");
        
        Column destinationCol = new Column();
        destinationCol.setModel("CRR.DESTINATION");
        
        Column toPstdCol = new Column();
        toPstdCol.setModel("CRR.TO_PSTD");
        
        Column toPvnCol = new Column();
        toPvnCol.setModel("CRR.TO_PVN");

        Column toCtyCol = new Column();
        toCtyCol.setModel("CRR.TO_CTY");
        
        Column toDistCol = new Column();
        toDistCol.setModel("CRR.TO_DIST");
        
        Column toAddrCol = new Column();
        toAddrCol.setModel("CRR.TO_ADDR");
        
        Column toComCol = new Column();
        toComCol.setModel("CRR.TO_COM");
        
        Column rcvrNameCol = new Column();
        rcvrNameCol.setModel("CRR.RCVR_NAME");
        
        Column rcvrTelNumCol = new Column();
        rcvrTelNumCol.setModel("CRR.RCVR_TEL_NUM");
        
        Column rcvrMblNumCol = new Column();
        rcvrMblNumCol.setModel("CRR.RCVR_MBL_NUM");
        
        Column weightCol = new Column();
        weightCol.setModel("CRR.WEIGHT");
        
        Column volumeCol = new Column();
        volumeCol.setModel("CRR.VOLUME");        
        
        Column piecesCol = new Column();
        piecesCol.setModel("CRR.PIECES");       
        
        Column freightCol = new Column();
        freightCol.setModel("CRR.FREIGHT");        
        
        Column contentCol = new Column();
        contentCol.setModel("CRR.CONTENT");        
        
        Column oprIdCol = new Column();
        oprIdCol.setModel("CRR.OPR_ID");
        oprIdCol.setVisible(0);
        
        Column oprNumCol = new Column();
        oprNumCol.setModel("OPR.OPR_NUM");

        Column oprNameCol = new Column();
        oprNameCol.setModel("OPR.OPR_NAME");

        Column opTimeCol = new Column();
        opTimeCol.setModel("CRR.OP_TIME");
        
        Column chkrIdCol = new Column();
        chkrIdCol.setModel("CRR.CHKR_ID");
        chkrIdCol.setVisible(0);
        
        Column chkrNumCol = new Column();
        chkrNumCol.setModel("CHKR.CHKR_NUM");

        Column chkrNameCol = new Column();
        chkrNameCol.setModel("CHKR.CHKR_NAME");

        Column chkTimeCol = new Column();
        chkTimeCol.setModel("CRR.CHK_TIME");
        
        Column pckrIdCol = new Column();
        pckrIdCol.setModel("CRR.PCKR_ID");
        pckrIdCol.setVisible(0);
        
        Column pckrNumCol = new Column();
        pckrNumCol.setModel("PCKR.PCKR_NUM");

        Column pckrNameCol = new Column();
        pckrNameCol.setModel("PCKR.PCKR_NAME");

        Column pckTimeCol = new Column();
        pckTimeCol.setModel("CRR.PCK_TIME");
        
        Column cngnrIdCol = new Column();
        cngnrIdCol.setVisible(0);
        cngnrIdCol.setModel("CRR.CNGNR_ID");
        
        Column cngnrNumCol = new Column();
        cngnrNumCol.setModel("CNGNR.CNGNR_NUM");

        Column cngnrNameCol = new Column();
        cngnrNameCol.setModel("CNGNR.CNGNR_NAME");

        Column cnsnTimeCol = new Column();
        cnsnTimeCol.setModel("CRR.CNSN_TIME");
        
        Column effectiveCol = new Column();
        effectiveCol.setModel("CRR.EFFECTIVE");
        effectiveCol.setVisible(0);
        
        Column effectiveDescCol = new Column();
        effectiveDescCol.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        effectiveDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"EFFECTIVE"}
                , "DESCRIPTION"
                , true));
        
        Column progressCol = new Column();
        progressCol.setModel("CRR.PROGRESS");
        progressCol.setVisible(0);
        
        Column progressDescCol = new Column();
        progressDescCol.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        // Progress descriptions for the receipt come from progressSet, the same set the invoice
        // progress column uses.
        progressDescCol.setPickList(new PickListDescriptor(
                progressSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"PROGRESS"}
                , "DESCRIPTION"
                , true)); 
        
        Column suspCol = new Column();
        suspCol.setModel("CRR.SUSPENDED");
        suspCol.setVisible(0);
        
        Column suspDescCol = new Column();
        suspDescCol.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        suspDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"SUSPENDED"}
                , "DESCRIPTION"
                , true));
        
        Column canCol = new Column();
        canCol.setModel("CRR.CANCELLED");
        canCol.setVisible(0);
        
        Column canDescCol = new Column();
        canDescCol.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        canDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"CANCELLED"}
                , "DESCRIPTION"
                , true));
        
        Column reversedCol = new Column();
        reversedCol.setModel("CRR.REVERSED");
        reversedCol.setVisible(0);
        
        Column reversedDescCol = new Column();
        reversedDescCol.setModel("SYS_CODE_DESC.REVERSED_DESC");
        reversedDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"REVERSED"}
                , "DESCRIPTION"
                , true));
        
        Column isRevCol = new Column();
        isRevCol.setModel("CRR.IS_REV");
        isRevCol.setVisible(0);
        
        Column isRevDescCol = new Column();
        isRevDescCol.setModel("SYS_CODE_DESC.IS_REV_DESC");
        isRevDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"IS_REV"}
                , "DESCRIPTION"
                , true));
        
        Column orgCrrNumCol = new Column();
        orgCrrNumCol.setModel("CRR.ORG_CRR_NUM");
        
        Column crrRemarksColumn = new Column();
        crrRemarksColumn.setModel("CRR.REMARKS");
        
        
        crrSet.setColumns(new Column[] {
        		  unitIdColumn
        		, unitCodeColumn
        		, unitNameColumn
        		, crrNumColumn
        		, docDatsCol
        		, warehIdCol1
        		, warehNumCol
        		, warehNameCol
        		, fwdrIdCol
        		, fwdrNumCol
        		, fwdrNameCol
        		, trkNumCol
        		, rccIdCol
        		, rccNameCol
        		, freePstgCol
        		, freePstgDescCol
        		, fsclDateCol
        		, fsclUnitIdCol
        		, fsclUnitCodeCol
        		, fsclUnitNameCol
        		, rcvUnitIdCol
        		, rcvWarehIdCol
        		, rcvWarehNumCol
        		, rcvWarehNameCol
            	, originCol
            	, fromPstdCol
            	, fromPvnCol
            	, fromCtyCol
            	, fromDistCol
            	, fromAddrCol
            	, fromComCol
            	, sndrNameCol
            	, sndrTelNumCol
            	, sndrMblNumCol
            	, destinationCol
            	, toPstdCol
            	, toPvnCol
            	, toCtyCol
            	, toDistCol
            	, toAddrCol
            	, toComCol
            	, rcvrNameCol
            	, rcvrTelNumCol
            	, rcvrMblNumCol
            	, weightCol
            	, volumeCol
            	, piecesCol
            	, freightCol
            	, contentCol
        		, oprIdCol
        		, oprNumCol
        		, oprNameCol
        		, opTimeCol
        		, chkrIdCol
        		, chkrNumCol
        		, chkrNameCol
        		, chkTimeCol
        		, pckrIdCol
        		, pckrNumCol
        		, pckrNameCol
        		, pckTimeCol
        		, cngnrIdCol
        		, cngnrNumCol
        		, cngnrNameCol
        		, cnsnTimeCol
        		, effectiveCol
        		, effectiveDescCol
        		, progressCol
        		, progressDescCol
        		, suspCol
        		, suspDescCol
        		, canCol
        		, canDescCol
        		, reversedCol
        		, reversedDescCol
        		, isRevCol
        		, isRevDescCol
        		, orgCrrNumCol
        		, crrRemarksColumn
        });
        
        crrSet.open();
        
        crrDocSet = new StorageDataSet();

        // crrDocSet holds the source document rows of the receipt. Its type description uses
        // docTypeSet, which prepared narrows to the "CDO" code, so other source types get no
        // description.
        Column srcDoctypeCol = new Column();
        srcDoctypeCol.setVisible(0);
        srcDoctypeCol.setModel("CRR_DOC.SRC_DOC_TYPE");
        
        Column srcDoctypeDescCol = new Column();
        srcDoctypeDescCol.setPickList(new PickListDescriptor(
                docTypeSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"SRC_DOC_TYPE"}
                , "DESCRIPTION"
                , true));
        srcDoctypeDescCol.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        
        Column srcDocnumCol = new Column();
        srcDocnumCol.setCustomEditable(true);
        srcDocnumCol.setModel("CRR_DOC.SRC_DOC_NUM");
        
        crrDocSet.setColumns(new Column[] {
        		  srcDoctypeCol
        		, srcDoctypeDescCol
        		, srcDocnumCol
        });
        crrDocSet.open();

        // civSet mirrors the header of one invoice fetched through the CustomerInvoice stub. Its
        // three sum columns add up quantity, value and tax over whatever rows are loaded.
        civSet = new StorageDataSet();

        Column cUnitIdCol = new Column();
        cUnitIdCol.setVisible(0);
        cUnitIdCol.setModel("CIV.UNIT_ID");
        
        Column cUnitCodeCol = new Column();
        cUnitCodeCol.setVisible(0);
        cUnitCodeCol.setModel("SYS_UNIT.UNIT_CODE");
        
        Column cUnitNameCol = new Column();
        cUnitNameCol.setVisible(0);
        cUnitNameCol.setModel("SYS_UNIT.UNIT_NAME");
        
        Column cCivNumCol = new Column();
        cCivNumCol.setModel("CIV.CIV_NUM");
        
        Column cDocDateCol = new Column();
        cDocDateCol.setModel("CIV.DOC_DATE");
        
        Column cFsclUnitId = new Column();
        cFsclUnitId.setModel("CIV.FSCL_UNIT_ID");
        cFsclUnitId.setVisible(0);
        
        Column cFsclUnitCode = new Column();
        cFsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        
        Column cFsclUnitName = new Column();
        cFsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        
        Column cFsclDate = new Column();
        cFsclDate.setModel("CIV.FSCL_DATE");
        
        Column cCuoNumCol = new Column();
        cCuoNumCol.setModel("CIV.CUO_NUM");
        
        Column cCuoRccId = new Column();
        cCuoRccId.setModel("CUO.RCC_ID");        

    	Column cuoRcc_NAME = new Column();
    	// The circle name for the invoice resolves through rccSet, the same way as in the order
    	// list and the receipt.
    	cuoRcc_NAME.setPickList(new PickListDescriptor(
                rccSet
                , new String[] {"RCC_ID"}
                , new String[] {"RCC_NAME"}
                , new String[] {"RCC_ID"}
                , "RCC_NAME"
                , true));
    	cuoRcc_NAME.setModel("RCC.RCC_NAME");
    	cuoRcc_NAME.setModel("RCC.RCC_NAME");
    	
        Column cCdoNumCol = new Column();
        cCdoNumCol.setModel("CIV.CDO_NUM");
        Column cDelivWay = new Column();
        cDelivWay.setModel("CIV.DELIV_WAY");
        Column cDelivWayDesc = new Column();
        cDelivWayDesc.setPickList(new PickListDescriptor(
                delivWaySet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"DELIV_WAY"}
                , "DESCRIPTION"
                , true));
        cDelivWayDesc.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
        
        Column cCivTitleCol = new Column();
        cCivTitleCol.setModel("CIV.CIV_TITLE");
        
        Column cCivCntCol = new Column();
        cCivCntCol.setModel("CIV.CIV_CNT");
        
        Column cTtlQtyCol = new Column();
        cTtlQtyCol.setModel("CIV.TTL_QTY");

        Column cSumTtlQty = new Column();
        cSumTtlQty.setModel("CIV.TTL_QTY");
        cSumTtlQty.setColumnName("TTL_QTY_SUM");
        cSumTtlQty.setAgg(new AggDescriptor(
                null
                , "TTL_QTY"
                , new SumAggOperator()));
        cSumTtlQty.setCalcType(2);
        
        Column cTtlValCol = new Column();
        cTtlValCol.setModel("CIV.TTL_VAL");
        
        Column cSumTtlVal = new Column();
        cSumTtlVal.setModel("CIV.TTL_VAL");
        cSumTtlVal.setColumnName("TTL_VAL_SUM");
        cSumTtlVal.setAgg(new AggDescriptor(
                null
                , "TTL_VAL"
                , new SumAggOperator()));
        cSumTtlVal.setCalcType(2);
        
        Column cTaxRateCol = new Column();
        cTaxRateCol.setModel("CIV.TAX_RATE");
        
        Column cTtlTaxCol = new Column();
        cTtlTaxCol.setModel("CIV.TTL_TAX");
        
        Column cSumTtlTaxCol = new Column();
        cSumTtlTaxCol.setModel("CIV.TTL_TAX");
        cSumTtlTaxCol.setColumnName("TTL_TAX_SUM");
        cSumTtlTaxCol.setAgg(new AggDescriptor(
                null
                , "TTL_TAX"
                , new SumAggOperator()));
        cSumTtlTaxCol.setCalcType(2);
        
        Column cExCivNumCol = new Column();
        cExCivNumCol.setModel("CIV.EX_CIV_NUM");
        
        Column cFwdrId = new Column();
        cFwdrId.setModel("CIV.FWDR_ID");
        cFwdrId.setVisible(0);
        
        Column cFwdrNum = new Column();
        cFwdrNum.setModel("FORWARDER.FWDR_NUM");
        
        Column cFwdrName = new Column();
        cFwdrName.setModel("FORWARDER.FWDR_NAME");
        
        Column cCrrNumCol = new Column();
        cCrrNumCol.setModel("CIV.CRR_NUM");
        
        Column cOprIdCol = new Column();
        cOprIdCol.setVisible(0);
        cOprIdCol.setModel("CIV.OPR_ID");
        
        Column cOprNumCol = new Column();
        cOprNumCol.setModel("OPR.OPR_NUM");
        
        Column cOprNameCol = new Column();
        cOprNameCol.setModel("OPR.OPR_NAME");
        
        Column cOpTimeCol = new Column();
        cOpTimeCol.setModel("CIV.OP_TIME");
        
        Column cChkrIdCol = new Column();
        cChkrIdCol.setVisible(0);
        cChkrIdCol.setModel("CIV.CHKR_ID");
        
        Column cChkrNumCol = new Column();
        cChkrNumCol.setModel("CHKR.CHKR_NUM");
        
        Column cChkrNameCol = new Column();
        cChkrNameCol.setModel("CHKR.CHKR_NAME");
        
        Column cChkTimeCol = new Column();
        cChkTimeCol.setModel("CIV.CHK_TIME");
        
        Column cEffectiveCol = new Column();
        cEffectiveCol.setVisible(0);
        cEffectiveCol.setModel("CIV.EFFECTIVE");
        
        Column cEffectiveDescCol = new Column();
        cEffectiveDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"EFFECTIVE"}
                , "DESCRIPTION"
                , true));
        cEffectiveDescCol.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        
        Column cProgressCol = new Column();
        cProgressCol.setVisible(0);
        cProgressCol.setModel("CIV.PROGRESS");
        
        Column cProgressDescCol = new Column();
        cProgressDescCol.setPickList(new PickListDescriptor(
                progressSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"PROGRESS"}
                , "DESCRIPTION"
                , true));
        cProgressDescCol.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        
        Column cSuspCol = new Column();
        cSuspCol.setVisible(0);
        cSuspCol.setModel("CIV.SUSPENDED");
        
        Column cSuspDescCol = new Column();
        cSuspDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"SUSPENDED"}
                , "DESCRIPTION"
                , true));
        cSuspDescCol.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        
        Column cCancelCol = new Column();
        cCancelCol.setVisible(0);
        cCancelCol.setModel("CIV.CANCELLED");
        
        Column cCancelDescCol = new Column();
        cCancelDescCol.setPickList(new PickListDescriptor(
                boolSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"CANCELLED"}
                , "DESCRIPTION"
                , true));
        cCancelDescCol.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        
        Column cRemarksCol = new Column();
        cRemarksCol.setModel("CIV.REMARKS");
        
        civSet.setColumns(new Column[] {
        		cUnitIdCol
        		, cUnitCodeCol
        		, cUnitNameCol
        		, cCivNumCol
        		, cDocDateCol
        		, cFsclUnitId
        		, cFsclUnitCode
        		, cFsclUnitName
        		, cFsclDate
        		, cCuoNumCol
    			, cCuoRccId
    			, cuoRcc_NAME
        		, cCdoNumCol
        		, cDelivWay
        		, cDelivWayDesc
        		, cCivTitleCol
        		, cCivCntCol
        		, cTtlQtyCol
        		, cSumTtlQty
        		, cTtlValCol
        		, cSumTtlVal
        		, cTaxRateCol
        		, cTtlTaxCol
        		, cSumTtlTaxCol
        		, cExCivNumCol
        		, cFwdrId
        		, cFwdrNum
        		, cFwdrName
        		, cCrrNumCol
        		, cOprIdCol
        		, cOprNumCol
        		, cOprNameCol
        		, cOpTimeCol
        		, cChkrIdCol
        		, cChkrNumCol
        		, cChkrNameCol
        		, cChkTimeCol
        		, cEffectiveCol
        		, cEffectiveDescCol
        		, cProgressCol
        		, cProgressDescCol
        		, cSuspCol
        		, cSuspDescCol
        		, cCancelCol
        		, cCancelDescCol
        		, cRemarksCol
        });       
        
        civSet.open();
        
        // detailSet receives the delivery order detail lines that the worker pairs with each
        // invoice header, and it is the data of the configured invoice report.
        detailSet = new StorageDataSet();

        Column rProdIdColumn = new Column();
        rProdIdColumn.setVisible(0);
        rProdIdColumn.setModel("CDO_DTL.PROD_ID");

        Column rProdCodeColumn = new Column();
        // The custom editable flags here are set on a set that only feeds reports, and no custom
        // edit listener is attached in the code shown.
        rProdCodeColumn.setCustomEditable(true);
        rProdCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column rProdClsIdColumn = new Column();
        rProdClsIdColumn.setVisible(0);
        rProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        Column rProdClsCodeColumn = new Column();
        rProdClsCodeColumn.setCustomEditable(true);
        rProdClsCodeColumn.setVisible(0);
        rProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        
        Column rProdNameColumn = new Column();
        rProdNameColumn.setEditable(false);
        rProdNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column rUidAdoptedColumn = new Column();
        rUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        rUidAdoptedColumn.setEditable(false);
        rUidAdoptedColumn.setVisible(0);

        Column rSpecGrpIdColumn = new Column();
        rSpecGrpIdColumn.setVisible(0);
        rSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        
        Column rQtyDigitColumn = new Column();   
        rQtyDigitColumn.setVisible(0);
        rQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        Column rColorIdColumn = new Column();
        rColorIdColumn.setVisible(0);
        rColorIdColumn.setModel("PRODUCT.COLOR_ID");

        Column rColorCode = new Column();
        rColorCode.setCustomEditable(true);
        rColorCode.setVisible(0);
        // Color code and name both resolve through colorSet by COLOR_ID. Spec code, number and
        // name resolve through specSet by SPEC_ID in the same way.
        rColorCode.setPickList(new PickListDescriptor(
                colorSet
                , new String[] {"COLOR_ID"}
                , new String[] {"COLOR_CODE"}
                , new String[] {"COLOR_ID"}
                , "COLOR_CODE"
                , true)); 
        rColorCode.setModel("COLOR.COLOR_CODE");
        
        Column rColorNameColumn = new Column();
        rColorNameColumn.setEditable(false);
        rColorNameColumn.setPickList(new PickListDescriptor(
                colorSet
                , new String[] {"COLOR_ID"}
                , new String[] {"COLOR_NAME"}
                , new String[] {"COLOR_ID"}
                , "COLOR_NAME"
                , true)); 
        rColorNameColumn.setModel("COLOR.COLOR_NAME");

        Column rSpecIdColumn = new Column();
        rSpecIdColumn.setScale(0);
        rSpecIdColumn.setVisible(0);
        rSpecIdColumn.setModel("PRODUCT.SPEC_ID");

        Column rSpecCode = new Column();
        rSpecCode.setPickList(new PickListDescriptor(
                specSet
                , new String[] {"SPEC_ID"}
                , new String[] {"SPEC_CODE"}
                , new String[] {"SPEC_ID"}
                , "SPEC_CODE"
                , true)); 
        rSpecCode.setVisible(0);
        rSpecCode.setModel("SPEC.SPEC_CODE");

        Column rSpecNumColumn = new Column();
        rSpecNumColumn.setPickList(new PickListDescriptor(
                specSet
                , new String[] {"SPEC_ID"}
                , new String[] {"SPEC_NUM"}
                , new String[] {"SPEC_ID"}
                , "SPEC_NUM"
                , true)); 
        rSpecNumColumn.setWidth(6);
        rSpecNumColumn.setVisible(0);
        rSpecNumColumn.setModel("SPEC.SPEC_NUM");

        Column rSpecNameColumn = new Column();
        rSpecNameColumn.setEditable(false);
        rSpecNameColumn.setPickList(new PickListDescriptor(
                specSet
                , new String[] {"SPEC_ID"}
                , new String[] {"SPEC_NAME"}
                , new String[] {"SPEC_ID"}
                , "SPEC_NAME"
                , true)); 
        rSpecNameColumn.setModel("SPEC.SPEC_NAME");

        Column rEditionColumn = new Column();
        rEditionColumn.setModel("PRODUCT.EDITION");
        rEditionColumn.setVisible(0);

        Column rEditionDescColumn = new Column();
        rEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        rEditionDescColumn.setEditable(false);
        rEditionDescColumn.setPickList(new PickListDescriptor(
                editionSet
                , new String[] {"CODE"}
                , new String[] {"DESCRIPTION"}
                , new String[] {"EDITION"}
                , "DESCRIPTION"
                , true));

        Column rLineNumColumn = new Column();
        rLineNumColumn.setVisible(0);
        rLineNumColumn.setModel("CDO_DTL.LINE_NUM");

        Column rRowNumColumn = new Column();
        rRowNumColumn.setModel("CDO_DTL.ROW_NUM");
        rRowNumColumn.setVisible(0);

        Column rUnitPriceColumn = new Column();
        rUnitPriceColumn.setEditable(false);
        rUnitPriceColumn.setModel("CDO_DTL.UNIT_PRICE");
        
        Column rDiscRatecolumn = new Column();
        rDiscRatecolumn.setEditable(false);
        rDiscRatecolumn.setModel("CDO_DTL.DISC_RATE");
        
        Column rFnlPriceColumn = new Column();
        rFnlPriceColumn.setModel("CDO_DTL.FNL_PRICE");

        Column rQtyColumn = new Column();
        rQtyColumn.setModel("CDO_DTL.QTY");
        
        Column rValColumn = new Column();
        rValColumn.setEditable(false);
        rValColumn.setModel("CDO_DTL.VAL");
        
        Column rDelivQtyColumn = new Column();
        rDelivQtyColumn.setEditable(false);
        rDelivQtyColumn.setModel("CDO_DTL.DELIV_QTY");
        
        Column rDelivValColumn = new Column();
        rDelivValColumn.setEditable(false);
        rDelivValColumn.setModel("CDO_DTL.DELIV_VAL");
        
        Column rRtnQtyColumn = new Column();
        rRtnQtyColumn.setEditable(false);
        rRtnQtyColumn.setModel("CDO_DTL.RTN_QTY");
        
        Column rRtnValColumn = new Column();
        rRtnValColumn.setEditable(false);
        rRtnValColumn.setModel("CDO_DTL.RTN_VAL");
        
        Column rdRemarksColumn = new Column();
        rdRemarksColumn.setModel("CUO_DTL.REMARKS");

        detailSet.setColumns(new Column[] {
                  rProdIdColumn
                , rProdCodeColumn
                , rProdClsIdColumn
                , rProdClsCodeColumn
                , rProdNameColumn
                , rUidAdoptedColumn
                , rSpecGrpIdColumn
                , rQtyDigitColumn
                , rColorIdColumn
                , rColorCode
                , rColorNameColumn
                , rSpecIdColumn
                , rSpecCode
                , rSpecNumColumn
                , rSpecNameColumn
                , rEditionColumn
                , rEditionDescColumn
                , rLineNumColumn
                , rRowNumColumn
                , rUnitPriceColumn
                , rDiscRatecolumn
                , rFnlPriceColumn
                , rQtyColumn
                , rValColumn
                , rDelivQtyColumn
                , rDelivValColumn
                , rRtnQtyColumn
                , rRtnValColumn
                , rdRemarksColumn
        });
        detailSet.open();

        // The title text comes from the resource bundle under SCATTERED_ORDER_DELIVER.
        setTitle(res.getString("SCATTERED_ORDER_DELIVER"));
        GridBagLayout layout;
        layout = new GridBagLayout();
        // The footer grid puts 5-pixel spacers at columns 0, 3 and 6 and rows 0 and 2. The
        // quantity caption and value take columns 1 and 2, the value caption and value take 4 and
        // 5, and a filler in column 6 takes the spare width.
        layout.rowHeights = new int[] { 5, 0, 5 };
        layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(layout);

        // The list's preferred size scales with the row height. For example, a row height of 16
        // gives 608 by 288 pixels, about 18 rows.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38, listTable.getRowHeight() * 18));
        // The table is read-only. Opening a document is handled by the double-click listener and
        // the detail action.
        listTable.setEditable(false);
        listTable.addMouseListener(new ListTableMouseListerner());

        titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        layout = new GridBagLayout();
        layout.rowHeights = new int[] {0, 5 };
        // The option row uses columns 1 and 2 for the warehouse number, 4 and 5 for the name, and
        // 7 and 8 for the document type, with spacers between. Column 9 holds a filler of weight
        // 1.
        layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        titlePanel.setLayout(layout);

        warehNumCaption = new JLabel();
        warehNumCaption.setForeground(SystemColor.activeCaption);
        warehNumCaption.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        titlePanel.add(warehNumCaption, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        titlePanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setColumns(8);
        // The number field writes straight into optionSet, so each edit goes through the column's
        // validate and change listeners.
        warehNumField.setDataSet(optionSet);
        warehNumField.setColumnName("WAREH_NUM");

        warehNumPanel.add(warehNumField);

        findButton = new JdbButton();
        findButton.setMargin(new Insets(0, 0, 0, 0));
        // The find button is bound to the same WAREH_NUM column that carries the custom edit
        // listener.
        findButton.setDataSet(optionSet);
        findButton.setColumnName("WAREH_NUM");
        findButton.setText("");
        warehNumPanel.add(findButton, BorderLayout.EAST);
        findButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        warehNameCaption = new JLabel();
        warehNameCaption.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        titlePanel.add(warehNameCaption, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNameField = new JdbTextField();
        warehNameField.setDataSet(optionSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setColumns(16);
        // The name field is display only. The warehouse validate method fills it from the unit
        // record.
        warehNameField.setEditable(false);
        titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docTypeCaption = new JLabel();
        docTypeCaption.setForeground(SystemColor.activeCaption);
        docTypeCaption.setText(DataModel.getDefault().getLabel("WAREH_DELIV_TASK.TASK_DOC_TYPE"));
        titlePanel.add(docTypeCaption, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docTypeCombo = new JdbComboBox();
        docTypeCombo.setDataSet(optionSet);
        // The combo edits the description column. Its pick list copies the matching code into
        // TASK_DOC_TYPE.
        docTypeCombo.setColumnName("TASK_DOC_TYPE_DESC");
        // A prototype of ten 'A' characters fixes the combo's width regardless of the descriptions
        // loaded.
        docTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        titlePanel.add(docTypeCombo, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fillerPanel = new JPanel();
        titlePanel.add(fillerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The edit buttons are hidden to match checkPrivileges, which turns insert, modify and
        // delete off.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        filterButton.setVisible(false); 

        // Hiding the cancel button leaves the separator after it, so that separator is hidden by
        // its position in the toolbar.
        mainToolBar.getComponent( //For the separator
            mainToolBar.getComponentIndex(cancelButton) + 1
            ).setVisible(false);

        batchLabel = new JLabel();
        batchLabel.setText(DataModel.getDefault().getLabel("TASKS_PER_BATCH"));
        mainToolBar.add(batchLabel);

        batchSpinner = new JSpinner();
        // The batch size starts at 1 with a minimum of 1 and no upper limit. SelectRowsAction caps
        // it at the row count.
        batchSpinner.setModel(new SpinnerNumberModel(new Integer(1), new Integer(
            1), null, new Integer(1)));
        mainToolBar.add(batchSpinner);
        ( (JSpinner.DefaultEditor) batchSpinner.getEditor()).getTextField().setColumns(
            3);

        selectButton = new JButton();
        selectButton.setAction(selectRowsAction);
        // The text is cleared so the button shows only the action's icon, while the action's short
        // description stays as the tooltip.
        selectButton.setText("");
        mainToolBar.add(selectButton);

        mainToolBar.addSeparator();

        generateButton = new JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        mainToolBar.add(generateButton);

        mainToolBar.addSeparator();

        detailButton = new JButton();
        detailButton.setAction(detailAction);
        detailButton.setText("");
        mainToolBar.add(detailButton);
        
        mainToolBar.addSeparator();
        
        autoDelivCheck = new JCheckBox();
        mainToolBar.add(autoDelivCheck);
        // The caption is the AUTO_ACTION pattern with the bundle's DELIVER word placed in it.
        // Whether this box is ticked decides the PROGRESS value the worker sends.
        autoDelivCheck.setText(
        		MessageFormat.format(
        				DataModel.getDefault().getCaption("AUTO_ACTION")
        				, new Object[] {res.getString("DELIVER")}
        		));
        
        dispAfterGenCheck = new JCheckBox();
        // Showing the generated documents is on by default. A DISP_AFTER_GEN entry in the UI
        // parameter can turn it off in prepared.
        dispAfterGenCheck.setSelected(true);
        dispAfterGenCheck.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
        mainToolBar.add(dispAfterGenCheck);

        mainToolBar.addSeparator();
        
        printLabel = new JLabel();
        printLabel.setText(DataModel.getDefault().getLabel("PRINT"));
        mainToolBar.add(printLabel);

        printCrrCheck = new JCheckBox();
        // setAction gives the box the action's caption as its text. Clicking the box toggles it,
        // and PrintCrrAction leaves that toggle alone.
        printCrrCheck.setAction(printCrrAction);
        
        mainToolBar.add(printCrrCheck); 

        printCivCheck = new JCheckBox();
        printCivCheck.setAction(printCivAction);
        
        mainToolBar.add(printCivCheck);

        ttlQtyCaption = new JLabel();
        ttlQtyCaption.setText(DataModel.getDefault().getLabel("WAREH_DELIV_TASK.TTL_QTY"));
        footerExtendedPanel.add(ttlQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyLabel = new JdbLabel();
        // The footer labels show the sum columns of the list. The "0" text is only what they show
        // before the data set supplies a value.
        ttlQtyLabel.setDataSet(dataSet);
        ttlQtyLabel.setColumnName("TTL_QTY_SUM");
        ttlQtyLabel.setText("0");
        footerExtendedPanel.add(ttlQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlValCaption = new JLabel();
        ttlValCaption.setText(DataModel.getDefault().getLabel("WAREH_DELIV_TASK.TTL_VAL"));
        footerExtendedPanel.add(ttlValCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlValLabel = new JdbLabel();
        ttlValLabel.setDataSet(dataSet);
        ttlValLabel.setColumnName("TTL_VAL_SUM");
        ttlValLabel.setText("0");
        footerExtendedPanel.add(ttlValLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerFillPanel = new JPanel();
        footerExtendedPanel.add(footerFillPanel, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Lists the orders of the chosen document type through the ScatteredOrderDeliver service.
     * evaSession is passed on unchanged together with the type code from optionSet.
     */
    protected Object listEntity(Object evaSession) throws Exception {
        VariantHolder respHolder = new VariantHolder();
        // The response holder starts with an empty TransientRecordSet, which the remote call fills
        // with rows.
        respHolder.value = new TransientRecordSet();

        VariantHolder respMsgHolder = new VariantHolder();

        if (!new RMIProxy(
        		Consumer.getDefaultConsumer().getSession()).
        			newStub(ScatteredOrderDeliver.class).
            list(
                  optionSet.getString("TASK_DOC_TYPE")
                , evaSession
                , respHolder
                , respMsgHolder)) {
            // A false result becomes a RemoteException carrying the server's message, so the
            // refresh fails instead of showing an empty list.
            throw new RemoteException((String)respMsgHolder.value);
        }

        return respHolder.value;
    }

    protected void prepared(Object preparedData) throws RemoteException {
    	try {
	    	// Any failure here, such as a missing or non-numeric parameter, leaves defaultDays at
	    	// -1, which turns off the default date range.
	    	defaultDays = new Integer(
	    			SysParameterHelper.getValue(
	    					"DEFAULT_DAYS_IN_DOC_FILTER"));
    	}
    	//if not defined or syntax error or ...
    	catch (Exception e) {
    	}
    	
        // Slot 0 of the prepared data is never filled or read; the lookups start at index 1.
        Object[] preparedDatum = (Object[])preparedData;

        // The indexes here must match the slots filled in prepareData: circles 1, progress 2,
        // delivery way 3, document types 4, external systems 5, color 6, spec 7, edition 8 and
        // boolean 9.
        RecordSet rccRecordSet = (RecordSet)preparedDatum[1];
        RecordSet progressRecordSet = (RecordSet)preparedDatum[2];
        RecordSet delivWayRecordSet = (RecordSet)preparedDatum[3];
        RecordSet docTypeRecordSet = (RecordSet)preparedDatum[4];
        RecordSet exSysRecordSet = (RecordSet)preparedDatum[5];

        DataSetHelper.loadFromRecordSet(exSysSet, exSysRecordSet);
        
        // The type list is cloned before rows are removed, so only this copy is narrowed to "CDO"
        // and the record set passed in keeps all its types. The loop runs from the last index
        // down, so deleting a row never shifts an index that has not been visited yet.
        RecordSet tempDocTypeRecordSet = (RecordSet)docTypeRecordSet.clone();
        //in tempDocTypeRecordSet, delete all docs other than CDO
        for (int i = tempDocTypeRecordSet.recordCount()-1; i >= 0; --i) {
        	if (! tempDocTypeRecordSet.getRecord(i).getField("CODE").
        		toString().equals("CDO"))
        		tempDocTypeRecordSet.delete(i);
        }
        // docTypeSet feeds both the type combo and the source type description of crrDocSet, so
        // both see only the "CDO" entry.
        DataSetHelper.loadFromRecordSet(docTypeSet, tempDocTypeRecordSet);
        DataSetHelper.loadFromRecordSet(rccSet, rccRecordSet);
        DataSetHelper.loadFromRecordSet(progressSet, progressRecordSet);
        DataSetHelper.loadFromRecordSet(delivWaySet, delivWayRecordSet); 
        DataSetHelper.loadFromRecordSet(colorSet, (RecordSet)preparedDatum[6]);
        DataSetHelper.loadFromRecordSet(specSet, (RecordSet)preparedDatum[7]);
        DataSetHelper.loadFromRecordSet(editionSet, (RecordSet)preparedDatum[8]);
        DataSetHelper.loadFromRecordSet(boolSet, (RecordSet)preparedDatum[9]);

        // The UI parameter has the form key=value;key=value. Entries with no value or an empty
        // value are skipped, and unknown keys are ignored. A batch size that is not a number
        // throws NumberFormatException out of prepared.
        if (uiConfig != null && uiConfig.trim().length() > 0) {
	        // For example, "ROWS_PER_BATCH=20;CIV_PRN=;X=1" sets the spinner to 20, skips CIV_PRN
	        // because its value is empty, and ignores X. Keys are matched exactly, so "
	        // ROWS_PER_BATCH=20" with a leading space is ignored too.
	        for (String s : uiConfig.split(";")) {
	        	String[] ss = s.split("=");
	        	
	        	if (ss.length < 2 || ss[1].trim().length() == 0) {
	        		continue;
	        	}
	        	else if (ss[0].equals("ROWS_PER_BATCH")) {
	        		// The value is parsed without trimming, so "20 " throws NumberFormatException
	        		// out of prepared.
	        		batchSpinner.setValue(Integer.parseInt(ss[1]));
	        	}
	        	else if (ss[0].equals("AUTO_DELIV")) {
	        		// The check boxes are switched with doClick only when they differ from the
	        		// configured value, so their attached actions fire exactly as they would for a
	        		// user click.
	        		if ((BoolStr.getBoolean(ss[1]) && (!autoDelivCheck.isSelected())) 
	        				|| ((!BoolStr.getBoolean(ss[1])) && autoDelivCheck.isSelected()))
	        			autoDelivCheck.doClick();
	        	}
	        	else if (ss[0].equals("DISP_AFTER_GEN")) {
	        		if ((BoolStr.getBoolean(ss[1]) && (!dispAfterGenCheck.isSelected())) 
	        				|| ((!BoolStr.getBoolean(ss[1])) && dispAfterGenCheck.isSelected()))
	        			dispAfterGenCheck.doClick();
	        	}
	        	else if (ss[0].equals("CRR_PRN")) {
	        		// The print entries only set fields, and the lines after the loop copy those
	        		// fields into the check boxes.
	        		printCrrOnGenerate = BoolStr.getBoolean(ss[1]);
	        	}
	        	else if (ss[0].equals("CIV_PRN")) {
	        		printCivOnGenerate = BoolStr.getBoolean(ss[1]);
	        	}
	        }
        }
        // The boxes are set after parsing, so without CRR_PRN or CIV_PRN entries both end up
        // cleared.
        printCrrCheck.setSelected(printCrrOnGenerate);
        printCivCheck.setSelected(printCivOnGenerate);
        
        if (docTypeSet.rowCount() > 0) {
	        // The first document type is selected later on the event queue. Its change listener
	        // then sets the id flag and empties the list.
	        SwingUtilities.invokeLater(new Runnable() {
	        	public void run() {
	        		docTypeCombo.setSelectedIndex(0);
	        	}
	        });
        }
        
        // The filter panel receives this frame's privilege key under PRIV_SHOP and PRIV_FWDR.
        dataSetFilterPanel.getVariables().put("PRIV_SHOP", "SCATTERED_ORDER_DELIVER");
        dataSetFilterPanel.getVariables().put("PRIV_FWDR", "SCATTERED_ORDER_DELIVER");

        // Multiple interval selection lets the batch select action and the user pick any set of
        // rows to generate together.
        listTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        if (externalOptions != null) {
        	// The warehouse id comes from buildExternalOptions. Without external options, or
        	// without the key, the warehouse stays empty.
        	BigDecimal warehId = (BigDecimal)externalOptions.get("WAREH_ID");
        	
        	if (warehId != null) {
        		VariantHolder respHolder = new VariantHolder();
        		
        		respHolder.value = new TransientRecordSet();
        		
        		VariantHolder respMsgHolder = new VariantHolder();
        		
        		// The unit record is kept so that the warehouse validate triggered by the next
        		// line can reuse it instead of looking it up again.
        		if (new RMIProxy(
            		Consumer.getDefaultConsumer().getSession()).
            			newStub(SysOwnerUnit.class).get(
            				(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")
            				, warehId
            				, "WH"
            				, respHolder
            				, respMsgHolder)) {
        			
        			// When the server lookup returns false, the warehouse stays empty and no
        			// message is shown.
        			unitRecord = ((RecordSet)respHolder.value).getRecord(0);
        			
        			optionSet.setString("WAREH_NUM", unitRecord.getField("UNIT_NUM").getString());
        		}
        	}
        }
        
        // showStatus runs after loading, so the actions match the current selection and privilege.
        showStatus();
    }

    protected Object prepareData() throws Exception{
        // entityClass names the ScatteredOrderDeliver service interface, the same one listEntity
        // and the generate worker call.
        entityClass = ScatteredOrderDeliver.class;

        // The array has ten slots and fills 1 to 9. prepared reads them back by the same indexes.
        Object[] preparedData = new Object[10];

        preparedData[1] = RetailCircleHelper.getJoinedRecordSet();
        preparedData[2] = SysCodeHelper.getRecordSet("CUO_PROG");
        preparedData[3] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
        preparedData[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
        preparedData[5] = SysCodeHelper.getRecordSet("EX_SYS_ID");
        preparedData[6] = ColorHelper.getRecordSet();
        preparedData[7] = SpecHelper.getRecordSet();
        preparedData[8] = SysCodeHelper.getRecordSet("EDITION");
        preparedData[9] = SysCodeHelper.getRecordSet("BOOLEAN");
        
        // The UI parameter is only stored here and is parsed in prepared, once the toolbar widgets
        // it sets exist.
        uiConfig = SysParameterHelper.getValue("UI_SCATTERED_ORDER_DELIVER");
        
        docUidTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED"));
        
        // The report action is used only when the parameter splits into exactly two parts,
        // prefix:name. In all other cases the built-in report files are printed.
        String[] parts = SysParameterHelper.getValue("SCATTERED_ORDER_DELIVER_REPORT_ACTION").split(":");
        
        // For example, "P:N" gives prefix "P" and name "N", and the receipt report is then looked
        // up as "PCRR". "P:N:X" splits into three parts and "P:" into one, so both fall back to
        // the built-in report files.
        if (parts.length == 2) {
        	reportPrefix = parts[0];
        	reportName = parts[1];
        }
        
        return preparedData;
    }

    protected void showStatus() {
        super.showStatus();
        
        // The count of selected table rows decides which actions are enabled.
        int[] rowArray = listTable.getSelectedRows();
        int rowCount = rowArray.length;
        
    	// Generating needs the privilege and at least one selected row. Opening the detail needs
    	// the privilege and exactly one selected row. Selecting a batch needs no privilege.
    	generateAction.setEnabled(hasPrivilege && rowCount > 0);
    	detailAction.setEnabled(hasPrivilege && rowCount == 1);
    	selectRowsAction.setEnabled(rowCount > 0);
    }

	private DetailAction detailAction;
	private GenerateAction generateAction;
	private SelectRowsAction selectRowsAction;

    private class DetailAction extends AbstractAction {
        private DetailAction() {
        	// The action caption is the DETAIL pop-up text from the data model.
        	super(DataModel.getDefault().getPopUp("DETAIL"), null);
        	
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass(
            			).getClassLoader(
            			).getResource(
        "com/jalratro/workbench/resources/buttons/detail.png")));
            }
            
            putValue(SHORT_DESCRIPTION
            		, DataModel.getDefault().getCaption("DETAIL"));
        }

        public void actionPerformed(ActionEvent event) {
        	// The check for an empty list comes first, so reading DOC_NUM never happens without a
        	// current row.
        	if (dataSet.isEmpty()) return;
        	
        	// Rows with an empty document number are ignored.
        	if (dataSet.getString("DOC_NUM").length() == 0) return;
	    	
			// The document opens under the chosen type with the current row's number. It is
			// attached to this frame when Workbench.singleTask is set and to the work area
			// otherwise.
			DocHelper.showByKey(Workbench.singleTask ? ScatteredOrderDeliverFrame.this : Workbench.workArea,
					optionSet.getString("TASK_DOC_TYPE")
					, dataSet.getString("DOC_NUM"));
        }
    }

    private class GenerateAction extends AbstractAction {
        private GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader(
                    ).getResource("com/jalratro/workbench/resources/buttons/generate.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent event) {
            int[] indexArray = listTable.getSelectedRows();
            
            // Nothing is sent when no row is selected, although showStatus already disables the
            // action in that case.
            if (indexArray.length == 0) return;
            
            // Internal rows are collected instead of visible indexes because the hook deletes rows
            // one by one. Each deletion shifts the visible indexes that follow it, but internal
            // rows keep pointing at the same record.
            final ArrayList<Long> dataSetRowList = new ArrayList<Long>();
            // Document numbers are copied out on the event thread, before the worker starts. The
            // worker then never has to move the cursor of the list data set.
            final String[] docNumArray;
            {
            	ArrayList<String> docNumList = new ArrayList<String>();
            	
	            for (int index : indexArray) {
	                // Each selected table index is used as a row position in the list data set,
	                // which also moves the data set cursor to that row.
	                dataSet.goToRow(index);
	
	                docNumList.add(dataSet.getString("DOC_NUM"));
	                dataSetRowList.add(dataSet.getInternalRow());
	            }
	
	            docNumArray = docNumList.toArray(new String[0]);
            }

            // worker is shared by the frame. This action replaces its worker and hook each time it
            // runs, and the hook clears itself after running.
            worker.setWorker(new WireWorker.Worker() {
                // This runs off the event thread. It only reads the option set, the check boxes
                // and the final arrays captured beforehand; the table rows are removed later in
                // the hook.
                public Object work() throws Throwable {
                	HashMap<String, Object> optionMap = new HashMap<String, Object>();
                	
                	// WAREH_ID was filled by the warehouse validate method. The service receives
                	// it together with a PROGRESS value chosen from the auto check box.
                	optionMap.put("WAREH_ID"
                			, optionSet.getBigDecimal("WAREH_ID"));
                	
					// "DD" is sent only when the auto check box is both enabled and selected. The
					// listeners below disable it whenever the warehouse or the document type needs
					// unique ids, so in that case "CN" is always sent.
					optionMap.put("PROGRESS"
							, (autoDelivCheck.isEnabled() && autoDelivCheck.isSelected()) ?
									"DD" : "CN");
                	
                    VariantHolder respMsgHolder = new VariantHolder();
                    ScatteredOrderDeliver scatteredOrderDeliver = new RMIProxy(
                    		Consumer.getDefaultConsumer(
                    		).getSession(
                    		)).newStub(ScatteredOrderDeliver.class);
                    
                    //Call Generate Service
                    VariantHolder resultHolder = new VariantHolder();
                    // The service receives the type, the document numbers in selection order and
                    // the option map. A false result ends the work with the server message in a
                    // RemoteException.
                    if (!scatteredOrderDeliver.generate(
                    		  optionSet.getString("TASK_DOC_TYPE")
                    		, docNumArray
                    		, optionMap
                    		, resultHolder
                    		, respMsgHolder)) {
                    	throw new RemoteException((String)respMsgHolder.value);
                    }
                    // The result holds four slots: 0 is the generate result, 1 is one delivery
                    // order per document, 2 is one receipt per document and 3 is one invoice per
                    // document. A slot stays null when its print box is off, and the hook reads
                    // slots 2 and 3 only under those same checks.
                    Object[] cdrCiv;
                    Object[] cdrSet = null;
                    Object[] civ = null;
                    // The print boxes are read here on the worker thread, so the arrays are sized
                    // to one slot per document only for the kinds of output chosen at this moment.
                    if ((printCrrCheck.isSelected() || printCivCheck.isSelected())){
                    	cdrCiv = new Object[docNumArray.length];
                	}else{
                		cdrCiv = null;
                	}
                	if (printCrrCheck.isSelected()){
                		cdrSet = new Object[docNumArray.length];
                	}
                	if (printCivCheck.isSelected()){
                		civ = new Object[docNumArray.length];
                	}
                    
                    if ((printCrrCheck.isSelected() || printCivCheck.isSelected())) {
	                    // The three stubs are made once and reused for every document in the loop
	                    // below.
	                    CustomerDeliveryOrder customerDeliveryOrder = (new RMIProxy(
	                    		Consumer.getDefaultConsumer().getSession()).newStub(CustomerDeliveryOrder.class));
	                    CourierReceipt courierReceipt = (new RMIProxy(
	                    		Consumer.getDefaultConsumer().getSession()).newStub(CourierReceipt.class));
	                    CustomerInvoice customeInvoice = (new RMIProxy(
	                    		Consumer.getDefaultConsumer().getSession()).newStub(CustomerInvoice.class));
	                    
                    	for (int i = 0; i < docNumArray.length; i++){
                    		// Each entry uses the same number that was sent to generate, and the
                    		// lookup of the delivery order is made under that number.
                    		String cdoNum = docNumArray[i];
    					    VariantHolder respCdoHolder = new VariantHolder();
    					    // The delivery order holder carries four slots. Only slots 0 (the
    					    // header) and 1 (the detail lines) are read below.
    					    respCdoHolder.value = new RecordSet[] {new TransientRecordSet(),new TransientRecordSet(), null, null};
    					    if (!customerDeliveryOrder.get(
    					    		cdoNum
    					    		, respCdoHolder
    					    		, respMsgHolder)) {
    					        // A failed lookup of the delivery order throws with no message.
    					        // The receipt and invoice lookups below pass on the server message
    					        // instead.
    					        throw new Exception();
    					    }
    					    // The whole holder array is kept per document in slot 1 of the result,
    					    // for the handle unit that receives the work result.
    					    cdrCiv[i] = respCdoHolder.value;
    					    RecordSet cdo = ((RecordSet[])respCdoHolder.value)[0];
    					    RecordSet cdoDetail = ((RecordSet[])respCdoHolder.value)[1];
    					    // Record 0 of the header is read without a count check, so the call
    					    // above must return at least one header row for each generated
    					    // document.
    					    String crrNum = cdo.getRecord(0).getField("CRR_NUM").getString();
    					    String civNum = cdo.getRecord(0).getField("CIV_NUM").getString();
    					    
    					    VariantHolder respCrrHolder = new VariantHolder();
    					    // The receipt holder starts with two empty sets, header and detail,
    					    // which the get call fills. showCourierReceipt reads them at indexes 0
    					    // and 1.
    					    respCrrHolder.value = new RecordSet[] {new TransientRecordSet(),new TransientRecordSet()};
    					    if (printCrrCheck.isSelected()){
		    					if (!courierReceipt.get(
		    							crrNum
		    							, respCrrHolder
		    							, respMsgHolder)){
		    						throw new Exception((String)respMsgHolder.value);
		    					}
		    					// Slot 2 of the result gets one two-set receipt entry per
		    					// document, in the same order as docNumArray.
		    					cdrSet[i] = respCrrHolder.value;
    					    }
    					    
    					    VariantHolder respCivHolder = new VariantHolder();
    					    // Only a single record set is passed for the invoice, and it holds the
    					    // invoice header.
    					    respCivHolder.value = new TransientRecordSet();
    					    if (printCivCheck.isSelected()){
		    					if (!customeInvoice.get(
		    							civNum
		    							, respCivHolder
		    							, respMsgHolder)){
		    						throw new Exception((String)respMsgHolder.value);
		    					}
		    					// Each invoice entry pairs its header with the delivery order
		    					// detail lines, because showCustomerInvoice reads index 0 as the
		    					// header and index 1 as the detail.
		    					civ[i] = (Object) new RecordSet[] {(RecordSet)respCivHolder.value, cdoDetail};
    					    }
                    	}
                    }            
                   
                    // The array order must stay as the hook reads it: 0 result, 1 delivery orders,
                    // 2 receipts, 3 invoices.
                    return new Object[] {resultHolder.value, cdrCiv, cdrSet ,civ};
                }
            });

            worker.setHook(new WireWorker.Hook() {
                public void hook(Object workResult) {
                    // The hook clears itself, the corrector and the resumer first, so that a later
                    // start of the shared worker does not run this document list again.
                    worker.setHook(null);
                	worker.setCorrector(null);
                	worker.setResumer(null);
                	
                	//Call Handle Unit
                	{
                		// The handle unit is optional. Any failure to get it or run it is printed
                		// and the rest of the hook still runs.
                		ScatteredOrderDeliverHandle handle = null;
                		
                		// A missing or failing handle unit is only logged, so generation goes on
                		// to row removal and printing without it.
                		try {
                			handle = (ScatteredOrderDeliverHandle)UnitManager.getUnit(
                					ScatteredOrderDeliverHandle.class);
			        	}
                		catch (Exception e) {
                			e.printStackTrace();
                		}
                		
                		if (handle != null) {
                			VariantHolder dataHolder = new VariantHolder();
                			
                			// The handle receives the whole four-slot work result through the
                			// holder.
                			dataHolder.value = workResult;
	                    	try {
	                    		handle.execute(dataHolder);
	                    	}
	                    	catch (Exception e) {
	                    		e.printStackTrace();
	                    	}
                    	}
                	}
                	
                    // The loading flag is set around the bulk delete and reset in finally.
                    // Deleting is enabled only for this loop and switched off again at once,
                    // because the frame otherwise forbids deletion.
                    loading = true;
                    try {
                        dataSet.setEnableDelete(true);

                        for (Long internalRow : dataSetRowList) {
			                // goToInternalRow finds each generated row by its stored internal row,
			                // whatever deletions have happened before it.
			                dataSet.goToInternalRow(internalRow);

			                dataSet.deleteRow();
			            }
                        
                        // Deletion is switched off again inside the try. If a delete throws, only
                        // loading is reset by the finally block.
                        dataSet.setEnableDelete(false);
                    }
                    finally {
                        loading = false;
                    }

                    // Slot 0 is the generate result from the server. It is passed as the key array
                    // when the "GDN" documents are opened.
                    Object attrArray =
                    	((Object[]) workResult)
                    	[0]
                    	;
                    // The print boxes are read again here, after the work has run. If the user
                    // changes a box while the worker runs, cdrArray or cdrCivArray can be null
                    // while the loop below still indexes into it.
                    Object[] cdrArray = printCrrCheck.isSelected() ? (Object[]) 
                    	((Object[]) workResult)
                    	[2]
                        : null;
                    Object[] cdrCivArray =  printCivCheck.isSelected() ? (Object[]) 
                        	((Object[])workResult)
                        	[3]
                            : null;
                    
                    if (printCrrCheck.isSelected() || printCivCheck.isSelected()) {
	                    // Documents are printed in selection order. For each one the receipt comes
	                    // before the invoice.
	                    for (int i = 0;i < docNumArray.length;i++) {
	                    	if (printCrrCheck.isSelected()) {
	                    		showCourierReceipt(cdrArray[i]);
	                    	}
	                    	if (printCivCheck.isSelected()) {
	                    		showCustomerInvoice(cdrCivArray[i]);
	                    	}
	                    }
                    }
                    // The created documents open as "GDN" only when the box is ticked and the
                    // server returned a result. In every other case the user gets a plain
                    // completion message.
                    if (dispAfterGenCheck.isSelected() && (attrArray != null)) {
                        DocHelper.showByKey(Workbench.singleTask ? ScatteredOrderDeliverFrame.this : Workbench.workArea,
                      		"GDN"
                      		, (Object[])attrArray);                 
                    }
                    else {
                        // The completion message shows whenever the documents are not opened,
                        // including when the server returned no result.
                        JOptionPane.showMessageDialog(ScatteredOrderDeliverFrame.this
                        		, DataModel.getDefault().getSentence("MSG_DONE"));
                    }

                    // The generated rows are gone by now, so showStatus recomputes the actions
                    // from the new selection.
                    showStatus();
                }
            });

            // The worker runs work off the event thread and then calls the hook with its result.
            worker.start();
        }
    }

    private class ListTableMouseListerner extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // A click count of two or more counts as a double click. The row under the cursor is
            // not used; the document opened is the data set's current row.
            if (e.getClickCount() >= 2) {
            	if (dataSet.getRowCount() > 0) {
	                // detailAction is enabled only with the privilege and exactly one selected
	                // row, so a double click obeys the same rules as the detail button. The number
	                // is trimmed first, so a blank number is ignored too.
	                if ((dataSet.getString("DOC_NUM").trim().length() > 0) && detailAction.isEnabled()) {
	                    DocHelper.showByKey(Workbench.singleTask ? ScatteredOrderDeliverFrame.this : Workbench.workArea,
	                    		optionSet.getString("TASK_DOC_TYPE")
	                    		, dataSet.getString("DOC_NUM"));
	                }
            	}
            }
        }
    }

    private class OptionDataSetDocTypeColumnChangeListner extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
        	//Set Doc UID Required along with the change in Doc Type
        	dataSet.setString("DOC_UID_REQD", 
        		BoolStr.getBoolean(docUidTable.get(
        			new String[]{dataSet.getString("TASK_DOC_TYPE")}
        			, null)) ? "T" : "F");
        	
        	// This enable and click logic is repeated in the warehouse validate method and the two
        	// copies must stay in step. The box is briefly enabled so that doClick can clear it,
        	// and then it is disabled again; a disabled box would not respond to doClick.
        	if (BoolStr.getBoolean(dataSet.getString("WAREH_UID_REQD"))
        			|| BoolStr.getBoolean(dataSet.getString("DOC_UID_REQD") )) {
        		if (autoDelivCheck.isSelected()) {
	        		autoDelivCheck.setEnabled(true);
	        		autoDelivCheck.doClick();
        		}
        		autoDelivCheck.setEnabled(false);
        	}
        	else {
        		autoDelivCheck.setEnabled(true);
        	}
        	// Any change of document type empties the list, so rows listed under the old type can
        	// never be generated under the new one.
        	ScatteredOrderDeliverFrame.this.dataSet.empty();
        }
    }

    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Emptying the list keeps rows from an old warehouse from being generated under the new
         * one.
         */
        public void changed(DataSet dataSet, Column column, Variant value) {
        	//Clear the scattered_order list along with the change in Warehouse
            ScatteredOrderDeliverFrame.this.dataSet.empty();
        }

        public void validate(DataSet dataSet, Column column, Variant value) {
        	// An empty warehouse number is stored as null and also clears the id and the name.
        	// This null is what makes beforeRefresh reject the refresh.
        	if (value.getString().length() == 0) {
	            value.setNull(1);
	            dataSet.setAssignedNull("WAREH_ID");
	            dataSet.setAssignedNull("WAREH_NAME");

	            return;
	        }
        	
            // The cached unit record is reused only when it matches the typed number, as it does
            // after a pick from the dialog or an external warehouse id. Otherwise the unit is
            // looked up again on the server.
            if ((unitRecord == null) || (!unitRecord.getField("UNIT_NUM").getString().equals(value.getString()))) {
            	VariantHolder unitRespHolder = new VariantHolder();
                unitRespHolder.value = new TransientRecordSet();

                VariantHolder unitRespMsgHolder = new VariantHolder();

                try {
	                // The unit is looked up by number within the current owner and with the "WH"
	                // unit kind, the same kind the select dialog uses.
	                if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                            value.toString(), "WH", true, ScatteredOrderDeliverFrame.this, unitRespHolder, unitRespMsgHolder)) {
	                    throw new Exception((String)unitRespMsgHolder.value);
	                }
	
	                unitRecord = ((RecordSet)unitRespHolder.value).getRecord(0);
	
	                // The value is overwritten with the number the server returns, so the field
	                // shows the stored spelling of the unit number.
	                value.setString(unitRecord.getField("UNIT_NUM").getString());
                }
                catch (Exception e) {
                    // A failed lookup rejects the edit as a DataAwareException tied to the column
                    // and the number field, with the lookup's message.
                    throw new DataAwareException(1004,
                        e.getMessage(),
                        column,
                        warehNumField);
                }
            }

            // The id and name come either from the cached record or from the fresh lookup,
            // whichever the branch above left in unitRecord.
            BigDecimal warehId = unitRecord.getField("UNIT_ID").getNumber();
            dataSet.setBigDecimal("WAREH_ID", warehId);
            dataSet.setString("WAREH_NAME", unitRecord.getField("UNIT_NAME").getString());

            // The cache is cleared after each use, so the next validate does a fresh lookup unless
            // a dialog pick fills it again.
            unitRecord = null;

            Record warehRecord = null;
            try {
            	// The warehouse record is fetched by id because the unit record does not hold the
            	// unique-id settings read below.
            	Warehouse warehouse = (new RMIProxy(
            			Consumer.getDefaultConsumer().getSession()
            			).newStub(Warehouse.class));

            	VariantHolder respHolder = new VariantHolder();
            	respHolder.value = new TransientRecordSet();

            	VariantHolder respMsgHolder = new VariantHolder();
            	if (!warehouse.get(
            			warehId
            			, respHolder
            			, respMsgHolder)) {
            		throw new Exception((String)respMsgHolder.value);
            	}

            	warehRecord = ((RecordSet)respHolder.value).getRecord(0);
            }
            catch (Exception e) {
            	throw new DataAwareException(1004,
            			e.getMessage()
            			, column
            			, warehNumField);
            }
            // The warehouse counts as needing unique ids when any one of pick id required, area
            // adopted or id adopted is true; the result is stored as "T" or "F".
            dataSet.setString("WAREH_UID_REQD", 
            		(BoolStr.getBoolean(
            				warehRecord.getField("PICK_UID_REQD").getString()) || 
            			 BoolStr.getBoolean(
            			 warehRecord.getField("CLN_AREA_ADOPTED").getString())
            		  || BoolStr.getBoolean(
            				  warehRecord.getField("UID_ADOPTED").getString())) ? "T" : "F");
            // Both flags are checked together, so a warehouse with no unique ids still leaves the
            // box disabled when the document type needs them.
            if (BoolStr.getBoolean(dataSet.getString("WAREH_UID_REQD"))
        			|| BoolStr.getBoolean(dataSet.getString("DOC_UID_REQD") )) {
        		if (autoDelivCheck.isSelected()) {
	        		autoDelivCheck.setEnabled(true);
	        		autoDelivCheck.doClick();
        		}
        		autoDelivCheck.setEnabled(false);
        	}
        	else {
        		autoDelivCheck.setEnabled(true);
        	}
        }
    }

    private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // The dialog lists warehouse units of the current owner under this frame's privilege
            // key.
            RecordSet selectedRecordSet =
                    SysOwnerUnitSelectDialog.select(ScatteredOrderDeliverFrame.this
                    , (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")
                    , "WH"
                    , null
                    , false
                    , true
                    , "SCATTERED_ORDER_DELIVER");
            if (selectedRecordSet != null) {
                // The picked record is cached so the validate method that follows can take the id
                // and name from it without another server lookup.
                unitRecord = selectedRecordSet.getRecord(0);

                Variant warehNumVar = new Variant(Variant.STRING);
                warehNumVar.setString(unitRecord.getField("UNIT_NUM").getString());

                return warehNumVar;
            } else {
                // A cancelled dialog yields null, and no new number is offered for the column.
                return null;
            }
        }
    }

    private void showCourierReceipt(Object cdrArray) {    
    	// The argument is the two-set array built by the worker: index 0 is the receipt header and
    	// index 1 its source document rows.
    	RecordSet headerRecord = ((RecordSet[])cdrArray)[0];
    	RecordSet detailRecord = ((RecordSet[])cdrArray)[1];
    	// The receipt number from the first header row is used to register the print before the
    	// configured report runs.
    	final String crrNum = headerRecord.getRecord(0)
    		.getField("CRR_NUM").getString();
    	
    	// The shared sets are emptied and refilled for each document, since the report data points
    	// at crrSet and crrDocSet.
    	crrSet.empty();
    	crrDocSet.empty();
    	
        DataSetHelper.loadFromRecordSet(
        		crrSet
    			, headerRecord);
        DataSetHelper.loadFromRecordSet(
        		crrDocSet
    			, detailRecord);
    	
    	// The header is copied to a final local so the anonymous builder below can read it.
    	final RecordSet joinedRS = headerRecord;
    	
    	// A report action is built only when a report prefix and name were configured.
    	if ((reportPrefix != null) && (reportName != null)) {
	        // The report action is looked up as the prefix plus "CRR", with the configured name as
	        // its only report.
	        reportListener = Report.buildReportAction(
	        		  null
	        		, reportPrefix + "CRR"
	        		, new String[]{reportName}
	        		, new Report.Builder() {
	            		public void build(
	            				  String reportPath
	            				, VariantHolder parameters
	            				, VariantHolder data
	            				) {
	                        VariantHolder respMsgHolder = new VariantHolder();
	                        
	                        // The print is registered before the report data is set up. A false
	                        // result throws with the server message, and no parameters or data are
	                        // set.
	                        if (!DocPrintHelper.register("CRR"
	                        		, (BigDecimal)Consumer.getDefaultConsumer()
	                        			.getEnv("OWNER_ID")
	                        		, crrNum
	                        		, respMsgHolder)
	                        		) {
	                        	throw new RuntimeException(
	                        			(String)respMsgHolder.value);
	                        }

	            			// Report parameters come from the fields of the first header record,
	            			// and the rows come from crrDocSet.
	            			parameters.value = Report.buildParametersFromRecord(
	            					joinedRS.getRecord(0)
	            					, null);
	            			data.value = crrDocSet;
	            		}
	            	}
	    			, null);
    	}
        
		// Once built, reportListener stays set, so later prints for this or the other document
		// type go through the stored action.
		if (reportListener != null) {
			// The stored action is run with a null event.
			reportListener.actionPerformed(null);
		}
		else {
			try {
				// Without a configured report, the built-in receipt layout prints the header
				// parameters with the detail rows. Any error is only printed.
				final String reportFileName =
				"com/jalratro/crosslink/logistics/transport/client/reports/CourierReceipt.jrxml";
				HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters = Report.buildParametersFromRecord(
							joinedRS.getRecord(0)
							, null);
				Report report = new Report(reportFileName, parameters, detailRecord);
				report.print(false);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
    }
    
    private void showCustomerInvoice(Object cdrCivArray){
    	// The argument is the pair built in the worker: the invoice header at index 0 and the
    	// delivery order detail lines at index 1.
    	RecordSet headerRecord = ((RecordSet[])cdrCivArray)[0];
    	RecordSet detailRecord = ((RecordSet[])cdrCivArray)[1];
    	
    	// The invoice number from the first header row is the key used to register the print.
    	final String civNum = headerRecord.getRecord(0).getField("CIV_NUM").getString();
    	
    	civSet.empty();
    	detailSet.empty();

        DataSetHelper.loadFromRecordSet(
        		civSet
    			, headerRecord);
        DataSetHelper.loadFromRecordSet(
        		detailSet
    			, detailRecord);
        
    	final RecordSet joinedRS = headerRecord;
    	
    	if ((reportPrefix != null) && (reportName != null)) {
	        // The invoice report is looked up as the prefix plus "CIV", with the same configured
	        // name as the receipt.
	        reportListener = Report.buildReportAction(
	        		  null
	        		, reportPrefix + "CIV"
	        		, new String[]{reportName}
	        		, new Report.Builder() {
	            		public void build(
	            				  String reportPath
	            				, VariantHolder parameters
	            				, VariantHolder data
	            				) {
	                        VariantHolder respMsgHolder = new VariantHolder();
	                        
	                        // The invoice print is registered under "CDO" with the invoice number,
	                        // while the receipt print is registered under "CRR".
	                        if (!DocPrintHelper.register("CDO"
	                        		, (BigDecimal)Consumer.getDefaultConsumer()
	                        			.getEnv("OWNER_ID")
	                        		, civNum
	                        		, respMsgHolder)
	                        		) {
	                        	throw new RuntimeException(
	                        			(String)respMsgHolder.value);
	                        }

	            			parameters.value = Report.buildParametersFromRecord(
	            					joinedRS.getRecord(0)
	            					, null);
	            			// The report rows are the delivery order detail lines loaded into
	            			// detailSet, not invoice lines.
	            			data.value = detailSet;
	            		}
	            	}
	    			, null);
    	}
        
		if (reportListener != null) {
			reportListener.actionPerformed(null);
		}
		else {
			try {
				// The built-in invoice layout gets the header parameters and the detail lines
				// directly, with no print registration. Errors are only printed.
				final String reportFileName =
				"com/jalratro/crosslink/retail/order/client/reports/CustomerInvoice.jrxml";
				HashMap<String, Object> parameters =
					new HashMap<String, Object>();
					parameters = Report.buildParametersFromRecord(
							joinedRS.getRecord(0)
							, null);
				Report report =
					new Report(reportFileName, parameters, detailRecord);
				report.print(false);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
    }
    private class PrintCrrAction extends AbstractAction {
        private PrintCrrAction() {
        	// The caption "CRR" from the data model becomes the check box text through setAction.
        	super(DataModel.getDefault().getCaption("CRR"), null);
            putValue(SHORT_DESCRIPTION
            		, DataModel.getDefault().getCaption("CRR"));
        }

        public void actionPerformed(ActionEvent event) {
        	// The box toggles itself when clicked directly. The action flips the box only when it
        	// is fired from some other source.
        	if (event.getSource() != printCrrCheck) {
                printCrrCheck.setSelected(!printCrrCheck.isSelected());
        	}
        }
    }
    /**
     * The report action is built in a print method and shared by both print methods.
     */
    private ActionListener reportListener = null;
    /**
     * Set by prepareData only when the report parameter splits into exactly two parts. While they
     * are null, the print methods use the built-in report files.
     */
    private String reportPrefix = null;
    private String reportName = null;

    private class PrintCivAction extends AbstractAction {
        private PrintCivAction() {
        	super(DataModel.getDefault().getCaption("CIV"), null);
            putValue(SHORT_DESCRIPTION
            		, DataModel.getDefault().getCaption("CIV"));
        }

        public void actionPerformed(ActionEvent event) {
        	// As with the receipt box, a direct click has already toggled the box, so only other
        	// sources flip it here.
        	if (event.getSource() != printCivCheck) {
                printCivCheck.setSelected(!printCivCheck.isSelected());
        	}
        }
    }
    
    private class SelectRowsAction extends AbstractAction {
        private SelectRowsAction() {
        	// The action is enabled by showStatus whenever at least one row is selected, with no
        	// privilege needed.
        	super(DataModel.getDefault().getCaption("SELECT"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass(
                	).getClassLoader(
                	).getResource(
                "com/jalratro/workbench/resources/buttons/select.png")));
            }
            putValue(SHORT_DESCRIPTION
            		, DataModel.getDefault().getCaption("SELECT"));
        }

        public void actionPerformed(ActionEvent event) {
        	// The cursor is moved to the first row before the top rows of the list are selected.
        	dataSet.goToRow(0);

            // If the batch size is larger than the list, all rows are selected. An empty list
            // makes the interval run from 0 to -1.
            int rowCount = Integer.parseInt(batchSpinner.getValue().toString());
            
            if (rowCount < 0) return;

            if (rowCount > dataSet.rowCount()) {
                rowCount = dataSet.rowCount();
            }

            // For example, a batch of 20 with 7 rows selects rows 0 to 6, and a batch of 3 selects
            // rows 0 to 2. Any earlier selection is replaced.
            listTable.getSelectionModel().setSelectionInterval(0, rowCount-1);
        }
    }

}
