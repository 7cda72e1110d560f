/*
 * Builds an internal frame that queries current-account figures for a date range and shows them
 * three ways: a one-row balance summary on up to four summary tabs, a per-unit table, and a
 * transaction table that can be filtered. On its first open, a background worker loads the code
 * tables and, when supervising, the monitored account books, and checks the user's right; the
 * results are applied after that run. The refresh action sends the dates, unit numbers, account
 * type and chosen book to the remote report service, then loads the three returned record sets
 * into balanceDataSet, unitDataSet and txDataSet. One VisibleWireWorker is shared by the open,
 * refresh and per-unit print jobs, and each job sets its own worker and hook before starting it.
 * Transaction rows pass the filter only when their confirmation mode has its check box ticked and
 * the row also matches the saved shield conditions.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.clientutil.ReportDataGettable;
import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountReport;
import com.jalratro.crosslink.finance.document.client.MonitoredAccountBookFrame;
import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 往来账目报表
 */
public class CurrentAccountReportFrame extends FunctionFrame {

	/**
	 * Handed to the close button. It routes closing through doDefaultCloseAction, so the frame
	 * listener's closing handler runs and stops the worker before dispose.
	 */
	private CloseAction closeAction = new CloseAction();

	/**
	 * Handed to the refresh button. It checks both dates, then runs the remote report query on the
	 * shared worker.
	 */
	private RefreshAction refreshAction = new RefreshAction();

	/**
	 * Its delegate stays null until applyRecordSets builds the report action. Until then the print
	 * button is wired but does nothing when pressed.
	 */
	private PrintAction printAction = new PrintAction();

	/**
	 * Its delegate is set only when applyRecordSets finds a CBL list file. Otherwise the per-unit
	 * print button does nothing.
	 */
	private PrintClbAction printClbAction = new PrintClbAction();

	/**
	 * This box and the three below choose which confirmation-mode codes (FZ, AC, PG, BL)
	 * TxDataSetRowFilterListener lets through. Their captions are the CA_VAL_FORM descriptions
	 * found in applyRecordSets.
	 */
	private JCheckBox freezeCheckBox;

	private JCheckBox accreditCheckBox;

	private JCheckBox pendingCheckBox;

	private JCheckBox balanceCheckBox;

	private JPanel txSouthPanel;

	private JPanel shieldModePanel;

	/**
	 * Holds the user's extra row conditions for the transaction table. The constructor loads a
	 * saved setup into it, and the row filter combines its match result with the check boxes.
	 */
	private DataSetFilterPanel shieldFilterPanel;

	private JPanel southPanel;

	private JLabel unitNumLabel;

	private JButton refreshButton;

	private JButton printButton;

	private JButton printClbButton;

	private JButton closeButton;

	private JToolBar toolBar;

	/**
	 * Sent trimmed as CA_UNIT_NUM on each refresh. The unit search fills it with numbers joined by
	 * ";", and any change of monitored book clears it.
	 */
	private JTextField unitNumField;

	private JPanel centerPanel;

	private JPanel optionPanel;

	private JPanel northPanel;

	private JPanel contentPanel;

	private JPanel txPanel;

	private TableScrollPane txScrollPane;

	/**
	 * Bound to txDataSet. A double click opens the source document of the current transaction row.
	 */
	private JdbTable txTable;

	private JLabel fromDateLabel;

	/**
	 * This picker and toDatePicker must both hold a date before a refresh is sent. Each background
	 * job reads them again when it runs, so a job uses the dates shown at that moment.
	 */
	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JTabbedPane mainTabbedPane;

	private JPanel unitNumPanel;

	private JButton unitNumSearchButton;

	private JLabel initDbLabel;

	private JdbTextField initDbField;

	private JLabel endDbLabel;

	private JdbTextField endDbField;

	private JLabel curDbLabel;

	private JdbTextField curDbField;

	/**
	 * 往来帐明细数据集
	 */
	private StorageDataSet txDataSet;

	/**
	 * 单据类型数据集
	 */
	private StorageDataSet docTypeDataSet;

	/**
	 * 往来帐余额数据集
	 */
	private StorageDataSet balanceDataSet;

	private JLabel caTypeLabel;

	/**
	 * Its first item has an empty code, which refresh and per-unit printing both send as an empty
	 * CA_TYPE. The other items come from the CA_TYPE code table in record order.
	 */
	private JComboBox caTypeCombo;

	private JPanel summaryPanel1;

	private JLabel siValLabel;

	private JdbTextField siValField;

	private JLabel soValLabel;

	private JdbTextField soValField;

	private JLabel fiValLabel;

	private JdbTextField fiValField;

	private JLabel foValLabel;

	private JdbTextField foValField;

	private JLabel oiValLabel;

	private JdbTextField oiValField;

	private JLabel ooValLabel;

	private JdbTextField ooValField;

	private JLabel dbMemoInitLabel;

	private JdbTextField dbMemoInitField;

	private JLabel dbMemoEndLabel;

	private JdbTextField dbMemoEndField;

	private JLabel dbMemoCurLabel;

	private JdbTextField dbMemoCurField;

	private JLabel dbMemoValLabel;

	private JdbTextField dbMemoValField;

	private JLabel crMemoInitLabel;

	private JdbTextField crMemoInitField;

	private JLabel crMemoEndLabel;

	private JdbTextField crMemoEndField;

	private JLabel crMemoCurLabel;

	private JdbTextField crMemoCurField;

	private JLabel crMemoValLabel;

	private JdbTextField crMemoValField;

	/**
	 * CA_VAL_FORM code table. It supplies the four check-box captions and the description pick
	 * list for the confirmation-mode column.
	 */
	private StorageDataSet valFormDataSet;

	/**
	 * CA_TX_TYPE code table, used only as the lookup for the transaction-type description column.
	 */
	private StorageDataSet caTxTypeDataSet;

	/**
	 * CA_TX_KIND code table, used only as the lookup for the transaction-kind description column.
	 */
	private StorageDataSet caTxKindDataSet;

	/**
	 * Loaded from the BOOLEAN code table and used to show a description for each row's IS_MEMO
	 * code.
	 */
	private StorageDataSet isMemoDataSet;

	/**
	 * Read-only, with one row per unit from the second result set of a refresh. Per-unit printing
	 * also moves its cursor to each selected row to read that unit's id.
	 */
	private StorageDataSet unitDataSet;

	private JPanel unitPanel;

	private TableScrollPane unitScrollPane;

	/**
	 * Bound to unitDataSet. Its selected rows decide which units the per-unit print covers, and in
	 * what order.
	 */
	private JdbTable unitTable;

	private JdbTextField riField1;

	private JLabel riLabel1;

	private JdbTextField dvField1;

	private JLabel dvLabel1;

	private JdbTextField rvField1;

	private JLabel rvLabel1;

	private JdbTextField curCrField;

	private JLabel curCrLabel;

	private JdbTextField endCrField;

	private JLabel endCrLabel;

	private JdbTextField initCrField;

	private JLabel initCrLabel;

	private JLabel roLabel1;

	private JdbTextField roField1;

	private JLabel dbAccInitLabel;

	private JdbTextField dbAccInitField;

	private JLabel dbAccCurLabel;

	private JdbTextField dbAccCurField;

	private JLabel dbAccEndLabel;

	private JdbTextField dbAccEndField;

	private JLabel dbAccValLabel;

	private JdbTextField dbAccValField;

	private JLabel dbFrzInitLabel;

	private JdbTextField dbFrzInitField;

	private JLabel dbFrzCurLabel;

	private JdbTextField dbFrzCurField;

	private JLabel dbFrzEndLabel;

	private JdbTextField dbFrzEndField;

	private JLabel dbFrzValLabel;

	private JdbTextField dbFrzValField;

	private JLabel crAccInitLabel;

	private JdbTextField crAccInitField;

	private JLabel crAccCurLabel;

	private JdbTextField crAccCurField;

	private JLabel crAccEndLabel;

	private JdbTextField crAccEndField;

	private JLabel crAccValLabel;

	private JdbTextField crAccValField;

	private JLabel crFrzInitLabel;

	private JdbTextField crFrzInitField;

	private JLabel crFrzCurLabel;

	private JdbTextField crFrzCurField;

	private JLabel crFrzEndLabel;

	private JdbTextField crFrzEndField;

	private JLabel crFrzValLabel;

	private JdbTextField crFrzValField;

	/**
	 * Holds four summary tabs whose fields are all bound to balanceDataSet. applyRecordSets
	 * removes the fourth (RVA/PYA) tab unless the ARAP attribute and deferred current accounting
	 * are both on.
	 */
	private JTabbedPane summaryTabbedPane;

	private JPanel summaryFiller1;

	private JPanel summaryPanel2;

	private JPanel summaryFiller2;

	private JPanel summaryPanel3;

	private JPanel summaryFiller3;

	private JPanel summaryPanel4;

	private JLabel rvaInitLabel;

	private JdbTextField rvaInitField;

	private JLabel rvaCurLabel;

	private JdbTextField rvaCurField;

	private JLabel rvaEndLabel;

	private JdbTextField rvaEndField;

	private JLabel rvaValLabel;

	private JdbTextField rvaValField;

	private JLabel pyaInitLabel;

	private JdbTextField pyaInitField;

	private JLabel pyaCurLabel;

	private JdbTextField pyaCurField;

	private JLabel pyaEndLabel;

	private JdbTextField pyaEndField;

	private JLabel pyaValLabel;

	private JdbTextField pyaValField;
	private JPanel summaryFiller4;
	private JLabel mtrdAbLabel;
	/**
	 * Item 0 has a null code, meaning no monitored book. Every other item carries a book's UNIT_ID
	 * as a BigDecimal code. Any change of selection clears the unit filter and all loaded results.
	 */
	private JComboBox mtrdAbCombo;

	/**
	 * Opens the monitored-book selection frame and moves the combo to the chosen book, or back to
	 * item 0.
	 */
	private JButton mtrdAbButton;

	private JPanel toolFiller;

	/**
	 * Result of the latest per-unit data fetch, stored by the print hook just before
	 * executor.execute(). The per-unit report builder reads element 0 for the header parameters
	 * and the element named by detailIndex for the detail.
	 */
	private Object[] reportResults;

	/**
	 * Stays true until the first open's hook has run. internalFrameOpened therefore loads the code
	 * tables once for each frame instance.
	 */
	private boolean firstOpen = true;

	/**
	 * The single background worker shared by the first-open load, the refresh and the per-unit
	 * print. Each job replaces the worker and hook before calling start, and a hook that has
	 * finished clears itself so it does not fire on the next job.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Defaults to true. checkPermission replaces it during the first-open background run, and the
	 * open hook closes the frame when the result is false.
	 */
	private boolean permitted = true;

	/**
	 * The true default is overwritten in the constructor by the FINANCE.SUPERVISING attribute
	 * before any component exists.
	 */
	private boolean supervising = true;

	/**
	 * 默认构造方法
	 */
	public CurrentAccountReportFrame() {

		// Read before the components are built, because the setup in the constructor and in
		// applyRecordSets both branch on it.
		supervising = AttributeChecker.isEnabled("FINANCE.SUPERVISING");

		// A starting size only. pack() at the end of the constructor recomputes it from the
		// preferred sizes, including the scroll panes sized from row height.
		setBounds(0, 0, 800, 400);
		try {
			// Creates the datasets and components that the rest of the constructor and all later
			// methods use. An exception is printed and construction goes on.
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The saved shield conditions are keyed by this class's path plus the panel's name, so
		// renaming either loses the saved setup.
		shieldFilterPanel.loadConfig(txDataSet, CurrentAccountReportFrame.class
				.getName().replace('.', '/')
				+ "#" + shieldFilterPanel.getName());
		shieldFilterPanel
				.addFilterListener(new DataSetFilterPanel.FilterListener() {

					// Changing the shield conditions re-runs the row filter, which uses both the
					// check boxes and the panel.
					public void filter(ReadRow condition) {
						txTable.getDataSet().refilter();
					}
				});
		// Without supervising, the monitored-book selector is hidden. Its combo then holds only
		// the null "no book" entry.
		if (!supervising) {
			mtrdAbLabel.setVisible(false);
			mtrdAbCombo.setVisible(false);
			mtrdAbButton.setVisible(false);
		}

		// Sizes the frame from its children. The unit and transaction scroll panes ask for 42 row
		// heights of width, so that value mostly decides the frame's width.
		this.pack();

	}

	/**
	 * Loads, off the event thread, the code tables and, when supervising, the monitored account
	 * books. It returns an array of seven elements. Index 6 stays null when not supervising.
	 */
	private Object loadRecordSets() throws Exception {
		// Indexes 0 to 5 hold, in this order, the BOOLEAN, DOC_TYPE, CA_VAL_FORM, CA_TX_TYPE,
		// CA_TYPE and CA_TX_KIND code tables. applyRecordSets reads them by these same indexes, so
		// the two lists must change together.
		RecordSet[] recordSets = new RecordSet[7];

		recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		recordSets[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		recordSets[2] = SysCodeHelper.getRecordSet("CA_VAL_FORM");
		recordSets[3] = SysCodeHelper.getRecordSet("CA_TX_TYPE");
		recordSets[4] = SysCodeHelper.getRecordSet("CA_TYPE");
		recordSets[5] = SysCodeHelper.getRecordSet("CA_TX_KIND");

		if (supervising) {

			// vh brings the list result back, and message brings the server's text when list
			// returns false. The first argument is passed as null.
			VariantHolder vh = new VariantHolder();
			VariantHolder message = new VariantHolder();

			// An empty record set is passed in for list to fill.
			vh.value = new TransientRecordSet();

			// A false result is turned into a RemoteException that carries the server's message.
			if (!new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(MonitoredAccountBook.class).list(null, vh,
					message)) {

				throw new RemoteException((String) message.value);

			}
			// Only reached when list returned true, so index 6 holds the filled book list.
			recordSets[6] = (RecordSet) vh.value;
		}
		return recordSets;
	}

	/**
	 * Fills the lookup datasets and the combos from the result of loadRecordSets, and sets which
	 * report features are visible. It must run on the event thread after the load has finished.
	 */
	private void applyRecordSets(Object resultObject) {
		// The cast relies on loadRecordSets returning its RecordSet array of seven, passed through
		// the worker unchanged.
		RecordSet[] recordSets = (RecordSet[]) resultObject;

		// recordSets[4] (CA_TYPE) is not loaded into a dataset. It only feeds the account-type
		// combo below.
		DataSetHelper.loadFromRecordSet(isMemoDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(valFormDataSet, recordSets[2]);
		DataSetHelper.loadFromRecordSet(caTxTypeDataSet, recordSets[3]);
		DataSetHelper.loadFromRecordSet(caTxKindDataSet, recordSets[5]);

		// The four shield check boxes take their captions from the CA_VAL_FORM codes. A box whose
		// code is missing from that list keeps its empty caption.
		DataRow dataRow = new DataRow(valFormDataSet, "CODE");
		// One DataRow keyed on CODE is reused for all four lookups, and only its CODE value
		// changes between them. Each locate moves valFormDataSet's cursor, so DESCRIPTION is read
		// from the row just found.
		dataRow.setString("CODE", "BL");
		if (valFormDataSet.locate(dataRow, Locate.FIRST)) {
			balanceCheckBox.setText(valFormDataSet.getString("DESCRIPTION"));
		}
		dataRow.setString("CODE", "PG");
		if (valFormDataSet.locate(dataRow, Locate.FIRST)) {
			pendingCheckBox.setText(valFormDataSet.getString("DESCRIPTION"));
		}
		dataRow.setString("CODE", "AC");
		if (valFormDataSet.locate(dataRow, Locate.FIRST)) {
			accreditCheckBox.setText(valFormDataSet.getString("DESCRIPTION"));
		}
		dataRow.setString("CODE", "FZ");
		if (valFormDataSet.locate(dataRow, Locate.FIRST)) {
			freezeCheckBox.setText(valFormDataSet.getString("DESCRIPTION"));
		}
		// Example: with CA_TYPE records for two types, the combo holds three items, the blank
		// entry first and then the two codes in record order.
		Vector<CodeValue> codeItems = new Vector<CodeValue>();
		// The first entry has an empty code and stands for every account type.
		codeItems.add(new CodeValue("", ""));
		// recordCount is read on every pass. A CA_TYPE table with no records leaves only the blank
		// item.
		for (int i = 0; i < recordSets[4].recordCount(); i++) {
			codeItems
					.add(new CodeValue(recordSets[4].getRecord(i).getField(
							"CODE").getString(), recordSets[4].getRecord(i)
							.getField("DESCRIPTION").getString()));
		}
		caTypeCombo.setModel(new DefaultComboBoxModel(codeItems));

		Vector<CodeValue> mtrdAbItems = new Vector<CodeValue>();
		// The first entry has a null code and stands for no monitored book. Other code checks for
		// "no book" by testing for that null.
		mtrdAbItems.add(new CodeValue(null, ""));
		// recordSets[6] is filled only when supervising, so it is read only under the same
		// condition.
		if (supervising) {
			for (int i = 0; i < recordSets[6].recordCount(); i++) {
				// Each book item uses the book's UNIT_ID number as its code and, as its
				// description, UNIT_CODE and UNIT_NAME joined by one space.
				mtrdAbItems.add(new CodeValue(recordSets[6].getRecord(i)
						.getField("UNIT_ID").getNumber(), recordSets[6]
						.getRecord(i).getField("UNIT_CODE").getString()
						+ " "
						+ recordSets[6].getRecord(i).getField("UNIT_NAME")
								.getString()));
			}
		}
		// The book list is set whether or not supervising. Without it, the combo holds only the
		// null entry and is hidden.
		mtrdAbCombo.setModel(new DefaultComboBoxModel(mtrdAbItems));
		// Starts with no book chosen, so the first refresh runs the ordinary report rather than
		// reportMonitored.
		mtrdAbCombo.setSelectedIndex(0);

		// Unit numbers typed in are forced to upper case. The -1 is passed as given to the
		// document.
		unitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
				-1));

		// The RVA and PYA columns and the fourth summary tab are shown only when the ARAP
		// attribute is on and deferred current accounting is enabled. Otherwise the tab is removed
		// and those unit columns are hidden.
		if (AttributeChecker.isEnabled("FINANCE.ARAP")
				&& BoolStr
						.getBoolean(SysParameterHelper
								.getValue("DEFERRED_CURRENT_ACCOUNTING_ENABLED"))) {
			// The same six unit columns are set to 1 here and to 0 in the other branch, so only
			// these columns differ between the two setups.
			unitDataSet.getColumn("INIT_RVA_BAL").setVisible(1);
			unitDataSet.getColumn("RVA_VAL").setVisible(1);
			unitDataSet.getColumn("END_RVA_BAL").setVisible(1);
			unitDataSet.getColumn("INIT_PYA_BAL").setVisible(1);
			unitDataSet.getColumn("PYA_VAL").setVisible(1);
			unitDataSet.getColumn("END_PYA_BAL").setVisible(1);

		} else {

			// The tab is removed rather than hidden, so this must run only once. applyRecordSets
			// is called only from the first open.
			summaryTabbedPane.removeTabAt(summaryTabbedPane
					.indexOfComponent(summaryPanel4));

			unitDataSet.getColumn("INIT_RVA_BAL").setVisible(0);
			unitDataSet.getColumn("RVA_VAL").setVisible(0);
			unitDataSet.getColumn("END_RVA_BAL").setVisible(0);
			unitDataSet.getColumn("INIT_PYA_BAL").setVisible(0);
			unitDataSet.getColumn("PYA_VAL").setVisible(0);
			unitDataSet.getColumn("END_PYA_BAL").setVisible(0);
		}
		// The main print button prints from the live datasets. Header parameters come from
		// balanceDataSet's current row, and the list file's detailIndex picks the transaction rows
		// or the unit rows.
		printAction.delegate = Report
				.buildReportAction(
						printButton,
						"com/jalratro/crosslink/finance/currentaccounting/client/reports/CurrentAccountReport",
						new Report.Builder() {

							// Called with the chosen list file. It fills parameters and data
							// through the holders instead of returning them.
							public void build(
									String listFile,
									VariantHolder<HashMap<String, Object>> parameters,
									VariantHolder<Object> data) {

								// The null second argument is passed as given. The parameters come
								// from whichever balanceDataSet row is current, which after a
								// refresh is the single summary row.
								parameters.value = Report
										.buildParametersFromRow(balanceDataSet,
												null);
								// A detailIndex of 2 prints the transaction list. Any other value
								// prints the per-unit list. A missing or non-numeric property
								// would throw here.
								data.value = Integer.parseInt(ReportBuilder
										.getProperty("CBL", listFile,
												"detailIndex")) == 2 ? txDataSet
										: unitDataSet;

							}
						});
		// The per-unit print button is wired only when a list file is found. Any failure while
		// looking it up leaves listFile null, and printing through that button then does nothing.
		String listFile = null;

		try {
			// Looks up the list file for the CBL report once, while this setup runs. A later
			// change to the available list files is not picked up until the frame is opened again.
			listFile = ReportBuilder.defaultListFileGetter
					.getListFile("CBL");
		} catch (Exception e) {
		}
		if (listFile != null) {

			// Unlike the main print, a controller is passed here. Its execute fetches each
			// selected unit's data on the worker and calls executor.execute once per unit, and the
			// builder then reads reportResults.
			printClbAction.delegate = Report.buildReportAction(printClbButton,
					listFile, new Report.Builder() {

						public void build(
								String listFile,
								VariantHolder<HashMap<String, Object>> parameters,
								VariantHolder<Object> data) {

							// The header parameters come from the first record of the first result
							// set, so that set must hold at least one record.
							parameters
									.value = Report.buildParametersFromRecord(
									((RecordSet) reportResults[0]).getRecord(0), null);
							// detailIndex in the list file chooses which element of reportResults
							// is printed as the detail.
							int index = Integer.parseInt(ReportBuilder
									.getProperty("CBL", listFile, "detailIndex"));

							// Example: a detailIndex of 1 prints reportResults[1]. An index at or
							// past the array's length would throw inside the builder.
							data.value = reportResults[index];
						}
					}, new Report.Controller() {

						// Sets up and starts a chain of background fetches, one per selected unit,
						// in the order getSelectedRows returns them.
						public void execute(final Report.Executor executor) {

							// The selection is captured once here. Changing the table selection
							// during a multi-unit print does not change which units are printed.
							final int[] selectedRows = unitTable.getSelectedRows();
							// Nothing is printed unless the unit table has at least one selected
							// row.
							if (selectedRows.length == 0)
								return;

							// Holds the position within selectedRows of the unit now being
							// printed. It is shared by the worker and the hook, so each new run of
							// the worker reads the index the previous hook advanced.
							final VariantHolder rowIndex = new VariantHolder();

							// Replaces any worker left from a refresh or an earlier print. Each
							// start of the chain runs this same worker with the index the hook has
							// advanced.
							wireWorker.setWorker(new WireWorker.Worker() {

								public Object work() throws Throwable {

									// Moves the unit table's cursor to the selected row, so the
									// CA_UNIT_ID read below belongs to the unit being printed.
									// Example: with selected rows {2, 5, 9}, the second run goes
									// to row 5.
									unitDataSet.goToRow(selectedRows[((Integer) rowIndex.value)
											.intValue()]);

									// The getter is created anew for each unit, by reflection on
									// the class's own name.
									ReportDataGettable reportDataGetter = (ReportDataGettable)

									Class.forName(
											BaseCurrentAccountGetter.class
													.getName()).newInstance();
									// A fresh map for each unit. The getter receives only the
									// values put below.
									HashMap<String, Object> parameters = new HashMap<String, Object>();

									// Both dates are read when each unit's fetch runs, not when
									// printing started. A date changed during a long print applies
									// to the units still to come.
									final Date fromDate = fromDatePicker
											.getDate();
									final Date toDate = toDatePicker.getDate();
									parameters.put("FROM_DATE", fromDate);
									parameters.put("TO_DATE", toDate);
									// Unlike the refresh query, this request sends one unit's id
									// and no unit-number text.
									parameters.put("BILL_OF_SELF", "T");

									// An empty string stands for no account type. The first combo
									// entry has an empty code, so choosing it sends "".
									String caType = "";
									BigDecimal mtrAbCode = null;
									if (caTypeCombo.getSelectedItem() != null)
										caType = ((CodeValue) caTypeCombo
												.getSelectedItem()).code
												.toString();
									// The first entry of the monitored-book combo has a null code
									// and means no monitored book, so MTR_AB_CODE is null then.
									if (mtrdAbCombo.getSelectedItem() != null
											&& ((CodeValue) mtrdAbCombo
													.getSelectedItem()).code != null)
										mtrAbCode = (BigDecimal) ((CodeValue) mtrdAbCombo
												.getSelectedItem()).code;
									// Example: with the blank type entry and no book chosen, this
									// sends CA_TYPE "" and MTR_AB_CODE null.
									parameters.put("CA_TYPE", caType);
									parameters.put("MTR_AB_CODE", mtrAbCode);

									// Read after goToRow at the top of work. It is therefore the
									// id of the unit at selectedRows[rowIndex], not of the row the
									// user last clicked.
									parameters
											.put("CA_UNIT_ID",
													unitDataSet
															.getBigDecimal("CA_UNIT_ID"));

									// Whatever the getter returns becomes the hook's argument,
									// where it is cast to Object[] and stored in reportResults.
									return reportDataGetter.getData(parameters);
								}
							});

							wireWorker
									.setHook(new WireWorker.Hook() {

										// Runs once for each unit's fetch. It prints that unit and
										// then either starts the next fetch or ends the chain.
										public void hook(final Object result) {

											// The builder above reads reportResults: element 0
											// gives the header parameters, and the detail index
											// from the list file picks the detail data. The
											// results must be stored before executor.execute()
											// runs.
											reportResults = (Object[]) result;

											// Runs this unit's report. The builder reads
											// reportResults, which now holds this unit's data.
											executor.execute();

											// Print the selected units one after another
											if (((Integer) rowIndex.value)
													.intValue() < selectedRows.length - 1) {
												// Example: with three selected rows, the hook runs
												// with index 0, 1 and 2. A restart is posted after
												// the first two, and after index 2 the hook removes
												// itself.
												rowIndex.value = Integer.valueOf(((Integer) rowIndex.value)
														.intValue() + 1);

												// The restart is posted to the event queue so it
												// runs after this hook call has returned, not from
												// inside it.
												SwingUtilities
														.invokeLater(new Runnable() {

															public void run() {

																// Starts the same worker again. It reads the
																// advanced rowIndex and moves unitDataSet to the
																// next selected row.
																wireWorker
																		.start();
															}
														});

											} else {
												// After the last unit the hook is removed, so a
												// later use of the shared worker, such as a refresh,
												// does not go on printing.
												wireWorker.setHook(null);
											}
										}
									});

							// Printing starts at the first selected unit. The index is reset here,
							// after the worker and hook are set, on every print.
							rowIndex.value = Integer.valueOf(0);

							// Starts the fetch for the first selected unit. The hook starts every
							// later one.
							wireWorker.start();
						}
					});
		}
	}

	/**
	 * Sets permitted from the user's rights to CURRENT_ACCOUNT_REPORT. When access is refused, the
	 * hook on the first open closes the frame.
	 */
	private void checkPermission() throws Exception {

		// The reason text put in message is not read. Only the boolean result is kept.
		VariantHolder message = new VariantHolder();
		// Called on the worker thread during the first open. The null and Global.UNKNOWN_ID
		// arguments are passed as given, and the result replaces the true default of permitted.
		permitted = SysUserPaHelper.validate(null,
				"CURRENT_ACCOUNT_REPORT", Global.UNKNOWN_ID, message);
	}

	/**
	 * 确定界面上组件
	 * 
	 * @throws Exception
	 */
	private void buildComponents() throws Exception {

		// The datasets are created and opened before any component, because the text fields,
		// tables and pick lists below are bound to them as they are built.
		isMemoDataSet = new StorageDataSet();
		// Holds the one summary row from the first refresh result. Every field on the four summary
		// tabs is bound to one of its columns by name.
		balanceDataSet = new StorageDataSet();
		// Each column takes its definition from a model name in TABLE.COLUMN form. The fields
		// below bind by the part after the dot, for example INIT_DB_BAL for CBL.INIT_DB_BAL.
		com.borland.dx.dataset.Column column0 = new com.borland.dx.dataset.Column();
		column0.setModel("CBL.INIT_DB_BAL");
		com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
		column1.setModel("CBL.INIT_CR_BAL");
		com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
		column2.setModel("CBL.INIT_DB_MEMO_BAL");
		com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
		column3.setModel("CBL.INIT_CR_MEMO_BAL");
		com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
		column4.setModel("CBL.INIT_DB_ACC_BAL");
		com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
		column5.setModel("CBL.INIT_DB_FRZ_BAL");
		com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
		column6.setModel("CBL.INIT_CR_ACC_BAL");
		com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
		column7.setModel("CBL.INIT_CR_FRZ_BAL");
		com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
		column8.setModel("CBL.END_DB_BAL");
		com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
		column9.setModel("CBL.END_CR_BAL");
		com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
		column10.setModel("CBL.END_DB_MEMO_BAL");
		com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
		column11.setModel("CBL.END_CR_MEMO_BAL");
		com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
		column12.setModel("CBL.END_DB_ACC_BAL");
		com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
		column13.setModel("CBL.END_DB_FRZ_BAL");
		com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
		column14.setModel("CBL.END_CR_ACC_BAL");
		com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
		column15.setModel("CBL.END_CR_FRZ_BAL");
		com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
		column16.setModel("CBL.CUR_DB_BAL");
		com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
		column17.setModel("CBL.CUR_CR_BAL");
		com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
		column18.setModel("CBL.CUR_DB_MEMO_BAL");
		com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
		column19.setModel("CBL.CUR_CR_MEMO_BAL");
		com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
		column20.setModel("CBL.CUR_DB_ACC_BAL");
		com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
		column21.setModel("CBL.CUR_DB_FRZ_BAL");
		com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
		column22.setModel("CBL.CUR_CR_ACC_BAL");
		com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
		column23.setModel("CBL.CUR_CR_FRZ_BAL");
		com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
		// Movement values use CBR models and balances use CBL models, but all of them are columns
		// of the same balanceDataSet row.
		column24.setModel("CBR.RV_VAL");
		com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
		column25.setModel("CBR.DV_VAL");
		com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
		column26.setModel("CBR.RI_VAL");
		com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
		column27.setModel("CBR.RO_VAL");
		com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
		column28.setModel("CBR.SI_VAL");
		com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
		column29.setModel("CBR.SO_VAL");
		com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
		column30.setModel("CBR.FI_VAL");
		com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
		column31.setModel("CBR.FO_VAL");
		com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
		column32.setModel("CBR.OI_VAL");
		com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
		column33.setModel("CBR.OO_VAL");
		com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
		column34.setModel("CBR.DB_ACC_VAL");
		com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
		column35.setModel("CBR.DB_FRZ_VAL");
		com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
		column36.setModel("CBR.CR_ACC_VAL");
		com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
		column37.setModel("CBR.CR_FRZ_VAL");
		com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
		column38.setModel("CBR.DB_MEMO_VAL");
		com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
		column39.setModel("CBR.CR_MEMO_VAL");
		com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
		// Column INIT_RVA_BAL onward holds the RVA and PYA values shown on the fourth summary tab,
		// which applyRecordSets may remove.
		column40.setModel("CBL.INIT_RVA_BAL");
		com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
		column41.setModel("CBL.END_RVA_BAL");
		com.borland.dx.dataset.Column column411 = new com.borland.dx.dataset.Column();
		column411.setModel("CBL.INIT_PYA_BAL");
		com.borland.dx.dataset.Column column4111 = new com.borland.dx.dataset.Column();
		column4111.setModel("CBL.END_PYA_BAL");
		com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
		column42.setModel("CBL.CUR_RVA_BAL");
		com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
		column43.setModel("CBL.CUR_PYA_BAL");
		com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
		column44.setModel("CBL.RVA_VAL");
		com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
		column45.setModel("CBL.PYA_VAL");

		// The array fixes the dataset's column order. The summary fields bind by column name, so
		// reordering this list does not affect them.
		balanceDataSet.setColumns(new com.borland.dx.dataset.Column[] { column0,
				column1, column2, column3, column4, column5, column6, column7,
				column8, column9, column10, column11, column12, column13,
				column14, column15, column16, column17, column18, column19,
				column20, column21, column22, column23, column24, column25,
				column26, column27, column28, column29, column30, column31,
				column32, column33, column34, column35, column36, column37,
				column38, column39, column40, column41, column411, column4111,
				column42, column43, column44, column45 });
		// Opened empty here. Each refresh empties it and loads the balance record set.
		balanceDataSet.open();

		// The read-only setting keeps unitTable from editing report rows.
		unitDataSet = new StorageDataSet();
		unitDataSet.setEditable(false);
		com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
		column50.setModel("CA.CA_UNIT_ID");
		// The unit id column is hidden but kept, because per-unit printing reads CA_UNIT_ID from
		// the current row.
		column50.setVisible(0);
		com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
		column51.setModel("CA_UNIT.CA_UNIT_NUM");
		com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
		column52.setModel("CA_UNIT.CA_UNIT_NAME");
		com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
		column53.setModel("CBL.INIT_DB_BAL");
		com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
		column54.setModel("CBL.INIT_CR_BAL");
		com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
		column55.setModel("CBR.RV_VAL");
		com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
		column56.setModel("CBR.DV_VAL");
		com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
		column57.setModel("CBR.RI_VAL");
		com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
		column58.setModel("CBR.RO_VAL");
		com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
		column59.setModel("CBR.SI_VAL");
		com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
		column60.setModel("CBR.SO_VAL");
		com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
		column61.setModel("CBR.FI_VAL");
		com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
		column62.setModel("CBR.FO_VAL");
		com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();
		column63.setModel("CBR.OI_VAL");
		com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();
		column64.setModel("CBR.OO_VAL");
		com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();
		column65.setModel("CBL.END_DB_BAL");
		com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();
		column66.setModel("CBL.END_CR_BAL");

		com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();
		// This column and the five after it are the ones applyRecordSets shows or hides together
		// with the fourth summary tab.
		column67.setModel("CBL.INIT_RVA_BAL");

		com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();
		column68.setModel("CBL.RVA_VAL");

		com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();
		column69.setModel("CBL.END_RVA_BAL");

		com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();
		column70.setModel("CBL.INIT_PYA_BAL");

		com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();
		column71.setModel("CBL.PYA_VAL");

		com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();
		column72.setModel("CBL.END_PYA_BAL");

		// The order here is the unit table's column order: hidden id, number, name, opening
		// balances, movements, closing balances, then the RVA and PYA columns.
		unitDataSet.setColumns(new com.borland.dx.dataset.Column[] { column50,
				column51, column52, column53, column54, column55, column56,
				column57, column58, column59, column60, column61, column62,
				column63, column64, column65, column66, column67, column68,
				column69, column70, column71, column72 });
		unitDataSet.open();

		// This dataset and the three code datasets below stay empty until applyRecordSets loads
		// them. Until then the pick-list description columns have nothing to look up.
		docTypeDataSet = new StorageDataSet();

		valFormDataSet = new StorageDataSet();

		caTxTypeDataSet = new StorageDataSet();

		caTxKindDataSet = new StorageDataSet();

		txDataSet = new StorageDataSet();
		// The filter listener is attached here. Toggling any of the four check boxes, or changing
		// the shield conditions, calls refilter, which runs it again.
		txDataSet.addRowFilterListener(new TxDataSetRowFilterListener());
		txDataSet.setEditable(false);
		com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();
		// The hidden id and code columns stay in the dataset. The double-click handler reads
		// DOC_UNIT_ID, DOC_NUM and DOC_TYPE, and the row filter reads CA_VAL_FORM.
		column81.setVisible(0);
		column81.setModel("CA_TX.UNIT_ID");
		com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();
		column82.setVisible(0);
		column82.setModel("CA_TX.CA_TX_ID");
		com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();
		column83.setModel("CA_TX.FSCL_DATE");
		com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();
		column84.setModel("CA_TX.TX_TIME");
		com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();
		column85.setVisible(0);
		column85.setModel("CA_TX.CA_ID");
		com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();
		column86.setVisible(0);
		column86.setModel("CA.CA_UNIT_ID");
		com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();
		column87.setModel("CA_UNIT.CA_UNIT_NUM");
		com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();
		column88.setModel("CA_UNIT.CA_UNIT_NAME");
		// The raw document-type code is hidden. The next column shows its description through a
		// pick list.
		com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();
		column89.setVisible(0);
		column89.setModel("CA_TX.DOC_TYPE");
		com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();
		// The pick list matches this row's DOC_TYPE to CODE in docTypeDataSet and fills the column
		// with that code's DESCRIPTION. The same pattern is used for the three other code columns
		// below.
		column90.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				docTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" },
				"DESCRIPTION", true));
		column90.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();
		column91.setVisible(0);
		column91.setModel("CA_TX.DOC_UNIT_ID");
		com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();
		column92.setModel("CA_TX.DOC_NUM");
		com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();
		column93.setVisible(0);
		column93.setModel("CA_TX.CA_TX_TYPE");
		com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();
		column94.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				caTxTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CA_TX_TYPE" },
				"DESCRIPTION", true));
		column94.setModel("SYS_CODE_DESC.CA_TX_TYPE_DESC");
		com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();
		column95.setVisible(0);
		column95.setModel("CA_TX.CA_TX_KIND");
		com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();
		column96.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				caTxKindDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CA_TX_KIND" },
				"DESCRIPTION", true));
		column96.setModel("SYS_CODE_DESC.CA_TX_KIND_DESC");
		com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();
		column97.setVisible(0);
		// This hidden code is what TxDataSetRowFilterListener compares with BL, PG, AC and FZ, so
		// it must stay in the dataset even though it is not shown.
		column97.setModel("CA_TX.CA_VAL_FORM");
		com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();
		column98.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				valFormDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CA_VAL_FORM" }, "DESCRIPTION", true));
		column98.setModel("SYS_CODE_DESC.CA_VAL_FORM_DESC");
		com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();
		column99.setVisible(0);
		column99.setModel("CA_TX.IS_MEMO");
		com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
		column100.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				isMemoDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_MEMO" },
				"DESCRIPTION", true));
		column100.setModel("SYS_CODE_DESC.IS_MEMO_DESC");
		com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
		column101.setModel("CA_TX.DB_VAL");
		com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
		column102.setModel("CA_TX.CR_VAL");
		com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();
		column104.setModel("CA_TX.REMARKS");
		// The dataset is read-only. Rows in txTable can be filtered and double-clicked but not
		// edited.
		txDataSet
				.setColumns(new com.borland.dx.dataset.Column[] { column81,
						column82, column83, column84, column85, column86,
						column87, column88, column89, column90, column91,
						column92, column93, column94, column95, column96,
						column97, column98, column99, column100, column101,
						column102, column104 });
		txDataSet.open();

		getContentPane().setLayout(new java.awt.BorderLayout());

		// Closing goes through the frame listener, so the background worker is stopped before the
		// frame is disposed.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// The listener runs the first load on open, stops the worker and disposes the frame on
		// closing, and disposes an enclosing window on closed.
		this.addInternalFrameListener(new ThisInternalFrameListener());

		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		// The title fills the OVERVIEW_OF caption pattern with the CA caption. The first open
		// passes it to the worker as the progress title.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"OVERVIEW_OF"), DataModel.getDefault().getCaption("CA")));

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text leaves the action's small icon and tooltip, so the tool bar shows icon
		// buttons. The same is done for the three buttons below.
		closeButton.setText("");

		toolBar.add(closeButton);
		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");

		toolBar.add(refreshButton);
		toolBar.addSeparator();

		printButton = new JButton();
		printButton.setAction(printAction);
		printButton.setText("");

		toolBar.add(printButton);

		printClbButton = new JButton();
		printClbButton.setAction(printClbAction);
		printClbButton.setText("");

		toolBar.add(printClbButton);
		// A border-layout filler between the print buttons and the monitored-book controls on the
		// tool bar.
		toolFiller = new JPanel();
		toolBar.add(toolFiller);
		toolFiller.setLayout(new BorderLayout(0, 0));

		mtrdAbLabel = new JLabel();
		toolBar.add(mtrdAbLabel);
		mtrdAbLabel.setText(DataModel.getDefault().getLabel("MTRD_AB"));

		mtrdAbCombo = new JComboBox();
		toolBar.add(mtrdAbCombo);
		// A prototype of 20 letters sets the combo's preferred width, so Swing does not measure
		// every book name to size it.
		mtrdAbCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 20));
		mtrdAbCombo.addItemListener(new MtrdAbComboItemListener());

		mtrdAbButton = new JButton();
		toolBar.add(mtrdAbButton);
		// The button shares the find icon with the unit search button. Its listener replaces the
		// combo selection with the chosen book.
		mtrdAbButton.addActionListener(new MtrdAbButtonActionListener());
		mtrdAbButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		centerPanel.add(contentPanel, BorderLayout.CENTER);
		contentPanel.add(northPanel, BorderLayout.NORTH);

		optionPanel = new JPanel();
		GridBagLayout optionPanelLayout = new GridBagLayout();
		// Column widths alternate 5-pixel gaps with content columns. Labels sit in columns 1, 4, 7
		// and 10, and inputs in 2, 5, 8 and 11, with a weight of 1.0 so the inputs share the extra
		// width.
		optionPanelLayout.rowHeights = new int[] { 0, 5 };
		optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		optionPanel.setLayout(optionPanelLayout);
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		northPanel.add(optionPanel, BorderLayout.NORTH);

		unitNumLabel = new JLabel();
		unitNumLabel.setText(DataModel.getDefault().getLabel(
				"CA_UNIT.CA_UNIT_NUM"));
		optionPanel.add(unitNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unitNumPanel = new JPanel();
		unitNumPanel.setLayout(new BorderLayout());
		optionPanel.add(unitNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// The field starts with a plain document. applyRecordSets later swaps in the upper-case
		// document.
		unitNumField = new JTextField();
		unitNumField.setColumns(10);
		unitNumPanel.add(unitNumField);
		unitNumSearchButton = new JButton();
		unitNumSearchButton
				.addActionListener(new CaUnitNumSearchButtonActionListener());
		unitNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
		unitNumSearchButton
				.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		unitNumPanel.add(unitNumSearchButton, BorderLayout.EAST);

		caTypeLabel = new JLabel();
		caTypeLabel.setText(DataModel.getDefault().getLabel("CA.CA_TYPE"));
		optionPanel.add(caTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		caTypeCombo = new JComboBox();
		// Eight letters set the combo's preferred width, smaller than the 20 used for the book
		// combo.
		caTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		optionPanel.add(caTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_PERD.FROM_DATE"));
		optionPanel.add(fromDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		fromDatePicker = new JDatePicker();
		optionPanel.add(fromDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.TO_DATE"));
		optionPanel.add(toDateLabel, new GridBagConstraints(10, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		toDatePicker = new JDatePicker();
		optionPanel.add(toDatePicker, new GridBagConstraints(11, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		mainTabbedPane = new JTabbedPane();

		contentPanel.add(mainTabbedPane, java.awt.BorderLayout.CENTER);

		unitPanel = new JPanel();
		unitPanel.setLayout(new BorderLayout());
		// The per-unit tab is added first, so it is the tab shown when the frame opens.
		mainTabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("GROUP_BY"), DataModel.getDefault().getCaption(
				"SYS_UNIT")), null, unitPanel, null);
		unitScrollPane = new TableScrollPane();
		unitPanel.add(unitScrollPane);
		unitTable = new JdbTable();
		unitTable.setName("unitTable");
		// Binding the table to unitDataSet lets the per-unit print read CA_UNIT_ID from the
		// dataset row that matches a selected table row.
		unitTable.setDataSet(unitDataSet);

		unitScrollPane.setViewportView(unitTable);
		// The table's size is set from its row height: 42 rows wide by 15 rows high.
		unitScrollPane.setPreferredSize(new java.awt.Dimension(unitTable
				.getRowHeight() * 42, unitTable.getRowHeight() * 15));

		txPanel = new JPanel();
		txPanel.setLayout(new BorderLayout());
		mainTabbedPane.addTab(MessageFormat.format(DataModel.getDefault()
				.getCaption("TX_LIST_OF"), DataModel.getDefault().getCaption(
				"TRANSACTION")), null, txPanel, null);
		txScrollPane = new TableScrollPane();

		txPanel.add(txScrollPane);
		txTable = new JdbTable();
		txTable.setName("txTable");
		// The mouse listener is attached before the data set is bound. It reads the dataset's
		// current row on a double click.
		txTable.addMouseListener(new TxTableMouseListener());

		txTable.setDataSet(txDataSet);

		txScrollPane.setViewportView(txTable);
		// Example: with a row height of 16 pixels, this asks for 672 by 160 pixels, ten rows
		// against the unit table's fifteen.
		txScrollPane.setPreferredSize(new java.awt.Dimension(txTable
				.getRowHeight() * 42, txTable.getRowHeight() * 10));

		txSouthPanel = new JPanel();
		txSouthPanel.setLayout(new BorderLayout());
		txPanel.add(txSouthPanel, java.awt.BorderLayout.SOUTH);

		shieldModePanel = new JPanel();
		shieldModePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SHIELD_MODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// The four check boxes sit left to right in a flow layout, west of the shield conditions
		// panel.
		shieldModePanel.setLayout(new FlowLayout());
		txSouthPanel.add(shieldModePanel, java.awt.BorderLayout.WEST);

		balanceCheckBox = new JCheckBox();
		// Each of the four boxes has its own listener class, and each one only calls refilter on
		// txDataSet.
		balanceCheckBox.addItemListener(new TxCaValFormBalanceCheckItemListener());
		// Balance and pending are ticked by default, so at first only those two confirmation modes
		// are shown.
		balanceCheckBox.setSelected(true);
		shieldModePanel.add(balanceCheckBox);

		pendingCheckBox = new JCheckBox();
		pendingCheckBox
				.addItemListener(new TxCaValFormPendingCheckItemListener());
		pendingCheckBox.setSelected(true);
		shieldModePanel.add(pendingCheckBox);

		accreditCheckBox = new JCheckBox();
		accreditCheckBox
				.addItemListener(new TxCaValFormAccreditCheckItemListener());
		// Accredit and freeze start unticked, so AC and FZ rows stay hidden until the user ticks
		// them.
		shieldModePanel.add(accreditCheckBox);

		freezeCheckBox = new JCheckBox();
		freezeCheckBox
				.addItemListener(new TxCaValFormFreezeCheckItemListener());
		shieldModePanel.add(freezeCheckBox);

		shieldFilterPanel = new DataSetFilterPanel();
		// This name is part of the key the constructor uses to load the saved shield conditions.
		// Renaming it makes the saved setup unreachable.
		shieldFilterPanel.setName("txShieldPanel");
		shieldFilterPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SHIELD_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		txSouthPanel.add(shieldFilterPanel, java.awt.BorderLayout.CENTER);

		summaryTabbedPane = new JTabbedPane();
		// The summary tabs sit south of the main tabs in contentPanel, below the option panel and
		// the tables.
		contentPanel.add(summaryTabbedPane, BorderLayout.SOUTH);

		summaryPanel1 = new JPanel();
		GridBagLayout summaryPanel1Layout = new GridBagLayout();
		// Row heights give field rows 1, 3, 5 and 7, with 5-pixel gaps between them. The filler in
		// row 8 takes the spare height.
		summaryPanel1Layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		summaryPanel1Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		summaryPanel1.setLayout(summaryPanel1Layout);
		summaryTabbedPane.addTab(
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_1_OF"), DataModel.getDefault().getCaption(
						"SUMMARY")), null, summaryPanel1, null);

		initDbLabel = new JLabel();
		// The label fills the INITIAL_VALUE pattern with the CA.DB_BAL caption. The other summary
		// labels combine INITIAL, CURRENT or END patterns with a balance caption in the same way.
		initDbLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_BAL")));
		summaryPanel1.add(initDbLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Read-only and bound to INIT_DB_BAL. Like every summary field, it shows balanceDataSet's
		// current row, which changes after each refresh and empties when the book changes.
		initDbField = new JdbTextField();
		initDbField.setEditable(false);
		initDbField.setColumns(8);
		initDbField.setDataSet(balanceDataSet);
		initDbField.setColumnName("INIT_DB_BAL");
		summaryPanel1.add(initDbField, new GridBagConstraints(2, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		curDbLabel = new JLabel();
		curDbLabel
				.setText(MessageFormat.format(DataModel.getDefault().getLabel(
						"CURRENT_VALUE"), DataModel.getDefault().getCaption(
						"CA.DB_BAL")));
		summaryPanel1.add(curDbLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		curDbField = new JdbTextField();
		curDbField.setEditable(false);
		curDbField.setColumns(8);
		curDbField.setDataSet(balanceDataSet);
		curDbField.setColumnName("CUR_DB_BAL");
		summaryPanel1.add(curDbField, new GridBagConstraints(5, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		endDbLabel = new JLabel();
		endDbLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_BAL")));
		summaryPanel1.add(endDbLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		endDbField = new JdbTextField();
		endDbField.setEditable(false);
		endDbField.setColumns(8);
		endDbField.setDataSet(balanceDataSet);
		endDbField.setColumnName("END_DB_BAL");
		summaryPanel1.add(endDbField, new GridBagConstraints(8, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		initCrLabel = new JLabel();
		initCrLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_BAL")));
		summaryPanel1.add(initCrLabel, new GridBagConstraints(10, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		initCrField = new JdbTextField();
		initCrField.setEditable(false);
		initCrField.setColumns(8);
		initCrField.setDataSet(balanceDataSet);
		initCrField.setColumnName("INIT_CR_BAL");
		summaryPanel1.add(initCrField, new GridBagConstraints(11, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		curCrLabel = new JLabel();
		curCrLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_BAL")));
		// The grid wraps after four label-field pairs. The current and end credit fields continue
		// on row 3, after the initial credit field ends row 1.
		summaryPanel1.add(curCrLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		curCrField = new JdbTextField();
		curCrField.setEditable(false);
		curCrField.setColumns(8);
		curCrField.setDataSet(balanceDataSet);
		curCrField.setColumnName("CUR_CR_BAL");
		summaryPanel1.add(curCrField, new GridBagConstraints(2, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		endCrLabel = new JLabel();
		endCrLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_BAL")));

		summaryPanel1.add(endCrLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		endCrField = new JdbTextField();
		endCrField.setEditable(false);
		endCrField.setColumns(8);
		endCrField.setDataSet(balanceDataSet);
		endCrField.setColumnName("END_CR_BAL");
		summaryPanel1.add(endCrField, new GridBagConstraints(5, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rvLabel1 = new JLabel();
		// The plain movement labels use a CBL.* label key, while the dataset column behind the
		// field comes from a CBR model.
		rvLabel1.setText(DataModel.getDefault().getLabel("CBL.RV_VAL"));
		summaryPanel1.add(rvLabel1, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rvField1 = new JdbTextField();
		rvField1.setEditable(false);
		rvField1.setColumns(8);
		rvField1.setDataSet(balanceDataSet);
		rvField1.setColumnName("RV_VAL");
		summaryPanel1.add(rvField1, new GridBagConstraints(8, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		dvLabel1 = new JLabel();
		dvLabel1.setText(DataModel.getDefault().getLabel("CBL.DV_VAL"));
		summaryPanel1.add(dvLabel1, new GridBagConstraints(10, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dvField1 = new JdbTextField();
		dvField1.setEditable(false);
		dvField1.setColumns(8);
		dvField1.setDataSet(balanceDataSet);
		dvField1.setColumnName("DV_VAL");
		summaryPanel1.add(dvField1, new GridBagConstraints(11, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		riLabel1 = new JLabel();
		riLabel1.setText(DataModel.getDefault().getLabel("CBL.RI_VAL"));
		summaryPanel1.add(riLabel1, new GridBagConstraints(1, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		riField1 = new JdbTextField();
		riField1.setEditable(false);
		riField1.setColumns(8);
		riField1.setDataSet(balanceDataSet);
		riField1.setColumnName("RI_VAL");
		summaryPanel1.add(riField1, new GridBagConstraints(2, 5, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		roLabel1 = new JLabel();
		roLabel1.setText(DataModel.getDefault().getLabel("CBL.RO_VAL"));
		summaryPanel1.add(roLabel1, new GridBagConstraints(4, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		roField1 = new JdbTextField();
		roField1.setEditable(false);
		roField1.setColumns(8);
		roField1.setDataSet(balanceDataSet);
		roField1.setColumnName("RO_VAL");
		summaryPanel1.add(roField1, new GridBagConstraints(5, 5, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		siValLabel = new JLabel();
		siValLabel.setText(DataModel.getDefault().getLabel("CBL.SI_VAL"));
		summaryPanel1.add(siValLabel, new GridBagConstraints(7, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		siValField = new JdbTextField();
		siValField.setEditable(false);
		siValField.setColumns(8);
		siValField.setDataSet(balanceDataSet);
		siValField.setColumnName("SI_VAL");
		summaryPanel1.add(siValField, new GridBagConstraints(8, 5, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		soValLabel = new JLabel();
		soValLabel.setText(DataModel.getDefault().getLabel("CBL.SO_VAL"));
		summaryPanel1.add(soValLabel, new GridBagConstraints(10, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		soValField = new JdbTextField();
		soValField.setEditable(false);
		soValField.setColumns(8);
		soValField.setDataSet(balanceDataSet);
		soValField.setColumnName("SO_VAL");
		summaryPanel1.add(soValField, new GridBagConstraints(11, 5, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fiValLabel = new JLabel();
		fiValLabel.setText(DataModel.getDefault().getLabel("CBL.FI_VAL"));
		summaryPanel1.add(fiValLabel, new GridBagConstraints(1, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		fiValField = new JdbTextField();
		fiValField.setEditable(false);
		fiValField.setColumns(8);
		fiValField.setDataSet(balanceDataSet);
		fiValField.setColumnName("FI_VAL");

		summaryPanel1.add(fiValField, new GridBagConstraints(2, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		foValLabel = new JLabel();
		foValLabel.setText(DataModel.getDefault().getLabel("CBL.FO_VAL"));
		summaryPanel1.add(foValLabel, new GridBagConstraints(4, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		foValField = new JdbTextField();
		foValField.setEditable(false);
		foValField.setColumns(8);
		foValField.setDataSet(balanceDataSet);
		foValField.setColumnName("FO_VAL");
		summaryPanel1.add(foValField, new GridBagConstraints(5, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		oiValLabel = new JLabel();
		oiValLabel.setText(DataModel.getDefault().getLabel("CBL.OI_VAL"));
		summaryPanel1.add(oiValLabel, new GridBagConstraints(7, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oiValField = new JdbTextField();
		oiValField.setEditable(false);
		oiValField.setColumns(8);
		oiValField.setDataSet(balanceDataSet);
		oiValField.setColumnName("OI_VAL");
		summaryPanel1.add(oiValField, new GridBagConstraints(8, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ooValLabel = new JLabel();
		ooValLabel.setText(DataModel.getDefault().getLabel("CBL.OO_VAL"));
		summaryPanel1.add(ooValLabel, new GridBagConstraints(10, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ooValField = new JdbTextField();
		ooValField.setEditable(false);
		ooValField.setColumns(8);
		ooValField.setDataSet(balanceDataSet);
		ooValField.setColumnName("OO_VAL");
		summaryPanel1.add(ooValField, new GridBagConstraints(11, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// The filler spans all eleven content columns with a weight of 1.0 both ways. It takes the
		// extra space and keeps the fields packed at the top.
		summaryFiller1 = new JPanel();
		summaryPanel1.add(summaryFiller1, new GridBagConstraints(1, 8, 11, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		summaryPanel2 = new JPanel();
		GridBagLayout summaryPanel2Layout = new GridBagLayout();
		summaryPanel2Layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		summaryPanel2Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		summaryPanel2.setLayout(summaryPanel2Layout);
		summaryTabbedPane.addTab(
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_2_OF"), DataModel.getDefault().getCaption(
						"SUMMARY")), null, summaryPanel2, null);


		// The second tab lists debit, then credit, for the ACC and FRZ balances. Each row shows
		// the initial, current and end values and the movement value.
		dbAccInitLabel = new JLabel();
		dbAccInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_ACC_BAL")));
		summaryPanel2.add(dbAccInitLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbAccInitField = new JdbTextField();
		dbAccInitField.setEditable(false);
		dbAccInitField.setColumns(8);
		dbAccInitField.setDataSet(balanceDataSet);
		dbAccInitField.setColumnName("INIT_DB_ACC_BAL");
		summaryPanel2.add(dbAccInitField, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbAccCurLabel = new JLabel();
		dbAccCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_ACC_BAL")));
		summaryPanel2.add(dbAccCurLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbAccCurField = new JdbTextField();
		dbAccCurField.setEditable(false);
		dbAccCurField.setColumns(8);
		dbAccCurField.setDataSet(balanceDataSet);
		dbAccCurField.setColumnName("CUR_DB_ACC_BAL");
		summaryPanel2.add(dbAccCurField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbAccEndLabel = new JLabel();
		dbAccEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_ACC_BAL")));
		summaryPanel2.add(dbAccEndLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbAccEndField = new JdbTextField();
		dbAccEndField.setEditable(false);
		dbAccEndField.setColumns(8);
		dbAccEndField.setDataSet(balanceDataSet);
		dbAccEndField.setColumnName("END_DB_ACC_BAL");
		summaryPanel2.add(dbAccEndField, new GridBagConstraints(8, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		dbAccValLabel = new JLabel();
		dbAccValLabel.setText(DataModel.getDefault()
				.getLabel("CBL.DB_ACC_VAL"));

		summaryPanel2.add(dbAccValLabel, new GridBagConstraints(10, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbAccValField = new JdbTextField();
		dbAccValField.setEditable(false);
		dbAccValField.setColumns(8);
		dbAccValField.setDataSet(balanceDataSet);
		dbAccValField.setColumnName("DB_ACC_VAL");
		summaryPanel2.add(dbAccValField, new GridBagConstraints(11, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbFrzInitLabel = new JLabel();
		dbFrzInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_FRZ_BAL")));
		summaryPanel2.add(dbFrzInitLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbFrzInitField = new JdbTextField();
		dbFrzInitField.setEditable(false);
		dbFrzInitField.setColumns(8);
		dbFrzInitField.setDataSet(balanceDataSet);
		dbFrzInitField.setColumnName("INIT_DB_FRZ_BAL");
		summaryPanel2.add(dbFrzInitField, new GridBagConstraints(2, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbFrzCurLabel = new JLabel();
		dbFrzCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_FRZ_BAL")));
		summaryPanel2.add(dbFrzCurLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbFrzCurField = new JdbTextField();
		dbFrzCurField.setEditable(false);
		dbFrzCurField.setColumns(8);
		dbFrzCurField.setDataSet(balanceDataSet);
		dbFrzCurField.setColumnName("CUR_DB_FRZ_BAL");
		summaryPanel2.add(dbFrzCurField, new GridBagConstraints(5, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbFrzEndLabel = new JLabel();
		dbFrzEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_FRZ_BAL")));
		summaryPanel2.add(dbFrzEndLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbFrzEndField = new JdbTextField();
		dbFrzEndField.setEditable(false);
		dbFrzEndField.setColumns(8);
		dbFrzEndField.setDataSet(balanceDataSet);
		dbFrzEndField.setColumnName("END_DB_FRZ_BAL");
		summaryPanel2.add(dbFrzEndField, new GridBagConstraints(8, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbFrzValLabel = new JLabel();
		dbFrzValLabel.setText(DataModel.getDefault().getLabel("CBL.DB_FRZ_VAL"));
		summaryPanel2.add(dbFrzValLabel, new GridBagConstraints(10, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbFrzValField = new JdbTextField();
		dbFrzValField.setEditable(false);
		dbFrzValField.setColumns(8);
		dbFrzValField.setDataSet(balanceDataSet);
		dbFrzValField.setColumnName("DB_FRZ_VAL");
		summaryPanel2.add(dbFrzValField, new GridBagConstraints(11, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crAccInitLabel = new JLabel();
		crAccInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_ACC_BAL")));
		summaryPanel2.add(crAccInitLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crAccInitField = new JdbTextField();
		crAccInitField.setEditable(false);
		crAccInitField.setColumns(8);
		crAccInitField.setDataSet(balanceDataSet);
		crAccInitField.setColumnName("INIT_CR_ACC_BAL");
		summaryPanel2.add(crAccInitField, new GridBagConstraints(2, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crAccCurLabel = new JLabel();
		crAccCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_ACC_BAL")));
		summaryPanel2.add(crAccCurLabel, new GridBagConstraints(4, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crAccCurField = new JdbTextField();
		crAccCurField.setEditable(false);
		crAccCurField.setColumns(8);
		crAccCurField.setDataSet(balanceDataSet);
		crAccCurField.setColumnName("CUR_CR_ACC_BAL");
		summaryPanel2.add(crAccCurField, new GridBagConstraints(5, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


		crAccEndLabel = new JLabel();
		crAccEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_ACC_BAL")));
		summaryPanel2.add(crAccEndLabel, new GridBagConstraints(7, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crAccEndField = new JdbTextField();
		crAccEndField.setEditable(false);
		crAccEndField.setColumns(8);
		crAccEndField.setDataSet(balanceDataSet);
		crAccEndField.setColumnName("END_CR_ACC_BAL");
		summaryPanel2.add(crAccEndField, new GridBagConstraints(8, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


		crAccValLabel = new JLabel();
		crAccValLabel.setText(DataModel.getDefault().getLabel("CBL.CR_ACC_VAL"));
		summaryPanel2.add(crAccValLabel, new GridBagConstraints(10, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crAccValField = new JdbTextField();
		crAccValField.setEditable(false);
		crAccValField.setColumns(8);
		crAccValField.setDataSet(balanceDataSet);
		crAccValField.setColumnName("CR_ACC_VAL");
		summaryPanel2.add(crAccValField, new GridBagConstraints(11, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		crFrzInitLabel = new JLabel();
		crFrzInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_FRZ_BAL")));
		summaryPanel2.add(crFrzInitLabel, new GridBagConstraints(1, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crFrzInitField = new JdbTextField();
		crFrzInitField.setEditable(false);
		crFrzInitField.setColumns(8);
		crFrzInitField.setDataSet(balanceDataSet);
		crFrzInitField.setColumnName("INIT_CR_FRZ_BAL");
		summaryPanel2.add(crFrzInitField, new GridBagConstraints(2, 7, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crFrzCurLabel = new JLabel();
		crFrzCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_FRZ_BAL")));
		summaryPanel2.add(crFrzCurLabel, new GridBagConstraints(4, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crFrzCurField = new JdbTextField();
		crFrzCurField.setEditable(false);
		crFrzCurField.setColumns(8);
		crFrzCurField.setDataSet(balanceDataSet);
		crFrzCurField.setColumnName("CUR_CR_FRZ_BAL");
		summaryPanel2.add(crFrzCurField, new GridBagConstraints(5, 7, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crFrzEndLabel = new JLabel();
		crFrzEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_FRZ_BAL")));
		summaryPanel2.add(crFrzEndLabel, new GridBagConstraints(7, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crFrzEndField = new JdbTextField();
		crFrzEndField.setEditable(false);
		crFrzEndField.setColumns(8);
		crFrzEndField.setDataSet(balanceDataSet);
		crFrzEndField.setColumnName("END_CR_FRZ_BAL");
		summaryPanel2.add(crFrzEndField, new GridBagConstraints(8, 7, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		crFrzValLabel = new JLabel();
		crFrzValLabel.setText(DataModel.getDefault().getLabel("CBL.CR_FRZ_VAL"));
		summaryPanel2.add(crFrzValLabel, new GridBagConstraints(10, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crFrzValField = new JdbTextField();
		crFrzValField.setEditable(false);
		crFrzValField.setColumns(8);
		crFrzValField.setDataSet(balanceDataSet);
		crFrzValField.setColumnName("CR_FRZ_VAL");
		summaryPanel2.add(crFrzValField, new GridBagConstraints(11, 7, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		summaryFiller2 = new JPanel();
		summaryPanel2.add(summaryFiller2, new GridBagConstraints(1, 8, 11, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// The third tab has only two field rows, debit memo and credit memo, so the row heights
		// stop at the filler row 4.
		summaryPanel3 = new JPanel();
		GridBagLayout summaryPanel3Layout = new GridBagLayout();
		summaryPanel3Layout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		summaryPanel3Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		summaryPanel3.setLayout(summaryPanel3Layout);
		summaryTabbedPane.addTab(
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_3_OF"), DataModel.getDefault().getCaption(
						"SUMMARY")), null, summaryPanel3, null);

		dbMemoInitLabel = new JLabel();
		dbMemoInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_MEMO_BAL")));
		summaryPanel3.add(dbMemoInitLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbMemoInitField = new JdbTextField();
		dbMemoInitField.setEditable(false);
		dbMemoInitField.setColumns(8);
		dbMemoInitField.setDataSet(balanceDataSet);
		dbMemoInitField.setColumnName("INIT_DB_MEMO_BAL");
		summaryPanel3.add(dbMemoInitField, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbMemoCurLabel = new JLabel();
		dbMemoCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_MEMO_BAL")));
		summaryPanel3.add(dbMemoCurLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbMemoCurField = new JdbTextField();
		dbMemoCurField.setEditable(false);
		dbMemoCurField.setColumns(8);
		dbMemoCurField.setDataSet(balanceDataSet);
		dbMemoCurField.setColumnName("CUR_DB_MEMO_BAL");
		summaryPanel3.add(dbMemoCurField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbMemoEndLabel = new JLabel();
		dbMemoEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.DB_MEMO_BAL")));
		summaryPanel3.add(dbMemoEndLabel, new GridBagConstraints(7, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbMemoEndField = new JdbTextField();
		dbMemoEndField.setEditable(false);
		dbMemoEndField.setColumns(8);
		dbMemoEndField.setDataSet(balanceDataSet);
		dbMemoEndField.setColumnName("END_DB_MEMO_BAL");
		summaryPanel3.add(dbMemoEndField, new GridBagConstraints(8, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dbMemoValLabel = new JLabel();
		dbMemoValLabel.setText(DataModel.getDefault().getLabel("CBL.DB_MEMO_VAL"));
		summaryPanel3.add(dbMemoValLabel, new GridBagConstraints(10, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dbMemoValField = new JdbTextField();
		dbMemoValField.setEditable(false);
		dbMemoValField.setColumns(8);
		dbMemoValField.setDataSet(balanceDataSet);
		dbMemoValField.setColumnName("DB_MEMO_VAL");
		summaryPanel3.add(dbMemoValField, new GridBagConstraints(11, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crMemoInitLabel = new JLabel();
		crMemoInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_MEMO_BAL")));
		summaryPanel3.add(crMemoInitLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crMemoInitField = new JdbTextField();
		crMemoInitField.setEditable(false);
		crMemoInitField.setColumns(8);
		crMemoInitField.setDataSet(balanceDataSet);
		crMemoInitField.setColumnName("INIT_CR_MEMO_BAL");
		summaryPanel3.add(crMemoInitField, new GridBagConstraints(2, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crMemoCurLabel = new JLabel();
		crMemoCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_MEMO_BAL")));
		summaryPanel3.add(crMemoCurLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crMemoCurField = new JdbTextField();
		crMemoCurField.setEditable(false);
		crMemoCurField.setColumns(8);
		crMemoCurField.setDataSet(balanceDataSet);
		crMemoCurField.setColumnName("CUR_CR_MEMO_BAL");
		summaryPanel3.add(crMemoCurField, new GridBagConstraints(5, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crMemoEndLabel = new JLabel();
		crMemoEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.CR_MEMO_BAL")));
		summaryPanel3.add(crMemoEndLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crMemoEndField = new JdbTextField();
		crMemoEndField.setEditable(false);
		crMemoEndField.setColumns(8);
		crMemoEndField.setDataSet(balanceDataSet);
		crMemoEndField.setColumnName("END_CR_MEMO_BAL");
		summaryPanel3.add(crMemoEndField, new GridBagConstraints(8, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		crMemoValLabel = new JLabel();
		crMemoValLabel.setText(DataModel.getDefault().getLabel("CBL.CR_MEMO_VAL"));
		summaryPanel3.add(crMemoValLabel, new GridBagConstraints(10, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		crMemoValField = new JdbTextField();
		crMemoValField.setEditable(false);
		crMemoValField.setColumns(8);
		crMemoValField.setDataSet(balanceDataSet);
		crMemoValField.setColumnName("CR_MEMO_VAL");
		summaryPanel3.add(crMemoValField, new GridBagConstraints(11, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		summaryFiller3 = new JPanel();
		summaryPanel3.add(summaryFiller3, new GridBagConstraints(1, 4, 11, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// The fourth tab is always built here, with its fields bound. applyRecordSets removes it
		// afterwards when the deferred accounting setting is off.
		summaryPanel4 = new JPanel();
		GridBagLayout summaryPanel4Layout = new GridBagLayout();
		summaryPanel4Layout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		summaryPanel4Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		summaryPanel4.setLayout(summaryPanel4Layout);
		summaryTabbedPane.addTab(
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_4_OF"), DataModel.getDefault().getCaption(
						"SUMMARY")), null, summaryPanel4, null);

		rvaInitLabel = new JLabel();
		rvaInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.RVA_BAL")));
		summaryPanel4.add(rvaInitLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rvaInitField = new JdbTextField();
		rvaInitField.setEditable(false);
		rvaInitField.setColumns(8);
		rvaInitField.setDataSet(balanceDataSet);
		rvaInitField.setColumnName("INIT_RVA_BAL");
		summaryPanel4.add(rvaInitField, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rvaCurLabel = new JLabel();
		rvaCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.RVA_BAL")));
		summaryPanel4.add(rvaCurLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rvaCurField = new JdbTextField();
		rvaCurField.setEditable(false);
		rvaCurField.setColumns(8);
		rvaCurField.setDataSet(balanceDataSet);
		rvaCurField.setColumnName("CUR_RVA_BAL");
		summaryPanel4.add(rvaCurField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rvaEndLabel = new JLabel();
		rvaEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.RVA_BAL")));
		summaryPanel4.add(rvaEndLabel, new GridBagConstraints(7, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rvaEndField = new JdbTextField();
		rvaEndField.setEditable(false);
		rvaEndField.setColumns(8);
		rvaEndField.setDataSet(balanceDataSet);
		rvaEndField.setColumnName("END_RVA_BAL");
		summaryPanel4.add(rvaEndField, new GridBagConstraints(8, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rvaValLabel = new JLabel();
		rvaValLabel.setText(DataModel.getDefault().getLabel("CBL.RVA_VAL"));
		summaryPanel4.add(rvaValLabel, new GridBagConstraints(10, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rvaValField = new JdbTextField();
		rvaValField.setEditable(false);
		rvaValField.setColumns(8);
		rvaValField.setDataSet(balanceDataSet);
		rvaValField.setColumnName("RVA_VAL");
		summaryPanel4.add(rvaValField, new GridBagConstraints(11, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		pyaInitLabel = new JLabel();
		pyaInitLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("INITIAL_VALUE"), DataModel.getDefault().getCaption(
				"CA.PYA_BAL")));
		summaryPanel4.add(pyaInitLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		pyaInitField = new JdbTextField();
		pyaInitField.setEditable(false);
		pyaInitField.setColumns(8);
		pyaInitField.setDataSet(balanceDataSet);
		pyaInitField.setColumnName("INIT_PYA_BAL");
		summaryPanel4.add(pyaInitField, new GridBagConstraints(2, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		pyaCurLabel = new JLabel();
		pyaCurLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("CURRENT_VALUE"), DataModel.getDefault().getCaption(
				"CA.PYA_BAL")));
		summaryPanel4.add(pyaCurLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		pyaCurField = new JdbTextField();
		pyaCurField.setEditable(false);
		pyaCurField.setColumns(8);
		pyaCurField.setDataSet(balanceDataSet);
		pyaCurField.setColumnName("CUR_PYA_BAL");
		summaryPanel4.add(pyaCurField, new GridBagConstraints(5, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		pyaEndLabel = new JLabel();
		pyaEndLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("END_VALUE"), DataModel.getDefault().getCaption(
				"CA.PYA_BAL")));
		summaryPanel4.add(pyaEndLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		pyaEndField = new JdbTextField();
		pyaEndField.setEditable(false);
		pyaEndField.setColumns(8);
		pyaEndField.setDataSet(balanceDataSet);
		pyaEndField.setColumnName("END_PYA_BAL");
		summaryPanel4.add(pyaEndField, new GridBagConstraints(8, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		pyaValLabel = new JLabel();
		pyaValLabel.setText(DataModel.getDefault().getLabel("CBL.PYA_VAL"));
		summaryPanel4.add(pyaValLabel, new GridBagConstraints(10, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		pyaValField = new JdbTextField();
		pyaValField.setEditable(false);
		pyaValField.setColumns(8);
		pyaValField.setDataSet(balanceDataSet);
		pyaValField.setColumnName("PYA_VAL");
		summaryPanel4.add(pyaValField, new GridBagConstraints(11, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		summaryFiller4 = new JPanel();
		summaryPanel4.add(summaryFiller4, new GridBagConstraints(1, 4, 11, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Empty here. The first open passes it to the worker as the place to show progress.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

	}

	/**
	 * Its click goes through doDefaultCloseAction. With DO_NOTHING_ON_CLOSE set, that only fires
	 * the closing event, and the listener then interrupts the worker and disposes the frame.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			doDefaultCloseAction();
		}
	}

	private class PrintAction extends AbstractAction {

		/**
		 * Set once by applyRecordSets to the action that Report.buildReportAction returns.
		 */
		private ActionListener delegate = null;

		PrintAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/print.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PRINT"));
		}

		/**
		 * Forwards the event to the delegate. A click before the first open has finished is
		 * ignored.
		 */
		public void actionPerformed(ActionEvent event) {

			if (delegate != null)
				delegate.actionPerformed(event);
		}
	}

	private class PrintClbAction extends AbstractAction {

		/**
		 * Set by applyRecordSets only when a CBL list file was found. Otherwise it stays null.
		 */
		private ActionListener delegate = null;

		PrintClbAction() {
			// The caption joins the PRINT and CBL captions with no separator between them.
			super(DataModel.getDefault().getCaption("PRINT").concat(
					DataModel.getDefault().getCaption("CBL")), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/print.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PRINT").concat(DataModel.getDefault().getCaption("CBL")));
		}

		public void actionPerformed(ActionEvent event) {

			if (delegate != null)
				delegate.actionPerformed(event);
		}
	}

	/**
	 * 报表查询
	 */
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		/**
		 * Checks both dates on the calling thread, then runs the remote query on the shared
		 * worker. The three result sets are loaded in the hook.
		 */
		public void actionPerformed(ActionEvent e) {

			// Both dates are required before anything is sent to the server.
			if (fromDatePicker.getDate() == null) {
				JOptionPane.showMessageDialog(CurrentAccountReportFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("FROM_DATE")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (toDatePicker.getDate() == null) {
				JOptionPane.showMessageDialog(CurrentAccountReportFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("TO_DATE")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Replaces any worker left over from the first open or a print. Its parameters are
			// read inside work, when the worker runs.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {

					Object result = null;
					HashMap<String, Object> parameter = new HashMap<String, Object>();

					final Date fromDate = fromDatePicker.getDate();
					final Date toDate = toDatePicker.getDate();
					parameter.put("FROM_DATE", fromDate);
					parameter.put("TO_DATE", toDate);

					// The unit-number text is sent trimmed. It may hold several numbers joined by
					// ";", as filled in by the unit search.
					parameter.put("CA_UNIT_NUM", unitNumField.getText().trim());

					// Stays empty when nothing is selected or when the blank first entry is
					// chosen. The server receives "" in both cases.
					String caType = "";
					if (caTypeCombo.getSelectedItem() != null)
						caType = ((CodeValue) caTypeCombo.getSelectedItem()).code
								.toString();

					final VariantHolder message = new VariantHolder();
					VariantHolder vh = new VariantHolder();
					// The three result sets are, in order: the balance summary, the per-unit rows
					// and the transaction rows. The hook loads them in the same order.
					vh.value = new RecordSet[3];
					((RecordSet[]) vh.value)[0] = new TransientRecordSet();
					((RecordSet[]) vh.value)[1] = new TransientRecordSet();
					((RecordSet[]) vh.value)[2] = new TransientRecordSet();

					// A new stub is made on every refresh from the default consumer's session.
					CurrentAccountReport proxy = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CurrentAccountReport.class);

					// When a monitored book is chosen, the report is run against that book.
					// Otherwise the ordinary report is run.
					if (mtrdAbCombo.getSelectedItem() != null
							&& ((CodeValue) mtrdAbCombo.getSelectedItem()).code != null) {

						if (!proxy
								.reportMonitored(
										(BigDecimal) ((CodeValue) mtrdAbCombo
												.getSelectedItem()).code,
										caType, parameter, vh, message)) {
							throw new RemoteException((String) message.value);

						}
					} else if (!proxy.report(caType, parameter, vh,
							message)) {
						throw new RemoteException((String) message.value);

					}
					// Returns the array the server filled. The hook casts it back to RecordSet[]
					// and reads indexes 0, 1 and 2.
					return vh.value;
				}
			});
			wireWorker
					.setHook(new WireWorker.Hook() {
						// Runs after the worker finishes. The result is a RecordSet[3], or null,
						// in which case the hook changes nothing.
						public void hook(Object result) {
							// The hook is removed first, so a later start of the shared worker,
							// such as printing, does not reload these datasets.
							wireWorker.setHook(null);

							// A null result leaves the datasets that were loaded before unchanged.
							if (result != null) {

								// All three datasets are emptied before loading, so rows from an
								// earlier query do not stay.
								balanceDataSet.empty();
								unitDataSet.empty();
								txDataSet.empty();

								DataSetHelper
										.loadFromRecordSet(balanceDataSet,
												((RecordSet[]) result)[0]);
								DataSetHelper
										.loadFromRecordSet(unitDataSet,
												((RecordSet[]) result)[1]);
								DataSetHelper.loadFromRecordSet(txDataSet,
										((RecordSet[]) result)[2]);
								// Moves both cursors to their first rows, so the bound summary and
								// table views start at the top. The per-unit print later moves
								// unitDataSet itself.
								txDataSet.first();
								unitDataSet.first();
							}

						}
					});
			// Starts the query. The tool bar and center panel attached at first open are the
			// components the worker disables while it runs.
			wireWorker.start();

		}
	}

	/**
	 * Ties the shared worker to the frame's life. The first open loads the code tables, closing
	 * stops the worker and disposes the frame, and closed disposes an enclosing window.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		/**
		 * Runs on every open event but returns at once after the first load has been applied.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			// The code tables are loaded only on the first open.
			if (!firstOpen)
				return;

			// Shows progress in southPanel while the tool bar and the center panel are disabled.
			// The 3 is passed as given.
			wireWorker.attachDesktop(getTitle(), 3, southPanel,
					new Component[] { toolBar, centerPanel });

			// Both steps run off the event thread in one job. Their results reach the hook through
			// the return value and the permitted field.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {

					Object result = loadRecordSets();
					// The permission is checked after the record sets are loaded, in the same
					// background run.
					checkPermission();
					return result;
				}
			});

			// Runs once, after the load-and-check job.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					// Cleared before the permission test, so the load is not tried again even when
					// access is refused.
					firstOpen = false;

					if (!permitted) {
						// A refused user gets the frame closed, and the code tables are never
						// applied.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}

					// Reached only for a permitted user, after the background load has finished,
					// which applyRecordSets requires.
					applyRecordSets(result);
				}
			});

			wireWorker.start();

		}

		/**
		 * The closing event comes from the close button, the frame's own close control, or a
		 * refused permission. Each path stops the worker before dispose.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			// Stops any running background work before the frame is disposed.
			wireWorker.interrupt();
			dispose();
		}

		/**
		 * toolBar is used to find the top-level window, since it is one of this frame's own
		 * components.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			// If this frame was placed in a separate window, that window is disposed too.
			Container parent = toolBar.getTopLevelAncestor();
			if (parent instanceof Window)
				((Window) parent).dispose();
		}
	}

	/**
	 * 往来账明细确认方式过虑监听
	 */
	private class TxDataSetRowFilterListener implements RowFilterListener {
		/**
		 * txDataSet calls this for each row it filters. The four check boxes and the shield panel
		 * call refilter to run it again.
		 */
		public void filterRow(ReadRow row, RowFilterResponse response) {

			// Reads the code of the row's confirmation mode; the four shield check boxes decide
			// which modes stay visible.
			String formcode = row.getString("CA_VAL_FORM");

			// A row stays only if its mode is one of BL, PG, AC or FZ with that box ticked, and it
			// also matches the shield conditions panel. A row with any other mode code is always
			// hidden. Example: with only the balance and pending boxes ticked, which is how the
			// frame starts, a row whose mode is FZ is hidden whatever the shield conditions say.
			if (((balanceCheckBox.isSelected() && formcode.equals("BL"))
					|| (pendingCheckBox.isSelected() && formcode.equals("PG"))
					|| (accreditCheckBox.isSelected() && formcode
							.equals("AC")) || (freezeCheckBox.isSelected() && formcode
					.equals("FZ")))
					&& shieldFilterPanel.match(row)) {
				// The row is added only when both conditions hold. Example: a BL row with the
				// balance box ticked that fails a shield condition is still ignored.
				response.add();
			} else
				response.ignore();
		}
	}

	/**
	 * 往来账明细双击监听
	 */
	private class TxTableMouseListener extends MouseAdapter {
		/**
		 * A single click does nothing. From the second click on, the current transaction row is
		 * opened, and nothing happens on an empty or fully filtered table.
		 */
		public void mouseClicked(MouseEvent e) {

			// A double click opens the source document of the current transaction row. The key is
			// the document unit id plus the document number.
			if (e.getClickCount() >= 2 && txDataSet.getRowCount() > 0) {

				Object[] docKey = new Object[] {
						txDataSet.getBigDecimal("DOC_UNIT_ID"),
						txDataSet.getString("DOC_NUM") };

				// The hidden DOC_TYPE code is passed as given to DocHelper together with the
				// two-part key.
				String docType = txDataSet.getString("DOC_TYPE");

				DocHelper
						.showByKey(CurrentAccountReportFrame.this, docType, docKey);
			}
		}
	}

	/**
	 * 确认方式：余额
	 */
	private class TxCaValFormBalanceCheckItemListener implements ItemListener {
		/**
		 * Any change, ticking or unticking, reruns the row filter on txDataSet. BL rows then
		 * appear or disappear.
		 */
		public void itemStateChanged(ItemEvent e) {

			txDataSet.refilter();
		}
	}

	/**
	 * 确认方式：暂挂
	 */
	private class TxCaValFormPendingCheckItemListener implements ItemListener {
		/**
		 * A change reruns the filter, so PG rows follow this box's new state.
		 */
		public void itemStateChanged(ItemEvent e) {

			txDataSet.refilter();
		}
	}

	/**
	 * 确认方式：授信
	 */
	private class TxCaValFormAccreditCheckItemListener implements ItemListener {
		/**
		 * A change reruns the filter, so AC rows follow this box's new state.
		 */
		public void itemStateChanged(ItemEvent e) {

			txDataSet.refilter();
		}
	}

	/**
	 * 确认方式：冻结
	 */
	private class TxCaValFormFreezeCheckItemListener implements ItemListener {
		/**
		 * A change reruns the filter, so FZ rows follow this box's new state.
		 */
		public void itemStateChanged(ItemEvent e) {

			txDataSet.refilter();
		}
	}

	/**
	 * 单位查询
	 */
	private class CaUnitNumSearchButtonActionListener implements ActionListener {

		/**
		 * Opens the unit selection dialog and writes the chosen unit numbers into the unit-number
		 * field, where the next refresh sends them.
		 */
		public void actionPerformed(ActionEvent e) {

			RecordSet selected;
			BigDecimal ownerId;
			// Units are searched under the chosen monitored book, or under the user's own owner id
			// when no book is chosen.
			if (mtrdAbCombo.getSelectedItem() != null
					&& ((CodeValue) mtrdAbCombo.getSelectedItem()).code != null)
				ownerId = (BigDecimal) ((CodeValue) mtrdAbCombo
						.getSelectedItem()).code;
			else
				ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
						"OWNER_ID");

			// Multiple selection is allowed. The "PT" code and the other arguments are passed as
			// given. A null result leaves the field's text as it was.
			if ((selected = SysOwnerUnitSelectDialog.select(
					CurrentAccountReportFrame.this, ownerId, "PT", null, true,
					true, "CURRENT_ACCOUNT_REPORT")) != null) {
				String unitNum = "";
				// The selected unit numbers are joined with ";", in the form the refresh query
				// sends as CA_UNIT_NUM.
				for (int i = 0; i < selected.recordCount(); i++) {
					// Example: units A01 and B02 give "A01;B02". A single unit gives its number
					// with no separator.
					if (i == 0)
						unitNum = selected.getRecord(i).getField("UNIT_NUM")
								.getString();
					else
						unitNum = unitNum
								+ ";"
								+ selected.getRecord(i).getField("UNIT_NUM")
										.getString();
				}
				// Replaces, rather than adds to, any text the user typed before.
				unitNumField.setText(unitNum);
			}
		}
	}

	/**
	 * 所监控帐套选择
	 */
	private class MtrdAbButtonActionListener implements ActionListener {

		/**
		 * A new selection frame is created on each click. The chosen book is matched against the
		 * combo items by unit id.
		 */
		public void actionPerformed(ActionEvent e) {

			RecordSet selected;
			if ((selected = (new MonitoredAccountBookFrame()).select(
					CurrentAccountReportFrame.this, null, false)) != null) {

				// Only the first selected record is used.
				BigDecimal unitId = selected.getRecord(0).getField("UNIT_ID")
						.getNumber();
				// If the chosen book is not in the combo, or the dialog is cancelled, the
				// selection falls back to index 0, which means no book.
				int row = 0;
				// Item 0 is skipped by the null check. compareTo matches BigDecimal values of
				// different scale, so 5 and 5.0 count as the same book.
				for (int i = 0; i < mtrdAbCombo.getItemCount(); i++)
					if (((CodeValue) mtrdAbCombo.getItemAt(i)).code != null
							&& ((BigDecimal) ((CodeValue) mtrdAbCombo
									.getItemAt(i)).code).compareTo(unitId) == 0) {
						row = i;
						break;
					}
				// A different index fires MtrdAbComboItemListener, which clears the results and
				// the unit filter. Choosing the book already selected fires no change.
				mtrdAbCombo.setSelectedIndex(row);
			} else {
				// A null result from the selection frame drops back to the ordinary report.
				mtrdAbCombo.setSelectedIndex(0);
			}
		}
	}

	private class MtrdAbComboItemListener implements ItemListener {

		/**
		 * JComboBox fires an event for the item deselected and another for the item selected, so
		 * this runs twice on each change. Emptying twice has the same effect as once.
		 */
		public void itemStateChanged(ItemEvent e) {
			
			// Changing the monitored book clears the unit filter and every result, since they
			// belonged to the book chosen before.
			unitNumField.setText("");
			// The bound summary fields and both tables then show no rows until the next refresh.
			balanceDataSet.empty();
			unitDataSet.empty();
			txDataSet.empty();
		}
	}
}
