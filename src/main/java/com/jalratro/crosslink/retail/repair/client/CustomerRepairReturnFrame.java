/*
 * Drives a desktop internal frame that finds one customer repair record by shop and number, shows
 * it read-only, and lets the user settle it through a payment dialog, reverse a settlement, or
 * reprint an earlier record. Each fetch, settle and unsettle runs on the shared worker: the action
 * installs a Worker that calls a CustomerRepairApplication stub and fills a VariantHolder, and a
 * Hook then loads the returned record sets into craDataSet and spyDataSet. Startup runs at most
 * once, on first open. fetchStartupData resolves the cash register's shop, system parameters and
 * code tables, and loadLookupData copies them into the pick-list data sets. After each load,
 * updateButtonStates enables settle or unsettle from the record's PROGRESS code, and shopId from
 * startup keys every later request.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.repair.intf.CustomerRepairApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Holds the single repair record being worked on, its payment lines and the settings read at
 * startup; the inner actions all read and write these fields through the one shared worker.
 */
public class CustomerRepairReturnFrame extends FunctionFrame {

	/**
	 * Toolbar close button; closing goes through the frame's own closing event because the frame
	 * is built with DO_NOTHING_ON_CLOSE.
	 */
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is loaded from the classpath only at run time, so a GUI designer can create
			// the action without the resource lookup.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Firing the closing event instead of disposing directly sends the toolbar button down
			// the same path as the title-bar close: internalFrameClosing interrupts the worker,
			// then disposes.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Picker behind the small button next to the number field: it opens a selection list of
	 * records that can still be settled and copies the chosen number into the field.
	 */
	private class CraNumButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The filter ANDs PROGRESS = RP, SUSPENDED = F and CANCELLED = F. RP is the same code
			// for which updateButtonStates enables settling, so the list offers records this frame
			// can act on.
			ConditionTree flt = new ConditionTree();
			ConditionJointNode root = new ConditionJointNode(
					"AND");
			flt.setRoot(root);
			ConditionLeafNode node = new ConditionLeafNode("PROGRESS",
					RecordFieldFormat.STRING, "=");
			node.setString("RP");
			flt.addChildLast(flt.getRoot(), node);
			node = new ConditionLeafNode("SUSPENDED",
					RecordFieldFormat.STRING, "=");
			node.setString("F");
			flt.addChildLast(flt.getRoot(), node);
			node = new ConditionLeafNode("CANCELLED",
					RecordFieldFormat.STRING, "=");
			node.setString("F");
			flt.addChildLast(flt.getRoot(), node);
			// The shop number comes from the read-only field bound to shopDataSet. When it is
			// blank, for example before startup has loaded the shop, no shop condition is added
			// and matching records of any shop are listed.
			String shopNum = shopNumField.getText().trim();
			if (shopNum.length() != 0) {
				node = new ConditionLeafNode("SHOP_NUM",
						RecordFieldFormat.STRING, "=");
				node.setString(shopNum);
				flt.addChildLast(flt.getRoot(), node);
			}
			// Only the first record of the returned set is used. A null result leaves the number
			// field as it was.
			RecordSet selected = new CustomerRepairApplicationFrame()
					.select(CustomerRepairReturnFrame.this, flt, false);
			if (selected != null) {
				// Only the text is set; nothing is loaded until the user runs Search.
				craNumField.setText(selected.getRecord(0)
						.getField("CRA_NUM").getString());
			}
		}
	}

	/**
	 * Reprint action: it asks for the number of a record of this shop dated today and hands it to
	 * loadByCraNum, which loads, prints and clears it.
	 */
	private class PrintAction extends AbstractAction {

		PrintAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/print.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PRINT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Returns at once while a task is running, so this action never replaces the Worker
			// and Hook of a task that has not finished.
			if (!worker.isIdle())
				return;

			ConditionTree flt = new ConditionTree();
			ConditionJointNode root = new ConditionJointNode(
					"AND");
			flt.setRoot(root);
			// The filter given to the number dialog limits choices to this frame's shop (shopId
			// from startup) and to records whose DOC_DATE equals the current date.
			ConditionLeafNode node = new ConditionLeafNode("SHOP_ID",
					RecordFieldFormat.NUMBER, "=");
			node.setNumber(shopId);
			flt.addChildLast(flt.getRoot(), node);
			// The date comes from the remote SysInformation stub, not from the local clock.
			SysInformation sysInformation = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(SysInformation.class);
			node = new ConditionLeafNode("DOC_DATE",
					RecordFieldFormat.DATE, "=");
			try {
				node.setDate(sysInformation.now());
			} catch (Exception ex) {
				// Any failure getting the date is rethrown as an unchecked exception that carries
				// only the message, which ends the action before the dialog opens.
				throw new RuntimeException(ex.getMessage());
			}
			flt.addChildLast(flt.getRoot(), node);
			String craNum;
			// An empty answer from the dialog ends the action without loading anything.
			if ((craNum = DocNumberInputDialog.input(
					CustomerRepairReturnFrame.this, "CRA",
					"CRA_NUM", flt)).length() > 0) {
				loadByCraNum(craNum);
			}
		}
	}

	/**
	 * Action of the print check box that decides whether a successful settle also prints.
	 */
	private class PrintSwitchAction extends AbstractAction {

		PrintSwitchAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PRINT"));
		}

		public void actionPerformed(ActionEvent e) {
			// When the box itself fires, Swing has already flipped its state, so writing back its
			// own value keeps the user's choice. From any other source the state is inverted: a
			// selected box becomes unselected and the reverse.
			if (e.getSource() == printCheckBox) {
				printCheckBox.setSelected(printCheckBox.isSelected());
			} else {
				printCheckBox.setSelected(!printCheckBox.isSelected());
			}
		}
	}

	/**
	 * Fetches the record whose number is typed in craNumField for this frame's shop and shows it.
	 */
	private class SearchAction extends AbstractAction {

		SearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SEARCH"));
		}

		public void actionPerformed(ActionEvent e) {
			// A blank or whitespace-only number focuses the field and shows the required-field
			// message with the CRA number caption; no remote call is made.
			if (craNumField.getText().trim().length() == 0) {
				craNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(CustomerRepairReturnFrame.this,
						MessageFormat
								.format(DataModel
										.getDefault()
										.getSentence(
												"MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"CRA.CRA_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The Worker sends the key {shopId, trimmed number} to CustomerRepairApplication.get,
			// with three empty record sets for the results. A false return becomes a
			// RemoteException with the server's message, so the hook does not run.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					String craNum = craNumField.getText().trim();
					VariantHolder data = new VariantHolder(), errorMessage = new VariantHolder();
					// Only slot 0, the repair record, is read by the hook below; the payment lines
					// are not loaded on this path.
					data.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
					boolean ok = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CustomerRepairApplication.class).get(
							new Object[] { shopId, craNum }, data,
							errorMessage);
					if (!ok) {
						throw new RemoteException((String) errorMessage.value);
					}
					return data.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object resultFromWork) {
					// The hook, corrector and resumer are reset before any data work so that no
					// callback from this or an earlier task stays attached to the worker.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					// The old row is dropped before loading, so the frame shows only the record
					// just fetched.
					craDataSet.empty();
					DataSetHelper.loadFromRecordSet(craDataSet,
							((RecordSet[]) resultFromWork)[0]);
					// The amount still due is derived on the client as repair fee minus advance
					// paid. For example, a fee of 120.00 with 30.00 paid in advance gives 90.00,
					// and an advance larger than the fee gives a negative value. settle passes
					// this value to the payment dialog.
					craDataSet.setBigDecimal("STL_VAL", craDataSet
							.getBigDecimal("REP_FEE").subtract(
									craDataSet.getBigDecimal("PAID_IN_ADV")));
					// Must follow the load, because the enabled state is read from the new
					// record's PROGRESS code.
					updateButtonStates();
				}
			});
			worker.start();
		}
	}

	/**
	 * Settles the loaded record. It collects brand and card parameters, lets DocPayDialog enter
	 * payment lines into spyDataSet, sends the record and those lines to the server, then shows
	 * the returned record and prints it when the check box is selected.
	 */
	private class SettleAction extends AbstractAction {

		SettleAction() {
			super(DataModel.getDefault().getCaption("FINALIZE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/process.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"FINALIZE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Payment lines left over from an earlier settle or reprint are dropped, so only lines
			// entered in this dialog are sent.
			spyDataSet.empty();

			HashMap<String, Object> parameters = new HashMap<String, Object>();
			// Brand handling applies only when CUSTOMER_BRAND_CONTROL was true at startup. The
			// record's BRAND_ID is the default. With source SH the shop's brand replaces it, and
			// with source MB a non-empty record brand is swapped for its MAIN_BRAND_ID through
			// BrandHelper. Source values are compared case-insensitively, so sh and mb match too.
			if (brandControlEnabled) {
				String brand = craDataSet.getString("BRAND_ID");
				if (brandSource.equalsIgnoreCase(KEYL_SHOP)) {
					brand = shopBrandId;
				} else if (brandSource.equalsIgnoreCase("MB")
						&& brand.length() > 0) {
					brand = BrandHelper.getByBrandId(brand)
							.getField("MAIN_BRAND_ID").getString();
				}
				// An empty brand, whether from the record or from the shop, leaves BRAND_LIST out
				// of the parameters.
				if (brand.length() > 0) {
					parameters.put("BRAND_LIST", brand);
				}
			}

			// CUST_CARD_NUM is passed only when the record has a non-null, non-empty card number.
			if (!craDataSet.isNull("CARD_NUM")
					&& craDataSet.getString("CARD_NUM").length() > 0) {
				parameters.put("CUST_CARD_NUM",
						craDataSet.getString("CARD_NUM"));
			}
			// STL_VAL is passed for all three amounts the dialog takes. payModeSet is non-null
			// only when SHOP_PAY_MODE_CONTROL was true at startup. When the dialog returns false,
			// no remote call is made and the record stays as it is.
			if (!DocPayDialog.settle(CustomerRepairReturnFrame.this, shopId,
					craDataSet.getBigDecimal("STL_VAL"),
					craDataSet.getBigDecimal("STL_VAL"),
					craDataSet.getBigDecimal("STL_VAL"), parameters,
					payModeSet, spyDataSet)) {
				return;
			}
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					String craNum = craNumField.getText().trim();
					CustomerRepairApplication application = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CustomerRepairApplication.class);
					Object[] key = new Object[] { shopId, craNum };
					RecordSet master = new RecordSet();
					// Posting both data sets first commits any row still being edited, including
					// payment lines the dialog added, so the two save calls below include them.
					craDataSet.post();
					spyDataSet.post();
					// The record goes as a full RecordSet, while the payment lines go as a
					// DeltaRecordSet of changes to spyDataSet. Both travel in one content array,
					// record first, under the same {shopId, number} key used by get.
					DataSetHelper.saveToRecordSet(craDataSet, master, true, null);
					DeltaRecordSet payments = new DeltaRecordSet();
					DataSetHelper.saveToDeltaRecordSet(spyDataSet, payments);
					Object[] content = new Object[] { master, payments };
					VariantHolder data = new VariantHolder();
					data.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
					VariantHolder errorMessage = new VariantHolder();
					// A false return becomes a RemoteException with the server's message, so the
					// success message, reload and print in the hook are skipped.
					if (!application.settle(key, content, data, errorMessage)) {
						throw new RemoteException((String) errorMessage.value);
					}
					return data.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object resultFromWork) {
					// Unlike the Search hook, this hook leaves the worker's callbacks in place;
					// the next action installs its own.
					JOptionPane.showMessageDialog(
							CustomerRepairReturnFrame.this, DataModel
									.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
					// The returned record replaces the displayed one and its amount due is derived
					// again, so the screen shows the state after settlement.
					applyCraRecords((RecordSet[]) resultFromWork);
					// Printing goes through firePrintAction, which does nothing when no report
					// action was built at startup.
					if (printCheckBox.isSelected()) {
						firePrintAction();
					}
					// The reloaded record's PROGRESS decides the buttons, so after a settle that
					// changes the progress code the settle button is turned off.
					updateButtonStates();
				}
			});
			worker.start();
		}
	}

	/**
	 * Frame lifecycle: the first open runs the startup task, closing stops the worker and
	 * disposes, and after close the data set registration is removed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		public void internalFrameOpened(InternalFrameEvent e) {
			// initPending makes the startup task run only once, even if the frame is opened again.
			if (!initPending) {
				return;
			}
			// The worker is attached to this frame before any task starts; southPanel, the toolbar
			// and the main panel are passed to it along with the title.
			worker
					.attachDesktop(getTitle(), 3,
							southPanel, new Component[] { toolBar, mainPanel });
			// Registers craDataSet with the shared exception adapter for this frame;
			// internalFrameClosed removes the same registration.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { craDataSet },
					CustomerRepairReturnFrame.this);
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					// The shop and settings are fetched before the permission check. If
					// fetchStartupData throws, the check never runs and the corrector closes the
					// frame.
					Object result = fetchStartupData();
					checkUserPermission();
					return result;
				}
			});

			// Any failure of the startup task clears the callbacks and closes the frame, so the
			// frame never stays open without its shop and lookup data.
			worker.setCorrector(new WireWorker.Corrector() {

				public void correct(Throwable e) {
					clearWorkerHooks();
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			// The resumer reacts in the same way as the corrector: callbacks cleared, then the
			// frame is closed.
			worker.setResumer(new WireWorker.Resumer() {

				public void resume() {
					clearWorkerHooks();
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			worker.setHook(new WireWorker.Hook() {

				public void hook(Object resultFromWork) {
					clearWorkerHooks();
					// initPending is cleared as soon as the result arrives, before the lookup data
					// is loaded, so even a failed load does not run startup again.
					initPending = false;
					boolean ok = true;
					try {
						// Copies the eleven startup record sets into the pick-list data sets; any
						// exception here is shown to the user instead of propagating.
						loadLookupData(resultFromWork);
					} catch (Exception ex) {
						ok = false;
						JOptionPane.showMessageDialog(
								CustomerRepairReturnFrame.this, ExceptionFormat
										.format(ex), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					// A user without the CUSTOMER_REPAIR_RETURN right, or a failed lookup load,
					// closes the frame. The missing right closes it without any message.
					if ((!hasFinalizeRight) || (!ok)) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
					// Sets the initial button states from whatever craDataSet holds before any
					// record has been searched.
					updateButtonStates();
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Interrupts any running task before disposing, so its hook does not act on a disposed
			// frame.
			worker.interrupt();
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			Container c = toolBar.getTopLevelAncestor();
			if (c instanceof Window)
				((Window) c).dispose();
			// Removes the registration made on first open.
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { craDataSet });
		}
	}

	/**
	 * Reverses the settlement of the loaded record. It has no confirmation step and no idle check;
	 * button state is the only guard, since updateButtonStates enables it only for progress code
	 * RT.
	 */
	private class UnsettleAction extends AbstractAction {

		UnsettleAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"SETTLE")), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/unprocess.png")));
			}
			putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
					.getDefault().getCaption("REVERSE_ACTION"), DataModel
					.getDefault().getCaption("SETTLE")));
		}

		public void actionPerformed(ActionEvent e) {
			// Same key and result layout as settle, but no payment content is sent; a false return
			// from unsettle becomes a RemoteException with the server's message.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					String craNum = craNumField.getText().trim();
					CustomerRepairApplication application = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CustomerRepairApplication.class);
					Object[] key = new Object[] { shopId, craNum };
					VariantHolder data = new VariantHolder();
					data.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
					VariantHolder errorMessage = new VariantHolder();
					if (!application.unsettle(key, data, errorMessage)) {
						throw new RemoteException((String) errorMessage.value);
					}
					return data.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object resultFromWork) {
					JOptionPane.showMessageDialog(
							CustomerRepairReturnFrame.this, DataModel
									.getDefault().getSentence("MSG_DONE"),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
					// The returned record replaces the displayed one, and updateButtonStates then
					// reads its new progress code.
					applyCraRecords((RecordSet[]) resultFromWork);
					updateButtonStates();
				}
			});
			worker.start();
		}
	}

	/**
	 * These actions are created during field initialization, before the constructor body and
	 * buildDataSets run. Their constructors read captions from DataModel.getDefault(), so the data
	 * model must be ready when the frame is constructed.
	 */
	private CloseAction closeAction = new CloseAction();

	private SearchAction searchAction = new SearchAction();

	private SettleAction settleAction = new SettleAction();

	private UnsettleAction unsettleAction = new UnsettleAction();

	private PrintAction printAction = new PrintAction();

	private PrintSwitchAction printSwitchAction = new PrintSwitchAction();

	/**
	 * One-row data set for the cash register's shop, filled from startup slot 8; the read-only
	 * shop fields in the search panel are bound to it.
	 */
	private StorageDataSet shopDataSet;

	/**
	 * Code table for BOOLEAN codes; three display columns of craDataSet use it for their
	 * descriptions.
	 */
	private StorageDataSet boolDataSet;

	private StorageDataSet rcvModeDataSet;

	/**
	 * Filled at startup from the CRA_PROC_MODE codes, though no column built in buildDataSets
	 * refers to it.
	 */
	private StorageDataSet procModeDataSet;

	private StorageDataSet delivModeDataSet;

	private StorageDataSet trblKindDataSet;

	private StorageDataSet repRsltDataSet;

	private StorageDataSet repTypeDataSet;

	private StorageDataSet progressDataSet;

	/**
	 * The one repair record shown in the info panel. settle posts it and sends it to the server,
	 * and the report builder reads its current row.
	 */
	private StorageDataSet craDataSet;

	/**
	 * Payment lines of the record: filled by DocPayDialog during settle and by loadByCraNum on
	 * reprint, and passed to the report as its secondary data.
	 */
	private StorageDataSet spyDataSet;

	/**
	 * Payment-mode and currency tables filled at startup from slots 9 and 10; the pick-list
	 * columns of spyDataSet look up names in them.
	 */
	private StorageDataSet payModeDataSet;

	private StorageDataSet currDataSet;

	private JToolBar toolBar;

	private JButton closeButton;

	private JButton searchButton;

	private JButton settleButton;

	private JButton unsettleButton;

	private JButton printButton;

	private JPanel mainPanel;

	private JPanel searchPanel;

	private JPanel infoPanel;

	private JdbTextField dutyUnitNameField;

	private JLabel dutyUnitNameLabel;

	private JdbTextField dutyUnitNumField;

	private JLabel dutyUnitNumLabel;

	private JPanel southPanel;

	private JLabel shopNumLabel;

	private JdbTextField shopNameField;

	private JLabel shopNameLabel;

	private JdbTextField shopNumField;

	private JLabel craNumLabel;

	private JPanel craNumPanel;

	/**
	 * The only field the user types into; it is not bound to a data set, and every fetch, settle
	 * and unsettle reads the key number from its trimmed text.
	 */
	private JTextField craNumField;

	private JButton craNumFindButton;

	private JLabel prodCodeLabel;

	private JdbTextField prodNameField;

	private JdbTextField prodCodeField;

	private JLabel prodNameLabel;

	private JdbTextField custNumField;

	private JLabel custNumLabel;

	private JdbTextField custNameField;

	private JLabel custNameLabel;

	private JdbTextField cardNumField;

	private JLabel cardNumLabel;

	private JdbTextField custTelField;

	private JLabel custTelLabel;

	private JdbTextField rcvModeField;

	private JLabel rcvModeLabel;

	private JdbTextField delivModeField;

	private JLabel delivModeLabel;

	private JdbTextField delivPstdField;

	private JLabel delivPstdLabel;

	private JdbTextField delivPvnField;

	private JLabel delivPvnLabel;

	private JdbTextField delivCtyField;

	private JLabel delivCtyLabel;

	private JdbTextField delivDistField;

	private JLabel delivDistLabel;

	private JdbTextField delivAddrField;

	private JLabel delivAddrLabel;

	private JdbTextField trblKindField;

	private JLabel trblKindLabel;

	private JdbTextField trblTypeField;

	private JLabel trblTypeLabel;

	private JdbTextField trblNameField;

	private JLabel trblNameLabel;

	private JdbTextField trblDescField;

	private JLabel trblDescLabel;

	private JdbTextField repTypeField;

	private JLabel repTypeLabel;

	private JdbTextField repRsltField;

	private JLabel repRsltLabel;

	private JdbTextField repFeeField;

	private JLabel repFeeLabel;

	private JdbTextField repDescField;

	private JLabel repDescLabel;

	private JdbTextField estFeeField;

	private JLabel estFeeLabel;

	private JdbTextField paidInAdvField;

	private JLabel paidInAdvLabel;

	private JdbTextField stlValField;

	private JLabel stlValLabel;

	private JPanel infoSpacerPanel;

	private JdbTextField progressField;

	private JLabel progressLabel;

	private JPanel toolBarSpacer;

	/**
	 * Selected state is set at startup from CUSTOMER_REPAIR_RETURN_DEFAULT_PRINT_SWITCH and read
	 * after each successful settle.
	 */
	private JCheckBox printCheckBox;

	/**
	 * True until the startup hook runs; guards internalFrameOpened against running startup twice.
	 */
	private boolean initPending = true;

	/**
	 * One worker serves every action. Installing a new Worker or Hook replaces the previous one,
	 * and only the print action checks isIdle before doing so.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Set inside the startup task by checkUserPermission and read by the startup hook; false
	 * closes the frame.
	 */
	private boolean hasFinalizeRight = false;

	/**
	 * Id of the shop bound to this cash register, set once at startup. It is the first key part of
	 * every get, settle and unsettle, and the shop condition of the reprint filter.
	 */
	private BigDecimal shopId;

	/**
	 * BRAND_ID of the shop record, used as the brand during settle when the brand source is SH.
	 */
	private String shopBrandId = null;

	/**
	 * Payment modes from slot 5 of Shop.get; assigned only when payModeControl is true and null
	 * otherwise.
	 */
	private RecordSet payModeSet;

	/**
	 * Brand settings read at startup from CUSTOMER_BRAND_CONTROL and CUSTOMER_BRAND_SOURCE.
	 * brandSource stays empty unless the parameter or the shop-binding fallback sets it.
	 */
	private boolean brandControlEnabled = false;

	private String brandSource = "";

	private boolean payModeControl = false;

	/**
	 * Report action built at startup from CUSTOMER_REPAIR_ACCEPT_CRA_REPORT_ACTION; it stays null
	 * when that value is not two colon-separated parts, and firePrintAction then does nothing.
	 */
	private ActionListener reportAction = null;

	private boolean defaultPrint = true;

	/**
	 * Brand-source value that selects the shop's own brand; fetchStartupData assigns the same
	 * literal as its fallback.
	 */
	private static final String KEYL_SHOP = "SH";

	/**
	 * Reprint path: fetches a record and its payment lines by number for this frame's shop, prints
	 * them, and then leaves the frame empty.
	 */
	private void loadByCraNum(final String craNum) {
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				CustomerRepairApplication application = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(CustomerRepairApplication.class);
				VariantHolder err = new VariantHolder();
				VariantHolder data = new VariantHolder();
				// The first two slots receive the record and its payment lines; the third is
				// passed as null, and the hook reads only slots 0 and 1.
				data.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
						null };
				if (!application.get(new Object[] { shopId, craNum }, data,
						err)) {
					// A false return becomes a plain Exception with the server's message; like the
					// RemoteException used elsewhere, it fails the task and skips the hook.
					throw new Exception((String) err.value);
				}
				return data.value;
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object resultFromWork) {
				// Only the hook is cleared here; the corrector and resumer are left as they are.
				worker.setHook(null);

				if (resultFromWork != null) {
					// Any previous record and payment lines are dropped, and a pending edit is
					// cancelled, before the fetched data is loaded.
					clearData();
					craDataSet.cancel();
					DataSetHelper.loadFromRecordSet(craDataSet,
							((RecordSet[]) resultFromWork)[0]);
					DataSetHelper.loadFromRecordSet(spyDataSet,
							((RecordSet[]) resultFromWork)[1]);
					// Printing has to happen while both data sets hold the fetched data, because
					// the report builder reads the current craDataSet row and passes spyDataSet as
					// secondary data.
					firePrintAction();
					// Cleared again afterwards, so after a reprint the frame shows no record and
					// settle and unsettle are disabled.
					clearData();
					settleAction.setEnabled(false);
					unsettleAction.setEnabled(false);
				}
			}
		});
		worker.start();
	}

	/**
	 * Empties both the record and its payment lines; the reprint path calls it before loading and
	 * again after printing.
	 */
	private void clearData() {
		craDataSet.reset();
		craDataSet.empty();
		spyDataSet.reset();
		spyDataSet.empty();
	}

	/**
	 * reportAction is called directly with a null ActionEvent.
	 */
	private void firePrintAction() {
        if (reportAction != null) {
        	reportAction.actionPerformed(null);	
        }
	}

	/**
	 * Shared by the settle and unsettle hooks to show the record returned by the server; callers
	 * pass the RecordSet array from the task, and only slot 0 is read.
	 */
	private void applyCraRecords(Object resultFromWork) {
		if (resultFromWork != null) {
			craDataSet.empty();
			DataSetHelper.loadFromRecordSet(craDataSet,
					((RecordSet[]) resultFromWork)[0]);
			// Same derivation as Search: repair fee minus advance paid, for example 200.00 − 50.00
			// = 150.00.
			craDataSet.setBigDecimal("STL_VAL", craDataSet
					.getBigDecimal("REP_FEE").subtract(
							craDataSet.getBigDecimal("PAID_IN_ADV")));
			craDataSet.goToRow(craDataSet.getLongRow());
		}
	}

	/**
	 * Runs inside the startup task and returns an eleven-slot array whose order must match
	 * loadLookupData. Slots 0–7 are code tables, 8 is the shop, 9 the payment modes and 10 the
	 * currencies. Along the way it sets shopId, the brand and pay-mode settings, the print default
	 * and reportAction.
	 */
	private Object fetchStartupData() throws Exception {
		VariantHolder data = new VariantHolder(), err = new VariantHolder();
		data.value = new TransientRecordSet();
		// Code tables in slot order: BOOLEAN, CRA_PROG, CRA_RCV_MODE, CRA_DELIV_MODE,
		// CRA_TRBL_KIND, CRA_PROC_MODE, CRA_REP_TYPE, CRA_REP_RSLT. Slots 8–10 start as null and
		// are filled further down.
		Object[] lookupData = new Object[] {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("CRA_PROG"),
				SysCodeHelper.getRecordSet("CRA_RCV_MODE"),
				SysCodeHelper.getRecordSet("CRA_DELIV_MODE"),
				SysCodeHelper.getRecordSet("CRA_TRBL_KIND"),
				SysCodeHelper.getRecordSet("CRA_PROC_MODE"),
				SysCodeHelper.getRecordSet("CRA_REP_TYPE"),
				SysCodeHelper.getRecordSet("CRA_REP_RSLT"), null,
				null, null };
		CashRegister cashRegister = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		// The cash register is looked up by the session's MACHINE_ID and OWNER_ID, plus its
		// USER_ID only when CASHIER_SHOP_EMPLOYEE_BINDING is true. With the binding off, the third
		// key part is null and the user plays no part in the lookup.
		boolean ok = cashRegister
				.get(
						new Object[] {
								(String) Consumer.getDefaultConsumer().getEnv(
										"MACHINE_ID"),
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								BoolStr
										.getBoolean(SysParameterHelper
												.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
										.getDefaultConsumer().getEnv("USER_ID")
										: null }, data, err);
		if (!ok) {
			throw new RemoteException((String) err.value);
		}

		// The shop of the first returned record becomes shopId, and the whole record set goes into
		// slot 8 for shopDataSet.
		shopId = ((RecordSet) data.value).getRecord(0).getField("SHOP_ID")
				.getNumber();
		lookupData[8] = ((RecordSet) data.value);

		brandControlEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("CUSTOMER_BRAND_CONTROL"));

		// When CUSTOMER_BRAND_SOURCE is blank and SHOP_BRAND_CUSTOMER_BINDING is true, the source
		// falls back to SH. If both are unset, it stays empty, neither branch in settle matches,
		// and the record's own brand is used.
		brandSource = SysParameterHelper
				.getValue("CUSTOMER_BRAND_SOURCE");
		if (brandSource.length() == 0
				&& BoolStr.getBoolean(SysParameterHelper
						.getValue("SHOP_BRAND_CUSTOMER_BINDING"))) {
			brandSource = "SH";
		}

		payModeControl  = BoolStr.getBoolean(SysParameterHelper
				.getValue("SHOP_PAY_MODE_CONTROL"));
		  
		// Shop.get gets a six-slot array: slot 0 always receives the shop record, and slot 5 is
		// requested only when SHOP_PAY_MODE_CONTROL is on. The other slots are null.
		Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
		data.value = new RecordSet[6]; 
		((RecordSet[]) data.value)[0] = new TransientRecordSet();
		((RecordSet[]) data.value)[5] = payModeControl ? new TransientRecordSet() : null;
	
		ok = shop.get(shopId, data, err);
		if (!ok) {
			throw new Exception((String) err.value);
		}

		// The shop brand is taken from the first record of slot 0 whether or not brand control is
		// enabled.
		shopBrandId = ((RecordSet[])data.value)[0].getRecord(0).getField("BRAND_ID").getString();
		if (payModeControl) {
			payModeSet = ((RecordSet[])data.value)[5];
		}

		lookupData[9] = PaymentModeHelper.getRecordSet();
		lookupData[10] = CurrencyHelper.getRecordSet();

		// The print switch starts from CUSTOMER_REPAIR_RETURN_DEFAULT_PRINT_SWITCH, so the user
		// can still change it per settle.
		defaultPrint = BoolStr.getBoolean(SysParameterHelper
				.getValue("CUSTOMER_REPAIR_RETURN_DEFAULT_PRINT_SWITCH"));
		printCheckBox.setSelected(defaultPrint);
        // The parameter must split on ':' into exactly two parts. A value such as a:b builds an
        // action with the first part as the second argument and the second as the only entry of
        // the name array. A value like a:b:c gives three parts, and a trailing colon as in a:
        // gives one part because split drops trailing empty strings; either way reportAction stays
        // null.
        String[] pair = 
            SysParameterHelper.getValue("CUSTOMER_REPAIR_ACCEPT_CRA_REPORT_ACTION").split(":");
		if (pair.length == 2) {
            reportAction = 
                Report.buildReportAction(null, pair[0], new String[]{pair[1]}, 
                    new Report.Builder() {
						// Before each print, the print of this record is registered with
						// DocPrintHelper under type CRA, using the current row's SHOP_ID and
						// CRA_NUM. If registration fails, a RuntimeException with the message is
						// thrown and no parameters are built.
						public void build(String reportName, VariantHolder<HashMap<String, Object>> parameters, VariantHolder<Object> secondaryData) {
							VariantHolder errorMessage = new VariantHolder();
				            if (!DocPrintHelper.register("CRA", craDataSet.getBigDecimal("SHOP_ID"), craDataSet.getString("CRA_NUM"), errorMessage)) {
				            	throw new RuntimeException((String) errorMessage.value);
				            }
							// Report parameters come from the current craDataSet row, and the
							// payment lines go as secondary data, so both data sets must still
							// hold the record when the report runs.
							parameters.value = Report.buildParametersFromRow(craDataSet, null);
							secondaryData.value = spyDataSet;
						}
                	}, null);
        }

		return lookupData;
	}

	/**
	 * Runs in the startup hook and copies slot i of the startup array into its data set; the index
	 * order here must stay in step with fetchStartupData, e.g. slot 1 (CRA_PROG) feeds
	 * progressDataSet and slot 5 (CRA_PROC_MODE) feeds procModeDataSet.
	 */
	private void loadLookupData(Object resultFromWork) {
		DataSetHelper.loadFromRecordSet(boolDataSet,
				((RecordSet) ((Object[]) resultFromWork)[0]));
		DataSetHelper.loadFromRecordSet(progressDataSet,
				((RecordSet) ((Object[]) resultFromWork)[1]));
		DataSetHelper.loadFromRecordSet(rcvModeDataSet,
				((RecordSet) ((Object[]) resultFromWork)[2]));
		DataSetHelper.loadFromRecordSet(delivModeDataSet,
				((RecordSet) ((Object[]) resultFromWork)[3]));
		DataSetHelper.loadFromRecordSet(trblKindDataSet,
				((RecordSet) ((Object[]) resultFromWork)[4]));
		DataSetHelper.loadFromRecordSet(procModeDataSet,
				((RecordSet) ((Object[]) resultFromWork)[5]));
		DataSetHelper.loadFromRecordSet(repTypeDataSet,
				((RecordSet) ((Object[]) resultFromWork)[6]));
		DataSetHelper.loadFromRecordSet(repRsltDataSet,
				((RecordSet) ((Object[]) resultFromWork)[7]));
		DataSetHelper.loadFromRecordSet(shopDataSet,
				((RecordSet) ((Object[]) resultFromWork)[8]));
		DataSetHelper.loadFromRecordSet(payModeDataSet,
				(RecordSet) ((Object[]) resultFromWork)[9]);
		DataSetHelper.loadFromRecordSet(currDataSet,
				(RecordSet) ((Object[]) resultFromWork)[10]);
	}

	/**
	 * Checks the CUSTOMER_REPAIR_RETURN right with Global.UNKNOWN_ID. Only the boolean result is
	 * kept; the error message is not read.
	 */
	private void checkUserPermission() throws Exception {
		VariantHolder errorMessage = new VariantHolder();
		hasFinalizeRight = SysUserPaHelper.validate(null,
				"CUSTOMER_REPAIR_RETURN", Global.UNKNOWN_ID, errorMessage);
	}

	/**
	 * Removes the hook, corrector and resumer but leaves the installed Worker.
	 */
	private void clearWorkerHooks() {
		worker.setHook(null);
		worker.setCorrector(null);
		worker.setResumer(null);
	}

	/**
	 * Maps the record's progress code to the two settlement actions: RP enables settle only, RT
	 * enables unsettle only, and any other code disables both.
	 */
	private void updateButtonStates() {
		if (craDataSet.getString("PROGRESS").equals("RP")) {
			settleAction.setEnabled(true);
			unsettleAction.setEnabled(false);
		} else if (craDataSet.getString("PROGRESS").equals("RT")) {
			settleAction.setEnabled(false);
			unsettleAction.setEnabled(true);
		} else {
			settleAction.setEnabled(false);
			unsettleAction.setEnabled(false);
		}
	}

	/**
	 * Constructor for the CustomerRepairReturnFrame object
	 */
	public CustomerRepairReturnFrame() {
		// An exception while building is printed and not rethrown, so construction still reaches
		// pack(). pack() then replaces the 720x540 size with the layout's preferred size, while
		// the position stays at 0,0.
		setBounds(0, 0, 720, 540);
		try {
			buildDataSets();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * Builds the data sets and the components of the frame bound to them.
	 */
	private void buildDataSets() throws Exception {

		// The lookup data sets must exist before the pick-list columns below are built, because
		// each PickListDescriptor takes its data set object here even though rows arrive only in
		// loadLookupData.
		payModeDataSet = new StorageDataSet();
		currDataSet = new StorageDataSet();
		shopDataSet = new StorageDataSet();
		// shopDataSet has only the id, number and name columns; the rest of the shop record from
		// startup is not kept.
		Column shopIdColumn = new Column();
		shopIdColumn
				.setModel("SHOP.SHOP_ID");
		Column shopNumColumn = new Column();
		shopNumColumn
				.setModel("SHOP.SHOP_NUM");
		Column shopNameColumn = new Column();
		shopNameColumn
				.setModel("SHOP.SHOP_NAME");
		shopDataSet.setColumns(new Column[] { shopIdColumn, shopNumColumn,
				shopNameColumn });
		shopDataSet.open();
		// These code-table data sets get no columns here; loadLookupData fills them from the
		// startup record sets.
		rcvModeDataSet = new StorageDataSet();
		delivModeDataSet = new StorageDataSet();
		trblKindDataSet = new StorageDataSet();
		repRsltDataSet = new StorageDataSet();
		repTypeDataSet = new StorageDataSet();
		procModeDataSet = new StorageDataSet();
		boolDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		craDataSet = new StorageDataSet();
		// Columns are defined by data-model names through setModel; setVisible(0) marks the id and
		// code columns that are not shown. Text fields bind to columns by name, so a name that
		// changes here must also change in the field bindings below.
		Column craShopIdColumn = new Column();
		craShopIdColumn.setModel("CRA.SHOP_ID");
		craShopIdColumn.setVisible(0);
		Column craShopNumColumn = new Column();
		craShopNumColumn.setModel("SHOP.SHOP_NUM");
		Column craShopNameColumn = new Column();
		craShopNameColumn.setModel("SHOP.SHOP_NAME");
		Column craCraNumColumn = new Column();
		craCraNumColumn.setModel("CRA.CRA_NUM");
		Column craDocDateColumn = new Column();
		craDocDateColumn.setModel("CRA.DOC_DATE");
		Column craOpenFscalDateColumn = new Column();
		craOpenFscalDateColumn.setModel("CRA.OPEN_FSCL_DATE");
		Column craClsFscalDateColumn = new Column();
		craClsFscalDateColumn.setModel("CRA.CLS_FSCL_DATE");
		Column craUnitIdColumn = new Column();
		craUnitIdColumn.setModel("CRA.UNIT_ID");
		craUnitIdColumn.setVisible(0);
		Column sysUnitCodeColumn = new Column();
		sysUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		sysUnitCodeColumn.setVisible(0);
		Column sysUnitNameColumn = new Column();
		sysUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		sysUnitNameColumn.setVisible(0);
		Column craProdIdColumn = new Column();
		craProdIdColumn.setModel("CRA.PROD_ID");
		craProdIdColumn.setVisible(0);
		Column prodCodeColumn = new Column();
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column prodNameColumn = new Column();
		prodNameColumn.setModel("PRODUCT.PROD_NAME");
		prodNameColumn.setEditable(false);
		Column prodClsBrandIdColumn = new Column();
		prodClsBrandIdColumn.setModel("PROD_CLS.BRAND_ID");
		prodClsBrandIdColumn.setVisible(0);
		Column craCustIdColumn = new Column();
		craCustIdColumn.setModel("CRA.CUST_ID");
		craCustIdColumn.setVisible(0);
		Column custCodeColumn = new Column();
		custCodeColumn.setModel("CUST.CUST_CODE");
		custCodeColumn.setCustomEditable(true);
		Column custNameColumn = new Column();
		custNameColumn.setModel("CUST.CUST_NAME");
		custNameColumn.setEditable(false);
		Column craCustOwnerIdColumn = new Column();
		craCustOwnerIdColumn.setModel("CRA.CUST_OWNER_ID");
		craCustOwnerIdColumn.setVisible(0);
		Column custOwnerCodeColumn = new Column();
		custOwnerCodeColumn.setModel("CUST_OWNER.CUST_OWNER_CODE");
		custOwnerCodeColumn.setVisible(0);
		Column custOwnerNameColumn = new Column();
		custOwnerNameColumn.setModel("CUST_OWNER.CUST_OWNER_NAME");
		custOwnerNameColumn.setVisible(0);
		Column craCardNumColumn = new Column();
		craCardNumColumn.setModel("CRA.CARD_NUM");
		Column craCustTelNumColumn = new Column();
		craCustTelNumColumn.setModel("CRA.CUST_TEL_NUM");
		Column craRcvModeColumn = new Column();
		craRcvModeColumn.setModel("CRA.CRA_RCV_MODE");
		craRcvModeColumn.setVisible(0);
		Column craRcvModeDescColumn = new Column();
		craRcvModeDescColumn.setModel("SYS_CODE_DESC.CRA_RCV_MODE_DESC");
		// Display columns of the form *_DESC take their text from a code table: the row whose CODE
		// matches the record's CRA_RCV_MODE supplies DESCRIPTION. For example, a receive-mode code
		// present in rcvModeDataSet shows its description, and an unknown code finds no row.
		craRcvModeDescColumn.setPickList(new PickListDescriptor(rcvModeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CRA_RCV_MODE" }, "DESCRIPTION", true));
		Column craDelivModeColumn = new Column();
		craDelivModeColumn.setModel("CRA.CRA_DELIV_MODE");
		craDelivModeColumn.setVisible(0);
		Column craDelivModeDescColumn = new Column();
		craDelivModeDescColumn.setModel("SYS_CODE_DESC.CRA_DELIV_MODE_DESC");
		craDelivModeDescColumn
				.setPickList(new PickListDescriptor(delivModeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "CRA_DELIV_MODE" }, "DESCRIPTION", true));
		Column craDelivPstdColumn = new Column();
		craDelivPstdColumn.setModel("CRA.DELIV_PSTD");
		Column craDelivPvnColumn = new Column();
		craDelivPvnColumn.setModel("CRA.DELIV_PVN");
		Column craDelivCtyColumn = new Column();
		craDelivCtyColumn.setModel("CRA.DELIV_CTY");
		Column craDelivDistColumn = new Column();
		craDelivDistColumn.setModel("CRA.DELIV_DIST");
		Column craDelivAddrColumn = new Column();
		craDelivAddrColumn.setModel("CRA.DELIV_ADDR");
		Column craTrblKindColumn = new Column();
		craTrblKindColumn.setModel("CRA.TRBL_KIND");
		craTrblKindColumn.setVisible(0);
		Column craTrblKindDescColumn = new Column();
		craTrblKindDescColumn.setModel("SYS_CODE_DESC.CRA_TRBL_KIND_DESC");
		craTrblKindDescColumn.setPickList(new PickListDescriptor(
				trblKindDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "TRBL_KIND" },
				"DESCRIPTION", true));
		Column craTrblTypeColumn = new Column();
		craTrblTypeColumn.setModel("CRA.TRBL_TYPE");
		craTrblTypeColumn.setVisible(0);
		Column trblTypeNameColumn = new Column();
		trblTypeNameColumn.setModel("TRBL_TYPE.TRBL_NAME");
		Column craTrblDescColumn = new Column();
		craTrblDescColumn.setModel("CRA.TRBL_DESC");
		Column craEstFeeColumn = new Column();
		craEstFeeColumn.setModel("CRA.EST_FEE");
		Column craPaidInAdvColumn = new Column();
		craPaidInAdvColumn.setModel("CRA.PAID_IN_ADV");
		Column craRepRsltColumn = new Column();
		craRepRsltColumn.setModel("CRA.REP_RSLT");
		craRepRsltColumn.setVisible(0);
		Column craRepRsltDescColumn = new Column();
		craRepRsltDescColumn.setModel("SYS_CODE_DESC.CRA_REP_RSLT_DESC");
		craRepRsltDescColumn.setPickList(new PickListDescriptor(repRsltDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REP_RSLT" }, "DESCRIPTION", true));
		Column craRepTypeColumn = new Column();
		craRepTypeColumn.setModel("CRA.REP_TYPE");
		craRepTypeColumn.setVisible(0);
		Column craRepTypeDescColumn = new Column();
		craRepTypeDescColumn.setModel("SYS_CODE_DESC.CRA_REP_TYPE_DESC");
		craRepTypeDescColumn.setPickList(new PickListDescriptor(repTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REP_TYPE" }, "DESCRIPTION", true));
		Column craRepDescColumn = new Column();
		craRepDescColumn.setModel("CRA.REP_DESC");
		Column craRepFeeColumn = new Column();
		craRepFeeColumn.setModel("CRA.REP_FEE");
		Column craStlValColumn = new Column();
		craStlValColumn.setModel("CRA.STL_VAL");
		Column craDutyUnitIdColumn = new Column();
		craDutyUnitIdColumn.setModel("CRA_FLOW.DUTY_UNIT_ID");
		craDutyUnitIdColumn.setVisible(0);
		Column dutyUnitNumColumn = new Column();
		dutyUnitNumColumn.setModel("DUTY_UNIT.DUTY_UNIT_NUM");
		Column dutyUnitNameColumn = new Column();
		dutyUnitNameColumn.setModel("DUTY_UNIT.DUTY_UNIT_NAME");
		Column craCurStepNumColumn = new Column();
		craCurStepNumColumn.setModel("CRA.CUR_STEP_NUM");
		Column craOprIdColumn = new Column();
		craOprIdColumn.setModel("CRA.OPR_ID");
		craOprIdColumn.setVisible(0);
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column craOpTimeColumn = new Column();
		craOpTimeColumn.setModel("CRA.OP_TIME");
		Column craChkrIdColumn = new Column();
		craChkrIdColumn.setModel("CRA.CHKR_ID");
		craChkrIdColumn.setVisible(0);
		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");
		Column craChkTimeColumn = new Column();
		craChkTimeColumn.setModel("CRA.CHK_TIME");
		Column craEffectiveColumn = new Column();
		craEffectiveColumn.setModel("CRA.EFFECTIVE");
		craEffectiveColumn.setVisible(0);
		Column craEffectiveDescColumn = new Column();
		craEffectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// boolDataSet is shared by three pick lists, for EFFECTIVE, SUSPENDED and CANCELLED.
		craEffectiveDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		Column craProgressColumn = new Column();
		craProgressColumn.setModel("CRA.PROGRESS");
		craProgressColumn.setVisible(0);
		// PROGRESS_DESC shows the progress text, while the hidden PROGRESS code is what
		// updateButtonStates and the picker filter use.
		Column craProgressDescColumn = new Column();
		craProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		craProgressDescColumn.setPickList(new PickListDescriptor(
				progressDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		Column craSuspendedColumn = new Column();
		craSuspendedColumn.setModel("CRA.SUSPENDED");
		craSuspendedColumn.setVisible(0);
		Column craSuspendedDescColumn = new Column();
		craSuspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		craSuspendedDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		Column craCancelledColumn = new Column();
		craCancelledColumn.setModel("CRA.CANCELLED");
		craCancelledColumn.setVisible(0);
		Column craCancelledDescColumn = new Column();
		craCancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		craCancelledDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		Column craRemarksColumn = new Column();
		craRemarksColumn.setModel("CRA.REMARKS");
		// This column list is the full layout of the record that loadFromRecordSet fills and
		// saveToRecordSet sends to settle.
		craDataSet.setColumns(new Column[] { craShopIdColumn, craShopNumColumn,
				craShopNameColumn, craCraNumColumn, craDocDateColumn,
				craOpenFscalDateColumn, craClsFscalDateColumn, craUnitIdColumn,
				sysUnitCodeColumn, sysUnitNameColumn, craProdIdColumn,
				prodCodeColumn, prodNameColumn, prodClsBrandIdColumn,
				craCustIdColumn, custCodeColumn, custNameColumn,
				craCustOwnerIdColumn, custOwnerCodeColumn, custOwnerNameColumn,
				craCardNumColumn, craCustTelNumColumn, craRcvModeColumn,
				craRcvModeDescColumn, craDelivModeColumn,
				craDelivModeDescColumn, craDelivPstdColumn, craDelivPvnColumn,
				craDelivCtyColumn, craDelivDistColumn, craDelivAddrColumn,
				craTrblKindColumn, craTrblKindDescColumn, craTrblTypeColumn,
				trblTypeNameColumn, craTrblDescColumn, craEstFeeColumn,
				craPaidInAdvColumn, craRepRsltColumn, craRepRsltDescColumn,
				craRepTypeColumn, craRepTypeDescColumn, craRepDescColumn,
				craRepFeeColumn, craStlValColumn, craCurStepNumColumn,
				craDutyUnitIdColumn, dutyUnitNumColumn, dutyUnitNameColumn,
				craOprIdColumn, oprNumColumn, oprNameColumn, craOpTimeColumn,
				craChkrIdColumn, chkrNumColumn, chkrNameColumn,
				craChkTimeColumn, craEffectiveColumn, craEffectiveDescColumn,
				craProgressColumn, craProgressDescColumn, craSuspendedColumn,
				craSuspendedDescColumn, craCancelledColumn,
				craCancelledDescColumn, craRemarksColumn });
		craDataSet.open();
		// Payment-line layout. Payment-mode code, name, EX_PMTD and GIVE_CHG are all looked up in
		// payModeDataSet by PAY_MODE_ID, and the currency name is looked up in currDataSet by
		// CURR_ID.
		spyDataSet = new StorageDataSet();
		Column craSpyLineNumColumn = new Column();
		craSpyLineNumColumn.setModel("CRA_SPY.LINE_NUM");
		craSpyLineNumColumn.setVisible(0);
		Column craSpyPayModeIdColumn = new Column();
		craSpyPayModeIdColumn.setModel("CRA_SPY.PAY_MODE_ID");
		craSpyPayModeIdColumn.setVisible(0);
		Column payModeCodeColumn = new Column();
		payModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
		payModeCodeColumn.setVisible(0);
		payModeCodeColumn
				.setPickList(new PickListDescriptor(payModeDataSet,
						new String[] { "PAY_MODE_ID" },
						new String[] { "PAY_MODE_CODE" },
						new String[] { "PAY_MODE_ID" }, "PAY_MODE_CODE", true));
		Column payModeNameColumn = new Column();
		payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
		payModeNameColumn
				.setPickList(new PickListDescriptor(payModeDataSet,
						new String[] { "PAY_MODE_ID" },
						new String[] { "PAY_MODE_NAME" },
						new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));
		payModeNameColumn.setCaption(DataModel.getDefault().getCaption(
				"PAY_MODE"));
		Column payModeExPmtdColumn = new Column();
		payModeExPmtdColumn.setModel("PAY_MODE.EX_PMTD");
		payModeExPmtdColumn.setVisible(0);
		payModeExPmtdColumn.setPickList(new PickListDescriptor(payModeDataSet,
				new String[] { "PAY_MODE_ID" }, new String[] { "EX_PMTD" },
				new String[] { "PAY_MODE_ID" }, "EX_PMTD", true));
		Column payModeGiveChgColumn = new Column();
		payModeGiveChgColumn.setModel("PAY_MODE.GIVE_CHG");
		payModeGiveChgColumn.setVisible(0);
		payModeGiveChgColumn.setPickList(new PickListDescriptor(payModeDataSet,
				new String[] { "PAY_MODE_ID" }, new String[] { "GIVE_CHG" },
				new String[] { "PAY_MODE_ID" }, "GIVE_CHG", true));
		Column craSpyCurrIdColumn = new Column();
		craSpyCurrIdColumn.setModel("CRA_SPY.CURR_ID");
		craSpyCurrIdColumn.setVisible(0);
		Column currNameColumn = new Column();
		currNameColumn.setModel("CURR_TYPE.CURR_NAME");
		currNameColumn
				.setPickList(new PickListDescriptor(currDataSet,
						new String[] { "CURR_ID" },
						new String[] { "CURR_NAME" },
						new String[] { "CURR_ID" }, "CURR_NAME", true));
		currNameColumn.setCaption(DataModel.getDefault().getCaption("CURR_TYPE"));
		Column craSpyCardNumColumn = new Column();
		craSpyCardNumColumn.setModel("CRA_SPY.CARD_NUM");
		Column cardPswdColumn = new Column();
		cardPswdColumn.setVisible(0);
		cardPswdColumn.setModel("CARD.CARD_PSWD");
		Column craSpyOrgPayValColumn = new Column();
		craSpyOrgPayValColumn.setModel("CRA_SPY.ORG_PAY_VAL");
		Column craSpyExchRateColumn = new Column();
		craSpyExchRateColumn.setModel("CRA_SPY.EXCH_RATE");
		Column craSpyPayValColumn = new Column();
		craSpyPayValColumn.setModel("CRA_SPY.PAY_VAL");
		Column craSpyRefNumColumn = new Column();
		craSpyRefNumColumn.setModel("CRA_SPY.REF_NUM");
		craSpyRefNumColumn.setVisible(0);
		Column craSpySwfNumColumn = new Column();
		craSpySwfNumColumn.setModel("CRA_SPY.SWF_NUM");
		craSpySwfNumColumn.setVisible(0);
		Column craSpyCardValdColumn = new Column();
		craSpyCardValdColumn.setModel("CRA_SPY.CARD_VALD");
		craSpyCardValdColumn.setVisible(0);
		// Hidden aggregate column named MAX_LINE_NUM that holds the largest LINE_NUM over the rows
		// of spyDataSet; with lines numbered 1, 2 and 3 it holds 3.
		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setModel( "CRA_SPY.LINE_NUM");
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");
		spyDataSet.setColumns(new Column[] { craSpyLineNumColumn,
				craSpyPayModeIdColumn, payModeCodeColumn, payModeNameColumn,
				payModeExPmtdColumn, payModeGiveChgColumn, craSpyCurrIdColumn,
				currNameColumn, craSpyCardNumColumn, cardPswdColumn,
				craSpyOrgPayValColumn, craSpyExchRateColumn,
				craSpyPayValColumn, craSpyRefNumColumn, craSpySwfNumColumn,
				craSpyCardValdColumn, maxLineNumColumn });
		spyDataSet.open();
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"FINALIZER_OF"), DataModel.getDefault().getCaption(
				"REPAIRMENT")));
		addInternalFrameListener(new ThisInternalFrameListener());
		// With the default close disabled, the title-bar close only fires the closing event, and
		// ThisInternalFrameListener then interrupts the worker and disposes.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		setClosable(true);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, "North");
		closeButton = new JButton();
		// setAction copies the action's caption onto the button, so the text is cleared afterwards
		// and the toolbar buttons show only icons with the caption as tooltip.
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		searchButton = new JButton();
		searchButton.setAction(searchAction);
		searchButton.setText("");
		toolBar.add(searchButton);

		toolBar.addSeparator();
		settleButton = new JButton();
		settleButton.setAction(settleAction);
		settleButton.setText("");
		toolBar.add(settleButton);
		unsettleButton = new JButton();
		unsettleButton.setAction(unsettleAction);
		unsettleButton.setText("");
		toolBar.add(unsettleButton);

		toolBar.addSeparator();
		printButton = new JButton();
		printButton.setAction(printAction);
		printButton.setText("");
		toolBar.add(printButton);
		toolBarSpacer = new JPanel();
		toolBar.add(toolBarSpacer);
		printCheckBox = new JCheckBox(DataModel.getDefault().getCaption(
				"PRINT"));
		// setAction replaces the check box's text with the action's PRINT caption, which is the
		// same caption the constructor gave it.
		printCheckBox.setAction(printSwitchAction);
		toolBar.add(printCheckBox);
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, "Center");
		searchPanel = new JPanel();
		searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SEARCH"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Columns 0, 3 and 6 and rows 1 and 3 are 5-pixel spacers; labels sit in columns 1 and 4
		// and fields in 2 and 5, on rows 0 and 2.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		searchPanel.setLayout(gridBagLayout);
		mainPanel.add(searchPanel, "North");
		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		searchPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		shopNumField = new JdbTextField();
		shopNumField.setDataSet(shopDataSet);
		shopNumField.setColumnName("SHOP_NUM");
		shopNumField.setColumns(10);
		// The shop fields are read-only and show the shop loaded at startup; shopNumField's text
		// also feeds the picker's shop filter.
		shopNumField.setEditable(false);
		searchPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		shopNameLabel = new JLabel();
		shopNameLabel.setText(DataModel.getDefault()
				.getLabel("SHOP.SHOP_NAME"));
		searchPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		shopNameField = new JdbTextField();
		shopNameField.setDataSet(shopDataSet);
		shopNameField.setColumnName("SHOP_NAME");
		shopNameField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
				-1));
		shopNameField.setEditable(false);
		searchPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		craNumLabel = new JLabel();
		craNumLabel.setText(DataModel.getDefault().getLabel("CRA.CRA_NUM"));
		craNumLabel.setForeground(SystemColor.activeCaption);
		searchPanel.add(craNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		craNumPanel = new JPanel();
		craNumPanel.setLayout(new BorderLayout());
		searchPanel.add(craNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		craNumField = new JTextField();
		craNumField.setColumns(12);
		// The uppercase document converts typed letters to upper case, so the number sent to the
		// server is in upper case.
		craNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		craNumPanel.add(craNumField);
		craNumFindButton = new JButton();
		craNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		craNumFindButton.addActionListener(new CraNumButtonActionListener());
		craNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		craNumPanel.add(craNumFindButton, "East");
		infoPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Three label/field pairs per row in columns 1–2, 4–5 and 7–8, with 5-pixel spacer columns
		// 0, 3, 6 and 9. Only the field columns 2, 5 and 8 grow. Fields sit on even rows 0–20 with
		// 5-pixel odd rows between them.
		gridBagLayout1.columnWeights = new double[] { 0, 0, 1, 0, 0, 1, 0, 0,
				1, 0 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		infoPanel.setLayout(gridBagLayout1);
		infoPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("REPAIRMENT")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		mainPanel.add(infoPanel, "Center");
		prodCodeLabel = new JLabel();
		prodCodeLabel.setText(DataModel.getDefault().getLabel(
				"PRODUCT.PROD_CODE"));
		infoPanel.add(prodCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		prodCodeField = new JdbTextField();
		prodCodeField.setColumns(15);
		prodCodeField.setDataSet(craDataSet);
		prodCodeField.setColumnName("PROD_CODE");
		prodCodeField.setEditable(false);
		infoPanel.add(prodCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel(
				"PRODUCT.PROD_NAME"));
		infoPanel.add(prodNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		prodNameField = new JdbTextField();
		prodNameField.setDataSet(craDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setEditable(false);
		prodNameField.setColumns(8);
		// The product name spans four columns, from 5 to 8, filling the rest of its row.
		infoPanel.add(prodNameField, new GridBagConstraints(5, 0, 4, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custNumLabel = new JLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		infoPanel.add(custNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custNumField = new JdbTextField();
		custNumField.setDataSet(craDataSet);
		custNumField.setColumnName("CUST_NUM");
		custNumField.setEditable(false);
		infoPanel.add(custNumField, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custNameLabel = new JLabel();
		custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));
		infoPanel.add(custNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custNameField = new JdbTextField();
		custNameField.setColumns(15);
		custNameField.setDataSet(craDataSet);
		custNameField.setColumnName("CUST_NAME");
		custNameField.setEditable(false);
		infoPanel.add(custNameField, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cardNumLabel = new JLabel();
		cardNumLabel.setText(DataModel.getDefault().getLabel("CRA.CARD_NUM"));
		infoPanel.add(cardNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cardNumField = new JdbTextField();
		cardNumField.setColumns(15);
		cardNumField.setDataSet(craDataSet);
		cardNumField.setColumnName("CARD_NUM");
		cardNumField.setEditable(false);
		infoPanel.add(cardNumField, new GridBagConstraints(8, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custTelLabel = new JLabel();
		custTelLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CUST_TEL_NUM"));
		infoPanel.add(custTelLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custTelField = new JdbTextField();
		custTelField.setDataSet(craDataSet);
		custTelField.setColumnName("CUST_TEL_NUM");
		custTelField.setEditable(false);
		infoPanel.add(custTelField, new GridBagConstraints(2, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvModeLabel = new JLabel();
		rcvModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_RCV_MODE"));
		infoPanel.add(rcvModeLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvModeField = new JdbTextField();
		rcvModeField.setDataSet(craDataSet);
		// Shows the receive-mode description from the pick list rather than the hidden code
		// column.
		rcvModeField.setColumnName("CRA_RCV_MODE_DESC");
		rcvModeField.setEditable(false);
		infoPanel.add(rcvModeField, new GridBagConstraints(5, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivModeLabel = new JLabel();
		delivModeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.CRA_DELIV_MODE"));
		infoPanel.add(delivModeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivModeField = new JdbTextField();
		delivModeField.setDataSet(craDataSet);
		delivModeField.setColumnName("CRA_DELIV_MODE_DESC");
		delivModeField.setEditable(false);
		infoPanel.add(delivModeField, new GridBagConstraints(8, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivPstdLabel = new JLabel();
		delivPstdLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_PSTD"));
		infoPanel.add(delivPstdLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivPstdField = new JdbTextField();
		delivPstdField.setDataSet(craDataSet);
		delivPstdField.setColumnName("DELIV_PSTD");
		delivPstdField.setEditable(false);
		infoPanel.add(delivPstdField, new GridBagConstraints(2, 6, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delivPvnLabel = new JLabel();
		delivPvnLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_PVN"));
		infoPanel.add(delivPvnLabel, new GridBagConstraints(4, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivPvnField = new JdbTextField();
		delivPvnField.setEditable(false);
		delivPvnField.setDataSet(craDataSet);
		delivPvnField.setColumnName("DELIV_PVN");
		infoPanel.add(delivPvnField, new GridBagConstraints(5, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivCtyLabel = new JLabel();
		delivCtyLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_CTY"));
		infoPanel.add(delivCtyLabel, new GridBagConstraints(7, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivCtyField = new JdbTextField();
		delivCtyField.setEditable(false);
		delivCtyField.setDataSet(craDataSet);
		delivCtyField.setColumnName("DELIV_CTY");
		infoPanel.add(delivCtyField, new GridBagConstraints(8, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivDistLabel = new JLabel();
		delivDistLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_DIST"));
		infoPanel.add(delivDistLabel, new GridBagConstraints(1, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivDistField = new JdbTextField();
		delivDistField.setEditable(false);
		delivDistField.setDataSet(craDataSet);
		delivDistField.setColumnName("DELIV_DIST");
		infoPanel.add(delivDistField, new GridBagConstraints(2, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivAddrLabel = new JLabel();
		delivAddrLabel.setText(DataModel.getDefault().getLabel(
				"CRA.DELIV_ADDR"));
		infoPanel.add(delivAddrLabel, new GridBagConstraints(4, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivAddrField = new JdbTextField();
		delivAddrField.setDataSet(craDataSet);
		delivAddrField.setColumnName("DELIV_ADDR");
		delivAddrField.setEditable(false);
		// The address, like the fault and repair descriptions further down, spans the remaining
		// columns of its row.
		infoPanel.add(delivAddrField, new GridBagConstraints(5, 8, 4, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		trblKindLabel = new JLabel();
		trblKindLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_KIND"));
		infoPanel.add(trblKindLabel, new GridBagConstraints(1, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		trblKindField = new JdbTextField();
		trblKindField.setDataSet(craDataSet);
		trblKindField.setColumnName("CRA_TRBL_KIND_DESC");
		trblKindField.setEditable(false);
		infoPanel.add(trblKindField, new GridBagConstraints(2, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		trblTypeLabel = new JLabel();
		trblTypeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_TYPE"));
		infoPanel.add(trblTypeLabel, new GridBagConstraints(4, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		trblTypeField = new JdbTextField();
		trblTypeField.setDataSet(craDataSet);
		// This field is bound to the TRBL_TYPE column, and the fault name is shown in the field to
		// its right.
		trblTypeField.setColumnName("TRBL_TYPE");
		trblTypeField.setEditable(false);
		infoPanel.add(trblTypeField, new GridBagConstraints(5, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		trblNameLabel = new JLabel();
		trblNameLabel.setText(DataModel.getDefault().getLabel(
				"TRBL_TYPE.TRBL_NAME"));
		infoPanel.add(trblNameLabel, new GridBagConstraints(7, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		trblNameField = new JdbTextField();
		trblNameField.setEditable(false);
		trblNameField.setDataSet(craDataSet);
		trblNameField.setColumnName("TRBL_NAME");
		infoPanel.add(trblNameField, new GridBagConstraints(8, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		trblDescLabel = new JLabel();
		trblDescLabel.setText(DataModel.getDefault().getLabel(
				"CRA.TRBL_DESC"));
		infoPanel.add(trblDescLabel, new GridBagConstraints(1, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		trblDescField = new JdbTextField();
		trblDescField.setDataSet(craDataSet);
		trblDescField.setColumnName("TRBL_DESC");
		trblDescField.setEditable(false);
		// Spans seven columns, from 2 to 8, so the description uses the full width.
		infoPanel.add(trblDescField, new GridBagConstraints(2, 12, 7, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		repTypeLabel = new JLabel();
		repTypeLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_TYPE"));
		infoPanel.add(repTypeLabel, new GridBagConstraints(1, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		repTypeField = new JdbTextField();
		repTypeField.setEditable(false);
		repTypeField.setDataSet(craDataSet);
		repTypeField.setColumnName("CRA_REP_TYPE_DESC");
		infoPanel.add(repTypeField, new GridBagConstraints(2, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		repRsltLabel = new JLabel();
		repRsltLabel.setText(DataModel.getDefault().getLabel(
				"CRA.REP_RSLT"));
		infoPanel.add(repRsltLabel, new GridBagConstraints(4, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		repRsltField = new JdbTextField();
		repRsltField.setEditable(false);
		repRsltField.setDataSet(craDataSet);
		repRsltField.setColumnName("CRA_REP_RSLT_DESC");
		infoPanel.add(repRsltField, new GridBagConstraints(5, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		repFeeLabel = new JLabel();
		repFeeLabel.setText(DataModel.getDefault().getLabel("CRA.REP_FEE"));
		infoPanel.add(repFeeLabel, new GridBagConstraints(7, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		repFeeField = new JdbTextField();
		repFeeField.setDataSet(craDataSet);
		repFeeField.setColumnName("REP_FEE");
		repFeeField.setEditable(false);
		repFeeField.setColumns(8);
		infoPanel.add(repFeeField, new GridBagConstraints(8, 14, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		repDescLabel = new JLabel();
		repDescLabel.setText(DataModel.getDefault().getLabel("CRA.REP_DESC"));
		infoPanel.add(repDescLabel, new GridBagConstraints(1, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		repDescField = new JdbTextField();
		repDescField.setDataSet(craDataSet);
		repDescField.setColumnName("REP_DESC");
		repDescField.setEditable(false);
		repDescField.setColumns(8);
		infoPanel.add(repDescField, new GridBagConstraints(2, 16, 7, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		estFeeLabel = new JLabel();
		estFeeLabel.setText(DataModel.getDefault().getLabel("CRA.EST_FEE"));
		infoPanel.add(estFeeLabel, new GridBagConstraints(1, 18, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		estFeeField = new JdbTextField();
		estFeeField.setDataSet(craDataSet);
		estFeeField.setColumnName("EST_FEE");
		estFeeField.setEditable(false);
		infoPanel.add(estFeeField, new GridBagConstraints(2, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paidInAdvLabel = new JLabel();
		paidInAdvLabel.setText(DataModel.getDefault().getLabel(
				"CRA.PAID_IN_ADV"));
		infoPanel.add(paidInAdvLabel, new GridBagConstraints(4, 18, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		paidInAdvField = new JdbTextField();
		paidInAdvField.setDataSet(craDataSet);
		paidInAdvField.setColumnName("PAID_IN_ADV");
		paidInAdvField.setEditable(false);
		infoPanel.add(paidInAdvField, new GridBagConstraints(5, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		stlValLabel = new JLabel();
		stlValLabel.setText(DataModel.getDefault().getLabel("CRA.STL_VAL"));
		infoPanel.add(stlValLabel, new GridBagConstraints(7, 18, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Shows the amount due that the Search, settle and unsettle paths derive as repair fee
		// minus advance paid.
		stlValField = new JdbTextField();
		stlValField.setDataSet(craDataSet);
		stlValField.setColumnName("STL_VAL");
		stlValField.setEditable(false);
		infoPanel.add(stlValField, new GridBagConstraints(8, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		dutyUnitNumLabel = new JLabel();
		dutyUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"DUTY_UNIT.DUTY_UNIT_NUM"));
		infoPanel.add(dutyUnitNumLabel, new GridBagConstraints(1, 20, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dutyUnitNumField = new JdbTextField();
		dutyUnitNumField.setColumns(15);
		dutyUnitNumField.setDataSet(craDataSet);
		dutyUnitNumField.setColumnName("DUTY_UNIT_NUM");
		dutyUnitNumField.setEditable(false);
		infoPanel.add(dutyUnitNumField, new GridBagConstraints(2, 20, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		dutyUnitNameLabel = new JLabel();
		dutyUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"DUTY_UNIT.DUTY_UNIT_NAME"));
		infoPanel.add(dutyUnitNameLabel, new GridBagConstraints(4, 20, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dutyUnitNameField = new JdbTextField();
		dutyUnitNameField.setDataSet(craDataSet);
		dutyUnitNameField.setColumnName("DUTY_UNIT_NAME");
		dutyUnitNameField.setEditable(false);
		dutyUnitNameField.setColumns(15);
		infoPanel.add(dutyUnitNameField, new GridBagConstraints(5, 20, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		progressLabel = new JLabel();
		// The label text joins the PROCESS caption and the STATUS label with no separator.
		progressLabel.setText(DataModel.getDefault().getCaption("PROCESS")
				+ DataModel.getDefault().getLabel("STATUS"));
		infoPanel.add(progressLabel, new GridBagConstraints(7, 20, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		progressField = new JdbTextField();
		progressField.setEditable(false);
		progressField.setDataSet(craDataSet);
		// Shows the progress description; the code behind it decides which settlement button is
		// enabled.
		progressField.setColumnName("PROGRESS_DESC");
		infoPanel.add(progressField, new GridBagConstraints(8, 20, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		infoSpacerPanel = new JPanel();
		// Row 21 holds an empty panel with vertical weight 1 that takes up the panel's spare
		// height, so the fields stay packed at the top.
		infoPanel.add(infoSpacerPanel, new GridBagConstraints(1, 21, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// Empty panel at the bottom of the main panel; it is handed to the worker in attachDesktop
		// on first open.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		mainPanel.add(southPanel, "South");
	}
}
