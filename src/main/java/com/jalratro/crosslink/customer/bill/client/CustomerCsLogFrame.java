/*
 * Shows a customer's retail bills, point encashments and their totals for a chosen unit hierarchy,
 * customer or card, and date range. Workbench calls show with a customer and owner id, and the
 * first open runs loadData on the shared worker; applyData then fills the pick lists and the
 * option row. The single-row optionDataSet holds the query criteria, and listeners on its
 * UNIT_HIER_ID, CARD_NUM and CUST_NUM columns keep OWNER_ID, CUST_ID and the customer info row in
 * step. The card and customer dialogs hand their picks to those listeners through the cardRecord
 * and customerRecord caches. RefreshAction sends either the option row or, in multi-object mode,
 * the typed lists to the server, and its hook loads the three returned sets into the two tabs and
 * the summary row.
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
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.bill.intf.CustomerCsLog;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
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
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A workbench function frame; every instance owns its data sets, its worker and the cached records
 * below, so nothing is shared between open frames.
 */
public class CustomerCsLogFrame extends FunctionFrame {
	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private JPanel leftPanel;

	private JLabel cardNumLabel;

	private JButton refreshButton;

	private JCheckBox multiObjectCheckBox;

	private JButton closeButton;

	private JToolBar toolBar;

	/**
	 * Holds one row of query criteria; the combo box, the number fields and the find buttons are
	 * bound to it, and its column listeners do the lookups.
	 */
	private StorageDataSet optionDataSet;

	private JdbTextField cardNumField;

	private JPanel infoPanel;

	private JPanel centerPanel;

	private JLabel infoCustNumLabel;

	private JdbTextField infoCustNumField;

	private JLabel custNameLabel;

	private JdbTextField custNameField;

	private JPanel optionPanel;

	private JPanel northPanel;

	private JPanel mainPanel;

	private JPanel retailPanel;

	private TableScrollPane retailScrollPane;

	private JdbTable retailTable;

	/**
	 * Holds at most one row describing the chosen customer, shown read-only in the info panel;
	 * each listener empties it before inserting a new row.
	 */
	private StorageDataSet customerDataSet;

	/**
	 * Source of the grade pick list that turns CUST_GRD into the CUST_GRD_DESC shown in the info
	 * panel.
	 */
	private StorageDataSet customerGradeDataSet;

	/**
	 * Source of the unit hierarchy pick lists; the UNIT_HIER_ID listener also locates rows in it
	 * to read ROOT_UNIT_ID, which moves its cursor.
	 */
	private StorageDataSet unitHierDataSet;

	private JLabel fromDateLabel;

	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JLabel custNumLabel;

	private JdbTextField custNumField;

	private JLabel unitHierLabel;

	private JdbComboBox unitHierComboBox;

	private JTabbedPane tabbedPane;

	private JPanel encashPanel;

	private TableScrollPane encashScrollPane;

	private JdbTable encashTable;

	/**
	 * Rows of result set 0 from the list call; read-only, and emptied then reloaded on each
	 * successful refresh.
	 */
	private StorageDataSet retailDataSet;

	/**
	 * Rows of result set 1 from the list call, handled the same way as the retail rows.
	 */
	private StorageDataSet encashDataSet;

	private JLabel custGradeLabel;

	private JdbTextField custGradeField;

	private JPanel cardPanel;

	private JdbButton cardFindButton;

	private JPanel custPanel;

	private JdbButton custFindButton;

	/**
	 * Customer picked in the dialog or fetched by a listener; the CUST_NUM and CARD_NUM validators
	 * clear it after copying it into customerDataSet.
	 */
	private Record customerRecord;

	private JPanel summaryPanel;

	private JLabel retailCountLabel;

	private JdbTextField retailCountField;

	private JLabel retailValueLabel;

	private JdbTextField retailValueField;

	private JLabel encashCountLabel;

	private JdbTextField encashCountField;

	private JLabel encashValueLabel;

	private JdbTextField encashValueField;

	/**
	 * One row of four totals from result set 2, bound to the four summary fields.
	 */
	private StorageDataSet totalDataSet;

	private JPanel spacerPanel;

	private JPanel infoSpacerPanel;

	private JPanel southPanel;

	/**
	 * Cleared by the first load's hook, so a second open event does not reload.
	 */
	private boolean firstOpen = true;

	/**
	 * Card from the dialog or from the usable-card check; while set it also makes the CUST_NUM
	 * validator skip its own lookup.
	 */
	private Record cardRecord = null;

	/**
	 * Parsed by show; used by loadData only when custId is also set.
	 */
	private java.math.BigDecimal ownerId = null;

	/**
	 * Parsed by show; used by loadData only when ownerId is also set.
	 */
	private java.math.BigDecimal custId = null;

	/**
	 * Parallel to custNums: index i of both comes from the same multi-select pick. Only the
	 * customer dialog reassigns them, and only by growing them.
	 */
	private java.math.BigDecimal[] custIds = new java.math.BigDecimal[] {};

	/**
	 * Customer numbers matching custIds; Refresh keeps an id only if its number still appears in
	 * the customer field's text.
	 */
	private String[] custNums = new String[] {};

	/**
	 * Read from the CUSTOMER_BRAND_CONTROL system parameter in loadData and applied in applyData.
	 */
	private boolean brandControl = false;

	/**
	 * One worker serves both the first load and every refresh; each run installs its own worker
	 * and hook before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * An exception from initComponents is printed and not rethrown, so construction goes on with
	 * whatever controls were built.
	 */
	public CustomerCsLogFrame() {
		this.setBounds(0, 0, 800, 400);

		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// pack resizes the frame to its components' preferred sizes, which replaces the 800 by 400
		// bounds set above.
		this.pack();
	}

	/**
	 * Loaded from the Res bundle in this class's package; supplies the card scope and anonymous
	 * card messages.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CustomerCsLogFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Example: an argument of {101, 7} launches show with "CUST_ID=101;OWNER_ID=7". A null element
	 * is concatenated as the text null, and show's BigDecimal parse throws on it.
	 */
	public static void execute(Component view, Object argument) {
		// The argument must be an Object array holding customer id then owner id; they are passed
		// as a "CUST_ID=..;OWNER_ID=.." string parsed by show.
		Workbench.launchFunction(CustomerCsLogFrame.class.getName(), "show",
				"CUST_ID=" + ((Object[]) argument)[0] + ';' + "OWNER_ID="
						+ ((Object[]) argument)[1]);
	}

	/**
	 * Parses "KEY=VALUE" pairs separated by ';'; malformed pairs and unknown keys are ignored, and
	 * a value that is not a number throws.
	 */
	public void show(String arguments) {
		// Example: "CUST_ID=101;OWNER_ID=7" splits into two segments, and each segment is split
		// again on '='.
		String[] segments = arguments.split(Character.toString(';'));

		for (String segment : segments) {
			String[] paras = segment.split("=");

			// String.split drops trailing empty strings, so "CUST_ID=" gives one element and is
			// skipped; "A=1=2" gives three and is skipped too.
			if (paras.length == 2) {
				if (paras[0].equals("OWNER_ID")) {
					this.ownerId = new java.math.BigDecimal(paras[1]);
				} else if (paras[0].equals("CUST_ID")) {
					this.custId = new java.math.BigDecimal(paras[1]);
				}
			}
		}

		// The first display fires internalFrameOpened, which starts loadData, so both ids must be
		// parsed before this call.
		this.setVisible(true);
	}

	/**
	 * Runs inside the worker's work method and touches no controls. It returns grades, unit
	 * hierarchies and the optional customer, in that order, for applyData to read by index.
	 */
	private Object loadData() throws Exception {
		// Retrieve a local record set
		RecordSet rsCustomerGrade = CustomerGradeHelper.getRecordSet();

		// Retrieve a local record set
		RecordSet rsUnitHier = CustomerServiceScopeHelper.getRecordSet(null,
				CustomerServiceScopeHelper.BUSINESS_CUSTOMER);

		// Stays null when either id is missing or the get call fails; applyData checks for that.
		RecordSet rsCustomer = null;

		// The customer is fetched only when both CUST_ID and OWNER_ID were passed to show;
		// otherwise the third result is null and applyData skips the customer.
		if ((this.custId != null) && (this.ownerId != null)) {
			// Create a server stub
			Customer custHome = new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(Customer.class);

			// recordCount carries the array the server fills, and reason carries the server's
			// message on failure.
			VariantHolder recordCount = new VariantHolder();
			VariantHolder reason = new VariantHolder();
			Object[] key = new Object[] { this.custId, this.ownerId };
			// Only slot 0 is given a TransientRecordSet; the other two slots stay null and are not
			// read.
			RecordSet[] customers = new RecordSet[3];
			customers[0] = new TransientRecordSet();
			recordCount.value = customers;

			// Call the remote method
			if (custHome.get(key, recordCount, reason)) {
				// Only the first set of the returned array is used; on a failed call the reason is
				// ignored and no customer is preselected.
				rsCustomer = ((RecordSet[]) recordCount.value)[0];
			}
		}

		// Set here and read by applyData after the hook, so it must be assigned before loadData
		// returns.
		this.brandControl = BoolStr.getBoolean(SysParameterHelper
				.getValue("CUSTOMER_BRAND_CONTROL"));

		// The order fixes the indexes applyData uses: 0 grades, 1 unit hierarchies, 2 customer or
		// null.
		return new RecordSet[] { rsCustomerGrade, rsUnitHier, rsCustomer };
	}

	/**
	 * Runs in the first-open hook with the array from loadData; rs[2] may be null.
	 */
	private void applyData(Object data) {
		RecordSet[] rs = (RecordSet[]) data;

		// Both pick-list sources are filled first, because the UNIT_HIER_ID write below makes its
		// listener locate the id in unitHierDataSet to read ROOT_UNIT_ID.
		DataSetHelper.loadFromRecordSet(this.customerGradeDataSet, rs[0]);

		DataSetHelper.loadFromRecordSet(this.unitHierDataSet, rs[1]);

		// Preselect the current unit hierarchy
		if (!this.unitHierDataSet.isEmpty()) {
			// The first unit hierarchy row is preselected; writing UNIT_HIER_ID runs its change
			// listener, which also sets OWNER_ID and clears card and customer.
			this.optionDataSet.setString("UNIT_HIER_ID", this.unitHierDataSet
					.isNull("UNIT_HIER_ID") ? null : this.unitHierDataSet
					.getString("UNIT_HIER_ID"));
		}

		// The card field gets a document matching the CARD_NUM column's case and length.
		this.cardNumField.setDocument(new DBPlainDocument(this.optionDataSet
				.getColumn("CARD_NUM").getCharacterCase(),
				this.optionDataSet.getColumn("CARD_NUM").getPrecision()));

		// A passed customer overrides the preselection; UNIT_HIER_ID is written first because its
		// listener resets OWNER_ID and CUST_ID, which are then set again.
		if (rs[2] != null) {
			// Writing UNIT_HIER_ID first lets its listener reset OWNER_ID, CUST_ID and CUST_NUM
			// before the next three writes set them from the customer record.
			this.optionDataSet.setString("UNIT_HIER_ID",
					rs[2].getRecord(0).getField("UNIT_HIER_ID").getString());

			this.optionDataSet.setBigDecimal("OWNER_ID",
					rs[2].getRecord(0).getField("OWNER_ID").getNumber());

			this.optionDataSet.setBigDecimal("CUST_ID",
					rs[2].getRecord(0).getField("CUST_ID").getNumber());

			this.optionDataSet.setString("CUST_NUM",
					rs[2].getRecord(0).getField("CUST_NUM").getString());

			// The customer set is loaded whole, so the info panel shows the passed customer at
			// once.
			DataSetHelper.loadFromRecordSet(this.customerDataSet, rs[2]);
		}

		// With brand control on, the customer grade is hidden from the info panel.
		if (this.brandControl) {
			// Both the label and the field are hidden so the info grid keeps no empty caption.
			this.custGradeLabel.setVisible(false);
			this.custGradeField.setVisible(false);
		}
	}

	/**
	 * Data sets are built first and opened before any control binds to them; the controls after
	 * them only refer to the columns declared here.
	 */
	private void initComponents() throws Exception {
		// These two sets stay without columns until applyData loads them; the pick lists below
		// only refer to them.
		this.customerGradeDataSet = new StorageDataSet();
		this.unitHierDataSet = new StorageDataSet();
		this.totalDataSet = new StorageDataSet();

		// All four totals are BIGDECIMAL with precision 12 and scale 2; the summary fields bind to
		// them by these column names.
		com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
		column1.setPrecision(12);
		column1.setScale(2);
		column1.setDataType(Variant.BIGDECIMAL);
		column1.setColumnName("TTL_RT_CNT");

		com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
		column2.setPrecision(12);
		column2.setScale(2);
		column2.setDataType(Variant.BIGDECIMAL);
		column2.setColumnName("TTL_RT_VAL");

		com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
		column3.setPrecision(12);
		column3.setScale(2);
		column3.setDataType(Variant.BIGDECIMAL);
		column3.setColumnName("TTL_PNT_ENC_CNT");

		com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
		column4.setPrecision(12);
		column4.setScale(2);
		column4.setDataType(Variant.BIGDECIMAL);
		column4.setColumnName("TTL_PNT_ENC_VAL");
		// The column array order is the order the data set, and so its bound fields, sees.
		totalDataSet.setColumns(new Column[] { column1, column2, column3,
				column4 });
		totalDataSet.open();

		this.retailDataSet = new StorageDataSet();

		com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
		column5.setVisible(0);
		// The columns take their definition from the named data model entry; the rest of the class
		// reads them by the part after the dot, e.g. SHOP_ID and RLB_NUM.
		column5.setModel("RLB.SHOP_ID");

		com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
		column6.setModel("SHOP.SHOP_NUM");

		com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
		column7.setModel("SHOP.SHOP_NAME");

		com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
		column8.setModel("RLB.RLB_NUM");

		com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
		column9.setModel("CUST.CUST_NUM");

		com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
		column10.setModel("RLB.DOC_DATE");

		com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
		column11.setModel("RLB.FSCL_DATE");

		com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
		column12.setModel("RLB.TTL_QTY");

		com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
		column13.setModel("RLB.TTL_VAL");

		com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
		column14.setModel("RLB.TTL_PAY_VAL");

		com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
		column15.setModel("RLB.PNT_PS");

		com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
		column16.setModel("RLB.EGC_VAL");
		// The column array orders the customer number after the dates, which differs from
		// declaration order and sets the table's column order.
		retailDataSet.setEditable(false);
		// SHOP_ID and RLB_NUM must stay in this set because the double-click listener reads them
		// to open the bill.
		retailDataSet.setColumns(new Column[] { column5, column6, column7,
				column8, column10, column11, column9, column12, column13,
				column14, column15, column16 });
		retailDataSet.open();

		this.encashDataSet = new StorageDataSet();

		com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
		column17.setVisible(0);
		column17.setModel("PEB.SHOP_ID");

		com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
		column18.setModel("SHOP.SHOP_NUM");

		com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
		column19.setModel("SHOP.SHOP_NAME");

		com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
		column20.setModel("PEB.PEB_NUM");

		com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
		column21.setModel("CUST.CUST_NUM");

		com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
		column22.setModel("PEB.DOC_DATE");

		com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
		column23.setModel("PEB.FSCL_DATE");

		com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
		column24.setModel("PEB.TTL_QTY");

		com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
		column25.setModel("PEB.TTL_PNT");
		// The encashment rows are read-only; they change only through the refresh hook.
		encashDataSet.setEditable(false);
		encashDataSet.setColumns(new Column[] { column17, column18, column19,
				column20, column22, column23, column21, column24, column25 });
		encashDataSet.open();

		// The option set's column array order is its column order; the combo, text fields and
		// buttons bind by name, so reordering does not rebind them.
		this.optionDataSet = new StorageDataSet();

		com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
		// Choosing a unit hierarchy drives OWNER_ID and clears card and customer through this
		// listener.
		column26.addColumnChangeListener(new OptionDataSetUnitHierIdColumnChangeListener());
		column26.setModel("CUST.UNIT_HIER_ID");

		com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
		// The pick list shows UNIT_HIER_NAME from unitHierDataSet and writes the matching
		// UNIT_HIER_ID back into the option row, which fires the listener above.
		column27.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" },
				new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		column27.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
		// The custom edit opens the card dialog; the change listener then checks the card and
		// fills customer fields from it.
		column28.addColumnCustomEditListener(new OptionDataSetCardNumColumnCustomEditListener());
		// The card validator fills CUST_ID and CUST_NUM itself, so CARD_NUM and CUST_NUM listeners
		// work as a pair.
		column28.addColumnChangeListener(new OptionDataSetCardNumColumnChangeListener());
		column28.setModel("CARD.CARD_NUM");

		com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
		column29.setModel("CUST.OWNER_ID");

		com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
		// CUST_ID is what a single-mode refresh sends as the customer key; it is set only by
		// listeners and applyData.
		column30.setVisible(0);
		column30.setModel("CUST.CUST_ID");

		com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
		column31.addColumnCustomEditListener(new OptionDataSetCustNumColumnCustomEditListener());
		column31.addColumnChangeListener(new OptionDataSetCustNumColumnChangeListener());
		column31.setModel("CUST.CUST_NUM");

		com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
		column32.setModel("FSCL_PERD.FROM_DATE");

		com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
		column33.setModel("FSCL_PERD.TO_DATE");
		// OWNER_ID travels with the criteria; it is written by the unit hierarchy listener and by
		// applyData.
		optionDataSet
				.setColumns(new Column[] { column26, column27, column28,
						column29, column30, column31, column32, column33 });
		optionDataSet.open();

		// Its columns mirror the customer record so loadRowFromRecord can copy a record into one
		// row.
		this.customerDataSet = new StorageDataSet();

		com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
		column34.setModel("CUST.CUST_ID");

		com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
		column35.setModel("CUST.CUST_NUM");

		com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
		column36.setModel("CUST.CUST_NAME");

		com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
		column37.setModel("CUST.UNIT_HIER_ID");

		com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
		column38.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" },
				new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		column38.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
		column39.setModel("CUST.CUST_GRD");

		com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
		column40.setPickList(new PickListDescriptor(customerGradeDataSet,
				new String[] { "CUST_GRD" },
				new String[] { "CUST_GRD_NAME" }, new String[] { "CUST_GRD" },
				"CUST_GRD_NAME", true));
		column40.setModel("CUST_GRD.CUST_GRD_NAME");
		// Renamed so custGradeField can bind to it; the grade pick list fills it from CUST_GRD.
		column40.setColumnName("CUST_GRD_DESC");
		customerDataSet.setColumns(new Column[] { column34, column35, column36,
				column37, column38, column39, column40 });
		customerDataSet.open();

		this.getContentPane().setLayout(new BorderLayout());
		// Closing is handled by internalFrameClosing below, which interrupts the worker and
		// disposes the frame itself.
		this
				.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		// The listener drives the first data load and the cleanup when the frame closes.
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setTitle(DataModel.getDefault()
				.getCaption("CUSTOMER_CONSUMPTION_LOG"));
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// The action's name would become the button text; clearing it leaves only the icon, and
		// the action's short description gives the tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		this.toolBar.add(this.refreshButton);
		this.toolBar.addSeparator();
		// Toggling this box switches the customer and card fields between one bound value and a
		// free list.
		this.multiObjectCheckBox = new JCheckBox();
		this.multiObjectCheckBox
				.setText(MessageFormat.format(DataModel.getDefault()
						.getCaption("MULTI_OBJECT"), DataModel.getDefault()
						.getCaption("CUST")));
		// The listener swaps data bindings and documents each time the box changes.
		this.multiObjectCheckBox
				.addActionListener(new MultiCustomerCheckActionListener());
		this.toolBar.add(this.multiObjectCheckBox);
		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
		this.northPanel = new JPanel();
		this.northPanel.setLayout(new BorderLayout());
		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.centerPanel.add(this.mainPanel, BorderLayout.CENTER);
		this.mainPanel.add(this.northPanel, BorderLayout.NORTH);
		this.optionPanel = new JPanel();
		java.awt.GridBagLayout GridBagLayout1 = new java.awt.GridBagLayout();
		// Rows 1 and 3 are 5-pixel gaps; controls sit in rows 0 and 2.
		GridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5 };
		// Columns 0, 3, 6 and 9 are 5-pixel gaps between label and field pairs; the spacer in
		// column 9 takes the extra width.
		GridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.optionPanel.setLayout(GridBagLayout1);
		this.optionPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.northPanel.add(this.optionPanel, BorderLayout.NORTH);
		this.unitHierLabel = new JLabel();
		this.optionPanel.add(this.unitHierLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.unitHierLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER"));
		this.unitHierComboBox = new JdbComboBox();
		this.unitHierComboBox.setDataSet(this.optionDataSet);
		this.unitHierComboBox.setColumnName("UNIT_HIER_NAME");
		// The combo's width is taken from a prototype of ten 'A' characters rather than from its
		// longest name.
		this.unitHierComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		this.optionPanel.add(this.unitHierComboBox, new GridBagConstraints(2,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumLabel = new JLabel();
		// The customer number is the one criterion Refresh refuses to run without.
		this.custNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		this.optionPanel.add(this.custNumLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		this.custPanel = new JPanel();
		this.custPanel.setLayout(new BorderLayout());
		this.optionPanel.add(this.custPanel, new GridBagConstraints(5, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Bound to CUST_NUM in single mode, so typing a number and leaving the field runs the
		// CUST_NUM validator.
		this.custNumField = new JdbTextField();
		this.custNumField.setColumnName("CUST_NUM");
		this.custNumField.setDataSet(this.optionDataSet);
		this.custNumField.setColumns(10);
		this.custPanel.add(this.custNumField);
		// Bound to the same column as the field, so the column's custom edit, the customer dialog,
		// serves it.
		this.custFindButton = new JdbButton();
		this.custFindButton.setColumnName("CUST_NUM");
		this.custFindButton.setDataSet(this.optionDataSet);
		this.custFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.custFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.custPanel.add(this.custFindButton, BorderLayout.AFTER_LINE_ENDS);
		this.cardNumLabel = new JLabel();
		this.optionPanel.add(this.cardNumLabel, new GridBagConstraints(7, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumLabel.setText(DataModel.getDefault().getLabel(
				"CARD.CARD_NUM"));
		this.cardPanel = new JPanel();
		this.cardPanel.setLayout(new BorderLayout());
		this.optionPanel.add(this.cardPanel, new GridBagConstraints(8, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Its document is replaced in applyData and by the multi-object listener.
		this.cardNumField = new JdbTextField();
		this.cardNumField.setColumns(10);
		this.cardNumField.setDataSet(this.optionDataSet);
		this.cardNumField.setColumnName("CARD_NUM");
		this.cardPanel.add(this.cardNumField);
		// Bound to CARD_NUM so the column's custom edit, the card dialog, serves it.
		this.cardFindButton = new JdbButton();
		this.cardFindButton.setDataSet(this.optionDataSet);
		this.cardFindButton.setColumnName("CARD_NUM");
		this.cardFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.cardFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.cardPanel.add(this.cardFindButton, BorderLayout.EAST);
		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_PERD.FROM_DATE"));
		this.optionPanel.add(this.fromDateLabel, new GridBagConstraints(1, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The date pickers are not bound to the option set; Refresh reads them directly.
		this.fromDatePicker = new JDatePicker();
		this.optionPanel.add(this.fromDatePicker, new GridBagConstraints(2, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_PERD.TO_DATE"));
		this.optionPanel.add(this.toDateLabel, new GridBagConstraints(4, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.toDatePicker = new JDatePicker();
		this.optionPanel.add(this.toDatePicker, new GridBagConstraints(5, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.spacerPanel = new JPanel();
		// Weight 1.0 gives this spacer all spare width so the controls stay packed on the left.
		this.optionPanel.add(this.spacerPanel, new GridBagConstraints(9, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.infoPanel = new JPanel();
		java.awt.GridBagLayout GridBagLayout2 = new java.awt.GridBagLayout();
		GridBagLayout2.rowHeights = new int[] { 0, 5 };
		// Every column here is 5 pixels wide at least; the fields' own column counts set their
		// width.
		GridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		this.infoPanel.setLayout(GridBagLayout2);
		this.infoPanel
				.setBorder(new TitledBorder(null, MessageFormat.format(
						DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("CUST")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		// The info panel sits under the option panel and is hidden in multi-object mode.
		this.northPanel.add(this.infoPanel, BorderLayout.SOUTH);
		this.infoCustNumLabel = new JLabel();
		this.infoCustNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		this.infoPanel.add(this.infoCustNumLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.infoCustNumField = new JdbTextField();
		// The info fields are read-only and follow customerDataSet, so they change whenever a
		// listener reloads it.
		this.infoCustNumField.setEditable(false);
		this.infoCustNumField.setDataSet(this.customerDataSet);
		this.infoCustNumField.setColumnName("CUST_NUM");
		this.infoCustNumField.setColumns(10);
		this.infoPanel.add(this.infoCustNumField, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameLabel = new JLabel();
		this.custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));
		this.infoPanel.add(this.custNameLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameField = new JdbTextField();
		this.custNameField.setEditable(false);
		this.custNameField.setDataSet(this.customerDataSet);
		this.custNameField.setColumnName("CUST_NAME");
		this.custNameField.setColumns(8);
		this.infoPanel.add(this.custNameField, new GridBagConstraints(5, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.custGradeLabel = new JLabel();
		this.custGradeLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_GRD"));
		this.infoPanel.add(this.custGradeLabel, new GridBagConstraints(7, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Bound to the renamed grade description column, not to the raw grade code.
		this.custGradeField = new JdbTextField();
		this.custGradeField.setDataSet(this.customerDataSet);
		this.custGradeField.setColumnName("CUST_GRD_DESC");
		this.custGradeField.setEditable(false);
		this.custGradeField.setColumns(8);
		this.infoPanel.add(this.custGradeField, new GridBagConstraints(8, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.infoSpacerPanel = new JPanel();
		this.infoPanel.add(this.infoSpacerPanel, new GridBagConstraints(9, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Retail rows go in the first tab and encashments in the second.
		this.tabbedPane = new JTabbedPane();
		this.mainPanel.add(this.tabbedPane, BorderLayout.CENTER);
		this.retailPanel = new JPanel();
		this.retailPanel.setLayout(new BorderLayout());
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("RETAIL"),
				null, this.retailPanel, null);
		this.retailScrollPane = new TableScrollPane();
		this.retailPanel.add(this.retailScrollPane);
		this.retailTable = new JdbTable();
		this.retailTable.setName("retailTable");
		// Double-click opens the bill of the current retail row.
		this.retailTable.addMouseListener(new RetailTableMouseListener());
		this.retailTable.setDataSet(this.retailDataSet);
		this.retailScrollPane.setViewportView(this.retailTable);
		// Preferred size is 36 by 15 row heights; with a 16-pixel row that is 576 by 240 pixels.
		this.retailScrollPane.setPreferredSize(new java.awt.Dimension(this.retailTable.getRowHeight() * 36, this.retailTable.getRowHeight() * 15));
		// The encashment tab repeats the retail tab's layout with its own table and listener.
		this.encashPanel = new JPanel();
		this.encashPanel.setLayout(new BorderLayout());
		this.tabbedPane.addTab(DataModel.getDefault().getCaption("ENCASH"),
				null, this.encashPanel, null);
		this.encashScrollPane = new TableScrollPane();
		this.encashPanel.add(this.encashScrollPane);
		this.encashTable = new JdbTable();
		this.encashTable.setName("encashTable");
		this.encashTable.addMouseListener(new EncashTableMouseListener());
		this.encashTable.setDataSet(this.encashDataSet);
		this.encashScrollPane.setViewportView(this.encashTable);
		this.encashScrollPane.setPreferredSize(new java.awt.Dimension(this.encashTable.getRowHeight() * 36, this.encashTable.getRowHeight() * 15));
		// The south area holds the summary and the left panel handed to the worker.
		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		this.mainPanel.add(this.southPanel, BorderLayout.SOUTH);
		// Passed to the worker in attachDesktop; nothing else is added to it here.
		this.leftPanel = new JPanel();
		this.southPanel.add(this.leftPanel, BorderLayout.WEST);
		this.leftPanel.setLayout(new BorderLayout());
		this.summaryPanel = new JPanel();
		java.awt.GridBagLayout GridBagLayout3 = new java.awt.GridBagLayout();
		GridBagLayout3.rowHeights = new int[] { 0, 5 };
		GridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.summaryPanel.setLayout(GridBagLayout3);
		this.summaryPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SUMMARY_INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Summary fields use weight 1.0 so the four totals share the spare width.
		this.southPanel.add(this.summaryPanel);
		this.retailCountLabel = new JLabel();
		this.retailCountLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("TTL_TX_CNT_OF"), DataModel
				.getDefault().getCaption("RETAIL")));
		this.summaryPanel.add(this.retailCountLabel, new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.retailCountField = new JdbTextField();
		this.retailCountField.setEditable(false);
		// The four summary fields are read-only and follow totalDataSet's single row.
		this.retailCountField.setDataSet(this.totalDataSet);
		this.retailCountField.setColumnName("TTL_RT_CNT");
		this.summaryPanel.add(this.retailCountField, new GridBagConstraints(2,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.retailValueLabel = new JLabel();
		this.retailValueLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("TTL_VAL_OF"), DataModel.getDefault()
				.getCaption("RETAIL")));
		this.summaryPanel.add(this.retailValueLabel, new GridBagConstraints(4,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.retailValueField = new JdbTextField();
		this.retailValueField.setEditable(false);
		this.retailValueField.setDataSet(this.totalDataSet);
		this.retailValueField.setColumnName("TTL_RT_VAL");
		this.summaryPanel.add(this.retailValueField, new GridBagConstraints(5,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.encashCountLabel = new JLabel();
		this.encashCountLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("TTL_TX_CNT_OF"), DataModel
				.getDefault().getCaption("ENCASH")));
		this.summaryPanel.add(this.encashCountLabel, new GridBagConstraints(7,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.encashCountField = new JdbTextField();
		this.encashCountField.setEditable(false);
		this.encashCountField.setDataSet(this.totalDataSet);
		this.encashCountField.setColumnName("TTL_PNT_ENC_CNT");
		this.summaryPanel.add(this.encashCountField, new GridBagConstraints(8,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.encashValueLabel = new JLabel();
		this.encashValueLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("TTL_VAL_OF"), DataModel.getDefault()
				.getCaption("ENCASH")));
		this.summaryPanel.add(this.encashValueLabel, new GridBagConstraints(10,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.encashValueField = new JdbTextField();
		this.encashValueField.setEditable(false);
		this.encashValueField.setDataSet(this.totalDataSet);
		this.encashValueField.setColumnName("TTL_PNT_ENC_VAL");
		this.summaryPanel.add(this.encashValueField, new GridBagConstraints(11,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Handles first open and close; the close path also cleans up the toolbar's window.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Data is loaded only on the first opening; later open events leave the frame as it
			// is.
			if (!CustomerCsLogFrame.this.firstOpen) {
				return;
			}

			// The worker gets the frame title, the left panel and the toolbar and center panel;
			// the number 3 is passed as is.
			CustomerCsLogFrame.this.worker.attachDesktop(
					CustomerCsLogFrame.this.getTitle(),
					3,
					CustomerCsLogFrame.this.leftPanel, new Component[] {
							CustomerCsLogFrame.this.toolBar,
							CustomerCsLogFrame.this.centerPanel });
			// The hook below receives the array that loadData returns.
			CustomerCsLogFrame.this.worker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							return CustomerCsLogFrame.this.loadData();
						}
					});
			CustomerCsLogFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook is removed before applying so that RefreshAction can install its
					// own hook on the same worker.
					CustomerCsLogFrame.this.worker.setHook(null);
					CustomerCsLogFrame.this.firstOpen = false;
					CustomerCsLogFrame.this.applyData(result);
				}
			});
			// Starting the worker runs loadData; applyData follows in the hook.
			CustomerCsLogFrame.this.worker.start();
		}

		/**
		 * The worker is interrupted before disposing so a pending load does not apply results to a
		 * closed frame.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			// The frame must dispose itself here because the default close operation does nothing.
			CustomerCsLogFrame.this.worker.interrupt();
			CustomerCsLogFrame.this.dispose();
		}

		/**
		 * When the toolbar's top-level ancestor is a Window, that window is disposed too; any
		 * other container is left alone.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container c = CustomerCsLogFrame.this.toolBar.getTopLevelAncestor();

			if (c instanceof Window) {
				((Window) c).dispose();
			}
		}
	}

	/**
	 * Switches the customer and card fields between single bound values and typed lists.
	 */
	private class MultiCustomerCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent event) {
			// Multi-object mode unbinds both fields from optionDataSet so their text holds free
			// lists with no length limit (-1); leaving it rebinds them with limits 10 and 20.
			if (CustomerCsLogFrame.this.multiObjectCheckBox.isSelected()) {
				CustomerCsLogFrame.this.infoPanel.setVisible(false);

				// Unbinding the fields means typed lists never reach optionDataSet, so the
				// CUST_NUM and CARD_NUM validators do not run on them.
				CustomerCsLogFrame.this.custNumField.setColumnName(null);
				CustomerCsLogFrame.this.custNumField.setDataSet(null);

				CustomerCsLogFrame.this.cardNumField.setDataSet(null);
				CustomerCsLogFrame.this.cardNumField.setColumnName(null);

				// Both documents turn typed text to upper case, as the bound documents do.
				CustomerCsLogFrame.this.custNumField
						.setDocument(new DBPlainDocument(
								CharacterCase.upperCase, -1));
				CustomerCsLogFrame.this.cardNumField
						.setDocument(new DBPlainDocument(
								CharacterCase.upperCase, -1));
			} else {
				// custIds and custNums are kept across toggles; Refresh only uses ids whose
				// numbers are still in the field.
				CustomerCsLogFrame.this.infoPanel.setVisible(true);

				CustomerCsLogFrame.this.custNumField
						.setDataSet(CustomerCsLogFrame.this.optionDataSet);
				CustomerCsLogFrame.this.custNumField.setColumnName("CUST_NUM");

				CustomerCsLogFrame.this.cardNumField
						.setDataSet(CustomerCsLogFrame.this.optionDataSet);
				CustomerCsLogFrame.this.cardNumField.setColumnName("CARD_NUM");

				// The lengths 10 and 20 are fixed here, while applyData takes the card field's
				// length from the CARD_NUM column's precision.
				CustomerCsLogFrame.this.custNumField
						.setDocument(new DBPlainDocument(
								CharacterCase.upperCase, 10));
				CustomerCsLogFrame.this.cardNumField
						.setDocument(new DBPlainDocument(
								CharacterCase.upperCase, 20));
			}
		}

	}

	/**
	 * Opens the retail bill document for the double-clicked row.
	 */
	private class RetailTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			// Double-click opens the retail bill at the current row, keyed by shop id and bill
			// number; an empty table does nothing.
			if (event.getClickCount() >= 2) {
				// An empty table would have no current row to read SHOP_ID and RLB_NUM from.
				if (CustomerCsLogFrame.this.retailDataSet.getRowCount() <= 0)
					return;

				// RLB names the document type and the key is shop id then bill number, both read
				// from the data set's current row.
				DocHelper.showByKey(CustomerCsLogFrame.this, "RLB",
						new Object[] {
								CustomerCsLogFrame.this.retailDataSet
										.getBigDecimal("SHOP_ID"),
								CustomerCsLogFrame.this.retailDataSet
										.getString("RLB_NUM") });
			}
		}
	}

	/**
	 * Opens the encashment bill document for the double-clicked row.
	 */
	private class EncashTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			// Double-click opens the encashment bill at the current row, keyed by shop id and bill
			// number; an empty table does nothing.
			if (event.getClickCount() >= 2) {
				// The same empty-table guard as in the retail listener.
				if (CustomerCsLogFrame.this.encashDataSet.getRowCount() <= 0)
					return;

				// PEB names the document type; the key is shop id then encashment bill number.
				DocHelper.showByKey(CustomerCsLogFrame.this, "PEB",
						new Object[] {
								CustomerCsLogFrame.this.encashDataSet
										.getBigDecimal("SHOP_ID"),
								CustomerCsLogFrame.this.encashDataSet
										.getString("PEB_NUM") });
			}
		}
	}

	/**
	 * Validates the customer field, then queries the server on the shared worker and loads the
	 * three result sets.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			// The icon is loaded only outside a visual designer.
			if (!Beans.isDesignTime()) {
				this
						.putValue(
								"SmallIcon",
								new ImageIcon(
										getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			// The tooltip reuses the refresh caption, since the button shows no text.
			this.putValue("ShortDescription", DataModel
					.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// The check reads the field text, so in multi-object mode a list of numbers satisfies
			// it as well as a single number.
			if (CustomerCsLogFrame.this.custNumField.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(CustomerCsLogFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault()
										.getCaption("CUST.CUST_NUM")),
						CustomerCsLogFrame.this.getTitle(),
						javax.swing.JOptionPane.ERROR_MESSAGE);

				return;
			}

			CustomerCsLogFrame.this.worker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							Object result = null;

							// The filter always gets FROM_DATE and TO_DATE; in multi-object mode
							// it also gets OWNER_ID, CUST_IDS and CARD_NUMS.
							HashMap<String, Object> filter = new HashMap<String, Object>();
							// Both lists start empty, and an empty list is still put into the
							// filter.
							String cardNums = "";
							String custIds = "";

							// In multi-object mode the single-key arguments stay at UNKNOWN_ID and
							// the customers and cards travel in the filter map instead.
							java.math.BigDecimal queryOwnerId = Global.UNKNOWN_ID;
							// In single mode both are replaced below by OWNER_ID and CUST_ID from
							// the option row.
							java.math.BigDecimal queryCustId = Global.UNKNOWN_ID;

							if (CustomerCsLogFrame.this.multiObjectCheckBox
									.isSelected()) {
								// OWNER_ID comes from the option row even in multi-object mode,
								// since the unit hierarchy combo stays bound.
								filter
										.put(
												"OWNER_ID",
												CustomerCsLogFrame.this.optionDataSet
														.getBigDecimal("OWNER_ID"));

								// The card field's text is parsed into separate card numbers here.
								ElementList cardNumList = new ElementList();
								cardNumList
										.load(CustomerCsLogFrame.this.cardNumField
												.getText());

								// Quoted card number list; embedded quotes are doubled
								for (int i = 0; i < cardNumList.size(); i++) {
									// Each card number becomes a quoted item, e.g. A1 and B'2 give
									// "'A1' , 'B''2' ".
									cardNums += "'" + String.valueOf(cardNumList.elements()[i]).replace("'", "''")
											+ "' ";

									if (i != (cardNumList.size() - 1)) {
										cardNums += ", ";
									}
								}

								// Ids come from the multi-select dialog picks whose numbers are
								// still in the field; with no such pick the list is empty.
								ElementList custNumList = new ElementList(
										CustomerCsLogFrame.this.custNumField.getText());
								// Example: picks gave ids 11 and 12 for numbers A and B; if the
								// field now holds only A, CUST_IDS is "11".
								for (int i = 0; i < CustomerCsLogFrame.this.custIds.length; i++) {
									// custNums has the same length as custIds, so the same index
									// is valid in both.
									if (!custNumList.exist(CustomerCsLogFrame.this.custNums[i])) {
										continue;
									}
									// A separator goes before each id but the first, e.g. "11,
									// 12".
									if (custIds.length() > 0) {
										custIds += ", ";
									}
									custIds += CustomerCsLogFrame.this.custIds[i];
								}

								// Both lists are plain strings, joined with ", ".
								filter.put("CUST_IDS", custIds);
								filter.put("CARD_NUMS", cardNums);
							} else {
								// These come from the option row, which the listeners keep in step
								// with the chosen customer.
								queryOwnerId = CustomerCsLogFrame.this.optionDataSet
										.getBigDecimal("OWNER_ID");
								queryCustId = CustomerCsLogFrame.this.optionDataSet
										.getBigDecimal("CUST_ID");
							}

							// The dates are put into the filter as the pickers return them, with
							// no check here.
							java.util.Date from = CustomerCsLogFrame.this.fromDatePicker
									.getDate();
							java.util.Date to = CustomerCsLogFrame.this.toDatePicker
									.getDate();

							filter.put("FROM_DATE", from);
							filter.put("TO_DATE", to);

							// Create a server stub
							CustomerCsLog custCsLogHome = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CustomerCsLog.class);

							// The three record sets below are handed over in recordCount and
							// filled by the list call.
							VariantHolder recordCount = new VariantHolder();
							VariantHolder reason = new VariantHolder();

							// Three result sets are expected in order: retail bills, point
							// encashments, totals; the hook reads them by those indexes.
							RecordSet[] csLogs = new RecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									new TransientRecordSet() };
							// The hook casts this value back to RecordSet[] and reads slots 0, 1
							// and 2.
							recordCount.value = csLogs;

							// Call the remote method
							if (!custCsLogHome.list(queryCustId, queryOwnerId,
									filter, recordCount, reason)) {
								// A failed call raises the server's reason so the worker reports
								// it and the hook's data is not replaced.
								throw new RemoteException((String) reason.value);
							}

							// The same array, now filled, is what the hook receives.
							return recordCount.value;
						}
					});
			// The hook runs with the result of the work method above.
			CustomerCsLogFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook clears itself so a later run of the shared worker does not reapply
					// this result.
					CustomerCsLogFrame.this.worker.setHook(null);
					// Old rows are emptied only when a result arrives, so a failed refresh keeps
					// the previous lists and totals.
					if (result != null) {
						// Emptying first keeps rows of the previous query from adding to the new
						// ones.
						CustomerCsLogFrame.this.retailDataSet.empty();
						CustomerCsLogFrame.this.encashDataSet.empty();
						CustomerCsLogFrame.this.totalDataSet.empty();

						// Slot 0 goes to the retail tab, slot 1 to the encashment tab and slot 2
						// to the summary.
						DataSetHelper.loadFromRecordSet(
								CustomerCsLogFrame.this.retailDataSet,
								((RecordSet[]) result)[0]);

						DataSetHelper.loadFromRecordSet(
								CustomerCsLogFrame.this.encashDataSet,
								((RecordSet[]) result)[1]);

						DataSetHelper.loadFromRecordSet(
								CustomerCsLogFrame.this.totalDataSet,
								((RecordSet[]) result)[2]);
					}
				}
			});
			// Each click starts a run; the worker and hook installed just above are the ones used.
			CustomerCsLogFrame.this.worker.start();
		}
	}

	/**
	 * Closes through doDefaultCloseAction, the same path as the title-bar button.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				this
						.putValue(
								"SmallIcon",
								new ImageIcon(
										getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/close.png")));
			}

			this.putValue("ShortDescription", DataModel
					.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// With DO_NOTHING_ON_CLOSE this only fires internalFrameClosing, whose listener
			// interrupts the worker and disposes the frame.
			CustomerCsLogFrame.this.doDefaultCloseAction();
		}
	}

	/**
	 * Fires after a new UNIT_HIER_ID is stored, whether from the combo's pick list or from
	 * applyData.
	 */
	private class OptionDataSetUnitHierIdColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(DataSet set, Column col, Variant val) {
			// Clearing the unit hierarchy stores null and falls back to the session's owner;
			// choosing one takes its root unit as owner.
			if (val.getString().length() == 0) {
				// An empty text is turned into a null value rather than kept as an empty id.
				val.setNull(1);

				// The session's OWNER_ID environment value is the owner when no hierarchy is
				// chosen.
				set.setBigDecimal("OWNER_ID", (java.math.BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
			} else {
				// The DataRow has only the UNIT_HIER_ID column, so locate matches on that id
				// alone.
				DataRow row = new DataRow(CustomerCsLogFrame.this.unitHierDataSet,
						"UNIT_HIER_ID");
				row.setString("UNIT_HIER_ID", val.getString());

				// The located row of unitHierDataSet supplies ROOT_UNIT_ID below, so the cursor
				// position of that data set changes as a side effect.
				CustomerCsLogFrame.this.unitHierDataSet.locate(row, Locate.FIRST);

				// ROOT_UNIT_ID of the hierarchy becomes the owner that card and customer checks
				// compare against.
				set.setBigDecimal("OWNER_ID",
						CustomerCsLogFrame.this.unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
			}

			// Card and customer depend on the owner, so any change of unit hierarchy drops them to
			// force a new choice.
			set.setAssignedNull("CARD_NUM");
			// CUST_ID and CUST_NUM are cleared together so the option row never keeps a customer
			// from another owner.
			set.setAssignedNull("CUST_ID");
			set.setAssignedNull("CUST_NUM");
		}
	}

	/**
	 * Opens the card dialog for the CARD_NUM column; returning null leaves the column as it was.
	 */
	private class OptionDataSetCardNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet rsCard = null;

			// The dialog allows several picks only in multi-object mode.
			if ((rsCard = CardSelectDialog.select(CustomerCsLogFrame.this, null,
					CustomerCsLogFrame.this.multiObjectCheckBox.isSelected(),
					false)) != null) {
				// A STRING Variant is made for both modes; only single mode puts a value in it.
				Variant val = new Variant(Variant.STRING);

				// In multi-object mode the picked card numbers are appended to the text already
				// typed, and an empty Variant is returned so the column value itself is not set.
				if (CustomerCsLogFrame.this.multiObjectCheckBox.isSelected()) {
					ElementList cardNumList = new ElementList(
							CustomerCsLogFrame.this.cardNumField.getText());

					// Every picked card is appended, so several picks across dialogs build up one
					// list.
					for (int i = 0; i < rsCard.recordCount(); i++) {
						cardNumList
								.add(rsCard.getRecord(i).getField("CARD_NUM")
										.getString());
					}

					// The text is set directly because the field is unbound in multi-object mode.
					CustomerCsLogFrame.this.cardNumField.setText(cardNumList
							.toString());

					return val;
				}

				// The first picked card is cached so validate can skip the server check when the
				// same number is posted.
				CustomerCsLogFrame.this.cardRecord = rsCard.getRecord(0);

				// The returned number becomes the new CARD_NUM value, which then runs the
				// validator below.
				val.setString(CustomerCsLogFrame.this.cardRecord.getField(
						"CARD_NUM").getString());
				return val;
			} else {
				// A cancelled dialog gives null, so the column keeps its value.
				return null;
			}
		}
	}

	/**
	 * Checks a card number and, when it passes, fills the customer from the card; throwing rejects
	 * the typed value.
	 */
	private class OptionDataSetCardNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant val)
				throws Exception {
			// An empty number or multi-object mode skips every check, leaving CUST_ID and the
			// customer info untouched.
			if ((val.getString().length() != 0)
					&& !CustomerCsLogFrame.this.multiObjectCheckBox.isSelected()) {
				// A fresh server check is made only when no card was picked from the dialog or the
				// typed number differs from the picked one; a matching pick skips the round trip.
				if ((CustomerCsLogFrame.this.cardRecord == null)
						|| !CustomerCsLogFrame.this.cardRecord.getField(
								"CARD_NUM").getString().equals(val.getString())) {
					// Create a server stub
					Card cardHome = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Card.class);

					VariantHolder recordCount = new VariantHolder();
					// The holder carries one record set for the server to fill with the card.
					recordCount.value = new TransientRecordSet();
					VariantHolder reason = new VariantHolder();

					// Any failure, from the server's reason or elsewhere, becomes a
					// DataAwareException tied to the CARD_NUM column and the card field.
					try {
						// Call the remote method
						if (!cardHome.checkUsable(val.getString(),
								recordCount, reason)) {
							throw new Exception((String) reason.value);
						}
						// The first record of the result is taken as the card.
						CustomerCsLogFrame.this.cardRecord = ((RecordSet) recordCount.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col,
								CustomerCsLogFrame.this.cardNumField);
					}
				}

				// A card is accepted when it has no owner, belongs to the global owner, or belongs
				// to the owner currently chosen in the option row; any other owner rejects it and
				// discards the cached card.
				if (!CustomerCsLogFrame.this.cardRecord.getField("OWNER_ID")
						.isNull()
						&& (CustomerCsLogFrame.this.cardRecord.getField(
								"OWNER_ID").getNumber().compareTo(
								Global.GLOBAL_ID) != 0)
						&& (CustomerCsLogFrame.this.cardRecord.getField(
								"OWNER_ID").getNumber().compareTo(
								ds
										.getBigDecimal("OWNER_ID")) != 0)) {
					// The cache is cleared before throwing, so the next attempt checks the card
					// again.
					CustomerCsLogFrame.this.cardRecord = null;

					throw new Exception(
							MessageFormat
									.format(
											resourceBundle
													.getString("MSG_CARD_EXCEEDS_SCOPE"),
											new Object[] { val.getString() }));
				}

				// A card with no customer cannot drive the query, because the customer fields
				// below are filled from it.
				if (CustomerCsLogFrame.this.cardRecord.getField("CUST_ID")
						.isNull()) {
					// Cleared as in the scope check, so a rejected card is not reused.
					CustomerCsLogFrame.this.cardRecord = null;

					throw new Exception(MessageFormat
							.format(
									resourceBundle
											.getString("MSG_ANONYMOUS_CARD_IS_NOT_ALLOWED"),
									new Object[] { val.getString() }));
				}

				// Setting CUST_NUM here fires its own validate listener, but that listener returns
				// at once because cardRecord is still set; cardRecord must therefore be cleared
				// only after these writes.
				ds.setBigDecimal("CUST_ID",
						CustomerCsLogFrame.this.cardRecord
								.getField("CUST_ID").getNumber());

				// The card's customer number goes into CUST_NUM while cardRecord is still set,
				// which makes the CUST_NUM validator skip its lookup.
				ds.setString("CUST_NUM", CustomerCsLogFrame.this.cardRecord
						.getField("CUST_NUM").getString());

				// Create a server stub
				Customer custHome = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Customer.class);

				VariantHolder recordCount = new VariantHolder();
				VariantHolder reason = new VariantHolder();
				// The customer is fetched by id and owner, the same key order loadData uses.
				Object[] key = new Object[] {
						ds.getBigDecimal("CUST_ID"),
						ds.getBigDecimal("OWNER_ID") };
				// As in loadData, only slot 0 is prepared and read.
				RecordSet[] customers = new RecordSet[3];
				customers[0] = new TransientRecordSet();
				recordCount.value = customers;

				// A failure is reported against the CUST_NUM column and the info panel's number
				// field.
				try {
					// Call the remote method
					if (!custHome.get(key, recordCount, reason)) {
						throw new RemoteException((String) reason.value);
					}
					// Only the first record of the first set is kept.
					CustomerCsLogFrame.this.customerRecord = ((RecordSet[]) recordCount.value)[0]
							.getRecord(0);
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e
									.getMessage(),
							CustomerCsLogFrame.this.optionDataSet
									.getColumn("CUST_NUM"),
							CustomerCsLogFrame.this.infoCustNumField);
				}

				// Emptying before the insert keeps the info set at one row.
				CustomerCsLogFrame.this.customerDataSet.empty();
				CustomerCsLogFrame.this.customerDataSet.insertRow(false);

				DataSetHelper.loadRowFromRecord(
						CustomerCsLogFrame.this.customerDataSet,
						CustomerCsLogFrame.this.customerRecord);
				// Posting commits the row so the bound info fields show the customer.
				CustomerCsLogFrame.this.customerDataSet.post();

				// Both caches are cleared so the next edit of either field goes back to the server
				// instead of reusing this lookup.
				CustomerCsLogFrame.this.customerRecord = null;
				CustomerCsLogFrame.this.cardRecord = null;
			}
		}
	}

	/**
	 * Resolves a typed or picked customer number into CUST_ID and the info row.
	 */
	private class OptionDataSetCustNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		/**
		 * Throwing DataAwareException rejects the number and leaves CUST_ID as it was.
		 */
		public void validate(DataSet ds, Column col, Variant val) {
			// While a card has just resolved the customer, or in multi-object mode, the customer
			// number is not looked up here.
			if ((CustomerCsLogFrame.this.cardRecord == null)
					&& !CustomerCsLogFrame.this.multiObjectCheckBox.isSelected()) {
				if (val.getString().length() == 0) {
					// An emptied number clears CUST_ID and the info panel together.
					ds.setAssignedNull("CUST_ID");
					CustomerCsLogFrame.this.customerDataSet.empty();
				} else {
					// The cached record from the selection dialog is reused only if its number
					// still matches the typed value; otherwise the customer is fetched by number
					// and owner.
					if ((CustomerCsLogFrame.this.customerRecord == null)
							|| !CustomerCsLogFrame.this.customerRecord
									.getField("CUST_NUM").getString().equals(
											val.getString())) {
						// Create a server stub
						Customer custHome = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Customer.class);

						VariantHolder recordCount = new VariantHolder();
						// The holder carries an array whose first slot is filled by the server
						// call; only slot 0 is read afterwards.
						RecordSet[] customers = new RecordSet[4];
						customers[0] = new TransientRecordSet();
						recordCount.value = customers;
						VariantHolder reason = new VariantHolder();

						try {
							// Call the remote method
							if (!custHome.get(new Object[] {
									val.getString(),
									ds
											.getBigDecimal("OWNER_ID") },
									recordCount,
									reason)) {
								throw new Exception((String) reason.value);
							}
							CustomerCsLogFrame.this.customerRecord = ((RecordSet[]) recordCount.value)[0]
									.getRecord(0);
						} catch (Exception e) {
							throw new DataAwareException(
									1004, e
											.getMessage(), col,
									CustomerCsLogFrame.this.infoCustNumField);
						}
					}

					// CUST_ID is taken from the customer record, so it always matches the number
					// shown.
					ds.setBigDecimal("CUST_ID",
							CustomerCsLogFrame.this.customerRecord
									.getField("CUST_ID").getNumber());

					// As in the card validator, the info set is emptied and given a single new
					// row.
					CustomerCsLogFrame.this.customerDataSet.empty();
					CustomerCsLogFrame.this.customerDataSet.insertRow(false);

					DataSetHelper.loadRowFromRecord(
							CustomerCsLogFrame.this.customerDataSet,
							CustomerCsLogFrame.this.customerRecord);
					CustomerCsLogFrame.this.customerDataSet.post();

					// Clearing the cache makes the next change to the number go back to the
					// server.
					CustomerCsLogFrame.this.customerRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the customer dialog; in single mode the pick is cached, in multi-object mode it is
	 * appended to the field and the arrays.
	 */
	private class OptionDataSetCustNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet rsCust = null;

			// The multi-object flag lets the dialog return several customers.
			if ((rsCust = CustomerSelectDialog.select(
					CustomerCsLogFrame.this, null,
					CustomerCsLogFrame.this.multiObjectCheckBox.isSelected(),
					false)) != null) {
				Variant val = new Variant(Variant.STRING);

				// In single mode the picked customer is cached and its number returned; validate
				// then reuses the cached record instead of calling the server.
				if (!CustomerCsLogFrame.this.multiObjectCheckBox.isSelected()) {
					CustomerCsLogFrame.this.customerRecord = rsCust.getRecord(0);

					val.setString(CustomerCsLogFrame.this.customerRecord
							.getField("CUST_NUM").getString());

					return val;
				}

				// In multi-object mode the picked numbers are appended to the typed text, and the
				// picked ids are appended to custIds after those of earlier picks.
				ElementList cardNumList = new ElementList(
						CustomerCsLogFrame.this.custNumField.getText());
				// Filled with the picked ids as strings, but not read afterwards.
				ElementList custIds = new ElementList();

				java.math.BigDecimal[] oldIds = CustomerCsLogFrame.this.custIds;
				// Example: with 2 earlier ids and 3 picked, the new array has 5 slots; the copy
				// fills 0 and 1, and the loop fills 2 to 4.
				CustomerCsLogFrame.this.custIds = new java.math.BigDecimal[oldIds.length + rsCust.recordCount()];
				System.arraycopy(oldIds, 0, CustomerCsLogFrame.this.custIds, 0, oldIds.length);
				String[] oldNums = CustomerCsLogFrame.this.custNums;
				CustomerCsLogFrame.this.custNums = new String[oldNums.length + rsCust.recordCount()];
				System.arraycopy(oldNums, 0, CustomerCsLogFrame.this.custNums, 0, oldNums.length);

				// Each pass writes the same pick into both arrays at the same index, keeping them
				// parallel.
				for (int i = 0; i < rsCust.recordCount(); i++) {
					cardNumList.add(rsCust.getRecord(i).getField("CUST_NUM")
							.getString());
					custIds.add(rsCust.getRecord(i).getField("CUST_ID")
							.getNumber().toString());

					CustomerCsLogFrame.this.custIds[oldIds.length + i] = rsCust.getRecord(i)
							.getField("CUST_ID").getNumber();
					CustomerCsLogFrame.this.custNums[oldNums.length + i] = rsCust.getRecord(i)
							.getField("CUST_NUM").getString();
				}

				// The field is unbound in this mode, so its text is the only record of the typed
				// and picked numbers.
				CustomerCsLogFrame.this.custNumField.setText(cardNumList
						.toString());

				// Returning null leaves the column unchanged; the field text was set directly
				// above.
				return null;
			} else {
				// A cancelled dialog leaves the field and the arrays unchanged.
				return null;
			}
		}
	}
}
