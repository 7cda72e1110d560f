package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.stocktake.intf.PendingStockAdjustmentNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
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
import javax.swing.table.TableColumn;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Color;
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
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TooManyListenersException;
import javax.swing.SwingUtilities;

/**
 * Builds on MasterDetailFrame, overriding its hooks (prepareData, prepared, checkPrivileges,
 * linkDetailDataSets, validateMaster, validateDetail, beforeSave, showRowStatus, showDetailStatus,
 * initializeFilter, detailBatch, report hooks) and using its masterDataSet, detailDataSet,
 * detailTable, list table and per-data-set action maps; many fields below are second names for the
 * same object, assigned together in jbInit, so changing one name's target changes all of them.
 */
public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
	/**
	 * Bundle named after this class's package plus ".Res"; it supplies only the data-collector
	 * import messages (the loading text and the missing LOC_NUM error), while every other caption
	 * and sentence comes from DataModel.
	 */
	static final private ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PendingStockAdjustmentNoteFrame.class.getPackage()
					.getName()
					+ ".Res");

	private JdbTextField headerTextField;

	private JdbTextField referenceTextField;

	private JLabel headerLabel;

	private JLabel statusLabel;

	private JPanel boxPanel;

	private JPanel bxiPanel;

	private JMenuItem boxMenuItem;

	private JMenuItem bxiMenuItem;

	private JdbLabel acckNameLabel;

	/**
	 * Same TdDataSet object as expandedDetailDataSet and assortedDataSet, since jbInit assigns all
	 * three at once; it stays bound to bxiDataSet and carries the assorted tab's per-spec QTY
	 * columns together with its column-change, load-row, store and key-validation listeners.
	 */
	private TdDataSet bxiTdDataSet;

	private JPanel footerFillerPanel;

	private JdbLabel footerTtlQtyValueLabel;

	private JLabel footerTtlQtyLabel;

	/**
	 * Same TdDataSet as spreadDataSet and spreadDetailDataSet; it is bound to detailDataSet and
	 * shown in detailTable only while the spread check box is ticked, and unbound again when it is
	 * cleared.
	 */
	private TdDataSet detailTdDataSet;

	/**
	 * Same StorageDataSet as bxiDataSet2; holds the assorted lines that the assorted tab edits
	 * through bxiTdDataSet and that box fill-in writes into.
	 */
	private StorageDataSet bxiDataSet;

	/**
	 * Contents of the box last resolved by the BOX_CODE listener; validateDetail passes it to
	 * BoxHelper.fillInDetail when a new box line is posted, so it must still belong to that line's
	 * box at that moment.
	 */
	private RecordSet boxRecordSet = null;

	/**
	 * Header record of the box last resolved by the BOX_CODE listener; it is kept only when that
	 * box is BXI_ENABLED, because validateDetail hands it to fillInBxi only in that case.
	 */
	private Record boxRecord = null;

	/**
	 * True only while validateDetail writes a box's contents into the assorted and product sets;
	 * the product, class, location and assorted listeners return early then, so those writes are
	 * stored without remote lookups and without re-deriving columns.
	 */
	private boolean suppressValidation = false;

	private TdDataSet spreadDataSet;

	private JPanel detailCountPanel;

	private JdbLabel detailLabel;

	private JLabel detailCountLabel;

	private RecordSet detailRecordSet = null;

	private Record warehRecord = null;

	private boolean detailLoaded = false;


	/**
	 * Unit record chosen in the BXI unit picker, consumed and nulled by the BXI_UNIT_CODE change
	 * listener so the code the picker returns is not looked up a second time.
	 */
	private Record selectedRecord = null;

	/**
	 * Record from a color picker or from the COLOR_ID lookup; while it is set the PROD_CLS_CODE
	 * listener stands aside, and the COLOR_ID listener nulls it in a finally block.
	 */
	private Record originalRecord = null;

	/**
	 * Checks and rounds each QTY entered on a product line; assorted lines use
	 * BxiDataSetQtyColumnChangeListener instead, which rounds but does not check the sign.
	 */
	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Null passes unchanged. A negative value is refused unless
			// DOC_NEGATIVE_QUANTITY_ALLOWED is on for SPA; any other value is rounded half-up to
			// the row's QTY_DIGIT, so with QTY_DIGIT 2 an entry of 3.145 becomes 3.15 and, with
			// negatives allowed, -1.005 becomes -1.01. QTY_DIGIT is filled by the product or class
			// lookup, so the row needs its product before a quantity is entered.
			if (!newValue.isNull()) {
				if (!allowNegativeBox
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("SPA_DTL.QTY"),
							0));
				}

				// Round
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	/**
	 * Product picker behind the PROD_CODE cell: the first chosen record is parked in productRecord
	 * so the change listener that follows copies its fields without a second remote lookup; the
	 * method returns null when nothing was picked.
	 */
	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedProducts = ProductSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, null, false, false);

			if (selectedProducts != null) {
				productRecord = selectedProducts.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(productRecord.getField("PROD_CODE")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Resolves a typed or picked product code into the row's product columns. An empty code clears
	 * everything derived from the product; otherwise the product comes from productRecord when a
	 * picker, batch insert, input panel or key validator parked one, or else from
	 * ProductHelper.getByNumber, whose failure text becomes the validation error that refuses the
	 * value.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String newProdCode = newValue.getString();

			// Clearing also wipes the class-formula columns that DocProductClassColumnsExtender
			// added, so a row without a product keeps no stale class data; LOC_NUM, QTY and
			// REMARKS are left as they are.
			if (newProdCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// Box fill-in sets PROD_CODE with suppression on; in that case none of the derived
				// columns are touched here and the code is stored as given.
				if (!suppressValidation) {
					// No parked record means the user typed the code, so it is looked up; the
					// lookup is given this frame as owner, so it may show a dialog over it.
					if (productRecord == null) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();

						VariantHolder errorDescription = new VariantHolder();
						if (!ProductHelper.getByNumber(newProdCode, true,
								PendingStockAdjustmentNoteFrame.this, result,
								errorDescription)) {
							throw new Exception((String) errorDescription.value);
						}

						productRecord = ((RecordSet) result.value)
								.getRecord(0);
						// The stored value is replaced by the product's own PROD_CODE, so a code
						// the lookup matched in another form is saved in its canonical spelling.
						newValue.setString(productRecord.getField("PROD_CODE")
								.getString());
					}

					// The PROD_CLS_CODE and COLOR_ID listeners test productRecord and skip their
					// own lookups while it is set, so setting those columns here does not trigger
					// a second resolution.
					try {
						dataSet
								.setBigDecimal("PROD_ID", productRecord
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
								.fillInExtendedColumnValues(docProductFormula,
										(StorageDataSet) dataSet, productRecord);
						dataSet.setBigDecimal("COLOR_ID", productRecord
								.getField("COLOR_ID").getNumber());
						dataSet.setBigDecimal("SPEC_ID", productRecord
								.getField("SPEC_ID").getNumber());
						dataSet.setString("EDITION", productRecord.getField(
								"EDITION").getString());
					} finally {
						// Nulled even when a copy throws, so the next edit of any product column
						// cannot pick up this record by mistake.
						productRecord = null;
					}
				}
			}
		}
	}

	/**
	 * In the plain (unspread) view, moving between product lines sends the current PROD_ID to the
	 * stock info panel; the spread view uses DetailTdDataSetNavigationListener on the TdDataSet
	 * instead.
	 */
	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent evt) {
			if (!spreadCheckBox.isSelected()) {
				sendSelectionEvent();
			}
		}
	}

	/**
	 * Product-class picker: the first chosen class is parked in batchRecord for the PROD_CLS_CODE
	 * change listener; returns null when nothing was picked.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedProductClasses = ProductClassSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, null, false, false);

			if (selectedProductClasses != null) {
				batchRecord = selectedProductClasses.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(batchRecord.getField("PROD_CLS_CODE")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Resolves a product class code into class columns, for product lines directly and for
	 * assorted lines through delegation. It stays out of the way while a product or color record
	 * is being applied, since those listeners write PROD_CLS_CODE themselves, and while box
	 * contents are written.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if (productRecord == null && originalRecord == null
					&& !suppressValidation) {
				String newProdClsCode = newValue.getString();

				// An empty code clears the class-derived columns, color and edition; PROD_ID,
				// PROD_CODE and SPEC_ID are left as they are.
				if (newProdClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
							docProductFormula, (StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					if (batchRecord == null) {
						VariantHolder result = new VariantHolder();
						// ProductClassHelper.get fills the first slot of this two-element array;
						// the record read from slot 0 below is the class.
						result.value = new TransientRecordSet[] {
								new TransientRecordSet(), null };

						VariantHolder errorDescription = new VariantHolder();
						if (!ProductClassHelper.get(newProdClsCode, true,
								PendingStockAdjustmentNoteFrame.this, result,
								errorDescription)) {
							throw new Exception((String) errorDescription.value);
						}

						batchRecord = ((RecordSet[]) result.value)[0]
								.getRecord(0);
						newValue.setString(batchRecord.getField(
								"PROD_CLS_CODE").getString());
					}

					try {
						dataSet
								.setBigDecimal("PROD_CLS_ID", batchRecord
										.getField("PROD_CLS_ID").getNumber());
						dataSet
								.setString("PROD_NAME", batchRecord.getField(
										"PROD_NAME").getString());
						dataSet
								.setString("SPEC_GRP_ID", batchRecord.getField(
										"SPEC_GRP_ID").getString());
						dataSet
								.setBigDecimal("QTY_DIGIT", batchRecord
										.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(docProductFormula,
										(StorageDataSet) dataSet, batchRecord);

						// Color and edition are copied only when the class is not MULTI_COLOR (or
						// MULTI_EDITION) and names a value; e.g. a single-color class with
						// COLOR_ID 3 sets color 3, while a multi-color class leaves the row's
						// current color alone.
						BigDecimal colorId = !BoolStr
								.getBoolean(batchRecord.getField("MULTI_COLOR")
										.getString())
								&& !batchRecord.getField("COLOR_ID").isNull() ? batchRecord
								.getField("COLOR_ID").getNumber()
								: null;
						String edition = !BoolStr
								.getBoolean(batchRecord
										.getField("MULTI_EDITION").getString())
								&& !batchRecord.getField("EDITION").isNull() ? batchRecord
								.getField("EDITION").getString()
								: null;

						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						// Nulled in finally so a failed copy does not leave a class record for the
						// next edit to reuse.
						batchRecord = null;
					}
				}
			}
		}
	}

	/**
	 * Location picker limited to the master's warehouse; the chosen record is parked in
	 * locationRecord, which the LOC_NUM listener reuses only when its LOC_NUM equals the returned
	 * value.
	 */
	private class DetailDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedLocations = LocationSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, masterDataSet
							.getBigDecimal("WAREH_ID"), null, false, false);

			if (selectedLocations != null) {
				locationRecord = selectedLocations.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(locationRecord.getField("LOC_NUM")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Imports scanned lines from a data collector into the product lines. A background thread
	 * uploads and parses the collector file, then for each scanned record switches to the event
	 * thread to merge it into detailDataSet; an error pauses the thread until the processing
	 * dialog reports the user's choice through a shared holder.
	 */
	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			// The icon is loaded only outside design time, so a GUI builder can create the action
			// without the image resource on its class path.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		public void actionPerformed(ActionEvent evt) {
			// A pending edit is posted first so the merge below locates against committed rows and
			// the user's edit is not lost when rows are inserted.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			// Read once on the event thread; with locations adopted each scanned record must carry
			// LOC_NUM and lines are matched on PROD_CODE plus LOC_NUM, otherwise on PROD_CODE
			// alone.
			final boolean locAdopted = BoolStr.getBoolean(masterDataSet
					.getString("LOC_ADOPTED"));
			// Shared with the processing dialog, 0 meaning keep running. The worker treats any
			// non-zero value at the top of the loop as a stop, and after an error waits for it to
			// turn non-zero: 2 retries the record, 3 skips it, and anything else ends the import.
			final ObjectHolder stateHolder = new ObjectHolder();
			stateHolder.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			// The upload and parsing run off the event thread; every change to detailDataSet goes
			// through invokeAndWait so data-set and Swing calls happen on the event thread while
			// the worker waits for each record.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String errorMassage = null;

					try {
						// The device is the one configured for the DOC_DTL_LOC kind; uploadFile
						// returns the local path of the collected data.
						String sourceDataFilePath = DataCollectorFactory
								.getDevice(dataCollectorDevice).uploadFile();
						// The resource named by the parameter plus ".format" describes the
						// collector file's layout; FormattedData then reads the file into a
						// RecordSet with fields such as PROD_CODE, QTY and optionally LOC_NUM.
						// Both streams are closed right after use.
						InputStream formatFileStream = ResourceLocater
								.loadStream(dataCollectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								formatFileStream);
						formatFileStream.close();
						InputStream sourceDataFileStream = new FileInputStream(
								sourceDataFilePath);
						formattedData.load(sourceDataFileStream);
						sourceDataFileStream.close();
						final RecordSet records = formattedData.getData();
						// Refused before any line is written when locations are adopted but the
						// format has no LOC_NUM field.
						if (locAdopted
								&& records.getFormat().getField("LOC_NUM") == null) {
							throw new Exception(
									resourceBundle
											.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));
						}

						final VariantHolder errorDescription = new VariantHolder();
						final VariantHolder result1 = new VariantHolder();
						result1.value = new TransientRecordSet();
						// One remote Box stub and one set of result holders serve every record;
						// slot 1 of result2 receives a box's contents.
						final Box boxInterface = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);
						final VariantHolder result2 = new VariantHolder();
						result2.value = new TransientRecordSet[] { null,
								new TransientRecordSet(), null };

						// Search key reused for every locate; its columns match how product lines
						// are keyed on this note.
						final DataRow dataRow = locAdopted ? new DataRow(
								detailDataSet, new String[] { "PROD_CODE",
										"LOC_NUM" }) : new DataRow(
								detailDataSet, "PROD_CODE");
						int index = 0;
						// Counts the lines of the current scanned record already posted; it
						// survives a retry, so a box whose fourth of five lines failed resumes at
						// index 3 instead of adding the first three again.
						final int[] postedCount = new int[1];
						while (index < records.recordCount()) {
							// A cancel from the dialog between records ends the loop.
							if (((Integer) stateHolder.object).intValue() != 0) {
								break;
							}

							// Set to false by the event-thread task when the record fails.
							final ObjectHolder continueLoop = new ObjectHolder();
							continueLoop.object = true;
							final Record sourceRecord = records.getRecord(index);
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										RecordSet records;
										String prodNum = sourceRecord.getField(
												"PROD_CODE").getString();
										String locNum = null;
										if (locAdopted) {
											locNum = sourceRecord.getField(
													"LOC_NUM").getString();
										}

										BigDecimal qty = sourceRecord.getField(
												"QTY").getNumber();
										boolean boxMode = false;

										// A code is treated as a box only when it matches
										// BOX_CODE_MATCHING_RULE and the box exists; a pattern
										// match that is not a box falls through to the product
										// lookup, whose failure becomes the record's error.
										if (boxCodePattern.matcher(prodNum)
												.matches()
												&& boxInterface.get(prodNum,
														result2, errorDescription)) {
											records = ((RecordSet[]) result2.value)[1];
											boxMode = true;
										} else {
											if (!ProductHelper.getByNumber(
													prodNum, false, null, result1,
													errorDescription)) {
												throw new Exception(
														(String) errorDescription.value);
											}

											records = (RecordSet) result1.value;
										}

										// For a box each content line becomes or adds to a product
										// line; a plain product gives exactly one record.
										for (int i = postedCount[0]; i < records
												.recordCount(); i++) {
											Record aRecord = records
													.getRecord(i);
											String prodNum2 = aRecord.getField(
													"PROD_CODE").getString();

											dataRow
													.setString("PROD_CODE",
															prodNum2);
											if (locAdopted) {
												dataRow
														.setString("LOC_NUM",
																locNum);
											}
											// An existing line with the same key has its QTY
											// increased; otherwise a new line is inserted and the
											// listeners on PROD_CODE and LOC_NUM resolve its IDs.
											if (detailDataSet.locate(dataRow,
													Locate.FIRST)) {
												detailDataSet.editRow();
												// In box mode the content line's QTY is multiplied
												// by the scanned QTY, so 6 pieces per box scanned
												// twice adds 12; a plain product adds the scanned
												// QTY as it is.
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal(
																				"QTY")
																		.add(
																				boxMode ? aRecord
																						.getField(
																								"QTY")
																						.getNumber()
																						.multiply(
																								qty)
																						: qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", prodNum2);
												if (locAdopted) {
													detailDataSet.setString(
															"LOC_NUM", locNum);
												}
												detailDataSet
														.setBigDecimal(
																"QTY",
																boxMode ? aRecord
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				qty)
																		: qty);
											}

											// Each line is posted and counted on its own, so
											// validateDetail numbers it and a later failure keeps
											// what was already added.
											detailDataSet.post();
											postedCount[0]++;
										}
									} catch (Exception e) {
										// The half-made line is cancelled and the message handed
										// to the dialog, whose answer decides how the loop
										// continues.
										detailDataSet.cancel();

										dialog.request(e.getMessage());
										continueLoop.object = false;
									}
								}
							});
							// Success moves on to the next record and resets the line counter.
							if (((Boolean) continueLoop.object)
									.booleanValue()) {
								postedCount[0] = 0;
								++index;
								continue;
							}

							// Waits for the dialog's answer; an interrupt ends the wait and
							// whatever value is then present decides what happens.
							synchronized (stateHolder) {
								while (((Integer) stateHolder.object)
										.intValue() == 0) {
									try {
										stateHolder.wait();
									} catch (InterruptedException e) {
										break;
									}
								}
							}

							// Retry: the same record runs again starting at postedCount, e.g.
							// after the user has corrected the product or location.
							if (((Integer) stateHolder.object).intValue() == 2) {
								stateHolder.object = 0;
								continue;
							} else if (((Integer) stateHolder.object).intValue() == 3) {
								stateHolder.object = 0;
								postedCount[0] = 0;
								++index;
								continue;
							} else {
								// Any other answer marks the state 4 and ends the import.
								stateHolder.object = 4;
								break;
							}
						}
					} catch (Exception e) {
						// Interruption ends the import without a message; other failures,
						// including upload or parse errors, are reported after the dialog closes.
						if (!(e instanceof InterruptedException)) {
							errorMassage = ExceptionFormat.format(e);
						}
					}

					try {
						// Closes the dialog on the event thread and moves to the current row again
						// so bound controls show the imported values.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();

								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					// The error box is shown with invokeLater from the worker thread, after the
					// dialog has been closed.
					if (errorMassage != null) {
						final String finalErrorMessage = errorMassage;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										PendingStockAdjustmentNoteFrame.this,
										finalErrorMessage,
										PendingStockAdjustmentNoteFrame.this
												.getTitle(),
										JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});

			// The thread is not started here; it is handed to the dialog together with the shared
			// state holder and the loading message.
			dialog.start(PendingStockAdjustmentNoteFrame.this, stateHolder,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}

	/**
	 * Spec record picked for BLK_SPEC_NUM, consumed and nulled by the BLK_SPEC_NUM branch of
	 * BxiTdDataSetColumnChangeListener.
	 */
	private Record draftRecord = null;

	/**
	 * From DOC_NEGATIVE_QUANTITY_ALLOWED for SPA; when false, negative QTY on product lines and
	 * negative BOX on assorted lines are refused.
	 */
	private boolean allowNegativeBox = false;

	/**
	 * From PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA for SPA; handed to
	 * productInputPanel.setFreezeAtWrong in prepared.
	 */
	private boolean productInputFreezeAtWrong;

	/**
	 * From PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA for SPA; handed to
	 * productBxiInputPanel.setFreezeAtWrong in prepared.
	 */
	private boolean checked;

	/**
	 * From BOX_INPUT_LOCKED_AT_WRONG_FORMULA for SPA; handed to boxInputPanel.setFreezeAtWrong in
	 * prepared.
	 */
	private boolean boxInputFreezeAtWrong;

	private boolean boxUnitVisible;

	/**
	 * From DOC_BXI_UNIT_VISIBLE; when false prepared hides BXI_UNIT_CODE and BXI_UNIT_NAME on the
	 * assorted view.
	 */
	private boolean bxiUnitVisible = false;

	/**
	 * From DOC_BXI_UNIT_BINDING with keys SPA and F; when true validateDetail binds the owner into
	 * the eigen string of assorted lines that have a SAT_ID and no BXI unit.
	 */
	private boolean abolished = false;

	/**
	 * Same binding table with key V; when true the owner is bound into the eigen strings of lines
	 * with neither SAT_ID nor BXI unit.
	 */
	private boolean bindFreeOwner = false;

	/**
	 * From FREE_PRODUCT_BXI_ENABLED; when false every assorted line needs a SAT number, and
	 * together with display mode N the QTY value spec loses its # marker and the assorted input
	 * panel is told to hide its detail.
	 */
	private boolean autoCheck = true;

	/**
	 * From BULK_PRODUCT_BXI_ENABLED; when true prepared shows the BLK_SPEC columns and enables
	 * bulk items in the assorted input panel and batch picker.
	 */
	private boolean bulkBxiEnabled = true;

	/**
	 * PRODUCT_BXI_DISPLAY_MODE for SPA, compared case-insensitively with N and B in prepared;
	 * prepareData turns null into an empty string.
	 */
	private String lastKey="";

	/**
	 * PRODUCT_INPUT_STOCK_LIMIT for SPA, passed to the product input panel as its stock limit.
	 */
	private String ownerName;

	private String lastWarehNum = "";

	/**
	 * PRODUCT_BXI_INPUT_STOCK_LIMIT for SPA, the stock limit of the assorted input panel.
	 */
	private String productBxiStockLimit;

	private String pssScope;

	/**
	 * Warehouse seen on the last refreshWarehouseScope call; a change against it triggers a scope
	 * rebuild.
	 */
	private BigDecimal lastWarehId = Global.UNKNOWN_ID;

	/**
	 * PSS_WAREHOUSE_SCOPE for SPA, defaulting to C; refreshWarehouseScope reads W, D and C from
	 * it.
	 */
	private String filterText = "";

	/**
	 * Receives prepareData's array, whose slots are 0 BOOLEAN codes, 1 stock forms, 2 PAD_TYPE, 3
	 * SPA_PROG, 4 colors, 5 specs, 6 spec values, 7 spec captions, 8 default spec number, 9
	 * editions, 10 SAT records and 11 stock types without OH; it turns them into lookup sets and
	 * spread-view settings, then clicks the default check boxes.
	 */
	protected void prepared(Object preparedData) throws Exception {
		Object[] result = (Object[]) preparedData;
		// auxDataSet and booleanDataSet are one set, so the BOOLEAN codes feed the LOC_ADOPTED,
		// EFFECTIVE, SUSPENDED and CANCELLED pick lists.
		DataSetHelper.loadFromRecordSet(auxDataSet,(RecordSet) result[0]);
    
		// batchDataSet is the same set as stkTypeDataSet, so slot 11 (stock types without OH)
		// becomes the STK_TYPE pick list.
		DataSetHelper.loadFromRecordSet(batchDataSet,(RecordSet) result[11]);
		DataSetHelper.loadFromRecordSet(stkFormDataSet,(RecordSet) result[1]);
		DataSetHelper.loadFromRecordSet(padTypeDataSet,(RecordSet) result[2]);
		DataSetHelper.loadFromRecordSet(progressDataSet,(RecordSet) result[3]);
    
		DataSetHelper.loadFromRecordSet(colorDataSet,(RecordSet) result[4]);
		DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet) result[5]);

		DataSetHelper.loadFromRecordSet(satDataSet,(RecordSet)result[10]);
   
			// Columns that travel with PROD_CLS_CODE on the spread product view; the buffer goes
			// through the class-column extender first, so whatever it holds afterwards is what the
			// key spec below lists.
			StringBuffer defaultPdcSet =
		new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
		DocProductClassColumnsExtender.extend(docProductFormula, detailDataSet, defaultPdcSet, null);

		// Both tables group their multi-line spec headers by each row's SPEC_GRP_ID, using the
		// header mode, fixed line count and group map from SpecHelper.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Spread product view: each entry names a key column together with the columns that go
		// with it; SPEC_NUM is the expanded key, whose values (slot 6) and captions (slot 7)
		// become separate QTY columns, and slot 8 is its default expanded value.
		spreadDetailDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + (defaultPdcSet.toString()),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"LOC_NUM:#*=LOC_ID",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM"
		});
		// QTY is the only value column and the only one the user may edit in the spread view.
		spreadDetailDataSet.setValueColumns(new String[] {"QTY=#S"});
		spreadDetailDataSet.setEnabledValueColumns(new String[] {"QTY"});
		spreadDetailDataSet.setExpandedKeyValues( (ArrayList) result[6]);
		spreadDetailDataSet.setExpandedKeyCaptions( (HashMap) result[7]);
		spreadDetailDataSet.setExpandedKeyName("SPEC_NUM");
		spreadDetailDataSet.setDefaultExpandedKeyValue( (Variant) result[8]);

		bxiDataSet2.getColumn("QTY").setReadOnly(!autoCheck);

	// Key columns of the assorted view also carry the BXI unit columns, after going through the
	// class-column extender.
	StringBuffer defaultPbiSet =new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
	DocProductClassColumnsExtender.extend(docProductFormula, bxiDataSet2, defaultPbiSet, null);

	// Bulk items are shown and offered in the input panel only when BULK_PRODUCT_BXI_ENABLED is
	// on.
	if (bulkBxiEnabled) {
		bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
		bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
		productBxiInputPanel.setBulkBxiEnabled(true);
	}

	// Display modes N and B, in either case, show SAT_NAME.
	if (lastKey.equalsIgnoreCase("N") ||
					lastKey.equalsIgnoreCase("B")) {
			bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
	}

	// False only when free items are disabled and the display mode is N; e.g. autoCheck false with
	// mode "n" gives "QTY=S" below, while any other combination gives "QTY=#S".
	boolean bxiDetailVisible = autoCheck || !lastKey.equalsIgnoreCase("N");
		expandedDetailDataSet.setKeyColumns(new String[]{
				"PROD_CLS_CODE:*=" + (defaultPbiSet.toString()),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"LOC_NUM:#*=LOC_ID",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"
		});

		expandedDetailDataSet.setValueColumns(new String[] {"QTY=" + (bxiDetailVisible?"#":"") + "S"});
		expandedDetailDataSet.setEnabledValueColumns(new String[] {"QTY"});
		// Same expanded-key settings as the spread product view, so both views show one QTY column
		// per spec value.
		expandedDetailDataSet.setExpandedKeyValues( (ArrayList) result[6]);
		expandedDetailDataSet.setExpandedKeyCaptions( (HashMap) result[7]);
		expandedDetailDataSet.setExpandedKeyName("SPEC_NUM");
		expandedDetailDataSet.setDefaultExpandedKeyValue( (Variant) result[8]);

		try {
		// The data set takes a single calc-fields listener, so an existing one is removed and
		// called first from the replacement, which then sets BOX_QTY to BOX times QTY$SUM: 3 boxes
		// of 12 pieces give 36, and a null BOX gives a null BOX_QTY.
		final CalcFieldsListener previousListener = expandedDetailDataSet.getCalcFieldsListener();
		if (previousListener != null)
			expandedDetailDataSet.removeCalcFieldsListener(previousListener);
		expandedDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
			public void calcFields(ReadRow row, DataRow calcRow, boolean firstTime) {
				if (previousListener != null)
					previousListener.calcFields(row, calcRow, firstTime);
				if (row.isNull("BOX"))
					calcRow.setAssignedNull("BOX_QTY");
				else
					calcRow.setBigDecimal("BOX_QTY", row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
			}
		});
	} catch (Exception e) { }

	// Footer labels of the assorted tab show the BOX_SUM and BOX_QTY_SUM aggregates.
	boxSumLabel.setColumnName("BOX_SUM");
	boxNoteValueLabel.setColumnName("BOX_QTY_SUM");

	bxiDataSet2.getColumn("QTY").setReadOnly(false);

		DataSetHelper.loadFromRecordSet(editionDataSet,(RecordSet) result[9]);
		// The list filter checks warehouse privilege against the view privilege code.
		dataSetFilterPanel.getVariables().put("PRIV_WAREH", "PENDING_STOCK_ADJUSTMENT_NOTE_VIEW");

   
	// doClick runs the same listeners as a user click, so each default view or panel is set up
	// fully; boxCheckBox and boxAssisInputCheckBox are one check box, so each of the last two
	// clicks toggles the box input panel.
	if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
		spreadCheckBox.doClick();
	if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
		assisInputCheckBox.doClick();
	if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
		boxCheckBox.doClick();
	if (BoolStr.getBoolean(SysParameterHelper.getValue("BOX_INPUT_DEFAULT_VISIBLE")))
		boxAssisInputCheckBox.doClick();
	// Stock limits and freeze-on-wrong flags read in prepareData are handed to the input panels
	// here.
	productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

	productInputPanel.setStockLimit(ownerName);
	productBxiInputPanel.setStockLimit(productBxiStockLimit);
	productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
	productBxiInputPanel.setFreezeAtWrong(checked);
	boxInputPanel.setFreezeAtWrong(boxInputFreezeAtWrong);
		 // BXI unit columns are hidden when DOC_BXI_UNIT_VISIBLE is off for SPA.
		 if (!bxiUnitVisible) {
				 expandedDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
				 expandedDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		 }
  
	}

	/**
	 * Sets the base-class view, insert, modify and delete flags from the user's privileges without
	 * a warehouse scope; the owner holder is filled but not read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder owner = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"PENDING_STOCK_ADJUSTMENT_NOTE_VIEW", Global.UNKNOWN_ID, owner);
		canInsert = SysUserPaHelper.validate(null,
				"PENDING_STOCK_ADJUSTMENT_NOTE_ADD", Global.UNKNOWN_ID, owner);
		canModify = SysUserPaHelper.validate(null,
				"PENDING_STOCK_ADJUSTMENT_NOTE_MODIFY", Global.UNKNOWN_ID, owner);
		canDelete = SysUserPaHelper.validate(null,
				"PENDING_STOCK_ADJUSTMENT_NOTE_DELETE", Global.UNKNOWN_ID, owner);
	}

	/**
	 * A note can be deleted in progress PG or CN while neither suspended nor cancelled; e.g. a
	 * suspended CN note cannot.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if ( (progress.equals("PG") || progress.equals("CN")) && (!suspended) &&
				(!cancelled)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Editing is allowed only in progress PG, not suspended and not cancelled, so a CN note can be
	 * deleted but not changed.
	 */
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if (progress.equals("PG") && (!suspended) &&
				(!cancelled)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * After the base status, an empty list with no new row disables every workflow action and
	 * hides the suspend and cancel labels.
	 */
	protected void showStatus() {
		super.showStatus();
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			postAction.setEnabled(false);
			unpostAction.setEnabled(false);
			cancelLabel.setVisible(false);
			hintLabel.setVisible(false);
		}
	}

	private String lastOprNum = "";

	/**
	 * LOC_NUM table columns taken out of the three tables while the warehouse does not adopt
	 * locations, with their former positions, so showRowStatus can put them back in place.
	 */
	private TableColumn detailLocColumn = null;

	private int detailLocColumnIndex = -1;

	private TableColumn assortedLocColumn = null;

	private int assortedLocColumnIndex = -1;

	private TableColumn boxedLocColumn = null;

	private int boxedLocColumnIndex = -1;

	/**
	 * Owner unit read from the session environment when the frame is built; used for new notes,
	 * unit pickers and eigen-string binding.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private BxiNewAction bxiNewAction = new BxiNewAction();

	/**
	 * Adds an assorted line; a DataSetException goes to the registered global exception listeners
	 * with the table as the display component, or is rethrown when none are registered.
	 */
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException e) {
				if ((DataSetException.getExceptionListeners() != null))
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, e));
				else
					throw e;
			}
		}
	}

	/**
	 * Listens on the assorted TdDataSet, where the per-spec QTY$ columns exist, and keeps SAT_ID,
	 * SAT_NUM, the BLK_SPEC columns and EGN_STR consistent with the quantities. A row is either
	 * tied to a SAT, a bulk line (SAT_ID equal to UNKNOWN_ID plus a BLK_SPEC_ID), or has no SAT_ID
	 * at all.
	 */
	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (suppressValidation)
				return;
			// A new SAT number drops the old SAT and any bulk spec, then fills every spec QTY from
			// the SAT's eigen string and stores the SAT's ID and string; an empty number leaves
			// the row without a SAT.
			if (column.getColumnName().equals("SAT_NUM")) {
				dataSet.setAssignedNull("SAT_ID");
				if (value.getString().length() == 0)
					return;
				if (!dataSet.isNull("BLK_SPEC_ID"))
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				Record satRecord = SatHelper.getBySatNumber(dataSet
						.getString("SPEC_GRP_ID"), value.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", eigenString);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (value.isNull() || value.getString().length() <= 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(
							Global.UNKNOWN_ID) == 0)
						dataSet.setAssignedNull("SAT_ID");
				} else {
					// Without a picked spec the product is looked up by class code, color code,
					// "#" plus the spec number, and edition, and its SPEC_ID is used; lookup
					// failures become a DataSetException.
					if (draftRecord == null) {
						VariantHolder record = new VariantHolder();
						record.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
						try {
							if (!ProductHelper.getByNumber(new Object[] {
									dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"),
									"#" + value.getString(),
									dataSet.getString("EDITION") }, false,
									null, record, message))
								throw new Exception((String) message.value);
							draftRecord = ((RecordSet) record.value)
									.getRecord(0);
						} catch (Exception ex) {
							throw new DataSetException(ex.getMessage());
						}
					}
					BigDecimal specId = draftRecord.getField("SPEC_ID")
							.getNumber();
					draftRecord = null;
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// A bulk line gets a one-spec eigen string, spec 57 giving "57=1", which
					// SpecHelper spreads into the QTY columns; SAT_ID is set to UNKNOWN_ID as the
					// bulk marker and the BXI unit is cleared.
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, dataSet, "QTY",
							true);
					dataSet
							.setBigDecimal("SAT_ID",
									com.jalratro.workbench.types.Global.UNKNOWN_ID);
					dataSet.setString("EGN_STR", eigenString);
					dataSet.setBigDecimal("BLK_SPEC_ID", specId);
					dataSet.setAssignedNull("BXI_UNIT_CODE");
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				if (!dataSet.isNull("SAT_ID")) {
					if (!(value.isNull() == dataSet.isNull(column.getColumnName()) && (value
							.isNull() || value.getBigDecimal().compareTo(dataSet
							.getBigDecimal(column.getColumnName())) == 0))) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID"))
							dataSet.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				// Negative box counts are refused unless DOC_NEGATIVE_QUANTITY_ALLOWED is on for
				// SPA.
				if (!value.isNull() && !allowNegativeBox
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("SPA_BXI.BOX"), 0));
			}
		}
	}

	/**
	 * Prepares each assorted row as the TdDataSet loads it: fills COLOR_CODE (a failed lookup
	 * leaves it unset), spreads EGN_STR into the QTY columns, and rebuilds the bulk spec columns
	 * from the eigen string.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int row, ReadWriteRow readWriteRow) {
			try {
				readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						readWriteRow.getBigDecimal("COLOR_ID")).getField(
						"COLOR_CODE").getString());
			} catch (Exception e) {
			}
			String eigenString = readWriteRow.getString("EGN_STR");
			SpecHelper.fillInEigenString(eigenString, readWriteRow, "QTY", true);
			// SAT_ID equal to UNKNOWN_ID marks a bulk line; its spec ID is the text before the
			// first "=", so "57=1" gives BLK_SPEC_ID 57 and that spec's SPEC_NUM. Every other row
			// gets empty bulk columns.
			if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(
					Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal((eigenString.split("="))[0]);
				readWriteRow.setBigDecimal("BLK_SPEC_ID", specId);
				readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(
						specId).getField("SPEC_NUM").getString());
				readWriteRow.setAssignedNull("BXI_UNIT_CODE");
			} else {
				readWriteRow.setAssignedNull("BLK_SPEC_ID");
				readWriteRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// bxiDataSet2, the same set as bxiDataSet, is reset with its events off so listeners
			// and bound controls do not react; events come back in finally even if reset fails.
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			// After the TdDataSet stores its rows back, the underlying set is reset the same way,
			// events off and restored in finally.
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Assorted rows are keyed the same way as spread product rows, so the product view's key
		 * validator is reused: it fills PROD_CODE from class, color, spec number and edition.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow rowToValidate) {
			detailTdDataSet.getKeysValidateListener().validate(dataSet,
					rowToValidate);
		}
	}

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			// Clears all assorted lines in one call; unlike box lines they have no deleting
			// handler to run per row.
			bxiDataSet.deleteAllRows();
		}
	}

	/**
	 * Spec picker limited to the row's product class; the chosen spec is parked in draftRecord for
	 * the BLK_SPEC_NUM handling.
	 */
	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet specs = SpecInProductSelectDialog.select(PendingStockAdjustmentNoteFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (specs != null) {
				draftRecord = specs.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(specs.getRecord(0).getField("SPEC_NUM").getString());
				return variant;
			}
			return null;
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The assorted set reuses the product lines' color picker, so the choice lands in
			// originalRecord just as for product lines.
			return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
					customEdit(dataSet,
										 column);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				DataSetException, Exception {
			// Delegates to the product lines' COLOR_ID listener, which writes into the assorted
			// row passed in.
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
					dataSet,
					column, variant);
		}
	}

	private class BxiDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().
					customEdit(dataSet,
										 column);
		}
	}

	private class BxiDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception {
			// Location lookups for assorted lines reuse the product lines' LOC_NUM listener,
			// including its LOC_ADOPTED check.
			detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(
					dataSet,
					column, variant);
		}
	}

	private class BxiDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().
					customEdit(dataSet,
										 column);
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception {
			// Class codes on assorted lines are resolved by the product lines' PROD_CLS_CODE
			// listener, writing into the assorted row.
			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
					validate(dataSet,
									 column, variant);
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().
					customEdit(dataSet,
										 column);
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception {
			// PROD_CODE on assorted lines is resolved by the product listener, except while box
			// contents are being written.
			if (suppressValidation) {
				return;
			}

			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
					dataSet,
					column, variant);
		}
	}

	private BoxNewAction boxNewAction = new BoxNewAction();

	private class BoxNewAction extends AbstractAction {
		BoxNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		/**
		 * Adds a box line, routing a DataSetException like BxiNewAction does.
		 */
		public void actionPerformed(ActionEvent event) {
			try {
				boxDataSet.insertRow(false);
			} catch (DataSetException e) {
				if ((DataSetException.getExceptionListeners() != null))
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(boxDataSet, boxTable, e));
				else
					throw e;
			}
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent e) {
			// Shows or hides the assorted input panel; showing it refreshes the warehouse scope
			// first.
			bxiAssistPanel.setVisible(bxiAssisInputCheckBox.isSelected());
			if (bxiAssistPanel.isVisible()) {
				refreshWarehouseScope();
			}
		}
	}

	private class BxiBatchAction
			extends AbstractAction {
		BxiBatchAction() {
			super(
					DataModel.getDefault().getCaption("NEW_LINES"),
					null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
								 new ImageIcon(this.getClass().getClassLoader().
															 getResource(
																	 "com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
							 DataModel.getDefault().getCaption("NEW_LINES"));
		}

		/**
		 * Adds several assorted lines at once from the product-spec picker, whose filter tells it
		 * whether bulk items are enabled.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			HashMap<String, Object> filter = new HashMap<String, Object>();
			filter.put("BULK_BXI_ENABLED", bulkBxiEnabled);
			RecordSet selectedProductSpecs = ProductBxiSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, null, filter, true, false);

			if (selectedProductSpecs != null) {
				// An untouched new row (no class yet) is cancelled rather than posted, so it does
				// not fail the required-field checks; any other pending edit is posted first, then
				// the cursor moves to the last row.
				if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
					bxiDataSet.cancel();
				}
				else {
					bxiDataSet.post();
				}

				bxiDataSet.last();

				for (int i = 0; i < selectedProductSpecs.recordCount(); i++) {
					// The picked record is parked in batchRecord so setting PROD_CLS_CODE copies
					// the class without a remote lookup.
					batchRecord = selectedProductSpecs.getRecord(i);
					String productClassCode = batchRecord.getField("PROD_CLS_CODE").
							getString();
					BigDecimal colorId = batchRecord.getField("COLOR_ID").getNumber();
					String edition = batchRecord.getField("EDITION").getString();
					String eigenString = batchRecord.getField("EGN_STR").getString();
					String satNum = batchRecord.getField("SAT_NUM").getString();
					String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").getString();

					bxiDataSet.insertRow(false);

					batchRecord = selectedProductSpecs.getRecord(i);
					bxiDataSet.setString("PROD_CLS_CODE", productClassCode);
					bxiDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiDataSet.setString("EDITION", edition);
					bxiDataSet.setString("EGN_STR", eigenString);
					// A SAT number or bulk spec number is stored when the record has one;
					// otherwise its eigen string is spread into the QTY columns. Each new line
					// starts at one box and is posted right away.
					if (satNum.length() > 0) {
						bxiDataSet.setString("SAT_NUM", satNum);
					}
					else if (blkSpecNum.length() > 0) {
						bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					}
					else {
						SpecHelper.fillInEigenString(eigenString, bxiDataSet, "QTY", true);
					}
					bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiDataSet.post();
				}
			}
		}

	}

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private class BoxClearAction extends AbstractAction {
		BoxClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(PendingStockAdjustmentNoteFrame.class
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		/**
		 * Cancelling first drops an unposted new box line, whose contents were never added, before
		 * the loop deletes the remaining rows from the top until none are left.
		 */
		public void actionPerformed(ActionEvent event) {
			// Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
			boxDataSet.cancel();
			while (boxDataSet.getRowCount() > 0) {
				boxDataSet.first();
				boxDataSet.deleteRow();
			}
		}
	}

	/**
	 * Looks up a box code and copies the box's class, color, SAT and eigen string into the box
	 * line, keeping header and contents in boxRecord and boxRecordSet for validateDetail. An empty
	 * code clears the box columns; an unknown box raises RemoteException with the server text.
	 */
	private class BoxDataSetBoxCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception {
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("EGN_STR");
			}
			else {
				try {
					Box box = (new RMIProxy(Consumer.
																				getDefaultConsumer().
																				getSession())).newStub(Box.class);

					VariantHolder relatedRecordSets = new VariantHolder();
					relatedRecordSets.value = new RecordSet[] {
							new TransientRecordSet(), new TransientRecordSet(), null};
					VariantHolder errorMessage = new VariantHolder();

					if (box.get(variant.getString(), relatedRecordSets, errorMessage)) {
						boxRecord = ( (RecordSet[]) relatedRecordSets.value)[0].getRecord(0);
						boxRecordSet = ( (RecordSet[]) relatedRecordSets.value)[1];

						// An ASSORTED_BOXED note accepts only BXI_ENABLED boxes; any other box is
						// refused with its code in the message.
						if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED_BOXED) &&
								!BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").toString())) {
							throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
																											 DataModel.getDefault().getCaption("BOX"),
																											 variant.getString(),
																											 DataModel.getDefault().getCaption("ASSORTED_BOX")));
						}

						dataSet.setString("BXI_ENABLED",
															boxRecord.getField("BXI_ENABLED").getString());
						dataSet.setBigDecimal("PROD_CLS_ID",
																	boxRecord.getField("PROD_CLS_ID").getNumber());
						dataSet.setBigDecimal("COLOR_ID",
																	boxRecord.getField("COLOR_ID").getNumber());
						if (!boxRecord.getField("SAT_ID").isNull()) {
							dataSet.setBigDecimal("SAT_ID",
																		boxRecord.getField("SAT_ID").getNumber());
						}
						dataSet.setString("EGN_STR",
															boxRecord.getField("EGN_STR").getString());
					}
					else {
						throw new RemoteException( (String) errorMessage.value);
					}
				}

				finally {
					// boxRecord is kept only when the row's BXI_ENABLED reads true; otherwise it
					// is nulled here, also when the lookup threw.
					if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
						boxRecord = null;
					}
				}
			}
		}
	}

	/**
	 * A box line counts one box: any BOX other than 1 or -1 is set to 1 on the row, e.g. 5 becomes
	 * 1 while -1 stays.
	 */
	private class BoxDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception {
			BigDecimal box = variant.getBigDecimal();

			if (box.compareTo(BigDecimal.ONE) != 0 && box.compareTo(BigDecimal.ONE.negate()) != 0) {
				dataSet.setBigDecimal(column.getColumnName(), BigDecimal.ONE);
			}
		}
	}

	/**
	 * Takes a stored box line's contents back out of the assorted and product lines before the row
	 * is deleted.
	 */
	private class BoxDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataSet) throws Exception {
			// A new row was never posted, so validateDetail never added its contents and there is
			// nothing to take out.
			if (dataSet.isEditingNewRow()) {
				return;
			}
			// A stored row being edited (refused as another line's) first drops the edit, so the box
			// it was filled in with is taken out.
			if (dataSet.isEditing()) {
				dataSet.cancel();
			}

			// Lines without a box code or BOX value added nothing. The others call BoxHelper with
			// the box code, its location, and a flag true for BOX 1, the same value validateDetail
			// uses to take an old box out of a modified line, whereas adding a BOX 1 line passes
			// false.
			if (dataSet.getString("BOX_CODE").length() > 0) {
				BigDecimal box = dataSet.getBigDecimal("BOX");
				if (box == null) {
					return;
				}

				boolean single = false;
				if (box.compareTo(BigDecimal.ONE) == 0) {
					single = true;
				}

				String[] keyColumnNames = {
						"LOC_ID", "LOC_NUM"};
				Object[] keyColumnValues = {
						dataSet.getBigDecimal("LOC_ID"),
						dataSet.getString("LOC_NUM")};
				String[] detailExtraColumnNames = null;
				String[] bxiExtraColumnNames = null;

				// Assorted lines are matched on class, color, eigen string and location, and only
				// BXI-enabled boxes touch them.
				if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
					String[] bxiKeyColumnNames = new String[] {
							"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"};
					BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), single, bxiDataSet,
															"BOX", bxiKeyColumnNames, keyColumnNames,
															keyColumnValues, null,
															bxiExtraColumnNames);
				}

				String[] keyColumnNames1 = {
						"PROD_ID", "LOC_ID"};
				// Product lines are matched on PROD_ID and location.
				BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), single,
															 detailDataSet, "QTY", keyColumnNames1,
															 keyColumnNames,
															 keyColumnValues, null,
															 detailExtraColumnNames);
			}
		}
	}

	private class BoxDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception {
			detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(
					dataSet
					, column, variant);
		}
	}

	private class BoxDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().
					customEdit(dataSet,
										 column);
		}
	}

	private class BoxDeleteAction extends AbstractAction {
		BoxDeleteAction() {
			super(
					DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
						getClassLoader().
						getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION,
							 DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// With several rows selected their internal row IDs are collected first, because each
			// delete shifts later positions: deleting row 2 of a selection of rows 2 and 5 would
			// leave the old row 5 at position 4. Each delete runs BoxDataSetEditListener.
			if (boxTable.getSelectedRowCount() > 1) {
				/* multiple deletion of rows */
				int[] rows = boxTable.getSelectedRows();

				/* remember the internal position of each selected row */
				long[] selectedRows = new long[rows.length];
				for (int i = 0; i < rows.length; i++) {
					boxDataSet.goToRow(rows[i]);
					selectedRows[i] = boxDataSet.getInternalRow();
				}

				/* delete all remembered rows */
				for (long selectedRow : selectedRows) {
					boxDataSet.goToInternalRow(selectedRow);
					boxDataSet.deleteRow();
				}
			}
			else {
				boxDataSet.deleteRow();
			}
		}
	}

	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Workflow actions hold no logic of their own; each passes itself to runAction, which maps its
	 * class to a remote method name.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(confirmAction);
		}
	}

	/**
	 * Warehouse picker: units of type WH under the note's UNIT_ID, limited by the add privilege;
	 * the picked record is parked in currentRecord for the WAREH_NUM listener.
	 */
	private class DataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, dataSet
							.getBigDecimal("UNIT_ID"), "WH", null, false, true,
					"PENDING_STOCK_ADJUSTMENT_NOTE_ADD")) != null) {
				currentRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(recordSet.getRecord(0).getField("UNIT_NUM")
						.getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Shows the stock info panel; when it appears the warehouse scope is refreshed and the current
	 * line's selection sent.
	 */
	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				refreshWarehouseScope();
				sendSelectionEvent();
			}
		}
	}

	/**
	 * Shows the product input panel, refreshing the warehouse scope when it appears.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			assisInputPanel.setVisible(assisInputCheckBox.isSelected());
			if (assisInputPanel.isVisible()) {
				refreshWarehouseScope();
			}
		}
	}

	/**
	 * Color picker: all product colors when the line has no class yet, otherwise only that class's
	 * colors; the record parked in originalRecord also carries the class fields.
	 */
	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if (dataSet.isNull("PROD_CLS_ID"))
				recordSet = ProductColorSelectDialog.select(
						PendingStockAdjustmentNoteFrame.this, null, false,
						false);
			else
				recordSet = ColorInProductSelectDialog.select(
						PendingStockAdjustmentNoteFrame.this, dataSet
								.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				originalRecord = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(originalRecord.getField("COLOR_CODE")
						.getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Completes a line from a color choice. It stands aside while a product or class record is
	 * being applied or when the color is cleared.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws com.jalratro.econnect.session.RemoteException {
			if (productRecord != null || batchRecord != null || value.isNull())
				return;
			// A typed color needs a class and is looked up as a class and color pair; an unknown
			// pair fails with the server message.
			if (originalRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
				VariantHolder recordSet = new VariantHolder();
				VariantHolder message = new VariantHolder();
				if (!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						value.getBigDecimal() }, recordSet, message))
					throw new RuntimeException((String) message.value);
				originalRecord = ((RecordSet) recordSet.value).getRecord(0);
			}
			try {
				// Class fields are filled only when the line has none, which can only happen on
				// the picker path since a typed color without a class is refused above;
				// originalRecord is still set, so the PROD_CLS_CODE listener stays out.
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID", originalRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", originalRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", originalRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", originalRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", originalRecord.getField(
							"QTY_DIGIT").getNumber());
				}
				// Edition is set only for a single-edition class whose edition differs from the
				// line's; e.g. class edition B over line edition A sets B, while a multi-edition
				// class leaves A.
				String edition = (BoolStr.getBoolean(originalRecord.getField(
						"MULTI_EDITION").getString())
						|| originalRecord.getField("EDITION").isNull() || originalRecord
						.getField("EDITION").getString().equals(
								dataSet.getString("EDITION"))) ? null
						: originalRecord.getField("EDITION").getString();
				if (edition != null)
					dataSet.setString("EDITION", edition);
			} finally {
				// Nulled in finally so the next color edit resolves afresh.
				originalRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Edition picker, available only once the line has a class; the picked record is kept
			// in locationRecord2.
			if (dataSet.isNull("PROD_CLS_ID"))
				return null;
			RecordSet recordSet = EditionInProductSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, dataSet
							.getBigDecimal("PROD_CLS_ID"), false);
			if (recordSet != null) {
				locationRecord2 = recordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(locationRecord2.getField("EDITION").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Turns LOC_NUM into LOC_ID within the master's warehouse, for product, assorted and box lines
	 * alike.
	 */
	private class DetailDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Nothing to resolve while box contents are written or when the warehouse does not
			// adopt locations.
			if (suppressValidation
					|| !BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")))
				return;
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("LOC_ID");
			} else {
				// A parked picker record is reused only if its number equals the value; otherwise
				// Location.get is called, and any failure becomes a DataAwareException with code
				// 1004 pointing at the product table.
				if (locationRecord == null
						|| !locationRecord.getField("LOC_NUM").getString()
								.equals(value.getString())) {
					Location obj = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Location.class);
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					try {
						if (!obj
								.get(masterDataSet.getBigDecimal("WAREH_ID"),
										value.getString(), records, message))
							throw new Exception((String) message.value);
						locationRecord = ((RecordSet) records.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, detailTable);
					}
				}
				dataSet.setBigDecimal("LOC_ID",
						locationRecord.getField("LOC_ID").getNumber());
				// The record is consumed so the next edit resolves afresh.
				locationRecord = null;
			}
		}
	}

	private RedoAction redoAction = new RedoAction();

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(redoAction);
		}
	}

	private CheckAction checkAction = new CheckAction();

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(checkAction);
		}
	}

	private UncheckAction uncheckAction = new UncheckAction();

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(uncheckAction);
		}
	}

	private SuspendAction suspendAction = new SuspendAction();

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			runAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent ev) {
			runAction(resumeAction);
		}
	}

	private class PostAction extends AbstractAction {
		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(ActionEvent ev) {
			runAction(postAction);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			// Caption is the REVERSE_ACTION pattern filled with the POST_ACCOUNT caption.
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"),
																 new Object[] {
																 DataModel.getDefault().getCaption(
					"POST_ACCOUNT")}), null);
		}

		public void actionPerformed(ActionEvent ev) {
			runAction(unpostAction);
		}
	}

	/**
	 * Declared after their classes but, as instance fields, still assigned before the constructor
	 * body runs.
	 */
	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

	private JLabel boxLineCountLabel;

	private JLabel boxLineCountValueLabel;

	private JLabel boxLabel;

	private JPanel boxLineCountPanel;

	private JPanel boxSummaryPanel;

	private JPanel mainPanel;

	private JdbTable boxTable;

	private TableScrollPane boxScrollPane;

	private JButton bxiDeleteButton;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;

	private JPanel boxFooterPanel;

	private JPanel boxSouthPanel;

	private JButton boxClearButton;

	private JButton boxDeleteButton;

	private JButton boxNewButton;

	private JToolBar boxToolBar;

	private JButton abolishButton;

	private JToolBar toolBar;

	private JPanel boxedPanel;

	private JButton bxiClearButton;

	private JToolBar bxiToolBar;

	private JLabel bxiLineCountValueLabel;

	private JLabel bxiLineCountLabel;

	private JPanel bxiLineCountPanel;

	private JPanel bxiSummaryPanel;

	private JPanel bxiFooterPanel;

	private JPanel bxiButtonPanel;

	private JPanel bxiTablePanel;

	private JPanel boxTablePanel;

	private JdbTable bxiTable;

	private JCheckBox spreadCheckBox;

	private JPanel approvalInfoPanel;

	private TableScrollPane bxiScrollPane;

	private JMenuItem uncheckMenuItem;

	private JMenuItem bxiMenu;

	private JPanel assortedPanel;

	private JCheckBox detailSpreadCheckBox;

	private JCheckBox detailAssisInputCheckBox;

	private JCheckBox detailAssisInfoCheckBox;

	private JCheckBox assisLocationCheckBox;

	private JCheckBox assisInputCheckBox;

	private JPanel assistPanel;

	private JCheckBox assisInfoCheckBox;

	private JdbButton jdbButton;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private JPanel statusPanel;

	private JPanel operatorInfoPanel;

	private JdbTextField postTimeField;

	private JLabel postTimeLabel;

	private JdbTextField chkTimeField;

	private JdbTextField opTimeField;

	private JLabel chkTimeLabel;

	private JPanel headerPanel;

	private JPanel generalPanel;

	private JdbTextField dateTextField;

	private JLabel dateLabel;

	private JdbTextField remarkField;

	private JdbTextField opTimeTextField;

	private JLabel opTimeLabel;

	private JLabel remarkLabel;

	private JPanel basicInfoPanel;

	private JdbLabel progressLabel;

	private JLabel suspendLabel;

	private JdbLabel oprNameLabel;

	private JLabel hintLabel;

	private JdbButton actionButton;

	private JPanel assisInputPanel;

	private JdbTextField warehNumField;

	private JPanel warehNumPanel;

	private JLabel cancelLabel;

	private JdbComboBox stkTypeComboBox;

	private JLabel stkTypeLabel;

	private JLabel stkFormLabel;

	private JLabel locAdoptedLabel;

	private JLabel warehNameLabel;

	private JLabel warehNumLabel;

	private JdbTextField docDateField;

	private JdbTextField spaNumField;

	private JdbTextField docNumberField;

	private JdbButton warehButton;

	private JdbTextField warehNumTextField;

	private JPanel ownerPanel;

	private JLabel operatorLabel;

	private JdbLabel acckNumLabel;

	private JLabel acckLabel;

	private JdbLabel chkrNameLabel;

	private JdbLabel chkrNumLabel;

	private JdbLabel oprNumLabel;

	private JdbTextArea remarksTextArea;

	private JPanel remarksPanel;

	private JdbComboBox stkFormComboBox;

	private JdbTextField locAdoptedField;

	private JdbComboBox padTypeComboBox;

	private JLabel padTypeLabel;

	private JdbDatePicker estDatePicker;

	private JLabel estDateLabel;

	private JdbTextField warehNameField;

	private JdbTextArea remarkTextArea;

	private JLabel checkerLabel;

	private JLabel accountantLabel;

	private JPanel commentPanel;

	private JdbComboBox typeComboBox;

	private JdbTextField noteNumTextField;

	private JdbComboBox stateComboBox;

	private JdbDatePicker docDatePicker;

	private JdbTextField warehNameTextField;

	private JdbComboBox progressComboBox;

	private JLabel typeLabel;

	private JLabel noteNumLabel;

	private JLabel stateLabel;

	private JLabel docDateLabel;

	private JLabel spaNumLabel;

	private JLabel warehLabel;

	private JdbTextField quantityTextField;

	private JdbTextField amountTextField;

	private JLabel quantityLabel;

	private JLabel amountLabel;

	private ProductInputPanel productInputPanel;

	private JPanel detailAssisInputPanel;

	private LocationInputPanel locationInputPanel;

	private JPanel productInputContainer;

	private LocationInputPanel detailLocationInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailFooterInfoPanel;

	private JPanel detailInputPanel;

	private StorageDataSet boxDataSet;

	private JPanel bxiAssistPanel;

	private StorageDataSet storageDataSet;

	private StorageDataSet bxiDataSet2;

	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet sizeDataSet;

	private StorageDataSet unitDataSet;

	private StorageDataSet stateDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet padTypeDataSet;

	private StorageDataSet stkFormDataSet;

	private StorageDataSet stkTypeDataSet;

	private StorageDataSet booleanDataSet;

	private JPanel basicInfoFillerPanel;

	private JScrollPane remarksScrollPane;

	private JMenuItem suspendMenuItem;

	private JLabel oprLabel;

	private JLabel chkrLabel;

	private StorageDataSet batchDataSet;

	private StorageDataSet auxDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet typeDataSet;

	private StorageDataSet warehDataSet;

	private StorageDataSet locationDataSet;

	private JPanel detailTablePanel;

	private JScrollPane remarkScrollPane;

	private JMenuItem postMenuItem;

	private JMenuItem unpostMenuItem;

	private JLabel assortedLocLabel;

	private JLabel boxedLocLabel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JButton detailImportButton;

	private JPanel bxiAssisInputPanel;

	private JCheckBox boxCheckBox;

	private JButton importFromDcButton;

	private JPanel bxiInputContainer;

	private LocationInputPanel bxiLocationInputPanel;

	private JPanel bxiInputHolderPanel;

	private LocationInputPanel bxiLocationPanel;

	private JCheckBox bxiAssisInputCheckBox;

	private JPanel boxAssistPanel;

	private BoxInputPanel boxInputPanel;

	private JPanel boxAssisInputPanel;

	private JPanel boxInputContainer;

	private LocationInputPanel boxLocationInputPanel;

	private JPanel boxInputHolderPanel;

	private LocationInputPanel boxLocationPanel;

	/**
	 * Rebuilds the unit scope of the info and input panels when the warehouse changes.
	 */
	private void refreshWarehouseScope() {
		// UNKNOWN_ID is used when the note has no warehouse, so the comparison with lastWarehId
		// still works.
		BigDecimal warehId = Global.UNKNOWN_ID;
		if(!masterDataSet.isNull("WAREH_ID")){
			warehId = masterDataSet.getBigDecimal("WAREH_ID");

		}

		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
				getEnv("OWNER_ID");

		boolean refreshion = false;

		// The first call (empty scope) adds the owner company and builds the scope; later calls
		// rebuild only when the warehouse changed and the scope mode is not C. E.g. mode W with
		// warehouse 10 then 12 rebuilds for 12, while mode C keeps the first scope.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			refreshion = true;
		} else if (warehId.compareTo(lastWarehId) != 0 && !filterText.equals("C")) {
			refreshion = true;
		}

		if (refreshion) {
			pssInfoPanel.removeWarehouses(ownerId);


			// Mode W, or mode D with a warehouse set, limits the scope to the note's warehouse;
			// otherwise all the owner's warehouses are added.
			if (filterText.equals("W") || (filterText.equals("D") && !masterDataSet.isNull("WAREH_ID"))) {
				pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("WAREH_ID")});
			} else {
				pssInfoPanel.addWarehouses(ownerId);
			}


			pssInfoPanel.refreshUnitScope();

			// Both input panels take the info panel's scope, so their stock figures cover the same
			// warehouses.
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();

			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();

			// A warehouse is preselected only when there is a current or new note row that carries
			// one.
			if ((!masterDataSet.isEmpty()) ||
				masterDataSet.isEditingNewRow()) {
				if (!masterDataSet.isNull("WAREH_ID")) {
					pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
					productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
					productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));

				}
			}
		}

		// Recorded even without a rebuild, so one warehouse change triggers at most one rebuild.
		lastWarehId = warehId;
	}

	private void sendSelectionEvent() {
		// Tells the stock info panel which goods are selected, only while the info box is ticked:
		// class, color and edition from the spread row, or the PROD_ID of the plain product line.
		if (assisInfoCheckBox.isSelected()) {
			HashMap map = new HashMap();

			if (spreadCheckBox.isSelected()) {
				map.put("PROD_CLS_ID", spreadDataSet.getBigDecimal("PROD_CLS_ID"));
				map.put("COLOR_ID", spreadDataSet.getBigDecimal("COLOR_ID"));
				map.put("EDITION", spreadDataSet.getString("EDITION"));
			} else {
				map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}

			pssInfoPanel.sendEvent(map);
		}
	}

	public PendingStockAdjustmentNoteFrame() {
	   try {
			 // Failures while building the data sets or adding listeners in jbInit are printed and
			 // construction continues.
			 try {
				 jbInit();
			 } catch (TooManyListenersException ex1) {
				 ex1.printStackTrace();
			 }
		 } catch (DataSetException ex1) {
			 ex1.printStackTrace();
		 }
		// Starts at 800 by 600, then pack sizes the frame to its components' preferred sizes.
		setBounds(0, 0, 800, 600);
		pack();

		// Each location panel passes focus on to its input panel.
		locationInputPanel.setNextComponent(productInputPanel);
		bxiLocationPanel.setNextComponent(productBxiInputPanel);
		boxLocationPanel.setNextComponent(boxInputPanel);

		// Tells the product input panel the QTY already on the note for a product: the first line
		// with that PROD_ID, and with locations adopted also the chosen LOC_ID; e.g. lines (P1,
		// L1, 5) and (P1, L2, 3) give 3 when L2 is chosen. No match, a null QTY or no chosen
		// location gives null.
		productInputPanel.quantityLoader =
				new com.jalratro.crosslink.assistant.client.
				ProductInputPanel.QuantityLoadable() {
			public BigDecimal load(BigDecimal prodId) {
				Variant temp = new Variant();
				BigDecimal locId = null;

				// Without a chosen location there is no quantity to load, as in the input listener.
				if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
					if (locationInputPanel.getLocationData() == null) {
						return null;
					}
					locId = locationInputPanel.getLocationData().getField(
						"LOC_ID").getNumber();
				}

				for (int i = 0; i < detailDataSet.getRowCount(); i++) {
					if (locId != null) {
						detailDataSet.getVariant("LOC_ID", i, temp);
						if (temp.getBigDecimal().compareTo(locId) != 0) {
							continue;
						}
					}

					detailDataSet.getVariant("PROD_ID", i, temp);
					if (temp.getBigDecimal().compareTo(prodId) == 0) {
						Variant quantity = new Variant();
						detailDataSet.getVariant("QTY", i, quantity);

						return quantity.isNull() ? null :
								quantity.getBigDecimal();
					}
				}

				return null;
			}
		};

		// Adds scanned or typed products to the product lines, each record carrying PROD_CODE and
		// QTY.
		productInputPanel.listener =
				new com.jalratro.crosslink.assistant.client.
				ProductInputListener() {
			public void input(RecordSet records) {
				// Ignored when the product table is not editable, e.g. on an assorted or boxed
				// note.
				if (!detailTable.isEditable()) {
					return;
				}

				Boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
				String locNum = null;

				// With locations adopted a location must be chosen in the panel first; otherwise
				// an error box is shown and nothing is added.
				if (locAdopted) {
					if (locationInputPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(
								PendingStockAdjustmentNoteFrame.this,
								MessageFormat.format(DataModel.getDefault().
													 getSentence(
															 "MSG_FIELD_IS_REQUIRED"),
													 DataModel.getDefault().
													 getCaption(
								"WAREH_LOC.LOC_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);

						return;
					}

					locNum = locationInputPanel.getLocationData().getField(
							"LOC_NUM").getString();
				}

				// An open cell editor is stopped and the row posted so locate below compares
				// committed rows.
				if (detailTable.isEditing()) {
					detailTable.getCellEditor().stopCellEditing();
				}

				detailTable.getDataSet().post();

				Variant v = null;
				DataRow row = null;

				if (locAdopted) {
					row = new DataRow(detailDataSet,
									  new String[] {"PROD_CODE", "LOC_NUM"});
				} else {
					row = new DataRow(detailDataSet,
									  new String[] {"PROD_CODE"});
				}

				// For a line already on the note with the same key, accumulative adds, overwrite
				// replaces, and neither refuses the input as a duplicate. With 5 on the line and 2
				// entered, accumulative gives 7 and overwrite 2.
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();

				for (int i = 0; i < records.recordCount(); i++) {
					productRecord = records.getRecord(i);

					String prodCode = productRecord.getField("PROD_CODE").
									  getString();
					BigDecimal qty = productRecord.getField("QTY").getNumber();

					boolean has = false;

					row.setString("PROD_CODE", prodCode);

					if (locAdopted) {
						row.setString("LOC_NUM", locNum);
					}

					if (detailDataSet.locate(row, Locate.FIRST)) {
						if (accumulative || overwrite) {
							has = true;

							detailDataSet.editRow();
							detailDataSet.setBigDecimal("QTY",
														accumulative ?
														detailDataSet.
									getBigDecimal(
									"QTY").add(qty) : qty);
							detailDataSet.post();
							// PROD_CODE of an existing line is not set again, so the parked record
							// is dropped here rather than left for a later edit.
							productRecord = null;

							detailDataSet.goToRow(detailDataSet.getRow());

							continue;
						}

						throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_OBJECT_HAS_EXISTED"),
								DataModel.getDefault().
								getCaption(
								"PRODUCT.PROD_CODE"),
								prodCode));
					}

					if (!has) {
						// New line: productRecord is parked again before PROD_CODE is set, so its
						// listener copies the product fields without a lookup.
						detailDataSet.insertRow(false);
						productRecord = records.getRecord(i);

						detailDataSet.setString("PROD_CODE", prodCode);
						detailDataSet.setBigDecimal("QTY", qty);

						if (locAdopted) {
							detailDataSet.setString("LOC_NUM", locNum);
						}
					}
				}

				v = null;
				row = null;
			}
		};

		// Quantity loader for the assorted input panel, reading bxiDataSet through the row filter
		// below.
		productBxiInputPanel.quantityLoader =
				new com.jalratro.crosslink.assistant.client.
				ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet,
				null, null, null, null, null,
				new ProductBxiInputPanel.QuantityRowFilterable() {
			// Without locations every row counts; with locations only rows at the panel's chosen
			// location count, and none when no location is chosen.
			public boolean match(int row) {
				Boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

				if (!locAdopted) {
					return true;
				}

				BigDecimal locId = null;

				if (bxiLocationPanel.getLocationData() == null) {
					return false;
				} else {
					locId = bxiLocationPanel.getLocationData().getField(
							"LOC_ID").getNumber();
				}

				Variant v = new Variant();
				bxiDataSet.getVariant("LOC_ID", row, v);

				if (v.getBigDecimal().compareTo(locId) == 0) {
					return true;
				}

				return false;
			}
		});

		productBxiInputPanel.listener =
				new com.jalratro.crosslink.assistant.client.
				ProductBxiInputListener() {
			// Adds item records to the assorted lines, matching existing lines on class code,
			// color, edition and eigen string, and adding to, replacing or refusing their BOX
			// count as the panel's accumulative and overwrite settings say.
			public void input(RecordSet records) {
				if (!bxiTable.isEditable()) {
					return;
				}

				bxiDataSet.post();

				DataRow row = new DataRow(bxiDataSet,
										  new String[] {"PROD_CLS_CODE",
										  "COLOR_ID", "EDITION", "EGN_STR"});

				boolean accumulative = productBxiInputPanel.isAccumulative();
				boolean overwrite = productBxiInputPanel.isOverwrite();

				for (int i = 0; i < records.recordCount(); i++) {
					batchRecord = records.getRecord(i);

					String prodClsCode = batchRecord.getField("PROD_CLS_CODE").
										 getString();
					BigDecimal colorId = batchRecord.getField("COLOR_ID").
										 getNumber();
					String colorCode = batchRecord.getField("COLOR_CODE").
									   getString();
					String edition = batchRecord.getField("EDITION").getString();
					String egnStr = batchRecord.getField("EGN_STR").getString();
					String satNum = batchRecord.getField("SAT_NUM").getString();
					String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").
										getString();
					// BOX is the number of boxes in the record; e.g. 2 onto an existing 3 gives 5
					// when accumulative and 2 when overwriting.
					BigDecimal box = batchRecord.getField("BOX").getNumber();

					boolean has = false;

					row.setString("PROD_CLS_CODE",
								  prodClsCode);
					row.setBigDecimal("COLOR_ID", colorId);
					row.setString("EDITION", edition);
					row.setString("EGN_STR", egnStr);

					if (bxiDataSet.locate(row,
										  Locate.FIRST)) {
						if (accumulative || overwrite) {
							has = true;

							bxiDataSet.editRow();
							bxiDataSet.setBigDecimal("BOX",
													 accumulative ?
													 bxiDataSet.
									getBigDecimal(
									"BOX").add(box) : box);
							bxiDataSet.post();

							bxiDataSet.goToRow(bxiDataSet.getRow());

							continue;
						}

						throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_OBJECT_HAS_EXISTED"),
								DataModel.getDefault().
								getCaption(
								"BXI"),
								prodClsCode + colorCode +
								edition + egnStr));
					}

					if (!has) {
						// New line: batchRecord is parked so PROD_CLS_CODE copies the class
						// without a lookup; then color, edition, eigen string, the SAT or bulk
						// spec (or the spread eigen string) and the box count are set and the line
						// posted.
						bxiDataSet.insertRow(false);

						batchRecord = records.getRecord(i);

						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);

						batchRecord = records.getRecord(i);

						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiDataSet.setBigDecimal("COLOR_ID",
												 colorId);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", egnStr);

						if (satNum.length() > 0) {
							bxiDataSet.setString("SAT_NUM",
												 satNum);
						} else if (blkSpecNum.length() > 0) {
							bxiDataSet.setString("BLK_SPEC_NUM",
									blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(egnStr, bxiDataSet,
									"QTY", true);
						}

						bxiDataSet.setBigDecimal("BOX", box);
						bxiDataSet.post();
					}
				}
			}
		};

		boxInputPanel.listener =
				new com.jalratro.crosslink.assistant.client.BoxInputListener() {
			// Appends one box line per record; BOX_CODE's listener looks the box up, and
			// duplicates at the same location are refused later by validateDetail's key check.
			public void input(RecordSet records) {
				if (!boxTable.isEditable()) {
					return;
				}

				Boolean locAdopted = BoolStr.getBoolean(
						masterDataSet.getString("LOC_ADOPTED"));
				String locNum = null;

				// With locations adopted the box location panel must have a location, or an error
				// box is shown and nothing is added.
				if (locAdopted) {
					if (boxLocationPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(
								PendingStockAdjustmentNoteFrame.this,
								MessageFormat.format(DataModel.getDefault().
													 getSentence(
															 "MSG_FIELD_IS_REQUIRED"),
													 DataModel.getDefault().
													 getCaption(
								"WAREH_LOC.LOC_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);

						return;
					}

					locNum = boxLocationPanel.getLocationData().getField(
							"LOC_NUM").getString();
				}

				// Any pending box edit is posted before appending.
				boxDataSet.post();

				for (int i = 0; i < records.recordCount(); i++) {

					String boxCode = records.getRecord(i).getField("BOX_CODE").
									 getString();
					BigDecimal box = records.getRecord(i).getField("BOX").
									 getNumber();


					boxDataSet.insertRow(false);

					boxDataSet.setString("BOX_CODE", boxCode);
					boxDataSet.setBigDecimal("BOX", box);

					if (locAdopted) {
						boxDataSet.setString("LOC_NUM", locNum);
					}
				}
			}
		};
	}

	/**
	 * Link the detail data sets.
	 */
	@Override
	protected void linkDetailDataSets() {
		// Registers the assorted and box sets with the base frame's detail list, its new, batch,
		// delete and clear action maps, and its row-count labels; the box set has no batch action.
		// The add order fixes the list positions that buildReportDataSource indexes by.
		super.linkDetailDataSets();

		this.detailDataSets.add(this.bxiDataSet);

		this.detailNewActions.put(this.bxiDataSet, this.bxiNewAction);
		this.detailBatchActions.put(this.bxiDataSet, this.bxiBatchAction);
		this.detailDeleteActions.put(this.bxiDataSet, this.bxiDeleteAction);
		this.detailClearActions.put(this.bxiDataSet, this.bxiClearAction);
		this.detailRowCountLabels.put(this.bxiDataSet, this.bxiLineCountValueLabel);

		this.detailDataSets.add(this.boxDataSet);
		this.detailNewActions.put(this.boxDataSet, this.boxNewAction);
		this.detailDeleteActions.put(this.boxDataSet, this.boxDeleteAction);
		this.detailClearActions.put(this.boxDataSet, this.boxClearAction);
		this.detailRowCountLabels.put(this.boxDataSet, this.boxLabel);
	}

	private JCheckBox boxAssisInputCheckBox;

	private JLabel detailTtlQtyLabel;

	private JdbLabel detailQtySumLabel;

	private JLabel bxiTtlQtyLabel;

	private JdbLabel bxiTtlQtyValueLabel;

	private JLabel bxiTtlBoxLabel;

	private JdbLabel bxiTtlBoxValueLabel;

	private class BoxAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// Shows or hides the box input panel.
			boxAssisInputPanel.setVisible(boxAssisInputCheckBox.isSelected());
		}
	}

	// Creates the data sets and their columns, and lays out the form, tabs, toolbars, menus and footers.
	private void jbInit() throws DataSetException, TooManyListenersException {
		// Several fields are second names for one object: booleanDataSet is auxDataSet and
		// stkTypeDataSet is batchDataSet; the same pattern recurs below for tables, labels, panels
		// and check boxes.
		booleanDataSet = auxDataSet = new StorageDataSet();
		stkTypeDataSet = batchDataSet = new StorageDataSet();
		stkFormDataSet = new StorageDataSet();
		padTypeDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		// New notes get the owner unit; master columns take type, caption and size from data-model
		// names in TABLE.COLUMN form, with hidden ID columns beside the visible codes and
		// descriptions.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		Column column = new Column();
		column.setModel("SPA.UNIT_ID");
		column.setVisible(0);
		Column column1 = new Column();
		column1.setModel("SYS_UNIT.UNIT_CODE");
		column1.setVisible(0);
		Column column2 = new Column();
		column2.setModel("SYS_UNIT.UNIT_NAME");
		column2.setVisible(0);
		Column column3 = new Column();
		column3.setModel("SPA.SPA_NUM");
		column3.setVisible(1);
		Column column4 = new Column();
		column4.setModel("SPA.DOC_DATE");
		Column column5 = new Column();
		column5.setModel("SPA.WAREH_ID");
		column5.setVisible(0);
		Column column6 = new Column();
		column6.setModel("WAREH.WAREH_NUM");
		// WAREH_NUM opens the warehouse picker and resolves typed numbers, loading LOC_ADOPTED and
		// clearing the detail sets on change.
		column6.setCustomEditable(true);
		column6.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
		column6.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		Column column7 = new Column();
		column7.setModel("WAREH.WAREH_NAME");
		Column column8 = new Column();
		column8.setModel("SPA.LOC_ADOPTED");
		column8.setVisible(0);
		Column column9 = new Column();
		column9.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
		// Description columns are pick-list lookups: the CODE/DESCRIPTION set maps the hidden code
		// column to the text shown.
		column9.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
				"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"LOC_ADOPTED"},
				"DESCRIPTION", true));
		Column column10 = new Column();
		column10.setModel("SPA.STK_TYPE");
		column10.setVisible(0);
		Column column11 = new Column();
		column11.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
		column11.setPickList(new PickListDescriptor(stkTypeDataSet, new String[]{
				"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"STK_TYPE"},
				"DESCRIPTION", true));
		Column column12 = new Column();
		column12.setModel("SPA.STK_FORM");
		// Changing STK_FORM clears the detail sets that do not belong to the new form.
		column12.addColumnChangeListener(new MasterDataSetStkFormColumnChangeListener());
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setModel("SYS_CODE_DESC.STK_FORM_DESC");
		column13.setPickList(new PickListDescriptor(stkFormDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"STK_FORM"}, "DESCRIPTION", true));
		Column column14 = new Column();
		column14.setModel("SPA.PAD_TYPE");
		column14.setVisible(0);
		Column column15 = new Column();
		column15.setModel("SYS_CODE_DESC.PAD_TYPE_DESC");
		column15.setPickList(new PickListDescriptor(padTypeDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"PAD_TYPE"}, "DESCRIPTION", true));
		Column column16 = new Column();
		column16.setModel("SPA.EST_DATE");
		column16.setVisible(1);
		Column column17 = new Column();
		column17.setModel("SPA.TTL_QTY");
		column17.setVisible(0);
		Column column18 = new Column();
		column18.setModel("SPA.TTL_BOX");
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setModel("SPA.OPR_ID");
		column19.setVisible(0);
		Column column20 = new Column();
		column20.setModel("OPR.OPR_NUM");
		Column column21 = new Column();
		column21.setModel("OPR.OPR_NAME");
		Column column22 = new Column();
		column22.setModel("SPA.OP_TIME");
		column22.setVisible(1);
		Column column23 = new Column();
		column23.setModel("SPA.CHKR_ID");
		column23.setVisible(0);
		Column column24 = new Column();
		column24.setModel("CHKR.CHKR_NUM");
		Column column25 = new Column();
		column25.setModel("CHKR.CHKR_NAME");
		Column column26 = new Column();
		column26.setModel("SPA.CHK_TIME");
		Column column27 = new Column();
		column27.setModel("SPA.ACCK_ID");
		column27.setVisible(0);
		Column column28 = new Column();
		column28.setModel("ACCK.ACCK_NUM");
		Column column29 = new Column();
		column29.setModel("ACCK.ACCK_NAME");
		Column column30 = new Column();
		column30.setModel("SPA.POST_TIME");
		Column column31 = new Column();
		column31.setModel("SPA.EFFECTIVE");
		column31.setVisible(0);
		Column column32 = new Column();
		column32.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		column32.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
				"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"},
				"DESCRIPTION", true));
		Column column33 = new Column();
		column33.setModel("SPA.PROGRESS");
		column33.setVisible(0);
		Column column34 = new Column();
		column34.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column34.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
		Column column35 = new Column();
		column35.setModel("SPA.SUSPENDED");
		column35.setVisible(0);
		Column column36 = new Column();
		column36.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		column36.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));
		Column column37 = new Column();
		column37.setModel("SPA.CANCELLED");
		column37.setVisible(0);
		Column column38 = new Column();
		column38.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column38.setPickList(new PickListDescriptor(booleanDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
		Column column39 = new Column();
		column39.setModel("SPA.REMARKS");
		// TTL_QTY_SUM is a sum aggregate over TTL_QTY for the list footer.
		Column column40 = new Column();
		column40.setModel("ARQ.TTL_QTY");
		column40.setColumnName("TTL_QTY_SUM");
		column40.setAgg(new AggDescriptor((String[])null, "TTL_QTY", new SumAggOperator()));
		column40.setCalcType(2);
		masterDataSet.setColumns(new Column[]{column, column1, column2, column3,
				column4, column5, column6, column7, column8, column9, column10, column11,
				column12, column13, column14, column15, column16, column17, column18,
				column19, column20, column21, column22, column23, column24, column25,
				column26, column27, column28, column29, column30, column31, column32,
				column33, column34, column35, column36, column37, column38, column39,
				column40});
		Column column41 = new Column();
		column41.setModel("SPA_DTL.PROD_ID");
		column41.setVisible(0);
		Column column42 = new Column();
		// PROD_CODE has both a picker and a change listener; most product-derived columns are
		// hidden and filled by that listener.
		column42.setModel("PRODUCT.PROD_CODE");
		column42.setCustomEditable(true);
		column42.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column42.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		Column column43 = new Column();
		column43.setModel("PROD_CLS.PROD_CLS_ID");
		column43.setVisible(0);
		Column column44 = new Column();
		column44.setModel("PROD_CLS.PROD_CLS_CODE");
		column44.setCustomEditable(true);
		column44.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column44.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column44.setVisible(0);
		Column column45 = new Column();
		column45.setModel("PROD_CLS.PROD_NAME");
		column45.setEditable(false);
		Column column46 = new Column();
		column46.setModel("PROD_CLS.SPEC_GRP_ID");
		column46.setVisible(0);
		Column column47 = new Column();
		column47.setModel("PROD_CLS.QTY_DIGIT");
		column47.setVisible(0);
		Column column48 = new Column();
		column48.setModel("PRODUCT.COLOR_ID");
		column48.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column48.setVisible(0);
		Column column49 = new Column();
		column49.setModel("COLOR.COLOR_CODE");
		column49.setCustomEditable(true);
		column49.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column49.setPickList(new PickListDescriptor(colorDataSet, new String[]{
				"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
				"COLOR_CODE", true));
		column49.setVisible(0);
		Column column50 = new Column();
		column50.setModel("COLOR.COLOR_NAME");
		column50.setEditable(false);
		column50.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		Column column51 = new Column();
		column51.setModel("PRODUCT.SPEC_ID");
		column51.setVisible(0);
		Column column52 = new Column();
		column52.setModel("SPEC.SPEC_CODE");
		column52.setPickList(new PickListDescriptor(specDataSet, new String[]{
				"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"},
				"SPEC_CODE", true));
		column52.setVisible(0);
		Column column53 = new Column();
		column53.setModel("SPEC.SPEC_NUM");
		column53.setPickList(new PickListDescriptor(specDataSet, new String[]{
				"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"},
				"SPEC_NUM", true));
		column53.setVisible(0);
		Column column54 = new Column();
		column54.setModel("SPEC.SPEC_NAME");
		column54.setEditable(false);
		column54.setPickList(new PickListDescriptor(specDataSet, new String[]{
				"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"},
				"SPEC_NAME", true));
		Column column55 = new Column();
		column55.setModel("PRODUCT.EDITION");
		column55.setCustomEditable(true);
		column55.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column55.setVisible(0);
		Column column56 = new Column();
		column56.setModel("SYS_CODE_DESC.EDITION_DESC");
		column56.setEditable(false);
		column56.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column57 = new Column();
		column57.setModel("SPA_DTL.LOC_ID");
		column57.setVisible(0);
		Column column58 = new Column();
		column58.setCustomEditable(true);
		column58.setModel("WAREH_LOC.LOC_NUM");
		column58.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
		column58.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
		Column column59 = new Column();
		column59.setModel("SPA_DTL.LINE_NUM");
		column59.setVisible(0);
		Column column60 = new Column();
		column60.setModel("SPA_DTL.ROW_NUM");
		column60.setVisible(0);
		Column column61 = new Column();
		column61.setModel("SPA_DTL.QTY");
		column61.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		Column column62 = new Column();
		column62.setModel("SPA_DTL.REMARKS");
		Column column63 = new Column();
		column63.setVisible(0);
		// MAX_LINE_NUM and MAX_ROW_NUM are max aggregates that validateDetail adds one to when
		// numbering lines.
		column63.setAgg(new AggDescriptor((String[])null, "LINE_NUM", new MaxAggOperator()));
		column63.setCalcType(2);
		column63.setScale(0);
		column63.setPrecision(6);
		column63.setDataType(Variant.BIGDECIMAL);
		column63.setColumnName("MAX_LINE_NUM");
		Column column64 = new Column();
		column64.setVisible(0);
		column64.setAgg(new AggDescriptor((String[])null, "ROW_NUM", new MaxAggOperator()));
		column64.setCalcType(2);
		column64.setScale(0);
		column64.setPrecision(6);
		column64.setDataType(Variant.BIGDECIMAL);
		column64.setColumnName("MAX_ROW_NUM");
		Column column65 = new Column();
		column65.setModel("SPA_DTL.QTY");
		column65.setColumnName("QTY_SUM");
		// QTY_SUM sums QTY for the product tab's footer.
		column65.setAgg(new AggDescriptor((String[])null, "QTY", new SumAggOperator()));
		column65.setCalcType(2);
		detailDataSet.setColumns(new Column[]{column41, column42, column43, column44,
				column45, column46, column47, column48, column49, column50, column51, column52,
				column53, column54, column55, column56, column57, column58, column59, column60,
				column61, column62, column63, column64, column65});
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
		// bxiDataSet and bxiDataSet2 name the same set.
		bxiDataSet = bxiDataSet2 = new StorageDataSet();
		Column column66 = new Column();
		column66.setModel("PRODUCT.PROD_ID");
		column66.setVisible(0);
		Column column67 = new Column();
		column67.setModel("PRODUCT.PROD_CODE");
		column67.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		Column column68 = new Column();
		column68.setModel("PROD_CLS.PROD_CLS_ID");
		column68.setVisible(0);
		Column column69 = new Column();
		column69.setModel("PROD_CLS.PROD_CLS_CODE");
		column69.setCustomEditable(true);
		column69.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column69.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		Column column70 = new Column();
		column70.setModel("PROD_CLS.PROD_NAME");
		column70.setEditable(false);
		Column column71 = new Column();
		column71.setModel("PROD_CLS.SPEC_GRP_ID");
		column71.setVisible(0);
		Column column72 = new Column();
		column72.setModel("PRODUCT.COLOR_ID");
		column72.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column72.setVisible(0);
		Column column73 = new Column();
		column73.setModel("COLOR.COLOR_CODE");
		column73.setCustomEditable(true);
		column73.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column73.setVisible(0);
		column73.setPickList(new PickListDescriptor(colorDataSet, new String[]{
				"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
				"COLOR_CODE", true));
		Column column74 = new Column();
		column74.setModel("COLOR.COLOR_NAME");
		column74.setEditable(false);
		column74.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		Column column75 = new Column();
		column75.setModel("PRODUCT.EDITION");
		column75.setCustomEditable(true);
		column75.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column75.setVisible(0);
		Column column76 = new Column();
		column76.setModel("SYS_CODE_DESC.EDITION_DESC");
		column76.setEditable(false);
		column76.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column77 = new Column();
		column77.setModel("PROD_CLS.QTY_DIGIT");
		column77.setVisible(0);
		Column column78 = new Column();
		column78.setModel("SPA_BXI.EGN_STR");
		column78.setVisible(0);
		Column column79 = new Column();
		column79.setModel("SPA_BXI.LOC_ID");
		column79.setVisible(0);
		Column column80 = new Column();
		column80.setModel("WAREH_LOC.LOC_NUM");
		column80.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
		column80.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
		column80.setCustomEditable(true);
		Column column81 = new Column();
		column81.setModel("SPA_BXI.LINE_NUM");
		column81.setVisible(0);
		Column column82 = new Column();
		column82.setModel("SPA_BXI.SAT_ID");
		column82.setVisible(0);
		Column column83 = new Column();
		column83.setModel("SAT.SAT_NUM");
		Column column84 = new Column();
		column84.setModel("SAT.SAT_NAME");
		column84.setPickList(new PickListDescriptor(satDataSet, new String[]{
				"SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"},
				"SAT_NAME", true));
		column84.setEditable(false);
		column84.setVisible(0);
		Column column85 = new Column();
		column85.setModel("SPEC.SPEC_ID");
		// Spec columns renamed BLK_SPEC_* hold the bulk spec of a bulk line, separate from the
		// product's own SPEC_ID.
		column85.setColumnName("BLK_SPEC_ID");
		column85.setVisible(0);
		Column column86 = new Column();
		column86.setModel("SPEC.SPEC_NUM");
		column86.setColumnName("BLK_SPEC_NUM");
		column86.setCustomEditable(true);
		column86.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column86.setVisible(0);
		Column column87 = new Column();
		column87.setModel("SPEC.SPEC_NAME");
		column87.setColumnName("BLK_SPEC_NAME");
		column87.setEditable(false);
		column87.setPickList(new PickListDescriptor(specDataSet, new String[]{
				"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"},
				"SPEC_NAME", true));
		column87.setVisible(0);
		Column column88 = new Column();
		column88.setModel("SYS_UNIT.UNIT_ID");
		column88.setColumnName("BXI_UNIT_ID");
		column88.setVisible(0);
		Column column89 = new Column();
		column89.setModel("BXI_UNIT.BXI_UNIT_CODE");
		column89.setCustomEditable(true);
		// BXI_UNIT_CODE picks or resolves an owner unit of type VE and fills BXI_UNIT_ID and
		// BXI_UNIT_NAME.
		column89.addColumnCustomEditListener(new MasterDataSetBxiUnitCodeColumnCustomEditListener());
		column89.addColumnChangeListener(new MasterDataSetBxiUnitCodeColumnChangeListener());
		Column column90 = new Column();
		column90.setEditable(false);
		column90.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column column91 = new Column();
		column91.setModel("PRODUCT.SPEC_ID");
		column91.setVisible(0);
		Column column92 = new Column();
		column92.setModel("SPEC.SPEC_NUM");
		column92.setPickList(new PickListDescriptor(specDataSet, new String[]{
				"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"},
				"SPEC_NUM", true));
		column92.setVisible(0);
		Column column93 = new Column();
		column93.setModel("EGN_TBL_DTL.QTY");
		// Quantities are rounded to the line's QTY_DIGIT.
		column93.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		Column column94 = new Column();
		column94.setModel("SPA_BXI.UNIT_QTY");
		column94.setVisible(0);
		Column column95 = new Column();
		column95.setModel("SPA_BXI.BOX");
		Column column96 = new Column();
		column96.setModel("SPA_DTL.QTY");
		column96.setColumnName("BOX_QTY");
		column96.setEditable(false);
		// BOX_QTY is a calculated column, filled by the calc-fields listener that prepared
		// installs on the assorted view.
		column96.setCalcType(1);
		Column column97 = new Column();
		column97.setModel("SPA_BXI.REMARKS");
		Column column98 = new Column();
		column98.setVisible(0);
		column98.setAgg(new AggDescriptor((String[])null, "LINE_NUM", new MaxAggOperator()));
		column98.setCalcType(2);
		column98.setScale(0);
		column98.setPrecision(6);
		column98.setDataType(Variant.BIGDECIMAL);
		column98.setColumnName("MAX_LINE_NUM");
		Column column99 = new Column();
		column99.setVisible(0);
		column99.setModel("SPA_BXI.BOX");
		column99.setColumnName("BOX_SUM");
		column99.setAgg(new AggDescriptor((String[])null, "BOX", new SumAggOperator()));
		column99.setCalcType(2);
		Column column100 = new Column();
		column100.setVisible(0);
		column100.setModel("SPA_DTL.QTY");
		// BOX_SUM and BOX_QTY_SUM aggregate the box count and the box quantity for the assorted
		// footer.
		column100.setColumnName("BOX_QTY_SUM");
		column100.setAgg(new AggDescriptor((String[])null, "BOX_QTY", new SumAggOperator()));
		column100.setCalcType(2);
		// The order of this array, not the column numbering, sets the table order.
		bxiDataSet.setColumns(new Column[]{column66, column67, column68, column69,
				column70, column71, column77, column72, column73, column74, column75,
				column76, column79, column80, column81, column78, column82, column83,
				column84, column85, column86, column87, column88, column89, column91,
				column92, column90, column94, column93, column95, column96, column97,
				column98, column99, column100});
		bxiDataSet.open();
		boxDataSet = new StorageDataSet();
		// Deleting a box line takes its contents back out first.
		boxDataSet.addEditListener(new BoxDataSetEditListener());
		Column column101 = new Column();
		column101.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
		column101.setModel("SPA_BOX.BOX_CODE");
		Column column102 = new Column();
		column102.setModel("SPA_BOX.LOC_ID");
		column102.setVisible(0);
		Column column103 = new Column();
		column103.setCustomEditable(true);
		column103.setModel("WAREH_LOC.LOC_NUM");
		column103.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
		column103.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
		Column column104 = new Column();
		column104.setVisible(0);
		column104.setModel("BOX.BXI_ENABLED");
		Column column105 = new Column();
		column105.setVisible(0);
		column105.setModel("BOX.PROD_CLS_ID");
		Column column106 = new Column();
		column106.setModel("BOX.COLOR_ID");
		column106.setVisible(0);
		Column column107 = new Column();
		column107.setVisible(0);
		column107.setModel("BOX.EGN_STR");
		Column column108 = new Column();
		column108.setVisible(0);
		column108.setModel("BOX.SAT_ID");
		Column column109 = new Column();
		column109.setVisible(0);
		column109.setModel("PAN_BOX.LINE_NUM");
		Column column110 = new Column();
		column110.setVisible(0);
		column110.setAgg(new AggDescriptor((String[])null, "LINE_NUM", new MaxAggOperator()));
		column110.setCalcType(2);
		column110.setScale(0);
		column110.setPrecision(6);
		column110.setDataType(Variant.BIGDECIMAL);
		column110.setColumnName("MAX_LINE_NUM");
		Column column111 = new Column();
		column111.setModel("SPA_BOX.BOX");
		// BOX is kept at 1 or -1.
		column111.addColumnChangeListener(new BoxDataSetBoxColumnChangeListener());
		boxDataSet.setColumns(new Column[]{column101, column102, column103, column104,
				column105, column106, column107, column108, column109, column110, column111});
		boxDataSet.open();

		setTitle(DataModel.getDefault().getCaption("SPA"));
		GridBagLayout detailSummaryLayout = new GridBagLayout();
		detailSummaryLayout.rowHeights = new int[]{5, 0, 5};
		detailSummaryLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5};

		detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0);

		GridBagLayout masterLayout = new GridBagLayout();
		masterLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5};

		masterPanel.setLayout(masterLayout);
		// Sizes are in row heights; with 16-pixel rows the list pane is 192 by 160 and the detail
		// pane 512 by 208.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
				listTable.getRowHeight() * 10));
		GridBagLayout footerExtendedLayout = new GridBagLayout();
		footerExtendedLayout.columnWidths = new int[]{5, 0, 0, 5};

		footerExtendedPanel.setLayout(footerExtendedLayout);
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
				detailTable.getRowHeight() * 13));
		spaNumLabel = new JLabel();
		spaNumLabel.setText(DataModel.getDefault().getLabel("SPA.SPA_NUM"));

		masterPanel.add(spaNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// spaNumField and docNumberField are one field; prepareData registers it in
		// masterComponents with its DOC_NUMBER_EDITABLE setting.
		spaNumField = docNumberField = new JdbTextField();
		spaNumField.setDataSet(masterDataSet);
		spaNumField.setEditable(false);

		spaNumField.setColumnName("SPA_NUM");
		spaNumField.setColumns(8);
		masterPanel.add(spaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("SPA.DOC_DATE"));

		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setEditable(false);
		docDateField.setDataSet(masterDataSet);

		docDateField.setColumnName("DOC_DATE");
		docDateField.setColumns(8);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		estDateLabel = new JLabel();
		masterPanel.add(estDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		estDateLabel.setText(DataModel.getDefault().getLabel("SPA.EST_DATE"));

		estDatePicker = new JdbDatePicker();
		estDatePicker.setDataSet(masterDataSet);
		estDatePicker.setColumnName("EST_DATE");
		masterPanel.add(estDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		warehNumLabel = new JLabel();
		warehNumLabel.setForeground(SystemColor.activeCaption);

		masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));

		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);

		warehNumField.setColumnName("WAREH_NUM");
		warehNumField.setColumns(8);
		warehNumPanel.add(warehNumField);

		warehButton = new JdbButton();
		warehButton.setDataSet(masterDataSet);
		warehButton.setColumnName("WAREH_NUM");
		warehButton.setIcon(new ImageIcon(getClass().getClassLoader().
				getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehButton.setMargin(new Insets(0, 0, 0, 0));
		warehNumPanel.add(warehButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));

		warehNameField = new JdbTextField();

		masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNameField.setEditable(false);
		warehNameField.setDataSet(masterDataSet);

		warehNameField.setColumnName("WAREH_NAME");

		stkTypeLabel = new JLabel();
		stkTypeLabel.setForeground(SystemColor.activeCaption);

		masterPanel.add(stkTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		stkTypeLabel.setText(DataModel.getDefault().getLabel("SPA.STK_TYPE"));
		stkTypeComboBox = new JdbComboBox();

		masterPanel.add(stkTypeComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		stkTypeComboBox.setDataSet(masterDataSet);
		stkTypeComboBox.setColumnName("STK_TYPE_DESC");
		stkTypeComboBox.setPrototypeDisplayValue("");
		stkFormLabel = new JLabel();
		stkFormLabel.setForeground(SystemColor.activeCaption);

		masterPanel.add(stkFormLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		stkFormLabel.setText(DataModel.getDefault().getLabel("SPA.STK_FORM"));

		stkFormComboBox = new JdbComboBox();

		masterPanel.add(stkFormComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		stkFormComboBox.setDataSet(masterDataSet);
		stkFormComboBox.setColumnName("STK_FORM_DESC");
		stkFormComboBox.setPrototypeDisplayValue("");
		padTypeLabel = new JLabel();

		masterPanel.add(padTypeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		padTypeLabel.setText(DataModel.getDefault().getLabel("SPA.PAD_TYPE"));

		padTypeComboBox = new JdbComboBox();

		masterPanel.add(padTypeComboBox, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		padTypeComboBox.setDataSet(masterDataSet);
		padTypeComboBox.setColumnName("PAD_TYPE_DESC");
		// Eight A's set the combo's preferred width.
		padTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		assortedPanel = new JPanel();
		assortedPanel.setLayout(new BorderLayout());

		// Tabs added here join the base product tab; showRowStatus enables the assorted and box
		// tabs by stock form.
		detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, assortedPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
		assortedPanel.add(bxiToolBar, BorderLayout.NORTH);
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
		bxiAssisInputCheckBox = new JCheckBox();
		bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());

		bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiAssisInputCheckBox);
		bxiScrollPane = new TableScrollPane();
		assortedPanel.add(bxiScrollPane);
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// detailTdDataSet, spreadDataSet and spreadDetailDataSet are one TdDataSet, bound to
		// detailDataSet only in spread mode.
		detailTdDataSet = spreadDataSet = spreadDetailDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		// bxiTdDataSet, expandedDetailDataSet and assortedDataSet are one TdDataSet, bound to
		// bxiDataSet below.
		bxiTdDataSet = expandedDetailDataSet = assortedDataSet = new TdDataSet();
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiTdDataSet.setDataSet(bxiDataSet);
		bxiScrollPane.setViewportView(bxiTable);
		bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
				bxiTable.getRowHeight() * 13));

		// The assorted table shows the spread view, not bxiDataSet itself.
		bxiTable.setDataSet(bxiTdDataSet);
		bxiFooterPanel = new JPanel();
		bxiFooterPanel.setLayout(new BorderLayout());
		assortedPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
		bxiSummaryPanel = new JPanel();
		GridBagLayout bxiSummaryLayout = new GridBagLayout();
		bxiSummaryLayout.rowHeights = new int[]{5, 0, 5};
		bxiSummaryLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		bxiSummaryPanel.setLayout(bxiSummaryLayout);

		bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.WEST);

		bxiTtlBoxLabel = new JLabel();
		bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_BOX"));

		// Also named boxSumLabel; prepared binds it to BOX_SUM.
		bxiTtlBoxValueLabel = boxSumLabel = new JdbLabel();
		bxiTtlBoxValueLabel.setDataSet(bxiTdDataSet);

		bxiSummaryPanel.add(bxiTtlBoxValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxValueLabel.setText("0");
		bxiTtlQtyLabel = new JLabel();

		bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_QTY"));
		bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Also named boxNoteValueLabel; prepared binds it to BOX_QTY_SUM.
		bxiTtlQtyValueLabel = boxNoteValueLabel = new JdbLabel();

		bxiTtlQtyValueLabel.setDataSet(bxiTdDataSet);
		bxiSummaryPanel.add(bxiTtlQtyValueLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyValueLabel.setText("0");
		bxiSummaryFillerPanel = new JPanel();
		bxiSummaryPanel.add(bxiSummaryFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiLineCountPanel = new JPanel();
		GridBagLayout bxiLineCountLayout = new GridBagLayout();
		bxiLineCountLayout.rowHeights = new int[]{5, 0, 5};
		bxiLineCountLayout.columnWidths = new int[]{5, 0, 0, 5};
		bxiLineCountPanel.setLayout(bxiLineCountLayout);

		bxiFooterPanel.add(bxiLineCountPanel, BorderLayout.EAST);

		bxiLineCountLabel = new JLabel();
		bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		bxiLineCountValueLabel = new JLabel();
		bxiLineCountValueLabel.setText("0");
		bxiLineCountPanel.add(bxiLineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// boxPanel and boxedPanel are one panel.
		boxPanel = boxedPanel = new JPanel();
		boxPanel.setLayout(new BorderLayout());

		detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel, null);
		boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
		boxPanel.add(boxToolBar, BorderLayout.NORTH);

		boxNewButton = new JButton();
		boxNewButton.setAction(boxNewAction);

		boxNewButton.setText("");
		boxToolBar.add(boxNewButton);

		boxDeleteButton = new JButton();
		boxDeleteButton.setAction(boxDeleteAction);

		boxDeleteButton.setText("");
		boxToolBar.add(boxDeleteButton);

		boxClearButton = new JButton();
		boxClearButton.setAction(boxClearAction);

		boxClearButton.setText("");
		boxToolBar.add(boxClearButton);
		boxToolBar.addSeparator();

		// boxAssisInputCheckBox and boxCheckBox are one check box.
		boxAssisInputCheckBox = boxCheckBox = new JCheckBox();
		boxAssisInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());

		boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		boxToolBar.add(boxAssisInputCheckBox);
		boxFooterPanel = new JPanel();
		boxFooterPanel.setLayout(new BorderLayout());
		boxPanel.add(boxFooterPanel, BorderLayout.SOUTH);

		boxSummaryPanel = new JPanel();
		boxSummaryPanel.setLayout(new GridBagLayout());
		boxFooterPanel.add(boxSummaryPanel);
		boxLineCountPanel = new JPanel();
		boxFooterPanel.add(boxLineCountPanel, BorderLayout.EAST);
		boxLineCountLabel = new JLabel();
		boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));

		boxLineCountPanel.add(boxLineCountLabel);

		// boxLabel is this value label, registered as the box set's row-count label.
		boxLineCountValueLabel = boxLabel = new JLabel();
		boxLineCountValueLabel.setText("0");
		boxLineCountPanel.add(boxLineCountValueLabel);
		boxScrollPane = new TableScrollPane();
		boxPanel.add(boxScrollPane, BorderLayout.CENTER);
		boxTable = new JdbTable();
		boxTable.setName("boxTable");

		boxTable.setDataSet(boxDataSet);
		boxScrollPane.setViewportView(boxTable);
		boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32,
				boxTable.getRowHeight() * 13));

		detailToolBar.addSeparator();

		detailImportButton = new JButton();
		detailImportButton.setAction(detailImportFromDcAction);

		detailImportButton.setText("");
		detailToolBar.add(detailImportButton);
		detailToolBar.addSeparator();

		// Detail toolbar check boxes each have two names; spread uses an ActionListener so a click
		// whose post fails can set the box back.
		detailAssisInfoCheckBox = assisInfoCheckBox = new JCheckBox();
		detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());

		detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		detailToolBar.add(detailAssisInfoCheckBox);
		detailAssisInputCheckBox = assisInputCheckBox = new JCheckBox();
		detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());

		detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(detailAssisInputCheckBox);
		detailSpreadCheckBox = spreadCheckBox = new JCheckBox();
		detailSpreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());

		detailSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		detailToolBar.add(detailSpreadCheckBox);
		basicInfoPanel = new JPanel();
		GridBagLayout basicInfoLayout = new GridBagLayout();
		basicInfoLayout.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5};
		basicInfoLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(basicInfoLayout);

		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

		locAdoptedLabel = new JLabel();

		basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		locAdoptedLabel.setText(DataModel.getDefault().getLabel("SPA.LOC_ADOPTED"));
		locAdoptedField = new JdbTextField();
		locAdoptedField.setEditable(false);

		basicInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		locAdoptedField.setDataSet(masterDataSet);
		locAdoptedField.setColumnName("LOC_ADOPTED_DESC");

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");

		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ttlBoxLabel = new JLabel();
		ttlBoxLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_BOX"));

		basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxField = new JdbTextField();
		ttlBoxField.setEditable(false);
		ttlBoxField.setDataSet(masterDataSet);
		ttlBoxField.setColumnName("TTL_BOX");

		basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("SPA.OP_TIME"));

		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setEditable(false);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");

		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("SPA.CHK_TIME"));

		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setEditable(false);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");

		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		postTimeLabel = new JLabel();
		postTimeLabel.setText(DataModel.getDefault().getLabel("SPA.POST_TIME"));

		basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		postTimeField = new JdbTextField();
		postTimeField.setEditable(false);
		postTimeField.setDataSet(masterDataSet);
		postTimeField.setColumnName("POST_TIME");

		basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoFillerPanel = new JPanel();
		basicInfoPanel.add(basicInfoFillerPanel,
				new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());

		detailPane.addTab(DataModel.getDefault().getCaption("SPA.REMARKS"), null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksTextArea = new JdbTextArea();

		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksTextArea);
		detailFooterInfoPanel = new JPanel();
		detailFooterInfoPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterInfoPanel, BorderLayout.NORTH);
		pssInfoPanel = new PssInfoPanel();
		detailFooterInfoPanel.add(pssInfoPanel, BorderLayout.NORTH);
		pssInfoPanel.setVisible(false);
		// Input panels start hidden; their check boxes show them.
		detailAssisInputPanel = assisInputPanel = new JPanel();
		detailAssisInputPanel.setVisible(false);
		detailAssisInputPanel.setLayout(new BorderLayout());
		detailFooterInfoPanel.add(detailAssisInputPanel, BorderLayout.SOUTH);
		detailLocationInputPanel = locationInputPanel = new LocationInputPanel();
		detailLocationInputPanel.setVisible(true);
		detailAssisInputPanel.add(detailLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
		productInputPanel = new ProductInputPanel();

		detailAssisInputPanel.add(productInputPanel, BorderLayout.CENTER);
		bxiInputHolderPanel = new JPanel();
		bxiInputHolderPanel.setLayout(new BorderLayout());

		bxiFooterPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);
		bxiAssisInputPanel = bxiAssistPanel = new JPanel();
		bxiAssisInputPanel.setVisible(false);
		bxiAssisInputPanel.setLayout(new BorderLayout());

		bxiInputHolderPanel.add(bxiAssisInputPanel, BorderLayout.SOUTH);
		bxiLocationInputPanel = bxiLocationPanel = new LocationInputPanel();

		bxiAssisInputPanel.add(bxiLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
		productBxiInputPanel = new ProductBxiInputPanel();

		bxiAssisInputPanel.add(productBxiInputPanel, BorderLayout.CENTER);

		boxInputHolderPanel = new JPanel();
		boxInputHolderPanel.setLayout(new BorderLayout());
		boxFooterPanel.add(boxInputHolderPanel, BorderLayout.NORTH);
		boxAssisInputPanel = new JPanel();
		boxAssisInputPanel.setVisible(false);
		boxAssisInputPanel.setLayout(new BorderLayout());

		boxInputHolderPanel.add(boxAssisInputPanel, BorderLayout.SOUTH);
		boxLocationInputPanel = boxLocationPanel = new LocationInputPanel();

		boxAssisInputPanel.add(boxLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
		boxInputPanel = new BoxInputPanel();

		boxAssisInputPanel.add(boxInputPanel, BorderLayout.CENTER);
		//Build the form menu
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction replaces the text with the action's name, which carries the same caption.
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
		postMenuItem = new JMenuItem();
		postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		postMenuItem.setAction(postAction);
		extOpMenu.add(postMenuItem);
		unpostMenuItem = new JMenuItem();
		unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")));
		unpostMenuItem.setAction(unpostAction);
		extOpMenu.add(unpostMenuItem);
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
		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, BorderLayout.WEST);
		progressLabel = new JdbLabel();
		statusPanel.add(progressLabel);

		progressLabel.setDataSet(masterDataSet);
		progressLabel.setColumnName("PROGRESS_DESC");
		// suspendLabel and hintLabel are one label, shown when the note is suspended.
		suspendLabel = hintLabel = new JLabel();
		suspendLabel.setForeground(SystemColor.RED);

		statusPanel.add(suspendLabel);

		suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		cancelLabel = new JLabel();
		cancelLabel.setForeground(Color.RED);

		statusPanel.add(cancelLabel);

		cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		operatorInfoPanel = new JPanel();
		GridBagLayout operatorInfoLayout = new GridBagLayout();
		operatorInfoLayout.rowHeights = new int[]{5, 0, 5};
		operatorInfoLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		operatorInfoPanel.setLayout(operatorInfoLayout);
		formFooterPanel.add(operatorInfoPanel, BorderLayout.EAST);
		oprLabel = new JLabel();

		operatorInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");

		operatorInfoPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		operatorInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();

		operatorInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");

		operatorInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		operatorInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		acckLabel = new JLabel();

		operatorInfoPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

		acckNumLabel = new JdbLabel();
		operatorInfoPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acckNumLabel.setDataSet(masterDataSet);

		acckNumLabel.setColumnName("ACCK_NUM");
		acckNameLabel = new JdbLabel();
		operatorInfoPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		acckNameLabel.setDataSet(masterDataSet);
		acckNameLabel.setColumnName("ACCK_NAME");

		detailTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlQtyLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("SPA.TTL_QTY"));
		detailQtySumLabel = new JdbLabel();
		detailQtySumLabel.setDataSet(detailDataSet);
		detailQtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(detailQtySumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailSummaryFillerPanel = new JPanel();
		detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
				new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Bound to the TTL_QTY_SUM aggregate of the list.
		footerTtlQtyValueLabel = new JdbLabel();
		footerTtlQtyValueLabel.setText("0");
		footerTtlQtyValueLabel.setDataSet(masterDataSet);
		footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTtlQtyValueLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private JdbLabel boxNoteValueLabel;

	private JdbLabel boxSumLabel;

	private JLabel checkTimeLabel;

	private JdbLabel checkTimeValueLabel;

	private JLabel acckTimeLabel;

	private JdbLabel acckTimeValueLabel;

	private JLabel oprTimeLabel;

	private JdbLabel oprTimeValueLabel;

	/**
	 * Warehouse unit parked by the picker and consumed by the WAREH_NUM listener.
	 */
	private Record currentRecord = null;

	/**
	 * Product parked for the PROD_CODE listener by pickers, input panels, batch insert and the key
	 * validator; while set it also keeps the class and color listeners from looking anything up.
	 */
	private Record productRecord = null;

	private class MasterDataSetBxiUnitCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * BXI unit picker: owner units of type VE, limited by the add privilege; the record is
		 * parked in selectedRecord.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedRows = null;

			if ( (selectedRows = SysOwnerUnitSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this,
					ownerId, "VE", null,
					false, true, "PENDING_STOCK_ADJUSTMENT_NOTE_ADD")) !=
					null) {
				selectedRecord = selectedRows.getRecord(0);

				Variant var = new Variant(Variant.STRING);

				var.setString(selectedRecord.getField("UNIT_CODE").getString());

				return var;
			}
			return null;
		}
	}

	private class MasterDataSetBxiUnitCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet,
												 Column column,
												 Variant newVal) {
			// Empty clears the unit; otherwise a code not matching the parked record is looked up
			// through SysUnitHelper, failures surfacing as DataAwareException 1004 on the column.
			if (newVal.getString().length() == 0) {
				newVal.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("BXI_UNIT_ID");
				dataSet.setAssignedNull("BXI_UNIT_NAME");
			}
			else {
				if ( (selectedRecord == null) ||
						! (selectedRecord.getField("UNIT_CODE").getString().equals(newVal.
						getString()))) {
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId,
								newVal.toString(), "VE", true, PendingStockAdjustmentNoteFrame.this,
								vh1,
								vh2)) {
							throw new Exception( (String) vh2.value);
						}
						selectedRecord = ( (RecordSet) vh1.value).getRecord(0);
						// The canonical unit code replaces the typed one.
						newVal.setString(selectedRecord.getField("UNIT_CODE").getString());
					}
					catch (Exception ex) {
						throw new DataAwareException(1004,
																				 ex.getMessage(),
																				 column);
					}
				}
				dataSet.setBigDecimal("BXI_UNIT_ID",
															selectedRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("BXI_UNIT_NAME",
													selectedRecord.getField("UNIT_NAME").getString());
				selectedRecord = null;
			}
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * A new note belongs to the session's owner unit, whose ID, code and name come from the
		 * environment.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE",
												(String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_CODE"));
			dataSet.setString("UNIT_NAME",
												(String) Consumer.getDefaultConsumer().getEnv(
					"OWNER_NAME"));
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		/**
		 * Switches the product table between plain lines and the spread view.
		 */
		public void actionPerformed(ActionEvent ev) {
			try {
				// A pending edit must post first; if it fails, the check box is set back, the
				// error routed like other DataSetExceptions, and the view left unchanged.
				detailTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(detailDataSet, detailTable, ex));
				}
				else {
					throw ex;
				}
				return;
			}
			if (spreadCheckBox.isSelected()) {
				// Spread: the TdDataSet is bound and registered in detailTdDataSets for the base
				// frame; plain: unbound and unregistered.
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			}
			else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Moving to the current row again refreshes bound controls, then row and detail status
			// are recomputed.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}
	}

	private class MasterDataSetWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Resolves the warehouse number against the note's unit, then reads that warehouse's
		 * LOC_ADOPTED.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVal) throws
				Exception, DataSetException {
			// An empty value clears the warehouse, its name and LOC_ADOPTED.
			if (newVal.getString().toString().length() == 0) {
				newVal.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
				dataSet.setAssignedNull("LOC_ADOPTED");
			}
			else {
				// A picked unit with the same number is reused; otherwise SysOwnerUnit.get looks
				// it up by unit and number for type WH.
				if ( (currentRecord == null) ||
						! (currentRecord.getField("UNIT_NUM").getString().equals(newVal.
						getString()))) {
					SysOwnerUnit sysOwnerUnit = new RMIProxy(Consumer.
							getDefaultConsumer().getSession()).newStub(SysOwnerUnit.class);
					VariantHolder vh1 = new VariantHolder();
					vh1.value = new TransientRecordSet();
					VariantHolder vh2 = new VariantHolder();
					if (!sysOwnerUnit.get(dataSet.getBigDecimal("UNIT_ID"), newVal.getString(),
							"WH",
																vh1, vh2)) {
						throw new Exception( (String) vh2.value);
					}
					currentRecord = ( (RecordSet) vh1.value).getRecord(0);
				}
				Warehouse sysWarehouse;
				sysWarehouse = new RMIProxy(Consumer.getDefaultConsumer().
																								getSession()).newStub(
						Warehouse.class);
				VariantHolder vh1 = new VariantHolder();
				vh1.value = new TransientRecordSet();
				VariantHolder vh2 = new VariantHolder();
				// The warehouse record is read for LOC_ADOPTED; a refusal throws the server text
				// and leaves the previous warehouse in place.
				if (!sysWarehouse.get(
																currentRecord.getField("UNIT_ID").getNumber(),
																vh1,
																vh2)) {
					throw new Exception( (String) vh2.value);
				}
				RecordSet result = (RecordSet) vh1.value;
				dataSet.setString("LOC_ADOPTED",
													result.getRecord(0).getField("LOC_ADOPTED").getString());
				Record wh = null;
				dataSet.setBigDecimal("WAREH_ID",
															currentRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME",
													currentRecord.getField("UNIT_NAME").getString());
				// The input panels move to the new warehouse, and all product, assorted and box
				// lines are deleted.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
				detailDataSet.deleteAllRows();
				assortedDataSet.deleteAllRows();
				boxDataSet.deleteAllRows();
				currentRecord = null;
			}
		}

		public void changed(DataSet dataSet, Column column, Variant newVal) {
			if (pssInfoPanel.isVisible()||productInputPanel.isVisible()) {
				// After the change the scope refreshes when a panel is visible, and showRowStatus
				// updates location columns and panels.
				refreshWarehouseScope();
			}
			PendingStockAdjustmentNoteFrame.this.showRowStatus();
		}
	}

	private class MasterDataSetStkFormColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Clears the line sets the new stock form does not use and shows its tab: BULK keeps
		 * product lines, ASSORTED keeps assorted lines, BULK_BOXED and ASSORTED_BOXED keep box
		 * lines; any other value clears nothing.
		 */
		public void changed(DataSet dataSet, Column column, Variant newVal) {
			String stkForm = newVal.getString();

			if (stkForm.equals(StockForm.BULK)) {
				boxDataSet.deleteAllRows();
				assortedDataSet.deleteAllRows();
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
			}
			else if (stkForm.equals(StockForm.ASSORTED)) {
				boxDataSet.deleteAllRows();
				detailDataSet.deleteAllRows();
				if (detailPane.getSelectedComponent() != assortedPanel) {
					detailPane.setSelectedComponent(assortedPanel);
				}
			}
			else if (stkForm.equals(StockForm.BULK_BOXED)
							 || stkForm.equals(StockForm.ASSORTED_BOXED)) {
				assortedDataSet.deleteAllRows();
				detailDataSet.deleteAllRows();
				if (detailPane.getSelectedComponent() != boxedPanel) {
					detailPane.setSelectedComponent(boxedPanel);
				}
			}

			showRowStatus();
		}
	}

	private class DetailTdDataSetTdKeysValidateListener
			implements TdKeysValidateListener {
		/**
		 * Key check for spread rows: with class code and spec number present, the product is
		 * looked up by class, color, "#" plus spec number and edition, parked in productRecord,
		 * and its PROD_CODE written to the underlying set, whose listener copies the product
		 * fields. Without both keys PROD_CODE is nulled.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			if ( (row.getString("PROD_CLS_CODE").length() != 0) &&
					(row.getString("SPEC_NUM").length() != 0)) {
				VariantHolder vh1 = new VariantHolder();
				vh1.value = new TransientRecordSet();
				VariantHolder vh2 = new VariantHolder();
				Object[] criterion = new Object[] {
						row.getString("PROD_CLS_CODE"),
						row.getString("COLOR_CODE"),
						"#" + row.getString("SPEC_NUM"),
						row.getString("EDITION")
				};

				try {
					if (!ProductHelper.getByNumber(criterion, false,
																				 null, vh1, vh2)) {
						throw new Exception( (String) vh2.value);
					}
					productRecord = ( (RecordSet) vh1.value).getRecord(0);
					dataSet.getDataSet().setString("PROD_CODE",
																				 productRecord.getField("PROD_CODE").
																				 getString());
				}
				catch (Exception ex) {
					throw new DataSetException(ex.getMessage());
				}
			}
			else {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	private class DetailTdDataSetNavigationListener
			implements NavigationListener {
		public void navigated(NavigationEvent ev) {
			// In the spread view, row moves send the class, color and edition selection.
			if (spreadCheckBox.isSelected()) {
				sendSelectionEvent();
			}
		}
	}

	private Record batchRecord = null;

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Abolishing asks for a yes/no confirmation; any answer but yes returns without
			// calling the server.
			if (JOptionPane.showConfirmDialog(PendingStockAdjustmentNoteFrame.this, MessageFormat.format(
																								(DataModel.getDefault().getSentence(
																										"MSG_ABOLISH_OBJECT_PROMPT")),
																								DataModel.getDefault().getCaption("SPA")),
																				getTitle(),
																				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
																				!= JOptionPane.YES_OPTION){
		 return;
		}

			runAction(abolishAction);
		}
	}

	private Record locationRecord2 = null;

	private Record locationRecord = null;

	/**
	 * Checks and completes a row of any of the three detail sets before it posts; readRow is null
	 * for a new row and holds the old values when an existing row is changed. Each failure also
	 * switches to the tab that shows the row.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow readWriteRow,
		ReadRow readRow) throws Exception {
	// Location rules depend on the warehouse's LOC_ADOPTED flag.
	boolean locAdopted = BoolStr.getBoolean(masterDataSet
		.getString("LOC_ADOPTED"));

	if (dataSet == detailDataSet) {
		// Product lines: PROD_CODE is required.
		if (readWriteRow.getString("PROD_CODE").length() == 0) {
		if (detailPane.getSelectedComponent() != detailPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		throw new ColumnRequiredException(
			readWriteRow.getColumn("PROD_CODE"), detailTable);
		} else if (locAdopted) {
		// A blank location is taken from the location input panel; with no panel location either,
		// LOC_NUM is required. The value is written to the row directly.
		if (readWriteRow.getString("LOC_NUM").length() == 0) {
			locationRecord = locationInputPanel.getLocationData();
			if (locationRecord == null) {
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}
			throw new ColumnRequiredException(readWriteRow
				.getColumn("LOC_NUM"), detailTable);
			}
			readWriteRow.setString("LOC_NUM", locationRecord.getField(
				"LOC_NUM").getString());
		}
		} else if ((readWriteRow.isNull("LOC_ID") || readWriteRow
			.getBigDecimal("LOC_ID").compareTo(Global.GLOBAL_ID) != 0)
			&& !masterDataSet.getString("STK_FORM").equals(StockForm.BULK)) {
		readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		readWriteRow.setString("LOC_NUM", null);
		}

		if (readWriteRow.isNull("QTY")) {
		if (detailPane.getSelectedComponent() != detailPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		throw new ColumnRequiredException(readWriteRow.getColumn("QTY"),
			detailTable);
		}

		if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
		readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
			"MAX_LINE_NUM").add(BigDecimal.ONE));
		}

		// ROW_NUM is numbered the same way but only when it is missing.
		if (readWriteRow.isNull("ROW_NUM")) {
		readWriteRow.setBigDecimal("ROW_NUM", dataSet.getBigDecimal(
			"MAX_ROW_NUM").add(BigDecimal.ONE));
		}
	} else if (dataSet == bxiDataSet) {
		// Assorted lines: class and color are required.
		if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
			detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow
			.getColumn("PROD_CLS_CODE"), bxiTable);
		} else if (readWriteRow.isNull("COLOR_ID")) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
			detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow
			.getColumn("COLOR_CODE"), bxiTable);
		} else if (locAdopted) {
		// With locations the assorted panel's location overrides the typed one; with no panel
		// location a typed LOC_NUM is still required.
		locationRecord = bxiLocationPanel.getLocationData();
		if (locationRecord != null) {
			readWriteRow.setString("LOC_NUM", locationRecord.getField(
				"LOC_NUM").getString());
		} else {
			if (detailPane.getSelectedComponent() != assortedPanel) {
			detailPane.setSelectedComponent(assortedPanel);
			}
			if (readWriteRow.getString("LOC_NUM").length() == 0) {
			throw new ColumnRequiredException(
				readWriteRow.getColumn("LOC_NUM"), detailTable);
			}
		}
		} else {
		// Without locations assorted lines take GLOBAL_ID and no number.
		readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		readWriteRow.setString("LOC_NUM", null);
		}

		if (readWriteRow.isNull("BOX")) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
			detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow.getColumn("BOX"),
			bxiTable);
		}

		// With free items disabled each line needs a SAT.
		if (!autoCheck && readWriteRow.isNull("SAT_ID")) {
		throw new ColumnRequiredException(readWriteRow.getColumn("SAT_NUM"),
			bxiTable);
		}

		// Lines without SAT_ID compute the eigen string from their QTY columns per spec group;
		// lines with a SAT_ID, bulk lines included, reuse the stored string with any owner binding
		// stripped. An empty result means no quantities and is refused.
		String eigenStr = (readWriteRow.isNull("SAT_ID") ? SpecHelper
			.calculateEigenString(readWriteRow, "SPEC_GRP_ID", "QTY")
			: SpecHelper
				.stripEigenStringOwner(readWriteRow.getString("EGN_STR")));
		if (eigenStr.length() == 0) {
		if (detailPane.getSelectedComponent() != assortedPanel) {
			detailPane.setSelectedComponent(assortedPanel);
		}
		throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"),
			bxiTable);
		}

		// UNIT_QTY is the pieces per box, QTY$SUM over all specs: 2 of one spec and 4 of another
		// give 6.
		readWriteRow
			.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));

		// Only non-bulk lines get EGN_STR rewritten: with a BXI unit the unit is bound into it;
		// otherwise lines without SAT_ID pass checkFreeBxi and are bound to the owner when
		// bindFreeOwner is set, and lines with a SAT are bound to the owner when abolished is set.
		if (readWriteRow.isNull("BLK_SPEC_ID")) {
		if (readWriteRow.isNull("BXI_UNIT_CODE")) {
			if (readWriteRow.isNull("SAT_ID")) {
			SpecHelper.checkFreeBxi(readWriteRow.getBigDecimal("UNIT_QTY"));
			if (bindFreeOwner) {
				eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
			}
			} else {
			if (abolished) {
				eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
			}
			}
		} else {
			eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, readWriteRow
				.getBigDecimal("BXI_UNIT_ID"));
		}

		readWriteRow.setString("EGN_STR", eigenStr);
		}

		if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
		readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
			"MAX_LINE_NUM").add(BigDecimal.ONE));
		}
	} else if (dataSet == boxDataSet) {
		// Box lines: a box code is required.
		if (readWriteRow.getString("BOX_CODE").length() == 0) {
		if (detailPane.getSelectedComponent() != boxedPanel) {
			detailPane.setSelectedComponent(boxedPanel);
		}
		throw new ColumnRequiredException(
			readWriteRow.getColumn("BOX_CODE"), bxiTable);
		} else if (locAdopted) {
		// A blank location is taken from the box location panel, or LOC_NUM is required.
		if (readWriteRow.getString("LOC_NUM").length() == 0) {
			locationRecord = boxLocationPanel.getLocationData();
			if (locationRecord == null) {
			if (detailPane.getSelectedComponent() != boxedPanel) {
				detailPane.setSelectedComponent(boxedPanel);
			}
			throw new ColumnRequiredException(readWriteRow
				.getColumn("LOC_NUM"), detailTable);
			}
			readWriteRow.setString("LOC_NUM", locationRecord.getField(
				"LOC_NUM").getString());
			// The row's LOC_NUM listener does not run here; the key below and the box's lines take LOC_ID.
			readWriteRow.setBigDecimal("LOC_ID", locationRecord.getField("LOC_ID").getNumber());
		}
		} else {
		// Without locations box lines take GLOBAL_ID and no number.
		readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
		readWriteRow.setString("LOC_NUM", null);
		}
		// A box code another line has at this location is refused before its contents are added
		// below.
		validateKey(dataSet, readWriteRow, readRow);

		// BOX is forced to 1 or -1 as in the BOX listener: null or 3 becomes 1.
		if (readWriteRow.isNull("BOX")
			|| (readWriteRow.getBigDecimal("BOX")
				.compareTo(BigDecimal.ONE) != 0 && readWriteRow.getBigDecimal(
				"BOX").compareTo(BigDecimal.ONE.negate()) != 0)) {
		readWriteRow.setBigDecimal("BOX", BigDecimal.ONE);
		}

		if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
		readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
			"MAX_LINE_NUM").add(BigDecimal.ONE));
		}

		// Listeners on the target sets skip their lookups while BoxHelper writes, and suppression
		// ends in finally even if a fill-in fails.
		suppressValidation = true;
		try {
		String[] locKeys = {"LOC_ID", "LOC_NUM"};
		String[] bxiKeys = {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"};
		String[] bxiLocKeys = null;
		String[] detailKeys = {"PROD_ID", "LOC_ID"};
		String[] detailLocKeys = null;

		// New box line: the contents from the BOX_CODE lookup are added at its location, with the
		// flag false for BOX 1 and true for BOX -1; assorted lines are touched only for
		// BXI-enabled boxes.
		if (readRow == null) {
			boolean separateBox = true;
			if (readWriteRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0) {
			separateBox = false;
			}

			if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
			BoxHelper
				.fillInBxi(boxRecord, separateBox, bxiDataSet, "BOX",
					bxiKeys, locKeys, new Object[] {
						readWriteRow.getBigDecimal("LOC_ID"),
						readWriteRow.getString("LOC_NUM")},
					null, bxiLocKeys);
			}

			BoxHelper.fillInDetail(boxRecordSet, separateBox, detailDataSet,
				"QTY", detailKeys, locKeys, new Object[] {
					readWriteRow.getBigDecimal("LOC_ID"),
					readWriteRow.getString("LOC_NUM")}, null, detailLocKeys);

		} else {
			// for modification, first take the original data back out of the
			// original box, then add the new data into the target box

			boolean separateBox = false;
			// Old box out: the flag is true for an old BOX of 1, the same value the delete handler
			// uses.
			if (readRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0) {
			separateBox = true;
			}

			if (BoolStr
				.getBoolean(readRow.getString("BXI_ENABLED")) == true) {
			BoxHelper.fillInBxi(readRow.getString("BOX_CODE"),
				separateBox, bxiDataSet, "BOX", bxiKeys, locKeys,
				new Object[] {readRow.getBigDecimal("LOC_ID"),
					readRow.getString("LOC_NUM")}, null, bxiLocKeys);
			}

			BoxHelper.fillInDetail(readRow.getString("BOX_CODE"),
				separateBox, detailDataSet, "QTY", detailKeys, locKeys,
				new Object[] {readRow.getBigDecimal("LOC_ID"),
					readRow.getString("LOC_NUM")}, null, detailLocKeys);

			// New box in, with the flag set as for a new line: false for BOX 1, true for -1.
			separateBox = true;
			if (readWriteRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0) {
			separateBox = false;
			}

			if (BoolStr
				.getBoolean(readWriteRow.getString("BXI_ENABLED")) == true) {
			BoxHelper
				.fillInBxi(readWriteRow.getString("BOX_CODE"), separateBox,
					bxiDataSet, "BOX", bxiKeys, locKeys,
					new Object[] {readWriteRow.getBigDecimal("LOC_ID"),
						readWriteRow.getString("LOC_NUM")},
					null, bxiLocKeys);
			}

			BoxHelper.fillInDetail(readWriteRow.getString("BOX_CODE"),
				separateBox, detailDataSet, "QTY", detailKeys, locKeys,
				new Object[] {readWriteRow.getBigDecimal("LOC_ID"),
					readWriteRow.getString("LOC_NUM")}, null, detailLocKeys);
		}
		} finally {
		suppressValidation = false;
		}
	}
	}

	protected boolean beforeSave() {
	// Runs before the note is saved and returns true on every path. For ASSORTED notes the product
	// lines are rebuilt from the assorted lines; for BULK notes without locations each product
	// line gets LOC_ID GLOBAL_ID.
	if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED)) {
		boolean keepRows = true;
		// With masterDataSet status flag 2 set, the original STK_FORM decides: product lines are
		// reset when the note was already ASSORTED, otherwise deleted before merging.
		if ((masterDataSet.getStatus() & 2) != 0) {
		DataRow originalRow = new DataRow(masterDataSet);
		masterDataSet.getOriginalRow(masterDataSet, originalRow);
		keepRows = originalRow.getString("STK_FORM").equals(
			StockForm.ASSORTED);
		}

		if (keepRows) {
		detailDataSet.reset();
		} else {
		detailDataSet.deleteAllRows();
		}

		// The merge reads QTY and BOX from the assorted set and maps class, color, spec, edition
		// and location onto PROD_ID, PROD_CODE and LOC_ID, writing the product set's QTY.
		DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] {"QTY"},
			new String[] {"BOX"}, detailDataSet, new String[] {"PROD_CLS_ID",
				"COLOR_ID", "SPEC_ID", "EDITION", "LOC_ID"}, new String[] {
				"PROD_ID", "PROD_CODE", "LOC_ID"}, new String[] {"QTY"});
	} else if (masterDataSet.getString("STK_FORM").equals(StockForm.BULK)) {
		if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
		// Each product line is posted after its LOC_ID is set, walking from the first row while in
		// bounds.
		detailDataSet.first();
		while (detailDataSet.inBounds()) {
			detailDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
			detailDataSet.post();
			detailDataSet.next();
		}
		} else {
		return true;
		}
	}

	return true;
	}

	@Override
	protected void afterNavigate() {
	super.afterNavigate();
	// After navigation the warehouse scope follows the newly shown note when a panel that uses it
	// is visible.
	if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
		refreshWarehouseScope();
	}
	}

	/**
	 * Data collector device and format file for DOC_DTL_LOC; import is enabled only when both are
	 * non-empty.
	 */
	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	/**
	 * BOX_CODE_MATCHING_RULE, compiled into boxCodePattern; the import treats codes that match it
	 * as box candidates.
	 */
	private String boxCodeMatchingRule = null;

	private Pattern boxCodePattern = null;

	/**
	 * Class-column formula for SPA, passed to every DocProductClassColumnsExtender call.
	 */
	private String docProductFormula;

	/**
	 * DEFAULT_DAYS_IN_DOC_FILTER, or -1 when missing or not a number, which leaves the filter
	 * dates alone.
	 */
	private int dateRangeDays = -1;

	/**
	 * Updates the form for the current note: which detail tabs are enabled, whether location
	 * columns and panels appear, and which workflow actions are enabled for the selected rows and
	 * the user's privileges.
	 */
	@Override
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		String stkForm = masterDataSet.getString("STK_FORM");
		BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
		// ASSORTED_BOXED enables both the assorted and box tabs, BULK_BOXED only the box tab,
		// ASSORTED only the assorted tab; a selected tab about to be disabled is left for the
		// product tab first.
		boolean boxed = stkForm.equals(StockForm.ASSORTED_BOXED) || stkForm.equals(StockForm.BULK_BOXED);
		boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED) || stkForm.equals(StockForm.ASSORTED);
		boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

		if (!assorted && detailPane.getSelectedComponent() == assortedPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.assortedPanel), assorted);
		if (!boxed && detailPane.getSelectedComponent() == boxedPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxedPanel), boxed);

		this.hintLabel.setVisible(suspended);
		this.cancelLabel.setVisible(cancelled);

		// Without locations the LOC_NUM column is removed from each table, scanning from the last
		// column, and its column object and index remembered.
		if (!locAdopted) {
			for (int i = this.detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
				TableColumn column = this.detailTable.getColumnModel().getColumn(i);
				if (column.getIdentifier().equals("LOC_NUM")) {
					this.detailLocColumn = column;
					this.detailLocColumnIndex = i;
					this.detailTable.getColumnModel().removeColumn(column);
					break;
				}
			}
			for (int i = this.bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
				TableColumn column = this.bxiTable.getColumnModel().getColumn(i);
				if (column.getIdentifier().equals("LOC_NUM")) {
					this.assortedLocColumn = column;
					this.assortedLocColumnIndex = i;
					this.bxiTable.getColumnModel().removeColumn(column);
					break;
				}
			}
			for (int i = this.boxTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
				TableColumn column = this.boxTable.getColumnModel().getColumn(i);
				if (column.getIdentifier().equals("LOC_NUM")) {
					this.boxedLocColumn = column;
					this.boxedLocColumnIndex = i;
					this.boxTable.getColumnModel().removeColumn(column);
					break;
				}
			}
		}
		else {
			// With locations a remembered column missing from the table is added at the end and
			// moved to its old index when in range; e.g. saved index 3 with 9 columns moves column
			// 8 to 3.
			if (this.detailLocColumn != null) {
				boolean found = false;
				for (int j = this.detailTable.getColumnModel().getColumnCount() - 1; j >= 0; --j) {
					if (this.detailTable.getColumnModel().getColumn(j).getIdentifier().equals("LOC_NUM")) {
						found = true;
						break;
					}
				}
				if (!found) {
					this.detailTable.getColumnModel().addColumn(this.detailLocColumn);
					if (this.detailLocColumnIndex < this.detailTable.getColumnModel().getColumnCount()) {
						this.detailTable.getColumnModel().
								moveColumn(this.detailTable.getColumnModel().getColumnCount() - 1,
													 this.detailLocColumnIndex);
					}
				}
			}
			if (this.assortedLocColumn != null) {
				boolean found = false;
				for (int j = this.bxiTable.getColumnModel().getColumnCount() - 1; j >= 0; --j) {
					if (this.bxiTable.getColumnModel().getColumn(j).getIdentifier().equals("LOC_NUM")) {
						found = true;
						break;
					}
				}
				if (!found) {
					this.bxiTable.getColumnModel().addColumn(this.assortedLocColumn);
					if (this.assortedLocColumnIndex < this.bxiTable.getColumnModel().getColumnCount()) {
						this.bxiTable.getColumnModel().
								moveColumn(this.bxiTable.getColumnModel().getColumnCount() - 1,
													 this.assortedLocColumnIndex);
					}
				}
			}
			if (this.boxedLocColumn != null) {
				boolean found = false;
				for (int j = this.boxTable.getColumnModel().getColumnCount() - 1; j >= 0; --j) {
					if (this.boxTable.getColumnModel().getColumn(j).getIdentifier().equals("LOC_NUM")) {
						found = true;
						break;
					}
				}
				if (!found) {
					this.boxTable.getColumnModel().addColumn(this.boxedLocColumn);
					if (this.boxedLocColumnIndex < this.boxTable.getColumnModel().getColumnCount()) {
						this.boxTable.getColumnModel().
								moveColumn(this.boxTable.getColumnModel().getColumnCount() - 1,
													 this.boxedLocColumnIndex);
					}
				}
			}
		}
		// Location panels follow the note's warehouse and are shown only with locations.
		if (locAdopted) {
			this.locationInputPanel.setWarehouseId(warehId);
			this.bxiLocationPanel.setWarehouseId(warehId);
			this.boxLocationPanel.setWarehouseId(warehId);
		}
		this.locationInputPanel.setVisible(locAdopted);
		this.bxiLocationPanel.setVisible(locAdopted);
		this.boxLocationPanel.setVisible(locAdopted);

		boolean confirmable = false;
		boolean redoable = false;
		boolean checkable = false;
		boolean uncheckable = false;
		boolean suspendable = false;
		boolean resumable = false;
		boolean abolishable = false;
		boolean postable = false;
		boolean unpostable = false;
		VariantHolder holderReason = new VariantHolder();

		// All actions stay disabled while the note has unsaved changes.
		if (!this.isModified()) {
			// For a multi-row selection each action is enabled only if every selected note allows
			// it; the loop moves the master with events off and masterLoading set, and restores
			// row, events and flag in finally. E.g. one PG and one CN note disable both confirm
			// and redo.
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int savedRow = masterDataSet.getRow();
				try {
					int[] rows = this.listTable.getSelectedRows();
					confirmable = true;
					redoable = true;
					checkable = true;
					uncheckable = true;
					suspendable = true;
					resumable = true;
					abolishable = true;
					postable = true;
					unpostable = true;
					for (int r : rows) {
						masterDataSet.goToRow(r);
						warehId = masterDataSet.getBigDecimal("WAREH_ID");
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						confirmable = confirmable && progress.equals("PG") && !suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_CONFIRM", warehId, holderReason);
						redoable = redoable && progress.equals("CN") && !suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_REDO", warehId, holderReason);
						checkable = checkable && progress.equals("CN") && !suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_CHECK", warehId, holderReason);
						uncheckable = uncheckable && progress.equals("CK") && !suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNCHECK", warehId, holderReason);
						suspendable = suspendable && !suspended && !cancelled && !progress.equals("PS") &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_SUSPEND", warehId, holderReason);
						resumable = resumable && suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_RESUME", warehId, holderReason);
						abolishable = abolishable && !cancelled &&
								(progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_ABOLISH", warehId, holderReason);
						postable = postable && progress.equals("CK") && !suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_POST", warehId, holderReason);
						unpostable = unpostable && progress.equals("PS") && !suspended && !cancelled &&
								SysUserPaHelper.validate(
										null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNPOST", warehId, holderReason);
					}
				}
				finally {
					masterDataSet.goToRow(savedRow);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			}
			else {
				// Single row: confirm needs PG, redo and check CN, uncheck and post CK, unpost PS;
				// suspend anything but PS, resume a suspended note, abolish PG, CN or CK. Each
				// also needs the matching privilege for the note's warehouse, and all but resume
				// need the note not suspended, none cancelled.
				confirmable = progress.equals("PG") && !suspended && !cancelled &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_CONFIRM", warehId, holderReason);
				redoable = progress.equals("CN") && !suspended && !cancelled &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_REDO", warehId, holderReason);
				checkable = progress.equals("CN") && !suspended && !cancelled &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_CHECK", warehId, holderReason);
				uncheckable = progress.equals("CK") && !suspended && !cancelled &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNCHECK", warehId, holderReason);
				suspendable = !suspended && !cancelled && !progress.equals("PS") &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_SUSPEND", warehId, holderReason);
				resumable = suspended && !cancelled &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_RESUME", warehId, holderReason);
				abolishable = !cancelled &&
						(progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_ABOLISH", warehId, holderReason);
				// Posting a single note also accepts the STOCK_IN_PRODUCT_CLASS_ADJUST privilege.
				postable = progress.equals("CK") && !suspended && !cancelled &&
						(SysUserPaHelper.validate(
								 null, "PENDING_STOCK_ADJUSTMENT_NOTE_POST", warehId, holderReason) ||
						 SysUserPaHelper.validate(
								 null, "STOCK_IN_PRODUCT_CLASS_ADJUST", warehId, holderReason));
				unpostable = progress.equals("PS") && !suspended && !cancelled &&
						SysUserPaHelper.validate(
								null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNPOST", warehId, holderReason);
			}
		}

		// Flip each action first so the final setEnabled always fires a change notification
		this.confirmAction.setEnabled(!confirmable);
		this.redoAction.setEnabled(!redoable);
		this.checkAction.setEnabled(!checkable);
		this.uncheckAction.setEnabled(!uncheckable);
		this.suspendAction.setEnabled(!suspendable);
		this.resumeAction.setEnabled(!resumable);
		this.abolishAction.setEnabled(!abolishable);
		this.postAction.setEnabled(!postable);
		this.unpostAction.setEnabled(!unpostable);
		this.confirmAction.setEnabled(confirmable);
		this.redoAction.setEnabled(redoable);
		this.checkAction.setEnabled(checkable);
		this.uncheckAction.setEnabled(uncheckable);
		this.suspendAction.setEnabled(suspendable);
		this.resumeAction.setEnabled(resumable);
		this.abolishAction.setEnabled(abolishable);
		this.postAction.setEnabled(postable);
		this.unpostAction.setEnabled(unpostable);
	}

	@Override
	protected void showDetailStatus() {
		// Sets each detail set's editability from the stock form before the base status runs:
		// product lines for forms neither ASSORTED nor boxed, assorted lines for ASSORTED, box
		// lines for both boxed forms.
		boolean assortedForm = masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED);
		boolean boxedForm = masterDataSet.getString("STK_FORM").equals(
				StockForm.ASSORTED_BOXED) ||
				masterDataSet.getString("STK_FORM").equals(StockForm.BULK_BOXED);
		this.detailEditables.put(detailDataSet, !assortedForm && !boxedForm);
		this.detailEditables.put(bxiDataSet, assortedForm && !boxedForm);
		this.detailEditables.put(boxDataSet, boxedForm);

		super.showDetailStatus();
		// Import needs an enabled new-line action and both collector parameters; it is flipped
		// first so the final setEnabled fires a change notification.
		boolean importable = this.detailNewAction.isEnabled() &&
				this.dataCollectorDevice != null && this.dataCollectorDevice.length() > 0 &&
				this.dataCollectorFormatFile != null &&
				this.dataCollectorFormatFile.length() > 0;
		this.detailImportFromDcAction.setEnabled(!importable);
		this.detailImportFromDcAction.setEnabled(importable);
	}

	protected void initializeFilter(DataSet filterSet) {
		// Presets the list filter's date range when DEFAULT_DAYS_IN_DOC_FILTER is positive: with
		// 7, TO_DATE is today and FROM_DATE six days earlier, seven days inclusive; columns the
		// filter lacks are skipped.
		if (this.dateRangeDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String dataviewColumnId = "DOC_DATE#TO_DATE";
			if (filterSet.hasColumn(dataviewColumnId) != null) {
				filterSet.setDate(dataviewColumnId, new Date(calendar.getTimeInMillis()));
			}
			dataviewColumnId = "DOC_DATE#FROM_DATE";
			if (filterSet.hasColumn(dataviewColumnId) != null) {
				calendar.add(Calendar.DAY_OF_MONTH, -(this.dateRangeDays - 1));
				filterSet.setDate(dataviewColumnId, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void detailBatch() {
		RecordSet selectedProductSet;
		// Adds several product lines from a multi-select product picker, each with QTY 1; an
		// untouched new row is cancelled and any other edit posted first, and each product is
		// parked in productRecord so its PROD_CODE needs no lookup.
		if ( (selectedProductSet = ProductSelectDialog.select(this, null, true, false)) != null) {
			if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID")) {
				this.detailDataSet.cancel();
			}
			else {
				this.detailDataSet.post();
			}

			for (int i = 0; i < selectedProductSet.recordCount(); ++i) {
				this.productRecord = selectedProductSet.getRecord(i);
				this.detailDataSet.insertRow(false);
				this.detailDataSet.setString("PROD_CODE",
																		 this.productRecord.getField("PROD_CODE").getString());
				this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);

				this.detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder errorMessage = new VariantHolder();
		// Registers the note for printing by unit and number; a refusal is thrown as
		// RuntimeException with the server message.
		if (!DocPrintHelper.register(
				"SPA",
				masterDataSet.getBigDecimal("UNIT_ID"),
				masterDataSet.getString("SPA_NUM"),
				errorMessage)) {
			throw new RuntimeException( (String) errorMessage.value);
		}
	}

	protected Object buildReportDataSource(String reportNum) {
		// detailIndex from the report definition is one-based: "2" picks detailDataSets.get(1).
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"SPA", reportNum, "detailIndex")) - 1);
	}

	@Override
	protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow) throws
			Exception {
		// Master checks after the base ones: warehouse and stock type required; a warehouse with
		// locations refuses stock types BK and IT; a blank stock form becomes BULK.
		super.validateMaster(masterRow, oldMasterRow);

		if (masterRow.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(masterRow.getColumn("WAREH_NUM"),
																				warehNumField);
		}
		if (masterRow.getString("STK_TYPE").length() == 0) {
			throw new ColumnRequiredException(masterRow.getColumn("STK_TYPE"),
																				stkTypeComboBox);
		}
		if (BoolStr.getBoolean(masterRow.getString("LOC_ADOPTED")) &&
				(masterRow.getString("STK_TYPE").equals("BK") ||
				 masterRow.getString("STK_TYPE").equals("IT"))) {
			stkTypeComboBox.requestFocusInWindow();
			throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
					DataModel.getDefault().getCaption("SPA.STK_TYPE")));
		}
		if (masterRow.getString("STK_FORM").length() == 0) {
			masterRow.setString("STK_FORM", StockForm.BULK);
		}
	}

	protected Object prepareData() throws Exception {
	// Sets entity and key metadata, reads this note type's system parameters into fields, and
	// returns the lookup array whose slot layout prepared reads.
	entityClass = PendingStockAdjustmentNote.class;

	// Notes are keyed by unit ID and number; product lines by product and location, assorted lines
	// by class, color, edition, eigen string and location, box lines by box code and location.
	keyColumns = new String[] {"UNIT_ID","SPA_NUM"};
	uniqueColumns = new String[] {"UNIT_CODE","SPA_NUM"};
	detailKeyColumns.put(detailDataSet, new String[]{"PROD_ID","LOC_ID"});
	detailUniqueColumns.put(detailDataSet,new String[]{"PROD_CODE","LOC_NUM"});
	detailKeyColumns.put(expandedDetailDataSet,new String[]{"PROD_CLS_CODE","COLOR_ID","EDITION","EGN_STR","LOC_ID"});
	detailKeyColumns.put(boxDataSet,new String[]{"BOX_CODE","LOC_ID"});

	try {
		// A missing or non-numeric value leaves dateRangeDays at -1.
		dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
	} catch (Exception ee) {
	}

	Object[] result = new Object[12];
	 result[0]= SysCodeHelper.getRecordSet("BOOLEAN");
	 result[1]= SysCodeHelper.getRecordSet("STK_FORM");
	 result[2]= SysCodeHelper.getRecordSet("PAD_TYPE");	
	 result[3]= SysCodeHelper.getRecordSet("SPA_PROG");
	 result[4]= ColorHelper.getRecordSet();
	 result[5]= SpecHelper.getRecordSet();
	 result[6]= SpecHelper.getSpecValues();
	 result[7]= SpecHelper.getSpecCaptions();
	 result[8]= SpecHelper.getDefaultSpecNumber();
	 result[9]= SysCodeHelper.getRecordSet("EDITION");
	 result[10] = SatHelper.getRecordSet();

		 // The STK_TYPE codes are cloned and the OH entry deleted from the clone for the stock
		 // type pick list.
		 RecordSet locSet = (RecordSet)SysCodeHelper.getRecordSet("STK_TYPE").clone();
		locSet.delete(locSet.locate(0, "CODE", "OH", 0));
		result[11] = locSet;
    
		String stocktakeKind = "DOC_DTL_LOC";
		// Collector settings come from pattern tables keyed by DOC_DTL_LOC, with null as the
		// default.
		dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {stocktakeKind}, null);
		dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {stocktakeKind}, null);
	boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
	boxCodePattern = Pattern.compile(boxCodeMatchingRule);

		// The remaining flags come from pattern tables keyed by SPA and are read with BoolStr.
		allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
				get(new String[] {"SPA"}, null));
		productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
				get(new String[] {"SPA"}, null));
		checked = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
				get(new String[] {"SPA"}, null));
	boxInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).
		get(new String[] {"SPA"}, null));
	bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).
		get(new String[] {"SPA"}, null));
	
	PatternedCodeTable bxiUnitBinding = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
	// The binding table is read once with SPA plus F and once with SPA plus V.
	abolished = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"SPA", "F"}, null));
	bindFreeOwner = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"SPA", "V"}, null));
	
	autoCheck = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
		new String[] {"SPA"}, null));
	bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
		SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
		new String[] {"SPA"}, null));
	lastKey = new PatternedCodeTable(
		SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
		new String[] {"SPA"}, null);
	if (lastKey==null) lastKey="";
	 
	// Whether the note number may be edited.
	masterComponents.put(docNumberField,
			BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"SPA"}, null)));
	
	docProductFormula = DocProductClassColumnsExtender.getFormula("SPA");

	ownerName=new PatternedCodeTable(
		SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
				new String[] {"SPA"}, null);
		productBxiStockLimit=new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
				new String[] {"SPA"}, null);
	
	// Scope mode for the stock info panel, C when unset.
	filterText = new PatternedCodeTable(
			SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE")).get(
			new String[] { "SPA" }, null);
	if (filterText == null || filterText.length() == 0)
		filterText = "C";


		return result;
	}

	private TdDataSet expandedDetailDataSet;

	private TdDataSet spreadDetailDataSet;

	private JdbTextField ttlBoxField;

	private JdbTextField ttlQtyField;

	private JLabel ttlBoxLabel;

	private JLabel ttlQtyLabel;

	private JPanel bxiSummaryFillerPanel;

	private JPanel detailSummaryFillerPanel;

	private TdDataSet assortedDataSet;

	protected void prepareConditions() {
		// Adds pickers to the list's condition items: warehouses (type WH) for WAREH_NUM and
		// personnel (type US) for operator, checker and accountant numbers. Several picks give a
		// String array, one a String, and the result is true only when something was picked.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						String[] stringArray = null;
						Object object = null;
						if (item.name.equals("WAREH_NUM")) {
							RecordSet recordSet;
							if ((recordSet = SysOwnerUnitSelectDialog.select(
									PendingStockAdjustmentNoteFrame.this, ownerId, "WH",
									null, true, true)) != null) {
								if (recordSet.recordCount() > 1) {
									stringArray = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										stringArray[i] = recordSet.getRecord(i)
												.getField("UNIT_NUM")
												.getString();

									object = stringArray;
								} else
									object = recordSet.getRecord(0).getField(
											"UNIT_NUM").getString();
							}
						} else if (item.name.equals("OPR_NUM")
								|| item.name.equals("CHKR_NUM")
								|| item.name.equals("ACCK_NUM")) {
							RecordSet recordSet;
							if ((recordSet = SysOwnerPersonnelSelectDialog
									.select(PendingStockAdjustmentNoteFrame.this,
											ownerId, "US", null, true, true)) != null) {
								if (recordSet.recordCount() > 1) {
									stringArray = new String[recordSet
											.recordCount()];
									for (int i = 0; i < recordSet
											.recordCount(); i++)
										stringArray[i] = recordSet
												.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									object = stringArray;
								} else
									object = recordSet.getRecord(0).getField(
											"PRSNL_NUM").getString();
							}
						}
						if (stringArray != null)
							value.value = stringArray;
						if (object != null)
							value.value = object;

						return (object != null) ? true : false;
					}
				});
	}

	// Calls the remote note method matching the action, for every selected row when several are selected.
	private void runAction(final Action action) {
		// Selection and current row are captured on the event thread before the worker runs; row
		// IDs are collected only for multi-row selections.
		final int rows[] = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		final long[] rowIds = (rows.length > 1) ? new long[rows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";

				// The action's class decides the remote method name; each method takes (Object
				// key, VariantHolder params, VariantHolder out) and returns a Boolean.
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof PostAction)
					methodName = "post";
				else if (action instanceof UnpostAction)
					methodName = "unpost";

				Method method = PendingStockAdjustmentNote.class.getMethod(
						methodName, new Class[] { Object.class,
								VariantHolder.class, VariantHolder.class });
				VariantHolder out = new VariantHolder();
				VariantHolder params = new VariantHolder();

				PendingStockAdjustmentNote pendingStockAdjustmentNote = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(PendingStockAdjustmentNote.class);

				// Several rows: each is made current with events off to build its key, its
				// internal row ID saved for the hook, and the method called with fresh result
				// sets; the first refusal throws RemoteException with the server text, and row,
				// flag and events are restored in finally.
				if (rowIds != null) {
					boolean saveFlag = masterLoading;
					masterLoading = true;

					masterDataSet.enableDataSetEvents(false);

					Object[] dataArray = new Object[rowIds.length];

					try {
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToRow(rows[i]);

							rowIds[i] = masterDataSet.getInternalRow();

							params.value = new RecordSet[] { new TransientRecordSet(), null, null, null };

							if (!((Boolean) method.invoke(
									pendingStockAdjustmentNote, buildKey(),
									params, out)).booleanValue())
								throw new RemoteException((String) out.value);

							dataArray[i] = params.value;
						}
						return dataArray;
					} finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = saveFlag;

						masterDataSet.enableDataSetEvents(true);
					}
				}
				// Single row: one call, whose params come back holding the refreshed record sets.
				params.value = new RecordSet[] { new TransientRecordSet(), null, null, null };

				if (!((Boolean) method.invoke(pendingStockAdjustmentNote,
						buildKey(), params, out)).booleanValue())
					throw new RemoteException((String) out.value);

				return params.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object data) {
				// The hook removes itself so it runs once, then loads each result into its row by
				// internal ID (or the single result into the current row) and refreshes status.
				worker.setHook(null);

				if (rowIds != null) {
					boolean saveFlag = masterLoading;
					masterLoading = true;

					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowIds.length; i++) {
							masterDataSet.goToInternalRow(rowIds[i]);

							loadEntity((RecordSet[]) ((Object[]) data)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(savedRow);

						masterLoading = saveFlag;

						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) data);

				showStatus();
			}
		});

		worker.start();
	}

	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Rounds assorted quantities half-up to QTY_DIGIT, e.g. 2.5 with QTY_DIGIT 0 becomes
			// 3; the sign is not checked here.
			if (!value.isNull())
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
		}
	}

	private class BxiDeleteAction extends AbstractAction {

		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Deletes selected assorted lines; multiple selections are collected as internal row
			// IDs first, as in BoxDeleteAction.
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selectRow = bxiTable.getSelectedRows();
				long[] iRow = new long[selectRow.length];
				for (int i = 0; i < selectRow.length; ++i) {
					bxiDataSet.goToRow(selectRow[i]);
					iRow[i] = bxiDataSet.getInternalRow();
				}
				for (long inRow : iRow) {
					bxiDataSet.goToInternalRow(inRow);
					bxiDataSet.deleteRow();
				}
			} else
				bxiDataSet.deleteRow();
		}
	}

}
