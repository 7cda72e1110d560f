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

@SuppressWarnings("serial")
public class PurchaseApplicationFrame extends MasterDetailFrame {
	/**
	 * Captions specific to this frame come from the Res bundle in this package.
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
	private JdbTextField orderNumField;
	private JLabel label2;
	private JdbTextField field3;
	private JLabel label3;
	private JdbTextField field4;
	private JLabel label4;
	private JdbTextField field5;
	private JLabel label5;
	private JdbTextField field6;
	private JLabel label6;
	private JPanel panel1;
	private JPanel contentPanel;
	private JLabel detailRowCountLabel;
	private JLabel label8;
	private JdbLabel boxSumLabel;
	private JLabel bxiTtlBoxLabel;
	private JPanel bxiLineCountPanel;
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
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JdbLabel dbLabel6;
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
	private JLabel detailTtlMkvLabel;
	private JdbLabel dbLabel8;
	private JLabel detailTtlValLabel;
	private JdbLabel dbLabel9;
	private JLabel detailTtlQtyLabel;
	private JCheckBox spreadCheckBox;
	private JCheckBox productInputCheckBox;
	private JCheckBox assisInfoCheckBox;
	private JdbComboBox bxiEnabledCombo;
	private JLabel bxiEnabledLabel;
	private JdbDatePicker reqdDatePicker;
	private JLabel reqdDateLabel;
	private JLabel docNumberLabel;
	private JdbComboBox comboBox2;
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
	private JPanel panel14;
	private JLabel label32;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField docNumberField;
	private JLabel label34;
	private JLabel label35;
	private StorageDataSet bulkDataSet;
	private StorageDataSet dataSet1;
	private StorageDataSet colorDataSet;
	private StorageDataSet dataSet3;
	private StorageDataSet dataSet2;
	private StorageDataSet puaTypeDataSet;
	private StorageDataSet dataSet6;
	private StorageDataSet dataSet7;
	private StorageDataSet dataSet8;
	private StorageDataSet bxiDataSet;
	private StorageDataSet bxiUnitDataSet;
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
	private JdbLabel boxQtySumLabel;
	private JLabel statusLabel;
	private JdbLabel boxValSumLabel;
	private boolean modified = false;
	private Record masterRecord = null;
	private Record recordA = null;
	private Record endUnitRecord = null;
	private Record endWarehRecord = null;
	private boolean allowNegativeQty = false;
	private Record prodCatRecord = null;
	/**
	 * Reusable condition tree held by the frame for building query conditions.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	private String deliverableWarehouseTypes;
	private String endWarehOwnerType;
	private boolean flag2;
	private boolean bxiFreezeAtWrong;
	private boolean bindOwnerOnSat = false;
	private boolean bindOwnerOnFreeBxi = false;
	private boolean bxiUnitVisible = false;
	private boolean flag7 = true;
	private boolean blkSpecVisible = true;
	private String productBxiDisplayMode = "";
	private String pendingMessage = null;
	private String docClass;
	private String highlightFields;
	private String productInputStockLimit;
	private String bxiStockLimit;
	private TableColumn detailReqdDateColumn = null;
	/**
	 * An index of -1 means no column is held.
	 */
	private int detailReqdDateColumnIndex = -1;
	private TableColumn selectedColumn = null;
	private int selectedColumnIndex = -1;
	private int columnIndex = -1;
	/**
	 * Owner taken from the consumer environment when the frame is created. It seeds the unit scope
	 * in syncUnitScope.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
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
	/**
	 * Starts as Global.UNKNOWN_ID but is overwritten by syncUnitScope with the vender last placed
	 * in the unit scope. It is not a constant.
	 */
	private BigDecimal unknownId = Global.UNKNOWN_ID;
	private PuaTypeControl puaTypeControl = new PuaTypeControl();
	private String checkTarget = ""; //$NON-NLS-1$
	private Record productRecord = null;
	private Record colorRecord = null;
	private Record specRecord = null;
	private Record bxiRecord = null;
	private Record delivWarehRecord = null;
	private Record recordJ = null;
	private Record rcvWarehRecord = null;
	private Record deptRecord = null;
	private String currentPriceColumn = null;
	private JPanel controlInfoPanel;
	private JPanel controlFillPanel;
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
	private JPanel panel25;
	private JdbTextField endWarehField;
	private JdbButton button12;
	private JLabel label50;
	private JdbTextField field31;
	private JLabel deptLabel;
	private JPanel panel26;
	private JdbTextField deptField;
	private JdbButton button13;
	private JLabel hintLabel;
	private JdbTextField field33;
	private BigDecimal amountA = null;
	private BigDecimal amountB = null;
	private PriceValue priceValueA = null;
	private BigDecimal amountC = null;
	private String lastPriceType = null;
	private PriceValue priceValueB = null;

	/**
	 * This and the following document actions only supply a caption and pass themselves to
	 * runAction. That method decides from the action instance which operation to perform on the
	 * current document.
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

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing only proceeds when the user picks the first option, return value 0.
			// Closing the dialog or choosing the other option leaves the document untouched.
			if (JOptionPane.showConfirmDialog(PurchaseApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel //$NON-NLS-1$
							.getDefault().getCaption("PUA")), //$NON-NLS-1$
					getTitle(), 0, 3) != 0) {
				return;
			}
			runAction(abolishAction);
		}
	}

	private class CloseDocAction extends AbstractAction {
		CloseDocAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runAction(closeDocAction);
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
		// Nothing is sent while the assistant info checkbox is off, so the panel keeps showing
		// whatever was sent last.
		if (assisInfoCheckBox.isSelected()) {
			HashMap map = new HashMap<>();
			// In spread mode the current line is a row of spreadDataSet, which is keyed by product
			// class, color and edition rather than by a single product. Otherwise the current
			// detail row's PROD_ID identifies the product.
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
		// Global.UNKNOWN_ID stands for "no vender" whenever VENDER_ID is null.
		BigDecimal vdrId = Global.UNKNOWN_ID;

		if (!masterDataSet.isNull("VENDER_ID")) { //$NON-NLS-1$
			vdrId = masterDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
		}

		// A non-empty scope with no vender means the scope already holds only the owner's company
		// and warehouses, so there is nothing to rebuild. The check relies on unknownId holding
		// the vender added on the previous call.
		if (pssInfoPanel.getUnitScope().recordCount() > 0
				&& unknownId.compareTo(vdrId) == 0) {
			return;
		}

		// An empty scope is seeded once with the owner's company and warehouses. Later calls keep
		// those and only swap out the previously added vender.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
		} else {
			// Here unknownId is the vender added last time, not Global.UNKNOWN_ID, so this removes
			// that vender's warehouses and company before the new vender is added. Warehouses are
			// removed before the company, the reverse of the order they were added in.
			pssInfoPanel.removeWarehouses(unknownId);
			pssInfoPanel.removeCompany(unknownId);
		}

		// With no vender set, only the owner stays in the scope.
		if (vdrId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(vdrId);
			pssInfoPanel.addWarehouses(vdrId);
		}

		// The info panel's scope is refreshed first because both input panels are given that same
		// scope object right after.
		pssInfoPanel.refreshUnitScope();
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productBxiInputPanel.refreshUnitScope();

		// RCV_WAREH_ID is read only when there is a current row, either an existing one or a new
		// row being edited. An empty master set that is not inserting has no row to read.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("RCV_WAREH_ID")) { //$NON-NLS-1$
			pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID")); //$NON-NLS-1$
			productInputPanel
					.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID")); //$NON-NLS-1$
			productBxiInputPanel
					.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID")); //$NON-NLS-1$
		}

		// Records the vender now in the scope so the next call can remove it and can skip work
		// when no vender is set. This must stay the last step. Setting it earlier would make the
		// removals above target the wrong vender.
		unknownId = vdrId;
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null); //$NON-NLS-1$

			// The icon resource is loaded only at run time. GUI builders in design time get the
			// action without an icon.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader() //$NON-NLS-1$
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png"))); //$NON-NLS-1$
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption( //$NON-NLS-1$
					"NEW_LINE")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// The row is inserted with false, the TdDataSet insertRow flag. The new line goes
				// into the box detail set that bxiTable edits.
				bxiTdDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// A failed insert is routed to the registered DataSetException listeners, with
				// bxiTable as the source component. It is only rethrown when no listener is
				// registered, so the failure is never silently dropped.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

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
			// Every box detail line is removed at once, with no confirmation prompt, unlike
			// abolishing a document.
			bxiTdDataSet.deleteAllRows();
		}
	}

}
