/*
 * Builds an internal frame where the user picks voucher generators and units, a date range and an
 * optional progress code, then asks the remote VoucherGenerate service to generate for every
 * selected generator and unit pair. On first open a single background worker checks access and
 * loads unit hierarchies, progress codes and generators, and its hook fills the combos and the
 * selectable generator list on the event thread. Four StorageDataSets form two pick lists, one for
 * generators and one for units, and rows move between each pair through moveRows. Edit, load and
 * store listeners on those sets call refreshButtons, which keeps the buttons and counts in step.
 * Choosing a hierarchy reloads the unit lists; choosing none locks the selection to the session's
 * owner unit. The same worker is reused for the run, so each use sets its work and hook again
 * before calling start.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.finance.generalledger.intf.VoucherGenerate;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Most fields are Swing components built once in buildUi. The four data sets, the owner fields and
 * the two flags are the state that the listeners, actions and worker callbacks share.
 */
public class VoucherGenerateFrame extends FunctionFrame {

	private JButton runButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private JPanel statusPanel;

	private JPanel optionPanel;
	
	/**
	 * One worker serves both the opening load and every run. The load sets a worker, hook,
	 * corrector and resumer, the hook clears three of them, and the run sets its own worker and
	 * hook before it starts.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Only the load hook sets this to false, so a load that fails or is cancelled leaves it true.
	 */
	private boolean firstOpen = true;
	private JPanel mainPanel;
	private JLabel unitHierLabel;
	private JComboBox unitHierCombo;
	private JPanel contentPanel;
	private JPanel unitListsPanel;
	private JPanel genListsPanel;
	private JPanel unselGenPanel;
	private JPanel genButtonPanel;
	private JPanel selGenPanel;
	private JPanel unselUnitPanel;
	private JPanel unitButtonPanel;
	private JPanel selUnitPanel;
	private TableScrollPane unselGenScrollPane;
	private JdbTable unselGenTable;
	private TableScrollPane selGenScrollPane;
	private JdbTable selGenTable;
	private JButton selectGenButton;
	private JButton selectAllGenButton;
	private JButton delGenButton;
	private JButton delAllGenButton;
	private JdbTable unselUnitTable;
	private TableScrollPane unselUnitScrollPane;
	private TableScrollPane selUnitScrollPane;
	private JdbTable selUnitTable;
	private JButton selectUnitButton;
	private JButton selectAllUnitButton;
	private JButton delUnitButton;
	private JButton delAllUnitButton;
	private JPanel listsPanel;
	private JLabel fromDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JDatePicker toDatePicker;
	private JLabel progressLabel;
	private JComboBox progressCombo;
	private JPanel fillerPanel;
	private JPanel unselGenFooter;
	private JPanel unselGenFooterSpacer;
	private JPanel unselGenCountPanel;
	private JLabel unselGenCountCaption;
	private JLabel unselGenCountLabel;
	private JPanel selGenFooter;
	private JPanel selGenFooterSpacer;
	private JPanel selGenCountPanel;
	private JLabel selGenCountCaption;
	private JLabel selGenCountLabel;
	private JPanel unselUnitFooter;
	private JPanel unselUnitFooterSpacer;
	private JPanel unselUnitCountPanel;
	private JLabel unselUnitCountCaption;
	private JLabel unselUnitCountLabel;
	private JPanel selUnitFooter;
	private JPanel selUnitFooterSpacer;
	private JPanel selUnitCountPanel;
	private JLabel selUnitCountCaption;
	private JLabel selUnitCountLabel;
	/**
	 * Holds the VCH_PROGRESS_WHEN_GENERATED parameter. loadData writes it on the worker thread and
	 * applyData reads it on the event thread.
	 */
	private String progressValue;

	/**
	 * Stays false until checkAccess sets it, so the load hook closes the frame unless validation
	 * has explicitly returned true.
	 */
	private boolean accessAllowed = false;

	/**
	 * True only while no hierarchy is chosen and the owner is the single selected unit. Its one
	 * check is in the double-click handler on the selected-unit table, because the unit buttons
	 * are hidden in that state.
	 */
	private boolean unitSelectionLocked = false;

	/**
	 * Read from the session once in the constructor. They fill the only selected row when no
	 * hierarchy is chosen, and they head the selectable list when a hierarchy is chosen.
	 */
	private BigDecimal ownerId;
	private String ownerCode;
	private String ownerName;
	
	/**
	 * Generators move between unselGenData and selGenData, and units move between unselUnitData
	 * and selUnitData. Each pair is built with the same column models in the same order, and
	 * moveRows relies on that when it copies a row across with copyTo.
	 */
	private StorageDataSet unselGenData;
	private StorageDataSet selGenData;
	private StorageDataSet unselUnitData;
	private StorageDataSet selUnitData;

	/**
	 * Scratch set used only inside the hierarchy item listener. Each hierarchy change makes a new
	 * one, even though it is held in a field.
	 */
	private RecordSet unitRecordSet;
	
	/**
	 * Static, so every frame instance shares one format that is built once when the class loads.
	 */
	private static RecordFormat unitRecordFormat;
	
	static {
		// Record layout used to build the selectable unit list: id, code and name, matching the
		// unit data set columns.
		unitRecordFormat = new RecordFormat("@");
		
		// The three fields are appended in the same order as the unit data set columns: id, code,
		// name.
		unitRecordFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
		unitRecordFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_CODE"));
		unitRecordFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_NAME"));
	}

	public VoucherGenerateFrame() {
		// Owner id, code and name come from the session and stand in for the single unit used when
		// no hierarchy is chosen.
		ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		ownerCode = (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE");
		ownerName = (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME");
		
		// pack below resizes the frame to its preferred size, which comes mostly from the
		// row-height-based scroll pane sizes. Only the origin set here is sure to remain.
		this.setBounds(0, 0, 600, 1000);
		// An exception from buildUi is printed and construction carries on, so the caller still
		// receives a frame, and that frame may be only partly built.
		try {
			this.buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.pack();
	}
	
	private void buildUi() throws Exception {
		// The two captions are joined with no separator between them.
		this.setTitle(DataModel.getDefault().getCaption("VCH")
				+ DataModel.getDefault().getCaption("GENERATE"));
		// Closing goes through internalFrameClosing, which interrupts the worker before dispose.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		
		// The listeners added below call refreshButtons, which uses buttons created further down.
		// No rows reach these sets during buildUi, so nothing fires before the buttons exist.
		this.selGenData = new StorageDataSet();
		this.unselGenData = new StorageDataSet();
		this.selUnitData = new StorageDataSet();
		this.unselUnitData = new StorageDataSet();
		
		{
			// unselected generator columns
			Column column;
			
			// The run loop reads this column back by the name VGR_ID.
			column = new Column();
			column.setModel("VCH_GNR.VGR_ID");
			Column unselIdCol = column; 
			column = new Column();
			column.setModel("VCH_GNR.VGR_NAME");
			// The name shows in upper case. Rows are not edited in the table, so this setting only
			// affects display.
			column.setCharacterCase(CharacterCase.upperCase);
			Column unselNameCol = column;
			this.unselGenData.setColumns(new Column[] { unselIdCol, unselNameCol });
			this.unselGenData.open();
			// The unselected sets also get load and store listeners because
			// DataSetHelper.loadFromRecordSet fills them in bulk. The selected sets only gain or
			// lose single rows, so edit listeners are enough for them.
			this.unselGenData.addLoadListener(new UnSelPrivDataSetLoadListener());
			this.unselGenData.addStoreListener(new UnSelPrivDataSetStoreListener());
			this.unselGenData.addEditListener(new UnSelPrivDataSetEditListener());
			// Read-only, so rows change only through the move actions and code, never through cell
			// editing.
			this.unselGenData.setEditable(false);
		}
		
		{
			// selected generator columns
			Column column;
			
			column = new Column();
			column.setModel("VCH_GNR.VGR_ID");
			Column selIdCol = column; 
			column = new Column();
			column.setModel("VCH_GNR.VGR_NAME");
			column.setCharacterCase(CharacterCase.upperCase);
			Column selNameCol = column;
			this.selGenData.setColumns(new Column[] { selIdCol, selNameCol });
			this.selGenData.open();
			this.selGenData.addEditListener(new SelPrivDataSetEditListener());
			this.selGenData.setEditable(false);
		}
		
		{
			// unselected unit columns
			Column column;
			
			column = new Column();
			column.setModel("SYS_UNIT.UNIT_ID");
			// The id is hidden but kept, because generation reads UNIT_ID from the selected rows.
			column.setVisible(0);
			Column unselIdCol = column; 
			column = new Column();
			column.setModel("SYS_UNIT.UNIT_CODE");
			column.setCharacterCase(CharacterCase.upperCase);
			Column unselCodeCol = column; 
			column = new Column();
			column.setModel("SYS_UNIT.UNIT_NAME");
			Column unselNameCol = column;
			this.unselUnitData.setColumns(new Column[] { unselIdCol,
					unselCodeCol, unselNameCol });
			this.unselUnitData.open();
			this.unselUnitData.addLoadListener(new UnSelUnitPrivDataSetLoadListener());
			this.unselUnitData.addStoreListener(new UnSelUnitPrivDataSetStoreListener());
			this.unselUnitData.addEditListener(new UnSelUnitPrivDataSetEditListener());
			this.unselUnitData.setEditable(false);
		}
		
		{
			// selected unit columns
			Column column;
			
			// Mirrors the unselected unit set column for column, so moved rows keep their hidden
			// UNIT_ID, which the run loop reads with getBigDecimal.
			column = new Column();
			column.setModel("SYS_UNIT.UNIT_ID");
			column.setVisible(0);
			Column selIdCol = column; 
			column = new Column();
			column.setModel("SYS_UNIT.UNIT_CODE");
			column.setCharacterCase(CharacterCase.upperCase);
			Column selCodeCol = column; 
			column = new Column();
			column.setModel("SYS_UNIT.UNIT_NAME");
			Column selNameCol = column;
			this.selUnitData.setColumns(new Column[] { selIdCol,
					selCodeCol, selNameCol });
			this.selUnitData.open();
			this.selUnitData.addEditListener(new SelUnitPrivDataSetEditListener());
			this.selUnitData.setEditable(false);
		}
		
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text leaves only the icon showing, and the caption still appears as the
		// tooltip from SHORT_DESCRIPTION. closeAction and runAction are field initializers, so
		// they exist before the constructor calls buildUi.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
			
		this.runButton = new JButton();
		this.runButton.setAction(this.runAction);
		this.runButton.setText("");
		this.toolBar.add(this.runButton);

		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
				this.contentPanel = new JPanel();
				this.contentPanel
						.setLayout(new BorderLayout());
				this.mainPanel.add(this.contentPanel,
						BorderLayout.CENTER);
				this.optionPanel = new JPanel();
				this.contentPanel.add(this.optionPanel, BorderLayout.NORTH);
			this.optionPanel.setBorder(new TitledBorder(null,
					DataModel.getDefault().getCaption("OPTION"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			// The options sit at columns 1-2, 4-5, 7-8 and 10-11. Columns 0, 3, 6 and 9 are left
			// empty with a 5-pixel minimum width, so they act as gaps between the label and field
			// pairs.
			GridBagLayout optionPanelLayout = new GridBagLayout();
			optionPanelLayout.rowHeights = new int[] { 0, 5 };
			optionPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			this.optionPanel.setLayout(optionPanelLayout);
			{
				this.unitHierLabel = new JLabel();
				this.optionPanel.add(this.unitHierLabel,
						new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.unitHierLabel.setText(DataModel.getDefault().getLabel(
						"SYS_UNIT_HIER"));
			}
			{
				this.unitHierCombo = new JComboBox();
				this.optionPanel.add(this.unitHierCombo,
						new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.unitHierCombo.addItemListener(new UnitHierComboItemListener());
				// A twelve-character prototype fixes the combo's width so it does not change when
				// applyData replaces the model.
				this.unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
			}
			{
				this.fromDateLabel = new JLabel();
				this.optionPanel.add(this.fromDateLabel,
						new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.fromDateLabel.setText(DataModel.getDefault().getLabel(
						"FROM_DATE"));
			}
			{
				this.fromDatePicker = new JDatePicker();
				this.optionPanel.add(this.fromDatePicker,
						new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				// Left empty until applyData sets both dates to the previous day.
				this.fromDatePicker.setDate(null);
			}
			{
				this.toDateLabel = new JLabel();
				this.optionPanel.add(this.toDateLabel,
						new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.toDateLabel.setText(DataModel.getDefault().getLabel(
						"TO_DATE"));
			}
			{
				this.toDatePicker = new JDatePicker();
				this.optionPanel.add(this.toDatePicker,
						new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.toDatePicker.setDate(null);
			}
			{
				this.progressLabel = new JLabel();
				this.optionPanel.add(this.progressLabel,
						new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.progressLabel
						.setText(DataModel.getDefault().getLabel("VCH.PROGRESS"));
			}
			{
				this.progressCombo = new JComboBox();
				this.optionPanel.add(this.progressCombo,
						new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
				this.progressCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
			}
			{
				// Only the filler has weightx 1.0, so it takes all spare width and keeps the
				// option fields packed to the left.
				this.fillerPanel = new JPanel();
				this.optionPanel.add(this.fillerPanel,
						new GridBagConstraints(12, 0, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								10, 0));
			}
				// Generators go in column 0 and units in column 1, and both have weight 1.0, so
				// they share the width equally.
				this.listsPanel = new JPanel();
				this.contentPanel.add(this.listsPanel, BorderLayout.CENTER);
				GridBagLayout listsPanelLayout = new GridBagLayout();
				this.listsPanel.setLayout(listsPanelLayout);
				{
					this.genListsPanel = new JPanel();
					GridBagLayout genListsPanelLayout = new GridBagLayout();
					this.genListsPanel.setLayout(genListsPanelLayout);
					this.listsPanel.add(this.genListsPanel,
							new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					{
						this.unselGenPanel = new JPanel();
						this.genListsPanel.add(this.unselGenPanel,
								new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH,
										new Insets(0, 0, 0, 0), 0, 0));
						this.unselGenPanel.setBorder(new TitledBorder(null,
								MessageFormat.format(DataModel.getDefault()
										.getCaption("SELECTABLE_LIST_OF"),
										DataModel.getDefault().getCaption(
												"GENERATOR")),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
					}
					{
						// Buttons sit on rows 0, 2, 4 and 6, and rows 1, 3 and 5 are 5-pixel gaps
						// between them. Columns 0 and 2 pad the buttons on both sides.
						this.genButtonPanel = new JPanel();
						GridBagLayout genButtonPanelLayout = new GridBagLayout();
						genButtonPanelLayout.rowHeights = new int[] { 0, 5, 0,
								5, 0, 5, 0 };
						genButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
						this.genButtonPanel.setLayout(genButtonPanelLayout);
						this.genListsPanel.add(this.genButtonPanel,
								new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH,
										new Insets(0, 0, 0, 0), 0, 0));
						{
							// Created inside the button block, but added to genListsPanel at
							// column 2, to the right of the buttons.
							this.selGenPanel = new JPanel();
							this.genListsPanel.add(this.selGenPanel,
									new GridBagConstraints(2, 0, 1, 1, 1.0,
											1.0, GridBagConstraints.CENTER,
											GridBagConstraints.BOTH,
											new Insets(0, 0, 0, 0), 0, 0));
							this.selGenPanel.setBorder(new TitledBorder(null,
									MessageFormat.format(DataModel.getDefault()
											.getCaption("SELECTED_LIST_OF"),
											DataModel.getDefault().getCaption(
													"GENERATOR")),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION, null, null));
							{
								this.unselGenPanel.setLayout(new BorderLayout());
								{
									this.unselGenScrollPane = new TableScrollPane();
									this.unselGenPanel.add(
											this.unselGenScrollPane, BorderLayout.CENTER);
									{
										this.unselGenTable = new JdbTable();
										this.unselGenScrollPane
												.setViewportView(this.unselGenTable);
										this.unselGenTable.setDataSet(this.unselGenData);
										this.unselGenTable.setName("unselectedGeneratorTable");
										this.unselGenTable
												.addMouseListener(new UnSelGenTableMouseListener());
									}
									// The size is 10 row heights wide and 20 tall. With a 16-pixel
									// row, for example, it is 160 by 320.
									this.unselGenScrollPane.setPreferredSize(new java.awt.Dimension(
											this.unselGenTable.getRowHeight() * 10, this.unselGenTable
													.getRowHeight() * 20));
								}
							}
							{
								this.unselGenFooter = new JPanel();
								BorderLayout unselGenFooterLayout1 = new BorderLayout();
								this.unselGenFooter.setLayout(unselGenFooterLayout1);
								this.unselGenPanel.add(this.unselGenFooter, BorderLayout.SOUTH);
								{
									// The spacer fills the footer's CENTER, which pushes the count
									// panel to the right-hand edge.
									this.unselGenFooterSpacer = new JPanel();
									this.unselGenFooter.add(this.unselGenFooterSpacer);
								}
								{
									this.unselGenCountPanel = new JPanel();
									this.unselGenFooter.add(this.unselGenCountPanel, BorderLayout.EAST);
									{
										this.unselGenCountCaption = new JLabel();
										this.unselGenCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
										this.unselGenCountPanel.add(this.unselGenCountCaption);
									}
									{
										this.unselGenCountLabel = new JLabel();
										this.unselGenCountPanel.add(this.unselGenCountLabel);
										// Shows 0 until refreshButtons first runs after the
										// generators load.
										this.unselGenCountLabel.setText("0");
									}
								}
							}
							{
								this.selGenPanel.setLayout(new BorderLayout());
								{
									this.selGenScrollPane = new TableScrollPane();
									this.selGenPanel.add(this.selGenScrollPane,
											BorderLayout.CENTER);
									{
										this.selGenTable = new JdbTable();
										this.selGenScrollPane.setViewportView(this.selGenTable);
										this.selGenTable.setDataSet(this.selGenData);
										this.selGenTable.setName("selectedGeneratorTable");
										this.selGenTable.addMouseListener(new SelGenTableMouseListener());
									}
									this
											.selGenScrollPane
											.setPreferredSize(new java.awt.Dimension(
													this.selGenTable
															.getRowHeight() * 10,
													this.selGenTable
															.getRowHeight() * 20));
								}
							}
							{
								this.selGenFooter = new JPanel();
								BorderLayout selGenFooterLayout = new BorderLayout();
								this.selGenFooter.setLayout(selGenFooterLayout);
								this.selGenPanel.add(this.selGenFooter, BorderLayout.SOUTH);
								{
									this.selGenFooterSpacer = new JPanel();
									this.selGenFooter.add(this.selGenFooterSpacer);
								}
								{
									this.selGenCountPanel = new JPanel();
									this.selGenFooter.add(this.selGenCountPanel, BorderLayout.EAST);
									{
										this.selGenCountCaption = new JLabel();
										this.selGenCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
										this.selGenCountPanel.add(this.selGenCountCaption);
									}
									{
										this.selGenCountLabel = new JLabel();
										this.selGenCountPanel.add(this.selGenCountLabel);
										this.selGenCountLabel.setText("0");
									}
								}
							}
							{
								this.selectGenButton = new JButton();
								this.genButtonPanel.add(this.selectGenButton,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.BOTH,
												new Insets(0, 0, 0, 0), 0, 0));
								this.selectGenButton.setAction(this.selectGenAction);
							}
							{
								this.selectAllGenButton = new JButton();
								this.genButtonPanel.add(this.selectAllGenButton,
										new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
								this.selectAllGenButton.setAction(this.selectAllGenAction);
							}
							{
								this.delGenButton = new JButton();
								this.genButtonPanel.add(this.delGenButton,
										new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
								this.delGenButton.setAction(this.delGenAction);
							}
							{
								this.delAllGenButton = new JButton();
								this.genButtonPanel.add(this.delAllGenButton,
										new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
												GridBagConstraints.WEST,
												GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
								this.delAllGenButton.setAction(this.delAllGenAction);
							}
						}
					}
				}
				{
					this.unitListsPanel = new JPanel();
					GridBagLayout unitListsPanelLayout = new GridBagLayout();
					this.unitListsPanel.setLayout(unitListsPanelLayout);
					this.listsPanel.add(this.unitListsPanel,
							new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					{
						this.unselUnitPanel = new JPanel();
						this.unitListsPanel.add(this.unselUnitPanel,
								new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH,
										new Insets(0, 0, 0, 0), 0, 0));
						this.unselUnitPanel.setBorder(new TitledBorder(null,
								MessageFormat.format(DataModel.getDefault()
										.getCaption("SELECTABLE_LIST_OF"),
										DataModel.getDefault().getCaption(
												"SYS_UNIT")),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
					}
					{
						this.unitButtonPanel = new JPanel();
						GridBagLayout unitButtonPanelLayout = new GridBagLayout();
						unitButtonPanelLayout.rowHeights = new int[] { 0, 5, 0,
								5, 0, 5, 0 };
						unitButtonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
						this.unitButtonPanel.setLayout(unitButtonPanelLayout);
						// Placed at column 2, so column 1 of unitListsPanel stays empty. The
						// hierarchy listener hides this panel together with unselUnitPanel
						// whenever no hierarchy is chosen.
						this.unitListsPanel.add(this.unitButtonPanel,
								new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH,
										new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						this.selUnitPanel = new JPanel();
						this.unitListsPanel.add(this.selUnitPanel,
								new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH,
										new Insets(0, 0, 0, 0), 0, 0));
						this.selUnitPanel.setBorder(new TitledBorder(null,
								MessageFormat.format(DataModel.getDefault()
										.getCaption("SELECTED_LIST_OF"),
										DataModel.getDefault().getCaption(
												"SYS_UNIT")),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
						{
							this.unselUnitPanel.setLayout(new BorderLayout());
							{
								this.unselUnitScrollPane = new TableScrollPane();
								this.unselUnitPanel.add(
										this.unselUnitScrollPane, BorderLayout.CENTER);
								{
									this.unselUnitTable = new JdbTable();
									this.unselUnitScrollPane
											.setViewportView(this.unselUnitTable);
									this.unselUnitTable.setDataSet(this.unselUnitData);
									this.unselUnitTable.setName("unselectedUnitTable");
									this.unselUnitTable
											.addMouseListener(new UnSelUnitTableMouseListener());
								}
								this.unselUnitScrollPane.setPreferredSize(new java.awt.Dimension(
										this.unselUnitTable.getRowHeight() * 10, this.unselUnitTable
												.getRowHeight() * 20));
							}
						}
						{
							this.unselUnitFooter = new JPanel();
							BorderLayout unselUnitFooterLayout = new BorderLayout();
							this.unselUnitFooter.setLayout(unselUnitFooterLayout);
							this.unselUnitPanel.add(this.unselUnitFooter, BorderLayout.SOUTH);
							{
								this.unselUnitFooterSpacer = new JPanel();
								this.unselUnitFooter.add(this.unselUnitFooterSpacer);
							}
							{
								this.unselUnitCountPanel = new JPanel();
								this.unselUnitFooter.add(this.unselUnitCountPanel, BorderLayout.EAST);
								{
									this.unselUnitCountCaption = new JLabel();
									this.unselUnitCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
									this.unselUnitCountPanel.add(this.unselUnitCountCaption);
								}
								{
									this.unselUnitCountLabel = new JLabel();
									this.unselUnitCountPanel.add(this.unselUnitCountLabel);
									this.unselUnitCountLabel.setText("0");
								}
							}
						}
						{
							this.selUnitPanel.setLayout(new BorderLayout());
							{
								this.selUnitScrollPane = new TableScrollPane();
								this.selUnitPanel.add(this.selUnitScrollPane,
										BorderLayout.CENTER);
								{
									this.selUnitTable = new JdbTable();
									this.selUnitScrollPane.setViewportView(this.selUnitTable);
									this.selUnitTable.setDataSet(this.selUnitData);
									this.selUnitTable.setName("selectedUnitTable");
									this.selUnitTable.addMouseListener(new SelUnitTableMouseListener());
								}
								this
										.selUnitScrollPane
										.setPreferredSize(new java.awt.Dimension(
												this.selUnitTable
														.getRowHeight() * 10,
												this.selUnitTable
														.getRowHeight() * 20));
							}
						}
						{
							this.selUnitFooter = new JPanel();
							BorderLayout selUnitFooterLayout = new BorderLayout();
							this.selUnitFooter.setLayout(selUnitFooterLayout);
							this.selUnitPanel.add(this.selUnitFooter, BorderLayout.SOUTH);
							{
								this.selUnitFooterSpacer = new JPanel();
								this.selUnitFooter.add(this.selUnitFooterSpacer);
							}
							{
								this.selUnitCountPanel = new JPanel();
								this.selUnitFooter.add(this.selUnitCountPanel, BorderLayout.EAST);
								{
									this.selUnitCountCaption = new JLabel();
									this.selUnitCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
									this.selUnitCountPanel.add(this.selUnitCountCaption);
								}
								{
									this.selUnitCountLabel = new JLabel();
									this.selUnitCountPanel.add(this.selUnitCountLabel);
									this.selUnitCountLabel.setText("0");
								}
							}
						}
						{
							this.selectUnitButton = new JButton();
							this.unitButtonPanel.add(this.selectUnitButton,
									new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST,
											GridBagConstraints.BOTH,
											new Insets(0, 0, 0, 0), 0, 0));
							this.selectUnitButton.setAction(this.selectUnitAction);
						}
						{
							this.selectAllUnitButton = new JButton();
							this.unitButtonPanel.add(this.selectAllUnitButton,
									new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST,
											GridBagConstraints.HORIZONTAL,
											new Insets(0, 0, 0, 0), 0, 0));
							this.selectAllUnitButton.setAction(this.selectAllUnitAction);
						}
						{
							this.delUnitButton = new JButton();
							this.unitButtonPanel.add(this.delUnitButton,
									new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST,
											GridBagConstraints.HORIZONTAL,
											new Insets(0, 0, 0, 0), 0, 0));
							this.delUnitButton.setAction(this.delUnitAction);
						}
						{
							this.delAllUnitButton = new JButton();
							this.unitButtonPanel.add(this.delAllUnitButton,
									new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST,
											GridBagConstraints.HORIZONTAL,
											new Insets(0, 0, 0, 0), 0, 0));
							this.delAllUnitButton.setAction(this.delAllUnitAction);
						}
					}
				}
		{
			// The status panel is passed to the worker in internalFrameOpened.
			this.statusPanel = new JPanel();
			this.statusPanel.setLayout(new BorderLayout());
			this.getContentPane().add(this.statusPanel, BorderLayout.SOUTH);		
		}
	}
	
	/**
	 * Only records the result. The opening hook closes the frame after the data is applied
	 * whenever access is denied.
	 */
	private void checkAccess() throws Exception {
		// The holder filled by validate is not read afterwards; only the boolean result is kept.
		VariantHolder vh = new VariantHolder();
		// Called from the worker right before loadData, so accessAllowed is already set when the
		// hook reads it on the event thread.
		this.accessAllowed = SysUserPaHelper.validate(null, "VOUCHER_GENERATE",
				Global.UNKNOWN_ID, vh);
	}
	
	/**
	 * Runs on the worker thread. The three sets are returned in a fixed order that applyData reads
	 * by index: 0 for hierarchies, 1 for progress codes, 2 for generators.
	 */
	private Object loadData() throws RemoteException {
		RecordSet[] result = new RecordSet[3];
		result[0] = SysUnitHierarchyHelper.getJoinedRecordSet();
		result[1] = SysCodeHelper.getRecordSet("VCH_PROG");
		
		// The stub is built from the current session each time; the run action builds its own in
		// the same way.
		VoucherGenerate vg = (new RMIProxy(Consumer
				.getDefaultConsumer().getSession()))
				.newStub(VoucherGenerate.class);
		
		// vh starts as an empty TransientRecordSet and is read back as a RecordSet after the call.
		VariantHolder vh = new VariantHolder();
		vh.value = new TransientRecordSet();
		VariantHolder vh2 = new VariantHolder();
		// A false result carries the server's message in vh2; it is rethrown so that the corrector
		// closes the frame.
		if (!vg.listGenerator (vh, vh2))
			throw new RemoteException((String) vh2.value);
		
		// A non-null result here means listGenerator returned true; a false result has already
		// thrown above.
		result[2] = (RecordSet) vh.value;
		// Stored in a field instead of being returned in the array; applyData reads it later and
		// calls length() on it.
		this.progressValue = SysParameterHelper.getValue("VCH_PROGRESS_WHEN_GENERATED");
		
		return result;
	}
	
	/**
	 * Runs in the hook on the event thread once loadData has finished; it expects the array that
	 * loadData builds.
	 */
	private void applyData(Object data) {
		// Any object other than the three-element array from loadData fails this cast.
		RecordSet[] result = (RecordSet[]) data;
		int i;
		
		Vector v = new Vector();
		// The blank leading entry is how "no hierarchy" is chosen, and the item listener maps it
		// to the owner unit alone.
		v.add(new CodeValue("", ""));
		// Each hierarchy becomes one CodeValue with UNIT_HIER_ID as code and UNIT_HIER_NAME as
		// text. For example, two hierarchies give a three-item model with the blank entry at index
		// 0.
		for (i = 0; i < result[0].recordCount(); i++) {
			v.add(new CodeValue(result[0].getRecord(i).getField("UNIT_HIER_ID")
					.getString(), result[0].getRecord(i).getField(
					"UNIT_HIER_NAME").getString()));
		}

		this.unitHierCombo.setModel(new DefaultComboBoxModel(v));
		// A DefaultComboBoxModel built from a non-empty vector selects its first item, so this
		// step clears that selection again and nothing is picked.
		this.unitHierCombo.setSelectedIndex(-1);
		
		//VCH_PROGRESS
		RecordSet vch_progress = result[1];

		v = new Vector();
		v.add(new CodeValue("", ""));
	    // The combo only ever holds the blank entry plus, at most, the single code named by the
	    // VCH_PROGRESS_WHEN_GENERATED parameter, and that entry appears only when the code exists
	    // in VCH_PROG. An empty parameter leaves just the blank entry.
	    if (this.progressValue.length() != 0)
	    	for (i = 0; i < vch_progress.recordCount(); i++)
	    		if (this.progressValue.equals(vch_progress.getRecord(i).getField("CODE").getString()))
	    			v.add(new CodeValue(this.progressValue, vch_progress.getRecord(i).getField("DESCRIPTION").getString()));
		
		// Unlike the hierarchy combo, this one keeps the model's default selection, the blank
		// first item, so a run without a choice sends PROGRESS as an empty string.
		this.progressCombo.setModel(new DefaultComboBoxModel(v));
		
		// Both dates default to the day before today; for example, opened on the 15th, both
		// pickers show the 14th.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		// Both pickers get the same Date object from the calendar.
		this.fromDatePicker.setDate(cal.getTime());
		this.toDatePicker.setDate(cal.getTime());
		
		// Loaded last. The load listener then refreshes the buttons, and the hook calls
		// refreshButtons once more.
		DataSetHelper.loadFromRecordSet(this.unselGenData, result[2]);
	}

	/**
	 * Run needs at least one generator and one unit selected. Each arrow button is enabled only
	 * when its source list has rows, and the counts are refreshed at the same time.
	 */
	private void refreshButtons() {
		// For example, two selected generators and no selected units leave Run disabled; it is
		// enabled again after one unit is moved across.
		this.runButton.setEnabled(this.selGenData.getRowCount() > 0 && this.selUnitData.getRowCount() > 0);
		
		this.selectGenButton.setEnabled(this.unselGenData.getRowCount() > 0);
		this.selectAllGenButton.setEnabled(this.unselGenData.getRowCount() > 0);
		this.delGenButton.setEnabled(this.selGenData.getRowCount() > 0);
		this.delAllGenButton.setEnabled(this.selGenData.getRowCount() > 0);
		
		this.selectUnitButton.setEnabled(this.unselUnitData.getRowCount() > 0);
		this.selectAllUnitButton.setEnabled(this.unselUnitData.getRowCount() > 0);
		this.delUnitButton.setEnabled(this.selUnitData.getRowCount() > 0);
		this.delAllUnitButton.setEnabled(this.selUnitData.getRowCount() > 0);
		
		this.unselGenCountLabel.setText(Integer.toString(this.unselGenData.getRowCount()));
		this.selGenCountLabel.setText(Integer.toString(this.selGenData.getRowCount()));
		this.unselUnitCountLabel.setText(Integer.toString(this.unselUnitData.getRowCount()));
		this.selUnitCountLabel.setText(Integer.toString(this.selUnitData.getRowCount()));
	}
	
	/**
	 * Moves the table's selected rows from the table's own data set to the given set. The selected
	 * table row indexes are used directly as data set row numbers.
	 */
	private void moveRows(JdbTable table, DataSet to) {
		// Nothing is selected, so nothing is moved; callers may trigger this from a button or a
		// double click with no selection.
		if (table.getSelectedRow() < 0)
			return;

		DataSet from = table.getDataSet();
		int[] selection = table.getSelectedRows();
		DataRow fromRow = new DataRow(from);
		DataRow toRow = new DataRow(to);
		// Example: with rows A, B, C and D and rows 1 and 3 selected, the first pass appends B
		// then D to the target, and the second pass deletes B and D, leaving A and C.
		long[] internalRows = new long[selection.length];

		// Rows are copied in the first pass and deleted in the second because deleting would shift
		// the view indexes still held in selection. Internal row ids are recorded since they stay
		// valid while other rows are removed.
		for (int i = 0; i < selection.length; i++) {
			// Moving the cursor here is what makes getInternalRow below refer to this row.
			from.goToRow(selection[i]);
			from.getDataRow(selection[i], fromRow);
			fromRow.copyTo(toRow);

			// Each added and deleted row fires the edit listeners, so refreshButtons runs once for
			// every row moved.
			to.addRow(toRow);
			to.post();
			// The copy loop only posts to the target, so the source is still on the row just read
			// and its internal row is that one.
			internalRows[i] = from.getInternalRow();
			// Keeps the target cursor on the newest row.
			to.last();
		}

		for (int i = 0; i < internalRows.length; i++) {
			from.goToInternalRow(internalRows[i]);
			from.deleteRow();
			// After each delete the source cursor goes to the last row; the next goToInternalRow
			// repositions it anyway.
			from.last();
		}
	}

	/**
	 * The row order is kept: rows land in the target in their source order, after any rows already
	 * there.
	 */
	private void moveAllRows(JdbTable table, DataSet to) {
		// Selecting every row in the table lets the move-all case reuse the same two-pass copy and
		// delete as a partial move.
		table.selectAll();

		this.moveRows(table, to);
	}

	private CloseAction closeAction = new CloseAction();

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// In a GUI designer the icon is not loaded from the classpath; only the caption and
			// tooltip are set.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/close.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Disposes the frame directly. JInternalFrame.dispose then fires the closed event, so
			// internalFrameClosed still runs.
			VoucherGenerateFrame.this.dispose();
		}
	}

	private RunAction runAction = new RunAction();

	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/run.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			// Dates are read on the event thread before the worker starts, so later edits to the
			// pickers do not affect a run already in progress.
			final HashMap params = new HashMap();
			// Either date may be null if the picker holds no date; the value is passed on as it
			// is.
			params.put("FROM_DATE", fromDatePicker.getDate());
			params.put("TO_DATE", toDatePicker.getDate());
			// A null selection sends PROGRESS as an empty string, the same value as the blank
			// first combo entry.
			if(progressCombo.getSelectedItem() != null)	{
				// The selected CodeValue's code is sent. For the blank entry that code is an empty
				// string.
				params.put("PROGRESS", ((CodeValue) progressCombo.getSelectedItem()).code.toString());
			} else {
				params.put("PROGRESS", "");
			}

		
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder vh2 = new VariantHolder();
					// The work reads selGenData and selUnitData from the worker thread and moves
					// their cursors while it runs.
					VoucherGenerate vg = (new RMIProxy(
							Consumer.getDefaultConsumer().getSession()))
							.newStub(VoucherGenerate.class);

					String generatorId;
					BigDecimal unitId;
					
					// generate for every selected generator and unit pair
					for (int i = 0; i < selGenData.rowCount(); i ++) {
						// Example: two selected generators and three selected units make six
						// generate calls, with the first generator paired with units 1 to 3, then
						// the second generator with the same three units.
						selGenData.goToRow(i);
						generatorId = selGenData.getString("VGR_ID");
						unitId = null;

						// The selected-unit list is walked again in full for every generator, so
						// moving its cursor here does not disturb the outer loop over selGenData.
						for (int j = 0; j < selUnitData.rowCount(); j ++){
							// Each unit row is read by its UNIT_ID column, which is hidden in the
							// table but present in the data set.
							selUnitData.goToRow(j);
							unitId = selUnitData.getBigDecimal("UNIT_ID");
							
							// The first false result ends the whole run with the server's message.
							// Pairs already generated stay done, and the remaining pairs are not
							// attempted.
							if (!vg.generate (unitId, generatorId, params, vh2))
								throw new Exception((String) vh2.value);
						}
					}
					
					return null;
				}
			});
			// The hook is set to an empty one so that the hook left from the opening load, which
			// calls applyData, does not run again after generation.
			wireWorker.setHook(new WireWorker.Hook() {
				// The run returns null, and with this empty hook nothing on the frame changes
				// after a successful run.
				public void hook(Object result) {
					
				}
			});
			wireWorker.start();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {

		public void internalFrameOpened(InternalFrameEvent e) {
			// Loading happens only on the first open; firstOpen is cleared in the hook once the
			// load succeeds.
			if (!VoucherGenerateFrame.this.firstOpen) {
				return;
			}

			// Binds the worker to this frame's title, its status panel and the main panel and
			// toolbar before the first start.
			wireWorker.attachDesktop(VoucherGenerateFrame.this.getTitle(),
					3, statusPanel,
					new Component[] { VoucherGenerateFrame.this.mainPanel,
							VoucherGenerateFrame.this.toolBar });
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// An exception from the access check ends the work before loadData runs.
					VoucherGenerateFrame.this.checkAccess();

					return VoucherGenerateFrame.this.loadData();
				}
			});
			// The hook, corrector and resumer are cleared on the first call so they do not fire
			// for later work, such as a generation run, on the same worker.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					firstOpen = false;

					boolean succeeded = true;

					// Data is applied and the buttons refreshed before the access check, so the
					// frame is filled in even when it is about to close.
					applyData(result);

					// The hook calls this explicitly in addition to the listener calls, so the
					// buttons and counts reflect every list once loading finishes.
					VoucherGenerateFrame.this.refreshButtons();

					// succeeded is always true at this point, so accessAllowed alone decides
					// whether the frame stays open.
					if (VoucherGenerateFrame.this.accessAllowed && succeeded) {
						return;
					}

					// no access: close the frame
					VoucherGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// A failed load or a cancelled one, handled by the resumer below, also closes the
			// frame.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				// Firing CLOSING runs internalFrameClosing below, which interrupts the worker and
				// disposes the frame.
				public void correct(Throwable e) {
					VoucherGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker
					.setResumer(new WireWorker.Resumer() {
						public void resume() {
							VoucherGenerateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});
			wireWorker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Stops any load or generation still running before the frame is disposed.
			wireWorker.interrupt();

			// Disposing fires the closed event, which then disposes the enclosing window in
			// internalFrameClosed.
			VoucherGenerateFrame.this.dispose();
		}

		/**
		 * Also disposes the top-level window holding the toolbar, for the case where the frame is
		 * shown inside its own window.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container f = VoucherGenerateFrame.this.toolBar
					.getTopLevelAncestor();

			// A null ancestor fails the instanceof test, so nothing further is disposed in that
			// case.
			if (f instanceof Window) {
				((Window) f).dispose();
			}
		}
	}

	/**
	 * The edit, load and store listeners on the four data sets keep the buttons and row counts in
	 * step with every change.
	 */
	private class UnSelPrivDataSetEditListener extends EditAdapter {
		/**
		 * The added and deleted callbacks fire for single-row changes such as moveRows and the
		 * owner row insert.
		 */
		public void added(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}

		public void deleted(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class UnSelPrivDataSetLoadListener implements LoadListener {
		public void dataLoaded(LoadEvent e) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class UnSelPrivDataSetStoreListener implements StoreListener {
		/**
		 * Fires after loadFromRecordSet stores rows, so the counts include the loaded generators.
		 */
		public void dataStored(StoreEvent e) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class SelPrivDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}

		public void deleted(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class UnSelUnitPrivDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}

		public void deleted(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class UnSelUnitPrivDataSetLoadListener implements LoadListener {
		public void dataLoaded(LoadEvent e) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class UnSelUnitPrivDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}

	private class SelUnitPrivDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}

		public void deleted(DataSet dataSet) {
			VoucherGenerateFrame.this.refreshButtons();
		}
	}
	
	/**
	 * The select-unit action uses the class SelectGenUnitAction even though it moves units, not
	 * generators.
	 */
	private SelectGenUnitAction selectUnitAction = new SelectGenUnitAction();

	/**
	 * Moves the chosen rows from the selectable unit table into selUnitData; moveRows returns
	 * early when no row is selected.
	 */
	private class SelectGenUnitAction extends AbstractAction {
		SelectGenUnitAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {
			VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.unselUnitTable,
					VoucherGenerateFrame.this.selUnitData);
		}
	}

	private DelUnitAction delUnitAction = new DelUnitAction();

	private class DelUnitAction extends AbstractAction {
		DelUnitAction() {
			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {
			// Has no lock check of its own; while the owner is locked in, its button panel is
			// hidden.
			VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.selUnitTable,
					VoucherGenerateFrame.this.unselUnitData);
		}
	}

	private SelectAllUnitAction selectAllUnitAction = new SelectAllUnitAction();

	private class SelectAllUnitAction extends AbstractAction {
		SelectAllUnitAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {
			// Selects every row in the unselected unit table first, then moves them all.
			VoucherGenerateFrame.this.moveAllRows(VoucherGenerateFrame.this.unselUnitTable,
					VoucherGenerateFrame.this.selUnitData);
		}
	}

	private DelAllUnitAction delAllUnitAction = new DelAllUnitAction();

	private class DelAllUnitAction extends AbstractAction {
		DelAllUnitAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {
			VoucherGenerateFrame.this.moveAllRows(VoucherGenerateFrame.this.selUnitTable,
					VoucherGenerateFrame.this.unselUnitData);
		}
	}

	private SelectGeneratorAction selectGenAction = new SelectGeneratorAction();

	private class SelectGeneratorAction extends AbstractAction {
		SelectGeneratorAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {
			// Same path as a double click on the selectable generator table.
			VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.unselGenTable,
					VoucherGenerateFrame.this.selGenData);
		}
	}

	private DelGeneratorAction delGenAction = new DelGeneratorAction();

	private class DelGeneratorAction extends AbstractAction {
		DelGeneratorAction() {
			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {
			VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.selGenTable,
					VoucherGenerateFrame.this.unselGenData);
		}
	}

	private SelectAllGeneratorAction selectAllGenAction = new SelectAllGeneratorAction();

	private class SelectAllGeneratorAction extends AbstractAction {
		SelectAllGeneratorAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {
			VoucherGenerateFrame.this.moveAllRows(VoucherGenerateFrame.this.unselGenTable,
					VoucherGenerateFrame.this.selGenData);
		}
	}

	private DelAllGeneratorAction delAllGenAction = new DelAllGeneratorAction();

	private class DelAllGeneratorAction extends AbstractAction {
		DelAllGeneratorAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {
			// Returns every selected generator to the selectable list, where it is appended after
			// the rows already there.
			VoucherGenerateFrame.this.moveAllRows(VoucherGenerateFrame.this.selGenTable,
					VoucherGenerateFrame.this.unselGenData);
		}
	}


	private class UnitHierComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// A null selection and the blank first entry both count as no hierarchy; applyData
			// sets the index to -1, which can fire this listener and put the owner in place as the
			// only selected unit.
			boolean unitHierIdValidate = VoucherGenerateFrame.this.unitHierCombo
					.getSelectedItem() != null
					&& !((CodeValue) VoucherGenerateFrame.this.unitHierCombo
							.getSelectedItem()).code.toString().equals("");

			// Both unit lists are emptied first, so switching hierarchy discards any units already
			// moved to the selected side.
			VoucherGenerateFrame.this.unselUnitData.empty();
			// Clearing the lists fires the data set listeners, and the insert or load below
			// refreshes the buttons again.
			VoucherGenerateFrame.this.selUnitData.empty();

			if (!unitHierIdValidate) {					
				// without a hierarchy only the owner unit is used
				VoucherGenerateFrame.this.unitSelectionLocked = true;
										
				// Inserts one row, fills all three columns, then posts it, so the owner becomes
				// the only selected unit.
				VoucherGenerateFrame.this.selUnitData.insertRow(false);
				VoucherGenerateFrame.this.selUnitData.setBigDecimal("UNIT_ID", VoucherGenerateFrame.this.ownerId);
				VoucherGenerateFrame.this.selUnitData.setString("UNIT_CODE", VoucherGenerateFrame.this.ownerCode);
				VoucherGenerateFrame.this.selUnitData.setString("UNIT_NAME", VoucherGenerateFrame.this.ownerName);
				VoucherGenerateFrame.this.selUnitData.post();
				
				VoucherGenerateFrame.this.unselUnitPanel.setVisible(false);
				VoucherGenerateFrame.this.unitButtonPanel.setVisible(false);
			} else {
				try {
					// Built before the remote call with the static three-field format.
					unitRecordSet = new RecordSet(unitRecordFormat);
					String unitHierarchyId = ((CodeValue) VoucherGenerateFrame.this.unitHierCombo
							.getSelectedItem()).code.toString();
					
					VoucherGenerateFrame.this.unitSelectionLocked = false;
					
					VoucherGenerateFrame.this.unselUnitPanel.setVisible(true);
					VoucherGenerateFrame.this.unitButtonPanel.setVisible(true);
					
					VariantHolder vh1 = new VariantHolder();
					VariantHolder vh2 = new VariantHolder();
					// vh1 starts as an empty TransientRecordSet and is read back as a RecordSet
					// when the call succeeds.
					vh1.value = new TransientRecordSet();
					SysUnitHierarchy suh = (new RMIProxy(
							Consumer.getDefaultConsumer().getSession()))
							.newStub(SysUnitHierarchy.class);

					// When listRecruited returns false the selectable list stays empty and the
					// message in vh2 is not shown; only a RemoteException reaches the dialog.
					if (suh.listRecruited(unitHierarchyId, ownerId, vh1, vh2)) {	
						// Each recruited record is expected to carry UNIT_TYPE as well as the id,
						// code and name fields.
						RecordSet trs = (RecordSet) vh1.value;
						Record rcd;
						
						// The owner unit always heads the selectable list, ahead of the recruited
						// units, so it stays available whichever hierarchy is picked.
						rcd = unitRecordSet.append();
						// There is no duplicate check, so an owner that is also a recruited PT
						// unit appears twice in the list.
						rcd.getField("UNIT_ID").setNumber(ownerId);
						rcd.getField("UNIT_CODE").setString(ownerCode);
						rcd.getField("UNIT_NAME").setString(ownerName);
						rcd.post();
						
						for (int i = 0; i < trs.recordCount(); i ++) {
							rcd = trs.getRecord(i);
							
							// Only units whose UNIT_TYPE is "PT" are offered; other recruited
							// units are skipped. The owner row above is added regardless of its
							// type.
							if (rcd.getField("UNIT_TYPE").getString().equals("PT")) {
								// Example: recruited rows typed PT, XX and PT give three
								// selectable units, the owner plus the two PT rows.
								Record rcd2 = unitRecordSet.append();
								rcd2.getField("UNIT_ID").setNumber(rcd.getField("UNIT_ID").getNumber());
								rcd2.getField("UNIT_NAME").setString(rcd.getField("UNIT_NAME").getString());
								rcd2.getField("UNIT_CODE").setString(rcd.getField("UNIT_CODE").getString());
								unitRecordSet.post();
							}
						}
						
						DataSetHelper.loadFromRecordSet(VoucherGenerateFrame.this.unselUnitData, unitRecordSet);
						// Cleared once loaded so the next hierarchy change starts from a new
						// record set; on a failed listRecruited call it is left as the empty set
						// built above.
						unitRecordSet = null;
					}
				} catch (RemoteException ex) {
					// Shows the remote error's message in a confirm dialog. The unit lists stay as
					// they were after the clearing above.
					JOptionPane.showConfirmDialog(VoucherGenerateFrame.this, ex
							.getMessage());
				}
			}
		}
	}

	private class UnSelGenTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A count of 2 or more also matches later clicks in the same rapid series, and each of
			// them calls moveRows.
			if (e.getClickCount() >= 2
					&& VoucherGenerateFrame.this.unselGenData.getRowCount() > 0) {
				// moveRows itself returns when nothing is selected, so a double click on empty
				// space moves nothing.
				VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.unselGenTable,
						VoucherGenerateFrame.this.selGenData);
			}
		}
	}

	private class UnSelUnitTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2
					&& VoucherGenerateFrame.this.unselUnitData.getRowCount() > 0) {
				VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.unselUnitTable,
						VoucherGenerateFrame.this.selUnitData);
			}
		}
	}

	private class SelGenTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Same path as the single-arrow action that returns selected generators to the
			// selectable list.
			if (e.getClickCount() >= 2
					&& VoucherGenerateFrame.this.selGenData.getRowCount() > 0) {
				VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.selGenTable,
						VoucherGenerateFrame.this.unselGenData);
			}
		}
	}

	private class SelUnitTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A selected unit can be moved back only when the selection is not locked to the owner
			// unit.
			if (e.getClickCount() >= 2
					&& VoucherGenerateFrame.this.selUnitData.getRowCount() > 0
					&& VoucherGenerateFrame.this.unitSelectionLocked == false) {
				// Returns the selected unit rows to the selectable unit list.
				VoucherGenerateFrame.this.moveRows(VoucherGenerateFrame.this.selUnitTable,
						VoucherGenerateFrame.this.unselUnitData);
			}
		}
	}
}
