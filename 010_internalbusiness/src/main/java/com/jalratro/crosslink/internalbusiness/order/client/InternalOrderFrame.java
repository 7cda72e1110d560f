package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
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
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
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
	private JdbTextField codeField;
	private JdbTextField nameField;
	private JdbTextField descriptionField;
	private JdbTextField quantityField;
	private JdbTextField totalTaxField;
	private JdbTextField amountField;
	private JdbTextField remarkField;
	private JLabel captionLabel;
	private JLabel nameLabel;
	private JLabel descriptionLabel;
	private JLabel quantityLabel;
	private JLabel ttlTaxLabel;
	private JLabel amountLabel;
	private JLabel remarkLabel;
	private JPanel basicFillPanel;
	private JdbTextField deliveryDateField;
	private JLabel deliveryDateLabel;
	private JdbTextField totalDelivTaxField;
	private JLabel ttlRcvTaxLabel;
	private JdbTextField customerField;
	private JLabel customerLabel;
	private JdbTextField salesmanField;
	private JLabel salesmanLabel;
	private JdbTextField currencyField;
	private JLabel currencyLabel;
	private JdbTextField exchangeRateField;
	private JLabel exchangeRateLabel;
	private JdbTextField noteField;
	private JLabel noteLabel;
	private JdbTextField orderNoField;
	private JLabel orderNoLabel;
	private JLabel bxiQtyCaptionLabel;
	private JdbLabel boxQtySumLabel;
	private JLabel bxiValCaptionLabel;
	private JdbLabel boxValSumLabel;
	private JdbTextField contactField;
	private JLabel contactLabel;
	private JdbButton searchButton;
	private JdbTextField delivWarehNumField;
	private JdbTextField delivWarehNameField;
	private JLabel delivWarehNameLabel;
	private JPanel delivWarehNumPanel;
	private JLabel delivWarehNumLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem redoMenuItem2;
	private JMenuItem checkMenuItem;
	private JMenuItem menuItem;
	private JMenuItem checkMenuItem2;
	private JMenuItem redoMenuItem;
	private JMenuItem abolishMenuItem2;
	private JdbTextArea memoArea;
	private JScrollPane memoScrollPane;
	private JPanel footerFillerPanel;
	private JdbLabel footerValSumLabel;
	private JLabel footerValLabel;
	private JdbLabel footerQtySumLabel;
	private JLabel footerQtyLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JPanel headerPanel;
	private JPanel basicInfoPanel;
	private JLabel lineCountValue;
	private JLabel lineCountLabel;
	private JdbLabel boxSumLabel;
	private JLabel bxiBoxCaptionLabel;
	private JPanel bxiLineCountPanel;
	private JPanel buttonPanel;
	private JdbTable bxiTable;
	private JButton addButton;
	private JButton bxiDeleteButton;
	private JButton bxiNewButton;
	private JButton batchButton;
	private JPanel bottomPanel;
	private JToolBar bxiToolBar;
	private TableScrollPane bxiTableScrollPane;
	private JPanel bxiPanel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel detailFooterNorthPanel;
	private JPanel bxiNorthPanel;
	private JLabel chkrLabel;
	private JLabel countLabel;
	private JdbLabel chkrNameLabel;
	private JdbLabel chkrNumLabel;
	private JdbLabel amountValueLabel;
	private JdbLabel oprNumLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JMenuItem bxiMenuItem;
	private JMenuItem importMenuItem;
	private JdbLabel countValueLabel;
	private JPanel detailPanel;
	private JPanel footerStatusPanel;
	private JCheckBox spreadCheckBox;
	private JCheckBox assistInputCheckBox;
	private JCheckBox assistInfoCheckBox;
	private JCheckBox bxiAssisCheckBox;
	private JdbTextField bxiEnabledField;
	private JLabel bxiEnabledLabel;
	private JdbTextField productNameField;
	private JLabel productNameLabel;
	private JdbButton searchButton2;
	private JdbTextField rcvWarehNumField;
	private JPanel rcvWarehNumPanel;
	private JdbButton ibcFindButton;
	private JdbTextField ibcNumField;
	private JPanel actionPanel;
	private JLabel hyperlinkLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField docNumberField;
	private JLabel docNumberLabel;
	private JLabel colorLabel;
	private JPanel colorPanel;
	private JdbLabel colorValueLabel;
	private JLabel discRateLabel;
	private JdbLabel editionValueLabel;
	private JLabel brandLabel;
	private JdbLabel brandValueLabel;
	private JLabel modelLabel;
	private JdbLabel modelValueLabel;
	private JLabel sizeLabel;
	private JMenuItem importIbcMenuItem;
	private JPanel iboKindPanel;
	private JPanel controlInfoPanel;
	private StorageDataSet bxiDataSet3;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiDataSet;
	private StorageDataSet batchDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet colorDataSet2;
	private StorageDataSet codeDataSet;
	private StorageDataSet bxiDataSet2;
	private StorageDataSet satDataSet;
	private StorageDataSet drDiffJgdDataSet;
	private StorageDataSet miscCodeDataSet;

	private boolean editable = false;
	private StorageDataSet editionDataSet;
	private String orderKey = null;
	private String ibcKey = null;
	private RecordSet ibcRecordSet = null;
	private RecordSet bxiRecords = null;
	private Date currentDate;
	private String deliveryMode;
	private String keyword = "";
	private boolean allowNegativeBox = false;
	private boolean bxiSpreadEnabled = false;
	private BigDecimal defaultTaxRate;
	private String customerName;
	private String ownerType;
	private boolean bxiSplitFlag;
	private boolean bxiFreezeAtWrong;

	private boolean bindBlkSpec = false;
	private boolean bindFreeBxi = false;

	private boolean bxiColumnsVisible = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkBxiDefault = true;

	private String bxiMode = "";
	private boolean abolished = false;
	private boolean docTaxRateEditableByUnitPrice = false;

	private String docClassCode;
	private String lastMessage;
	private String bxiStockLimit;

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
	private InternalOrderFrame.BxiNewAction bxiNewAction = new InternalOrderFrame.BxiNewAction();
	private InternalOrderFrame.BxiBatchAction bxiBatchAction = new InternalOrderFrame.BxiBatchAction();
	private InternalOrderFrame.BxiDeleteAction bxiDeleteAction = new InternalOrderFrame.BxiDeleteAction();
	private InternalOrderFrame.BxiClearAction bxiClearAction = new InternalOrderFrame.BxiClearAction();

	private InternalOrderFrame.IbcTypeControl ibcTypeControl = new InternalOrderFrame.IbcTypeControl();
	private Record delivWarehRecord = null;
	private Record headRecord = null;
	private Record ibcRecord = null;
	private Record productRecord = null;
	private Record bxiRecord = null;
	private Record colorRecord = null;
	private Record currentSpecRecord = null;
	private int dateRangeDays = -1;

	private BigDecimal lastWarehId = null;
	private BigDecimal lastProdClsId = null;
	private PriceValue priceValue = null;
	private PriceValue basePrice = null;

	/**
	 * Builds the shared unit scope only once, while it holds no records, then sets the unit from
	 * the master row's delivery warehouse on every call. The company comes from the consumer's
	 * OWNER_ID environment value.
	 */
	private void initUnitScope() {
		if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
			BigDecimal companyId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			// The order matters here. Clear first so a rebuild never mixes in old units. Add the
			// company before its warehouses, and refresh only after both are added.
			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(companyId);
			pssInfoPanel.addWarehouses(companyId);
			pssInfoPanel.refreshUnitScope();

			// Both input panels receive the info panel's scope object rather than building their
			// own. Each one must refresh after the hand-over to pick up the units.
			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();
		}

		// Reading the master row is valid only when a row exists or a new row is being edited.
		// With no row and no insert in progress, the field read would have no row to read. A null
		// delivery warehouse leaves each panel's unit as it was.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("DELIV_WAREH_ID")) {
			// The same warehouse id goes to all three panels so that the info view and both input
			// panels point at one unit.
			pssInfoPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	/**
	 * Does nothing unless the assist-info box is ticked. The keys sent depend on the spread box,
	 * so the info panel receives either PROD_CLS_ID, COLOR_ID and EDITION, or only PROD_ID, never
	 * both sets.
	 */
	private void sendScopeEvent() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			// In spread mode the values come from detailTdDataSet, which is keyed by class, colour
			// and edition. Otherwise the single product id is read from the plain detail row.
			if (spreadCheckBox.isSelected()) {
				params.put("PROD_CLS_ID", detailTdDataSet
						.getBigDecimal("PROD_CLS_ID"));
				params.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
				params.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				params.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}

			pssInfoPanel.sendEvent(params);
		}
	}

	/**
	 * Each order action below only supplies a caption and hands its own instance to
	 * runOrderAction. The instance passed is what tells that method which operation to run, so
	 * each field must hold the matching action.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(suspendAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(checkAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(resumeAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(uncheckAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"),
					null);
		}

		/**
		 * Abolish is the only order action here that asks for confirmation before calling
		 * runOrderAction.
		 */
		public void actionPerformed(ActionEvent e) {
			// 0 = YES_NO_OPTION, 3 = QUESTION_MESSAGE; anything but "yes" cancels
			if (JOptionPane.showConfirmDialog(InternalOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("IBO")),
					InternalOrderFrame.this.getTitle(),
					0,
					3) != 0) {
				// Closing the dialog does not return "yes", so it cancels the same way "no" does.
				return;
			}

			runOrderAction(abolishAction);
		}
	}

	/**
	 * The caption is built at construction by filling the FINISH_ACTION pattern with the RECEIVE
	 * caption. It is fixed for the life of the action.
	 */
	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(completeReceiveAction);
		}
	}

	/**
	 * Built the same way as the complete-receive caption, with the RESTART_ACTION pattern filled
	 * by the RECEIVE caption.
	 */
	private class RestartReceiveAction extends AbstractAction {
		RestartReceiveAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("RESTART_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(restartReceiveAction);
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			// The icon resource is loaded only at run time, so a GUI designer can create the
			// action without the workbench resources on its classpath.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			// The tooltip repeats the caption so that a toolbar button showing only the icon still
			// has readable text.
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Adds a blank row to the bxi data set.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// When exception listeners are registered, the error is routed to them with
				// bxiTable as the source component, so the failure is reported against the table.
				// With no listeners, the exception propagates to the caller unchanged.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}

		}
	}

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			// Same design-time guard as the new-line action, so the clear-lines icon is only
			// loaded at run time.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Removes every bxi row at once, with no confirmation prompt.
		 */
		public void actionPerformed(ActionEvent e) {
			bxiDataSet.deleteAllRows();
		}
	}
}
