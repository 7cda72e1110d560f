/*
 * Lets the user fill in the parameters for a ballot-generation run and sends them to the remote
 * SalesFairBallot service. DataExpress column listeners on TFR_NUM, VOTE_UNIT_CODE and VOTER_NUM
 * look up the typed codes through remote helpers and fill the dependent hidden and read-only
 * columns of the one-row dataSet. The matching custom-edit listeners open selection dialogs and
 * hand the chosen record to the validate step through a shared field, so validation can skip a
 * second lookup. A single VisibleWireWorker runs remote work off the event thread: first, when the
 * frame opens, it loads code lists and checks access; later, on Generate, it runs the generation
 * call.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairBallot;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SalesFairBallotGenerateFrame extends FunctionFrame {
	/**
	 * Worker, hook and actions are built once at field initialisation and reused for every
	 * Generate click; the hook and worker are installed on wireWorker only when a run starts.
	 */
	private SalesFairBallotGenerateFrame.GenerateWorker generateWorker = new SalesFairBallotGenerateFrame.GenerateWorker();

	private SalesFairBallotGenerateFrame.GenerateHook generateHook = new SalesFairBallotGenerateFrame.GenerateHook();

	private SalesFairBallotGenerateFrame.GenerateAction generateAction = new SalesFairBallotGenerateFrame.GenerateAction();

	private SalesFairBallotGenerateFrame.CloseAction closeAction = new SalesFairBallotGenerateFrame.CloseAction();

	private JPanel spacerPanel;

	private JPanel desktopPanel;

	private JButton closeButton;

	private JButton generateButton;

	private JPanel buttonPanel;

	private JPanel southPanel;

	private JdbTextField weightField;

	private JLabel weightLabel;

	private JdbTextField gntQtyField;

	private JLabel gntQtyLabel;

	private JdbTextField tfrNumField;

	private JLabel tfrNumLabel;

	private JPanel infoPanel;

	private JPanel tfrNumPanel;

	private JdbButton tfrNumButton;

	private JLabel voteUnitCodeLabel;

	private JPanel voteUnitCodePanel;

	private JdbTextField voteUnitCodeField;

	private JdbButton voteUnitCodeButton;

	private JLabel voterNumLabel;

	private JPanel voterNumPanel;

	private JdbTextField voterNumField;

	private JdbButton voterNumButton;

	private JLabel issuedLabel;

	private JdbComboBox issuedComboBox;

	/**
	 * Holds the BOOLEAN code rows loaded when the frame opens; every *_DESC pick list reads
	 * CODE/DESCRIPTION pairs from it.
	 */
	private StorageDataSet codeDataSet;

	/**
	 * One-row editing buffer. Its columns feed the bound fields, the generate checks and the
	 * criterion map that GenerateWorker builds.
	 */
	private StorageDataSet dataSet;

	private JLabel copiesLabel;

	private JdbTextField copiesField;

	private JLabel tfrNameLabel;

	private JdbTextField tfrNameField;

	private JLabel voteUnitNameLabel;

	private JdbTextField voteUnitNameField;

	private JLabel voterNameLabel;

	private JdbTextField voterNameField;

	/**
	 * Record chosen in the TFR dialog, kept until the change listener runs so it can reuse it
	 * instead of calling the server again. The listener resets it to null after use.
	 */
	private Record tfrRecord = null;

	/**
	 * Same hand-off as tfrRecord, between the vote-unit dialog and the vote-unit change listener.
	 */
	private Record voteUnitRecord = null;

	/**
	 * Same hand-off as tfrRecord, between the voter dialog and the voter change listener.
	 */
	private Record voterRecord = null;

	/**
	 * Written by validateAccess on the worker thread and read by the startup hook afterwards;
	 * starts as true so nothing is refused until the check has run.
	 */
	private boolean valid = true;

	/**
	 * Shared by the startup load and each Generate run. Each run installs its own worker and
	 * callbacks, and the callbacks remove themselves so one run's hook cannot fire for the next
	 * run.
	 */
	private VisibleWireWorker wireWorker;

	/**
	 * Validates a new TFR_NUM and copies its record's name, hierarchy and weight flag into
	 * dataSet; a blank number clears those columns instead.
	 */
	private class MasterDataSetTfrNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Trimmed, so a number of only spaces counts as blank.
			String tfrNum = newValue.getString().trim();

			// Clearing VOTE_UNIT_CODE here as well drops any vote unit picked under the previous
			// TFR's hierarchy.
			if (tfrNum.length() == 0) {
				dataSet.setAssignedNull("TFR_NAME");
				dataSet.setAssignedNull("UNIT_HIER_ID");
				dataSet.setAssignedNull("WGT_ENABLED");
				dataSet.setAssignedNull("VOTE_UNIT_CODE");
			} else {
				// Fetch from the server only when there is no cached record, or the cached record
				// is for another number (for example, typed text rather than a dialog pick).
				if ((tfrRecord == null)
						|| !tfrRecord.getField("TFR_NUM").getString()
								.equals(tfrNum)) {
					SalesFair salesFair = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder infoHolder = new VariantHolder();

					try {
						// get fills recordSetHolder and returns false on failure, with the reason
						// in infoHolder; that reason becomes the exception message.
						if (!salesFair.get(tfrNum, recordSetHolder, infoHolder))
							throw new Exception((String) infoHolder.value);

						tfrRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						// Rejects a TFR that is closed (CLOSED "T") or not yet checked (CHECKED
						// "F"). These are the same conditions the custom-edit dialog filters on,
						// so a record picked there always passes.
						if (tfrRecord.getField("CLOSED").getString().equals(
								"T")
								|| tfrRecord.getField("CHECKED").getString()
										.equals("F")) {
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
									DataModel.getDefault().getCaption("TFR"),
									newValue.getString()));
						}
					} catch (Exception e) {
						// Lookup failures and the validity rejection are both rethrown as a
						// DataAwareException tied to the column and tfrNumField.
						throw new DataAwareException(1004,
								e.getMessage(), column, tfrNumField);
					}
				}

				dataSet.setString("TFR_NAME", tfrRecord.getField("TFR_NAME")
						.getString());
				dataSet.setString("UNIT_HIER_ID", tfrRecord
						.getField("UNIT_HIER_ID").getString());
				dataSet.setString("WGT_ENABLED", tfrRecord
						.getField("WGT_ENABLED").getString());

				// With weighting off, WEIGHT is fixed at 1 and locked, so the later "greater than
				// zero" check passes without input. With weighting on, WEIGHT is cleared and
				// unlocked, so the user must enter a fresh value.
				if (tfrRecord.getField("WGT_ENABLED").getString().equals("F")) {
					dataSet.setBigDecimal("WEIGHT", BigDecimal.ONE);

					weightField.setEnabled(false);
				} else {
					dataSet.setAssignedNull("WEIGHT");
					weightField.setEnabled(true);
				}

				// The vote-unit lookup depends on UNIT_HIER_ID, which has just changed, so any
				// earlier vote unit is cleared.
				dataSet.setAssignedNull("VOTE_UNIT_CODE");

				// Clears the cache so a later edit to this column triggers a new server lookup.
				tfrRecord = null;
			}
		}
	}

	/**
	 * Opens the sales fair selection frame for the TFR column's find button and returns the chosen
	 * number; the chosen record is also stored in tfrRecord for the change listener.
	 */
	private class MasterDataSetTfrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Builds CLOSED = "F" AND CHECKED = "T" as a condition tree, so the dialog offers only
			// TFRs that validate will accept.
			ConditionTree conditions = new ConditionTree();

			conditions.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode closedCondition = new ConditionLeafNode("CLOSED",
					22, "=");

			closedCondition.setString("F");
			conditions.addChildLast(conditions.getRoot(), closedCondition);

			ConditionLeafNode checkedCondition = new ConditionLeafNode(
					"CHECKED", 22, "=");

			checkedCondition.setString("T");
			conditions.addChildLast(conditions.getRoot(), checkedCondition);

			RecordSet tfrRecordSet = new SalesFairFrame().select(
					SalesFairBallotGenerateFrame.this, conditions, false);

			// A null result means the dialog was cancelled; returning null leaves the column
			// unchanged. Only the first selected record is used.
			if (tfrRecordSet != null) {
				tfrRecord = tfrRecordSet.getRecord(0);

				Variant newValue = new Variant(16);

				newValue.setString(tfrRecord.getField("TFR_NUM").getString());

				return newValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves a typed or picked voter number to a personnel record, then fills VOTER_ID and
	 * VOTER_NAME; a blank value clears all three voter columns.
	 */
	private class MasterDataSetVoterNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VOTER_ID");
				dataSet.setAssignedNull("VOTER_NAME");
			} else {
				// As with the TFR column, the server is consulted only when the cached dialog
				// record is missing or has a different PRSNL_NUM.
				if ((voterRecord == null)
						|| !voterRecord.getField("PRSNL_NUM").getString()
								.equals(newValue.getString())) {
					// The search is limited to the chosen vote unit. When VOTE_UNIT_CODE is blank,
					// the session's OWNER_ID is used as the scope.
					BigDecimal scopeId = SalesFairBallotGenerateFrame.this.dataSet
							.getBigDecimal("VOTE_UNIT_ID");

					if (SalesFairBallotGenerateFrame.this.dataSet.getString(
							"VOTE_UNIT_CODE").length() == 0)
						scopeId = (BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID");

					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder infoHolder = new VariantHolder();

					try {
						if (!SysPersonnelHelper.get(scopeId, newValue
								.toString(), "EM", true,
								SalesFairBallotGenerateFrame.this,
								recordSetHolder, infoHolder))
							throw new Exception((String) infoHolder.value);

						voterRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						// Replaces the typed value with the number stored on the record, so the
						// column holds the record's own PRSNL_NUM.
						newValue.setString(voterRecord.getField("PRSNL_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, voterNumField);
					}
				}

				// Unlike the TFR listener, this branch never rejects a record that was found; it
				// only copies the ID and full name.
				dataSet.setBigDecimal("VOTER_ID", voterRecord
						.getField("PRSNL_ID").getNumber());
				dataSet.setString("VOTER_NAME", voterRecord
						.getField("FULL_NAME").getString());

				voterRecord = null;
			}
		}
	}

	private class MasterDataSetVoterNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Uses the same scope rule as the change listener (vote unit, or OWNER_ID when no unit
		 * code is set), so a person picked here is found again on validation.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal scopeId = SalesFairBallotGenerateFrame.this.dataSet
					.getBigDecimal("VOTE_UNIT_ID");

			if (SalesFairBallotGenerateFrame.this.dataSet.getString(
					"VOTE_UNIT_CODE").length() == 0)
				scopeId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
						"OWNER_ID");

			RecordSet voterRecordSet = SysOwnerPersonnelSelectDialog.select(
					SalesFairBallotGenerateFrame.this, scopeId, "EM", null,
					false, true);

			if (voterRecordSet != null) {
				voterRecord = voterRecordSet.getRecord(0);

				Variant newValue = new Variant(16);

				newValue.setString(voterRecord.getField("PRSNL_NUM")
						.getString());

				return newValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves a vote-unit code and fills VOTE_UNIT_ID and VOTE_UNIT_NAME. Any change, including
	 * clearing the code, also clears the voter columns, because the voter search is scoped by this
	 * unit.
	 */
	private class MasterDataSetVoteUnitCodeColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if (newValue.getString().trim().length() == 0) {
				dataSet.setAssignedNull("VOTE_UNIT_ID");
				dataSet.setAssignedNull("VOTE_UNIT_NAME");
				dataSet.setAssignedNull("VOTER_ID");
				dataSet.setAssignedNull("VOTER_NUM");
				dataSet.setAssignedNull("VOTER_NAME");
			} else {
				// As in the other listeners, the server is called only when the cached dialog
				// record is missing or has a different UNIT_CODE.
				if ((voteUnitRecord == null)
						|| !voteUnitRecord.getField("UNIT_CODE").getString()
								.equals(newValue.getString())) {
					String unitHierId = SalesFairBallotGenerateFrame.this.dataSet
							.getString("UNIT_HIER_ID");
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");

					// Without a hierarchy on the TFR, the unit is looked up among the owner's
					// units. Otherwise it must be a node of that hierarchy (UNIT_HIER_ID, filled
					// by the TFR listener).
					if (unitHierId.length() == 0) {
						VariantHolder recordSetHolder = new VariantHolder();

						recordSetHolder.value = new TransientRecordSet();

						VariantHolder infoHolder = new VariantHolder();

						try {
							if (!SysUnitHelper.get(ownerId,
									newValue.toString(), "VE", true,
									SalesFairBallotGenerateFrame.this,
									recordSetHolder, infoHolder))
								throw new Exception((String) infoHolder.value);

							voteUnitRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);

							// Only on the owner-unit path, the typed value is overwritten with the
							// record's UNIT_NUM field.
							newValue.setString(voteUnitRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception e) {
							throw new DataAwareException(
									1004, e.getMessage(),
									column, voteUnitCodeField);
						}
					} else {
						SysUnitHierarchy sysUnitHierarchy = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class);
						VariantHolder recordSetHolder = new VariantHolder();

						recordSetHolder.value = new TransientRecordSet();

						VariantHolder infoHolder = new VariantHolder();

						try {
							// getNode reports failure through its return value and infoHolder,
							// like the other remote lookups here.
							if (!sysUnitHierarchy.getNode(unitHierId, ownerId,
									newValue.getString(), new String[] { "VE" },
									recordSetHolder, infoHolder))
								throw new Exception((String) infoHolder.value);

							voteUnitRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
						} catch (Exception e) {
							throw new DataAwareException(
									1004, e.getMessage(),
									column, voteUnitCodeField);
						}
					}
				}

				// Both lookup paths end here, reading UNIT_ID and UNIT_NAME from whichever record
				// was found.
				dataSet.setBigDecimal("VOTE_UNIT_ID", voteUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VOTE_UNIT_NAME", voteUnitRecord.getField(
						"UNIT_NAME").getString());
				// Clears the voter even when the unit came from the dialog, because a voter chosen
				// under the old unit may fall outside the new scope.
				dataSet.setAssignedNull("VOTER_ID");
				dataSet.setAssignedNull("VOTER_NUM");
				dataSet.setAssignedNull("VOTER_NAME");

				voteUnitRecord = null;
			}
		}
	}

	/**
	 * Opens a unit selection dialog whose kind follows the same UNIT_HIER_ID rule as the change
	 * listener, and caches the chosen record in voteUnitRecord.
	 */
	private class MasterDataSetVoteUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			String unitHierId = SalesFairBallotGenerateFrame.this.dataSet
					.getString("UNIT_HIER_ID");
			RecordSet voteUnitRecordSet = null;

			// Owner units are listed when the TFR has no hierarchy, hierarchy nodes otherwise.
			// Both dialogs are given the same "SALES_FAIR_BALLOT_VIEW" argument.
			if (unitHierId.length() == 0)
				voteUnitRecordSet = SysOwnerUnitSelectDialog.select(
						SalesFairBallotGenerateFrame.this, ownerId, "VE", null,
						false, true, "SALES_FAIR_BALLOT_VIEW");
			else
				voteUnitRecordSet = SysHierarchyUnitSelectDialog.select(
						SalesFairBallotGenerateFrame.this, ownerId, unitHierId,
						new String[] { "VE" }, new String[] { "VE" }, false,
						"SALES_FAIR_BALLOT_VIEW");

			if (voteUnitRecordSet != null) {
				voteUnitRecord = voteUnitRecordSet.getRecord(0);

				Variant newValue = new Variant(16);

				newValue.setString(voteUnitRecord.getField("UNIT_CODE")
						.getString());

				return newValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Disposes the frame directly, without the interrupt that the frame-closing handler performs.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	/**
	 * Checks the inputs in a fixed order, focusing the first field that fails and throwing before
	 * any server call. If all checks pass, it starts GenerateWorker on the shared wireWorker.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// getString returns "" here rather than null when no number is set, so the blank test
			// is a length check.
			if (dataSet.getString("TFR_NUM").length() == 0) {
				tfrNumField.requestFocusInWindow();
				throw new ColumnRequiredException(
						dataSet.getColumn("TFR_NUM"), tfrNumField);
			}

			if (dataSet.isNull("GNT_QTY")) {
				gntQtyField.requestFocusInWindow();
				throw new ColumnRequiredException(
						dataSet.getColumn("GNT_QTY"), gntQtyField);
			}

			// Zero and negatives are rejected: GNT_QTY 0 fails, 1 passes.
			if (dataSet.getBigDecimal("GNT_QTY").compareTo(BigDecimal.ZERO) <= 0) {
				gntQtyField.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						DataModel.getDefault().getCaption("TFB.GNT_QTY"),
						BigDecimal.ZERO));
			}

			// WEIGHT is required only when the TFR enables weighting. Otherwise the TFR listener
			// has already stored 1.
			if (BoolStr
					.getBoolean(dataSet.getString("WGT_ENABLED"))
					&& dataSet.isNull("WEIGHT")) {
				weightField.requestFocusInWindow();
				throw new ColumnRequiredException(
						dataSet.getColumn("WEIGHT"), weightField);
			}

			// Runs whatever the weight flag says, so a weight of 0 is always refused.
			if (dataSet.getBigDecimal("WEIGHT").compareTo(BigDecimal.ZERO) <= 0) {
				weightField.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						DataModel.getDefault().getCaption("TFB.WEIGHT"),
						BigDecimal.ZERO));
			}

			// ISSUED is filled through the ISSUED_DESC combo box, whose pick list writes the code
			// into this hidden column.
			if (dataSet.isNull("ISSUED")) {
				issuedComboBox.requestFocusInWindow();
				throw new ColumnRequiredException(
						dataSet.getColumn("ISSUED"), issuedComboBox);
			}

			// When ISSUED reads as true, a resolved vote unit is required. The error points at
			// VOTE_UNIT_CODE because that is the column the user edits; VOTE_UNIT_ID is hidden.
			if (BoolStr.getBoolean(dataSet.getString("ISSUED"))
					&& dataSet.isNull("VOTE_UNIT_ID")) {
				voteUnitCodeField.requestFocusInWindow();
				throw new ColumnRequiredException(dataSet
						.getColumn("VOTE_UNIT_CODE"), voteUnitCodeField);
			}

			if (dataSet.isNull("COPIES")) {
				copiesField.requestFocusInWindow();
				throw new ColumnRequiredException(
						dataSet.getColumn("COPIES"), copiesField);
			}

			// COPIES must be at least 1; for example, 0 is refused with the "greater than zero"
			// message.
			if (dataSet.getBigDecimal("COPIES").compareTo(BigDecimal.ZERO) <= 0) {
				copiesField.requestFocusInWindow();
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						DataModel.getDefault().getCaption("COPIES"),
						BigDecimal.ZERO));
			}

			// Only the worker and hook are set; the corrector and resumer were removed by the
			// startup callbacks, so none is installed for this run.
			wireWorker.setWorker(generateWorker);
			wireWorker.setHook(generateHook);
			wireWorker.start();
		}
	}

	/**
	 * Runs after a successful generate. It removes itself, reports completion and empties dataSet
	 * so the next run starts from a blank form.
	 */
	private class GenerateHook implements WireWorker.Hook {
		public void hook(Object result) {
			wireWorker.setHook(null);
			JOptionPane.showMessageDialog(SalesFairBallotGenerateFrame.this,
					DataModel.getDefault().getSentence("MSG_DONE"),
					getTitle(), JOptionPane.INFORMATION_MESSAGE);
			dataSet.empty();
		}
	}

	/**
	 * Sends the buffered inputs to SalesFairBallot.generate as one map, and returns null because
	 * the hook needs no result.
	 */
	private class GenerateWorker implements WireWorker.Worker {
		public Object work() throws Throwable {
			SalesFairBallot sfBallot = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SalesFairBallot.class);
			HashMap criterion = new HashMap();

			criterion.put("TFR_NUM", dataSet.getString("TFR_NUM"));
			criterion.put("GNT_QTY", dataSet.getBigDecimal("GNT_QTY"));
			criterion.put("WEIGHT", dataSet.getBigDecimal("WEIGHT"));
			// Unset optional IDs are sent as explicit nulls rather than as a zero or default
			// value.
			criterion.put("VOTE_UNIT_ID", dataSet.isNull("VOTE_UNIT_ID") ? null
					: dataSet.getBigDecimal("VOTE_UNIT_ID"));
			criterion.put("VOTER_ID", dataSet.isNull("VOTER_ID") ? null
					: dataSet.getBigDecimal("VOTER_ID"));
			criterion.put("ISSUED", dataSet.getString("ISSUED"));
			// intValue drops any fraction, so for example 3.7 would be sent as 3.
			criterion.put("COPIES", dataSet.getBigDecimal("COPIES").intValue());

			VariantHolder recordSetHolder = new VariantHolder();

			recordSetHolder.value = new TransientRecordSet();

			VariantHolder infoHolder = new VariantHolder();

			// A false return becomes a RemoteException carrying the server's message, which ends
			// the run on its failure path.
			if (!sfBallot.generate(criterion, infoHolder))
				throw new RemoteException((String) infoHolder.value);

			return null;
		}
	}

	/**
	 * Builds the UI, then attaches the shared wireWorker to desktopPanel together with infoPanel
	 * and buttonPanel. The startup load is not run until the frame is first opened.
	 */
	public SalesFairBallotGenerateFrame() {
		this.setBounds(0, 0, 500, 500);

		try {
			initComponents();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// pack resizes the frame to its preferred layout size, replacing the bounds set above.
		pack();

		wireWorker = new VisibleWireWorker();
		wireWorker.attachDesktop(getTitle(),
				3, desktopPanel,
				new Component[] { infoPanel, buttonPanel });
		// On open, runs one background pass that loads the BOOLEAN codes and checks the user's
		// access. If access is refused, the load fails or the run is corrected or resumed, event
		// 25550 is fired on the frame.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent e) {
				// Every callback first removes the hook, corrector and resumer, so none of them
				// stays in place for the later Generate runs.
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						boolean success = true;

						try {
							// Loads the worker's result into codeDataSet. An exception here is
							// shown to the user and counted as a failure.
							applyCodeRecords(result);
						} catch (Exception e) {
							success = false;
							JOptionPane.showMessageDialog(
									SalesFairBallotGenerateFrame.this,
									ExceptionFormat.format(e), getTitle(),
									0);
						}

						// valid was written by validateAccess during the same run, so it is
						// current by the time the hook runs.
						if (!valid || !success)
							fireInternalFrameEvent(25550);
					}
				});
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(25550);
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(25550);
					}
				});
				// Both steps run off the event thread. The code rows are fetched first, then
				// access is checked; the check's result is kept in valid, not returned.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = fetchCodeRecords();

						validateAccess();

						return result;
					}
				});
				wireWorker.start();
			}

			// With DO_NOTHING_ON_CLOSE set, this listener is what closes the frame: it interrupts
			// any running remote work, then disposes.
			public void internalFrameClosing(InternalFrameEvent e) {
				wireWorker.interrupt();
				dispose();
			}
		});
	}

	/**
	 * Defines the dataSet columns with their listeners and pick lists, then lays out the form in a
	 * grid above a south area that holds the buttons and the wire-worker panel.
	 */
	private void initComponents() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"GENERATOR_OF"), DataModel.getDefault().getCaption("TFB")));
		// Closing is left to the internalFrameClosing handler, so background work can be
		// interrupted first.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		codeDataSet = new StorageDataSet();
		dataSet = new StorageDataSet();

		Column tfbNumColumn;

		tfbNumColumn = new Column();
		tfbNumColumn.setModel("TFB.TFB_NUM");

		// The TFR, vote-unit and voter columns each get a change listener for validation and a
		// custom-edit listener for the dialogs opened by the find buttons bound to them.
		Column tfrNumColumn = new Column();

		tfrNumColumn
				.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
		tfrNumColumn
				.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
		tfrNumColumn.setModel("TFB.TFR_NUM");

		Column tfrNameColumn = new Column();

		tfrNameColumn.setModel("TFR.TFR_NAME");

		Column unitHierIdColumn = new Column();

		unitHierIdColumn.setModel("TFR.UNIT_HIER_ID");

		Column wgtEnabledColumn = new Column();

		wgtEnabledColumn.setModel("TFR.WGT_ENABLED");

		Column multiColorColumn = new Column();

		multiColorColumn.setVisible(0);
		multiColorColumn.setModel("TFR.MULTI_COLOR");

		Column multiColorDescColumn = new Column();

		// Each *_DESC column is a lookup into codeDataSet: the DESCRIPTION shown is matched by
		// CODE, and the code goes into the named hidden column. All of them use the BOOLEAN code
		// rows.
		multiColorDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));
		multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		Column multiSpecColumn = new Column();

		multiSpecColumn.setVisible(0);
		multiSpecColumn.setModel("TFR.MULTI_SPEC");

		Column multiSpecDescColumn = new Column();

		multiSpecDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
		multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column issuedColumn = new Column();

		issuedColumn.setVisible(0);
		issuedColumn.setModel("TFB.ISSUED");

		Column issuedDescColumn = new Column();

		issuedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ISSUED" }, "DESCRIPTION", true));
		issuedDescColumn.setModel("SYS_CODE_DESC.ISSUED_DESC");

		Column votedColumn = new Column();

		votedColumn.setVisible(0);
		votedColumn.setModel("TFB.VOTED");

		Column votedDescColumn = new Column();

		votedDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "VOTED" }, "DESCRIPTION", true));
		votedDescColumn.setModel("SYS_CODE_DESC.VOTED_DESC");

		Column gntQtyColumn = new Column();

		gntQtyColumn.setModel("TFB.GNT_QTY");

		Column weightColumn = new Column();

		weightColumn.setModel("TFB.WEIGHT");

		Column voterIdColumn = new Column();

		voterIdColumn.setVisible(0);
		voterIdColumn.setModel("TFB.VOTER_ID");

		Column voterNumColumn = new Column();

		voterNumColumn
				.addColumnChangeListener(new MasterDataSetVoterNumColumnChangeListener());
		voterNumColumn
				.addColumnCustomEditListener(new MasterDataSetVoterNumColumnCustomEditListener());
		voterNumColumn.setModel("VOTER.VOTER_NUM");

		Column voterNameColumn = new Column();

		voterNameColumn.setModel("VOTER.VOTER_NAME");

		Column voteUnitIdColumn = new Column();

		voteUnitIdColumn.setVisible(0);
		voteUnitIdColumn.setModel("TFB.VOTE_UNIT_ID");

		Column voteUnitCodeColumn = new Column();

		voteUnitCodeColumn
				.addColumnChangeListener(new MasterDataSetVoteUnitCodeColumnChangeListener());
		voteUnitCodeColumn
				.addColumnCustomEditListener(new MasterDataSetVoteUnitCodeColumnCustomEditListener());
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

		cancelledDescColumn.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column copiesColumn = new Column();

		// Uses a generic integer model, so the name COPIES and its caption are set explicitly; the
		// generate checks and the worker read the column by that name.
		copiesColumn.setModel("COL_MDL.INT_QTY");
		copiesColumn.setColumnName("COPIES");
		copiesColumn.setCaption(DataModel.getDefault().getCaption("COPIES"));
		dataSet.setColumns(new Column[] { tfbNumColumn, tfrNumColumn,
				tfrNameColumn, unitHierIdColumn, wgtEnabledColumn,
				weightColumn, gntQtyColumn, voterIdColumn, voterNumColumn,
				voterNameColumn, voteUnitIdColumn, voteUnitCodeColumn,
				voteUnitNameColumn, oprIdColumn, issuedColumn,
				issuedDescColumn, votedColumn, votedDescColumn, oprNumColumn,
				oprNameColumn, opTimeColumn, cancelledColumn,
				cancelledDescColumn, copiesColumn });
		// The dataset is opened before the fields below are bound to it by column name.
		dataSet.open();
		infoPanel = new JPanel();
		infoPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("TFB")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout gridBagLayout = new GridBagLayout();

		// Content sits in the odd rows and in columns 1–2 and 4–5. The 5-pixel entries are gaps
		// and margins around them.
		gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		infoPanel.setLayout(gridBagLayout);
		getContentPane().add(infoPanel);
		tfrNumLabel = new JLabel();
		tfrNumLabel.setForeground(SystemColor.activeCaption);
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		infoPanel.add(tfrNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNumPanel = new JPanel();
		tfrNumPanel.setLayout(new BorderLayout());
		infoPanel.add(tfrNumPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNumField = new JdbTextField();
		tfrNumField.setColumns(12);
		tfrNumField.setDataSet(dataSet);
		tfrNumField.setColumnName("TFR_NUM");
		tfrNumPanel.add(tfrNumField);
		tfrNumButton = new JdbButton();
		tfrNumButton.setDataSet(dataSet);
		tfrNumButton.setColumnName("TFR_NUM");
		tfrNumButton.setMargin(new Insets(0, 0, 0, 0));
		tfrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		tfrNumPanel.add(tfrNumButton, BorderLayout.EAST);
		tfrNameLabel = new JLabel();
		infoPanel.add(tfrNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		tfrNameField = new JdbTextField();
		tfrNameField.setColumns(15);
		tfrNameField.setDataSet(dataSet);
		tfrNameField.setColumnName("TFR_NAME");
		// The name fields are read-only because the change listeners fill them from the looked-up
		// records.
		tfrNameField.setEditable(false);
		infoPanel.add(tfrNameField, new GridBagConstraints(5, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gntQtyLabel = new JLabel();
		gntQtyLabel.setForeground(SystemColor.activeCaption);
		gntQtyLabel.setText(DataModel.getDefault().getLabel("TFB.GNT_QTY"));
		infoPanel.add(gntQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		gntQtyField = new JdbTextField();
		gntQtyField.setDataSet(dataSet);
		gntQtyField.setColumnName("GNT_QTY");
		infoPanel.add(gntQtyField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		weightLabel = new JLabel();
		weightLabel.setForeground(SystemColor.activeCaption);
		weightLabel.setText(DataModel.getDefault().getLabel("TFB.WEIGHT"));
		infoPanel.add(weightLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		weightField = new JdbTextField();
		weightField.setDataSet(dataSet);
		weightField.setColumnName("WEIGHT");
		infoPanel.add(weightField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		voteUnitCodeLabel = new JLabel();
		voteUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"VOTE_UNIT.VOTE_UNIT_CODE"));
		infoPanel.add(voteUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		voteUnitCodePanel = new JPanel();
		voteUnitCodePanel.setLayout(new BorderLayout());
		infoPanel.add(voteUnitCodePanel, new GridBagConstraints(2, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		voteUnitCodeField = new JdbTextField();
		voteUnitCodeField.setDataSet(dataSet);
		voteUnitCodeField.setColumnName("VOTE_UNIT_CODE");
		voteUnitCodePanel.add(voteUnitCodeField);
		voteUnitCodeButton = new JdbButton();
		voteUnitCodeButton.setDataSet(dataSet);
		voteUnitCodeButton.setColumnName("VOTE_UNIT_CODE");
		voteUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
		voteUnitCodeButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		voteUnitCodePanel.add(voteUnitCodeButton, BorderLayout.EAST);
		voteUnitNameLabel = new JLabel();
		voteUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VOTE_UNIT.VOTE_UNIT_NAME"));
		infoPanel.add(voteUnitNameLabel, new GridBagConstraints(4, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		voteUnitNameField = new JdbTextField();
		voteUnitNameField.setEditable(false);
		voteUnitNameField.setDataSet(dataSet);
		voteUnitNameField.setColumnName("VOTE_UNIT_NAME");
		infoPanel.add(voteUnitNameField, new GridBagConstraints(5, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		voterNumLabel = new JLabel();
		voterNumLabel.setText(DataModel.getDefault().getLabel(
				"VOTER.VOTER_NUM"));
		infoPanel.add(voterNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		voterNumPanel = new JPanel();
		voterNumPanel.setLayout(new BorderLayout());
		infoPanel.add(voterNumPanel, new GridBagConstraints(2, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		voterNumField = new JdbTextField();
		voterNumField.setDataSet(dataSet);
		voterNumField.setColumnName("VOTER_NUM");
		voterNumPanel.add(voterNumField);
		voterNumButton = new JdbButton();
		voterNumButton.setDataSet(dataSet);
		voterNumButton.setColumnName("VOTER_NUM");
		voterNumButton.setMargin(new Insets(0, 0, 0, 0));
		voterNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		voterNumPanel.add(voterNumButton, BorderLayout.EAST);
		voterNameLabel = new JLabel();
		voterNameLabel.setText(DataModel.getDefault().getLabel(
				"VOTER.VOTER_NAME"));
		infoPanel.add(voterNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		voterNameField = new JdbTextField();
		voterNameField.setEditable(false);
		voterNameField.setDataSet(dataSet);
		voterNameField.setColumnName("VOTER_NAME");
		infoPanel.add(voterNameField, new GridBagConstraints(5, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		issuedLabel = new JLabel();
		issuedLabel.setForeground(SystemColor.activeCaption);
		issuedLabel.setText(DataModel.getDefault().getLabel("TFB.ISSUED"));
		infoPanel.add(issuedLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		issuedComboBox = new JdbComboBox();
		issuedComboBox.setDataSet(dataSet);
		issuedComboBox.setColumnName("ISSUED_DESC");
		infoPanel.add(issuedComboBox, new GridBagConstraints(2, 9, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		copiesLabel = new JLabel();
		copiesLabel.setForeground(SystemColor.activeCaption);
		copiesLabel.setText(DataModel.getDefault().getLabel("COPIES"));
		infoPanel.add(copiesLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		copiesField = new JdbTextField();
		copiesField.setDataSet(dataSet);
		copiesField.setColumnName("COPIES");
		infoPanel.add(copiesField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		// The extra row with weighty 1.0 absorbs spare height, so the form rows stay at the top.
		infoPanel.add(spacerPanel, new GridBagConstraints(1, 10, 2, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		buttonPanel = new JPanel();

		FlowLayout flowLayout = new FlowLayout();

		flowLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(flowLayout);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);
		generateButton = new JButton();
		generateButton.setAction(generateAction);
		buttonPanel.add(generateButton);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		buttonPanel.add(closeButton);
		// Empty holder handed to wireWorker.attachDesktop in the constructor.
		desktopPanel = new JPanel();
		desktopPanel.setLayout(new BorderLayout());
		southPanel.add(desktopPanel);
	}

	/**
	 * Returns a one-element array of RecordSets, which applyCodeRecords unpacks by the same index;
	 * the two must agree on that layout.
	 */
	private Object fetchCodeRecords() throws Exception {
		RecordSet[] returnRecordSets = new RecordSet[1];

		returnRecordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");

		return returnRecordSets;
	}

	/**
	 * Runs on the hook side of the startup pass and replaces the contents of codeDataSet, on which
	 * the *_DESC pick lists depend.
	 */
	private void applyCodeRecords(Object result) {
		RecordSet[] returnRecordSets = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(codeDataSet, returnRecordSets[0]);
	}

	/**
	 * Checks the current user against "SALES_FAIR_BALLOT_GENERATE" and stores the result in valid;
	 * the reason placed in infoHolder is not used.
	 */
	private void validateAccess() throws Exception {
		VariantHolder infoHolder = new VariantHolder();

		valid = SysUserPaHelper.validate(null,
				"SALES_FAIR_BALLOT_GENERATE", Global.UNKNOWN_ID, infoHolder);
	}
}
