/*
 * Shows a point statement for customers over a date range: the user picks a unit hierarchy, a
 * customer by number or by card, and two dates, and the refresh action asks the CustomerPaBill
 * service for the point transactions and point totals. When the frame first opens, wireWorker
 * fetches grades, document types, hierarchies, brands and an optional preset customer away from
 * the UI thread, and applyInitData loads them into the pick-list data sets. optionDataSet holds
 * the current choices, and its column listeners check card and customer numbers against remote
 * services. The pickers and validators share the cached cardRecord and custRecord fields so that a
 * value already looked up is not queried again. A checkbox switches to multi-customer mode, where
 * the two fields hold free lists that the refresh resolves itself.
 */
package com.jalratro.crosslink.customer.bill.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.bill.intf.CustomerPaBill;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame that lists point transactions and point totals for one customer, or for several in
 * multi-customer mode, between two dates. Loading and querying run on wireWorker, and results are
 * applied to the data sets in hooks.
 */
public class CustomerPaBillFrame extends FunctionFrame {
    /**
     * Both actions are created as field initializers, which run before the constructor body, so
     * they already exist when initComponents attaches them to the toolbar buttons.
     */
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private JPanel bottomPanel;
    private JPanel actionPanel;
    private JLabel cardNumLabel;
    private JButton refreshButton;
    private JCheckBox multiCustCheckBox;
    private JButton closeButton;
    private JToolBar toolBar;
    /**
     * Holds a single row of query options: hierarchy id and name, card number, owner, customer id
     * and number, and two date columns. The card and customer fields bind to it only in
     * single-customer mode.
     */
    private StorageDataSet optionDataSet;
    private JdbTextField cardNumField;
    private JPanel custInfoPanel;
    private JPanel centerPanel;
    private JdbComboBox unitHierCombo;
    private JLabel custInfoNumLabel;
    private JdbTextField custInfoNumField;
    private JLabel custNameLabel;
    private JdbTextField custNameField;
    private JPanel optionPanel;
    private JPanel northPanel;
    private JPanel txPanel;
    private TableScrollPane txScrollPane;
    private JdbTable txTable;
    /**
     * Holds one row describing the customer that was last validated or preset, and feeds the
     * read-only info panel. Both validators empty it and rebuild the row each time a customer is
     * accepted.
     */
    private StorageDataSet custInfoDataSet;
    /**
     * Source for the customer grade pick list in custInfoDataSet. applyInitData loads it from slot
     * 0 of the initial data.
     */
    private StorageDataSet custGradeDataSet;
    /**
     * Source for the hierarchy pick lists and for ROOT_UNIT_ID, which the hierarchy change
     * listener reads to set OWNER_ID. applyInitData loads it from slot 2.
     */
    private StorageDataSet unitHierDataSet;
    private JLabel fromDateLabel;
    private JDatePicker fromDatePicker;
    private JLabel toDateLabel;
    private JDatePicker toDatePicker;
    private JLabel optionCustNumLabel;
    private JdbTextField optionCustNumField;
    private JLabel custGrdLabel;
    private JdbTextField custGrdField;
    private JPanel cardPanel;
    private JdbButton cardFindButton;
    private JPanel custFindPanel;
    private JdbButton custFindButton;
    /**
     * Customer record cached between the customer picker and the validators. The card validator
     * sets it and then clears it; the customer validator clears it after each use, so a cached
     * record lasts for one validation at most.
     */
    private Record custRecord;
    private JPanel summaryPanel;
    private JLabel initPntLabel;
    private JdbTextField initPntField;
    private JLabel ttlPsLabel;
    private JdbTextField ttlPsField;
    private JLabel ttlEncLabel;
    private JdbTextField ttlEncField;
    private JLabel endPntLabel;
    private JdbTextField endPntField;
    private JLabel curPntLabel;
    private JdbTextField curPntField;
    /**
     * Transaction rows from slot 0 of the bill result. The refresh hook empties and reloads it,
     * and the double-click handler reads document keys from its current row.
     */
    private StorageDataSet txDataSet;
    /**
     * Source for the document type description pick list in txDataSet. applyInitData loads it from
     * the DOC_TYPE system codes in slot 1.
     */
    private StorageDataSet docTypeDataSet;
    /**
     * Point totals from slot 1 of the bill result, shown in the five read-only summary fields.
     */
    private StorageDataSet pntDataSet;
    /**
     * Source for the brand name pick list in txDataSet, loaded from slot 3 of the initial data.
     */
    private StorageDataSet brandDataSet;
    private JPanel trailingPanel;
    private JPanel trailingInfoPanel;
	private JLabel unitHierLabel;
    /**
     * Stays true until the first initial-data hook runs. It keeps a later opened event from
     * starting the load again.
     */
    private boolean initPending = true;
    /**
     * Card record cached by the card picker or by the card validator. While it is non-null the
     * customer number validator returns at once, which lets the card validator set CUST_NUM
     * without a second lookup.
     */
    private Record cardRecord = null;
    /**
     * ownerId and custId are set only by show(String). fetchInitData reads both and looks up a
     * preset customer only when neither is null.
     */
    private BigDecimal ownerId = null;
    private BigDecimal custId = null;
    /**
     * Customer ids that the last multi-mode refresh resolved from the typed customer numbers. It
     * starts as an empty array and is replaced on each multi-mode refresh.
     */
    private BigDecimal[] custIds = new BigDecimal[0];
    /**
     * A single worker serves both the initial load and every refresh. Each start runs whatever
     * worker and hook are set on it at that moment, so both callers set their own pair right
     * before starting.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * The bundle name is the package name plus ".Res", here
     * com.jalratro.crosslink.customer.bill.client.Res. It supplies the card-scope and
     * anonymous-card messages thrown by the card validator.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CustomerPaBillFrame.class.getPackage().getName() + ".Res");

    /**
     * An exception from initComponents is printed rather than thrown, so the constructor still
     * finishes and packs whatever components were built.
     */
    public CustomerPaBillFrame() {
		// pack() at the end of the constructor replaces this size with the preferred size of the
		// laid-out components.
		setBounds(0, 0, 800, 400);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
	}

    /**
     * The object must be an Object[] with the customer id at index 0 and the owner id at index 1.
     * It is sent as "CUST_ID=x;OWNER_ID=y", the string that show(String) parses.
     */
    public static void execute(Component parent, Object object) {
    	// For example, an array holding 5 and 1 produces "CUST_ID=5;OWNER_ID=1". The workbench is
    	// asked to launch this class and to pass that string to its show method.
    	Workbench.launchFunction(CustomerPaBillFrame.class.getName(), "show",
        		"CUST_ID=" + ((Object[])object)[0] + ';' + "OWNER_ID=" + ((Object[])object)[1]);
    }

    /**
     * Pieces without exactly one "=" are skipped and unknown keys are ignored. A value that is not
     * numeric makes the BigDecimal constructor throw before the frame is shown.
     */
    public void show(String params) {
    	// For "CUST_ID=5;OWNER_ID=1" the split gives "CUST_ID=5" and "OWNER_ID=1", and each then
    	// splits into a two-element pair. A missing key leaves that id unchanged, and
    	// fetchInitData then skips the preset lookup if either id is null.
    	String[] parts = params.split(Character.toString(';'));
    	for (String part : parts) {
			String[] pair = part.split("=");
			if (pair.length == 2) {
				if (pair[0].equals("OWNER_ID")) {
					ownerId = new BigDecimal(pair[1]);
				} else if (pair[0].equals("CUST_ID")) {
					custId = new BigDecimal(pair[1]);
				}
			}
		}
		// The ids must be parsed before this call. On the first showing of an internal frame the
		// opened event fires, and ThisInternalFrameListener then starts fetchInitData, which reads
		// ownerId and custId.
		setVisible(true);
	}

    /**
     * Runs on the worker thread, away from the UI. Slot 4 stays null unless both ids were passed
     * in and the customer lookup succeeds, and applyInitData relies on that null.
     */
    private Object fetchInitData() throws Exception {
        // The slot order must match applyInitData: 0 grades, 1 document types, 2 business-customer
        // hierarchy scopes, 3 brands, 4 the preset customer.
        RecordSet[] dataRecordSets = new RecordSet[5];

        dataRecordSets[0] = CustomerGradeHelper.getRecordSet();
        dataRecordSets[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        dataRecordSets[2] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
        dataRecordSets[3] = BrandHelper.getRecordSet();

        if (custId != null && ownerId != null) {
            // The stub is built from the default consumer's session on each call, the same way the
            // validators and the refresh build theirs.
            Customer customerService = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class);
            VariantHolder dataHolder = new VariantHolder();
            VariantHolder errorHolder = new VariantHolder();
            // The key is customer id followed by owner id, the same order the card validator uses
            // when it fetches the customer after a card is accepted.
            Object[] keyFields = new Object[]{custId, ownerId};

            // The service expects a three-slot holder, but only the first record set is read back.
            dataHolder.value = new RecordSet[]{new TransientRecordSet(), null, null};
            // When get returns false, the message in errorHolder is not read and slot 4 stays
            // null, so the frame opens without a preset customer.
            if (customerService.get(keyFields, dataHolder, errorHolder)) {
                dataRecordSets[4] = ((RecordSet[])dataHolder.value)[0];
            }
        }
        return dataRecordSets;
    }

    /**
     * Runs from the init hook with the array built by fetchInitData. It fills the pick-list sets
     * first, then sets option defaults, and finally rebuilds the card field's document.
     */
    private void applyInitData(Object object) {
        RecordSet[] dataRecordSets = (RecordSet[])object;

        // These loads must come before any UNIT_HIER_ID assignment below, because the hierarchy
        // listener locates the new id in unitHierDataSet to read ROOT_UNIT_ID as the owner.
        DataSetHelper.loadFromRecordSet(custGradeDataSet, dataRecordSets[0]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet, dataRecordSets[1]);
        DataSetHelper.loadFromRecordSet(unitHierDataSet, dataRecordSets[2]);
        DataSetHelper.loadFromRecordSet(brandDataSet, dataRecordSets[3]);

        // Defaults the hierarchy to the current row of the loaded hierarchy list. A customer
        // passed in through show() overrides it below.
        if(!unitHierDataSet.isEmpty()) {
        	// Assigning UNIT_HIER_ID fires the hierarchy listener, which derives OWNER_ID from the
        	// matching ROOT_UNIT_ID and clears the card and customer fields.
        	optionDataSet.setString("UNIT_HIER_ID", unitHierDataSet.isNull("UNIT_HIER_ID") ? null :unitHierDataSet.getString("UNIT_HIER_ID"));
        }

        if (dataRecordSets[4] != null) {
        	// Setting UNIT_HIER_ID fires the hierarchy change listener, which resets OWNER_ID and
        	// clears CARD_NUM, CUST_ID and CUST_NUM. For that reason OWNER_ID and CUST_ID must be
        	// assigned after this line, never before.
        	optionDataSet.setString("UNIT_HIER_ID", dataRecordSets[4].getRecord(0).getField("UNIT_HIER_ID").getString());
        	// OWNER_ID, CUST_ID and CUST_NUM come from record 0 of the preset customer and replace
        	// the owner that the listener derived from the hierarchy.
        	optionDataSet.setBigDecimal("OWNER_ID", dataRecordSets[4].getRecord(0).getField("OWNER_ID").getNumber());
        	optionDataSet.setBigDecimal("CUST_ID", dataRecordSets[4].getRecord(0).getField("CUST_ID").getNumber());
        	optionDataSet.setString("CUST_NUM", dataRecordSets[4].getRecord(0).getField("CUST_NUM").getString());
            // The info panel is filled from the same record set, so the preset customer appears at
            // once without a user edit.
            DataSetHelper.loadFromRecordSet(custInfoDataSet, dataRecordSets[4]);
        }
        // The card field document is rebuilt after the option columns exist, so its case and
        // length follow the CARD_NUM column.
        cardNumField.setDocument(new DBPlainDocument(optionDataSet.getColumn("CARD_NUM").getCharacterCase(), optionDataSet.getColumn("CARD_NUM").getPrecision()));
    }

    /**
     * Data sets are built before widgets because the widgets bind to them by column name. The
     * pick-list source sets must also exist before the columns whose PickListDescriptor refers to
     * them.
     */
    private void initComponents() throws Exception {
        custGradeDataSet = new StorageDataSet();
        unitHierDataSet = new StorageDataSet();
        custInfoDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();

        {
            // Precision 12 with scale 2 allows up to 10 integer digits for each point total, for
            // example 9999999999.99.
            pntDataSet = new StorageDataSet();
            Column column1 = new Column();
            column1.setPrecision(12);
            column1.setScale(2);
            column1.setDataType(Variant.BIGDECIMAL);
            column1.setColumnName("INIT_PNT_AVL");

            Column column2 = new Column();
            column2.setPrecision(12);
            column2.setScale(2);
            column2.setDataType(Variant.BIGDECIMAL);
            column2.setColumnName("END_PNT_AVL");

            Column column3 = new Column();
            column3.setPrecision(12);
            column3.setScale(2);
            column3.setDataType(Variant.BIGDECIMAL);
            column3.setColumnName("CUR_PNT_AVL");

            Column column4 = new Column();
            column4.setPrecision(12);
            column4.setScale(2);
            column4.setDataType(Variant.BIGDECIMAL);
            column4.setColumnName("TTL_PNT_PS");

            Column column5 = new Column();
            column5.setPrecision(12);
            column5.setScale(2);
            column5.setDataType(Variant.BIGDECIMAL);
            column5.setColumnName("TTL_PNT_ENC");

            // The point set opens with no rows. Only the refresh hook fills it, so the summary
            // fields stay empty until the first successful query.
            pntDataSet.setColumns(new Column[]{column1, column2, column3, column4, column5});
            pntDataSet.open();
        }
        docTypeDataSet = new StorageDataSet();
        txDataSet = new StorageDataSet();
       {
           // Transactions are read-only here. Double-clicking a row opens the source document
           // instead of editing it.
           txDataSet.setEditable(false);

           // Later code reads these columns by the part of the model after the dot, for example
           // DOC_TYPE, DOC_UNIT_ID and DOC_NUM in the double-click handler, so that part is the
           // column name it relies on.
           Column column1 = new Column();
           column1.setVisible(0);
           column1.setModel("PA_TX.UNIT_ID");

           Column column2 = new Column();
           column2.setModel("SYS_UNIT.UNIT_CODE");

           Column column3 = new Column();
           column3.setModel("SYS_UNIT.UNIT_NAME");

           Column column4 = new Column();
           column4.setVisible(0);
           column4.setModel("PA_TX.PA_TX_ID");

           Column column5 = new Column();
           column5.setModel("PA_TX.FSCL_DATE");

           Column column6 = new Column();
           column6.setModel("PA_TX.TX_TIME");

           Column column7 = new Column();
           column7.setVisible(0);
           column7.setModel("PA_TX.CUST_ID");

           Column column8 = new Column();
           column8.setVisible(0);
           column8.setModel("PA_TX.CUST_OWNER_ID");

           Column column9 = new Column();
           column9.setModel("PA_TX.CARD_NUM");

           Column column10 = new Column();
           column10.setModel("PA_TX.BRAND_ID");
           column10.setVisible(0);

           Column column11 = new Column();
           column11.setCalcType(3);
           // Brand lookup: the row's BRAND_ID is matched against BRAND_ID in brandDataSet and
           // BRAND_NAME is shown. Names show only once applyInitData has loaded brandDataSet.
           column11.setPickList(new PickListDescriptor(brandDataSet, new String[]{"BRAND_ID"},
                                                       new String[]{"BRAND_NAME"}, new String[]{"BRAND_ID"},
                                                       "BRAND_NAME", true));
           column11.setModel("BRAND.BRAND_NAME");


           Column column12 = new Column();
           column12.setVisible(0);
           column12.setModel("PA_TX.DOC_TYPE");

           Column column13 = new Column();
           // Document type lookup: the row's DOC_TYPE is matched against CODE in docTypeDataSet,
           // and DESCRIPTION is shown as the type description.
           column13.setPickList(new PickListDescriptor(docTypeDataSet, new String[] {"CODE"},
				                                        new String[] {"DESCRIPTION"},
				                                        new String[] {"DOC_TYPE"},
				                                        "DESCRIPTION", true));
           column13.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

           Column column14 = new Column();
           column14.setVisible(0);
           column14.setModel("PA_TX.DOC_UNIT_ID");

           Column column15 = new Column();
           column15.setModel("PA_TX.DOC_NUM");

           Column column16 = new Column();
           column16.setModel("PA_TX.PNT_PS");

           Column column17 = new Column();
           column17.setModel("PA_TX.PNT_ENC");

           Column column18 = new Column();
           column18.setModel("PA_TX.REMARKS");

           // The order of this array is the column order of the data set and of the transaction
           // table bound to it.
           txDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5,
                                                column6, column7, column8, column9, column10, column11,
                                                column12, column13, column14, column15, column16,
                                                column17, column18});
           txDataSet.open();
       }

       optionDataSet = new StorageDataSet();
       {
    	   Column column1 = new Column();
    	   // This listener drives OWNER_ID and clears the card and customer whenever the hierarchy
    	   // changes.
    	   column1.addColumnChangeListener(new OptionDataSetUnitHierIdColumnChangeListener());
           column1.setModel("CUST.UNIT_HIER_ID");

           Column column2 = new Column();
           // The hierarchy name is a lookup from UNIT_HIER_ID into unitHierDataSet. unitHierCombo
           // binds to this name column, and the descriptor lists UNIT_HIER_ID as the destination
           // column.
           column2.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"},
    		   new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
           column2.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");


           Column column3 = new Column();
           // The custom edit opens the card picker. The change listener validates typed or picked
           // card numbers against the server.
           column3.addColumnCustomEditListener(new OptionDataSetCardNumColumnCustomEditListener());
           column3.addColumnChangeListener(new OptionDataSetCardNumColumnChangeListener());
           column3.setModel("CARD.CARD_NUM");

           Column column4 = new Column();
           // OWNER_ID has no widget. The hierarchy listener and applyInitData write it, and the
           // card validator, customer validator and refresh read it.
           column4.setModel("CUST.OWNER_ID");

           Column column5 = new Column();
           column5.setVisible(0);
           column5.setModel("CUST.CUST_ID");

           Column column6 = new Column();
           // The customer number column has the same pair: a picker and a server-side validator.
           column6.addColumnCustomEditListener(new OptionDataSetCustNumColumnCustomEditListener());
           column6.addColumnChangeListener(new OptionDataSetCustNumColumnChangeListener());
           column6.setModel("CUST.CUST_NUM");

           Column column7 = new Column();
           column7.setModel("FSCL_PERD.FROM_DATE");

           Column column8 = new Column();
           column8.setModel("FSCL_PERD.TO_DATE");

           optionDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6, column7, column8
                                                 });
           optionDataSet.open();
       }

       {
           Column column1 = new Column();
           column1.setModel("CUST.CUST_ID");

           Column column2 = new Column();
           column2.setModel("CUST.CUST_NUM");

           Column column3 = new Column();
           column3.setModel("CUST.CUST_NAME");

           Column column4 = new Column();
           column4.setModel("CUST.UNIT_HIER_ID");

           Column column5 = new Column();
           // custInfoDataSet uses the same hierarchy lookup as the options, so both show names
           // from unitHierDataSet.
           column5.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"},
                                                      new String[] {"UNIT_HIER_NAME"},
                                                      new String[] {"UNIT_HIER_ID"},
                                                      "UNIT_HIER_NAME", true));
           column5.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

           Column column7 = new Column();
           column7.setModel("CUST.CUST_GRD");

           Column column8 = new Column();
           column8.setPickList(new PickListDescriptor(custGradeDataSet, new String[] {"CUST_GRD"},
                                                      new String[] {"CUST_GRD_NAME"},
                                                      new String[] {"CUST_GRD"},
                                                      "CUST_GRD_NAME", true));
           column8.setModel("CUST_GRD.CUST_GRD_NAME");
           // The grade name column is renamed CUST_GRD_DESC, and custGrdField binds to that name.
           column8.setColumnName("CUST_GRD_DESC");


           custInfoDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column7, column8});
           custInfoDataSet.open();
       }

        getContentPane().setLayout(new BorderLayout());
        // Closing is handled by ThisInternalFrameListener, which disposes the frame itself.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        // The listener loads initial data on open and disposes the frame on close, so it must be
        // added before the frame is first shown.
        this.addInternalFrameListener(new ThisInternalFrameListener());
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
		setTitle(DataModel.getDefault().getCaption("CUSTOMER_PA_BILL"));
		{
			toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
			getContentPane().add(toolBar, BorderLayout.NORTH);
			{
				closeButton = new JButton();
				// setAction copies the action's name into the button text, so the text is cleared
				// afterwards to leave only the icon and the action's tooltip.
				closeButton.setAction(closeAction);
				closeButton.setText("");
				toolBar.add(closeButton);
			}
			toolBar.addSeparator();
			{
				refreshButton = new JButton();
				refreshButton.setAction(refreshAction);
				refreshButton.setText("");
				toolBar.add(refreshButton);
			}
			toolBar.addSeparator();
			{
				multiCustCheckBox = new JCheckBox();
				// The MULTI_OBJECT caption is a MessageFormat pattern, and the CUST caption fills
				// its {0} placeholder.
				multiCustCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("MULTI_OBJECT"), DataModel.getDefault().getCaption("CUST")));
				multiCustCheckBox.addActionListener(new MultiCustomerCheckActionListener());
				toolBar.add(multiCustCheckBox);
			}
		}
		{
			centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			getContentPane().add(centerPanel, BorderLayout.CENTER);
			{
				northPanel = new JPanel();
				centerPanel.add(northPanel, BorderLayout.NORTH);
				northPanel.setLayout(new BorderLayout());
				{
					optionPanel = new JPanel();
					GridBagLayout optionPanelLayout = new GridBagLayout();
					// The 5-pixel entries are spacer rows and columns between the label and field
					// cells.
					optionPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
					optionPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
					optionPanel.setLayout(optionPanelLayout);
					optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
					northPanel.add(optionPanel, BorderLayout.NORTH);
					{
						unitHierLabel = new JLabel();
						optionPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
					}
					{
						unitHierCombo = new JdbComboBox();
						unitHierCombo.setDataSet(optionDataSet);
						unitHierCombo.setColumnName("UNIT_HIER_NAME");
						// A prototype of ten 'A' characters fixes the combo's preferred width, so
						// the width does not depend on the hierarchy names loaded later.
						unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
						optionPanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						fromDateLabel = new JLabel();
						// The from-date, to-date and customer number labels get the activeCaption
						// colour. These are the three inputs the refresh action refuses to run
						// without.
						fromDateLabel.setForeground(SystemColor.activeCaption);
						fromDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.FROM_DATE"));
						optionPanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						cardNumLabel = new JLabel();
						optionPanel.add(cardNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
					}
					{
						trailingPanel = new JPanel();
						// Its weightx of 1.0 is the only non-zero weight in optionPanel, so extra
						// width goes to this empty cell and the option fields keep their preferred
						// widths.
						optionPanel.add(trailingPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						cardPanel = new JPanel();
						cardPanel.setLayout(new BorderLayout());
						optionPanel.add(cardPanel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						{
							// The card field is bound to CARD_NUM, so typing a number and leaving
							// the field runs the card change listener's validate method.
							cardNumField = new JdbTextField();
							cardNumField.setColumns(10);
							cardNumField.setDataSet(optionDataSet);
							cardNumField.setColumnName("CARD_NUM");
							cardPanel.add(cardNumField);
						}
						{
							cardFindButton = new JdbButton();
							cardFindButton.setDataSet(optionDataSet);
							cardFindButton.setColumnName("CARD_NUM");
							cardFindButton.setMargin(new Insets(0, 0, 0, 0));
							// The find icon is loaded from the classpath as a resource, the same
							// image the customer find button uses.
							cardFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
							cardPanel.add(cardFindButton, BorderLayout.EAST);
						}
					}
					{
						optionCustNumLabel = new JLabel();
						optionCustNumLabel.setForeground(SystemColor.activeCaption);
						optionPanel.add(optionCustNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						optionCustNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
					}
					{
						custFindPanel = new JPanel();
						custFindPanel.setLayout(new BorderLayout());
						optionPanel.add(custFindPanel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						{
							// The customer number field is bound to CUST_NUM in single mode, and
							// typed values go through the customer number validator.
							optionCustNumField = new JdbTextField();
							optionCustNumField.setColumnName("CUST_NUM");
							optionCustNumField.setDataSet(optionDataSet);
							optionCustNumField.setColumns(8);
							custFindPanel.add(optionCustNumField);
						}
						{
							custFindButton = new JdbButton();
							custFindButton.setColumnName("CUST_NUM");
							custFindButton.setDataSet(optionDataSet);
							custFindButton.setMargin(new Insets(0, 0, 0, 0));
							custFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
							custFindPanel.add(custFindButton, BorderLayout.EAST);
						}
					}
					{
						// The date pickers are not bound to optionDataSet. The refresh reads them
						// directly through getDate.
						fromDatePicker = new JDatePicker();
						optionPanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						toDatePicker = new JDatePicker();
						optionPanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						toDateLabel = new JLabel();
						toDateLabel.setForeground(SystemColor.activeCaption);
						toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.TO_DATE"));
						optionPanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					}
				}
				{
					custInfoPanel = new JPanel();
					GridBagLayout custInfoPanelLayout = new GridBagLayout();
					custInfoPanelLayout.rowHeights = new int[] {0, 5};
					// Every column has a 5-pixel minimum width. Labels sit in columns 1, 4 and 7,
					// fields in 2, 5 and 8, and trailingInfoPanel in column 9 takes the extra
					// width.
					custInfoPanelLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
					custInfoPanel.setLayout(custInfoPanelLayout);
					custInfoPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("CUST")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
					northPanel.add(custInfoPanel, BorderLayout.SOUTH);
					{
						custInfoNumLabel = new JLabel();
						custInfoNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
						custInfoPanel.add(custInfoNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
								0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
										0, 0, 0), 0, 0));
					}
					{
						custInfoNumField = new JdbTextField();
						// The info fields cannot be edited. They change only when a validator or
						// applyInitData rewrites custInfoDataSet.
						custInfoNumField.setEditable(false);
						custInfoNumField.setDataSet(custInfoDataSet);
						custInfoNumField.setColumnName("CUST_NUM");
						custInfoNumField.setColumns(10);
						custInfoPanel.add(custInfoNumField, new GridBagConstraints(2, 0, 1, 1,
								0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						custNameLabel = new JLabel();
						custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
						custInfoPanel.add(custNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
								0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
										0, 0, 0), 0, 0));
					}
					{
						custNameField = new JdbTextField();
						custNameField.setEditable(false);
						custNameField.setDataSet(custInfoDataSet);
						custNameField.setColumnName("CUST_NAME");
						custNameField.setColumns(8);
						custInfoPanel.add(custNameField, new GridBagConstraints(5, 0, 1, 1, 0.0,
								0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						custGrdLabel = new JLabel();
						custGrdLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_GRD"));
						custInfoPanel.add(custGrdLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
								0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
										0, 0, 0), 0, 0));
					}
					{
						custGrdField = new JdbTextField();
						custGrdField.setDataSet(custInfoDataSet);
						custGrdField.setColumnName("CUST_GRD_DESC");
						custGrdField.setEditable(false);
						custGrdField.setColumns(8);
						custInfoPanel.add(custGrdField, new GridBagConstraints(8, 0, 1, 1, 0.0,
								0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						trailingInfoPanel = new JPanel();
						custInfoPanel.add(trailingInfoPanel, new GridBagConstraints(9, 0, 1, 1,
								1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));
					}
				}
			}
			{
				txPanel = new JPanel();
				centerPanel.add(txPanel);
				txPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PA_TX"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				txPanel.setLayout(new BorderLayout());
				{
					txScrollPane = new TableScrollPane();
					txPanel.add(txScrollPane);
					{
						txTable = new JdbTable();
						txTable.setName("txTable");
						// The table listener opens the source document of a transaction on a
						// double click.
						txTable.addMouseListener(new TxTableMouseListener());
						txTable.setDataSet(txDataSet);
						txScrollPane.setViewportView(txTable);
					}
					// Sizes the table in units of its row height, 35 wide by 13 tall. With a
					// 16-pixel row that is 560 by 208 pixels.
					txScrollPane.setPreferredSize(new Dimension(35 * txTable.getRowHeight(), 13 * txTable.getRowHeight()));
				}
			}
		}
		{
			bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			getContentPane().add(bottomPanel, BorderLayout.SOUTH);
			{
				actionPanel = new JPanel();
				bottomPanel.add(actionPanel, BorderLayout.EAST);
				actionPanel.setLayout(new BorderLayout());
			}
			{
				summaryPanel = new JPanel();
				// Rows 0 and 2 are 5-pixel padding and every component sits in row 1. Each of the
				// five fields has weightx 1.0 while the labels have 0, so the fields share the
				// extra width equally.
				summaryPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SUMMARY_INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				bottomPanel.add(summaryPanel, BorderLayout.CENTER);
				GridBagLayout summaryPanelLayout = new GridBagLayout();
				summaryPanelLayout.rowHeights = new int[] {5, 0, 5};
				summaryPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
				summaryPanel.setLayout(summaryPanelLayout);
				{
					initPntLabel = new JLabel();
					// The INITIAL_VALUE label is a pattern filled with the point caption. The end
					// and current labels below use the same pattern.
					initPntLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption("PEB_DTL.PNT")));
					summaryPanel.add(initPntLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					initPntField = new JdbTextField();
					initPntField.setEditable(false);
					initPntField.setDataSet(pntDataSet);
					initPntField.setColumnName("INIT_PNT_AVL");
					summaryPanel.add(initPntField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					ttlPsLabel = new JLabel();
					ttlPsLabel.setText(DataModel.getDefault().getLabel("CUST.TTL_PS_PNT"));
					summaryPanel.add(ttlPsLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					ttlPsField = new JdbTextField();
					ttlPsField.setEditable(false);
					ttlPsField.setDataSet(pntDataSet);
					ttlPsField.setColumnName("TTL_PNT_PS");
					summaryPanel.add(ttlPsField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					ttlEncLabel = new JLabel();
					ttlEncLabel.setText(DataModel.getDefault().getLabel("CUST.TTL_ENC_PNT"));
					summaryPanel.add(ttlEncLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					ttlEncField = new JdbTextField();
					ttlEncField.setEditable(false);
					ttlEncField.setDataSet(pntDataSet);
					ttlEncField.setColumnName("TTL_PNT_ENC");
					summaryPanel.add(ttlEncField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					endPntLabel = new JLabel();
					endPntLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), DataModel.getDefault().getCaption("PEB_DTL.PNT")));
					summaryPanel.add(endPntLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					endPntField = new JdbTextField();
					endPntField.setEditable(false);
					endPntField.setDataSet(pntDataSet);
					endPntField.setColumnName("END_PNT_AVL");
					summaryPanel.add(endPntField, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					curPntLabel = new JLabel();
					curPntLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption("PEB_DTL.PNT")));
					summaryPanel.add(curPntLabel, new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					curPntField = new JdbTextField();
					curPntField.setEditable(false);
					curPntField.setDataSet(pntDataSet);
					curPntField.setColumnName("CUR_PNT_AVL");
					summaryPanel.add(curPntField, new GridBagConstraints(14, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}
    }

    /**
     * Closes the frame from the toolbar button.
     */
    private class CloseAction extends AbstractAction {
		CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // Beans.isDesignTime lets a GUI builder create the action without loading the icon
            // resource.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
            }

        public void actionPerformed(ActionEvent e) {
            // doDefaultCloseAction fires the closing event. Because the close operation is
            // DO_NOTHING_ON_CLOSE, the frame is disposed only by ThisInternalFrameListener's
            // closing handler.
            CustomerPaBillFrame.this.doDefaultCloseAction();
        }
    }

    /**
     * Switches both entry fields between single-customer binding and free-text lists when the
     * checkbox is toggled.
     */
    private class MultiCustomerCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Multi mode unbinds both fields from optionDataSet so they hold free comma-separated
			// lists. The column validators then no longer run, and the single-customer info panel
			// is hidden.
			if (multiCustCheckBox.isSelected()) {
				custInfoPanel.setVisible(false);
				optionCustNumField.setColumnName(null);
				optionCustNumField.setDataSet(null);
                cardNumField.setDataSet(null);
                cardNumField.setColumnName(null);
                // New documents replace the ones in use, so any text already in the two fields is
                // dropped on each switch.
                optionCustNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase , -1));
                cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase , -1));
			} else {
				// Rebinding shows the values still held in optionDataSet's CARD_NUM and CUST_NUM,
				// which multi mode did not change.
				custInfoPanel.setVisible(true);
				optionCustNumField.setDataSet(optionDataSet);
				optionCustNumField.setColumnName("CUST_NUM");
                cardNumField.setDataSet(optionDataSet);
                cardNumField.setColumnName("CARD_NUM");
                // Unchecking rebinds the fields and limits them to 10 and 20 upper-case
                // characters.
                optionCustNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 10));
                cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 20));
			}
		}
	}

    /**
     * Checks a typed or picked card number and, if the card is accepted, fills the customer id,
     * number and info panel from the card's customer.
     */
    private class OptionDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // An empty value or multi mode skips validation, because in multi mode the field is
            // not bound to this column.
            if (newValue.getString().length() == 0 || multiCustCheckBox.isSelected()) {
                return;
            }
            // A record already set by the card picker for the same number is reused instead of
            // being looked up again.
            if (cardRecord == null ||
                !cardRecord.getField("CARD_NUM").getString().equals(newValue.getString())) {
                Card cardService = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Card.class);
                VariantHolder dataHolder = new VariantHolder();
                dataHolder.value = new TransientRecordSet();
                VariantHolder errorHolder = new VariantHolder();

                try {
                	// checkUsable fills the record set in dataHolder, and only its first record is
                	// kept as cardRecord.
                	if (cardService.checkUsable(newValue.getString(), dataHolder, errorHolder)) {
                        cardRecord = ((RecordSet)dataHolder.value).getRecord(0);
                    } else {
                        throw new Exception((String)errorHolder.value);
                    }
                } catch (Exception ex) {
                    // Errors are wrapped so the message is tied to the card column and focus goes
                    // to the card field.
                    throw new DataAwareException(1004, ex.getMessage(), column, cardNumField);
                }
            }
            // The card is accepted when it has no owner, belongs to the global owner, or belongs
            // to the owner chosen in the options.
            if (cardRecord.getField("OWNER_ID").isNull() ||
                cardRecord.getField("OWNER_ID").getNumber().compareTo(Global.GLOBAL_ID) == 0 ||
                cardRecord.getField("OWNER_ID").getNumber().compareTo(dataSet.getBigDecimal("OWNER_ID")) == 0) {
                //do nothing
            } else {
                // Dropped so the next validation queries the server again instead of reusing a
                // card outside the scope.
                cardRecord = null;
                // This refusal is a plain Exception, not a DataAwareException, so it carries no
                // column or focus field.
                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_CARD_EXCEEDS_SCOPE"), newValue.getString()));
            }
            if (!cardRecord.getField("CUST_ID").isNull()) {
                dataSet.setBigDecimal("CUST_ID", cardRecord.getField("CUST_ID").getNumber());
                // cardRecord is still set at this point, so the customer number validator returns
                // early instead of looking the number up again.
                dataSet.setString("CUST_NUM", cardRecord.getField("CUST_NUM").getString());

                // The card record supplies only the id and number. The full customer record is
                // then fetched by id and owner to fill the info panel, the same get call
                // fetchInitData makes.
                Customer customerService = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class);
                VariantHolder dataHolder = new VariantHolder();
                VariantHolder errorHolder = new VariantHolder();
                Object[] keyFields = new Object[]{dataSet.getBigDecimal("CUST_ID"), dataSet.getBigDecimal("OWNER_ID")};

                dataHolder.value = new RecordSet[]{new TransientRecordSet(), null, null};

                try {
                    if (customerService.get(keyFields, dataHolder, errorHolder)) {
                        custRecord = ((RecordSet[])dataHolder.value)[0].getRecord(0);
                    } else {
                        throw new RemoteException((String)errorHolder.value);
                    }
                } catch (Exception ex) {
                    // A lookup failure is reported against the CUST_NUM column and focuses the
                    // read-only info number field rather than the card field.
                    throw new DataAwareException(1004, ex.getMessage(), optionDataSet.getColumn("CUST_NUM"), custInfoNumField);
                }
                // Empty, insert, load and post build exactly one row, so the info panel never
                // shows a stale customer next to the new one.
                custInfoDataSet.empty();
                custInfoDataSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(custInfoDataSet, custRecord);
                custInfoDataSet.post();
                // Both cached records are cleared so a later edit always reaches the server.
                custRecord = null;
                cardRecord = null;
            } else {
                // A card that is not linked to any customer is rejected, because the bill needs a
                // customer.
                cardRecord = null;
                throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_ANONYMOUS_CARD_IS_NOT_ALLOWED"), newValue.getString()));
            }
        }
    }

    /**
     * Opens the card picker. The multi-mode flag is passed as the picker's third argument, and
     * null is returned when the picker returns nothing.
     */
    private class OptionDataSetCardNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = CardSelectDialog.select(CustomerPaBillFrame.this, null, multiCustCheckBox.isSelected(), false);
            if (recordSet != null) {
                Variant result = new Variant(Variant.STRING);
                if (multiCustCheckBox.isSelected()) {
                    ElementList list = new ElementList(cardNumField.getText());
                    for (int i=0; i<recordSet.recordCount(); i++) {
            			list.add(recordSet.getRecord(i).getField("CARD_NUM").getString());
            		}
            		cardNumField.setText(list.toString());
                } else {
                	// In single mode the picked record is cached before the number is returned, so
                	// the validator that runs on the returned value finds a matching cardRecord
                	// and skips checkUsable.
                	cardRecord = recordSet.getRecord(0);
                	result.setString(cardRecord.getField("CARD_NUM").getString());
                }
                return result;
            }
            return null;
        }
    }

    /**
     * Runs after UNIT_HIER_ID changes. It derives OWNER_ID and clears the card and customer that
     * belonged to the previous owner.
     */
    private class OptionDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// An empty hierarchy falls back to the session's OWNER_ID environment value.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				// The fallback owner is whatever the session environment stores under OWNER_ID,
				// cast to BigDecimal.
				dataSet.setBigDecimal("OWNER_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			} else {
				// Finds the chosen hierarchy so its ROOT_UNIT_ID becomes the owner for card and
				// customer lookups.
				DataRow dataRow = new DataRow(unitHierDataSet, "UNIT_HIER_ID");
				dataRow.setString("UNIT_HIER_ID", newValue.getString());
				// locate moves unitHierDataSet's current row to the first row with that id, and
				// ROOT_UNIT_ID is read from that row. This also changes the row that applyInitData
				// reads its default hierarchy from.
				unitHierDataSet.locate(dataRow, Locate.FIRST);
				
				dataSet.setBigDecimal("OWNER_ID", unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
			}
			// The card and customer belonged to the previous owner, so they are cleared whenever
			// the hierarchy changes.
			dataSet.setAssignedNull("CARD_NUM");
			dataSet.setAssignedNull("CUST_ID");
			dataSet.setAssignedNull("CUST_NUM");
		}
	}

    /**
     * Checks a typed or picked customer number within the current owner and fills CUST_ID and the
     * info panel from the result.
     */
    private class OptionDataSetCustNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // This check is skipped while card validation is filling CUST_NUM, and in multi mode.
            if (cardRecord != null || multiCustCheckBox.isSelected()) {
                return;
            }
            // The holder is created before the branch but is used only by the remote lookup.
            VariantHolder dataHolder = new VariantHolder();
            // Clearing the number also clears the customer id and the info panel.
            if (newValue.getString().length() == 0) {
                dataSet.setAssignedNull("CUST_ID");
                custInfoDataSet.empty();
            } else {
                // A record cached by the customer picker is reused when its number matches.
                if (custRecord == null ||
                    !custRecord.getField("CUST_NUM").getString().equals(newValue.getString())) {
                    Customer customerService = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class);
                    // Four slots are passed, but only the first record set is read.
                    dataHolder.value = new RecordSet[]{new TransientRecordSet(), null, null, null};
                    VariantHolder errorHolder = new VariantHolder();
                    try {
                   	 // The lookup key is the customer number plus the current owner, so the same
                   	 // number under another owner is not found.
                   	 if (customerService.get(new Object[]{newValue.getString(), dataSet.getBigDecimal("OWNER_ID")}, dataHolder, errorHolder)) {
                              custRecord = ((RecordSet[])dataHolder.value)[0].getRecord(0);
                   	 } else {
                            throw new Exception((String)errorHolder.value);
                        }
                    } catch (Exception ex) {
                    	// A failed lookup becomes a DataAwareException on this column, with focus
                    	// going to the info number field.
                    	throw new DataAwareException(1004, ex.getMessage(), column, custInfoNumField);
                    }
                }
                // The info panel is refilled from the validated record, and the cache is cleared
                // for the next edit.
                dataSet.setBigDecimal("CUST_ID", custRecord.getField("CUST_ID").getNumber());
                custInfoDataSet.empty();
                custInfoDataSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(custInfoDataSet, custRecord);
                custInfoDataSet.post();
                custRecord = null;
            }
        }
    }

    /**
     * Opens the customer picker. The selection becomes the new CUST_NUM in single mode and is
     * appended to the field's text in multi mode.
     */
    private class OptionDataSetCustNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Multi mode allows several selections.
            RecordSet recordSet = CustomerSelectDialog.select(CustomerPaBillFrame.this, null, multiCustCheckBox.isSelected(), false);
            if (recordSet != null) {
                Variant result = new Variant(Variant.STRING);
                // In single mode the picked record is cached and its number returned, so the
                // validator does not query again.
                if (!multiCustCheckBox.isSelected()) {
                    // The picked record is cached, so the validator that runs on the returned
                    // number finds a matching custRecord and skips the remote lookup.
                    custRecord = recordSet.getRecord(0);
    				result.setString(custRecord.getField("CUST_NUM").getString());
    				return result;
				} else {
					// In multi mode picked numbers are added to the typed list. Returning null
					// leaves the unbound column unchanged.
					ElementList list = new ElementList(optionCustNumField.getText());
                    for (int i=0; i<recordSet.recordCount(); i++) {
        				list.add(recordSet.getRecord(i).getField("CUST_NUM").getString());
        			}
        			optionCustNumField.setText(list.toString());
				}
                return null;
            }
            return null;
        }
    }

    /**
     * Checks the required inputs, then runs the bill query on wireWorker and loads its two result
     * sets in the hook.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }
        public void actionPerformed(ActionEvent e) {
        	// A customer number is required in both modes before querying, followed by the two
        	// dates.
        	if(optionCustNumField.getText().trim().length() == 0) {
        		JOptionPane.showMessageDialog(CustomerPaBillFrame.this, MessageFormat.
        				format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("CUST.CUST_NUM")), CustomerPaBillFrame.this.getTitle(), 0);
        		return;
        	}
        	if (fromDatePicker.getDate() == null) {
            	JOptionPane.showMessageDialog(CustomerPaBillFrame.this, MessageFormat.
        				format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("FROM_DATE")), CustomerPaBillFrame.this.getTitle(), 0);
	           return;
	        }
        	if (toDatePicker.getDate() == null) {
            	JOptionPane.showMessageDialog(CustomerPaBillFrame.this, MessageFormat.
        				format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("TO_DATE")), CustomerPaBillFrame.this.getTitle(), 0);
	           return;
	        }

	        // Each refresh installs a fresh worker and hook before starting, replacing whatever
	        // the previous run or the initial load left on wireWorker.
	        wireWorker.setWorker(new WireWorker.Worker() {
	        	public Object work() throws Throwable {
					Object result = null;
					HashMap<String , Object> customerBillOption = new HashMap<String , Object>();
					String cardNums = "";
					String custIdList = "";
					// In multi mode these stay UNKNOWN_ID, and the customers travel in the option
					// map as CARD_NUMS and CUST_IDS instead.
					BigDecimal bizOwnerId = Global.UNKNOWN_ID;
					BigDecimal bizCustId = Global.UNKNOWN_ID;
					if (multiCustCheckBox.isSelected()) {
						// Multi mode still sends the hierarchy's owner, but inside the option map
						// rather than as the bizOwnerId argument.
						customerBillOption.put("OWNER_ID", optionDataSet.getBigDecimal("OWNER_ID"));
						ElementList list = new ElementList();
	    				list.load(cardNumField.getText());
	    				for (int i=0; i<list.size(); i++) {
							// quotes inside a card number are doubled so the quoted list stays intact
							cardNums += "'" + String.valueOf(list.elements()[i]).replace("'", "''") + "' ";
							if(i != list.size() - 1) {
								cardNums += ", ";
							}
						}
	    				customerBillOption.put("CARD_NUMS", cardNums);
						if (optionCustNumField.getText().trim().length() > 0) {
							VariantHolder dataHolder = new VariantHolder();
							Customer customerService = (new RMIProxy(Consumer.getDefaultConsumer().
									getSession())).newStub(Customer.class);

							dataHolder.value = new TransientRecordSet();
				            VariantHolder errorHolder = new VariantHolder();
				            ConditionTree conditionTree = new ConditionTree();
				            // The root AND node gets one OR child holding one equality test for
				            // each number, so the filter matches any listed customer number.
				            conditionTree.setRoot(new ConditionJointNode("AND"));
				            ElementList list1 = new ElementList();
							list1.load(optionCustNumField.getText());
				            if(list1.size() > 0) {
								ConditionJointNode custNumConditionOrNode = new ConditionJointNode("OR");
				                conditionTree.addChildFirst(conditionTree.getRoot(), custNumConditionOrNode);
				                // Each number becomes an equality test under one OR node, so a
				                // customer matching any listed number is returned.
				                for(String custNum : list1.elements()) {
									ConditionLeafNode custNumConditionNode = new ConditionLeafNode("CUST_NUM",
									22, "=");
									custNumConditionNode.setString(custNum);
									conditionTree.addChildLast(custNumConditionOrNode, custNumConditionNode);
								}
							}

							HashMap<String, Object> option = new HashMap<String, Object>();
				            option.put("filter", conditionTree);

				            if (customerService.list(option, dataHolder, errorHolder)) {
		                        RecordSet custRs = (RecordSet)(dataHolder.value);
				                // The field is replaced with the ids found, and it is empty when
				                // nothing matched.
				                custIds = new BigDecimal[custRs.recordCount()];
		                        for (int recordIdx = 0; recordIdx < custRs.recordCount(); recordIdx++) {
									custIds[recordIdx] = custRs.getRecord(recordIdx).getField("CUST_ID").getNumber();
								}
				            } else {
				                // A failed list call throws out of work, so no bill query is made
				                // for this refresh.
				                throw new Exception((String)errorHolder.value);
				            }
						} else {
							// An empty customer field in multi mode gives an empty CUST_IDS
							// string.
							custIds = new BigDecimal[0];
						}
						// The ids are joined with ", ", so 10 and 20 give "10, 20", and no ids
						// give "".
						for (int i=0; i<custIds.length; i++) {
							custIdList += custIds[i];
							if(i != custIds.length - 1) {
								custIdList += ", ";
							}
						}
						customerBillOption.put("CUST_IDS", custIdList);
					} else {
						// Single mode bills the customer validated into optionDataSet under its
						// owner.
						bizOwnerId = optionDataSet.getBigDecimal("OWNER_ID");
						bizCustId = optionDataSet.getBigDecimal("CUST_ID");
					}
					// The dates are read on the worker thread, after the checks above confirmed
					// they are not null.
					Date fromDate = fromDatePicker.getDate();
					Date toDate = toDatePicker.getDate();
					
					// The option map always carries FROM_DATE and TO_DATE. In multi mode it also
					// carries OWNER_ID, CARD_NUMS and CUST_IDS.
					customerBillOption.put("FROM_DATE", fromDate);
					customerBillOption.put("TO_DATE", toDate);
					
					VariantHolder dataHolder = new VariantHolder();
			        VariantHolder errorHolder = new VariantHolder();
			        CustomerPaBill service = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(CustomerPaBill.class);

			        // Slot 0 receives the transactions and slot 1 the point totals, matching the
			        // loads in the hook.
			        dataHolder.value = new RecordSet [] {new TransientRecordSet(), new TransientRecordSet()};
			        // bill fills both record sets in dataHolder when it returns true. Otherwise
			        // the server message is thrown as a RemoteException.
			        if(service.bill(bizCustId, bizOwnerId, customerBillOption, dataHolder, errorHolder)) {
			        	result = dataHolder.value;
			        } else {
			        	throw new RemoteException((String)errorHolder.value);
			        }
					return result;
				}
			} );

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object object) {
					// The hook removes itself so a later start with another hook does not run this
					// one again.
					wireWorker.setHook(null);
					// A null result leaves the tables as they were, so the previous query's rows
					// stay on screen.
					if(object != null) {
						// Both sets are emptied before loading so rows from the previous query do
						// not remain.
						txDataSet.empty();
						pntDataSet.empty();
						// Slot 0 goes to the transaction table and slot 1 to the point summary,
						// the order the worker built the holder in.
						DataSetHelper.loadFromRecordSet(txDataSet, ((RecordSet[])object)[0]);
						DataSetHelper.loadFromRecordSet(pntDataSet, ((RecordSet[])object)[1]);
					}
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Opens the document behind a transaction row.
	 */
	private class TxTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Any click count of two or more counts, so a triple click also opens the document.
			if (e.getClickCount() >= 2) {
				// A double click opens the source document of the current row, keyed by document
				// unit and number.
				if(txDataSet.getRowCount() > 0) {
					// The document type and the key of document unit id and document number come
					// from the data set's current row.
					DocHelper.showByKey(CustomerPaBillFrame.this, txDataSet.getString("DOC_TYPE"), new Object[] {
							txDataSet.getBigDecimal("DOC_UNIT_ID"), txDataSet.getString("DOC_NUM") });

				}
			}
		}
	}
    
    /**
     * Ties the frame's lifecycle to the worker: the initial load on first open, and disposal of
     * the frame and any owning window on close.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// The initial data is loaded only once, and initPending is cleared in the hook after
			// it is applied.
			if (!initPending) {
                return;
            }
            // The toolbar and center panel are passed to the worker alongside actionPanel.
            wireWorker.attachDesktop(CustomerPaBillFrame.this.getTitle(),
                                     3, actionPanel,
                                     new Component[] {toolBar, centerPanel});
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchInitData();
                }
            });
            // applyInitData runs in the hook and fills the pick-list sets that the option and info
            // columns depend on.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object object) {
                    wireWorker.setHook(null);
                    // initPending is cleared before applyInitData runs, so the flag is already
                    // false if applying the data throws.
                    initPending = false;
                    applyInitData(object);
                }
            });
            wireWorker.start();
		}

		/**
		 * Needed because the default close operation does nothing.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			// dispose then fires the closed event, which internalFrameClosed handles below.
			dispose();
		}

		/**
		 * Runs after dispose. Any Window found as the toolbar's top-level ancestor is disposed
		 * too.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
            // When the frame is hosted in its own top-level window, that window is disposed as
            // well.
            Container topContainer = toolBar.getTopLevelAncestor();

            if (topContainer instanceof Window) {
            	((Window) topContainer).dispose();
            }
		}
    }
}
