/*
 * Swing master-detail editor for purchase application documents, built on MasterDetailFrame.
 * prepareData fetches lookup record sets and reads system parameters keyed by the document type
 * PUA; prepared loads them into local data sets and configures the spread and bxi detail views;
 * initComponents defines the master, detail and bulk columns and lays out the form. Column
 * listeners turn typed or picked numbers into ids and names through server helpers. A picked
 * record is parked in a shared field such as productRecord or bxiRecord, so the validate step
 * skips a second lookup. showRowStatus derives editability and action enablement from the current
 * row, and runAction sends document operations to the server on a worker and reloads the rows.
 */
package com.jalratro.crosslink.purchase.application.client;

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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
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
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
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
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.Action;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class PurchaseApplicationFrame extends MasterDetailFrame {
	/**
	 * Messages for this frame from the Res bundle in this class's package. This class reads
	 * MSG_NOT_SELECT_VENDER and MSG_UNMATCH_PROD_CAT_ID from it; shared sentences and captions
	 * come from DataModel.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PurchaseApplicationFrame.class.getPackage().getName()
					+ ".Res");
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem saveMenuItem;
	private JMenuItem exitMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem helpMenuItem;
	private JMenuItem closeMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenuItem confirmMenuItem;
	private JdbTextArea remarkTextArea;
	private JScrollPane remarkScrollPane;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JdbTextField ttlBoxField;

	private JLabel ttlBoxLabel;

	private JdbTextField ttlMkvField;
	private JdbTextField orderNumField;
	private JLabel label2;
	private JdbTextField field3;
	private JLabel label3;
	private JdbTextField field4;
	private JLabel label4;

	private JdbTextField ttlValField;

	private JLabel ttlValLabel;

	private JdbTextField ttlQtyField;

	private JLabel ttlQtyLabel;

	private JPanel remarkPanel;

	private JPanel basicInfoPanel;

	private JLabel lineCountValLabel;

	private JLabel lineCountLabel;

	private JdbLabel bxiTtlBoxValLabel;
	private JdbTextField field5;
	private JLabel label5;
	private JdbTextField field6;
	private JLabel label6;
	private JPanel panel1;
	private JPanel contentPanel;
	private JLabel label8;
	private JdbLabel boxSumLabel;
	private JLabel bxiTtlBoxLabel;
	private JPanel bxiLineCountPanel;

	private JPanel bxiTotalPanel;
	private JPanel bxiDetailPanel;
	private JdbTable bxiTable;
	private JButton button1;
	private JButton button2;
	private JButton button3;
	private JButton button4;
	private JPanel bxiFooterPanel;
	private JToolBar bxiToolBar;
	private TableScrollPane tableScrollPane;
	private JPanel bxiPanel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel detailNorthPanel;
	private JLabel chkrLabel;
	private JLabel label11;
	private JdbLabel chkrNameLabel;
	private JdbLabel chkrNumLabel;
	private JdbLabel dbLabel4;
	private JdbLabel dbLabel5;

	private JLabel suspendeLabelLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JdbLabel dbLabel6;

	/**
	 * Receivable warehouse types for PUA exactly as read from the parameter. It is captured before
	 * endWarehOwnerType has its '|' separators turned into ';'. prepared passes it to the filter
	 * panel as the RCV_WAREH_TYPES variable.
	 */
	private String warehOwnerType;

	private JPanel footerRightPanel;
	private JPanel footerLeftPanel;
	private JPanel detailSummaryFillPanel;
	private JdbTextField field7;
	private JLabel label14;
	private JdbTextField field8;
	private JLabel label15;
	private JPanel detailFillPanel;
	private JLabel label16;
	private JdbTextField field9;
	private JdbTextField field10;
	private JLabel label17;
	private JdbTextField field11;
	private JLabel label18;
	private JdbTextField field12;
	private JLabel label19;
	private JLabel label20;
	private JdbTextField field13;
	private JdbTextField delivWarehNameField;
	private JLabel delivWarehNameLabel;
	private JdbButton button5;
	private JdbTextField delivWarehNumField;
	private JPanel delivWarehPanel;
	private JLabel delivWarehNumLabel;
	private JdbLabel dbLabel7;

	private JLabel jLabel2;
	private JLabel detailTtlMkvLabel;
	private JdbLabel dbLabel8;

	private JLabel jLabel5;
	private JLabel detailTtlValLabel;
	private JdbLabel dbLabel9;
	private JLabel detailTtlQtyLabel;
	private JCheckBox spreadCheckBox;
	private JCheckBox productInputCheckBox;

	private JLabel jLabel16;

	/**
	 * The same StorageDataSet object as bulkDataSet; both are assigned together in initComponents.
	 * It stores the bulk (bxi) lines that bxiTdDataSet presents, and prepared extends and
	 * configures its columns under this name.
	 */
	private StorageDataSet bulkDetailDataSet;

	private StorageDataSet purApplyDataSet;
	private JCheckBox assisInfoCheckBox;
	private JdbComboBox bxiEnabledCombo;
	private JLabel bxiEnabledLabel;
	private JdbDatePicker reqdDatePicker;
	private JLabel reqdDateLabel;

	private JLabel rqdCtrlLabel;
	private JLabel docNumberLabel;
	private JdbComboBox comboBox2;

	private JdbTextField rcvWarehNumField;

	private JPanel rcvWarehPanel;
	private JdbTextField field16;
	private JLabel label29;
	private JdbButton button6;
	private JdbTextField venderNameField;
	private JPanel panel13;
	private JdbComboBox comboBox3;
	private JLabel label30;
	private JdbTextField field18;
	private JLabel label31;
	private JdbButton button7;
	private JdbTextField venderNumField;

	/**
	 * One TdDataSet created in initComponents is stored in four fields: detailTdDataSet,
	 * spreadDetailTdDataSet, classDetailDataSet and spreadDataSet. A test of the detail table
	 * against any of these names is a test for that same spread view.
	 */
	private TdDataSet spreadDetailTdDataSet;

	private JPanel venderPanel;

	private JLabel venderNumLabel;
	private JPanel panel14;
	private JLabel label32;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField docNumberField;

	private TdDataSet classDetailDataSet;
	private JLabel label34;
	private JLabel label35;
	private StorageDataSet bulkDataSet;
	private StorageDataSet dataSet1;
	private StorageDataSet colorDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet sysCodeDataSet;

	private StorageDataSet productClassDataSet;
	private StorageDataSet dataSet3;
	private StorageDataSet dataSet2;

	private StorageDataSet purTypeDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet ordTypeDataSet;

	private StorageDataSet prodCatDataSet;

	private StorageDataSet satDetailDataSet;
	private StorageDataSet puaTypeDataSet;

	private StorageDataSet rqdCtrlDataSet;
	private StorageDataSet dataSet6;
	private StorageDataSet dataSet7;
	private StorageDataSet dataSet8;
	private StorageDataSet bxiDataSet;
	private StorageDataSet bxiUnitDataSet;

	private TdDataSet detailTdDataSet;

	/**
	 * Holds the same object as bxiTdDataSet. prepared configures it under this name as the view
	 * over bulkDataSet that expands spec quantities into columns.
	 */
	private TdDataSet bxiDetailDataSet;

	private JdbLabel dbLabel1;

	private JLabel jLabel3;

	private JLabel jLabel6;

	private JLabel jLabel8;
	private TdDataSet spreadDataSet;
	private TdDataSet bxiTdDataSet;
	private JPanel footerExtendedFillPanel;
	private JdbLabel dbLabel10;
	private JLabel label36;
	private JdbLabel dbLabel11;
	private JLabel label37;
	private JPanel otherInfoPanel;
	private JPanel otherFillPanel;
	private JLabel ordTypeLabel;
	private JdbComboBox comboBox4;
	private JdbTextField field22;
	private JLabel label39;
	private JdbButton button8;
	private JdbTextField field23;
	private JPanel panel18;
	private JLabel label40;
	private JLabel bxiTtlQtyLabel;

	private JdbLabel bxiTtlQtyValLabel;
	private JdbLabel boxQtySumLabel;
	private JLabel statusLabel;
	private JdbLabel boxValSumLabel;
	/**
	 * Set from the PURCHASE_PRICE_ABSENTABLE parameter in prepareData. When true, fillPrices
	 * accepts a missing purchase price and fills a zero price at rate 1 instead of throwing the
	 * server's message.
	 */
	private boolean modified = false;
	/**
	 * Stock unit record handed from the ST_UNIT_NUM dialog to its validate step, or found there by
	 * lookup. validate reuses it only when its UNIT_NUM equals the entered value, and sets it back
	 * to null after copying the id and name.
	 */
	private Record masterRecord = null;

	/**
	 * Stock warehouse record passed from the ST_WAREH_NUM dialog to validation in the same way; it
	 * is cleared once its id and name are copied.
	 */
	private Record stWarehRecord = null;
	private Record recordA = null;
	/**
	 * End unit record handed from the END_UNIT_NUM dialog to validation. It is null between edits,
	 * so a typed number triggers a server lookup.
	 */
	private Record endUnitRecord = null;
	/**
	 * End warehouse record handed from the END_WAREH_NUM dialog to validation; it is cleared after
	 * use.
	 */
	private Record endWarehRecord = null;
	/**
	 * From DOC_NEGATIVE_QUANTITY_ALLOWED for PUA. While false, a detail QTY below zero and a bxi
	 * BOX of zero or less are rejected. The bxi per-spec QTY must be positive whatever this flag
	 * says.
	 */
	private boolean allowNegativeQty = false;
	/**
	 * Category record chosen in the PROD_CAT_ID dialog. Validation reuses it when its id equals
	 * the entered value, and clears it afterwards.
	 */
	private Record prodCatRecord = null;
	/**
	 * Filter given to the product, product-class and bxi selection dialogs and to both input
	 * panels. Its root is an AND node. It holds one PROD_CAT_ID leaf when the master row has a
	 * category, so choices stay within that category.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	/**
	 * Semicolon list of unit types allowed in the delivery and stock warehouse lookups.
	 * prepareData falls back to WH when the PUA entry is empty or missing.
	 */
	private String deliverableWarehouseTypes;
	/**
	 * Semicolon list of unit types used to look up end and receiving warehouses. It is WH when the
	 * parameter gives nothing.
	 */
	private String endWarehOwnerType;

	/**
	 * Lock setting for the product input panel when its formula is wrong. It is read for PUA and
	 * passed to setFreezeAtWrong in prepared.
	 */
	private boolean productInputLockedAtWrongFormula;
	private boolean flag2;
	/**
	 * The same lock setting for the bxi input panel.
	 */
	private boolean bxiFreezeAtWrong;

	/**
	 * Read only in prepared: while false, the BXI_UNIT_CODE and BXI_UNIT_NAME columns of the bxi
	 * view are hidden.
	 */
	private boolean bxiUnitEnabled = false;

	/**
	 * Read in prepared. It sets whether the bulk QTY column starts read-only. Together with
	 * bxiEditMode, it also decides whether the bxi view and the bxi input panel show per-spec
	 * detail.
	 */
	private boolean updBxi = true;

	/**
	 * When true, prepared makes the bulk spec columns visible and turns on bulk input in the bxi
	 * input panel.
	 */
	private boolean bulkBxiEnabled = true;

	/**
	 * Mode code compared case-insensitively with N and B in prepared. N or B shows SAT_NAME. N
	 * alone hides the spec breakdown when updBxi is false.
	 */
	private String bxiEditMode = "";

	/**
	 * Product class column formula for PUA from DocProductClassColumnsExtender. prepared extends
	 * the detail and bulk columns with it. docClass holds the same value and is used when filling
	 * or clearing those extended columns.
	 */
	private String docClassId;

	private String bxiUnitColumnNames;

	/**
	 * PRODUCT_INPUT_STOCK_LIMIT for PUA, passed to the product input panel; productInputStockLimit
	 * holds the same value.
	 */
	private String stockLimit;
	/**
	 * From DOC_BXI_UNIT_BINDING with keys PUA and F: whether validateDetail binds the owner into
	 * the eigen string of a line taken from a SAT.
	 */
	private boolean bindOwnerOnSat = false;
	/**
	 * From DOC_BXI_UNIT_BINDING with keys PUA and V: the same binding for free lines that have no
	 * SAT.
	 */
	private boolean bindOwnerOnFreeBxi = false;

	/**
	 * From FREE_PRODUCT_BXI_ENABLED for PUA. While false, validateDetail requires a SAT on every
	 * bxi line.
	 */
	private boolean freeBxiAllowed = true;
	private boolean bxiUnitVisible = false;

	private boolean freeBxiEnabled = true;
	private boolean flag7 = true;
	/**
	 * BULK_PRODUCT_BXI_ENABLED for PUA, passed to the bxi selection dialog under the key
	 * BULK_BXI_ENABLED.
	 */
	private boolean blkSpecVisible = true;
	private String productBxiDisplayMode = "";

	/**
	 * ASSORTED_STOCK_UNIT_UNBINDING as a raw value. validateDetail treats null and N alike and
	 * treats S as depending on the owner. Any other value leaves binding to the SAT and free-line
	 * settings.
	 */
	private String assortedStockUnitUnbinding = null;
	private String pendingMessage = null;
	private String docClass;
	/**
	 * PSX_MANDATORY_FIELDS as a semicolon list of master column names. validateMaster requires
	 * each listed field. prepared colors the matching captions through bxiUnitColumnNames, which
	 * holds the same string.
	 */
	private String highlightFields;
	private String productInputStockLimit;
	private String bxiStockLimit;
	/**
	 * The REQD_DATE column removed from the detail table when RQD_CTRL is not PD. It is kept with
	 * its index so showRowStatus can put it back in place.
	 */
	private TableColumn detailReqdDateColumn = null;
	private int detailReqdDateColumnIndex = -1;
	/**
	 * The REQD_DATE column removed from the bxi table in the same way; its former index is kept in
	 * selectedColumnIndex.
	 */
	private TableColumn selectedColumn = null;
	private int selectedColumnIndex = -1;
	/**
	 * Holds DEFAULT_DAYS_IN_DOC_FILTER. It stays -1 when the parameter is missing or not a number,
	 * and initializeFilter then leaves the date range alone.
	 */
	private int columnIndex = -1;

	/**
	 * Edit listener on the master data set. When a row is inserted, it fills UNIT_ID, UNIT_CODE
	 * and UNIT_NAME from the session's owner settings. It also picks the application type by
	 * itself when puaTypeDataSet offers exactly one type; with several types the user must choose.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			if (puaTypeDataSet.rowCount() == 1) {
				dataSet.setString("PUA_TYPE", puaTypeDataSet.getString("PUA_TYPE"));
			}
		}

	}

	/**
	 * Validates END_UNIT_NUM. Empty input nulls the end unit and everything under it. Otherwise
	 * the number is resolved among the owner's VE units, reusing endUnitRecord when the dialog
	 * just supplied that number. A new end unit always nulls the end warehouse, because the
	 * warehouse lookup is scoped to the unit. A failed lookup becomes a DataAwareException tied to
	 * endUnitField.
	 */
	private class MasterDataSetEndUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant newVal) {
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);
				set.setAssignedNull("END_UNIT_ID");
				set.setAssignedNull("END_UNIT_NAME");
				set.setAssignedNull("END_WAREH_ID");
				set.setAssignedNull("END_WAREH_NUM");
				set.setAssignedNull("END_WAREH_NAME");
			} else {
				// The empty branch below means the dialog already delivered this exact unit, so no
				// server call is needed.
				if (endUnitRecord != null
						&& endUnitRecord.getField("UNIT_NUM").getString()
								.equals(newVal.getString())) {
					;
				} else {
					VariantHolder rs = new VariantHolder();

					rs.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					// SysUnitHelper fills rs with the matching unit or fills reason with a
					// message. A false result is turned into an exception, so both failure paths
					// end in the same DataAwareException.
					try {
						if (SysUnitHelper.get(ownerId, newVal.toString(), "VE",
								true, PurchaseApplicationFrame.this, rs, reason)) {
							endUnitRecord = ((RecordSet) rs.value).getRecord(0);

							// Writes back the UNIT_NUM of the found unit, so the stored value is
							// the unit's own number rather than the text typed.
							newVal.setString(endUnitRecord
									.getField("UNIT_NUM").getString());
						} else
							throw new Exception((String) reason.value);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, endUnitField);
					}
				}

				set.setBigDecimal("END_UNIT_ID", endUnitRecord.getField(
						"UNIT_ID").getNumber());

				set.setString("END_UNIT_NAME", endUnitRecord.getField(
						"UNIT_NAME").getString());

				set.setAssignedNull("END_WAREH_ID");

				set.setAssignedNull("END_WAREH_NUM");

				set.setAssignedNull("END_WAREH_NAME");

				// The record is used up here, so the next edit starts without a cached record.
				endUnitRecord = null;
			}

			// Refreshes captions and action states that depend on the master row.
			showRowStatus();
		}
	}

	/**
	 * Opens the owner-unit dialog for the owner's VE units. The chosen record is left in
	 * endUnitRecord for the validate step. A cancelled dialog returns null.
	 */
	private class MasterDataSetEndUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			RecordSet rs;
			String types = "VE", usage = null;

			if ((rs = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationFrame.this, ownerId, types, usage,
					false, true)) == null)
				return null;

			endUnitRecord = rs.getRecord(0);

			Variant v = new Variant(Variant.STRING);

			v.setString(endUnitRecord.getField("UNIT_NUM").getString());

			return v;
		}
	}

	/**
	 * Validates END_WAREH_NUM. The warehouse must belong to the end unit already on the row and
	 * have one of the endWarehOwnerType types. Empty input nulls the warehouse id and name.
	 */
	private class MasterDataSetEndWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant newVal)
				throws Exception {
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);
				set.setAssignedNull("END_WAREH_ID");
				set.setAssignedNull("END_WAREH_NAME");
			} else {
				BigDecimal endUnitId = set.getBigDecimal("END_UNIT_ID");

				// A null or zero END_UNIT_ID counts as no end unit: focus moves to the end unit
				// field and the edit fails with the required-field message.
				if (endUnitId == null || endUnitId.intValue() == 0) {
					endUnitField.requestFocusInWindow();

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"END_UNIT.END_UNIT_NUM")));
				}

				if (endWarehRecord != null
						&& endWarehRecord.getField("UNIT_NUM").getString()
								.equals(newVal.getString())) {
					;
				} else {
					VariantHolder rs = new VariantHolder();

					rs.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					try {
						if (SysUnitHelper.get(endUnitId, newVal.toString(),
								endWarehOwnerType, true,
								PurchaseApplicationFrame.this, rs, reason)) {
							endWarehRecord = ((RecordSet) rs.value)
									.getRecord(0);

							newVal.setString(endWarehRecord.getField(
									"UNIT_NUM").getString());
						} else
							throw new Exception((String) reason.value);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, endWarehField);
					}
				}

				set.setBigDecimal("END_WAREH_ID", endWarehRecord.getField(
						"UNIT_ID").getNumber());

				set.setString("END_WAREH_NAME", endWarehRecord.getField(
						"UNIT_NAME").getString());

				endWarehRecord = null;
			}
		}
	}

	/**
	 * When no end unit is set, shows the required-field message and focuses the end unit field
	 * instead of opening the dialog. Otherwise it lists warehouses owned by the end unit.
	 */
	private class MasterDataSetEndWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			BigDecimal endUnitId = set.getBigDecimal("END_UNIT_ID");

			if (endUnitId == null || endUnitId.intValue() == 0) {
				set.setAssignedNull("END_UNIT_ID");
				set.setAssignedNull("END_WAREH_NAME");

				JOptionPane.showMessageDialog(PurchaseApplicationFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"END_UNIT.END_UNIT_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				endUnitField.requestFocusInWindow();

				return null;
			}

			RecordSet rs;
			String types = endWarehOwnerType, usage = null;

			if ((rs = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationFrame.this, endUnitId, types, usage,
					false, true)) == null)
				return null;

			endWarehRecord = rs.getRecord(0);

			Variant v = new Variant(Variant.STRING);

			v.setString(endWarehRecord.getField("UNIT_NUM").getString());

			return v;
		}
	}

	/**
	 * Validates PROD_CAT_ID. A non-empty new category first asks whether to clear existing lines;
	 * if the user declines, newVal is reset to the current value and the change does nothing. The
	 * category is resolved through the ProductCategory service unless the dialog supplied it.
	 * PROD_CAT_NAME is then filled, and conditionTree is rebuilt so both input panels are bounded
	 * by the new value.
	 */
	private class MasterDataSetProdCatIdColumnChangeLister extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant newVal)
				throws Exception {
			String prodCatId = newVal.getString();

			if (prodCatId.length() == 0)
				set.setAssignedNull("PROD_CAT_NAME");
			else {
				// Clearing the category does not prompt; only setting a value does.
				if (!confirmClearDetail(DataModel.getDefault().getCaption(
						"PROD_CAT.PROD_CAT_ID"))) {
					// Writing back the current value, instead of throwing, makes the field simply
					// revert with no error shown.
					newVal.setString(set.getString("PROD_CAT_ID"));

					return;
				}

				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(prodCatId)) {
					// A stub for the ProductCategory service is created from the default
					// consumer's session for each lookup.
					ProductCategory productCategory = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(ProductCategory.class);

					VariantHolder pPrcs = new VariantHolder();

					pPrcs.value = new TransientRecordSet();

					VariantHolder pMessage = new VariantHolder();

					if (productCategory.get(prodCatId, pPrcs, pMessage)) {
						prodCatRecord = ((RecordSet) pPrcs.value).getRecord(0);
					} else {
						throw new Exception((String) pMessage.value);
					}
				}

				set.setString("PROD_CAT_NAME", prodCatRecord.getField(
						"PROD_CAT_NAME").getString());

				prodCatRecord = null;
			}

			// Limit the product inputs to the selected category
			conditionTree.setRoot(new ConditionJointNode("AND"));

			// With an empty category the AND root gets no child, which removes the bound.
			if (prodCatId.length() != 0) {
				ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID",
						RecordFieldFormat.STRING, "LL");

				node.setString(prodCatId);
				conditionTree.addChildLast(conditionTree.getRoot(), node);
			}

			productInputPanel.setBound(conditionTree);

			productBxiInputPanel.setBound(conditionTree);
		}
	}

	/**
	 * Opens the category frame in selection mode; the picked record goes to prodCatRecord for the
	 * validate step.
	 */
	private class MasterDataSetProdCatIdColumnCustomEditLister implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			RecordSet rs;

			if ((rs = (new ProductCategoryFrame()).select(
					PurchaseApplicationFrame.this, false, false)) == null)
				return null;

			prodCatRecord = rs.getRecord(0);

			Variant v = new Variant(Variant.STRING);

			v.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

			return v;
		}
	}

	/**
	 * Listener on PUA_TYPE. validate guards a change with confirmClearDetail and reverts the value
	 * if the user keeps the lines. changed copies the chosen type's control settings into the
	 * master row.
	 */
	private class MasterDataSetPuaTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant pVar)
				throws Exception, DataSetException {
			if (!confirmClearDetail(DataModel.getDefault().getCaption(
					"PUA.PUA_TYPE"))) {
				pVar.setString(set.getString("PUA_TYPE"));

				return;
			}
		}

		public void changed(DataSet set, Column column, Variant pVar) {
			// Reloads puaTypeControl for the new type. For an unknown type, the defaults from
			// reset are what get copied.
			puaTypeControl.load(pVar.getString(), puaTypeDataSet);

			// Copy the control settings of the chosen application type
			set.setString("PSX_TYPE", puaTypeControl.psxType);

			set.setString("RQD_CTRL", puaTypeControl.rqdCtrl);

			set.setString("BXI_ENABLED", BoolStr
					.getString(puaTypeControl.bxiEnabled));

			set.setString("SLA_AUTO_GEN", BoolStr
					.getString(puaTypeControl.slaAutoGen));

			set.setString("SLA_AUTO_CHK", BoolStr
					.getString(puaTypeControl.slaAutoChk));

			// Takes the type's fixed category when it has one, otherwise nulls PROD_CAT_ID.
			// showRowStatus then makes the category field editable only in the second case.
			if (puaTypeControl.prodCatId != null
					&& puaTypeControl.prodCatId.length() > 0)
				set.setString("PROD_CAT_ID", puaTypeControl.prodCatId);
			else
				set.setAssignedNull("PROD_CAT_ID");
		}
	}
	/**
	 * Owner unit id from the session environment, read when the frame is created. It is the owner
	 * for vender, end unit and filter lookups, and the comparison point for binding an owner into
	 * an eigen string.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	/**
	 * Row checks run when a line of detailDataSet or bxiTdDataSet is posted. Required values are
	 * checked in order. For the first one missing, the tab holding that table is selected and a
	 * ColumnRequiredException names the column. A line that passes gets a LINE_NUM and has its
	 * prices checked by DocChecker. Bxi lines also get UNIT_QTY and an owner-bound eigen string.
	 */
	protected void validateDetail(DataSet source, ReadWriteRow detail,
																ReadRow oldDetail) throws Exception {
		if (source == this.detailDataSet) {
			if (detail.getString("PROD_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("PROD_CODE"), this.detailTable);
			}
			else if (detail.isNull("UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("UNIT_PRICE"), this.detailTable);
			}
			else if (detail.isNull("DISC_RATE")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("DISC_RATE"), this.detailTable);
			}
			else if (detail.isNull("QTY")) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("QTY"), this.detailTable);
			}
			else {
				if (detail.isNull("LINE_NUM") || source.isEditingNewRow()) {
					detail.setBigDecimal("LINE_NUM",
															 source.getBigDecimal("MAX_LINE_NUM").add(
							BigDecimal.ONE));
				}

				DocChecker.validatePrice(detail, null);
			}
		}
		else if (source == this.bxiTdDataSet) {
			// A bxi line needs a product class, a color, prices and a box count, and also a SAT
			// when free lines are not allowed.
			if (detail.getString("PROD_CLS_CODE").length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("PROD_CLS_CODE"), this.bxiTable);
			}
			else if (detail.isNull("COLOR_ID")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("COLOR_CODE"), this.bxiTable);
			}
			else if (detail.isNull("UNIT_PRICE")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("UNIT_PRICE"), this.detailTable);
			}
			else if (detail.isNull("DISC_RATE")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("DISC_RATE"), this.detailTable);
			}
			else if (detail.isNull("BOX")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("BOX"), this.bxiTable);
			}
			else if (!this.freeBxiAllowed && detail.isNull("SAT_ID")) {
				if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
					this.detailPane.setSelectedComponent(this.bxiPanel);
				}
				throw new ColumnRequiredException(
						detail.getColumn("SAT_NUM"), this.bxiTable);
			}
			else {
				// egnStr is the stored string, which may carry an owner. noOwner is its form
				// without an owner: computed from the spec quantities for a free line, or stripped
				// from the SAT's string otherwise.
				String egnStr = detail.getString("EGN_STR");
				String noOwner = detail.isNull("SAT_ID") ?
						SpecHelper.calculateEigenString(detail, "SPEC_GRP_ID", "QTY") :
						SpecHelper.stripEigenStringOwner(detail.getString("EGN_STR"));
				// An empty eigen string means no spec quantity was entered; this is reported
				// against EGN_STR.
				if (noOwner.length() == 0) {
					if (this.detailPane.getSelectedComponent() != this.bxiPanel) {
						this.detailPane.setSelectedComponent(this.bxiPanel);
					}
					throw new ColumnRequiredException(
							detail.getColumn("EGN_STR"), this.bxiTable);
				}
				// UNIT_QTY takes QTY$SUM, the total over the spec columns for one box. The
				// calc-fields listener multiplies the same total by BOX.
				detail.setBigDecimal("UNIT_QTY",
														 detail.getBigDecimal("QTY$SUM"));
				// Owner binding applies only to lines without a bulk spec.
				if (detail.isNull("BLK_SPEC_ID")) {
					BigDecimal egnStrOwnerId = SpecHelper.getEigenStringOwner(egnStr);
					// The existing owner is kept when unbinding is off (null or N), or when it is
					// S and the owner differs from ownerId. Example: with S and a line already
					// owned by ownerId, the else branch runs, and the free-line or SAT setting
					// decides whether ownerId is bound.
					if (egnStrOwnerId != null &&
							(this.assortedStockUnitUnbinding == null ||
							 this.assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
							 this.assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
							 egnStrOwnerId.compareTo(this.ownerId) != 0)) {
						noOwner = SpecHelper.bindEigenStringOwner(noOwner, egnStrOwnerId);
					}
					else {
						if (detail.isNull("SAT_ID")) {
							// Free lines are checked with their unit quantity before any owner is
							// bound.
							SpecHelper.checkFreeBxi(detail.getBigDecimal("UNIT_QTY"));
							if (this.bindOwnerOnFreeBxi) {
								noOwner = SpecHelper.bindEigenStringOwner(noOwner, this.ownerId);
							}
						}
						else if (this.bindOwnerOnSat) {
							noOwner = SpecHelper.bindEigenStringOwner(noOwner, this.ownerId);
						}
					}
					detail.setString("EGN_STR", noOwner);
				}
				// Unlike detail lines, a bxi line keeps an existing LINE_NUM even while new; only
				// a null one is filled from MAX_LINE_NUM + 1.
				if (detail.isNull("LINE_NUM")) {
					detail.setBigDecimal("LINE_NUM",
															 source.getBigDecimal("MAX_LINE_NUM").
															 add(new BigDecimal(1)));
				}

				DocChecker.validatePrice(detail, null);
			}
		}
	}
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private ReuseAction reuseAction = new ReuseAction();
	private CloseDocAction closeDocAction = new CloseDocAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction bxiBatchAction = new BxiBatchAction();
	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private BigDecimal unknownId = Global.UNKNOWN_ID;
	private PuaTypeControl puaTypeControl = new PuaTypeControl();
	private String checkTarget = ""; //$NON-NLS-1$

	private Record venderRecord = null;

	private JCheckBox bxiAutoSearchCheckBox;

	private JLabel jLabel7;

	private JLabel jLabel9;

	private JLabel venderBarcodeLabel;
	private Record productRecord = null;
	private Record colorRecord = null;
	private Record specRecord = null;
	private Record bxiRecord = null;


	/**
	 * Fetches everything needed from the server before the form opens. It registers the entity
	 * class and the key columns used to match master rows and detail and bxi lines. It collects
	 * thirteen lookup record sets into the array handed to prepared, and reads system parameters
	 * into fields. Most parameters are PatternedCodeTable entries looked up with the PUA document
	 * key, some with a second key.
	 */
	protected Object prepareData() throws Exception {
		entityClass = PurchaseApplication.class;
		keyColumns = new String[]{"UNIT_ID", "PUA_NUM"};
		// Detail lines are matched by PROD_CODE. Bxi lines are matched by class, color, edition
		// and eigen string, the same keys the bxi input listener locates on.
		detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
		detailKeyColumns.put(bxiTdDataSet, new String[]{"PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR"});
		// The array slots are fixed: prepared loads slots 0 to 5 and 9 to 12 into lookup data
		// sets, and uses slots 6 to 8 as the spread key values, captions and default key value.
		Object[] ret = new Object[13];
		ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		ret[1] = SysCodeHelper.getRecordSet("PSX_PROG");
		ret[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
		ret[3] = BusinessTypeHelper.getByUserDocType(null, "PUA");
		ret[4] = ColorHelper.getRecordSet();
		ret[5] = SpecHelper.getRecordSet();
		ret[6] = SpecHelper.getSpecValues();
		ret[7] = SpecHelper.getSpecCaptions();
		ret[8] = SpecHelper.getDefaultSpecNumber();
		ret[9] = SysCodeHelper.getRecordSet("EDITION");
		ret[10] = ProductCategoryHelper.getRecordSet();
		ret[11] = SysCodeHelper.getRecordSet("ORD_TYPE");
		ret[12] = SatHelper.getRecordSet();
		// One parameter feeds two fields: highlightFields for the checks in validateMaster,
		// bxiUnitColumnNames for caption colors in prepared.
		bxiUnitColumnNames = highlightFields = SysParameterHelper.getValue("PSX_MANDATORY_FIELDS");
		// Decides how privileges are scoped. checkPurchasePrivilege compares it with VENDER,
		// WAREHOUSE and VENDER AND WAREHOUSE. The vender and department dialogs pass an add or
		// modify privilege code only for the targets they recognize.
		checkTarget = SysParameterHelper
				.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
		modified = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("PURCHASE_PRICE_ABSENTABLE"));
		allowNegativeQty = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
						.get(new String[]{"PUA"}, null));

		deliverableWarehouseTypes = new PatternedCodeTable(
				SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"))
				.get(new String[]{"PUA"}, null);
		// The '|' separators become ';', so a value such as WH|SH is used as WH;SH.
		if (deliverableWarehouseTypes != null
				&& deliverableWarehouseTypes.length() > 0) {
			deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll(
					"\\|", ";");
		} else {
			deliverableWarehouseTypes = "WH";
		}
		// The chained assignment gives warehOwnerType the raw value. The ';' conversion below
		// changes only endWarehOwnerType.
		warehOwnerType = endWarehOwnerType = new PatternedCodeTable(SysParameterHelper
				.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
				new String[]{"PUA"}, null);
		if (endWarehOwnerType != null && endWarehOwnerType.length() > 0) {
			endWarehOwnerType = endWarehOwnerType.replaceAll("\\|", ";");
		} else {
			endWarehOwnerType = "WH";
		}
		// BoolStr turns each parameter string into a boolean.
		productInputLockedAtWrongFormula = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[]{"PUA"}, null));
		bxiFreezeAtWrong = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper
								.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
						.get(new String[]{"PUA"}, null));
		PatternedCodeTable docBxiUnitBinding = new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		bindOwnerOnSat = BoolStr.getBoolean(docBxiUnitBinding.get(new String[]{
				"PUA", "F"}, null));
		bindOwnerOnFreeBxi = BoolStr.getBoolean(docBxiUnitBinding
				.get(new String[]{"PUA", "V"}, null));
		bxiUnitVisible = BoolStr
				.getBoolean(new PatternedCodeTable(
						SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
						.get(new String[]{"PUA"}, null));
		freeBxiAllowed = freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[]{"PUA"},
				null));
		// Whether the document number field is editable is recorded per component in
		// masterComponents, from DOC_NUMBER_EDITABLE for PUA.
		masterComponents.put(docNumberField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[]{"PUA"}, null)));
		docClassId = docClass = DocProductClassColumnsExtender.getFormula("PUA");

		blkSpecVisible = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
				.get(new String[]{"PUA"}, null));

		productBxiDisplayMode = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_DISPLAY_MODE"))
				.get(new String[]{"PUA"}, null);
		// After this point the display mode is never null; an absent PUA entry becomes the empty
		// string.
		if (productBxiDisplayMode == null) {
			productBxiDisplayMode = "";
		}

		assortedStockUnitUnbinding = SysParameterHelper
				.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

		// Two fields receive the product input stock limit. bxiStockLimit below is read separately
		// for the bxi panel.
		stockLimit = productInputStockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
				.get(new String[]{"PUA"}, null);
		bxiStockLimit = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
				.get(new String[]{"PUA"}, null);

		// A missing or non-numeric value is swallowed, and columnIndex stays -1.
		try {
			columnIndex = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		return ret;
	}
	/**
	 * Delivery warehouse record passed from the DELIV_WAREH_NUM dialog to validation; it is
	 * cleared after use.
	 */
	private Record delivWarehRecord = null;

	/**
	 * Listener on PROD_CLS_CODE of detailDataSet, also reached from the bxi data set through
	 * BxiDataSetProdClsCodeColumnChangeListener. It resolves a class code into class id, name,
	 * spec group, quantity digits and extended columns, and fills prices. It copies color and
	 * edition when the class has a single one. Empty input nulls all of these.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Returns at once while the product code or color listener is filling the row. Those
			// listeners set PROD_CLS_CODE from their own record, and this one must not start a
			// second lookup.
			if (PurchaseApplicationFrame.this.productRecord != null
					|| PurchaseApplicationFrame.this.colorRecord != null) {
				return;
			}

			String str = value.getString();

			if (str.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						PurchaseApplicationFrame.this.docClass, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// bxiRecord is supplied by the class dialog, the bxi batch action or the bxi input
				// panel; only a typed code needs the server.
				if (PurchaseApplicationFrame.this.bxiRecord == null) {
					VariantHolder resultSets = new VariantHolder();

					// The helper takes an array of record sets; only the first is prepared and
					// read.
					resultSets.value = new TransientRecordSet[2];
					((TransientRecordSet[]) resultSets.value)[0] = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					if (!ProductClassHelper.get(str, true,
							PurchaseApplicationFrame.this, resultSets, error)) {
						throw new Exception((String) error.value);
					}

					PurchaseApplicationFrame.this.bxiRecord = (((RecordSet[]) resultSets.value)[0])
							.getRecord(0);
					value.setString(PurchaseApplicationFrame.this.bxiRecord
							.getField("PROD_CLS_CODE").getString());
				}

				try {
					String prodCatId = PurchaseApplicationFrame.this.masterDataSet
							.getString("PROD_CAT_ID");

					// The category match is by prefix. With category 01 on the master, a class in
					// category 0105 passes and one in 02 is rejected with MSG_UNMATCH_PROD_CAT_ID.
					if (prodCatId.length() != 0
							&& !PurchaseApplicationFrame.this.bxiRecord
									.getField("PROD_CAT_ID").getString().startsWith(prodCatId)) {
						throw new Exception(MessageFormat.format(
								PurchaseApplicationFrame.resourceBundle
										.getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {
										value.getString(), prodCatId }));
					}

					dataSet.setBigDecimal("PROD_CLS_ID",
							PurchaseApplicationFrame.this.bxiRecord.getField("PROD_CLS_ID")
									.getNumber());
					// Needs the PROD_CLS_ID set on the line above. Without a vender on the master,
					// fillPrices throws and the class edit fails.
					fillPrices(dataSet);
					dataSet.setString("PROD_NAME",
							PurchaseApplicationFrame.this.bxiRecord.getField("PROD_NAME")
									.getString());
					dataSet.setString("SPEC_GRP_ID",
							PurchaseApplicationFrame.this.bxiRecord.getField("SPEC_GRP_ID")
									.getString());
					dataSet.setBigDecimal("QTY_DIGIT",
							PurchaseApplicationFrame.this.bxiRecord.getField("QTY_DIGIT")
									.getNumber());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							PurchaseApplicationFrame.this.docClass,
							(StorageDataSet) dataSet,
							PurchaseApplicationFrame.this.bxiRecord);

					// Color is copied only when the class is not multi-color and has a color.
					// Edition follows the same rule. A null result leaves the line's value
					// untouched.
					BigDecimal colorId = !BoolStr
							.getBoolean(PurchaseApplicationFrame.this.bxiRecord.getField(
									"MULTI_COLOR").getString())
							&& !PurchaseApplicationFrame.this.bxiRecord.getField("COLOR_ID")
									.isNull() ? PurchaseApplicationFrame.this.bxiRecord.getField(
							"COLOR_ID").getNumber()
							: null;
					String edition = !BoolStr.getBoolean(PurchaseApplicationFrame.this.bxiRecord
							.getField("MULTI_EDITION").getString())
							&& !PurchaseApplicationFrame.this.bxiRecord.getField("EDITION")
									.isNull() ? PurchaseApplicationFrame.this.bxiRecord
							.getField("EDITION").getString() : null;

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}

					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// Cleared even when a check throws, so a stale record cannot stand in for a
					// later lookup.
					PurchaseApplicationFrame.this.bxiRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the product class dialog filtered by conditionTree and parks the choice in bxiRecord
	 * for validation.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet bxiSelected = null;

			bxiSelected = ProductClassSelectDialog.select(
					PurchaseApplicationFrame.this,
					PurchaseApplicationFrame.this.conditionTree, false, false);

			if (bxiSelected != null) {
				PurchaseApplicationFrame.this.bxiRecord = bxiSelected.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(PurchaseApplicationFrame.this.bxiRecord.getField(
						"PROD_CLS_CODE").getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Listener on PROD_CODE of detailDataSet, also used by the bxi data set and the spread view.
	 * It resolves a product code into product and class ids, class code, name, quantity digits,
	 * spec group, extended columns, color, spec and edition. Because it sets PROD_CLS_CODE and
	 * COLOR_ID while productRecord is non-null, those two listeners return without their own
	 * lookups.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String str = value.getString();

			if (str.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						PurchaseApplicationFrame.this.docClass, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// productRecord may come from the dialog, batch input, the input panel or the
				// spread keys listener. It is reused only when its code equals the entered one.
				if (PurchaseApplicationFrame.this.productRecord == null
						|| !PurchaseApplicationFrame.this.productRecord.getField(
								"PROD_CODE").getString().equals(str)) {
					VariantHolder resultSet = new VariantHolder();

					resultSet.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					if (!ProductHelper.getByNumber(str, true,
							PurchaseApplicationFrame.this, resultSet, error)) {
						throw new Exception((String) error.value);
					}

					PurchaseApplicationFrame.this.productRecord = ((RecordSet) resultSet.value)
							.getRecord(0);
					value.setString(PurchaseApplicationFrame.this.productRecord
							.getField("PROD_CODE").getString());
				}

				try {
					String prodCatId = PurchaseApplicationFrame.this.masterDataSet
							.getString("PROD_CAT_ID");

					if (prodCatId.length() != 0
							&& !PurchaseApplicationFrame.this.productRecord.getField(
									"PROD_CAT_ID").getString().startsWith(prodCatId)) {
						throw new Exception(MessageFormat.format(
								PurchaseApplicationFrame.resourceBundle
										.getString("MSG_UNMATCH_PROD_CAT_ID"), new Object[] {
										value.getString(), prodCatId }));
					}

					dataSet.setBigDecimal("PROD_ID",
							PurchaseApplicationFrame.this.productRecord.getField("PROD_ID")
									.getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID",
							PurchaseApplicationFrame.this.productRecord.getField(
									"PROD_CLS_ID").getNumber());
					dataSet.setString(
							"PROD_CLS_CODE",
							PurchaseApplicationFrame.this.productRecord
									.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME",
							PurchaseApplicationFrame.this.productRecord.getField("PROD_NAME")
									.getString());
					dataSet
							.setBigDecimal(
									"QTY_DIGIT",
									PurchaseApplicationFrame.this.productRecord.getField(
											"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID",
							PurchaseApplicationFrame.this.productRecord.getField(
									"SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(
							PurchaseApplicationFrame.this.docClass,
							(StorageDataSet) dataSet,
							PurchaseApplicationFrame.this.productRecord);
					dataSet.setBigDecimal("COLOR_ID",
							PurchaseApplicationFrame.this.productRecord.getField("COLOR_ID")
									.getNumber());
					dataSet.setBigDecimal("SPEC_ID",
							PurchaseApplicationFrame.this.productRecord.getField("SPEC_ID")
									.getNumber());
					dataSet.setString("EDITION",
							PurchaseApplicationFrame.this.productRecord.getField("EDITION")
									.getString());

					// Prices are filled here only when the detail table shows detailDataSet
					// itself. In spread mode, the batch and input-panel paths fill them.
					if (dataSet == PurchaseApplicationFrame.this.detailDataSet
							&& PurchaseApplicationFrame.this.detailTable.getDataSet() == PurchaseApplicationFrame.this.detailDataSet) {
						fillPrices(dataSet);
					}
				} finally {
					// Cleared in finally, so the next edit starts clean even after a failure.
					PurchaseApplicationFrame.this.productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet productSelected = null;

			productSelected = ProductSelectDialog.select(
					PurchaseApplicationFrame.this,
					PurchaseApplicationFrame.this.conditionTree, false, false);

			if (productSelected != null) {
				PurchaseApplicationFrame.this.productRecord = productSelected
						.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(PurchaseApplicationFrame.this.productRecord.getField(
						"PROD_CODE").getString());

				return value;
			}

			return null;
		}
	}

	/**
	 * Listener on QTY of the detail lines. validate rounds the value half-up to the line's
	 * QTY_DIGIT, then rejects negatives unless they are allowed. For example, 1.235 becomes 1.24
	 * with two digits, and 2.5 becomes 3 with none. changed recomputes VAL and MKV.
	 */
	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				BigDecimal qty = value.getBigDecimal();

				// Zero passes this check; only values below zero are refused.
				if (!PurchaseApplicationFrame.this.allowNegativeQty
						&& qty.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault()
							.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] { DataModel.getDefault().getCaption("PSX_DTL.QTY"),
									Integer.valueOf(0) }));
				}
			}
		}
	}

	/**
	 * A new UNIT_PRICE recomputes FNL_PRICE, and the FNL_PRICE listener then recomputes VAL.
	 */
	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcPrice(column);
		}
	}

	/**
	 * Switches the detail table between the plain lines and the spread view. Any pending edit is
	 * posted first. On failure, the checkbox is flipped back and the error is dispatched to the
	 * registered exception listeners, or rethrown when there are none. The view therefore never
	 * changes while a row is unposted.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				PurchaseApplicationFrame.this.detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				PurchaseApplicationFrame.this.spreadCheckBox
						.setSelected(!PurchaseApplicationFrame.this.spreadCheckBox
								.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(PurchaseApplicationFrame.this.detailDataSet,
									PurchaseApplicationFrame.this.detailTable, ex));
				} else {
					throw ex;
				}

				return;
			}

			// Spread mode wraps detailDataSet in the shared TdDataSet, shows it in the table and
			// records it in detailTdDataSets. Leaving spread mode detaches the wrapper and removes
			// the entry.
			if (PurchaseApplicationFrame.this.spreadCheckBox.isSelected()) {
				PurchaseApplicationFrame.this.spreadDetailTdDataSet
						.setDataSet(PurchaseApplicationFrame.this.detailDataSet);
				PurchaseApplicationFrame.this.detailTable.setDataSet(PurchaseApplicationFrame.this.spreadDetailTdDataSet);
				PurchaseApplicationFrame.this.detailTdDataSets.put(
						PurchaseApplicationFrame.this.detailDataSet, PurchaseApplicationFrame.this.spreadDetailTdDataSet);
			} else {
				PurchaseApplicationFrame.this.spreadDetailTdDataSet.setDataSet(null);
				PurchaseApplicationFrame.this.detailTable.setDataSet(PurchaseApplicationFrame.this.detailDataSet);
				PurchaseApplicationFrame.this.detailTdDataSets
						.remove(PurchaseApplicationFrame.this.detailDataSet);
			}

			// The info panel shows its detail part only in spread mode. The status refreshes
			// afterwards reflect whichever data set the table now shows.
			PurchaseApplicationFrame.this.pssInfoPanel
					.setDetailVisible(PurchaseApplicationFrame.this.spreadCheckBox.isSelected());
			PurchaseApplicationFrame.this.detailTable.getDataSet()
					.goToRow(PurchaseApplicationFrame.this.detailTable.getDataSet().getRow());
			PurchaseApplicationFrame.this.showRowStatus();
			PurchaseApplicationFrame.this.showDetailStatus();
		}
	}

	/**
	 * Sends the current product to the info panel when the spread view moves.
	 * DetailDataSetNavigationListener covers the plain view, so only one of the two reacts at a
	 * time.
	 */
	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(NavigationEvent e) {
			if (PurchaseApplicationFrame.this.spreadCheckBox.isSelected()) {
				PurchaseApplicationFrame.this.sendPssInfoEvent();
			}
		}
	}

	/**
	 * Runs when key cells of the spread view change. With class and spec present, it finds the
	 * product for the class, color code, spec number prefixed by #, and edition, and writes its
	 * PROD_CODE into the underlying row. A missing class or spec nulls PROD_CODE instead. Errors
	 * surface as DataSetException.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet td, ReadWriteRow keys) {
			if (keys.getString("PROD_CLS_CODE").length() == 0
					|| keys.getString("SPEC_NUM").length() == 0) {
				td.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder resultSet = new VariantHolder();

				resultSet.value = new TransientRecordSet();

				VariantHolder error = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
							keys.getString("PROD_CLS_CODE"), keys.getString("COLOR_CODE"),
							"#" + keys.getString("SPEC_NUM"), keys.getString("EDITION") },
							false, null, resultSet, error)) {
						throw new Exception((String) error.value);
					}

					// Left set so the PROD_CODE listener, fired by the next line, uses this record
					// instead of looking it up again; that listener clears it.
					PurchaseApplicationFrame.this.productRecord = ((RecordSet) resultSet.value)
							.getRecord(0);
					td.getDataSet().setString(
							"PROD_CODE",
							PurchaseApplicationFrame.this.productRecord.getField("PROD_CODE")
									.getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Listener on BXI_ENABLED. Turning bxi on discards the plain lines and moves to the bxi tab;
	 * turning it off discards the bxi lines. While editing, a document therefore holds lines of
	 * only one kind.
	 */
	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (BoolStr.getBoolean(value.getString())) {
				PurchaseApplicationFrame.this.detailDataSet.deleteAllRows();
			} else {
				PurchaseApplicationFrame.this.bxiTdDataSet.deleteAllRows();
			}

			if (BoolStr.getBoolean(value.getString())) {
				if (PurchaseApplicationFrame.this.detailPane.getSelectedComponent() == PurchaseApplicationFrame.this.detailPanel) {
					PurchaseApplicationFrame.this.detailPane
							.setSelectedComponent(PurchaseApplicationFrame.this.bxiPanel);
				}
			}

			PurchaseApplicationFrame.this.showRowStatus();
		}
	}

	/**
	 * Validates DELIV_WAREH_NUM. A vender must be chosen first; without one, an error dialog is
	 * shown, focus goes to the vender field and the method returns. The warehouse is looked up
	 * among the vender's units of a deliverable type. Empty input nulls the id and name.
	 */
	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			BigDecimal venderId = dataSet.getBigDecimal("VENDER_ID");

			if (venderId == null || venderId.intValue() == 0) {
				JOptionPane.showMessageDialog(PurchaseApplicationFrame.this,
						PurchaseApplicationFrame.resourceBundle
								.getString("MSG_NOT_SELECT_VENDER"),
						PurchaseApplicationFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				PurchaseApplicationFrame.this.venderNumField.requestFocusInWindow();
				return;
			}

			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if (PurchaseApplicationFrame.this.delivWarehRecord == null
						|| !PurchaseApplicationFrame.this.delivWarehRecord.getField(
								"UNIT_NUM").getString().equals(value.getString())) {
					VariantHolder resultSets = new VariantHolder();

					resultSets.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					try {
						if (!SysUnitHelper.get(venderId, value.toString(),
								PurchaseApplicationFrame.this.deliverableWarehouseTypes, true,
								PurchaseApplicationFrame.this, resultSets, error)) {
							throw new Exception((String) error.value);
						}

						PurchaseApplicationFrame.this.delivWarehRecord = ((RecordSet) resultSets.value)
								.getRecord(0);
						value.setString(PurchaseApplicationFrame.this.delivWarehRecord
								.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(), column,
								PurchaseApplicationFrame.this.delivWarehNumField);
					}
				}

				dataSet.setBigDecimal("DELIV_WAREH_ID",
						PurchaseApplicationFrame.this.delivWarehRecord
								.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME",
						PurchaseApplicationFrame.this.delivWarehRecord
								.getField("UNIT_NAME").getString());
				PurchaseApplicationFrame.this.delivWarehRecord = null;
			}

		}
	}
	private Record recordJ = null;
	private Record rcvWarehRecord = null;

	private JdbTextField stUnitNumField;

	private JdbTextField stWarehNumField;
	private Record deptRecord = null;
	/**
	 * Name of the price column recalcPrice is handling. It is non-null only during that call. The
	 * writes recalcPrice makes fire the same listeners again, and while the field is set those
	 * calls return at once instead of recursing.
	 */
	private String currentPriceColumn = null;

	/**
	 * Keeps UNIT_PRICE, DISC_RATE and FNL_PRICE consistent after one of them changes. A new unit
	 * price or rate sets FNL_PRICE to their product: 100 × 0.8 = 80. A new FNL_PRICE derives the
	 * rate (60 / 100 = 0.6); with no or zero unit price, it copies FNL_PRICE into UNIT_PRICE at
	 * rate 1. A null FNL_PRICE nulls both. The FNL_PRICE listener still computes VAL, because
	 * recalcAmounts has no guard.
	 */
	private void recalcPrice(Column column) {
		if (this.currentPriceColumn == null) {
			this.currentPriceColumn = column.getColumnName();
			try {
				DataSet detail = column.getDataSet();
				if (this.currentPriceColumn.equals("UNIT_PRICE") ||
						this.currentPriceColumn.equals("DISC_RATE")) {
					// If either factor is missing, the final price is nulled.
					if (detail.isNull("UNIT_PRICE") || detail.isNull("DISC_RATE")) {
						detail.setAssignedNull("FNL_PRICE");
					}
					else {
						detail.setBigDecimal("FNL_PRICE",
																 new BigDecimal(detail.getBigDecimal(
								"UNIT_PRICE").doubleValue() *
								detail.getBigDecimal("DISC_RATE").doubleValue()));
					}
				}
				else if (detail.isNull("FNL_PRICE")) {
					detail.setAssignedNull("UNIT_PRICE");
					detail.setAssignedNull("DISC_RATE");
				}
				else if (detail.isNull("UNIT_PRICE") ||
								 detail.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
					detail.setBigDecimal("UNIT_PRICE",
															 detail.getBigDecimal("FNL_PRICE"));
					detail.setBigDecimal("DISC_RATE",
															 new BigDecimal(1));
				}
				else {
					detail.setBigDecimal("DISC_RATE",
															 new BigDecimal(detail.getBigDecimal(
							"FNL_PRICE").doubleValue() / detail.getBigDecimal(
							"UNIT_PRICE").doubleValue()));
				}
			}
			finally {
				this.currentPriceColumn = null;
			}
		}
	}

	/**
	 * Recomputes line amounts from the changed column: VAL = FNL_PRICE × QTY and MKV =
	 * MK_UNIT_PRICE × QTY. A change to QTY updates both amounts; a change to a price updates only
	 * its own. For example, FNL_PRICE 80 with QTY 3 gives VAL 240 and leaves MKV alone. A null QTY
	 * nulls both amounts, and a null price nulls its amount.
	 */
	private void recalcAmounts(Column column) {
		DataSet detail = column.getDataSet();
		String columnName = column.getColumnName();
		if (detail.isNull("QTY")) {
			detail.setAssignedNull("VAL");
			detail.setAssignedNull("MKV");
		}
		else {
			if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
				if (detail.isNull("FNL_PRICE")) {
					detail.setAssignedNull("VAL");
				}
				else {
					detail.
							setBigDecimal("VAL",
														new BigDecimal(detail.getBigDecimal("FNL_PRICE").
																					 doubleValue() * detail.getBigDecimal(
							"QTY").doubleValue()));
				}
			}
			if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
				if (detail.isNull("MK_UNIT_PRICE")) {
					detail.setAssignedNull("MKV");
				}
				else {
					detail.
							setBigDecimal("MKV",
														new BigDecimal(detail.getBigDecimal("MK_UNIT_PRICE").
																					 doubleValue() * detail.getBigDecimal(
							"QTY").doubleValue()));
				}
			}
		}
	}

	/**
	 * Applies a new RQD_CTRL. For SG, the master date picker is the one in use, so REQD_DATE is
	 * nulled on every detail and bxi line. For PD, dates are per line, so the master REQD_DATE is
	 * nulled. Other codes change nothing.
	 */
	private void clearReqdDate(Column column) {
		DataSet master = column.getDataSet();
		if (master.getString("RQD_CTRL").equals("SG")) {
			// Events are off while the cursor walks the lines, so neither the table nor the row
			// listeners react to each step. finally turns them back on even after an error.
			this.detailDataSet.enableDataSetEvents(false);
			try {
				this.detailDataSet.first();
				while (this.detailDataSet.inBounds()) {
					this.detailDataSet.setAssignedNull("REQD_DATE");
					this.detailDataSet.next();
				}
			}
			finally {
				this.detailDataSet.enableDataSetEvents(true);
			}
			this.bxiTdDataSet.enableDataSetEvents(false);
			try {
				this.bxiTdDataSet.first();
				while (this.bxiTdDataSet.inBounds()) {
					this.bxiTdDataSet.setAssignedNull("REQD_DATE");
					this.bxiTdDataSet.next();
				}
			}
			finally {
				this.bxiTdDataSet.enableDataSetEvents(true);
			}
		}
		else if (master.getString("RQD_CTRL").equals("PD")) {
			master.setAssignedNull("REQD_DATE");
		}
	}
	private JPanel controlInfoPanel;
	private JPanel controlFillPanel;

	/**
	 * Builds the column sets of the master, detail and bulk data sets and wires the lookup
	 * listeners to their columns. It then lays out the form: header fields, detail summaries and
	 * toolbar checkboxes, the bxi tab, the basic, control and other info tabs, remarks, the
	 * extra-operations menu and the footer totals. Lookup data sets are created empty here and
	 * filled by prepared.
	 */
	private void initComponents() throws Exception {
			puaTypeDataSet = new StorageDataSet();
			sysCodeDataSet = new StorageDataSet();
			progressDataSet = new StorageDataSet();
			rqdCtrlDataSet = new StorageDataSet();
			editionDataSet = new StorageDataSet();
			prodCatDataSet = new StorageDataSet();
			ordTypeDataSet = new StorageDataSet();
			satDataSet = new StorageDataSet();

	  Column puaId = new Column();
	  puaId.setVisible(0);
	  puaId.setModel("PUA.UNIT_ID");

	  Column deptVisibleNum = new Column();
	  deptVisibleNum.setVisible(0);
	  deptVisibleNum.setModel("SYS_UNIT.UNIT_CODE");

	  Column deptVisibleName = new Column();
	  deptVisibleName.setVisible(0);
	  deptVisibleName.setModel("SYS_UNIT.UNIT_NAME");

	  Column puaNum = new Column();
	  puaNum.setModel("PUA.PUA_NUM");

	  Column puaDocDate = new Column();
	  puaDocDate.setModel("PSX.DOC_DATE");

	  Column puaType = new Column();
	  puaType.addColumnChangeListener(new MasterDataSetPuaTypeColumnChangeListener());
	  puaType.setVisible(0);
	  puaType.setModel("PUA.PUA_TYPE");

	  Column puaTypeDesc = new Column();

	  // Description columns are pick-list lookups. PUA_TYPE_DESC shows the DESCRIPTION of the
	  // puaTypeDataSet row whose PUA_TYPE equals the master PUA_TYPE, and the combo box bound to
	  // it lets the type be chosen by description.
	  puaTypeDesc.setPickList(new PickListDescriptor(puaTypeDataSet,
			  new String[] { "PUA_TYPE" },
			  new String[] { "DESCRIPTION" },
			  new String[] { "PUA_TYPE" }, "DESCRIPTION", true));
	  puaTypeDesc.setModel("PUA_TYPE.PUA_TYPE_DESC");

	  Column psxType = new Column();
	  psxType.setVisible(0);
	  psxType.setModel("PSX.PSX_TYPE");

	  Column psxNum = new Column();
	  psxNum.setModel("PUA.PSX_NUM");

	  Column rcvWarehId = new Column();
	  rcvWarehId.setVisible(0);
	  rcvWarehId.setModel("PSX.RCV_WAREH_ID");

	  Column rcvWarehNum = new Column();
	  // Each lookup column pairs a custom-edit listener, reached from its find button, with a
	  // change listener that validates typed or picked numbers.
	  rcvWarehNum.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
	  rcvWarehNum.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
	  rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

	  Column rcvWarehName = new Column();
	  rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

	  Column deptId = new Column();
	  deptId.setModel("PUA.DEPT_ID");
	  deptId.setVisible(0);

	  Column deptNum = new Column();
	  deptNum.setModel("DEPARTMENT.DEPT_NUM");
	  deptNum.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
	  deptNum.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());
      
	  Column deptName = new Column();
	  deptName.setModel("DEPARTMENT.DEPT_NAME");

	  Column endUnitId = new Column();
	  endUnitId.setVisible(0);
	  endUnitId.setModel("PSX.END_UNIT_ID");

	  Column endUnitNum = new Column();
	  // setCustomEditable lets the column use the custom-edit listener added next.
	  endUnitNum.setCustomEditable(true);
	  endUnitNum.addColumnCustomEditListener(new MasterDataSetEndUnitNumColumnCustomEditListener());
	  endUnitNum.addColumnChangeListener(new MasterDataSetEndUnitNumColumnChangeListener());
	  endUnitNum.setModel("END_UNIT.END_UNIT_NUM");

	  Column endUnitName = new Column();
	  endUnitName.setModel("END_UNIT.END_UNIT_NAME");

	  Column endWarehId = new Column();
	  endWarehId.setVisible(0);
	  endWarehId.setModel("PSX.END_WAREH_ID");

	  Column endWarehNum = new Column();
	  endWarehNum.setCustomEditable(true);
	  endWarehNum.addColumnCustomEditListener(new MasterDataSetEndWarehNumColumnCustomEditListener());
	  endWarehNum.addColumnChangeListener(new MasterDataSetEndWarehNumColumnChangeListener());
	  endWarehNum.setModel("END_WAREH.END_WAREH_NUM");

	  Column endWarehName = new Column();
	  endWarehName.setModel("END_WAREH.END_WAREH_NAME");

	  Column puaAutoGen = new Column();
	  puaAutoGen.setVisible(0);
	  puaAutoGen.setModel("PSX.PUA_AUTO_GEN");

	  Column puaAutoGenDesc = new Column();

	  // sysCodeDataSet holds the BOOLEAN codes loaded in prepared. Every flag column maps to its
	  // description through it, each through its own code column.
	  puaAutoGenDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
								 new String[] { "CODE" },
								 new String[] { "DESCRIPTION" },
								 new String[] { "PUA_AUTO_GEN" }, "DESCRIPTION", true));
	  puaAutoGenDesc.setModel("SYS_CODE_DESC.PUA_AUTO_GEN_DESC");

	  Column puaAutoChk = new Column();
	  puaAutoChk.setVisible(0);
	  puaAutoChk.setModel("PSX.PUA_AUTO_CHK");

	  Column puaAutoChkDesc = new Column();

	  puaAutoChkDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
							 new String[] { "CODE" },
							 new String[] { "DESCRIPTION" },
							 new String[] { "PUA_AUTO_CHK" }, "DESCRIPTION", true));
	  puaAutoChkDesc.setModel("SYS_CODE_DESC.PUA_AUTO_CHK_DESC");

	  Column venderId = new Column();
	  venderId.setVisible(0);
	  venderId.setModel("PSX.VENDER_ID");

	  Column venderNum = new Column();
	  venderNum.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
	  venderNum.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());
	  venderNum.setModel("VENDER.VENDER_NUM");

	  Column venderName = new Column();
	  venderName.setModel("VENDER.VENDER_NAME");

	  Column venderInvid = new Column();
	  venderInvid.setVisible(0);
	  venderInvid.setModel("PSX.VDR_INVD");

	  Column venderInvidDesc = new Column();
	  venderInvidDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
											 new String[] { "CODE" },
										   new String[] { "DESCRIPTION" },
									 new String[] { "VDR_INVD" }, "DESCRIPTION", true));
	  venderInvidDesc.setModel("SYS_CODE_DESC.VDR_INVD_DESC");

	  Column delivWarehId = new Column();
	  delivWarehId.setVisible(0);
	  delivWarehId.setModel("PSX.DELIV_WAREH_ID");

	  Column delivWarehNum = new Column();
	  delivWarehNum.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
	  delivWarehNum.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
	  delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

	  Column delivWarehName = new Column();
	  delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      
	  Column stUnitId = new Column();
	  stUnitId.setVisible(0);
	  stUnitId.setModel("PSX.ST_UNIT_ID");

	  Column stUnitNum = new Column();
	  stUnitNum.setCustomEditable(true);
	  stUnitNum.addColumnChangeListener(new MasterDataSetStUnitNumColumnChangeListener());
	  stUnitNum.addColumnCustomEditListener(new MasterDataSetStUnitNumColumnCustomEditListener());
	  stUnitNum.setModel("ST_UNIT.ST_UNIT_NUM");
      
	  Column stUnitName = new Column();
	  stUnitName.setModel("ST_UNIT.ST_UNIT_NAME");

	  Column stWarehId = new Column();
	  stWarehId.setVisible(0);
	  stWarehId.setModel("PSX.ST_WAREH_ID");
      
	  Column stWarehNum = new Column();
	  stWarehNum.setCustomEditable(true);
	  stWarehNum.addColumnCustomEditListener(new MasterDataSetStWarehNumColumnCustomEditListener());
	  stWarehNum.addColumnChangeListener(new MasterDataSetStWarehNumColumnChangeListener());
	  stWarehNum.setModel("ST_WAREH.ST_WAREH_NUM");
      
	  Column stWarehName = new Column();
	  stWarehName.setModel("ST_WAREH.ST_WAREH_NAME");
      
	  Column slaGen = new Column();
	  slaGen.setVisible(0);
	  slaGen.setModel("PSX.SLA_GEN");

	  Column slaGenDesc = new Column();
	  slaGenDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
						   new String[] { "CODE" },
						   new String[] { "DESCRIPTION" },
						   new String[] { "SLA_GEN" }, "DESCRIPTION", true));
	  slaGenDesc.setModel("SYS_CODE_DESC.SLA_GEN_DESC");
      
	  Column autoGenSla = new Column();
	  autoGenSla.setVisible(0);
	  autoGenSla.setModel("PSX.SLA_AUTO_GEN");
      
	  Column autoGenSlaDesc = new Column();
	  autoGenSlaDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
						   new String[] { "CODE" },
						   new String[] { "DESCRIPTION" },
						   new String[] { "SLA_AUTO_GEN" }, "DESCRIPTION", true));
	  autoGenSlaDesc.setModel("SYS_CODE_DESC.SLA_AUTO_GEN_DESC");
      
	  Column autoChkSla = new Column();
	  autoChkSla.setVisible(0);
	  autoChkSla.setModel("PSX.SLA_AUTO_CHK");

	  Column autoChkSlaDesc = new Column();
	  autoChkSlaDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
						   new String[] { "CODE" },
						   new String[] { "DESCRIPTION" },
						   new String[] { "SLA_AUTO_CHK" }, "DESCRIPTION", true));
	  autoChkSlaDesc.setModel("SYS_CODE_DESC.SLA_AUTO_CHK_DESC");

	  Column rqdCtrl = new Column();
	  rqdCtrl.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
	  rqdCtrl.setVisible(0);
	  rqdCtrl.setModel("PSX.RQD_CTRL");

	  Column rqdCtrlDesc = new Column();
	  rqdCtrlDesc.setPickList(new PickListDescriptor(rqdCtrlDataSet,
					  new String[] { "CODE" },
					  new String[] { "DESCRIPTION" },
					  new String[] { "RQD_CTRL" }, "DESCRIPTION", true));
	  rqdCtrlDesc.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

	  Column psxProdCatId = new Column();
	  psxProdCatId.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
	  psxProdCatId.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
	  psxProdCatId.setModel("PSC.PROD_CAT_ID");

	  Column prodCatName =  new Column();
	  prodCatName.setCalcType(3);
	  prodCatName.setPickList(new PickListDescriptor(prodCatDataSet,
			  new String[] {"PROD_CAT_ID"},
			  new String[] {"PROD_CAT_NAME"},
			  new String[] {"PROD_CAT_ID"},
			  "PROD_CAT_NAME", true));
	  prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
      
	  Column psxOrdType = new Column();
	  psxOrdType.setModel("PSC.ORD_TYPE");
	  psxOrdType.setVisible(0);

	  Column psxOrdTypeDesc = new Column();
	  psxOrdTypeDesc.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
	  psxOrdTypeDesc.setPickList(new PickListDescriptor(ordTypeDataSet,
			  new String[] { "CODE" },
			  new String[] { "DESCRIPTION" },
			  new String[] { "ORD_TYPE" }, "DESCRIPTION", true));

	  Column reqdDate = new Column();
	  reqdDate.setModel("PSX.REQD_DATE");

	  Column bxiEnabled = new Column();
	  bxiEnabled.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
	  bxiEnabled.setVisible(0);
	  bxiEnabled.setModel("PSX.BXI_ENABLED");

	  Column bxiEnabledDesc = new Column();

	  bxiEnabledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
								  new String[] { "CODE" },
								  new String[] { "DESCRIPTION" },
							  new String[] { "BXI_ENABLED" }, "DESCRIPTION",
							  true));
	  bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

	  Column ttlQty = new Column();
	  ttlQty.setModel("PSX.TTL_QTY");

	  Column ttlBox = new Column();
	  ttlBox.setModel("PSX.TTL_BOX");
      
	  Column ttlVal = new Column();
	  ttlVal.setModel("PSX.TTL_VAL");
      
	  Column ttlMkv = new Column();
	  ttlMkv.setModel("PSX.TTL_MKV");
      
	  Column oprId = new Column();
	  oprId.setVisible(0);
	  oprId.setModel("PSX.OPR_ID");

	  Column oprCode = new Column();
	  oprCode.setModel("OPR.OPR_CODE");

	  Column oprName = new Column();
	  oprName.setModel("OPR.OPR_NAME");

	  Column opTime = new Column();
	  opTime.setModel("PSX.OP_TIME");

	  Column chkrId = new Column();
	  chkrId.setVisible(0);
	  chkrId.setModel("PUA.CHKR_ID");

	  Column chkrNum = new Column();
	  chkrNum.setModel("CHKR.CHKR_NUM");

	  Column chkrName = new Column();
	  chkrName.setModel("CHKR.CHKR_NAME");
      
	  Column chkTime = new Column();
	  chkTime.setModel("PUA.CHK_TIME");
      
	  Column effective = new Column();
	  effective.setVisible(0);
	  effective.setModel("PSX.EFFECTIVE");

	  Column effectiveDesc = new Column();
	  effectiveDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
											 new String[] { "CODE" },
									   new String[] { "DESCRIPTION" },
									  new String[] { "EFFECTIVE" }, "DESCRIPTION",
									  true));
	  effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

	  Column progress = new Column();
	  progress.setVisible(0);
	  progress.setModel("PSX.PROGRESS");

	  Column progressDesc = new Column();
	  progressDesc.setPickList(new PickListDescriptor(progressDataSet,
										 new String[] { "CODE" },
										 new String[] { "DESCRIPTION" },
										 new String[] { "PROGRESS" }, "DESCRIPTION",
										 true));
	  progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      
	  Column suspended = new Column();
	  suspended.setVisible(0);
	  suspended.setModel("PUA.SUSPENDED");

	  Column suspendedDesc = new Column();
	  suspendedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
			  new String[] { "CODE" },
			  new String[] { "DESCRIPTION" },
			  new String[] { "SUSPENDED" }, "DESCRIPTION",
			  true));
	  suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
      
	  Column cancelled = new Column();
	  cancelled.setVisible(0);
	  cancelled.setModel("PSX.CANCELLED");

	  Column cancelledDesc = new Column();
	  cancelledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
										 new String[] { "CODE" },
										 new String[] { "DESCRIPTION" },
										 new String[] { "CANCELLED" }, "DESCRIPTION",
										 true));
	  cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

	  Column remarks = new Column();
	  remarks.setModel("PSX.REMARKS");
      
	  // Aggregates over the loaded master rows; the footer labels show TTL_QTY_SUM and
	  // TTL_VAL_SUM.
	  Column ttlQtySum = new Column();
	  ttlQtySum.setModel("PSX.TTL_QTY");
	  ttlQtySum.setColumnName("TTL_QTY_SUM");
	  ttlQtySum.setAgg(new AggDescriptor(null,"TTL_QTY",new SumAggOperator()));
	  ttlQtySum.setCalcType(2);
      
	  Column ttlValSum = new Column();
	  ttlValSum.setModel("PSX.TTL_VAL");
	  ttlValSum.setColumnName("TTL_VAL_SUM");
	  ttlValSum.setAgg(new AggDescriptor(null,"TTL_VAL",new SumAggOperator()));
	  ttlValSum.setCalcType(2);
      
	  // The column order defines the master data set. Hidden id columns sit next to the visible
	  // number and name columns they belong to.
	  this.masterDataSet.setColumns(new Column[] {
					puaId, deptVisibleNum, deptVisibleName,
					puaNum, psxNum, puaDocDate,
					puaType, puaTypeDesc, psxType,
					delivWarehId, delivWarehNum, delivWarehName,
					deptId, deptNum, deptName,
					stUnitId, stUnitNum, stUnitName,
					stWarehId, stWarehNum, stWarehName,
					puaAutoGen, puaAutoGenDesc,
					puaAutoChk, puaAutoChkDesc,
					venderId, venderNum, venderName,
					rcvWarehId, rcvWarehNum, rcvWarehName,
					endUnitId, endUnitNum, endUnitName,
					endWarehId, endWarehNum, endWarehName,
					venderInvid, venderInvidDesc,
					autoGenSla, autoGenSlaDesc,
					slaGen, slaGenDesc,
					autoChkSla, autoChkSlaDesc,
					rqdCtrl, rqdCtrlDesc,
					psxProdCatId, prodCatName, psxOrdType, psxOrdTypeDesc, reqdDate,
					bxiEnabled, bxiEnabledDesc, 
					ttlQty, ttlBox, ttlVal, ttlMkv,
					oprId, oprCode, oprName, opTime,
					chkrId, chkrNum, chkrName, chkTime,
					effective, effectiveDesc,
					progress, progressDesc,
					suspended, suspendedDesc,
					cancelled, cancelledDesc, remarks, 
					ttlQtySum, ttlValSum
	  });
	  // Opened before any component binds to it.
	  this.masterDataSet.open();

	  colorDataSet = new StorageDataSet();
	  specDataSet = new StorageDataSet();

	  Column boxProdId = new Column();
	  boxProdId.setVisible(0);
	  boxProdId.setModel("PSX_DTL.PROD_ID");
      
	  // Product code is the key of plain detail lines; its listener fills the other product
	  // columns.
	  Column prodCode = new Column();
	  prodCode.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
	  prodCode.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
	  prodCode.setCustomEditable(true);
	  prodCode.setModel("PRODUCT.PROD_CODE");
      
	  Column prodClsIdBulk = new Column();
	  prodClsIdBulk.setVisible(0);
	  prodClsIdBulk.setModel("PROD_CLS.PROD_CLS_ID");

	  // Hidden in the plain table but still carrying listeners. The bxi class listeners fetch and
	  // call the ones registered on this column, and the spread view uses it as a key.
	  Column prodClsCodeBulk = new Column();
	  prodClsCodeBulk.setCustomEditable(true);
	  prodClsCodeBulk.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
	  prodClsCodeBulk.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
	  prodClsCodeBulk.setVisible(0);
	  prodClsCodeBulk.setModel("PROD_CLS.PROD_CLS_CODE");
      
	  Column bulkProdName = new Column();
	  bulkProdName.setEditable(false);
	  bulkProdName.setModel("PROD_CLS.PROD_NAME");
      
	  Column specGroupId = new Column();
	  specGroupId.setVisible(0);
	  specGroupId.setModel("PROD_CLS.SPEC_GRP_ID");

	  Column qtyDigit = new Column();
	  qtyDigit.setVisible(0);
	  qtyDigit.setModel("PROD_CLS.QTY_DIGIT");

	  // Its change listener is reused by the bxi COLOR_ID column through
	  // BxiDataSetColorIdColumnChangeListener.
	  Column boxColorId = new Column();
	  boxColorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
	  boxColorId.setVisible(0);
	  boxColorId.setModel("PRODUCT.COLOR_ID");

	  Column colorCode = new Column();
	  colorCode.setCustomEditable(true);
	  colorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
	  colorCode.setPickList(new PickListDescriptor(colorDataSet,
			  new String[] { "COLOR_ID" },
			  new String[] { "COLOR_CODE" },
			  new String[] { "COLOR_ID" },
			  "COLOR_CODE",
			  true));
	  colorCode.setModel("COLOR.COLOR_CODE");
	  colorCode.setVisible(0);
      
	  Column colorName = new Column();
	  colorName.setPickList(new PickListDescriptor(colorDataSet,
			  new String[] { "COLOR_ID"},
			  new String[] { "COLOR_NAME" },
			  new String[] { "COLOR_ID" },
			  "COLOR_NAME",
			  true));
	  colorName.setModel("COLOR.COLOR_NAME");
	  colorName.setEditable(false);
      
	  Column specId = new Column();
	  specId.setVisible(0);
	  specId.setModel("PRODUCT.SPEC_ID");

	  Column specCode = new Column();
	  specCode.setPickList(new PickListDescriptor(specDataSet,
			  new String[] { "SPEC_ID" },
			  new String[] { "SPEC_CODE" },
			  new String[] { "SPEC_ID" },
			  "SPEC_CODE",
			  true));
	  specCode.setWidth(6);
	  specCode.setVisible(0);
	  specCode.setModel("SPEC.SPEC_CODE");

	  Column specNum = new Column();
	  specNum.setPickList(new PickListDescriptor(specDataSet,
			  new String[] {"SPEC_ID"},
			  new String[] {"SPEC_NUM"},
			  new String[] { "SPEC_ID" },
			  "SPEC_NUM",
			  true));
	  specNum.setVisible(0);
	  specNum.setModel("SPEC.SPEC_NUM");

	  Column specName = new Column();
	  specName.setPickList(new PickListDescriptor(specDataSet,
			  new String[] {"SPEC_ID"},
			  new String[] {"SPEC_NAME"},
			  new String[] { "SPEC_ID" },
			  "SPEC_NAME",
			  true));
	  specName.setModel("SPEC.SPEC_NAME");

	  Column edition = new Column();
	  edition.setModel("PRODUCT.EDITION");
	  edition.setVisible(0);

	  Column editionDesc = new Column();
	  editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
	  editionDesc.setEditable(false);
	  editionDesc.setPickList(new PickListDescriptor(editionDataSet,
						  new String[] { "CODE" },
						  new String[] { "DESCRIPTION" },
						  new String[] { "EDITION" }, "DESCRIPTION", true));

	  Column lineNum = new Column();
	  lineNum.setVisible(0);
	  lineNum.setModel("PSX_DTL.LINE_NUM");

	  Column pssRowNum = new Column();
	  pssRowNum.setModel("PSX_DTL.ROW_NUM");
	  pssRowNum.setVisible(0);

	  Column boxReqdDate = new Column();
	  boxReqdDate.setModel("PSX_DTL.REQD_DATE");
     
	  // Each price and quantity column carries a listener that calls recalcPrice or recalcAmounts.
	  // These chain UNIT_PRICE and DISC_RATE to FNL_PRICE and on to VAL, and MK_UNIT_PRICE to MKV.
	  Column boxUnitPrice = new Column();
	  boxUnitPrice.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
	  boxUnitPrice.setModel("PSX_DTL.UNIT_PRICE");
      
	  Column discRate = new Column();
	  discRate.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
	  discRate.setModel("PSX_DTL.DISC_RATE");
      
	  Column fnlPrice = new Column();
	  fnlPrice.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
	  fnlPrice.setModel("PSX_DTL.FNL_PRICE");
      
	  Column mkUnitPrice = new Column();
	  mkUnitPrice.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
	  mkUnitPrice.setModel("PSX_DTL.MK_UNIT_PRICE");

	  Column boxQty = new Column();
	  boxQty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
	  boxQty.setModel("PSX_DTL.QTY");

	  Column boxVal = new Column();
	  boxVal.setEditable(false);
	  boxVal.setModel("PSX_DTL.VAL");
      
	  Column boxMkv = new Column();
	  boxMkv.setEditable(false);
	  boxMkv.setModel("PSX_DTL.MKV");
      
	  Column boxRemarks = new Column();
	  boxRemarks.setModel("PSX_DTL.REMARKS");

	  // Max aggregate over LINE_NUM, read by validateDetail to number new lines. It is an integer
	  // BigDecimal of up to six digits.
	  Column maxLineNum = new Column();
	  maxLineNum.setVisible(0);
	  maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
	  maxLineNum.setCalcType(2);
	  maxLineNum.setScale(0);
	  maxLineNum.setPrecision(6);
	  maxLineNum.setDataType(Variant.BIGDECIMAL);
	  maxLineNum.setColumnName("MAX_LINE_NUM");
      
	  // Sums shown by the detail summary labels.
	  Column qtySumDetail = new Column();
	  qtySumDetail.setModel("PSX_DTL.QTY");
	  qtySumDetail.setColumnName("QTY_SUM");
	  qtySumDetail.setAgg(new AggDescriptor(null,"QTY",new SumAggOperator()));
	  qtySumDetail.setCalcType(2);
      
	  Column valSumDetail = new Column();
	  valSumDetail.setModel("PSX_DTL.VAL");
	  valSumDetail.setColumnName("VAL_SUM");
	  valSumDetail.setAgg(new AggDescriptor(null,"VAL",new SumAggOperator()));
	  valSumDetail.setCalcType(2);
      
	  Column mkvSumDetail = new Column();
	  mkvSumDetail.setModel("PSX_DTL.MKV");
	  mkvSumDetail.setColumnName("MKV_SUM");
	  mkvSumDetail.setAgg(new AggDescriptor(null,"MKV",new SumAggOperator()));
	  mkvSumDetail.setCalcType(2);
      
	  this.detailDataSet.setColumns(new Column[] {
		  boxProdId, prodCode,prodClsIdBulk,
		  prodClsCodeBulk,bulkProdName,specGroupId,
		  qtyDigit,boxColorId,colorCode,
		  colorName, specId, specCode, 
		  specNum, specName,edition, 
		  editionDesc, lineNum, pssRowNum,
		  boxReqdDate, boxUnitPrice, discRate,
		  fnlPrice, mkUnitPrice, boxQty, 
		  boxVal, boxMkv, boxRemarks, 
		  maxLineNum, qtySumDetail, valSumDetail, mkvSumDetail
	  });
	  this.detailDataSet.open();
	  this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
      
	  // bulkDataSet and bulkDetailDataSet are the same object, the store behind the bxi view.
	  this.bulkDataSet = bulkDetailDataSet = new StorageDataSet();

	  Column bxiProdId = new Column();
	  bxiProdId.setVisible(0);
	  bxiProdId.setModel("PRODUCT.PROD_ID");

	  // The bxi PROD_CODE column delegates validation to the detail PROD_CODE listener.
	  Column bxiProdCode = new Column();
	  bxiProdCode.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
	  bxiProdCode.setCustomEditable(true);
	  bxiProdCode.setModel("PRODUCT.PROD_CODE");

	  Column bxiProdClsId = new Column();
	  bxiProdClsId.setVisible(0);
	  bxiProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

	  Column bxiProdClsCode = new Column();
	  bxiProdClsCode.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
	  bxiProdClsCode.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
	  bxiProdClsCode.setCustomEditable(true);
	  bxiProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

	  Column bxiProdName = new Column();
	  bxiProdName.setModel("PROD_CLS.PROD_NAME");

	  Column bxiSpecGroupId = new Column();
	  bxiSpecGroupId.setVisible(0);
	  bxiSpecGroupId.setModel("PROD_CLS.SPEC_GRP_ID");

	  Column bxiQtyDigit = new Column();
	  bxiQtyDigit.setVisible(0);
	  bxiQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

	  Column bxiColorId = new Column();
	  bxiColorId.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
	  bxiColorId.setModel("PRODUCT.COLOR_ID");
	  bxiColorId.setVisible(0);

	  Column bxiColorCode = new Column();
	  bxiColorCode.setCustomEditable(true);
	  bxiColorCode.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
	  bxiColorCode.setVisible(0);
	  bxiColorCode.setPickList(new PickListDescriptor(colorDataSet,
			  new String[]{"COLOR_ID"},
			  new String[]{"COLOR_CODE"},
			  new String[]{"COLOR_ID"},
			  "COLOR_CODE",
			  true));
	  bxiColorCode.setModel("COLOR.COLOR_CODE");

	  Column bxiColorName = new Column();
	  bxiColorName.setPickList(new PickListDescriptor(colorDataSet,
			  new String[]{"COLOR_ID"},
			  new String[]{"COLOR_NAME"},
			  new String[]{"COLOR_ID"},
			  "COLOR_NAME",
			  true));
	  bxiColorName.setModel("COLOR.COLOR_NAME");
	  bxiColorName.setEditable(false);

	  Column bxiEdition = new Column();
	  bxiEdition.setModel("PRODUCT.EDITION");
	  bxiEdition.setVisible(0);

	  Column bxiEditionDesc = new Column();
	  bxiEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
	  bxiEditionDesc.setEditable(false);
	  bxiEditionDesc.setPickList(new PickListDescriptor(editionDataSet,
		new String[] { "CODE" },
						  new String[] { "DESCRIPTION" },
						  new String[] { "EDITION" }, "DESCRIPTION", true));

	  // Part of the bxi line key, together with class, color and edition; the spec quantities are
	  // filled from it.
	  Column bxiEgnStr = new Column();
	  bxiEgnStr.setVisible(0);
	  bxiEgnStr.setModel("PSX_BXI.EGN_STR");

	  Column bxiLineNum = new Column();
	  bxiLineNum.setVisible(0);
	  bxiLineNum.setModel("PSX_BXI.LINE_NUM");

	  Column bxinMkUnitPrice = new Column();
	  bxinMkUnitPrice.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
	  bxinMkUnitPrice.setModel("PSX_DTL.MK_UNIT_PRICE");
      
	  Column bxiSatId = new Column();
	  bxiSatId.setVisible(0);
	  bxiSatId.setModel("PSX_BXI.SAT_ID");

	  Column bxiSatNum = new Column();
	  bxiSatNum.setModel("SAT.SAT_NUM");

	  Column bxiSatName = new Column();
	  bxiSatName.setModel("SAT.SAT_NAME");
	  bxiSatName.setPickList(new PickListDescriptor(satDataSet,
        
		  new String[] { "SAT_ID" },
		  new String[] { "SAT_NAME" },
		  new String[] { "SAT_ID" },
		  "SAT_NAME", true));
	  bxiSatName.setEditable(false);
	  bxiSatName.setVisible(0);

	  // Renamed to BLK_SPEC_ID so the bulk spec id does not clash with the SPEC_ID column defined
	  // further down. The other BLK_SPEC columns are renamed the same way.
	  Column bxiBlkSpecId = new Column();
	  bxiBlkSpecId.setModel("SPEC.SPEC_ID");
	  bxiBlkSpecId.setColumnName("BLK_SPEC_ID");
	  bxiBlkSpecId.setVisible(0);

	  Column bxiBlkSpecNum = new Column();
	  bxiBlkSpecNum.setModel("SPEC.SPEC_NUM");
	  bxiBlkSpecNum.setColumnName("BLK_SPEC_NUM");
	  bxiBlkSpecNum.setCustomEditable(true);
	  bxiBlkSpecNum.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
	  bxiBlkSpecNum.setVisible(0);

	  Column bxiBlkSpecName = new Column();
	  bxiBlkSpecName.setModel("SPEC.SPEC_NAME");
	  bxiBlkSpecName.setColumnName("BLK_SPEC_NAME");
	  bxiBlkSpecName.setEditable(false);
	  bxiBlkSpecName.setPickList(new PickListDescriptor(specDataSet,
			  new String[]{"SPEC_ID"},
			  new String[]{"SPEC_NAME"},
			  new String[]{"BLK_SPEC_ID"},
			  "SPEC_NAME",
			  true));
	  bxiBlkSpecName.setVisible(0);

	  Column bxiUnitCode = new Column();
	  bxiUnitCode.setEditable(false);
	  bxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

	  Column bxiUnitName = new Column();
	  bxiUnitName.setEditable(false);
	  bxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");
      
	  Column bxiUnitQty = new Column();
	  bxiUnitQty.setVisible(0);
	  bxiUnitQty.setModel("PSX_BXI.UNIT_QTY");
      
	  Column bxiReqdDate = new Column();
	  bxiReqdDate.setModel("PSX_BXI.REQD_DATE");
      
	  // Number of boxes on a bxi line. Its listener enforces the positive rule unless negatives
	  // are allowed.
	  Column bxiBox = new Column();
	  bxiBox.setModel("PSX_BXI.BOX");
	  bxiBox.addColumnChangeListener(new BxiDataSetBoxColumnChangeListener());

	  // BOX_QTY and BOX_VAL are filled by the calc-fields listener that prepared attaches to the
	  // bxi view.
	  Column bxiBoxQty = new Column();
	  bxiBoxQty.setModel("PSX_DTL.QTY");
	  bxiBoxQty.setColumnName("BOX_QTY");
	  bxiBoxQty.setEditable(false);
	  bxiBoxQty.setCalcType(1);
      
	  Column bxiBoxVal = new Column();
	  bxiBoxVal.setModel("PSX_DTL.VAL");
	  bxiBoxVal.setColumnName("BOX_VAL");
	  bxiBoxVal.setEditable(false);
	  bxiBoxVal.setCalcType(1);
      
	  Column bxiSpecId = new Column();
	  bxiSpecId.setVisible(0);
	  bxiSpecId.setModel("PRODUCT.SPEC_ID");

	  Column bxiSpecNum = new Column();
	  bxiSpecNum.setPickList(new PickListDescriptor(specDataSet,
			  new String[]{"SPEC_ID"},
			  new String[]{"SPEC_NUM"},
			  new String[]{"SPEC_ID"},
			  "SPEC_NUM",
			  true));
	  bxiSpecNum.setVisible(0);
	  bxiSpecNum.setModel("SPEC.SPEC_NUM");
      
	  // Per-spec quantity that the bxi view spreads into QTY$ columns. Its listener requires
	  // values above zero whatever allowNegativeQty says.
	  Column bxiUintQty = new Column();
	  bxiUintQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
	  bxiUintQty.setModel("EGN_TBL_DTL.QTY");
      
	  Column bxiVal = new Column();
	  bxiVal.setEditable(false);
	  bxiVal.setModel("PSX_DTL.VAL");
      
	  Column bxiMkv = new Column();
	  bxiMkv.setEditable(false);
	  bxiMkv.setModel("PSX_DTL.MKV");
      
	  Column bxiUnitPrice = new Column();
	  bxiUnitPrice.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
	  bxiUnitPrice.setModel("PSX_DTL.UNIT_PRICE");
      
	  Column bxiDiscRate = new Column();
	  bxiDiscRate.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
	  bxiDiscRate.setModel("PSX_DTL.DISC_RATE");
      
	  Column bxiFnlPrice = new Column();
	  bxiFnlPrice.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
	  bxiFnlPrice.setModel("PSX_DTL.FNL_PRICE");
      
	  Column bxiRemarks = new Column();
	  bxiRemarks.setModel("PSX_BXI.REMARKS");
      
	  // Max aggregate over bulk LINE_NUM, used to number new bxi lines.
	  Column bxiMaxLineNum = new Column();
	  bxiMaxLineNum.setVisible(0);
	  bxiMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
	  bxiMaxLineNum.setCalcType(2);
	  bxiMaxLineNum.setScale(0);
	  bxiMaxLineNum.setPrecision(6);
	  bxiMaxLineNum.setDataType(Variant.BIGDECIMAL);
	  bxiMaxLineNum.setColumnName("MAX_LINE_NUM");
      
	  // Sums over the bxi lines for the bxi footer labels, which prepared binds.
	  Column bxiBoxSum = new Column();
	  bxiBoxSum.setVisible(0);
	  bxiBoxSum.setModel("PSX_BXI.BOX");
	  bxiBoxSum.setColumnName("BOX_SUM");
	  bxiBoxSum.setAgg(new AggDescriptor(null,"BOX",new SumAggOperator()));
	  bxiBoxSum.setCalcType(2);
      
	  Column bxiBoxQtySum = new Column();
	  bxiBoxQtySum.setVisible(0);
	  bxiBoxQtySum.setModel("PSX_DTL.QTY");
	  bxiBoxQtySum.setColumnName("BOX_QTY_SUM");
	  bxiBoxQtySum.setAgg(new AggDescriptor(null,"BOX_QTY",new SumAggOperator()));
	  bxiBoxQtySum.setCalcType(2);
      
	  Column bxiBoxValSum = new Column();
	  bxiBoxValSum.setVisible(0);
	  bxiBoxValSum.setModel("PSX_DTL.VAL");
	  bxiBoxValSum.setColumnName("BOX_VAL_SUM");
	  bxiBoxValSum.setAgg(new AggDescriptor(null,"BOX_VAL",new SumAggOperator()));
	  bxiBoxValSum.setCalcType(2);
      
	  // Opened before the bxi view is attached to it further down.
	  this.bulkDataSet.setColumns(new Column[] {
		bxiProdId, bxiProdCode, bxiProdClsId,
		bxiProdClsCode, bxiProdName, bxiSpecGroupId,
		bxiQtyDigit,bxiColorId, bxiColorCode,
		bxiColorName, bxiEdition, bxiEditionDesc,
		bxiEgnStr, bxiLineNum,  bxiBlkSpecId, 
		bxiBlkSpecNum, bxiBlkSpecName, bxiUnitCode, 
		bxiUnitName, bxiUnitQty, bxiUnitPrice,
		bxiDiscRate, bxiFnlPrice, bxinMkUnitPrice, 
		bxiReqdDate, bxiSatId, bxiSatNum,
		bxiSatName, bxiSpecId, bxiSpecNum,
		bxiUintQty, bxiMkv, bxiVal, 
		bxiBox, bxiBoxQty, bxiBoxVal,
		bxiRemarks, bxiMaxLineNum, 
		bxiBoxSum, bxiBoxQtySum, bxiBoxValSum
	  });
	  this.bulkDataSet.open();
	  setTitle(DataModel.getDefault().getCaption("PUA"));

	  // The 5 entries in columnWidths and rowHeights are spacer cells between label and field
	  // columns and rows.
	  GridBagLayout gridBagLayout2 = new GridBagLayout();
	  gridBagLayout2.rowHeights = new int[] {5,0,5};
	  gridBagLayout2.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};
	  detailSummaryExtendedPanel.setLayout(gridBagLayout2);
	  formPane.setResizeWeight(0.0);
	  GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
	  masterPanel.setLayout(gridBagLayout);
			// Table panes are sized in multiples of the row height, so they scale with the font.
			listTablePane
					.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
							listTable.getRowHeight() * 10));
			detailTablePane.setPreferredSize(new Dimension(detailTable
					.getRowHeight() * 25, detailTable.getRowHeight() * 12));

	  label35 = new JLabel();
	  label35.setText(DataModel.getDefault().getLabel("PUA.PUA_NUM"));
	  masterPanel.add(label35,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  docNumberField = new JdbTextField();
	  docNumberField.setDataSet(masterDataSet);
	  docNumberField.setEditable(false);
	  docNumberField.setColumnName("PUA_NUM");
	  docNumberField.setColumns(8);
	  masterPanel.add(docNumberField,
			new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  docDateLabel = new JLabel();
	  docDateLabel.setText(DataModel.getDefault().getLabel("PSX.DOC_DATE"));
	  masterPanel.add(docDateLabel,
			new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  docDateField = new JdbTextField();
	  docDateField.setDataSet(this.masterDataSet);
	  docDateField.setColumnName("DOC_DATE");
	  docDateField.setColumns(8);
	  docDateField.setEditable(false);
	  masterPanel.add(docDateField,
			new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  label30 = new JLabel();
	  label30.setForeground(SystemColor.activeCaption);
	  label30.setText(DataModel.getDefault().getLabel("PUA.PUA_TYPE"));
	  masterPanel.add(label30,
			new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  comboBox3 = new JdbComboBox();
	  comboBox3.setDataSet(masterDataSet);
	  comboBox3.setColumnName("PUA_TYPE_DESC");
	  // Eight 'A' characters fix the combo's preferred width, whatever the current items are.
	  comboBox3.setPrototypeDisplayValue(StringUtilities.stringOfChar(
			'A', 8));
	  masterPanel.add(comboBox3,
			new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  // 供应商
	  venderNumLabel = label32 = new JLabel();
	  label32.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
	  masterPanel.add(label32,
			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  venderPanel = new JPanel();
	  venderPanel.setLayout(new BorderLayout());
	  masterPanel.add(venderPanel,
			new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  venderNumField = new JdbTextField();
	  venderNumField.setColumns(8);
	  venderNumField.setDataSet(this.masterDataSet);
	  venderNumField.setColumnName("VENDER_NUM");
	  venderPanel.add(venderNumField, BorderLayout.CENTER);

	  button7 = new JdbButton();
	  button7.setDataSet(this.masterDataSet);
	  button7.setColumnName("VENDER_NUM");
	  button7.setMargin(new Insets(0, 0, 0, 0));
	  // The path is joined into "com/jalratro/workbench/resources/buttons/find.png" and loaded
	  // through the class loader, so it is resolved from the classpath root.
	  button7.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  venderPanel.add(button7, BorderLayout.EAST);

	  label31 = new JLabel();
	  label31.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
	  masterPanel.add(label31,
			new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field18 = new JdbTextField();
	  field18.setEditable(false);
	  field18.setColumns(24);
	  field18.setDataSet(this.masterDataSet);
	  field18.setColumnName("VENDER_NAME");
	  masterPanel.add(field18,
			new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  label34 = new JLabel();
	  label34.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
	  masterPanel.add(label34,
			new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  rcvWarehPanel = new JPanel();
	  rcvWarehPanel.setLayout(new BorderLayout());
	  masterPanel.add(rcvWarehPanel,
			new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  rcvWarehNumField = new JdbTextField();
	  rcvWarehNumField.setDataSet(this.masterDataSet);
	  rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
	  rcvWarehNumField.setColumns(8);
	  rcvWarehPanel.add(rcvWarehNumField);

	  button6 = new JdbButton();
	  button6.setDataSet(this.masterDataSet);
	  button6.setColumnName("RCV_WAREH_NUM");
	  button6.setMargin(new Insets(0, 0, 0, 0));
	  button6.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  rcvWarehPanel.add(button6, BorderLayout.EAST);

	  label29 = new JLabel();
	  label29.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
	  masterPanel.add(label29,
			new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field16 = new JdbTextField();
	  field16.setColumns(24);
	  field16.setDataSet(this.masterDataSet);
	  field16.setColumnName("RCV_WAREH_NAME");
	  field16.setEditable(false);
	  masterPanel.add(field16,
			new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
								   GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  detailTtlQtyLabel = new JLabel();
	  detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
	  detailSummaryExtendedPanel.add(detailTtlQtyLabel,
			  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
	  detailTtlQtyLabel = new JLabel();
	  detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
	  detailSummaryExtendedPanel.add(detailTtlQtyLabel,
			  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  dbLabel9 = new JdbLabel();
	  dbLabel9.setDataSet(detailDataSet);
	  dbLabel9.setColumnName("QTY_SUM");
	  detailSummaryExtendedPanel.add(dbLabel9,
			  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      
	  dbLabel9 = new JdbLabel();
	  dbLabel9.setDataSet(detailDataSet);
	  dbLabel9.setColumnName("QTY_SUM");
	  detailSummaryExtendedPanel.add(dbLabel9,
			  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      
	  jLabel5 = detailTtlValLabel = new JLabel();
	  detailTtlValLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_VAL"));
	  detailSummaryExtendedPanel.add(detailTtlValLabel,
			  new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      
	  dbLabel8 = new JdbLabel();
	  dbLabel8.setDataSet(detailDataSet);
	  dbLabel8.setColumnName("VAL_SUM");
	  detailSummaryExtendedPanel.add(dbLabel8,
			  new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      
	  jLabel2 = detailTtlMkvLabel = new JLabel();
	  detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_MKV"));
	  detailSummaryExtendedPanel.add(detailTtlMkvLabel,
			  new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      
	  dbLabel7 = new JdbLabel();
	  dbLabel7.setDataSet(detailDataSet);
	  dbLabel7.setColumnName("MKV_SUM");
	  detailSummaryExtendedPanel.add(dbLabel7,
			  new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      
	  detailToolBar.addSeparator();
	  // Three toolbar checkboxes: assistance info shows the info panel, assistance input shows the
	  // product input panel, and spread switches the detail table to the spread view.
	  assisInfoCheckBox = new JCheckBox();
	  assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
	  assisInfoCheckBox.setText(DataModel.getDefault().getCaption(
			  "ASSISTANCE_INFO"));
	  detailToolBar.add(assisInfoCheckBox);
	  productInputCheckBox = new JCheckBox();
	  productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
	  productInputCheckBox.setText(DataModel.getDefault().getCaption(
			  "ASSISTANCE_INPUT"));
	  detailToolBar.add(productInputCheckBox);

	  spreadCheckBox = new JCheckBox();
	  spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
	  spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
	  detailToolBar.add(spreadCheckBox);

	  detailSummaryFillPanel = new JPanel();
	  detailSummaryFillPanel.setLayout(new BorderLayout());
	  detailSummaryExtendedPanel.add(detailSummaryFillPanel,
			  new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));

	  footerLeftPanel = new JPanel();
	  footerLeftPanel.setLayout(new FlowLayout());
	  formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

	  dbLabel6 = new JdbLabel();
	  dbLabel6.setDataSet(masterDataSet);
	  dbLabel6.setColumnName("PROGRESS_DESC");
	  footerLeftPanel.add(dbLabel6);

	  suspendedLabel = new JLabel();
	  suspendedLabel.setForeground(SystemColor.RED);
	  suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
	  footerLeftPanel.add(suspendedLabel);

	  cancelledLabel = new JLabel();
	  cancelledLabel.setForeground(SystemColor.RED);
	  cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
	  footerLeftPanel.add(cancelledLabel);

	  footerRightPanel = new JPanel();
	  GridBagLayout gridBagLayout3 = new GridBagLayout();
			gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
			gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0,
					5, 0, 5 };
			footerRightPanel.setLayout(gridBagLayout3);
			formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

	  label11 = new JLabel();
	  label11.setText(DataModel.getDefault().getLabel("OPR"));
			footerRightPanel.add(label11,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

	  dbLabel5 = new JdbLabel();
	  dbLabel5.setDataSet(masterDataSet);
	  dbLabel5.setColumnName("OPR_CODE");
			footerRightPanel.add(dbLabel5, new GridBagConstraints(2, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  dbLabel4 = new JdbLabel();
	  dbLabel4.setDataSet(masterDataSet);
	  dbLabel4.setColumnName("OPR_NAME");
			footerRightPanel.add(dbLabel4, new GridBagConstraints(4, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  chkrLabel = new JLabel();
	  chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
			footerRightPanel.add(chkrLabel,
					new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

	  chkrNumLabel = new JdbLabel();
	  chkrNumLabel.setDataSet(masterDataSet);
	  chkrNumLabel.setColumnName("CHKR_NUM");
			footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	  chkrNameLabel = new JdbLabel();
	  chkrNameLabel.setDataSet(masterDataSet);
	  chkrNameLabel.setColumnName("CHKR_NAME");
			footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			this.detailNorthPanel = new JPanel();
			detailNorthPanel.setLayout(new BorderLayout());
			this.detailFooterPanel.add(detailNorthPanel, BorderLayout.NORTH);

			// Both assistant panels start hidden and are shown by their checkboxes.
			this.pssInfoPanel = new PssInfoPanel();
			pssInfoPanel.setVisible(false);
			detailNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);

			productInputPanel = new ProductInputPanel();
			productInputPanel.setVisible(false);
			detailNorthPanel.add(productInputPanel, BorderLayout.SOUTH);

			// The bxi tab; showRowStatus enables it only when BXI_ENABLED is true.
			bxiPanel = new JPanel();
			bxiPanel.setLayout(new BorderLayout());
			detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"),
					null, bxiPanel, null);

	  bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
			  .getCaption("TOOL_BAR_OF"),
			DataModel.getDefault().getCaption("BXI")));
	  bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

	  // setText("") after setAction leaves these buttons showing only the action icons, without
	  // the action names.
	  button3 = new JButton();
	  button3.setAction(this.bxiNewAction);
	  button3.setText("");
	  bxiToolBar.add(button3);

	  button4 = new JButton();
	  button4.setAction(this.bxiBatchAction);
	  button4.setText("");
	  bxiToolBar.add(button4);

	  button2 = new JButton();
	  button2.setAction(this.bxiDeleteAction);
	  button2.setText("");
	  bxiToolBar.add(button2);

	  button1 = new JButton();
	  button1.setAction(this.bxiClearAction);
	  button1.setText("");
	  bxiToolBar.add(button1);

	  bxiToolBar.addSeparator();
	  bxiToolBar.addSeparator();
	  // bxiAutoSearchCheckBox is the same box; prepared clicks it when
	  // PRODUCT_BXI_INPUT_DEFAULT_VISIBLE is set.
	  bxiAutoSearchCheckBox = bxiAssisCheckBox = new JCheckBox();
	  bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
			bxiAssisCheckBox.setText(DataModel.getDefault().getCaption(
					"ASSISTANCE_INPUT"));
	  bxiToolBar.add(bxiAssisCheckBox);

	  tableScrollPane = new TableScrollPane();
	  bxiPanel.add(tableScrollPane);

			// One TdDataSet serves as the spread view of detailDataSet under four field names. Its
			// data set is attached only when spread mode is switched on.
			this.detailTdDataSet = spreadDetailTdDataSet = classDetailDataSet = spreadDataSet = new TdDataSet();
			detailTdDataSet
					.addNavigationListener(new DetailTdDataSetNavigationListener());
			detailTdDataSet
					.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

			// bxiTable and bxiDetailTable name the same table.
			this.bxiTable = bxiDetailTable = new JdbTable();
			bxiTable.setName("bxiTable");
			this.bxiTdDataSet = bxiDetailDataSet = new TdDataSet();

			// The bxi view reacts to column changes, key edits, row loads and stores. It wraps
			// bulkDataSet, and it is what the bxi table shows.
			bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
			bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
			bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
			bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
			bxiTdDataSet.setDataSet(bulkDataSet);
	  tableScrollPane.setViewportView(bxiTable);
	  tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25, bxiTable.getRowHeight() * 12));

	  bxiTable.setDataSet(bxiTdDataSet);

	  bxiFooterPanel = new JPanel();
	  bxiFooterPanel.setLayout(new BorderLayout());
	  bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);

	  bxiTotalPanel = new JPanel();
	  GridBagLayout gridBagLayout8 = new GridBagLayout();
			gridBagLayout8.columnWidths = new int[] { 5, 0, 5 };
			gridBagLayout8.rowHeights = new int[] { 5, 0, 5 };
	  bxiTotalPanel.setLayout(gridBagLayout8);
	  bxiFooterPanel.add(bxiTotalPanel, BorderLayout.WEST);

	  bxiTtlBoxLabel = new JLabel();
	  bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_BOX"));
			bxiTotalPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  // dbLabel and bxiTtlBoxValLabel are one label; prepared binds it to BOX_SUM.
	  dbLabel = bxiTtlBoxValLabel = new JdbLabel();
	  bxiTtlBoxValLabel.setDataSet(bxiTdDataSet);
	  bxiTtlBoxValLabel.setText("0");
			bxiTotalPanel.add(bxiTtlBoxValLabel, new GridBagConstraints(2, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	  bxiTtlQtyLabel = new JLabel();
	  bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
			bxiTotalPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  bxiTtlQtyValLabel = new JdbLabel();
	  bxiTtlQtyValLabel.setDataSet(bxiTdDataSet);
			bxiTotalPanel.add(bxiTtlQtyValLabel, new GridBagConstraints(5, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	  bxiTtlQtyValLabel.setText("0");
      
      
	  statusLabel = new JLabel();
	  statusLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_VAL"));
			bxiTotalPanel.add(statusLabel, new GridBagConstraints(7, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  boxValSumLabel = new JdbLabel();
	  boxValSumLabel.setDataSet(bxiTdDataSet);
			bxiTotalPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
	  boxValSumLabel.setText("0");
      
      
	  bxiLineCountPanel = new JPanel();
	  GridBagLayout gridBagLayout10 = new GridBagLayout();
			gridBagLayout10.columnWidths = new int[] { 0, 7 };
	  bxiLineCountPanel.setLayout(gridBagLayout10);
	  bxiFooterPanel.add(bxiLineCountPanel, BorderLayout.EAST);
      
     
	  bxiNorthPanel = new JPanel();
	  bxiNorthPanel.setLayout(new BorderLayout());
	  bxiFooterPanel.add(bxiNorthPanel, BorderLayout.NORTH);

	  this.productBxiInputPanel = new ProductBxiInputPanel();
	  bxiNorthPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
	  productBxiInputPanel.setVisible(false);
      
      
	  lineCountLabel = new JLabel();
	  lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
			bxiLineCountPanel.add(lineCountLabel, new GridBagConstraints(0, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	  lineCountValLabel = new JLabel();
	  lineCountValLabel.setText("0");
			bxiLineCountPanel.add(lineCountValLabel, new GridBagConstraints(1, 0,
					1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


	  // contentPanel and basicInfoPanel are the same tab; validateMaster selects it by the first
	  // name.
	  contentPanel = basicInfoPanel = new JPanel();
	  GridBagLayout gridBagLayout43 = new GridBagLayout();
			gridBagLayout43.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
					5, 0, 5, 0, 5, 0, 5, 0, 5 };
			gridBagLayout43.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
					5 };
	  basicInfoPanel.setLayout(gridBagLayout43);
			detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
					null, basicInfoPanel, null);
      
	  // 部门
	  jLabel14 = deptLabel = new JLabel();
	  deptLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
			basicInfoPanel.add(deptLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  panel26 = new JPanel();
	  panel26.setLayout(new BorderLayout());
			basicInfoPanel.add(panel26, new GridBagConstraints(2, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
	  deptField = new JdbTextField();
	  deptField.setDataSet(this.masterDataSet);
	  deptField.setColumnName("DEPT_NUM");
	  panel26.add(deptField);
	  button13 = new JdbButton();
	  button13.setDataSet(this.masterDataSet);
	  button13.setColumnName("DEPT_NUM");
	  button13.setMargin(new Insets(0, 0, 0, 0));
	  button13.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  panel26.add(button13, BorderLayout.EAST);

	  hintLabel = new JLabel();
	  hintLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
			basicInfoPanel.add(hintLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  field33 = new JdbTextField();
	  field33.setDataSet(masterDataSet);
	  field33.setColumnName("DEPT_NAME");
	  field33.setEditable(false);
			basicInfoPanel.add(field33, new GridBagConstraints(5, 1, 4, 1, 0.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	  delivWarehNumLabel = new JLabel();
	  delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
			basicInfoPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 3, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      
	  delivWarehPanel = new JPanel();
	  delivWarehPanel.setLayout(new BorderLayout());
			basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 3, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
	  delivWarehNumField = new JdbTextField();
	  delivWarehNumField.setColumns(8);
	  delivWarehNumField.setDataSet(this.masterDataSet);
	  delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
	  delivWarehPanel.add(delivWarehNumField);

	  button5 = new JdbButton();
	  button5.setDataSet(this.masterDataSet);
	  button5.setColumnName("DELIV_WAREH_NUM");
	  button5.setMargin(new Insets(0, 0, 0, 0));
	  button5.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  delivWarehPanel.add(button5, BorderLayout.EAST);
      
	  delivWarehNameLabel = new JLabel();
	  delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
			basicInfoPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 3,
					1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      
	  delivWarehNameField = new JdbTextField();
	  delivWarehNameField.setDataSet(masterDataSet);
	  delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
	  delivWarehNameField.setEditable(false);
			basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 3, 4,
					1, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
	  jLabel7 = label43 = new JLabel();
	  label43.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
	  basicInfoPanel.add(label43,
			new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  panel22 = new JPanel();
	  panel22.setLayout(new BorderLayout());
	  basicInfoPanel.add(panel22,
			new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  stUnitNumField = field24 = new JdbTextField();
	  field24.setDataSet(masterDataSet);
	  field24.setColumnName("ST_UNIT_NUM");
	  panel22.add(field24);
	  button9 = new JdbButton();
	  button9.setDataSet(this.masterDataSet);
	  button9.setColumnName("ST_UNIT_NUM");
	  button9.setMargin(new Insets(0, 0, 0, 0));
	  button9.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  panel22.add(button9, BorderLayout.EAST);

	  label44 = new JLabel();
	  label44.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
	  basicInfoPanel.add(label44,
			new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  field25 = new JdbTextField();
	  field25.setDataSet(masterDataSet);
	  field25.setColumnName("ST_UNIT_NAME");
	  field25.setEditable(false);
	  basicInfoPanel.add(field25,
			new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  jLabel9 = label45 = new JLabel();
	  label45.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
	  basicInfoPanel.add(label45,
			new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  panel23 = new JPanel();
	  panel23.setLayout(new BorderLayout());
	  basicInfoPanel.add(panel23,
			new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  stWarehNumField = field26 = new JdbTextField();
	  field26.setDataSet(masterDataSet);
	  field26.setColumnName("ST_WAREH_NUM");
	  panel23.add(field26);
	  button10 = new JdbButton();
	  button10.setDataSet(this.masterDataSet);
	  button10.setColumnName("ST_WAREH_NUM");
	  button10.setMargin(new Insets(0, 0, 0, 0));
	  button10.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  panel23.add(button10, BorderLayout.EAST);

	  label46 = new JLabel();
	  label46.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
	  basicInfoPanel.add(label46,
			new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  field27 = new JdbTextField();
	  field27.setDataSet(masterDataSet);
	  field27.setColumnName("ST_WAREH_NAME");
	  field27.setEditable(false);
	  basicInfoPanel.add(field27,
			new GridBagConstraints(5, 7, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  venderBarcodeLabel = endUnitLabel = new JLabel();
	  endUnitLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
	  basicInfoPanel.add(endUnitLabel,
			new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  panel24 = new JPanel();
	  panel24.setLayout(new BorderLayout());
	  basicInfoPanel.add(panel24,
			new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  endUnitField = new JdbTextField();
	  endUnitField.setDataSet(masterDataSet);
	  endUnitField.setColumnName("END_UNIT_NUM");
	  panel24.add(endUnitField);

	  button11 = new JdbButton();
	  button11.setDataSet(this.masterDataSet);
	  button11.setColumnName("END_UNIT_NUM");
	  button11.setMargin(new Insets(0, 0, 0, 0));
	  button11.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  panel24.add(button11, BorderLayout.EAST);

	  label48 = new JLabel();
	  label48.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
	  basicInfoPanel.add(label48,
			new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  field29 = new JdbTextField();
	  field29.setDataSet(masterDataSet);
	  field29.setColumnName("END_UNIT_NAME");
	  field29.setEditable(false);
	  basicInfoPanel.add(field29,
			new GridBagConstraints(5, 9, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  infoLabel = new JLabel();
	  infoLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
	  basicInfoPanel.add(infoLabel,
			new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  panel25 = new JPanel();
	  panel25.setLayout(new BorderLayout());
	  basicInfoPanel.add(panel25,
			new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  endWarehField = new JdbTextField();
	  endWarehField.setDataSet(masterDataSet);
	  endWarehField.setColumnName("END_WAREH_NUM");
	  panel25.add(endWarehField);
	  button12 = new JdbButton();
	  button12.setDataSet(this.masterDataSet);
	  button12.setColumnName("END_WAREH_NUM");
	  button12.setMargin(new Insets(0, 0, 0, 0));
	  button12.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
			"/jalratro/workbench/resources/buttons/find.png")));
	  panel25.add(button12, BorderLayout.EAST);

	  label47 = new JLabel();
	  label47.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
	  basicInfoPanel.add(label47,
			new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  field31 = new JdbTextField();
	  field31.setDataSet(masterDataSet);
	  field31.setColumnName("END_WAREH_NAME");
	  field31.setEditable(false);
	  basicInfoPanel.add(field31,
			new GridBagConstraints(5, 11, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  jLabel16 = reqdDateLabel = new JLabel();
	  reqdDateLabel.setText(DataModel.getDefault().getLabel("PSX.REQD_DATE"));
	  basicInfoPanel.add(reqdDateLabel,
			new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  // Master-level required date. showRowStatus enables it only while RQD_CTRL is SG.
	  reqdDatePicker = new JdbDatePicker();
	  reqdDatePicker.setDataSet(masterDataSet);
	  reqdDatePicker.setColumnName("REQD_DATE");
	  ((JTextField)reqdDatePicker.getTextEditor()).setColumns(8);
	  basicInfoPanel.add(reqdDatePicker,
			new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  ttlQtyLabel = new JLabel();
	  ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
	  basicInfoPanel.add(ttlQtyLabel,
			new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  ttlQtyField = new JdbTextField();
	  ttlQtyField.setColumns(8);
	  ttlQtyField.setDataSet(masterDataSet);
	  ttlQtyField.setColumnName("TTL_QTY");
	  ttlQtyField.setEditable(false);
	  basicInfoPanel.add(ttlQtyField,
			new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  ttlBoxLabel = new JLabel();
	  ttlBoxLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_BOX"));
	  basicInfoPanel.add(ttlBoxLabel,
			new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  ttlBoxField = new JdbTextField();
	  ttlBoxField.setColumns(8);
	  ttlBoxField.setDataSet(masterDataSet);
	  ttlBoxField.setColumnName("TTL_BOX");
	  ttlBoxField.setEditable(false);
	  basicInfoPanel.add(ttlBoxField,
			new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  // 总金额
	  ttlValLabel = new JLabel();
	  ttlValLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_VAL"));
	  basicInfoPanel.add(ttlValLabel,
			new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  jdbTextField5 = ttlValField = new JdbTextField();
	  ttlValField.setDataSet(masterDataSet);
	  ttlValField.setColumnName("TTL_VAL");
	  ttlValField.setEditable(false);
	  ttlValField.setColumns(8);
			basicInfoPanel.add(ttlValField, new GridBagConstraints(2, 15, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
	  // 总市值
	  label4 = new JLabel();
	  label4.setText(DataModel.getDefault().getLabel("PSX.TTL_MKV"));
	  basicInfoPanel.add(label4,
			new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  jdbTextField4 = ttlMkvField = new JdbTextField();
	  ttlMkvField.setColumns(8);
	  ttlMkvField.setDataSet(masterDataSet);
	  ttlMkvField.setColumnName("TTL_MKV");
	  ttlMkvField.setEditable(false);
	  basicInfoPanel.add(ttlMkvField,
			new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  // 操作信息
	  opTimeLabel = new JLabel();
	  opTimeLabel.setText(DataModel.getDefault().getLabel("PSX.OP_TIME"));
	  basicInfoPanel.add(opTimeLabel,
			new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  opTimeField = new JdbTextField();
	  opTimeField.setDataSet(masterDataSet);
	  opTimeField.setEditable(false);
	  opTimeField.setColumns(8);
	  opTimeField.setColumnName("OP_TIME");
	  basicInfoPanel.add(opTimeField,
			new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  // 审核信息
	  chkTimeLabel = new JLabel();
	  chkTimeLabel.setText(DataModel.getDefault().getLabel("PUA.CHK_TIME"));
	  basicInfoPanel.add(chkTimeLabel,
			new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  chkTimeField = new JdbTextField();
	  chkTimeField.setColumns(8);
	  chkTimeField.setDataSet(masterDataSet);
	  chkTimeField.setEditable(false);
	  chkTimeField.setColumnName("CHK_TIME");
	  basicInfoPanel.add(chkTimeField,
			new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  detailFillPanel = new JPanel();
	  // The filler row takes the spare height, so the fields stay at the top of the tab.
	  basicInfoPanel.add(detailFillPanel, new GridBagConstraints(1, 18, 10, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      

	  controlInfoPanel = new JPanel();
	  GridBagLayout gridBagLayout13 = new GridBagLayout();
			gridBagLayout13.columnWidths = new int[] { 5, 5, 0, 5, 5, 0, 5, 5, 0,
					5 };
			gridBagLayout13.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 5 };
	  controlInfoPanel.setLayout(gridBagLayout13);
			detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
					null, controlInfoPanel, null);
      
	  label20 = new JLabel();
	  label20.setForeground(SystemColor.activeCaption);
	  label20.setText(DataModel.getDefault().getLabel("PSX.VDR_INVD"));
	  controlInfoPanel.add(label20,
			new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field13 = new JdbTextField();
	  field13.setColumns(8);
	  field13.setEditable(false);
	  field13.setDataSet(masterDataSet);
	  field13.setColumnName("VDR_INVD_DESC");
	  controlInfoPanel.add(field13,
			new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  rqdCtrlLabel = new JLabel();
	  rqdCtrlLabel.setForeground(SystemColor.activeCaption);
	  rqdCtrlLabel.setText(DataModel.getDefault().getLabel("PSX.RQD_CTRL"));
	  controlInfoPanel.add(rqdCtrlLabel,
			new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  comboBox2 = new JdbComboBox();
	  comboBox2.setPrototypeDisplayValue(StringUtilities.stringOfChar(
			'A', 8));
	  comboBox2.setDataSet(masterDataSet);
	  comboBox2.setColumnName("RQD_CTRL_DESC");
	  controlInfoPanel.add(comboBox2,
			new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  bxiEnabledLabel = new JLabel();
	  bxiEnabledLabel.setForeground(SystemColor.activeCaption);
	  bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSX.BXI_ENABLED"));
			controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(7, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	  bxiEnabledCombo = new JdbComboBox();
	  bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
		   'A', 8));
	  bxiEnabledCombo.setDataSet(masterDataSet);
	  bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
			controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(8, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
	  label16 = new JLabel();
	  label16.setText(DataModel.getDefault().getLabel("PSX.PSX_NUM"));
	  controlInfoPanel.add(label16,
			new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field9 = new JdbTextField();
	  field9.setColumns(8);
	  field9.setDataSet(masterDataSet);
	  field9.setEditable(false);
	  field9.setColumnName("PSX_NUM");
	  controlInfoPanel.add(field9,
			new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      
	  label19 = new JLabel();
	  label19.setText(DataModel.getDefault().getLabel("PSX.SLA_AUTO_GEN"));
	  controlInfoPanel.add(label19,
			new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field12 = new JdbTextField();
	  field12.setColumns(8);
	  field12.setEditable(false);
	  field12.setDataSet(masterDataSet);
	  field12.setColumnName("SLA_AUTO_GEN_DESC");
	  controlInfoPanel.add(field12,
			new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  label17 = new JLabel();
	  label17.setText(DataModel.getDefault().getLabel("PSX.SLA_AUTO_CHK"));
	  controlInfoPanel.add(label17,
			new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field10 = new JdbTextField();
	  field10.setColumns(8);
	  field10.setEditable(false);
	  field10.setDataSet(masterDataSet);
	  field10.setColumnName("SLA_AUTO_CHK_DESC");
	  controlInfoPanel.add(field10,
			new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  label18 = new JLabel();
	  label18.setText(DataModel.getDefault().getLabel("PSX.SLA_GEN"));
	  controlInfoPanel.add(label18,
			new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field11 = new JdbTextField();
	  field11.setColumns(8);
	  field11.setDataSet(masterDataSet);
	  field11.setColumnName("SLA_GEN_DESC");
	  field11.setEditable(false);
	  controlInfoPanel.add(field11,
			new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  label15 = new JLabel();
	  label15.setText(DataModel.getDefault().getLabel("PSX.PUA_AUTO_GEN"));
	  controlInfoPanel.add(label15,
			new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field8 = new JdbTextField();
	  field8.setColumns(8);
	  field8.setDataSet(masterDataSet);
	  field8.setColumnName("PUA_AUTO_GEN_DESC");
	  field8.setEditable(false);
	  controlInfoPanel.add(field8,
			new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));

	  label14 = new JLabel();
	  label14.setText(DataModel.getDefault().getLabel("PSX.PUA_AUTO_CHK"));
	  controlInfoPanel.add(label14,
			new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
								   GridBagConstraints.WEST,
								   GridBagConstraints.NONE,
								   new Insets(0, 0, 0, 0), 0, 0));

	  field7 = new JdbTextField();
	  field7.setColumnName("PUA_AUTO_CHK_DESC");
	  field7.setColumns(8);
	  field7.setDataSet(masterDataSet);
	  field7.setEditable(false);
	  controlInfoPanel.add(field7,
			new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								   GridBagConstraints.HORIZONTAL,
								   new Insets(0, 0, 0, 0), 0, 0));
      

      
	  controlFillPanel = new JPanel();
	  controlFillPanel.setLayout(new BorderLayout());
	  controlInfoPanel.add(controlFillPanel, new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      


	  otherInfoPanel = new JPanel();
	  GridBagLayout gridBagLayout16 = new GridBagLayout();
	  gridBagLayout16.rowHeights = new int[] {5, 5};
	  gridBagLayout16.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
	  otherInfoPanel.setLayout(gridBagLayout16);
	  detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

	  jLabel8 = label40 = new JLabel();
	  label40.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
	  otherInfoPanel.add(label40,
							  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
													 GridBagConstraints.WEST,
													 GridBagConstraints.NONE,
													 new Insets(0, 0, 0, 0), 0, 0));

	  panel18 = new JPanel();
	  panel18.setLayout(new BorderLayout());
	  otherInfoPanel.add(panel18,
							  new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
													 GridBagConstraints.HORIZONTAL,
													 new Insets(0, 0, 0, 0), 0, 0));

	  field23 = new JdbTextField();
	  field23.setDataSet(masterDataSet);
	  field23.setColumnName("PROD_CAT_ID");
	  panel18.add(field23, BorderLayout.CENTER);

	  button8 = new JdbButton();
	  button8.setMargin(new Insets(0, 0, 0, 0));
	  button8.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
			  "/jalratro/workbench/resources/buttons/find.png")));
	  button8.setDataSet(masterDataSet);
	  button8.setColumnName("PROD_CAT_ID");
	  panel18.add(button8, BorderLayout.EAST);

	  label39 = new JLabel();
	  label39.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
	  otherInfoPanel.add(label39,
							  new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
													 GridBagConstraints.WEST,
													 GridBagConstraints.NONE,
													 new Insets(0, 0, 0, 0), 0, 0));

	  field22 = new JdbTextField();
	  field22.setEditable(false);
	  field22.setDataSet(masterDataSet);
	  field22.setColumnName("PROD_CAT_NAME");
	  otherInfoPanel.add(field22,
							  new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
													 GridBagConstraints.CENTER,
													 GridBagConstraints.HORIZONTAL,
													 new Insets(0, 0, 0, 0), 0, 0));

	  jLabel6 = ordTypeLabel = new JLabel();
	  ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
	  otherInfoPanel.add(ordTypeLabel,
							  new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
													 GridBagConstraints.WEST,
													 GridBagConstraints.NONE,
													 new Insets(0, 0, 0, 0), 0, 0));

	  comboBox4 = new JdbComboBox();
	  comboBox4.setDataSet(masterDataSet);
	  comboBox4.setColumnName("ORD_TYPE_DESC");
	  otherInfoPanel.add(comboBox4,
							  new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
													 GridBagConstraints.CENTER,
													 GridBagConstraints.HORIZONTAL,
													 new Insets(0, 0, 0, 0), 0, 0));

	  otherFillPanel = new JPanel();
	  otherInfoPanel.add(otherFillPanel, new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));


	  remarkPanel = new JPanel();
	  remarkPanel.setLayout(new BorderLayout());
	  detailPane.addTab(DataModel.getDefault().getCaption("PSX.REMARKS"), null, remarkPanel, null);

	  remarkScrollPane = new JScrollPane();
	  remarkPanel.add(remarkScrollPane, BorderLayout.CENTER);

	  remarkTextArea = new JdbTextArea();
	  remarkTextArea.setDataSet(masterDataSet);
	  remarkTextArea.setColumnName("REMARKS");
	  remarkScrollPane.setViewportView(remarkTextArea);

	  // Menu items for the document actions. Each is tied to an action whose enabled state
	  // showRowStatus maintains.
	  this.confirmMenuItem = new JMenuItem();
	  this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
	  this.confirmMenuItem.setAction(this.confirmAction);
	  extOpMenu.add(confirmMenuItem);
	  deleteMenuItem = new JMenuItem();
	  deleteMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
	  deleteMenuItem.setAction(this.redoAction);
	  extOpMenu.add(deleteMenuItem);
	  extOpMenu.addSeparator();
	  this.checkMenuItem = new JMenuItem();
	  this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
	  this.checkMenuItem.setAction(this.checkAction);
	  extOpMenu.add(this.checkMenuItem);
	  this.exitMenuItem = new JMenuItem();
	  this.exitMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
	  this.exitMenuItem.setAction(this.uncheckAction);
	  extOpMenu.add(this.exitMenuItem);
	  extOpMenu.addSeparator();
	  helpMenuItem = new JMenuItem();
	  helpMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
	  helpMenuItem.setAction(this.reuseAction);
	  extOpMenu.add(helpMenuItem);
	  closeMenuItem = new JMenuItem();
	  closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
	  closeMenuItem.setAction(this.closeDocAction);
	  extOpMenu.add(closeMenuItem);
	  extOpMenu.addSeparator();

	  saveMenuItem = new JMenuItem();
	  saveMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
	  saveMenuItem.setAction(this.suspendAction);
	  extOpMenu.add(saveMenuItem);
	  resumeMenuItem = new JMenuItem();
	  resumeMenuItem.setAction(this.resumeAction);
	  resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));

	  extOpMenu.add(this.resumeMenuItem);

	  extOpMenu.addSeparator();
	  abolishMenuItem = new JMenuItem();
	  abolishMenuItem.setAction(this.abolishAction);
	  abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
	  extOpMenu.add(this.abolishMenuItem);

	  GridBagLayout gridBagLayout17 = new GridBagLayout();
			gridBagLayout17.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
	  footerExtendedPanel.setLayout(gridBagLayout17);

	  // Footer totals over the loaded list, bound to the master aggregates.
	  label37 = new JLabel();
	  label37.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			footerExtendedPanel.add(label37, new GridBagConstraints(1, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	  dbLabel11 = new JdbLabel();
	  dbLabel11.setText("0");
	  dbLabel11.setDataSet(masterDataSet);
	  dbLabel11.setColumnName("TTL_QTY_SUM");
			footerExtendedPanel.add(dbLabel11, new GridBagConstraints(2, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  jLabel3 = label36 = new JLabel();
	  label36.setText(DataModel.getDefault().getLabel("TTL_VAL"));
			footerExtendedPanel.add(label36, new GridBagConstraints(4, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  dbLabel1 = dbLabel10 = new JdbLabel();
	  dbLabel10.setText("0");
	  dbLabel10.setDataSet(masterDataSet);
	  dbLabel10.setColumnName("TTL_VAL_SUM");
			footerExtendedPanel.add(dbLabel10, new GridBagConstraints(5, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

	  footerExtendedFillPanel = new JPanel();
			footerExtendedPanel.add(footerExtendedFillPanel,
					new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));
	}
	private JCheckBox bxiAssisCheckBox;
	private JPanel panel21;
	private JLabel label43;
	private JPanel panel22;
	private JdbTextField field24;
	private JdbButton button9;
	private JLabel label44;
	private JdbTextField field25;
	private JLabel label45;
	private JPanel panel23;
	private JdbTextField field26;
	private JdbButton button10;
	private JLabel label46;
	private JdbTextField field27;
	private JLabel endUnitLabel;
	private JPanel panel24;
	private JdbTextField endUnitField;
	private JdbButton button11;
	private JLabel label48;
	private JdbTextField field29;
	private JLabel infoLabel;

	/**
	 * Validates RCV_WAREH_NUM. The warehouse must belong to the document's own UNIT_ID and have an
	 * end warehouse type. On success, both input panels are pointed at the new warehouse. Clearing
	 * the number nulls the id and name but leaves the panels as they were.
	 */
	private class MasterDataSetRcvWarehNumColumnChangeListener
			extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				variant.setNull(1);

				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				if ((rcvWarehRecord == null)
						|| !rcvWarehRecord.getField("UNIT_NUM")
								.getString().equals(variant.getString())) {
					VariantHolder result = new VariantHolder();

					result.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					try {
						if (SysUnitHelper
								.get(dataSet.getBigDecimal("UNIT_ID"),
										variant.toString(), endWarehOwnerType,
										true, PurchaseApplicationFrame.this,
										result, message)) {
							rcvWarehRecord = ((RecordSet) result.value)
									.getRecord(0);

							variant
									.setString(rcvWarehRecord
											.getField("UNIT_NUM")
											.getString());
						} else {
							throw new Exception((String) message.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, rcvWarehNumField);
					}
				}

				dataSet.setBigDecimal("RCV_WAREH_ID",
						rcvWarehRecord.getField("UNIT_ID")
								.getNumber());
				dataSet.setString("RCV_WAREH_NAME",
						rcvWarehRecord.getField("UNIT_NAME")
								.getString());

				rcvWarehRecord = null;

				// Reads back from masterDataSet the id just stored on dataSet; both name the same
				// master row here.
				productInputPanel.setUnitId(masterDataSet
						.getBigDecimal("RCV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet
						.getBigDecimal("RCV_WAREH_ID"));
			}
		}
	}

	/**
	 * The dialog lists warehouses of UNIT_ID with the end warehouse types, passing a mode name and
	 * the PURC;CDPU uses list.
	 */
	private class MasterDataSetRcvWarehNumColumnCustomEditListener
			implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog
					.select(PurchaseApplicationFrame.this,
							dataSet.getBigDecimal("UNIT_ID"),
							endWarehOwnerType, "WAREH_OF_RCV_MODE",
							"PURC;CDPU", null, false, true,
							null)) != null) {
				rcvWarehRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(rcvWarehRecord.getField(
						"UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * A change of RQD_CTRL clears the dates at the level no longer used, then refreshes the column
	 * layout and captions.
	 */
	private class MasterDataSetRqdCtrlColumnChangeListener
			extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			clearReqdDate(column);

			showRowStatus();
		}
	}

	/**
	 * Validates ST_UNIT_NUM against the VD units owned by the current vender. Empty input nulls
	 * the stock unit and the stock warehouse. changed refreshes the row status after every
	 * accepted value.
	 */
	private class MasterDataSetStUnitNumColumnChangeListener
			extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				variant.setNull(1);

				dataSet.setAssignedNull("ST_UNIT_ID");
				dataSet.setAssignedNull("ST_UNIT_NAME");
				dataSet.setAssignedNull("ST_WAREH_ID");
				dataSet.setAssignedNull("ST_WAREH_NUM");
				dataSet.setAssignedNull("ST_WAREH_NAME");
			} else {
				if ((masterRecord == null)
						|| !masterRecord.getField("UNIT_NUM")
								.getString().equals(variant.getString())) {
					VariantHolder result = new VariantHolder();

					result.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					try {
						if (SysUnitHelper
								.get(masterDataSet
										.getBigDecimal("VENDER_ID"),
										variant.toString(), "VD",
										true, PurchaseApplicationFrame.this,
										result, message)) {
							masterRecord = ((RecordSet) result.value)
									.getRecord(0);

							variant
									.setString(masterRecord
											.getField("UNIT_NUM")
											.getString());
						} else {
							throw new Exception((String) message.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, stUnitNumField);
					}
				}

				dataSet.setBigDecimal("ST_UNIT_ID",
						masterRecord.getField("UNIT_ID")
								.getNumber());
				dataSet.setString("ST_UNIT_NAME",
						masterRecord.getField("UNIT_NAME")
								.getString());
				// A new stock unit invalidates the chosen stock warehouse.
				dataSet.setAssignedNull("ST_WAREH_ID");
				dataSet.setAssignedNull("ST_WAREH_NUM");
				dataSet.setAssignedNull("ST_WAREH_NAME");

				masterRecord = null;
			}
		}
	}

	/**
	 * Lists the VD units owned by the vender; the pick is parked in masterRecord.
	 */
	private class MasterDataSetStUnitNumColumnCustomEditListener
			implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationFrame.this, masterDataSet
							.getBigDecimal("VENDER_ID"),
					"VD", null, false, true)) != null) {
				masterRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(masterRecord.getField(
						"UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Validates ST_WAREH_NUM. A stock unit must already be on the row, and the warehouse is looked
	 * up among that unit's units of a deliverable type.
	 */
	private class MasterDataSetStWarehNumColumnChangeListener
			extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (variant.getString().length() == 0) {
				variant.setNull(1);

				dataSet.setAssignedNull("ST_WAREH_ID");
				dataSet.setAssignedNull("ST_WAREH_NAME");
			} else {
				BigDecimal unitId = dataSet
						.getBigDecimal("ST_UNIT_ID");

				// A null or zero ST_UNIT_ID counts as missing.
				if ((unitId == null) || (unitId.intValue() == 0)) {
					stUnitNumField.requestFocusInWindow();

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					new Object[] { DataModel.getDefault().getCaption(
							"ST_UNIT.ST_UNIT_NUM") }));
				}

				if ((stWarehRecord == null)
						|| !stWarehRecord.getField("UNIT_NUM")
								.getString().equals(variant.getString())) {
					VariantHolder result = new VariantHolder();

					result.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					try {
						if (SysUnitHelper.get(unitId, variant.toString(),
								deliverableWarehouseTypes, true,
								PurchaseApplicationFrame.this, result, message)) {
							stWarehRecord = ((RecordSet) result.value).getRecord(0);

							variant.setString(stWarehRecord.getField(
									"UNIT_NUM").getString());
						} else {
							throw new Exception((String) message.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, stWarehNumField);
					}
				}

				dataSet.setBigDecimal("ST_WAREH_ID",
						stWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("ST_WAREH_NAME",
						stWarehRecord.getField("UNIT_NAME").getString());

				stWarehRecord = null;
			}
		}
	}

	/**
	 * Without a stock unit, the required-field message is shown instead of the dialog.
	 */
	private class MasterDataSetStWarehNumColumnCustomEditListener
			implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal unitId = dataSet
					.getBigDecimal("ST_UNIT_ID");

			if ((unitId == null) || (unitId.intValue() == 0)) {
				JOptionPane.showMessageDialog(
						PurchaseApplicationFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								new Object[] { DataModel.getDefault()
										.getCaption(
												"ST_UNIT.ST_UNIT_NUM") }),
						getTitle(), JOptionPane.ERROR_MESSAGE);

				stUnitNumField.requestFocusInWindow();

				return null;
			}

			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationFrame.this, unitId,
					deliverableWarehouseTypes, null, false, true)) != null) {
				stWarehRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(stWarehRecord.getField("UNIT_NUM")
						.getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Listener on VENDER_NUM. validate resolves the vender among the owner's VD units, reusing the
	 * dialog's record. changed resyncs the unit scope of the assistant panels when one of them is
	 * visible.
	 */
	private class MasterDataSetVenderNumColumnChangeListener
			extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (pssInfoPanel.isVisible()
					|| productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			// Empty input also nulls the delivery warehouse.
			if (variant.getString().length() == 0) {
				variant.setNull(1);

				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if ((venderRecord == null)
						|| !venderRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder result = new VariantHolder();

					result.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					try {
						if (SysUnitHelper.get(ownerId, variant.toString(),
								"VD", true, PurchaseApplicationFrame.this,
								result, message)) {
							venderRecord = ((RecordSet) result.value).getRecord(0);

							variant.setString(venderRecord.getField(
									"UNIT_NUM").getString());
						} else {
							throw new Exception((String) message.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, venderNumField);
					}
				}

				dataSet.setBigDecimal("VENDER_ID", venderRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDER_NAME", venderRecord
						.getField("UNIT_NAME").getString());

				// A new vendor invalidates the chosen delivery warehouse.
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");

				venderRecord = null;
			}
		}
	}

	/**
	 * Opens the vender dialog. When checkTarget is VENDER or VENDER AND WAREHOUSE, it passes the
	 * add privilege for a new row and the modify privilege otherwise; for other targets it passes
	 * null.
	 */
	private class MasterDataSetVenderNumColumnCustomEditListener
			implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			boolean isQryPermission = false;

			if (checkTarget.equals("VENDER")
					|| checkTarget
							.equals("VENDER AND WAREHOUSE")) {
				isQryPermission = true;
			}

			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationFrame.this, ownerId,
					"VD", null, false, true,
					(isQryPermission) ? (dataSet.isEditingNewRow() ? "PURCHASE_APPLICATION_ADD"
							: "PURCHASE_APPLICATION_MODIFY")
							: null)) != null) {
				venderRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(venderRecord.getField("UNIT_NUM")
						.getString());

				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Settings of one application type as read from puaTypeDataSet: required fields, requirement
	 * control, bxi default, SLA flags and a fixed category, plus switches saying whether the user
	 * may change requirement control and bxi. load fills it from the type's row. showRowStatus and
	 * the PUA_TYPE listener call load.
	 */
	class PuaTypeControl {
		String puaType;
		String psxType;
		boolean vdrReqd;
		boolean rcvWarehReqd;
		boolean delivWarehReqd;
		String rqdCtrl;
		boolean rqdCtrlAlt;
		boolean slaAutoGen;
		boolean slaAutoChk;
		boolean bxiEnabled;
		boolean bxiEnabledAlt;
		String prodCatId;

		PuaTypeControl() {
			this.reset();
		}

		/**
		 * Defaults for an unknown type: nothing required, SG requirement control that may be
		 * changed, bxi off but switchable, and no category.
		 */
		void reset() {
			this.puaType = null;
			this.psxType = null;
			this.rcvWarehReqd = false;
			this.vdrReqd = false;
			this.delivWarehReqd = false;
			this.slaAutoGen = false;
			this.slaAutoChk = false;
			this.rqdCtrl = "SG";
			this.rqdCtrlAlt = true;
			this.bxiEnabled = false;
			this.bxiEnabledAlt = true;
			this.prodCatId = "";
		}

		// Loads the settings of the given purchase application type from the type data set.
		void load(String puaType, DataSet dataSet) {
			this.puaType = puaType;
			this.reset();

			// A one-column key row used with locate. locate moves the cursor of dataSet onto the
			// matching row.
			DataRow row = new DataRow(dataSet, new String[] { "PUA_TYPE" });

			row.setString("PUA_TYPE", puaType);

			// When no row matches, the defaults from reset remain.
			if (dataSet.locate(row, Locate.FIRST)) {
				this.psxType = dataSet.getString("PSX_TYPE");
				this.vdrReqd = BoolStr.getBoolean(dataSet
						.getString("VDR_REQD"));
				this.rcvWarehReqd = BoolStr.getBoolean(dataSet
						.getString("RCV_WAREH_REQD"));
				this.delivWarehReqd = BoolStr.getBoolean(dataSet
						.getString("DELIV_WAREH_REQD"));
				this.slaAutoGen = BoolStr.getBoolean(dataSet
						.getString("SLA_AUTO_GEN"));
				this.slaAutoChk = BoolStr.getBoolean(dataSet
						.getString("SLA_AUTO_CHK"));
				this.rqdCtrl = dataSet.getString("RQD_CTRL");
				this.rqdCtrlAlt = BoolStr.getBoolean(dataSet
						.getString("RQD_CTRL_ALT"));
				this.bxiEnabled = BoolStr
						.getBoolean(dataSet.getString("BXI_ENABLED"));
				this.bxiEnabledAlt = BoolStr
						.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
				this.prodCatId = dataSet
						.getString("PROD_CAT_ID");
			}
		}
	}

	/**
	 * Refreshes everything tied to the current master row: the category filter of the input
	 * panels, required-caption colors and editability from the type settings, whether REQD_DATE
	 * columns are shown, the bxi tab, the suspended and cancelled markers, and the enabled state
	 * of each document action.
	 */
	@Override
	protected void showRowStatus() {
		conditionTree.setRoot(new ConditionJointNode("AND"));
		String prodCatId = masterDataSet.getString("PROD_CAT_ID");
		if (prodCatId.length() != 0) {
			ConditionLeafNode condLeaf = new ConditionLeafNode("PROD_CAT_ID", RecordFieldFormat.STRING, "LL");
			condLeaf.setString(prodCatId);
			conditionTree.addChildLast(conditionTree.getRoot(), condLeaf);
		}
		productInputPanel.setBound(conditionTree);
		productBxiInputPanel.setBound(conditionTree);

		puaTypeControl.load(masterDataSet.getString("PUA_TYPE"), puaTypeDataSet);

		// Captions of fields the type requires are drawn in the active caption color; null
		// restores the default color.
		venderNumLabel.setForeground(puaTypeControl.vdrReqd ? SystemColor.activeCaption : null);
		label34.setForeground(puaTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
		label32.setForeground(puaTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);

		// The category can be edited only when the master is updatable and the type does not fix a
		// category. The find button follows the same rule.
		field23.setEditable(masterDataSet.isEnableUpdate() && (puaTypeControl.prodCatId == null
				|| puaTypeControl.prodCatId.length() <= 0));
		button8.setEnabled(masterDataSet.isEnableUpdate() && (puaTypeControl.prodCatId == null
				|| puaTypeControl.prodCatId.length() <= 0));

		comboBox2.setEnabled(masterDataSet.isEnableUpdate() && puaTypeControl.rqdCtrlAlt);
		// The master date picker is active only under SG.
		reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL").equals("SG"));

		// Outside PD, the REQD_DATE column is taken out of both tables and remembered. Under PD,
		// it is put back if absent and moved to its old index when that index still exists.
		if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
			// Columns are scanned from the end, and the loop stops at the first REQD_DATE found.
			for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = detailTable.getColumnModel().getColumn(i);
				if (tableColumn.getIdentifier().equals("REQD_DATE")) {
					detailReqdDateColumn = tableColumn;
					detailReqdDateColumnIndex = i;
					detailTable.getColumnModel().removeColumn(tableColumn);

					break;
				}
			}
			for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
				TableColumn tableColumn = bxiTable.getColumnModel().getColumn(i);
				if (tableColumn.getIdentifier().equals("REQD_DATE")) {
					selectedColumn = tableColumn;
					selectedColumnIndex = i;
					bxiTable.getColumnModel().removeColumn(tableColumn);

					break;
				}
			}
		} else {
			if (detailReqdDateColumn != null) {
				boolean found = false;
				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
						found = true;
						break;
					}
				}
				if (!found) {
					detailTable.getColumnModel().addColumn(detailReqdDateColumn);
					// If the remembered index is past the last column, the column stays appended
					// at the end.
					if (detailReqdDateColumnIndex < detailTable.getColumnModel().getColumnCount()) {
						detailTable.getColumnModel()
								.moveColumn(detailTable.getColumnModel().getColumnCount() - 1, detailReqdDateColumnIndex);
					}
				}
			}

			if (selectedColumn != null) {
				boolean found = false;
				for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
					if (bxiTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
						found = true;
						break;
					}
				}
				if (!found) {
					bxiTable.getColumnModel().addColumn(selectedColumn);
					if (selectedColumnIndex < bxiTable.getColumnModel().getColumnCount()) {
						bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().getColumnCount() - 1,
								selectedColumnIndex);
					}
				}
			}
		}

		// Once SLA_GEN is true, the vender and delivery warehouse fields and their buttons are
		// disabled.
		if (BoolStr.getBoolean(masterDataSet.getString("SLA_GEN"))) {
			venderNumField.setEditable(false);
			button7.setEnabled(false);
			delivWarehNumField.setEditable(false);
			button5.setEnabled(false);
		}
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && puaTypeControl.bxiEnabledAlt);
		boolean enabledBxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// With bxi off, a selected bxi tab is left for the detail tab before the bxi tab is
		// disabled.
		if (!enabledBxi && this.detailPane.getSelectedComponent() == bxiPanel) {
			this.detailPane.setSelectedComponent(detailPanel);
		}
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(bxiPanel), enabledBxi);

		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirmEnable = false;
		boolean redoEnable = false;
		boolean checkEnable = false;
		boolean uncheckEnable = false;
		boolean reuseEnable = false;
		boolean closeEnable = false;
		boolean suspendEnable = false;
		boolean resumeEnable = false;
		boolean abolishEnable = false;

		VariantHolder msgIdHolder = new VariantHolder();

		// While the row has unsaved changes all flags stay false, so no document action can run on
		// an unsaved document.
		if (!isModified()) {
			if (this.listTable.getSelectedRowCount() > 1) {
				// With several rows selected, the cursor visits each one with events off and
				// masterLoading set, so moving it runs no row-change handling. finally restores
				// the original row, the events and the flag, even on error.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				int mr = this.masterDataSet.getRow();
				try {
					confirmEnable = true;
					redoEnable = true;
					checkEnable = true;
					uncheckEnable = true;
					reuseEnable = true;
					closeEnable = true;
					suspendEnable = true;
					resumeEnable = true;
					abolishEnable = true;

					// An action is enabled only if it applies to every selected row
					for (int r : this.listTable.getSelectedRows()) {
						masterDataSet.goToRow(r);

						String rowProgress = masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

						// Privileges are checked per row, because checkPurchasePrivilege reads the
						// vender and warehouse of the row under the cursor.
						confirmEnable = confirmEnable && rowProgress.equals("PG") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_CONFIRM",
									msgIdHolder);
						redoEnable = redoEnable && rowProgress.equals("CN") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_REDO",
									msgIdHolder);
						checkEnable = checkEnable && (rowProgress.equals("CN") || rowProgress.equals("RK")) && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_CHECK",
									msgIdHolder);
						uncheckEnable = uncheckEnable && (rowProgress.equals("CK") || rowProgress.equals("EK")) && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_UNCHECK",
									msgIdHolder);
						reuseEnable = reuseEnable && rowProgress.equals("CL") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_REUSE",
									msgIdHolder);
						closeEnable = closeEnable && rowProgress.equals("CK") && !rowSuspended
							&& !rowCancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_CLOSE",
									msgIdHolder);
						// Suspend is possible at any progress except CL.
						suspendEnable = suspendEnable && !rowSuspended && !rowCancelled && !rowProgress.equals("CL") &&
							this.checkPurchasePrivilege("PURCHASE_APPLICATION_SUSPEND",
									msgIdHolder);
						resumeEnable = resumeEnable && rowSuspended	&& !rowCancelled && this
							.checkPurchasePrivilege("PURCHASE_APPLICATION_RESUME",
									msgIdHolder);
						// Abolish requires one of PG, CN, CK, RK or EK, and a row that is neither
						// suspended nor cancelled.
						abolishEnable = abolishEnable && !rowSuspended	&& !rowCancelled && (rowProgress
							.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK") ||
							rowProgress.equals("RK") || rowProgress.equals("EK")) && this.checkPurchasePrivilege
								("PURCHASE_APPLICATION_ABOLISH",
									msgIdHolder);
					}
				} finally {
					this.masterDataSet.goToRow(mr);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				//confirm
				confirmEnable = progress.equals("PG") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_CONFIRM", msgIdHolder);
				//redo
				redoEnable = progress.equals("CN") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_REDO", msgIdHolder);
				//check
				checkEnable = (progress.equals("CN") || progress.equals("RK")) && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_CHECK", msgIdHolder);
				//uncheck
				uncheckEnable = (progress.equals("CK") || progress.equals("EK")) && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_UNCHECK", msgIdHolder);
				//reuse
				reuseEnable = progress.equals("CL") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_REUSE", msgIdHolder);
				//close
				closeEnable = progress.equals("CK") && !suspended && !cancelled
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_CLOSE", msgIdHolder);
				//suspend
				suspendEnable = !suspended && !cancelled && !progress.equals("CL") && this
					.checkPurchasePrivilege("PURCHASE_APPLICATION_SUSPEND", msgIdHolder);
				//resume
				resumeEnable = suspended
					&& !cancelled && this.checkPurchasePrivilege("PURCHASE_APPLICATION_RESUME", msgIdHolder);
				//abolish
				abolishEnable = !suspended && !cancelled && (progress.equals("PG")
					|| progress.equals("CN") || progress.equals("CK")
					|| progress.equals("RK") || progress.equals("EK"))
					&& this.checkPurchasePrivilege("PURCHASE_APPLICATION_ABOLISH", msgIdHolder);
			}

		}

		// Setting the opposite value first and then the real one makes each AbstractAction fire an
		// enabled property change every time. Bound menu items and buttons therefore refresh even
		// when the state is unchanged.
		confirmAction.setEnabled(!confirmEnable);
		confirmAction.setEnabled(confirmEnable);
		redoAction.setEnabled(!redoEnable);
		redoAction.setEnabled(redoEnable);
		checkAction.setEnabled(!checkEnable);
		checkAction.setEnabled(checkEnable);
		uncheckAction.setEnabled(!uncheckEnable);
		uncheckAction.setEnabled(uncheckEnable);
		reuseAction.setEnabled(!reuseEnable);
		reuseAction.setEnabled(reuseEnable);
		closeDocAction.setEnabled(!closeEnable);
		closeDocAction.setEnabled(closeEnable);
		suspendAction.setEnabled(!suspendEnable);
		suspendAction.setEnabled(suspendEnable);
		resumeAction.setEnabled(!resumeEnable);
		resumeAction.setEnabled(resumeEnable);
		abolishAction.setEnabled(!abolishEnable);
		abolishAction.setEnabled(abolishEnable);
	}

	/**
	 * Presets the document date range of the list filter when a default number of days is
	 * configured. The range ends today and starts columnIndex − 1 days earlier: 7 days gives today
	 * and the six days before it. Each bound is set only if the filter has that column.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
	if (this.columnIndex > 0) {
		Calendar cal = Calendar.getInstance();
		String to = "DOC_DATE#TO_DATE";
		if (filterDataSet.hasColumn(to) != null) {
			filterDataSet.setDate(to, new java.sql.Date(cal.getTimeInMillis()));
		}
		String from = "DOC_DATE#FROM_DATE";
		if (filterDataSet.hasColumn(from) != null) {
			cal.add(Calendar.DATE, -(this.columnIndex - 1));
			filterDataSet.setDate(from, new java.sql.Date(cal.getTimeInMillis()));
		}
	}
	}

	/**
	 * With lines present, asks the user. A no returns false; a yes deletes all plain and bxi lines
	 * and returns true. With no lines, returns true without asking.
	 */
	private boolean confirmClearDetail(String propertyName) {
		if (detailDataSet.getRowCount() > 0 || bxiTdDataSet.getRowCount() > 0) {
			// 0 = yes/no option, 3 = question message; 0 = yes
			if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel.getDefault().getSentence(
					"MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), propertyName), getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return false;
			} else {
				detailDataSet.deleteAllRows();
				bxiTdDataSet.deleteAllRows();
			}
		}
		return true;
	}

	/**
	 * Adds one detail line per product picked in the multi-select product dialog, each with QTY 1.
	 * PROD_CODE is set while productRecord holds the matching record, so the code listener fills
	 * the line without a lookup.
	 */
	protected void detailBatch() {
		RecordSet productRecordSet;
		
			if ((productRecordSet = ProductSelectDialog.select(this, conditionTree, true, false)) != null) {
				// An untouched new row is cancelled instead of posted, so it does not fail
				// validation. Any other pending edit is posted first.
				if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
					detailDataSet.cancel();
				} else {
					detailDataSet.post();
				}

				for (int i = 0; i < productRecordSet.recordCount(); i++) {
					productRecord = productRecordSet.getRecord(i);

					detailDataSet.insertRow(false);
					detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
					// In spread mode the code listener does not fill prices, so they are filled
					// here; a failure becomes a DataSetException.
					if (this.detailTable.getDataSet() == detailTdDataSet) {
						try {
							this.fillPrices(detailDataSet);
						} catch (Exception e) {
								throw new DataSetException(e.getMessage());
						}
					}
						
					detailDataSet.setBigDecimal("QTY", new BigDecimal(1));
					detailDataSet.post();
				}
			}
		
	}

	/**
	 * Registers the document for printing with DocPrintHelper before a report runs. A refusal is
	 * thrown as a RuntimeException with the helper's message.
	 */
	protected void prepareReport() {
		VariantHolder errMsg = new VariantHolder();
		if (!DocPrintHelper.register("PUA", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUA_NUM"),
				errMsg))
			throw new RuntimeException((String) errMsg.value);
	}

	/**
	 * The report's detailIndex property is 1-based: a value of 2 selects detailDataSets.get(1).
	 */
	protected Object buildReportDataSource(String reportCode) {
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PUA", reportCode, "detailIndex")) - 1);
	}

	/**
	 * Checks the master row before it is posted, in this order: type, bxi switch and requirement
	 * control; then the delivery warehouse, vender and receiving warehouse when the type requires
	 * them; then each field listed in PSX_MANDATORY_FIELDS. The first failure throws
	 * ColumnRequiredException naming the column and a component to focus. Some checks first select
	 * the basic info tab.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow event)
			throws Exception {
		if (row.getString("PUA_TYPE").length() == 0)
			throw new ColumnRequiredException(row.getColumn("PUA_TYPE"),
					comboBox3);
		if (row.getString("BXI_ENABLED").length() == 0)
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
					bxiEnabledCombo);
		if (row.getString("RQD_CTRL").length() == 0)
			throw new ColumnRequiredException(row.getColumn("RQD_CTRL"),
					comboBox2);

		if (puaTypeControl.delivWarehReqd && row.getString("DELIV_WAREH_NUM")
				.length() == 0)
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
					delivWarehNumField);
		if (puaTypeControl.delivWarehReqd && row.getString("DELIV_WAREH_NUM")
				.length() == 0) {
			if (detailPane.getSelectedComponent() != contentPanel)
				detailPane.setSelectedComponent(contentPanel);
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
					delivWarehNumField);
		}
		if (puaTypeControl.vdrReqd && row.getString("VENDER_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("VENDER_NUM"),
					venderNumField);
		if (puaTypeControl.rcvWarehReqd && row.getString("RCV_WAREH_NUM")
				.length() == 0) {
			if (detailPane.getSelectedComponent() != contentPanel)
				detailPane.setSelectedComponent(contentPanel);

			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
					rcvWarehNumField);
		}

		// Names in the list that are empty or are not master columns are skipped.
		if (highlightFields != null && highlightFields.length() > 0) {
			for (String fieldName : highlightFields.split(";")) {
				if (fieldName.length() == 0 || masterDataSet.hasColumn(fieldName) == null)
					continue;

				// 16 is the string data type
				if (masterDataSet.isNull(fieldName) ||
						(masterDataSet.getColumn(fieldName).getDataType() == 16 &&
						 masterDataSet.getString(fieldName).trim().equals(""))) {

					Component c = null;
					// Searches masterComponents for a data-aware component bound to the field; c
					// stays null if there is none.
					for (Object o : masterComponents.keySet()) {
						if (o instanceof ColumnAware &&
							((ColumnAware) o).getColumnName() != null &&
							((ColumnAware) o).getColumnName().equals(fieldName) &&
							o instanceof Component) {

							c = (Component) o;
							break;
						}
					}

					if (c != null) {
						// Selects the tab that contains the component, so the focused field is
						// visible.
						for (Component p : this.detailPane.getComponents()) {
							if (p instanceof Container && ((Container) p).isAncestorOf(c)) {
								this.detailPane.setSelectedComponent(p);
								break;
							}
						}
					}

					throw new ColumnRequiredException(row.getColumn(fieldName), c);
				}
			}
		}
	}

	private JLabel jLabel14;

	/**
	 * Receives the array from prepareData and loads the lookup data sets. It extends the detail
	 * and bulk columns with the class formula and configures the spread and bxi views with key
	 * columns, value columns and spec keys. It also chains the BOX calculation, hides prices from
	 * users without view rights, and clicks the checkboxes whose default-visible parameters are
	 * set. Finally it passes settings to the input panels and highlights mandatory captions.
	 */
	protected void prepared(Object arg) {
		Object[] results = (Object[]) arg;

		DataSetHelper.loadFromRecordSet(sysCodeDataSet,
				(RecordSet) results[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet,
				(RecordSet) results[1]);
		DataSetHelper.loadFromRecordSet(rqdCtrlDataSet,
				(RecordSet) results[2]);
		DataSetHelper.loadFromRecordSet(puaTypeDataSet,
				(RecordSet) results[3]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
				(RecordSet) results[4]);
		DataSetHelper.loadFromRecordSet(specDataSet,
				(RecordSet) results[5]);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				(RecordSet) results[9]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet,
				(RecordSet) results[10]);
		DataSetHelper.loadFromRecordSet(ordTypeDataSet,
				(RecordSet) results[11]);
		DataSetHelper.loadFromRecordSet(satDataSet,
				(RecordSet) results[12]);

		// Columns carried with the product class key. The buffer is handed to extend before its
		// contents are used in the key list below.
		StringBuffer prodClassValueColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(docClassId, detailDataSet,
				prodClassValueColumns, null);

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiDetailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiDetailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		bxiDetailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiDetailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Spec values, spec captions and the default spec number from prepareData; the same three
		// serve both views.
		ArrayList expandedKeyValues = (ArrayList) results[6];
		HashMap expandedKeyCaptions = (HashMap) results[7];
		Variant clOrder$Sum = (Variant) results[8];

		// The spread view keys lines by product class, color, edition and spec number, and expands
		// SPEC_NUM into columns.
		detailTdDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + prodClassValueColumns.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=REMARKS;ROW_NUM" });

		detailTdDataSet.setValueColumns(new String[] {
				"QTY=#S", "VAL=S", "MKV=S" });

		detailTdDataSet.setEnabledValueColumns(new String[] {
				"QTY", "VAL", "MKV"
		});

		detailTdDataSet.setExpandedKeyValues(expandedKeyValues);
		detailTdDataSet.setExpandedKeyCaptions(expandedKeyCaptions);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue(clOrder$Sum);
		// The initial read-only state comes from updBxi; the column is made writable again further
		// down.
		bulkDetailDataSet.getColumn("QTY").setReadOnly(!updBxi);

		StringBuffer bxiProdClassValueColumns = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(docClassId, bulkDetailDataSet,
				bxiProdClassValueColumns, null);

		if (bulkBxiEnabled) {
			bulkDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			bulkDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		if (bxiEditMode.equalsIgnoreCase("N")
				|| bxiEditMode.equalsIgnoreCase("B")) {
			bulkDetailDataSet.getColumn("SAT_NAME").setVisible(1);
		}

		// With updBxi true, as it is by default, the spec breakdown is shown whatever the mode.
		boolean specPopVisible = updBxi
				|| !bxiEditMode.equalsIgnoreCase("N");

		// The bxi view keys lines by class, color, edition, eigen string and spec number. SAT,
		// bulk spec and unit quantity are carried with the eigen string.
		bxiDetailDataSet
				.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + bxiProdClassValueColumns.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#*=EDITION_DESC",
						"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;" +
								"BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID", "*=BOX;BOX_QTY;"
								+ "BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;" +
								"BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });

		// The value column gets a # prefix only when the spec breakdown is shown.
		bxiDetailDataSet. setValueColumns(new String[] { "QTY="
				+ (specPopVisible ? "#" : "") + "S" });

		bxiDetailDataSet.setEnabledValueColumns(new String[] { "QTY" });

		bxiDetailDataSet.setExpandedKeyValues(expandedKeyValues);
		bxiDetailDataSet.setExpandedKeyCaptions(expandedKeyCaptions);
		bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDetailDataSet.setDefaultExpandedKeyValue(clOrder$Sum);

		try {
			final CalcFieldsListener previousCFL = bxiDetailDataSet
					.getCalcFieldsListener();

			if (previousCFL != null) {
				bxiDetailDataSet.removeCalcFieldsListener(previousCFL);
			}

			// Chains the previous listener and adds the box quantity and value.
			bxiDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow calcDataRow, DataRow dataRow,
						boolean row) {
					if (previousCFL != null) {
						previousCFL.calcFields(calcDataRow, dataRow, row);
					}

					// Example: BOX 3 with QTY$SUM 12 gives BOX_QTY 36, and FNL_PRICE 5 then gives
					// BOX_VAL 180. A null BOX nulls both.
					if (calcDataRow.isNull("BOX")) {
						dataRow.setAssignedNull("BOX_QTY");
						dataRow.setAssignedNull("BOX_VAL");
					} else {
						dataRow.setBigDecimal("BOX_QTY", calcDataRow
								.getBigDecimal("BOX").multiply(
										dataRow.getBigDecimal("QTY$SUM")));
						dataRow.setBigDecimal("BOX_VAL", calcDataRow
								.getBigDecimal("FNL_PRICE").multiply(
										dataRow.getBigDecimal("BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}

		// Binds the bxi footer labels to the box, quantity and value sums of the bulk columns.
		dbLabel.setColumnName("BOX_SUM");
		bxiTtlQtyValLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");

		bulkDetailDataSet.getColumn("QTY").setReadOnly(false);

		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		// When DOC_PURCHASE_PRICE_VIEW_CONTROL is on and the user lacks DOC_PURCHASE_PRICE_VIEW,
		// price and value columns are hidden in both detail views and on the master. Their summary
		// labels are hidden too.
		boolean pv = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_PURCHASE_PRICE_VIEW_CONTROL"));
		VariantHolder denyReason = new VariantHolder();

		if (pv && !SysUserPaHelper.validate(null, "DOC_PURCHASE_PRICE_VIEW",
				Global.UNKNOWN_ID, denyReason)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);

			jLabel5.setVisible(false);
			dbLabel8.setVisible(false);
			jLabel2.setVisible(false);
			dbLabel7.setVisible(false);

			bxiDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiDetailDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiDetailDataSet.getColumn("FNL_PRICE").setVisible(0);
			bxiDetailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);

			jLabel3.setVisible(false);
			dbLabel1.setVisible(false);

			// The two total fields lose their binding, so they show nothing.
			jdbTextField5.setColumnName(null);
			jdbTextField4.setColumnName(null);
		}

		// doClick runs the checkbox listeners as a user click would, so the spread view or the
		// panels appear and sync.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			productInputCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAutoSearchCheckBox.doClick();
		}

		productBxiInputPanel.setBxiDetailVisible(specPopVisible);
		productInputPanel.setStockLimit(stockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);
		productInputPanel.setFreezeAtWrong(productInputLockedAtWrongFormula);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

		if (!bxiUnitEnabled) {
			bxiDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}

		// Highlights the captions of the listed master fields.
		if (bxiUnitColumnNames != null && bxiUnitColumnNames.length() > 0) {
			// Only these eight master fields have caption labels here; other names in the list get
			// no highlight.
			Object[][] bxiUnitColumns = new Object[][] {
					new Object[] {
						"ST_UNIT_ID",       jLabel7      },
					new Object[] {
						"ST_WAREH_ID",      jLabel9      },
					new Object[] {
						"END_UNIT_ID",      venderBarcodeLabel },
					new Object[] {
						"END_WAREH_ID",     infoLabel    },
					new Object[] {
						"DEPT_ID",          jLabel14     },
					new Object[] {
						"REQD_DATE",        jLabel16     },
					new Object[] {
						"PROD_CAT_ID",      jLabel8      },
					new Object[] {
						"ORD_TYPE",         jLabel6      },
			};

			HashMap<String, JLabel> captionUiMap = new HashMap<String, JLabel>();

			for (int i = 0; i < bxiUnitColumns.length; i++) {
				captionUiMap.put(bxiUnitColumns[i][0].toString(),
						(JLabel) bxiUnitColumns[i][1]);
			}

			for (String fieldName : bxiUnitColumnNames.split(";")) {
				if (fieldName.length() == 0) {
					continue;
				}

				if (captionUiMap.containsKey(fieldName)) {
					captionUiMap.get(fieldName).setForeground(
							SystemColor.activeCaption);
				}
			}
		}

		// The filter panel receives the raw receivable warehouse types.
		dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES",
				warehOwnerType);
	}

	/**
	 * Reads the four general rights for purchase applications. Each is checked against
	 * Global.UNKNOWN_ID rather than a specific unit.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder denyReason = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_VIEW", Global.UNKNOWN_ID, denyReason);
		canInsert = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_ADD", Global.UNKNOWN_ID, denyReason);
		canModify = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_MODIFY", Global.UNKNOWN_ID,
				denyReason);
		canDelete = SysUserPaHelper.validate(null,
				"PURCHASE_APPLICATION_DELETE", Global.UNKNOWN_ID,
				denyReason);
	}

	// Checks the privilege against the vender, the receiving warehouse, both,
	// or either of them, depending on checkTarget.
	private boolean checkPurchasePrivilege(String privCode,
			VariantHolder<String> denyReason) {
		// An unset id is checked as Global.UNKNOWN_ID.
		if (checkTarget.equals("VENDER")) {
			return SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					denyReason);
		} else if (checkTarget.equals("WAREHOUSE")) {
			return SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
					denyReason);
		} else if (checkTarget.equals("VENDER AND WAREHOUSE")) {
			// Both the vender and the receiving warehouse must pass.
			if (!SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					denyReason)
					|| !SysUserPaHelper.validate(null, privCode,
							masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
									: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
							denyReason)) {
				return false;
			}
		} else {
			// Any other checkTarget, the empty one included, passes when either the vender or the
			// warehouse passes. The warehouse is asked only after the vender fails.
			if (!SysUserPaHelper.validate(null, privCode,
					masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
							: masterDataSet.getBigDecimal("VENDER_ID"),
					denyReason)) {
				if (!SysUserPaHelper.validate(null, privCode,
						masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
								: masterDataSet.getBigDecimal("RCV_WAREH_ID"),
						denyReason)) {
					return false;
				}

				return true;
			}

			return true;
		}

		return true;
	}

	/**
	 * After the base class updates, an empty list with no new row disables every document action.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			reuseAction.setEnabled(false);
			closeDocAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}

	/**
	 * The plain detail lines are editable only when bxi is off; with bxi on, beforeSave rebuilds
	 * them from the bxi lines.
	 */
	@Override
	protected void showDetailStatus() {
		boolean bxiEnableInput = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")) ? false: true;
		detailEditables.put(detailDataSet, Boolean.valueOf(bxiEnableInput));
		super.showDetailStatus();
	}

	/**
	 * Only a PG document that is neither suspended nor cancelled may be edited.
	 */
	@Override
	protected boolean canModifyRow() {
		String progressId = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (!progressId.equals("PG") || suspended || cancelled) {
			return false;
		}

		return true;
	}

	/**
	 * Deletion also allows CN, again only when the document is neither suspended nor cancelled.
	 */
	protected boolean canDeleteRow() {
		String progressId = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (!(progressId.equals("PG") || progressId.equals("CN"))
				|| suspended || cancelled) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the components, adds the master insert defaults and wires both input panels. Each
	 * panel listener receives picked records and adds them as lines. A line that already exists
	 * has its quantity added to or replaced, depending on the panel's mode; when neither mode is
	 * on, it is rejected as a duplicate.
	 */
	public PurchaseApplicationFrame() {
		// Initial bounds; pack then resizes the frame to its preferred size.
		setBounds(0, 0, 800, 660);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, null);
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {
				DataRow key;
				boolean found;
				// Nothing is added while the detail table is read-only.
				if (!detailTable.isEditable()) {
					return;
				}
				// Posts any pending edit before locate moves the cursor.
				detailDataSet.post();
				key = new DataRow(detailDataSet, "PROD_CODE");
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {
					productRecord = recordSet.getRecord(i);
					String prodCode = productRecord.getField("PROD_CODE")
							.getString();
					BigDecimal qty = productRecord.getField("QTY").getNumber();
					found = false;
					key.setString("PROD_CODE", prodCode);
					// 32: locate the first matching row
					if (detailDataSet.locate(key, Locate.FIRST)) {
						// Neither accumulative nor overwrite: a code already on a line is an
						// error.
						if (!accumulative && !overwrite) {
							throw new DataSetException(
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
											prodCode));
						}
						found = true;
						detailDataSet.editRow();
						// Example: an existing QTY of 5 and an input of 3 gives 8 when
						// accumulating and 3 when overwriting.
						detailDataSet.setBigDecimal("QTY",
								accumulative ? detailDataSet
										.getBigDecimal("QTY").add(qty)
										: qty);
						detailDataSet.post();
						productRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}
					if (!found) {
						BigDecimal[] oldPrices = null;
						// In spread mode, a new product of the same class as the current spread
						// row reuses that row's four prices instead of fetching them.
						if (detailTable.getDataSet() == classDetailDataSet) {
							if (classDetailDataSet.getBigDecimal("PROD_CLS_ID")
									.equals(
											productRecord.getField(
													"PROD_CLS_ID").getNumber())) {
								oldPrices = new BigDecimal[]{
										classDetailDataSet
												.getBigDecimal("UNIT_PRICE"),
										classDetailDataSet
												.getBigDecimal("DISC_RATE"),
										classDetailDataSet
												.getBigDecimal("FNL_PRICE"),
										classDetailDataSet
												.getBigDecimal("MK_UNIT_PRICE")};
							}
						}
						detailDataSet.insertRow(false);
						// Set again just before PROD_CODE is written, so the code listener uses
						// this record.
						productRecord = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);
						if (oldPrices != null) {
							detailDataSet.setBigDecimal("UNIT_PRICE",
									oldPrices[0]);
							detailDataSet.setBigDecimal("DISC_RATE",
									oldPrices[1]);
							detailDataSet.setBigDecimal("FNL_PRICE",
									oldPrices[2]);
							detailDataSet.setBigDecimal("MK_UNIT_PRICE",
									oldPrices[3]);
						} else if (detailTable.getDataSet() == classDetailDataSet) {
							try {
								fillPrices(detailDataSet);
							} catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}
						detailDataSet.setBigDecimal("QTY", qty);
						detailDataSet.post();
					}
				}
			}
		};

		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bxiTdDataSet, null, null, null, null, null);
		// Bxi counterpart of the listener above: lines are matched on class, color, edition and
		// eigen string, and BOX is added to or replaced the same way.
		productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet recordSet) {
				DataRow key;
				boolean found;
				if (!bxiTable.isEditable()) {
					return;
				}
				bxiTdDataSet.post();
				key = new DataRow(bxiTdDataSet, new String[]{"PROD_CLS_CODE",
						"COLOR_ID", "EDITION", "EGN_STR"});
				boolean accumulative = productBxiInputPanel.isAccumulative();
				boolean overwrite = productBxiInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {
					bxiRecord = recordSet.getRecord(i);
					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID")
							.getNumber();
					String colorCode = bxiRecord.getField("COLOR_CODE")
							.getString();
					String edition = bxiRecord.getField("EDITION").getString();
					String egnStr = bxiRecord.getField("EGN_STR").getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
							.getString();
					BigDecimal box = bxiRecord.getField("BOX").getNumber();
					found = false;
					key.setString("PROD_CLS_CODE", prodClsCode);
					key.setBigDecimal("COLOR_ID", colorId);
					key.setString("EDITION", edition);
					key.setString("EGN_STR", egnStr);
					if (bxiTdDataSet.locate(key, Locate.FIRST)) {
						if (accumulative || overwrite) {
							found = true;
							bxiTdDataSet.editRow();
							bxiTdDataSet.setBigDecimal("BOX",
									accumulative ? bxiTdDataSet.getBigDecimal(
											"BOX").add(box) : box);
							bxiTdDataSet.post();
							bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
						} else {
							throw new DataSetException(
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"BXI"),
											prodClsCode + colorCode + edition
													+ egnStr));
						}
					}
					if (!found) {
						bxiTdDataSet.insertRow(false);
						// Set again so the class listener uses it when PROD_CLS_CODE is written.
						bxiRecord = recordSet.getRecord(i);
						bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
						bxiTdDataSet.setString("EDITION", edition);
						bxiTdDataSet.setString("EGN_STR", egnStr);

						// A SAT number fills the specs from the SAT, and a bulk spec number from
						// that spec. Otherwise the spec quantities come from the eigen string
						// itself.
						if (satNum.length() > 0) {
							bxiTdDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length() > 0) {
							bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(egnStr, bxiTdDataSet,
									"QTY", true);
						}
						bxiTdDataSet.setBigDecimal("BOX", box);
						bxiTdDataSet.post();
					}
				}
			}
		};
	}

	/**
	 * Adds the bxi view to the detail data sets the base class manages. It registers the view's
	 * new, batch, delete and clear actions and its row-count label.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		detailDataSets.add(bxiTdDataSet);
		detailNewActions.put(bxiTdDataSet, bxiNewAction);
		detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
		detailClearActions.put(bxiTdDataSet, bxiClearAction);
		detailRowCountLabels.put(bxiTdDataSet, detailRowCountLabel);
	}
	private JPanel panel25;
	private JdbTextField endWarehField;
	private JdbButton button12;
	private JLabel label50;
	private JdbTextField field31;
	private JLabel deptLabel;
	private JPanel panel26;
	private JdbTextField deptField;

	/**
	 * Delivery warehouse dialog. It needs a vender, then lists the vender's units of deliverable
	 * types with a mode name and the SELL;CMSL uses list.
	 */
	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			BigDecimal venderId = set.getBigDecimal("VENDER_ID");

			if (venderId == null || venderId.intValue() == 0) {
				JOptionPane.showMessageDialog(PurchaseApplicationFrame.this,
						resourceBundle.getString("MSG_NOT_SELECT_VENDER"),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				venderNumField.requestFocusInWindow();
				return null;
			}

			RecordSet rs;
			String types = deliverableWarehouseTypes, usage = "WAREH_OF_DELIV_MODE", uses = "SELL;CMSL";

			if ((rs = SysOwnerUnitSelectDialog.select(
					PurchaseApplicationFrame.this, venderId, types, usage,
					uses, null, false, true, null)) == null)
				return null;

			delivWarehRecord = rs.getRecord(0);

			Variant v = new Variant(Variant.STRING);

			v.setString(delivWarehRecord.getField("UNIT_NUM").getString());

			return v;
		}
	}

	/**
	 * Validates DEPT_NUM against the DP units of the document's UNIT_ID, reusing the dialog's
	 * record. Empty input nulls the id and name.
	 */
	private class MasterDataSetDeptNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant newVal) {
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);
				set.setAssignedNull("DEPT_ID");
				set.setAssignedNull("DEPT_NAME");
			} else {
				if (deptRecord != null
						&& deptRecord.getField("UNIT_NUM").getString().equals(
								newVal.getString())) {
					;
				} else {
					VariantHolder rs = new VariantHolder();

					rs.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					try {
						if (SysUnitHelper.get(
								set.getBigDecimal("UNIT_ID"),
								newVal.toString(), "DP", true,
								PurchaseApplicationFrame.this, rs, reason)) {
							deptRecord = ((RecordSet) rs.value).getRecord(0);

							newVal.setString(deptRecord.getField("UNIT_NUM")
									.getString());
						} else
							throw new Exception((String) reason.value);
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, deptField);
					}
				}

				set.setBigDecimal("DEPT_ID", deptRecord.getField("UNIT_ID")
						.getNumber());

				set.setString("DEPT_NAME", deptRecord.getField("UNIT_NAME")
						.getString());

				deptRecord = null;
			}
		}
	}

	/**
	 * Opens the department dialog for the DP units of UNIT_ID. The privilege code is null for
	 * other check targets.
	 */
	private class MasterDataSetDeptNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column column) {
			// The add/modify right is checked only when the check target
			// includes the department
			boolean check = checkTarget.equals("DEPARTMENT")
					|| checkTarget.equals("DEPARTMENT AND WAREHOUSE");

			RecordSet rs;
			String types = "DP", usage = null, uses = null;
            
			if (check)
				usage =
						set.isEditingNewRow() ? "PURCHASE_APPLICATION_ADD"
								: "PURCHASE_APPLICATION_MODIFY";

			if ((rs = SysOwnerUnitSelectDialog
					.select(PurchaseApplicationFrame.this, set
							.getBigDecimal("UNIT_ID"), types, uses, false, true,
							usage)) == null)
				return null;

			deptRecord = rs.getRecord(0);

			Variant v = new Variant(Variant.STRING);

			v.setString(deptRecord.getField("UNIT_NUM").getString());

			return v;
		}
	}
	private JdbButton button13;
	private JLabel hintLabel;

	/**
	 * Without a product class on the line, the dialog lists all product colors; with one, only
	 * that class's colors. The pick is parked in colorRecord.
	 */
	private class DetailDataSetColorCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet colors;

			if (dataSet.isNull("PROD_CLS_ID")) {
				colors = ProductColorSelectDialog.select(PurchaseApplicationFrame.this,
						null, false, false);
			} else {
				colors = ColorInProductSelectDialog.select(PurchaseApplicationFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (colors != null) {
				colorRecord = colors.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(colorRecord.getField("COLOR_CODE").getString());

				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Listener on COLOR_ID, shared with the bxi view. It is skipped while a product or bxi record
	 * is filling the row. Otherwise the color is resolved for the line's class; a class is
	 * required unless the color dialog supplied the record. When the line has no class, the class
	 * fields are filled from the color. The edition is taken from the color when it has one fixed
	 * edition that differs from the line's.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws RemoteException {
			if (productRecord == null && bxiRecord == null) {
				if (!newValue.isNull()) {
					if (colorRecord == null) {
						if (!dataSet.isNull("PROD_CLS_ID")) {
							VariantHolder vh1 = new VariantHolder();
							VariantHolder vh2 = new VariantHolder();
							if (!ProductColorHelper.get(new Object[] {
									dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal() }, vh1, vh2)) {
								throw new RuntimeException((String) vh2.value);
							}

							colorRecord = ((RecordSet) vh1.value).getRecord(0);
						} else {
							throw new ColumnRequiredException(dataSet
									.getColumn("PROD_CLS_CODE"));
						}
					}

					try {
						if (dataSet.isNull("PROD_CLS_ID")) {
							dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
									"PROD_CLS_ID").getNumber());
							dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
									"PROD_CLS_CODE").getString());
							dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
									.getString());
							dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
									"SPEC_GRP_ID").getString());
							dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
									"QTY_DIGIT").getNumber());
						}

						// null means the line's edition is kept. Multi-edition colors, colors
						// without an edition and an equal edition all give null.
						String edition = BoolStr.getBoolean(colorRecord.getField(
								"MULTI_EDITION").getString())
								|| colorRecord.getField("EDITION").isNull()
								|| colorRecord.getField("EDITION").getString().equals(
										dataSet.getString("EDITION")) ? null : colorRecord.getField(
								"EDITION").getString();

						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						colorRecord = null;
					}
				}
			}
		}
	}

	/**
	 * After the bxi view stores its rows, bulkDataSet is reset with events off, so listeners do
	 * not react to the reset.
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

	private class DetailDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalcAmounts(column);
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalcPrice(column);
			recalcAmounts(column);
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalcPrice(column);
		}
	}
	private JdbTextField field33;
	/**
	 * Cache keys of fillPrices: amountA is the vender, amountB the product class and amountC the
	 * receiving warehouse of the last fetch, with lastPriceType beside them. priceValueA and
	 * priceValueB hold the purchase and retail prices fetched for those keys.
	 */
	private BigDecimal amountA = null;
	private BigDecimal amountB = null;
	private PriceValue priceValueA = null;
	private BigDecimal amountC = null;
	private String lastPriceType = null;
	private PriceValue priceValueB = null;

	/**
	 * Before a bxi document is saved, its plain lines are rebuilt from the bxi lines. Existing
	 * detail changes are reset when bxi was already on, or all detail lines are deleted otherwise.
	 * The bxi changes are then merged into detailDataSet through DataSetHelper, using QTY, BOX and
	 * the product keys. Returning true lets the save go on.
	 */
	protected boolean beforeSave() {
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean bxiEnabled = true;

			// When this status bit is set, the flag is read from the original row instead of the
			// current one.
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow row = new DataRow(masterDataSet);

				masterDataSet.getOriginalRow(masterDataSet, row);
				bxiEnabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
			}
			if (bxiEnabled) {
				detailDataSet.reset();
			} else {
				detailDataSet.deleteAllRows();
			}
			DataSetHelper.mergeTdDeltaToDataSet(
			 bxiTdDataSet, new String[] { "QTY" }, new String[] { "BOX" },
			 detailDataSet,
			 new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
			 new String[] { "PROD_ID", "PROD_CODE" }, new String[] { "QTY" });
		}
		return true;
	}

	// Purchase and retail prices are cached and only fetched again when the
	// vendor, warehouse or product class changes.
	private void fillPrices(DataSet dataSet) throws Exception {
		// venderId and prodClsId are compared with equals() below. A missing vendor is reported with a
		// message, and a null product class throws here.
		BigDecimal venderId = masterDataSet.getBigDecimal("VENDER_ID");
		if (venderId == null) {
			throw new Exception(resourceBundle.getString("MSG_NOT_SELECT_VENDER"));
		}
		// Purchase price type used for the lookup and kept in the cache key.
		String priceType = "SP";
		// Without a receiving warehouse, the retail price is looked up for Global.GLOBAL_ID.
		BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
		 : masterDataSet.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
		VariantHolder errorMessage = new VariantHolder();

		// Example: two lines of the same class for the same vender cost one purchase-price call; a
		// line of another class makes a new one.
		if (!venderId.equals(amountA) || !priceType.equals(lastPriceType)
		 || !prodClsId.equals(amountB) || priceValueA == null) {
			PurchasePrice purchasePrice = (new RMIProxy(Consumer
			 .getDefaultConsumer().getSession())
			 .newStub(PurchasePrice.class));
			VariantHolder priceValue = new VariantHolder();

			priceValue.value = new PriceValue();
			if (!purchasePrice.get(null, venderId, priceType, null, prodClsId,
			 priceValue, errorMessage)) {
				// Without a price, the edit fails unless PURCHASE_PRICE_ABSENTABLE allows a zero
				// price at rate 1.
				if (!modified) {
					throw new Exception((String) errorMessage.value);
				} else {
					((PriceValue) priceValue.value).prodClsId = prodClsId;
					((PriceValue) priceValue.value).unitPrice = BigDecimal.ZERO;
					((PriceValue) priceValue.value).discountRate = BigDecimal.ONE;
					((PriceValue) priceValue.value).finalPrice = BigDecimal.ZERO;
				}
			}
			priceValueA = (PriceValue) priceValue.value;
		}

		// A failed retail lookup stores null, which leaves MK_UNIT_PRICE on the line as it is.
		if (!rcvWarehId.equals(amountC) || !prodClsId.equals(amountB)
		 || priceValueB == null) {
			RetailPrice retailPrice = (new RMIProxy(Consumer
			 .getDefaultConsumer().getSession())
			 .newStub(RetailPrice.class));
			VariantHolder priceValue = new VariantHolder();

			if (retailPrice.get(masterDataSet.getBigDecimal("UNIT_ID"),
			 rcvWarehId, "PB", prodClsId, priceValue, errorMessage)) {
				priceValueB = (PriceValue) priceValue.value;
			} else {
				priceValueB = null;
			}
		}

		// The keys are updated only after both fetches, so the retail check above still compares
		// with the previous class.
		amountA = venderId;
		amountC = rcvWarehId;
		lastPriceType = priceType;
		amountB = prodClsId;

		// Writing these columns runs the price listeners, which recompute VAL and MKV.
		dataSet.setBigDecimal("UNIT_PRICE", priceValueA.unitPrice);
		dataSet.setBigDecimal("DISC_RATE", priceValueA.discountRate);
		dataSet.setBigDecimal("FNL_PRICE", priceValueA.finalPrice);

		if (priceValueB != null) {
			dataSet.setBigDecimal("MK_UNIT_PRICE", priceValueB.finalPrice);
		}
	}

	/**
	 * After moving to another master row, the assistant panels' unit scope follows that row's
	 * vender when a panel is visible.
	 */
	@Override
	protected void afterNavigate() {
		super.afterNavigate();
		if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
			syncUnitScope();
		}
	}

	/**
	 * Adds pickers to the list filter for receiving warehouse, operator and checker. Picking one
	 * unit returns a single number; picking several returns an array. A cancelled dialog returns
	 * false.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
		 "RCV_WAREH_NUM", "OPR_CODE", "CHKR_NUM" },
		 new ConditionValuePickable() {

			public boolean pick(ConditionItem item,
			 VariantHolder<Object> selectedValue) {
				Object returnValue = null;
				String conditionItemName = item.name;

				if (conditionItemName.equals("RCV_WAREH_NUM")) {
					RecordSet rcvWarehSet;

					if ((rcvWarehSet = SysOwnerUnitSelectDialog.select(
					 PurchaseApplicationFrame.this, ownerId, "WH", null, true, true)) != null) {
						int recordCount = rcvWarehSet.recordCount();

						if (recordCount > 1) {
							String[] values = new String[recordCount];

							for (int i = 0; i < recordCount; i++) {
								values[i] = rcvWarehSet.getRecord(i).getField(
								 "UNIT_NUM").getString();
							}
							returnValue = values;
						} else {
							returnValue = rcvWarehSet.getRecord(0).getField(
							 "UNIT_NUM").getString();
						}
					}
				} else if (conditionItemName.equals("OPR_CODE")
				 || conditionItemName.equals("CHKR_NUM")) {
					RecordSet oprCodeSet;

					if ((oprCodeSet = SysOwnerPersonnelSelectDialog.select(
					 PurchaseApplicationFrame.this, ownerId, "US", null, true,
					 true)) != null) {
						int recordCount = oprCodeSet.recordCount();

						if (recordCount > 1) {
							String[] values = new String[recordCount];

							for (int i = 0; i < recordCount; i++) {
								// Operator conditions use PRSNL_CODE, and checker conditions use
								// PRSNL_NUM.
								values[i] = oprCodeSet.getRecord(i).getField(
								 conditionItemName.equals("OPR_CODE") ? "PRSNL_CODE"
									: "PRSNL_NUM").getString();
							}
							returnValue = values;
						} else {
							returnValue = oprCodeSet.getRecord(0).getField(
							 conditionItemName.equals("OPR_CODE") ? "PRSNL_CODE"
								: "PRSNL_NUM").getString();
						}
					}
				}
				if (returnValue != null) {
					selectedValue.value = returnValue;
				}
				return (returnValue != null);
			}
		});
	}

	private JdbTextField jdbTextField4;

	private JdbTextField jdbTextField5;

	private JdbLabel dbLabel;

	private JdbTable bxiDetailTable;
	// Built by the layout code; declared here with the types its uses need.
	private JPanel bxiNorthPanel;
	private JLabel label47;

	/**
	 * Each document action class runs the same server call path through runAction, which picks the
	 * remote method from the action's class.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	/**
	 * Abolish asks for confirmation before it runs.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(PurchaseApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel //$NON-NLS-1$
							.getDefault().getCaption("PUA")), //$NON-NLS-1$
					getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			runAction(abolishAction);
		}
	}

	/**
	 * Shows the bxi input panel with its checkbox, and syncs the panel's unit scope when it is
	 * shown.
	 */
	private class BxiAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			productBxiInputPanel
			 .setVisible(bxiAssisCheckBox.isSelected());
			if (productBxiInputPanel.isVisible()) {
				syncUnitScope();
			}
		}

	}

	/**
	 * Adds one bxi line per record picked in the multi-select bxi dialog, each with BOX 1.
	 * PROD_CLS_CODE is set while bxiRecord holds the record, so the class listener skips its
	 * lookup.
	 */
	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
				 .getClassLoader()
				 .getResource(
					"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			 .getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			HashMap selectorValues = new HashMap();

			selectorValues.put("BULK_BXI_ENABLED", blkSpecVisible);
			RecordSet bxiSet;

			if ((bxiSet = ProductBxiSelectDialog.select(PurchaseApplicationFrame.this,
			 conditionTree, selectorValues, true, false)) != null) {

				// An untouched new row is cancelled rather than posted; otherwise the pending row
				// is posted.
				if (bxiTdDataSet.isEditingNewRow()
				 && bxiTdDataSet.isNull("PROD_CLS_ID")) {
					bxiTdDataSet.cancel();
				} else {
					bxiTdDataSet.post();
				}
				// insertRow(false) inserts after the current row, so starting from the last row
				// appends the new lines in order.
				bxiTdDataSet.last();

				for (int i = 0; i < bxiSet.recordCount(); i++) {
					bxiRecord = bxiSet.getRecord(i);

					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
					 .getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID")
					 .getNumber();
					String edition = bxiRecord.getField("EDITION")
					 .getString();
					String egnStr = bxiRecord.getField("EGN_STR").getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
					 .getString();

					bxiTdDataSet.insertRow(false);

					bxiRecord = bxiSet.getRecord(i);
					bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiTdDataSet.setString("EDITION", edition);
					bxiTdDataSet.setString("EGN_STR", egnStr);

					if (satNum.length() > 0) {
						bxiTdDataSet.setString("SAT_NUM", satNum);
					} else if (blkSpecNum.length() > 0) {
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

	/**
	 * Runs a document action on the server for the selected list rows, using the frame's worker.
	 * work maps the action class to a PurchaseApplication method name and calls it through an RMI
	 * stub with buildKey for each row, collecting the returned record sets. hook then loads them
	 * back into the matching rows and refreshes the status. A failed call throws RemoteException
	 * with the server's message.
	 */
	private void runAction(final Action action) {
		final int[] selectedRows = this.listTable.getSelectedRows();
		final long originalRow = this.masterDataSet.getInternalRow();
		// internalRows is non-null only for multi-row runs, and its length is the row count.
		final long[] internalRows = selectedRows.length > 1 ?
				new long[selectedRows.length] : null;
		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String mn = "";
				if (action instanceof ConfirmAction) {
					mn = "confirm";
				}
				else if (action instanceof RedoAction) {
					mn = "redo";
				}
				else if (action instanceof CheckAction) {
					mn = "check";
				}
				else if (action instanceof UncheckAction) {
					mn = "uncheck";
				}
				else if (action instanceof ReuseAction) {
					mn = "reuse";
				}
				else if (action instanceof CloseDocAction) {
					mn = "close";
				}
				else if (action instanceof SuspendAction) {
					mn = "suspend";
				}
				else if (action instanceof ResumeAction) {
					mn = "resume";
				}
				else if (action instanceof AbolishAction) {
					mn = "abolish";
				}

				// Every action method takes the key and two holders, one for the result sets and
				// one for the error message.
				Method method = PurchaseApplication.class.getMethod(mn,
						new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
				PurchaseApplication ser = new RMIProxy(Consumer.getDefaultConsumer().
						getSession()).newStub(PurchaseApplication.class);
				VariantHolder ret = new VariantHolder();
				VariantHolder eh = new VariantHolder();

				if (internalRows != null) {
					boolean ml = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] rets = new Object[internalRows.length];
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// goToRow moves to the list row. Its internal row id is kept so the
							// hook can find the same row again.
							masterDataSet.goToRow(selectedRows[i]);
							internalRows[i] = masterDataSet.getInternalRow();

							// Each call gets a fresh five-slot result array with the first slot
							// prepared.
							TransientRecordSet[] sets = new TransientRecordSet[5];
							sets[0] = new TransientRecordSet();
							ret.value = sets;
							if (!((Boolean) method.invoke(ser,
																						new Object[] {buildKey(), ret, eh}))
									.booleanValue()) {
								throw new RemoteException((String) eh.value);
							}

							rets[i] = ret.value;
						}
					}
					finally {
						// Restores the row that was current before the run, along with the loading
						// flag and events, even when a call fails midway.
						PurchaseApplicationFrame.this.masterDataSet.goToInternalRow(
								originalRow);
						PurchaseApplicationFrame.this.masterLoading = ml;
						PurchaseApplicationFrame.this.masterDataSet.enableDataSetEvents(true);
					}
					return rets;
				}

				TransientRecordSet[] sets = new TransientRecordSet[5];
				sets[0] = new TransientRecordSet();
				ret.value = sets;
				if (!((Boolean) method.invoke(ser,
																			new Object[] {buildKey(), ret, eh})).
						booleanValue()) {
					throw new RemoteException((String) eh.value);
				}
				return ret.value;
			}
		});

		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself first, so it runs once for this action.
				worker.setHook(null);

				if (internalRows != null) {
					boolean ml = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							masterDataSet.goToInternalRow(internalRows[i]);

							// Result i belongs to internal row i, the order used in work.
							loadEntity( (RecordSet[]) ( (Object[]) result)[i]);
						}
					}
					finally {
						masterDataSet.goToInternalRow(originalRow);
						masterLoading = ml;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else {
					loadEntity( (RecordSet[]) result);
				}
				showStatus();
			}
		});
		this.worker.start();
	}

	private class CloseDocAction extends AbstractAction {
		CloseDocAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(closeDocAction);
		}
	}

	/**
	 * Shows the product input panel with its checkbox, and syncs the panel's scope when it is
	 * shown.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(productInputCheckBox.isSelected());

			if (productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	/**
	 * Shows the info panel; when it is shown, syncs its scope and sends it the current product.
	 */
	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());

			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
				sendPssInfoEvent();
			}
		}
	}

	/**
	 * Sends the current product to the info panel while the plain view is active.
	 */
	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			if (!spreadCheckBox.isSelected()) {
				sendPssInfoEvent();
			}
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(reuseAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	// Tells the assistant info panel which product (or product class, color
	// and edition in spread mode) is current.
	private void sendPssInfoEvent() {
		// Does nothing unless the info panel checkbox is selected.
		if (assisInfoCheckBox.isSelected()) {
			HashMap map = new HashMap<>();
			// In spread mode the keys come from the cursor row of the spread view; otherwise they
			// come from the row of detailDataSet.
			if (spreadCheckBox.isSelected()) {
				map.put("PROD_CLS_ID", spreadDataSet.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
				map.put("COLOR_ID", spreadDataSet.getBigDecimal("COLOR_ID")); //$NON-NLS-1$ //$NON-NLS-2$
				map.put("EDITION", spreadDataSet.getString("EDITION")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			pssInfoPanel.sendEvent(map);
		}
	}

	// Rebuilds the unit scope of the info and input panels from the owner
	// and the current vender, then selects the receiving warehouse.
	private void syncUnitScope() {
		// vdrId is the current vender, or Global.UNKNOWN_ID when there is none. unknownId holds
		// the vender applied by the previous call.
		BigDecimal vdrId = Global.UNKNOWN_ID;

		if (!masterDataSet.isNull("VENDER_ID")) { //$NON-NLS-1$
			vdrId = masterDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
		}

		// The scope is already built for this vender, so there is nothing to do.
		if (pssInfoPanel.getUnitScope().recordCount() > 0
				&& unknownId.compareTo(vdrId) == 0) {
			return;
		}

		// On the first call, the scope gets the owner company and its warehouses. Later calls
		// remove the previous vender's company and warehouses. Example: venders 42 then 57 remove
		// 42 and add 57; with no vender, only the owner entries remain.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
		} else {
			pssInfoPanel.removeWarehouses(unknownId);
			pssInfoPanel.removeCompany(unknownId);
		}

		if (vdrId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(vdrId);
			pssInfoPanel.addWarehouses(vdrId);
		}

		pssInfoPanel.refreshUnitScope();
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productBxiInputPanel.refreshUnitScope();

		// The receiving warehouse becomes the selected unit of all three panels when a row exists
		// and has one.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("RCV_WAREH_ID")) { //$NON-NLS-1$
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID")); //$NON-NLS-1$
			productInputPanel
					.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID")); //$NON-NLS-1$
			productBxiInputPanel
					.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID")); //$NON-NLS-1$
		}

		// Records the vender now applied, for the next call.
		unknownId = vdrId;
	}

	/**
	 * Inserts an empty bxi line. A failure goes to the registered exception listeners, or is
	 * rethrown when there are none.
	 */
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null); //$NON-NLS-1$

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader() //$NON-NLS-1$
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png"))); //$NON-NLS-1$
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption( //$NON-NLS-1$
					"NEW_LINE")); //$NON-NLS-1$
		}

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
	}

	/**
	 * With several rows selected, their internal row ids are collected first and then deleted one
	 * by one, because each deletion shifts the positions of later rows.
	 */
	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selectedRows = bxiTable.getSelectedRows();
				long[] selectedIds = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++) {
					bxiTdDataSet.goToRow(selectedRows[i]);
					selectedIds[i] = bxiTdDataSet.getInternalRow();
				}

				for (long r : selectedIds) {
					bxiTdDataSet.goToInternalRow(r);
					bxiTdDataSet.deleteRow();
				}
			} else {
				bxiTdDataSet.deleteRow();
			}
		}
	}

	/**
	 * Reuses the spread view's keys listener for the bxi view, so changing a key cell there also
	 * looks up PROD_CODE.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
		}
	}

	/**
	 * Runs as each stored bxi row is loaded. It fills COLOR_CODE from the color id and expands the
	 * eigen string into the spec quantity columns. It then sets the bulk spec fields for bulk
	 * lines, or nulls them otherwise. Finally bulkDataSet is reset with events off.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowNumber, ReadWriteRow row) {
			// A color that cannot be found leaves COLOR_CODE as it was.
			try {
				row.setString("COLOR_CODE", ColorHelper.getByColorId(
						row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			String eignString = row.getString("EGN_STR");

			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);

			// A bulk spec line is stored under the unknown SAT id with "specId=1".
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				// Example: an eigen string of 205=1 gives bulk spec id 205.
				BigDecimal bulkSpecId = new BigDecimal(eignString.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", bulkSpecId);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(bulkSpecId)
						.getField("SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}

			bulkDataSet.enableDataSetEvents(false);

			try {
				bulkDataSet.reset();
			} finally {
				bulkDataSet.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * One listener handles three kinds of bxi columns. Entering a SAT number fills the specs from
	 * the SAT's eigen string. Entering a bulk spec number turns the line into a bulk line with
	 * Global.UNKNOWN_ID as its SAT. Editing any QTY$ spec cell of a SAT line to a different value
	 * detaches the line from its SAT.
	 */
	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (column.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is nulled first, so an empty number leaves the line without a SAT.
				dataSet.setAssignedNull("SAT_ID");

				if (newValue.getString().length() == 0) {
					return;
				}

				if (!dataSet.isNull("BLK_SPEC_ID")) {
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}

				Record sat = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
						newValue.getString());

				String eignString = sat.getField("EGN_STR").getString();

				SpecHelper.fillInEigenString(eignString, dataSet, "QTY", true);

				dataSet.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
				dataSet.setString("EGN_STR", eignString);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (newValue.isNull() || newValue.getString().length() == 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");

					if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
						dataSet.setAssignedNull("SAT_ID");
					return;
				}

				// specRecord is set when the spec came from the dialog; a typed number needs the
				// product lookup.
				if (specRecord == null) {
					VariantHolder vh1 = new VariantHolder();

					vh1.value = new TransientRecordSet();

					VariantHolder vh2 = new VariantHolder();

					try {
						boolean ok = ProductHelper.getByNumber(new Object[] {
								dataSet.getString("PROD_CLS_CODE"),
								dataSet.getString("COLOR_CODE"), "#" + newValue.getString(),
								dataSet.getString("EDITION") }, false, null, vh1, vh2);

						if (!ok) {
							throw new Exception((String) vh2.value);
						}
						specRecord = ((RecordSet) vh1.value).getRecord(0);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				}

				BigDecimal specId = specRecord.getField("SPEC_ID").getNumber();

				specRecord = null;

				dataSet.setAssignedNull("SAT_NUM");
				dataSet.setAssignedNull("BLK_SPEC_ID");

				// Example: spec 205 gives the string 205=1, which the load-row listener reads back
				// into BLK_SPEC_ID.
				String eignString = specId + "=1";

				SpecHelper.fillInEigenString(eignString, dataSet, "QTY", true);

				dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
				dataSet.setString("EGN_STR", eignString);
				dataSet.setBigDecimal("BLK_SPEC_ID", specId);
			} else if (column.getColumnName().startsWith("QTY$")
					&& !dataSet.isNull("SAT_ID")
					&& ((newValue.isNull()) != dataSet.isNull(column.getColumnName()) || !newValue
							.isNull() && newValue.getBigDecimal().compareTo(
							dataSet.getBigDecimal(column.getColumnName())) != 0)) {
				// A value counts as changed when only one side is null, or when both are set and
				// differ numerically; writing the SAT's own values does not detach the line.
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("SAT_NUM");

				if (!dataSet.isNull("BLK_SPEC_ID")) {
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}
			}
		}
	}

	/**
	 * Deletes every bxi line.
	 */
	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null); //$NON-NLS-1$

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader() //$NON-NLS-1$
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png"))); //$NON-NLS-1$
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption( //$NON-NLS-1$
					"CLEAR_LINES")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			bxiTdDataSet.deleteAllRows();
		}
	}

	/**
	 * Lists the specs of the line's product class. The pick goes to specRecord, so the
	 * BLK_SPEC_NUM handling skips its lookup.
	 */
	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
	 ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SpecInProductSelectDialog.select(
			 PurchaseApplicationFrame.this, dataSet
			 .getBigDecimal("PROD_CLS_ID"), false);

			if (recordSet != null) {
				specRecord = recordSet.getRecord(0);
				Variant v = new Variant(Variant.STRING);

				v.setString(recordSet.getRecord(0).getField(
				 "SPEC_NUM").getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * BOX must be positive unless negative quantities are allowed; a null value passes.
	 */
	private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				if (!allowNegativeQty) {
					if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
						throw new DataSetException(
						 MessageFormat
							.format(
							 DataModel
								.getDefault()
								.getSentence(
								 "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
							 DataModel.getDefault().getCaption(
								"PSX_BXI.BOX"), Integer.valueOf(0)));
					}
				}
			}
		}
	}

	/**
	 * Delegates to the detail COLOR_CODE custom-edit listener with the bxi data set and column.
	 */
	private class BxiDataSetColorCodeColumnCustomEditListener implements
	 ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("COLOR_CODE")
			 .getColumnCustomEditListener().customEdit(dataSet, column);
		}

	}

	/**
	 * Delegates to the detail COLOR_ID listener with the bxi data set.
	 */
	private class BxiDataSetColorIdColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
		 throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
			 .validate(dataSet, column, newValue);
		}
	}

	/**
	 * The price listeners of the bxi columns call the same recalculation helpers as the detail
	 * columns, working on the bxi row.
	 */
	private class BxiDataSetDiscRateColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcPrice(column);
		}
	}

	private class BxiDataSetFnlPriceColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcPrice(column);
			recalcAmounts(column);
		}
	}

	private class BxiDataSetMkUnitPriceColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	/**
	 * Delegates to the detail PROD_CLS_CODE listener.
	 */
	private class BxiDataSetProdClsCodeColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
		 throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE")
			 .getColumnChangeListener().validate(dataSet, column, newValue);
		}
	}

	/**
	 * Delegates to the detail class dialog.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
	 ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
			 .getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	/**
	 * Delegates to the detail PROD_CODE listener.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
		 throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
			 .validate(dataSet, column, newValue);
		}
	}

	/**
	 * Per-spec quantity on a bxi line: rounded half-up to QTY_DIGIT, then required to be above
	 * zero. For example, 0.4 with no digits rounds to 0 and is refused.
	 */
	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
				 dataSet.getBigDecimal("QTY_DIGIT").intValue(),
				 BigDecimal.ROUND_HALF_UP));
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
					throw new DataSetException(
					 MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						DataModel.getDefault().getCaption("PSX_DTL.QTY"),
						Integer.valueOf(0)));
				}
			}
		}
	}

	/**
	 * A new unit price recomputes FNL_PRICE on the bxi row.
	 */
	private class BxiDataSetUnitPriceColumnChangeListener extends
	 ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcPrice(column);
		}
	}

}
