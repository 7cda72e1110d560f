/*
 * Edits and processes batch deposit bills in a Swing master-detail frame, with one header row per
 * bill in masterDataSet and one detail row per card in detailDataSet. jbInit binds the dataset
 * columns to widgets and lookup pick lists, prepareData and prepared load the lookup tables and
 * system parameters, and column listeners keep header values, bill-type defaults and detail rows
 * in step as values change. Cards come in by typing in the detail table or through the assisted
 * card input panel, and each non-empty card number is looked up on the server before it is
 * accepted. State operations go through runBatchOperation for one or several selected list rows,
 * and showRowStatus enables them from each bill's PROGRESS, SUSPENDED and CANCELLED codes. The
 * loading flag and the currentCustomer and currentCard fields are shared between listeners and
 * depend on the order in which those listeners fire.
 */
package com.jalratro.crosslink.customer.deposit.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CardInputListener;
import com.jalratro.crosslink.assistant.client.CardInputPanel;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.deposit.intf.BatchDepositBill;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class BatchDepositBillFrame extends MasterDetailFrame {

	/**
	 * Toolbar hierarchy filter. prepared fills it with CodeValue items, the first with a null code
	 * and a blank text. listEntity, afterInsert and showRowStatus all read the selected item's
	 * code, and any change calls showStatus through UnitHierControlComboItemListener.
	 */
	private JComboBox toolBarUnitHierCombo;

	private JLabel toolBarUnitHierLabel;

	private JdbLabel checkerNameLabel;

	private JdbLabel operatorNumLabel;

	private JLabel totalDepQtyLabel;

	private JdbTextField totalDepValField;

	private JLabel totalDepValLabel;

	private JdbTextField docNumField;

	private JdbTextField docDateField;

	private JLabel docDateLabel;

	private JdbTextField depValField;

	private JLabel pntPsLabel;

	private JLabel fiscalDateLabel;

	private JdbDatePicker fiscalDatePicker;

	private JPanel basicInfoPanel;

	private JPanel remarksPanel;

	private JScrollPane remarksScrollPane;

	private JdbTextArea remarksArea = new JdbTextArea();

	private JdbTextField totalEgcValField;

	private JLabel totalEgcValLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JLabel checkTimeLabel;

	private JdbTextField fiscalUnitCodeField;

	private JLabel fiscalUnitCodeLabel;

	private JdbTextField fiscalUnitNameField;

	private JLabel fiscalUnitNameLabel;

	private JdbTextField custNumField;

	private JLabel custNumLabel;

	private JdbTextField checkTimeField;

	private JLabel extractorLabel;

	private JdbTextField execTimeField;

	private JLabel execTimeLabel;

	private JLabel checkerLabel;

	private JdbComboBox openCardCombo;

	private JLabel openCardLabel;

	/**
	 * Header hierarchy combo bound to UNIT_HIER_NAME. Its pick list writes UNIT_HIER_ID, which
	 * clears the detail rows, and showRowStatus keeps it enabled only while the toolbar filter
	 * shows the blank item.
	 */
	private JdbComboBox masterUnitHierCombo;

	private JPanel footerFillerPanel;

	/**
	 * Footer label bound to the TTL_DEP_QTY_SUM aggregate, so it shows the total across all loaded
	 * bills rather than the value of the current bill.
	 */
	private JdbLabel totalDepQtySumLabel;

	private JLabel footerTotalDepQtyLabel;

	private JdbLabel totalDepValSumLabel;

	private JLabel footerTotalDepValLabel;

	private JLabel unitHierLabel;

	private JdbComboBox openDaCombo;

	private JLabel openDaLabel;

	private JPanel brandPanel;

	private JdbComboBox brandCombo;

	private JdbButton brandButton;

	private JLabel brandLabel;

	private JLabel bdbTypeLabel;

	private JdbComboBox bdbTypeCombo;

	private JLabel depTypeLabel;

	private JdbComboBox depTypeCombo;

	private JLabel daTypeLabel;

	private JdbComboBox daTypeCombo;

	private JPanel custPanel;

	private JdbButton custButton;

	private JLabel custNameLabel;

	private JdbTextField custNameField;

	private JLabel daExpdDateLabel;

	private JLabel egcExpdDateLabel;

	private JdbTextField pntPsField;

	private JLabel univDtlLabel;

	private JdbComboBox univDtlCombo;

	private JLabel depValLabel;

	private JdbTextField payValField;

	private JLabel payValLabel;

	private JdbDatePicker daExpdDatePicker;

	private JLabel egcValLabel;

	private JdbDatePicker egcExpdDatePicker;

	private JdbTextField egcValField;

	private JdbTextField totalPayValField;

	private JLabel totalPayValLabel;

	private JLabel totalPntPsLabel;

	private JdbTextField totalPntPsField;

	private JPanel basicInfoFillerPanel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem abolishMenuItem;

	private JMenuItem execMenuItem;

	private JPanel footerLeftPanel;

	private JdbLabel progressLabel;

	private JLabel suspendedLabel;

	private JLabel cancelledLabel;

	private JPanel footerRightPanel;

	private JLabel operatorLabel;

	private JdbLabel operatorNameLabel;

	private JdbLabel extractorNameLabel;

	/**
	 * Boolean code lookup loaded from the "BOOLEAN" system codes. It serves as the pick list
	 * source for OPEN_DA, OPEN_CARD, UNIV_DTL, EFFECTIVE, SUSPENDED and CANCELLED, and each of
	 * those pick lists writes the chosen CODE into its own code column.
	 */
	private StorageDataSet codeDescDataSet;

	private StorageDataSet daTypeDataSet;

	private StorageDataSet depTypeDataSet;

	/**
	 * Progress codes from "BDB_PROG". They are used only to turn PROGRESS into readable text in
	 * the form and in the footer.
	 */
	private StorageDataSet progressDataSet;

	/**
	 * Hierarchies the user can deposit under. Apart from the pick list columns, afterInsert reads
	 * its first row and the customer number validator reads ROOT_UNIT_ID. Both afterInsert and
	 * that validator move this dataset's cursor, with first() and locate.
	 */
	private StorageDataSet unitHierDataSet;

	private StorageDataSet brandDataSet;

	private JPanel assistInputPanel;

	private JLabel assistDepValLabel;

	private JdbTextField assistDepValField;

	private JLabel assistPayValLabel;

	private JdbTextField assistPayValField;

	private JPanel assistPanel;

	/**
	 * Created in jbInit. The constructor attaches the listener that turns read cards into detail
	 * rows, prepared passes the freeze setting, and showRowStatus and the OPEN_CARD listener
	 * switch its exists check.
	 */
	private CardInputPanel cardInputPanel;

	private JLabel docNumLabel;

	/**
	 * Shows or hides the assisted input panels. showStatus and showRowStatus enable it only for a
	 * new bill or for one whose progress is "PG" or empty.
	 */
	private JCheckBox assistInputCheckBox;

	/**
	 * Bill types allowed for the user's "BDB" documents. Each row carries the default values and
	 * the *_ALT flags that BdbTypeControl reads by BDB_TYPE.
	 */
	private StorageDataSet bdbTypeDataSet;

	/**
	 * Gives the two assisted value fields the DEP_VAL and PAY_VAL column models so they format
	 * like the header fields. The card input listener reads the text of those fields, not this
	 * dataset.
	 */
	private StorageDataSet assistDataSet;

	private JdbTextField totalDepQtyField;

	/**
	 * Set by the BDB_TYPE validator while it writes the new type's defaults. During that time
	 * showRowStatus keeps the rules that are already loaded instead of reading BDB_TYPE again.
	 */
	boolean loading = false;

	/**
	 * Number of days back that initializeFilter puts into the document date filter. -1, or any
	 * value below 1, leaves the filter as it is.
	 */
	private int defaultDocFilterDays = -1;

	/**
	 * The CARD_AUTO_REGISTER system parameter. When it is set and the bill has OPEN_CARD true,
	 * unknown card numbers are let through, both in the card number validator and by turning off
	 * the card panel's exists check.
	 */
	private boolean cardAutoRegister;

	/**
	 * Card record from the latest lookup in the card number validator, or null when an unknown
	 * card was let through for auto registration. Only that validator reads it.
	 */
	private Record currentCard = null;

	/**
	 * Passes the picked customer from the customer picker to the CUST_NUM validator. customEdit
	 * stores the record, validate reuses it when the numbers match, and validate then sets it back
	 * to null.
	 */
	private Record currentCustomer;

	/**
	 * Read once in prepareData from CARD_INPUT_LOCKED_AT_WRONG_FORMULA and passed to the card
	 * input panel in prepared.
	 */
	private boolean freezeAtWrong;

	/**
	 * prepareData replaces this with DEPOSIT_ACCOUNT_CUSTOMER_SCOPE, which may come back null.
	 * Only "F", after trimming and uppercasing, removes the hierarchy limit from the customer
	 * picker.
	 */
	private String depositCustomerScope = "S";

	/**
	 * Card validation messages come from the Res bundle in this class's package. getBundle throws
	 * when the bundle is absent, so a missing bundle makes the class fail to initialise.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			BatchDepositBillFrame.class.getPackage().getName() + ".Res");

	/**
	 * Rules for the bill type that was read last. showRowStatus and the BDB_TYPE validator reload
	 * them, and showRowStatus reads them to enable the combos that the type controls.
	 */
	private BdbTypeControl bdbTypeControl = new BdbTypeControl();

	/**
	 * Each of the eight operations has a single action instance. Each actionPerformed passes its
	 * own field to runBatchOperation, which picks the remote method by the action's class, and
	 * showRowStatus enables or disables these instances.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private ExecAction execAction = new ExecAction();

    /**
     * Builds the widgets first and attaches the card input listener afterwards. The listener has
     * to come second because jbInit is where cardInputPanel is created.
     */
    public BatchDepositBillFrame() {
    	// pack() at the end of the constructor resizes the frame to its preferred size, so it
    	// replaces the width and height given here and only the 0,0 position stays.
    	this.setBounds(0,0,730,660);
        try {
          jbInit();
        }
        catch (Exception e) {
          // A failure in jbInit is only printed. Construction continues with whatever widgets were
          // created before the failure.
          e.printStackTrace();
          }
        
        // Adds one detail row for each card read by the card input panel. In row-entry mode the
        // deposit value from the inputter is required, and the pay value defaults to the deposit
        // value when it is left blank. All rows are posted together at the end.
        cardInputPanel.listener = new CardInputListener() {
            // records holds one record per card read by the panel, and each record has a CARD_NUM
            // field.
            public void input(RecordSet records) {
            	// Cards entered while the detail table is read-only are ignored.
            	if (!detailTable.isEditable()) {
            		return;
            	}
            	
                // In row entry mode (UNIV_DTL not true) every new row needs a deposit value, so an
                // empty deposit field stops the whole batch before any row is added. In header
                // mode the values come from DetailDataSetEditListener.inserted instead.
                if (!BoolStr.getBoolean(masterDataSet.getString("UNIV_DTL")) && 
                		assistDepValField.getText().length() == 0) {

                    JOptionPane.showMessageDialog(BatchDepositBillFrame.this, MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), 
                            DataModel.getDefault().getCaption("BDB.DEP_VAL")), getTitle(), 
                            JOptionPane.ERROR_MESSAGE);
                	return;
                }
                
                for (int row = 0; row < records.recordCount(); row++) {
                    String cardNum = records.getRecord(row).getField(
                            "CARD_NUM").getString();
                    
                    // Each card gets a new row. Setting CARD_NUM runs the card number validator,
                    // which looks the card up on the server. A rejected card throws out of input,
                    // and the rows inserted for earlier cards stay in the detail set.
                    detailDataSet.insertRow(false);
                    detailDataSet.setString("CARD_NUM", cardNum);
                    if (!BoolStr.getBoolean(masterDataSet.getString("UNIV_DTL"))) {
                    	// The text is parsed with new BigDecimal, so text that is not a number
                    	// throws NumberFormatException. For example, deposit "100" with pay left
                    	// blank gives DEP_VAL 100 and PAY_VAL 100, and pay "95" gives PAY_VAL 95.
                    	detailDataSet.setBigDecimal("DEP_VAL", 
                    			new BigDecimal(assistDepValField.getText()));
                    	if (assistPayValField.getText().length() == 0) {
                        	detailDataSet.setBigDecimal("PAY_VAL", 
                        			new BigDecimal(assistDepValField.getText()));
                    	} else {
                        	detailDataSet.setBigDecimal("PAY_VAL", 
                        			new BigDecimal(assistPayValField.getText()));
                    	}
                    }	
                  }
                
                // Posts the row being edited. showStatus then updates the toolbar and the action
                // states for the new detail rows.
                detailDataSet.post();
                showStatus();
            }
        };
    
    this.pack();
    }

    /**
     * Order matters here: lookup datasets are created first, the master columns are defined and
     * opened next, and the widgets bound to those columns come after them.
     */
    private void jbInit() throws Exception {
    	// These must exist before the PickListDescriptors below use them as sources. They stay
    	// empty until prepared loads them.
    	this.codeDescDataSet = new StorageDataSet();
    	this.unitHierDataSet = new StorageDataSet();
    	this.progressDataSet = new StorageDataSet();
    	this.depTypeDataSet = new StorageDataSet();
    	this.brandDataSet = new StorageDataSet();
    	this.daTypeDataSet = new StorageDataSet();
    	this.bdbTypeDataSet = new StorageDataSet();
    	this.assistDataSet = new StorageDataSet();
    	
    	// Each column takes its type and caption from the data model name passed to setModel. A
    	// description column with a pick list copies the chosen row's code into the column named
    	// in its destination array, and that copy is what fires the code column's listeners.
    	Column column01 = new Column();
        column01.setVisible(
        0);
        column01.setModel("BDB.UNIT_ID");

        Column column02 = new Column();
        column02.setVisible(
        0);
        column02.setModel("SYS_UNIT.UNIT_CODE");

        Column column03 = new Column();
        column03.setVisible(
        0);
        column03.setModel("SYS_UNIT.UNIT_NAME");

        Column column04 = new Column();
        column04.setModel("BDB.BDB_NUM");

        Column column05 = new Column();
        column05.setModel("BDB.DOC_DATE");

        Column column06 = new Column();
        column06.setModel("BDB.FSCL_DATE");

        Column column07 = new Column();
        column07.setModel("WAREH.FSCL_UNIT_ID");
        column07.setVisible(
        0);

        Column column08 = new Column();
        column08.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

        Column column09 = new Column();
        column09.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

        Column column1 = new Column();
    // BDB_TYPE. Its validator copies the chosen type's defaults into the header, and its changed
    // handler refreshes the row status.
    column1.addColumnChangeListener(new MasterDataSetBdbTypeColumnChangeListener());
        column1.setVisible(
        0);
        column1.setModel("BDB.BDB_TYPE");

        Column column11 = new Column();
        // Picking a description writes that type's BDB_TYPE into the row, which runs
        // MasterDataSetBdbTypeColumnChangeListener. For example, picking the second description
        // writes the BDB_TYPE from the second bill type row.
        column11.setPickList(new PickListDescriptor(this.bdbTypeDataSet, 
            new String[] {"BDB_TYPE"}, new String[] {"DESCRIPTION"}, new String[] {"BDB_TYPE"}, "DESCRIPTION", true));
        column11.setModel("BDB_TYPE.BDB_TYPE_DESC");

        Column column12 = new Column();
    // The listener clears every detail row whenever UNIT_HIER_ID changes, and that includes the
    // value afterInsert sets on a new bill.
    column12.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
        column12.setVisible(
        0);
        column12.setModel("BDB.UNIT_HIER_ID");

        Column column13 = new Column();
        // Picking a hierarchy name writes the matching UNIT_HIER_ID, which fires the listener on
        // the hierarchy id column.
        column13.setPickList(new PickListDescriptor(this.unitHierDataSet, 
            new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
        column13.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

        Column column14 = new Column();
        column14.setModel("BDB.BRAND_ID");
    // brandButton is bound to BRAND_ID, so pressing it opens the brand picker through this custom
    // edit listener.
    column14.addColumnCustomEditListener(new MasterDataSetBrandIdColumnCustomEditListener());
        column14.setVisible(
        0);

        Column column15 = new Column();
        column15.setCalcType(3);
        // Shows BRAND_NAME for the row's BRAND_ID. A name picked from the combo writes BRAND_ID
        // back.
        column15.setPickList(new PickListDescriptor(this.brandDataSet, 
            new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
        column15.setModel("BRAND.BRAND_NAME");

        Column column16 = new Column();
    // A change of OPEN_DA may be forced back to "T" while OPEN_CARD is on, and it always clears
    // the detail rows.
    column16.addColumnChangeListener(new MasterDataSetOpenDaColumnChangeListener());
        column16.setVisible(
        0);
        column16.setModel("BDB.OPEN_DA");

        Column column17 = new Column();
        // Uses the same codeDescDataSet source as the other boolean pick lists. The only
        // difference is the destination column, here OPEN_DA.
        column17.setPickList(new PickListDescriptor(this.codeDescDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OPEN_DA"}, "DESCRIPTION", true));
        column17.setModel("SYS_CODE_DESC.OPEN_DA_DESC");

        Column column18 = new Column();
        column18.setVisible(
        0);
        column18.setModel("BDB.CUST_ID");

        Column column19 = new Column();
        column19.setVisible(
        0);
        column19.setModel("BDB.CUST_OWNER_ID");

        Column column20 = new Column();
    // CUST_NUM has both a custom editor, which is custButton's customer picker, and a change
    // listener that resolves the number to a customer. A picked number goes through the same
    // validator as a typed one.
    column20.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
    column20.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
        column20.setModel("CUST.CUST_NUM");

        Column column21 = new Column();
        column21.setModel("CUST.CUST_NAME");

        Column column22 = new Column();
        
        column22.setVisible(
        0);
        column22.setModel("BDB.DA_TYPE");

        Column column23 = new Column();
        column23.setPickList(new PickListDescriptor(this.daTypeDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DA_TYPE"}, "DESCRIPTION", true));
        column23.setModel("SYS_CODE_DESC.DA_TYPE_DESC");

        Column column24 = new Column();
    // A change of OPEN_CARD turns OPEN_DA on when OPEN_CARD is true, sets the card panel's exists
    // check, and clears the detail rows.
    column24.addColumnChangeListener(new MasterDataSetOpenCardColumnChangeListener());
        column24.setVisible(
        0);
        column24.setModel("BDB.OPEN_CARD");

        Column column25 = new Column();
        column25.setPickList(new PickListDescriptor(this.codeDescDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OPEN_CARD"}, "DESCRIPTION", true));
        column25.setModel("SYS_CODE_DESC.OPEN_CARD_DESC");

        Column column2 = new Column();
        column2.setVisible(
        0);
        column2.setModel("BDB.DEP_TYPE");

        Column column27 = new Column();
        column27.setPickList(new PickListDescriptor(this.depTypeDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DEP_TYPE"}, "DESCRIPTION", true));
        column27.setModel("SYS_CODE_DESC.DEP_TYPE_DESC");

        Column column28 = new Column();
        column28.setModel("BDB.DA_EXPD_DATE");

        Column column29 = new Column();
        column29.setModel("BDB.EGC_EXPD_DATE");

        Column column3 = new Column();
        column3.setVisible(
        0);
        column3.setModel("BDB.UNIV_DTL");
    // A change of UNIV_DTL switches between values entered in the header and values entered per
    // row. It clears the detail rows, the assisted fields and the four header values.
    column3.addColumnChangeListener(new MasterDataSetUnivDtlColumnChangeListener());

        Column column31 = new Column();
        column31.setPickList(new PickListDescriptor(this.codeDescDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"UNIV_DTL"}, "DESCRIPTION", true));
        column31.setModel("SYS_CODE_DESC.UNIV_DTL_DESC");

        Column column32 = new Column();
        column32.setModel("BDB.DEP_VAL");
    // Each of the four header value columns (DEP_VAL, PAY_VAL, EGC_VAL, PNT_PS) has a listener
    // that writes its new value into every existing detail row.
    column32.addColumnChangeListener(new MasterDataSetDepValColumnChangeListener());

        Column column33 = new Column();
        column33.setModel("BDB.EGC_VAL");
    column33.addColumnChangeListener(new MasterDataSetEgcValColumnChangeListener());

        Column column34 = new Column();
        column34.setModel("BDB.PAY_VAL");
    column34.addColumnChangeListener(new MasterDataSetPayValColumnChangeListener());

        Column column35 = new Column();
        column35.setModel("BDB.PNT_PS");
    column35.addColumnChangeListener(new MasterDataSetPntPsColumnChangeListener());

        Column column36 = new Column();
        column36.setModel("BDB.TTL_DEP_QTY");

        Column column37 = new Column();
        column37.setModel("BDB.TTL_DEP_VAL");

        Column column38 = new Column();
        column38.setModel("BDB.TTL_EGC_VAL");

        Column column39 = new Column();
        column39.setModel("BDB.TTL_PAY_VAL");

        Column column4 = new Column();
        column4.setModel("BDB.TTL_PNT_PS");

        Column column41 = new Column();
        column41.setVisible(
        0);
        column41.setModel("BDB.OPR_ID");

        Column column42 = new Column();
        column42.setModel("OPR.OPR_NUM");

        Column column43 = new Column();
        column43.setModel("OPR.OPR_NAME");

        Column column44 = new Column();
        column44.setModel("BDB.OP_TIME");

        Column column45 = new Column();
        column45.setVisible(
        0);
        column45.setModel("BDB.CHKR_ID");

        Column column46 = new Column();
        column46.setModel("CHKR.CHKR_NUM");

        Column column47 = new Column();
        column47.setModel("CHKR.CHKR_NAME");

        Column column48 = new Column();
        column48.setModel("BDB.CHK_TIME");

        Column column49 = new Column();
        column49.setVisible(
        0);
        column49.setModel("BDB.EXTR_ID");

        Column column5 = new Column();
        column5.setModel("EXTR.EXTR_NUM");

        Column column51 = new Column();
        column51.setModel("EXTR.EXTR_NAME");

        Column column52 = new Column();
        column52.setModel("BDB.EXEC_TIME");

        Column column53 = new Column();
        column53.setVisible(
        0);
        column53.setModel("BDB.EFFECTIVE");

        Column column54 = new Column();
        column54.setPickList(new PickListDescriptor(this.codeDescDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
        column54.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column column55 = new Column();
        column55.setVisible(
        0);
        column55.setModel("BDB.PROGRESS");

        Column column56 = new Column();
        column56.setPickList(new PickListDescriptor(this.progressDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
        column56.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column column57 = new Column();
        column57.setVisible(
        0);
        column57.setModel("BDB.SUSPENDED");

        Column column58 = new Column();
        column58.setPickList(new PickListDescriptor(this.codeDescDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
        column58.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column column59 = new Column();
        column59.setVisible(
        0);
        column59.setModel("BDB.CANCELLED");

        Column column6 = new Column();
        column6.setPickList(new PickListDescriptor(this.codeDescDataSet, 
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
        column6.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column column7 = new Column();
        column7.setModel("BDB.REMARKS");
        
        // Reuses the TTL_DEP_QTY model under a new column name, so the aggregate sits next to the
        // per-bill column instead of replacing it.
        Column column8 = new Column();
        column8.setModel("BDB.TTL_DEP_QTY");
        column8.setColumnName("TTL_DEP_QTY_SUM");
        // Sums the TTL_DEP_QTY values over all master rows for the footer label. The same is done
        // for TTL_DEP_VAL below.
        column8.setAgg(new AggDescriptor(null,"TTL_DEP_QTY", new SumAggOperator()));
        column8.setCalcType(2);

        Column column10 = new Column();
        column10.setModel("BDB.TTL_DEP_VAL");
        column10.setColumnName("TTL_DEP_VAL_SUM");
        column10.setAgg(new AggDescriptor(null,"TTL_DEP_VAL", new SumAggOperator()));
        column10.setCalcType(2);
        
        // The order here sets the column order in the master dataset. The hidden id columns sit
        // next to their description columns, so reordering changes only the layout.
        this.masterDataSet.setColumns(new Column[] {column01, column02, column03,
      column04, column05, column06, column07, column08, column09, column1,
      column11, column12, column13, column14, column15, column24, column25,
      column16, column17, column18, column19, column20, column21, column2,
      column27, column22, column23, column28, column29, column3, column31,
      column32, column34, column33, column35, column36, column37, column39, column38,
      column4, column41, column42, column43, column44, column45, column46,
      column47, column48, column49, column5, column51, column52, column53,
      column54, column55, column56, column57, column58, column59, column6,
      column7, column8, column10});
      // The master set is opened only after all its columns are set. Listeners and bound widgets
      // added later act on the open set.
      this.masterDataSet.open();
        
        // CARD_NUM is the detail key set in prepareData. Its header uses the colour this frame
        // gives required fields, and its validator fills the account and customer columns from the
        // card record.
        Column colM011 = new Column();
        colM011.setHeaderForeground(SystemColor.activeCaption);
    colM011.addColumnChangeListener(new DetailDataSetCardNumColumnChangeListener());
        colM011.setModel("BDB_DTL.CARD_NUM");

        Column colM021 = new Column();
        colM021.setVisible(
        0);
        colM021.setModel("BDB_DTL.LINE_NUM");
        
        Column colM022 = new Column();
        colM022.setVisible(
        0);
        // MAX_LINE_NUM holds the largest LINE_NUM in the detail rows; validateDetail adds one to
        // it to number new rows.
        colM022.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        colM022.setCalcType(2);
        colM022.setScale(0);
        colM022.setPrecision(6);
        colM022.setDataType(Variant.BIGDECIMAL);
        colM022.setColumnName("MAX_LINE_NUM");
        
        Column colM033 = new Column();
        colM033.setVisible(
        0);
        colM033.setModel("BDB_DTL.DA_ID");

        Column colM041 = new Column();
        colM041.setVisible(
        0);
        colM041.setModel("DA.OWNER_ID");

        Column colM051 = new Column();
        colM051.setModel("CUST.CUST_ID");
        colM051.setVisible(0);
        
        // The customer and account columns are read-only in the table because the card number
        // validator fills them from the card lookup.
        Column colM061 = new Column();
        colM061.setEditable(false);
        colM061.setModel("CUST.CUST_NUM");

        Column colM071 = new Column();
        colM071.setEditable(false);
        colM071.setModel("CUST.CUST_NAME");

        Column colM081 = new Column();
        colM081.setEditable(false);
        colM081.setModel("DA.DA_SN");

        // Editability of the four value columns is switched by showRowStatus: they are locked when
        // UNIV_DTL is true and open when it is false.
        Column colM091 = new Column();
        colM091.setModel("BDB_DTL.DEP_VAL");
        
        Column colM101 = new Column();
        colM101.setModel("BDB_DTL.PAY_VAL");
        
        Column colM111 = new Column();
        colM111.setModel("BDB_DTL.EGC_VAL");
        
        Column colM121 = new Column();
        colM121.setModel("BDB_DTL.PNT_PS");
    // The PNT_PS validator forces points to zero on rows without a customer or with the global
    // customer id.
    colM121.addColumnChangeListener(new DetailDataSetPntPsColumnChangeListener());
        
        Column colM131 = new Column();
        colM131.setModel("BDB_DTL.REMARKS");

        // This array sets the detail table's column order. LINE_NUM and its MAX_LINE_NUM aggregate
        // come last, after the visible value and remark columns.
        this.detailDataSet.setColumns(new Column[] {colM011, colM041, colM051, colM061, colM071,
        colM033, colM081, colM091, colM101, colM111, colM121, colM131, colM021, colM022});

        this.detailDataSet.open();
        
    // The edit listener is added after open. Its inserted handler copies header values into new
    // rows in UNIV_DTL mode.
    this.detailDataSet.addEditListener(new DetailDataSetEditListener());
        
    Column column2501 = new Column();
    column2501.setModel("BDB.DEP_VAL");
        
    Column column2502 = new Column();
    column2502.setModel("BDB.PAY_VAL");
        
    this.assistDataSet.setColumns(new Column[] {column2501, column2502});
    
    // The window title is the data model caption for "BDB".
    this.setTitle(DataModel.getDefault().getCaption("BDB"));
    
    // Both sizes scale with the table row height. With rows 16 pixels high, the list asks for 192
    // by 224 pixels and the detail tabs for 400 by 224.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight()*12, this.listTable.getRowHeight()*14));
    this.detailPane.setPreferredSize(new Dimension(this.detailTable.getRowHeight()*25, this.detailTable.getRowHeight()*14));
    
    this.detailToolBar.addSeparator();
    
    // The checkbox sits in the detail toolbar. Its item listener shows or hides the card panel and
    // the value panel.
    assistInputCheckBox = new JCheckBox();
    assistInputCheckBox.addItemListener(new DetailAssisInputCheckBoxItemListener());
    assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    this.detailToolBar.add(assistInputCheckBox);
    
    // Sits at the top of the detail footer and holds the value panel on the west side and the card
    // input panel in the centre. Both children start hidden, and only the checkbox listener and
    // showStatus make them visible.
    assistInputPanel = new JPanel();
    assistInputPanel.setLayout(new BorderLayout());
    this.detailFooterPanel.add(assistInputPanel, BorderLayout.NORTH);
    
    assistPanel = new JPanel();
    assistPanel.setBorder(new TitledBorder(null, 
            MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), 
            DataModel.getDefault().getCaption("VALUE")), TitledBorder.DEFAULT_JUSTIFICATION, 
          TitledBorder.DEFAULT_POSITION, null, null));
    // The outer columns and rows are 5-pixel gaps. The label and field of each value go in the
    // cells between those gaps.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] { 5, 0, 5 };
    gridBagLayout1.rowHeights = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    assistPanel.setLayout(gridBagLayout1);
    assistPanel.setVisible(false);
    assistInputPanel.add(assistPanel, BorderLayout.WEST);
    
    assistDepValLabel = new JLabel();
    assistPanel.add(assistDepValLabel, new GridBagConstraints(1, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    assistDepValLabel.setText(DataModel.getDefault().getLabel("BDB.DEP_VAL"));
    
    assistDepValField = new JdbTextField();
    assistDepValField.setDataSet(assistDataSet);
    assistDepValField.setColumnName("DEP_VAL");
    assistDepValField.setColumns(12);
    assistPanel.add(assistDepValField, new GridBagConstraints(2, 1, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    assistPayValLabel = new JLabel();
    assistPanel.add(assistPayValLabel, new GridBagConstraints(4, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    assistPayValLabel.setText(DataModel.getDefault().getLabel("BDB.PAY_VAL"));
    
    assistPayValField = new JdbTextField();
    assistPayValField.setDataSet(assistDataSet);
    assistPayValField.setColumnName("PAY_VAL");
    assistPayValField.setColumns(12);
    assistPanel.add(assistPayValField, new GridBagConstraints(5, 1, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    // Starts hidden. The checkbox listener shows it together with the outer assisted input panel.
    cardInputPanel = new CardInputPanel();
    cardInputPanel.setVisible(false);
    assistInputPanel.add(cardInputPanel, BorderLayout.CENTER);
    
    // Labels go in columns 1, 4 and 7 and fields in columns 2, 5 and 8, with 5-pixel spacer
    // columns between. Row 1 is the 5-pixel gap between the two rows of fields.
    GridBagLayout gridBagLayout10 = new GridBagLayout();
    gridBagLayout10.rowHeights = new int[] {0, 5, 0, 5};
    gridBagLayout10.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.masterPanel.setLayout(gridBagLayout10);
    
    docNumLabel = new JLabel();
    this.masterPanel.add(docNumLabel, new GridBagConstraints(1, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    docNumLabel.setText(DataModel.getDefault().getLabel("BDB.BDB_NUM"));
    
    docNumField = new JdbTextField();
    docNumField.setDataSet(this.masterDataSet);
    // Read-only when built. prepareData records the DOC_NUMBER_EDITABLE setting for this field in
    // masterComponents.
    docNumField.setEditable(false);
    docNumField.setColumns(8);
    docNumField.setColumnName("BDB_NUM");
    masterPanel.add(docNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    
    docDateLabel = new JLabel();
    this.masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("BDB.DOC_DATE"));
    
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    this.masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    docDateField.setDataSet(this.masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    
    fiscalDateLabel = new JLabel();
    this.masterPanel.add(fiscalDateLabel, new GridBagConstraints(7, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    fiscalDateLabel.setText(DataModel.getDefault().getLabel("BDB.FSCL_DATE"));
    
    fiscalDatePicker = new JdbDatePicker();
    
    JTextField fiscalDatePickerTextField = (JTextField)fiscalDatePicker.getTextEditor();
    fiscalDatePickerTextField.setColumns(8);
    this.masterPanel.add(fiscalDatePicker, new GridBagConstraints(8, 0, 1,
            1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    fiscalDatePicker.setDataSet(this.masterDataSet);
    fiscalDatePicker.setColumnName("FSCL_DATE");
    
    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    this.masterPanel.add(unitHierLabel, new GridBagConstraints(1, 2, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    masterUnitHierCombo = new JdbComboBox();
    masterUnitHierCombo.setDataSet(this.masterDataSet);
    masterUnitHierCombo.setColumnName("UNIT_HIER_NAME");
    // A prototype of ten 'A' characters fixes the combo's preferred width. The combos that get an
    // empty prototype further down take their width from the grid fill instead.
    masterUnitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    
    this.masterPanel.add(masterUnitHierCombo, new GridBagConstraints(2, 2,
            1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    brandLabel = new JLabel();
    brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
    this.masterPanel.add(brandLabel, new GridBagConstraints(4, 2, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    // Holds the brand combo and its find button in one grid cell, with the combo in the centre and
    // the button on the east side.
    brandPanel = new JPanel();
    brandPanel.setLayout(new BorderLayout());
    masterPanel.add(brandPanel, new GridBagConstraints(5, 2, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    brandCombo = new JdbComboBox();
    brandCombo.setDataSet(this.masterDataSet);
    brandCombo.setColumnName("BRAND_NAME");
    brandCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    brandPanel.add(brandCombo);
    
    brandButton = new JdbButton();
    brandButton.setDataSet(this.masterDataSet);
    brandButton.setColumnName("BRAND_ID");
    // The find icon is loaded from the classpath through the class loader. The customer button
    // below uses the same resource.
    brandButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    brandButton.setMargin(new Insets(0,0,0,0));
    brandPanel.add(brandButton, BorderLayout.EAST);
    
    bdbTypeLabel = new JLabel();
    bdbTypeLabel.setText(DataModel.getDefault().getLabel("BDB.BDB_TYPE"));
    this.masterPanel.add(bdbTypeLabel, new GridBagConstraints(7, 2, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    bdbTypeCombo = new JdbComboBox();
    bdbTypeCombo.setDataSet(this.masterDataSet);
    bdbTypeCombo.setColumnName("BDB_TYPE_DESC");
    bdbTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    
    this.masterPanel.add(bdbTypeCombo, new GridBagConstraints(8, 2, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    // Content goes on the odd rows with 5-pixel gaps between them, and each row holds up to three
    // label and field pairs. The filler panel on row 18 has weight 1.0 in both directions, so it
    // takes the spare space and keeps the fields at the top.
    this.basicInfoPanel = new JPanel();
    GridBagLayout basicInfoPanelGridBagLayout = new GridBagLayout();
    basicInfoPanelGridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.basicInfoPanel.setLayout(basicInfoPanelGridBagLayout);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
    
    openCardLabel = new JLabel();
    this.basicInfoPanel.add(openCardLabel, new GridBagConstraints(1, 1, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // activeCaption is the colour this frame uses for required labels. It is used on open card,
    // open account and uniform detail here, on brand when brand control is on, and on the CARD_NUM
    // header.
    openCardLabel.setForeground(SystemColor.activeCaption);
    openCardLabel.setText(DataModel.getDefault().getLabel("BDB.OPEN_CARD"));
    
    openCardCombo = new JdbComboBox();
    basicInfoPanel.add(openCardCombo, new GridBagConstraints(2, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    openCardCombo.setDataSet(this.masterDataSet);
    openCardCombo.setColumnName("OPEN_CARD_DESC");
    openCardCombo.setPrototypeDisplayValue("");
    
    openDaLabel = new JLabel();
    this.basicInfoPanel.add(openDaLabel, new GridBagConstraints(4, 1, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    openDaLabel.setForeground(SystemColor.activeCaption);
    openDaLabel.setText(DataModel.getDefault().getLabel("BDB.OPEN_DA"));
    
    openDaCombo = new JdbComboBox();
    openDaCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(openDaCombo, new GridBagConstraints(5, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    openDaCombo.setDataSet(this.masterDataSet);
    openDaCombo.setColumnName("OPEN_DA_DESC");
    
    depTypeLabel = new JLabel();
    this.basicInfoPanel.add(depTypeLabel, new GridBagConstraints(7, 1, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    depTypeLabel.setText(DataModel.getDefault().getLabel("BDB.DEP_TYPE"));
    
    depTypeCombo = new JdbComboBox();
    basicInfoPanel.add(depTypeCombo, new GridBagConstraints(8, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    depTypeCombo.setDataSet(this.masterDataSet);
    depTypeCombo.setColumnName("DEP_TYPE_DESC");
    depTypeCombo.setPrototypeDisplayValue("");
    
    custNumLabel = new JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    this.basicInfoPanel.add(custNumLabel, new GridBagConstraints(1, 3, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    custPanel = new JPanel();
    custPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(custPanel, new GridBagConstraints(2, 3, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    custNumField = new JdbTextField();
    custNumField.setColumnName("CUST_NUM");
    custNumField.setDataSet(this.masterDataSet);
    custPanel.add(custNumField);
    
    // Bound to CUST_NUM, so pressing it opens the customer picker through
    // MasterDataSetCustNumColumnCustomEditListener.
    custButton = new JdbButton();
    custButton.setColumnName("CUST_NUM");
    custButton.setDataSet(this.masterDataSet);
    custButton.setMargin(new Insets(0,0,0,0));
    custButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    custPanel.add(custButton, BorderLayout.LINE_END);
    
    custNameLabel = new JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    this.basicInfoPanel.add(custNameLabel, new GridBagConstraints(4, 3, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    // Read-only. The CUST_NUM validator fills the name, or clears it when the number is emptied.
    custNameField = new JdbTextField();
    custNameField.setEditable(false);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setDataSet(this.masterDataSet);
    this.basicInfoPanel.add(custNameField, new GridBagConstraints(5, 3, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    daTypeLabel = new JLabel();
    daTypeLabel.setText(DataModel.getDefault().getLabel("BDB.DA_TYPE"));
    this.basicInfoPanel.add(daTypeLabel, new GridBagConstraints(7, 3, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    // showRowStatus enables this combo only while OPEN_DA is true and the bill type's DA_TYPE_ALT
    // flag allows a change.
    daTypeCombo = new JdbComboBox();
    daTypeCombo.setColumnName("DA_TYPE_DESC");
    daTypeCombo.setDataSet(this.masterDataSet);
    daTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.basicInfoPanel.add(daTypeCombo, new GridBagConstraints(8, 3, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    daExpdDateLabel = new JLabel();
    daExpdDateLabel.setText(DataModel.getDefault().getLabel("BDB.DA_EXPD_DATE"));
    this.basicInfoPanel.add(daExpdDateLabel, new GridBagConstraints(1, 5,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    egcExpdDateLabel = new JLabel();
    egcExpdDateLabel.setText(DataModel.getDefault().getLabel("BDB.EGC_EXPD_DATE"));
    this.basicInfoPanel.add(egcExpdDateLabel, new GridBagConstraints(4, 5,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    univDtlLabel = new JLabel();
    univDtlLabel.setForeground(SystemColor.activeCaption);
    basicInfoPanel.add(univDtlLabel, new GridBagConstraints(7, 5, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    univDtlLabel.setText(DataModel.getDefault().getLabel("BDB.UNIV_DTL"));
    
    univDtlCombo = new JdbComboBox();
    basicInfoPanel.add(univDtlCombo, new GridBagConstraints(8, 5, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    univDtlCombo.setDataSet(this.masterDataSet);
    univDtlCombo.setColumnName("UNIV_DTL_DESC");
    univDtlCombo.setPrototypeDisplayValue("");
    
    depValLabel = new JLabel();
    this.basicInfoPanel.add(depValLabel, new GridBagConstraints(1, 7, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    depValLabel.setText(DataModel.getDefault().getLabel("BDB.DEP_VAL"));
    
    depValField = new JdbTextField();
    basicInfoPanel.add(depValField, new GridBagConstraints(2, 7, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    depValField.setDataSet(this.masterDataSet);
    depValField.setColumnName("DEP_VAL");
    
    payValLabel = new JLabel();
    this.basicInfoPanel.add(payValLabel, new GridBagConstraints(4, 7, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    payValLabel.setText(DataModel.getDefault().getLabel("BDB.PAY_VAL"));
    
    payValField = new JdbTextField();
    basicInfoPanel.add(payValField, new GridBagConstraints(5, 7, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    payValField.setDataSet(this.masterDataSet);
    payValField.setColumnName("PAY_VAL");
    
    // Editable only while OPEN_DA is true, as set by showRowStatus.
    daExpdDatePicker = new JdbDatePicker();
    daExpdDatePicker.setDataSet(this.masterDataSet);
    daExpdDatePicker.setColumnName("DA_EXPD_DATE");
    basicInfoPanel.add(daExpdDatePicker, new GridBagConstraints(2, 5, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    egcValLabel = new JLabel();
    this.basicInfoPanel.add(egcValLabel, new GridBagConstraints(1, 9, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    egcValLabel.setText(DataModel.getDefault().getLabel("BDB.EGC_VAL"));
    
    // showRowStatus makes this read-only in row entry mode and does not change it in header mode.
    egcExpdDatePicker = new JdbDatePicker();
    egcExpdDatePicker.setDataSet(this.masterDataSet);
    egcExpdDatePicker.setColumnName("EGC_EXPD_DATE");
    this.basicInfoPanel.add(egcExpdDatePicker, new GridBagConstraints(5, 5,
            1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    egcValField = new JdbTextField();
    this.basicInfoPanel.add(egcValField, new GridBagConstraints(2, 9, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    egcValField.setDataSet(this.masterDataSet);
    egcValField.setColumnName("EGC_VAL");
    
    pntPsLabel = new JLabel();
    this.basicInfoPanel.add(pntPsLabel, new GridBagConstraints(4, 9, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pntPsLabel.setText(DataModel.getDefault().getLabel("BDB.PNT_PS"));
    
    pntPsField = new JdbTextField();
    this.basicInfoPanel.add(pntPsField, new GridBagConstraints(5, 9, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pntPsField.setDataSet(this.masterDataSet);
    pntPsField.setColumnName("PNT_PS");
    
    totalDepQtyLabel = new JLabel();
    totalDepQtyLabel.setText(DataModel.getDefault().getLabel("BDB.TTL_DEP_QTY"));
    this.basicInfoPanel.add(totalDepQtyLabel, new GridBagConstraints(1, 11,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    // The total fields below are all set read-only, and nothing in the frame writes to them. They
    // show whatever the loaded bill holds.
    totalDepQtyField = new JdbTextField();
    totalDepQtyField.setColumns(15);
    totalDepQtyField.setDataSet(this.masterDataSet);
    totalDepQtyField.setColumnName("TTL_DEP_QTY");
    basicInfoPanel.add(totalDepQtyField, new GridBagConstraints(2, 11, 1,
            1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    totalDepQtyField.setEditable(false);
    
    totalDepValLabel = new JLabel();
    totalDepValLabel.setText(DataModel.getDefault().getLabel("BDB.TTL_DEP_VAL"));
    this.basicInfoPanel.add(totalDepValLabel, new GridBagConstraints(4, 11,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    totalDepValField = new JdbTextField();
    totalDepValField.setColumns(15);
    totalDepValField.setDataSet(this.masterDataSet);
    totalDepValField.setColumnName("TTL_DEP_VAL");
    this.basicInfoPanel.add(totalDepValField, new GridBagConstraints(5, 11,
            1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    totalDepValField.setEditable(false);
    
    totalPayValLabel = new JLabel();
    totalPayValLabel.setText(DataModel.getDefault().getLabel("BDB.TTL_PAY_VAL"));
    this.basicInfoPanel.add(totalPayValLabel, new GridBagConstraints(7, 11,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    totalPayValField = new JdbTextField();
    totalPayValField.setColumns(15);
    totalPayValField.setDataSet(this.masterDataSet);
    totalPayValField.setColumnName("TTL_PAY_VAL");
    totalPayValField.setEditable(false);
    basicInfoPanel.add(totalPayValField, new GridBagConstraints(8, 11, 1,
            1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    totalEgcValLabel = new JLabel();
    totalEgcValLabel.setText(DataModel.getDefault().getLabel("BDB.TTL_EGC_VAL"));
    this.basicInfoPanel.add(totalEgcValLabel, new GridBagConstraints(1, 13,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    totalEgcValField = new JdbTextField();
    totalEgcValField.setDataSet(this.masterDataSet);
    totalEgcValField.setColumnName("TTL_EGC_VAL");
    basicInfoPanel.add(totalEgcValField, new GridBagConstraints(2, 13, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    totalEgcValField.setEditable(false);
    
    totalPntPsLabel = new JLabel();
    totalPntPsLabel.setText(DataModel.getDefault().getLabel("BDB.TTL_PNT_PS"));
    this.basicInfoPanel.add(totalPntPsLabel, new GridBagConstraints(4, 13,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    totalPntPsField = new JdbTextField();
    totalPntPsField.setDataSet(this.masterDataSet);
    totalPntPsField.setColumnName("TTL_PNT_PS");
    basicInfoPanel.add(totalPntPsField, new GridBagConstraints(5, 13, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    totalPntPsField.setEditable(false);
    
    fiscalUnitCodeLabel = new JLabel();
    fiscalUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
    this.basicInfoPanel.add(fiscalUnitCodeLabel, new GridBagConstraints(1,
            15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    fiscalUnitCodeField = new JdbTextField();
    fiscalUnitCodeField.setDataSet(this.masterDataSet);
    fiscalUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    basicInfoPanel.add(fiscalUnitCodeField, new GridBagConstraints(2, 15,
            1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    fiscalUnitCodeField.setEditable(false);
    
    fiscalUnitNameLabel = new JLabel();
    fiscalUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
    this.basicInfoPanel.add(fiscalUnitNameLabel, new GridBagConstraints(4,
            15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    fiscalUnitNameField = new JdbTextField();
    fiscalUnitNameField.setDataSet(this.masterDataSet);
    fiscalUnitNameField.setEditable(false);
    fiscalUnitNameField.setColumnName("FSCL_UNIT_NAME");
    basicInfoPanel.add(fiscalUnitNameField, new GridBagConstraints(5, 15,
            4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("BDB.OP_TIME"));
    this.basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 17, 1,
            1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    opTimeField = new JdbTextField();
    
    
    opTimeField.setDataSet(this.masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 17, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField.setEditable(false);
    
    checkTimeLabel = new JLabel();
    checkTimeLabel.setText(DataModel.getDefault().getLabel("BDB.CHK_TIME"));
    this.basicInfoPanel.add(checkTimeLabel, new GridBagConstraints(4, 17,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    
    checkTimeField = new JdbTextField();
    
    
    checkTimeField.setDataSet(this.masterDataSet);
    checkTimeField.setEditable(false);
    checkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(checkTimeField, new GridBagConstraints(5, 17, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("BDB.EXEC_TIME"));
    this.basicInfoPanel.add(execTimeLabel, new GridBagConstraints(7, 17,
            1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    execTimeField = new JdbTextField();
    
    
    execTimeField.setDataSet(this.masterDataSet);
    execTimeField.setEditable(false);
    execTimeField.setColumnName("EXEC_TIME");
    basicInfoPanel.add(execTimeField, new GridBagConstraints(8, 17, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    // The filler spans all nine columns with full weight, so extra height goes below the last row
    // of fields.
    this.basicInfoFillerPanel = new JPanel();
    this.basicInfoPanel.add(this.basicInfoFillerPanel, new GridBagConstraints(1, 18, 9, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    // Remarks get their own tab, with the text area bound to REMARKS inside a scroll pane.
    this.detailPane.addTab(DataModel.getDefault().getCaption("BDB.REMARKS"), null, this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
    // setAction copies the action's name into the item text. For confirm, redo, check, uncheck and
    // suspend, setText runs before setAction and is replaced. For resume, abolish and run it runs
    // after and is kept. The enabled state of each item follows its action.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    this.extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    this.extOpMenu.add(redoMenuItem);
    this.extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    this.extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    this.extOpMenu.add(uncheckMenuItem);
    this.extOpMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    this.extOpMenu.add(suspendMenuItem);
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(resumeMenuItem);
    this.extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(this.abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(abolishMenuItem);
    this.extOpMenu.addSeparator();
    execMenuItem = new JMenuItem();
    execMenuItem.setAction(this.execAction);
    execMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    this.extOpMenu.add(execMenuItem);
    
    footerLeftPanel = new JPanel();
    this.formFooterPanel.add(footerLeftPanel,
                             BorderLayout.WEST);
    // Shows the current bill's progress as text through the PROGRESS_DESC pick list column.
    progressLabel = new JdbLabel();
    footerLeftPanel.add(progressLabel);
    progressLabel.setDataSet(this.masterDataSet);
    progressLabel.setColumnName("PROGRESS_DESC");
    // The suspended and cancelled labels are hidden in prepared. showRowStatus then shows each one
    // from the current row's SUSPENDED and CANCELLED codes.
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    // The operator, checker and extractor groups start at columns 1, 6 and 11. In each group the
    // number comes after the label and the name after a 5-pixel gap.
    footerRightPanel = new JPanel();
    GridBagLayout gridBagLayout1z = new GridBagLayout();
    gridBagLayout1z.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
    gridBagLayout1z.rowHeights = new int[] { 5, 0, 5 };
    footerRightPanel.setLayout(gridBagLayout1z);
    this.formFooterPanel.add(footerRightPanel,
                             BorderLayout.EAST);
    operatorLabel = new JLabel();
    footerRightPanel.add(operatorLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    operatorLabel.setText(DataModel.getDefault().getLabel("OPR"));
    operatorNumLabel = new JdbLabel();
    operatorNumLabel.setDataSet(this.masterDataSet);
    operatorNumLabel.setColumnName("OPR_NUM");
    footerRightPanel.add(operatorNumLabel,
                         new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    operatorNameLabel = new JdbLabel();
    footerRightPanel.add(operatorNameLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    operatorNameLabel.setDataSet(this.masterDataSet);
    operatorNameLabel.setColumnName("OPR_NAME");
    checkerLabel = new JLabel();
    footerRightPanel.add(checkerLabel,
                         new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    checkerLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    // The checker and extractor number labels are kept only as locals. They stay bound to the
    // master set through their column names.
    JdbLabel checkerNumLabel = new JdbLabel();
    checkerNumLabel.setDataSet(this.masterDataSet);
    checkerNumLabel.setColumnName("CHKR_NUM");
    footerRightPanel.add(checkerNumLabel,
                         new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    checkerNameLabel = new JdbLabel();
    footerRightPanel.add(checkerNameLabel,
                         new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    checkerNameLabel.setDataSet(this.masterDataSet);
    checkerNameLabel.setColumnName("CHKR_NAME");
    extractorLabel = new JLabel();
    footerRightPanel.add(extractorLabel,
                         new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    extractorLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    JdbLabel extractorNumLabel = new JdbLabel();
    extractorNumLabel.setDataSet(this.masterDataSet);
    extractorNumLabel.setColumnName("EXTR_NUM");
    footerRightPanel.add(extractorNumLabel,
                         new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    extractorNameLabel = new JdbLabel();
    footerRightPanel.add(extractorNameLabel,
                         new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0,
                                                0));
    extractorNameLabel.setDataSet(this.masterDataSet);
    extractorNameLabel.setColumnName("EXTR_NAME");
    // The footer row shows the two aggregate totals. The last filler cell has weight 1.0, so the
    // labels stay on the left.
    GridBagLayout gridBagLayout3z = new GridBagLayout();
    gridBagLayout3z.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.footerExtendedPanel.setLayout(gridBagLayout3z);
    this.footerTotalDepQtyLabel = new JLabel();
    this.footerTotalDepQtyLabel.setText(DataModel.getDefault().getLabel(
        "BDB.TTL_DEP_QTY"));
    this.footerExtendedPanel.add(this.footerTotalDepQtyLabel,
                                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.totalDepQtySumLabel = new JdbLabel();
    // Starts as "0". The bound column then takes over the display.
    this.totalDepQtySumLabel.setText("0");
    this.totalDepQtySumLabel.setDataSet(this.masterDataSet);
    this.totalDepQtySumLabel.setColumnName("TTL_DEP_QTY_SUM");
    this.footerExtendedPanel.add(this.totalDepQtySumLabel,
                                 new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.footerTotalDepValLabel = new JLabel();
    this.footerTotalDepValLabel.setText(DataModel.getDefault().getLabel(
        "BDB.TTL_DEP_VAL"));
    this.footerExtendedPanel.add(this.footerTotalDepValLabel,
                                 new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.totalDepValSumLabel = new JdbLabel();
    this.totalDepValSumLabel.setText("0");
    this.totalDepValSumLabel.setDataSet(this.masterDataSet);
    this.totalDepValSumLabel.setColumnName("TTL_DEP_VAL_SUM");
    this.footerExtendedPanel.add(this.totalDepValSumLabel,
                                 new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(this.footerFillerPanel,
                                 new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    
    mainToolBar.addSeparator();
    toolBarUnitHierLabel = new JLabel();
    toolBarUnitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    mainToolBar.add(toolBarUnitHierLabel);
    // Created empty here. prepared sets its model once the hierarchies are loaded.
    toolBarUnitHierCombo = new JComboBox ();
    toolBarUnitHierCombo.addItemListener(new UnitHierControlComboItemListener());
    toolBarUnitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    
    mainToolBar.add(toolBarUnitHierCombo);
    
    }
    
    /**
     * Runs one state operation (confirm, redo, check, uncheck, suspend, resume, abolish, execute)
     * on the server for the selected list rows. The concrete action class picks the remote method
     * by name, so a new action type must be added to the chain below or getMethod will be asked
     * for an empty method name and fail.
     */
    private void runBatchOperation(Action action) {
  		// The selection and the cursor are read here, before the worker starts. Work and hook then
  		// see the same rows even if the user changes the selection in between.
  		final int[] selectedRows = this.listTable.getSelectedRows();
  		final long currentRow = this.masterDataSet.getInternalRow();
  		// Keys are only collected when more than one row is selected; a null array is what sends
  		// the worker down the single-row branch, which uses the current row's key.
  		final long[] rowKeys = selectedRows.length > 1 ? new long[selectedRows.length] : null;

  		// setWorker, setHook and start run in that order. The hook receives whatever work returns:
  		// an Object[] when several rows are selected, a single RecordSet[] otherwise.
  		this.worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
		        // Maps the action's class to a method name on BatchDepositBill. For example
		        // ConfirmAction maps to "confirm" and ExecAction to "execute".
		        String action_string = "";
		        if (action instanceof ConfirmAction) {
		            action_string = "confirm";
		        } else if (action instanceof RedoAction) {
		            action_string = "redo";
		        } else if (action instanceof CheckAction) {
		            action_string = "check";
		        } else if (action instanceof UncheckAction) {
		            action_string = "uncheck";
		        } else if (action instanceof SuspendAction) {
		            action_string = "suspend";
		        } else if (action instanceof ResumeAction) {
		            action_string = "resume";
		        } else if (action instanceof AbolishAction) {
		            action_string = "abolish";
		        } else if (action instanceof ExecAction) {
		            action_string = "execute";
		        }

				// Every state method has the same signature: a key Object, a result holder and an
				// error message holder. For example CheckAction resolves to check(Object,
				// VariantHolder, VariantHolder), and invoke returns its Boolean result.
				Method method = BatchDepositBill.class.getMethod(action_string, new Class[] {
					Object.class,
					VariantHolder.class,
					VariantHolder.class
				});
				
				// One error holder serves all rows. It is read only right after a call returns
				// false.
				VariantHolder errorMessageHolder = new VariantHolder();
				VariantHolder resultHolder = new VariantHolder();
				// One stub per run, created over the default consumer's session and reused for
				// every row.
				BatchDepositBill stub = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BatchDepositBill.class);

				if (rowKeys != null) {
					// While looping over the selected rows, dataset events are off and
					// masterLoading is set so that moving the cursor does not fire row-change
					// handling for each row.
					boolean oldMasterLoading = masterLoading;

					masterLoading = true;
			        masterDataSet.enableDataSetEvents(false);

					// One slot per selected row. The slot at index i holds the result sets
					// returned for the row recorded at rowKeys[i].
					Object[] results = new Object[rowKeys.length];

					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							// The list table's selected index is used as the dataset row position,
							// so this assumes the table shows the master rows in dataset order.
							masterDataSet.goToRow(selectedRows[i]);
							// The internal row id is recorded so the hook can return to the same
							// record after the call, even if row positions shift.
							rowKeys[i] = masterDataSet.getInternalRow();
							
							// Each call gets fresh result sets, so a row's results are never mixed
							// with the ones left by the row before it.
							resultHolder.value = new RecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet()
							};
							
							// The first failing row throws and stops the loop. Rows already
							// processed have been changed on the server, but their results are
							// never loaded into the client.
							if (!(Boolean)method.invoke(stub, new Object[] {
								buildKey(),
								resultHolder,
								errorMessageHolder
							})) {
								throw new Exception((String)errorMessageHolder.value);
							}
							
							results[i] = resultHolder.value;
						}
					} finally {
						// The finally block puts the cursor back on the row that was current and
						// turns events on again, even when a call fails part way.
						masterDataSet.goToInternalRow(currentRow);
						masterLoading = oldMasterLoading;
				        masterDataSet.enableDataSetEvents(true);
					}

					// Returns RecordSet[] pairs wrapped in an Object[], which the hook unwraps by
					// index.
					return results;
				} else {
					// Two empty result sets for the server call to fill, the same layout the batch
					// branch uses for each row.
					resultHolder.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet()
					};
					
					// With one row selected the cursor is never moved, so the key is built from
					// the row that was current when the operation started.
					if (!(Boolean)method.invoke(stub, new Object[] {
						buildKey(),
						resultHolder,
						errorMessageHolder
					})) {
						throw new Exception((String)errorMessageHolder.value);
					}

					// A single RecordSet[] is returned. The hook casts it directly because rowKeys
					// is null on this path.
					return resultHolder.value;
				}
			}
  		});

  		this.worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook clears itself so that a later worker run on this shared worker does not
				// reload these results.
				worker.setHook(null);

				if (rowKeys != null) {
					boolean oldMasterLoading = masterLoading;

					masterLoading = true;
			        masterDataSet.enableDataSetEvents(false);
			        
					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							// Each row is reached again by its recorded internal row id, so
							// loadEntity writes the results into the record they came from.
							masterDataSet.goToInternalRow(rowKeys[i]);
							// Results are matched to rows by index: results[i] belongs to the row
							// at rowKeys[i], because both were filled in the same pass.
							loadEntity(((RecordSet[])((Object[])result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(currentRow);
						masterLoading = oldMasterLoading;
				        masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Loads the results into the current row, which is still the row the call was
					// made for.
					loadEntity(((RecordSet[])result));
				}

		        // The bills' states have changed, so showStatus recomputes which operations are
		        // enabled.
		        showStatus();
			}
  		});
        
  		// Starts the run after the worker and the hook are both in place.
  		this.worker.start();
    }

    /**
     * Runs before the frame is shown. It sets the entity class and key columns and reads the
     * system parameters this frame needs. The returned array is ordered, and prepared() reads it
     * by index, so both methods must keep the same order.
     */
    protected Object prepareData() throws Exception {
    	this.entityClass = BatchDepositBill.class;
    	// A bill is identified by UNIT_ID plus BDB_NUM, and a detail row by CARD_NUM within its
    	// bill.
    	this.keyColumns = new String[] { "UNIT_ID", "BDB_NUM" };
    	this.detailKeyColumns.put(this.detailDataSet, new String[] { "CARD_NUM" });
        
        try
        {
        	// If the parameter is missing or not a number, the exception is ignored and the value
        	// stays at -1, which turns off the default date filter in initializeFilter.
        	this.defaultDocFilterDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        }
        catch (Exception e)
        {
        }
        
        // Index order: 0 boolean codes, 1 progress codes, 2 deposit hierarchies, 3 deposit types,
        // 4 brands, 5 account types, 6 bill types. prepared loads each index into its lookup
        // dataset.
        RecordSet[] recordSets = new RecordSet[7];
        recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        recordSets[1] = SysCodeHelper.getRecordSet("BDB_PROG");
        // The deposit service scope gives the hierarchies with UNIT_HIER_ID, UNIT_HIER_NAME and
        // ROOT_UNIT_ID, which later feed the pick list, the toolbar filter and the customer
        // lookup.
        recordSets[2] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_DEPOSIT);
        recordSets[3] = SysCodeHelper.getRecordSet("DEP_TYPE");
        recordSets[4] = BrandHelper.getRecordSet();
        recordSets[5] = SysCodeHelper.getRecordSet("DA_TYPE");
        // Bill types come from the user's business types for document type "BDB". Each row holds
        // the defaults and *_ALT flags that BdbTypeControl reads.
        recordSets[6] = BusinessTypeHelper.getByUserDocType(null, "BDB");
        
        // Read once here. Later changes to the parameter take effect only when the frame is
        // prepared again.
        cardAutoRegister = BoolStr.getBoolean(SysParameterHelper.getValue("CARD_AUTO_REGISTER"));
        String formula = SysParameterHelper.getValue("CARD_INPUT_LOCKED_AT_WRONG_FORMULA");
        PatternedCodeTable pct = new PatternedCodeTable(formula);
        // The parameter is a patterned code table looked up with the document type "BDB". It
        // decides whether card input freezes when a wrong card is entered.
        String value = pct.get(new String[]{"BDB"}, null);
        freezeAtWrong = BoolStr.getBoolean(value);
        // DOC_NUMBER_EDITABLE is read the same way, with the "BDB" key, and stored in
        // masterComponents against docNumField.
        this.masterComponents.put(this.docNumField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "BDB" }, null)));
        
        this.depositCustomerScope = SysParameterHelper.getValue("DEPOSIT_ACCOUNT_CUSTOMER_SCOPE");
                
        return recordSets;
    }

    /**
     * Loads the lookup datasets in the same index order that prepareData returned them.
     */
    protected void prepared(Object data) {
        RecordSet[] recordSets = (RecordSet[])data;
        
        // Each load follows the index order that prepareData used when it built the array.
        DataSetHelper.loadFromRecordSet(this.codeDescDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(this.progressDataSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(this.unitHierDataSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(this.depTypeDataSet, recordSets[3]);
        DataSetHelper.loadFromRecordSet(this.brandDataSet, recordSets[4]);
        DataSetHelper.loadFromRecordSet(this.daTypeDataSet, recordSets[5]);
        DataSetHelper.loadFromRecordSet(this.bdbTypeDataSet, recordSets[6]);
        
        Vector items = new Vector();
        // The first item, with a null code, stands for "no hierarchy". The null code makes
        // listEntity use the default list and lets afterInsert choose the first hierarchy itself.
        items.add(new CodeValue(null, ""));
        for ( int i = 0; i < recordSets[2].recordCount(); ++i) {
        	String unitHierId = recordSets[2].getRecord(i).getField("UNIT_HIER_ID").getString();
        	
        	// Rows with an empty hierarchy id are left out of the toolbar choice. The blank item
        	// at index 0 already covers that case.
        	if (unitHierId.length() > 0) {
	        	String unitHierName = recordSets[2].getRecord(i).getField("UNIT_HIER_NAME").getString();
	        	items.add(new CodeValue(unitHierId, unitHierName));
        	}
        }
        
        // The model starts with the blank item selected. With that selection listEntity uses the
        // standard list and afterInsert takes the first loaded hierarchy.
        toolBarUnitHierCombo.setModel(new DefaultComboBoxModel(items));
        toolBarUnitHierCombo.setSelectedIndex(0);
        
        // Both labels start hidden. showRowStatus shows them per row.
        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);
        
        // When customer brand control is off, the brand controls are disabled and recorded in
        // masterComponents, so the base frame does not enable them again. When it is on, the label
        // is shown in the colour used for required fields.
        if (!BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"))) {
        	brandCombo.setEnabled(false);
        	this.masterComponents.put(this.brandCombo, false);
        	brandButton.setEnabled(false);
        	this.masterComponents.put(this.brandButton, false);
        } else {
        	this.brandLabel.setForeground(SystemColor.activeCaption);
        }
        // Passes the CARD_INPUT_LOCKED_AT_WRONG_FORMULA result read in prepareData on to the
        // panel.
        cardInputPanel.setFreezeAtWrong(freezeAtWrong);
    }
    
    /**
     * Attaches a personnel picker to the operator, checker and extractor number conditions of the
     * list filter.
     */
    protected void prepareConditions() {
        
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "OPR_NUM", "CHKR_NUM", "EXTR_NUM" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem, VariantHolder value) {
                Object pickedValue = null;
                
                // The check for APVR_NUM can never match, because only OPR_NUM, CHKR_NUM and
                // EXTR_NUM are bound to this picker. CHKR_NUM is therefore never handled here and
                // always returns false.
                if (conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("APVR_NUM") || conditionItem.name.equals("EXTR_NUM")) {
                    // Opens the personnel picker for the logged-in owner unit. A null result means
                    // the user cancelled.
                    RecordSet personnelSet = SysOwnerPersonnelSelectDialog.select(
                        BatchDepositBillFrame.this,
                        (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                        "US",
                        null,
                        true,
                        true
                    );
                    
                    if (personnelSet != null) {
                        // If several people are picked, an array of numbers is returned. A single
                        // pick is returned as one string.
                        if (personnelSet.recordCount() > 1) {
                            // A pick of three people gives a String[3] of their PRSNL_NUM values,
                            // in the order of the picked records.
                            pickedValue = new String[personnelSet.recordCount()];
                            
                            for (int i = 0; i < personnelSet.recordCount(); ++i) {
                                ((String[])pickedValue)[i] = personnelSet.getRecord(i).getField("PRSNL_NUM").getString();
                            }
                        } else {
                            pickedValue = personnelSet.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }
                
                // On cancel, the condition value is left unchanged and false is returned, so the
                // caller keeps what was there before.
                if (pickedValue != null) {
                    value.value = pickedValue;
                }
                
                if (pickedValue != null) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    
    /**
     * Each flag comes from its own privilege code. The shared validateMessage ends up holding only
     * the message from the last call.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder validateMessage = new VariantHolder();
        
        this.canView = SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_VIEW", Global.UNKNOWN_ID, validateMessage);
        this.canInsert = SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_ADD", Global.UNKNOWN_ID, validateMessage);
        this.canModify = SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_MODIFY", Global.UNKNOWN_ID, validateMessage);
        this.canDelete = SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_DELETE", Global.UNKNOWN_ID, validateMessage);
    }
    
    /**
     * A new bill belongs to the logged-in owner unit. Its hierarchy is the toolbar choice, or the
     * first loaded hierarchy when the toolbar shows the blank item.
     */
    protected void afterInsert() {
    	// The new bill belongs to the owner unit in the session environment, and code and name are
    	// copied so the header shows them before saving.
    	this.masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    	this.masterDataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
    	this.masterDataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    	
        // The toolbar model holds only CodeValue items, so this cast matches what prepared put in.
        String unitHierId = (String)((CodeValue)toolBarUnitHierCombo.getSelectedItem()).code;
        
        if (unitHierId == null) {
        	// With no hierarchies loaded, UNIT_HIER_ID is left as the new row has it.
        	if (unitHierDataSet.getRowCount() > 0) {
        		unitHierDataSet.first();
           		if (unitHierDataSet.isNull("UNIT_HIER_ID"))
        			masterDataSet.setAssignedNull("UNIT_HIER_ID");
            	else
            		masterDataSet.setString("UNIT_HIER_ID", unitHierDataSet.getString("UNIT_HIER_ID"));
        	}
        } else {
        	// Setting UNIT_HIER_ID fires the hierarchy listener, which clears the detail rows. A
        	// new bill has none yet.
        	this.masterDataSet.setString("UNIT_HIER_ID", unitHierId);
        }
        
        // The new bill takes the first bill type as its default. Setting BDB_TYPE fires
        // MasterDataSetBdbTypeColumnChangeListener, which copies that type's defaults into the
        // row.
        if(bdbTypeDataSet.rowCount()>0){
            // Moves to the first bill type only if the cursor is elsewhere. The BDB_TYPE
            // validator's locate may have left it on another row.
            if(!bdbTypeDataSet.atFirst())
            	bdbTypeDataSet.first();
            masterDataSet.setString("BDB_TYPE", bdbTypeDataSet.getString("BDB_TYPE"));
        }
        
    }
    
    @Override
    protected void showStatus() {
    	// The base status runs first, and the settings below then override it for this frame's own
    	// controls.
    	super.showStatus();
    	
    	// With no rows and no new row being edited, none of the state operations has a target, so
    	// all of them are disabled.
    	if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
    		// Disables all eight actions. showRowStatus can enable them again when a row is shown.
    		this.confirmAction.setEnabled(false);
    		this.redoAction.setEnabled(false);
    		this.checkAction.setEnabled(false);
    		this.uncheckAction.setEnabled(false);
    		this.suspendAction.setEnabled(false);
    		this.resumeAction.setEnabled(false);
    		this.abolishAction.setEnabled(false);
    		this.execAction.setEnabled(false);
    	}
    	
    	// The hierarchy filter is locked while editing, because changing it would change which
    	// rows are listed under the open edit.
    	this.toolBarUnitHierCombo.setEnabled(!this.masterDataSet.isEditing());
    	
    	// The new-row check comes second, so for a new bill in an empty list the checkbox ends up
    	// enabled.
    	if (this.masterDataSet.isEmpty()) {
    		this.assistInputCheckBox.setEnabled(false);
    	}
    	
    	if (this.masterDataSet.isEditingNewRow()) {
    		this.assistInputCheckBox.setEnabled(true);
    	}
    	
    	// The value inputter is only shown when the bill takes values per detail row (UNIV_DTL
    	// false). When UNIV_DTL is null or true, the values come from the header.
    	if (assistInputCheckBox.isSelected()) {
        	if (this.masterDataSet.isNull("UNIV_DTL") || 
        			BoolStr.getBoolean(this.masterDataSet.getString("UNIV_DTL"))) {
        		assistPanel.setVisible(false);
        	} else {
        		assistPanel.setVisible(true);
        	}
    	}
    }
    
    protected Object listEntity(Object criteria) throws Exception {
        // A null code is the blank toolbar item, which uses the standard list. Any other hierarchy
        // lists bills through listLower for that hierarchy.
        if (((CodeValue)toolBarUnitHierCombo.getSelectedItem()).code == null) {
        	return super.listEntity(criteria);
        }
        
		// The server fills this empty record set with the listed bills.
		VariantHolder listResult = new VariantHolder();
        listResult.value = new TransientRecordSet();

        VariantHolder errorMessageHolder = new VariantHolder();
        
        BatchDepositBill entityLocal = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(BatchDepositBill.class);
        
        // listLower receives the selected hierarchy id together with the filter criteria. A false
        // result raises the server message as the list error.
        if (!entityLocal.listLower((String)((CodeValue)this.toolBarUnitHierCombo.getSelectedItem()).code, criteria,
                                   listResult, errorMessageHolder)) {
            throw new Exception((String)errorMessageHolder.value);
        }
        
        return listResult.value;
    }
    
    /**
     * Only bills in progress "PG" that are neither suspended nor cancelled can be edited.
     */
    protected boolean canModifyRow() {
        // For example, a bill in "PG" can be edited, while one in "CN" or with an empty progress
        // code cannot.
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        
        if (progress.equals("PG") && !suspended && !cancelled) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Deleting is allowed in states "PG" and "CN", but never for suspended or cancelled bills.
     */
    protected boolean canDeleteRow() {
        // A confirmed "CN" bill can therefore be deleted but not edited, and "CK" and "EX" bills
        // can be neither.
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        
        if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
            return true;
        } else {
            return false;
        }
    }
    
  protected void showRowStatus() {
    // The header hierarchy stays changeable only while the toolbar filter is blank. A fixed filter
    // locks it to that hierarchy.
    if (this.masterUnitHierCombo.isEnabled()) {
      this.masterUnitHierCombo.setEnabled( (
          (CodeValue) this.toolBarUnitHierCombo.getSelectedItem()).code == null);
    }
    // The loading flag is set while BDB_TYPE defaults are being applied. This skips reloading the
    // type rules in the middle of that update.
    if (!loading) {
	    bdbTypeControl.loadRules(masterDataSet.getString("BDB_TYPE"), bdbTypeDataSet); 
    }
    // Each combo needs both an editable row and the type's *_ALT flag. A type whose OPEN_CARD_ALT
    // is "F" locks open card even while the bill is being edited.
    openCardCombo.setEnabled(masterDataSet.isEnableUpdate() && bdbTypeControl.openCardAlt);
    openDaCombo.setEnabled(masterDataSet.isEnableUpdate() && bdbTypeControl.openDaAlt);
    depTypeCombo.setEnabled(masterDataSet.isEnableUpdate() && bdbTypeControl.depTypeAlt);
    // The deposit account type and its expiry date are editable only when OPEN_DA is true. DA_TYPE
    // also needs the bill type to allow changing it.
    daTypeCombo.setEnabled(masterDataSet.isEnableUpdate() && BoolStr.getBoolean(masterDataSet.getString("OPEN_DA")) && bdbTypeControl.daTypeAlt);
    // For example, with OPEN_DA "F" the expiry date is locked and the account type combo is
    // disabled, whatever the bill type allows.
    daExpdDatePicker.setEditable(masterDataSet.isEnableUpdate() && BoolStr.getBoolean(masterDataSet.getString("OPEN_DA")));
    univDtlCombo.setEnabled(masterDataSet.isEnableUpdate() && bdbTypeControl.univDtlAlt);
    // When UNIV_DTL is true, values are entered once in the header and copied to every detail row,
    // so the detail value columns are read-only. When it is false, the values are entered row by
    // row and the header fields are locked.
    if (BoolStr.getBoolean(masterDataSet.getString("UNIV_DTL"))) {
      depValField.setEditable(masterDataSet.isEnableUpdate());
      egcValField.setEditable(masterDataSet.isEnableUpdate());
      payValField.setEditable(masterDataSet.isEnableUpdate());
      // Points can only be entered when a customer is set on the bill.
      pntPsField.setEditable(masterDataSet.isEnableUpdate() && masterDataSet.getString("CUST_NUM").length() != 0);

      detailDataSet.getColumn("DEP_VAL").setEditable(false);
      detailDataSet.getColumn("EGC_VAL").setEditable(false);
      detailDataSet.getColumn("PAY_VAL").setEditable(false);
      detailDataSet.getColumn("PNT_PS").setEditable(false);
    }
    else {
      // In row entry mode the header values and the gift value expiry date are locked, and the
      // detail columns take the values instead.
      depValField.setEditable(false);
      egcValField.setEditable(false);
      egcExpdDatePicker.setEditable(false);
      payValField.setEditable(false);
      pntPsField.setEditable(false);

      detailDataSet.getColumn("DEP_VAL").setEditable(true);
      detailDataSet.getColumn("EGC_VAL").setEditable(true);
      detailDataSet.getColumn("PAY_VAL").setEditable(true);
      // Points per row stay locked until the bill has a customer number.
      detailDataSet.getColumn("PNT_PS").setEditable(masterDataSet.getString("CUST_NUM").length() != 0);
    }

        // These values come from the current row and drive the footer labels and the single-row
        // branch below.
        String progress = masterDataSet.getString("PROGRESS");

        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        boolean openCard = BoolStr.getBoolean(masterDataSet.getString("OPEN_CARD"));

        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);
        
        // All flags start false, so while there are unsaved changes every operation stays
        // disabled.
        boolean showConfirmedAction = false;
        boolean showReconfirmedAction = false;
        boolean showCheckAction = false;
        boolean showUncheckAction = false;
        boolean showSuspendAction = false;
        boolean showResumeAction = false;
        boolean showCancelAction = false;
        boolean showExecuteAction = false;
 
        // The same holder is reused by every privilege check, and only its last message is kept.
        VariantHolder validationInfo = new VariantHolder();

        // Operations are offered only when there are no unsaved changes.
        if (!this.isModified()) {
            // With several rows selected, an operation is offered only if every selected row
            // allows it. Each flag starts true and is ANDed over the rows. The permission check is
            // repeated on every pass, even though its result does not depend on the row.
            if (this.listTable.getSelectedRowCount() > 1) {
            	boolean oldMasterLoading = masterLoading;
        		masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
            	// Here the cursor is saved as a row position, not an internal row, and goToRow
            	// returns to it once the scan is done.
            	int internalRow = masterDataSet.getRow();
            	try {
                    int[] rows = this.listTable.getSelectedRows();
                    showConfirmedAction = true;
                    showReconfirmedAction = true;
                    showCheckAction = true;
                    showUncheckAction = true;
                    showSuspendAction = true;
                    showResumeAction = true;
                    showCancelAction = true;
                    showExecuteAction = true;
                    for (int row : rows) {
                    	// For example, with one "PG" row and one "CN" row selected, confirm, redo
                    	// and check all end false because one row fails each of them. Suspend and
                    	// abolish stay true when neither row is suspended or cancelled and the
                    	// user has those privileges.
                    	this.masterDataSet.goToRow(row);
                        String progressTemp = masterDataSet.getString("PROGRESS");
                        boolean suspendedTemp = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        boolean cancelledTemp = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
                        showConfirmedAction = showConfirmedAction && progressTemp.equals("PG") && !suspendedTemp && !cancelledTemp &&
                            SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_CONFIRM", Global.UNKNOWN_ID, validationInfo);
                        showReconfirmedAction = showReconfirmedAction && progressTemp.equals("CN")  && !suspendedTemp && !cancelledTemp &&
                                SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_REDO", Global.UNKNOWN_ID, validationInfo);
                        showCheckAction = showCheckAction && progressTemp.equals("CN") && !suspendedTemp && !cancelledTemp && 
                            SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_CHECK", Global.UNKNOWN_ID, validationInfo);
                        showUncheckAction = showUncheckAction && progressTemp.equals("CK") && !suspendedTemp && !cancelledTemp &&
                            SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_UNCHECK", Global.UNKNOWN_ID, validationInfo);
                        // A bill can be suspended at any stage except "EX", as long as it is not
                        // already suspended or cancelled.
                        showSuspendAction = showSuspendAction && !suspendedTemp && !cancelledTemp  && !progressTemp.equals("EX") &&
                            SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_SUSPEND", Global.UNKNOWN_ID, validationInfo);
                        showResumeAction = showResumeAction && suspendedTemp && !cancelledTemp &&
                            SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_RESUME", Global.UNKNOWN_ID, validationInfo);
                        // Abolishing is allowed in states "PG", "CN" and "CK", even for a
                        // suspended bill, but never for one already cancelled.
                        showCancelAction = showCancelAction && !cancelledTemp &&
                                (progressTemp.equals("PG") || progressTemp.equals("CN") || progressTemp.equals("CK")) &&
                                SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_ABOLISH", Global.UNKNOWN_ID, validationInfo);
                        showExecuteAction = showExecuteAction && progressTemp.equals("CK") && !suspendedTemp && !cancelledTemp &&
                        	                SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_EXECUTE", Global.UNKNOWN_ID, validationInfo);
                    }
            	} finally {
                	masterDataSet.goToRow(internalRow);
                    masterDataSet.enableDataSetEvents(true);
            		this.masterLoading = oldMasterLoading;
            	}
            } else {
                // With a single row, the flags come straight from the current row's progress,
                // suspended and cancelled values read above.
                showConfirmedAction = progress.equals("PG") && !suspended && !cancelled &&
                    SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_CONFIRM", Global.UNKNOWN_ID, validationInfo);
                showReconfirmedAction = progress.equals("CN") && !suspended && !cancelled &&
                	SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_REDO", Global.UNKNOWN_ID, validationInfo);
                showCheckAction = progress.equals("CN") && !suspended && !cancelled && 
                    SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_CHECK", Global.UNKNOWN_ID, validationInfo);
                showUncheckAction = progress.equals("CK") && !suspended && !cancelled &&
                    SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_UNCHECK", Global.UNKNOWN_ID, validationInfo);
                showSuspendAction = !suspended && !cancelled && !progress.equals("EX") &&
                    SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_SUSPEND", Global.UNKNOWN_ID, validationInfo);
                showResumeAction = suspended && !cancelled &&
                	SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_RESUME", Global.UNKNOWN_ID, validationInfo);
                showCancelAction = !cancelled &&
                        (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                        SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_ABOLISH", Global.UNKNOWN_ID, validationInfo);
                showExecuteAction = progress.equals("CK") && !suspended && !cancelled &&
                	SysUserPaHelper.validate(null, "BATCH_DEPOSIT_BILL_EXECUTE", Global.UNKNOWN_ID, validationInfo);
            }
        }
        
        // Each action is first set to the opposite state and then to the wanted one. This forces
        // AbstractAction to fire a property change every time.
        confirmAction.setEnabled(!showConfirmedAction);
        confirmAction.setEnabled(showConfirmedAction);
        redoAction.setEnabled(!showReconfirmedAction);
        redoAction.setEnabled(showReconfirmedAction);
        checkAction.setEnabled(!showCheckAction);
        checkAction.setEnabled(showCheckAction);
        uncheckAction.setEnabled(!showUncheckAction);
        uncheckAction.setEnabled(showUncheckAction);
        suspendAction.setEnabled(!showSuspendAction);
        suspendAction.setEnabled(showSuspendAction);
        resumeAction.setEnabled(!showResumeAction);
        resumeAction.setEnabled(showResumeAction);
        abolishAction.setEnabled(!showCancelAction);
        abolishAction.setEnabled(showCancelAction);
        execAction.setEnabled(!showExecuteAction);
        execAction.setEnabled(showExecuteAction);
        
        // When cards are registered automatically and the bill opens cards, new card numbers are
        // accepted without checking that the card already exists.
        if (cardAutoRegister && openCard) {
        	cardInputPanel.setExistsCheck(false);
        } else {
        	cardInputPanel.setExistsCheck(true);
        }
        
        // Assisted input is available only for bills in "PG" state or with no progress yet.
        // Otherwise it is turned off, and since the box is then disabled it is also unchecked.
        if (progress.equals("PG") || progress.equals("")) {
        	assistInputCheckBox.setEnabled(true);
        } else {
        	assistInputCheckBox.setEnabled(false);
        	// The box is disabled on the line above, so isEnabled() is false here and the box is
        	// always unchecked.
        	assistInputCheckBox.setSelected(assistInputCheckBox.isEnabled());
        }
    }
    
    /**
     * initializeFilter
     *
     * @param condition DataSet
     */
    protected void initializeFilter(DataSet condition) {
        // Sets the document date filter to the last defaultDocFilterDays days, today included. For
        // example, 7 days on the 10th gives a range from the 4th to the 10th.
        if (defaultDocFilterDays > 0) {
            // Set the date filter
            Calendar today = Calendar.getInstance();

        	// hasColumn returns null when the condition set has no such column, and that date is
        	// then skipped.
        	String toDateColumn = "DOC_DATE#TO_DATE";
            if (condition.hasColumn(toDateColumn) != null) {
                // The TO date is written before the calendar is shifted, because the same Calendar
                // object is then moved back to give the FROM date.
                condition.setDate(toDateColumn, new java.sql.Date(today.getTimeInMillis()));
            }
            
            String fromDateColumn = "DOC_DATE#FROM_DATE";
            if (condition.hasColumn(fromDateColumn) != null) {
                today.add(Calendar.DATE, -(defaultDocFilterDays - 1));
                condition.setDate(fromDateColumn, new java.sql.Date(today.getTimeInMillis()));
            }
        }
    }
    
    protected void prepareReport() {
        VariantHolder outError = new VariantHolder();

        // Registers the print of this bill by unit and number. A failure stops the report with the
        // server's message.
        if (!DocPrintHelper.register("BDB", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("BDB_NUM"), outError))
        {
            throw new RuntimeException((String)outError.value);
        }
    }

    /**
     * If the detailIndex property is not an integer, parseInt throws NumberFormatException.
     */
    protected Object buildReportDataSource(String reportCode) {
        // The report property detailIndex counts from 1, while detailDataSets is indexed from 0.
        return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("BDB", reportCode, "detailIndex")) - 1);
    }
    
  /**
     * validateMaster
     *
     * @param workingBuffer ReadWriteRow
     * @param origBuffer ReadRow
     */
    protected void validateMaster(ReadWriteRow workingBuffer, ReadRow origBuffer) throws Exception {
      // An empty code counts as not chosen. The exception names the combo, so focus can go back to
      // it.
      if(workingBuffer.getString("OPEN_DA").length() == 0) {
        throw new ColumnRequiredException(workingBuffer.getColumn("OPEN_DA"), openDaCombo);
      }
      if(workingBuffer.getString("OPEN_CARD").length() == 0) {
        throw new ColumnRequiredException(workingBuffer.getColumn("OPEN_CARD"), openCardCombo);
      }
      //若存在表头录明细
      if (workingBuffer.getString("UNIV_DTL").equals("T")) {
    	  // Only DEP_VAL and PAY_VAL are required in header mode. EGC_VAL and PNT_PS may stay
    	  // empty.
    	  if (workingBuffer.isNull("DEP_VAL")) {
              throw new ColumnRequiredException(workingBuffer.getColumn("DEP_VAL"), depValField);
          }
    	  
    	  if (workingBuffer.isNull("PAY_VAL")) {
              throw new ColumnRequiredException(workingBuffer.getColumn("PAY_VAL"), payValField);
          }
      }
      // A brand is required only while the brand combo is enabled, which prepared() ties to the
      // CUSTOMER_BRAND_CONTROL parameter.
      if (brandCombo.isEnabled() && workingBuffer.isNull("BRAND_ID")) {
		  // Focus moves to the brand combo before the exception, so the user lands on the missing
		  // field.
		  brandCombo.requestFocusInWindow();
		  throw new ColumnRequiredException(workingBuffer.getColumn("BRAND_NAME"), brandCombo);
	  }
    }

  /**
     * validateDetail
     *
     * @param detailDataSet DataSet
     * @param workingBuffer ReadWriteRow
     * @param origBuffer ReadRow
     */
    protected void validateDetail(DataSet detailDataSet, ReadWriteRow workingBuffer, ReadRow origBuffer) throws Exception {
      if (detailDataSet == this.detailDataSet) {
        // The detail tab is brought to the front first, so a missing-field error points at a table
        // the user can see.
        if(detailPane.getSelectedComponent()!=detailPanel){
          detailPane.setSelectedComponent(detailPanel);
        }    	  
    	  // An empty card number fails before the value checks, so a row without a card is
    	  // reported as a missing CARD_NUM.
    	  if(workingBuffer.getString("CARD_NUM").length() == 0) {
            throw new ColumnRequiredException(workingBuffer.getColumn("CARD_NUM"), detailTable);
          }
    	  //存在表头录明细， 则取消检查
    	  if(this.masterDataSet.getString("UNIV_DTL").equals("F")){
    		  // Only the exact code "F" runs these checks. Any other code, including an empty one,
    		  // skips them the same way "T" does.
    		  if (workingBuffer.isNull("DEP_VAL")) {
                  throw new ColumnRequiredException(workingBuffer.getColumn("DEP_VAL"), detailTable);
              }
    		  
    		  if (workingBuffer.isNull("PAY_VAL")) {
                  throw new ColumnRequiredException(workingBuffer.getColumn("PAY_VAL"), detailTable);
              }
    	  }

          if(workingBuffer.getString("CARD_NUM").length() == 0) {
              throw new ColumnRequiredException(workingBuffer.getColumn("CARD_NUM"), detailTable);
            }
          
          //设置明细项行号
          if(workingBuffer.isNull("LINE_NUM") || this.detailDataSet.isEditingNewRow()){
        	  // A new row is always renumbered, while saved rows keep their number unless it is
        	  // null. For example, with rows numbered 1 to 3, MAX_LINE_NUM is 3 and the new row
        	  // gets 4.
        	  workingBuffer.setBigDecimal("LINE_NUM", this.detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
          }
      }
    }
    
    /**
     * Holds the defaults and the "may be changed" flags for the selected bill type. When no type
     * matches, every field counts as changeable and the defaults are false or null.
     */
    class BdbTypeControl{
        /**
         * Bill type the rules were loaded for.
         */
        String bdbType;
        boolean openCard;
        /**
         * Each *Alt flag says whether the user may change the matching header field. openCard,
         * openDa, daType, depType and univDtl are the defaults the BDB_TYPE validator writes.
         */
        boolean openCardAlt;
        boolean openDa;
        boolean openDaAlt;
        String daType;
        boolean daTypeAlt;
        String depType;
        boolean depTypeAlt;
        boolean univDtl;
        boolean univDtlAlt;
        
        BdbTypeControl(){
            reset();
        }
        
        void reset(){
            bdbType=null;
            openCard = false;
            openCardAlt = true;
            openDa = false;
            openDaAlt = true;
            daType = null;
            daTypeAlt = true;
            depType = null;
            depTypeAlt = true;
            univDtl = false;
            univDtlAlt = true; 
        }
        
        void loadRules(String bdbType, DataSet bdbTypeDataSet){
            // This assignment does nothing lasting, because reset() on the next line sets bdbType
            // back to null.
            this.bdbType=bdbType;
            reset();
            // A one-column DataRow used as the search key. locate moves bdbTypeDataSet's cursor to
            // the match.
            DataRow key = new DataRow(bdbTypeDataSet, "BDB_TYPE");
            key.setString("BDB_TYPE", bdbType);
            // If there is no matching type row, the reset values are kept: every *_Alt flag is
            // true and every default is false or null.
            if(bdbTypeDataSet.locate(key, Locate.FIRST)){
                openCard = BoolStr.getBoolean(bdbTypeDataSet.getString("OPEN_CARD"));
                openCardAlt = BoolStr.getBoolean(bdbTypeDataSet.getString("OPEN_CARD_ALT"));
                openDa = BoolStr.getBoolean(bdbTypeDataSet.getString("OPEN_DA"));
                openDaAlt = BoolStr.getBoolean(bdbTypeDataSet.getString("OPEN_DA_ALT"));
                daType = bdbTypeDataSet.getString("DA_TYPE");
                daTypeAlt = BoolStr.getBoolean(bdbTypeDataSet.getString("DA_TYPE_ALT"));
                depType = bdbTypeDataSet.getString("DEP_TYPE");
                depTypeAlt = BoolStr.getBoolean(bdbTypeDataSet.getString("DEP_TYPE_ALT"));
                univDtl = BoolStr.getBoolean(bdbTypeDataSet.getString("UNIV_DTL"));
                univDtlAlt = BoolStr.getBoolean(bdbTypeDataSet.getString("UNIV_DTL_ALT"));
                
            }
        }
    }

    /**
     * Each action passes its own shared field to runBatchOperation, which maps the field's class
     * to the remote method name.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(confirmAction);
        }
    }
    
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(redoAction);
        }
    }
    
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(checkAction);
        }
    }
    
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(uncheckAction);
        }
    }
    
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(suspendAction);
        }
    }
    
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(resumeAction);
        }
    }
    
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }
    
        public void actionPerformed(ActionEvent e) {
        	// Any answer but Yes, closing the dialog included, returns without calling the server.
        	if (JOptionPane.showConfirmDialog(
            		BatchDepositBillFrame.this,
                	MessageFormat.format(
                    	DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                    	DataModel.getDefault().getCaption("BDB")
                	),
                	getTitle(),
                	JOptionPane.YES_NO_OPTION,
                	JOptionPane.QUESTION_MESSAGE
            ) != JOptionPane.YES_OPTION) {
                return;
            }
        	
            runBatchOperation(abolishAction);
        }
    
    }
    
    private class ExecAction extends AbstractAction {
        ExecAction() {
            super(DataModel.getDefault().getLabel("RUN"), null);
        }
    
        public void actionPerformed(ActionEvent e) {
            runBatchOperation(execAction);
        }
    }
    
    /**
     * Fires for picks in the header combo and for the value afterInsert sets on a new bill.
     */
    private class MasterDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter {
    	public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // A change of hierarchy clears all detail rows, because the card checks depend on the
            // hierarchy.
            detailDataSet.deleteAllRows();
    	}
    }
    
    /**
     * Refreshes the row status on a change because points can be edited only when a customer
     * number is present.
     */
    private class MasterDataSetCustNumColumnChangeListener extends ColumnChangeAdapter {
    	public void changed(DataSet dataSet, Column column, Variant oldValue) {
    		showRowStatus();
    	}
    	
		/**
		 * An empty customer number is stored as null and clears the linked customer fields.
		 * Otherwise the customer is looked up under the root unit of the bill's hierarchy, or
		 * under the logged-in owner when no hierarchy matches.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				
				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_OWNER_ID");
				dataSet.setAssignedNull("CUST_NAME");
			} else {
				// When the picker has just chosen this same customer, currentCustomer is reused
				// and the server lookup is skipped.
				if (currentCustomer == null 
						|| !currentCustomer.getField("CUST_NUM").getString().equals(newValue.getString())) {
					BigDecimal tempOwnerId = (BigDecimal)Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID"); 
					
					// The customer is looked up under the hierarchy's root unit. For example, a
					// bill whose hierarchy row has ROOT_UNIT_ID 10 searches under unit 10 rather
					// than under the logged-in owner.
					String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
					
			    	DataRow key = new DataRow(unitHierDataSet, "UNIT_HIER_ID");

			    	key.setString("UNIT_HIER_ID", unitHierId);
			    	
			    	// locate also moves unitHierDataSet's cursor to the matching hierarchy row.
			    	if (unitHierDataSet.locate(key, Locate.FIRST)) {
			    		tempOwnerId = unitHierDataSet.getBigDecimal("ROOT_UNIT_ID");
			    	}
			    	
					Customer customerEntity = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Customer.class);

					VariantHolder resultHolder = new VariantHolder();
					
					RecordSet[] resultSets = new RecordSet[4];
					resultSets[0] = new TransientRecordSet();
					resultHolder.value = resultSets;
					
					VariantHolder errorMessageHolder = new VariantHolder();
					
					try {
						// The key passed to the server is the pair of customer number and owner
						// unit. A false result is raised with the server's message.
						if (!customerEntity.get(new Object[] {
							newValue.getString(),
							tempOwnerId
						}, resultHolder, errorMessageHolder)) {
							throw new Exception((String)errorMessageHolder.value);
						}
						
						// The first record of the first result set is taken as the customer.
						currentCustomer = ((RecordSet[])resultHolder.value)[0].getRecord(0);
					} catch (Exception ex) {
						// A failed lookup is raised as a DataAwareException, so focus goes back to
						// the customer number field.
						throw new DataAwareException(
							1004,
							ex.getMessage(),
							column,
							custNumField
						);
					}
				}

				// Customer id, owner and name are written into the header together, so the three
				// always describe the same customer.
				dataSet.setBigDecimal("CUST_ID", currentCustomer.getField("CUST_ID").getNumber());
				dataSet.setBigDecimal("CUST_OWNER_ID", currentCustomer.getField("OWNER_ID").getNumber());
				dataSet.setString("CUST_NAME", currentCustomer.getField("CUST_NAME").getString());
				// The cached customer is cleared after use, so the next typed number is always
				// looked up again.
				currentCustomer = null;
			}
		}	
	}
    
	/**
	 * Opens the customer picker. It returns the picked number as a string Variant, or null when
	 * the user cancels so the column keeps its value.
	 */
	private class MasterDataSetCustNumColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
        	ConditionTree conditionTree = null;

        	// The customer choice is limited to the bill's hierarchy unless the scope parameter is
        	// "F". A null hierarchy is matched with "ISN". When the scope is "F", the tree is null
        	// and no limit is applied.
        	if (depositCustomerScope == null || !depositCustomerScope.trim().toUpperCase().equals("F"))
        	{
        		conditionTree = new ConditionTree();
	        	conditionTree.setRoot(new ConditionJointNode("AND"));
	        		
	      		ConditionLeafNode unitHierIdNode = null;
				      		
	      		if (dataSet.isNull("UNIT_HIER_ID")) {
	      			unitHierIdNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
	    		} else {
			      unitHierIdNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
			      unitHierIdNode.setString(dataSet.getString("UNIT_HIER_ID"));
			    }
			      		
			    conditionTree.addChildLast(conditionTree.getRoot(), unitHierIdNode);
        	}
			
	        RecordSet selectedRecords = null;
	        
	        // The picker opens without a hierarchy condition when conditionTree is null.
	        if ((selectedRecords = CustomerSelectDialog.select(BatchDepositBillFrame.this, conditionTree, false, false)) != null) {
	            // Stores the picked record so the CUST_NUM validator can skip the server lookup
	            // for this same number.
	            currentCustomer = selectedRecords.getRecord(0);
	            
	            Variant variant = new Variant(Variant.STRING);
	            variant.setString(currentCustomer.getField("CUST_NUM").getString());
	            return variant;
	        }
			
			return null;
		}
	}
    
    /**
     * changed refreshes row status after the type has been stored. validate writes the type's
     * defaults before that.
     */
    private class MasterDataSetBdbTypeColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
        	showRowStatus();
        }
        /**
         * Choosing a bill type copies that type's defaults into the header. The loading flag stops
         * showRowStatus from reloading the rules while these dependent columns change.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            String bdbType = newValue.getString();
            // validate runs before the new BDB_TYPE is stored. The rules are loaded here from
            // newValue, because a reload in showRowStatus at this point would still read the old
            // type.
            bdbTypeControl.loadRules(bdbType, bdbTypeDataSet);
            
            // Each write below fires its own listener. OPEN_CARD may force OPEN_DA, OPEN_DA calls
            // showRowStatus, and UNIV_DTL clears the values, so loading stays true until all five
            // are written.
            loading = true;
      	    try{
            dataSet.setString("OPEN_CARD",BoolStr.getString(bdbTypeControl.openCard));
            dataSet.setString("OPEN_DA",BoolStr.getString(bdbTypeControl.openDa));
            dataSet.setString("DA_TYPE",bdbTypeControl.daType);
            dataSet.setString("DEP_TYPE",bdbTypeControl.depType);
            dataSet.setString("UNIV_DTL", BoolStr.getString(bdbTypeControl.univDtl));
            }finally{
      	    	// The flag is cleared in finally, so a listener that throws does not leave
      	    	// showRowStatus skipping reloads.
      	    	loading = false;
      	    }
        }
    }
    
    /**
     * Opens the brand picker and returns the picked BRAND_ID as a string Variant, or null on
     * cancel.
     */
    private class MasterDataSetBrandIdColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
	        RecordSet selectedRecords = null;
	        if ((selectedRecords = new BrandFrame().select(BatchDepositBillFrame.this, null, false)) != null) {
	            Variant variant = new Variant(Variant.STRING);
	            variant.setString(selectedRecords.getRecord(0).getField("BRAND_ID").getString());
	            return variant;
	        }
			return null;
		}
    }

    private class MasterDataSetOpenCardColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {  
          // Opening cards always opens an account too, so OPEN_DA is forced to "T". Detail rows
          // are cleared because the card checks they passed depend on OPEN_CARD.
          if (BoolStr.getBoolean(newValue.getString())){
            // Writing OPEN_DA fires its own listener, which clears the detail rows and refreshes
            // the row status.
            dataSet.setString("OPEN_DA", "T");
          }
          // Follows the same rule as showRowStatus: the exists check is off only when auto
          // registration is on and the bill opens cards.
          if (cardAutoRegister && BoolStr.getBoolean(newValue.getString())) {
        	  cardInputPanel.setExistsCheck(false);
          } else {
        	  cardInputPanel.setExistsCheck(true);
          }
          detailDataSet.deleteAllRows();
        }
    }
    
    private class MasterDataSetOpenDaColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // OPEN_DA cannot be turned off while OPEN_CARD is on; it is set back to "T" straight
            // away.
            if (BoolStr.getBoolean(dataSet.getString("OPEN_CARD")) && 
              !BoolStr.getBoolean(newValue.getString())) {
              // Setting "T" here fires this listener once more, with OPEN_DA true. That second
              // pass does not reset the value, so the nesting stops after one level.
              dataSet.setString("OPEN_DA", "T");
            }
            detailDataSet.deleteAllRows();
            showRowStatus();
        }
    }

    private class DetailAssisInputCheckBoxItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
           // Both panels follow the checkbox. The value panel is shown only in row entry mode,
           // where each card needs its own values.
           assistInputPanel.setVisible(assistInputCheckBox.isSelected());
           cardInputPanel.setVisible(assistInputCheckBox.isSelected());
           if (!BoolStr.getBoolean(masterDataSet.getString("UNIV_DTL"))) {
        	   assistPanel.setVisible(assistInputCheckBox.isSelected());
           }
        }
    }

    private class MasterDataSetUnivDtlColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Switching between header-entered and row-entered values throws away all detail rows, the
         * assisted input values and the header values, so the two modes never mix.
         */
        public void changed(DataSet dataSet, Column column, Variant newValue) {
        	detailDataSet.deleteAllRows();
        	assistDepValField.setText("");
        	assistPayValField.setText("");
        	// Nulling the four header values fires their copy listeners. The detail rows are
        	// already deleted at this point, so those listeners find nothing to update.
        	if (BoolStr.getBoolean(newValue.getString())){
        		dataSet.setString("UNIV_DTL", "T");
        		masterDataSet.setAssignedNull("DEP_VAL");
        		masterDataSet.setAssignedNull("EGC_VAL");
        		masterDataSet.setAssignedNull("PAY_VAL");
        		masterDataSet.setAssignedNull("PNT_PS");
        	} else {
        		dataSet.setString("UNIV_DTL", "F");
        		masterDataSet.setAssignedNull("DEP_VAL");
        		masterDataSet.setAssignedNull("EGC_VAL");
        		masterDataSet.setAssignedNull("PAY_VAL");
        		masterDataSet.setAssignedNull("PNT_PS");
        	}
            // showStatus runs last, so the value panel's visibility reflects the new UNIV_DTL
            // value.
            showStatus();
        }
    }
    
    private class MasterDataSetDepValColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Header values are copied to every detail row. This keeps the UNIV_DTL mode rows equal to
         * the header, and as a side effect the detail cursor ends on the last row.
         */
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
        	for (int i = 0; i < detailDataSet.rowCount(); i++) {
        		detailDataSet.goToRow(i);
        		detailDataSet.setBigDecimal("DEP_VAL", masterDataSet.getBigDecimal("DEP_VAL"));
        	}
        }
    }
    
    /**
     * Copies EGC_VAL to every detail row in the same way the DEP_VAL listener copies its value.
     */
    private class MasterDataSetEgcValColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
        	for (int i = 0; i < detailDataSet.rowCount(); i++) {
        		detailDataSet.goToRow(i);
        		detailDataSet.setBigDecimal("EGC_VAL", masterDataSet.getBigDecimal("EGC_VAL"));
        	}
        }
    }
    
    /**
     * Copies PNT_PS to every detail row. Each row's own PNT_PS validator may still turn the value
     * into zero.
     */
    private class MasterDataSetPntPsColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
        	for (int i = 0; i < detailDataSet.rowCount(); i++) {
        		detailDataSet.goToRow(i);
        		detailDataSet.setBigDecimal("PNT_PS", masterDataSet.getBigDecimal("PNT_PS"));
        	}
        }
    }
    
    /**
     * Copies PAY_VAL to every detail row, and leaves the detail cursor on the last row.
     */
    private class MasterDataSetPayValColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
        	for (int i = 0; i < detailDataSet.rowCount(); i++) {
        		detailDataSet.goToRow(i);
        		detailDataSet.setBigDecimal("PAY_VAL", masterDataSet.getBigDecimal("PAY_VAL"));
        	}
        }
    }
    
    private class DetailDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {
    	/**
    	 * Checks a card number and fills in its account and customer columns. An empty number
    	 * clears them all. An unknown card is allowed only when cards are registered automatically
    	 * and the bill opens cards; it is then treated as status "B".
    	 */
    	public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
    		if (newValue.getString().length() == 0) {
    			newValue.setNull(1);
    			
    			dataSet.setAssignedNull("DA_ID");
        		dataSet.setAssignedNull("OWNER_ID");
        		dataSet.setAssignedNull("CUST_ID");
        		dataSet.setAssignedNull("CUST_NUM");
        		dataSet.setAssignedNull("CUST_NAME");
        		dataSet.setAssignedNull("DA_SN");
    		} else {
		        // A new card stub is created for each validation, over the current session.
		        Card cardEntity = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
		
		        VariantHolder resultHolder = new VariantHolder();
		        resultHolder.value = new TransientRecordSet();
		        VariantHolder errorMessageHolder = new VariantHolder();
		
		        // A true result means the card exists, and its first record becomes currentCard.
		        if (cardEntity.get(newValue.getString(), resultHolder, errorMessageHolder)) {
		            currentCard = ((RecordSet)resultHolder.value).getRecord(0);
		        } else if (cardAutoRegister && BoolStr.getBoolean(masterDataSet.getString("OPEN_CARD"))) {
					// An unknown card is let through with a null currentCard, and the status
					// checks below treat it as "B".
					currentCard = null;
		        } else {
		            // Any other failure rejects the number with the server's message.
		            throw new Exception((String)errorMessageHolder.value);
		        }
		        
		        BigDecimal currOwnerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		
		        // For example, an unknown card on an auto-registering bill that opens cards gets
		        // status "B" and passes the open-card check below.
		        String currCardStatus = currentCard == null ? "B" : currentCard.getField("CARD_STATUS").getString();
		        
		        // The account id is copied only when the card has an account. Otherwise it is
		        // cleared, so no value is left over from an earlier card.
		        if (currentCard != null && !currentCard.getField("DA_ID").isNull()) {
		        	dataSet.setBigDecimal("DA_ID", currentCard.getField("DA_ID").getNumber());
		        } else {
		        	dataSet.setAssignedNull("DA_ID");
		        }
		        
		        // The customer columns are filled only when the card has a customer. Otherwise all
		        // five are cleared together.
		        if (currentCard != null && !currentCard.getField("CUST_ID").isNull()) {
		            dataSet.setBigDecimal("OWNER_ID", currentCard.getField("OWNER_ID").getNumber());
		            dataSet.setBigDecimal("CUST_ID", currentCard.getField("CUST_ID").getNumber());
		            dataSet.setString("CUST_NUM", currentCard.getField("CUST_NUM").getString());
		            dataSet.setString("CUST_NAME", currentCard.getField("CUST_NAME").getString());
		            // A card with a customer but no account serial gets a null DA_SN.
		            dataSet.setBigDecimal("DA_SN", currentCard.getField("DA_SN").isNull() ? null : currentCard.getField("DA_SN").getNumber());
		        } else {
		            dataSet.setAssignedNull("OWNER_ID");
		            dataSet.setAssignedNull("CUST_ID");
		            dataSet.setAssignedNull("CUST_NUM");
		            dataSet.setAssignedNull("CUST_NAME");
		            dataSet.setAssignedNull("DA_SN");
		        }
		        
		        // When the bill opens cards, the card must be in status "B" and held by the
		        // current unit. Otherwise the card must be in status "A", and any account on it
		        // must belong to the bill's hierarchy, or to the current owner when no hierarchy
		        // is set.
		        if (BoolStr.getBoolean(masterDataSet.getString("OPEN_CARD"))) {
		        	if (!currCardStatus.equals("B")) {
		                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_INVALID_CARD_STATUS"), newValue.getString()));
		            } else if (currentCard != null && !currentCard.getField("HOLD_UNIT_ID").getNumber().equals(currOwnerId)) {
		                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), newValue.getString()));
		            }
		        } else {
		            if (!currCardStatus.equals("A")) {
		                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_INVALID_CARD_STATUS"), newValue.getString()));
		            }
		            else if (currentCard != null && !currentCard.getField("DA_ID").isNull()) {
		            	// For example, a card whose account belongs to hierarchy "H2" is refused
		            	// on a bill set to hierarchy "H1".
		            	if (masterDataSet.getString("UNIT_HIER_ID").length() > 0) {
		            		if (!currentCard.getField("DA_UNIT_HIER_ID").getString().equals(masterDataSet.getString("UNIT_HIER_ID"))) {
				                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_HIERARCHY"), newValue.getString()));
		            		}
		            	} else {
			                // With no hierarchy on the bill, the account's owner must be the
			                // logged-in owner unit.
			                if (currOwnerId.compareTo(currentCard.getField("DA_OWNER_ID").getNumber()) != 0) {
				                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), newValue.getString()));
			                }
		            	}
		            }
		            
		            // When the bill opens accounts, a card that already has an account is refused.
		            if (BoolStr.getBoolean(masterDataSet.getString("OPEN_DA"))) {
			            // For example, a bill that opens accounts refuses a card in status "A"
			            // that already has a DA_ID.
			            if (currentCard != null && !currentCard.getField("DA_ID").isNull()) {
			            	throw new Exception(resourceBundle.getString("MSG_DA_HAS_EXISTED"));
			            }
		            }
		        }
    		}
    	}
    }
    
    private class DetailDataSetEditListener extends EditAdapter {
    	/**
    	 * In UNIV_DTL mode each new detail row takes its four values from the header.
    	 */
    	public void inserted(DataSet dataSet) {
    		// Only the exact code "T" copies the header values. For any other code the new row
    		// starts without them.
    		if (masterDataSet.getString("UNIV_DTL").equals("T")) {
    			dataSet.setBigDecimal("DEP_VAL", masterDataSet.getBigDecimal("DEP_VAL"));
    			dataSet.setBigDecimal("PAY_VAL", masterDataSet.getBigDecimal("PAY_VAL"));
    			dataSet.setBigDecimal("EGC_VAL", masterDataSet.getBigDecimal("EGC_VAL"));
    			dataSet.setBigDecimal("PNT_PS", masterDataSet.getBigDecimal("PNT_PS"));
    		}
    	}
    }
    
    private class DetailDataSetPntPsColumnChangeListener extends ColumnChangeAdapter {
    	@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException{
    		// A card with no customer, or one tied to the global id, cannot earn points, so its
    		// points are forced to zero.
    		if (dataSet.isNull("CUST_ID") || dataSet.getBigDecimal("CUST_ID").compareTo(Global.GLOBAL_ID) == 0) {
    			// For example, 50 points entered on a row without a customer are stored as 0.
    			newValue.setBigDecimal(BigDecimal.ZERO);
    		}
    	}
    }

    private class UnitHierControlComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
              // A combo selection change fires one event for the item deselected and one for the
              // item selected, so showStatus runs twice for each change.
              showStatus();
        }
    }
}
