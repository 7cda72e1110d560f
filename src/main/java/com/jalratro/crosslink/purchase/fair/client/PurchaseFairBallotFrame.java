/*
 * Shows purchase-fair ballot rows, keyed by TFB_NUM, in a read-only master–detail window and lets
 * the user vote, or reverse a vote, on one or several selected rows through a remote
 * PurchaseFairBallot service. buildComponents defines the master columns and the form. prepareData
 * and prepared load the BOOLEAN code table that backs the description pick lists. showRowStatus
 * decides from ISSUED, VOTED, CANCELLED and VOTE_UNIT_ID whether each action is enabled, and
 * runBallotAction calls the service by reflection from the worker, whose hook writes the returned
 * records back into the master rows. prepareConditions attaches pickers to the search conditions,
 * and closing the window closes each detail frame opened from it.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairBallot;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairBallotFrame extends MasterDetailFrame
{
	/**
	 * Shared action instances: the menu items are bound to them, and showStatus and showRowStatus
	 * toggle their enabled state, so disabling an action here also disables its menu item.
	 */
	private VoteAction       voteAction       = new VoteAction();
	private UnvoteAction     unvoteAction     = new UnvoteAction();
	private DetailAction     detailAction     = new DetailAction();
	/**
	 * Filter for the TFR_NUM condition picker. It is built on first use in prepareConditions and
	 * reused on every later pick.
	 */
	private ConditionTree    conditionTree    = null;
	private JdbTextField  opTimeField;
	private javax.swing.JLabel  opTimeLabel;
	private javax.swing.JPanel  spacerPanel;
	private javax.swing.JMenuItem  unvoteMenuItem;
	private javax.swing.JMenuItem  voteMenuItem;
	private javax.swing.JPanel  footerEastPanel;
	private javax.swing.JPanel  footerWestPanel;
	private javax.swing.JLabel  oprTitleLabel;
	/**
	 * Holds the BOOLEAN system codes loaded in prepared. Every *_DESC pick-list column looks up
	 * its DESCRIPTION here by CODE.
	 */
	private com.borland.dx.dataset.StorageDataSet  lookupDataSet;
	private JdbTextField  tfbNumField;
	private javax.swing.JLabel  tfbNumLabel;
	private JdbTextField  tfrNumField;
	private javax.swing.JLabel  tfrNumLabel;
	private javax.swing.JLabel  gntQtyLabel;
	private JdbTextField  gntQtyField;
	private javax.swing.JLabel  votedQtyLabel;
	private JdbTextField  votedQtyField;
	private javax.swing.JLabel  tfrNameLabel;
	private JdbTextField  tfrNameField;
	private javax.swing.JLabel  voterNumLabel;
	private JdbTextField  voterNumField;
	private javax.swing.JLabel  voteUnitCodeLabel;
	private javax.swing.JLabel  cancelledLabel;
	private javax.swing.JLabel  weightLabel;
	private JdbTextField  weightField;
	private JdbTextField  voteUnitCodeField;
	private javax.swing.JLabel  issuedLabel;
	private JdbTextField  issuedField;
	private javax.swing.JLabel  votedLabel;
	private JdbTextField  votedField;
	boolean pending;
	private javax.swing.JLabel  searchLabel;
	private javax.swing.JPanel  searchButtonPanel;
	private javax.swing.JTextField  searchField;
	/**
	 * Detail frames opened through DetailAction. The closing listener walks this list so they
	 * close together with this frame.
	 */
	private ArrayList<JInternalFrame> detailFrames = new ArrayList<JInternalFrame>();
	private JMenuItem detailMenuItem;

	/**
	 * Opens a ballot detail frame for the master data set and hands it the shared detailFrames
	 * list. showStatus and showRowStatus disable this action while the master is empty or being
	 * edited.
	 */
	private final class DetailAction extends AbstractAction
	{
		DetailAction()
		{
			super(DataModel.getDefault().getCaption("TFB_DTL"), null);
		}

		public void actionPerformed(ActionEvent e)
		{
			new PurchaseFairBallotDetailFrame().bindParent(detailFrames, masterDataSet);
		}
	}

	/**
	 * runBallotAction tells this action apart from UnvoteAction only by its type, and that type
	 * chooses the remote method name.
	 */
	private final class VoteAction extends AbstractAction
	{
		VoteAction()
		{
			super(DataModel.getDefault().getCaption("VOTE"), null);
		}

		public void actionPerformed(ActionEvent e)
		{
			runBallotAction(voteAction);
		}
	}
	
	/**
	 * On closing, tries to close and dispose every frame in detailFrames. With an empty list it
	 * returns at once.
	 */
	private final class ThisInternalFrameListener extends InternalFrameAdapter {
		
	    /**
	     * 内部窗体在关闭时触发这方法。表明窗体已开始关闭过程。
	     * @param e InternalFrameEvent
	     */
	    public void internalFrameClosing(InternalFrameEvent e) {
	      if (detailFrames.size() == 0)
	        return;
	      else {
	        for (int i = 0; i < detailFrames.size(); i++) {
	        	JInternalFrame fm = detailFrames.get(i);
	          try {
	            fm.setClosed(true); //尝试关闭子窗体。
	            fm.dispose();
	          }
	          catch (Exception ex) {
	            //忽略无法关闭的子窗体。
	          }
	        }
	      }
	    }
	}
	

	/**
	 * The caption is the REVERSE_ACTION pattern filled by MessageFormat with the VOTE caption, so
	 * the pattern's {0} placeholder receives that word.
	 */
	private class UnvoteAction extends AbstractAction
	{
		UnvoteAction()
		{
			super(MessageFormat.format(DataModel.getDefault().
									   getCaption("REVERSE_ACTION"),
									   DataModel.getDefault().getCaption("VOTE")),
								   null);
		}

		public void actionPerformed(ActionEvent e)
		{
			runBallotAction(unvoteAction);
		}
	}

	private JLabel voterNameLabel;
	private JdbTextField voterNameField;
	private JLabel voteUnitNameLabel;
	private JdbTextField voteUnitNameField;
	private JdbLabel oprNumLabel;
	private JdbLabel oprNameLabel;

	/**
	 * Replaces the form pane's bottom half with an empty hidden panel, then builds the UI. A
	 * failure in buildComponents is only printed, so construction still finishes with whatever was
	 * built before the failure.
	 */
	public PurchaseFairBallotFrame()
	{
		setBounds(0, 0, 730, 660);
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		try
		{
			buildComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		pack();
		// Added after the UI is built, so closing this frame also tries to close each detail frame
		// it opened.
		addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * No detail data sets are linked to the master here; details are shown in separate frames
	 * through DetailAction.
	 */
	protected void linkDetailDataSets()
	{}

	/**
	 * Sets the remote entity type and key column, and fetches the BOOLEAN code record set.
	 * prepared reads element 0 of the returned array, so the order here and there must stay in
	 * step.
	 */
	protected Object prepareData() throws Exception
	{
		entityClass    = PurchaseFairBallot.class;
		keyColumns     = new String[] {
                             "TFB_NUM"};
		pending        = false;

		RecordSet[] data = new RecordSet[1];
		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");

		return data;
	}

	/**
	 * Loads the codes into lookupDataSet so the *_DESC pick lists can resolve. It also gives
	 * searchField a document built from TFB_NUM's character case and precision, so typed search
	 * text is cased and capped like the column.
	 */
	protected void prepared(Object data)
	{
		RecordSet[] recordSets = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(lookupDataSet, recordSets[0]);
		searchField.setDocument(new DBPlainDocument(masterDataSet.getColumn("TFB_NUM").getCharacterCase(), masterDataSet.getColumn("TFB_NUM").getPrecision()));

		// Hidden until showRowStatus finds a cancelled row.
		cancelledLabel.setVisible(false);
	}

	/**
	 * Only viewing is checked, against PURCHASE_FAIR_BALLOT_VIEW. Insert, modify and delete are
	 * always off, so the frame cannot add, edit or delete rows; only vote and unvote change data.
	 */
	protected void checkPrivileges() throws Exception
	{
		VariantHolder privileges = new VariantHolder();

		canView   = SysUserPaHelper.validate(null, "PURCHASE_FAIR_BALLOT_VIEW",
											 Global.UNKNOWN_ID, privileges);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Runs after the base status update. It turns vote and unvote off when there is no row and no
	 * new row is being edited, and turns detail off while editing or empty; otherwise the states
	 * set by showRowStatus stand.
	 */
	protected void showStatus()
	{
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			voteAction.setEnabled(false);
			unvoteAction.setEnabled(false);
		}

		if (masterDataSet.isEditing() || masterDataSet.isEmpty()) {
			detailAction.setEnabled(false);
		}
	}

	/**
	 * Rows are never editable or deletable here, in line with checkPrivileges.
	 */
	protected boolean canModifyRow()
	{
		return false;
	}

	protected boolean canDeleteRow()
	{
		return false;
	}

	/**
	 * Works out whether vote and unvote apply to the current selection. Vote needs VOTE_UNIT_ID
	 * null or equal to the session's OWNER_ID, ISSUED true, VOTED false and CANCELLED false.
	 * Unvote needs VOTE_UNIT_ID set and equal to OWNER_ID, VOTED true and CANCELLED false. Both
	 * stay off while the master has unsaved changes.
	 */
	protected void showRowStatus()
	{
		super.showRowStatus();

		boolean issued    = BoolStr.getBoolean(masterDataSet.getString("ISSUED"));
		boolean voted     = BoolStr.getBoolean(masterDataSet.getString("VOTED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		// BigDecimal.equals also compares scale, so an owner of 5 and a unit id of 5.0 do not
		// match. A null owner never matches a set unit id.
		BigDecimal owner = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		// Uses the current row's flag, read before any multi-row scan below.
		cancelledLabel.setVisible(cancelled);

		boolean vote  = false;
		boolean unvote    = false;
		if (!isModified()) {
			// With several rows selected, an action is enabled only if it applies to every
			// selected row. For example, row A (issued, not voted) and row B (voted by this owner)
			// give vote false and unvote false.
			if (listTable.getSelectedRowCount() > 1)
			{
				// Data set events are switched off and the loading flag is set while the cursor
				// moves, so stepping through rows does not trigger row-change handling. The
				// finally block restores the row and both settings even if a read throws.
				final boolean oldLoading = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				final int row = masterDataSet.getRow();
				try{
					int[] selectedRows = listTable.getSelectedRows();
					vote = true;
					unvote = true;
					for (final int r : selectedRows)
					{
						// Selected table row indexes are used directly as data set row positions.
						masterDataSet.goToRow(r);
						issued    = BoolStr.getBoolean(masterDataSet.getString("ISSUED"));
						voted     = BoolStr.getBoolean(masterDataSet.getString("VOTED"));
						cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						vote  = vote && (masterDataSet.isNull("VOTE_UNIT_ID") || masterDataSet.getBigDecimal("VOTE_UNIT_ID").equals(owner)) && issued && !voted && !cancelled;
						unvote    = unvote && !masterDataSet.isNull("VOTE_UNIT_ID") && masterDataSet.getBigDecimal("VOTE_UNIT_ID").equals(owner) && voted && !cancelled;
					}						
				}finally{
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldLoading;
				}	
			}else{
				vote  = (masterDataSet.isNull("VOTE_UNIT_ID") || masterDataSet.getBigDecimal("VOTE_UNIT_ID").equals(owner)) && issued && !voted && !cancelled;
				unvote    = !masterDataSet.isNull("VOTE_UNIT_ID") && masterDataSet.getBigDecimal("VOTE_UNIT_ID").equals(owner) && voted && !cancelled;
			}
		}


		voteAction.setEnabled(!vote);
		voteAction.setEnabled(vote);
		unvoteAction.setEnabled(!unvote);
		unvoteAction.setEnabled(unvote);

		// Detail needs an existing row that is not being edited.
		if (masterDataSet.isEditing() || masterDataSet.isEmpty()) {
			detailAction.setEnabled(false);
		} else
			detailAction.setEnabled(true);
	}



	/**
	 * Rejects a master row with an empty TFR_NUM by raising a ColumnRequiredException tied to that
	 * column and to tfrNumField.
	 */
	protected void validateMaster(ReadWriteRow master, ReadRow oldMaster) throws Exception
	{
		if (master.getString("TFR_NUM").length() == 0)
		{
			throw new ColumnRequiredException(
				master.getColumn("TFR_NUM"), tfrNumField);
		}
	}



	/**
	 * Calls vote or unvote on a remote PurchaseFairBallot stub for the selection, then reloads the
	 * affected rows. The worker's work step makes the calls and returns one record set for a
	 * single row, or an array of them for several rows. The hook then loads those results into the
	 * matching rows and refreshes the status.
	 */
	private void runBallotAction(final Action action)
	{
		final int[] selectedRows = listTable.getSelectedRows();
		// The internal row id lets the cursor return to the same row afterwards. rowIds is
		// allocated only for a multi-row selection, and null marks the single-row path in both
		// work and hook.
		final long savedRow = masterDataSet.getInternalRow();
		final long[] rowIds = selectedRows.length > 1 ? new long[selectedRows.length]:null;
		worker.setWorker(new WireWorker.Worker()
		{
			@Override
			public Object work() throws Throwable
			{
				String methodName = "";

				// Only VoteAction and UnvoteAction are passed in here. Any other action would
				// leave the name empty, and getMethod would then throw NoSuchMethodException.
				if (action instanceof VoteAction)
				{
					methodName = "vote";
				}
				else if (action instanceof UnvoteAction) {
					methodName = "unvote";
				}

				// Both remote methods are looked up with the signature (Object key, VariantHolder
				// result, VariantHolder error), and their result is cast to a Boolean success
				// flag.
				Method method =
					PurchaseFairBallot.class.getMethod(
						methodName, Object.class, VariantHolder.class,
						VariantHolder.class);

				VariantHolder error = new VariantHolder();
				VariantHolder holder = new VariantHolder();
				// A fresh RMI stub is created on the current consumer session for each run.
				PurchaseFairBallot object =
					new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(PurchaseFairBallot.class);
				if (rowIds != null)
				{
					final boolean oldLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] results = new Object[rowIds.length];
					try{
						for (int i = 0; i < rowIds.length; i++) 
						{
							// buildKey reads the current row, so the cursor must be moved to each
							// selected row before its call. The row's internal id is recorded so
							// the hook can find the same row again.
							masterDataSet.goToRow(selectedRows[i]);
							rowIds[i] = masterDataSet.getInternalRow();
							// Each call gets a new holder value, so results[i] keeps the record
							// set returned for row i.
							holder.value = new TransientRecordSet();
							boolean ret = (Boolean) method.invoke(object,
						            buildKey(), holder, error);
							// A false return raises the service's error text as a RemoteException,
							// which ends the loop and the whole work step.
							if (!ret)
							{
								throw new RemoteException((String) error.value);
							}
							results[i] = holder.value;
						}
					}finally{
						// Restores the original row, the loading flag and events whether the loop
						// finished or threw.
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
					return results;
				}
				// Single-row path: one call with the key of the current row, whose result set is
				// returned to the hook as is.
				holder.value = new TransientRecordSet();
				boolean ret =  (Boolean) method.invoke(object,
			            buildKey(), holder, error);
				if (!ret)
				{
					throw new RemoteException((String) error.value);
				}
				return holder.value;
			}
		});
		worker.setHook(new WireWorker.Hook()
		{
			@Override
			public void hook(Object object)
			{
				// Detaches this hook from the shared worker before handling the result.
				worker.setHook(null);

				// For several rows, the result is the array built in work, indexed like rowIds.
				// Each entry is loaded into the row with the same internal id, so the mapping
				// holds even though the cursor moves.
				if(rowIds != null){
					final boolean oldLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try{
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToInternalRow(rowIds[i]);
							loadEntity((RecordSet) ((Object[]) object)[i]);
						}	
					}finally{
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}else{
					// Single-row path: the returned record set is loaded into the current row.
					loadEntity((RecordSet) object);
				}
				// Refreshes the action states from the reloaded data.
				showStatus();
			}
		});
		worker.start();
	}

	public void vote(String s)
	{
		show(null, true);
	}

	/**
	 * Returns the typed ballot number as the search key, or null when the field is empty.
	 */
	protected Object buildSearchKey() {

		if (searchField.getText().length() > 0)
			return searchField.getText();
		else
			return null;
	}

	/**
	 * Builds the master columns and the form. Each Column's model names a TABLE.COLUMN. Code
	 * columns such as TFB.ISSUED are paired with a *_DESC column whose pick list looks up
	 * DESCRIPTION in lookupDataSet where CODE equals the code column, so the form can show a
	 * description in place of the raw code.
	 */
	private void buildComponents() throws Exception
	{

		lookupDataSet = new StorageDataSet();

		Column tfb = new Column();
		tfb.setModel("TFB.TFB_NUM");
		Column tfr = new Column();
		tfr.setModel("TFB.TFR_NUM");
		Column tfrName = new Column();
		tfrName.setModel("TFR.TFR_NAME");
		Column mulColor = new Column();
		mulColor.setVisible(0);
		mulColor.setModel("TFR.MULTI_COLOR");
		Column mulColorDesc = new Column();
		// Pick-list arguments, in order: the source data set, its key column CODE, its display
		// column DESCRIPTION, the master column matched against CODE, the column to show, and a
		// flag that enforces integrity.
		mulColorDesc.setPickList(new PickListDescriptor(
				lookupDataSet, new String[] {"CODE"},
				new String[] { "DESCRIPTION"}, new String[] {"MULTI_COLOR"},
				"DESCRIPTION", true));
		mulColorDesc.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
		
		Column mulEdition = new Column();
		mulEdition.setVisible(0);
		mulEdition.setModel("TFR.MULTI_EDITION");
		Column mulEditionDesc = new Column();
		mulEditionDesc.setPickList(new PickListDescriptor(
				lookupDataSet, new String[] {"CODE"},
				new String[] { "DESCRIPTION"}, new String[] {"MULTI_EDITION"},
				"DESCRIPTION", true));
		mulEditionDesc.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
		
		Column mulSpec = new Column();
		mulSpec.setVisible(0);
		mulSpec.setModel("TFR.MULTI_SPEC");
		Column mulSpecDesc = new Column();
		mulSpecDesc.setPickList(new PickListDescriptor(
				lookupDataSet, new String[] {"CODE"},
				new String[] { "DESCRIPTION"}, new String[] {"MULTI_SPEC"},
				"DESCRIPTION", true));
		mulSpecDesc.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");		
		
		Column issued = new Column();
		issued.setVisible(0);
		issued.setModel("TFB.ISSUED");
		Column issued_DESC = new Column();
		issued_DESC.setPickList(new PickListDescriptor(
				lookupDataSet, new String[] {"CODE"},
				new String[] { "DESCRIPTION"}, new String[] {"ISSUED"},
				"DESCRIPTION", true));
		issued_DESC.setModel("SYS_CODE_DESC.ISSUED_DESC");
		
		

		Column voted = new Column();
		voted.setVisible(0);
		voted.setModel("TFB.VOTED");
		Column voted_DESC = new Column();
		voted_DESC.setPickList(new PickListDescriptor(
				lookupDataSet, new String[] {"CODE"},
				new String[] { "DESCRIPTION"}, new String[] {"VOTED"},
				"DESCRIPTION", true));
		voted_DESC.setModel("SYS_CODE_DESC.VOTED_DESC");
		
		Column gnt = new Column();
		gnt.setModel("TFB.GNT_QTY");
		Column recv = new Column();
		recv.setModel("TFB.VOTED_QTY");
		Column weight = new Column();
		weight.setModel("TFB.WEIGHT");
		
		Column voterId = new Column();
		voterId.setVisible(0);
		voterId.setModel("TFB.VOTER_ID");
		Column voterNum = new Column();
		voterNum.setModel("VOTER.VOTER_NUM");
		Column voterName = new Column();
		voterName.setModel("VOTER.VOTER_NAME");
		
		Column voteUnitId = new Column();
		voteUnitId.setVisible(0);
		voteUnitId.setModel("TFB.VOTE_UNIT_ID");
		Column unitCode = new Column();
		unitCode.setModel("VOTE_UNIT.VOTE_UNIT_CODE");
		Column unitName = new Column();
		unitName.setModel("VOTE_UNIT.VOTE_UNIT_NAME");
		
		
		Column oprId = new Column();
		oprId.setVisible(0);
		oprId.setModel("TFB.OPR_ID");
		Column oprNum = new Column();
		oprNum.setModel("OPR.OPR_NUM");
		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");
		Column opTime = new Column();
		opTime.setModel("TFB.OP_TIME");
		
		
		Column canceled = new Column();
		canceled.setVisible(0);
		canceled.setModel("TFB.CANCELLED");
		Column canceled_DESC = new Column();
		canceled_DESC.setPickList(new PickListDescriptor(
				lookupDataSet, new String[] {"CODE"},
				new String[] { "DESCRIPTION"}, new String[] {"CANCELLED"},
				"DESCRIPTION", true));
		canceled_DESC.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		
		// Sets the data set's column order. Each *_DESC column needs its code column present for
		// the lookup to resolve.
		masterDataSet.setColumns(new Column[] {tfb, tfr, mulColor, mulColorDesc, mulEdition, mulEditionDesc, mulSpec, mulSpecDesc, tfrName, gnt, recv, weight, voterId, voterNum, voterName, voteUnitId, unitCode, unitName, oprId, issued, issued_DESC, voted, voted_DESC, oprNum, oprName, opTime, canceled, canceled_DESC});

		// The data set is opened only after all columns are set.
		masterDataSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("VENDER_OBJECT"), DataModel.getDefault().getCaption("TFB")));
		// In columnWidths and rowHeights, entries of 5 act as pixel margins and gaps, and entries
		// of 0 size to their contents.
		searchPanel.setLayout(new GridBagLayout());
		((GridBagLayout)searchPanel.getLayout()).rowHeights = new int[] {0,5};
		((GridBagLayout)searchPanel.getLayout()).columnWidths = new int[] {5,0,0,5};
		formPane.setResizeWeight(1.0);
		formPane.setDividerSize(0);

		// Fields sit on even grid rows 0 to 10, with 5-pixel rows between them. Columns 1–2, 4–5
		// and 7–8 hold label and field pairs, separated by 5-pixel columns.
		masterPanel.setLayout(new GridBagLayout());
		((GridBagLayout)masterPanel.getLayout()).columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};
		((GridBagLayout)masterPanel.getLayout()).rowHeights = new int[] {0,5,0,5,0,5,0,5,0,5,0,5};

		// Sizes the list to 10 row heights wide and 15 tall; with 16-pixel rows that is 160 by 240
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*10, listTable.getRowHeight()*15));

		tfbNumLabel = new JLabel();
		masterPanel.add(tfbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tfbNumLabel.setText(DataModel.getDefault().getLabel("TFB.TFB_NUM"));
		tfbNumField = new JdbTextField();
		tfbNumField.setDataSet(masterDataSet);
		masterPanel.add(tfbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		tfbNumField.setColumnName("TFB_NUM");
		tfbNumField.setEditable(false);
		tfbNumField.setColumns(10);
		
		tfrNumLabel = new JLabel();
		masterPanel.add(tfrNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		tfrNumField = new JdbTextField();
		tfrNumField.setDataSet(masterDataSet);
		masterPanel.add(tfrNumField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		tfrNumField.setColumnName("TFR_NUM");
		
		tfrNameLabel = new JLabel();
		masterPanel.add(tfrNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		tfrNameField = new JdbTextField();
		tfrNameField.setDataSet(masterDataSet);
		// The TFR name spans four grid columns, 5 through 8, to fill the rest of its row.
		masterPanel.add(tfrNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		tfrNameField.setColumnName("TFR_NAME");
		tfrNameField.setEditable(false);
		
		voteUnitCodeLabel = new JLabel();
		masterPanel.add(voteUnitCodeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		voteUnitCodeLabel.setText(DataModel.getDefault().getLabel("VOTE_UNIT.VOTE_UNIT_CODE"));
		voteUnitCodeField = new JdbTextField();
		voteUnitCodeField.setColumns(10);
		
		voteUnitCodeField.setDataSet(masterDataSet);
		masterPanel.add(voteUnitCodeField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		voteUnitCodeField.setColumnName("VOTE_UNIT_CODE");
		voteUnitCodeField.setEditable(false);
		
		voteUnitNameLabel = new JLabel();
		masterPanel.add(voteUnitNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		voteUnitNameLabel.setText(DataModel.getDefault().getLabel("VOTE_UNIT.VOTE_UNIT_NAME"));
		voteUnitNameField = new JdbTextField();
		voteUnitNameField.setDataSet(masterDataSet);
		masterPanel.add(voteUnitNameField, new GridBagConstraints(5, 6, 4, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		voteUnitNameField.setColumnName("VOTE_UNIT_NAME");
		voteUnitNameField.setEditable(false);
		
		
		// The voter fields go on grid row 4 although they are built after the row-6 unit fields,
		// because GridBagLayout places components by their coordinates, not by the order they are
		// added.
		voterNumLabel = new JLabel();
		masterPanel.add(voterNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		voterNumLabel.setText(DataModel.getDefault().getLabel("VOTER.VOTER_NUM"));
		voterNumField = new JdbTextField();
		voterNumField.setDataSet(masterDataSet);
		masterPanel.add(voterNumField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Unlike most fields, voterNumField, tfrNumField and weightField are not set read-only,
		// though canModifyRow returns false.
		voterNumField.setColumnName("VOTER_NUM");
		
		voterNameLabel = new JLabel();
		masterPanel.add(voterNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		voterNameLabel.setText(DataModel.getDefault().getLabel("VOTER.VOTER_NAME"));
		voterNameField = new JdbTextField();
		voterNameField.setDataSet(masterDataSet);
		masterPanel.add(voterNameField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		voterNameField.setColumnName("VOTER_NAME");
		voterNameField.setEditable(false);
		
		
		
		
		weightLabel = new JLabel();
		masterPanel.add(weightLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		weightLabel.setText(DataModel.getDefault().getLabel("TFB.WEIGHT"));
		
		weightField = new JdbTextField();
		weightField.setDataSet(masterDataSet);
		masterPanel.add(weightField, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		weightField.setColumnName("WEIGHT");
		
		
		issuedLabel = new JLabel();
		masterPanel.add(issuedLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		issuedLabel.setText(DataModel.getDefault().getLabel("TFB.ISSUED"));
		issuedField = new JdbTextField();
		issuedField.setDataSet(masterDataSet);
		masterPanel.add(issuedField, new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Shows the description column, not the raw ISSUED code; votedField does the same with
		// VOTED_DESC.
		issuedField.setColumnName("ISSUED_DESC");
		issuedField.setEditable(false);
		
		votedLabel = new JLabel();
		masterPanel.add(votedLabel, new GridBagConstraints(7, 8, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		votedLabel.setText(DataModel.getDefault().getLabel("TFB.VOTED"));
		votedField = new JdbTextField();
		votedField.setDataSet(masterDataSet);
		masterPanel.add(votedField, new GridBagConstraints(8, 8, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		votedField.setEditable(false);
		votedField.setColumnName("VOTED_DESC");
		
		gntQtyLabel = new JLabel();
		masterPanel.add(gntQtyLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gntQtyLabel.setText(DataModel.getDefault().getLabel("TFB.GNT_QTY"));
		gntQtyField = new JdbTextField();
		gntQtyField.setDataSet(masterDataSet);
		masterPanel.add(gntQtyField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gntQtyField.setColumnName("GNT_QTY");
		gntQtyField.setEditable(false);
		gntQtyField.setColumns(8);
		
		votedQtyLabel = new JLabel();
		masterPanel.add(votedQtyLabel, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		votedQtyLabel.setText(DataModel.getDefault().getLabel("TFB.VOTED_QTY"));
		votedQtyField = new JdbTextField();
		votedQtyField.setDataSet(masterDataSet);
		votedQtyField.setColumnName("VOTED_QTY");
		votedQtyField.setEditable(false);
		votedQtyField.setColumns(8);
		
		masterPanel.add(votedQtyField, new GridBagConstraints(5, 10, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new JLabel();
		masterPanel.add(opTimeLabel, new GridBagConstraints(7, 10, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel.setText(DataModel.getDefault().getLabel("TFB.OP_TIME"));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		masterPanel.add(opTimeField, new GridBagConstraints(8, 10, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		
		
		spacerPanel = new JPanel();
		// The spacer in row 11 has weight 1.0 in both directions, so it takes all spare space and
		// keeps the fields packed at the top.
		masterPanel.add(spacerPanel, new GridBagConstraints(1, 11, 8, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Binding each menu item to its action makes the item follow the action's caption and
		// enabled state.
		voteMenuItem = new JMenuItem();
		voteMenuItem.setAction(voteAction);
		extOpMenu.add(voteMenuItem);
		unvoteMenuItem = new JMenuItem();
		unvoteMenuItem.setAction(unvoteAction);
		extOpMenu.add(unvoteMenuItem);
		
		extOpMenu.addSeparator();
		
		detailMenuItem = new JMenuItem();
		// setAction on the next line replaces this text with the action's own name, which is the
		// same TFB_DTL caption.
		detailMenuItem.setText(DataModel.getDefault().getCaption("TFB_DTL"));
		detailMenuItem.setAction(detailAction);
		extOpMenu.add(detailMenuItem);

		footerWestPanel = new JPanel();
		
		formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
		
		// The red cancel caption in the footer; its visibility is driven by the CANCELLED flag in
		// showRowStatus.
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		
		footerEastPanel = new JPanel();
		footerEastPanel.setLayout(new GridBagLayout());
		((GridBagLayout)footerEastPanel.getLayout()).columnWidths = new int[] {5,0,0,5,0,5};
		((GridBagLayout)footerEastPanel.getLayout()).rowHeights = new int[] {5,0,5};
		
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
		oprTitleLabel = new JLabel();
		footerEastPanel.add(oprTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprTitleLabel.setText(DataModel.getDefault().getLabel("OPR"));
		// Operator number and name are bound to the master data set, so they follow the current
		// row.
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		
		searchLabel = new JLabel();
		searchLabel.setText(DataModel.getDefault().getLabel("TFB.TFB_NUM"));
		searchPanel.add(searchLabel, new GridBagConstraints(1,0,1,1,0.0,0.0
            ,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

		// A plain text field; prepared replaces its document once the TFB_NUM column is known.
		searchField = new JTextField();
		searchField.setColumns(10);
		searchPanel.add(searchField, new GridBagConstraints(2,0,1,1,0.0,0.0
            ,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

		searchButtonPanel = new JPanel();
		searchButtonPanel.setLayout(new BorderLayout());
		searchPanel.add(searchButtonPanel, new GridBagConstraints(3,0,1,1,1.0,0.0
            ,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

		// Hide the editing buttons and the separator after them.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);

	}

	/**
	 * Attaches pickers to four conditions. Each pick opens a selection dialog and, if anything was
	 * chosen, stores one code as a String or several as a String[] in tag. Returning false leaves
	 * the condition untouched.
	 */
	protected void prepareConditions() {

		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "VOTE_UNIT_CODE", "VOTER_NUM", "OPR_NUM", "TFR_NUM"},
				new ConditionValuePickable() {

					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> tag) {

						Object value = null;
						RecordSet recordSet;
						String name = conditionItem.name;
						// The session's OWNER_ID scopes the personnel and unit dialogs.
						BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

						// Voter and operator pick from the owner's personnel with the same dialog,
						// and both take PRSNL_CODE.
						if (name.equals("VOTER_NUM") || name.equals("OPR_NUM")) {
							if ((recordSet = SysOwnerPersonnelSelectDialog
									.select(PurchaseFairBallotFrame.this, ownerId,
											"US", null, true, true)) != null) {

								int count = recordSet.recordCount();

								// Several records become an array; for example, picking codes X
								// and Y gives {X, Y}. A single record gives a plain String.
								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; ++i) {
										values[i] = recordSet.getRecord(i)
												.getField("PRSNL_CODE")
												.getString();
									}

									value = values;
								} else {
									value = recordSet.getRecord(0).getField(
											"PRSNL_CODE").getString();
								}
							}
						} else if (name.equals("VOTE_UNIT_CODE")) {
							// Units are chosen from the owner's units, and UNIT_CODE is taken from
							// each selected record.
							if ((recordSet = SysOwnerUnitSelectDialog.select(
									PurchaseFairBallotFrame.this, ownerId,
									null, null, true, true)) != null) {

								int count = recordSet.recordCount();

								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; ++i) {
										values[i] = recordSet.getRecord(i)
												.getField("UNIT_CODE")
												.getString();
									}

									value = values;
								} else {
									value = recordSet.getRecord(0).getField(
											"UNIT_CODE").getString();
								}
							}
						} else if (name.equals("TFR_NUM")) {
							// Built once: it limits the fair picker to rows with CLOSED = F and
							// CHECKED = T, joined by AND.
							if (conditionTree == null) {
								conditionTree = new ConditionTree();
								conditionTree.setRoot(new ConditionJointNode("AND"));

								ConditionLeafNode null_node = new ConditionLeafNode("CLOSED", RecordFieldFormat.STRING, "=");
								null_node.setString("F");
								conditionTree.addChildLast(conditionTree.getRoot(),null_node);
								
								null_node = new ConditionLeafNode("CHECKED", RecordFieldFormat.STRING, "=");
								null_node.setString("T");
								conditionTree.addChildLast(conditionTree.getRoot(),null_node);
							}

							// Opens the fair selection through a new SalesFairFrame, filtered by
							// conditionTree, and takes TFR_NUM from each selected record.
							if ((recordSet = new SalesFairFrame().select(PurchaseFairBallotFrame.this,
									conditionTree, true, true)) != null) {

								int count = recordSet.recordCount();

								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; ++i) {
										values[i] = recordSet.getRecord(i)
												.getField("TFR_NUM")
												.getString();
									}

									value = values;
								} else {
									value = recordSet.getRecord(0).getField(
											"TFR_NUM").getString();
								}
							}
						}
						

						// tag is written only when a value was picked, so a cancelled dialog keeps
						// the condition's previous value.
						if (value != null) {
							tag.value = value;
						}

						return (value != null);
					}
		});

	}
}
