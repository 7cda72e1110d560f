package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class InternalOrderFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderFrame.class.getPackage().getName() + ".Res");

	private JdbComboBox iboKindCombo;

	private JLabel iboKindLabel;

	private JdbTextField quantityField;

	private JdbTextField priceField;

	private JdbTextField amountField;

	private JdbTextField mkUnitPriceField;

	private JdbTextField dateField;

	private JdbTextField codeField;

	private JdbTextField nameField;

	private JLabel titleLabel;

	private JLabel codeLabel;

	private JLabel dateLabel;

	private JLabel amountLabel;

	private JLabel priceLabel;

	private JLabel quantityLabel;

	private JLabel remarkLabel;

	private JPanel basicInfoFillPanel;

	private JdbTextField mkReceiptValueField;

	private JLabel noteLabel;

	private JdbTextField reasonField;

	private JLabel reasonLabel;

	private JdbTextField receiverField;

	private JLabel receiverLabel;

	private JdbTextField senderField;

	private JLabel senderLabel;

	private JdbTextField mkDeliveryValueField;

	private JLabel refLabel;

	private JdbTextField extraField;

	private JLabel extraLabel;

	private JdbTextField fnlPriceField;

	private JLabel itemLabel;

	private JdbTextField ttlDelivQtyField;

	private JLabel ttlDelivQtyLabel;

	private JLabel boxQtyLabel;

	private JdbLabel boxQtySumLabel;

	private JLabel ibcNumLabel;

	private JdbLabel boxValSumLabel;

	private JLabel rowLabel;

	private JdbTextField rowField;

	private JLabel ownerLabel;

	private JdbTextField ownerField;

	private JLabel serialLabel;

	private JdbTextField serialField;

	private JPanel headerPanel;

	private JPanel footerPanel;

	private JPanel delivAddrPanel;

	private JdbButton delivAddrFindButton;

	private JdbTextField delivAddrField;

	private JLabel delivAddrLabel;

	private JdbTextField countField;

	private JLabel countLabel;

	private JLabel delivPvnLabel;

	private JdbTextField delivPvnField;

	private JLabel delivCtyLabel;

	private JdbTextField delivCtyField;

	private JLabel delivDistLabel;

	private JdbTextField delivDistField;

	private JLabel rcvrNameLabel;

	private JdbTextField rcvrNameField;

	private JLabel payLabel;

	private JdbTextField payField;

	private JdbComboBox delivMthdCombo;

	private JLabel delivMthdLabel;

	private JdbTextField drDiffJgdField;

	private JLabel drDiffJgdLabel;

	private JdbButton delivWarehFindButton;

	private JdbTextField delivWarehField;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JPanel buttonPanel3;

	private JLabel buttonLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem menuEdit;

	private JMenuItem menuDelete;

	private JMenuItem menuRefresh;

	private JMenuItem checkMenuItem;

	private JMenuItem menuPrint;

	private JMenuItem confirmMenuItem;

	private JdbTextArea memoArea;

	private JScrollPane memoScroll;

	private JPanel footerFillPanel;

	private JdbLabel footerTtlValValueLabel;

	private JLabel createdLabel;

	private JdbLabel createdByLabel;

	private JLabel createdDateLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField createdDateField;

	private JLabel createdDateCaption;

	private JPanel remarksPanel;

	private JPanel panel;

	private JLabel bxiRowCountLabel;

	private JLabel contentLabel;

	private JdbLabel boxSumLabel;

	private JLabel boxTtlBoxLabel;

	private JPanel gridPanel;

	private JPanel bxiTotalsPanel;

	private JdbTable bxiTable;

	private JButton bxiToolBarFourthButton;

	private JButton bxiToolBarThirdButton;

	private JButton batchButton;

	private JButton bxiToolBarSecondButton;

	private JPanel bxiFooterPanel;

	private JToolBar bxiToolBar;

	private TableScrollPane bxiTableScrollPane;

	private JPanel bxiDetailPanel;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailFooterInputPanel;

	private JPanel bxiInputContainerPanel;

	private JLabel chkrLabel;

	private JLabel oprLabel;

	private JdbLabel chkrNameLabel;

	private JdbLabel chkrNumLabel;

	private JdbLabel oprNameLabel;

	private JdbLabel dateValueLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JMenuItem extOpMenuItemTail;

	private JMenuItem extOpMenuItemLast;

	private JdbLabel approvalLabel;

	private JPanel buttonPanel;

	private JPanel detailButtonPanel;

	private JCheckBox spreadCheckBox;

	private JCheckBox productInputCheckBox;

	private JCheckBox assistInfoCheckBox;

	private JCheckBox bxiAssistInputCheckBox;

	private JdbTextField bxiEnabledField;

	private JLabel bxiEnabledLabel;

	private JdbTextField editionField;

	private JLabel editionLabel;

	private JdbButton pickButton;

	private JdbTextField rcvWarehNumField;

	private JPanel pickPanel;

	private JdbButton ibcNumFindButton;

	private JdbTextField ibcNumField;

	private JPanel buttonPanel2;

	private JLabel hyperlinkLabel;

	private JdbTextField colorField;

	private JLabel infoLabel;

	private JdbTextField docNumberField;

	private JLabel rcvWarehNumLabel;

	private JLabel iboNumLabel;

	private JPanel detailSummaryFillPanel;

	private JdbLabel mkValueLabel;

	private JLabel detailTtlMkvLabel;

	private JdbLabel taxSumLabel;

	private JLabel detailTtlTaxLabel;

	private JdbLabel lengthValueLabel;

	private JLabel detailTtlValLabel;

	private JdbLabel qtySumLabel;

	private JLabel detailTtlQtyLabel;

	private JMenuItem importMenuItem;

	private JPanel controlInfoFillPanel;

	private JPanel controlInfoPanel;

	private JPanel attributePanel;

	private PropertyListPanel propertyListPanel;

	private JPanel propertyFillPanel;

	private StorageDataSet bxiDataSet2;

	private TdDataSet detailTdDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet batchDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet lineDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet checkDataSet;

	private StorageDataSet priceDataSet;

	private StorageDataSet attributeDataSet;

	private boolean loadingDetail = false;

	private StorageDataSet sizeDataSet;

	private String lastProdCode = null;

	private String lastColorCode = null;

	private RecordSet warehouseRecords = null;

	private RecordSet unitRecords = null;

	private Date currentDate;

	private String currencyCode;

	private String filterText = "";

	private boolean bxiEnabled = false;

	private boolean readOnlyMode = false;

	private BigDecimal defaultPrice;

	private String priceTypeCode;

	private String discountTypeCode;

	private boolean priceVisible;

	private boolean costVisible;

	private boolean fetchingProduct = false;

	private boolean validating = false;

	private boolean applyingDefaults = false;

	private boolean autoFillEnabled = true;

	private boolean autoRefreshEnabled = true;

	private String statusFilter = "";

	private boolean assistPanelShown = false;

	private boolean bxiInputShown = false;

	private String delivMethodCode;

	private String payMethodCode;

	private String reasonCode;

	private boolean codeTableLoaded = false;

	private PatternedCodeTable codeTable = null;

	// Warehouses the unit scope of the assistant panels was last built for
	private BigDecimal lastDelivWarehId = Global.UNKNOWN_ID;

	private BigDecimal lastRcvWarehId = Global.UNKNOWN_ID;

	private String pssWarehouseScope = "";

	private RecordSet propertyRecords = new RecordSet();

	private ArrayList<DataSetAware> detailControls = new ArrayList<>();

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private ImportIbcAction importIbcAction = new ImportIbcAction();

	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private IbcTypeControl ibcTypeControl = new IbcTypeControl();

	private Record prodRecord = null;

	private Record colorRecord = null;

	private Record sizeRecord = null;

	private Record editionRecord = null;

	private Record delivWarehRecord = null;

	private Record rcvWarehRecord = null;

	private Record ownerRecord = null;

	private Record priceRecord = null;

	private int lastRowIndex = -1;

	private BigDecimal lastUnitPrice = null;

	private BigDecimal lastListPrice = null;

	private PriceValue delivPriceValue = null;

	private PriceValue rcvPriceValue = null;

	// Rebuilds the unit scope of the assistant panels when the warehouses change.
	private void syncWarehouseScope() {
		// A null warehouse field is mapped to Global.UNKNOWN_ID so compareTo below never runs on
		// null.
		BigDecimal delivWarehId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("DELIV_WAREH_ID"))
			delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");

		BigDecimal rcvWarehId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("RCV_WAREH_ID"))
			rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");

		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");

		boolean changed = false;

		// An empty unit scope means the panels have never been populated, so the company is added
		// and a rebuild is forced whatever the warehouse scope mode is.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			changed = true;
		} else if ((delivWarehId.compareTo(lastDelivWarehId) != 0 || rcvWarehId
				.compareTo(lastRcvWarehId) != 0)
				&& !pssWarehouseScope.equals("C")) {
			changed = true;
		}

		if (changed) {
			// Warehouses from the previous build are removed first so that switching warehouses
			// replaces the scope instead of accumulating entries.
			pssInfoPanel.removeWarehouses(ownerId);

			// Mode "W" adds whichever warehouses are set, possibly only one or none. Mode "D"
			// restricts to the order's warehouses only when both are set; otherwise it falls back
			// to every warehouse of the owner.
			if (pssWarehouseScope.equals("W")
					|| (pssWarehouseScope.equals("D")
							&& !masterDataSet.isNull("DELIV_WAREH_ID") && !masterDataSet
							.isNull("RCV_WAREH_ID"))) {
				// The list holds zero to two ids. With both fields null in mode "W" an empty array
				// is passed.
				ArrayList list = new ArrayList();
				if (!masterDataSet.isNull("DELIV_WAREH_ID"))
					list.add(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				if (!masterDataSet.isNull("RCV_WAREH_ID"))
					list.add(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
				pssInfoPanel.addWarehouses((BigDecimal[]) list
						.toArray(new BigDecimal[0]));
			} else
				pssInfoPanel.addWarehouses(ownerId);

			// The assistant panel refreshes first, and its resulting scope is then handed to both
			// input panels so all three share the same units.
			pssInfoPanel.refreshUnitScope();

			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();

			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();

			// The current unit is pointed at the delivering warehouse only when a row actually
			// exists or is being inserted; on an empty data set there is no row to read.
			if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
					&& !masterDataSet.isNull("DELIV_WAREH_ID")) {
				pssInfoPanel.setUnitId(masterDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet
						.getBigDecimal("DELIV_WAREH_ID"));
			}
		}

		// These are recorded even when nothing was rebuilt, so the next call compares against the
		// latest values rather than against the state at the last rebuild.
		lastDelivWarehId = delivWarehId;
		lastRcvWarehId = rcvWarehId;
	}

	/**
	 * Notifies the assistant info panel about the current detail line, and only when assistant
	 * info is switched on.
	 */
	private void sendProductEvent() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap map = new HashMap();
			// In spread mode the line is identified by product class, color and edition from the
			// spread detail set. Otherwise it is identified by the single product id of the plain
			// detail set.
			if (spreadCheckBox.isSelected()) {
				map.put("PROD_CLS_ID", detailTdDataSet
						.getBigDecimal("PROD_CLS_ID"));
				map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
				map.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			this.pssInfoPanel.sendEvent(map);
		}
	}

	/**
	 * Abolishing is the one status action that asks for confirmation before running. All the other
	 * status actions below go straight to executeStatusAction.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// The message is built from the "IBO" caption substituted into the generic abolish
			// prompt. The 0 and 3 passed here are the option type and message type. Any answer
			// other than 0, including closing the dialog, cancels the action.
			if (JOptionPane.showConfirmDialog(InternalOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
							.getCaption("IBO")), InternalOrderFrame.this.getTitle(),
					0, 3) != 0) {
				return;
			}
			// Each status action passes itself, so executeStatusAction can tell which transition
			// was requested by the identity of the action object.
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.abolishAction);
		}
	}

	/**
	 * Removes every box line of the current order in one step, without asking for confirmation.
	 */
	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			// Icons are loaded only at run time, so GUI builders can create the action without the
			// resource on their class path.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.bxiDataSet.deleteAllRows();
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				// The false argument is passed to insertRow on the box line set unchanged.
				InternalOrderFrame.this.bxiDataSet.insertRow(false);
				return;
			} catch (DataSetException e) {
				// A failed insert is reported through the registered data set exception listeners,
				// with the box line table as the display context. The exception is rethrown only
				// when no listener is registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(InternalOrderFrame.this.bxiDataSet,
									InternalOrderFrame.this.bxiTable, e));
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
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.checkAction);
		}
	}

	/**
	 * The caption is composed as the "FINISH_ACTION" pattern applied to the "RECEIVE" caption.
	 * RestartReceiveAction builds its caption the same way from "RESTART_ACTION".
	 */
	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.completeReceiveAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.redoAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction {
		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.restartReceiveAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent event) {
			InternalOrderFrame.this.executeStatusAction(InternalOrderFrame.this.uncheckAction);
		}
	}

}
