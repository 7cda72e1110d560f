/*
 * Shows a modal dialog for editing the business types assigned to one user, each a pair of
 * document type and business type. Rows move between a selected list on the left and a selectable
 * list on the right. Opening the window starts a background load of the user record, the DOC_TYPE
 * codes and the permissions. Its hook fills the header fields and then runs the refresh action,
 * which fetches the user's pairs and the owner's unit business types and removes the selected
 * pairs from the selectable set. Adding or deleting rows in the selected set marks the dialog
 * dirty, which sets which of Save, Cancel and Refresh are enabled, and Save sends only that set's
 * pending changes. Copy and Paste pass a snapshot of the selected pairs through the consumer
 * environment so it can be applied to another user.
 */
package com.jalratro.crosslink.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.config.intf.UnitBusinessType;
import com.jalratro.crosslink.config.intf.UserBusinessType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Holds the two StorageDataSets behind the tables and one shared worker. Every remote call in the
 * dialog runs through that worker, and each action installs its own work step and hook before
 * starting it.
 */
public class UserBusinessTypeDialog extends JDialog {
	/**
	 * Codes of type DOC_TYPE, loaded on first open. This set is the pick-list source that turns a
	 * DOC_TYPE code into the description column of both lists.
	 */
	private StorageDataSet docTypeDataSet;

	/**
	 * Pairs the owner's unit offers that the user does not have. Refresh fills it after the
	 * selected pairs have been removed, and Save never sends it to the server.
	 */
	private StorageDataSet unselectedDataSet;

	/**
	 * The user's current pairs. Its pending changes are what Save sends, and its add and delete
	 * events set the dirty flag.
	 */
	private StorageDataSet selectedDataSet;

	private JPanel bottomPanel;

	private JLabel unselectedCountLabel;

	private JLabel unselectedCountCaption;

	private JPanel unselectedFooterPanel;

	private JdbTable unselectedTable;

	private TableScrollPane unselectedScrollPane;

	private JButton moveAllRightButton;

	private JButton moveRightButton;

	private JButton moveAllLeftButton;

	private JButton moveLeftButton;

	private JLabel selectedCountLabel;

	private JLabel selectedCountCaption;

	private JPanel selectedFooterPanel;

	private JdbTable selectedTable;

	private TableScrollPane selectedScrollPane;

	private JPanel unselectedPanel;

	private JPanel transferButtonPanel;

	private JPanel selectedPanel;

	private JPanel listsPanel;

	private JTextField userCodeField;

	private JLabel userCodeLabel;;		
	private JTextField userNameField;

	private JLabel userNameLabel;

	private JPanel infoPanel;

	private JPanel mainPanel;

	private JButton cancelButton;

	private JButton copyButton;

	private JButton pasteButton;

	private JButton saveButton;

	private JButton refreshButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private JLabel userNumLabel;
	
	private JTextField userNumField;

	/**
	 * Key passed to the server calls. It starts as the caller's parameter; after the first load it
	 * is replaced by the user's USER_ID and the OWNER_ID from the consumer environment. Refresh
	 * does nothing while it is null.
	 */
	private Object[] userKey;

	/**
	 * One worker shared by every load, refresh, save, copy and paste; each use replaces its work
	 * step and hook before calling start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Set once rows have been added to or deleted from the selected set, and cleared by a save or
	 * cancel. Change it only through setDirty so the buttons follow.
	 */
	private boolean dirty = false;

	/**
	 * Keeps startLoad's one-time fetch from running twice; both the load hook and the refresh hook
	 * clear it.
	 */
	private boolean firstLoad = true;

	/**
	 * Filled by loadPermissions during the first load. Until then both flags are false, so the
	 * move, Save and Cancel controls stay disabled and Paste returns at once.
	 */
	private boolean viewAllowed;

	private boolean modifyAllowed;

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();
	CopyAction copyAction = new CopyAction();
	PasteAction pasteAction = new PasteAction();

	private MoveLeftAction moveLeftAction = new MoveLeftAction();

	private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();

	private MoveRightAction moveRightAction = new MoveRightAction();

	private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();
	private JPanel selectedCountPanel;
	private JPanel unselectedCountPanel;

	/**
	 * Stores the key and builds the dialog. Nothing is fetched until the window is opened, which
	 * ThisDialogListener turns into startLoad.
	 */
	public UserBusinessTypeDialog(Frame frame, Object[] userKey) {
		super(frame);

		this.userKey = userKey;

		initialize();
	}

	public UserBusinessTypeDialog(Dialog dialog, Object[] userKey) {
		super(dialog);

		this.userKey = userKey;

		initialize();
	}

	/**
	 * A failure inside buildUi is only printed, so pack and the remaining setup still run on a
	 * partly built dialog.
	 */
	private void initialize() {
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();

		HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());

		// Must come after buildUi, because it reads the title that buildUi sets. bottomPanel, the
		// toolbar and the main panel are handed to the worker here.
		worker.attachDesktop(this.getTitle(), 3, bottomPanel, new Component[] {toolBar, mainPanel});
	}

	/**
	 * Entry point that takes the user key as an Object array. It walks up the parent chain to the
	 * nearest JFrame or JDialog to act as owner. If there is none, it returns without showing
	 * anything. Because buildUi makes the dialog modal, setVisible blocks until the dialog is
	 * disposed.
	 */
	public static void execute(Component parent, Object param) {
		Object[] userKey = (Object[])param;

		JDialog dialog=null;

		Component parentComponent;
		for (parentComponent=parent; parentComponent!=null; ) {
			if (parentComponent instanceof JFrame || parentComponent instanceof JDialog) {
				break;
			}

			parentComponent=parentComponent.getParent();
		}

		if (parentComponent != null) {
			if (parentComponent instanceof JFrame) {
				dialog =new UserBusinessTypeDialog((JFrame)parentComponent, userKey);
			} else if (parentComponent instanceof JDialog) {
				dialog = new UserBusinessTypeDialog((JDialog)parentComponent, userKey);
			}
		}

		if (dialog == null) {
			return;
		}

		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	/**
	 * Runs the one-time load. The work step fetches the user record, the DOC_TYPE codes and the
	 * permissions; the hook fills the header and then chains into refresh. A call made after the
	 * hook has run returns at once.
	 */
	private void startLoad() {
		if (!firstLoad) {
			return;
		}

		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				RecordSet[] rsa = new RecordSet[2];

				VariantHolder messageHolder = new VariantHolder();
				VariantHolder exceptionHolder = new VariantHolder();

				exceptionHolder.value = new TransientRecordSet();

				// The stub fills the holder named exceptionHolder, pre-set to an empty
				// TransientRecordSet, with the user record. A false return means failure, and the
				// text left in messageHolder becomes the RemoteException.
				if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUser.class).get(userKey, exceptionHolder, messageHolder)) {
					throw new RemoteException((String)messageHolder.value);
				}

				rsa[0] = (RecordSet)exceptionHolder.value;
				rsa[1] = SysCodeHelper.getRecordSet("DOC_TYPE");

				// Permissions are read inside the work step so the hook can test viewAllowed and
				// every later button update can test modifyAllowed.
				loadPermissions();

				return rsa;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook unregisters itself as its first step; every hook in the dialog follows
				// this pattern.
				worker.setHook(null);

				// Without view permission, any running task is interrupted and the dialog is
				// disposed.
				if (!viewAllowed) {
					worker.interrupt();

					dispose();
				}

				RecordSet rs = ((RecordSet[])result)[0];
				BigDecimal ownerId=(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

				// The key is rebuilt from the first record. For USER_ID 42 and OWNER_ID 7 it
				// becomes {42, 7}, and every later list and flush call uses this pair rather than
				// the caller's original parameter.
				userKey = new Object[] {rs.getRecord(0).getField("USER_ID").getNumber(), ownerId};

				userCodeField.setText(rs.getRecord(0).getField("USER_CODE").getString());
				userNumField.setText(rs.getRecord(0).getField("USER_NUM").getString());
				userNameField.setText(rs.getRecord(0).getField("USER_NAME").getString());

				// The codes must be in place before refresh loads the lists, since both pick-list
				// columns look them up here.
				DataSetHelper.loadFromRecordSet(docTypeDataSet, ((RecordSet[])result)[1]);

				firstLoad = false;

				// Fires refresh directly. userKey has just been set, so refresh's null guard
				// passes.
				refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String)refreshAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
			}
		});
		worker.start();
	}

	/**
	 * Called inside a work step. It returns the user's current pairs for userKey through the
	 * pre-filled holder, or throws RemoteException with the server message when list returns
	 * false.
	 */
	private Object fetchUserTypes() throws RemoteException {
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder exceptionHolder = new VariantHolder();

        exceptionHolder.value = new TransientRecordSet();

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(UserBusinessType.class).list(userKey, exceptionHolder, messageHolder)) {
            throw new RemoteException((String)messageHolder.value);
        }

        return (RecordSet)exceptionHolder.value;
	}

	/**
	 * Lists every unit business type for the OWNER_ID in the consumer environment, whatever the
	 * user already has. Refresh later removes the user's pairs from this result.
	 */
	private Object fetchUnitBizTypes(RecordSet selectedDocTypes) throws RemoteException {
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder exceptionHolder = new VariantHolder();

        exceptionHolder.value = new TransientRecordSet();
        
        BigDecimal ownerId=(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(UnitBusinessType.class).list(
        		ownerId, 
        		exceptionHolder, 
        		messageHolder)) {
            throw new RemoteException((String)messageHolder.value);
        }

        return (RecordSet)exceptionHolder.value;
	}

	// Removes from the target the rows present in the source and copies their descriptions into the source
	private void mergeDescriptions(StorageDataSet targetDataSet, StorageDataSet sourceDateSet) {
		// Any pending edit in the target is dropped, and the set is reset, before it is searched.
		targetDataSet.cancel();
		targetDataSet.reset();

		// A target that lacks either key column is left untouched.
		if (targetDataSet.hasColumn("DOC_TYPE")==null || targetDataSet.hasColumn("BIZ_TYPE")==null) {
			return;
		}

		// Search row over just the two key columns, so a match needs both DOC_TYPE and BIZ_TYPE to
		// be equal.
		DataRow findRow = new DataRow(targetDataSet, new String[] {"DOC_TYPE", "BIZ_TYPE"});

		sourceDateSet.first();
		// The source is walked by position from its first row. Example: with source (A,X),(B,Y)
		// and target (A,X),(A,Z),(B,Y), both source rows receive their target descriptions and the
		// target is left with (A,Z) only.
		for (int i=0; i<sourceDateSet.getRowCount(); i++) {
			if (sourceDateSet.hasColumn("DOC_TYPE")!=null && sourceDateSet.hasColumn("BIZ_TYPE")!=null) {
				String docType = sourceDateSet.getString("DOC_TYPE");
				String bizType = sourceDateSet.getString("BIZ_TYPE");

				findRow.setString("DOC_TYPE", docType);
				findRow.setString("BIZ_TYPE", bizType);
			}

			// locate moves the target cursor onto the match, so the getString and deleteRow that
			// follow act on that row.
			if (targetDataSet.locate(findRow, Locate.FIRST)) {
				sourceDateSet.setString("DESCRIPTION",targetDataSet.getString("DESCRIPTION"));
				
				targetDataSet.deleteRow();
			}

			sourceDateSet.next();
		}

		targetDataSet.post();
	}

	/**
	 * Moves the current source row into the target. Its values are copied into a new target row,
	 * the target cursor goes to the last row, and the source row is deleted. With an empty source,
	 * only the two posts run. The < button calls it with the selectable set as source, so the add
	 * on the selected set marks the dialog dirty.
	 */
	private void transferRowCopy(DataSet sourceDataSet, DataSet targetDataSet) {
		DataRow row = new DataRow(sourceDataSet);
		DataRow toRow = new DataRow(targetDataSet);

		if (sourceDataSet.getRowCount()>0) {
			sourceDataSet.getDataRow(row);
			row.copyTo(toRow);

			targetDataSet.addRow(toRow);
			targetDataSet.last();

			sourceDataSet.deleteRow();		
		}

		sourceDataSet.post();
		targetDataSet.post();
	}

	private void transferAllRowsCopy(DataSet sourceDataSet, DataSet targetDataSet) {
		// The count is read once before the loop, because each transfer deletes a source row and
		// lowers getRowCount.
		int count = sourceDataSet.getRowCount();

		if (count>0) {
			sourceDataSet.first();
			for (int i=0; i<count; i++) {
				transferRowCopy(sourceDataSet, targetDataSet);

				sourceDataSet.next();
			}
		}		
	}
	/**
	 * Same steps as transferRowCopy, used in the other direction by > and >>. Here the delete on
	 * the selected set is what marks the dialog dirty.
	 */
	private void transferRow(DataSet sourceDataSet, DataSet targetDataSet) {
		DataRow row = new DataRow(sourceDataSet);
		DataRow toRow = new DataRow(targetDataSet);

		if (sourceDataSet.getRowCount()>0) {
			sourceDataSet.getDataRow(row);
			row.copyTo(toRow);

			targetDataSet.addRow(toRow);
			targetDataSet.last();

			sourceDataSet.deleteRow();		
		}

		sourceDataSet.post();
		targetDataSet.post();
	}

	private void transferAllRows(DataSet sourceDataSet, DataSet targetDataSet) {
		// Starts at the first row and repeats for the count taken before the loop, handing the
		// current row to transferRow each time.
		int count = sourceDataSet.getRowCount();

		if (count>0) {
			sourceDataSet.first();
			for (int i=0; i<count; i++) {
				transferRow(sourceDataSet, targetDataSet);

				sourceDataSet.next();
			}
		}		
	}

	private boolean isDirty() {
		return dirty;
	}

	/**
	 * Every change of the flag goes through here, so the toolbar, move buttons and row counts are
	 * recomputed along with it.
	 */
	private void setDirty(boolean dirty) {
		this.dirty = dirty;

		updateButtonStates();
	}

	/**
	 * Checks the view and modify rights by name against Global.UNKNOWN_ID. Both checks share one
	 * message holder, and startLoad calls this from its work step.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder messageHolder = new VariantHolder();

		viewAllowed = SysUserPaHelper.validate(null, "USER_BUSINESS_TYPE_VIEW", Global.UNKNOWN_ID, messageHolder);
		modifyAllowed = SysUserPaHelper.validate(null, "USER_BUSINESS_TYPE_MODIFY", Global.UNKNOWN_ID, messageHolder);
	}

	/**
	 * Refresh is enabled only while nothing is pending, so a reload cannot replace unsaved moves.
	 * Save and Cancel need both pending changes and modify rights. The < buttons take rows from
	 * the selectable set and the > buttons from the selected set. Each pair is enabled only when
	 * its source set is open, has rows, and modify is allowed.
	 */
	private void updateButtonStates() {
		refreshAction.setEnabled(!isDirty());
		saveAction.setEnabled(isDirty() && modifyAllowed);
		cancelAction.setEnabled(isDirty() && modifyAllowed);

		if (unselectedDataSet.getRowCount()!=0 && unselectedDataSet.isOpen() && modifyAllowed) {
			moveLeftButton.setEnabled(true);
			moveAllLeftButton.setEnabled(true);
		} else {
			moveLeftButton.setEnabled(false);
			moveAllLeftButton.setEnabled(false);
		}

		if (selectedDataSet.getRowCount()!=0 && selectedDataSet.isOpen() && modifyAllowed) {
			moveRightButton.setEnabled(true);	
			moveAllRightButton.setEnabled(true);
		} else {
			moveRightButton.setEnabled(false);
			moveAllRightButton.setEnabled(false);
		}

		updateCounts();
	}

	private void updateCounts() {
		selectedCountLabel.setText(Integer.toString(selectedDataSet.getRowCount()));
		unselectedCountLabel.setText(Integer.toString(unselectedDataSet.getRowCount()));
	}

	/**
	 * Closing with pending changes asks Yes, No or Cancel; closing with nothing pending interrupts
	 * the worker and disposes at once.
	 */
	private void confirmClose() {
		if (isDirty()) {
			switch (JOptionPane.showConfirmDialog(
					this,
					DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					this.getTitle(),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				// For Yes, a cleaner is set before the save starts. It disposes only if the save
				// hook has cleared dirty, so a save that leaves changes pending keeps the dialog
				// open.
				worker.setCleaner(new WireWorker.Cleaner() {
					@Override
					public void clean() {
						worker.setCleaner(null);

						if (!UserBusinessTypeDialog.this.dirty) {
							dispose();
						}
					}
				});
				saveAction.actionPerformed(new ActionEvent(saveAction, 0, (String)saveAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
				break;
			case JOptionPane.NO_OPTION:
				// No discards the changes: the running task is interrupted and the dialog is
				// disposed.
				worker.interrupt();

				dispose();
				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			default: // prompt dismissed: keep the dialog open like cancel
				break;
			}
		} else {
			worker.interrupt();

			dispose();
		}
	}

	/**
	 * Builds the two data sets, the toolbar and the panels, and is called once from initialize.
	 * The selected list sits in grid column 0, the move buttons in column 1 and the selectable
	 * list in column 2, so < and << move rows from the right-hand list to the left-hand one.
	 */
	private void buildUi() throws Exception {
        setModal(true);
        docTypeDataSet = new StorageDataSet();
        selectedDataSet = new StorageDataSet();
        // Row additions and deletions on this set set the dirty flag.
        selectedDataSet.addEditListener(new SelPrivDataSetEditListener());
        Column column0 = new Column();
        Column column1 = new Column();
        Column column2 = new Column();
        Column column3 = new Column();
        // The DOC_TYPE code column is hidden. The next column shows its description instead, found
        // in docTypeDataSet by matching CODE to DOC_TYPE and displaying DESCRIPTION.
        column0.setVisible(0);
        column0.setModel("UNIT_BIZ_TYPE.DOC_TYPE");
        column1.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
        column1.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        column2.setModel("UNIT_BIZ_TYPE.BIZ_TYPE");
        column3.setModel("BIZ_TYPE.DESCRIPTION");
        selectedDataSet.setColumns(new Column[] { column0, column1, column2, column3 });
        unselectedDataSet = new StorageDataSet();
        // Changes here only refresh the buttons and counts. The selectable list is never saved, so
        // its changes do not mark the dialog dirty.
        unselectedDataSet.addEditListener(new UnselPrivDataSetEditListener());
        Column column01 = new Column();
        Column column11 = new Column();
        Column column21 = new Column();
        Column column31 = new Column();
        // Same four column definitions as the selected set, including the pick-list lookup on the
        // document type.
        column01.setVisible(0);
        column01.setModel("UNIT_BIZ_TYPE.DOC_TYPE");
        column11.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
        column11.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        column21.setModel("UNIT_BIZ_TYPE.BIZ_TYPE");
        column31.setModel("BIZ_TYPE.DESCRIPTION");
        unselectedDataSet.setColumns(new Column[] { column01, column11, column21, column31 });
        this.setTitle(DataModel.getDefault().getCaption("USER_BIZ_TYPE"));
        this.setResizable(true);
        // The window's close control is routed through ThisDialogListener to confirmClose instead
        // of closing directly.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new ThisDialogListener());
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Text is cleared after setAction so the toolbar button shows only the action's icon,
        // while the caption stays as the tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        toolBar.add(saveButton);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
        toolBar.addSeparator();
        copyButton = new JButton();
        copyButton.setAction(copyAction);
        copyButton.setText("");
        toolBar.add(copyButton);
        pasteButton = new JButton();
        pasteButton.setAction(pasteAction);
        pasteButton.setText("");
        toolBar.add(pasteButton);
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        infoPanel = new JPanel();
        infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), 0, 0, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // The 5-wide columns act as gaps around the three label and field pairs, which sit at grid
        // columns 1-2, 4-5 and 7-8.
        gridBagLayout.rowHeights = new int[] {0, 5};
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        infoPanel.setLayout(gridBagLayout);
        mainPanel.add(infoPanel, BorderLayout.NORTH);
        userCodeLabel = new JLabel();
        userCodeLabel.setText(
        		DataModel.getDefault().getLabel("USER.USER_CODE"));
        infoPanel.add(userCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        userCodeField = new JTextField();
        userCodeField.setColumns(10);
        userCodeField.setEditable(false);
        infoPanel.add(userCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        userNumLabel = new JLabel();
        userNumLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
        infoPanel.add(userNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        userNumField = new JTextField();
        userNumField.setColumns(10);
        userNumField.setEditable(false);
        infoPanel.add(userNumField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        userNameLabel = new JLabel();
        userNameLabel.setText(DataModel.getDefault().getLabel("USER.USER_NAME"));
        infoPanel.add(userNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        userNameField = new JTextField();
        userNameField.setEditable(false);
        userNameField.setColumns(10);
        // Only the name field has horizontal weight and fill, so it takes any extra width when the
        // dialog grows.
        infoPanel.add(userNameField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        listsPanel = new JPanel();
        GridBagLayout gridBagLayout_1 = new GridBagLayout();
        listsPanel.setLayout(gridBagLayout_1);
        mainPanel.add(listsPanel, BorderLayout.CENTER);
        selectedPanel = new JPanel();
        selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), 0, 0, null, null));
        selectedPanel.setLayout(new BorderLayout());
        // The two list panels split extra width equally through their 0.5 horizontal weights.
        listsPanel.add(selectedPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        selectedScrollPane = new TableScrollPane();
        selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
        selectedTable = new JdbTable();
        selectedTable.setName("selTypeTable");
        selectedTable.setEditable(false);
        selectedTable.setDataSet(selectedDataSet);
        // Preferred size follows the table's row height. With a 16-pixel row, the scroll pane asks
        // for 128 wide by 192 tall.
        selectedScrollPane.setPreferredSize(new Dimension(selectedTable.getRowHeight()*8, selectedTable.getRowHeight()*12));

        selectedScrollPane.setViewportView(selectedTable);
        selectedFooterPanel = new JPanel();
        selectedFooterPanel.setLayout(new BorderLayout());
        selectedPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
        selectedCountPanel = new JPanel();
        GridBagLayout gridBagLayout_3 = new GridBagLayout();
        gridBagLayout_3.rowHeights = new int[] {5, 0, 5};
        gridBagLayout_3.columnWidths = new int[] {5, 0, 0, 5};
        selectedCountPanel.setLayout(gridBagLayout_3);
        selectedFooterPanel.add(selectedCountPanel, BorderLayout.EAST);
        selectedCountCaption = new JLabel();
        selectedCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        selectedCountPanel.add(selectedCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        selectedCountLabel = new JLabel();
        selectedCountLabel.setText("0");
        selectedCountPanel.add(selectedCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        transferButtonPanel = new JPanel();
        GridBagLayout gridBagLayout_2 = new GridBagLayout();
        gridBagLayout_2.columnWidths = new int[] {5, 0, 5};
        // Rows alternate content with 5-pixel gaps, and the four buttons sit in grid rows 0, 2, 4
        // and 6.
        gridBagLayout_2.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
        transferButtonPanel.setLayout(gridBagLayout_2);
        listsPanel.add(transferButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        moveLeftButton = new JButton();
        moveLeftButton.setAction(moveLeftAction);
        transferButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        moveAllLeftButton = new JButton();
        moveAllLeftButton.setAction(moveAllLeftAction);
        transferButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        moveRightButton = new JButton();
        moveRightButton.setAction(moveRightAction);
        transferButtonPanel.add(moveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        moveAllRightButton = new JButton();
        moveAllRightButton.setAction(moveAllRightAction);
        transferButtonPanel.add(moveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unselectedPanel = new JPanel();
        unselectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), 0, 0, null, null));
        unselectedPanel.setLayout(new BorderLayout());
        listsPanel.add(unselectedPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        unselectedScrollPane = new TableScrollPane();
        unselectedPanel.add(unselectedScrollPane);
        unselectedTable = new JdbTable();
        unselectedTable.setEditable(false);
        unselectedTable.setName("unselectTable");
        unselectedScrollPane.setPreferredSize(new Dimension(unselectedTable.getRowHeight()*8, unselectedTable.getRowHeight()*12));

        unselectedTable.setDataSet(unselectedDataSet);
        unselectedScrollPane.setViewportView(unselectedTable);
        unselectedFooterPanel = new JPanel();
        unselectedFooterPanel.setLayout(new BorderLayout());
        unselectedPanel.add(unselectedFooterPanel, BorderLayout.SOUTH);
        unselectedCountPanel = new JPanel();
        GridBagLayout gridBagLayout_4 = new GridBagLayout();
        gridBagLayout_4.rowHeights = new int[] {5, 0, 5};
        gridBagLayout_4.columnWidths = new int[] {5, 0, 0, 5};
        unselectedCountPanel.setLayout(gridBagLayout_4);
        unselectedFooterPanel.add(unselectedCountPanel, BorderLayout.EAST);
        unselectedCountCaption = new JLabel();
        unselectedCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        unselectedCountPanel.add(unselectedCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unselectedCountLabel = new JLabel();
        unselectedCountLabel.setText("0");
        unselectedCountPanel.add(unselectedCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // bottomPanel stays empty here; initialize hands it to the worker.
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }
	
	/**
	 * Any add or delete in the selected set, from moves or paste, marks the dialog dirty.
	 */
	private class SelPrivDataSetEditListener extends EditAdapter {
		public void deleted(DataSet ds) {
			setDirty(true);
		}

		public void added(DataSet ds) {
			setDirty(true);
		}		
	}

	/**
	 * Keeps the buttons and the selectable list's row count current without touching dirty.
	 */
	private class UnselPrivDataSetEditListener extends EditAdapter {
		public void deleted(DataSet ds) {
			updateButtonStates();
		}

		public void added(DataSet ds) {
			updateButtonStates();
		}		
	}

	/**
	 * Opening the window starts the first load. The window's close control goes through the same
	 * confirmation as the Close button.
	 */
	private class ThisDialogListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			startLoad();
		}

		@Override
		public void windowClosing(WindowEvent e) {
			confirmClose();
		}		
	}
	
	private class CloseAction extends AbstractAction {
		CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // Icons are loaded from the class path only outside design time. The caption is reused
            // as the tooltip.
            if (!Beans.isDesignTime()) {
            	putValue(Action.SMALL_ICON, new ImageIcon(UserBusinessTypeDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			confirmClose();
		}		
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
            	putValue(Action.SMALL_ICON, new ImageIcon(UserBusinessTypeDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Reloads both lists. The work step fetches the user's pairs and then the owner's full
		 * list. The hook loads the selected set first, because mergeDescriptions needs it to
		 * remove assigned pairs from the selectable set.
		 */
		public void actionPerformed(ActionEvent e) {
			if (userKey == null) {
				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					TransientRecordSet[] rsa = new TransientRecordSet[2];

					// The casts rely on the fetch helpers returning the TransientRecordSet placed
					// in their holder.
					rsa[0] = (TransientRecordSet)fetchUserTypes();
					rsa[1] = (TransientRecordSet)fetchUnitBizTypes(rsa[0]);

					return rsa;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);
					if(((RecordSet[])result)[0]!=null){
						RecordSet rs;
						rs = ((RecordSet[])result)[0];
						// The set is emptied before loading, so rows from an earlier load are not
						// kept alongside the new ones.
						selectedDataSet.empty();
						DataSetHelper.loadFromRecordSet(selectedDataSet, rs, false, null);
						DataSetHelper.resetStatus(selectedDataSet);
						selectedDataSet.first();
					}
					if(((RecordSet[])result)[1]!=null){
						RecordSet rs;
						rs = ((RecordSet[])result)[1];
						unselectedDataSet.empty();
						DataSetHelper.loadFromRecordSet(unselectedDataSet, rs, false, null);
						// Runs only once the selected set holds the fresh rows; each assigned pair
						// leaves the selectable set and lends its description to the selected row.
						mergeDescriptions(unselectedDataSet, selectedDataSet);
						selectedDataSet.first();
						unselectedDataSet.first();
					}
					// Clearing firstLoad here as well keeps startLoad from running its fetch
					// again.
					firstLoad = false;

					updateButtonStates();				
				}
			});
			worker.start();        
		}
	}

	private class SaveAction extends AbstractAction {
		SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
            	putValue(Action.SMALL_ICON, new ImageIcon(UserBusinessTypeDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		/**
		 * Sends the pending changes of the selected set to the server for userKey. The selectable
		 * set is not sent, since refresh rebuilds it from the owner's list.
		 */
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder deltaHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();

					DeltaRecordSet changes = new DeltaRecordSet();

					DataSetHelper.saveToDeltaRecordSet(selectedDataSet, changes, false, false);

					// A false return ends the work step with a RemoteException carrying the
					// server's message.
					if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(UserBusinessType.class).flush(userKey, changes, deltaHolder, messageHolder)) {
						throw new RemoteException((String)messageHolder.value);
					}

					return (DeltaRecordSet)deltaHolder.value;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);

					// mergeChanges folds the saved changes into the set so they no longer count as
					// pending. setDirty(false) then re-enables Refresh, disables Save and Cancel,
					// and updates the counts.
					selectedDataSet.mergeChanges(false);

					setDirty(false);
				}
			});
			worker.start();        			
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
            	putValue(Action.SMALL_ICON, new ImageIcon(UserBusinessTypeDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}

		/**
		 * Drops the unsaved edits of the selected set and resets it. It then reruns
		 * mergeDescriptions so the selectable set is rechecked against the restored selected rows,
		 * and clears dirty.
		 */
		public void actionPerformed(ActionEvent e) {
			selectedDataSet.cancel();
			selectedDataSet.reset();

			DataSetHelper.resetStatus(selectedDataSet);
			mergeDescriptions(unselectedDataSet, selectedDataSet);

			setDirty(false);
		}
	}
	private class CopyAction extends AbstractAction {
		CopyAction() {
            super(DataModel.getDefault().getCaption("COPY"), null);

            if (!Beans.isDesignTime()) {
            	putValue(Action.SMALL_ICON, new ImageIcon(UserBusinessTypeDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/copy.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COPY"));
		}

		/**
		 * Snapshots the whole selected set into a RecordSet and registers it in the consumer
		 * environment under USER_BUSINESS_TYPE, where Paste reads it. Copy is not gated by modify
		 * rights and does not change the dialog's own data.
		 */
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					RecordSet copyData = new RecordSet();

					DataSetHelper.saveToRecordSet(selectedDataSet,
							copyData, true, null);
					copyData.post();
					Consumer.getDefaultConsumer().registerEnv(
							"USER_BUSINESS_TYPE", copyData);
					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);
				}
			});
			worker.start();
		}
	}

	private class PasteAction extends AbstractAction {
		PasteAction() {
            super(DataModel.getDefault().getCaption("PASTE"), null);

            if (!Beans.isDesignTime()) {
            	putValue(Action.SMALL_ICON, new ImageIcon(UserBusinessTypeDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/paste.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PASTE"));
		}

		/**
		 * Reads the snapshot when modification is allowed. If nothing was copied, the hook returns
		 * without change.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!modifyAllowed) {
				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					RecordSet copyData = (RecordSet) Consumer
							.getDefaultConsumer()
							.getEnv("USER_BUSINESS_TYPE");
					if (copyData == null) {
						return null;
					}

					return copyData;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					worker.setHook(null);

					if (result == null) {
						return;
					}

					RecordSet copyData = (RecordSet) result;

					// The current selected rows are snapshotted once, before any additions, and
					// each copied pair is checked against that snapshot; a negative locate result
					// means the pair is absent. Example: with (A,X) selected and a copy of
					// (A,X),(B,Y), only (B,Y) is added, and it is removed from the selectable set
					// if found there.
					RecordSet grantedData = new RecordSet();
					DataSetHelper.saveToRecordSet(selectedDataSet,
							grantedData, true, null);
					grantedData.post();
					
					for (int i = 0; i < copyData.recordCount(); i++) {
						String docType = copyData.getRecord(i).getField("DOC_TYPE").getString();
						String bizType = copyData.getRecord(i).getField("BIZ_TYPE").getString();

						if (grantedData.locate(0, new String[] { "DOC_TYPE", "BIZ_TYPE" },
								new Object[] { docType, bizType }, 0) < 0) {
							// New rows get only DOC_TYPE and BIZ_TYPE, and adding one marks the
							// dialog dirty through the selected set's listener.
							DataRow row = new DataRow(selectedDataSet);
							row.setString("DOC_TYPE", docType);
							row.setString("BIZ_TYPE", bizType);
							selectedDataSet.addRow(row);

							DataRow row1 = new DataRow(
									unselectedDataSet, new String[] {
											"DOC_TYPE", "BIZ_TYPE" });
							row1.setString("DOC_TYPE", docType);
							row1.setString("BIZ_TYPE", bizType);

							if (unselectedDataSet.locate(row1, Locate.FIRST)) {
								unselectedDataSet.deleteRow();
							}
							// Both sets are posted inside the loop, once for each pair added.
							selectedDataSet.post();
							unselectedDataSet.post();
						}
					}
				}
			});
			worker.start();			
		}
	}	

	private class MoveLeftAction extends AbstractAction {
		MoveLeftAction() {
            super("<", null);
		}

		/**
		 * Acts only when the event comes from the < button itself, so invoking the action with any
		 * other source does nothing. It moves the current selectable row into the selected list.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(
					UserBusinessTypeDialog.this.moveLeftButton)) {
				transferRowCopy(UserBusinessTypeDialog.this.unselectedDataSet,
						UserBusinessTypeDialog.this.selectedDataSet);
			}
		}
	}

	private class MoveAllLeftAction extends AbstractAction {
		MoveAllLeftAction() {
            super("<<", null);
		}

		/**
		 * Acts only for events from the << button, moving rows from the selectable set into the
		 * selected set.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(
					UserBusinessTypeDialog.this.moveAllLeftButton)) {
				transferAllRowsCopy(UserBusinessTypeDialog.this.unselectedDataSet,
						UserBusinessTypeDialog.this.selectedDataSet);
			}
		}
	}

	private class MoveRightAction extends AbstractAction {
		MoveRightAction() {
            super(">", null);
		}

		/**
		 * Acts only for events from the > button, returning the current selected row to the
		 * selectable set.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(
					UserBusinessTypeDialog.this.moveRightButton)) {
				transferRow(UserBusinessTypeDialog.this.selectedDataSet,
						UserBusinessTypeDialog.this.unselectedDataSet);
			}
		}
	}

	private class MoveAllRightAction extends AbstractAction {
		MoveAllRightAction() {
            super(">>", null);
		}

		/**
		 * Acts only for events from the >> button, passing the selected set's rows to the
		 * selectable set.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(
					UserBusinessTypeDialog.this.moveAllRightButton)) {
				transferAllRows(UserBusinessTypeDialog.this.selectedDataSet,
						UserBusinessTypeDialog.this.unselectedDataSet);
			}
		}
	}
}
