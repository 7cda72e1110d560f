/*
 * Provides a Swing master-detail editor for internal return contracts. The master row holds the
 * header: the warehouses, the type, the control flags and the totals. Product lines live in
 * detailDataSet, and box (BXI) lines live in a storage set that bxiTdDataSet shows as a spread
 * view with one column per specification. prepareData reads system parameters and code tables into
 * an array, and prepared loads that array into the pick-list sets built by buildComponents and
 * configures both spread views. Column listeners chain lookups: picking a warehouse, contract,
 * class or product fills the dependent columns, then applyPrice or fillPricesFromContract supplies
 * prices, and adjustPrice and recalcAmounts keep price, discount, value and tax consistent.
 * Workflow actions go through runAction, which calls the server method named after the action for
 * each selected contract and reloads the results, while showRowStatus decides which actions are
 * enabled.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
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
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import javax.swing.SwingUtilities;

/**
 * Internal return contract frame. Looks up and caches the applicable price for
 * a return line and writes the price figures back onto that line.
 */
public class InternalReturnContractFrame extends MasterDetailFrame {
	/**
	 * Bundle named after this class's own package plus ".Res". It supplies the frame-specific
	 * prompts, such as MSG_IBC_NUM_CHANGE_PROMPT and MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID. General
	 * wording comes from DataModel sentences and captions instead.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.
			getBundle(InternalReturnContractFrame.class.getPackage().getName() + ".Res");

	private JdbButton newButton;

	private JdbTextField numField;

	/**
	 * 调出仓库标签
	 */
	private JLabel delivWarehNumLabel;

	private JButton detailImportFromDcButton;

	private JdbTextField priceField;

	private JPanel headerPanel;

	private JLabel dateLabel;

	private JLabel prodCatIdLabel;

	private JdbTextField ttlRcvBoxField;

	private JdbTextField ttlDelivBoxField;

	private JdbTextField ttlBoxField;

	private JdbTextField discRateField;

	private JdbTextField ttlDelivMkvField;

	private JLabel ttlDelivMkvLabel;

	private JdbTextField ttlDelivTaxField;

	private JLabel ttlDelivTaxLabel;

	private JdbTextField ttlDelivValField;

	private JLabel ttlDelivValLabel;

	private JdbTextField ttlDelivQtyField;

	private JLabel ttlDelivQtyLabel;

	private JLabel bxiTtlQtyLabel;

	private JdbTextField ttlMkvField;

	private JdbTextField ttlTaxField;

	private JdbLabel bxiTtlQtyValueLabel;

	private JLabel bxiTtlValLabel;

	private JLabel infoLabel;

	private JdbTextField delivWarehNumField;

	private JdbLabel bxiTtlValValueLabel;

	private JdbTextField rcvFsclUnitNameField;

	private JdbTextField rcvFsclUnitCodeField;

	private JdbTextField delivFsclUnitNameField;

	private JdbTextField delivFsclUnitCodeField;

	private JLabel rcvFsclUnitNameLabel;

	private JLabel rcvFsclUnitCodeLabel;

	private JLabel delivFsclUnitNameLabel;

	private JLabel delivFsclUnitCodeLabel;

	private JdbButton delivWarehNumButton;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JPanel delivWarehNumPanel;

	private JdbLabel footerTtlValSumLabel;

	private JLabel footerTtlValLabel;

	private JdbLabel footerTtlQtySumLabel;

	private JLabel footerTtlQtyLabel;

	private JPanel basicInfoPanel;

	private JdbTextField labelField;

	private JdbTextField finalPriceField;

	private JdbTextField ttlValField;

	private JdbTextField ttlQtyField;

	private JLabel ttlRcvBoxLabel;

	private JLabel ttlDelivBoxLabel;

	private JLabel ttlBoxLabel;

	private JLabel ttlMkvLabel;

	private JdbTextField remarkField;

	private JdbTextField hdwrTypeField;

	private JdbTextField companyField;

	private JLabel ttlValLabel;

	private JLabel ttlQtyLabel;

	private JLabel quantityLabel;

	private JLabel discRateLabel;

	private JLabel finalPriceLabel;

	private JLabel remarkLabel;

	private JLabel hdwrTypeLabel;

	private JLabel companyLabel;

	private JPanel basicFillerPanel;

	private JdbTextField ttlRcvMkvField;

	private JLabel ttlRcvMkvLabel;

	private JdbTextField ttlRcvTaxField;

	private JLabel ttlRcvTaxLabel;

	private JdbTextField dateField;

	private JLabel docDateLabel;

	private JdbTextField ircNumField;

	private JLabel rcvWarehNumLabel;

	private JLabel ircNumLabel;

	private JPanel controlFillerPanel;

	private JPanel controlInfoPanel;

	private JPanel otherFillerPanel;

	private JPanel otherInfoPanel;

	private JLabel srcDocTypeLabel;

	private JdbComboBox srcDocTypeComboBox;

	private JdbTextField discountField;

	private JdbTextField ttlRcvValField;

	private JLabel ttlRcvValLabel;

	private JdbTextField ttlRcvQtyField;

	private JLabel ttlRcvQtyLabel;

	private JLabel discountLabel;

	private JdbTextField contractNoField;

	private JLabel contractNoLabel;

	private JdbTextField customerField;

	private JdbTextField amountField;

	private JLabel customerLabel;

	private JdbTextField delivWarehField;

	private JLabel delivWarehLabel;

	private JdbTextField rcvWarehField;

	private JLabel rcvWarehLabel;

	private JdbTextField ownerField;

	private JLabel ownerLabel;

	/**
	 * Source document number TextField
	 */
	private JdbTextField srcDocNumField;

	private JdbButton srcDocNumButton;

	private JLabel srcDocNumLabel;

	private JPanel srcDocNumPanel;

	private JLabel createdByLabel;

	private JdbLabel createdByValueLabel;

	private JLabel modifiedByLabel;

	private JdbLabel modifiedByValueLabel;

	private JdbTextField delivAddrField;

	private JdbTextField contactField;

	private JdbTextField telField;

	private JdbTextField postCodeField;

	private JLabel delivAddrLabel;

	private JLabel contactLabel;

	private JLabel telLabel;

	private JLabel postCodeLabel;

	private JdbButton operatorButton;

	private JdbTextField operatorIdField;

	private JdbTextField operatorNameField;

	private JLabel operatorLabel;

	private JPanel memoPanel;

	private JLabel memoLabel;

	private JButton actionMenuButton;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem closeMenuItem;

	private JMenuItem reuseMenuItem;

	private JMenuItem abolishMenuItem;

	private JMenuItem completeReceiveMenuItem;

	private JMenuItem restartReceiveMenuItem;

	private JdbTextArea remarksTextArea;

	private JScrollPane remarksScrollPane;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JPanel remarksPanel;

	private JPanel footerFillerPanel;

	private JdbTextField lastModifierField;

	private JLabel lastModifierLabel;

	private JdbTextField lastModifiedTimeField;

	private JLabel lastModifiedTimeLabel;

	private JPanel auditPanel;

	private JPanel bxiSummaryPanel;

	private JdbLabel bxiTtlBoxValLabel;

	private JLabel bxiTtlBoxValCaptionLabel;

	private JdbLabel bxiTtlQtyValLabel;

	private JLabel bxiTtlQtyCaptionLabel;

	private JPanel bxiTopPanel;

	/**
	 * The ProductBxiInputPanel.
	 *
	 */
	private ProductBxiInputPanel bxiInputPanel;

	private JCheckBox optionCheckBox;

	/**
	 * JCheckBox bxiAssisInputCheck.
	 * Assistant Input for BXI Details
	 */
	private JCheckBox bxiAssisInputCheck;

	private JLabel bxiLineCountValueLabel;

	private JdbLabel bxiTtlBoxValueLabel;

	private JLabel label16;

	private JPanel bxiInputHolderPanel;

	private JCheckBox bxiInputCheckBox;

	private JLabel bxiInputLabel;

	private JLabel bxiLineCountLabel;

	private JLabel bxiTtlBoxLabel;

	private JLabel bxiTtlBoxNameLabel;

	private JPanel bxiLineCountPanel;

	private JPanel bxiTtlPanel;

	private JPanel bxiLowerPanel;

	private JdbTable bxiTable;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;
	// Widgets and data sets that the layout code builds (their declarations were missing).
	private JLabel drDiffJgdLabel, multiImplLabel;
	private JdbComboBox drDiffJgdComboBox, rtnTypeComboBox;
	private JdbTextField exblRateField;
	/**
	 * None of these seven sets gets an instance of its own. buildComponents assigns each one the
	 * same StorageDataSet as another field: delivMthdDataSet with custSuppDataSet,
	 * drDiffJgdDataSet with balanceAdjustModeDataSet, editionDataSet with imrnTypeDataSet,
	 * satDataSet with reportTypeDataSet, srcDocTypeDataSet with ircTypeDataSet, and the two extra
	 * lookups with the two attribute sets. As a result, the pick lists bound through one name are
	 * filled when prepared loads data through the other.
	 */
	private StorageDataSet delivMthdDataSet, drDiffJgdDataSet, editionDataSet,
			extraLookupDataSet, extraLookupDataSet2, satDataSet, srcDocTypeDataSet;

	private JButton bxiDeleteButton;

	private JButton bxiClearButton;

	private JPanel bxiSouthPanel;

	private JToolBar bxiToolBar;

	private TableScrollPane bxiTableScrollPane;

	/** The BXI detail panel. */
	private JPanel bxiPanel;

	/**
	 * 产品选择面板
	 *
	 */
	private ProductInputPanel productInputPanel;

	/**
	 * 作废标签
	 */
	private JLabel cancelledLabel;

	/**
	 * 挂起标签
	 */
	private JLabel suspendedLabel;

	private JdbLabel progressDescLabel;

	private JPanel oprChkrPanel;

	private JPanel statusPanel;

	private JPanel detailSummaryFillerPanel;

	private JPanel buttonPanel;

	private JPanel infoPanel;

	private JdbLabel detailMkvSumLabel;

	private JLabel detailTtlMkvLabel;

	private JdbLabel detailTaxSumLabel;

	private JLabel detailTtlTaxLabel;

	private JdbLabel detailValSumLabel;

	private JLabel detailTtlValLabel;

	private JdbLabel detailQtySumLabel;

	private JLabel detailTtlQtyLabel;

	private JPanel panel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailFooterNorthPanel;

	private JLabel chkrLabel;

	private JLabel oprLabel;

	private JdbLabel chkrNameLabel;

	private JdbLabel chkrNumLabel;

	private JdbLabel oprNameLabel;

	private JdbLabel oprNumLabel;


	private JLabel userTitleLabel;

	private JLabel deptTitleLabel;

	private JdbLabel userNameLabel;

	private JdbLabel userLabel;

	private JdbLabel deptNameLabel;

	private JdbLabel deptIdLabel;

	private JLabel abortLabel;

	private JLabel suspendLabel;

	private JdbLabel statusDescLabel;

	private JPanel contentPanel;

	private JPanel controlPanel;

	private JPanel detailSumControlPanel;

	private JdbLabel ttlTxbVal;

	private JLabel ttlTxb;

	private JdbLabel ttlTaxVal;

	private JLabel ttlTaxLabel;

	private JdbLabel actlPayVal;

	private JLabel actlPayLabel;

	private JdbLabel ttlItemCtVal;

	private JLabel ttlItemCtLabel;

	private JCheckBox spreadCheckBox;

	private JCheckBox assisInputCheckBox;

	private JdbTextField rcvWarehNameField;

	private JLabel rcvWarehNameLabel;

	private JdbButton rcvWarehNumButton;

	private JLabel ircAttr1Label;

	private JdbComboBox ircAttr1ComboBox;

	private JLabel ircAttr2Label;

	private JdbComboBox ircAttr2ComboBox;

	private StorageDataSet bxiStorageDataSet;

	private TdDataSet detailTdDataSet;

	private TdDataSet bxiTdDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet bxiDetailDataSet;

	private JCheckBox assisInfoCheckBox;

	private JdbButton ibcNumButton;

	/**
	 * Action button
	 *
	 */
	private JdbButton actionButton;

	private StorageDataSet bxiDataSet2;

	private JMenuItem extOpMenuItemThree;

	private JdbTextField ibcNumField;

	private JPanel ibcNumPanel;

	private JLabel ibcNumLabel;

	private JdbTextField ibcReqdField;

	private JLabel ibcReqdLabel;

	private JdbComboBox bxiEnabledComboBox;

	private JLabel bxiEnabledLabel;

	private JLabel hyperlinkLabel;

	/**
	 * BXI允许
	 */
	private JdbComboBox bxiEnabledBox;

	/**
	 * Receive warehouse number TextField
	 */
	private JdbTextField rcvWarehNumField;

	private JPanel panel20;

	private JPanel rcvWarehNumPanel;

	private JdbComboBox ircTypeComboBox;

	private JLabel ircTypeLabel;

	private JdbTextField docDateField;

	/**
	 * 收货仓库标签
	 */
	private JLabel ircFlagLabelL;

	private JdbTextField docNumberField;

	private JdbTextField receiveWarehIdField;

	private JPanel receivePanel;

	private JLabel receiveWarehLabel;

	private JdbTextField receiveWarehNameField;

	private JLabel docTypeLabel;

	private JdbComboBox docTypeComboBox;

	private JLabel shipModeLabel;

	private JdbTextField shipModeField;

	private JLabel sourceDocLabel;

	private JdbButton sourceDocButton;

	private JdbTextField sourceDocField;

	private JPanel optionPanel;

	private JdbComboBox priceTypeComboBox;

	private JLabel priceTypeLabel;

	private JdbTextField settleUnitField;

	private JLabel settleUnitLabel;

	private JdbTextField progressField;

	private JLabel progressLabel;

	private JLabel fillerLabel;

	private JPanel northPanel;

	private JPanel centerPanel;

	private JPanel southPanel;

	private JPanel eastPanel;

	private JLabel currencyLabel;

	private JdbComboBox currencyComboBox;

	private JLabel currencySpacerLabel;

	private JPanel rcvUnitPanel;

	private JdbTextField rcvUnitField;

	private JdbButton rcvUnitButton;

	private JMenuItem importSrcDocMenuItem;

	private JLabel settleModeLabel;

	private JdbComboBox settleModeComboBox;

	private JLabel taxModeLabel;

	private JdbComboBox taxModeComboBox;

	private StorageDataSet summaryDataSet;

	private TdDataSet productDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet auxDataSet;

	private StorageDataSet ircDataSet;

	private StorageDataSet storageDataSet;

	private StorageDataSet warehouseDataSet;

	private StorageDataSet lookupDataSet;

	private StorageDataSet exblTermCaptionDataSet;

	private StorageDataSet typeDataSet;

	/**
	 * Gate for the complete-receive and restart-receive actions. showRowStatus enables those two
	 * actions only while this is true and the contract's PROGRESS is DD or RD respectively; no
	 * warehouse privilege check is involved.
	 */
	private boolean batchFlag = false;

	private StorageDataSet custSuppDataSet;

	private StorageDataSet ircTypeDataSet;

	private StorageDataSet ircAttr1DataSet;

	private StorageDataSet ircAttr2DataSet;

	private StorageDataSet orderItemDataSet;

	/**
	 * Read from the PURCHASE_CONTRACT_SDMR_ENABLED parameter in prepareData.
	 */
	private boolean sdmrEnabled = false;

	/**
	 * Semicolon-separated column names from IRC_MANDATORY_FIELDS, for example
	 * "EXBL_RATE;RTN_TYPE". prepared colors the labels of the three columns it knows, and
	 * validateMaster rejects a master row whose listed columns are null or blank strings.
	 */
	private String mandatoryFields;

	/**
	 * Reentrancy guard for recalcAmounts. While it holds a column name, the nested calls fired by
	 * writing VAL, TAX, TAX_RATE or MKV return at once, and the finally block always resets it to
	 * null.
	 */
	private String currentColumn = null;

	private StorageDataSet imrnTypeDataSet;

	private StorageDataSet reportTypeDataSet;

	private StorageDataSet docTypeDataSet;

	private StorageDataSet priceTypeDataSet;

	private StorageDataSet currencyDataSet;

	private StorageDataSet settleModeDataSet;

	private StorageDataSet taxModeDataSet;

	private StorageDataSet returnReasonDataSet;

	private StorageDataSet urgencyDataSet;

	private StorageDataSet deliveryModeDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet sysCodeDataSet;

	private StorageDataSet rtnTypeDataSet;

	private JLabel splEnabledLabel;

	/** Component setup. */
	private void buildComponents() throws Exception {
		// Filled in prepared with the business types the user may use for IRC documents.
		// IrcTypeControl.load reads its flag columns by IRC_TYPE, and the IRC_TYPE_DESC pick list
		// shows its DESCRIPTION.
		typeDataSet = new StorageDataSet();
		// Each chained assignment makes two fields share one StorageDataSet. prepared loads data
		// under one name while the pick lists below are bound under the other. For example,
		// lookupDataSet and sysCodeDataSet are one set, which receives the BOOLEAN codes that
		// every yes/no description column resolves against.
		lookupDataSet = sysCodeDataSet = new StorageDataSet();
		warehouseDataSet = progressDataSet = new StorageDataSet();
		custSuppDataSet = delivMthdDataSet = new StorageDataSet();
		imrnTypeDataSet = editionDataSet = new StorageDataSet();
		reportTypeDataSet = satDataSet = new StorageDataSet();
		balanceAdjustModeDataSet = drDiffJgdDataSet = new StorageDataSet();
		exblTermCaptionDataSet = rtnTypeDataSet = new StorageDataSet();
		ircTypeDataSet = srcDocTypeDataSet = new StorageDataSet();
		ircAttr1DataSet = extraLookupDataSet = new StorageDataSet();
		ircAttr2DataSet = extraLookupDataSet2 = new StorageDataSet();
		//Columns
		com.borland.dx.dataset.Column unitIdCol = new com.borland.dx.dataset.Column();
		unitIdCol.setVisible(0);
		// Each column takes its type and caption from a DataModel model name of the form
		// TABLE.COLUMN. The rest of the code addresses the column by the part after the dot, as
		// masterDataSet.getString("DELIV_WAREH_NUM") does for DELIV_WAREH.DELIV_WAREH_NUM, unless
		// setColumnName gives it another name, as with TTL_QTY_SUM below.
		unitIdCol.setModel("IRC.UNIT_ID");
		com.borland.dx.dataset.Column unitCodeCol = new com.borland.dx.dataset.Column();
		unitCodeCol.setVisible(0);
		unitCodeCol.setModel("SYS_UNIT.UNIT_CODE");
		com.borland.dx.dataset.Column unitNameCol = new com.borland.dx.dataset.Column();
		unitNameCol.setVisible(0);
		unitNameCol.setModel("SYS_UNIT.UNIT_NAME");
		com.borland.dx.dataset.Column fsclUnitIdCol = new com.borland.dx.dataset.Column();
		fsclUnitIdCol.setVisible(0);
		fsclUnitIdCol.setModel("IRC.FSCL_UNIT_ID");
		com.borland.dx.dataset.Column ircNumCol = new com.borland.dx.dataset.Column();
		ircNumCol.setModel("IRC.IRC_NUM");
		com.borland.dx.dataset.Column docDateCol = new com.borland.dx.dataset.Column();
		docDateCol.setModel("IRC.DOC_DATE");
		com.borland.dx.dataset.Column ircTypeCol = new com.borland.dx.dataset.Column();
		// Its validator confirms clearing the lines and writes the type's default flags into the
		// row. Its changed handler calls showRowStatus, so picking a type at once refreshes the
		// required-label colors, price editability and the box tab.
		ircTypeCol.addColumnChangeListener(new MasterDataSetIrcTypeColumnChangeListener());
		ircTypeCol.setVisible(0);
		ircTypeCol.setModel("IRC.IRC_TYPE");
		com.borland.dx.dataset.Column ircTypeDescCol = new com.borland.dx.dataset.Column();
		// Pick list: this finds the typeDataSet row whose IRC_TYPE equals this row's IRC_TYPE and
		// shows its DESCRIPTION. Choosing a description in the combo box writes that row's
		// IRC_TYPE back. Every *_DESC column below uses the same pattern against its own code set,
		// matching on CODE.
		ircTypeDescCol.setPickList(new PickListDescriptor(typeDataSet, new String[]{"IRC_TYPE"}, new String[]{"DESCRIPTION"}, new String[]{"IRC_TYPE"}, "DESCRIPTION", true));
		ircTypeDescCol.setModel("IRC_TYPE.IRC_TYPE_DESC");
		com.borland.dx.dataset.Column ibcReqdCol = new com.borland.dx.dataset.Column();
		ibcReqdCol.setVisible(0);
		ibcReqdCol.setModel("IRC.IBC_REQD");
		com.borland.dx.dataset.Column ibcReqdDescCol = new com.borland.dx.dataset.Column();
		// sysCodeDataSet holds the BOOLEAN codes. IBC_REQD, MULTI_IMPL, SPL_ENABLED, BXI_ENABLED,
		// EFFECTIVE, SUSPENDED, CANCELLED and DR_DIFF_JGD_ALT therefore all resolve against one
		// yes/no list keyed by CODE.
		ibcReqdDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"IBC_REQD"}, "DESCRIPTION", true));
		ibcReqdDescCol.setModel("SYS_CODE_DESC.IBC_REQD_DESC");
		com.borland.dx.dataset.Column ibcNumCol = new com.borland.dx.dataset.Column();
		// Picking a contract in the custom editor stores ibcRecord. The change validator that runs
		// next reuses that record to fill both warehouses with their sides swapped, and only calls
		// the server when the typed number differs.
		ibcNumCol.addColumnChangeListener(new MasterDataSetIbcNumColumnChangeListener());
		ibcNumCol.addColumnCustomEditListener(new MasterDataSetIbcNumColumnCustomEditListener());
		ibcNumCol.setModel("IRC.IBC_NUM");
		com.borland.dx.dataset.Column delivFsclUnitIdCol = new com.borland.dx.dataset.Column();
		delivFsclUnitIdCol.setVisible(0);
		delivFsclUnitIdCol.setModel("IRC.DELIV_FSCL_UNIT_ID");
		com.borland.dx.dataset.Column delivFsclUnitCodeCol = new com.borland.dx.dataset.Column();
		delivFsclUnitCodeCol.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
		com.borland.dx.dataset.Column delivFsclUnitNameCol = new com.borland.dx.dataset.Column();
		delivFsclUnitNameCol.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
		com.borland.dx.dataset.Column delivWarehIdCol = new com.borland.dx.dataset.Column();
		delivWarehIdCol.setVisible(0);
		delivWarehIdCol.setModel("IRC.DELIV_WAREH_ID");
		// Any new delivering warehouse id triggers prepareStockLookup. Product and box pickers
		// then search the stock of the warehouse the goods are returned from.
		delivWarehIdCol.addColumnChangeListener(new MasterDataSetDelivWarehIdColumnChangeListener());
		com.borland.dx.dataset.Column delivWarehNumCol = new com.borland.dx.dataset.Column();
		delivWarehNumCol.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
		delivWarehNumCol.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
		delivWarehNumCol.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		com.borland.dx.dataset.Column delivWarehNameCol = new com.borland.dx.dataset.Column();
		delivWarehNameCol.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		com.borland.dx.dataset.Column rcvFsclUnitIdCol = new com.borland.dx.dataset.Column();
		rcvFsclUnitIdCol.setVisible(0);
		rcvFsclUnitIdCol.setModel("IRC.RCV_FSCL_UNIT_ID");
		com.borland.dx.dataset.Column rcvFsclUnitCodeCol = new com.borland.dx.dataset.Column();
		rcvFsclUnitCodeCol.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
		com.borland.dx.dataset.Column rcvFsclUnitNameCol = new com.borland.dx.dataset.Column();
		rcvFsclUnitNameCol.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
		com.borland.dx.dataset.Column rcvWarehIdCol = new com.borland.dx.dataset.Column();
		rcvWarehIdCol.setVisible(0);
		rcvWarehIdCol.setModel("IRC.RCV_WAREH_ID");
		com.borland.dx.dataset.Column rcvWarehNumCol = new com.borland.dx.dataset.Column();
		// The receiving warehouse works like the delivering one. The picker stores rcvWarehRecord,
		// and the validator fills the id, name and fiscal unit and rejects a number equal to the
		// delivering warehouse.
		rcvWarehNumCol.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		rcvWarehNumCol.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		rcvWarehNumCol.setModel("RCV_WAREH.RCV_WAREH_NUM");
		com.borland.dx.dataset.Column rcvWarehNameCol = new com.borland.dx.dataset.Column();
		rcvWarehNameCol.setModel("RCV_WAREH.RCV_WAREH_NAME");
		com.borland.dx.dataset.Column prodCatIdCol = new com.borland.dx.dataset.Column();
		// A custom-editable column gets its value from the listener's picker dialog; here that
		// dialog is the product category picker. The change listener then checks the category and
		// may clear existing lines.
		prodCatIdCol.setCustomEditable(true);
		prodCatIdCol.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditListener());
		prodCatIdCol.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeListener());
		prodCatIdCol.setVisible(0);
		prodCatIdCol.setModel("IRC.PROD_CAT_ID");
		com.borland.dx.dataset.Column prodCatNameCol = new com.borland.dx.dataset.Column();
		prodCatNameCol.setModel("PROD_CAT.PROD_CAT_NAME");
		com.borland.dx.dataset.Column rtnTypeCol = new com.borland.dx.dataset.Column();
		rtnTypeCol.setModel("IRC.RTN_TYPE");
		rtnTypeCol.setVisible(0);
		com.borland.dx.dataset.Column rtnTypeDescCol = new com.borland.dx.dataset.Column();
		rtnTypeDescCol.setModel("SYS_CODE_DESC.RTN_TYPE_DESC");
		rtnTypeDescCol.setPickList(new PickListDescriptor(rtnTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RTN_TYPE"}, "DESCRIPTION", true));
		com.borland.dx.dataset.Column expdDateCol = new com.borland.dx.dataset.Column();
		expdDateCol.setModel("IRC.EXPD_DATE");
		com.borland.dx.dataset.Column delivMthdCol = new com.borland.dx.dataset.Column();
		delivMthdCol.setVisible(0);
		delivMthdCol.setModel("IRC.DELIV_MTHD");
		com.borland.dx.dataset.Column delivMthdDescCol = new com.borland.dx.dataset.Column();
		delivMthdDescCol.setPickList(new PickListDescriptor(delivMthdDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DELIV_MTHD"}, "DESCRIPTION", true));
		delivMthdDescCol.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
		com.borland.dx.dataset.Column multiImplCol = new com.borland.dx.dataset.Column();
		multiImplCol.setVisible(0);
		multiImplCol.setModel("IRC.MULTI_IMPL");
		com.borland.dx.dataset.Column multiImplDescCol = new com.borland.dx.dataset.Column();
		multiImplDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"MULTI_IMPL"}, "DESCRIPTION", true));
		com.borland.dx.dataset.Column drDiffJgdCol = new com.borland.dx.dataset.Column();
		drDiffJgdCol.setVisible(0);
		drDiffJgdCol.setModel("IRC.DR_DIFF_JGD");
		com.borland.dx.dataset.Column drDiffJgdDescCol = new com.borland.dx.dataset.Column();
		drDiffJgdDescCol.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DR_DIFF_JGD"}, "DESCRIPTION", true));
		drDiffJgdDescCol.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
		com.borland.dx.dataset.Column drDiffJgdAltCol = new com.borland.dx.dataset.Column();
		drDiffJgdAltCol.setVisible(0);
		drDiffJgdAltCol.setModel("IRC_TYPE.DR_DIFF_JGD_ALT");
		com.borland.dx.dataset.Column drDiffJgdAltDescCol = new com.borland.dx.dataset.Column();
		drDiffJgdAltDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DR_DIFF_JGD_ALT"}, "DESCRIPTION", true));
		drDiffJgdAltDescCol.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");
		com.borland.dx.dataset.Column tasksInDelivCol = new com.borland.dx.dataset.Column();
		tasksInDelivCol.setVisible(0);
		tasksInDelivCol.setModel("IRC.TASKS_IN_DELIV");
		multiImplDescCol.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
		com.borland.dx.dataset.Column tasksInRcvCol = new com.borland.dx.dataset.Column();
		tasksInRcvCol.setVisible(0);
		tasksInRcvCol.setModel("IRC.TASKS_IN_RCV");
		com.borland.dx.dataset.Column splEnabledCol = new com.borland.dx.dataset.Column();
		splEnabledCol.setVisible(0);
		splEnabledCol.setModel("IRC.SPL_ENABLED");
		com.borland.dx.dataset.Column splEnabledDescCol = new com.borland.dx.dataset.Column();
		splEnabledDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SPL_ENABLED"}, "DESCRIPTION", true));
		splEnabledDescCol.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");
		com.borland.dx.dataset.Column exblRateCol = new com.borland.dx.dataset.Column();
		exblRateCol.setModel("IRC.EXBL_RATE");
		com.borland.dx.dataset.Column bxiEnabledCol = new com.borland.dx.dataset.Column();
		bxiEnabledCol.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		bxiEnabledCol.setVisible(0);
		bxiEnabledCol.setModel("IRC.BXI_ENABLED");
		com.borland.dx.dataset.Column bxiEnabledDescCol = new com.borland.dx.dataset.Column();
		bxiEnabledDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"}, "DESCRIPTION", true));
		bxiEnabledDescCol.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		com.borland.dx.dataset.Column ttlQtyCol = new com.borland.dx.dataset.Column();
		ttlQtyCol.setModel("IRC.TTL_QTY");
		com.borland.dx.dataset.Column ttlBoxCol = new com.borland.dx.dataset.Column();
		ttlBoxCol.setModel("IRC.TTL_BOX");
		com.borland.dx.dataset.Column ttlValCol = new com.borland.dx.dataset.Column();
		ttlValCol.setModel("IRC.TTL_VAL");
		com.borland.dx.dataset.Column ttlTaxCol = new com.borland.dx.dataset.Column();
		ttlTaxCol.setModel("IRC.TTL_TAX");
		com.borland.dx.dataset.Column ttlMkvCol = new com.borland.dx.dataset.Column();
		ttlMkvCol.setModel("IRC.TTL_MKV");
		com.borland.dx.dataset.Column ttlDelivQtyCol = new com.borland.dx.dataset.Column();
		ttlDelivQtyCol.setModel("IRC.TTL_DELIV_QTY");
		com.borland.dx.dataset.Column ttlDelivBoxCol = new com.borland.dx.dataset.Column();
		ttlDelivBoxCol.setModel("IRC.TTL_DELIV_BOX");
		com.borland.dx.dataset.Column ttlDelivValCol = new com.borland.dx.dataset.Column();
		ttlDelivValCol.setModel("IRC.TTL_DELIV_VAL");
		com.borland.dx.dataset.Column ttlDelivTaxCol = new com.borland.dx.dataset.Column();
		ttlDelivTaxCol.setModel("IRC.TTL_DELIV_TAX");
		com.borland.dx.dataset.Column ttlDelivMkvCol = new com.borland.dx.dataset.Column();
		ttlDelivMkvCol.setModel("IRC.TTL_DELIV_MKV");
		com.borland.dx.dataset.Column ttlRcvQtyCol = new com.borland.dx.dataset.Column();
		ttlRcvQtyCol.setModel("IRC.TTL_RCV_QTY");
		com.borland.dx.dataset.Column ttlRcvBoxCol = new com.borland.dx.dataset.Column();
		ttlRcvBoxCol.setModel("IRC.TTL_RCV_BOX");
		com.borland.dx.dataset.Column ttlRcvValCol = new com.borland.dx.dataset.Column();
		ttlRcvValCol.setModel("IRC.TTL_RCV_VAL");
		com.borland.dx.dataset.Column ttlRcvTaxCol = new com.borland.dx.dataset.Column();
		ttlRcvTaxCol.setModel("IRC.TTL_RCV_TAX");
		com.borland.dx.dataset.Column ttlRcvMkvCol = new com.borland.dx.dataset.Column();
		ttlRcvMkvCol.setModel("IRC.TTL_RCV_MKV");
		com.borland.dx.dataset.Column oprIdCol = new com.borland.dx.dataset.Column();
		oprIdCol.setScale(0);
		oprIdCol.setVisible(0);
		oprIdCol.setModel("IRC.OPR_ID");
		com.borland.dx.dataset.Column oprNumCol = new com.borland.dx.dataset.Column();
		oprNumCol.setModel("OPR.OPR_NUM");
		com.borland.dx.dataset.Column oprNameCol = new com.borland.dx.dataset.Column();
		oprNameCol.setModel("OPR.OPR_NAME");
		com.borland.dx.dataset.Column opTimeCol = new com.borland.dx.dataset.Column();
		opTimeCol.setModel("IRC.OP_TIME");
		com.borland.dx.dataset.Column chkrIdCol = new com.borland.dx.dataset.Column();
		chkrIdCol.setVisible(0);
		chkrIdCol.setModel("IRC.CHKR_ID");
		com.borland.dx.dataset.Column chkrNumCol = new com.borland.dx.dataset.Column();
		chkrNumCol.setModel("CHKR.CHKR_NUM");
		com.borland.dx.dataset.Column chkrNameCol = new com.borland.dx.dataset.Column();
		chkrNameCol.setModel("CHKR.CHKR_NAME");
		com.borland.dx.dataset.Column chkTimeCol = new com.borland.dx.dataset.Column();
		chkTimeCol.setModel("IRC.CHK_TIME");
		com.borland.dx.dataset.Column effectiveCol = new com.borland.dx.dataset.Column();
		effectiveCol.setVisible(0);
		effectiveCol.setModel("IRC.EFFECTIVE");
		com.borland.dx.dataset.Column effectiveDescCol = new com.borland.dx.dataset.Column();
		effectiveDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
		effectiveDescCol.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		com.borland.dx.dataset.Column progressCol = new com.borland.dx.dataset.Column();
		progressCol.setVisible(0);
		progressCol.setModel("IRC.PROGRESS");
		com.borland.dx.dataset.Column progressDescCol = new com.borland.dx.dataset.Column();
		progressDescCol.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
		progressDescCol.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		com.borland.dx.dataset.Column suspendedCol = new com.borland.dx.dataset.Column();
		suspendedCol.setVisible(0);
		suspendedCol.setModel("IRC.SUSPENDED");
		com.borland.dx.dataset.Column suspendedDescCol = new com.borland.dx.dataset.Column();
		suspendedDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescCol.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		com.borland.dx.dataset.Column cancelledCol = new com.borland.dx.dataset.Column();
		cancelledCol.setVisible(0);
		cancelledCol.setModel("IRC.CANCELLED");
		com.borland.dx.dataset.Column cancelledDescCol = new com.borland.dx.dataset.Column();
		cancelledDescCol.setPickList(new PickListDescriptor(sysCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescCol.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		com.borland.dx.dataset.Column remarksCol = new com.borland.dx.dataset.Column();
		remarksCol.setModel("IRC.REMARKS");
		com.borland.dx.dataset.Column ttlQtySumCol = new com.borland.dx.dataset.Column();
		ttlQtySumCol.setModel("IRC.TTL_QTY");
		ttlQtySumCol.setColumnName("TTL_QTY_SUM");
		// Aggregate over all master rows, bound to the list footer label. With three listed
		// contracts whose TTL_QTY is 10, 5 and 0, it shows 15. TTL_VAL_SUM below works the same
		// way for values.
		ttlQtySumCol.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumCol.setCalcType(2);
		com.borland.dx.dataset.Column ttlValSumCol = new com.borland.dx.dataset.Column();
		ttlValSumCol.setModel("IRC.TTL_VAL");
		ttlValSumCol.setColumnName("TTL_VAL_SUM");
		ttlValSumCol.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		ttlValSumCol.setCalcType(2);
		com.borland.dx.dataset.Column srcDocTypeCol = new com.borland.dx.dataset.Column();
		srcDocTypeCol.setVisible(0);
		srcDocTypeCol.setModel("IRC.SRC_DOC_TYPE");
		// A new source document type runs MasterDataSetSrcDocTypeColumnListener, which empties
		// SRC_DOC_NUM. Emptying the number in turn clears the source unit id through the number's
		// own validator.
		srcDocTypeCol.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnListener());
		com.borland.dx.dataset.Column srcDocTypeDescCol = new com.borland.dx.dataset.Column();
		srcDocTypeDescCol.setPickList(new PickListDescriptor(srcDocTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SRC_DOC_TYPE"}, "DESCRIPTION", true));
		srcDocTypeDescCol.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		com.borland.dx.dataset.Column srcDocUnitIdCol = new com.borland.dx.dataset.Column();
		srcDocUnitIdCol.setVisible(0);
		srcDocUnitIdCol.setModel("IRC.SRC_DOC_UNIT_ID");
		com.borland.dx.dataset.Column srcDocNumCol = new com.borland.dx.dataset.Column();
		srcDocNumCol.setModel("IRC.SRC_DOC_NUM");
		// The custom editor offers effective sales contracts. The validator checks the typed or
		// picked number, writes the source unit and clears both line sets.
		srcDocNumCol.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
		srcDocNumCol.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
		this.masterDataSet.setColumns(new Column[] {unitIdCol, unitCodeCol, unitNameCol, fsclUnitIdCol, ircNumCol, docDateCol, ircTypeCol, ircTypeDescCol, ibcReqdCol, ibcReqdDescCol, ibcNumCol, delivFsclUnitIdCol, delivFsclUnitCodeCol, delivFsclUnitNameCol, delivWarehIdCol, delivWarehNumCol, delivWarehNameCol, rcvFsclUnitIdCol, rcvFsclUnitCodeCol, rcvFsclUnitNameCol, rcvWarehIdCol, rcvWarehNumCol, rcvWarehNameCol, prodCatIdCol, prodCatNameCol, rtnTypeCol, rtnTypeDescCol, expdDateCol, delivMthdCol, delivMthdDescCol, multiImplCol, multiImplDescCol, drDiffJgdCol, drDiffJgdDescCol, drDiffJgdAltCol, drDiffJgdAltDescCol, tasksInDelivCol, tasksInRcvCol, splEnabledCol, splEnabledDescCol, exblRateCol, bxiEnabledCol, bxiEnabledDescCol, ttlQtyCol, ttlBoxCol, ttlValCol, ttlTaxCol, ttlMkvCol, ttlDelivQtyCol, ttlDelivBoxCol, ttlDelivValCol, ttlDelivTaxCol, ttlDelivMkvCol, ttlRcvQtyCol, ttlRcvBoxCol, ttlRcvValCol, ttlRcvTaxCol, ttlRcvMkvCol, oprIdCol, oprNumCol, oprNameCol, opTimeCol, chkrIdCol, chkrNumCol, chkrNameCol, chkTimeCol, effectiveCol, effectiveDescCol, progressCol, progressDescCol, suspendedCol, suspendedDescCol, cancelledCol, cancelledDescCol, remarksCol, ttlQtySumCol, ttlValSumCol, srcDocTypeCol, srcDocTypeDescCol, srcDocUnitIdCol, srcDocNumCol});
		this.masterDataSet.open();
		StorageDataSet masterDataSet = this.masterDataSet;//get a local copy
		//Columns
		storageDataSet = colorDataSet = new StorageDataSet();
		ircDataSet = specDataSet = new StorageDataSet();
		com.borland.dx.dataset.Column dtlProdIdCol = new com.borland.dx.dataset.Column();
		dtlProdIdCol.setVisible(0);
		dtlProdIdCol.setModel("IRC_DTL.PROD_ID");
		com.borland.dx.dataset.Column dtlProdCodeCol = new com.borland.dx.dataset.Column();
		// Entering a product code looks the product up, unless currentRecord already holds it. The
		// listener then fills the class, color, spec and edition columns and prices the line,
		// either from the internal contract or through applyPrice.
		dtlProdCodeCol.setCustomEditable(true);
		dtlProdCodeCol.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		dtlProdCodeCol.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		dtlProdCodeCol.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column dtlProdClsIdCol = new com.borland.dx.dataset.Column();
		dtlProdClsIdCol.setScale(0);
		dtlProdClsIdCol.setVisible(0);
		dtlProdClsIdCol.setModel("PROD_CLS.PROD_CLS_ID");
		com.borland.dx.dataset.Column dtlProdClsCodeCol = new com.borland.dx.dataset.Column();
		dtlProdClsCodeCol.setCustomEditable(true);
		// The class code is hidden in the plain view but is the first key of the spread view.
		// There its validator fills the class columns, applies the category check and prices the
		// row through applyPrice.
		dtlProdClsCodeCol.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		dtlProdClsCodeCol.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		dtlProdClsCodeCol.setVisible(0);
		dtlProdClsCodeCol.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column dtlProdNameCol = new com.borland.dx.dataset.Column();
		dtlProdNameCol.setEditable(false);
		dtlProdNameCol.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column dtlSpecGrpIdCol = new com.borland.dx.dataset.Column();
		dtlSpecGrpIdCol.setVisible(0);
		dtlSpecGrpIdCol.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column dtlQtyDigitCol = new com.borland.dx.dataset.Column();
		dtlQtyDigitCol.setVisible(0);
		dtlQtyDigitCol.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column dtlColorIdCol = new com.borland.dx.dataset.Column();
		dtlColorIdCol.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		dtlColorIdCol.setVisible(0);
		dtlColorIdCol.setModel("PRODUCT.COLOR_ID");
		com.borland.dx.dataset.Column dtlColorCodeCol = new com.borland.dx.dataset.Column();
		dtlColorCodeCol.setCustomEditable(true);
		dtlColorCodeCol.setCharacterCase(CharacterCase.upperCase);
		dtlColorCodeCol.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		dtlColorCodeCol.setCalcType(3);
		// Resolves COLOR_ID to COLOR_CODE through colorDataSet for display. The custom editor
		// opens a color picker, narrowed to the row's product class when PROD_CLS_ID is set.
		dtlColorCodeCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String [] {"COLOR_ID"}, new String [] {"COLOR_CODE"}, new String [] {"COLOR_ID"}, "COLOR_CODE", true));
		dtlColorCodeCol.setVisible(0);
		dtlColorCodeCol.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column dtlColorNameCol = new com.borland.dx.dataset.Column();
		dtlColorNameCol.setEditable(false);
		dtlColorNameCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String [] {"COLOR_ID"}, new String [] {"COLOR_NAME"}, new String [] {"COLOR_ID"}, "COLOR_NAME", true));
		dtlColorNameCol.setModel("COLOR.COLOR_NAME");
		com.borland.dx.dataset.Column dtlSpecIdCol = new com.borland.dx.dataset.Column();
		dtlSpecIdCol.setVisible(0);
		dtlSpecIdCol.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column dtlSpecCodeCol = new com.borland.dx.dataset.Column();
		dtlSpecCodeCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String [] {"SPEC_ID"}, new String [] {"SPEC_CODE"}, new String [] {"SPEC_ID"}, "SPEC_CODE", true));
		dtlSpecCodeCol.setVisible(0);
		dtlSpecCodeCol.setModel("SPEC.SPEC_CODE");
		com.borland.dx.dataset.Column dtlSpecNumCol = new com.borland.dx.dataset.Column();
		dtlSpecNumCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String [] {"SPEC_ID"}, new String [] {"SPEC_NUM"}, new String [] {"SPEC_ID"}, "SPEC_NUM", true));
		dtlSpecNumCol.setVisible(0);
		dtlSpecNumCol.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column dtlSpecNameCol = new com.borland.dx.dataset.Column();
		dtlSpecNameCol.setEditable(false);
		dtlSpecNameCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String [] {"SPEC_ID"}, new String [] {"SPEC_NAME"}, new String [] {"SPEC_ID"}, "SPEC_NAME", true));
		dtlSpecNameCol.setModel("SPEC.SPEC_NAME");
		com.borland.dx.dataset.Column dtlEditionCol = new com.borland.dx.dataset.Column();
		dtlEditionCol.setModel("PRODUCT.EDITION");
		dtlEditionCol.setVisible(0);
		com.borland.dx.dataset.Column dtlEditionDescCol = new com.borland.dx.dataset.Column();
		dtlEditionDescCol.setModel("SYS_CODE_DESC.EDITION_DESC");
		dtlEditionDescCol.setEditable(false);
		dtlEditionDescCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"EDITION"}, "DESCRIPTION", true));
		com.borland.dx.dataset.Column dtlLineNumCol = new com.borland.dx.dataset.Column();
		dtlLineNumCol.setVisible(0);
		dtlLineNumCol.setModel("IRC_DTL.LINE_NUM");
		dtlLineNumCol.setCaption("行号");
		com.borland.dx.dataset.Column dtlRowNumCol = new com.borland.dx.dataset.Column();
		dtlRowNumCol.setModel("IRC_DTL.ROW_NUM");
		dtlRowNumCol.setVisible(0);
		com.borland.dx.dataset.Column dtlUnitPriceCol = new com.borland.dx.dataset.Column();
		// Price listeners. UNIT_PRICE and DISC_RATE call adjustPrice to derive FNL_PRICE.
		// FNL_PRICE calls adjustPrice and recalcAmounts. QTY, TAX_RATE, TAX and MK_UNIT_PRICE call
		// recalcAmounts to refresh VAL, TAX and MKV. The box set wires the same handlers.
		dtlUnitPriceCol.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		dtlUnitPriceCol.setModel("IRC_DTL.UNIT_PRICE");
		com.borland.dx.dataset.Column dtlTaxRateCol = new com.borland.dx.dataset.Column();
		dtlTaxRateCol.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
		dtlTaxRateCol.setModel("IRC_DTL.TAX_RATE");
		com.borland.dx.dataset.Column dtlDiscRateCol = new com.borland.dx.dataset.Column();
		dtlDiscRateCol.setModel("IRC_DTL.DISC_RATE");
		dtlDiscRateCol.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
		com.borland.dx.dataset.Column dtlFnlPriceCol = new com.borland.dx.dataset.Column();
		dtlFnlPriceCol.setModel("TFN_DTL.FNL_PRICE");
		dtlFnlPriceCol.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
		com.borland.dx.dataset.Column dtlMkUnitPriceCol = new com.borland.dx.dataset.Column();
		dtlMkUnitPriceCol.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
		dtlMkUnitPriceCol.setModel("IRC_DTL.MK_UNIT_PRICE");
		com.borland.dx.dataset.Column dtlQtyCol = new com.borland.dx.dataset.Column();
		// QTY is rounded half up to the class's QTY_DIGIT places. Unless negative quantities are
		// allowed for IRC, a value below zero is rejected before it is stored.
		dtlQtyCol.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		dtlQtyCol.setModel("IRC_DTL.QTY");
		com.borland.dx.dataset.Column dtlValCol = new com.borland.dx.dataset.Column();
		dtlValCol.setEditable(false);
		dtlValCol.setModel("IRC_DTL.VAL");
		com.borland.dx.dataset.Column dtlTaxCol = new com.borland.dx.dataset.Column();
		dtlTaxCol.setEditable(false);
		dtlTaxCol.setModel("IRC_DTL.TAX");
		// TAX starts as a read-only column, and showRowStatus may turn it editable. Its listener
		// replaces a tax at least as large as VAL with half of VAL, and recalcAmounts then derives
		// TAX_RATE back from it.
		dtlTaxCol.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
		com.borland.dx.dataset.Column dtlMkvCol = new com.borland.dx.dataset.Column();
		dtlMkvCol.setEditable(false);
		dtlMkvCol.setModel("IRC_DTL.MKV");
		com.borland.dx.dataset.Column dtlDelivQtyCol = new com.borland.dx.dataset.Column();
		dtlDelivQtyCol.setEditable(false);
		dtlDelivQtyCol.setModel("IRC_DTL.DELIV_QTY");
		com.borland.dx.dataset.Column dtlDelivValCol = new com.borland.dx.dataset.Column();
		dtlDelivValCol.setEditable(false);
		dtlDelivValCol.setModel("IRC_DTL.DELIV_VAL");
		com.borland.dx.dataset.Column dtlDelivTaxCol = new com.borland.dx.dataset.Column();
		dtlDelivTaxCol.setEditable(false);
		dtlDelivTaxCol.setModel("IRC_DTL.DELIV_TAX");
		com.borland.dx.dataset.Column dtlDelivMkvCol = new com.borland.dx.dataset.Column();
		dtlDelivMkvCol.setEditable(false);
		dtlDelivMkvCol.setModel("IRC_DTL.DELIV_MKV");
		com.borland.dx.dataset.Column dtlRcvQtyCol = new com.borland.dx.dataset.Column();
		dtlRcvQtyCol.setEditable(false);
		dtlRcvQtyCol.setModel("IRC_DTL.RCV_QTY");
		com.borland.dx.dataset.Column dtlRcvValCol = new com.borland.dx.dataset.Column();
		dtlRcvValCol.setEditable(false);
		dtlRcvValCol.setModel("IRC_DTL.RCV_VAL");
		com.borland.dx.dataset.Column dtlRcvTaxCol = new com.borland.dx.dataset.Column();
		dtlRcvTaxCol.setEditable(false);
		dtlRcvTaxCol.setModel("IRC_DTL.RCV_TAX");
		com.borland.dx.dataset.Column dtlRcvMkvCol = new com.borland.dx.dataset.Column();
		dtlRcvMkvCol.setEditable(false);
		dtlRcvMkvCol.setModel("IRC_DTL.RCV_MKV");
		com.borland.dx.dataset.Column dtlRemarksCol = new com.borland.dx.dataset.Column();
		dtlRemarksCol.setModel("IRC_DTL.REMARKS");
		com.borland.dx.dataset.Column dtlMaxLineNumCol = new com.borland.dx.dataset.Column();
		dtlMaxLineNumCol.setVisible(0);
		dtlMaxLineNumCol.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		dtlMaxLineNumCol.setCalcType(2);
		dtlMaxLineNumCol.setScale(0);
		dtlMaxLineNumCol.setPrecision(6);
		dtlMaxLineNumCol.setDataType(10);
		dtlMaxLineNumCol.setColumnName("MAX_LINE_NUM");
		com.borland.dx.dataset.Column dtlMaxRowNumCol = new com.borland.dx.dataset.Column();
		dtlMaxRowNumCol.setVisible(0);
		dtlMaxRowNumCol.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		dtlMaxRowNumCol.setCalcType(2);
		dtlMaxRowNumCol.setScale(0);
		dtlMaxRowNumCol.setPrecision(6);
		dtlMaxRowNumCol.setDataType(10);
		dtlMaxRowNumCol.setColumnName("MAX_ROW_NUM");
		com.borland.dx.dataset.Column dtlQtySumCol = new com.borland.dx.dataset.Column();
		dtlQtySumCol.setModel("IRC_DTL.QTY");
		dtlQtySumCol.setColumnName("QTY_SUM");
		// Sum columns bound to the detail summary labels. prepared hides the value, tax and market
		// value labels when the user may not view costs.
		dtlQtySumCol.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		dtlQtySumCol.setCalcType(2);
		com.borland.dx.dataset.Column dtlValSumCol = new com.borland.dx.dataset.Column();
		dtlValSumCol.setModel("IRC_DTL.VAL");
		dtlValSumCol.setColumnName("VAL_SUM");
		dtlValSumCol.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		dtlValSumCol.setCalcType(2);
		com.borland.dx.dataset.Column dtlTaxSumCol = new com.borland.dx.dataset.Column();
		dtlTaxSumCol.setModel("IRC_DTL.TAX");
		dtlTaxSumCol.setColumnName("TAX_SUM");
		dtlTaxSumCol.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
		dtlTaxSumCol.setCalcType(2);
		com.borland.dx.dataset.Column dtlMkvSumCol = new com.borland.dx.dataset.Column();
		dtlMkvSumCol.setModel("IRC_DTL.MKV");
		dtlMkvSumCol.setColumnName("MKV_SUM");
		dtlMkvSumCol.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
		dtlMkvSumCol.setCalcType(2);
		// The column order here is the default column order of the plain detail table.
		this.detailDataSet.setColumns(new Column[] {dtlProdIdCol, dtlProdCodeCol, dtlProdClsIdCol, dtlProdClsCodeCol, dtlSpecGrpIdCol, dtlProdNameCol, dtlQtyDigitCol, dtlColorIdCol, dtlColorCodeCol, dtlColorNameCol, dtlSpecIdCol, dtlSpecCodeCol, dtlSpecNumCol, dtlSpecNameCol, dtlEditionCol, dtlEditionDescCol, dtlLineNumCol, dtlRowNumCol, dtlUnitPriceCol, dtlTaxRateCol, dtlDiscRateCol, dtlFnlPriceCol, dtlMkUnitPriceCol, dtlQtyCol, dtlValCol, dtlTaxCol, dtlMkvCol, dtlDelivQtyCol, dtlDelivValCol, dtlDelivTaxCol, dtlDelivMkvCol, dtlRcvQtyCol, dtlRcvValCol, dtlRcvTaxCol, dtlRcvMkvCol, dtlRemarksCol, dtlMaxLineNumCol, dtlMaxRowNumCol, dtlQtySumCol, dtlValSumCol, dtlTaxSumCol, dtlMkvSumCol});
		this.detailDataSet.open();
		// Calls sendAssistEvent on each move, but only in the plain view. The spread view reports
		// moves through the TdDataSet's own navigation listener, so each move produces a single
		// event.
		this.detailDataSet.addNavigationListener(new InternalReturnContractFrame.DeatilDataSetNavigationListener());
		// One StorageDataSet behind three names. bxiTdDataSet, built later, is a spread view over
		// it, and BxiTdDataSetLoadRowListener resets it through the bxiDataSet2 name.
		bxiDetailDataSet = bxiDataSet2 = bxiStorageDataSet = new StorageDataSet();
		//Columns
		com.borland.dx.dataset.Column bxiProdIdCol = new com.borland.dx.dataset.Column();
		bxiProdIdCol.setVisible(0);
		bxiProdIdCol.setModel("IRC_DTL.PROD_ID");
		com.borland.dx.dataset.Column bxiProdCodeCol = new com.borland.dx.dataset.Column();
		// The box set's product code, class code, color id and color code listeners delegate to
		// the detail set's listeners for the same column. Both line sets therefore share one
		// lookup, category check and pricing path.
		bxiProdCodeCol.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		bxiProdCodeCol.setCustomEditable(true);
		bxiProdCodeCol.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column bxiProdClsIdCol = new com.borland.dx.dataset.Column();
		bxiProdClsIdCol.setVisible(0);
		bxiProdClsIdCol.setModel("IRC_BXI.PROD_CLS_ID");
		com.borland.dx.dataset.Column bxiProdClsCodeCol = new com.borland.dx.dataset.Column();
		bxiProdClsCodeCol.setCustomEditable(true);
		bxiProdClsCodeCol.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		bxiProdClsCodeCol.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		bxiProdClsCodeCol.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column bxiProdNameCol = new com.borland.dx.dataset.Column();
		bxiProdNameCol.setEditable(false);
		bxiProdNameCol.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column bxiSpecGrpIdCol = new com.borland.dx.dataset.Column();
		bxiSpecGrpIdCol.setVisible(0);
		bxiSpecGrpIdCol.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column bxiQtyDigitCol = new com.borland.dx.dataset.Column();
		bxiQtyDigitCol.setVisible(0);
		bxiQtyDigitCol.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column bxiColorIdCol = new com.borland.dx.dataset.Column();
		bxiColorIdCol.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		bxiColorIdCol.setModel("IRC_BXI.COLOR_ID");
		bxiColorIdCol.setVisible(0);
		com.borland.dx.dataset.Column bxiColorCodeCol = new com.borland.dx.dataset.Column();
		bxiColorCodeCol.setCustomEditable(true);
		bxiColorCodeCol.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		bxiColorCodeCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String [] {"COLOR_ID"}, new String [] {"COLOR_CODE"}, new String [] {"COLOR_ID"}, "COLOR_CODE", true));
		bxiColorCodeCol.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column bxiColorNameCol = new com.borland.dx.dataset.Column();
		bxiColorNameCol.setEditable(false);
		bxiColorNameCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String [] {"COLOR_ID"}, new String [] {"COLOR_NAME"}, new String [] {"COLOR_ID"}, "COLOR_NAME", true));
		bxiColorNameCol.setModel("COLOR.COLOR_NAME");
		com.borland.dx.dataset.Column bxiEditionCol = new com.borland.dx.dataset.Column();
		bxiEditionCol.setModel("PRODUCT.EDITION");
		bxiEditionCol.setVisible(0);
		com.borland.dx.dataset.Column bxiEditionDescCol = new com.borland.dx.dataset.Column();
		bxiEditionDescCol.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiEditionDescCol.setEditable(false);
		bxiEditionDescCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"EDITION"}, "DESCRIPTION", true));
		com.borland.dx.dataset.Column bxiEgnStrCol = new com.borland.dx.dataset.Column();
		bxiEgnStrCol.setVisible(0);
		bxiEgnStrCol.setModel("IRC_BXI.EGN_STR");
		com.borland.dx.dataset.Column bxiLineNumCol = new com.borland.dx.dataset.Column();
		bxiLineNumCol.setVisible(0);
		bxiLineNumCol.setModel("IRC_BXI.LINE_NUM");
		com.borland.dx.dataset.Column bxiSatIdCol = new com.borland.dx.dataset.Column();
		bxiSatIdCol.setVisible(0);
		bxiSatIdCol.setModel("IRC_BXI.SAT_ID");
		com.borland.dx.dataset.Column bxiSatNumCol = new com.borland.dx.dataset.Column();
		bxiSatNumCol.setModel("SAT.SAT_NUM");
		com.borland.dx.dataset.Column bxiSatNameCol = new com.borland.dx.dataset.Column();
		bxiSatNameCol.setModel("SAT.SAT_NAME");
		bxiSatNameCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(satDataSet, new String [] {"SAT_ID"}, new String [] {"SAT_NAME"}, new String [] {"SAT_ID"}, "SAT_NAME", true));
		bxiSatNameCol.setEditable(false);
		bxiSatNameCol.setVisible(0);
		com.borland.dx.dataset.Column bxiBlkSpecIdCol = new com.borland.dx.dataset.Column();
		bxiBlkSpecIdCol.setModel("SPEC.SPEC_ID");
		// Uses the same model column as SPEC_ID but under another name. The bulk specification can
		// then sit next to PRODUCT.SPEC_ID in the same row without a name clash.
		bxiBlkSpecIdCol.setColumnName("BLK_SPEC_ID");
		bxiBlkSpecIdCol.setVisible(0);
		com.borland.dx.dataset.Column bxiBlkSpecNumCol = new com.borland.dx.dataset.Column();
		bxiBlkSpecNumCol.setModel("SPEC.SPEC_NUM");
		bxiBlkSpecNumCol.setColumnName("BLK_SPEC_NUM");
		bxiBlkSpecNumCol.setCustomEditable(true);
		bxiBlkSpecNumCol.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		bxiBlkSpecNumCol.setVisible(0);
		com.borland.dx.dataset.Column bxiBlkSpecNameCol = new com.borland.dx.dataset.Column();
		bxiBlkSpecNameCol.setModel("SPEC.SPEC_NAME");
		bxiBlkSpecNameCol.setColumnName("BLK_SPEC_NAME");
		bxiBlkSpecNameCol.setEditable(false);
		// Looks the name up by BLK_SPEC_ID rather than SPEC_ID, so the bulk spec shows its own
		// name and not that of the row's product spec.
		bxiBlkSpecNameCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String [] {"SPEC_ID"}, new String [] {"SPEC_NAME"}, new String [] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
		bxiBlkSpecNameCol.setVisible(0);
		com.borland.dx.dataset.Column bxiUnitCodeCol = new com.borland.dx.dataset.Column();
		bxiUnitCodeCol.setEditable(false);
		bxiUnitCodeCol.setModel("BXI_UNIT.BXI_UNIT_CODE");
		com.borland.dx.dataset.Column bxiUnitNameCol = new com.borland.dx.dataset.Column();
		bxiUnitNameCol.setEditable(false);
		bxiUnitNameCol.setModel("BXI_UNIT.BXI_UNIT_NAME");
		com.borland.dx.dataset.Column bxiUnitQtyCol = new com.borland.dx.dataset.Column();
		bxiUnitQtyCol.setVisible(0);
		bxiUnitQtyCol.setModel("IRC_BXI.UNIT_QTY");
		com.borland.dx.dataset.Column bxiBoxCol = new com.borland.dx.dataset.Column();
		bxiBoxCol.setModel("IRC_BXI.BOX");
		com.borland.dx.dataset.Column bxiBoxQtyCol = new com.borland.dx.dataset.Column();
		bxiBoxQtyCol.setModel("IRC_DTL.QTY");
		bxiBoxQtyCol.setColumnName("BOX_QTY");
		bxiBoxQtyCol.setEditable(false);
		// Calculated columns. Their values come from the calc-fields listener that prepared
		// installs on bxiDataSet, which multiplies box counts by the per-box quantity.
		bxiBoxQtyCol.setCalcType(1);
		com.borland.dx.dataset.Column bxiBoxValCol = new com.borland.dx.dataset.Column();
		bxiBoxValCol.setModel("IRC_DTL.VAL");
		bxiBoxValCol.setColumnName("BOX_VAL");
		bxiBoxValCol.setEditable(false);
		bxiBoxValCol.setCalcType(1);
		com.borland.dx.dataset.Column bxiSpecIdCol = new com.borland.dx.dataset.Column();
		bxiSpecIdCol.setVisible(0);
		bxiSpecIdCol.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column bxiSpecNumCol = new com.borland.dx.dataset.Column();
		bxiSpecNumCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String [] {"SPEC_ID"}, new String [] {"SPEC_NUM"}, new String [] {"SPEC_ID"}, "SPEC_NUM", true));
		bxiSpecNumCol.setVisible(0);
		bxiSpecNumCol.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column bxiQtyCol = new com.borland.dx.dataset.Column();
		bxiQtyCol.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		// Quantity per specification inside one box. In the spread view it becomes one QTY$ column
		// per specification value, and the calc-fields listener and validateDetail read their
		// total as QTY$SUM.
		bxiQtyCol.setModel("EGN_TBL_DTL.QTY");
		com.borland.dx.dataset.Column bxiValCol = new com.borland.dx.dataset.Column();
		bxiValCol.setEditable(false);
		bxiValCol.setModel("IRC_DTL.VAL");
		com.borland.dx.dataset.Column bxiUnitPriceCol = new com.borland.dx.dataset.Column();
		bxiUnitPriceCol.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
		bxiUnitPriceCol.setModel("IRC_DTL.UNIT_PRICE");
		com.borland.dx.dataset.Column bxiTaxCol = new com.borland.dx.dataset.Column();
		bxiTaxCol.setEditable(false);
		bxiTaxCol.setModel("IRC_DTL.TAX");
		com.borland.dx.dataset.Column bxiMkvCol = new com.borland.dx.dataset.Column();
		bxiMkvCol.setEditable(false);
		bxiMkvCol.setModel("IRC_DTL.MKV");
		com.borland.dx.dataset.Column bxiTaxRateCol = new com.borland.dx.dataset.Column();
		bxiTaxRateCol.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
		bxiTaxRateCol.setModel("IRC_DTL.TAX_RATE");
		com.borland.dx.dataset.Column bxiDiscRateCol = new com.borland.dx.dataset.Column();
		bxiDiscRateCol.setModel("TFN_DTL.DISC_RATE");
		bxiDiscRateCol.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
		com.borland.dx.dataset.Column bxiFnlPriceCol = new com.borland.dx.dataset.Column();
		bxiFnlPriceCol.setModel("TFN_DTL.FNL_PRICE");
		bxiFnlPriceCol.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
		com.borland.dx.dataset.Column bxiMkUnitPriceCol = new com.borland.dx.dataset.Column();
		bxiMkUnitPriceCol.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
		bxiMkUnitPriceCol.setModel("IRC_DTL.MK_UNIT_PRICE");
		com.borland.dx.dataset.Column bxiDelivBoxCol = new com.borland.dx.dataset.Column();
		bxiDelivBoxCol.setEditable(false);
		bxiDelivBoxCol.setModel("IRC_BXI.DELIV_BOX");
		com.borland.dx.dataset.Column bxiDelivBoxQtyCol = new com.borland.dx.dataset.Column();
		bxiDelivBoxQtyCol.setModel("IRC_DTL.DELIV_QTY");
		bxiDelivBoxQtyCol.setColumnName("DELIV_BOX_QTY");
		bxiDelivBoxQtyCol.setEditable(false);
		bxiDelivBoxQtyCol.setCalcType(1);
		com.borland.dx.dataset.Column bxiDelivBoxValCol = new com.borland.dx.dataset.Column();
		bxiDelivBoxValCol.setModel("IRC_DTL.DELIV_VAL");
		bxiDelivBoxValCol.setColumnName("DELIV_BOX_VAL");
		bxiDelivBoxValCol.setEditable(false);
		bxiDelivBoxValCol.setCalcType(1);
		com.borland.dx.dataset.Column bxiRcvBoxCol = new com.borland.dx.dataset.Column();
		bxiRcvBoxCol.setEditable(false);
		bxiRcvBoxCol.setModel("IRC_BXI.RCV_BOX");
		com.borland.dx.dataset.Column bxiRcvBoxQtyCol = new com.borland.dx.dataset.Column();
		bxiRcvBoxQtyCol.setModel("IRC_DTL.RCV_QTY");
		bxiRcvBoxQtyCol.setColumnName("RCV_BOX_QTY");
		bxiRcvBoxQtyCol.setEditable(false);
		bxiRcvBoxQtyCol.setCalcType(1);
		com.borland.dx.dataset.Column bxiRcvBoxValCol = new com.borland.dx.dataset.Column();
		bxiRcvBoxValCol.setModel("IRC_DTL.RCV_VAL");
		bxiRcvBoxValCol.setColumnName("RCV_BOX_VAL");
		bxiRcvBoxValCol.setEditable(false);
		bxiRcvBoxValCol.setCalcType(1);
		com.borland.dx.dataset.Column bxiRemarksCol = new com.borland.dx.dataset.Column();
		bxiRemarksCol.setModel("IRC_BXI.REMARKS");
		com.borland.dx.dataset.Column bxiMaxLineNumCol = new com.borland.dx.dataset.Column();
		bxiMaxLineNumCol.setVisible(0);
		bxiMaxLineNumCol.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		bxiMaxLineNumCol.setCalcType(2);
		bxiMaxLineNumCol.setScale(0);
		bxiMaxLineNumCol.setPrecision(6);
		bxiMaxLineNumCol.setDataType(10);
		bxiMaxLineNumCol.setColumnName("MAX_LINE_NUM");
		com.borland.dx.dataset.Column bxiBoxSumCol = new com.borland.dx.dataset.Column();
		bxiBoxSumCol.setVisible(0);
		bxiBoxSumCol.setModel("IRC_BXI.BOX");
		bxiBoxSumCol.setColumnName("BOX_SUM");
		bxiBoxSumCol.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		bxiBoxSumCol.setCalcType(2);
		com.borland.dx.dataset.Column bxiBoxQtySumCol = new com.borland.dx.dataset.Column();
		bxiBoxQtySumCol.setVisible(0);
		bxiBoxQtySumCol.setModel("IRC_DTL.QTY");
		bxiBoxQtySumCol.setColumnName("BOX_QTY_SUM");
		// Sums the calculated BOX_QTY of every box line. prepared binds the box tab's three total
		// labels to BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM.
		bxiBoxQtySumCol.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		bxiBoxQtySumCol.setCalcType(2);
		com.borland.dx.dataset.Column bxiBoxValSumCol = new com.borland.dx.dataset.Column();
		bxiBoxValSumCol.setVisible(0);
		bxiBoxValSumCol.setModel("IRC_DTL.VAL");
		bxiBoxValSumCol.setColumnName("BOX_VAL_SUM");
		bxiBoxValSumCol.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
		bxiBoxValSumCol.setCalcType(2);
		// The box columns, like the detail columns, must exist before prepared names them as
		// spread-view key and value columns.
		this.bxiStorageDataSet.setColumns(new Column[] {bxiProdIdCol, bxiProdCodeCol, bxiProdClsIdCol, bxiProdClsCodeCol, bxiProdNameCol, bxiSpecGrpIdCol, bxiQtyDigitCol, bxiColorIdCol, bxiColorCodeCol, bxiColorNameCol, bxiEditionCol, bxiEditionDescCol, bxiUnitPriceCol, bxiTaxRateCol, bxiTaxCol, bxiDiscRateCol, bxiFnlPriceCol, bxiMkUnitPriceCol, bxiMkvCol, bxiLineNumCol, bxiEgnStrCol, bxiSatIdCol, bxiSatNumCol, bxiSatNameCol, bxiUnitQtyCol, bxiBlkSpecIdCol, bxiBlkSpecNumCol, bxiBlkSpecNameCol, bxiSpecIdCol, bxiSpecNumCol, bxiUnitCodeCol, bxiUnitNameCol, bxiQtyCol, bxiValCol, bxiBoxCol, bxiBoxQtyCol, bxiBoxValCol, bxiDelivBoxCol, bxiDelivBoxQtyCol, bxiDelivBoxValCol, bxiRcvBoxCol, bxiRcvBoxQtyCol, bxiRcvBoxValCol, bxiRemarksCol, bxiMaxLineNumCol, bxiBoxSumCol, bxiBoxQtySumCol, bxiBoxValSumCol});
		this.bxiStorageDataSet.open();

		setTitle(DataModel.getDefault().getCaption("IRC"));

		// Layouts of the inherited panels
		GridBagLayout summaryLayout = new GridBagLayout();
		// In these grid layouts, the entries of 5 are fixed gutters and the zero entries size to
		// their content. That is why labels and fields sit at columns 1, 2, 4, 5, 7 and 8, with
		// rows 0, 2 and 4 in the master panel.
		summaryLayout.rowHeights = new int[] {5, 0, 0, 0, 5};
		summaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
		detailSummaryExtendedPanel.setLayout(summaryLayout);
		formPane.setResizeWeight(0.0);
		GridBagLayout masterLayout = new GridBagLayout();
		masterLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
		masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterPanel.setLayout(masterLayout);
		// Ten row heights in each direction give the contract list a preferred size that scales
		// with the table's font.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
		GridBagLayout footerLayout = new GridBagLayout();
		footerLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		footerExtendedPanel.setLayout(footerLayout);
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 28, detailTable.getRowHeight() * 13));

		// Master panel
		ircNumLabel = new JLabel();
		ircNumLabel.setText(DataModel.getDefault().getLabel("IRC.IRC_NUM"));
		masterPanel.add(ircNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// docNumberField names the same field. prepareData registers it in masterComponents with
		// the DOC_NUMBER_EDITABLE setting for IRC, which controls whether the number can be typed.
		docNumberField = ircNumField = new JdbTextField();
		ircNumField.setDataSet(masterDataSet);
		ircNumField.setColumnName("IRC_NUM");
		ircNumField.setEditable(false);
		masterPanel.add(ircNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("IRC.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setColumns(8);
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ircTypeLabel = new JLabel();
		ircTypeLabel.setForeground(SystemColor.activeCaption);
		ircTypeLabel.setText(DataModel.getDefault().getLabel("IRC.IRC_TYPE"));
		masterPanel.add(ircTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ircTypeComboBox = new JdbComboBox();
		ircTypeComboBox.setDataSet(masterDataSet);
		ircTypeComboBox.setColumnName("IRC_TYPE_DESC");
		// A five-character prototype keeps the combo box width independent of the longest type
		// description.
		ircTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		masterPanel.add(ircTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNumLabel = new JLabel();
		delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
		masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNumPanel = new JPanel();
		delivWarehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNumField = new JdbTextField();
		delivWarehNumField.setDataSet(masterDataSet);
		delivWarehNumField.setColumns(8);
		delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		delivWarehNumPanel.add(delivWarehNumField);
		delivWarehNumButton = new JdbButton();
		delivWarehNumButton.setDataSet(masterDataSet);
		delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
		masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		delivWarehNameField.setEditable(false);
		masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ircAttr1Label = new JLabel();
		// Hidden until prepared finds IRC_ATTR_1 in the IRC_ATTRIBUTES parameter. While it stays
		// hidden, prepared widens the delivering warehouse name field over its grid cell.
		ircAttr1Label.setVisible(false);
		ircAttr1Label.setText(DataModel.getDefault().getLabel("IRC.IRC_ATTR_1"));
		masterPanel.add(ircAttr1Label, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ircAttr1ComboBox = new JdbComboBox();
		ircAttr1ComboBox.setVisible(false);
		masterPanel.add(ircAttr1ComboBox, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// ircFlagLabelL names the same label. showRowStatus colors it when the contract type
		// requires a receiving warehouse.
		ircFlagLabelL = rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumPanel = new JPanel();
		rcvWarehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumPanel.add(rcvWarehNumField);
		rcvWarehNumButton = new JdbButton();
		rcvWarehNumButton.setDataSet(masterDataSet);
		rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		rcvWarehNumPanel.add(rcvWarehNumButton, BorderLayout.EAST);
		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setDataSet(masterDataSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		rcvWarehNameField.setEditable(false);
		masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ircAttr2Label = new JLabel();
		ircAttr2Label.setVisible(false);
		ircAttr2Label.setText(DataModel.getDefault().getLabel("IRC.IRC_ATTR_2"));
		masterPanel.add(ircAttr2Label, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ircAttr2ComboBox = new JdbComboBox();
		ircAttr2ComboBox.setVisible(false);
		masterPanel.add(ircAttr2ComboBox, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Detail summary
		detailTtlQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlQtyLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_QTY"));
		detailQtySumLabel = new JdbLabel();
		detailQtySumLabel.setDataSet(detailDataSet);
		detailQtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(detailQtySumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlValLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlValLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlValLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_VAL"));
		detailValSumLabel = new JdbLabel();
		detailValSumLabel.setDataSet(detailDataSet);
		detailValSumLabel.setColumnName("VAL_SUM");
		detailSummaryExtendedPanel.add(detailValSumLabel,
				new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlTaxLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlTaxLabel,
				new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_TAX"));
		detailTaxSumLabel = new JdbLabel();
		detailTaxSumLabel.setDataSet(detailDataSet);
		detailTaxSumLabel.setColumnName("TAX_SUM");
		detailSummaryExtendedPanel.add(detailTaxSumLabel,
				new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlMkvLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlMkvLabel,
				new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_MKV"));
		detailMkvSumLabel = new JdbLabel();
		detailMkvSumLabel.setDataSet(detailDataSet);
		detailMkvSumLabel.setColumnName("MKV_SUM");
		detailSummaryExtendedPanel.add(detailMkvSumLabel,
				new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Detail tool bar
		detailToolBar.addSeparator();
		detailImportFromDcButton = new JButton();
		// setAction gives the button the action's name and icon. Clearing the text afterwards
		// leaves an icon-only tool bar button, and the box tool bar buttons below do the same.
		detailImportFromDcButton.setAction(detailImportFromDcAction);
		detailImportFromDcButton.setText("");
		detailToolBar.add(detailImportFromDcButton);
		detailToolBar.addSeparator();
		assisInfoCheckBox = new JCheckBox();
		// The three check boxes toggle the assistance info panel, the product input panel and the
		// spread view of the detail table. prepared may click the last two by default.
		assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
		assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		detailToolBar.add(assisInfoCheckBox);
		assisInputCheckBox = new JCheckBox();
		assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
		assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assisInputCheckBox);
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		// The spread toggle reacts to actions. prepared calls doClick when DEFAULT_SPREADED is
		// set, which runs this listener as a user click would.
		spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		detailToolBar.add(spreadCheckBox);
		detailSummaryFillerPanel = new JPanel();
		detailSummaryFillerPanel.setLayout(new BorderLayout());
		detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
				new GridBagConstraints(12, 1, 1, 3, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Form footer: status and operator/checker
		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, BorderLayout.WEST);
		progressDescLabel = new JdbLabel();
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		statusPanel.add(progressDescLabel);
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
		statusPanel.add(suspendedLabel);
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
		statusPanel.add(cancelledLabel);
		oprChkrPanel = new JPanel();
		GridBagLayout oprChkrLayout = new GridBagLayout();
		oprChkrLayout.rowHeights = new int[] {5, 0, 5};
		oprChkrLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		oprChkrPanel.setLayout(oprChkrLayout);
		formFooterPanel.add(oprChkrPanel, BorderLayout.EAST);
		oprLabel = new JLabel();
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprChkrPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		oprChkrPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		oprChkrPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel = new JLabel();
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		oprChkrPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		oprChkrPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		oprChkrPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Detail footer: assistance panels
		detailFooterNorthPanel = new JPanel();
		detailFooterNorthPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);
		pssInfoPanel = new PssInfoPanel();
		// Both assistance panels start hidden. Their check boxes show them, and refreshUnitScope
		// then fills their unit scope and current warehouse.
		pssInfoPanel.setVisible(false);
		detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
		productInputPanel = new ProductInputPanel();
		productInputPanel.setVisible(false);
		detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);

		// Box info tab
		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		// showRowStatus enables this tab only for contracts with BXI_ENABLED set, and moves the
		// selection away from it otherwise.
		detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("BXI")));
		bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
		bxiNewButton = new JButton();
		bxiNewButton.setAction(bxiNewAction);
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(bxiDeleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);
		bxiClearButton = new JButton();
		bxiClearButton.setAction(bxiClearAction);
		bxiClearButton.setText("");
		bxiToolBar.add(bxiClearButton);
		bxiBatchButton = new JButton();
		bxiBatchButton.setAction(bxiBatchAction);
		bxiBatchButton.setText("");
		bxiToolBar.add(bxiBatchButton);
		bxiToolBar.addSeparator();
		bxiAssisInputCheck = new JCheckBox();
		bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
		bxiToolBar.add(bxiAssisInputCheck);
		bxiTableScrollPane = new TableScrollPane();
		bxiPanel.add(bxiTableScrollPane);
		// productDataSet names the same TdDataSet. It wraps detailDataSet only while the spread
		// box is ticked and is detached again when unticked.
		productDataSet = detailTdDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// Unlike the detail table, the box table always shows the spread view. bxiDataSet names
		// the same TdDataSet, and its listeners handle SAT, bulk spec and quantity edits.
		bxiDataSet = bxiTdDataSet = new TdDataSet();
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiTdDataSet.setDataSet(bxiStorageDataSet);
		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 28, bxiTable.getRowHeight() * 13));
		bxiTable.setDataSet(bxiTdDataSet);
		bxiSouthPanel = new JPanel();
		bxiSouthPanel.setLayout(new BorderLayout());
		bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
		bxiInputHolderPanel = new JPanel();
		bxiInputHolderPanel.setLayout(new BorderLayout());
		bxiSouthPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);
		bxiInputPanel = new ProductBxiInputPanel();
		bxiInputHolderPanel.add(bxiInputPanel, BorderLayout.SOUTH);
		bxiInputPanel.setVisible(false);
		bxiTtlPanel = new JPanel();
		GridBagLayout bxiTtlLayout = new GridBagLayout();
		bxiTtlLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		bxiTtlLayout.rowHeights = new int[] {5, 0, 5};
		bxiTtlPanel.setLayout(bxiTtlLayout);
		bxiSouthPanel.add(bxiTtlPanel, BorderLayout.WEST);
		bxiTtlBoxLabel = new JLabel();
		bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_BOX"));
		bxiTtlPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlBoxValueLabel = new JdbLabel();
		bxiTtlBoxValueLabel.setDataSet(bxiTdDataSet);
		// Placeholder text until prepared binds the three labels to the box aggregate columns.
		bxiTtlBoxValueLabel.setText("0");
		bxiTtlPanel.add(bxiTtlBoxValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyLabel = new JLabel();
		bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_QTY"));
		bxiTtlPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyValueLabel = new JdbLabel();
		bxiTtlQtyValueLabel.setDataSet(bxiTdDataSet);
		bxiTtlPanel.add(bxiTtlQtyValueLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlQtyValueLabel.setText("0");
		bxiTtlValLabel = new JLabel();
		bxiTtlValLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_VAL"));
		bxiTtlPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlValValueLabel = new JdbLabel();
		bxiTtlValValueLabel.setDataSet(bxiTdDataSet);
		bxiTtlPanel.add(bxiTtlValValueLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlValValueLabel.setText("0");
		bxiLineCountPanel = new JPanel();
		GridBagLayout bxiLineCountLayout = new GridBagLayout();
		bxiLineCountLayout.columnWidths = new int[] {0, 0, 5};
		bxiLineCountPanel.setLayout(bxiLineCountLayout);
		bxiSouthPanel.add(bxiLineCountPanel, BorderLayout.EAST);
		bxiLineCountLabel = new JLabel();
		bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// label16 names the same label. linkDetailDataSets registers it as the row count label for
		// the box set.
		label16 = bxiLineCountValueLabel = new JLabel();
		bxiLineCountValueLabel.setText("0");
		bxiLineCountPanel.add(bxiLineCountValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Basic info tab
		basicInfoPanel = new JPanel();
		GridBagLayout basicInfoLayout = new GridBagLayout();
		basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0};
		basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(basicInfoLayout);
		// Read-only totals of the contract, including delivered and received quantities, values,
		// taxes, market values and box counts, all bound to master columns.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyField = new JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_VAL"));
		basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlValField = new JdbTextField();
		ttlValField.setEditable(false);
		ttlValField.setDataSet(masterDataSet);
		ttlValField.setColumnName("TTL_VAL");
		basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlTaxLabel = new JLabel();
		ttlTaxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_TAX"));
		basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlTaxField = new JdbTextField();
		ttlTaxField.setEditable(false);
		ttlTaxField.setDataSet(masterDataSet);
		ttlTaxField.setColumnName("TTL_TAX");
		basicInfoPanel.add(ttlTaxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlMkvLabel = new JLabel();
		ttlMkvLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_MKV"));
		basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlMkvField = new JdbTextField();
		ttlMkvField.setEditable(false);
		ttlMkvField.setDataSet(masterDataSet);
		ttlMkvField.setColumnName("TTL_MKV");
		basicInfoPanel.add(ttlMkvField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxLabel = new JLabel();
		ttlBoxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_BOX"));
		basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlBoxField = new JdbTextField();
		ttlBoxField.setEditable(false);
		ttlBoxField.setDataSet(masterDataSet);
		ttlBoxField.setColumnName("TTL_BOX");
		basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivQtyLabel = new JLabel();
		basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_DELIV_QTY"));
		ttlDelivQtyField = new JdbTextField();
		ttlDelivQtyField.setEditable(false);
		ttlDelivQtyField.setDataSet(masterDataSet);
		ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
		basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivValLabel = new JLabel();
		basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivValLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_DELIV_VAL"));
		ttlDelivValField = new JdbTextField();
		ttlDelivValField.setEditable(false);
		ttlDelivValField.setDataSet(masterDataSet);
		ttlDelivValField.setColumnName("TTL_DELIV_VAL");
		basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivTaxLabel = new JLabel();
		basicInfoPanel.add(ttlDelivTaxLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_DELIV_TAX"));
		ttlDelivTaxField = new JdbTextField();
		ttlDelivTaxField.setEditable(false);
		ttlDelivTaxField.setDataSet(masterDataSet);
		ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
		basicInfoPanel.add(ttlDelivTaxField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivMkvLabel = new JLabel();
		basicInfoPanel.add(ttlDelivMkvLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_DELIV_MKV"));
		ttlDelivMkvField = new JdbTextField();
		ttlDelivMkvField.setEditable(false);
		ttlDelivMkvField.setDataSet(masterDataSet);
		ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
		basicInfoPanel.add(ttlDelivMkvField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivBoxLabel = new JLabel();
		ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_DELIV_BOX"));
		basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivBoxField = new JdbTextField();
		ttlDelivBoxField.setEditable(false);
		ttlDelivBoxField.setDataSet(masterDataSet);
		ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
		basicInfoPanel.add(ttlDelivBoxField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvQtyLabel = new JLabel();
		basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_RCV_QTY"));
		ttlRcvQtyField = new JdbTextField();
		ttlRcvQtyField.setEditable(false);
		ttlRcvQtyField.setDataSet(masterDataSet);
		ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
		basicInfoPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvValLabel = new JLabel();
		basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvValLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_RCV_VAL"));
		ttlRcvValField = new JdbTextField();
		ttlRcvValField.setEditable(false);
		ttlRcvValField.setDataSet(masterDataSet);
		ttlRcvValField.setColumnName("TTL_RCV_VAL");
		basicInfoPanel.add(ttlRcvValField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvTaxLabel = new JLabel();
		basicInfoPanel.add(ttlRcvTaxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_RCV_TAX"));
		ttlRcvTaxField = new JdbTextField();
		ttlRcvTaxField.setColumns(10);
		ttlRcvTaxField.setEditable(false);
		ttlRcvTaxField.setDataSet(masterDataSet);
		ttlRcvTaxField.setColumnName("TTL_RCV_TAX");
		basicInfoPanel.add(ttlRcvTaxField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvMkvLabel = new JLabel();
		basicInfoPanel.add(ttlRcvMkvLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_RCV_MKV"));
		ttlRcvMkvField = new JdbTextField();
		ttlRcvMkvField.setEditable(false);
		ttlRcvMkvField.setDataSet(masterDataSet);
		ttlRcvMkvField.setColumnName("TTL_RCV_MKV");
		basicInfoPanel.add(ttlRcvMkvField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvBoxLabel = new JLabel();
		ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("IRC.TTL_RCV_BOX"));
		basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvBoxField = new JdbTextField();
		ttlRcvBoxField.setEditable(false);
		ttlRcvBoxField.setDataSet(masterDataSet);
		ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
		basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("IRC.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setColumns(10);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("IRC.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(10);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setEditable(false);
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		basicFillerPanel = new JPanel();
		basicFillerPanel.setLayout(new BorderLayout());
		// The filler takes the remaining vertical space so the rows above stay at the top; the
		// control and other tabs use the same arrangement.
		basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 14, 8, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Control info tab
		controlInfoPanel = new JPanel();
		GridBagLayout controlInfoLayout = new GridBagLayout();
		controlInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5};
		controlInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		controlInfoPanel.setLayout(controlInfoLayout);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
		bxiEnabledLabel = new JLabel();
		bxiEnabledLabel.setForeground(SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IRC.BXI_ENABLED"));
		controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// bxiEnabledBox names the same combo box. showRowStatus enables it only on an updatable
		// row whose type allows changing the flag (BXI_ENABLED_ALT).
		bxiEnabledBox = bxiEnabledComboBox = new JdbComboBox();
		bxiEnabledComboBox.setPrototypeDisplayValue("");
		bxiEnabledComboBox.setDataSet(masterDataSet);
		bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
		controlInfoPanel.add(bxiEnabledComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		splEnabledLabel = new JLabel();
		splEnabledLabel.setForeground(SystemColor.activeCaption);
		splEnabledLabel.setText(DataModel.getDefault().getLabel("IRC.SPL_ENABLED"));
		controlInfoPanel.add(splEnabledLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// splEnabledBox names the same combo box and is enabled the same way, by the type's
		// SPL_ENABLED_ALT flag.
		splEnabledBox = splEnabledComboBox = new JdbComboBox();
		splEnabledComboBox.setPrototypeDisplayValue("");
		splEnabledComboBox.setDataSet(masterDataSet);
		splEnabledComboBox.setColumnName("SPL_ENABLED_DESC");
		controlInfoPanel.add(splEnabledComboBox, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		exblRateLabel = new JLabel();
		exblRateLabel.setText(DataModel.getDefault().getLabel("IRC.EXBL_RATE"));
		controlInfoPanel.add(exblRateLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		exblRateField = new JdbTextField();
		exblRateField.setDataSet(masterDataSet);
		exblRateField.setColumnName("EXBL_RATE");
		controlInfoPanel.add(exblRateField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		multiImplLabel = new JLabel();
		multiImplLabel.setForeground(SystemColor.activeCaption);
		multiImplLabel.setText(DataModel.getDefault().getLabel("IRC.MULTI_IMPL"));
		controlInfoPanel.add(multiImplLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		multiImplComboBox = new JdbComboBox();
		multiImplComboBox.setPrototypeDisplayValue("");
		multiImplComboBox.setDataSet(masterDataSet);
		multiImplComboBox.setColumnName("MULTI_IMPL_DESC");
		controlInfoPanel.add(multiImplComboBox, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdLabel = new JLabel();
		drDiffJgdLabel.setForeground(SystemColor.activeCaption);
		drDiffJgdLabel.setText(DataModel.getDefault().getLabel("IRC.DR_DIFF_JGD"));
		controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdComboBox = new JdbComboBox();
		drDiffJgdComboBox.setPrototypeDisplayValue("");
		drDiffJgdComboBox.setDataSet(masterDataSet);
		drDiffJgdComboBox.setColumnName("DR_DIFF_JGD_DESC");
		controlInfoPanel.add(drDiffJgdComboBox, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		controlFillerPanel = new JPanel();
		controlFillerPanel.setLayout(new BorderLayout());
		controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 4, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Other info tab
		otherInfoPanel = new JPanel();
		GridBagLayout otherInfoLayout = new GridBagLayout();
		otherInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		otherInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		otherInfoPanel.setLayout(otherInfoLayout);
		detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);
		prodCatIdLabel = new JLabel();
		prodCatIdLabel.setText(DataModel.getDefault().getLabel("IRC.PROD_CAT_ID"));
		otherInfoPanel.add(prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		prodCatIdPanel = new JPanel();
		prodCatIdPanel.setLayout(new BorderLayout());
		otherInfoPanel.add(prodCatIdPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// numField and newButton (below) name this field and its button. showRowStatus makes them
		// usable only on updatable rows of a type that does not fix a product category.
		numField = prodCatIdField = new JdbTextField();
		prodCatIdField.setDataSet(masterDataSet);
		prodCatIdField.setColumnName("PROD_CAT_ID");
		prodCatIdPanel.add(prodCatIdField);
		newButton = prodCatButton = new JdbButton();
		prodCatButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		prodCatButton.setDataSet(masterDataSet);
		prodCatButton.setColumnName("PROD_CAT_ID");
		prodCatButton.setMargin(new Insets(0, 0, 0, 0));
		prodCatIdPanel.add(prodCatButton, BorderLayout.EAST);
		prodCatNameLabel = new JLabel();
		prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
		otherInfoPanel.add(prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		prodCatNameField = new JdbTextField();
		prodCatNameField.setEditable(false);
		prodCatNameField.setDataSet(masterDataSet);
		prodCatNameField.setColumnName("PROD_CAT_NAME");
		otherInfoPanel.add(prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rtnTypeLabel = new JLabel();
		rtnTypeLabel.setText(DataModel.getDefault().getLabel("RTC.RTN_TYPE"));
		otherInfoPanel.add(rtnTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rtnTypeComboBox = new JdbComboBox();
		rtnTypeComboBox.setPrototypeDisplayValue("");
		rtnTypeComboBox.setDataSet(masterDataSet);
		rtnTypeComboBox.setColumnName("RTN_TYPE_DESC");
		otherInfoPanel.add(rtnTypeComboBox, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		srcDocTypeLabel = new JLabel();
		srcDocTypeLabel.setText(DataModel.getDefault().getLabel("IRC.SRC_DOC_TYPE"));
		otherInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		srcDocTypeComboBox = new JdbComboBox();
		srcDocTypeComboBox.setPrototypeDisplayValue("");
		srcDocTypeComboBox.setDataSet(masterDataSet);
		srcDocTypeComboBox.setColumnName("SRC_DOC_TYPE_DESC");
		otherInfoPanel.add(srcDocTypeComboBox, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// hyperlinkLabel names the same label. The constructor turns it into a hyperlink-style
		// label, and showRowStatus colors it by the type's IBC_REQD flag.
		srcDocNumLabel = hyperlinkLabel = new JLabel();
		srcDocNumLabel.setText(DataModel.getDefault().getLabel("IRC.SRC_DOC_NUM"));
		otherInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		srcDocNumPanel = new JPanel();
		srcDocNumPanel.setLayout(new BorderLayout());
		srcDocNumField = new JdbTextField();
		srcDocNumField.setColumns(8);
		srcDocNumField.setDataSet(masterDataSet);
		srcDocNumField.setColumnName("SRC_DOC_NUM");
		// Double-clicking a filled source number opens that document by its type and key.
		srcDocNumField.addMouseListener(new SrcDocNumMouseListener());
		srcDocNumPanel.add(srcDocNumField);
		srcDocNumButton = new JdbButton();
		srcDocNumButton.setDataSet(masterDataSet);
		srcDocNumButton.setColumnName("SRC_DOC_NUM");
		srcDocNumButton.setMargin(new Insets(0, 0, 0, 0));
		srcDocNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		srcDocNumPanel.add(srcDocNumButton, BorderLayout.EAST);
		otherInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ibcReqdLabel = new JLabel();
		ibcReqdLabel.setText(DataModel.getDefault().getLabel("IRC.IBC_REQD"));
		otherInfoPanel.add(ibcReqdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ibcReqdField = new JdbTextField();
		ibcReqdField.setEditable(false);
		ibcReqdField.setDataSet(masterDataSet);
		// Shows the description only. IBC_REQD itself is written from the contract type when
		// IRC_TYPE changes, and validateMaster requires it.
		ibcReqdField.setColumnName("IBC_REQD_DESC");
		otherInfoPanel.add(ibcReqdField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ibcNumLabel = new JLabel();
		ibcNumLabel.setText(DataModel.getDefault().getLabel("IRC.IBC_NUM"));
		otherInfoPanel.add(ibcNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ibcNumPanel = new JPanel();
		ibcNumPanel.setLayout(new BorderLayout());
		otherInfoPanel.add(ibcNumPanel, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ibcNumField = new JdbTextField();
		ibcNumField.setDataSet(masterDataSet);
		ibcNumField.setColumnName("IBC_NUM");
		ibcNumPanel.add(ibcNumField);
		// Double-clicking a filled contract number opens the internal contract for the login
		// owner's unit.
		ibcNumField.addMouseListener(new IbcNumMouseListener());
		ibcNumButton = new JdbButton();
		ibcNumButton.setDataSet(masterDataSet);
		ibcNumButton.setColumnName("IBC_NUM");
		ibcNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		ibcNumButton.setMargin(new Insets(0, 0, 0, 0));
		ibcNumPanel.add(ibcNumButton, BorderLayout.EAST);
		delivFsclUnitCodeLabel = new JLabel();
		delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
		otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		delivFsclUnitCodeField = new JdbTextField();
		delivFsclUnitCodeField.setEditable(false);
		delivFsclUnitCodeField.setDataSet(masterDataSet);
		delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
		otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivFsclUnitNameLabel = new JLabel();
		delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
		otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		delivFsclUnitNameField = new JdbTextField();
		delivFsclUnitNameField.setEditable(false);
		delivFsclUnitNameField.setDataSet(masterDataSet);
		delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");
		otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvFsclUnitCodeLabel = new JLabel();
		rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
		otherInfoPanel.add(rcvFsclUnitCodeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rcvFsclUnitCodeField = new JdbTextField();
		rcvFsclUnitCodeField.setEditable(false);
		rcvFsclUnitCodeField.setDataSet(masterDataSet);
		rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
		otherInfoPanel.add(rcvFsclUnitCodeField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rcvFsclUnitNameLabel = new JLabel();
		rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
		otherInfoPanel.add(rcvFsclUnitNameLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rcvFsclUnitNameField = new JdbTextField();
		rcvFsclUnitNameField.setEditable(false);
		rcvFsclUnitNameField.setDataSet(masterDataSet);
		rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
		otherInfoPanel.add(rcvFsclUnitNameField, new GridBagConstraints(5, 9, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		otherFillerPanel = new JPanel();
		otherFillerPanel.setLayout(new BorderLayout());
		otherInfoPanel.add(otherFillerPanel, new GridBagConstraints(1, 10, 8, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Remarks tab
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("IRC.REMARKS"), null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane, BorderLayout.CENTER);
		remarksTextArea = new JdbTextArea();
		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksTextArea);

		// List footer totals
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerTtlQtySumLabel = new JdbLabel();
		footerTtlQtySumLabel.setText("0");
		// Bound to the TTL_QTY_SUM aggregate, so it shows the total over every loaded contract,
		// not just the current one.
		footerTtlQtySumLabel.setDataSet(masterDataSet);
		footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerTtlValLabel = new JLabel();
		footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerTtlValSumLabel = new JdbLabel();
		footerTtlValSumLabel.setText("0");
		footerTtlValSumLabel.setDataSet(masterDataSet);
		footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Extra operation menu
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		// Each menu item runs its action through runAction. showRowStatus decides which items are
		// enabled from progress, suspension, cancellation, open tasks and warehouse privileges.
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
		closeMenuItem = new JMenuItem();
		closeMenuItem.setAction(closeAction);
		closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
		extOpMenu.add(closeMenuItem);
		reuseMenuItem = new JMenuItem();
		reuseMenuItem.setAction(reuseAction);
		reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
		extOpMenu.add(reuseMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		// No text is set here. The item takes the formatted FINISH_ACTION caption from the
		// action's constructor, and the restart and import items below do the same.
		completeReceiveMenuItem = new JMenuItem();
		completeReceiveMenuItem.setAction(completeReceiveAction);
		extOpMenu.add(completeReceiveMenuItem);
		restartReceiveMenuItem = new JMenuItem();
		restartReceiveMenuItem.setAction(restartReceiveAction);
		extOpMenu.add(restartReceiveMenuItem);
		extOpMenu.addSeparator();
		importSrcDocMenuItem = new JMenuItem();
		importSrcDocMenuItem.setAction(importSrcDocAction);
		extOpMenu.add(importSrcDocMenuItem);
	}

	private StorageDataSet srcDocDataSet;

	private boolean refreshing = false;

	private String writeMsg;

	private StorageDataSet colorDataSet;

	private StorageDataSet sizeDataSet;

	/**
	 * Reentrancy guard for adjustPrice, which writes price columns whose own listeners would call
	 * adjustPrice again.
	 */
	private String changingColumn = null;

	private String pendingColumn = null;

	/**
	 * 条件树
	 */
	private ConditionTree conditionTree = new ConditionTree();

	// true while the IRC type's settings are written to the master row
	private boolean ircTypeChanging = false;

	/**
	 * When true, showRowStatus returns at once without touching any component or action.
	 */
	private boolean rowStatusLocked = false;

	private String dataType = "";

	private boolean priceEditable = false;

	private String unitType;

	private BigDecimal[] totals = new BigDecimal[4];

	private String prodCodeFormat = null;

	private String colorCodeFormat = null;

	private String sizeCodeFormat = null;

	private Pattern prodCodePattern = null;

	private boolean barcodeInput = false;

	private boolean uniqueCodeInput = false;

	private BigDecimal defaultQty;

	/**
	 * Value of IRC_STOCK_LIMIT_WHEN_PRODUCT_SELECTING. prepareStockLookup turns it into the stock
	 * lookup type and parameters for pickers.
	 */
	private String stockCondition = "";

	/** The unit types offered when selecting the delivering warehouse. */
	private String deliverableWarehouseTypes;

	private String ownerCode;

	/**
	 * Source sales contract most recently picked or fetched. The source number validator reuses it
	 * when its SLC_NUM matches the entered number instead of fetching again.
	 */
	private Record srcDocRecord = null;

	private boolean productInputLockedAtWrongFormula;

	private boolean bxiInputLockedAtWrongFormula;

	private String receivableWarehouseTypes;

	private boolean productInputLocked;

	private boolean bxiInputLocked;

	private boolean bxiUnitFixedBinding = false;

	private boolean bindWhenFree = false;

	/**
	 * When false, validateDetail demands a SAT_NUM on every box line.
	 */
	private boolean freeBxiAllowed = true;

	private boolean bxiUnitVisible = false;

	/**
	 * When false, the box QTY column is read-only, and with display mode N the box input panel
	 * hides box details.
	 */
	private boolean bxiQtyVisible = true;

	private boolean freeBxiEnabled = true;

	/**
	 * From BULK_PRODUCT_BXI_ENABLED. When true, prepared shows the bulk spec columns and tells the
	 * box input panel.
	 */
	private boolean bulkBxiEnabled = true;

	/**
	 * From PRODUCT_BXI_DISPLAY_MODE. Modes N and B show SAT_NAME, and N also hides box quantities
	 * unless bxiQtyVisible is set. prepareData replaces a missing value with an empty string, so
	 * it is never null afterwards.
	 */
	private String bxiDisplayMode = "";

	/**
	 * From DOC_TAX_DIRECTLY_EDITABLE. The detail table's editable checker lets TAX be typed only
	 * while this is true.
	 */
	private boolean taxDirectlyEditable = false;

	/**
	 * From DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE. Together with a fixed-price type it
	 * locks TAX_RATE in both tables and TAX in the detail table.
	 */
	private boolean taxRateControlledByUnitPrice = false;

	/**
	 * Formula from DocProductClassColumnsExtender for IRC. It decides which extra product class
	 * columns are added to both line sets, filled from product or class records, and cleared when
	 * a code is emptied.
	 */
	private String classColumnsFormula;

	/**
	 * Stock limit filters for IRC, handed to the product and box input panels in prepared.
	 */
	private String productStockLimitFilter;

	private String bxiStockLimitFilter;

	/**
	 * Semicolon list from IRC_ATTRIBUTES. Only IRC_ATTR_1 and IRC_ATTR_2 get code lists,
	 * description columns and combo boxes; any other entry adds just a hidden master column.
	 */
	private String ircAttributes = "";

	private JLabel exblRateLabel;

	private StorageDataSet balanceAdjustModeDataSet;

	private JLabel rtnTypeLabel;

	/**
	 * Loads the code tables fetched by prepareData into the sets built by buildComponents,
	 * configures both spread views and applies visibility, default and privilege settings. Slots
	 * are read in the order prepareData fills them.
	 */
	protected void prepared(Object info) {
		Object[] a = (Object[])info;

		// lookupDataSet is sysCodeDataSet, so these BOOLEAN codes back every yes/no description
		// column of the master set.
		DataSetHelper.loadFromRecordSet(this.lookupDataSet, (RecordSet)a[0]);

		// warehouseDataSet is progressDataSet, so the IRC_PROG codes back PROGRESS_DESC, which the
		// footer status label shows.
		DataSetHelper.loadFromRecordSet(this.warehouseDataSet, (RecordSet)a[1]);

		// custSuppDataSet is delivMthdDataSet, so the DELIV_MTHD codes back DELIV_MTHD_DESC.
		DataSetHelper.loadFromRecordSet(this.custSuppDataSet, (RecordSet)a[2]);

		DataSetHelper.loadFromRecordSet(this.typeDataSet, (RecordSet)a[3]);

		// storageDataSet is colorDataSet, and ircDataSet on the next line is specDataSet. Both
		// feed the color and spec pick lists of the two line sets.
		DataSetHelper.loadFromRecordSet(this.storageDataSet, (RecordSet)a[4]);

		DataSetHelper.loadFromRecordSet(this.ircDataSet, (RecordSet)a[5]);

		// Keep only the empty entry and "SLC":
		DataSetHelper.loadFromRecordSet(this.ircTypeDataSet, (RecordSet)a[12]);
		// ircTypeDataSet is srcDocTypeDataSet, so this prunes the source document type list. The
		// blank row added here lets the source type be left empty.
		this.ircTypeDataSet.insertRow(false);
		this.ircTypeDataSet.setString("CODE", "");    
		this.ircTypeDataSet.post();

		// Walks the rows and prunes. With codes A, SLC, B and the blank row, A is deleted and i
		// steps back so that the row sliding into its place is checked too; B goes the same way,
		// leaving SLC and the blank entry.
		for (int i=0;i<this.ircTypeDataSet.rowCount();i++){
			this.ircTypeDataSet.goToRow(i);
			String ircTypeKey = this.ircTypeDataSet.getString("CODE");
			if (ircTypeKey.trim().length()>0 && !"SLC".equals(ircTypeKey)){
				this.ircTypeDataSet.deleteRow();
				this.ircTypeDataSet.post();
				i--;
			}
		}

		//Load IRC_ATTR_1,IRC_ATTR_2
		if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
			String[] attrs = this.ircAttributes.split(";");
			for (String attr : attrs) {
				if (attr.equals("IRC_ATTR_1")) {
					DataSetHelper.loadFromRecordSet(this.ircAttr1DataSet,
																					(RecordSet) a[14]); //IRC_ATTR_1

				}
				else if (attr.equals("IRC_ATTR_2")) {
					DataSetHelper.loadFromRecordSet(this.ircAttr2DataSet,
																					(RecordSet) a[15]); //IRC_ATTR_2

				}
			}
		}

		// Initialize product class columns:
		StringBuffer expColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;TAX_RATE;MK_UNIT_PRICE;DISC_RATE;FNL_PRICE");
		// expColumns is handed to the extender and is used afterwards as the PROD_CLS_CODE key
		// group of the spread view, so its columns are carried with the product class.
		DocProductClassColumnsExtender.extend(this.classColumnsFormula, this.detailDataSet, expColumns, null);

		// Tell product table about specifications:
		this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Tell bxi table about specifications:
		this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Key groups of the spread detail view. Rows are keyed by class, color and edition, each
		// with its companion columns after "=". SPEC_NUM is the key that setExpandedKeyName turns
		// into one column per specification value from slot 6.
		this.productDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + expColumns.toString()
				, "COLOR_CODE:#*=COLOR_ID;COLOR_NAME"
				, "EDITION:#*=EDITION_DESC"
				, "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
				, "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
		});
		this.productDataSet.setValueColumns(new String[] {
				"QTY=#S", "VAL=S", "TAX=S", "MKV=S",
				"DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S", "DELIV_MKV=S",
				"RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S", "RCV_MKV=S",
		});
		this.productDataSet.setEnabledValueColumns(new String[] {
				"QTY", "VAL", "TAX", "MKV",
				"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV",
				"RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV",
		});
		// Slots 6 to 8 hold the specification values, captions and default spec number. The box
		// view below uses the same three.
		this.productDataSet.setExpandedKeyValues((ArrayList)a[6]);
		this.productDataSet.setExpandedKeyCaptions((HashMap)a[7]);
		this.productDataSet.setExpandedKeyName("SPEC_NUM");
		this.productDataSet.setDefaultExpandedKeyValue((Variant)a[8]);

		this.bxiDetailDataSet.getColumn("QTY").setReadOnly(this.bxiQtyVisible? false:true); //内部业务零件库详细面板读写属性与零件库输入界面一致

		// Initialize bxi detail product class columns:
		StringBuffer bxiExpColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;TAX_RATE;MK_UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(this.classColumnsFormula, this.bxiDetailDataSet, bxiExpColumns, null);

		// Bulk boxes are described by a single specification (BLK_SPEC_NUM) instead of a pattern
		// of quantities per spec, so their columns are shown only when that option is on.
		if (this.bulkBxiEnabled) {
			this.bxiDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
			this.bxiDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			this.bxiInputPanel.setBulkBxiEnabled(true);
		}

		// Display mode N or B, in either case, shows the SAT name column.
		boolean satNameVisible = (this.bxiDisplayMode.equalsIgnoreCase("N")
														 || this.bxiDisplayMode.equalsIgnoreCase("B"))? true:false;
		if (satNameVisible) {
			this.bxiDetailDataSet.getColumn("SAT_NAME").setVisible(1);
		}

		// Quantities stay visible when bxiQtyVisible is true. Otherwise only mode N hides them, so
		// mode B or an empty mode still shows them.
		boolean qtyVisible = this.bxiQtyVisible? true: !this.bxiDisplayMode.equalsIgnoreCase("N");
		this.bxiInputPanel.setBxiDetailVisible(qtyVisible);

		// Box lines are keyed like detail lines plus EGN_STR, the eigen string of per-spec
		// quantities. SAT and bulk spec columns travel with it, while box counts, line numbers and
		// aggregates are carried per line.
		this.bxiDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + bxiExpColumns.toString()
				,"COLOR_CODE:#*=COLOR_ID;COLOR_NAME"
				,"EDITION:#*=EDITION_DESC"

				,"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME"

				,"SPEC_NUM::SPEC_GRP_ID=SPEC_ID"
				,"*=BOX;BOX_QTY;BOX_VAL"
				+ ";DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL"
				+ ";RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL"
				+ ";REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
		});

		this.bxiDataSet.setValueColumns(new String[] {
				"QTY=" + (qtyVisible? "#":"") + "S", //S为求和
		});
		this.bxiDataSet.setEnabledValueColumns(new String[] {
				"QTY"
		});
		this.bxiDataSet.setExpandedKeyValues((ArrayList)a[6]);
		this.bxiDataSet.setExpandedKeyCaptions((HashMap)a[7]);
		this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
		this.bxiDataSet.setDefaultExpandedKeyValue((Variant)a[8]);

		try {
			// Any calc-fields listener already on bxiDataSet is kept and called first inside the
			// new one. Its results, such as QTY$SUM, are therefore in calcRow before the box
			// figures are computed from them.
			final com.borland.dx.dataset.CalcFieldsListener oldListener = this.bxiDataSet.getCalcFieldsListener();
			if (oldListener != null) {
				this.bxiDataSet.removeCalcFieldsListener(oldListener);
			}

			this.bxiDataSet.addCalcFieldsListener(new com.borland.dx.dataset.CalcFieldsListener() {
				public void calcFields(ReadRow row, DataRow calcRow, boolean ok) {
					if (oldListener != null) {
						oldListener.calcFields(row, calcRow, ok);
					}

					// Per box line, BOX_QTY = BOX × QTY$SUM and BOX_VAL = FNL_PRICE × BOX_QTY. For
					// example, 3 boxes of 12 pieces at 5.00 give 36 and 180. A null box count
					// nulls both, and the delivered and received pairs follow the same rule.
					if (row.isNull("BOX")) {
						calcRow.setAssignedNull("BOX_QTY");
						calcRow.setAssignedNull("BOX_VAL");
					}
					else {
						calcRow.setBigDecimal("BOX_QTY", row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
					}

					if (row.isNull("DELIV_BOX")) {
						calcRow.setAssignedNull("DELIV_BOX_QTY");
						calcRow.setAssignedNull("DELIV_BOX_VAL");
					}
					else {
						calcRow.setBigDecimal("DELIV_BOX_QTY", row.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("DELIV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
					}

					if (row.isNull("RCV_BOX")) {
						calcRow.setAssignedNull("RCV_BOX_QTY");
						calcRow.setAssignedNull("RCV_BOX_VAL");
					}
					else {
						calcRow.setBigDecimal("RCV_BOX_QTY", row.getBigDecimal("RCV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("RCV_BOX_VAL", row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("RCV_BOX_QTY")));
					}

				}
			});
		}
		catch (final Exception e) {}

		// Binds the box tab totals now that the aggregates exist in the spread view.
		this.bxiTtlBoxValueLabel.setColumnName("BOX_SUM");
		this.bxiTtlQtyValueLabel.setColumnName("BOX_QTY_SUM");
		this.bxiTtlValValueLabel.setColumnName("BOX_VAL_SUM");
		this.bxiDetailDataSet.getColumn("QTY").setReadOnly(false);

		// Add IRC_ATTR_1,IRC_ATTR_2 columns to the master data set
		if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
			String[] attrs = this.ircAttributes.split(";");
			for (String attr : attrs) {
				//添加隐藏字段
				Column column = new Column();
				column.setModel("IRC." + attr);
				column.setVisible(0);
				this.masterDataSet.addColumn(column);

				//添加字典显示字段
				column = new Column();
				column.setModel("SYS_CODE_DESC." + attr + "_DESC");
				if (attr.equals("IRC_ATTR_1") || attr.equals("IRC_ATTR_2")) {
					column.setPickList(new PickListDescriptor(attr.equals("IRC_ATTR_1")?this.ircAttr1DataSet:this.ircAttr2DataSet,
																										new String[] {"CODE"},
																										new String[]{"DESCRIPTION"},
																										new String[]{attr},
																										"DESCRIPTION", true));
				} else {
					continue;
				}
				this.masterDataSet.addColumn(column);
			}
		}

		if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
			String[] attrs = this.ircAttributes.split(";");
			for (String attr : attrs) {
				if (attr.equals("IRC_ATTR_1")) {
					this.ircAttr1ComboBox.setVisible(true);
					this.ircAttr1Label.setVisible(true);
					this.ircAttr1ComboBox.setDataSet(this.masterDataSet);
					this.ircAttr1ComboBox.setColumnName("IRC_ATTR_1_DESC");
				}
				else if (attr.equals("IRC_ATTR_2")) {
					this.ircAttr2ComboBox.setVisible(true);
					this.ircAttr2Label.setVisible(true);
					this.ircAttr2ComboBox.setDataSet(this.masterDataSet);
					this.ircAttr2ComboBox.setColumnName("IRC_ATTR_2_DESC");
				}
			}

			// The maps of data-aware components are rebuilt after the attribute combo boxes
			// received their data set and column, so the base frame also finds those combo boxes.
			HashMap dataSet2componentsMap = new HashMap();
			dataSet2componentsMap.put(this.masterDataSet, this.masterComponents);

			for (StorageDataSet dataSet: (ArrayList<StorageDataSet>)(ArrayList)this.detailDataSets) {
				HashMap componentsMap = (HashMap)this.detailComponents.get(dataSet);

				if (componentsMap == null) {
					componentsMap = new HashMap();
					this.detailComponents.put(dataSet, componentsMap);
				}

				dataSet2componentsMap.put(dataSet, componentsMap);
			}

			// List data aware components:
			DataSetHelper.listDataAwareComponents(getContentPane(), dataSet2componentsMap);
		}

		GridBagLayout f = (GridBagLayout)this.masterPanel.getLayout();
		GridBagConstraints c;
		// Where a custom attribute combo box is hidden, the field before it takes its place
		if (!this.ircAttr1ComboBox.isVisible()) {
			c = f.getConstraints(this.delivWarehNameField);
			// Starting at column 5, a width of 4 reaches column 8, the cell of the hidden
			// attribute combo box, so the name field fills the gap.
			c.gridwidth = 4;
			f.setConstraints(this.delivWarehNameField, c);
		}
		if (!this.ircAttr2ComboBox.isVisible()) {
			c = f.getConstraints(this.rcvWarehNameField);
			c.gridwidth = 4;
			f.setConstraints(this.rcvWarehNameField, c);
		}

		// imrnTypeDataSet is editionDataSet, balanceAdjustModeDataSet is drDiffJgdDataSet,
		// exblTermCaptionDataSet is rtnTypeDataSet and reportTypeDataSet is satDataSet. These
		// loads therefore feed the EDITION, DR_DIFF_JGD, RTN_TYPE and SAT_NAME pick lists.
		DataSetHelper.loadFromRecordSet(this.imrnTypeDataSet, (RecordSet)a[9]);

		DataSetHelper.loadFromRecordSet(this.balanceAdjustModeDataSet, (RecordSet)a[10]);

		DataSetHelper.loadFromRecordSet(this.exblTermCaptionDataSet, (RecordSet)a[11]);

		DataSetHelper.loadFromRecordSet(this.reportTypeDataSet,(RecordSet)a[13]);

		// Hidden until showRowStatus shows them for suspended or cancelled contracts.
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// When DOC_STOCK_COST_VIEW_CONTROL is on and the user lacks DOC_STOCK_COST_VIEW, the
		// price, value, tax and market value columns of the master, detail and box sets are
		// hidden. Their summary labels are hidden too, while quantities stay visible.
		boolean forbidden = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder forbiddenCauseHolder = new VariantHolder();
   
	// 业务单据成本信息的查看权限控制
	if (forbidden && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, forbiddenCauseHolder)){  	
			this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
			this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			this.detailDataSet.getColumn("VAL").setVisible(0);
			this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			this.detailDataSet.getColumn("MKV").setVisible(0);
			this.detailDataSet.getColumn("TAX_RATE").setVisible(0);
			this.detailDataSet.getColumn("TAX").setVisible(0);
			this.detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			this.detailDataSet.getColumn("DELIV_TAX").setVisible(0);
			this.detailDataSet.getColumn("DELIV_MKV").setVisible(0);
			this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
			this.detailDataSet.getColumn("RCV_TAX").setVisible(0);
			this.detailDataSet.getColumn("RCV_MKV").setVisible(0);
	    
			this.detailTtlValLabel.setVisible(false);
			this.detailValSumLabel.setVisible(false);
	   
			this.detailTtlTaxLabel.setVisible(false);
			this.detailTaxSumLabel.setVisible(false);
	    
			this.detailTtlMkvLabel.setVisible(false);
			this.detailMkvSumLabel.setVisible(false);

			this.bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
			this.bxiDataSet.getColumn("DISC_RATE").setVisible(0);
			this.bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
			this.bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

			this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
			this.masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
	    
			this.footerTtlValLabel.setVisible(false);
			this.footerTtlValSumLabel.setVisible(false);

			this.amountField.setColumnName(null);
			this.customerField.setColumnName(null);
			this.contractNoField.setColumnName(null);

			this.ttlMkvField.setColumnName(null);
			this.ttlDelivMkvField.setColumnName(null);
			this.discRateField.setColumnName(null);

			this.ttlRcvValField.setColumnName(null);
			this.discountField.setColumnName(null);
			this.dateField.setColumnName(null);    
		}
	
	// priceType selects the lookup in applyPrice: PP, SP, UC or TP, with anything else meaning
	// retail. delivMode is DELIVER, RECEIVER or DELIVER AND RECEIVER and decides which warehouse
	// privileges are checked and which pickers demand add or modify privileges.
	this.priceType = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
		this.delivMode = SysParameterHelper.getValue("INTERNAL_RETURN_DATA_PRIVILEGE_FIELD");
	
		// doClick runs the same listeners as a user click, so each default goes through the normal
		// toggle path, including refreshUnitScope.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			this.spreadCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			this.assisInputCheckBox.doClick();
		}
    
		if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			this.bxiAssisInputCheck.doClick();
		}
    
		// Only three mandatory columns have a label to color. Other columns in the list are still
		// enforced by validateMaster.
		if ((this.mandatoryFields != null) && (this.mandatoryFields.length() > 0)) {
			final Object[][] map = new Object[][] {
					{"EXBL_RATE", this.exblRateLabel}
					, {"PROD_CAT_ID", this.prodCatIdLabel}
					, {"RTN_TYPE", this.rtnTypeLabel}
			};
			HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
			for (int i = 0; i < map.length; i++) {
				labelMap.put(map[i][0].toString(), (JLabel)map[i][1]);
			}
			for (String columnName: this.mandatoryFields.split(";")) {
				if (columnName.length() != 0 && labelMap.containsKey(columnName)) {
					labelMap.get(columnName).setForeground(SystemColor.activeCaption);
				}
			}
		}
    
		// The list filter checks the view privilege against the delivering or the receiving
		// warehouse, as delivMode says; the variable for the other side stays null. The warehouse
		// type lists restrict which warehouses qualify.
		this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH", this.delivMode.equals("DELIVER")?"INTERNAL_RETURN_CONTRACT_VIEW":null);
		this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",this.delivMode.equals("RECEIVER")?"INTERNAL_RETURN_CONTRACT_VIEW":null);
		this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.deliverableWarehouseTypes);
		this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.receivableWarehouseTypes);
		this.productInputPanel.setStockLimit(this.productStockLimitFilter);
		this.bxiInputPanel.setStockLimit(this.bxiStockLimitFilter);
		this.productInputPanel.setFreezeAtWrong(this.productInputLockedAtWrongFormula);
		this.bxiInputPanel.setFreezeAtWrong(this.bxiInputLockedAtWrongFormula);
		// The box unit columns added by the extender stay hidden unless DOC_BXI_UNIT_VISIBLE is
		// set for IRC.
		if (!this.bxiUnitVisible) {
			this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
	}

	private String priceLevel;

	/**
	 * Value of INTERNAL_BUSINESS_PRICE_SOURCE, read in prepared. applyPrice trims it and compares
	 * it with PP, SP, UC and TP.
	 */
	private String priceType = ""; //$NON-NLS-1$

	// [0] delivering fiscal unit, [1] receiving fiscal unit, [2] vender, [3] vendee
	private BigDecimal[] amounts = new BigDecimal[4];

	/**
	 * 数据采集设备
	 */
	private String dataCollectorDevice = null;

	/**
	 * 数据采集格式文件
	 */
	private String dataCollectorFormatFile = null;

	/**
	 * taxEditable and taxRateFixed feed showRowStatus. TAX_RATE stays editable unless the type
	 * fixes prices and the rate is fixed; in that same case TAX is read-only, and otherwise TAX
	 * follows taxEditable.
	 */
	private boolean taxEditable = false;

	private boolean taxRateFixed = false;

	private String bxiSelectFilter = null;

	private HashMap<String, Object> bxiSelectParams = null;

	/**
	 * Regular expression from BOX_CODE_MATCHING_RULE. boxCodePattern, compiled from it in
	 * prepareData, decides whether the data collector import tries a scanned code as a box first.
	 */
	private String boxCodeMatchingRule = null;

	private Pattern boxCodePattern = null;

	/**
	 * From DOC_NEGATIVE_QUANTITY_ALLOWED for IRC. It is checked for QTY on detail lines and for
	 * BOX on box lines.
	 */
	private boolean allowNegativeQty = false;

	private boolean priceAbsentable = false;

	/**
	 * When true, applyPrice fills a zero price with discount 1 and defaultTaxRate instead of
	 * throwing the server's message.
	 */
	private boolean allowMissingPrice = false;

	/**
	 * DEFAULT_TAX_RATE parsed in prepareData, or zero when the parameter is missing or not a
	 * number.
	 */
	private BigDecimal defaultTaxRate;

	/**
	 * Cache key of priceValue. applyPrice calls the server only when one of these three ids
	 * differs for the row being priced, or when nothing is cached yet.
	 */
	private BigDecimal cachedDelivWarehId = null;

	private BigDecimal cachedRcvWarehId = null;

	private BigDecimal cachedProdClsId = null;

	/**
	 * Price most recently looked up by applyPrice. It is reused for every following line with the
	 * same warehouses and product class.
	 */
	private PriceValue priceValue = null;

	/** The delivery unit record. */
	private Record delivUnitRecord = null;

	/** The IBC record. */
	private Record ibcRecord = null;

	/** 来源单据导入 */
	private class ImportSrcDocAction extends AbstractAction {
		ImportSrcDocAction() {
			super(MessageFormat
					.format(DataModel.getDefault().getCaption("IMPORT_OBJECT"),
							DataModel.getDefault().getCaption("SOURCE_DOCUMENT")), null); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Imports lines from the source sales contract into this contract, replacing the current
		 * lines of the matching kind. An IRC_TYPE is required first, and only source type SLC is
		 * handled; other types do nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			if (masterDataSet.isNull("IRC_TYPE")
					|| masterDataSet.getString("IRC_TYPE").trim().length() == 0) //$NON-NLS-1$
				throw new RuntimeException(

				MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"), // $NON-NLS-1$
						DataModel.getDefault().getCaption("IRC.IRC_TYPE"))); // $NON-NLS-1$

			String srcDocType = masterDataSet.getString("SRC_DOC_TYPE"); // $NON-NLS-1$

			final String srcDocNum = masterDataSet.getString("SRC_DOC_NUM"); // $NON-NLS-1$

			if (srcDocType.equals("SLC")) { // $NON-NLS-1$
				final EntityReadable contract = (EntityReadable) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SalesContract.class);

				// The number is checked before the worker starts, so a blank number fails with a
				// field-required message and no server call is made.
				if (srcDocNum.trim().length() == 0)
					throw new RuntimeException(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_FIELD_IS_REQUIRED"),
									DataModel.getDefault().getCaption(
											"IRC.SRC_DOC_NUM")));

				// The worker fetches the sales contract, and the hook below copies its lines once
				// the result arrives.
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						VariantHolder rcode = new VariantHolder();

						VariantHolder message = new VariantHolder();

						// Slots 0 to 2 receive the header, the lines and the box lines; the array
						// has room for five.
						RecordSet[] outputRecordSets = new TransientRecordSet[5];
						outputRecordSets[0] = new TransientRecordSet();
						outputRecordSets[1] = new TransientRecordSet();
						outputRecordSets[2] = new TransientRecordSet();

						rcode.value = outputRecordSets;

						// Sales contracts are keyed by the login owner's unit and the contract
						// number.
						Object[] id = new Object[] {
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"), srcDocNum }; //$NON-NLS-1$

						if (!contract.get(id, rcode, message)) {
							throw new RuntimeException((String) message.value);
						}

						return rcode.value;
					}
				});

				// The hook clears itself on entry so it does not fire again for the next job run
				// on the shared worker.
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						worker.setHook(null);

						RecordSet[] resultRecordSets = (RecordSet[]) result;

						// A non-box source cannot feed a box contract, so that case is rejected. A
						// box source feeding a plain contract falls back to its detail lines.
						boolean srcDocBxiEnabled = resultRecordSets[0]
								.getRecord(0).getField("BXI_ENABLED") // $NON-NLS-1$
								.getString().equals("T"); //$NON-NLS-1$

						boolean irContractBxiEnabled = masterDataSet.getString(
								"BXI_ENABLED").equals("T"); // $NON-NLS-1$ //$NON-NLS-1$

						// 当欲导入的源单据不是BXI时，但需要创建的“内部退货单”是BXI时
						if (!srcDocBxiEnabled && irContractBxiEnabled)
							throw new RuntimeException(
									resourceBundle
											.getString("MSG_SOURCE_DOC_IS_NOT_BXI_ENABLED"));

						RecordSet detailRs = resultRecordSets[1];

						RecordSet bxiDetailRs = resultRecordSets[2];

						if (srcDocBxiEnabled) {
							if (irContractBxiEnabled) {
								// Box lines replace all current box lines. Each copied row
								// rebuilds its per-spec QTY columns from the source line's
								// EGN_STR.
								bxiDataSet.deleteAllRows();
								bxiDataSet.post();
								for (int i = 0; i < bxiDetailRs.recordCount(); i++) {
									bxiDataSet.insertRow(false);

									DataSetHelper.loadRowFromRecord(bxiDataSet,
											bxiDetailRs.getRecord(i));

									SpecHelper
											.fillInEigenString(
													bxiDetailRs
															.getRecord(i)
															.getField("EGN_STR") // $NON-NLS-1$
															.getString(),
													bxiDataSet, "QTY", true);

									bxiDataSet.post();
								}
							} else {
								// Only product code, quantity and remarks are copied. Writing
								// PROD_CODE runs the product code validator, which fills the
								// remaining columns and prices the line.
								detailDataSet.deleteAllRows();
								detailDataSet.post();
								for (int i = 0; i < detailRs.recordCount(); i++) {
									detailDataSet.insertRow(false); // $NON-NLS-1$
									detailDataSet.setString("PROD_CODE", detailRs // $NON-NLS-1$
											.getRecord(i).getField("PROD_CODE") // $NON-NLS-1$
											.getString());
									detailDataSet.setBigDecimal("QTY", detailRs // $NON-NLS-1$
											.getRecord(i).getField("QTY") // $NON-NLS-1$
											.getNumber());
									detailDataSet.setString("REMARKS", // $NON-NLS-1$
											detailRs.getRecord(i)
													.getField("REMARKS") // $NON-NLS-1$
													.getString());

								}
							}
						} else {
							detailDataSet.deleteAllRows();
							detailDataSet.post();
							for (int i = 0; i < detailRs.recordCount(); i++) {
								detailDataSet.insertRow(false); // $NON-NLS-1$
								detailDataSet.setString("PROD_CODE", detailRs // $NON-NLS-1$
										.getRecord(i).getField("PROD_CODE") // $NON-NLS-1$
										.getString());
								detailDataSet.setBigDecimal("QTY", detailRs // $NON-NLS-1$
										.getRecord(i).getField("QTY") // $NON-NLS-1$
										.getNumber());
								detailDataSet.setString("REMARKS", // $NON-NLS-1$
										detailRs.getRecord(i)
												.getField("REMARKS") // $NON-NLS-1$
												.getString());

							}

						}

						// Refreshes the action state once the line sets have changed.
						showStatus();

					}
				});

				worker.start();
			}
		}
	}

	/** Settings of an internal return contract type. */
	class IrcTypeControl {
		String ircType;

		boolean ibcRequired;

		boolean delivWarehRequired;

		boolean rcvWarehRequired;

		boolean reservedFlagD;

		boolean reservedFlagH;

		/**
		 * fixedUnitPrice makes the price columns read-only in both tables, through the editable
		 * checkers and through showRowStatus.
		 */
		boolean fixedUnitPrice;

		boolean splEnabled;

		boolean splEnabledAlt;

		BigDecimal exblRate;

		boolean bxiEnabled;

		/**
		 * The *Alt flags tell whether the user may change the matching master flag. They default
		 * to true, so an unknown type leaves the flags changeable.
		 */
		boolean bxiEnabledAlt;

		String drDiffJgd;

		boolean drDiffJgdAlt;

		/**
		 * Product category the type fixes. Empty means the user may pick one, and showRowStatus
		 * unlocks the category field.
		 */
		String prodCatId;

		IrcTypeControl() {
			reset();
		}

		/**
		 * Defaults used when the type is not found: nothing required, prices not fixed, flags off,
		 * changes allowed, and no rate, judgement or category.
		 */
		void reset() {
			this.ibcRequired = false;
			this.delivWarehRequired = false;
			this.rcvWarehRequired = false;
			this.fixedUnitPrice = false;
			this.splEnabled = false;
			this.splEnabledAlt = true;
			this.exblRate = null;
			this.bxiEnabled = false;
			this.bxiEnabledAlt = true;
			this.drDiffJgd = null;
			this.drDiffJgdAlt = true;
			this.prodCatId = "";
		}

		/**
		 * Resets first, so a type missing from the set leaves the defaults. Otherwise each flag is
		 * read from the matching row.
		 */
		void load(String ircType, DataSet ircTypeDataSet) {
			this.ircType = ircType;

			reset();

			DataRow keyRow = new DataRow(ircTypeDataSet,
					new String[] { "IRC_TYPE" }); //$NON-NLS-1$

			keyRow.setString("IRC_TYPE", ircType); //$NON-NLS-1$

			// On success, locate positions ircTypeDataSet on the row whose IRC_TYPE matches, and
			// the getString calls below read that row.
			if (ircTypeDataSet.locate(keyRow, 32)) { // found
				this.ibcRequired = BoolStr.getBoolean(ircTypeDataSet
						.getString("IBC_REQD")); //$NON-NLS-1$

				this.delivWarehRequired = BoolStr.getBoolean(ircTypeDataSet
						.getString("DELIV_WAREH_REQD")); //$NON-NLS-1$

				this.rcvWarehRequired = BoolStr.getBoolean(ircTypeDataSet
						.getString("RCV_WAREH_REQD")); //$NON-NLS-1$

				this.fixedUnitPrice = BoolStr.getBoolean(ircTypeDataSet
						.getString("FIXED_UNIT_PRICE")); //$NON-NLS-1$

				this.splEnabled = BoolStr.getBoolean(ircTypeDataSet
						.getString("SPL_ENABLED")); //$NON-NLS-1$

				this.splEnabledAlt = BoolStr.getBoolean(ircTypeDataSet
						.getString("SPL_ENABLED_ALT")); //$NON-NLS-1$

				this.exblRate = ircTypeDataSet.getBigDecimal("EXBL_RATE"); //$NON-NLS-1$

				this.bxiEnabled = BoolStr.getBoolean(ircTypeDataSet
						.getString("BXI_ENABLED")); //$NON-NLS-1$

				this.bxiEnabledAlt = BoolStr.getBoolean(ircTypeDataSet
						.getString("BXI_ENABLED_ALT")); //$NON-NLS-1$

				this.drDiffJgd = ircTypeDataSet.getString("DR_DIFF_JGD"); //$NON-NLS-1$

				this.drDiffJgdAlt = BoolStr.getBoolean(ircTypeDataSet
						.getString("DR_DIFF_JGD_ALT")); //$NON-NLS-1$

				this.prodCatId = ircTypeDataSet.getString("PROD_CAT_ID"); //$NON-NLS-1$
			}
		}
	}

	private JdbComboBox splEnabledComboBox;

	private JdbComboBox multiImplComboBox;

	/**
	 * Market price from the last applyPrice lookup. MK_UNIT_PRICE is written only when it is not
	 * null.
	 */
	private PriceValue marketPriceValue = null;

	/**
	 * Product record handed from a picker or input panel to the product code validator, which then
	 * skips its own lookup. The validator clears it when done.
	 */
	private Record currentRecord = null;

	private class DetailDataSetProdCodeColumnChangeListener extends
														   ColumnChangeAdapter {

		/**
		 * Validator for PROD_CODE, used by the detail set and, through delegation, by the box set.
		 * It runs before the new code is stored, so throwing keeps the old value.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) throws
				Exception {
			String prodCode = newValue.getString();

			// An empty code clears every product-derived column, including the extended class
			// columns.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");

				DocProductClassColumnsExtender.clearExtendedColumnValues(
						classColumnsFormula, (StorageDataSet) dataSet);

				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");

			} else { // prodCode.length() != 0
				// The server is asked only when no handed-over record matches the typed code. The
				// looked-up code is written back into newValue, so the column holds the code as
				// the server has it.
				if (currentRecord == null
					|| !currentRecord.getField("PROD_CODE").getString().equals(
						prodCode)) {
					VariantHolder product = new VariantHolder();

					product.value = new TransientRecordSet();

					VariantHolder hintMessage = new VariantHolder();

					if (!ProductHelper.getByNumber(prodCode, true,
						InternalReturnContractFrame.this, product,
						hintMessage)) {
						throw new Exception((String) hintMessage.value);
					}

					currentRecord = ((RecordSet) product.value).getRecord(0);
					newValue.setString(currentRecord.getField("PROD_CODE").
									   getString());
				}

				// Category bound: a product whose PROD_CAT_ID does not start with the contract's
				// category is rejected. For example, category 01 accepts 0103 but not 0201.
				String prodCatId = masterDataSet.getString("PROD_CAT_ID");

				if (prodCatId.length() != 0
					&& !currentRecord.getField("PROD_CAT_ID").getString().
					startsWith(prodCatId)) {
					throw new Exception(
							MessageFormat.format(
									resourceBundle.getString(
											"MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
									prodCode, prodCatId));
				}

				// With a contract number, prices come from the contract's line for this product;
				// otherwise the line is priced further down.
				if (masterDataSet.getString("IBC_NUM").length() > 0) {
					fillPricesFromContract(prodCode, false, dataSet);
				}

				dataSet.setBigDecimal("PROD_ID",
									  currentRecord.getField("PROD_ID").
									  getNumber());
				dataSet.setBigDecimal("PROD_CLS_ID",
									  currentRecord.getField("PROD_CLS_ID").
									  getNumber());
				dataSet.setString("PROD_CLS_CODE",
								  currentRecord.getField("PROD_CLS_CODE").
								  getString());
				dataSet.setString("PROD_NAME",
								  currentRecord.getField("PROD_NAME").getString());
				dataSet.setBigDecimal("QTY_DIGIT",
									  currentRecord.getField("QTY_DIGIT").
									  getNumber());
				dataSet.setString("SPEC_GRP_ID",
								  currentRecord.getField("SPEC_GRP_ID").
								  getString());

				DocProductClassColumnsExtender.fillInExtendedColumnValues(
						classColumnsFormula, (StorageDataSet) dataSet,
						currentRecord);

				dataSet.setBigDecimal("COLOR_ID",
									  currentRecord.getField("COLOR_ID").
									  getNumber());
				dataSet.setBigDecimal("SPEC_ID",
									  currentRecord.getField("SPEC_ID").
									  getNumber());
				dataSet.setString("EDITION",
								  currentRecord.getField("EDITION").getString());

				// applyPrice runs here only in the plain view on detailDataSet. In the spread
				// view, the caller or the class validator prices the row.
				if (masterDataSet.getString("IBC_NUM").length() == 0 &&
					dataSet == detailDataSet &&
					detailTable.getDataSet() == detailDataSet) {
					applyPrice(dataSet);
				}

				// Cleared so the next validation does its own lookup.
				currentRecord = null;
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
																ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedProduct;

			// The picker is limited to stock of the delivering warehouse when prepareStockLookup
			// set a lookup type, and to the category bound in conditionTree.
			if ((selectedProduct = ProductSelectDialog.select(
					InternalReturnContractFrame.this, stockLookupType,
					stockLookupParams, conditionTree, null, false, false)) != null) {
				// Stored for the validator that runs when the returned code is written into the
				// column.
				currentRecord = selectedProduct.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(currentRecord.getField("PROD_CODE").
								   getString());
				return newValue;
			} else { // selectedProduct == null
				return null;
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
													   ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalcAmounts(column);
		}

		/**
		 * Rounds half up to QTY_DIGIT places. With QTY_DIGIT 0, 2.5 becomes 3; with 2, 1.005
		 * becomes 1.01.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				BigDecimal qty = newValue.getBigDecimal().setScale(dataSet.
						getBigDecimal("QTY_DIGIT").intValue(),
						RoundingMode.HALF_UP);

				newValue.setBigDecimal(qty);

				// Negative quantities are refused unless DOC_NEGATIVE_QUANTITY_ALLOWED is set for
				// IRC.
				if (!allowNegativeQty && qty.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(
							MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
									DataModel.getDefault().getCaption(
											"IRC_DTL.QTY"),
									0));
				}
			}
		}
	}

	private class DetailDataSetTaxColumnChangeListener extends
													   ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalcAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			// A cleared tax becomes zero when VAL and TAX_RATE are both present, so the amounts
			// stay filled.
			if (newValue.isNull()) {
				if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
					newValue.setBigDecimal(BigDecimal.ZERO);
				}
			} else if (newValue.getBigDecimal().abs().
					   compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
				// A tax as large as the value is replaced by half the value; for example, VAL 46
				// with TAX 50 gives 23.
				newValue.setBigDecimal(new BigDecimal(
											dataSet.getBigDecimal("VAL").
											doubleValue() / 2));
			}
		}
	}

	private class DetailDataSetTaxRateColumnChangeListener extends
														   ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalcAmounts(column);
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			adjustPrice(column);
		}
	}

	private class DetailImportFromDcAction extends AbstractAction {

		/**
		 * The constructor sets the caption, tooltip and icon. The icon is skipped at design time,
		 * when class loader resources may not be there.
		 */
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON,
						 new ImageIcon(getClass().getClassLoader().
									   getResource(
											   "com/jalratro/workbench/resources/buttons/import.png")));
			}

			putValue(AbstractAction.SHORT_DESCRIPTION,
					 DataModel.getDefault().getCaption("IMPORT"));
		}

		/**
		 * Imports scanned product or box codes from the data collector into detail lines. A worker
		 * thread does the reading, each record is applied on the event thread, and the user is
		 * asked how to go on when a record fails.
		 */
		public void actionPerformed(ActionEvent e) {
			// Posting first makes sure a half-edited row is not merged into the located rows.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			// Holder shared with the processing dialog. The value 0 means keep going; after a
			// failure the loop waits on it until it changes, and any value other than 0 also stops
			// the for loop.
			final ObjectHolder state = new ObjectHolder();

			state.object = 0;

			final ProcessingDialog dialog = new ProcessingDialog();

			Thread thread = new Thread(new Runnable() {

				public void run() {
					String errMsg = null;

					try {
						// The device uploads its file. The format file named by the collector
						// setting plus ".format" describes the file's layout for FormattedData.
						String fileName = DataCollectorFactory.getDevice(
								dataCollectorDevice).uploadFile();
						InputStream formatFileStream = ResourceLocater.
								loadStream(dataCollectorFormatFile + ".format");
						FormattedData fd = new FormattedData(formatFileStream);

						formatFileStream.close();

						FileInputStream txtFileStream = new FileInputStream(
								fileName);

						fd.load(txtFileStream);
						txtFileStream.close();

						final RecordSet rs = fd.getData();

						final VariantHolder hintMessage = new VariantHolder();
						final VariantHolder product = new VariantHolder();

						product.value = new TransientRecordSet();

						final Box box = (new RMIProxy(Consumer.getDefaultConsumer().
													  getSession()).newStub(Box.
								class));
						final VariantHolder boxHolder = new VariantHolder();

						// Slot 1 receives the box contents when a code is a box.
						boxHolder.value = new TransientRecordSet[] {null,
																   new TransientRecordSet(), null};

						final DataRow locateHelper = new DataRow(
								detailDataSet, "PROD_CODE");
						// Counts how many products of the current record are already posted, so a
						// retry resumes after them instead of adding them twice.
						final int[] postedCount = new int[1];

						for (int i = 0;
									 i < rs.recordCount()
							 && ((Integer) state.object).intValue() == 0; i++) {
							final ObjectHolder succeed = new ObjectHolder();

							succeed.object = true;

							final Record r = rs.getRecord(i);

							// Data set work runs on the event thread, and the worker thread waits
							// for it to finish.
							SwingUtilities.invokeAndWait(new Runnable() {

										public void run() {
											try {
												String prodCode = r.getField(
														"PROD_CODE").getString();
												BigDecimal qty = r.getField(
														"QTY").getNumber();
												boolean isBox = false;
												RecordSet products = null;

												// A code that matches the box pattern and is known
												// as a box expands to its contents. Otherwise the
												// code is read as a product code.
												if (boxCodePattern.
													matcher(prodCode).
													matches() &&
													box.get(prodCode, boxHolder,
														hintMessage)) {

													products = ((RecordSet[]) boxHolder.
															value)[1];
													isBox = true;
												} else {
													if (!ProductHelper.
														getByNumber(prodCode,
															false, null,
															product,
															hintMessage)) {
														throw new Exception(
																(String) hintMessage.
																value);
													}

													products = (RecordSet) product.
															value;
												}

												for (int i = postedCount[0];
															 i < products.
															 recordCount();
															 i++) {
													Record prod =
															products.
															getRecord(i);
													String prodCode2 =
															prod.getField(
																	"PROD_CODE").
															getString();

													locateHelper.
															setString("PROD_CODE",
																 prodCode2);

													if (detailDataSet.
														locate(locateHelper,
															   32)) {
														detailDataSet.
																editRow();
														// For an existing line, the quantity grows. For a
														// box it grows by content quantity × scanned count,
														// so 6 per box with 3 scanned adds 18.
														detailDataSet.
																setBigDecimal(
																		"QTY",
																		detailDataSet.
																		getBigDecimal(
																				"QTY").
																		add(isBox ?
																		prod.
																		getField(
																				"QTY").
																		getNumber().
																		multiply(
																				qty) :
																		qty));
													} else {
														detailDataSet.
																insertRow(false);
														detailDataSet.
																setString(
																		"PROD_CODE",
																		prodCode2);
														// A new line is priced before its quantity is set.
														applyPrice(
																detailDataSet);
														detailDataSet.
																setBigDecimal(
																		"QTY",
																		isBox ?
																		prod.
																		getField(
																				"QTY").
																		getNumber().
																		multiply(
																				qty) :
																		qty);
													}

													detailDataSet.post();
													postedCount[0]++;
												}
											} catch (Exception e) {
												// The failed row is cancelled, and its message goes
												// to the dialog so the user can choose to retry,
												// skip or stop.
												detailDataSet.cancel();
												dialog.request(e.getMessage());
												succeed.object = false;
											}
										}
							});

							// On success the counter is reset for the next record.
							if (((Boolean) succeed.object).booleanValue()) {
								postedCount[0] = 0;
								continue;
							}

							synchronized (state) {
								while (((Integer) state.object).intValue() == 0) {
									try {
										state.wait();
									} catch (InterruptedException ex) {
										break;
									}
								}
							}

							// 2: retry the same record, 3: skip it, otherwise cancel
							if (((Integer) state.object).intValue() == 2) {
								state.object = 0;
								i--;
							} else if (((Integer) state.object).intValue() == 3) {
								state.object = 0;
								postedCount[0] = 0;
							} else {
								// Any other answer ends the loop through the state check in the
								// for condition.
								state.object = 4;
							}
						}
					} catch (Exception e) {
						if (!(e instanceof InterruptedException)) {
							errMsg = ExceptionFormat.format(e);
						}
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {

							public void run() {
								dialog.close();
								// Moving to the current row after the dialog closes refreshes
								// views bound to the detail set.
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {}

					// Errors are shown after the dialog is gone. An InterruptedException ends the
					// import without a message.
					if (errMsg != null) {
						final String msg = errMsg;

						SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									JOptionPane.showMessageDialog(
											InternalReturnContractFrame.this,
											msg, getTitle(),
											0);
								}
						});
					}
				}
			});

			// The dialog receives the thread and the state holder along with the loading message.
			dialog.start(InternalReturnContractFrame.this, state,
						 resourceBundle.getString(
					"MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				// A pending row is posted before the table switches sets. If it cannot be posted,
				// the check box flips back and the current view stays.
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
				} else {
					throw ex;
				}

				return;
			}

			// In spread mode, the TdDataSet wraps detailDataSet, the table shows it, and it is
			// registered in detailTdDataSets. In plain mode, the wrapper is detached and the
			// mapping removed.
			if (spreadCheckBox.isSelected()) {
				productDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(productDataSet);
				detailTdDataSets.put(detailDataSet, productDataSet);
			} else { // !spreadCheckBox.isSelected()
				productDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Moving to the current row fires navigation, so the assistance panel follows the new
			// view.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

			showRowStatus();
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {

		/**
		 * Sends the assistance event only in the spread view. DeatilDataSetNavigationListener
		 * covers the plain view, so each move sends one event.
		 */
		public void navigated(NavigationEvent e) {
			if (spreadCheckBox.isSelected()) {
				sendAssistEvent();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		/**
		 * When a spread row's keys change, this finds the product for the class, color, spec and
		 * edition and writes its code into the underlying detail row.
		 */
		public void validate(final TdDataSet dataSet1, ReadWriteRow newRow) {
			// Without a class or spec there is no single product, so PROD_CODE is cleared.
			if (newRow.getString("PROD_CLS_CODE").length() == 0 ||
				newRow.getString("SPEC_NUM").length() == 0) {
				dataSet1.getDataSet().setAssignedNull("PROD_CODE");
			} else {

				VariantHolder product = new VariantHolder();

				product.value = new TransientRecordSet();

				VariantHolder hintMessage = new VariantHolder();
				Object[] objs = new Object[4];

				objs[0] = newRow.getString("PROD_CLS_CODE");
				objs[1] = newRow.getString("COLOR_CODE");
				objs[2] = '#' + newRow.getString("SPEC_NUM");
				objs[3] = newRow.getString("EDITION");

				try {
					if (!ProductHelper.getByNumber(objs, false, null, product,
							hintMessage)) {
						throw new Exception((String) hintMessage.value);
					}

					// currentRecord is set before PROD_CODE is written, so the product code
					// validator uses this record without a second lookup.
					currentRecord = ((RecordSet) product.value).getRecord(0);
					dataSet1.getDataSet().setString("PROD_CODE",
													currentRecord.getField(
							"PROD_CODE").getString());
				} catch (Exception ex) {
					throw new DataSetException(ex.getMessage());
				}
			}
		}
	}

	private class IbcNumMouseListener
		extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (masterDataSet.getRowCount() > 0 &&
					ibcNumField.getText().trim().length() > 0) {
					DocHelper.showByKey(InternalReturnContractFrame.this, "IBC",
										new Object[] {
										(BigDecimal)
										Consumer.getDefaultConsumer().
										getEnv("OWNER_ID"),
										ibcNumField.getText()});
				}
			}
		}
	}

	private Record prodClsRecord = null;

	private Record currentBxiRecord = null;

	private int defaultDaysInDocFilter = -1;

	private JdbComboBox splEnabledBox;

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * New contracts get the login owner's unit. When the user has exactly one type, it is set
		 * in a later event, after the insert returns, so its validator and showRowStatus run on
		 * the inserted row.
		 */
		@Override
		public void inserted(final DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			if (InternalReturnContractFrame.this.typeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						dataSet.setString("IRC_TYPE", InternalReturnContractFrame.this.typeDataSet.getString("IRC_TYPE"));
					}
				});
			}
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Offers warehouses of the deliverable types. When delivMode covers the delivering side,
		 * the picker also checks the add privilege for a new row or the modify privilege for an
		 * existing one.
		 */
		public Variant customEdit(final DataSet dataSet, Column column) {
			RecordSet recordSet;

			boolean resourceReadOnly = false;

			if (delivMode.equals("DELIVER") // $NON-NLS-1$
					|| delivMode.equals("DELIVER AND RECEIVER")) // $NON-NLS-1$
				resourceReadOnly = true;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					InternalReturnContractFrame.this, 
					dataSet.getBigDecimal("UNIT_ID"), 
					deliverableWarehouseTypes, // $NON-NLS-1$
					"WAREH_OF_DELIV_MODE", 
					"ITRT",
					null,
					false, 
					true,
					(resourceReadOnly ? (dataSet.isEditingNewRow() ? "INTERNAL_RETURN_CONTRACT_ADD" // $NON-NLS-1$
									: "INTERNAL_RETURN_CONTRACT_MODIFY") // $NON-NLS-1$
							: ""))) != null) {
				// Kept for the validator, which then skips the server lookup.
				delivUnitRecord = recordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(recordSet.getRecord(0).getField("UNIT_NUM") // $NON-NLS-1$
						.getString());

				return value;
			}

			return null;
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Changing the warehouse while lines exist asks whether to clear them. A refusal puts
			// the old number back into the value and stops here.
			if (!confirmClearDetails(DataModel.getDefault().getCaption(
					"DELIV_WAREH.DELIV_WAREH_NUM"))) { // $NON-NLS-1$
				value.setString(dataSet.getString("DELIV_WAREH_NUM")); // $NON-NLS-1$

				return;
			}

			// An empty number clears the warehouse together with its fiscal unit.
			if (value.getString().length() == 0) {
				value.setNull(Variant.UNASSIGNED_NULL);

				dataSet.setAssignedNull("DELIV_WAREH_ID"); // $NON-NLS-1$

				dataSet.setAssignedNull("DELIV_WAREH_NAME"); // $NON-NLS-1$

				dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID"); // $NON-NLS-1$
                
				dataSet.setAssignedNull("DELIV_FSCL_UNIT_CODE"); // $NON-NLS-1$
                
				dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME"); // $NON-NLS-1$
			} else {
				VariantHolder rcode = new VariantHolder();

				VariantHolder message = new VariantHolder();

				// The unit is looked up only when no picker record matches. A failure becomes a
				// DataAwareException tied to the number field.
				if (delivUnitRecord == null
						|| !delivUnitRecord.getField("UNIT_NUM").getString() // $NON-NLS-1$
								.equals(value.getString())) {
					rcode.value = new TransientRecordSet();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), // $NON-NLS-1$
								value.toString(), deliverableWarehouseTypes, // $NON-NLS-1$
								true, InternalReturnContractFrame.this, rcode,
								message))
							throw new Exception((String) message.value);

						delivUnitRecord = ((RecordSet) rcode.value)
								.getRecord(0);

						value.setString(delivUnitRecord.getField("UNIT_NUM") // $NON-NLS-1$
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, delivWarehNumField);
					}
				}

				// The warehouse record supplies the fiscal unit. When it has none, the previous
				// fiscal columns are left as they were.
				Warehouse warehouse = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Warehouse.class);

				rcode.value = new TransientRecordSet();

				if (!warehouse.get(delivUnitRecord.getField("UNIT_ID") // $NON-NLS-1$
						.getNumber(), rcode, message))
					throw new Exception((String) message.value);

				Record warehouseRecord = ((RecordSet) rcode.value).getRecord(0);

				if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) { // Warehouse belongs to a fiscal unit // $NON-NLS-1$
					dataSet
							.setBigDecimal(
									"DELIV_FSCL_UNIT_ID", warehouseRecord.getField("FSCL_UNIT_ID").getNumber()); // $NON-NLS-1$ // $NON-NLS-2$

					dataSet.setString("DELIV_FSCL_UNIT_CODE", warehouseRecord.getField("FSCL_UNIT_CODE").getString()); // $NON-NLS-1$ // $NON-NLS-2$

					dataSet.setString("DELIV_FSCL_UNIT_NAME", warehouseRecord.getField("FSCL_UNIT_NAME").getString());
				}

				// Writing DELIV_WAREH_ID fires prepareStockLookup through that column's change
				// listener.
				dataSet.setBigDecimal("DELIV_WAREH_ID", delivUnitRecord.getField( // $NON-NLS-1$
						"UNIT_ID").getNumber()); // $NON-NLS-1$
                
				dataSet.setString("DELIV_WAREH_NAME", delivUnitRecord.getField( // $NON-NLS-1$
						"UNIT_NAME").getString()); // $NON-NLS-1$

				delivUnitRecord = null;
			}
            
			// The input panels follow the delivering warehouse for stock display.
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID")); //$NON-NLS-1$
			bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID")); //$NON-NLS-1$
		}
	}

	private class MasterDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Offers internal contracts that are effective and neither suspended nor cancelled.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			filterTree.clear();

			filterTree.setRoot(new ConditionJointNode("AND")); // $NON-NLS-1$

			ConditionLeafNode node = new ConditionLeafNode("EFFECTIVE", // $NON-NLS-1$
					22, "="); // $NON-NLS-1$

			node.setString("T");//$NON-NLS-1$

			filterTree.addChildLast(filterTree.getRoot(), node);

			node = new ConditionLeafNode("SUSPENDED", // $NON-NLS-1$
					22, "="); // $NON-NLS-1$

			node.setString("F");//$NON-NLS-1$

			filterTree.addChildLast(filterTree.getRoot(), node);

			node = new ConditionLeafNode("CANCELLED", // $NON-NLS-1$
					22, "="); // $NON-NLS-1$

			node.setString("F");//$NON-NLS-1$

			filterTree.addChildLast(filterTree.getRoot(), node);

			RecordSet recordSet;

			InternalContractFrame frame = new InternalContractFrame();
			if ((recordSet = frame.select(
							InternalReturnContractFrame.this, filterTree, false)) != null) {
				ibcRecord = recordSet.getRecord(0);

				Variant value = new Variant(Variant.STRING);

				value.setString(ibcRecord.getField("IBC_NUM").getString()); //$NON-NLS-1$

				return value;
			}

			return null;
		}
	}

	private class MasterDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * For a non-empty number: with lines present the user must confirm clearing them,
		 * otherwise the number is nulled. The contract is then fetched unless the picker record
		 * matches, and its warehouses are copied with the sides swapped.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("IBC_NUM"); //$NON-NLS-1$
			} else {
				if (detailDataSet.getRowCount() > 0) {
					int option = JOptionPane.showConfirmDialog(
							InternalReturnContractFrame.this, resourceBundle
									.getString("MSG_IBC_NUM_CHANGE_PROMPT"), //$NON-NLS-1$
							getTitle(), 0,
							3);

					if (option != 0) {
						value.setNull(Variant.UNASSIGNED_NULL);

						return;
					}

					detailDataSet.deleteAllRows();
					bxiDataSet.deleteAllRows();
					showRowStatus();
				}

				if (ibcRecord == null
						|| !ibcRecord.getField("IBC_NUM").getString() // $NON-NLS-1$
								.equals(value.getString())) {
					InternalContract contract = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);

					VariantHolder rcode = new VariantHolder();

					RecordSet[] outputRecordSets = new TransientRecordSet[3];

					outputRecordSets[0] = new TransientRecordSet();

					rcode.value = outputRecordSets;

					VariantHolder message = new VariantHolder();

					try {
						BigDecimal ownerId = dataSet
								.getBigDecimal("UNIT_ID"); //$NON-NLS-1$

						String ibcNum = value.getString();

						Object[] id = new Object[] { ownerId, ibcNum };

						if (!contract.get(id, rcode, message))
							throw new Exception((String) message.value);

						ibcRecord = ((RecordSet[]) rcode.value)[0]
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, ibcNumField);
					}
				}

				// The return goes the other way. The contract's receiving warehouse becomes this
				// contract's delivering one and the reverse, so contract A to B gives return B to
				// A.
				dataSet.setBigDecimal("DELIV_WAREH_ID", ibcRecord.getField( // $NON-NLS-1$
						"RCV_WAREH_ID").getNumber()); // $NON-NLS-1$

				dataSet.setString("DELIV_WAREH_NUM", ibcRecord.getField( // $NON-NLS-1$
						"RCV_WAREH_NUM").getString()); // $NON-NLS-1$

				dataSet.setString("DELIV_WAREH_NAME", ibcRecord.getField( // $NON-NLS-1$
						"RCV_WAREH_NAME").getString()); // $NON-NLS-1$

				dataSet.setBigDecimal("RCV_WAREH_ID", ibcRecord.getField( // $NON-NLS-1$
						"DELIV_WAREH_ID").getNumber()); // $NON-NLS-1$

				dataSet.setString("RCV_WAREH_NUM", ibcRecord.getField( // $NON-NLS-1$
						"DELIV_WAREH_NUM").getString()); // $NON-NLS-1$

				dataSet.setString("RCV_WAREH_NAME", ibcRecord.getField( // $NON-NLS-1$
						"DELIV_WAREH_NAME").getString()); // $NON-NLS-1$

				// Cleared so the next validation fetches again unless a new pick is handed over.
				ibcRecord = null;
			}
		}
	}

	private class MasterDataSetDelivWarehIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant rowId) {
			prepareStockLookup();
		}
	}

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Turning box input on clears the product lines, and turning it off clears the box lines.
		 * Turning it on while the product tab is showing switches to the box tab.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (BoolStr.getBoolean(value.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}

			if (BoolStr.getBoolean(value.getString())
					&& detailPane.getSelectedComponent() == detailPanel)
				detailPane.setSelectedComponent(bxiPanel);

			showRowStatus();
		}
	}

	/**
	 * Builds the components, sizes the frame, then installs the editable checkers, the master edit
	 * listener and the input panel handlers.
	 */
	public InternalReturnContractFrame() {
		this.setBounds(0, 0, 800, 600);
		try {
			this.buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();

		// With a fixed-price type, UNIT_PRICE, DISC_RATE and FNL_PRICE are read-only, and so is
		// TAX_RATE when the rate is controlled by unit price. TAX is editable only when tax may be
		// typed and is not locked in that way.
		this.detailTable.addEditableChecker(new JdbTable.EditableChecker() {
			@Override
			public boolean isEditable(int row, String column) {
				boolean ok = InternalReturnContractFrame.this.typeControl.fixedUnitPrice;
				if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
					return !ok;
				} else if (column.equals("TAX_RATE")) {
					if (ok && InternalReturnContractFrame.this.taxRateControlledByUnitPrice) {
						return false;
					}
				} else if (column.equals("TAX")) {
					return (!ok || !InternalReturnContractFrame.this.taxRateControlledByUnitPrice) && InternalReturnContractFrame.this.taxDirectlyEditable;
				}
				return true;
			}
		});

		// The same rules apply to the box table, which has no TAX rule.
		this.bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
			@Override
			public boolean isEditable(int row, String column) {
				boolean ok = InternalReturnContractFrame.this.typeControl.fixedUnitPrice;
				if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
					return !ok;
				} else if (column.equals("TAX_RATE")) {
					if (ok && InternalReturnContractFrame.this.taxRateControlledByUnitPrice) {
						return false;
					}
				}
				return true;
			}
		});

		UIHelper.enableHyperlink(this.hyperlinkLabel, true);

		this.masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Handler for the product input panel. It posts the current row, then for each record
		// either updates the existing line (accumulate adds, overwrite replaces, otherwise an
		// error) or inserts a new line.
		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(this.detailDataSet, null, null);

		this.productInputPanel.listener = new ProductInputListener() {
			@Override
			public void input(RecordSet data) {

				// Nothing is entered while the table is read-only.
				if (!InternalReturnContractFrame.this.detailTable.isEditable()) {
					return;
				}

				InternalReturnContractFrame.this.detailDataSet.post();

				DataRow quantifiedProductSeekingRow = new DataRow(InternalReturnContractFrame.this.detailDataSet, "PROD_CODE");

				boolean addup = InternalReturnContractFrame.this.productInputPanel.isAccumulative();
				boolean overwrite = InternalReturnContractFrame.this.productInputPanel.isOverwrite();

				for (int i = 0; i < data.recordCount(); i++) {
					InternalReturnContractFrame.this.currentRecord = data.getRecord(i);
					String productCode = InternalReturnContractFrame.this.currentRecord.getField("PROD_CODE").getString();

					BigDecimal qty = InternalReturnContractFrame.this.currentRecord.getField("QTY").getNumber();

					boolean existed = false;
					quantifiedProductSeekingRow.setString("PROD_CODE", productCode);
					if (InternalReturnContractFrame.this.detailDataSet.locate(quantifiedProductSeekingRow, 32)) {
						if (addup || overwrite) {
							existed = true;
							InternalReturnContractFrame.this.detailDataSet.editRow();
							InternalReturnContractFrame.this.detailDataSet.setBigDecimal("QTY", addup ? InternalReturnContractFrame.this.detailDataSet.getBigDecimal("QTY").add(qty) : qty);

							InternalReturnContractFrame.this.detailDataSet.post();
							InternalReturnContractFrame.this.currentRecord = null;

							// Moving to the current row after posting refreshes the table and the
							// assistance panel.
							InternalReturnContractFrame.this.detailDataSet.goToRow(InternalReturnContractFrame.this.detailDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), productCode));
						}
					}

					if (!existed) {

						// Reuse the prices of the current row when the new product belongs to the same class
						BigDecimal[] oldPrices = null;

						// In the spread view, a product of the same class as the current row
						// reuses that row's five price columns instead of looking a price up.
						if (InternalReturnContractFrame.this.detailTable.getDataSet() == InternalReturnContractFrame.this.productDataSet
								&& InternalReturnContractFrame.this.productDataSet.getBigDecimal("PROD_CLS_ID").equals(InternalReturnContractFrame.this.currentRecord.getField("PROD_CLS_ID").getNumber())) {
							oldPrices = new BigDecimal[] { InternalReturnContractFrame.this.productDataSet.getBigDecimal("UNIT_PRICE"), InternalReturnContractFrame.this.productDataSet.getBigDecimal("DISC_RATE"), InternalReturnContractFrame.this.productDataSet.getBigDecimal("FNL_PRICE"),
											InternalReturnContractFrame.this.productDataSet.getBigDecimal("TAX_RATE"), InternalReturnContractFrame.this.productDataSet.getBigDecimal("MK_UNIT_PRICE") };
						}

						InternalReturnContractFrame.this.detailDataSet.insertRow(false);

						// currentRecord is set again just before PROD_CODE so the validator uses
						// it; the lookup above may have cleared it.
						InternalReturnContractFrame.this.currentRecord = data.getRecord(i);

						InternalReturnContractFrame.this.detailDataSet.setString("PROD_CODE", productCode);

						if (oldPrices != null) {
							InternalReturnContractFrame.this.detailDataSet.setBigDecimal("UNIT_PRICE", oldPrices[0]);
							InternalReturnContractFrame.this.detailDataSet.setBigDecimal("DISC_RATE", oldPrices[1]);
							InternalReturnContractFrame.this.detailDataSet.setBigDecimal("FNL_PRICE", oldPrices[2]);
							InternalReturnContractFrame.this.detailDataSet.setBigDecimal("TAX_RATE", oldPrices[3]);
							InternalReturnContractFrame.this.detailDataSet.setBigDecimal("MK_UNIT_PRICE", oldPrices[4]);
						} else {
							// The spread view without reusable prices calls applyPrice. In the
							// plain view the validator has already priced the line.
							if (InternalReturnContractFrame.this.detailTable.getDataSet() == InternalReturnContractFrame.this.productDataSet) {
								try {
									InternalReturnContractFrame.this.applyPrice(InternalReturnContractFrame.this.detailDataSet);
								} catch (Exception e) {
									throw new DataSetException(e.getMessage());
								}
							}
						}

						InternalReturnContractFrame.this.detailDataSet.setBigDecimal("QTY", qty);
					}
				}
			}
		};

		this.bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(this.bxiDataSet, null, null, null, null, null);
		// Box input handler. It uses the same locate, accumulate and overwrite logic, keyed by
		// class, color, edition and eigen string. New lines take SAT_NUM, then bulk spec, then the
		// eigen string quantities, in that order of preference.
		this.bxiInputPanel.listener = new ProductBxiInputListener() {
			@Override
			public void input(RecordSet data) {
				if (!InternalReturnContractFrame.this.bxiTable.isEditable()) {
					return;
				}

				InternalReturnContractFrame.this.bxiDataSet.post();

				DataRow boxSeekingRow = new DataRow(InternalReturnContractFrame.this.bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

				boolean addup = InternalReturnContractFrame.this.bxiInputPanel.isAccumulative();
				boolean overwrite = InternalReturnContractFrame.this.bxiInputPanel.isOverwrite();

				for (int i = 0; i < data.recordCount(); i++) {
					InternalReturnContractFrame.this.currentBxiRecord = data.getRecord(i);
					String productClassCode = InternalReturnContractFrame.this.currentBxiRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = InternalReturnContractFrame.this.currentBxiRecord.getField("COLOR_ID").getNumber();
					String color = InternalReturnContractFrame.this.currentBxiRecord.getField("COLOR_CODE").getString();
					String edition = InternalReturnContractFrame.this.currentBxiRecord.getField("EDITION").getString();
					String eigenString = InternalReturnContractFrame.this.currentBxiRecord.getField("EGN_STR").getString();
					String sat = InternalReturnContractFrame.this.currentBxiRecord.getField("SAT_NUM").getString();
					String blks = InternalReturnContractFrame.this.currentBxiRecord.getField("BLK_SPEC_NUM").getString();

					BigDecimal box = InternalReturnContractFrame.this.currentBxiRecord.getField("BOX").getNumber();

					boolean existed = false;
					boxSeekingRow.setString("PROD_CLS_CODE", productClassCode);
					boxSeekingRow.setBigDecimal("COLOR_ID", colorId);
					boxSeekingRow.setString("EDITION", edition);
					boxSeekingRow.setString("EGN_STR", eigenString);
					if (InternalReturnContractFrame.this.bxiDataSet.locate(boxSeekingRow, 32)) {
						if (addup || overwrite) {
							existed = true;
							InternalReturnContractFrame.this.bxiDataSet.editRow();
							InternalReturnContractFrame.this.bxiDataSet.setBigDecimal("BOX", addup ? InternalReturnContractFrame.this.bxiDataSet.getBigDecimal("BOX").add(box) : box);

							InternalReturnContractFrame.this.bxiDataSet.post();

							InternalReturnContractFrame.this.bxiDataSet.goToRow(InternalReturnContractFrame.this.bxiDataSet.getRow());
						} else {
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"),
											new StringBuilder(String.valueOf(productClassCode)).append(color).append(edition).append(eigenString).toString()));
						}
					}

					if (!existed) {
						InternalReturnContractFrame.this.bxiDataSet.insertRow(false);

						InternalReturnContractFrame.this.currentBxiRecord = data.getRecord(i);
						InternalReturnContractFrame.this.bxiDataSet.setString("PROD_CLS_CODE", productClassCode);

						InternalReturnContractFrame.this.currentBxiRecord = data.getRecord(i);
						InternalReturnContractFrame.this.bxiDataSet.setString("PROD_CLS_CODE", productClassCode);

						InternalReturnContractFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);

						InternalReturnContractFrame.this.bxiDataSet.setString("EDITION", edition);
						InternalReturnContractFrame.this.bxiDataSet.setString("EGN_STR", eigenString);
						// Setting SAT_NUM or BLK_SPEC_NUM fills the spec quantities through the
						// column change listener. Only free boxes fill them directly from the
						// eigen string.
						if (sat.length() > 0) {
							InternalReturnContractFrame.this.bxiDataSet.setString("SAT_NUM", sat);
						} else if (blks.length() > 0) {
							InternalReturnContractFrame.this.bxiDataSet.setString("BLK_SPEC_NUM", blks);
						} else {
							SpecHelper.fillInEigenString(eigenString, InternalReturnContractFrame.this.bxiDataSet, "QTY", true);
						}
						InternalReturnContractFrame.this.bxiDataSet.setBigDecimal("BOX", box);

						InternalReturnContractFrame.this.bxiDataSet.post();

					}

				}
			}
		};
	}

	/**
	 * Opens the frame whatever the menu id is.
	 */
	@Override
	public void register(String menuId) {
		this.show(null, true);
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		// The box set joins the list of detail sets, so the base frame handles its new, batch,
		// delete and clear actions and its row count label like those of the product lines.
		this.detailDataSets.add(this.bxiDataSet);
		this.detailNewActions.put(this.bxiDataSet, this.bxiNewAction);
		this.detailBatchActions.put(this.bxiDataSet, this.bxiBatchAction);
		this.detailDeleteActions.put(this.bxiDataSet, this.bxiDeleteAction);
		this.detailClearActions.put(this.bxiDataSet, this.bxiClearAction);
		this.detailRowCountLabels.put(this.bxiDataSet, this.label16);
	}

	@Override
	protected Object prepareData() throws Exception {
		// Entity class and keys used by the base frame. The detail keys make each product code
		// unique per contract and each box unique by class, color, edition and eigen string.
		this.entityClass = InternalReturnContract.class;
		this.keyColumns = new String[] { "UNIT_ID", "IRC_NUM" };
		this.detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE" });
		this.detailKeyColumns.put(this.bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

		try {
			// Stays -1, which turns off the date default, when the parameter is missing or not an
			// integer.
			this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// keeps the default when the parameter is missing or invalid
		}

		// Slots 0 to 13 are always filled, and 14 and 15 only for configured attributes; prepared
		// reads them in this order.
		Object[] result = new Object[16];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("IRC_PROG");
		result[2] = SysCodeHelper.getRecordSet("DELIV_MTHD");
		result[3] = BusinessTypeHelper.getByUserDocType(null, "IRC");
		result[4] = ColorHelper.getRecordSet();
		result[5] = SpecHelper.getRecordSet();
		result[6] = SpecHelper.getSpecValues();
		result[7] = SpecHelper.getSpecCaptions();
		result[8] = SpecHelper.getDefaultSpecNumber();
		result[9] = SysCodeHelper.getRecordSet("EDITION");
		result[10] = SysCodeHelper.getRecordSet("DR_ROLE");
		result[11] = SysCodeHelper.getRecordSet("RTN_TYPE");
		result[12] = SysCodeHelper.getRecordSet("DOC_TYPE");
		result[13] = SatHelper.getRecordSet();

		// The attribute code lists are only loaded for the attributes that are configured
		this.ircAttributes = SysParameterHelper.getValue("IRC_ATTRIBUTES");
		if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
			String[] attributes = this.ircAttributes.split(";");
			for (int i = 0; i < attributes.length; i++) {
				String attribute = attributes[i];
				if (attribute.equals("IRC_ATTR_1")) {
					result[14] = SysCodeHelper.getRecordSet(this.ownerId, attribute);
				} else if (attribute.equals("IRC_ATTR_2")) {
					result[15] = SysCodeHelper.getRecordSet(this.ownerId, attribute);
				}
			}
		}

		// PatternedCodeTable picks the entry for IRC from the parameter's table; the same lookup
		// is used for many settings below.
		this.productStockLimitFilter = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
				.get(new String[] { "IRC" }, null);
		this.bxiStockLimitFilter = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
				.get(new String[] { "IRC" }, null);
		this.sdmrEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_CONTRACT_SDMR_ENABLED"));
		this.mandatoryFields = SysParameterHelper.getValue("IRC_MANDATORY_FIELDS");

		String collectorKey = "DOC_DTL";
		this.dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))
				.get(new String[] { collectorKey }, null);
		this.dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
				.get(new String[] { collectorKey }, null);
		this.boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// Compiled here so the data collector import can test codes against it.
		this.boxCodePattern = Pattern.compile(this.boxCodeMatchingRule);

		this.allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "IRC" }, null));
		this.priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
		this.stockCondition = SysParameterHelper.getValue("IRC_STOCK_LIMIT_WHEN_PRODUCT_SELECTING");

		try {
			this.defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			this.defaultTaxRate = BigDecimal.ZERO;
		}

		this.deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"))
				.get(new String[] { "IRC" }, null);
		if (this.deliverableWarehouseTypes != null && this.deliverableWarehouseTypes.length() > 0) {
			// "|" separators become ";", so WH|SH gives WH;SH. Without a setting, only WH
			// warehouses are offered.
			this.deliverableWarehouseTypes = this.deliverableWarehouseTypes.replaceAll("\\|", ";");
		} else {
			this.deliverableWarehouseTypes = "WH";
		}

		this.receivableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES"))
				.get(new String[] { "IRC" }, null);
		if (this.receivableWarehouseTypes != null && this.receivableWarehouseTypes.length() > 0) {
			this.receivableWarehouseTypes = this.receivableWarehouseTypes.replaceAll("\\|", ";");
		} else {
			this.receivableWarehouseTypes = "WH";
		}

		this.productInputLocked = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "IRC" }, null));
		this.bxiInputLocked = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
				.get(new String[] { "IRC" }, null));

		PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// Two lookups in one table: F gives fixed SAT binding and V gives binding for free boxes.
		// validateDetail binds box eigen strings to the receiving warehouse accordingly.
		this.bxiUnitFixedBinding = BoolStr.getBoolean(bindingTable.get(new String[] { "IRC", "F" }, null));
		this.bindWhenFree = BoolStr.getBoolean(bindingTable.get(new String[] { "IRC", "V" }, null));
		this.bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
				.get(new String[] { "IRC" }, null));
		this.freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "IRC" }, null));
		this.taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		this.taxRateControlledByUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

		// The document number field is editable only when DOC_NUMBER_EDITABLE is set for IRC.
		this.masterComponents.put(this.docNumberField,
				BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
				.get(new String[] { "IRC" }, null)));

		this.classColumnsFormula = DocProductClassColumnsExtender.getFormula("IRC");
		this.bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
				.get(new String[] { "IRC" }, null));
		this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
				.get(new String[] { "IRC" }, null);
		if (this.bxiDisplayMode == null) {
			this.bxiDisplayMode = "";
		}

		return result;
	}

	private Record lastRecord = null;

	/**
	 * Finds the line's price according to the warehouses' fiscal units and priceType, caches it,
	 * and writes UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and, when known, MK_UNIT_PRICE into
	 * ds.
	 */
	private void applyPrice(DataSet ds) throws Exception {
		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
		// Missing warehouses become the global id, and missing fiscal units the owner unit, so the
		// cache key and the lookups always have values.
		BigDecimal delivWarehId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("DELIV_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
		BigDecimal delivFscalUnitId = masterDataSet.isNull("DELIV_FSCL_UNIT_ID") ? unitId : masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
		BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
		BigDecimal rcvFscalUnitId = masterDataSet.isNull("RCV_FSCL_UNIT_ID") ? unitId : masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
		BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID"); //$NON-NLS-1$

		VariantHolder messageHolder = new VariantHolder();

		// Only look the price up again when the warehouses or the product class changed.
		if (!delivWarehId.equals(cachedDelivWarehId) ||
				!rcvWarehId.equals(cachedRcvWarehId) ||
				!prodClsId.equals(cachedProdClsId) || this.priceValue == null) {

			VariantHolder priceHolder = new VariantHolder();
			priceHolder.value = new PriceValue();

			marketPriceValue = null;

			// When the fiscal units differ, the price is a sales price between the vender and
			// vendee of their PS agreement, or between the two units when no agreement row exists.
			if (!delivFscalUnitId.equals(rcvFscalUnitId)) {
				// The agreement is read again only when the fiscal pair changes.
				if (amounts[0] == null ||
						amounts[0].compareTo(delivFscalUnitId) != 0 ||
						amounts[1] == null ||
						amounts[1].compareTo(rcvFscalUnitId) != 0) {
					amounts[0] = delivFscalUnitId;
					amounts[1] = rcvFscalUnitId;

					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					PsAgreement ps = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsAgreement.class);
					if (ps.listByPair(delivFscalUnitId, rcvFscalUnitId, vh, messageHolder)) {
						if (((RecordSet) vh.value).recordCount() > 0) {
							Record r = ((RecordSet) vh.value).getRecord(0);
							amounts[2] = r.getField("VENDER_ID").getNumber(); //$NON-NLS-1$
							amounts[3] = r.getField("VENDEE_ID").getNumber(); //$NON-NLS-1$
						}
						else {
							amounts[2] = delivFscalUnitId;
							amounts[3] = rcvFscalUnitId;
						}
					}
				}

				SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

				if (salesPrice.get(amounts[2], amounts[3], "SP", null, prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
					this.priceValue = (PriceValue) priceHolder.value;
				}
				else if (!allowMissingPrice) {
					throw new Exception((String) messageHolder.value);
				}
				else {
					((PriceValue) priceHolder.value).prodClsId = prodClsId;
					((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
					((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
					((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
					((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

					this.priceValue = (PriceValue) priceHolder.value;
				}
			}
			else {
				// When both sides share a fiscal unit, priceType chooses the source, and the tax
				// rate is forced to zero afterwards.
				if (priceType.trim().equals("PP")) { //$NON-NLS-1$
					PurchasePrice purchasePrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class);

					if (purchasePrice.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
						this.priceValue = (PriceValue) priceHolder.value;
					}
					else if (!allowMissingPrice) {
						throw new Exception((String) messageHolder.value);
					}
					else {
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

						this.priceValue = (PriceValue) priceHolder.value;
					}
				}
				else if (priceType.trim().equals("SP")) { //$NON-NLS-1$
					SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

					if (salesPrice.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
						this.priceValue = (PriceValue) priceHolder.value;
					}
					else if (!allowMissingPrice) {
						throw new Exception((String) messageHolder.value);
					}
					else {
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

						this.priceValue = (PriceValue) priceHolder.value;
					}
				}
				else if (priceType.trim().equals("UC")) { //$NON-NLS-1$
					// The owner unit's stock cost becomes both the unit price and the final price.
					StockCost stockCost = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
					VariantHolder vh = new VariantHolder();

					if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, vh, messageHolder)) {
						this.priceValue = new PriceValue();
						this.priceValue.unitPrice = (BigDecimal) vh.value;
						this.priceValue.discountRate = BigDecimal.ONE;
						this.priceValue.finalPrice = (BigDecimal) vh.value;
					}
					else if (!allowMissingPrice) {
						throw new Exception((String) messageHolder.value);
					}
					else {
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

						this.priceValue = (PriceValue) priceHolder.value;
					}
				}
				else if (priceType.trim().equals("TP")) { //$NON-NLS-1$
					// List price from the handed-over record or, when there is none, from a
					// product class lookup by code.
					Record productRecord = null;
					try {
						if ((productRecord = currentRecord != null ? currentRecord : lastRecord) == null) {
							VariantHolder vh = new VariantHolder();
							TransientRecordSet[] sets = new TransientRecordSet[2];
							sets[0] = new TransientRecordSet();
							vh.value = sets;

							if (ProductClassHelper.get(ds.getString("PROD_CLS_CODE"), true,
																			 this, vh, messageHolder)) {
								productRecord = ((RecordSet[])vh.value)[0].getRecord(0);
							}
							else {
								throw new Exception((String) messageHolder.value);
							}
						}

						this.priceValue = new PriceValue();
						this.priceValue.unitPrice = productRecord.getField("LST_PRICE").
								getNumber();
						this.priceValue.discountRate = BigDecimal.ONE;
						this.priceValue.finalPrice = productRecord.getField("LST_PRICE").
								getNumber();
					} finally {
						productRecord = null;
					}
				}
				else {
					// Retail price of the delivering warehouse, which also serves as the market
					// price.
					RetailPrice retailPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);

					if (retailPrice.get(unitId, delivWarehId, "PB", prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
						this.priceValue = (PriceValue) priceHolder.value;
					}
					else if (!allowMissingPrice) {
						throw new Exception((String) messageHolder.value);
					}
					else {
						((PriceValue) priceHolder.value).prodClsId = prodClsId;
						((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
						((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
						((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

						this.priceValue = (PriceValue) priceHolder.value;
					}

					marketPriceValue = this.priceValue;
				}

				this.priceValue.taxRate = BigDecimal.ZERO;
			}

			// The other branches look up the retail price separately for MK_UNIT_PRICE. A failed
			// lookup leaves it null and MK_UNIT_PRICE untouched.
			if (marketPriceValue == null) {
				RetailPrice retailPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);

				if (retailPrice.get(unitId, delivWarehId, "PB", prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
					marketPriceValue = (PriceValue) priceHolder.value;
				}
			}
		}

		// The cache key is updated whether the price was looked up or reused.
		cachedDelivWarehId = delivWarehId;
		cachedRcvWarehId = rcvWarehId;
		cachedProdClsId = prodClsId;

		// Writing these fires adjustPrice and recalcAmounts through the column listeners.
		ds.setBigDecimal("UNIT_PRICE", this.priceValue.unitPrice); //$NON-NLS-1$
		ds.setBigDecimal("DISC_RATE", this.priceValue.discountRate); //$NON-NLS-1$
		ds.setBigDecimal("FNL_PRICE", this.priceValue.finalPrice); //$NON-NLS-1$
		ds.setBigDecimal("TAX_RATE", this.priceValue.taxRate); //$NON-NLS-1$

		if (marketPriceValue != null) {
			ds.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice); //$NON-NLS-1$
		}
	}

	private boolean priceVisible;

	private boolean costVisible;

	private boolean docLocked = false;

	private boolean readOnlyMode = false;

	private boolean importing = false;

	private boolean autoPrice = true;

	private boolean checkStock = true;

	private String docTypeFilter = "";

	private boolean dcImport = false;

	private boolean srcImport = false;

	/**
	 * STOCK, STOCK_EX or null, set by prepareStockLookup and passed to product and box pickers.
	 */
	private String stockLookupType = null;

	private HashMap<String, Object> stockLookupParams = null;

	private String docNumRule;

	/**
	 * From INTERNAL_RETURN_DATA_PRIVILEGE_FIELD: DELIVER, RECEIVER or DELIVER AND RECEIVER. It
	 * drives the warehouse privilege checks and picker privileges.
	 */
	private String delivMode;

	private String rcvMode;

	private String operationType = "";

	/**
	 * Login owner unit id, read once at construction and used for the attribute code lists.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
			getEnv("OWNER_ID");

	private Record ircRec = null;

	/**
	 * 确认动作
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * 翻工动作
	 */
	private RedoAction redoAction = new RedoAction();

	/**
	 * 审核动作
	 */
	private CheckAction checkAction = new CheckAction();

	/**
	 * 反核动作
	 */
	private UncheckAction uncheckAction = new UncheckAction();

	/**
	 * 挂起动作
	 */
	private SuspendAction suspendAction = new SuspendAction();

	/**
	 * 解挂起动作
	 */
	private ResumeAction resumeAction = new ResumeAction();

	/**
	 * 关闭动作
	 */
	private CloseAction closeAction = new CloseAction();

	/**
	 * 重启动作
	 */
	private ReuseAction reuseAction = new ReuseAction();

	/**
	 * 作废动作
	 */
	private AbolishAction abolishAction = new AbolishAction();

	private Record bxiRecord = null;

	/**
	 * Product picked in the bulk spec editor. The BLK_SPEC_NUM handler uses it instead of a lookup
	 * and then clears it.
	 */
	private Record productRecord = null;

	private class DeatilDataSetNavigationListener implements NavigationListener {
		/**
		 * Plain-view counterpart of DetailTdDataSetNavigationListener.
		 */
		public void navigated(NavigationEvent e) {
			if (!spreadCheckBox.isSelected()) {
				sendAssistEvent();
			}

		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
			// Refresh the scopes as soon as the panel appears
			if (pssInfoPanel.isVisible()) {
				refreshUnitScope();
				sendAssistEvent();
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		/**
		 * The unit scope is refreshed only when the panel is shown.
		 */
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assisInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				refreshUnitScope();
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Color picker that offers all colors when the row has no class, otherwise the colors of
		 * the row's class. colorRecord hands the choice to the COLOR_ID validator.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant v = null;
			RecordSet colorRecordSet = null;
			if (dataSet.isNull("PROD_CLS_ID")) {
				colorRecordSet = ProductColorSelectDialog.select(
						InternalReturnContractFrame.this, null, false, false);
			} else {
				colorRecordSet = ColorInProductSelectDialog.select(
						InternalReturnContractFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (colorRecordSet != null) {
				colorRecord = colorRecordSet.getRecord(0);
				v = new Variant(Variant.STRING);
				v.setString(colorRecord.getField("COLOR_CODE").getString());
			}
			return v;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value)
				throws com.jalratro.econnect.session.RemoteException {
			// Runs only for a direct COLOR_ID entry, not while a product or class record is being
			// applied.
			if (currentRecord == null && prodClsRecord == null
					&& !value.isNull()) {
				// Without a picked record, the class must be known to look the color up within it.
				if (colorRecord == null) {
					if (set.isNull("PROD_CLS_ID")) {
						throw new ColumnRequiredException(set
								.getColumn("PROD_CLS_CODE"));
					}

					VariantHolder colorRecordSet = new VariantHolder();
					VariantHolder errorMessage = new VariantHolder();
					if (!ProductColorHelper.get(new Object[] {
							set.getBigDecimal("PROD_CLS_ID"),
							value.getBigDecimal() }, colorRecordSet,
							errorMessage))
						throw new RuntimeException((String) errorMessage.value);
					colorRecord = ((RecordSet) colorRecordSet.value)
							.getRecord(0);
				}
				try {
					// A picked color fills the class columns when the row has no class yet.
					if (set.isNull("PROD_CLS_ID")) {
						set.setBigDecimal("PROD_CLS_ID", colorRecord
								.getField("PROD_CLS_ID").getNumber());
						set.setString("PROD_CLS_CODE", colorRecord
								.getField("PROD_CLS_CODE").getString());
						set.setString("PROD_NAME",
								colorRecord.getField("PROD_NAME").getString());
						set.setString("SPEC_GRP_ID", colorRecord
								.getField("SPEC_GRP_ID").getString());
						set.setBigDecimal("QTY_DIGIT", colorRecord.getField(
								"QTY_DIGIT").getNumber());
					}
					// A single-edition product sets its edition when it differs from the row's.
					String edition = !BoolStr.getBoolean(
							colorRecord.getField("MULTI_EDITION").getString())
							&& !colorRecord.getField("EDITION").isNull()
							&& !colorRecord.getField("EDITION").getString()
									.equals(set.getString("EDITION")) ? colorRecord
							.getField("EDITION").getString()
							: null;
					if (edition != null)
						set.setString("EDITION", edition);
				} finally {
					colorRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Runs only when no product or color record is being applied.
			if (currentRecord == null && colorRecord == null) {
				String prodClsCode = value.getString();
				if (prodClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender
							.clearExtendedColumnValues(classColumnsFormula,
									(StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					VariantHolder errorMessage = new VariantHolder();
					// Looked up unless the picker record matches the code.
					if (prodClsRecord == null
							|| !prodClsRecord.getField("PROD_CLS_CODE")
									.getString().equals(prodClsCode)) {
						VariantHolder prodClsRecordSet = new VariantHolder();
						prodClsRecordSet.value = new TransientRecordSet[] { new TransientRecordSet(), null };
						if (!ProductClassHelper.get(prodClsCode, true,
								InternalReturnContractFrame.this,
								prodClsRecordSet, errorMessage))
							throw new Exception((String) errorMessage.value);
						prodClsRecord = ((RecordSet[]) prodClsRecordSet.value)[0]
								.getRecord(0);
						value.setString(prodClsRecord.getField("PROD_CLS_CODE")
								.getString());
					}
					// Same category prefix rule as for product codes.
					String prodCatId = masterDataSet.getString("PROD_CAT_ID");
					if (prodCatId.length() != 0
							&& !prodClsRecord.getField("PROD_CAT_ID")
									.getString().startsWith(prodCatId))
						throw new Exception(
								MessageFormat
										.format(
												resourceBundle
														.getString("MSG_PRODUCT_UNMATCH_WITH_PROD_CAT_ID"),
												new Object[] { prodClsCode,
														prodCatId }));

					if (masterDataSet.getString("IBC_NUM").length() > 0) {
						fillPricesFromContract(prodClsCode, true, dataSet);
					}

					try {
						dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
								.getField("PROD_CLS_ID").getNumber());

						// Priced after PROD_CLS_ID is written, since applyPrice reads it from the
						// row.
						applyPrice(dataSet);

						dataSet.setString("PROD_NAME", prodClsRecord.getField(
								"PROD_NAME").getString());
						dataSet.setString("SPEC_GRP_ID", prodClsRecord
								.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", prodClsRecord
								.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(classColumnsFormula,
										(StorageDataSet) dataSet, prodClsRecord);
						// Single-color and single-edition classes fill those columns.
						BigDecimal colorId = !BoolStr.getBoolean(
								prodClsRecord.getField("MULTI_COLOR")
										.getString())
								&& !prodClsRecord.getField("COLOR_ID").isNull() ? prodClsRecord
								.getField("COLOR_ID").getNumber()
								: null;
						String edition = !BoolStr.getBoolean(
								prodClsRecord.getField("MULTI_EDITION")
										.getString())
								&& !prodClsRecord.getField("EDITION").isNull() ? prodClsRecord
								.getField("EDITION").getString()
								: null;
						if (colorId != null)
							dataSet.setBigDecimal("COLOR_ID", colorId);
						if (edition != null)
							dataSet.setString("EDITION", edition);
					} finally {
						// Cleared in finally so a failed validation does not leave the record
						// behind for the next edit.
						prodClsRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			Variant v = null;
			RecordSet prodClsRecordSet = null;
			if ((prodClsRecordSet = ProductClassSelectDialog.select(
					InternalReturnContractFrame.this, conditionTree, false,
					false)) != null) {
				prodClsRecord = prodClsRecordSet.getRecord(0);
				v = new Variant(Variant.STRING);
				v.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
			}
			return v;
		}
	}

	private class DetailDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class DetailDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			adjustPrice(column);
			recalcAmounts(column);
		}
	}

	private class DetailDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			adjustPrice(column);
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Box spread rows reuse the detail TdDataSet's key validator.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			productDataSet.getKeysValidateListener().validate(dataSet,
					row);
		}
	}

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column changedColumn,
				Variant valueAfter) {
			// SAT_NUM: the SAT's eigen string fills the spec quantities, and a bulk spec is
			// cleared.
			if (changedColumn.getColumnName().equals("SAT_NUM")) {
				dataSet.setAssignedNull("SAT_ID");
				if (valueAfter.getString().length() == 0) {
					return;
				}

				if (!dataSet.isNull("BLK_SPEC_ID")) {
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}
				Record satRecord = SatHelper.getBySatNumber(dataSet
						.getString("SPEC_GRP_ID"), valueAfter.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();

				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", eigenString);
			} else if (changedColumn.getColumnName().equals("BLK_SPEC_NUM")) {
				// BLK_SPEC_NUM means one unit of the bulk spec. SAT_ID takes Global.UNKNOWN_ID as
				// a marker and EGN_STR becomes "<specId>=1", for example "305=1".
				if (!valueAfter.isNull() && valueAfter.getString().length() > 0) {
					if (productRecord == null) {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();
						try {
							if (!ProductHelper
									.getByNumber(
											new Object[] {
													dataSet
															.getString("PROD_CLS_CODE"),
													dataSet
															.getString("COLOR_CODE"),
													("#" + valueAfter
															.getString()),
													dataSet
															.getString("EDITION") },
											false, null, recordSet, errorMessage)) {
								throw new Exception((String) errorMessage.value);
							}
							productRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
						} catch (Exception ex) {
							throw new DataSetException(ex.getMessage());
						}
					}
					BigDecimal specId = productRecord.getField("SPEC_ID")
							.getNumber();
					productRecord = null;
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, dataSet, "QTY",
							true);
					dataSet.setBigDecimal("SAT_ID", (Global.UNKNOWN_ID));
					dataSet.setString("EGN_STR", eigenString);
					dataSet.setBigDecimal("BLK_SPEC_ID", specId);
				} else {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					if (((dataSet.getBigDecimal("SAT_ID"))).compareTo((Global.UNKNOWN_ID)) == 0)
						dataSet.setAssignedNull("SAT_ID");
				}
			} else if (changedColumn.getColumnName().startsWith("QTY$")) {
				// Editing a spec quantity of a SAT-based line detaches the line from its SAT.
				if (!dataSet.isNull("SAT_ID")) {
					if (!valueAfter.isNull() && !dataSet.isNull(changedColumn.getColumnName()) && valueAfter.getBigDecimal().compareTo(
							dataSet.getBigDecimal(changedColumn.getColumnName())) != 0
							|| valueAfter.isNull() != dataSet
									.isNull(changedColumn.getColumnName())) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID")) {
							dataSet.setAssignedNull("BLK_SPEC_NUM");
						}
					}
				}
			} else if ((changedColumn.getColumnName().equals("BOX"))
					&& (!valueAfter.isNull()) && !allowNegativeQty
					&& (valueAfter.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
				throw new DataSetException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
										new Object[] {
												DataModel.getDefault()
														.getCaption("IRC_BXI.BOX"),
												new Integer(0) }));
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		/**
		 * When a row loads, this restores COLOR_CODE and the spec quantities, and rebuilds the
		 * bulk spec columns when SAT_ID holds the marker. The spec id is the text before "=", so
		 * "305=1" gives 305.
		 */
		public void loadRow(int row, ReadWriteRow rwRow) {
			try {
				rwRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						rwRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception ex) {
			}
			String eigenString = rwRow.getString("EGN_STR");
			SpecHelper.fillInEigenString(rwRow.getString("EGN_STR"), rwRow,
					"QTY", true);
			if (!rwRow.isNull("SAT_ID") && rwRow.getBigDecimal("SAT_ID").compareTo((Global.UNKNOWN_ID)) == 0) {
				BigDecimal BlkSpecId = new BigDecimal(eigenString.split("=")[0]);
				rwRow.setBigDecimal("BLK_SPEC_ID", BlkSpecId);
				rwRow
						.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(
								BlkSpecId).getField("SPEC_NUM").getString());
			} else {
				rwRow.setAssignedNull("BLK_SPEC_ID");
				rwRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// Resets the underlying set with events switched off, so no listeners fire during the
			// refresh.
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		/**
		 * Same reset after each store.
		 */
		public void dataStored(StoreEvent ev) {
			bxiDataSet2.enableDataSetEvents(false);
			try {
				bxiDataSet2.reset();
			} finally {
				bxiDataSet2.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * IBC number whose prices loadContract has cached; afterNavigate clears it.
	 */
	private String loadedContractNum = null;

	private RecordSet contractPriceSet = null;

	private RecordSet contractBxiSet = null;

	/**
		 * 
		 * <p>Description: 按发货方式校验用户与提货仓库/收货仓库</p>
		 * 
		 */
		private boolean validateWarehouseUser(String maintainedUser, VariantHolder<String> message) {
				// The warehouse privilege the user needs follows delivMode. With any other mode,
				// either warehouse suffices.
				if (delivMode.equals("DELIVER")) {
						if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message))
								return false;
				} else if (delivMode.equals("RECEIVER")) {
						if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message))
								return false;
				} else if (delivMode.equals("DELIVER AND RECEIVER")) {
						if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message)
										|| !SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message)) {
								return false;
						}
				} else {
						if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message)
										&& !SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message)) {
								return false;
						}
				}
				return true;
		}

		@Override
		protected void afterNavigate() {
				super.afterNavigate();
				// Forces a contract price reload and recomputes the stock lookup for the newly
				// shown contract.
				loadedContractNum = null;
				this.prepareStockLookup();
		}

		@Override
		protected void afterCancel() {
				super.afterCancel();
				this.prepareStockLookup();
		}

		/**
		 * 
		 * 
		 * 
		 * <p>Description: 确认是否清除明细. 如果明细行数大于 0 时
		 *  询问用户, 否则什么也不做并返回 true. 如果用户
		 *  选择清除时会清除掉所有明细行并返回 true, 否则返回 false</p>
		 * 
		 * @param markedProperty
		 * @return true - 通过; false - 不通过;
		 */
		private boolean confirmClearDetails(String markedProperty) {
				// Both line sets count, and clearing removes both.
				if (this.detailDataSet.getRowCount() > 0 || this.bxiDataSet.getRowCount() > 0) {
						if (JOptionPane.showConfirmDialog(InternalReturnContractFrame.this, MessageFormat.format(DataModel
										.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), markedProperty), this
										.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
								return false;
						} else {
								this.detailDataSet.deleteAllRows();
								this.bxiDataSet.deleteAllRows();
						}
				}
				return true;
		}

		/**
		 *
		 *
		 * <p>Description: 确保合同价格数据集与自动行数据集已经装载</p>
		 */
		private void loadContract() throws RemoteException, Exception {
				// Fetched once per IBC number. Slot 1 holds the price lines and slot 2 the box
				// lines.
				if (!masterDataSet.getString("IBC_NUM").equals(loadedContractNum)) {
						InternalContract contract = new RMIProxy(
										Consumer.getDefaultConsumer().getSession())
										.newStub(InternalContract.class);
						VariantHolder<RecordSet[]> assistValues = new VariantHolder<RecordSet[]>();
						assistValues.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), null };
						VariantHolder<String> errorMessage = new VariantHolder<String>();
						BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
						loadedContractNum = masterDataSet.getString("IBC_NUM");
						if (!contract.get(new Object[] { unitId, loadedContractNum }, (VariantHolder) assistValues,
										errorMessage)) {
								throw new Exception(errorMessage.value);
						}
						contractPriceSet = assistValues.value[1];
						contractBxiSet = assistValues.value[2];
				}
		}

		/**
		 *
		 *
		 * <p>Description: 从合同中取价</p>
		 */
		private void fillPricesFromContract(String objCode, boolean isClassCode, DataSet objDataSet)
						throws RemoteException, Exception  {
				loadContract();
				int row = -1;
				if (isClassCode) {
						// Row -1 means not found.
						row = contractPriceSet.locate(0, "PROD_CLS_CODE", objCode, 0);
				} else {
						row = contractPriceSet.locate(0, "PROD_CODE", objCode, 0);
				}
				if (row >= 0) {
						objDataSet.setBigDecimal("UNIT_PRICE", contractPriceSet.getRecord(row)
										.getField("UNIT_PRICE").getNumber());
						objDataSet.setBigDecimal("DISC_RATE", contractPriceSet.getRecord(row).getField(
										"DISC_RATE").getNumber());
						objDataSet.setBigDecimal("FNL_PRICE", contractPriceSet.getRecord(row).getField(
										"FNL_PRICE").getNumber());
						objDataSet.setBigDecimal("TAX_RATE", contractPriceSet.getRecord(row).getField(
										"TAX_RATE").getNumber());
						objDataSet.setBigDecimal("MK_UNIT_PRICE", contractPriceSet.getRecord(row).getField(
										"MK_UNIT_PRICE").getNumber());
				} else {
						if (isClassCode) {
								throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
												"MSG_PROD_CLS_NOT_FOUND_IN_DOC"), DataModel.getDefault().getCaption("IBC"),
												masterDataSet.getString("IBC_NUM"), objCode));
						} else {
								throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
												"MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel.getDefault().getCaption("IBC"),
												masterDataSet.getString("IBC_NUM"), objCode));
						}
				}
		}

		/**
		 *
		 *
		 * <p>Description: 从合同检查自动行</p>
		 */
		private void checkBxiInContract(String clsCode, BigDecimal colorId, String edition,
						String egnStr, DataSet objDataSet) throws RemoteException, Exception  {
				// Ensures the contract is loaded before the box line is checked against it.
				loadContract();
				int row = -1;
				row = contractBxiSet.locate(0, new String[] { "PROD_CLS_CODE", "COLOR_ID",
								"EDITION", "EGN_STR" }, new Object[] { clsCode, colorId,
								edition, egnStr }, 0);
				// a line missing from the contract is only allowed when SPL_ENABLED is set
				if (row < 0 && !BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
										"MSG_BXI_NOT_FOUND_IN_DOC"), DataModel.getDefault().getCaption("IBC"),
										masterDataSet.getString("IBC_NUM"), ProductBxiHelper.getDescription(new Object[] { clsCode, colorId,
														edition, egnStr })));
				}
		}

	/**
	 * 完成入库动作
	 */
	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

	/**
	 * 重启入库动作
	 */
	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

	/**
	 * BXI新增动作
	 */
	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private IrcTypeControl typeControl = new IrcTypeControl();

	private IrcTypeControl ircTypeControl = new IrcTypeControl();

	private BigDecimal lastProdId = null;

	private BigDecimal lastColorId = null;

	private BigDecimal lastSizeId = null;

	private PriceValue unitPriceValue = null;

	private PriceValue finalPriceValue = null;

	private Record prodRecord = null;

	private Record colorRecord = null;

	private Record sizeRecord = null;

	private Record editionRecord = null;

	private Record delivWarehRecord = null;

	private Record rcvWarehRecord = null;

	private Record categoryRecord = null;

	private Record vendorRecord = null;

	private Record settleUnitRecord = null;

	private int editingRow = -1;

	private String lastBarcode = null;

	private RecordSet sizeGroupRecords = null;

	private RecordSet priceRecords = null;

	private JLabel returnReasonLabel;

	private JdbComboBox returnReasonComboBox;

	private JLabel reasonDescLabel;

	private JdbTextField reasonDescField;

	private JLabel returnTypeLabel;

	private JdbComboBox returnTypeComboBox;

	private StorageDataSet returnTypeDataSet;

	private JLabel urgencyLabel;

	private JdbComboBox urgencyComboBox;

	private JLabel deliveryModeLabel;

	private JdbComboBox deliveryModeComboBox;

	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

	private ImportSrcDocAction importSrcDocAction = new ImportSrcDocAction();

	private JdbButton prodCatButton;

	private JdbTextField prodCatIdField;

	private JdbTextField prodCatNameField;

	private JPanel prodCatIdPanel;

	private JLabel prodCatNameLabel;

	/**
	 * 自定义条件
	 */
	protected void prepareConditions() {

		// Picker for filter conditions. A multi-selection returns an array of codes.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "DELIV_FSCL_UNIT_CODE", "RCV_FSCL_UNIT_CODE", "SRC_DOC_UNIT_CODE",
						"DELIV_WAREH_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {

							@Override
							public boolean pick(ConditionItem ci, VariantHolder<Object> value) {
								Object newValue = null;
								RecordSet result = null;

								if (ci.name.equals("DELIV_FSCL_UNIT_CODE") || ci.name.equals("RCV_FSCL_UNIT_CODE") || ci.name.endsWith("SRC_DOC_UNIT_CODE")) {
									if ((result = SysOwnerUnitSelectDialog.select(InternalReturnContractFrame.this,
													(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "PT", null, true, true)) != null) {
										if (result.recordCount() > 1) {
											newValue = new String[result.recordCount()];

											for (int i = 0; i < result.recordCount(); i++)
												((String[]) newValue)[i] = result.getRecord(i).getField("UNIT_CODE").getString();
										} else
											newValue = result.getRecord(0).getField("UNIT_CODE").getString();
									}
								} else if (ci.name.equals("DELIV_WAREH_NUM") || ci.name.equals("RCV_WAREH_NUM")) {
									if ((result = SysOwnerUnitSelectDialog.select(InternalReturnContractFrame.this,
													(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true,
													ci.name.equals("RCV_WAREH_NUM") ? "INTERNAL_CONTRACT_VIEW" : null)) != null) {
										if (result.recordCount() > 1) {
											newValue = new String[result.recordCount()];

											for (int i = 0; i < result.recordCount(); i++)
												((String[]) newValue)[i] = result.getRecord(i).getField("UNIT_NUM").getString();
										} else
											newValue = result.getRecord(0).getField("UNIT_NUM").getString();
									}
								} else if ((ci.name.equals("OPR_NUM") || ci.name.equals("CHKR_NUM"))
												&& (result = SysOwnerPersonnelSelectDialog.select(InternalReturnContractFrame.this,
																(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) != null) {
									if (result.recordCount() > 1) {
										newValue = new String[result.recordCount()];

										for (int i = 0; i < result.recordCount(); i++)
											((String[]) newValue)[i] = result.getRecord(i).getField("PRSNL_NUM").getString();
									} else
										newValue = result.getRecord(0).getField("PRSNL_NUM").getString();
								}

								if (newValue != null)
									value.value = newValue;

								return newValue != null;
							}
						});
	}

	/**
	 * 保存前逻辑
	 */
	protected boolean beforeSave() {
		boolean enabled;

		// For box contracts, the product lines are rebuilt from the box lines before saving.
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			enabled = true;

			// 已修改的行取原始的BXI允许状态
			if ((masterDataSet.getStatus() & 2) != 0) {
				DataRow row = new DataRow(masterDataSet);

				// For a modified row, the original BXI_ENABLED decides whether the old lines are
				// reset or deleted.
				masterDataSet.getOriginalRow(masterDataSet, row);
				enabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
			}

			if (enabled)
				detailDataSet.reset();
			else
				detailDataSet.deleteAllRows();

			// Passes the box set's QTY and BOX columns, the detail set and the key and product
			// columns to mergeTdDeltaToDataSet, so the detail set reflects the box lines when
			// saved.
			DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] { "QTY" }, new String[] { "BOX" }, detailDataSet,
							new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID", "PROD_CODE" },
							new String[] { "QTY" });
		}

		// Never blocks the save.
		return true;
	}

	/**
	 * 核查权限
	 */
	protected void checkPrivileges() throws Exception {
		// Each privilege is checked against Global.UNKNOWN_ID. Warehouse-specific checks happen in
		// validateWarehouseUser.
		VariantHolder holder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_VIEW", Global.UNKNOWN_ID, holder);
		this.canInsert = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_ADD", Global.UNKNOWN_ID, holder);
		this.canModify = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_MODIFY", Global.UNKNOWN_ID, holder);
		this.canDelete = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_DELETE", Global.UNKNOWN_ID, holder);
	}

	/**
	 * 显示状态
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		// With no current contract, all workflow actions are off.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.closeAction.setEnabled(false);
			this.reuseAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.completeReceiveAction.setEnabled(false);
			this.restartReceiveAction.setEnabled(false);
		}
	}

	/**
	 * 显示细节状态
	 */
	@Override
	protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// Product lines are editable only for non-box contracts.
		this.detailEditables.put(this.detailDataSet, !bxiEnabled);

		super.showDetailStatus();
		// The data collector import needs new-line permission and both a device and a format file
		// configured.
		boolean enabled = this.detailNewAction.isEnabled() && this.dataCollectorDevice != null && this.dataCollectorDevice.length() > 0
						&& this.dataCollectorFormatFile != null && this.dataCollectorFormatFile.length() > 0;
		this.detailImportFromDcAction.setEnabled(!enabled);
		this.detailImportFromDcAction.setEnabled(enabled);
		boolean importEnabled = (this.detailNewAction.isEnabled() && this.detailBatchAction.isEnabled()) || this.bxiNewAction.isEnabled();
		this.importSrcDocAction.setEnabled(!importEnabled);
		this.importSrcDocAction.setEnabled(importEnabled);
	}

	/**
	 * 判断是否能修改单据状态
	 */
	protected boolean canModifyRow() {
			String progress = this.masterDataSet.getString("PROGRESS");
			boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
			boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
			// Only PG contracts that are neither suspended nor cancelled can be edited.
			if(progress.equals("PG") && !suspended && !cancelled) {
				return true;	
			}else {
				return false;
			}
	}

	/**
	 * 判断是否能删除单据状态
	 */
	protected boolean canDeleteRow() {
			String progress = this.masterDataSet.getString("PROGRESS");
			boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
			boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
			// PG or CN contracts that are neither suspended nor cancelled can be deleted.
			if((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
				return true;	
			}else {
				return false;
			}
	}

	/**
	 * 显示行状态
	 */
	@Override
	protected void showRowStatus() {
		boolean enabled;
		VariantHolder holder;

		if (this.rowStatusLocked)
			return;

		// Rebuilds the category bound from PROD_CAT_ID for both input panels.
		this.conditionTree.setRoot(new ConditionJointNode("AND"));

		String progressCat = this.masterDataSet.getString("PROD_CAT_ID");
		ConditionLeafNode conditionLeafNode;

		if (progressCat.length() != 0) {
			conditionLeafNode = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
			conditionLeafNode.setString(progressCat);
			this.conditionTree.addChildLast(this.conditionTree.getRoot(), conditionLeafNode);
		}

		this.productInputPanel.setBound(this.conditionTree);
		this.bxiInputPanel.setBound(this.conditionTree);
		// The type flags drive the required-label colors and price editability.
		this.typeControl.load(this.masterDataSet.getString("IRC_TYPE"), this.typeDataSet);
		this.delivWarehNumLabel.setForeground(this.typeControl.delivWarehRequired ? SystemColor.activeCaption : null);
		this.ircFlagLabelL.setForeground(this.typeControl.rcvWarehRequired ? SystemColor.activeCaption : null);
		this.hyperlinkLabel.setForeground(this.typeControl.ibcRequired ? SystemColor.activeCaption : null);
		this.detailDataSet.getColumn("UNIT_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
		this.detailDataSet.getColumn("DISC_RATE").setEditable(!this.typeControl.fixedUnitPrice);
		this.detailDataSet.getColumn("FNL_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
		this.detailDataSet.getColumn("TAX_RATE").setEditable(!this.typeControl.fixedUnitPrice || !this.taxRateFixed);
		this.detailDataSet.getColumn("TAX").setEditable(!this.typeControl.fixedUnitPrice || !this.taxRateFixed ? this.taxEditable : false);
		this.bxiDataSet.getColumn("UNIT_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
		this.bxiDataSet.getColumn("DISC_RATE").setEditable(!this.typeControl.fixedUnitPrice);
		this.bxiDataSet.getColumn("FNL_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
		this.bxiDataSet.getColumn("TAX_RATE").setEditable(!this.typeControl.fixedUnitPrice || !this.taxRateFixed);
		// The category field is usable only on updatable rows of a type without a fixed category.
		this.numField.setEditable(this.masterDataSet.isEnableUpdate() ? this.typeControl.prodCatId == null || this.typeControl.prodCatId.length() <= 0 : false);
		this.newButton.setEnabled(this.masterDataSet.isEnableUpdate() ? this.typeControl.prodCatId == null || this.typeControl.prodCatId.length() <= 0 : false);
		this.splEnabledBox.setEnabled(this.masterDataSet.isEnableUpdate() ? this.typeControl.splEnabledAlt : false);
		this.bxiEnabledBox.setEnabled(this.masterDataSet.isEnableUpdate() ? this.typeControl.bxiEnabledAlt : false);
		enabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));

		// Leaves the box tab when box input is off, then enables or disables the tab.
		if (!enabled && this.detailPane.getSelectedComponent() == this.bxiPanel)
			this.detailPane.setSelectedComponent(this.detailPanel);

		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), enabled);

		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);
		enabled = false;
		boolean enabled1 = false;
		boolean enabled2 = false;
		boolean enabled3 = false;
		boolean enabled4 = false;
		boolean enabled6 = false;
		boolean enabled7 = false;
		boolean enabled8 = false;
		boolean enabled5 = false;
		boolean enabled9 = false;
		boolean enabled10 = false;
		holder = new VariantHolder();

		// Workflow actions are computed only for unmodified data. With several list rows selected,
		// each action must be allowed for every one of them.
		if (!this.isModified())
			if (this.listTable.getSelectedRowCount() > 1) {
				boolean z = this.masterLoading;

				this.masterLoading = true;
				// Walks the selected rows with events off and returns to the saved row in finally.
				this.masterDataSet.enableDataSetEvents(false);

				int i = this.masterDataSet.getRow();

				try {
					int[] selectedRows = this.listTable.getSelectedRows();

					enabled = true;
					enabled1 = true;
					enabled2 = true;
					enabled3 = true;
					enabled4 = true;
					enabled6 = true;
					enabled7 = true;
					enabled5 = true;
					enabled8 = true;
					enabled9 = this.batchFlag;
					enabled10 = this.batchFlag;

					for (int row : selectedRows) {
						this.masterDataSet.goToRow(row);
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
						// Each flag is ANDed over the rows, so one selected contract that fails
						// disables the action for all.
						enabled = enabled && progress.equals("PG") && !suspended
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CONFIRM", holder);
						enabled1 = enabled1 && progress.equals("CN") && !suspended && !cancelled
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REDO", holder);
						enabled2 = enabled2 && progress.equals("CN") && !suspended && !cancelled
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CHECK", holder);
						enabled5 = enabled5 && progress.equals("CL") && !suspended && !cancelled
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REUSE", holder);
						enabled3 = enabled3 && progress.equals("CK") && !suspended && !cancelled
										&& this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_UNCHECK", holder);
						enabled4 = enabled4 && !suspended && !cancelled && !progress.equals("RD")
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_SUSPEND", holder);
						enabled6 = enabled6 && suspended && !cancelled && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_RESUME", holder);
						enabled7 = enabled7 && progress.equals("CK") && !suspended && !cancelled
										&& BoolStr.getBoolean(this.masterDataSet.getString("MULTI_IMPL")) && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0
										&& this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CLOSE", holder);
						enabled8 = enabled8 && !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
										&& this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0
										&& this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_ABOLISH", holder);
						enabled9 = enabled9 && !suspended && !cancelled && progress.equals("DD");
						enabled10 = enabled10 && !suspended && !cancelled && progress.equals("RD");
					}

				} finally {
					this.masterDataSet.goToRow(i);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = z;
				}
			} else {
				// For a single contract: confirm needs PG; redo and check need CN; uncheck needs
				// CK with no open tasks; suspend anything not RD; resume needs suspended; close
				// needs CK with MULTI_IMPL and no tasks; abolish needs PG, CN or CK with no tasks;
				// reuse needs CL.
				boolean enabled12 = progress.equals("PG") && !suspended;
				boolean enabled13 = progress.equals("CN") && !suspended && !cancelled;
				boolean enabled14 = progress.equals("CN") && !suspended && !cancelled;
				boolean enabled15 = progress.equals("CK") && !suspended && !cancelled && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0
								&& this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0;
				boolean enabled16 = !suspended && !cancelled && !progress.equals("RD");
				boolean enabled17 = suspended && !cancelled;
				boolean enabled18 = progress.equals("CK") && !suspended && !cancelled && BoolStr.getBoolean(this.masterDataSet.getString("MULTI_IMPL"))
								&& this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0;
				boolean enabled19 = !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
								&& this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0;
				boolean enabled20 = progress.equals("CL") && !suspended && !cancelled;

				// Each state test is combined with the user's privilege on the relevant warehouse.
				enabled = enabled12 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CONFIRM", holder);
				enabled1 = enabled13 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REDO", holder);
				enabled2 = enabled14 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CHECK", holder);
				enabled5 = enabled20 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REUSE", holder);
				enabled3 = enabled15 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_UNCHECK", holder);
				enabled4 = enabled16 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_SUSPEND", holder);
				enabled6 = enabled17 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_RESUME", holder);
				enabled7 = enabled18 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CLOSE", holder);
				enabled8 = enabled19 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_ABOLISH", holder);
				enabled9 = this.batchFlag && !suspended && !cancelled && progress.equals("DD");
				enabled10 = this.batchFlag && !suspended && !cancelled && progress.equals("RD");
			}

		this.confirmAction.setEnabled(!enabled);
		this.confirmAction.setEnabled(enabled);
		this.redoAction.setEnabled(!enabled1);
		this.redoAction.setEnabled(enabled1);
		this.checkAction.setEnabled(!enabled2);
		this.checkAction.setEnabled(enabled2);
		this.uncheckAction.setEnabled(!enabled3);
		this.uncheckAction.setEnabled(enabled3);
		this.suspendAction.setEnabled(!enabled4);
		this.suspendAction.setEnabled(enabled4);
		this.resumeAction.setEnabled(!enabled6);
		this.resumeAction.setEnabled(enabled6);
		this.closeAction.setEnabled(!enabled7);
		this.closeAction.setEnabled(enabled7);
		this.reuseAction.setEnabled(!enabled5);
		this.reuseAction.setEnabled(enabled5);
		this.abolishAction.setEnabled(!enabled8);
		this.abolishAction.setEnabled(enabled8);
		this.completeReceiveAction.setEnabled(!enabled9);
		this.completeReceiveAction.setEnabled(enabled9);
		this.restartReceiveAction.setEnabled(!enabled10);
		this.restartReceiveAction.setEnabled(enabled10);
	}

	/**
	 * 初始化过滤器
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		// With 7 days, TO_DATE is today and FROM_DATE six days earlier, so the range covers seven
		// days including today.
		if (this.defaultDaysInDocFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String fieldName = "DOC_DATE#TO_DATE";

			if (filter.hasColumn(fieldName) != null)
				filter.setDate(fieldName, new Date(calendar.getTimeInMillis()));

			fieldName = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(fieldName) != null) {
				calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
				filter.setDate(fieldName, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * 细节批次
	 */
	protected void detailBatch() {
		int i = 0;
		RecordSet result = null;

		// Multi-select product picker; each selection gets a line with quantity 1.
		if ((result = ProductSelectDialog.select(this, this.stockLookupType, this.stockLookupParams, this.conditionTree, null, true, false)) != null) {
			// A blank new row is discarded rather than posted.
			if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID"))
				this.detailDataSet.cancel();
			else
				this.detailDataSet.post();

			for (i = 0; i < result.recordCount(); ++i) {
				this.currentRecord = result.getRecord(i);
				this.detailDataSet.insertRow(false);
				this.detailDataSet.setString("PROD_CODE", this.currentRecord.getField("PROD_CODE").getString());

				if (this.detailTable.getDataSet() == this.productDataSet)
					try {
						this.applyPrice(this.detailDataSet);
					} catch (Exception ex) {
						throw new DataSetException(ex.getMessage());
					}

				this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				this.detailDataSet.post();
			}
		}
	}

	//确认操作处理流程
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

		// Registers the print with the document key before reporting.
		if (!DocPrintHelper.register("IRC", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet
				.getString("IRC_NUM"), message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	protected Object buildReportDataSource(String tag) {
		// The report tag's detailIndex property is 1-based, so 1 gives the first entry of
		// detailDataSets.
		return detailDataSets.get(Integer
				.parseInt(ReportBuilder.getProperty("IRC", tag, "detailIndex")) - 1);
	}

	protected void validateMaster(ReadWriteRow argRow, ReadRow parentRow) throws Exception {
		if (argRow.getString("IRC_TYPE").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("IRC_TYPE"), ircTypeComboBox);
		}

		if (argRow.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("BXI_ENABLED"), bxiEnabledBox);
		}

		// Reloads the type flags for the row being validated.
		typeControl.load(argRow.getString("IRC_TYPE"), typeDataSet);

		if (typeControl.delivWarehRequired && argRow.getString("DELIV_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
		}

		if (typeControl.rcvWarehRequired && argRow.getString("RCV_WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
		}

		// The delivering and receiving warehouses must differ.
		if (argRow.getString("DELIV_WAREH_NUM").length() != 0
				&& argRow.getString("DELIV_WAREH_NUM").equals(argRow.getString("RCV_WAREH_NUM"))) {
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
					"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"), argRow.getColumn("DELIV_WAREH_NUM")
					.getCaption(), argRow.getColumn("RCV_WAREH_NUM").getCaption()));
		}

		if (argRow.getString("IBC_REQD").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("IBC_REQD"), ibcReqdField);
		}

		if (argRow.getString("IBC_REQD").equals("T") && argRow.getString("IBC_NUM").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("IBC_NUM"), ibcNumField);
		}

		if (argRow.getString("MULTI_IMPL").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("MULTI_IMPL"), multiImplComboBox);
		}

		if (argRow.getString("SPL_ENABLED").length() == 0) {
			throw new ColumnRequiredException(argRow.getColumn("SPL_ENABLED"), splEnabledComboBox);
		}

		// Semicolon-separated list of extra master columns that must be filled in.
		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			// Blank strings count as missing. The first missing column's component is found and
			// its tab selected before the error is thrown.
			for (String fieldName : mandatoryFields.split(";")) {
				if (fieldName.length() == 0)
					continue;

				if (masterDataSet.hasColumn(fieldName) == null) {
					continue;
				}

				if (masterDataSet.isNull(fieldName)
						|| (masterDataSet.getColumn(fieldName).getDataType() == Variant.STRING && masterDataSet
								.getString(fieldName).trim().equals(""))) {
					Component c = null;

					for (Iterator i = masterComponents.keySet().iterator(); i.hasNext();) {
						Object comp = i.next();

						if ((comp instanceof ColumnAware)
								&& ((ColumnAware) comp).getColumnName() != null
								&& ((ColumnAware) comp).getColumnName().equals(fieldName)
								&& ((comp instanceof Component))) {
							c = (Component) comp;
							break;
						}
					}

					if (c != null) {
						for (Component com : detailPane.getComponents()) {
							if ((com instanceof Container) && ((Container) com).isAncestorOf(c)) {
								detailPane.setSelectedComponent(com);
								break;
							}
						}
					}

					throw new ColumnRequiredException(argRow.getColumn(fieldName), c);
				}
			}
		}
	}

	protected void validateDetail(DataSet argDataSet, ReadWriteRow argRow, ReadRow parentRow)
			throws Exception {
		// Each failing check selects the relevant tab so the table with the error is visible.
		if (argDataSet == detailDataSet) {
			if (argRow.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("PROD_CODE"), detailTable);
			}

			if (argRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("UNIT_PRICE"), detailTable);
			}

			if (argRow.isNull("TAX_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("TAX_RATE"), detailTable);
			}

			if (argRow.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("DISC_RATE"), detailTable);
			}

			if (argRow.isNull("FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("FNL_PRICE"), detailTable);
			}

			if (argRow.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("QTY"), detailTable);
			}

			// New rows always get a fresh LINE_NUM, while ROW_NUM is assigned only when missing.
			if (argRow.isNull("LINE_NUM") || argDataSet.isEditingNewRow()) {
				argRow.setBigDecimal("LINE_NUM", argDataSet.getBigDecimal("MAX_LINE_NUM").add(
						BigDecimal.ONE));
			}

			if (argRow.isNull("ROW_NUM")) {
				argRow.setBigDecimal("ROW_NUM", argDataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
			}

			DocChecker.validatePrice(argRow, null);
		} else if (argDataSet == bxiDataSet) {
			if (argRow.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("PROD_CLS_CODE"), bxiTable);
			}

			if (argRow.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("COLOR_CODE"), bxiTable);
			}

			if (argRow.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("UNIT_PRICE"), bxiTable);
			}

			if (argRow.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("BOX"), bxiTable);
			}

			if (!freeBxiAllowed && argRow.isNull("SAT_ID")) {
				throw new ColumnRequiredException(argRow.getColumn("SAT_NUM"), bxiTable);
			}

			// The spec string is computed from the spec quantities for free boxes, and is
			// otherwise EGN_STR without its owner part.
			String spec = argRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(argRow, "SPEC_GRP_ID",
					"QTY") : SpecHelper.stripEigenStringOwner(argRow.getString("EGN_STR"));

			if (spec.length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}

				throw new ColumnRequiredException(argRow.getColumn("EGN_STR"), bxiTable);
			}

			if (masterDataSet.getString("IBC_NUM").length() > 0) {
				try {
					checkBxiInContract(argRow.getString("PROD_CLS_CODE"),
							argRow.getBigDecimal("COLOR_ID"), argRow.getString("EDITION"),
							spec, argDataSet);
				} catch (Exception ex) {
					throw new Exception(ex.getMessage());
				}
			}

			if (argRow.isNull("LINE_NUM") || argDataSet.isEditingNewRow()) {
				argRow.setBigDecimal("LINE_NUM", argDataSet.getBigDecimal("MAX_LINE_NUM").add(
						BigDecimal.ONE));
			}

			// UNIT_QTY records the number of pieces per box.
			argRow.setBigDecimal("UNIT_QTY", argRow.getBigDecimal("QTY$SUM"));

			// With a receiving warehouse, free boxes (when bindWhenFree) and SAT boxes (when fixed
			// binding) have their eigen string bound to it. Bulk boxes are never bound.
			if (!masterDataSet.isNull("RCV_WAREH_ID")) {
				if (argRow.isNull("BLK_SPEC_ID")) {
					if (argRow.isNull("SAT_ID")) {
						SpecHelper.checkFreeBxi(argRow.getBigDecimal("UNIT_QTY"));
						if (bindWhenFree) {
							spec = SpecHelper.bindEigenStringOwner(spec, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
						}
					} else if (bxiUnitFixedBinding) {
						spec = SpecHelper.bindEigenStringOwner(spec, masterDataSet.getBigDecimal("RCV_WAREH_ID"));
					}
				}

				argRow.setString("EGN_STR", spec);
			}

			DocChecker.validatePrice(argRow, null);
		}
	}

	/**
	 * Recomputes VAL, TAX and MKV from the changed column.
	 */
	private void recalcAmounts(Column argCol) {
		// Skip nested calls caused by the columns set below.
		if (currentColumn != null) {
			return;
		}

		DataSet ds = argCol.getDataSet();

		if (ds.isNull("QTY")) {
			ds.setAssignedNull("VAL");
			ds.setAssignedNull("TAX");
			ds.setAssignedNull("MKV");

			return;
		}

		try {
			currentColumn = argCol.getColumnName();

			if (currentColumn.equals("QTY") || currentColumn.equals("FNL_PRICE")) {
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("VAL");
				} else {
					// VAL = FNL_PRICE × QTY, for example 11.5 × 4 = 46.
					ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()
							* ds.getBigDecimal("QTY").doubleValue()));
				}
			}

			if (currentColumn.equals("QTY") || currentColumn.equals("TAX_RATE")
					|| currentColumn.equals("FNL_PRICE")) {
				if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("TAX");
				} else {
					// TAX = VAL / (1 + rate) × rate, for example 46 / 1.15 × 0.15 = 6.
					ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL").doubleValue()
							/ (1. + ds.getBigDecimal("TAX_RATE").doubleValue())
							* ds.getBigDecimal("TAX_RATE").doubleValue()));
				}
			}

			if (currentColumn.equals("TAX")) {
				// The reverse: rate = TAX / (VAL − TAX), for example 6 / 40 = 0.15.
				ds.setBigDecimal("TAX_RATE", new BigDecimal(ds.getBigDecimal("TAX").doubleValue()
						/ ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX")).doubleValue()));
			}

			if (currentColumn.equals("QTY") || currentColumn.equals("MK_UNIT_PRICE")) {
				if (ds.isNull("MK_UNIT_PRICE")) {
					ds.setAssignedNull("MKV");
				} else {
					// MKV = MK_UNIT_PRICE × QTY.
					ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal("MK_UNIT_PRICE").doubleValue()
							* ds.getBigDecimal("QTY").doubleValue()));
				}
			}
		} finally {
			currentColumn = null;
		}
	}

	// Calls the server method matching the action for every selected contract in the background,
	// then reloads the returned entities.
	private void runAction(Action action) {
		// The selected rows and the saved position are captured before the worker starts.
		final int rows[] = listTable.getSelectedRows();
		final long savedMasterRow = masterDataSet.getInternalRow();
		final long[] internalRows = (rows.length > 1) ? new long[rows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String mname = "";

				if (action instanceof ConfirmAction) {
					mname = "confirm";
				} else if (action instanceof RedoAction) {
					mname = "redo";
				} else if (action instanceof CheckAction) {
					mname = "check";
				} else if (action instanceof UncheckAction) {
					mname = "uncheck";
				} else if (action instanceof SuspendAction) {
					mname = "suspend";
				} else if (action instanceof ResumeAction) {
					mname = "resume";
				} else if (action instanceof AbolishAction) {
					mname = "abolish";
				} else if (action instanceof CompleteReceiveAction) {
					mname = "completeReceive";
				} else if (action instanceof RestartReceiveAction) {
					mname = "restartReceive";
				} else if (action instanceof CloseAction) {
					mname = "close";
				} else if (action instanceof ReuseAction) {
					mname = "reuse";
				}

				// Each action maps to an InternalReturnContract method taking the key, the entity
				// holder and the message holder.
				Method method = InternalReturnContract.class.getMethod(mname, new Class[] { Object.class,
						VariantHolder.class, VariantHolder.class });

				InternalReturnContract bocStub = new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(InternalReturnContract.class);

				VariantHolder message = new VariantHolder();
				VariantHolder entity = new VariantHolder();

				if (internalRows != null) {
					boolean masterLoadingOld = masterLoading;
					masterLoading = true;

					masterDataSet.enableDataSetEvents(false);

					Object re[] = new Object[internalRows.length];

					try {
						for (int i = 0; i < internalRows.length; i++) {
							masterDataSet.goToRow(rows[i]);
							// Internal row locators let the hook return to each contract after the
							// reloads.
							internalRows[i] = masterDataSet.getInternalRow();

							RecordSet[] sets = new RecordSet[3];
							sets[0] = new RecordSet();
							entity.value = sets;

							// buildKey is called after moving to each row, so it keys that
							// contract.
							if (!((Boolean) method.invoke(bocStub, buildKey(), entity, message))
									.booleanValue()) {
								throw new RemoteException((String) message.value);
							}

							re[i] = entity.value;
						}

						return re;
					} finally {
						masterDataSet.goToInternalRow(savedMasterRow);

						masterLoading = masterLoadingOld;

						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					RecordSet[] sets = new RecordSet[3];
					sets[0] = new RecordSet();
					entity.value = sets;
					if (!((Boolean) method.invoke(bocStub, buildKey(), entity, message)).booleanValue()) {
						throw new RemoteException((String) message.value);
					}

					return entity.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object arg) {
				worker.setHook(null);

				if (internalRows != null) {
					boolean masterLoadingOld = masterLoading;
					masterLoading = true;

					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < internalRows.length; i++) {
							masterDataSet.goToInternalRow(internalRows[i]);
							loadEntity(((RecordSet[]) ((Object[]) arg)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(savedMasterRow);

						masterLoading = masterLoadingOld;

						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) arg);
				}

				showStatus();
			}
		});
		worker.start();
	}

	//回退操作处理流程
	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	private class SrcDocNumMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// Opens the source document by SRC_DOC_TYPE and the key made of SRC_DOC_UNIT_ID and
			// the number.
			if ( (e.getClickCount() >= 2) && (masterDataSet.getRowCount() > 0)
					&& (srcDocNumField.getText().trim().length() > 0)) {
				ConditionTree conditionTree = null;
				String sNum = null;
				String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
				BigDecimal srcDocUnitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");

				DocHelper.showByKey(InternalReturnContractFrame.this,
														srcDocType,
														new Object[] {srcDocUnitId, srcDocNumField.getText()
				});
			}
		}

	}

	//检查操作处理流程
	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	//取消检查操作处理流程
	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	//暂停操作处理流程
	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	//恢复操作处理流程
	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	//结单操作处理流程
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(closeAction);
		}
	}

	//重新启用操作处理流程
	private class ReuseAction extends AbstractAction {

		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(reuseAction);
		}
	}

	//作废操作处理流程
	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);

		}

		public void actionPerformed(ActionEvent e) {
			// Asks for confirmation before abolishing.
			if (JOptionPane.showConfirmDialog(InternalReturnContractFrame.this,
											  MessageFormat.format(DataModel.
					getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("IRC")),
											  getTitle(),
											  JOptionPane.YES_NO_OPTION,
											  JOptionPane.QUESTION_MESSAGE) !=
				JOptionPane.YES_OPTION) {
				return;
			}

			runAction(abolishAction);
		}
	}

		/**
		 * <p>Title:BxiAssisInputCheckItemListener </p>
		 * <p>Description: 显示或隐藏自动行辅助录入面板</p>
		 */
		private class BxiAssisInputCheckItemListener implements ItemListener {

				public void itemStateChanged(ItemEvent e) {
						bxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());
						if (bxiInputPanel.isVisible()) {
								refreshUnitScope();
						}
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiBatchAction(自动行 添加多行)</p>
		 * 
		 * <p>Description: 选择产品后批量添加自动行</p>
		 * 
		 */
		private class BxiBatchAction extends AbstractAction {

				BxiBatchAction() {
						super(DataModel.getDefault().getCaption("NEW_LINES"), null);
						if (!Beans.isDesignTime()) {
								ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/batchDetail.png"));
								putValue(javax.swing.Action.SMALL_ICON, icon);
						}
						putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
										"NEW_LINES"));
				}

				/**
				 * Multi-select box picker; each selection becomes a line with BOX 1.
				 */
				public void actionPerformed(ActionEvent e) {
						HashMap<String, Object> param = new HashMap<String, Object>();
						param.put("BULK_BXI_ENABLED", bulkBxiEnabled);
						RecordSet rs = null;
						if ((rs = ProductBxiSelectDialog.select(InternalReturnContractFrame.this, stockLookupType,
										stockLookupParams, conditionTree, param, true, false)) == null) {
								return;
						}
						if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
								bxiDataSet.cancel();
						} else {
								bxiDataSet.post();
						}
						// New lines go after the last row.
						bxiDataSet.last();
						for (int i = 0; i < rs.recordCount(); i++) {
								String prodClsCode;
								BigDecimal colorId;
								String edition;
								String egnStr;
								String satNum;
								String blkSpecNum;
								bxiRecord = rs.getRecord(i);
								prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
								colorId = bxiRecord.getField("COLOR_ID").getNumber();
								edition = bxiRecord.getField("EDITION").getString();
								egnStr = bxiRecord.getField("EGN_STR").getString();
								satNum = bxiRecord.getField("SAT_NUM").getString();
								blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
								bxiDataSet.insertRow(false);
								bxiRecord = rs.getRecord(i);
								bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
								bxiDataSet.setBigDecimal("COLOR_ID", colorId);
								bxiDataSet.setString("EDITION", edition);
								bxiDataSet.setString("EGN_STR", egnStr);
								if (satNum.length() > 0) {
										bxiDataSet.setString("SAT_NUM", satNum);
								} else if (blkSpecNum.length() > 0) {
										bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
								} else {
										SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
								}
								bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
								bxiDataSet.post();
						}
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiClearAction(自动行 清空明细)</p>
		 * 
		 * <p>Description: 清除所有行</p>
		 * 
		 */
		private class BxiClearAction extends AbstractAction {

				BxiClearAction() {
						super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
						if (!Beans.isDesignTime()) {
								ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png"));
								putValue(javax.swing.Action.SMALL_ICON, icon);
						}
						putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
										"CLEAR_LINES"));
				}

				public void actionPerformed(ActionEvent e) {
						bxiDataSet.deleteAllRows();
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetBlkSpecNumColumnCustomEditListener(规格钻取)</p>
		 * 
		 * <p>Description: 选择产品规格</p>
		 * 
		 */
		private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {

				public Variant customEdit(DataSet dataSet, Column column) {
						RecordSet rs = null;
						Variant value = null;
						if ((rs = SpecInProductSelectDialog.select(InternalReturnContractFrame.this, dataSet
										.getBigDecimal("PROD_CLS_ID"), false)) != null) {
								// Handed to the BLK_SPEC_NUM change handler.
								productRecord = rs.getRecord(0);
								value = new Variant(Variant.STRING);
								value.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
						}
						return value;
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetColorCodeColumnCustomEditListener(颜色代码钻取)</p>
		 * 
		 * <p>Description: 使用明细数据集的颜色代码钻取</p>
		 * 
		 */
		private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

				/**
				 * Delegates to the detail set's editor, so both sets pick colors the same way.
				 */
				public Variant customEdit(DataSet dataSet, Column column) {
						return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(
										dataSet, column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetColorIdColumnChangeListener(颜色ID改变)</p>
		 * 
		 * <p>Description: 使用明细数据集的颜色ID校验</p>
		 * 
		 */
		private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

				public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException,
								Exception {
						detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column,
										newValue);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetDiscRateColumnChangeListener(折扣率改变)</p>
		 * 
		 */
		private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

				public void changed(DataSet dataSet, Column column, Variant newValue) {
						adjustPrice(column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetFnlPriceColumnChangeListener(定价改变)</p>
		 * 
		 */
		private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {

				public void changed(DataSet dataSet, Column column, Variant newValue) {
						adjustPrice(column);
						recalcAmounts(column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetMkUnitPriceColumnChangeListener(市场价改变)</p>
		 * 
		 */
		private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {

				public void changed(DataSet dataSet, Column column, Variant newValue) {
						recalcAmounts(column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetProdClsCodeColumnChangeListener(产品分类代码改变)</p>
		 * 
		 * <p>Description: 使用明细数据集的产品分类代码校验</p>
		 * 
		 */
		private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

				public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
						detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet,
										column, newValue);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetProdClsCodeColumnCustomEditListener(产品分类代码钻取)</p>
		 * 
		 * <p>Description: 使用明细数据集的产品分类代码钻取</p>
		 * 
		 */
		private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

				public Variant customEdit(DataSet dataSet, Column column) {
						return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(
										dataSet, column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetProdCodeColumnChangeListener(产品代码改变)</p>
		 * 
		 * <p>Description: 使用明细数据集的产品代码校验</p>
		 * 
		 */
		private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

				public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
						detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column,
										newValue);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetQtyColumnChangeListener(数量改变)</p>
		 * 
		 * <p>Description: 按 QTY_DIGIT 取整数量</p>
		 * 
		 */
		private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

				public void changed(DataSet dataSet, Column column, Variant newValue) {
						recalcAmounts(column);
				}

				/**
				 * Rounds box quantities to QTY_DIGIT places.
				 */
				public void validate(DataSet dataSet, Column column, Variant newValue) {
						if (!newValue.isNull()) {
								newValue.setBigDecimal(newValue.getBigDecimal().setScale(
												dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
						}
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetTaxRateColumnChangeListener(税率改变)</p>
		 * 
		 */
		private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

				public void changed(DataSet dataSet, Column column, Variant newValue) {
						recalcAmounts(column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDataSetUnitPriceColumnChangeListener(发货单价改变)</p>
		 * 
		 */
		private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

				public void changed(DataSet dataSet, Column column, Variant newValue) {
						adjustPrice(column);
				}
		}

		/**
		 * @exclude
		 * 
		 * <p>Title:BxiDeleteAction(自动行 删除一行)</p>
		 * 
		 * <p>Description: 删除选中的行</p>
		 * 
		 */
		private class BxiDeleteAction extends AbstractAction {

				BxiDeleteAction() {
						super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
						if (!Beans.isDesignTime()) {
								ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png"));
								putValue(javax.swing.Action.SMALL_ICON, icon);
						}
						putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
										"DELETE_LINE"));
				}

				public void actionPerformed(ActionEvent e) {
						if (bxiTable.getSelectedRowCount() > 1) {
								int[] rows = bxiTable.getSelectedRows();
								// The locators are collected first because deleting shifts the row
								// indexes.
								long[] locators = new long[rows.length];
								for (int i = 0; i < rows.length; i++) {
										bxiDataSet.goToRow(rows[i]);
										locators[i] = bxiDataSet.getInternalRow();
								}
								for (long locator : locators) {
										bxiDataSet.goToInternalRow(locator);
										bxiDataSet.deleteRow();
								}
						} else {
								bxiDataSet.deleteRow();
						}
				}
		}

	//结束收货操作流程
	private class CompleteReceiveAction extends AbstractAction {

		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().
									   getCaption("FINISH_ACTION") ,
									   DataModel.getDefault().getCaption(
					"RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(completeReceiveAction);
		}
	}

	//重新启动收货操作流程
	private class RestartReceiveAction extends AbstractAction {

		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().
									   getCaption("RESTART_ACTION") ,
									   DataModel.getDefault().getCaption(
					"RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent arg0) {
			runAction(restartReceiveAction);
		}
	}

	//新增行操作处理流程
	private class BxiNewAction extends AbstractAction {

		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().
						getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION,
					 DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Errors go to the registered exception listeners when there are any, and are otherwise
		 * rethrown.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				bxiDataSet.insertRow(false);
			}
			catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, ex));
				else
					throw ex;
			}
		}
	}

	//根据单价、折扣率与最终价互相换算
	private void adjustPrice(Column column) {
		// Guards against re-entry from its own writes.
		if (changingColumn != null) {
			return;
		}
		changingColumn = column.getColumnName();
		try {
			DataSet dataSet = column.getDataSet();
			// When FNL_PRICE changes, DISC_RATE = FNL / UNIT, for example 16 / 20 = 0.8. With no
			// unit price or a zero one, UNIT_PRICE = FNL and DISC_RATE = 1. A null FNL nulls both.
			if (!changingColumn.equals("UNIT_PRICE") && !changingColumn.equals("DISC_RATE")) {
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				} else if (!dataSet.isNull("UNIT_PRICE") && dataSet.getBigDecimal("UNIT_PRICE").doubleValue() != 0.0) {
					dataSet.setBigDecimal("DISC_RATE",
							new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue()
							/ dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
				} else {
					dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
					dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
			} else if (!dataSet.isNull("UNIT_PRICE") && !dataSet.isNull("DISC_RATE")) {
				// When UNIT_PRICE or DISC_RATE changes, FNL = UNIT × DISC, for example 20 × 0.8 =
				// 16. FNL is nulled if either is missing.
				dataSet.setBigDecimal("FNL_PRICE",
						new BigDecimal(dataSet.getBigDecimal("UNIT_PRICE").doubleValue()
						* dataSet.getBigDecimal("DISC_RATE").doubleValue()));
			} else {
				dataSet.setAssignedNull("FNL_PRICE");
			}
		}
		finally {
			changingColumn = null;
		}
	}

	//设置库存查询类型及参数
	private void prepareStockLookup() {
		// The setting ALL searches STOCK_EX without a condition, and any other setting searches
		// STOCK with that condition. With no setting or no warehouse, the search is unrestricted.
		if (stockCondition.length() > 0 && !masterDataSet.isNull("DELIV_WAREH_ID")) {
			stockLookupType = stockCondition.equalsIgnoreCase("ALL") ? "STOCK_EX" : "STOCK";
			stockLookupParams = new HashMap<>();
			stockLookupParams.put("WAREH_ID", masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			if (stockLookupType.equals("STOCK")) {
				stockLookupParams.put("STK_COND", stockCondition);
			}
		}
		else {
			stockLookupType = null;
			stockLookupParams = null;
		}
	}

	//刷新辅助面板的单位范围及当前单位
	private void refreshUnitScope() {
		// Built once from the owner company and its warehouses, and shared with both input panels.
		if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
			BigDecimal env = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(env);
			pssInfoPanel.addWarehouses(env);
			pssInfoPanel.refreshUnitScope();
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			bxiInputPanel.refreshUnitScope();
		}
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) && !masterDataSet.isNull("DELIV_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	//向辅助信息面板发送当前商品
	private void sendAssistEvent() {
		if (assisInfoCheckBox.isSelected()) {
			HashMap map = new HashMap<>();
			// The spread view identifies the product by class, color and edition; the plain view
			// uses the product id.
			if (spreadCheckBox.isSelected()) {
				map.put("PROD_CLS_ID", productDataSet.getBigDecimal("PROD_CLS_ID"));
				map.put("COLOR_ID", productDataSet.getBigDecimal("COLOR_ID"));
				map.put("EDITION", productDataSet.getString("EDITION"));
			}
			else {
				map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(map);
		}
	}

	private class MasterDataSetIrcTypeColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant value) {
			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column, Variant value)
				throws DataSetException, Exception {
			// Refusing to clear the lines keeps the old type.
			if (!confirmClearDetails(DataModel.getDefault().getCaption("IRC.IRC_TYPE"))) {
				value.setString(dataSet.getString("IRC_TYPE"));

				return;
			}

			typeControl.load(value.getString(), typeDataSet);
			ircTypeChanging = true;
			try {
				// The type's defaults overwrite the master flags.
				dataSet.setString("IBC_REQD", BoolStr.getString(typeControl.ibcRequired));
				dataSet.setString("MULTI_IMPL", BoolStr.getString(typeControl.reservedFlagD));
				dataSet.setString("BXI_ENABLED", BoolStr.getString(typeControl.bxiEnabled));
				dataSet.setString("SPL_ENABLED", BoolStr.getString(typeControl.splEnabled));
				dataSet.setBigDecimal("EXBL_RATE", typeControl.exblRate);
				dataSet.setString("SPL_ENABLED", BoolStr.getString(typeControl.splEnabled));
				dataSet.setString("DR_DIFF_JGD_ALT", BoolStr.getString(typeControl.drDiffJgdAlt));
				dataSet.setString("DR_DIFF_JGD", typeControl.drDiffJgd);

				// The category comes from the type, or is cleared when the type has none.
				if ((typeControl.prodCatId != null) && (typeControl.prodCatId.length() > 0)) {
					dataSet.setString("PROD_CAT_ID", typeControl.prodCatId);
				}
				else {
					dataSet.setAssignedNull("PROD_CAT_ID");
				}
			}
			finally {
				ircTypeChanging = false;
			}
		}

	}

	private class MasterDataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws DataSetException, Exception {
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			}
			else {
				// Changing the category while lines exist asks whether to clear all line sets.
				if (detailDataSet.getRowCount() > 0) {
					if (JOptionPane.showConfirmDialog(InternalReturnContractFrame.this,
																						resourceBundle
																								.getString("MSG_PROD_CAT_ID_CHANGE_PROMPT"),
																						getTitle(),
																						0,
																						3) != 0) {
						value.setNull(1);

						return;
					}

					detailDataSet.deleteAllRows();
					InternalReturnContractFrame.this.bxiDataSet.deleteAllRows();
					bxiDataSet2.deleteAllRows();
					showRowStatus();
				}

				if ( (categoryRecord == null)
						|| !categoryRecord.getField("PROD_CAT_ID").getString().equals(value.getString())) {
					ProductCategory productCategory = (new RMIProxy(Consumer
							.getDefaultConsumer().getSession())).newStub(ProductCategory.class);
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder errPrompt = new VariantHolder();

					if (!productCategory.get(value.getString(),
																	 recordSet,
																	 errPrompt)) {
						throw new Exception((String) errPrompt.value);
					}

					categoryRecord = ( (RecordSet) recordSet.value).getRecord(0);
				}

				dataSet.setString("PROD_CAT_ID",
													categoryRecord.getField("PROD_CAT_ID").getString());
				dataSet.setString("PROD_CAT_NAME",
													categoryRecord.getField("PROD_CAT_NAME").getString());
				categoryRecord = null;
			}

			// The bound is rebuilt from the new value.
			conditionTree.setRoot(new ConditionJointNode("AND"));

			String prodCatId = value.getString();

			if (prodCatId.length() != 0) {
				ConditionLeafNode condLeafNode = new ConditionLeafNode("PROD_CAT_ID",
						22, "LL");

				condLeafNode.setString(prodCatId);
				conditionTree.addChildLast(conditionTree.getRoot(),
																	 condLeafNode);
			}

			productInputPanel.setBound(conditionTree);
			bxiInputPanel.setBound(conditionTree);
		}

	}

	private class MasterDataSetProdCatIdColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			ProductCategoryFrame f = new ProductCategoryFrame();
			RecordSet returnRecordSet;

			if ( (returnRecordSet = f.select(InternalReturnContractFrame.this,
																			 false,
																			 false)) != null) {
				categoryRecord = returnRecordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);

				value
						.setString(returnRecordSet.getRecord(0).getField("PROD_CAT_ID").
											 getString());

				return value;
			}

			return null;
		}

	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");
				dataSet.setAssignedNull("RCV_FSCL_UNIT_CODE");
				dataSet.setAssignedNull("RCV_FSCL_UNIT_NAME");
			}
			else {
				// The receiving warehouse must differ from the delivering one.
				if (value.getString().trim().equals(masterDataSet.getString("DELIV_WAREH_NUM"))) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().
							getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
																									 DataModel.getDefault().
																									 getCaption("RCV_WAREH.RCV_WAREH_NUM"),
																									 DataModel.getDefault().
																									 getCaption("DELIV_WAREH.DELIV_WAREH_NUM")));
				}

				VariantHolder recordSet = new VariantHolder();
				VariantHolder errPrompt = new VariantHolder();

				if ( (rcvWarehRecord == null)
						|| !rcvWarehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					recordSet.value = new TransientRecordSet();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
																	 value.toString(),
																	 receivableWarehouseTypes,
																	 true,
																	 InternalReturnContractFrame.this,
																	 recordSet,
																	 errPrompt)) {
							throw new Exception( (String) errPrompt.value);
						}

						rcvWarehRecord = ( (RecordSet) recordSet.value).getRecord(0);
						value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
					}
					catch (Exception e) {
						throw new DataAwareException(1004,
																				 e.getMessage(),
																				 column,
																				 rcvWarehNumField);
					}
				}

				Warehouse warehouse = (new RMIProxy(Consumer.getDefaultConsumer().
																												getSession())).
						newStub(Warehouse.class);

				recordSet.value = new TransientRecordSet();

				if (!warehouse.get(rcvWarehRecord.getField("UNIT_ID").getNumber(),
													 recordSet,
													 errPrompt)) {
					throw new Exception( (String) errPrompt.value);
				}

				Record record = ( (RecordSet) recordSet.value).getRecord(0);

				if (!record.getField("FSCL_UNIT_ID").isNull()) {
					dataSet.setBigDecimal("RCV_FSCL_UNIT_ID",
																record.getField("FSCL_UNIT_ID").getNumber());
					dataSet.setString("RCV_FSCL_UNIT_CODE",
														record.getField("FSCL_UNIT_CODE").getString());
					dataSet.setString("RCV_FSCL_UNIT_NAME",
														record.getField("FSCL_UNIT_NAME").getString());
				}

				dataSet.setBigDecimal("RCV_WAREH_ID",
															rcvWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME",
													rcvWarehRecord.getField("UNIT_NAME").getString());
				rcvWarehRecord = null;
			}
		}

	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			int whIsThisOwner = 0;

			// The privilege check applies when delivMode covers the receiving side.
			if (delivMode.equals("RECEIVER")
					|| delivMode.equals("DELIVER AND RECEIVER")) {
				whIsThisOwner = 1;
			}

			RecordSet returnRecordSet;

			if ( (returnRecordSet = SysOwnerUnitSelectDialog.select(
					InternalReturnContractFrame.this,
					dataSet.getBigDecimal("UNIT_ID"),
					receivableWarehouseTypes,
					"WAREH_OF_RCV_MODE",
					"ITRT",
					null,
					false,
					true,
					whIsThisOwner == 1
					? (dataSet.isEditingNewRow()
						 ? "INTERNAL_RETURN_CONTRACT_ADD"
						 : "INTERNAL_RETURN_CONTRACT_MODIFY")
					: "")) != null) {
				rcvWarehRecord = returnRecordSet.getRecord(0);
				Variant varRcvWarehNum = new Variant(Variant.STRING);

				varRcvWarehNum.setString(returnRecordSet.getRecord(0).getField("UNIT_NUM").
																 getString());

				return varRcvWarehNum;
			}

			return null;
		}

	}

	private class MasterDataSetSrcDocNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String srcDocNum = value.getString().trim();

			if (srcDocNum.trim().length() == 0) {
				dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
				dataSet.setAssignedNull("SRC_DOC_NUM");
			}
			else {
				VariantHolder recordSet = new VariantHolder();
				VariantHolder errPrompt = new VariantHolder();
				String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
				Object[] key = null;
				String sNum = null;

				// Only SLC sets sNum; other types keep it null.
				if (srcDocType.equals("SLC") && (sNum = "SLC_NUM") != null) {
				}

				if ( (srcDocRecord == null)
						|| !srcDocRecord.getField(sNum).getString().equals(value.getString())) {
					key = null;
					// Other source types are not looked up, so the value is accepted as typed.
					if (!srcDocType.equals("SLC")) {
						return;
					}

					SalesContract salesContract = (new RMIProxy(Consumer.
							getDefaultConsumer().getSession())).newStub(SalesContract.class);

					recordSet.value = new TransientRecordSet[5];
					( (TransientRecordSet[]) recordSet.value)[0] = new TransientRecordSet();
					key = new Object[2];

					BigDecimal ownerUnitId = (BigDecimal) Consumer.getDefaultConsumer().
							getEnv("OWNER_ID");

					key[0] = ownerUnitId;
					key[1] = srcDocNum;

					try {
						if (!salesContract.get(key, recordSet, errPrompt)) {
							throw new Exception( (String) errPrompt.value);
						}

						srcDocRecord = ( (RecordSet[]) recordSet.value)[0].getRecord(0);

						// Contracts that are not effective are rejected.
						if (srcDocRecord.getField("EFFECTIVE").getString().equals("F")) {
							srcDocRecord = null;
							throw new Exception(MessageFormat.
																	format(DataModel.getDefault().getSentence(
									"MSG_OBJECT_IS_NOT_VALID"),
																				 DataModel.getDefault().getCaption("SLC"),
																				 value.toString()));
						}
					}
					catch (Exception e) {
						throw new DataAwareException(1004,
																				 e.getMessage(),
																				 column,
																				 srcDocNumField);
					}
				}

				// The source unit and the number as the server has it are written, and both line
				// sets are cleared.
				masterDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
																		srcDocRecord.getField("UNIT_ID").getNumber());
				masterDataSet.setString("SRC_DOC_NUM", srcDocRecord.getField(sNum).getString());
				detailDataSet.deleteAllRows();
				bxiDataSet.deleteAllRows();
			}
		}

	}

	private class MasterDataSetSrcDocNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
			String sNum = null;

			if (srcDocType.equals("SLC") && (sNum = "SLC_NUM") != null) {
			}

			RecordSet returnRecordSet = null;

			if (srcDocType.equals("SLC")) {
				ConditionTree conditionTree = new ConditionTree();

				conditionTree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode condLeafNode1 = null;
				ConditionLeafNode condLeafNode = new ConditionLeafNode("EFFECTIVE",
						22, "=");

				condLeafNode.setString("T");
				conditionTree.addChildLast(conditionTree.getRoot(),
																	 condLeafNode);

				if ( (returnRecordSet = DocHelper.select(InternalReturnContractFrame.this,
																								 srcDocType,
																								 conditionTree,
																								 false,
																								 true)) != null) {
					Variant varSrcDocNum = new Variant(Variant.STRING);

					srcDocRecord = returnRecordSet.getRecord(0);
					varSrcDocNum.setString(returnRecordSet.getRecord(0).getField(sNum).
																 getString());

					return varSrcDocNum;
				}
			}

			return null;
		}

	}

	private class MasterDataSetSrcDocTypeColumnListener extends ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant value) {
			if (!masterDataSet.getString("SRC_DOC_NUM").equals(value.getString())) {
				dataSet.setAssignedNull("SRC_DOC_NUM");
				// setString triggers the number's validator, whose empty branch also nulls
				// SRC_DOC_UNIT_ID.
				masterDataSet.setString("SRC_DOC_NUM", "");
			}
		}

	}
}
