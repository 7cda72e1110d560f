/*
 * Shows a stock costing screen that loads the account book's fiscal periods and status from the
 * server and lets the user run one of three costing operations on it. On first open, a shared
 * background worker fetches the status code list and the account book and checks the user's
 * STOCK_COSTING permission. A hook then copies the results into a one-row data set shown in
 * read-only fields, and chooses which radio options are enabled. The run button gives the same
 * worker a new job that calls periodEstimate, periodCalculate or periodUncalculate on the remote
 * StockCosting service; its hook stores the returned status and refreshes the options. Every
 * close, whether from the button or the frame, interrupts the worker and disposes the frame.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCosting;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class StockCostingFrame extends FunctionFrame {
  private CloseAction closeAction = new CloseAction();
  private RunAction runAction = new RunAction();
  private JPanel radioFillerPanel;
  private JPanel progressPanel;
  private JButton runButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JPanel optionPanel;
  private JPanel contentPanel;
  /**
   * True until the first load hook has run; once it is false, internalFrameOpened returns at once,
   * so the load job is set up only once.
   */
  private boolean firstOpened = true;
  /**
   * One worker shared by the load job and every run job; each use replaces the worker body and
   * hook before calling start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  private JPanel accountBookPanel;
  /**
   * Holds the AB_STATUS code list loaded in applyData; the pick list on AB_STATUS_DESC looks codes
   * up here.
   */
  private StorageDataSet statusDataSet;
  /**
   * One-row store of the account book shown in the read-only fields; its AB_STATUS value drives
   * updateOptions and is the fallback result of a run.
   */
  private StorageDataSet accountBookDataSet;
  private JLabel initFsclYearLabel;
  private JLabel initFsclPerdLabel;
  private JdbTextField initFsclPerdField;
  private JLabel curFsclYearLabel;
  private JdbTextField curFsclYearField;
  private JLabel curFsclPerdLabel;
  private JdbTextField curFsclPerdField;
  private JLabel abStatusLabel;
  private JdbTextField abStatusField;
  private JRadioButton estimateRadio;
  private JRadioButton calculateRadio;
  private JLabel toDateLabel;
  private JDatePicker toDatePicker;
  private JPanel prodClsCodePanel;
  private JLabel prodClsCodeLabel;
  private JTextField prodClsCodeField;
  private JButton prodClsCodeFilterButton;
  private JRadioButton uncalculateRadio;
  private JPanel optionFillerPanel;
  /**
   * Set by fetchData on the worker and read by applyData in the hook; it stays null when refresh
   * returns false, and applyData then leaves the displayed fields empty.
   */
  private Record accountBook = null;
  private JdbTextField initFsclYearField;
  private JPanel radioPanel;
  /**
   * Starts true and is overwritten by checkPermission; the load hook closes the frame when it is
   * false.
   */
  private boolean permitted = true;

  public StockCostingFrame() {
    setBounds(0, 0, 600, 400);

    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack resizes the frame to the preferred size of its laid-out components, so the 600 by 400
    // bounds above effectively fix only the position.
    pack();
  }

  /**
  * Component initialization
  *
  * @throws Exception if any error occurs
  */
  private void jbInit() throws Exception {
    this.statusDataSet = new StorageDataSet();
    this.accountBookDataSet = new StorageDataSet();
    Column column1 = new Column();
    column1.setModel("AB_PF.AB_STATUS");
    Column column2 = new Column();
    column2.setModel("SYS_CODE_DESC.AB_STATUS_DESC");
    // Pick list for the status description: it finds the statusDataSet row whose CODE equals this
    // row's AB_STATUS and shows its DESCRIPTION, so the text can appear only after applyData has
    // loaded the code list.
    column2.setPickList(new PickListDescriptor(statusDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] { "AB_STATUS"}, "DESCRIPTION",
        true));
    Column column3 = new Column();
    column3.setModel("AB_PF.INIT_FSCL_YEAR");
    Column column4 = new Column();
    column4.setModel("AB_PF.INIT_FSCL_PERD");
    Column column5 = new Column();
    column5.setModel("AB_PF.CUR_FSCL_YEAR");
    Column column6 = new Column();
    column6.setModel("AB_PF.CUR_FSCL_PERD");
    this.accountBookDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6});
    // Opened here so the fields bound below have a live data set, and so applyData can write to
    // its row later.
    accountBookDataSet.open();
    getContentPane().setLayout(new BorderLayout());

    // The frame never closes by itself; every close goes through internalFrameClosing in
    // ThisInternalFrameListener, which interrupts the worker before disposing.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // The MEASURE_OF caption is a pattern whose placeholder is filled with the STK_COST caption.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("MEASURE_OF"),
        DataModel.getDefault().getCaption("STK_COST")));
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Clearing the text after setAction leaves an icon-only button; the caption still appears as
    // the tooltip through the action's ShortDescription.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.runButton = new JButton();
    this.runButton.setAction(this.runAction);
    this.runButton.setText("");
    this.toolBar.add(this.runButton);

    this.contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    {
    	this.accountBookPanel = new JPanel();
    	{
    		GridBagLayout accountBookLayout = new GridBagLayout();
    		// Rows 1, 3 and 5 are 5-pixel spacers, so the three field rows sit at grid rows 0, 2
    		// and 4.
    		int[] rowHeights = new int[6];
    		rowHeights[1] = 5;
    		rowHeights[3] = 5;
    		rowHeights[5] = 5;
    		accountBookLayout.rowHeights = rowHeights;
    		// Columns 0, 3 and 6 are 5-pixel spacers; labels go in columns 1 and 4 and their
    		// fields in 2 and 5, which gives two label-field pairs per row.
    		int[] columnWidths = new int[7];
    		columnWidths[0] = 5;
    		columnWidths[3] = 5;
    		columnWidths[6] = 5;
    		accountBookLayout.columnWidths = columnWidths;
    		{
    			this.accountBookPanel.setLayout(accountBookLayout);
    			this.accountBookPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("AB_PF"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    			contentPanel.add(this.accountBookPanel, BorderLayout.NORTH);
    		}
    	}
    	{
    		this.initFsclYearLabel = new JLabel();
    		this.initFsclYearLabel.setText(DataModel.getDefault().getLabel("AB_PF.INIT_FSCL_YEAR"));
    		this.accountBookPanel.add(this.initFsclYearLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.initFsclYearField = new JdbTextField();
    		// The account book fields are read-only; their values come only from applyData and
    		// from the run hook.
    		this.initFsclYearField.setEditable(false);
    		this.initFsclYearField.setDataSet(this.accountBookDataSet);
    		this.initFsclYearField.setColumns(10);
    		this.initFsclYearField.setColumnName("INIT_FSCL_YEAR");
    		this.accountBookPanel.add(this.initFsclYearField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.initFsclPerdLabel = new JLabel();
    		this.initFsclPerdLabel.setText(DataModel.getDefault().getLabel("AB_PF.INIT_FSCL_PERD"));
    		this.accountBookPanel.add(this.initFsclPerdLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.initFsclPerdField = new JdbTextField();
    		this.initFsclPerdField.setDataSet(this.accountBookDataSet);
    		this.initFsclPerdField.setEditable(false);
    		this.initFsclPerdField.setColumns(10);
    		this.initFsclPerdField.setColumnName("INIT_FSCL_PERD");
    		this.accountBookPanel.add(this.initFsclPerdField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.curFsclYearLabel = new JLabel();
    		this.curFsclYearLabel.setText(DataModel.getDefault().getLabel("AB_PF.CUR_FSCL_YEAR"));
    		this.accountBookPanel.add(this.curFsclYearLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.curFsclYearField = new JdbTextField();
    		this.curFsclYearField.setDataSet(this.accountBookDataSet);
    		this.curFsclYearField.setEditable(false);
    		this.curFsclYearField.setColumnName("CUR_FSCL_YEAR");
    		this.accountBookPanel.add(this.curFsclYearField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.curFsclPerdLabel = new JLabel();
    		this.curFsclPerdLabel.setText(DataModel.getDefault().getLabel("AB_PF.CUR_FSCL_PERD"));
    		this.accountBookPanel.add(this.curFsclPerdLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.curFsclPerdField = new JdbTextField();
    		this.curFsclPerdField.setEditable(false);
    		this.curFsclPerdField.setColumnName("CUR_FSCL_PERD");
    		this.curFsclPerdField.setDataSet(this.accountBookDataSet);
    		this.accountBookPanel.add(this.curFsclPerdField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.abStatusLabel = new JLabel();
    		this.abStatusLabel.setText(DataModel.getDefault().getLabel("AB_PF.AB_STATUS"));
    		this.accountBookPanel.add(this.abStatusLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.abStatusField = new JdbTextField();
    		this.abStatusField.setEditable(false);
    		// Bound to the looked-up description rather than to the raw AB_STATUS code.
    		this.abStatusField.setColumnName("AB_STATUS_DESC");
    		this.abStatusField.setDataSet(this.accountBookDataSet);
    		this.accountBookPanel.add(this.abStatusField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    	}
    }
    {
    	this.optionPanel = new JPanel();
    	{
    		GridBagLayout optionLayout = new GridBagLayout();
    		// Option rows sit at 0, 2 and 4 with 5-pixel spacer rows between them; column 1 holds
    		// labels and column 2 the inputs, with spacer columns 0 and 3 at the edges.
    		int[] rowHeights1 = new int[6];
    		rowHeights1[1] = 5;
    		rowHeights1[3] = 5;
    		rowHeights1[5] = 5;
    		optionLayout.rowHeights = rowHeights1;
    		int[] columnWidths = new int[4];
    		columnWidths[0] = 5;
    		columnWidths[3] = 5;
    		optionLayout.columnWidths = columnWidths;
    		{
    			this.optionPanel.setLayout(optionLayout);
    			this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    			contentPanel.add(this.optionPanel, BorderLayout.CENTER);
    		}
    	}
    	{
    		this.radioPanel = new JPanel();
    		{
    			GridBagLayout radioLayout = new GridBagLayout();
    			int[] columnWidths = new int[4];
    			columnWidths[3] = 5;
    			radioLayout.columnWidths = columnWidths;
    			{
    				this.radioPanel.setLayout(radioLayout);
    				this.optionPanel.add(this.radioPanel, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    			}
    		}
    		{
    			// The group keeps at most one of the three radios selected, which is why RunAction
    			// runs a single operation per click.
    			ButtonGroup group = new ButtonGroup();
    			{
    				this.calculateRadio = new JRadioButton();
    				this.calculateRadio.addItemListener(new CalculateRadioItemListener());
    				this.radioPanel.add(this.calculateRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    				group.add(this.calculateRadio);
    				this.calculateRadio.setText(DataModel.getDefault().getCaption("MEASURE"));
    			}
    			{
    				this.estimateRadio = new JRadioButton();
    				this.estimateRadio.addItemListener(new EstimateRadioItemListener());
    				this.radioPanel.add(this.estimateRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    				group.add(this.estimateRadio);
    				// The INFORMALLY_ACTION and REVERSE_ACTION caption patterns are filled with
    				// the MEASURE caption to label the estimate and reverse options.
    				this.estimateRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFORMALLY_ACTION"), DataModel.getDefault().getCaption("MEASURE")));
    			}
    			{
    				this.uncalculateRadio = new JRadioButton();
    				this.uncalculateRadio.addItemListener(new UncalculateRadioItemListener());
    				this.radioPanel.add(this.uncalculateRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    				group.add(this.uncalculateRadio);
    				this.uncalculateRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("MEASURE")));
    			}
    		}
    	}
    	{
    		this.toDateLabel = new JLabel();
    		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
    		this.optionPanel.add(this.toDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.toDatePicker = new JDatePicker();
    		this.optionPanel.add(this.toDatePicker, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.prodClsCodeLabel = new JLabel();
    		this.prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
    		this.optionPanel.add(this.prodClsCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.prodClsCodePanel = new JPanel();
    		BorderLayout prodClsCodeLayout = new BorderLayout();
    		this.prodClsCodePanel.setLayout(prodClsCodeLayout);
    		this.optionPanel.add(this.prodClsCodePanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    		{
    			this.prodClsCodeField = new JTextField();
    			// Typed text is held in upper case.
    			this.prodClsCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    			this.prodClsCodePanel.add(this.prodClsCodeField);
    		}
    		{
    			this.prodClsCodeFilterButton = new JButton();
    			this.prodClsCodeFilterButton.setMargin(new Insets(0, 0, 0, 0));
    			this.prodClsCodeFilterButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    			this.prodClsCodeFilterButton.addActionListener(new ProdClsCodeFilterButtonActionListener());
    			this.prodClsCodePanel.add(this.prodClsCodeFilterButton, BorderLayout.EAST);
    		}
    	}
    	// Selected only after the date picker, class field and filter button exist, because this
    	// call fires the estimate listener, which edits all three; done earlier, it would reach
    	// null fields. It also leaves the criteria inputs editable at the start.
    	this.estimateRadio.setSelected(true);
    	{
    		this.radioFillerPanel = new JPanel();
    		// Filler with all the horizontal weight in column 3 pushes the radios to the left.
    		this.radioPanel.add(this.radioFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    	}
    	{
    		this.optionFillerPanel = new JPanel();
    		this.optionPanel.add(this.optionFillerPanel, new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    		// The filler takes the account book panel's preferred height, measured now that that
    		// panel is filled, so the option panel asks for that much extra height below the
    		// inputs.
    		this.optionFillerPanel.setPreferredSize(new Dimension(0, accountBookPanel.getPreferredSize().height));
    	}
    	{
    		this.progressPanel = new JPanel();
    		BorderLayout progressLayout = new BorderLayout();
    		this.progressPanel.setLayout(progressLayout);
    		// The worker shows its progress in this bottom panel, which is handed to it in
    		// internalFrameOpened.
    		this.getContentPane().add(this.progressPanel, BorderLayout.SOUTH);
    	}
    }
  }

  private void checkPermission() throws Exception {
    VariantHolder holder = new VariantHolder();
    // Asks whether the current user may use STOCK_COSTING, and the result overwrites permitted. It
    // runs on the worker after fetchData, so it is skipped when fetchData throws.
    this.permitted = SysUserPaHelper.validate(null, "STOCK_COSTING", Global.UNKNOWN_ID,
        holder);
  }

  /**
   * Enables the options that fit the account book status and selects one of them.
   */
  private void updateOptions() {
    // Status values as set by RunAction are N after an estimate or a reverse and D after a
    // calculate; any other value leaves enabling and selection unchanged.
    String value = this.accountBookDataSet.getString("AB_STATUS");

    // Status N allows estimate and calculate but not the reverse, and the condition below leaves
    // calculate selected in every case, e.g. after an estimate returns N, the next run defaults to
    // calculate.
    if (value.equals("N")) {
      this.estimateRadio.setEnabled(true);
      this.calculateRadio.setEnabled(true);
      this.uncalculateRadio.setEnabled(false);
      if (!this.calculateRadio.isSelected() || !this.estimateRadio.isSelected()) {
        this.calculateRadio.setSelected(true);
      }
    }
    else if (value.equals("D")) {
      // Status D allows only the reverse, and selects it so the next run undoes the calculation.
      this.estimateRadio.setEnabled(false);
      this.calculateRadio.setEnabled(false);
      this.uncalculateRadio.setEnabled(true);
      if (!this.uncalculateRadio.isSelected()) {
        this.uncalculateRadio.setSelected(true);
      }
    }
  }

  private Object fetchData() throws Exception {
    RecordSet[] rsArray = new RecordSet[1];
    // Status code list for the pick list, returned as element 0 and loaded by applyData.
    rsArray[0] = SysCodeHelper.getRecordSet("AB_STATUS"); // Load AB_STATUS

    // Remote stub bound to the default consumer's session.
    AccountBookReadme accountBookReadme = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(AccountBookReadme.class);

    VariantHolder holder = new VariantHolder();
    VariantHolder holder1 = new VariantHolder();

    // refresh exchanges record sets through holder.value; after a true result, the first record of
    // the first set it holds becomes accountBook, otherwise accountBook keeps its previous value.
    RecordSet[] accountBookArray = new RecordSet[3];
    accountBookArray[0] = new TransientRecordSet();
    holder.value = accountBookArray;

    if (accountBookReadme.refresh(holder, holder1)) {
      this.accountBook = ((RecordSet[])holder.value)[0].getRecord(0);
    }

    // accountBook travels through the field rather than the return value, so applyData depends on
    // this call having run first.
    return rsArray;
  }

  private void applyData(Object data) {
    RecordSet[] rsArray = (RecordSet[])data;

    // Filling the status list first lets the AB_STATUS_DESC pick list resolve once AB_STATUS is
    // set below.
    DataSetHelper.loadFromRecordSet(this.statusDataSet, rsArray[0]); // Load AB_STATUS

    if (this.accountBook != null) {
      // Copies the four period fields and the status into the open row; updateOptions then reads
      // AB_STATUS from this row.
      this.accountBookDataSet.setBigDecimal("INIT_FSCL_YEAR", this.accountBook.getField("INIT_FSCL_YEAR").getNumber());
      this.accountBookDataSet.setBigDecimal("INIT_FSCL_PERD", this.accountBook.getField("INIT_FSCL_PERD").getNumber());
      this.accountBookDataSet.setBigDecimal("CUR_FSCL_YEAR", this.accountBook.getField("CUR_FSCL_YEAR").getNumber());
      this.accountBookDataSet.setBigDecimal("CUR_FSCL_PERD", this.accountBook.getField("CUR_FSCL_PERD").getNumber());
      this.accountBookDataSet.setString("AB_STATUS", this.accountBook.getField("AB_STATUS").getString());
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent event) {
      // Only the first open sets up and starts the load; the hook clears firstOpened once it runs.
      if (!StockCostingFrame.this.firstOpened) {
        return;
      }

      // The worker gets the title, the progress panel and the toolbar and content panel.
      StockCostingFrame.this.worker.attachDesktop(getTitle(), 3, StockCostingFrame.this.progressPanel,
          new Component[] {StockCostingFrame.this.toolBar, StockCostingFrame.this.contentPanel});

      StockCostingFrame.this.worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The fetch runs before the permission check, and its result is passed on as the data
          // the hook below receives.
          Object data = fetchData();
          checkPermission();

          return data;
        }
      });

      StockCostingFrame.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // The hook removes itself so that its load handling acts only once.
          StockCostingFrame.this.worker.setHook(null);
          StockCostingFrame.this.firstOpened = false;

          boolean loaded = true;

          try {
            applyData(data);
          }
          catch (Exception e) {
            // A failure in applyData is reported to the user and counts as not loaded.
            loaded = false;

            JOptionPane.showMessageDialog(StockCostingFrame.this,
                                          ExceptionFormat.format(e),
                                          getTitle(), JOptionPane.ERROR_MESSAGE);
          }

          // Without permission, or without loaded data, the frame closes through the same closing
          // path as the close button; otherwise the radios are set from the loaded status.
          if (!StockCostingFrame.this.permitted || !loaded) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
          else {
            updateOptions();
          }
        }
      });

      // If the worker calls the resumer, the frame closes as well.
      StockCostingFrame.this.worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      StockCostingFrame.this.worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent event) {
      // The close button and the frame's own close control both end here, because the default
      // close operation does nothing; the worker is interrupted before the frame is disposed.
      StockCostingFrame.this.worker.interrupt();
      StockCostingFrame.this.dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent event) {
      // If the toolbar's top-level ancestor is a Window, that window is disposed along with the
      // frame.
      Container topLevelAncestor = toolBar.getTopLevelAncestor();
      if (topLevelAncestor instanceof Window) {
        ( (Window) topLevelAncestor).dispose();
      }
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // The icon is loaded only at run time, not in a design-time builder; the ShortDescription
      // value is the tooltip for the icon-only button.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Fires the closing event, which ThisInternalFrameListener handles.
      StockCostingFrame.this.doDefaultCloseAction();
    }
  }

  private class RunAction extends AbstractAction {
    RunAction() {
      super(DataModel.getDefault().getLabel("RUN"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // Each click replaces the worker body and hook before starting, so the radios and criteria
      // are read when the job runs on the worker.
      StockCostingFrame.this.worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          StockCosting stockCosting = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(StockCosting.class);
          VariantHolder holder = new VariantHolder();
          // The current status is the result if no radio is selected.
          String value = StockCostingFrame.this.accountBookDataSet.getString("AB_STATUS");

          // Only one of the three branches can run because the radios share a group; each one
          // throws RemoteException with the message left in holder when its call returns false.
          if (StockCostingFrame.this.estimateRadio.isSelected()) {
            HashMap criteria = new HashMap();

            // Only the estimate sends criteria: the chosen date and the product class text, which
            // may be empty.
            criteria.put("TO_DATE", StockCostingFrame.this.toDatePicker.getDate());
            criteria.put("PROD_CLS_CODE", StockCostingFrame.this.prodClsCodeField.getText());

            if (!stockCosting.periodEstimate(criteria, holder)) {
              throw new RemoteException((String) holder.value);
            }
            // Status after each operation: estimate gives N, calculate gives D and reverse gives
            // N. For example, a calculate on an N book returns D, and updateOptions then allows
            // only the reverse.
            value = "N";
          }

          if (StockCostingFrame.this.calculateRadio.isSelected()) {
            if (!stockCosting.periodCalculate(holder)) {
              throw new RemoteException((String) holder.value);
            }
            value = "D";
          }

          if (StockCostingFrame.this.uncalculateRadio.isSelected()) {
            if (!stockCosting.periodUncalculate(holder)) {
              throw new RemoteException((String) holder.value);
            }
            value = "N";
          }

          return value;
        }
      });

      StockCostingFrame.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object status) {
          // Removes itself so it reacts to this run only.
          StockCostingFrame.this.worker.setHook(null);
          JOptionPane.showMessageDialog(StockCostingFrame.this,
                                        DataModel.getDefault().
                                        getSentence("MSG_DONE"),
                                        getTitle(),
                                        JOptionPane.INFORMATION_MESSAGE);
          // The returned status is written into the row, then updateOptions enables and selects
          // the radios that match it.
          StockCostingFrame.this.accountBookDataSet.setString("AB_STATUS", (String) status);
          updateOptions();
        }
      });

      StockCostingFrame.this.worker.start();
    }
  }

  private class CalculateRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Only selection events act; the deselect event of the previously chosen radio is ignored.
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      // Calculate sends no criteria, so the date, the class field and the filter button are
      // locked.
      StockCostingFrame.this.toDatePicker.setEditable(false);
      StockCostingFrame.this.prodClsCodeField.setEditable(false);
      StockCostingFrame.this.prodClsCodeFilterButton.setEnabled(false);
    }
  }

  private class EstimateRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      // Estimate is the only operation that sends the date and the product class, so its inputs
      // are unlocked.
      StockCostingFrame.this.toDatePicker.setEditable(true);
      StockCostingFrame.this.prodClsCodeField.setEditable(true);
      StockCostingFrame.this.prodClsCodeFilterButton.setEnabled(true);
    }
  }

  private class UncalculateRadioItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      // The reverse sends no criteria either, so the inputs are locked as they are for calculate.
      StockCostingFrame.this.toDatePicker.setEditable(false);
      StockCostingFrame.this.prodClsCodeField.setEditable(false);
      StockCostingFrame.this.prodClsCodeFilterButton.setEnabled(false);
    }
  }

  private class ProdClsCodeFilterButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      RecordSet rs =
          ProductClassSelectDialog.select(StockCostingFrame.this, null, false,
                                          false);

      // A null result leaves the field unchanged; otherwise the PROD_CLS_CODE of the first
      // returned record replaces the text.
      if (rs != null) {
        StockCostingFrame.this.prodClsCodeField.setText(rs.getRecord(0).getField("PROD_CLS_CODE").getString());
      }
    }
  }
}
