/*
 * Copies the sales prices of one source vendee onto a chosen set of other vendees through a remote
 * SalesPriceExpert call. On the first open a VisibleWireWorker fetches the code tables and checks
 * the user's privilege, and its hook then fills the pick lists or closes the frame. Entering or
 * picking a source vendee number resolves it to an id and name, then reloads every other vendee
 * into the candidate list. Rows move between the candidate and selected lists by buttons or double
 * clicks, and edit listeners keep the counts and actions current. The run action reuses the same
 * worker to send the source id, the selected ids and an option map, and clears all lists once the
 * call succeeds.
 */
package com.jalratro.crosslink.pricing.sales.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.sales.intf.SalesPriceExpert;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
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
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Every listener and action below is an inner class that works directly on the frame's private
 * data sets, its worker and the selectedUnit handoff field.
 */
public class SalesPriceCloneFrame	extends FunctionFrame
{
	private JToolBar toolBar;
	
	private JButton closeButton;

	private JButton executeButton;

	private JPanel centerPanel;

	private JPanel northPanel;

	private JPanel listsPanel;

	private JPanel westPanel;

	private JPanel sourcePanel;

	private JPanel optionPanel;

	private JLabel vendeeNumLabel;

	private JPanel vendeeNumPanel;

	private JdbTextField vendeeNumField;

	private JdbButton findButton;

	private JLabel vendeeNameLabel;

	private JdbTextField vendeeNameField;

	private JLabel xpTypeLabel;

	private JdbComboBox xpTypeCombo;

	private JLabel effDateLabel;

	private JdbDatePicker effDatePicker;

	private JLabel expdDateLabel;

	private JdbDatePicker expdDatePicker;

	private JLabel rsvUnitLabel;

	private JdbComboBox rsvUnitCombo;

	private JLabel unitHierLabel;

	private JdbComboBox unitHierCombo;

	private JLabel handOnLabel;

	private JdbComboBox handOnCombo;

	private JLabel prcRsnLabel;

	private JdbComboBox prcRsnCombo;

	private JLabel progressLabel;

	private JdbComboBox progressCombo;

	private JPanel bottomPanel;

	private JPanel bottomCenterPanel;

	private JPanel candidatePanel;

	private JPanel selectButtonsPanel;

	private JPanel selectedPanel;

	private JPanel selectedSouthPanel;
	
	private TableScrollPane candidateScroll;

	private JdbTable candidateTable;

	private JPanel candidateSouthPanel;

	private JPanel candidateButtonsPanel;

	private JPanel candidateCountPanel;

	private JLabel candidateCaptionLabel;

	private JLabel candidateCountLabel;

	private JdbTable selectedTable;

	private JPanel selectedButtonsPanel;

	private JPanel selectedCountPanel;

	private JLabel selectedCaptionLabel;

	private JLabel selectedCountLabel;

	private JButton selectOneButton;

	private JButton selectAllButton;

	private JButton deSelectOneButton;

	private JButton deSelectAllButton;

	private TableScrollPane selectedScroll;

	/**
	 * One worker serves both the init flow and every execute run, and its isIdle result also gates
	 * execute and the double-click moves, so a move or run is refused while a call is in progress.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Package-private, unlike the other fields; it stays true when the corrector or resumer closes
	 * the frame, because only the init hook clears it.
	 */
	boolean pendingAttach = true;
	
	/**
	 * Defaults to true and is overwritten by checkPrivilege inside the init worker. If validate
	 * throws instead, the value is never lowered, but the frame still closes through the
	 * corrector.
	 */
	private boolean privilegeGranted = true;
	
	/**
	 * Vendees that will receive the cloned prices; execute reads VENDEE_ID from each of its rows
	 * in list order.
	 */
	private StorageDataSet selectedDataSet;

	/**
	 * Vendees still available to choose, rebuilt from the full vendee list whenever the source
	 * number changes.
	 */
	private StorageDataSet candidateDataSet;

	/**
	 * VENDEE_NUM is the only column the user types into; VENDEE_ID and VENDEE_NAME are written by
	 * the validation step of the number column.
	 */
	private StorageDataSet sourceDataSet;

	/**
	 * Pairs each code column with a description column whose pick list writes the code back, plus
	 * the two date columns; execute builds its option map from this data set.
	 */
	private StorageDataSet optionDataSet;

	private StorageDataSet xpTypeDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet codeDataSet;

	private StorageDataSet prcRsnDataSet;

	/**
	 * Lookup source for the hierarchy combo; its UNIT_HIER_ID values are what land in the option
	 * data set.
	 */
	private StorageDataSet unitHierDataSet;

	/**
	 * Set by the custom edit when the user picks from the dialog, or by validate after a lookup,
	 * and cleared again at the end of a successful validate, so between edits it is normally null.
	 */
	private Record selectedUnit;

	/**
	 * The actions are fields so that updateButtonStates can enable and disable them; each button
	 * takes its enabled state from the action it is bound to.
	 */
	private CloseAction closeAction = new CloseAction();

	private ExecuteAction executeAction = new ExecuteAction();

	private SelectOneAction selectOneAction = new SelectOneAction();

	private SelectAllAction selectAllAction = new SelectAllAction();

	private DeSelectOneAction deSelectOneAction = new DeSelectOneAction();

	private DeSelectAllAction deSelectAllAction = new DeSelectAllAction();

	//Construct the frame
	public SalesPriceCloneFrame()
	{
		// An exception from initComponents is only printed; the listener is still added and pack
		// still runs on whatever components were built.
		try
		{
			initComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Drives the frame's life cycle: opening starts the init worker, closing stops the worker
		// and disposes the frame, and closed cleans up toolbar windows.
		addInternalFrameListener(new InternalFrameAdapter()
		{
			public void internalFrameOpened(InternalFrameEvent e)
			{
				if (!pendingAttach)
					return;
				
				// The init flow runs only on the first open. pendingAttach is cleared in the hook,
				// so later open events do nothing.
				wireWorker.attachDesktop(getTitle(), 3, westPanel, new Component[]
				{	centerPanel});
				wireWorker.setWorker(new WireWorker.Worker() 
				{
					public Object work() throws Throwable
					{
						// Privilege is checked after the code tables are fetched and inside the
						// same worker, so a denied user still gets the close path from the hook.
						Object returnValue = fetchRecordSets();
						// If validate throws, the exception leaves the worker the same way a fetch
						// error does, and the corrector closes the frame.
						checkPrivilege();
						return returnValue;
					}
				});
				wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object returnValue)
					{
						// The hook, corrector and resumer are cleared first, so the later execute
						// run on the same worker does not inherit the init callbacks.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						// Cleared before loading, so even a failed load cannot restart init on a
						// later open event; the frame closes in that case anyway.
						pendingAttach = false;
						
						boolean initSuccessful = true;

						try
						{
							// Any exception from the cast or from filling the pick lists is caught
							// here, shown to the user and turned into a close.
							loadRecordSets(returnValue);
						}
						catch (Throwable t)
						{
							initSuccessful = false;
							
							JOptionPane.showMessageDialog(SalesPriceCloneFrame.this,
									ExceptionFormat.format(t),
									getTitle(), 0);
						}

						// The frame closes itself when the privilege is missing or the tables fail
						// to load. Buttons are enabled only after a successful init.
						if (!privilegeGranted || !initSuccessful)
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						else
						{
							// This first call sets the actions from the real list counts. Both
							// lists are still empty here, so among the toolbar and list buttons
							// only close stays usable until a source vendee is entered.
							updateButtonStates();
						}
					}
				});
				// A failure during fetch, or a cancellation via the resumer, also closes the
				// frame, because the pickers would have no data to work with.
				wireWorker.setCorrector(new WireWorker.Corrector()
				{
					public void correct(Throwable t)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						// Firing the closing event reaches internalFrameClosing with the frame as
						// source, which interrupts the worker and disposes the frame.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer()
				{
					public void resume()
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.start();
			}

			public void internalFrameClosing(InternalFrameEvent e)
			{
				// A closing event with no source is ignored. Otherwise the running worker is
				// interrupted before the frame is disposed.
				if (e.getSource() == null)
					return;

				// Interrupt is requested before dispose, so a call still in flight is stopped
				// before the frame goes away.
				wireWorker.interrupt();
				
				dispose();
			}

			public void internalFrameClosed(				InternalFrameEvent e)
			{
				// Disposes any window that a toolbar was dragged out into, since that window would
				// otherwise outlive the frame.
				JToolBar[] toolBars =
				{	toolBar};

				for (int i = 0, len = toolBars.length; i < len; i++)
				{
					Container container = toolBars[i].getTopLevelAncestor();

					if (container instanceof Window)
					{
						((Window)container).dispose();
					}
				}
			}
		});

		// pack sizes the frame from the preferred sizes set in initComponents, including the two
		// list scroll panes.
		pack();
	}
	
	/**
	 * Moves the current row of one list to the end of the other. The row is copied before it is
	 * deleted from the source, and both sides are posted, so afterwards the row exists in exactly
	 * one list. When the source is empty, only the posts run.
	 */
	private void moveRow(DataSet from, DataSet to)
	{
		// row takes the source list's columns and addition the destination's; both lists have
		// VENDEE_ID, VENDEE_NUM and VENDEE_NAME, which copyTo fills by matching column names.
		DataRow row = new DataRow(from), addition = new DataRow(to);
		
		if (from.getRowCount() > 0)
		{
			from.getDataRow(row);
			row.copyTo(addition);
			to.addRow(addition);
			// Making the new row current in the destination list shows the user where it went.
			to.last();
			// The edit listeners fire on both sides for the add and the delete, so counts and
			// buttons are refreshed without an explicit call here.
			from.deleteRow();
		}
		
		// Posting both sides commits any pending edit, even when nothing was moved.
		from.post();
		to.post();
	}
	
	/**
	 * Moves every row by taking the current row each time. The count is fixed before the loop, so
	 * a list of 5 rows makes exactly 5 moves. The next() call is harmless, because deleteRow
	 * already leaves the cursor on the following row.
	 */
	private void moveAllRows(DataSet from, DataSet to)
	{
		int rowCount = from.getRowCount();
		
		if (rowCount > 0)
		{
			from.first();
			
			for (int i = 0; i < rowCount; i++)
			{
				moveRow(from, to);
				from.next();
			}
		}
	}
	
	//Component initialization
	private void initComponents() throws Exception
	{
		// The rest of the frame reads these three columns as VENDEE_ID, VENDEE_NUM and
		// VENDEE_NAME.
		sourceDataSet = new StorageDataSet();
		
		Column vendeeDataSetVendeeIdColumn = new Column();
		vendeeDataSetVendeeIdColumn.setModel("VENDEE.VENDEE_ID");
		vendeeDataSetVendeeIdColumn.setVisible(0);
		
		Column vendeeDataSetVendeeNumColumn = new Column();
		// The custom edit listener supplies a value chosen in the unit picker, and the change
		// listener both checks each typed number and rebuilds the two lists.
		vendeeDataSetVendeeNumColumn.addColumnCustomEditListener(new SourceVendeeDataSetVendeeNumColumnCustomEditListener());
		vendeeDataSetVendeeNumColumn.addColumnChangeListener(new SourceVendeeDataSetVendeeNumColumnChangeListener());
		vendeeDataSetVendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
		
		Column vendeeDataSetVendeeNameColumn = new Column();
		vendeeDataSetVendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
		// The name is written by validate from the looked-up unit, never typed.
		vendeeDataSetVendeeNameColumn.setEditable(false);
		
		sourceDataSet.setColumns(new Column[]
		{	vendeeDataSetVendeeIdColumn,
			vendeeDataSetVendeeNumColumn,
			vendeeDataSetVendeeNameColumn});
		
		// The lookup data sets created next stay empty until loadRecordSets fills them in the init
		// hook, so the combos have no choices before then.
		sourceDataSet.open();
		
		optionDataSet = new StorageDataSet();
		codeDataSet = new StorageDataSet();
		xpTypeDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		prcRsnDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		
		Column spnXpTypeColumn = new Column();
		spnXpTypeColumn.setVisible(0);
		spnXpTypeColumn.setModel("SPN.XP_TYPE");
		
		Column sysCodeDescXpTypeDescColumn = new Column();
		// Picking a description from xpTypeDataSet copies its CODE into XP_TYPE, the column
		// execute sends; the final true makes the pick list insist on a value that exists in the
		// list.
		sysCodeDescXpTypeDescColumn.setPickList(new PickListDescriptor(xpTypeDataSet, 
				new String[]
				{	"CODE"}, new String[]
				{	"DESCRIPTION"}, new String[]
				{	"XP_TYPE"}, "DESCRIPTION", true));
		sysCodeDescXpTypeDescColumn.setModel("SYS_CODE_DESC.XP_TYPE_DESC");
		
		Column spnRsvUnitColumn = new Column();
		spnRsvUnitColumn.setVisible(0);
		spnRsvUnitColumn.setModel("SPN.RSV_UNIT");
		
		Column sysCodeDescRsvUnitDescColumn = new Column();
		// RSV_UNIT and HAND_ON both draw on codeDataSet, so the two combos offer the same choices
		// while writing different code columns.
		sysCodeDescRsvUnitDescColumn.setPickList(new PickListDescriptor(codeDataSet, 
				new String[]
				{	"CODE"}, new String[]
				{	"DESCRIPTION"}, new String[]
				{	"RSV_UNIT"}, "DESCRIPTION", true));
		sysCodeDescRsvUnitDescColumn.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");
		
		Column spnUnitHierIdColumn = new Column();
		// Runs when the hierarchy pick list writes a new id, including the null from the blank
		// row, and may reset HAND_ON.
		spnUnitHierIdColumn.addColumnChangeListener(new OptionDataSetUnitHierIdColumnChangeListener());
		spnUnitHierIdColumn.setVisible(0);
		spnUnitHierIdColumn.setModel("SPN.UNIT_HIER_ID");
		
		Column sysUnitHierUnitHierNameColumn = new Column();
		// Maps the shown UNIT_HIER_NAME back to UNIT_HIER_ID; here the lookup and destination
		// columns share the id name.
		sysUnitHierUnitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet, 
				new String[]
				{	"UNIT_HIER_ID"}, new String[]
				{	"UNIT_HIER_NAME"}, new String[]
				{	"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		sysUnitHierUnitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		
		Column spnHandOnColumn = new Column();
		spnHandOnColumn.setVisible(0);
		spnHandOnColumn.setModel("SPN.HAND_ON");
		
		Column sysCodeDescHandOnDescColumn = new Column();
		sysCodeDescHandOnDescColumn.setPickList(new PickListDescriptor(codeDataSet, 
				new String[]
				{	"CODE"}, new String[]
				{	"DESCRIPTION"}, new String[]
				{	"HAND_ON"}, "DESCRIPTION", true));
		sysCodeDescHandOnDescColumn.setModel("SYS_CODE_DESC.HAND_ON_DESC");
		
		Column spnPrcRsnColumn = new Column();
		spnPrcRsnColumn.setVisible(0);
		spnPrcRsnColumn.setModel("SPN.PRC_RSN");

		Column sysCodeDescPrcRsnDescColumn = new Column();
		sysCodeDescPrcRsnDescColumn.setPickList(new PickListDescriptor(prcRsnDataSet, 
				new String[]
				{	"CODE"}, new String[]
				{	"DESCRIPTION"}, new String[]
				{	"PRC_RSN"}, "DESCRIPTION", true));
		sysCodeDescPrcRsnDescColumn.setModel("SYS_CODE_DESC.PRC_RSN_DESC");

		Column spnEffDateColumn = new Column();
		// Plain date columns with no pick list, edited directly by the two date pickers.
		spnEffDateColumn.setModel("SPN.EFF_DATE");
		
		Column spnExpdDateColumn = new Column();
		spnExpdDateColumn.setModel("SPN.EXPD_DATE");
		
		Column spnProgressColumn = new Column();
		spnProgressColumn.setVisible(0);
		spnProgressColumn.setModel("SPN.PROGRESS");

		Column sysCodeDescProgressDescColumn = new Column();
		sysCodeDescProgressDescColumn.setPickList(new PickListDescriptor(progressDataSet, 
				new String[]
				{	"CODE"}, new String[]
				{	"DESCRIPTION"}, new String[]
				{	"PROGRESS"}, "DESCRIPTION", true));
		sysCodeDescProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		
		// Each description column is bound to a combo below; the code columns beside them are
		// filled through the pick lists and, for HAND_ON, also by the hierarchy listener.
		optionDataSet.setColumns(new Column[]
		{	
			spnXpTypeColumn,
			sysCodeDescXpTypeDescColumn,
			spnRsvUnitColumn,
			sysCodeDescRsvUnitDescColumn,
			spnUnitHierIdColumn,
			sysUnitHierUnitHierNameColumn,
			spnHandOnColumn,
			sysCodeDescHandOnDescColumn,
			spnPrcRsnColumn,
			sysCodeDescPrcRsnDescColumn,
			spnEffDateColumn,
			spnExpdDateColumn,
			spnProgressColumn,
			sysCodeDescProgressDescColumn});
		
		optionDataSet.open();
		
		selectedDataSet = new StorageDataSet();
		// The edit listener is added before the data set opens, so adds and deletes made by
		// moveRow refresh the buttons and counts.
		selectedDataSet.addEditListener(new SelectedVendeeDataSetEditListener());
		selectedDataSet.setEditable(false);
		
		Column vendeeIdColumn = new Column();
		vendeeIdColumn.setModel("VENDEE.VENDEE_ID");
		vendeeIdColumn.setVisible(0);
		
		Column vendeeNumColumn = new Column();
		vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
		vendeeNumColumn.setEditable(false);
		
		Column vendeeNameColumn = new Column();
		vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
		vendeeNameColumn.setEditable(false);
		
		selectedDataSet.setColumns(new Column[]
		{	vendeeIdColumn,
			vendeeNumColumn,
			vendeeNameColumn});
		
		selectedDataSet.open();
		
		candidateDataSet = new StorageDataSet();
		candidateDataSet.addEditListener(new CandidateVendeeDataSetEditListener());
		candidateDataSet.setEditable(false);
		
		Column candidateVendeeIdColumn = new Column();
		candidateVendeeIdColumn.setModel("VENDEE.VENDEE_ID");
		candidateVendeeIdColumn.setVisible(0);
		
		Column candidateVendeeNumColumn = new Column();
		candidateVendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
		
		Column candidateVendeeNameColumn = new Column();
		candidateVendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
		
		candidateDataSet.setColumns(new Column[]
		{	candidateVendeeIdColumn,
			candidateVendeeNumColumn,
			candidateVendeeNameColumn});
		
		candidateDataSet.open();
		
    // The title is the REPLICATOR_OF caption with the SALES_PRICE caption put into its
    // placeholder.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REPLICATOR_OF"), 
    		DataModel.getDefault().getCaption("SALES_PRICE")));
		// The close box then only fires INTERNAL_FRAME_CLOSING, and the listener above interrupts
		// the worker and disposes the frame itself.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves an icon-only button, while the caption stays
    // available as the action's tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    
    toolBar.addSeparator();
    
    executeButton = new JButton();
    executeButton.setAction(executeAction);
    executeButton.setText("");
    toolBar.add(executeButton);
    
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
    
    northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());
    centerPanel.add(northPanel, java.awt.BorderLayout.NORTH);
    
    sourcePanel = new JPanel();
    sourcePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SOURCE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout sourcePanelLayout = new GridBagLayout();
    // The width-5 columns 0, 3 and 6 are gaps around the two label and field pairs, which sit in
    // columns 1 to 2 and 4 to 5.
    sourcePanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    sourcePanelLayout.rowHeights = new int[] {0, 5};
    sourcePanel.setLayout(sourcePanelLayout);
    northPanel.add(sourcePanel, java.awt.BorderLayout.NORTH);
    
    vendeeNumLabel = new JLabel();
    vendeeNumLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
    sourcePanel.add(vendeeNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    vendeeNumPanel = new JPanel();
    vendeeNumPanel.setLayout(new BorderLayout());
    // Weights 0.5 here and 2.0 for the name field split spare width 1 to 4: with 100 spare pixels
    // the number panel gets 20 and the name field 80.
    sourcePanel.add(vendeeNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    // Field and find button share a BorderLayout panel, so the button sits flush at the right end
    // of the number field.
    vendeeNumField = new JdbTextField();
    vendeeNumField.setDataSet(sourceDataSet);
    vendeeNumField.setColumnName("VENDEE_NUM");
    vendeeNumPanel.add(vendeeNumField, BorderLayout.CENTER);
    
    findButton = new JdbButton();
    findButton.setDataSet(sourceDataSet);
    findButton.setColumnName("VENDEE_NUM");
    findButton.setMargin(new Insets(0, 0, 0, 0));
    findButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    vendeeNumPanel.add(findButton, BorderLayout.EAST);
    
    vendeeNameLabel = new JLabel();
    vendeeNameLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
    sourcePanel.add(vendeeNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    vendeeNameField = new JdbTextField();
    vendeeNameField.setDataSet(sourceDataSet);
    vendeeNameField.setColumnName("VENDEE_NAME");
    vendeeNameField.setEditable(false);
    sourcePanel.add(vendeeNameField, new GridBagConstraints(5, 0, 1, 1, 2.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout optionPanelLayout = new GridBagLayout();
    // Controls sit in columns 1 to 2, 4 to 5 and 7 to 8 and in rows 0, 2 and 4; the other columns
    // and rows, each at least 5 pixels, act as spacers.
    optionPanelLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    optionPanelLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5};
    optionPanel.setLayout(optionPanelLayout);
    northPanel.add(optionPanel, java.awt.BorderLayout.CENTER);
    
    xpTypeLabel = new JLabel();
    // The XP_TYPE, RSV_UNIT and HAND_ON labels are drawn in the system active-caption colour,
    // which sets them apart from the other option labels.
    xpTypeLabel.setForeground(SystemColor.activeCaption);
    xpTypeLabel.setText(DataModel.getDefault().getLabel("SPN.XP_TYPE"));
    optionPanel.add(xpTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    xpTypeCombo = new JdbComboBox();
    xpTypeCombo.setDataSet(optionDataSet);
    xpTypeCombo.setColumnName("XP_TYPE_DESC");
    // The prototype fixes the combo width at eight 'A' characters instead of measuring the longest
    // choice; RSV_UNIT and HAND_ON use 4, the hierarchy combo 10, and the last two combos set
    // none.
    xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    optionPanel.add(xpTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    effDateLabel = new JLabel();
    effDateLabel.setText(DataModel.getDefault().getLabel("SPN.EFF_DATE"));
    optionPanel.add(effDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    effDatePicker = new JdbDatePicker();
    effDatePicker.setDataSet(optionDataSet);
    effDatePicker.setColumnName("EFF_DATE");
    optionPanel.add(effDatePicker, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    expdDateLabel = new JLabel();
    expdDateLabel.setText(DataModel.getDefault().getLabel("SPN.EXPD_DATE"));
    optionPanel.add(expdDateLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    expdDatePicker = new JdbDatePicker();
    expdDatePicker.setDataSet(optionDataSet);
    expdDatePicker.setColumnName("EXPD_DATE");
    optionPanel.add(expdDatePicker, new GridBagConstraints(8, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    rsvUnitLabel = new JLabel();
    rsvUnitLabel.setForeground(SystemColor.activeCaption);
    rsvUnitLabel.setText(DataModel.getDefault().getLabel("SPN.RSV_UNIT"));
    optionPanel.add(rsvUnitLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    rsvUnitCombo = new JdbComboBox();
    rsvUnitCombo.setDataSet(optionDataSet);
    rsvUnitCombo.setColumnName("RSV_UNIT_DESC");
    rsvUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    optionPanel.add(rsvUnitCombo, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    optionPanel.add(unitHierLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    unitHierCombo = new JdbComboBox();
    unitHierCombo.setDataSet(optionDataSet);
    unitHierCombo.setColumnName("UNIT_HIER_NAME");
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    optionPanel.add(unitHierCombo, new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    handOnLabel = new JLabel();
    handOnLabel.setForeground(SystemColor.activeCaption);
    handOnLabel.setText(DataModel.getDefault().getLabel("SPN.HAND_ON"));
    optionPanel.add(handOnLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    handOnCombo = new JdbComboBox();
    handOnCombo.setDataSet(optionDataSet);
    handOnCombo.setColumnName("HAND_ON_DESC");
    handOnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    optionPanel.add(handOnCombo, new GridBagConstraints(8, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    prcRsnLabel = new JLabel();
    prcRsnLabel.setText(DataModel.getDefault().getLabel("SPN.PRC_RSN"));
    // Weight 1 on the PRC_RSN label and combo and on the progress combo lets columns 1, 2 and 5
    // absorb the spare width for every row of the panel.
    optionPanel.add(prcRsnLabel, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    prcRsnCombo = new JdbComboBox();
    prcRsnCombo.setDataSet(optionDataSet);
    prcRsnCombo.setColumnName("PRC_RSN_DESC");
    optionPanel.add(prcRsnCombo, new GridBagConstraints(2, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    progressLabel = new JLabel();
    progressLabel.setText(DataModel.getDefault().getLabel("SPN.PROGRESS"));
    optionPanel.add(progressLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    progressCombo = new JdbComboBox();
    progressCombo.setDataSet(optionDataSet);
    progressCombo.setColumnName("PROGRESS_DESC");
    optionPanel.add(progressCombo, new GridBagConstraints(5, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    listsPanel = new JPanel();
    centerPanel.add(listsPanel, java.awt.BorderLayout.CENTER);
    GridBagLayout listsPanelLayout = new GridBagLayout();
    listsPanelLayout.columnWidths = new int[] {5, 5, 5, 5};
    listsPanel.setLayout(listsPanelLayout);
    
    selectedPanel = new JPanel();
    selectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("SELECTED_LIST_OF"), 
    		DataModel.getDefault().getCaption("VENDEE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    // The selected list sits in grid column 1, the move buttons in column 2 and the candidates in
    // column 3, so the arrows point the way rows travel: '<' and '<<' toward the selected list,
    // '>' and '>>' back.
    listsPanel.add(selectedPanel, new GridBagConstraints(1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    selectedPanel.setLayout(new BorderLayout());
    
    selectedScroll = new TableScrollPane();
    selectedPanel.add(selectedScroll, java.awt.BorderLayout.CENTER);
    
    selectedTable = new JdbTable();
    selectedTable.setName("selectedVendeeTable");
    selectedTable.setDataSet(selectedDataSet);
    selectedTable.addMouseListener(new SelectedVendeeTableMouseListener());
    // The scroll pane asks for 14 by 13 row heights; at a row height of 16 that is 224 by 208
    // pixels.
    selectedScroll.setPreferredSize(new Dimension(selectedTable.getRowHeight() * 14, selectedTable
                      .getRowHeight() * 13));
    selectedScroll.setViewportView(selectedTable);

    selectedSouthPanel = new JPanel();
    selectedPanel.add(selectedSouthPanel, java.awt.BorderLayout.SOUTH);
    
    selectedButtonsPanel = new JPanel();
    selectedSouthPanel.setLayout(new BorderLayout());
    selectedSouthPanel.add(selectedButtonsPanel);
    
    selectedCountPanel = new JPanel();
    selectedSouthPanel.add(selectedCountPanel, java.awt.BorderLayout.EAST);

    selectedCaptionLabel = new JLabel();
    selectedCountPanel.add(selectedCaptionLabel);
    selectedCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    
    selectedCountLabel = new JLabel();
    selectedCountPanel.add(selectedCountLabel);
    // Starts at "0" and is rewritten by updateButtonStates after init and after every move.
    selectedCountLabel.setText("0");
    
    selectButtonsPanel = new JPanel();
    GridBagLayout buttonsPanelLayout = new GridBagLayout();
    buttonsPanelLayout.columnWidths = new int[] {5, 0, 5};
    // The four buttons occupy rows 0, 2, 4 and 6, with 5-pixel gaps between them.
    buttonsPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    selectButtonsPanel.setLayout(buttonsPanelLayout);
    listsPanel.add(selectButtonsPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    selectOneButton = new JButton();
    selectButtonsPanel.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    selectOneButton.setAction(selectOneAction);
    
    selectAllButton = new JButton();
    selectButtonsPanel.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton.setAction(selectAllAction);
    
    deSelectOneButton = new JButton();
    selectButtonsPanel.add(deSelectOneButton, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    deSelectOneButton.setAction(deSelectOneAction);

    deSelectAllButton = new JButton();
    selectButtonsPanel.add(deSelectAllButton, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    deSelectAllButton.setAction(deSelectAllAction);
    
    candidatePanel = new JPanel();
    candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"), 
    		DataModel.getDefault().getCaption("VENDEE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    listsPanel.add(candidatePanel, new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    candidatePanel.setLayout(new BorderLayout());
    
    candidateScroll = new TableScrollPane();
    candidatePanel.add(candidateScroll, java.awt.BorderLayout.CENTER);
    
    candidateTable = new JdbTable();
    candidateTable.setEditable(false);
    candidateTable.setName("candidateVendeeTable");
    candidateTable.setDataSet(candidateDataSet);
    candidateTable.addMouseListener(new CandidateVendeeTableMouseListener());
    candidateScroll.setViewportView(candidateTable);
    candidateScroll.setPreferredSize(new Dimension(candidateTable.getRowHeight() * 14, candidateTable
            .getRowHeight() * 13));
    
    candidateSouthPanel = new JPanel();
    candidateSouthPanel.setLayout(new BorderLayout());
    candidatePanel.add(candidateSouthPanel, java.awt.BorderLayout.SOUTH);
    
    candidateButtonsPanel = new JPanel();
    candidateSouthPanel.add(candidateButtonsPanel);
    
    candidateCountPanel = new JPanel();
    candidateSouthPanel.add(candidateCountPanel, BorderLayout.EAST);
    
    candidateCaptionLabel = new JLabel();
    candidateCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    candidateCountPanel.add(candidateCaptionLabel);
    
    candidateCountLabel = new JLabel();
    candidateCountPanel.add(candidateCountLabel);
    candidateCountLabel.setText("0");
    
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
    
    // Empty panel that is handed to the worker in attachDesktop on the first open.
    westPanel = new JPanel();
    westPanel.setLayout(new BorderLayout());
    bottomPanel.add(westPanel, java.awt.BorderLayout.WEST);
    
    bottomCenterPanel = new JPanel();
    bottomCenterPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomCenterPanel, java.awt.BorderLayout.CENTER);
	}
	
	/**
	 * The order of this array is a contract with loadRecordSets: 0 BOOLEAN, 1 SPN_PROG, 2 PRC_RSN,
	 * 3 XP_TYPE, 4 the unit hierarchies. Reordering one side without the other puts the wrong list
	 * in each picker.
	 */
	private Object fetchRecordSets() throws Exception
	{
		// The helper calls run one after another inside the worker, and the array goes unchanged
		// to the init hook as its return value.
		return new RecordSet[]
    {	SysCodeHelper.getRecordSet("BOOLEAN"), 
			SysCodeHelper.getRecordSet("SPN_PROG"), 
			SysCodeHelper.getRecordSet("PRC_RSN"), 
			SysCodeHelper.getRecordSet("XP_TYPE"),
			SysUnitHierarchyHelper.getJoinedRecordSet()};
	}
	
	private void loadRecordSets(Object returnValue)
	{
		// The cast relies on fetchRecordSets having built this array. result[4] is loaded before
		// the blank row is added, so the blank ends up above the loaded rows.
		RecordSet[] result = (RecordSet[])returnValue;
		// The BOOLEAN codes serve both the RSV_UNIT and the HAND_ON pick lists.
		DataSetHelper.loadFromRecordSet(codeDataSet, result[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, result[1]);
		DataSetHelper.loadFromRecordSet(prcRsnDataSet, result[2]);
		DataSetHelper.loadFromRecordSet(xpTypeDataSet, result[3]);
		
		DataSetHelper.loadFromRecordSet(unitHierDataSet, result[4]);
		// Adds a leading blank row, with a null id and an empty name, so the hierarchy can be left
		// unset.
		unitHierDataSet.first();
		// insertRow(true) inserts before the current row, which first() just made the top one, so
		// the blank becomes index 0 of the list.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.setString("UNIT_HIER_NAME", "");
		// Posting commits the blank row so it is part of the list the combo shows.
		unitHierDataSet.post();
		
		// Adds the same blank first row to the XP_TYPE choices, so no type can be chosen.
		xpTypeDataSet.first();
		xpTypeDataSet.insertRow(true);
		xpTypeDataSet.setAssignedNull("CODE");
		xpTypeDataSet.setString("DESCRIPTION", "");
		xpTypeDataSet.post();
		
		// Preselects the first progress code when any exist.
		if (progressDataSet != null && progressDataSet.rowCount() > 0)
		{
			// No blank row is added to progressDataSet, so index 0 is the first real progress
			// code.
			progressCombo.setSelectedIndex(0);
		}
	}
	
	/**
	 * Keeps the actions and count labels in step with the two lists. Executing needs at least one
	 * selected vendee. HAND_ON is editable only while a unit hierarchy is chosen, whether null or
	 * empty.
	 */
	private void updateButtonStates()
	{
    // Called from both the before and after edit events, so a move is seen twice. Moving the only
    // candidate: in deleting the count is still 1, in deleted it is 0, and only then are the two
    // select actions disabled.
    executeAction.setEnabled(selectedDataSet.getRowCount() > 0);
    selectOneAction.setEnabled(candidateDataSet.getRowCount() > 0);
    selectAllAction.setEnabled(candidateDataSet.getRowCount() > 0);
    deSelectOneAction.setEnabled(selectedDataSet.getRowCount() > 0);
    deSelectAllAction.setEnabled(selectedDataSet.getRowCount() > 0);
    // isNull is tested first, so getString is never reached for a null id.
    handOnCombo.setEnabled(!optionDataSet.isNull("UNIT_HIER_ID") &&
    		optionDataSet.getString("UNIT_HIER_ID").length() != 0);
    
    candidateCountLabel.setText(Integer.toString(candidateDataSet.getRowCount()));
    selectedCountLabel.setText(Integer.toString(selectedDataSet.getRowCount()));
	}
	
	/**
	 * The privilege is checked with a null first argument and Global.UNKNOWN_ID. The resulting
	 * access code is not used.
	 */
	private void checkPrivilege() throws Exception
	{
		VariantHolder accessCodeHolder = new VariantHolder(); 
		
		privilegeGranted = SysUserPaHelper.validate(null, "SALES_PRICE_CLONE", Global.UNKNOWN_ID, 
				accessCodeHolder);
	}
	
	/**
	 * Refreshes the buttons and counts both before and after every add or delete on the candidate
	 * list.
	 */
	private class CandidateVendeeDataSetEditListener	extends EditAdapter
	{
		public void deleted(DataSet dataSet)
		{
			updateButtonStates();
		}

		public void added(DataSet dataSet)
		{
			updateButtonStates();
		}

		/**
		 * adding and deleting run before the change, so the counts shown here are still the old
		 * ones until added or deleted follows.
		 */
		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception
		{
			updateButtonStates();
		}

		public void deleting(DataSet dataSet) throws Exception
		{
			updateButtonStates();
		}
	}
	
	private class CandidateVendeeTableMouseListener	extends MouseAdapter
	{
		/**
		 * mouseClicked fires once per click with a rising count, so a triple click fires at counts
		 * 2 and 3 and moves two rows.
		 */
		public void mouseClicked(MouseEvent e)
		{
			// A double click moves the current row, but only when the list has rows and no server
			// call is running.
			if (e.getClickCount() >= 2 &&
				candidateDataSet.getRowCount() > 0 &&
				wireWorker.isIdle())
			{
				moveRow(candidateDataSet, selectedDataSet);
			}
		}
	}
	
	private class CloseAction	extends AbstractAction
	{
		public CloseAction()
		{
			super(DataModel.getDefault().getCaption(
					"CLOSE"), null);

			// The icon is loaded only outside design time, as reported by Beans.isDesignTime; the
			// tooltip is set in both cases.
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			
			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Goes through the same closing handler as the close box, so the worker is interrupted
			// before dispose.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}
	
	private class DeSelectAllAction	extends AbstractAction
	{
		DeSelectAllAction()
		{
			super(">>", null);
		}

		public void actionPerformed(ActionEvent ae)
		{
			moveAllRows(selectedDataSet, candidateDataSet);
		}
	}
	
	private class DeSelectOneAction	extends AbstractAction
	{
		DeSelectOneAction()
		{
			super(">", null);
		}

		public void actionPerformed(ActionEvent ae)
		{
			moveRow(selectedDataSet, candidateDataSet);
		}
	}
	
	private class ExecuteAction	extends AbstractAction
	{
		public ExecuteAction()
		{
			super(DataModel.getDefault().getCaption(
					"RUN"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
			
			putValue(Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Ignores repeated runs while a call is still in progress.
			if (!wireWorker.isIdle())
				return;
			
			// Each run installs a fresh worker and hook before start, replacing whatever the
			// previous run left; no corrector or resumer is set for these runs.
			wireWorker.setWorker(new WireWorker.Worker()
			{
				public Object work() throws Throwable
				{
					// This check runs in the worker, so a missing source vendee surfaces as the
					// worker's error and no clone is requested.
					if (sourceDataSet.isNull("VENDEE_NUM") ||
						sourceDataSet.getString("VENDEE_NUM").length() == 0)
					{
						vendeeNumField.requestFocusInWindow();
						
						throw new Exception(MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
					}
					
					// VENDEE_ID is the id that validate stored for the source number.
					BigDecimal sourceVendeeId = sourceDataSet.getBigDecimal("VENDEE_ID");
					// Collects the VENDEE_ID of every selected row as the clone targets. Doing so
					// moves the cursor of the selected list.
					BigDecimal[] sisterIds = new BigDecimal[selectedDataSet.getRowCount()];
					
					for (int i = 0; i < selectedDataSet.rowCount(); i++)
					{
						selectedDataSet.goToRow(i);
						sisterIds[i] = selectedDataSet.getBigDecimal("VENDEE_ID");
					}
					
					// Keys are the option column names; every code column is read as a string,
					// while the two dates are whatever the pickers return.
					HashMap options = new HashMap();
					options.put("XP_TYPE",optionDataSet.getString("XP_TYPE"));
					options.put("RSV_UNIT",optionDataSet.getString("RSV_UNIT"));
					options.put("UNIT_HIER_ID",optionDataSet.getString("UNIT_HIER_ID"));
					options.put("HAND_ON",optionDataSet.getString("HAND_ON"));
					options.put("PRC_RSN",optionDataSet.getString("PRC_RSN"));
					// The dates are read from the pickers, while the other options come from the
					// hidden code columns.
					options.put("EFF_DATE",effDatePicker.getDate());
					options.put("EXPD_DATE",expdDatePicker.getDate());
					options.put("PROGRESS",optionDataSet.getString("PROGRESS"));
			
					// A new stub is made from the current session for each run.
					SalesPriceExpert salesPriceExpert = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
					.newStub(SalesPriceExpert.class);
					
					VariantHolder success = new VariantHolder();
					VariantHolder extra = new VariantHolder();
					
					// The owner is taken from the session environment. A false result is turned
					// into an exception carrying the server's text, so the hook runs only on
					// success.
					if (!salesPriceExpert.clonePriceList((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							sourceVendeeId, sisterIds, options, success, extra))
					{
						// extra carries the server's message when the clone returns false.
						throw new Exception((String) extra.value);
					}
			
					// The hook ignores this value.
					return null;
				}
			});
			
			wireWorker.setHook(new WireWorker.Hook()
			{
				public void hook(Object returnValue)
				{
					// After a successful clone, the source and both lists are cleared for the next
					// run, and the buttons are refreshed before the done message is shown.
					sourceDataSet.empty();
					sourceDataSet.reset();
					candidateDataSet.empty();
					candidateDataSet.reset();
					selectedDataSet.empty();
					selectedDataSet.reset();
					updateButtonStates();
					
					JOptionPane.showMessageDialog(SalesPriceCloneFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"));
				}
			});
			wireWorker.start();
		}
	}
	
	/**
	 * Clearing the unit hierarchy forces HAND_ON to "F", because HAND_ON cannot be edited without
	 * a hierarchy.
	 */
	private class OptionDataSetUnitHierIdColumnChangeListener	extends ColumnChangeAdapter
	{
		public void changed(DataSet dataSet, Column column, Variant value)
		{
			// An empty string and a null both count as no hierarchy; HAND_ON is then set on the
			// same row of the option data set.
			if (value.isNull() || value.getString().length() == 0)
				dataSet.setString("HAND_ON", "F");
			
			// The refresh then enables or disables the HAND_ON combo for the new hierarchy value.
			updateButtonStates();
		}
	}
	
	private class SelectAllAction	extends AbstractAction
	{
		SelectAllAction()
		{
			super("<<", null);
		}

		public void actionPerformed(ActionEvent ae)
		{
			moveAllRows(candidateDataSet, selectedDataSet);
		}
	}
	
	private class SelectOneAction	extends AbstractAction
	{
		SelectOneAction()
		{
			super("<", null);
		}

		public void actionPerformed(ActionEvent ae)
		{
			moveRow(candidateDataSet, selectedDataSet);
		}
	}
	
	/**
	 * Refreshes the buttons and counts both before and after every add or delete on the selected
	 * list.
	 */
	private class SelectedVendeeDataSetEditListener	extends EditAdapter
	{
		public void added(DataSet dataSet)
		{
			updateButtonStates();
		}

		public void deleted(DataSet dataSet)
		{
			updateButtonStates();
		}

		public void adding(DataSet dataSet, ReadWriteRow row)
				throws Exception
		{
			updateButtonStates();
		}

		public void deleting(DataSet dataSet) throws Exception
		{
			updateButtonStates();
		}
	}

	private class SelectedVendeeTableMouseListener	extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// A double click returns the current row to the candidates, under the same conditions
			// as the candidate table.
			if (e.getClickCount() >= 2 && 
				selectedDataSet.getRowCount() > 0 &&
				wireWorker.isIdle())
			{
				moveRow(selectedDataSet, candidateDataSet);
			}
		}
	}
	
	/**
	 * One listener handles both steps for the source number: validate checks the typed value
	 * first, and changed rebuilds the lists once it is accepted.
	 */
	private class SourceVendeeDataSetVendeeNumColumnChangeListener	extends ColumnChangeAdapter
	{
		/**
		 * Any change of source vendee discards both lists, because they were built for the
		 * previous source. A blank number stops there and leaves both lists empty.
		 */
		public void changed(DataSet dataSet, Column column, Variant value)
		{
			if (value.isNull() || value.getString().length() == 0)
			{
				candidateDataSet.empty();
				candidateDataSet.reset();
				selectedDataSet.empty();
				selectedDataSet.reset();
				updateButtonStates();
				
				return;
			}
			
			// Both lists are emptied before the remote call, so a failed lookup leaves them empty
			// rather than holding the vendees of the previous source.
			candidateDataSet.empty();
			candidateDataSet.reset();
			selectedDataSet.empty();
			selectedDataSet.reset();
			
			Vendee vendeeMis = (new RMIProxy(Consumer.getDefaultConsumer()
			.getSession()))
			.newStub(Vendee.class);
			VariantHolder recordSetHolder = new VariantHolder();
			// The holder is preset with an empty TransientRecordSet for list to fill.
			recordSetHolder.value = new TransientRecordSet();
			VariantHolder extra = new VariantHolder();
			RecordSet recordSet = null;
			
			try 
			{
				// Lists vendees with no filter; the candidates are every vendee except the source.
				if (!vendeeMis.list(null, recordSetHolder, extra)) 
				{
					throw new Exception((String) extra.value);
				}
				recordSet = (RecordSet) recordSetHolder.value;
			} 
			catch (Exception e) 
			{
				// The failure is rethrown against the vendee number field, so the edit is rejected
				// and focus stays on that field.
				throw new DataAwareException(1004, e.getMessage(), column, vendeeNumField);
			}
			
			// With no vendees returned, the candidate list stays empty and the refresh below still
			// runs.
			if (recordSet.recordCount() > 0)
			{
				// Walks backwards so that deleting record i does not shift the indices still to be
				// visited; the source vendee itself is removed, so it can never be cloned onto
				// itself.
				for (int i = recordSet.recordCount() - 1; i >= 0; i--)
				{
					// The match is an exact string comparison with the new number. With source "B"
					// and vendees "A", "B" and "C", index 1 is deleted and the candidates are A
					// and C.
					if (recordSet.getRecord(i).getField("VENDEE_NUM").getString().equals(value.getString()))
					{
						recordSet.delete(i);
					}
				}
				
				DataSetHelper.loadFromRecordSet(candidateDataSet, recordSet);
			}
			
			updateButtonStates();
		}
		
		/**
		 * Resolves a typed vendee number into VENDEE_ID and VENDEE_NAME. A blank entry nulls all
		 * three columns. If the number equals the unit already picked in the dialog, the lookup is
		 * skipped. selectedUnit is cleared afterwards, so a stale pick is never reused by a later
		 * edit.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
		{
			// A blank entry is turned into a real null, so changed sees a null value and only
			// clears the lists.
			if (value.getString().length() == 0)
			{
				value.setNull(1);
				
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
			}
			else
			{
				if (selectedUnit == null || !selectedUnit.getField("UNIT_NUM").getString().equals(
					value.getString()))
				{
					VariantHolder recordHolder = new VariantHolder();
					recordHolder.value = new TransientRecordSet();
					VariantHolder extra = new VariantHolder();
					
					try
					{
						// The lookup is scoped by the session's OWNER_ID and the kind "VE", and is
						// given the typed text and this frame.
						boolean success = SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								value.toString(), "VE", true, SalesPriceCloneFrame.this, recordHolder, extra);
						
						if (!success)
						{
							throw new Exception((String) extra.value);
						}
						
						// Only the first record of the lookup result is used. UNIT_NUM is written
						// back so the field shows the number as the lookup returned it.
						selectedUnit = ((RecordSet) recordHolder.value).getRecord(0);
						
						// Writing UNIT_NUM into value changes what gets stored, so changed filters
						// the vendee list by the returned form rather than the typed text.
						value.setString(selectedUnit.getField("UNIT_NUM").getString());
					}
					catch (Exception e)
					{
						throw new DataAwareException(1004, e.getMessage(), column, vendeeNumField);
					}
				}
				
				// UNIT_ID becomes VENDEE_ID, which execute later sends as the source id, and
				// UNIT_NAME fills the read-only name field.
				dataSet.setBigDecimal("VENDEE_ID", selectedUnit.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDEE_NAME", selectedUnit.getField("UNIT_NAME").getString());
				
				selectedUnit = null;
			}
			
			updateButtonStates();
		}
	}
	
	/**
	 * Opens the owner unit picker for "VE" units. Cancelling returns null and leaves the field
	 * unchanged.
	 */
	private class SourceVendeeDataSetVendeeNumColumnCustomEditListener	implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataSet, Column column)
		{
			RecordSet selectionRecordSet;
			
			// The dialog is opened for the session's OWNER_ID and the kind "VE".
			if ((selectionRecordSet = SysOwnerUnitSelectDialog.select(
						SalesPriceCloneFrame.this,
						(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						"VE",
						null,
						false,
						true)) != null)
			{
				// Keeps the picked record so that validate can reuse it instead of looking the
				// number up again.
				selectedUnit = selectionRecordSet.getRecord(0);
				
				// The returned Variant becomes the column's new value and passes through validate.
				// With picked number X, validate finds selectedUnit's UNIT_NUM equal to X and
				// skips SysUnitHelper.get.
				Variant value = new Variant(Variant.STRING);
				value.setString(selectedUnit.getField("UNIT_NUM").getString());
				
				return value;
			}
			else
				return null;
		}
	}
}
