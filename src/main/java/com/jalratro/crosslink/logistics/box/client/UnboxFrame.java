/*
 * Lets a user scan a packed box and record its unpacking as an unbox note sent to the server. When
 * the frame opens, a background worker fetches code tables, color and spec lists and two system
 * parameters, then checks the UNBOX privilege. It hands the results to prepared(), which loads the
 * lookup data sets and inserts the single options row. The options row holds warehouse, location,
 * unbox reason and kind, and an optional related document; its column listeners look values up
 * remotely and take dialog picks through the warehRecord, locRecord and relDocRecord fields. A
 * scan fetches the box through the Box service, checks its state and kind, and fills the detail
 * rows and box header; the header writes set the modified flag, which locks the options.
 * UnboxAction copies the options into the master row, submits it through UnboxNote.add on the
 * worker, and on success empties the data sets for the next box.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.box.intf.UnboxNote;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Work is split by thread. prepareData(), checkPrivileges() and the remote submit run inside
 * worker. prepared(), showStatus() and the data set and column listeners update Swing components
 * and data sets. A second scan is kept out by the modified flag, which stays set from the first
 * box header write until a successful unbox.
 */
public class UnboxFrame extends FunctionFrame {
	// UI Objects
	private JdbTextField boxStdNameField;

	private JLabel boxStdNameLabel;

	private JCheckBox spreadOutCheckBox;

	/**
	 * Wrapper that shows the detail rows spread out by spec. It is bound to detailDataSet only
	 * while spreadOutCheckBox is selected. Its key and value columns are configured in prepared()
	 * once the spec lists are loaded.
	 */
	protected TdDataSet detailTdDataSet;

	private JPanel detailFillerPanel;

	private BoxInputPanel boxInputPanel;

	private JPanel scanPanel;

	private JPanel rowCountPanel;

	/**
	 * Shows either detailDataSet or detailTdDataSet, depending on the spread checkbox. The scan
	 * listener reads its isEditable() state before accepting a box.
	 */
	protected JdbTable detailTable;

	protected TableScrollPane detailTablePane;

	protected JToolBar detailToolBar;

	/**
	 * Holds the detail row count as text. showStatus() rewrites it after every status change and
	 * shows "0" while detailDataSet is closed.
	 */
	protected JLabel rowCountLabel;

	protected JLabel rowCountPromptLabel;

	private JdbTextField relDocNumField;

	private JLabel relDocNumLabel;

	private JLabel relDocTypeLabel;

	private JdbComboBox relDocTypeComboBox;

	private JdbButton relDocNumButton;

	/**
	 * Read-only display of the scanned box code. It is bound to boxDataSet, so it changes when the
	 * scan listener writes BOX_CODE.
	 */
	private JdbTextField boxCodeField;

	private JdbTextField boxEnabledField;

	private JLabel boxEnabledLabel;

	private JLabel boxCodeLabel;

	private JToolBar toolBar;

	private JButton closeButton;

	private JButton unboxButton;

	private JPanel optionsPanel;

	private JLabel warehNumLabel;

	private JPanel warehNumPanel;

	private JdbTextField warehNumField;

	private JdbButton warehNumButton;

	private JLabel warehNameLabel;

	private JdbTextField warehNameField;

	private JLabel locNumLabel;

	private JPanel locNumPanel;

	private JPanel relDocNumPanel;

	private JdbTextField locNumField;

	private JdbButton locNumButton;

	private JLabel unboxKindLabel;

	private JdbComboBox unboxKindComboBox;

	private JdbComboBox unboxRsnComboBox;

	private JLabel unboxRsnLabel;

	private JPanel totalQtyPanel;

	/**
	 * Large display of the box total. It is bound to TTL_QTY in boxDataSet, which the scan
	 * listener copies from the box header rather than summing the detail rows.
	 */
	private JdbLabel totalQtyLabel;

	private JPanel detailPanel;

	private JPanel bottomPanel;

	protected JPanel summaryPanel;

	private JPanel centerPanel;

	private JPanel headerPanel;

	private JPanel contentPanel;

	private JLabel uidEnabledLabel;

	private JdbTextField uidEnabledField;

	/**
	 * The unbox kind preset into the options row. It is read from a system parameter in
	 * prepareData() and applied by the options inserted() listener. When the scan listener rejects
	 * a kind, it only clears UNBOX_KIND and does not restore this default.
	 */
	private String defaultUnboxKind;

	// Options DataSet:
	protected StorageDataSet optionsDataSet;

	// Box DataSet:
	protected StorageDataSet boxDataSet;

	// Master DataSet:
	protected StorageDataSet masterDataSet;

	// Detail DataSet:
	protected StorageDataSet detailDataSet;

	// CodeDesc DataSet:
	protected StorageDataSet unBoxKindDataSet;

	/**
	 * Code table that supplies the descriptions for the BXI_ENABLED_DESC and UID_ENABLED_DESC pick
	 * lists in boxDataSet.
	 */
	protected StorageDataSet booleanDataSet;

	/**
	 * Code table behind the UNBOX_RSN_DESC pick list. Choosing a description writes the matching
	 * CODE into UNBOX_RSN.
	 */
	protected StorageDataSet unBoxRsnDataSet;

	/**
	 * Holds the eight document types that prepared() keeps. filterRelDocTypes() narrows it further
	 * for the chosen unbox reason, and the REL_DOC_TYPE_DESC pick list reads from it.
	 */
	protected StorageDataSet relDocTypeDataSet;

	// Specification DataSets:
	protected StorageDataSet specDataSet;

	// Color DataSets:
	protected StorageDataSet colorDataSet;

	// Resource Bundle
	protected static ResourceBundle res = ResourceBundle.getBundle(UnboxFrame.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * Warehouse record passed from the selection dialog to the WAREH_NUM validator. This saves a
	 * second lookup of the same number. The validator clears it when it finishes successfully.
	 */
	protected Record warehRecord = null;

	/**
	 * Location record passed to the LOC_NUM validator. It is filled either by the location dialog
	 * or by the warehouse validator when it presets the unpacking location.
	 */
	protected Record locRecord = null;

	/**
	 * Related document found by the select dialog or fetched by the REL_DOC_NUM validator. The
	 * validator uses it to copy the document's owner unit into the options row.
	 */
	protected Record relDocRecord = null;

	// Wire Workers
	protected VisibleWireWorker worker = new VisibleWireWorker();

	// Status Variables:
	protected boolean canDo = false;

	/**
	 * Narrows relDocTypeDataSet for an unbox reason. "L" keeps SLC, PRC, CPR, IBC, IRC and TFN,
	 * "R" keeps only GRN, and "D" keeps only GDN. The UNBOX_RSN change listener calls it before
	 * setting REL_DOC_TYPE, so the type pick list offers only the kept rows.
	 */
	private void filterRelDocTypes(String relDocType) {
		// reset() first so the list is filtered again from the full set. Without it, a second
		// reason would only narrow what an earlier reason had already removed.
		relDocTypeDataSet.reset();
		relDocTypeDataSet.first();
		// Rows are filtered in place: next() only advances when a row is kept, and deleteRow()
		// moves the cursor onto the following row. Advancing after a delete would skip a row. rc
		// is fixed before the loop, so it runs once per original row.
		for (int r = 0, rc = relDocTypeDataSet.rowCount(); r < rc; r++) {
			// Example for reason "R" over rows GDN, GRN, SLC. In pass one GDN is deleted and the
			// cursor lands on GRN. In pass two GRN is kept and next() moves to SLC. In pass three
			// SLC is deleted. Three passes leave one row.
			String code = relDocTypeDataSet.getString("CODE");
			// Any reason other than "L", "R" or "D" matches no branch, and the cursor never moves.
			// Every remaining row is then kept.
			if (relDocType.equals("L")) {
				// For "L", the six contract and note types are kept, and the GDN and GRN rows are
				// removed.
				if (code.equals("SLC") || code.equals("PRC")
						|| code.equals("CPR") || code.equals("IBC")
						|| code.equals("IRC") || code.equals("TFN")) {
					relDocTypeDataSet.next();
				} else
					relDocTypeDataSet.deleteRow();
			} else if (relDocType.equals("R")) {
				if (code.equals("GRN")) {
					relDocTypeDataSet.next();
				} else
					relDocTypeDataSet.deleteRow();
			} else if (relDocType.equals("D")) {
				if (code.equals("GDN")) {
					relDocTypeDataSet.next();
				} else
					relDocTypeDataSet.deleteRow();
			}
		}
	}

	// Status Variables:
	protected boolean modified = false;

	/**
	 * True from the first boxDataSet change after a scan until a successful unbox clears it.
	 * Closing the frame, scanning again and the unbox action all read it.
	 */
	protected boolean isModified() {
		return modified;
	}

	/**
	 * Recomputed by showStatus() from the options row. While it is false, the scan listener
	 * refuses a box and the box input panel stays disabled.
	 */
	protected boolean isOptionsComplete = false;

	/**
	 * Calls that do not change the flag return early, so showStatus() is not called again for
	 * nothing. Clearing the flag merges pending changes, so the data sets no longer report edits.
	 */
	protected void setModified(boolean modified) {
		if (this.modified == modified) {
			return;
		}
		if (modified == false) {
			if (masterDataSet.changesPending()) {
				masterDataSet.mergeChanges(true);
			}
			if (detailDataSet.changesPending()) {
				detailDataSet.mergeChanges(true);
			}
		}
		this.modified = modified;
		showStatus();
	}

	/**
	 * Shared condition tree for the related-document dialog. The custom edit listener clears it
	 * and gives it a new AND root each time, so conditions for an earlier type do not carry over.
	 */
	protected ConditionTree filterTree = new ConditionTree();

	/**
	 * Controls a box input panel setting. It is read from a patterned system parameter under the
	 * key "UBN" and applied to boxInputPanel at the end of prepared().
	 */
	private boolean freezeAtWrong;

	/**
	 * Sets canDo from a check of the UNBOX privilege. When canDo ends up false, the load hook
	 * closes the frame; otherwise showStatus() uses it to gate box input and the unbox action.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder roIdVariantHolder = new VariantHolder();
		canDo = SysUserPaHelper.validate(null, "UNBOX", Global.UNKNOWN_ID,
				roIdVariantHolder);
	};

	/**
	 * Filled when the frame opens with the data-aware components bound to optionsDataSet.
	 * showStatus() enables or disables all of them through this map according to the modified
	 * flag.
	 */
	private HashMap<DataSetAware, Boolean> dataAwareEnabledMap = new HashMap<DataSetAware, Boolean>();

	// Construct the frame
	public UnboxFrame() {
		// pack() further down replaces this size with the preferred size of the content. The
		// origin stays at 0,0.
		this.setBounds(0, 0, 800, 600);
		// Closing is left to internalFrameClosing, so a pending scan can be confirmed first.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// A failure while building the components is only printed. The constructor then carries on
		// with the listeners below.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
		// The label looks like a link. Opening the document itself is done by
		// RelDocNumFieldMouseListener on a double-click in the number field.
		UIHelper.enableHyperlink(this.relDocNumLabel, true);
		// Each new options row is seeded with the logged-in owner unit (OWNER_ID from the consumer
		// environment) and with defaultUnboxKind. prepared() inserts that row, so prepareData()
		// has already set defaultUnboxKind when this runs.
		this.optionsDataSet.addEditListener(new EditAdapter() {
			@Override
			public void inserted(DataSet dataSet) {
				dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
				optionsDataSet.setString("UNBOX_KIND", defaultUnboxKind);
			}
		});
		// Any change to the options row recomputes isOptionsComplete. It also refreshes which
		// controls are enabled, so clearing a required option disables scanning at once.
		this.optionsDataSet.addDataChangeListener(new DataChangeAdapter() {
			@Override
			public void dataChanged(DataChangeEvent e) {
				showStatus();
			}
		});
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				// The worker is attached when the frame opens, not in the constructor. The title
				// and panels exist by then.
				worker.attachDesktop(UnboxFrame.this.getTitle(),
						3, scanPanel, new Component[] {
								toolBar, detailPanel });
				// Maps optionsDataSet to dataAwareEnabledMap. listDataAwareComponents walks the
				// content pane and fills the map with the components bound to that data set.
				HashMap<DataSet, HashMap<DataSetAware, Boolean>> params = new HashMap<DataSet, HashMap<DataSetAware, Boolean>>();
				params.put(optionsDataSet, dataAwareEnabledMap);
				// The data-aware components bound to optionsDataSet are collected here.
				// showStatus() can then switch them all off while a scan is pending.
				DataSetHelper.listDataAwareComponents(getContentPane(), params);
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Hook, corrector and resumer clear each other on the first call. A later
						// worker.start() by UnboxAction then does not run these loading callbacks.
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						// ok stays true only when prepared() completes. Any exception is shown to
						// the user and then leads to the close below.
						boolean ok = true;
						try {
							prepared(result);
						} catch (Exception ex) {
							ok = false;
							JOptionPane.showMessageDialog(UnboxFrame.this,
									ExceptionFormat.format(ex), getTitle(),
									JOptionPane.ERROR_MESSAGE);
						}
						// The frame closes by itself when loading fails or the user lacks the
						// UNBOX privilege.
						if (canDo && ok) {
							showStatus();
						} else {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					}
				});
				// Runs when the load work throws, including a failed remote call in prepareData()
				// or checkPrivileges(). It detaches the loading callbacks and closes the frame.
				worker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable ex) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						// Directly close this window
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// The resumer path also closes the frame. The frame stays open only after hook
				// runs prepared() without error and canDo is true.
				worker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						// prepareData() runs before checkPrivileges(). A privilege failure
						// therefore still goes through the corrector and closes the frame.
						Object result = prepareData();
						checkPrivileges();
						return result;
					}
				});
				// start() runs work(), and its result goes to hook, which passes it to prepared().
				// UnboxAction later reuses the same worker with its own callbacks.
				worker.start();
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				// Closing with a pending scanned box needs confirmation. Answering anything but
				// Yes keeps the frame open. DO_NOTHING_ON_CLOSE makes this handler the only close
				// path.
				if (isModified()) {
					if (JOptionPane.showConfirmDialog(
							UnboxFrame.this,
							res.getString("MSG_EXIT_PROMPT_WHEN_SCANNING"),
							UnboxFrame.this.getTitle(),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
						return;
					}
				}
				// The worker is interrupted before disposal, so a load or submit still running is
				// stopped along with the frame.
				worker.interrupt();
				UnboxFrame.this.dispose();
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				// Toolbars dragged out into their own windows are not disposed with the frame.
				// Their top-level windows are disposed explicitly here.
				for (int i = 0, a = new JToolBar[] { toolBar, detailToolBar }.length; i < a; i++) {
					JToolBar t = new JToolBar[] { toolBar, detailToolBar }[i];
					Container w = t.getTopLevelAncestor();
					if (w instanceof Window) {
						((Window) w).dispose();
					}
				}
			}
		});
		// Receives the scanned record set, whose first record carries BOX_CODE and BOX. An
		// exception thrown here leaves the box and detail data unchanged. The one exception is the
		// kind check, which clears UNBOX_KIND first.
		this.boxInputPanel.listener = new BoxInputListener() {
			public void input(RecordSet recordSet) throws Exception {
				// Scans are ignored while the detail table is read-only. initComponents sets the
				// detail data set non-editable.
				if (detailTable.isEditable() == false) {
					return;
				}
				// Only one box can be held at a time. A second scan is refused until the current
				// one is unboxed, or the frame is closed after confirmation.
				if (isModified()) {
					JOptionPane
							.showMessageDialog(
									UnboxFrame.this,
									res
											.getString("MSG_TASK_IS_NOT_COMPLETE_CAN_NOT_SCAN"),
									getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// This test comes after the pending-box test. A user who still holds a box sees
				// that message, not the incomplete-options one.
				if (isOptionsComplete == false) {
					JOptionPane.showMessageDialog(UnboxFrame.this, res
							.getString("MSG_SCAN_OPTIONS_IS_NOT_COMPLETE"),
							getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Posts any detail row still being edited before BoxHelper adds the rows from the
				// new box.
				detailDataSet.post();
				// A new Box stub is created for each scan from the current consumer session.
				Box box = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Box.class);
				VariantHolder dataVariantHolder = new VariantHolder();
				dataVariantHolder.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(), null };
				// Receives the error text when get() fails. That text becomes the message of the
				// RuntimeException below.
				VariantHolder codeVariantHolder = new VariantHolder();
				// A BOX value other than 1 marks a multi-box scan. The value is passed on to
				// BoxHelper.fillInDetail.
				boolean multipleBoxes = recordSet.getRecord(0).getField("BOX")
						.getNumber().compareTo(BigDecimal.ONE) != 0;
				if (box
						.get(recordSet.getRecord(0).getField("BOX_CODE")
								.toString(), dataVariantHolder,
								codeVariantHolder) == false) {
					throw new RuntimeException((String) codeVariantHolder.value);
				}
				// Slot 0 of the holder receives the box header and slot 1 the box detail. Slot 2
				// is left null.
				RecordSet boxRecordSet = ((RecordSet[]) dataVariantHolder.value)[0];
				RecordSet detailRecordSet = ((RecordSet[]) dataVariantHolder.value)[1];
				// The kind and its description are read from the options row. The description is
				// used only to name the rejected kind in the error.
				String unboxKind = optionsDataSet.getString("UNBOX_KIND");
				String unboxKindDesc = optionsDataSet
						.getString("UNBOX_KIND_DESC");
				// BXI_ENABLED on the box header decides which unbox kinds are allowed for it in
				// the check below.
				boolean bxiEnabled = BoolStr.getBoolean(boxRecordSet
						.getRecord(0).getField("BXI_ENABLED").toString());
				// Only a box whose PROGRESS is "PK" may be unboxed. Any other state is rejected
				// with the box code in the message.
				if (!boxRecordSet.getRecord(0).getField("PROGRESS").toString()
						.equals("PK")) {
					throw new Exception(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_IS_NOT_VALID"),
									DataModel.getDefault().getCaption(
											"BOX"), recordSet.getRecord(0)
											.getField("BOX_CODE").toString()));
				} else if (bxiEnabled && unboxKind.equals("BB")
						|| !bxiEnabled && (unboxKind.equals("AB") || unboxKind
								.equals("AA"))) {
					// Example: a box with BXI_ENABLED true is rejected for kind "BB", and one with
					// BXI_ENABLED false is rejected for "AB" or "AA". Clearing UNBOX_KIND makes
					// isOptionsComplete false, so the user must choose a fitting kind before the
					// next scan.
					optionsDataSet.setAssignedNull("UNBOX_KIND");
					throw new Exception(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_IS_NOT_VALID"),
									DataModel.getDefault().getCaption(
											"UBN.UNBOX_KIND"), unboxKindDesc));
				}
				// The detail rows are filled before boxDataSet is written. Each boxDataSet write
				// fires BoxDataSetDataChangeListener, which marks the frame modified and refreshes
				// the status. The row count then already includes the new rows.
				BoxHelper.fillInDetail(detailRecordSet, multipleBoxes,
						detailDataSet, "QTY", null, null, null, null);
				// The header fields are copied one column at a time from the first box record.
				// PROD_CLS_ID, COLOR_ID and SAT_ID are numbers; the code and name columns are
				// strings.
				boxDataSet.setBigDecimal("PROD_CLS_ID", boxRecordSet
						.getRecord(0).getField("PROD_CLS_ID").getNumber());
				boxDataSet.setString("PROD_CLS_CODE", boxRecordSet.getRecord(0)
						.getField("PROD_CLS_CODE").getString());
				boxDataSet.setString("PROD_NAME", boxRecordSet.getRecord(0)
						.getField("PROD_NAME").getString());
				// COLOR_ID is the key that the COLOR_CODE and COLOR_NAME pick lists resolve in
				// colorDataSet, so those two names appear without being copied.
				boxDataSet.setBigDecimal("COLOR_ID", boxRecordSet.getRecord(0)
						.getField("COLOR_ID").getNumber());
				boxDataSet.setString("BOX_CODE", boxRecordSet.getRecord(0)
						.getField("BOX_CODE").getString());
				boxDataSet.setBigDecimal("SAT_ID", boxRecordSet.getRecord(0)
						.getField("SAT_ID").getNumber());
				boxDataSet.setString("SAT_NUM", boxRecordSet.getRecord(0)
						.getField("SAT_NUM").getString());
				boxDataSet.setString("BXI_ENABLED", boxRecordSet.getRecord(0)
						.getField("BXI_ENABLED").getString());
				// TTL_QTY is taken from the box header as stored, not computed from the detail QTY
				// values. It drives totalQtyLabel.
				boxDataSet.setBigDecimal("TTL_QTY", boxRecordSet.getRecord(0)
						.getField("TTL_QTY").getNumber());
				// UID_ENABLED is shown through the UID_ENABLED_DESC pick list over booleanDataSet,
				// the same way BXI_ENABLED is shown.
				boxDataSet.setString("UID_ENABLED", boxRecordSet.getRecord(0)
						.getField("UID_ENABLED").getString());
			}
		};
	}

	// Initialize component
	private void initComponents() throws Exception {
		// Create DataSets, Columns and so on
		this.optionsDataSet = new StorageDataSet();
		this.unBoxKindDataSet = new StorageDataSet();
		this.detailTdDataSet = new TdDataSet();
		this.masterDataSet = new StorageDataSet();
		this.relDocTypeDataSet = new StorageDataSet();
		this.unBoxRsnDataSet = new StorageDataSet();
		this.boxDataSet = new StorageDataSet();
		// The listener is registered before any columns or rows exist, so the first header write
		// after a scan is already seen.
		this.boxDataSet.addDataChangeListener(new BoxDataSetDataChangeListener());
		this.booleanDataSet = new StorageDataSet();
		this.detailDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		// Each column is described by a model name in TABLE.COLUMN form. Options columns carry the
		// listeners that validate input and fill derived fields.
		Column optionsUnitIdColumn = new Column();
		optionsUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
		Column optionsUnitCodeColumn = new Column();
		optionsUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column optionsUnitNameColumn = new Column();
		optionsUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		Column optionsWarehIdColumn = new Column();
		optionsWarehIdColumn.setModel("WAREH.WAREH_ID");
		Column optionsWarehNumColumn = new Column();
		// The change listener validates a typed or picked warehouse number and fills WAREH_ID,
		// WAREH_NAME and LOC_ADOPTED. The custom edit listener opens the warehouse selection
		// dialog and hands its record over through warehRecord.
		optionsWarehNumColumn.addColumnChangeListener(new OptionsDataSetWarehNumColumnChangeListener());
		optionsWarehNumColumn.addColumnCustomEditListener(new OptionsDataSetWarehNumColumnCustomEditListener());
		optionsWarehNumColumn.setModel("WAREH.WAREH_NUM");
		Column optionsWarehNameColumn = new Column();
		optionsWarehNameColumn.setModel("WAREH.WAREH_NAME");
		Column optionsLocAdoptedColumn = new Column();
		optionsLocAdoptedColumn.setModel("WAREH.LOC_ADOPTED");
		optionsLocAdoptedColumn.setVisible(0);
		Column optionsUbnLocIdColumn = new Column();
		optionsUbnLocIdColumn.setModel("UBN.LOC_ID");
		optionsUbnLocIdColumn.setVisible(0);
		Column optionsLocNumColumn = new Column();
		// Location input is validated against the warehouse in WAREH_ID. The custom edit listener
		// opens the location dialog for that warehouse.
		optionsLocNumColumn.addColumnChangeListener(new OptionsDataSetLocNumColumnChangeListener());
		optionsLocNumColumn.addColumnCustomEditListener(new OptionsDataSetLocNumColumnCustomEditListener());
		optionsLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
		Column optionsUnBoxRsnColumn = new Column();
		// Changing the reason narrows the related-document types and sets or clears REL_DOC_TYPE.
		optionsUnBoxRsnColumn.addColumnChangeListener(new OptionsDataSetUnBoxRsnColumnChangeListener());
		optionsUnBoxRsnColumn.setModel("UBN.UNBOX_RSN");
		Column optionsUnBoxRsnDescColumn = new Column();
		// Picking a description writes the matching CODE into UNBOX_RSN. That write fires the
		// reason change listener above.
		optionsUnBoxRsnDescColumn.setPickList(new PickListDescriptor(
				unBoxRsnDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "UNBOX_RSN" },
				"DESCRIPTION", true));
		optionsUnBoxRsnDescColumn.setModel("SYS_CODE_DESC.UNBOX_RSN_DESC");
		Column optionsUnBoxKindColumn = new Column();
		optionsUnBoxKindColumn.setModel("UBN.UNBOX_KIND");
		Column optionsUnboxKindDescColumn = new Column();
		// Picking a kind description writes the matching CODE into UNBOX_KIND, which the scan
		// listener checks against the box.
		optionsUnboxKindDescColumn.setPickList(new PickListDescriptor(
				unBoxKindDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "UNBOX_KIND" }, "DESCRIPTION", true));
		optionsUnboxKindDescColumn.setModel("SYS_CODE_DESC.UNBOX_KIND_DESC");
		Column optionsRelDocTypeColumn = new Column();
		// A type change clears REL_DOC_NUM. Its validator refuses a type until an unbox reason is
		// set.
		optionsRelDocTypeColumn.addColumnChangeListener(new OptionsDataSetRelDocTypeColumnChangeListener());
		optionsRelDocTypeColumn.setModel("UBN.REL_DOC_TYPE");
		optionsRelDocTypeColumn.setVisible(0);
		Column optionsRelDocTypeDescColumn = new Column();
		optionsRelDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
		optionsRelDocTypeDescColumn.setPickList(new PickListDescriptor(
				relDocTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "REL_DOC_TYPE" }, "DESCRIPTION", true));
		optionsRelDocTypeDescColumn.setCalcType(3);
		Column optionsRelDocNumColumn = new Column();
		// The custom edit listener opens a filtered document dialog. The change listener fetches
		// and checks the entered number and stores the document's owner unit.
		optionsRelDocNumColumn.addColumnCustomEditListener(new OptionsDataSetRelDocNumColumnCustomEditListener());
		optionsRelDocNumColumn.addColumnChangeListener(new OptionsDataSetRelDocNumColumnChangeListener());
		optionsRelDocNumColumn.setModel("UBN.REL_DOC_NUM");
		Column optionsRelDocUnitIdColumn = new Column();
		optionsRelDocUnitIdColumn.setModel("UBN.REL_DOC_UNIT_ID");
		optionsRelDocUnitIdColumn.setVisible(0);
		Column optionsRelDocUnitCodeColumn = new Column();
		optionsRelDocUnitCodeColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
		optionsRelDocUnitCodeColumn.setVisible(0);
		Column optionsRelDocUnitNameColumn = new Column();
		optionsRelDocUnitNameColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
		optionsRelDocUnitNameColumn.setVisible(0);
		Column optionsBoxSatIdColumn = new Column();
		optionsBoxSatIdColumn.setModel("BOX.SAT_ID");
		optionsBoxSatIdColumn.setVisible(0);
		Column optionsSatNumColumn = new Column();
		optionsSatNumColumn.setModel("SAT.SAT_NUM");
		// All options live in this single data set with one row, which prepared() inserts.
		// showStatus() and beforeSave() read from it.
		this.optionsDataSet.setColumns(new Column[] { optionsUnitIdColumn,
				optionsUnitCodeColumn, optionsUnitNameColumn,
				optionsWarehIdColumn, optionsWarehNumColumn,
				optionsWarehNameColumn, optionsLocAdoptedColumn,
				optionsUbnLocIdColumn, optionsLocNumColumn,
				optionsUnBoxRsnColumn, optionsUnBoxRsnDescColumn,
				optionsUnBoxKindColumn, optionsUnboxKindDescColumn,
				optionsRelDocTypeColumn, optionsRelDocTypeDescColumn,
				optionsRelDocNumColumn, optionsRelDocUnitIdColumn,
				optionsRelDocUnitCodeColumn, optionsRelDocUnitNameColumn,
				optionsBoxSatIdColumn, optionsSatNumColumn });
		this.optionsDataSet.open();
		Column boxBoxCodeColumn = new Column();
		boxBoxCodeColumn.setModel("BOX.BOX_CODE");
		Column boxBxiEnabled = new Column();
		boxBxiEnabled.setVisible(0);
		boxBxiEnabled.setModel("BOX.BXI_ENABLED");
		Column boxBxiEnabledDesc = new Column();
		// Shows the box flag as a description looked up in booleanDataSet, with BXI_ENABLED as the
		// hidden key.
		boxBxiEnabledDesc.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
		boxBxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		Column boxProdClsIdColumn = new Column();
		boxProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
		boxProdClsIdColumn.setVisible(0);
		Column boxProdClsCodeColumn = new Column();
		boxProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column boxProdNameColumn = new Column();
		boxProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		Column boxColorIdColumn = new Column();
		boxColorIdColumn.setModel("BOX.COLOR_ID");
		boxColorIdColumn.setVisible(0);
		Column colorCodeColumn = new Column();
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		colorCodeColumn.setVisible(0);
		// Color code and name are looked up by COLOR_ID in colorDataSet, so only the ID needs to
		// be stored in boxDataSet.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setCalcType(3);
		Column colorNameColumn = new Column();
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setCalcType(3);
		Column boxProdIdColumn = new Column();
		boxProdIdColumn.setModel("BOX.PROD_ID");
		boxProdIdColumn.setVisible(0);
		Column productCodeColumn = new Column();
		productCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column boxEgnStrColumn = new Column();
		boxEgnStrColumn.setModel("BOX.EGN_STR");
		Column boxSatIdColumn = new Column();
		boxSatIdColumn.setModel("BOX.SAT_ID");
		boxSatIdColumn.setVisible(0);
		Column boxSatNumColumn = new Column();
		boxSatNumColumn.setModel("SAT.SAT_NUM");
		Column boxBoxStdIdColumn = new Column();
		boxBoxStdIdColumn.setVisible(0);
		boxBoxStdIdColumn.setModel("BOX.BOX_STD_ID");
		Column boxSpecGrpIdColumn = new Column();
		boxSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		boxSpecGrpIdColumn.setVisible(0);
		Column boxTtlQtyColumn = new Column();
		boxTtlQtyColumn.setModel("BOX.TTL_QTY");
		Column boxEffectiveColumn = new Column();
		boxEffectiveColumn.setModel("BOX.EFFECTIVE");
		boxEffectiveColumn.setVisible(0);
		Column boxProgressColumn = new Column();
		boxProgressColumn.setModel("BOX.PROGRESS");
		boxProgressColumn.setVisible(0);
		Column boxRemarksColumn = new Column();
		boxRemarksColumn.setModel("BOX.REMARKS");
		Column uidEnabledColumn = new Column();
		uidEnabledColumn.setVisible(0);
		uidEnabledColumn.setModel("BOX.UID_ENABLED");
		Column uidEnabledDescColumn = new Column();
		uidEnabledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UID_ENABLED" }, "DESCRIPTION", true));
		uidEnabledDescColumn.setModel("SYS_CODE_DESC.UID_ENABLED_DESC");
		boxDataSet.setColumns(new Column[] { boxBoxCodeColumn, boxBxiEnabled,
				boxBxiEnabledDesc, boxProdClsIdColumn, boxProdClsCodeColumn,
				boxProdNameColumn, boxColorIdColumn, colorCodeColumn,
				colorNameColumn, boxProdIdColumn, productCodeColumn,
				boxEgnStrColumn, boxSatIdColumn, boxSatNumColumn,
				boxBoxStdIdColumn, boxSpecGrpIdColumn, boxTtlQtyColumn,
				boxEffectiveColumn, boxProgressColumn, boxRemarksColumn,
				uidEnabledColumn, uidEnabledDescColumn });
		boxDataSet.open();
		// Master columns describe the unbox note header. beforeSave() fills them from the options
		// and box data sets, and UnboxAction sends this data set to the server.
		Column masterUnitIdColumn = new Column();
		masterUnitIdColumn.setModel("UBN.UNIT_ID");
		masterUnitIdColumn.setVisible(0);
		Column maasterUnitCodeColumn = new Column();
		maasterUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		maasterUnitCodeColumn.setVisible(0);
		Column masterUnitNameColumn = new Column();
		masterUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		masterUnitNameColumn.setVisible(0);
		Column masterUbnNumColumn = new Column();
		masterUbnNumColumn.setModel("UBN.UBN_NUM");
		Column masterDocDateColumn = new Column();
		masterDocDateColumn.setModel("UBN.DOC_DATE");
		Column masterWarehIdColumn = new Column();
		masterWarehIdColumn.setModel("UBN.WAREH_ID");
		masterWarehIdColumn.setVisible(0);
		Column masterLocAdoptedColumn = new Column();
		masterLocAdoptedColumn.setModel("WAREH.LOC_ADOPTED");
		masterLocAdoptedColumn.setVisible(0);
		Column masterBxiEnabledColumn = new Column();
		masterBxiEnabledColumn.setModel("BOX.BXI_ENABLED");
		masterBxiEnabledColumn.setVisible(0);
		Column masterBoxStdIdColumn = new Column();
		masterBoxStdIdColumn.setModel("BOX.BOX_STD_ID");
		masterBoxStdIdColumn.setVisible(0);
		Column masterLocIdColumn = new Column();
		masterLocIdColumn.setModel("UBN.LOC_ID");
		masterLocIdColumn.setVisible(0);
		Column masterBoxCodeColumn = new Column();
		masterBoxCodeColumn.setModel("BOX.BOX_CODE");
		Column masterRelDocTypeColumn = new Column();
		masterRelDocTypeColumn.setModel("UBN.REL_DOC_TYPE");
		masterRelDocTypeColumn.setVisible(0);
		Column masterRelDocUnitIdColumn = new Column();
		masterRelDocUnitIdColumn.setModel("UBN.REL_DOC_UNIT_ID");
		masterRelDocUnitIdColumn.setVisible(0);
		Column masterRelDocNumColumn = new Column();
		masterRelDocNumColumn.setModel("UBN.REL_DOC_NUM");
		Column masterUnboxRsnColumn = new Column();
		masterUnboxRsnColumn.setModel("UBN.UNBOX_RSN");
		masterUnboxRsnColumn.setVisible(0);
		Column masterUnboxKindColumn = new Column();
		masterUnboxKindColumn.setModel("UBN.UNBOX_KIND");
		masterUnboxKindColumn.setVisible(0);
		Column upkrIdColumn = new Column();
		upkrIdColumn.setModel("UBN.UPKR_ID");
		upkrIdColumn.setVisible(0);
		Column upkrNumColumn = new Column();
		upkrNumColumn.setModel("UPKR.UPKR_NUM");
		Column upkrNameColumn = new Column();
		upkrNameColumn.setModel("UPKR.UPKR_NAME");
		Column upkTimeColumn = new Column();
		upkTimeColumn.setModel("UBN.UPK_TIME");
		Column masterOprIdColumn = new Column();
		masterOprIdColumn.setModel("UBN.OPR_ID");
		masterOprIdColumn.setVisible(0);
		Column masterOprNumColumn = new Column();
		masterOprNumColumn.setModel("OPR.OPR_NUM");
		Column masterOprNameColumn = new Column();
		masterOprNameColumn.setModel("OPR.OPR_NAME");
		Column masterOpTimeColumn = new Column();
		masterOpTimeColumn.setModel("UBN.OP_TIME");
		Column masterEffectiveColumn = new Column();
		masterEffectiveColumn.setModel("UBN.EFFECTIVE");
		masterEffectiveColumn.setVisible(0);
		Column masterProgressColumn = new Column();
		masterProgressColumn.setModel("UBN.PROGRESS");
		masterProgressColumn.setVisible(0);
		Column cancelledColumn = new Column();
		cancelledColumn.setModel("UBN.CANCELLED");
		cancelledColumn.setVisible(0);
		Column masterRemarksColumn = new Column();
		masterRemarksColumn.setModel("UBN.REMARKS");
		this.masterDataSet.setColumns(new Column[] { masterUnitIdColumn,
				maasterUnitCodeColumn, masterUnitNameColumn, masterUbnNumColumn,
				masterDocDateColumn, masterWarehIdColumn,
				masterLocAdoptedColumn, masterBxiEnabledColumn,
				masterBoxStdIdColumn, masterLocIdColumn, masterBoxCodeColumn,
				masterRelDocTypeColumn, masterRelDocUnitIdColumn,
				masterRelDocNumColumn, masterUnboxRsnColumn,
				masterUnboxKindColumn, masterOprIdColumn, masterOprNumColumn,
				masterOprNameColumn, masterOpTimeColumn, upkrIdColumn,
				upkrNumColumn, upkrNameColumn, upkTimeColumn,
				masterEffectiveColumn, masterProgressColumn, cancelledColumn,
				masterRemarksColumn });
		this.masterDataSet.open();
		// Detail columns describe the box contents as BoxHelper.fillInDetail writes them. Spec and
		// color names come from pick lists on the IDs.
		Column boxDtlProdIdColumn = new Column();
		boxDtlProdIdColumn.setModel("BOX_DTL.PROD_ID");
		boxDtlProdIdColumn.setVisible(0);
		Column detailProductCodeColumn = new Column();
		detailProductCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setModel("PRODUCT.PROD_CLS_ID");
		prodClsIdColumn.setVisible(0);
		Column detailProdClsCodeColumn = new Column();
		detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		detailProdClsCodeColumn.setVisible(0);
		Column detailProdNameColumn = new Column();
		detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		detailProdNameColumn.setDataType(Variant.STRING);
		Column detailSpecGrpIdColumn = new Column();
		detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		detailSpecGrpIdColumn.setVisible(0);
		Column qtyDigitColumn = new Column();
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		qtyDigitColumn.setVisible(0);
		Column prodClsColorIdColumn = new Column();
		prodClsColorIdColumn.setModel("PROD_CLS.COLOR_ID");
		prodClsColorIdColumn.setVisible(0);
		Column detailColorCodeColumn = new Column();
		detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
		detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		detailColorCodeColumn.setVisible(0);
		Column detailColorNameColumn = new Column();
		detailColorNameColumn.setModel("COLOR.COLOR_NAME");
		detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		Column prodSpecIdColumn = new Column();
		prodSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		prodSpecIdColumn.setVisible(0);
		Column specCodeColumn = new Column();
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		Column specNumColumn = new Column();
		specNumColumn.setModel("SPEC.SPEC_NUM");
		specNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setVisible(0);
		Column detailSpecNameColumn = new Column();
		detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
		detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		Column editionColumn = new Column();
		editionColumn.setVisible(0);
		editionColumn.setModel("PROD_CLS.EDITION");
		Column lineNumColumn = new Column();
		lineNumColumn.setModel("BOX_DTL.LINE_NUM");
		lineNumColumn.setVisible(0);
		Column rowNumColumn = new Column();
		rowNumColumn.setModel("BOX_DTL.ROW_NUM");
		rowNumColumn.setVisible(0);
		Column qtyColumn = new Column();
		qtyColumn.setModel("BOX_DTL.QTY");
		Column sumQtyColumn = new Column();
		sumQtyColumn.setVisible(0);
		// Aggregates QTY over all detail rows, because no group columns are given. Example: rows
		// with QTY 3, 5 and 2 give 10.
		sumQtyColumn.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		sumQtyColumn.setCalcType(2);
		sumQtyColumn.setModel("BOX.TTL_QTY");
		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setScale(0);
		maxLineNumColumn.setPrecision(6);
		maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");
		Column maxRowNumColumn = new Column();
		maxRowNumColumn.setVisible(0);
		// MAX_ROW_NUM is the highest ROW_NUM. prepared() names it alongside ROW_NUM in the last
		// key spec of detailTdDataSet.
		maxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM",
				new MaxAggOperator()));
		maxRowNumColumn.setCalcType(2);
		maxRowNumColumn.setScale(0);
		maxRowNumColumn.setPrecision(6);
		maxRowNumColumn.setDataType(Variant.BIGDECIMAL);
		maxRowNumColumn.setColumnName("MAX_ROW_NUM");
		this.detailDataSet.setColumns(new Column[] { boxDtlProdIdColumn,
				detailProductCodeColumn, prodClsIdColumn,
				detailProdClsCodeColumn, detailProdNameColumn,
				detailSpecGrpIdColumn, qtyDigitColumn, prodClsColorIdColumn,
				detailColorCodeColumn, detailColorNameColumn, prodSpecIdColumn,
				specCodeColumn, specNumColumn, detailSpecNameColumn,
				editionColumn, lineNumColumn, rowNumColumn, qtyColumn,
				sumQtyColumn, maxLineNumColumn, maxRowNumColumn });
		this.detailDataSet.open();
		// Marks the detail data set as not editable, so rows are not changed by hand in the table.
		this.detailDataSet.setEditable(false);
		// Set attributes of current object
		this.setTitle(DataModel.getDefault().getCaption("UNBOX"));
		this.setIconifiable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);

		// Setup this frame
		this.closeButton = new JButton();
		// The action supplies the icon, tooltip and enabled state. setText("") hides the action's
		// caption, so the toolbar shows only the icon. closeAction and unboxAction are field
		// initializers, which run before the constructor body, so they are already set here.
		this.closeButton.setAction(this.closeAction);
		this.closeButton.setText(""); // don't remove this line

		// Enabled and disabled through unboxAction by showStatus(), not on the button itself.
		this.unboxButton = new JButton();
		this.unboxButton.setAction(this.unboxAction);
		this.unboxButton.setText(""); // don't remove this line

		this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.toolBar.add(this.unboxButton);
		getContentPane().add(this.toolBar, java.awt.BorderLayout.NORTH);

		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new BorderLayout());
		getContentPane().add(this.centerPanel, java.awt.BorderLayout.CENTER);

		this.headerPanel = new JPanel();
		this.headerPanel.setLayout(new BorderLayout());
		this.centerPanel.add(this.headerPanel, java.awt.BorderLayout.NORTH);

		this.optionsPanel = new JPanel();
		this.optionsPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		this.headerPanel.add(this.optionsPanel);
		// Thirteen columns and four rows, each at least 5 pixels. Labels sit in columns 1, 4, 7
		// and 10, fields in 2, 5, 8 and 11, and controls in rows 0 and 2. Columns 0, 3, 6, 9 and
		// 12 and rows 1 and 3 act as 5-pixel gaps.
		GridBagLayout gridBag1 = new GridBagLayout();
		gridBag1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5 };
		gridBag1.rowHeights = new int[] { 5, 5, 5, 5 };
		this.optionsPanel.setLayout(gridBag1);

		this.warehNumLabel = new JLabel();
		this.warehNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NUM"));
		// Labels drawn in the activeCaption color mark the options that showStatus() requires:
		// warehouse, unbox reason and unbox kind.
		this.warehNumLabel.setForeground(SystemColor.activeCaption);
		this.optionsPanel.add(this.warehNumLabel, new GridBagConstraints(1, 0,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.warehNumPanel = new JPanel();
		this.warehNumPanel.setLayout(new BorderLayout());
		this.optionsPanel.add(this.warehNumPanel, new GridBagConstraints(2, 0,
				1, 1, 0.5, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.warehNumField = new JdbTextField();
		this.warehNumField.setColumns(12);
		this.warehNumField.setDataSet(this.optionsDataSet);
		this.warehNumField.setColumnName("WAREH_NUM");
		this.warehNumPanel.add(this.warehNumField);

		this.warehNumButton = new JdbButton();
		this.warehNumButton.setDataSet(this.optionsDataSet);
		this.warehNumButton.setColumnName("WAREH_NUM");
		this.warehNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.warehNumButton
				.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.warehNumPanel.add(this.warehNumButton, BorderLayout.EAST);

		this.warehNameLabel = new JLabel();
		this.warehNameLabel.setText(DataModel.getDefault().getLabel(
				"WAREH.WAREH_NAME"));
		this.optionsPanel.add(this.warehNameLabel, new GridBagConstraints(4, 0,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.warehNameField = new JdbTextField();
		this.warehNameField.setColumns(15);
		// Not editable; the WAREH_NUM validator writes WAREH_NAME after a successful lookup.
		this.warehNameField.setEditable(false);
		this.warehNameField.setDataSet(this.optionsDataSet);
		this.warehNameField.setColumnName("WAREH_NAME");
		this.optionsPanel.add(this.warehNameField, new GridBagConstraints(5, 0,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.locNumLabel = new JLabel();
		this.locNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_LOC.LOC_NUM"));
		this.optionsPanel.add(this.locNumLabel, new GridBagConstraints(7, 0, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.locNumPanel = new JPanel();
		this.locNumPanel.setLayout(new BorderLayout());
		this.optionsPanel.add(this.locNumPanel, new GridBagConstraints(8, 0, 1,
				1, 0.3, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.locNumField = new JdbTextField();
		this.locNumField.setColumns(10);
		this.locNumField.setDataSet(this.optionsDataSet);
		this.locNumField.setColumnName("LOC_NUM");
		this.locNumPanel.add(this.locNumField);

		this.locNumButton = new JdbButton();
		this.locNumButton.setDataSet(this.optionsDataSet);
		this.locNumButton.setColumnName("LOC_NUM");
		this.locNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.locNumButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.locNumPanel.add(this.locNumButton, BorderLayout.EAST);

		this.unboxRsnLabel = new JLabel();
		this.unboxRsnLabel.setForeground(SystemColor.activeCaption);
		this.unboxRsnLabel.setText(DataModel.getDefault().getLabel(
				"UBN.UNBOX_RSN"));
		this.optionsPanel.add(this.unboxRsnLabel, new GridBagConstraints(10, 0,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.unboxRsnComboBox = new JdbComboBox();
		this.unboxRsnComboBox.setDataSet(this.optionsDataSet);
		this.unboxRsnComboBox.setColumnName("UNBOX_RSN_DESC");
		// A prototype of twelve 'A' characters sets the combo box width for the reason
		// descriptions.
		this.unboxRsnComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 12));
		this.optionsPanel.add(this.unboxRsnComboBox, new GridBagConstraints(11,
				0, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.unboxKindLabel = new JLabel();
		this.unboxKindLabel.setForeground(SystemColor.activeCaption);
		this.unboxKindLabel.setText(DataModel.getDefault().getLabel(
				"UBN.UNBOX_KIND"));
		this.optionsPanel.add(this.unboxKindLabel, new GridBagConstraints(1, 2,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.unboxKindComboBox = new JdbComboBox();
		this.unboxKindComboBox.setDataSet(this.optionsDataSet);
		this.unboxKindComboBox.setColumnName("UNBOX_KIND_DESC");
		// An empty prototype keeps the list contents from setting the width; the 0.5 weight in the
		// grid sizes it instead.
		this.unboxKindComboBox.setPrototypeDisplayValue("");
		this.optionsPanel.add(this.unboxKindComboBox, new GridBagConstraints(2,
				2, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.relDocTypeLabel = new JLabel();
		this.relDocTypeLabel.setText(DataModel.getDefault().getLabel(
				"UBN.REL_DOC_TYPE"));
		this.optionsPanel.add(this.relDocTypeLabel, new GridBagConstraints(4, 2,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.relDocTypeComboBox = new JdbComboBox();
		this.relDocTypeComboBox.setDataSet(this.optionsDataSet);
		this.relDocTypeComboBox.setColumnName("REL_DOC_TYPE_DESC");
		this.relDocTypeComboBox.setPrototypeDisplayValue("");
		this.optionsPanel.add(this.relDocTypeComboBox, new GridBagConstraints(
				5, 2, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.relDocNumLabel = new JLabel();
		this.relDocNumLabel.setText(DataModel.getDefault().getLabel(
				"UBN.REL_DOC_NUM"));
		this.optionsPanel.add(this.relDocNumLabel, new GridBagConstraints(7, 2,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.relDocNumPanel = new JPanel();
		this.relDocNumPanel.setLayout(new BorderLayout());
		this.optionsPanel.add(this.relDocNumPanel, new GridBagConstraints(8, 2,
				1, 1, 0.5, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.relDocNumField = new JdbTextField();
		this.relDocNumField.setDataSet(this.optionsDataSet);
		this.relDocNumField.setColumnName("REL_DOC_NUM");
		// A double-click in the number field opens the related document through DocHelper.
		this.relDocNumField.addMouseListener(new RelDocNumFieldMouseListener());
		this.relDocNumPanel.add(this.relDocNumField);

		this.relDocNumButton = new JdbButton();
		this.relDocNumButton.setDataSet(this.optionsDataSet);
		this.relDocNumButton.setColumnName("REL_DOC_NUM");
		this.relDocNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.relDocNumButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		this.relDocNumPanel.add(this.relDocNumButton, BorderLayout.EAST);

		this.totalQtyPanel = new JPanel();
		this.totalQtyPanel.setLayout(new FlowLayout());
		this.totalQtyPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("BOX.TTL_QTY"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_JUSTIFICATION, null,
				null));

		this.totalQtyLabel = new JdbLabel();
		this.totalQtyLabel.setDataSet(this.boxDataSet);
		this.totalQtyLabel.setColumnName("TTL_QTY");
		this.totalQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.totalQtyLabel.setForeground(SystemColor.activeCaption);
		// "0" is shown until a box is scanned; after that, the bound TTL_QTY column sets the text.
		this.totalQtyLabel.setText("0");
		// The font keeps its name and style at triple size. Example: a 12-point font becomes 36
		// points.
		this.totalQtyLabel.setFont(new Font(this.totalQtyLabel
				.getFont().getName(), this.totalQtyLabel.getFont().getStyle(),
				this.totalQtyLabel.getFont().getSize() * 3));
		Dimension size = this.totalQtyLabel.getPreferredSize();
		// The label is sized four times wider than the text "0" at triple font size. This leaves
		// room for larger totals without the layout shifting.
		size.width = size.width * 4;
		this.totalQtyLabel.setPreferredSize(size);
		this.totalQtyPanel.add(this.totalQtyLabel);
		headerPanel.add(this.totalQtyPanel, java.awt.BorderLayout.EAST);

		// This local contentPanel holds the grid of box fields. It is different from the field
		// this.contentPanel, a BorderLayout holder that places this grid in its NORTH.
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("CONTENT"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		// gridBag1 is reused for the box field grid: fourteen 5-pixel columns and two rows. Labels
		// sit in columns 1, 5, 8 and 11 and fields in 2, 6, 9 and 12.
		gridBag1 = new GridBagLayout();
		gridBag1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5 };
		gridBag1.rowHeights = new int[] { 5, 5 };
		contentPanel.setLayout(gridBag1);

		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());

		this.contentPanel = new JPanel();
		// The zero maximum and minimum sizes on this panel let the BorderLayout size it freely
		// instead of its children setting the size.
		this.contentPanel.setMaximumSize(new Dimension(0, 0));
		this.contentPanel.setMinimumSize(new Dimension(0, 0));
		this.contentPanel.setLayout(new BorderLayout());
		this.contentPanel.add(contentPanel, java.awt.BorderLayout.NORTH);
		this.centerPanel.add(this.contentPanel, java.awt.BorderLayout.CENTER);

		this.boxCodeLabel = new JLabel();
		this.boxCodeLabel.setText(DataModel.getDefault().getLabel(
				"BOX.BOX_CODE"));
		contentPanel.add(this.boxCodeLabel, new GridBagConstraints(1, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.boxCodeField = new JdbTextField();
		this.boxCodeField.setEditable(false);
		this.boxCodeField.setDataSet(this.boxDataSet);
		this.boxCodeField.setColumnName("BOX_CODE");
		contentPanel.add(this.boxCodeField, new GridBagConstraints(2, 0, 1, 1,
				1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.boxEnabledLabel = new JLabel();
		this.boxEnabledLabel.setText(DataModel.getDefault().getLabel(
				"BOX.BXI_ENABLED"));
		contentPanel.add(this.boxEnabledLabel, new GridBagConstraints(5, 0, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.boxEnabledField = new JdbTextField();
		this.boxEnabledField.setDataSet(this.boxDataSet);
		this.boxEnabledField.setColumnName("BXI_ENABLED_DESC");
		this.boxEnabledField.setEditable(false);
		contentPanel.add(this.boxEnabledField, new GridBagConstraints(6, 0, 1,
				1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.uidEnabledLabel = new JLabel();
		this.uidEnabledLabel.setText(DataModel.getDefault().getLabel(
				"BOX.UID_ENABLED"));
		contentPanel.add(this.uidEnabledLabel, new GridBagConstraints(8, 0, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.uidEnabledField = new JdbTextField();
		contentPanel.add(this.uidEnabledField, new GridBagConstraints(9, 0, 1,
				1, 1.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.uidEnabledField.setDataSet(this.boxDataSet);
		this.uidEnabledField.setColumnName("UID_ENABLED_DESC");
		this.uidEnabledField.setEditable(false);

		this.boxStdNameLabel = new JLabel();
		this.boxStdNameLabel.setText(DataModel.getDefault().getLabel(
				"BOX_STD.BOX_STD_NAME"));

		contentPanel.add(this.boxStdNameLabel, new GridBagConstraints(11, 0, 1,
				1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.boxStdNameField = new JdbTextField();
		this.boxStdNameField.setEditable(false);
		this.boxStdNameField.setDataSet(this.masterDataSet);
		this.boxStdNameField.setColumnName("BOX_STD_NAME");
		contentPanel.add(this.boxStdNameField, new GridBagConstraints(12, 0, 1,
				1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.detailPanel = new JPanel();
		this.detailPanel.setBorder(new javax.swing.border.TitledBorder(null,
				DataModel.getDefault().getCaption("DETAIL_INFO"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, null,
				null));
		// Added without a constraint, so the detail panel takes the CENTER of this.contentPanel
		// below the box field grid.
		this.contentPanel.add(this.detailPanel);
		this.detailPanel.setLayout(new BorderLayout());

		this.rowCountPanel = new JPanel();
		this.detailPanel.add(this.rowCountPanel, java.awt.BorderLayout.SOUTH);
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		// 5-pixel border rows and columns surround one row. The filler panel in column 1 has
		// weightx 1.0 and takes the extra width, which pushes the prompt and count labels to the
		// right.
		summaryPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
		this.rowCountPanel.setLayout(summaryPanelLayout);

		this.detailFillerPanel = new JPanel();
		this.detailFillerPanel.setLayout(new BorderLayout());
		this.rowCountPanel.add(this.detailFillerPanel, new GridBagConstraints(1,
				1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.rowCountPromptLabel = new JLabel();
		this.rowCountPromptLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountPromptLabel, new GridBagConstraints(
				2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText("0");
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(3, 1,
				1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.detailToolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
				.getCaption("DETAIL")));
		this.detailPanel.add(this.detailToolBar, java.awt.BorderLayout.NORTH);
		this.spreadOutCheckBox = new JCheckBox();
		// spreadCheckListener is a field initializer and is set before initComponents runs. The
		// same listener is reached by prepared() through doClick().
		this.spreadOutCheckBox.addActionListener(this.spreadCheckListener);
		this.spreadOutCheckBox.setText(DataModel.getDefault().getCaption(
				"SPREAD_OUT"));
		this.detailToolBar.add(this.spreadOutCheckBox);

		this.detailTablePane = new TableScrollPane();
		this.detailPanel.add(this.detailTablePane,
				java.awt.BorderLayout.CENTER);

		this.detailTable = new JdbTable();
		this.detailTable.setName("detailTable");
		this.detailTable.setDataSet(this.detailDataSet);
		this.detailTablePane.setViewportView(this.detailTable);
		// The preferred size is counted in rows. Example: with 16-pixel rows the pane asks for 560
		// by 160 pixels.
		Dimension d = new Dimension(this.detailTable.getRowHeight() * 35,
				this.detailTable.getRowHeight() * 10);
		this.detailTablePane.setPreferredSize(d);

		this.centerPanel.add(this.bottomPanel, java.awt.BorderLayout.SOUTH);
		this.scanPanel = new JPanel();
		this.scanPanel.setLayout(new BorderLayout());
		// scanPanel is the panel passed to worker.attachDesktop when the frame opens.
		this.bottomPanel.add(this.scanPanel, java.awt.BorderLayout.WEST);
		this.boxInputPanel = new BoxInputPanel();
		this.boxInputPanel.setNegativeSwitchable(false);
		this.bottomPanel.add(this.boxInputPanel, java.awt.BorderLayout.CENTER);
	}

	// Prepare data in the worker thread
	protected Object prepareData() throws Exception {
		// The order of these slots is the contract with prepared(). Index 3 holds the full
		// DOC_TYPE list, which prepared() narrows to the eight types usable here.
		Object[] result = new Object[9];
		// Indices 0 to 3 hold code tables by category. prepared() loads them into booleanDataSet,
		// unBoxKindDataSet, unBoxRsnDataSet and relDocTypeDataSet in that order.
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("UNBOX_KIND");
		result[2] = SysCodeHelper.getRecordSet("UNBOX_RSN");
		result[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
		// Index 4 feeds colorDataSet and 5 feeds specDataSet. Indices 6 to 8 configure the
		// expanded spec columns of detailTdDataSet.
		result[4] = ColorHelper.getRecordSet();
		result[5] = SpecHelper.getRecordSet();
		result[6] = SpecHelper.getSpecValues();
		result[7] = SpecHelper.getSpecCaptions();
		result[8] = SpecHelper.getDefaultSpecNumber();
		// These fields are set on the worker thread and read later on the EDT. defaultUnboxKind is
		// read in the options inserted() listener, and freezeAtWrong in prepared().
		defaultUnboxKind = SysParameterHelper.getValue("UNBOX_NOTE_DEFAULT_UNBOX_KIND");
		// The parameter value is parsed as a PatternedCodeTable and looked up under the key "UBN".
		// BoolStr turns the entry it finds into a boolean.
		freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"UBN"}, null)
				);
		return result;
	}

	// Show result in the EDT
	protected void prepared(Object result) {
		// Unpacks the array built by prepareData(), using the same index order.
		Object[] r = (Object[]) result;
		// A clone is filtered, so the record set returned by SysCodeHelper is left unchanged.
		RecordSet gdnrs = (RecordSet) ((RecordSet) r[3]).clone();
		// The loop walks backwards because delete(i) shifts later records down. Walking forwards
		// would skip the record after each deletion.
		for (int i=gdnrs.recordCount()-1; i>=0; i--) {
			String docType = gdnrs.getRecord(i).getField("CODE").toString();
			// Only GDN, GRN, SLC, PRC, CPR, IBC, IRC and TFN remain. These are the types the
			// REL_DOC_NUM listeners can look up.
			if (!docType.equals("GDN") && !docType.equals("GRN")
				&& !docType.equals("SLC") && !docType.equals("PRC")
				&& !docType.equals("CPR") && !docType.equals("IBC")
				&& !docType.equals("IRC") && !docType.equals("TFN"))
				gdnrs.delete(i);
		}
		// Lookup data sets are loaded before the options row is inserted, so its pick lists can
		// resolve descriptions from the start.
		DataSetHelper.loadFromRecordSet(this.booleanDataSet, (RecordSet) r[0]);
		DataSetHelper.loadFromRecordSet(this.unBoxKindDataSet,
				(RecordSet) r[1]);
		DataSetHelper
				.loadFromRecordSet(this.unBoxRsnDataSet, (RecordSet) r[2]);
		DataSetHelper
				.loadFromRecordSet(this.relDocTypeDataSet, gdnrs);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) r[4]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) r[5]);
		// Multi-line header settings come from SpecHelper. Header columns are grouped by the
		// SPEC_GRP_ID value of each row.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// These key specs drive the spread view: product class, color, spec columns expanded by
		// SPEC_NUM within SPEC_GRP_ID, and row number. QTY is the only value column.
		detailTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE" + ":" + "*" + "=" + "PROD_CLS_ID" + ";"
						+ "PROD_NAME" + ";" + "QTY_DIGIT" + ";"
						+ "SPEC_GRP_ID",
				"COLOR_CODE" + ":" + "#" + "*" + "=" + "COLOR_ID" + ";"
						+ "COLOR_NAME",
				"SPEC_NUM" + ":" + "" + ":" + "SPEC_GRP_ID" + "=" + "SPEC_ID"
						+ ";" + "SPEC_CODE" + ";" + "SPEC_NAME",
				"" + "*" + "=" + "ROW_NUM" + ";" + "MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "QTY" + "=" + "#S" });
		// QTY is the only value column users can change in the spread view.
		detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// Expanded key values and captions from prepareData() supply the spec columns that the
		// spread view creates under the SPEC_NUM key.
		detailTdDataSet.setExpandedKeyValues((ArrayList<Variant>) r[6]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) r[7]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) r[8]);
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			// doClick() goes through spreadCheckListener as a user click would, so the table is
			// switched to detailTdDataSet. Setting the selection directly would leave the table
			// bound to the plain data set.
			spreadOutCheckBox.doClick();
		}
		// The options row is inserted only after the code tables are loaded. The inserted()
		// listener then sets UNIT_ID and the default UNBOX_KIND, and the pick lists can already
		// resolve their descriptions.
		this.optionsDataSet.insertRow(false);
		// Applied after the options row exists, just before the hook calls showStatus() to enable
		// input.
		this.boxInputPanel.setFreezeAtWrong(freezeAtWrong);
	}

	// Show status in the EDT
	protected void showStatus() {
		// REL_DOC_TYPE is optional, but once a type is chosen a REL_DOC_NUM becomes required.
		// Warehouse, unbox kind and unbox reason are always required.
		isOptionsComplete = optionsDataSet
				.getString("WAREH_NUM").length() > 0
				&& optionsDataSet
						.getString("UNBOX_KIND").length() > 0
				&& optionsDataSet
						.getString("UNBOX_RSN").length() > 0
				&& (optionsDataSet.getString("REL_DOC_TYPE").length() == 0 || optionsDataSet
						.getString("REL_DOC_TYPE").length() > 0
						&& optionsDataSet
								.getString("REL_DOC_NUM").length() > 0);
		// isOptionsComplete is updated on any thread. Swing components are only touched on the
		// event dispatch thread, so calls from elsewhere stop here.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}
		// Example: with WAREH_NUM, UNBOX_KIND and UNBOX_RSN set, REL_DOC_TYPE "GRN" and
		// REL_DOC_NUM empty, isOptionsComplete is false. Clearing REL_DOC_TYPE, or entering a
		// number, makes it true.
		boolean boxInputEnabled = this.canDo && this.isOptionsComplete;
		// Unboxing needs the privilege, complete options and at least one detail row. This means a
		// box has been scanned.
		boolean actionEnabled = boxInputEnabled
				&& this.detailDataSet.getRowCount() > 0;
		this.boxInputPanel.setEnabled(boxInputEnabled);
		this.unboxAction.setEnabled(actionEnabled);
		// All options controls are disabled while a box is pending. Warehouse, reason and related
		// document therefore cannot change under scanned rows.
		DataSetHelper
				.enableDataAwareComponents(this.dataAwareEnabledMap,
						(!isModified()));
		// LOC_ADOPTED is copied from the warehouse record by the WAREH_NUM validator. It is empty
		// until a warehouse is chosen, so the location controls start disabled.
		boolean locAdopted = BoolStr.getBoolean(this.optionsDataSet
				.getString("LOC_ADOPTED"));
		// The location controls follow the warehouse LOC_ADOPTED flag. They are also locked while
		// a scanned box is pending, like the other options.
		this.locNumField.setEnabled(locAdopted && !isModified());
		this.locNumButton.setEnabled(locAdopted && !isModified());
		// The data set is checked for open before its row count is read.
		if (detailDataSet.isOpen()) {
			rowCountLabel.setText(Integer.toString(detailDataSet.getRowCount()));
		} else {
			rowCountLabel.setText("0");
		}
	}

	// Before save
	protected void beforeSave() throws Exception {
		// A master row is created on first save. The options and box code below are copied into it
		// on every save.
		if (this.masterDataSet.isEmpty()) {
			// insertRow(false) adds the master row that UnboxAction posts and sends.
			this.masterDataSet.insertRow(false);
		}
		// If there are pending changes try to post the edit row if the table is
		// in editing state
		try {
			// A detail row still being edited is posted first. If posting fails, the error goes to
			// the registered exception listeners when there are any, and the save stops with
			// nothing copied.
			this.detailDataSet.post();
		} catch (DataSetException ex) {
			// When exception listeners are registered, they show the error and nothing more is
			// copied. Without listeners the exception propagates to UnboxAction, which shows its
			// message.
			if (DataSetException.getExceptionListeners() != null) {
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(this.detailDataSet, this.detailTable,
								ex));
			} else {
				throw ex;
			}
			return;
		}
		// The owner unit, warehouse and related-document fields are copied as they stand,
		// including nulls for an unset related document.
		this.masterDataSet.setBigDecimal("UNIT_ID", this.optionsDataSet
				.getBigDecimal("UNIT_ID"));
		this.masterDataSet.setBigDecimal("WAREH_ID", this.optionsDataSet
				.getBigDecimal("WAREH_ID"));
		this.masterDataSet.setBigDecimal("REL_DOC_UNIT_ID", this.optionsDataSet
				.getBigDecimal("REL_DOC_UNIT_ID"));
		this.masterDataSet.setString("REL_DOC_TYPE", this.optionsDataSet
				.getString("REL_DOC_TYPE"));
		this.masterDataSet.setString("REL_DOC_NUM", this.optionsDataSet
				.getString("REL_DOC_NUM"));
		// When no location is chosen, LOC_ID is saved as Global.GLOBAL_ID rather than null.
		if (this.optionsDataSet.isNull("LOC_ID")) {
			// Example: a warehouse without locations leaves LOC_ID null, so the note is saved with
			// Global.GLOBAL_ID as its location.
			this.masterDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		} else {
			this.masterDataSet.setBigDecimal("LOC_ID",
					this.optionsDataSet.getBigDecimal("LOC_ID"));
		}
		this.masterDataSet.setString("LOC_ADOPTED", this.optionsDataSet
				.getString("LOC_ADOPTED"));
		this.masterDataSet.setString("UNBOX_RSN", this.optionsDataSet
				.getString("UNBOX_RSN"));
		this.masterDataSet.setString("UNBOX_KIND", this.optionsDataSet
				.getString("UNBOX_KIND"));
		// BOX_CODE links the note to the scanned box. It is read from boxDataSet, which the scan
		// listener filled.
		this.masterDataSet.setString("BOX_CODE", this.boxDataSet
				.getString("BOX_CODE"));
	}

	/**
	 * Closing goes through internalFrameClosing, so the pending-box confirmation applies to the
	 * toolbar button as well.
	 */
	protected class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"),
					null);
			// The icon is loaded from the class path only when not running in design mode.
			if (!Beans.isDesignTime()) {
				this
						.putValue(
								Action.SMALL_ICON,
								new ImageIcon(
										getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Enabled by showStatus() only with the UNBOX privilege, complete options and at least one
	 * detail row.
	 */
	protected class UnboxAction extends AbstractAction {
		UnboxAction() {
			super(DataModel.getDefault().getCaption("BOX_UNPACK"), null);
			if (!Beans.isDesignTime()) {
				this
						.putValue(
								Action.SMALL_ICON,
								new ImageIcon(
										getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/crosslink/logistics/box/client/resources/buttons/unbox.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("BOX_UNPACK"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Nothing is submitted unless a box has been scanned, which is what sets the modified
			// flag.
			if (!masterDataSet.isOpen() || !isModified()) {
				return;
			}
			try {
				// Errors from beforeSave(), setting PROGRESS or posting are shown in a message
				// box, and nothing is sent.
				beforeSave();
				// The note is saved with PROGRESS "UP".
				masterDataSet.setString("PROGRESS", "UP");
				masterDataSet.post();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(UnboxFrame.this, ex.getMessage(),
						UnboxFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Resolve changes
			final DeltaRecordSet[] snapshot = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			// Only the master data set is written into the snapshot. Slots 1 and 2 are sent as the
			// new, empty DeltaRecordSets created above.
			DataSetHelper.saveToDeltaRecordSet(masterDataSet, snapshot[0],
					true, false);
			// When the delta holds no rows, the current master row is appended by hand as a
			// modified record with tracing off. The server then still receives a master record.
			if (snapshot[0].recordCount() == 0) {
				// No recorded change: submit the current master row as modified
				snapshot[0].setTrace(false);
				Record record = new Record(snapshot[0].getFormat());
				DataRow row = new DataRow(masterDataSet);
				masterDataSet.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, record);
				snapshot[0].append((int) masterDataSet.getInternalRow(),
						2, record,
						(Record) record.clone());
				snapshot[0].setTrace(true);
			}
			// A worker is assigned only while the master row carries status bit 4. Otherwise
			// worker.start() runs with whatever worker was set last.
			if ((masterDataSet.getStatus() & 4) != 0) {
				// Calls UnboxNote.add with the snapshot on the worker thread. A false result
				// becomes a RemoteException carrying the server's message, which leads to the
				// corrector.
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						VariantHolder keyHolder = new VariantHolder();
						VariantHolder exceptionHolder = new VariantHolder();
						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(UnboxNote.class).add(null, (Object) snapshot,
								keyHolder, null, exceptionHolder)) {
							throw new RemoteException((String) exceptionHolder.value);
						}
						return new Object[] { keyHolder.value };
					}
				});
			}
			// Unlike the loading callbacks, these three act on the data sets instead of closing
			// the frame. Each clears all three so a later start() uses fresh ones.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					// On success, all three data sets are emptied and their changes merged, and
					// the modified flag is cleared. The frame is then ready for the next box.
					masterDataSet.resetPendingStatus(true);
					// Deleting rows while pending status is reset, then merging, leaves each data
					// set empty with no outstanding changes.
					masterDataSet.deleteAllRows();
					ProviderHelp.endResolution(masterDataSet);
					masterDataSet.mergeChanges(false);
					detailDataSet.resetPendingStatus(true);
					detailDataSet.deleteAllRows();
					ProviderHelp.endResolution(detailDataSet);
					detailDataSet.mergeChanges(false);
					boxDataSet.resetPendingStatus(true);
					boxDataSet.deleteAllRows();
					ProviderHelp.endResolution(boxDataSet);
					boxDataSet.mergeChanges(false);
					// Called last, once the sets are empty. With no pending changes left,
					// setModified() only clears the flag and calls showStatus(). The detail row
					// count is now zero, so the unbox action is disabled and the options unlock.
					setModified(false);
				}
			});
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable ex) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					// On failure or cancel, the pending status is restored, so the same note can
					// be submitted again. boxDataSet keeps the scanned box.
					masterDataSet.resetPendingStatus(false);
					ProviderHelp.endResolution(masterDataSet);
					detailDataSet.resetPendingStatus(false);
					ProviderHelp.endResolution(detailDataSet);
					// Refreshes controls so the unbox action can be tried again with the same
					// master and detail data.
					showStatus();
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					masterDataSet.resetPendingStatus(false);
					ProviderHelp.endResolution(masterDataSet);
					detailDataSet.resetPendingStatus(false);
					ProviderHelp.endResolution(detailDataSet);
					showStatus();
				}
			});
			// Starts the submit. The hook, corrector or resumer set above then settles the data
			// sets.
			worker.start();
		}
	}

	/**
	 * Reacts after UNBOX_RSN has changed. The REL_DOC_TYPE value it sets goes through that
	 * column's own listener, which clears REL_DOC_NUM.
	 */
	private class OptionsDataSetUnBoxRsnColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// The related-document types are narrowed to those that fit the reason. "R" then
			// defaults to GRN, "D" to GDN, and any other reason clears the type.
			filterRelDocTypes(newValue.toString());
			// Example: reason "R" leaves only GRN in the type list and selects it. Reason "L"
			// leaves six types and clears the type, so the user must pick one.
			if (newValue.toString().equals("R"))
				dataSet.setString("REL_DOC_TYPE", "GRN");
			else if (newValue.toString().equals("D"))
				dataSet.setString("REL_DOC_TYPE", "GDN");
			else
				dataSet.setAssignedNull("REL_DOC_TYPE");
		}
	}

	private class OptionsDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs before LOC_NUM changes. An exception here rejects the new value, and only then is
		 * LOC_ID updated.
		 */
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) {
			// An empty location number is stored as null and clears LOC_ID.
			if (changedTo.getString().length() == 0) {
				changedTo.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
			} else {
				// locRecord from the select dialog, or from the warehouse default location, is
				// reused when its number matches. Otherwise the number is looked up in the current
				// warehouse.
				if (locRecord == null
						|| !locRecord.getField("LOC_NUM").getString().equals(
								changedTo.getString())) {
					// The typed number is looked up in the warehouse currently in WAREH_ID. A
					// false result carries the error text in stringavh.
					Location location = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recavh = new VariantHolder();
					recavh.value = new TransientRecordSet();
					VariantHolder stringavh = new VariantHolder();
					try {
						if (location.get(optionsDataSet
								.getBigDecimal("WAREH_ID"), changedTo
								.getString(), recavh, stringavh) == false) {
							throw new Exception((String) stringavh.value);
						}
						locRecord = ((RecordSet) recavh.value).getRecord(0);
					} catch (Exception ex) {
						// Lookup failures are raised as a DataAwareException tied to the column
						// and locNumField, so the error is reported on the location field.
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, locNumField);
					}
				}
				try {
					dataSet.setBigDecimal("LOC_ID", locRecord.getField(
							"LOC_ID").getNumber());
				} finally {
					// locRecord is cleared after every use, so a later typed entry is always
					// looked up again.
					locRecord = null;
				}
			}
		}
	}

	private class OptionsDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validates the warehouse number before it is stored. All derived warehouse fields are
		 * filled here, not in a changed() callback.
		 */
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception {
			// Changing the warehouse always clears the related document number. GDN and GRN
			// documents are checked against WAREH_ID.
			optionsDataSet.setAssignedNull("REL_DOC_NUM");
			// An empty warehouse clears every derived warehouse and location field.
			if (changedTo.getString().length() == 0) {
				changedTo.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				dataSet.setAssignedNull("LOC_ADOPTED");
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NUM");
			} else {
				VariantHolder recordVariantHolder = new VariantHolder();
				recordVariantHolder.value = new TransientRecordSet();
				VariantHolder codeVariantHolder = new VariantHolder();
				// A record from the selection dialog is reused when its UNIT_NUM equals the new
				// value. Otherwise the number is looked up through SysUnitHelper as a "WH" unit
				// under the owner UNIT_ID.
				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM").getString()
								.equals(changedTo.getString())) {
					try {
						if (SysUnitHelper.get(dataSet
								.getBigDecimal("UNIT_ID"), changedTo.toString(),
								"WH", true, UnboxFrame.this,
								recordVariantHolder, codeVariantHolder) == false) {
							throw new Exception(
									(String) codeVariantHolder.value);
						}
						warehRecord = ((RecordSet) recordVariantHolder.value)
								.getRecord(0);
						// The entered text is replaced by the canonical UNIT_NUM that the lookup
						// found.
						changedTo.setString(warehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, warehNumField);
					}
				}
				// A second call fetches the warehouse details by its UNIT_ID, for LOC_ADOPTED and
				// UPK_LOC_ID. Its errors are thrown as plain exceptions, not tied to
				// warehNumField.
				Warehouse warehouse = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Warehouse.class);
				recordVariantHolder.value = new TransientRecordSet();
				if (warehouse.get(warehRecord.getField("UNIT_ID").getNumber(),
						recordVariantHolder, codeVariantHolder) == false) {
					throw new Exception((String) codeVariantHolder.value);
				}
				Record record = ((RecordSet) recordVariantHolder.value)
						.getRecord(0);
				dataSet.setBigDecimal("WAREH_ID", warehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehRecord.getField(
						"UNIT_NAME").getString());
				dataSet.setString("LOC_ADOPTED", record.getField(
						"LOC_ADOPTED").getString());
				// When the warehouse uses locations and has an unpacking location set, that
				// location becomes the default. locRecord is set first, so the LOC_NUM validator
				// reuses it without another lookup.
				if (BoolStr.getBoolean(record.getField("LOC_ADOPTED")
						.toString())
						&& !record.getField("UPK_LOC_ID").isNull()) {
					Location location = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					recordVariantHolder.value = new TransientRecordSet();
					if (location.get(dataSet.getBigDecimal("WAREH_ID"),
							record.getField("UPK_LOC_ID").getNumber(),
							recordVariantHolder, codeVariantHolder) == false) {
						throw new Exception((String) codeVariantHolder.value);
					}
					locRecord = ((RecordSet) recordVariantHolder.value)
							.getRecord(0);
					// Writing LOC_NUM runs the location validator. That validator finds locRecord
					// matching and sets LOC_ID from it without another lookup.
					dataSet.setString("LOC_NUM", locRecord.getField("LOC_NUM")
							.getString());
				}
				// warehRecord is cleared so the next typed number is looked up again.
				warehRecord = null;
				// Called here because the new warehouse changes LOC_ADOPTED, which decides whether
				// the location controls are enabled.
				showStatus();
			}
		}
	}

	private class OptionsDataSetRelDocTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Changing the document type always clears the document number, because a number only
			// has meaning for its type.
			dataSet.setAssignedNull("REL_DOC_NUM");
		}

		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception {
			// A type may only be chosen once an unbox reason is set, because the reason decides
			// which types are allowed.
			if (dataSet.getString("UNBOX_RSN").length() == 0) {
				// Focus moves to the reason combo box before the error, so the user lands on the
				// missing field.
				unboxRsnComboBox.requestFocusInWindow();
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
						.getDefault().getCaption("UBN.UNBOX_RSN")));
			}
		}
	}

	private class OptionsDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the warehouse selection for the owner UNIT_ID in options. It returns null when the
		 * dialog gives no record.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(
					UnboxFrame.this, dataSet.getBigDecimal("UNIT_ID"), "WH",
					null, false, true);
			if (recordSet != null) {
				// Kept for the validator, which reuses it because its UNIT_NUM matches the
				// returned value.
				warehRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(warehRecord.getField("UNIT_NUM").getString());
				return newValue;
			}
			return null;
		}
	}

	private class OptionsDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the location selection for the warehouse in WAREH_ID. The chosen record is stored
		 * in locRecord, and its LOC_NUM is returned as the new value.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet locRecordSet = LocationSelectDialog.select(
					UnboxFrame.this, dataSet.getBigDecimal("WAREH_ID"),
					null, false, false);
			if (locRecordSet != null) {
				locRecord = locRecordSet.getRecord(0);
				Variant locNum = new Variant(Variant.STRING);
				locNum
						.setString(locRecordSet.getRecord(0).getField(
								"LOC_NUM").getString());
				return locNum;
			} else {
				return null;
			}
		}
	}

	private class OptionsDataSetRelDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Stays empty unless the type matches one of the branches below. It names the number
			// column read from the chosen document.
			String numField = "";
			String relDocType = dataSet.getString("REL_DOC_TYPE");
			// Warehouse and type are required before the dialog opens. The dialog filter uses
			// WAREH_ID for GDN and GRN and the type for its query.
			if (dataSet.getString("WAREH_NUM").length() == 0) {
				JOptionPane.showMessageDialog(UnboxFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("WAREH.WAREH_NUM")),
						UnboxFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				warehNumField.requestFocusInWindow();
				return null;
			}
			if (relDocType.length() == 0) {
				JOptionPane.showMessageDialog(UnboxFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("UBN.REL_DOC_TYPE")),
						UnboxFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				relDocTypeComboBox.requestFocusInWindow();
				return null;
			}
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode(
					"AND"));
			// Every query is limited to the owner unit in the options row and to documents with
			// CANCELLED "F".
			ConditionLeafNode unitIdCld = new ConditionLeafNode("UNIT_ID",
					1, "=");
			unitIdCld.setNumber(dataSet.getBigDecimal("UNIT_ID"));
			filterTree.addChildLast(filterTree.getRoot(), unitIdCld);
			ConditionLeafNode cancelledCld = new ConditionLeafNode("CANCELLED",
					22, "=");
			cancelledCld.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), cancelledCld);
			// GDN and GRN are limited to the selected warehouse and to progress "FI" or "TI".
			// Contract and note types only need progress "CK". All types must belong to the owner
			// unit and not be cancelled.
			if (relDocType.equals("GDN")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("FI");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				ConditionLeafNode warehCld = new ConditionLeafNode("WAREH_ID",
						1, "=");
				warehCld.setNumber(optionsDataSet
						.getBigDecimal("WAREH_ID"));
				filterTree.addChildLast(filterTree.getRoot(), warehCld);
				numField = "GDN_NUM";
			} else if (relDocType.equals("GRN")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("TI");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				ConditionLeafNode warehCld = new ConditionLeafNode("WAREH_ID",
						1, "=");
				warehCld.setNumber(optionsDataSet
						.getBigDecimal("WAREH_ID"));
				filterTree.addChildLast(filterTree.getRoot(), warehCld);
				numField = "GRN_NUM";
			} else if (relDocType.equals("SLC")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				numField = "SLC_NUM";
			} else if (relDocType.equals("PRC")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				numField = "PRC_NUM";
			} else if (relDocType.equals("CPR")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				numField = "CPR_NUM";
			} else if (relDocType.equals("IBC")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				numField = "IBC_NUM";
			} else if (relDocType.equals("IRC")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				numField = "IRC_NUM";
			} else if (relDocType.equals("TFN")) {
				ConditionLeafNode progressCld = new ConditionLeafNode("PROGRESS",
						22, "=");
				progressCld.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), progressCld);
				numField = "TFN_NUM";
			}
			// DocHelper shows the documents of this type that match filterTree. It returns null
			// when nothing is chosen, and then REL_DOC_NUM is left as it was.
			RecordSet relDocRecordSet = DocHelper.select(UnboxFrame.this,
					relDocType, filterTree, false, true);
			if (relDocRecordSet != null) {
				relDocRecord = relDocRecordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				// numField names the number column for the chosen type, for example "GDN_NUM" for
				// GDN.
				newValue.setString(relDocRecord.getField(numField).getString());
				return newValue;
			}
			return null;
		}
	}

	private class OptionsDataSetRelDocNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validates a related-document number before it is stored. On success it fills the
		 * REL_DOC_UNIT fields, and on failure it rejects the value.
		 */
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception {
			String relDocType = dataSet.getString("REL_DOC_TYPE");

			// An empty number clears the document's unit fields, so double-click and beforeSave
			// see no related document.
			if (changedTo.toString().length() == 0) {
				optionsDataSet.setAssignedNull("REL_DOC_UNIT_ID");
				optionsDataSet.setAssignedNull("REL_DOC_UNIT_CODE");
				optionsDataSet.setAssignedNull("REL_DOC_UNIT_NAME");
			} else {
				if (dataSet.getString("WAREH_NUM").length() == 0) {
					warehNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
				}
				if (relDocType.length() == 0) {
					relDocTypeComboBox.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("UBN.REL_DOC_TYPE")));
				}
				// docNumber is the value stored before this change. Example: with "A1" stored and
				// "B2" chosen in the dialog, "A1" differs from "B2", so the document is fetched
				// and checked again.
				String docNumber = dataSet.getString("REL_DOC_NUM");
				// A document chosen in the dialog is checked again here. Changing the document
				// number also clears any scanned detail rows.
				if (relDocRecord == null
						|| !docNumber.equals(changedTo.toString())) {
					// Detail rows are cleared before the new document is checked. A failed check
					// therefore still leaves the detail empty.
					detailDataSet.deleteAllRows();
					VariantHolder key = new VariantHolder();
					VariantHolder report = new VariantHolder();
					key.value = new TransientRecordSet();
					// Documents are fetched by owner UNIT_ID plus the entered number.
					Object source = new Object[] {
							dataSet.getBigDecimal("UNIT_ID"),
							changedTo.toString() };
					try {
						if (relDocType.equals("GDN")) {
							GoodsDeliveryNote gdNote = new RMIProxy(Consumer.getDefaultConsumer()
										.getSession()).newStub(GoodsDeliveryNote.class);
							// The holder length differs by service: four slots for GDN, GRN, SLC,
							// PRC and IBC, and three for CPR, IRC and TFN. Slot 0 returns the
							// header record.
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null, null };
							if (gdNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							// The rules here match the select-dialog filter, so a typed number
							// cannot get past them. Failures are reported on relDocNumField.
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("FI")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")
								|| !relDocRecord.getField("WAREH_ID").
									getNumber().equals(dataSet.
											getBigDecimal("WAREH_ID"))) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("GDN"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("GRN")) {
							GoodsReceiptNote grNote = new RMIProxy(Consumer.getDefaultConsumer().
										getSession()).newStub(GoodsReceiptNote.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null, null };
							if (grNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("TI")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")
								|| !relDocRecord.getField("WAREH_ID").
									getNumber().equals(dataSet.
											getBigDecimal("WAREH_ID"))) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("GRN"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("SLC")) {
							SalesContract slcNote = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(SalesContract.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null, null };
							if (slcNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							// Contract and note types must have progress "CK" and not be
							// cancelled. Unlike GDN and GRN, they are not tied to the warehouse.
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("CK")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("SLC"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("PRC")) {
							PurchaseReturnContract prcNote = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(PurchaseReturnContract.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null, null };
							if (prcNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("CK")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("PRC"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("CPR")) {
							VenderComplimentaryNote cprNote = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(VenderComplimentaryNote.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null };
							if (cprNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("CK")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("CPR"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("IBC")) {
							InternalContract ibcNote = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(InternalContract.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null, null };
							if (ibcNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("CK")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("IBC"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("IRC")) {
							InternalReturnContract ircNote = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(InternalReturnContract.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null };
							if (ircNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("CK")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("IRC"),
											changedTo.toString()));
							}
						} else if (relDocType.equals("TFN")) {
							TransferNote tfnNote = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(TransferNote.class);
							key.value = new TransientRecordSet[] {
									new TransientRecordSet(), null, null };
							if (tfnNote.get(source, key, report) == false) {
								throw new Exception((String) report.value);
							}
							relDocRecord = ((RecordSet[])key.value)[0].
												getRecord(0);
							if (!relDocRecord.getField("PROGRESS").
									toString().equals("CK")
								|| relDocRecord.getField("CANCELLED").
									toString().equals("T")) {
								throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption("TFN"),
											changedTo.toString()));
							}
						}
						// The document's owner unit is stored in the options row. beforeSave()
						// copies REL_DOC_UNIT_ID into the note, and the double-click handler uses
						// it to open the document.
						optionsDataSet.setBigDecimal("REL_DOC_UNIT_ID",
								relDocRecord.getField("UNIT_ID").getNumber());
						optionsDataSet.setString("REL_DOC_UNIT_CODE",
								relDocRecord.getField("UNIT_CODE").getString());
						optionsDataSet.setString("REL_DOC_UNIT_NAME",
								relDocRecord.getField("UNIT_NAME").getString());
					} catch (Exception ex) {
						// Fetch and check failures are raised against relDocNumField, so the
						// rejected number is reported on that field.
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, relDocNumField);
					}
					// relDocRecord is cleared so the next entry is fetched again.
					relDocRecord = null;
				}
			}
		}
	}

	/**
	 * Every write to boxDataSet lands here, including the header copies in the scan listener and
	 * the clearing done after a successful unbox.
	 */
	private class BoxDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			// The first change to boxDataSet after a scan marks the frame modified. That also
			// refreshes the status, so only later changes call showStatus() directly.
			if (!isModified()) {
				setModified(true);
			} else {
				showStatus();
			}

		}
	}

	private DetailSpreadedCheckActionListener spreadCheckListener = new DetailSpreadedCheckActionListener();

	/**
	 * Toggles the detail table between the plain and the spread view. A posting failure leaves the
	 * view unchanged.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// If there are pending changes try to post the edit row if the
			// table is in editing state
			try {
				// Posts on whichever data set the table shows now, plain or spread, before the
				// binding is swapped.
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				// When the pending detail row cannot be posted, the checkbox is put back so it
				// still matches the view that is shown.
				spreadOutCheckBox.setSelected(!spreadOutCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
				} else {
					throw ex;
				}
				return;
			}
			// Switch between the spread and the plain detail view
			if (spreadOutCheckBox.isSelected()) {
				// The spread view wraps detailDataSet in detailTdDataSet. The plain view unbinds
				// the wrapper, so it stops following detailDataSet.
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
			}
			// After switching data sets, the current row is re-applied so the table shows a valid
			// position.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
		}
	}

	/**
	 * Public, so code outside the frame can reuse the same close path and its confirmation.
	 */
	public CloseAction closeAction = new CloseAction();

	private UnboxAction unboxAction = new UnboxAction();

	/**
	 * Opens the related document on a double-click in its number field. Nothing happens for a
	 * single click or an incomplete document reference.
	 */
	private class RelDocNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				String relDocType = optionsDataSet.getString("REL_DOC_TYPE");
				BigDecimal relDocUnitId = optionsDataSet.getBigDecimal("REL_DOC_UNIT_ID");
				String relDocNum = optionsDataSet.getString("REL_DOC_NUM");
				// The related document only opens when it belongs to the logged-in owner unit and
				// both type and number are set.
				if (relDocType.length() > 0 && relDocUnitId != null && relDocUnitId.compareTo(
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID")) == 0 && relDocNum.length() > 0) {
					// Opens the document by its key of owner unit ID and document number, with the
					// type choosing the kind of document.
					DocHelper.showByKey(UnboxFrame.this, relDocType,
							new Object[] {relDocUnitId, relDocNum});
				}
			}
		}
	}
}
