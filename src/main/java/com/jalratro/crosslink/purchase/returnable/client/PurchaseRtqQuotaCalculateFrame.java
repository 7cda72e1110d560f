/*
 * Builds an internal window where the user enters a date range, an expiry date, two calculation
 * flags, a list of vendors and an optional list of product classes, then runs the remote
 * PurchaseRtqQuota calculation once per vendor. Opening the frame runs a background job that
 * checks the user's permission and then presets the start date. Vendor and product-class rows are
 * typed or picked from dialogs, and column validators fill in the ids and names. The run button
 * collects the options into a shared map and loops over the vendors on the frame's worker, handing
 * each remote call to a second worker and waiting on a shared lock until that call finishes.
 */
package com.jalratro.crosslink.purchase.returnable.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtqQuota;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame holding the two editable lists and the option panel; all server work goes through
 * the VisibleWireWorker fields so the Swing thread is not blocked.
 */
public class PurchaseRtqQuotaCalculateFrame extends FunctionFrame {
	/**
	 * Shared by the opening job and the run loop; each hook sets itself back to null so a later
	 * start does not replay an old hook.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	private JPanel checkPanel;
	private JPanel fillerPanel;
	private JCheckBox usedQtyCheckBox;
	private JdbTable venderTable;
	private StorageDataSet venderDataSet;
	private StorageDataSet prodClsDataSet;
	private JPanel optionPanel;
	private JPanel listPanel;
	private JPanel bottomPanel;
	private JPanel centerPanel;
	private JDatePicker expdDatePicker;
	private JLabel expdDateLabel;
	private JDatePicker toDatePicker;
	private JLabel toDateLabel;
	private JLabel fromDateLabel;
	private JDatePicker fromDatePicker;
	private JButton runButton;
	private JButton closeButton;
	private JToolBar mainToolBar;

	private JPanel venderPanel;
	private JToolBar venderToolBar;
	private JButton venderNewButton;
	private JButton venderDeleteButton;
	private TableScrollPane venderScrollPane;
	private JPanel prodClsPanel;
	private JToolBar prodClsToolBar;
	private JButton prodClsNewButton;
	private AbstractButton prodClsDeleteButton;
	/**
	 * Scratch record: the vendor batch action assigns it per selected row and the vendor-number
	 * validator overwrites it with its lookup result, then resets it to null.
	 */
	private Record venderRecord = null;
	private JCheckBox rtqCheckBox;
	private JButton venderClearButton;
	private TableScrollPane prodClsScrollPane;
	private JdbTable prodClsTable;
	/**
	 * Hand-off between the product-class custom editor or batch action and the code validator;
	 * when it holds the record for the code being validated, the validator skips the remote lookup
	 * and then clears it.
	 */
	private Record prodClsRecord = null;
	/**
	 * Rebuilt on every run and read by the batch worker's thread during each remote calculate
	 * call.
	 */
	HashMap<String, Object> calcParams = null;
	/**
	 * Lets the opening setup run only on the first open event.
	 */
	private boolean initPending = true;
	/**
	 * Written by checkPermission on the worker thread and read afterwards in the hook on
	 * completion.
	 */
	private boolean permitted = false;
	private JPanel extraPanel;
	private JButton prodClsClearButton;
	private JButton prodClsBatchButton;
	private JButton venderBatchButton;
	private CloseAction closeAction = new CloseAction();
	private RunAction runAction = new RunAction();
	private VenderNewAction venderNewAction = new VenderNewAction();
	private VenderBatchAction venderBatchAction = new VenderBatchAction();
	private VenderDeleteAction venderDeleteAction = new VenderDeleteAction();
	private VenderClearAction venderClearAction = new VenderClearAction();
	private ProdClsNewAction prodClsNewAction = new ProdClsNewAction();
	private ProdClsBatchAction prodClsBatchAction = new ProdClsBatchAction();
	private ProdClsDeleteAction prodClsDeleteAction = new ProdClsDeleteAction();
	private ProdClsClearAction prodClsClearAction = new ProdClsClearAction();

	/**
	 * Drives the frame's life cycle: the first open loads data and checks permission, closing
	 * stops background work.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Any later open event after the first successful setup does nothing.
			if (!initPending)
				return;

			// Both lists are sorted on their code column; the boolean array holds one flag, left
			// false, for the single sort key.
			venderDataSet.setSort(new SortDescriptor("UIDX$",
					new String[] { "VENDER_NUM" }, new boolean[1], Locale
							.getDefault().toString(), 3));
			prodClsDataSet.setSort(new SortDescriptor("UIDX$",
					new String[] { "PROD_CLS_CODE" }, new boolean[1], Locale
							.getDefault().toString(), 3));
			// Binds the worker's visible progress to bottomPanel, together with the main toolbar
			// and the list panel.
			worker.attachDesktop(getTitle(), 3, bottomPanel,
					new Component[] { mainToolBar, listPanel });
			// Runs off the Swing thread; the permission check comes after the initial load, and
			// the load's result is what reaches the hook.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object obj = loadInitialData();
					checkPermission();
					return obj;
				}
			});
			// The hook clears itself first so that the run action's own hook is the only one
			// active later.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object obj) {
					worker.setHook(null);
					initPending = false;

					boolean ok = true;

					// A failure while presetting the date is shown to the user and blocks enabling
					// the actions below.
					try {
						setDefaultFromDate(obj);
					} catch (Exception e) {
						ok = false;
						JOptionPane.showMessageDialog(
								PurchaseRtqQuotaCalculateFrame.this,
								ExceptionFormat.format(e), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}

					// Only with permission and a successful preset are the buttons enabled;
					// otherwise the frame fires the custom event 25550 instead.
					if (permitted && ok)
						updateActionStates();
					else
						fireInternalFrameEvent(25550);
				}
			});
			worker.start();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// On close, each toolbar's top-level ancestor is disposed when that ancestor is a
			// Window.
			JToolBar[] toolBars = { mainToolBar, venderToolBar, prodClsToolBar };

			for (int i = 0, size = toolBars.length; i < size; i++) {
				Container root = toolBars[i].getTopLevelAncestor();

				if ((root instanceof Window))
					((Window) root).dispose();
			}
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Interrupts the shared worker before disposal so the run loop's idle check can end
			// the vendor loop.
			worker.interrupt();
			dispose();
		}
	}

	/**
	 * Toolbar action that closes the frame through the frame's normal close handling.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// The icon is loaded only outside a visual design tool, where the class-path resource
			// may be unavailable.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/close.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			doDefaultCloseAction();
		}
	}

	/**
	 * Starts the calculation for every vendor row using the options and product classes currently
	 * entered.
	 */
	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("CALCULATE"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/run.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CALCULATE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Posting first commits any row still being edited, so its VENDER_ID and PROD_CLS_ID
			// are read by the loops below.
			venderDataSet.post();
			prodClsDataSet.post();

			calcParams = new HashMap<String, Object>();

			Date fromDate = fromDatePicker.getDate();
			Date toDate = toDatePicker.getDate();
			Date expdDate = expdDatePicker.getDate();
			Boolean calcRtqQta = rtqCheckBox.isSelected();
			Boolean calcUsedQty = usedQtyCheckBox.isSelected();
			// One slot per product-class row, filled in row order from PROD_CLS_ID.
			BigDecimal[] prodClsList = new BigDecimal[prodClsDataSet
					.rowCount()];

			// A cloned view is walked so the cursor of the data set bound to the product-class
			// table does not move.
			DataSetView prodClsDataSetView = prodClsDataSet
					.cloneDataSetView();

			for (int i = 0; i < prodClsDataSetView.rowCount(); i++) {
				prodClsDataSetView.goToRow(i);

				prodClsList[i] = prodClsDataSetView
						.getBigDecimal("PROD_CLS_ID");
			}

			// An empty product-class list is sent as null, not as a zero-length array; with three
			// rows the array holds three ids.
			if (prodClsDataSet.rowCount() == 0) {
				prodClsList = null;
			}

			// These keys are what the remote calculate call reads from calcParams; the flags are
			// boxed Booleans from the two check boxes.
			calcParams.put("FROM_DATE", fromDate);
			calcParams.put("TO_DATE", toDate);
			calcParams.put("CALC_RTQ_QTA", calcRtqQta);
			calcParams.put("CALC_USED_QTY", calcUsedQty);
			calcParams.put("EXPD_DATE", expdDate);
			calcParams.put("PROD_CLS_LIST", prodClsList);

			// lock, okHolder and msgHolder are shared by the loop thread and the batch worker's
			// thread for the whole run.
			final Object lock = new Object();
			final VariantHolder okHolder = new VariantHolder();
			final VariantHolder msgHolder = new VariantHolder();

			// Starts as success; the first vendor whose calculation returns false flips it, and
			// msgHolder then carries the server message.
			okHolder.value = true;

			// Second worker that performs one vendor's remote call; initialize must be called with
			// the vendor id before each start.
			final VisibleWireWorker batchWorker = new VisibleWireWorker(
					getTitle(), 3, bottomPanel, new Component[] { bottomPanel,
							mainToolBar }) {
				private BigDecimal venderId;

				@Override
				public void initialize(Object[] args) {
					venderId = ((BigDecimal) args[0]);
				}

				protected Object work() throws Throwable {
					// Once a previous vendor has failed, the call is skipped, but nothing notifies
					// the lock on this path.
					if (!((Boolean) okHolder.value).booleanValue()) {
						return null;
					}
					// The remote call runs while holding the lock, and notify then wakes the loop
					// that is waiting in lock.wait.
					synchronized (lock) {
						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(PurchaseRtqQuota.class).calculate(
								venderId, calcParams, msgHolder)) {
							okHolder.value = false;
						}

						lock.notify();
					}

					return null;
				}
			};
			// Calculates one vender at a time, waiting for each calculation to finish.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Walks the vendor rows on the shared worker's thread, moving venderDataSet's
					// own cursor. With three vendors where the second fails, the first is
					// calculated, the second sets okHolder to false, the loop breaks and the third
					// is never sent.
					for (int i = 0; i < venderDataSet.rowCount(); i++) {
						venderDataSet.goToRow(i);

						// The loop holds the lock while starting the batch worker, so that worker
						// cannot enter its own synchronized block, and cannot notify, until wait
						// releases the lock.
						synchronized (lock) {
							try {
								batchWorker
										.initialize(new Object[] { venderDataSet
												.getBigDecimal("VENDER_ID") });
								batchWorker.start();
								// Blocks until the batch worker has finished the remote call for
								// this vendor and called notify.
								lock.wait();

								if (!((Boolean) okHolder.value)
										.booleanValue()) {
									break;
								}

								// An idle shared worker, such as after the interrupt on closing,
								// ends the loop.
								if (worker.isIdle()) {
									break;
								}
							} catch (Exception e) {
								break;
							}
						}
					}

					return null;
				}
			});
			// Runs when the loop ends: shows the server's message if a vendor failed, otherwise
			// the completion sentence.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object obj) {
					worker.setHook(null);

					if (!((Boolean) okHolder.value).booleanValue()) {
						JOptionPane.showMessageDialog(
								PurchaseRtqQuotaCalculateFrame.this,
								msgHolder.value, getTitle(),
								JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(
								PurchaseRtqQuotaCalculateFrame.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								getTitle(), JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			worker.start();
		}
	}

	/**
	 * Adds an empty vendor row for the user to type a vendor number into.
	 */
	private class VenderNewAction extends AbstractAction {
		VenderNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/addDetail.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Inserts a blank row after the current one; its VENDER_NUM validator fills the rest
			// once a number is entered.
			venderDataSet.insertRow(false);
		}
	}

	private class VenderClearAction extends AbstractAction {
		VenderClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/clearDetail.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every vendor row; the data-change listener then disables delete and clear.
			venderDataSet.deleteAllRows();
		}
	}

	/**
	 * Adds several vendors at once from a multi-selection dialog over the owner's units.
	 */
	private class VenderBatchAction extends AbstractAction {
		VenderBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/batch.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		/**
		 * A null result, as when the dialog is closed without a choice, leaves the list unchanged.
		 */
		public void actionPerformed(ActionEvent e) {
			RecordSet results;
			if ((results = SysOwnerUnitSelectDialog.select(
					PurchaseRtqQuotaCalculateFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VE", null, true, true)) != null) {
				// Commits any row being edited before new rows are appended.
				venderDataSet.post();

				for (int i = 0; i < results.recordCount(); i++) {
					venderRecord = results.getRecord(i);

					venderDataSet.insertRow(false);
					// Setting VENDER_NUM fires the column validator, which does a remote lookup
					// and fills VENDER_ID, VENDER_NAME and PSA_CTLR; a failed lookup throws out of
					// this loop.
					venderDataSet.setString("VENDER_NUM", venderRecord
							.getField("UNIT_NUM").getString());
					venderDataSet.post();
				}
			}
		}
	}

	private class VenderDeleteAction extends AbstractAction {
		VenderDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/deleteDetail.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			venderDataSet.deleteRow();
		}
	}

	/**
	 * Refreshes button states after data changes, ignoring events whose id is 3.
	 */
	private class VenderDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			if (e.getID() == 3)
				return;

			updateActionStates();
		}
	}

	/**
	 * Resolves a typed or picked vendor number into the vendor's id, name and PSA_CTLR by a remote
	 * lookup.
	 */
	private class VenderDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty number stores null and clears the id and name, so the row no longer refers
			// to a vendor.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
			} else {
				Vender vender = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vender.class);
				VariantHolder rsHolder = new VariantHolder();

				// The holder is seeded with an empty record set for the stub to fill.
				rsHolder.value = new TransientRecordSet();

				// The lookup key is the vendor number plus the owner id from the client
				// environment.
				Object[] key = { value.getString(),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID") };
				VariantHolder msgHolder = new VariantHolder();
				try {
					// A false result carries the server's reason in msgHolder, which becomes the
					// exception message below.
					if (!vender.get(key, rsHolder, msgHolder)) {
						throw new Exception((String) msgHolder.value);
					}
					// Only the first returned record is used.
					venderRecord = ((RecordSet) rsHolder.value)
							.getRecord(0);

					dataSet.setString("PSA_CTLR", venderRecord.getField(
							"PSA_CTLR").getString());
					dataSet.setBigDecimal("VENDER_ID", venderRecord.getField(
							"VENDER_ID").getNumber());
					dataSet.setString("VENDER_NAME", venderRecord.getField(
							"VENDER_NAME").getString());

					venderRecord = null;
				} catch (Exception e) {
					// Every failure, including a remote error, is rethrown as a DataAwareException
					// tied to this column with its message, so the entered value is rejected.
					throw new DataAwareException(1004, e.getMessage(), column,
							null);
				}
			}
		}
	}

	/**
	 * Opens a single-selection unit dialog for the vendor-number cell and returns the chosen
	 * UNIT_NUM as a string Variant, or null when the dialog returns null.
	 */
	private class VenderDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet results;
			if ((results = SysOwnerUnitSelectDialog.select(
					PurchaseRtqQuotaCalculateFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VD", null, false, true)) != null) {
				Variant value = new Variant(Variant.STRING);

				value.setString(results.getRecord(0).getField("UNIT_NUM")
						.getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Adds several product classes at once from a multi-selection dialog.
	 */
	private class ProdClsBatchAction extends AbstractAction {
		ProdClsBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/batch.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			RecordSet results;
			if ((results = ProductClassSelectDialog.select(
					PurchaseRtqQuotaCalculateFrame.this, null, true, false)) != null) {
				prodClsDataSet.post();

				for (int i = 0; i < results.recordCount(); i++) {
					// Storing the record before setting the code lets the code validator find a
					// matching cached record and skip its remote lookup for each added row.
					prodClsRecord = results.getRecord(i);

					prodClsDataSet.insertRow(false);
					prodClsDataSet.setString("PROD_CLS_CODE",
							prodClsRecord.getField("PROD_CLS_CODE")
									.getString());
					prodClsDataSet.post();
				}
			}
		}
	}

	private class ProdClsClearAction extends AbstractAction {
		ProdClsClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/clearDetail.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			prodClsDataSet.deleteAllRows();
		}
	}

	private class ProdClsNewAction extends AbstractAction {
		ProdClsNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/addDetail.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			prodClsDataSet.insertRow(false);
		}
	}

	private class ProdClsDeleteAction extends AbstractAction {
		ProdClsDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/deleteDetail.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			prodClsDataSet.deleteRow();
		}
	}

	/**
	 * Same refresh rule as the vendor listener: events with id 3 are ignored.
	 */
	private class ProdClsDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			if (e.getID() == 3)
				return;

			updateActionStates();
		}
	}

	/**
	 * Fills PROD_CLS_ID and PROD_NAME for a product-class code, reusing prodClsRecord when it
	 * already matches.
	 */
	private class ProdClsDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String prodClsCode = value.getString();

			// An empty code clears both dependent columns.
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// Remote lookup only when no record is cached or its code differs; for example a
				// code picked in the dialog matches the cached record, while a code typed by hand
				// does not.
				if ((prodClsRecord == null)
						|| (!prodClsRecord.getField("PROD_CLS_CODE").getString()
								.equals(prodClsCode))) {
					VariantHolder rsHolder = new VariantHolder();

					// The helper is given a two-element holder and only the first record set is
					// read back.
					rsHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };

					VariantHolder msgHolder = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true,
							PurchaseRtqQuotaCalculateFrame.this, rsHolder,
							msgHolder)) {
						throw new Exception((String) msgHolder.value);
					}
					prodClsRecord = ((RecordSet[]) rsHolder.value)[0]
							.getRecord(0);

					// The stored value is replaced with the code from the fetched record, so the
					// cell shows the code as the server returned it.
					value.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());

				// Cleared so the next validation, such as a later hand-typed code, does a fresh
				// lookup.
				prodClsRecord = null;
			}
		}
	}

	/**
	 * Single-selection product-class picker; it caches the chosen record in prodClsRecord so the
	 * validator does not fetch it again.
	 */
	private class ProdClsDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet results;
			if ((results = ProductClassSelectDialog.select(
					PurchaseRtqQuotaCalculateFrame.this, null, false, false)) != null) {
				prodClsRecord = results.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Its result is what the opening hook passes to setDefaultFromDate.
	 */
	private Object loadInitialData() throws RemoteException {
		return null;
	}

	/**
	 * Asks the security helper whether the user holds the PURCHASE_RTQ_QUOTA_CALCULATE function,
	 * using Global.UNKNOWN_ID, and stores the answer in permitted.
	 */
	private void checkPermission() throws Exception {
		VariantHolder msgHolder = new VariantHolder();
		permitted = SysUserPaHelper.validate(
                null,
                "PURCHASE_RTQ_QUOTA_CALCULATE",
                Global.UNKNOWN_ID, msgHolder);

	}

	/**
	 * New and batch buttons stay enabled in both lists; delete and clear are enabled only while
	 * the list has rows.
	 */
	private void updateActionStates() {
		if (venderDataSet.getRowCount() > 0) {
			venderNewAction.setEnabled(true);
			venderBatchAction.setEnabled(true);
			venderDeleteAction.setEnabled((venderDataSet.getRowCount() > 0)
					|| (venderDataSet.isEditingNewRow()));
			venderClearAction.setEnabled(venderDeleteAction.isEnabled());
		} else {
			venderNewAction.setEnabled(true);
			venderBatchAction.setEnabled(true);
			venderDeleteAction.setEnabled(false);
			venderClearAction.setEnabled(false);
		}

		if (prodClsDataSet.getRowCount() > 0) {
			prodClsNewAction.setEnabled(true);
			prodClsBatchAction.setEnabled(true);
			prodClsDeleteAction.setEnabled((prodClsDataSet.getRowCount() > 0)
					|| (prodClsDataSet.isEditingNewRow()));
			prodClsClearAction.setEnabled(prodClsDeleteAction.isEnabled());
		} else {
			prodClsNewAction.setEnabled(true);
			prodClsBatchAction.setEnabled(true);
			prodClsDeleteAction.setEnabled(false);
			prodClsClearAction.setEnabled(false);
		}
	}

	/**
	 * Sets the start-date picker to the first of January of the current year, built as a
	 * yyyy-01-01 string and parsed; a parse failure is printed and the picker keeps its value.
	 */
	private void setDefaultFromDate(Object obj) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		String dateString = null;
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		dateString = year + "-" + "01" + "-01";
		Date defultDate;
		try {
			defultDate = sdf.parse(dateString);
			fromDatePicker.setDate(defultDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failure while building the components is printed and the frame is still packed, so it may
	 * open partly built.
	 */
	public PurchaseRtqQuotaCalculateFrame() {
		setBounds(0, 0, 800, 400);
		try {
			initComponents();
		} catch (Exception ex) {
            ex.printStackTrace();
        }
		pack();
	}

	/**
	 * Builds the two data sets, the toolbars and the layout; the data sets must exist before the
	 * tables and listeners use them.
	 */
	private void initComponents() throws Exception {
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"CALCULATOR_OF"), new Object[] { DataModel.getDefault()
				.getCaption("PU_RTQ_QTA") }));
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		addInternalFrameListener(new ThisInternalFrameListener());

		// Vendor list columns: hidden VENDER_ID, editable VENDER_NUM with a picker and validator,
		// read-only VENDER_NAME and hidden PSA_CTLR.
		venderDataSet = new StorageDataSet();
		venderDataSet.addEditListener(new VenderDataSetEditListener());
		venderDataSet.addDataChangeListener(new VenderDataSetDataChangeListener());
		Column col1 = new Column();
		col1.setVisible(0);
		col1.setModel("VENDER.VENDER_ID");
		Column col2 = new Column();
		col2.setHeaderForeground(SystemColor.activeCaption);
		col2.setCustomEditable(true);
		col2.addColumnCustomEditListener(new VenderDataSetVenderNumColumnCustomEditListener());
		col2.addColumnChangeListener(new VenderDataSetVenderNumColumnChangeListener());
		col2.setModel("VENDER.VENDER_NUM");
		Column col3 = new Column();
		col3.setEditable(false);
		col3.setModel("VENDER.VENDER_NAME");
		Column col4 = new Column();
		col4.setVisible(0);
		col4.setModel("VENDER.PSA_CTLR");
		venderDataSet.setColumns(new Column[] { col1, col2, col2, col3, col4 });
		venderDataSet.open();

		// Product-class columns: hidden PROD_CLS_ID, editable PROD_CLS_CODE with a picker and
		// validator, and read-only PROD_NAME.
		prodClsDataSet = new StorageDataSet();
		prodClsDataSet
				.addDataChangeListener(new ProdClsDataSetDataChangeListener());
		Column col5 = new Column();
		col5.setVisible(0);
		col5.setModel("PROD_CLS.PROD_CLS_ID");
		Column col6 = new Column();
		col6.setHeaderForeground(SystemColor.activeCaption);
		col6.setCustomEditable(true);
		col6.addColumnCustomEditListener(new ProdClsDataSetProdClsCodeColumnCustomEditListener());
		col6.addColumnChangeListener(new ProdClsDataSetProdClsCodeColumnChangeListener());
		col6.setModel("PROD_CLS.PROD_CLS_CODE");
		Column col7 = new Column();
		col7.setEditable(false);
		col7.setModel("PROD_CLS.PROD_NAME");
		prodClsDataSet.setColumns(new Column[] { col5, col6, col7 });

		prodClsDataSet.open();

		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, "North");

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setting the action leaves an icon-only button with the action's
		// tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);

		mainToolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		mainToolBar.add(runButton);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, "Center");

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("OPTION_OF"), new Object[] { DataModel
						.getDefault().getCaption("CALCULATE") }),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionPanelLayout = new GridBagLayout();
		// Index 1, 3 and 5 rows and index 0, 3 and 6 columns are fixed 5-pixel gaps between the
		// labels and pickers.
		optionPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };

		optionPanel.setLayout(optionPanelLayout);
		centerPanel.add(optionPanel, "North");

		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel(
				"FSCL_PERD.FROM_DATE"));
		// Labels use anchor 17 (WEST) and no fill; pickers use anchor 10 (CENTER), fill 2
		// (HORIZONTAL) and weight 1 to take the spare width.
		optionPanel.add(fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		fromDatePicker = new JDatePicker();
		fromDatePicker.setDate(null);
		optionPanel.add(fromDatePicker, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.TO_DATE"));
		optionPanel.add(toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		toDatePicker = new JDatePicker();
		optionPanel.add(toDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		expdDateLabel = new JLabel();
		expdDateLabel.setText(DataModel.getDefault().getLabel(
				"RTQ_QTA.EXPD_DATE"));
		optionPanel.add(expdDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		expdDatePicker = new JDatePicker();
		expdDatePicker.setDate(null);
		optionPanel.add(expdDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		checkPanel = new JPanel();
		GridBagLayout checkPanelLayout = new GridBagLayout();
		checkPanelLayout.columnWidths = new int[] { 5, 5, 5 };
		checkPanel.setLayout(checkPanelLayout);
		optionPanel.add(checkPanel, new GridBagConstraints(1, 4, 4, 1, 1.0,
				0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		rtqCheckBox = new JCheckBox();
		checkPanel.add(rtqCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		rtqCheckBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("CALCULATE_FOR"), new Object[] { DataModel
				.getDefault().getCaption("RTQ_QTA.RTQ_QTA") }));
		// Both calculation flags start selected, so a run computes both by default.
		rtqCheckBox.setSelected(true);

		usedQtyCheckBox = new JCheckBox();
		checkPanel.add(usedQtyCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		usedQtyCheckBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("CALCULATE_FOR"), new Object[] { DataModel
				.getDefault().getCaption("RTQ_QTA.USED_QTY") }));
		usedQtyCheckBox.setSelected(true);

		// The filler takes the extra width so the two check boxes stay at the left.
		this.fillerPanel = new JPanel();
		checkPanel.add(this.fillerPanel, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.extraPanel = new JPanel();
		this.extraPanel.setLayout(new BorderLayout());
		this.optionPanel.add(this.extraPanel, new GridBagConstraints(2, 5, 4,
				1, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		centerPanel.add(listPanel, "Center");

		venderPanel = new JPanel();
		listPanel.add(venderPanel, "Center");
		venderPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("VENDER"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		venderPanel.setLayout(new BorderLayout());

		venderToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption("VENDEE") }));
		venderPanel.add(venderToolBar, "North");

		venderNewButton = new JButton();
		venderNewButton.setAction(venderNewAction);
		venderNewButton.setText("");
		venderToolBar.add(venderNewButton);

		venderBatchButton = new JButton();
		venderBatchButton.setAction(venderBatchAction);
		venderBatchButton.setText("");
		venderToolBar.add(venderBatchButton);

		venderDeleteButton = new JButton();
		venderDeleteButton.setAction(venderDeleteAction);
		venderDeleteButton.setText("");
		venderToolBar.add(venderDeleteButton);

		venderClearButton = new JButton();
		venderClearButton.setAction(venderClearAction);
		venderClearButton.setText("");
		venderToolBar.add(venderClearButton);

		venderScrollPane = new TableScrollPane();
		venderPanel.add(venderScrollPane);
		venderTable = new JdbTable();
		venderTable.setName("vendeeTable");
		venderTable.setDataSet(venderDataSet);
		venderScrollPane.setViewportView(venderTable);
		// Preferred size is ten row heights wide and five row heights tall, which keeps both
		// tables small before packing.
		venderScrollPane.setPreferredSize(new Dimension(venderTable
				.getRowHeight() * 10, venderTable.getRowHeight() * 5));

		prodClsPanel = new JPanel();
		listPanel.add(prodClsPanel, "South");
		prodClsPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("PROD_CLS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		prodClsPanel.setLayout(new BorderLayout());

		prodClsToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption(
						"PROD_CLS") }));
		prodClsPanel.add(prodClsToolBar, "North");

		prodClsNewButton = new JButton();
		prodClsNewButton.setAction(prodClsNewAction);
		prodClsNewButton.setText("");
		prodClsToolBar.add(prodClsNewButton);

		prodClsBatchButton = new JButton();
		prodClsBatchButton.setAction(prodClsBatchAction);
		prodClsBatchButton.setText("");
		prodClsToolBar.add(prodClsBatchButton);

		prodClsDeleteButton = new JButton();
		prodClsDeleteButton.setAction(prodClsDeleteAction);
		prodClsDeleteButton.setText("");
		prodClsToolBar.add(prodClsDeleteButton);

		prodClsClearButton = new JButton();
		prodClsClearButton.setAction(prodClsClearAction);
		prodClsClearButton.setText("");
		prodClsToolBar.add(prodClsClearButton);

		prodClsScrollPane = new TableScrollPane();
		prodClsPanel.add(prodClsScrollPane);
		prodClsTable = new JdbTable();
		prodClsTable.setName("prodClsTable");
		prodClsTable.setDataSet(prodClsDataSet);
		prodClsScrollPane.setViewportView(prodClsTable);
		prodClsScrollPane.setPreferredSize(new Dimension(prodClsTable
				.getRowHeight() * 10, prodClsTable.getRowHeight() * 5));
		// bottomPanel is where both workers show their progress during loading and runs.
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, "South");
	}

	/**
	 * Only the modifying callback does work: it refreshes button states when a row starts being
	 * edited.
	 */
	private class VenderDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataSet, ReadWriteRow row) {
		}

		public void updating(DataSet dataSet, ReadWriteRow row,
				ReadRow oldRow) {
		}

		public void modifying(DataSet dataSet) {
			updateActionStates();
		}
	}
}
