/*
 * Builds an internal frame that copies the purchase price list of one source vendor to a chosen
 * set of other vendors, using the clone options shown in the option panel. On first open, a
 * background worker loads four code sets and checks the user's permission, and its hook fills the
 * lookups or closes the frame. Entering or picking a source vendor number validates it, fills the
 * vendor ID and name, and reloads the candidate list without that vendor. The move actions and
 * double-clicks shift rows between the candidate and selected lists, and the edit listeners keep
 * button states and counts in step. The run action sends the source ID, the selected IDs and the
 * options to the remote clone call and clears all lists on success.
 */
package com.jalratro.crosslink.pricing.purchase.client;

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
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePriceExpert;
import com.jalratro.crosslink.purchase.document.intf.Vender;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Owns four in-memory data sets (source vendor, options, candidates, selected) plus four code
 * lookups; every remote call goes through the single wireWorker, so a new run is refused while it
 * is busy.
 */
public class PurchasePriceCloneFrame extends FunctionFrame {

	private JToolBar			toolBar;
	private JButton				closeButton;
	private JButton				executeButton;
	private JPanel				contentPanel;
	private JPanel				topPanel;
	private JPanel				listsPanel;
	private JPanel				desktopPanel;
	private JPanel				sourcePanel;
	private JPanel				optionPanel;
	private JLabel				venderNumLabel;
	private JPanel				venderNumPanel;
	private JdbTextField		venderNumField;
	private JdbButton			findVenderButton;
	private JLabel				venderNameLabel;
	private JdbTextField		venderNameField;
	private JLabel				xpTypeLabel;
	private JdbComboBox			xpTypeCombo;
	private JLabel				effDateLabel;
	private JdbDatePicker		effDatePicker;
	private JLabel				expdDateLabel;
	private JdbDatePicker		expdDatePicker;
	private JLabel				rsvUnitLabel;
	private JdbComboBox			rsvUnitCombo;
	private JLabel				prcRsnLabel;
	private JdbComboBox			prcRsnCombo;
	private JLabel				progressLabel;
	private JdbComboBox			progressCombo;
	private JPanel				bottomPanel;
	private JPanel				bottomCenterPanel;
	private JPanel				candidatePanel;
	private JPanel				buttonsPanel;
	private JPanel				selectedPanel;
	private JPanel				selectedSouthPanel;
	private TableScrollPane		candidateScrollPane;
	private JdbTable			candidateTable;
	private JPanel				candidateSouthPanel;
	private JPanel				candidateSouthLeftPanel;
	private JPanel				candidateCountPanel;
	private JLabel				candidateCountLabel;
	private JLabel				candidateCountValue;
	private JdbTable			selectedTable;
	private JPanel				selectedSouthLeftPanel;
	private JPanel				selectedCountPanel;
	private JLabel				selectedCountLabel;
	private JLabel				selectedCountValue;
	private JButton				selectOneButton;
	private JButton				selectAllButton;
	private JButton				deSelectOneButton;
	private JButton				deSelectAllButton;
	private TableScrollPane		selectedScrollPane;

	/**
	 * Runs remote work off the event thread and shows progress in desktopPanel; shared by the
	 * opening load and the run action, whose hook and worker it replaces each time.
	 */
	private VisibleWireWorker	wireWorker	= new VisibleWireWorker();

	/**
	 * Guards the one-time lookup load in internalFrameOpened; the opening hook sets it to false
	 * once it has run.
	 */
	boolean						firstOpen	= true;
	/**
	 * Set by checkPermission on the worker; when false, the opening hook closes the frame.
	 */
	private boolean				permitted	= true;

	private StorageDataSet		selectedDataSet;

	private StorageDataSet		candidateDataSet;

	private StorageDataSet		sourceDataSet;

	private StorageDataSet		optionDataSet;

	private StorageDataSet		xpTypeLookup;
	private StorageDataSet		progressLookup;
	private StorageDataSet		rsvUnitLookup;
	private StorageDataSet		prcRsnLookup;

	/**
	 * Unit record handed from the vendor selection dialog to the column validator, so a number
	 * picked in the dialog is not looked up again; the validator clears it after use.
	 */
	private Record				sourceUnitRecord;

	private CloseAction			closeAction		= new CloseAction();

	private ExecuteAction		executeAction	= new ExecuteAction();

	private SelectOneAction		selectOneAction		= new SelectOneAction();

	private SelectAllAction		selectAllAction		= new SelectAllAction();

	private DeSelectOneAction	deSelectOneAction	= new DeSelectOneAction();

	private DeSelectAllAction	deSelectAllAction	= new DeSelectAllAction();

	public PurchasePriceCloneFrame() {

		try {
			// A failure here is only printed, so the frame is still built and packed with whatever
			// components were created.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.addInternalFrameListener(new InternalFrameAdapter() {

			public void internalFrameOpened(InternalFrameEvent e) {

				// The listener stays attached, so reopening an already initialised frame must not
				// reload lookups or re-check permission.
				if (!firstOpen) {

					return;
				}

				wireWorker.attachDesktop(getTitle(),
							3,
							desktopPanel,
							new Component[] { contentPanel });
				// Loads the lookups first and then checks permission; both run on the worker, and
				// the result passed to the hook is the lookup array.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = fetchLookupRecordSets();
						checkPermission();
						return result;
					}
				});
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Clearing the callbacks first keeps this opening logic from firing again
						// when the same worker is later reused by the run action.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						firstOpen = false;

						boolean ok = true;
						try {
							// An exception here is shown to the user and then treated like a
							// missing permission, closing the frame.
							applyLookupRecordSets(result);
						} catch (Throwable ex) {
							ok = false;
							JOptionPane.showMessageDialog(PurchasePriceCloneFrame.this,
									ExceptionFormat.format(ex),
									getTitle(),
									0);
						}
						// Closes the frame through the same closing event as the close button, so
						// the closing handler interrupts the worker and disposes.
						if (!permitted || !ok) {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
							return;
						}

						updateActionStates();
					}
				});
				// If the background load fails, the frame cannot work without its lookups, so it
				// closes.
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// Also closes the frame, after dropping all three callbacks like the corrector
				// does.
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				wireWorker.start();
			}

			public void internalFrameClosing(InternalFrameEvent e) {

				// Ignores closing events that carry no source; otherwise any running remote work
				// is interrupted before the frame is disposed.
				if (e.getSource() == null) {
					return;
				}

				wireWorker.interrupt();
				dispose();
			}

			public void internalFrameClosed(InternalFrameEvent e) {

				// Disposes the window that is the toolbar's top-level ancestor, if that ancestor
				// is a Window.
				JToolBar[] toolBars = { toolBar };

				for (JToolBar toolBar : toolBars) {

					Container c = toolBar.getTopLevelAncestor();

					if (c instanceof Window) {

						((Window) c).dispose();
					}
				}
			}
		});
		
		pack();
	}

	/**
	 * Moves the current row of source to the end of target: copies it through a DataRow of each
	 * layout, appends it, puts target's cursor on the new row, then deletes it from source. On an
	 * empty source nothing moves, but both sets are still posted. The edit listeners on both sets
	 * refresh buttons and counts.
	 */
	private void moveRow(DataSet source, DataSet target) {

		DataRow sourceTmp = new DataRow(source), targetTmp = new DataRow(target);
		
		if (source.getRowCount() > 0) {

			source.getDataRow(sourceTmp);
			sourceTmp.copyTo(targetTmp);
			target.addRow(targetTmp);
			target.last();
			source.deleteRow();
		}
		
		source.post();
		target.post();
	}

	private void moveAllRows(DataSet source, DataSet target) {

		// The count is taken before any row moves, so the loop runs exactly that many times even
		// though source shrinks; for example three candidates give three moveRow calls.
		int        rowCount = source.getRowCount();
		
		if (rowCount > 0) {
			source.first();
		} else {
		    return;
		}
		
		for (int index = 0; index < rowCount; index++) {

			moveRow(source, target);
			source.next();
		}
	}

	private void initComponents() throws Exception {

		// Source vendor data set: the hidden VENDER_ID and read-only VENDER_NAME are filled by the
		// validator attached to the editable VENDER_NUM column.
		sourceDataSet = new StorageDataSet();

		Column venderIDColumn = new Column();
		venderIDColumn.setModel("VENDER.VENDER_ID");
		venderIDColumn.setVisible(0);
		Column venderNumColumn = new Column();
		// The custom-edit listener serves the find button bound to this column; the change
		// listener validates typed numbers and reloads the candidate list.
		venderNumColumn.addColumnCustomEditListener(new SourceVenderDataSetVenderNumColumnCustomEditListener());
		venderNumColumn.addColumnChangeListener(new SourceVenderDataSetVenderNumColumnChangeListener());
		venderNumColumn.setModel("VENDER.VENDER_NUM");
		Column venderNameColumn = new Column();
		venderNameColumn.setModel("VENDER.VENDER_NAME");
		venderNameColumn.setEditable(false);

		sourceDataSet
			.setColumns(new Column[] { venderIDColumn, venderNumColumn, venderNameColumn });
		sourceDataSet.open();

		optionDataSet = new StorageDataSet();
		rsvUnitLookup = new StorageDataSet();
		xpTypeLookup = new StorageDataSet();
		progressLookup = new StorageDataSet();
		prcRsnLookup = new StorageDataSet();

		// Each option is a hidden code column plus a visible description column whose pick list
		// copies the lookup's CODE into the code column when a DESCRIPTION is chosen; the run
		// action reads the code columns.
		Column xpTypeColumn = new Column();
		xpTypeColumn.setVisible(0);
		xpTypeColumn.setModel("PPN.XP_TYPE");
		Column xpTypeDescColumn = new Column();
		xpTypeDescColumn.setPickList(new PickListDescriptor(xpTypeLookup,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "XP_TYPE" }, "DESCRIPTION", true));
		xpTypeDescColumn.setModel("SYS_CODE_DESC.XP_TYPE_DESC");
		Column rsvUnitColumn = new Column();
		rsvUnitColumn.setVisible(0);
		rsvUnitColumn.setModel("PPN.RSV_UNIT");
		Column rsvUnitDescColumn = new Column();
		rsvUnitDescColumn.setPickList(new PickListDescriptor(rsvUnitLookup,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "RSV_UNIT" }, "DESCRIPTION", true));
		rsvUnitDescColumn.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");

		Column prcRsnColumn = new Column();
		prcRsnColumn.setVisible(0);
		prcRsnColumn.setModel("PPN.PRC_RSN");
		Column prcRsnDescColumn = new Column();
		prcRsnDescColumn.setPickList(new PickListDescriptor(prcRsnLookup,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "PRC_RSN" }, "DESCRIPTION", true));
		prcRsnDescColumn.setModel("SYS_CODE_DESC.PRC_RSN_DESC");

		Column effDateColumn = new Column();
		effDateColumn.setModel("PPN.EFF_DATE");
		
		Column expdDateColumn = new Column();
		expdDateColumn.setModel("PPN.EXPD_DATE");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("PPN.PROGRESS");
		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressLookup,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
					new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		optionDataSet
			.setColumns(new Column[] { xpTypeColumn, xpTypeDescColumn, rsvUnitColumn, rsvUnitDescColumn, prcRsnColumn, prcRsnDescColumn, effDateColumn, expdDateColumn, progressColumn, progressDescColumn });
		optionDataSet.open();

		// Selected and candidate sets share the same three-column layout, which moveRow relies on
		// when it copies whole rows between them.
		selectedDataSet = new StorageDataSet();
		selectedDataSet.addEditListener(new SelectedVenderDataSetEditListener());
		selectedDataSet.setEditable(false);
		Column selectedDataVenderIDColumn = new Column();
		selectedDataVenderIDColumn.setModel("VENDER.VENDER_ID");
		selectedDataVenderIDColumn.setVisible(0);
		Column selectedDataVenderNumColumn = new Column();
		selectedDataVenderNumColumn.setModel("VENDER.VENDER_NUM");
		selectedDataVenderNumColumn.setEditable(false);
		Column selectedDataVenderNameColumn = new Column();
		selectedDataVenderNameColumn.setModel("VENDER.VENDER_NAME");
		selectedDataVenderNameColumn.setEditable(false);

		selectedDataSet
			.setColumns(new Column[] { selectedDataVenderIDColumn, selectedDataVenderNumColumn, selectedDataVenderNameColumn });
		selectedDataSet.open();

		candidateDataSet = new StorageDataSet();
		candidateDataSet.addEditListener(new CandidateVenderDataSetEditListener());
		candidateDataSet.setEditable(false);
		Column candidateDataVenderIDColumn = new Column();
		candidateDataVenderIDColumn.setModel("VENDER.VENDER_ID");
		candidateDataVenderIDColumn.setVisible(0);
		Column candidateDataVenderNumColumn = new Column();
		candidateDataVenderNumColumn.setModel("VENDER.VENDER_NUM");
		Column candidateDataVenderNameColumn = new Column();
		candidateDataVenderNameColumn.setModel("VENDER.VENDER_NAME");

		candidateDataSet
			.setColumns(new Column[] { candidateDataVenderIDColumn, candidateDataVenderNumColumn, candidateDataVenderNameColumn });
		candidateDataSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault()
			.getCaption("REPLICATOR_OF"),
				DataModel.getDefault().getCaption("PURCHASE_PRICE")));
		// Closing is driven only by the closing event handled in the frame listener, which
		// interrupts the worker before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);

		toolBar = new JToolBar(DataModel.getDefault()
			.getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, "North");

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Text is cleared after setAction so the toolbar shows only the action icon, with the
		// caption left as the tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		executeButton = new JButton();
		executeButton.setAction(executeAction);
		executeButton.setText("");
		toolBar.add(executeButton);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel, "Center");

		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		contentPanel.add(topPanel, "North");

		sourcePanel = new JPanel();
		sourcePanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("SOURCE"),
					TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout sourcePanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are fixed 5-pixel gaps; labels sit in columns 1 and 4 and fields in 2
		// and 5.
		sourcePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		sourcePanelLayout.rowHeights = new int[] { 0, 5 };
		sourcePanel.setLayout(sourcePanelLayout);
		topPanel.add(sourcePanel, "North");

		venderNumLabel = new JLabel();
		venderNumLabel.setText(DataModel.getDefault()
			.getLabel("VENDER.VENDER_NUM"));
		sourcePanel.add(venderNumLabel,
				new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		venderNumPanel = new JPanel();
		venderNumPanel.setLayout(new BorderLayout());
		sourcePanel.add(venderNumPanel,
				new GridBagConstraints(2, 0, 1, 1, 0.5, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		venderNumField = new JdbTextField();
		venderNumField.setDataSet(sourceDataSet);
		venderNumField.setColumnName("VENDER_NUM");
		venderNumPanel.add(venderNumField, "Center");

		findVenderButton = new JdbButton();
		findVenderButton.setDataSet(sourceDataSet);
		findVenderButton.setColumnName("VENDER_NUM");
		findVenderButton.setMargin(new Insets(0, 0, 0, 0));
		// The find button is bound to VENDER_NUM, so pressing it invokes that column's custom-edit
		// listener and its selection dialog.
		findVenderButton.setIcon(new ImageIcon(this.getClass()
			.getClassLoader()
			.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		venderNumPanel.add(findVenderButton, "East");

		venderNameLabel = new JLabel();
		venderNameLabel.setText(DataModel.getDefault()
			.getLabel("VENDER.VENDER_NAME"));
		sourcePanel.add(venderNameLabel,
				new GridBagConstraints(4, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		venderNameField = new JdbTextField();
		venderNameField.setDataSet(sourceDataSet);
		venderNameField.setColumnName("VENDER_NAME");
		venderNameField.setEditable(false);
		sourcePanel.add(venderNameField,
				new GridBagConstraints(5, 0, 1, 1, 2, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("OPTION"),
					TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionPanelLayout = new GridBagLayout();
		// Every column and row has a 5-pixel minimum; the even rows and the columns between
		// label/field pairs act as spacing.
		optionPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5 };
		optionPanelLayout.rowHeights = new int[] { 5, 5, 5, 5 };
		optionPanel.setLayout(optionPanelLayout);
		topPanel.add(optionPanel, "Center");

		xpTypeLabel = new JLabel();
		xpTypeLabel.setForeground(SystemColor.activeCaption);
		xpTypeLabel.setText(DataModel.getDefault()
			.getLabel("PPN.XP_TYPE"));
		optionPanel.add(xpTypeLabel,
				new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		xpTypeCombo = new JdbComboBox();
		xpTypeCombo.setDataSet(optionDataSet);
		xpTypeCombo.setColumnName("XP_TYPE_DESC");
		// An eight-character prototype sets the combo's preferred width instead of letting the
		// longest description do it.
		xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		optionPanel.add(xpTypeCombo,
				new GridBagConstraints(2, 0, 1, 1, 0, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		effDateLabel = new JLabel();
		effDateLabel.setText(DataModel.getDefault().getLabel("PPN.EFF_DATE"));
		optionPanel.add(effDateLabel,
				new GridBagConstraints(4, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		effDatePicker = new JdbDatePicker();
		effDatePicker.setDataSet(optionDataSet);
		effDatePicker.setColumnName("EFF_DATE");
		optionPanel.add(effDatePicker,
				new GridBagConstraints(5, 0, 1, 1, 0, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		expdDateLabel = new JLabel();
		expdDateLabel.setText(DataModel.getDefault().getLabel("PPN.EXPD_DATE"));
		optionPanel.add(expdDateLabel,
				new GridBagConstraints(7, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		expdDatePicker = new JdbDatePicker();
		expdDatePicker.setDataSet(optionDataSet);
		expdDatePicker.setColumnName("EXPD_DATE");
		optionPanel.add(expdDatePicker,
				new GridBagConstraints(8, 0, 1, 1, 0, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		rsvUnitLabel = new JLabel();
		rsvUnitLabel.setForeground(SystemColor.activeCaption);
		rsvUnitLabel.setText(DataModel.getDefault()
			.getLabel("PPN.RSV_UNIT"));
		optionPanel.add(rsvUnitLabel,
				new GridBagConstraints(1, 2, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rsvUnitCombo = new JdbComboBox();
		rsvUnitCombo.setDataSet(optionDataSet);
		rsvUnitCombo.setColumnName("RSV_UNIT_DESC");
		// A four-character prototype keeps this combo narrower than the type combo.
		rsvUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				4));
		optionPanel.add(rsvUnitCombo,
				new GridBagConstraints(2, 2, 1, 1, 0, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		prcRsnLabel = new JLabel();
		prcRsnLabel.setText(DataModel.getDefault().getLabel("PPN.PRC_RSN"));
		optionPanel.add(prcRsnLabel,
				new GridBagConstraints(4, 2, 1, 1, 1, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		prcRsnCombo = new JdbComboBox();
		prcRsnCombo.setDataSet(optionDataSet);
		prcRsnCombo.setColumnName("PRC_RSN_DESC");
		optionPanel.add(prcRsnCombo,
				new GridBagConstraints(5, 2, 1, 1, 1, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault()
			.getLabel("PPN.PROGRESS"));
		optionPanel.add(progressLabel,
				new GridBagConstraints(7, 2, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		progressCombo = new JdbComboBox();
		progressCombo.setDataSet(optionDataSet);
		progressCombo.setColumnName("PROGRESS_DESC");
		optionPanel.add(progressCombo,
				new GridBagConstraints(8, 2, 1, 1, 1, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));

		listsPanel = new JPanel();
		contentPanel.add(listsPanel, "Center");
		GridBagLayout listsPanelLayout = new GridBagLayout();
		listsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		listsPanel.setLayout(listsPanelLayout);

		selectedPanel = new JPanel();
		selectedPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault()
					.getCaption("SELECTED_LIST_OF"),
						DataModel.getDefault().getCaption("VENDER")),
							TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
		// The selected list occupies the left column, the move buttons the middle and the
		// candidate list the right, which is why "<" moves a candidate into the selected list.
		listsPanel.add(selectedPanel,
				new GridBagConstraints(1, 0, 1, 1, 0.5, 1.0,
					GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		selectedPanel.setLayout(new BorderLayout());

		selectedScrollPane = new TableScrollPane();
		selectedPanel.add(selectedScrollPane, "Center");

		selectedTable = new JdbTable();
		selectedTable.setName("selectedVenderTable");
		selectedTable.setDataSet(selectedDataSet);
		selectedTable.addMouseListener(new SelectedVenderTableMouseListener());
		// Sizes the list from the table's row height: with 16-pixel rows the preferred size is 224
		// by 208 pixels.
		selectedScrollPane
			.setPreferredSize(new Dimension(selectedTable.getRowHeight() * 14,
					selectedTable.getRowHeight() * 13));
		selectedScrollPane.setViewportView(selectedTable);

		selectedSouthPanel = new JPanel();
		selectedPanel.add(selectedSouthPanel, "South");

		selectedSouthLeftPanel = new JPanel();
		selectedSouthPanel.setLayout(new BorderLayout());
		selectedSouthPanel.add(selectedSouthLeftPanel);

		selectedCountPanel = new JPanel();
		selectedSouthPanel.add(selectedCountPanel, "East");

		selectedCountLabel = new JLabel();
		selectedCountPanel.add(selectedCountLabel);
		selectedCountLabel.setText(DataModel.getDefault()
			.getLabel("LINE_COUNT"));

		selectedCountValue = new JLabel();
		selectedCountPanel.add(selectedCountValue);
		selectedCountValue.setText("0");

		buttonsPanel = new JPanel();
		GridBagLayout buttonsPanelLayout = new GridBagLayout();
		buttonsPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		// Rows 1, 3 and 5 are 5-pixel spacers between the four move buttons placed in rows 0, 2, 4
		// and 6.
		buttonsPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		buttonsPanel.setLayout(buttonsPanelLayout);
		listsPanel.add(buttonsPanel,
				new GridBagConstraints(2, 0, 1, 1, 0, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
							0, 0));

		selectOneButton = new JButton();
		buttonsPanel.add(selectOneButton,
				new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
							0));
		selectOneButton.setAction(selectOneAction);

		selectAllButton = new JButton();
		buttonsPanel.add(selectAllButton,
				new GridBagConstraints(1, 2, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		selectAllButton.setAction(selectAllAction);

		deSelectOneButton = new JButton();
		buttonsPanel.add(deSelectOneButton,
				new GridBagConstraints(1, 4, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		deSelectOneButton.setAction(deSelectOneAction);

		deSelectAllButton = new JButton();
		buttonsPanel.add(deSelectAllButton,
				new GridBagConstraints(1, 6, 1, 1, 0, 0,
					GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		deSelectAllButton.setAction(deSelectAllAction);

		candidatePanel = new JPanel();
		candidatePanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault()
					.getCaption("SELECTABLE_LIST_OF"),
						DataModel.getDefault().getCaption("VENDER")),
							TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
		listsPanel.add(candidatePanel,
				new GridBagConstraints(3, 0, 1, 1, 0.5, 0,
					GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		candidatePanel.setLayout(new BorderLayout());

		candidateScrollPane = new TableScrollPane();
		candidatePanel.add(candidateScrollPane, "Center");

		candidateTable = new JdbTable();
		candidateTable.setEditable(false);
		candidateTable.setName("candidateVenderTable");
		candidateTable.setDataSet(candidateDataSet);
		candidateTable
			.addMouseListener(new CandidateVenderTableMouseListener());
		candidateScrollPane.setViewportView(candidateTable);
		candidateScrollPane
			.setPreferredSize(new Dimension(candidateTable.getRowHeight() * 14,
					candidateTable.getRowHeight() * 13));

		candidateSouthPanel = new JPanel();
		candidateSouthPanel.setLayout(new BorderLayout());
		candidatePanel.add(candidateSouthPanel, "South");

		candidateSouthLeftPanel = new JPanel();
		candidateSouthPanel.add(candidateSouthLeftPanel);

		candidateCountPanel = new JPanel();
		candidateSouthPanel.add(candidateCountPanel, "East");

		candidateCountLabel = new JLabel();
		candidateCountLabel.setText(DataModel.getDefault()
			.getLabel("LINE_COUNT"));
		candidateCountPanel.add(candidateCountLabel);

		candidateCountValue = new JLabel();
		candidateCountPanel.add(candidateCountValue);
		candidateCountValue.setText("0");
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, "South");

		desktopPanel = new JPanel();
		desktopPanel.setLayout(new BorderLayout());
		// This panel is the area that wireWorker.attachDesktop uses in the constructor's open
		// handler.
		bottomPanel.add(desktopPanel, "West");

		bottomCenterPanel = new JPanel();
		bottomCenterPanel.setLayout(new BorderLayout());
		bottomPanel.add(bottomCenterPanel, "Center");
	}

	/**
	 * Runs on the worker thread; the array order is a contract with applyLookupRecordSets, which
	 * reads each entry by position.
	 */
	private Object fetchLookupRecordSets() throws Exception {

		RecordSet[] recordSets = new RecordSet[4];

		recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		recordSets[1] = SysCodeHelper.getRecordSet("PPN_PROG");
		recordSets[2] = SysCodeHelper.getRecordSet("PRC_RSN");
		recordSets[3] = SysCodeHelper.getRecordSet("XP_TYPE");

		return recordSets;
	}

	private void applyLookupRecordSets(Object recordSetsObject) {

		RecordSet[] recordSets = (RecordSet[]) recordSetsObject;

		// Index 0, the BOOLEAN code set, fills the lookup behind the RSV_UNIT picker; the other
		// entries map by name.
		DataSetHelper.loadFromRecordSet(rsvUnitLookup, recordSets[0]);
		DataSetHelper.loadFromRecordSet(progressLookup, recordSets[1]);
		DataSetHelper.loadFromRecordSet(prcRsnLookup, recordSets[2]);
		DataSetHelper.loadFromRecordSet(xpTypeLookup, recordSets[3]);

		// Inserts a row before the first one with a null CODE and empty DESCRIPTION, so the type
		// combo offers a blank choice that leaves XP_TYPE null.
		xpTypeLookup.first();
		xpTypeLookup.insertRow(true);
		xpTypeLookup.setAssignedNull("CODE");
		xpTypeLookup.setString("DESCRIPTION", "");
		xpTypeLookup.post();

		if (progressLookup != null) {

			// Preselects the first progress code so PROGRESS has a value without user action; an
			// empty code set leaves it unset.
			if (progressLookup.rowCount() > 0) {

				progressCombo.setSelectedIndex(0);
			}
		}
	}

	private void updateActionStates() {

		// Run and remove need at least one selected vendor, and add needs at least one candidate,
		// so the run action never sends an empty target list.
		executeAction.setEnabled(selectedDataSet.getRowCount() > 0);
		selectOneAction.setEnabled(candidateDataSet.getRowCount() > 0);
		selectAllAction.setEnabled(candidateDataSet.getRowCount() > 0);
		deSelectOneAction.setEnabled(selectedDataSet.getRowCount() > 0);
		deSelectAllAction.setEnabled(selectedDataSet.getRowCount() > 0);

		candidateCountValue.setText(Integer.toString(candidateDataSet
			.getRowCount()));
		selectedCountValue.setText(Integer.toString(selectedDataSet
			.getRowCount()));
	}

	private void checkPermission() throws Exception {

		VariantHolder fccHolder = new VariantHolder();
		// Asks for the PURCHASE_PRICE_CLONE function right with no unit; the result is only
		// stored, and the opening hook acts on it after the worker finishes.
		permitted = SysUserPaHelper.validate(null,
				"PURCHASE_PRICE_CLONE", Global.UNKNOWN_ID, fccHolder);
	}

	private class CloseAction extends AbstractAction {

		public CloseAction() {

			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(this.getClass()
							.getClassLoader()
							.getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {

			// Goes through the frame's closing handler so the worker is interrupted before
			// disposal.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	} // class CloseAction

	private class ExecuteAction extends AbstractAction {

		public ExecuteAction() {

			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(this.getClass()
							.getClassLoader()
							.getResource("com/jalratro/workbench/resources/buttons/run.png")));
			}
			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {

			// Refuses to start while the opening load or a previous run is still in progress.
			if (!wireWorker.isIdle()) {

				return;
			}

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// A null or empty source number aborts the run; the exception message names
					// the required field.
					if(sourceDataSet.isNull("VENDER_NUM") || sourceDataSet.getString("VENDER_NUM").length() == 0) {
						venderNumField.requestFocusInWindow();
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("VENDER.VENDER_NUM")));
					}
					
					BigDecimal        sourceVenderID = sourceDataSet.getBigDecimal("VENDER_ID");
					// Copies VENDER_ID of every selected row in table order by moving the data set
					// cursor row by row.
					BigDecimal[] targetVenderIDs = new BigDecimal[selectedDataSet.getRowCount()];
					
					for (int index = 0; index < selectedDataSet.rowCount(); index++) {
						selectedDataSet.goToRow(index);
						targetVenderIDs[index] = selectedDataSet.getBigDecimal("VENDER_ID");
					}
					
					HashMap<String, Comparable<?>> params = new HashMap<String, Comparable<?>>();
					// Codes come from the hidden option columns set by the pick lists, while dates
					// are read from the pickers themselves.
					params.put("XP_TYPE", optionDataSet.getString("XP_TYPE"));
					params.put("RSV_UNIT", optionDataSet.getString("RSV_UNIT"));
					params.put("PRC_RSN", optionDataSet.getString("PRC_RSN"));
					params.put("EFF_DATE", effDatePicker.getDate());
					params.put("EXPD_DATE", expdDatePicker.getDate());
					params.put("PROGRESS", optionDataSet.getString("PROGRESS"));
					
					PurchasePriceExpert expert = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchasePriceExpert.class);
					
					VariantHolder updated = new VariantHolder(), message = new VariantHolder();
					// The owner comes from the session environment; a false return is turned into
					// an exception carrying the server message.
					if (!expert.clonePriceList((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), sourceVenderID, targetVenderIDs, (HashMap) params, updated, message))
						throw new Exception((String) message.value);
					
					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// On success all three lists are emptied so the next clone starts from a new
					// source vendor.
					sourceDataSet.empty(); sourceDataSet.reset();
					candidateDataSet.empty(); candidateDataSet.reset();
					selectedDataSet.empty(); selectedDataSet.reset();
					
					updateActionStates();
					
					JOptionPane.showMessageDialog(PurchasePriceCloneFrame.this, DataModel.getDefault().getSentence("MSG_DONE"));
				}
			});
			wireWorker.start();
		}
	} // class ExecuteAction
	
	private class SelectOneAction extends AbstractAction {

		SelectOneAction() {

			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveRow(candidateDataSet, selectedDataSet);
		}
	} // class SelectOneAction
	
	private class SelectAllAction extends AbstractAction {

		SelectAllAction() {

			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveAllRows(candidateDataSet, selectedDataSet);
		}
	} // class SelectAllAction
	
	private class DeSelectOneAction extends AbstractAction {

		DeSelectOneAction() {

			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveRow(selectedDataSet, candidateDataSet);
		}
	} // class DeSelectOneAction
	
	private class DeSelectAllAction extends AbstractAction {

		DeSelectAllAction() {

			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {

			moveAllRows(selectedDataSet, candidateDataSet);
		}
	} // class DeSelectAllAction

	/**
	 * Serves the find button: the user picks a vendor unit for the current owner, and its number
	 * is returned as a string Variant. Cancelling returns null, leaving the field unchanged.
	 */
	private class SourceVenderDataSetVenderNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {

			RecordSet result;
			if ((result = SysOwnerUnitSelectDialog
				.select(PurchasePriceCloneFrame.this, (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"), "VD",
						null, false, true)) != null) {

				// Caching the chosen record lets the validator skip a second lookup when the
				// returned number matches it.
				sourceUnitRecord = result.getRecord(0);
				Variant value = new Variant(16);
				value.setString(sourceUnitRecord.getField("UNIT_NUM")
					.getString());
				return value;
			} else {

				return null;
			}
		}

	} // class SourceVenderDataSetVenderNumColumnCustomEditListener

	private class SourceVenderDataSetVenderNumColumnChangeListener
			extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {

			// An empty number stores null and clears the vendor ID and name.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
			} else {

				// Looks the number up only when the dialog did not supply a record for that same
				// number, for example a number typed by hand.
				if (sourceUnitRecord == null
						|| !sourceUnitRecord.getField("UNIT_NUM").getString()
							.equals(value.getString())) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();

					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
								value.toString(), "VD", true,
									PurchasePriceCloneFrame.this, result,
										message)) {
							throw new Exception((String) message.value);
						}
						sourceUnitRecord = ((RecordSet) result.value)
							.getRecord(0);
						// Replaces the typed text with the number as stored on the server record.
						value.setString(sourceUnitRecord.getField("UNIT_NUM")
							.getString());
					} catch (Exception ex) {
						// Reports the failure against the column and focuses venderNumField,
						// rejecting the typed value.
						throw new DataAwareException(
								1004, ex.getMessage(),
									column, venderNumField);
					}
				}

				dataSet.setBigDecimal("VENDER_ID", sourceUnitRecord
					.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDER_NAME", sourceUnitRecord
					.getField("UNIT_NAME").getString());
				// Clearing the cache makes the next edit do a fresh lookup even if the same number
				// is chosen again.
				sourceUnitRecord = null;
			}

			updateActionStates();
		}

		/**
		 * Runs after a valid change: both lists are always emptied, so any earlier selection is
		 * discarded when the source vendor changes.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {

			if (value.isNull() || value.getString().length() == 0) {
				candidateDataSet.empty();
				candidateDataSet.reset();
				selectedDataSet.empty();
				selectedDataSet.reset();
				updateActionStates();
			} else {
				candidateDataSet.empty();
				candidateDataSet.reset();
				selectedDataSet.empty();
				selectedDataSet.reset();

				Vender vender = (new RMIProxy(Consumer
					.getDefaultConsumer().getSession()))
					.newStub(Vender.class);
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();
				RecordSet recordSet;

				try {
					// Lists all vendors; a false return or remote error is reported against the
					// vendor number field.
					if (!vender.list(null, result, message)) {
						throw new Exception((String) message.value);
					}
					recordSet = (RecordSet) result.value;
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, venderNumField);
				}

				if (recordSet.recordCount() > 0) {
					// Walks backwards so deleting a record does not shift the indexes still to be
					// visited; every record whose number equals the source vendor is removed, so a
					// vendor is never cloned onto itself.
					for (int index = recordSet.recordCount() - 1; index >= 0; index--) {
						if (recordSet.getRecord(index)
							.getField("VENDER_NUM").getString()
								.equals(value.getString())) {
							recordSet.delete(index);
						}
					}
					DataSetHelper.loadFromRecordSet(candidateDataSet,
							recordSet);
				}

				updateActionStates();
			}
		}
	} // class SourceVenderDataSetVenderNumColumnChangeListener

	/**
	 * Refreshes buttons and counts both before and after each add or delete; the before calls see
	 * the old row count, the after calls the final one.
	 */
	private class CandidateVenderDataSetEditListener extends EditAdapter {

		public void deleted(DataSet dataSet) {

			updateActionStates();
		}

		public void added(DataSet dataSet) {

			updateActionStates();
		}

		public void adding(DataSet dataSet, ReadWriteRow value)
				throws Exception {

			updateActionStates();
		}

		public void deleting(DataSet dataSet) throws Exception {

			updateActionStates();
		}
	} // class CandidateVenderDataSetEditListener

	private class SelectedVenderDataSetEditListener extends EditAdapter {

		public void added(DataSet dataSet) {

			updateActionStates();
		}

		public void deleted(DataSet dataSet) {

			updateActionStates();
		}

		public void adding(DataSet dataSet, ReadWriteRow value)
				throws Exception {

			updateActionStates();
		}

		public void deleting(DataSet dataSet) throws Exception {

			updateActionStates();
		}
	} // class SelectedVenderDataSetEditListener

	private class CandidateVenderTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {

			// A double-click moves the current candidate into the selected list, but only when
			// rows exist and no remote work is running.
			if (e.getClickCount() >= 2
					&& candidateDataSet.getRowCount() > 0
						&& wireWorker.isIdle()) {

				moveRow(candidateDataSet, selectedDataSet);
			}
		}
	} // class CandidateVenderTableMouseListener

	private class SelectedVenderTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {

			// A double-click returns the current selected vendor to the candidate list under the
			// same conditions.
			if (e.getClickCount() >= 2
					&& selectedDataSet.getRowCount() > 0
						&& wireWorker.isIdle()) {

				moveRow(selectedDataSet, candidateDataSet);
			}
		}
	} // class SelectedVenderTableMouseListener

} // class PurchasePriceCloneFrame
