/*
 * Shows the account book archives in a read-only table and lets the user generate or delete them
 * through a remote AccountBookArchive stub. Every toolbar action sends its remote call through one
 * shared VisibleWireWorker: it installs a worker, hook, corrector and resumer, and then calls
 * start. Each of those callbacks clears all three, so the next action begins with a clean worker.
 * Opening the frame for the first time checks view permission, attaches the worker to the south
 * panel and runs the first refresh. Generate finishes by refreshing the list, and the Remove
 * button's enabled state follows whether the dataset holds any rows.
 */
package com.jalratro.crosslink.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.maintenance.intf.AccountBookArchive;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;

public class AccountBookArchiveFrame extends FunctionFrame {

	private JToolBar toolBar;

	/**
	 * Shared by the refresh, remove and generate actions; only one set of callbacks is installed
	 * at a time, so each action overwrites the previous one's before starting.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	private JButton closeButton;

	private JButton refreshButton;

	private JButton removeButton;

	private JButton generateButton;

	private JPanel centerPanel;

	private TableScrollPane tableScrollPane;

	private JdbTable listTable;

	private JPanel southPanel;

	private JPanel listPanel;

	private JPanel optionPanel;

	private JLabel fsclDateLabel;

	private JDatePicker datePicker;

	private JPanel buttonPanel;

	private StorageDataSet dataSet;

	/**
	 * Stays true until the first internalFrameOpened passes the permission check, so the attach
	 * and initial refresh happen only once.
	 */
	boolean initialOpen = true;

	private CloseAction closeAction = new CloseAction();
	
	RefreshAction refreshAction = new RefreshAction();
	
	private RemoveAction removeAction = new RemoveAction();

	private GenerateAction generateAction = new GenerateAction();

	/**
	 * The bounds set here are replaced by pack, which sizes the frame from its components'
	 * preferred sizes, mainly the table's scroll pane. A failure inside initialize is only
	 * printed, and construction continues with whatever was built.
	 */
	public AccountBookArchiveFrame() {
		super();
		this.setBounds(0, 0, 500, 400);
		try {
			initialize();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		super.pack();
	}

	public void initialize() {
		this.setTitle(DataModel.getDefault().getCaption("AB_ARCH"));
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);		
		toolBar.addSeparator();
		
		removeButton = new JButton();
		removeButton.setAction(removeAction);
		removeButton.setText("");
		toolBar.add(removeButton);		
		toolBar.addSeparator();
		
		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		toolBar.add(generateButton);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		optionPanel = new JPanel();
		centerPanel.add(optionPanel, BorderLayout.NORTH);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Columns 0 and 3 are fixed 5-pixel gaps around the label and picker, and column 4 holds
		// the button panel, which spans to the end of the row.
		gridBagLayout1.columnWidths = new int[] {5,0,0,5,20};
		gridBagLayout1.rowHeights = new int[] {0,5};
		optionPanel.setLayout(gridBagLayout1);
		fsclDateLabel = new JLabel();
		fsclDateLabel.setText(DataModel.getDefault().getLabel("AB_ARCH.FSCL_DATE"));
		optionPanel.add(fsclDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		datePicker = new JDatePicker();
		optionPanel.add(datePicker, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// 默认设置为三个月前的月末
		Calendar cal = Calendar.getInstance();
		// Starting from the picker's initial date, this steps back two months, moves to the first
		// of that month, then subtracts a day. For example, 15 May becomes 15 March, then 1 March,
		// then the last day of February.
		cal.setTime(datePicker.getDate());
		cal.add(Calendar.MONTH, -2);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		datePicker.setDate(cal.getTime());
		
		buttonPanel = new JPanel();
		// Gridwidth 0 equals GridBagConstraints.REMAINDER, and weightx 4.0 gives this panel most
		// of the spare horizontal space.
		optionPanel.add(buttonPanel, new GridBagConstraints(4, 0, 0, 1, 4.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		dataSet = new StorageDataSet();
		Column column = new Column();
		column.setModel("AB_ARCH.FSCL_DATE");
		Column column1 = new Column();
		column1.setModel("AB_ARCH.OPR_ID");
		// The operator id stays in the dataset but is hidden from the table; users see the
		// operator name column instead.
		column1.setVisible(0);
		Column column2 = new Column();
		column2.setModel("OPR.OPR_NAME");
		Column column3 = new Column();
		column3.setModel("AB_ARCH.OP_TIME");
		Column column4 = new Column();
		column4.setModel("AB_ARCH.REMARKS");
		// The table is display-only; rows change only through loadFromRecordSet after a refresh
		// and deleteRow after a successful remove.
		dataSet.setEditable(false);
		dataSet.setColumns(new Column[] {column, column1, column2, column3, column4});
		dataSet.open();
		tableScrollPane = new TableScrollPane();
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.add(tableScrollPane);
		centerPanel.add(listPanel, BorderLayout.CENTER);
		listTable = new JdbTable();
		listTable.setName("listTable");
		tableScrollPane.setViewportView(listTable);
		// The table's preferred viewport is scaled by row height, so it is 22 rows' height wide
		// and 16 rows' height tall, whatever the font.
		tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 22, listTable.getRowHeight() * 16));
		listTable.setDataSet(dataSet);
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Deferred to the event thread because the worker callbacks may not run on it. Remove is
	 * enabled only when rows exist. Setting the opposite value first makes the action fire a
	 * property change even when the final state is the same as before.
	 */
	private void refreshRemoveState() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean enable = AccountBookArchiveFrame.this.dataSet.rowCount() > 0;
				AccountBookArchiveFrame.this.removeAction.setEnabled(!enable);
				AccountBookArchiveFrame.this.removeAction.setEnabled(enable);
			}
		});
	}
	
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!java.beans.Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new javax.swing.ImageIcon(
						getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			doDefaultCloseAction();
		}
	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!java.beans.Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new javax.swing.ImageIcon(
						getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Clears the table before the remote call, so a failed refresh leaves it empty rather
			// than showing stale rows.
			dataSet.empty();
			dataSet.reset();
			class RefreshWorker implements WireWorker.Worker {
				@Override
				public Object work() throws Throwable {
					AccountBookArchive accountBookArchive = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(AccountBookArchive.class);
					// The list call gets null criteria. The pre-created TransientRecordSet in the
					// holder is the container the remote side fills, and msg receives the error
					// text when the call returns false.
					RecordSet criteria = null;
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder msg = new VariantHolder();
					if (!accountBookArchive.list(criteria, recordSet, msg))
						throw new RuntimeException((String) msg.value);
					return recordSet.value;
				}
			}
			worker.setWorker(new RefreshWorker());
			class RefreshHook implements WireWorker.Hook {
				@Override
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					// The hook receives the value returned by work, here the filled record set.
					DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result);
					refreshRemoveState();
				}
			}
			worker.setHook(new RefreshHook());
			class RefreshCorrector implements WireWorker.Corrector {
				@Override
				public void correct(Throwable t) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					// On failure the table stays empty, so this disables Remove.
					refreshRemoveState();
				}
			}
			worker.setCorrector(new RefreshCorrector());
			class RefreshResumer implements WireWorker.Resumer {
				@Override
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					refreshRemoveState();
				}
			}
			worker.setResumer(new RefreshResumer());
			worker.start();
		}
	}

	protected class RemoveAction extends AbstractAction {

		public RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"),null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(
								getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/delete.png")));
			}
			
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Requires the delete permission before anything else; without it the message from
			// validate is thrown out of the event handler.
			VariantHolder msg = new VariantHolder();
			if (!SysUserPaHelper.validate(null, "ACCOUNT_BOOK_ARCHIVE_DELETE", 
				Global.UNKNOWN_ID, msg)) {
				throw new RuntimeException((String) msg.value);
			}
			
			if (JOptionPane.showConfirmDialog(
					AccountBookArchiveFrame.this,MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DELETE_OBJECT_PROMPT"), 
							DataModel.getDefault().getCaption("ARCHIVE")), 
							AccountBookArchiveFrame.this.getTitle(),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			// By Java precedence this reads "not open, or (empty and not editing a new row)".
			// Either case ends the action without a remote call, although the confirmation dialog
			// has already been answered.
			if (!dataSet.isOpen() || dataSet.isEmpty()&&!dataSet.isEditingNewRow())
			 return;
			
			class RemoveWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					AccountBookArchive accountBookArchive = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(AccountBookArchive.class);
					VariantHolder msg = new VariantHolder();
					// Deletes the archive identified by the fiscal date of the table's current
					// row. That row must still be current when the hook runs, because the hook
					// deletes it locally.
					if (!accountBookArchive.remove(dataSet.getDate("FSCL_DATE"), msg))
						throw new RuntimeException((String) msg.value);
					return null;
				}
			}
			worker.setWorker(new RemoveWorker());
			class RemoveHook implements WireWorker.Hook {
				@Override
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					// Removes the row locally instead of refreshing. mergeChanges(false) then
					// folds the deletion into the dataset so it is no longer held as a pending
					// change.
					dataSet.deleteRow();
					dataSet.mergeChanges(false);
					refreshRemoveState();
				}
			}
			worker.setHook(new RemoveHook());
			class RemoveCorrector implements WireWorker.Corrector {
				@Override
				public void correct(Throwable thw) {
					// After a failed remove the row stays in the table and the Remove state is
					// left unchanged.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
				}
			}
			worker.setCorrector(new RemoveCorrector());
			class RemoveResumer implements WireWorker.Resumer {
				@Override
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
				}
			}
			worker.setResumer(new RemoveResumer());
			worker.start();
		}
	}
	
	private class GenerateAction extends AbstractAction {

		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/pass.png")));
			}
			
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("GENERATE"));
		}

		public void actionPerformed(ActionEvent ae) {
			VariantHolder msg = new VariantHolder();
			// Generating needs the add permission, checked the same way as the delete permission
			// in RemoveAction.
			if (!SysUserPaHelper.validate(null, "ACCOUNT_BOOK_ARCHIVE_ADD", 
				Global.UNKNOWN_ID, msg)) {
				throw new RuntimeException((String) msg.value);
			}
			
			if (JOptionPane.showConfirmDialog(
					AccountBookArchiveFrame.this,MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_GENERATE_OBJECT_PROMPT"), 
							DataModel.getDefault().getCaption("ARCHIVE")), 
							AccountBookArchiveFrame.this.getTitle(),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			class GenerateWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					AccountBookArchive accountBookArchive = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(AccountBookArchive.class);
					VariantHolder msg = new VariantHolder();
					// The picker date is the archive end date. If it is null, no remote call is
					// made, work returns null and the hook still refreshes the list.
					Date endDate = datePicker.getDate();
					if (endDate != null){
						try {
							// Any exception from archive, including the one thrown when it returns
							// false, is rethrown as a RuntimeException with only msg's text, so
							// the original exception's detail is not passed on.
							if (!accountBookArchive.archive(endDate, msg))
								throw new Exception();
						} catch (Exception ex) {
							throw new RuntimeException((String) msg.value);
						}
					}	
					return null;
				}
			}
			worker.setWorker(new GenerateWorker());
			class GenerateHook implements WireWorker.Hook {
				@Override
				public void hook(Object result) {
					// The refresh action is run inside this hook and again after the callbacks are
					// cleared. Each run installs its own callbacks on the shared worker and starts
					// it.
					refreshAction.actionPerformed(new ActionEvent(refreshAction,
							0, (String) refreshAction
									.getValue(Action.ACTION_COMMAND_KEY)));

					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					refreshAction.actionPerformed(new ActionEvent(refreshAction,
							0, (String) refreshAction
									.getValue(Action.ACTION_COMMAND_KEY)));

					refreshRemoveState();
				}
			}
			worker.setHook(new GenerateHook());
			class GenerateCorrector implements WireWorker.Corrector {
				public void correct(Throwable thw) {
					// On failure nothing is refreshed, so the list keeps its previous contents.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
				}
			}
			worker.setCorrector(new GenerateCorrector());
			class GenerateResumer implements WireWorker.Resumer {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
				}
			}
			worker.setResumer(new GenerateResumer());
			worker.start();
		}
	}
	
	private class ThisInternalFrameListener extends
			javax.swing.event.InternalFrameAdapter {

		public void internalFrameOpened(javax.swing.event.InternalFrameEvent e) {
			// Only the first opening runs the checks below; later openings do nothing.
			if (!initialOpen)
				return;
			VariantHolder msg = new VariantHolder();
			// Without view permission the frame closes itself before the worker is attached or any
			// data is loaded.
			if (!SysUserPaHelper.validate(null, "ACCOUNT_BOOK_ARCHIVE_VIEW", 
			Global.UNKNOWN_ID, msg)) {
				doDefaultCloseAction();
				return;
			}
			
			// The worker is tied to the south panel, and the toolbar and center panel are passed
			// with it as the components it is given while a call runs.
			worker.attachDesktop(AccountBookArchiveFrame.this.getTitle(), 3, southPanel,
					new Component[] { toolBar, centerPanel });
			initialOpen = false;
			// Runs the first load directly through the action, the same way a toolbar click would.
			refreshAction.actionPerformed(new ActionEvent(refreshAction,
					0, (String) refreshAction
							.getValue(Action.ACTION_COMMAND_KEY)));
		}
		
		public void internalFrameClosed(
				javax.swing.event.InternalFrameEvent e) {
			// Disposes the top-level window containing this frame once the internal frame has
			// closed; if the toolbar has no Window ancestor, nothing is disposed.
			Container container = toolBar.getTopLevelAncestor();

			if (container instanceof Window) {
				((Window) container).dispose();
			}
		}
	}
}
