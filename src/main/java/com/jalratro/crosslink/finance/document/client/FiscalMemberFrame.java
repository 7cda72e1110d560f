/*
 * Shows two lists of organisation units side by side, members on the left below a filter panel and
 * candidates on the right, and moves units between them. Each move is done through a remote
 * FiscalMember stub: dismiss turns members into candidates and recruit does the reverse. The
 * server calls run on the shared VisibleWireWorker, and its hook mirrors the change locally by
 * copying rows between the two datasets. Opening the frame runs one background pass that reads the
 * user's view, add and delete rights, and the frame closes itself when viewing is not allowed or
 * that pass fails. Refresh then fills both lists from the server, and updateControls keeps the
 * buttons and the row count in step with the data and the rights.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dx.dataset.DataRow;
import com.jalratro.crosslink.finance.document.intf.FiscalMember;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame whose two datasets share one column layout, so a row can be copied from either
 * set into the other.
 */
public  class FiscalMemberFrame  extends com.jalratro.workbench.framebase.FunctionFrame  {
	/**
	 * Units that can be recruited; it is also the dataset the filter panel loads its configuration
	 * against.
	 */
	private com.borland.dx.dataset.StorageDataSet candidateSet;
	/**
	 * Units that are currently members, shown in the left-hand list table.
	 */
	private com.borland.dx.dataset.StorageDataSet memberSet;
	private javax.swing.JButton recruitButton;
	private javax.swing.JPanel candidateButtonPanel;
	private com.borland.dbswing.JdbTable candidateTable;
	private com.borland.dbswing.TableScrollPane candidateScrollPane;
	private com.borland.dbswing.JdbTable listTable;
	private com.borland.dbswing.TableScrollPane listScrollPane;
	private com.jalratro.workbench.panelbase.DataSetFilterPanel filterPanel;
	private javax.swing.JPanel candidatePanel;
	private javax.swing.JPanel listPanel;
	private javax.swing.JPanel filterContainer;
	private javax.swing.JSplitPane leftSplitPane;
	private javax.swing.JSplitPane mainSplitPane;
  private javax.swing.JLabel rowCountValueLabel;
  private javax.swing.JLabel rowCountLabel;
  private javax.swing.JPanel statusPanel;
  private javax.swing.JPanel statusSpacerPanel;
	private javax.swing.JButton dismissButton;
	private javax.swing.JButton refreshButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JToolBar toolBar;
	private javax.swing.JPanel southPanel;
	private javax.swing.JPanel northPanel;
	/**
	 * The field initializers for the worker, the flags and the four actions run after super() and
	 * before buildUi, so the actions already exist when buildUi attaches them to buttons. The
	 * filter configuration key is the class name with slashes instead of dots, plus "#" and the
	 * panel name, for example
	 * "com/jalratro/crosslink/finance/document/client/FiscalMemberFrame#dataSetFilterPanel".
	 */
	public FiscalMemberFrame() 
	{
		super();
		buildUi();
		setBounds(0,0,800,600);
		// Opening, closing and closed events are all handled by this listener, and it also drives
		// the first background load.
		this.addInternalFrameListener(new ThisInternalFrameListener());
	  //	Build filter panel.
	  this.filterPanel.loadConfig(this.candidateSet,
	      this.getClass().getName().replace('.','/') + "#" +
	      this.filterPanel.getName());
	  // The filter panel is placed only if loading its configuration gave it at least one
	  // component; otherwise the filter area stays empty.
	  if (this.filterPanel.getComponentCount() > 0) {
	    this.filterContainer.setLayout(new BorderLayout());
	    this.filterContainer.add(this.filterPanel,BorderLayout.CENTER);
	  }
		this.pack();
	}
  /**
   * Runs on the worker thread during the first load, and its result is handed to handleLoadResult
   * in the hook.
   */
  private Object loadData()
      throws Exception
  {
    return null;
  }
  /**
   * Called on the hook side of the first load; an exception thrown here makes the frame close
   * after showing the error.
   */
  private void handleLoadResult(Object result)
      throws Exception
  {
  }
  /**
   * Sets the three permission flags read by updateControls and by the open hook. All three checks
   * share one message holder, so a later message overwrites an earlier one.
   */
  private void loadPermissions()
      throws Exception
  {
    VariantHolder errorMessageHolder = new VariantHolder();
    
    canView = SysUserPaHelper.validate(null, "FISCAL_MEMBER_VIEW", Global.UNKNOWN_ID, errorMessageHolder);
    canAdd = SysUserPaHelper.validate(null, "FISCAL_MEMBER_ADD", Global.UNKNOWN_ID, errorMessageHolder);
    canDelete = SysUserPaHelper.validate(null, "FISCAL_MEMBER_DELETE", Global.UNKNOWN_ID, errorMessageHolder);
  }
  /**
   * Derives both "has rows" flags from the current datasets, so it must run after any change to
   * them for the buttons to be right.
   */
  private void updateControls(){
	  if(memberSet.isEmpty())
		  hasMembers = false;
	  else
		  hasMembers = true;
	  if(candidateSet.isEmpty())
		  hasCandidates = false;
	  else
		  hasCandidates = true;
	  // A button is enabled only when there is a row to act on and the user has that right; for
	  // example, an empty member list disables dismiss even when canDelete is true.
	  dismissButton.setEnabled(hasMembers && canDelete);
	  recruitButton.setEnabled(hasCandidates && canAdd);
		// Always shows the member count, never the candidate count.
		rowCountValueLabel.setText(Integer.toString(memberSet.getRowCount()));
  }
	/**
	 * Builds both datasets and the whole component tree; it must run before anything touches a
	 * table, a panel or a label.
	 */
	private void buildUi() {
		com.borland.dx.dataset.Column unitIdColumn = null;
		com.borland.dx.dataset.Column unitCodeColumn = null;
		com.borland.dx.dataset.Column unitNameColumn = null;
		com.borland.dx.dataset.Column companyIdColumn = null;
		com.borland.dx.dataset.Column unitNumColumn = null;
		
	  // The first column is kept hidden from the table. UNIT_ID is the value sent to the server
	  // when a unit is dismissed or recruited.
	  memberSet = new com.borland.dx.dataset.StorageDataSet();
	  unitIdColumn = new com.borland.dx.dataset.Column();
	  unitIdColumn.setVisible(0);
	  unitIdColumn.setModel("SYS_UNIT.UNIT_ID");
	  companyIdColumn = new com.borland.dx.dataset.Column();
	  companyIdColumn.setVisible(0);
	  companyIdColumn.setModel("COMPANY.COMPANY_ID");
	  unitNumColumn = new com.borland.dx.dataset.Column();
	  unitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");
	  unitCodeColumn = new com.borland.dx.dataset.Column();
	  unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
	  unitNameColumn = new com.borland.dx.dataset.Column();
	  unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
	  // The column order here must match the candidate set for the DataRow copies between the two
	  // sets.
	  memberSet.setColumns(new com.borland.dx.dataset.Column[] {unitIdColumn,companyIdColumn,unitNumColumn,unitCodeColumn,unitNameColumn});
	  memberSet.open();

	  // Same five columns as the member set, built as new Column objects because a column cannot
	  // belong to two datasets.
	  candidateSet = new com.borland.dx.dataset.StorageDataSet();
	  unitIdColumn = new com.borland.dx.dataset.Column();
	  unitIdColumn.setVisible(0);
	  unitIdColumn.setModel("SYS_UNIT.UNIT_ID");
	  companyIdColumn = new com.borland.dx.dataset.Column();
	  companyIdColumn.setVisible(0);
	  companyIdColumn.setModel("COMPANY.COMPANY_ID");
	  unitNumColumn = new com.borland.dx.dataset.Column();
	  unitNumColumn.setModel("SYS_UNIT_OWNER.UNIT_NUM");
	  unitCodeColumn = new com.borland.dx.dataset.Column();
	  unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
	  unitNameColumn = new com.borland.dx.dataset.Column();
	  unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
	  candidateSet.setColumns(new com.borland.dx.dataset.Column[] {unitIdColumn,companyIdColumn,unitNumColumn,unitCodeColumn,unitNameColumn});
	  candidateSet.open();

	  this.setTitle(DataModel.getDefault().getCaption("FISCAL_MEMBER"));
	  this.setResizable(true);
	  this.setMaximizable(true);
	  this.setIconifiable(true);
	  this.setClosable(true);
	  // The close box only fires a closing event. ThisInternalFrameListener then stops the worker
	  // and disposes the frame.
	  this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

	  northPanel = new javax.swing.JPanel();
	  northPanel.setLayout(new BorderLayout());
	  this.getContentPane().add(northPanel, BorderLayout.NORTH);

	  toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
	  northPanel.add(toolBar);

	  closeButton = new javax.swing.JButton();
	  // The action supplies the icon, tooltip and handler, and the text is cleared so only the
	  // icon shows in the tool bar.
	  closeButton.setAction(closeAction);
	  closeButton.setText("");
	  toolBar.add(closeButton);
	  
	  toolBar.addSeparator();

	  refreshButton = new javax.swing.JButton();
	  refreshButton.setAction(refreshAction);
	  refreshButton.setText("");
	  toolBar.add(refreshButton);
	  
	  toolBar.addSeparator();

	  dismissButton = new javax.swing.JButton();
	  dismissButton.setAction(dismissAction);
	  dismissButton.setText("");
	  toolBar.add(dismissButton);

	  mainSplitPane = new javax.swing.JSplitPane();
	  // Extra width is split evenly between the member side and the candidate side.
	  mainSplitPane.setResizeWeight(0.5);
	  this.getContentPane().add(mainSplitPane);
	  
	  leftSplitPane = new javax.swing.JSplitPane();
	  // A weight of 0 gives all extra height to the list part, so the filter part keeps its
	  // preferred height.
	  leftSplitPane.setResizeWeight(0.0);
	  leftSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
	  mainSplitPane.setLeftComponent(leftSplitPane);

	  filterContainer = new javax.swing.JPanel();
	  filterContainer.setLayout(new BorderLayout());
	  leftSplitPane.setLeftComponent(filterContainer);
	  
    // Only configured here; it is added to filterContainer by the constructor, after loadConfig.
    this.filterPanel = new com.jalratro.workbench.panelbase.DataSetFilterPanel();
    this.filterPanel.setName("dataSetFilterPanel");
    this.filterPanel.setBorder(new javax.swing.border.TitledBorder(null,DataModel.getDefault().getCaption("FILTER_CONDITIONS"),javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,javax.swing.border.TitledBorder.DEFAULT_POSITION,null,null));
    java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
    // Rows of height 0 alternate with 5-pixel spacer rows, and the 5-pixel outer columns act as
    // side margins.
    layout.rowHeights = new int[] {0,5,0,5,0,5};
    layout.columnWidths = new int[] {5,0,0,5};
    this.filterPanel.setLayout(layout);

	  listPanel = new javax.swing.JPanel();
	  listPanel.setLayout(new BorderLayout());
	  listPanel.setBorder(new javax.swing.border.TitledBorder(null,DataModel.getDefault().getCaption("LIST"),javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,javax.swing.border.TitledBorder.DEFAULT_POSITION,null,null));
	  leftSplitPane.setRightComponent(listPanel);

	  listScrollPane = new com.borland.dbswing.TableScrollPane();
	  listPanel.add(listScrollPane);

	  listTable = new com.borland.dbswing.JdbTable();
	  listTable.setName("listTable");
	  // Read-only view bound to memberSet; the selection in this table decides which rows dismiss
	  // acts on.
	  listTable.setDataSet(memberSet);
	  listTable.setEditable(false);
	  
	  listScrollPane.setViewportView(listTable);
	  // Sized from the row height: at 16 pixels per row this asks for 160 by 240 pixels.
	  listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()*10,listTable.getRowHeight()*15));
	  
	  candidatePanel = new javax.swing.JPanel();
	  candidatePanel.setBorder(new javax.swing.border.TitledBorder(null,DataModel.getDefault().getCaption("CANDIDATE"),javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,javax.swing.border.TitledBorder.DEFAULT_POSITION,null,null));
	  candidatePanel.setLayout(new BorderLayout());
	  mainSplitPane.setRightComponent(candidatePanel);
	  
	  candidateScrollPane = new com.borland.dbswing.TableScrollPane();
	  candidatePanel.add(candidateScrollPane);
	  
	  candidateTable = new com.borland.dbswing.JdbTable();
	  candidateTable.setName("candidateTable");
	  candidateTable.setDataSet(candidateSet);
	  candidateTable.setEditable(false);
	  
	  candidateScrollPane.setViewportView(candidateTable);
	  // Wide and short: at 16 pixels per row this asks for 320 by 80 pixels.
	  candidateScrollPane.setPreferredSize(new Dimension(candidateTable.getRowHeight()*20,candidateTable.getRowHeight()*5));
	  
	  candidateButtonPanel = new javax.swing.JPanel();
	  java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
	  flowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
	  candidateButtonPanel.setLayout(flowLayout);
	  candidatePanel.add(candidateButtonPanel, BorderLayout.SOUTH);
	  
	  recruitButton = new javax.swing.JButton();
	  recruitButton.setAction(recruitAction);
	  candidateButtonPanel.add(recruitButton);

	  southPanel = new javax.swing.JPanel();
	  southPanel.setLayout(new BorderLayout());
	  this.getContentPane().add(southPanel, BorderLayout.SOUTH);

	  statusSpacerPanel = new javax.swing.JPanel();
	  southPanel.add(statusSpacerPanel);

	  statusPanel = new javax.swing.JPanel();
	  southPanel.add(statusPanel, BorderLayout.EAST);

		rowCountLabel = new javax.swing.JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		statusPanel.add(rowCountLabel);

		rowCountValueLabel = new javax.swing.JLabel();
		rowCountValueLabel.setText("0");
		statusPanel.add(rowCountValueLabel);
	}

	/**
	 * Handles the one-time load when the frame opens and the cleanup when it closes.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// loadOnOpen is cleared by the hook, so the first load runs at most once on its
			// success path.
			if (!loadOnOpen) {
				return;
			}

			// Hooks the worker into the desktop, using statusSpacerPanel and the split pane it is
			// given.
			wireWorker.attachDesktop(getTitle(),
					3,
					statusSpacerPanel,
					new Component[] { mainSplitPane });

			// Runs with the loaded result after the background work has finished without error.
			wireWorker.setHook(new VisibleWireWorker.Hook() {
				public void hook(Object r) {
					// The callbacks are cleared first, so these one-time handlers cannot fire
					// again when refresh, dismiss or recruit later reuse the worker.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					loadOnOpen = false;

					// Stays true unless handleLoadResult throws; a failure there closes the frame
					// even when the user may view.
					boolean haveData = true;

					try {
						handleLoadResult(r);
					} catch (Exception ex) {
						haveData = false;
						JOptionPane.showMessageDialog(
								FiscalMemberFrame.this,
								ExceptionFormat.format(ex),
								getTitle(), JOptionPane.ERROR_MESSAGE);
					}

					// Without the view right the frame closes itself, after the worker has already
					// finished.
					if (canView && haveData) {
						updateControls();
					} else {
						fireInternalFrameEvent(
								InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});
			// On a failure in the background load the callbacks are cleared and the frame closes.
			wireWorker.setCorrector(new VisibleWireWorker.Corrector() {
				public void correct(Throwable ew) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(
							InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// On the resume path the frame also closes, after clearing the callbacks in the same
			// way.
			wireWorker.setResumer(new VisibleWireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(
							InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// loadData runs first, then loadPermissions, both off the UI thread. The return value
			// of loadData becomes the argument of the hook.
			wireWorker.setWorker(new VisibleWireWorker.Worker() {
				public Object work()
						throws Throwable {
					Object r = loadData();

					loadPermissions();

					return r;
				}
			});

			wireWorker.start();
		}

		/**
		 * Stops any background call still running before the frame is disposed.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			wireWorker.interrupt();
			dispose();
		}

		/**
		 * Also disposes the top-level window that holds the tool bar, if that container is a
		 * Window.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container c = toolBar.getTopLevelAncestor();

			if (c instanceof Window) {
				((Window)c).dispose();
			}
		}
	}
	/**
	 * Tool bar action that routes closing through the same closing event as the close box.
	 */
	private class CloseAction
	extends AbstractAction {
CloseAction() {
  super(DataModel.getDefault().getCaption("CLOSE"),null);
  // The icon is loaded from the class path only at run time, not inside a GUI designer.
  if (!Beans.isDesignTime()) {
    this.putValue(Action.SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
  }
  this.putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("CLOSE"));
}

public void actionPerformed(ActionEvent e) {
  fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
}
}

  /**
   * Updated only by updateControls and read there to enable buttons.
   */
  private boolean hasMembers = false;
  private boolean hasCandidates = false;

  /**
   * Turns the selected members into candidates on the server and then moves the same rows locally.
   */
  private class DismissAction
  extends AbstractAction {
DismissAction() {
  super(DataModel.getDefault().getCaption("DISMISS"),null);
  if (!Beans.isDesignTime()) {
    this.putValue(Action.
                  SMALL_ICON,
                  new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/delete.png")));
  }
  this.putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("DISMISS"));
}

public void actionPerformed(ActionEvent e) {
  // Stops before the prompt when there is nothing to dismiss.
  if (memberSet.isEmpty()) {
    return;
  }
  if (JOptionPane.showConfirmDialog(FiscalMemberFrame.this,
		  DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
      getTitle(),
      JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE) !=
      JOptionPane.YES_OPTION) {
    return;
  }
  // With no row selected the id array is empty, so the worker makes no server calls and the hook
  // moves no rows.
  int[] selectedRows = listTable.getSelectedRows();
  final long[] ids = new long[selectedRows.length];
  for (int i = 0; i < ids.length; i++) {
	  memberSet.goToRow(selectedRows[i]);
    // Internal row numbers are stored instead of view positions because deleting a row shifts
    // later positions, while an internal row still finds the same record.
    ids[i] = memberSet.getInternalRow();
  }
  // Dismisses one unit per call in selection order. A false result becomes a RemoteException
  // carrying the server's message and ends the loop at that unit.
  wireWorker.setWorker(new WireWorker.Worker() {
    public Object work() throws Throwable {
      VariantHolder errorMessageHolder = new VariantHolder();
      FiscalMember Unit = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(FiscalMember.class);

      for (long id: ids) {
    	  memberSet.goToInternalRow(id);
        // The remote dismiss call reads UNIT_ID from the row the cursor was just moved to.
        if (!Unit.dismiss(memberSet.getBigDecimal("UNIT_ID"),errorMessageHolder)) {
          throw new RemoteException((String)errorMessageHolder.value);
        }
      }
      return null;
    }
  });
  // Runs after the server calls and mirrors them locally. Only the hook is cleared here.
  wireWorker.setHook(new WireWorker.Hook() {
    public void hook(Object r) {
      wireWorker.setHook(null);
      // Reusable row buffers: each one takes the current row of its own dataset.
      DataRow dataRow = new DataRow(memberSet);
      DataRow dataRow1 = new DataRow(candidateSet);

      for (long id: ids) {
    	  memberSet.goToInternalRow(id);
    	  // Fills the buffer with the current member row, which copyTo then writes into the
    	  // candidate buffer by matching column.
    	  memberSet.getDataRow(dataRow);
    	  dataRow.copyTo(dataRow1);
    	  candidateSet.addRow(dataRow1);
    	  // Moves the cursor to the current candidate row after the append.
    	  candidateSet.goToRow(candidateSet.getRow());
        
    	  // Removes the member row that was just copied; the goToRow after it is skipped when the
    	  // set is empty, since there is no row to go to.
    	  memberSet.deleteRow();
		  if(!memberSet.isEmpty())
			  memberSet.goToRow(memberSet.getRow());
      }

      updateControls();
    }
  });
  wireWorker.start();
}
}

  /**
   * Mirror of DismissAction: turns the selected candidates into members. It has no confirmation
   * prompt, icon or tooltip.
   */
  private class RecruitAciton
  extends AbstractAction {
RecruitAciton() {
  super(DataModel.getDefault().getCaption("RECRUIT"),null);
}

/**
 * The selected candidate rows are the input; with none selected nothing is sent and nothing moves.
 */
public void actionPerformed(ActionEvent e) {
  int[] selectedRows = candidateTable.getSelectedRows();
  final long[] ids = new long[selectedRows.length];

  // Stores internal rows so later deletes from candidateSet do not change which record each id
  // means.
  for (int i = 0; i < ids.length; i++) {
    candidateSet.goToRow(selectedRows[i]);
    ids[i] = candidateSet.getInternalRow();
  }
  // Recruits one unit per call. The first false result throws with the server's message and skips
  // the remaining ids.
  wireWorker.setWorker(new WireWorker.Worker() {
    public Object work() throws Throwable {
      FiscalMember Unit = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(FiscalMember.class);
      VariantHolder errorMessageHolder = new VariantHolder();

      for (long id: ids) {
        candidateSet.goToInternalRow(id);
        if (!Unit.recruit(candidateSet.getBigDecimal("UNIT_ID"),errorMessageHolder)) {
          throw new RemoteException((String)errorMessageHolder.value);
        }
      }
      return null;
    }
  });
  wireWorker.setHook(new WireWorker.Hook() {
    public void hook(Object r) {
    	wireWorker.setHook(null);

      DataRow dataRow = new DataRow(candidateSet);
      DataRow dataRow1 = new DataRow(memberSet);

      for (long id: ids) {
        candidateSet.goToInternalRow(id);
        candidateSet.getDataRow(dataRow);
        dataRow.copyTo(dataRow1);
        // The candidate row becomes a new member row; the copy works because both sets share the
        // same column layout.
        memberSet.addRow(dataRow1);
        memberSet.goToRow(memberSet.getRow());

        // Deletes the candidate row that was just copied to the member set.
        candidateSet.deleteRow();
		  if(!candidateSet.isEmpty())
			  candidateSet.goToRow(candidateSet.getRow());
      }

      updateControls();
    }
  });
  wireWorker.start();
}
}

  /**
   * A single worker shared by the first load, refresh, dismiss and recruit, each of which replaces
   * its worker and callbacks before start.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private ConditionTree conditionTree = new ConditionTree();
  /**
   * True until the first load's hook runs.
   */
  private boolean loadOnOpen = true;
  /**
   * All three rights start false, so both buttons stay disabled until loadPermissions has run.
   */
  private boolean canView = false;
  private boolean canAdd = false;
  private boolean canDelete = false;
  /**
   * The action fields are initialized before the constructor body, so buildUi can attach them to
   * buttons.
   */
  private RecruitAciton recruitAction = new RecruitAciton();
  private DismissAction dismissAction = new DismissAction();
  private RefreshAction refreshAction = new RefreshAction();
  private CloseAction closeAction = new CloseAction();

    /**
     * Reloads both lists from the server, sending the current filter for the member list.
     */
    private class RefreshAction
        extends AbstractAction {
      RefreshAction() {
        super(DataModel.getDefault().getCaption("REFRESH"),
              null);
        if (!Beans.isDesignTime()) {
        	this.putValue(Action.SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
        }
        this.putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("REFRESH"));
      }

      public void actionPerformed(ActionEvent e) {
        // Ignored while another job is running on the shared worker.
        if (!wireWorker.isIdle()) {
          return;
        }

        // Both lists are cleared before the call, so if it fails the error callbacks leave them
        // empty and updateControls disables both buttons.
        memberSet.empty();
        candidateSet.empty();

        conditionTree.clear();

    	HashMap<String, Object> variables = new HashMap<String, Object>();
    	
    	// The whole map, holding the filter tree under "filter", is what reaches the server as the
    	// list filter.
    	variables.put("filter", filterPanel.buildFilterTree());

        // Local worker class that keeps the filter it was given, for use on the worker thread.
        class RefreshWorker implements WireWorker.Worker {
            private Object filter;
            
            public RefreshWorker(Object filter){
            	this.filter = filter;
            }
          public Object work() throws
              Throwable {
            RecordSet[] recordSets = new RecordSet[2];
            VariantHolder errorMessageHolder = new VariantHolder();
            VariantHolder ownerNumHolder = new VariantHolder();
            FiscalMember Unit = new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(FiscalMember.class);
            
            // A fresh record set is placed in the holder before each call, and the server fills it
            // in.
            ownerNumHolder.value = new TransientRecordSet();
            if (!Unit.list(filter, ownerNumHolder, errorMessageHolder)) {
            	throw new RemoteException((String) errorMessageHolder.value);
            }
            recordSets[0] = (RecordSet) ownerNumHolder.value;

            // The holder is reused, so it is reset to a fresh record set before the candidate
            // call.
            ownerNumHolder.value = new TransientRecordSet();
            if (!Unit.listCandidates(ownerNumHolder,errorMessageHolder)) {
                throw new RemoteException((String)errorMessageHolder.value);
            }
            recordSets[1] = (RecordSet) ownerNumHolder.value;

            // Index 0 holds the members and index 1 the candidates; the hook relies on this order.
            return recordSets;
          }
        }
        // The hook, corrector and resumer are set after the worker and before start.
        wireWorker.setWorker(new RefreshWorker(variables));
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object r) {
            wireWorker.setHook(null);
            wireWorker.setResumer(null);
            wireWorker.setCorrector(null);
            // Fills each dataset from its record set, then moves the cursor to the current row
            // when the set has any rows.
            DataSetHelper.loadFromRecordSet(memberSet, ((RecordSet[])r)[0]);
    	    if(!memberSet.isEmpty())
    			  memberSet.goToRow(memberSet.getRow());
            DataSetHelper.loadFromRecordSet(candidateSet,((RecordSet[])r)[1]);
    	    if(!candidateSet.isEmpty())
    			  candidateSet.goToRow(candidateSet.getRow());

            updateControls();
          }
        });
        // On failure the callbacks are cleared and updateControls runs on the lists that were
        // emptied before the call.
        wireWorker.setCorrector(new VisibleWireWorker.Corrector() {
          public void correct(Throwable ew) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            updateControls();
          }
        });
        // The resume path does the same cleanup as the failure path and leaves both lists as they
        // are.
        wireWorker.setResumer(new VisibleWireWorker.Resumer() {
          public void resume() {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            updateControls();
          }
        });
        wireWorker.start();
      }
    }
}
