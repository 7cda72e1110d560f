/*
 * Edits sales fair ballot records in a master-detail frame: each ballot names a fair, a vote unit,
 * a voter, a weight and quantities, and carries ISSUED, VOTED and CANCELLED flags. Column change
 * listeners check typed codes against remote services and copy related attributes into the row.
 * The matching custom editors open pickers and leave the picked record in fairRecord,
 * voteUnitRecord or voterRecord, which the listener reuses and then clears. showRowStatus derives
 * which state actions are enabled from the flags. runAction sends the chosen operation for one or
 * many selected rows through the shared worker, and a hook reloads each row from the server's
 * reply.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairBallot;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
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
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SalesFairBallotFrame extends MasterDetailFrame {
	/**
	 * The five state actions and the detail action are single instances: buildComponents binds
	 * menu items to them, showStatus and showRowStatus toggle their enablement, and runAction
	 * tells them apart by class to pick the remote method.
	 */
	private IssueAction issueAction = new IssueAction();
	private UnissueAction unissueAction = new UnissueAction();
	private VoteAction voteAction = new VoteAction();
	private UnvoteAction unvoteAction = new UnvoteAction();
	private AbolishAction abolishAction = new AbolishAction();
	private DetailAction detailAction = new DetailAction();
	/**
	 * Filter for selectable fairs. Either the TFR_NUM condition picker or the TFR_NUM column
	 * editor builds it on first use, and it is then kept for the life of the frame.
	 */
	private com.jalratro.econnect.condutil.ConditionTree conditionTree = null;
	private JLabel opTimeLabel;
	private com.borland.dbswing.JdbTextField opTimeField;
	private JPanel fillerPanel;
	private JMenuItem abolishMenuItem;
	private JMenuItem voteMenuItem;
	private JMenuItem unvoteMenuItem;
	private JMenuItem unissueMenuItem;
	private JMenuItem issueMenuItem;
	private JPanel footerEastPanel;
	private JPanel footerWestPanel;
	private JLabel oprLabel;
	/**
	 * Holds the BOOLEAN code list loaded in prepared(). Every *_DESC pick-list column looks up its
	 * description here, so those descriptions depend on prepared() having loaded it.
	 */
	private StorageDataSet codeDataSet;
	private JLabel tfbNumLabel;
	private com.borland.dbswing.JdbTextField tfbNumField;
	private com.borland.dbswing.JdbTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JLabel gntQtyLabel;
	private com.borland.dbswing.JdbTextField gntQtyField;
	private JLabel votedQtyLabel;
	private com.borland.dbswing.JdbTextField votedQtyField;
	private JLabel filterTfrNumLabel;
	private JPanel tfrNumPanel;
	private com.borland.dbswing.JdbButton tfrNumButton;
	private JLabel tfrNameLabel;
	private com.borland.dbswing.JdbTextField tfrNameField;
	private JLabel voterNumLabel;
	private JPanel voterNumPanel;
	private com.borland.dbswing.JdbTextField voterNumField;
	private com.borland.dbswing.JdbButton voterNumButton;
	private JLabel voteUnitCodeLabel;
	private JLabel cancelLabel;
	/**
	 * Handoff from the TFR_NUM custom editor to its change listener. customEdit stores the picked
	 * fair here, validate uses it when its TFR_NUM matches the new value, and validate sets it
	 * back to null after copying.
	 */
	private Record fairRecord = null;
	private JLabel weightLabel;
	private com.borland.dbswing.JdbTextField weightField;
	private JPanel voteUnitPanel;
	private com.borland.dbswing.JdbTextField voteUnitCodeField;
	private com.borland.dbswing.JdbButton voteUnitCodeButton;
	private JLabel issuedLabel;
	private com.borland.dbswing.JdbTextField issuedField;
	private JLabel votedLabel;
	private com.borland.dbswing.JdbTextField votedField;
	boolean initialized;
	/**
	 * Same handoff as fairRecord for the vote unit columns, matched on UNIT_CODE.
	 */
	private Record voteUnitRecord = null;
	/**
	 * Same handoff for the voter columns, matched on PRSNL_NUM.
	 */
	private Record voterRecord = null;
	private JLabel searchTfbNumLabel;
	private JPanel searchButtonPanel;
	private javax.swing.JTextField searchField;
	/**
	 * DetailAction adds the detail frames it opens here through bindParent, and
	 * ThisInternalFrameListener closes each of them when this frame closes.
	 */
	private java.util.ArrayList<javax.swing.JInternalFrame> childFrames = new java.util.ArrayList();
	private JMenuItem detailMenuItem;
	private JLabel voteUnitNameLabel;
	private com.borland.dbswing.JdbTextField voteUnitNameField;
	private JLabel voterNameLabel;
	private com.borland.dbswing.JdbTextField voterNameField;
	private com.borland.dbswing.JdbLabel oprCodeLabel;
	private com.borland.dbswing.JdbLabel oprNameLabel;

	public SalesFairBallotFrame() {
		// pack() at the end of the constructor resizes the frame from its components' preferred
		// sizes. These include the list pane size that buildComponents derives from the row
		// height.
		setBounds(0, 0, 730, 660);
		// An empty panel is put in the lower half of formPane and hidden, so the split pane shows
		// only its upper part; buildComponents also sets the divider size to 0.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * No detail datasets are linked here; detail rows are shown in a separate
	 * SalesFairBallotDetailFrame opened by DetailAction.
	 */
	protected void linkDetailDataSets() {
	}

	/**
	 * Sets the entity type and its single key column TFB_NUM, then returns one record set.
	 * prepared() casts the result back to RecordSet[] and reads index 0, so the array shape here
	 * and there must match.
	 */
	protected Object prepareData() throws Exception {
		entityClass = SalesFairBallot.class;
		keyColumns = new String[] { "TFB_NUM" };

		initialized = false;

		RecordSet[] rsa = new RecordSet[1];
		rsa[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		// Whether the ballot number is editable comes from the DOC_NUMBER_EDITABLE parameter,
		// looked up under the SFB document type.
		masterComponents.put(
				tfbNumField,
				BoolStr.getBoolean(new PatternedCodeTable(
						SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[] { "SFB" }, null)));

		return rsa;
	}

	protected void prepared(Object preparedData) {
		RecordSet[] rsa = (RecordSet[]) preparedData;
		// Loading codeDataSet fills the lookup table behind the ISSUED_DESC, VOTED_DESC,
		// CANCELLED_DESC and MULTI_*_DESC pick lists.
		DataSetHelper.loadFromRecordSet(codeDataSet, rsa[0]);
		// The search box uses the same character case and length as TFB_NUM, so typed keys match
		// stored numbers.
		searchField.setDocument(new com.borland.dbswing.DBPlainDocument(
				masterDataSet.getColumn("TFB_NUM").getCharacterCase(),
				masterDataSet.getColumn("TFB_NUM").getPrecision()));
		// The cancelled marker starts hidden; showRowStatus shows it only when the current row's
		// CANCELLED flag is true.
		cancelLabel.setVisible(false);
	}

	protected void checkPrivileges() throws Exception {
		// Each of the four rights is checked separately against the same subject id. messageHolder
		// is shared across the calls, and its text is not read here.
		VariantHolder messageHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SALES_FAIR_BALLOT_VIEW",
				com.jalratro.crosslink.types.Global.UNKNOWN_ID,
				messageHolder);
		canInsert = SysUserPaHelper.validate(null, "SALES_FAIR_BALLOT_ADD",
				com.jalratro.crosslink.types.Global.UNKNOWN_ID,
				messageHolder);
		canModify = SysUserPaHelper.validate(null, "SALES_FAIR_BALLOT_MODIFY",
				com.jalratro.crosslink.types.Global.UNKNOWN_ID,
				messageHolder);
		canDelete = SysUserPaHelper.validate(null, "SALES_FAIR_BALLOT_DELETE",
				com.jalratro.crosslink.types.Global.UNKNOWN_ID,
				messageHolder);
	}

	/**
	 * With no current row and nothing being added, every state action is switched off; the detail
	 * action needs a saved, non-editing row.
	 */
	protected void showStatus() {
		// The base status is applied first and only then narrowed here, so these disables take
		// effect after whatever the base class set.
		super.showStatus();
		// While a new row is being added, the dataset can be empty yet editing; this branch then
		// leaves the state actions alone.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			issueAction.setEnabled(false);
			unissueAction.setEnabled(false);
			voteAction.setEnabled(false);
			unvoteAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
		if (masterDataSet.isEditing() || masterDataSet.isEmpty()) {
			detailAction.setEnabled(false);
		}
	}

	protected boolean canModifyRow() {
		// Issued or cancelled ballots are read-only; editing requires both flags to be false.
		boolean issued = BoolStr.getBoolean(masterDataSet.getString("ISSUED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (issued || cancelled) {
			return false;
		}
		return true;
	}

	/**
	 * Deletion follows the same rule as modification: an issued or cancelled ballot cannot be
	 * deleted.
	 */
	protected boolean canDeleteRow() {
		boolean issued = BoolStr.getBoolean(masterDataSet.getString("ISSUED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (issued || cancelled) {
			return false;
		}
		return true;
	}

	/**
	 * Computes the enablement of the five state actions from ISSUED, VOTED and CANCELLED. For one
	 * row with ISSUED T, VOTED F and CANCELLED F, issue and unvote are off while unissue, vote and
	 * abolish are on. With VOTED T as well, unvote turns on and unissue and vote turn off.
	 */
	protected void showRowStatus() {
		super.showRowStatus();

		boolean issued = BoolStr.getBoolean(masterDataSet.getString("ISSUED"));
		boolean voted = BoolStr.getBoolean(masterDataSet.getString("VOTED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		boolean wgtEnabled = BoolStr.getBoolean(masterDataSet
				.getString("WGT_ENABLED"));
		// cancelLabel is the red CANCEL caption in the footer, so it appears only on cancelled
		// ballots.
		cancelLabel.setVisible(cancelled);

		// The weight field follows the row's WGT_ENABLED flag; the TFR_NUM change listener also
		// sets it while editing.
		if (wgtEnabled != weightField.isEnabled()) {
			// setEnabled is called only when the state differs, so rows with the same flag leave
			// the field as it is.
			weightField.setEnabled(wgtEnabled);
		}

		// All four flags start false, so a form with unsaved edits skips both blocks below with
		// every state action off.
		boolean issueEnabled = false;
		boolean unissueEnabled = false;
		boolean unvoteEnabled = false;
		boolean abolishEnabled = false;

		// When the form holds unsaved edits, every state action stays disabled until the edit is
		// saved or cancelled.
		if (!isModified()) {
			issueEnabled = !issued && !cancelled
					&& !masterDataSet.isNull("VOTE_UNIT_ID");
			unvoteEnabled = voted && !cancelled;
			// Unissue is offered only for an issued ballot that cannot be unvoted, so a voted
			// ballot has to be unvoted before it can be unissued.
			unissueEnabled = issued && !unvoteEnabled;
			abolishEnabled = !cancelled;
		}

		if (!isModified()) {
			// Several selected rows take the intersecting path. The table's selected indices are
			// passed straight to goToRow as dataset rows.
			if (listTable.getSelectedRowCount() > 1) {
				boolean masterLoadingBefore = masterLoading;
				// Dataset events are muted and masterLoading is raised while the cursor walks
				// rows, so row-change handlers do not refresh the form for each row visited.
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				// The current row is saved because the loop below moves the cursor across every
				// selected row; the finally block restores it.
				int masterRowBefore = masterDataSet.getRow();

				try {
					int[] rows = listTable.getSelectedRows();
					issueEnabled = true;
					unvoteEnabled = true;
					unissueEnabled = true;
					abolishEnabled = true;
					int[] selectedRows;
					// In the multi-row branch each pass narrows the four flags, so after the
					// loop they hold only where they hold for every selected row.
					int j = (selectedRows = rows).length;
					// Example: row A has ISSUED T and VOTED F, row B has ISSUED T and VOTED T, and
					// neither is cancelled. After A, issue and unvote are false while unissue and
					// abolish are true. B gives rowUnvote true, so unissue becomes false. Only
					// abolish remains on, and vote is then off because unissue is off.
					for (int i = 0; i < j; i++) {
						int row = selectedRows[i];
						masterDataSet.goToRow(row);
						boolean iss = BoolStr.getBoolean(masterDataSet
								.getString("ISSUED"));
						boolean vo = BoolStr.getBoolean(masterDataSet
								.getString("VOTED"));
						boolean can = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						// rowUnvote is the single-row unvote rule, reused in the unissue test just
						// as the single-row branch does.
						boolean rowUnvote = (vo && !can);
						issueEnabled = issueEnabled && (!iss && !can && !masterDataSet
								.isNull("VOTE_UNIT_ID"));
						unvoteEnabled = unvoteEnabled && rowUnvote;
						unissueEnabled = unissueEnabled && (iss && !rowUnvote);
						abolishEnabled = abolishEnabled && !can;
					}
				} finally {
					// Restoring in finally puts the cursor back and re-enables events even when
					// reading a row throws.
					masterDataSet.goToRow(masterRowBefore);

					masterDataSet.enableDataSetEvents(true);
					masterLoading = masterLoadingBefore;
				}
			} else {
				issueEnabled = !issued && !cancelled
						&& !masterDataSet.isNull("VOTE_UNIT_ID");
				unvoteEnabled = voted && !cancelled;
				unissueEnabled = issued && !unvoteEnabled;
				abolishEnabled = !cancelled;
			}
		}

		issueAction.setEnabled(issueEnabled);
		unissueAction.setEnabled(unissueEnabled);
		// Vote is enabled only where unissue would be, meaning issued and not unvotable.
		voteAction.setEnabled((!unvoteEnabled) && unissueEnabled);
		unvoteAction.setEnabled(unvoteEnabled);
		abolishAction.setEnabled(abolishEnabled);
		if (!masterDataSet.isEditing() && !masterDataSet.isEmpty())
			detailAction.setEnabled(true);
		else
			detailAction.setEnabled(false);
	}

	/**
	 * Checks run in the order TFR_NUM, GNT_QTY, WEIGHT, and the first failure ends validation with
	 * its exception.
	 */
	protected void validateMaster(ReadWriteRow masterSourceDataSetRow,
			ReadRow masterStorageDataSetRow) throws Exception {
		// TFR_NUM is required; an empty value raises a required-column error bound to the fair
		// number field.
		if (masterSourceDataSetRow.getString("TFR_NUM")
				.length() == 0) {
			throw new ColumnRequiredException(
					masterSourceDataSetRow.getColumn("TFR_NUM"),
					tfrNumField);
		}
		// Quantity is checked only when the field has text; an empty field passes, but any entered
		// value must be above zero.
		if ((gntQtyField.getText().trim().length() != 0)
				&& (masterSourceDataSetRow.getBigDecimal(
						"GNT_QTY").compareTo(
						BigDecimal.ZERO) <= 0)) {
			// Example: a GNT_QTY of 0 compares equal to zero and fails, while 5 passes. Focus
			// moves to the field before the exception so the user lands on the rejected value.
			gntQtyField.requestFocusInWindow();
			throw new Exception(
					MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
							new Object[] { DataModel.getDefault().getCaption(
									"TFB.GNT_QTY"), BigDecimal.ZERO }));
		}

		// Weight follows the same rule: empty is accepted, otherwise it must be greater than zero,
		// so 0 or -1 is rejected.
		if (weightField.getText().trim().length() == 0) {
			return;
		}
		// For instance, 0.5 compares above zero and returns here without error.
		if (masterSourceDataSetRow.getBigDecimal("WEIGHT")
				.compareTo(BigDecimal.ZERO) > 0) {
			return;
		}
		weightField.requestFocusInWindow();
		throw new Exception(MessageFormat.format(DataModel
				.getDefault()
				.getSentence(
						"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
				new Object[] {
						DataModel.getDefault().getCaption("TFB.WEIGHT"),
						BigDecimal.ZERO }));
	}

	/**
	 * Runs one remote state operation (issue, unissue, vote, unvote or abolish) on a worker, over
	 * a single row or over every selected row.
	 */
	private void runAction(final Action action) {
		// The selection is read once, when the action starts. The worker and the hook both use
		// this snapshot, so later selection changes do not affect this run.
		final int[] rows = listTable.getSelectedRows();
		// Internal row ids are recorded rather than view positions, because the hook that applies
		// results runs later and the view order may differ by then.
		final long masterRowBefore = masterDataSet.getInternalRow();
		// masterRows is null for a single selection; that null is what makes both the worker and
		// the hook take the single-row path.
		final long[] masterRows = rows.length > 1 ? new long[rows.length]
				: null;
		// For one row, the worker returns a single record set. For several rows, it returns an
		// Object[] with one record set per row, and the hook below must unpack the same shape.
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";
				// The remote method name is picked from the action's class, and every candidate
				// must accept (Object key, VariantHolder result, VariantHolder message).
				if ((action instanceof IssueAction)) {
					methodName = "issue";
				} else if ((action instanceof UnissueAction)) {
					methodName = "unissue";
				} else if ((action instanceof VoteAction)) {
					methodName = "vote";
				} else if ((action instanceof UnvoteAction)) {
					methodName = "unvote";
				} else if ((action instanceof AbolishAction)) {
					methodName = "abolish";
				}
				// If the action is of any other class, methodName stays empty and getMethod throws
				// NoSuchMethodException.
				Method method = SalesFairBallot.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder resultHolder = new VariantHolder();
				VariantHolder messageHolder = new VariantHolder();

				// One stub serves every row of this run.
				SalesFairBallot salesFairBallot = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SalesFairBallot.class);

				if (masterRows != null) {
					boolean masterLoadingBefore = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					// result has one slot per selected row, filled in selection order.
					Object[] result = new Object[masterRows.length];

					try {
						for (int i = 0; i < masterRows.length; i++) {
							// rows[i] is a view position; goToRow makes it current so that
							// buildKey() below reads that row's key.
							masterDataSet.goToRow(rows[i]);

							// masterRows is filled here, inside work, with each row's internal id.
							// The hook relies on these ids to return each server result to the row
							// that produced it.
							masterRows[i] = masterDataSet.getInternalRow();

							// A fresh result holder is used for each call so that one row's result
							// cannot carry over into the next.
							resultHolder.value = new TransientRecordSet();

							// A false return stops the loop at that row with the server message,
							// and no results from the whole batch are loaded, even for rows
							// already processed on the server.
							if (!((Boolean) method.invoke(salesFairBallot,
									new Object[] { buildKey(), resultHolder,
											messageHolder })).booleanValue()) {
								throw new RemoteException(
										(String) messageHolder.value);
							}

							result[i] = resultHolder.value;
						}
					} finally {
						// The cursor goes back to the row that was current when the action
						// started, found by its internal id rather than by position.
						masterDataSet.goToInternalRow(masterRowBefore);

						masterLoading = masterLoadingBefore;
						masterDataSet.enableDataSetEvents(true);
					}
					return result;
				}
				// Single-row path: buildKey reads the key of the current row, which is the one
				// selected when the action ran.
				resultHolder.value = new TransientRecordSet();
				if (!((Boolean) method.invoke(salesFairBallot, new Object[] {
						buildKey(), resultHolder, messageHolder }))
						.booleanValue()) {
					// The server's message becomes the text of the RemoteException.
					throw new RemoteException((String) messageHolder.value);
				}
				return resultHolder.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself first so it runs once only and a later worker job does
				// not reuse it.
				worker.setHook(null);

				if (masterRows != null) {
					boolean masterLoadingBefore = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < masterRows.length; i++) {
							// goToInternalRow finds each row by the id recorded in work, so
							// loadEntity writes the server result into the row that produced it.
							masterDataSet.goToInternalRow(masterRows[i]);
							// result holds one record set per selected row, in the same order as
							// masterRows.
							loadEntity((RecordSet) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(masterRowBefore);
						masterLoading = masterLoadingBefore;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet) result);
				}
				// showStatus refreshes the action states after the new flags from the server are
				// loaded.
				showStatus();
			}
		});
		// The worker and its hook are both set before start(), so the hook is in place for this
		// job.
		worker.start();
	}

	/**
	 * The argument is not used; this only shows the frame.
	 */
	public void vote(String tft) {
		show(null, true);
	}

	/**
	 * An empty search box yields a null key rather than "".
	 */
	protected Object buildSearchKey() {
		if (searchField.getText().length() > 0) {
			return searchField.getText();
		}
		return null;
	}

	/**
	 * The only state action that asks for confirmation first; the other state actions call
	 * runAction directly.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The call passes option type 0 (yes/no) and message type 3 (question); anything but
			// answer 0 (yes) cancels the abolish.
			if (JOptionPane.showConfirmDialog(
					SalesFairBallotFrame.this,
					MessageFormat.format(DataModel
							.getDefault()
							.getSentence(
									"MSG_ABOLISH_OBJECT_PROMPT"),
							new Object[] { DataModel.getDefault().getCaption(
									"TFB") }), getTitle(), 0, 3) != 0) {
				return;
			}
			runAction(abolishAction);
		}
	}

	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(DataModel.getDefault().getCaption("TFB_DTL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The detail frame is registered in childFrames so that closing this frame also closes
			// it.
			SalesFairBallotDetailFrame oSalesFairBallotDetailFrame = new SalesFairBallotDetailFrame();
			oSalesFairBallotDetailFrame.bindParent(childFrames, masterDataSet);
		}
	}

	private class IssueAction extends AbstractAction {
		IssueAction() {
			super(DataModel.getDefault().getCaption("ISSUE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(issueAction);
		}
	}

	/**
	 * Builds the master columns, lays out the master form, footer and search bar, and adds the
	 * actions to extOpMenu. masterDataSet gets its columns and is opened before any field is bound
	 * to it.
	 */
	private void buildComponents() throws Exception {
		// codeDataSet is created before the pick-list columns that name it as their lookup source.
		codeDataSet = new StorageDataSet();

		Column column_1 = new Column();
		column_1.setModel("TFB.TFB_NUM");

		Column column_2 = new Column();
		// TFR_NUM gets two listeners: the change listener validates the number and copies fair
		// data, and the custom edit listener opens the fair picker.
		column_2.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
		column_2.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
		column_2.setModel("TFB.TFR_NUM");

		Column column_3 = new Column();
		column_3.setModel("TFR.TFR_NAME");

		Column column_4 = new Column();
		column_4.setModel("TFR.UNIT_HIER_ID");

		Column column_5 = new Column();
		column_5.setModel("TFR.WGT_ENABLED");

		Column column_6 = new Column();
		// Raw flag columns are hidden; the matching *_DESC pick-list columns that follow show
		// their code descriptions.
		column_6.setVisible(0);
		column_6.setModel("TFR.MULTI_COLOR");

		Column column_7 = new Column();
		// The description is resolved by matching this row's MULTI_COLOR value to CODE in
		// codeDataSet, which prepared() fills from the BOOLEAN code set.
		column_7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_COLOR" },
				"DESCRIPTION", true));
		column_7.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		Column column_8 = new Column();
		column_8.setVisible(0);
		column_8.setModel("TFR.MULTI_EDITION");

		Column column_9 = new Column();
		column_9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_EDITION" },
				"DESCRIPTION", true));
		column_9.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

		Column column_10 = new Column();
		column_10.setVisible(0);
		column_10.setModel("TFR.MULTI_SPEC");

		Column column_11 = new Column();
		column_11.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_SPEC" },
				"DESCRIPTION", true));
		column_11.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column column_12 = new Column();
		column_12.setVisible(0);
		column_12.setModel("TFR.RVT_ENABLED");

		Column column_13 = new Column();
		column_13.setVisible(0);
		column_13.setModel("TFB.ISSUED");

		Column column_14 = new Column();
		column_14.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ISSUED" },
				"DESCRIPTION", true));
		column_14.setModel("SYS_CODE_DESC.ISSUED_DESC");

		Column column_15 = new Column();
		column_15.setVisible(0);
		column_15.setModel("TFB.VOTED");

		Column column_16 = new Column();
		column_16.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "VOTED" },
				"DESCRIPTION", true));
		column_16.setModel("SYS_CODE_DESC.VOTED_DESC");

		Column column_17 = new Column();
		column_17.setModel("TFB.GNT_QTY");

		Column column_18 = new Column();
		column_18.setModel("TFB.VOTED_QTY");

		Column column_19 = new Column();
		column_19.setModel("TFB.WEIGHT");

		Column column_20 = new Column();
		column_20.setVisible(0);
		column_20.setModel("TFB.VOTER_ID");

		Column column_21 = new Column();
		// VOTER_NUM follows the same pattern, with its own change and custom edit listeners.
		column_21.addColumnChangeListener(new MasterDataSetVoterNumColumnChangeListener());
		column_21.addColumnCustomEditListener(new MasterDataSetVoterNumColumnCustomEditListener());
		column_21.setModel("VOTER.VOTER_NUM");

		Column column_22 = new Column();
		column_22.setModel("VOTER.VOTER_NAME");

		Column column_23 = new Column();
		column_23.setVisible(0);
		column_23.setModel("TFB.VOTE_UNIT_ID");

		Column column_24 = new Column();
		// VOTE_UNIT_CODE has the same pair. Its change listener fills VOTE_UNIT_ID, which
		// showRowStatus requires before it allows issue.
		column_24.addColumnChangeListener(new MasterDataSetVoteUnitCodeColumnChangeListener());
		column_24.addColumnCustomEditListener(new MasterDataSetVoteUnitCodeColumnCustomEditListener());
		column_24.setModel("VOTE_UNIT.VOTE_UNIT_CODE");

		Column column_25 = new Column();
		column_25.setModel("VOTE_UNIT.VOTE_UNIT_NAME");

		Column column_26 = new Column();
		column_26.setVisible(0);
		column_26.setModel("TFB.OPR_ID");

		Column column_27 = new Column();
		column_27.setModel("OPR.OPR_NUM");

		Column column_28 = new Column();
		column_28.setModel("OPR.OPR_NAME");

		Column column_29 = new Column();
		column_29.setModel("TFB.OP_TIME");

		Column column_30 = new Column();
		column_30.setVisible(0);
		column_30.setModel("TFB.CANCELLED");

		Column column_31 = new Column();
		column_31.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		column_31.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		// This array fixes the master column order, which is not the order of construction, for
		// example TFR_NAME comes after RVT_ENABLED.
		masterDataSet.setColumns(new Column[] { column_1, column_2, column_4,
				column_5, column_6, column_7, column_8, column_9, column_10,
				column_11, column_12, column_3, column_17, column_18,
				column_19, column_20, column_21, column_22, column_23,
				column_24, column_25, column_26, column_13, column_14,
				column_15, column_16, column_27, column_28, column_29,
				column_30, column_31 });

		// The dataset is opened once its columns are set; the text fields below bind to it by
		// column name.
		masterDataSet.open();

		setTitle(DataModel.getDefault().getCaption("TFB"));
		// Search bar grid: column 0 is a 5-pixel margin before the label in column 1 and the field
		// in column 2. Column 3 is at least 5 pixels wide and also holds the search button panel,
		// and row 1 is a 5-pixel gap.
		GridBagLayout layout1 = new GridBagLayout();
		layout1.rowHeights = new int[2];
		layout1.rowHeights[1] = 5;
		layout1.columnWidths = new int[4];
		layout1.columnWidths[0] = 5;
		layout1.columnWidths[3] = 5;
		searchPanel.setLayout(layout1);

		// The upper component of formPane takes all extra space when the frame is resized.
		formPane.setResizeWeight(1.0D);

		formPane.setDividerSize(0);
		// Master form grid: columns 0, 3, 6 and 9 are 5-pixel gutters, so label-field pairs sit in
		// columns 1-2, 4-5 and 7-8. Odd rows 1 to 11 are 5-pixel gaps between the field rows 0, 2,
		// 4, 6, 8 and 10.
		GridBagLayout layout2 = new GridBagLayout();
		layout2.columnWidths = new int[10];
		layout2.columnWidths[0] = 5;
		layout2.columnWidths[3] = 5;
		layout2.columnWidths[6] = 5;
		layout2.columnWidths[9] = 5;
		layout2.rowHeights = new int[12];
		layout2.rowHeights[1] = 5;
		layout2.rowHeights[3] = 5;
		layout2.rowHeights[5] = 5;
		layout2.rowHeights[7] = 5;
		layout2.rowHeights[9] = 5;
		layout2.rowHeights[11] = 5;
		masterPanel.setLayout(layout2);

		// The preferred list size is 10 row heights wide by 15 high; with 16-pixel rows that is
		// 160 by 240 pixels.
		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
						listTable.getRowHeight() * 15));

		tfbNumLabel = new JLabel();
		tfbNumLabel.setText(DataModel.getDefault().getLabel("TFB.TFB_NUM"));
		// In these constraints, anchor 17 is GridBagConstraints.WEST and fill 0 is NONE, so labels
		// keep their size and sit at the left. Fields use anchor 10 (CENTER) with fill 2
		// (HORIZONTAL).
		masterPanel.add(tfbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		tfbNumField = new com.borland.dbswing.JdbTextField();
		tfbNumField.setDataSet(masterDataSet);
		// Starts read-only here; prepareData puts this field in masterComponents with the
		// DOC_NUMBER_EDITABLE result.
		tfbNumField.setEditable(false);
		tfbNumField.setColumnName("TFB_NUM");
		tfbNumField.setColumns(10);
		masterPanel.add(tfbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D,
				0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		tfrNumLabel = new JLabel();
		// Only this label gets the activeCaption color, and TFR_NUM is the one field that
		// validateMaster requires.
		tfrNumLabel.setForeground(SystemColor.activeCaption);
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		masterPanel.add(tfrNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		tfrNumPanel = new JPanel();
		tfrNumPanel.setLayout(new BorderLayout());
		// The panel uses fill 1 (BOTH) and holds the field in its centre with the find button to
		// the east; the vote-unit and voter panels repeat this.
		masterPanel.add(tfrNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D,
				0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new com.borland.dbswing.JdbTextField();
		tfrNumField.setDataSet(masterDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		tfrNumPanel.add(tfrNumField);

		tfrNumButton = new com.borland.dbswing.JdbButton();
		tfrNumButton.setDataSet(masterDataSet);
		tfrNumButton.setColumnName("TFR_NUM");
		tfrNumButton.setMargin(new Insets(0, 0, 0, 0));
		tfrNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		tfrNumPanel.add(tfrNumButton, "East");

		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		masterPanel.add(tfrNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		tfrNameField = new com.borland.dbswing.JdbTextField();
		tfrNameField.setDataSet(masterDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		tfrNameField.setEditable(false);
		// The name field spans four columns, 5 to 8, across the gutter in column 6.
		masterPanel.add(tfrNameField, new GridBagConstraints(5, 2, 4, 1, 1.0D,
				0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		voteUnitCodeLabel = new JLabel();
		voteUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"VOTE_UNIT.VOTE_UNIT_CODE"));
		masterPanel.add(voteUnitCodeLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		voteUnitPanel = new JPanel();
		voteUnitPanel.setLayout(new BorderLayout());
		masterPanel.add(voteUnitPanel, new GridBagConstraints(2, 4, 1, 1, 1.0D,
				0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		voteUnitCodeField = new com.borland.dbswing.JdbTextField();
		voteUnitCodeField.setDataSet(masterDataSet);
		voteUnitCodeField.setColumnName("VOTE_UNIT_CODE");
		voteUnitPanel.add(voteUnitCodeField);

		voteUnitCodeButton = new com.borland.dbswing.JdbButton();
		voteUnitCodeButton.setDataSet(masterDataSet);
		voteUnitCodeButton.setColumnName("VOTE_UNIT_CODE");
		voteUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
		voteUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		voteUnitPanel.add(voteUnitCodeButton, "East");

		voteUnitNameLabel = new JLabel();
		voteUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VOTE_UNIT.VOTE_UNIT_NAME"));
		masterPanel.add(voteUnitNameLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		voteUnitNameField = new com.borland.dbswing.JdbTextField();
		voteUnitNameField.setDataSet(masterDataSet);
		voteUnitNameField.setColumnName("VOTE_UNIT_NAME");
		voteUnitNameField.setEditable(false);
		masterPanel.add(voteUnitNameField, new GridBagConstraints(5, 4, 4, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		voterNumLabel = new JLabel();
		voterNumLabel.setText(DataModel.getDefault().getLabel(
				"VOTER.VOTER_NUM"));
		masterPanel.add(voterNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		voterNumPanel = new JPanel();
		voterNumPanel.setLayout(new BorderLayout());
		masterPanel.add(voterNumPanel, new GridBagConstraints(2, 6, 1, 1, 1.0D,
				0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		voterNumField = new com.borland.dbswing.JdbTextField();
		voterNumField.setDataSet(masterDataSet);
		voterNumField.setColumnName("VOTER_NUM");
		voterNumPanel.add(voterNumField);

		voterNumButton = new com.borland.dbswing.JdbButton();
		voterNumButton.setDataSet(masterDataSet);
		voterNumButton.setColumnName("VOTER_NUM");
		voterNumButton.setMargin(new Insets(0, 0, 0, 0));
		voterNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		voterNumPanel.add(voterNumButton, "East");

		voterNameLabel = new JLabel();
		voterNameLabel.setText(DataModel.getDefault().getLabel(
				"VOTER.VOTER_NAME"));
		masterPanel.add(voterNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		voterNameField = new com.borland.dbswing.JdbTextField();
		voterNameField.setDataSet(masterDataSet);
		voterNameField.setColumnName("VOTER_NAME");
		voterNameField.setEditable(false);
		masterPanel.add(voterNameField, new GridBagConstraints(5, 6, 1, 1, 1.0D,
				0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		weightLabel = new JLabel();
		weightLabel.setText(DataModel.getDefault().getLabel("TFB.WEIGHT"));
		masterPanel.add(weightLabel, new GridBagConstraints(1, 8, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		weightField = new com.borland.dbswing.JdbTextField();
		weightField.setDataSet(masterDataSet);
		weightField.setColumnName("WEIGHT");
		masterPanel.add(weightField, new GridBagConstraints(2, 8, 1, 1, 1.0D,
				0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		issuedLabel = new JLabel();
		issuedLabel.setText(DataModel.getDefault().getLabel("TFB.ISSUED"));
		masterPanel.add(issuedLabel, new GridBagConstraints(4, 8, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		// ISSUED_DESC and VOTED_DESC show the pick-list descriptions rather than the raw flags,
		// which stay in hidden columns.
		issuedField = new com.borland.dbswing.JdbTextField();
		issuedField.setDataSet(masterDataSet);
		issuedField.setColumnName("ISSUED_DESC");
		issuedField.setEditable(false);
		masterPanel.add(issuedField, new GridBagConstraints(5, 8, 1, 1, 1.0D,
				0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		votedLabel = new JLabel();
		votedLabel.setText(DataModel.getDefault().getLabel("TFB.VOTED"));
		masterPanel.add(votedLabel, new GridBagConstraints(7, 8, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		votedField = new com.borland.dbswing.JdbTextField();
		votedField.setDataSet(masterDataSet);
		votedField.setEditable(false);
		votedField.setColumnName("VOTED_DESC");
		masterPanel.add(votedField, new GridBagConstraints(8, 8, 1, 1, 1.0D,
				0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		gntQtyLabel = new JLabel();
		gntQtyLabel.setText(DataModel.getDefault().getLabel("TFB.GNT_QTY"));
		masterPanel.add(gntQtyLabel, new GridBagConstraints(1, 10, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		gntQtyField = new com.borland.dbswing.JdbTextField();
		gntQtyField.setDataSet(masterDataSet);
		gntQtyField.setColumnName("GNT_QTY");
		gntQtyField.setColumns(8);
		masterPanel
				.add(gntQtyField, new GridBagConstraints(2, 10, 1, 1, 1.0D,
						0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		votedQtyLabel = new JLabel();
		votedQtyLabel.setText(DataModel.getDefault().getLabel("TFB.VOTED_QTY"));
		masterPanel.add(votedQtyLabel, new GridBagConstraints(4, 10, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		votedQtyField = new com.borland.dbswing.JdbTextField();
		votedQtyField.setDataSet(masterDataSet);
		votedQtyField.setColumnName("VOTED_QTY");
		votedQtyField.setEditable(false);
		votedQtyField.setColumns(8);
		masterPanel.add(votedQtyField, new GridBagConstraints(5, 10, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("TFB.OP_TIME"));
		masterPanel.add(opTimeLabel, new GridBagConstraints(7, 10, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new com.borland.dbswing.JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		masterPanel.add(opTimeField, new GridBagConstraints(8, 10, 1, 1, 1.0D,
				0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		fillerPanel = new JPanel();
		// The filler spans columns 1 to 8 in row 11 with both weights set to 1, so it takes the
		// spare height and keeps the fields at the top.
		masterPanel.add(fillerPanel, new GridBagConstraints(1, 11, 8, 1, 1.0D,
				1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		filterTfrNumLabel = new JLabel();
		filterTfrNumLabel.setText(DataModel.getDefault().getLabel(
				"TFR.TFR_NUM"));
		filterSimplePanel.add(filterTfrNumLabel, new GridBagConstraints(1, 2,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		// The menu order is issue and unissue, then vote and unvote, then abolish, then detail,
		// with separators between the groups.
		issueMenuItem = new JMenuItem();
		issueMenuItem.setAction(issueAction);
		extOpMenu.add(issueMenuItem);

		unissueMenuItem = new JMenuItem();
		unissueMenuItem.setAction(unissueAction);
		extOpMenu.add(unissueMenuItem);

		extOpMenu.addSeparator();

		voteMenuItem = new JMenuItem();
		voteMenuItem.setAction(voteAction);
		extOpMenu.add(voteMenuItem);

		unvoteMenuItem = new JMenuItem();
		unvoteMenuItem.setAction(unvoteAction);
		extOpMenu.add(unvoteMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		extOpMenu.add(abolishMenuItem);

		extOpMenu.addSeparator();

		detailMenuItem = new JMenuItem();
		detailMenuItem.setText(DataModel.getDefault().getCaption("TFB_DTL"));

		// setAction takes the item text from the action's name, which DetailAction sets to the
		// same TFB_DTL caption.
		detailMenuItem.setAction(detailAction);
		extOpMenu.add(detailMenuItem);

		footerWestPanel = new JPanel();
		formFooterPanel.add(footerWestPanel, "West");

		cancelLabel = new JLabel();
		cancelLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(cancelLabel);
		cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		footerEastPanel = new JPanel();
		// Footer grid: 5-pixel columns 0, 3 and 5 and rows 0 and 2 frame the operator label
		// (column 1), number (column 2) and name (column 4).
		GridBagLayout layout5 = new GridBagLayout();
		layout5.columnWidths = new int[6];
		layout5.columnWidths[0] = 5;
		layout5.columnWidths[3] = 5;
		layout5.columnWidths[5] = 5;
		layout5.rowHeights = new int[3];
		layout5.rowHeights[0] = 5;
		layout5.rowHeights[2] = 5;
		footerEastPanel.setLayout(layout5);
		formFooterPanel.add(footerEastPanel, "East");

		oprLabel = new JLabel();
		footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D,
				0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprCodeLabel = new com.borland.dbswing.JdbLabel();
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprCodeLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new com.borland.dbswing.JdbLabel();
		footerEastPanel.add(oprNameLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		searchTfbNumLabel = new JLabel();
		searchTfbNumLabel.setText(DataModel.getDefault().getLabel(
				"TFB.TFB_NUM"));
		searchPanel.add(searchTfbNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		// A plain text field whose document prepared() replaces to match TFB_NUM; buildSearchKey
		// reads its text.
		searchField = new javax.swing.JTextField();
		searchField.setColumns(10);
		searchPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.0D,
				0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		searchButtonPanel = new JPanel();
		searchButtonPanel.setLayout(new BorderLayout());
		// weightx 1 lets this panel take the leftover width of the search bar.
		searchPanel.add(searchButtonPanel, new GridBagConstraints(3, 0, 1, 1,
				1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Binds one picker to the TFR_NUM, VOTER_NUM, OPR_NUM and VOTE_UNIT_CODE condition items. Each
	 * branch opens a selection dialog and turns the picked records into one code or an array of
	 * codes.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "TFR_NUM",
				"VOTER_NUM", "OPR_NUM", "VOTE_UNIT_CODE" },
				new com.jalratro.econnect.condutil.ConditionValuePickable() {
					public boolean pick(
							com.jalratro.econnect.condutil.ConditionItem item,
							VariantHolder<Object> itemValue) {
						Object itemValueObject = null;
						String itemName = item.name;

						// OWNER_ID comes from the session environment and scopes the personnel and
						// unit dialogs.
						BigDecimal OWNER_ID = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");
						RecordSet recordSet;
						if (itemName.equals("TFR_NUM")) {
							// The fair filter (CLOSED = F and CHECKED = T) is built once and
							// shared with the TFR_NUM custom editor.
							if (conditionTree == null) {
								conditionTree = new ConditionTree();

								conditionTree.setRoot(new ConditionJointNode(
										"AND"));

								ConditionLeafNode leafNode1 = new ConditionLeafNode(
										"CLOSED", 22, "=");
								leafNode1.setString("F");
								conditionTree.addChildLast(conditionTree.getRoot(),
										leafNode1);

								ConditionLeafNode leafNode2 = new ConditionLeafNode(
										"CHECKED", 22, "=");
								leafNode2.setString("T");
								conditionTree.addChildLast(conditionTree.getRoot(),
										leafNode2);
							}

							// A null record set from the picker leaves itemValueObject null, so
							// pick returns false.
							if ((recordSet = new SalesFairFrame().select(
									SalesFairBallotFrame.this, conditionTree, true,
									true)) != null) {
								int recordCount = recordSet.recordCount();

								// When several records are picked, the condition value is an array
								// of codes; when exactly one is picked, it is a plain string.
								if (recordCount > 1) {
									String[] codes = new String[recordCount];

									// For three picked fairs, codes becomes a String[3] of their
									// TFR_NUM values in record order.
									for (int i = 0; i < recordCount; i++) {
										Record selectedRecord = recordSet.getRecord(i);
										codes[i] = selectedRecord.getField("TFR_NUM")
												.getString();
									}

									itemValueObject = codes;
								} else {
									Record selectedRecord = recordSet.getRecord(0);
									itemValueObject = selectedRecord.getField(
											"TFR_NUM").getString();
								}
							}
						}
						else if ((itemName.equals("VOTER_NUM")) || (itemName.equals("OPR_NUM")))
						{
							// Both voter and operator conditions pick personnel of type US and use
							// PRSNL_CODE.
							if ((recordSet = SysOwnerPersonnelSelectDialog.select(
									SalesFairBallotFrame.this, OWNER_ID, "US", null,
									true, true)) != null) {
								int recordCount = recordSet.recordCount();

								if (recordCount > 1) {
									String[] codes = new String[recordCount];

									for (int i = 0; i < recordCount; i++) {
										Record selectedRecord = recordSet.getRecord(i);
										// The filter takes PRSNL_CODE, whereas the voter column
										// editor writes PRSNL_NUM into the row.
										codes[i] = selectedRecord.getField("PRSNL_CODE")
												.getString();
									}

									itemValueObject = codes;
								} else {
									Record selectedRecord = recordSet.getRecord(0);
									itemValueObject = selectedRecord.getField(
											"PRSNL_CODE").getString();
								}
							}
						}
						else if ((itemName.equals("VOTE_UNIT_CODE")) && ((recordSet = SysOwnerUnitSelectDialog.select(

								SalesFairBallotFrame.this, OWNER_ID, null, null,
								true, true)) != null)) {
							// The unit dialog opens only for VOTE_UNIT_CODE, because the && in the
							// condition stops before the select call for other names. It passes
							// null as the unit type where the column editor passes VE.
							int recordCount = recordSet.recordCount();

							if (recordCount > 1) {
								String[] codes = new String[recordCount];

								for (int i = 0; i < recordCount; i++) {
									Record selectedRecord = recordSet.getRecord(i);
									codes[i] = selectedRecord.getField(
											"UNIT_CODE").getString();
								}

								itemValueObject = codes;
							} else {
								Record selectedRecord = recordSet.getRecord(0);
								itemValueObject = selectedRecord.getField(
										"UNIT_CODE").getString();
							}
						}

						// Returning false means nothing was picked, and the condition item keeps
						// its previous value.
						if (itemValueObject != null) {
							itemValue.value = itemValueObject;
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * Checks a typed fair number against the server and copies fair attributes into the ballot
	 * row.
	 */
	private class MasterDataSetTfrNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs when a new TFR_NUM is entered. Blank input clears the fair-derived fields.
		 * Otherwise, the number is resolved to a fair record, its attributes are copied into the
		 * row, and the weight and vote unit are reset.
		 */
		public void validate(DataSet dataSet, Column column,
				com.borland.dx.dataset.Variant newValue) throws Exception {
			// A blank number clears every field derived from the fair, including the vote unit
			// chosen under it.
			String tfrNum = newValue.getString().trim();

			if (tfrNum.length() == 0) {
				dataSet.setAssignedNull("TFR_NAME");
				dataSet.setAssignedNull("UNIT_HIER_ID");
				dataSet.setAssignedNull("WGT_ENABLED");
				dataSet.setAssignedNull("MULTI_COLOR");
				dataSet.setAssignedNull("MULTI_SPEC");
				dataSet.setAssignedNull("MULTI_EDITION");
				dataSet.setAssignedNull("VOTE_UNIT_CODE");
			} else {
				// fairRecord may already hold the fair picked in the custom editor; the remote
				// lookup runs only when it is missing or is for another number.
				if ((fairRecord == null)
						|| (!fairRecord.getField("TFR_NUM")
								.getString().equals(tfrNum))) {
					// A new stub is made for each lookup. get either fills resultHolder with the
					// fair's record set or returns false, and the false case is turned into an
					// exception with the server message.
					SalesFair salesFair = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);

					VariantHolder resultHolder = new VariantHolder();
					resultHolder.value = new TransientRecordSet();
					String key = tfrNum;
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!salesFair.get(key, resultHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						// Only the first record of the result is used.
						fairRecord = ((RecordSet) resultHolder.value).getRecord(0);
						// Only a fair that is not closed and is checked is accepted, the same rule
						// the picker filter applies.
						if ((fairRecord.getField("CLOSED").getString()
								.equals("T")) || 
								(fairRecord.getField("CHECKED")
										.getString().equals("F")))
						{
							throw new Exception(
									MessageFormat.format(DataModel
											.getDefault()
											.getSentence(
													"MSG_DOC_IS_NOT_VALID"),
											new Object[] { DataModel
													.getDefault().getCaption(
															"TFR"),
															newValue.getString() }));
						}
					} catch (Exception e) {
						// Any lookup failure is rethrown bound to the fair number field, so focus
						// returns there.
						throw new DataAwareException(1004, e.getMessage(),
								column, tfrNumField);
					}
				}
				// These copies happen for a picked fair and a looked-up fair alike, and they
				// replace whatever the row held before.
				dataSet.setString("TFR_NAME",
						fairRecord.getField("TFR_NAME").getString());
				dataSet.setString("UNIT_HIER_ID", fairRecord
						.getField("UNIT_HIER_ID").getString());
				dataSet.setString("WGT_ENABLED", fairRecord
						.getField("WGT_ENABLED").getString());
				dataSet.setString("MULTI_COLOR", fairRecord
						.getField("MULTI_COLOR").getString());
				dataSet.setString("MULTI_SPEC", fairRecord
						.getField("MULTI_SPEC").getString());
				dataSet.setString("MULTI_EDITION", fairRecord
						.getField("MULTI_EDITION").getString());
				// This compares the field's string value with "F".
				if (fairRecord.getField("WGT_ENABLED").getString().equals("F")) {
					dataSet.setBigDecimal("WEIGHT",
							BigDecimal.ONE);
					weightField.setEnabled(false);
				} else {
					dataSet.setAssignedNull("WEIGHT");
					weightField.setEnabled(true);
				}

				// Changing the fair always clears the vote unit, since the unit must belong to the
				// fair's hierarchy.
				dataSet.setAssignedNull("VOTE_UNIT_CODE");
				// fairRecord is cleared so that the next validation does its own lookup instead of
				// reusing a stale pick.
				fairRecord = null;
			}
		}
	}

	private class MasterDataSetTfrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
				Column column) {
			// Builds the same filter as prepareConditions if it does not exist yet, so whichever
			// of the two runs first creates the shared tree.
			if (conditionTree == null) {
				conditionTree = new ConditionTree();

				conditionTree
						.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode leafNode1 = new ConditionLeafNode(
						"CLOSED", 22, "=");
				leafNode1.setString("F");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode1);

				ConditionLeafNode leafNode2 = new ConditionLeafNode(
						"CHECKED", 22, "=");
				leafNode2.setString("T");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode2);
			}
			RecordSet recordSet;
			if ((recordSet = new SalesFairFrame().select(SalesFairBallotFrame.this,
					conditionTree, true, true)) != null) {
				// Only the first selected record is used; it is cached so that validate can skip a
				// second server call for the same number.
				fairRecord = recordSet.getRecord(0);
				com.borland.dx.dataset.Variant newValue = new com.borland.dx.dataset.Variant(
						16);

				newValue.setString(fairRecord.getField("TFR_NUM")
						.getString());

				return newValue;
			}
			// When select returns null, fairRecord is left as it was and null is returned.
			return null;
		}
	}

	private class MasterDataSetVoterNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Looks up the voter among personnel of type EM, scoped to the row's vote unit or to the
		 * session owner when no unit code is set, then writes VOTER_ID and VOTER_NAME.
		 */
		public void validate(DataSet dataSet, Column column,
				com.borland.dx.dataset.Variant newValue) {
			// An empty voter number is stored as null and clears the voter id and name.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VOTER_ID");
				dataSet.setAssignedNull("VOTER_NAME");
			} else {
				// The remote lookup is skipped only when the picker has just stored a voter whose
				// PRSNL_NUM equals the new value.
				if ((voterRecord == null)
						|| (!voterRecord.getField("PRSNL_NUM")
								.getString().equals(newValue.getString()))) {
					BigDecimal vuId = masterDataSet
							.getBigDecimal("VOTE_UNIT_ID");

					// Without a vote unit code, voters are looked up under the session OWNER_ID
					// instead of the unit id.
					if (masterDataSet.getString("VOTE_UNIT_CODE")
							.length() == 0) {
						vuId = (BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID");
					}

					VariantHolder resultHolder = new VariantHolder();
					resultHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!SysPersonnelHelper.get(vuId, newValue.toString(),
								"EM", true, SalesFairBallotFrame.this,
								resultHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						voterRecord = ((RecordSet) resultHolder.value)
								.getRecord(0);
						// The entered value is replaced with the canonical PRSNL_NUM returned by
						// the lookup.
						newValue.setString(voterRecord.getField(
								"PRSNL_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(),
								column, voterNumField);
					}
				}
				// PRSNL_ID and FULL_NAME from the looked-up or picked record fill the hidden voter
				// id and the name column.
				dataSet.setBigDecimal("VOTER_ID", voterRecord
						.getField("PRSNL_ID").getNumber());
				dataSet.setString("VOTER_NAME", voterRecord
						.getField("FULL_NAME").getString());
				// The cache is cleared after use, so a later edit always revalidates.
				voterRecord = null;
			}
		}
	}

	private class MasterDataSetVoterNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
				Column column) {
			// Uses the same scope rule as validate: with VOTE_UNIT_CODE empty the search runs
			// under OWNER_ID, otherwise under VOTE_UNIT_ID. The picker and the typed lookup
			// therefore search the same scope.
			BigDecimal vuId = masterDataSet
					.getBigDecimal("VOTE_UNIT_ID");
			if (masterDataSet.getString("VOTE_UNIT_CODE")
					.length() == 0) {
				vuId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
						"OWNER_ID");
			}
			RecordSet recordSet;
			if ((recordSet = SysOwnerPersonnelSelectDialog.select(
					SalesFairBallotFrame.this, vuId, "EM", null, false, true)) != null) {
				// The first picked record is kept in voterRecord; the PRSNL_NUM returned here then
				// matches it in validate.
				voterRecord = recordSet.getRecord(0);
				com.borland.dx.dataset.Variant newValue = new com.borland.dx.dataset.Variant(
						16);

				newValue.setString(voterRecord.getField(
						"PRSNL_NUM").getString());

				return newValue;
			}
			return null;
		}
	}

	private class MasterDataSetVoteUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Resolves a typed unit code either among the owner's VE units or as a VE node of the
		 * fair's unit hierarchy. It then fills VOTE_UNIT_ID and VOTE_UNIT_NAME and resets the
		 * voter.
		 */
		public void validate(DataSet dataSet, Column column,
				com.borland.dx.dataset.Variant newValue) throws Exception {
			// Clearing the unit clears the voter too, because the voter is chosen within the unit.
			if (newValue.getString().trim().length() == 0) {
				dataSet.setAssignedNull("VOTE_UNIT_ID");
				dataSet.setAssignedNull("VOTE_UNIT_NAME");
				dataSet.setAssignedNull("VOTER_ID");
				dataSet.setAssignedNull("VOTER_NUM");
				dataSet.setAssignedNull("VOTER_NAME");
			} else {
				if ((voteUnitRecord == null)
						|| (!voteUnitRecord.getField("UNIT_CODE")
								.getString().equals(newValue.getString()))) {
					// The TFR_NUM listener copied UNIT_HIER_ID from the fair, so the fair chosen
					// decides which lookup runs.
					String unitHierId = masterDataSet
							.getString("UNIT_HIER_ID");

					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");
					// With no hierarchy from the fair, the unit is looked up among the owner's
					// units of type VE; otherwise it is looked up as a node in the fair's
					// hierarchy.
					if (unitHierId.length() == 0) {
						VariantHolder resultHolder = new VariantHolder();
						resultHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();
						try {
							if (!SysUnitHelper.get(ownerId, newValue
									.toString(), "VE", true,
									SalesFairBallotFrame.this, resultHolder,
									messageHolder)) {
								throw new Exception((String) messageHolder.value);
							}
							voteUnitRecord = ((RecordSet) resultHolder.value)
									.getRecord(0);
							// The typed code is replaced with UNIT_NUM from the lookup.
							newValue.setString(voteUnitRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception e) {
							// Any lookup failure, including a false return with its server
							// message, is rethrown as a DataAwareException tied to
							// voteUnitCodeField.
							throw new DataAwareException(1004, e.getMessage(),
									column, voteUnitCodeField);
						}
					} else {
						SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class);

						VariantHolder resultHolder = new VariantHolder();
						resultHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();
						try {
							// On this path the typed value is kept as entered; only the owner-unit
							// path rewrites it to UNIT_NUM.
							if (!sysUnitHierarchy.getNode(unitHierId, ownerId,
									newValue.getString(),
									new String[] { "VE" }, resultHolder,
									messageHolder)) {
								throw new Exception((String) messageHolder.value);
							}
							voteUnitRecord = ((RecordSet) resultHolder.value)
									.getRecord(0);
						} catch (Exception e) {
							throw new DataAwareException(1004, e.getMessage(),
									column, voteUnitCodeField);
						}
					}
				}
				// UNIT_ID feeds VOTE_UNIT_ID, which showRowStatus checks before it enables issue.
				dataSet.setBigDecimal("VOTE_UNIT_ID",
						voteUnitRecord.getField("UNIT_ID")
								.getNumber());
				dataSet.setString("VOTE_UNIT_NAME",
						voteUnitRecord.getField("UNIT_NAME")
								.getString());
				// Any new unit resets the voter, who may not belong to it.
				dataSet.setAssignedNull("VOTER_ID");
				dataSet.setAssignedNull("VOTER_NUM");
				dataSet.setAssignedNull("VOTER_NAME");
				// Clearing the cache makes the next edit look the unit up again.
				voteUnitRecord = null;
			}
		}
	}

	private class MasterDataSetVoteUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
				Column column) {
			RecordSet recordSet = null;

			BigDecimal OWNER_ID = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			String unitHierId = masterDataSet
					.getString("UNIT_HIER_ID");

			// The picker matches validate: an owner-unit list when there is no hierarchy,
			// otherwise hierarchy nodes restricted to VE.
			if (unitHierId.length() == 0) {
				// Both dialogs receive SALES_FAIR_BALLOT_VIEW, the same privilege name that
				// checkPrivileges uses for viewing.
				recordSet = SysOwnerUnitSelectDialog.select(SalesFairBallotFrame.this,
						OWNER_ID, "VE", null, false, true, "SALES_FAIR_BALLOT_VIEW");
			} else {
				recordSet = SysHierarchyUnitSelectDialog.select(SalesFairBallotFrame.this,
						OWNER_ID, unitHierId, new String[] { "VE" }, new String[] { "VE" }, false, "SALES_FAIR_BALLOT_VIEW");
			}

			if (recordSet != null) {
				// The picked UNIT_CODE is returned and the record cached, so validate matches it
				// on UNIT_CODE and skips the lookup.
				voteUnitRecord = recordSet.getRecord(0);
				com.borland.dx.dataset.Variant newValue = new com.borland.dx.dataset.Variant(
						16);
				newValue.setString(voteUnitRecord.getField("UNIT_CODE")
						.getString());
				return newValue;
			}
			return null;
		}
	}

	private class UnissueAction extends AbstractAction {
		UnissueAction() {
			// The caption is REVERSE_ACTION formatted with the ISSUE caption as its argument.
			super(
					MessageFormat.format(DataModel.getDefault().getCaption(
							"REVERSE_ACTION"), new Object[] { DataModel
							.getDefault().getCaption("ISSUE") }), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(unissueAction);
		}
	}

	private class UnvoteAction extends AbstractAction {
		UnvoteAction() {
			// Built the same way, with the VOTE caption as the argument.
			super(
					MessageFormat.format(DataModel.getDefault().getCaption(
							"REVERSE_ACTION"), new Object[] { DataModel
							.getDefault().getCaption("VOTE") }), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(unvoteAction);
		}
	}

	private class VoteAction extends AbstractAction {
		VoteAction() {
			super(DataModel.getDefault().getCaption("VOTE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(voteAction);
		}
	}

	/**
	 * Closes and disposes every child detail frame when this frame closes; failures on a single
	 * child are ignored so that the rest still close.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosing(InternalFrameEvent e) {
			if (childFrames.size() != 0) {
				// The loop closes frames by index. An exception from setClosed, such as a
				// PropertyVetoException, skips that frame's dispose and moves on to the next
				// frame.
				for (int i = 0; i < childFrames.size(); i++) {
					JInternalFrame frame = childFrames.get(i);
					try {
						frame.setClosed(true);
						frame.dispose();
					} catch (Exception e2) {
					}
				}
				return;
			}
		}
	}
}
