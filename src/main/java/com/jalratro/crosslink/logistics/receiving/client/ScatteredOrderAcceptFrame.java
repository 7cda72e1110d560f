/*
 * Runs a warehouse screen that accepts a CRO or CDO document, or reverses an earlier acceptance,
 * and receives its rows by scanning products and UIDs. The user picks a warehouse, the task
 * document type and a number, either typed, chosen in a dialog or found through the clue search or
 * a scanned UID. The document's header and detail then come from the ScatteredOrderAccept service
 * into masterDataSet and detailDataSet, where each scan raises a row's QTY up to its EXPD_QTY.
 * Execute sends the master, detail and UID sets back through accept, acceptBySource or
 * reverseAccept. A single wireWorker runs every server call. The suppressEvents flag keeps
 * listeners quiet during programmatic writes, and nothing works until the startup worker has
 * loaded the parameters and lookups.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.receiving.intf.ScatteredOrderAccept;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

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
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * One internal frame per screen; every dataset, control, listener and parameter below belongs to
 * the instance, so two open frames share nothing but the server session.
 */
public class ScatteredOrderAcceptFrame extends FunctionFrame {

	/**
	 * Messages and titles come from the Res bundle in this class's own package, loaded once for
	 * all frames.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(ScatteredOrderAcceptFrame.class.getPackage().getName()
					+ ".Res");

	private JPanel summaryPanelSpacer;

	/**
	 * Lookup sets filled by loadLookupData from the code tables read in loadSysParameters.
	 * effectiveDataSet holds the BOOLEAN codes and supplies descriptions for every T/F column,
	 * including CANCELLED, SUSPENDED and RPL_MARK.
	 */
	private StorageDataSet effectiveDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet taskDocTypeDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	/**
	 * One row with the loaded document's header. clearDocument leaves a single blank row, so the
	 * bound fields always have a row to show.
	 */
	private StorageDataSet masterDataSet;
	/**
	 * One row per product of the loaded document. EXPD_QTY caps QTY, and VAL follows QTY times
	 * FNL_PRICE through the QTY column listener.
	 */
	private StorageDataSet detailDataSet;
	/**
	 * Single header row for the user's choices: warehouse, its fiscal unit, task document type and
	 * number, plus the two UID-required flags that switch the screen into UID mode.
	 */
	private StorageDataSet optionsDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet rtnWayDataSet;
	private StorageDataSet rtnKindDataSet;
	private StorageDataSet rtnRsnDataSet;

	private ProductInputPanel productInputPanel;
	private JPanel northPanel;
	private JdbTable detailTable;
	private TableScrollPane detailScrollPane;
	private JPanel detailTabPanel;
	private JPanel optionPanel;
	private JPanel blankPanel;
	private JPanel centerPanel;
	private JButton refreshButton;
	private JButton executeButton;
	private JButton closeButton;
	private JRadioButton acceptRadio;
	private ButtonGroup modelGroup;
	private JRadioButton byTaskRadio;
	private JRadioButton bySourceRadio;
	private JRadioButton cancelRadio;
	private JCheckBox autoReceiveCheckBox;
	private JPanel toolbarSpacer;
	private JLabel rowCountLabel;
	private JLabel rowCountTitleLabel;
	private JPanel summaryPanel;
	private JPanel productHolderPanel;
	private JPanel southPanel;
	private JToolBar mainToolBar;
	private JdbTextField warehNameField;
	private JLabel warehNameLabel;
	private JdbButton warehFindButton;
	private JdbTextField warehNumField;
	private JPanel warehNumPanel;
	private JLabel warehNumLabel;
	private JLabel uidRowCountValueLabel;
	private JLabel uidRowCountLabel;
	private JPanel uidCountPanel;
	private JPanel uidSouthPanel;
	private JdbTable uidTable;
	private TableScrollPane uidScrollPane;
	private JButton uidClearButton;
	private JButton uidDeleteButton;
	private JToolBar uidToolBar;
	private JPanel uidTabPanel;
	/**
	 * Scanned UIDs, filled only by the input panel's uidRegister. Users cannot insert or edit
	 * rows; deleting one lowers the matching detail QTY by one.
	 */
	private StorageDataSet uidDataSet;
	private JTabbedPane tabbedPane;
	private JLabel taskDocTypeLabel;
	private JdbComboBox taskDocTypeCombo;
	private JdbTextField taskDocNumField;
	private JLabel taskDocNumLabel;
	private JdbButton taskDocFindButton;
	private JPanel taskDocNumPanel;
	private JLabel ttlQtyLabel;
	private JdbLabel qtySumLabel;
	private JLabel ttlRcvQtyLabel;
	private JdbTextField ttlRcvQtyField;
	private JLabel ttlRcvValLabel;
	private JdbTextField ttlRcvValField;
	private JLabel rtnKindLabel;
	private JdbTextField rtnKindField;
	private JLabel rtnRsnLabel;
	private JdbComboBox rtnRsnCombo;
	private JLabel rtnDescLabel;
	private JdbTextField rtnDescField;
	private JLabel fwdrNumLabel;
	private JPanel fwdrNumPanel;
	private JdbTextField fwdrNumField;
	private JdbButton fwdrFindButton;
	private JLabel fwdrNameLabel;
	private JdbTextField fwdrNameField;
	private JLabel trkNumLabel;
	private JdbTextField trkNumField;
	private JCheckBox clueCheckBox;
	private AbstractButton clueSearchButton;
	private JLabel prodCodeLabel;
	private JPanel prodCodePanel;
	private JTextField prodCodeField;
	private JButton prodCodeFindButton;
	
	private JPanel prodCodeRowPanel;

	private DataSetFilterPanel filterPanel;
	private JPanel cluePanel;

	private JPanel contentPanel;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JLabel rtnWayLabel;
	private JdbTextField rtnWayField;
	private JLabel cuoNumLabel;
	private JdbTextField cuoNumField;
	private JLabel cdoNumLabel;
	private JdbTextField cdoNumField;
	private JLabel masterTtlQtyLabel;
	private JdbTextField masterTtlQtyField;
	private JLabel ttlValLabel;
	private JdbTextField ttlValField;

	/**
	 * Days covered by the default date range of the clue filter; -1 or any value below 1 leaves
	 * the filter dates alone.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * Warehouse chosen in the selection dialog, kept only until the WAREH_NUM validator has used
	 * it, so a number picked there is not looked up a second time.
	 */
	private Record warehRecord = null;
	/**
	 * The scanned record being applied to the detail. It is set to null after a successful add to
	 * an existing row and otherwise keeps the last record handled.
	 */
	private Record pendingRecord = null;
	/**
	 * Forwarder chosen in the selection dialog, with the same hand-over to the FWDR_NUM validator
	 * as warehRecord.
	 */
	private Record fwdrRecord = null;
	/**
	 * Record sets of the loaded document: index 0 feeds masterDataSet and index 1 feeds
	 * detailDataSet. Null means no document is loaded, and the scan listener then ignores input.
	 */
	private RecordSet[] docRecordSets;

	/**
	 * The only background runner. Startup, refresh, execute and clue search each install their own
	 * worker and hook before start(), and the isIdle checks keep a second action from replacing
	 * them mid-call.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	
	/**
	 * Shared condition tree, rebuilt from scratch by buildFilterTree before each document
	 * selection, clue search or UID lookup. Callers may then append the clue subtree or replace
	 * it.
	 */
	private ConditionTree filterTree = new ConditionTree();

	/**
	 * True while the code itself writes to the datasets. Every edit, change and data-change
	 * listener returns at once while it is set, and each writer resets it in a finally block.
	 */
	private boolean suppressEvents = false;

	/**
	 * Filled on the worker thread by validateUserAccess and read by the startup hook; false closes
	 * the frame.
	 */
	private boolean userAuthorized = false;

	/**
	 * Read from PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA for the CRO key and passed on to the product
	 * input panel.
	 */
	private boolean freezeAtWrong;

	/**
	 * Pattern table from DOC_UID_ENABLED, looked up by task document type to fill DOC_UID_REQD.
	 */
	private PatternedCodeTable docUidTable;
	/**
	 * Semicolon list of KEY=VALUE items from UI_SCATTERED_ORDER_ACCEPT, applied once in
	 * loadLookupData.
	 */
	private String uiParameter;
	/**
	 * "O", "M" or null after loadSysParameters; decides which CRO progress codes may be accepted
	 * by task.
	 */
	private String undertakeControl;

	/**
	 * When false, only by-task mode is offered and CDO is removed from the task document types.
	 */
	private boolean autoGenerateCro = false;

	/**
	 * Semicolon list of master column names that must be filled before a by-source execute.
	 */
	private String mandatoryFields;
	
	/**
	 * One of S, D, C or F, defaulting to D, telling which column of a candidate document must
	 * match the chosen warehouse, owner unit or fiscal unit.
	 */
	private String receiveWarehRange;

	/**
	 * The return kind, reason, description, forwarder and tracking controls are shown only when
	 * accepting by source, which is the only call that sends these header values to the server.
	 */
	private void updateClueVisibility() {
		boolean show = acceptRadio.isSelected() && bySourceRadio.isSelected();
		rtnKindField.setVisible(show);
		rtnDescField.setVisible(show);
		rtnRsnCombo.setVisible(show);
		rtnKindLabel.setVisible(show);
		rtnDescLabel.setVisible(show);
		rtnRsnLabel.setVisible(show);
		fwdrNumPanel.setVisible(show);
		fwdrNumLabel.setVisible(show);
		fwdrNameField.setVisible(show);
		fwdrNameLabel.setVisible(show);
		trkNumField.setVisible(show);
		trkNumLabel.setVisible(show);
	}

	/**
	 * Zeroes the entered quantities and empties the UID list so a new scan starts from nothing.
	 * With expdQuantity true, each row's expected quantity and value are also rebuilt from what
	 * was delivered minus what was already returned. Only the by-source mode rewrites rows. In
	 * by-task mode the loaded rows keep their quantities, and only the UID list is emptied.
	 */
	private void resetDetailQuantities(boolean expdQuantity) {
		try {
			// Listeners stay quiet while rows are rewritten. Without this, the QTY validator and
			// the edit listeners would fire for every row and re-post the options row on each
			// change.
			suppressEvents = true;

			// Deleting is allowed only for the length of this method. The finally block turns it
			// off again so the user cannot delete detail rows from the table.
			detailDataSet.setEnableDelete(true);

			if (bySourceRadio.isSelected()) {
				// Walks backwards, so deleting the current row does not shift the positions still
				// to be visited.
				for (int pos = detailDataSet.rowCount() - 1; pos >= 0; --pos) {
					// The cursor is moved to each row so the set and post calls below act on it.
					detailDataSet.goToRow(pos);

					if (expdQuantity) {
						// Expected quantity is delivered minus already returned. For example, 5
						// delivered and 2 returned gives 3 expected. When nothing is left (at or
						// below 0), the row is dropped because it cannot be received again.
						BigDecimal expdQty = detailDataSet
								.getBigDecimal("DELIV_QTY").subtract(
										detailDataSet.getBigDecimal("RTN_QTY"));
						if (expdQty.compareTo(BigDecimal.ZERO) <= 0) {
							detailDataSet.deleteRow();
							continue;
						}
						// Every reloaded row starts with the replacement mark at F, whatever the
						// source document held.
						detailDataSet.setString("RPL_MARK", "F");
						detailDataSet.setBigDecimal("EXPD_QTY", expdQty);
						// Expected value follows the same rule on values, so 50.00 delivered and
						// 20.00 returned gives 30.00 expected.
						detailDataSet.setBigDecimal("EXPD_VAL",
								detailDataSet.getBigDecimal("DELIV_VAL")
										.subtract(
												detailDataSet
														.getBigDecimal("RTN_VAL")));
					}

					// Entered quantity and value always restart at 0. Scans then raise QTY again,
					// capped by EXPD_QTY.
					detailDataSet.setBigDecimal("QTY", BigDecimal.ZERO);
					detailDataSet.setBigDecimal("VAL", BigDecimal.ZERO);

					// Each row is posted at once, so the next goToRow does not leave an open edit
					// behind.
					detailDataSet.post();
				}
			}

			// UIDs are emptied in both modes and whatever the flag, because each UID matched one
			// unit of a QTY that no longer applies.
			uidDataSet.empty();
		} finally {
			detailDataSet.setEnableDelete(false);
			suppressEvents = false;
		}

		// Runs after events are back on, so the insert flag, UID tab and execute button reflect
		// the rewritten rows.
		updateControlStates();
	}

	// Leaf node value types: 1 = number, 22 = string, 101 = expression, 11 = date
	private void buildFilterTree() {
		ConditionJointNode subJointNode;
		ConditionLeafNode leafNode;
		// The owner id comes from the session context and is used only by range code C.
		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
				.getSession().getContext().getTopic("OWNER_ID");
		// The chosen warehouse matches by task through RCV_WAREH_ID and PHY_WAREH_ID, and through
		// ranges S and D otherwise.
		BigDecimal warehId = optionsDataSet.getBigDecimal("WAREH_ID");
		// The warehouse's fiscal unit, stored by the WAREH_NUM validator, is used only by range
		// code F.
		BigDecimal salesUnitId = optionsDataSet.getBigDecimal("FSCL_UNIT_ID");

		// Clearing and setting a new AND root on each call drops whatever an earlier caller
		// appended, such as a clue subtree or a list of document numbers.
		filterTree.clear();
		filterTree.setRoot(new ConditionJointNode("AND"));

		// By task, a document qualifies when either its receiving or its physical warehouse is the
		// chosen warehouse.
		if (byTaskRadio.isSelected()) {
			subJointNode = new ConditionJointNode("OR");

			// The warehouse OR group is placed first under the root, ahead of the progress and
			// common conditions added later.
			filterTree.addChildFirst(filterTree.getRoot(), subJointNode);

			leafNode = new ConditionLeafNode("RCV_WAREH_ID", RecordFieldFormat.NUMBER, "=");

			leafNode.setNumber(optionsDataSet.getBigDecimal("WAREH_ID"));

			filterTree.addChildLast(subJointNode, leafNode);

			leafNode = new ConditionLeafNode("PHY_WAREH_ID", RecordFieldFormat.NUMBER, "=");

			leafNode.setNumber(optionsDataSet.getBigDecimal("WAREH_ID"));

			filterTree.addChildLast(subJointNode, leafNode);

			// Progress rules apply only when the task type is CRO. Any other task type is filtered
			// by warehouse and the common conditions alone.
			if (optionsDataSet.getString("TASK_DOC_TYPE").equals("CRO")) {
				// Accepting CRO is an OR of two cases. Either the document was registered at its
				// receiving warehouse and has the progress allowed by the undertake-control
				// setting, within the configured receive range. Or it was registered elsewhere and
				// has reached RR or SB.
				if (acceptRadio.isSelected()) {
					subJointNode = new ConditionJointNode("OR");

					// The two accept cases form their own OR group under the root, so a document
					// needs only one of them together with the warehouse group and the common
					// conditions.
					filterTree.addChildFirst(filterTree.getRoot(), subJointNode);

					ConditionTree subTree1;

					subTree1 = new ConditionTree();

					subTree1.setRoot(new ConditionJointNode("AND"));

					// Undertake control "O" accepts both CK and UT, "M" accepts only UT, and any
					// other value, including none, accepts only CK.
					if (undertakeControl != null
							&& undertakeControl.equals("O")) {
						ConditionJointNode jointNode = new ConditionJointNode("OR");

						subTree1.addChildLast(subTree1.getRoot(), jointNode);

						leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

						leafNode.setString("CK");

						subTree1.addChildLast(jointNode, leafNode);

						leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

						leafNode.setString("UT");

						subTree1.addChildLast(jointNode, leafNode);
					} else {
						leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

						leafNode.setString(undertakeControl != null
								&& undertakeControl.equals("M") ? "UT" : "CK");

						subTree1.addChildLast(subTree1.getRoot(), leafNode);
					}

					// An expression leaf compares two columns of the same document, REG_WAREH_ID
					// against RCV_WAREH_ID, instead of comparing a column with a constant.
					leafNode = new ConditionLeafNode("REG_WAREH_ID", ConditionLeafNode.EXPRESSION, "=");
					leafNode.setExpression("RCV_WAREH_ID");

					// The registration test goes first in this subtree; the progress condition and
					// the range condition follow it under the same AND.
					subTree1.addChildFirst(subTree1.getRoot(), leafNode);

					// receiveWarehRange is never null here. loadSysParameters defaults it to "D".
					// An unknown code adds no range condition at all.
					if (receiveWarehRange.equals("S")) {
						leafNode = new ConditionLeafNode("RCV_WAREH_ID", RecordFieldFormat.NUMBER, "=");

						leafNode.setNumber(warehId);

						subTree1.addChildLast(subTree1.getRoot(), leafNode);
					} else if (receiveWarehRange.equals("D")) {
						leafNode = new ConditionLeafNode("DELIV_WAREH_ID", RecordFieldFormat.NUMBER, "=");

						leafNode.setNumber(warehId);

						subTree1.addChildLast(subTree1.getRoot(), leafNode);
					} else if (receiveWarehRange.equals("C")) {
						leafNode = new ConditionLeafNode("DELIV_UNIT_ID", RecordFieldFormat.NUMBER, "=");

						leafNode.setNumber(ownerId);

						subTree1.addChildLast(subTree1.getRoot(), leafNode);
					} else if (receiveWarehRange.equals("F")) {
						leafNode = new ConditionLeafNode("DELIV_FSCL_UNIT_ID", RecordFieldFormat.NUMBER, "=");

						leafNode.setNumber(salesUnitId);

						subTree1.addChildLast(subTree1.getRoot(), leafNode);
					}

					// The first case joins the OR group. The second case, built next, does not use
					// the range setting at all.
					filterTree.addChildLast(subJointNode, subTree1, null);

					subTree1 = new ConditionTree();

					subTree1.setRoot(new ConditionJointNode("AND"));

					// The second case is the reverse test: the registering warehouse differs from
					// the receiving one.
					leafNode = new ConditionLeafNode("REG_WAREH_ID", ConditionLeafNode.EXPRESSION, "!=");
					leafNode.setExpression("RCV_WAREH_ID");

					subTree1.addChildFirst(subTree1.getRoot(), leafNode);

					leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "IN");

					leafNode.setStringList(new String[] {"RR","SB" });

					subTree1.addChildFirst(subTree1.getRoot(), leafNode);

					// Cancel mode only lists documents that were already accepted (AC or SB).
					filterTree.addChildLast(subJointNode, subTree1, null);
				} else {
					leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "IN");

					leafNode.setStringList(new String[] {"AC","SB" });

					filterTree.addChildLast(filterTree.getRoot(), leafNode);
				}
			}
		} else {
			// By source, the OR group receives at most one range leaf; with a code other than S,
			// D, C or F it stays without children.
			subJointNode = new ConditionJointNode("OR");

			filterTree.addChildFirst(filterTree.getRoot(), subJointNode);

			// By source, the range code picks which column must match: S the shop, D the
			// delivering warehouse, C the owner unit, F the fiscal unit. The source must be
			// effective and must still have delivered quantity not yet returned. A null returned
			// total counts as 0.
			if (acceptRadio.isSelected()) {
				if (receiveWarehRange.equals("S")) {
					leafNode = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");

					leafNode.setNumber(warehId);

					filterTree.addChildLast(subJointNode, leafNode);
				} else if (receiveWarehRange.equals("D")) {
					leafNode = new ConditionLeafNode("DELIV_WAREH_ID", RecordFieldFormat.NUMBER, "=");

					leafNode.setNumber(warehId);

					filterTree.addChildLast(subJointNode, leafNode);
				} else if (receiveWarehRange.equals("C")) {
					leafNode = new ConditionLeafNode("DELIV_UNIT_ID", RecordFieldFormat.NUMBER, "=");

					leafNode.setNumber(ownerId);

					filterTree.addChildLast(subJointNode, leafNode);
				} else if (receiveWarehRange.equals("F")) {
					leafNode = new ConditionLeafNode("DELIV_FSCL_UNIT_ID", RecordFieldFormat.NUMBER, "=");

					leafNode.setNumber(salesUnitId);

					filterTree.addChildLast(subJointNode, leafNode);
				}

				leafNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");

				leafNode.setString("T");

				filterTree.addChildLast(filterTree.getRoot(), leafNode);

				// TTL_DELIV_QTY must exceed the returned total, with null counting as 0. For
				// example, 5 delivered with nothing returned gives 5 > 0 and qualifies, while 5
				// delivered and 5 returned gives 5 > 5 and is left out.
				leafNode = new ConditionLeafNode("TTL_DELIV_QTY", ConditionLeafNode.EXPRESSION, ">");

				leafNode.setExpression("$IIF$(TTL_RTN_QTY IS NULL, 0, TTL_RTN_QTY)");

				filterTree.addChildLast(filterTree.getRoot(), leafNode);
			} else {
				leafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "IN");

				leafNode.setStringList(new String[] {"AC","SB" });

				filterTree.addChildLast(filterTree.getRoot(), leafNode);
			}
		}

		// The last three conditions hold in every mode: not cancelled, not suspended and a total
		// quantity other than zero.
		leafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");

		leafNode.setString("F");

		filterTree.addChildLast(filterTree.getRoot(), leafNode);

		leafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");

		leafNode.setString("F");

		filterTree.addChildLast(filterTree.getRoot(), leafNode);

		leafNode = new ConditionLeafNode("TTL_QTY", RecordFieldFormat.NUMBER, "!=");

		leafNode.setNumber(BigDecimal.ZERO);

		filterTree.addChildLast(filterTree.getRoot(), leafNode);
	}

	/**
	 * Builds the UI, then wires listeners. Lookup data and parameters are loaded in the background
	 * once the frame opens. If that load fails or the user is not authorized, the frame closes
	 * itself.
	 */
	public ScatteredOrderAcceptFrame() {
		// setBounds gives the position; pack then resizes the frame to the preferred sizes of the
		// built components.
		setBounds(0, 0, 720, 540);
		// Closing is left to the frame listener, so internalFrameClosing can ask about unsaved
		// work before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();

		UIHelper.enableHyperlink(taskDocNumLabel, true);

		// Header validation is tied to the options row being added or updated, which happens when
		// the row is posted, as the scan listener does before it applies a scan.
		optionsDataSet.addEditListener(new EditAdapter() {

			@Override
			public void adding(final DataSet ds, final ReadWriteRow row)
					throws Exception {
				// suppressEvents marks programmatic writes. Header validation only runs for user
				// edits.
				if (suppressEvents) {
					return;
				}

				validateHeaderFields();
			}

			@Override
			public void updating(final DataSet optionDataSet,
					final ReadWriteRow newRow, final ReadRow oldRow)
					throws Exception {
				if (suppressEvents) {
					return;
				}

				validateHeaderFields();
			}
		});

		// Any user edit of the detail first commits the header, so a detail row is never changed
		// while warehouse, type or number is still half-typed.
		detailDataSet.addEditListener(new EditAdapter() {
			public void modifying(final DataSet detailDataSet) {
				if (suppressEvents) {
					return;
				}

				// Any detail change first commits a pending header edit, so header validation runs
				// before rows are touched.
				if (optionsDataSet.isEditing()) {
					optionsDataSet.post();
				}

				updateButtonStates();
			}

			public void inserting(final DataSet detailDataSet) throws Exception {
				if (suppressEvents) {
					return;
				}

				if (optionsDataSet.isEditing()) {
					optionsDataSet.post();
				}
			}
		});

		// Counts and button states follow every data change except those made while suppressEvents
		// is set.
		detailDataSet.addDataChangeListener(new DataChangeAdapter() {

			@Override
			public void dataChanged(final DataChangeEvent event) {
				if (suppressEvents) {
					return;
				}

				updateButtonStates();
			}
		});

		// Delete is switched on only for this adjustment and off again in the finally block,
		// keeping detail rows undeletable from the table.
		uidDataSet.addEditListener(new EditAdapter() {

			@Override
			public void deleting(DataSet ds) {
				// Deleting a UID takes one unit off the matching product's detail quantity, and
				// removes the row when it drops from 1 to 0. Events are suppressed so the QTY
				// validator and the VAL recalculation do not fire during this adjustment.
				if (suppressEvents)
					return;
				try {
					suppressEvents = true;
					detailDataSet.setEnableDelete(true);
					// The detail row is located by the deleted UID's PROD_ID. For example, QTY 3
					// becomes 2, QTY 1 removes the row, and if no row matches, nothing changes.
					DataRow dr = new DataRow(detailDataSet, "PROD_ID");
					dr.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
					if (detailDataSet.locate(dr, Locate.FIRST)) {
						if (detailDataSet.getBigDecimal("QTY").compareTo(
								BigDecimal.ONE) == 0)
							detailDataSet.deleteRow();
						else
							detailDataSet.setBigDecimal("QTY", detailDataSet
									.getBigDecimal("QTY")
									.subtract(BigDecimal.ONE));
					}
				} finally {
					detailDataSet.setEnableDelete(false);
					suppressEvents = false;
				}
			}

			// Button states are refreshed after each user-driven UID deletion, so delete and clear
			// turn off once the list is empty.
			@Override
			public void deleted(DataSet ds) {
				if (suppressEvents)
					return;
				updateButtonStates();
			}

		});

		addInternalFrameListener(new InternalFrameAdapter() {

			public void internalFrameOpened(
					final InternalFrameEvent internalFrameEvent) {
				// The hook, corrector and resumer each clear all three handlers before anything
				// else. The same wireWorker is reused later by the refresh, execute and clue
				// actions, and stale startup handlers would otherwise run after those.
				wireWorker.attachDesktop(getTitle(), 3, productHolderPanel,
						new Component[] { mainToolBar, detailTabPanel });
				wireWorker.setHook(new WireWorker.Hook() {

					public void hook(final Object result)

					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						boolean ok = true;
						try {
							// The array from loadSysParameters arrives here as result, and its
							// record sets fill the lookup datasets and the toolbar settings.
							loadLookupData(result);
						} catch (Exception e) {
							ok = false;
							JOptionPane.showMessageDialog(
									ScatteredOrderAcceptFrame.this, ExceptionFormat
											.format(e), getTitle(),
									JOptionPane.ERROR_MESSAGE);
						}

						// Closing through the event reuses internalFrameClosing, including its
						// unsaved-changes prompt.
						if (!userAuthorized || !ok) {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
							return;
						}

						// The default date range can only be applied after loadSysParameters has
						// set defaultDaysInFilter, which is why the initializer is installed in
						// the hook.
						filterPanel.initializer = new DataSetFilterPanel.Initializer() {

							public void initialize(final DataSet filterDataSet) {
								applyDefaultDateRange(filterDataSet);
							}
						};

						// initializeFilter runs the initializer just installed, so the default
						// date range is applied when the clue filter is first set up.
						filterPanel.initializeFilter();

						// Applies the UID flags and the execute state now that the lookups and the
						// accept mode are set.
						updateControlStates();
					}
				});

				// A failure of the startup worker closes the frame through the same closing event.
				wireWorker.setCorrector(new WireWorker.Corrector() {

					public void correct(final Throwable exception) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				// The resumer also clears the handlers and closes the frame.
				wireWorker.setResumer(new WireWorker.Resumer() {

					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				wireWorker.setWorker(new WireWorker.Worker() {

					// The parameters are loaded first and the access check runs second, on the
					// same worker; the array returned is what the hook receives.
					public Object work() throws Throwable {
						Object result = loadSysParameters();

						// validateUserAccess only sets userAuthorized. The hook acts on the flag,
						// so an unauthorized user still sees the lookup load finish before the
						// frame closes.
						validateUserAccess();
						return result;
					}
				});

				wireWorker.start();
			}

			public void internalFrameClosing(
					final InternalFrameEvent internalFrameEvent) {
				// Unsaved work is pending scanned rows or UIDs, or a loaded document whose header
				// is still being edited.
				if (hasUnsavedChanges()) {
					if (JOptionPane.showConfirmDialog(
							ScatteredOrderAcceptFrame.this, resources
									.getString("MSG_EXIT_PROMPT_WHEN_SCANNING"),
							getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
						return;
				}

				// Any background call still running is interrupted before the frame is disposed.
				wireWorker.interrupt();

				dispose();
			}

			public void internalFrameClosed(
					final InternalFrameEvent internalFrameEvent) {
				// The toolbar may have been dragged out into its own window. That floating window
				// is disposed with the frame.
				for (JToolBar toolBar : new JToolBar[] { mainToolBar }) {
					// A toolbar still docked in the frame has the frame's own window as top-level
					// ancestor, which the instanceof test also accepts.
					Container parent = toolBar.getTopLevelAncestor();

					if (parent instanceof Window) {
						((Window) parent).dispose();
					}
				}
			}
		});

		// The input panel reads default quantities through detailDataSet.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, null);
		productInputPanel.listener = new ProductInputListener() {

			// Called once per scan or entry with the records produced by the input panel, each
			// carrying PROD_CODE and QTY.
			public void input(final RecordSet recordSet) {
				// Scans are ignored when the table is read-only (cancel mode), unless UID entry is
				// open.
				if (!detailTable.isEditable()
						&& !productInputPanel.isUIDOpen())
					return;
				boolean uidEnabled = false;
				// For a UID scan with no document chosen yet, the document is found from the UID
				// itself. If the lookup fails, the pending UID registration is cancelled.
				if (productInputPanel.getInputCodeType().equals("PROD_UID")
						&& (BoolStr.getBoolean(optionsDataSet
								.getString("WAREH_UID_REQD")) || BoolStr
								.getBoolean(optionsDataSet
										.getString("DOC_UID_REQD")))) {
					uidEnabled = loadDocByUid();
					if (!uidEnabled) {
						uidDataSet.cancel();
						return;
					}
				}

				// Posting the header runs validateHeaderFields through the options edit listener,
				// so a missing warehouse, type or number stops the scan here.
				optionsDataSet.post();

				// Nothing is entered until a document's detail has been loaded.
				if (docRecordSets == null)
					return;

				// An open cell editor is stopped first, so the value being typed reaches the
				// dataset before the detail is posted.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}

				detailTable.getDataSet().post();

				// One key row is reused for every record; only its PROD_CODE changes between
				// locates.
				DataRow codeRow = new DataRow(detailDataSet, "PROD_CODE");
				final boolean accumulative = productInputPanel.isAccumulative();
				final boolean overwrite = productInputPanel.isOverwrite();
				// Records are applied in order. An exception stops the loop, and records applied
				// before it stay in the detail.
				for (int i = 0; i < recordSet.recordCount(); i++) {
					pendingRecord = recordSet.getRecord(i);

					String prodCode = pendingRecord.getField("PROD_CODE")
							.getString();
					BigDecimal qty = pendingRecord.getField("QTY")
							.getNumber();

					codeRow.setString("PROD_CODE", prodCode);

					// An existing row may only grow up to its expected quantity. For example, with
					// 2 entered, 1 scanned and 3 expected, the new total of 3 is allowed, but a
					// further scan would fail.
					if (detailDataSet.locate(codeRow, Locate.FIRST)) {
						// Accumulative and overwrite modes both add the scanned quantity to the
						// row's current QTY here.
						if (accumulative || overwrite) {
							if (detailDataSet.getBigDecimal("QTY").add(
									qty).compareTo(
									detailDataSet.getBigDecimal("EXPD_QTY")) > 0)
								throw new DataSetException(MessageFormat.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
										DataModel.getDefault().getCaption(
												"STB_DOC_DTL.QTY"), DataModel
												.getDefault().getCaption(
														"STB_DOC_DTL.EXPD_QTY")));

							detailDataSet.editRow();
							detailDataSet.setBigDecimal("QTY", detailDataSet
									.getBigDecimal("QTY").add(qty));
							// The post runs the QTY column listener, which checks EXPD_QTY again
							// and recomputes VAL as QTY times FNL_PRICE.
							detailDataSet.post();
							pendingRecord = null;
							detailDataSet.goToRow(detailDataSet.getRow());
						} else {
							// With neither flag, a product that already has a row is refused as a
							// duplicate.
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"), DataModel
											.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
									prodCode));
						}
					} else {
						// Products absent from the current detail are added only if the loaded
						// source document contains them. Otherwise the scan is silently skipped,
						// unless UID mode is on, where it is an error.
						int detailRow = docRecordSets[1].locate(0, "PROD_CODE",
								prodCode, 0);

						if (detailRow >= 0) {
							try {
								// A new row is inserted, and only its code and quantity are set
								// here.
								detailDataSet.insertRow(false);
								detailDataSet.setString("PROD_CODE", prodCode);
								detailDataSet.setBigDecimal("QTY", qty);

								detailDataSet.post();
							} catch (Exception e) {
								// A failed insert is cancelled so no half-filled row is left, and
								// the error is rethrown with its message only.
								detailDataSet.cancel();
								throw new RuntimeException(e.getMessage());
							}
						} else if (detailRow < 0 && uidEnabled) {
							throw new DataSetException(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_PRODUCT_NOT_FOUND_IN_DOC"),
									DataModel.getDefault().getCaption(
											optionsDataSet
													.getString("TASK_DOC_TYPE")),
									optionsDataSet.getString("TASK_DOC_NUM"),
									pendingRecord.getField("PROD_CODE").getString()));
						}
					}
				}
			}
		};
		// The validator and the register both work on uidDataSet, so a scanned UID is checked
		// against the list and then added to it with its quantity.
		productInputPanel.uidValidator = new ProductUIDDataSetValidator(
				uidDataSet, "PROD_UID");
		productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet,
				"PROD_UID", "QTY");
		// UID entry starts closed; updateControlStates opens it once either UID flag is T.
		productInputPanel.setUIDOpen(false);
		productInputPanel.setUIDOnly(false);

		// Load filter
		StorageDataSet filterDataSet = new StorageDataSet();
		RecordFormat filterRecordFormat;
		filterRecordFormat = new RecordFormat("@");
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUO_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.DOC_DATE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.FSCL_DATE"));
		filterRecordFormat.appendField(new RecordFieldFormat("SHOP.SHOP_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("SHOP.SHOP_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.RCC_ID"));
		filterRecordFormat.appendField(new RecordFieldFormat("RCC.RCC_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.EX_CUO_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.SRC_DOC_TYPE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.SRC_DOC_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat(
				"SRC_DOC_UNIT.SRC_DOC_UNIT_CODE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.REQD_DATE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.EXPD_DATE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.ALLOC_INVD"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.DELIV_WAY"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.RTN_WAY"));
		filterRecordFormat.appendField(new RecordFieldFormat("FCH_SHOP.FCH_SHOP_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("FCH_SHOP.FCH_SHOP_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("FORWARDER.FWDR_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("FORWARDER.FWDR_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUST.CUST_CODE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUST.CUST_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_PSTD"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_PVN"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_CTY"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_DIST"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_ADDR"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_COM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_TEL_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUST_MBL_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.STL_WAY"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CIV_REQD"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CIV_TITLE"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.TTL_QTY"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.TTL_VAL"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.FREE_PSTG"));
		filterRecordFormat.appendField(new RecordFieldFormat("OPR.OPR_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("OPR.OPR_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.OP_TIME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.AUTO_ADM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CPO_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.REMARKS"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.SLR_MSG"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.BYR_MSG"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.BASE_CUO_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUO_ATTR_1"));
		filterRecordFormat.appendField(new RecordFieldFormat("CUO.CUO_ATTR_2"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO.CDO_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO_FCD.FCH_CODE"));
		filterRecordFormat.appendField(new RecordFieldFormat("DELIV_WAREH.DELIV_WAREH_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("DELIV_WAREH.DELIV_WAREH_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
		filterRecordFormat.appendField(new RecordFieldFormat("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO.CHK_TIME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CHKR.CHKR_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("CHKR.CHKR_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO.RFS_KIND"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO.RFS_RSN"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO.CRR_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("FRZ_WAREH.FRZ_WAREH_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("FRZ_WAREH.FRZ_WAREH_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CDO.RFS_DESC"));
		filterRecordFormat.appendField(new RecordFieldFormat("CRO.CRO_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("RCV_WAREH.RCV_WAREH_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("RCV_WAREH.RCV_WAREH_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
		filterRecordFormat.appendField(new RecordFieldFormat("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CRO.RTN_KIND"));
		filterRecordFormat.appendField(new RecordFieldFormat("CRO.RTN_RSN"));
		filterRecordFormat.appendField(new RecordFieldFormat("CRO.RTN_DESC"));
		filterRecordFormat.appendField(new RecordFieldFormat("REG_WAREH.REG_WAREH_NUM"));
		filterRecordFormat.appendField(new RecordFieldFormat("REG_WAREH.REG_WAREH_NAME"));
		filterRecordFormat.appendField(new RecordFieldFormat("CRO.TRK_NUM"));

		// Column metadata for the filter set comes from the record format built above.
		DataSetHelper.loadMetaFromRecordFormat(filterDataSet,
				filterRecordFormat);

		// The panel's saved settings are keyed by the class name with slashes plus "#" and the
		// panel name, here ending in "ScatteredOrderAcceptFrame#taskDocCluePanel".
		filterPanel
				.loadConfig(filterDataSet,
						getClass().getName().replace('.', '/') + "#"
								+ filterPanel.getName());
	}

	/**
	 * Finds the document a scanned UID belongs to and loads it, when no document number has been
	 * entered yet. It returns true when a document was already chosen or the input is not a UID.
	 * Every failure surfaces as a DataSetException.
	 */
	private boolean loadDocByUid() {
		// Warehouse and task document type are required before any lookup, since both shape the
		// filter and the server call.
		if (optionsDataSet.isNull("WAREH_NUM")
				|| optionsDataSet.getString("WAREH_NUM").trim().length() == 0)
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("WAREH_NUM"), warehNumField);

		if (optionsDataSet.isNull("TASK_DOC_TYPE"))
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("TASK_DOC_TYPE"), taskDocTypeCombo);

		// A number already entered, or an input that is not a UID, needs no lookup and reports
		// success at once.
		if (optionsDataSet.getString("TASK_DOC_NUM").trim().length() > 0
				|| !productInputPanel.getInputCodeType().equals("PROD_UID"))
			return true;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DOC_TYPE", optionsDataSet.getString("TASK_DOC_TYPE"));

		// The same filter as the document selection dialog is used, so only documents that could
		// be chosen by hand are found through a UID.
		buildFilterTree();
		// The clue conditions join only when the clue box is checked, unlike the clue search,
		// which always adds them.
		if (clueCheckBox.isSelected()) {
			ConditionTree subTree = filterPanel.buildFilterTree();
			if (!subTree.isEmpty())
				filterTree.addChildLast(filterTree.getRoot(), subTree, subTree
						.getRoot());
		}

		HashMap<String, Object> clue = new HashMap<String, Object>();
		clue.put("filter", filterTree);
		clue.put("PROD_UID", productInputPanel.getInputCode());

		// The server expects the clue under "DOC" for task mode and "CDO" for source mode.
		// ClueHook relies on the same keys.
		params.put(byTaskRadio.isSelected() ? "DOC" : "CDO", clue);

		ScatteredOrderAccept logic = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(ScatteredOrderAccept.class);
		VariantHolder errorMsg = new VariantHolder();
		VariantHolder result = new VariantHolder();
		// The result holder starts with an empty record set, which the server call fills.
		result.value = new TransientRecordSet();
		try {
			if (byTaskRadio.isSelected()) {
				if (!logic.listByClue(params, result, errorMsg))
					throw new RemoteException((String) errorMsg.value);
			} else {
				if (!logic.listSourceByClue(params, result, errorMsg))
					throw new RemoteException((String) errorMsg.value);
			}

			RecordSet rs = (RecordSet) result.value;
			// The number column is named after the document type, so CRO gives CRO_NUM and CDO
			// gives CDO_NUM.
			String docNumColumnName = optionsDataSet.getString("TASK_DOC_TYPE")
					.concat("_NUM");
			// No document holding the UID is reported as a missing document number.
			if (rs.recordCount() == 0)
				throw new ColumnRequiredException(optionsDataSet
						.getColumn("TASK_DOC_NUM"), taskDocNumField);

			String docNum = null;
			// When several documents hold the UID, the user chooses among them. If the selection
			// is cancelled, docNum stays null and TASK_DOC_NUM is cleared.
			if (rs.recordCount() != 1) {
				// The shared tree is replaced by a list of the found numbers for the selection
				// dialog; the next buildFilterTree call rebuilds it from scratch.
				filterTree.clear();
				filterTree.setRoot(new ConditionJointNode("AND"));
				String[] docNums = new String[rs.recordCount()];
				for (int i = 0; i < rs.recordCount(); i++)
					docNums[i] = rs.getRecord(i).getField(docNumColumnName)
							.getString();
				ConditionLeafNode leaf = new ConditionLeafNode(docNumColumnName,
						RecordFieldFormat.STRING, "IN");
				leaf.setStringList(docNums);
				filterTree.addChildLast(filterTree.getRoot(), leaf);
				rs = DocHelper.select(this, optionsDataSet
						.getString("TASK_DOC_TYPE"), filterTree, false, true);
				if (rs != null)
					docNum = rs.getRecord(0).getField(docNumColumnName)
							.getString();
			} else
				docNum = rs.getRecord(0).getField(docNumColumnName).getString();

			try {
				// Set without events, so the TASK_DOC_NUM validator does not re-fetch and trigger
				// a refresh in the middle of the lookup.
				suppressEvents = true;
				optionsDataSet.setString("TASK_DOC_NUM", docNum);
			} finally {
				suppressEvents = false;
			}

			// Every document call uses the key of type, Global.GLOBAL_ID and number, in that
			// order, as refresh and execute do.
			Object[] key = new Object[] {
					optionsDataSet.getString("TASK_DOC_TYPE"),
					Global.GLOBAL_ID,
					optionsDataSet.getString("TASK_DOC_NUM") };

			// Three empty record sets are passed in for the service to fill.
			result.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };
			if (byTaskRadio.isSelected()) {
				if (!logic.get(key, result, errorMsg))
					throw new Exception((String) errorMsg.value);
			} else {
				if (!logic.getBySource(key, result, errorMsg))
					throw new Exception((String) errorMsg.value);
			}

			docRecordSets = (RecordSet[]) result.value;

			DataSetHelper.loadFromRecordSet(detailDataSet, docRecordSets[1],
					true, null);

			// Expected quantities are rebuilt and entered ones zeroed, exactly as a refresh does.
			resetDetailQuantities(true);

			// A document with no receivable rows left after resetDetailQuantities is rejected.
			if (detailDataSet.rowCount() == 0) {
				docRecordSets = null;
				throw new DataSetException(resources
						.getString("MSG_DOC_IS_NOT_VALID"));
			}

			// The header is loaded only after the detail has passed the empty check.
			DataSetHelper.loadFromRecordSet(masterDataSet, docRecordSets[0],
					true, null);

			updateButtonStates();
		} catch (Exception e) {
			// Any failure, including the required-field exceptions above, reaches the caller as a
			// DataSetException carrying only the message.
			throw new DataSetException(e.getMessage());
		}

		return true;
	}

	/**
	 * Runs on the worker thread. It returns the lookup record sets by fixed index for
	 * loadLookupData; index 3 is unused. It also stores parameters in fields read later by the
	 * filter and the validators.
	 */
	private Object loadSysParameters() throws Exception {
		// Fixed positions are read back by loadLookupData: 0 BOOLEAN, 1 CRO_PROG, 2 CUO_RTN_WAY, 4
		// DOC_TYPE, 5 colors, 6 specs, 10 EDITION, 11 CRO_RTN_KIND and 12 CRO_RTN_RSN.
		Object[] result = new Object[13];

		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("CRO_PROG");
		result[2] = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
		result[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
		result[5] = ColorHelper.getRecordSet();
		result[6] = SpecHelper.getRecordSet();
		// Positions 7 to 9 are filled here but are not read by loadLookupData.
		result[7] = SpecHelper.getSpecValues();
		result[8] = SpecHelper.getSpecCaptions();
		result[9] = SpecHelper.getDefaultSpecNumber();
		result[10] = SysCodeHelper.getRecordSet("EDITION");
		result[11] = SysCodeHelper.getRecordSet("CRO_RTN_KIND");
		result[12] = SysCodeHelper.getRecordSet("CRO_RTN_RSN");
		String uidEnabled = SysParameterHelper.getValue("DOC_UID_ENABLED");
		// The raw DOC_UID_ENABLED value becomes a pattern table that is queried later by task
		// document type.
		docUidTable = new PatternedCodeTable(uidEnabled);
		uiParameter = SysParameterHelper.getValue("UI_SCATTERED_ORDER_ACCEPT");
		// Scans always start in accumulative mode, so a repeated product adds to its row.
		productInputPanel.setAccumulative(true);

		// The pattern table is queried with the single key CRO, and BoolStr turns the result into
		// a flag.
		freezeAtWrong = BoolStr.getBoolean((new PatternedCodeTable(
				SysParameterHelper
						.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "CRO" }, null)));

		undertakeControl = SysParameterHelper
				.getValue("CUSTOMER_RETURN_ORDER_UNDERTAKE_CONTROL");
		// A blank undertake control is treated as none, which means the CK-only rule.
		if (undertakeControl != null && undertakeControl.trim().length() == 0)
			undertakeControl = null;

		// A missing or non-numeric value leaves the default at -1, which turns the default date
		// range off.
		try {
			// new Integer parses the text; a null or non-numeric value throws, and the empty catch
			// keeps -1.
			defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {

		}

		mandatoryFields = SysParameterHelper.getValue("CRO_MANDATORY_FIELDS");

		// Auto-generation is read from its pattern table with the key R.
		autoGenerateCro = BoolStr.getBoolean((new PatternedCodeTable(
				SysParameterHelper
						.getValue("CUSTOMER_RETURN_ORDER_AUTO_GENERATE"))
				.get(new String[] { "R" }, null)));
		
		receiveWarehRange = SysParameterHelper.getValue("CUSTOMER_RETURNING_RECEIVE_WAREHOUSE_RANGE");
		
		// A blank range falls back to "D", the delivering warehouse.
		if (receiveWarehRange == null || receiveWarehRange.trim().length() == 0)
			receiveWarehRange = "D";

		return result;
	}

	private void loadLookupData(final Object result) throws Exception {
		Object[] resultSets = (Object[]) result;
		RecordSet docTypeRecordSet = (RecordSet) ((RecordSet) resultSets[4])
				.clone();

		// Deleting from the end keeps the positions still to be visited valid. For example, with
		// CRO, CDO and another code and auto-generation off, only CRO is left.
		for (int pos = docTypeRecordSet.recordCount() - 1; pos >= 0; --pos) {
			String docType = docTypeRecordSet.getRecord(pos).getField("CODE")
					.toString();

			// Only CRO is offered as a task type, plus CDO when auto-generation is on.
			if (!docType.equals("CRO") && (!autoGenerateCro || !docType.equals("CDO")))
				docTypeRecordSet.delete(pos);
		}

		DataSetHelper.loadFromRecordSet(effectiveDataSet,
				(RecordSet) resultSets[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet,
				(RecordSet) resultSets[1]);
		DataSetHelper.loadFromRecordSet(rtnWayDataSet,
				(RecordSet) resultSets[2]);
		DataSetHelper.loadFromRecordSet(taskDocTypeDataSet, docTypeRecordSet);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) resultSets[5]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) resultSets[6]);
		DataSetHelper.loadFromRecordSet(rtnKindDataSet,
				(RecordSet) resultSets[11]);
		DataSetHelper.loadFromRecordSet(rtnRsnDataSet,
				(RecordSet) resultSets[12]);
		
		// uiParameter is a list of KEY=VALUE items separated by semicolons. Items with an empty
		// value are skipped. GEN_TASK only counts when auto-generation is on.
		if (uiParameter.length() > 0) {
			// For example, "AUTO_RCV=T;CLUE=F" checks the auto-receive box and hides the clue
			// panel, while an item without "=" is skipped.
			for (String item: uiParameter.split(";")) {
				String[] pair =item.split("=");
				
				if (pair.length < 2 || pair[1].trim().length() ==0)
					continue;
				
				if (pair[0].equals("AUTO_RCV"))
					autoReceiveCheckBox.setSelected(BoolStr.getBoolean(pair[1]));
				else if (pair[0].equals("GEN_TASK") && autoGenerateCro) {
					// Clicks only when the current mode differs from the wanted one, so the
					// radio's listener runs once at most.
					if (bySourceRadio.isSelected() ^ BoolStr.getBoolean(pair[1]))
						bySourceRadio.doClick();
				} else if (pair[0].equals("CLUE"))
					cluePanel.setVisible(BoolStr.getBoolean(pair[1]));
			}
		}
		
		// Without auto-generation only task mode exists. Both radios and the separator in front of
		// them are hidden.
		if (!autoGenerateCro) {
			if (!byTaskRadio.isSelected())
				byTaskRadio.doClick();
			
			bySourceRadio.setVisible(false);
			byTaskRadio.setVisible(false);
			// Assumes a separator sits directly before byTaskRadio on the toolbar.
			mainToolBar.getComponent(mainToolBar.getComponentIndex(byTaskRadio)-1).setVisible(false);
		}
		// Setting the type runs the type column listener, which fills DOC_UID_REQD and clears any
		// document number.
		optionsDataSet.setString("TASK_DOC_TYPE", bySourceRadio.isSelected() ? "CDO" : "CRO");

		// The detail header layout and grouping follow the spec settings, grouped on SPEC_GRP_ID.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		DataSetHelper.loadFromRecordSet(editionDataSet,
				(RecordSet) resultSets[10]);

		// doClick runs ModelGroupActionListner even on the first load, so the accept-mode controls
		// are shown and the cancel-mode totals hidden.
		if (!acceptRadio.isSelected())
			acceptRadio.doClick();

		productInputPanel.setFreezeAtWrong(freezeAtWrong);

		// Required fields are listed separated by semicolons. Only RTN_RSN, RTN_DESC, FWDR_ID and
		// TRK_NUM are highlighted, and unknown names are ignored.
		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			Object[][] items = {
					{ "RTN_RSN", rtnRsnLabel },
					{ "RTN_DESC", rtnDescLabel }, 
					{ "FWDR_ID", fwdrNumLabel },
					{ "TRK_NUM", trkNumLabel } };
			
			HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
			
			for (int i = 0; i < items.length; i++)
				labelMap.put(items[i][0].toString(), (JLabel) items[i][1]);
			
			for (String item : mandatoryFields.split(";")) {
				if (item.length() == 0 || !labelMap.containsKey(item))
					continue;
				
				// Mandatory labels get the same color as the required warehouse, type and number
				// labels.
				labelMap.get(item).setForeground(SystemColor.activeCaption);
			}				
		}

		// Ends with an empty document, one blank master row and the control states updated.
		clearDocument();
	}

	private void validateUserAccess() throws Exception {
		VariantHolder errorMessage = new VariantHolder();

		// Only the boolean from the SCATTERED_ORDER_ACCEPT permission check is kept; the startup
		// hook acts on it.
		userAuthorized = SysUserPaHelper
						.validate(
								null,
								"SCATTERED_ORDER_ACCEPT",
								Global.UNKNOWN_ID,
								errorMessage);
	}

	/**
	 * UID mode, required by either the warehouse or the document type, forces scanning. Manual row
	 * insertion is turned off, the UID tab is enabled, and QTY becomes read-only. QTY is also
	 * read-only in cancel mode.
	 */
	private void updateControlStates() {
		// UID mode is on when either the warehouse flag or the document type flag is T.
		boolean enabled = BoolStr.getBoolean(optionsDataSet
				.getString("WAREH_UID_REQD"))
				|| BoolStr.getBoolean(optionsDataSet.getString("DOC_UID_REQD"));

		// The insert flag is left alone while a new row is still being edited.
		if (!detailTable.getDataSet().isEditingNewRow()) {
			boolean insertEnabled = !enabled;
			if (insertEnabled != detailDataSet.isEnableInsert())
				detailDataSet.setEnableInsert(insertEnabled);
		}

		// If the UID tab is showing when UID mode ends, the detail tab at index 0 is selected
		// before the UID tab is disabled.
		if (!enabled
				&& tabbedPane.getSelectedIndex() == tabbedPane
						.indexOfComponent(uidTabPanel))
			tabbedPane.setSelectedIndex(0);

		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(uidTabPanel),
				enabled);

		// In UID mode the input panel accepts UIDs only.
		productInputPanel.setUIDOpen(enabled);
		productInputPanel.setUIDOnly(enabled);

		// QTY is editable only outside UID mode and outside cancel mode. In UID mode, quantities
		// change only through scans and UID deletions.
		detailDataSet.getColumn("QTY").setEditable(
				!enabled && !cancelRadio.isSelected());

		executeAction.setEnabled(detailDataSet.getRowCount() > 0);
	}

	private void updateButtonStates() {
		executeAction.setEnabled(detailDataSet.getRowCount() > 0);
		// Delete and clear for UIDs are enabled only while the UID list has rows, and clear always
		// follows delete.
		uidDeleteAction.setEnabled(!uidDataSet.isEmpty() ? uidDataSet
				.rowCount() > 0 : false);
		uidClearAction.setEnabled(uidDeleteAction.isEnabled());
		// The row count label shows how many detail rows there are.
		rowCountLabel.setText(Integer.toString(detailDataSet.getRowCount()));
	}

	/**
	 * Resets to an empty document. mergeChanges clears the pending-change flags so
	 * hasUnsavedChanges reports false. The master keeps one blank row so its bound fields stay
	 * editable.
	 */
	private void clearDocument() {
		// Events are suppressed so emptying and inserting do not post the header or run
		// validation.
		suppressEvents = true;
		try {
			docRecordSets = null;
			masterDataSet.empty();
			masterDataSet.mergeChanges(false);
			// One blank master row is inserted so fields bound to masterDataSet have a current
			// row.
			masterDataSet.insertRow(false);
			detailDataSet.empty();
			detailDataSet.mergeChanges(false);
			uidDataSet.empty();
			uidDataSet.mergeChanges(false);
		} finally {
			suppressEvents = false;
		}

		updateControlStates();
	}

	private boolean hasUnsavedChanges() {
		// && binds before ||, so the header test counts only while the master has a row and the
		// options row is being edited. Pending detail or UID changes count on their own.
		if (detailDataSet.changesPending() || uidDataSet.changesPending()
				|| !masterDataSet.isEmpty() && optionsDataSet.isEditing())
			return true;

		return false;
	}

	private void validateHeaderFields() throws Exception {
		// The checks run in screen order and stop at the first empty field; the exception names
		// the column and the control to focus.
		if (optionsDataSet.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("WAREH_NUM"), warehNumField);
		}

		if (optionsDataSet.getString("TASK_DOC_TYPE").length() == 0) {
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("TASK_DOC_TYPE"), taskDocTypeCombo);
		}

		if (optionsDataSet.getString("TASK_DOC_NUM").length() == 0) {
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("TASK_DOC_NUM"), taskDocNumField);
		}
	}

	/**
	 * Sets the filter to the last defaultDaysInFilter days, counting today. For example, 7 days
	 * runs from six days ago through today.
	 */
	private void applyDefaultDateRange(final DataSet filterDataSet) {
		if (defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			// The date keys exist only if the filter configuration has those columns, so each
			// bound is set only when present.
			String key = "DOC_DATE#TO_DATE";

			if (filterDataSet.hasColumn(key) != null) {
				filterDataSet.setDate(key, new Date(calendar.getTimeInMillis()));
			}

			key = "DOC_DATE#FROM_DATE";

			if (filterDataSet.hasColumn(key) != null) {
				// The calendar is moved back only after the end date has used today, so the end is
				// today and the start is defaultDaysInFilter - 1 days earlier.
				calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
				filterDataSet.setDate(key, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	private void initComponents() throws Exception {

		// All datasets are created before any column or control, because columns, pick lists and
		// bound controls refer to them.
		optionsDataSet = new StorageDataSet();
		masterDataSet = new StorageDataSet();
		detailDataSet = new StorageDataSet();
		uidDataSet = new StorageDataSet();
		effectiveDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		taskDocTypeDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		rtnWayDataSet = new StorageDataSet();
		rtnKindDataSet = new StorageDataSet();
		rtnRsnDataSet = new StorageDataSet();

		Column optionColWarehId = new Column();

		optionColWarehId.setModel("WAREH.WAREH_ID");

		Column optionColWarehNum = new Column();

		// The change listener resolves the typed number, and the custom edit listener opens the
		// warehouse dialog from the find button.
		optionColWarehNum.addColumnChangeListener(new OptionsDataSetWarehNumColumnChangeListener());
		optionColWarehNum
				.addColumnCustomEditListener(new OptionsDataSetWarehNumColumnCustomEditListener());
		optionColWarehNum.setModel("WAREH.WAREH_NUM");

		Column optionColWarehName = new Column();

		optionColWarehName.setModel("WAREH.WAREH_NAME");

		Column optionFsclUnitId = new Column();

		optionFsclUnitId.setModel("WAREH.FSCL_UNIT_ID");
		optionFsclUnitId.setVisible(0);

		Column optionColTaskDocTypeCode = new Column();

		optionColTaskDocTypeCode
				.addColumnChangeListener(new OptionsDataSetTaskDocTypeColumnChangeListener());
		optionColTaskDocTypeCode.setModel("WAREH_RCV_TASK.TASK_DOC_TYPE");
		optionColTaskDocTypeCode.setVisible(0);

		Column optionColTaskDocTypeDesc = new Column();

		optionColTaskDocTypeDesc.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
		// The pick list maps CODE in taskDocTypeDataSet to TASK_DOC_TYPE and shows DESCRIPTION, so
		// choosing a description in the combo writes the code.
		optionColTaskDocTypeDesc.setPickList(new PickListDescriptor(
				taskDocTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "TASK_DOC_TYPE" }, "DESCRIPTION", true));
		// Calc type 3 is a lookup, so the description follows TASK_DOC_TYPE through the pick list.
		optionColTaskDocTypeDesc.setCalcType(3);
		optionColTaskDocTypeDesc.setEditable(false);

		Column optionColTaskDocNum = new Column();

		optionColTaskDocNum
				.addColumnChangeListener(new OptionsDataSetTaskDocNumColumnChangeListener());
		// Editing or picking a number checks the document against the mode and loads it through
		// refresh.
		optionColTaskDocNum
				.addColumnCustomEditListener(new OptionsDataSetTaskDocNumColumnCustomEditListener());
		optionColTaskDocNum.setModel("WAREH_RCV_TASK.TASK_DOC_NUM");
		// Both UID flags use the UID_ADOPTED model but are separate columns. One is filled from
		// the warehouse, the other from the document type.
		Column warehUidRequired = new Column();
		// Both flags are filled in code and hold T or F.
		warehUidRequired.setModel("WAREH.UID_ADOPTED");
		warehUidRequired.setColumnName("WAREH_UID_REQD");
		Column docUidRequired = new Column();
		docUidRequired.setModel("WAREH.UID_ADOPTED");
		docUidRequired.setColumnName("DOC_UID_REQD");

		// The options set has one row per frame and no key; this is the column order its bound
		// controls use.
		optionsDataSet.setColumns(new Column[] { optionColWarehId,
				optionColWarehNum, optionColWarehName, optionFsclUnitId,
				optionColTaskDocTypeCode, optionColTaskDocTypeDesc,
				optionColTaskDocNum, warehUidRequired, docUidRequired });

		Column masterColCroNum = new Column();

		masterColCroNum.setModel("CRO.CRO_NUM");

		Column masterColDocDate = new Column();

		masterColDocDate.setModel("CRO.DOC_DATE");

		Column masterColCuoNum = new Column();

		masterColCuoNum.setModel("CRO.CUO_NUM");

		Column masterColRcvWarehId = new Column();

		masterColRcvWarehId.setModel("CRO.RCV_WAREH_ID");
		masterColRcvWarehId.setVisible(0);

		Column masterColRcvWarehNum = new Column();

		masterColRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column masterColRcvWarehName = new Column();

		masterColRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column masterColRcvFsclUnitId = new Column();

		masterColRcvFsclUnitId.setVisible(0);
		masterColRcvFsclUnitId.setModel("CRO.RCV_FSCL_UNIT_ID");

		Column masterColRcvFsclUnitCode = new Column();

		masterColRcvFsclUnitCode.setCustomEditable(true);
		masterColRcvFsclUnitCode.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");

		Column masterColRcvFsclUnitName = new Column();

		masterColRcvFsclUnitName.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");

		Column masterColCdoNum = new Column();

		masterColCdoNum.setModel("CRO.CDO_NUM");

		Column masterColReqdDate = new Column();

		masterColReqdDate.setModel("CRO.REQD_DATE");

		Column masterColRtnWay = new Column();

		masterColRtnWay.setModel("CRO.RTN_WAY");

		Column masterColRtnWayDesc = new Column();

		masterColRtnWayDesc.setModel("SYS_CODE_DESC.RTN_WAY_DESC");
		// Return way descriptions come from the CUO_RTN_WAY codes by CODE.
		masterColRtnWayDesc.setPickList(new PickListDescriptor(rtnWayDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTN_WAY" }, "DESCRIPTION", true));

		Column masterColRtnKind = new Column();

		masterColRtnKind.setVisible(0);
		masterColRtnKind.setModel("CRO.RTN_KIND");

		Column masterColRtnKindDesc = new Column();

		masterColRtnKindDesc.setPickList(new PickListDescriptor(rtnKindDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTN_KIND" }, "DESCRIPTION", true));
		masterColRtnKindDesc.setModel("SYS_CODE_DESC.RTN_KIND_DESC");
		masterColRtnKindDesc.setEditable(false);

		Column masterColRtnRsn = new Column();

		masterColRtnRsn.setVisible(0);
		masterColRtnRsn.setModel("CRO.RTN_RSN");
		// Choosing a reason fills RTN_KIND, so the kind column is never edited by hand.
		masterColRtnRsn.addColumnChangeListener(new MasterDataSetRtnRsnColumnChangeListener());

		Column masterColRtnRsnDesc = new Column();

		masterColRtnRsnDesc.setPickList(new PickListDescriptor(rtnRsnDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTN_RSN" }, "DESCRIPTION", true));
		masterColRtnRsnDesc.setModel("SYS_CODE_DESC.RTN_RSN_DESC");

		Column masterColRtnDesc = new Column();

		masterColRtnDesc.setModel("CRO.RTN_DESC");

		Column masterColFwdrId = new Column();

		masterColFwdrId.setModel("CRO.FWDR_ID");
		
		Column jsFwdrNum = new Column();

		// The forwarder number is resolved like the warehouse number: typed numbers are looked up
		// and dialog picks are reused.
		jsFwdrNum.addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
		jsFwdrNum.addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
		jsFwdrNum.setModel("FORWARDER.FWDR_NUM");

		Column masterColFwdrName = new Column();

		masterColFwdrName.setModel("FORWARDER.FWDR_NAME");

		Column masterColTrkNum = new Column();

		masterColTrkNum.setModel("CRO.TRK_NUM");

		Column masterColTtlQty = new Column();

		masterColTtlQty.setModel("CRO.TTL_QTY");

		Column masterColTtlVal = new Column();

		masterColTtlVal.setModel("CRO.TTL_VAL");

		Column masterColTtlRcvQty = new Column();

		masterColTtlRcvQty.setModel("CRO.TTL_RCV_QTY");

		Column masterColTtlRcvVal = new Column();

		masterColTtlRcvVal.setModel("CRO.TTL_RCV_VAL");

		Column masterColPntDdt = new Column();

		masterColPntDdt.setModel("CRO.PNT_DDT");

		Column masterColOprId = new Column();

		masterColOprId.setModel("CRO.OPR_ID");
		masterColOprId.setVisible(0);

		Column masterColOprCode = new Column();

		masterColOprCode.setModel("OPR.OPR_CODE");

		Column masterColOprName = new Column();

		masterColOprName.setModel("OPR.OPR_NAME");

		Column masterColOpTime = new Column();

		masterColOpTime.setModel("CRO.OP_TIME");

		Column masterColChkrId = new Column();

		masterColChkrId.setModel("CRO.CHKR_ID");
		masterColChkrId.setVisible(0);

		Column masterColChkrCode = new Column();

		masterColChkrCode.setModel("CHKR.CHKR_CODE");

		Column masterColChkrName = new Column();

		masterColChkrName.setModel("CHKR.CHKR_NAME");

		Column masterColEffective = new Column();

		masterColEffective.setModel("CRO.EFFECTIVE");
		masterColEffective.setVisible(0);

		Column masterColEffectiveDesc = new Column();

		masterColEffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		masterColEffectiveDesc.setPickList(new PickListDescriptor(
				effectiveDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));

		Column masterColProgress = new Column();

		masterColProgress.setModel("CRO.PROGRESS");
		masterColProgress.setVisible(0);

		Column masterColProgressDesc = new Column();

		masterColProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		masterColProgressDesc.setPickList(new PickListDescriptor(
				progressDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));

		Column masterColCancelled = new Column();

		masterColCancelled.setModel("CRO.CANCELLED");
		masterColCancelled.setVisible(0);

		Column masterColCancelledDesc = new Column();

		masterColCancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		masterColCancelledDesc.setPickList(new PickListDescriptor(
				effectiveDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
				"DESCRIPTION", true));

		Column masterColSuppended = new Column();

		masterColSuppended.setModel("CRO.SUSPENDED");
		masterColSuppended.setVisible(0);

		Column masterColSuspendedDesc = new Column();

		masterColSuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		masterColSuspendedDesc.setPickList(new PickListDescriptor(
				effectiveDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
				"DESCRIPTION", true));

		Column masterColRemarks = new Column();

		masterColRemarks.setModel("CRO.REMARKS");

		Column masterColSumQty = new Column();

		// TTL_QTY_SUM and TTL_VAL_SUM are sums over all master rows, kept next to the plain
		// TTL_QTY and TTL_VAL.
		masterColSumQty.setModel("CRO.TTL_QTY");
		masterColSumQty.setColumnName("TTL_QTY_SUM");
		// Aggregate over the whole set, with no grouping. Calc type 2 marks it as aggregated.
		masterColSumQty.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		masterColSumQty.setCalcType(2);

		Column masterColSumVal = new Column();

		masterColSumVal.setModel("CRO.TTL_VAL");
		masterColSumVal.setColumnName("TTL_VAL_SUM");
		masterColSumVal.setAgg(new AggDescriptor(null, "TTL_VAL",
				new SumAggOperator()));
		masterColSumVal.setCalcType(2);
		masterDataSet.setColumns(new Column[] { masterColCroNum,
				masterColDocDate, masterColCuoNum, masterColRcvWarehId,
				masterColRcvWarehNum, masterColRcvWarehName,
				masterColRcvFsclUnitId, masterColRcvFsclUnitCode,
				masterColRcvFsclUnitName, masterColCdoNum, masterColReqdDate,
				masterColRtnWay, masterColRtnWayDesc, masterColRtnKind,
				masterColRtnKindDesc, masterColRtnRsn, masterColRtnRsnDesc,
				masterColRtnDesc, masterColFwdrId, jsFwdrNum,
				masterColFwdrName, masterColTrkNum, masterColTtlQty,
				masterColTtlVal, masterColTtlRcvQty, masterColTtlRcvVal,
				masterColPntDdt, masterColOprId, masterColOprCode,
				masterColOprName, masterColOpTime, masterColChkrId,
				masterColChkrCode, masterColChkrName, masterColEffective,
				masterColEffectiveDesc, masterColProgress,
				masterColProgressDesc, masterColCancelled,
				masterColCancelledDesc, masterColSuppended,
				masterColSuspendedDesc, masterColRemarks, masterColSumQty,
				masterColSumVal });

		// The master set is opened empty; loadLookupData fills its first row through
		// clearDocument.
		masterDataSet.open();

		Column detailColProductId = new Column();

		detailColProductId.setModel("STB_DOC_DTL.PROD_ID");
		detailColProductId.setVisible(0);

		Column detailColProductCode = new Column();

		detailColProductCode.setModel("PRODUCT.PROD_CODE");
		// Product code is read-only in the table; detail rows come from the loaded document and
		// from scans.
		detailColProductCode.setEditable(false);

		Column detailColProdClsId = new Column();
		detailColProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
		detailColProdClsId.setVisible(0);

		Column detailColProdClsCode = new Column();
		detailColProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		detailColProdClsCode.setCustomEditable(true);
		detailColProdClsCode.setVisible(0);

		Column detailColProdClsName = new Column();
		detailColProdClsName.setModel("PROD_CLS.PROD_NAME");
		detailColProdClsName.setEditable(false);

		Column prodClsGrpId = new Column();
		prodClsGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		prodClsGrpId.setVisible(0);
		
		Column prodClsQtyDigit = new Column();
		prodClsQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		prodClsQtyDigit.setVisible(0);

		Column detailColColorId = new Column();

		detailColColorId.setModel("PRODUCT.COLOR_ID");
		detailColColorId.setVisible(0);

		Column detailColColorCode = new Column();

		detailColColorCode.setModel("COLOR.COLOR_CODE");
		detailColColorCode.setCustomEditable(true);
		// Color code and color name use separate pick lists on the same colorDataSet, both keyed
		// by COLOR_ID.
		detailColColorCode
				.setPickList(new PickListDescriptor(colorDataSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		detailColColorCode.setVisible(0);

		Column detailColColorName = new Column();

		detailColColorName.setModel("COLOR.COLOR_NAME");
		detailColColorName.setEditable(false);
		detailColColorName
				.setPickList(new PickListDescriptor(colorDataSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));

		Column detailColSpecId = new Column();

		detailColSpecId.setModel("PRODUCT.SPEC_ID");
		detailColSpecId.setVisible(0);

		Column detailColSpecCode = new Column();

		detailColSpecCode.setModel("SPEC.SPEC_CODE");
		// Spec code, number and name use pick lists on specDataSet, all keyed by SPEC_ID.
		detailColSpecCode
				.setPickList(new PickListDescriptor(specDataSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		detailColSpecCode.setVisible(0);

		Column detailColSpecNum = new Column();

		detailColSpecNum.setModel("SPEC.SPEC_NUM");
		detailColSpecNum
				.setPickList(new PickListDescriptor(specDataSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		detailColSpecNum.setVisible(0);

		Column detailColSpecName = new Column();

		detailColSpecName.setModel("SPEC.SPEC_NAME");
		detailColSpecName.setEditable(false);
		detailColSpecName
				.setPickList(new PickListDescriptor(specDataSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));

		Column detailColEdition = new Column();

		detailColEdition.setModel("PRODUCT.EDITION");
		detailColEdition.setVisible(0);

		Column detailColEditionDesc = new Column();

		detailColEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		detailColEditionDesc.setEditable(false);
		detailColEditionDesc.setPickList(new PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));

		Column detailColRplMark = new Column();

		detailColRplMark.setModel("CRO_DTL.RPL_MARK");
		detailColRplMark.setVisible(0);

		Column detailColRplMarkDesc = new Column();

		detailColRplMarkDesc.setEditable(false);
		detailColRplMarkDesc.setModel("SYS_CODE_DESC.RPL_MARK_DESC");
		// The replacement mark description uses the BOOLEAN codes in effectiveDataSet, since
		// RPL_MARK holds T or F.
		detailColRplMarkDesc.setPickList(new PickListDescriptor(
				effectiveDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "RPL_MARK" },
				"DESCRIPTION", true));

		Column detailColUnitPrice = new Column();

		detailColUnitPrice.setEditable(false);
		detailColUnitPrice.setModel("STB_DOC_DTL.UNIT_PRICE");

		Column detailColDiscRate = new Column();

		detailColDiscRate.setEditable(false);
		detailColDiscRate.setModel("STB_DOC_DTL.DISC_RATE");

		Column detailColFnlPrice = new Column();

		detailColFnlPrice.setEditable(false);
		detailColFnlPrice.setModel("STB_DOC_DTL.FNL_PRICE");

		Column detailColExpdQty = new Column();

		detailColExpdQty.setEditable(false);
		detailColExpdQty.setModel("STB_DOC_DTL.EXPD_QTY");

		Column detailColExpdVal = new Column();

		detailColExpdVal.setModel("STB_DOC_DTL.EXPD_VAL");
		detailColExpdVal.setEditable(false);

		Column detailColQty = new Column();
		// The QTY listener clamps negative or null values to 0, rejects values above EXPD_QTY and
		// recomputes VAL.
		detailColQty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		detailColQty.setModel("STB_DOC_DTL.QTY");

		Column detailColVal = new Column();

		detailColVal.setModel("STB_DOC_DTL.VAL");
		// VAL is never typed; it is QTY times FNL_PRICE.
		detailColVal.setEditable(false);

		Column detailColRcvQty = new Column();

		detailColRcvQty.setEditable(false);
		detailColRcvQty.setModel("GRN_DTL.RCV_QTY");

		Column detailColRcvVal = new Column();

		detailColRcvVal.setEditable(false);
		detailColRcvVal.setModel("GRN_DTL.RCV_VAL");

		Column detailColRemarks = new Column();

		detailColRemarks.setEditable(false);
		detailColRemarks.setModel("STB_DTL.REMARKS");

		Column detailColSumRcvQty = new Column();

		// QTY_SUM and VAL_SUM total the entered quantity and value; qtySumLabel shows QTY_SUM.
		detailColSumRcvQty.setModel("STB_DOC_DTL.QTY");
		detailColSumRcvQty.setColumnName("QTY_SUM");
		detailColSumRcvQty.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		detailColSumRcvQty.setCalcType(2);

		Column detailColSumRcvVal = new Column();

		detailColSumRcvVal.setModel("STB_DOC_DTL.VAL");
		detailColSumRcvVal.setColumnName("VAL_SUM");
		detailColSumRcvVal.setAgg(new AggDescriptor(null, "VAL",
				new SumAggOperator()));
		detailColSumRcvVal.setCalcType(2);

		detailDataSet.setColumns(new Column[] { 
				detailColProductId,
				detailColProductCode, 
				detailColProdClsId, 
				detailColProdClsCode,
				detailColProdClsName,
				prodClsGrpId,
				prodClsQtyDigit,
				detailColColorId, 
				detailColColorCode,
				detailColColorName, 
				detailColSpecId, 
				detailColSpecCode,
				detailColSpecNum,
				detailColSpecName, 
				detailColEdition, 
				detailColEditionDesc,
				detailColRplMark, 
				detailColRplMarkDesc, 
				detailColUnitPrice,
				detailColDiscRate, 
				detailColFnlPrice, 
				detailColExpdQty,
				detailColExpdVal,
				detailColQty,
				detailColVal,
				detailColRcvQty,
				detailColRcvVal, 
				detailColRemarks, 
				detailColSumRcvQty,
				detailColSumRcvVal });

		detailDataSet.open();
		// Detail rows cannot be deleted from the table. resetDetailQuantities and the UID deleting
		// listener switch delete on only around their own deletions.
		detailDataSet.setEnableDelete(false);

		Column uidSpecCol1 = new Column();
		uidSpecCol1.setModel("CRO_UID.PROD_UID");
		Column uidSpecCol2 = new Column();
		uidSpecCol2.setModel("CRO_UID.PROD_ID");
		uidSpecCol2.setVisible(0);
		Column uidSpecCol3 = new Column();
		uidSpecCol3.setModel("CDO_UID.QTY");
		uidSpecCol3.setVisible(0);

		uidDataSet.setColumns(new Column[] { uidSpecCol1, uidSpecCol2,
				uidSpecCol3 });
		uidDataSet.open();
		// Insert is off and the set is not editable, so UIDs enter only through the input panel's
		// register.
		uidDataSet.setEnableInsert(false);
		uidDataSet.setEditable(false);
		setTitle(resources.getString("SCATTERED_ORDER_ACCEPT"));
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		setClosable(true);
		// The toolbar caption comes from DataModel; the buttons show icons only because their text
		// is cleared.
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		// setAction copies the action's name onto the button, so the text is cleared afterwards to
		// leave the icon.
		closeButton.setAction(closeAction);
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		mainToolBar.add(refreshButton);
		mainToolBar.addSeparator();
		executeButton = new JButton();
		executeButton.setAction(executeAction);
		executeButton.setText("");
		mainToolBar.add(executeButton);
		mainToolBar.addSeparator();

		ButtonGroup group = new ButtonGroup();

		byTaskRadio = new JRadioButton();
		// By-task mode is selected by default; loadLookupData may switch to by-source through
		// GEN_TASK.
		byTaskRadio.setSelected(true);
		byTaskRadio.addActionListener(new OrdProgModelGroupActionListner());
		byTaskRadio.setText(resources.getString("BY_TASK"));
		group.add(byTaskRadio);
		mainToolBar.add(byTaskRadio);
		bySourceRadio = new JRadioButton();
		bySourceRadio
				.addActionListener(new OrdProgModelGroupActionListner());
		bySourceRadio.setText(resources.getString("BY_SOURCE"));
		group.add(bySourceRadio);
		mainToolBar.add(bySourceRadio);
		
		// The separator added here sits directly before the auto-receive box, where
		// ModelGroupActionListner finds and hides it.
		mainToolBar.addSeparator();
		autoReceiveCheckBox = new JCheckBox();
		autoReceiveCheckBox.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("AUTO_ACTION"), DataModel
				.getDefault().getCaption("RECEIVE")));
		mainToolBar.add(autoReceiveCheckBox);
		toolbarSpacer = new JPanel();
		mainToolBar.add(toolbarSpacer);
		// Accept and cancel start with neither selected; loadLookupData clicks accept.
		modelGroup = new ButtonGroup();
		acceptRadio = new JRadioButton();
		acceptRadio.addActionListener(new ModelGroupActionListner());
		acceptRadio.setText(DataModel.getDefault().getCaption(
				"ACCEPT"));
		modelGroup.add(acceptRadio);
		mainToolBar.add(acceptRadio);
		cancelRadio = new JRadioButton();
		cancelRadio.addActionListener(new ModelGroupActionListner());
		cancelRadio.setText(DataModel.getDefault().getCaption(
				"CANCEL"));
		modelGroup.add(cancelRadio);
		mainToolBar.add(cancelRadio);
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		tabbedPane = new JTabbedPane();
		centerPanel.add(tabbedPane);
		detailTabPanel = new JPanel();
		// The detail tab is index 0, which updateControlStates falls back to when the UID tab is
		// disabled.
		tabbedPane.addTab(DataModel.getDefault().getCaption(
				"DETAIL_INFO"), null, detailTabPanel, null);
		detailTabPanel.setLayout(new BorderLayout());
		summaryPanel = new JPanel();
		detailTabPanel.add(summaryPanel, BorderLayout.SOUTH);
		GridBagLayout gbLayout26 = new GridBagLayout();

		gbLayout26.rowHeights = new int[] { 5, 0, 5 };

		gbLayout26.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };

		summaryPanel.setLayout(gbLayout26);
		summaryPanelSpacer = new JPanel();
		summaryPanelSpacer.setLayout(new BorderLayout());
		summaryPanel.add(summaryPanelSpacer, new GridBagConstraints(
				3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("CRO.TTL_QTY"));
		summaryPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		qtySumLabel = new JdbLabel();
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		qtySumLabel.setText("0");
		summaryPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountTitleLabel = new JLabel();
		rowCountTitleLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		summaryPanel.add(rowCountTitleLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		summaryPanel.add(rowCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailScrollPane = new TableScrollPane();
		detailTabPanel.add(detailScrollPane, BorderLayout.CENTER);
		detailTable = new JdbTable();
		detailTable.setName("detailTable");
		detailTable.setDataSet(detailDataSet);
		detailScrollPane.setViewportView(detailTable);
		// The preferred size scales with the row height; for example, a 16-pixel row gives 672 by
		// 192 pixels.
		detailScrollPane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 42, detailTable.getRowHeight() * 12));
		uidTabPanel = new JPanel();
		uidTabPanel.setLayout(new BorderLayout());
		tabbedPane
				.addTab(
						MessageFormat.format(DataModel.getDefault()
								.getCaption("INFO_OF"), DataModel
								.getDefault().getCaption("UID")), null,
						uidTabPanel, null);
		uidToolBar = new JToolBar();
		uidTabPanel.add(uidToolBar, BorderLayout.NORTH);
		uidDeleteButton = new JButton();
		uidDeleteButton.setAction(uidDeleteAction);
		uidDeleteButton.setText("");
		uidToolBar.add(uidDeleteButton);
		uidClearButton = new JButton();
		uidClearButton.setAction(uidClearAction);
		uidClearButton.setText("");
		uidToolBar.add(uidClearButton);
		uidScrollPane = new TableScrollPane();
		uidTabPanel.add(uidScrollPane, BorderLayout.CENTER);
		uidTable = new JdbTable();
		uidTable.setName("uidTable");
		uidTable.setDataSet(uidDataSet);
		uidScrollPane.setViewportView(uidTable);
		uidScrollPane.setPreferredSize(new Dimension(uidTable
				.getRowHeight() * 30, uidTable.getRowHeight() * 12));
		uidSouthPanel = new JPanel();
		uidSouthPanel.setLayout(new BorderLayout());
		uidTabPanel.add(uidSouthPanel, BorderLayout.PAGE_END);
		uidCountPanel = new JPanel();
		GridBagLayout gbLayout25 = new GridBagLayout();

		gbLayout25.rowHeights = new int[] { 5, 0, 5 };

		gbLayout25.columnWidths = new int[] { 5, 0, 0, 5 };

		uidCountPanel.setLayout(gbLayout25);
		uidSouthPanel.add(uidCountPanel, BorderLayout.EAST);
		uidRowCountLabel = new JLabel();
		uidRowCountLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		uidCountPanel.add(uidRowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		uidRowCountValueLabel = new JLabel();
		uidRowCountValueLabel.setText("0");
		uidCountPanel.add(uidRowCountValueLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		northPanel = new JPanel();
		GridBagLayout gbLayout31 = new GridBagLayout();
		northPanel.setLayout(gbLayout31);
		centerPanel.add(northPanel, BorderLayout.NORTH);
		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), 0, 0, null, null));
		northPanel.add(optionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gbLayout2 = new GridBagLayout();

		gbLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };

		gbLayout2.rowHeights = new int[] { 0, 5 };

		optionPanel.setLayout(gbLayout2);
		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		// The required warehouse, type and number labels share this color, and loadLookupData
		// gives it to mandatory labels too.
		warehNumLabel.setForeground(SystemColor.activeCaption);
		optionPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		optionPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setColumns(8);
		warehNumField.setDataSet(optionsDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);
		warehFindButton = new JdbButton();

		warehFindButton.setDataSet(optionsDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NAME"));
		optionPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setColumns(20);
		warehNameField.setEditable(false);
		warehNameField.setDataSet(optionsDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		optionPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskDocTypeLabel = new JLabel();
		taskDocTypeLabel.setForeground(SystemColor.activeCaption);
		taskDocTypeLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_RCV_TASK.TASK_DOC_TYPE"));
		optionPanel.add(taskDocTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		taskDocTypeCombo = new JdbComboBox();
		taskDocTypeCombo.setDataSet(optionsDataSet);
		taskDocTypeCombo.setColumnName("TASK_DOC_TYPE_DESC");
		taskDocTypeCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		optionPanel.add(taskDocTypeCombo, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskDocNumLabel = new JLabel();
		taskDocNumLabel.setForeground(SystemColor.activeCaption);
		taskDocNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_RCV_TASK.TASK_DOC_NUM"));
		optionPanel.add(taskDocNumLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		taskDocNumPanel = new JPanel();
		taskDocNumPanel.setLayout(new BorderLayout());
		optionPanel.add(taskDocNumPanel, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taskDocNumField = new JdbTextField();
		taskDocNumField.setColumns(8);
		taskDocNumField.setDataSet(optionsDataSet);
		taskDocNumField.setColumnName("TASK_DOC_NUM");
		// Double-clicking the number field opens the chosen document.
		taskDocNumField.addMouseListener(new TaskDocNumFieldMouseListener());
		taskDocNumPanel.add(taskDocNumField);
		taskDocFindButton = new JdbButton();

		taskDocFindButton.setDataSet(optionsDataSet);
		taskDocFindButton.setColumnName("TASK_DOC_NUM");
		taskDocFindButton.setMargin(new Insets(0, 0, 0, 0));
		taskDocFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		taskDocNumPanel.add(taskDocFindButton, BorderLayout.EAST);
		blankPanel = new JPanel();
		optionPanel.add(blankPanel, new GridBagConstraints(12, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		clueCheckBox = new JCheckBox();
		clueCheckBox.setText(DataModel.getDefault().getCaption("CLUE"));
		// The checkbox only shows or hides the clue panel; its state is also read by loadDocByUid.
		clueCheckBox.addItemListener(new ClueCheckItemListner());
		optionPanel.add(clueCheckBox, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.EAST,
				new Insets(0, 0, 0, 5), 0, 0));
		cluePanel = new JPanel();
		cluePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CLUE"), 0, 0, null, null));
		GridBagLayout gbLayout32 = new GridBagLayout();
		gbLayout32.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5};
		gbLayout32.rowHeights = new int[] {0, 5};
		
		cluePanel.setLayout(gbLayout32);
		northPanel.add(cluePanel, new GridBagConstraints(
				0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The clue panel starts hidden; the clue checkbox or the CLUE item of the UI parameter
		// shows it.
		cluePanel.setVisible(false);
		filterPanel = new DataSetFilterPanel();
		// The panel name is part of the key under which its filter settings are saved.
		filterPanel.setName("taskDocCluePanel");
		cluePanel.add(filterPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		prodCodeRowPanel = new JPanel();
		cluePanel.add(prodCodeRowPanel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gbLayout15 = new GridBagLayout();
		prodCodeRowPanel.setLayout(gbLayout15);
		prodCodeLabel = new JLabel();
		prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
		prodCodeRowPanel.add(prodCodeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		prodCodePanel = new JPanel();
		prodCodePanel.setLayout(new BorderLayout());
		prodCodeRowPanel.add(prodCodePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
	            				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
	            				new Insets(0, 0, 0, 0), 0, 0));
		prodCodeField = new JTextField();
		prodCodeField.setColumns(12);
		// Product codes typed for the clue search are turned to upper case as they are entered.
		prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		prodCodePanel.add(prodCodeField);
		prodCodeFindButton = new JButton();
		prodCodeFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource
		("com/jalratro/workbench/resources/buttons/find.png")));
		prodCodeFindButton.addActionListener(new ProdCodeButtonActionListener());
		prodCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodCodePanel.add(prodCodeFindButton, BorderLayout.EAST);
		clueSearchButton = new JButton();
		cluePanel.add(clueSearchButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The search text is set after setAction, which would otherwise take the action's name.
		clueSearchButton.setAction(clueSearchAction);
		clueSearchButton.setText(DataModel.getDefault().getCaption(
				"SEARCH"));
		contentPanel = new JPanel();
		contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"), 0, 0, null, null));
		northPanel.add(contentPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gbLayout3 = new GridBagLayout();

		gbLayout3.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };

		gbLayout3.rowHeights = new int[] { 0, 5, 0, 5, 0, 0, 0, 0 };

		contentPanel.setLayout(gbLayout3);
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel(
				"CRO.DOC_DATE"));
		contentPanel.add(docDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		contentPanel.add(docDateField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rtnWayLabel = new JLabel();
		contentPanel.add(rtnWayLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rtnWayLabel.setText(DataModel.getDefault().getLabel(
				"CRO.RTN_WAY"));
		rtnWayField = new JdbTextField();
		rtnWayField.setEditable(false);
		contentPanel.add(rtnWayField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rtnWayField.setDataSet(masterDataSet);
		rtnWayField.setColumnName("RTN_WAY_DESC");
		cuoNumLabel = new JLabel();
		contentPanel.add(cuoNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cuoNumLabel.setText(DataModel.getDefault().getLabel(
				"CRO.CUO_NUM"));
		cuoNumField = new JdbTextField();
		cuoNumField.setEditable(false);
		cuoNumField.setDataSet(masterDataSet);
		cuoNumField.setColumnName("CUO_NUM");
		contentPanel.add(cuoNumField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cdoNumLabel = new JLabel();
		cdoNumLabel.setText(DataModel.getDefault().getLabel(
				"CRO.CDO_NUM"));
		contentPanel.add(cdoNumLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cdoNumField = new JdbTextField();
		cdoNumField.setEditable(false);
		cdoNumField.setDataSet(masterDataSet);
		cdoNumField.setColumnName("CDO_NUM");
		contentPanel.add(cdoNumField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		masterTtlQtyLabel = new JLabel();
		masterTtlQtyLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_QTY"));
		contentPanel.add(masterTtlQtyLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		masterTtlQtyField = new JdbTextField();
		masterTtlQtyField.setEditable(false);
		masterTtlQtyField.setDataSet(masterDataSet);
		masterTtlQtyField.setColumnName("TTL_QTY");
		contentPanel.add(masterTtlQtyField, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_VAL"));
		contentPanel.add(ttlValLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlValField = new JdbTextField();
		ttlValField.setEditable(false);
		ttlValField.setDataSet(masterDataSet);
		ttlValField.setColumnName("TTL_VAL");
		contentPanel.add(ttlValField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvQtyLabel = new JLabel();
		ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel(
				"CRO.TTL_RCV_QTY"));
		// The received totals are placed in the same grid cells as the expected totals and start
		// hidden; ModelGroupActionListner shows one pair at a time.
		ttlRcvQtyLabel.setVisible(false);
		contentPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvQtyField = new JdbTextField();
		ttlRcvQtyField.setEditable(false);
		ttlRcvQtyField.setDataSet(masterDataSet);
		ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
		ttlRcvQtyField.setVisible(false);
		contentPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvValLabel = new JLabel();
		ttlRcvValLabel.setText(DataModel.getDefault().getLabel(
				"CRO.TTL_RCV_VAL"));
		ttlRcvValLabel.setVisible(false);
		contentPanel.add(ttlRcvValLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvValField = new JdbTextField();
		ttlRcvValField.setEditable(false);
		ttlRcvValField.setDataSet(masterDataSet);
		ttlRcvValField.setColumnName("TTL_RCV_VAL");
		ttlRcvValField.setVisible(false);
		contentPanel.add(ttlRcvValField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rtnKindLabel = new JLabel();
		rtnKindLabel.setText(DataModel.getDefault().getLabel(
				"CRO.RTN_KIND"));
		contentPanel.add(rtnKindLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		rtnKindField = new JdbTextField();
		rtnKindField.setDataSet(masterDataSet);
		rtnKindField.setColumnName("RTN_KIND_DESC");
		rtnKindField.setEditable(false);
		contentPanel.add(rtnKindField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		rtnRsnLabel = new JLabel();
		rtnRsnLabel.setText(DataModel.getDefault().getLabel(
				"CRO.RTN_RSN"));
		contentPanel.add(rtnRsnLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		rtnRsnCombo = new JdbComboBox();
		rtnRsnCombo.setDataSet(masterDataSet);
		rtnRsnCombo.setColumnName("RTN_RSN_DESC");
		rtnRsnCombo.setPrototypeDisplayValue("");
		contentPanel.add(rtnRsnCombo, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		rtnDescLabel = new JLabel();
		rtnDescLabel.setText(DataModel.getDefault().getLabel(
				"CRO.RTN_DESC"));
		contentPanel.add(rtnDescLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		rtnDescField = new JdbTextField();
		rtnDescField.setDataSet(masterDataSet);
		rtnDescField.setColumnName("RTN_DESC");
		contentPanel.add(rtnDescField, new GridBagConstraints(8, 4, 4, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		fwdrNumLabel = new JLabel();
		fwdrNumLabel.setText(DataModel.getDefault().getLabel(
				"FORWARDER.FWDR_NUM"));
		contentPanel.add(fwdrNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		fwdrNumPanel = new JPanel();
		fwdrNumPanel.setLayout(new BorderLayout());
		contentPanel.add(fwdrNumPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		fwdrNumField = new JdbTextField();
		fwdrNumField.setDataSet(masterDataSet);
		fwdrNumField.setColumnName("FWDR_NUM");
		fwdrNumPanel.add(fwdrNumField);
		fwdrFindButton = new JdbButton();
		fwdrFindButton.setDataSet(masterDataSet);
		fwdrFindButton.setColumnName("FWDR_NUM");
		fwdrFindButton.setMargin(new Insets(0, 0, 0, 0));
		fwdrFindButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		fwdrNumPanel.add(fwdrFindButton, BorderLayout.EAST);
		fwdrNameLabel = new JLabel();
		fwdrNameLabel.setText(DataModel.getDefault().getLabel(
				"FORWARDER.FWDR_NAME"));
		contentPanel.add(fwdrNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		fwdrNameField = new JdbTextField();
		fwdrNameField.setEditable(false);
		fwdrNameField.setDataSet(masterDataSet);
		fwdrNameField.setColumnName("FWDR_NAME");
		contentPanel.add(fwdrNameField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		trkNumLabel = new JLabel();
		trkNumLabel.setText(DataModel.getDefault().getLabel(
				"CRO.TRK_NUM"));
		contentPanel.add(trkNumLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		trkNumField = new JdbTextField();
		trkNumField.setDataSet(masterDataSet);
		trkNumField.setColumnName("TRK_NUM");
		contentPanel.add(trkNumField, new GridBagConstraints(8, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		
		southPanel = new JPanel();
		GridBagLayout gbLayout28 = new GridBagLayout();
		southPanel.setLayout(gbLayout28);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		// This panel is handed to the wire worker when the frame opens.
		productHolderPanel = new JPanel();
		southPanel.add(productHolderPanel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		productHolderPanel.setLayout(new BorderLayout());
		productInputPanel = new ProductInputPanel();
		southPanel.add(productInputPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Switches between accept and cancel. It clears the chosen document and the entered rows, then
	 * shows the totals that fit the mode: expected and scanned totals when accepting, received
	 * totals when cancelling. Cancel always works by task.
	 */
	private class ModelGroupActionListner implements ActionListener {

		public void actionPerformed(final ActionEvent event) {
			// The document number and all entered rows and UIDs are dropped on every switch,
			// accept or cancel.
			optionsDataSet.setAssignedNull("TASK_DOC_NUM");
			detailDataSet.empty();
			uidDataSet.empty();

			boolean accept = acceptRadio.isSelected();

			masterTtlQtyLabel.setVisible(accept);
			masterTtlQtyField.setVisible(accept);
			ttlValLabel.setVisible(accept);
			ttlValField.setVisible(accept);
			ttlRcvQtyLabel.setVisible(!accept);
			ttlRcvQtyField.setVisible(!accept);
			ttlRcvValLabel.setVisible(!accept);
			ttlRcvValField.setVisible(!accept);
			productInputPanel.setVisible(accept);
			autoReceiveCheckBox.setVisible(accept);

			// Hides the separator placed directly before the auto-receive box.
			mainToolBar.getComponent(mainToolBar.getComponentIndex(autoReceiveCheckBox)-1).setVisible(accept);
			
			// Accept shows entered QTY and VAL, while cancel shows the received RCV_QTY and
			// RCV_VAL instead.
			detailDataSet.getColumn("QTY").setVisible(accept ? 1 : 0);
			detailDataSet.getColumn("VAL").setVisible(accept ? 1 : 0);
			detailDataSet.getColumn("RCV_QTY").setVisible(accept ? 0 : 1);
			detailDataSet.getColumn("RCV_VAL").setVisible(accept ? 0 : 1);
			// A read-only table also makes the scan listener ignore input, unless UID entry is
			// open.
			detailTable.setEditable(accept);

			// The clue box is unchecked before it is hidden, which also hides the clue panel
			// through its item listener.
			if (!accept && clueCheckBox.isSelected())
				clueCheckBox.doClick();
			
			clueCheckBox.setVisible(accept);
			
			// doClick switches to by-task mode and runs its listener, setting the task type back
			// to CRO.
			if (!accept && bySourceRadio.isSelected())
				byTaskRadio.doClick();
			byTaskRadio.setEnabled(accept);
			bySourceRadio.setEnabled(accept);
			// Clue fields and control states are recomputed for the new mode.
			updateClueVisibility();
			updateControlStates();
		}
	}

	private class ExecuteAction extends AbstractAction {

		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN"));
		}

		/**
		 * Ignored while another background call is running. Mandatory fields are checked only for
		 * by-source accepts.
		 */
		public void actionPerformed(final ActionEvent event) {
			// A second click while a call is still running is ignored, so the worker and hook of
			// that call stay in place.
			if (!wireWorker.isIdle()) {
				return;
			}

			// The checks run only by source. The loop scans the listed master columns that exist
			// and stops at the first fixed-order check that fails.
			if (bySourceRadio.isSelected() && mandatoryFields != null && mandatoryFields.length() > 0) {
				for (String item : mandatoryFields.split(";")) {
					if (item.length() == 0 || masterDataSet.hasColumn(item) == null)
						continue;
					
					// Any missing mandatory field triggers the fixed-order checks below. Only
					// RTN_RSN, RTN_DESC, FWDR_ID and TRK_NUM are reported, and only when null, so
					// a blank string counts as present there.
					if (masterDataSet.isNull(item) || masterDataSet.getColumn(item).getDataType() == Variant.STRING && masterDataSet.getString(item).trim().equals("")) {
						if (masterDataSet.isNull("RTN_RSN")) {
							rtnRsnCombo.requestFocusInWindow();
							JOptionPane.showMessageDialog(
									ScatteredOrderAcceptFrame.this,
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_FIELD_IS_REQUIRED"),
													DataModel.getDefault()
															.getCaption(
																	"CRO.RTN_RSN")),
									getTitle(), JOptionPane.ERROR_MESSAGE);

							return;
						}
						
						if (masterDataSet.isNull("RTN_DESC")) {
							rtnDescField.requestFocusInWindow();
							JOptionPane.showMessageDialog(
									ScatteredOrderAcceptFrame.this,
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_FIELD_IS_REQUIRED"),
													DataModel.getDefault()
															.getCaption(
																	"CRO.RTN_DESC")),
									getTitle(), JOptionPane.ERROR_MESSAGE);

							return;
						}
						
						if (masterDataSet.isNull("FWDR_ID")) {
							fwdrNumField.requestFocusInWindow();
							JOptionPane.showMessageDialog(
									ScatteredOrderAcceptFrame.this,
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_FIELD_IS_REQUIRED"),
													DataModel.getDefault()
															.getCaption(
																	"FORWARDER.FWDR_NUM")),
									getTitle(), JOptionPane.ERROR_MESSAGE);

							return;
						}
						
						if (masterDataSet.isNull("TRK_NUM")) {
							trkNumField.requestFocusInWindow();
							JOptionPane.showMessageDialog(
									ScatteredOrderAcceptFrame.this,
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_FIELD_IS_REQUIRED"),
													DataModel.getDefault()
															.getCaption(
																	"CRO.TRK_NUM")),
									getTitle(), JOptionPane.ERROR_MESSAGE);

							return;
						}
					}
				}					
			}
			
			// Pending edits are posted first, so a value still being typed is saved and validated.
			try {
				// The typed value is posted; a validation error goes to the registered exception
				// listeners with the table to focus, or is rethrown when none are registered.
				detailDataSet.post();
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
					return;
				} else {
					throw ex;
				}
			}

			try {
				uidDataSet.post();
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(uidDataSet, uidTable, ex));
					return;
				} else {
					throw ex;
				}
			}

			// Accepting requires at least one row with a non-zero QTY. For example, rows with 0
			// and null are refused, while one row with 1 passes. Cancel needs no entered rows.
			if (acceptRadio.isSelected()) {
				// A cloned view is scanned so the cursor of the bound table does not move.
				DataSet detailDataSetView = detailDataSet.cloneDataSetView();

				boolean noProductEntered = true;
				for (int i = 0; i < detailDataSetView.rowCount(); i++) {
					detailDataSetView.goToRow(i);
					if (!detailDataSetView.isNull("QTY")
							&& detailDataSetView.getBigDecimal("QTY")
									.compareTo(BigDecimal.ZERO) != 0) {
						noProductEntered = false;
						break;
					}
				}
				if (noProductEntered) {
					JOptionPane
							.showMessageDialog(
									ScatteredOrderAcceptFrame.this,
									resources
											.getString("MSG_EMPTY_RECEIVING_IS_NOT_ALLOWED"),
									getTitle(),
									JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// The worker reads the datasets and options when it runs, so they must not change
			// while it is busy.
			class ReceiveWorker implements WireWorker.Worker {

				public Object work() throws Throwable {
					ScatteredOrderAccept logic = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ScatteredOrderAccept.class);
					// The same key layout as refresh and loadDocByUid.
					Object[] key = new Object[] {
							optionsDataSet.getString("TASK_DOC_TYPE"),
							Global.GLOBAL_ID,
							optionsDataSet.getString("TASK_DOC_NUM") };
					RecordSet[] data = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet() };

					// The master, detail and UID sets are sent in that order. The server expects
					// the index layout.
					DataSetHelper.saveToRecordSet(masterDataSet, data[0],
							true, null);
					DataSetHelper.saveToRecordSet(detailDataSet, data[1],
							true, null);
					DataSetHelper.saveToRecordSet(uidDataSet, data[2], true,
							null);

					VariantHolder errorMsg = new VariantHolder();
					VariantHolder success = new VariantHolder();
					if (acceptRadio.isSelected()) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						// The auto-receive choice goes to the server as T or F.
						params.put("AUTO_RCV",
								autoReceiveCheckBox.isSelected() ? "T" : "F");
						if (byTaskRadio.isSelected()) {
							if (!logic.accept(key, params, data, errorMsg))
								throw new Exception(
										(String) errorMsg.value);
						} else {
							// By source, the header values entered on screen go along as
							// parameters with the chosen warehouse.
							params.put("WAREH_ID", optionsDataSet.getBigDecimal("WAREH_ID"));
							params.put("RTN_KIND", masterDataSet.getString("RTN_KIND"));
							params.put("RTN_RSN", masterDataSet.getString("RTN_RSN"));
							params.put("RTN_DESC", masterDataSet.getString("RTN_DESC"));
							params.put("FWDR_ID", masterDataSet.getBigDecimal("FWDR_ID"));
							params.put("TRK_NUM", masterDataSet
									.getString("TRK_NUM"));

							if (!logic.acceptBySource(key, params, data, success,
									errorMsg))
								throw new Exception(
										(String) errorMsg.value);
						}
					} else {
						// Reversal needs only the key; the record sets built above are not used.
						if (!logic.reverseAccept(key, errorMsg)) {
							throw new Exception((String) errorMsg.value);
						}
					}

					return null;
				}
			}

			wireWorker.setWorker(new ReceiveWorker());

			class ReceiveHook implements WireWorker.Hook {

				public void hook(final Object result) {
					// Only the hook is cleared; the next action installs its own worker and hook.
					wireWorker.setHook(null);
					JOptionPane.showMessageDialog(
							ScatteredOrderAcceptFrame.this, DataModel
									.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
					// After success the document number is cleared and the screen reset, ready for
					// the next document.
					optionsDataSet.setAssignedNull("TASK_DOC_NUM");
					clearDocument();
				}
			}

			wireWorker.setHook(new ReceiveHook());
			wireWorker.start();
		}
	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		/**
		 * Loads the chosen document again from the server. The current rows are cleared first, so
		 * anything not yet executed is lost.
		 */
		public void actionPerformed(final ActionEvent event) {
			if (!wireWorker.isIdle()) {
				return;
			}

			// The document is cleared before the checks, so even a failed refresh leaves an empty
			// screen.
			clearDocument();

			// The screen's own checks are shown over it, as the list screens' refresh shows them.
			try {
				// WAREH_ID is tested instead of WAREH_NUM, so a number that did not resolve also
				// fails here.
				if (optionsDataSet.isNull("WAREH_ID")) {
					throw new ColumnRequiredException(optionsDataSet
							.getColumn("WAREH_NUM"), warehNumField);
				}

				if (optionsDataSet.isNull("TASK_DOC_TYPE")) {
					throw new ColumnRequiredException(optionsDataSet
							.getColumn("TASK_DOC_TYPE"), taskDocTypeCombo);
				}

				if (optionsDataSet.isNull("TASK_DOC_NUM")) {
					throw new ColumnRequiredException(optionsDataSet
							.getColumn("TASK_DOC_NUM"), taskDocNumField);
				}
			} catch (ColumnRequiredException e) {
				// Shows the message and focuses the control named in the exception, without
				// starting the worker.
				DataSetExceptionAdapter.show(ScatteredOrderAcceptFrame.this, optionsDataSet, e);
				return;
			}

			class RefreshWorker implements WireWorker.Worker {

				public Object work() throws Throwable {
					ScatteredOrderAccept logic = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ScatteredOrderAccept.class);
					Object[] key = new Object[] {
							optionsDataSet.getString("TASK_DOC_TYPE"),
							Global.GLOBAL_ID,
							optionsDataSet.getString("TASK_DOC_NUM") };
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(), new TransientRecordSet() };
					VariantHolder errorMsg = new VariantHolder();
					if (byTaskRadio.isSelected()) {
						if (!logic.get(key, result, errorMsg)) {
							throw new Exception((String) errorMsg.value);
						}
					} else {
						if (!logic.getBySource(key, result, errorMsg)) {
							throw new Exception((String) errorMsg.value);
						}
					}

					// The array of three record sets becomes the hook's result.
					return result.value;
				}
			}

			wireWorker.setWorker(new RefreshWorker());

			class RefreshHook implements WireWorker.Hook {

				public void hook(final Object result) {
					wireWorker.setHook(null);

					// The detail is loaded first, then expected quantities are rebuilt from
					// delivered and returned amounts.
					docRecordSets = (RecordSet[]) result;
					DataSetHelper.loadFromRecordSet(detailDataSet,
							docRecordSets[1], true, null);

					resetDetailQuantities(true);

					// A document with no receivable rows after the rebuild is dropped, and focus
					// goes back to the number for a new entry.
					if (detailDataSet.rowCount() == 0) {
						docRecordSets = null;

						JOptionPane.showMessageDialog(
								ScatteredOrderAcceptFrame.this,
								resources.getString("MSG_DOC_IS_NOT_VALID"),
								getTitle(), JOptionPane.ERROR_MESSAGE);
						taskDocNumField.requestFocusInWindow();
						taskDocNumField.selectAll();
						return;
					}

					// The master is loaded only for a document that passed the row check.
					DataSetHelper.loadFromRecordSet(masterDataSet,
							docRecordSets[0], true, null);
					updateButtonStates();
				}
			}

			wireWorker.setHook(new RefreshHook());
			wireWorker.start();
		}
	}

	private class TaskDocNumFieldMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent event) {
			// Two or more clicks open the document through DocHelper; nothing happens while type
			// or number is blank.
			if (event.getClickCount() >= 2) {
				String type = optionsDataSet.getString("TASK_DOC_TYPE");
				String num = optionsDataSet.getString("TASK_DOC_NUM");

				if (type.trim().length() > 0 && num.length() > 0) {
					DocHelper.showByKey(ScatteredOrderAcceptFrame.this, type,
							num);
				}
			}
		}
	}

	// The first character of the return reason code is its return kind
	private class MasterDataSetRtnRsnColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * A null reason also clears the kind.
		 */
		public void changed(DataSet masterDataSet, Column rtnRsnCol,
				Variant rtnRsn) {
			// A null reason clears the kind; otherwise the kind is the first character, so a
			// reason starting with A gives kind A.
			if (rtnRsn.isNull())
				masterDataSet.setAssignedNull("RTN_KIND");
			else
				masterDataSet.setString("RTN_KIND", rtnRsn.getString()
						.substring(0, 1));
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(final DataSet dataSet, final Column column,
				final Variant newQty) throws Exception, DataSetException {
			// Programmatic writes skip the checks, which lets resetDetailQuantities and the UID
			// listener set any quantity.
			if (suppressEvents) {
				return;
			}

			// A null or negative quantity becomes 0 and VAL is cleared. A quantity above the
			// expected amount is rejected.
			if (newQty.isNull() ? true : newQty.getBigDecimal().compareTo(
					BigDecimal.ZERO) < 0) {
				// The Variant itself is changed, so a typed -2 is stored as 0.
				newQty.setBigDecimal(BigDecimal.ZERO);
				dataSet.setAssignedNull("VAL");
			} else if (newQty.getBigDecimal().compareTo(
					dataSet.getBigDecimal("EXPD_QTY")) > 0) {
				// With EXPD_QTY 3, entering 4 is refused and the old value is kept.
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						DataModel.getDefault().getCaption("STB_DOC_DTL.QTY"),
						DataModel.getDefault().getCaption(
								"STB_DOC_DTL.EXPD_QTY")));
			}
		}

		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant newQty) {
			if (suppressEvents) {
				return;
			}

			// Value is quantity times final price. For example, 3 at 12.50 gives 37.50.
			if (!newQty.isNull())
				dataSet.setBigDecimal("VAL", newQty.getBigDecimal().multiply(dataSet.getBigDecimal("FNL_PRICE")));
		}
	}

	private class ProdCodeButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			RecordSet selected;
			
			// The product dialog fills the clue's product code from the first selected record;
			// cancelling leaves the field as it was.
			if ((selected = ProductSelectDialog.select(ScatteredOrderAcceptFrame.this, null, false, false)) != null) {
				prodCodeField.setText(selected.getRecord(0).getField("PROD_CODE").getString());
			}
		}
	}
	
	private class ClueCheckItemListner implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// Only visibility changes; the clue conditions are read again at each search.
			cluePanel.setVisible(clueCheckBox.isSelected());
		}
	}
	
	private class OptionsDataSetTaskDocTypeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(final DataSet dataSet,
				final Column column, final Variant taskDocType) {
			// Whether the document type needs UIDs comes from the DOC_UID_ENABLED pattern table
			// keyed by type. A chosen document number is cleared when the type changes.
			dataSet.setString("DOC_UID_REQD", BoolStr
					.getBoolean(docUidTable.get(new String[]{optionsDataSet.getString("TASK_DOC_TYPE")}, null)) ? "T" : "F");
			dataSet.setAssignedNull("TASK_DOC_NUM");
			updateControlStates();
		}
	}

	private class OptionsDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves the typed warehouse number and fills its id, name, fiscal unit and UID flag.
		 * Any document number chosen before is cleared first.
		 */
		@Override
		public void validate(final DataSet optionsDataSet, final Column column,
				final Variant newWarehNum) throws Exception {

			// The document number is cleared before the lookup, so it is gone even when the new
			// warehouse fails to resolve.
			optionsDataSet.setAssignedNull("TASK_DOC_NUM");

			// An empty entry stores null and clears the id, name and fiscal unit instead of
			// looking anything up.
			if (newWarehNum.getString().length() == 0) {
				newWarehNum.setNull(1);
				optionsDataSet.setAssignedNull("WAREH_ID");
				optionsDataSet.setAssignedNull("WAREH_NAME");
				optionsDataSet.setAssignedNull("FSCL_UNIT_ID");
			} else {
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();

				// warehRecord is reused when it was just picked in the dialog with the same
				// number. Otherwise the number is looked up. The record is cleared afterwards, so
				// the next edit looks it up again.
				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM").getString()
								.equals(newWarehNum.getString())) {
					try {
						// Typed numbers are resolved among units of kind WH of the session's
						// owner.
						if (!(SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"), newWarehNum
										.toString(), "WH",
								true, ScatteredOrderAcceptFrame.this, result,
								errorMessage))) {
							throw new Exception((String) errorMessage.value);
						} else {
							warehRecord = ((RecordSet) result.value)
									.getRecord(0);
							// The typed text is replaced by the unit's own number, so the stored
							// value matches the record.
							newWarehNum.setString(warehRecord.getField(
									"UNIT_NUM").getString());
						}
					} catch (Exception e) {
						// Lookup failures surface as a data-aware error tied to this column and
						// the warehouse field.
						throw new DataAwareException(
								1004,
								e.getMessage(), column, warehNumField);
					}
				}

				optionsDataSet.setBigDecimal("WAREH_ID", warehRecord
						.getField("UNIT_ID").getNumber());
				optionsDataSet.setString("WAREH_NAME", warehRecord.getField(
						"UNIT_NAME").getString());
				Record warehInfo;

				try {
					// A second call fetches the warehouse details for UID_ADOPTED and
					// FSCL_UNIT_ID, which the first lookup does not supply here.
					Warehouse warehLogic = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Warehouse.class);

					result.value = new TransientRecordSet();

					if (!warehLogic.get(
								optionsDataSet.getBigDecimal("WAREH_ID"),
								result,
								errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					warehInfo = ((RecordSet) result.value).getRecord(0);

				} catch (Exception e) {
					throw new DataAwareException(
							1004, e
									.getMessage(), column, warehNumField);
				}

				optionsDataSet.setString("WAREH_UID_REQD", BoolStr
						.getBoolean(warehInfo.getField("UID_ADOPTED").getString())? "T" : "F");
				optionsDataSet.setBigDecimal("FSCL_UNIT_ID", warehInfo
						.getField("FSCL_UNIT_ID").getNumber());
				// Clearing the record forces a fresh lookup on the next edit, even for the same
				// number.
				warehRecord = null;
				updateControlStates();
			}
		}
	}

	private class OptionsDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(final DataSet optionsDataSet,
				final Column column) {
			RecordSet resultSet;

			// A dialog pick is stored in warehRecord and returned as a number, which then passes
			// through the validator without a second lookup.
			if ((resultSet = SysOwnerUnitSelectDialog
							.select(
									ScatteredOrderAcceptFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getSession().getContext()
											.getTopic("OWNER_ID"),
									"WH",
									null,
									false, true,
									"SCATTERED_ORDER_ACCEPT"
									)) != null) {
				warehRecord = resultSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(warehRecord.getField("UNIT_NUM").getString());
				return result;
			}

			// Returning null means the dialog was cancelled and the column keeps its value.
			return null;
		}
	}
	
	private class MasterDataSetFwdrNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(final DataSet masterDataSet, final Column column,
				final Variant newFwdrNum) throws Exception {
			if (newFwdrNum.getString().length() == 0) {
				// An empty forwarder number stores null and clears the forwarder id and name.
				newFwdrNum.setNull(1);
				masterDataSet.setAssignedNull("FWDR_ID");
				masterDataSet.setAssignedNull("FWDR_NAME");
			} else {
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();

				if (fwdrRecord == null
						|| !fwdrRecord.getField("UNIT_NUM").getString()
								.equals(newFwdrNum.getString())) {
					try {
						// Typed numbers are resolved among units of kind FW of the owner.
						if (!(SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"), newFwdrNum
										.toString(), "FW", true,
								ScatteredOrderAcceptFrame.this, result, errorMessage))) {
							throw new Exception((String) errorMessage.value);
						} else {
							fwdrRecord = ((RecordSet) result.value)
									.getRecord(0);
							newFwdrNum.setString(fwdrRecord.getField("UNIT_NUM")
									.getString());
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, fwdrNumField);
					}
				}

				// The id and name are copied from the record, which is then cleared so the next
				// edit looks it up again.
				masterDataSet.setBigDecimal("FWDR_ID", fwdrRecord
						.getField("UNIT_ID").getNumber());
				masterDataSet.setString("FWDR_NAME", fwdrRecord.getField(
						"UNIT_NAME").getString());
				fwdrRecord = null;
			}
		}
	}

	private class MasterDataSetFwdrNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(final DataSet masterDataSet,
				final Column column) {
			RecordSet resultSet;

			// The forwarder dialog is limited to units of kind FW of the owner.
			if ((resultSet = SysOwnerUnitSelectDialog.select(
					ScatteredOrderAcceptFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"),
					"FW", null, false, true)) != null) {
				fwdrRecord = resultSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(fwdrRecord.getField("UNIT_NUM").getString());
				return result;
			}

			return null;
		}
	}

	private class OptionsDataSetTaskDocNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * A new document number is checked against the mode's rules and then loaded through
		 * refresh. An empty number clears the document, and an unchanged number does nothing.
		 */
		@Override
		public void validate(final DataSet optionsDataSet, final Column column,
				final Variant newTaskDocNum) throws Exception {
			// Numbers set by code, such as clue or UID results, skip this check and are loaded by
			// an explicit refresh.
			if (suppressEvents) {
				return;
			}

			if (newTaskDocNum.toString().length() == 0) {
				clearDocument();
			} else if (!optionsDataSet.getString("TASK_DOC_NUM").equals(
					newTaskDocNum.toString())) {
				// Each missing header field moves focus to its control before the error.
				if (optionsDataSet.getString("WAREH_NUM").length() == 0) {
					warehNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault()
									.getCaption("WAREH.WAREH_NUM")));
				}

				String taskDocType = optionsDataSet.getString("TASK_DOC_TYPE");

				if (taskDocType.length() == 0) {
					taskDocTypeCombo.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"WAREH_RCV_TASK.TASK_DOC_TYPE")));
				}

				VariantHolder result = new VariantHolder();

				try {
					// DocHelper.get returns the document's record sets, and index 0 holds the
					// header checked below.
					result.value = DocHelper.get(taskDocType, newTaskDocNum
							.toString());
					Record taskDocRecord = ((RecordSet[]) result.value)[0].getRecord(0);
					String keyColumnName;
					String key = "";
					BigDecimal warehId = optionsDataSet.getBigDecimal("WAREH_ID");

					if (byTaskRadio.isSelected()) {
						keyColumnName = "CRO_NUM";

						if (acceptRadio.isSelected()) {
							String progress = taskDocRecord.getField("PROGRESS")
									.getString();
							BigDecimal sourceWarehId = taskDocRecord.getField(
									"REG_WAREH_ID").getNumber();
							BigDecimal targetWarehId = taskDocRecord.getField(
									"RCV_WAREH_ID").getNumber();

							// Accept by task rejects the document when its receiving warehouse is
							// not the chosen one, or when it is suspended or cancelled. It is also
							// rejected when it meets neither case from buildFilterTree: registered
							// at the receiving warehouse with the allowed CK/UT progress, or
							// registered elsewhere with progress RR/SB.
							if (warehId.compareTo(targetWarehId) != 0
									|| ((undertakeControl != null && undertakeControl.equals("M")
											? !progress.equals("UT")
											: undertakeControl != null && undertakeControl.equals("O")
													? !progress.equals("CK") && !progress.equals("UT")
													: !progress.equals("CK"))
											|| sourceWarehId.compareTo(targetWarehId) != 0)
									&& (sourceWarehId.compareTo(targetWarehId) == 0
											|| !progress.equals("RR") && !progress.equals("SB"))
									|| !taskDocRecord.getField("SUSPENDED")
											.getString().equals("F")
									|| !taskDocRecord.getField("CANCELLED")
											.getString().equals("F")) {
								throw new Exception(resources
										.getString("MSG_DOC_IS_NOT_VALID"));
							}
						} else {
							// Cancelling needs the chosen receiving warehouse, progress AC or SB,
							// and the document neither suspended nor cancelled.
							if (warehId.compareTo(taskDocRecord.getField(
									"RCV_WAREH_ID").getNumber()) != 0
									|| !taskDocRecord.getField("PROGRESS")
											.getString().equals("AC")
									&& !taskDocRecord.getField("PROGRESS")
											.getString().equals("SB")
									|| !taskDocRecord.getField("SUSPENDED")
											.getString().equals("F")
									|| !taskDocRecord.getField("CANCELLED")
											.getString().equals("F")) {
								throw new Exception(resources
										.getString("MSG_DOC_IS_NOT_VALID"));
							}
						}
					} else {
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getSession().getContext()
								.getTopic("OWNER_ID");
						
						// Only the comparison named by the range code applies. For example, with
						// range D the source passes when DELIV_WAREH_ID equals the chosen
						// warehouse and it is effective, not suspended and not cancelled.
						if (receiveWarehRange.equals("S") && warehId.compareTo(taskDocRecord
								.getField("SHOP_ID").getNumber()) != 0
								|| receiveWarehRange.equals("D") && warehId.compareTo(taskDocRecord
										.getField("DELIV_WAREH_ID").getNumber()) != 0
								|| receiveWarehRange.equals("C") && ownerId.compareTo(taskDocRecord
										.getField("DELIV_UNIT_ID").getNumber()) != 0
								|| receiveWarehRange.equals("F") && optionsDataSet.getBigDecimal("FSCL_UNIT_ID").compareTo(taskDocRecord
										.getField("DELIV_FSCL_UNIT_ID").getNumber()) != 0								
								|| !taskDocRecord.getField("EFFECTIVE")
										.getString().equals("T")
								|| !taskDocRecord.getField("SUSPENDED")
										.getString().equals("F")
								|| !taskDocRecord.getField("CANCELLED")
										.getString().equals("F")) {
							throw new Exception(resources
									.getString("MSG_DOC_IS_NOT_VALID"));
						}

						keyColumnName = "CDO_NUM";
					}

					// The number is rewritten from the fetched record, so the stored form is the
					// document's own.
					optionsDataSet.setString("TASK_DOC_NUM", taskDocRecord
							.getField(keyColumnName).getString());
				} catch (Exception e) {
					throw new DataAwareException(
							1004, e
									.getMessage(), column, taskDocNumField);
				}

				// Refresh needs WAREH_ID, TASK_DOC_TYPE and TASK_DOC_NUM to be set.
				refreshButton.doClick();
			}
		}
	}

	private class OptionsDataSetTaskDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(final DataSet dataSet, final Column column) {
			// The dialog opens only once the warehouse and type are set, since both shape the
			// filter.
			if (dataSet.getString("WAREH_NUM").length() == 0) {
				JOptionPane.showMessageDialog(
						ScatteredOrderAcceptFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"WAREH.WAREH_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);

				warehNumField.requestFocusInWindow();
				return null;
			}

			String taskDocType = dataSet.getString("TASK_DOC_TYPE");

			if (taskDocType.length() == 0) {
				JOptionPane.showMessageDialog(
						ScatteredOrderAcceptFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"WAREH_RCV_TASK.TASK_DOC_TYPE")),
						getTitle(), JOptionPane.ERROR_MESSAGE);

				taskDocTypeCombo.requestFocusInWindow();
				return null;
			}

			// The selection dialog shows only documents that pass the same filter as the clue
			// search and UID lookup.
			buildFilterTree();
			String filterColumnName = byTaskRadio.isSelected() ? "CRO_NUM" : "CDO_NUM";

			RecordSet resultSet;

			if ((resultSet = DocHelper.select(ScatteredOrderAcceptFrame.this, taskDocType, filterTree, false, false)) != null) {
				Variant result = new Variant(Variant.STRING);

				// The chosen number goes back through the number validator, which checks and loads
				// it.
				result.setString(resultSet.getRecord(0).getField(filterColumnName)
						.getString());
				return result;
			}

			return null;
		}
	}

	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(final ActionEvent event) {
			// Closing goes through the frame's closing handler, so the unsaved-changes prompt
			// applies to the button too.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so these actions exist when
	 * initComponents binds the buttons to them.
	 */
	private RefreshAction refreshAction = new RefreshAction();
	private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
	private UIDClearAction uidClearAction = new UIDClearAction();
	private ClueSearchAction clueSearchAction = new ClueSearchAction();
	private CloseAction closeAction = new CloseAction();
	private ExecuteAction executeAction = new ExecuteAction();

	private class UIDDeleteAction extends AbstractAction {

		UIDDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}

		/**
		 * The selected rows are turned into internal row ids before anything is deleted, because
		 * view positions shift as rows are removed. Each deletion also lowers the detail quantity
		 * through the UID deleting listener.
		 */
		public void actionPerformed(final ActionEvent event) {
			if (uidTable.getSelectedRowCount() > 1) {
				int[] selectedRows = uidTable.getSelectedRows();
				long[] internalRows = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++) {
					uidDataSet.goToRow(selectedRows[i]);
					// Each selected view row is visited once to read its internal row id before
					// any row is removed.
					internalRows[i] = uidDataSet.getInternalRow();
				}

				long[] rowsToDelete = internalRows;
				int rowCount = rowsToDelete.length;

				for (int j = 0; j < rowCount; j++) {
					long internalRow = rowsToDelete[j];

					// Each deletion runs the UID deleting listener, so the matching detail QTY
					// drops by one per UID.
					uidDataSet.goToInternalRow(internalRow);
					uidDataSet.deleteRow();
				}
			} else {
				// With one row selected, or none, the current row is deleted.
				uidDataSet.deleteRow();
			}
		}
	}

	private class UIDClearAction extends AbstractAction {

		UIDClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR"));
		}

		/**
		 * Unlike refresh, this keeps the expected quantities and only zeroes the entered ones and
		 * the UID list.
		 */
		public void actionPerformed(final ActionEvent event) {
			// false keeps the expected quantities and the loaded rows and only zeroes what was
			// entered.
			resetDetailQuantities(false);
		}
	}
	
	private class ClueSearchAction extends AbstractAction {
		
		ClueSearchAction() {
			super(
					DataModel.getDefault().getCaption("SEARCH"), 
					null);
		}
		
		/**
		 * Searches for documents using the clue filter and an optional product code. One hit is
		 * loaded at once. Several hits open a selection limited to those numbers and to the date
		 * bounds of the clue.
		 */
		public void actionPerformed(final ActionEvent event) {
			// The warehouse and type are required; the exception is thrown from the action and
			// names the control to focus.
			if (optionsDataSet.isNull("WAREH_NUM")
					|| optionsDataSet.getString("WAREH_NUM").trim().length() == 0)
				throw new ColumnRequiredException(optionsDataSet
						.getColumn("WAREH_NUM"), warehNumField);

			if (optionsDataSet.isNull("TASK_DOC_TYPE"))
				throw new ColumnRequiredException(optionsDataSet
						.getColumn("TASK_DOC_TYPE"), taskDocTypeCombo);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("DOC_TYPE", optionsDataSet.getString("TASK_DOC_TYPE"));
			
			buildFilterTree();
			
			// The clue subtree is always appended here, whether or not the clue box is checked.
			ConditionTree subTree = filterPanel.buildFilterTree();
			
			if (!subTree.isEmpty())
				filterTree.addChildLast(filterTree.getRoot(), subTree, subTree.getRoot());
			
			HashMap<String, Object> clue = new HashMap<String, Object>();
			clue.put("filter", filterTree);
			
			if (prodCodeField.getText().trim().length() > 0) {
				// A product code limits the search to documents with that product; PROD_FLTR is
				// sent with the value TO_RTN.
				clue.put("PROD_CODE", prodCodeField.getText().trim());
				clue.put("PROD_FLTR", "TO_RTN");				
			}
			
			params.put(byTaskRadio.isSelected() ? "DOC" : "CDO", clue);
			
			// The current document is cleared before the search, so a search that finds nothing
			// leaves an empty screen.
			clearDocument();

			class ClueWorker implements WireWorker.Worker {
				private Object params;

				/**
				 * The parameters are captured when the worker is built, not read from the fields
				 * later.
				 */
				public ClueWorker(Object clueParams) {
					this.params = clueParams;
				}

				public Object work() throws Throwable {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorMsg = new VariantHolder();
					ScatteredOrderAccept logic = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(ScatteredOrderAccept.class);

					if (byTaskRadio.isSelected()) {
						if (!logic.listByClue(params, result, errorMsg))
							throw new RemoteException((String) errorMsg.value);
					} else {
						if (!logic.listSourceByClue(params, result, errorMsg))
							throw new RemoteException((String) errorMsg.value);
					}

					return (RecordSet) result.value;
				}
			}

			wireWorker.setWorker(new ClueWorker(params));

			class ClueHook implements WireWorker.Hook {
				private Object clueParams;

				public ClueHook(Object params) {
					this.clueParams = params;
				}

				public void hook(final Object result) {
					wireWorker.setHook(null);
					// The corrector and resumer are cleared as well, so handlers left from startup
					// cannot run after this search.
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					
					// A null result and an empty one are both reported as no record found.
					if (result == null ? true : ((RecordSet) result).recordCount() == 0) {
						JOptionPane.showMessageDialog(ScatteredOrderAcceptFrame.this, DataModel
								.getDefault().getSentence("MSG_NO_RECORD_FOUND"), getTitle(), 
								JOptionPane.ERROR_MESSAGE);
					} else {
						RecordSet docs = (RecordSet) result;
						String docNumColumnName = byTaskRadio.isSelected() ? "CRO_NUM" : "CDO_NUM";

						if (docs.recordCount() == 1) {
							try {
								suppressEvents = true;
								// The number is set without events so the validator does not start
								// a refresh while this hook is still running.
								optionsDataSet.setString("TASK_DOC_NUM", docs.getRecord(0)
										.getField(docNumColumnName).getString());
							} finally {
								suppressEvents = false;
							}

							// The refresh is deferred until this hook has returned, because it
							// starts the same wireWorker again.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									refreshButton.doClick();
								}
							});
						} else if (docs.recordCount() > 1) {
							// Several hits are offered in a selection limited to the found
							// numbers.
							ConditionTree tree = new ConditionTree();
							
							tree.setRoot(new ConditionJointNode("AND"));
							
							String[] docNums = new String[docs.recordCount()];
							
							for (int i=0;i<docs.recordCount();i++)
								docNums[i] = docs.getRecord(i).getField(docNumColumnName).getString();
							
							ConditionLeafNode leaf = new ConditionLeafNode(docNumColumnName, RecordFieldFormat.STRING, "IN");
							
							leaf.setStringList(docNums);

							tree.addChildLast(tree.getRoot(), leaf);
							
							if (clueParams != null) {
								// The clue is stored under DOC or CDO, and whichever key is
								// present supplies the filter whose nodes are read.
								HashMap docClue = (HashMap) ((HashMap) clueParams).get("DOC");
								if (docClue == null)
									docClue = (HashMap) ((HashMap) clueParams).get("CDO");
								ArrayList nodes = ((ConditionTree) docClue.get("filter")).getNodes();
							
								try {
									// The bounds are read as yyyy-MM-dd text; a parse failure
									// prints the trace and skips the bounds not yet copied.
									SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
									Object daysInFltr = null;
									
									// Carry the document/fiscal date bounds of the clue filter over to the selection
									for (int i=nodes.size()-1;i>0;i--) {									
										if (!(nodes.get(i) instanceof ConditionLeafNode))
											continue;
										
										ConditionLeafNode node = (ConditionLeafNode) nodes.get(i);
										String column = node.name;
										String value = node.getAsString();
										String cmptr = node.operator;
										
										if ("DOC_DATE".equals(column) && "<=".equals(cmptr)) {
											leaf = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, "<=");
											leaf.setDate(dateFmt.parse(value));
											tree.addChildLast(tree.getRoot(), leaf);
										}

										if ("DOC_DATE".equals(column) && ">=".equals(cmptr)) {
											leaf = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">=");
											leaf.setDate(dateFmt.parse(value));
											tree.addChildLast(tree.getRoot(), leaf);
										}

										if ("FSCL_DATE".equals(column) && "<=".equals(cmptr)) {
											leaf = new ConditionLeafNode("FSCL_DATE", RecordFieldFormat.DATE, "<=");
											leaf.setDate(dateFmt.parse(value));
											tree.addChildLast(tree.getRoot(), leaf);
										}
											
										if ("FSCL_DATE".equals(column) && ">=".equals(cmptr)) {
											leaf = new ConditionLeafNode("FSCL_DATE", RecordFieldFormat.DATE, ">=");
											leaf.setDate(dateFmt.parse(value));
											tree.addChildLast(tree.getRoot(), leaf);
										}
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							
							// Cancelling the selection returns null, and nothing is loaded.
							docs = DocHelper.select(ScatteredOrderAcceptFrame.this,
									optionsDataSet.getString("TASK_DOC_TYPE"),
									tree, false, true);
							
							if (docs != null) {
								try {
									suppressEvents = true;
									optionsDataSet.setString("TASK_DOC_NUM", docs.getRecord(0)
											.getField(docNumColumnName).getString());
								} finally {
									suppressEvents = false;
								}							
								
								// As with a single hit, the refresh waits until this hook has
								// returned.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										refreshButton.doClick();
									}
								});
							}
						}
					}
				}
			}

			wireWorker.setHook(new ClueHook(params));
			wireWorker.start();
		}
	}

	/**
	 * Switching between task and source changes the task document type to CRO or CDO. The
	 * replacement mark can be edited only by source.
	 */
	private class OrdProgModelGroupActionListner implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			boolean bySource = bySourceRadio.isSelected();
					
			// Setting the type runs the type column listener, which clears the number and updates
			// DOC_UID_REQD.
			optionsDataSet.setString(
					"TASK_DOC_TYPE", bySource ? "CDO" : "CRO");
			// The replacement mark description is editable only in by-source mode.
			detailDataSet.getColumn("RPL_MARK_DESC").setEditable(bySource);
			updateClueVisibility();			
		}
	}
}
