/*
 * Swing window for entering and running goods moving applications. Master rows are edited against
 * three detail views: product lines in detailDataSet, assorted box-item lines edited through the
 * tabulated bxiTdDataSet over bxiDataSet, and box codes in boxDataSet, whose contents are written
 * into the other two. prepareData fetches code tables, GMA types and parameters, and prepared
 * loads them into lookup data sets and configures the tabulated views. Column listeners turn typed
 * or picked codes into IDs through server calls; a custom-edit dialog parks its chosen record in a
 * shared field such as productRecord, prodRecord, colorRecord or locationRecord, and the matching
 * validate uses it and clears it. The direction and stock forms decide which detail tab is
 * editable, and the workflow actions call GoodsMovingApplication methods on a background worker
 * for one or several selected rows, then reload the results.
 */
package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.config.intf.GmaType;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.moving.intf.GoodsMovingApplication;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Builds on MasterDetailFrame, whose hooks this class overrides: prepareData/prepared,
 * validateMaster/validateDetail, beforeSave, showRowStatus, showDetailStatus, linkDetailDataSets
 * and checkPrivileges. It uses inherited members such as masterDataSet, detailDataSet,
 * detailTable, detailPane, listTable, worker, masterLoading and the detail* maps keyed by data
 * set.
 */
public class GoodsMovingApplicationFrame extends MasterDetailFrame {

	/**
	 * Menu action for the confirm step. Its caption comes from the data model, and invokeAction
	 * does all the work: it maps this class to the remote method name "confirm". showRowStatus
	 * decides when the action is enabled.
	 */
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// invokeAction works out which remote method to call by testing the action's class
			// with instanceof, so the action passed in must be one of the seven workflow actions.
			invokeAction(confirmAction);
		}
	};

//+********************** Detail component listeners **********************+//

	// Detail component listeners

	private class DetailAssisInputCheckItemListener implements ItemListener {
		/**
		 * Shows or hides the product assistance panel, which holds the location panel and the
		 * product input panel, to match the checkbox. Any state change takes effect at once.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			GoodsMovingApplicationFrame.this.assisInputPanel
					.setVisible(GoodsMovingApplicationFrame.this.assisInputCheckBox.isSelected());
		}
	}

//+*********************** Detail column listeners ************************+//

	// Detail column listeners

	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Opens a color picker for the row. With no product class on the row it lists all product
		 * colors; otherwise it lists only the colors of that class. The chosen record is kept in
		 * colorRecord, so the COLOR_ID validate can use it without a second server lookup. Returns
		 * null when the dialog is dismissed.
		 */
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			if (dataSet.isNull("PROD_CLS_ID")) {
				recordSet = ProductColorSelectDialog.select(GoodsMovingApplicationFrame.this, null, false,
						false);
			} else {
				recordSet = ColorInProductSelectDialog.select(GoodsMovingApplicationFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}
			// Only the first selected record is used. Its COLOR_CODE is returned, and the
			// COLOR_CODE pick list maps it to COLOR_ID against colorDataSet, which is where
			// DetailDataSetColorIdColumnChangeListener picks up colorRecord.
			if (recordSet != null) {
				GoodsMovingApplicationFrame.this.colorRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(GoodsMovingApplicationFrame.this.colorRecord.getField("COLOR_CODE")
						.getString());
				return variant;
			}

			return null;
		}
	}

	/**
	 * Validates a new COLOR_ID for a product line and fills in the product-class data that goes
	 * with it. DetailDataSetProdCodeColumnChangeListener and
	 * DetailDataSetProdClsCodeColumnChangeListener set COLOR_ID themselves while productRecord or
	 * prodRecord is pending, so this listener stays out of the way then. A null color is accepted
	 * with no lookup.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws RemoteException {
			if (GoodsMovingApplicationFrame.this.productRecord == null
					&& GoodsMovingApplicationFrame.this.prodRecord == null && !newValue.isNull()) {
				// With no record from the picker, the color has to be looked up. That needs a
				// product class, so a missing class raises a required-field error on PROD_CLS_CODE
				// rather than on the color.
				if (GoodsMovingApplicationFrame.this.colorRecord == null) {
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
					}

					// ProductColorHelper.get is given the pair [product class ID, color ID]. On
					// failure, its message becomes a RuntimeException that stops the edit.
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
							newValue.getBigDecimal()}, recordSetHolder, messageHolder)) {
						throw new RuntimeException((String) messageHolder.value);
					}

					GoodsMovingApplicationFrame.this.colorRecord =
							((RecordSet) recordSetHolder.value).getRecord(0);
				}

				// The finally block clears colorRecord even when a set call fails, so a record
				// picked for one row is never reused for a later, unrelated edit.
				try {
					// The class columns are copied from the color record only when the row has no
					// class yet. A class the user already entered is kept.
					if (dataSet.isNull("PROD_CLS_ID")) {
						dataSet.setBigDecimal("PROD_CLS_ID",
								GoodsMovingApplicationFrame.this.colorRecord.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE",
								GoodsMovingApplicationFrame.this.colorRecord.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME",
								GoodsMovingApplicationFrame.this.colorRecord.getField("PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID",
								GoodsMovingApplicationFrame.this.colorRecord.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT",
								GoodsMovingApplicationFrame.this.colorRecord.getField("QTY_DIGIT").getNumber());
					}

					String edition;
					// Works out the edition to write. For a multi-edition product, a color record
					// with no edition, or an edition equal to the row's, the result is null and
					// the row is left alone. Example: record EDITION "A", MULTI_EDITION false, row
					// EDITION "B" gives "A".
					if (BoolStr
							.getBoolean(GoodsMovingApplicationFrame.this.colorRecord.getField("MULTI_EDITION")
									.getString())
							|| GoodsMovingApplicationFrame.this.colorRecord.getField("EDITION").isNull()
							|| GoodsMovingApplicationFrame.this.colorRecord.getField("EDITION").getString()
									.equals(dataSet.getString("EDITION"))) {
						edition = null;
					} else {
						edition = GoodsMovingApplicationFrame.this.colorRecord.getField("EDITION").getString();
					}

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					GoodsMovingApplicationFrame.this.colorRecord = null;
				}
			}
		}
	}

	/**
	 * Lets the user pick an edition from the editions of the row's product class. With no class
	 * there is nothing to list, so null is returned at once and no dialog opens. The chosen record
	 * is kept in editionRecord, and its EDITION string is returned as the new cell value.
	 */
	private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet recordSet = EditionInProductSelectDialog.select(GoodsMovingApplicationFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				GoodsMovingApplicationFrame.this.editionRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(GoodsMovingApplicationFrame.this.editionRecord.getField("EDITION")
						.getString());
				return variant;
			}

			return null;
		}
	}

	/**
	 * Menu action for the redo step. invokeAction maps it to the remote method "redo".
	 */
	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(redoAction);
		}
	};

//****************************** Other actions *****************************+//

	// Other actions

	private class CheckAction extends AbstractAction {

		/**
		 * Caption comes from the data model. invokeAction maps this class to the remote method
		 * "check".
		 */
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(checkAction);
		}
	};

	private class UncheckAction extends AbstractAction {

		/**
		 * Caption comes from the data model. invokeAction maps this class to the remote method
		 * "uncheck".
		 */
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(uncheckAction);
		}
	};

	/**
	 * Attaches a picker to three filter conditions. WAREH_NUM opens the unit dialog for units of
	 * type "WH" that belong to the session's OWNER_ID. OPR_NUM and CHKR_NUM open the personnel
	 * dialog with type "US". Both dialogs allow multiple selection.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, 
										new String[] {"WAREH_NUM", 
													  "OPR_NUM", 
													  "CHKR_NUM"}, 
						 new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem, 
								VariantHolder<Object> value) {
				RecordSet returnValue = null;
				Object v = null;
				if (conditionItem.name.equals("WAREH_NUM")) {
					if ((returnValue = 
						 SysOwnerUnitSelectDialog.select(GoodsMovingApplicationFrame.this, 
									(BigDecimal)(Consumer.getDefaultConsumer().
									 getEnv("OWNER_ID")), "WH", null, true, 
									true)) != null) {
						// With several records chosen, the condition gets a String[] of their
						// numbers; with one it gets a plain string. Example: picking three
						// warehouses gives a three-element array of UNIT_NUM values.
						if (returnValue.recordCount() > 1) {
							v = new String[returnValue.recordCount()];
							for (int i = 0; i < returnValue.recordCount(); i++) {
								((String[])v)[i] = returnValue.getRecord(i).getField("UNIT_NUM").getString();
							}
						} 
						else {
							v = returnValue.getRecord(0).getField("UNIT_NUM").
								getString();
						}
					}
				}
				else if (conditionItem.name.equals("OPR_NUM") || 
						 conditionItem.name.equals("CHKR_NUM")) {
					if ((returnValue = 
						 SysOwnerPersonnelSelectDialog.select(GoodsMovingApplicationFrame.this, 
											 (BigDecimal)(Consumer.
								getDefaultConsumer().getEnv("OWNER_ID")), "US", 
								null, true, true)) != null) {
						if (returnValue.recordCount() > 1) {
							v = new String[returnValue.recordCount()];
							for (int i = 0; i < returnValue.recordCount(); i++) {
								((String[])v)[i] = returnValue.getRecord(i).getField("PRSNL_NUM").getString();
							}
						} else {
							v = returnValue.getRecord(0)
								.getField("PRSNL_NUM")
								.getString();
						}
					}
				}

				// value is written only when something was chosen. A cancelled dialog, or a
				// condition name not handled here, returns false and leaves the condition
				// unchanged.
				if (v != null) {
					value.value = v;
				}

				return v != null;
			}
		});

	}

	/**
	 * Runs one workflow step on the worker thread. The work callback calls the remote
	 * GoodsMovingApplication method for the current row or for every selected row. After it
	 * succeeds, the hook reloads each affected master row with loadEntity and refreshes the
	 * status. The selection and the current row are captured before the worker starts, because the
	 * user can move the cursor while it runs.
	 */
	private void invokeAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		// internalRows is allocated only when more than one row is selected, and its being null is
		// what picks the single-row path in both the work and the hook callbacks. The work
		// callback fills it, and the hook reads it back.
		final long[] internalRows = selectedRows.length > 1 ?
									new long[selectedRows.length] : null;

			worker.setWorker(new WireWorker.Worker() {
						   public Object work() throws Throwable {
							   // The remote method name comes from the concrete action class. An
							   // action not listed here leaves the name empty, and getMethod then
							   // throws NoSuchMethodException.
							   String name = "";
							   if (action instanceof ConfirmAction) {
								   name = "confirm";
							   }
							   else if (action instanceof RedoAction) {
								   name = "redo";
							   }
							   else if (action instanceof CheckAction) {
								   name = "check";
							   }
							   else if (action instanceof UncheckAction) {
								   name = "uncheck";
							   }
							   else if (action instanceof SuspendAction) {
								   name = "suspend";
							   }
							   else if (action instanceof ResumeAction) {
								   name = "resume";
							   }
							   else if (action instanceof AbolishAction) {
								   name = "abolish";
							   }

							   // Every workflow method takes the same parameters (key, record-set
							   // holder, message holder), so a single reflective lookup serves all
							   // seven actions.
							   Method method = GoodsMovingApplication.class.
																 getMethod(name, 
									   new Class[] {Object.class, 
													VariantHolder.class, 
													VariantHolder.class});

							   VariantHolder message = new VariantHolder();
							   VariantHolder recordSets = new VariantHolder();
							   GoodsMovingApplication gma = new RMIProxy(Consumer.getDefaultConsumer().
													  getSession()).
										   newStub(GoodsMovingApplication.class);

							   if (internalRows != null) {

									// masterLoading is set and data set events are switched off
									// while the loop moves the cursor, so the frame does not react
									// to each row change as a user navigation. The finally block
									// restores both, and the original row, even when a remote call
									// fails.
									boolean saveLoading = masterLoading;
									masterLoading = true;
								   masterDataSet.enableDataSetEvents(false);

								   Object[] workerResult = new Object[internalRows.
										   length];

								   try {
									   for (int i = 0; i < internalRows.length;
											++i) {
										   masterDataSet.goToRow(selectedRows[i]);
										   internalRows[i] = masterDataSet.
												   getInternalRow();
										   // Each call gets a fresh four-slot array whose first
										   // slot is an empty TransientRecordSet. Whatever array
										   // recordSets holds after the call becomes that row's
										   // result. buildKey() reads the row the cursor was just
										   // moved to.
										   TransientRecordSet[] sets = new TransientRecordSet[4];
										   sets[0] = new TransientRecordSet();
										   recordSets.value = sets;

										   if (!((Boolean)method.invoke(gma,
												   new Object[] {buildKey(),
													recordSets, message}))
											   .
											   booleanValue()) {
											   // The first row whose call returns false throws its
											   // server message as a RemoteException. This ends the
											   // loop, and any later selected rows are not sent.
											   throw new RemoteException((String)
													   message.value);
										   }

										   // workerResult[i] lines up with internalRows[i], which
										   // is how the hook reloads each result into the row it
										   // came from.
										   workerResult[i] = recordSets.value;
									   }
								   } finally {
									   masterDataSet.goToInternalRow(savedRow);
									   masterLoading = saveLoading;
									   masterDataSet.enableDataSetEvents(true);
								   }

								   return workerResult;
							   }
							   else {
								   TransientRecordSet[] sets = new TransientRecordSet[4];
								   sets[0] = new TransientRecordSet();
								   recordSets.value = sets;

								   if (!((Boolean)method.invoke(gma,
										   new Object[] {buildKey(),
											recordSets, message})).
									   booleanValue()) {
									   throw new RemoteException((String)
											   message.value);
								   }

								   return recordSets.value;
							   }
						   }
					   });

		  // The hook removes itself first, so a later worker run started for another purpose does
		  // not reload entities with this closure.
		  worker.setHook(new WireWorker.Hook() {
						 public void hook(Object result) {
							 worker.setHook(null);

							 // Rows are revisited by the internal IDs recorded during the work,
							 // not by the selection indexes. Cursor movement is hidden here the
							 // same way it is in the work callback.
							 if (internalRows != null) {
								 boolean saveLoading = masterLoading;
								 masterLoading = true;
								 masterDataSet.enableDataSetEvents(false);

								 try {
									 for (int i = 0; i < internalRows.length;
										  ++i) {
										 masterDataSet.goToInternalRow(
												 internalRows[i]);
										 loadEntity( (RecordSet[])
												 ( (Object[]) result)[i]);
									 }
								 } finally {
									 masterDataSet.goToInternalRow(savedRow);
									 masterLoading = saveLoading;
									 masterDataSet.enableDataSetEvents(true);
								 }
							 }
							 else {
								 loadEntity( (RecordSet[]) result);
							 }

							 // showStatus runs after the reload, so the action buttons reflect the
							 // new PROGRESS, SUSPENDED and CANCELLED values.
							 showStatus();
			}
		});


		  // Starts the worker only after both the worker and the hook callbacks are set.
		  worker.start();
	}

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(suspendAction);
		}
	};

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(resumeAction);
		}
	};

	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		/**
		 * Abolishing asks for confirmation first. The message is built from the
		 * MSG_ABOLISH_OBJECT_PROMPT sentence filled with the "GMA" caption. Any answer other than
		 * Yes returns before invokeAction is called.
		 */
		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(GoodsMovingApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("GMA")),
					GoodsMovingApplicationFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			invokeAction(abolishAction);
		}
	};

	private class BxiNewAction extends AbstractAction {

		/**
		 * Toolbar action that adds one assorted line. The icon is loaded only outside design time,
		 * so a GUI builder can create the action without the class-path resource.
		 */
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * insertRow(false) adds an empty row to the tabulated set. A failure goes to the
		 * registered DataSetException listeners with bxiTable as the source, so it shows like any
		 * other table error; with no listeners registered it is rethrown.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				bxiTdDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	};

//+*************************** Data events ********************************+//

	// Data events

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Central validator for the tabulated assorted set. It keeps SAT_NUM, BLK_SPEC_NUM, the
		 * expanded QTY$ columns and BOX consistent with each other. The whole listener is skipped
		 * while validateDetail writes box contents into this set, because those rows already carry
		 * complete values.
		 */
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (GoodsMovingApplicationFrame.this.inBoxValidation) {
				return;
			}
			// Choosing a SAT by number first nulls SAT_ID. This matters because fillInEigenString
			// then writes the QTY$ columns, and the QTY$ branch below clears a SAT only while
			// SAT_ID is set. An empty SAT_NUM therefore just removes the SAT and keeps the
			// quantities.
			if (column.getColumnName().equals("SAT_NUM")) {
				dataSet.setAssignedNull("SAT_ID");
				if (newValue.getString().length() == 0) {
					return;
				} else {
					// A SAT and a bulk spec cannot both describe one line, so a set bulk spec is
					// blanked before the SAT's pattern is written.
					if (!dataSet.isNull("BLK_SPEC_ID")) {
						dataSet.setAssignedNull("BLK_SPEC_NUM");
					}
					// The SAT is looked up by the row's spec group and the typed number. Its eigen
					// string fills the QTY$ columns and is stored in EGN_STR, and SAT_ID is set
					// last.
					Record satRecord =
							SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());
					String egnStr = satRecord.getField("EGN_STR").getString();
					SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
					dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
					dataSet.setString("EGN_STR", egnStr);
				}
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				// A non-empty bulk spec number is resolved to a SPEC_ID. specRecord from the spec
				// picker is used when present; otherwise the product is looked up by class code,
				// color code, "#" plus the spec number, and edition. Any lookup failure becomes a
				// DataSetException.
				if (!newValue.isNull() && newValue.getString().length() > 0) {
					if (GoodsMovingApplicationFrame.this.specRecord == null) {
						VariantHolder recordSetHolder = new VariantHolder();
						recordSetHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();
						try {
							if (!ProductHelper.getByNumber(new Object[] {dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"), "#" + newValue.getString(),
									dataSet.getString("EDITION")}, false, null, recordSetHolder, messageHolder)) {
								throw new Exception((String) messageHolder.value);
							}
							GoodsMovingApplicationFrame.this.specRecord =
									((RecordSet) recordSetHolder.value).getRecord(0);
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}
					// specRecord is cleared as soon as its ID is read, so the next BLK_SPEC_NUM
					// edit does its own lookup unless the picker sets it again.
					BigDecimal specId =
							GoodsMovingApplicationFrame.this.specRecord.getField("SPEC_ID").getNumber();
					GoodsMovingApplicationFrame.this.specRecord = null;

					// SAT_NUM and BLK_SPEC_ID are nulled before the quantities are written, for
					// the same reason as in the SAT branch: the QTY$ branch must not see a set SAT
					// while this runs.
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// A bulk line carries one unit of its single spec. Example: spec ID 42 gives
					// the eigen string "42=1", which sets that spec's QTY$ column to 1.
					String egnStr = specId + "=1";
					SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
					// SAT_ID set to Global.UNKNOWN_ID marks the line as a bulk-spec line.
					// BxiTdDataSetLoadRowListener and the else branch below both test for this
					// marker.
					dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					dataSet.setString("EGN_STR", egnStr);
					dataSet.setBigDecimal("BLK_SPEC_ID", specId);
				} else {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						dataSet.setAssignedNull("SAT_ID");
					}
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				// A quantity edit breaks the link to a SAT or bulk spec only when the value really
				// changes: null becomes non-null or the reverse, or compareTo differs. Example: a
				// SAT gave 2; typing 2.0 keeps the SAT, while typing 3 clears SAT_ID and SAT_NUM,
				// and BLK_SPEC_NUM when a bulk spec was set.
				if (!dataSet.isNull("SAT_ID") && (newValue.isNull() != dataSet.isNull(column.getColumnName())
						|| !newValue.isNull() && newValue.getBigDecimal().compareTo(
						dataSet.getBigDecimal(column.getColumnName())) != 0)) {
					dataSet.setAssignedNull("SAT_ID");
					dataSet.setAssignedNull("SAT_NUM");
					if (!dataSet.isNull("BLK_SPEC_ID")) {
						dataSet.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX") && !newValue.isNull()
					&& !GoodsMovingApplicationFrame.this.ignoreBoxCheckFlag
					&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				// A negative box count is refused unless ignoreBoxCheckFlag is set, which
				// prepareData reads from the DOC_NEGATIVE_QUANTITY_ALLOWED parameter for "GMA".
				throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption("GMA_BXI.BOX"), 0));
			}
		}
	}

	/**
	 * Fills the display-only columns of each row the tabulated set loads from bxiDataSet. It
	 * resolves COLOR_CODE, expands EGN_STR into the QTY$ columns, and rebuilds the bulk-spec
	 * columns for lines carrying the bulk marker.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int row, ReadWriteRow rowBuffer) {
			try {
				// A failed color lookup is ignored. The row still loads, just without a
				// COLOR_CODE.
				rowBuffer.setString("COLOR_CODE",
						ColorHelper.getByColorId(rowBuffer.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
								.getString());
			} catch (Exception e) {
				// ignored
			}
			String egnStr = rowBuffer.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, rowBuffer, "QTY", true);

			// Bulk lines store their eigen string as "specId=1". The spec ID is the text before
			// the first "=", so "42=1" gives 42, and the spec number is then looked up for
			// display. All other lines get both bulk-spec columns nulled.
			if (!rowBuffer.isNull("SAT_ID") && rowBuffer.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				rowBuffer.setBigDecimal("BLK_SPEC_ID", specId);
				rowBuffer.setString("BLK_SPEC_NUM",
						SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				rowBuffer.setAssignedNull("BLK_SPEC_ID");
				rowBuffer.setAssignedNull("BLK_SPEC_NUM");
			}

			// bxiDataSet is reset with its events disabled, so listeners on that data set are not
			// notified. The finally block re-enables events even if reset throws.
			GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(false);
			try {
				GoodsMovingApplicationFrame.this.bxiDataSet.reset();
			} finally {
				GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * After the tabulated set stores its rows, bxiDataSet is reset in the same event-suppressed
	 * way as in BxiTdDataSetLoadRowListener.
	 */
	private class BxiTdDataSetStoreListener implements StoreListener {
		@Override
		public void dataStored(StoreEvent e) {
			GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(false);
			try {
				GoodsMovingApplicationFrame.this.bxiDataSet.reset();
			} finally {
				GoodsMovingApplicationFrame.this.bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * Passes key validation of the assorted set to the listener registered on bxiTdKeysDataSet, so
	 * both tabulated views resolve PROD_CODE from class, color, spec number and edition with the
	 * same code.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		@Override
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			GoodsMovingApplicationFrame.this.bxiTdKeysDataSet.getKeysValidateListener().validate(
					dataSet, row);
		}
	}


	private JPanel masterHeaderPanel;

	private JPanel masterFieldsPanel;

	private JdbLabel gmaNumValueLabel;

	private JLabel gmaNumLabel;

	private JLabel warehouseLabel;

	private JdbTextField warehouseField;

	private JLabel ownerLabel;

	private JdbTextField ownerField;

	private JLabel gmaTypeLabel;

	private JdbComboBox gmaTypeComboBox;

	private JdbTextField warehNameField;

	private JLabel warehNameLabel;

	private JdbButton warehFindButton;

	private JdbTextField warehNumField;

	private JdbComboBox mvDirCombo;

	private JdbComboBox fromStkFormCombo;

	private JdbComboBox toStkFormCombo;

	private JPanel warehNumPanel;

	private JLabel warehNumLabel;

	private JLabel mvDirLabel;

	private JdbComboBox mvDirComboBox;

	private JLabel fromStkFormLabel;

	private JdbComboBox fromStkFormComboBox;

	private JLabel toStkFormLabel;

	private JdbComboBox toStkFormComboBox;

	private JdbLabel oprNameLabel;

	private JdbLabel oprNumLabel;

	private JLabel oprLabel;

	private JdbTextField gmaNumField;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JLabel sourceLabel;

	private JdbButton sourceLookupButton;

	private JdbTextField sourceField;

	private JPanel movePanel;

	private JLabel movePanelLabel;

	private JLabel moveDirectionLabel;

	private JdbComboBox moveDirectionComboBox;

	private JLabel fromStockFormLabel;

	private JdbComboBox fromStockFormComboBox;

	private JLabel toStockFormLabel;

	private JdbComboBox toStockFormComboBox;

	private JdbLabel warehouseNameLabel;

	private JdbLabel ownerNameLabel;

	private JLabel productInputLabel;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JdbLabel qtySumLabel;

	private JLabel qtySumCaptionLabel;

	private JPanel detailSummaryFillPanel;

	private JdbLabel totalQtyValueLabel;

	private JLabel totalQtyLabel;


	private JCheckBox assisInputCheckBox;

	private LocationInputPanel detailLocationPanel;

	private JCheckBox boxAssisCheckBox;

	private JPanel boxAssisInputPanel;

	private JPanel detailHeaderPanel;

	private JCheckBox productOptionCheckBox;


	private JPanel summaryPanel;

	private JdbLabel bxiTotalValueLabel;

	private JLabel bxiTotalLabel;

	private JLabel bxiInputLabel;

	private JdbLabel boxTotalValueLabel;

	private JLabel boxTotalLabel;

	private JLabel boxInputLabel;

	private JLabel bxiLocationLabel;

	private JPanel bxiPanel;

	private JPanel bxiHeaderPanel;

	private JPanel bxiLocationContainerPanel;

	private JPanel bxiTablePanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiTablePane;

	private TableScrollPane bxiTableScrollPane;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;

	private JButton bxiDeleteButton;

	private JButton bxiClearButton;

	private JToolBar bxiToolBar;

	private JPanel bxiAssisInputPanel;

	private JCheckBox autoCheckBox;

	private JCheckBox bxiAssisCheckBox;

	private JPanel boxPanel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JPanel basicInfoPanel;

	private JPanel basicInfoFillPanel;

	private JPanel basicInfoEastFillPanel;

	private JLabel ttlQtyLabel;

	private JdbTextField ttlQtyField;

	private JLabel ttlBoxLabel;

	private JdbTextField ttlBoxField;

	private JLabel bxiTtlQtyCaptionLabel;

	private JdbLabel bxiTtlQtyLabel;

	private JLabel chkTimeLabel;

	private JdbTextField chkTimeField;

	private LocationInputPanel locationInputPanelDetail;

	private LocationInputPanel locationInputPanelBox;

	private JCheckBox boxOptionCheckBox;

	private JdbTable boxTable;

	private JButton boxApplyButton;

	private JButton boxCancelButton;

	private JPanel boxCodePanel;

	private TableScrollPane boxTablePane;

	private JLabel boxLineCountLabel;

	private JdbLabel boxQtySumLabel;

	private JLabel boxLineCountCaptionLabel;

	private JPanel boxLineCountPanel;

	private JPanel boxFooterFillPanel;

	private TableScrollPane boxTableScrollPane;

	private JLabel boxLocationLabel;

	private JLabel boxHintLabel;

	private JPanel boxHeaderPanel;

	private JPanel boxLocationContainerPanel;

	private JPanel boxTablePanel;

	private JButton boxNewButton;

	private JButton boxDeleteButton;

	private JButton boxClearButton;

	private JToolBar boxToolBar;

	private JPanel boxFooterPanel;

	private JdbTextField boxCountField;

	private JLabel boxCountLabel;

	private JPanel miscPanel;

	private JPanel miscFieldsPanel;

	private JPanel remarksPanel;

	private JLabel createdByLabel;

	private JdbTextField createdByField;

	private JLabel createdTimeLabel;

	private JdbTextField createdTimeField;

	private JdbLabel progressLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JPanel bxiTabPanel;

	private JdbLabel bxiTtlBoxLabel;

	private JLabel bxiTtlBoxCaptionLabel;

	private JLabel bxiLineCountLabel;

	private JLabel bxiLineCountCaptionLabel;

	private JPanel bxiLineCountPanel;

	private JPanel bxiSummaryPanel;

	private JPanel bxiFooterPanel;

	private JdbLabel progressValueLabel;

	private JLabel referenceLabel;

	private JdbTextField referenceField;

	private JdbTextArea remarksTextArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksContainerPanel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem abolishMenuItem;

	private JCheckBox detailLocFixedCheckBox;

	private LocationInputPanel detailLocPanel;

	private JCheckBox boxLocFixedCheckBox;

	private JPanel boxLocPanelContainer;

	private LocationInputPanel boxLocPanel;

	private BoxInputPanel boxInputPanel;

	private LocationInputPanel bxiLocationPanel;

	private LocationInputPanel boxLocationPanel;

	/**
	 * Box-code lines. Each row names a box whose contents validateDetail writes into the assorted
	 * and product lines. Its BoxDataSetEditListener takes those contents back out when the row is
	 * deleted.
	 */
	private StorageDataSet boxDataSet;

	/**
	 * Stored assorted (box-item) lines. Users never edit this set directly: bxiTdDataSet wraps it
	 * and expands QTY into one column per spec.
	 */
	private StorageDataSet bxiDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet booleanDataSet;

	private StorageDataSet progressCodeDataSet;

	private StorageDataSet stkFormCodeDataSet;

	private StorageDataSet editionCodeDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet moveDirDataSet;

	private StorageDataSet warehouseDataSet;

	/**
	 * GMA types listed from the server in prepareData. It feeds the type pick list and
	 * GmaTypeControl, and MasterDataSetEditListener uses it to preselect the type when exactly one
	 * exists.
	 */
	private StorageDataSet gmaTypeDataSet;

	private StorageDataSet moveDirectionDataSet;

	private StorageDataSet fromStockFormDataSet;

	private StorageDataSet toStockFormDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet ownerDataSet;

	private StorageDataSet boxStatusDataSet;

	private StorageDataSet locationDataSet;

	private StorageDataSet bxiLookupDataSet;

	/**
	 * Tabulated view over bxiDataSet shown in bxiTable. Its key columns identify an assorted line
	 * (class, color, edition, location, eigen string), and QTY is spread into QTY$ columns per
	 * SPEC_NUM, with QTY$SUM as their total.
	 */
	private TdDataSet bxiTdDataSet;

	/**
	 * Tabulated view laid over detailDataSet only while the spread checkbox is selected. It shows
	 * product lines as one row per class, color and location, with quantities spread by spec.
	 */
	private TdDataSet bxiTdKeysDataSet;

	private TdDataSet boxTdDataSet;

	/**
	 * Holds the defaults of one GMA type (move direction and both stock forms) and whether the
	 * user may change each of them. showRowStatus uses the flags to enable the combos, and the
	 * GMA_TYPE validate writes the defaults into the master row.
	 */
	class GmaTypeControl {

		/**
		 * The GMA type.
		 */
		String gmaType;

		/**
		 * The move direction of this GMA type.
		 */
		String moveDirection;

		/**
		 * Is the move direction changeable?
		 */
		boolean moveDirectionAlt;

		/**
		 * The from stock form of this GMA type.
		 */
		String fromStockForm;

		/**
		 * Is the from stock form changeable?
		 */
		boolean fromStockFormAlt;

		/**
		 * The to stock form of this GMA type.
		 */
		String toStockForm;

		/**
		 * Is the to stock form changeable?
		 */
		boolean toStockFormAlt;

		/**
		 * A new control starts with the built-in defaults until loadGmaType is called.
		 */
		GmaTypeControl() {
			resetDefaults();
		}

		/**
		 * Fallback values used when a type is not found: direction "I", from BULK, to ASSORTED,
		 * all three changeable.
		 */
		void resetDefaults() {
			moveDirection = "I";
			moveDirectionAlt = true;

			fromStockForm = StockForm.BULK;
			fromStockFormAlt = true;

			toStockForm = StockForm.ASSORTED;
			toStockFormAlt = true;
		}

		/**
		 * Loads the settings of one type from dataSet, normally gmaTypeDataSet. Defaults are
		 * restored first, so a type missing from the list (including an empty or null type) leaves
		 * the fallback values rather than those of the previously loaded type.
		 */
		void loadGmaType(String gmaType, DataSet dataSet) {

			this.gmaType = gmaType;

			resetDefaults();

			DataRow templateRow = new DataRow(dataSet, new String[] {
					"GMA_TYPE", });

			templateRow.setString("GMA_TYPE", gmaType);

			// locate moves dataSet's cursor to the first matching row, and the values are then
			// read from that row.
			if (dataSet.locate(templateRow, Locate.FIRST)) {
				moveDirection = dataSet.getString("MV_DIR");
				moveDirectionAlt = BoolStr.getBoolean(dataSet
						.getString("MV_DIR_ALT"));

				fromStockForm = dataSet.getString("FROM_STK_FORM");
				fromStockFormAlt = BoolStr.getBoolean(dataSet
						.getString("FROM_STK_FORM_ALT"));

				toStockForm = dataSet.getString("TO_STK_FORM");
				toStockFormAlt = BoolStr.getBoolean(dataSet
						.getString("TO_STK_FORM_ALT"));
			}
		}
	}

	/**
	 * Fills defaults into a newly inserted master row: the owning unit from the session
	 * environment and, when possible, the GMA type.
	 */
	private class MasterDataSetEditListener extends EditAdapter {

		public void inserted(final DataSet dataSet) {
			// Stamp the unit ID, code, and name
			dataSet
					.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet
					.setString("UNIT_CODE", (String) Consumer
							.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet
					.setString("UNIT_NAME", (String) Consumer
							.getDefaultConsumer().getEnv("OWNER_NAME"));
			// With exactly one GMA type available it is preselected. The write is posted with
			// invokeLater, so it runs after the insert event has returned; the GMA_TYPE validate
			// then fills in direction and stock forms.
			if (gmaTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						dataSet.setString("GMA_TYPE", gmaTypeDataSet
								.getString("GMA_TYPE"));
					}
				});
			}
		}
	}

	/**
	 * After FROM_STK_FORM changes, pulls TO_STK_FORM into a pairing that is allowed, clears the
	 * detail lines the new form no longer uses, and refreshes the row status.
	 */
	private class MasterDataSetFromStkFormColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// An empty target form first takes a copy of the source form, and the rules below then
			// adjust it.
			if ((masterDataSet.getString("TO_STK_FORM").length() <= 0)) {
				masterDataSet.setString("TO_STK_FORM", masterDataSet
						.getString("FROM_STK_FORM"));
			}
			// Allowed pairings: from BULK only to BULK; from ASSORTED to ASSORTED or BULK; from
			// BULK_BOXED to BULK_BOXED or BULK; from ASSORTED_BOXED anything except BULK_BOXED.
			// Example: from ASSORTED_BOXED with to BULK_BOXED becomes to ASSORTED_BOXED, while to
			// BULK stays.
			if (StockForm.BULK.equals(masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(masterDataSet
						.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM", StockForm.BULK);
				}
			} else if (StockForm.ASSORTED.equals(masterDataSet
					.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(masterDataSet
						.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM",
							StockForm.ASSORTED);
				}
			} else if (StockForm.BULK_BOXED.equals(masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(masterDataSet.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM",
							StockForm.BULK_BOXED);
				}
			} else if (StockForm.ASSORTED_BOXED.equals(masterDataSet
					.getString("FROM_STK_FORM"))) {
				if (StockForm.BULK_BOXED.equals(masterDataSet
						.getString("TO_STK_FORM"))) {
					masterDataSet.setString("TO_STK_FORM",
							StockForm.ASSORTED_BOXED);
				}
			}
			// Switching the source to ASSORTED deletes all product lines; any other source form
			// deletes all assorted lines. The branch tests the new source value, not the target.
			if (StockForm.ASSORTED.equals(newValue.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiTdDataSet.deleteAllRows();
			}
			showRowStatus();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Model state variables
	////////////////////////////////////////////////////////////////////////////

	private Record productRecord = null;

	/**
	 * Product-class record picked in the class dialog, the assorted batch dialog or the assorted
	 * input panel. DetailDataSetProdClsCodeColumnChangeListener uses it instead of a lookup and
	 * clears it; while it is set, the COLOR_ID validate does nothing.
	 */
	private Record prodRecord = null;

	/**
	 * Warehouse unit record handed from the warehouse picker to the WAREH_NUM validate, which uses
	 * it when its UNIT_NUM matches the typed value and then clears it.
	 */
	private Record currentRecord = null;

	/**
	 * Location record shared by the three LOC_NUM listeners and validateDetail. A picker or
	 * assistance panel sets it, and the validate uses it when LOC_NUM matches and then clears it.
	 */
	private Record locationRecord = null;

	private Record editionRecord = null;

	/**
	 * Color record from the color picker, used and cleared by
	 * DetailDataSetColorIdColumnChangeListener.
	 */
	private Record colorRecord = null;

	/**
	 * Product record for a bulk spec picked in the spec dialog, used and cleared by the
	 * BLK_SPEC_NUM branch of BxiTdDataSetColumnChangeListener.
	 */
	private Record specRecord = null;

	/**
	 * Box lines fetched by the BOX_CODE validate. validateDetail writes them into the product
	 * lines when a box row is posted.
	 */
	private RecordSet boxDetailRecords = null;

	/**
	 * Box header fetched by the BOX_CODE validate. It is kept only for boxes with BXI_ENABLED,
	 * because validateDetail fills assorted lines from it only in that case.
	 */
	private Record boxRecord = null;

	/**
	 * True only while validateDetail writes a box's contents into the other sets. Several
	 * listeners test it to skip their own lookups and checks on those writes.
	 */
	private boolean inBoxValidation = false;

	/**
	 * Set from the DOC_NEGATIVE_QUANTITY_ALLOWED parameter. When true, negative QTY and BOX values
	 * pass validation.
	 */
	private boolean ignoreBoxCheckFlag = false;

	/**
	 * Key passed to DocProductClassColumnsExtender when it fills or clears the extended
	 * product-class columns of a line.
	 */
	private String extenderKey;

	/**
	 * Validates a typed location number for a product line and fills LOC_ID and LOC_NAME from the
	 * location record.
	 */
	private class DetailDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// An empty entry becomes an assigned null and clears the location ID and name, so the
			// line has no location rather than a blank string.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NAME");
			} else {
				// A record from the picker is used only if its LOC_NUM equals the typed value.
				// Otherwise the location is looked up in the master row's warehouse, so a line can
				// only point at locations of that warehouse.
				if ((locationRecord == null)
						|| (!locationRecord.getField("LOC_NUM").getString()
								.equals(newValue.getString()))) {
					Location location = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					try {
						if (!location.get(masterDataSet
								.getBigDecimal("WAREH_ID"), newValue
								.getString(), recordSet, errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						locationRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
					} catch (Exception ex) {
						// Lookup failures are raised as DataAwareException code 1004 tied to this
						// column and detailTable, so the error is shown at the right cell.
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, detailTable);
					}
				}
				dataSet.setBigDecimal("LOC_ID", locationRecord.getField(
						"LOC_ID").getNumber());
				dataSet.setString("LOC_NAME", locationRecord.getField(
						"LOC_NAME").getString());
				// Cleared after use so the next location edit does not reuse this record.
				locationRecord = null;
			}
		}
	}

	private class DetailDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Lists the locations of the master row's warehouse. The chosen record is parked in
		 * locationRecord for the LOC_NUM validate, and its LOC_NUM is returned.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = LocationSelectDialog.select(
					GoodsMovingApplicationFrame.this, masterDataSet
							.getBigDecimal("WAREH_ID"), null, false, false);
			if (recordSet != null) {
				locationRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField("LOC_NUM")
						.getString());
				return newValue;
			}
			return null;
		}
	}

	private class DetailDataSetNavigationListener implements
			NavigationListener {

		/**
		 * Runs on each move within the product lines. A row with a positive quantity has its
		 * identifying columns made read-only and delete and clear disabled. A row with zero or
		 * negative quantity gets the five columns back as editable; the else branch does not
		 * change the buttons.
		 */
		public void navigated(NavigationEvent e) {
			// rows with a positive quantity keep their product and location
			if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0) {
				detailDataSet.getColumn("PROD_ID").setEditable(false);
				detailDataSet.getColumn("PROD_CODE").setEditable(false);
				detailDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
				detailDataSet.getColumn("COLOR_CODE").setEditable(false);
				detailDataSet.getColumn("LOC_NUM").setEditable(false);
				detailDeleteButton.setEnabled(false);
				detailClearButton.setEnabled(false);
			} else {
				detailDataSet.getColumn("PROD_ID").setEditable(true);
				detailDataSet.getColumn("PROD_CODE").setEditable(true);
				detailDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
				detailDataSet.getColumn("COLOR_CODE").setEditable(true);
				detailDataSet.getColumn("LOC_NUM").setEditable(true);
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves a typed product-class code for a line. It is skipped while a product or color
		 * record is pending, because those listeners set the class themselves, and during box
		 * expansion.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if ((productRecord != null) || (colorRecord != null)
					|| inBoxValidation) {
				return;
			}
			String numberValue = newValue.getString();
			// An empty code clears everything derived from the class: ID, name, spec group,
			// quantity digits, the extended columns, color and edition.
			if (numberValue.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender
						.clearExtendedColumnValues(
								GoodsMovingApplicationFrame.this.extenderKey,
								(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (prodRecord == null) {
					VariantHolder recordSet = new VariantHolder();
					// ProductClassHelper.get receives a two-slot array; only the first slot's
					// first record is read.
					recordSet.value = (new TransientRecordSet[] { new TransientRecordSet(), null });
					VariantHolder errorMessage = new VariantHolder();
					if (!ProductClassHelper.get(numberValue, true,
							GoodsMovingApplicationFrame.this, recordSet,
							errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					prodRecord = ((RecordSet[]) recordSet.value)[0].getRecord(0);
					// The typed text is replaced by the canonical PROD_CLS_CODE from the record,
					// so the cell shows the code as stored.
					newValue.setString(prodRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", prodRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", prodRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField(
							"QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(
									GoodsMovingApplicationFrame.this.extenderKey,
									(StorageDataSet) dataSet, prodRecord);
					// The color is written only for a single-color class that has one. Example:
					// MULTI_COLOR false and COLOR_ID 7 sets 7; MULTI_COLOR true leaves the row's
					// color alone. Edition follows the same rule.
					BigDecimal colorId = !(BoolStr.getBoolean(prodRecord
							.getField("MULTI_COLOR").getString()))
							&& !(prodRecord.getField("COLOR_ID").isNull()) ? prodRecord
							.getField("COLOR_ID").getNumber()
							: null;
					String edition = !(BoolStr.getBoolean(prodRecord.getField(
							"MULTI_EDITION").getString()))
							&& !(prodRecord.getField("EDITION").isNull()) ? prodRecord
							.getField("EDITION").getString()
							: null;
					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// prodRecord is cleared in finally, so a record from a dialog or batch is used
					// for exactly one edit.
					prodRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the product-class dialog with single selection. The record is parked in prodRecord
		 * and its PROD_CLS_CODE is returned.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductClassSelectDialog.select(
					GoodsMovingApplicationFrame.this, null, false, false);
			if (recordSet != null) {
				prodRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField(
						"PROD_CLS_CODE").getString());
				return newValue;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves a typed product code into every product column of the line. The assorted set
		 * uses this same listener through delegation.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String numberValue = newValue.getString();
			// An empty code clears all product-derived columns, including SPEC_ID, which the
			// class-code listener leaves alone.
			if (numberValue.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender
						.clearExtendedColumnValues(
								GoodsMovingApplicationFrame.this.extenderKey,
								(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// During box expansion the code is accepted as written and nothing else is filled,
				// because BoxHelper supplies the other columns itself.
				if (!inBoxValidation) {
					if (productRecord == null) {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();
						if (!ProductHelper.getByNumber(numberValue, true,
								GoodsMovingApplicationFrame.this, recordSet,
								errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						productRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
						// The typed text is replaced by the canonical PROD_CODE from the record.
						newValue.setString(productRecord.getField("PROD_CODE")
								.getString());
					}
					// productRecord stays set while COLOR_ID and the class columns are written, so
					// their own validators see a pending product and do no lookup.
					try {
						dataSet.setBigDecimal("PROD_ID", productRecord
								.getField("PROD_ID").getNumber());
						dataSet.setBigDecimal("PROD_CLS_ID", productRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", productRecord
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", productRecord.getField(
								"PROD_NAME").getString());
						dataSet.setBigDecimal("QTY_DIGIT", productRecord
								.getField("QTY_DIGIT").getNumber());
						dataSet.setString("SPEC_GRP_ID", productRecord
								.getField("SPEC_GRP_ID").getString());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(
										GoodsMovingApplicationFrame.this.extenderKey,
										(StorageDataSet) dataSet, productRecord);
						dataSet.setBigDecimal("COLOR_ID", productRecord
								.getField("COLOR_ID").getNumber());
						dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
								"SPEC_ID").getNumber());
						dataSet.setString("EDITION", productRecord.getField(
								"EDITION").getString());
					} finally {
						// productRecord is cleared in finally so it cannot leak into a later edit.
						productRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Single-selection product dialog. The record is parked in productRecord and its PROD_CODE
		 * returned.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = ProductSelectDialog.select(
					GoodsMovingApplicationFrame.this, null, false, false);
			if (recordSet != null) {
				productRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField("PROD_CODE")
						.getString());
				return newValue;
			}
			return null;
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Rejects negative quantities unless negatives are allowed, then rounds to the class's
		 * QTY_DIGIT decimals. A null quantity passes unchanged.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				if ((!ignoreBoxCheckFlag)
						&& newValue.getBigDecimal()
								.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
											DataModel
													.getDefault()
													.getCaption(
															"GMA_DTL.QTY"),
											new Integer(0)));
				}
				// Rounds half up to QTY_DIGIT places. Example: QTY_DIGIT 2 turns 1.005 into 1.01;
				// QTY_DIGIT 0 turns 2.5 into 3.
				newValue
						.setBigDecimal(newValue.getBigDecimal().setScale(
								dataSet.getBigDecimal("QTY_DIGIT").intValue(),
								BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {

		/**
		 * Switches the product table between plain lines and the spread view. The data set the
		 * table currently shows is posted first.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException e1) {
				// When the post fails, the checkbox is flipped back so it matches the view, which
				// has not changed. The error is then dispatched or rethrown.
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, e1));
					return;
				} else {
					throw e1;
				}
			}
			// Spreading wraps detailDataSet in bxiTdKeysDataSet, points the table at it, and
			// records the pairing in detailTdDataSets. Unspreading reverses all three steps.
			if (spreadCheckBox.isSelected()) {
				bxiTdKeysDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(bxiTdKeysDataSet);
				detailTdDataSets.put(detailDataSet, bxiTdKeysDataSet);
			} else {
				bxiTdKeysDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			// Going to the current row of the newly shown set moves its cursor onto that row
			// before showDetailStatus updates the detail controls.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		/**
		 * Sets PROD_CODE on the underlying data set from a tabulated row's keys. While class or
		 * spec number is empty, PROD_CODE is nulled instead.
		 */
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			if ((row.getString("PROD_CLS_CODE").length() == 0)
					|| (row.getString("SPEC_NUM").length() == 0)) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSet = new VariantHolder();
				recordSet.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
				try {
					// The product is found by class code, color code, "#" plus spec number, and
					// edition. productRecord is set before PROD_CODE is written, so the PROD_CODE
					// validate uses it instead of searching again.
					if (!ProductHelper
							.getByNumber(new Object[] {
									row.getString("PROD_CLS_CODE"),
									row.getString("COLOR_CODE"),
									"#" + row.getString("SPEC_NUM"),
									row.getString("EDITION") }, false, null,
									recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					productRecord = ((RecordSet) recordSet.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Set in prepareData from PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA for "GMA", and passed to
	 * productInputPanel in prepared.
	 */
	private boolean productInputLocked;

	/**
	 * One instance is reused. showRowStatus reloads it from the current row's type each time, and
	 * the GMA_TYPE validate reloads it for the new type.
	 */
	private GmaTypeControl gmaTypeControl = new GmaTypeControl();

	private boolean bindOwnerOnLoad;

	/**
	 * Set from PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA and passed to productBxiInputPanel in
	 * prepared.
	 */
	private boolean bxiInputFrozen;

	/**
	 * When true, validateDetail binds the session owner into the eigen string of SAT-based
	 * assorted lines.
	 */
	private boolean bindOwnerOnSat = false;

	/**
	 * When true, validateDetail binds the session owner into the eigen string of free (no SAT)
	 * assorted lines.
	 */
	private boolean bindOwnerOnFree = false;

	/**
	 * When false, every assorted line must name a SAT; validateDetail enforces this.
	 */
	private boolean freeProductBxiEnabled = true;

	/**
	 * When true, prepared shows the bulk-spec columns and turns on bulk entry in
	 * productBxiInputPanel; the batch dialog also gets this setting.
	 */
	private boolean bulkBxiEnabled = true;

	/**
	 * Display mode for assorted lines, read in prepareData; null becomes "". In prepared, "N" or
	 * "B" (any case) shows SAT_NAME, and "N" hides the spread quantities unless free lines are
	 * enabled.
	 */
	private String bxiDisplayMode = "";

	private String productFormula;

	private String gmaNum = "";

	private String selectedGmaType;

	/**
	 * Stays -1 when DEFAULT_DAYS_IN_DOC_FILTER is missing or not a number, and initializeFilter
	 * then sets no default dates.
	 */
	private int dateRangeDays = -1;

	////////////////////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////////////////////

	private ConfirmAction confirmAction;

	private RedoAction redoAction;

	private CheckAction checkAction;

//+****************************** Column listeners ************************+//

	// Column listeners

	private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Resolves LOC_NUM for an assorted line the same way as the product-line listener,
		 * including reuse of a matching picker record and clearing of locationRecord; errors point
		 * at bxiTable.
		 */
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NAME");
			} else {
				if (GoodsMovingApplicationFrame.this.locationRecord == null
						|| !GoodsMovingApplicationFrame.this.locationRecord.getField("LOC_NUM").getString()
								.equals(newValue.getString())) {
					Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!location.get(
								GoodsMovingApplicationFrame.this.masterDataSet.getBigDecimal("WAREH_ID"),
								newValue.getString(), recordSetHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						GoodsMovingApplicationFrame.this.locationRecord =
								((RecordSet) recordSetHolder.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(),
								column, GoodsMovingApplicationFrame.this.bxiTable);
					}
				}
				dataSet.setBigDecimal("LOC_ID",
						GoodsMovingApplicationFrame.this.locationRecord.getField("LOC_ID").getNumber());
				dataSet.setString("LOC_NAME",
						GoodsMovingApplicationFrame.this.locationRecord.getField("LOC_NAME").getString());
				GoodsMovingApplicationFrame.this.locationRecord = null;
			}
		}
	}

	private class BxiDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Location picker for assorted lines, limited to the master row's warehouse.
		 */
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			if ((recordSet = LocationSelectDialog.select(GoodsMovingApplicationFrame.this,
					GoodsMovingApplicationFrame.this.masterDataSet.getBigDecimal("WAREH_ID"), null, false,
					false)) != null) {
				GoodsMovingApplicationFrame.this.locationRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
				return variant;
			}
			return null;
		}
	}

//+*********************** DataSet event listeners ************************+//

	// DataSet event listeners

	private class BxiDataSetNavigationListener implements NavigationListener {
		/**
		 * An assorted line with a positive box count gets its identifying columns made read-only
		 * and delete and clear disabled. Otherwise the columns become editable, and delete is
		 * re-enabled only when the new-line button is enabled, so a read-only document keeps
		 * delete off.
		 */
		@Override
		public void navigated(NavigationEvent e) {
			if (GoodsMovingApplicationFrame.this.bxiDataSet.getBigDecimal("BOX")
					.compareTo(BigDecimal.ZERO) > 0) {
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_ID").setEditable(false);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CODE").setEditable(false);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("COLOR_CODE").setEditable(false);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("LOC_NUM").setEditable(false);
				GoodsMovingApplicationFrame.this.bxiDeleteButton.setEnabled(false);
				GoodsMovingApplicationFrame.this.bxiClearButton.setEnabled(false);
			} else {
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_ID").setEditable(true);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CODE").setEditable(true);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("COLOR_CODE").setEditable(true);
				GoodsMovingApplicationFrame.this.bxiDataSet.getColumn("LOC_NUM").setEditable(true);
				if (GoodsMovingApplicationFrame.this.bxiNewButton.isEnabled()) {
					GoodsMovingApplicationFrame.this.bxiDeleteButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Reuses the product-line class-code validate, so both sets share the lookup, the prodRecord
	 * handoff and the clearing rules; it is skipped during box expansion.
	 */
	private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			if (GoodsMovingApplicationFrame.this.inBoxValidation) {
				return;
			} else {
				GoodsMovingApplicationFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
						.getColumnChangeListener().validate(dataSet, column, newValue);
			}
		}
	}

	/**
	 * Reuses the product-line class dialog, so the pick lands in the same prodRecord.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			return GoodsMovingApplicationFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	/**
	 * Reuses the product-line PROD_CODE validate, which itself skips lookups during box expansion.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			GoodsMovingApplicationFrame.this.detailDataSet.getColumn("PROD_CODE")
					.getColumnChangeListener().validate(dataSet, column, newValue);
		}
	}

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Rounds an assorted quantity half up to the class's QTY_DIGIT places. Unlike product
			// lines, there is no sign check here.
			if (!newValue.isNull()) {
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
			}
		}
	}

//+************************* Component listeners **************************+//

	// Component listeners

	private class BxiDeleteAction extends AbstractAction {
		/**
		 * Toolbar action that deletes the current row of the tabulated assorted set.
		 */
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			GoodsMovingApplicationFrame.this.bxiTdDataSet.deleteRow();
		}
	}

	private UncheckAction uncheckAction;

	private SuspendAction suspendAction;

	private ResumeAction resumeAction;

	private AbolishAction abolishAction;

	/**
	 * Before saving, an assorted document has its product lines rebuilt from the assorted lines.
	 * The relevant form is the target form for direction "I" and the source form otherwise. Always
	 * returns true, so the save continues.
	 */
	protected boolean beforeSave() {
		boolean assorted;
		if (masterDataSet.getString("MV_DIR").equals("I")) {
			assorted = StockForm.ASSORTED.equals(masterDataSet
					.getString("TO_STK_FORM"))
					| StockForm.ASSORTED_BOXED.equals(masterDataSet
							.getString("TO_STK_FORM"));
		} else {
			assorted = StockForm.ASSORTED.equals(masterDataSet
					.getString("FROM_STK_FORM"))
					| StockForm.ASSORTED_BOXED.equals(masterDataSet
							.getString("FROM_STK_FORM"));
		}

		if (assorted) {
			// Stays true unless the status test below finds an original row whose relevant form
			// was not assorted.
			boolean wasAssorted = true;

			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow oldRecord = new DataRow(masterDataSet);
				// The original column values are read into oldRecord, and wasAssorted is
				// computed from those saved values the same way assorted is computed above.
				masterDataSet.getOriginalRow(masterDataSet, oldRecord);

				if (oldRecord.getString("MV_DIR").equals("I")) {
					wasAssorted = StockForm.ASSORTED.equals(oldRecord
							.getString("TO_STK_FORM"))
							| StockForm.ASSORTED_BOXED.equals(oldRecord
									.getString("TO_STK_FORM"));
				} else {
					wasAssorted = StockForm.ASSORTED.equals(oldRecord
							.getString("FROM_STK_FORM"))
							| StockForm.ASSORTED_BOXED.equals(oldRecord
									.getString("FROM_STK_FORM"));
				}
			}

			// If the document was already assorted, detailDataSet is reset. If it has just become
			// assorted, the old product lines are deleted outright before the merge.
			if (wasAssorted) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}

			// Maps LINE_NUM to ROW_NUM for the merge helper.
			HashMap columnMap = new HashMap();

			columnMap.put("LINE_NUM", "ROW_NUM");

			// Merges the tabulated assorted lines into the product lines. The helper gets the
			// value columns QTY and BOX, the identifying columns (class, color, spec, location,
			// edition), the product-side columns PROD_ID, PROD_CODE, LOC_ID and QTY, and the
			// column map.
			DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet,
					new String[] { "QTY" }, new String[] { "BOX" },
					detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID",
							"SPEC_ID", "LOC_ID", "EDITION" }, new String[] {
							"PROD_ID", "PROD_CODE", "LOC_ID" },
					new String[] { "QTY" }, columnMap);
		}
		return true;
	}

	@Override
	protected void afterRefresh() {
		super.afterRefresh();
		// After a reload, the location panels get the current warehouse, so assistance input looks
		// up locations there. With no rows or no warehouse, the panels keep their previous
		// warehouse.
		if(!masterDataSet.isEmpty() && !masterDataSet.isNull("WAREH_ID")){
			BigDecimal wasehId=masterDataSet.getBigDecimal("WAREH_ID");
			detailLocPanel.setWarehouseId(wasehId);
			boxLocationPanel.setWarehouseId(wasehId);			
			boxLocPanel.setWarehouseId(wasehId);			
		}
	}

	@Override
	protected void showRowStatus() {
		// Refreshes the type control for the current row, so the three combos are enabled only
		// when the row is updatable and the type allows changing that value.
		this.gmaTypeControl.loadGmaType(this.masterDataSet
				.getString("GMA_TYPE"), this.gmaTypeDataSet);
		this.mvDirCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.gmaTypeControl.moveDirectionAlt);
		this.fromStkFormCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.gmaTypeControl.fromStockFormAlt);
		this.toStkFormCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.gmaTypeControl.toStockFormAlt);
		// isAssorted means the relevant form is ASSORTED or ASSORTED_BOXED; Assisted means
		// BULK_BOXED or ASSORTED_BOXED. Example: direction "O" with from ASSORTED_BOXED makes both
		// true; direction "I" with to BULK makes both false.
		boolean isAssorted;
		boolean 		Assisted;
		if (this.masterDataSet.getString("MV_DIR").equals("I")) {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
		} else {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
		}
		// If the assorted tab is showing but no longer applies, the view switches to the product
		// tab before that tab is disabled.
		if (!isAssorted
				&& this.detailPane.getSelectedComponent() == this.bxiTabPanel)
			this.detailPane.setSelectedComponent(this.detailPanel);
		// The assorted tab is enabled only for assorted forms, and the box tab only for boxed
		// forms.
		this.detailPane.setEnabledAt(this.detailPane
				.indexOfComponent(this.bxiTabPanel), isAssorted);
		this.detailPane.setEnabledAt(this.detailPane
				.indexOfComponent(this.boxCodePanel), Assisted);
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		VariantHolder msg = new VariantHolder();
		BigDecimal warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
		this.suspendedLabel.setVisible(suspended);
		this.cancelLabel.setVisible(cancelled);
		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		// Workflow actions are offered only when the frame has no unsaved changes; otherwise all
		// seven stay false.
		if (!this.isModified()) {
			// With several rows selected, each flag starts true and is ANDed over every selected
			// row, so an action is enabled only when every row qualifies. Cursor moves are hidden
			// with masterLoading and disabled events, and the finally block restores the row.
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean orgLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int orgRow = this.masterDataSet.getRow();
				try {
					int[] arr$ = this.listTable.getSelectedRows();
					confirmEnabled = redoEnabled = checkEnabled = uncheckEnabled = suspendEnabled = resumeEnabled = abolishEnabled = true;
					int len$ = arr$.length;
					for (int i$ = 0; i$ < len$; ++i$) {
						int row = arr$[i$];
						this.masterDataSet.goToRow(row);
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet
								.getString("CANCELLED"));
						warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
						// Rules per row, each also requiring the user's privilege for that row's
						// warehouse: confirm at PG; redo and check at CN; uncheck at CK; suspend
						// at anything but CL; resume when suspended; abolish at PG, CN or CK.
						// Apart from resume, each needs the row to be neither suspended nor
						// cancelled; resume needs it not cancelled.
						confirmEnabled = (confirmEnabled
								&& progress.equals("PG") && !suspended && !cancelled && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_CONFIRM",
										warehId, msg));
						redoEnabled = (redoEnabled && progress.equals("CN")
								&& !suspended && !cancelled && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_REDO",
										warehId, msg));
						checkEnabled = (checkEnabled && progress.equals("CN")
								&& !suspended && !cancelled && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_CHECK",
										warehId, msg));
						uncheckEnabled = (uncheckEnabled
								&& progress.equals("CK") && !suspended
								&& !cancelled && SysUserPaHelper.validate(null,
								"GOODS_MOVING_APPLICATION_UNCHECK", warehId,
								msg));
						suspendEnabled = (suspendEnabled
								&& (!suspended && !cancelled) && !progress
								.equals("CL") && SysUserPaHelper
								.validate(null,
										"GOODS_MOVING_APPLICATION_SUSPEND",
										warehId, msg));
						resumeEnabled = (resumeEnabled && suspended
								&& !cancelled && SysUserPaHelper.validate(null,
								"GOODS_MOVING_APPLICATION_RESUME", warehId, msg));
						abolishEnabled = (abolishEnabled
								&& (!suspended && !cancelled) && (progress
								.equals("PG") || progress.equals("CN") || progress
								.equals("CK")) && SysUserPaHelper.validate(
								null, "GOODS_MOVING_APPLICATION_ABOLISH",
								warehId, msg));
					}
				} finally {
					this.masterDataSet.goToRow(orgRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = orgLoading;
				}
			} else {
				// Same rules as the multi-row loop, applied to the current row only.
				confirmEnabled = (progress.equals("PG") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_CONFIRM",
								warehId, msg));
				redoEnabled = (progress.equals("CN") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_REDO",
								warehId, msg));
				checkEnabled = (progress.equals("CN") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_CHECK",
								warehId, msg));
				uncheckEnabled = (progress.equals("CK") && (!suspended && !cancelled) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_UNCHECK",
								warehId, msg));
				suspendEnabled = ((!suspended && !cancelled)
						&& !progress.equals("CL") && SysUserPaHelper.validate(
						null, "GOODS_MOVING_APPLICATION_SUSPEND", warehId, msg));
				resumeEnabled = (suspended && !cancelled && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_RESUME",
								warehId, msg));
				abolishEnabled = ((!suspended && !cancelled)
						&& (progress.equals("PG") || progress.equals("CN") || progress
						.equals("CK")) && SysUserPaHelper
						.validate(null, "GOODS_MOVING_APPLICATION_ABOLISH",
								warehId, msg));
			}
		}
		// Each action is first set to the opposite value. AbstractAction fires a property change
		// only when the value differs, so this pair always makes bound buttons and menu items
		// receive the final state.
		this.confirmAction.setEnabled(!confirmEnabled);
		this.confirmAction.setEnabled(confirmEnabled);
		this.redoAction.setEnabled(!redoEnabled);
		this.redoAction.setEnabled(redoEnabled);
		this.checkAction.setEnabled(!checkEnabled);
		this.checkAction.setEnabled(checkEnabled);
		this.uncheckAction.setEnabled(!uncheckEnabled);
		this.uncheckAction.setEnabled(uncheckEnabled);
		this.suspendAction.setEnabled(!suspendEnabled);
		this.suspendAction.setEnabled(suspendEnabled);
		this.resumeAction.setEnabled(!resumeEnabled);
		this.resumeAction.setEnabled(resumeEnabled);
		this.abolishAction.setEnabled(!abolishEnabled);
		this.abolishAction.setEnabled(abolishEnabled);
		// Makes LOC_NUM visible in whichever data set the product table currently shows, and in
		// the assorted and box sets when those forms apply.
		if (spreadCheckBox.isSelected()) {
			this.bxiTdKeysDataSet.getColumn("LOC_NUM").setVisible(1);
		} else {
			this.detailDataSet.getColumn("LOC_NUM").setVisible(1);
		}
		if (isAssorted) {
			this.bxiTdDataSet.getColumn("LOC_NUM").setVisible(1);
		}
		if (Assisted) {
			this.boxDataSet.getColumn("LOC_NUM").setVisible(1);
		}
	}

	/**
	 * Decides which detail set may be edited, then lets the base class apply it. Product lines are
	 * editable only for plain forms, assorted lines for unboxed assorted forms, and box lines for
	 * any boxed form. Example: ASSORTED_BOXED allows only box entry, and the boxes then fill the
	 * other two sets.
	 */
	@Override
	protected void showDetailStatus() {
		boolean isAssorted;
		boolean Assisted;
		if (this.masterDataSet.getString("MV_DIR").equals("I")) {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("TO_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("TO_STK_FORM")));
		} else {
			isAssorted = (StockForm.ASSORTED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
			Assisted = (StockForm.BULK_BOXED.equals(this.masterDataSet
					.getString("FROM_STK_FORM")) | StockForm.ASSORTED_BOXED
					.equals(this.masterDataSet.getString("FROM_STK_FORM")));
		}
		this.detailEditables.put(this.detailDataSet, !isAssorted && !Assisted);
		this.detailEditables.put(this.bxiTdDataSet, isAssorted && !Assisted);
		this.detailEditables.put(this.boxDataSet, Assisted);
		// The base class applies detailEditables, so they must be filled in before this call.
		super.showDetailStatus();
		// The direction and form combos are unlocked only while the warehouse field is editable
		// and either the stored total quantity is not positive or no target form is set. Once
		// quantities exist, the forms stay fixed.
		if (this.warehNumField.isEditable()
				&& (this.masterDataSet.getBigDecimal("TTL_QTY").compareTo(
						BigDecimal.ZERO) <= 0 || this.masterDataSet.getString(
						"TO_STK_FORM").length() <= 0)) {
			this.mvDirCombo.setEnabled(true);
			this.fromStkFormCombo.setEnabled(true);
			this.toStkFormCombo.setEnabled(true);
		} else {
			this.mvDirCombo.setEnabled(false);
			this.fromStkFormCombo.setEnabled(false);
			this.toStkFormCombo.setEnabled(false);
		}
	}

	protected void initializeFilter(DataSet filterData) {
		// Default filter dates are applied only for a positive day count. The end date is today,
		// and each date is set only if the filter has that column.
		if (this.dateRangeDays > 0) {
			Calendar cal = Calendar.getInstance();
			String column = "DOC_DATE#TO_DATE";
			if (filterData.hasColumn(column) != null)
				filterData.setDate(column, new Date(cal.getTimeInMillis()));
			String column2 = "DOC_DATE#FROM_DATE";
			if (filterData.hasColumn(column2) != null) {
				// With dateRangeDays = 7 this goes back 6 days,
				// so the window holds 7 days counting today.
				cal.add(Calendar.DATE, -(this.dateRangeDays - 1));
				filterData.setDate(column2, new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * Adds several products at once from a multi-select dialog. Each becomes a new line with
	 * quantity 1.
	 */
	protected void detailBatch() {
		RecordSet records;
		if ((records = ProductSelectDialog.select(this, null, true, false)) != null) {
			// An untouched new row (no PROD_ID yet) is cancelled rather than posted, so it does
			// not fail validation; any other pending edit is posted first.
			if (this.detailDataSet.isEditingNewRow()
					&& this.detailDataSet.isNull("PROD_ID")) {
				this.detailDataSet.cancel();
			} else
				this.detailDataSet.post();
			for (int i = 0; i < records.recordCount(); ++i) {
				// productRecord is set before PROD_CODE is written, so the PROD_CODE validate
				// fills the line from this record without a server lookup.
				this.productRecord = records.getRecord(i);
				this.detailDataSet.insertRow(false);
				this.detailDataSet.setString("PROD_CODE", this.productRecord
						.getField("PROD_CODE").getString());
				this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				this.detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder msg = new VariantHolder();
		// Registers the print of this document, by owning unit and GMA number, before a report
		// runs. A refusal becomes a RuntimeException carrying the server message.
		if (!DocPrintHelper.register("GMA", this.masterDataSet
				.getBigDecimal("UNIT_ID"),
				this.masterDataSet.getString("GMA_NUM"), msg))
			throw new RuntimeException((String) msg.value);
	}

	/**
	 * Picks the report's data source from the detailIndex report property, which counts from 1.
	 * Example: "2" returns detailDataSets.get(1). A value that is not a number throws
	 * NumberFormatException.
	 */
	protected Object buildReportDataSource(String reportNameSpec) {
		String indexText = ReportBuilder.getProperty("GMA", reportNameSpec,
				"detailIndex");
		int index = Integer.parseInt(indexText) - 1;
		return this.detailDataSets.get(index);
	}

	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// Required fields are checked in this order, and each error names the component to focus.
		// The stock forms are checked through their description columns, which the combos edit.
		if (row.getString("MV_DIR").length() == 0)
			throw new ColumnRequiredException(row.getColumn("MV_DIR"),
					this.mvDirCombo);
		if (row.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
					this.warehNameField);
		if (row.getString("FROM_STK_FORM_DESC").length() == 0)
			throw new ColumnRequiredException(row
					.getColumn("FROM_STK_FORM_DESC"), this.fromStkFormCombo);
		if (row.getString("TO_STK_FORM_DESC").length() == 0)
			throw new ColumnRequiredException(
					row.getColumn("TO_STK_FORM_DESC"), this.toStkFormCombo);
	}

	protected void validateDetail(DataSet detailDataSet, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		// Product lines need a product, a quantity and a location. A blank location is taken from
		// the assistance location panel and is an error only when that panel is empty too.
		if (detailDataSet == this.detailDataSet) {
			if (row.getString("PROD_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
						this.detailTable);
			}
			if (row.isNull("QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel)
					this.detailPane.setSelectedComponent(this.detailPanel);
				throw new ColumnRequiredException(row.getColumn("QTY"),
						this.detailTable);
			}
			if (row.getString("LOC_NUM").length() == 0) {
				this.locationRecord = this.detailLocPanel.getLocationData();
				if (this.locationRecord == null) {
					if (this.detailPane.getSelectedComponent() != this.detailPanel)
						this.detailPane.setSelectedComponent(this.detailPanel);
					throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
							this.bxiTable);
				}
				row.setString("LOC_NUM", this.locationRecord.getField(
						"LOC_NUM").getString());
			}
			// A new line always gets MAX_LINE_NUM + 1. Example: existing lines numbered up to 4
			// give 5. ROW_NUM is assigned the same way but only when it is empty.
			if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
				row
						.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
								"MAX_LINE_NUM").add(BigDecimal.ONE));
			if (row.isNull("ROW_NUM"))
				row.setBigDecimal("ROW_NUM", detailDataSet.getBigDecimal(
						"MAX_ROW_NUM").add(BigDecimal.ONE));
		} else if (detailDataSet == this.bxiTdDataSet) {
			// Assorted lines need class, color, location (blank falls back to the assorted
			// assistance panel) and a box count, plus a SAT when free lines are disabled.
			if (row.getString("PROD_CLS_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(
						row.getColumn("PROD_CLS_CODE"), this.bxiTable);
			}
			if (row.isNull("COLOR_ID")) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(row
						.getColumn("COLOR_CODE"), this.bxiTable);
			}
			if (row.getString("LOC_NUM").length() == 0) {
				this.locationRecord = this.boxLocationPanel.getLocationData();
				if (this.locationRecord == null) {
					if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
						this.detailPane.setSelectedComponent(this.bxiTabPanel);
					throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
							this.bxiTable);
				}
				row.setString("LOC_NUM", this.locationRecord.getField(
						"LOC_NUM").getString());
			}
			if (row.isNull("BOX")) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(row.getColumn("BOX"),
						this.bxiTable);
			}
			if (!this.freeProductBxiEnabled && row.isNull("SAT_ID"))
				throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
						this.bxiTable);
			// Free lines compute their eigen string from the QTY$ columns; SAT and bulk lines take
			// the stored string with any owner binding stripped. An empty result means no quantity
			// was entered and is reported on EGN_STR.
			String eigenStr = row.isNull("SAT_ID") ? SpecHelper
					.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
					: SpecHelper.stripEigenStringOwner(row
							.getString("EGN_STR"));
			if (eigenStr.length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiTabPanel)
					this.detailPane.setSelectedComponent(this.bxiTabPanel);
				throw new ColumnRequiredException(row.getColumn("EGN_STR"),
						this.bxiTable);
			}
			// UNIT_QTY is the total of one box, the sum over all spec columns.
			row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
			// Bulk-spec lines keep their "specId=1" string untouched. For the others, free lines
			// are first checked by checkFreeBxi, then owner binding is applied as the parameters
			// direct, and the result is written back to EGN_STR.
			if (row.isNull("BLK_SPEC_ID")) {
				if (row.isNull("SAT_ID")) {
					SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
					if (this.bindOwnerOnFree)
						eigenStr = SpecHelper.bindEigenStringOwner(eigenStr,
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"));
				} else if (this.bindOwnerOnSat)
					eigenStr = SpecHelper.bindEigenStringOwner(eigenStr,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"));
				row.setString("EGN_STR", eigenStr);
			}
			if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
				row
						.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
								"MAX_LINE_NUM").add(BigDecimal.ONE));
		} else if (detailDataSet == this.boxDataSet) {
			// Box lines need a box code, must not repeat another line's code, and need a location
			// (a blank one falls back to the box assistance panel).
			if (row.getString("BOX_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.boxCodePanel)
					this.detailPane.setSelectedComponent(this.boxCodePanel);
				throw new ColumnRequiredException(row.getColumn("BOX_CODE"),
						this.boxTable);
			}
			// A box code another line has is refused before its contents are added below.
			validateKey(detailDataSet, row, oldRow);
			if (row.getString("LOC_NUM").length() == 0) {
				this.locationRecord = this.boxLocPanel.getLocationData();
				if (this.locationRecord == null) {
					if (this.detailPane.getSelectedComponent() != this.boxCodePanel)
						this.detailPane.setSelectedComponent(this.boxCodePanel);
					throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
							this.boxTable);
				}
				row.setString("LOC_NUM", this.locationRecord.getField(
						"LOC_NUM").getString());
			}
			// inBoxValidation makes the column listeners accept the written values as they are;
			// the finally block resets it even when a write fails.
			this.inBoxValidation = true;
			try {
				// Every line written for the box gets the box row's location: the three
				// forwardLinks columns receive the values in the Object array.
				String[] forwardLinks = { "LOC_ID", "LOC_NUM", "LOC_NAME" };
				String[] bxiLinks = { "PROD_CLS_ID", "COLOR_ID", "EGN_STR",
						"LOC_ID" };
				String[] detailLinks = { "PROD_ID", "LOC_ID" };
				// A new box row adds its contents using the records the BOX_CODE validate fetched;
				// assorted lines are added only for boxes with BXI_ENABLED.
				if (oldRow == null) {
					if (BoolStr.getBoolean(row.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(this.boxRecord, false,
								this.bxiTdDataSet, "BOX", bxiLinks,
								forwardLinks, new Object[] {
										row.getBigDecimal("LOC_ID"),
										row.getString("LOC_NUM"),
										row.getString("LOC_NAME") }, null);
					BoxHelper.fillInDetail(this.boxDetailRecords, false,
							this.detailDataSet, "QTY", detailLinks,
							forwardLinks, new Object[] {
									row.getBigDecimal("LOC_ID"),
									row.getString("LOC_NUM"),
									row.getString("LOC_NAME") }, null);
				} else {
					// An edited box row first takes out the old box's contents by its old code,
					// the same call form BoxDataSetEditListener uses on delete, and then adds the
					// new box's contents.
					if (BoolStr.getBoolean(oldRow.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(oldRow.getString("BOX_CODE"), true,
								this.bxiTdDataSet, "BOX", bxiLinks,
								forwardLinks, new Object[] {
										row.getBigDecimal("LOC_ID"),
										row.getString("LOC_NUM"),
										row.getString("LOC_NAME") }, null);
					BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"), true,
							this.detailDataSet, "QTY", detailLinks,
							forwardLinks, new Object[] {
									row.getBigDecimal("LOC_ID"),
									row.getString("LOC_NUM"),
									row.getString("LOC_NAME") }, null);
					if (BoolStr.getBoolean(row.getString("BXI_ENABLED")))
						BoxHelper.fillInBxi(this.boxRecord, false,
								this.bxiTdDataSet, "BOX", bxiLinks,
								forwardLinks, new Object[] {
										row.getBigDecimal("LOC_ID"),
										row.getString("LOC_NUM"),
										row.getString("LOC_NAME") }, null);
					BoxHelper.fillInDetail(this.boxDetailRecords, false,
							this.detailDataSet, "QTY", detailLinks,
							forwardLinks, new Object[] {
									row.getBigDecimal("LOC_ID"),
									row.getString("LOC_NUM"),
									row.getString("LOC_NAME") }, null);
				}
			} finally {
				this.inBoxValidation = false;
			}
		}
	}

	private BxiNewAction bxiNewAction;

	private BxiBatchAction bxiBatchAction;

	private BxiDeleteAction bxiDeleteAction;

	private BxiClearAction bxiClearAction;

	private class MasterDataSetGmaTypeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * After the type changes, refreshes which combos and tabs are enabled.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			GoodsMovingApplicationFrame.this.showRowStatus();
		}
    
		/**
		 * Loads the new type's settings and writes its direction and both stock forms into the
		 * row. Writing FROM_STK_FORM runs that column's listener, which can delete detail lines.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
			GoodsMovingApplicationFrame.this.gmaTypeControl.loadGmaType(value.getString(), GoodsMovingApplicationFrame.this.gmaTypeDataSet);
			dataSet.setString("MV_DIR", GoodsMovingApplicationFrame.this.gmaTypeControl.moveDirection);
			dataSet.setString("FROM_STK_FORM", GoodsMovingApplicationFrame.this.gmaTypeControl.fromStockForm);
			dataSet.setString("TO_STK_FORM", GoodsMovingApplicationFrame.this.gmaTypeControl.toStockForm);
		}
	}

	private class MasterDataSetMvDirColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * A direction change flips which form decides the tabs, so the status is refreshed.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			GoodsMovingApplicationFrame.this.showRowStatus();
		}
	}

	private class MasterDataSetToStkFormColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Applies the same pairing rules as the source-form listener to a newly chosen target
		 * form. Correcting TO_STK_FORM inside its own listener runs the listener again, and the
		 * second pass finds an allowed value. Example: from BULK, choosing ASSORTED is reset to
		 * BULK.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (StockForm.BULK.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(value.getString()))
					GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.BULK);
			} else if (StockForm.ASSORTED.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(value.getString()))
					GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.ASSORTED);
			} else if (StockForm.BULK_BOXED.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
				if (!StockForm.BULK.equals(value.getString()))
					GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.BULK_BOXED);
			} else if (StockForm.ASSORTED_BOXED.equals(GoodsMovingApplicationFrame.this.masterDataSet.getString("FROM_STK_FORM"))) {
				if (StockForm.BULK_BOXED.equals(value.getString()))
					GoodsMovingApplicationFrame.this.masterDataSet.setString("TO_STK_FORM", StockForm.ASSORTED_BOXED); 
			} 
			GoodsMovingApplicationFrame.this.showRowStatus();
		}
	}

	private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Validates a typed warehouse number, checks that the warehouse uses locations, then fills
		 * the ID and name and gives the warehouse to the location panels.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			DataAwareException dataAwareException;
			// An empty number clears the warehouse ID and name and skips every check.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				return;
			} 
			VariantHolder records = new VariantHolder();
			records.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();
			// The unit is looked up unless the picker's record matches the typed number. The typed
			// text is then replaced by the canonical UNIT_NUM.
			if (GoodsMovingApplicationFrame.this.currentRecord == null || 
				!GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
				try {
					if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(), "WH", true, GoodsMovingApplicationFrame.this, records, message))
						throw new Exception((String)message.value); 
					GoodsMovingApplicationFrame.this.currentRecord = ((RecordSet)records.value).getRecord(0);
					value.setString(GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NUM").getString());
				} catch (Exception exception) {
					dataAwareException = new DataAwareException(1004, exception.getMessage(), column, GoodsMovingApplicationFrame.this.warehNumField);
					throw dataAwareException;
				} 
			} 
			// The warehouse record is read with the same holders; its LOC_ADOPTED flag decides
			// whether the unit is accepted.
			Warehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Warehouse.class);
			try {
				if (!warehouse.get(GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_ID").getNumber(), records, message))
					throw new Exception((String)message.value); 
				// the warehouse must have locations enabled
				if (!BoolStr.getBoolean(((RecordSet)records.value).getRecord(0).getField("LOC_ADOPTED").getString()))
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), DataModel.getDefault().getCaption("WAREH"), value.getString(), DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED"))); 
			} catch (Exception exception) {
				dataAwareException = new DataAwareException(1004, exception.getMessage(), column, GoodsMovingApplicationFrame.this.warehNumField);
				throw dataAwareException;
			} 
			BigDecimal warehId = GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_ID").getNumber();
			dataSet.setBigDecimal("WAREH_ID", warehId);
			dataSet.setString("WAREH_NAME", GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NAME").getString());
			// The location panels are told the new warehouse at once, so assistance input looks up
			// locations there.
			GoodsMovingApplicationFrame.this.locationInputPanelDetail.setWarehouseId(warehId);
			GoodsMovingApplicationFrame.this.locationInputPanelBox.setWarehouseId(warehId);
			GoodsMovingApplicationFrame.this.boxLocationPanel.setWarehouseId(warehId);
			GoodsMovingApplicationFrame.this.currentRecord = null;
		} }

	private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Warehouse picker for the row's owning unit. The privilege checked is the add privilege
		 * for a new row and the modify privilege for an existing one.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(GoodsMovingApplicationFrame.this, dataSet
					.getBigDecimal("UNIT_ID"), "WH", null, false, true, dataSet
					.isEditingNewRow() ? "GOODS_MOVING_APPLICATION_ADD" : "GOODS_MOVING_APPLICATION_MODIFY");
			if (recordSet != null) {
				GoodsMovingApplicationFrame.this.currentRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(GoodsMovingApplicationFrame.this.currentRecord.getField("UNIT_NUM").getString());
				return variant;
			} 
			return null;
		}
	}

	private BoxClearAction boxClearAction;

	private BoxDeleteAction boxDeleteAction;

	private BoxNewAction boxNewAction;

	protected Object prepareData() throws Exception {

		// Declares the remote entity type and the master key (owning unit plus GMA number) the
		// base class uses to load and save.
		entityClass = GoodsMovingApplication.class;

		keyColumns = new String[] { "UNIT_ID", "GMA_NUM" };

		// Detail keys: product lines are unique per product and location, assorted lines per
		// class, color, edition, eigen string and location, and box lines per box code.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE",
				"LOC_ID" });

		detailKeyColumns.put(bxiTdDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR", "LOC_ID" });

		detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });

		// A missing or non-numeric parameter is ignored, and dateRangeDays keeps -1.
		try {
			dateRangeDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {

		}


		// Slot order is fixed: prepared reads the same indexes. 0 boolean codes, 1 progress codes,
		// 2 stock forms, 3 directions, 4 colors, 5 specs, 6 spec values, 7 spec captions, 8
		// default spec number, 9 editions, 10 GMA types (filled below), 11 SATs.
		Object[] result = {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("GMA_PROG"),
				SysCodeHelper.getRecordSet("STK_FORM"),
				SysCodeHelper.getRecordSet("MV_DIR"),
				ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),
				SpecHelper.getSpecValues(),
				SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION"),
				null,
				SatHelper.getRecordSet() };

		VariantHolder dataHolder = new VariantHolder();

		VariantHolder errorCode = new VariantHolder();

		dataHolder.value = new TransientRecordSet();

		// A failure to list GMA types aborts preparation with the server message.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(GmaType.class).list(null, dataHolder, errorCode)) {
			throw new RemoteException((String) errorCode.value);
		}

		result[10] = dataHolder.value;

		// Each parameter is a patterned code table read with the key "GMA", so settings can differ
		// per document type.
		ignoreBoxCheckFlag = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "GMA" }, null));

		productInputLocked = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[] { "GMA" }, null));

		bxiInputFrozen = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper
						.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "GMA" }, null));

		PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper
				.getValue("DOC_BXI_UNIT_BINDING"));

		// DOC_BXI_UNIT_BINDING is read twice: key "GMA","F" gives the SAT-line binding, key
		// "GMA","V" the free-line binding.
		bindOwnerOnSat = BoolStr.getBoolean(table.get(new String[] { "GMA",
				"F" }, null));

		bindOwnerOnFree = BoolStr.getBoolean(table.get(new String[] { "GMA",
				"V" }, null));

		freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "GMA" }, null));

		bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "GMA" }, null));

		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] { "GMA" }, null);

		if (bxiDisplayMode == null) {
			bxiDisplayMode = "";
		}

		// Whether the document-number field is editable comes from DOC_NUMBER_EDITABLE and is
		// handed to the base class through masterComponents.
		masterComponents.put(docNumberField, Boolean
				.valueOf(BoolStr.getBoolean(new PatternedCodeTable(
						SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[] { "GMA" }, null))));

		productFormula = DocProductClassColumnsExtender.getFormula("GMA");

		return result;
	}

	/**
	 * Loads the fetched tables into the lookup data sets, then configures both tabulated views and
	 * the assorted columns from the parameters read in prepareData.
	 */
	protected void prepared(Object result) {
		Object[] resultSet = (Object[]) result;

		DataSetHelper.loadFromRecordSet(booleanDataSet,
				(RecordSet) resultSet[0]);

		DataSetHelper.loadFromRecordSet(progressCodeDataSet,
				(RecordSet) resultSet[1]);

		DataSetHelper.loadFromRecordSet(stkFormCodeDataSet,
				(RecordSet) resultSet[2]);

		DataSetHelper
				.loadFromRecordSet(moveDirDataSet, (RecordSet) resultSet[3]);

		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) resultSet[4]);

		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) resultSet[5]);

		DataSetHelper
				.loadFromRecordSet(gmaTypeDataSet, (RecordSet) resultSet[10]);

		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) resultSet[11]);

		StringBuffer inExpr = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

		String outExpr = null;

		// extend gets inExpr as a StringBuffer, and the buffer's content after the call is what
		// the key-column specs below use.
		DocProductClassColumnsExtender.extend(productFormula, detailDataSet,
				inExpr, outExpr);

		// Both tables group header columns by SPEC_GRP_ID, so the spec captions shown follow each
		// line's spec group.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());

		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());

		bxiTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());

		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());

		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Keys for spreading product lines: class, color, location, spec number and edition; QTY
		// is the only value column, expanded by SPEC_NUM.
		bxiTdKeysDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + inExpr.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"LOC_NUM:#*=LOC_ID;LOC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

		bxiTdKeysDataSet.setValueColumns(new String[] { "QTY=#S" });

		bxiTdKeysDataSet.setEnabledValueColumns(new String[] { "QTY" });

		bxiTdKeysDataSet.setExpandedKeyValues((ArrayList) resultSet[6]);

		bxiTdKeysDataSet.setExpandedKeyCaptions((HashMap) resultSet[7]);

		bxiTdKeysDataSet.setExpandedKeyName("SPEC_NUM");

		bxiTdKeysDataSet.setDefaultExpandedKeyValue((Variant) resultSet[8]);

		bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

		inExpr = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");

		outExpr = null;

		DocProductClassColumnsExtender.extend(productFormula, bxiDataSet,
				inExpr, outExpr);

		// Bulk-spec columns are shown only when bulk lines are enabled.
		if (bulkBxiEnabled) {
			bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);

			bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);

			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		boolean satVisible = bxiDisplayMode.equalsIgnoreCase("N")
				|| bxiDisplayMode.equalsIgnoreCase("B");
		if (satVisible) {
			bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// Spread quantities are hidden only when free lines are disabled and the display mode is
		// "N"; the value-column spec then drops "#" and is "QTY=S".
		boolean bxiDetailVisible = freeProductBxiEnabled || !bxiDisplayMode.equalsIgnoreCase("N");
		productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
		// Keys of the assorted view. EGN_STR is a key, so two lines with the same class, color,
		// edition and location but different quantity patterns stay separate.
		bxiTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + inExpr.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"LOC_NUM:#*=LOC_ID;LOC_NAME",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM" });

		bxiTdDataSet.setValueColumns(new String[] {
				"QTY=" + (bxiDetailVisible ? "#" : "") + "S" });

		bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });

		bxiTdDataSet.setExpandedKeyValues((ArrayList) resultSet[6]);

		bxiTdDataSet.setExpandedKeyCaptions((HashMap) resultSet[7]);

		bxiTdDataSet.setExpandedKeyName("SPEC_NUM");

		bxiTdDataSet.setDefaultExpandedKeyValue((Variant) resultSet[8]);

		// Wrap the existing calc listener and additionally compute BOX_QTY = BOX * QTY$SUM
		try {
			final CalcFieldsListener calcListener = bxiTdDataSet
					.getCalcFieldsListener();

			if (calcListener != null) {
				bxiTdDataSet.removeCalcFieldsListener(calcListener);
			}

			// The replacement listener first runs the original one, so its computed columns,
			// including QTY$SUM, are ready before BOX_QTY is derived. Example: BOX 3 and QTY$SUM
			// 12 give BOX_QTY 36; a null BOX gives null.
			bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow readRow, DataRow dataRow,
						boolean isRefresh) {
					if (calcListener != null) {
						calcListener.calcFields(readRow, dataRow, isRefresh);
					}

					if (readRow.isNull("BOX")) {
						dataRow.setAssignedNull("BOX_QTY");
					} else {
						dataRow.setBigDecimal("BOX_QTY", readRow
								.getBigDecimal("BOX").multiply(
										dataRow.getBigDecimal("QTY$SUM")));
					}
				}
			});
		} catch (Exception ex2) {
		}

		// The footer labels show the aggregate columns BOX_SUM and BOX_QTY_SUM of the tabulated
		// set.
		boxSumLabel.setColumnName("BOX_SUM");

		boxQtySumLabel.setColumnName("BOX_QTY_SUM");

		bxiDataSet.getColumn("QTY").setReadOnly(false);

		DataSetHelper.loadFromRecordSet(editionCodeDataSet,
				(RecordSet) resultSet[9]);

		hiddenLabelTwo.setVisible(false);

		cancelLabel.setVisible(false);

		// doClick sends the spread checkbox through its action listener, so the default spread
		// view is set up exactly as a user click would set it up.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}

		// The input panels are told whether to freeze after a wrong formula, from the parameters
		// read in prepareData.
		productInputPanel.setFreezeAtWrong(productInputLocked);

		productBxiInputPanel.setFreezeAtWrong(bxiInputFrozen);
	}

	@Override
	protected void linkDetailDataSets() {
		// After the base links, the assorted and box sets are registered with their toolbar
		// actions and line-count labels. Only the assorted set gets a batch action.
		super.linkDetailDataSets();

		detailDataSets.add(bxiTdDataSet);

		detailNewActions.put(bxiTdDataSet, bxiNewAction);

		detailBatchActions.put(bxiTdDataSet, bxiBatchAction);

		detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);

		detailClearActions.put(bxiTdDataSet, bxiClearAction);

		detailRowCountLabels.put(bxiTdDataSet, bxiLineCountLabel);

		detailDataSets.add(boxDataSet);

		detailNewActions.put(boxDataSet, boxNewAction);

		detailDeleteActions.put(boxDataSet, boxDeleteAction);

		detailClearActions.put(boxDataSet, boxClearAction);

		detailRowCountLabels.put(boxDataSet, boxLineCountLabel);
	}

	/**
	 * Rows may be deleted only at progress PG or CN and only when not suspended.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));

		if (progress.equals("PG") || progress.equals("CN")) {
			if (!suspended) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");

		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));

		// Rows may be edited only at progress PG and only when not suspended.
		return progress.equals("PG") && !suspended;
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder errorCode = new VariantHolder();

		// Frame-wide privileges are checked with Global.UNKNOWN_ID in place of a warehouse ID;
		// showRowStatus checks per-warehouse privileges for the workflow actions.
		canView = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_VIEW", Global.UNKNOWN_ID, errorCode);

		canInsert = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_ADD", Global.UNKNOWN_ID, errorCode);

		canModify = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_MODIFY", Global.UNKNOWN_ID, errorCode);

		canDelete = SysUserPaHelper.validate(null,
				"GOODS_MOVING_APPLICATION_DELETE", Global.UNKNOWN_ID, errorCode);
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With nothing loaded and no new row being edited, all seven workflow actions are
		// disabled.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);

			redoAction.setEnabled(false);

			checkAction.setEnabled(false);

			uncheckAction.setEnabled(false);

			suspendAction.setEnabled(false);

			resumeAction.setEnabled(false);

			abolishAction.setEnabled(false);
		}
	}

	private class BoxAssisInputCheckItemListener implements ItemListener {
		/**
		 * Shows or hides the box assistance panel to match its checkbox.
		 */
		public void itemStateChanged(ItemEvent itemEvent) {
			boxAssisInputPanel.setVisible(boxAssisCheckBox.isSelected());
		}
	}

	private class BoxClearAction extends AbstractAction {

		/**
		 * Toolbar action that removes every box line; the icon is loaded only outside design time.
		 */
		BoxClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!java.beans.Beans.isDesignTime()) {

				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										("com/jalratro/workbench/resources"
												+ "/buttons/clearDetail.png"))));

			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
			boxDataSet.cancel();
			// Always deletes the first row until none remain, so each delete triggers
			// BoxDataSetEditListener and the box's contents are taken out of the other sets.
			while (boxDataSet.getRowCount() > 0) {
				boxDataSet.first();
				boxDataSet.deleteRow();
			}
		}
	}

	private class BoxDataSetBoxCodeColumnChangeListener
			extends ColumnChangeAdapter {

		/**
		 * Resolves a box code into the box's header fields and keeps its contents for
		 * validateDetail. For direction "O" it also fills the location where the box lies.
		 */
		public void validate(DataSet dataSet, Column column, final Variant value)
				throws Exception {
			// An empty code clears the header fields. The location is cleared only for direction
			// "O", because only there was it filled from the box.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("EGN_STR");
				if (masterDataSet.getString("MV_DIR").equals("O")) {
					dataSet.setAssignedNull("LOC_ID");
					dataSet.setAssignedNull("LOC_NUM");
					dataSet.setAssignedNull("LOC_NAME");
				}
			} else {
				try {

					Box proxy = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Box.class);

					VariantHolder rs = new VariantHolder();

					// Three slots: box header, box lines, and one left empty
					rs.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), null };

					VariantHolder msg = new VariantHolder();

					// A box the server does not return aborts the edit with the server message.
					if (!proxy.get(value.getString(), rs, msg)) {
						throw new RemoteException((String) msg.value);
					}

					// The header goes to boxRecord and the lines to boxDetailRecords;
					// validateDetail uses both when the row is posted.
					boxRecord = ((RecordSet[]) rs.value)[0].getRecord(0);
					boxDetailRecords = ((RecordSet[]) rs.value)[1];

					// For outgoing moves, the box's location in the master warehouse comes from
					// boxed stock and overwrites the row's location.
					if (masterDataSet.getString("MV_DIR").equals("O")) {
						BoxedStock proxy_loc = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(BoxedStock.class);

						rs.value = new TransientRecordSet();

						if (!proxy_loc.getLocation(masterDataSet
								.getBigDecimal("WAREH_ID"), value.getString(),
								rs, msg)) {
							throw new Exception((String) msg.value);
						}
						dataSet.setBigDecimal("LOC_ID",
								((RecordSet) rs.value).getRecord(0).getField(
										"LOC_ID").getNumber());
						dataSet.setString("LOC_NUM", ((RecordSet) rs.value)
								.getRecord(0).getField("LOC_NUM").getString());
						dataSet.setString("LOC_NAME", ((RecordSet) rs.value)
								.getRecord(0).getField("LOC_NAME").getString());
					}

					dataSet.setString("BXI_ENABLED", boxRecord.getField(
							"BXI_ENABLED").getString());
					dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setBigDecimal("COLOR_ID", boxRecord.getField(
							"COLOR_ID").getNumber());
					// SAT_ID is copied only when the box has one; otherwise the row's SAT_ID is
					// left unchanged.
					if (!boxRecord.getField("SAT_ID").isNull()) {
						dataSet.setBigDecimal("SAT_ID", boxRecord.getField(
								"SAT_ID").getNumber());
					}
					dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR")
							.getString());

				} finally {
					// boxRecord is kept only for boxes with assorted lines enabled, the only case
					// where validateDetail reads it; the finally block also runs when a lookup
					// fails.
					if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
						boxRecord = null;
					}
				}
			}
		}
	}

	private class BoxDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
		// A box count may only be 1 or -1; any other value is reset to 1.
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Example: 1 and -1 are kept; null, 0, 2 or -3 become 1.
			BigDecimal newBox = newValue.isNull() ? null : newValue.getBigDecimal();
			if (newBox != null && (newBox.compareTo(BigDecimal.ONE) == 0
					|| newBox.compareTo(BigDecimal.ONE.negate()) == 0))
				return;

			newValue.setBigDecimal(BigDecimal.ONE);
		}
	}

	private class BoxDataSetEditListener extends EditAdapter {

		/**
		 * Before a box line is deleted, removes that box's contents from the assorted and product
		 * lines, using the row's box code and location.
		 */
		public void deleting(DataSet dataSet) throws Exception {
			// A new row has added nothing yet; a stored row being edited (refused as another
			// line's) first drops the edit, so the box it was filled in with is taken out.
			if (dataSet.isEditingNewRow())
				return;
			if (dataSet.isEditing())
				dataSet.cancel();
			String[] lc = { "LOC_ID", "LOC_NUM", "LOC_NAME" };
			Object[] lv = {
					dataSet.getBigDecimal("LOC_ID"),
					dataSet.getString("LOC_NUM"),
					dataSet.getString("LOC_NAME") };
			// Assorted lines are touched only for boxes with BXI_ENABLED, matching how
			// validateDetail added them.
			if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
				BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
						bxiTdDataSet, "BOX", new String[] { "PROD_CLS_ID",
								"COLOR_ID", "EGN_STR", "LOC_ID" }, lc, lv,
						null);
			}
			BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
					detailDataSet, "QTY", new String[] { "PROD_ID", "LOC_ID" },
					lc, lv, null);
		}

	}

	private class BoxDataSetLocNumColumnChangeListener
			extends ColumnChangeAdapter {

		/**
		 * Resolves a box line's location within the master warehouse, the same way as the other
		 * LOC_NUM listeners; errors point at boxTable.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
				dataSet.setAssignedNull("LOC_NAME");
			} else {
				if ((locationRecord == null)
						|| !locationRecord.getField("LOC_NUM").getString()
								.equals(value.getString())) {
					Location proxy = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);

					VariantHolder rs = new VariantHolder();

					rs.value = new TransientRecordSet();

					VariantHolder msg = new VariantHolder();

					try {
						if (!proxy.get(masterDataSet.getBigDecimal("WAREH_ID"),
								value.getString(), rs, msg)) {
							throw new Exception((String) msg.value);
						}

						locationRecord = ((RecordSet) rs.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, boxTable);
					}
				}

				dataSet.setBigDecimal("LOC_ID", locationRecord.getField(
						"LOC_ID").getNumber());
				dataSet.setString("LOC_NAME", locationRecord.getField(
						"LOC_NAME").getString());

				locationRecord = null;
			}

		}

	}

	private class BoxDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Box-line location picker for the master warehouse; the pick is parked in locationRecord.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = LocationSelectDialog.select(
					GoodsMovingApplicationFrame.this, masterDataSet
							.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
				locationRecord = rs.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(rs.getRecord(0).getField("LOC_NUM")
						.getString());

				return variant;
			}

			return null;
		}
	}

	private class BoxDataSetNavigationListener implements NavigationListener {

		/**
		 * On each move, refreshes which detail sets are editable and keeps BOX_CODE editable. The
		 * delete button follows the new-line button, and the two apply/cancel fields are the same
		 * buttons as new and delete.
		 */
		public void navigated(NavigationEvent e) {
			showDetailStatus();
			boxDataSet.getColumn("BOX_CODE").setEditable(true);
			if (boxApplyButton.isEnabled()) {
				boxCancelButton.setEnabled(true);
			}

		}
	}

	/**
	 * Toolbar action that deletes the current box line; BoxDataSetEditListener takes its contents
	 * out first.
	 */
	private class BoxDeleteAction extends AbstractAction {

		BoxDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench"
										+ "/resources/buttons/"
										+ "deleteDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			boxDataSet.deleteRow();
		}
	}

	private class BoxNewAction extends AbstractAction {

		BoxNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!java.beans.Beans.isDesignTime()) {

				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench"
										+ "/resources/buttons/"
										+ "addDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Adds an empty box line. Failures go to the DataSetException listeners with boxTable as
		 * source, or are rethrown when there are none.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				boxDataSet.insertRow(false);
			} catch (DataSetException dse) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(
									boxDataSet, boxTable, dse));

					return;
				}

				throw dse;
			}
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {
		/**
		 * Shows or hides the assorted assistance panel to match its checkbox.
		 */
		public void itemStateChanged(ItemEvent itemEvent) {
			bxiAssisInputPanel.setVisible(bxiAssisCheckBox.isSelected());
		}
	}

	private class BxiBatchAction extends AbstractAction {

		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!java.beans.Beans.isDesignTime()) {
				this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(
						getClass().getClassLoader().getResource(
								"com/jalratro/workbench"
										+ "/resources/buttons/"
										+ "batchDetail.png")));
			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("NEW_LINES"));
		}

		/**
		 * Adds several assorted lines from the product-and-pattern dialog. The dialog is told
		 * whether bulk specs are allowed, and each chosen entry becomes one line with one box.
		 */
		public void actionPerformed(ActionEvent e) {
			HashMap settings = new HashMap();

			settings.put("BULK_BXI_ENABLED", bulkBxiEnabled);

			RecordSet rs;

			if ((rs = ProductBxiSelectDialog.select(
					GoodsMovingApplicationFrame.this, null, settings, true,
					false)) != null) {
				// An untouched new row (no class yet) is cancelled; any other pending edit is
				// posted. The cursor then moves to the last row before the new lines are added.
				if (bxiTdDataSet.isEditingNewRow()
						&& bxiTdDataSet.isNull("PROD_CLS_ID")) {
					bxiTdDataSet.cancel();
				} else {
					bxiTdDataSet.post();
				}
				bxiTdDataSet.last();

				for (int i = 0; i < rs.recordCount(); i++) {
					prodRecord = rs.getRecord(i);

					// The values are read into locals before insertRow.
					String prodClsCode = prodRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = prodRecord.getField("COLOR_ID")
							.getNumber();
					String edition = prodRecord.getField("EDITION").getString();
					String egnStr = prodRecord.getField("EGN_STR").getString();
					String satNum = prodRecord.getField("SAT_NUM").getString();
					String blkSpecNum = prodRecord.getField("BLK_SPEC_NUM")
							.getString();

					bxiTdDataSet.insertRow(false);
					// prodRecord is set right before PROD_CLS_CODE is written, so the class
					// validate fills the line from the record without a lookup.
					prodRecord = rs.getRecord(i);
					bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiTdDataSet.setString("EDITION", edition);
					bxiTdDataSet.setString("EGN_STR", egnStr);
					// Pattern source, in priority order: a SAT number (its listener fills the
					// quantities), else a bulk spec number, else the plain eigen string written
					// straight into the QTY$ columns.
					if (satNum.length() > 0) {
						bxiTdDataSet.setString("SAT_NUM", satNum);
					} else if(blkSpecNum.length() > 0){
						bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(egnStr, bxiTdDataSet,
								"QTY", true);
					}
					bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiTdDataSet.post();
				}
			}
		}
	}

	private class BxiClearAction extends AbstractAction {

		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!java.beans.Beans.isDesignTime()) {

				this.putValue(
						AbstractAction.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										("com/jalratro/workbench/resources"
												+ "/buttons/clearDetail.png"))));

			}

			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Deletes all rows of the tabulated assorted set in one call.
		 */
		public void actionPerformed(ActionEvent e) {
			bxiTdDataSet.deleteAllRows();
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Lists the specs of the row's product class. The chosen record is parked in specRecord,
		 * so the BLK_SPEC_NUM branch skips its product lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = SpecInProductSelectDialog.select(
					GoodsMovingApplicationFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false)) != null) {
				specRecord = rs.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(rs.getRecord(0).getField("SPEC_NUM")
						.getString());

				return variant;
			}

			return null;
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Reuses the product-line color picker, so assorted lines see the same class-filtered
		 * colors and the same colorRecord handoff.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener
			extends ColumnChangeAdapter {

		/**
		 * Reuses the product-line COLOR_ID validate, including its class fill-in and edition
		 * rules.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, value);
		}
	}

	private class BxiDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Reuses the product-line edition picker.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("EDITION")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	/**
	 * Builds the column sets of the master, product, assorted and box data sets from data-model
	 * columns and opens them, then lays out the master fields, the detail tabs, the toolbars and
	 * the workflow menu. The actions used here must already exist, which the constructor ensures.
	 */
	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		moveDirDataSet = new StorageDataSet();
		progressCodeDataSet = new StorageDataSet();
		stkFormCodeDataSet = new StorageDataSet();
		editionCodeDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		gmaTypeDataSet = new StorageDataSet();
		// Master ID and code columns are hidden; the visible description columns are tied to them
		// through pick lists.
		Column column = new Column();
		column.setModel("GMA.UNIT_ID");
		column.setVisible(0);
		Column column1 = new Column();
		column1.setModel("SYS_UNIT.UNIT_CODE");
		column1.setVisible(0);
		Column column2 = new Column();
		column2.setModel("SYS_UNIT.UNIT_NAME");
		column2.setVisible(0);
		Column column3 = new Column();
		column3.setModel("GMA.GMA_NUM");
		Column column4 = new Column();
		column4.setModel("GMA.DOC_DATE");
		Column column5 = new Column();
		column5.setModel("GMA.GMA_TYPE");
		column5.addColumnChangeListener(new MasterDataSetGmaTypeColumnChangeListener());
		column5.setVisible(0);
		Column column6 = new Column();
		// The type pick list shows DESCRIPTION from gmaTypeDataSet, and a selection writes
		// GMA_TYPE, whose listener applies the type's defaults.
		column6.setPickList(new PickListDescriptor(gmaTypeDataSet, new String[]{"GMA_TYPE"}, new String[]{"DESCRIPTION"},
				new String[]{"GMA_TYPE"}, "DESCRIPTION", true));
		column6.setModel("GMA_TYPE.GMA_TYPE_DESC");
		Column column7 = new Column();
		column7.setModel("GMA.WAREH_ID");
		column7.setVisible(0);
		Column column8 = new Column();
		column8.setModel("WAREH.WAREH_NUM");
		column8.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		column8.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		Column column9 = new Column();
		column9.setModel("WAREH.WAREH_NAME");
		Column column10 = new Column();
		column10.setModel("GMA.MV_DIR");
		column10.addColumnChangeListener(new MasterDataSetMvDirColumnChangeListener());
		column10.setVisible(0);
		Column column11 = new Column();
		column11.setModel("SYS_CODE_DESC.MV_DIR_DESC");
		column11.setPickList(new PickListDescriptor(moveDirDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"MV_DIR"}, "DESCRIPTION", true));
		Column column12 = new Column();
		column12.setModel("GMA.FROM_STK_FORM");
		column12.addColumnChangeListener(new MasterDataSetFromStkFormColumnChangeListener());
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setModel("SYS_CODE_DESC.FROM_STK_FORM_DESC");
		column13.setPickList(new PickListDescriptor(stkFormCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"FROM_STK_FORM"}, "DESCRIPTION", true));
		Column column14 = new Column();
		column14.setModel("GMA.TO_STK_FORM");
		column14.addColumnChangeListener(new MasterDataSetToStkFormColumnChangeListener());
		column14.setVisible(0);
		Column column15 = new Column();
		column15.setModel("SYS_CODE_DESC.TO_STK_FORM_DESC");
		column15.setPickList(new PickListDescriptor(stkFormCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"TO_STK_FORM"}, "DESCRIPTION", true));
		Column column16 = new Column();
		column16.setModel("GMA.TTL_QTY");
		column16.setVisible(0);
		Column column17 = new Column();
		column17.setModel("GMA.TTL_BOX");
		column17.setVisible(0);
		Column column18 = new Column();
		column18.setModel("GMA.OPR_ID");
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setModel("OPR.OPR_NUM");
		Column column20 = new Column();
		column20.setModel("OPR.OPR_NAME");
		Column column21 = new Column();
		column21.setModel("GMA.OP_TIME");
		column21.setVisible(1);
		Column column22 = new Column();
		column22.setModel("GMA.CHKR_ID");
		column22.setVisible(0);
		Column column23 = new Column();
		column23.setModel("CHKR.CHKR_NUM");
		Column column24 = new Column();
		column24.setModel("CHKR.CHKR_NAME");
		Column column25 = new Column();
		column25.setModel("GMA.CHK_TIME");
		column25.setVisible(1);
		Column column26 = new Column();
		column26.setModel("GMA.EFFECTIVE");
		column26.setVisible(0);
		Column column27 = new Column();
		column27.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		column27.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
		Column column28 = new Column();
		column28.setModel("GMA.PROGRESS");
		column28.setVisible(0);
		Column column29 = new Column();
		column29.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column29.setPickList(new PickListDescriptor(progressCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"PROGRESS"}, "DESCRIPTION", true));
		Column column30 = new Column();
		column30.setModel("GMA.SUSPENDED");
		column30.setVisible(0);
		Column column31 = new Column();
		column31.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		column31.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"SUSPENDED"}, "DESCRIPTION", true));
		Column column32 = new Column();
		column32.setModel("GMA.CANCELLED");
		column32.setVisible(0);
		Column column33 = new Column();
		column33.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column33.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"CANCELLED"}, "DESCRIPTION", true));
		Column column34 = new Column();
		column34.setModel("GMA.REMARKS");
		Column column35 = new Column();
		// TTL_QTY_SUM aggregates TTL_QTY over the master rows for the footer label.
		column35.setModel("GMA.TTL_QTY");
		column35.setColumnName("TTL_QTY_SUM");
		column35.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		column35.setCalcType(2);
		// The edit listener is added before the columns are set and the data set opened, so every
		// insert gets the owner defaults.
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());
		this.masterDataSet.setColumns(new Column[]{column, column1, column2, column3, column4, column5, column6,
				column16, column17, column7, column10, column11, column8, column9, column12, column13, column14,
				column15, column18, column19, column20, column21, column22, column23, column24, column25, column26,
				column27, column28, column29, column30, column31, column32, column33, column34, column35});
		this.masterDataSet.open();
		// A local alias of the same master data set, used by the components bound below.
		StorageDataSet masterDataSet = this.masterDataSet;
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		Column column36 = new Column();
		column36.setModel("GMA_DTL.PROD_ID");
		column36.setVisible(0);
		Column column37 = new Column();
		column37.setModel("PRODUCT.PROD_CODE");
		column37.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column37.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column37.setCustomEditable(true);
		Column column38 = new Column();
		column38.setModel("PROD_CLS.PROD_CLS_ID");
		column38.setVisible(0);
		Column column39 = new Column();
		column39.setModel("PROD_CLS.PROD_CLS_CODE");
		column39.setCustomEditable(true);
		column39.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column39.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column39.setVisible(0);
		Column column40 = new Column();
		column40.setModel("PROD_CLS.PROD_NAME");
		column40.setEditable(false);
		Column column41 = new Column();
		column41.setModel("PROD_CLS.SPEC_GRP_ID");
		column41.setVisible(0);
		Column column42 = new Column();
		column42.setModel("PROD_CLS.QTY_DIGIT");
		column42.setVisible(0);
		Column column43 = new Column();
		column43.setModel("PRODUCT.COLOR_ID");
		column43.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column43.setVisible(0);
		Column column44 = new Column();
		column44.setModel("COLOR.COLOR_CODE");
		column44.setCustomEditable(true);
		column44.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		// Picking a color code writes COLOR_ID through colorDataSet, which then runs the COLOR_ID
		// validate.
		column44.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
				new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column44.setVisible(0);
		Column column45 = new Column();
		column45.setModel("COLOR.COLOR_NAME");
		column45.setEditable(false);
		column45.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		Column column46 = new Column();
		column46.setModel("PRODUCT.SPEC_ID");
		column46.setVisible(0);
		Column column47 = new Column();
		column47.setModel("SPEC.SPEC_CODE");
		column47.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
				new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column47.setVisible(0);
		Column column48 = new Column();
		column48.setModel("SPEC.SPEC_NUM");
		column48.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column48.setVisible(0);
		Column column49 = new Column();
		column49.setModel("SPEC.SPEC_NAME");
		column49.setEditable(false);
		column49.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		Column column50 = new Column();
		column50.setModel("PRODUCT.EDITION");
		column50.setCustomEditable(true);
		column50.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column50.setVisible(0);
		Column column51 = new Column();
		column51.setModel("SYS_CODE_DESC.EDITION_DESC");
		column51.setEditable(false);
		column51.setPickList(new PickListDescriptor(editionCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column52 = new Column();
		column52.setModel("GMA_DTL.LOC_ID");
		column52.setVisible(0);
		Column column53 = new Column();
		column53.setModel("WAREH_LOC.LOC_NUM");
		column53.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
		column53.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
		column53.setCustomEditable(true);
		Column column54 = new Column();
		column54.setModel("WAREH_LOC.LOC_NAME");
		column54.setEditable(false);
		Column column55 = new Column();
		column55.setModel("GMA_DTL.LINE_NUM");
		column55.setVisible(0);
		Column column56 = new Column();
		column56.setModel("GMA_DTL.ROW_NUM");
		column56.setVisible(0);
		Column column57 = new Column();
		column57.setModel("GMA_DTL.QTY");
		column57.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		Column column58 = new Column();
		column58.setModel("GMA_DTL.REMARKS");
		Column column59 = new Column();
		column59.setVisible(0);
		// MAX_LINE_NUM and MAX_ROW_NUM hold the largest line and row numbers, so validateDetail
		// can number new lines.
		column59.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column59.setCalcType(2);
		column59.setScale(0);
		column59.setPrecision(6);
		column59.setDataType(Variant.BIGDECIMAL);
		column59.setColumnName("MAX_LINE_NUM");
		Column column60 = new Column();
		column60.setVisible(0);
		column60.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column60.setCalcType(2);
		column60.setScale(0);
		column60.setPrecision(6);
		column60.setDataType(Variant.BIGDECIMAL);
		column60.setColumnName("MAX_ROW_NUM");
		// QTY_SUM totals the product-line quantities for the detail summary label.
		Column column61 = new Column();
		column61.setModel("GMA_DTL.QTY");
		column61.setColumnName("QTY_SUM");
		column61.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		column61.setCalcType(2);
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		detailDataSet.setColumns(new Column[]{column36, column37, column38, column39, column40, column41, column42,
				column43, column44, column45, column46, column47, column48, column49, column50, column51, column52,
				column53, column54, column55, column56, column57, column58, column59, column60, column61});
		detailDataSet.open();
		bxiDataSet = new StorageDataSet();
		Column column62 = new Column();
		column62.setModel("PRODUCT.PROD_ID");
		column62.setVisible(0);
		Column column63 = new Column();
		column63.setModel("PRODUCT.PROD_CODE");
		column63.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		column63.setCustomEditable(true);
		Column column64 = new Column();
		column64.setModel("PROD_CLS.PROD_CLS_ID");
		column64.setVisible(0);
		Column column65 = new Column();
		column65.setModel("PROD_CLS.PROD_CLS_CODE");
		// Assorted columns reuse the product-line listeners through the Bxi* delegating classes.
		column65.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column65.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column65.setCustomEditable(true);
		Column column66 = new Column();
		column66.setModel("PROD_CLS.PROD_NAME");
		column66.setEditable(false);
		Column column67 = new Column();
		column67.setModel("PROD_CLS.SPEC_GRP_ID");
		column67.setVisible(0);
		Column column68 = new Column();
		column68.setModel("PRODUCT.COLOR_ID");
		column68.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column68.setVisible(0);
		Column column69 = new Column();
		column69.setModel("COLOR.COLOR_CODE");
		column69.setCustomEditable(true);
		column69.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column69.setVisible(0);
		column69.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
				new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		Column column70 = new Column();
		column70.setModel("COLOR.COLOR_NAME");
		column70.setEditable(false);
		column70.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		Column column71 = new Column();
		column71.setModel("PRODUCT.EDITION");
		column71.setCustomEditable(true);
		column71.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column71.setVisible(0);
		Column column72 = new Column();
		column72.setModel("SYS_CODE_DESC.EDITION_DESC");
		column72.setEditable(false);
		column72.setPickList(new PickListDescriptor(editionCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column73 = new Column();
		column73.setModel("PROD_CLS.QTY_DIGIT");
		column73.setVisible(0);
		Column column74 = new Column();
		column74.setModel("GMA_BXI.EGN_STR");
		column74.setVisible(0);
		Column column75 = new Column();
		column75.setModel("GMA_BXI.LOC_ID");
		column75.setVisible(0);
		Column column76 = new Column();
		column76.setModel("WAREH_LOC.LOC_NUM");
		column76.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
		column76.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
		column76.setCustomEditable(true);
		Column column77 = new Column();
		column77.setModel("WAREH_LOC.LOC_NAME");
		Column column78 = new Column();
		column78.setModel("GMA_BXI.LINE_NUM");
		column78.setVisible(0);
		Column column79 = new Column();
		column79.setModel("GMA_BXI.SAT_ID");
		column79.setVisible(0);
		Column column80 = new Column();
		column80.setModel("SAT.SAT_NUM");
		Column column81 = new Column();
		column81.setModel("SAT.SAT_NAME");
		column81.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
				new String[]{"SAT_ID"}, "SAT_NAME", true));
		column81.setEditable(false);
		column81.setVisible(0);
		Column column82 = new Column();
		column82.setModel("SPEC.SPEC_ID");
		// The bulk spec is kept in SPEC columns renamed BLK_SPEC_*, so it does not collide with
		// the SPEC_ID used for spreading.
		column82.setColumnName("BLK_SPEC_ID");
		column82.setVisible(0);
		Column column83 = new Column();
		column83.setModel("SPEC.SPEC_NUM");
		column83.setColumnName("BLK_SPEC_NUM");
		column83.setCustomEditable(true);
		column83.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column83.setVisible(0);
		Column column84 = new Column();
		column84.setModel("SPEC.SPEC_NAME");
		column84.setColumnName("BLK_SPEC_NAME");
		column84.setEditable(false);
		column84.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
		column84.setVisible(0);
		Column column85 = new Column();
		column85.setModel("PRODUCT.SPEC_ID");
		column85.setVisible(0);
		Column column86 = new Column();
		column86.setModel("SPEC.SPEC_NUM");
		column86.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column86.setVisible(0);
		Column column87 = new Column();
		column87.setModel("EGN_TBL_DTL.QTY");
		column87.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		Column column88 = new Column();
		column88.setModel("GMA_BXI.UNIT_QTY");
		column88.setVisible(0);
		Column column89 = new Column();
		column89.setModel("GMA_BXI.BOX");
		// BOX_QTY is computed rather than stored; prepared installs the calc listener that derives
		// it.
		Column column90 = new Column();
		column90.setModel("GMA_DTL.QTY");
		column90.setColumnName("BOX_QTY");
		column90.setEditable(false);
		column90.setCalcType(1);
		Column column91 = new Column();
		column91.setModel("GMA_BXI.REMARKS");
		Column column92 = new Column();
		column92.setVisible(0);
		column92.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column92.setCalcType(2);
		column92.setScale(0);
		column92.setPrecision(6);
		column92.setDataType(Variant.BIGDECIMAL);
		column92.setColumnName("MAX_LINE_NUM");
		// BOX_SUM and BOX_QTY_SUM are aggregates behind the assorted footer labels.
		Column column93 = new Column();
		column93.setVisible(0);
		column93.setModel("GMA_BXI.BOX");
		column93.setColumnName("BOX_SUM");
		column93.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		column93.setCalcType(2);
		Column column94 = new Column();
		column94.setVisible(0);
		column94.setModel("GMA_DTL.QTY");
		column94.setColumnName("BOX_QTY_SUM");
		column94.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		column94.setCalcType(2);
		bxiDataSet.addNavigationListener(new BxiDataSetNavigationListener());
		bxiDataSet.setColumns(new Column[]{column62, column63, column64, column65, column66, column67, column73, column68,
				column69, column70, column71, column72, column75, column76, column77, column78, column79, column80,
				column81, column74, column82, column83, column84, column88, column85, column86, column87, column89,
				column90, column91, column92, column93, column94});
		bxiDataSet.open();
		// Box lines keep the box header fields hidden; BOX_CODE drives them through its validate,
		// and the BOX column is limited to plus or minus one.
		boxDataSet = new StorageDataSet();
		Column column95 = new Column();
		column95.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
		column95.setModel("GMA_BOX.BOX_CODE");
		Column column96 = new Column();
		column96.setVisible(0);
		column96.setModel("BOX.BXI_ENABLED");
		Column column97 = new Column();
		column97.setVisible(0);
		column97.setModel("BOX.PROD_CLS_ID");
		Column column98 = new Column();
		column98.setModel("BOX.COLOR_ID");
		column98.setVisible(0);
		Column column99 = new Column();
		column99.setVisible(0);
		column99.setModel("BOX.EGN_STR");
		Column column100 = new Column();
		column100.setVisible(0);
		column100.setModel("BOX.SAT_ID");
		Column column101 = new Column();
		column101.setModel("GMA_BOX.LOC_ID");
		column101.setVisible(0);
		Column column102 = new Column();
		column102.setModel("WAREH_LOC.LOC_NUM");
		column102.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
		column102.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
		column102.setCustomEditable(true);
		Column column103 = new Column();
		column103.setModel("WAREH_LOC.LOC_NAME");
		Column column104 = new Column();
		column104.setModel("GMA_BXI.LINE_NUM");
		column104.setVisible(0);
		Column column105 = new Column();
		column105.setModel("SAN_BOX.BOX");
		column105.addColumnChangeListener(new BoxDataSetBoxColumnChangeListener());
		boxDataSet.addEditListener(new BoxDataSetEditListener());
		boxDataSet.addNavigationListener(new BoxDataSetNavigationListener());
		boxDataSet.setColumns(new Column[]{column95, column96, column97, column98, column99, column100, column101, column102,
				column103, column105, column104});
		boxDataSet.open();
		setTitle(DataModel.getDefault().getCaption("GMA"));
		formFooterPanel.setLayout(new BorderLayout());
		GridBagLayout layout = new GridBagLayout();
		layout.rowHeights = new int[]{5, 5, 5};
		layout.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5};
		detailSummaryExtendedPanel.setLayout(layout);
		formPane.setResizeWeight(0.0);
		GridBagLayout layout1 = new GridBagLayout();
		layout1.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		layout1.rowHeights = new int[]{5, 5, 5, 5};
		masterPanel.setLayout(layout1);
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
		GridBagLayout layout2 = new GridBagLayout();
		layout2.columnWidths = new int[]{5, 0, 0, 5};
		footerExtendedPanel.setLayout(layout2);
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
		gmaNumLabel = new JLabel();
		gmaNumLabel.setText(DataModel.getDefault().getLabel("GMA.GMA_NUM"));
		masterPanel.add(gmaNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// gmaNumField and docNumberField are the same field; prepareData uses docNumberField to
		// apply the editable-number parameter.
		gmaNumField = docNumberField = new JdbTextField();
		gmaNumField.setDataSet(masterDataSet);
		gmaNumField.setEditable(false);
		gmaNumField.setColumnName("GMA_NUM");
		gmaNumField.setColumns(10);
		masterPanel.add(gmaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("GMA.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setColumns(10);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gmaTypeLabel = new JLabel();
		gmaTypeLabel.setText(DataModel.getDefault().getLabel("GMA.GMA_TYPE"));
		masterPanel.add(gmaTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gmaTypeComboBox = new JdbComboBox();
		gmaTypeComboBox.setDataSet(masterDataSet);
		gmaTypeComboBox.setColumnName("GMA_TYPE_DESC");
		gmaTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		masterPanel.add(gmaTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumLabel = new JLabel();
		warehNumLabel.setForeground(SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);
		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(masterDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, "East");
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		detailToolBar.addSeparator();
		assisInputCheckBox = new JCheckBox();
		assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assisInputCheckBox);
		// The spread checkbox is wired to DetailSpreadedCheckActionListener; prepared may click it
		// on start.
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		detailToolBar.add(spreadCheckBox);
		assisInputPanel = new JPanel();
		assisInputPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(assisInputPanel, "North");
		assisInputPanel.setVisible(false);
		// detailLocationPanel, detailLocPanel and locationInputPanelDetail all refer to one panel,
		// so a warehouse set through any of them reaches it.
		detailLocationPanel = detailLocPanel = locationInputPanelDetail = new LocationInputPanel();
		detailLocationPanel.setVisible(true);
		assisInputPanel.add(detailLocationPanel, "Before");
		productInputPanel = new ProductInputPanel();
		assisInputPanel.add(productInputPanel, "Center");
		qtySumCaptionLabel = new JLabel();
		detailSummaryExtendedPanel.add(qtySumCaptionLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_QTY"));
		qtySumLabel = new JdbLabel();
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(qtySumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailSummaryFillPanel = new JPanel();
		detailSummaryExtendedPanel.add(detailSummaryFillPanel,
				new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, "West");
		progressLabel = new JdbLabel();
		statusPanel.add(progressLabel);
		progressLabel.setDataSet(masterDataSet);
		progressLabel.setColumnName("PROGRESS_DESC");
		// suspendedLabel and hiddenLabelTwo are one label, as are cancelledLabel and cancelLabel;
		// showRowStatus sets their visibility from the row.
		suspendedLabel = hiddenLabelTwo = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		statusPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		cancelledLabel = cancelLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		statusPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		operatorPanel = new JPanel();
		GridBagLayout layout3 = new GridBagLayout();
		layout3.rowHeights = new int[]{5, 5, 5};
		layout3.columnWidths = new int[]{5, 5, 5, 5, 5, 5};
		operatorPanel.setLayout(layout3);
		formFooterPanel.add(operatorPanel, "East");
		oprLabel = new JLabel();
		operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiPanel = bxiTabPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, bxiPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("BXI")));
		bxiPanel.add(bxiToolBar, "North");
		bxiNewButton = new JButton();
		bxiNewButton.setAction(bxiNewAction);
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);
		bxiBatchButton = new JButton();
		bxiBatchButton.setAction(bxiBatchAction);
		bxiBatchButton.setText("");
		bxiToolBar.add(bxiBatchButton);
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(bxiDeleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);
		bxiClearButton = new JButton();
		bxiClearButton.setAction(bxiClearAction);
		bxiClearButton.setText("");
		bxiToolBar.add(bxiClearButton);
		bxiToolBar.addSeparator();
		bxiAssisCheckBox = new JCheckBox();
		bxiAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
		bxiToolBar.add(bxiAssisCheckBox);
		bxiTablePane = new TableScrollPane();
		bxiPanel.add(bxiTablePane);
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// bxiTdKeysDataSet gets its keys listener now but no underlying data set until spreading
		// is turned on.
		bxiTdKeysDataSet = new TdDataSet();
		bxiTdKeysDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		bxiTdDataSet = new TdDataSet();
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		// The assorted table shows the tabulated view over bxiDataSet, not bxiDataSet itself.
		bxiTdDataSet.setDataSet(bxiDataSet);
		bxiTablePane.setViewportView(bxiTable);
		bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
		bxiTable.setDataSet(bxiTdDataSet);
		bxiFooterPanel = new JPanel();
		bxiFooterPanel.setLayout(new BorderLayout());
		bxiPanel.add(bxiFooterPanel, "South");
		bxiAssisInputPanel = new JPanel();
		bxiAssisInputPanel.setLayout(new BorderLayout());
		bxiFooterPanel.add(bxiAssisInputPanel, "North");
		bxiAssisInputPanel.setVisible(false);
		// boxLocationPanel and bxiLocationPanel are the same panel, the location source for
		// assorted assistance input and for blank assorted locations in validateDetail.
		boxLocationPanel = bxiLocationPanel = new LocationInputPanel();
		bxiAssisInputPanel.add(bxiLocationPanel, "Before");
		productBxiInputPanel = new ProductBxiInputPanel();
		bxiAssisInputPanel.add(productBxiInputPanel, "Center");
		bxiSummaryPanel = new JPanel();
		GridBagLayout layout4 = new GridBagLayout();
		layout4.rowHeights = new int[]{5, 5, 5};
		layout4.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		bxiSummaryPanel.setLayout(layout4);
		bxiFooterPanel.add(bxiSummaryPanel, "West");
		bxiTtlBoxCaptionLabel = new JLabel();
		bxiSummaryPanel.add(bxiTtlBoxCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxCaptionLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_BOX"));
		// boxSumLabel and boxQtySumLabel are these two labels; prepared binds them to BOX_SUM and
		// BOX_QTY_SUM.
		bxiTtlBoxLabel = boxSumLabel = new JdbLabel();
		bxiTtlBoxLabel.setDataSet(bxiTdDataSet);
		bxiTtlBoxLabel.setText("0");
		bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyCaptionLabel = new JLabel();
		bxiTtlQtyCaptionLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
		bxiSummaryPanel.add(bxiTtlQtyCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyLabel = boxQtySumLabel = new JdbLabel();
		bxiTtlQtyLabel.setDataSet(bxiTdDataSet);
		bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyLabel.setText("0");
		bxiLineCountPanel = new JPanel();
		GridBagLayout layout5 = new GridBagLayout();
		layout5.rowHeights = new int[]{5, 5, 5};
		layout5.columnWidths = new int[]{5, 5, 5, 5};
		bxiLineCountPanel.setLayout(layout5);
		bxiFooterPanel.add(bxiLineCountPanel, "East");
		bxiLineCountCaptionLabel = new JLabel();
		bxiLineCountCaptionLabel.setText(DataModel.getDefault().getCaption("LINE_COUNT"));
		bxiLineCountPanel.add(bxiLineCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiLineCountLabel = new JLabel();
		bxiLineCountLabel.setText("0");
		bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// boxPanel is the same panel as boxCodePanel, and the buttons alias boxApplyButton and
		// boxCancelButton, the names BoxDataSetNavigationListener uses.
		boxPanel = boxCodePanel = new JPanel();
		boxPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel, null);
		boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("BOX")));
		boxPanel.add(boxToolBar, "First");
		boxNewButton = boxApplyButton = new JButton();
		boxNewButton.setAction(boxNewAction);
		boxNewButton.setText("");
		boxToolBar.add(boxNewButton);
		boxDeleteButton = boxCancelButton = new JButton();
		boxDeleteButton.setAction(boxDeleteAction);
		boxDeleteButton.setText("");
		boxToolBar.add(boxDeleteButton);
		boxClearButton = new JButton();
		boxClearButton.setAction(boxClearAction);
		boxClearButton.setText("");
		boxToolBar.add(boxClearButton);
		boxToolBar.addSeparator();
		boxAssisCheckBox = new JCheckBox();
		boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
		boxAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		boxToolBar.add(boxAssisCheckBox);
		boxFooterPanel = new JPanel();
		boxFooterPanel.setLayout(new BorderLayout());
		boxPanel.add(boxFooterPanel, "Last");
		boxAssisInputPanel = new JPanel();
		boxAssisInputPanel.setLayout(new BorderLayout());
		boxFooterPanel.add(boxAssisInputPanel, "North");
		boxAssisInputPanel.setVisible(false);
		boxLocPanel = locationInputPanelBox = new LocationInputPanel();
		boxAssisInputPanel.add(boxLocPanel, "Before");
		boxInputPanel = new BoxInputPanel();
		boxAssisInputPanel.add(boxInputPanel, "Center");
		boxFooterFillPanel = new JPanel();
		boxFooterPanel.add(boxFooterFillPanel);
		boxLineCountPanel = new JPanel();
		boxFooterPanel.add(boxLineCountPanel, "East");
		boxLineCountCaptionLabel = new JLabel();
		boxLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		boxLineCountPanel.add(boxLineCountCaptionLabel);
		boxLineCountLabel = new JLabel();
		boxLineCountLabel.setText("0");
		boxLineCountPanel.add(boxLineCountLabel);
		boxTablePane = new TableScrollPane();
		boxPanel.add(boxTablePane, "Center");
		boxTable = new JdbTable();
		boxTable.setName("boxTable");
		boxTable.setDataSet(boxDataSet);
		boxTablePane.setViewportView(boxTable);
		boxTablePane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));
		basicInfoPanel = new JPanel();
		GridBagLayout layout6 = new GridBagLayout();
		layout6.rowHeights = new int[]{5, 5, 5, 5, 5, 5};
		layout6.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5};
		basicInfoPanel.setLayout(layout6);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
		basicInfoEastFillPanel = new JPanel();
		basicInfoPanel.add(basicInfoEastFillPanel, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("GMA.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setEditable(false);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumns(12);
		opTimeField.setColumnName("OP_TIME");
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumnName("TTL_QTY");
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxLabel = new JLabel();
		ttlBoxLabel.setText(DataModel.getDefault().getLabel("GMA.TTL_BOX"));
		basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxField = new JdbTextField();
		ttlBoxField.setColumns(8);
		ttlBoxField.setDataSet(masterDataSet);
		ttlBoxField.setEditable(false);
		ttlBoxField.setColumnName("TTL_BOX");
		basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 1, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("GMA.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setEditable(false);
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		basicInfoFillPanel = new JPanel();
		basicInfoPanel.add(basicInfoFillPanel, new GridBagConstraints(1, 4, 5, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		controlInfoPanel = new JPanel();
		GridBagLayout layout7 = new GridBagLayout();
		layout7.rowHeights = new int[]{5, 0, 5};
		layout7.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		controlInfoPanel.setLayout(layout7);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
		mvDirLabel = new JLabel();
		controlInfoPanel.add(mvDirLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mvDirLabel.setText(DataModel.getDefault().getLabel("GMA.MV_DIR"));
		mvDirLabel.setForeground(SystemColor.activeCaption);
		// mvDirCombo, fromStkFormCombo and toStkFormCombo alias these combos, the names the status
		// code enables.
		mvDirComboBox = mvDirCombo = new JdbComboBox();
		controlInfoPanel.add(mvDirComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mvDirComboBox.setDataSet(masterDataSet);
		mvDirComboBox.setColumnName("MV_DIR_DESC");
		mvDirComboBox.setPrototypeDisplayValue("");
		fromStkFormLabel = new JLabel();
		controlInfoPanel.add(fromStkFormLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fromStkFormLabel.setForeground(SystemColor.activeCaption);
		fromStkFormLabel.setText(DataModel.getDefault().getLabel("GMA.FROM_STK_FORM"));
		fromStkFormComboBox = fromStkFormCombo = new JdbComboBox();
		controlInfoPanel.add(fromStkFormComboBox, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fromStkFormComboBox.setDataSet(masterDataSet);
		fromStkFormComboBox.setColumnName("FROM_STK_FORM_DESC");
		fromStkFormComboBox.setPrototypeDisplayValue("");
		toStkFormLabel = new JLabel();
		controlInfoPanel.add(toStkFormLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toStkFormLabel.setForeground(SystemColor.activeCaption);
		toStkFormLabel.setText(DataModel.getDefault().getLabel("GMA.TO_STK_FORM"));
		toStkFormComboBox = toStkFormCombo = new JdbComboBox();
		controlInfoPanel.add(toStkFormComboBox, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		toStkFormComboBox.setDataSet(masterDataSet);
		toStkFormComboBox.setColumnName("TO_STK_FORM_DESC");
		toStkFormComboBox.setPrototypeDisplayValue("");
		controlInfoFillPanel = new JPanel();
		controlInfoFillPanel.setLayout(new BorderLayout());
		controlInfoPanel.add(controlInfoFillPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("GMA.REMARKS"), null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksTextArea = new JdbTextArea();
		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksTextArea);
		// Each menu item takes its action, so its enabled state follows what showRowStatus and
		// showStatus set on the action.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		ttlQtySumCaptionLabel = new JLabel();
		ttlQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(ttlQtySumCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The footer shows the master TTL_QTY_SUM aggregate.
		ttlQtySumLabel = new JdbLabel();
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerFillPanel = new JPanel();
		footerExtendedPanel.add(footerFillPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel assisInputPanel;

	private JCheckBox spreadCheckBox;

	private JPanel operatorPanel;

	private JPanel statusPanel;

	private JPanel conditionPanel;

	private JLabel cancelLabel;

	private JLabel hiddenLabelTwo;

	private JdbLabel boxSumLabel;

	private JPanel controlInfoFillPanel;

	private JPanel controlInfoPanel;

	private JPanel footerFillPanel;

	private JdbLabel ttlQtySumLabel;

	private JLabel ttlQtySumCaptionLabel;

	private JdbTextField docNumberField;

	/**
	 * Constructor
	 */
	public GoodsMovingApplicationFrame() {

		// All actions are created before initComponents, because the buttons and menu items bind
		// them there. A failure in initComponents is only printed, and the frame is still sized
		// and packed.
		confirmAction = new ConfirmAction();
		redoAction = new RedoAction();
		checkAction = new CheckAction();
		uncheckAction = new UncheckAction();
		suspendAction = new SuspendAction();
		resumeAction = new ResumeAction();
		abolishAction = new AbolishAction();
		bxiNewAction = new BxiNewAction();
		bxiBatchAction = new BxiBatchAction();
		bxiDeleteAction = new BxiDeleteAction();
		bxiClearAction = new BxiClearAction();
		boxClearAction = new BoxClearAction();
		boxDeleteAction = new BoxDeleteAction();
		boxNewAction = new BoxNewAction();

		setBounds(0, 0, 720, 660);
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
		// Each location panel hands focus on to its matching input panel.
		detailLocPanel.setNextComponent(productInputPanel);
		boxLocationPanel.setNextComponent(productBxiInputPanel);
		boxLocPanel.setNextComponent(boxInputPanel);
		// The product panel's quantity loader considers only product lines at the chosen
		// assistance location.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null,
                                                                                       null,
                                                                                       new ProductInputPanel.QuantityRowFilterable() {
                                                                                                 public boolean match(int
                        row) {
            // With no location chosen, no line matches. Otherwise a line matches when its LOC_ID
            // compares equal to the chosen location's ID.
            if (detailLocPanel.getLocationData() == null) {
                return false;
            }
            BigDecimal locationId = detailLocPanel.getLocationData().getField(
                    "LOC_ID").getNumber();
            Variant locationIdV = new Variant();
            detailDataSet.getVariant("LOC_ID", row, locationIdV);
            if (locationIdV.getBigDecimal().compareTo(locationId) == 0) {
                return true;
            } else {
                return false;
            }
        }
                                                                                    });
		// Receives products from the product input panel and writes them into product lines at the
		// chosen location. Nothing happens when the table is read-only, and a missing location
		// only shows a message.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet records) {
				if (!detailTable.isEditable()) {
					return;
				}
				Record singleRecord = null;
				if (detailLocPanel.getLocationData() == null) {
					JOptionPane
							.showMessageDialog(GoodsMovingApplicationFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"WAREH_LOC.LOC_NUM")),
									GoodsMovingApplicationFrame.this.getTitle(),
									JOptionPane.OK_OPTION);
					return;
				} else {
					String locNum = detailLocPanel.getLocationData().getField(
							"LOC_NUM").getString();

					// Any open cell editor is stopped and the current line posted, so the locate
					// below sees stored values.
					if (detailTable.isEditing()) {
						detailTable.getCellEditor().stopCellEditing();
					}
					detailTable.getDataSet().post();
					DataRow locNumProdCodeRow = new DataRow(detailDataSet,
							new String[] { "PROD_CODE", "LOC_NUM" });

					boolean accumulative = productInputPanel
							.isAccumulative();
					boolean overwrite = productInputPanel.isOverwrite();

					for (int i = 0; i < records.recordCount(); i++) {
						productRecord = records.getRecord(i);

						String prodCode = productRecord.getField("PROD_CODE")
								.getString();
						BigDecimal qty = productRecord.getField("QTY")
								.getNumber();

						boolean existed = false;
						locNumProdCodeRow.setString("PROD_CODE", prodCode);
						locNumProdCodeRow.setString("LOC_NUM", locNum);
						// An existing line for the same product and location is updated:
						// accumulative adds, overwrite replaces. Example: existing 5 and input 3
						// gives 8 or 3. With neither mode, an "already exists" error stops the
						// loop, and earlier records stay added.
						if (detailDataSet.locate(locNumProdCodeRow,
								Locate.FIRST)) {
							if (accumulative || overwrite) {
								existed = true;
								detailDataSet.editRow();
								detailDataSet
										.setBigDecimal(
												"QTY",
												accumulative ? detailDataSet
														.getBigDecimal("QTY")
														.add(qty) : qty);
								detailDataSet.post();
								productRecord = null;
								detailDataSet.goToRow(detailDataSet.getRow());
							} else {
								productRecord = null;
								throw new DataSetException(
										MessageFormat.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_OBJECT_HAS_EXISTED"),
												DataModel.getDefault()
														.getCaption(
																"PRODUCT.PROD_CODE"),
												prodCode));
							}
						}
						// A new line is inserted with productRecord set, so the PROD_CODE validate
						// fills the line without a lookup.
						if (!existed) {
							detailDataSet.insertRow(false);
							productRecord = records.getRecord(i);
							detailDataSet.setString("PROD_CODE", prodCode);
							detailDataSet.setBigDecimal("QTY", qty);
							detailDataSet.setString("LOC_NUM", locNum);
							detailDataSet.post();
						}
					}
				}
			}
		};
		// The assorted panel's quantity loader likewise matches only assorted lines at the chosen
		// assorted location.
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null, null,
				                                                                             null, null,
																							 new ProductBxiInputPanel.QuantityRowFilterable() {
											       	 public boolean match(int
			row) {
			if (boxLocationPanel.getLocationData() == null) {
        		return false;
        	}
        	BigDecimal locationId = boxLocationPanel.getLocationData().getField(
        				"LOC_ID").getNumber();
        	Variant locationIdV = new Variant();
        	bxiTdDataSet.getVariant("LOC_ID", row, locationIdV);
        	if (locationIdV.getBigDecimal().compareTo(locationId) == 0) {
        		return true;
        	} else {
        		return false;
        	}
			}
								  		});

	    // Receives patterns from the assorted input panel and adds or updates assorted lines at
	    // the chosen location. Lines match on class, color, edition, eigen string and location,
	    // and box counts are accumulated or replaced the same way as product quantities.
	    productBxiInputPanel.listener = new ProductBxiInputListener() {
				public void input(RecordSet records) {
					if (!bxiTable.isEditable()) {
						return;
					}
					if (boxLocationPanel.getLocationData() == null) {
						JOptionPane
								.showMessageDialog(
										GoodsMovingApplicationFrame.this,
										MessageFormat
												.format(
														DataModel
																.getDefault()
																.getSentence(
																		"MSG_FIELD_IS_REQUIRED"),
														DataModel
																.getDefault()
																.getCaption(
																		"WAREH_LOC.LOC_NUM")),
										GoodsMovingApplicationFrame.this
												.getTitle(),
										JOptionPane.OK_OPTION);
						return;
					}
					String locNum = boxLocationPanel.getLocationData()
							.getField("LOC_NUM").getString();
					bxiTdDataSet.post();
					DataRow locNumProdCodeRow = new DataRow(bxiTdDataSet,
							new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR", "LOC_NUM" });

					boolean accumulative = productBxiInputPanel.isAccumulative();
					boolean overwrite = productBxiInputPanel.isOverwrite();

					for (int i = 0; i < records.recordCount(); i++) {
						prodRecord = records.getRecord(i);

						String prodClsCode = prodRecord.getField("PROD_CLS_CODE").getString();
						BigDecimal colorId = prodRecord.getField("COLOR_ID").getNumber();
						String colorCode = prodRecord.getField("COLOR_CODE").getString();
						String edition = prodRecord.getField("EDITION").getString();
						String egnStr = prodRecord.getField("EGN_STR").getString();
						
						String satNum = prodRecord.getField("SAT_NUM").getString();
						String blkSpecNum = prodRecord.getField("BLK_SPEC_NUM").getString();
						
						BigDecimal box = prodRecord.getField("BOX").getNumber();

						boolean existed = false;
						locNumProdCodeRow.setString("PROD_CLS_CODE", prodClsCode);
						locNumProdCodeRow.setBigDecimal("COLOR_ID", colorId);
						locNumProdCodeRow.setString("EDITION", edition);
						locNumProdCodeRow.setString("EGN_STR", egnStr);
						locNumProdCodeRow.setString("LOC_NUM", locNum);
						
						if (bxiTdDataSet.locate(locNumProdCodeRow,
								Locate.FIRST)) {
							if (accumulative || overwrite) {
								existed = true;
								bxiTdDataSet.editRow();
								bxiTdDataSet
										.setBigDecimal(
												"BOX",
												accumulative ? bxiTdDataSet
														.getBigDecimal("BOX")
														.add(box) : box);
								bxiTdDataSet.post();
								prodRecord = null;
								bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
							} else {
								// The "already exists" message identifies the line by class code,
								// color code, edition and eigen string joined together.
								prodRecord = null;
								throw new DataSetException(
										MessageFormat.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_OBJECT_HAS_EXISTED"),
														DataModel.getDefault()
														.getCaption(
																"BXI"), prodClsCode + colorCode + edition + egnStr));
							}
						}
						if (!existed) {
							bxiTdDataSet.insertRow(false);
							
							prodRecord = records.getRecord(i);
					       	bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);

							prodRecord = records.getRecord(i);
					       	bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					       	bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);

							bxiTdDataSet.setString("EDITION", edition);
							bxiTdDataSet.setString("EGN_STR", egnStr);

							// Same pattern priority as the batch action: SAT number, then bulk
							// spec number, then the raw eigen string.
							if (satNum.length() > 0) {
								bxiTdDataSet.setString("SAT_NUM", satNum);
							} else if (blkSpecNum.length() > 0) {
								bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
							} else {
							SpecHelper.fillInEigenString(
									egnStr,
									bxiTdDataSet,
									"QTY",
									true);
							}

							bxiTdDataSet.setString("LOC_NUM", locNum);
							bxiTdDataSet.setBigDecimal("BOX", box);

							bxiTdDataSet.post();
						}
					}
				}
			};
		// Receives box codes from the box input panel and adds one box line per code with its box
		// count and the chosen location. Nothing happens when the table is read-only; a missing
		// location only shows a message.
		boxInputPanel.listener = new BoxInputListener() {
			public void input(RecordSet records) {
				if (!boxTable.isEditable()) {
					return;
				}
				Record singleRecord = null;
				if (boxLocPanel.getLocationData() == null) {
					JOptionPane
							.showMessageDialog(GoodsMovingApplicationFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"WAREH_LOC.LOC_NUM")),
									GoodsMovingApplicationFrame.this.getTitle(),
									JOptionPane.OK_OPTION);
					return;
				} else {
					String locNum = boxLocPanel.getLocationData().getField(
							"LOC_NUM").getString();
					// The current box line is posted before the new ones are inserted.
					boxDataSet.post();
					Object o = null;
					for (int i = 0; i < records.recordCount(); i++) {
						String boxCode = records.getRecord(i)
								.getField("BOX_CODE").getString();
						BigDecimal box = records.getRecord(i).getField("BOX").getNumber();
						
						// Writing BOX_CODE runs its validate, which fetches the box; the contents
						// are written into the other sets when validateDetail runs for the posted
						// row.
						boxDataSet.insertRow(false);
						boxDataSet.setString("BOX_CODE", boxCode);
						boxDataSet.setBigDecimal("BOX", box);
						boxDataSet.setString("LOC_NUM", locNum);
					}
				}
			}
		};
	}
}
