package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class RegulationOrderFrame extends MasterDetailFrame {

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// The abolish action runs only when the user confirms the dialog. Any answer other
			// than the first option cancels it.
			if (JOptionPane.showConfirmDialog(RegulationOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("RGO")), RegulationOrderFrame.this.getTitle(), 0, 3) != 0) {
				return;
			}
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.abolishAction);
		}
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			// Icons are loaded only at run time, so that the resource lookup is skipped when the
			// action is created inside a GUI designer.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			// Removes every box-item row at once, with no confirmation.
			RegulationOrderFrame.this.bxiDataSet.deleteAllRows();
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Inserts an empty box-item row. The false argument passed to insertRow means the new row
		 * is not placed before the current row.
		 */
		public void actionPerformed(ActionEvent event) {
			try {
				RegulationOrderFrame.this.bxiDataSet.insertRow(false);
				return;
			} catch (DataSetException e) {
				// When exception listeners are registered, the error is routed to them with the
				// box table as the source, and the action ends quietly. The exception is rethrown
				// only when no listener exists.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(RegulationOrderFrame.this.bxiDataSet,
									RegulationOrderFrame.this.bxiTable, e));
					return;
				}
				throw e;
			}
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.resumeAction);
		}
	}

	private class ReverseTransitAction extends AbstractAction {
		ReverseTransitAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("TRANSIT")), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.reverseTransitAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RegulationOrderFrame.this.executeAction(RegulationOrderFrame.this.uncheckAction);
		}
	}

	private JdbTextField destFsclUnitNameField;

	private JLabel destFsclUnitNameLabel;

	private JdbTextField destFsclUnitCodeField;

	private JLabel destFsclUnitCodeLabel;

	private JdbTextField consigneeField;

	private JLabel consigneeLabel;

	private JdbTextField carrierField;

	private JLabel carrierLabel;

	private JdbLabel statusLabel2;

	private JLabel statusCaption;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField expiryDateField;

	private JLabel expiryDateLabel;

	private JdbTextField portField;

	private JLabel portLabel;

	private JdbTextField ratioField;

	private JLabel ratioLabel;

	private JdbTextField remarkTwoField;

	private JLabel remarkTwoLabel;

	private JdbTextField amountField;

	private JLabel amountLabel;

	private JdbTextField currencyField;

	private JLabel currencyLabel;

	private JdbTextField quantityField;

	private JLabel quantityLabel;

	private JdbTextField ttlDelivMkvField;

	private JLabel ttlDelivMkvLabel;

	private JdbTextField ttlDelivTaxField;

	private JLabel ttlDelivTaxLabel;

	private JdbTextField ttlDelivValField;

	private JdbTextField noteField;

	private JLabel noteLabel;

	private JLabel contactLabel;

	private JdbTextField contactField;

	private JLabel refLabel;

	private JdbTextField refField;

	private JdbTextField refTwoField;

	private JLabel refTwoLabel;

	private JdbTextField sealField;

	private JdbTextField ttlSrcTaxField;

	private JdbTextField ttlSrcValField;

	private JdbTextField billField;

	private JLabel billLabel;

	private JdbTextField officeField;

	private JLabel officeLabel;

	private JLabel regDateLabel;

	private JLabel seqLabel;

	private JLabel codeLabel;

	private JPanel basicSpacerPanel;

	private JLabel panelLabel;

	private JPanel basicInfoPanel;

	private JPanel otherSpacerPanel;

	private JdbComboBox drDiffJgdCombo;

	private JLabel drDiffJgdLabel;

	private JdbTextField fsclUnitNameField;

	private JLabel fsclUnitNameLabel;

	private JdbTextField areaField;

	private JLabel areaLabel;

	private JdbComboBox pucAutoChkCombo;

	private JLabel modeLabel;

	private JdbComboBox prcAutoChkCombo;

	private JLabel prcAutoChkLabel;

	private JdbComboBox payCombo;

	private JLabel payLabel;

	private JdbComboBox kindCombo;

	private JLabel kindLabel;

	private JdbTextField destUnitInvdField;

	private JLabel destUnitInvdLabel;

	private JdbTextField destField;

	private JLabel destLabel;

	private JdbTextField agentField;

	private JLabel agentLabel;

	private JdbButton agentButton;

	private JdbTextField rcvWarehNumField;

	private JPanel infoPanel;

	private JLabel infoLabel;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JdbButton delivWarehNumButton;

	private JdbTextField delivWarehNumField;

	private JPanel batchPanel;

	private JLabel batchLabel;

	private JPanel bottomPanel;

	private JdbLabel totalValueLabel;

	private JdbLabel oprNumLabel;

	private JPanel detailPanel2;

	private JPanel buttonPanel;

	private JPanel toolPanel;

	private JdbLabel footerLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem importMenuItem;

	private JMenuItem exportMenuItem;

	private JMenuItem importMenuItem2;

	private JMenuItem deleteMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem reverseMenuItem;

	private JMenuItem copyMenuItem;

	private JMenuItem confirmMenuItem;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailPanel;

	private JdbTextArea commentArea;

	private JScrollPane commentScrollPane;

	private JPanel optionPanel;

	private JCheckBox byClassCheck;

	private JCheckBox assisInputCheckBox;

	private JCheckBox assisInfoCheckBox;

	private JLabel lineCountValue;

	private JLabel lineCountLabel;

	private JPanel bxiLineCountPanel;

	private JPanel bxiSpacerPanel;

	private JPanel bxiPanel2;

	private JdbTable bxiTable;

	private TableScrollPane tableScrollPane;

	private JButton bxiToolButtonFour;

	private JButton bxiToolButtonThree;

	private JButton bxiToolButtonOne;

	private JButton bxiToolButtonTwo;

	private JToolBar bxiToolBar;

	private JPanel bxiPanel;

	private JLabel chkrLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;

	private JdbLabel priceValueLabel;

	private JLabel amountCaption;

	private JdbLabel amountValueLabel;

	private JLabel taxLabel;

	private JdbLabel taxValueLabel;

	private JLabel discountLabel;

	private JdbComboBox bxiEnabledCombo;

	private JLabel bxiEnabledLabel;

	private JdbTextField destUnitNameField2;

	private JLabel destUnitNameLabel;

	private JdbButton destUnitNumButton;

	private JdbTextField destUnitNumField;

	private JPanel destUnitNumPanel;

	private JLabel destUnitNumLabel;

	private JdbTextField destUnitNameField;

	private JLabel serialLabel;

	private JdbButton destButton;

	private JdbTextField srcUnitNumField;

	private JPanel destPanel;

	private JLabel modelLabel;

	private JdbComboBox rgoTypeCombo;

	private JLabel modelComboLabel;

	private JdbTextField colorField;

	private JLabel statusLabel;

	private JdbTextField docNumberField;

	private JLabel rgoNumLabel;

	private JdbTextField srcDocNumField;

	private JPanel panel;

	private JdbButton sizeButton;

	private JLabel editionLabel;

	private JdbComboBox srcDocTypeCombo;

	private JLabel grossLabel;

	private JPanel footerSpacerPanel;

	private JdbLabel grossValueLabel;

	private JLabel netLabel;

	private JPanel controlInfoPanel;

	private JPanel controlSpacerPanel;

	private JLabel netValueLabel;

	private JPanel countPanel;

	private JdbTextField tranWarehNumField;

	private JdbButton countButton;

	private JLabel countLabel;

	private JdbTextField countTwoField;

	private JPanel countTwoPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox bxiEnabledCheckBox;

	private JLabel bxiLabel;

	private JdbLabel boxQtySumLabel;

	private StorageDataSet lineDataSet2;

	private StorageDataSet lotDataSet;

	private StorageDataSet lineDataSet;

	private StorageDataSet modelDataSet;

	private StorageDataSet unitDataSet;

	private StorageDataSet rgoTypeDataSet;

	private StorageDataSet attachDataSet;

	private StorageDataSet codeDataSet;

	private TdDataSet bxiSelectionDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet extraDataSet;

	private JButton detailToolButton;

	private String dataCollectorDevice = null;

	private String cachedProdCode = null;

	private RecordSet docRecords;

	private RecordSet bxiRecords;

	private boolean clearingDetail = false;

	private String lastProdCode = null;

	private Pattern boxCodePattern = null;

	private boolean allowNegativeBox = false;

	private boolean cancelled;

	private boolean bxiFreezeAtWrong;

	private boolean checking = false;

	private boolean freeBxiOwnerBind = false;
	private boolean bxiUnitVisible = false;

	private boolean autoCalc = true;

	private boolean bulkBxiAllowed = true;

	private String inputBuffer = "";

	private String lastInput = null;

	private boolean inputPending = false;

	private boolean inputLocked = false;

	private BigDecimal cachedAmount;

	private String configValue;

	private String configText;

	private String configMode;

	private boolean dirty = false;

	private int lastRowIndex = -1;

	/**
	 * The owner id is read once from the consumer environment when the frame is built, and it
	 * seeds the unit scope in syncUnitScope.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	private static ResourceBundle resources = ResourceBundle.getBundle(RegulationOrderFrame.class
			.getPackage().getName()
			+ ".Res");

	private RgoTypeControl rgoTypeControl = new RgoTypeControl();

	private boolean rgoTypeChanging = false;
	private Record companyRecord = null;
	private Record unitRecord = null;

	private Record destUnitRecord = null;
	private Record undoRecord = null;
	private Record prodRecord = null;
	private Record hdrRecord = null;
	private Record productRecord = null;
	private Record colorRecord = null;
	private Record dtlRecord = null;
	private Record selectedRecord = null;
	private Record currentBxiRecord = null;
	private String statusCode = null;
	private String currentColumnName = null;
	private Record currentRecord = null;
	private Record copyRecord = null;
	private Record settledRecord = null;
	private String paramCode;
	private String paramName;
	private String paramValue;
	private Record checkRecord = null;
	private Record confirmRecord = null;
	// action

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private ReverseTransitAction reverseTransitAction = new ReverseTransitAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private SrcDocGenerateAction srcDocGenerateAction = new SrcDocGenerateAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();
	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
	
	/**
	 * These hold the units last added to the panels' scope. They start at UNKNOWN_ID so the
	 * comparisons in syncUnitScope never meet null.
	 */
	private BigDecimal lastSrcUnitId = Global.UNKNOWN_ID;
	private BigDecimal lastDestUnitId = Global.UNKNOWN_ID;
	private BigDecimal lastSrcUnitId2 = null;
	private BigDecimal lastDelivWarehId = null;
	private BigDecimal lastProdClsId = null;

	private PriceValue srcPriceValue = null;
	private String currencyCode = null;
	private PriceValue destPriceValue = null;
	private BigDecimal grossWeight = null;
	private String editionCode = null;
	private BigDecimal lastWarehouseId = null;
	private BigDecimal lastPuWarehouseId = null;

	private PriceValue puMarketPrice = null;
	private PriceValue discountPrice = null;

	private PatternedCodeTable codeTable = null;

	private String codeText = null;

	/**
	 * Fetches the source document's lines and box items once and caches them in docRecords and
	 * bxiRecords. Later calls reuse the cache while docRecords holds at least one record.
	 */
	private void loadRecordSets() throws Exception {
		// A source document number is required before any lookup. Focus moves to that field so the
		// user can fill it in before the error is shown.
		if (masterDataSet.getString("SRC_DOC_NUM").length() == 0) {
			srcDocNumField.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
					.getDefault().getCaption("RGA.RGA_NUM")));
		}
		// An empty docRecords is treated as not loaded, so a source document with no lines is
		// fetched again on every call. bxiRecords is only refreshed together with docRecords.
		if (docRecords == null || docRecords.recordCount() <= 0) {
			RegulationApplication app = (RegulationApplication) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(RegulationApplication.class);
			VariantHolder vh = new VariantHolder();
			// The holder carries three result sets. Slot 0 is left null and only slots 1 (detail
			// lines) and 2 (box items) are read back after the call.
			vh.value = new TransientRecordSet[3];
			((TransientRecordSet[]) vh.value)[0] = null;
			((TransientRecordSet[]) vh.value)[1] = new TransientRecordSet();
			((TransientRecordSet[]) vh.value)[2] = new TransientRecordSet();
			VariantHolder vh2 = new VariantHolder();
			// The document is looked up by owning unit and source document number. A false return
			// carries the error text in vh2, which is thrown as is.
			if (!app.get(new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getString("SRC_DOC_NUM") }, vh, vh2)) {
				throw new Exception((String) vh2.value);
			}
			docRecords = ((TransientRecordSet[]) vh.value)[1];
			bxiRecords = ((TransientRecordSet[]) vh.value)[2];
		}
	}

	/**
	 * Checks that a product, or a product class when byClass is set, appears in the source
	 * document. For a single product, it also checks that the detail quantity does not exceed the
	 * document's quantity.
	 */
	private void validateProductInDoc(String prodCode, boolean byClass,
			DataSet dtlDataSet) throws Exception {
		loadRecordSets();
		int row = -1;
		if (byClass) {
			// locate returns the first matching row, so if the document holds the same code on
			// several lines, only the first line's quantity is used as the limit.
			row = docRecords.locate(0, "PROD_CLS_CODE", prodCode, 0);
		} else {
			row = docRecords.locate(0, "PROD_CODE", prodCode, 0);
		}
		if (row < 0) {
			if (byClass) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("PUC"), masterDataSet
								.getString("PUC_NUM"), prodCode));
			} else {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("RGO"), masterDataSet
								.getString("SRC_DOC_NUM"), prodCode));
			}
		} else {
			// Class-level entries are only checked for presence. No quantity limit applies to
			// them.
			if (!byClass) {
				// check qty in detail
				if (dtlDataSet.getBigDecimal("QTY").compareTo(
						docRecords.getRecord(row).getField("QTY").getNumber()) > 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_VALUE_EXCEEDS_LIMIT"),
							DataModel.getDefault().getCaption("RGO_DTL.QTY")));
				}
			}
		}
	}

	/**
	 * Checks that a box item matches a source document box item on all four keys (class, color,
	 * edition, EGN_STR). Its BOX count must not exceed the document's count.
	 */
	private void validateBxiInDoc(String prodClsCode, BigDecimal colorId, String edition, String egnStr) throws Exception {
		loadRecordSets();
		int row = -1;
		row = bxiRecords.locate(0, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
				new Object[]{prodClsCode, colorId, edition, egnStr}, 0);

		if (row < 0) {
			Object[] aBxi = {prodClsCode, colorId, edition, egnStr};
			throw new Exception(MessageFormat
					.format(DataModel.getDefault().getSentence(
							"MSG_BXI_NOT_FOUND_IN_DOC"), DataModel.getDefault()
							.getCaption("RGO"), masterDataSet
							.getString("SRC_DOC_NUM"),
							ProductBxiHelper.getDescription(aBxi)));
		} else {
			// check qty
			if (bxiDataSet.getBigDecimal("BOX").compareTo(
							bxiRecords.getRecord(row).getField("BOX").getNumber()) > 0) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_VALUE_EXCEEDS_LIMIT"), DataModel
										.getDefault().getCaption(
												"RGO_BXI.BOX")));
					}
		}
	}

	/**
	 * Sends the current product selection to the info panel, but only while the assistant info
	 * option is ticked.
	 */
	private void sendProductEvent() {
		if(assisInfoCheckBox.isSelected()){
			HashMap initMap = new HashMap<String, Object>();
			// In by-class mode the key is class, color and edition taken from the box selection.
			// Otherwise it is the product id of the current detail row.
			if (byClassCheck.isSelected()) {
				initMap.put("PROD_CLS_ID", bxiSelectionDataSet
						.getBigDecimal("PROD_CLS_ID"));
				initMap.put("COLOR_ID", bxiSelectionDataSet
						.getBigDecimal("COLOR_ID"));
				initMap.put("EDITION", bxiSelectionDataSet
						.getString("EDITION"));
			} else {
				initMap.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(initMap);
		}
	}
	
	/**
	 * Rebuilds the info and input panels' unit scope for the current source and destination units.
	 * A null unit is stored as Global.UNKNOWN_ID, so lastSrcUnitId and lastDestUnitId start there
	 * and always compare against a non-null value.
	 */
	private void syncUnitScope() {
		BigDecimal srcUnitId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("SRC_UNIT_ID")) {
			srcUnitId = masterDataSet.getBigDecimal("SRC_UNIT_ID");
		}
		BigDecimal destUnitId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("DEST_UNIT_ID")) {
			destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");
		}
		// Skip only when the scope is already populated and neither unit changed. An empty scope
		// is always rebuilt, even if the ids match their starting UNKNOWN_ID values.
		if (pssInfoPanel.getUnitScope().recordCount() > 0
				&& lastSrcUnitId.compareTo(srcUnitId) == 0
				&& lastDestUnitId.compareTo(destUnitId) == 0) {
			return; // no need to sync
		}
		// The first build seeds the owner's company and warehouses. Later rebuilds leave the owner
		// in place and remove only the previously added source and destination entries.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
		} else {
			// Removal uses the last ids, not the new ones, so lastSrcUnitId and lastDestUnitId
			// must be updated only at the end of the method. Moving the assignment earlier would
			// strand the old units in the scope.
			pssInfoPanel.removeWarehouses(lastSrcUnitId);
			pssInfoPanel.removeCompany(lastSrcUnitId);
			pssInfoPanel.removeWarehouses(lastDestUnitId);
			pssInfoPanel.removeCompany(lastDestUnitId);
		}
		// UNKNOWN_ID stands for "no unit" and is never added to the scope.
		if (srcUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(srcUnitId);
			pssInfoPanel.addWarehouses(srcUnitId);
		}
		if (destUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(destUnitId);
			pssInfoPanel.addWarehouses(destUnitId);
		}
		// The input panels receive the info panel's scope object after it is refreshed, so all
		// three panels work from the same unit list.
		pssInfoPanel.refreshUnitScope();
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productBxiInputPanel.refreshUnitScope();

		// The warehouse is pushed only when there is a current row, either an existing one or a
		// new row being edited. Reading DELIV_WAREH_ID from an empty master would have no row to
		// read.
		if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
			if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
				pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
		lastSrcUnitId = srcUnitId;
		lastDestUnitId = destUnitId;
	}

}
