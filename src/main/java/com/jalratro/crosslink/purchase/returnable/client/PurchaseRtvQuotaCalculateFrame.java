/*
 * Collects the inputs for a purchase return quota calculation and runs it on the server once for
 * each listed vendor. Two StorageDataSets back the vendor grid and the product class grid. Column
 * change listeners look up a typed code on the server and fill the hidden id and name columns of
 * the row. When the frame first opens, the shared wireWorker checks a permission in the
 * background, and its hook either closes the frame or sets a default start date and enables the
 * buttons. RunAction builds calcParams. An outer worker then walks the vendor rows, starting an
 * inner worker per vendor and waiting on a shared lock until that call notifies it. A shared
 * success flag ends the loop at the first failure, and the final hook reports the outcome.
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
import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtvQuota;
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
import javax.swing.Action;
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
 * 采购退货额度计算.
 */
public class PurchaseRtvQuotaCalculateFrame extends FunctionFrame {
    private JPanel footerPanel;
	private JButton runButton;
	private JButton closeButton;
	private JToolBar mainToolBar;
	private JLabel fromDateLabel;
	private JPanel southPanel;
	private JPanel optionsPanel;
	/**
	 * Shared background runner. It runs the permission check on first open and later the outer
	 * loop of each calculation run. Each use installs its own worker and hook.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private JDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JDatePicker toDatePicker;
	private JLabel expdDateLabel;
	private JDatePicker expdDatePicker;
	/**
	 * Cleared only inside the initialization hook. Open events after that skip the initialization,
	 * but one that arrives before the hook has run repeats it.
	 */
	private boolean needsInitialize = true;
	private JPanel centerPanel;
	private JPanel mainPanel;
	private JCheckBox rtvQuotaCheckBox;
	private JPanel calcOptionsPanel;
	private JCheckBox usedValueCheckBox;
	/**
	 * Each row is one vendor to calculate for. It holds the hidden VENDER_ID, the editable
	 * VENDER_NUM, the read-only VENDER_NAME and the hidden PSA_CTLR, which are filled by the
	 * vendor number change listener.
	 */
	private StorageDataSet venderDataSet;
	/**
	 * Optional filter rows. Only PROD_CLS_ID is read at run time, and it is filled by the code
	 * change listener.
	 */
	private StorageDataSet prodClsDataSet;
	private JPanel venderPanel;
	private JToolBar venderToolBar;
	private JButton venderNewButton;
	private JButton venderDeleteButton;
	private JButton venderClearButton;
	private TableScrollPane venderScrollPane;
	private JdbTable venderTable;
	private JPanel prodClsPanel;
	private JToolBar prodClsToolBar;
	private JButton prodClsNewButton;
	private AbstractButton prodClsDeleteButton;
	private JButton prodClsClearButton;
	private TableScrollPane prodClsScrollPane;
	private JdbTable prodClsTable;
	private JButton prodClsBatchButton;
	private JButton venderBatchButton;
	/**
	 * Holds the looked-up vendor record while the vendor number listener copies its fields. It is
	 * reset to null afterwards.
	 */
	private Record venderRecord = null;
	/**
	 * Hands a record from a selection dialog to the code change listener, so validate can skip a
	 * server lookup when the code matches. It is reset to null after each use.
	 */
	private Record prodClsRecord = null;
	/**
	 * Rebuilt on every run and read by the inner worker for each vendor call.
	 */
	HashMap<String,Object> calcParams = null;
	
	/**
	 * Set by checkPermission on the background thread. The initialization hook closes the frame
	 * when it is false.
	 */
	private boolean hasPermission = false;
	private CloseAction closeAction = new CloseAction();
	private RunAction runAction = new RunAction();

	/**
	 * Disposes the frame. The icon is loaded only outside design time, so the class can be
	 * instantiated in a GUI builder without the resource.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption(
					"CLOSE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent ae) {
			PurchaseRtvQuotaCalculateFrame.this.dispose();
		}
	};

	/**
	 * Toolbar action that gathers the options and grid rows, then runs the server calculation for
	 * each vendor row in turn.
	 */
	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("CALCULATE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CALCULATE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Posting first commits any row still being edited, which fires its code validation,
			// so the rows read below include the user's last entry.
			venderDataSet.post();
			prodClsDataSet.post();
			calcParams = new HashMap<String,Object>();
		    Date fromDate = fromDatePicker.getDate();
		    Date toDate = toDatePicker.getDate();
		    // Boxed so the values can be stored in the parameter map.
		    Boolean rtvQuota = rtvQuotaCheckBox.isSelected();
		    Boolean usedVal = usedValueCheckBox.isSelected();
			BigDecimal[] rowProds = new BigDecimal[prodClsDataSet.rowCount()];
			// Iterates over a cloned view so moving its cursor does not move the current row of
			// the grid bound to prodClsDataSet.
			DataSetView prodClsDataSetView = prodClsDataSet.cloneDataSetView();
			for (int i=0; i<prodClsDataSetView.rowCount(); i++) {
				prodClsDataSetView.goToRow(i);
				rowProds[i] = prodClsDataSetView.getBigDecimal("PROD_CLS_ID");
			}
			// An empty product class grid is sent as null rather than as a zero-length array. For
			// example, two rows give a two-element array of ids, and no rows give null.
			if (prodClsDataSet.rowCount()==0) {
				rowProds = null;
			}
			
			calcParams.put("FROM_DATE", fromDate);
			calcParams.put("TO_DATE", toDate);
			calcParams.put("CALC_RTV_QTA", rtvQuota);
			calcParams.put("CALC_USED_VAL", usedVal);
			calcParams.put("PROD_CLS_LIST", rowProds);
			
			// Monitor shared by the outer loop and the inner worker. The outer thread waits on it
			// and the inner call notifies it when a vendor is done.
			final Object lock = new Object();
			
			// Starts true and is set to false by the first vendor call that returns false. The
			// outer loop and the hook both read it.
			final VariantHolder successHolder = new VariantHolder();
		    // Receives the server's message from calculate and is shown by the hook when the run
		    // fails.
		    final VariantHolder messageHolder = new VariantHolder();
		    successHolder.value = true;
		    
		    // Calculates for one vender at a time and wakes the outer loop when done
		    final VisibleWireWorker worker = new VisibleWireWorker(PurchaseRtvQuotaCalculateFrame.this.getTitle(),
					3, southPanel, new Component[] {southPanel, mainToolBar}) {
		    	
				// Set by initialize before each start, because the one worker instance is reused
				// for every vendor.
				private BigDecimal vendorId;
				@Override
				public void initialize(Object[] parms) {
					vendorId = (BigDecimal) parms[0];
				}
				@Override
				protected Object work() throws Throwable {
					// Skips the server call once an earlier vendor has failed.
					if (!(Boolean) successHolder.value) {
						return null;
					}
					// The outer thread holds lock from start until it calls wait, so this block
					// cannot enter, and cannot notify, until the outer thread is already waiting.
					// A notify therefore cannot be lost.
					synchronized (lock) {
						if (!new RMIProxy(Consumer.getDefaultConsumer()
								.getSession())
								.newStub(PurchaseRtvQuota.class).calculate(
										vendorId, calcParams,messageHolder)) {
							successHolder.value=false;
						}
						// Wakes the outer loop so it can check the result and move on to the next
						// vendor row.
						lock.notify();
					}
					return null;
				}
		    };
		    
			PurchaseRtvQuotaCalculateFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				
				public Object work() throws Throwable {
					// Runs on the background thread. It moves the cursor of venderDataSet to each
					// row so getBigDecimal reads that row's VENDER_ID.
					for (int i=0; i<venderDataSet.rowCount(); i++) {
						venderDataSet.goToRow(i);
						// The lock is held across initialize, start and wait. wait releases it,
						// which lets the inner worker enter its synchronized block.
						synchronized (lock) {
							try {
								worker.initialize(new Object[] {venderDataSet.getBigDecimal("VENDER_ID")});
								worker.start();
								lock.wait();
								// Stops after the first vendor whose calculation returned false,
								// leaving the rest uncalculated.
								if (!(Boolean) successHolder.value) {
									break;
								}
								// Also ends the loop when the frame's shared worker reports that
								// it is idle.
								if (PurchaseRtvQuotaCalculateFrame.this.wireWorker.isIdle()) {
									break;
								}
							}
							catch (Exception e) {
								// Any exception, such as an interrupted wait, ends the loop
								// without changing successHolder.
								break;
							}
						}						
					}
					return null;
				}
			});
			PurchaseRtvQuotaCalculateFrame.this.wireWorker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					// Unregisters itself so this run's hook fires only once on the shared worker.
					PurchaseRtvQuotaCalculateFrame.this.wireWorker.setHook(null);
					// Shows the done message when every call succeeded. Otherwise it shows the
					// text the server put in messageHolder.
					if ((Boolean)successHolder.value){
						JOptionPane.showMessageDialog(PurchaseRtvQuotaCalculateFrame.this, 
								DataModel.getDefault().getSentence("MSG_DONE"),
		                        PurchaseRtvQuotaCalculateFrame.this.getTitle(),
		                        JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(PurchaseRtvQuotaCalculateFrame.this, 
		                        messageHolder.value,PurchaseRtvQuotaCalculateFrame.this.getTitle(),
		                        JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// Starts the outer loop. This method returns immediately, and the work and the hook
			// run later.
			PurchaseRtvQuotaCalculateFrame.this.wireWorker.start();
		}
	};

	/**
	 * Only modifying does anything: it refreshes the enabled state of the grid buttons whenever a
	 * vendor row starts being edited.
	 */
	private class VenderDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataSet, ReadWriteRow insertRow) {
		}

		public void updating(DataSet dataSet, ReadWriteRow insertRow,
				ReadRow changedRow) {
		}

		public void modifying(DataSet dataSet) {
   		    updateButtonStates();
		}
	};

	/**
	 * Validates a typed vendor number by fetching the vendor for that number and the session's
	 * OWNER_ID. It then fills the id, name and PSA_CTLR columns of the row.
	 */
	private class VenderDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant newVariant) {
			// An empty number clears the row's vendor instead of looking it up.
			if (newVariant.getString().length() == 0) {
				newVariant.setNull(1);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
			} else {
				// Remote stub for the vendor service, called synchronously while the edit is being
				// validated.
				Vender vender = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Vender.class);

				VariantHolder venderHolder = new VariantHolder();
				venderHolder.value = new TransientRecordSet();
				Object[] venderParams = { newVariant.getString(),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") };
				VariantHolder messageHolder = new VariantHolder();

				try {
					// A false result, or any other exception in this block, is rethrown as
					// DataAwareException 1004 tied to this column, carrying the server's message.
					if (!vender.get(venderParams, venderHolder, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
					// Only the first record of the result is used.
					venderRecord = ((RecordSet) venderHolder.value)
							.getRecord(0);
                    dataSet.setString("PSA_CTLR", venderRecord.getField("PSA_CTLR").getString());
					dataSet.setBigDecimal("VENDER_ID", venderRecord.getField(
							"VENDER_ID").getNumber());
					dataSet.setString("VENDER_NAME", venderRecord.getField(
							"VENDER_NAME").getString());
					venderRecord = null;
				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, null);
				}
			}
		}
	};

	/**
	 * Lets the user pick a vendor from the owner unit dialog, which is opened with type "VD" for
	 * the session owner. The first selected record's UNIT_NUM becomes the new cell value, and it
	 * is then checked by the change listener's validate. The method returns null when the dialog
	 * returns nothing.
	 */
	private class VenderDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					PurchaseRtvQuotaCalculateFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VD", null, false, true);

			if (rs != null) {
				Variant result = new Variant(Variant.STRING);
				result.setString(rs.getRecord(0).getField("UNIT_NUM")
						.getString());
				return result;
			} else {
				return null;
			}
		}
	};

	/**
	 * Resolves a typed product class code into PROD_CLS_ID and PROD_NAME. An empty code clears
	 * both columns.
	 */
	private class ProdClsDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant newVariant) throws Exception {
			String prodClsCode = newVariant.getString();

			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// When prodClsRecord was preset by a dialog with the same code, the cached record
				// is used and no lookup is made. For example, a dialog pick of code C stores the
				// record, returns C, and validate sees a match.
				if ((prodClsRecord == null)
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
								prodClsCode)) {
					VariantHolder prodClsHolder = new VariantHolder();
					// Two-slot array with only slot 0 prepared. The helper's result is read back
					// from slot 0.
					TransientRecordSet[] prodClsSets = new TransientRecordSet[2];
					prodClsSets[0] = new TransientRecordSet();
					prodClsHolder.value = prodClsSets;
					VariantHolder messageHolder = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true, PurchaseRtvQuotaCalculateFrame.this,
							prodClsHolder, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
					prodClsRecord = ((RecordSet[]) prodClsHolder.value)[0]
							.getRecord(0);
					// Replaces the typed text with the code from the fetched record, so the stored
					// value is the one the server returned.
					newVariant.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
						"PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());
				// Reset so a later edit of the same code cannot reuse this record.
				prodClsRecord = null;
			}
		}
	};

	private class ProdClsDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Single-selection product class dialog. The chosen record is cached in prodClsRecord, so
		 * validate can skip the server lookup for the code returned here.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductClassSelectDialog.select(
					PurchaseRtvQuotaCalculateFrame.this,
					null, false, false);

			if (rs != null) {
				prodClsRecord = rs.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return result;
			} else {
				return null;
			}
		}
	};

	private class VenderDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent dataChangeEvent) {
			// Events with ID 3 are ignored. Every other data change refreshes the button states.
			if (dataChangeEvent.getID() == 3) {
				return;
			}

			updateButtonStates();
		}
	};

	private class ProdClsDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent dataChangeEvent) {
			// Same filter as the vendor grid: events with ID 3 are ignored and all others refresh
			// the buttons.
			if (dataChangeEvent.getID() == 3) {
				return;
			}

			updateButtonStates();
		}
	};

	private class VenderNewAction extends AbstractAction {
		VenderNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Adds an empty vendor row for the user to type or pick a vendor number into.
			venderDataSet.insertRow(false);
		}
	};

	private class ProdClsNewAction extends AbstractAction {
		ProdClsNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Adds an empty product class row for the user to type or pick a code into.
			prodClsDataSet.insertRow(false);
		}
	};
	
	/**
	 * Adds several vendors at once from a multi-selection owner unit dialog, opened with type
	 * "VE".
	 */
	private class VenderBatchAction extends AbstractAction {
		VenderBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batch.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent ae) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(PurchaseRtvQuotaCalculateFrame.this,
					(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE", null, true ,true);
			if (rs!=null){
				// Commits any row still being edited before new rows are inserted.
				venderDataSet.post();
				for (int i = 0; i < rs.recordCount(); i++) {
					venderRecord = rs.getRecord(i);
					venderDataSet.insertRow(false);
					// Setting VENDER_NUM fires the vendor number change listener, which looks up
					// the vendor and fills the other columns.
					venderDataSet.setString("VENDER_NUM", venderRecord.getField(
							"UNIT_NUM").getString());
					// Each new row is posted before the next insert, so one row is built at a
					// time.
					venderDataSet.post();
				  }
			}
		}
	};

	private class VenderClearAction extends AbstractAction {
		VenderClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Removes every vendor row. The data change listener then disables delete and clear.
			venderDataSet.deleteAllRows();
		}
	};

	/**
	 * These fields are initialized before the constructor body runs, so the actions exist when
	 * initComponents binds them to buttons.
	 */
	private VenderBatchAction venderBatchAction = new VenderBatchAction();
	private VenderNewAction venderNewAction = new VenderNewAction();
	private VenderDeleteAction venderDeleteAction = new VenderDeleteAction();
	private VenderClearAction venderClearAction = new VenderClearAction();
	

	private class VenderDeleteAction extends AbstractAction {
		VenderDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Deletes the current vendor row.
			venderDataSet.deleteRow();
		}
	};

	/**
	 * Adds several product classes at once from a multi-selection product class dialog.
	 */
	private class ProdClsBatchAction extends AbstractAction {
		ProdClsBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON,new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batch.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent ae) {
			RecordSet rs = ProductClassSelectDialog.select(PurchaseRtvQuotaCalculateFrame.this,
					null, true, false);
			if (rs!=null){
				prodClsDataSet.post();
				for (int i = 0; i < rs.recordCount(); i++) {
					// Presetting prodClsRecord before setting the code lets the change listener
					// take the cached record and skip a server lookup for each row.
					prodClsRecord = rs.getRecord(i);
					prodClsDataSet.insertRow(false);
					prodClsDataSet.setString("PROD_CLS_CODE", prodClsRecord.getField(
							"PROD_CLS_CODE").getString());
					prodClsDataSet.post();
				  }
			}
		}
	};

	private class ProdClsClearAction extends AbstractAction {
		ProdClsClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Removes every product class row.
			prodClsDataSet.deleteAllRows();
		}
	};

	private ProdClsBatchAction prodClsBatchAction = new ProdClsBatchAction();
	private ProdClsNewAction prodClsNewAction = new ProdClsNewAction();
	/**
	 * Initialized before the constructor body, like the vendor actions, so initComponents can bind
	 * them.
	 */
	private ProdClsDeleteAction prodClsDeleteAction = new ProdClsDeleteAction();
	private ProdClsClearAction prodClsClearAction = new ProdClsClearAction();
	private JPanel calcSpacerPanel;
	
	private class ProdClsDeleteAction extends AbstractAction {
		ProdClsDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Deletes the current product class row.
			prodClsDataSet.deleteRow();
		}
	};
	
	/**
	 * New and batch stay enabled for both grids. Delete and clear follow the row count: with 0
	 * rows both are disabled, and with 1 or more rows both are enabled.
	 */
	private void updateButtonStates() {
	    if ( venderDataSet.getRowCount() > 0) {
	    	venderNewAction.setEnabled(true);
	    	venderBatchAction.setEnabled(true);
	    	venderDeleteAction.setEnabled(venderDataSet.getRowCount() > 0 || venderDataSet.isEditingNewRow());
	    	venderClearAction.setEnabled(venderDeleteAction.isEnabled());
	    } else {
	    	venderNewAction.setEnabled(true);
	    	venderBatchAction.setEnabled(true);
	    	venderDeleteAction.setEnabled(false);
	    	venderClearAction.setEnabled(false);
	    }
	    
	    if ( prodClsDataSet.getRowCount() > 0) {
	    	prodClsNewAction.setEnabled(true);
	    	prodClsBatchAction.setEnabled(true);
	    	prodClsDeleteAction.setEnabled(prodClsDataSet.getRowCount() > 0 || prodClsDataSet.isEditingNewRow());
	    	prodClsClearAction.setEnabled(prodClsDeleteAction.isEnabled());
	    } else {
	    	prodClsNewAction.setEnabled(true);
	    	prodClsBatchAction.setEnabled(true);
	    	prodClsDeleteAction.setEnabled(false);
	    	prodClsClearAction.setEnabled(false);
	    }
	}

	/**
	 * Fetches initial data.
	 * <p>
	 * This method is called the first time the frame is opened.
	 * 
	 * @return <code>null</code>, there is no initial data
	 * @throws RemoteException if a remote call error occurs
	 */
	private Object fetchInitialData() throws RemoteException {
		return null;
	}

	private void setDefaultFromDate(Object initialData) {
		// Sets the start date to January 1 of the current year by parsing the string year +
		// "-01-01" with the matching pattern. A parse failure is only printed.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
		String initialDateStr = String.valueOf(year) + "-01" + "-01";
		try {
			fromDatePicker.setDate(format.parse(initialDateStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks permission.
	 * 
	 * @throws Exception if permission check fails
	 */
	private void checkPermission() throws Exception {
		VariantHolder statusHolder = new VariantHolder();
		// Checks the PURCHASE_RTV_QUOTA_CALCULATE function against Global.UNKNOWN_ID. Only the
		// boolean result is kept, and the status holder is discarded.
		hasPermission = SysUserPaHelper.validate(null, "PURCHASE_RTV_QUOTA_CALCULATE",
				Global.UNKNOWN_ID, statusHolder);		
	}
	
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent ife) {
			// Initialization runs only until its hook has cleared needsInitialize.
			if (!needsInitialize) {
				return;
			}
			
			// Both grids sort by their code column under the index name UIDX$ in the default
			// locale.
			venderDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "VENDER_NUM"},
					new boolean[] {false}, Locale.getDefault().toString(),
					3));
			prodClsDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "PROD_CLS_CODE"},
					new boolean[] {false}, Locale.getDefault().toString(),
					3));
			
			// Binds the shared worker to the frame title, southPanel, and the toolbar and center
			// panel passed in.
			wireWorker.attachDesktop(PurchaseRtvQuotaCalculateFrame.this.getTitle(),
					3, southPanel, 
					new Component[] { mainToolBar, centerPanel});
			// Runs off the event thread. The value returned here is passed to the hook as res.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object initialData = fetchInitialData();
					checkPermission();
					return initialData;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object res) {
					// Removes the hook before anything else, so a later run installs its own
					// without this one firing again.
					wireWorker.setHook(null);
					needsInitialize = false;
					try {
						setDefaultFromDate(res);
					} catch (Exception e) {
						// A failure while setting the default date is treated as having no
						// permission, so the frame also closes.
						hasPermission = false;
						JOptionPane.showMessageDialog(PurchaseRtvQuotaCalculateFrame.this,
								ExceptionFormat.format(e), PurchaseRtvQuotaCalculateFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					if (!hasPermission) {
						// Fires the closing event instead of enabling the buttons, so a user
						// without permission cannot run the calculation.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					} else {
						updateButtonStates();
					}
				}
			});
			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent ife) {
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent ife) {
			// A toolbar dragged out of the frame lives in its own window. Any such window is
			// disposed here so it does not outlive the frame.
			JToolBar[] toolBars = new JToolBar[] { mainToolBar, venderToolBar, prodClsToolBar };
			for (int i=0, l=toolBars.length; i<l; ++i) {
				Container parent = toolBars[i].getTopLevelAncestor();
				if (parent instanceof Window) {
					((Window) parent).dispose();
				}
			}
		}
	}
	
	public PurchaseRtvQuotaCalculateFrame() {
		// The initial bounds are replaced by the preferred size when pack runs below. An exception
		// from initComponents is only printed, and the frame is still built.
		this.setBounds(0, 0, 800, 400);
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
	}

	private void initComponents() throws Exception {
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"CALCULATOR_OF"), new Object[] { DataModel.getDefault()
				.getCaption("PU_RTV_QTA") }));
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		// Registered first, so the first open triggers the permission check and default date.
		this.addInternalFrameListener(new ThisInternalFrameListener());
		
		venderDataSet = new StorageDataSet();
		// Listeners are attached before the columns are set and before open.
		venderDataSet.addEditListener(new VenderDataSetEditListener());
		venderDataSet.addDataChangeListener(new VenderDataSetDataChangeListener());
		Column column = new Column();
		column.setVisible(0);
		column.setModel("VENDER.VENDER_ID");
		Column column1 = new Column();
		column1.setHeaderForeground(SystemColor.activeCaption);
		// Custom-editable with a header color, so the cell can open the vendor dialog. The change
		// listener then validates whatever is entered.
		column1.setCustomEditable(true);
		column1.addColumnCustomEditListener(new VenderDataSetVenderNumColumnCustomEditListener());
		column1.addColumnChangeListener(new VenderDataSetVenderNumColumnChangeListener());
		// Column models bind each column to named metadata in the form TABLE.FIELD.
		column1.setModel("VENDER.VENDER_NUM");
		Column column2 = new Column();
		column2.setEditable(false);
		column2.setModel("VENDER.VENDER_NAME");
		Column column5 = new Column();
		column5.setVisible(0);
		column5.setModel("VENDER.PSA_CTLR");
		venderDataSet.setColumns(new Column[] { column, column1,
				column1, column2, column5 });
		venderDataSet.open();
		prodClsDataSet = new StorageDataSet();
		// Product class grid: a hidden id, an editable code with dialog and lookup, and a
		// read-only name.
		prodClsDataSet.addDataChangeListener(new ProdClsDataSetDataChangeListener());
		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("PROD_CLS.PROD_CLS_ID");
		Column column4 = new Column();
		column4.setHeaderForeground(SystemColor.activeCaption);
		column4.setCustomEditable(true);
		column4.addColumnCustomEditListener(new ProdClsDataSetProdClsCodeColumnCustomEditListener());
		column4.addColumnChangeListener(new ProdClsDataSetProdClsCodeColumnChangeListener());
		column4.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column6 = new Column();
		column6.setEditable(false);
		column6.setModel("PROD_CLS.PROD_NAME");
		
		prodClsDataSet.setColumns(new Column[] { column3,
				column4, column6});
		prodClsDataSet.open();
		
		mainToolBar = new JToolBar(DataModel.getDefault()
				.getCaption("TOOL_BAR"));
		this.getContentPane().add(mainToolBar, java.awt.BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(this.closeAction);
		// Clearing the text after setAction leaves the button showing only the action's icon. The
		// caption remains as the tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(this.runAction);
		runButton.setText("");
		mainToolBar.add(runButton);
		
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		
		optionsPanel = new JPanel();
		optionsPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption(
			"OPTION_OF"),
			DataModel.getDefault().getCaption("CALCULATE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gbl_optionsPanel = new GridBagLayout();
		// Layout grid where 5-pixel rows and columns act as gaps. Labels sit at gridx 1 and 4,
		// pickers at 2 and 5, and content rows at 0, 2 and 4.
		gbl_optionsPanel.rowHeights = new int[]{0, 5, 0, 5, 0, 5};
		gbl_optionsPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		optionsPanel.setLayout(gbl_optionsPanel);
		mainPanel.add(optionsPanel, BorderLayout.NORTH);
		
		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.FROM_DATE"));
		GridBagConstraints gbc_fromDateLabel = new GridBagConstraints();
		gbc_fromDateLabel.anchor = GridBagConstraints.WEST;
		gbc_fromDateLabel.insets = new Insets(0, 0, 0, 0);
		gbc_fromDateLabel.gridx = 1;
		gbc_fromDateLabel.gridy = 0;
		optionsPanel.add(fromDateLabel, gbc_fromDateLabel);
		
		fromDatePicker = new JDatePicker();
		// Starts empty. The initialization hook fills it with January 1 of the current year.
		fromDatePicker.setDate(null);
		GridBagConstraints gbc_fromDatePicker = new GridBagConstraints();
		gbc_fromDatePicker.weightx = 1.0;
		gbc_fromDatePicker.anchor = GridBagConstraints.CENTER;
		gbc_fromDatePicker.fill = GridBagConstraints.HORIZONTAL;
		gbc_fromDatePicker.gridx = 2;
		gbc_fromDatePicker.gridy = 0;
		optionsPanel.add(fromDatePicker, gbc_fromDatePicker);
		
		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.TO_DATE"));
		GridBagConstraints gbc_toDateLabel = new GridBagConstraints();
		gbc_toDateLabel.anchor = GridBagConstraints.WEST;
		gbc_toDateLabel.gridx = 4;
		gbc_toDateLabel.gridy = 0;
		optionsPanel.add(toDateLabel, gbc_toDateLabel);
		
		toDatePicker = new JDatePicker();
		GridBagConstraints gbc_toDatePicker = new GridBagConstraints();
		gbc_toDatePicker.weightx = 1.0;
		gbc_toDatePicker.anchor = GridBagConstraints.CENTER;
		gbc_toDatePicker.fill = GridBagConstraints.HORIZONTAL;
		gbc_toDatePicker.gridx = 5;
		gbc_toDatePicker.gridy = 0;
		optionsPanel.add(toDatePicker, gbc_toDatePicker);
		
		expdDateLabel = new JLabel();
		// Label for the third date field, placed on row 2 under the start date.
		expdDateLabel.setText(DataModel.getDefault().getLabel("RTQ_QTA.EXPD_DATE"));
		GridBagConstraints gbc_expdDateLabel = new GridBagConstraints();
		gbc_expdDateLabel.anchor = GridBagConstraints.WEST;
		gbc_expdDateLabel.gridx = 1;
		gbc_expdDateLabel.gridy = 2;
		optionsPanel.add(expdDateLabel, gbc_expdDateLabel);
		
		expdDatePicker = new JDatePicker();
		expdDatePicker.setDate(null);
		GridBagConstraints gbc_expdDatePicker = new GridBagConstraints();
		gbc_expdDatePicker.weightx = 1.0;
		gbc_expdDatePicker.anchor = GridBagConstraints.CENTER;
		gbc_expdDatePicker.fill = GridBagConstraints.HORIZONTAL;
		gbc_expdDatePicker.gridx = 2;
		gbc_expdDatePicker.gridy = 2;
		optionsPanel.add(expdDatePicker, gbc_expdDatePicker);
		
		calcOptionsPanel = new JPanel();
		GridBagLayout gbl_calcOptionsPanel = new GridBagLayout();
		gbl_calcOptionsPanel.columnWidths = new int[]{5, 5, 5};
		calcOptionsPanel.setLayout(gbl_calcOptionsPanel);
		GridBagConstraints gbc_calcOptionsPanel = new GridBagConstraints();
		gbc_calcOptionsPanel.weightx = 1.0;
		gbc_calcOptionsPanel.fill = GridBagConstraints.HORIZONTAL;
		// Spans four columns so both checkboxes sit on row 4 under the date fields.
		gbc_calcOptionsPanel.gridwidth = 4;
		gbc_calcOptionsPanel.gridx = 1;
		gbc_calcOptionsPanel.gridy = 4;
		optionsPanel.add(calcOptionsPanel, gbc_calcOptionsPanel);
		
		rtvQuotaCheckBox = new JCheckBox();
		GridBagConstraints gbc_rtvQuotaCheckBox = new GridBagConstraints();
		gbc_rtvQuotaCheckBox.anchor = GridBagConstraints.WEST;
		gbc_rtvQuotaCheckBox.gridx = 0;
		gbc_rtvQuotaCheckBox.gridy = 0;
		calcOptionsPanel.add(rtvQuotaCheckBox, gbc_rtvQuotaCheckBox);
		rtvQuotaCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("CALCULATE_FOR"),new Object[]{DataModel.getDefault().getCaption("RTV_QTA.RTV_QTA")}));
		// Both calculation options start selected and are read as booleans when the run starts.
		rtvQuotaCheckBox.setSelected(true);
		
		usedValueCheckBox = new JCheckBox();
		GridBagConstraints gbc_usedValueCheckBox = new GridBagConstraints();
		gbc_usedValueCheckBox.anchor = GridBagConstraints.WEST;
		gbc_usedValueCheckBox.gridx = 1;
		gbc_usedValueCheckBox.gridy = 0;
		calcOptionsPanel.add(usedValueCheckBox, gbc_usedValueCheckBox);
		usedValueCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("CALCULATE_FOR"),new Object[]{DataModel.getDefault().getCaption
				("RTV_QTA.USED_VAL")}));
		usedValueCheckBox.setSelected(true);
		
		// Takes the extra width of row 0 so the two checkboxes stay packed to the left.
		calcSpacerPanel = new JPanel();
		GridBagConstraints gbc_calcSpacerPanel = new GridBagConstraints();
		gbc_calcSpacerPanel.weightx = 1.0;
		gbc_calcSpacerPanel.anchor = GridBagConstraints.CENTER;
		gbc_calcSpacerPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_calcSpacerPanel.gridx = 2;
		gbc_calcSpacerPanel.gridy = 0;
		calcOptionsPanel.add(calcSpacerPanel, gbc_calcSpacerPanel);
		
		footerPanel = new JPanel();
		footerPanel.setLayout(new BorderLayout());
		GridBagConstraints gbc_footerPanel = new GridBagConstraints();
		gbc_footerPanel.weighty = 1.0;
		gbc_footerPanel.weightx = 1.0;
		// Weighted to absorb the spare vertical space of the options grid without stretching its
		// content.
		gbc_footerPanel.fill = GridBagConstraints.NONE;
		gbc_footerPanel.gridwidth = 4;
		gbc_footerPanel.gridheight = 1;
		gbc_footerPanel.gridx = 2;
		gbc_footerPanel.gridy = 5;
		optionsPanel.add(footerPanel, gbc_footerPanel);
		
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		// The vendor grid goes in the center of this panel and gets any extra space. The product
		// class grid sits below it.
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		
		venderPanel = new JPanel();
		centerPanel.add(venderPanel,BorderLayout.CENTER);
		venderPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("VENDER"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		venderPanel.setLayout(new BorderLayout());
		
		venderToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
				"TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption("VENDEE") }));
		venderPanel.add(venderToolBar, BorderLayout.NORTH);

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
		// Preferred size is 10 row heights wide by 5 row heights tall.
		venderScrollPane.setPreferredSize(new Dimension(venderTable.getRowHeight() * 10, venderTable.getRowHeight() * 5));
		
		prodClsPanel = new JPanel();
		centerPanel.add(prodClsPanel,BorderLayout.SOUTH);
		prodClsPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("PROD_CLS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		prodClsPanel.setLayout(new BorderLayout());
		
		prodClsToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
				"TOOL_BAR_OF"),
				new Object[] { DataModel.getDefault().getCaption("PROD_CLS") }));
		prodClsPanel.add(prodClsToolBar, BorderLayout.NORTH);
		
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
		// Same preferred size rule as the vendor grid: 10 by 5 row heights.
		prodClsScrollPane.setPreferredSize(new Dimension(prodClsTable.getRowHeight() * 10, prodClsTable.getRowHeight() * 5));
		
		// Created last. It is handed to both workers at run time and stays empty in the layout
		// until then.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}
}
