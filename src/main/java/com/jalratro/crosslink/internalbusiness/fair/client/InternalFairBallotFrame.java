/*
 * Shows ballot records of the InternalFairBallot entity in a read-only master/detail frame, lets
 * the user vote or reverse a vote on one or several selected rows through remote calls, and opens
 * a detail child frame for the current row. prepareData names the entity and key column and
 * fetches the BOOLEAN code list, which prepared loads into booleanDataSet so every *_DESC
 * pick-list column can turn a stored flag into its description. showRowStatus decides from the
 * ISSUED, VOTED, CANCELLED and VOTE_UNIT_ID values, and the session's OWNER_ID, which ballot
 * actions are enabled. runBallotAction sends the remote call on the shared worker and, in the
 * worker hook, loads each returned record set back into the row it came from. Every pass that
 * moves the master cursor over several rows turns dataset events off, raises masterLoading, and
 * restores the row, events and flag in a finally block.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairBallot;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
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

/**
 * Insert, modify and delete are all switched off, so the only changes this frame causes are the
 * remote vote and unvote calls, whose results are written back with loadEntity.
 */
public class InternalFairBallotFrame extends MasterDetailFrame {
	/**
	 * The three actions are built by field initializers, which run before the constructor body
	 * calls buildComponents, so the menu items created there can bind to them.
	 */
	private VoteAction voteAction = new VoteAction();

	private UnvoteAction unvoteAction = new UnvoteAction();

	private DetailAction detailAction = new DetailAction();

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JPanel spacerPanel;

	private JMenuItem unvoteMenuItem;

	private JMenuItem voteMenuItem;

	private JPanel eastFooterPanel;

	private JPanel westFooterPanel;

	private JLabel oprLabel;

	/**
	 * Local copy of the BOOLEAN code list, filled in prepared(); it is the lookup source of all
	 * five *_DESC pick-list columns, so descriptions stay blank until it is loaded.
	 */
	private StorageDataSet booleanDataSet;

	private JdbTextField tfbNumField;

	private JLabel tfbNumLabel;

	private JdbTextField tfrNumField;

	private JLabel tfrNumLabel;

	private JLabel gntQtyLabel;

	private JdbTextField gntQtyField;

	private JLabel votedQtyLabel;

	private JdbTextField votedQtyField;

	private JLabel tfrNameLabel;

	private JdbTextField tfrNameField;

	private JLabel voterNumLabel;

	private JdbTextField voterNumField;

	private JLabel voteUnitCodeLabel;

	private JdbTextField voteUnitCodeField;

	private JLabel weightLabel;

	private JdbTextField weightField;

	private JLabel issuedLabel;

	private JdbTextField issuedField;

	private JLabel votedLabel;

	private JdbTextField votedField;

	boolean dataLoaded;

	private JLabel searchLabel;

	private JPanel searchButtonPanel;

	private JTextField searchField;

	/**
	 * Handed to every detail frame through bindParent; when this frame closes, each frame in the
	 * list is closed and disposed.
	 */
	private ArrayList<JInternalFrame> childFrames = new ArrayList<JInternalFrame>();

	private JMenuItem detailMenuItem;

	private JLabel voteUnitNameLabel;

	private JdbTextField voteUnitNameField;

	private JLabel voterNameLabel;

	private JdbTextField voterNameField;

	private JdbLabel oprNumLabel;

	private JdbLabel oprNameLabel;

	/**
	 * Red footer label whose visibility showRowStatus sets from the current row's CANCELLED flag.
	 */
	private JLabel cancelledLabel;

	public InternalFairBallotFrame() {
		super();

		// Initial bounds only; pack() below resizes the frame to the preferred sizes of the
		// components built in between.
		setBounds(0, 0, 730, 660);

		// An empty, hidden bottom component leaves only the top of formPane on screen;
		// buildComponents also sets the divider size to 0 and gives all extra space to the top.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// If building the components fails, the error is only printed and the frame is still
		// packed and gets its listener.
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// The listener closes the child detail frames when this frame is closing.
		addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * No detail data sets are linked here; detail rows are shown in the separate
	 * InternalFairBallotDetailFrame opened by DetailAction.
	 */
	@Override
	protected void linkDetailDataSets() {
	}

	@Override
	protected Object prepareData() throws Exception {
		// entityClass and keyColumns are the fields the base frame works with; TFB_NUM is the
		// single key column.
		entityClass = InternalFairBallot.class;
		keyColumns = new String[] { "TFB_NUM" };

		dataLoaded = false;
		// The one-element array comes back to prepared() as its data argument, which reads it as
		// dataSets[0], so the order of this array and that index must match.
		return new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN") };

	}

	@Override
	protected void prepared(Object data) {
		RecordSet[] dataSets = (RecordSet[]) data;
		// Must run before rows are shown, since the *_DESC pick lists look up their descriptions
		// in booleanDataSet.
		DataSetHelper.loadFromRecordSet(booleanDataSet, dataSets[0]);
		// The search field's document takes the character case and precision of the TFB_NUM
		// column, so typed search keys follow that column's rules.
		searchField.setDocument(new DBPlainDocument(masterDataSet.getColumn(
				"TFB_NUM").getCharacterCase(), masterDataSet.getColumn(
				"TFB_NUM").getPrecision()));
		// Hidden until showRowStatus sets it from the current row.
		cancelledLabel.setVisible(false);
	}

	@Override
	protected void prepareConditions() {
		// All four condition items open a selection dialog instead of free typing; OPR_NUM and
		// VOTER_NUM share the same personnel dialog.
		ConditionItemsHelper
				.bindPicker(conditionItems, new String[] { "TFR_NUM",
						"VOTE_UNIT_CODE", "OPR_NUM", "VOTER_NUM" },
						new ConditionValuePickable() {
							@Override
							public boolean pick(ConditionItem conditionItem,
									VariantHolder<Object> value) {
								// picked stays null when the dialog returns null, and then the
								// callback returns false and leaves value unchanged.
								Object picked = null;
								RecordSet recordSet;
								// The filter built here keeps CLOSED equal to F and CHECKED equal
								// to T, joined under an AND root, so only rows meeting both appear
								// in the InternalFairFrame picker.
								if (conditionItem.name.equals("TFR_NUM")) {
									ConditionTree conditionTree = new ConditionTree();
									conditionTree.setRoot(new ConditionJointNode(
											"AND"));
									ConditionLeafNode tfrClosedFilter = new ConditionLeafNode(
											"CLOSED", 22, "=");
									tfrClosedFilter.setString("F");
									conditionTree.addChildLast(
											conditionTree.getRoot(),
											tfrClosedFilter);
									ConditionLeafNode tfrCheckedFilter = new ConditionLeafNode(
											"CHECKED", 22, "=");
									tfrCheckedFilter.setString("T");
									conditionTree.addChildLast(
											conditionTree.getRoot(),
											tfrCheckedFilter);
									if ((recordSet = new InternalFairFrame()
											.select(
													InternalFairBallotFrame.this,
													conditionTree, false)) != null) {
										// With several records the result is a String[] of their
										// keys, for example three picked rows give a String[3];
										// otherwise the key of the first record is used as a
										// single String.
										if (recordSet.recordCount() > 1) {
											picked = new String[recordSet
													.recordCount()];
											for (int i = 0; i < recordSet
													.recordCount(); i++)
												((String[]) picked)[i] = recordSet
														.getRecord(i).getField(
																"TFR_NUM")
														.getString();
										} else
											picked = recordSet.getRecord(0)
													.getField("TFR_NUM")
													.getString();
									}
								} else if (conditionItem.name
										.equals("VOTE_UNIT_CODE")) {
									// The unit dialog is scoped to the session's OWNER_ID, the
									// same value showRowStatus compares VOTE_UNIT_ID against.
									if ((recordSet = SysOwnerUnitSelectDialog
											.select(
													InternalFairBallotFrame.this,
													(BigDecimal) Consumer
															.getDefaultConsumer()
															.getEnv("OWNER_ID"),
													"VE", null, true, true)) != null) {
										if (recordSet.recordCount() > 1) {
											picked = new String[recordSet
													.recordCount()];
											for (int i = 0; i < recordSet
													.recordCount(); i++)
												((String[]) picked)[i] = recordSet
														.getRecord(i).getField(
																"UNIT_CODE")
														.getString();
										} else
											picked = recordSet.getRecord(0)
													.getField("UNIT_CODE")
													.getString();
									}
								} else if (conditionItem.name.equals("OPR_NUM")
										|| conditionItem.name
												.equals("VOTER_NUM")) {
									if ((recordSet = SysOwnerPersonnelSelectDialog
											.select(
													InternalFairBallotFrame.this,
													(BigDecimal) Consumer
															.getDefaultConsumer()
															.getEnv("OWNER_ID"),
													"US", null, true, true)) != null) {
										// Personnel picks store PRSNL_NUM values, whether the item
										// is OPR_NUM or VOTER_NUM.
										if (recordSet.recordCount() > 1) {
											picked = new String[recordSet
													.recordCount()];
											for (int i = 0; i < recordSet
													.recordCount(); i++)
												((String[]) picked)[i] = recordSet
														.getRecord(i)
														.getField("PRSNL_NUM")
														.getString();
										} else
											picked = recordSet.getRecord(0)
													.getField("PRSNL_NUM")
													.getString();
									}
								}
								// The holder is written only when something was picked, and the
								// return value reports that to the binder.
								if (picked != null)
									value.value = picked;
								return picked != null;
							}
						});
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder role = new VariantHolder();
		// Only the view right comes from the privilege check; the other three rights are forced
		// off below whatever the role is.
		canView = SysUserPaHelper.validate(null, "INTERNAL_FAIR_BALLOT_VIEW",
				Global.UNKNOWN_ID, role);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * This method only turns actions off; showRowStatus is where the ballot actions can be turned
	 * back on.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();
		// With no rows and no new row being edited there is no ballot to act on, so both ballot
		// actions are disabled.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			voteAction.setEnabled(false);
			unvoteAction.setEnabled(false);
		}

		if (masterDataSet.isEditing() || masterDataSet.isEmpty())
			detailAction.setEnabled(false);
	}

	@Override
	protected boolean canModifyRow() {
		// Together with canModify and canDelete being false, rows cannot be edited or deleted from
		// this frame.
		return false;
	}

	@Override
	protected boolean canDeleteRow() {
		return false;
	}

	/**
	 * Vote needs the row ISSUED, not VOTED, not CANCELLED, and VOTE_UNIT_ID either null or equal
	 * to OWNER_ID; unvote needs it VOTED, not CANCELLED, and VOTE_UNIT_ID present and equal to
	 * OWNER_ID.
	 */
	@Override
	protected void showRowStatus() {
		super.showRowStatus();

		boolean canVote;
		boolean canUnvote;

		boolean issued = BoolStr.getBoolean(masterDataSet
				.getString("ISSUED"));
		boolean voted = BoolStr.getBoolean(masterDataSet
				.getString("VOTED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");

		// The cancelled label follows only the current row, even when several rows are selected.
		cancelledLabel.setVisible(cancelled);

		// Both start false, so while isModified() is true neither ballot action is enabled.
		canVote = canUnvote = false;

		if (!isModified()) {
			// For a multi-row selection each action stays enabled only if every selected row
			// qualifies; with one voted and one unvoted row selected, the voted row blocks vote
			// and the unvoted row blocks unvote, so both end disabled.
			if (listTable.getSelectedRowCount() > 1) {
				// The cursor is moved with dataset events off and masterLoading raised; the
				// finally block restores the saved row, the events and the previous flag even if a
				// read throws.
				boolean masterLoadingSave = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();

				try {
					// Table selection indexes are passed straight to goToRow, so they are taken as
					// dataset row numbers.
					int[] selectedRows = listTable.getSelectedRows();

					canVote = true;
					canUnvote = true;

					for (int selectedRow : selectedRows) {
						masterDataSet.goToRow(selectedRow);
						boolean rowIssued = BoolStr.getBoolean(masterDataSet
								.getString("ISSUED"));
						boolean rowVoted = BoolStr.getBoolean(masterDataSet
								.getString("VOTED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						// BigDecimal.equals also compares scale, so a VOTE_UNIT_ID of 7 does not
						// match an OWNER_ID of 7.0.
						canVote = canVote
								&& (masterDataSet.isNull("VOTE_UNIT_ID") || masterDataSet
										.getBigDecimal("VOTE_UNIT_ID").equals(ownerId))
								&& rowIssued && !rowVoted && !rowCancelled;
						canUnvote = canUnvote
								&& !masterDataSet.isNull("VOTE_UNIT_ID")
								&& masterDataSet.getBigDecimal("VOTE_UNIT_ID")
										.equals(ownerId) && rowVoted && !rowCancelled;
					}
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = masterLoadingSave;
				}
			} else {
				// Single-row case: the same rules as the loop, applied to the flags already read
				// for the current row.
				canVote = (masterDataSet.isNull("VOTE_UNIT_ID") || masterDataSet
						.getBigDecimal("VOTE_UNIT_ID").equals(ownerId))
						&& issued && !voted && !cancelled;
				canUnvote = !masterDataSet.isNull("VOTE_UNIT_ID")
						&& masterDataSet.getBigDecimal("VOTE_UNIT_ID").equals(
								ownerId) && voted && !cancelled;
			}
		}
		voteAction.setEnabled(canVote);
		unvoteAction.setEnabled(canUnvote);

		// Detail is offered only when a saved row is current, which is the same condition
		// showStatus uses to disable it.
		if (masterDataSet.isEditing() || masterDataSet.isEmpty())
			detailAction.setEnabled(false);
		else
			detailAction.setEnabled(true);
	}

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// No extra filter defaults are set beyond the base frame's.
		super.initializeFilter(filterDataSet);

	}

	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {

		// An empty TFR_NUM raises ColumnRequiredException bound to tfrNumField, so the error
		// points at that field.
		if (row.getString("TFR_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("TFR_NUM"),
					tfrNumField);

	}

	private void runBallotAction(final Action action) {
		// Selection and current internal row are captured on entry, before the worker runs, so
		// later selection changes do not affect this call.
		final int[] selectedRows = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		// internalRows is allocated only for a multi-row selection; null marks the single-row path
		// in both work() and the hook.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				// The action's class picks the remote method name, vote or unvote.
				String action_code = "";

				if (action instanceof VoteAction)
					action_code = "vote";

				else if (action instanceof UnvoteAction)
					action_code = "unvote";

				// Both remote methods are looked up with the same signature of key, output holder
				// and error holder, so one invoke call serves both.
				Method method = InternalFairBallot.class.getMethod(action_code,
						Object.class, VariantHolder.class, VariantHolder.class);
				InternalFairBallot proxy = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(InternalFairBallot.class);
				VariantHolder errorInfo = new VariantHolder();
				VariantHolder ballotRecordSet = new VariantHolder();

				// Multi-row path: each selected row is made current so buildKey() returns its key,
				// and its internal row id is kept so the hook can find the same row again.
				if (internalRows != null) {
					boolean masterLoadingSave = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] ballotRecordSets = new Object[internalRows.length];

					try {
						for (int index = 0; index < internalRows.length; index++) {
							masterDataSet.goToRow(selectedRows[index]);
							internalRows[index] = masterDataSet
									.getInternalRow();
							// Each call gets a fresh TransientRecordSet in the output holder, so
							// no row's result is overwritten by the next call.
							ballotRecordSet.value = new TransientRecordSet();
							// A false result stops the loop at that row and raises the server's
							// error text as a RemoteException; the rows after it are not sent.
							if (!(Boolean) method.invoke(proxy, buildKey(),
									ballotRecordSet, errorInfo))
								throw new RemoteException((String) errorInfo.value);
							ballotRecordSets[index] = ballotRecordSet.value;
						}
						// For n selected rows the worker returns an Object[n] whose index i holds
						// the result for internalRows[i]; the finally block still restores the
						// saved row first.
						return ballotRecordSets;
					} finally {
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = masterLoadingSave;
						masterDataSet.enableDataSetEvents(true);
					}
				}

				// Single-row path: one call with the current row's key, returning its record set
				// directly.
				ballotRecordSet.value = new TransientRecordSet();
				if (!(Boolean) method.invoke(proxy, buildKey(),
						ballotRecordSet, errorInfo))
					throw new RemoteException((String) errorInfo.value);

				return ballotRecordSet.value;
			}
		});
		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object data) {
				// The hook unregisters itself from the shared worker before doing anything else.
				worker.setHook(null);
				// data has the shape work() returned: an Object[] for a multi-row selection, one
				// RecordSet otherwise.
				if (internalRows != null) {
					boolean masterLoadingSave = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int index = 0; index < internalRows.length; index++) {
							// Each result is loaded into the row whose internal id was recorded
							// during the remote call, with events off and masterLoading raised as
							// in work().
							masterDataSet.goToInternalRow(internalRows[index]);
							loadEntity((RecordSet) ((Object[]) data)[index]);
						}
					} finally {
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = masterLoadingSave;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet) data);

				// Refreshes the enabled state after the rows change, for example vote turning off
				// once a row is VOTED.
				showStatus();
			}
		});
		worker.start();
	}

	public void vote(String recordSet) {
		// Displays this frame by calling show(null, true).
		this.show(null, true);
	}

	@Override
	protected Object buildSearchKey() {
		// Empty search text gives null rather than an empty string.
		return searchField.getText().length() > 0 ? (Object) searchField
				.getText() : null;
	}

	/**
	 * Every use opens a new InternalFairBallotDetailFrame bound to masterDataSet and registered in
	 * childFrames.
	 */
	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(DataModel.getDefault().getCaption("TFB_DTL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			new InternalFairBallotDetailFrame().bindParent(childFrames,
					masterDataSet);
		}
	}

	/**
	 * On closing, every detail frame opened from this frame is closed and disposed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			if (childFrames.size() != 0) {
				for (int candidate = 0; candidate < childFrames.size(); candidate++) {
					JInternalFrame frame = childFrames.get(candidate);
					try {
						// setClosed can throw a veto exception; a failing frame is skipped and the
						// loop goes on to the rest.
						frame.setClosed(true);
						frame.dispose();
					} catch (Exception ex) {
						continue;
					}
				}
			}
		}
	}

	/**
	 * The caption is the REVERSE_ACTION caption formatted with the VOTE caption as its argument.
	 */
	private class UnvoteAction extends AbstractAction {
		UnvoteAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"VOTE")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Passes the unvoteAction field, whose type makes runBallotAction call the unvote
			// method.
			runBallotAction(unvoteAction);
		}
	}

	private class VoteAction extends AbstractAction {
		VoteAction() {
			super(DataModel.getDefault().getCaption("VOTE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Passes the voteAction field, whose type makes runBallotAction call the vote method.
			runBallotAction(voteAction);
		}
	}

	private void buildComponents() throws Exception {
		// Created before the pick-list columns below, which all take it as their lookup source.
		booleanDataSet = new StorageDataSet();

		// Each column's model string ties it to a data-model field; columns made invisible with
		// setVisible(0) hold raw values or ids that the screen does not show.
		Column tfbNumColumn = new Column();
		tfbNumColumn.setModel("TFB.TFB_NUM");
		Column tfrNumColumn = new Column();
		tfrNumColumn.setModel("TFB.TFR_NUM");
		Column tfrNameColumn = new Column();
		tfrNameColumn.setModel("TFR.TFR_NAME");

		Column multiColorColumn = new Column();
		multiColorColumn.setVisible(0);
		multiColorColumn.setModel("TFR.MULTI_COLOR");
		// Each flag is paired with a description column: the pick list matches the flag value
		// against booleanDataSet's CODE and shows that row's DESCRIPTION, so an ISSUED code
		// appears in ISSUED_DESC as the text booleanDataSet gives for it.
		Column multiColorDescColumn = new Column();
		multiColorDescColumn
				.setPickList(new PickListDescriptor(booleanDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));
		multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		Column multiEditionColumn = new Column();
		multiEditionColumn.setVisible(0);
		multiEditionColumn.setModel("TFR.MULTI_EDITION");
		Column multiEditionDescColumn = new Column();
		multiEditionDescColumn
				.setPickList(new PickListDescriptor(booleanDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));
		multiEditionDescColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

		Column multiSpecColumn = new Column();
		multiSpecColumn.setVisible(0);
		multiSpecColumn.setModel("TFR.MULTI_SPEC");
		Column multiSpecDescColumn = new Column();
		multiSpecDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
		multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column issuedColumn = new Column();
		issuedColumn.setVisible(0);
		issuedColumn.setModel("TFB.ISSUED");
		Column issuedDescColumn = new Column();
		issuedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ISSUED" }, "DESCRIPTION", true));
		issuedDescColumn.setModel("SYS_CODE_DESC.ISSUED_DESC");
		Column votedColumn = new Column();
		votedColumn.setVisible(0);
		votedColumn.setModel("TFB.VOTED");
		Column votedDescColumn = new Column();
		votedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "VOTED" }, "DESCRIPTION", true));
		votedDescColumn.setModel("SYS_CODE_DESC.VOTED_DESC");

		Column gntQtyColumn = new Column();
		gntQtyColumn.setModel("TFB.GNT_QTY");
		Column votedQtyColumn = new Column();
		votedQtyColumn.setModel("TFB.VOTED_QTY");
		Column weightColumn = new Column();
		weightColumn.setModel("TFB.WEIGHT");
		Column voterIdColumn = new Column();
		voterIdColumn.setVisible(0);
		voterIdColumn.setModel("TFB.VOTER_ID");
		Column voterNumColumn = new Column();
		voterNumColumn.setModel("VOTER.VOTER_NUM");
		Column voterNameColumn = new Column();
		voterNameColumn.setModel("VOTER.VOTER_NAME");
		Column voteUnitIdColumn = new Column();
		voteUnitIdColumn.setVisible(0);
		voteUnitIdColumn.setModel("TFB.VOTE_UNIT_ID");
		Column voteUnitCodeColumn = new Column();
		voteUnitCodeColumn.setModel("VOTE_UNIT.VOTE_UNIT_CODE");
		Column voteUnitNameColumn = new Column();
		voteUnitNameColumn.setModel("VOTE_UNIT.VOTE_UNIT_NAME");
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("TFB.OPR_ID");
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("TFB.OP_TIME");
		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("TFB.CANCELLED");
		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		// The order of this array is the column order of masterDataSet; the dataset is opened only
		// after all columns, pick lists included, are set.
		masterDataSet.setColumns(new Column[] { tfbNumColumn, tfrNumColumn,
				multiColorColumn, multiColorDescColumn, multiEditionColumn,
				multiEditionDescColumn, multiSpecColumn, multiSpecDescColumn,
				tfrNameColumn, gntQtyColumn, votedQtyColumn, weightColumn,
				voterIdColumn, voterNumColumn, voterNameColumn,
				voteUnitIdColumn, voteUnitCodeColumn, voteUnitNameColumn,
				oprIdColumn, issuedColumn, issuedDescColumn, votedColumn,
				votedDescColumn, oprNumColumn, oprNameColumn, opTimeColumn,
				cancelledColumn, cancelledDescColumn });
		masterDataSet.open();

		// Title is the INTERNAL_OBJECT caption formatted with the TFR and VOTE captions joined.
		setTitle(MessageFormat.format(
				DataModel.getDefault().getCaption("INTERNAL_OBJECT"),
				DataModel.getDefault().getCaption("TFR")
						+ DataModel.getDefault().getCaption("VOTE")));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0 and 3 and row 1 are 5-pixel margins around the search row.
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		searchPanel.setLayout(gridBagLayout);

		// The top of formPane takes all extra space, and with a zero divider the hidden bottom
		// part cannot be dragged open.
		formPane.setResizeWeight(1.0);
		formPane.setDividerSize(0);

		GridBagLayout masterPanelGridBagLayout = new GridBagLayout();
		// Even-numbered columns and odd-numbered rows are 5-pixel gaps; labels sit in columns 1, 4
		// and 7 with their fields in 2, 5 and 8, on rows 0 to 10.
		masterPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0,
				5, 0, 0, 5 };
		masterPanelGridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5 };
		masterPanel.setLayout(masterPanelGridBagLayout);

		// Preferred size is counted in table row heights; with 20-pixel rows the pane asks for 200
		// by 300 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
				listTable.getRowHeight() * 15));

		tfbNumLabel = new javax.swing.JLabel();
		tfbNumLabel.setText(DataModel.getDefault().getLabel("TFB.TFB_NUM"));
		masterPanel
				.add(tfbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		tfbNumField = new com.borland.dbswing.JdbTextField();
		tfbNumField.setDataSet(masterDataSet);
		tfbNumField.setColumnName("TFB_NUM");
		// The key is display-only here.
		tfbNumField.setEditable(false);
		tfbNumField.setColumns(10);
		masterPanel.add(tfbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		tfrNumLabel = new javax.swing.JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		masterPanel
				.add(tfrNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new com.borland.dbswing.JdbTextField();
		tfrNumField.setDataSet(masterDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		masterPanel.add(tfrNumField, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		tfrNameLabel = new javax.swing.JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		masterPanel
				.add(tfrNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		tfrNameField = new com.borland.dbswing.JdbTextField();
		tfrNameField.setDataSet(masterDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		tfrNameField.setEditable(false);
		// Spans columns 5 to 8, so the name reaches the panel's right edge.
		masterPanel.add(tfrNameField, new GridBagConstraints(5, 2, 4, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		voterNumLabel = new javax.swing.JLabel();
		voterNumLabel.setText(DataModel.getDefault().getLabel("VOTER.VOTER_NUM"));
		masterPanel.add(voterNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		voterNumField = new com.borland.dbswing.JdbTextField();
		voterNumField.setDataSet(masterDataSet);
		voterNumField.setColumnName("VOTER_NUM");
		masterPanel.add(voterNumField, new GridBagConstraints(2, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		voterNameLabel = new javax.swing.JLabel();
		voterNameLabel.setText(DataModel.getDefault().getLabel("VOTER.VOTER_NAME"));
		masterPanel.add(voterNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		voterNameField = new com.borland.dbswing.JdbTextField();
		voterNameField.setDataSet(masterDataSet);
		voterNameField.setColumnName("VOTER_NAME");
		voterNameField.setEditable(false);
		masterPanel.add(voterNameField, new GridBagConstraints(5, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		voteUnitCodeLabel = new javax.swing.JLabel();
		voteUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"VOTE_UNIT.VOTE_UNIT_CODE"));
		masterPanel.add(voteUnitCodeLabel, new GridBagConstraints(1, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		voteUnitCodeField = new com.borland.dbswing.JdbTextField();
		voteUnitCodeField.setColumns(10);
		voteUnitCodeField.setDataSet(masterDataSet);
		voteUnitCodeField.setColumnName("VOTE_UNIT_CODE");
		voteUnitCodeField.setEditable(false);
		masterPanel.add(voteUnitCodeField, new GridBagConstraints(2, 6, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		voteUnitNameLabel = new javax.swing.JLabel();
		voteUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VOTE_UNIT.VOTE_UNIT_NAME"));
		masterPanel.add(voteUnitNameLabel, new GridBagConstraints(4, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		voteUnitNameField = new com.borland.dbswing.JdbTextField();
		voteUnitNameField.setDataSet(masterDataSet);
		voteUnitNameField.setColumnName("VOTE_UNIT_NAME");
		voteUnitNameField.setEditable(false);
		masterPanel.add(voteUnitNameField, new GridBagConstraints(5, 6, 4, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		weightLabel = new javax.swing.JLabel();
		weightLabel.setText(DataModel.getDefault().getLabel("TFB.WEIGHT"));
		masterPanel
				.add(weightLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		weightField = new com.borland.dbswing.JdbTextField();
		weightField.setDataSet(masterDataSet);
		weightField.setColumnName("WEIGHT");
		masterPanel.add(weightField, new GridBagConstraints(2, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		issuedLabel = new javax.swing.JLabel();
		issuedLabel.setText(DataModel.getDefault().getLabel("TFB.ISSUED"));
		masterPanel
				.add(issuedLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		issuedField = new com.borland.dbswing.JdbTextField();
		issuedField.setDataSet(masterDataSet);
		// Shows ISSUED_DESC, the description looked up from booleanDataSet, rather than the raw
		// ISSUED code.
		issuedField.setColumnName("ISSUED_DESC");
		issuedField.setEditable(false);
		masterPanel.add(issuedField, new GridBagConstraints(5, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		votedLabel = new javax.swing.JLabel();
		votedLabel.setText(DataModel.getDefault().getLabel("TFB.VOTED"));
		masterPanel.add(votedLabel, new GridBagConstraints(7, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		votedField = new com.borland.dbswing.JdbTextField();
		votedField.setDataSet(masterDataSet);
		votedField.setEditable(false);
		// Likewise shows VOTED_DESC rather than the raw VOTED code.
		votedField.setColumnName("VOTED_DESC");
		masterPanel.add(votedField, new GridBagConstraints(8, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		gntQtyLabel = new javax.swing.JLabel();
		gntQtyLabel.setText(DataModel.getDefault().getLabel("TFB.GNT_QTY"));
		masterPanel.add(gntQtyLabel, new GridBagConstraints(1, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		gntQtyField = new com.borland.dbswing.JdbTextField();
		gntQtyField.setDataSet(masterDataSet);
		gntQtyField.setColumnName("GNT_QTY");
		gntQtyField.setEditable(false);
		gntQtyField.setColumns(8);
		masterPanel.add(gntQtyField, new GridBagConstraints(2, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		votedQtyLabel = new javax.swing.JLabel();
		votedQtyLabel.setText(DataModel.getDefault().getLabel("TFB.VOTED_QTY"));
		masterPanel.add(votedQtyLabel, new GridBagConstraints(4, 10, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		votedQtyField = new com.borland.dbswing.JdbTextField();
		votedQtyField.setDataSet(masterDataSet);
		votedQtyField.setColumnName("VOTED_QTY");
		votedQtyField.setEditable(false);
		votedQtyField.setColumns(8);
		masterPanel.add(votedQtyField, new GridBagConstraints(5, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new javax.swing.JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("TFB.OP_TIME"));
		masterPanel.add(opTimeLabel, new GridBagConstraints(7, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new com.borland.dbswing.JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		masterPanel.add(opTimeField, new GridBagConstraints(8, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// Row 11 with vertical weight 1.0 takes the spare height, keeping the fields packed at the
		// top of the panel.
		masterPanel.add(spacerPanel, new GridBagConstraints(1, 11, 8, 1, 1.0,
				1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The menu items take their text and enabled state from the actions, so showStatus and
		// showRowStatus control them through the actions.
		voteMenuItem = new JMenuItem();
		voteMenuItem.setAction(voteAction);
		extOpMenu.add(voteMenuItem);
		unvoteMenuItem = new JMenuItem();
		unvoteMenuItem.setAction(unvoteAction);
		extOpMenu.add(unvoteMenuItem);
		extOpMenu.addSeparator();

		detailMenuItem = new JMenuItem();
		// setAction right after replaces this text with the action's name, which is the same
		// TFB_DTL caption.
		detailMenuItem.setText(DataModel.getDefault().getCaption("TFB_DTL"));
		detailMenuItem.setAction(detailAction);
		extOpMenu.add(detailMenuItem);

		{
			westFooterPanel = new JPanel();
			formFooterPanel.add(westFooterPanel, BorderLayout.WEST);

			{
				// Red so a cancelled ballot stands out; it starts hidden from prepared() on.
				cancelledLabel = new JLabel();
				cancelledLabel.setForeground(SystemColor.RED);
				westFooterPanel.add(cancelledLabel);
				cancelledLabel.setText(DataModel.getDefault().getCaption(
						"CANCEL"));
			}
		}

		// Operator caption, number and name sit in columns 1, 2 and 4, with 5-pixel gaps between
		// and around them.
		eastFooterPanel = new JPanel();
		GridBagLayout eastFooterPanelLayout = new GridBagLayout();
		eastFooterPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		eastFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
		eastFooterPanel.setLayout(eastFooterPanelLayout);
		formFooterPanel.add(eastFooterPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		eastFooterPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		// Both operator labels are bound to masterDataSet, so they follow the current row.
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		eastFooterPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		eastFooterPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		searchLabel = new javax.swing.JLabel();
		searchLabel.setText(DataModel.getDefault().getLabel("TFB.TFB_NUM"));
		searchPanel.add(searchLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Plain text field whose document prepared() later replaces with one matching the TFB_NUM
		// column.
		searchField = new JTextField();
		searchField.setColumns(10);
		searchPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		searchButtonPanel = new JPanel();
		BorderLayout searchButtonPanelLayout = new BorderLayout();
		searchButtonPanel.setLayout(searchButtonPanelLayout);
		// The button panel has the only horizontal weight in the search row and takes the spare
		// width.
		searchPanel.add(searchButtonPanel, new GridBagConstraints(3, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Editing buttons are hidden because this frame never inserts, saves, deletes or cancels
		// edits.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// The toolbar item just after cancelButton and the one just before deleteButton are hidden
		// too; this depends on the order in which the base frame fills mainToolBar.
		mainToolBar.getComponentAtIndex(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);
		mainToolBar.getComponentAtIndex(
				mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(
				false);
	}

}
