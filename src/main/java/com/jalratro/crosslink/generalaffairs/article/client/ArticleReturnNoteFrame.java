package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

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
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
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
import java.math.RoundingMode;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.SwingUtilities;

/**
 * The frame fills in the MasterDetailFrame hooks: prepareData, prepared, beforeSave,
 * validateMaster, validateDetail, showStatus, showRowStatus, showDetailStatus, canModifyRow,
 * canDeleteRow and linkDetailDataSets. Most of its remaining behaviour is column listeners wired
 * in jbInit, so the effect of a column write often lives in a listener far from the code that
 * makes the write.
 */
public class ArticleReturnNoteFrame extends MasterDetailFrame {

	/**
	 * 作废行动类
	 */
	private class AbolishAction extends AbstractAction {

		/**
		 * The caption comes from the data model's "ABOLISH" entry, and no icon is given.
		 */
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing is the only workflow action that asks first. Any answer other than
			// YES_OPTION returns before runAction, so no server call is made.
			if (JOptionPane.showConfirmDialog(ArticleReturnNoteFrame.this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("ARN")), getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;
			// runAction picks the server method from the action's class, not from the instance.
			// Passing abolishMenuAction or any other AbolishAction therefore maps to "abolish" in
			// the same way.
			runAction(abolishMenuAction);
		}
	}

	private class BxiNewAction extends AbstractAction {

		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			// The icon is loaded from the class path only when Beans.isDesignTime() is false. At
			// design time the action keeps only its caption and tooltip.
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// insertRow(false) adds a new box-input row relative to the current one. Any
				// column defaults or listeners on bxiTdDataSet then run for that new row.
				bxiTdDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// When exception listeners are registered, the error is dispatched with bxiTable
				// as the component so it is shown against the box-input grid. The exception is
				// rethrown only when no listener exists.
				if (DataSetException.getExceptionListeners() == null)
					throw ex;
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
			}
		}
	}

	private class BxiDeleteAction
		extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"),
				  null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						 new ImageIcon(this.getClass().getClassLoader().
								getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION,
					 DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// For a multi-row selection, every selected row's internal id is collected before
			// anything is deleted, because each deletion shifts the visible row numbers. With rows
			// 2 and 5 selected, deleting row 2 first would turn the old row 5 into row 4. The
			// internal ids still find the right rows.
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selectedRows = bxiTable.getSelectedRows();
				long[] internalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					// The selected table row numbers are used as positions in bxiTdDataSet. This
					// holds because bxiTable is bound to bxiTdDataSet in jbInit.
					bxiTdDataSet.goToRow(selectedRows[i]);
					internalRows[i] = bxiTdDataSet.getInternalRow();
				}
				for (long ir : internalRows) {
					bxiTdDataSet.goToInternalRow(ir);
					bxiTdDataSet.deleteRow();
				}
			} else {
				// With one row selected, or none, only the current row of bxiTdDataSet is deleted.
				bxiTdDataSet.deleteRow();
			}
		}
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction(){
			super(DataModel.getDefault().getCaption("CLEAR_LINES"),
					null);
			if (!Beans.isDesignTime()){
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Every box-input row of the current note is removed in one call. The plain detail
			// rows are not touched.
			bxiTdDataSet.deleteAllRows();
    		
		}
	}

	/**
	 * 复核行动类
	 */
	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		/**
		 * runAction maps the CheckAction class to the server method "check".
		 */
		public void actionPerformed(ActionEvent e) {
			runAction(checkMenuAction);
		}
	}

	/**
	 * 结束收货行动类
	 */
	private class CompleteReceiveAction extends AbstractAction {

		CompleteReceiveAction() {
			// The caption is the FINISH_ACTION pattern with the RECEIVE caption put in its
			// placeholder. RestartReceiveAction builds its caption the same way from
			// RESTART_ACTION.
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(completeReceiveMenuAction);
		}
	}

	/**
	 * 确认行动类
	 */
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmMenuAction);
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Resolves a typed or picked product class code on a detail or box-input row. It fills
		 * PROD_CLS_ID, PROD_NAME, SPEC_GRP_ID, QTY_DIGIT, the extended class columns and the
		 * price, and it can schedule default colour and edition values.
		 * BxiDataSetProdClsCodeColumnChangeListener delegates here, so dataSet may be either
		 * bxiDataSet or detailDataSet.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
			throws Exception {
				// When productRecord or colorRecord is pending, the write to PROD_CLS_CODE comes
				// from the product-code or colour validator, which is filling the class columns
				// itself. The lookup is skipped so the class is not resolved a second time.
				if(null != productRecord){
				return;
				}
				if(null != colorRecord){
					return;
				}
				String text = variant.getString();
				// An empty class code clears every column derived from the class, including colour
				// and edition. The row is then left without a class.
				if (text.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
							productClassFormula, (StorageDataSet)dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
					return;
				}
				// productClassRecord is already set when the value came from the selection dialog. Otherwise the
				// typed text is looked up and must match a product class, or the edit is rejected
				// with the helper's message.
				if (productClassRecord == null) {
					// The lookup result holder starts as a two-slot array with only the first slot
					// filled. The class record is read from slot 0 afterwards.
					VariantHolder laxc = new VariantHolder();

					laxc.value = new TransientRecordSet[] {
						new TransientRecordSet(), null
					};

					VariantHolder laxcMessage = new VariantHolder();

					// A false return means the text matched no usable class. The helper's message
					// becomes the exception text, and the framework rejects the edit with it.
					if (!ProductClassHelper.get(text,
												true,
												ArticleReturnNoteFrame.this,
												laxc,
												laxcMessage)) {
						throw new Exception( (String)laxcMessage.value);
					}

					productClassRecord =
							( (RecordSet[])laxc.value)[0].getRecord(0);

					// The stored value is replaced with the code from the record, so the column
					// keeps the canonical code and not the text as typed.
					variant.setString(productClassRecord.getField(
							"PROD_CLS_CODE").getString());
				}

				// The finally block clears productClassRecord whether or not the writes succeed. A
				// stale pick can therefore never satisfy a later validation of another row.
				try {
					dataSet.setBigDecimal("PROD_CLS_ID",
										  productClassRecord.getField(
							"PROD_CLS_ID").getNumber());
				 // calculatePrice reads PROD_CLS_ID back from the row, so it has to run after
				 // PROD_CLS_ID is written. Moved earlier, it would price the class that was there
				 // before. In the "TP" price source it also reads LST_PRICE from
				 // productClassRecord, which is still set here.
				 calculatePrice(dataSet);
					dataSet.setString("PROD_NAME",
									  productClassRecord.getField("PROD_NAME").
									  getString());
					dataSet.setString("SPEC_GRP_ID",
									  productClassRecord.getField("SPEC_GRP_ID").
									  getString());
					dataSet.setBigDecimal("QTY_DIGIT",
										  productClassRecord.getField("QTY_DIGIT").
										  getNumber());
					// The extra class columns named by productClassFormula are copied from the
					// class record. Clearing them on empty input uses the same formula, so both
					// paths cover the same columns.
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
											  productClassFormula,
							(StorageDataSet)dataSet,
							productClassRecord);

					// A default colour is offered only when the class is not multi-colour and
					// carries a COLOR_ID. For example, MULTI_COLOR false with COLOR_ID 12
					// schedules COLOR_ID = 12, while MULTI_COLOR true schedules nothing.
					final boolean multiColor = BoolStr.getBoolean(
							productClassRecord.getField("MULTI_COLOR").
							getString());

					final BigDecimal colorId = !multiColor &&
							!productClassRecord.getField("COLOR_ID").isNull() ?
							productClassRecord.getField("COLOR_ID").getNumber() :
							null;

					final boolean multiEdition = BoolStr.getBoolean(
							productClassRecord.getField("MULTI_EDITION").
							getString());

					// The edition default follows the same rule as the colour: only for a class
					// that is not multi-edition and has an EDITION value.
					final String edition = !multiEdition &&
							!productClassRecord.getField("EDITION").isNull() ?
							productClassRecord.getField("EDITION").getString() :
							null;

					// Defaults are applied after the current validation has finished.
					if (colorId != null || edition != null)
						SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (colorId != null) {
																dataSet.setBigDecimal(
									  "COLOR_ID", colorId);
							}

							if (edition != null) {
																dataSet.setString(
														"EDITION", edition);
							}
						}
					});
				}
				finally {
					productClassRecord = null;
				}

		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener
		implements ColumnCustomEditListener {
		/**
		 * Opens the single-select class dialog. The chosen record is left in productClassRecord,
		 * and its code is returned as the new column value, so the validator above then uses that
		 * record instead of looking the code up. The method returns null when nothing is chosen.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;

			selected = ProductClassSelectDialog.select(
					ArticleReturnNoteFrame.this, null,
					/*isAutoFind*/    false, false);

			if (selected != null) {
				productClassRecord = selected.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(productClassRecord.getField("PROD_CLS_CODE").
								  getString());

				return variant;
			}

			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Resolves a product code on a detail row, or on a box-input row through
		 * BxiDataSetProdCodeColumnChangeListener. All product-derived columns are filled from one
		 * product record.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant)
			throws Exception {
				String text = variant.getString();

				// An empty product code clears the product, its class, name, spec group, digits,
				// extended class columns, colour, spec and edition together. The row never keeps
				// half of an old product.
				if (text.length() == 0) {
					dataSet.setAssignedNull("PROD_ID");
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_CLS_CODE");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
							productClassFormula, (StorageDataSet)dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("SPEC_ID");
					dataSet.setAssignedNull("EDITION");
					return;
				}

				// productRecord is already set when the code came from the picker dialog, from the
				// spread-view key validator, from detailBatch or from the product input panel.
				// Only text typed by hand is looked up here.
				if (productRecord == null) {
					VariantHolder lprc = new VariantHolder();
					lprc.value = new TransientRecordSet();

					VariantHolder lprcMessage = new VariantHolder();

					// A failed lookup throws with the helper's message, which rejects the typed
					// code.
					if (!ProductHelper.getByNumber(text,
												   true,
												   ArticleReturnNoteFrame.this,
												   lprc,
												   lprcMessage)) {
						throw new Exception((String)lprcMessage.value);
					}

					productRecord = ( (RecordSet)lprc.value).getRecord(0);

					variant.setString(productRecord.getField("PROD_CODE").
									  getString());
				}

				// The writes below run while productRecord is still set. As a result, the
				// PROD_CLS_CODE write returns early in the class-code validator, and the COLOR_ID
				// write returns early in the colour validator. Neither repeats a lookup.
				try {
					{
						dataSet.setBigDecimal("PROD_ID",
											  productRecord.getField("PROD_ID").
											  getNumber());
					}

					{
						dataSet.setBigDecimal("PROD_CLS_ID",
											  productRecord.getField(
								"PROD_CLS_ID").getNumber());
					}

					{
						dataSet.setString("PROD_CLS_CODE",
										  productRecord.getField("PROD_CLS_CODE").
										  getString());
					}

					{
						dataSet.setString("PROD_NAME",
										  productRecord.getField("PROD_NAME").
										  getString());
					}

					{
						dataSet.setBigDecimal("QTY_DIGIT",
											  productRecord.getField(
								"QTY_DIGIT").getNumber());
					}

					{
						dataSet.setString("SPEC_GRP_ID",
										  productRecord.getField("SPEC_GRP_ID").
										  getString());
					}

					{
						DocProductClassColumnsExtender.fillInExtendedColumnValues(
												  productClassFormula,
								(StorageDataSet)dataSet,
								productRecord);
					}

					{
						// COLOR_ID, SPEC_ID and EDITION come straight from the product record, so
						// a product fixes all three at once.
						dataSet.setBigDecimal("COLOR_ID",
											  productRecord.getField("COLOR_ID").
											  getNumber());
					}

					{
						dataSet.setBigDecimal("SPEC_ID",
											  productRecord.getField("SPEC_ID").
											  getNumber());
					}

					{
						dataSet.setString("EDITION",
										  productRecord.getField("EDITION").
										  getString());
					}

					// calculatePrice(dataSet) runs only when the detail data set is shown directly in the
					// table, not through the spread view.
					if ((dataSet == detailDataSet)&&
							 (detailTable.getDataSet() == detailDataSet)) {
						 calculatePrice(dataSet);
					}
				}
				finally {
					// productRecord is cleared even when a write fails, so the next code typed on
					// any row is looked up afresh.
					productRecord = null;
				}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener
		implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;

				selected = ProductSelectDialog.select(
						ArticleReturnNoteFrame.this, null,
						/*isAutoFind*/false, false);

			if (selected != null) {
				productRecord = selected.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(productRecord.getField("PROD_CODE").
								  getString());

				return variant;
			}

			return null;
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener
		implements ColumnCustomEditListener {
		/**
		 * Without a class on the row, every product colour is offered. Once PROD_CLS_ID is set,
		 * only the colours of that class are listed. The picked record goes into colorRecord for
		 * the COLOR_ID validator to use.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;

			if (dataSet.isNull("PROD_CLS_ID")) {
				selected = ProductColorSelectDialog.select(
						ArticleReturnNoteFrame.this, null,
						/*displayAll*/    false,
						/*isAutoFind*/    false);
			} else {
				selected = ColorInProductSelectDialog.select(
						ArticleReturnNoteFrame.this,
														 dataSet.
																 getBigDecimal(
						"PROD_CLS_ID"),
				/*isAutoFind*/    false);
			}

			if (selected != null) {
				colorRecord = selected.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(colorRecord.getField("COLOR_CODE").
								  getString());

				return variant;
			}

			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Resolves a COLOR_ID on a detail or box-input row. It can fill in the class from the
		 * colour and can schedule a default edition.
		 */
		public void validate(DataSet dataSet, Column column,
							 Variant variant) throws RemoteException {
			// The product-code validator and the class-driven batch inserts write COLOR_ID while
			// their record is pending. This validator leaves those writes alone.
			if ( (productRecord != null) || (productClassRecord != null)) {
				return;
			}

			// A null colour is accepted without any lookup or side effect.
			if (!variant.isNull()) {
				if (colorRecord == null) {
					// A colour typed without a picked record can only be resolved within a class.
					// With no class yet, the error points the user at PROD_CLS_CODE.
					if (dataSet.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(dataSet.getColumn(
								"PROD_CLS_CODE"));
					}

					VariantHolder lclrecordSet = new VariantHolder();
					VariantHolder lclrecordSetMessage = new VariantHolder();

					// The lookup key is the pair of PROD_CLS_ID and the new COLOR_ID. A false
					// return turns the helper's message into the exception text.
					if (!ProductColorHelper.get(new Object[] {
							dataSet.getBigDecimal("PROD_CLS_ID"),
							variant.getBigDecimal()},
							lclrecordSet,
							lclrecordSetMessage)) {
						throw new RuntimeException((String)lclrecordSetMessage.
												   value);
					}

					colorRecord = ( (RecordSet)lclrecordSet.value).getRecord(0);
				}

				try {
					// Class columns are copied from the colour record only while the row has no
					// class. This is the case when the colour was picked first from the full
					// colour dialog. Because colorRecord is still set, the PROD_CLS_CODE write
					// returns early in the class-code validator.
					if (dataSet.isNull("PROD_CLS_ID")) {
						{
							dataSet.setBigDecimal("PROD_CLS_ID",
												  colorRecord.getField(
									"PROD_CLS_ID").getNumber());
						}

						{
							dataSet.setString("PROD_CLS_CODE",
											  colorRecord.getField(
									"PROD_CLS_CODE")
											  .getString());
						}

						{
							dataSet.setString("PROD_NAME",
											  colorRecord.getField("PROD_NAME").
											  getString());
						}

						{
							dataSet.setString("SPEC_GRP_ID",
											  colorRecord.getField("SPEC_GRP_ID").
											  getString());
						}

						{
							dataSet.setBigDecimal("QTY_DIGIT",
												  colorRecord.getField(
									"QTY_DIGIT")
												  .getNumber());
						}
					}

					// The edition is defaulted only when the colour's class is not multi-edition,
					// the colour record has an edition, and that edition differs from the row's
					// current one. If the row already holds that edition, no write is scheduled.
					final boolean multiEdition = BoolStr.getBoolean(
							colorRecord.getField("MULTI_EDITION").getString());

					final String edition = !multiEdition &&
							!colorRecord.getField("EDITION").isNull() &&
							!colorRecord.getField("EDITION").getString().equals(dataSet.
							getString("EDITION")) ?
							colorRecord.getField("EDITION").getString() :
							null;

					if (edition != null)
						SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (edition != null) {
								dataSet.setString("EDITION", edition);
							}
						}
					});
				}
				finally {
					// colorRecord is cleared in finally, so a failed fill does not leave a pick
					// behind for the next row.
					colorRecord = null;
				}
			}
		}
	}

	private class DetailSpreadedCheckActionListener
		implements ActionListener {
		/**
		 * Switches the detail grid between the plain detail rows and the spread-by-spec view. The
		 * grid's current row is posted first. If posting fails, the checkbox is flipped back and
		 * the error is reported, so the view never changes with an unposted row.
		 */
		public void actionPerformed(ActionEvent event) {
			try {
				detailTable.getDataSet().post();
			}
			catch (DataSetException df) {
				spreadCheck.setSelected(!spreadCheck.isSelected());

				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(detailDataSet,
						detailTable, df));
				else
					throw df;

				return;
			}

			// When spread, detailTdDataSet wraps detailDataSet, becomes the grid's data set and is
			// registered in detailTdDataSets. When not spread, the wrapper is detached and removed
			// from the map, and the grid shows detailDataSet directly.
			if (spreadCheck.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(spreadCheck.isSelected());

			// Positions the newly bound data set on its current row. showDetailStatus then updates
			// the detail controls for that data set.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener
		implements NavigationListener {
		/**
		 * Only the spread view reports row moves while spread mode is on.
		 * DetailDataSetNavigationListener covers the other mode.
		 */
		public void navigated(NavigationEvent event) {
			if (spreadCheck.isSelected())
				sendInfoPanelEvent();
		}
	}

	private class DetailAssisInputCheckItemListener
		implements ItemListener {
		/**
		 * The product input panel's visibility follows the checkbox. Unit scope and receiving
		 * warehouse are refreshed each time it is shown.
		 */
		public void itemStateChanged(ItemEvent event) {
			productInputPanel.setVisible(detailAssisInputCheck.isSelected());

			if (productInputPanel.isVisible()) {
				refreshPanelUnits();
			}
		}
	}

	private class DetailAssisInfoCheckItemListener
		implements ItemListener {
		/**
		 * When the info panel is shown, its unit scope is refreshed and it immediately receives
		 * the keys of the current row.
		 */
		public void itemStateChanged(ItemEvent event) {
			pssInfoPanel.setVisible(detailAssisInfoCheck.isSelected());

			if (pssInfoPanel.isVisible()) {
				refreshPanelUnits();
				sendInfoPanelEvent();
			}
		}
	}

	/**
	 * 重做行动类
	 */
	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoMenuAction);
		}
	}

	/**
	 * 恢复收货行动类
	 */
	private class RestartReceiveAction extends AbstractAction {

		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(restartReceiveMenuAction);
		}
	}

	/**
	 * 恢复行动类
	 */
	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeMenuAction);
		}
	}

	/**
	 * 暂停行动类
	 */
	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendMenuAction);
		}
	}

	/**
	 * 取消复核行动类
	 */
	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckMenuAction);
		}
	}

	/**
	 * 计算价格
	 * 
	 * @param dataSet 数据集
	 * 
	 * @throws Exception 异常
	 */
	private void calculatePrice(DataSet dataSet) throws Exception
	 {
		// The price depends on the master's UNIT_ID and RCV_WAREH_ID and on the given row's
		// PROD_CLS_ID. The row must have its class set before this runs.
		BigDecimal unitId = masterDataSet
				.getBigDecimal("UNIT_ID");
		BigDecimal warehouseId = masterDataSet
				.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = dataSet
				.getBigDecimal("PROD_CLS_ID");

		// One fresh PriceValue is created per call. The PP, SP and RetailPrice lookups fill it,
		// and every fallback branch reuses it when a lookup fails.
		VariantHolder priceValueHolder = new VariantHolder();
		priceValueHolder.value = new PriceValue();
		VariantHolder errorHolder = new VariantHolder();

		// The server is queried only when the receiving warehouse or product class differs from the
		// previous call; otherwise the cached price in cachedPriceValue is reused, so a changed unit or price source
		// alone does not trigger a new lookup.
		if ((warehouseId == null ? lastWarehouseId != null : !warehouseId.equals(lastWarehouseId))
				|| !prodClsId.equals(lastProdClsId))
		 {
			// The source code in ĉ selects the lookup: "PP" uses PurchasePrice, "SP" uses
			// SalesPrice, "UC" uses StockCost, "TP" uses the record's list price, and any other
			// value uses RetailPrice. Only the RetailPrice call passes the receiving warehouse.
			if (ĉ.equals("PP"))
			 {
				PurchasePrice pp = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(PurchasePrice.class);

				// The purchase price is asked for the unit and class. Global.GLOBAL_ID and the
				// literal "SP" are passed in the positions the stub expects, with null for the
				// remaining key.
				boolean success = pp.get(
						unitId, //
						Global.GLOBAL_ID, //
						"SP", //
						null, //
						prodClsId, //
						priceValueHolder, //
						errorHolder //
						);

				// On success the server's PriceValue is cached. On failure the exception carries
				// the server message unless g is set. In that case the price becomes unit 0, rate
				// 1 and final 0, so the row is saved at zero value instead of being rejected.
				if (success)
					cachedPriceValue = (PriceValue) priceValueHolder.value;
				else if (!g)
					throw new Exception((String) errorHolder.value);
				else
				 {
					cachedPriceValue = (PriceValue) priceValueHolder.value;
					cachedPriceValue.prodClsId = prodClsId;
					cachedPriceValue.unitPrice = BigDecimal.ZERO;
					cachedPriceValue.discountRate = BigDecimal.ONE;
					cachedPriceValue.finalPrice = BigDecimal.ZERO;
				 }

			 }
			else if (ĉ.equals("SP"))
			 {
				SalesPrice sp = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SalesPrice.class);

				boolean success = sp.get(
						unitId, //
						Global.GLOBAL_ID, //
						"SP", //
						null, //
						prodClsId, //
						priceValueHolder, //
						errorHolder //
						);

				if (success)
					cachedPriceValue = (PriceValue) priceValueHolder.value;
				else if (!g)
					throw new Exception((String) errorHolder.value);
				else
				 {
					cachedPriceValue = (PriceValue) priceValueHolder.value;
					cachedPriceValue.prodClsId = prodClsId;
					cachedPriceValue.unitPrice = BigDecimal.ZERO;
					cachedPriceValue.discountRate = BigDecimal.ONE;
					cachedPriceValue.finalPrice = BigDecimal.ZERO;
				 }

			 }
			else if (ĉ.equals("UC"))
			 {
				// The stock cost is looked up for the unit and class only. The warehouse plays no
				// part in this source.
				StockCost stockCost = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(StockCost.class);

				VariantHolder costHolder = new VariantHolder();
				boolean success = stockCost.getByUnit(
						unitId, //
						Global.GLOBAL_ID, //
						prodClsId, //
						costHolder, //
						errorHolder //
						);

				// A cost becomes both unit and final price with rate 1. For example, a cost of 35
				// gives UNIT_PRICE 35, DISC_RATE 1 and FNL_PRICE 35.
				if (success)
				 {
					cachedPriceValue = new PriceValue();
					cachedPriceValue.unitPrice = (BigDecimal) costHolder.value;
					cachedPriceValue.discountRate = BigDecimal.ONE;
					cachedPriceValue.finalPrice = (BigDecimal) costHolder.value;
				 }
				else if (!g)
					throw new Exception((String) errorHolder.value);
				else
				 {
					cachedPriceValue = (PriceValue) priceValueHolder.value;
					cachedPriceValue.prodClsId = prodClsId;
					cachedPriceValue.unitPrice = BigDecimal.ZERO;
					cachedPriceValue.discountRate = BigDecimal.ONE;
					cachedPriceValue.finalPrice = BigDecimal.ZERO;
				 }
			 }
			else if (ĉ.equals("TP"))
			 {

				// No server call is made for this source. LST_PRICE comes from productRecord when
				// a product is pending, otherwise from productClassRecord, so one of the two must
				// be set when this branch runs.
				cachedPriceValue = new PriceValue();
				cachedPriceValue.unitPrice = (productRecord != null) ? productRecord
						.getField("LST_PRICE").getNumber() : productClassRecord
						.getField("LST_PRICE").getNumber();
				cachedPriceValue.discountRate = BigDecimal.ONE;
				cachedPriceValue.finalPrice = (productRecord != null) ? productRecord
						.getField("LST_PRICE").getNumber() : productClassRecord
						.getField("LST_PRICE").getNumber();

			 }
			else
			 {
				// The retail price is keyed by unit and receiving warehouse, with the literal "PB"
				// passed in the stub's type position.
				RetailPrice rp = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(RetailPrice.class);

				boolean success = rp.get(
						unitId, //
						warehouseId, //
						"PB", //
						prodClsId, //
						priceValueHolder, //
						errorHolder //
						);

				if (success)
					cachedPriceValue = (PriceValue) priceValueHolder.value;
				else if (!g)
					throw new Exception((String) errorHolder.value);
				else
				 {
					cachedPriceValue = (PriceValue) priceValueHolder.value;
					cachedPriceValue.prodClsId = prodClsId;
					cachedPriceValue.unitPrice = BigDecimal.ZERO;
					cachedPriceValue.discountRate = BigDecimal.ONE;
					cachedPriceValue.finalPrice = BigDecimal.ZERO;
				 }
			 }
		 }

		// The cache key is updated only when no exception was thrown. After a failed lookup, the
		// next call with the same warehouse and class tries the server again.
		lastWarehouseId = warehouseId;
		lastProdClsId = prodClsId;

		// The cached price, whether new or reused, is written to all three price columns. Writing
		// them fires the price listeners, which work out VAL once FNL_PRICE is set.
		if (cachedPriceValue != null)
		 {
			dataSet.setBigDecimal("UNIT_PRICE",
					cachedPriceValue.unitPrice);
			dataSet.setBigDecimal("DISC_RATE",
					cachedPriceValue.discountRate);
			dataSet.setBigDecimal("FNL_PRICE",
					cachedPriceValue.finalPrice);
		 }
		else
		 {
			// With nothing cached, the row is given zero unit price, zero rate and zero final
			// price.
			dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
			dataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
			dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
		 }
	 }

	/**
	 * 重新计算价格
	 * 
	 * @param column 列
	 */
	private void recalculatePrice(Column column)
	 {
		// currentColumn works as a reentrancy guard. Writing FNL_PRICE here fires the FNL_PRICE
		// listener, whose call to recalculatePrice returns at once because currentColumn is set.
		// Its call to recalculateValue still runs, so VAL follows the new final price.
		if (currentColumn != null)
			return;
		else
			currentColumn = column.getColumnName();

		try
		 {
			DataSet dataSet = column.getDataSet();

			// Editing UNIT_PRICE or DISC_RATE sets FNL_PRICE to their product, worked out in
			// double arithmetic. For example, UNIT_PRICE 100 and DISC_RATE 0.8 give FNL_PRICE 80.
			// If either is null, FNL_PRICE is cleared.
			if (currentColumn.equals("UNIT_PRICE")
					|| currentColumn.equals("DISC_RATE"))
			 {
				if ((dataSet.isNull("UNIT_PRICE"))
						|| (dataSet.isNull("DISC_RATE")))
				 {
					dataSet.setAssignedNull("FNL_PRICE");
				 }
				else
				 {
					dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(
							dataSet.getBigDecimal("UNIT_PRICE")
									.doubleValue()
									* dataSet.getBigDecimal("DISC_RATE")
											.doubleValue()));
				 }
			 }

			// Editing FNL_PRICE works backwards. A null final price clears the unit price and the
			// rate. With no unit price, or a zero one, the final price becomes the unit price with
			// rate 1. Otherwise the rate is final divided by unit, so 60 over 100 gives 0.6.
			if (currentColumn.equals("FNL_PRICE"))
			 {
				if (dataSet.isNull("FNL_PRICE"))
				 {
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				 }
				else if (dataSet.isNull("UNIT_PRICE")
						|| (dataSet.getBigDecimal("UNIT_PRICE")
								.doubleValue() == 0)) //如果UNIT_PRICE为空或零
				 {
					dataSet.setBigDecimal("UNIT_PRICE", dataSet
							.getBigDecimal("FNL_PRICE"));
					dataSet.setBigDecimal("DISC_RATE",
							new BigDecimal(1));
				 }
				else
				 dataSet.setBigDecimal("DISC_RATE", new BigDecimal(
						 dataSet.getBigDecimal("FNL_PRICE")
								 .doubleValue()
								 / dataSet.getBigDecimal("UNIT_PRICE")
										 .doubleValue()));
			 }
		 }
		finally
		 {
			currentColumn = null;
		 }
	 }

	/**
	 * 重新计算价值
	 * 
	 * @param column 列
	 */
	private void recalculateValue(Column column)
	 {
		// VAL is QTY times FNL_PRICE in double arithmetic, so QTY 3 and FNL_PRICE 80 give VAL 240.
		// Whatever column changed, VAL is cleared as soon as either input is null. It is
		// recomputed only when the change was to QTY or FNL_PRICE.
		DataSet dataSet = column.getDataSet();
		String columnName = column.getColumnName();

		if (dataSet.isNull("QTY")
				|| dataSet.isNull("FNL_PRICE"))
		 {
			dataSet.setAssignedNull("VAL");
		 }
		else if (columnName.equals("QTY")
				|| columnName.equals("FNL_PRICE"))
		 {
			if (dataSet.isNull("FNL_PRICE"))
			 {
				dataSet.setAssignedNull("VAL");
			 }
			else
			 dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
					 "FNL_PRICE").doubleValue()
					 * dataSet.getBigDecimal("QTY").doubleValue()));
		 }
	 }

	/**
	 * 运行行动
	 * 
	 * @param action 行动
	 */
	private void runAction(Action action)
	 {
		// The list selection and the master's current internal row are captured before the worker
		// starts. The worker and the hook both use them to return to the same row.
		final int[] selectedRows = listTable.getSelectedRows();
		final long currentRow = masterDataSet.getInternalRow();
		// rows is allocated only for a multi-row selection. Its null or non-null state tells the
		// worker and the hook which of the two paths to take.
		final long[] rows = (selectedRows.length > 1) ? new long[selectedRows.length]
				: null;

		// work() makes the server calls. Its return value, a single entity-set array or an array
		// of them for multi-row selections, is what the hook below casts and loads.
		worker.setWorker(new WireWorker.Worker()
		 {
			public Object work() throws Throwable
			 {
				// 1.生成方法名
				String methodName = "";
				// The action's class decides the ArticleReturnNote method name. getMethod then
				// finds the method that takes an Object key and two VariantHolders, one for the
				// result sets and one for the error message.
				if (action instanceof ArticleReturnNoteFrame.ConfirmAction)
					methodName = "confirm";
				else if (action instanceof ArticleReturnNoteFrame.RedoAction)
					methodName = "redo";
				else if (action instanceof ArticleReturnNoteFrame.CheckAction)
					methodName = "check";
				else if (action instanceof ArticleReturnNoteFrame.UncheckAction)
					methodName = "uncheck";
				else if (action instanceof ArticleReturnNoteFrame.SuspendAction)
					methodName = "suspend";
				else if (action instanceof ArticleReturnNoteFrame.ResumeAction)
					methodName = "resume";
				else if (action instanceof ArticleReturnNoteFrame.AbolishAction)
					methodName = "abolish";
				else if (action instanceof ArticleReturnNoteFrame.CompleteReceiveAction)
					methodName = "completeReceive";
				else if (action instanceof ArticleReturnNoteFrame.RestartReceiveAction)
					methodName = "restartReceive";

				// 2.找到方法
				Method method = ArticleReturnNote.class.getMethod(methodName,
						new Class[]
					 { Object.class, VariantHolder.class, VariantHolder.class });

				// 3.获得实体集的holder
				VariantHolder setsHolder = new VariantHolder();
				// 4.获取错误的holder
				VariantHolder errorHolder = new VariantHolder();
				// 5.创建存根
				ArticleReturnNote stub = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ArticleReturnNote.class);

				// Multi-row path: each selected note is made current in turn and sent separately.
				// masterLoading is set and data set events are off, so moving rows does not
				// refresh the form or run row-change handling.
				if (rows != null)
				 {
					// 设置读取主表为真
					boolean savedLoading = masterLoading;
					masterLoading = true;
					// 禁用数据集事件
					masterDataSet.enableDataSetEvents(false);

					Object[] entitySetsArray = new Object[rows.length];

					try
					 {
						// The first server failure throws RemoteException and ends the loop. The
						// finally block still restores the row, masterLoading and events, and
						// nothing is returned for the hook to load.
						for (int i = 0; i < rows.length; i++)
						 {
							// buildKey() is called after goToRow, so each call is made while that
							// row is current. The row's internal id is stored for the hook to
							// return to later.
							masterDataSet.goToRow(selectedRows[i]);
							rows[i] = masterDataSet.getInternalRow();
							// A fresh three-slot array, with only slot 0 pre-created, is put in
							// the holder before every call. The holder is shared, but each row
							// keeps its own result array.
							TransientRecordSet[] sets = new TransientRecordSet[3];
							sets[0] = new TransientRecordSet();
							setsHolder.value = sets;

							if ((Boolean) method.invoke(stub, new Object[]
								 { buildKey(), setsHolder, errorHolder }))
								entitySetsArray[i] = setsHolder.value;
							else
								throw new RemoteException((String) errorHolder.value);
						 }
					 }
					finally
					 {
						// Position, masterLoading and data set events are restored whatever
						// happens. The saved masterLoading value is put back, not simply false.
						masterDataSet.goToInternalRow(currentRow);
						masterLoading = savedLoading;
						// 打开数据集事件
						masterDataSet.enableDataSetEvents(true);
					 }

					return entitySetsArray;

				 }

				// 6.用来保存实体set的holder
				TransientRecordSet[] sets = new TransientRecordSet[3];
				// Single-row path: one call for the current note, whose result sets are handed to
				// the hook as they are.
				sets[0] = new TransientRecordSet();
				setsHolder.value = sets;

				// 7.将表单数据作为输入数据并调用方法
				if ((Boolean) method.invoke(stub, new Object[]
					 { buildKey(), setsHolder, errorHolder }))
					return setsHolder.value;
				else
					throw new RemoteException((String) errorHolder.value);
			 }
		 });

		worker.setHook(new WireWorker.Hook()
		 {
			public void hook(Object entitySets)
			 {
				// The hook removes itself from the worker before loading anything.
				worker.setHook(null);

				// Results are loaded in the same order as the calls. Each goes into the row found
				// by the internal id recorded in work(), with events off and masterLoading set as
				// in the worker.
				if (rows != null)
				 {
					// 保存上次读取主表的设置
					boolean savedLoading = masterLoading;
					masterLoading = true;
					// 禁用数据集事件
					masterDataSet.enableDataSetEvents(false);
					try
						{
						for (int i = 0; i < rows.length; i++)
						 {
							// 移到对应的行
							masterDataSet.goToInternalRow(rows[i]);
							loadEntity((RecordSet[]) ((Object[]) entitySets)[i]);
						 }
					 }
					finally
					 {
						// After loading, the original current row, masterLoading and events are
						// restored. showStatus then refreshes the actions for the reloaded data.
						masterDataSet.goToInternalRow(currentRow);
						masterLoading = savedLoading;
						// 打开数据集事件
						masterDataSet.enableDataSetEvents(true);
					 }
				 }
				else
					loadEntity((RecordSet[]) entitySets);
				showStatus();
			 }
		 });

		// Nothing reaches the server until start() is called, after both the worker and the hook
		// have been set.
		worker.start();
	 }

	/**
	 * The nine workflow action instances below are the ones wired to the extOpMenu items in
	 * jbInit. Their enabled state is set by showStatus and showRowStatus.
	 */
	private ConfirmAction confirmMenuAction = new ConfirmAction();

	private RedoAction redoMenuAction = new RedoAction();

	private CheckAction checkMenuAction = new CheckAction();

	private UncheckAction uncheckMenuAction = new UncheckAction();

	private SuspendAction suspendMenuAction = new SuspendAction();

	private ResumeAction resumeMenuAction = new ResumeAction();

	private AbolishAction abolishMenuAction = new AbolishAction();

	private RestartReceiveAction restartReceiveMenuAction = new RestartReceiveAction();

	private CompleteReceiveAction completeReceiveMenuAction = new CompleteReceiveAction();

	private BxiNewAction į = new BxiNewAction();

	private BxiBatchAction ú = new BxiBatchAction();

	private BxiDeleteAction ě = new BxiDeleteAction();

	private BxiClearAction F = new BxiClearAction();

	/**
	 * Holds the flags of the note type last loaded, either for the current row by showRowStatus or
	 * for a newly chosen type by the ARN_TYPE listener. validateMaster and showRowStatus read
	 * these flags.
	 */
	private ArnTypeControl arnTypeControl = new ArnTypeControl();

	/**
	 * Set by the department picker and consumed by MasterDataSetDeptNumColumnChangeListener, which
	 * skips its lookup when the typed number matches this record.
	 */
	private Record deptRecord = null;

	/**
	 * Set by the receiving-warehouse picker and cleared by the warehouse validator once its
	 * columns are filled.
	 */
	private Record rcvWarehRecord = null;

	// Records picked in a selection dialog; the next column validation consumes and clears them.
	private Record productRecord = null;

	/**
	 * 替代价格记录
	 */
	private Record productClassRecord = null;

	/**
	 * Set by the colour picker and consumed by DetailDataSetColorIdColumnChangeListener. While it
	 * is set, the class-code validator returns early.
	 */
	private Record colorRecord = null;

	/**
	 * Set by the bulk-spec picker or by the BLK_SPEC_NUM lookup, and cleared as soon as its
	 * SPEC_ID has been read.
	 */
	private Record specRecord = null;

	/** Flags of an article return note type, read from the ARN type data set. */
	class ArnTypeControl {
		String arnType;
		boolean rcvWarehReqd;
		/**
		 * Goes into the master's BXI_ENABLED column whenever the note type changes.
		 */
		boolean bxiEnabled;
		/**
		 * When false, the BXI_ENABLED combo box is disabled, so the type's default mode cannot be
		 * changed.
		 */
		boolean bxiEnabledAlt;

		ArnTypeControl() {
			reset();
			
		}
		
		/**
		 * These are the defaults for a type that is not found: no required warehouse, box input
		 * off, and the combo box left editable.
		 */
		void reset() {
			rcvWarehReqd = false;
			bxiEnabled = false;
			bxiEnabledAlt = true;
		}
		
		/**
		 * Flags are reset before the search, so a type missing from the data set leaves the
		 * defaults and not the previous type's flags. locate also moves the current row of the
		 * type data set to the match.
		 */
		void load(String arnType, DataSet dataSet){
			this.arnType = arnType;
			reset();
			DataRow dataRow = new DataRow(dataSet, new String[] {"ARN_TYPE"});
			dataRow.setString("ARN_TYPE", arnType);
			if (dataSet.locate(dataRow, Locate.FIRST)){
				rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
				bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
			}
		}
    	
	}

	/**
	 * 最后仓库ID
	 */
	private BigDecimal lastWarehouseId = null;

	/**
	 * 最后商品类别ID
	 */
	private BigDecimal lastProdClsId = null;

	/**
	 * 价值
	 */
	private PriceValue cachedPriceValue = null;

	// -- Listeners --

	private class MasterDataSetDeptNumColumnCustomEditListener
		implements ColumnCustomEditListener {
		/**
		 * The department picker filters by a privilege only when ĥ holds "DEPARTMENT" or
		 * "DEPARTMENT AND WAREHOUSE". It then uses the add privilege for a new note and the modify
		 * privilege for an existing one.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			boolean isFilter = false;

			if (ĥ.equals("DEPARTMENT")
					|| ĥ.equals("DEPARTMENT AND WAREHOUSE"))
				isFilter = true;

			// For master data set
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					ArticleReturnNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"), "DP",
					null, false, true, isFilter
							? (dataSet.isEditingNewRow()
								? "ARTICLE_RETURN_NOTE_ADD"
								: "ARTICLE_RETURN_NOTE_MODIFY")
							: null);

			// The picked unit is kept in deptRecord and its number is returned. The validator then
			// sees a matching record and skips its lookup.
			if (rs != null) {
				deptRecord = rs.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(deptRecord.getField("UNIT_NUM").getString());

				return variant;
			}

			return null;
		}
	}

	private class MasterDataSetDeptNumColumnChangeListener
		extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newVal) {
			// An empty department number is stored as null, and the department id and name are
			// cleared with it.
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);

				dataSet.setAssignedNull("DEPT_ID");
				dataSet.setAssignedNull("DEPT_NAME");
			}
			else {
				// The lookup runs when no unit was picked, or when the picked unit's number
				// differs from the text. Typing over a previous pick therefore still gets
				// validated.
				if (deptRecord == null
						|| !deptRecord.getField("UNIT_NUM").getString()
								.equals(newVal.getString())) {
					VariantHolder holder1 = new VariantHolder();

					holder1.value = new TransientRecordSet();

					VariantHolder holder2 = new VariantHolder();

					try {
						// The lookup is scoped to the note's owning unit and unit type "DP". The
						// typed value is replaced by the unit's canonical number.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newVal.toString(), "DP", true, ArticleReturnNoteFrame.this,
								holder1, holder2))
							throw new Exception((String) holder2.value);

						deptRecord = ((RecordSet) holder1.value).getRecord(0);

						newVal.setString(deptRecord.getField("UNIT_NUM").getString());
					}
					catch (Exception e) {
						// Lookup errors are reported against this column, with deptNumField passed as the component tied
						// to the error.
						throw new DataAwareException(1004, e
								.getMessage(), column, deptNumField);
					}
				}

				// DEPT_ID and DEPT_NAME come from the resolved unit. deptRecord is then cleared so
				// the next entry starts fresh.
				dataSet.setBigDecimal("DEPT_ID", deptRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("DEPT_NAME", deptRecord.getField("UNIT_NAME")
						.getString());

				deptRecord = null;
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener
		implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			boolean isFilter = false;

			if (ĥ.equals("WAREHOUSE")
					|| ĥ.equals("DEPARTMENT AND WAREHOUSE"))
				isFilter = true;

			// Only units of the receivable warehouse types read in prepareData are offered, with a
			// privilege filter when ĥ is "WAREHOUSE" or "DEPARTMENT AND WAREHOUSE".
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					ArticleReturnNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"),
					receivableWarehouseTypes, "WAREH_OF_RCV_MODE", "ATRT", null, false, true,
					isFilter ? (dataSet.isEditingNewRow() ? "ARTICLE_RETURN_NOTE_ADD"
							: "ARTICLE_RETURN_NOTE_MODIFY") : null);

			if (rs != null) {
				rcvWarehRecord = rs.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(rcvWarehRecord.getField("UNIT_NUM").getString());

				return variant;
			}

			return null;
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Same pattern as the department validator. The typed number is checked against
		 * receivableWarehouseTypes, and failures are reported against receiveWarehNumField.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVal)
				throws Exception {
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);

				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			}
			else {
				if (rcvWarehRecord == null
						|| !rcvWarehRecord.getField("UNIT_NUM").getString()
								.equals(newVal.getString())) {
					VariantHolder holder1 = new VariantHolder();

					holder1.value = new TransientRecordSet();

					VariantHolder holder2 = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newVal.toString(), receivableWarehouseTypes, true, ArticleReturnNoteFrame.this,
								holder1, holder2))
							throw new Exception((String) holder2.value);

						rcvWarehRecord = ((RecordSet) holder1.value).getRecord(0);

						newVal.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
					}
					catch (Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, receiveWarehNumField);
					}
				}

				// rcvWarehRecord is cleared in finally, so a failed write does not leave the pick
				// behind.
				try {
					dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField(
							"UNIT_ID").getNumber());
					dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField(
							"UNIT_NAME").getString());
				}
				finally {
					rcvWarehRecord = null;
				}

				// Both input panels switch to the new receiving warehouse as soon as a non-empty
				// warehouse is resolved. Clearing the warehouse leaves the panels on their
				// previous unit.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
																		 "RCV_WAREH_ID"));
			}
		}
	}

	private class MasterDataSetArnTypeColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newVal) {
			// The return type is passed to arnTypeControl together with arnTypeDataSet, and arnTypeControl's flag bxiEnabled then decides BXI_ENABLED;
			// that change in turn fires the BXI-enabled listener.
			arnTypeControl.load(newVal.getString(), arnTypeDataSet);

			// For example, choosing a type that is missing from arnTypeDataSet resets bxiEnabled
			// to false. BXI_ENABLED is then written as false, and the BXI listener deletes the
			// box-input rows.
			dataSet.setString("BXI_ENABLED", BoolStr.getString(arnTypeControl.bxiEnabled));
		}
	}

	private class MasterDataSetBxiEnabledColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newVal) {
			// Switching BXI mode empties the detail set that no longer applies: turning it on clears the
			// plain detail rows, turning it off clears the BXI rows in bxiTdDataSet.
			if (BoolStr.getBoolean(newVal.getString()))
				detailDataSet.deleteAllRows();
			else
				bxiTdDataSet.deleteAllRows();

			// When BXI mode is turned on while the plain detail tab is showing, the view moves to panel
			// bxiTabPanel so the user does not stay on a tab whose rows were just deleted.
			if (BoolStr.getBoolean(newVal.getString())
					&& detailPane.getSelectedComponent() == detailPanel)
				detailPane.setSelectedComponent(bxiTabPanel);

			// Tab enablement and action states are refreshed for the new box-input mode.
			showRowStatus();
		}
	}

	private class MasterDataSetEditListener
		extends EditAdapter{

		/**
		 * Every new note is owned by the logged-in owner unit, taken from the consumer
		 * environment.
		 */
		public void inserted(final DataSet dataSet) {
			// 定义本方隶属机构
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer()
					.getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE",
												(String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_CODE"));
			dataSet.setString("UNIT_NAME",
												(String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_NAME"));


			// With exactly one note type available, it is chosen for the user after the insert
			// handling returns. That write fires the ARN_TYPE listener, which in turn sets
			// BXI_ENABLED.
			if (arnTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dataSet.setString("ARN_TYPE", arnTypeDataSet.getString("ARN_TYPE"));
					}
				});
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener
		implements TdKeysValidateListener {
		/**
		 * Key check for a spread or box-input row. Once the class code and spec number are both
		 * known, the row must name an existing product, found by class code, colour code, spec
		 * number prefixed with "#", and edition.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			if (row.getString("PROD_CLS_CODE").length() != 0
					&& row.getString("SPEC_NUM").length() != 0) {
				VariantHolder holder1 = new VariantHolder();

				holder1.value = new TransientRecordSet();

				VariantHolder holder2 = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(
							new Object[] {row.getString("PROD_CLS_CODE"),
							row.getString("COLOR_CODE"),
							"#" + row.getString("SPEC_NUM"),
							row.getString("EDITION")}, false, null,
							holder1, holder2))
						throw new Exception((String) holder2.value);

					// The found product is left pending before PROD_CODE is written. The
					// product-code validator then fills all product columns from it without a
					// second lookup and clears it afterwards.
					productRecord = ((RecordSet) holder1.value).getRecord(0);

					// getDataSet() is the data set under the spread view: detailDataSet here, or
					// bxiDataSet when called through the box-input key listener.
					dataSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				}
				catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
			else
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
		}
	}

	private JdbLabel Ô;

	private JdbLabel Ĳ;

	private JdbTextField Þ;

	private JLabel Ć;

	private JdbTextField ę;

	private JLabel í;

	private JPanel d;

	private JPanel C;

	private JPanel q;

	private JdbLabel ħ;

	private JMenuItem Ò;

	private JMenuItem Å;

	private JMenuItem ĳ;

	private JMenuItem Ĉ;

	private JMenuItem È;

	private JMenuItem e;

	private JMenuItem æ;

	private JMenuItem ć;

	private JMenuItem å;

	private JPanel E;

	private JPanel ĕ;

	private JdbTextArea č;

	private JScrollPane ĩ;

	private JPanel ı;

	private JCheckBox A;

	private JLabel Í;

	private JLabel Ġ;

	private JPanel ñ;

	private JPanel s;

	private JPanel Ģ;

	private TableScrollPane h;

	private JButton ÿ;

	private JButton Ĭ;

	private JButton ö;

	private JButton p;

	private JToolBar é;

	private JLabel Ĩ;

	private JdbLabel Ø;

	private JLabel v;

	private JdbLabel c;

	private JLabel Ď;

	private JdbLabel Ú;

	private JLabel u;

	private JdbLabel ģ;

	private JLabel ï;

	private JLabel Ã;

	private JdbTextField Ė;

	private JLabel è;

	private JdbButton G;

	private JPanel Ĕ;

	private JdbTextField â;

	private JLabel f;

	private JdbButton ă;

	private JPanel Ñ;

	private JLabel ü;

	private JLabel Č;

	private JdbTextField ê;

	private JLabel o;

	private JdbTextField ¥;

	private JLabel Ě;

	private JPanel õ;

	private JPanel £;

	private JdbTextField ó;

	private JdbTextField Ē;

	private JdbTextField ª;

	private JLabel w;

	private JLabel à;

	private JLabel Ĝ;

	private JdbTextField ø;

	private JdbTextField ē;

	private JdbTextField Á;

	private JLabel ¢;

	private JLabel ã;

	private JLabel ĝ;

	private JLabel Ì;

	private JdbComboBox ð;

	private JPanel ď;

	private JdbLabel µ;

	private JLabel ä;

	private JdbLabel Ĥ;

	private JLabel þ;

	private JPanel Ù;

	private JPanel ą;

	private JLabel ė;

	private JdbLabel ĭ;

	private JLabel B;

	private JdbLabel n;

	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {



		/**
		 * A quantity change on a box-input row recomputes VAL from QTY and FNL_PRICE.
		 */
		public void changed(DataSet ds, Column column, Variant newValue) {
			recalculateValue(column);
		}

		/**
		 * Box-input quantities are rounded half up to the class's QTY_DIGIT. With QTY_DIGIT 0, 2.5
		 * becomes 3. Unlike the plain detail quantity, negatives are not rejected here.
		 */
		public void validate(DataSet ds, Column column, Variant newValue) {
			if(!newValue.isNull()){
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP ));
			}
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Unit price and rate changes on box-input rows drive FNL_PRICE through the same guarded
		 * recalculation as plain detail rows.
		 */
		public void changed(DataSet ds, Column column, Variant newValue) {
			recalculatePrice(column);
		}
	}

	private class BxiDataSetDiscRateColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			recalculatePrice(column);
		}
	}

	private class BxiDataSetFnlPriceColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * A final price change feeds both recalculations, the price one through recalculatePrice and the quantity
		 * one through recalculateValue.
		 */
		public void changed(DataSet ds, Column column, Variant newValue) {
			recalculatePrice(column);
			recalculateValue(column);
		}
	}

	private StorageDataSet ċ;

	private StorageDataSet m;

	private StorageDataSet É;

	private StorageDataSet r;

	private class DetailDataSetQtyColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * QTY changes recompute VAL. The validator below has already rounded the value by then.
		 */
		public void changed(DataSet dataSet, Column column, Variant variant) {
			recalculateValue(column);
		}

		/**
		 * Runs before the quantity is stored. A null quantity passes unchanged.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (!variant.isNull()) {
				// Negative quantities are rejected unless negativeQtyAllowed is set.
				if (!negativeQtyAllowed &&
					(variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
									DataModel.getDefault().getCaption(
											"ARN_DTL.QTY"),
											Integer.valueOf(0)));
				} else {
					// Accepted quantities are rounded half up to QTY_DIGIT. With QTY_DIGIT 1, 2.46
					// becomes 2.5, and -2 is rejected when negatives are not allowed.
					variant.setBigDecimal(variant.getBigDecimal().setScale(
							(dataSet.getBigDecimal("QTY_DIGIT")).intValue(),
									RoundingMode.HALF_UP));
				}
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			recalculatePrice(column);
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			recalculatePrice(column);
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener
		extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			recalculatePrice(column);
			recalculateValue(column);
		}
	}

	private class DetailDataSetNavigationListener
		implements NavigationListener {
		public void navigated(NavigationEvent event) {
			// This listener and the one on the spread view each act only in their own mode, so sendInfoPanelEvent()
			// runs once per row move.
			if (!spreadCheck.isSelected())
				sendInfoPanelEvent();
		}
	}

	private StorageDataSet H;

	private StorageDataSet Ä;

	private StorageDataSet Į;

	/**
	 * 当前列名
	 */
	private String currentColumn = null;

	// number of days covered by the default filter date range
	private int filterDays = -1;

	private String ĥ = ""; // DEPARTMENT, WAREHOUSE, DEPARTMENT AND WAREHOUSE

	/**
	 * 价格来源类型
	 */
	private String ĉ = "";

	/**
	 * 取不到价格时是否按零价处理
	 */
	private boolean g = false;

	private String À;

	private boolean z;

	private boolean û;

	/**
	 * Read only in validateDetail. When true, box rows that carry a SAT_ID get the owner id bound
	 * into their eigen string.
	 */
	private boolean satBxiOwnerBound = false;

	/**
	 * Read only in validateDetail. When true, box rows without a SAT_ID get the owner id bound
	 * into their eigen string after the free box check.
	 */
	private boolean freeBxiOwnerBound = false;

	private boolean Ă = false;

	/**
	 * When false, validateDetail requires SAT_NUM on every box-input row.
	 */
	private boolean freeBxiAllowed = true;

	/**
	 * Called by base class framework to perform additional procedures before
	 * saving current row data to dataset.
	 * When box input is enabled, the detail rows are rebuilt from the spec
	 * data set.
	 * 
	 * @return true, if successful
	 */
	protected boolean beforeSave() {

		// Only notes in box-input mode rebuild their plain detail rows from the box rows before
		// saving. Notes without box input save their detail rows as edited.
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean updateDetail = true;

			// For a row whose status has the bit tested here, the original BXI_ENABLED value
			// decides. If box input was already on, detailDataSet is reset. If it was just
			// switched on, the old plain rows are deleted before the merge.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow originalRow = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, originalRow);
				updateDetail = BoolStr.getBoolean(originalRow
						.getString("BXI_ENABLED"));
			}

			if (updateDetail) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}

			// Box quantities and box counts are merged into detailDataSet QTY, matching rows by
			// class, colour, spec and edition and filling PROD_ID and PROD_CODE. The saved detail
			// lines therefore always mirror the box rows.
			DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, // spec_dataset
					new String[] { "QTY" }, // m_signed_clmns
					new String[] { "BOX" }, // td_signed_clmns
					detailDataSet, // detail_dataset
					new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
							"EDITION" }, // spec_clmns
					new String[] { "PROD_ID", "PROD_CODE" },// prod_clmns
					new String[] { "QTY" }); // d_signed_clmns
		}

		// The method always returns true, so the save goes on after the rebuild.
		return true;
	}

	/**
	 * Called by base class framework to check operation privillege to prevent
	 * unauthorized operation to this doc type.
	 * This method check all the four basic privileges.
	 * 
	 * @exception Exception
	 *                when error occurs
	 */
	protected void checkPrivileges() throws Exception {
		// Each of the four base privileges is checked without a unit scope, using
		// Global.UNKNOWN_ID. One result holder is shared by all four calls.
		VariantHolder correctHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_VIEW", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
		canInsert = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_ADD", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
		canModify = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_MODIFY", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
		canDelete = SysUserPaHelper.validate(null, // inCon
				"ARTICLE_RETURN_NOTE_DELETE", // inPrivilege
				Global.UNKNOWN_ID, // inPegn
				correctHolder) // outObject
		;
	}

	/**
	 * Validate permission.
	 * 
	 * @param permission
	 *            the permission
	 * @param correctHolder
	 *            the correct holder
	 * @return true, if successful
	 */
	private boolean validatePrivilege(String permission,
			VariantHolder<String> correctHolder) {
		// The data-privilege rule follows ĥ. "DEPARTMENT" checks DEPT_ID, "WAREHOUSE" checks
		// RCV_WAREH_ID, "DEPARTMENT AND WAREHOUSE" needs both, and any other value accepts either.
		// A missing id is checked as Global.UNKNOWN_ID.
		if (ĥ.equals("DEPARTMENT")) {
			return SysUserPaHelper.validate(null, // inCon
					permission, // inPrivilege
					masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("DEPT_ID"), // inPegn
					correctHolder)

			;
		} else if (ĥ.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, // inCon
					permission, // inPrivilege
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("RCV_WAREH_ID"), // inPegn
					correctHolder);
		} else if (ĥ.equals("DEPARTMENT AND WAREHOUSE")) {
			return (SysUserPaHelper
					.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DEPT_ID"), // inPegn
							correctHolder) && SysUserPaHelper.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("RCV_WAREH_ID"), // inPegn
							correctHolder))
					? true
					: false;
		} else {
			// For example, with ĥ empty, a user holding the privilege for the department but not
			// for the warehouse still passes.
			return (SysUserPaHelper
					.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("DEPT_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("DEPT_ID"), // inPegn
							correctHolder) || SysUserPaHelper.validate(null, // inCon
							permission, // inPrivilege
							masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("RCV_WAREH_ID"), // inPegn
							correctHolder))
					? true
					: false;
		}
	}

	/**
	 * Called by base class framework to update user interface after user has
	 * operated on dataset such as insertion, update and deletion.
	 * The behaviur of this method is to disable the actions when there is no
	 * row data in dataset.
	 */
	@Override
	protected void showStatus() {
		// The base status runs first. Then, when the list is empty and no new note is being
		// edited, all nine workflow actions are switched off.
		super.showStatus();

		// This check only disables actions. Enabling them is left to showRowStatus.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmMenuAction.setEnabled(false);
			redoMenuAction.setEnabled(false);
			checkMenuAction.setEnabled(false);
			uncheckMenuAction.setEnabled(false);
			suspendMenuAction.setEnabled(false);
			resumeMenuAction.setEnabled(false);
			abolishMenuAction.setEnabled(false);
			completeReceiveMenuAction.setEnabled(false);
			restartReceiveMenuAction.setEnabled(false);
		}
	}

	/**
	 * Called by base class framework to check if user can modify current row
	 * data, according to some specific business rules.
	 * Return true if user is able to modify master data, false to forbid
	 * modifying.
	 * 
	 * @return true, if checks if is modify master
	 */
	protected boolean canModifyRow() {
		// A note can be edited only while PROGRESS is "PG" and it is neither suspended nor
		// cancelled.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (progress.equals("PG") && !suspended && !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Called by base class framework to check if user can delete current row,
	 * according to some specific business rules.
	 * Return true if this row is able to delete, false to forbid deleting.
	 * 
	 * @return true, if checks if is delete master
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Deletion also allows PROGRESS "CN", so a note in that state can be deleted but not
		// edited.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Called by base class framework to update user interface after current row
	 * has changed.
	 * The behaviour of this method is to enable or disable the actions
	 * according to the state of current row.
	 */
	protected void showRowStatus() {
		// The current note's type flags are loaded on each row change, so validateMaster and the
		// warehouse label use the type of the row on screen.
		arnTypeControl.load(masterDataSet.getString("ARN_TYPE"), arnTypeDataSet);
		// highlight the warehouse label when the return type requires a warehouse
		receiveWarehNumLabel.setForeground(arnTypeControl.rcvWarehReqd ? SystemColor.activeCaption
						: null);
		// The box-input mode can be changed only when the row is editable and the type's
		// bxiEnabledAlt allows it.
		bxiEnabledComboBox.setEnabled(masterDataSet.isEnableUpdate()
				&& arnTypeControl.bxiEnabledAlt);

		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));

		// The view leaves the box-input tab before that tab is disabled, so the user is not left
		// on a disabled tab.
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiTabPanel)
			detailPane.setSelectedComponent(detailPanel);
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiTabPanel),
				bxiEnabled);

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// The red suspended and cancelled labels follow the current row's flags.
		suspendLabel.setVisible(suspended);
		cancelLabel.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean SuspendEnabled = false;
		boolean ResumeEnabled = false;
		boolean abolishEnabled = false;
		boolean completeReceveEnabled = false;
		boolean RestartReceveEnabled = false;

		VariantHolder correctHolder = new VariantHolder();

		// When the form holds unsaved changes, every flag stays false and all workflow actions are
		// disabled until the changes are saved or dropped.
		if (!isModified())
			if (listTable.getSelectedRowCount() > 1) {
				// For a multi-row selection, each selected note is visited with events off. Each
				// action stays enabled only if it qualifies for every note.
				boolean oldMasterLoading = masterLoading;

				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				int oldRow = masterDataSet.getRow();

				try {
					int selectedRows[] = listTable.getSelectedRows();

					// Every flag starts true and is ANDed row by row. For example, with notes in
					// "PG" and "CN", confirm fails on the second and redo fails on the first, so
					// both end disabled.
					confirmEnabled = true;
					redoEnabled = true;
					checkEnabled = true;
					uncheckEnabled = true;
					SuspendEnabled = true;
					ResumeEnabled = true;
					abolishEnabled = true;
					// Complete-receive and restart-receive also depend on sdmrEnabled, so they can never be
					// enabled when it is false.
					completeReceveEnabled = sdmrEnabled;
					RestartReceveEnabled = sdmrEnabled;
					for (int row : selectedRows) {
						masterDataSet.goToRow(row);

						String prgress = masterDataSet.getString("PROGRESS");
						boolean sspnded = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						boolean canceled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						// The privilege check runs only when the state conditions hold. It reads
						// DEPT_ID and RCV_WAREH_ID from the row the loop has just moved to.
						confirmEnabled = confirmEnabled
								&& prgress.equals("PG")
								&& !sspnded
								&& !canceled
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_CONFIRM",
										correctHolder)) ? true
								: false;
						redoEnabled = redoEnabled
								&& prgress.equals("CN")
								&& !sspnded
								&& !canceled
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_REDO",
										correctHolder)) ? true : false;
						checkEnabled = checkEnabled
								&& prgress.equals("CN")
								&& !sspnded
								&& !canceled
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_CHECK",
										correctHolder)) ? true : false;
						uncheckEnabled = uncheckEnabled
								&& prgress.equals("CK")
								&& !sspnded
								&& !canceled
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_UNCHECK",
										correctHolder)) ? true : false;
						SuspendEnabled = SuspendEnabled
								&& !sspnded
								&& !canceled
								&& !prgress.equals("RD")
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_SUSPEND",
										correctHolder)) ? true : false;
						ResumeEnabled = ResumeEnabled
								&& sspnded
								&& !canceled
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_RESUME",
										correctHolder)) ? true : false;
						abolishEnabled = abolishEnabled
								&& !canceled
								&& (prgress.equals("PG")
										|| prgress.equals("CN") || prgress
											.equals("CK"))
								&& (validatePrivilege(
										"ARTICLE_RETURN_NOTE_ABOLISH",
										correctHolder)) ? true : false;
						// The receive actions have no privilege check. They depend only on
						// sdmrEnabled and on the state, "CK" for complete and "RD" for restart.
						completeReceveEnabled = completeReceveEnabled
								&& !sspnded && !canceled && prgress.equals("CK");
						RestartReceveEnabled = RestartReceveEnabled && !sspnded
								&& !canceled && prgress.equals("RD");
					}
				} finally {
					// The original row, events and masterLoading are restored even if a check
					// throws.
					masterDataSet.goToRow(oldRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = oldMasterLoading;
				}
			} else {
				// For a single note the same rules apply to its own PROGRESS, SUSPENDED and
				// CANCELLED values.
				confirmEnabled = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_CONFIRM",
								correctHolder)) ? true
						: false;
				redoEnabled = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_REDO",
								correctHolder)) ? true
						: false;
				checkEnabled = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_CHECK",
								correctHolder)) ? true
						: false;
				uncheckEnabled = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_UNCHECK",
								correctHolder)) ? true
						: false;
				SuspendEnabled = !suspended
						&& !cancelled
						&& !progress.equals("RD")
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_SUSPEND",
								correctHolder)) ? true
						: false;
				ResumeEnabled = suspended
						&& !cancelled
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_RESUME",
								correctHolder)) ? true
						: false;
				abolishEnabled = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& (validatePrivilege("ARTICLE_RETURN_NOTE_ABOLISH",
								correctHolder)) ? true
						: false;
				completeReceveEnabled = sdmrEnabled && !suspended
						&& !cancelled && progress.equals("CK");
				RestartReceveEnabled = sdmrEnabled && !suspended
						&& !cancelled && progress.equals("RD");
			}

		// The second call of each pair sets the final state, which is the computed flag.
		confirmMenuAction.setEnabled(!confirmEnabled);
		confirmMenuAction.setEnabled(confirmEnabled);
		redoMenuAction.setEnabled(!redoEnabled);
		redoMenuAction.setEnabled(redoEnabled);
		checkMenuAction.setEnabled(!checkEnabled);
		checkMenuAction.setEnabled(checkEnabled);
		uncheckMenuAction.setEnabled(!uncheckEnabled);
		uncheckMenuAction.setEnabled(uncheckEnabled);
		suspendMenuAction.setEnabled(!SuspendEnabled);
		suspendMenuAction.setEnabled(SuspendEnabled);
		resumeMenuAction.setEnabled(!ResumeEnabled);
		resumeMenuAction.setEnabled(ResumeEnabled);
		abolishMenuAction.setEnabled(!abolishEnabled);
		abolishMenuAction.setEnabled(abolishEnabled);
		completeReceiveMenuAction.setEnabled(!completeReceveEnabled);
		completeReceiveMenuAction.setEnabled(completeReceveEnabled);
		restartReceiveMenuAction.setEnabled(!RestartReceveEnabled);
		restartReceiveMenuAction.setEnabled(RestartReceveEnabled);
	}

	/**
	 * Called by base class framework to update user interface after current
	 * detail row data has changed.
	 * The detail data set is editable only when box input is disabled.
	 */
	@Override
	protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
				.getString("BXI_ENABLED"));

		// detailDataSet is editable only when box input is off. The flag is stored before the base
		// method runs, so the base method sees the new value.
		detailEditables.put(detailDataSet, !bxiEnabled);
		super.showDetailStatus();
	}

	/**
	 * Set default values for newly create master filter.
	 * 
	 * @param dataSet
	 *            the filter data set
	 */
	protected void initializeFilter(DataSet dataSet) {
		// The default date range covers filterDays days ending today, with both ends included. For example,
		// filterDays = 7 sets FROM_DATE to six days before TO_DATE. A value of 0 or less, including the
		// default -1, leaves the filter dates unset.
		if (filterDays > 0) {
			Calendar calendar = Calendar.getInstance();

			String clmnName = "DOC_DATE#TO_DATE";

			// The end date is today. The same calendar is then moved back for the start date, so
			// the end date has to be written first.
			if (dataSet.hasColumn(clmnName) != null) {
				dataSet.setDate(clmnName, new Date(calendar.getTimeInMillis()));
			}
			clmnName = "DOC_DATE#FROM_DATE";
			if (dataSet.hasColumn(clmnName) != null) {
				// Moving back filterDays - 1 days counts both ends. With filterDays 7, a TO_DATE
				// of the 10th gives a FROM_DATE of the 4th.
				calendar.add(Calendar.DATE, -(filterDays - 1));
				dataSet.setDate(clmnName, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * This method provides batch insert of multiple detail records. Notice the
	 * detail dataset may need a row by
	 * row post.
	 */
	protected void detailBatch() {
		// Opens the product dialog with multi-select on and adds one detail row per chosen
		// product.
		RecordSet records = ProductSelectDialog.select(this, // parent
				null, // palHint
				true, // multiSelect
				false);

		if (records != null) {

			// A new row with no product is cancelled instead of posted, since posting it would
			// fail the PROD_CODE check in validateDetail.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("PROD_ID"))
				detailDataSet.cancel();
			else
				detailDataSet.post();

			for (int i = 0; i < records.recordCount(); ++i) {
				// The record is stored in the field productRecord, so the last selected product stays
				// available after the loop.
				productRecord = records.getRecord(i);

				detailDataSet.insertRow(false);
				// Writing PROD_CODE runs the product-code validator, which fills the row from the
				// pending productRecord and clears it. In the plain view that validator also
				// prices the row.
				detailDataSet.setString("PROD_CODE", productRecord.getField(
						"PROD_CODE").getString());
				// calculatePrice(DataSet) is applied to the new row only when the detail table is bound to detailTdDataSet.
				// Any checked exception it throws is rethrown as a DataSetException carrying the
				// same message.
				if (detailTable.getDataSet() == detailTdDataSet)
					try {
						// In the spread view the validator skips pricing, so the price is set here
						// instead. Each row is therefore priced once, whichever view is shown.
						calculatePrice(detailDataSet);
					} catch (Exception ex) {
						throw new DataSetException(ex.getMessage()); // re-throw
																		// as
																		// dse
					}
				// Each added row starts with quantity 1 and is posted before the next product is
				// handled.
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * Registers the current document for printing.
	 */
	protected void prepareReport() {
		// The note is registered for printing under the "ARN" document type with its owner unit
		// and number. A failure stops printing with the message from the helper.
		VariantHolder abnormityHolder = new VariantHolder();

		if (!DocPrintHelper.register("ARN", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("ARN_NUM"),
				abnormityHolder))
			throw new RuntimeException((String) abnormityHolder.value);
	}

	/**
	 * Build report data source to specified report tag.
	 * 
	 * @param tag
	 *            the report tag
	 * @return the object
	 */
	protected Object buildReportDataSource(String tag) {
		// The report tag's detailIndex property counts from 1. A value of 2 selects the second
		// entry of detailDataSets, and linkDetailDataSets appends the box-input set after the
		// entries the base class adds.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"ARN", tag, "detailIndex")) - 1);
	}

	/**
	 * Validate master data. If data not valid, throw an exception.
	 * 
	 * @param modifiedRow
	 *            the modified row
	 * @param originalRow
	 *            the original row
	 * @throws Exception
	 *             when exception occurs
	 */
	protected void validateMaster(ReadWriteRow modifiedRow,
			ReadRow originalRow) throws Exception {
		// A note type is always required. The error is tied to the type combo box so focus can go
		// there.
		if (modifiedRow.getString("ARN_TYPE").length() == 0)
			throw new ColumnRequiredException(modifiedRow
					.getColumn("ARN_TYPE"), arnTypeComboBox);
		// The receiving warehouse is required only when the return-type control flags it through
		// arnTypeControl.rcvWarehReqd. This is the same flag that highlights the warehouse label.
		if (arnTypeControl.rcvWarehReqd)
			if (modifiedRow.getString("RCV_WAREH_NUM").length() == 0)
				throw new ColumnRequiredException(modifiedRow
						.getColumn("RCV_WAREH_NUM"), receiveWarehNumField);
		// The box-input mode must be set too, or saving stops at the combo box.
		if (modifiedRow.getString("BXI_ENABLED").length() == 0)
			throw new ColumnRequiredException(modifiedRow
					.getColumn("BXI_ENABLED"), bxiEnabledComboBox);

	}

	/**
	 * Validate detail data. If data not valid, throw an exception.
	 * 
	 * @param dataSet
	 *            the data set
	 * @param modifiedRow
	 *            the modified row
	 * @param originalRow
	 *            the original row
	 * @throws Exception
	 *             the exception
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow modifiedRow,
			ReadRow originalRow) throws Exception {
		// Plain detail rows need product, unit price, rate and quantity, checked in that order.
		// The detail tab is selected before each error so the faulty cell can be shown.
		if (dataSet == detailDataSet) {
			if (modifiedRow.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("PROD_CODE"), detailTable);
			} else if (modifiedRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("UNIT_PRICE"), detailTable);
			} else if (modifiedRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("DISC_RATE"), detailTable);
			} else if (modifiedRow.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("QTY"), detailTable);
			} else {
				// A new row always gets the next line number, MAX_LINE_NUM + 1, so a maximum of 7
				// gives 8. An existing row keeps its number unless it is null.
				if (modifiedRow.isNull("LINE_NUM") || dataSet.isEditingNewRow())
					modifiedRow.setBigDecimal("LINE_NUM", dataSet
							.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
				// ROW_NUM is assigned only once, from MAX_ROW_NUM + 1, and is never renumbered
				// here.
				if (modifiedRow.isNull("ROW_NUM"))
					modifiedRow.setBigDecimal("ROW_NUM", dataSet
							.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));

				// The price check runs last, on a row that has passed every required-column check.
				DocChecker.validatePrice(modifiedRow, null);
			}
		} else if (dataSet == bxiTdDataSet) {
			// Box-input rows need class, colour, unit price, rate and box count, checked in that
			// order, with the box-input tab brought forward first.
			if (modifiedRow.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != bxiTabPanel)
					detailPane.setSelectedComponent(bxiTabPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("PROD_CLS_CODE"), bxiTable);
			} else if (modifiedRow.isNull("COLOR_ID")) {
				// A missing COLOR_ID is reported on COLOR_CODE, the column the user edits.
				if (detailPane.getSelectedComponent() != bxiTabPanel)
					detailPane.setSelectedComponent(bxiTabPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("COLOR_CODE"), bxiTable);
			} else if (modifiedRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiTabPanel)
					detailPane.setSelectedComponent(bxiTabPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("UNIT_PRICE"), detailTable);
			} else if (modifiedRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != bxiTabPanel)
					detailPane.setSelectedComponent(bxiTabPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("DISC_RATE"), detailTable);
			} else if (modifiedRow.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiTabPanel)
					detailPane.setSelectedComponent(bxiTabPanel);
				throw new ColumnRequiredException(modifiedRow
						.getColumn("BOX"), bxiTable);
			} else if (!freeBxiAllowed && modifiedRow.isNull("SAT_ID"))
				throw new ColumnRequiredException(modifiedRow
						.getColumn("SAT_NUM"), bxiTable);
			else {
				// Without a SAT_ID, the eigen string is built from the row's spec quantities. With
				// one, the stored EGN_STR is used after the owner part is stripped.
				String eigenString = modifiedRow.isNull("SAT_ID") ? SpecHelper
						.calculateEigenString(modifiedRow, "SPEC_GRP_ID",
								"QTY")
						: SpecHelper.stripEigenStringOwner(modifiedRow
								.getString("EGN_STR"));

				// An empty eigen string means no spec quantity was entered, and the row is
				// rejected on EGN_STR.
				if (eigenString.length() == 0) {
					if (detailPane.getSelectedComponent() != bxiTabPanel)
						detailPane.setSelectedComponent(bxiTabPanel);
					throw new ColumnRequiredException(modifiedRow
							.getColumn("EGN_STR"), bxiTable);
				}

				// Box rows are numbered the same way as detail rows: a new row gets MAX_LINE_NUM +
				// 1.
				if (modifiedRow.isNull("LINE_NUM")
						|| dataSet.isEditingNewRow())
					modifiedRow.setBigDecimal("LINE_NUM", dataSet
							.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));

				// UNIT_QTY is the total of the spec quantities (QTY$SUM) in one box.
				modifiedRow.setBigDecimal("UNIT_QTY", modifiedRow
						.getBigDecimal("QTY$SUM"));

				// Rows with no SAT_ID go through the free box-input check. The owner id is bound
				// into the eigen string when freeBxiOwnerBound is set. Rows with a SAT_ID get the owner id bound
				// only when satBxiOwnerBound is set.
				if (modifiedRow.isNull("SAT_ID")) {
					// Free box rows, those without SAT_ID, go through the free box check on
					// UNIT_QTY before the eigen string gets an owner bound.
					SpecHelper.checkFreeBxi(modifiedRow
							.getBigDecimal("UNIT_QTY"));
					if (freeBxiOwnerBound)
						eigenString = SpecHelper
								.bindEigenStringOwner(
										eigenString,
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID"));
				} else if (satBxiOwnerBound)
					eigenString = SpecHelper
							.bindEigenStringOwner(
									eigenString,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"));

				// Rows with no bulk spec repeat the check and binding and also write EGN_STR
				// inside the block.
				if (modifiedRow.isNull("BLK_SPEC_ID")) {
					if (modifiedRow.isNull("SAT_ID")) {
						SpecHelper.checkFreeBxi(modifiedRow
								.getBigDecimal("UNIT_QTY"));
						if (freeBxiOwnerBound)
							eigenString = SpecHelper
									.bindEigenStringOwner(
											eigenString,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"));
					} else if (satBxiOwnerBound)
						eigenString = SpecHelper
								.bindEigenStringOwner(
										eigenString,
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID"));
					modifiedRow.setString("EGN_STR", eigenString);
				}

				// The row always leaves with the eigen string worked out above, whether or not a
				// bulk spec is set.
				modifiedRow.setString("EGN_STR", eigenString);

				DocChecker.validatePrice(modifiedRow, null);
			}
		}
	}

	/**
	 * Passed to the box batch dialog as its BULK_BXI_ENABLED option.
	 */
	private boolean bulkBxiAllowed = true;

	private class BxiBatchAction
		extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"),
				  null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						 new ImageIcon(this.getClass().getClassLoader().
								getResource(
						"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION,
					 DataModel.getDefault().getCaption("NEW_LINES"));
		}

		/**
		 * Opens the box dialog in multi-select mode and appends one box row per selection, each
		 * starting at one box.
		 */
		public void actionPerformed(ActionEvent e) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("BULK_BXI_ENABLED", bulkBxiAllowed);
			RecordSet rs = ProductBxiSelectDialog.select(ArticleReturnNoteFrame.this,null,param, true,false);
			if (rs!=null){
				// An empty new row with no class is dropped, and any other edited row is posted,
				// before the inserts begin.
				if(bxiTdDataSet.isEditingNewRow()&&bxiTdDataSet.isNull("PROD_CLS_ID")){
					bxiTdDataSet.cancel();
				}else{
					bxiTdDataSet.post();
				}
				// insertRow(false) inserts after the current row. Starting from the last row
				// appends the new rows in the order they were picked.
				bxiTdDataSet.last();
				for(int i=0;i<rs.recordCount();i++){
					// The field values are copied into locals before the insert.
					// productClassRecord is assigned again after insertRow, so a class-code
					// validator reached by the PROD_CLS_CODE write finds the pick pending.
					productClassRecord = rs.getRecord(i);
					String prodClsCode = productClassRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = productClassRecord.getField("COLOR_ID").getNumber();
					String edition = productClassRecord.getField("EDITION").getString();
					String egnStr = productClassRecord.getField("EGN_STR").getString();
					String satNum = productClassRecord.getField("SAT_NUM").getString();
					String blkSpecNum = productClassRecord.getField("BLK_SPEC_NUM").getString();
					bxiTdDataSet.insertRow(false);
					productClassRecord = rs.getRecord(i);
					bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiTdDataSet.setString("EDITION", edition);
					bxiTdDataSet.setString("EGN_STR", egnStr);
					// A SAT number takes precedence over a bulk spec number. Its listener fills
					// the quantities and EGN_STR. A row with neither gets its spec quantities
					// straight from the eigen string.
					if (satNum.length()>0){
						bxiTdDataSet.setString("SAT_NUM", satNum);
					}else if(blkSpecNum.length()>0){
						bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					}else{
						SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
					}
					bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					// Each row is posted before the next insert, so the key and detail validation
					// runs once per row.
					bxiTdDataSet.post();
				}
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener{

		/**
		 * Runs for each box row as the spread view loads it. It restores display columns that are
		 * not stored with the row.
		 */
		public void loadRow(int rowIndex, ReadWriteRow row) {
			// A failed colour lookup is ignored, and the row just shows no colour code.
			try {
				row.setString("COLOR_CODE", ColorHelper.getByColorId(row
						.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}
			// The QTY columns of each spec are filled from the stored eigen string.
			String egnStr = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
			// A SAT_ID equal to Global.UNKNOWN_ID marks a bulk spec row. Its spec id is the text
			// before the first "=", so an EGN_STR of "105=1" gives BLK_SPEC_ID 105.
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row
						.setString(
								"BLK_SPEC_NUM",
								SpecHelper.getBySpecId(specId).getField(
										"SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
			// bxiDataSet is reset with its events off and turned back on in finally, whatever
			// happens.
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
    	
	}

	private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener{

		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// Key validation is delegated to detailTdDataSet's listener, so both data sets apply the same key
			// rules.
			detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
		}
    	
	}

	private class BxiTdDataSetStoreListener implements StoreListener{

		/**
		 * After the spread view writes its rows back, bxiDataSet is reset with events off, the
		 * same way loadRow does.
		 */
		public void dataStored(StoreEvent event) {
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
    	
	}

	private class BxiDataSetProdClsCodeColumnChangeListener
	extends ColumnChangeAdapter {
	public void validate(DataSet ds, Column column, Variant newValue) throws
		Exception {
		// Box-input class codes go through the plain detail validator. ds is the box data set, so
		// the columns are written there.
		detailDataSet.getColumn("PROD_CLS_CODE").
			getColumnChangeListener().validate(ds, column, newValue);
	}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Box rows use the same class picker as plain detail rows, through the listener registered
		 * on detailDataSet.
		 */
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("PROD_CLS_CODE").
				getColumnCustomEditListener().customEdit(ds,col);
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("COLOR_CODE").
				getColumnCustomEditListener().customEdit(ds,col);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Box-input product codes get the same lookup and column filling as plain detail rows.
		 * That validator skips pricing here, because ds is not detailDataSet.
		 */
		public void validate(DataSet ds, Column column, Variant newValue) throws
			Exception {
			detailDataSet.getColumn("PROD_CODE").
				getColumnChangeListener().validate(ds, column, newValue);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener
		extends ColumnChangeAdapter {
		/**
		 * Box colour ids go through the detail colour validator, including its class-from-colour
		 * fill and edition default.
		 */
		public void validate(DataSet ds, Column column, Variant newValue) throws
			DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").
			getColumnChangeListener().validate(ds, column, newValue);
		}
	}

	private String ß = "";

	private String Ā;

	private String ý;

	/**
	 * These four instances drive the box-input toolbar buttons and are registered for
	 * bxiDetailDataSet in linkDetailDataSets.
	 */
	private BxiNewAction newAction = new BxiNewAction();

	private BxiBatchAction batchAction = new BxiBatchAction();

	private BxiDeleteAction deleteAction = new BxiDeleteAction();

	private BxiClearAction clearAction = new BxiClearAction();

	/**
	 * Read from the document negative-quantity parameter in prepareData. It governs both QTY on
	 * detail rows and BOX on box rows.
	 */
	private boolean negativeQtyAllowed = false;

	/**
	 * Names the extended class columns that the class and product validators copy or clear. It is
	 * read in prepareData and used to extend the detail and box data sets in prepared.
	 */
	private String productClassFormula;

	private PriceValue priceValue = null;

	/**
	 * hiddenLabel1 and hiddenLabel2 are the cancel and suspend labels. prepared hides them at
	 * first, and showRowStatus then shows them according to the row's flags.
	 */
	private JLabel hiddenLabel1;

	private JLabel hiddenLabel2;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailFooterInputPanel;

	private JPanel bxiInputContainer;

	private JdbTextArea remarksArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksPanel;

	private JCheckBox spreadCheck;

	private JCheckBox detailAssisInputCheck;

	private JCheckBox detailAssisInfoCheck;

	private JCheckBox bxiAssisInputCheck;

	private JLabel lineCountValueLabel;

	private JLabel lineCountLabel;

	private JPanel bxiSummaryEastPanel;

	private JPanel bxiSummaryWestPanel;

	private JPanel bxiSummaryPanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiTableScrollPane;

	private JButton bxiClearButton;

	private JButton bxiDeleteButton;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;

	private JToolBar bxiToolBar;

	private JPanel bxiTabPanel;

	private JLabel chkrLabel;

	private JLabel oprLabel;

	private JdbLabel oprNameLabel;

	private JPanel receiveWarehPanel;

	private JLabel receiveWarehNumLabel;

	private JdbTextField deptNameField;

	private JLabel deptNameLabel;

	private JdbTextField deptNumField;

	private JdbButton deptNumButton;

	private JPanel deptPanel;

	private JLabel deptNumLabel;

	private JLabel arnTypeLabel;

	private JdbComboBox arnTypeComboBox;

	private JdbTextField docDateField;

	private JLabel docDateLabel;

	private JdbTextField arnNumField;

	private JLabel arnNumLabel;

	private JdbTextField receiveWarehNumField;

	private JdbButton receiveWarehNumButton;

	private JLabel receiveWarehNameLabel;

	private JdbTextField receiveWarehNameField;

	private JLabel summaryTtlQtyLabel;

	private JdbLabel summaryQtySumLabel;

	private JLabel summaryTtlValLabel;

	private JdbLabel summaryValSumLabel;

	private JdbLabel bxiTtlBoxValueLabel;

	private JLabel bxiTtlBoxLabel;

	private JdbLabel bxiTtlQtyValueLabel;

	private JLabel bxiTtlQtyLabel;

	private JdbLabel bxiTtlValValueLabel;

	private JLabel bxiTtlValLabel;

	private JCheckBox spreadCheckBox;

	private JCheckBox productInputCheckBox;

	private JCheckBox productBxiInputCheckBox;

	private JLabel detailRowCountLabel;

	private JdbTable secondaryTable;

	private JdbLabel unitPriceLabel;

	private JLabel unitPriceTitleLabel;

	private JdbLabel boxSumLabel;

	private JLabel label;

	private JdbTextField docNumberField;

	private JdbTextField totalRcvValField;

	private JdbTextField totalValField;

	private JdbLabel valLabel;

	private JLabel valTitleLabel;

	private JdbLabel boxQtySumLabel;

	private JLabel bottomLabel;

	private JdbLabel boxValSumLabel;

	private StorageDataSet bxiDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet colorDataSet;

	private TdDataSet bxiTdDataSet;

	private TdDataSet detailTdDataSet;

	private JLabel arnRsnLabel;

	private JdbComboBox arnRsnComboBox;

	private JLabel ttlValLabel;

	private JLabel ttlBoxLabel;

	private JdbTextField ttlQtyField;

	private JdbTextField ttlValField;

	private JdbTextField ttlBoxField;

	private JLabel ttlRcvQtyLabel;

	private JdbTextField ttlRcvQtyField;

	private JLabel ttlRcvValLabel;

	private JdbTextField ttlRcvValField;

	private JLabel ttlRcvBoxLabel;

	private JdbTextField ttlRcvBoxField;

	private JLabel ttlQtyLabel;

	private JLabel footerTtlValLabel;

	private JdbLabel footerTtlValValueLabel;

	private JdbLabel footerTtlQtyValueLabel;

	private JLabel footerTtlQtyLabel;

	private JPanel footerFillerPanel;

	private JPanel bxiEnabledPanel;

	private JdbComboBox bxiEnabledComboBox;

	private JLabel bxiEnabledLabel;

	private JPanel controlPanel;

	private JPanel detailFillerPanel;

	private JPanel detailSummaryFillerPanel;

	private class BxiAssisInputCheckItemListener implements ItemListener {
		/**
		 * Showing the box input panel also refreshes its unit scope and warehouse.
		 */
		public void itemStateChanged(ItemEvent ie) {
			productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());
			if (productBxiInputPanel.isVisible()) {
				refreshPanelUnits();
			}
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			// Only the first selected spec is used; it is kept in specRecord so the BLK_SPEC_NUM validator
			// can skip a second lookup.
			RecordSet rs = SpecInProductSelectDialog.select(ArticleReturnNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);
			if (rs!=null){
				specRecord = rs.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
				return newValue;
			}
			return null;
		}

	}

	private class BxiTdDataSetColumnChangeListener
	extends ColumnChangeAdapter{

		/**
		 * Column checks on the box spread view. SAT_NUM, BLK_SPEC_NUM, the QTY$ spec columns and
		 * BOX each get their own handling.
		 */
		public void validate(DataSet ds, Column column, Variant newValue) {
			if (column.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared first, so the QTY$ branch returns early while the SAT
				// quantities are being written below. Without this, filling the quantities would
				// clear the SAT_NUM being entered.
				ds.setAssignedNull("SAT_ID");
				if(newValue.getString().length() == 0){
					return;
				}
				if (!ds.isNull("BLK_SPEC_ID")) {
					ds.setAssignedNull("BLK_SPEC_NUM");
				}
				// The SAT is looked up within the row's spec group. Its eigen string supplies the
				// spec quantities before SAT_ID is set again.
				Record satRecord = SatHelper.getBySatNumber(ds
						.getString("SPEC_GRP_ID"), newValue.getString());
				String egnStr = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(egnStr, ds, "QTY", true);
				ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				ds.setString("EGN_STR", egnStr);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				// A non-empty bulk spec number becomes a one-of-a-spec box. A picked spec is used
				// when one is pending, otherwise the product is looked up by class, colour, "#"
				// plus the number, and edition.
				if((!newValue.isNull())&&(newValue.getString().length()>0)){
					if(specRecord==null){
						VariantHolder rsHolder = new VariantHolder();
						rsHolder.value = new TransientRecordSet();
						VariantHolder msgHolder = new VariantHolder();
						try {
							if(!ProductHelper.getByNumber(new Object[] {ds.getString("PROD_CLS_CODE"), ds.getString("COLOR_CODE"), "#" + newValue.getString(), ds.getString("EDITION")},
									false, null, rsHolder, msgHolder)) {
								throw new Exception((String)msgHolder.value);
							  }
							specRecord = ((RecordSet) rsHolder.value).getRecord(0);
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}
					BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();
					specRecord = null;
					// SAT_NUM and BLK_SPEC_ID are cleared before the new spec is applied. Clearing
					// SAT_NUM runs the SAT_NUM branch, which clears SAT_ID and stops.
					ds.setAssignedNull("SAT_NUM");
					ds.setAssignedNull("BLK_SPEC_ID");
					// The eigen string is the spec id with quantity 1, so spec 105 gives "105=1".
					// loadRow reads it back the same way.
					String egnStr = specId + "=1";
					SpecHelper.fillInEigenString(egnStr, ds, "QTY", true);
					// SAT_ID is set to the Global.UNKNOWN_ID marker only after the quantities are
					// filled, so the QTY$ branch did not unbind the row during the fill.
					ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					ds.setString("EGN_STR", egnStr);
					ds.setBigDecimal("BLK_SPEC_ID", specId);
				}else{
					// Clearing the bulk spec drops its id and removes SAT_ID only when it holds
					// the bulk marker, so a real SAT stays.
					ds.setAssignedNull("BLK_SPEC_ID");
					if(!ds.isNull("SAT_ID") && ds.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0){
						ds.setAssignedNull("SAT_ID");
					}
				}
			} else if (column.getColumnName().startsWith("QTY$")){
				// Free rows, with no SAT_ID, can change quantities freely.
				if (ds.isNull("SAT_ID")){
					return;
				}
				// On a SAT or bulk row, a changed spec quantity unbinds the row. For example, 2
				// becoming 3, or a value appearing where there was none, clears SAT_ID, SAT_NUM
				// and the bulk spec number.
				if((newValue.isNull() != ds.isNull(column.getColumnName())) || (!newValue.isNull() && newValue.getBigDecimal().compareTo(ds.getBigDecimal(column.getColumnName())) != 0)){
					ds.setAssignedNull("SAT_ID");
					ds.setAssignedNull("SAT_NUM");
					if(!ds.isNull("BLK_SPEC_ID")){
						ds.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")){
				// A null box count passes. Negative counts are checked next.
				if (newValue.isNull()){
					return;
				}
				// Negative box counts are rejected unless negativeQtyAllowed is set.
				if (!negativeQtyAllowed && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("ARN_BXI.BOX"),
							Integer.valueOf(0)));
				}
			}
		}
	    
	}

	/**
	 * Builds every column and component of the frame. Columns are defined and each data set is
	 * opened before any component binds to it. prepared later fills the lookup data sets created
	 * here.
	 */
	private void jbInit() throws Exception {
		// Each pair of names refers to one data set, so loading businessTypeDataSet in prepared
		// fills the type list that arnTypeControl searches.
		businessTypeDataSet = arnTypeDataSet = new StorageDataSet();
		booleanDataSet = flagDataSet = new StorageDataSet();
		progDataSet = progressDataSet = new StorageDataSet();
		reasonDataSet = arnRsnDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();


		Column masterArnUnitIdColumn = new Column();
		masterArnUnitIdColumn.setModel("ARN.UNIT_ID");
		masterArnUnitIdColumn.setVisible(0);

		Column masterDeptUnitCodeColumn = new Column();
		masterDeptUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		masterDeptUnitCodeColumn.setVisible(0);

		Column masterDeptUnitNameColumn = new Column();
		masterDeptUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		masterDeptUnitNameColumn.setVisible(0);

		Column masterArnNumColumn = new Column();
		masterArnNumColumn.setModel("ARN.ARN_NUM");

		Column masterDocDateColumn = new Column();
		masterDocDateColumn.setModel("ARN.DOC_DATE");

		Column masterArnTypeColumn = new Column();
		masterArnTypeColumn.setModel("ARN.ARN_TYPE");
		// Changing ARN_TYPE loads the type's flags and sets BXI_ENABLED.
		masterArnTypeColumn.addColumnChangeListener(new MasterDataSetArnTypeColumnChangeListener());
		masterArnTypeColumn.setVisible(0);

		Column masterArnTypeDescColumn = new Column();
		masterArnTypeDescColumn.setModel("ARN_TYPE.ARN_TYPE_DESC");
		// Picking a description writes the matching ARN_TYPE code, which fires the type listener.
		masterArnTypeDescColumn.setPickList(new PickListDescriptor(arnTypeDataSet, new String[]{"ARN_TYPE"}, new String[]{"DESCRIPTION"}, new String[]{"ARN_TYPE"}, "DESCRIPTION", true));

		Column masterDeptIdColumn = new Column();
		masterDeptIdColumn.setModel("ARN.DEPT_ID");
		masterDeptIdColumn.setVisible(0);

		Column masterDeptNumColumn = new Column();
		masterDeptNumColumn.setModel("DEPARTMENT.DEPT_NUM");
		// The department number has both a picker and a validator. The picker leaves deptRecord
		// for the validator to use.
		masterDeptNumColumn.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
		masterDeptNumColumn.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());

		Column masterDeptNameColumn = new Column();
		masterDeptNameColumn.setModel("DEPARTMENT.DEPT_NAME");

		Column masterRcvWarehIdColumn = new Column();
		masterRcvWarehIdColumn.setModel("ARN.RCV_WAREH_ID");
		masterRcvWarehIdColumn.setVisible(0);

		Column masterRcvNumColumn = new Column();
		masterRcvNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
		masterRcvNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		masterRcvNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

		Column masterRcvNameColumn = new Column();
		masterRcvNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column masterArnRsnColumn = new Column();
		masterArnRsnColumn.setModel("ARN.ARN_RSN");
		masterArnRsnColumn.setVisible(0);

		Column masterArnRsnDescColumn = new Column();
		masterArnRsnDescColumn.setModel("SYS_CODE_DESC.ARN_RSN_DESC");
		masterArnRsnDescColumn.setPickList(new PickListDescriptor(arnRsnDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"ARN_RSN"}, "DESCRIPTION", true));

		Column masterBxiEnabledColumn = new Column();
		masterBxiEnabledColumn.setModel("ARN.BXI_ENABLED");
		// Changing BXI_ENABLED clears the detail set that no longer applies.
		masterBxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		masterBxiEnabledColumn.setVisible(0);

		Column masterBxiEnabledDescColumn = new Column();
		masterBxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		masterBxiEnabledDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"}, "DESCRIPTION", true));

		Column masterTtlQtyColumn = new Column();
		masterTtlQtyColumn.setModel("ARN.TTL_QTY");

		Column masterTtlBoxColumn = new Column();
		masterTtlBoxColumn.setModel("ARN.TTL_BOX");

		Column masterTtlValColumn = new Column();
		masterTtlValColumn.setModel("ARN.TTL_VAL");

		Column masterTtlRcvQtyColumn = new Column();
		masterTtlRcvQtyColumn.setModel("ARN.TTL_RCV_QTY");

		Column masterTtlRcvBoxColumn = new Column();
		masterTtlRcvBoxColumn.setModel("ARN.TTL_RCV_BOX");

		Column masterTtlRcvValColumn = new Column();
		masterTtlRcvValColumn.setModel("ARN.TTL_RCV_VAL");

		Column masterOprIdColumn = new Column();
		masterOprIdColumn.setModel("OPR.OPR_ID");
		masterOprIdColumn.setVisible(0);

		Column masterOprNumColumn = new Column();
		masterOprNumColumn.setModel("OPR.OPR_NUM");

		Column masterOprNameColumn = new Column();
		masterOprNameColumn.setModel("OPR.OPR_NAME");

		Column masterOpTimeColumn = new Column();
		masterOpTimeColumn.setModel("ARN.OP_TIME");

		Column masterChkrIdColumn = new Column();
		masterChkrIdColumn.setModel("ARN.CHKR_ID");
		masterChkrIdColumn.setVisible(0);

		Column masterChkrNumColumn = new Column();
		masterChkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column masterChkrNameColumn = new Column();
		masterChkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column masterChkTimeColumn = new Column();
		masterChkTimeColumn.setModel("ARN.CHK_TIME");

		Column masterEffectiveColumn = new Column();
		masterEffectiveColumn.setModel("ARN.EFFECTIVE");
		masterEffectiveColumn.setVisible(0);

		Column masterEffectiveDescColumn = new Column();
		masterEffectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		masterEffectiveDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));

		Column masterProgressColumn = new Column();
		masterProgressColumn.setModel("ARN.PROGRESS");
		masterProgressColumn.setVisible(0);

		Column masterProgressDescColumn = new Column();
		masterProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		masterProgressDescColumn.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));

		Column masterSuspendedColumn = new Column();
		masterSuspendedColumn.setModel("ARN.SUSPENDED");
		masterSuspendedColumn.setVisible(0);

		Column masterSuspendedDescColumn = new Column();
		masterSuspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		masterSuspendedDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));

		Column masterCancelledColumn = new Column();
		masterCancelledColumn.setModel("ARN.CANCELLED");
		masterCancelledColumn.setVisible(0);

		Column masterCancelledDescColumn = new Column();
		masterCancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		masterCancelledDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));

		Column masterRemarksColumn = new Column();
		masterRemarksColumn.setModel("ARN.REMARKS");

		// These aggregate columns sum TTL_QTY and TTL_VAL across the listed notes for the footer
		// labels.
		Column masterTtlQtySumColumn = new Column();
		masterTtlQtySumColumn.setModel("ARN.TTL_QTY");
		masterTtlQtySumColumn.setColumnName("TTL_QTY_SUM");
		masterTtlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		masterTtlQtySumColumn.setCalcType(CalcType.AGGREGATE);

		Column masterTtlValSumColumn = new Column();
		masterTtlValSumColumn.setModel("ARN.TTL_VAL");
		masterTtlValSumColumn.setColumnName("TTL_VAL_SUM");
		masterTtlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		masterTtlValSumColumn.setCalcType(CalcType.AGGREGATE);

		// setColumns defines the master layout before open(). Components bound in the layout code
		// below find these columns by name.
		masterDataSet.setColumns(new Column[]{
														 masterArnUnitIdColumn,
														 masterDeptUnitCodeColumn,
														 masterDeptUnitNameColumn,
														 masterArnNumColumn,
														 masterDocDateColumn,
														 masterArnTypeColumn,
														 masterArnTypeDescColumn,
														 masterDeptIdColumn,
														 masterDeptNumColumn,
														 masterDeptNameColumn,
														 masterRcvWarehIdColumn,
														 masterRcvNumColumn,
														 masterRcvNameColumn,
														 masterArnRsnColumn,
														 masterArnRsnDescColumn,
														 masterBxiEnabledColumn,
														 masterBxiEnabledDescColumn,
														 masterTtlQtyColumn,
														 masterTtlBoxColumn,
														 masterTtlValColumn,
														 masterTtlRcvQtyColumn,
														 masterTtlRcvBoxColumn,
														 masterTtlRcvValColumn,
														 masterOprIdColumn,
														 masterOprNumColumn,
														 masterOprNameColumn,
														 masterOpTimeColumn,
														 masterChkrIdColumn,
														 masterChkrNumColumn,
														 masterChkrNameColumn,
														 masterChkTimeColumn,
														 masterEffectiveColumn,
														 masterEffectiveDescColumn,
														 masterProgressColumn,
														 masterProgressDescColumn,
														 masterSuspendedColumn,
														 masterSuspendedDescColumn,
														 masterCancelledColumn,
														 masterCancelledDescColumn,
														 masterRemarksColumn,
														 masterTtlQtySumColumn,
														 masterTtlValSumColumn,
		});
		masterDataSet.open();
		StorageDataSet masterDS = masterDataSet;

		colorDataSet = new StorageDataSet();

		specDataSet = new StorageDataSet();

		Column detailProdIdColumn = new Column();
		detailProdIdColumn.setModel("ARN_DTL.PROD_ID");
		detailProdIdColumn.setVisible(0);

		Column detailProdCodeColumn = new Column();
		detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		// The product code can be edited by hand or through the picker. Both paths end in the
		// product-code validator.
		detailProdCodeColumn.setCustomEditable(true);
		detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

		Column detailProdClsIdColumn = new Column();
		detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		detailProdClsIdColumn.setVisible(0);

		Column detailProdClsCodeColumn = new Column();
		detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		detailProdClsCodeColumn.setCustomEditable(true);
		detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		detailProdClsCodeColumn.setVisible(0);

		Column detailProdClsNameColumn = new Column();
		detailProdClsNameColumn.setModel("PROD_CLS.PROD_NAME");
		detailProdClsNameColumn.setEditable(false);

		Column detailSpecGrpIdColumn = new Column();
		detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		detailSpecGrpIdColumn.setVisible(0);

		Column detailQtyDigitColumn = new Column();
		detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		detailQtyDigitColumn.setVisible(0);

		Column detailColorIdColumn = new Column();
		detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
		detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		detailColorIdColumn.setVisible(0);

		Column detailColorCodeColumn = new Column();
		detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
		detailColorCodeColumn.setCustomEditable(true);
		detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		// The colour code is a pick list on colorDataSet. Choosing a code writes COLOR_ID, which
		// then goes through the colour validator.
		detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		detailColorCodeColumn.setVisible(0);

		Column detailColorNameColumn = new Column();
		detailColorNameColumn.setModel("COLOR.COLOR_NAME");
		detailColorNameColumn.setEditable(false);
		// COLOR_NAME is a lookup column worked out from COLOR_ID, so it cannot be edited.
		detailColorNameColumn.setCalcType(CalcType.LOOKUP);
		detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));

		Column detailSpecIdColumn = new Column();
		detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		detailSpecIdColumn.setVisible(0);

		Column detailSpecCodeColumn = new Column();
		detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		detailSpecCodeColumn.setVisible(0);

		Column detailSpecNumColumn = new Column();
		detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
		detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		detailSpecNumColumn.setVisible(0);

		Column detailSpecNameColumn = new Column();
		detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
		detailSpecNameColumn.setEditable(false);
		detailSpecNameColumn.setCalcType(CalcType.LOOKUP);
		detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));

		Column detailEditionColumn = new Column();
		detailEditionColumn.setModel("PRODUCT.EDITION");
		detailEditionColumn.setVisible(0);

		Column detailEditionDescColumn = new Column();
		detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		detailEditionDescColumn.setEditable(false);
		detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));

		Column detailUnitPriceColumn = new Column();
		detailUnitPriceColumn.setModel("ARN_DTL.UNIT_PRICE");
		// The UNIT_PRICE, DISC_RATE and FNL_PRICE listeners work out one another and VAL. The QTY
		// listener recomputes VAL.
		detailUnitPriceColumn.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

		Column detailDiscRateColumn = new Column();
		detailDiscRateColumn.setModel("ARN_DTL.DISC_RATE");
		detailDiscRateColumn.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

		Column detailFnlPriceColumn = new Column();
		detailFnlPriceColumn.setModel("ARN_DTL.FNL_PRICE");
		detailFnlPriceColumn.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

		Column detailQtyColumn = new Column();
		detailQtyColumn.setModel("ARN_DTL.QTY");
		detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

		Column detailValColumn = new Column();
		detailValColumn.setModel("ARN_DTL.VAL");
		detailValColumn.setEditable(false);

		Column detailRcvQtyColumn = new Column();
		detailRcvQtyColumn.setModel("ARN_DTL.RCV_QTY");
		detailRcvQtyColumn.setEditable(false);

		Column detailRcvValColumn = new Column();
		detailRcvValColumn.setModel("ARN_DTL.RCV_VAL");
		detailRcvValColumn.setEditable(false);

		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("ARN_DTL.REMARKS");

		Column detailLineNumColumn = new Column();
		detailLineNumColumn.setModel("ARN_DTL.LINE_NUM");
		detailLineNumColumn.setVisible(0);

		Column detailRowNumColumn = new Column();
		detailRowNumColumn.setModel("ARN_DTL.ROW_NUM");
		detailRowNumColumn.setVisible(0);

		// MAX_LINE_NUM and MAX_ROW_NUM are hidden aggregates that validateDetail uses to number
		// new rows.
		Column detailMaxLineNumColumn = new Column();
		detailMaxLineNumColumn.setVisible(0);
		detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		detailMaxLineNumColumn.setCalcType(CalcType.AGGREGATE);
		detailMaxLineNumColumn.setScale(0);
		detailMaxLineNumColumn.setPrecision(6);
		detailMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
		detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

		Column detailMaxRowNumColumn = new Column();
		detailMaxRowNumColumn.setVisible(0);
		detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		detailMaxRowNumColumn.setCalcType(CalcType.AGGREGATE);
		detailMaxRowNumColumn.setScale(0);
		detailMaxRowNumColumn.setPrecision(6);
		detailMaxRowNumColumn.setDataType(Variant.BIGDECIMAL);
		detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");

		// QTY_SUM and VAL_SUM feed the detail summary labels.
		Column detailQtySumColumn = new Column();
		detailQtySumColumn.setModel("ARN_DTL.QTY");
		detailQtySumColumn.setColumnName("QTY_SUM");
		detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		detailQtySumColumn.setCalcType(CalcType.AGGREGATE);

		Column detailValSumColumn = new Column();
		detailValSumColumn.setModel("ARN_DTL.VAL");
		detailValSumColumn.setColumnName("VAL_SUM");
		detailValSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		detailValSumColumn.setCalcType(CalcType.AGGREGATE);

		detailDataSet.setColumns(new Column[]{
														 detailProdIdColumn,
														 detailProdCodeColumn,
														 detailProdClsIdColumn,
														 detailProdClsCodeColumn,
														 detailProdClsNameColumn,
														 detailSpecGrpIdColumn,
														 detailQtyDigitColumn,
														 detailColorIdColumn,
														 detailColorCodeColumn,
														 detailColorNameColumn,
														 detailSpecIdColumn,
														 detailSpecCodeColumn,
														 detailSpecNumColumn,
														 detailSpecNameColumn,
														 detailEditionColumn,
														 detailEditionDescColumn,
														 detailUnitPriceColumn,
														 detailDiscRateColumn,
														 detailFnlPriceColumn,
														 detailQtyColumn,
														 detailValColumn,
														 detailRcvQtyColumn,
														 detailRcvValColumn,
														 detailRemarksColumn,
														 detailLineNumColumn,
														 detailRowNumColumn,
														 detailMaxLineNumColumn,
														 detailMaxRowNumColumn,
														 detailQtySumColumn,
														 detailValSumColumn
		});
		detailDataSet.open();
		// Row moves in the plain view refresh the info panel.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		bxiDataSet = new StorageDataSet();

		Column bxiProdIdColumn = new Column();
		bxiProdIdColumn.setModel("PRODUCT.PROD_ID");
		bxiProdIdColumn.setVisible(0);

		Column bxiProdCodeColumn = new Column();
		bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		// Box-input product, class and colour columns delegate to the detail listeners, so both
		// detail kinds share one set of lookup rules.
		bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		bxiProdCodeColumn.setCustomEditable(true);

		Column bxiProdClsIdColumn = new Column();
		bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		bxiProdClsIdColumn.setVisible(0);

		Column bxiProdClsCodeColumn = new Column();
		bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		bxiProdClsCodeColumn.setCustomEditable(true);
		bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

		Column bxiProdClsNameColumn = new Column();
		bxiProdClsNameColumn.setModel("PROD_CLS.PROD_NAME");
		bxiProdClsNameColumn.setEditable(false);

		Column bxiSpecGrpIdColumn = new Column();
		bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		bxiSpecGrpIdColumn.setVisible(0);

		Column bxiQtyDigitColumn = new Column();
		bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		bxiQtyDigitColumn.setVisible(0);

		Column bxiColorIdColumn = new Column();
		bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
		bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		bxiColorIdColumn.setVisible(0);

		Column bxiColorCodeColumn = new Column();
		bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
		bxiColorCodeColumn.setCustomEditable(true);
		bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		bxiColorCodeColumn.setVisible(0);
		bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));

		Column bxiColorNameColumn = new Column();
		bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
		bxiColorNameColumn.setEditable(false);
		bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));

		Column bxiEGNStrColumn = new Column();
		bxiEGNStrColumn.setModel("ARN_BXI.EGN_STR");
		bxiEGNStrColumn.setVisible(0);

		Column bxiSatIdColumn = new Column();
		bxiSatIdColumn.setModel("ARN_BXI.SAT_ID");
		bxiSatIdColumn.setVisible(0);

		Column bxiSatNumColumn = new Column();
		bxiSatNumColumn.setModel("SAT.SAT_NUM");

		Column bxiSatNameColumn = new Column();
		bxiSatNameColumn.setModel("SAT.SAT_NAME");
		bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"}, "SAT_NAME", true));
		bxiSatNameColumn.setEditable(false);
		bxiSatNameColumn.setVisible(0);

		// The bulk spec columns reuse the SPEC model under renamed BLK_ names, so they can live
		// beside the row's own SPEC_ID and SPEC_NUM.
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
		// The bulk spec name is looked up from BLK_SPEC_ID and not from SPEC_ID.
		bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
		bxiBlkSpecNameColumn.setVisible(0);

		Column bxiBxiUnitCodeColumn = new Column();
		bxiBxiUnitCodeColumn.setEditable(false);
		bxiBxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column bxiBxiUnitNameColumn = new Column();
		bxiBxiUnitNameColumn.setEditable(false);
		bxiBxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column bxiUnitQtyColumn = new Column();
		bxiUnitQtyColumn.setModel("ARN_BXI.UNIT_QTY");
		bxiUnitQtyColumn.setVisible(0);

		Column bxiUnitPriceColumn = new Column();
		bxiUnitPriceColumn.setModel("ARN_DTL.UNIT_PRICE");
		bxiUnitPriceColumn.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());

		Column bxiDiscRateColumn = new Column();
		bxiDiscRateColumn.setModel("ARN_DTL.DISC_RATE");
		bxiDiscRateColumn.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

		Column bxiFnlPriceColumn = new Column();
		bxiFnlPriceColumn.setModel("ARN_DTL.FNL_PRICE");
		bxiFnlPriceColumn.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

		Column bxiSpecIdColumn = new Column();
		bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		bxiSpecIdColumn.setVisible(0);

		Column bxiSpecNumColumn = new Column();
		bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
		bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		bxiSpecNumColumn.setVisible(0);

		Column bxiEditionColumn = new Column();
		bxiEditionColumn.setModel("PRODUCT.EDITION");
		bxiEditionColumn.setVisible(0);

		Column bxiEditionDescColumn = new Column();
		bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiEditionDescColumn.setEditable(false);
		bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));

		Column bxiQtyColumn = new Column();
		bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
		// Box quantity rounding uses the class's QTY_DIGIT, as for detail rows.
		bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

		Column bxiValColumn = new Column();
		bxiValColumn.setModel("ARN_DTL.VAL");
		bxiValColumn.setEditable(false);

		Column bxiBoxColumn = new Column();
		bxiBoxColumn.setModel("ARN_BXI.BOX");

		// BOX_QTY, BOX_VAL, RCV_BOX_QTY and RCV_BOX_VAL are calculated columns. They are filled by
		// the calc listener that prepared installs on the box spread view.
		Column bxiBoxQtyColumn = new Column();
		bxiBoxQtyColumn.setModel("ARN_DTL.QTY");
		bxiBoxQtyColumn.setColumnName("BOX_QTY");
		bxiBoxQtyColumn.setEditable(false);
		bxiBoxQtyColumn.setCalcType(CalcType.CALC);

		Column bxiBoxValColumn = new Column();
		bxiBoxValColumn.setModel("ARN_DTL.VAL");
		bxiBoxValColumn.setColumnName("BOX_VAL");
		bxiBoxValColumn.setEditable(false);
		bxiBoxValColumn.setCalcType(CalcType.CALC);

		Column bxiRcvBoxColumn = new Column();
		bxiRcvBoxColumn.setModel("ARN_BXI.RCV_BOX");
		bxiRcvBoxColumn.setEditable(false);

		Column bxiBoxRcvQtySumColumn = new Column();
		bxiBoxRcvQtySumColumn.setModel("ARN_DTL.RCV_QTY");
		bxiBoxRcvQtySumColumn.setColumnName("RCV_BOX_QTY");
		bxiBoxRcvQtySumColumn.setEditable(false);
		bxiBoxRcvQtySumColumn.setCalcType(CalcType.CALC);

		Column bxiBoxRcvValSumColumn = new Column();
		bxiBoxRcvValSumColumn.setModel("ARN_DTL.RCV_VAL");
		bxiBoxRcvValSumColumn.setColumnName("RCV_BOX_VAL");
		bxiBoxRcvValSumColumn.setEditable(false);
		bxiBoxRcvValSumColumn.setCalcType(CalcType.CALC);

		Column bxiRcvValColumn = new Column();
		bxiRcvValColumn.setModel("ARN_DTL.RCV_VAL");
		bxiRcvValColumn.setEditable(false);

		Column bxiRemarksColumn = new Column();
		bxiRemarksColumn.setModel("ARN_BXI.REMARKS");

		Column bxiLineNumColumn = new Column();
		bxiLineNumColumn.setModel("ARN_BXI.LINE_NUM");
		bxiLineNumColumn.setVisible(0);

		Column bxiMaxLineNumColumn = new Column();
		bxiMaxLineNumColumn.setVisible(0);
		bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		bxiMaxLineNumColumn.setCalcType(CalcType.AGGREGATE);
		bxiMaxLineNumColumn.setScale(0);
		bxiMaxLineNumColumn.setPrecision(6);
		bxiMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
		bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

		// BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM total the box count and the calculated box quantity
		// and value for the summary labels.
		Column bxiBoxSumColumn = new Column();
		bxiBoxSumColumn.setVisible(0);
		bxiBoxSumColumn.setModel("ARN_BXI.BOX");
		bxiBoxSumColumn.setColumnName("BOX_SUM");
		bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		bxiBoxSumColumn.setCalcType(CalcType.AGGREGATE);

		Column bxiQtySumColumn = new Column();
		bxiQtySumColumn.setVisible(0);
		bxiQtySumColumn.setModel("ARN_DTL.QTY");
		bxiQtySumColumn.setColumnName("BOX_QTY_SUM");
		bxiQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		bxiQtySumColumn.setCalcType(CalcType.AGGREGATE);

		Column bxiValSumColumn = new Column();
		bxiValSumColumn.setVisible(0);
		bxiValSumColumn.setModel("ARN_DTL.VAL");
		bxiValSumColumn.setColumnName("BOX_VAL_SUM");
		bxiValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
		bxiValSumColumn.setCalcType(CalcType.AGGREGATE);

		bxiDataSet.setColumns(new Column[]{
													bxiProdIdColumn,
													bxiProdCodeColumn,
													bxiProdClsIdColumn,
													bxiProdClsCodeColumn,
													bxiProdClsNameColumn,
													bxiSpecGrpIdColumn,
													bxiQtyDigitColumn,
													bxiColorIdColumn,
													bxiColorCodeColumn,
													bxiColorNameColumn,
													bxiEditionColumn,
													bxiEditionDescColumn,
													bxiUnitPriceColumn,
													bxiDiscRateColumn,
													bxiFnlPriceColumn,
													bxiEGNStrColumn,
													bxiSatIdColumn,
													bxiSatNumColumn,
													bxiSatNameColumn,
													bxiUnitQtyColumn,
													bxiBlkSpecIdColumn,
													bxiBlkSpecNumColumn,
													bxiBlkSpecNameColumn,
													bxiSpecIdColumn,
													bxiSpecNumColumn,
													bxiBxiUnitCodeColumn,
													bxiBxiUnitNameColumn,
													bxiQtyColumn,
													bxiValColumn,
													bxiBoxColumn,
													bxiBoxQtyColumn,
													bxiBoxValColumn,
													bxiRcvBoxColumn,
													bxiBoxRcvQtySumColumn,
													bxiBoxRcvValSumColumn,
													bxiRemarksColumn,
													bxiLineNumColumn,
													bxiMaxLineNumColumn,
													bxiBoxSumColumn,
													bxiQtySumColumn,
													bxiValSumColumn,
		});
		bxiDataSet.open();
		setTitle(DataModel.getDefault().getCaption("ARN"));
		GridBagLayout layout = new GridBagLayout();
		// The 5-pixel entries are spacer rows and columns. Content sits in columns 1-2, 4-5, 7-8
		// and 10-11.
		layout.rowHeights = new int[]{5, 0, 5};
		layout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		detailSummaryExtendedPanel.setLayout(layout);
		formFooterPanel.setLayout(new BorderLayout());
		GridBagLayout layout2 = new GridBagLayout();
		layout2.rowHeights = new int[]{0, 5, 0, 5, 0, 5};
		layout2.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterPanel.setLayout(layout2);
		// Preferred sizes are given in row heights so they scale with the table font: 10 by 10 for
		// the list, and 30 by 13 for the detail grid.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));
		arnNumLabel = new JLabel();
		arnNumLabel.setText(DataModel.getDefault().getLabel("ARN.ARN_NUM"));
		masterPanel.add(arnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// docNumberField is the same field as arnNumField. prepareData registers it with the
		// editability read from the document-number parameter.
		docNumberField = arnNumField = new JdbTextField();
		arnNumField.setDataSet(masterDS);
		arnNumField.setColumnName("ARN_NUM");
		arnNumField.setEditable(false);
		arnNumField.setColumns(8);
		masterPanel.add(arnNumField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("ARN.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDS);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		arnTypeLabel = new JLabel();
		arnTypeLabel.setForeground(SystemColor.activeCaption);
		arnTypeLabel.setText(DataModel.getDefault().getLabel("ARN.ARN_TYPE"));
		masterPanel.add(arnTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		arnTypeComboBox = new JdbComboBox();
		arnTypeComboBox.setDataSet(masterDS);
		arnTypeComboBox.setColumnName("ARN_TYPE_DESC");
		arnTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(arnTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		deptNumLabel = new JLabel();
		deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
		masterPanel.add(deptNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		deptPanel = new JPanel();
		deptPanel.setLayout(new BorderLayout());
		masterPanel.add(deptPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		deptNumField = new JdbTextField();
		deptNumField.setDataSet(masterDS);
		deptNumField.setColumnName("DEPT_NUM");
		deptPanel.add(deptNumField);
		deptNumButton = new JdbButton();
		deptNumButton.setDataSet(masterDS);
		deptNumButton.setColumnName("DEPT_NUM");
		deptNumButton.setMargin(new Insets(0, 0, 0, 0));
		deptNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		deptPanel.add(deptNumButton, BorderLayout.EAST);
		deptNameLabel = new JLabel();
		deptNameLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
		masterPanel.add(deptNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		deptNameField = new JdbTextField();
		deptNameField.setDataSet(masterDS);
		deptNameField.setColumnName("DEPT_NAME");
		deptNameField.setEditable(false);
		masterPanel.add(deptNameField, new GridBagConstraints(5, 2, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		receiveWarehNumLabel = new JLabel();
		receiveWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		masterPanel.add(receiveWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		receiveWarehPanel = new JPanel();
		receiveWarehPanel.setLayout(new BorderLayout());
		masterPanel.add(receiveWarehPanel, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		receiveWarehNumField = new JdbTextField();
		receiveWarehNumField.setDataSet(masterDS);
		receiveWarehNumField.setColumnName("RCV_WAREH_NUM");
		receiveWarehPanel.add(receiveWarehNumField);
		receiveWarehNumButton = new JdbButton();
		receiveWarehNumButton.setDataSet(masterDS);
		receiveWarehNumButton.setColumnName("RCV_WAREH_NUM");
		receiveWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		receiveWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		receiveWarehPanel.add(receiveWarehNumButton, BorderLayout.EAST);
		receiveWarehNameLabel = new JLabel();
		receiveWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		masterPanel.add(receiveWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		receiveWarehNameField = new JdbTextField();
		receiveWarehNameField.setDataSet(masterDS);
		receiveWarehNameField.setColumnName("RCV_WAREH_NAME");
		receiveWarehNameField.setEditable(false);
		masterPanel.add(receiveWarehNameField, new GridBagConstraints(5, 4, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		summaryTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(summaryTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_QTY"));
		summaryQtySumLabel = new JdbLabel();
		summaryQtySumLabel.setDataSet(detailDataSet);
		summaryQtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(summaryQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitPriceTitleLabel = summaryTtlValLabel = new JLabel();
		detailSummaryExtendedPanel.add(summaryTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summaryTtlValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_VAL"));
		unitPriceLabel = summaryValSumLabel = new JdbLabel();
		summaryValSumLabel.setDataSet(detailDataSet);
		summaryValSumLabel.setColumnName("VAL_SUM");
		detailSummaryExtendedPanel.add(summaryValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTabPanel = new JPanel();
		bxiTabPanel.setLayout(new BorderLayout());
		// The box-input tab is added here, and showRowStatus enables it only for notes in
		// box-input mode.
		detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiTabPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(
				DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				new Object[] {DataModel.getDefault().getCaption("BXI")}));
		bxiTabPanel.add(bxiToolBar, BorderLayout.NORTH);
		bxiNewButton = new JButton();
		bxiNewButton.setAction(newAction);
		// The button text is blanked after setAction, so the toolbar shows only the action icons,
		// with the captions as tooltips.
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);
		bxiBatchButton = new JButton();
		bxiBatchButton.setAction(batchAction);
		bxiBatchButton.setText("");
		bxiToolBar.add(bxiBatchButton);
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(deleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);
		bxiClearButton = new JButton();
		bxiClearButton.setAction(clearAction);
		bxiClearButton.setText("");
		bxiToolBar.add(bxiClearButton);
		bxiToolBar.addSeparator();
		// productBxiInputCheckBox is the same checkbox as bxiAssisInputCheck. prepared clicks it
		// to apply the default visibility.
		productBxiInputCheckBox = bxiAssisInputCheck = new JCheckBox();
		bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
		bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiAssisInputCheck);
		bxiTableScrollPane = new TableScrollPane();
		bxiTabPanel.add(bxiTableScrollPane);
		// secondaryTable is the same table as bxiTable. prepared sets the spec header modes
		// through it.
		secondaryTable = bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// expandableDataSet and bxiDetailDataSet are the two spread views. prepared sets their key
		// and value columns through these names.
		expandableDataSet = this.detailTdDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		bxiDetailDataSet = bxiTdDataSet = new TdDataSet();
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		// The box grid always goes through bxiTdDataSet, which spreads the rows of bxiDataSet.
		bxiTdDataSet.setDataSet(bxiDataSet);
		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 13));
		bxiTable.setDataSet(bxiTdDataSet);
		bxiSummaryPanel = new JPanel();
		bxiSummaryPanel.setLayout(new BorderLayout());
		bxiTabPanel.add(bxiSummaryPanel, BorderLayout.SOUTH);
		bxiSummaryWestPanel = new JPanel();
		GridBagLayout lay = new GridBagLayout();
		lay.rowHeights = new int[]{5, 0, 5};
		lay.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		bxiSummaryWestPanel.setLayout(lay);
		bxiSummaryPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);
		bxiTtlBoxLabel = new JLabel();
		bxiSummaryWestPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_BOX"));
		// The box summary labels are bound to bxiTdDataSet now. prepared gives them their column
		// names.
		boxSumLabel = bxiTtlBoxValueLabel = new JdbLabel();
		bxiTtlBoxValueLabel.setDataSet(bxiTdDataSet);
		bxiSummaryWestPanel.add(bxiTtlBoxValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxValueLabel.setText("0");
		bxiTtlQtyLabel = new JLabel();
		bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_QTY"));
		bxiSummaryWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel = bxiTtlQtyValueLabel = new JdbLabel();
		bxiTtlQtyValueLabel.setDataSet(bxiTdDataSet);
		bxiSummaryWestPanel.add(bxiTtlQtyValueLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyValueLabel.setText("0");
		bxiTtlValLabel = new JLabel();
		bxiTtlValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_VAL"));
		bxiSummaryWestPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxValSumLabel = bxiTtlValValueLabel = new JdbLabel();
		bxiTtlValValueLabel.setDataSet(bxiTdDataSet);
		bxiSummaryWestPanel.add(bxiTtlValValueLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlValValueLabel.setText("0");
		bxiSummaryEastPanel = new JPanel();
		GridBagLayout lay2 = new GridBagLayout();
		lay2.rowHeights = new int[]{5, 0, 5};
		lay2.columnWidths = new int[]{5, 0, 0, 5};
		bxiSummaryEastPanel.setLayout(lay2);
		bxiSummaryPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiSummaryEastPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// detailRowCountLabel is the box tab's line count label, registered for bxiDetailDataSet
		// in linkDetailDataSets.
		detailRowCountLabel = lineCountValueLabel = new JLabel();
		lineCountValueLabel.setText("0");
		bxiSummaryEastPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiInputContainer = new JPanel();
		bxiInputContainer.setLayout(new BorderLayout());
		bxiSummaryPanel.add(bxiInputContainer, BorderLayout.NORTH);
		productBxiInputPanel = new ProductBxiInputPanel();
		productBxiInputPanel.setVisible(false);
		bxiInputContainer.add(productBxiInputPanel, BorderLayout.SOUTH);

		detailToolBar.addSeparator();
		detailAssisInfoCheck = new JCheckBox();
		detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
		detailAssisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		detailToolBar.add(detailAssisInfoCheck);

		productInputCheckBox = detailAssisInputCheck = new JCheckBox();
		detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
		detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(detailAssisInputCheck);
		spreadCheckBox = spreadCheck = new JCheckBox();
		// The spread toggle uses an ActionListener, so prepared's doClick for the default spread
		// state runs the same rebinding.
		spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
		spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		detailToolBar.add(spreadCheck);
		basicInfoPanel = new JPanel();
		GridBagLayout layout3 = new GridBagLayout();
		layout3.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
		layout3.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(layout3);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
		arnRsnLabel = new JLabel();
		arnRsnLabel.setText(DataModel.getDefault().getLabel("ARN.ARN_RSN"));
		basicInfoPanel.add(arnRsnLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		arnRsnComboBox = new JdbComboBox();
		arnRsnComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		arnRsnComboBox.setDataSet(masterDS);
		arnRsnComboBox.setColumnName("ARN_RSN_DESC");
		basicInfoPanel.add(arnRsnComboBox, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDS);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(8);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_VAL"));
		basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalValField = ttlValField = new JdbTextField();
		ttlValField.setDataSet(masterDS);
		ttlValField.setColumnName("TTL_VAL");
		ttlValField.setEditable(false);
		ttlValField.setColumns(8);
		basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxLabel = new JLabel();
		ttlBoxLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_BOX"));
		basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxField = new JdbTextField();
		ttlBoxField.setDataSet(masterDS);
		ttlBoxField.setColumnName("TTL_BOX");
		ttlBoxField.setEditable(false);
		ttlBoxField.setColumns(8);
		basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvQtyLabel = new JLabel();
		ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_RCV_QTY"));
		basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvQtyField = new JdbTextField();
		ttlRcvQtyField.setDataSet(masterDS);
		ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
		ttlRcvQtyField.setEditable(false);
		basicInfoPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvValLabel = new JLabel();
		ttlRcvValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_RCV_VAL"));
		basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalRcvValField = ttlRcvValField = new JdbTextField();
		ttlRcvValField.setDataSet(masterDS);
		ttlRcvValField.setColumnName("TTL_RCV_VAL");
		ttlRcvValField.setEditable(false);
		basicInfoPanel.add(ttlRcvValField, new GridBagConstraints(5, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvBoxLabel = new JLabel();
		ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_RCV_BOX"));
		basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(7, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvBoxField = new JdbTextField();
		ttlRcvBoxField.setDataSet(masterDS);
		ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
		ttlRcvBoxField.setEditable(false);
		basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(8, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("ARN.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDS);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("ARN.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDS);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		detailFillerPanel = new JPanel();
		basicInfoPanel.add(detailFillerPanel, new GridBagConstraints(0, 8, 10, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		controlPanel = new JPanel();
		GridBagLayout layout4 = new GridBagLayout();
		layout4.rowHeights = new int[]{5, 0, 5};
		layout4.columnWidths = new int[]{5, 0, 0, 5};
		controlPanel.setLayout(layout4);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlPanel, null);
		bxiEnabledLabel = new JLabel();
		controlPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiEnabledLabel.setForeground(SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ARN.BXI_ENABLED"));
		bxiEnabledComboBox = new JdbComboBox();
		bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		controlPanel.add(bxiEnabledComboBox, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
		bxiEnabledComboBox.setDataSet(masterDS);
		bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
		bxiEnabledPanel = new JPanel();
		bxiEnabledPanel.setLayout(new BorderLayout());
		controlPanel.add(bxiEnabledPanel, new GridBagConstraints(3, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("ARN.REMARKS"), null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDS);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		detailFooterInputPanel = new JPanel();
		detailFooterInputPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterInputPanel, BorderLayout.NORTH);
		pssInfoPanel = new PssInfoPanel();
		detailFooterInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
		pssInfoPanel.setVisible(false);
		productInputPanel = new ProductInputPanel();
		detailFooterInputPanel.add(productInputPanel, BorderLayout.SOUTH);
		productInputPanel.setVisible(false);
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction sets the item's caption from the action's name. The menu shows the action
		// captions defined in the action classes.
		confirmMenuItem.setAction(confirmMenuAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoMenuAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkMenuAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckMenuAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendMenuAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeMenuAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishMenuAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		completeReceiveMenuItem = new JMenuItem();
		completeReceiveMenuItem.setAction(completeReceiveMenuAction);
		extOpMenu.add(completeReceiveMenuItem);
		restartReceiveMenuItem = new JMenuItem();
		restartReceiveMenuItem.setAction(restartReceiveMenuAction);
		extOpMenu.add(restartReceiveMenuItem);
		progressPanel = new JPanel();
		formFooterPanel.add(progressPanel, BorderLayout.WEST);
		progressDescLabel = new JdbLabel();
		progressPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDS);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		// The suspend and cancel labels start hidden through their hiddenLabel aliases, and
		// showRowStatus then shows them per row.
		hiddenLabel2 = suspendLabel = new JLabel();
		suspendLabel.setForeground(SystemColor.RED);
		progressPanel.add(suspendLabel);
		suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		hiddenLabel1 = cancelLabel = new JLabel();
		cancelLabel.setForeground(SystemColor.RED);
		progressPanel.add(cancelLabel);
		cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		oprPanel = new JPanel();
		GridBagLayout layout8 = new GridBagLayout();
		layout8.rowHeights = new int[]{5, 0, 5};
		layout8.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		oprPanel.setLayout(layout8);
		formFooterPanel.add(oprPanel, BorderLayout.EAST);
		oprLabel = new JLabel();
		oprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDS);
		oprNumLabel.setColumnName("OPR_NUM");
		oprPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		oprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDS);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		oprPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDS);
		chkrNumLabel.setColumnName("CHKR_NUM");
		oprPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		oprPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDS);
		chkrNameLabel.setColumnName("CHKR_NAME");
		detailSummaryFillerPanel = new JPanel();
		detailSummaryExtendedPanel.add(detailSummaryFillerPanel, new GridBagConstraints(8, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout layout9 = new GridBagLayout();
		layout9.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		footerExtendedPanel.setLayout(layout9);
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerTtlQtyValueLabel = new JdbLabel();
		footerTtlQtyValueLabel.setText("0");
		// The footer totals are bound to the master aggregate columns TTL_QTY_SUM and TTL_VAL_SUM.
		footerTtlQtyValueLabel.setDataSet(masterDataSet);
		footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTtlQtyValueLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		valTitleLabel = footerTtlValLabel = new JLabel();
		footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		valLabel = footerTtlValValueLabel = new JdbLabel();
		footerTtlValValueLabel.setText("0");
		footerTtlValValueLabel.setDataSet(masterDataSet);
		footerTtlValValueLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(footerTtlValValueLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private StorageDataSet progDataSet;

	private StorageDataSet booleanDataSet;

	private StorageDataSet businessTypeDataSet;

	private TdDataSet bxiDetailDataSet;

	private TdDataSet expandableDataSet;

	private StorageDataSet reasonDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet satDataSet;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private JdbLabel chkrNameLabel;

	private JdbLabel oprNumLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JPanel basicInfoPanel;

	private JPanel oprPanel;

	private JPanel progressPanel;

	private JdbLabel progressDescLabel;

	private JLabel cancelLabel;

	private JLabel suspendLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem completeReceiveMenuItem;

	private JMenuItem restartReceiveMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private boolean sdmrEnabled = false;

	private int defaultDaysInDocFilter = -1;

	private String privilegeField = "";

	private String priceSource = "";

	private boolean priceAbsentable = false;

	private String receivableWarehouseTypes;

	private boolean productInputFrozenAtWrong;

	private boolean bxiInputFrozenAtWrong;

	private boolean bindingF = false;

	private boolean bindingV = false;

	private boolean bxiUnitVisible = false;

	private boolean freeProductBxiEnabled = true;

	private boolean bulkProductBxiEnabled = true;

	private String bxiDisplayMode = "";

	private String stockLimit;

	private String bxiStockLimit;

	private StorageDataSet arnTypeDataSet;

	private StorageDataSet flagDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet arnRsnDataSet;

	@Override
	protected void linkDetailDataSets() {
		// The base class links its detail sets first. The box-input spread view is then appended
		// with its own new, batch, delete and clear actions and its row count label.
		super.linkDetailDataSets();

		detailDataSets.add(bxiDetailDataSet);
		detailNewActions.put(bxiDetailDataSet, newAction);
		detailBatchActions.put(bxiDetailDataSet, batchAction);
		detailDeleteActions.put(bxiDetailDataSet, deleteAction);
		detailClearActions.put(bxiDetailDataSet, clearAction);
		detailRowCountLabels.put(bxiDetailDataSet, detailRowCountLabel);
	}

	@Override
	protected Object prepareData() throws Exception {
		// Notes are keyed by owner unit and note number. Plain detail rows are keyed by product
		// code, box rows by class code, colour, edition and eigen string.
		entityClass = ArticleReturnNote.class;

		keyColumns = new String[]{"UNIT_ID", "ARN_NUM"};

		detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
		// These four key columns are the same ones the box input panel listener uses to find an
		// existing row.
		detailKeyColumns.put(bxiDetailDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

		// An unreadable or missing filter-days parameter leaves defaultDaysInDocFilter at -1.
		try {
			defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		// The privilege field parameter is upper-cased into both ĥ and privilegeField, so later
		// comparisons with "DEPARTMENT" and the other values ignore case in the stored setting.
		ĥ = privilegeField = SysParameterHelper.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();
		// The price source parameter is upper-cased into ĉ and priceSource, which calculatePrice
		// compares with "PP", "SP", "UC" and "TP".
		ĉ = priceSource = SysParameterHelper.getValue("GENERAL_AFFAIRS_PRICE_SOURCE").toUpperCase();

		// The slots are read by position in prepared: boolean codes, progress codes, note types,
		// colours, specs, spec values, spec captions, default spec number, reasons, editions and
		// SATs.
		Object[] os = new Object[11];
		os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		os[1] = SysCodeHelper.getRecordSet("ARN_PROG");
		os[2] = BusinessTypeHelper.getByUserDocType(null, "ARN");
		os[3] = ColorHelper.getRecordSet();
		os[4] = SpecHelper.getRecordSet();
		os[5] = SpecHelper.getSpecValues();
		os[6] = SpecHelper.getSpecCaptions();
		os[7] = SpecHelper.getDefaultSpecNumber();
		os[8] = SysCodeHelper.getRecordSet("ARN_RSN");
		os[9] = SysCodeHelper.getRecordSet("EDITION");
		os[10] = SatHelper.getRecordSet();

		sdmrEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("ARTICLE_RETURN_NOTE_SDMR_ENABLED"));

		negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[]{"ARN"}, null));
		// g and priceAbsentable hold the same value. calculatePrice reads g to decide whether a
		// failed price lookup gives zero prices or an error.
		g = priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("GENERAL_AFFAIRS_PRICE_ABSENTABLE"));

		stockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[]{"ARN"}, null);
		bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[]{"ARN"}, null);
		receivableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[]{"ARN"}, null);
		// Warehouse types are stored with "|" between them, so "A|B" becomes "A;B". An empty or
		// missing entry falls back to "WH".
		if ((receivableWarehouseTypes != null) && (receivableWarehouseTypes.length() > 0)) {
			receivableWarehouseTypes = receivableWarehouseTypes.replaceAll("\\|", ";");
		} else {
			receivableWarehouseTypes = "WH";
		}
		productInputFrozenAtWrong = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))).get(new String[]{"ARN"}, null));
		bxiInputFrozenAtWrong = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))).get(new String[]{"ARN"}, null));

		PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		bindingF = BoolStr.getBoolean(table.get(new String[]{"ARN", "F"}, null));
		bindingV = BoolStr.getBoolean(table.get(new String[]{"ARN", "V"}, null));

		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[]{"ARN"}, null));
		freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[]{"ARN"}, null));
		bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[]{"ARN"}, null));
		// A missing display mode becomes the empty string, so the equalsIgnoreCase tests in
		// prepared need no null check.
		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[]{"ARN"}, null);
		if (bxiDisplayMode == null) {
			bxiDisplayMode = "";
		}

		// Whether the note number can be typed depends on the ARN entry of the document-number
		// parameter.
		masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[]{"ARN"}, null)));

		// The formula for the extended class columns is read once here and reused by every
		// validator.
		productClassFormula = DocProductClassColumnsExtender.getFormula("ARN");

		return os;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void prepared(Object o) {
		Object[] os = (Object[]) o;

		// Loading through the aliases created in jbInit fills flagDataSet, progressDataSet,
		// arnTypeDataSet and arnRsnDataSet, which the pick lists use.
		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) os[0]);
		DataSetHelper.loadFromRecordSet(progDataSet, (RecordSet) os[1]);
		DataSetHelper.loadFromRecordSet(businessTypeDataSet, (RecordSet) os[2]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) os[3]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) os[4]);
		DataSetHelper.loadFromRecordSet(reasonDataSet, (RecordSet) os[8]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) os[9]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) os[10]);

		// Both grids group their spec headers by SPEC_GRP_ID, using the spec helper's header
		// settings.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		secondaryTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		secondaryTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		secondaryTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		secondaryTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// The listed columns travel with the class code key in the spread view. extend can add the
		// extended class columns to the list.
		StringBuffer buffer = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
		DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, buffer, null);

		// The bulk spec columns and the bulk option of the input panel are shown only when bulk
		// box input is enabled.
		if (bulkProductBxiEnabled) {
			bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}
		// SAT_NAME is shown only for display modes "N" and "B".
		boolean bool = (bxiDisplayMode.equalsIgnoreCase("N")) || (bxiDisplayMode.equalsIgnoreCase("B"));
		if (bool) {
			bxiDataSet.getColumn("SAT_NAME").setVisible(1);
		}

		// bool2 is true unless free box input is off and the display mode is "N". It controls the
		// box detail panel and the "#" flag on the box QTY value column.
		boolean bool2 = (freeProductBxiEnabled) || (!bxiDisplayMode.equalsIgnoreCase("N"));
		//构建expandableDataSet
		expandableDataSet.setKeyColumns(new String[]{
			"PROD_CLS_CODE:*=" + buffer.toString(),
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
			"EDITION:#*=EDITION_DESC",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
			"*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
		// Detail QTY and VAL are the editable values of the spread view, while the received
		// quantity and value are shown but not editable.
		expandableDataSet.setValueColumns(new String[]{"QTY=#S", "VAL=S", "RCV_QTY=#S", "RCV_VAL=S"});
		expandableDataSet.setEnabledValueColumns(new String[]{"QTY", "VAL"});
		expandableDataSet.setExpandedKeyValues((ArrayList) os[5]);
		expandableDataSet.setExpandedKeyCaptions((HashMap) os[6]);
		expandableDataSet.setExpandedKeyName("SPEC_NUM");
		expandableDataSet.setDefaultExpandedKeyValue((Variant) os[7]);

		bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
		//bxiDetailDataSet
		StringBuffer buffer1 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(productClassFormula, bxiDataSet, buffer1, null);

		productBxiInputPanel.setBxiDetailVisible(bool2);
		// Box rows in the spread view are keyed down to the eigen string. The SAT, unit quantity
		// and bulk spec columns are carried with that key.
		bxiDetailDataSet.setKeyColumns(new String[]{
			"PROD_CLS_CODE:*=" + buffer1.toString(),
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
			"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
			"*=BOX;BOX_QTY;BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"});
		bxiDetailDataSet.setValueColumns(new String[]{"QTY=" + (bool2 ? "#" : "") + "S"});
		bxiDetailDataSet.setEnabledValueColumns(new String[]{"QTY"});
		bxiDetailDataSet.setExpandedKeyValues((ArrayList) os[5]);
		bxiDetailDataSet.setExpandedKeyCaptions((HashMap) os[6]);
		bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDetailDataSet.setDefaultExpandedKeyValue((Variant) os[7]);
		// Chain the existing calc listener and add the box quantity/value columns
		final CalcFieldsListener previous;
		try {
			// An existing calc listener is taken off and wrapped, so it still runs before the box
			// columns are worked out.
			previous = bxiDetailDataSet.getCalcFieldsListener();
			if (previous != null) {
				bxiDetailDataSet.removeCalcFieldsListener(previous);
			}
			bxiDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				// QTY$SUM is read from calculatedRow, so the box quantities depend on the earlier
				// listener having filled it first.
				public void calcFields(ReadRow readRow, DataRow calculatedRow, boolean state) {
					if (previous != null) {
						previous.calcFields(readRow, calculatedRow, state);
					}

					if (readRow.isNull("BOX")) {
						calculatedRow.setAssignedNull("BOX_QTY");
						calculatedRow.setAssignedNull("BOX_VAL");
					} else {
						// For example, 3 boxes of 12 at a final price of 5 give BOX_QTY 36 and
						// BOX_VAL 180. A null box count leaves both null.
						calculatedRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal("BOX").multiply(calculatedRow.getBigDecimal("QTY$SUM")));
						calculatedRow.setBigDecimal("BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calculatedRow.getBigDecimal("BOX_QTY")));
					}

					// Received box values use RCV_BOX in the same way.
					if (readRow.isNull("RCV_BOX")) {
						calculatedRow.setAssignedNull("RCV_BOX_QTY");
						calculatedRow.setAssignedNull("RCV_BOX_VAL");
					} else {
						calculatedRow.setBigDecimal("RCV_BOX_QTY", readRow.getBigDecimal("RCV_BOX").multiply(calculatedRow.getBigDecimal("QTY$SUM")));
						calculatedRow.setBigDecimal("RCV_BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calculatedRow.getBigDecimal("RCV_BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}
		// The box summary labels now show the aggregate columns defined in jbInit.
		boxSumLabel.setColumnName("BOX_SUM");
		boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");

		bxiDataSet.getColumn("QTY").setReadOnly(false);
		hiddenLabel2.setVisible(false);
		hiddenLabel1.setVisible(false);

		// When stock-cost viewing is controlled and the user lacks DOC_STOCK_COST_VIEW, every
		// price and value column, label and total field is hidden or unbound.
		boolean bool1 = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder holder = new VariantHolder();
		if ((bool1) && (!SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, holder))) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("RCV_VAL").setVisible(0);
			unitPriceTitleLabel.setVisible(false);
			unitPriceLabel.setVisible(false);

			bxiDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiDetailDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiDetailDataSet.getColumn("FNL_PRICE").setVisible(0);

			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			valTitleLabel.setVisible(false);
			valLabel.setVisible(false);
			totalValField.setColumnName(null);
			totalRcvValField.setColumnName(null);
		}

		// Default visibility is applied with doClick, so the same listeners run as for a user's
		// click.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			productInputCheckBox.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			productBxiInputCheckBox.doClick();
		}

		// The list filter receives the view privilege for department or warehouse, depending on
		// the privilege field. A null value leaves that scope unfiltered.
		dataSetFilterPanel.getVariables().
				put("PRIV_DEPT", (privilegeField.equals("DEPARTMENT")) || (privilegeField.equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_RETURN_NOTE_VIEW" : null);
		dataSetFilterPanel.getVariables().
				put("PRIV_RCV_WAREH", (privilegeField.equals("WAREHOUSE")) || (privilegeField.equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_RETURN_NOTE_VIEW" : null);

		// Stock limits and the freeze-on-wrong-formula flags come from the ARN entries of their
		// parameters.
		productInputPanel.setStockLimit(stockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);

		productInputPanel.setFreezeAtWrong(productInputFrozenAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiInputFrozenAtWrong);

		if (!bxiUnitVisible) {
			bxiDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
	}

	@Override
	protected void prepareConditions() {
		// The department, warehouse, operator and checker conditions get picker dialogs instead of
		// free text.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[]{"DEPT_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"},
				new ConditionValuePickable() {

			public boolean pick(ConditionItem condition, VariantHolder<Object> value) {
				RecordSet recordSet = null;
				Object object = null;

				// Units are picked with multi-select. Only the department picker is filtered by
				// the view privilege.
				if ((condition.name.equals("DEPT_NUM")) || (condition.name.equals("RCV_WAREH_NUM"))) {
					recordSet = SysOwnerUnitSelectDialog.select(ArticleReturnNoteFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), condition.name.equals("DEPT_NUM") ? "DP" : "WH", null, true, true,
							condition.name.equals("DEPT_NUM") ? "ARTICLE_RETURN_NOTE_VIEW" : null);
					if (recordSet != null) {
						// Several picks give a String array of unit numbers, and one pick gives a
						// single String.
						if (recordSet.recordCount() > 1) {
							object = new String[recordSet.recordCount()];

							for (int loop = 0; loop < recordSet.recordCount(); ++loop) {
								((String[]) object)[loop] = recordSet.getRecord(loop).getField("UNIT_NUM").getString();
							}
						} else {
							object = recordSet.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				} else if ((condition.name.equals("OPR_NUM")) || (condition.name.equals("CHKR_NUM"))) {
					recordSet = SysOwnerPersonnelSelectDialog.select(ArticleReturnNoteFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);
					if (recordSet != null) {
						if (recordSet.recordCount() > 1) {
							object = new String[recordSet.recordCount()];

							for (int loop = 0; loop < recordSet.recordCount(); ++loop) {
								((String[]) object)[loop] = recordSet.getRecord(loop).getField("PRSNL_NUM").getString();
							}
						} else {
							object = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
						}
					}
				}

				// When nothing is picked, value is left untouched and false tells the caller no
				// value was chosen.
				if (object != null) {
					value.value = object;
				}

				return object != null;
			}
		});
	}

	public ArticleReturnNoteFrame() {
		setBounds(0, 0, 730, 660);

		// initialize and layout components
		try {
			// A failure inside jbInit is printed and construction goes on, so the frame may open
			// with some components missing.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		masterDataSet.addEditListener(new MasterDataSetEditListener());

		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
		// Handles products entered in the product input panel. Each record either updates a row
		// with the same PROD_CODE or adds a new row.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {
				// Nothing is entered while the detail grid is read-only, for example in box-input
				// mode.
				if (!detailTable.isEditable())
					return;
				detailDataSet.post();
				DataRow findKey = new DataRow(detailDataSet, "PROD_CODE");
				boolean encumbrance = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); ++i) {
					// Holds the incoming record in a field so that calculatePrice(detailDataSet) can read it
					// while pricing a new row; it is reset to null after a merge, then set again
					// before each insert.
					productRecord = recordSet.getRecord(i);
					String prodCode = productRecord.getField("PROD_CODE").getString();
					BigDecimal quantity = productRecord.getField("QTY").getNumber();
					boolean found = false;
					findKey.setString("PROD_CODE", prodCode);
					// 32: locate the first matching row
					if (detailDataSet.locate(findKey, Locate.FIRST)) {
						// A product already present is an error unless the panel accumulates or
						// overwrites. For example, an existing QTY of 2 and an incoming 3 give 5
						// when accumulating, and 3 when overwriting.
						if (!encumbrance && !overwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault()
									.getCaption("PRODUCT.PROD_CODE"), prodCode));
						found = true;
						detailDataSet.editRow();
						detailDataSet.setBigDecimal("QTY", encumbrance ? detailDataSet
								.getBigDecimal("QTY").add(quantity) : quantity);
						detailDataSet.post();
						productRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}

					if (!found) {
						BigDecimal[] prices = null;
						// In the spread view, a new row of the same class as the current spread
						// row copies that row's three prices instead of looking them up.
						if (detailTable.getDataSet() == detailTdDataSet
								&& detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(
										productRecord.getField("PROD_CLS_ID").getNumber())) {
							prices = new BigDecimal[] {
									detailTdDataSet.getBigDecimal("UNIT_PRICE"),
									detailTdDataSet.getBigDecimal("DISC_RATE"),
									detailTdDataSet.getBigDecimal("FNL_PRICE") };
						}
						detailDataSet.insertRow(false);
						// productRecord is set again after insertRow so the PROD_CODE write finds
						// it pending. The validator then fills the row without a lookup.
						productRecord = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);
						if (prices != null) {
							detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
							detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
							detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
						} else if (detailTable.getDataSet() == detailTdDataSet) {
							try {
								// The PROD_CODE validator has already cleared productRecord, so it
								// is set once more for calculatePrice, whose "TP" source reads it.
								productRecord = recordSet.getRecord(i);
								calculatePrice(detailDataSet);
							} catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}
						// The quantity is written after pricing, so VAL is worked out from the
						// final price.
						detailDataSet.setBigDecimal("QTY", quantity);
						detailDataSet.post();
					}
				}
			}
		};

		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null, null, null, null);
		productBxiInputPanel.listener = new ProductBxiInputListener() {

			// Handles boxes entered in the box input panel, matching existing rows on the four box
			// key columns.
			public void input(RecordSet recordSet) {
				if (!bxiTable.isEditable()) {
					return;
				}
				bxiTdDataSet.post();
				DataRow findKey = new DataRow(bxiTdDataSet, new String[] { "PROD_CLS_CODE",
						"COLOR_CODE", "EDITION", "EGN_STR" });
				boolean encumbrance = productBxiInputPanel.isAccumulative();
				boolean overwrite = productBxiInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); ++i) {

					productClassRecord = recordSet.getRecord(i);
					String prodCode = productClassRecord.getField("PROD_CLS_CODE").getString();
					String colorCode = productClassRecord.getField("COLOR_CODE").getString();
					String edition = productClassRecord.getField("EDITION").getString();
					String egnStr = productClassRecord.getField("EGN_STR").getString();
					String satNum = productClassRecord.getField("SAT_NUM").getString();
					String blkSpecNum = productClassRecord.getField("BLK_SPEC_NUM").getString();
					BigDecimal quantity = productClassRecord.getField("BOX").getNumber();
					boolean found = false;
					findKey.setString("PROD_CLS_CODE", prodCode);
					findKey.setString("COLOR_CODE", colorCode);
					findKey.setString("EDITION", edition);
					findKey.setString("EGN_STR", egnStr);
					// 32: locate the first matching row
					if (bxiTdDataSet.locate(findKey, Locate.FIRST)) {
						// An existing box row is an error unless the panel accumulates or
						// overwrites. Accumulating adds the incoming BOX to the stored count, and
						// overwriting replaces it.
						if (!encumbrance && !overwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault()
									.getCaption("BXI"), prodCode + colorCode + edition + egnStr));
						found = true;
						bxiTdDataSet.editRow();
						bxiTdDataSet.setBigDecimal("BOX", encumbrance ? bxiTdDataSet.getBigDecimal("BOX").add(quantity)
								: quantity);
						bxiTdDataSet.post();
						bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
					}

					if (!found) {
						bxiTdDataSet.insertRow(false);
						// The pick is made pending again after the insert, so the class-code write
						// uses it instead of a lookup.
						productClassRecord = recordSet.getRecord(i);
						bxiTdDataSet.setString("PROD_CLS_CODE", prodCode);
						bxiTdDataSet.setString("COLOR_CODE", colorCode);
						bxiTdDataSet.setString("EDITION", edition);
						bxiTdDataSet.setString("EGN_STR", egnStr);
						// As in the batch action, a SAT number takes precedence over a bulk spec
						// number, and other rows get their quantities straight from the eigen
						// string.
						if(satNum.length()>0)
							bxiTdDataSet.setString("SAT_NUM", satNum);
						else if(blkSpecNum.length()>0)
							bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						else
							SpecHelper.fillInEigenString(egnStr, bxiTdDataSet,"QTY", true);
						bxiTdDataSet.setBigDecimal("BOX", quantity);
						bxiTdDataSet.post();
					}
				}
			}
		};
	}

	private void refreshPanelUnits() {
		// The unit scope is built only once, when empty, from the owner's company and its
		// warehouses. Both input panels then share that same scope.
		if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			/* 默认增加用户所在公司和所有权限内库房。 */
			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
			pssInfoPanel.refreshUnitScope();
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();
		}
		// When a note is shown and has a receiving warehouse, the info panel and both input panels
		// point at that warehouse.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("RCV_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
		}
	}

	private void sendInfoPanelEvent() {
		if (detailAssisInfoCheck.isSelected()) {
			HashMap keys = new HashMap();
			// The info panel gets class, colour and edition from the spread row in spread mode, or
			// PROD_ID from the plain detail row otherwise. Nothing is sent while the info checkbox
			// is off.
			if (spreadCheck.isSelected()) {
				keys.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
				keys.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
				keys.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				keys.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(keys);
		}
	}

}
