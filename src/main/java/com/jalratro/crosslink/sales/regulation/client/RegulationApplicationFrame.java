/*
 * Swing master-detail frame for editing regulation applications (RGA records). Each record links a
 * source unit and its delivery warehouse to a destination unit and its receiving warehouse. The
 * master row's RGA type loads RgaTypeControl flags, which set defaults and required warehouses and
 * choose whether quantities are entered as product lines or as BXI box lines; beforeSave folds BXI
 * lines into the product lines. Workflow steps such as confirm, check, close, suspend and abolish
 * run on the server through runActionOnServer. Picker dialogs pass the chosen record to column
 * validators through shared Record fields, and each validator clears that field after use.
 */
package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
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
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.partner.config.intf.GbaType;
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
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.SwingUtilities;

/**
 * masterDataSet, detailDataSet, detailPane, listTable, worker and the detail action maps come from
 * MasterDetailFrame. This subclass adds the BXI view over bulkDataSet, the type-driven control
 * flags, the server workflow actions, data collector import and the PSS info and quick-input
 * panels.
 */
@SuppressWarnings("serial")
public class RegulationApplicationFrame extends MasterDetailFrame {
	
	
	/**
	 * Marks the selected applications as abolished on the server, but only after the user
	 * confirms. showRowStatus enables it only for PG or CN rows that are neither suspended nor
	 * cancelled and that pass checkUnitPrivilege.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null); //$NON-NLS-1$
		}
		
		/**
		 * The prompt is the MSG_ABOLISH_OBJECT_PROMPT sentence with the RGA caption inserted, and
		 * the frame title is the dialog title.
		 */
		public void actionPerformed(ActionEvent e) {
			// yes/no question dialog; anything but "yes" cancels
			if (JOptionPane.showConfirmDialog(RegulationApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("RGA")),
					RegulationApplicationFrame.this.getTitle(),
					0, 3) != 0) {
				return;
			}
			
			// Passes the shared abolishAction instance. runActionOnServer chooses the remote
			// method, abolish, by testing the action's class.
			RegulationApplicationFrame.this.runActionOnServer(abolishAction);
		}
	}

	/**
	 * Shows or hides the BXI quick-input panel as the assistance-input check box in the BXI
	 * toolbar changes state.
	 */
	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			bxiInputPanel.setVisible(allCheckBox.isSelected());

			// The unit scope is rebuilt only when the panel is shown. syncUnitScope also passes
			// that scope and the delivery warehouse id to bxiInputPanel, so the panel offers stock
			// from the right units.
			if (bxiInputPanel.isVisible())
				syncUnitScope();
		}
	}

	/**
	 * BXI toolbar action that adds several lines at once from a multi-select product dialog. It
	 * adds one line per chosen record, and each line starts with one box.
	 */
	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// BULK_BXI_ENABLED passes the bulkBxiEnabled setting read in prepareData into the
			// selection dialog, so bulk spec choices follow the same setting as the table columns.
			HashMap options = new HashMap();
			options.put("BULK_BXI_ENABLED", bulkBxiEnabled);

			RecordSet rs = ProductBxiSelectDialog.select(
					RegulationApplicationFrame.this,
					null, options, true, false);

			// A null result means the dialog closed without a choice, and the table is left
			// untouched.
			if (rs != null) {
				// A fresh row with no product class yet is dropped instead of posted, because
				// posting it would fail the PROD_CLS_CODE required check in validateDetail. Any
				// other pending edit is posted first, so the inserts start from a stored row.
				if (bxiTdDataSet.isEditingNewRow()
						&& bxiTdDataSet.isNull("PROD_CLS_ID"))
					bxiTdDataSet.cancel();
				else
					bxiTdDataSet.post();
        
				// insertRow(false) places each new row after the current one. Moving to the last
				// row first makes the new lines follow the existing ones in the dialog's order.
				bxiTdDataSet.last();

				// For each record the values are read first and then written in a fixed order. The
				// class code goes first because its validator fills PROD_CLS_ID, SPEC_GRP_ID and
				// QTY_DIGIT, and the assortment lookup and quantity rounding later depend on them.
				for (int i = 0, cnt = rs.recordCount(); i < cnt; ++i) {
          
					currentBxiRecord = rs.getRecord(i);
					String pcCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
					String edi = currentBxiRecord.getField("EDITION").getString();
					String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          
					String satNum = currentBxiRecord.getField("SAT_NUM").getString();
					String eespNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          
					bxiTdDataSet.insertRow(false);
          
					// Set again right before PROD_CLS_CODE is written. The class-code validator
					// takes the class data from this shared record instead of querying the server,
					// and it clears the field in its finally block.
					currentBxiRecord = rs.getRecord(i);
          
					bxiTdDataSet.setString("PROD_CLS_CODE", pcCode);
					bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiTdDataSet.setString("EDITION", edi);
					bxiTdDataSet.setString("EGN_STR", egnStr);
          
					// Each line gets its sizes from exactly one source. An assortment number makes
					// its validator spread that assortment's eigen string over the QTY columns. A
					// bulk spec number makes its validator set that single spec to 1. Without
					// either, the record's own eigen string is spread directly.
					if(satNum.length() > 0)
						bxiTdDataSet.setString("SAT_NUM", satNum);
					else if(eespNum.length() > 0)
						bxiTdDataSet.setString("BLK_SPEC_NUM", eespNum);
					else
						SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
          
					// Every new line starts with one box, which the user can change afterwards.
					bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          
					// Posting each row runs validateDetail, which fills UNIT_QTY, normalises
					// EGN_STR and gives new lines MAX_LINE_NUM plus one.
					bxiTdDataSet.post();
				}
        
			}
		}
	}

	/**
	 * Runs one workflow step on the server for the selected list rows through the frame's worker,
	 * then reloads each processed row from the record sets the server returned. The remote method
	 * is looked up by reflection on RegulationApplication and called on a stub.
	 */
	private void runActionOnServer(final Action action) {
		// listTable indexes are used to move the master cursor. Internal row ids are recorded as
		// well, so the hook can find the same rows again when it reloads them.
		int[] selectedRows = listTable.getSelectedRows();
		// The cursor position before the call, restored in both the work and hook phases.
		final long savedRow = masterDataSet.getInternalRow();
		// Allocated only when more than one row is selected. A null array selects the single-row
		// path in both work and hook.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;

		worker.setWorker(new WireWorker.Worker() {

			@Override
			public Object work() throws Throwable {
				String methodName = ""; //$NON-NLS-1$

				// Each workflow action class maps to the RegulationApplication method with the
				// same lower-case name, for example ConfirmAction to confirm.
				if (action instanceof ConfirmAction) {
					methodName = "confirm"; //$NON-NLS-1$
				} else if (action instanceof RedoAction) {
					methodName = "redo"; //$NON-NLS-1$
				} else if (action instanceof CheckAction) {
					methodName = "check"; //$NON-NLS-1$
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck"; //$NON-NLS-1$
				} else if (action instanceof CloseAction) {
					methodName = "close"; //$NON-NLS-1$
				} else if (action instanceof ReuseAction) {
					methodName = "reuse"; //$NON-NLS-1$
				} else if (action instanceof SuspendAction) {
					methodName = "suspend"; //$NON-NLS-1$
				} else if (action instanceof ResumeAction) {
					methodName = "resume"; //$NON-NLS-1$
				} else if (action instanceof AbolishAction) {
					methodName = "abolish"; //$NON-NLS-1$
				}

				// Every workflow method takes the row key, a record-set holder and a message
				// holder and returns a Boolean, so one reflective call covers them all.
				Method method = RegulationApplication.class
						.getMethod(methodName, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });

				VariantHolder eHolder = new VariantHolder();
				VariantHolder rsHolder = new VariantHolder();
				// A fresh stub is built over the default consumer's session for each run.
				RegulationApplication stub = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(RegulationApplication.class);
				if (internalRows != null) { // Multi-select
					// masterLoading is raised and dataset events are muted while the cursor walks
					// the selection, so moving between rows does not refresh the form. Both are
					// restored in the finally block.
					boolean savedActive = RegulationApplicationFrame.this.masterLoading;
					RegulationApplicationFrame.this.masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] invokeResults = new Object[internalRows.length];
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// Moving to each selected row lets buildKey produce that row's key.
							// The row's internal id is stored for the hook.
							masterDataSet.goToRow(selectedRows[i]);
							internalRows[i] = masterDataSet.getInternalRow();
							// The server fills the first record set; the other two slots start as
							// null.
							TransientRecordSet[] newRs = { new TransientRecordSet(), null, null };
							rsHolder.value = newRs;
							Boolean result = (Boolean) method.invoke(stub, new Object[] { buildKey(), rsHolder, eHolder });

							// A false result throws the server message and ends the loop. Rows
							// already processed on the server are not reloaded locally, because no
							// result array is returned.
							if (!result.booleanValue()) {
								throw new RemoteException((String) eHolder.value);
							} else {
								invokeResults[i] = rsHolder.value;
							}
						}
					} finally {
						// Cursor, loading flag and events go back to their earlier state even when
						// a call fails.
						masterDataSet.goToInternalRow(savedRow);
						RegulationApplicationFrame.this.masterLoading = savedActive;
						masterDataSet.enableDataSetEvents(true);
					}
					// One result entry per selected row, in the same order as internalRows.
					return invokeResults;
				} else {
					TransientRecordSet[] newRs = { new TransientRecordSet(), null, null };
					rsHolder.value = newRs;
					// Single-row path: the same call for the current master row.
					Boolean result = (Boolean) method.invoke(stub, new Object[] { buildKey(), rsHolder, eHolder });

					if (!result.booleanValue()) {
						throw new RemoteException((String) eHolder.value);
					}
					return rsHolder.value;
				}
			}

		});

		// The hook receives the value returned by work. It unregisters itself first, so a later
		// use of the shared worker does not run it again.
		worker.setHook(new WireWorker.Hook() {

			@Override
			public void hook(Object result) {
				RegulationApplicationFrame.this.worker.setHook(null);
				// Multi-select results are applied by internal row id, with the same event muting
				// as in work, so each row gets its own result.
				if (internalRows != null) {
					boolean savedActive = RegulationApplicationFrame.this.masterLoading;
					RegulationApplicationFrame.this.masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							masterDataSet.goToInternalRow(internalRows[i]);
							// Each element is that row's RecordSet array, and loadEntity replaces
							// the row's data with it.
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(savedRow);
						RegulationApplicationFrame.this.masterLoading = savedActive;
						masterDataSet.enableDataSetEvents(true);
					}

				} else {
					// Single-row result, loaded into the current master row.
					loadEntity((RecordSet[]) result);
				}
				// showStatus here also disables every workflow action when the list is empty and
				// no row is being inserted.
				RegulationApplicationFrame.this.showStatus();
			}

		});

		worker.start();
	}

	/**
	 * Asks before a header change that makes existing lines invalid. Returns true when there are
	 * no product or BXI lines, or when the user agrees, in which case both line sets are emptied.
	 * Returns false and changes nothing when the user declines.
	 */
	private boolean confirmDiscardDetail(String targetName) {
		if (detailDataSet.getRowCount() > 0 || bxiTdDataSet.getRowCount() > 0) {
			// targetName is the caption of the field being changed, and it is placed into the
			// prompt sentence.
			if (JOptionPane.showConfirmDialog(RegulationApplicationFrame.this,
					MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
							targetName),
					getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return false;
			} else {
				detailDataSet.deleteAllRows();
				bxiTdDataSet.deleteAllRows();
				return true;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Empties the BXI table at once, without asking for confirmation.
	 */
	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			bxiTdDataSet.deleteAllRows();
		}
	}

	/**
	 * Opens the spec picker for the row's product class and returns the chosen SPEC_NUM. The
	 * picked record is left in reuseRecord, so the BLK_SPEC_NUM branch of the BXI column listener
	 * uses it instead of looking the product up again.
	 */
	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {     
			RecordSet rs = SpecInProductSelectDialog.select(
					RegulationApplicationFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

			// A cancelled picker returns null and the cell keeps its value.
			if (rs != null) {
				reuseRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
				return v;
			}
			return null;
		}
	}

	/**
	 * The BXI table reuses the product-detail column listeners but passes its own data set. Both
	 * tables therefore share one lookup path and the same handoff record fields, and the results
	 * are written into the BXI row.
	 */
	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
					.customEdit(ds, col);
		}
	}

	/**
	 * Color validation for BXI rows runs the detail COLOR_ID validator. That validator can also
	 * fill the class columns and the edition from the product-color record.
	 */
	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
					ds, col, newVal);
		}
	}

	/**
	 * Edition picker shared with the product detail. It returns null when the row has no product
	 * class.
	 */
	private class BxiDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
					.customEdit(ds, col);
		}
	}

	/**
	 * Class-code validation for BXI rows. It fills PROD_CLS_ID, the name, SPEC_GRP_ID, QTY_DIGIT,
	 * the extended columns and a default color or edition into the BXI row.
	 */
	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	/**
	 * Class picker shared with the product detail. The picked record goes into currentBxiRecord
	 * for the class-code validator.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(
							ds, col);
		}
	}

	/**
	 * Product-code validation shared with the product detail.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
					ds, col, newVal);
		}
	}

	/**
	 * Rounds a BXI quantity half up to the product class's QTY_DIGIT decimal places. With
	 * QTY_DIGIT 1, for example, 2.45 becomes 2.5. A null value passes unchanged.
	 */
	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal) {
			if (!newVal.isNull())
				newVal.setBigDecimal(newVal.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
		}
	}

	/**
	 * Deletes the selected BXI rows, or only the current row when at most one is selected.
	 */
	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selectedRows = bxiTable.getSelectedRows();
				long[] ary = new long[selectedRows.length];

				// collect internal row ids first, since deleting shifts visible row indexes
				for (int i = 0; i < selectedRows.length; ++i) {
					bxiTdDataSet.goToRow(selectedRows[i]);
					ary[i] = bxiTdDataSet.getInternalRow();
				}

				// Each stored internal id is visited and deleted in turn, so the other selected
				// rows are still found after earlier deletions.
				for (long intRno : ary) {
					bxiTdDataSet.goToInternalRow(intRno);
					bxiTdDataSet.deleteRow();
				}
			} else
				bxiTdDataSet.deleteRow();
		}
	}
	
	/**
	 * Adds a blank BXI line after the current one.
	 */
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			try {
				bxiTdDataSet.insertRow(false);
				
			} catch (DataSetException exception) {
				// An insert failure goes to the registered DataSetException listeners, with the
				// BXI table as the component, so the framework can report it. Without listeners
				// the exception propagates.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiTdDataSet, bxiTable,
									exception));
				} else {
					throw exception;
				}
			}
		}
	}

	/**
	 * Keeps a BXI line's assortment (SAT), bulk spec and per-size QTY columns consistent as they
	 * are edited. A line uses one of three forms: an assortment with its SAT_ID, a single bulk
	 * spec marked by SAT_ID equal to UNKNOWN_ID, or free quantities with SAT_ID null.
	 */
	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal) {
			if (col.getColumnName().equals("SAT_NUM")) {
				// Any edit of the assortment number drops the old assortment id first, so an empty
				// entry leaves the line with free quantities.
				ds.setAssignedNull("SAT_ID");

				if (newVal.getString().length() == 0)
					return;

				// A line that held a bulk spec loses its spec number, because an assortment
				// replaces it.
				if (!ds.isNull("BLK_SPEC_ID"))
					ds.setAssignedNull("BLK_SPEC_NUM");

				// spread the eigen string of the chosen size assortment over the QTY columns
				Record satRecord = SatHelper.getBySatNumber(ds.getString("SPEC_GRP_ID"),
						newVal.getString());
				String eigenStr = satRecord.getField("EGN_STR").getString();

				SpecHelper.fillInEigenString(eigenStr, ds, "QTY", true);

				// SAT_ID and EGN_STR are stored only after the quantities are filled. SAT_ID is
				// still null while the fill runs, so if that fill reaches the QTY$ branch below,
				// nothing is reset.
				ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
				ds.setString("EGN_STR", eigenStr);
			} else if (col.getColumnName().equals("BLK_SPEC_NUM")) {
				// Clearing the bulk spec drops its id. It also drops SAT_ID when SAT_ID holds the
				// UNKNOWN_ID bulk marker, but a real assortment id stays.
				if ((newVal.isNull() || newVal.getString().length() == 0)) {
					ds.setAssignedNull("BLK_SPEC_ID");
          
					if (!ds.isNull("SAT_ID") && ds.getBigDecimal("SAT_ID")
							.compareTo(Global.UNKNOWN_ID) == 0)
						ds.setAssignedNull("SAT_ID");
				} else {
					// reuseRecord is present when the value came from the spec picker. A typed
					// value is resolved through ProductHelper from the class code, color code,
					// spec number prefixed with '#', and edition.
					if (reuseRecord == null) {
						VariantHolder vhRsCnt = new VariantHolder();
						vhRsCnt.value = new TransientRecordSet();
						VariantHolder vhLog = new VariantHolder();
						Object[] qryAry = new Object[] {
								ds.getString("PROD_CLS_CODE"), ds.getString("COLOR_CODE"),
								"#" + newVal.getString(), ds.getString("EDITION")};

						try {
							if (!ProductHelper.getByNumber(qryAry, false, null, vhRsCnt, vhLog))
								throw new Exception((String) vhLog.value);
							else
								reuseRecord = ((RecordSet) vhRsCnt.value).getRecord(0);
						} catch (Exception e) {
							// A failed lookup, or a false result carrying the server message,
							// becomes a DataSetException, which rejects the entry.
							throw new DataSetException(e.getMessage());
						}
					}

					// The handoff record is read and cleared at once, so the next typed value is
					// looked up afresh.
					BigDecimal specId = reuseRecord.getField("SPEC_ID").getNumber();
					reuseRecord = null;
					// SAT_NUM is cleared before SAT_ID gets its marker. If clearing SAT_NUM
					// reaches the SAT_NUM branch above, that branch nulls SAT_ID, so the reverse
					// order would lose the marker.
					ds.setAssignedNull("SAT_NUM");
          
					// BLK_SPEC_ID is cleared here and assigned last, after the quantities, the
					// marker and the eigen string are in place.
					ds.setAssignedNull("BLK_SPEC_ID");
          
					// a single spec gets quantity 1; SAT_ID marks such a row with UNKNOWN_ID
					String eigenStr = specId + "=" + 1;
					// For spec id 42 the eigen string is "42=1", which puts 1 in that spec's QTY
					// column and clears the other QTY cells through fillInEigenString.
					SpecHelper.fillInEigenString(eigenStr, ds, "QTY", true);

					ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					ds.setString("EGN_STR", eigenStr);
					ds.setBigDecimal("BLK_SPEC_ID", specId);          
				}
			} else if (col.getColumnName().startsWith("QTY$")) {
				// Only lines tied to an assortment or bulk spec are checked, and only a real
				// change counts. A change is a value against null, or a different number by
				// compareTo, so 3 and 3.00 count as the same.
				if (!ds.isNull("SAT_ID") && 
						 (newVal.isNull() != ds.isNull(col.getColumnName())
								 || !newVal.isNull() && newVal.getBigDecimal().compareTo(ds.getBigDecimal(col.getColumnName())) != 0)) {
					// a manually changed quantity no longer matches the assortment
					ds.setAssignedNull("SAT_ID");

					ds.setAssignedNull("SAT_NUM");

					// A bulk spec line also loses its spec number once its quantities are edited
					// by hand.
					if (!ds.isNull("BLK_SPEC_ID"))
						ds.setAssignedNull("BLK_SPEC_NUM");
				}
			} else if (col.getColumnName().equals("BOX")) {
				// Negative box counts are rejected unless DOC_NEGATIVE_QUANTITY_ALLOWED is on for
				// RGA. Zero is accepted.
				if (!newVal.isNull() && !allowNegativeBox
						&& newVal.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("GBA_BXI.BOX"), 0));
			}
		}
	}

	/**
	 * Fills the display columns of each BXI row as it loads: the color code, the per-size QTY
	 * cells from EGN_STR, and BLK_SPEC_ID and BLK_SPEC_NUM for bulk spec lines.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowCnt, ReadWriteRow row) {
			// A failed color lookup is ignored and leaves COLOR_CODE as loaded.
			try {
				row.setString("COLOR_CODE", ColorHelper.getByColorId(
						row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
				;
			}

			// Kept for the bulk spec case below, which reads the spec id from the stored string.
			String eigenStr = row.getString("EGN_STR");
      
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);

			// SAT_ID equal to UNKNOWN_ID marks a bulk spec line written by the BLK_SPEC_NUM
			// branch. Its eigen string is the spec id, '=', then the quantity, so "42=1" gives
			// spec id 42, whose SPEC_NUM is then fetched.
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(eigenStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM",
						SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				// Assortment lines and free lines carry no bulk spec.
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
      
			// bulkDataSet is reset with its events switched off, and they are switched back on in
			// finally even if the reset throws.
			bulkDataSet.enableDataSetEvents(false);

			try {
				bulkDataSet.reset();
			} finally {
				bulkDataSet.enableDataSetEvents(true);
			}
		}
	}
	
	/**
	 * Sends the check step for the selected rows. showRowStatus enables it for CN or CI rows that
	 * are not yet checked, not suspended and not cancelled.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(checkAction);
		}
	}
	
	/**
	 * Close step, enabled for CK rows that are neither suspended nor cancelled.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(closeAction);
		}
	}
	
	/**
	 * Confirm step, enabled for PG rows that are neither suspended nor cancelled.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(confirmAction);
		}
	}
	
	/**
	 * Redo step, enabled for CN rows that are neither suspended nor cancelled.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(redoAction);
		}
	}
	
	/**
	 * Reuse step, enabled for CL rows. Suspension and cancellation are not tested for this one.
	 */
	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(reuseAction);
		}
	}
	
	/**
	 * Suspend step, enabled for rows that are not suspended, not cancelled and not CL.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(suspendAction);
		}
	}
	
	/**
	 * Resume step, enabled for suspended rows that are not cancelled.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(resumeAction);
		}
	}
	
	
	/**
	 * Uncheck step, enabled for checked rows in CI or CK that are neither suspended nor cancelled.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null); //$NON-NLS-1$
		}
		
		public void actionPerformed(ActionEvent e) {
			
			RegulationApplicationFrame.this.runActionOnServer(uncheckAction);
		}
	}

	/**
	 * Settings for the current RGA type, read from rgaTypeDataSet. They cover the GBA type,
	 * whether BXI input is on and whether that may be changed, which warehouses are required, and
	 * the ROQ/RIQ/ROA/RIA values that the RGA_TYPE validator copies into the master row.
	 */
	class RgaTypeControl {
		/**
		 * The type code last passed to loadRgaType; resetDefaults leaves it as it is.
		 */
		String rgaType;

		String gbaType;

		String rgaDescription;

		/**
		 * Value written to the master BXI_ENABLED column when the type changes.
		 */
		boolean bxiEnabled;

		/**
		 * When false, showRowStatus disables the BXI_ENABLED combo, so the type's BXI setting
		 * cannot be changed.
		 */
		boolean bxiEnabledAlt;

		/**
		 * Required-warehouse flags. validateMaster enforces them, and showRowStatus colours the
		 * matching labels.
		 */
		boolean tranWarehReqd;

		/**
		 * loadRgaType narrows this to false when the source unit has no domain record.
		 */
		boolean delivWarehReqd;

		/**
		 * loadRgaType narrows this to false when the destination unit has no domain record.
		 */
		boolean rcvWarehReqd;

		boolean roqBnd;

		boolean roqBndAlt;

		boolean roaAutoGen;

		boolean roaAutoChk;

		boolean riqBnd;

		boolean riqBndAlt;

		boolean riaAutoGen;

		boolean riaAutoChk;

		RgaTypeControl() {
			resetDefaults();
		}

		/**
		 * Defaults used when the type is missing: every flag off except the three Alt flags, and
		 * no GBA type.
		 */
		void resetDefaults() {
			bxiEnabled = false;
			bxiEnabledAlt = true;
			tranWarehReqd = false;
			delivWarehReqd = false;
			rcvWarehReqd = false;
			roqBnd = false;
			roqBndAlt = true;
			roaAutoGen = false;
			roaAutoChk = false;
			riqBnd = false;
			riqBndAlt = true;
			riaAutoGen = false;
			riaAutoChk = false;
			gbaType = null;
		}

		/**
		 * Loads the flags for rgaType. When the current row can be modified, it then narrows the
		 * delivery and receiving warehouse requirements to units that have a domain record on the
		 * server. Called by showRowStatus and by the RGA_TYPE validator.
		 */
		void loadRgaType(String rgaType, DataSet dataSet) {
			this.rgaType = rgaType;

			// Resetting first means a type not found in rgaTypeDataSet gets clean defaults, not
			// the previous type's flags.
			resetDefaults();

			DataRow keyRow = new DataRow(dataSet, new String[] {"RGA_TYPE"});
			keyRow.setString("RGA_TYPE", rgaType);

			// locate moves rgaTypeDataSet's cursor to the matching row, whose columns are read
			// below. When nothing matches, the defaults stay.
			if (dataSet.locate(keyRow, 32)) {
				gbaType = dataSet.getString("GBA_TYPE");
				bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.getBoolean(
						dataSet.getString("BXI_ENABLED_ALT"));
				riqBnd = BoolStr.getBoolean(dataSet.getString("RIQ_BND"));
				riqBndAlt = BoolStr.getBoolean(dataSet.getString("RIQ_BND_ALT"));
				roqBnd = BoolStr.getBoolean(dataSet.getString("ROQ_BND"));
				roqBndAlt = BoolStr.getBoolean(dataSet.getString("ROQ_BND_ALT"));

				tranWarehReqd = BoolStr.getBoolean(dataSet.getString("TRAN_WAREH_REQD"));
				delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
				rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));

				roaAutoGen = BoolStr.getBoolean(dataSet.getString("ROA_AUTO_GEN"));
				roaAutoChk = BoolStr.getBoolean(dataSet.getString("ROA_AUTO_CHK"));
				riaAutoGen = BoolStr.getBoolean(dataSet.getString("RIA_AUTO_GEN"));
				riaAutoChk = BoolStr.getBoolean(dataSet.getString("RIA_AUTO_CHK"));
			}

			// Domain lookups run only for editable rows, that is PG rows that are neither
			// suspended nor cancelled.
			if (canModifyRow()) {
				//*Retrieve the source unit's domain record
				if (delivWarehReqd && !masterDataSet.isNull("SRC_UNIT_ID")) {
					// abolishRecord caches the source unit's domain record. It is fetched again
					// only when SRC_UNIT_ID differs from the cached UNIT_ID, and it becomes null
					// when the server reports none.
					if (abolishRecord == null ||
							abolishRecord.getField("UNIT_ID").getNumber().compareTo(
									masterDataSet.getBigDecimal("SRC_UNIT_ID")) != 0) {
						VariantHolder unitHolder = new VariantHolder();
						unitHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();

						SysDomain sysDomainStub = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(
										SysDomain.class);
						try {
							if (sysDomainStub.get(masterDataSet.getBigDecimal("SRC_UNIT_ID"), unitHolder,
									messageHolder))
								abolishRecord = ((RecordSet) unitHolder.value).getRecord(0);
							else
								abolishRecord = null;
						} catch (Exception e) {
							// Remote failures are rethrown as DataAwareException with their
							// message.
							throw new DataAwareException(e.getMessage());
						}
					}

					//*Delivery warehouse is only required when the source unit has a domain
					delivWarehReqd = (abolishRecord == null) ? false : delivWarehReqd;
				}

				//*Retrieve the destination unit's domain record
				if (rcvWarehReqd && !masterDataSet.isNull("DEST_UNIT_ID")) {
					// destDomainRecord caches the destination unit's domain record under the same
					// rule, keyed by DEST_UNIT_ID.
					if (destDomainRecord == null ||
							destDomainRecord.getField("UNIT_ID").getNumber().compareTo(
									masterDataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
						VariantHolder unitHolder = new VariantHolder();
						unitHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();

						SysDomain sysDomainStub = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(
										SysDomain.class);
						try {
							if (sysDomainStub.get(masterDataSet.getBigDecimal("DEST_UNIT_ID"), unitHolder,
									messageHolder))
								destDomainRecord = ((RecordSet) unitHolder.value).getRecord(0);
							else
								destDomainRecord = null;
						} catch (Exception e) {
							throw new DataAwareException(e.getMessage());
						}
					}

					//*Receiving warehouse is only required when the destination unit has a domain
					rcvWarehReqd = (destDomainRecord == null) ? false : rcvWarehReqd;
				}
			}
		}
	}
    
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;
	private JdbTextField nameField;
	private JLabel nameLabel;
	private JdbTextField dateField;
	private JLabel dateLabel;
	private JdbTextField remarkField;
	private JLabel remarkLabel;
	private JPanel basicFillerPanel;
	private JPanel basicInfoPanel;
	private JdbComboBox roqBndCombo;

	private JLabel roqBndLabel;
	private JLabel infoLabel;

	private JPanel statusPanel;

	private JLabel statusLabel;

	private StorageDataSet storageDataSet;
	private JdbComboBox riqBndCombo;
	private JLabel riqBndLabel;
	private JdbComboBox roaAutoGenCombo;
	private JLabel roaAutoGenLabel;

	private JdbTextField roaGenField;

	private JLabel roaGenLabel;
	private JdbTextField amountField;
	private JLabel amountLabel;
	private JdbComboBox roaAutoChkCombo;

	private JLabel roaAutoChkLabel;
	private JLabel currencyLabel;
	private JdbComboBox riaAutoGenCombo;
	private JLabel countryLabel;

	private JdbTextField riaGenField;
	private JdbTextField addressField;
	private JLabel addressLabel;
	private JdbComboBox riaAutoChkCombo;
	private JLabel personLabel;
	private JdbTextField destUnitInvdField;
	private JLabel destUnitInvdLabel;
	private JdbTextField faxField;
	private JLabel faxLabel;
	private JdbTextField emailField;
	private JLabel emailLabel;

	private JdbButton rcvWarehFindButton;
	private JButton detailImportButton;
	private JdbTextField destUnitNumField;
	private JPanel linePanel;
	private JLabel codeLabel;
	private JdbTextField delivWarehNameField;
	private JLabel delivWarehNameLabel;
	private JdbButton delivWarehFindButton;
	private JdbTextField delivWarehField;
	private JPanel delivWarehPanel;
	private JLabel delivWarehLabel;
	private JPanel detailPanel;
	private JdbLabel chkrNameLabel;

	private JdbLabel oprCodeLabel;

	private JPanel oprInfoPanel;
	private JdbLabel destUnitNameValue;
	// Components
	private JPanel contentPanel;
	private JPanel auxPanel;
	private JdbLabel noteLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	
	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;
	private JMenuItem editMenuItem;
	private JMenuItem printMenuItem;
	private JMenuItem exportMenuItem;
	private JMenuItem closeMenuItem;

	private JMenuItem reuseMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem confirmMenuItem;

	
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel detailFooterNorthPanel;
	
	private JdbTextArea remarkArea;
	private JScrollPane remarkScroll;
	private JPanel checkPanel;
	private JCheckBox autoRefreshCheckBox;
	private JCheckBox bxiCheckBox;
	private JCheckBox detailAssisInfoCheck;

	private JLabel lineCountValue;
	private JLabel lineCountLabel;
	private JPanel bxiCountPanel;
	private JPanel bxiTotalsPanel;
	private JPanel bxiSouthPanel;
	private JdbTable bxiTable;
	private TableScrollPane bxiScroll;
	private JButton bxiClearButton;
	private JButton batchButton;
	private JButton bxiNewButton;
	private JButton bxiBatchButton;
	private JToolBar bxiToolBar;
	private JPanel bxiPanel;
	private JLabel chkrLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;
	private JdbLabel amountValue;
	private JLabel bxiBoxLabel;
	private JdbLabel boxSumLabel;

	private JdbTextField docNumberField;
	private JLabel bxiTtlBoxLabel;
	private JdbLabel detailQtySumLabel;
	private JLabel detailTtlQtyLabel;
	private JdbComboBox bxiEnabledCombo;
	private JLabel bxiEnabledLabel;
	private JdbTextField destUnitNameField;
	private JLabel destUnitNameLabel;
	private JdbButton destUnitFindButton;
	private JdbTextField destUnitNumField2;
	private JPanel destUnitPanel;
	private JLabel destUnitNumLabel;
	private JdbTextField batchField;
	private JLabel batchLabel;
	private JdbButton batchPickButton;
	private JdbTextField srcUnitNumField;
	private JPanel batchPanel;
	private JLabel batchTitle;

	private JdbComboBox rgaTypeCombo;
	private JLabel reasonLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;

	private JdbTextField rgaNumField;

	private JLabel rgaNumLabel;
	private JdbTextField refField;
	private JLabel refLabel;
	private JPanel footerFillerPanel;
	private JdbLabel refValue;
	private JLabel dateTitle;
	private JPanel controlInfoPanel;
	private JPanel controlFillerPanel;

	private JLabel tranWarehNumLabel;
	private JLabel dateBarLabel;
	
	private JPanel pickPanel;
	private JdbTextField tranWarehNumField;
	private JdbButton pickButton;
	private JLabel pickLabel;
	private JdbTextField pickCodeField;	
	
	private JPanel bxiInputPanelHolder;
	private ProductBxiInputPanel bxiInputPanel;
	private JCheckBox allCheckBox;
	private JLabel allLabel;
	private JdbLabel allValue;

	// DataSets
	private StorageDataSet bulkDataSet;
	/**
	 * Lookup data sets behind the pick lists: specs, colors, GBA progress codes, BOOLEAN codes,
	 * RGA types, GBA types, EDITION codes and assortments. They are created empty in
	 * buildComponents and filled in prepared from prepareData's slots. bulkDataSet, declared
	 * above, stores the BXI lines themselves.
	 */
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet gbaProgDataSet;
	private StorageDataSet auxDataSet;
	private StorageDataSet rgaTypeDataSet;
	private StorageDataSet gbaTypeDataSet;
	/**
	 * Spread view of detailDataSet. It is attached only while the SPREAD_OUT check box is on, and
	 * it is then registered in detailTdDataSets.
	 */
	private TdDataSet detailTdDataSet;
	/**
	 * Spread view over bulkDataSet, edited through the BXI table. linkDetailDataSets registers it
	 * as a detail data set, and beforeSave merges its changes into detailDataSet.
	 */
	private TdDataSet bxiTdDataSet;
	private StorageDataSet dueDataSet;
	private StorageDataSet satDataSet;
	private JButton closeButton;
	
	// Data collector
	private String dataCollectorDevice = null;
	/**
	 * Device and format file for detail import, read from DATA_COLLECTOR_DEVICE and
	 * DATA_COLLECTOR_FORMAT_FILE. Import stays disabled unless both are non-empty.
	 */
	private String dataCollectorFormatFile = null;
	// Box code matching rule
	private String boxCodeMatchingRule = null;
	/**
	 * Compiled from BOX_CODE_MATCHING_RULE. Imported codes that fully match it are tried as box
	 * codes before product codes.
	 */
	private Pattern boxCodePattern = null;
	
	/**
	 * DOC_NEGATIVE_QUANTITY_ALLOWED for RGA. It governs detail QTY and BXI BOX.
	 */
	private boolean allowNegativeBox = false;
	// Settings
	private boolean initialized;
	/**
	 * Freeze-at-wrong-formula setting for the BXI input panel. The initialized field just above
	 * holds the product input panel's setting of the same kind.
	 */
	private boolean productBxiFreezeAtWrong;
	/**
	 * DOC_BXI_UNIT_VISIBLE for RGA. When false, prepared hides the BXI unit code and name columns.
	 */
	private boolean autoCheck = false;
	/**
	 * FREE_PRODUCT_BXI_ENABLED for RGA. When false, every BXI line needs an assortment, and
	 * together with display mode "N" it hides the spread BXI quantities.
	 */
	private boolean confirmEnabled = true;
	/**
	 * BULK_PRODUCT_BXI_ENABLED for RGA. It shows the bulk spec columns and turns on bulk input in
	 * the BXI panel and in the batch dialog.
	 */
	private boolean bulkBxiEnabled = true;

	/**
	 * PRODUCT_BXI_DISPLAY_MODE for RGA. Modes "N" and "B" show assortment names, and "N" with free
	 * BXI off hides the spread quantities.
	 */
	private String bxiDisplayMode = BXI_DISPLAY_DEFAULT;
	
	private String filterText = "";
	
	/**
	 * ASSORTED_STOCK_UNIT_UNBINDING. validateDetail keeps an eigen string bound to its owner when
	 * this is null or "N", or when it is "S" and the owner is not the frame's owner.
	 */
	private String assortedStockUnitUnbinding = null;

	/**
	 * Stock limit settings passed to the product and BXI input panels in prepared.
	 */
	private String productStockLimit;
	private String productBxiStockLimit;
	/**
	 * DEFAULT_DAYS_IN_DOC_FILTER. It stays -1, meaning no default date range, when the parameter
	 * is missing or not a number.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * Owner company id from the consumer environment, read once when the frame object is built.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
	.getEnv("OWNER_ID");

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			RegulationApplicationFrame.class.getPackage().getName() + ".Res");
	/**
	 * Shared flag holder, reloaded by showRowStatus and by the RGA_TYPE validator.
	 */
	private RgaTypeControl rgaTypeControl = new RgaTypeControl();
	
	/**
	 * True while the RGA_TYPE validator writes the new type's values into the master row. Those
	 * writes reach showRowStatus through the BXI_ENABLED listener while RGA_TYPE still holds the
	 * old value, so showRowStatus skips reloading the flags during that window.
	 */
	private boolean dirty = false;
	/**
	 * Owner company record loaded in prepareData, or null if the lookup fails. It supplies the
	 * default transfer warehouse for new rows.
	 */
	private Record companyRecord = null;
	/**
	 * Source unit record passed from the picker to the SRC_UNIT_NUM validator and cleared after
	 * use.
	 */
	private Record lineRecord = null;
	/**
	 * Destination unit record passed from the picker to the DEST_UNIT_NUM validator and cleared
	 * after use.
	 */
	private Record destUnitRecord = null;

	/**
	 * Resolves a typed or picked delivery warehouse under the row's source unit, then fills its id
	 * and name and points both input panels at it.
	 */
	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) {
			BigDecimal srcUnitId = dataSet
					.getBigDecimal("SRC_UNIT_ID");

			// A null or zero SRC_UNIT_ID counts as no source unit.
			if ((srcUnitId != null) && (srcUnitId.intValue() != 0)) {
				// An empty entry becomes null and clears the warehouse id and name.
				if (variant.getString().length() == 0) {
					variant.setNull(1);
					dataSet.setAssignedNull("DELIV_WAREH_ID");
					dataSet.setAssignedNull("DELIV_WAREH_NAME");
				} else {
					// The server lookup is skipped when the picker has already supplied the record
					// for this number; otherwise warehouses of kind "WH" under the source unit are
					// searched.
					if ((delivWarehRecord == null)
							|| !delivWarehRecord.getField("UNIT_NUM")
									.getString().equals(variant.getString())) {
						VariantHolder recordSetHolder = new VariantHolder();

						recordSetHolder.value = new TransientRecordSet();

						VariantHolder resultHolder = new VariantHolder();

						try {
							if (!SysUnitHelper
									.get(dataSet.getBigDecimal("SRC_UNIT_ID"),
											variant.toString(), "WH",true, RegulationApplicationFrame.this,
											recordSetHolder, resultHolder)) {
								throw new Exception(
										(String) resultHolder.value);
							}

							delivWarehRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							// The stored number replaces what was typed, so the column holds the
							// warehouse's own spelling of it.
							variant.setString(delivWarehRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception e) {
							throw new DataAwareException(
									1004,
									e.getMessage(), column, destUnitNumField2);
						}
					}

					dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord
							.getField("UNIT_ID").getNumber());
					dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord
							.getField("UNIT_NAME").getString());
					// Cleared so that the next entry is resolved again.
					delivWarehRecord = null;
					// Both quick-input panels now take stock from the chosen warehouse.
					productInputPanel.setUnitId(masterDataSet
							.getBigDecimal("DELIV_WAREH_ID"));
					bxiInputPanel.setUnitId(masterDataSet
							.getBigDecimal("DELIV_WAREH_ID"));
				}
			} else {
				// Without a source unit nothing is looked up. A required-field message names the
				// source unit, focus returns to the field, and validate returns without throwing.
				JOptionPane
						.showMessageDialog(
								RegulationApplicationFrame.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_REQUIRED"),
												new Object[] { DataModel
														.getDefault()
														.getCaption(
																"SRC_UNIT.SRC_UNIT_NUM") }),
								RegulationApplicationFrame.this.getTitle(),
								0);
				delivWarehField
						.requestFocusInWindow();
			}
		}
	}

	/**
	 * Opens the warehouse picker for the source unit. In delivery modes that include the sender,
	 * the picker also receives the add or modify privilege id that matches the row's state.
	 */
	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal srcUnitId = dataSet
					.getBigDecimal("SRC_UNIT_ID");

			if ((srcUnitId != null) && (srcUnitId.intValue() != 0)) {
				RecordSet recordSet;
				boolean allOwner = (deliveryMode.equals("DELIVER")
						|| deliveryMode.equals("DELIVER AND RECEIVER")) ? true
						: false;

				if ((recordSet = SysOwnerUnitSelectDialog.select(
						RegulationApplicationFrame.this, srcUnitId, "WH",
						null, false, true, allOwner ? dataSet
								.isEditingNewRow() ? "REGULATION_APPLICATION_ADD"
								: "REGULATION_APPLICATION_MODIFY"
								: "")) != null) {
					// Kept for the validator that runs when the returned number is written.
					delivWarehRecord = recordSet.getRecord(0);

					Variant delivWarehNum = new Variant(Variant.STRING);

					delivWarehNum.setString(delivWarehRecord.getField(
							"UNIT_NUM").getString());

					return delivWarehNum;
				}

				// A cancelled picker leaves the cell unchanged.
				return null;
			} else {
				JOptionPane
						.showMessageDialog(
								RegulationApplicationFrame.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_REQUIRED"),
												new Object[] { DataModel
														.getDefault()
														.getCaption(
																"SRC_UNIT.SRC_UNIT_NUM") }),
								RegulationApplicationFrame.this.getTitle(),
								0);
				delivWarehField
						.requestFocusInWindow();
			}

			return null;
		}
	}

	/**
	 * Turning BXI input on empties the product lines, and turning it off empties the box lines. A
	 * document therefore holds only the kind of line its mode uses.
	 */
	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (BoolStr.getBoolean(variant.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiTdDataSet.deleteAllRows();
			}

			// When BXI is turned on while the product tab is showing, the BXI tab is selected
			// instead.
			if (BoolStr.getBoolean(variant.getString())
					&& (detailPane.getSelectedComponent() == detailPanel)) {
				detailPane.setSelectedComponent(bxiPanel);
			}

			// Re-evaluates the BXI tab state, label colours and workflow actions for the new mode.
			showRowStatus();
		}
	}
	/**
	 * Handoff records. A picker, batch routine or key validator stores the chosen record here, and
	 * the matching column validator uses it instead of a server lookup and then clears it. While
	 * one of them is non-null, other validators skip work on the row being filled.
	 */
	private Record delivWarehRecord = null;
	private Record confirmRecord = null;
	private Record checkRecord = null;
	private Record productRecord = null;
	private Record editionRecord = null;
	private Record colorRecord = null;
	private Record reuseRecord = null;
	private Record currentBxiRecord = null;
	/**
	 * Cached domain record of the source unit, matched on UNIT_ID; null when the unit has none.
	 */
	private Record abolishRecord = null;
	/**
	 * Cached domain record of the destination unit, matched on UNIT_ID.
	 */
	private Record destDomainRecord = null;	
	// Product class formula
	private String currentCode;

	/**
	 * Fills the class columns of a product or BXI row from a product class code.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet detailDataSet, Column column,
				Variant newValue) throws Exception {
			// Skipped while the PROD_CODE or COLOR_ID validator is writing PROD_CLS_CODE, because
			// those validators fill the class columns themselves.
			if (productRecord == null && colorRecord == null) {
				String code = newValue.getString();
				// An empty code clears the class, its extended formula columns, the color and the
				// edition.
				if (code.length() == 0) {
					detailDataSet.setAssignedNull("PROD_CLS_ID");
					detailDataSet.setAssignedNull("PROD_NAME");
					detailDataSet.setAssignedNull("SPEC_GRP_ID");
					detailDataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender
							.clearExtendedColumnValues(currentCode,
									(StorageDataSet) detailDataSet);
					detailDataSet.setAssignedNull("COLOR_ID");
					detailDataSet.setAssignedNull("EDITION");
				} else {
					if (null == currentBxiRecord) { // respond to manually input
						// Only a typed code queries the server. The holder carries a two-element
						// array, and the class record is read from its first slot.
						VariantHolder v = new VariantHolder();
						TransientRecordSet[] sets = new TransientRecordSet[2];
						sets[0] = new TransientRecordSet();
						v.value = sets;
						VariantHolder ex = new VariantHolder();
						if (!ProductClassHelper.get(code, true,
								RegulationApplicationFrame.this, v, ex))
							throw new Exception((String) ex.value);
						currentBxiRecord = ((RecordSet[]) v.value)[0]
								.getRecord(0);
						// The stored code replaces what was typed.
						newValue
								.setString(currentBxiRecord.getField(
										"PROD_CLS_CODE").getString());
					}
					try {
						detailDataSet.setBigDecimal("PROD_CLS_ID",
								currentBxiRecord.getField("PROD_CLS_ID")
										.getNumber());
						detailDataSet.setString("PROD_NAME", currentBxiRecord
								.getField("PROD_NAME").getString());
						detailDataSet.setString("SPEC_GRP_ID", currentBxiRecord
								.getField("SPEC_GRP_ID").getString());
						detailDataSet.setBigDecimal("QTY_DIGIT",
								currentBxiRecord.getField("QTY_DIGIT")
										.getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(currentCode,
										(StorageDataSet) detailDataSet,
										currentBxiRecord);
						// Color and edition are filled only for single-color or single-edition
						// classes that define one. Otherwise the row keeps its current values.
						BigDecimal color_id = !BoolStr.getBoolean(currentBxiRecord
								.getField("MULTI_COLOR").getString())
								&& !currentBxiRecord.getField("COLOR_ID")
										.isNull() ? currentBxiRecord.getField(
								"COLOR_ID").getNumber() : null;
						String edition = !BoolStr.getBoolean(currentBxiRecord
								.getField("MULTI_EDITION").getString())
								&& !currentBxiRecord.getField("EDITION")
										.isNull() ? currentBxiRecord.getField(
								"EDITION").getString() : null;
						if (color_id != null)
							detailDataSet.setBigDecimal("COLOR_ID", color_id);
						if (edition != null)
							detailDataSet.setString("EDITION", edition);
					} finally {
						// Always cleared, even when a write fails, so a stale record never feeds a
						// later validation.
						currentBxiRecord = null;
					}
				}
			}
		}
	}

	/**
	 * Picks one product class and hands its record to the class-code validator, which then skips
	 * its own lookup.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet rs = ProductClassSelectDialog.select(
					RegulationApplicationFrame.this, null, false, false);

			if (rs != null) {
				currentBxiRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(currentBxiRecord.getField("PROD_CLS_CODE")
						.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Fills every product column of a row from a product code: ids, class, name, digits, extended
	 * columns, color, spec and edition.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet detailDataSet, Column column,
				Variant newValue) throws Exception {

			String code = newValue.getString();
			// An empty code clears the product together with its class, extended columns, color,
			// spec and edition.
			if (code.length() == 0) {
				detailDataSet.setAssignedNull("PROD_ID");
				detailDataSet.setAssignedNull("PROD_CLS_ID");
				detailDataSet.setAssignedNull("PROD_CLS_CODE");
				detailDataSet.setAssignedNull("PROD_NAME");
				detailDataSet.setAssignedNull("SPEC_GRP_ID");
				detailDataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						currentCode, (StorageDataSet) detailDataSet);
				detailDataSet.setAssignedNull("COLOR_ID");
				detailDataSet.setAssignedNull("SPEC_ID");
				detailDataSet.setAssignedNull("EDITION");
			} else {
				// A handed-over record is used when its code matches. It can come from the picker,
				// batch entry, quick input or spread key validation. Otherwise the product is
				// looked up by number.
				if (productRecord == null
						|| !productRecord.getField("PROD_CODE").getString()
								.equals(code)) {
					VariantHolder v = new VariantHolder();
					v.value = new TransientRecordSet();
					VariantHolder ex = new VariantHolder();
					if (!ProductHelper.getByNumber(code, true,
							RegulationApplicationFrame.this, v, ex))
						throw new Exception((String) ex.value);
					productRecord = ((RecordSet) v.value).getRecord(0);
					newValue.setString(productRecord.getField("PROD_CODE")
							.getString());
				}
				// While productRecord is non-null, the PROD_CLS_CODE and COLOR_ID validators run
				// by these writes skip their own lookups.
				try {
					detailDataSet.setBigDecimal("PROD_ID", productRecord
							.getField("PROD_ID").getNumber());
					detailDataSet.setBigDecimal("PROD_CLS_ID", productRecord
							.getField("PROD_CLS_ID").getNumber());
					detailDataSet.setString("PROD_CLS_CODE", productRecord
							.getField("PROD_CLS_CODE").getString());
					detailDataSet.setString("PROD_NAME", productRecord
							.getField("PROD_NAME").getString());
					detailDataSet.setBigDecimal("QTY_DIGIT", productRecord
							.getField("QTY_DIGIT").getNumber());
					detailDataSet.setString("SPEC_GRP_ID", productRecord
							.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender
							.fillInExtendedColumnValues(currentCode,
									(StorageDataSet) detailDataSet,
									productRecord);
					detailDataSet.setBigDecimal("COLOR_ID", productRecord
							.getField("COLOR_ID").getNumber());
					detailDataSet.setBigDecimal("SPEC_ID", productRecord
							.getField("SPEC_ID").getNumber());
					detailDataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());
				} finally {
					// Cleared in finally, so a failed write does not leave the record behind.
					productRecord = null;
				}
			}
		}
	}

	/**
	 * Picks one product and hands its record to the PROD_CODE validator.
	 */
	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet rs = ProductSelectDialog.select(
					RegulationApplicationFrame.this, null, false, false);

			if (rs != null) {
				productRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(productRecord.getField("PROD_CODE")
						.getString());
				return v;
			} else {
				return null;
			}

		}
	}

	/**
	 * Rounds a detail quantity half up to QTY_DIGIT places, then rejects a negative result unless
	 * negative quantities are allowed. With QTY_DIGIT 0, for example, 2.5 becomes 3 and -0.4
	 * becomes 0, which passes.
	 */
	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataset, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				BigDecimal qty = newValue.getBigDecimal();
				newValue.setBigDecimal(qty.setScale(dataset.getBigDecimal(
						"QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
				if (!allowNegativeBox
						&& newValue.getBigDecimal()
								.compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("GBA_DTL.QTY"),
							Integer.valueOf(0)));
			}
		}

	}

	/**
	 * Picks an edition among those of the row's product class.
	 */
	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			// Without a class there is nothing to choose from, so the cell stays unchanged.
			if (dataset.isNull("PROD_CLS_ID"))
				return null;

			RecordSet rs = EditionInProductSelectDialog.select(
					RegulationApplicationFrame.this, dataset
							.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				editionRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(editionRecord.getField("EDITION").getString());
				return v;
			} else {
				return null;
			}

		}
	}

	/**
	 * Checks a color for a product or BXI row and fills the class and edition from the
	 * product-color record.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet detailDataSet, Column column,
				Variant newValue) throws RemoteException {
			// skipped while a product or product class record is being filled in
			if (productRecord == null && currentBxiRecord == null
					&& !newValue.isNull()) {
				// Without a picker record the color must belong to a class. If the row has no
				// class, a required-column error is raised on PROD_CLS_CODE; otherwise the pair of
				// class id and color id is looked up.
				if (colorRecord == null) {
					if (detailDataSet.isNull("PROD_CLS_ID"))
						throw new ColumnRequiredException(detailDataSet
								.getColumn("PROD_CLS_CODE"));
					else {
						VariantHolder v = new VariantHolder();
						VariantHolder ex = new VariantHolder();
						if (!ProductColorHelper.get(
								new Object[] {
										detailDataSet
												.getBigDecimal("PROD_CLS_ID"),
										newValue.getBigDecimal() }, v, ex))
							throw new RuntimeException((String) ex.value);
						colorRecord = ((RecordSet) v.value).getRecord(0);
					}
				}
				try {
					// A color chosen before any class fills the class columns from the color
					// record.
					if (detailDataSet.isNull("PROD_CLS_ID")) {
						detailDataSet.setBigDecimal("PROD_CLS_ID", colorRecord
								.getField("PROD_CLS_ID").getNumber());
						detailDataSet.setString("PROD_CLS_CODE", colorRecord
								.getField("PROD_CLS_CODE").getString());
						detailDataSet.setString("PROD_NAME", colorRecord
								.getField("PROD_NAME").getString());
						detailDataSet.setString("SPEC_GRP_ID", colorRecord
								.getField("SPEC_GRP_ID").getString());
						detailDataSet.setBigDecimal("QTY_DIGIT", colorRecord
								.getField("QTY_DIGIT").getNumber());
					}
					// The edition changes only for single-edition colors that have an edition
					// differing from the row's current one.
					String edition = !BoolStr.getBoolean(colorRecord.getField(
							"MULTI_EDITION").getString())
							&& !colorRecord.getField("EDITION").isNull()
							&& !colorRecord.getField("EDITION").getString()
									.equals(detailDataSet.getString("EDITION")) ? colorRecord
							.getField("EDITION").getString()
							: null;
					if (edition != null)
						detailDataSet.setString("EDITION", edition);
				} finally {
					// Cleared even when a write fails.
					colorRecord = null;
				}
			}
		}

	}

	/**
	 * Offers the colors of the row's class, or every product color when no class is set yet.
	 */
	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet rs = null;
			if (dataset.isNull("PROD_CLS_ID"))
				rs = ProductColorSelectDialog.select(
						RegulationApplicationFrame.this, null, false, false);
			else
				rs = ColorInProductSelectDialog.select(
						RegulationApplicationFrame.this, dataset
								.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				// The picked record is left for the COLOR_ID validator.
				colorRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v
						.setString(colorRecord.getField("COLOR_CODE")
								.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * bxiCheckBox, the assistance-input box in the product toolbar, shows or hides the product
	 * quick-input panel.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(bxiCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	/**
	 * Shows or hides the PSS info panel. When shown, the panel receives the current unit scope and
	 * the current line.
	 */
	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(detailAssisInfoCheck.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
				sendPssInfo();
			}
		}
	}

	/**
	 * Sends the current flat line to the info panel while spread view is off; the spread view has
	 * its own navigation listener.
	 */
	private class DetailDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (!autoRefreshCheckBox.isSelected()) {
				sendPssInfo();
			}
		}
	}

	/**
	 * BXI key validation reuses the spread product view's listener, which resolves PROD_CODE for
	 * the edited key combination in the underlying data set.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet dataset, ReadWriteRow row) {
			detailTdDataSet.getKeysValidateListener().validate(dataset, row);
		}
	}

	/**
	 * After the BXI view stores its rows, bulkDataSet is reset with its events off, and they are
	 * restored in finally.
	 */
	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			bulkDataSet.enableDataSetEvents(false);
			try {
				bulkDataSet.reset();
			} finally {
				bulkDataSet.enableDataSetEvents(true);
			}
		}
	}
	// Delivery mode
	private String deliveryMode;

	/**
	 * One instance per workflow step. The menu items use the same objects, and runActionOnServer
	 * tests their class to choose the remote method.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private CloseAction closeAction = new CloseAction();
	
	private ReuseAction reuseAction = new ReuseAction();
	
	private SuspendAction suspendAction = new SuspendAction();
	
	private ResumeAction resumeAction = new ResumeAction();
	
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Before a save of a BXI document, rebuilds the product lines from the box lines.
	 */
	protected boolean beforeSave() {
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {      
			boolean wasBxiEnabled = true;

			// When the status flag tested here is set, the original row shows whether BXI_ENABLED
			// was already on. Otherwise BXI counts as having been on.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow row = new DataRow(masterDataSet);
				masterDataSet.getOriginalRow(masterDataSet, row);
				wasBxiEnabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
			}

			// If BXI was already on, detailDataSet is reset before the merge. If it has just been
			// switched on, the product lines are deleted.
			if (wasBxiEnabled)
				detailDataSet.reset();
			else
				detailDataSet.deleteAllRows();

			// Merges the BXI view's changes into detailDataSet. The argument lists name QTY and
			// BOX on the BXI side, PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION as match keys,
			// PROD_ID and PROD_CODE as product columns, and QTY as the detail quantity.
			DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, new String[] {"QTY"},
					new String[] {"BOX"}, detailDataSet, new String[] {"PROD_CLS_ID",
							"COLOR_ID", "SPEC_ID", "EDITION"}, new String[] {"PROD_ID",
							"PROD_CODE"}, new String[] {"QTY"});
		}

		// This check never blocks a save.
		return true;
	}

	/**
	 * After moving to another master row, the unit scope is resynced while either product panel is
	 * showing.
	 */
	@Override
	protected void afterNavigate() {
		super.afterNavigate();

		if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
			syncUnitScope();
	}

	/**
	 * Adds pickers to the list filter's conditions for source and destination units, warehouses,
	 * operator and checker.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"SRC_UNIT_NUM", "DELIV_WAREH_NUM", "DEST_UNIT_NUM", "RCV_WAREH_NUM",
				"OPR_CODE", "CHKR_NUM"}, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
				Object pickedValue = null;
				String fn = item.name;

				if (fn.equals("SRC_UNIT_NUM") || fn.equals("DELIV_WAREH_NUM")
						|| fn.equals("RCV_WAREH_NUM") || fn.equals("DEST_UNIT_NUM")) {
					// Source unit conditions use unit kind "VE", warehouse conditions use "WH",
					// and destination unit conditions apply no kind filter.
					String scr = "VE";

					if (fn.equals("DELIV_WAREH_NUM") || fn.equals("RCV_WAREH_NUM"))
						scr = "WH";
					else if (fn.equals("DEST_UNIT_NUM"))
						scr = null;

					// Multi-select picker over the owner's units.
					RecordSet rs = SysOwnerUnitSelectDialog.select(
							RegulationApplicationFrame.this, ownerId, scr, null, true, true);

					if (rs != null) {
						int cnt = rs.recordCount();

						// Several picks produce a String array of numbers; a single pick produces
						// one String.
						if (cnt > 1) {
							String[] ary = new String[cnt];

							for (int i = 0; i < cnt; ++i)
								ary[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

							pickedValue = ary;
						} else
							pickedValue = rs.getRecord(0).getField("UNIT_NUM").getString();
					}
				} else if (fn.equals("OPR_CODE") || fn.equals("CHKR_NUM")) {
					RecordSet rs = SysOwnerPersonnelSelectDialog.select(
							RegulationApplicationFrame.this, ownerId, "US", null, true, true);

					if (rs != null) {
						int cnt = rs.recordCount();

						if (cnt > 1) {
							String[] ary = new String[cnt];

							// OPR_CODE matches personnel codes and CHKR_NUM matches personnel
							// numbers.
							for (int i = 0; i < cnt; ++i)
								ary[i] = rs.getRecord(i).getField(
										fn.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
										.getString();

							pickedValue = ary;
						} else
							pickedValue = rs.getRecord(0).getField(
									fn.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
									.getString();
					}
				}

				// A cancelled picker leaves the holder untouched and returns false.
				if (pickedValue != null)
					holder.value = pickedValue;

				return pickedValue != null;
			}
		});
	}

	/*
	 * (non-JavaDoc)
	 * 
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#showRowStatus()
	 */
	@Override
	protected void showRowStatus() {
		// Refreshes the type-driven labels, the BXI tab, the suspended and cancelled labels, and
		// the enabled state of every workflow action for the current row or selection.
		if (!dirty) {
			rgaTypeControl.loadRgaType(masterDataSet.getString("RGA_TYPE"),
					rgaTypeDataSet);
		}
		dateBarLabel
				.setForeground(rgaTypeControl.tranWarehReqd ? SystemColor.activeCaption
						: null);
		delivWarehLabel
				.setForeground(rgaTypeControl.delivWarehReqd ? SystemColor.activeCaption
						: null);
		codeLabel
				.setForeground(rgaTypeControl.rcvWarehReqd ? SystemColor.activeCaption
						: null);
		// The BXI combo is editable only when the row can be updated and the type allows BXI to be
		// changed.
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
				&& rgaTypeControl.bxiEnabledAlt);
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));
		// A row without BXI cannot stay on the BXI tab, which is then disabled.
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
				bxiEnabled);
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirm = false;
		boolean redo = false;
		boolean check = false;
		boolean uncheck = false;
		boolean close = false;
		boolean reuse = false;
		boolean suspend = false;
		boolean resume = false;
		boolean abolish = false;

		VariantHolder ph = new VariantHolder();

		// A row with unsaved changes enables no workflow action, because every flag stays false.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				// With several rows selected, an action is enabled only if every selected row allows it.
				boolean saveLoading = masterLoading;
				// The cursor walks the selection with masterLoading raised and events muted, then
				// returns to saveRow. For example, with one PG and one CN row selected, confirm
				// fails on the CN row, while abolish stays on if both rows pass the privilege
				// check.
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int saveRow = masterDataSet.getRow();
				try {
					int[] rows = listTable.getSelectedRows();
					confirm = true;
					redo = true;
					check = true;
					uncheck = true;
					close = true;
					reuse = true;
					suspend = true;
					resume = true;
					abolish = true;
					for (int row : rows) {
						masterDataSet.goToRow(row);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						checked = BoolStr.getBoolean(masterDataSet
								.getString("CHECKED"));
						// Once a flag is false, && skips the remaining tests, including the
						// privilege check, for the later rows.
						confirm = confirm
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CONFIRM", ph);
						redo = redo
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_REDO", ph);
						check = check
								&& (progress
										.equals("CN") || progress
										.equals("CI"))
								&& !checked
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CHECK", ph);
						uncheck = uncheck
								&& (progress
										.equals("CI") || progress
										.equals("CK"))
								&& checked
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_UNCHECK", ph);
						close = close
								&& progress
										.equals("CK")
								&& !suspended
								&& !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CLOSE", ph);
						reuse = reuse
								&& progress
										.equals("CL")
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_CREUSE", ph);
						suspend = suspend
								&& !suspended
								&& !cancelled
								&& !progress
										.equals("CL")
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_SUSPEND", ph);
						resume = resume && suspended && !cancelled
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_RESUME", ph);
						abolish = abolish
								&& !suspended
								&& !cancelled
								&& (progress
										.equals("PG") || progress
										.equals("CN"))
								&& checkUnitPrivilege(
										"REGULATION_APPLICATION_ABOLISH", ph);
					}
				} finally {
					masterDataSet.goToRow(saveRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = saveLoading;
				}
			} else {
				// Single row: PG enables confirm and abolish. CN enables redo and abolish, plus
				// check when unchecked. CI enables check or uncheck depending on CHECKED. CK
				// enables close, plus uncheck when checked. CL enables reuse. Suspend and resume
				// follow SUSPENDED, and every step also needs checkUnitPrivilege.
				confirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_CONFIRM",
								ph);
				redo = progress.equals("CN")
						&& !suspended && !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_REDO",
								ph);
				check = (progress.equals("CN") || progress
						.equals("CI"))
						&& !checked
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_CHECK",
								ph);
				uncheck = (progress.equals("CI") || progress
						.equals("CK"))
						&& checked
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_UNCHECK",
								ph);
				close = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_CLOSE",
								ph);
				reuse = progress.equals("CL")
						&& checkUnitPrivilege("REGULATION_APPLICATION_CREUSE",
								ph);
				suspend = !suspended
						&& !cancelled
						&& !progress
								.equals("CL")
						&& checkUnitPrivilege("REGULATION_APPLICATION_SUSPEND",
								ph);
				resume = suspended && !cancelled
						&& checkUnitPrivilege("REGULATION_APPLICATION_RESUME",
								ph);
				abolish = !suspended
						&& !cancelled
						&& (progress.equals("PG") || progress
								.equals("CN"))
						&& checkUnitPrivilege("REGULATION_APPLICATION_ABOLISH",
								ph);
			}
		}
		confirmAction.setEnabled(!confirm);
		confirmAction.setEnabled(confirm);
		redoAction.setEnabled(!redo);
		redoAction.setEnabled(redo);
		checkAction.setEnabled(!check);
		checkAction.setEnabled(check);
		uncheckAction.setEnabled(!uncheck);
		uncheckAction.setEnabled(uncheck);
		closeAction.setEnabled(!close);
		closeAction.setEnabled(close);
		reuseAction.setEnabled(!reuse);
		reuseAction.setEnabled(reuse);
		suspendAction.setEnabled(!suspend);
		suspendAction.setEnabled(suspend);
		resumeAction.setEnabled(!resume);
		resumeAction.setEnabled(resume);
		abolishAction.setEnabled(!abolish);
		abolishAction.setEnabled(abolish);
	}

	/**
	 * Adds one product line with quantity 1 for each product picked in a multi-select dialog.
	 */
	protected void detailBatch() {
		RecordSet rs;
		if ((rs = ProductSelectDialog.select(this, null, true,
				false)) != null) {
			// An empty new line is dropped rather than posted, because posting it would fail the
			// PROD_CODE check.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}
			for (int i = 0; i < rs.recordCount(); i++) {
				// Setting productRecord before the insert lets the PROD_CODE validator fill the
				// line from this record without a server call.
				productRecord = rs.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", productRecord.getField(
						"PROD_CODE").getString());
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * Checks the required master columns in order and throws at the first failure, naming the
	 * component to focus.
	 */
	protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
			throws Exception {
		if (master.getString("RGA_TYPE").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RGA_TYPE"),
					rgaTypeCombo);
		}
		if (master.getString("SRC_UNIT_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(master.getColumn("SRC_UNIT_NUM"),
					srcUnitNumField);
		}
		if (master.getString("DEST_UNIT_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(
					master.getColumn("DEST_UNIT_NUM"), destUnitNumField2);
		}
		// Source and destination units must differ.
		if (master.getBigDecimal("SRC_UNIT_ID").equals(
				master.getBigDecimal("DEST_UNIT_ID"))) {
			throw new Exception(
					MessageFormat
							.format(
									DataModel
											.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
									DataModel.getDefault()
											.getCaption("DEST_UNIT"),
									DataModel.getDefault()
											.getCaption("SRC_UNIT")));
		}
		if (master.getString("ROA_AUTO_GEN").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("ROA_AUTO_GEN"),
					roaAutoGenCombo);
		}
		if (master.getString("RIA_AUTO_GEN").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RIA_AUTO_GEN"),
					riaAutoGenCombo);
		}
		if (master.getString("ROA_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("ROA_AUTO_CHK"),
					roaAutoChkCombo);
		}
		if (master.getString("RIA_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RIA_AUTO_CHK"),
					riaAutoChkCombo);
		}
		if (master.getString("ROQ_BND").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("ROQ_BND"),
					roqBndCombo);
		}
		if (master.getString("RIQ_BND").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("RIQ_BND"),
					riqBndCombo);
		}
		if (master.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(master
					.getColumn("BXI_ENABLED"), bxiEnabledCombo);
		}
		// Warehouse requirements come from the type flags. The basic-info tab is selected first so
		// the offending field is visible.
		if (rgaTypeControl.tranWarehReqd
				&& master.getString("TRAN_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(master
					.getColumn("TRAN_WAREH_NUM"), tranWarehNumField);
		}
		if (rgaTypeControl.delivWarehReqd
				&& master.getString("DELIV_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(master
					.getColumn("DELIV_WAREH_NUM"), delivWarehField);
		}
		if (rgaTypeControl.rcvWarehReqd
				&& master.getString("RCV_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(master
					.getColumn("RCV_WAREH_NUM"), delivWarehField);
		}
	}

	/**
	 * Completes and checks a product or BXI line before it is posted.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow detail,
			ReadRow oldDetail) throws Exception {
		String egnStr;
		BigDecimal specOwnerId;

		if (dataSet == detailDataSet) {
			if (detail.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("PROD_CODE"),
						detailTable);
			}
			if (detail.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("QTY"),
						detailTable);
			}
			if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
				detail.setBigDecimal("LINE_NUM", dataSet
						.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
			// ROW_NUM is assigned once and then kept.
			if (detail.isNull("ROW_NUM")) {
				detail.setBigDecimal("ROW_NUM", dataSet
						.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
			}
		} else if (dataSet == bxiTdDataSet) {
			if (detail.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail
						.getColumn("PROD_CLS_CODE"), bxiTable);
			}
			if (detail.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail
						.getColumn("COLOR_CODE"), bxiTable);
			}
			if (detail.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("BOX"),
						bxiTable);
			}
			// Without free BXI input, every line must use an assortment.
			if (!confirmEnabled && detail.isNull("SAT_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("SAT_NUM"),
						bxiTable);
			}
			egnStr = detail.getString("EGN_STR");
			// Free lines build their eigen string from the QTY columns. Assortment and bulk spec
			// lines reuse the stored string with its owner part removed.
			String unitEgnStr = detail.isNull("SAT_ID") ? SpecHelper
					.calculateEigenString(detail, "SPEC_GRP_ID",
							"QTY") : SpecHelper
					.stripEigenStringOwner(detail
							.getString("EGN_STR"));
			// A line without any quantity is rejected.
			if (unitEgnStr.length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(detail.getColumn("EGN_STR"),
						bxiTable);
			}
			// UNIT_QTY is the per-box total, the sum of the line's QTY columns.
			detail.setBigDecimal("UNIT_QTY", detail
					.getBigDecimal("QTY$SUM"));
			// Free lines, with neither bulk spec nor assortment, get an extra check on that total.
			if (detail.isNull("BLK_SPEC_ID") && detail.isNull("SAT_ID")) {
				SpecHelper.checkFreeBxi(detail.getBigDecimal("UNIT_QTY"));
			}
			// The owner comes from the original string. The per-unit string is bound to it again
			// when ASSORTED_STOCK_UNIT_UNBINDING is unset or "N", or when it is "S" and the owner
			// is not this frame's owner. In every other case the string is saved without an owner.
			specOwnerId = SpecHelper.getEigenStringOwner(egnStr);
			if (specOwnerId != null
					&& (assortedStockUnitUnbinding == null
							|| assortedStockUnitUnbinding.equalsIgnoreCase("N") 
							|| assortedStockUnitUnbinding
							.equalsIgnoreCase("S") && specOwnerId.compareTo(ownerId) != 0)) {
				unitEgnStr = SpecHelper.bindEigenStringOwner(unitEgnStr,
						specOwnerId);
			}
			detail.setString("EGN_STR", unitEgnStr);
			if (detail.isNull("BOX")) {
				throw new ColumnRequiredException(detail.getColumn("BOX"),
						bxiTable);
			}
			// Same line numbering rule as for product lines.
			if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
				detail
						.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
								"MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		}
	}
	
	/**
	 * Line actions for the BXI table, registered with the frame in linkDetailDataSets.
	 */
	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction batchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	
	private BxiClearAction bxiClearAction = new BxiClearAction();

	/**
	 * Imports product lines from a data collector. It uploads a file from the configured device,
	 * parses it with the configured format, and adds each scanned code's quantity to the product
	 * lines, expanding box codes into their contents.
	 */
	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/import.png")));
			}

			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			// A pending edit is posted first, so the import starts from a stored row.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			// Shared with the ProcessingDialog. It holds 0 while the import runs; any other value
			// ends the loop, and after a failed record the worker waits for it to change.
			final ObjectHolder progress = new ObjectHolder();

			progress.object = Integer.valueOf(0);

			final ProcessingDialog dialog = new ProcessingDialog();
			// Worker thread. Every change to detailDataSet is made on the event thread through
			// invokeAndWait.
			Thread thread = new Thread(new Runnable() {

				public void run() {
					String errorMessage = null;

					try {
						// The uploaded file is parsed with the format resource named by the format
						// setting plus ".format".
						String sourceFileName = DataCollectorFactory
								.getDevice(dataCollectorDevice).uploadFile();
						InputStream formatInputStream = ResourceLocater
								.loadStream(dataCollectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								formatInputStream);

						formatInputStream.close();

						FileInputStream dataInputStream = new FileInputStream(
								sourceFileName);

						formattedData.load(dataInputStream);
						dataInputStream.close();

						RecordSet data = formattedData.getData();
						VariantHolder messageHolder = new VariantHolder();
						VariantHolder productRecHolder = new VariantHolder();

						productRecHolder.value = new TransientRecordSet();

						Box box = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);
						VariantHolder recordSetsHolder = new VariantHolder();

						recordSetsHolder.value = new TransientRecordSet[3];
						((TransientRecordSet[]) recordSetsHolder.value)[1] = new TransientRecordSet();

						// Reusable key row for finding an existing line by PROD_CODE.
						DataRow row = new DataRow(detailDataSet, "PROD_CODE");

						// Counts how many content lines of the current record are already posted,
						// so a retry resumes after them instead of adding them twice.
						final int[] postedCount = new int[1];
						// The loop advances only on success or skip, and ends as soon as progress
						// holds anything but 0.
						for (int i = 0; i < data.recordCount()
								&& ((Integer) progress.object).intValue() == 0;) {
							final ObjectHolder ok = new ObjectHolder();

							ok.object = true;

							final Record dataRecord = data.getRecord(i);

							SwingUtilities.invokeAndWait(new Runnable() {

								public void run() {
									try {
										boolean boxed = false;
										RecordSet contentRS;
										String prodCode = dataRecord.getField(
												"PROD_CODE").getString();
										BigDecimal qty = dataRecord.getField(
												"QTY").getNumber();

										// A code that matches the box pattern and is known to the
										// Box service is expanded into its content lines. Any
										// other code must be a product code.
										if (boxCodePattern.matcher(prodCode)
												.matches()
												&& box.get(prodCode,
														recordSetsHolder,
														messageHolder)) {
											contentRS = ((RecordSet[]) recordSetsHolder.value)[1];
											boxed = true;
										} else {
											if (!ProductHelper.getByNumber(
													prodCode, false, null,
													productRecHolder,
													messageHolder)) {
												throw new Exception(
														(String) messageHolder.value);
											}

											contentRS = (RecordSet) productRecHolder.value;
										}

										// For a box, each content line adds its content quantity
										// times the scanned quantity: a box holding 2 of A and 3
										// of B, scanned 5 times, adds 10 A and 15 B. A plain
										// product adds the scanned quantity.
										for (int i = postedCount[0]; i < contentRS
												.recordCount(); i++) {
											Record contentRecord = contentRS
													.getRecord(i);

											prodCode = contentRecord.getField(
													"PROD_CODE").getString();

											row.setString("PROD_CODE", prodCode);

											// An existing line for the product is increased;
											// otherwise a new line is inserted.
											if (detailDataSet.locate(row, 32)) {
												detailDataSet.editRow();
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal(
																				"QTY")
																		.add(boxed ? contentRecord
																				.getField(
																						"QTY")
																				.getNumber()
																				.multiply(
																						qty)
																				: qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", prodCode);
												detailDataSet
														.setBigDecimal(
																"QTY",
																boxed ? contentRecord
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				qty)
																		: qty);
											}

											detailDataSet.post();
											postedCount[0]++;
										}
									} catch (Exception e) {
										// A failed record cancels the pending row edit and asks
										// the dialog to report the message.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										ok.object = false;
									}
								}
							});

							// On success the resume point is reset and the next record follows.
							if (((Boolean) ok.object).booleanValue()) {
								postedCount[0] = 0;
								i++;
							} else {
								// Waits until progress is no longer 0; an interrupt ends the wait.
								synchronized (progress) {
									while (((Integer) progress.object)
											.intValue() == 0) {
										try {
											progress.wait();
										} catch (InterruptedException ie) {
											break;
										}
									}
								}

								// Dialog reply: 2 retries the record, 3 skips it, anything else stops the import
								if (((Integer) progress.object).intValue() == 2) {
									progress.object = Integer.valueOf(0);
								} else if (((Integer) progress.object)
										.intValue() == 3) {
									progress.object = Integer.valueOf(0);
									postedCount[0] = 0;
									i++;
								} else {
									// Stores the stop in progress before leaving the loop.
									progress.object = Integer.valueOf(4);

									break;
								}
							}
						}
					} catch (Exception e) {
						// An interrupt ends the import without an error message.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}

					try {
						// Closes the dialog and moves to the current row again, so the table shows
						// the imported lines.
						SwingUtilities.invokeAndWait(new Runnable() {

							public void run() {
								dialog.close();

								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
						;
					}

					if (errorMessage != null) {
						final String message = errorMessage;

						// Errors are reported after the dialog has closed.
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								JOptionPane
										.showMessageDialog(
												RegulationApplicationFrame.this,
												message,
												RegulationApplicationFrame.this
														.getTitle(),
												0);
							}
						});
					}
				}
			});

			// Hands the worker thread to the dialog, together with the shared progress holder and
			// the loading message.
			dialog.start(RegulationApplicationFrame.this, progress,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}

	/**
	 * Switches the product table between flat lines and the spread view.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Pending edits are posted first. On failure the check box is switched back and the
			// error goes to the exception listeners, or is rethrown when there are none.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				autoRefreshCheckBox.setSelected(!autoRefreshCheckBox
						.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));

					return;
				}

				throw ex;
			}

			// Spread on: detailTdDataSet wraps detailDataSet, the table shows it, and it is
			// registered in detailTdDataSets. Spread off: it is detached and unregistered, and the
			// table shows detailDataSet.
			if (autoRefreshCheckBox.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(autoRefreshCheckBox.isSelected());
			// Moving to the current row again refreshes the bound components before the status
			// update.
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	/**
	 * Sends the current spread line to the info panel while spread view is on.
	 */
	private class DetailTdDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (autoRefreshCheckBox.isSelected()) {
				sendPssInfo();
			}
		}
	}

	/**
	 * Resolves PROD_CODE for a spread key of class, color, spec and edition in the underlying data
	 * set.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet tdInRS, ReadWriteRow tdRow) {
			// Without both a class code and a spec number, the product code is cleared.
			if (tdRow.getString("PROD_CLS_CODE").length() == 0
					|| tdRow.getString("SPEC_NUM").length() == 0) {
				tdInRS.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSetHolder = new VariantHolder();

				recordSetHolder.value = new TransientRecordSet();

				VariantHolder stringHolder = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
							tdRow.getString("PROD_CLS_CODE"),
							tdRow.getString("COLOR_CODE"),
							"#" + tdRow.getString("SPEC_NUM"),
							tdRow.getString("EDITION") }, false, null,
							recordSetHolder, stringHolder)) {
						throw new Exception((String) stringHolder.value);
					}

					// Stored in productRecord, so the PROD_CODE validator run by this write fills
					// the line without another lookup.
					productRecord = ((RecordSet) recordSetHolder.value)
							.getRecord(0);
					tdInRS.getDataSet().setString(
							"PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Handles destination unit changes. It confirms discarding lines, resolves the unit, clears
	 * the receiving warehouse and refreshes the cached domain record.
	 */
	private class MasterDataSetDestUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * After a change, the unit scope and the row status follow the new unit.
		 */
		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncUnitScope();
			}

			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			// If the user keeps the lines, the old number is written back into the new value.
			if (!confirmDiscardDetail(DataModel.getDefault().getCaption(
					"DEST_UNIT.DEST_UNIT_NUM"))) {
				variant.setString(dataSet.getString("DEST_UNIT_NUM"));

				return;
			}

			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("DEST_UNIT_ID");
				dataSet.setAssignedNull("DEST_UNIT_NAME");
			} else {
				if ((destUnitRecord == null)
						|| !destUnitRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder stringHolder = new VariantHolder();

					try {
						// Destination units are searched among units of kind "VE" under the row's
						// UNIT_ID.
						if (!SysUnitHelper.get(
								dataSet.getBigDecimal("UNIT_ID"),
								variant.toString(), "VE",
								true, RegulationApplicationFrame.this, recordSetHolder,
								stringHolder)) {
							throw new Exception((String) stringHolder.value);
						}

						destUnitRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);
						variant.setString(destUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, destUnitNumField2);
					}
				}

				dataSet.setBigDecimal("DEST_UNIT_ID",
						destUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DEST_UNIT_NAME", destUnitRecord.getField(
						"UNIT_NAME").getString());
				destUnitRecord = null;
				// A new destination invalidates the receiving warehouse.
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");

				// The domain record is fetched again only for a different unit, and becomes null
				// when the server has none.
				if ((destDomainRecord == null)
						|| destDomainRecord.getField("UNIT_ID").getNumber()
								.compareTo(dataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder stringHolder2 = new VariantHolder();

					SysDomain destDomain = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysDomain.class);

					try {
						if (destDomain.get(
								dataSet.getBigDecimal("DEST_UNIT_ID"),
								recordSetHolder, stringHolder2)) {
							destDomainRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
						}else
							destDomainRecord = null;
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, null);
					}
				}
			}
		}
	}

	/**
	 * Destination unit picker over units of kind "VE" under the row's UNIT_ID, with the view
	 * privilege.
	 */
	private class MasterDataSetDestUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					RegulationApplicationFrame.this,
					dataSet.getBigDecimal("UNIT_ID"), "VE", null, false, true,
					"REGULATION_APPLICATION_VIEW")) != null) {
				destUnitRecord = recordSet.getRecord(0);

				Variant unitNum = new Variant(Variant.STRING);

				unitNum.setString(destUnitRecord.getField("UNIT_NUM")
						.getString());

				return unitNum;
			}

			return null;
		}
	}
	
    /**
     * Import action, enabled by showDetailStatus.
     */
    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

	// Defines the master, detail and box data set columns and lays out the frame's components.
	private void buildComponents() throws Exception {

		// lookup data sets used by the pick lists
		rgaTypeDataSet = new StorageDataSet();
		// Lookup sets start empty and are filled in prepared; the pick lists below already refer
		// to them.
		auxDataSet = new StorageDataSet();
		gbaProgDataSet = new StorageDataSet();
		dueDataSet = new StorageDataSet();
		gbaTypeDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();

		// master data set columns
		Column unitIdColumn = new Column();
		// Master columns. Hidden code columns are paired with visible *_DESC columns whose pick
		// lists map the code to a description from a lookup set, and each model string binds a
		// column to its data field.
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("RGA.UNIT_ID");
		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		Column gbaNumColumn = new Column();
		gbaNumColumn.setModel("GBA.GBA_NUM");
		Column rgaNumColumn = new Column();
		rgaNumColumn.setModel("RGA.RGA_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("GBA.DOC_DATE");
		Column gbaTypeColumn = new Column();
		gbaTypeColumn.setVisible(0);
		gbaTypeColumn.setModel("GBA.GBA_TYPE");
		Column gbaTypeDescColumn = new Column();
		gbaTypeDescColumn.setPickList(new PickListDescriptor(gbaTypeDataSet, new String[]{"GBA_TYPE"},
				new String[]{"DESCRIPTION"}, new String[]{"GBA_TYPE"}, "DESCRIPTION", true));
		gbaTypeDescColumn.setModel("GBA_TYPE.GBA_TYPE_DESC");
		Column rgaTypeColumn = new Column();
		// RGA_TYPE changes reload the type flags and rewrite the dependent master columns.
		rgaTypeColumn.addColumnChangeListener(new MasterDataSetRgaTypeColumnChangeListener());
		rgaTypeColumn.setVisible(0);
		rgaTypeColumn.setModel("RGA.RGA_TYPE");
		Column rgaTypeDescColumn = new Column();
		rgaTypeDescColumn.setPickList(new PickListDescriptor(rgaTypeDataSet, new String[]{"RGA_TYPE"},
				new String[]{"DESCRIPTION"}, new String[]{"RGA_TYPE"}, "DESCRIPTION", true));
		rgaTypeDescColumn.setModel("RGA_TYPE.RGA_TYPE_DESC");
		Column tranUnitIdColumn = new Column();
		tranUnitIdColumn.setVisible(0);
		tranUnitIdColumn.setModel("GBA.TRAN_UNIT_ID");
		Column tranUnitCodeColumn = new Column();
		tranUnitCodeColumn.setModel("TRAN_UNIT.TRAN_UNIT_CODE");
		Column tranUnitNameColumn = new Column();
		tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
		Column tranWarehIdColumn = new Column();
		tranWarehIdColumn.setVisible(0);
		tranWarehIdColumn.setModel("GBA.TRAN_WAREH_ID");
		Column tranWarehNumColumn = new Column();
		tranWarehNumColumn.setCustomEditable(true);
		// TRAN_WAREH_NUM can be typed or picked. The validator resolves it among the owner's
		// warehouses.
		tranWarehNumColumn.addColumnChangeListener(new MasterDataSetTranWarehNumColumnChangeListener());
		tranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetTranWarehNumColumnCustomEditListener());
		tranWarehNumColumn.setModel("TRAN_WAREH.TRAN_WAREH_NUM");
		Column tranWarehNameColumn = new Column();
		tranWarehNameColumn.setModel("TRAN_WAREH.TRAN_WAREH_NAME");
		Column srcUnitIdColumn = new Column();
		srcUnitIdColumn.setVisible(0);
		srcUnitIdColumn.setModel("GBA.SRC_UNIT_ID");
		Column srcUnitNumColumn = new Column();
		// SRC_UNIT_NUM changes confirm discarding lines, then resolve the unit and clear the
		// delivery warehouse.
		srcUnitNumColumn.addColumnChangeListener(new MasterDataSetSrcUnitNumColumnChangeListener());
		srcUnitNumColumn.addColumnCustomEditListener(new MasterDataSetSrcUnitNumColumnCustomEditListener());
		srcUnitNumColumn.setModel("SRC_UNIT.SRC_UNIT_NUM");
		Column srcUnitNameColumn = new Column();
		srcUnitNameColumn.setModel("SRC_UNIT.SRC_UNIT_NAME");
		Column delivWarehIdColumn = new Column();
		delivWarehIdColumn.setVisible(0);
		delivWarehIdColumn.setModel("GBA.DELIV_WAREH_ID");
		Column delivWarehNumColumn = new Column();
		delivWarehNumColumn.setCustomEditable(true);
		// DELIV_WAREH_NUM needs a source unit and resolves warehouses under it.
		delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
		delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
		delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		Column delivWarehNameColumn = new Column();
		delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column srcUnitInvdColumn = new Column();
		srcUnitInvdColumn.setVisible(0);
		srcUnitInvdColumn.setModel("GBA.SRC_UNIT_INVD");
		Column srcUnitInvdDescColumn = new Column();
		srcUnitInvdDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"SRC_UNIT_INVD"}, "DESCRIPTION", true));
		srcUnitInvdDescColumn.setModel("SYS_CODE_DESC.SRC_UNIT_INVD_DESC");
		Column rgaAutoGenColumn = new Column();
		rgaAutoGenColumn.setVisible(0);
		rgaAutoGenColumn.setModel("GBA.RGA_AUTO_GEN");
		Column rgaAutoGenDescColumn = new Column();
		rgaAutoGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RGA_AUTO_GEN"}, "DESCRIPTION", true));
		rgaAutoGenDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_GEN_DESC");
		Column rgaGenColumn = new Column();
		rgaGenColumn.setVisible(0);
		rgaGenColumn.setModel("GBA.RGA_GEN");
		Column rgaGenDescColumn = new Column();
		rgaGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RGA_GEN"}, "DESCRIPTION", true));
		rgaGenDescColumn.setModel("SYS_CODE_DESC.RGA_GEN_DESC");
		Column rgaAutoChkColumn = new Column();
		rgaAutoChkColumn.setVisible(0);
		rgaAutoChkColumn.setModel("GBA.RGA_AUTO_CHK");
		Column rgaAutoChkDescColumn = new Column();
		rgaAutoChkDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RGA_AUTO_CHK"}, "DESCRIPTION", true));
		rgaAutoChkDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_CHK_DESC");
		Column destUnitIdColumn = new Column();
		destUnitIdColumn.setVisible(0);
		destUnitIdColumn.setModel("GBA.DEST_UNIT_ID");
		Column destUnitNumColumn = new Column();
		// DEST_UNIT_NUM follows the same flow as SRC_UNIT_NUM for the destination side.
		destUnitNumColumn.addColumnChangeListener(new MasterDataSetDestUnitNumColumnChangeListener());
		destUnitNumColumn.addColumnCustomEditListener(new MasterDataSetDestUnitNumColumnCustomEditListener());
		destUnitNumColumn.setModel("DEST_UNIT.DEST_UNIT_NUM");
		Column destUnitNameColumn = new Column();
		destUnitNameColumn.setModel("DEST_UNIT.DEST_UNIT_NAME");
		Column rcvWarehIdColumn = new Column();
		rcvWarehIdColumn.setVisible(0);
		rcvWarehIdColumn.setModel("GBA.RCV_WAREH_ID");
		Column rcvWarehNumColumn = new Column();
		rcvWarehNumColumn.setCustomEditable(true);
		// RCV_WAREH_NUM needs a destination unit and resolves warehouses under it.
		rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column rcvWarehNameColumn = new Column();
		rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column destUnitInvdColumn = new Column();
		destUnitInvdColumn.setVisible(0);
		destUnitInvdColumn.setModel("GBA.DEST_UNIT_INVD");
		Column destUnitInvdDescColumn = new Column();
		destUnitInvdDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"DEST_UNIT_INVD"}, "DESCRIPTION", true));
		destUnitInvdDescColumn.setModel("SYS_CODE_DESC.DEST_UNIT_INVD_DESC");
		Column roqBndColumn = new Column();
		roqBndColumn.setVisible(0);
		roqBndColumn.setModel("GBA.ROQ_BND");
		Column roqBndDescColumn = new Column();
		roqBndDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"ROQ_BND"}, "DESCRIPTION", true));
		roqBndDescColumn.setModel("SYS_CODE_DESC.ROQ_BND_DESC");
		Column roaAutoGenColumn = new Column();
		roaAutoGenColumn.setVisible(0);
		roaAutoGenColumn.setModel("GBA.ROA_AUTO_GEN");
		Column roaAutoGenDescColumn = new Column();
		roaAutoGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"ROA_AUTO_GEN"}, "DESCRIPTION", true));
		roaAutoGenDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_GEN_DESC");
		Column roaGenColumn = new Column();
		roaGenColumn.setVisible(0);
		roaGenColumn.setModel("GBA.ROA_GEN");
		Column roaGenDescColumn = new Column();
		roaGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"ROA_GEN"}, "DESCRIPTION", true));
		roaGenDescColumn.setModel("SYS_CODE_DESC.ROA_GEN_DESC");
		Column roaAutoChkColumn = new Column();
		roaAutoChkColumn.setVisible(0);
		roaAutoChkColumn.setModel("GBA.ROA_AUTO_CHK");
		Column roaAutoChkDescColumn = new Column();
		roaAutoChkDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"ROA_AUTO_CHK"}, "DESCRIPTION", true));
		roaAutoChkDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_CHK_DESC");
		Column riqBndColumn = new Column();
		riqBndColumn.setVisible(0);
		riqBndColumn.setModel("GBA.RIQ_BND");
		Column riqBndDescColumn = new Column();
		riqBndDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RIQ_BND"}, "DESCRIPTION", true));
		riqBndDescColumn.setModel("SYS_CODE_DESC.RIQ_BND_DESC");
		Column riaAutoGenColumn = new Column();
		riaAutoGenColumn.setVisible(0);
		riaAutoGenColumn.setModel("GBA.RIA_AUTO_GEN");
		Column riaAutoGenDescColumn = new Column();
		riaAutoGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RIA_AUTO_GEN"}, "DESCRIPTION", true));
		riaAutoGenDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_GEN_DESC");
		Column riaGenColumn = new Column();
		riaGenColumn.setVisible(0);
		riaGenColumn.setModel("GBA.RIA_GEN");
		Column riaGenDescColumn = new Column();
		riaGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RIA_GEN"}, "DESCRIPTION", true));
		riaGenDescColumn.setModel("SYS_CODE_DESC.RIA_GEN_DESC");
		Column riaAutoChkColumn = new Column();
		riaAutoChkColumn.setVisible(0);
		riaAutoChkColumn.setModel("GBA.RIA_AUTO_CHK");
		Column riaAutoChkDescColumn = new Column();
		riaAutoChkDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"RIA_AUTO_CHK"}, "DESCRIPTION", true));
		riaAutoChkDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_CHK_DESC");
		Column bxiEnabledColumn = new Column();
		// BXI_ENABLED changes empty the other kind of lines.
		bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		bxiEnabledColumn.setVisible(0);
		bxiEnabledColumn.setModel("GBA.BXI_ENABLED");
		Column bxiEnabledDescColumn = new Column();
		bxiEnabledDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"}, "DESCRIPTION", true));
		bxiEnabledDescColumn.setCalcType(3);
		bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("GBA.TTL_QTY");
		Column ttlBoxColumn = new Column();
		ttlBoxColumn.setModel("GBA.TTL_BOX");
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("GBA.OPR_ID");
		Column oprCodeColumn = new Column();
		oprCodeColumn.setModel("OPR.OPR_CODE");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("GBA.OP_TIME");
		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("RGA.CHKR_ID");
		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");
		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("RGA.CHK_TIME");
		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("GBA.EFFECTIVE");
		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("GBA.PROGRESS");
		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(gbaProgDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("RGA.SUSPENDED");
		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("GBA.CANCELLED");
		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		Column checkedColumn = new Column();
		checkedColumn.setVisible(0);
		checkedColumn.setModel("RGA.CHECKED");
		Column checkedDescColumn = new Column();
		checkedDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"CHECKED"}, "DESCRIPTION", true));
		checkedDescColumn.setModel("SYS_CODE_DESC.CHECKED_DESC");
		Column remarksColumn = new Column();
		remarksColumn.setModel("GBA.REMARKS");
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("GBA.TTL_QTY");
		// TTL_QTY_SUM adds up TTL_QTY over the listed master rows for the footer label.
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);
		masterDataSet.setColumns(new Column[]{unitIdColumn, unitCodeColumn, unitNameColumn, gbaNumColumn,
				rgaNumColumn, docDateColumn, gbaTypeColumn, gbaTypeDescColumn, rgaTypeColumn, rgaTypeDescColumn,
				tranUnitIdColumn, tranUnitCodeColumn, tranUnitNameColumn, tranWarehIdColumn, tranWarehNumColumn,
				tranWarehNameColumn, rgaAutoGenColumn, rgaAutoGenDescColumn, rgaGenColumn, rgaGenDescColumn,
				rgaAutoChkColumn, rgaAutoChkDescColumn, srcUnitIdColumn, srcUnitNumColumn, srcUnitNameColumn,
				delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn, srcUnitInvdColumn,
				srcUnitInvdDescColumn, roqBndColumn, roqBndDescColumn, roaAutoGenColumn, roaAutoGenDescColumn,
				roaGenColumn, roaGenDescColumn, roaAutoChkColumn, roaAutoChkDescColumn, destUnitIdColumn,
				destUnitNumColumn, destUnitNameColumn, rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
				destUnitInvdColumn, destUnitInvdDescColumn, riqBndColumn, riqBndDescColumn, riaAutoGenColumn,
				riaAutoGenDescColumn, riaGenColumn, riaGenDescColumn, riaAutoChkColumn, riaAutoChkDescColumn,
				bxiEnabledColumn, bxiEnabledDescColumn, ttlQtyColumn, ttlBoxColumn, oprIdColumn, oprCodeColumn,
				oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
				effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn,
				suspendedDescColumn, cancelledColumn, cancelledDescColumn, checkedColumn, checkedDescColumn,
				remarksColumn, ttlQtySumColumn});
		// Opened after all the columns are set.
		masterDataSet.open();

		// detail data set columns
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		// Product line columns. The code columns carry validators and pickers that fill product
		// data.
		Column detailProdIdColumn = new Column();
		detailProdIdColumn.setVisible(0);
		detailProdIdColumn.setModel("GBA_DTL.PROD_ID");
		Column detailProdCodeColumn = new Column();
		detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		detailProdCodeColumn.setCustomEditable(true);
		detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column detailProdClsIdColumn = new Column();
		detailProdClsIdColumn.setVisible(0);
		detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		Column detailProdClsCodeColumn = new Column();
		detailProdClsCodeColumn.setCustomEditable(true);
		detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		detailProdClsCodeColumn.setVisible(0);
		detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column detailProdNameColumn = new Column();
		detailProdNameColumn.setEditable(false);
		detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		Column detailSpecGrpIdColumn = new Column();
		detailSpecGrpIdColumn.setVisible(0);
		detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		Column detailQtyDigitColumn = new Column();
		detailQtyDigitColumn.setVisible(0);
		detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		Column detailColorIdColumn = new Column();
		detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		detailColorIdColumn.setVisible(0);
		detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
		Column detailColorCodeColumn = new Column();
		detailColorCodeColumn.setCustomEditable(true);
		detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		detailColorCodeColumn.setVisible(0);
		detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
		Column detailColorNameColumn = new Column();
		detailColorNameColumn.setEditable(false);
		detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		detailColorNameColumn.setModel("COLOR.COLOR_NAME");
		Column detailSpecIdColumn = new Column();
		detailSpecIdColumn.setVisible(0);
		detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		Column detailSpecCodeColumn = new Column();
		detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
				new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		detailSpecCodeColumn.setVisible(0);
		detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		Column detailSpecNumColumn = new Column();
		detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
				new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		detailSpecNumColumn.setVisible(0);
		detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
		Column detailSpecNameColumn = new Column();
		detailSpecNameColumn.setEditable(false);
		detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
				new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
		Column detailEditionColumn = new Column();
		detailEditionColumn.setModel("PRODUCT.EDITION");
		detailEditionColumn.setCustomEditable(true);
		detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		detailEditionColumn.setVisible(0);
		Column detailEditionDescColumn = new Column();
		detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		detailEditionDescColumn.setEditable(false);
		detailEditionDescColumn.setPickList(new PickListDescriptor(dueDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column detailLineNumColumn = new Column();
		detailLineNumColumn.setVisible(0);
		detailLineNumColumn.setModel("GBA_DTL.LINE_NUM");
		Column detailRowNumColumn = new Column();
		detailRowNumColumn.setModel("GBA_DTL.ROW_NUM");
		detailRowNumColumn.setVisible(0);
		Column detailQtyColumn = new Column();
		detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		detailQtyColumn.setModel("GBA_DTL.QTY");
		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("GBA_DTL.REMARKS");
		// MAX_LINE_NUM and MAX_ROW_NUM hold the largest numbers present, so validateDetail can
		// number new lines.
		Column detailMaxLineNumColumn = new Column();
		detailMaxLineNumColumn.setVisible(0);
		detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		detailMaxLineNumColumn.setCalcType(2);
		detailMaxLineNumColumn.setScale(0);
		detailMaxLineNumColumn.setPrecision(6);
		detailMaxLineNumColumn.setDataType(10);
		detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		Column detailMaxRowNumColumn = new Column();
		detailMaxRowNumColumn.setVisible(0);
		detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		detailMaxRowNumColumn.setCalcType(2);
		detailMaxRowNumColumn.setScale(0);
		detailMaxRowNumColumn.setPrecision(6);
		detailMaxRowNumColumn.setDataType(10);
		detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
		// QTY_SUM feeds the total quantity label of the product tab.
		Column detailQtySumColumn = new Column();
		detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		detailQtySumColumn.setCalcType(2);
		detailQtySumColumn.setModel("GBA_DTL.QTY");
		detailQtySumColumn.setColumnName("QTY_SUM");
		detailDataSet.setColumns(new Column[]{detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn,
				detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
				detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn,
				detailSpecCodeColumn, detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn,
				detailEditionDescColumn, detailLineNumColumn, detailRowNumColumn, detailQtyColumn,
				detailRemarksColumn, detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn});
		detailDataSet.open();
		// Navigation sends the current line to the info panel.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		// box (BXI) data set columns
		bulkDataSet = new StorageDataSet();
		// BXI columns mirror the product columns and add the eigen string, assortment, bulk spec,
		// unit columns and BOX.
		Column bxiProdIdColumn = new Column();
		bxiProdIdColumn.setVisible(0);
		bxiProdIdColumn.setModel("GBA_DTL.PROD_ID");
		Column bxiProdCodeColumn = new Column();
		bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		bxiProdCodeColumn.setCustomEditable(true);
		bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column bxiProdClsIdColumn = new Column();
		bxiProdClsIdColumn.setVisible(0);
		bxiProdClsIdColumn.setModel("GBA_BXI.PROD_CLS_ID");
		Column bxiProdClsCodeColumn = new Column();
		bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		bxiProdClsCodeColumn.setCustomEditable(true);
		bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column bxiProdNameColumn = new Column();
		bxiProdNameColumn.setEditable(false);
		bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		Column bxiSpecGrpIdColumn = new Column();
		bxiSpecGrpIdColumn.setVisible(0);
		bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		Column bxiQtyDigitColumn = new Column();
		bxiQtyDigitColumn.setVisible(0);
		bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		Column bxiColorIdColumn = new Column();
		bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
		bxiColorIdColumn.setVisible(0);
		Column bxiColorCodeColumn = new Column();
		bxiColorCodeColumn.setCustomEditable(true);
		bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
		Column bxiColorNameColumn = new Column();
		bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
		bxiColorNameColumn.setEditable(false);
		Column bxiEditionColumn = new Column();
		bxiEditionColumn.setModel("PROD_CLS.EDITION");
		bxiEditionColumn.setCustomEditable(true);
		bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		bxiEditionColumn.setVisible(0);
		Column bxiEditionDescColumn = new Column();
		bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiEditionDescColumn.setEditable(false);
		bxiEditionDescColumn.setPickList(new PickListDescriptor(dueDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column bxiEgnStrColumn = new Column();
		bxiEgnStrColumn.setVisible(0);
		bxiEgnStrColumn.setModel("GBA_BXI.EGN_STR");
		Column bxiLineNumColumn = new Column();
		bxiLineNumColumn.setVisible(0);
		bxiLineNumColumn.setModel("GBA_BXI.LINE_NUM");
		Column bxiSatIdColumn = new Column();
		bxiSatIdColumn.setVisible(0);
		bxiSatIdColumn.setModel("GBA_BXI.SAT_ID");
		Column bxiSatNumColumn = new Column();
		bxiSatNumColumn.setModel("SAT.SAT_NUM");
		Column bxiSatNameColumn = new Column();
		bxiSatNameColumn.setModel("SAT.SAT_NAME");
		bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"},
				new String[]{"SAT_NAME"}, new String[]{"SAT_ID"}, "SAT_NAME", true));
		bxiSatNameColumn.setEditable(false);
		bxiSatNameColumn.setVisible(0);
		// Bulk spec columns use the SPEC model under BLK_* names, so they do not clash with
		// SPEC_ID and SPEC_NUM, the spread key.
		Column bxiBlkSpecIdColumn = new Column();
		bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
		bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
		bxiBlkSpecIdColumn.setVisible(0);
		Column bxiBlkSpecNumColumn = new Column();
		bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
		bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
		bxiBlkSpecNumColumn.setCustomEditable(true);
		bxiBlkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		bxiBlkSpecNumColumn.setVisible(0);
		Column bxiBlkSpecNameColumn = new Column();
		bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
		bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
		bxiBlkSpecNameColumn.setEditable(false);
		bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
				new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
		bxiBlkSpecNameColumn.setVisible(0);
		Column bxiUnitCodeColumn = new Column();
		bxiUnitCodeColumn.setEditable(false);
		bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
		Column bxiUnitNameColumn = new Column();
		bxiUnitNameColumn.setEditable(false);
		bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column bxiUnitQtyColumn = new Column();
		bxiUnitQtyColumn.setVisible(0);
		bxiUnitQtyColumn.setModel("GBA_BXI.UNIT_QTY");
		Column bxiBoxColumn = new Column();
		bxiBoxColumn.setModel("GBA_BXI.BOX");
		// BOX_QTY is filled by the calc listener added in prepared: BOX times the line's QTY$SUM.
		Column bxiBoxQtyColumn = new Column();
		bxiBoxQtyColumn.setModel("GBA_DTL.QTY");
		bxiBoxQtyColumn.setColumnName("BOX_QTY");
		bxiBoxQtyColumn.setEditable(false);
		bxiBoxQtyColumn.setCalcType(1);
		Column bxiSpecIdColumn = new Column();
		bxiSpecIdColumn.setVisible(0);
		bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		Column bxiSpecNumColumn = new Column();
		bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
				new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		bxiSpecNumColumn.setVisible(0);
		bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
		Column bxiQtyColumn = new Column();
		bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
		Column bxiRemarksColumn = new Column();
		bxiRemarksColumn.setModel("GBA_BXI.REMARKS");
		Column bxiMaxLineNumColumn = new Column();
		bxiMaxLineNumColumn.setVisible(0);
		bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		bxiMaxLineNumColumn.setCalcType(2);
		bxiMaxLineNumColumn.setScale(0);
		bxiMaxLineNumColumn.setPrecision(6);
		bxiMaxLineNumColumn.setDataType(10);
		bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		// BOX_SUM and BOX_QTY_SUM feed the BXI total labels.
		Column bxiBoxSumColumn = new Column();
		bxiBoxSumColumn.setVisible(0);
		bxiBoxSumColumn.setModel("GBA_BXI.BOX");
		bxiBoxSumColumn.setColumnName("BOX_SUM");
		bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		bxiBoxSumColumn.setCalcType(2);
		Column bxiBoxQtySumColumn = new Column();
		bxiBoxQtySumColumn.setVisible(0);
		bxiBoxQtySumColumn.setModel("GBA_DTL.QTY");
		bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
		bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		bxiBoxQtySumColumn.setCalcType(2);
		bulkDataSet.setColumns(new Column[]{bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn,
				bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn,
				bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiEgnStrColumn,
				bxiLineNumColumn, bxiBlkSpecIdColumn, bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiUnitCodeColumn,
				bxiUnitNameColumn, bxiUnitQtyColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
				bxiSpecIdColumn, bxiSpecNumColumn, bxiQtyColumn, bxiBoxColumn, bxiBoxQtyColumn, bxiRemarksColumn,
				bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn});
		bulkDataSet.open();

		setTitle(DataModel.getDefault().getCaption("RGA")); //$NON-NLS-1$

		GridBagLayout extendedPanelLayout = new GridBagLayout();

		extendedPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		extendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
		detailSummaryExtendedPanel.setLayout(extendedPanelLayout);
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0.0D);

		GridBagLayout masterPanelLayout = new GridBagLayout();

		masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(masterPanelLayout);

		// Table sizes are given in row heights, so they scale with the font.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

		rgaNumLabel = new JLabel();
		rgaNumLabel.setText(DataModel.getDefault().getLabel("RGA.RGA_NUM"));
		masterPanel.add(rgaNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// docNumberField is another name for the RGA number field. prepareData registers it in
		// masterComponents with the DOC_NUMBER_EDITABLE setting.
		docNumberField = rgaNumField = new JdbTextField();
		rgaNumField.setDataSet(masterDataSet);
		rgaNumField.setEditable(false);
		rgaNumField.setColumnName("RGA_NUM");
		rgaNumField.setColumns(8);
		masterPanel.add(rgaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("GBA.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(8);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		reasonLabel = new JLabel();
		reasonLabel.setForeground(java.awt.SystemColor.activeCaption);
		reasonLabel.setText(DataModel.getDefault().getLabel("RGA.RGA_TYPE"));
		masterPanel.add(reasonLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rgaTypeCombo = new JdbComboBox();
		rgaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		rgaTypeCombo.setDataSet(masterDataSet);
		rgaTypeCombo.setColumnName("RGA_TYPE_DESC");
		rgaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(rgaTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		batchTitle = new JLabel();
		batchTitle.setForeground(java.awt.SystemColor.activeCaption);
		batchTitle.setText(DataModel.getDefault().getLabel("SRC_UNIT.SRC_UNIT_NUM"));
		masterPanel.add(batchTitle, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		batchPanel = new JPanel();
		batchPanel.setLayout(new BorderLayout());
		masterPanel.add(batchPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		srcUnitNumField = new JdbTextField();
		srcUnitNumField.setDataSet(masterDataSet);
		srcUnitNumField.setColumnName("SRC_UNIT_NUM");
		batchPanel.add(srcUnitNumField);

		batchPickButton = new JdbButton();
		batchPickButton.setDataSet(masterDataSet);
		batchPickButton.setColumnName("SRC_UNIT_NUM");
		batchPickButton.setMargin(new Insets(0, 0, 0, 0));
		batchPickButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		batchPanel.add(batchPickButton, BorderLayout.EAST);

		batchLabel = new JLabel();
		batchLabel.setText(DataModel.getDefault().getLabel("SRC_UNIT.SRC_UNIT_NAME"));
		masterPanel.add(batchLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		batchField = new JdbTextField();
		batchField.setDataSet(masterDataSet);
		batchField.setColumnName("SRC_UNIT_NAME");
		batchField.setEditable(false);
		masterPanel.add(batchField, new GridBagConstraints(5, 2, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		destUnitNumLabel = new JLabel();
		destUnitNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		destUnitNumLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NUM"));
		masterPanel.add(destUnitNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		destUnitPanel = new JPanel();
		destUnitPanel.setLayout(new BorderLayout());
		masterPanel.add(destUnitPanel, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		destUnitNumField2 = new JdbTextField();
		destUnitNumField2.setDataSet(masterDataSet);
		destUnitNumField2.setColumnName("DEST_UNIT_NUM");
		destUnitPanel.add(destUnitNumField2);

		destUnitFindButton = new JdbButton();
		destUnitFindButton.setDataSet(masterDataSet);
		destUnitFindButton.setColumnName("DEST_UNIT_NUM");
		destUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		destUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		destUnitPanel.add(destUnitFindButton, BorderLayout.EAST);

		destUnitNameLabel = new JLabel();
		destUnitNameLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NAME"));
		masterPanel.add(destUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		destUnitNameField = new JdbTextField();
		destUnitNameField.setDataSet(masterDataSet);
		destUnitNameField.setColumnName("DEST_UNIT_NAME");
		destUnitNameField.setEditable(false);
		masterPanel.add(destUnitNameField, new GridBagConstraints(5, 4, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		detailTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));

		detailQtySumLabel = new JdbLabel();
		detailQtySumLabel.setDataSet(detailDataSet);
		detailQtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		detailPanel = new JPanel();
		detailSummaryExtendedPanel.add(detailPanel, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null); //$NON-NLS-1$

		bxiToolBar = new JToolBar(
				MessageFormat.format(DataModel.getDefault().getCaption(
						"TOOL_BAR_OF"), DataModel.getDefault().getCaption(
						"BXI")));
		bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

		// Toolbar buttons take their icon and tooltip from their actions. The text is blanked so
		// only the icon shows.
		bxiNewButton = new JButton();
		bxiNewButton.setAction(this.bxiNewAction);
		bxiNewButton.setText(""); //$NON-NLS-1$
		bxiToolBar.add(bxiNewButton);

		bxiBatchButton = new JButton();
		bxiBatchButton.setAction(this.batchAction);
		bxiBatchButton.setText(""); //$NON-NLS-1$
		bxiToolBar.add(bxiBatchButton);

		batchButton = new JButton();
		batchButton.setAction(this.bxiDeleteAction);
		batchButton.setText(""); //$NON-NLS-1$
		bxiToolBar.add(batchButton);

		bxiClearButton = new JButton();
		bxiClearButton.setAction(this.bxiClearAction);
		bxiClearButton.setText(""); //$NON-NLS-1$
		bxiToolBar.add(bxiClearButton);

		bxiToolBar.addSeparator();

		// Toggles the BXI quick-input panel. prepared clicks it when
		// PRODUCT_BXI_INPUT_DEFAULT_VISIBLE is on.
		allCheckBox = new JCheckBox();
		allCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
		allCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT")); //$NON-NLS-1$
		bxiToolBar.add(allCheckBox);

		bxiScroll = new TableScrollPane();
		bxiPanel.add(bxiScroll);

		// Created here, but attached to detailDataSet only when the spread view is switched on.
		detailTdDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable"); //$NON-NLS-1$

		// The BXI view wraps bulkDataSet. Its listeners keep assortments, bulk specs, product
		// codes and totals consistent.
		bxiTdDataSet = new TdDataSet();
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiTdDataSet.setDataSet(bulkDataSet);

		bxiScroll.setViewportView(bxiTable);
		bxiScroll.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));

		bxiTable.setDataSet(bxiTdDataSet);


		bxiSouthPanel = new JPanel();
		bxiSouthPanel.setLayout(new BorderLayout());
		bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

		bxiInputPanelHolder = new JPanel();
		bxiInputPanelHolder.setLayout(new BorderLayout());
		bxiSouthPanel.add(bxiInputPanelHolder, BorderLayout.NORTH);

		bxiInputPanel = new ProductBxiInputPanel();
		bxiInputPanel.setVisible(false);
		bxiInputPanelHolder.add(bxiInputPanel, BorderLayout.SOUTH);

		bxiTotalsPanel = new JPanel();

		GridBagLayout bxiTotalsPanelLayout = new GridBagLayout();

		bxiTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		bxiTotalsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 5, 5, 5 };
		bxiTotalsPanel.setLayout(bxiTotalsPanelLayout);
		bxiSouthPanel.add(bxiTotalsPanel, BorderLayout.WEST);

		bxiTtlBoxLabel = new JLabel();
		bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));

		boxSumLabel = new JdbLabel();
		boxSumLabel.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Initial text shown until the label is bound to BOX_SUM in prepared.
		boxSumLabel.setText("0"); //$NON-NLS-1$

		allLabel = new JLabel();
		allLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
		bxiTotalsPanel.add(allLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		allValue = new JdbLabel();
		allValue.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(allValue, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		allValue.setText("0"); //$NON-NLS-1$

		bxiCountPanel = new JPanel();

		GridBagLayout bxiCountPanelLayout = new GridBagLayout();

		bxiCountPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		bxiCountPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		bxiCountPanel.setLayout(bxiCountPanelLayout);
		bxiSouthPanel.add(bxiCountPanel, BorderLayout.EAST);

		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		lineCountValue = new JLabel();
		lineCountValue.setText("0"); //$NON-NLS-1$
		bxiCountPanel.add(lineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailToolBar.addSeparator();

		detailImportButton = new JButton();
		detailImportButton.setAction(this.detailImportAction);
		detailImportButton.setText(""); //$NON-NLS-1$
		detailToolBar.add(detailImportButton);

		detailToolBar.addSeparator();

		detailAssisInfoCheck = new JCheckBox();
		detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
		detailAssisInfoCheck.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INFO")); //$NON-NLS-1$
		detailToolBar.add(detailAssisInfoCheck);

		bxiCheckBox = new JCheckBox();
		bxiCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		bxiCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT")); //$NON-NLS-1$
		detailToolBar.add(bxiCheckBox);

		// Spread-view toggle. prepared clicks it when DEFAULT_SPREADED is on.
		autoRefreshCheckBox = new JCheckBox();
		autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT")); //$NON-NLS-1$
		autoRefreshCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		detailToolBar.add(autoRefreshCheckBox);

		basicInfoPanel = new JPanel();

		GridBagLayout basicInfoPanelLayout = new GridBagLayout();

		basicInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		basicInfoPanel.setLayout(basicInfoPanelLayout);

		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null); //$NON-NLS-1$

		delivWarehLabel = new JLabel();
		delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
		basicInfoPanel.add(delivWarehLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		delivWarehPanel = new JPanel();
		delivWarehPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		delivWarehField = new JdbTextField();
		delivWarehField.setDataSet(masterDataSet);
		delivWarehField.setColumnName("DELIV_WAREH_NUM");
		delivWarehPanel.add(delivWarehField, BorderLayout.CENTER);

		delivWarehFindButton = new JdbButton();
		delivWarehFindButton.setDataSet(masterDataSet);
		delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		delivWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		delivWarehPanel.add(delivWarehFindButton, BorderLayout.EAST);

		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
		basicInfoPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setEditable(false);
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 1, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		codeLabel = new JLabel();
		codeLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		basicInfoPanel.add(codeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		linePanel = new JPanel();
		linePanel.setLayout(new BorderLayout());
		basicInfoPanel.add(linePanel, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		destUnitNumField = new JdbTextField();
		destUnitNumField.setDataSet(masterDataSet);
		destUnitNumField.setColumnName("RCV_WAREH_NUM");
		linePanel.add(destUnitNumField);

		rcvWarehFindButton = new JdbButton();
		rcvWarehFindButton.setDataSet(masterDataSet);
		rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		linePanel.add(rcvWarehFindButton, BorderLayout.EAST);

		emailLabel = new JLabel();
		emailLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		basicInfoPanel.add(emailLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		emailField = new JdbTextField();
		emailField.setDataSet(masterDataSet);
		emailField.setColumnName("RCV_WAREH_NAME");
		emailField.setEditable(false);
		basicInfoPanel.add(emailField, new GridBagConstraints(5, 3, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// dateBarLabel is another name for the transfer warehouse label. showRowStatus colours it
		// when that warehouse is required.
		dateBarLabel = tranWarehNumLabel = new JLabel();
		tranWarehNumLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NUM"));
		basicInfoPanel.add(tranWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		pickPanel = new JPanel();
		pickPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(pickPanel, new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		tranWarehNumField = new JdbTextField();
		tranWarehNumField.setDataSet(masterDataSet);
		tranWarehNumField.setColumnName("TRAN_WAREH_NUM");
		pickPanel.add(tranWarehNumField, BorderLayout.CENTER);

		pickButton = new JdbButton();
		pickButton.setDataSet(masterDataSet);
		pickButton.setColumnName("TRAN_WAREH_NUM");
		pickButton.setMargin(new Insets(0, 0, 0, 0));
		pickButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		pickPanel.add(pickButton, BorderLayout.EAST);

		pickLabel = new JLabel();
		pickLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NAME"));
		basicInfoPanel.add(pickLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		pickCodeField = new JdbTextField();
		pickCodeField.setEditable(false);
		pickCodeField.setDataSet(masterDataSet);
		pickCodeField.setColumnName("TRAN_WAREH_NAME");
		basicInfoPanel.add(pickCodeField, new GridBagConstraints(5, 5, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		remarkLabel = new JLabel();
		remarkLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
		basicInfoPanel.add(remarkLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		remarkField = new JdbTextField();
		remarkField.setEditable(false);
		remarkField.setDataSet(masterDataSet);
		remarkField.setColumnName("TTL_QTY");
		remarkField.setColumns(8);
		basicInfoPanel.add(remarkField, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dateLabel = new JLabel();
		dateLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));
		basicInfoPanel.add(dateLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dateField = new JdbTextField();
		dateField.setEditable(false);
		dateField.setDataSet(masterDataSet);
		dateField.setColumnName("TTL_BOX");
		dateField.setColumns(8);
		basicInfoPanel.add(dateField, new GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("GBA.OP_TIME"));
		basicInfoPanel.add(nameLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 9, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("RGA.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 9, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		basicFillerPanel = new JPanel();
		basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 10, 10, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		controlInfoPanel = new JPanel();

		GridBagLayout controlInfoPanelLayout = new GridBagLayout();

		controlInfoPanelLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
		controlInfoPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		controlInfoPanel.setLayout(controlInfoPanelLayout);

		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null); //$NON-NLS-1$

		bxiEnabledLabel = new JLabel();
		bxiEnabledLabel.setForeground(java.awt.SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("GBA.BXI_ENABLED"));
		controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(7, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		bxiEnabledCombo = new JdbComboBox();
		bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		bxiEnabledCombo.setDataSet(masterDataSet);
		bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
		controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(8, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		faxLabel = new JLabel();
		faxLabel.setText(DataModel.getDefault().getLabel("GBA.SRC_UNIT_INVD"));
		controlInfoPanel.add(faxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		faxField = new JdbTextField();
		faxField.setColumns(8);
		faxField.setDataSet(masterDataSet);
		faxField.setColumnName("SRC_UNIT_INVD_DESC");
		faxField.setEditable(false);
		controlInfoPanel.add(faxField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		roqBndLabel = new JLabel();
		roqBndLabel.setText(DataModel.getDefault().getLabel("GBA.ROQ_BND"));
		controlInfoPanel.add(roqBndLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		roqBndCombo = new JdbComboBox();
		roqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		roqBndCombo.setDataSet(masterDataSet);
		roqBndCombo.setColumnName("ROQ_BND_DESC");
		controlInfoPanel.add(roqBndCombo, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		roaAutoGenLabel = new JLabel();
		roaAutoGenLabel.setText(DataModel.getDefault().getLabel("GBA.ROA_AUTO_GEN"));
		controlInfoPanel.add(roaAutoGenLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		roaAutoGenCombo = new JdbComboBox();
		roaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		roaAutoGenCombo.setDataSet(masterDataSet);
		roaAutoGenCombo.setColumnName("ROA_AUTO_GEN_DESC");
		controlInfoPanel.add(roaAutoGenCombo, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		roaGenLabel = new JLabel();
		roaGenLabel.setText(DataModel.getDefault().getLabel("GBA.ROA_GEN"));
		controlInfoPanel.add(roaGenLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		roaGenField = new JdbTextField();
		roaGenField.setEditable(false);
		roaGenField.setDataSet(masterDataSet);
		roaGenField.setColumnName("ROA_GEN_DESC");
		controlInfoPanel.add(roaGenField, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		roaAutoChkLabel = new JLabel();
		roaAutoChkLabel.setText(DataModel.getDefault().getLabel("GBA.ROA_AUTO_CHK"));
		controlInfoPanel.add(roaAutoChkLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		roaAutoChkCombo = new JdbComboBox();
		roaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		roaAutoChkCombo.setDataSet(masterDataSet);
		roaAutoChkCombo.setColumnName("ROA_AUTO_CHK_DESC");
		controlInfoPanel.add(roaAutoChkCombo, new GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		destUnitInvdLabel = new JLabel();
		destUnitInvdLabel.setText(DataModel.getDefault().getLabel("GBA.DEST_UNIT_INVD"));
		controlInfoPanel.add(destUnitInvdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		destUnitInvdField = new JdbTextField();
		destUnitInvdField.setColumns(8);
		destUnitInvdField.setDataSet(masterDataSet);
		destUnitInvdField.setColumnName("DEST_UNIT_INVD_DESC");
		destUnitInvdField.setEditable(false);
		controlInfoPanel.add(destUnitInvdField, new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		riqBndLabel = new JLabel();
		riqBndLabel.setText(DataModel.getDefault().getLabel("GBA.RIQ_BND"));
		controlInfoPanel.add(riqBndLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		riqBndCombo = new JdbComboBox();
		riqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		riqBndCombo.setDataSet(masterDataSet);
		riqBndCombo.setColumnName("RIQ_BND_DESC");
		controlInfoPanel.add(riqBndCombo, new GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		countryLabel = new JLabel();
		countryLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_GEN"));
		controlInfoPanel.add(countryLabel, new GridBagConstraints(7, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		riaAutoGenCombo = new JdbComboBox();
		riaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		riaAutoGenCombo.setDataSet(masterDataSet);
		riaAutoGenCombo.setColumnName("RIA_AUTO_GEN_DESC");
		controlInfoPanel.add(riaAutoGenCombo, new GridBagConstraints(8, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		addressLabel = new JLabel();
		addressLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_GEN"));
		controlInfoPanel.add(addressLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		riaGenField = new JdbTextField();
		riaGenField.setEditable(false);
		riaGenField.setDataSet(masterDataSet);
		riaGenField.setColumnName("RIA_GEN_DESC");
		controlInfoPanel.add(riaGenField, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		personLabel = new JLabel();
		personLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_CHK"));
		controlInfoPanel.add(personLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		riaAutoChkCombo = new JdbComboBox();
		riaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		riaAutoChkCombo.setDataSet(masterDataSet);
		riaAutoChkCombo.setColumnName("RIA_AUTO_CHK_DESC");
		controlInfoPanel.add(riaAutoChkCombo, new GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		controlFillerPanel = new JPanel();
		controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		checkPanel = new JPanel();
		checkPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("GBA.REMARKS"), null, checkPanel, null);

		remarkScroll = new JScrollPane();
		checkPanel.add(remarkScroll);

		remarkArea = new JdbTextArea();
		remarkArea.setDataSet(masterDataSet);
		remarkArea.setColumnName("REMARKS");
		remarkScroll.setViewportView(remarkArea);

		detailFooterNorthPanel = new JPanel();
		detailFooterNorthPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);

		pssInfoPanel = new PssInfoPanel();
		detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
		pssInfoPanel.setVisible(false);

		productInputPanel = new ProductInputPanel();
		detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);
		productInputPanel.setVisible(false);

		// Workflow actions go into the extra-operations menu, grouped by separators.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		pasteMenuItem = new JMenuItem();
		pasteMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		pasteMenuItem.setAction(redoAction);
		extOpMenu.add(pasteMenuItem);

		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);

		exportMenuItem = new JMenuItem();
		exportMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		exportMenuItem.setAction(uncheckAction);
		extOpMenu.add(exportMenuItem);

		extOpMenu.addSeparator();

		closeMenuItem = new JMenuItem();
		closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
		closeMenuItem.setAction(closeAction);
		extOpMenu.add(closeMenuItem);

		reuseMenuItem = new JMenuItem();
		reuseMenuItem.setAction(reuseAction);
		reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
		extOpMenu.add(reuseMenuItem);

		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND")); //$NON-NLS-1$
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME")); //$NON-NLS-1$
		extOpMenu.add(resumeMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH")); //$NON-NLS-1$
		extOpMenu.add(abolishMenuItem);

		auxPanel = new JPanel();
		formFooterPanel.add(auxPanel, BorderLayout.WEST);

		noteLabel = new JdbLabel();
		auxPanel.add(noteLabel);
		noteLabel.setDataSet(masterDataSet);
		noteLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(java.awt.SystemColor.RED);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
		auxPanel.add(suspendedLabel);

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(java.awt.SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
		auxPanel.add(cancelledLabel);

		oprInfoPanel = new JPanel();

		GridBagLayout oprInfoPanelLayout = new GridBagLayout();

		oprInfoPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		oprInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		oprInfoPanel.setLayout(oprInfoPanelLayout);
		formFooterPanel.add(oprInfoPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		oprInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprCodeLabel = new JdbLabel();
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE");
		oprInfoPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		oprInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		oprInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		JdbLabel chkrCodeLabel = new JdbLabel();

		chkrCodeLabel.setDataSet(masterDataSet);
		chkrCodeLabel.setColumnName("CHKR_NUM");
		oprInfoPanel.add(chkrCodeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		oprInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		this.masterDataSet.open();
		this.detailDataSet.open();
		this.bulkDataSet.open();
		bxiTdDataSet.open();

		GridBagLayout layout = new GridBagLayout();
		layout.columnWidths = new int[] { 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(layout);

		dateTitle = new JLabel();
		dateTitle.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(dateTitle, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Footer total bound to the master aggregate TTL_QTY_SUM.
		refValue = new JdbLabel();
		refValue.setText("0");
		refValue.setDataSet(masterDataSet);
		refValue.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(refValue, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

	}

	@Override
  protected Object prepareData() throws Exception {
		// Framework setup: the entity class, the master key columns and the key columns per detail
		// set. BXI lines are keyed by class, color, edition and eigen string.
		entityClass = RegulationApplication.class;
		keyColumns = new String[] {
			 "UNIT_ID", "RGA_NUM"
		};
		detailKeyColumns.put(detailDataSet, new String[] {
									"PROD_CODE"});
		detailKeyColumns.put(bxiTdDataSet,
									new String[] {"PROD_CLS_CODE",
									"COLOR_ID", "EDITION", BXI_DETAIL_KEY_COLUMN});

		VariantHolder[] holders = {
			 new VariantHolder(),
			 new VariantHolder()};

		// The slot order matters: prepared reads these by index, and slots 6 to 8 feed the spread
		// settings.
		Object preparedData[] = new Object[11];
		preparedData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		preparedData[1] = SysCodeHelper.getRecordSet("GBA_PROG");
		preparedData[2] = BusinessTypeHelper.getByUserDocType(null, "RGA");
		preparedData[3] = ColorHelper.getRecordSet();
		preparedData[4] = SpecHelper.getRecordSet();
		holders[0].value = new TransientRecordSet();
		// GBA types are listed through a GbaType stub; a false result throws the server message.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
				newStub(GbaType.class).list(null, holders[0], holders[1])) {
			throw new RemoteException((String) holders[1].value);
		}
		preparedData[5] = (RecordSet) holders[0].value;
		preparedData[6] = SpecHelper.getSpecValues();
		preparedData[7] = SpecHelper.getSpecCaptions();
		preparedData[8] = SpecHelper.getDefaultSpecNumber();
		preparedData[9] = SysCodeHelper.getRecordSet("EDITION");
		preparedData[10] = SatHelper.getRecordSet();

		Company company = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
			  newStub(Company.class);
		holders[0].value = new TransientRecordSet();
		// A failed company lookup leaves companyRecord null.
		if (company.get(ownerId, holders[0], holders[1])) {
	  companyRecord = ( (RecordSet) holders[0].value).getRecord(0);
	}

		// Data collector
		 String tempDocType = "DOC_DTL";
		// Data collector settings are read for the DOC_DTL document type; the settings below are
		// read for RGA.
		dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue(
	 "DATA_COLLECTOR_DEVICE")).get(new String[] {tempDocType}, null);
	dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.
			  getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {tempDocType}, null);
		 //  Box matching rule
		boxCodeMatchingRule = SysParameterHelper.getValue(
	 "BOX_CODE_MATCHING_RULE");
		// Compiled once here; the import matches whole codes against it.
		boxCodePattern = Pattern.compile(boxCodeMatchingRule);

		allowNegativeBox = BoolStr.getBoolean(

				  new PatternedCodeTable(SysParameterHelper.getValue(
	"DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"RGA"}, null));

		// Settings
		  initialized = BoolStr.getBoolean(
						  new PatternedCodeTable(SysParameterHelper.getValue(
	"PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"RGA"}, null));
		productBxiFreezeAtWrong = BoolStr.getBoolean(
				  new PatternedCodeTable(SysParameterHelper.getValue(
	"PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"RGA"}, null));
	  autoCheck = BoolStr.getBoolean(
				  new PatternedCodeTable(SysParameterHelper.getValue(
	"DOC_BXI_UNIT_VISIBLE")).get(new String[] {"RGA"}, null));
		confirmEnabled = BoolStr.getBoolean(
					new PatternedCodeTable(SysParameterHelper.getValue(
						  "FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"RGA"}, null));
      
  // The RGA number field is editable only when DOC_NUMBER_EDITABLE allows it.
  masterComponents.put(docNumberField,
				  BoolStr.getBoolean(
							 new PatternedCodeTable(SysParameterHelper.
							 getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"RGA"},
				  null)));
		currentCode = DocProductClassColumnsExtender.getFormula("RGA");
		bulkBxiEnabled = BoolStr.getBoolean( 
					new PatternedCodeTable(SysParameterHelper.getValue(
		"BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"RGA"}, null));
		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
		"PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"RGA"}, null);
	// A missing display mode falls back to the empty default.
	if (bxiDisplayMode == null) {
		bxiDisplayMode = BXI_DISPLAY_DEFAULT;
	}
	  assortedStockUnitUnbinding = SysParameterHelper.getValue(
		  "ASSORTED_STOCK_UNIT_UNBINDING");

		productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
		"PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"RGA"}, null);
		productBxiStockLimit = new PatternedCodeTable(SysParameterHelper.
								  getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"RGA"},
				  null);
		try {
			defaultDaysInFilter = new Integer(SysParameterHelper.
						 getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		}
		 catch (Exception exception) {
			 // Keep the default when the parameter is missing or not a number
		 }

		return (preparedData);
	}

	/**
	 * Applies the prepared data to the frame. It fills the lookup sets, sets the spec headers,
	 * configures both spread views and applies the settings read in prepareData.
	 */
	@Override
  protected void prepared(Object preparedData) {
		Object preparedDataArray[] = (Object[]) preparedData;
		// Indexes follow prepareData's slot order.
		DataSetHelper.loadFromRecordSet(auxDataSet,
												  (RecordSet) preparedDataArray[0]);
		DataSetHelper.loadFromRecordSet(gbaProgDataSet,
												  (RecordSet) preparedDataArray[1]);
		DataSetHelper.loadFromRecordSet(rgaTypeDataSet,
												  (RecordSet) preparedDataArray[2]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
												  (RecordSet) preparedDataArray[3]);
		DataSetHelper.loadFromRecordSet(specDataSet,
												  (RecordSet) preparedDataArray[4]);
		DataSetHelper.loadFromRecordSet(gbaTypeDataSet,
												  (RecordSet) preparedDataArray[5]);
		DataSetHelper.loadFromRecordSet(dueDataSet,
												  (RecordSet) preparedDataArray[9]);
		DataSetHelper.loadFromRecordSet(satDataSet,
												  (RecordSet) preparedDataArray[10]);

		// Both tables group their spec headers by SPEC_GRP_ID.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.
														 getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		//  Set up the detail dataset
		StringBuffer productColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
		// Adds the formula's extended product columns to the class key of the spread product view.
		DocProductClassColumnsExtender.extend(currentCode, detailDataSet,
														  productColumns, null);
		detailTdDataSet.setKeyColumns(new String[] {
												"PROD_CLS_CODE:*=" +
												productColumns.toString(),
												"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
												"EDITION:#*=EDITION_DESC",
												"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
												"*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
		detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
		detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
		// Spec values, captions and the default spec number from prepareData drive the SPEC_NUM
		// expansion.
		detailTdDataSet.setExpandedKeyValues( (ArrayList) preparedDataArray[6]);
		detailTdDataSet.setExpandedKeyCaptions( (HashMap) preparedDataArray[7]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue( (Variant) preparedDataArray[8]);
		bulkDataSet.getColumn("QTY").setReadOnly( !confirmEnabled);

		//  Set up the BXI dataset
		productColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(currentCode, bulkDataSet,
														  productColumns, null);
		if (bulkBxiEnabled) {
		  bulkDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
		  bulkDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
		  // Set bulk BXI enabled
		  bxiInputPanel.setBulkBxiEnabled(true);

		}
			// Assortment names are shown in display modes "N" and "B".
			boolean isSatVisible = bxiDisplayMode.equalsIgnoreCase(BXI_DISPLAY_DETAIL) ||
										  bxiDisplayMode.equalsIgnoreCase(
			  BXI_DISPLAY_DETAIL_AND_QUICK);
			if (isSatVisible) {
			  bulkDataSet.getColumn("SAT_NAME").setVisible(1);
			}
		// If detail BXI is shown, show BXI details
		boolean isDetailVisible = confirmEnabled ||
										  !bxiDisplayMode.equalsIgnoreCase(
				  BXI_DISPLAY_DETAIL);
		// BXI key: class, color, edition and eigen string, with the assortment, unit quantity and
		// bulk spec carried along that key.
		bxiTdDataSet.setKeyColumns(new String[] {
											"PROD_CLS_CODE:*=" +
											productColumns.toString(),
											"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
											"EDITION:#*=EDITION_DESC",
											BXI_DETAIL_KEY_COLUMN + "=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;" +
											"BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
											"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
											"*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"});
	 bxiTdDataSet.setValueColumns(new String[] {
					  "QTY=" + (isDetailVisible ? "#" : "") + "S"});
	 bxiTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
	bxiTdDataSet.setExpandedKeyValues( (ArrayList) preparedDataArray[6]);
	 bxiTdDataSet.setExpandedKeyCaptions( (HashMap) preparedDataArray[7]);
	 bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
	 bxiTdDataSet.setDefaultExpandedKeyValue( (Variant) preparedDataArray[8]);
		// Chains a BOX_QTY calculator after any existing calc listener. For example, 4 boxes of a
		// line whose QTY$SUM is 12 give 48; a null BOX gives null.
		try {
			// Attach BOX_QTY calculator to bxiTdDataSet
			final CalcFieldsListener previousListener = bxiTdDataSet.
					  getCalcFieldsListener();
		  if (previousListener != null) {
				 bxiTdDataSet.removeCalcFieldsListener(previousListener);
	}
		  bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				@Override
public void calcFields(ReadRow dataSet, DataRow calcBuffer,
											boolean isUpdate) {
				if (previousListener != null) {
						previousListener.calcFields(dataSet, calcBuffer, isUpdate);
					}
				if (dataSet.isNull("BOX")) {
					calcBuffer.setAssignedNull("BOX_QTY");
				} else {
					calcBuffer.setBigDecimal("BOX_QTY", dataSet.getBigDecimal("BOX").
													 multiply(calcBuffer.getBigDecimal(
									"QTY$SUM")));
				}
			}
		  });
		}
		catch (Exception ex) {
			// The BOX_QTY calculator is optional
		}

		//  Set up the summary labels
		boxSumLabel.setColumnName( ("BOX_SUM"));
		allValue.setColumnName( ("BOX_QTY_SUM"));

		(bulkDataSet.getColumn("QTY")).
				  setReadOnly(false);
		// Set visibility of suspended and cancelled labels
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		deliveryMode = SysParameterHelper.
							getValue("REGULATION_DATA_PRIVILEGE_FIELD");

		// doClick runs the check boxes' listeners, so the default panels and spread view are set
		// up as if the user had clicked.
		if (BoolStr.getBoolean( (SysParameterHelper.getValue(
				  "DEFAULT_SPREADED")))) {
		  autoRefreshCheckBox.doClick();
		}

		// Auto check/uncheck
	  if (BoolStr.getBoolean( (SysParameterHelper.getValue(
					  "PRODUCT_INPUT_DEFAULT_VISIBLE")))) {
		 bxiCheckBox.doClick();
	  }

	  if (BoolStr.getBoolean( (SysParameterHelper.getValue(
					  "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))) {
		 allCheckBox.doClick();

	 }
		bxiInputPanel.setBxiDetailVisible(isDetailVisible);

		//  Set stock limits and freeze rules
	 productInputPanel.setStockLimit(productStockLimit);
		bxiInputPanel.setStockLimit(productBxiStockLimit);
	productInputPanel.setFreezeAtWrong(initialized);
	 bxiInputPanel.setFreezeAtWrong(productBxiFreezeAtWrong);

		// BXI unit columns are hidden unless DOC_BXI_UNIT_VISIBLE is on.
		if (!autoCheck) {
			bxiTdDataSet.getColumn("BXI_UNIT_CODE").
					  setVisible(0);
			bxiTdDataSet.getColumn("BXI_UNIT_NAME").
					  setVisible(0);
		}
		// PRIV_RA is the view privilege in the sender-side delivery modes and null otherwise.
		dataSetFilterPanel.
				  getVariables()
				  .put("PRIV_RA",
						 (deliveryMode.equals(DELIVER) ||
						  deliveryMode.equals(DELIVER_AND_RECEIVER) ?
						  PRIV_REGULATION_APPLICATION_VIEW : null));
	}

	/**
	 * With a day count set, pre-fills the date filter. For 7 days, TO_DATE is today and FROM_DATE
	 * is six days earlier, giving seven days inclusive.
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0) {
			Calendar tempCalendar = Calendar.getInstance();
			String
			  tempKey = "DOC_DATE#TO_DATE";
			// Each bound is set only when the filter has that column.
			if (filter.hasColumn(tempKey) != null) {
				filter.setDate(tempKey, new Date(tempCalendar.getTimeInMillis()));
			}
			tempKey = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(tempKey) != null) {
				tempCalendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
				filter.setDate(tempKey, new Date(tempCalendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Frame-wide rights, checked against UNKNOWN_ID rather than a particular unit.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder uphHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				  PRIV_REGULATION_APPLICATION_VIEW, Global.UNKNOWN_ID, uphHolder);

		canInsert = SysUserPaHelper.validate(null,
				  PRIV_REGULATION_APPLICATION_ADD, Global.UNKNOWN_ID, uphHolder);

		canModify = SysUserPaHelper.validate(null,
				  PRIV_REGULATION_APPLICATION_MODIFY, Global.UNKNOWN_ID, uphHolder);

		canDelete = SysUserPaHelper.validate(null,
				  PRIV_REGULATION_APPLICATION_DELETE, Global.UNKNOWN_ID, uphHolder);
	}

	/**
	 * Checks a privilege against the row's units according to the delivery mode. DELIVER uses the
	 * source unit, RECEIVER the destination, DELIVER AND RECEIVER needs both, and any other mode
	 * needs either.
	 */
	private boolean checkUnitPrivilege(String privilegeId,
												  VariantHolder<String> uphHolder) {
		if (deliveryMode.equals(DELIVER)) {
		  return (SysUserPaHelper.validate(null, privilegeId,
														masterDataSet.getBigDecimal(
					 "SRC_UNIT_ID"), uphHolder));
		} else if (deliveryMode.equals(RECEIVER)) {
		  return (SysUserPaHelper.validate(null, privilegeId,
														masterDataSet.getBigDecimal(
					 "DEST_UNIT_ID"), uphHolder));
		} else if (deliveryMode.equals(DELIVER_AND_RECEIVER)) {
		  return (SysUserPaHelper.validate(null, privilegeId,
														masterDataSet.getBigDecimal(
					 "SRC_UNIT_ID"), uphHolder)
					 &&
					 SysUserPaHelper.validate(null, privilegeId,
														masterDataSet.getBigDecimal(
					 "DEST_UNIT_ID"), uphHolder));
		} else {
		  // For example, a user holding the right only on the destination unit passes here, but
		  // would not pass under DELIVER.
		  return ((SysUserPaHelper.validate(null, privilegeId,
															  masterDataSet.getBigDecimal(
						  "SRC_UNIT_ID"), uphHolder))
							||
							(SysUserPaHelper.validate(null, privilegeId,
																	 masterDataSet.getBigDecimal(
					 "DEST_UNIT_ID"), uphHolder)));
		}
	}

	/**
	 * With nothing listed and no new row, every workflow action is disabled.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			closeAction.setEnabled(false);
			reuseAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}

	}

	/**
	 * Product lines are read-only while BXI is on. Import needs new lines to be allowed and both a
	 * device and a format file configured.
	 */
	@Override
  protected void showDetailStatus() {

		boolean bxiEnabled = BoolStr.getBoolean(
				  masterDataSet.getString(
							 "BXI_ENABLED"));
		// Product details are not editable when the document uses BXI input
		detailEditables.put(detailDataSet, !bxiEnabled);
		super.showDetailStatus();

		 boolean canCreateDetail;
		 canCreateDetail = (detailNewAction.isEnabled())
						 && (dataCollectorDevice != null) && (dataCollectorDevice.length() > 0)
						 && (dataCollectorFormatFile != null)
						 && (dataCollectorFormatFile.length() > 0);
		 detailImportAction.setEnabled( (!canCreateDetail));
		 detailImportAction.setEnabled(canCreateDetail);

	}

	/**
	 * Only PG rows that are neither suspended nor cancelled can be edited.
	 */
	@Override
protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
				  "SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
				  "CANCELLED"));
		return (progress.equals("PG") && !suspended &&
				  !cancelled);
	}

	/**
	 * PG or CN rows that are neither suspended nor cancelled can be deleted.
	 */
	@Override
  protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
				  "SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
				  "CANCELLED"));

		if ((progress.equals("PG") ||
			  progress.equals("CN")) && !suspended &&
			 !cancelled) {
			return (true);
		} else {
			return (false);
		}
	}
	
    /**
     * Units last put into the info panel scope; UNKNOWN_ID means none.
     */
    private BigDecimal lastSrcUnitId = Global.UNKNOWN_ID;
    private BigDecimal lastDestUnitId = Global.UNKNOWN_ID;

	// BXI detail key column
	private final static String BXI_DETAIL_KEY_COLUMN = "EGN_STR";

	// User privileges
	private static final String PRIV_REGULATION_APPLICATION_VIEW = "REGULATION_APPLICATION_VIEW";

	private static final String PRIV_REGULATION_APPLICATION_ADD = "REGULATION_APPLICATION_ADD";

	private static final String PRIV_REGULATION_APPLICATION_MODIFY =
		 "REGULATION_APPLICATION_MODIFY";

	private static final String PRIV_REGULATION_APPLICATION_DELETE =
		 "REGULATION_APPLICATION_DELETE";

	// Delivery modes
	private static final String DELIVER = "DELIVER";

	/**
	 * Delivery modes compared with REGULATION_DATA_PRIVILEGE_FIELD in checkUnitPrivilege, in the
	 * warehouse pickers and in the filter variable.
	 */
	private static final String RECEIVER = "RECEIVER";

	private static final String DELIVER_AND_RECEIVER = "DELIVER AND RECEIVER";

	// BXI display mode types
	private static final String BXI_DISPLAY_DETAIL = "N";

	private static final String BXI_DISPLAY_DETAIL_AND_QUICK = "B";

	private static final String BXI_DISPLAY_DEFAULT = "";

	private JPanel infoPanel;
    
    /**
     * Sends the current line to the info panel while it is shown: class, color and edition from
     * the spread view, or PROD_ID from the flat lines.
     */
    private void sendPssInfo() {
    	
    	if (detailAssisInfoCheck.isSelected()) {
    		HashMap env = new HashMap();
    		
    		if (autoRefreshCheckBox.isSelected()) {
    			env.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
    			env.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
    			env.put("EDITION", detailTdDataSet.getString("EDITION"));
    		} else {    		
 				env.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
    		}
        	
    		pssInfoPanel.sendEvent(env);
    	}
    }
    
    /**
     * Rebuilds the unit scope shared by the info and input panels from the row's source and
     * destination units, then points the panels at the delivery warehouse.
     */
    private void syncUnitScope() {
    	BigDecimal srcUnitId = Global.UNKNOWN_ID;
    	BigDecimal destUnitId = Global.UNKNOWN_ID;
    
    	if (!masterDataSet.isNull("SRC_UNIT_ID")) {
    		srcUnitId = masterDataSet.getBigDecimal("SRC_UNIT_ID");
    	}


    	if (!masterDataSet.isNull("DEST_UNIT_ID")) {
    		destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");
    	}
    	    	
    	// Nothing to do when the scope is already filled and both units are unchanged.
    	if (pssInfoPanel.getUnitScope().recordCount() > 0 
    			&& lastSrcUnitId.compareTo(srcUnitId) == 0 
    			&& lastDestUnitId.compareTo(destUnitId) == 0 ){
    		return;
    	}
    	// The first time, the owner company and its warehouses are added. Later calls remove the
    	// previous source and destination before adding the new ones.
    	if (pssInfoPanel.getUnitScope().recordCount() == 0) {

    		pssInfoPanel.addCompany(ownerId);
    		pssInfoPanel.addWarehouses(ownerId);
    	}  
    	else{
        	pssInfoPanel.removeWarehouses(lastSrcUnitId);
        	pssInfoPanel.removeCompany(lastSrcUnitId);
    		
        	pssInfoPanel.removeWarehouses(lastDestUnitId);
        	pssInfoPanel.removeCompany(lastDestUnitId);     		
    	}
    	
    	// UNKNOWN_ID stands for an unset unit and adds nothing. For example, changing only the
    	// destination from 10 to 11 removes both old units, then adds back the source and adds 11.
    	if( srcUnitId.compareTo(Global.UNKNOWN_ID) != 0 ) {
    		pssInfoPanel.addCompany(srcUnitId);
    		pssInfoPanel.addWarehouses(srcUnitId);
    	}
    	   	
    	if( destUnitId.compareTo(Global.UNKNOWN_ID) != 0 ) {
    		pssInfoPanel.addCompany(destUnitId);
    		pssInfoPanel.addWarehouses(destUnitId);    	
    	}
    	
		pssInfoPanel.refreshUnitScope();
		
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		
		bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		bxiInputPanel.refreshUnitScope();
		
		// The delivery warehouse is passed on only when there is a row and the warehouse is set.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("DELIV_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			productInputPanel
					.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			bxiInputPanel
			.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
		}
		
		// Remembered for the next comparison and removal.
		lastSrcUnitId = srcUnitId;
		lastDestUnitId = destUnitId;
    }

	/**
	 * Builds the form, then connects the master edit listener and the two quick-input panels to
	 * the product and BXI tables.
	 */
	public RegulationApplicationFrame() {
		setBounds(0, 0, 720, 660);
		
		try {
			// A setup failure is only printed, and the frame is still packed.
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		masterDataSet.addEditListener(new MasterDataSetEditListener());

		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
						detailDataSet, null, null);
		// Product quick input adds, accumulates or overwrites lines by PROD_CODE. A duplicate with
		// neither mode throws and stops the remaining records. With an existing quantity of 5 and
		// input 3, accumulate gives 8 and overwrite gives 3.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet set) {
				
				// Ignored while the table is read-only.
				if (!detailTable.isEditable()) {
					return;
				}
				
				detailDataSet.post();
				
				DataRow row = new DataRow(detailDataSet, "PROD_CODE");
				
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
								
				for (int i = 0; i < set.recordCount(); i++) {
					
					productRecord = set.getRecord(i);
					
					String prodCode = productRecord.getField("PROD_CODE")
							.getString();
					
					BigDecimal qty = productRecord.getField("QTY").getNumber();
					
					boolean found = false;
					
					row.setString("PROD_CODE", prodCode);
					
					if (detailDataSet.locate(row, 32)) {
						if (accumulative || overwrite) {
							found = true;
							
							detailDataSet.editRow();
							detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet
									.getBigDecimal("QTY").add(qty)
									: qty);
							detailDataSet.post();
							
							// Cleared because editing QTY runs no PROD_CODE validation that would
							// consume it.
							productRecord = null;
							
							detailDataSet.goToRow(detailDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
											prodCode));
						}
					}
					
					if (!found) {
						detailDataSet.insertRow(false);
						
						// Set again after insertRow, so the PROD_CODE validator fills the new line
						// from this record.
						productRecord = set.getRecord(i);
						
						detailDataSet.setString("PROD_CODE", prodCode);
						detailDataSet.setBigDecimal("QTY", qty);
						
						detailDataSet.post();
					}
				}
			}
		};
		
				
		bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
						bxiTdDataSet, null, null, null, null, null);
		// BXI quick input applies the same rules to BOX, matching lines by class, color, edition
		// and eigen string.
		bxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet set) {
				
				if (!bxiTable.isEditable()) {
					return;
				}
				
				bxiTdDataSet.post();
				
				DataRow row = new DataRow(bxiTdDataSet, new String[] {
						"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
				
				boolean accumulative = bxiInputPanel.isAccumulative();
				boolean overwrite = bxiInputPanel.isOverwrite();
								
				for (int i = 0; i < set.recordCount(); i++) {
					
					currentBxiRecord = set.getRecord(i);
					
					String prodClsCode = currentBxiRecord
							.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
					String colorCode = currentBxiRecord
							.getField("COLOR_CODE").getString();
					String edition = currentBxiRecord.getField("EDITION")
							.getString();
					String egnStr = currentBxiRecord.getField("EGN_STR")
							.getString();
					String satNum = currentBxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();					
					
					BigDecimal box = currentBxiRecord.getField("BOX")
							.getNumber();
					
					boolean found = false;
					
					row.setString("PROD_CLS_CODE", prodClsCode);
					row.setBigDecimal("COLOR_ID", colorId);
					row.setString("EDITION", edition);
					row.setString("EGN_STR", egnStr);

					if (bxiTdDataSet.locate(row, 32)) {
						if (accumulative || overwrite) {
							found = true;
							
							bxiTdDataSet.editRow();
							bxiTdDataSet.setBigDecimal("BOX",
									accumulative ? bxiTdDataSet.getBigDecimal("BOX")
											.add(box) : box);
							bxiTdDataSet.post();
							
							bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"BXI"),
													prodClsCode + colorCode + edition + egnStr));
						}
					}
					
					if (!found) {
						bxiTdDataSet.insertRow(false);
						
						currentBxiRecord = set.getRecord(i);
						
						bxiTdDataSet.setString("PROD_CLS_CODE",
								prodClsCode);
						bxiTdDataSet.setBigDecimal("COLOR_ID",
								colorId);
						bxiTdDataSet.setString("EDITION", edition);
						bxiTdDataSet.setString("EGN_STR", egnStr);
						
						// The size source is chosen as in the batch action.
						if (satNum.length()>0) {
							bxiTdDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length()>0) {
							bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
						}
						
						bxiTdDataSet.setBigDecimal("BOX", box);
						
						bxiTdDataSet.post();
					}
				}
				
			}
		};
	}

	/**
	 * Registers the BXI view and its line actions with the frame's detail handling. It shares the
	 * row count label with the product lines.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		
		detailDataSets.add(bxiTdDataSet);
		detailNewActions.put(bxiTdDataSet, bxiNewAction);
		detailBatchActions.put(bxiTdDataSet, batchAction);
		detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
		detailClearActions.put(bxiTdDataSet,bxiClearAction);
		detailRowCountLabels.put(bxiTdDataSet, detailRowCountLabel);
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * New rows get the owner unit and, when the company has one, its default transfer
		 * warehouse number, which the TRAN_WAREH_NUM validator then resolves.
		 */
		public void inserted(final DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			if (companyRecord != null && !companyRecord.getField("DFLT_TRAN_WAREH_ID").isNull()) {
				dataSet.setString("TRAN_WAREH_NUM", companyRecord.getField("DFLT_TRAN_WAREH_NUM").getString());
			}

			// The only RGA type is set later on the event queue, read from the current row of
			// rgaTypeDataSet.
			if (rgaTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						//*Only one RGA_TYPE available, preselect it
						dataSet.setString("RGA_TYPE", rgaTypeDataSet.getString("RGA_TYPE"));
					}
				});
			}
		}
	}

	/**
	 * Resolves a receiving warehouse under the destination unit, following the same flow as the
	 * delivery warehouse.
	 */
	private class MasterDataSetRcvWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");

			if (destUnitId == null || destUnitId.intValue() == 0) {
				//*DEST_UNIT_NUM must be filled out first
				JOptionPane.showMessageDialog(RegulationApplicationFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);

				destUnitNumField.requestFocusInWindow();
			} else {
				if (newValue.getString().length() == 0) {
					newValue.setNull(1);

					dataSet.setAssignedNull("RCV_WAREH_ID");
					dataSet.setAssignedNull("RCV_WAREH_NAME");
				} else {
					if (confirmRecord == null ||
							!confirmRecord.getField("UNIT_NUM").getString().equals(
									newValue.getString())) {
						VariantHolder unitHolder = new VariantHolder();
						unitHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();

						try {
							if (!SysUnitHelper.get(dataSet.getBigDecimal("DEST_UNIT_ID"),
									newValue.toString(),
									"WH", true,
									RegulationApplicationFrame.this, unitHolder,
									messageHolder)) {
								throw new Exception((String) messageHolder.value);
							}

							confirmRecord = ((RecordSet) unitHolder.value).getRecord(0);
							newValue.setString(confirmRecord.getField("UNIT_NUM").getString());
						} catch (Exception e) {
							throw new DataAwareException(1004,
									e.getMessage(), column, destUnitNumField);
						}
					}

					dataSet.setBigDecimal("RCV_WAREH_ID",
							confirmRecord.getField("UNIT_ID").getNumber());
					dataSet.setString("RCV_WAREH_NAME",
							confirmRecord.getField("UNIT_NAME").getString());

					//*Make sure attached information is reset, in order to refresh next time
					confirmRecord = null;
				}
			}
		}
	}

	/**
	 * Receiving warehouse picker. The receiver-side delivery modes pass the add or modify
	 * privilege.
	 */
	private class MasterDataSetRcvWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant result = null;
			BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");

			if (destUnitId == null || destUnitId.intValue() == 0) {
				//*DEST_UNIT_NUM must be filled out first
				JOptionPane.showMessageDialog(RegulationApplicationFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);

				destUnitNumField.requestFocusInWindow();
			} else {
				String sbcId = "";

				if (deliveryMode.equals("RECEIVER") ||
						deliveryMode.equals("DELIVER AND RECEIVER"))
					sbcId = dataSet.isEditingNewRow() ?
							"REGULATION_APPLICATION_ADD" : "REGULATION_APPLICATION_MODIFY";

				RecordSet unitSet = SysOwnerUnitSelectDialog.select(
						RegulationApplicationFrame.this, destUnitId, "WH", null, false, true, sbcId);

				if (unitSet != null) {
					confirmRecord = unitSet.getRecord(0);

					result = new Variant(Variant.STRING);
					result.setString(confirmRecord.getField("UNIT_NUM").getString());
				}
			}

			return result;
		}
	}

	/**
	 * Applies a new RGA type: loads its flags and writes them into the master row.
	 */
	private class MasterDataSetRgaTypeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// If the user declines to discard the detail rows, the old value is written back into
			// newValue and the RGA type settings are not reloaded. The old value read here is
			// RGA_TYPE.
			if (!confirmDiscardDetail(DataModel.getDefault().getCaption("RGA.RGA_NUM"))) {
				newValue.setString(dataSet.getString("RGA_TYPE"));

				return;
			}

			// Uses the new value, because RGA_TYPE still holds the old one during validate.
			rgaTypeControl.loadRgaType(newValue.getString(), rgaTypeDataSet);

			dirty = true;

			try {
				//*Change it when RGA_TYPE is changed
				dataSet.setString("GBA_TYPE", rgaTypeControl.gbaType);
				//*Change it when RGA_TYPE is changed
				dataSet.setString("BXI_ENABLED", BoolStr.getString(
						rgaTypeControl.bxiEnabled));
				//*Change it when RGA_TYPE is changed
				dataSet.setString("RIA_AUTO_CHK", BoolStr.getString(
						rgaTypeControl.riaAutoChk));
				dataSet.setString("RIA_AUTO_GEN", BoolStr.getString(
						rgaTypeControl.riaAutoGen));
				//*Change it when RGA_TYPE is changed
				dataSet.setString("RIQ_BND", BoolStr.getString(
						rgaTypeControl.riqBnd));
				//*Change it when RGA_TYPE is changed
				dataSet.setString("ROQ_BND", BoolStr.getString(
						rgaTypeControl.roqBnd));
				dataSet.setString("ROA_AUTO_GEN", BoolStr.getString(
						rgaTypeControl.roaAutoGen));
				dataSet.setString("ROA_AUTO_CHK", BoolStr.getString(
						rgaTypeControl.roaAutoChk));
			} finally {
				// dirty is cleared even if a write fails.
				dirty = false;
			}
		}
	}

	/**
	 * Handles source unit changes like the destination side: confirm, resolve, clear the delivery
	 * warehouse and refresh the cached domain record.
	 */
	private class MasterDataSetSrcUnitNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column,
			  Variant value) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
				//*Sync with child table's information panels
				syncUnitScope();

			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!confirmDiscardDetail(DataModel.getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM"))) {
				newValue.setString(dataSet.getString("SRC_UNIT_NUM"));

				return;
			}

			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("SRC_UNIT_ID");
				dataSet.setAssignedNull("SRC_UNIT_NAME");
			} else {
				if (lineRecord == null ||
						!lineRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newValue.toString(),
								"VE", true, RegulationApplicationFrame.this,
								unitHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						lineRecord = ((RecordSet) unitHolder.value).getRecord(0);
						newValue.setString(lineRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, srcUnitNumField);
					}
				}

				dataSet.setBigDecimal("SRC_UNIT_ID", lineRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("SRC_UNIT_NAME", lineRecord.getField("UNIT_NAME").getString());

				//*make sure attached information is reset, in order to refresh next time
				lineRecord = null;

				// A new source unit invalidates the delivery warehouse.
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");

				if (abolishRecord == null ||
					abolishRecord.getField("UNIT_ID").getNumber().compareTo(
							dataSet.getBigDecimal("SRC_UNIT_ID")) != 0) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					SysDomain sysDomainStub = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(
									SysDomain.class);
					try {
						if (sysDomainStub.get(dataSet.getBigDecimal("SRC_UNIT_ID"), unitHolder,
								messageHolder))
							abolishRecord = ((RecordSet) unitHolder.value).getRecord(0);
						else
							abolishRecord = null;
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, null);
					}
				}
			}
		}
	}

	/**
	 * Source unit picker over units of kind "VE" under the row's UNIT_ID.
	 */
	private class MasterDataSetSrcUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant result = null;

			RecordSet unitSet = SysOwnerUnitSelectDialog.select(
					RegulationApplicationFrame.this, dataSet.getBigDecimal("UNIT_ID"), "VE",
					null, false, true, "REGULATION_APPLICATION_VIEW");

			if (unitSet != null) {
				lineRecord = unitSet.getRecord(0);

				result = new Variant(Variant.STRING);
				result.setString(lineRecord.getField("UNIT_NUM").getString());
			}

			return result;
		}
	}

	/**
	 * Resolves a transfer warehouse among the owner's warehouses.
	 */
	private class MasterDataSetTranWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("TRAN_WAREH_ID");
				dataSet.setAssignedNull("TRAN_WAREH_NAME");
			} else {
				if (checkRecord == null ||
						!checkRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId,
								newValue.toString(),
								"WH", true,
								RegulationApplicationFrame.this, unitHolder,
								messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						checkRecord = ((RecordSet) unitHolder.value).getRecord(0);
						newValue.setString(checkRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, tranWarehNumField);
					}
				}

				dataSet.setBigDecimal("TRAN_WAREH_ID",
						checkRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("TRAN_WAREH_NAME",
						checkRecord.getField("UNIT_NAME").getString());

				//*Make sure attached information is reset, in order to refresh next time
				checkRecord = null;
			}
		}
	}

	/**
	 * Transfer warehouse picker over the owner's warehouses.
	 */
	private class MasterDataSetTranWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant result = null;

			RecordSet unitSet = SysOwnerUnitSelectDialog.select(
					RegulationApplicationFrame.this, ownerId, "WH", null, false, true);

			if (unitSet != null) {
				checkRecord = unitSet.getRecord(0);

				result = new Variant(Variant.STRING);
				result.setString(checkRecord.getField("UNIT_NUM").getString());
			}

			return result;
		}
	}
	
}
