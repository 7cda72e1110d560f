/*
 * Provides a master-detail editing window for repair settle documents: each master row carries
 * inclusion flags, workflow progress and audit fields, and each detail row names a repair order
 * number. Startup fetches code tables and parameters in prepareData, and prepared then loads that
 * returned array into the pick-list data sets behind the combo boxes. Row status methods read
 * PROGRESS, SUSPENDED and CANCELLED from the master data set to decide which edits and which of
 * the eight workflow actions are enabled. A workflow action goes through runAction, which calls
 * the matching RepairSettleOrder method over RMI for one or several selected rows and reloads each
 * returned entity in its hook. Repair order numbers reach the detail through a picker dialog,
 * typing checked against the server, or the assist input panel.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocNumberInputListener;
import com.jalratro.crosslink.assistant.client.DocNumberInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.crosslink.retail.repair.intf.RepairSettleOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Builds on MasterDetailFrame, whose masterDataSet, detailDataSet, list and detail tables, panes,
 * menus and worker are used throughout without being declared here.
 */
public class RepairSettleOrderFrame extends MasterDetailFrame {
	
	/**
	 * Holds the BOOLEAN code table loaded in prepared. It is the shared pick-list source for the
	 * five flag columns and for the EFFECTIVE, SUSPENDED and CANCELLED description columns.
	 */
	private StorageDataSet codeDataSet;
	/**
	 * Holds the RPS_PROG code table, the pick list that turns the PROGRESS code into the
	 * PROGRESS_DESC text shown in the footer.
	 */
	private StorageDataSet progressDataSet;
	private JLabel docNumLabel;
	private JdbTextField docNumField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JLabel unitHierLabel;
	private JdbComboBox unitHierCombo;
	private JPanel basicInfoPanel;
	private JLabel ttlDocLabel;
	private JdbTextField ttlDocField;
	private JLabel isRevLabel;
	private JdbComboBox isRevCombo;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JPanel spacerPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea;
	private JPanel docNumberHolderPanel;
	private DocNumberInputPanel docNumberPanel;
	private JMenuItem confirmMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem runMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem abolishMenuItem;
	private JLabel dsInclLabel;
	private JdbComboBox dsInclCombo;
	private JLabel rtInclLabel;
	private JdbComboBox rtInclCombo;
	private JLabel feeInclLabel;
	private JdbComboBox feeInclCombo;
	private JLabel monInclLabel;
	private JdbComboBox monInclCombo;
	private JPanel statusPanel;
	private JdbLabel progressLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JPanel oprInfoPanel;
	private JLabel oprLabel;
	private JdbLabel oprNumLabel;
	private JdbLabel oprNameLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNameLabel;
	private JCheckBox assistInputCheckBox;
	private JPanel detailSummaryPanel;
	private JPanel footerPanel;
	/**
	 * Unit hierarchy rows plus one extra row with a null UNIT_HIER_ID, which prepared appends. It
	 * is the pick list behind UNIT_HIER_NAME.
	 */
	private StorageDataSet unitHierDataSet;
	/**
	 * Set by the custom edit picker and read once by the RPO_NUM change listener, so a number
	 * chosen from the dialog is not looked up on the server again. It is cleared after each
	 * non-empty value is validated.
	 */
	private Record currentRpoRecord = null;
	/**
	 * Formula fetched for RPS in prepareData and applied to the detail data set in prepared.
	 */
	private String docFormula;
	/**
	 * Length of the default document date window. It stays 30 when DEFAULT_DAYS_IN_DOC_FILTER is
	 * missing or not an integer, and a value of zero or less turns the default window off.
	 */
	private int defaultDays = 30;
	
	/**
	 * One shared instance per workflow action. runAction picks the server method by the action's
	 * class, and showStatus and showRowStatus enable or disable these same instances.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private ExecuteAction executeAction = new ExecuteAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Builds the UI, then wires listeners. A failure inside initComponents is only printed, and
	 * construction still goes on to pack and the listener setup.
	 */
	public RepairSettleOrderFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		pack();
		
		// Fills the owner unit and the five flags on each newly inserted master row.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		
		// Configures the assist panel for RPO documents keyed by RPO_NUM, the field the listener
		// below reads from each returned record.
		docNumberPanel.setDocType("RPO");
		docNumberPanel.setDocNumName("RPO_NUM");
		// Adds each returned repair order number as a new detail row unless a row with that number
		// is already found. Input is ignored while the detail table is read-only or when the
		// record set is null or empty. For example, with detail rows A and B, input A and C
		// inserts only C.
		docNumberPanel.listener = new DocNumberInputListener() {
			public void input(RecordSet records) {
				if (!detailTable.isEditable())
					return;
				
				if (records == null || records.recordCount() == 0)
					return;
				
				// A one-column DataRow used as the search key for locate. It is reused for every
				// number, with only its value changing.
				DataRow row = new DataRow(detailDataSet, new String[] { "RPO_NUM" });
				
				for (int i = 0; i < records.recordCount(); i++) {
					String docNum =	records.getRecord(i).getField("RPO_NUM").getString();
					row.setString("RPO_NUM", docNum);
					
					if (!detailDataSet.locate(row, Locate.FIRST)) {
						// insertRow(false) places the new row after the current row rather than
						// before it.
						detailDataSet.insertRow(false);
						detailDataSet.setString("RPO_NUM", docNum);
					}
				}
			}
		};
	}

	/**
	 * Defines the master columns by model name and the two detail columns, opens both data sets,
	 * then lays out the master form, the tabs, the footers and the extra operations menu.
	 */
	private void initComponents() throws Exception {
		codeDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		
		// Hidden columns (setVisible(0)) hold ids and codes. Each visible description column next
		// to a hidden code column gets its text from a pick list that writes the code back.
		Column col1 = new Column();
		col1.setVisible(0);
		col1.setModel("RPS.UNIT_ID");

		Column col2 = new Column();
		col2.setVisible(0);
		col2.setModel("SYS_UNIT.UNIT_CODE");

		Column col3 = new Column();
		col3.setVisible(0);
		col3.setModel("SYS_UNIT.UNIT_NAME");

		Column col4 = new Column();
		col4.setModel("RPS.RPS_NUM");

		Column col5 = new Column();
		col5.setModel("RPS.DOC_DATE");

		// Any change to UNIT_HIER_ID runs MasterDataSetUnitHierIdColumnChangeListener, which at
		// least refreshes the workflow actions.
		Column col6 = new Column();
		col6.setVisible(0);
		col6.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
		col6.setModel("RPS.UNIT_HIER_ID");

		// Choosing a hierarchy name copies the matching UNIT_HIER_ID from unitHierDataSet into the
		// hidden column above, while UNIT_HIER_NAME is what the combo displays.
		Column col7 = new Column();
		col7.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" },
				new String[] { "UNIT_HIER_ID" },
				"UNIT_HIER_NAME", true));
		col7.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		Column col8 = new Column();
		col8.setVisible(0);
		col8.setModel("RPS.DS_INCLD");

		// Flag pattern: the chosen BOOLEAN entry's CODE lands in DS_INCLD and its DESCRIPTION is
		// shown. col11, col13, col15 and col17 repeat this for RT_INCLD, FEE_INCLD, MON_INCLD and
		// IS_REV.
		Column col9 = new Column();
		col9.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DS_INCLD" },
				"DESCRIPTION", true));
		col9.setModel("SYS_CODE_DESC.DS_INCLD_DESC");

		Column col10 = new Column();
		col10.setVisible(0);
		col10.setModel("RPS.RT_INCLD");

		Column col11 = new Column();
		col11.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "RT_INCLD" },
				"DESCRIPTION", true));
		col11.setModel("SYS_CODE_DESC.RT_INCLD_DESC");

		Column col12 = new Column();
		col12.setVisible(0);
		col12.setModel("RPS.FEE_INCLD");

		Column col13 = new Column();
		col13.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "FEE_INCLD" },
				"DESCRIPTION", true));
		col13.setModel("SYS_CODE_DESC.FEE_INCLD_DESC");

		Column col14 = new Column();
		col14.setVisible(0);
		col14.setModel("RPS.MON_INCLD");

		Column col15 = new Column();
		col15.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "MON_INCLD" },
				"DESCRIPTION", true));
		col15.setModel("SYS_CODE_DESC.MON_INCLD_DESC");
		
		Column col16 = new Column();
		col16.setVisible(0);
		col16.setModel("RPS.IS_REV");

		Column col17 = new Column();
		col17.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "IS_REV" },
				"DESCRIPTION", true));
		col17.setModel("SYS_CODE_DESC.IS_REV_DESC");
		
		Column col18 = new Column();
		col18.setModel("RPS.TTL_DOC");

		Column col19 = new Column();
		col19.setVisible(0);
		col19.setModel("RPS.OPR_ID");

		Column col20 = new Column();
		col20.setModel("OPR.OPR_NUM");

		Column col21 = new Column();
		col21.setModel("OPR.OPR_NAME");

		Column col22 = new Column();
		col22.setModel("RPS.OP_TIME");

		Column col23 = new Column();
		col23.setVisible(0);
		col23.setModel("RPS.CHKR_ID");

		Column col24 = new Column();
		col24.setModel("CHKR.CHKR_NUM");

		Column col25 = new Column();
		col25.setModel("CHKR.CHKR_NAME");

		Column col26 = new Column();
		col26.setModel("RPS.CHK_TIME");

		Column col27 = new Column();
		col27.setVisible(0);
		col27.setModel("RPS.EXTR_ID");

		Column col28 = new Column();
		col28.setModel("EXTR.EXTR_NUM");

		Column col29 = new Column();
		col29.setModel("EXTR.EXTR_NAME");
		
		Column col30 = new Column();
		col30.setModel("RPS.EXEC_TIME");

		Column col31 = new Column();
		col31.setVisible(0);
		col31.setModel("RPS.PROGRESS");
		
		// PROGRESS reads its text from progressDataSet rather than codeDataSet, because its codes
		// come from the RPS_PROG table.
		Column col32 = new Column();
		col32.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		col32.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column col33 = new Column();
		col33.setVisible(0);
		col33.setModel("RPS.EFFECTIVE");
		
		// EFFECTIVE, SUSPENDED and CANCELLED reuse the BOOLEAN codes. SUSPENDED and CANCELLED also
		// drive the red footer markers and the action rules in showRowStatus.
		Column col34 = new Column();
		col34.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, 
				new String[] { "DESCRIPTION" }, 
				new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));
		col34.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		
		Column col35 = new Column();
		col35.setVisible(0);
		col35.setModel("RPS.SUSPENDED");
		
		Column col36 = new Column();
		col36.setPickList(new PickListDescriptor(codeDataSet,
				new String[] {"CODE" }, 
				new String[] {"DESCRIPTION" }, 
				new String[] {"SUSPENDED" },
				"DESCRIPTION", true));
		col36.setModel("SYS_CODE_DESC.SUSPENDED_DESC"); 
		
		Column col37 = new Column();
		col37.setVisible(0);
		col37.setModel("RPS.CANCELLED");
		
		Column col38 = new Column();
		col38.setPickList(new PickListDescriptor(codeDataSet,
				new String[] {"CODE" }, 
				new String[] {"DESCRIPTION" }, 
				new String[] {"CANCELLED" },
				"DESCRIPTION", true));
		col38.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		
		Column col39 = new Column();
		col39.setModel("RPS.REMARKS");

		// Sets the data set column order. col5 (DOC_DATE) is placed before col4 (RPS_NUM), and
		// each hidden code column sits just before its description column.
		masterDataSet.setColumns(new Column[] { 
				col1, 
				col2, 
				col3, 
				col5, 
				col4, 
				col6, col7,
				col8, col9, 
				col10, col11, 
				col12, col13,
				col14, col15, 
				col16, col17,
				col18,
				col19, col20, col21, col22,
				col23, col24, col25, col26,
				col27, col28, col29, col30,
				col31, col32, col33, col34,
				col35, col36, col37, col38,
				col39 });
		
		// Opened before any data-aware control below is bound to one of its columns.
		masterDataSet.open();
		
		// RPO_NUM takes values in two ways: the custom edit listener opens a document picker, and
		// the change listener validates both typed and picked numbers against the server.
		Column col51 = new Column();
		col51.setCustomEditable(true);
		col51.addColumnCustomEditListener(new DetailDataSetRpoNumColumnCustomEditListener());
		col51.addColumnChangeListener(new DetailDataSetRpoNumColumnChangeListener());
		col51.setModel("RPS_DTL.RPO_NUM");
		
		Column col52 = new Column();
		col52.setModel("RPS_DTL.REMARKS");
		
		detailDataSet.setColumns(new Column[] {
				col51, col52 });
		
		detailDataSet.open();

		// A double click opens the referenced repair order, but only while the master row is not
		// modifiable; see DetailTableMouseListener.
		detailTable.addMouseListener(new DetailTableMouseListener());
		
		setTitle(DataModel.getDefault().getCaption("RPS"));
		// Pane sizes scale with the table row height. With a 16-pixel row, the list pane asks for
		// 160 by 160 and the detail pane for 400 by 192.
		listTablePane.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 10,
				listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(
				detailTable.getRowHeight() * 25,
				detailTable.getRowHeight() * 12));
		
		GridBagLayout gridBagLayout9 = new GridBagLayout();
		gridBagLayout9.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout9.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 0 };
		detailSummaryExtendedPanel.setLayout(gridBagLayout9);
		formFooterPanel.setLayout(new BorderLayout());
		
		formPane.setResizeWeight(0.0);
		
		// Columns of 5 pixels are spacers between label-field pairs. Labels sit at gridx 1, 4 and
		// 7 with their fields at 2, 5 and 8, on rows 0, 2 and 4.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] {0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout1);

		docNumLabel = new JLabel();
		docNumLabel.setText(DataModel.getDefault().getLabel("RPS.RPS_NUM"));
		masterPanel.add(docNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Not editable here. prepareData separately registers it in masterComponents with a flag
		// taken from DOC_NUMBER_EDITABLE.
		docNumField = new JdbTextField();
		docNumField.setDataSet(masterDataSet);
		docNumField.setEditable(false);
		docNumField.setColumnName("RPS_NUM");
		docNumField.setColumns(8);
		masterPanel.add(docNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("RPS.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setColumns(8);
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_NAME"));
		masterPanel.add(unitHierLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		unitHierCombo = new JdbComboBox();
		unitHierCombo.setDataSet(masterDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		// An eight-letter prototype value fixes the combo's preferred width, so it does not grow
		// to fit the longest hierarchy name.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(unitHierCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		dsInclLabel = new JLabel();
		// The five labels coloured this way belong to the flags that validateMaster requires.
		dsInclLabel.setForeground(SystemColor.activeCaption);
		dsInclLabel.setText(DataModel.getDefault().getLabel("RPS.DS_INCLD"));
		masterPanel.add(dsInclLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		dsInclCombo = new JdbComboBox();
		dsInclCombo.setDataSet(masterDataSet);
		dsInclCombo.setColumnName("DS_INCLD_DESC");
		dsInclCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(dsInclCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		rtInclLabel = new JLabel();
		rtInclLabel.setForeground(SystemColor.activeCaption);
		rtInclLabel.setText(DataModel.getDefault().getLabel("RPS.RT_INCLD"));
		masterPanel.add(rtInclLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		rtInclCombo = new JdbComboBox();
		rtInclCombo.setDataSet(masterDataSet);
		rtInclCombo.setColumnName("RT_INCLD_DESC");
		rtInclCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(rtInclCombo, new GridBagConstraints(5, 2, 1, 1, 1.0, 
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		feeInclLabel = new JLabel();
		feeInclLabel.setForeground(SystemColor.activeCaption);
		feeInclLabel.setText(DataModel.getDefault().getLabel("RPS.FEE_INCLD"));
		masterPanel.add(feeInclLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		feeInclCombo = new JdbComboBox();
		feeInclCombo.setDataSet(masterDataSet);
		feeInclCombo.setColumnName("FEE_INCLD_DESC");
		feeInclCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(feeInclCombo, new GridBagConstraints(8, 2, 1, 1, 1.0, 
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		monInclLabel = new JLabel();
		monInclLabel.setForeground(SystemColor.activeCaption);
		monInclLabel.setText(DataModel.getDefault().getLabel("RPS.MON_INCLD"));
		masterPanel.add(monInclLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		monInclCombo = new JdbComboBox();
		monInclCombo.setDataSet(masterDataSet);
		monInclCombo.setColumnName("MON_INCLD_DESC");
		monInclCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(monInclCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		isRevLabel = new JLabel();
		isRevLabel.setForeground(SystemColor.activeCaption);
		isRevLabel.setText(DataModel.getDefault().getLabel("RPS.IS_REV"));
		masterPanel.add(isRevLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		isRevCombo = new JdbComboBox();
		isRevCombo.setDataSet(masterDataSet);
		isRevCombo.setColumnName("IS_REV_DESC");
		isRevCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(isRevCombo, new GridBagConstraints(5, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		detailToolBar.addSeparator();

		// Shows or hides the doc number panel under the detail table; the panel starts hidden
		// further down.
		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheckBox);
		
		basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		// Alternating 5 and 0 row heights put content on odd rows. Only rows 1 and 3 hold fields,
		// and the spacer panel with y weight 1 takes the remaining height so they stay at the top.
		int[] basicRowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout4.rowHeights = basicRowHeights;
		gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, };
		basicInfoPanel.setLayout(gridBagLayout4);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
		
		ttlDocLabel = new JLabel();
		ttlDocLabel.setText(DataModel.getDefault().getLabel("RPS.TTL_DOC"));
		basicInfoPanel.add(ttlDocLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		ttlDocField = new JdbTextField();
		ttlDocField.setDataSet(masterDataSet);
		ttlDocField.setColumnName("TTL_DOC");
		ttlDocField.setEditable(false);
		ttlDocField.setColumns(8);
		basicInfoPanel.add(ttlDocField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("RPS.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setEditable(false);
		opTimeField.setColumns(8);
		opTimeField.setColumnName("OP_TIME");
		basicInfoPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("RPS.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		spacerPanel = new JPanel();
		basicInfoPanel.add(spacerPanel, new GridBagConstraints(1, 4, 10, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		// The remarks tab holds a scrollable text area bound to the REMARKS column of the master
		// row.
		detailPane.addTab(DataModel.getDefault().getCaption("RPS.REMARKS"), null,
				remarksPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		
		docNumberHolderPanel = new JPanel();
		docNumberHolderPanel.setLayout(new BorderLayout());
		// The holder sits at the top of the detail footer, and the assist panel sits inside it at
		// its bottom edge.
		detailFooterPanel.add(docNumberHolderPanel, BorderLayout.NORTH);

		docNumberPanel = new DocNumberInputPanel();
		docNumberHolderPanel.add(docNumberPanel, BorderLayout.SOUTH);
		docNumberPanel.setVisible(false);
		
		// setAction copies the action's name onto the item and replaces text set just before it.
		// The resume and abolish items set their text after the action instead.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();

		runMenuItem = new JMenuItem();
		runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		runMenuItem.setAction(executeAction);
		extOpMenu.add(runMenuItem);
		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		
		// The left footer shows the progress text and the red suspended and cancelled markers,
		// whose visibility showRowStatus sets from the current row.
		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, BorderLayout.WEST);

		progressLabel = new JdbLabel();
		statusPanel.add(progressLabel);
		progressLabel.setDataSet(masterDataSet);
		progressLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		statusPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		statusPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		
		// The right footer shows the operator and the checker, number and name, bound to the OPR_*
		// and CHKR_* columns of the current master row.
		oprInfoPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		oprInfoPanel.setLayout(gridBagLayout2);
		formFooterPanel.add(oprInfoPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		oprInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		oprInfoPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		oprInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		oprInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		
		oprInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		oprInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		
		detailSummaryPanel = new JPanel();
		// The summary panel is placed with weight 1 and BOTH fill, so it takes the spare width of
		// the extended summary area.
		detailSummaryExtendedPanel.add(detailSummaryPanel, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gridBagLayout);
		
		footerPanel = new JPanel();
		footerExtendedPanel.add(footerPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
	}
	
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
	}
	
	/**
	 * Sets the entity class and the key columns the base frame uses, then gathers the data that
	 * prepared needs. Master rows are keyed by UNIT_ID plus RPS_NUM, and detail rows by RPO_NUM.
	 * The returned array keeps a fixed order, BOOLEAN codes, RPS_PROG codes, then the joined unit
	 * hierarchy, and prepared reads it at indexes 0, 1 and 2.
	 */
	protected Object prepareData() throws Exception {
		entityClass = RepairSettleOrder.class;
		keyColumns = new String[] { "UNIT_ID",
				"RPS_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "RPO_NUM" });
		
		Object data = new Object[] {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("RPS_PROG"),
				SysUnitHierarchyHelper.getJoinedRecordSet()
		};
		
		// Batch detail entry is switched off. Detail rows come from typing, the picker or the
		// assist panel.
		detailBatchAction.setEnabled(false);
		detailBatchButton.setVisible(false);
		
		// PatternedCodeTable turns the DOC_NUMBER_EDITABLE parameter into a lookup by document
		// type. The entry for RPS, read as a boolean, is stored for docNumField.
		masterComponents.put(docNumField, BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[] { "RPS" }, null)));
		
		docFormula = DocProductClassColumnsExtender.getFormula("RPS");
		
		try {
			// A missing value makes the Integer constructor throw. That exception and any parse
			// failure are swallowed, which leaves defaultDays at 30.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}
		
		return data;
	}
	
	/**
	 * Loads the three fetched record sets into the pick-list data sets. The status markers stay
	 * hidden until a row is shown.
	 */
	protected void prepared(Object data) throws Exception {
		Object[] array = (Object[]) data;

		DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) array[0]);

		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) array[1]);

		DataSetHelper.loadFromRecordSet(unitHierDataSet, ((RecordSet) array[2]));
		// Adds a row with a null UNIT_HIER_ID, so the hierarchy pick list offers an entry that
		// writes null into the column.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.post();

		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
		
		// Runs after the detail data set has been opened in initComponents, using the docFormula
		// read in prepareData.
		DocProductClassColumnsExtender.extend(docFormula, detailDataSet, null, null);
	}
	
	/**
	 * Sets the four base-frame rights from the REPAIR_SETTLE_ORDER_* privileges. Workflow action
	 * privileges are checked separately in showRowStatus. The message holder is shared, so only
	 * the text of the last check remains in it.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_VIEW",
				Global.UNKNOWN_ID, message);

		canInsert = SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_ADD",
				Global.UNKNOWN_ID, message);

		canModify = SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_MODIFY",
				Global.UNKNOWN_ID, message);

		canDelete = SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_DELETE",
				Global.UNKNOWN_ID, message);
	}
	
	/**
	 * After the base status update, all eight workflow actions are disabled when there is no row
	 * and no insert in progress. This method only ever disables; showRowStatus is where actions
	 * get enabled.
	 */
	protected void showStatus() {
		super.showStatus();
		
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			executeAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}
	
	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	/**
	 * A row is editable only while PROGRESS is PG and the row is neither suspended nor cancelled.
	 * DetailTableMouseListener uses the same test in reverse.
	 */
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletion also allows CN, so a row can be deleted in PG or CN but edited only in PG. Being
	 * suspended or cancelled blocks both.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if ((progress.equals("PG") || progress.equals("CN"))
				&& !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Works out which workflow actions to enable from PROGRESS, SUSPENDED, CANCELLED and the
	 * user's privileges. While the form holds unsaved changes, every action stays disabled. With
	 * several list rows selected, an action is enabled only when every selected row qualifies for
	 * it.
	 */
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		// The markers follow the current row even while the form is modified.
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean canConfirmRow = false;
		boolean canRedoRow = false;
		boolean canCheckRow = false;
		boolean canUncheckRow = false;
		boolean canExecuteRow = false;
		boolean canSuspendRow = false;
		boolean canResumeRow = false;
		boolean canAbolishRow = false;
		VariantHolder message = new VariantHolder();

		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				// Walking the selection moves the cursor, so data set events are turned off and
				// masterLoading is raised to keep listeners quiet. The finally block restores the
				// row, the events and the flag even if a privilege check throws.
				boolean old = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				int currentRow = masterDataSet.getRow();

				try {
					int[] index = listTable.getSelectedRows();

					// Each flag starts true and is ANDed for every row. Once a flag is false, &&
					// short-circuits and skips the privilege call for later rows. Example: rows at
					// PG and CN leave confirm false at the CN row and redo false at the PG row, so
					// neither action is enabled.
					canConfirmRow = true;
					canRedoRow = true;
					canCheckRow = true;
					canUncheckRow = true;
					canExecuteRow = true;
					canSuspendRow = true;
					canResumeRow = true;
					canAbolishRow = true;

					for (int i : index) {
						masterDataSet.goToRow(i);

						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						canConfirmRow = canConfirmRow
										&& progress.equals("PG") && !suspended && !cancelled
										&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_CONFIRM", Global.UNKNOWN_ID, message);

						canRedoRow = canRedoRow
								&& progress.equals("CN") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_REDO", Global.UNKNOWN_ID, message);

						canCheckRow = canCheckRow
								&& progress.equals("CN") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_CHECK", Global.UNKNOWN_ID, message);

						canUncheckRow = canUncheckRow
								&& progress.equals("CK") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_UNCHECK", Global.UNKNOWN_ID, message);

						canExecuteRow = canExecuteRow
								&& progress.equals("CK") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_EXECUTE", Global.UNKNOWN_ID, message);

						canSuspendRow = canSuspendRow
								&& !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_SUSPEND", Global.UNKNOWN_ID, message);
						
						canResumeRow = canResumeRow
								&& suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_RESUME", Global.UNKNOWN_ID, message);

						canAbolishRow = canAbolishRow
								&& !cancelled && (progress.equals("PG")
								|| progress.equals("CN") || progress.equals("CK"))
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_ABOLISH", Global.UNKNOWN_ID, message);
					}
				} finally {
					masterDataSet.goToRow(currentRow);

					masterDataSet.enableDataSetEvents(true);
					masterLoading = old;
				}
			} else {

				// Single-row rules: confirm from PG, redo and check from CN, uncheck and execute
				// from CK, each also requiring the row to be neither suspended nor cancelled.
				// Suspend needs an unsuspended row and resume a suspended one. Abolish accepts PG,
				// CN or CK while not cancelled, even when suspended.
				canConfirmRow = progress.equals("PG") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_CONFIRM", Global.UNKNOWN_ID, message);

				canRedoRow = progress.equals("CN") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_REDO", Global.UNKNOWN_ID, message);

				canCheckRow = progress.equals("CN") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_CHECK", Global.UNKNOWN_ID, message);

				canUncheckRow = progress.equals("CK") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_UNCHECK", Global.UNKNOWN_ID, message);

				canExecuteRow = progress.equals("CK") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_EXECUTE", Global.UNKNOWN_ID, message);
				
				canSuspendRow = !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_SUSPEND", Global.UNKNOWN_ID, message);

				canResumeRow = suspended && !cancelled
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_RESUME", Global.UNKNOWN_ID, message);

				canAbolishRow = !cancelled && (progress.equals("PG")
								|| progress.equals("CN") || progress.equals("CK"))
								&& SysUserPaHelper.validate(null, "REPAIR_SETTLE_ORDER_ABOLISH", Global.UNKNOWN_ID, message);
			}
		} 

		// Each action is first set to the opposite value, so the second call always changes it and
		// AbstractAction always fires an enabled property change. The bound menu items are
		// therefore always told the final state.
		confirmAction.setEnabled(!canConfirmRow);
		confirmAction.setEnabled(canConfirmRow);
		
		redoAction.setEnabled(!canRedoRow);
		redoAction.setEnabled(canRedoRow);
		
		checkAction.setEnabled(!canCheckRow);
		checkAction.setEnabled(canCheckRow);
		
		uncheckAction.setEnabled(!canUncheckRow);
		uncheckAction.setEnabled(canUncheckRow);
		
		executeAction.setEnabled(!canExecuteRow);
		executeAction.setEnabled(canExecuteRow);
		
		suspendAction.setEnabled(!canSuspendRow);
		suspendAction.setEnabled(canSuspendRow);
		
		resumeAction.setEnabled(!canResumeRow);
		resumeAction.setEnabled(canResumeRow);
		
		abolishAction.setEnabled(!canAbolishRow);
		abolishAction.setEnabled(canAbolishRow);
	}

	/**
	 * Presets the document date range to the last defaultDays days, today included, for whichever
	 * of the two filter columns exist. With defaultDays 30, FROM_DATE falls 29 days before
	 * TO_DATE.
	 */
	protected void initializeFilter(DataSet filterSet) {
		if (defaultDays > 0) {
			Calendar now = Calendar.getInstance();

			String ToDateKey = "DOC_DATE#TO_DATE";
			if (filterSet.hasColumn(ToDateKey) != null) {
				filterSet.setDate(ToDateKey, new Date(now.getTimeInMillis()));
			}

			String FromDateKey = "DOC_DATE#FROM_DATE";
			if (filterSet.hasColumn(FromDateKey) != null) {
				// This shifts the same Calendar used for TO_DATE, so it must stay after TO_DATE is
				// set. Subtracting defaultDays - 1 makes the window count both ends.
				now.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				filterSet.setDate(FromDateKey, new Date(now.getTimeInMillis()));
			}
		}
	}
	
	/**
	 * Requires all five flags, checking DS_INCLD, RT_INCLD, FEE_INCLD, MON_INCLD and IS_REV in
	 * that order. The first empty one throws ColumnRequiredException and stops the save.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {		
		String value = row.getString("DS_INCLD");
		
		if (value.length() == 0)
			throw new ColumnRequiredException(row.getColumn("DS_INCLD"), isRevCombo);
		
		value = row.getString("RT_INCLD");
		
		if (value.length() == 0)
			throw new ColumnRequiredException(row.getColumn("RT_INCLD"), isRevCombo);
		
		value = row.getString("FEE_INCLD");
		
		if (value.length() == 0)
			throw new ColumnRequiredException(row.getColumn("FEE_INCLD"), isRevCombo);
	
		value = row.getString("MON_INCLD");
		
		if (value.length() == 0)
			throw new ColumnRequiredException(row.getColumn("MON_INCLD"), isRevCombo);
		
		value = row.getString("IS_REV");
		
		if (value.length() == 0)
			throw new ColumnRequiredException(row.getColumn("IS_REV"), isRevCombo);
	}
	
	/**
	 * For detail rows, the detail tab is brought to the front before RPO_NUM is required, so the
	 * error refers to a table the user can see.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow dataRow,
			ReadRow preRow) throws Exception {
		if (dataSet == detailDataSet) {
			if (detailPane.getSelectedComponent() != detailPanel)
				detailPane.setSelectedComponent(detailPanel);
			
			String value = dataRow.getString("RPO_NUM");
			if (value.length() == 0)
				throw new ColumnRequiredException(dataRow.getColumn("RPO_NUM"), detailTable);
		}
	}
	
	/**
	 * Runs one workflow step on the server for the selected master rows, then reloads those rows
	 * from what the server returns. The work part picks the RepairSettleOrder method named after
	 * the action (CheckAction calls check, for example) and calls it with the row key, a data
	 * holder and a message holder. A false result becomes a RemoteException that carries the
	 * message. The hook receives the work's return value and loads it back into the same rows.
	 */
	private void runAction(final Action action) {
		final int[] index = listTable.getSelectedRows();
		final long currentRow = masterDataSet.getInternalRow();
		// rows is null for a single selection. For several rows, the work part fills it with each
		// row's internal id, and the hook uses those ids to find the rows again instead of their
		// positions.
		final long[] rows = index.length > 1 ? new long[index.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";
				if(action instanceof ConfirmAction){
					methodName = "confirm";
				} else if(action instanceof RedoAction){
					methodName = "redo";
				} else if(action instanceof CheckAction){
					methodName = "check";
				} else if(action instanceof UncheckAction){
					methodName = "uncheck";
				} else if(action instanceof ExecuteAction){
					methodName = "execute";
				} else if(action instanceof SuspendAction){
					methodName = "suspend";
				} else if (action instanceof ResumeAction){
					methodName = "resume";
				} else if (action instanceof AbolishAction){
					methodName = "abolish";
				}
				
				// getMethod fails with NoSuchMethodException if methodName is still empty, which
				// happens only for an action that is none of the eight classes.
				Method method = RepairSettleOrder.class.getMethod(methodName, new Class[] {
						Object.class, VariantHolder.class, VariantHolder.class });

				VariantHolder message = new VariantHolder();
				VariantHolder data = new VariantHolder();
				
				// A new stub is created on every run, bound to the default consumer's session.
				RepairSettleOrder dm = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(RepairSettleOrder.class);
				
				if(rows != null){
					boolean old = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[rows.length];

					try {
						for (int i = 0; i < rows.length; i++) {
							// The row is positioned first, so buildKey and getInternalRow both
							// read the selected row.
							masterDataSet.goToRow(index[i]);
							rows[i] = masterDataSet.getInternalRow();

							// Each call gets a fresh two-slot array whose first slot is an empty
							// TransientRecordSet. After the call, data.value is the result kept
							// for that row.
							data.value = new RecordSet[] { new TransientRecordSet(), null };
							// A failure at one row stops the loop. Rows before it have already
							// been processed on the server.
							if (!(Boolean) method.invoke(dm, buildKey(), data, message)) {
								throw new RemoteException((String) message.value);
							}
							result[i] = data.value;
						}

						return result;
					} finally {
						// Goes back to the row that was current before the run by its internal id,
						// then restores events and the loading flag.
						masterDataSet.goToInternalRow(currentRow);

						masterLoading = old;
						masterDataSet.enableDataSetEvents(true);
					}
					
				}else{
					// The single-row path acts on the current row and returns the RecordSet array
					// itself, with no wrapping Object array.
					data.value = new RecordSet[] { new TransientRecordSet(), null };
					if (!(Boolean) method.invoke(dm, buildKey(), data, message)) {
						throw new RemoteException((String) message.value);
					}
					return data.value;
				}
			};
		});
		
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object data) {
				// The hook removes itself first, so a later worker run does not reuse it.
				worker.setHook(null);
				
				if (rows != null) {
					boolean old = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows.length; i++) {
							masterDataSet.goToInternalRow(rows[i]);

							// Element i of the Object array from the work part is the RecordSet
							// array returned for rows[i].
							loadEntity(((RecordSet[]) ((Object[]) data)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(currentRow);

						masterLoading = old;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[]) data));
				}
				
				// Refreshes the actions after the reloaded rows have changed their progress or
				// flags.
				showStatus();
			}
		});
		
		worker.start();
	}
	
	/**
	 * Posts pending detail edits so that getRowCount includes them, then stores the detail row
	 * count in TTL_DOC. Both IS_REV branches set the same value, so three detail rows always give
	 * TTL_DOC 3. Returning true lets the save proceed.
	 */
	protected boolean beforeSave() {
		detailDataSet.post();
		
		String isRevString = masterDataSet.getString("IS_REV");
		
		if (BoolStr.getBoolean(isRevString)) {
			masterDataSet.setBigDecimal("TTL_DOC", new BigDecimal(detailDataSet.getRowCount()));
		} else {
			masterDataSet.setBigDecimal("TTL_DOC", new BigDecimal(detailDataSet.getRowCount()));
		}
		
		return true;
	}	
	
	/**
	 * Attaches a personnel picker to the OPR_NUM and CHKR_NUM filter conditions. The dialog is
	 * limited to the session's OWNER_ID. One selected person gives a single PRSNL_NUM string, and
	 * several give a String array. The picker returns true only when it produced a value, so the
	 * condition is left unchanged when the dialog returns null.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM", "CHKR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						Object object = null;
						String name = item.name;
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						RecordSet personnels;

						if ((name.equals("OPR_NUM") || name.equals("CHKR_NUM"))
								&& (personnels = SysOwnerPersonnelSelectDialog.select(RepairSettleOrderFrame.this, ownerId, "US", null, true, true)) != null) {
							int count = personnels.recordCount();
							if (count > 1) {
								String[] numbers = new String[count];
								for (int i = 0; i < count; i++) {
									numbers[i] = personnels.getRecord(i).getField("PRSNL_NUM").getString();
								}
								object = numbers;
							} else {
								object = personnels.getRecord(0).getField("PRSNL_NUM").getString();
							}
						}

						if (object != null) {
							value.value = object;
						}

						return object != null;
					}
				});
	}
	
	/**
	 * Asks for confirmation first, with the RPS caption inserted into the prompt. Any answer
	 * except yes, including closing the dialog, cancels the action.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Options 0/3: yes-no question; result 0 means yes
			if (JOptionPane.showConfirmDialog(
					RepairSettleOrderFrame.this,
					MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("RPS")),
					RepairSettleOrderFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			runAction(abolishAction);
		}
	}
	
	/**
	 * Runs without a prompt, unlike AbolishAction; runAction maps this class to check.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}
	
	/**
	 * Runs without a prompt; runAction maps this class to confirm.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}
	
	/**
	 * Opens the repair order named in the current detail row on a double click, but only when the
	 * master row cannot be modified. Rows whose number is blank or only whitespace are skipped.
	 */
	private class DetailTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (canModifyRow()) {
				return;
			}

			if (e.getClickCount() >= 2 && detailDataSet.getRowCount() > 0
					&& detailDataSet.getString("RPO_NUM").trim().length() > 0)
				DocHelper.showByKey(RepairSettleOrderFrame.this,
						"RPO", detailDataSet
								.getString("RPO_NUM"));
		}
	}
	
	/**
	 * Keeps the assist panel's visibility equal to the check box state.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			docNumberPanel.setVisible(assistInputCheckBox.isSelected());
		}
	}
	
	/**
	 * Validates a new RPO_NUM before it is stored. Empty input becomes an assigned null.
	 * Otherwise, unless currentRpoRecord already holds the same number from the picker,
	 * RepairOrder.get is called over RMI with four empty record sets, and the first record of the
	 * first set replaces the typed text with the server's RPO_NUM. Any failure, including a false
	 * return, is rethrown as an INVALID_VALUE DataAwareException on this column, which rejects the
	 * value.
	 */
	private class DetailDataSetRpoNumColumnChangeListener extends
	ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
			} else {
				if (currentRpoRecord == null
						|| !currentRpoRecord.getField("RPO_NUM")
								.getString().equals(newValue.getString())) {
					RepairOrder dm = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(RepairOrder.class);

					VariantHolder filterHolder = new VariantHolder();
					filterHolder.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), 
							new TransientRecordSet(), new TransientRecordSet() };

					VariantHolder message = new VariantHolder();

					try {
						if (!dm.get(newValue.getString(), filterHolder, message)) {
							throw new Exception((String) message.value);
						}

						currentRpoRecord = ((RecordSet[]) filterHolder.value)[0].getRecord(0);

						newValue.setString(currentRpoRecord.getField("RPO_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(), column);
					}
				}

				// Cleared on both paths, so a picked record is reused for one validation only.
				currentRpoRecord = null;
			}
		}
	}
	
	/**
	 * Opens the RPO document picker. The first chosen record is kept in currentRpoRecord so the
	 * change listener can skip its server lookup, and its RPO_NUM is returned as a string Variant.
	 * When the picker returns null, this returns null too.
	 */
	private class DetailDataSetRpoNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rpo;
			Variant result;

			if ((rpo = DocHelper.select(RepairSettleOrderFrame.this,
					"RPO", null, false,false)) != null) {
				currentRpoRecord = rpo.getRecord(0);

				result = new Variant(Variant.STRING);
				result.setString(currentRpoRecord.getField("RPO_NUM").getString());
			} else {
				result = null;
			}
			
			return result;
		}
	}
	
	/**
	 * New master rows take their unit from the session's OWNER_ID, OWNER_CODE and OWNER_NAME and
	 * start every flag at F, which gives validateMaster a non-empty value for each one.
	 */
	private class MasterDataSetEditListener extends EditAdapter {

		public void inserted(DataSet dataSet) {				
			dataSet.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"));
			dataSet.setString("UNIT_CODE",
					(String) Consumer.getDefaultConsumer().getEnv(
							"OWNER_CODE"));
			dataSet.setString("UNIT_NAME",
					(String) Consumer.getDefaultConsumer()
							.getEnv("OWNER_NAME"));
			dataSet.setString("DS_INCLD", "F");
			dataSet.setString("RT_INCLD", "F");
			dataSet.setString("FEE_INCLD", "F");
			dataSet.setString("MON_INCLD", "F");
			dataSet.setString("IS_REV", "F");
		}
	}
	
	/**
	 * Reacts to UNIT_HIER_ID changes. When the data set has an RTO_OP column, an empty value with
	 * RTO_OP equal to TO fills the target unit from the session owner, and any other case clears
	 * the target unit and warehouse names. Without RTO_OP, only the action refresh runs.
	 */
	private class MasterDataSetUnitHierIdColumnChangeListener extends
	ColumnChangeAdapter {
		
		public void changed(DataSet dataSet, Column column, Variant value) {
			
			if (dataSet.hasColumn("RTO_OP") != null) {
			if (value.getString().length() == 0) {
				if (dataSet.getString("RTO_OP").equals("TO")) {
					dataSet.setBigDecimal("TO_UNIT_ID",
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"));
					dataSet.setString("TO_UNIT_NUM",
							(String) Consumer.getDefaultConsumer().getEnv(
									"OWNER_CODE"));
					dataSet.setString("TO_UNIT_NAME",
							(String) Consumer.getDefaultConsumer().getEnv(
									"OWNER_NAME"));
				} else {
					dataSet.setAssignedNull("TO_UNIT_NUM");
					dataSet.setAssignedNull("TO_UNIT_NAME");
					dataSet.setAssignedNull("TO_WAREH_NUM");
					dataSet.setAssignedNull("TO_WAREH_NAME");
				}
			} else {
				dataSet.setAssignedNull("TO_UNIT_NUM");
				dataSet.setAssignedNull("TO_UNIT_NAME");
				dataSet.setAssignedNull("TO_WAREH_NUM");
				dataSet.setAssignedNull("TO_WAREH_NAME");
			}
			}

			// The refresh runs after every change, whichever columns the data set has.
			showRowStatus();
		}
	}
	
	/**
	 * Runs without a prompt; runAction maps this class to redo.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}
	
	/**
	 * Captioned RUN, but runAction maps this class to the server method execute.
	 */
	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(executeAction);
		}
	}
	
	/**
	 * Runs without a prompt; runAction maps this class to resume.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}
	
	/**
	 * Runs without a prompt; runAction maps this class to suspend.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}
	
	/**
	 * Runs without a prompt; runAction maps this class to uncheck.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}
}
