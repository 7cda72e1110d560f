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

public class InternalReturnContractFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.
			getBundle(InternalReturnContractFrame.class.getPackage().getName() + ".Res");

	private JdbButton newButton;

	private JdbTextField numField;

	private JdbTextField priceField;

	private JPanel headerPanel;

	private JLabel dateLabel;

	private JLabel prodCatIdLabel;

	private JdbTextField discRateField;

	private JdbTextField labelField;

	private JdbTextField finalPriceField;

	private JdbTextField ttlValField;

	private JdbTextField remarkField;

	private JdbTextField hdwrTypeField;

	private JdbTextField companyField;

	private JLabel ttlValLabel;

	private JLabel quantityLabel;

	private JLabel discRateLabel;

	private JLabel finalPriceLabel;

	private JLabel remarkLabel;

	private JLabel hdwrTypeLabel;

	private JLabel companyLabel;

	private JPanel basicFillerPanel;

	private JdbTextField dateField;

	private JLabel docDateLabel;

	private JdbTextField discountField;

	private JLabel discountLabel;

	private JdbTextField contractNoField;

	private JLabel contractNoLabel;

	private JdbTextField customerField;

	private JLabel customerLabel;

	private JdbTextField delivWarehField;

	private JLabel delivWarehLabel;

	private JdbTextField rcvWarehField;

	private JLabel rcvWarehLabel;

	private JdbTextField ownerField;

	private JLabel ownerLabel;

	private JdbTextField srcDocNumField;

	private JLabel srcDocNumLabel;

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

	private ProductBxiInputPanel bxiInputPanel;

	private JPanel bxiInputHolderPanel;

	private JCheckBox bxiInputCheckBox;

	private JLabel bxiInputLabel;

	private JLabel bxiLineCountLabel;

	private JdbLabel bxiTtlBoxLabel;

	private JLabel bxiTtlBoxNameLabel;

	private JPanel bxiLineCountPanel;

	private JPanel bxiLowerPanel;

	private JdbTable bxiTable;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;

	private JButton bxiDeleteButton;

	private JButton bxiClearButton;

	private JPanel bxiSouthPanel;

	private JToolBar bxiToolBar;

	private TableScrollPane bxiTableScrollPane;

	private JPanel bxiPanel;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailPanel;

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

	private JCheckBox assisInfoCheckBox;

	private JdbButton actionButton;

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

	private StorageDataSet docTypeDataSet;

	private StorageDataSet priceTypeDataSet;

	private StorageDataSet currencyDataSet;

	private StorageDataSet settleModeDataSet;

	private StorageDataSet taxModeDataSet;

	private StorageDataSet returnReasonDataSet;

	private StorageDataSet urgencyDataSet;

	private StorageDataSet deliveryModeDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet srcDocDataSet;

	private boolean refreshing = false;

	private String writeMsg;

	private StorageDataSet colorDataSet;

	private StorageDataSet sizeDataSet;

	/**
	 * Name of the price column whose change is being propagated right now; it is null except while
	 * adjustPrice runs.
	 */
	private String changingColumn = null;

	private String pendingColumn = null;

	private ConditionTree conditionTree = new ConditionTree();

	private String dataType = "";

	private boolean priceEditable = false;

	private String unitType;

	/**
	 * Holds four running totals; this array is always exactly four entries long.
	 */
	private BigDecimal[] totals = new BigDecimal[4];

	private String prodCodeFormat = null;

	private String colorCodeFormat = null;

	private String sizeCodeFormat = null;

	private Pattern prodCodePattern = null;

	private boolean barcodeInput = false;

	private boolean uniqueCodeInput = false;

	private BigDecimal defaultQty;

	private String stockCondition = "";

	private String priceLevel;

	private String priceType;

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

	private String stockLookupType = null;

	private HashMap<String, Object> stockLookupParams = null;

	private String docNumRule;

	private String delivMode;

	private String rcvMode;

	private String operationType = "";

	/**
	 * Read from the consumer environment once, when the frame is created; later changes to
	 * OWNER_ID are not seen through this field.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
			getEnv("OWNER_ID");

	private Record ircRec = null;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private CloseAction closeAction = new CloseAction();

	private ReuseAction reuseAction = new ReuseAction();

	private AbolishAction abolishAction = new AbolishAction();

	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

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

	private Record vendorRecord = null;

	private Record settleUnitRecord = null;

	/**
	 * -1 means no row is being edited.
	 */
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

	//确认操作处理流程
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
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

		/**
		 * Abolishing asks for a yes/no confirmation first. Any answer other than YES, including
		 * closing the dialog, cancels the action.
		 */
		public void actionPerformed(ActionEvent e) {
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
			// The icon is loaded only at run time, because a design-time builder may not be able
			// to resolve the class loader resource.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().
						getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION,
					 DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				// Inserts a new box line without posting the current one. A DataSetException goes
				// to the registered dbSwing exception listeners with the box table as context, and
				// is rethrown only when no listener is registered.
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
		// Re-entry guard: setting UNIT_PRICE, DISC_RATE or FNL_PRICE below fires this method again
		// for that column, and without this check each update would trigger the reverse
		// calculation in a loop.
		if (changingColumn != null) {
			return;
		}
		// The column name is held for the whole body, so any nested change notification returns at
		// the guard above; the finally block clears it even if a set call throws.
		changingColumn = column.getColumnName();
		try {
			DataSet dataSet = column.getDataSet();
			// Any column other than UNIT_PRICE or DISC_RATE is treated as the final price having
			// been edited, and the other two values are derived from it.
			if (!changingColumn.equals("UNIT_PRICE") && !changingColumn.equals("DISC_RATE")) {
				// Clearing the final price also clears both inputs, so no unit price and discount
				// rate pair is left that disagrees with a null result.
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
		// A stock lookup is configured only when a stock condition is set and the master row has a
		// delivery warehouse. Otherwise both fields are reset to null, so a warehouse left over
		// from an earlier document is never used.
		if (stockCondition.length() > 0 && !masterDataSet.isNull("DELIV_WAREH_ID")) {
			// "ALL", in any letter case, selects the STOCK_EX lookup, which is given only the
			// warehouse id. Any other non-empty condition uses STOCK and also passes the condition
			// as STK_COND.
			stockLookupType = stockCondition.equalsIgnoreCase("ALL") ? "STOCK_EX" : "STOCK";
			// A new map is built on each call instead of reusing the old one, so a STK_COND from
			// an earlier STOCK setup cannot stay in a later STOCK_EX lookup.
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
		// The unit scope is built only once, on the first call that finds it empty. It covers the
		// OWNER_ID company and its warehouses, and the same scope object is then shared with both
		// input panels so all three panels offer the same units.
		if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
			// OWNER_ID is read again from the consumer environment here, not taken from the
			// ownerId field.
			BigDecimal env = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(env);
			pssInfoPanel.addWarehouses(env);
			// The assist panel's scope is refreshed before it is handed to the two input panels,
			// so they receive the populated record set and not an empty one.
			pssInfoPanel.refreshUnitScope();
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			bxiInputPanel.refreshUnitScope();
		}
		// The current unit follows the delivery warehouse of the master row, including a new row
		// that has not been posted yet. With an empty master set or no warehouse, the panels keep
		// whatever unit they had before.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) && !masterDataSet.isNull("DELIV_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	//向辅助信息面板发送当前商品
	private void sendAssistEvent() {
		// Nothing is sent while the assist-info box is unchecked. This avoids a lookup on every
		// row change when the panel is not in use.
		if (assisInfoCheckBox.isSelected()) {
			HashMap map = new HashMap<>();
			// In spread mode the product is identified by class, color and edition, read from
			// productDataSet. Otherwise only PROD_ID is sent, read from detailDataSet. The keys in
			// the map depend on which mode is active.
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
}
